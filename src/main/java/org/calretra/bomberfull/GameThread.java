package org.calretra.bomberfull;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

// Draws every frame, and steps play while it runs, until gameRunning is cleared.
final class GameThread extends Thread
{
    final theview owner22;

    GameThread(theview view_owner22)
    {
        owner22 = view_owner22;
    }

    @Override
    public void run()
    {
        SurfaceHolder holder = owner22.holder;
        while (owner22.gameRunning) {
            Canvas canvas = holder.lockCanvas();
            try {
                synchronized (holder) {
                    theview.drawFrame(owner22, canvas);
                    if (owner22.state == 4) {
                        theview.updateFrame(owner22);
                    }
                }
            } finally {
                if (canvas != null) {
                    holder.unlockCanvasAndPost(canvas);
                }
            }
        }
    }
}
