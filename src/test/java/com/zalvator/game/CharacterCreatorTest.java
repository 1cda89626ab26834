/*
 * Each test starts the game, opens appearance screens through the engine's deliverCharCreator with
 * a kind number (0 closes) or deliverClothingShop, and reads the texts shown. It covers the
 * creator's steps, the barber refusing to confirm an unchanged look, surgery's reduced sections, a
 * uniform keeping the barber shut, and touch: a one-finger drag rotates except at the barber, a
 * two-finger pinch zooms. The drag and pinch helpers dispatch synthetic MotionEvents straight to a
 * view.
 */
package com.zalvator.game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zalvator.game.ui.HypeAppearanceDescriptor;
import com.zalvator.harness.Screen;
import com.zalvator.launcher.util.HypeStoragePaths;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Appearance and wardrobe through SAMP: the creator step by step, and deliverCharCreator / deliverClothingShop routing. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land-mdpi")
public class CharacterCreatorTest {
    private final Screen screen = new Screen();

    @Before
    public void game() throws Exception {
        screen.game();
    }

    @Test
    public void createCharacterStepByStep() throws Exception {
        // Kind 2 is the full creator, which opens on its DNA step.
        screen.engine("deliverCharCreator", 2);
        screen.settle(500);
        assertTrue(Screen.texts().contains("DNA"));
        // The order CONTINUAR must walk; each step name is also the failure message.
        String[] steps = {"ROSTO", "MAQUIAGEM", "CABELO", "PELE"};
        for (String step : steps) {
            screen.tap("CONTINUAR");
            screen.settle(300);
            assertTrue(step, Screen.texts().contains(step));
        }
        // On the last step CONTINUAR is gone and CRIAR PERSONAGEM takes its place.
        assertFalse(Screen.texts().contains("CONTINUAR"));
        screen.tap("CRIAR PERSONAGEM");
        screen.settle(1000);
        // the engine took the descriptor: creation concludes and the creator closes
        assertFalse(Screen.texts().contains("CRIAR PERSONAGEM"));
        assertFalse(Screen.texts().contains("PELE"));
    }

    @Test
    public void kindsOpenTheirScreensAndZeroCloses() throws Exception {
        // Kind number to the title its screen shows; each is closed with kind 0 before the next
        // opens, so no screen hides another's title.
        Object[][] kinds = {{3, "BARBEARIA"}, {4, "ESTÚDIO DE TATUAGEM"}, {5, "LOJA DE ROUPAS"}, {8, "CIRURGIA"}};
        for (Object[] k : kinds) {
            screen.engine("deliverCharCreator", k[0]);
            screen.settle(500);
            assertTrue((String) k[1], Screen.texts().contains((String) k[1]));
            screen.engine("deliverCharCreator", 0);
            screen.settle(300);
            assertFalse((String) k[1], Screen.texts().contains((String) k[1]));
        }
        // deliverClothingShop takes 1 to open and 0 to close, like the kinds above.
        screen.engine("deliverClothingShop", 1);
        screen.settle(300);
        assertTrue(Screen.texts().contains("Roupas"));
        screen.engine("deliverClothingShop", 0);
        screen.settle(300);
        assertFalse(Screen.texts().contains("Roupas"));
    }

    @Test
    public void barberConfirmOnlyAfterAChange() throws Exception {
        screen.engine("deliverCharCreator", 3);
        screen.settle(1500);
        screen.tap("Confirmar visual");              // nothing changed yet: stays
        screen.settle(500);
        assertTrue(Screen.texts().contains("BARBEARIA"));
        screen.tap("Médio");
        screen.tap("Cor 5");
        assertTrue(Screen.texts().contains("Consultar valor"));   // no server prices yet
        screen.tap("Desfazer");
        screen.tap("Desfazer");                      // back to the opening look
        // A look equal to the opening one is refused just as if nothing had changed.
        screen.tap("Confirmar visual");
        screen.settle(500);
        assertTrue(Screen.texts().contains("BARBEARIA"));
        // A real change lets confirm close the barber.
        screen.tap("Longo");
        screen.tap("Confirmar visual");
        screen.settle(1000);
        assertFalse(Screen.texts().contains("BARBEARIA"));
    }

    @Test
    public void surgeryHeritageAndFaceOnly() throws Exception {
        screen.engine("deliverCharCreator", 8);
        screen.settle(1500);
        assertTrue(Screen.texts().contains("HERANÇA"));
        assertTrue(Screen.texts().contains("ROSTO"));
        assertFalse(Screen.texts().contains("CABELO"));
        assertFalse(Screen.texts().contains("MAQUIAGEM"));
        screen.tap("Tom 3");
        screen.tap("SALVAR");
        screen.settle(1000);
        assertFalse(Screen.texts().contains("CIRURGIA"));
    }

