/*
 * Shows the devices held by the shared SettingsViewModel and lets the user pick one to connect to,
 * open the system Bluetooth settings, or prune disconnected entries. onCreateView binds the views,
 * then setupListeners fetches the view model from the activity scope and subscribes to its four
 * LiveData streams before it wires the buttons. The device stream redraws the list, and the other
 * three are passed straight to MainActivity. The fragment assumes its host is a MainActivity, and
 * it reads and writes that activity's connectedDevice and waitingForDevice fields when a row is
 * picked.
 */
package com.zalnedex.connect.ui.view;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.zalnedex.connect.R;
import com.zalnedex.connect.bluetooth.BleDevice;
import com.zalnedex.connect.adapter.DeviceListAdapter;
import com.zalnedex.connect.presentation.model.DeviceItem;
import com.zalnedex.connect.viewmodel.SettingsViewModel;
import com.zalnedex.connect.viewmodel.DeviceViewModelFactory;
import com.zalnedex.connect.product.ProductList;
import com.zalnedex.connect.protocol.SpeakerConnection;

import java.util.ArrayList;

public class AvailableDevicesFragment extends Fragment {
    public static final String TAG = AvailableDevicesFragment.class.getSimpleName();

    /**
     * Shared with MainActivity, because both request SettingsViewModel from the activity's
     * ViewModelStore; whichever call comes first decides which factory builds it.
     */
    private SettingsViewModel deviceViewModel;

    private Button settingsButton;
    private Button cancelButton;
    private Button refreshButton;
    private ListView deviceList;
    private ProgressBar progressSpinner;

    /**
     * Refresh only prunes disconnected entries; any redraw of the list depends on the getDevices()
     * observer firing, not on this method.
     */
    private void refreshDevices() {
        deviceViewModel.removeDisconnected();
    }

    private void setupListeners() {
        // Must run first, because it is what assigns deviceViewModel, which the refresh and row
        // handlers use.
        initViewModel();

        cancelButton.setOnClickListener(this::onCancelClicked);
        settingsButton.setOnClickListener(this::onSettingsClicked);
        refreshButton.setOnClickListener(this::onRefreshClicked);
        deviceList.setOnItemClickListener(this::onDeviceSelected);
    }

    /**
     * Builds a new adapter on every call instead of updating the old one, so each emitted list
     * replaces all rows.
     */
    private void showDevices(ArrayList<DeviceItem> devices) {
        DeviceListAdapter adapter = new DeviceListAdapter(getContext(), devices);
        deviceList.setAdapter(adapter);
    }

    /**
     * MainActivity.showDevicesFragment only hides the device list, so this dismisses the fragment;
     * it assumes getContext() is that activity.
     */
    private void onCancelClicked(View view) {
        ((MainActivity) getContext()).showDevicesFragment();
    }

    private void onSettingsClicked(View view) {
        try {
            // Opens the system Bluetooth settings screen; any exception, such as no activity to
            // handle the intent, is logged and the screen stays as it is.
            startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
        } catch (Exception ex) {
            Log.e(TAG, "ERROR: " + ex);
        }
    }

    private void onRefreshClicked(View view) {
        refreshDevices();
    }

    /**
     * waitingForDevice lets the next settings change switch views. Picking the already connected
     * device goes home. Any other pick asks to connect to that address and shows the spinner.
     */
    private void onDeviceSelected(AdapterView parent, View v, int position, long id) {
        ((MainActivity)getActivity()).waitingForDevice = true;

        // showDevices always installs a DeviceListAdapter of DeviceItem rows, so this cast matches
        // what the adapter returns.
        DeviceItem selection = (DeviceItem) parent.getAdapter().getItem(position);

        // Matching is by address string, so picking the device that is already connected skips the
        // reconnect.
        if (((MainActivity) getActivity()).connectedDevice != null &&
                selection.getAddress().equals(((MainActivity)getActivity()).connectedDevice.getAddress())) {
            // Go back to home
            ((MainActivity) getActivity()).showHomeView();
        } else {
            // The spinner is shown here and nothing in this fragment hides it again.
            deviceViewModel.connect(selection.getAddress());
            progressSpinner.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Receives each list the view model emits; the elements are shown as DeviceItem rows.
     */
    private void onDevicesLoaded(ArrayList devices) {
        showDevices(devices);
    }

    /**
     * MainActivity sets connectedDevice from this, and it restarts the activity when the reported
     * device is not connected.
     */
    private void onConnectionChanged(BleDevice connection) {
        ((MainActivity) getActivity()).onConnectionChanged(connection);
    }

    /**
     * MainActivity may switch to a new controls fragment if it was waiting for a device.
     */
    private void onSettingsChanged(ProductList settings) {
        ((MainActivity) getActivity()).onSettingsChanged(settings);
    }

    /**
     * The MainActivity handler has an empty body, so status updates leave the UI unchanged.
     */
    private void onDeviceRefreshed(SpeakerConnection status) {
        ((MainActivity) getActivity()).onDeviceRefreshed(status);
    }

    private void bindViews(View root) {
        cancelButton = root.findViewById(R.id.button_available_devices_cancel);
        settingsButton = root.findViewById(R.id.button_goto_settings);
        refreshButton = root.findViewById(R.id.button_available_devices_refresh);
        deviceList = root.findViewById(R.id.listview_available_devices);
        progressSpinner = root.findViewById(R.id.progress_spinner);
    }

    private void observeDevices() {
        // Observers are tied to getViewLifecycleOwner(), so they stop when the fragment's view is
        // destroyed and are added again on the next onCreateView.
        deviceViewModel.getDevices().observe(getViewLifecycleOwner(), this::onDevicesLoaded);
    }

    private void observeConnection() {
        deviceViewModel.getConnectionInfo().observe(getViewLifecycleOwner(), this::onConnectionChanged);
    }

    private void observeSettings() {
        deviceViewModel.getDeviceState().observe(getViewLifecycleOwner(), this::onSettingsChanged);
    }

    private void observeErrors() {
        deviceViewModel.getStatus().observe(getViewLifecycleOwner(), this::onDeviceRefreshed);
    }

    private void initViewModel() {
        // The factory is only used if the activity store holds no SettingsViewModel yet; otherwise
        // the existing instance is returned and these arguments are ignored.
        final DeviceViewModelFactory deviceModelFactory = new DeviceViewModelFactory(
                ((MainActivity)getActivity()).connectionManager, getViewLifecycleOwner());
        deviceViewModel = new ViewModelProvider(requireActivity(), deviceModelFactory)
                        .get(SettingsViewModel.class);
        observeDevices();
        observeConnection();
        observeErrors();
        observeSettings();

        // An empty list gets an empty adapter, so the list view always has an adapter before the
        // first emission.
        if (deviceViewModel.deviceList.size() == 0) {
            showDevices(new ArrayList<>());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.available_devices_fragment, container,
                false/* attachToRoot */);
        bindViews(rootView);
        setupListeners();
        // Pruning runs once each time the view is created, after the observers are in place.
        refreshDevices();

        return rootView;
    }

}
