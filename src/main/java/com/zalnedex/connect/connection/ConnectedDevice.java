package com.zalnedex.connect.connection;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.zalnedex.connect.bluetooth.BleDevice;
import com.zalnedex.connect.bluetooth.DeviceCallback;
import com.zalnedex.connect.protocol.CommandTransport;
import com.zalnedex.connect.protocol.SpeakerConnection;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps one scanned BLE device and two SpeakerConnection slots: index 0 primary, index 1
 * secondary. selectedIndex picks which slot receives incoming data.
 */
public class ConnectedDevice {

    private final String TAG = ConnectedDevice.class.getSimpleName();
    private transient ConnectionListener listener;

    /**
     * Empty until the first onReady fills it and after release clears it. Methods that
     * index it need both entries.
     */
    private transient List<SpeakerConnection> connections = new ArrayList<SpeakerConnection>();
    private transient BluetoothDevice device;
    private BleDevice scannedDevice;



    private int selectedIndex = 0;

    private BleDevice.DeviceStateListener stateListener = new BleDevice.DeviceStateListener() {
        @Override
        public void onConnecting() {
            listener.onDeviceUpdated(scannedDevice);
        }

        @Override
        public void onConnected() {
            listener.onDeviceUpdated(scannedDevice);
        }
        @Override
        public void onServicesDiscovered() {
            listener.onDeviceUpdated(scannedDevice);
        }
        @Override
        public void onReady() {
            listener.onDeviceUpdated(scannedDevice);
            // Once the device is ready, the two connections are made if there are none yet and
            // connection 0 is asked for its product info; then the address is reported to be
            // saved.
            createConnections();
            listener.onSavedAddress(scannedDevice.getAddress());
        }
    };

    public ConnectedDevice() {
    }

    public ConnectedDevice(BluetoothDevice device, BleDevice scannedDevice){
        this.device = device;
        this.scannedDevice = scannedDevice;

        this.registerCallbacks();
    }

    private void registerCallbacks(){
        scannedDevice.addStateListener(stateListener);
        scannedDevice.setCallback(gattCallback);
    }


    // Gatt Callback

    private DeviceCallback gattCallback = new DeviceCallback() {
        @Override
        public void onReady() {

        }

        @Override
        public void onStatusChanged(int status) {
            // -1: disconnected, 2: connecting, 3: connected
            switch (status){
                case 2:
                    Log.d(TAG, "BLE Connecting");
                    break;
                case 3:
                    Log.d(TAG, "BLE Connected");
                    // State 3 stops the manager's retry timer through onConnected.
                    listener.onConnected();
                    break;
                case -1:
                    listener.onDeviceUpdated(scannedDevice);
                    Log.v(TAG, "Device Disconnected");
                    break;
            }
        }

        @Override
        public void onDataReceived(List<Byte> data) {

            // Data goes to the selected slot, but onPrimaryConnected always receives connection 0.
            connections.get(selectedIndex).onReceive(data);
            listener.onPrimaryConnected(connections.get(0));

        }

        @Override
        public void onDone() {
        }

        @Override
        public void onError() {
        }
    };

    // ============= Internal Device Callback ================

    CommandTransport packetListener = new CommandTransport() {
        @Override
        public Boolean trySend(List<Byte> data) {
            // Always returns true regardless of the write outcome.
            scannedDevice.write(data);
            return true;
        }

        @Override
        public void onRead(Byte packetCode, Byte packetData, Byte width) {
            // Every read, write and message reply advances connection 0's queue, even when the
            // secondary is selected.
            connections.get(0).sendNext();
        }

        @Override
        public void onMessage(Byte packetCode, Byte packetData, List<Byte> packetMessage) {

            connections.get(0).sendNext();
            // 0x02 falls through to 0x06, so both reach the 0x0A check below; any other code
            // returns without notifying.
            switch(packetCode) {
                case 0x02:
                    // Packet 0x02/0x1D while the secondary is selected switches back to the
                    // primary: device 0 selected on connection 0 and index 0.
                    if (packetData == 0x1D){
                        if(selectedIndex == 1 ){
                            connections.get(0).device.commands.selectDevice(0);
                            selectedIndex = 0;
                        }
                    }
                case 0x06:


                break;

                default:
                    return;
            }

            if (packetData == 0x0A){
                listener.onData(packetMessage);
            }
        }

        @Override
        public void onWrite(Byte packetCode, Byte packetData, Byte width) {

            connections.get(0).sendNext();
        }
    };

    private void createConnections(){
        // A later ready keeps the two connections, so the products attached to them stay attached.
        if (connections.isEmpty()) {
            connections.add(new SpeakerConnection());
            connections.add(new SpeakerConnection());
            connections.get(0).setTransport(packetListener);
            connections.get(1).setTransport(packetListener);
        }
        connections.get(0).system.commands.requestProductInfo();
    }

    // ================ User Methods ====================

    public int getSelectedIndex(){
        return this.selectedIndex;
    }

    public String getAddress(){
        return device.getAddress();
    }

    public int getStatus(){
        return connections.get(0).device.settings.getConnectedDeviceCount();
    }

    public List<SpeakerConnection> getConnections(){
        return this.connections;
    }

    public void initSecondary(){
        this.connections.get(1).system.commands.requestProductInfo();
    }

    public int getSecondaryId(){
        return this.connections.get(1).system.state.getProductId();
    }

    public BleDevice getScannedDevice() {
        return this.scannedDevice;
    }


    //===================User Methods ========================

    public void release(){

        // Clears both slots and resets the selection to the primary; the BLE device itself is
        // disconnected.
        scannedDevice.disconnect(false);
        connections.clear();
        selectedIndex = 0;
    }

    //===================user Methods=========================
    public void setMode(int i){

        // The device selected is always 1; i only sets which slot receives data.
        connections.get(0).device.commands.selectDevice(1);
        selectedIndex = i;
    }

    // ==================Set Listener====================
    public void setListener(ConnectionListener l){
        this.listener = l;
    }
}
