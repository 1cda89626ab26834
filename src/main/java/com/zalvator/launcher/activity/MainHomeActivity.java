/*
 * The lobby (HypeLobbyLayout): the Google account chip (switch account / sign out), settings,
 * the selected server card with its state, work bonus and character line, the live carousel
 * (home content, then HypeLobbyLivePoll), the promo banner and the social links, and Play.
 * Play checks download access and the device session (HypeDownloadAccess), repairs or updates
 * the game data through HypeUpdaterActivity, creates the character when the account has none
 * (HypeCreateAccountActivity), connects through the entry session (HypeMulticharsSession, whose
 * request is HypeApiClient.connect), fetches the content key and then writes the client settings
 * and starts com.zalvator.game.SAMP with the session's epoch ("hypeSessionEpoch"). Fetches are tied to the account
 * through LobbyScope, so late answers for another account or an old fetch are dropped.
 */
package com.zalvator.launcher.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.zalvator.game.DeviceSerial;
import com.zalvator.game.R;
import com.zalvator.game.ui.HypeEntryNotice;
import com.zalvator.launcher.api.ApiService;
import com.zalvator.launcher.api.HypeApiClient;
import com.zalvator.launcher.api.HypeMulticharsSession;
import com.zalvator.launcher.auth.HypeGoogleAuth;
import com.zalvator.launcher.update.GpuDetector;
import com.zalvator.launcher.update.HypeUpdater;
import com.zalvator.launcher.util.HypeAppUpdate;
import com.zalvator.launcher.util.HypeAutoRepair;
import com.zalvator.launcher.util.HypeBootTexdb;
import com.zalvator.launcher.util.HypeContentKey;
import com.zalvator.launcher.util.HypeDeviceMessages;
import com.zalvator.launcher.util.HypeDeviceSecurity;
import com.zalvator.launcher.util.HypeDownloadAccess;
import com.zalvator.launcher.util.HypeGamedataPurge;
import com.zalvator.launcher.util.HypeGuestLinkSession;
import com.zalvator.launcher.util.HypeLanguage;
import com.zalvator.launcher.util.HypeLauncherUpdateGate;
import com.zalvator.launcher.util.HypePromoBanner;
import com.zalvator.launcher.util.HypeServerThemeHelper;
import com.zalvator.launcher.util.HypeSettingsSync;
import com.zalvator.launcher.util.HypeStoragePaths;
import com.zalvator.launcher.util.LauncherUi;
import com.zalvator.launcher.util.LobbyGoogleAvatar;
import com.zalvator.launcher.util.LobbyLinks;
import com.zalvator.launcher.util.LobbyLiveSnapshot;
import com.zalvator.launcher.util.LobbyScope;
import com.zalvator.launcher.util.ServerSelection;
import com.zalvator.launcher.view.HypeLobbyLayout;

import org.json.JSONObject;

import java.util.List;

/**
 * The account, data and server checks fill the fields below asynchronously, and play reads them;
 * the checks may finish in any order.
 */
public class MainHomeActivity extends AppCompatActivity {
    /** The account server the create screen registers on; check and connect use the same. */
    private static final String SERVER_ID = "server-1";
    /**
     * These request codes tell onActivityResult which screen returned.
     */
    private static final int REQ_SERVERS = 4101, REQ_UPDATER = 4102, REQ_CREATE = 4103, REQ_SWITCH = 4104;

