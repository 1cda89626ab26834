package com.zalvator.game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;

import com.zalvator.harness.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * "Teclas e mouse" (as the pause menu and /teclas open it; the key path itself,
 * HypeKeyboardControls, needs SAMP and the game activity's classes to compile).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land-mdpi")
public class HypeKeyBindingsTest {
    @Test
    public void rebindsAnActionToThePressedKeyAndSavesIt() {
        Activity a = Robolectric.setupActivity(Activity.class);
        Screen s = new Screen();
        HypeKeyBindings.show(a);
        s.settle(0);
        assertTrue(HypeKeyBindings.isShowing());
        s.tap("Pular");
        assertTrue(Screen.texts().contains("Pressione uma tecla…"));
        View focused = a.getWindow().getDecorView().findFocus();
        focused.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_W));
        s.settle(0);
        // W leaves "Andar para frente" (action 0) and now makes the player jump (action 5).
        assertEquals("0:0;5:51", a.getSharedPreferences("hype_game_cfg", Context.MODE_PRIVATE).getString("key_bindings", ""));
        assertTrue(Screen.texts().containsAll(java.util.List.of("W", "—")));
        s.tap("Fechar");
        assertFalse(HypeKeyBindings.isShowing());
    }
}
