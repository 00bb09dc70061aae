/*
 * Checks Util's hex formatting: upper-case, colon-separated, and an empty string for empty or null
 * input. Also checks rounding to a given number of decimals, including a negative value and a
 * carry into the whole-number part.
 */
package com.zalnedex.connect;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    @Test
    public void hexStringIsColonSeparatedAndEmptyForNothing() {
        assertEquals("0A:FF:00", Util.toHexString(new byte[] {0x0A, (byte) 0xFF, 0}));
        assertEquals("", Util.toHexString(new byte[0]));
        assertEquals("", Util.toHexString(null));
    }

    @Test
    public void roundsToTheGivenDecimals() {
        assertEquals(3.14f, Util.roundToDecimals(3.14159f, 2), 0);
        assertEquals(101.5f, Util.roundToDecimals(101.45f, 1), 0);
        // Rounding to zero decimals moves -1.6 to the nearest whole number, -2.
        assertEquals(-2.0f, Util.roundToDecimals(-1.6f, 0), 0);
        assertEquals(88.0f, Util.roundToDecimals(87.96f, 1), 0);
    }
}
