/*
 * Abstract base for a BLE device. It holds the platform device, its GATT handle, receive and
 * transmit characteristics, and worker threads for subclasses to fill in. Subclasses implement
 * connect, disconnect, write and callback setup. An integer state field drives getStateName and
 * isConnected.
 */
package com.zalnedex.connect.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public abstract class BleDevice extends BaseDevice {

    public interface DeviceStateListener {
        void onConnecting();
        void onConnected();
        void onServicesDiscovered();
        void onReady();
    }

    protected BluetoothDevice device;

    protected BluetoothGatt gatt;
    /**
     * Marked transient, so these fields are skipped by Java serialization.
     */
    protected transient BluetoothGattCharacteristic rxCharacteristic;
    protected transient BluetoothGattCharacteristic txCharacteristic;

    protected transient Thread readThread;
    protected transient Thread transmitThread;


    /**
     * Starts at 0, which getStateName maps to an empty string and isConnected treats as not
     * connected.
     */
    protected int state = 0;

    protected List<DeviceStateListener> stateListeners = new ArrayList<>();


    public abstract void setCallback(DeviceCallback callback);

    public abstract void write(List<Byte> data);

    public abstract void disconnect(boolean standby);

    public abstract void connect(Context context);

    public void addStateListener(DeviceStateListener listener)
    {
        // Duplicate registrations are ignored, using the listener's equals.
        if(!this.stateListeners.contains(listener))
            this.stateListeners.add(listener);
    }

    public String getAddress()
    {
        // Requires device to be set by the subclass; a null device throws here.
        return this.device.getAddress();
    }

    public BluetoothDevice getDevice()
    {
        return this.device;
    }

    public int getState()
    {
        return this.state;
    }

    public String getStateName()
    {
        switch(this.state)
        {
            case -1: return "Disconnected";
            case 2: return "Connecting";
            case 3: return "Connected";

            case 4: return "Services Discovered";
            case 5: return "Ready";
            default: return "";
        }
    }

    public boolean isConnected()
    {
        // Connecting (2) already counts as connected. Disconnected (-1) and the initial 0 do not.
        return this.getState() >= 2;
    }
}
