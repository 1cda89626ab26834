/*
 * Checks the loading screen's black cover as engine calls drive it: the artwork while loading,
 * black with setLoadingScreen(1), a fade out with setLoadingScreen(0), and black again for a
 * character transition. It also checks that pausing the loading music is written to preferences.
 */
package com.zalvator.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.zalvator.harness.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The loading screen as the engine drives it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land-mdpi")
public class LoadingScreenTest {
    private final Screen screen = new Screen();

    @Test
    public void blackCoverFadesOutAndComesBackForACharacterTransition() throws Exception {
        screen.game();
        View artwork = screen.top().findViewById(R.id.loadingArtwork);
        // The cover is taken as the artwork's parent, so the test relies on the artwork sitting
        // directly inside it.
        View cover = (View) artwork.getParent();
        assertEquals(View.VISIBLE, artwork.getVisibility()); // the entry artwork while the engine loads
        assertTrue(Screen.texts().toString(), Screen.texts().contains("Hype Loading")); // the loading music's track (assets/loadingmusic/hype_loading.wav)
        screen.tap("Pausar música");
        // Mode 0 is Context.MODE_PRIVATE; the flag defaults to false, so true shows the tap was
        // stored.
        assertTrue(screen.top().getSharedPreferences("hype_loading_music", 0).getBoolean("paused", false));
        screen.engine("setLoadingScreen", 1);
        assertEquals(View.VISIBLE, cover.getVisibility());
        assertEquals(View.GONE, artwork.getVisibility()); // black
        screen.engine("setLoadingScreen", 0);
        screen.settle(700); // the 500 ms fade
        // Once faded the cover is INVISIBLE rather than GONE, and the assertion pins that state
        // down.
        assertEquals(View.INVISIBLE, cover.getVisibility());
        screen.engine("coverCharacterTransition"); // on the engine's thread
        assertEquals(View.VISIBLE, cover.getVisibility());
        assertEquals(View.GONE, artwork.getVisibility());
    }
}
