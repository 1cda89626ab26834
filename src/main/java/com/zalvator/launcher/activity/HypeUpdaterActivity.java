/*
 * Runs the game-data download screen. On create it checks storage access: all-files access on
 * Android 11 and later, read/write permissions below that. When access is missing it asks through
 * the two result launchers. startUpdate then starts a worker thread that first checks download
 * access and then drives HypeUpdater. Every listener callback from the updater is passed to the UI
 * thread with runOnUiThread before it touches the views. UpdateFlow gates each run with begin,
 * complete, failed and close. Success or Back ends in finishToLobby. With the private fixture
 * extra, the screen only shows fixed sample values and never starts a download.
 */
package com.zalvator.launcher.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.zalvator.game.ui.LoadingAudioPlayer;
import com.zalvator.game.ui.LoadingMusicControls;
import com.zalvator.launcher.update.GpuDetector;
import com.zalvator.launcher.update.HypeUpdater;
import com.zalvator.launcher.util.HypeDeviceMessages;
import com.zalvator.launcher.util.HypeDeviceSecurity;
import com.zalvator.launcher.util.HypeDownloadAccess;
import com.zalvator.launcher.util.HypeLanguage;
import com.zalvator.launcher.util.LauncherProgress;
import com.zalvator.launcher.util.LauncherUi;
import com.zalvator.launcher.util.UpdateFlow;
import com.zalvator.launcher.view.HypeDownloadView;
import com.zalvator.launcher.view.PrivateLauncherMenu;
import com.zalvator.game.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Download (DATA): verifica o acesso, executa o {@link HypeUpdater} e mostra
 * o progresso. Ao concluir, volta ao lobby.
 */
public class HypeUpdaterActivity extends AppCompatActivity {

    private static final String TAG = "HypeUpdater";

    /**
     * Boolean intent extra. When true, finishToLobby hands a result back to the caller instead of
     * opening MainHomeActivity, and the success notice uses the "ready" text rather than the
     * "preparing to play" text.
     */
    public static final String EXTRA_FROM_LOBBY = "from_lobby";

    // Paleta.
    private static final int BG = 0xFF06090F;
    private static final int GOLD = 0xFFC9A962;
    private static final int GOLD_LIGHT = 0xFFE8D5A3;
    private static final int TEXT = 0xFFFAFAFA;
    private static final int SUB = 0xB3FFFFFF;
    private static final int RED = 0xFFC93D3D;
    private static final int FAINT = 0x59FFFFFF;

    private HypeUpdater updater;

    // Fundo: vídeo e música do download.
    private static final String MUSIC_PREFS = "hype_download_music";
    private LoadingAudioPlayer downloadMusic;
    private LoadingMusicControls downloadMusicControls;
    private TextureView videoBg;
    private MediaPlayer videoPlayer;
    private boolean videoReady = false;
    private boolean privateFixture;
    private UpdateFlow updateFlow;

    private HypeDownloadView preview;
    private TextView tvLogo, tvTitle, tvSub, tvPct, tvSize, tvStep;
    private ScrollView contentScroll;
    private LinearLayout segRow;
    private final List<View> segments = new ArrayList<>();
    private static final int NUM_SEGMENTS = 30;
    private static final int SEG_EMPTY = 0x26FFFFFF; // segmentos vazios
    private static final int ZAP_WHITE = 0xFFFFFFFF;
    private LinearLayout actions;

    private Thread worker;
    /**
     * Set only in startUpdate and cleared only in showError, so a second worker cannot start while
     * one is running, but Retry works again after a failure.
     */
    private volatile boolean started = false;
    /**
     * Makes finishToLobby act at most once, because both the delayed success exit and the Back
     * button can reach it.
     */
    private volatile boolean forwarded = false;
    private boolean fromLobby = false;

