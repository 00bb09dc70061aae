/*
 * Checks the main controls panel before and after a speaker connects: the label colour, which
 * tabbed pages exist, the command each control sends and the screens it opens. A unit part checks
 * ConnectionStatus colouring and each product's previous-source order. click waits for a command
 * that matches module, opcode and payload byte. pages clicks every tab and names the marker views
 * shown. label finds a shown text view by its exact text.
 */
package com.zalnedex.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalnedex.connect.product.Bf100Product;
import com.zalnedex.connect.product.Bf400Product;
import com.zalnedex.connect.product.Product;
import com.zalnedex.connect.product.Product.Source;
import com.zalnedex.connect.ui.view.ConnectionStatus;
import com.zalnedex.connect.ui.view.MainActivity;
import com.zalnedex.connect.ui.view.tutorials.TutorialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.LongSupplier;

import standin.Speaker;

@RunWith(RobolectricTestRunner.class)
public class ControlsPanelTest {
    @Test
    public void controlsPanelShowsStatusSendsCommandsAndSwitchesScreens() {
        MainActivity activity = App.start(true).get();
        // Clicking row_bullfrog opens the controls panel with nothing connected.
        activity.findViewById(R.id.row_bullfrog).performClick();
        App.waitFor(() -> shown(activity, R.id.mainControlsView));
        assertEquals(Color.RED, label(activity, "Not Connected").getCurrentTextColor());
        // With no product the panel has an FM page, and the tab layout shows 93.7.
        assertEquals("Home EQ FM Settings ", pages(activity));
        assertTrue(App.texts(activity.findViewById(R.id.tab_layout)).contains("93.7"));
        // power without a speaker: nothing to send, the panel stays
        activity.findViewById(R.id.control_power_btn).performClick();
        App.idle();
        assertTrue(shown(activity, R.id.mainControlsView));
        activity.findViewById(R.id.control_menu_btn).performClick();
        App.idle();
        assertTrue(shown(activity, R.id.textview_device_status));
        assertFalse(shown(activity, R.id.mainControlsView));

        Speaker speaker = App.connect(activity, 0x0102);
        assertEquals(Color.GREEN, label(activity, "Connected").getCurrentTextColor());
        // Product 0x0102 has no FM page, so the tabs drop to three.
        assertEquals("Home EQ Settings ", pages(activity));
        // click returns only when a command with that module, opcode and payload byte arrives
        // after the press, so 0/0x21 with 1 must follow it.
        click(activity, R.id.control_power_btn, speaker, 0, 0x21, 1);
        // one mute query for the report: the panel that the connect replaced listens no more
        LongSupplier muteQueries = () -> speaker.received.stream().filter(c -> c[2] == 1 && c[3] == 0x03).count();
        long queries = muteQueries.getAsLong();
        // A 0/0x23 report makes the app send mute queries (1/0x03). After the first new one
        // arrives, an idle lets any duplicate land before the count must be exactly one more.
        speaker.push(0, 0x23, 1);
        App.waitFor(() -> muteQueries.getAsLong() > queries);
        App.idle();
        assertEquals(queries + 1, muteQueries.getAsLong());
        // After that report, the next power press sends payload 2.
        click(activity, R.id.control_power_btn, speaker, 0, 0x21, 2);
        click(activity, R.id.control_toggle_mute, speaker, 1, 0x02, 0);
        click(activity, R.id.control_volume_up, speaker, 2, 0x13, 1);
        click(activity, R.id.control_volume_down, speaker, 2, 0x13, 0);
        // Tapping the source image sends 0/0x17 with the auxiliary source's code.
        click(activity, R.id.imageview_source_status, speaker, 0, 0x17, Source.AUXILIARY.getCode());
        activity.findViewById(R.id.lblTutorialButton).performClick();
        Intent tutorial = shadowOf(activity).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        assertEquals(2, tutorial.getIntExtra("key", 0));
    }

    @Test
    public void statusColourFollowsTextAndPreviousSourceWraps() {
        ConnectionStatus status = new ConnectionStatus();
        status.setStatusText("Connected");
        // Connected gives green, and the other two texts, in upper or mixed case, give red.
        assertEquals(Color.GREEN, status.getStatusColor());
        status.setStatusText("NOT READY");
        assertEquals(Color.RED, status.getStatusColor());
        status.setStatusText("Connection noT found");
        assertEquals(Color.RED, status.getStatusColor());

        Context context = RuntimeEnvironment.getApplication();
        Product bf400 = new Bf400Product(context);
        // getPreviousSource takes a source code and steps back through the product's sources,
        // wrapping around. For Bf400Product, auxiliary goes to Bluetooth, Bluetooth goes to FM,
        // and USB drive also goes to FM.
        assertEquals(Source.BLUETOOTH, bf400.getPreviousSource(Source.AUXILIARY.getCode()));
        assertEquals(Source.FM, bf400.getPreviousSource(Source.BLUETOOTH.getCode()));
        assertEquals(Source.FM, bf400.getPreviousSource(Source.USB_DRIVE.getCode()));
        Product bf100 = new Bf100Product(context);
        // Bf100Product goes from Bluetooth to auxiliary, and from OFF to auxiliary as well.
        assertEquals(Source.AUXILIARY, bf100.getPreviousSource(Source.BLUETOOTH.getCode()));
        assertEquals(Source.AUXILIARY, bf100.getPreviousSource(Source.OFF.getCode()));
    }

    private static void click(MainActivity activity, int id, Speaker speaker, int module, int opcode, int value) {
        int before = speaker.received.size();
        activity.findViewById(id).performClick();
        // Only commands received after the click are searched. The opcode is cast to byte to match
        // the signed value at index 3, and the payload is compared with the byte at index 5.
        App.waitFor(() -> speaker.received.subList(before, speaker.received.size()).stream()
                .anyMatch(c -> c[2] == module && c[3] == (byte) opcode && c[5] == value));
    }

    private static boolean shown(MainActivity activity, int id) {
        View view = activity.findViewById(id);
        // A missing view counts as not shown instead of throwing.
        return view != null && view.isShown();
    }

    /** Selects each tab in turn and names the page it shows. */
    private static String pages(MainActivity activity) {
        ViewGroup tabs = activity.findViewById(R.id.tab_layout);
        String[] names = {"Home", "EQ", "FM", "Settings"};
        int[] marks = {R.id.deviceView_primary, R.id.sliderBass, R.id.fm_station_text, R.id.autoConnectLayout};
        StringBuilder out = new StringBuilder();
        // A tab may show several markers or none. Names go in marker order with a trailing space,
        // giving "Home EQ Settings " for three tabs.
        for (int i = 0; i < tabs.getChildCount(); i++) {
            tabs.getChildAt(i).performClick();
            App.idle();
            for (int m = 0; m < marks.length; m++) {
                if (shown(activity, marks[m])) out.append(names[m]).append(' ');
            }
        }
        // Goes back to the first tab so later checks see the Home page.
        tabs.getChildAt(0).performClick();
        App.idle();
        return out.toString();
    }

    private static TextView label(View view, String text) {
        // Depth-first; returns the first shown TextView whose text matches exactly, or null when
        // none does.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = label(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static TextView label(MainActivity activity, String text) {
        return label(activity.findViewById(R.id.mainControlsView), text);
    }
}
