package com.zalvator.game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;

import com.rockstargames.oswrapper.NativeHost;
import com.zalvator.game.ui.HypeDialogNui;
import com.zalvator.game.ui.HypeLocalChat;
import com.zalvator.game.ui.HypeNpcDialog;
import com.zalvator.harness.Screen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.List;

/** Part K's jobs as the engine drives them through SAMP. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land-mdpi")
public class PartKTest {
    private final Screen s = new Screen();

    @Before
    public void game() throws Exception {
        NativeHost.install();
        s.game();
    }

    private static byte[] b(String t) { return t.getBytes(StandardCharsets.UTF_8); }

    /** Job 1: server dialogs (SAMP.showDialog); a tap answers and closes; empty input still answers. */
    @Test
    public void serverDialogsShowAndCloseOnAnswer() throws Exception {
        s.engine("showDialog", 7, 5, b("{FFCC00}Loja"), b("Item\tPreço\nPão\t$5\nÁgua\t$2\n"), b("Comprar"), b("Sair"));
        assertTrue(Screen.texts().containsAll(List.of("Loja", "Item", "Preço", "Pão", "Água", "Comprar", "Sair")));
        s.tap("Comprar");
        assertFalse(Screen.texts().contains("Loja"));
        s.engine("showDialog", 8, 1, b("Nome"), b("Digite seu nome:"), b("OK"), b(""));
        assertTrue(Screen.texts().contains("Digite seu nome:"));
        assertFalse(Screen.texts().contains("Sair"));
        s.tap("OK");
        assertFalse(Screen.texts().contains("Digite seu nome:"));
    }

    /** Job 2: NUI dialog (op 148): the body opens a list, the tapped row answers, "0" closes. */
    @Test
    public void nuiDialogFromOp148() throws Exception {
        s.engine("deliverNpcDialog", 148, 0, b("1\n42\n3\n5\n{FFFFFF}Hype Garagem\n\nFechar\nVeículo\tPlaca\n{00FF00}Sultan\tABC1234\nInfernus\tXYZ9876"));
        assertTrue(HypeDialogNui.isShowing());
        assertTrue(Screen.texts().containsAll(List.of("GARAGEM", "Veículo", "Placa", "Sultan", "ABC1234", "Infernus", "Fechar")));
        s.tap("Infernus");
        assertFalse(HypeDialogNui.isShowing());
        s.engine("deliverNpcDialog", 148, 0, b("1\n43\n4\n3\nSenha\nEntrar\n\nDigite sua senha:"));
        assertTrue(Screen.texts().contains("Toque para digitar"));
        s.engine("deliverNpcDialog", 148, 0, b("0"));
        assertFalse(HypeDialogNui.isShowing());
    }

    /** Jobs 3 and 4: a hardware T on the game's HUD opens the local chat (GTASA hands keys to HypeKeyboardControls). */
    @Test
    public void hardwareTOpensLocalChat() throws Exception {
        s.engine("hudUpdate", 100, 50, 80, 70, 100, 0, 0, 0, 0, 0, 0, 8, false);
        Activity game = s.top();
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_T));
        s.settle(200);
        assertTrue(HypeLocalChat.isShowing());
    }

    /** Job 2: NPC dialog (ops 2/3): a tapped answer disables the answers for 1.5 s; op 3 closes. */
    @Test
    public void npcDialogIgnoresASecondTapWithinOneAndAHalfSeconds() throws Exception {
        s.engine("deliverNpcDialog", 2, 9, b("Joao\nVendedor\nOlá!\nComprar\nSair"));
        assertTrue(HypeNpcDialog.isShowing());
        s.tap("Comprar");
        assertFalse(Screen.find("Sair").isEnabled());
        s.settle(1600);
        assertTrue(Screen.find("Sair").isEnabled());
        s.engine("deliverNpcDialog", 3, 9, b(""));
        assertFalse(HypeNpcDialog.isShowing());
    }
}
