/*
 * Boots MainActivity against the test backend without signing anyone in and lets page loads run
 * for four seconds. It then renders the window into a 480×800 bitmap, saves it as
 * target/start.png, and prints every visible text. NATIVE graphics mode makes drawing produce real
 * pixels, and the mdpi qualifier makes one dp one pixel, so the screen matches the bitmap size.
 */
package com.tortavel.makeupcontouring;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** The start: boots MainActivity against the stand-in, writes target/start.png and prints the texts on screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class Start {

    @Test
    public void start() throws Exception {
        // No reset here: the screen shows whatever the backend holds at that moment.
        TestSupport.awaitServer();
        // The host's device id (a phone has one; Robolectric's has none).
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "start-device");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Let the pages' loads settle.
        for (long end = System.currentTimeMillis() + 4000; System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View decor = activity.getWindow().getDecorView();
        // Measure and layout at exactly 480×800 give every view its size before draw; without them
        // the decor view could draw nothing.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Creates the target folder if it is absent; FileOutputStream would fail without it.
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/start.png. Texts on screen:");
        // Tab titles such as "4\nPosts" hold newlines, which are flattened so each text prints on
        // one line.
        for (String text : TestSupport.texts(decor)) System.out.println("  " + text.replace('\n', ' '));
    }
}
