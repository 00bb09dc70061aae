/*
 * Extends a BLE scanner to keep devices found while scanning in a map keyed by address, connect to
 * one of them and publish progress through LiveData. scanListener wraps each new address in a
 * ConnectedDevice and may connect to a pending auto-connect address. Connecting attaches
 * connectionListener and starts a timer that retries the BLE connect every 7 seconds until the
 * link is up. Data from the device then drives setupDevices, which builds primarySetup and
 * attaches connections. setContext must come first, as scanning, connecting, products and
 * preferences use the context.
 */
package com.zalnedex.connect.connection;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.zalnedex.connect.R;
import com.zalnedex.connect.bluetooth.BleDevice;
import com.zalnedex.connect.bluetooth.BleScanner;
import com.zalnedex.connect.product.Product;
import com.zalnedex.connect.product.ProductFactory;
import com.zalnedex.connect.product.ProductList;
import com.zalnedex.connect.protocol.SpeakerConnection;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class DeviceConnectionManager extends BleScanner {

    private static final String TAG = DeviceConnectionManager.class.getSimpleName();
    // ==================== Observed Data ===========================

    private MutableLiveData<HashMap<String, ConnectedDevice>> devices = new MutableLiveData<HashMap<String, ConnectedDevice>>();
    private MutableLiveData<SpeakerConnection> connectionState = new MutableLiveData<SpeakerConnection>();
    /**
     * Posted with primarySetup itself, so observers receive the same mutable object each time.
     */
    private MutableLiveData<ProductList> setupState = new MutableLiveData<ProductList>();

    private MutableLiveData<BleDevice> scannedDevices = new MutableLiveData<BleDevice>();
    private MutableLiveData<Boolean> scanning = new MutableLiveData<Boolean>();

    // ================= System Objects =============================

    private HashMap<String, ConnectedDevice> knownDevices = new HashMap<String, ConnectedDevice>();
    private Context context;

    /**
     * Address to connect to once scanning finds it; cleared when that connect is issued.
     */
    private String autoConnectAddress;


    private MutableLiveData<BleDevice> deviceUpdates = new MutableLiveData<BleDevice>();

    /**
     * Slot 0 holds the primary product and slot 1 the secondary, matching the indexes given to
     * setProduct.
     */
    public ProductList primarySetup = new ProductList();

    //================== Timer Objects ===============================

    private ScheduledExecutorService timerExecutor;
    /**
     * timerExecutor and timerFuture are set together and cleared together, so a null executor
     * means no timer runs.
     */
    private ScheduledFuture<?> timerFuture;

    // ==================== Methods ================================

    private void connectPendingDevice(){
        // Connects only if the target is known and its state is 0 or below. If it is known but
        // busy, the address stays pending until another new device is found, as only onDeviceFound
        // calls this.
        if (this.knownDevices.containsKey(this.autoConnectAddress)) {
            BleDevice d = knownDevices.get(autoConnectAddress).getScannedDevice();
            if(d.getState() <= 0) {
                this.connect(this.autoConnectAddress);
                this.autoConnectAddress = null;
            }
        }
    }

    /**
     * resetScan first drops disconnected devices, so a disconnected target is found again as new
     * and connected through connectPendingDevice. A target still connecting or connected stays in
     * the map, is never reported as new, and is not auto-connected this way.
     */
    public void requestAutoConnect(String autoConnectAddress){
        this.resetScan();
        this.autoConnectAddress = autoConnectAddress;
    }

    // Scan Callback Methods


    private ScanListener scanListener = (new ScanListener() {

        @Override
        public void onDeviceFound(BluetoothDevice newDevice, BleDevice scannedDevice) {
            // Only the first sighting of an address makes a ConnectedDevice; later results for it
            // are ignored.
            if (!knownDevices.containsKey(newDevice.getAddress())) {

                Log.v(TAG, "************  New Device Added");
                ConnectedDevice newConnectionDevice = new ConnectedDevice(newDevice, scannedDevice);

                knownDevices.put(newDevice.getAddress(), newConnectionDevice);

                scannedDevices.postValue(scannedDevice);

                if(autoConnectAddress != null) {
                    connectPendingDevice();
                }

            }
        }

        @Override
        public void onScanStateChanged(boolean scanInProgress) {
            scanning.postValue(scanInProgress);
        }

    });

    public LiveData<HashMap<String, ConnectedDevice>> getDevices(){

        if (this.devices == null) {
            this.devices = new MutableLiveData<HashMap<String, ConnectedDevice>>();
        }
        return this.devices;
    }

    /**
     * Device chosen by connectTo, set before its link is up and cleared by disconnect.
     * checkConnection and setupDevices expect it to be non-null.
     */
    private ConnectedDevice connectedDevice;

    private void removeIfDisconnected(String address, ConnectedDevice connectedDevice){
        // only drop devices that are not connecting or connected
        if(connectedDevice.getScannedDevice().getState() <= 0){
            knownDevices.remove(address);
        }
    }

    private void connectTo(String address){

        // A primary product means an earlier setup, so the old device is released and primarySetup
        // cleared before switching.
        if (primarySetup.getPrimary() != null){
            Log.v(TAG, "Disconnecting from device");
            this.disconnect();
        }

        Log.v(TAG, "Connecting to device...");

        if ((knownDevices.size() > 0) && (knownDevices.containsKey(address))) {
            ConnectedDevice cd = knownDevices.get(address);

            // Set before connecting, since the ConnectedDevice callbacks call the listener
            // directly.
            cd.setListener(connectionListener);

            connectedDevice = cd;

            // If a timer is already running it is kept, and its next tick works on the newly
            // chosen device.
            startConnectionTimer();
        }
    }

    private void checkConnection(){
        Log.d(TAG, "Starting connection timer");
        // Runs on the timer thread; onConnected may stop the timer before the state reads 3.
        if(connectedDevice.getScannedDevice().getState() != 3){
            connectedDevice.getScannedDevice().connect(context);
        }else {
            this.stopConnectionTimer();
        }
    }


    private void startConnectionTimer(){
        if(this.timerExecutor == null){
            this.timerExecutor = Executors.newScheduledThreadPool(1);
            // First run has no delay, then one every 7 seconds. If checkConnection throws,
            // scheduleAtFixedRate suppresses all later runs.
            this.timerFuture = this.timerExecutor.scheduleAtFixedRate(() -> {checkConnection();}, 0, 7, TimeUnit.SECONDS);
        }
    }

    private void stopConnectionTimer(){
        Log.d(TAG, "Stopping connection timer.");
        if(timerFuture != null) {
            timerFuture.cancel(true);
            this.timerExecutor.shutdown();
        }
        timerFuture = null;
        timerExecutor = null;
    }

    public void connect(String address){

        this.stopScan();

        // Compares with the chosen device, not a linked one, so repeating connect for an address
        // still connecting does nothing while the timer keeps retrying.
        if (connectedDevice != null && connectedDevice.getAddress().equals(address)){

            Log.v(TAG, "Already Connected To Device");
        } else{
            this.connectTo(address);
        }
    }

    public MutableLiveData<BleDevice> getDeviceUpdates(){
        if (this.deviceUpdates == null){
            this.deviceUpdates = new MutableLiveData<BleDevice>();
        }
        return this.deviceUpdates;
    }

    public LiveData<Boolean> getScanning(){
        if (this.scanning == null){
            this.scanning = new MutableLiveData<Boolean>();
        }
        return this.scanning;
    }

    public LiveData<ProductList> getSetupState(){
        if (this.setupState == null) {
            this.setupState = new MutableLiveData<ProductList>();
        }

        return this.setupState;
    }

    public LiveData<SpeakerConnection> getConnectionState(){
        if (this.connectionState == null) {
            this.connectionState = new MutableLiveData<SpeakerConnection>();
        }
        return connectionState;
    }

    public LiveData<BleDevice> getScannedDevices(){
        if (this.scannedDevices == null){
            this.scannedDevices = new MutableLiveData<BleDevice>();
        }

        return this.scannedDevices;
    }

    public String readSavedDevice(){

        Log.v(TAG, "Reading Saved Devices...");

        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        // Returns null when no address is stored; same file and key as saveSavedDevice.
        return sharedPref.getString(context.getString(R.string.saved_device_prim), null);
    }

    //============================== BLE Methods ===========================================

    public void disconnect(){
        // Works with nothing connected; the retry timer stops and primarySetup is cleared either
        // way.
        this.stopConnectionTimer();
        if (connectedDevice != null){
            // release disconnects and empties the connections; the ConnectedDevice stays in
            // knownDevices with connectionListener still attached.
            this.connectedDevice.release();
            this.connectedDevice = null;
        }

        this.primarySetup.clear();
    }

    public void resetScan(){
        // Iterates a copy because removeIfDisconnected removes from knownDevices. Removing
        // during forEach on the map itself would throw ConcurrentModificationException.
        HashMap<String, ConnectedDevice> tempList = new HashMap<String, ConnectedDevice>();
        tempList.putAll(this.knownDevices);

        if (tempList.size() > 0) {
            tempList.forEach((address, device) -> removeIfDisconnected(address, device));
        }

        this.addListener(scanListener);
        this.startScan(this.context);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    //======================== Protacol Methods ============================================

    public void selectPrimary(short productId){

        // Because slot 0 is filled before setupDevices runs, its primary branch is skipped and
        // this product is not attached to connection 0 there.
        primarySetup.setProduct(ProductFactory.createFromId(productId, context), 0);

        this.setupDevices();

        setupState.postValue(primarySetup);

    }

    public void saveSavedDevice(String deviceAddress){

        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(context.getString(R.string.saved_device_prim), deviceAddress);
        // apply writes in the background. A null address makes putString remove the key, so
        // readSavedDevice returns null afterwards.
        editor.apply();

        Log.v(TAG, "Updating Shared Preferences...");

        // Null also forgets every known device and disconnects the current one.
        if(deviceAddress == null) {
            knownDevices.clear();
            this.devices.postValue(this.knownDevices);

            if (this.connectedDevice != null){
                this.disconnect();
            }
        }
    }

    // Setup Methods

    private void setupDevices(){

        // Runs from selectPrimary and on every data packet through onPrimaryConnected. With no
        // primary yet it needs connectedDevice to hold connection 0.
        Product primary = primarySetup.getPrimary();
        Product secondary = primarySetup.getSecondary();

        if(primary == null) {
            Log.v(TAG, "Setup Primary Device...");
            int primaryId = connectedDevice.getConnections().get(0).system.state.getProductId();
            primarySetup.setProduct(ProductFactory.createFromId(primaryId, context), 0);
            primarySetup.getPrimary().attach(connectedDevice.getConnections().get(0), connectedDevice.getSelectedIndex());
        }

        // The secondary is set up in two passes. With index 0, it selects device 1 and asks
        // connection 1 for its product info. A later call with index 1 reads the secondary id
        // and attaches connection 1; an id of 0 or below means none yet.
        if(connectedDevice != null && connectedDevice.getConnections().size() > 0 && secondary == null && connectedDevice.getStatus() > 0) {
            // getStatus is the connected device count read from connection 0. With a count of 1, a
            // call at index 0 runs setMode(1), which also routes incoming data to connection 1;
            // the next packet calls this again at index 1 and reads the id.
            if(connectedDevice.getSelectedIndex()  == 0){
                connectedDevice.setMode(1);
                connectedDevice.initSecondary();
            }else{
                Log.v(TAG, "Setup secondary device...");
                int secondaryId = connectedDevice.getSecondaryId();
                // Secondary stays null otherwise, so each later packet retries the read.
                if(secondaryId > 0){
                    primarySetup.setProduct(ProductFactory.createFromId(secondaryId, context), 1);
                    primarySetup.getSecondary().attach(connectedDevice.getConnections().get(1), connectedDevice.getSelectedIndex());
                }
            }
        }

        setupState.postValue(primarySetup);
    }

    //================== Listeners ============================================

    private ConnectionListener connectionListener = new ConnectionListener() {
        @Override
        public void onData(List<Byte> data) {
            // Needs at least six bytes. onData arrives only for packet codes 0x02 and 0x06 whose
            // data byte is 0x0A; a zero at index 5 drops the secondary.
            if (data.get(5).byteValue() == 0){
                if (primarySetup.getSecondary() != null){
                    primarySetup.removeProduct(1);
                }
            }
        }

        @Override
        public void onDeviceUpdated(BleDevice d) {
            // Posted before the map check, so updates for any address reach deviceUpdates.
            deviceUpdates.postValue(d);

            String addr = d.getAddress();

            if (knownDevices.containsKey(addr)) {
                ConnectedDevice item = knownDevices.get(addr);
                // Puts back the same object, leaving the map unchanged; the post that follows is
                // what notifies observers.
                knownDevices.replace(addr, item);
                Log.v(TAG, "***************" + knownDevices.size());
                devices.postValue(knownDevices);
            }
        }

        @Override
        public void onSavedAddress(String address) {
            saveSavedDevice(address);
        }

        @Override
        public void onPrimaryConnected(SpeakerConnection connection){
            // ConnectedDevice calls this for every received data packet with connection 0, so
            // setupDevices runs per packet.
            connectionState.postValue(connection);

            setupDevices();
        }

        @Override
        public void onConnected(){
            // Sent on connection status 3; stopping here ends retries before the next tick.
            stopConnectionTimer();
        }
    };


}
