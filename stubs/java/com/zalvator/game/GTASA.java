/*
 * Stand-in for the game engine (host program): replaces the engine's game activity, which SAMP
 * extends. Its class load binds the project's native methods (NativeHost, as the engine loads its
 * libraries). onCreate shows the game view as content and starts
 * the game thread; abortGameStartup creates the activity with neither.
 */
package com.zalvator.game;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.rockstargames.oswrapper.GameActivityBase;
import com.rockstargames.oswrapper.GameThread;
import com.rockstargames.oswrapper.GameView;
import com.rockstargames.oswrapper.NativeHost;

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
        gameView = new GameView(this);
        setContentView(gameView);
        GameThread.get();
    }
}
