/*
 * Displays the primary and secondary devices from the shared SettingsViewModel, and opens a
 * tutorial screen from a bluetooth info button. onCreateView inflates the layout in the primary
 * device's theme, registers the observer, builds the click listener, binds the views, and then
 * attaches the listener. Each device-state change passes both devices to their views.
 */
package com.zalnedex.connect.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.lifecycle.ViewModelProvider;

import com.zalnedex.connect.R;
import com.zalnedex.connect.viewmodel.DeviceViewModelFactory;
import com.zalnedex.connect.viewmodel.SettingsViewModel;
import com.zalnedex.connect.product.ProductList;
import com.zalnedex.connect.ui.view.DeviceView;
import com.zalnedex.connect.ui.view.MainActivity;
import com.zalnedex.connect.ui.view.tutorials.TutorialActivity;
import com.zalnedex.connect.uimodules.MaskButton;

public class HomeFragment extends BaseTabFragment {
    private SettingsViewModel viewModel;

    private BluetoothInfoClickListener infoClickListener;

    private MaskButton bluetoothInfoButton;

    private DeviceView primaryDeviceView;
    private DeviceView secondaryDeviceView;

	/**
	 * Adds a second observer after the one from initViewModel, so each state change sets both
	 * device views twice with the same devices.
	 */
	private void startObserving() {
		observeDevices();
	}

	/**
	 * There is no change check here; every delivery is pushed to both views.
	 */
	private void onDeviceChanged(ProductList status) {
		primaryDeviceView.setDevice(status.getPrimary());
		secondaryDeviceView.setDevice(status.getSecondary());
	}

	private void bindViews(View fragmentView) {
		primaryDeviceView = fragmentView.findViewById(R.id.deviceView_primary);
		secondaryDeviceView = fragmentView.findViewById(R.id.deviceView_secondary);
		bluetoothInfoButton = fragmentView.findViewById(R.id.button_bluetooth_info);
	}

	private void observeDevices() {
		viewModel.getDeviceState().observe(getViewLifecycleOwner(), status -> onDeviceChanged(status));
	}

	/**
	 * Activity-scoped, so this shares one SettingsViewModel with the tab fragments.
	 */
	private void initViewModel() {
		MainActivity activity = MainActivity.from(getActivity());
		DeviceViewModelFactory vmFactory = new DeviceViewModelFactory(activity.connectionManager, getViewLifecycleOwner());
		viewModel = new ViewModelProvider(requireActivity(), vmFactory).get(SettingsViewModel.class);
		observeDevices();
	}

	@Override
	public int getIconRes() {
		return R.drawable.tab_home_50px;
	}

	/**
	 * Its fields are set when the listener is constructed, so it must be created while the
	 * fragment is attached to MainActivity; the same Intent is reused on each click.
	 */
	private class BluetoothInfoClickListener implements View.OnClickListener {
		MainActivity activity = MainActivity.from(getContext());
		Intent intent = new Intent(activity, TutorialActivity.class);

		@Override
		public void onClick(View view) {
			Bundle bundle = new Bundle();
			// Each click writes the same key again, so the extras stay the same.
			bundle.putInt("key", 3);
			intent.putExtras(bundle);
			activity.startActivity(intent);
		}
	}

	/**
	 * Needs bindViews and the creation of infoClickListener to have run first; otherwise the
	 * button or the listener is null.
	 */
	public void bindClickListener() {
		bluetoothInfoButton.setOnClickListener(infoClickListener);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		int themeId = ((MainActivity) getActivity()).settings.getPrimary().getThemeResId();
		Context themedContext = new ContextThemeWrapper(getActivity(), themeId);
		LayoutInflater localInflater = inflater.cloneInContext(themedContext);
		View fragmentView = localInflater.inflate(R.layout.fragment_home, container, false);
        initViewModel();
        // Created here, after attachment, because its field initialisers need the activity.
        infoClickListener = new BluetoothInfoClickListener();
		bindViews(fragmentView);
		startObserving();
		bindClickListener();
		return fragmentView;
	}
}
