/*
 * Drives more service screens of the SAMP activity. open() shows a HypeServices session whose
 * outgoing frames a lambda records in sent instead of sending. reply() builds the server's answer
 * from the last recorded frame's token and seq and delivers it through deliverNpcDialog, so it has
 * to come right after the frame it answers. Tests tap, touch or type, then check the action, value
 * and text of the newest frame, the visible texts, or HypeWorldMap's waypoint. Other tests bypass
 * the session and push phone events or deliverGarageMenu JSON straight to the game.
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

/** More world jobs through SAMP, as WorldServicesTest: a session's frames go to a recorder, the server's answers come in as the engine delivers them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land-mdpi")
public class WorldJobsTest {

    /**
     * A fresh harness per test, since JUnit 4 builds a new instance for each method.
     */
    private final Screen screen = new Screen();
    /** Frames sent: service, token, seq, action, value, text. */
    private final List<Object[]> sent = new ArrayList<>();

    @After
    public void close() {
        // Both dismissals run after every test, including tests that never opened a session.
        HypeServices.dismiss(); // the screens' objects outlive each test's activity
        com.zalvator.game.ui.HypeRequests.dismiss();
    }

    private SAMP open(int service) throws Exception {
        SAMP game = (SAMP) screen.game();
        // The recorder returns true, so the screen treats every frame as sent.
        HypeServices.INSTANCE.show(game, service, (s, t, q, a, v, x) -> { sent.add(new Object[]{s, t, q, a, v, x}); return true; });
        screen.settle(0);
        return game;
    }

    /** The server's answer to the last frame: op, the session's token, then json with that frame's seq. */
    private void reply(int op, String json) throws Exception {
        Object[] last = last();
        // Only the first "{" gets the seq, so nested objects stay as written. For example, token
        // 77 and seq 3 turn {"message":"x"} into 77, a newline, then {"seq":3,"message":"x"}.
        String body = last[1] + "\n" + json.replaceFirst("\\{", "{\"seq\":" + last[2] + ",");
        screen.engine("deliverNpcDialog", op, 0, body.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Throws IndexOutOfBoundsException while nothing has been sent yet.
     */
    private Object[] last() { return sent.get(sent.size() - 1); }

    private static String logistics(int stage, String flags) {
        // Every box starts in state 0 with six empty slots.
        String box = "{\"id\":%d,\"state\":0,\"slots\":[0,0,0,0,0,0]}";
        // The flags are spliced in raw, so the caller passes comma-separated JSON members. There
        // are three products needing 1, 2 and 3 items and three boxes with ids 0 to 2.
        return "{\"view\":\"logistics\",\"jobId\":0,\"stage\":" + stage + "," + flags + ",\"revision\":3,\"box\":0,\"received\":0,"
                + "\"invoice\":\"0a1b2c3d\",\"driver\":\"Joao_Silva\",\"products\":[{\"id\":1,\"need\":1,\"placed\":0},{\"id\":2,\"need\":2,\"placed\":0},{\"id\":3,\"need\":3,\"placed\":0}],"
                + "\"boxes\":[" + String.format(box, 0) + "," + String.format(box, 1) + "," + String.format(box, 2) + "]}";
    }

    @Test
    public void logisticsPacksLoadsDeliversAndSignsWaitingForTheServerBetween() throws Exception {
        open(40);
        reply(40, logistics(1, "\"atBench\":1,\"hand\":-1"));
        android.view.View canvas = view("LogisticsCanvas");
        screen.touch(canvas, 1600, 900, 196, 340); // the first product's shelf: into the first free slot
        assertEquals(62, last()[3]);
        // The value packs 3 above bit 8 and 1 in the low byte: 769.
        assertEquals(3 << 8 | 1, last()[4]);
        // While a frame is waiting for the server, another touch sends nothing.
        int count = sent.size();
        screen.touch(canvas, 1600, 900, 196, 340); // still waiting for the server
        assertEquals(count, sent.size());
        // An op 41 message answer ends the wait, so the same touch sends again.
        reply(41, "{\"message\":\"Fora da bancada\"}");
        screen.touch(canvas, 1600, 900, 196, 340);
        assertEquals(count + 1, sent.size());
        reply(40, logistics(1, "\"atTruck\":1,\"hand\":0")); // the sealed box in hand, at the truck
        screen.touch(view("LogisticsCanvas"), 1600, 900, 1300, 757); // "Guardar caixa no caminhão"
        // With the box in hand at the truck, the button sends action 66. At the destination it
        // sends 68, as the next steps show.
        assertEquals(66, last()[3]);
        reply(40, logistics(3, "\"atDestination\":1,\"hand\":0")); // at the shop's back door
        screen.touch(view("LogisticsCanvas"), 1600, 900, 1300, 757); // "Entregar esta caixa"
        assertEquals(68, last()[3]);
        reply(40, logistics(4, "\"atSigner\":1,\"hand\":-1"));
        screen.touch(view("LogisticsCanvas"), 1600, 900, 1300, 757); // "Assinar recebimento"
        android.view.View paper = view("HypeJobContract253");
        // Signing takes a touch on the signature line, then the first name typed on the keyboard.
        screen.touch(paper, 2168, 1080, 1084, 937); // the signature line
        screen.type("Joao");
        screen.tap("✓");
        assertEquals(69, last()[3]);
        // The sign action is 69, and it carries the typed name as its text.
        assertEquals("Joao", last()[5]);
    }

    @Test
    public void streetJobsRefuseABadQuantityOrderAndAcceptTheQuote() throws Exception {
        open(246);
        reply(246, "{\"view\":\"streetJobs\",\"mode\":\"contracts\",\"payload\":{}}");
        screen.tap("Drogas");
        int count = sent.size();
        // A quantity of 0 is refused without a frame. A quantity of 20 sends action 1 with value
        // 101 and the text "20".
        screen.type("0");
        screen.tap("Ver proposta");
        assertEquals(count, sent.size());
        screen.type("20");
        screen.tap("Ver proposta");
        assertEquals(1, last()[3]);
        assertEquals(101, last()[4]);
        assertEquals("20", last()[5]);
        reply(246, "{\"view\":\"streetJobs\",\"mode\":\"contracts\",\"payload\":{\"quote\":{\"category\":1,\"dirty\":9000,\"cost\":2000,\"profit\":5000}}}");
        // 9000 is shown with a dot as the thousands separator.
        assertTrue(Screen.texts().toString(), Screen.texts().contains("Recebe R$ 9.000 sujos"));
        screen.tap("Aceitar serviço");
        assertEquals(2, last()[3]);
        reply(246, "{\"view\":\"streetJobs\",\"mode\":\"contracts\",\"payload\":{\"contracts\":[{\"id\":4,\"category\":1,\"state\":0,\"done\":0,\"qty\":20}]}}");
        screen.tap("Retirar encomenda");
        // Picking up an order sends action 4 with the contract's id, 4.
        assertEquals(4, last()[3]);
        assertEquals(4, last()[4]);
    }

    @Test
    public void mdtRowSendsItsActionWithMinutesAndAnImpoundWaitsForThePoliceTablet() throws Exception {
        open(70);
        // Op 130 brings a police MDT page. The row's action 13 allows up to 120 minutes.
        reply(130, "{\"view\":\"police\",\"version\":1,\"page\":5,\"rows\":[{\"id\":3,\"title\":\"Joao Silva\",\"text\":\"Roubo a banco\",\"actions\":[{\"label\":\"Prender\",\"action\":13,\"max\":120}]}]}");
        screen.tap("Joao Silva");
        screen.tap("Prender");
        screen.tap("Confirmar");
        assertEquals(13, last()[3]);
        assertEquals(3, last()[4]);
        // With the amount left unchanged, confirming sends "60" as the minutes and the row id 3 as
        // the value.
        assertEquals("60", last()[5]);
        reply(131, "{\"message\":\"Sem permissão\"}");
        assertTrue(Screen.texts().toString(), Screen.texts().contains("Sem permissão"));
        // The impound push stays pending through cancel and Início, and shows once the org view
        // arrives on op 130. Confirming it sends action 12 with vehicle 44.
        screen.push("{\"action\":\"mdtImpound\",\"vehicle\":44,\"plate\":\"ABC1D23\"}");
        screen.tap("Cancelar");
        screen.tap("Início");
        reply(130, "{\"view\":\"org\",\"kind\":1,\"name\":\"Policia Militar\",\"members\":[]}");
        assertTrue(Screen.texts().toString(), Screen.find("APREENDER VEÍCULO ABC1D23") != null);
        screen.tap("Confirmar");
        assertEquals(12, last()[3]);
        assertEquals(44, last()[4]);
    }

    @Test
    public void jailCountdownAndRadarReadingShowFromPhonePush() throws Exception {
        screen.game();
        screen.push("{\"action\":\"jailHud\",\"seconds\":90,\"reason\":\"Roubo\"}");
        // Ninety seconds reads 01:30. A later push of 0 seconds removes the "PRESO" line.
        assertTrue(Screen.texts().toString(), Screen.find("PRESO · Roubo\n01:") != null); // 01:30, then a second less each second
        screen.push("{\"action\":\"dispatchRadar\",\"speed\":120,\"limit\":80,\"plate\":\"ABC1D23\"}");
        assertTrue(Screen.texts().toString(), Screen.texts().contains("Radar · 120 km/h (limite 80)"));
        screen.push("{\"action\":\"jailHud\",\"seconds\":0}");
        assertTrue(Screen.texts().toString(), Screen.find("PRESO") == null);
    }

    @Test
    public void anAcceptedRequestOpensTheIdentityCardOnOp83() throws Exception {
        SAMP game = (SAMP) screen.game();
        ((org.robolectric.shadows.ShadowViewRootImpl) org.robolectric.shadow.api.Shadow.extract(game.getWindow().getDecorView().getViewRootImpl())).callWindowFocusChanged(true);
        screen.settle(0);
        // Op 80 carries the request token 901 before the JSON. Op 83 answers with the same 901,
        // then the card's fields one per line.
        screen.engine("deliverNpcDialog", 80, 0, "901\n{\"title\":\"Ana_Lima\",\"message\":\"quer ver seu RG\",\"duration\":10}".getBytes(StandardCharsets.UTF_8));
        screen.tap("Y · Aceitar");
        screen.engine("deliverNpcDialog", 83, 0, "901\nJoao_Silva\n12\nBR\nBrasileira\n0\nJoao Silva\n01/01/2026\n1".getBytes(StandardCharsets.UTF_8));
        assertTrue(Screen.texts().toString(), Screen.texts().contains("Joao Silva") && Screen.texts().contains("Brasileira"));
    }
    @Test
    public void dealerCustomColourSnapsToTheNearestGameColourAndDetailsShowTheSpecs() throws Exception {
        open(60);
        String cars = "{\"view\":\"dealer\",\"cash\":90000,\"cars\":[{\"id\":411,\"model\":411,\"name\":\"Infernus\",\"price\":80000,\"stock\":2,\"seats\":2,\"trunk\":300}],\"owned\":[]";
        reply(60, cars + "}");
        screen.tap("Abrir prévia do modelo 411");
        reply(60, cars + ",\"selected\":411,\"color\":1}");
        screen.tap("Outra cor");
        android.view.View wheel = view("HypeColorPickerView");
        // The touch uses the wheel's own size, so (1, 1) is its top-left corner.
        screen.touch(wheel, wheel.getWidth(), wheel.getHeight(), 1, 1); // the wheel's top left: pure red
        screen.tap("Aplicar cor");
        assertEquals(1, last()[3]);
        assertEquals(411, last()[4]);
        // The colour sent is the game colour index, as a string.
        assertEquals("3", last()[5]); // the game colour nearest to red
        reply(60, cars + ",\"selected\":411,\"color\":3}");
        screen.tap("Detalhes");
        assertTrue(Screen.texts().toString(), Screen.texts().contains("INFORMAÇÕES") && Screen.texts().contains("300 kg"));
    }
    @Test
    public void vehicleKeysWaitForTheServerAfterGivingAndOfferToTakeThemBack() throws Exception {
        screen.game();
        String keys = "{\"kind\":\"chaves\",\"st\":\"open\",\"veh\":12,\"plate\":\"ABC1D23\",\"mode\":1,";
        screen.engine("deliverGarageMenu", (keys + "\"vip\":0}").getBytes(StandardCharsets.UTF_8));
        // With vip 0, the keys screen shows only the VIP notice.
        assertTrue(Screen.texts().toString(), Screen.texts().contains("So jogadores com VIP ativo podem dividir a chave do veiculo."));
        screen.engine("deliverGarageMenu", (keys + "\"vip\":1,\"near\":[{\"p\":3,\"id\":3,\"n\":\"Ana_Lima\"}]}").getBytes(StandardCharsets.UTF_8));
        screen.tap("Dar chave");
        // Giving a key waits for the server. The next state, carrying gid and guest, shows the
        // guest with the underscore turned into a space and the option to take the key back.
        assertTrue(Screen.texts().toString(), Screen.texts().contains("Aguardando confirmacao do servidor..."));
        screen.engine("deliverGarageMenu", (keys + "\"vip\":1,\"gid\":3,\"guest\":\"Ana_Lima\"}").getBytes(StandardCharsets.UTF_8));
        assertTrue(Screen.texts().toString(), Screen.texts().contains("Ana Lima  [3]") && Screen.find("Tirar chave") != null);
        screen.tap("×");
    }

    @Test
    public void raceRouteMarksItsFinishOnTheMapAndLeavingTheRaceClearsIt() throws Exception {
        screen.game();
        // "p" holds 20 numbers. The waypoint takes 1500.5, the first of the second group of ten,
        // as the finish.
        screen.engine("deliverGarageMenu", "{\"kind\":\"racha\",\"st\":\"rota\",\"t\":2,\"i\":0,\"p\":[100,200,13,0,0,0,0,0,0,0,1500.5,-1600,13,0,0,0,0,0,0,0]}".getBytes(StandardCharsets.UTF_8));
        assertTrue(com.zalvator.game.ui.HypeWorldMap.hasWaypoint);
        assertEquals(1500.5f, com.zalvator.game.ui.HypeWorldMap.wpX, 0f);
        // The "off" state clears the waypoint the route set.
        screen.engine("deliverGarageMenu", "{\"kind\":\"racha\",\"st\":\"off\"}".getBytes(StandardCharsets.UTF_8));
        assertTrue(!com.zalvator.game.ui.HypeWorldMap.hasWaypoint);
    }
    @Test
    public void perimetersPushedByDispatchRedrawTheOpenPoliceApp() throws Exception {
        SAMP game = (SAMP) screen.game();
        ((org.robolectric.shadows.ShadowViewRootImpl) org.robolectric.shadow.api.Shadow.extract(game.getWindow().getDecorView().getViewRootImpl())).callWindowFocusChanged(true);
        // The same setup as in WorldServicesTest: police state, duty, a phone in slot 1, then two
        // HUD updates, before the police app button is tapped.
        screen.engine("deliverGarageMenu", "{\"kind\":\"radialState\",\"police\":true}".getBytes(StandardCharsets.UTF_8));
        screen.push("{\"action\":\"duty\",\"payload\":{\"police\":true}}");
        screen.engine("inventoryUpdate", "{\"items\":[{\"id\":\"phone\",\"slot\":1}]}");
        for (int i = 0; i < 2; i++) screen.engine("hudUpdate", 100, 50, 80, 70, 100, 0, 0, 1, 0, 0, 0, 8, false);
        screen.tap("Abrir app Polícia");
        assertTrue(Screen.texts().toString(), Screen.texts().contains("Nenhum perímetro ativo."));
        screen.push("{\"action\":\"dispatchPerims\",\"police\":1,\"presets\":[\"Banco\"],\"list\":[{\"id\":2,\"name\":\"Banco Central\",\"r\":100,\"by\":\"Joao_Silva\",\"left\":300}]}");
        // r 100 reads "Raio 100 m", the underscore in "by" becomes a space, and left 300 seconds
        // reads "5 min".
        assertTrue(Screen.texts().toString(), Screen.texts().contains("Banco Central") && Screen.texts().contains("Raio 100 m · por Joao Silva · 5 min"));
    }
    /** Draws a canvas view and taps the centre of its rectangle named (the map's cards and buttons are drawn, not views). */
    private void tapRect(android.view.View v, String name, int index) throws Exception {
        // The view is drawn first so its rectangle fields are filled before they are read.
        v.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(v.getWidth(), v.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
        java.lang.reflect.Field f = v.getClass().getDeclaredField(name);
        f.setAccessible(true);
        Object o = f.get(v);
        // An array field is indexed, and a single RectF field is used as is.
        android.graphics.RectF r = (android.graphics.RectF) (o instanceof Object[] ? ((Object[]) o)[index] : o);
        long t = android.os.SystemClock.uptimeMillis();
        // Actions 0 and 1 are MotionEvent.ACTION_DOWN and ACTION_UP, sent with the same timestamp
        // at the rectangle's centre.
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, 0, r.centerX(), r.centerY(), 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, 1, r.centerX(), r.centerY(), 0));
        screen.settle(0);
    }

    @Test
    public void raceAppFromTheF1MenuMarksTheStartOnTheGps() throws Exception {
        open(180);
        reply(180, "{\"view\":\"f1\",\"page\":24}");
        screen.tap("F1: Servidor");
        screen.tap("F1: Racha");
        android.view.View map = view("RachaMapView");
        tapRect(map, "listRect", 0); // the first route's card
        tapRect(map, "gps", 0); // "MARCAR GPS"
        assertTrue(com.zalvator.game.ui.HypeWorldMap.hasWaypoint);
        // The waypoint is the first route's start as the F1 race app holds it.
        assertEquals(1500f, com.zalvator.game.ui.HypeWorldMap.wpX, 0f);
        assertEquals(-2450f, com.zalvator.game.ui.HypeWorldMap.wpY, 0f);
    }
}
