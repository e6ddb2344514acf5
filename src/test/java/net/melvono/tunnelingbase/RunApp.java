package net.melvono.tunnelingbase;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import net.melvono.tunnelingbase.Helpers.HttpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host: `mvn test -Dtest=RunApp`. Launches the launcher activity named in the
 * manifest against the stand-in server, waits for its settings to arrive, prints the screen's texts
 * and saves a screenshot to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    @Test
    public void run() throws Exception {
        Host.reset();
        // Opens the activity the manifest marks as launcher, as tapping the app icon would.
        Activity screen = Host.launch(Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName()));
        // The screen is captured only once the app's settings have arrived.
        Host.until(() -> HttpClient.Settings != null);

        View root = screen.getWindow().getDecorView();
        System.out.println(screen.getClass().getSimpleName() + ": " + Host.texts(root));
        // The decor view has been laid out by launch, so its size is the screen's.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the working directory. FileOutputStream does not create target, which a
        // Maven build already has.
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screenshot.png");
    }
}
