/*
 * A Button whose setDimmed drops its alpha to 0.4 when dimmed and restores full opacity otherwise,
 * without changing whether it is enabled.
 */
package com.zalnedex.connect.uimodules;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button that can be shown dimmed.
 */
public class MaskButton extends Button {

    public MaskButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDimmed(boolean dimmed) {
        setAlpha(dimmed ? 0.4f : 1f);
    }
}
