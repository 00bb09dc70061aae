// Stand-in for Material's R.styleable (shortened name c.a.a.a.l): ForegroundLinearLayout's attributes.
package c.a.a.a;

public class l {

    /**
     * android:foreground, android:foregroundGravity and the framework's foregroundInsidePadding,
     * sorted by id. The last is a private framework attribute with no android.R.attr constant,
     * so its id is read from the framework's View styleable.
     */
    public static final int[] L0 = {
            android.R.attr.foreground,
            android.R.attr.foregroundGravity,
            com.android.internal.R.styleable.View[
                    com.android.internal.R.styleable.View_foregroundInsidePadding],
    };
    public static final int M0 = 0;
    public static final int N0 = 1;
    public static final int O0 = 2;

    private l() {
    }
}
