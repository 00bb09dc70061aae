/*
 * Scans for BLE devices whose names match a fixed list of lowercase filters and reports each match
 * to the registered ScanListeners. startScan lazily gets the Bluetooth adapter, then checks that
 * Bluetooth and the GPS location provider are on, showing a dialog and returning if either is off.
 * It then restarts any running scan, trims devicesByAddress to still-connected devices, and starts
 * a scan with a 20-second timeout on the main thread. stopScan notifies listeners, stops the
 * platform scan and cancels the timeout. The scanning flag guards repeated stops.
 */
package com.zalnedex.connect.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zalnedex.connect.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public abstract class BleScanner {

    public interface DeviceFoundListener {
        void onDeviceFound(BluetoothDevice device, BleDevice scannedDevice);
    }

    public interface ScanListener extends DeviceFoundListener
    {
        void onScanStateChanged(boolean state);
    }

    private static final String TAG = BleScanner.class.getSimpleName();
    /**
     * Static, so it is shared by every scanner instance. A filtered result with this address ends
     * the scan early and resets the field to null.
     */
    private static String pendingAddress = "";
    /**
     * Bound to the main looper, so the timeout, and the stopScan it triggers, run on the main
     * thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothManager bluetoothManager;
    private List<String> nameFilters = Arrays.asList("nissan", "kicker");
    private List<ScanListener> listeners = new ArrayList<>();
    private ScanCallback scanCallback;
    private Runnable scanTimeoutTask;
    private boolean scanning = false;
    /**
     * Keyed by device address. Only the first match per address is stored.
     */
    public HashMap<String, BleDevice> devicesByAddress = new HashMap<String, BleDevice>();

    private boolean ensureBluetoothEnabled(Context context)
    {
        if(context == null)
            return false;
        if(bluetoothAdapter == null)
            try {
                // getAdapter is called on the system service. If the service is null, the
                // resulting exception is caught and reported as false.
                bluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
                if(bluetoothAdapter == null)
                    return false;
            }
            catch(Exception e)
            {
                return false;
            }
        if(!bluetoothAdapter.isEnabled())
        {
            Util.showConfirmDialog(context, "This app needs bluetooth to communicate with Acme devices"
                    , (dialog, which) -> {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        context.startActivity(enableBtIntent);
                    }, "Enable", null, "Cancel");
            // Returning false here ends this startScan call without scanning, even if the user
            // taps Enable.
            return false;
        }
        return true;
    }

    private static boolean ensureLocationEnabled(Context context)
    {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked; other location providers do not count.
        boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if(!gps_enabled) {
            Util.showConfirmDialog(context
                    , "Android requires location data to scan for Bluetooth LE devices." +
                                            "\nPlease click the back button to return to the app when finished." +
                                            "\nThis will open Settings."
                    , (dialog, which) -> context.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                    , "Enable"
                    , null
                    , "Cancel"
            );
            return false;
        }
        return true;
    }

    private void onScanTimeout()
    {
        //stop the scan if it is still running
        this.stopScan();
    }

    public void addListener(ScanListener listener)
    {
        if(!this.listeners.contains(listener))
        {
            this.listeners.add(listener);
        }
    }

    public void open(Context context)
    {
        if(this.bluetoothAdapter == null || this.bluetoothManager == null)
        {
            try {
                // Each handle is fetched only if it is missing. If getSystemService returns null,
                // the caught exception leaves bluetoothAdapter null, and startScan then returns.
                if (this.bluetoothManager == null)
                    this.bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                if (this.bluetoothAdapter == null)
                    this.bluetoothAdapter = this.bluetoothManager.getAdapter();
            }
            catch(NullPointerException e)
            {
                Log.d(TAG, "Error in open", e);
            }
        }
    }

    public void startScan(final Context context)
    {
        if(this.bluetoothAdapter == null) {
            this.open(context);
            if (this.bluetoothAdapter == null)
                return;
        }
        if(!this.ensureBluetoothEnabled(context)) return;
        if(!this.ensureLocationEnabled(context)) return;
        //restart the scan if one is already running
        if(this.scanning) this.stopScan();

        // A snapshot is taken before clearing, because the map is rebuilt from it. Connected
        // devices that have an address are kept; every other device is disconnected with standby
        // false.
        BleDevice[] existing = this.devicesByAddress.values().toArray(new BleDevice[this.devicesByAddress.size()]);
        this.devicesByAddress.clear();
        try {
            if(existing.length > 0)
            {
                for(int i=0; i<existing.length; i++)
                {//keep devices that are still connected, disconnect the rest
                    if(existing[i].isConnected() && existing[i].getAddress() != null)
                        this.devicesByAddress.put(existing[i].getAddress(), existing[i]);
                    else
                        existing[i].disconnect(false);
                }
            }
        }
        catch(NullPointerException e)
        {
            // On a null device or address, the map is emptied entirely rather than partially kept.
            this.devicesByAddress.clear();
            Log.d(TAG, "ERROR:\n" + e.getMessage());
        }

        this.scanCallback = new ScanCallback() {
            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                super.onBatchScanResults(results);
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
            }

            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);
                BluetoothDevice dev = result.getDevice();
                Log.d(TAG, "Model found : " + dev.getAddress() + " : " + result.getRssi() + "dB : " + dev.getName());
                boolean check = false;
                // Nameless devices never match. Only the scanned name is lowercased, so the
                // filters must already be lowercase to match.
                if (dev.getName() != null && nameFilters.stream().anyMatch(n -> dev.getName().toLowerCase().contains(n)))
                    check = true;
                if (check) {
                    // A new BleConnection is built for every matching advertisement, including
                    // repeats. Listeners receive that new object even when the map keeps an
                    // earlier one for the same address.
                    BleConnection device = new BleConnection(dev, result.getRssi());
                    if(!devicesByAddress.containsKey(dev.getAddress()))
                        devicesByAddress.put(dev.getAddress(), device);
                    if(pendingAddress != null && pendingAddress.equals(dev.getAddress()))
                    {
                        pendingAddress = null;
                        stopScan();
                    }
                    // Listeners are called on every matching result, so the same device can be
                    // reported many times during one scan.
                    for(ScanListener listener : listeners)
                    {
                        listener.onDeviceFound(dev, device);
                    }
                }
            }
        };

        bluetoothAdapter.getBluetoothLeScanner().startScan(this.scanCallback);

        scanTimeoutTask = () -> onScanTimeout();
        // The scan times out after 20000 ms. stopScan does nothing if the scan already stopped.
        handler.postDelayed(scanTimeoutTask, 20000);

        // The flag is set only after the platform scan call returns, so stopScan ignores calls
        // made before this point.
        this.scanning = true;
        for(ScanListener listener : this.listeners)
            listener.onScanStateChanged(true);

        Log.d(TAG, "---Scanning Started---");
    }

    public void stopScan()
    {
        // Listeners are notified before the platform scan is stopped.
        if(!this.scanning) return;
        for(ScanListener listener : this.listeners)
            listener.onScanStateChanged(false);

        Log.d(TAG, "---Scanning Stopped---");
        try {
            bluetoothAdapter.getBluetoothLeScanner().stopScan(this.scanCallback);
            try
            {
                handler.removeCallbacks(scanTimeoutTask);
            } catch(Exception e) {}
            // If the platform stop throws, the exception is swallowed and scanning stays true, so
            // a later stopScan tries again.
            this.scanning = false;
        }
        catch(Exception e)
        {
        }
    }
}
