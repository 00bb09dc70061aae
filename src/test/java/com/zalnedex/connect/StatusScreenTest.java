/*
 * Exercises MainActivity's status screen through real clicks. The first test covers a saved
 * primary address being shown and cleared, the version text toggling a build suffix, the info
 * button opening the tutorial with key 1, each product row opening the controls with its product
 * code, and the available-devices list. A second test checks that connecting a product disables
 * the other row. App.idle after each click runs the posted work before any view is read.
 */
package com.zalnedex.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.zalnedex.connect.ui.view.MainActivity;
import com.zalnedex.connect.ui.view.tutorials.TutorialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StatusScreenTest {
    @Test
    public void statusScreenButtonsAndRows() {
        // The address is written to the app's preferences before the activity starts, so the
        // screen finds it on creation. commit, unlike apply, writes it synchronously.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.zalnedex.connect.PREFERENCES", Context.MODE_PRIVATE)
                .edit().putString("saved_device_primary", App.ADDRESS).commit();
        MainActivity activity = App.start(true).get();
        View screen = activity.findViewById(R.id.fragment_container);
        assertTrue(App.texts(screen).containsAll(List.of("Not Connected", App.ADDRESS)));
        // Clearing replaces the shown address with three dashes and leaves no saved device.
        activity.findViewById(R.id.button_clear_saved_devices).performClick();
        App.idle();
        assertTrue(App.texts(screen).containsAll(List.of("Not Connected", "---")));
        assertNull(activity.connectionManager.readSavedDevice());

        TextView version = activity.findViewById(R.id.versionText);
        assertEquals("Version 1.0", version.getText().toString());
        // Each click toggles the build number on or off.
        version.performClick();
        assertEquals("Version 1.0 (build 8)", version.getText().toString());
        version.performClick();
        assertEquals("Version 1.0", version.getText().toString());

        activity.findViewById(R.id.button_info).performClick();
        Intent tutorial = shadowOf(activity).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        assertEquals(1, tutorial.getIntExtra("key", 0));

        // Opening a row shows the controls and sets the primary's product code: 0x0100 for this
        // row and 0x0103 for the other.
        openRow(activity, R.id.row_bullfrog, 0x0100);
        // The menu button hides the controls again, so the next row can be opened.
        activity.findViewById(R.id.control_menu_btn).performClick();
        App.idle();
        assertFalse(activity.findViewById(R.id.mainControlsView).isShown());
        openRow(activity, R.id.row_tailgate_audio, 0x0103);
        activity.findViewById(R.id.control_menu_btn).performClick();
        App.idle();

        assertFalse(activity.findViewById(R.id.listview_available_devices).isShown());
        activity.findViewById(R.id.button_available_devices).performClick();
        App.idle();
        assertTrue(activity.findViewById(R.id.listview_available_devices).isShown());
    }

    @Test
    public void rowsFollowTheConnectedProduct() {
        MainActivity activity = App.start(true).get();
        assertTrue(activity.findViewById(R.id.row_bullfrog).isEnabled());
        assertTrue(activity.findViewById(R.id.row_tailgate_audio).isEnabled());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.tailgateEnabled).getVisibility());
        // Connecting a 0x0100 product keeps its row enabled and its marker invisible. The other
        // row is disabled, and that row's marker becomes visible.
        App.connect(activity, 0x0100);
        App.idle();
        assertTrue(activity.findViewById(R.id.row_bullfrog).isEnabled());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.bullfrogEnabled).getVisibility());
        assertFalse(activity.findViewById(R.id.row_tailgate_audio).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tailgateEnabled).getVisibility());
    }

    /**
     * Clicks a row, runs the posted work, and checks that the controls are shown with the given
     * product code as primary.
     */
    private static void openRow(MainActivity activity, int row, int productCode) {
        activity.findViewById(row).performClick();
        App.idle();
        assertTrue(activity.findViewById(R.id.mainControlsView).isShown());
        assertEquals(productCode, activity.settings.getPrimary().getProductCode());
    }
}
