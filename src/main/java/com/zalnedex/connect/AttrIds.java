/*
 * Two static int arrays of attribute ids, holding one entry and two entries.
 */
package com.zalnedex.connect;

public final class AttrIds {

    public static final int[] singleAttr = new int[] {
            2130903706
    };

    public static final int[] pairAttrs = new int[] {
            2130903424,
            2130903759
    };
}
