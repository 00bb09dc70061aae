/*
 * A TextView with only the attribute-set constructor and no added behaviour.
 */
package com.zalnedex.connect.uimodules;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView used as a button.
 */
public class TextViewButton extends TextView {

    public TextViewButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
