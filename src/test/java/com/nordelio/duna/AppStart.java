/*
 * Builds the activity through its whole start-up with a ServiceHost already made, has the host run
 * the started services, then lays out and draws the full window into an ARGB bitmap written as
 * PNG. Nothing is asserted, so the test fails only when a step throws.
 */
package com.nordelio.duna;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as Android would: opens Audio436932 with its services hosted, then writes the
 * screen to target/screen.png. Run with: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        ServiceHost host = new ServiceHost();
        Audio436932 activity = Robolectric.buildActivity(Audio436932.class).setup().get();
        host.runStartedServices();
        View screen = activity.getWindow().getDecorView();
        // 720 by 1280 pixels is the configured 360 by 640 dp at xhdpi's density factor of two.
        screen.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and its target folder must already exist
        // for the stream to open.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Audio436932 started; its screen is in target/screen.png");
    }
}
