package com.zalvator.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvator.game.ui.HypeBanScreen;
import com.zalvator.game.ui.HypeCrosshair;
import com.zalvator.game.ui.HypeDialogNui;
import com.zalvator.game.ui.HypeKeyBindings;
import com.zalvator.game.ui.HypeLocalChat;
import com.zalvator.game.ui.HypeNpcDialog;
import com.zalvator.game.ui.HypePauseMenu;
import com.zalvator.game.ui.HypePerformanceCapture;
import com.zalvator.game.ui.HypePunishScreen;
import com.zalvator.game.ui.HypeRadarV;
import com.zalvator.game.ui.HypeWorldMap;
import com.zalvator.harness.Screen;
import com.zalvator.harness.Services;
import com.zalvator.launcher.auth.HypeGoogleAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.signin.GoogleAccounts;

/** Input, dialogs and settings as the engine drives them through SAMP. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land-mdpi")
public class DialogsAndSettingsTest {
    private final Screen s = new Screen();

    @Before
    public void game() throws Exception {
        s.game();
    }

    private static byte[] b(String t) { return t.getBytes(StandardCharsets.UTF_8); }

    /** The player signed in at the launcher (a code's restore point and the uploads belong to the account). */
    private static void signedIn() throws Exception {
        GoogleAccounts.pick("k" + System.nanoTime() + "@example.com");
        HypeGoogleAuth.persistGoogleAccount(RuntimeEnvironment.getApplication(), GoogleAccounts.current());
    }

    /** Server dialogs (SAMP.showDialog) show above the HUD; a tap answers and closes; empty input still answers. */
    @Test
    public void serverDialogsShowAndCloseOnAnswer() throws Exception {
        s.hudUpdate();
        s.engine("showDialog", 7, 5, b("{FFCC00}Loja"), b("Item\tPreço\nPão\t$5\nÁgua\t$2\n"), b("Comprar"), b("Sair"));
        assertTrue(Screen.texts().containsAll(List.of("Loja", "Item", "Preço", "Pão", "Água", "Comprar", "Sair")));
        ViewGroup content = s.top().findViewById(android.R.id.content);
        assertNotNull(content.getChildAt(content.getChildCount() - 1).findViewById(R.id.dialog_caption));
        s.tap("Comprar");
        assertFalse(Screen.texts().contains("Loja"));
        s.engine("showDialog", 8, 1, b("Nome"), b("Digite seu nome:"), b("OK"), b(""));
        assertTrue(Screen.texts().contains("Digite seu nome:"));
        assertFalse(Screen.texts().contains("Sair"));
        s.tap("OK");
        assertFalse(Screen.texts().contains("Digite seu nome:"));
    }

    /** NUI dialog (op 148): the body opens a list, the tapped row answers, "0" closes. */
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

    /** Jobs 3 and 4: a hardware T on the game's HUD opens the local chat (GTASA hands keys to HypeKeyboardControls); /te suggests /teclas; /teclas and /mira open their screens. */
    @Test
    public void hardwareTOpensLocalChatAndItsCommands() throws Exception {
        s.hudUpdate();
        Activity game = s.top();
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_T));
        s.settle(200);
        assertTrue(HypeLocalChat.isShowing());
        s.type("/te");
        s.tap("/teclas");
        s.tap("Enviar");
        assertTrue(HypeKeyBindings.isShowing());
        s.tap("Fechar");
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_T));
        s.settle(200);
        s.type("/MIRA ");
        s.tap("Enviar");
        assertTrue(HypeCrosshair.isShowing());
    }

    /** HYPE_PUNISH and HYPE_BAN go to their own screens; the password style masks its field. */
    @Test
    public void punishAndBanScreensAndPasswordStyle() throws Exception {
        s.engine("showDialog", 11, 0, b("HYPE_PUNISH"), b("Tipo=Cadeia\nMotivo=Anti-RP"), b(""), b(""));
        assertTrue(HypePunishScreen.isShowing());
        assertNotNull(Screen.find("Anti-RP"));
        s.engine("showDialog", 12, 0, b("HYPE_BAN"), b("Banimento=Conta\nMotivo=Hack"), b(""), b(""));
        assertTrue(HypeBanScreen.isShowing());
        assertNotNull(Screen.find("BANIMENTO DE CONTA"));
        s.engine("showDialog", 13, 3, b("Senha"), b("Digite sua senha:"), b("Entrar"), b(""));
        EditText field = s.top().findViewById(R.id.dialog_input);
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, field.getInputType() & InputType.TYPE_MASK_VARIATION);
    }

    /**
     * Saved settings are replayed on the first HUD; the HUD's pause button opens the menu,
     * whose tabs show their pages (Soundize once FMOD started); a setting is saved at once, graphics
     * wait in a draft until Aplicar.
     */
    @Test
    public void pauseMenuPagesDraftAndReplay() throws Exception {
        SharedPreferences cfg = s.top().getSharedPreferences("hype_game_cfg", 0);
        cfg.edit().putBoolean("radar_rotating", false).commit();
        s.hudUpdate();
        assertFalse(HypeRadarV.rotating);
        ((ViewGroup) Screen.find("Menu do jogador").getParent()).getChildAt(0).performClick();
        s.settle(0);
        String[][] pages = {{"MAPA", "Arraste para mover"}, {"CONTROLES", "Editar controles"}, {"JOGO", "Legendas do jogo"}, {"ÁUDIO", "Soundize"}};
        for (String[] p : pages) {
            s.tap(p[0]);
            assertNotNull(Screen.find(p[1]));
        }
        s.tap("Voz");
        assertTrue(Screen.texts().containsAll(List.of("OUVINDO", "FALANDO")));
        s.tap("Microfone ativado");
        assertEquals(0, cfg.getInt("voice_2", -1));
        s.tap("CONFIGURAÇÕES");
        s.tap("Névoa");
        assertTrue(Screen.texts().contains("Alterações não aplicadas"));
        s.tap("Descartar");
        assertTrue(Screen.texts().contains("Gráficos salvos"));
        s.tap("Névoa");
        s.tap("Aplicar");
        assertEquals(0, cfg.getInt("client_1", -1));
        s.tap("SAIR");
        assertFalse(HypePauseMenu.isShowing());
    }

    /** Jogo › Radar: tapping "Destino marcado" with no destination set leaves the row off. */
    @Test
    public void markedDestinationRowStaysOffWithoutADestination() throws Exception {
        if (HypeWorldMap.hasWaypoint) HypeWorldMap.clearWaypoint();
        s.hudUpdate();
        s.engine("openPauseMenu");
        s.tap("JOGO");
        s.tap("Radar");
        s.tap("Destino marcado");
        ViewGroup row = (ViewGroup) Screen.find("Destino marcado").getParent();
        assertEquals("Desativado", ((TextView) row.getChildAt(1)).getText().toString());
        s.tap("SAIR");
    }

    /** A weak GPU's tier names the recommended graphics, which apply; texture quality and world options are saved for the next start. */
    @Test
    public void deviceTierTextureQualityAndWorldOptions() throws Exception {
        Activity game = s.top();
        game.getSharedPreferences("hype_gpu_device", 0).edit().putString("gpu_renderer", "Mali-T830").commit();
        s.hudUpdate();
        s.engine("openPauseMenu");
        s.tap("Recomendado para este aparelho (Fraco)");
        s.tap("Deserto (próximo início)");
        s.tap("Aplicar");
        assertTrue(Screen.texts().contains("Salvo. Deserto e ruas mudam no próximo início."));
        assertEquals(70, game.getSharedPreferences("hype_game_cfg", 0).getInt("client_20", -1));
        assertEquals(0, game.getSharedPreferences("hype_world_visual", 0).getInt("desert", -1));
        s.tap("Qualidade das texturas (próximo início)");
        assertEquals(1, game.getSharedPreferences("hype_game_cfg", 0).getInt("texq1209", -1));
    }

    /** NPC dialog (ops 2/3): a tapped answer disables the answers for 1.5 s; op 3 closes. */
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

    /** Sharing: a code made from my settings and used later brings a changed setting back (device-local graphics stay out), and "Voltar às originais" undoes it; a bad code is refused. */
    @Test
    public void settingsSharedByCodeComeBack() throws Exception {
        signedIn();
        Activity game = s.top();
        SharedPreferences cfg = game.getSharedPreferences("hype_game_cfg", 0);
        cfg.edit().putInt("voice_1", 40).commit();
        s.hudUpdate();
        s.engine("openPauseMenu");
        s.tap("Compartilhar");
        s.tap("Compartilhar minhas configurações");
        s.tap("Gerar código");
        s.tap("Copiar");
        String code = ((ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
        cfg.edit().putInt("voice_1", 90).commit();
        s.engine("openPauseMenu");
        s.tap("Compartilhar");
        s.tap("Usar um código");
        s.type(code);
        s.tap("✓");
        s.tap("Aplicar");
        assertNotNull(Screen.find("configurações aplicadas"));
        assertEquals(40, cfg.getInt("voice_1", -1));
        s.tap("Voltar às originais");
        assertEquals(90, cfg.getInt("voice_1", -1));
        s.engine("openPauseMenu");
        s.tap("Compartilhar");
        s.tap("Usar um código");
        s.type("ABCDE-FGHIJ");
        s.tap("✓");
        assertNotNull(Screen.find("Código inválido."));
    }

    /** Voice capture hands the engine 48 kHz frames of 4800 samples from the microphone; another rate is refused. */
    @Test
    public void voiceCaptureReadsMicrophoneFramesForTheEngine() throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AtomicInteger samples = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] b, int off, int n, boolean blocking) {
                try { Thread.sleep(20); } catch (InterruptedException e) { return 0; }
                return samples.addAndGet(n) > 0 ? n : 0;
            }
        });
        assertEquals(false, s.engine("hypeVoiceCapturePrepare", 44100, 4800));
        assertEquals(true, s.engine("hypeVoiceCapturePrepare", 48000, 4800));
        assertEquals(true, s.engine("hypeVoiceCaptureStart"));
        s.settle(500);
        assertEquals(true, s.engine("hypeVoiceCaptureRunning"));
        assertTrue(samples.get() >= 4800);
        s.engine("hypeVoiceCaptureRelease");
    }

    /** Diagnóstico sends the last performance capture to the diagnostics service and keeps its receipt code. */
    @Test
    public void lastPerformanceCaptureIsUploaded() throws Exception {
        Services.up();
        signedIn();
        Activity game = s.top();
        java.nio.file.Files.write(HypePerformanceCapture.report(game).toPath(), b("=== HYPE PERFORMANCE CAPTURE v1 (local / opt-in) ===\n"));
        s.hudUpdate();
        s.engine("openPauseMenu");
        s.tap("Diagnóstico");
        s.tap("Enviar última coleta");
        SharedPreferences receipt = game.getSharedPreferences("hype_performance_upload", 0);
        for (int i = 0; i < 40 && !receipt.contains("code"); i++) s.settle(250);
        assertTrue(receipt.getString("code", "").matches("[A-F0-9]{32}"));
        s.tap("SAIR");
    }
}
