/*
 * Describes the BF100 speaker: a fixed model name, a manual link, product code 0x0102 (the value
 * ProductFactory maps to this class), an icon picked by color code and a source list without FM.
 * Color codes 2 and 255 each get their own drawable, and every other code gets the default one.
 */
package com.zalnedex.connect.product;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.core.content.ContextCompat;

import com.zalnedex.connect.R;

import java.util.ArrayList;

public class Bf100Product extends Product
{
    @Override
    public String getModelName()
    {
        return "BF100";
    }

    @Override
    public final Uri getManualUrl() {
        return Uri.parse("http://www.vendor.example/app/manuals/speaker_systems/bullfrogBF100/BF100.pdf");
    }

    @Override
    public short getProductCode() {return 0x0102;}

    @Override
    public Drawable getIconForColor(int colorCode)
    {

        int drawableId;
        switch(colorCode) {
            case 2:
                drawableId = R.drawable.image_bf100_white;
                break;
            case 255:
                drawableId = R.drawable.image_bf_ghost;
                break;
            default:
                drawableId = R.drawable.image_bf100_green;
                break;
        }

        return ContextCompat.getDrawable( this.context, drawableId );
    }

    public Bf100Product(Context context)
    {
        super(context);

        // This replaces the base class's list after super() returns, so getPreviousSource steps
        // only between BLUETOOTH and AUXILIARY. Stepping back from BLUETOOTH wraps to AUXILIARY.
        sources = new ArrayList<Source>()
        {{
            add(Source.BLUETOOTH);
            add(Source.AUXILIARY);
            add(Source.OFF);
        }};
    }
}
