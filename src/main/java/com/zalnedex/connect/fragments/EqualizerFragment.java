/*
 * Shows and edits the primary device's bass, treble and EQ preset. onCreateView inflates the
 * layout in the device's theme, starts observing device state in the shared SettingsViewModel,
 * then binds views and listeners. On each device change, the connection listener moves to the new
 * device, and its onMessage calls refreshSliders to read the preset and levels back from the
 * device. Releasing a slider or tapping a preset sends a command over the device connection, and
 * the reset button first asks for confirmation in a dialog. onPause removes the listener and
 * onResume re-adds it to the activity's current primary device.
 */
package com.zalnedex.connect.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.lifecycle.ViewModelProvider;

import com.zalnedex.connect.R;
import com.zalnedex.connect.viewmodel.DeviceViewModelFactory;
import com.zalnedex.connect.viewmodel.SettingsViewModel;
import com.zalnedex.connect.product.Product;
import com.zalnedex.connect.product.ProductList;
import com.zalnedex.connect.protocol.ConnectionListener;
import com.zalnedex.connect.ui.view.MainActivity;
import com.zalnedex.connect.uimodules.TextViewButton;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EqualizerFragment extends BaseTabFragment {
	public static final String TAG = EqualizerFragment.class.getSimpleName();

	/**
	 * Order matters: a button's position here is the preset index sent by selectPreset and read
	 * back from getSelectedPreset.
	 */
	private static final int[] presetIds = new int[]
	{
			R.id.presetEq1,
			R.id.presetEq2,
			R.id.presetEq3,
			R.id.presetEq4,
			R.id.presetEq5,
	};

	/**
	 * Filled in presetIds order by bindViews, so a button's list index equals its preset index.
	 */
	private List<TextViewButton> presetButtons;

    private SeekBar bassSlider;
    private SeekBar trebleSlider;
	private ImageView resetButton;
	private SettingsViewModel viewModel;
	/**
	 * The click and seek listeners call through this directly, so it must be set when they fire;
	 * onPause sets it to null.
	 */
	private Product currentDevice;
	/**
	 * Kept so the same listener can later be removed from the connection it was added to.
	 */
	private ConnectionListener connectionListener;
	/**
	 * One instance serves all five preset buttons and the reset button, telling them apart by view
	 * id.
	 */
	private PresetClickListener presetClickListener = new PresetClickListener();
	private GainSeekListener gainSeekListener = new GainSeekListener();

	private void onDeviceChanged(ProductList status) {
		// This is a reference comparison. Re-emitting the same device does nothing, so a listener
		// is added only once per new device instance, and the old device's listener is removed.
		if (currentDevice == status.getPrimary()) {
			return; // no change
		}
		// Removal must come before currentDevice is reassigned, since the old connection is
		// reached only through it.
		if (currentDevice != null) currentDevice.getConnection().removeListener(connectionListener);
		currentDevice = status.getPrimary();
		if (currentDevice != null) {
			// Syncs the controls to the new device at once instead of waiting for its first
			// message.
			refreshSliders();
			// Only onMessage acts; reads and write replies leave the view unchanged.
			currentDevice.getConnection().addListener(connectionListener = new ConnectionListener() {
				@Override
				public void onRead(Byte module, Byte command, Byte value) {

				}

				@Override
				public void onWrite(Byte module, Byte command, Byte status) {

				}

				@Override
				public void onMessage(Byte module, Byte command, List<Byte> message) {
					refreshSliders();
				}
			});
		}
	}

	/**
	 * Looks up views only; bindListeners attaches listeners afterwards and needs these fields set
	 * first.
	 */
	private void bindViews(View fragmentView) {
		presetButtons = new ArrayList<>();
		for (int id : presetIds) {
			TextViewButton controlGroup = fragmentView.findViewById(id);
			presetButtons.add(controlGroup);
		}

		bassSlider = fragmentView.findViewById(R.id.sliderBass);
		trebleSlider = fragmentView.findViewById(R.id.sliderTreble);

		resetButton = fragmentView.findViewById(R.id.eqReset);
	}

	/**
	 * Both sliders share one listener, which branches on the seekBar id.
	 */
	private void bindListeners() {
		bassSlider.setOnSeekBarChangeListener(gainSeekListener);
		trebleSlider.setOnSeekBarChangeListener(gainSeekListener);
		resetButton.setOnClickListener(presetClickListener);

		for (TextView btn : presetButtons) {
			btn.setOnClickListener(presetClickListener);
		}
	}

	private void observeDevice() {
		// The observer is tied to the view lifecycle, so it is removed when the view is destroyed.
		viewModel.getDeviceState().observe(getViewLifecycleOwner(), status -> onDeviceChanged(status));
	}

	/**
	 * Scoped to the activity, so every fragment obtaining SettingsViewModel this way shares one
	 * instance; the factory is only used if none exists yet.
	 */
	private void initViewModel() {
		MainActivity activity = MainActivity.from(getActivity());
		DeviceViewModelFactory vmFactory = new DeviceViewModelFactory(activity.connectionManager, getViewLifecycleOwner());
		viewModel = new ViewModelProvider(requireActivity(), vmFactory).get(SettingsViewModel.class);
		observeDevice();
	}

	/**
	 * Tints the button whose id matches v and clears the tint on every other button, so a view
	 * with no id clears them all.
	 */
	private void highlightPreset(View v) {
		TypedValue highlightColorAttr = new TypedValue();
		final Resources.Theme theme = MainActivity.getThemeFor(getContext());
		theme.resolveAttribute(R.attr.buttonSelectedBackgroundTint, highlightColorAttr, true);
		ColorStateList highlightColor = ColorStateList.valueOf(highlightColorAttr.data);

		try {
			TextView preset;
			// The update clause calls postInvalidate on each button after its tint has been set.
			for (Iterator<TextViewButton> presetIt = presetButtons.iterator(); presetIt.hasNext(); preset.postInvalidate()) {
				preset     = presetIt.next();

				preset.setBackgroundTintList((preset.getId() == v.getId()) ? highlightColor : null);
			}

		} catch (Exception e) {
			// A failure stops the loop, leaving later buttons with their old tint.
			Log.d(TAG, "ERROR:\n" + e.getMessage());
		}
	}

	/**
	 * Reads state already held by the device objects and sends nothing. Example: a bass level of
	 * -2 gives progress 1, and a treble level of 0 gives progress 3.
	 */
	private void refreshSliders() {
		if (currentDevice != null) {
			// check current preset
			int presetIndex = currentDevice.getConnection().input.settings.getSelectedPreset();
			// A selected preset of -1 means none; a bare View has id NO_ID, which matches no
			// button, so every highlight is cleared.
			View presetView = presetIndex > -1 ?
					presetButtons.get(presetIndex) :
					new View(getContext());
			highlightPreset(presetView);

			// get current values from EQ
			bassSlider.setProgress((int) currentDevice.getBassLevel() + 3);
			trebleSlider.setProgress((int) currentDevice.getTrebleLevel() + 3);
		}
	}

	/**
	 * Sends a gain only when the user lets go of the thumb, not on each progress step.
	 */
	private class GainSeekListener implements SeekBar.OnSeekBarChangeListener {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { }

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) { }

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Inverse of the +3 in refreshSliders. Example: releasing at progress 5 sends 2.0, and
			// releasing at 0 sends -3.0.
			float gain = seekBar.getProgress() - 3;

			switch (seekBar.getId()) {
				case R.id.sliderBass:
					currentDevice.getConnection().audio.commands.setBassLevel(gain);
					break;
				case R.id.sliderTreble:
					currentDevice.getConnection().audio.commands.setTrebleLevel(gain);
					break;
				default:
					Log.d(TAG, "SeekBar Id is not valid");
			}
		}
	}

	/**
	 * Preset buttons send their list index to the device; the reset button only opens a
	 * confirmation dialog, and the reset itself runs from the dialog's okay button.
	 */
	private class PresetClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (v.getId() != R.id.eqReset) {
				// findViewById on a view carrying that same id returns the view itself, so this is
				// v's position in presetButtons.
				int index = presetButtons.indexOf(v.findViewById(v.getId()));
				// The highlight is applied locally before the command goes out; a later message
				// runs refreshSliders and redraws it from the device's state.
				highlightPreset(v);
				currentDevice.getConnection().input.commands.selectPreset(index);
			} else {
				Log.v(TAG, "Reset EQ");
				// Built fresh on each tap, reusing a generic question layout whose text is
				// replaced with the reset prompt.
				Dialog alert = new Dialog(getActivity());
				View customDialog = View.inflate(getActivity(), R.layout.master_simulation_question, null);
				TextView title = customDialog.findViewById(R.id.master_simulation_question_text);
				title.setText(R.string.reset_sound_dialog);
				customDialog.findViewById(R.id.master_simulation_question_okay)
						.setOnClickListener(view -> {
							resetEqualizer(alert, view);
						});
				// Cancel closes the dialog without sending anything.
				customDialog.findViewById(R.id.master_simulation_question_cancel).setOnClickListener(view -> alert.cancel());

				// Must come before setContentView, because window features cannot be requested
				// once content is set.
				alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
				alert.setContentView(customDialog);
				alert.show();
			}
		}

		/**
		 * Sends bass, then treble, then the preset.
		 */
		private void resetEqualizer(Dialog alert, View view) {
			// The sliders are not moved here; they follow only when refreshSliders runs again.
			currentDevice.getConnection().audio.commands.setBassLevel(1);
			currentDevice.getConnection().audio.commands.setTrebleLevel(0);
			currentDevice.getConnection().input.commands.selectPreset(0);

			// Closes the dialog once all three commands have been issued.
			alert.cancel();
		}
	}

	@Override
	public int getIconRes() {
		// Read by TabPagerAdapter.getTabIconRes for this tab's icon.
		return R.drawable.tab_equalizer_50px;
	}

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the primary device from the activity; the stored listener is re-added only if
        // onDeviceChanged has already created one.
        currentDevice = ((MainActivity) getActivity()).settings.getPrimary();
        if (currentDevice != null && connectionListener != null) currentDevice.getConnection().addListener(connectionListener);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pairs with onResume, which restores currentDevice and re-adds the same listener.
        if (currentDevice != null) currentDevice.getConnection().removeListener(connectionListener);
        currentDevice = null;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Assumes a primary device exists at creation; its theme resource styles the whole layout
		// through the wrapped inflater.
		int themeId = ((MainActivity) getActivity()).settings.getPrimary().getThemeResId();
		Context themedContext = new ContextThemeWrapper(getActivity(), themeId);
		LayoutInflater localInflater = inflater.cloneInContext(themedContext);
		View fragmentView = localInflater.inflate(R.layout.fragment_eq, container, false);
        // Observing starts before the views are bound, which works because LiveData delivers
        // nothing until the view lifecycle has started, after this method returns.
        initViewModel();
		bindViews(fragmentView);
		bindListeners();
		return fragmentView;
	}
}
