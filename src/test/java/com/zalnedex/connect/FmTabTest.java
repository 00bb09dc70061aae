/*
 * Exercises the FM tab before and after a speaker connects: stepping, seeking, presets and the
 * shown station. report sends a station as module 3, opcode 0x04 with the float's bits, and the
 * readout and the step commands follow the last report. step pairs one report with one button tap,
 * so each assertion shows the station the app computes next from the reported one in the current
 * region.
 */
package com.zalnedex.connect;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import com.zalnedex.connect.ui.view.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.Speaker;

@RunWith(RobolectricTestRunner.class)
public class FmTabTest {
    @Test
    public void fmTabTunesSeeksAndKeepsPresets() throws Exception {
        MainActivity activity = App.start(true).get();
        // With no speaker yet, tapping row_bullfrog opens the controls, and a forward step changes
        // only the shown station.
        activity.findViewById(R.id.row_bullfrog).performClick();
        App.waitFor(() -> activity.findViewById(R.id.mainControlsView).isShown());
        openFmTab(activity);
        activity.findViewById(R.id.fm_step_fw).performClick();
        App.idle();
        assertEquals("93.9", readout(activity));
        activity.findViewById(R.id.control_menu_btn).performClick();
        App.idle();

        // Once connected, the readout is expected to show 93.7 rather than the 93.9 stepped to
        // offline.
        Speaker speaker = App.connect(activity, 0x0100);
        openFmTab(activity);
        assertEquals("93.7", readout(activity));
        // A short tap selects a preset by its index, so preset 2 sends 1; a long tap saves and
        // then selects, which is why preset 1 sends two commands.
        assertEquals(List.of("3/0B 1"), App.sends(speaker, 1, () -> activity.findViewById(R.id.fm_preset_2).performClick()));
        assertEquals(List.of("3/08 0", "3/0B 0"), App.sends(speaker, 2, () -> activity.findViewById(R.id.fm_preset_1).performLongClick()));
        assertEquals("Preset saved: 93.7 FM", ShadowToast.getTextOfLatestToast());
        // saving onto the preset the speaker reports active does not select it again
        speaker.push(3, 0x0D, 2);
        assertEquals(List.of("3/08 2", "3/0E 0"), App.sends(speaker, 2, () -> {
            activity.findViewById(R.id.fm_preset_3).performLongClick();
            App.idle();
            activity.findViewById(R.id.fm_stop_seek).performClick();
        }));
        // Seeking forward and back send 1 and 2 on the same opcode on which stop-seek sends 0.
        assertEquals(List.of("3/0E 1", "3/0E 2"), App.sends(speaker, 2, () -> {
            activity.findViewById(R.id.fm_seek_fw).performClick();
            activity.findViewById(R.id.fm_seek_bw).performClick();
        }));
        assertEquals(List.of("3/02 93.9"), App.sends(speaker, 1, () -> activity.findViewById(R.id.fm_step_fw).performClick()));
        assertEquals(List.of("3/02 93.7"), App.sends(speaker, 1, () -> activity.findViewById(R.id.fm_step_bw).performClick()));
        // A station report alone updates the readout, with no tap.
        report(speaker, 101.1f);
        App.idle();
        assertEquals("101.1", readout(activity));
    }

    @Test
    public void stepsFollowTheRegionAndWrap() throws Exception {
        ActivityController<MainActivity> controller = App.start(true);
        MainActivity activity = controller.get();
        Speaker speaker = App.connect(activity, 0x0100);
        openFmTab(activity);
        assertEquals(List.of("3/02 87.5"), step(activity, speaker, 107.9f, R.id.fm_step_fw));
        assertEquals(List.of("3/02 107.9"), step(activity, speaker, 87.5f, R.id.fm_step_bw));
        // In the default region steps are two tenths and 107.9 wraps to 87.5. Once the speaker
        // reports region 1 on opcode 0x10, steps become one tenth, the top is 108.0, and 108.0
        // wraps to 87.5 both ways.
        speaker.push(3, 0x10, 1);
        assertEquals(List.of("3/02 93.8"), step(activity, speaker, 93.7f, R.id.fm_step_fw));
        assertEquals(List.of("3/02 108.0"), step(activity, speaker, 107.9f, R.id.fm_step_fw));
        assertEquals(List.of("3/02 87.5"), step(activity, speaker, 108.0f, R.id.fm_step_fw));
        assertEquals(List.of("3/02 108.0"), step(activity, speaker, 87.5f, R.id.fm_step_bw));

        // a level-2 signal report steps up from an even tenth, once, and not while the app is paused
        report(speaker, 93.8f);
        // Pausing before the report and resuming after it lets the single awaited send show that
        // the paused report produced nothing.
        controller.pause();
        speaker.push(3, 0x10, 2);
        App.idle();
        controller.resume();
        assertEquals(List.of("3/02 93.9"), App.sends(speaker, 1, () -> speaker.push(3, 0x10, 2)));
    }

    private static void openFmTab(MainActivity activity) {
        ((ViewGroup) activity.findViewById(R.id.tab_layout)).getChildAt(2).performClick();
        App.idle();
    }

    private static String readout(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.fm_station_text)).getText().toString();
    }

    private static void report(Speaker speaker, float station) {
        // Each shifted int keeps the wanted byte in its low eight bits, so the four arguments are
        // the float's bits from the high byte down to the low byte.
        int bits = Float.floatToIntBits(station);
        speaker.push(3, 0x04, bits >> 24, bits >> 16, bits >> 8, bits);
    }

    /** What the step button sends after the speaker reports this station. */
    private static List<String> step(MainActivity activity, Speaker speaker, float station, int button) throws InterruptedException {
        report(speaker, station);
        App.idle();
        return App.sends(speaker, 1, () -> activity.findViewById(button).performClick());
    }
}
