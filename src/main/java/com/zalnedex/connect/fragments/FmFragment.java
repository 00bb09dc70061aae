/*
 * Drives the primary device's FM tuner: it shows the current station and six presets, and sends
 * preset, seek, step and station commands over the device connection. Device state from the shared
 * SettingsViewModel picks the device. Its connection listener schedules a main-thread display
 * refresh on every message and passes one message type to onSignalByte, which can move the station
 * by itself. Stepping and auto-advance both wrap the station within a band whose top depends on
 * the region setting. Presets are highlighted by matching their stored frequency against the
 * current station, and a long press saves the current station into the pressed preset.
 */
package com.zalnedex.connect.fragments;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.lifecycle.ViewModelProvider;

import com.zalnedex.connect.R;
import com.zalnedex.connect.Util;
import com.zalnedex.connect.viewmodel.DeviceViewModelFactory;
import com.zalnedex.connect.viewmodel.SettingsViewModel;
import com.zalnedex.connect.product.Product;
import com.zalnedex.connect.product.ProductList;
import com.zalnedex.connect.protocol.ConnectionListener;
import com.zalnedex.connect.ui.view.MainActivity;
import com.zalnedex.connect.uimodules.MaskButton;
import com.zalnedex.connect.uimodules.TextViewButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FmFragment extends BaseTabFragment {
	public static final String TAG = FmFragment.class.getSimpleName();

	/**
	 * A button's position here is the preset index passed to setActivePreset and
	 * setPresetFrequency.
	 */
	private static final int[] presetIds = new int[]
			{
					R.id.fm_preset_1,
					R.id.fm_preset_2,
					R.id.fm_preset_3,
					R.id.fm_preset_4,
					R.id.fm_preset_5,
					R.id.fm_preset_6,
			};

	/**
	 * The position is the value passed to setMode(): 0 is stop, 1 is forward, 2 is backward.
	 * Reordering changes what gets sent.
	 */
	private static final int[] seekIds = new int[]
			{
					R.id.fm_stop_seek,
					R.id.fm_seek_fw,
					R.id.fm_seek_bw,
			};

	/**
	 * Index 0 steps up and 1 steps down in StepClickListener, so this order must be kept.
	 */
	private static final int[] stepIds = new int[]
			{
					R.id.fm_step_fw,
					R.id.fm_step_bw,
			};

	private List<TextViewButton> presetButtons;
	private List<MaskButton> seekButtons;
	private List<MaskButton> stepButtons;
	/**
	 * Written only from updateStationDisplay, which runs on the main looper.
	 */
	public TextView stationText;
	private SettingsViewModel viewModel;
	/**
	 * Used directly by every click listener and by onSignalByte, so these must only fire while a
	 * device is set; onPause sets it to null.
	 */
	private Product currentDevice;
	private ConnectionListener connectionListener;

	private PresetClickListener presetClickListener = new PresetClickListener();
	private SeekClickListener seekClickListener = new SeekClickListener();
	private StepClickListener stepClickListener = new StepClickListener();
	/**
	 * A long press saves a preset, while a short press on the same button selects it.
	 */
	private PresetLongClickListener presetLongClickListener = new PresetLongClickListener();

	private void onDeviceChanged(ProductList status) {
		// A reference comparison, so only a new device instance gets a listener, and the old
		// device's listener is removed.
		if (currentDevice == status.getPrimary()) {
			return; // no change
		}
		if (currentDevice != null) currentDevice.getConnection().removeListener(connectionListener);
		currentDevice = status.getPrimary();
		if (currentDevice != null) {
			// Shows the new device's station without waiting for a message.
			scheduleDisplayUpdate();
			// Only onMessage acts; reads and write replies are ignored.
			currentDevice.getConnection().addListener(connectionListener = new ConnectionListener() {
				@Override
				public void onRead(Byte module, Byte command, Byte value) {

				}

				@Override
				public void onWrite(Byte module, Byte command, Byte status) {

				}

				@Override
				public void onMessage(Byte module, Byte command, List<Byte> message) {
					// Every message refreshes the display, whatever module it came from.
					scheduleDisplayUpdate();
					// The boxed Bytes are unboxed and compared by value with the int literals; for
					// this pair, the sixth payload byte (index 5) goes to onSignalByte.
					if (module == 0x03 && command == 0x10) {
						byte level = message.get(5);
						onSignalByte(level);
					}
				}
			});
		}
	}

	/**
	 * Listeners are attached as each view is found, and each list is filled in its id array's
	 * order, so a list index matches the array position.
	 */
	private void bindViews(View fragmentView) {
		presetButtons = new ArrayList<>();
		seekButtons = new ArrayList<>();
		stepButtons = new ArrayList<>();

		for (int id : presetIds) {
			TextViewButton controlGroup = fragmentView.findViewById(id);
			controlGroup.setOnClickListener(presetClickListener);
			controlGroup.setOnLongClickListener(presetLongClickListener);
			presetButtons.add(controlGroup);
		}
		for (int id : seekIds) {
			MaskButton controlGroup = fragmentView.findViewById(id);
			controlGroup.setOnClickListener(seekClickListener);
			seekButtons.add(controlGroup);
		}
		for (int id : stepIds) {
			MaskButton controlGroup = fragmentView.findViewById(id);
			controlGroup.setOnClickListener(stepClickListener);
			stepButtons.add(controlGroup);
		}

		stationText = fragmentView.findViewById(R.id.fm_station_text);
	}

	private void observeDevice() {
		viewModel.getDeviceState().observe(getViewLifecycleOwner(), status -> onDeviceChanged(status));
	}

	/**
	 * Calls observeDevice a second time after initViewModel already has, so each state change
	 * reaches onDeviceChanged twice; the reference check there makes the second call return at
	 * once.
	 */
	private void startObserving() {
		observeDevice();
	}

	private void initViewModel() {
		MainActivity activity = MainActivity.from(getActivity());
		DeviceViewModelFactory vmFactory = new DeviceViewModelFactory(activity.connectionManager, getViewLifecycleOwner());
		viewModel = new ViewModelProvider(requireActivity(), vmFactory).get(SettingsViewModel.class);
		observeDevice();
	}


    /**
     * Advances the station by 0.1 only when the level byte equals 0x02 and the station in tenths,
     * truncated to int, is even. Example: 98.0 gives 980, which is even, so 98.1 is sent.
     */
    private void onSignalByte(Byte signalLevel) {
        if (signalLevel == 0x02 &&
                ((int) (currentDevice.getConnection().fmTuner.settings.getStation() * 10) % 2 == 0)) {
            float newStation = currentDevice.getConnection().fmTuner.settings.getStation() + 0.1f;
            // Region 2 tops out at 107.9 and every other region at 108.0; the bottom is 87.5 in
            // both. Going past the top wraps to 87.5, and going below the bottom wraps to the top.
            if (currentDevice.getConnection().fmTuner.settings.getRegion() == 2) {
                if (newStation > 107.9f) {
                    newStation = 87.5f;
                } else if (newStation < 87.5f) {
                    newStation = 107.9f;
                }
            } else {
                if (newStation > 108.0f) {
                    newStation = 87.5f;
                } else if (newStation < 87.5f) {
                    newStation = 108.0f;
                }
            }
            // The float sum goes through Util.roundToDecimals with 1 before it is sent.
            newStation = Util.roundToDecimals(newStation, 1);
            currentDevice.getConnection().fmTuner.commands.setStation(newStation);

            // The display is refreshed here only when isDeviceConnected() returns false.
            if (!MainActivity.from(getActivity()).isDeviceConnected()) {
                scheduleDisplayUpdate();
            }
        }
    }

    /**
     * Reads tuner state already held by the connection and sends nothing.
     */
    private void updateStationDisplay() {
        if (currentDevice != null) {
			int presetIndex = currentDevice.getConnection().fmTuner.settings.getActivePreset();
			// A negative index passes a View with no id, but highlightPreset picks its highlight
			// by frequency, so this choice does not change the result.
			View presetView = presetIndex > -1 ?
					presetButtons.get(presetIndex) :
					new View(getContext());
			highlightPreset(presetView);
            // %4.1f prints one decimal in the default locale, so 98.5 shows as 98.5, though some
            // locales use a comma as the separator.
            stationText.setText(String.format(Locale.getDefault(), "%4.1f", currentDevice.getConnection().fmTuner.settings.getStation()));
            stationText.invalidate();
        }
    }

	private void scheduleDisplayUpdate() {
		// A Handler on the main looper runs the update on the UI thread whatever thread calls
		// this, including connection callbacks.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(() -> updateStationDisplay());
	}

	/**
	 * Tints the first preset whose stored frequency equals the current station under float ==, and
	 * clears the rest, so two presets holding the same station light only the earlier one. It also
	 * rewrites each button's label with its stored frequency.
	 */
	private void highlightPreset(View v) {
		TypedValue highlightColorAttr = new TypedValue();
		final Resources.Theme theme = MainActivity.getThemeFor(getActivity());
		theme.resolveAttribute(R.attr.buttonSelectedBackgroundTint, highlightColorAttr, true);
		ColorStateList highlightColor = ColorStateList.valueOf(highlightColorAttr.data);
		// Set to false at the first match, so later duplicates stay untinted.
		boolean noHighlight = true;
		try {
			for (TextView btn : presetButtons) {
                // indexOf gives the button's position, which is its preset index.
                String str = String.format(Locale.getDefault(), "%4.1f", (currentDevice.getConnection().fmTuner.settings.getPresetFrequency(presetButtons.indexOf(btn))));
				if (currentDevice.getConnection().fmTuner.settings.getPresetFrequency(presetButtons.indexOf(btn)) == currentDevice.getConnection().fmTuner.settings.getStation() && noHighlight) {
					btn.setBackgroundTintList(highlightColor);
					noHighlight = false;
				} else {
					btn.setBackgroundTintList(null);
				}
				btn.setText(str);
				btn.postInvalidate();
			}
		} catch (Exception e) {
			// Any failure, including currentDevice being null, is logged and stops the loop,
			// leaving the remaining buttons unchanged.
			Log.d(TAG, "ERROR:\n" + e.getMessage());
		}

	}

	private class PresetClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// findViewById on a view with that same id returns the view itself, so this is v's
			// position in presetButtons.
			int index = presetButtons.indexOf(v.findViewById(v.getId()));
			highlightPreset(v);
			currentDevice.getConnection().fmTuner.commands.setActivePreset(index);
			if (!MainActivity.from(getActivity()).isDeviceConnected()) {
				scheduleDisplayUpdate();
			}
		}
	}

	private class SeekClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// v's position in seekButtons is the mode value described on seekIds.
			int index = seekButtons.indexOf(v.findViewById(v.getId()));
			currentDevice.getConnection().fmTuner.commands.setMode(index);
		}
	}

	@Override
	public int getIconRes() {
		return R.drawable.tab_tuner_50px;
	}

	/**
	 * Moves the station one step, wraps it at the band edges, and sends it.
	 */
	private class StepClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Log.v(TAG, String.valueOf(currentDevice.getConnection().fmTuner.settings.getRegion()));
			int index = stepButtons.indexOf(v.findViewById(v.getId()));
			float currentStation = currentDevice.getConnection().fmTuner.settings.getStation();
			// Region 2 steps by 0.2 and every other region by 0.1.
			float stationOffset = currentDevice.getConnection().fmTuner.settings.getRegion() == 2 ? 0.2f : 0.1f;
			// Any other index leaves the station unchanged, but it is still wrapped and sent.
			switch (index) {
				case 0: //step up
					currentStation += stationOffset;
					break;
				case 1: //step down
					currentStation -= stationOffset;
					break;
			}

            // Example: in region 2, 107.9 plus 0.2 is above 107.9 and wraps to 87.5; elsewhere,
            // 87.5 minus 0.1 is below 87.5 and wraps to 108.0.
            if (currentDevice.getConnection().fmTuner.settings.getRegion() == 2) {
                if (currentStation > 107.9f) {
                    currentStation = 87.5f;
                } else if (currentStation < 87.5f) {
                    currentStation = 107.9f;
                }
            } else {
                if (currentStation > 108.0f) {
                    currentStation = 87.5f;
                } else if (currentStation < 87.5f) {
                    currentStation = 108.0f;
                }
            }
			currentStation = Util.roundToDecimals(currentStation, 1);
            currentDevice.getConnection().fmTuner.commands.setStation(currentStation);
			if (!MainActivity.from(getActivity()).isDeviceConnected()) {
				scheduleDisplayUpdate();
			}
		}
	}



	/**
	 * Returning true consumes the long press, so releasing the button does not also fire the
	 * preset's click listener.
	 */
	private class PresetLongClickListener implements View.OnLongClickListener {

		@Override
		public boolean onLongClick(View v) {
            Handler handler = new Handler(Looper.getMainLooper());
			// Saving is posted to the main looper, so it runs after this callback has returned.
			handler.post(() -> savePreset(v));
			return true;
		}

		/**
		 * Stores the current station into the pressed preset, makes that preset active if it is
		 * not already, then redraws the highlights and confirms with a toast.
		 */
		private void savePreset(View v) {
			int index = presetButtons.indexOf(v.findViewById(v.getId()));
			float currentStation = currentDevice.getConnection().fmTuner.settings.getStation();
			currentDevice.getConnection().fmTuner.commands.setPresetFrequency(index, currentStation);
            // Skips a redundant select command when the pressed preset is already active.
            if (index != currentDevice.getConnection().fmTuner.settings.getActivePreset()) {
				currentDevice.getConnection().fmTuner.commands.setActivePreset(index);
            }

            highlightPreset(v);
			// Shows the station value read before the save, formatted through the presetSaved
			// string.
			Toast.makeText(getContext(), getString(R.string.presetSaved, currentStation), Toast.LENGTH_SHORT).show();
		}
	}

    @Override
    public void onResume() {
        super.onResume();
		// Re-reads the primary device from the activity; the stored listener is re-added only if
		// onDeviceChanged has created one.
		currentDevice = ((MainActivity) getActivity()).settings.getPrimary();
		if (currentDevice != null && connectionListener != null) currentDevice.getConnection().addListener(connectionListener);
    }

    @Override
    public void onPause() {
        super.onPause();

		// Pairs with onResume, which restores currentDevice and re-adds the same listener.
		if (currentDevice != null) currentDevice.getConnection().removeListener(connectionListener);
        currentDevice  = null;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Assumes a primary device exists at creation; its theme resource styles the inflated
		// layout.
		int themeId = ((MainActivity) getActivity()).settings.getPrimary().getThemeResId();
		Context themedContext = new ContextThemeWrapper(getActivity(), themeId);
		LayoutInflater localInflater = inflater.cloneInContext(themedContext);
		View fragmentView = localInflater.inflate(R.layout.fragment_fm, container, false);

        // initViewModel already registers one observer, and startObserving below adds a second.
        initViewModel();
		bindViews(fragmentView);
		startObserving();
		Log.v(TAG, "FmFragment On Create View");
		return fragmentView;
	}
}
