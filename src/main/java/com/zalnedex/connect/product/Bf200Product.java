/*
 * Describes the BF200 speaker: a model name, a manual link, an icon chosen by color code and
 * product code 0x0101. ProductFactory maps that code to this class, and Product appends it to the
 * firmware version request. It keeps the base source list, so FM is among the sources it steps
 * through.
 */
package com.zalnedex.connect.product;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.core.content.ContextCompat;

import com.zalnedex.connect.R;

public class Bf200Product extends Product
{
    @Override
    public String getModelName()
    {
        return "BF200";
    }

    @Override
    public final Uri getManualUrl() {
        return Uri.parse("http://www.vendor.example/app/manuals/speaker_systems/bullfrogBF200/BF200.pdf");
    }

    @Override
    public short getProductCode() {return 0x0101;}

    @Override
    public Drawable getIconForColor(int colorCode)
    {

        int drawableId;
        // Codes other than 2 and 255 fall to the default drawable, including the 0 that
        // DeviceState returns before any color reply.
        switch (colorCode) {
            case 2:
                drawableId = R.drawable.image_bf200_white;
                break;

            case 255:
                drawableId = R.drawable.image_bf_ghost;
                break;

            default:
                drawableId = R.drawable.image_bf200_green;
                break;
        }

        return ContextCompat.getDrawable(this.context, drawableId);
    }

    public Bf200Product(Context context) {
        super(context);
    }

}
