/*
 * Runs startup and switches fragments inside one container as the connection changes. onCreate
 * detects a first run or an upgrade from a stored version code, registers the location-mode
 * receiver and a process-lifecycle observer, then builds the UI either at once on first run or
 * after the permission result. The fragments are added once and then shown or hidden, except the
 * controls fragment, which is replaced by a new instance whenever it is rebuilt. Connection state
 * lives in public fields that fragments and views read and set, and the shared SettingsViewModel
 * reports settings and connection changes back through the public callbacks.
 */
package com.zalnedex.connect.ui.view;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ViewModelProvider;

import androidx.appcompat.view.ContextThemeWrapper;

import com.zalnedex.connect.PermissionHelper;
import com.zalnedex.connect.R;
import com.zalnedex.connect.bluetooth.AdapterStateReceiver;
import com.zalnedex.connect.bluetooth.BleDevice;
import com.zalnedex.connect.connection.DeviceConnectionManager;
import com.zalnedex.connect.viewmodel.SettingsViewModel;
import com.zalnedex.connect.viewmodel.DeviceViewModelFactory;
import com.zalnedex.connect.product.ProductList;
import com.zalnedex.connect.protocol.SpeakerConnection;
import com.zalnedex.connect.ui.view.tutorials.TutorialActivity;

/**
 * Hosts the home, device-list and controls fragments in one container, and tracks connection,
 * first-run and location state. It also observes the process lifecycle until it is destroyed.
 */
public class MainActivity extends FragmentActivity implements LifecycleObserver {
    private static final String TAG = MainActivity.class.getSimpleName();

    private SettingsViewModel deviceViewModel;

    /**
     * Non-null from showOverlay until hideOverlay, which keeps at most one overlay added at a
     * time.
     */
    DoubleKickFragment overlayFragment;
    StatusOverviewFragment homeFragment = new StatusOverviewFragment();
    AvailableDevicesFragment devicesFragment = new AvailableDevicesFragment();
    /**
     * Reassigned every time the controls fragment is rebuilt, so other code must read the field
     * again instead of caching it.
     */
    MainControlsFragment connectingFragment = new MainControlsFragment();

    /**
     * Given its context in initUi, and passed to the view model factories here and in
     * AvailableDevicesFragment.
     */
    public DeviceConnectionManager connectionManager = new DeviceConnectionManager();
    /**
     * Replaced on every onSettingsChanged; views read getPrimary() from it to pick the theme.
     */
    public ProductList settings = new ProductList();
    public BleDevice connectedDevice;

    public boolean deviceConnected = false;
    /**
     * Set by a row pick or by a status report with no device; onSettingsChanged checks it, so only
     * a settings change that follows such a wait switches to the controls.
     */
    public boolean waitingForDevice = false;

    private AdapterStateReceiver locationReceiver = new AdapterStateReceiver();
    public boolean locationEnabled = false;

    public boolean firstRun = false;
    public boolean upgradeDone = false;
    public boolean tutorialPending = false;
    private PermissionHelper permissionHelper = new PermissionHelper(this);

    /**
     * Compares a fixed version code with the stored one. Example: a stored -1 (absent) or 7
     * returns true and saves 8; a stored 8 sets upgradeDone and returns false; a stored 9 returns
     * false and leaves upgradeDone unchanged.
     */
    private boolean checkFirstRun() {
        final int DOESNT_EXIST = -1;

        SharedPreferences prefs = getSharedPreferences("PrefsFile", Context.MODE_PRIVATE);
        int currentVersionCode = 8;
        int savedVersionCode = prefs.getInt("version_code", DOESNT_EXIST);

        // Check for first run or upgrade
        if (currentVersionCode == savedVersionCode) {
            // App is being run (not first run)
            upgradeDone = true;
            return false;
        } else if (savedVersionCode == DOESNT_EXIST || currentVersionCode > savedVersionCode) {
            prefs.edit().putInt("version_code", currentVersionCode).apply();
            return true;
        }

        return false;
    }

    /**
     * Requires a context that resolves to a MainActivity with a primary product set, because the
     * theme id comes from it.
     */
    public static Resources.Theme getThemeFor(Context context) {
        return new ContextThemeWrapper(context.getApplicationContext(),
                from(context).settings.getPrimary().getThemeResId())
                .getTheme();
    }

