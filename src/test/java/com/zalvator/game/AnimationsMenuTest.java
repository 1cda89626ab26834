/*
 * Opens the wheel menu, walks it by number keys to the full animation list, then checks search,
 * favourites, binding an animation to shortcut key 1, and cycling camera poses.
 */
package com.zalvator.game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.zalvator.game.ui.HypeRadialMenu;
import com.zalvator.harness.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The animations menu from the wheel's Mais › Anims › Todas. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land-mdpi")
public class AnimationsMenuTest {
    private final Screen screen = new Screen();

    @Test
    public void searchFavouriteShortcutSlotAndPoseCamera() throws Exception {
        screen.game();
        screen.hudUpdate();
        HypeRadialMenu.open("menu"); // the HUD wheel button's tap
        screen.settle(0);
        screen.key(KeyEvent.KEYCODE_4); // Mais
        screen.key(KeyEvent.KEYCODE_1); // Anims
        screen.key(KeyEvent.KEYCODE_1); // Todas
        screen.tap("Todas");
        // The query has no cedilla yet still matches "Dança 2", while Wave is filtered out.
        screen.type("danca");
        assertTrue(Screen.texts().contains("Dança 2"));
        assertFalse(Screen.texts().contains("Wave"));
        screen.tap("Favoritar Dança 2");
        assertTrue(Screen.texts().contains("FAVORITOS (1)"));
        screen.tap("Rápidas");
        // Picking the key-1 slot and then playing Wave from Todas binds Wave to that key, so the
        // page then lists "(Tecla 1)" with Wave.
        screen.tap("Configurar tecla 1");
        screen.tap("Todas");
        screen.tap("Reproduzir Wave");
        assertTrue(Screen.texts().containsAll(java.util.Arrays.asList("(Tecla 1)", "1", "Wave")));
        screen.tap("Pose da câmera");
        // One step of Próxima pose lands on Idle.
        screen.tap("Próxima pose");
        assertTrue(Screen.texts().toString(), Screen.texts().contains("Idle"));
    }
}