    /** Read by HypeLauncherUpdateGate: while the game is being started no update screen opens. */
    private boolean gameLaunching;
    private HypeLobbyLayout layout;
    private LobbyScope scope;
    private LobbyGoogleAvatar avatar;
    private String googleId;
    /**
     * Null both before the check answers and when the server reports no character; accountChecked
     * tells the two apart.
     */
    private HypeApiClient.AccountPreview account;
    /** True once the server has answered the account check. */
    private boolean accountChecked;
    /** The data check's verdict: null until known, then true when Play must open the updater. */
    private Boolean dataMissing;
    /**
     * The last accepted home content, whose "links" object openSocial reads; it stays null until a
     * load succeeds.
     */
    private JSONObject home;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HypeLanguage.apply(this);
        googleId = HypeGoogleAuth.readGoogleId(this);
        // With no linked account or an empty id, the activity goes to the splash in a new task and
        // returns before the layout and scope exist. This is why onDestroy checks them for null.
        if (!HypeGoogleAuth.isGoogleLinked(this) || googleId.isEmpty()) {
            startActivity(new Intent(this, SplashActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            finish();
            return;
        }
        layout = new HypeLobbyLayout(this);
        setContentView(layout);
        LauncherUi.immersiveNoCutout(this);
        // Each fetch calls scope.begin for a version, and its callback proceeds only if
        // scope.accepts that version for this googleId.
        scope = new LobbyScope(googleId);

        ((TextView) layout.view("lobby_account_name")).setText(HypeGoogleAuth.readDisplayName(this).isEmpty()
                ? "Jogador" : HypeGoogleAuth.readDisplayName(this));
        avatar = new LobbyGoogleAvatar(this, (ImageView) layout.view("lobby_avatar_img"));
        avatar.refresh();
        layout.setAccountActions(this::switchAccount, this::signOut);
        layout.view("lobby_settings_button").setOnClickListener(v -> startActivity(new Intent(this, ConfigActivity.class)));
        layout.view("lobby_server_picker").setOnClickListener(v ->
                startActivityForResult(new Intent(this, ServerListActivity.class), REQ_SERVERS));
        layout.view("_refresh").setOnClickListener(v -> loadServer());
        layout.view("play_button").setOnClickListener(v -> play());
        // The two arrays pair by index, so "You_button" opens the "youtube" link; they must stay
        // the same length and order.
        String[] socials = {"discord_button", "You_button", "tiktok_button", "inst_button"};
        String[] keys = {"discord", "youtube", "tiktok", "instagram"};
        for (int i = 0; i < socials.length; i++) {
            final String key = keys[i];
            layout.view(socials[i]).setOnClickListener(v -> openSocial(key));
        }
        // Uses only the rate saved earlier; nothing here refreshes it.
        bindWorkBonus();

        // These loads start together and may answer in any order; whichever finishes last,
        // renderPlay and checkData leave the right Play label.
        HypeSettingsSync.pullAsync(this, googleId, null);
        loadServer();
        loadHome();
        checkAccount();
        checkData();
        HypePromoBanner.tryShow(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing the flag here lets Play work again after coming back from the game, the updater
        // or the create screen.
        gameLaunching = false;
        HypeEntryNotice.showPendingLobby(this);
        HypeLauncherUpdateGate.resume(this);
    }

    @Override
    protected void onPause() {
        // The update gate is paused and notices are dismissed before the activity leaves the
        // foreground.
        HypeLauncherUpdateGate.pause(this);
        HypeEntryNotice.dismiss(this);
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) LauncherUi.immersiveNoCutout(this);
    }

    @Override
    protected void onDestroy() {
        // Closing the scope and the avatar loader stops their late callbacks; both may be null
        // after the early return in onCreate.
        if (scope != null) scope.close();
        if (avatar != null) avatar.close();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any return from the server list reloads the card, whatever the result.
        if (requestCode == REQ_SERVERS) {
            loadServer();
        } else if (requestCode == REQ_UPDATER && resultCode == RESULT_OK) {
            // A successful update marks the data as present and runs Play again at once. Any other
            // result from the updater starts a new data check.
            dataMissing = false;
            play();
        } else if (requestCode == REQ_UPDATER) {
            checkData();
        } else if (requestCode == REQ_CREATE && resultCode == RESULT_OK) {
            // A created character is picked up by checking the account again; a cancelled create
            // changes nothing.
            checkAccount();
        } else if (requestCode == REQ_SWITCH) {
            // Recreating runs onCreate again, which reads the newly linked Google id, or goes to
            // the splash if none is linked.
            recreate();
        }
    }

    // ── account chip ───────────────────────────────────────────────────

    private void switchAccount() {
        // Switching and signing out both run the settings hook before logging out. Switching then
        // waits for the sign-in result under REQ_SWITCH, and signing out goes to the splash in a
        // new task.
        HypeSettingsSync.beforeLogout(this);
        HypeGoogleAuth.logout(this);
        startActivityForResult(new Intent(this, GoogleSignInActivity.class), REQ_SWITCH);
    }

    private void signOut() {
        HypeSettingsSync.beforeLogout(this);
        HypeGoogleAuth.logout(this);
        startActivity(new Intent(this, SplashActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }

    // ── server card, bonus, character ───────────────────────────────────

    private SharedPreferences serverPrefs() {
        return getSharedPreferences(HypeServerThemeHelper.PREFS_NAME, MODE_PRIVATE);
    }

    private void loadServer() {
        // The saved name shows at once and the state is set to unknown until the server list
        // answers.
        String name = serverPrefs().getString(HypeServerThemeHelper.KEY_SELECTED_SERVER_NAME, "");
        if (!name.isEmpty()) ((TextView) layout.view("lobby_server_name")).setText(name);
        layout.setServerUnknown();
        // A newer loadServer, such as one from the refresh button, makes this version stale, so
        // its answer is dropped.
        final long version = scope.begin(LobbyScope.SERVERS);
        ApiService.getServers(this, array -> {
            if (!scope.accepts(LobbyScope.SERVERS, version, googleId)) return;
            List<ServerSelection.Row> rows = ServerSelection.parse(array);
            String saved = serverPrefs().getString(HypeServerThemeHelper.KEY_SELECTED_SERVER_IP, "");
            ServerSelection.Row shown = null;
            // The last row whose address matches the saved IP wins. With no match the first row is
            // shown. An empty list leaves the saved name and the unknown state.
            for (ServerSelection.Row row : rows) if (row.address.equals(saved)) shown = row;
            if (shown == null && !rows.isEmpty()) shown = rows.get(0);
            if (shown == null) return;
            ((TextView) layout.view("lobby_server_name")).setText(shown.name);
            layout.setServerState(shown.online, shown.players, shown.max);
        }, () -> {
            // A failed fetch resets the state to unknown only while it is still the current one.
            if (scope.accepts(LobbyScope.SERVERS, version, googleId)) layout.setServerUnknown();
        });
    }

    private void bindWorkBonus() {
        int rate = HypeAppUpdate.savedWorkBonusRate(this);
        TextView work = (TextView) layout.view("_work_bonus");
        // A rate of 10 or less hides the label, so 10 is hidden and 15 shows.
        if (rate <= 10) {
            work.setVisibility(View.GONE);
            return;
        }
        work.setText(HypeAppUpdate.workBonusLabel(rate));
        work.setVisibility(View.VISIBLE);
        work.setOnClickListener(v -> HypeEntryNotice.show(this,
                HypeAppUpdate.workBonusMessage(this, rate, HypeAppUpdate.savedWorkBonusJobs(this))));
    }

    private void checkAccount() {
        final long version = scope.begin(LobbyScope.CHARACTER);
        // The token and the account check run on their own thread, and the result is posted back
        // to the UI thread.
        new Thread(() -> {
            String token = HypeGoogleAuth.getFreshIdToken(this);
            HypeApiClient.CheckResult result = HypeApiClient.check(googleId, SERVER_ID,
                    DeviceSerial.getHardwareId(this), token);
            runOnUiThread(() -> {
                // The result is dropped if the activity is gone, a newer check started, or the
                // account changed.
                if (isDestroyed() || !scope.accepts(LobbyScope.CHARACTER, version, googleId)) return;
                // With no answer or an auth error, accountChecked stays false, so a later Play
                // reports a connection failure and runs this check again. Meanwhile the nickname
                // saved on this device is shown.
                if (result == null || result.authError) {
                    // the last character created on this device, until the server answers
                    layout.setCharacter(HypeCreateAccountActivity.hasAccount(this)
                            ? HypeCreateAccountActivity.getSavedNickname(this) : null, -1);
                    notice(getString(result == null ? R.string.lobby_auth_connection_failed : R.string.lobby_auth_failed));
                    return;
                }
                // When no character exists, account stays null and Play opens the create screen
                // instead of connecting.
                account = result.exists ? result.account : null;
                accountChecked = true;
                layout.setCharacter(account == null ? null : account.nick, account == null ? -1 : account.uuid);
                renderPlay();
            });
        }, "hype-lobby-account").start();
    }

    // ── live carousel, socials ───────────────────────────────────────────

    private void loadHome() {
        final long version = scope.begin(LobbyScope.HOME);
        ApiService.getHomeContent(this, obj -> {
            if (!scope.accepts(LobbyScope.HOME, version, googleId)) return;
            home = obj;
            // The live list is parsed against the current time. Each thumbnail loads through Glide
            // only when its path is non-empty, and a tap opens the stream's page.
            List<LobbyLinks.Live> live = LobbyLiveSnapshot.parse(obj.optJSONArray("liveStreams"), System.currentTimeMillis());
            layout.setLives(live, (path, target) -> {
                if (path != null && !path.isEmpty()) Glide.with(this).load(path).into(target);
            }, this::openPage);
        }, null);
    }

    private void openSocial(String key) {
        JSONObject links = home == null ? null : home.optJSONObject("links");
        // A missing links object or key passes null to LobbyLinks.page, and an empty result shows
        // the "soon" notice.
        String url = LobbyLinks.page(links == null ? null : links.optString(key, null));
        if (url.isEmpty()) notice(getString(R.string.lobby_soon));
        else openPage(url);
    }

    private void openPage(String url) {
        if (url == null || url.isEmpty()) return;
        try {
            // The catch covers a link that no app on the device can open.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            notice(getString(R.string.hype_terms_open_failed));
        }
    }

    // ── game data and Play ──────────────────────────────────────────────

    private void checkData() {
        new Thread(() -> {
            HypeUpdater.CheckResult check = new HypeUpdater(this).check(GpuDetector.resolveCachedFormat(this));
            runOnUiThread(() -> {
                if (isDestroyed()) return;
                // NEEDS_DOWNLOAD, NEEDS_UPDATE and LOCAL_MAPS_INVALID map to TRUE, UP_TO_DATE maps
                // to FALSE, and any other state leaves the verdict unknown (null).
                dataMissing = check.state == HypeUpdater.State.NEEDS_DOWNLOAD
                        || check.state == HypeUpdater.State.NEEDS_UPDATE
                        || check.state == HypeUpdater.State.LOCAL_MAPS_INVALID ? Boolean.TRUE
                        : check.state == HypeUpdater.State.UP_TO_DATE ? Boolean.FALSE : null;
                // NEEDS_DOWNLOAD shows the download label, the other TRUE states show the update
                // label, and FALSE or unknown fall through to renderPlay.
                if (check.state == HypeUpdater.State.NEEDS_DOWNLOAD) playLabel(getString(R.string.lobby_download));
                else if (Boolean.TRUE.equals(dataMissing)) playLabel(getString(R.string.lobby_update));
                else renderPlay();
                if (check.failureNotice != null) notice(check.failureNotice);
            });
        }, "hype-lobby-data").start();
    }

    private void renderPlay() {
        // While data is known to be missing, the download or update label set by checkData stays.
        if (Boolean.TRUE.equals(dataMissing)) return;
        playLabel(getString(R.string.play_bth));
    }

    private void playLabel(String text) {
        ((TextView) layout.view("play_label")).setText(text);
    }

    private void notice(String message) {
        TextView line = (TextView) layout.view("download_access_notice");
        line.setText(message);
        // A null or empty message hides the line. Any other message also opens the entry notice
        // popup.
        line.setVisibility(message == null || message.isEmpty() ? View.GONE : View.VISIBLE);
        if (message != null && !message.isEmpty()) HypeEntryNotice.show(this, message);
    }

    private void openUpdater(boolean full) {
        // full is true only after the auto-repair purge, and false when data is missing or its
        // state is unknown.
        startActivityForResult(new Intent(this, HypeUpdaterActivity.class)
                .putExtra(HypeUpdaterActivity.EXTRA_FROM_LOBBY, true)
                .putExtra("hype_data_full", full), REQ_UPDATER);
    }

    private void play() {
        // The flag is set on the UI thread before the worker starts, so repeated taps do nothing
        // while a launch is under way.
        if (gameLaunching) return;
        gameLaunching = true;
        playLabel("VERIFICANDO…");
        notice(null);
        // The steps are checked in order off the UI thread, and the first one that applies decides
        // the outcome. The outcome is a failure text, a next step, or both, applied together on
        // the UI thread.
        new Thread(() -> {
            String failure = null;
            Runnable next = null;
            HypeDownloadAccess.Result access = HypeDownloadAccess.check(this);
            if (access != HypeDownloadAccess.Result.ALLOWED) {
                failure = accessMessage(access);
            } else if (HypeAutoRepair.shouldRepair(this)) {
                failure = getString(R.string.lobby_restore);
                try {
                    HypeGamedataPurge.remove(HypeStoragePaths.rootDir(this));
                } catch (Exception ignored) {
                }
                HypeUpdater.invalidateVerifyCache(this);
                next = () -> openUpdater(true);
            } else if (!Boolean.FALSE.equals(dataMissing)) {
                next = () -> openUpdater(false);
            } else if (!accountChecked) {
                // The account check never answered, so a connection failure is shown and the check
                // runs again.
                failure = getString(R.string.lobby_auth_connection_failed);
                next = this::checkAccount;
            } else if (account == null) {
                next = () -> startActivityForResult(new Intent(this, HypeCreateAccountActivity.class), REQ_CREATE);
            } else {
                // Only this branch shows the connecting label, posted to the UI thread from the
                // worker.
                runOnUiThread(() -> playLabel(getString(R.string.lobby_connecting)));
                // the connect call runs as the entry session's request: its ticket, host and port
                // wait for the launch that carries the session's epoch
                HypeMulticharsSession.RequestHandle entry = HypeMulticharsSession.beginRequest(this, SERVER_ID);
                HypeMulticharsSession.Result connect = HypeMulticharsSession.request(this,
                        HypeGoogleAuth.getFreshIdToken(this), entry, null);
                if (!connect.success) {
                    // The server's error text is preferred; an empty or null one falls back to the
                    // generic connect failure.
                    failure = connect.error != null && !connect.error.isEmpty()
                            ? connect.error : getString(R.string.lobby_connect_failed);
                } else if (!HypeContentKey.prepare(this)) {
                    failure = getString(R.string.lobby_open_failed);
                } else {
                    HypeGuestLinkSession.applyBeforeGameLaunch(this);
                    HypeBootTexdb.ensure(this);
                    HypeSettingsSync.gameStarting(this);
                    // The epoch of the same request handle goes to startGame, so the launch
                    // carries the session that connect prepared.
                    next = () -> startGame(entry.epoch);
                }
            }
            final String shown = failure;
            final Runnable then = next;
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                // The flag stays set only when a next step runs and no failure is shown.
                // Auto-repair sets both, so its flag clears even though the updater opens.
                // onResume clears the flag in the other cases.
                if (then == null || shown != null) gameLaunching = false;
                // This replaces "VERIFICANDO…" with the label that fits the data verdict.
                renderPlay();
                if (shown != null) notice(shown);
                if (then != null) then.run();
            });
        }, "hype-lobby-play").start();
    }

    private void startGame(long sessionEpoch) {
        // If the content key cannot be installed, the game is not started, the flag clears and the
        // open-failure notice shows.
        if (!HypeContentKey.installBeforeEngine(this)) {
            gameLaunching = false;
            notice(getString(R.string.lobby_open_failed));
            return;
        }
        // The game activity is started by class name, carrying the entry session's epoch.
        startActivity(new Intent().setClassName(this, "com.zalvator.game.SAMP")
                .putExtra("hypeSessionEpoch", sessionEpoch));
    }

    private String accessMessage(HypeDownloadAccess.Result access) {
        switch (access) {
            case DENIED: return getString(R.string.lobby_not_allowed);
            case DISCORD_REQUIRED: return getString(R.string.lobby_discord_needed);
            case REAUTH_REQUIRED: return getString(R.string.lobby_reauth);
            case SERVER_UNAVAILABLE: return getString(R.string.lobby_auth_connection_failed);
            case DEVICE_SESSION_FAILED: return getString(R.string.data_update_device_failed);
            case BLOCKED_DEVICE:
                // A blocked device first shows the local security reason. Without one it shows the
                // server's blocked message, and with neither, the generic not-allowed text.
                HypeDeviceSecurity.Reason reason = HypeDeviceSecurity.reason(this);
                if (reason != HypeDeviceSecurity.Reason.NONE) return HypeDeviceSecurity.message(this, reason);
                return HypeDownloadAccess.blockedMessage().isEmpty() ? getString(R.string.lobby_not_allowed)
                        : HypeDeviceMessages.message(this, HypeDownloadAccess.blockedMessage());
            default: return getString(R.string.lobby_auth_failed);
        }
    }
}
