/*
 * Stand-in for the game engine (host program): replaces the engine's game view, the SurfaceView
 * the engine renders into. It takes focus so the mouse capture can hold it, renders at the
 * chosen scale (a percentage of the view's size) and uses the colour depth GameThread keeps.
 */
package com.rockstargames.oswrapper;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.SurfaceView;

public class GameView extends SurfaceView {

    private static int renderScale = 100;

    public GameView(Context context) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
        getHolder().setFormat(GameThread.isTrueColor() ? PixelFormat.RGBA_8888 : PixelFormat.RGB_565);
    }

    /** Sets the render scale in percent and applies it to the game view of context's activity. */
    public static void setRenderScale(Context context, int percent) {
        renderScale = percent;
        if (context instanceof GameActivityBase) {
            GameView view = ((GameActivityBase) context).getView();
            if (view != null) view.applyRenderScale();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyRenderScale();
    }

    private void applyRenderScale() {
        if (renderScale >= 100 || getWidth() == 0 || getHeight() == 0) {
            getHolder().setSizeFromLayout();
        } else {
            getHolder().setFixedSize(Math.max(1, getWidth() * renderScale / 100),
                    Math.max(1, getHeight() * renderScale / 100));
        }
    }
}
