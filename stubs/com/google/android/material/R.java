// Stand-in for Material's R: the styleable of ForegroundLinearLayout.
package com.google.android.material;

public final class R {

    private R() {
    }

    public static final class styleable {

        /**
         * android:foreground, android:foregroundGravity and the framework's
         * foregroundInsidePadding, sorted by id. The last is a private framework attribute with no
         * android.R.attr constant, so its id is read from the framework's View styleable.
         */
        public static final int[] ForegroundLinearLayout = {
                android.R.attr.foreground,
                android.R.attr.foregroundGravity,
                com.android.internal.R.styleable.View[
                        com.android.internal.R.styleable.View_foregroundInsidePadding],
        };
        public static final int ForegroundLinearLayout_android_foreground = 0;
        public static final int ForegroundLinearLayout_android_foregroundGravity = 1;
        public static final int ForegroundLinearLayout_foregroundInsidePadding = 2;

        private styleable() {
        }
    }
}
