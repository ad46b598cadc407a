/*
 * Builds an activity through its full lifecycle and runs the services it started so that its list
 * can fill. It then prints the titles ScreenTest.shown reports and writes a PNG of the window's
 * decor view. Native graphics mode makes drawing give real pixels.
 */
package id.pritafen.jaiponganfull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Starts a screen as Android would, prints the titles its list shows and saves a screenshot:
 * {@code mvn -B -q test -Dtest=ScreenLauncher#audio216005} (or #audio216043).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenLauncher {
    @Test
    public void audio216005() throws IOException {
        launch(Audio216005.class, "target/audio216005.png");
    }

    @Test
    public void audio216043() throws IOException {
        launch(Audio216043.class, "target/audio216043.png");
    }

    private static void launch(Class<? extends Activity> screen, String png) throws IOException {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        // Services the screen started are only recorded by Robolectric, so they are run here
        // before reading the list.
        Host.runStartedServices();
        for (String title : ScreenTest.shown(activity)) {
            System.out.println(title);
        }
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the size the decor view was laid out at during setup().
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(png)) {
            // The quality argument of 100 has no effect for lossless PNG.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
