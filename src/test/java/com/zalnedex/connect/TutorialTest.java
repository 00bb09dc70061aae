/*
 * Drives TutorialActivity, built from an intent whose int extra "key" picks the page set. The
 * first test walks through key 1: manual buttons open their PDFs with ACTION_VIEW, and a swipe and
 * a dot click change the page. A tap near the right edge of the last page then asks for
 * permissions, and a denial shows a warning. That warning later closes along with the activity,
 * which starts MainActivity. The second test checks the page counts for keys 1 to 4, and that a
 * right-edge tap on the last page finishes every key except 1.
 */
package com.zalnedex.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

import com.zalnedex.connect.ui.view.MainActivity;
import com.zalnedex.connect.ui.view.tutorials.TutorialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TutorialTest {
    @Test
    public void firstRunTutorialPagesThroughAndAsksPermissions() throws InterruptedException {
        TutorialActivity activity = open(1);
        ViewPager2 pager = activity.findViewById(R.id.tutorialPager);
        assertEquals(3, activity.getPagerDots().getTabCount());
        String base = "http://www.acme-audio.example/app/manuals/speaker_systems/bullfrog";
        int[] buttons = {R.id.tutorial_100, R.id.tutorial_200, R.id.tutorial_400, R.id.tutorial_tgt};
        List<String> manuals = List.of(base + "BF100/BF100.pdf", base + "BF200/BF200.pdf",
                base + "BF400/BF400.pdf", "https://www.acme-audio.example/app/manuals/nsntg.pdf");
        for (int i = 0; i < 4; i++) {
            activity.findViewById(buttons[i]).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(manuals.get(i), intent.getDataString());
        }

        // Dragging from 90% to 10% of the pager's width moves forward one page.
        swipe(pager, 0.9f, 0.1f);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(activity.findViewById(R.id.to_bluetooth).isShown());
        activity.findViewById(R.id.to_bluetooth).performClick();
        assertEquals("android.settings.BLUETOOTH_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());

        activity.getPagerDots().getChildAt(2).performClick();
        App.idle();
        assertEquals(2, pager.getCurrentItem());
        // A tap at 20% of the screen width on the last page requests nothing. Only the right-edge
        // tap asks, with request code 100.
        tap(activity, pager, 0.2f);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        tap(activity, pager, 0.99f);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        // 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED, so one of the four permissions is
        // refused. That shows a warning instead of finishing.
        activity.onRequestPermissionsResult(100, request.requestedPermissions, new int[] {0, -1, 0, 0});
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertFalse(activity.isFinishing());
        // Real time must pass before the queued work runs, so that the activity's delayed step
        // falls due. After it, the warning is gone, the activity is finishing and MainActivity is
        // started.
        Thread.sleep(5500);
        App.idle();
        assertFalse(warning.isShowing());
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void keyDecidesPagesAndHowTheLastTapEnds() {
        // Indexed by key, with index 0 unused: keys 1 and 4 have three pages, key 2 has two and
        // key 3 has one.
        int[] pages = {0, 3, 2, 1, 3};
        for (int key = 1; key <= 4; key++) {
            TutorialActivity activity = open(key);
            ViewPager2 pager = activity.findViewById(R.id.tutorialPager);
            assertEquals("key " + key, pages[key], pager.getAdapter().getItemCount());
            assertEquals("key " + key, pages[key], activity.getPagerDots().getTabCount());
            pager.setCurrentItem(pages[key] - 1);
            App.idle();
            tap(activity, pager, 0.99f);
            // On key 1, the last tap asks for permissions instead of finishing.
            assertEquals("key " + key, key != 1, activity.isFinishing());
        }
    }

    private static TutorialActivity open(int key) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TutorialActivity.class).putExtra("key", key);
        // setup runs the activity through create, start, resume and visible, so the pager has a
        // width before any swipe.
        TutorialActivity activity = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
        App.idle();
        return activity;
    }

    private static void swipe(ViewPager2 pager, float from, float to) {
        int w = pager.getWidth();
        // Only DOWN and UP are sent, 50 ms apart, with no MOVE events between them.
        pager.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from * w, 10, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, to * w, 10, 0));
        App.idle();
    }

    private static void tap(TutorialActivity activity, ViewPager2 pager, float at) {
        DisplayMetrics metrics = new DisplayMetrics();
        // The tap position is a fraction of the full screen width, not of the pager's width. Only
        // ACTION_DOWN is sent, so the page must act on the down event alone.
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        View page = pager.getChildAt(0);
        page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at * metrics.widthPixels, 10, 0));
        App.idle();
    }
}
