/*
 * Starts Bomber through Robolectric and acts as the player. Taps and swipes convert layout units
 * to screen pixels, keys go through the activity, and steps call updateFrame directly with the
 * clock pushed forward. After each action, idle runs the work posted to the main thread, so
 * dialogs and state changes take effect before the test looks.
 */
package org.calretra.bomberfull;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;

// Starts Bomber as a player does and plays it: taps, keys, and steps of play at a set frame time.
final class Play
{
    final ActivityController<Bomber> controller = Robolectric.buildActivity(Bomber.class).setup();
    final Bomber bomber = controller.get();
    final theview view = bomber.view;
    final Bitmap screen;

    Play()
    {
        // The display gives the view its surface; the tests step play themselves, not the game thread.
        screen = DisplayStandIn.give(view, 854, 480);
        view.joinGameThread();
        idle();
    }

    static void idle()
    {
        // Runs the messages waiting on the main looper, such as the ones UiHandler handles.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // A tap at a point in layout units, y measured up from the bottom.
    Play tap(double x, double y)
    {
        return swipe(x, y, x, y);
    }

    Play swipe(double fromX, double fromY, double toX, double toY)
    {
        touch(MotionEvent.ACTION_DOWN, fromX, fromY);
        // A tap sends only down and up at one point, with no move.
        if (toX != fromX || toY != fromY) {
            touch(MotionEvent.ACTION_MOVE, toX, toY);
        }
        touch(MotionEvent.ACTION_UP, toX, toY);
        idle();
        return this;
    }

    private void touch(int action, double x, double y)
    {
        long now = SystemClock.uptimeMillis();
        // Layout units are scaled by baseScale and y is flipped, because screen y grows downward:
        // y 0 maps to the view's bottom edge.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, (float) (x * view.baseScale),
                (float) (view.viewHeight - y * view.baseScale), 0));
    }

    Play key(int keyCode)
    {
        bomber.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        idle();
        return this;
    }

    // Plays the given seconds in 50 ms steps.
    Play step(double seconds)
    {
        // Each update gets a frameTime 50 ms past nextTickTime. For example, 1.5 s gives round(30)
        // = 30 updates.
        for (int i = 0; i < Math.round(seconds * 20); i++) {
            view.frameTime = view.nextTickTime + 50;
            theview.updateFrame(view);
        }
        idle();
        return this;
    }

    Play draw()
    {
        // Draws on the test thread into the same bitmap the display handed over.
        theview.drawFrame(view, new Canvas(screen));
        return this;
    }

    Play newGame()
    {
        return tap(176, 98);
    }

    // Goes on to the given wave of the game under way.
    Play wave(int number) throws Exception
    {
        // startWave moves on from the previous number, so setting number - 1 first makes it start
        // the wave asked for.
        view.waveNumber = number - 1;
        call("startWave", 0);
        return this;
    }

    // Calls one of the view's own private steps.
    Object call(String name, Object... args) throws Exception
    {
        for (Method method : theview.class.getDeclaredMethods()) {
            // Matches by name and argument count only. The boxed arguments must fit the parameter
            // types, or invoke throws.
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(view, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
