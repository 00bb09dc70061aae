/*
 * Compound view with the speaker's on-screen controls: power, mute, volume, source, menu and
 * tutorial links. The constructor inflates the layout through data binding with a ConnectionStatus
 * as its model, then binds each control to one shared click listener that turns taps into commands
 * on the held product's connection. setDevice must be called before any control is used, because
 * updateUi and the listener dereference device; it also sets the status text that updateUi then
 * reads to show the tutorial link. The source icon gets an extra touch handler that tints it while
 * it is pressed.
 */
package com.zalnedex.connect.ui.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.databinding.DataBindingUtil;

import com.zalnedex.connect.R;
import com.zalnedex.connect.databinding.DeviceStatus;
import com.zalnedex.connect.product.Product;
import com.zalnedex.connect.ui.view.tutorials.TutorialActivity;
import com.zalnedex.connect.uimodules.MaskButton;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class MainControlsView extends LinearLayout {

    /**
     * Each id must exist in controls_main_view, because bindViews attaches the shared listener to
     * every one.
     */
    private static final int[] CONTROL_IDS = {
            R.id.control_menu_btn,
            R.id.control_power_btn,
            R.id.control_toggle_mute,
            R.id.control_volume_down,
            R.id.control_volume_up,
            R.id.lblTutorialButton,
            R.id.tgtTutorialButton,
    };

    private List<View> controlViews = new ArrayList<>();
    /**
     * Set on press and cleared when the finger leaves the source icon, so a drag outside clears
     * the tint only once.
     */
    private boolean touchPressed;
    private ImageView sourceStatusView;
    private ControlsClickListener clickListener;

    private Product device;

    DeviceStatus binding;
    /**
     * Bound to the layout as its view model, so setting its text updates the bound label.
     */
    ConnectionStatus statusLabel = new ConnectionStatus();

    public MainControlsView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        binding = DataBindingUtil.inflate(inflater, R.layout.controls_main_view, this, true);
        binding.setViewModel(statusLabel);
        clickListener = new ControlsClickListener();

        bindViews();
        setupListeners();
    }

    /**
     * Event coordinates are relative to the button, so they are shifted by its left and top before
     * the test against its rect in parent coordinates. Example: a button spanning 100 to 200 and
     * an event x of 150 give 250, which is outside.
     */
    private boolean isTouchInside(View button, MotionEvent event) {
        Rect buttonRect = new Rect(button.getLeft(), button.getTop(), button.getRight(),
                button.getBottom());
        return buttonRect.contains(button.getLeft() + (int) event.getX(), button.getTop() + (int) event.getY());
    }

    /**
     * Reads smallestScreenWidthDp by reflection, and 600dp or more counts as a tablet; if the
     * field cannot be read, it falls back to a screen-size bucket of LARGE or above.
     */
    private boolean isTablet() {
        Configuration config = getResources().getConfiguration();

        try {
            Field smallestScreenWidthField = Configuration.class.getDeclaredField("smallestScreenWidthDp");
            int smallestScreenSize = smallestScreenWidthField.getInt(config);
            return smallestScreenSize >= 600;
        } catch (Exception ex) {
            return (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        }
    }

    /**
     * Always returns false, so the click listener still gets the tap. A press applies a SRC_ATOP
     * color filter to the drawable; release, cancel, or moving outside the icon clears it.
     */
    private boolean onTintTouch(View view, MotionEvent event) {
        ImageView source = (ImageView) view;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchPressed = true;
                source.getDrawable().setColorFilter(0x77000000, PorterDuff.Mode.SRC_ATOP);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                source.getDrawable().clearColorFilter();
                break;
            case MotionEvent.ACTION_MOVE:
                // A move inside the icon, or one after the press was already dropped, needs no
                // redraw.
                if (!touchPressed || isTouchInside(view, event)) {
                    return false;
                }
                touchPressed = false;
                source.getDrawable().clearColorFilter();
                break;
            default:
                return false;
        }
        // Redraws so that the filter change shows.
        source.invalidate();
        return false;
    }

    public void bindViews() {
        FrameLayout controlsLayout = findViewById(R.id.controls_layout);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) controlsLayout.getLayoutParams();
        // Tablets center the controls; phones align them to the start edge.
        params.gravity = isTablet() ? Gravity.CENTER_HORIZONTAL : Gravity.START;
        controlsLayout.setLayoutParams(params);

        for (int id : CONTROL_IDS) {
            View control = findViewById(id);
            control.setOnClickListener(clickListener);
            controlViews.add(control);
        }

        sourceStatusView = findViewById(R.id.imageview_source_status);
    }

    public void setupListeners() {
        // Consumes every touch that reaches this view itself, so it does not pass to views behind
        // it.
        setOnTouchListener((v, event) -> true);

        // The source icon is not in CONTROL_IDS, so it is wired here.
        sourceStatusView.setOnClickListener(clickListener);
        sourceStatusView.setOnTouchListener(this::onTintTouch);
    }

    public void updateUi() {
        // The image level selects the source icon; when power is not on, it is overridden with
        // level 255.
        sourceStatusView.setImageLevel(device.getSourceId());

        MaskButton power = findViewById(R.id.control_power_btn);
        // Power is dimmed when no device is connected; mute is dimmed while muted.
        power.setDimmed(!MainActivity.from(getContext())
                .isDeviceConnected());

        boolean powerOn = device.getConnection().system.state.getPowerStatus() == 1;

        if (!powerOn) {
            sourceStatusView.setImageLevel(255);
        }

        MaskButton mute = findViewById(R.id.control_toggle_mute);
        mute.setDimmed(device.getConnection().audio.settings.isMuted());

        // Relies on setDevice having set the text to exactly "Not Connected".
        findViewById(R.id.lblTutorialButton).setVisibility(statusLabel.getStatusText()
                .equals("Not Connected") ? VISIBLE : GONE);
    }

    public void setDevice(Product device) {
        this.device = device;

        statusLabel.setStatusText(MainActivity.from(getContext()).isDeviceConnected() ?
                "Connected" : "Not Connected");
        updateUi();
    }

    private class ControlsClickListener implements View.OnClickListener {
        /**
         * Both fields are set when the listener is built in the constructor, so the view's context
         * must already resolve to a MainActivity.
         */
        MainActivity activity = MainActivity.from(getContext());
        Intent tutorialIntent = new Intent(activity, TutorialActivity.class);

        @Override
        public void onClick(View view) {
            Bundle bundle;

            switch (view.getId()) {
                case R.id.control_menu_btn:
                    activity.showConnectingView();
                    break;
                case R.id.control_power_btn:
                    boolean powerOn = device.getConnection().system.state.getPowerStatus() == 1;

                    // A power status of 1 counts as on; the command sends 2 when on and 1
                    // otherwise.
                    int toggledPowerState = powerOn ? 2 : 1;

                    device.getConnection().system.commands.setPowerState(toggledPowerState);
                    break;
                case R.id.control_toggle_mute:
                    boolean muted = device.getConnection().audio.settings.isMuted();

                    device.getConnection().audio.commands.setMuted(!muted);
                    break;
                case R.id.control_volume_down:
                    device.getConnection().settings.commands.changeVolume(false);
                    break;
                case R.id.control_volume_up:
                    device.getConnection().settings.commands.changeVolume(true);
                    break;
                case R.id.imageview_source_status:
                    // Asks the product for the source before the current one and sends its code.
                    int prevSource = device.getPreviousSource(device.getSourceId())
                            .getCode();

                    device.getConnection().system.commands.setSource(prevSource);
                    break;
                case R.id.lblTutorialButton:
                    bundle = new Bundle();
                    // Both tutorial targets open the same activity with key 2 when location is
                    // enabled and key 1 otherwise; the Intent object is reused, so its key extra
                    // is overwritten each time.
                    if(activity.locationEnabled) {
                        bundle.putInt("key", 2);
                    } else {
                        bundle.putInt("key", 1);
                    }

                    tutorialIntent.putExtras(bundle);
                    activity.startActivity(tutorialIntent);
                    break;
                case R.id.tgtTutorialButton:
                    bundle = new Bundle();
                    if(activity.locationEnabled) {
                        bundle.putInt("key", 2);
                    } else {
                        bundle.putInt("key", 1);
                    }

                    tutorialIntent.putExtras(bundle);
                    activity.startActivity(tutorialIntent);
                    break;
                default:
                    return;
            }
        }
    }

}
