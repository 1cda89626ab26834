/*
 * Drives the economy screens that run over the services channel: F1 pages, the PIX diamond
 * recharge, the Discord link and the clothing store grid. Each session is opened through
 * HypeServices with a sender lambda that records every outgoing frame and keeps its token and
 * sequence number. Server replies are injected with the engine's deliverNpcDialog call as the
 * token, a newline and a JSON body carrying that sequence number. Assertions read the screen and
 * the last recorded frame, so a reply has to be built after the tap that sent its request.
 */
package com.zalvator.game;

import static com.zalvator.harness.Screen.shows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.zalvator.game.ui.HypeDiscordCallbackActivity;
import com.zalvator.game.ui.HypeServices;
import com.zalvator.harness.Screen;
import com.zalvator.harness.Services;
import com.zalvator.launcher.api.HypeApiClient;
import com.zalvator.launcher.auth.HypeGoogleAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

import stubs.signin.GoogleAccounts;

/** The economy's screens on the services channel (F1 pages, the PIX recharge against the game-store stand-in, the Discord link)
 *  and the clothing store grid. Kept apart from QuickSlotsAccessoriesXpTest: after these screens a later SAMP activity of the same JVM
 *  no longer shows its HUD. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land-mdpi")
public class EconomyServicesTest {
    /**
     * Fixed account UUID placed in every F1 reply that these tests build.
     */
    private static final String UUID = "0a1b2c3d-0000-4000-8000-000000000001";
    private final Screen s = new Screen();
    /**
     * Token and sequence number of the latest frame the app sent. The sender writes them and every
     * reply built afterwards reads them, so a reply answers the request just made.
     */
    private int token, seq;
    /** The service frames the app hands the engine: (action, value, text). */
    private final java.util.List<Object[]> sent = new java.util.ArrayList<>();

    /**
     * Starts the game activity and gives it 300 ms to settle before each test.
     */
    @Before
    public void game() throws Exception {
        s.game();
        s.settle(300);
    }

    @After
    public void close() {
        // HypeServices holds a static instance, so the services screen is closed after every test
        // to keep one session from carrying into the next.
        HypeServices.dismiss();
    }

    /**
     * UTF-8 bytes, which is the form the engine entry points take for payloads.
     */
    private static byte[] b(String text) { return text.getBytes(StandardCharsets.UTF_8); }

    /** Opens a service session whose frames the engine takes, and answers it as the server does. */
    private void open(int service, String json) throws Exception {
        // The sender receives each outgoing frame and keeps its token and seq. It records the
        // action, value and text in sent, and returns true so the frame counts as taken. The first
        // parameter is ignored.
        HypeServices.INSTANCE.show(s.top(), service, (v, t, q, a, x, text) -> { token = t; seq = q; sent.add(new Object[]{a, x, text}); return true; });
        // Lets the screen's first request run, so token and seq hold its values when the reply
        // below is built.
        s.settle(0);
        // Every opening brace in json is replaced to splice in the seq field. With seq 2,
        // {"view":"f1"} becomes {"seq":2,"view":"f1"}. A nested object, as in the Discord mobile
        // block, gets a seq field too.
        s.engine("deliverNpcDialog", service, 0, b(token + "\n" + json.replace("{", "{\"seq\":" + seq + ",")));
    }

    /**
     * Polls up to 100 times, 100 ms apart, running the looper each time, so it waits about 10 s at
     * most. It returns quietly on timeout and leaves the next assertion to fail.
     */
    private void await(String text) throws InterruptedException {
        for (int i = 0; i < 100 && !shows(text); i++) { Thread.sleep(100); s.settle(0); }
    }

    /** F1 › Moedas for a new launcher account of the signed-in Google account, against the game-store stand-in. */
    private void recharge() throws Exception {
        // Starts the harness's services, which the account creation and the recharge quotes call.
        Services.up();
        Activity game = s.top();
        // A new address per run from nanoTime, so each recharge signs in a Google account not used
        // before.
        GoogleAccounts.pick("r" + System.nanoTime() + "@example.com");
        HypeGoogleAuth.persistGoogleAccount(game, GoogleAccounts.current());
        // The character name is Pix_ followed by nanoTime mod 10^9 in base 36, with every digit
        // replaced by x, so it holds only letters and the underscore. For example, 123456789 is
        // 21i3v9 in base 36, which gives Pix_xxixvx.
        HypeApiClient.CreateResult made = HypeApiClient.create(HypeGoogleAuth.readGoogleId(game), "server-1", DeviceSerial.getHardwareId(game),
                "Pix_" + Long.toString(System.nanoTime() % 1_000_000_000L, 36).replaceAll("[0-9]", "x"), "Senha123x", 1, 0, GoogleAccounts.current().getIdToken());
        // On failure, the API's error text becomes the assertion message.
        assertTrue(made.error, made.success);
        // Opens F1 page 0 for the new account's id with 0 coins.
        open(180, "{\"view\":\"f1\",\"page\":0,\"account\":" + made.account.uuid + ",\"accountUUID\":\"" + UUID + "\",\"name\":\"Joao_Silva\",\"coins\":0}");
        s.tap("⊕  Recarregar");
        // The cart button shows only once the recharge catalog has loaded, so it is awaited before
        // any package is tapped.
        await("Adicionar ao carrinho");
    }

    /**
     * A package lists its diamonds and bonus. A CPF the screen rejects is flagged both on its row
     * and as a message, and Confirmar recarga stays disabled.
     */
    @Test
    public void rechargeQuotesAPackageAndRefusesAnInvalidCpf() throws Exception {
        recharge();
        assertTrue(Screen.texts().toString(), shows("100 diamantes") && shows("+10 diamantes de bônus"));
        s.tap("Adicionar 100 diamantes ao carrinho");
        s.tap("Abrir carrinho");
        s.tap("Revisar recarga");
        // The reviewed total arrives asynchronously, so it is awaited before the PIX step is
        // looked for.
        await("Total confirmado");
        assertTrue(Screen.texts().toString(), shows("Gerar PIX"));
        s.tap("Informar CPF do pagador");
        s.type("12345678900");
        s.tap("✓");
        assertTrue(Screen.texts().toString(), shows("CPF inválido · corrigir") && shows("CPF inválido."));
        assertFalse(Screen.find("Confirmar recarga").isEnabled());
    }

    /**
     * The coupon bemvindo is added to the cart before review. With a CPF the screen accepts,
     * confirming leads to the order tracking page.
     */
    @Test
    public void rechargeOrderChargesTheCouponsTotalByAPixCode() throws Exception {
        recharge();
        s.tap("Adicionar 100 diamantes ao carrinho");
        s.tap("Abrir carrinho");
        s.tap("Adicionar cupom");
        s.type("bemvindo");
        s.tap("✓");
        s.tap("Revisar recarga");
        await("Total confirmado");
        s.tap("Informar CPF do pagador");
        s.type("52998224725");
        s.tap("✓");
        s.tap("Confirmar recarga");
        await("Acompanhar pedido");
        // The order shows 17,91 as its charged total and waits for payment. The PIX payload is
        // recognised by its br.gov.bcb.pix key.
        assertTrue(Screen.texts().toString(), shows("17,91") && shows("Aguardando pagamento"));
        assertTrue(Screen.texts().toString(), shows("(QR Code do PIX)") && shows("br.gov.bcb.pix") && shows("Copiar código PIX"));
    }

    /** The F1 menu's sidebar page: its group opened first when given, then the server's page. */
    private void page(String group, String label, int page, String extra) throws Exception {
        // A null group means the label is a top-level sidebar item. Otherwise the group is
        // expanded first so that its label can be tapped.
        if (group != null) s.tap(group);
        s.tap(label);
        answer(page, extra);
    }

    /** The server's F1 page for the last request. */
    private void answer(int page, String extra) throws Exception {
        // Always sends account 12 and 300 coins. extra must start with a comma because it is
        // inserted before the closing brace.
        s.engine("deliverNpcDialog", 180, 0, b(token + "\n{\"seq\":" + seq + ",\"view\":\"f1\",\"page\":" + page + ",\"account\":12,\"accountUUID\":\"" + UUID
                + "\",\"name\":\"Joao_Silva\",\"coins\":300" + extra + "}"));
    }

    /**
     * On the box page, an owned box offers Abrir caixa and an unowned one shows its price. Opening
     * disables the button until the server answers. A refusal on service 181 enables it again and
     * shows a generic retry notice instead of the server's message.
     */
    @Test
    public void f1BoxesOpenAndARefusalLetsThemActAgain() throws Exception {
        open(180, "{\"view\":\"f1\",\"page\":0,\"account\":12,\"accountUUID\":\"" + UUID + "\",\"name\":\"Joao_Silva\",\"coins\":300}");
        page(null, "Caixas", 18, ",\"rows\":[{\"id\":4,\"title\":\"Caixa Ouro\",\"detail\":\"Um veículo raro\",\"owned\":1},{\"id\":5,\"title\":\"Caixa Prata\",\"price\":90}]");
        assertTrue(Screen.texts().toString(), shows("Caixa Ouro") && shows("Você possui 1") && shows("Comprar · 90 diamantes"));
        s.tap("Abrir caixa");
        // The frame is action 3, the box id 4 as value, and no text.
        assertArrayEquals(new Object[]{3, 4, ""}, sent.get(sent.size() - 1));
        assertFalse(Screen.find("Abrir caixa").isEnabled());
        s.engine("deliverNpcDialog", 181, 0, b(token + "\n{\"seq\":" + seq + ",\"message\":\"Caixa indisponível\"}"));
        assertTrue(Screen.find("Abrir caixa").isEnabled());
        assertTrue(shows("Não foi possível concluir. Tente novamente."));
    }

    /**
     * A bad referral code and too-short ticket text are both dropped before any frame is sent.
     * This is checked by sent keeping its size.
     */
    @Test
    public void f1ReferralCodeAndTicketNeedValidText() throws Exception {
        open(180, "{\"view\":\"f1\",\"page\":0,\"account\":12,\"accountUUID\":\"" + UUID + "\",\"name\":\"Joao_Silva\",\"coins\":300}");
        page("Meu Personagem", "Indicações", 4, ",\"canCreateReferral\":true");
        int before = sent.size();
        s.tap("Criar meu código");
        // Starts with a digit, so it breaks the starts-with-a-letter rule shown in the error.
        s.type("1abc");
        s.tap("✓");
        assertTrue(Screen.texts().toString(), shows("Use 3 a 20 letras/números, começando por letra."));
        assertEquals(before, sent.size());
        s.tap("Criar meu código");
        s.type("joao10");
        s.tap("✓");
        // The accepted code goes out upper-cased, as action 7 with value 1.
        assertArrayEquals(new Object[]{7, 1, "JOAO10"}, sent.get(sent.size() - 1));
        answer(4, ",\"referralCode\":\"JOAO10\"");
        assertTrue(shows("Seu código") && shows("JOAO10"));
        page("Servidor", "Suporte", 20, "");
        before = sent.size();
        s.tap("Novo chamado");
        // A two-letter description is too short and is dropped without a frame.
        s.type("ab");
        s.tap("✓");
        assertFalse(Screen.texts().toString(), shows("Descreva o problema"));
        assertEquals(before, sent.size());
    }

    /**
     * The calendar page renders month 3 of 2026 as Março 2026. Tapping Abril asks for month 4 with
     * action 5, and the reply redraws the page. Localizar on an establishment row that has
     * coordinates closes the services screen.
     */
    @Test
    public void f1CalendarAndPlaces() throws Exception {
        open(180, "{\"view\":\"f1\",\"page\":0,\"account\":12,\"accountUUID\":\"" + UUID + "\",\"name\":\"Joao_Silva\",\"coins\":300}");
        page("Meu Personagem", "Calendário de recompensas", 3, ",\"month\":3,\"year\":2026");
        assertTrue(Screen.texts().toString(), shows("Março 2026") && shows("Dia 1"));
        s.tap("Abril");
        assertArrayEquals(new Object[]{5, 4, ""}, sent.get(sent.size() - 1));
        answer(3, ",\"month\":4,\"year\":2026");
        assertTrue(shows("Abril 2026"));
        page("Servidor", "Estabelecimentos", 12, ",\"rows\":[{\"id\":4,\"title\":\"Mercado_Central\",\"detail\":\"Aberto\",\"x\":100,\"y\":200}]");
        s.tap("Localizar");
        s.settle(200);
        assertFalse(HypeServices.isShowing());
    }

    /**
     * The ID swap page refuses a number outside 0 to 999999 without sending anything. A valid
     * number goes out as action 77 with the number as value, and the quote in the reply is shown
     * as available.
     */
    @Test
    public void idSwapQuotesANumberAndRefusesOneOutOfRange() throws Exception {
        open(180, "{\"view\":\"f1\",\"page\":0,\"account\":12,\"accountUUID\":\"" + UUID + "\",\"name\":\"Joao_Silva\",\"coins\":300}");
        page(null, "Troca de ID", 17, ",\"idShop\":true,\"passport\":12");
        assertTrue(Screen.texts().toString(), shows("SEU ID") && shows("#12"));
        int before = sent.size();
        s.tap("Consultar");
        s.type("-5");
        s.tap("✓");
        assertTrue(shows("Digite um número de 0 a 999999."));
        assertEquals(before, sent.size());
        s.tap("Consultar");
        s.type("4521");
        s.tap("✓");
        assertArrayEquals(new Object[]{77, 4521, ""}, sent.get(sent.size() - 1));
        // Built by hand because this reply carries only passportQuote, without the name and
        // account fields that answer adds.
        s.engine("deliverNpcDialog", 180, 0, b(token + "\n{\"seq\":" + seq + ",\"view\":\"f1\",\"page\":17,\"accountUUID\":\"" + UUID + "\",\"coins\":300,\"passportQuote\":{\"number\":4521,\"available\":true,\"price\":250}}"));
        assertTrue(Screen.texts().toString(), shows("ID #4521 disponível"));
    }

    /**
     * The charCreator call with 5 opens the clothing store. Its Máscaras slot must offer a Nenhuma
     * tile next to its single piece.
     */
    @Test
    public void clothingStoreGridOffersNoneInAnAccessorySlot() throws Exception {
        s.engine("deliverCharCreator", 5);
        s.settle(1000);
        s.tap("Máscaras");
        assertTrue(Screen.texts().toString(), shows("Nenhuma") && shows("1 peças"));
        s.engine("deliverCharCreator", 0); // the store's state is static: closed as the engine does
    }

    /**
     * Service 189 with an empty body shows the Discord hint, and VINCULAR replaces it with service
     * 190. Asking for a code sends action 1, and the code from the reply is shown.
     */
    @Test
    public void discordHintOpensTheLinkServiceAndAsksForACode() throws Exception {
        s.engine("deliverNpcDialog", 189, 0, b(""));
        assertTrue(shows("Sua conta + Discord"));
        s.tap("VINCULAR");
        assertFalse(shows("Sua conta + Discord"));
        assertEquals(190, HypeServices.getService());
        HypeServices.dismiss();
        open(190, "{\"view\":\"discord\",\"linked\":false}");
        s.tap("Gerar meu código");
        assertArrayEquals(new Object[]{1, 0, ""}, sent.get(sent.size() - 1));
        s.engine("deliverNpcDialog", 190, 0, b(token + "\n{\"seq\":" + seq + ",\"view\":\"discord\",\"linked\":false,\"code\":\"HX4K9-ABCDE-FGH23-JKLMN-PQRST-UVWXY\"}"));
        assertTrue(Screen.texts().toString(), shows("Seu código de vinculação") && shows("HX4K9-ABCDE-FGH23"));
    }

    /**
     * On the rental page, Consultar valor sends action 24 with model 411 and text 0|30. The quote
     * reply names the vehicle and a 30-day new rental.
     */
    @Test
    public void f1RentalQuotesAVehicleAndCommitsItsKey() throws Exception {
        open(180, "{\"view\":\"f1\",\"page\":0,\"account\":12,\"accountUUID\":\"" + UUID + "\",\"name\":\"Joao_Silva\",\"coins\":300}");
        page(null, "Veículos", 21, ",\"contractVersion\":218,\"rentalCatalog\":{\"enabled\":true,\"currency\":\"diamantes\",\"days\":[30,60,90],"
                + "\"standard\":[{\"kind\":8,\"model\":411,\"title\":\"Infernus\",\"offers\":[{\"days\":30,\"revision\":2,\"priceDiamantes\":1500}]}]}");
        s.tap("Consultar valor");
        assertArrayEquals(new Object[]{24, 411, "0|30"}, sent.get(sent.size() - 1));
        // quoteExpiresAt lies 120 after serverTime 1000, so the quote is still open when it is
        // confirmed.
        answer(21, ",\"contractVersion\":218,\"serverTime\":1000,\"rentalQuote\":{\"requestKey\":\"rk-1\",\"model\":411,\"ownedId\":0,\"operation\":\"purchase\",\"days\":30,"
                + "\"priceDiamantes\":1500,\"revision\":2,\"quoteExpiresAt\":1120}");
        assertTrue(Screen.texts().toString(), shows("Infernus") && shows("30 dias · Novo aluguel"));
        // The terms box is ticked before confirming.
        s.tap("Li e concordo com o período do aluguel");
        s.tap("Confirmar por");
        // Confirming sends action 25 with the quote's requestKey rk-1, and the screen then shows a
        // pending notice until a result arrives.
        assertArrayEquals(new Object[]{25, 0, "rk-1"}, sent.get(sent.size() - 1));
        assertTrue(Screen.texts().toString(), shows("Seu pedido aguarda confirmação"));
        answer(21, ",\"contractVersion\":218,\"rentalResult\":{\"requestKey\":\"rk-1\",\"state\":\"rejected\"}"); // not paid: the server refuses it
        // A rejected result removes the pending notice and asks for a catalog refresh.
        assertTrue(Screen.texts().toString(), shows("Operação não concluída. Atualize o catálogo.") && !shows("Seu pedido aguarda confirmação"));
        s.tap("Atualizar catálogo");
        // The refresh requests page 21 again with action 1.
        assertArrayEquals(new Object[]{1, 21, ""}, sent.get(sent.size() - 1));
    }

    /**
     * Punishment rows are shown with their accents restored, and value 1 is marked ATIVO. Ranking
     * rows get their position, so Ballas is #2. Liking a player sends action 8 with the typed
     * number as value.
     */
    @Test
    public void f1PunishmentsAndRankingsListRowsAndAPlayerIsLiked() throws Exception {
        open(180, "{\"view\":\"f1\",\"page\":0,\"account\":12,\"accountUUID\":\"" + UUID + "\",\"name\":\"Joao_Silva\",\"coins\":300}");
        page("Meu Personagem", "Punições", 5, ",\"rows\":[{\"title\":\"Banimento temporario\",\"detail\":\"Punicao | ate 12/03\",\"value\":1}]");
        assertTrue(Screen.texts().toString(), shows("Banimento temporário") && shows("Punição | até 12/03") && shows("ATIVO"));
        page("Servidor", "Rank de Facções", 11, ",\"rows\":[{\"title\":\"Grove\",\"detail\":\"120 pontos\"},{\"title\":\"Ballas\",\"detail\":\"90 pontos\"}]");
        assertTrue(Screen.texts().toString(), shows("Ballas") && shows("#2"));
        page(null, "Popularidade", 9, ",\"rows\":[{\"title\":\"Maria_Souza\",\"detail\":\"42 curtidas\"}]");
        s.tap("Curtir jogador");
        s.type("4521");
        s.tap("✓");
        assertArrayEquals(new Object[]{8, 4521, ""}, sent.get(sent.size() - 1));
    }

    /** Starts the Discord link from service 190 as far as the browser; the attempt's state. */
    private String authorizeInBrowser() throws Exception {
        // Registers a browsable handler for https VIEW intents, so the app can resolve a browser
        // for the authorize URL.
        Services.up();
        Intent probe = new Intent(Intent.ACTION_VIEW, Uri.parse("https://hype-browser.invalid/")).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "org.example.browser.Main";
        browser.filter = new IntentFilter(Intent.ACTION_VIEW);
        Shadows.shadowOf(s.top().getPackageManager()).addResolveInfoForIntent(probe, browser);
        String mobile = "\"mobile\":{\"supported\":true";
        open(190, "{\"view\":\"discord\",\"linked\":false," + mobile + "}}");
        // The tap sends action 5 with no text. The server's reply below supplies the URL to open.
        s.tap("Vincular Discord");
        assertArrayEquals(new Object[]{5, 0, ""}, sent.get(sent.size() - 1));
        // state is S, the nanoTime digits, then padding S characters, cut to 43 characters, so it
        // changes per run. The challenge is a fixed 43-character fill.
        String state = ("S" + System.nanoTime() + "S".repeat(43)).substring(0, 43), challenge = "C".repeat(43);
        String url = "https://discord.com/oauth2/authorize?client_id=000000000000000000&response_type=code&redirect_uri=discord-000000000000000000%3A%2Fauthorize%2Fcallback"
                + "&scope=identify&state=" + state + "&code_challenge=" + challenge + "&code_challenge_method=S256";
        // The reply carries the authorize URL, the same state, a ttl of 300 and a completion
        // proof. The returned state is what the callback URI must echo.
        s.engine("deliverNpcDialog", 190, 0, b(token + "\n{\"seq\":" + seq + ",\"view\":\"discord\",\"linked\":false," + mobile + ",\"authorizeUrl\":\"" + url
                + "\",\"state\":\"" + state + "\",\"ttl\":300,\"completionProof\":\"" + "P".repeat(43) + "\"}}"));
        s.settle(0);
        return state;
    }

    @Test
    public void discordOAuthCallbackCompletesTheLink() throws Exception {
        String state = authorizeInBrowser();
        // created only, as below: a start would idle the main looper, and a quick answer's notice could run out before it is read
        Robolectric.buildActivity(HypeDiscordCallbackActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("discord-000000000000000000:/authorize/callback?state=" + state + "&code=c0de" + System.nanoTime()))).create();
        // The callback is handled asynchronously, so the notice is awaited before it is checked.
        await("Autorização recebida");
        assertTrue(Screen.texts().toString(), shows("Autorização recebida. Confira a conta no jogo."));
    }

    @Test
    public void discordOAuthCallbackRefusedInTheBrowserCancelsTheAttempt() throws Exception {
        String state = authorizeInBrowser();
        // created only: the harness's start lets the main looper idle while the new activity shows, which runs the notice's
        // countdown frames to its end before the game is in front again
        Robolectric.buildActivity(HypeDiscordCallbackActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("discord-000000000000000000:/authorize/callback?state=" + state + "&error=access_denied"))).create();
        await("Autorização cancelada.");
        assertTrue(Screen.texts().toString(), shows("Autorização cancelada."));
        // A cancelled attempt must leave no stored state in discord_mobile429.
        assertEquals(null, s.top().getSharedPreferences("discord_mobile429", 0).getString("state", null));
    }

    /**
     * Saving an empty event is refused with the byte limits and sends nothing. Once a title and
     * description are typed, the draft goes out as action 17 chunks, whose text is Base64 of the
     * event JSON.
     */
    @Test
    public void f1EventIsCreatedInChunksAndNeedsATitle() throws Exception {
        open(180, "{\"view\":\"f1\",\"page\":0,\"account\":12,\"accountUUID\":\"" + UUID + "\",\"name\":\"Joao_Silva\",\"coins\":300}");
        page("Servidor", "Eventos", 19, ",\"eventCanCreate\":true,\"serverTime\":1760000000,\"rows\":[]");
        s.tap("Criar evento");
        int before = sent.size();
        s.tap("Salvar evento");
        assertTrue(Screen.texts().toString(), shows("Informe título (3–48 bytes) e descrição (3–120 bytes)."));
        assertEquals(before, sent.size());
        s.tap("Ex: Grande Prêmio Noturno");
        s.type("Corrida da Orla");
        s.tap("✓");
        s.tap("Resumo exibido no card da lista");
        s.type("Largada no pier");
        s.tap("✓");
        s.tap("Salvar evento");
        Object[] chunk = sent.get(sent.size() - 1);
        assertEquals(17, chunk[0]);
        assertTrue(new String(java.util.Base64.getDecoder().decode((String) chunk[2]), StandardCharsets.UTF_8).contains("\"title\":\"Corrida da Orla\""));
        // Answers each chunk with eventDraftNext one past its value, until the last frame is no
        // longer action 17. For example, chunk 0 gets eventDraftNext 1.
        for (Object[] last = chunk; last[0].equals(17); last = sent.get(sent.size() - 1)) answer(19, ",\"eventDraftNext\":" + ((Integer) last[1] + 1));
        // After the last chunk, the final frame is action 13 with text v3.
        assertArrayEquals(new Object[]{13, 0, "v3"}, sent.get(sent.size() - 1));
    }

    /**
     * Writes a 64 by 48 JPEG into the phone's photo folder for account 12 and picks it from the
     * gallery in the event editor. The preview must then carry the media host's URL as its tag and
     * show a 64-pixel-wide bitmap.
     */
    @Test
    public void f1EventPhotoIsUploadedAndShownFromTheMediaHost() throws Exception {
        Services.up();
        GoogleAccounts.pick("p" + System.nanoTime() + "@example.com");
        HypeGoogleAuth.persistGoogleAccount(s.top(), GoogleAccounts.current());
        java.io.File photo = new java.io.File(s.top().getFilesDir(), "hypephone_photos/12/ph_1.jpg"); // as the phone's camera leaves it
        photo.getParentFile().mkdirs();
        try (java.io.OutputStream out = new java.io.FileOutputStream(photo)) {
            android.graphics.Bitmap.createBitmap(64, 48, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        open(180, "{\"view\":\"f1\",\"page\":0,\"account\":12,\"accountUUID\":\"" + UUID + "\",\"name\":\"Joao_Silva\",\"coins\":300}");
        page("Servidor", "Eventos", 19, ",\"eventCanCreate\":true,\"serverTime\":1760000000,\"rows\":[]");
        s.tap("Criar evento");
        s.tap("Selecionar da galeria");
        s.tap("Selecionar foto da galeria");
        await("Alterar foto");
        android.widget.ImageView shown = (android.widget.ImageView) ((android.view.ViewGroup) Screen.find("Alterar foto").getParent()).getChildAt(0);
        // The picture arrives after its download, so the drawable is polled for up to about 10 s,
        // as in await.
        for (int i = 0; i < 100 && shown.getDrawable() == null; i++) { Thread.sleep(100); s.settle(0); }
        assertTrue(String.valueOf(shown.getTag()), String.valueOf(shown.getTag()).startsWith("https://r2.fivemanage.com/"));
        assertEquals(64, ((android.graphics.drawable.BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
    }
}
