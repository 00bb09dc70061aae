/*
 * Renders a ForegroundLinearLayout into a real bitmap with native graphics and checks where its
 * foreground lands. build makes a layout padded by 10 with a blue 400 by 400 child, and draw
 * measures, lays out and paints it at an exact size. The test compares the foreground's bounds and
 * chosen pixels against three colours: the ghost image's own top-left pixel, the child's blue and
 * the unpainted padding.
 */
package com.zalnedex.connect;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;

import com.google.android.material.internal.ForegroundLinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.AttributeSetBuilder;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ForegroundLinearLayoutTest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    /** A layout from the attributes, padded by 10, with a blue child filling its content area. */
    private ForegroundLinearLayout build(AttributeSetBuilder attrs) {
        ForegroundLinearLayout layout = new ForegroundLinearLayout(activity, attrs.build());
        layout.setPadding(10, 10, 10, 10);
        View child = new View(activity);
        child.setBackgroundColor(Color.BLUE);
        // The child's 400 by 400 size exceeds both drawn sizes, so clipping to the padding leaves
        // blue only inside the content area.
        layout.addView(child, 400, 400);
        return layout;
    }

    private static Bitmap draw(ForegroundLinearLayout layout, int width, int height) {
        layout.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void foregroundIsDrawnOverChildrenWhereItsGravityPlacesIt() {
        ForegroundLinearLayout layout = build(Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.foreground, "@drawable/image_ghost")
                .addAttribute(android.R.attr.foregroundGravity, "bottom|right"));
        // The ghost's top-left pixel is the reference colour for pixels the foreground covers.
        int ghost = ((BitmapDrawable) layout.getForeground()).getBitmap().getPixel(0, 0);
        assertEquals(Gravity.BOTTOM | Gravity.RIGHT, layout.getForegroundGravity());
        // foregroundInsidePadding keeps its default, true (a private attribute no AttributeSet can set).
        Bitmap bitmap = draw(layout, 200, 100);
        // Bounds from 152,52 to 200,100 place a 48-pixel square at the bottom-right of the whole
        // 200 by 100 view, padding included.
        assertEquals(new Rect(152, 52, 200, 100), layout.getForeground().getBounds());
        assertEquals(ghost, bitmap.getPixel(180, 80));
        assertEquals(ghost, bitmap.getPixel(195, 95));
        // At x 150 the foreground has not begun, so the blue child shows; 5,5 lies in the padding,
        // which nothing paints.
        assertEquals(Color.BLUE, bitmap.getPixel(150, 80));
        assertEquals(0, bitmap.getPixel(5, 5));
        // A new size moves it on the next draw.
        bitmap = draw(layout, 300, 150);
        // At 300 by 150 the same square moves to 252,102, and the old spot at 180,80 shows the
        // child again.
        assertEquals(new Rect(252, 102, 300, 150), layout.getForeground().getBounds());
        assertEquals(Color.BLUE, bitmap.getPixel(180, 80));
        assertEquals(ghost, bitmap.getPixel(280, 130));

        // A colour foreground with the default gravity covers the whole view, padding and child
        // alike.
        layout = build(Robolectric.buildAttributeSet().addAttribute(android.R.attr.foreground, "#ff0000"));
        bitmap = draw(layout, 200, 100);
        assertEquals(Color.RED, bitmap.getPixel(100, 50));
        assertEquals(Color.RED, bitmap.getPixel(5, 5));
    }
}