    private void initUi() {
        // Set here as well, so onAppBackgrounded can finish the activity after a first-run start,
        // where checkFirstRun left it false.
        upgradeDone = true;

        // setTheme must come before setContentView to affect the inflated layout; it is skipped
        // when there is no primary product yet.
        if (settings.getPrimary() != null) {
            setTheme(settings.getPrimary().getThemeResId());
        }
        setContentView(R.layout.main_activity);
        connectionManager.setContext(this);

        addFragments();
        // The commit in addFragments is asynchronous, so the fragment views, which fetch this same
        // view model, are created after it exists.
        initViewModel();
    }

    /**
     * All three fragments sit in the container at once; only the home fragment starts visible.
     */
    private void addFragments() {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(R.id.fragment_container, homeFragment, StatusOverviewFragment.TAG);
        transaction.add(R.id.fragment_container, devicesFragment);
        transaction.add(R.id.fragment_container, connectingFragment, MainControlsFragment.TAG);
        transaction.hide(connectingFragment);
        transaction.hide(devicesFragment);
        transaction.commit();
    }

    private void registerLocationReceiver() {
        // The receiver reports location-mode changes through this listener, which is attached
        // before registration in onCreate.
        locationReceiver.setListener(this::setLocationEnabled);
    }

    private void setLocationEnabled(boolean status) {
        locationEnabled = status;
    }

    /**
     * Opens the tutorial with key 1. It clears firstRun so the next showConnectingView swaps
     * fragments, and sets tutorialPending so onResume rechecks location permission on return.
     */
    private void openTutorial() {
        Intent intent = new Intent(this, TutorialActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("key", 1);
        intent.putExtras(bundle);
        startActivity(intent);
        firstRun = false;
        tutorialPending = true;
    }

    /**
     * Walks ContextWrapper base contexts, such as a ContextThemeWrapper, until it reaches an
     * Activity; the cast throws ClassCastException when the result is not a MainActivity.
     */
    public static MainActivity from(Context context) {
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }

        return (MainActivity) context;
    }

    private void initViewModel() {
        DeviceViewModelFactory deviceModelFactory = new DeviceViewModelFactory(connectionManager, this);
        this.deviceViewModel = new ViewModelProvider(this, deviceModelFactory).get(SettingsViewModel.class);
        deviceViewModel.init(this, this);
    }

    /**
     * Only hides the device list fragment; AvailableDevicesFragment uses it as its cancel action.
     */
    public void showDevicesFragment() {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.hide(devicesFragment);
        transaction.commit();
    }

    /**
     * With a live connection, the first report switches to the controls once. Otherwise it marks a
     * wait and lets the connection manager pick a primary using the status value.
     */
    public void onDeviceStatus(short status) {
        if (connectedDevice != null && connectedDevice.isConnected()) {
            if (!deviceConnected) {
                Log.v(TAG, "Device connected");
                deviceConnected = true;
                showHomeView();
            }
        } else {
            Log.v(TAG, "No device connected");
            waitingForDevice = true;

            connectionManager.selectPrimary(status);
        }
    }

    public void factoryReset() {
        Log.v(TAG, "Factory Reset Initiated");

        // Views are reset before the saved devices and the view model's devices are cleared.
        showConnectingView();
        homeFragment.clearSavedDevices();
        deviceViewModel.resetDevices();
    }

    /**
     * On first run the tutorial replaces this path entirely. Otherwise the home fragment is shown,
     * the controls fragment is swapped for a new hidden instance, which drops its state, and
     * deviceConnected is cleared so the next connect report switches views again.
     */
    public void showConnectingView() {
        if (firstRun) {
            openTutorial();
        } else {
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.show(homeFragment);
            transaction.hide(connectingFragment);
            transaction.remove(connectingFragment);
            transaction.add(R.id.fragment_container, connectingFragment = new MainControlsFragment(),
                    MainControlsFragment.TAG);
            transaction.hide(connectingFragment);
            deviceConnected = false;
            transaction.commit();
        }
    }

    public void onSettingsChanged(ProductList settings) {
        this.settings = settings;

        // Switches to the controls only once per wait, because deviceConnected is set and
        // waitingForDevice is cleared right after.
        if (!deviceConnected && settings.getPrimary() != null && waitingForDevice) {
            showConnectingFragment();
            deviceConnected = true;
            waitingForDevice = false;
        }
    }

    public void onDeviceRefreshed(SpeakerConnection connection) { }

    public boolean isDeviceConnected() {
        if (connectedDevice != null) {
            return connectedDevice.isConnected();
        } else {
            return false;
        }
    }

    public void showDeviceList() {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.show(devicesFragment);
        transaction.commit();
    }

    /**
     * Shows the current controls fragment and hides the list; the home fragment stays shown.
     */
    public void showHomeView() {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.show(connectingFragment);
        transaction.hide(devicesFragment);

        transaction.commit();
    }

