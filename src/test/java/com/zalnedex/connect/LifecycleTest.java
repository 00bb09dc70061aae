/*
 * Checks how MainActivity reacts to location-mode broadcasts, the back button and going to the
 * background, and that a destroyed main screen drops its BLE scan. Back alone does not finish the
 * activity, and stopping it does unless a speaker is connected. The shadow scanner's callback
 * count shows how many screens are still scanning.
 */
package com.zalnedex.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Intent;
import android.location.LocationManager;

import com.zalnedex.connect.ui.view.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
    @Test
    public void locationBroadcastsBackAndBackground() {
        ActivityController<MainActivity> controller = App.start(true);
        MainActivity activity = controller.get();
        assertTrue(activity.locationEnabled);
        locationChanged(activity, new Intent(LocationManager.MODE_CHANGED_ACTION)
                .putExtra(LocationManager.EXTRA_LOCATION_ENABLED, false));
        assertFalse(activity.locationEnabled);
        locationChanged(activity, new Intent(LocationManager.MODE_CHANGED_ACTION)
                .putExtra(LocationManager.EXTRA_LOCATION_ENABLED, true));
        assertTrue(activity.locationEnabled);
        // A broadcast with no enabled extra counts as location turned off.
        locationChanged(activity, new Intent(LocationManager.MODE_CHANGED_ACTION));
        assertFalse(activity.locationEnabled);

        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // The activity is marked finishing only when it stops, not at the back press.
        controller.pause().stop();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backgroundWithSpeakerKeepsRunning() {
        ActivityController<MainActivity> controller = App.start(true);
        App.connect(controller.get(), 0x0100);
        controller.pause().stop();
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void aDestroyedMainScreenStopsItsScanAndHearsTheAppNoMore() {
        // as a disconnect does: a new main screen starts, then the old one goes; each scans
        ActivityController<MainActivity> first = App.start(true);
        ActivityController<MainActivity> second = App.start(true);
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        // Each started screen registers its own scan callback with the default adapter's scanner.
        assertEquals(2, shadowOf(scanner).getScanCallbacks().size());
        first.pause().stop().destroy();
        assertEquals(1, shadowOf(scanner).getScanCallbacks().size());
        // After the first screen is destroyed, only the second reacts to being stopped; the first
        // is never marked finishing.
        second.pause().stop();
        assertTrue(second.get().isFinishing());
        assertFalse(first.get().isFinishing());
    }

    private static void locationChanged(MainActivity activity, Intent intent) {
        // The broadcast is delivered on the main looper, so idling is needed before the flag is
        // read.
        activity.sendBroadcast(intent);
        App.idle();
    }
}
