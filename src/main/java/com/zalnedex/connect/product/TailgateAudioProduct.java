/*
 * Describes the Tailgate Audio product with code 0x0103, which ProductFactory maps to this class.
 * It has its own manual link and theme and keeps the base source list, FM included.
 */
package com.zalnedex.connect.product;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.core.content.ContextCompat;

import com.zalnedex.connect.R;

public class TailgateAudioProduct extends Product
{
    @Override
    public String getModelName()
    {
        return "Tailgate Audio";
    }

    @Override
    public final Uri getManualUrl() {
        return Uri.parse("https://www.vendor.example/app/manuals/nsntg.pdf");
    }

    @Override
    public short getProductCode() {return 0x0103;}

    @Override
    public Drawable getIconForColor(int colorCode)
    {
        int drawableId;
        // Only 255 has a separate drawable here; every other code shows the standard image,
        // including the 0 returned before any color reply.
        switch (colorCode) {


            case 255:
                drawableId = R.drawable.image_tgt_ghost;
                break;

            default:
                drawableId = R.drawable.image_tgt;
                break;
        }

        return ContextCompat.getDrawable(this.context, drawableId);
    }

    @Override
    public int getThemeResId(){return R.style.TailgateAudioTheme;}

    public TailgateAudioProduct(Context context)
    {
        super(context);
    }


}
