/*
 * Robolectric tests that drive the staff panels as the engine would, by feeding engine calls
 * through the Screen harness, and capture every outgoing frame in the sent list. start opens the
 * game and puts a recorder into ServicesBridge's static fixture, while open shows a HypeServices
 * panel with an equal recorder, so both send paths land in the same list. reply and the engine
 * payloads build their answers from the last recorded frame's token and seq, so a frame must
 * already be recorded before either is used. close dismisses the panel singletons, which would
 * otherwise carry state into the next test.
 */
package com.zalvator.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalvator.game.ui.HypeServices;
import com.zalvator.game.ui.HypeWorldScreenPlayer;
import com.zalvator.game.ui.ServicesBridge;
import com.zalvator.harness.Screen;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Staff tools through SAMP: panels open as the engine delivers them; what they send goes to a recorder. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land-mdpi")
public class StaffToolsTest {

    /**
     * A fresh harness for each test instance; every engine call, tap and text lookup below goes
     * through it.
     */
    private final Screen screen = new Screen();
    /** Frames sent: service, token, seq, action, value, text. */
    private final List<Object[]> sent = new ArrayList<>();

    /**
     * screen.game() has to run before the fixture is set and before any engine call, since the
     * panels and delivered dialogs attach to the game activity it brings up.
     */
    @Before
    public void start() throws Exception {
        screen.game();
        // panels that send through ServicesBridge directly get the recorder as its fixture (its sender)
        java.lang.reflect.Field f = ServicesBridge.class.getDeclaredField("fixture");
        // getDeclaredField also finds non-public fields; setAccessible lets the write go through
        // whatever the field's access modifier is.
        f.setAccessible(true);
        // The target is null because the field is static, so the recorder stays installed for the
        // JVM until the next start replaces it with this test's list; returning true reports each
        // send as accepted.
        f.set(null, (ServicesBridge.Fixture) (s, t, q, a, v, x) -> { sent.add(new Object[]{s, t, q, a, v, x}); return true; });
    }

    @After
    public void close() {
        HypeServices.dismiss(); // the panels' objects outlive each test's activity
        com.zalvator.game.ui.HypeAccountInspector.dismiss();
    }

    /**
     * Throws IndexOutOfBoundsException when nothing has been sent yet, so reply and the token
     * lookups only work after a panel has sent a frame.
     */
    private Object[] last() { return sent.get(sent.size() - 1); }

