/*
 * Opens the last tab, the settings page, for a connected speaker and drives its rows, dialogs and
 * links. openSettings keeps the controller and speaker in fields so that the tests and last can
 * reach them. last returns the payload of the newest received frame for a module and opcode, which
 * lets a test wait until a tap's command has arrived. The tests cover each two-choice row's
 * command and highlight, the info dialogs, the version text, manual links, the about page and
 * factory reset with its confirmation. They also cover acknowledgements while paused and the
 * hidden FM region row for code 0x0102.
 */
package com.zalnedex.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnedex.connect.presentation.model.DeviceItem;
import com.zalnedex.connect.ui.view.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import standin.Speaker;

@RunWith(RobolectricTestRunner.class)
public class SettingsTabTest {
    /**
     * Set by openSettings, which every test calls first.
     */
    private Speaker speaker;
    private ActivityController<MainActivity> controller;

    private MainActivity openSettings(int productCode) {
        controller = App.start(true);
        MainActivity activity = controller.get();
        speaker = App.connect(activity, productCode);
        ViewGroup tabs = activity.findViewById(R.id.tab_layout);
        // The settings tab is the tab strip's last child, whatever the number of tabs.
        tabs.getChildAt(tabs.getChildCount() - 1).performClick();
        App.idle();
        assertTrue(activity.findViewById(R.id.button_factory_reset).isShown());
        return activity;
    }

    /** The payload of the last command the speaker received for this module and opcode. */
    private byte[] last(int module, int opcode) {
        // Starts empty, so an opcode never sent compares unequal to every non-empty expected
        // payload.
        byte[] last = new byte[0];
        for (byte[] c : speaker.received) {
            // Bytes 2 and 3 hold module and opcode, and the payload sits between the 5-byte header
            // and the checksum. The opcode is cast to byte because an int above 0x7F would never
            // equal a signed byte.
            if (c[2] == module && c[3] == (byte) opcode) last = Arrays.copyOfRange(c, 5, c.length - 1);
        }
        return last;
    }

    private static byte[] seconds(float time) {
        // Standby times go out as a big-endian float of seconds: one hour is 3600 and 36 hours is
        // 129600.
        return ByteBuffer.allocate(4).putFloat(time).array();
    }

