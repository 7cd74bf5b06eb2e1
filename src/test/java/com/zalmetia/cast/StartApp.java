/*
 * Launches MainActivity in Robolectric with native graphics on a 360x640dp screen and drains the
 * main looper so that startup work posted there runs. It then prints the last address given to the
 * WebView's shadow and whether the most recent dialog is showing. Finally it draws the decor view
 * into an ARGB bitmap and writes it as a PNG; the target folder must already exist, or the
 * FileOutputStream throws.
 */
package com.zalmetia.cast;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, as the README says; not part of the test run. Prints the address
 * the browser was asked to load and whether the welcome tutorial shows, and saves the browser's
 * window as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Work that setup() posted to the main thread runs only when the looper is idled, so
        // without this the loaded address and the dialog would not be there yet.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Loading: " + shadowOf(activity.webView).getLastLoadedUrl());
        // getLatestDialog is null when no dialog was ever shown, so it is checked before
        // isShowing.
        System.out.println("Welcome tutorial showing: " + (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        View window = activity.getWindow().getDecorView();
        // The size comes from the layout that setup() ran; a width or height of zero would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved: target/start.png");
    }
}
