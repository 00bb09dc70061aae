/*
 * Receives a device's incoming data, completion, status changes, errors and readiness.
 */
package com.zalnedex.connect.bluetooth;

import java.util.List;

public interface DeviceCallback {
    void onDataReceived(List<Byte> dataIn);
    void onDone();
    void onStatusChanged(int state);
    void onError();
    void onReady();
}
