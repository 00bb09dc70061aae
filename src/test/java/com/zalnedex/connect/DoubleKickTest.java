/*
 * Tests the pairing overlay opened from the secondary speaker's image. Opening sends 2/0x04 with
 * 1, cancelling sends it with 0, and the overlay counts down from 60 s. It closes on cancel, on a
 * failed or refused report, on a cancel from the dock, on running out, or on success. idleFor
 * moves the looper's clock, so the countdown runs in virtual time. closeFailureDialog checks and
 * dismisses the failure dialog that each failing path shows.
 */
package com.zalnedex.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zalnedex.connect.ui.view.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.Speaker;

@RunWith(RobolectricTestRunner.class)
public class DoubleKickTest {
    private MainActivity activity;
    private Speaker speaker;

    private void openOverlay() {
        activity.findViewById(R.id.deviceView_secondary).findViewById(R.id.imgDeviceImage).performClick();
        App.idle();
        assertTrue(activity.findViewById(R.id.btn_double_kick_cancel).isShown());
    }

    private boolean overlayShown() {
        View cancel = activity.findViewById(R.id.btn_double_kick_cancel);
        return cancel != null && cancel.isShown();
    }

    private long count(int module, int opcode, int value) {
        // Counts received commands by module, opcode and the payload byte at index 5; every opcode
        // used here is below 0x80, so the int comparison matches.
        return speaker.received.stream().filter(c -> c[2] == module && c[3] == opcode && c[5] == value).count();
    }

    private void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void pairingCountsDownAndTheSpeakersReportDecides() {
        activity = App.start(true).get();
        speaker = App.connect(activity, 0x0100);
        openOverlay();
        // Opening sends 2/0x04 with payload 1 exactly once.
        App.waitFor(() -> count(2, 0x04, 1) == 1);
        TextView timer = activity.findViewById(R.id.lblDoubleKickTimer);
        assertEquals("Time left: 59 s", timer.getText().toString());
        idleFor(10);
        // Ten virtual seconds take the display from 59 to 49.
        assertEquals("Time left: 49 s", timer.getText().toString());
        activity.findViewById(R.id.btn_double_kick_cancel).performClick();
        App.waitFor(() -> count(2, 0x04, 0) == 1);
        assertFalse(overlayShown());
        // The cancelled countdown must not report a failure later.
        idleFor(60);
        // No dialog at all has been shown so far in this test.
        assertNull(ShadowDialog.getLatestDialog());

        // The speaker refuses pairing on: a status reply for module 2, opcode 0x04, status 3.
        openOverlay();
        speaker.push(2, 1, 0x04, 3);
        App.idle();
        closeFailureDialog();
        // that failure ended the countdown: no second dialog when it would have run out
        idleFor(60);
        // The failure dialog closed above is still the latest one, and it is not showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // the dock cancels pairing: the overlay closes with no dialog, then or later
        openOverlay();
        speaker.push(0, 0x19, 1);
        App.idle();
        assertFalse(overlayShown());
        idleFor(60);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        openOverlay();
        // A 6/0x0A report with 0 ends pairing as a failure.
        speaker.push(6, 0x0A, 0);
        App.idle();
        closeFailureDialog();

        // a pairing report restarts the countdown: it runs out 60 s after the report
        openOverlay();
        // 30 s in, a 2/0x04 report with 1 restarts the countdown. 40 s later, 70 s after opening,
        // nothing has failed; 60 s after the report, the failure dialog shows.
        idleFor(30);
        speaker.push(2, 0x04, 1);
        idleFor(40);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        idleFor(20);
        closeFailureDialog();

        openOverlay();
        speaker.push(6, 0x0A, 1);
        // One selection from the overlay, one from the secondary speaker's setup.
        App.waitFor(() -> count(6, 0x0B, 1) == 2);
        // Success shows the double_kick_success toast and closes the overlay.
        assertEquals(activity.getString(R.string.double_kick_success), ShadowToast.getTextOfLatestToast());
        assertFalse(overlayShown());
    }

    private void closeFailureDialog() {
        AlertDialog failed = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(failed.isShowing());
        assertEquals(activity.getString(R.string.double_kick_fail), shadowOf(failed).getMessage().toString());
        // The negative button dismisses the dialog and must also close the overlay.
        failed.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        App.idle();
        assertFalse(failed.isShowing());
        assertFalse(overlayShown());
    }
}
