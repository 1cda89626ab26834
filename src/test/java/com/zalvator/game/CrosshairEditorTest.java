/*
 * Walks the pause menu's crosshair tab through one flow. A malformed import code must show the
 * invalid-code error. The editor's own code is then copied through the clipboard and imported
 * back. The result is saved as a named profile, and applying it must leave a crosshair entry in
 * the game's settings file.
 */
package com.zalvator.game;

import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;

import com.zalvator.harness.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The crosshair editor from the pause menu's MIRA tab. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land-mdpi")
public class CrosshairEditorTest {
    private final Screen screen = new Screen();

    @Test
    public void aBadCodeShowsItsErrorAGoodOneLoadsAndAProfileIsSaved() throws Exception {
        screen.game();
        screen.hudUpdate();
        screen.engine("openPauseMenu");
        screen.tap("MIRA");
        screen.tap("Importar código");
        screen.type("HYPEMIRA1-nada");
        screen.tap("Carregar prévia");
        assertTrue(Screen.texts().toString(), Screen.texts().contains("Código de mira inválido"));
        screen.tap("Cancelar");
        // Copying gives a code that the editor itself produced, so the second import should load
        // where the first one failed.
        screen.tap("Copiar código");
        ClipboardManager clip = (ClipboardManager) screen.top().getSystemService(Context.CLIPBOARD_SERVICE);
        // Reads the code back from the clipboard's first item, which is the text that Copiar
        // código just placed there.
        String code = clip.getPrimaryClip().getItemAt(0).getText().toString();
        screen.tap("Importar código");
        screen.type(code);
        screen.tap("Carregar prévia");
        assertTrue(Screen.texts().toString(), Screen.texts().contains("Mira importada. Salve para usar no jogo."));
        screen.tap("PERFIS");
        screen.type("Minha mira");
        screen.tap("Salvar perfil");
        assertTrue(Screen.texts().toString(), Screen.texts().containsAll(java.util.Arrays.asList("Perfil salvo. Use Aplicar e jogar para ativar.", "Minha mira", "Excluir")));
        screen.tap("Aplicar e jogar");
        // Only the presence of the crosshair_v1 key is checked, not the value stored under it.
        assertTrue(screen.top().getSharedPreferences("hype_game_cfg", Context.MODE_PRIVATE).contains("crosshair_v1"));
    }
}
