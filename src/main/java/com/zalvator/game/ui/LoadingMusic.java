/*
 * A static wrapper around one LoadingAudioPlayer that reads the loadingmusic asset folder and
 * keeps its settings in the hype_loading_music preferences. Every call is safe before init and
 * falls back to defaults.
 */
package com.zalvator.game.ui;

import android.app.Activity;

/**
 * Fachada estatica da playlist de loading (le toda a pasta assets/loadingmusic
 * e embaralha).
 */
public final class LoadingMusic {

    private static LoadingAudioPlayer player;

    public static void init(Activity a) {
        // Re-initialising detaches the old listener and stops the old player first, so it stops
        // playing once it is replaced.
        if (player != null) { player.setListener(null); player.stop(); }
        player = new LoadingAudioPlayer(a, "hype_loading_music", "loadingmusic");
    }

    static LoadingAudioPlayer player()            { return player; }

    public static boolean hasTracks()            { return player != null && player.hasTracks(); }
    public static boolean isPaused()              { return player != null && player.isPaused(); }
    public static boolean isMuted()               { return player != null && player.isMuted(); }
    /**
     * Before init, the reported volume is 0.5 and the track name is empty.
     */
    public static float getVolume()               { return player == null ? .5f : player.getVolume(); }
    public static String currentName()            { return player == null ? "" : player.currentName(); }
    public static void start()                    { if (player != null) player.start(); }
    public static void setForeground(boolean fg)  { if (player != null) player.setForeground(fg); }
    public static void next()                     { if (player != null) player.next(); }
    public static void previous()                 { if (player != null) player.previous(); }

    public static void toggleMute()               { if (player != null) player.toggleMute(); }

    public static void setVolumePercent(int p)     {
        // Percent becomes a fraction that setVolume clamps: 150 gives 1.0 and −10 gives 0.
        if (player != null) player.setVolume(p / 100f);
    }

    public static void stop() {
        if (player != null) player.stop();
    }

    public static void togglePause() {
        if (player != null) player.togglePause();
    }

    public static float volumeUp()                 {
        // Steps by 0.10 within the clamp, so 0.95 becomes 1.0; the result is read back through
        // getVolume.
        if (player != null) player.setVolume(player.getVolume() + .10f);
        return getVolume();
    }

    public static float volumeDown()               {
        // Lowering from 0.05 clamps to 0; mute is not changed by reaching zero.
        if (player != null) player.setVolume(player.getVolume() - .10f);
        return getVolume();
    }
}
