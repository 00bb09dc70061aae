/*
 * Relays the connection manager's LiveData streams into LiveData of its own and keeps scanned
 * devices as DeviceItem entries. Nothing is observed until init calls observeAll, and every
 * observer uses the lifecycle owner given to the constructor. Scan results are appended to
 * deviceList, detail maps update matching entries by address, and devices republishes the current
 * list object after each change. connectionInfo and deviceState are created only by their getters,
 * so those getters must run before the manager emits into them.
 */
package com.zalnedex.connect.viewmodel;

import android.content.Context;
import android.util.Log;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.zalnedex.connect.bluetooth.BleDevice;
import com.zalnedex.connect.connection.ConnectedDevice;
import com.zalnedex.connect.connection.DeviceConnectionManager;
import com.zalnedex.connect.presentation.model.DeviceItem;
import com.zalnedex.connect.product.ProductList;
import com.zalnedex.connect.protocol.SpeakerConnection;

import java.util.ArrayList;
import java.util.HashMap;

public class SettingsViewModel extends ViewModel {
    private static final String TAG = SettingsViewModel.class.getSimpleName();
    private LifecycleOwner lifecycleOwner;
    private DeviceConnectionManager repository;

    private MutableLiveData<SpeakerConnection> status = new MutableLiveData<>();
    private MutableLiveData<Boolean> enabled = new MutableLiveData<>();
    private MutableLiveData<ArrayList<DeviceItem>> devices = new MutableLiveData<>();
    private MutableLiveData<BleDevice> connectionInfo;
    private MutableLiveData<ProductList> deviceState;

    /**
     * Public and mutable; devices publishes the current instance of this list, so observers see
     * in-place changes to it.
     */
    public ArrayList<DeviceItem> deviceList = new ArrayList<>();

    public SettingsViewModel(DeviceConnectionManager repository, LifecycleOwner owner) {
        this.repository = repository;
        lifecycleOwner = owner;
    }

    private void observeDeviceAndDetails() {
        repository.getScannedDevices().observe(lifecycleOwner, this::addDevice);
        repository.getDevices().observe(lifecycleOwner, this::updateDetails);
    }

    private void observeConnectionInfo() {
        repository.getDeviceUpdates().observe(lifecycleOwner, this::postConnectionInfo);
    }

    private void observeDeviceState() {
        repository.getSetupState().observe(lifecycleOwner, this::postDeviceState);
    }

    private void observeStatus() {
        repository.getConnectionState().observe(lifecycleOwner, this::postStatus);
    }

    private void observeFlags() {
        repository.getScanning().observe(lifecycleOwner, this::postEnabled);
    }

    private void addDevice(BleDevice dev) {
        // Each scan result adds a new entry, even when its address is already in the list.
        deviceList.add(new DeviceItem(dev.getDevice().getName(), dev.getDevice().getAddress(), dev.getStateName(), dev.getState()));
        devices.setValue(deviceList);
    }

    /**
     * Keys are device addresses and values are ConnectedDevice; a matching entry takes the scanned
     * device's state and state name, and an empty map changes nothing.
     */
    private void updateDetails(HashMap details) {
        if (details.size() > 0) {
            Log.v(TAG, "1");
            for (DeviceItem dev : deviceList) {
                if (details.containsKey(dev.getAddress())) {
                    Log.v(TAG, "2");
                    ConnectedDevice d = ((ConnectedDevice) details.get(dev.getAddress()));
                    Log.v(TAG, d.getScannedDevice().getStateName());
                    dev.updateState(d.getScannedDevice().getState(), d.getScannedDevice().getStateName());
                }
                devices.setValue(deviceList);
            }
        }
    }

    private void postConnectionInfo(BleDevice i) { connectionInfo.setValue(i); }

    private void postDeviceState(ProductList s)
    {
        deviceState.setValue(s);
    }

    private void postStatus(SpeakerConnection s)
    {
        status.setValue(s);
    }
    private void postEnabled(Boolean e) {
        enabled.setValue(e);
    }


    private void observeAll() {
        observeDeviceAndDetails();
        observeConnectionInfo();
        observeStatus();
        observeDeviceState();
        observeFlags();
    }

    public void resetDevices() {
        // The LiveData object stays, so observers that got it from getDevices see the empty list.
        deviceList = new ArrayList<>();
        devices.setValue(deviceList);
    }

    /**
     * Loops over a copy so removing from deviceList cannot disturb the iteration; entries with
     * state zero or below are dropped, and the scan is reset afterwards.
     */
    public void removeDisconnected() {
        ArrayList<DeviceItem> copy = new ArrayList<>();
        copy.addAll(deviceList);
        for (DeviceItem item : copy) {
            if (item.getState() <= 0) {
                deviceList.remove(item);
                devices.postValue(deviceList);
            }
        }

        repository.resetScan();
    }

    /**
     * The observers use the owner given to the constructor, not the one passed here.
     */
    public void init(Context context, LifecycleOwner owner) {
        observeAll();
    }

    public void connectDevice(String address) {
        repository.requestAutoConnect(address);
    }

    public LiveData<ArrayList<DeviceItem>> getDevices() {
        if (devices == null) {
            devices = new MutableLiveData<>();
        }

        return devices;
    }

    /**
     * Passes null to saveSavedDevice and empties the list in place, then posts that same list
     * object to observers.
     */
    public void disconnectAll() {
        repository.saveSavedDevice(null);
        deviceList.clear();
        devices.postValue(deviceList);
    }

    public void connect(String address) {
        repository.connect(address);
    }

    public LiveData<BleDevice> getConnectionInfo() {
        if(connectionInfo == null) {
            connectionInfo = new MutableLiveData<>();
        }
        return connectionInfo;
    }

    public LiveData<ProductList> getDeviceState() {
        if (deviceState == null) {
            deviceState = new MutableLiveData<>();
        }
        return deviceState;
    }

    public LiveData<SpeakerConnection> getStatus() {
        if (status == null) {
            status = new MutableLiveData<>();
        }
        return status;
    }
    public void startScan() {
        repository.resetScan();
    }
    public String getLastAddress() { return repository.readSavedDevice(); }
}
