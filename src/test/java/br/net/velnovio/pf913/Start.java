/*
 * Builds MainActivity through create, start and resume, advances the paused main looper by 3.5
 * seconds so timed title steps run, then draws the whole window into a bitmap and writes it as a
 * PNG under the working directory.
 */
package br.net.velnovio.pf913;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the game in Robolectric as the launcher would, lets the title animation run, and saves
 * the title screen as target/screens/main.png. Run it with: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        // Gives every data source a 1000 ms clip with no prepare delay, because Robolectric's
        // media player shadow throws for a data source it has no info for.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 3500 ms is past the 2600 ms after which TitleScreenTest expects the play button to be
        // visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));

        View root = activity.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Real pixels come out only because the class runs in native graphics mode.
        root.draw(new Canvas(bmp));
        File out = new File("target/screens/main.png");
        out.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("Title screen saved to " + out.getAbsolutePath());
    }
}
