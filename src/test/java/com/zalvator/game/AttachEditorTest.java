package com.zalvator.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvator.game.ui.AttachEdit;
import com.zalvator.harness.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The attach / hair editor over the engine's edit session (the stand-in's session 1). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land-mdpi")
public class AttachEditorTest {
    private final Screen screen = new Screen();

    /** The view showing text or described by it, shown or not. */
    private View view(View v, String text) {
        if (text.equals(v.getContentDescription() == null ? null : v.getContentDescription().toString())
                || v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = view(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    private View view(String text) {
        return view(screen.top().getWindow().getDecorView(), text);
    }

    /**
     * The toolbar follows the edited object on screen; the stand-in's EditorState leaves its
     * position empty, so the toolbar stays hidden and its buttons are pressed here as a finger would.
     */
    private void press(String description) {
        view(description).performClick();
        screen.settle(0);
    }

    /** The mode label under the toolbar's buttons. */
    private String mode() {
        return ((TextView) ((ViewGroup) view("Mover acessorio").getParent().getParent()).getChildAt(1)).getText().toString();
    }

    @Test
    public void theEditorSendsEachCommandAndClosesAfterSaveOrCancel() throws Exception {
        screen.game();
        screen.engine("showEditObject");
        assertTrue(AttachEdit.isShowing());
        assertTrue(Screen.texts().toString(), Screen.texts().contains("Arraste os eixos para ajustar o acessorio"));
        press("Girar acessorio"); // each change holds once the engine took it (EditorAction)
        assertEquals("Girar", mode());
        press("Mover acessorio");
        assertEquals("Mover", mode());
        screen.tap("Ajustes");
        screen.tap("Cabeça"); // the next bone
        assertTrue(Screen.texts().contains("Coluna"));
        screen.tap("Escala");
        assertEquals("Redimensionar", mode());
        screen.tap("Cancelar");
        screen.tap("Coluna"); // a cancelled editor takes no more commands
        assertTrue(Screen.texts().contains("Coluna"));
        screen.engine("hideEditObject"); // the engine ended the session
        assertFalse(AttachEdit.isShowing());
        assertFalse(Screen.texts().contains("Ajustes"));

        screen.engine("showEditObject");
        assertTrue(AttachEdit.isShowing());
        press("Salvar acessorio");
        screen.tap("Ajustes");
        screen.tap("Coluna");
        assertTrue(Screen.texts().contains("Coluna"));
        screen.engine("hideEditObject");
        assertFalse(AttachEdit.isShowing());
    }
}
