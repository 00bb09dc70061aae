/*
 * Covers the start of MainActivity with fresh or saved preferences. A first run opens the tutorial
 * at page 1 and asks for no permissions. A later run asks for permissions with request code 100,
 * and after a partial grant it shows the not-connected status, the location warning and a disabled
 * device button. The second test runs a table of saved version codes through onCreate and checks
 * the two flags it sets and the code it stores.
 */
package com.zalnedex.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.zalnedex.connect.ui.view.MainActivity;
import com.zalnedex.connect.ui.view.tutorials.TutorialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainStartTest {
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("PrefsFile", Context.MODE_PRIVATE);

    @Test
    public void firstRunOpensTutorialLaterRunAsksPermissionsThenShowsStatus() {
        // The preferences start empty, so this activity is a first run and stores code 8, which
        // makes the next activity a later run.
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent tutorial = shadowOf(first).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        assertEquals(1, tutorial.getIntExtra("key", 0));
        assertNull(shadowOf(first).getLastRequestedPermission());

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity later = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(later).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        // With an empty result array no main view is built yet, so the devices button does not
        // exist.
        later.onRequestPermissionsResult(100, request.requestedPermissions, new int[0]);
        assertNull(later.findViewById(R.id.button_available_devices));
        // Of four results only the second is denied; the status screen still follows, with the
        // location warning shown.
        later.onRequestPermissionsResult(100, request.requestedPermissions, new int[] {0, -1, 0, 0});
        controller.start().resume().visible();
        App.idle();
        assertTrue(App.texts(later.findViewById(R.id.fragment_container)).contains("Not Connected"));
        assertEquals(View.VISIBLE, later.findViewById(R.id.locationServicesWarningText).getVisibility());
        assertFalse(later.findViewById(R.id.button_available_devices).isEnabled());
    }

    @Test
    public void versionCodeDecidesFirstRun() {
        // Each row holds the saved code (-1 for none), the expected firstRun, the expected
        // upgradeDone and the stored code. The current code is 8, so a missing code or 5 is a
        // first run, a saved 8 is not, and a saved 9 is kept with neither flag set.
        int[][] cases = {{8, 0, 1, 8}, {-1, 1, 1, 8}, {5, 1, 1, 8}, {9, 0, 0, 9}};
        for (int[] c : cases) {
            if (c[0] < 0) {
                prefs.edit().clear().commit();
            } else {
                prefs.edit().putInt("version_code", c[0]).commit();
            }
            // Only create runs, so the flags and the stored code are read as onCreate leaves them.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
            String at = "saved " + c[0];
            assertEquals(at, c[1] == 1, activity.firstRun);
            assertEquals(at, c[2] == 1, activity.upgradeDone);
            assertEquals(at, c[3], prefs.getInt("version_code", -1));
        }
    }
}
