// Stand-in for Material's internal ThemeEnforcement: obtains styled attributes.
package com.google.android.material.internal;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

public class ThemeEnforcement {

    private ThemeEnforcement() {
    }

    public static TypedArray obtainStyledAttributes(Context context, AttributeSet set, int[] attrs,
            int defStyleAttr, int defStyleRes) {
        // There is no theme check here, unlike Material, which throws IllegalArgumentException
        // when the app theme is not a Material one.
        return context.obtainStyledAttributes(set, attrs, defStyleAttr, defStyleRes);
    }
}
