/*
 * Opens the radial wheel's Jogador page before and after the player's own appearance is delivered
 * with a bandana and glasses worn. Before the delivery, key 6 selects nothing and the wheel stays
 * open. After it, keys 6 and 7 pick the two new toggles, and each sends its action and closes the
 * wheel.
 */
package com.zalvator.game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.zalvator.game.ui.HypeAppearanceDescriptor;
import com.zalvator.game.ui.HypeRadialMenu;
import com.zalvator.harness.Screen;
import com.zalvator.launcher.util.HypeStoragePaths;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The bandana and glasses toggles on the radial wheel, in its own JVM (the wheel binds to the first game activity). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land-mdpi")
public class RadialAccessoryTogglesTest {
    private final Screen screen = new Screen();

    @Test
    public void wornBandanaAndGlassesAddTheirRadialToggles() throws Exception {
        screen.game();
        screen.hudUpdate();
        HypeRadialMenu.open("menu");
        screen.settle(0);
        screen.key(KeyEvent.KEYCODE_3);                            // Jogador: five items, no bandana
        screen.key(KeyEvent.KEYCODE_6);
        assertTrue(HypeRadialMenu.isOpen);
        HypeRadialMenu.close();
        screen.settle(200);
        File dir = new File(HypeStoragePaths.rootDir(RuntimeEnvironment.getApplication()), "appearance-test");
        // face-style.json names one wardrobe extra under berd and one under p_eyes; encode(dir)
        // turns the folder into the payload sent with op 241.
        Files.write(new File(dir, "face-style.json").toPath(), "{\"wardrobeExtras\":{\"berd\":\"bandana_1\",\"p_eyes\":\"oculos_1\"}}".getBytes(StandardCharsets.UTF_8));
        screen.engine("deliverNpcDialog", 241, 0, HypeAppearanceDescriptor.encode(dir));   // own look: bandana and glasses
        // Gives the delivered look 1000 ms before the wheel is opened again.
        screen.settle(1000);
        HypeRadialMenu.open("menu");
        screen.settle(0);
        screen.key(KeyEvent.KEYCODE_3);
        screen.key(KeyEvent.KEYCODE_6);                            // "Tirar máscara/bandana": sent, the wheel closes
        assertFalse(HypeRadialMenu.isOpen);
        HypeRadialMenu.open("menu");
        screen.settle(0);
        screen.key(KeyEvent.KEYCODE_3);
        screen.key(KeyEvent.KEYCODE_7);                            // "Tirar óculos"
        assertFalse(HypeRadialMenu.isOpen);
    }
}
