/*
 * Renders the start screen for inspection. MainActivity is started, a Speaker with product code
 * 0x0100 is made to advertise, and pending work is run before drawing. The decor view is then
 * measured and laid out by hand at 480 by 800 pixels and drawn into an ARGB bitmap. NATIVE
 * graphics mode is what fills that bitmap with real pixels.
 */
package com.zalnedex.connect;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.zalnedex.connect.ui.view.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import standin.Speaker;

/** The start: opens MainActivity, prints what is on screen and writes target/start.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        MainActivity activity = App.start(true).get();
        new Speaker("00:11:22:33:44:55", "Kicker BF400", 0x0100).advertise();
        App.idle();
        View root = activity.getWindow().getDecorView();
        // The view is never attached to a real display here, so it gets a fixed exact size before
        // layout and draw.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream throws if the target directory does not exist.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        App.texts(root).forEach(System.out::println);
    }
}
