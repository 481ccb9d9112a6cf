// The README's start command, not a test (the test run leaves it out): starts Bomber under
// Robolectric on the display stand-in at 854x480, lets the game thread run a few seconds, and
// writes the screen to target/screen.png.
package org.calretra.bomberfull;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class StartBomber
{
    @Test
    public void start() throws Exception
    {
        Bomber bomber = Robolectric.buildActivity(Bomber.class).setup().get();
        Bitmap screen = DisplayStandIn.give(bomber.view, 854, 480);
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        bomber.view.joinGameThread();
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
