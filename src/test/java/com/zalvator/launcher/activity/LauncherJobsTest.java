/*
 * Drives each launcher screen through Robolectric as a player would: activities are started by
 * intent, visible labels are tapped through Screen, and the main looper is settled for fixed
 * milliseconds so posted work can run. Before every test the services are brought up and the Play
 * Store is marked absent, and both play paths are checked against that refusal message. Tests that
 * need an account first call signedIn, which stores a freshly picked Google account without going
 * through the sign-in screen. Results are read back from shown text, the top activity, shared
 * preferences and files in the app's storage.
 */
package com.zalvator.launcher.activity;

import static com.zalvator.harness.Screen.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvator.game.R;
import com.zalvator.harness.Screen;
import com.zalvator.harness.Services;
import com.zalvator.launcher.auth.HypeGoogleAuth;
import com.zalvator.launcher.util.HypeDownloadAccess;
import com.zalvator.launcher.util.HypeStoragePaths;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import stubs.signin.GoogleAccounts;

/** The launcher's jobs, each from its activity as the program starts it, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h360dp-land-mdpi")
public class LauncherJobsTest {
    /**
     * JUnit makes a new instance of this class for each test method, so each test gets its own
     * Screen.
     */
    private final Screen screen = new Screen();
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Runs before every test, so each activity below starts with the services up and no Play Store
     * present.
     */
    @Before
    public void services() throws Exception {
        Services.up();
        Screen.noPlayStore();
    }

    /** The block message the launcher shows: Play Integrity's refusal on a device without the Play Store. */
    private static void showsIntegrityRefusal() {
        // Checks the message's opening words first and then that the same text is on screen, so a
        // failure tells apart a changed message from one that was never shown.
        assertTrue(HypeDownloadAccess.blockedMessage().startsWith("A Google Play Store não está instalada"));
        assertTrue(shows(HypeDownloadAccess.blockedMessage()));
    }

    /** What a passed Google sign-in leaves behind: the account stored by the app. */
    private String signedIn() throws Exception {
        String email = "p" + System.nanoTime() + "@example.com";
        GoogleAccounts.pick(email);
        // Writes the picked account straight into the app's storage, as a passed sign-in leaves
        // it, so the lobby and settings can be opened directly.
        HypeGoogleAuth.persistGoogleAccount(app, GoogleAccounts.current());
        return email;
    }

    private Activity open(Class<? extends Activity> cls) {
        return screen.start(new Intent(app, cls));
    }

    @Test
    public void splashRoutesToSignInWhenNoAccountIsLinked() {
        // ACTION_MAIN on SplashActivity starts the app as from the home screen; 2500 ms gives the
        // splash time to route before the top activity is checked.
        screen.start(new Intent(Intent.ACTION_MAIN).setClass(app, SplashActivity.class));
        screen.settle(2500);
        assertTrue(screen.top() instanceof GoogleSignInActivity);
        assertTrue(shows("Concordo com os Termos de Uso"));
    }

    @Test
    public void signInNeedsTheTermsTickedAndStoresTheAccount() throws Exception {
        open(GoogleSignInActivity.class);
        // The first tap comes with the terms unticked; the absent authenticating message shows
        // sign-in does not begin until the box is ticked.
        screen.tap("Entrar com Google");
        screen.settle(200);
        assertFalse(shows("Autenticando com Google"));
        screen.tap("Aceitar os Termos de Uso e a Política de Privacidade");
        screen.tap("Entrar com Google");
        screen.settle(300);
        // Hands the picker's result back to the activity as if the user chose this account; the
        // stored email must then match it.
        screen.answer(GoogleAccounts.PICKER, Activity.RESULT_OK, GoogleAccounts.pick("conta@example.com"));
        assertTrue(HypeGoogleAuth.isGoogleLinked(app));
        assertEquals("conta@example.com", HypeGoogleAuth.readEmail(app));
    }

    @Test
    public void createAccountRefusesMistakesAndRegistersTheCharacter() throws Exception {
        signedIn();
        Activity a = open(HypeCreateAccountActivity.class);
        // Builds a surname of letters only: the value in base 26 uses digits and the letters a to
        // p, digits become 'x' and any other character, such as a minus sign, becomes 'y'; for
        // example 27 is "11" in base 26, giving "Sxx".
        String last = "S" + Long.toString(System.nanoTime() % 100_000_000L, 26).replaceAll("[0-9]", "x")
                .replaceAll("[^a-z]", "y");
        // Gender and step 1 pass, then step 2 is pressed with the first name still empty, so the
        // empty-name message formatted with the first-word label must appear.
        a.findViewById(R.id.hype_gender_female).performClick();
        a.findViewById(R.id.btnStep1).performClick();
        a.findViewById(R.id.btnStep2).performClick();
        screen.settle(100);
        assertTrue(shows(a.getString(R.string.entry_name_empty, a.getString(R.string.entry_first_word))));
        ((EditText) a.findViewById(R.id.hype_nickname_input)).setText("Lia");
        a.findViewById(R.id.btnStep2).performClick();
        ((EditText) a.findViewById(R.id.inputSurname)).setText(last);
        a.findViewById(R.id.btnStep3).performClick();
        ((EditText) a.findViewById(R.id.hype_password_input)).setText("abc");
        a.findViewById(R.id.btnStep4).performClick();
        // "abc" fails the password length rule, and the hint below the field shows the bad-length
        // text.
        assertEquals(a.getString(R.string.entry_password_bad_length), ((TextView) a.findViewById(R.id.passHint)).getText().toString());
        ((EditText) a.findViewById(R.id.hype_password_input)).setText("Cidade2024x");
        ((EditText) a.findViewById(R.id.hype_password_inputConfirm)).setText("Cidade2024y");
        a.findViewById(R.id.btnStep4).performClick();
        // Two passwords that differ only in their last letter pass the length rule and trip the
        // mismatch check instead.
        assertEquals(a.getString(R.string.entry_password_mismatch), ((TextView) a.findViewById(R.id.passHint)).getText().toString());
        ((EditText) a.findViewById(R.id.hype_password_inputConfirm)).setText("Cidade2024x");
        a.findViewById(R.id.btnStep4).performClick();
        // The referral step is skipped and the LS spawn chosen; confirming the spawn starts the
        // registration.
        a.findViewById(R.id.btnSkipRef).performClick();
        a.findViewById(R.id.hype_spawn_ls).performClick();
        a.findViewById(R.id.hype_spawn_confirm_btn).performClick();
        // Polls up to 40 times at 100 ms, about 4 seconds, stopping as soon as the activity is
        // finishing.
        for (int i = 0; i < 40 && !a.isFinishing(); i++) screen.settle(100);
        assertTrue(a.isFinishing());
        // The saved nickname joins first name and surname with an underscore, for example
        // "Lia_Sxx".
        assertEquals("Lia_" + last, HypeCreateAccountActivity.getSavedNickname(app));
    }

    @Test
    public void lobbyShowsServerLiveStreamAndAccount() throws Exception {
        signedIn();
        open(MainHomeActivity.class);
        screen.settle(1500);
        assertTrue(shows("Principal"));
        assertTrue(shows("Canal da cidade"));
        // The name to look for is read back from what signedIn stored rather than written into the
        // test.
        assertTrue(shows(HypeGoogleAuth.readDisplayName(app)));
    }

    @Test
    public void lobbyAccountChipSwitchesToAnotherGoogleAccount() throws Exception {
        signedIn();
        open(MainHomeActivity.class);
        screen.settle(1000);
        // The account chip opens the switch option, which must lead back to GoogleSignInActivity.
        screen.tap("Conta Google");
        screen.tap("Trocar conta");
        screen.settle(300);
        assertTrue(screen.top() instanceof GoogleSignInActivity);
        screen.tap("Aceitar os Termos de Uso e a Política de Privacidade");
        screen.tap("Entrar com Google");
        screen.settle(300);
        // A second account is picked; after the lobby returns, both the stored email and the shown
        // name must belong to it.
        screen.answer(GoogleAccounts.PICKER, Activity.RESULT_OK, GoogleAccounts.pick("outra@example.com"));
        screen.settle(1500);
        assertTrue(screen.top() instanceof MainHomeActivity);
        assertEquals("outra@example.com", HypeGoogleAuth.readEmail(app));
        assertTrue(shows(HypeGoogleAuth.readDisplayName(app)));
    }

    @Test
    public void lobbyPlayEndsInTheDeviceCheck() throws Exception {
        signedIn();
        open(MainHomeActivity.class);
        screen.settle(1000);
        screen.tap("JOGAR");
        screen.settle(2000);
        // Play does not leave the lobby here; the refusal message is shown there instead.
        assertTrue(screen.top() instanceof MainHomeActivity);
        showsIntegrityRefusal();
    }

    @Test
    public void serverPickSavesAnOnlineChoice() throws Exception {
        open(ServerListActivity.class);
        screen.settle(1000);
        screen.tap("Litoral, Online");
        screen.settle(200);
        // The empty default makes the check fail when nothing was saved, not only when another
        // server was saved.
        assertEquals("Litoral", app.getSharedPreferences("ServerPrefs", Context.MODE_PRIVATE)
                .getString("selected_server_name", ""));
    }

    @Test
    public void updaterEndsInTheDeviceCheck() throws Exception {
        signedIn();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.MANAGE_EXTERNAL_STORAGE");
        open(HypeUpdaterActivity.class);
        screen.settle(2000);
        assertTrue(shows(app.getString(R.string.data_update_retry)));
        showsIntegrityRefusal();
    }

    @Test
    public void appUpdateWithoutLinkSaysSo() {
        // An empty url extra is how the activity is given no link at all.
        screen.start(new Intent(app, HypeAppUpdateActivity.class).putExtra("url", "").putExtra("version", 700));
        screen.settle(500);
        assertTrue(shows(app.getString(R.string.apk_update_link_missing)));
    }

    /** The stand-in's update (apk/hype-619.apk): its hash travels in the link, as version.json's link would carry it. */
    @Test
    public void appUpdateDownloadsAndChecksTheLinkedHash() {
        String link = "https://launcher.example/api/launcher/apk/hype-619.apk?sha256=";
        screen.start(new Intent(app, HypeAppUpdateActivity.class).putExtra("url", link + "0".repeat(64)).putExtra("version", 619));
        // Waits up to 40 times 250 ms, about 10 seconds, for the download and hash check to report
        // their result.
        for (int i = 0; i < 40 && !shows("SHA256_MISMATCH"); i++) screen.settle(250);
        assertTrue(shows("SHA256_MISMATCH"));
        // The same link is opened again with a second hash value, and the result is awaited the
        // same way.
        screen.start(new Intent(app, HypeAppUpdateActivity.class).putExtra("url", link
                + "8b5a101d02d29e90e2fc9d6959a5da9ea8505aecaf200923484e9b1632902da3").putExtra("version", 619));
        for (int i = 0; i < 40 && !shows("ARCHIVE_PARSE_NULL"); i++) screen.settle(250);
        // the hash passed; the package check refuses, as this host's package manager reads no signers
        assertTrue(shows("ARCHIVE_PARSE_NULL"));
    }

    @Test
    public void settingsChangeTheLanguage() throws Exception {
        signedIn();
        open(ConfigActivity.class);
        screen.tap("Idioma");
        screen.tap("English");
        // The empty default makes the check fail when no language was stored.
        assertEquals("en", app.getSharedPreferences("hype_config", Context.MODE_PRIVATE).getString("UI_LANGUAGE", ""));
    }

    @Test
    public void privateMenuOpensFromTheSignInPill() {
        open(GoogleSignInActivity.class);
        // The pill on the sign-in screen, labelled "TESTAR TELAS", opens the private tests menu
        // without signing in.
        screen.tap("TESTAR TELAS");
        screen.settle(300);
        assertTrue(shows("TESTES PRIVADOS"));
    }

    @Test
    public void errorLogIsReadHereAndClearedOnlyAfterAsking() throws Exception {
        signedIn();
        open(ConfigActivity.class);
        screen.tap("Ativar log de erros");
        screen.tap("Compartilhar log");
        // Waits up to 4 seconds for sharing to offer reading the log inside the app.
        for (int i = 0; i < 40 && !shows("Ler o log aqui"); i++) screen.settle(100);
        screen.tap("Ler o log aqui");
        assertTrue(shows("=== HYPE DIAGNOSTIC ==="));
        screen.tap("Fechar");
        File status = new File(app.getFilesDir(), "hype-update-status.txt");
        // A status file is written so clearing has something to delete: after Cancelar it must
        // still exist, after Limpar it must be gone.
        Files.write(status.toPath(), "1 gamedata_check_failed".getBytes(StandardCharsets.UTF_8));
        screen.tap("Limpar log");
        screen.tap("Cancelar");
        assertTrue(status.exists());
        screen.tap("Limpar log");
        screen.tap("Limpar");
        assertFalse(status.exists());
    }

    @Test
    public void repairDropsTheVerifyCacheAndOpensTheUpdater() throws Exception {
        signedIn();
        File cache = new File(app.getFilesDir(), "hype_update_cache.json");
        // The cache file is written first, so its absence afterwards shows that repair deleted it.
        Files.write(cache.toPath(), "{}".getBytes(StandardCharsets.UTF_8));
        open(ConfigActivity.class);
        screen.tap("Reparar arquivos");
        screen.tap("Reparar");
        screen.settle(200);
        assertTrue(screen.top() instanceof HypeUpdaterActivity);
        // The updater opened by repair carries from_lobby set to true.
        assertTrue(screen.top().getIntent().getBooleanExtra("from_lobby", false));
        assertFalse(cache.exists());
    }

    @Test
    public void clearFilesEmptiesTheGameDataAfterAsking() throws Exception {
        signedIn();
        File data = new File(HypeStoragePaths.rootDir(app), "SAMP/world_screen.json");
        data.getParentFile().mkdirs();
        Files.write(data.toPath(), "{}".getBytes(StandardCharsets.UTF_8));
        open(ConfigActivity.class);
        screen.tap("Limpar arquivos");
        screen.tap("Excluir");
        for (int i = 0; i < 40 && data.exists(); i++) screen.settle(100);
        // A listing of length 0 shows the whole storage root was emptied, not only the one file
        // written above; the gamedata_state_dirty flag must also be true, with a false default so
        // a missing flag fails.
        assertEquals(0, HypeStoragePaths.rootDir(app).list().length);
        assertTrue(app.getSharedPreferences("hype_config", Context.MODE_PRIVATE).getBoolean("gamedata_state_dirty", false));
    }

    @Test
    public void signOutAsksThenStartsOverAtTheSignIn() throws Exception {
        signedIn();
        open(ConfigActivity.class);
        screen.tap("Sair da conta Google");
        screen.tap("Sair");
        // 2500 ms gives sign-out time to finish and route back to the sign-in screen.
        screen.settle(2500);
        assertFalse(HypeGoogleAuth.isGoogleLinked(app));
        assertTrue(screen.top() instanceof GoogleSignInActivity);
    }
}
