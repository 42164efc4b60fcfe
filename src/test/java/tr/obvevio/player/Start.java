/*
 * Runs MainActivity under Robolectric with native graphics and LicenseServer running. It waits
 * until the license check has finished and the plans are listed, prints the screen's text, then
 * tries to save the decor view as target/screen.png. Any failure to draw or write the picture is
 * caught and printed, so the run still passes and the text is still shown.
 */
package tr.obvevio.player;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.LicenseServer;

/**
 * The start command (README.md): MainActivity in its host, Robolectric, with the licence stand-in
 * up. It prints what the screen shows and saves a picture of it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        LicenseServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Both conditions must hold, so the printed screen shows the final license status and the
        // plan list.
        Harness.until(() -> !activity.license.isChecking() && !activity.billing.getPlans().isEmpty(), 20_000);
        System.out.println("---- screen ----\n" + Harness.screen(activity) + "----------------");
        try (OutputStream png = new FileOutputStream("target/screen.png")) {
            View screen = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size. A zero width or height makes
            // createBitmap throw, which the catch below reports.
            Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(picture));
            // PNG is lossless, so the quality value 100 does not change the output.
            picture.compress(Bitmap.CompressFormat.PNG, 100, png);
            System.out.println("picture: target/screen.png");
        } catch (Throwable error) {
            System.out.println("no picture: Robolectric's native graphics can't draw here (" + error + ")");
        }
    }
}
