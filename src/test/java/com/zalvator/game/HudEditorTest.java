/*
 * Opens the HUD layout editor from the pause menu and switches it from the on-foot layout to the
 * vehicle one. A save then leaves both stored layouts unchanged and the editor open, and Sair
 * closes it.
 */
package com.zalvator.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zalvator.harness.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The HUD layout editor saves only what the engine accepts (the stand-in refuses). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land-mdpi")
public class HudEditorTest {
    private final Screen screen = new Screen();

    /**
     * Joins both preference maps' string forms so one equality check covers the HUD and the widget
     * positions together.
     */
    private String saved() {
        return screen.top().getSharedPreferences("hype_hud_pos", Context.MODE_PRIVATE).getAll()
                + " " + screen.top().getSharedPreferences("hype_widget_pos", Context.MODE_PRIVATE).getAll();
    }

    @Test
    public void aLayoutTheEngineRefusesIsNotSavedAndTheEditorStaysOpen() throws Exception {
        screen.game();
        screen.hudUpdate();
        screen.engine("openPauseMenu");
        screen.tap("CONTROLES");
        screen.tap("Editar controles");
        screen.tap("A pé");
        assertTrue(Screen.texts().toString(), Screen.texts().contains("Veículo"));
        String before = saved();
        // After Salvar the editor is still showing and the stored positions match the snapshot
        // taken before the tap.
        screen.tap("Salvar");
        assertTrue(Screen.texts().contains("Salvar"));
        assertEquals(before, saved());
        screen.tap("Sair");
        assertFalse(Screen.texts().contains("Salvar"));
    }
}
