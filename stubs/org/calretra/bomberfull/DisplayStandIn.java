// The display's stand-in, not part of the game: under Robolectric a SurfaceView gets no surface and
// its holder hands out no canvas. This shadow's holder draws on a Bitmap, and give() hands the view
// its surface as a device does: surfaceCreated, then surfaceChanged with the size.
package org.calretra.bomberfull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class DisplayStandIn extends ShadowSurfaceView
{
    private final BitmapHolder bitmapHolder = new BitmapHolder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder()
    {
        return bitmapHolder;
    }

    // Gives the view a width × height surface and returns the bitmap that shows it.
    public static Bitmap give(SurfaceView view, int width, int height)
    {
        BitmapHolder holder = (BitmapHolder) view.getHolder();
        holder.screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, width, height);
        return holder.screen;
    }

    static final class BitmapHolder extends ShadowSurfaceView.FakeSurfaceHolder
    {
        volatile Bitmap screen;

        @Override
        public Canvas lockCanvas()
        {
            Bitmap bitmap = screen;
            return bitmap == null ? null : new Canvas(bitmap);
        }

        // A frame is shown; the next one waits for the display's refresh, about 60 a second.
        @Override
        public void unlockCanvasAndPost(Canvas canvas)
        {
            // Unlike a device's holder, this one posts nothing and ignores the canvas: the drawing
            // is already in the bitmap, and only the wait is kept.
            try {
                Thread.sleep(16);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