    /**
     * Main-looper handler used only for the delayed exit after completion. onDestroy clears its
     * queue so that exit cannot run on a destroyed activity.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final String logoText = "HYPE ONLINE";
    private float wavePos = -3.0f;
    private int wavePause = 0;

    /**
     * Pre-Android 11 path. The granted map in r is not read; hasStorage is checked again instead,
     * so the update starts only if WRITE_EXTERNAL_STORAGE is now held.
     */
    private final ActivityResultLauncher<String[]> requestLegacyPerms =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
                    r -> {
                        if (hasStorage()) startUpdate();
                        else showError(getString(R.string.data_update_storage_required));
                    });

    /**
     * Returns from the all-files-access settings screen. The result code is ignored because the
     * user's choice is read back through Environment.isExternalStorageManager in hasStorage.
     */
    private final ActivityResultLauncher<Intent> manageStorageLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    r -> {
                        if (hasStorage()) startUpdate();
                        else showError(getString(R.string.data_update_storage_full_required));
                    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HypeLanguage.apply(this);

        // Força a orientação paisagem.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // A missing intent or a missing extra both count as not from the lobby.
        fromLobby = getIntent() != null && getIntent().getBooleanExtra(EXTRA_FROM_LOBBY, false);

        LauncherUi.immersiveNoCutout(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // In fixture mode UpdateFlow is built with the flag and the screen is filled with sample
        // values before returning early. Those values are a "downloading" or "updating" title, 420
        // MB of 1000 MB, and 42%. No permission request or worker is ever started.
        privateFixture = getIntent().getBooleanExtra("hype_private_fixture", false);
        updateFlow = new UpdateFlow(privateFixture);
        setContentView(buildUi());
        if (privateFixture) {
            tvTitle.setText(getIntent().getBooleanExtra("hype_data_full", false)
                    ? "Baixando arquivos" : "Atualizando arquivos");
            tvSize.setText("420 MB / 1000 MB");
            setPct(42);
            PrivateLauncherMenu.previewBack(this, preview);
            return;
        }

        // Normal path: start at once when access is already held. Otherwise the launcher callbacks
        // call startUpdate after the user answers.
        if (hasStorage()) startUpdate();
        else requestStorage();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Immersive, no-cutout mode is reapplied each time the window regains focus, for
            // example after returning from the permission dialog or the settings screen.
            LauncherUi.immersiveNoCutout(this);
        }
    }

    /**
     * tvTitle, tvSub, tvPct, tvSize and actions are the HypeDownloadView's own views, so later
     * setText calls on them write straight into the preview. tvStep and contentScroll are
     * standalone views that are never added to it.
     */
    private View buildUi() {
        preview = new HypeDownloadView(this);
        tvLogo = new TextView(this);
        tvTitle = preview.title;
        tvSub = preview.notice;
        tvPct = preview.percent;
        tvSize = preview.size;
        tvStep = new TextView(this);
        contentScroll = new ScrollView(this);
        segRow = new LinearLayout(this);
        actions = preview.actions;

        // Retry repeats the storage check from onCreate. startUpdate still refuses to run while
        // started is true or UpdateFlow.begin returns false.
        actions.addView(makeButton(getString(R.string.data_update_retry), RED, v -> {
            if (privateFixture) return;
            if (hasStorage()) startUpdate(); else requestStorage();
        }));
        // Outside fixture mode, finishToLobby(false) gives a lobby caller RESULT_CANCELED.
        actions.addView(makeButton(getString(R.string.data_update_back), 0xFF2A2B31, v -> {
            if (privateFixture) finish(); else finishToLobby(false);
        }));

        tvTitle.setText(getString(R.string.data_update_checking));
        return preview;
    }

    private void updateSegments(int pct) {
        preview.progress(pct);
    }

    private Button makeButton(String label, int color, View.OnClickListener click) {
        Button b = new Button(this);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextColor(0xFFFFFFFF);
        b.setTextSize(14);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(color);
        bg.setCornerRadius(dp(8));
        b.setBackground(bg);
        b.setPadding(dp(20), dp(10), dp(20), dp(10));
        b.setOnClickListener(click);
        return b;
    }

    private int dp(int v) {
        // Converts dp to pixels. For example, at density 2.75, dp(8) = round(22.0) = 22 px.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    private boolean hasStorage() {
        // On API 30 and later only all-files access counts. Below that, only the
        // WRITE_EXTERNAL_STORAGE grant is checked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        }
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void requestStorage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            tvSub.setText(getString(R.string.data_update_storage));
            // Tries the settings screen scoped to this package first. If launching it throws, it
            // falls back to the general all-files-access screen.
            try {
                Intent i = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                i.setData(Uri.parse("package:" + getPackageName()));
                manageStorageLauncher.launch(i);
            } catch (Exception e) {
                manageStorageLauncher.launch(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
            }
        } else {
            requestLegacyPerms.launch(new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE});
        }
    }

    private void startUpdate() {
        if (privateFixture) return;
        if (isFinishing() || isDestroyed()) return;
        // Short-circuit order matters: UpdateFlow.begin is called only when no run is marked
        // started, so a refused start never touches the flow.
        if (started || !updateFlow.begin()) return;
        started = true;

        tvTitle.setTextColor(TEXT);
        tvSub.setSingleLine(true);
        // Hides Retry and Back while a run is in progress; showError makes them visible again.
        actions.setVisibility(View.GONE);
        setState(getString(R.string.data_update_checking), getString(R.string.data_update_connecting));

        updater = new HypeUpdater(this);
        worker = new Thread(() -> {
            // The access check runs on the worker thread, before any download. If the activity
            // finished meanwhile, the thread exits without touching the UI.
            HypeDownloadAccess.Result access = HypeDownloadAccess.check(this);
            if (isFinishing() || isDestroyed()) return;
            if (access != HypeDownloadAccess.Result.ALLOWED) {
                // Maps each access result to a message. For a blocked device, a local
                // HypeDeviceSecurity reason wins first. Next comes the server's blocked message
                // translated by HypeDeviceMessages. Last is a built-in three-language text. Any
                // result not listed falls through to the generic auth-failure string.
                String accessMessage = access == HypeDownloadAccess.Result.DENIED
                        ? getString(R.string.data_update_not_authorized)
                        : access == HypeDownloadAccess.Result.DISCORD_REQUIRED
                        ? getString(R.string.data_update_discord_required)
                        : access == HypeDownloadAccess.Result.BLOCKED_DEVICE
                        ? (HypeDeviceSecurity.reason(this) != HypeDeviceSecurity.Reason.NONE
                        ? HypeDeviceSecurity.message(this,
                                HypeDeviceSecurity.reason(this))
                        : (HypeDownloadAccess.blockedMessage().isEmpty()
                                ? HypeLanguage.text(this,
                                        "A integridade deste aparelho não foi aprovada para baixar a DATA e jogar.",
                                        "No se aprobó la integridad de este dispositivo para descargar los datos y jugar.",
                                        "This device did not pass the integrity checks required to download game data and play.")
                                : HypeDeviceMessages.message(this,
                                        HypeDownloadAccess.blockedMessage())))
                        : access == HypeDownloadAccess.Result.REAUTH_REQUIRED
                        ? getString(R.string.data_update_google_expired)
                        : access == HypeDownloadAccess.Result.SERVER_UNAVAILABLE
                        ? getString(R.string.data_update_auth_unavailable)
                        : access == HypeDownloadAccess.Result.DEVICE_SESSION_FAILED
                        ? getString(R.string.data_update_device_failed) : getString(R.string.data_update_auth_failed);
                runOnUiThread(() -> showError(accessMessage));
                return;
            }

            // The texture format from GpuDetector's cache is passed to updater.run. Every listener
            // callback below switches to the UI thread before touching views.
            String fmt = GpuDetector.resolveCachedFormat(this);
            getSharedPreferences("hype_prefs", MODE_PRIVATE)
                    .getString("gpu_renderer", "?");
            runOnUiThread(() -> tvSub.setText(getString(R.string.data_update_extracting)));

            updater.run(fmt, new HypeUpdater.Listener() {
                @Override public void onPhase(String t) {
                    runOnUiThread(() -> tvTitle.setText(t));
                }

                @Override public void onVerify(int done, int total) {
                    runOnUiThread(() -> {
                        // The long cast keeps done * 100 from overflowing int. For example, done 3
                        // and total 8 give 300 / 8 = 37. A total of 0 shows 0%.
                        int p = total > 0 ? (int) ((long) done * 100 / total) : 0;
                        tvTitle.setText(getString(R.string.data_update_checking_files));
                        tvSub.setText(getString(R.string.data_update_checking_integrity));
                        tvStep.setText(getString(R.string.data_update_file_count, done, total));
                        tvSize.setText("");
                        setPct(p);
                    });
                }

                @Override public void onProgress(int file, int total, long done, long tot, String n) {
                    runOnUiThread(() -> {
                        // Clamps done into 0..tot before showing it. For example, done 1100 with
                        // tot 1000 shows 1000, and a negative done shows 0.
                        long shown = Math.max(0, Math.min(done, tot));
                        int pct = tot > 0 ? LauncherProgress.percent(shown, tot) : 0;
                        tvTitle.setText(HypeLanguage.text(HypeUpdaterActivity.this,
                                "Baixando arquivos", "Descargando archivos", "Downloading files"));
                        tvSub.setText(getString(R.string.data_update_extracting));
                        tvStep.setText(getString(R.string.data_update_file_count, file, total));
                        tvSize.setText(fmtMB(shown) + " / " + fmtMB(tot));
                        setPct(pct);
                    });
                }

                @Override public void onComplete(int ok, int total) {
                    runOnUiThread(() -> {
                        // Finishes only if UpdateFlow accepts the completion and the activity is
                        // still alive. Otherwise the callback does nothing.
                        if (!updateFlow.complete()) return;
                        if (isFinishing() || isDestroyed()) return;
                        setPct(100);
                        // An ok count of 0 shows the up-to-date text; any other count shows the
                        // completion text.
                        tvTitle.setText(getString(ok == 0 ? R.string.data_update_up_to_date : R.string.data_update_complete));
                        tvSub.setText(getString(fromLobby ? R.string.data_update_ready
                                : R.string.data_update_preparing_play));
                        // Waits 1.2 s so the 100% state stays visible before leaving.
                        // finishToLobby(true) makes a lobby caller receive RESULT_OK.
                        handler.postDelayed(() -> finishToLobby(true), 1200);
                    });
                }

                @Override public void onError(String message) {
                    runOnUiThread(() -> showError(message));
                }
            });
        }, "hype-updater");
        worker.start();
    }

    private void setState(String title, String sub) {
        tvTitle.setText(title);
        tvSub.setText(sub);
    }

    private void setPct(int pct) {
        // Only the text is clamped. For example, 130 shows "100%" and -5 shows "0%", while
        // preview.progress receives the raw value.
        tvPct.setText(Math.max(0, Math.min(100, pct)) + "%");
        updateSegments(pct);
    }

    private void showError(String message) {
        if (privateFixture) return;
        if (isFinishing() || isDestroyed()) return;
        // Marking the flow failed and clearing started is what lets Retry start a new run.
        updateFlow.failed();
        String friendly = HypeDeviceMessages.message(this, message);
        started = false;
        tvTitle.setTextColor(RED);
        tvTitle.setText(getString(R.string.data_update_failed));
        tvSub.setTextColor(TEXT);
        // Any server-busy status text switches to a generic busy notice. For example, a message
        // containing "HTTP 503" shows data_update_busy. A null translation falls back to the
        // unknown-error string.
        boolean busy = friendly != null
                && (friendly.contains("HTTP 429") || friendly.contains("HTTP 500") || friendly.contains("HTTP 502")
                || friendly.contains("HTTP 503") || friendly.contains("HTTP 504"));
        tvSub.setText(busy ? getString(R.string.data_update_busy)
                : friendly != null ? friendly : getString(R.string.data_update_unknown));
        tvSub.setSingleLine(false);
        actions.setVisibility(View.VISIBLE);
        // Posted so the scroll runs after layout has placed the newly visible buttons and
        // actions.getBottom() is current.
        contentScroll.post(() -> contentScroll.smoothScrollTo(0, actions.getBottom()));
    }

    /**
     * Finaliza o updater. Se veio do lobby, devolve RESULT_OK (ou
     * RESULT_CANCELED) ao chamador; senão, abre o {@link MainHomeActivity}.
     */
    private void finishToLobby(boolean updated) {
        if (privateFixture) return;
        // forwarded is set before finishing, so a Back tap during the 1.2 s success delay, or the
        // delayed call after Back, finds it true and returns.
        if (isFinishing() || isDestroyed() || forwarded) return;
        forwarded = true;
        if (fromLobby) {
            setResult(updated ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
            finish();
            return;
        }
        startActivity(new Intent(this, MainHomeActivity.class));
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (videoReady && videoPlayer != null) {
            try { videoPlayer.start(); } catch (Exception ignored) {}
        }
        if (downloadMusic != null) downloadMusic.setForeground(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (videoReady && videoPlayer != null) {
            try { videoPlayer.pause(); } catch (Exception ignored) {}
        }
        if (downloadMusic != null) downloadMusic.setForeground(false);
    }

    @Override
    protected void onDestroy() {
        // Closes the flow and drops the pending delayed exit before cancelling the updater, so a
        // late completion cannot navigate away. The video player and music are then released.
        if (updateFlow != null) updateFlow.close();
        handler.removeCallbacksAndMessages(null);
        if (updater != null) updater.cancel();
        if (videoPlayer != null) { videoPlayer.release(); videoPlayer = null; }
        if (downloadMusicControls != null) { downloadMusicControls.dispose(); }
        if (downloadMusic != null) { downloadMusic.stop(); downloadMusic = null; }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** Formata bytes em MB (1 casa) ou GB (2 casas). */
    private static String fmtMB(long bytes) {
        // Uses binary units. For example, 1,572,864 bytes give "1.5 MB", and 2,147,483,648 bytes
        // reach 2048 MB and show "2.00 GB". Locale.US keeps a dot as the decimal separator.
        double mb = bytes / 1024.0 / 1024.0;
        if (mb >= 1024) {
            return String.format(Locale.US, "%.2f GB", mb / 1024.0);
        }
        return String.format(Locale.US, "%.1f MB", mb);
    }
}
