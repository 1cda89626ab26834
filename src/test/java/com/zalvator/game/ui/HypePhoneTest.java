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
import com.rockstargames.oswrapper.NativeHost;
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
    private static final String CHATS = "{\"action\":\"loadData\",\"payload\":{\"account\":{\"id\":%d,\"name\":\"Ana_Silva\",\"phone\":\"5500003\"},"
            + "\"contacts\":[{\"phone\":\"5500004\",\"name\":\"Bruno\"}],\"chats\":[{\"id\":11,\"app\":0,\"name\":\"Bruno\",\"phone\":\"5500004\","
            + "\"messages\":[{\"id\":1,\"ts\":1700000000,\"text\":\"Oi Ana\",\"sender\":4}]},{\"id\":12,\"app\":2,\"name\":\"Bruno\",\"phone\":\"5500004\","
            + "\"messages\":[{\"id\":2,\"ts\":1700000000,\"text\":\"SMS oi\",\"sender\":4}]}]}}";
    private final Screen s = new Screen();

    private void phone(int acc, boolean setupDone) throws Exception {
        NativeHost.install();
        Activity a = s.game();
        if (setupDone) a.getSharedPreferences("hype_phone_" + acc, 0).edit().putBoolean("setup_done_v1", true).commit();
        s.engine("deliverNpcDialog", 72, 0, new byte[0]);
        push(String.format(CHATS, acc));
    }

    /** SAMP.phonePush as the engine calls it, on the engine's thread. */
    private void push(String json) throws Exception {
        SAMP game = (SAMP) s.top();
        GameThread.call(() -> { game.phonePush(json); return null; });
        s.settle(300);
    }

    private void see(String text) {
        s.settle(300);
        assertTrue(text + " not in " + Screen.texts(), Screen.texts().stream().anyMatch(t -> t.contains(text)));
    }

    /** Waits for the game-services stand-in's answer to show text. */
    private void waitFor(String text) {
        for (int i = 0; i < 40 && Screen.texts().stream().noneMatch(t -> t.contains(text)); i++) s.settle(250);
        see(text);
    }

    /** The phone's HTTP apps need a signed-in account and the game-services stand-in. */
    private void online(int acc) throws Exception {
        Services.up();
        GoogleAccounts.pick("p" + System.nanoTime() + "@example.com");
        HypeGoogleAuth.persistGoogleAccount(RuntimeEnvironment.getApplication(), GoogleAccounts.current());
        phone(acc, true);
    }

    private void taps(String... texts) {
        for (String t : texts) { s.tap(t); s.settle(200); }
    }

    private void launch(String app) { HypePhone.INSTANCE.launchApp(app); s.settle(400); }

    private static EditText edit(View v, String hint) {
        if (v instanceof EditText && hint.equals(String.valueOf(((EditText) v).getHint())) && v.isShown()) return (EditText) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { EditText f = edit(((ViewGroup) v).getChildAt(i), hint); if (f != null) return f; }
        return null;
    }

    private static EditText field(String hint) {
        for (View r : Screen.roots()) { EditText e = edit(r, hint); if (e != null) return e; }
        throw new AssertionError("no field " + hint + " in " + Screen.texts());
    }

    private void field(String hint, String value) { field(hint).setText(value); }

    private static View icon(View v, String kind) {
        if (v instanceof HypePhoneIcons.Icon && ((HypePhoneIcons.Icon) v).getKind().equals(kind) && v.isShown()) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { View f = icon(((ViewGroup) v).getChildAt(i), kind); if (f != null) return f; }
        return null;
    }

    @Test public void openSetupLockAndControlCentre() throws Exception {
        phone(21, false);
        taps("Português (Brasil)", "1", "2", "3", "4", "4", "3", "2", "1");
        see("Os códigos não são iguais");
        taps("1", "2", "3", "4", "1", "2", "3", "4", "Agora não", "Continuar");
        s.swipeUp("Deslize para cima para desbloquear");
        see("Calculadora");
        HypePhone.close();
        s.settle(400);
        assertFalse(HypePhone.isShowing());
        s.engine("deliverNpcDialog", 72, 0, new byte[0]);
        s.swipeUp("Deslize para cima para desbloquear");
        taps("1", "1", "1", "1");
        see("Código incorreto");
        taps("1", "2", "3", "4");
        see("Calculadora");
        HypePhoneShell.INSTANCE.controls(HypePhone.INSTANCE.activity());
        s.settle(300);
        taps("Modo avião");
        assertTrue(HypePhoneSettings.INSTANCE.airplane());
        HypePhoneSettings.INSTANCE.setAirplane(false);
    }

    @Test public void dialerRefusesAnInvalidNumber() throws Exception {
        phone(22, true);
        launch("Telefone");
        taps("Teclado", "1", "2", "3");
        ((View) icon(HypePhone.INSTANCE.screenView(), "phone").getParent()).performClick();
        see("Número inválido");
    }

    @Test public void whatsAppSendsAndShowsAPixCard() throws Exception {
        phone(23, true);
        launch("WhatsApp");
        taps("Bruno");
        field("Mensagem", "Olá Bruno");
        taps("Enviar");
        assertEquals("", field("Mensagem").getText().toString());
        push("{\"action\":\"receiveMessage\",\"payload\":{\"chatId\":11,\"message\":{\"id\":5,\"ts\":1700000100,\"text\":\"Pix\",\"sender\":4,\"senderName\":\"Bruno\",\"type\":\"money\",\"url\":\"pix|2500|0\"}}}");
        see("Você recebeu");
        see("R$ 2.500");
    }

    @Test public void smsContactsAndBluetoothShare() throws Exception {
        phone(24, true);
        HypePhone.INSTANCE.chatWith("5500004", 2);
        see("SMS oi");
        launch("Contatos");
        taps("Novo contato");
        field("Número", "123");
        taps("Continuar");
        see("Número inválido");
        HypePhoneBt.INSTANCE.open("");
        push("{\"action\":\"btNearby\",\"payload\":{\"items\":[{\"id\":9,\"name\":\"Carlos_Souza\"}]}}");
        taps("Carlos Souza");
        see("Enviando para Carlos Souza…");
        push("{\"action\":\"btOffer\",\"payload\":{\"from\":9,\"phone\":\"550000009\",\"name\":\"Carlos_Souza\"}}");
        taps("Salvar");
        assertEquals("Carlos Souza", HypePhone.INSTANCE.getContacts().get("550000009"));
    }

    @Test public void calculatorShowsErrorOnDivisionByZero() throws Exception {
        phone(25, true);
        launch("Calculadora");
        taps("8", "÷", "0", "=");
        see("Erro");
    }

    @Test public void galleryGetsAScreenshotAndMapsNeedAPosition() throws Exception {
        phone(26, true);
        launch("Mapa");
        taps("Salvar onde estou");
        see("Posição indisponível agora");
        taps("Capturar tela do telefone");
        assertEquals(1, HypePhone.INSTANCE.photos(HypePhone.INSTANCE.activity()).size());
        launch("Galeria");
        assertFalse(Screen.texts().toString().contains("Nenhuma foto"));
    }

    @Test public void bankRefusesATransferAboveTheBalanceAnd190NeedsADescription() throws Exception {
        phone(27, true);
        push("{\"action\":\"bank\",\"payload\":{\"saldo\":100}}");
        launch("Banco");
        see("R$ 100");
        field("Número ou chave Pix", "5500004");
        field("Valor (R$)", "500");
        taps("Transferir");
        see("Saldo insuficiente no banco");
        launch("190");
        taps("Enviar ocorrência");
        see("Descreva a ocorrência");
    }

    @Test public void settingsNumberPurchaseAndNotifications() throws Exception {
        phone(28, true);
        launch("Ajustes");
        taps("Sons", "Digital");
        assertEquals(3, HypePhoneRing.INSTANCE.tone(HypePhone.INSTANCE.activity()));
        taps("‹ Ajustes", "Meu número");
        field("Novo número (9 dígitos)", "123456789");
        field("Repita o número", "123456780");
        taps("Comprar número");
        see("Os números não são iguais");
        field("Repita o número", "123456789");
        taps("Comprar número");
        see("Aguardando confirmação…");
        push("{\"action\":\"numberResult\",\"payload\":{\"ok\":true,\"phone\":\"123456789\"}}");
        see("Número comprado: ");
        HypePhone.INSTANCE.home();
        push("{\"action\":\"receiveMessage\",\"payload\":{\"chatId\":11,\"message\":{\"id\":6,\"ts\":1700000200,\"text\":\"Oi de novo\",\"sender\":4}}}");
        see("Oi de novo");
        assertEquals(1, HypePhoneNotify.INSTANCE.unread());
    }

    @Test public void instagramRefusesABadUsernameThenOpensTheFeed() throws Exception {
        online(31);
        launch("Instagram");
        waitFor("Cadastrar");
        field("Nome de usuário", "Ana Silva!");
        taps("Cadastrar");
        assertNotNull(field("Nome de usuário").getError());
        field("Nome de usuário", "ana" + System.nanoTime() % 100000);
        taps("Cadastrar");
        waitFor("Ainda não há publicações na cidade");
    }

    @Test public void spotifyFindsATrackThroughTheMusicSearch() throws Exception {
        online(32);
        launch("Spotify");
        taps("Buscar");
        field("O que você quer ouvir?", "Noite");
        waitFor("Noite na Orla");
    }

    @Test public void foodUberAndMarketplace() throws Exception {
        online(33);
        launch("iFood");
        taps("Burger Shot");
        see("Burger Bacon");
        launch("Uber");
        taps("Aeroporto de Los Santos");
        see("Solicitar corrida");
        launch("Marketplace");
        waitFor("Nenhum anúncio ainda");
    }

    @Test public void deepWebFamilyAndBaile() throws Exception {
        phone(34, true);
        launch("Deep Web");
        taps("Contato de Família");
        push("{\"action\":\"familyContracts\",\"payload\":{\"error\":\"Sua família não tem contratos\"}}");
        see("Sua família não tem contratos");
        HypeBaile.open(HypePhone.INSTANCE.activity()); // the radial's "__baile__" leaf
        s.settle(500);
        push("{\"action\":\"baileState\",\"payload\":{\"ready\":1,\"sites\":[{\"site\":2,\"name\":\"Paredão da Praça\",\"playing\":1,\"volume\":60}]}}");
        see("Paredão da Praça");
    }

    // ── part D: calls and voicemail, against the stand-in's phone service (another player is a second account) ──

    /** The game leaves the foreground after each test, as SAMP.onPause tells the phone (its call poll stops). */
    @org.junit.After public void leaveGame() { HypePhone.onHostPause(); }

    /** The stand-in's phone number for a Google account (it numbers characters on first sight). */
    private String number(String googleId) throws Exception {
        java.io.File f = new java.io.File(System.getProperty("stubs.services.data", "target/services"), "phone/characters.json");
        for (int i = 0; i < 100 && !(f.isFile() && new String(java.nio.file.Files.readAllBytes(f.toPath())).contains(googleId)); i++) { Thread.sleep(50); s.settle(100); }
        String t = new String(java.nio.file.Files.readAllBytes(f.toPath()));
        return new org.json.JSONObject(t).getJSONObject("google:" + googleId).getString("phone");
    }

    /** Waits, in the app's time and the services' real time, for text to show. */
    private void until(String text) throws Exception {
        for (int i = 0; i < 100 && Screen.texts().stream().noneMatch(t -> t.contains(text)); i++) { Thread.sleep(50); s.settle(150); }
        see(text);
    }

    /** Another player's phone talking to the stand-in (GET without a body). */
    private static org.json.JSONObject other(String path, String[] player, byte[] body, String type) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("https://api.example/api/phone/" + path).openConnection();
        c.setRequestProperty("X-Google-Id-Token", player[1]);
        if (body != null) { c.setDoOutput(true); c.setRequestProperty("Content-Type", type); c.getOutputStream().write(body); }
        return new org.json.JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8"));
    }

    private static org.json.JSONObject other(String path, String[] player, String json) throws Exception {
        return other(path, player, json == null ? null : json.getBytes("UTF-8"), "application/json");
    }

    /** A second player's Google id and ID token. */
    private static String[] otherPlayer() throws Exception {
        String id = "9" + System.nanoTime();
        return new String[] {id, stubs.services.IdTokens.mint(id, id + "@example.com", "Outro")};
    }

    /** The round call button above its label, as a finger presses it. */
    private void press(String label) {
        ((ViewGroup) Screen.find(label).getParent()).getChildAt(0).performClick();
        s.settle(200);
    }

    @Test public void incomingCallIsAnsweredMutedPutOnSpeakerAndHungUp() throws Exception {
        online(41);
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        String mine = number(GoogleAccounts.current().getId());
        String[] caller = otherPlayer();
        other("call", caller, "{\"op\":\"start\",\"phone\":\"" + mine + "\"}");
        until("Atender");
        press("Atender");
        until("Silenciar");
        taps("Silenciar", "Viva-voz");
        see("Ativar som");
        assertFalse(HypePhoneCalls.INSTANCE.getSpeaker());
        press("Encerrar");
        launch("Telefone");
        taps("Recentes");
        see("Recebida · 0:0");
        for (int i = 0; i < 20 && !"idle".equals(other("call", caller, null).getString("state")); i++) s.settle(250);
        assertEquals("idle", other("call", caller, null).getString("state"));
    }

    @Test public void voicemailFromAnotherPlayerIsListedPlayedAndDeleted() throws Exception {
        online(42);
        String mine = number(GoogleAccounts.current().getId());
        String[] caller = otherPlayer();
        long media = other("media", caller, "recado".getBytes("UTF-8"), "audio/mp4").getLong("id");
        other("voicemail", caller, "{\"op\":\"leave\",\"phone\":\"" + mine + "\",\"media\":" + media + ",\"seconds\":4}");
        // the device's media player streams the URL the stand-in hands out as a 4 s clip (others it refuses)
        String url = other("voicemail", new String[] {null, GoogleAccounts.current().getIdToken()}, null).getJSONArray("items").getJSONObject(0).getString("url");
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(url), new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(4000, 0));
        java.util.List<android.media.MediaPlayer> players = new java.util.ArrayList<>();
        org.robolectric.shadows.ShadowMediaPlayer.setCreateListener((p, shadow) -> players.add(p));
        launch("Telefone");
        taps("Correio de voz");
        until("0:04");
        icon(HypePhone.INSTANCE.screenView(), "play").performClick();
        s.settle(300);
        assertTrue(players.get(0).isPlaying());
        assertNotNull(icon(HypePhone.INSTANCE.screenView(), "pause"));
        s.settle(4500); // the clip plays out
        assertNotNull(icon(HypePhone.INSTANCE.screenView(), "play"));
        icon(HypePhone.INSTANCE.screenView(), "trash").performClick();
        taps("Apagar");
        until("Recado apagado");
        see("Nenhum recado.");
    }

    @Test public void unansweredCallOffersAVoicemailThatIsRecordedAndSent() throws Exception {
        online(43);
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        String[] callee = otherPlayer();
        other("call", callee, null);
        String theirs = number(callee[0]);
        launch("Telefone");
        taps("Teclado");
        for (char d : theirs.toCharArray()) taps(String.valueOf(d));
        ((View) icon(HypePhone.INSTANCE.screenView(), "phone").getParent()).performClick();
        until("Chamando…");
        other("call", callee, "{\"op\":\"end\",\"id\":\"" + other("call", callee, null).getString("id") + "\"}"); // declined
        until("Gravar recado");
        taps("Gravar recado");
        // the device's microphone: sound reaches the file the recorder was given
        java.lang.reflect.Field out = HypePhoneWa.Voice.class.getDeclaredField("file");
        out.setAccessible(true);
        java.nio.file.Files.write(((java.io.File) out.get(null)).toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        s.settle(1500);
        taps("Parar e enviar");
        until("Recado enviado");
        assertEquals(1, other("voicemail", callee, null).getJSONArray("items").length());
        launch("Telefone");
        taps("Teclado");
        ((View) icon(HypePhone.INSTANCE.screenView(), "backspace").getParent()).performLongClick(); // the typed number is cleared
    }

    @Test public void photoReceivedInWhatsAppIsSavedToTheGallery() throws Exception {
        online(46);
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(16, 16, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        String url = other("media", otherPlayer(), jpeg.toByteArray(), "image/jpeg").getString("url");
        push("{\"action\":\"receiveMessage\",\"payload\":{\"chatId\":11,\"message\":{\"id\":8,\"ts\":1700000400,\"text\":\"\",\"sender\":4,\"type\":\"image\",\"url\":\"" + url + "\"}}}");
        launch("WhatsApp");
        taps("Bruno");
        photo(HypePhone.INSTANCE.screenView()).performLongClick();
        until("Foto salva na Galeria");
        assertEquals(1, HypePhone.INSTANCE.photos(HypePhone.INSTANCE.activity()).size());
    }

    private static View photo(View v) {
        if (v instanceof HypePhonePhotoView && v.isShown()) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { View f = photo(((ViewGroup) v).getChildAt(i)); if (f != null) return f; }
        return null;
    }

    @Test public void phoneOpensByKeyKAndThePoliceShortcut() throws Exception {
        phone(44, true);
        Activity game = s.top();
        s.engine("hudUpdate", 90, 50, 80, 70, 100, 87, 60, 1, 3, 1, 1, 8, false);
        game.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_K));
        s.settle(400);
        assertFalse(HypePhone.isShowing());
        game.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_K));
        s.settle(400);
        assertTrue(HypePhone.isShowing());
        HypePhone.close();
        s.settle(400);
        s.engine("deliverGarageMenu", "{\"kind\":\"radialState\",\"police\":true}".getBytes("UTF-8"));
        push("{\"action\":\"duty\",\"payload\":{\"police\":true}}");
        // the device gives the game's window focus; the HUD's next update shows the shortcut
        ((org.robolectric.shadows.ShadowViewRootImpl) org.robolectric.shadow.api.Shadow.extract(game.getWindow().getDecorView().getViewRootImpl())).callWindowFocusChanged(true);
        s.engine("hudUpdate", 90, 50, 80, 70, 100, 87, 60, 1, 3, 1, 1, 8, false);
        taps("Abrir app Polícia");
        assertTrue(HypePhone.isShowing());
        assertEquals("police-operations", HypePhoneApps.INSTANCE.getCurrentApp());
    }

    @Test public void clockCalendarRemindersNotesAndTheAppStore() throws Exception {
        phone(29, true);
        launch("Relógio");
        taps("Novo alarme", "Salvar");
        see("Alarme em 2");                                    // 24 h, or 23 h 59 min once the minute turns
        taps("Cronômetro", "Iniciar");
        see("Volta");
        launch("Calendário");
        taps("Toque para adicionar à sua agenda.");
        field("Escreva os compromissos do dia", "Dentista às 15h");
        taps("Salvar");
        see("Dentista às 15h");
        launch("Lembretes");
        taps("Novo lembrete", "Salvar");
        see("Escreva o lembrete");
        field("O que você precisa lembrar?", "Pagar o IPVA");
        taps("Salvar");
        see("Pagar o IPVA");
        launch("Notas");
        taps("＋");
        field("Escreva sua nota", "Lista\npão e leite");
        taps("‹ Notas");
        see("pão e leite");
        launch("Play Store");
        ((ViewGroup) Screen.find("Calculadora").getParent()).getChildAt(2).performClick(); // its ABRIR
        s.settle(400);
        assertEquals("calc", HypePhoneApps.INSTANCE.getCurrentApp());
    }

    @Test public void cameraPhotoIsEditedAndSetAsWallpaper() throws Exception {
        phone(30, true);
        launch("Câmera");
        taps("Tirar foto");
        see("Foto salva");
        launch("Galeria");
        taps("ph_");
        taps("Editar", "P&B", "Quadrado");
        field("Legenda", "Praia");
        taps("Salvar");
        see("Foto editada salva");
        assertEquals(2, HypePhone.INSTANCE.photos(HypePhone.INSTANCE.activity()).size());
        taps("ph_", "Papel de parede", "Ambas");
        see("Papel de parede definido");
    }

    @Test public void samuRefusesAShortDescriptionAndTheMechanicSendsAQuote() throws Exception {
        phone(36, true);
        launch("Chamados");
        taps("SAMU");
        field("O que aconteceu?", "ok");
        taps("Enviar pedido");
        see("Descreva a situação em pelo menos 4 caracteres");
        push("{\"action\":\"medicalState\",\"payload\":{\"active\":1,\"message\":\"Socorrista a caminho\"}}");
        see("Socorrista a caminho");
        HypePhoneServices.INSTANCE.select("mecanica"); // the list's Mecânica row
        s.settle(300);
        field("Descreva o problema e o veículo", "Pneu furado no Sultan");
        taps("Solicitar atendimento");
        push("{\"action\":\"mechanic\",\"payload\":{\"call\":4,\"owner\":9,\"quote\":1,\"price\":300}}");
        see("Mecânico #9 a caminho");
        see("R$ 300");
    }

    @Test public void govShowsAnImpoundedVehicleAndPaysItsFee() throws Exception {
        phone(37, true);
        launch("Gov");
        push("{\"action\":\"govState\",\"payload\":{\"name\":\"Ana_Silva\",\"bank\":1000,\"vehicles\":[{\"id\":7,\"plate\":\"ABC1D23\",\"model\":411,\"impounded\":1,\"health\":80}]}}");
        push("{\"action\":\"govFines\",\"payload\":{\"items\":[{\"id\":5,\"src\":2,\"vehicle\":7,\"impound\":1,\"amount\":500,\"paid\":0,\"reason\":\"Apreensão\"}]}}");
        taps("Veículos");
        see("Apreendido • pague a taxa em Infrações");
        taps("ABC1D23", "Pagar taxa de apreensão • R$ 500", "Pagar");
        push("{\"action\":\"govPaid\",\"payload\":{\"id\":5,\"src\":2,\"vehicle\":7,\"impound\":1,\"amount\":500}}");
        see("Taxa paga: R$ 500. Veículo liberado, retire na garagem.");
    }

    @Test public void govListsLicencesAndPaysTheBailInTwoSteps() throws Exception {
        phone(47, true);
        launch("Gov");
        push("{\"action\":\"govState\",\"payload\":{\"name\":\"Ana_Silva\",\"bank\":5000,\"now\":1800000000,\"licenses\":[1900000000,1700000000]}}");
        push("{\"action\":\"govBail\",\"payload\":{\"eligible\":1,\"amount\":2000,\"sentences\":2}}");
        see("R$ 2.000 • 2 registro(s)");
        taps("Pagar fiança", "Confirmar pagamento da fiança");
        see("Aguardando confirmação");
        push("{\"action\":\"govBailPaid\",\"payload\":{}}");
        see("Fiança paga. Você foi liberado.");
        taps("Habilitações");
        see("Válida até");
        see("Vencida em");
        see("Não possui");
    }

    @Test public void mapsSaveAReceivedPlaceMarkItOnTheGpsAndShareIt() throws Exception {
        phone(38, true);
        push("{\"action\":\"receiveMessage\",\"payload\":{\"chatId\":11,\"message\":{\"id\":7,\"ts\":1700000300,\"text\":\"Local: Praia (GPS 100, -400)\",\"sender\":4,\"type\":\"location\"}}}");
        launch("WhatsApp");
        taps("Bruno");
        Screen.find("📍 Local: Praia").performLongClick();
        see("Salvo no Mapa");
        launch("Mapa");
        taps("Praia");
        see("Praia marcado no GPS");
        icon(HypePhone.INSTANCE.screenView(), "more").performClick();
        taps("Compartilhar", "Bruno");
        assertTrue(field("Mensagem").getText().toString().startsWith("Local: Praia"));
    }

    @Test public void mailListsTheInboxAndOpensAMessage() throws Exception {
        phone(39, true);
        launch("E-mail");
        push(mail("mailPage", "\"items\":[{\"id\":3,\"sender\":\"Imobiliária\",\"title\":\"Aluguel vencendo\",\"ts\":1700000000}]"));
        taps("Aluguel vencendo");
        push(mail("mailDetail", "\"id\":3,\"sender\":\"Imobiliária\",\"title\":\"Aluguel vencendo\",\"body\":\"Pague até sexta.\""));
        see("Pague até sexta.");
    }

    /** The engine's reply to the mail request it was handed (its serial comes back with it). */
    private static String mail(String action, String fields) throws Exception {
        java.lang.reflect.Field serial = HypePhoneMail.class.getDeclaredField("serial");
        serial.setAccessible(true);
        return "{\"action\":\"" + action + "\",\"payload\":{\"account\":39,\"request\":" + serial.getInt(null) + "," + fields + "}}";
    }

    @Test public void policeOperationsOnDutyRefuseABlankQruAndTurnTheDashcamOn() throws Exception {
        phone(45, true);
        s.engine("deliverGarageMenu", "{\"kind\":\"radialState\",\"police\":true}".getBytes("UTF-8"));
        launch("Polícia");
        taps("Entrar de plantão");
        push("{\"action\":\"duty\",\"payload\":{\"police\":true}}");
        see("Em plantão");
        taps("Enviar QRU");
        see("Descreva a ocorrência");
        taps("LSPD");
        see("Dashcam LSPD ligada.");
    }
}
