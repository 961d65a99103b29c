package com.fennevel.metin2;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.DeviceKeyStore;

/**
 * The start, run by `mvn -Pstart test`: Robolectric does the host's part that Android's launcher
 * does on a phone. It serves a stand-in release at mobile.game.example (the data server stand-in,
 * which the app refuses, since only the maker's key is accepted), creates InstallerActivity, lets its worker end, prints the texts on the
 * screen and saves a screenshot of the window to target/launcher.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherExample {
    @Test
    public void start() throws Exception {
        // The device keystore, which a phone's platform provides before the app runs.
        DeviceKeyStore.install();
        // A stand-in release at the data URL's own host; the app accepts only the maker's key.
        DataServer.start();
        DataServer.release(DataServer.gameFiles(new File("target/example-game"), 5), "4.0.21", 104);
        InstallerActivity activity = Robolectric.buildActivity(InstallerActivity.class).setup().get();
        activity.worker.join();
        shadowOf(Looper.getMainLooper()).idle();
        View window = activity.getWindow().getDecorView();
        System.out.println("--- " + activity.getTitle() + " ---");
        print(window);
        Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screenshot));
        File file = new File("target/launcher.png");
        try (FileOutputStream output = new FileOutputStream(file)) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("--- screenshot: " + file.getAbsolutePath() + " ---");
        DataServer.stop();
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
