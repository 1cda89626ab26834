/*
 * Stand-in for the game engine (host program): replaces the engine's activity base class, which
 * holds the game's view, the SurfaceView the engine draws into.
 */
package com.rockstargames.oswrapper;

import android.app.Activity;

public abstract class GameActivityBase extends Activity {

    protected GameView gameView;

    /** The game's surface view, or null before it is created. */
    public GameView getView() {
        return gameView;
    }
}
