/*
 * Stand-in for the game engine (host program): replaces the engine's native entry class. The
 * engine counts as initialised once its game thread runs.
 */
package com.rockstargames.oswrapper;

public final class GameNative {

    private GameNative() {}

    public static boolean implIsInitialized() {
        return GameThread.isRunning();
    }
}
