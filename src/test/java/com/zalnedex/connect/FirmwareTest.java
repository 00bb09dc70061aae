/*
 * Checks when the app offers a firmware update. A version is served for a product code, the
 * speaker reports its own version on module 0, opcode 0x0F, and the product's update flag follows
 * each new report. The tests change App.VERSIONS, so restoreVersions puts it back after each one.
 */
package com.zalnedex.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalnedex.connect.product.Product;
import com.zalnedex.connect.ui.view.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Speaker;

@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {
    @After
    public void restoreVersions() {
        App.resetVersions();
    }

    @Test
    public void theProductKeepsTheServersLatestVersion() {
        MainActivity activity = App.start(true).get();
        App.VERSIONS.put(0x0102, "9.9.9");
        // Clearing the count for this code lets the test show that connecting asks the server
        // exactly once.
        App.ASKED.remove(0x0102);
        Speaker speaker = App.connect(activity, 0x0102);
        Product product = activity.settings.getPrimary();
        // Reported 1.0.0 is older than the served 9.9.9, so the flag turns on; a later report of
        // 9.9.9 itself must turn it off again.
        speaker.push(0, 0x0F, 1, 0, 0);
        App.waitFor(product::isUpdateAvailable);
        assertEquals(1, (int) App.ASKED.get(0x0102));
        speaker.push(0, 0x0F, 9, 9, 9);
        App.idle();
        assertFalse(product.isUpdateAvailable());
    }

    @Test
    public void theFirstDifferingPartDecidesWhetherTheServersVersionIsNewer() {
        MainActivity activity = App.start(true).get();
        App.VERSIONS.put(0x0103, "1.2");
        Speaker speaker = App.connect(activity, 0x0103);
        Product product = activity.settings.getPrimary();
        speaker.push(0, 0x0F, 1, 1, 9);
        App.waitFor(product::isUpdateAvailable);
        // Against the served 1.2: 2.0.0 wins at the first part, 1.2.0 equals it and 1.2.1 passes
        // it, while 0.12.0 loses at the first part even though 12 beats 2.
        assertFalse(firmware(speaker, product, 2, 0, 0));
        assertFalse(firmware(speaker, product, 1, 2, 0));
        assertFalse(firmware(speaker, product, 1, 2, 1));
        assertTrue(firmware(speaker, product, 0, 12, 0));
    }

    /** The speaker reports this firmware; whether the app then offers an update. */
    private static boolean firmware(Speaker speaker, Product product, int... parts) {
        speaker.push(0, 0x0F, parts);
        App.idle();
        return product.isUpdateAvailable();
    }
}
