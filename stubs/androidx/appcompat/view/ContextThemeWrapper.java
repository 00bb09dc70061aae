// Stand-in for AppCompat's ContextThemeWrapper: a Context with its own theme.
package androidx.appcompat.view;

import android.content.Context;

/**
 * Unlike AppCompat's class, which extends ContextWrapper.
 */
public class ContextThemeWrapper extends android.view.ContextThemeWrapper {

    public ContextThemeWrapper(Context base, int themeResId) {
        super(base, themeResId);
    }
}
