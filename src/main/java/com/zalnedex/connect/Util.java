package com.zalnedex.connect;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.view.View;

public class Util {
    /**
     * A single process-wide flag shared by every caller: while set, packets are only logged, not
     * written.
     */
    public static boolean simulation;

    /**
     * Converts a byte array to a colon-separated hex string
     * @param bytes the byte array to convert to string
     * @return the string, or an empty string on error
     */
    public static String toHexString(byte[] bytes)
    {
        // For example, {0x0A, (byte) 0xFF} becomes "0A:FF", and an empty array gives "".
        String output = "";
        try
        {
            // A null array throws inside the try, so it also yields "".
            for (int i = 0; i < bytes.length; i++) {
                // Masking with 0xff stops negative bytes from sign-extending, so -1 prints as FF.
                output = String.format("%s%02X%s", output
                        , bytes[i] & 0xff
                        , i == bytes.length - 1 ? "" : ":"
                );
            }
            return output;
        }
        catch (Exception e)
        {
            Log.d("Util", "Error in .GetByteStringFromArray", e);
            return "";
        }
    }

    /**
     * Rounds a float value to specified decimal places
     * @param value the value to round
     * @param decimalPlaces how many decimals to keep
     * @return the rounded float value
     */
    public static float roundToDecimals(float value, int decimalPlaces)
    {
        // For example, 3.14159 with 2 places uses multiplier 100: round(314.159) = 314, giving
        // 3.14. Math.round(float) returns an int, so products beyond the int range saturate.
        float multiplier = (float) Math.pow(10, decimalPlaces);
        return (float)Math.round(value * multiplier) / multiplier;
    }

    /**
     * Shows two-button confirmation dialog
     */
    public static void showConfirmDialog(Context context, String message, DialogInterface.OnClickListener posListener, String posLabel, DialogInterface.OnClickListener negListener, String negLabel) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(posLabel, posListener)
                .setNegativeButton(negLabel, negListener).create().show();
    }

    /**
     * Slides hideView out and showView in over 500 ms, then hides hideView
     */
    public static void animateViewSwap(final View hideView, final View showView, final boolean fromBelow, Handler handler) {
        // Both views travel one full height of hideView.
        final float distance = hideView.getHeight();
        hideView.setVisibility(View.VISIBLE);
        showView.setVisibility(View.VISIBLE);

        if(fromBelow)
        {
            // The incoming view starts one height below or above its final position of 0.
            showView.setY(distance);
        }
        else
        {
            showView.setY(-distance);
        }

        // Posted, so the animator is created and started on the handler's thread after the
        // visibility changes.
        handler.post(() -> {
            final ValueAnimator animate = ValueAnimator.ofFloat(0f, 1f);
            animate.setDuration(500);
            animate.addUpdateListener((animation) -> {
                try {
                    float factor = (float)animation.getAnimatedValue();
                    if (fromBelow) {
                        // With height 200 sliding from below, factor 0.5 puts hideView at -100 and
                        // showView at 100. At factor 1 showView rests at 0.
                        hideView.setY(-distance * factor);
                        showView.setY(distance - distance * factor);
                    } else {
                        hideView.setY(distance * factor);
                        showView.setY(-distance + distance * factor);
                    }
                    hideView.postInvalidate();
                    showView.postInvalidate();
                } catch(Exception e)
                {
                }
            });
            animate.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // hideView is removed from layout only after the slide finishes.
                    hideView.setVisibility(View.GONE);
                }
            });
            animate.start();
        });
    }

}
