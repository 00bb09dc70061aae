/*
 * Shows the connection status, connected address, app version and two product rows, with buttons
 * to list, clear or explain devices. It takes the activity-scoped SettingsViewModel and observes
 * three streams on the view lifecycle. Connection info refreshes the status text from the activity
 * and passes the device on. Device state forwards settings when a primary exists. Status events go
 * to the activity. Row enablement is recalculated on the main looper after these changes. On
 * resume with location enabled, it reconnects to the last saved address if the activity has no
 * connected device.
 */
package com.zalnedex.connect.ui.view;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.zalnedex.connect.R;
import com.zalnedex.connect.bluetooth.BleDevice;
import com.zalnedex.connect.product.ProductFactory.ProductId;
import com.zalnedex.connect.product.ProductList;
import com.zalnedex.connect.viewmodel.DeviceViewModelFactory;
import com.zalnedex.connect.viewmodel.SettingsViewModel;
import com.zalnedex.connect.protocol.SpeakerConnection;
import com.zalnedex.connect.ui.view.tutorials.TutorialActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StatusOverviewFragment extends Fragment {
    public static final String TAG = StatusOverviewFragment.class.getSimpleName();
    private SettingsViewModel viewModel;

    private TextView locationWarningText;
    private TextView statusText;
    private TextView connectedUuidText;

    private TableRow bullfrogRow;
    private TableRow tailgateRow;

    private Button connectButton;
    private Button disconnectButton;
    private Button infoButton;
    /**
     * Index 0 holds the formatted version line and index 1 the build line; filled once in
     * setupVersionInfo.
     */
    private List<String> versionLines = new ArrayList<>();

    private void resetStatus() {
        statusText.setText("Not Connected");
        connectedUuidText.setText("---");
    }

    private void bindClickListeners() {
        connectButton.setOnClickListener(this::onConnectClicked);
        disconnectButton.setOnClickListener(this::onDisconnectClicked);
        infoButton.setOnClickListener(this::onInfoClicked);
        bullfrogRow.setOnClickListener(this::onBullfrogClicked);
        tailgateRow.setOnClickListener(this::onTailgateClicked);
    }

    private void showDisconnected() {
        resetStatus();
    }

    private void onConnectClicked(View v) {
        ((MainActivity)getActivity()).showDeviceList();
    }

    private void onDisconnectClicked(View v) {
        clearSavedDevices();
    }

    private void onInfoClicked(View v) {
        Activity activity = MainActivity.from(getContext());
        Intent intent = new Intent(activity, TutorialActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("key", 1);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    private void onBullfrogClicked(View v) {
        ((MainActivity)getActivity()).onDeviceStatus(ProductId._BF400.code);
    }

    private void onTailgateClicked(View v) {
        ((MainActivity)getActivity()).onDeviceStatus(ProductId._TGT_AUDIO.code);
    }

    private void toggleVersionText(TextView tv, View v) {
        String displayText = tv.getText().toString();
        String nextText = versionLines.get(0);
        if (!displayText.toLowerCase().contains("build")) {
            nextText += versionLines.get(1);
        }
        tv.setText(nextText);
    }

    private void onDeviceInfo(BleDevice device) {
       // This reads the activity's connectedDevice field, not the observed device, and runs before
       // the activity is told about it.
       refreshDeviceInfo();
       ((MainActivity)getActivity()).onConnectionChanged(device);
       scheduleRowUpdate();
    }

    private void onStateChanged(ProductList list) {
        // The row update is always scheduled; settings forwarding and the text refresh happen only
        // with a primary.
        scheduleRowUpdate();
        if (list.getPrimary() != null) {
            ((MainActivity)getActivity()).onSettingsChanged(list);
            refreshDeviceInfo();
        }
    }

    private void onDeviceEvent(SpeakerConnection conn) {
        ((MainActivity)getActivity()).onDeviceRefreshed(conn);
    }

    private void updateRowStates() {
        MainActivity activity = MainActivity.from(getContext());
        boolean quietLockEnabled;
        boolean autoTailgateEnabled;

        // With no activity, no connection or no primary, both rows stay enabled.
        if (activity == null || !activity.isDeviceConnected() || activity.settings.getPrimary() == null) {
            quietLockEnabled = autoTailgateEnabled = true;
        } else {
            int productCode = activity.settings.getPrimary().getProductCode();
            // Codes 0x100 to 0x102 enable only bullfrogRow and exactly 0x103 only tailgateRow, so
            // code 0x101 leaves tailgateRow disabled.
            quietLockEnabled = productCode >= 0x100 && productCode <= 0x102;
            autoTailgateEnabled = productCode == 0x103;
        }

        bullfrogRow.setEnabled(quietLockEnabled);
        tailgateRow.setEnabled(autoTailgateEnabled);
        // Each row's marker view is visible only while that row is disabled.
        bullfrogRow.findViewById(R.id.bullfrogEnabled).setVisibility(bullfrogRow.isEnabled() ? View.INVISIBLE : View.VISIBLE);
        bullfrogRow.postInvalidate();
        tailgateRow.findViewById(R.id.tailgateEnabled).setVisibility(tailgateRow.isEnabled() ? View.INVISIBLE : View.VISIBLE);
        tailgateRow.postInvalidate();
    }

    private void setupVersionInfo(View v) {
        try {
            Resources res = getResources();
            PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            // versionName must have at least two space-separated words; the first fills the
            // version line and the second the build line.
            List<String> vParts = Arrays.asList(pInfo.versionName.split(" "));
            versionLines.add(res.getString(R.string.app_version, vParts.get(0)));
            versionLines.add(res.getString(R.string.app_build, vParts.get(1)));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Besides the version text, this binds every button, row and text view, so it must run
        // before showDisconnected, bindClickListeners and setConnectEnabled.
        TextView versionText = v.findViewById(R.id.versionText);
        versionText.setText(versionLines.get(0));
        versionText.setOnClickListener(
                (View tv) -> toggleVersionText(versionText, tv));

        connectButton = v.findViewById(R.id.button_available_devices);
        disconnectButton = v.findViewById(R.id.button_clear_saved_devices);
        infoButton = v.findViewById(R.id.button_info);

        bullfrogRow = v.findViewById(R.id.row_bullfrog);
        tailgateRow = v.findViewById(R.id.row_tailgate_audio);

        statusText = v.findViewById(R.id.textview_device_status);
        connectedUuidText = v.findViewById(R.id.textview_connected_uuid);
        locationWarningText = v.findViewById(R.id.locationServicesWarningText);
    }

    /**
     * Acts only when an address is saved and the activity has no connected device; it then shows
     * that address, asks the view model to connect and flags the activity as waiting.
     */
    private void restoreSavedDevice() {
        String address = viewModel.getLastAddress();
        if (address != null) {
            MainActivity activity = (MainActivity) getActivity();
            if (activity.connectedDevice == null) {
                connectedUuidText.setText(address);
                viewModel.connectDevice(address);
                activity.waitingForDevice = true;
            }
        }
    }

    private void observeDevice() {
        viewModel.getConnectionInfo().observe(getViewLifecycleOwner(), this::onDeviceInfo);
    }

    private void observeState() {
        viewModel.getDeviceState().observe(getViewLifecycleOwner(), this::onStateChanged);
    }

    private void observeEvents() {
        viewModel.getStatus().observe(getViewLifecycleOwner(), this::onDeviceEvent);
    }

    private void scheduleRowUpdate() {
        // Posted so the row views change on the main thread after the current callback.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(this::updateRowStates);
    }

    private void refreshDeviceInfo() {
        BleDevice connection = ((MainActivity)getActivity()).connectedDevice;
        // With no connected device nothing changes; a state above 0 shows the address, and 0 or
        // below shows "---".
        if (connection != null) {
            statusText.setText(connection.getStateName());
            connectedUuidText.setText(connection.getState() > 0 ? connection.getAddress() : "---");
        }
    }

    private void initViewModel() {
        viewModel = new ViewModelProvider(
                requireActivity(),
                new DeviceViewModelFactory(((MainActivity) getActivity()).connectionManager, getViewLifecycleOwner())
        ).get(SettingsViewModel.class);

        // All three observers use the view lifecycle, so they stop when the view is destroyed.
        observeDevice();
        observeEvents();
        observeState();
    }

    /**
     * Also reached from the disconnect button. restoreSavedDevice runs right after disconnectAll,
     * so a saved address can be reconnected at once.
     */
    public void clearSavedDevices() {
        Log.v(TAG, "Clear Saved Devices");
        viewModel.disconnectAll();
        restoreSavedDevice();
        resetStatus();
        scheduleRowUpdate();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.status_overview_fragment, container, false);
        initViewModel();
        setupVersionInfo(root);
        showDisconnected();
        bindClickListeners();
        scheduleRowUpdate();
        // The connect button starts in the state given by the activity's locationEnabled flag.
        setConnectEnabled(((MainActivity)getActivity()).locationEnabled);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reconnects on each resume, but only while location is enabled.
        if (((MainActivity)getActivity()).locationEnabled) {
            restoreSavedDevice();
        }
    }

    /**
     * Needs setupVersionInfo to have bound the views. False disables the button, greys its text
     * and shows the location warning, and true reverses all three.
     */
    public void setConnectEnabled(boolean enabled) {
        connectButton.setEnabled(enabled);
        connectButton.setTextColor(getResources().getColor(enabled
                ? R.color.blue_btn
                : R.color.tgt_light_gray_alpha50, getActivity().getTheme()));
        locationWarningText.setVisibility(enabled ? View.GONE : View.VISIBLE);
    }
}
