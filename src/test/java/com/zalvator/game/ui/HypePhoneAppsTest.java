/*
 * Drives the phone's apps end to end on a landscape Robolectric screen. Each test first goes
 * online: it brings the services up, signs in a fresh account, opens the game activity, marks
 * phone setup done for its own account number, sends the engine's phone-join op 72 and pushes a
 * loadData JSON. The test then launches an app through HypePhone and taps or fills views through
 * the Screen harness. It pushes server actions as JSON to move the app into the states a server
 * reply would cause. Distinct account numbers and nanoTime-based names keep data held by the
 * services between tests from colliding.
 */
package com.zalvator.game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.zalvator.harness.Screen;
import com.zalvator.harness.Services;
import com.zalvator.launcher.auth.HypeGoogleAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.signin.GoogleAccounts;

/** The phone's apps entered as the engine joins the phone (op 72, phonePush), online through the game-services stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land-mdpi")
public class HypePhoneAppsTest {
    /**
     * loadData template whose %d takes the account id; its one chat (id 15, app 1, one earlier
     * message) is the chat the direct-message test opens and later extends through receiveMessage
     * on chatId 15.
     */
    private static final String ACCOUNT = "{\"action\":\"loadData\",\"payload\":{\"account\":{\"id\":%d,\"name\":\"Ana_Silva\",\"phone\":\"5500003\"},"
            + "\"chats\":[{\"id\":15,\"app\":1,\"name\":\"Bruno\",\"phone\":\"5500004\",\"messages\":[{\"id\":1,\"ts\":1700000000,\"text\":\"Viu meu post?\",\"sender\":4}]}]}}";
    private final Screen s = new Screen();

    /**
     * Steps run in a fixed order: services and sign-in before the activity opens, and the
     * per-account setup flag before the join op and the loadData push that follow.
     */
    private void online(int acc) throws Exception {
        Services.up();
        // The nanoTime in the address makes every call pick a new account; persisting it makes
        // that account the one the app code reads.
        GoogleAccounts.pick("e" + System.nanoTime() + "@example.com");
        HypeGoogleAuth.persistGoogleAccount(RuntimeEnvironment.getApplication(), GoogleAccounts.current());
        Activity a = s.game();
        // commit() writes synchronously, so the flag is stored before the engine message arrives.
        a.getSharedPreferences("hype_phone_" + acc, 0).edit().putBoolean("setup_done_v1", true).commit();
        // Delivers op 72 with argument 0 and an empty payload through the engine's
        // deliverNpcDialog entry.
        s.engine("deliverNpcDialog", 72, 0, new byte[0]);
        s.push(String.format(ACCOUNT, acc));
    }

    private void launch(String app) { HypePhone.INSTANCE.launchApp(app); s.settle(400); }

    /**
     * Sets the text directly, then lets 500 ms pass so work started by the change can run before
     * the next step.
     */
    private void field(String hint, String value) { Screen.field(hint).setText(value); s.settle(500); }

    /** The first photo tile of a picker (a tappable frame around an image). */
    private static View photo(View v) {
        // Depth-first search: a tile is a shown ImageView whose FrameLayout parent has a click
        // listener. The parent is returned because it takes the tap. If no tile is found the
        // result is null.
        if (v instanceof android.widget.ImageView && v.isShown() && v.getParent() instanceof android.widget.FrameLayout && ((View) v.getParent()).hasOnClickListeners()) return (View) v.getParent();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { View f = photo(((ViewGroup) v).getChildAt(i)); if (f != null) return f; }
        return null;
    }

    /**
     * Registers a new user named ana plus the last six digits of nanoTime, e.g. 987654321987 %
     * 1000000 = 321987 gives ana321987. Waiting for Direct confirms that registration finished.
     */
    private String instagram() {
        String user = "ana" + System.nanoTime() % 1000000;
        launch("Instagram");
        s.waitFor("Cadastrar");
        field("Nome de usuário", user);
        s.taps("Cadastrar");
        s.waitFor("Direct");
        return user;
    }

    @Test public void instagramPostsAPhotoThenLikesAndComments() throws Exception {
        online(41);
        // Capturing the phone screen first gives the photo picker an image to publish.
        s.taps("Capturar tela do telefone");
        instagram();
        s.taps("Nova publicação");
        // Finds the label starting "(Publicar " and strips its parentheses, so "(Publicar foto)"
        // is tapped as "Publicar foto".
        s.tap(Screen.texts().stream().filter(t -> t.startsWith("(Publicar ")).findFirst().orElseThrow().replaceAll("[()]", ""));
        s.settle(300);
        String caption = "Pôr do sol " + System.nanoTime();
        field("Escreva uma legenda…", caption);
        s.taps("Compartilhar");
        s.waitFor(caption);
        s.taps("Curtir");
        s.waitFor("1 curtidas");
        s.taps("comment");
        s.waitFor("Ainda não há comentários");
        field("Adicione um comentário…", "Que lindo");
        s.taps("Publicar");
        s.waitFor("Que lindo");
        s.push(String.format(ACCOUNT, character())); // the poster's own character: the feed shows the post as theirs, not suggested
        launch("Instagram");
        s.waitFor(caption);
        // Climbs from the caption until the grandparent is the RecyclerView, so row ends as the
        // list item's root. Its first child must not be the suggested-post label.
        View row = Screen.find(caption);
        while (!(row.getParent().getParent() instanceof androidx.recyclerview.widget.RecyclerView)) row = (View) row.getParent();
        View first = ((ViewGroup) row).getChildAt(0);
        assertFalse(first instanceof android.widget.TextView && "Publicação sugerida".contentEquals(((android.widget.TextView) first).getText()));
    }

    /**
     * The first account edits its bio, checks empty reels and replies in the chat. A second
     * account (43) then registers, finds the first user by name and follows, and the first user's
     * profile shows 1 follower.
     */
    @Test public void instagramProfileFollowReelsAndDirect() throws Exception {
        online(42);
        String ana = instagram();
        s.taps("Perfil");
        s.waitFor("Editar perfil");
        s.taps("Editar perfil");
        field("Bio", "Fotógrafa de Los Santos");
        s.taps("Salvar");
        s.waitFor("Fotógrafa de Los Santos");
        s.taps("Reels");
        s.waitFor("Nada por aqui ainda");
        s.taps("Início", "Direct", "Bruno");
        s.see("Viu meu post?");
        field("Mensagem…", "Vi sim");
        s.taps("Enviar");
        // Sending clears the input. The reply appears only once the receiveMessage push (sender 3)
        // echoes it.
        assertEquals("", Screen.field("Mensagem…").getText().toString());
        s.push("{\"action\":\"receiveMessage\",\"payload\":{\"chatId\":15,\"message\":{\"id\":2,\"ts\":1700000100,\"text\":\"Vi sim\",\"sender\":3}}}");
        s.see("Vi sim");
        GoogleAccounts.pick("e" + System.nanoTime() + "@example.com"); // another player follows Ana
        HypeGoogleAuth.persistGoogleAccount(RuntimeEnvironment.getApplication(), GoogleAccounts.current());
        s.push(String.format(ACCOUNT, 43));
        instagram();
        s.taps("Buscar");
        field("Pesquisar pessoas", ana);
        s.waitFor("@" + ana);
        s.taps("Seguir");
        s.waitFor("Seguindo");
        s.taps("@" + ana);
        s.waitFor("1 seguidores");
    }

    /**
     * Without premium, three search results play through in the 3 s settle and use up the hourly
     * allowance, so a replay shows 0 left. Speaker output is refused until the premium push, then
     * accepted.
     */
    @Test public void spotifyPlaysUpToTheFreeLimitPublishesAPlaylistAndFindsArtistsByGenre() throws Exception {
        online(44);
        launch("Spotify");
        s.push("{\"action\":\"premium\",\"payload\":{\"premium\":false,\"price\":3999}}");
        s.taps("Buscar");
        field("O que você quer ouvir?", "funk");
        s.waitFor("Janela Aberta");
        s.taps("Noite na Orla"); // each 2 s stream ends and the next of the results plays
        s.settle(3000);
        s.see("Ouvindo em: fone");
        s.taps("Sua Biblioteca");
        s.see("3 músicas");
        s.taps("Tocadas recentemente", "Noite na Orla");
        s.see("Restam 0 nesta hora");
        s.taps("Sua Biblioteca", "Dispositivos", "Alto-falante do celular");
        s.see("Sem Premium a música toca só no fone de ouvido.");
        s.push("{\"action\":\"premium\",\"payload\":{\"premium\":true,\"until\":1900000000}}");
        s.taps("Alto-falante do celular");
        assertEquals(HypePhoneYt.OUT_SPEAKER, HypePhoneYt.getOutput());
        s.taps("Sua Biblioteca", "Jam");
        s.see("Ninguém ouvindo música por perto.");
        String name = "Baile " + System.nanoTime() % 100000;
        s.taps("Sua Biblioteca", "Criar playlist");
        field("Nome da playlist", name);
        s.taps("Criar", "Publicar playlist", "Publicar");
        s.waitFor(name);
        // The genre picker lists only that genre's artists, checked by one artist shown and
        // another absent.
        s.taps("Início", "Escolher artistas", "Funk");
        s.waitFor("Toque nas fotos para escolher.");
        s.see("Ludmilla");
        assertTrue(Screen.texts().stream().noneMatch(t -> t.contains("Gusttavo Lima")));
    }

    /**
     * The musicNear push announces player 7 playing nearby. The underscore in its name is shown as
     * a space in the Jam list, and joining makes 7 the jam host.
     */
    @Test public void jamListsAPlayerListeningNearbyAndJoinsThem() throws Exception {
        online(49);
        launch("Spotify");
        s.push("{\"action\":\"premium\",\"payload\":{\"premium\":true,\"until\":1900000000}}");
        s.push("{\"action\":\"musicNear\",\"payload\":{\"from\":7,\"id\":\"PtYgjmUhBel\",\"pos\":10,\"vol\":60,\"name\":\"Bruno_Lima\",\"info\":\"1|Noite na Orla\"}}");
        s.taps("Sua Biblioteca", "Jam", "Bruno Lima");
        s.see("Você está nesta Jam · toque para sair");
        assertEquals(7, HypePhoneYt.INSTANCE.getJamHost());
    }

    /** A finger's tap with no time let pass after it (the stand-in's 2 s stream plays out as fast as it decodes). */
    private static void click(String text) {
        View v = Screen.find(text);
        if (v == null) throw new AssertionError(text + " not in " + Screen.texts());
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
    }

    @Test public void spotifyPlayerPausesSeeksAndSkips() throws Exception {
        online(45);
        launch("Spotify");
        s.taps("Buscar");
        field("O que você quer ouvir?", "funk");
        s.waitFor("Janela Aberta");
        click("Noite na Orla");
        // Pause is sent before the stream has opened; the player must still end up paused.
        click("Pausar"); // while the stream still opens
        // Waits at most 40 × 250 ms = 10 s for the stream's duration to be known.
        for (int i = 0; i < 40 && HypePhoneYt.INSTANCE.getDurMs() == 0; i++) s.settle(250);
        s.see("Tocar");
        android.widget.SeekBar bar = HypePhoneSpotify.INSTANCE.getProgressBar();
        long t = android.os.SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, 5, 0));
        bar.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, bar.getWidth() / 2f, 5, 0));
        // A touch at half the bar's width on the 2 s stream seeks to about 1000 ms, accepted
        // within 200 ms.
        assertTrue(Math.abs(HypePhoneYt.INSTANCE.getPosMs() - 1000) < 200);
        click("Tocar");
        click("Próxima");
        assertEquals("Sinal Vermelho", HypePhoneSpotify.INSTANCE.getCurrent().getTitle());
        click("Pausar");
        // After pausing, a further second passes and the current track must not change.
        s.settle(1000);
        s.see("Tocar");
        assertEquals("Sinal Vermelho", HypePhoneSpotify.INSTANCE.getCurrent().getTitle());
    }

    /**
     * The buyer pays from the pushed bank balance, follows a drone delivery at stage 3, and sees
     * it delivered after fdResult. The same player then works as a courier: accepts offer job 7,
     * reports pickup at stage 2, and sees the 350 paid by fdDone in today's earnings.
     */
    @Test public void foodOrderIsTrackedAndTheCourierDelivers() throws Exception {
        online(46);
        launch("iFood");
        s.push("{\"action\":\"fdClub\",\"payload\":{\"deliveryPrices\":[1200,900,500,400,1500,1300,1100,1000,800,700,600,650,750,850,450,550]}}");
        s.push("{\"action\":\"bank\",\"payload\":{\"saldo\":50000}}");
        s.taps("Burger Shot", "Burger Bacon", "Ver sacola", "Pagar e pedir • R$ 500");
        s.see("Pedido enviado para Burger Shot");
        s.push("{\"action\":\"fdDroneStatus\",\"payload\":{\"stage\":3,\"seconds\":90,\"x\":100,\"y\":200,\"store\":1,\"paid\":500}}");
        s.see("Drone a caminho");
        s.push("{\"action\":\"fdResult\",\"payload\":{\"ok\":true}}");
        s.taps("Pedidos");
        s.see("Entregue");
        // Opens the courier page by calling the page method directly.
        HypePhoneFood.INSTANCE.page$app_siteRelease("courier"); // as the "Nova corrida" notification opens it
        s.settle(300);
        s.taps("Ficar disponível");
        s.push("{\"action\":\"fdCourier\",\"payload\":{\"on\":1}}");
        s.push("{\"action\":\"fdOffer\",\"payload\":{\"job\":7,\"store\":1,\"item\":2,\"pay\":350}}");
        s.taps("Aceitar");
        s.push("{\"action\":\"fdJob\",\"payload\":{\"job\":7,\"stage\":2,\"tx\":10,\"ty\":20,\"store\":1,\"item\":2,\"buyer\":\"Bruno\",\"pay\":350}}");
        s.taps("Retirei o pedido");
        s.push("{\"action\":\"fdDone\",\"payload\":{\"pay\":350}}");
        s.see("Hoje: R$ 350 em entregas");
    }

    /**
     * fdStatus stage 2 with courier coordinates reads as the courier heading to the store on the
     * tracking page.
     */
    @Test public void courierDeliveryIsTrackedWithTheCourierStage() throws Exception {
        online(50);
        launch("iFood");
        s.push("{\"action\":\"fdStatus\",\"payload\":{\"stage\":2,\"cx\":100,\"cy\":200,\"store\":1,\"paid\":500}}");
        HypePhoneFood.INSTANCE.page$app_siteRelease("track");
        s.settle(300);
        s.see("Entregador indo à loja");
    }

    /**
     * passengerStage waiting shows the driver search with the fare; idle brings back the request
     * button.
     */
    @Test public void uberRideIsRequestedAndCancelled() throws Exception {
        online(47);
        launch("Uber");
        s.taps("Aeroporto de Los Santos", "Solicitar corrida");
        s.push("{\"action\":\"uber\",\"payload\":{\"passengerStage\":\"waiting\",\"destination\":0,\"fare\":80,\"driverStage\":\"offline\"}}");
        s.see("Procurando motorista");
        s.see("R$ 80 · dinheiro em mãos");
        s.taps("Cancelar corrida");
        s.push("{\"action\":\"uber\",\"payload\":{\"passengerStage\":\"idle\",\"driverStage\":\"offline\"}}");
        s.see("Solicitar corrida");
    }

    /**
     * The screen capture supplies the ad's photo and the first tile is picked. The price 1500 is
     * shown as "R$ 1.500". After loadData for the seller's character, the ad appears in the
     * seller's own list.
     */
    @Test public void marketplaceAdIsCreatedAndShown() throws Exception {
        online(48);
        s.taps("Capturar tela do telefone");
        launch("Marketplace");
        s.taps("Vender", "Adicionar");
        photo(HypePhone.INSTANCE.screenView()).performClick();
        s.settle(300);
        s.taps("Pronto");
        String title = "Bicicleta " + System.nanoTime() % 100000;
        field("Título (o que você está vendendo)", title);
        field("Preço em reais", "1500");
        s.taps("Publicar anúncio");
        s.waitFor("Anúncio publicado");
        s.taps("Explorar");
        s.waitFor(title);
        s.taps(title);
        s.see("R$ 1.500");
        s.see("Conversar");
        s.push(String.format(ACCOUNT, character())); // the seller's own character: the ad is listed as theirs
        launch("Marketplace");
        s.taps("Meus anúncios");
        s.waitFor(title);
    }

    /** The phone service's number for this Google account's character (it numbers characters on first sight). */
    private static int character() throws Exception {
        java.io.File f = new java.io.File(System.getProperty("stubs.services.data", "target/services"), "phone/characters.json");
        return new org.json.JSONObject(new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8")).getJSONObject("google:" + GoogleAccounts.current().getId()).getInt("acc");
    }
}
