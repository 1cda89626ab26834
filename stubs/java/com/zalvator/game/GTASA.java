/*
 * Stand-in for the game engine (host program): replaces the engine's game activity, which SAMP
 * extends. Its class load binds the project's native methods (NativeHost, as the engine loads its
 * libraries). onCreate applies the start-up settings, shows the game view as content and starts
 * the game thread; abortGameStartup creates the activity with neither. While the game runs, key
 * and mouse events go to the game's controls before the views, and the mouse monitor is bound
 * while the activity is resumed.
 */
package com.zalvator.game;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.rockstargames.oswrapper.GameActivityBase;
import com.rockstargames.oswrapper.GameThread;
import com.rockstargames.oswrapper.GameView;
import com.rockstargames.oswrapper.NativeHost;
import com.zalvator.game.ui.HypeHidKeyboard;
import com.zalvator.game.ui.HypeKeyboardControls;
import com.zalvator.game.ui.HypePauseMenu;
import com.zalvator.game.ui.HypePcControls;

public class GTASA extends GameActivityBase {

    static {
        NativeHost.install();
    }

    private boolean gameStartupAborted;

    /** True once abortGameStartup ran: the activity lives on without the game. */
    public boolean isGameStartupAborted() {
        return gameStartupAborted;
    }

    /**
     * Used instead of onCreate when the game must not start: the activity is created, but no game
     * view or game thread is made.
     */
    public void abortGameStartup(Bundle savedInstanceState) {
        if (gameStartupAborted) return;
        gameStartupAborted = true;
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HypePauseMenu.applyStartupModelSettings(this);
        gameView = new GameView(this);
        setContentView(gameView);
        GameThread.get();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!gameStartupAborted) HypePcControls.bind(this);
    }

    @Override
    public void onPause() {
        if (!gameStartupAborted) {
            HypePcControls.unbind(this);
            HypePcControls.editorHostPaused();
        }
        super.onPause();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (!gameStartupAborted && (HypePcControls.dispatchMobileAlt(this, event)
                || HypePcControls.dispatch(this, event)
                || HypeHidKeyboard.dispatch(this, event)
                || HypeKeyboardControls.dispatch(this, event))) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        if (!gameStartupAborted && HypePcControls.motion(this, event)) return true;
        return super.dispatchGenericMotionEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (!gameStartupAborted && HypePcControls.motion(this, event)) return true;
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        super.onPointerCaptureChanged(hasCapture);
        if (!gameStartupAborted) HypePcControls.captureChanged(this, hasCapture);
    }
}
