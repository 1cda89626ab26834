/*
 * Settings screen that wires each row of HypeLauncherUi.Config to an action: language switch, log
 * toggle, log report export, file repair, download wipe and Google logout. Destructive actions ask
 * through view.confirm first. Slow work (wiping storage, preparing the report) runs on named
 * background threads that post back to the UI thread and re-check isFinishing/isDestroyed before
 * touching the screen. The busy flag keeps the wipe from overlapping repair, logout and report
 * sharing, while preparingLog only blocks a second report. An optional entry audio session follows
 * the activity's pause, resume and destroy callbacks.
 */
package com.zalvator.launcher.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zalvator.launcher.auth.HypeGoogleAuth;
import com.zalvator.launcher.update.HypeUpdater;
import com.zalvator.launcher.util.HypeDiagnostics;
import com.zalvator.launcher.util.HypeLanguage;
import com.zalvator.launcher.util.HypeLog;
import com.zalvator.launcher.util.HypeSettingsSync;
import com.zalvator.launcher.util.HypeStoragePaths;
import com.zalvator.launcher.util.LauncherProgress;
import com.zalvator.launcher.util.LauncherUi;
import com.zalvator.launcher.util.SettingsPolicy;
import com.zalvator.launcher.view.HypeEntryAudioPreview;
import com.zalvator.launcher.view.HypeLauncherUi;
import com.zalvator.launcher.view.PrivateLauncherMenu;

import java.io.File;

/** Ajustes privados. */
public class ConfigActivity extends AppCompatActivity {

    /**
     * Stays null when PrivateLauncherMenu.open takes over in onCreate, because the config view is
     * then never built.
     */
    private HypeLauncherUi.Config view;
    private HypeEntryAudioPreview.Session entryAudio;
    /**
     * True while clearData's thread is deleting files; read and written on the main thread only,
     * and cleared from the posted UI callback when the thread ends.
     */
    private boolean busy;
    /**
     * Blocks a second report request while HypeDiagnostics.prepare is still running.
     */
    private boolean preparingLog;

