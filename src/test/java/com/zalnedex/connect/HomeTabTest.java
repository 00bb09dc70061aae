/*
 * Checks the home tab's speaker cards once a speaker connects and reports its state. The test
 * serves 2.0.0, has the speaker report older firmware so an update is offered, then pushes
 * hardware, Bluetooth, charging and battery reports. It reads the primary card's texts, image and
 * battery level, then checks the info button's tutorial intent. It also checks that the empty
 * secondary slot shows a placeholder that opens only one pairing overlay when tapped twice.
 */
package com.zalnedex.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.zalnedex.connect.ui.view.MainActivity;
import com.zalnedex.connect.ui.view.tutorials.TutorialActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.Speaker;

@RunWith(RobolectricTestRunner.class)
public class HomeTabTest {
    @After
    public void restoreVersions() {
        App.resetVersions();
    }

    @Test
    public void homeTabShowsSpeakersVersionsAndOpensDoubleKick() {
        MainActivity activity = App.start(true).get();
        App.VERSIONS.put(0x0100, "2.0.0");
        Speaker speaker = App.connect(activity, 0x0100);
        speaker.push(0, 0x0F, 1, 2, 3);
        // Waiting for the flag makes sure the served version has been compared before the card's
        // texts are read.
        App.waitFor(() -> activity.settings.getPrimary().isUpdateAvailable());
        speaker.push(0, 0x0D, 4, 5, 6);
        speaker.push(2, 0x1D, 5, 1, 0, 0);
        speaker.push(0, 0x25, 1);
        speaker.push(0, 0x27, 7);
        speaker.push(0, 0x14, 2);
        App.idle();
        View primary = activity.findViewById(R.id.deviceView_primary);
        // The expected texts come from the reports above: 0x0D gives hardware 4.5.6, 0x0F firmware
        // 1.2.3, and module 2's 0x1D report gives Bluetooth 5.1.
        assertEquals(Arrays.asList("BF400", "Charging", "Update available", "Hardware: 4.5.6", "Firmware: 1.2.3",
                "Bluetooth: 5.1"), App.texts(primary));
        ImageView image = primary.findViewById(R.id.imgDeviceImage);
        assertEquals(R.drawable.image_bf400_white, shadowOf(image.getDrawable()).getCreatedFromResId());
        // The battery report of 7 becomes the drawable's level unchanged.
        assertEquals(7, ((ImageView) primary.findViewById(R.id.imgBatteryLevel)).getDrawable().getLevel());
        View versions = primary.findViewById(R.id.viewVersionInfo);
        // Each tap on the image toggles the version block; the first tap hides it, so the block
        // starts out visible.
        image.performClick();
        assertEquals(View.INVISIBLE, versions.getVisibility());
        image.performClick();
        assertEquals(View.VISIBLE, versions.getVisibility());

        activity.findViewById(R.id.button_bluetooth_info).performClick();
        Intent tutorial = shadowOf(activity).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        // The tutorial page travels in the int extra "key"; the info button opens page 3.
        assertEquals(3, tutorial.getIntExtra("key", 0));

        View secondary = activity.findViewById(R.id.deviceView_secondary);
        List<String> placeholder = App.texts(secondary);
        assertTrue(placeholder.contains("Double Kick: tap to pair a second speaker"));
        assertFalse(placeholder.contains("BF400"));
        ImageView ghost = secondary.findViewById(R.id.imgDeviceImage);
        assertEquals(R.drawable.image_ghost, shadowOf(ghost.getDrawable()).getCreatedFromResId());
        // a second tap while the overlay opens adds no second overlay
        ghost.performClick();
        ghost.performClick();
        App.idle();
        // Each overlay adds a Cancel text under the fragment container, so a count of one rules
        // out a second overlay.
        assertEquals(1, Collections.frequency(App.texts(activity.findViewById(R.id.fragment_container)), "Cancel"));
    }
}