    @Test
    public void uniformKeepsTheBarberClosed() throws Exception {
        // The own appearance is encoded from a directory under the app's storage root, where the
        // uniform's backup appears later.
        File dir = new File(HypeStoragePaths.rootDir(RuntimeEnvironment.getApplication()), "appearance-test");
        screen.engine("deliverNpcDialog", 241, 0, HypeAppearanceDescriptor.encode(dir));
        screen.settle(1000);
        byte[] uniform = {1, 1, 0x11, 0x22, 0x33, 0x44, 0};           // one entry: slot 1, hash, letter
        screen.engine("deliverNpcDialog", 244, -1, uniform);          // op 244: own uniform
        screen.settle(1500);
        assertTrue(new File(dir, "uniform-opening").isDirectory());  // own parts backed up
        screen.engine("deliverCharCreator", 3);
        screen.settle(500);
        // While the uniform is on, kind 3 shows this notice instead of the barber.
        assertTrue(Screen.texts().contains("Tire o uniforme para mudar o visual."));
        assertFalse(Screen.texts().contains("BARBEARIA"));
        screen.engine("deliverNpcDialog", 244, -1, new byte[]{0});   // uniform off: the barber opens again
        screen.settle(1500);
        screen.engine("deliverCharCreator", 3);
        screen.settle(1500);
        assertTrue(Screen.texts().contains("BARBEARIA"));
        screen.engine("deliverCharCreator", 0);
    }

    @Test
    public void cameraDragRotatesButNotAtTheBarber() throws Exception {
        screen.engine("deliverCharCreator", 4);
        screen.settle(1500);
        // At the tattoo studio a one-finger drag across half the view's width moves the angle
        // label off -180°.
        drag(Screen.find("Arraste para girar o personagem"));
        assertFalse(Screen.texts().contains("-180°"));              // turned half a circle
        screen.engine("deliverCharCreator", 0);
        screen.engine("deliverCharCreator", 3);
        screen.settle(1500);
        drag(Screen.find("Use dois dedos para aproximar ou afastar"));
        assertTrue(Screen.texts().contains("-180°"));               // the barber locks rotation
        // Zoom reads 50% before the pinch.
        assertTrue(Screen.texts().contains("50%"));
        pinch(Screen.find("Use dois dedos para aproximar ou afastar"));
        assertFalse(Screen.texts().contains("50%"));                // but zooms with two fingers
    }

    /**
     * Builds a two-finger pinch whose fingers start 200 px apart and spread to 380, so the span
     * grows over the gesture.
     */
    private void pinch(android.view.View v) {
        android.view.MotionEvent.PointerProperties[] p = new android.view.MotionEvent.PointerProperties[2];
        for (int i = 0; i < 2; i++) {
            p[i] = new android.view.MotionEvent.PointerProperties();
            p[i].id = i;
            p[i].toolType = android.view.MotionEvent.TOOL_TYPE_FINGER;
        }
        float y = v.getHeight() / 2f;
        // Pointer 0 goes down, pointer 1 joins (1 << 8 puts pointer index 1 into the action's
        // index bits), three moves spread them, then pointer 1 and pointer 0 lift in turn.
        int[] actions = {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_POINTER_DOWN | (1 << 8),
                android.view.MotionEvent.ACTION_MOVE, android.view.MotionEvent.ACTION_MOVE, android.view.MotionEvent.ACTION_MOVE,
                android.view.MotionEvent.ACTION_POINTER_UP | (1 << 8), android.view.MotionEvent.ACTION_UP};
        float[] spans = {200, 200, 260, 320, 380, 380, 380};
        for (int k = 0; k < actions.length; k++) {
            // Only the first and last events carry a single pointer; the five in between carry
            // both.
            int n = k == 0 || k == actions.length - 1 ? 1 : 2;
            android.view.MotionEvent.PointerCoords[] c = new android.view.MotionEvent.PointerCoords[n];
            for (int i = 0; i < n; i++) {
                c[i] = new android.view.MotionEvent.PointerCoords();
                // Finger 0 stays at x = 10 and finger 1 sits at 10 + span: at k = 3 it is at 330,
                // 320 px away.
                c[i].x = 10 + i * spans[k];
                c[i].y = y;
                c[i].pressure = 1;
                c[i].size = 1;
            }
            // Events are 20 ms apart from a down time of 0; pointer count, properties and
            // coordinates come from the arrays, both precisions are 1 and the remaining fields 0.
            v.dispatchTouchEvent(android.view.MotionEvent.obtain(0, k * 20L, actions[k], n, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        screen.settle(200);
    }

    private void drag(android.view.View v) {
        // One finger moves at mid-height from x = 10 by half the view's width in a single move 10
        // ms after the down; on a view 600 px wide it ends at x = 310.
        float y = v.getHeight() / 2f, w = v.getWidth();
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 10, y, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_MOVE, 10 + w / 2, y, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 20, android.view.MotionEvent.ACTION_UP, 10 + w / 2, y, 0));
        screen.settle(200);
    }
}
