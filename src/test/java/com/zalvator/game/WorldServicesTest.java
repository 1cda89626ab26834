/*
 * Drives the bank, garage, fuel, org tablet, jobs, missions, dealer and other overlays of the SAMP
 * activity. open() shows a HypeServices session whose frames a lambda records in sent. reply()
 * answers the newest frame with its token and seq, and fuel() does the same in the fuel service's
 * own format. Most tests check the action, value and text of the latest frame, or visible texts,
 * after each tap. sign and focus are shared steps for contract cards and for screens that need
 * window focus. The remaining tests feed engine ops, garage-menu JSON or phone pushes directly,
 * without a session.
 */
package com.zalvator.game;

import static com.zalvator.harness.Screen.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalvator.game.ui.HypeServices;
import com.zalvator.harness.Screen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** World jobs through SAMP: a service session's frames go out to a recorder; the server's answers come in as the engine delivers them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land-mdpi")
public class WorldServicesTest {

    /**
     * A fresh harness per test, since JUnit 4 builds a new instance for each method.
     */
    private final Screen screen = new Screen();
    /** Frames sent: service, token, seq, action, value, text. */
    private final List<Object[]> sent = new ArrayList<>();

    @After
    public void close() {
        HypeServices.dismiss(); // the services objects outlive each test's activity
        com.zalvator.game.ui.HypeFuel.dismiss();
    }

    private void open(int service) throws Exception {
        screen.game();
        // The recorder returns true, so the screen treats every frame as sent.
        HypeServices.INSTANCE.show(screen.top(), service, (s, t, q, a, v, x) -> { sent.add(new Object[]{s, t, q, a, v, x}); return true; });
        screen.settle(0);
    }