    /**
     * Every server message to a panel goes through the engine's deliverNpcDialog with the op, a 0,
     * and the body as UTF-8 bytes.
     */
    private void op(int op, String body) throws Exception {
        screen.engine("deliverNpcDialog", op, 0, body.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The panel sends on the same recorder as the fixture; settle(0) runs the pending UI work, and
     * a reply right after open relies on the panel's first frame being recorded by then.
     */
    private void open(int service) {
        HypeServices.INSTANCE.show(screen.top(), service, (s, t, q, a, v, x) -> { sent.add(new Object[]{s, t, q, a, v, x}); return true; });
        screen.settle(0);
    }

    /** The server's answer to the last frame: op, the session's token, then json with that frame's seq. */
    private void reply(int op, String json) throws Exception {
        // String.replace hits every brace, nested objects included. With a last frame of token 7
        // and seq 2, {"view":"f1","page":0} becomes "7\n{"seq":2,"view":"f1","page":0}". An empty
        // object "{}" would become {"seq":2,} and is mended to {"seq":2} by the second replace.
        op(op, last()[1] + "\n" + json.replace("{", "{\"seq\":" + last()[2] + ",").replace(",}", "}"));
    }

    /** A dialog of the server (op 148): id, seq, style, title, buttons and lines. */
    private void dialog(int id, int style, String title, String yes, String info) throws Exception {
        // Example: dialog(111, 1, "Garagem", "Remover", "Digite - id") sends
        // "1\n111\n111\n1\nGaragem\nRemover\nSair\nDigite - id"; the id is repeated in the seq
        // slot, and each newline in info starts another line of the dialog.
        op(148, "1\n" + id + "\n" + id + "\n" + style + "\n" + title + "\n" + yes + "\nSair\n" + info);
    }

    @Test
    public void accountInspectorRemovesAVehicleThroughTheServerDialogs() throws Exception {
        // The account payload lists vehicle 33, which gives the Garagem section its "Registro #33"
        // entry to tap.
        op(145, "{\"id\":12,\"passport\":7,\"name\":\"Joao_Silva\",\"canEdit\":true,\"online\":true,\"identityUUID\":\"u-1\","
                + "\"vehicles\":[{\"id\":33,\"model\":411,\"plate\":\"ABC1D23\"}]}");
        screen.tap("EDITAR CONTA");
        screen.tap("Garagem");
        screen.tap("Registro #33");
        assertTrue(Screen.texts().toString(), Screen.find("Remover veículo #33 · ID #7") != null);
        // Three server dialogs, with ids 110, 111 and 112, arrive in order: a menu whose lines
        // include Garagem, a prompt, and a confirmation whose text the test then finds on screen
        // and answers with Sim.
        dialog(110, 2, "Conta passaporte 7", "Ok", "Personagem\nDinheiro\nBancario\nMochila\nGaragem\nAcessorios\nVips\nPunicoes");
        dialog(111, 1, "Garagem", "Remover", "Digite - id");
        screen.tap("Remover");
        dialog(112, 0, "Confirmar", "Sim", "Remover veiculo 33 do passaporte 7?");
        assertTrue(Screen.texts().toString(), Screen.find("Remover veiculo 33 do passaporte 7?") != null);
        screen.tap("Sim");
        assertTrue(Screen.texts().toString(), Screen.find("Aguardando confirmação. Os dados serão atualizados pelo servidor.") != null);
    }

    @Test
    public void accountInspectorGrantsAVipAndDropsAnEditWhenTheServerMenuChanged() throws Exception {
        op(145, "{\"id\":12,\"passport\":7,\"name\":\"Joao_Silva\",\"canEdit\":true,\"online\":true}");
        screen.tap("EDITAR CONTA");
        screen.tap("VIPs");
        screen.tap("Conceder / renovar VIP");
        // This menu lacks lines the VIP edit expects, such as Garagem and Punicoes, so the panel
        // drops the edit with the "menu changed" toast; the tap and the full menu after it start
        // the edit again.
        dialog(110, 2, "Conta passaporte 7", "Ok", "Personagem\nDinheiro\nVips");
        assertEquals("O menu mudou. Abra os dados novamente.", ShadowToast.getTextOfLatestToast());
        screen.tap("Conceder / renovar VIP");
        dialog(110, 2, "Conta passaporte 7", "Ok", "Personagem\nDinheiro\nBancario\nMochila\nGaragem\nAcessorios\nVips\nPunicoes");
        dialog(111, 1, "VIPs", "Conceder", "Tipo e dias");
        // The form opens with 30 filled in, and that 30 appears in the confirmation text of the
        // grant.
        assertTrue(Screen.texts().toString(), Screen.texts().contains("Preencha os campos e confira os dados antes de confirmar."));
        assertTrue(Screen.texts().contains("30"));
        screen.tap("Conceder");
        dialog(112, 0, "Confirmar", "Sim", "Conceder VIP 0 por 30 dias ao passaporte 7?");
        screen.tap("Sim");
        assertTrue(Screen.texts().toString(), Screen.find("Aguardando confirmação. Os dados serão atualizados pelo servidor.") != null);
    }

    @Test
    public void jobAdminSavesAFieldAndOpensTheBurgerPoints() throws Exception {
        open(200);
        StringBuilder fields = new StringBuilder(); // the server sends all 18 settings
        // Field 3 is the only one in group 1; each field has value 30, range 10 to 60 and revision
        // 4.
        for (int i = 0; i < 18; i++) fields.append(i > 0 ? "," : "").append("{\"id\":").append(i).append(",\"group\":").append(i == 3 ? 1 : 2)
                .append(",\"label\":\"Campo ").append(i).append("\",\"value\":30,\"min\":10,\"max\":60,\"revision\":4}");
        String admin = "{\"view\":\"jobAdmin\",\"ready\":true,\"fields\":[" + fields + "]}";
        reply(200, admin);
        screen.tap("Salvar alteração");
        // The save frame carries action 2, field id 3 as its value, and "value:revision" as its
        // text, "30:4" for field 3.
        assertEquals(2, last()[3]);
        assertEquals(3, last()[4]);
        assertEquals("30:4", last()[5]);
        // Answers the save frame with its own seq, so the panel is back on the admin view before
        // the next tap.
        reply(200, admin);
        screen.tap("Editar locais de trabalho");
        // "Editar locais de trabalho" sends on service 162 instead of the panel's 200.
        assertEquals(162, last()[0]);
        StringBuilder points = new StringBuilder();
        for (int i = 1; i <= 14; i++) points.append(i > 1 ? "," : "").append("{\"i\":").append(i).append(",\"n\":\"Ponto ").append(i).append("\"}");
        // The points list comes through deliverGarageMenu with kind burger and the token of the
        // frame just sent, here 14 points named "Ponto 1" through "Ponto 14".
        screen.engine("deliverGarageMenu", ("{\"kind\":\"burger\",\"token\":" + last()[1] + ",\"seq\":1,\"g\":[" + points + "]}").getBytes(StandardCharsets.UTF_8));
        screen.tap("Editar ponto 3");
        assertEquals(162, last()[0]);
        // Editing a point sends action 1 with the point's index, 3 for "Editar ponto 3".
        assertEquals(1, last()[3]);
        assertEquals(3, last()[4]);
    }

    @Test
    public void minerPointsAdminAsksForItsListAndEditsAPoint() throws Exception {
        // A miner payload with token 0 makes the panel ask for its list on service 164; the next
        // payload answers with that frame's token.
        screen.engine("deliverGarageMenu", "{\"kind\":\"miner\",\"token\":0}".getBytes(StandardCharsets.UTF_8));
        assertEquals(164, last()[0]);
        screen.engine("deliverGarageMenu", ("{\"kind\":\"miner\",\"token\":" + last()[1] + ",\"seq\":1,\"g\":[{\"i\":8,\"n\":\"Jazida 8\",\"t\":1}]}").getBytes(StandardCharsets.UTF_8));
        screen.tap("Editar ponto 8");
        assertEquals(1, last()[3]);
        assertEquals(8, last()[4]);
    }

    @Test
    public void minerPointsAdminOpensOnAnEmptyListToAddTheFirstPoint() throws Exception {
        screen.engine("deliverGarageMenu", "{\"kind\":\"miner\",\"token\":0}".getBytes(StandardCharsets.UTF_8));
        // An empty g array still opens the panel, which then offers the add button, and that
        // button sends action 13.
        screen.engine("deliverGarageMenu", ("{\"kind\":\"miner\",\"token\":" + last()[1] + ",\"seq\":1,\"g\":[]}").getBytes(StandardCharsets.UTF_8));
        screen.tap("Adicionar ponto de garimpo");
        assertEquals(164, last()[0]);
        assertEquals(13, last()[3]);
    }

    @Test
    public void garageAdminListsGaragesAndSendsGoTo() throws Exception {
        // A payload with no kind field goes to the garage admin, which sends a frame on service
        // 160 as soon as the list arrives.
        screen.engine("deliverGarageMenu", "{\"g\":[{\"i\":4,\"n\":\"Garagem Praia\"}]}".getBytes(StandardCharsets.UTF_8));
        assertEquals(160, last()[0]);
        screen.tap("Editar");
        screen.tap("Ir até a garagem");
        // "Ir até a garagem" sends action 9 with the garage id from the list, 4 here.
        assertEquals(9, last()[3]);
        assertEquals(4, last()[4]);
    }

    @Test
    public void houseAdminListsHousesOpensOneAndTheDraftEditor() throws Exception {
        // deliverHouseMenu takes three shapes in turn: h lists houses, d opens one, and cd with pk
        // -1 opens the editor in create mode.
        screen.engine("deliverHouseMenu", "{\"h\":[{\"i\":3,\"n\":\"Casa Azul\",\"p\":50000}]}".getBytes(StandardCharsets.UTF_8));
        assertTrue(Screen.texts().toString(), Screen.find("#3  Casa Azul") != null);
        screen.engine("deliverHouseMenu", "{\"d\":{\"i\":3,\"n\":\"Casa Azul\",\"p\":50000}}".getBytes(StandardCharsets.UTF_8));
        assertTrue(Screen.texts().toString(), Screen.find("Casa Azul  ·  R$ 50000") != null);
        screen.engine("deliverHouseMenu", "{\"cd\":{\"pk\":-1}}".getBytes(StandardCharsets.UTF_8));
        assertTrue(Screen.texts().toString(), Screen.find("CRIAR CASA") != null);
        assertTrue(Screen.find("Criar casa") != null);
    }

    @Test
    public void itemAdminGivesItemsByPassportAndSaysWhenNobodyIsOnline() throws Exception {
        // With an empty players array the panel shows "Ninguém online." in place of a list.
        screen.engine("deliverItemMenu", "{\"p\":[],\"it\":[]}".getBytes(StandardCharsets.UTF_8));
        assertTrue(Screen.texts().toString(), Screen.find("Ninguém online.") != null);
        screen.engine("deliverItemMenu", "{\"p\":[{\"i\":3,\"a\":12,\"n\":\"Joao_Silva\"}],\"it\":[{\"i\":42,\"n\":\"Agua\",\"c\":\"Comida\",\"s\":10}]}".getBytes(StandardCharsets.UTF_8));
        screen.tap("Escolher");
        screen.tap("5");
        screen.tap("Dar 5");
        // The give frame goes on service 150 with the player's i (3) as action, its a (12) as
        // value, and "itemId quantity" as text: "42 5".
        assertEquals(150, last()[0]);
        assertEquals(3, last()[3]);
        assertEquals(12, last()[4]);
        assertEquals("42 5", last()[5]);
    }

    @Test
    public void npcAdminListsNpcsAndOpensTheEditor() throws Exception {
        screen.engine("deliverNpcMenu", "{\"n\":[{\"i\":5,\"n\":\"Vendedor\",\"k\":1,\"m\":120,\"e\":1}]}".getBytes(StandardCharsets.UTF_8));
        assertTrue(Screen.texts().toString(), Screen.find("#5  Vendedor") != null);
        screen.tap("Editar");
        assertTrue(Screen.texts().toString(), Screen.find("Editando: #5  Vendedor") != null);
    }

    @Test
    public void npcPositionEditorShowsItsBarAndSaveClosesIt() throws Exception {
        // Save closes the bar, and so does hideNpcEdit when the engine calls it after showNpcEdit.
        screen.engine("showNpcEdit");
        screen.tap("GIRAR");
        assertTrue(Screen.texts().toString(), Screen.find("MOVER") != null);
        screen.tap("Salvar");
        assertNull(Screen.find("GIRAR"));
        screen.engine("showNpcEdit");
        screen.engine("hideNpcEdit");
        assertNull(Screen.find("GIRAR"));
    }

    @Test
    public void orgAdminListsOrganizationsAndOpensOne() throws Exception {
        screen.engine("deliverOrgMenu", "{\"o\":[{\"i\":2,\"n\":\"Os Crias\",\"k\":0,\"l\":\"Joao_Silva\",\"c\":8,\"m\":20}]}".getBytes(StandardCharsets.UTF_8));
        assertTrue(Screen.texts().toString(), Screen.find("Os Crias") != null);
        assertTrue(Screen.find("8/20") != null);
        screen.engine("deliverOrgMenu", "{\"d\":{\"i\":2,\"n\":\"Os Crias\",\"k\":0}}".getBytes(StandardCharsets.UTF_8));
        assertTrue(Screen.texts().toString(), Screen.find("Membros") != null);
    }

    @Test
    public void spectatorAdminShowsTheTargetAndRefusesABadBanTerm() throws Exception {
        op(144, "{\"active\":true,\"account\":5,\"level\":3,\"target\":\"Joao_Silva\",\"passport\":12}");
        assertTrue(Screen.texts().toString(), Screen.find("Assistindo Joao_Silva  •  #12") != null);
        screen.tap("Ações");
        screen.tap("Banir");
        // Confirming a ban with no term entered ends in a toast asking for a valid term.
        screen.tap("Confirmar");
        assertEquals("Informe um prazo válido.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void staffNoticeShowsAndADropsAnOverlongMessage() throws Exception {
        // A 241-character message shows no notice, while the short message after it does.
        op(147, "{\"message\":\"" + "x".repeat(241) + "\"}");
        assertNull(Screen.find("Aviso da equipe"));
        op(147, "{\"message\":\"Reinício em 5 minutos\"}");
        assertTrue(Screen.texts().toString(), Screen.find("Reinício em 5 minutos") != null);
        screen.tap("Entendi");
        assertNull(Screen.find("Aviso da equipe"));
    }

    @Test
    public void territoryAdminSendsTheRowAndShowsTheServersError() throws Exception {
        open(243);
        // Each row is one string whose fields are split by a tab; the Java escape "\\t" reaches
        // the JSON parser as \t, which decodes to a tab.
        reply(243, "{\"view\":\"territoryAdmin\",\"page\":1,\"title\":\"Territórios\",\"confirm\":0,\"rows\":[\"7\\tNorte\\tLivre\"]}");
        screen.tap("Norte");
        // Tapping the Norte row sends action 1, value 0 and text "1".
        assertEquals(1, last()[3]);
        assertEquals(0, last()[4]);
        assertEquals("1", last()[5]);
        // An op 244 message tied to the row's frame shows its text inside the panel.
        reply(244, "{\"message\":\"Sem permissão\"}");
        assertTrue(Screen.texts().toString(), Screen.find("Sem permissão") != null);
    }

    @Test
    public void worldScreenAdminPausesAndRefusesAZeroMinuteSession() throws Exception {
        open(220);
        reply(220, "{\"view\":\"worldScreen\",\"revision\":3,\"volume\":0.5,\"enabled\":true,\"canManage\":true,"
                + "\"sources\":[{\"id\":\"intro\",\"title\":\"Abertura\",\"category\":\"Clipe\",\"type\":\"local\"}],\"programs\":[]}");
        screen.tap("Pausar programação");
        assertEquals(1, last()[3]);
        assertEquals(0, last()[4]);
        // The pause frame carries the revision of the last view as its text, "3" here.
        assertEquals("3", last()[5]);
        reply(220, "{\"view\":\"worldScreen\",\"revision\":4,\"volume\":0.5,\"canManage\":true,"
                + "\"sources\":[{\"id\":\"intro\",\"title\":\"Abertura\",\"category\":\"Clipe\",\"type\":\"local\"}],\"programs\":[]}");
        int before = sent.size();
        screen.tap("Adicionar sessão");
        screen.type("0");
        screen.tap("Salvar");
        // A session of 0 minutes is refused before anything is sent, so the count of frames stays
        // the same.
        assertEquals(before, sent.size());
    }

    @Test
    public void worldScreenPlayerTakesTheGameDataScheduleThenTheServersConfig() throws Exception {
        android.app.Activity game = screen.top();
        java.io.File root = new java.io.File(com.zalvator.launcher.util.HypeStoragePaths.rootWithSlash(game));
        // The schedule and its clip are copied from the stub server's downloads into the storage
        // root that the player reads.
        for (String f : new String[]{"SAMP/world_screen.json", "SAMP/media/stadium.mp4"}) { // as the game-data update leaves them
            java.io.File to = new java.io.File(root, f);
            to.getParentFile().mkdirs();
            java.nio.file.Files.copy(new java.io.File("stubs/server/data/downloads", f).toPath(), to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        // what the device's media extractor reads from the clip (Robolectric has no decoder)
        org.robolectric.shadows.ShadowMediaExtractor.addTrack(org.robolectric.shadows.util.DataSource.toDataSource(
                new java.io.File(root, "SAMP/media/stadium.mp4").getCanonicalPath()), android.media.MediaFormat.createVideoFormat("video/avc", 320, 180), new byte[1]);
        // boot runs on the game thread and returns null only to fit the callable; settle then
        // gives the loading time to finish.
        com.rockstargames.oswrapper.GameThread.call(() -> { HypeWorldScreenPlayer.boot(game, root.getPath()); return null; });
        screen.settle(300);
        assertEquals("ready", HypeWorldScreenPlayer.status());
        // Config slot 4 comes from the copied world_screen.json.
        assertEquals(16f, HypeWorldScreenPlayer.config()[4], 0f);
        // A config from the engine's live session with enabled false takes over from the game
        // data's and moves the status to disabled.
        op(223, "{\"version\":1,\"revision\":2,\"serverTimeUtcSeconds\":1797379200,\"enabled\":false}");
        screen.settle(300);
        assertEquals("disabled", HypeWorldScreenPlayer.status()); // for the engine's live session, it replaces the game data's
    }

    @Test
    public void f1PageAskedForBeforeADismissIsNotOpenedByTheNextSession() throws Exception {
        // Asks for F1 page 31, then dismisses before any reply, so that request belongs to a
        // session that no longer exists.
        HypeServices.openF1(screen.top(), 31);
        HypeServices.dismiss(); // before the first reply
        open(180);
        int count = sent.size();
        // The new session's first reply must not lead to a navigation to page 31, so no further
        // frame is recorded.
        reply(180, "{\"view\":\"f1\",\"page\":24}");
        assertEquals(count, sent.size()); // no navigation to page 31
    }

    @Test
    public void f1CorpsPageBuysTheChosenCorporation() throws Exception {
        open(180);
        reply(180, "{\"view\":\"f1\",\"page\":0}");
        screen.tap("F1: Corps");
        // The Corps button sends its page, 31, as the value.
        assertEquals(31, last()[4]);
        reply(180, "{\"view\":\"f1\",\"page\":31,\"corpsVersion\":1210,\"canBuy\":true,\"corps\":[{\"id\":5,\"name\":\"Los_Santos_Corp\",\"free\":true}],"
                + "\"corpsPlans\":[{\"members\":10,\"p30\":500,\"p60\":900,\"p90\":1200}]}");
        screen.tap("Até 10");
        screen.tap("Comprar corporação");
        screen.tap("Pagar");
        // Buying the chosen corporation on the 10-member plan sends action 95, value 10511 and
        // text "CORPS".
        assertEquals(95, last()[3]);
        assertEquals(10511, last()[4]);
        assertEquals("CORPS", last()[5]);
    }
}
