/*
 * Exercises the available-devices list in MainActivity: a refresh with Bluetooth or location off
 * prompts instead of scanning, and the checks also cover which advertisers appear, what a refresh
 * clears, the cancel and settings buttons, and picking a row to connect. The second test checks
 * that a pick left unanswered and then cleared does not stop a later pick from connecting. rows
 * renders each adapter row as name|address|state text for comparison.
 */
package com.zalnedex.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnedex.connect.ui.view.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.Speaker;

@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
    @Test
    public void listScansRefreshesAndPicksSpeakers() {
        MainActivity activity = App.start(true).get();
        ListView list = activity.findViewById(R.id.listview_available_devices);
        Speaker nissan = new Speaker(App.ADDRESS, "NISSAN x", 0x0100);
        Speaker other = new Speaker("00:11:22:33:44:66", "Other", 0x0100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20)); // the start's scan times out
        click(activity, R.id.button_available_devices);
        assertTrue(list.isShown());

        // With Bluetooth off, a refresh shows a dialog whose positive button asks to enable it,
        // and the advert that follows yields no rows.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        click(activity, R.id.button_available_devices_refresh);
        enable(activity, BluetoothAdapter.ACTION_REQUEST_ENABLE);
        nissan.advertise();
        App.idle();
        assertEquals(List.of(), rows(list));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The same happens with the GPS provider off: the dialog leads to the location settings,
        // and no row appears.
        shadowOf(activity.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        click(activity, R.id.button_available_devices_refresh);
        enable(activity, Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        nissan.advertise();
        App.idle();
        assertEquals(List.of(), rows(list));
        shadowOf(activity.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        click(activity, R.id.button_available_devices_refresh);
        nissan.advertise();
        other.advertise();
        App.idle();
        // Only one of the two advertisers is listed, and the state text stays empty until a
        // connection starts.
        assertEquals(List.of("NISSAN x|" + App.ADDRESS + "|"), rows(list));
        click(activity, R.id.button_available_devices_refresh);
        // A refresh empties the list until the next advert arrives.
        assertEquals(List.of(), rows(list));
        nissan.advertise();
        App.idle();
        assertEquals(1, rows(list).size());

        click(activity, R.id.button_available_devices_cancel);
        assertFalse(list.isShown());
        click(activity, R.id.button_available_devices);
        // The settings button opens the system Bluetooth settings screen.
        click(activity, R.id.button_goto_settings);
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // The row survives closing and reopening the list, and picking it shows the progress
        // spinner while connecting.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertTrue(activity.findViewById(R.id.progress_spinner).isShown());
        App.waitFor(() -> activity.findViewById(R.id.mainControlsView) != null
                && activity.findViewById(R.id.mainControlsView).isShown());
        click(activity, R.id.control_menu_btn);
        assertFalse(activity.findViewById(R.id.mainControlsView).isShown());
        click(activity, R.id.button_available_devices);
        // Reopened after connecting, the row reads Ready.
        assertEquals(List.of("NISSAN x|" + App.ADDRESS + "|Ready"), rows(list));
        // Picking the row that is already connected goes straight to the controls and hides the
        // list.
        pick(list);
        assertTrue(activity.findViewById(R.id.mainControlsView).isShown());
        assertFalse(list.isShown());
    }

    @Test
    public void aPickAfterClearingAnUnansweredPickConnects() throws InterruptedException {
        MainActivity activity = App.start(true).get();
        ListView list = activity.findViewById(R.id.listview_available_devices);
        Speaker away = new Speaker("00:11:22:33:44:77", "Kicker away", 0x0100);
        shadowOf(away.device).setGattConnectionInterceptor(null); // out of range: no answer
        click(activity, R.id.button_available_devices);
        away.advertise();
        App.idle();
        pick(list);
        // Waits until the app has opened a GATT toward the unanswered device.
        App.waitFor(() -> !shadowOf(away.device).getBluetoothGatts().isEmpty());
        click(activity, R.id.button_available_devices_cancel);
        // The list is cancelled and the saved devices cleared while the first connection attempt
        // is still pending.
        click(activity, R.id.button_clear_saved_devices);
        Thread.sleep(7500); // the connection retry timer ticks once more

        Speaker speaker = new Speaker(App.ADDRESS, "Kicker Speaker", 0x0100);
        click(activity, R.id.button_available_devices);
        // The refresh empties the list, so the new speaker lands at position 0 for pick.
        click(activity, R.id.button_available_devices_refresh);
        speaker.advertise();
        App.idle();
        pick(list);
        App.waitFor(() -> activity.findViewById(R.id.mainControlsView) != null
                && activity.findViewById(R.id.mainControlsView).isShown());
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        App.idle();
    }

    private static void pick(ListView list) {
        // Always picks position 0, using a freshly built row view.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        App.idle();
    }

    private static void enable(Activity activity, String action) {
        // Clicks the positive button of the most recent dialog, then checks the action of the
        // activity it started.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();
        assertEquals(action, shadowOf(activity).getNextStartedActivity().getAction());
    }

    private static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built anew with no recycled view, so it reflects the adapter's current
            // data.
            View row = list.getAdapter().getView(i, null, list);
            out.add(text(row, R.id.textview_bluetooth_name) + "|" + text(row, R.id.textview_bluetooth_uuid)
                    + "|" + text(row, R.id.textview_bluetooth_state_text));
        }
        return out;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
