/*
 * Callbacks from a ConnectedDevice: data packets, state changes, the address to save, connection 0
 * on each receipt, and link-up.
 */
package com.zalnedex.connect.connection;

import com.zalnedex.connect.bluetooth.BleDevice;
import com.zalnedex.connect.protocol.SpeakerConnection;

import java.util.List;

public interface ConnectionListener {
    void onData(List<Byte> data);
    void onDeviceUpdated(BleDevice device);
    void onSavedAddress(String address);
    void onPrimaryConnected(SpeakerConnection connection);
    void onConnected();
}
