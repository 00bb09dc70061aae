// Stand-in for ConstraintLayout: no constraint solving, a vertical LinearLayout.
package androidx.constraintlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ConstraintLayout extends LinearLayout {

    public ConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Children just stack vertically, and all constraints are ignored.
        setOrientation(VERTICAL);
    }
}
