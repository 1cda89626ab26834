/*
 * Robolectric tests that drive the in-game phone through the Screen harness and check its visible
 * text and shared app state. phone() starts the game activity and can mark the account's first-run
 * setup as done. It then opens the phone with engine op 72 and pushes a loadData payload carrying
 * that account's contacts and chats. online() also starts the game services and signs in a fresh
 * Google account first, which the HTTP-backed apps need. Call and voicemail tests act as a second
 * player by calling the phone service over HTTP with that player's ID token. After each test,
 * HypePhone.onHostPause runs.
 */
package com.zalvator.game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.rockstargames.oswrapper.GameThread;
import com.zalvator.game.SAMP;
import com.zalvator.harness.Screen;
import com.zalvator.harness.Services;
import com.zalvator.launcher.auth.HypeGoogleAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.signin.GoogleAccounts;

/** The phone's jobs, entered through SAMP as the engine joins the phone: op 72 opens it, phonePush feeds it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land-mdpi")
public class HypePhoneTest {
    /**
     * The %d is filled with the account number. Chat 11 (app 0) is the one WhatsApp lists as
     * Bruno. Chat 12 (app 2) is the one chatWith("5500004", 2) opens, showing "SMS oi".
     */
    private static final String CHATS = "{\"action\":\"loadData\",\"payload\":{\"account\":{\"id\":%d,\"name\":\"Ana_Silva\",\"phone\":\"5500003\"},"
            + "\"contacts\":[{\"phone\":\"5500004\",\"name\":\"Bruno\"}],\"chats\":[{\"id\":11,\"app\":0,\"name\":\"Bruno\",\"phone\":\"5500004\","
            + "\"messages\":[{\"id\":1,\"ts\":1700000000,\"text\":\"Oi Ana\",\"sender\":4}]},{\"id\":12,\"app\":2,\"name\":\"Bruno\",\"phone\":\"5500004\","
            + "\"messages\":[{\"id\":2,\"ts\":1700000000,\"text\":\"SMS oi\",\"sender\":4}]}]}}";
    /**
     * JUnit builds a new instance per test, so each test gets its own harness.
     */
    private final Screen s = new Screen();

    /**
     * The order matters: the game activity must exist before the engine opens the phone. Setup is
     * marked done before op 72, so the phone opens past its first-run screens.
     */
    private void phone(int acc, boolean setupDone) throws Exception {
        Activity a = s.game();
        // The flag lives in a preferences file named after the account number. With setupDone
        // false, the setup flow shows, as openSetupLockAndControlCentre walks through it.
        if (setupDone) a.getSharedPreferences("hype_phone_" + acc, 0).edit().putBoolean("setup_done_v1", true).commit();
        // Op 72 on the NPC-dialog channel, with an empty payload, is how the engine opens the
        // phone.
        s.engine("deliverNpcDialog", 72, 0, new byte[0]);
        // loadData arrives after the phone is open and fills the account, contacts and chats.
        s.push(String.format(CHATS, acc));
    }

    /** The phone's HTTP apps need a signed-in account and the game-services stand-in. */
    private void online(int acc) throws Exception {
        // The game services must be up before the Google account is persisted and any HTTP app is
        // launched.
        Services.up();
        // The nanoTime suffix gives a new account address on every call, so one test's server-side
        // data never meets another's.
        GoogleAccounts.pick("p" + System.nanoTime() + "@example.com");
        HypeGoogleAuth.persistGoogleAccount(RuntimeEnvironment.getApplication(), GoogleAccounts.current());
        phone(acc, true);
    }

    /**
     * Opens the app by its name and gives it 400 ms of app time to build its screen.
     */
    private void launch(String app) { HypePhone.INSTANCE.launchApp(app); s.settle(400); }

    /**
     * Finds the edit field by its hint and replaces its text; no key events are sent.
     */
    private void field(String hint, String value) { Screen.field(hint).setText(value); }

    /**
     * Depth-first search for the first shown icon of the given kind; returns null when none is
     * shown. Callers click the icon's parent for phone and backspace, since the click handler sits
     * on the parent.
     */
    private static View icon(View v, String kind) {
        if (v instanceof HypePhoneIcons.Icon && ((HypePhoneIcons.Icon) v).getKind().equals(kind) && v.isShown()) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { View f = icon(((ViewGroup) v).getChildAt(i), kind); if (f != null) return f; }
        return null;
    }

    /**
     * The setup sequence goes like this. Entering code 1234 and then 4321 is refused. Entering
     * 1234 twice is accepted, then the optional step is skipped and setup continues. Reopening
     * with op 72 leads to the lock screen, which refuses 1111 and accepts 1234.
     */
    @Test public void openSetupLockAndControlCentre() throws Exception {
        phone(21, false);
        s.taps("Português (Brasil)", "1", "2", "3", "4", "4", "3", "2", "1");
        s.see("Os códigos não são iguais");
        s.taps("1", "2", "3", "4", "1", "2", "3", "4", "Agora não", "Continuar");
        s.swipeUp("Deslize para cima para desbloquear");
        s.see("Calculadora");
        HypePhone.close();
        s.settle(400);
        assertFalse(HypePhone.isShowing());
        s.engine("deliverNpcDialog", 72, 0, new byte[0]);
        s.swipeUp("Deslize para cima para desbloquear");
        s.taps("1", "1", "1", "1");
        s.see("Código incorreto");
        s.taps("1", "2", "3", "4");
        s.see("Calculadora");
        HypePhoneShell.INSTANCE.controls(HypePhone.INSTANCE.activity());
        s.settle(300);
        s.taps("Modo avião");
        assertTrue(HypePhoneSettings.INSTANCE.airplane());
        // Airplane mode lives on a singleton, so it is switched back off to keep it from carrying
        // into later tests.
        HypePhoneSettings.INSTANCE.setAirplane(false);
    }

    @Test public void dialerRefusesAnInvalidNumber() throws Exception {
        phone(22, true);
        launch("Telefone");
        // A three-digit number is too short, so calling it shows the invalid-number message.
        s.taps("Teclado", "1", "2", "3");
        ((View) icon(HypePhone.INSTANCE.screenView(), "phone").getParent()).performClick();
        s.see("Número inválido");
    }

    @Test public void whatsAppSendsAndShowsAPixCard() throws Exception {
        phone(23, true);
        launch("WhatsApp");
        s.taps("Bruno");
        field("Mensagem", "Olá Bruno");
        s.taps("Enviar");
        // A sent message clears the input field.
        assertEquals("", Screen.field("Mensagem").getText().toString());
        // A money message with the url "pix|2500|0" renders as a received-money card showing R$
        // 2.500.
        s.push("{\"action\":\"receiveMessage\",\"payload\":{\"chatId\":11,\"message\":{\"id\":5,\"ts\":1700000100,\"text\":\"Pix\",\"sender\":4,\"senderName\":\"Bruno\",\"type\":\"money\",\"url\":\"pix|2500|0\"}}}");
        s.see("Você recebeu");
        s.see("R$ 2.500");
    }

    @Test public void smsContactsAndBluetoothShare() throws Exception {
        phone(24, true);
        // App 2 selects the SMS chat (id 12) for that number rather than the WhatsApp one.
        HypePhone.INSTANCE.chatWith("5500004", 2);
        s.see("SMS oi");
        launch("Contatos");
        s.taps("Novo contato");
        // A three-digit number is refused here too, as in the dialer.
        field("Número", "123");
        s.taps("Continuar");
        s.see("Número inválido");
        // Opening Bluetooth with an empty argument, then pushing a nearby player named
        // Carlos_Souza, lists him as "Carlos Souza" with the underscore shown as a space.
        HypePhoneBt.INSTANCE.open("");
        s.push("{\"action\":\"btNearby\",\"payload\":{\"items\":[{\"id\":9,\"name\":\"Carlos_Souza\"}]}}");
        s.taps("Carlos Souza");
        s.see("Enviando para Carlos Souza…");
        // The btOffer push makes the phone offer to save the contact. Saving stores the spaced
        // name under the offered number.
        s.push("{\"action\":\"btOffer\",\"payload\":{\"from\":9,\"phone\":\"550000009\",\"name\":\"Carlos_Souza\"}}");
        s.taps("Salvar");
        assertEquals("Carlos Souza", HypePhone.INSTANCE.getContacts().get("550000009"));
    }

    @Test public void calculatorShowsErrorOnDivisionByZero() throws Exception {
        phone(25, true);
        launch("Calculadora");
        // Dividing by zero shows "Erro" rather than a number.
        s.taps("8", "÷", "0", "=");
        s.see("Erro");
    }

    @Test public void galleryGetsAScreenshotAndMapsNeedAPosition() throws Exception {
        phone(26, true);
        launch("Mapa");
        // No position has reached the phone in this test, so saving the current spot is refused.
        s.taps("Salvar onde estou");
        s.see("Posição indisponível agora");
        s.taps("Capturar tela do telefone");
        // A single screenshot adds exactly one photo, so the gallery below is no longer empty.
        assertEquals(1, HypePhone.INSTANCE.photos(HypePhone.INSTANCE.activity()).size());
        launch("Galeria");
        assertFalse(Screen.texts().toString().contains("Nenhuma foto"));
    }

    @Test public void bankRefusesATransferAboveTheBalanceAnd190NeedsADescription() throws Exception {
        phone(27, true);
        // The balance is pushed before Banco opens, so the app shows R$ 100 straight away.
        s.push("{\"action\":\"bank\",\"payload\":{\"saldo\":100}}");
        launch("Banco");
        s.see("R$ 100");
        field("Número ou chave Pix", "5500004");
        field("Valor (R$)", "500");
        // A transfer of 500 against a balance of 100 is refused on the phone, with no server round
        // trip.
        s.taps("Transferir");
        s.see("Saldo insuficiente no banco");
        launch("190");
        // The 190 app refuses a report with an empty description.
        s.taps("Enviar ocorrência");
        s.see("Descreva a ocorrência");
    }

    @Test public void settingsNumberPurchaseAndNotifications() throws Exception {
        phone(28, true);
        launch("Ajustes");
        s.taps("Sons", "Digital");
        // "Digital" is stored as tone index 3.
        assertEquals(3, HypePhoneRing.INSTANCE.tone(HypePhone.INSTANCE.activity()));
        s.taps("‹ Ajustes", "Meu número");
        field("Novo número (9 dígitos)", "123456789");
        field("Repita o número", "123456780");
        // Different first and repeated numbers are refused. Matching ones leave the purchase
        // waiting until numberResult arrives.
        s.taps("Comprar número");
        s.see("Os números não são iguais");
        field("Repita o número", "123456789");
        s.taps("Comprar número");
        s.see("Aguardando confirmação…");
        s.push("{\"action\":\"numberResult\",\"payload\":{\"ok\":true,\"phone\":\"123456789\"}}");
        s.see("Número comprado: ");
        // With the home screen showing, an incoming chat message becomes a notification and counts
        // as one unread.
        HypePhone.INSTANCE.home();
        s.push("{\"action\":\"receiveMessage\",\"payload\":{\"chatId\":11,\"message\":{\"id\":6,\"ts\":1700000200,\"text\":\"Oi de novo\",\"sender\":4}}}");
        s.see("Oi de novo");
        assertEquals(1, HypePhoneNotify.INSTANCE.unread());
    }

    @Test public void instagramRefusesABadUsernameThenOpensTheFeed() throws Exception {
        online(31);
        launch("Instagram");
        // waitFor rather than see, since the register screen appears only after an HTTP round
        // trip.
        s.waitFor("Cadastrar");
        // A name with a space and a "!" is refused, and the error is set on the field.
        field("Nome de usuário", "Ana Silva!");
        s.taps("Cadastrar");
        assertNotNull(Screen.field("Nome de usuário").getError());
        // A number suffix makes a fresh, valid username, which opens the still-empty feed.
        field("Nome de usuário", "ana" + System.nanoTime() % 100000);
        s.taps("Cadastrar");
        s.waitFor("Ainda não há publicações na cidade");
    }

    @Test public void spotifyFindsATrackThroughTheMusicSearch() throws Exception {
        online(32);
        launch("Spotify");
        s.taps("Buscar");
        // Typing "Noite" runs the music search, which must find "Noite na Orla".
        field("O que você quer ouvir?", "Noite");
        s.waitFor("Noite na Orla");
    }

    @Test public void foodUberAndMarketplace() throws Exception {
        online(33);
        // iFood and Uber show their local content at once; Marketplace waits for its server reply.
        launch("iFood");
        s.taps("Burger Shot");
        s.see("Burger Bacon");
        launch("Uber");
        s.taps("Aeroporto de Los Santos");
        s.see("Solicitar corrida");
        launch("Marketplace");
        s.waitFor("Nenhum anúncio ainda");
    }

    @Test public void deepWebFamilyAndBaile() throws Exception {
        phone(34, true);
        launch("Deep Web");
        s.taps("Contato de Família");
        // An error in the familyContracts payload is shown as the app's message.
        s.push("{\"action\":\"familyContracts\",\"payload\":{\"error\":\"Sua família não tem contratos\"}}");
        s.see("Sua família não tem contratos");
        // Baile opens on the phone's activity, and the baileState push lists its sites by name.
        HypeBaile.open(HypePhone.INSTANCE.activity()); // the radial's "__baile__" leaf
        s.settle(500);
        s.push("{\"action\":\"baileState\",\"payload\":{\"ready\":1,\"sites\":[{\"site\":2,\"name\":\"Paredão da Praça\",\"playing\":1,\"volume\":60}]}}");
        s.see("Paredão da Praça");
    }

    // ── calls and voicemail, against the stand-in's phone service (another player is a second account) ──

    /** The game leaves the foreground after each test, as SAMP.onPause tells the phone (its call poll stops). */
    @org.junit.After public void leaveGame() { HypePhone.onHostPause(); }

    /** The stand-in's phone number for a Google account (it numbers characters on first sight). */
    private String number(String googleId) throws Exception {
        // The services write their character numbering to this file. The directory comes from a
        // system property, with target/services as the default. Entries are keyed "google:" plus
        // the Google id.
        java.io.File f = new java.io.File(System.getProperty("stubs.services.data", "target/services"), "phone/characters.json");
        // Polls up to 100 rounds of 50 ms real sleep plus 100 ms app time, until the file names
        // this account. The services number a character only once it is seen.
        for (int i = 0; i < 100 && !(f.isFile() && new String(java.nio.file.Files.readAllBytes(f.toPath())).contains(googleId)); i++) { Thread.sleep(50); s.settle(100); }
        String t = new String(java.nio.file.Files.readAllBytes(f.toPath()));
        return new org.json.JSONObject(t).getJSONObject("google:" + googleId).getString("phone");
    }

    /** Waits, in the app's time and the services' real time, for text to show. */
    private void until(String text) throws Exception {
        // Polls up to 100 rounds, sleeping 50 ms of real time and settling 150 ms of app time each
        // round. see() then fails with a clear message if the text never came.
        for (int i = 0; i < 100 && Screen.texts().stream().noneMatch(t -> t.contains(text)); i++) { Thread.sleep(50); s.settle(150); }
        s.see(text);
    }

    /** Another player's phone talking to the stand-in (GET without a body). */
    private static org.json.JSONObject other(String path, String[] player, byte[] body, String type) throws Exception {
        // The second player's requests carry only its ID token, not the signed-in account's.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("https://api.example/api/phone/" + path).openConnection();
        c.setRequestProperty("X-Google-Id-Token", player[1]);
        // Writing a body turns the request into a POST. With no body it stays a GET, which reads
        // that player's state.
        if (body != null) { c.setDoOutput(true); c.setRequestProperty("Content-Type", type); c.getOutputStream().write(body); }
        // getInputStream throws on an error status, so a refused request fails the test right
        // here.
        return new org.json.JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
    }

    private static org.json.JSONObject other(String path, String[] player, String json) throws Exception {
        // A null json means a GET; otherwise the JSON is sent as UTF-8.
        return other(path, player, json == null ? null : json.getBytes("UTF-8"), "application/json");
    }

    /** A second player's Google id and ID token. */
    private static String[] otherPlayer() throws Exception {
        // The "9" prefix plus nanoTime gives each call a new id, and the token is minted for that
        // id.
        String id = "9" + System.nanoTime();
        return new String[] {id, stubs.services.IdTokens.mint(id, id + "@example.com", "Outro")};
    }

    /** The round call button above its label, as a finger presses it. */
    private void press(String label) {
        ((ViewGroup) Screen.find(label).getParent()).getChildAt(0).performClick();
        // The round button is the first child of the label's parent. After the click, 200 ms
        // settle.
        s.settle(200);
    }

    @Test public void incomingCallIsAnsweredMutedPutOnSpeakerAndHungUp() throws Exception {
        online(41);
        // Answering and muting need the microphone permission, which is granted to the app here.
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        String mine = number(GoogleAccounts.current().getId());
        String[] caller = otherPlayer();
        // The caller starts a call to this account's number, so the phone rings with "Atender".
        other("call", caller, "{\"op\":\"start\",\"phone\":\"" + mine + "\"}");
        until("Atender");
        press("Atender");
        until("Silenciar");
        s.taps("Silenciar", "Viva-voz");
        s.see("Ativar som");
        // After the taps, the speaker flag on HypePhoneCalls reads false.
        assertFalse(HypePhoneCalls.INSTANCE.getSpeaker());
        press("Encerrar");
        launch("Telefone");
        s.taps("Recentes");
        // A received call lasting zero minutes and zero seconds is logged as "Recebida · 0:0".
        s.see("Recebida · 0:0");
        // Hanging up reaches the caller's side through the service. The loop polls up to 20 times,
        // 250 ms apart, until the caller's state reads idle.
        for (int i = 0; i < 20 && !"idle".equals(other("call", caller, null).getString("state")); i++) s.settle(250);
        assertEquals("idle", other("call", caller, null).getString("state"));
    }

    @Test public void voicemailFromAnotherPlayerIsListedPlayedAndDeleted() throws Exception {
        online(42);
        String mine = number(GoogleAccounts.current().getId());
        String[] caller = otherPlayer();
        // The upload returns a media id. The voicemail cites that id and claims 4 seconds, which
        // the list then shows as 0:04.
        long media = other("media", caller, "recado".getBytes("UTF-8"), "audio/mp4").getLong("id");
        other("voicemail", caller, "{\"op\":\"leave\",\"phone\":\"" + mine + "\",\"media\":" + media + ",\"seconds\":4}");
        // the device's media player streams the URL the stand-in hands out as a 4 s clip (others it refuses)
        String url = other("voicemail", new String[] {null, GoogleAccounts.current().getIdToken()}, null).getJSONArray("items").getJSONObject(0).getString("url");
        // The media player shadow can prepare a source only once it is registered; 4000 ms matches
        // the clip's length.
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(url), new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(4000, 0));
        java.util.List<android.media.MediaPlayer> players = new java.util.ArrayList<>();
        // Every player the app creates is recorded, so the test can ask the first one whether it
        // plays.
        org.robolectric.shadows.ShadowMediaPlayer.setCreateListener((p, shadow) -> players.add(p));
        launch("Telefone");
        s.taps("Correio de voz");
        until("0:04");
        icon(HypePhone.INSTANCE.screenView(), "play").performClick();
        s.settle(300);
        assertTrue(players.get(0).isPlaying());
        assertNotNull(icon(HypePhone.INSTANCE.screenView(), "pause"));
        // 4500 ms is longer than the 4000 ms clip, so playback completes and the pause icon turns
        // back to play.
        s.settle(4500); // the clip plays out
        assertNotNull(icon(HypePhone.INSTANCE.screenView(), "play"));
        // Deleting asks for confirmation before the service removes the message.
        icon(HypePhone.INSTANCE.screenView(), "trash").performClick();
        s.taps("Apagar");
        until("Recado apagado");
        s.see("Nenhum recado.");
    }

    @Test public void unansweredCallOffersAVoicemailThatIsRecordedAndSent() throws Exception {
        online(43);
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        String[] callee = otherPlayer();
        // The callee's GET makes the services see it, so it gets a number that number() can then
        // read.
        other("call", callee, null);
        String theirs = number(callee[0]);
        launch("Telefone");
        s.taps("Teclado");
        // The callee's number is typed one digit at a time on the dial pad.
        for (char d : theirs.toCharArray()) s.taps(String.valueOf(d));
        ((View) icon(HypePhone.INSTANCE.screenView(), "phone").getParent()).performClick();
        until("Chamando…");
        // The callee ends the ringing call by the id in its own call state. The caller's phone
        // treats that as unanswered and offers to record a message.
        other("call", callee, "{\"op\":\"end\",\"id\":\"" + other("call", callee, null).getString("id") + "\"}"); // declined
        until("Gravar recado");
        s.taps("Gravar recado");
        // the device's microphone: sound reaches the file the recorder was given
        java.lang.reflect.Field out = HypePhoneWa.Voice.class.getDeclaredField("file");
        out.setAccessible(true);
        java.nio.file.Files.write(((java.io.File) out.get(null)).toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        s.settle(1500);
        s.taps("Parar e enviar");
        until("Recado enviado");
        // The callee's voicemail list now holds exactly the one recorded message.
        assertEquals(1, other("voicemail", callee, null).getJSONArray("items").length());
        launch("Telefone");
        s.taps("Teclado");
        ((View) icon(HypePhone.INSTANCE.screenView(), "backspace").getParent()).performLongClick(); // the typed number is cleared
    }

    @Test public void photoReceivedInWhatsAppIsSavedToTheGallery() throws Exception {
        online(46);
        // A 16×16 JPEG is built in the JVM with ImageIO, so the phone gets a real image to fetch.
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(16, 16, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        String url = other("media", otherPlayer(), jpeg.toByteArray(), "image/jpeg").getString("url");
        // An image message points at the URL the upload returned.
        s.push("{\"action\":\"receiveMessage\",\"payload\":{\"chatId\":11,\"message\":{\"id\":8,\"ts\":1700000400,\"text\":\"\",\"sender\":4,\"type\":\"image\",\"url\":\"" + url + "\"}}}");
        launch("WhatsApp");
        s.taps("Bruno");
        // A long press on the shown photo saves it, adding exactly one photo to the gallery.
        photo(HypePhone.INSTANCE.screenView()).performLongClick();
        until("Foto salva na Galeria");
        assertEquals(1, HypePhone.INSTANCE.photos(HypePhone.INSTANCE.activity()).size());
    }

    /**
     * Same search as icon(), but for the first shown photo view.
     */
    private static View photo(View v) {
        if (v instanceof HypePhonePhotoView && v.isShown()) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { View f = photo(((ViewGroup) v).getChildAt(i)); if (f != null) return f; }
        return null;
    }

    @Test public void phoneOpensByKeyKAndThePoliceShortcut() throws Exception {
        phone(44, true);
        Activity game = s.top();
        // A HUD update must reach the game before keys are sent.
        s.engine("hudUpdate", 90, 50, 80, 70, 100, 87, 60, 1, 3, 1, 1, 8, false);
        game.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_K));
        s.settle(400);
        // The first K press after that leaves the phone closed; the second one opens it.
        assertFalse(HypePhone.isShowing());
        game.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_K));
        s.settle(400);
        assertTrue(HypePhone.isShowing());
        HypePhone.close();
        s.settle(400);
        // The radial state marks the player as police on the garage-menu channel, and the duty
        // push puts the player on duty.
        s.engine("deliverGarageMenu", "{\"kind\":\"radialState\",\"police\":true}".getBytes("UTF-8"));
        s.push("{\"action\":\"duty\",\"payload\":{\"police\":true}}");
        // the device gives the game's window focus; the HUD's next update shows the shortcut
        ((org.robolectric.shadows.ShadowViewRootImpl) org.robolectric.shadow.api.Shadow.extract(game.getWindow().getDecorView().getViewRootImpl())).callWindowFocusChanged(true);
        // With window focus given, this HUD update is what shows the police shortcut.
        s.engine("hudUpdate", 90, 50, 80, 70, 100, 87, 60, 1, 3, 1, 1, 8, false);
        s.taps("Abrir app Polícia");
        assertTrue(HypePhone.isShowing());
        // The shortcut opens the phone straight into the police-operations app.
        assertEquals("police-operations", HypePhoneApps.INSTANCE.getCurrentApp());
    }

    @Test public void clockCalendarRemindersNotesAndTheAppStore() throws Exception {
        phone(29, true);
        launch("Relógio");
        s.taps("Novo alarme", "Salvar");
        // A new alarm saved with its defaults is 24 hours away, so only the leading "2" is
        // checked.
        s.see("Alarme em 2");                                    // 24 h, or 23 h 59 min once the minute turns
        s.taps("Cronômetro", "Iniciar");
        s.see("Volta");
        launch("Calendário");
        s.taps("Toque para adicionar à sua agenda.");
        field("Escreva os compromissos do dia", "Dentista às 15h");
        s.taps("Salvar");
        s.see("Dentista às 15h");
        launch("Lembretes");
        s.taps("Novo lembrete", "Salvar");
        s.see("Escreva o lembrete");
        field("O que você precisa lembrar?", "Pagar o IPVA");
        s.taps("Salvar");
        s.see("Pagar o IPVA");
        launch("Notas");
        s.taps("＋");
        field("Escreva sua nota", "Lista\npão e leite");
        s.taps("‹ Notas");
        s.see("pão e leite");
        launch("Play Store");
        ((ViewGroup) Screen.find("Calculadora").getParent()).getChildAt(2).performClick(); // its ABRIR
        // Tapping ABRIR on the Calculadora row switches the current app to calc.
        s.settle(400);
        assertEquals("calc", HypePhoneApps.INSTANCE.getCurrentApp());
    }

    @Test public void runningStopwatchCounts() throws Exception {
        phone(50, true);
        launch("Relógio");
        s.taps("Cronômetro", "Iniciar");
        s.settle(1500);
        assertFalse(Screen.texts().contains("00:00,00"));
    }

    @Test public void checkingAReminderDoesNotNotifyAnotherOneAgain() throws Exception {
        phone(51, true);
        // Reminder a is due at 1000 and b at 0, and neither has been notified yet.
        HypePhone.INSTANCE.activity().getSharedPreferences("hype_phone_51", 0).edit().putString("ios_reminders",
                "[{\"id\":\"a\",\"text\":\"Pagar o IPVA\",\"done\":false,\"due\":1000,\"notified\":false},"
                + "{\"id\":\"b\",\"text\":\"Comprar pão\",\"done\":false,\"due\":0,\"notified\":false}]").commit();
        launch("Lembretes");
        // Settles up to 200 × 250 ms of app time, waiting for the periodic check to notify "Pagar
        // o IPVA".
        for (int i = 0; i < 200 && notes("Pagar o IPVA") == 0; i++) s.settle(250); // the 15 s check notifies the due one while the list is open
        assertEquals(1, notes("Pagar o IPVA"));
        ((ViewGroup) Screen.find("Comprar pão").getParent().getParent()).getChildAt(0).performClick();
        long t = android.os.SystemClock.uptimeMillis();
        while (android.os.SystemClock.uptimeMillis() - t < 16000) s.settle(500); // the next check
        assertEquals(1, notes("Pagar o IPVA"));
    }

    private static long notes(String body) {
        // Flattens the notification groups and counts the ones whose body equals the text.
        return HypePhoneNotify.INSTANCE.grouped().stream().flatMap(java.util.List::stream).filter(n -> n.getBody().equals(body)).count();
    }

    @Test public void cameraPhotoIsEditedAndSetAsWallpaper() throws Exception {
        phone(30, true);
        launch("Câmera");
        s.taps("Tirar foto");
        s.see("Foto salva");
        launch("Galeria");
        // "ph_" matches the first photo by the start of its name.
        s.taps("ph_");
        s.taps("Editar", "P&B", "Quadrado");
        field("Legenda", "Praia");
        s.taps("Salvar");
        s.see("Foto editada salva");
        // Editing saves a new photo rather than replacing the original, so the count becomes 2.
        assertEquals(2, HypePhone.INSTANCE.photos(HypePhone.INSTANCE.activity()).size());
        s.taps("ph_", "Papel de parede", "Ambas");
        s.see("Papel de parede definido");
    }

    @Test public void samuRefusesAShortDescriptionAndTheMechanicSendsAQuote() throws Exception {
        phone(36, true);
        launch("Chamados");
        s.taps("SAMU");
        // "ok" has 2 characters, below the 4 the SAMU form needs.
        field("O que aconteceu?", "ok");
        s.taps("Enviar pedido");
        s.see("Descreva a situação em pelo menos 4 caracteres");
        s.push("{\"action\":\"medicalState\",\"payload\":{\"active\":1,\"message\":\"Socorrista a caminho\"}}");
        s.see("Socorrista a caminho");
        // The mechanic service is selected directly instead of by tapping its row.
        HypePhoneServices.INSTANCE.select("mecanica"); // the list's Mecânica row
        s.settle(300);
        field("Descreva o problema e o veículo", "Pneu furado no Sultan");
        s.taps("Solicitar atendimento");
        // A quoted mechanic push shows who is coming (owner 9) and the price.
        s.push("{\"action\":\"mechanic\",\"payload\":{\"call\":4,\"owner\":9,\"quote\":1,\"price\":300}}");
        s.see("Mecânico #9 a caminho");
        s.see("R$ 300");
    }

    @Test public void govShowsAnImpoundedVehicleAndPaysItsFee() throws Exception {
        phone(37, true);
        launch("Gov");
        // The impounded vehicle (id 7) and its impound fine (id 5) arrive as separate pushes, and
        // the Veículos tab links them.
        s.push("{\"action\":\"govState\",\"payload\":{\"name\":\"Ana_Silva\",\"bank\":1000,\"vehicles\":[{\"id\":7,\"plate\":\"ABC1D23\",\"model\":411,\"impounded\":1,\"health\":80}]}}");
        s.push("{\"action\":\"govFines\",\"payload\":{\"items\":[{\"id\":5,\"src\":2,\"vehicle\":7,\"impound\":1,\"amount\":500,\"paid\":0,\"reason\":\"Apreensão\"}]}}");
        s.taps("Veículos");
        s.see("Apreendido • pague a taxa em Infrações");
        s.taps("ABC1D23", "Pagar taxa de apreensão • R$ 500", "Pagar");
        // The fee counts as paid only once govPaid arrives, not when the button is tapped.
        s.push("{\"action\":\"govPaid\",\"payload\":{\"id\":5,\"src\":2,\"vehicle\":7,\"impound\":1,\"amount\":500}}");
        s.see("Taxa paga: R$ 500. Veículo liberado, retire na garagem.");
    }

    @Test public void govListsLicencesAndPaysTheBailInTwoSteps() throws Exception {
        phone(47, true);
        launch("Gov");
        // Licence timestamps are read against "now" (1800000000). 1900000000 is later and shows as
        // valid; 1700000000 is earlier and shows as expired. The test also expects a "Não possui"
        // line.
        s.push("{\"action\":\"govState\",\"payload\":{\"name\":\"Ana_Silva\",\"bank\":5000,\"now\":1800000000,\"licenses\":[1900000000,1700000000]}}");
        s.push("{\"action\":\"govBail\",\"payload\":{\"eligible\":1,\"amount\":2000,\"sentences\":2}}");
        // The bail of 2000 shows as R$ 2.000, together with the two sentences.
        s.see("R$ 2.000 • 2 registro(s)");
        // Paying takes two taps, then the app waits for govBailPaid to confirm.
        s.taps("Pagar fiança", "Confirmar pagamento da fiança");
        s.see("Aguardando confirmação");
        s.push("{\"action\":\"govBailPaid\",\"payload\":{}}");
        s.see("Fiança paga. Você foi liberado.");
        s.taps("Habilitações");
        s.see("Válida até");
        s.see("Vencida em");
        s.see("Não possui");
    }

    @Test public void mapsSaveAReceivedPlaceMarkItOnTheGpsAndShareIt() throws Exception {
        phone(38, true);
        // The location message's text carries a place name and GPS coordinates. A long press on
        // its bubble saves the place to the Mapa app.
        s.push("{\"action\":\"receiveMessage\",\"payload\":{\"chatId\":11,\"message\":{\"id\":7,\"ts\":1700000300,\"text\":\"Local: Praia (GPS 100, -400)\",\"sender\":4,\"type\":\"location\"}}}");
        launch("WhatsApp");
        s.taps("Bruno");
        Screen.find("📍 Local: Praia").performLongClick();
        s.see("Salvo no Mapa");
        launch("Mapa");
        s.taps("Praia");
        s.see("Praia marcado no GPS");
        // The "more" menu shares the place to a chat by putting its text into that chat's message
        // field.
        icon(HypePhone.INSTANCE.screenView(), "more").performClick();
        s.taps("Compartilhar", "Bruno");
        assertTrue(Screen.field("Mensagem").getText().toString().startsWith("Local: Praia"));
    }

    @Test public void mailListsTheInboxAndOpensAMessage() throws Exception {
        phone(39, true);
        launch("E-mail");
        // The inbox page and the message body come back as separate replies, each matched to the
        // request by mail().
        s.push(mail("mailPage", "\"items\":[{\"id\":3,\"sender\":\"Imobiliária\",\"title\":\"Aluguel vencendo\",\"ts\":1700000000}]"));
        s.taps("Aluguel vencendo");
        s.push(mail("mailDetail", "\"id\":3,\"sender\":\"Imobiliária\",\"title\":\"Aluguel vencendo\",\"body\":\"Pague até sexta.\""));
        s.see("Pague até sexta.");
    }

    @Test public void mailInboxLeftBeforeTheMessageArrivesStillOffersOlderMail() throws Exception {
        phone(39, true);
        launch("E-mail");
        // The page says older mail exists. The user goes back to the inbox before the body
        // arrives, and the late reply must not hide the load-older row.
        s.push(mail("mailPage", "\"more\":true,\"next\":3,\"items\":[{\"id\":3,\"sender\":\"Imobiliária\",\"title\":\"Aluguel vencendo\",\"ts\":1700000000}]"));
        s.taps("Aluguel vencendo", "Caixa de entrada");
        s.push(mail("mailDetail", "\"id\":3,\"sender\":\"Imobiliária\",\"title\":\"Aluguel vencendo\",\"body\":\"Pague até sexta.\""));
        s.see("Carregar anteriores");
    }

    /** The engine's reply to the mail request it was handed (its serial comes back with it). */
    private static String mail(String action, String fields) throws Exception {
        // The app's current mail request number sits in a private static field. It is echoed back
        // as "request", so the reply matches the pending request. The account is fixed at 39, the
        // account both mail tests open.
        java.lang.reflect.Field serial = HypePhoneMail.class.getDeclaredField("serial");
        serial.setAccessible(true);
        return "{\"action\":\"" + action + "\",\"payload\":{\"account\":39,\"request\":" + serial.getInt(null) + "," + fields + "}}";
    }

    @Test public void policeOperationsOnDutyRefuseABlankQruAndTurnTheDashcamOn() throws Exception {
        phone(45, true);
        // The radial state marks the player as police before the app opens.
        s.engine("deliverGarageMenu", "{\"kind\":\"radialState\",\"police\":true}".getBytes("UTF-8"));
        launch("Polícia");
        s.taps("Entrar de plantão");
        s.push("{\"action\":\"duty\",\"payload\":{\"police\":true}}");
        s.see("Em plantão");
        // A QRU with no description is refused.
        s.taps("Enviar QRU");
        s.see("Descreva a ocorrência");
        s.taps("LSPD");
        s.see("Dashcam LSPD ligada.");
    }

    @Test public void dutyAndUniformPushesShowTheNoticeAndTheUniformMenu() throws Exception {
        phone(49, true);
        // A duty push with "on" shows the clock-in notice even with no app open.
        s.push("{\"action\":\"duty\",\"payload\":{\"on\":true}}");
        s.see("Você bateu seu ponto e entrou em serviço.");
        s.push("{\"action\":\"uniforms\",\"payload\":{\"items\":[{\"id\":3,\"n\":\"Farda tática\",\"ok\":1},{\"id\":4,\"n\":\"Farda de gala\",\"ok\":0}]}}");
        s.see("Lista de Uniformes");
        s.see("Farda tática");
        // Uniform 4 has ok 0, so it shows as needing a higher rank. An empty list shows the
        // no-uniforms message.
        s.see("Necessário cargo mais alto");
        s.push("{\"action\":\"uniforms\",\"payload\":{\"items\":[]}}");
        s.see("A organização ainda não tem uniformes cadastrados");
    }
}
