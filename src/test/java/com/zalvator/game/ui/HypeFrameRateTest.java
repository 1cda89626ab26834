package com.zalvator.game.ui;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.zalvator.game.GTASA;
import com.zalvator.harness.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The frame rate, as the pause menu's graphics page sets it on the game activity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land-mdpi")
public class HypeFrameRateTest {
    @Test
    public void aChosenCapIsSavedAndPicksTheDisplayModeThatHoldsIt() {
        GTASA a = Robolectric.setupActivity(GTASA.class);
        HypeFrameRate.set(a, 30);
        new Screen().settle(0);
        assertEquals(30, a.getSharedPreferences("hype_game_cfg", Context.MODE_PRIVATE).getInt("max_fps", -1));
        assertEquals(30, a.getSharedPreferences("hype_config", Context.MODE_PRIVATE).getInt("FPS_LIMIT", -1));
        // The window is asked for the cap (the test display lists no mode of its own size).
        assertEquals(30f, a.getWindow().getAttributes().preferredRefreshRate, 0.5f);
        // A cap the display list doesn't offer is refused.
        HypeFrameRate.set(a, 45);
        assertEquals(30, HypeFrameRate.get(a));
    }
}
