/*
 * Runs the render loop on its own thread. Each pass locks the surface canvas, draws, steps play
 * only in state 4, and posts the canvas, until gameRunning goes false.
 */
package org.calretra.bomberfull;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

// Draws every frame, and steps play while it runs, until gameRunning is cleared.
final class GameThread extends Thread
{
    final theview owner;

    GameThread(theview view_owner)
    {
        owner = view_owner;
    }

    @Override
    public void run()
    {
        SurfaceHolder holder = owner.holder;
        while (owner.gameRunning) {
            Canvas canvas = holder.lockCanvas();
            try {
                // Drawing and stepping both happen while the holder's monitor is held.
                synchronized (holder) {
                    theview.drawFrame(owner, canvas);
                    if (owner.state == 4) {
                        theview.updateFrame(owner);
                    }
                }
            } finally {
                // lockCanvas returns null while no surface is available, and only a locked canvas
                // may be posted.
                if (canvas != null) {
                    holder.unlockCanvasAndPost(canvas);
                }
            }
        }
    }
}
