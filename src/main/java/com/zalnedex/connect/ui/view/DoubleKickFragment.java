/*
 * Runs one double kick attempt over the primary device. It inflates its layout in the primary's
 * theme, starts a frame animation, registers on the primary's connection, switches pairing on and
 * counts down 60 s. Connection callbacks decide the outcome. A 0x02/0x04 write or the timer
 * running out shows a failure dialog. A 0x06/0x0a message either selects device 1 and toasts
 * success, or fails. A 0x00 message with minor 0x19 or 0x23 closes at once. Each ending goes
 * through finishDoubleKick, which unregisters the listener and hides the overlay.
 */
package com.zalnedex.connect.ui.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.Fragment;

import com.zalnedex.connect.R;
import com.zalnedex.connect.product.Product;
import com.zalnedex.connect.protocol.ConnectionListener;

import java.util.List;

/**
 * Overlay that puts the current device in pairing mode and counts down 60 s. It starts double kick
 * when a 0x06/0x0a message reports a positive connected device count. It stays a connection
 * listener until finishDoubleKick.
 */
public class DoubleKickFragment extends Fragment implements ConnectionListener  {
    public static final String TAG = DoubleKickFragment.class.getSimpleName();
    /**
     * Null until startCountdown runs and replaced on each restart, so cancelTimer stops only the
     * latest countdown.
     */
    private CountDownTimer countDownTimer;
    private MainActivity mainActivity;
    /**
     * Primary product taken in showInitialState; the listener is added to and removed from this
     * product's connection.
     */
    private Product device;

    Button cancelButton;
    TextView timerText;
    DeviceView secondaryDock;

    DeviceView primaryDock;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be MainActivity with a primary device, because the theme is read from it
        // before any null check.
        int theme = ((MainActivity)getActivity()).settings.getPrimary().getThemeResId();
        ContextThemeWrapper themedContext = new ContextThemeWrapper(getActivity(), theme);
        LayoutInflater themedInflater = inflater.cloneInContext(themedContext);

        View view = themedInflater.inflate(R.layout.fragment_double_kick, container, false);
        mainActivity = MainActivity.from(getActivity());

        // Views are bound before showInitialState writes to them, and the countdown starts last so
        // its ticks replace the initial 60.
        bindViews(view);
        showInitialState();
        bindListeners();
        startCountdown();
        return view;
    }

    /**
     * Does nothing while no countdown has been created.
     */
    private void cancelTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    private void bindListeners() {
        cancelButton.setOnClickListener(this::onCancelClicked);
    }

    /**
     * Callers stop the timer themselves first; on the success and failure paths it has already
     * been cancelled or has finished.
     */
    private void finishDoubleKick() {
        device.getConnection().removeListener(this);
        mainActivity.hideOverlay();
    }

    /**
     * Only sends selectDevice(1); success is reported right after without waiting for a reply.
     */
    private void startDoubleKick(Product device) {
        device.getConnection().device.commands.selectDevice(1);
    }

    private void showInitialState() {
        timerText.setText(getString(R.string.double_kick_timer, 60));
        // When there is no primary, device stays null and primaryDock gets no device.
        if (mainActivity.settings.getPrimary() != null) {
            device = mainActivity.settings.getPrimary();
            if (device != null) {
                device.getConnection().addListener(this);
                // Pairing is switched on after the listener is registered, so callbacks caused by
                // this command reach this fragment.
                device.getConnection().settings.commands.setPairingStatus(true);
            }

            primaryDock.setDevice(device);
        }
    }

    /**
     * Only the user cancel sends setPairingStatus(false); the other endings send no pairing
     * command.
     */
    private void onCancelClicked(View v) {
        device.getConnection().settings.commands.setPairingStatus(false);
        cancelTimer();
        finishDoubleKick();
    }

    private void showSuccess() {
        Toast.makeText(getContext(), getString(R.string.double_kick_success), Toast.LENGTH_SHORT).show();
        finishDoubleKick();
    }

    /**
     * The dialog cannot be cancelled and has only this OK button, so this is its only way out.
     */
    private void onFailDismissed(DialogInterface dialog, int which) {
        finishDoubleKick();
    }

    private void bindViews(View view) {
        cancelButton = view.findViewById(R.id.btn_double_kick_cancel);
        timerText = view.findViewById(R.id.lblDoubleKickTimer);

        primaryDock = view.findViewById(R.id.deviceViewDblKickPrimary);
        primaryDock.hideDeviceInfo();

        secondaryDock = view.findViewById(R.id.deviceViewDblKickSecondary);
        secondaryDock.hideDeviceInfo();

        ImageView imgAnimation = view.findViewById(R.id.image_animation);
        // The image background must be an AnimationDrawable, or this cast throws.
        AnimationDrawable animationDrawable = (AnimationDrawable) imgAnimation.getBackground();
        animationDrawable.start();
    }

    /**
     * Success is posted to the main looper, while failure builds and shows the dialog right away
     * on the calling thread.
     */
    private void showResult(boolean success) {
        if (success) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(this::showSuccess);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(R.string.double_kick_fail);
            builder.setCancelable(false);
            builder.setNegativeButton("OK",
                    this::onFailDismissed
            );
            Dialog dialog = builder.create();
            dialog.show();
        }
    }

    private void startCountdown() {
        // 60 000 ms in 1 000 ms steps; millis / 1000 truncates, so a tick with 59 400 ms left
        // shows 59.
        countDownTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millis) {
                timerText.setText(getString(R.string.double_kick_timer, millis / 1000));
            }

            @Override
            public void onFinish() {
                // A timeout counts as failure and leaves pairing status unchanged.
                showResult(false);
            }
        }.start();
    }

    @Override
    public void onRead(Byte major, Byte mid, Byte minor) { }

    @Override
    public void onWrite(Byte major, Byte mid, Byte minor) {
        // A write tagged 0x02/0x04 ends the attempt as a failure.
        if (major == 0x02 && mid == 0x04) {
            cancelTimer();
            showResult(false);
        }
    }

    @Override
    public void onMessage(Byte major, Byte minor, List<Byte> values) {
        boolean pairStarted = false;
        // Cases 0x00 and 0x02 break out to the minor 0x04 check below, while 0x06 and all other
        // types return.
        switch (major) {
            case 0x00:
                if (minor == 0x19 || minor == 0x23) {
                    Log.i(TAG, "Pairing mode cancelled from dock");
                    cancelTimer();
                    finishDoubleKick();
                }
                break;

            case 0x02:
                break;

            case 0x06:
                if (minor == 0x0a) {
                    // The count is read from the connection's device settings when the message
                    // arrives; zero means the dock cancelled.
                    if (device.getConnection().device.settings.getConnectedDeviceCount() > 0) {
                        // Double Kick is taking place.
                        cancelTimer();
                        startDoubleKick(device);
                        pairStarted = true;
                    } else {
                        Log.i(TAG, "Device pairing cancelled from primary dock");
                        cancelTimer();
                        pairStarted = false;
                    }
                    // Both branches end the attempt: true posts the success toast, false shows the
                    // failure dialog.
                    showResult(pairStarted);
                }
                return;

            default:
                return;
        }

        // Reached only for majors 0x00 and 0x02. Minor 0x04 restarts the full 60 s countdown
        // instead of ending the attempt.
        if (minor == (byte)0x04) {
            cancelTimer();
            startCountdown();
        }
    }
}
