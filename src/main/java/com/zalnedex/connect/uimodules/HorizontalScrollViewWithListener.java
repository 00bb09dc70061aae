/*
 * Adds nothing to HorizontalScrollView, and its only constructor takes an attribute set, as layout
 * inflation supplies.
 */
package com.zalnedex.connect.uimodules;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * A plain HorizontalScrollView.
 */
public class HorizontalScrollViewWithListener extends HorizontalScrollView {

    public HorizontalScrollViewWithListener(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
