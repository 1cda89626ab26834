package com.zalvator.game;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;

import com.zalvator.harness.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The damage feed (op 125), in a JVM of its own (the HUD keeps static state). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land-mdpi")
public class DamageFeedTest {
    private final Screen screen = new Screen();

    /** The damage feed's overlays on the game's content. */
    private long feeds() {
        ViewGroup content = screen.top().findViewById(android.R.id.content);
        long n = 0;
        for (int i = 0; i < content.getChildCount(); i++) if (content.getChildAt(i).getClass().getName().endsWith("FeedView")) n++;
        return n;
    }

    @Test
    public void aHitOpensTheDamageFeedAndAZeroAmountIsDropped() throws Exception {
        screen.game();
        screen.engine("deliverNpcDialog", 125, 0, "0|7|24|3|0|80|0|Rival".getBytes(UTF_8));
        assertEquals(0, feeds());
        screen.engine("deliverNpcDialog", 125, 0, "0|7|24|3|46.5|80|0|Rival".getBytes(UTF_8)); // 46.5 taken from Rival's Desert Eagle
        assertEquals(1, feeds());
    }
}