    /** The server's answer to the last frame: op, the session's token, then json with that frame's seq. */
    private void reply(int op, String json) throws Exception {
        Object[] last = sent.get(sent.size() - 1);
        // Every "{" gets the seq, nested objects included, and ",}" is cut so an empty object
        // stays valid. With token 5 and seq 1, {} becomes 5, a newline, then {"seq":1}.
        String body = last[1] + "\n" + json.replace("{", "{\"seq\":" + last[2] + ",").replace(",}", "}");
        screen.engine("deliverNpcDialog", op, 0, body.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void bankPinOpensTheAccountAndAShortPinIsRefused() throws Exception {
        open(30);
        reply(30, "{\"view\":\"bankPin\"}");
        screen.tap("1"); screen.tap("2"); screen.tap("3");
        screen.tap("Entrar");
        assertTrue(Screen.texts().contains("Digite de 4 a 8 números."));
        // The short PIN sent nothing: the only frame is the one from opening, so the PIN frame is
        // sent.get(1).
        assertEquals(1, sent.size());
        screen.tap("4");
        screen.tap("Entrar");
        Object[] pin = sent.get(1);
        assertEquals(1, pin[3]);
        // The PIN goes as text with action 1.
        assertEquals("1234", pin[5]);
        reply(30, "{\"view\":\"bank\",\"account\":7,\"name\":\"Joao_Silva\",\"balance\":5000,\"history\":[]}");
        assertTrue(Screen.texts().toString(), Screen.texts().contains("Saldo disponível"));
    }

    @Test
    public void garageTakesOutAndStoresAVehicle() throws Exception {
        open(90);
        String cars = "\"view\":\"garage\",\"garage\":\"Garagem Central\",\"garageStorage\":true,\"cars\":[{\"model\":411,\"name\":\"Infernus\"}],";
        reply(90, "{" + cars + "\"owned\":[{\"id\":5,\"model\":411,\"plate\":\"ABC1D23\"}]}");
        screen.tap("Retirar");
        // Taking out car 5 sends action 4. Once the reply marks it active, storing it sends action
        // 5.
        screen.tap("Confirmar Retirar");
        Object[] out = sent.get(sent.size() - 1);
        assertEquals(4, out[3]);
        assertEquals(5, out[4]);
        reply(90, "{" + cars + "\"owned\":[{\"id\":5,\"model\":411,\"plate\":\"ABC1D23\",\"active\":true}]}");
        screen.tap("Guardar");
        screen.tap("Confirmar Guardar");
        assertEquals(5, sent.get(sent.size() - 1)[3]);
    }

    /** Fuel's answers carry token and seq as "t" and "seq" in the JSON. */
    private void fuel(String json) throws Exception {
        Object[] last = sent.get(sent.size() - 1);
        // The price of 8 and the balance of 1000 are always included, and the caller adds the
        // fuel, pump and vehicle fields.
        String body = "{\"t\":" + last[1] + ",\"seq\":" + last[2] + ",\"price\":8,\"balance\":1000," + json + "}";
        screen.engine("deliverNpcDialog", 120, 0, body.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void fuelTakesTheHoseConnectsAndFillsTheTank() throws Exception {
        open(120);
        fuel("\"fuel\":40");
        screen.tap("Pegar mangueira");
        fuel("\"fuel\":40,\"pump\":2");
        screen.tap("Conectar ao carro");
        assertEquals(2, sent.get(sent.size() - 1)[3]);
        fuel("\"fuel\":40,\"pump\":2,\"vehicle\":411");
        // A fuel level of 40 reads "40.0 / 100 L", with the price per litre and the balance on the
        // next line.
        assertTrue(Screen.texts().toString(), Screen.texts().contains("Tanque: 40.0 / 100 L • R$ 8/L\nSaldo: R$ 1000"));
        screen.tap("Completar tanque");
        // Filling the tank sends action 4. Connecting sent action 2.
        assertEquals(4, sent.get(sent.size() - 1)[3]);
    }

    @Test
    public void orgTabletListsMembersAndOpensTheMdtThroughOps130To131() throws Exception {
        open(70);
        reply(130, "{\"view\":\"org\",\"kind\":1,\"name\":\"Policia Militar\",\"online\":1,\"count\":1,\"members\":[{\"n\":\"Joao_Silva\",\"r\":1,\"o\":1}]}");
        assertTrue(Screen.texts().toString(), Screen.texts().contains("Joao Silva"));
        screen.tap("Registros");
        // "Registros" sends action 1 with value 1. A refusal on op 131 shows its message.
        assertEquals(1, sent.get(sent.size() - 1)[3]);
        assertEquals(1, sent.get(sent.size() - 1)[4]);
        reply(131, "{\"message\":\"Sem permissão\"}");
        assertTrue(Screen.texts().toString(), Screen.texts().contains("Sem permissão"));
    }

    @Test
    public void dispatchCardFromPhonePushShowsAndCloses() throws Exception {
        screen.game();
        screen.push("{\"action\":\"dispatch\",\"code\":\"QTH\",\"title\":\"Roubo\",\"zone\":\"Centro\",\"message\":\"Suspeito armado\"}");
        assertTrue(Screen.texts().toString(), Screen.texts().contains("QTH · Roubo"));
        assertTrue(Screen.texts().contains("Centro\nSuspeito armado"));
        screen.tap("Fechar aviso");
        // The card closes with an animation, so the test waits 400 ms before checking it is gone.
        screen.settle(400);
        assertTrue(Screen.texts().toString(), !Screen.texts().contains("QTH · Roubo"));
    }

    /** Signs a contract card: a touch on its signature line, then the first name on the keyboard. */
    private void sign(String name) {
        // The signature line is touched at (1084, 937) on a 2168 × 1080 reference, as in
        // WorldJobsTest.
        screen.touch(view("HypeJobContract253"), 2168, 1080, 1084, 937);
        screen.type(name);
        screen.tap("✓");
    }

    /** On a device the resumed game has window focus; Robolectric gives none until told. */
    private void focus(SAMP game) {
        ((org.robolectric.shadows.ShadowViewRootImpl) org.robolectric.shadow.api.Shadow.extract(game.getWindow().getDecorView().getViewRootImpl())).callWindowFocusChanged(true);
        // Settling lets the focus change reach the screens before the test goes on.
        screen.settle(0);
    }

    private Object[] last() { return sent.get(sent.size() - 1); }

    @Test
    public void jobAgencyMarksTheRouteSignsTheContractAndOpensTheProfileTab() throws Exception {
        open(40);
        reply(40, "{\"view\":\"jobs\",\"accountLevel\":1,\"current\":-1,\"jobs\":[{\"id\":5,\"name\":\"Mineradora\",\"x\":100,\"y\":200,\"minAccountLevel\":3}]}");
        screen.settle(100);
        // The locked job shows its level message and sends nothing, so sent holds only the opening
        // frame.
        screen.tap("Requer nível 6 da conta");
        assertTrue(Screen.texts().toString(), Screen.texts().contains("Requer nível 6 da conta."));
        assertEquals(1, sent.size());
        HypeServices.dismiss();
        // The session is reopened, and sent keeps the frames from the first one.
        open(40);
        reply(40, "{\"view\":\"jobContract\",\"id\":5,\"name\":\"Joao_Silva\",\"employer\":\"Mineradora Hype\"}");
        int count = sent.size();
        sign("Pedro"); // not the first name of the contract
        // A name that is not the contract's first name sends nothing. "Joao" sends action 3 with
        // job 5.
        assertEquals(count, sent.size());
        sign("Joao");
        assertEquals(3, last()[3]);
        assertEquals(5, last()[4]);
        reply(40, "{\"view\":\"jobs\",\"minerSite\":1,\"current\":5,\"hired\":1,\"jobs\":[{\"id\":5,\"name\":\"Mineradora\"}]}");
        screen.tap("Perfil");
        // The "Perfil" tab asks for the job stats with action 5.
        assertEquals(5, last()[3]);
        reply(40, "{\"view\":\"jobStats\",\"job\":5,\"hired\":1,\"role\":\"Minerador\",\"days\":[]}");
        assertTrue(Screen.texts().toString(), Screen.texts().contains("Contratado"));
    }

    @Test
    public void burgerMinerElectricianAndPaymentTerminalSendTheirActions() throws Exception {
        open(40);
        reply(40, "{\"view\":\"jobWork\",\"jobId\":2,\"stage\":6,\"station\":2,\"hint\":\"Frite a batata\",\"actions\":[{\"id\":21,\"label\":\"Fritar batata\"}]}");
        screen.tap("Fritar batata");
        // The burger station sends action 13 with the tapped action id, 21.
        assertEquals(13, last()[3]);
        assertEquals(21, last()[4]);
        reply(40, "{\"view\":\"jobWork\",\"jobId\":5,\"intro\":2,\"actions\":[{\"id\":7,\"label\":\"Quebrar rocha\"}]}");
        screen.tap("Quebrar rocha");
        // The miner's action goes as 42.
        assertEquals(42, last()[3]);
        reply(40, "{\"view\":\"jobWork\",\"jobId\":8,\"actions\":[{\"id\":5,\"label\":\"Trocar fusível\"}]}");
        // The electrician view needs 900 ms before its button can be tapped, and then it sends 32.
        screen.settle(900);
        screen.tap("Trocar fusível");
        assertEquals(32, last()[3]);
        reply(40, "{\"view\":\"jobPayment\",\"phase\":0,\"total\":35}");
        screen.tap("3"); screen.tap("5");
        screen.tap("CONFIRMAR VALOR");
        assertEquals(14, last()[3]);
        // The typed amount, 35, goes as the value of action 14.
        assertEquals(35, last()[4]);
    }

    @Test
    public void trashShiftPicksTheDestinationAndAcceptsTheDuoInvite() throws Exception {
        open(40);
        reply(40, "{\"view\":\"jobs\",\"trashSite\":1,\"trashWorking\":1,\"trashPhase\":2,\"trashInvite\":9,\"current\":6,\"jobs\":[{\"id\":6,\"name\":\"Lixeiro\"}]}");
        screen.tap("SF +75%");
        // The destination button sends action 86 with value 2. Accepting the duo invite sends 84
        // with the inviter, 9.
        assertEquals(86, last()[3]);
        assertEquals(2, last()[4]);
        reply(40, "{\"view\":\"jobs\",\"trashSite\":1,\"trashWorking\":1,\"trashPhase\":1,\"trashInvite\":9,\"current\":6,\"jobs\":[{\"id\":6,\"name\":\"Lixeiro\"}]}");
        screen.tap("Aceitar");
        assertEquals(84, last()[3]);
        assertEquals(9, last()[4]);
    }

    @Test
    public void logisticsSiteOpensOnTheStarterRoleAgainAfterTheTrashSite() throws Exception {
        open(40);
        String jobs = "\"jobs\":[{\"id\":10,\"role\":\"Separador\",\"description\":\"Monta as caixas\"},"
                + "{\"id\":0,\"role\":\"Motorista\",\"description\":\"Leva as caixas\"},{\"id\":6,\"role\":\"Lixeiro\"}]}";
        reply(40, "{\"view\":\"jobs\",\"logisticsSite\":1,\"current\":-1," + jobs);
        screen.tap("Função: Motorista");
        assertTrue(Screen.texts().toString(), Screen.texts().contains("Leva as caixas"));
        screen.tap("Perfil");
        reply(40, "{\"view\":\"jobs\",\"trashSite\":1,\"current\":-1," + jobs);
        screen.tap("Perfil");
        reply(40, "{\"view\":\"jobs\",\"logisticsSite\":1,\"current\":-1," + jobs); // the site entered again
        // Entering the logistics site again shows the first role, "Separador", not the previously
        // chosen "Motorista".
        assertTrue(Screen.texts().toString(), Screen.texts().contains("Monta as caixas") && !Screen.texts().contains("Leva as caixas"));
    }

    @Test
    public void missionsTabletClaimsStepsAndCityMissionsAndTheWeeklyEventCardShows() throws Exception {
        open(50);
        reply(50, "{\"view\":\"missions\",\"step\":5,\"reward\":500,\"city\":[[30003,4,4,900,50,0]]}");
        screen.tap("Iniciante");
        screen.tap("Resgatar");
        // The step reward is claimed with action 2. The city mission is claimed with action 5 and
        // its id, 30003.
        assertEquals(2, last()[3]);
        reply(50, "{\"view\":\"missions\",\"step\":5,\"reward\":500,\"claimed\":true,\"city\":[[30003,4,4,900,50,0]]}");
        screen.tap("Cidade");
        screen.tap("Resgatar");
        assertEquals(5, last()[3]);
        assertEquals(30003, last()[4]);
        HypeServices.dismiss();
        // The event card comes through deliverGarageMenu and shows its title in upper case.
        screen.engine("deliverGarageMenu", "{\"kind\":\"eventoGT500\",\"gifted\":1,\"title\":\"Semana GT\",\"minutes\":90,\"goal\":600}".getBytes(StandardCharsets.UTF_8));
        assertTrue(Screen.texts().toString(), Screen.texts().contains("SEMANA GT"));
    }

    @Test
    public void dealerPaintsTheCarTestDrivesAndBuysWithASignature() throws Exception {
        open(60);
        String cars = "{\"view\":\"dealer\",\"cash\":90000,\"cars\":[{\"id\":411,\"name\":\"Infernus\",\"price\":80000,\"stock\":2}],\"owned\":[]";
        reply(60, cars + "}");
        screen.tap("Abrir prévia do modelo 411");
        assertEquals(1, last()[3]);
        assertEquals(411, last()[4]);
        reply(60, cars + ",\"selected\":411,\"color\":1}");
        screen.tap("Cor GTA 6");
        // The colour goes as text with the preview action.
        assertEquals("6", last()[5]);
        int count = sent.size();
        screen.tap("Cor GTA 6");
        // A second tap on the same colour before the reply sends nothing.
        assertEquals(count, sent.size());
        reply(60, cars + ",\"selected\":411,\"color\":6}");
        screen.tap("Test-drive");
        screen.tap("Pagar e iniciar");
        assertEquals(3, last()[3]);
        reply(60, cars + ",\"selected\":411,\"color\":6}");
        // The signature is checked against the player's name, which comes from the inventory
        // update.
        screen.engine("inventoryUpdate", "{\"name\":\"Joao_Silva\",\"items\":[]}"); // the player's name, for the signature
        screen.tap("Comprar");
        screen.tap("Confirmar compra");
        sign("Joao");
        assertEquals(2, last()[3]);
        // Buying sends action 2 with "6,0", the chosen colour first.
        assertEquals("6,0", last()[5]);
    }

    @Test
    public void garageShowsTheDocumentTracksRenewsAndSearches() throws Exception {
        open(90);
        String garage = "{\"view\":\"garage\",\"cars\":[{\"model\":411,\"name\":\"Infernus\"}],\"owned\":[{\"id\":5,\"model\":411,\"plate\":\"ABC1D23\",\"ownerName\":\"Joao_Silva\",\"expires\":1900000000,\"renewDays\":7,\"renewPrice\":2000";
        reply(90, garage + ",\"active\":true}]}");
        screen.tap("Documento");
        assertTrue(Screen.texts().toString(), Screen.texts().toString().contains("Proprietário: Joao Silva"));
        screen.tap("Fechar");
        screen.tap("Rastrear");
        assertEquals(8, last()[3]);
        assertEquals(5, last()[4]);
        reply(90, garage + "}]}");
        screen.tap("Renovar");
        // The first "Renovar" opens the confirmation, and the second sends action 6 for car 5.
        screen.tap("Renovar");
        assertEquals(6, last()[3]);
        assertEquals(5, last()[4]);
        reply(90, garage + "}]}");
        screen.tap("Pesquisar pelo nome ou placa");
        screen.type("XYZ");
        screen.tap("✓");
        // Searching "XYZ" shows the query and hides car 5, whose plate and owner do not match.
        assertTrue(Screen.texts().toString(), Screen.find("Busca: XYZ") != null && Screen.find("Selecionar veículo 5") == null);
    }

    @Test
    public void tuningOverlayRefusesAnEmptyCartAndAsksForAQuoteAfterAChange() throws Exception {
        screen.game();
        // Op 141 with an empty body opens the tuning overlay.
        screen.engine("deliverNpcDialog", 141, 0, new byte[0]);
        screen.tap("Salvar");
        // Saving an empty cart only shows a toast. After a colour change, saving asks for a quote.
        assertEquals("Escolha uma alteração antes de comprar.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        screen.tap("Exterior");
        screen.tap("Cor do veículo");
        screen.tap("Vermelho");
        screen.tap("Salvar");
        assertTrue(Screen.texts().toString(), Screen.texts().contains("Consultando orçamento…"));
    }

    @Test
    public void lockpickKeysAndRacingAnswerTheEngine() throws Exception {
        SAMP game = (SAMP) screen.game();
        // The token is rebuilt the same way: elapsedRealtime masked to 30 bits and kept at least
        // 1. The test relies on the clock not moving before request reads it.
        int token = (int) Math.max(1, android.os.SystemClock.elapsedRealtime() & 0x3FFFFFFF);
        com.zalvator.game.ui.HypeLockpick.request(game);
        screen.settle(0);
        screen.engine("deliverNpcDialog", 73, 0, ("{\"t\":" + token + ",\"mode\":2,\"pins\":5,\"duration\":35000,\"maxErrors\":4}").getBytes(StandardCharsets.UTF_8));
        assertTrue(view("LockView") != null);
        // Op 75 with result -1 closes the lock view.
        screen.engine("deliverNpcDialog", 75, 0, ("{\"t\":" + token + ",\"r\":-1}").getBytes(StandardCharsets.UTF_8));
        assertTrue(view("LockView") == null);
        screen.engine("deliverGarageMenu", "{\"kind\":\"chaves\",\"st\":\"open\",\"veh\":12,\"plate\":\"ABC1D23\",\"mode\":1,\"vip\":1,\"near\":[{\"p\":3,\"id\":3,\"n\":\"Ana_Lima\"}]}".getBytes(StandardCharsets.UTF_8));
        assertTrue(Screen.texts().toString(), Screen.texts().contains("Ana Lima"));
        screen.tap("Fechar");
        screen.engine("deliverGarageMenu", "{\"kind\":\"racha\",\"st\":\"count\",\"n\":3}".getBytes(StandardCharsets.UTF_8));
        // The countdown state shows the race HUD, and the end state replaces it with the results
        // view.
        assertTrue(view("HudView") != null);
        screen.engine("deliverGarageMenu", "{\"kind\":\"racha\",\"st\":\"end\",\"l\":[{\"id\":1,\"n\":\"Joao_Silva\",\"p\":1}]}".getBytes(StandardCharsets.UTF_8));
        assertTrue(view("HudView") == null && view("EndView") != null);
    }

    @Test
    public void requestBannerProgressBarTrunkCustodyDrugEffectAndDutyMenuShow() throws Exception {
        SAMP game = (SAMP) screen.game();
        focus(game);
        screen.engine("deliverNpcDialog", 80, 0, "7\n{\"title\":\"Ana_Lima\",\"message\":\"quer revistar você\",\"duration\":10}".getBytes(StandardCharsets.UTF_8));
        assertTrue(Screen.texts().toString(), Screen.texts().contains("quer revistar você"));
        // Accepting removes the banner.
        screen.tap("Y · Aceitar");
        assertTrue(!Screen.texts().contains("quer revistar você"));
        screen.engine("deliverNpcDialog", 70, 0, "{\"title\":\"Consertando motor\",\"duration\":5000}".getBytes(StandardCharsets.UTF_8));
        // Op 70 shows the progress bar, and op 71 with an empty body removes it.
        assertTrue(view("HypeActionProgress$receive") != null);
        screen.engine("deliverNpcDialog", 71, 0, new byte[0]);
        assertTrue(view("HypeActionProgress$receive") == null);
        screen.push("{\"action\":\"custody\",\"payload\":{\"trunk\":true}}");
        assertTrue(Screen.texts().toString(), Screen.texts().contains("Sair do porta-malas"));
        android.view.ViewGroup decor = (android.view.ViewGroup) game.getWindow().getDecorView();
        int layers = decor.getChildCount();
        screen.engine("deliverNpcDialog", 170, 0, "{\"k\":2,\"s\":30}".getBytes(StandardCharsets.UTF_8)); // drug effect: a tinted veil
        // The veil is one extra child of the decor view, and k 0 removes it.
        assertEquals(layers + 1, decor.getChildCount());
        screen.engine("deliverNpcDialog", 170, 0, "{\"k\":0}".getBytes(StandardCharsets.UTF_8));
        assertEquals(layers, decor.getChildCount());
        // Opening the "__duty__" entry straight from the context menus shows the duty menu.
        com.zalvator.game.ui.HypeContextMenus.INSTANCE.open(game, "__duty__"); // the radial's "__duty__" entry
        screen.settle(0);
        assertTrue(Screen.texts().toString(), Screen.find("Entrar de serviço") != null);
    }

    @Test
    public void vehicleAndPoliceButtonsShowBesideTheHud() throws Exception {
        SAMP game = (SAMP) screen.game();
        focus(game);
        screen.engine("deliverGarageMenu", "{\"kind\":\"radialState\",\"police\":true}".getBytes(StandardCharsets.UTF_8));
        screen.push("{\"action\":\"duty\",\"payload\":{\"police\":true}}");
        screen.engine("inventoryUpdate", "{\"items\":[{\"id\":\"phone\",\"slot\":1}]}"); // the police app needs a phone
        // Two HUD updates are sent before the buttons are checked.
        for (int i = 0; i < 2; i++) screen.engine("hudUpdate", 100, 50, 80, 70, 100, 0, 0, 1, 0, 0, 0, 8, false); // alive, in a vehicle
        assertTrue(Screen.texts().toString(), Screen.find("Abrir controles do veículo") != null);
        screen.tap("Abrir app Polícia");
        // The police button opens the phone.
        assertTrue(com.zalvator.game.ui.HypePhone.isShowing());
    }

    @Test
    public void accountInspectorOp145ShowsTheAccountWithItsTabs() throws Exception {
        screen.game();
        // Op 145 opens the account inspector, which shows the name with the underscore turned into
        // a space.
        screen.engine("deliverNpcDialog", 145, 0, "{\"id\":12,\"name\":\"Joao_Silva\",\"email\":\"joao@example.com\"}".getBytes(StandardCharsets.UTF_8));
        assertTrue(Screen.texts().toString(), Screen.find("Joao Silva") != null);
        assertTrue(Screen.texts().contains("joao@example.com"));
        screen.tap("Garagem");
        // The "Garagem" tab is one of its tabs, and opening it still shows the "Mochila" tab.
        assertTrue(Screen.texts().toString(), Screen.find("Mochila") != null);
    }
}
