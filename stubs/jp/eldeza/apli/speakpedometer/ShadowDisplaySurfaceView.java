package jp.eldeza.apli.speakpedometer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the phone's display under Robolectric, not part of the app. Robolectric's own
 * SurfaceView holder never creates a surface and its lockCanvas always returns null; this one
 * creates the surface when the view is attached to its window, destroys it when it is detached,
 * and hands out a canvas on a bitmap of the screen's size. The last frame posted is kept.
 */
@Implements(SurfaceView.class)
public class ShadowDisplaySurfaceView extends ShadowSurfaceView {

    @RealObject
    private SurfaceView realView;

    private final DisplayHolder holder = new DisplayHolder();

    @Override
    @Implementation
    protected void onAttachedToWindow() {
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
    }

    @Implementation
    protected void onDetachedFromWindow() {
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
    }

    @Override
    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    /** The surface: a canvas on a bitmap of the screen's size for each frame. */
    public class DisplayHolder extends FakeSurfaceHolder {

        /** Frames posted so far. */
        public volatile int frames = 0;

        /** The last frame posted. */
        public volatile Canvas posted = null;

        /** The screen. */
        private Bitmap screen = null;

        @Override
        public Canvas lockCanvas() {
            if (screen == null) {
                DisplayMetrics metrics = realView.getResources().getDisplayMetrics();
                screen = Bitmap.createBitmap(
                    metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
            }
            return new Canvas(screen);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            posted = canvas;
            frames++;
        }
    }
}
