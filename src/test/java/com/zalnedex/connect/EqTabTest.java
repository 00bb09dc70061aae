/*
 * Drives the equalizer tab of a connected speaker and checks the commands it sends. Releasing a
 * slider and tapping a preset each send one command, and only the tapped preset gets a background
 * tint. The reset button sends only after its dialog is confirmed. The release helper ends a drag
 * by calling the slider's change listener directly, because setProgress alone never calls
 * onStopTrackingTouch.
 */
package com.zalnedex.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.zalnedex.connect.ui.view.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;

import standin.Speaker;

@RunWith(RobolectricTestRunner.class)
public class EqTabTest {
    @Test
    public void eqTabSendsLevelsSelectsPresetsAndResets() throws Exception {
        MainActivity activity = App.start(true).get();
        Speaker speaker = App.connect(activity, 0x0100);
        ((ViewGroup) activity.findViewById(R.id.tab_layout)).getChildAt(1).performClick();
        App.idle();
        // Three commands are awaited: bass at progress 5 goes out as 2.0, treble at progress 1 as
        // -2.0, and the third preset as 2 on module 7.
        assertEquals(List.of("1/2E 2.0", "1/31 -2.0", "7/0F 2"), App.sends(speaker, 3, () -> {
            release(activity.findViewById(R.id.sliderBass), 5);
            release(activity.findViewById(R.id.sliderTreble), 1);
            activity.findViewById(R.id.presetEq3).performClick();
        }));
        int[] presets = {R.id.presetEq1, R.id.presetEq2, R.id.presetEq3, R.id.presetEq4, R.id.presetEq5};
        // Only the tapped preset carries a tint and the other four must have none, so a highlight
        // left on an earlier preset fails here.
        for (int id : presets) {
            if (id == R.id.presetEq3) {
                assertNotNull(activity.findViewById(id).getBackgroundTintList());
            } else {
                assertNull(activity.findViewById(id).getBackgroundTintList());
            }
        }

        // cancel in the reset dialog sends nothing: only the confirmed reset's commands go
        assertEquals(List.of("1/2E 1.0", "1/31 0.0", "7/0F 0"), App.sends(speaker, 3, () -> {
            activity.findViewById(R.id.eqReset).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.master_simulation_question_cancel).performClick();
            activity.findViewById(R.id.eqReset).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The first text in the dialog's view tree is its question, compared with the reset
            // string.
            assertEquals(activity.getString(R.string.reset_sound_dialog), App.texts(dialog.getWindow().getDecorView()).get(0));
            dialog.findViewById(R.id.master_simulation_question_okay).performClick();
        }));
    }

    /** Lets go of the slider at this progress, as a drag ends. */
    private static void release(SeekBar slider, int progress) {
        slider.setProgress(progress);
        try {
            // The listener field is private in SeekBar, so reflection reads it; any reflection
            // failure becomes a test failure instead of a checked exception.
            Field field = SeekBar.class.getDeclaredField("mOnSeekBarChangeListener");
            field.setAccessible(true);
            ((SeekBar.OnSeekBarChangeListener) field.get(slider)).onStopTrackingTouch(slider);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