    /**
     * Closes any earlier session before replacing it, so at most one entry audio session is alive
     * and later lifecycle calls reach only the newest one.
     */
    public void attachEntryAudio(FrameLayout root) {
        if (entryAudio != null) entryAudio.close();
        entryAudio = new HypeEntryAudioPreview.Session(this, root);
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Runs before any view is built, so a recreate after a language change rebuilds the screen
        // in the newly stored language.
        HypeLanguage.apply(this);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        LauncherUi.immersiveNoCutout(this);
        // When the private menu opens, the normal config view and its listeners are skipped
        // entirely.
        if (PrivateLauncherMenu.open(this)) return;

        view = new HypeLauncherUi.Config(this);
        setContentView(view);
        view.testMenu.setOnClickListener(v -> startActivity(new Intent(this, ConfigActivity.class)
                .putExtra("hype_private_ui_test_menu", true)));
        view.language.setOnClickListener(v -> view.choices("Idioma / Language",
                new String[]{"Português (Brasil)", "Español", "English"}, index -> {
                    // Codes line up by index with the labels above: picking the second label
                    // (index 1) stores "es".
                    String[] codes = {"pt-BR", "es", "en"};
                    // If LauncherProgress refuses the change, nothing is stored and the screen is
                    // not recreated.
                    if (!LauncherProgress.language(codes[index])) return;
                    HypeLanguage.set(this, codes[index]);
                    HypeSettingsSync.checkpoint(this);
                    // Recreating reruns onCreate, where HypeLanguage.apply picks up the code just
                    // saved.
                    recreate();
                }));
        view.log.setChecked(HypeLog.isEnabled(this));
        view.log.setOnCheckedChangeListener((b, on) -> HypeLog.setEnabled(this, on));
        view.shareLog.setOnClickListener(v -> shareLog());
        view.clearLog.setOnClickListener(v -> view.confirm("Limpar log",
                "Deseja apagar o registro de erros deste aparelho?", "Limpar", () -> {
                    HypeLog.clear(this); toast("Log limpo.");
                }));
        view.repair.setOnClickListener(v -> view.confirm("Reparar arquivos",
                "Os arquivos serão verificados e os ausentes ou corrompidos serão baixados novamente.",
                "Reparar", () -> {
                    if (busy) return;
                    // The verify cache is dropped and the data marked dirty before the updater
                    // starts, so it checks the files again instead of trusting earlier results.
                    HypeUpdater.invalidateVerifyCache(this); dirty();
                    startActivity(new Intent(this, HypeUpdaterActivity.class)
                            .putExtra("from_lobby", true));
                }));
        view.clearData.setOnClickListener(v -> view.confirm("Limpar arquivos",
                "Isso exclui os arquivos baixados. Será necessário baixar o jogo novamente.",
                "Excluir", this::clearData));
        view.logout.setOnClickListener(v -> view.confirm("Sair da conta",
                "Deseja sair da conta Google neste aparelho?", "Sair", () -> {
                    // Ignored while a wipe is running. The clear-task flags start SplashActivity
                    // as a fresh task, so Back cannot return to this signed-out screen.
                    if (busy) return; HypeGoogleAuth.logout(this);
                    startActivity(new Intent(this, SplashActivity.class)
                            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
                    finish();
                }));
    }

    /**
     * Writes the flag asynchronously with apply(); nothing in this class reads it back.
     */
    private void dirty() {
        getSharedPreferences("hype_config", MODE_PRIVATE).edit()
                .putBoolean("gamedata_state_dirty", true).apply();
    }

    private void clearData() {
        // busy is set before the thread starts, so a second confirm tap returns at once instead of
        // launching a parallel wipe.
        if (busy) return; busy = true; toast("Limpando arquivos...");
        new Thread(() -> {
            boolean ok = false;
            // Any exception from the wipe, cache invalidation or dirty flag leaves ok false. Files
            // already deleted stay deleted, and the user only sees the failure toast.
            try { SettingsPolicy.clearChildren(HypeStoragePaths.rootDir(this)); HypeUpdater.invalidateVerifyCache(this); dirty(); ok = true; }
            catch (Exception ignored) { }
            final boolean done = ok;
            // busy is cleared before the finishing check, so the flag is reset even if the screen
            // is already closing.
            runOnUiThread(() -> { busy = false; if (isFinishing() || isDestroyed()) return;
                toast(done ? "Arquivos removidos." : "Não foi possível remover todos os arquivos."); });
        }, "hype-private-clear").start();
    }

    private void shareLog() {
        if (preparingLog || busy) return;
        preparingLog = true; toast("Preparando relatório...");
        new Thread(() -> {
            try {
                // Uses the application context because this runs off the main thread and may
                // outlive the activity.
                File log = HypeDiagnostics.prepare(getApplicationContext());
                runOnUiThread(() -> { preparingLog = false; if (isFinishing() || isDestroyed()) return; showLogOptions(log); });
            } catch (Exception e) { runOnUiThread(() -> { preparingLog = false;
                if (!isFinishing() && !isDestroyed()) toast("Não foi possível preparar o relatório."); }); }
        }, "hype-error-report").start();
    }

    private void showLogOptions(File log) {
        String[] options = {"Ler o log aqui", "Abrir no editor de texto", "Salvar em Downloads",
                "Enviar pelo WhatsApp", "Enviar por outro app"};
        // Indices follow the order of the options array. SettingsPolicy.exportChoice can veto a
        // choice, and the finishing check covers a tap arriving after the screen started closing.
        view.choices("Log de erro", options, index -> { if (!SettingsPolicy.exportChoice(index)
                || isFinishing() || isDestroyed()) return; try {
            // An exception from any option is caught below and shown as a single generic toast
            // instead of crashing the screen.
            switch (index) {
                case 0: readLog(log); break;
                case 1: if (!HypeLog.openInViewer(this, log)) toast("Nenhum editor instalado. Use Ler o log aqui."); break;
                case 2: toast(HypeLog.exportToDownloads(this, log) != null ? "Salvo em Downloads." : "Não foi possível salvar."); break;
                case 3: HypeLog.share(this, log, "com.whatsapp"); break;
                case 4: HypeLog.share(this, log, null); break;
            }
        } catch (Exception e) { toast("Não foi possível abrir esta opção."); } });
    }

    private void readLog(File log) {
        // Only a tail of the log, limited by 200 * 1024 = 204,800, is loaded into the dialog to
        // keep the TextView size bounded.
        String text = HypeLog.tail(log, 200 * 1024);
        android.app.Dialog dialog = new android.app.Dialog(this);
        android.widget.LinearLayout panel = new android.widget.LinearLayout(this);
        panel.setOrientation(android.widget.LinearLayout.VERTICAL);
        panel.setPadding(20, 16, 20, 16); panel.setBackgroundColor(0xff11151b);
        android.widget.TextView title = new android.widget.TextView(this);
        title.setText("Log de erro"); title.setTextColor(0xffffffff); title.setTextSize(18);
        panel.addView(title);
        android.widget.ScrollView scroll = new android.widget.ScrollView(this);
        android.widget.TextView body = new android.widget.TextView(this);
        body.setText(text); body.setTextColor(0xffcccccc); body.setTextIsSelectable(true);
        body.setTypeface(android.graphics.Typeface.MONOSPACE); body.setTextSize(10);
        // Width -1 (match parent), height 0 and weight 1 let the scroll area take all height left
        // after the title, keeping the button row visible.
        scroll.addView(body); panel.addView(scroll, new android.widget.LinearLayout.LayoutParams(-1, 0, 1));
        android.widget.LinearLayout row = new android.widget.LinearLayout(this);
        String[] buttons = {"Copiar", "Fechar"};
        for (int i = 0; i < buttons.length; i++) {
            android.widget.TextView button = new android.widget.TextView(this);
            button.setText(buttons[i]); button.setTextColor(0xffffffff); button.setPadding(18, 14, 18, 14);
            // Copied into a final local because the lambda cannot capture the loop counter i.
            row.addView(button); int selected = i;
            // Copy leaves the dialog open; only Close dismisses it. A null clipboard service is
            // skipped silently.
            button.setOnClickListener(v -> { if (selected == 0) {
                ClipboardManager manager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if (manager != null) manager.setPrimaryClip(ClipData.newPlainText("Hype log", text));
            } else dialog.dismiss(); });
        }
        panel.addView(row); dialog.setContentView(panel); dialog.show();
        // The window is sized after show(); on a 2400×1080 screen this gives 1680×864 (70% of
        // width, 80% of height).
        android.view.Window window = dialog.getWindow();
        if (window != null) { window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setLayout(Math.round(getResources().getDisplayMetrics().widthPixels * 0.70f),
                    Math.round(getResources().getDisplayMetrics().heightPixels * 0.80f)); }
    }

    private void toast(String text) { Toast.makeText(this, text, Toast.LENGTH_SHORT).show(); }
    @Override public void onWindowFocusChanged(boolean hasFocus) {
        // Immersive mode is reapplied whenever focus returns, since dialogs and other windows can
        // bring the system bars back.
        super.onWindowFocusChanged(hasFocus); if (hasFocus) LauncherUi.immersiveNoCutout(this);
    }

    @Override protected void onPause() {
        // Audio is paused before super.onPause and resumed after super.onResume, so playback only
        // runs while the activity is in the foreground.
        if (entryAudio != null) entryAudio.pause(); super.onPause();
    }

    @Override protected void onResume() {
        super.onResume(); if (entryAudio != null) entryAudio.resume();
    }

    @Override protected void onDestroy() {
        // The session is closed here as well as in attachEntryAudio, so its resources are released
        // when the screen goes away.
        if (entryAudio != null) entryAudio.close(); super.onDestroy();
    }
}
