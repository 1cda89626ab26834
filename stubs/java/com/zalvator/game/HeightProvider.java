/*
 * Stand-in for the game engine (host program): replaces the engine's keyboard-height provider.
 * The project uses only its listener type, which SAMP implements; nothing creates a provider.
 */
package com.zalvator.game;

public class HeightProvider {

    /** Told the keyboard's height in pixels and the screen orientation. */
    public interface HeightListener {
        void onHeightChanged(int height, int orientation);
    }
}