    @Test
    public void rowsSendAndHighlightInfoExplainsManualsOpenAboutSlidesResetAsks() {
        MainActivity activity = openSettings(0x0100);
        // Each row holds the first and second choice, the module, the opcode and the string its
        // info dialog shows.
        int[][] rows = {{R.id.autoConnectOn, R.id.autoConnectOff, 2, 0x0C, R.string.settings_auto_connect_explanation},
                {R.id.autoPlayOn, R.id.autoPlayOff, 2, 0x19, R.string.settings_auto_play_explanation},
                {R.id.fmRegionUs, R.id.fmRegionEu, 3, 0x09, R.string.settings_fm_region_explanation},
                {R.id.standby1h, R.id.standby36h, 0, 0x2E, R.string.settings_bt_standby_explanation}};
        // Payloads are indexed 2*r+b, with b 0 for the first choice: auto connect on 1, off 0;
        // auto play on 1, off 0; FM region US 2, EU 1; standby one hour and 36 hours as float
        // seconds.
        byte[][] sent = {{1}, {0}, {1}, {0}, {2}, {1}, seconds(3600f), seconds(129600f)};
        for (int r = 0; r < rows.length; r++) {
            int[] row = rows[r];
            // The first choice is highlighted from the speaker's defaults, so the second goes first.
            for (int b = 1; b >= 0; b--) {
                View chosen = activity.findViewById(row[b]);
                chosen.performClick();
                byte[] payload = sent[2 * r + b];
                // Waiting on last instead of a frame count tolerates other traffic arriving
                // between the tap and its command.
                App.waitFor(() -> Arrays.equals(payload, last(row[2], row[3])));
                assertNotNull(chosen.getBackgroundTintList());
                assertNull(activity.findViewById(row[1 - b]).getBackgroundTintList());
            }
            ((ViewGroup) activity.findViewById(row[0]).getParent().getParent()).getChildAt(0).performClick();
            AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(info.isShowing());
            assertEquals(activity.getString(row[4]), shadowOf(info).getMessage().toString());
            info.dismiss();
        }

        TextView version = activity.findViewById(R.id.app_version);
        // Each tap on the version toggles the build number in or out.
        assertEquals("Version 1.0", version.getText().toString());
        version.performClick();
        assertEquals("Version 1.0 (build 8)", version.getText().toString());
        version.performClick();
        assertEquals("Version 1.0", version.getText().toString());

        int[] manuals = {R.id.manual_bf100, R.id.manual_bf200, R.id.manual_bf400, R.id.manual_tgt};
        String[] files = {"/BF100.pdf", "/BF200.pdf", "/BF400.pdf", "/nsntg.pdf"};
        // Each manual opens as a view intent whose address ends with that model's PDF file.
        for (int i = 0; i < manuals.length; i++) {
            activity.findViewById(manuals[i]).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertTrue(intent.getDataString(), intent.getDataString().endsWith(files[i]));
        }

        View settingsPage = activity.findViewById(R.id.bf400_settings_settings);
        View aboutPage = activity.findViewById(R.id.bf400_settings_about);
        activity.findViewById(R.id.button_about).performClick();
        // Page switches are animated, so the looper runs one second ahead before visibility is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(aboutPage.isShown());
        assertFalse(settingsPage.isShown());
        activity.findViewById(R.id.bf400_settings_settings_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(settingsPage.isShown());
        assertFalse(aboutPage.isShown());

        activity.findViewById(R.id.button_factory_reset).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        ask.findViewById(R.id.master_simulation_question_cancel).performClick();
        // Cancel closes the dialog; only the confirmed reset sends module 0, opcode 2, which the
        // count below requires exactly once.
        assertFalse(ask.isShowing());
        activity.findViewById(R.id.button_factory_reset).performClick();
        ask = ShadowDialog.getLatestDialog();
        ask.findViewById(R.id.master_simulation_question_okay).performClick();
        assertFalse(ask.isShowing());
        // The confirmed reset forgets the saved device and brings back the available-devices
        // button.
        App.waitFor(() -> activity.connectionManager.readSavedDevice() == null);
        assertEquals(1, speaker.received.stream().filter(c -> c[2] == 0 && c[3] == 2).count());
        assertTrue(activity.findViewById(R.id.button_available_devices).isShown());

        // the cleared device list takes the next scan's speakers
        activity.findViewById(R.id.button_available_devices).performClick();
        activity.findViewById(R.id.button_available_devices_refresh).performClick();
        App.idle();
        // After the refresh a speaker with a new address advertises, and the list must hold only
        // that speaker.
        new Speaker("00:11:22:33:44:66", "Kicker Two", 0x0100).advertise();
        App.idle();
        ListView list = activity.findViewById(R.id.listview_available_devices);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("00:11:22:33:44:66", ((DeviceItem) list.getAdapter().getItem(0)).getAddress());
    }

    @Test
    public void acknowledgementsAskAgainOnlyWhileTheTabIsResumed() throws InterruptedException {
        openSettings(0x0100);
        // the standby time's acknowledgement asks for the standby time
        controller.pause();
        speaker.push(0, 1, 0x2E, 0);
        App.idle();
        controller.resume();
        List<String> asked = App.sends(speaker, 1, () -> speaker.push(0, 1, 0x2E, 0));
        assertEquals(1, asked.size());
        assertTrue(asked.get(0).startsWith("0/2F "));
    }

    @Test
    public void fmRegionRowIsHiddenForBf100() {
        // Code 0x0102 builds a Bf100Product, whose settings page hides the FM region row but keeps
        // the standby row.
        MainActivity activity = openSettings(0x0102);
        assertFalse(activity.findViewById(R.id.fmRegionLayout).isShown());
        assertTrue(activity.findViewById(R.id.standbyLayout).isShown());
    }
}