    /**
     * Adds a new controls fragment without hiding it, so it becomes visible; the previous instance
     * is removed.
     */
    public void showConnectingFragment() {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.hide(devicesFragment);
        transaction.remove(connectingFragment);
        transaction.add(R.id.fragment_container, connectingFragment = new MainControlsFragment(),
                MainControlsFragment.TAG);

        transaction.commit();
    }

    /**
     * The null check means repeated taps add only one overlay; the back-stack entry is what
     * hideOverlay pops.
     */
    public void showOverlay() {
        if (overlayFragment == null) {
            overlayFragment = new DoubleKickFragment();
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.fragment_container, overlayFragment);
            transaction.addToBackStack(null);
            transaction.commit();
        }
    }

    public void onConnectionChanged(BleDevice connection) {
        // Any report of a device that is not connected clears connectedDevice and starts a fresh
        // MainActivity, which discards all fragment state.
        connectedDevice = (connection.isConnected() ? connection : null);

        if (connectedDevice == null) {
            Intent backHome = new Intent(this, MainActivity.class);
            startActivity(backHome);
            finish();
        }
    }

    public void hideOverlay() {
        // popBackStack is asynchronous; the field is cleared at once, so a new overlay can be
        // requested right away.
        getSupportFragmentManager().popBackStack();

        if (overlayFragment != null) {
            overlayFragment = null;
        }
    }

    /**
     * On first run the UI is built without asking for permissions; otherwise initUi runs only from
     * onRequestPermissionsResult, when request code 100 arrives with results.
     */
    void checkPermissionsAndStart() {
        if (firstRun) {
            Log.v(TAG, "First run, no permissions yet");
            initUi();
        } else {
            permissionHelper.checkPermissions();
        }
    }

    /**
     * Fires when the whole process leaves the foreground, not just this activity. Example: with
     * upgradeDone true and no connected device, the activity finishes.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP) public void onAppBackgrounded() {
        Log.d(TAG, "APP BACKGROUNDED");
        // Close the app when it goes to the background without a connected device
        if (upgradeDone && !isDeviceConnected()) {
            finish();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START) public void onAppForegrounded() {
        Log.d(TAG, "APP FOREGROUNDED");
    }

    @Override
    public void onBackPressed() {
        // Back never finishes the activity; the task moves to the background, which can then
        // trigger onAppBackgrounded.
        moveTaskToBack(false);
        Log.v(TAG, "On Back Pressed");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before checkPermissionsAndStart, which branches on firstRun.
        this.firstRun = checkFirstRun();

        final IntentFilter locationFilter = new IntentFilter(LocationManager.MODE_CHANGED_ACTION);
        registerLocationReceiver();
        // Registered here and unregistered in onDestroy, so the two calls stay paired for each
        // activity instance.
        this.registerReceiver(locationReceiver, locationFilter);
        // The process lifecycle outlives this activity, so the observer is removed again in
        // onDestroy.
        ProcessLifecycleOwner.get()
                .getLifecycle()
                .addObserver(this);
        checkPermissionsAndStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "On Destroy");
        Log.v(TAG, String.valueOf(locationEnabled));
        unregisterReceiver(locationReceiver);
        ProcessLifecycleOwner.get().getLifecycle().removeObserver(this);

        // deviceViewModel is set only once initUi has run, so scanning is stopped only for an
        // activity whose UI was built.
        if (deviceViewModel != null) {
            connectionManager.stopScan();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "On Pause");
        Log.v(TAG, String.valueOf(locationEnabled));
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100) {
            Log.v("PERMISSIONS", String.valueOf(requestCode));
            if (grantResults.length > 0) {
                // Location is taken from the second grant result.
                locationEnabled = grantResults[1] == PackageManager.PERMISSION_GRANTED;
                initUi();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "On Resume");
        Log.v(TAG, String.valueOf(locationEnabled));

        // After the tutorial, location permission is read again and passed to the home fragment's
        // connect control; tutorialPending is not cleared here, so this branch also runs on each
        // later resume.
        if (tutorialPending) {
            locationEnabled = permissionHelper.hasPermission(MainActivity.this,
                    Manifest.permission.ACCESS_FINE_LOCATION);
            homeFragment.setConnectEnabled(locationEnabled);
        } else if (!locationEnabled) {
            showConnectingView();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.v(TAG, "On Stop");
        Log.v(TAG, String.valueOf(locationEnabled));
        Log.v(TAG, isFinishing() ? "Application killed" : "Application running");
    }

}
