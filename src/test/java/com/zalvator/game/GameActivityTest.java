/*
 * Drives the game activity through Robolectric the way the engine would, starting the SAMP
 * activity and calling its engine entry points by name through Screen. One test clears the
 * content-key flag and expects a return to SplashActivity with a pending lobby message. The other
 * feeds HUD, dialog, pause, render and connection calls and checks the on-screen texts.
 * NAME_ASCENDING fixes the run order, so the test whose name starts with "a" runs first.
 */
package com.zalvator.game;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.rockstargames.oswrapper.NativeHost;
import com.zalvator.harness.Screen;
import com.zalvator.launcher.activity.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The game activity through SAMP as the engine calls it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land-mdpi")
@org.junit.FixMethodOrder(org.junit.runners.MethodSorters.NAME_ASCENDING)
public class GameActivityTest {
    private final Screen screen = new Screen();

    @Before
    public void engine() {
        NativeHost.install();
    }

    @Test
    public void aSampWithoutTheContentKeySampReturnsToTheLauncherWithItsMessage() throws Exception {
        // HypeContentKey.installed is private, so reflection opens it; passing null to setBoolean
        // works only because the field is static.
        java.lang.reflect.Field installed = Class.forName("com.zalvator.launcher.util.HypeContentKey").getDeclaredField("installed");
        installed.setAccessible(true);
        installed.setBoolean(null, false);
        screen.start(new Intent().setClassName(RuntimeEnvironment.getApplication(), "com.zalvator.game.SAMP"));
        // The message lists the top activity and every on-screen text, and JUnit prints it only
        // when the assertion fails.
        assertTrue(screen.top() + " " + Screen.texts(), screen.top() instanceof SplashActivity);
        java.lang.reflect.Field pending = Class.forName("com.zalvator.game.ui.HypeEntryNotice").getDeclaredField("pendingLobbyMessage");
        pending.setAccessible(true);
        assertTrue(String.valueOf(pending.get(null)).startsWith("A abertura do jogo foi restaurada"));
    }

    @Test
    public void hudUpdatePauseConnectionAndRenderCallsThroughSamp() throws Exception {
        screen.game();
        // The trailing false keeps the speed visible; the same call with true below hides "87
        // km/h" until a call with false brings it back.
        screen.engine("hudUpdate", 90, 50, 80, 70, 100, 87, 60, 1, 3, 1, 1, 8, false);
        screen.engine("deliverNpcDialog", 121, 0, "62.5".getBytes(UTF_8));
        // hudUpdate's 87 appears as "87 km/h", and the texts hold "63 L" for the 62.5 just sent,
        // the half rounded up.
        assertTrue(Screen.texts().toString(), Screen.texts().containsAll(java.util.Arrays.asList("90", "87 km/h", "63 L", "Trancado")));
        screen.engine("deliverNpcDialog", 122, 0, "1234567".getBytes(UTF_8)); // the top HUD's money
        // 1234567 is shown with dots between thousands and a comma before two decimals: R$
        // 1.234.567,00.
        assertTrue(Screen.texts().contains("R$ 1.234.567,00"));
        screen.engine("deliverNpcDialog", 149, 0, "4321".getBytes(UTF_8)); // the watermark's player id
        screen.engine("deliverNpcDialog", 149, 0, "43x".getBytes(UTF_8)); // not an id: kept
        assertTrue(Screen.texts().toString(), Screen.texts().stream().anyMatch(t -> t.startsWith("ID: 4321  Hype Online")));
        screen.engine("hudUpdate", 90, 50, 80, 70, 100, 87, 60, 1, 3, 1, 1, 8, true);
        assertFalse(Screen.texts().contains("87 km/h"));
        screen.engine("hudUpdate", 90, 50, 80, 70, 100, 87, 60, 1, 3, 1, 1, 8, false);
        assertTrue(Screen.texts().contains("87 km/h"));
        // Pausing hides the speed as hudUpdate's true flag does, and unpausing restores it without
        // a new hudUpdate.
        screen.engine("setPauseState", true);
        assertFalse(Screen.texts().contains("87 km/h"));
        screen.engine("setPauseState", false);
        assertTrue(Screen.texts().contains("87 km/h"));
        // Only non-empty pixel arrays are required of the plate and sign renders here;
        // SelectionAndEconomyTest checks the sign's exact size and a pixel.
        assertTrue(((int[]) screen.engine("renderVehiclePlate", "ABC1D23")).length > 0);
        assertTrue(((int[]) screen.engine("renderAuctionSign", "Vendo casa".getBytes(UTF_8))).length > 0);
        assertEquals(1024 * 1024, ((int[]) screen.engine("renderEmojiAtlas")).length); // the chat's emoji atlas
        // Connection state 1 puts a RECONECTAR control on screen.
        screen.engine("deliverConnectionState", 1);
        assertTrue(Screen.texts().toString(), Screen.texts().contains("RECONECTAR"));
    }
}
