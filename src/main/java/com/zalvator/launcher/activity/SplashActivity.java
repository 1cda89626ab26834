/*
 * Runs the launcher's startup sequence: crash reporting and language are set up first, then after
 * the splash delay pending crash reports are flushed and control moves through storage migration,
 * a background version check, and finally Google sign-in or the lobby. Every routing step first
 * asks HypeGameResume whether the game is still alive and stops if so, so late callbacks never
 * stack launcher screens over a running game. A token from StartupGate ties the delayed start to
 * this activity instance, and onDestroy cancels the gate and clears the handler. The terms screen
 * records acceptance in the preferences opened in onCreate.
 */
package com.zalvator.launcher.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.zalvator.launcher.auth.HypeGoogleAuth;
import com.zalvator.launcher.util.HypeAnalytics;
import com.zalvator.launcher.util.HypeApkUpdater;
import com.zalvator.launcher.util.HypeAppUpdate;
import com.zalvator.launcher.util.HypeCrashReport;
import com.zalvator.launcher.util.HypeGameResume;
import com.zalvator.launcher.util.HypeLanguage;
import com.zalvator.launcher.util.HypeLegalDocument;
import com.zalvator.launcher.util.HypeStorageMigration;
import com.zalvator.launcher.util.LauncherUi;
import com.zalvator.launcher.util.StartupGate;
import com.zalvator.launcher.util.logging.Log;
import com.zalvator.launcher.view.HypeLoadingLayout;
import com.zalvator.game.R;

public class SplashActivity extends AppCompatActivity {

    /**
     * Preferences file read through prefs; PREF_TERMS is the key set to true when the terms are
     * accepted.
     */
    private static final String PREFS_FILE = "com.hype.online";
    private static final String PREF_TERMS  = "hype_terms_v1";
    /**
     * Request code matched in onActivityResult to recognise the Google sign-in result; results
     * with any other code are ignored there.
     */
    private static final int    REQ_GOOGLE  = 4983;
    /**
     * Delay in milliseconds before crash reports are flushed and routing begins.
     */
    private static final long   SPLASH_MS   = 1800L;

    private SharedPreferences prefs;
    /**
     * Bottom status line created lazily by runStorageMigration and removed by
     * showLoadingWithoutRestart; null means none is on screen.
     */
    private TextView migrationStatus;

    /**
     * Guarda o gate e o handler aqui pra conseguir cancelar se a activity morrer
     * antes do splash terminar
     */
    private final StartupGate startupGate = new StartupGate();
    private final Handler startupHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crash reporting and language run before the resume check, so they apply even when the
        // activity hands straight back to the game.
        HypeCrashReport.install(this);
        HypeLanguage.apply(this);

        // Se o jogo ainda está vivo, pula tudo e volta direto
        if (HypeGameResume.resumeIfAlive(this)) return;

        // prefs is only assigned past the resume check; when the game is resumed onCreate returns
        // before any delayed routing is posted.
        prefs = getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
        HypeAnalytics.init(this);
        HypeAnalytics.log(this, "hype_app_open");

        HypeApkUpdater.cleanupOldApk(this);

        setContentView(R.layout.activity_splash);
        hideSystemUi();

        // segue depois do tempo do splash, só se este início ainda for o válido
        long startToken = startupGate.begin();
        // The token from begin is captured by the delayed work; routeNext only runs if claim
        // accepts that token, and onDestroy cancels the gate.
        startupHandler.postDelayed(() -> {
            // The posted work can fire after finish() but before onDestroy removes it, so the
            // activity state is checked first.
            if (isFinishing() || isDestroyed()) return;
            // Antes de seguir, envia os crashes que ficaram pendentes
            HypeCrashReport.sendPendingThen(this, () -> {
                // Checked again because the crash upload callback can arrive well after the delay,
                // possibly after the activity was closed.
                if (isFinishing() || isDestroyed() || !startupGate.claim(startToken)) return;
                routeNext();
            });
        }, SPLASH_MS);
    }

    /** Migra o armazenamento se preciso; depois verifica versão nova em background e segue pro update forçado ou onboarding. */
    private void routeNext() {
        // se o jogo voltou, pula tudo e volta direto pra ele
        if (HypeGameResume.resumeIfAlive(this)) return;
        // Se o armazenamento precisa ser migrado, faz isso antes
        if (HypeStorageMigration.needed(this)) {
            // On success the migration calls routeNext again, so the version check always waits
            // until migration is done.
            runStorageMigration();
            return;
        }
        // checa versão nova em background
        HypeAppUpdate.checkAsync(this, result -> runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) return;
            // o resultado pode chegar tarde: se o jogo voltou, não reabre o launcher
            if (HypeGameResume.resumeIfAlive(this)) return;
            // A required update takes priority over onboarding, so sign-in is never reached while
            // needsUpdate is set.
            if (result.needsUpdate) {
                showForcedUpdate(result);
            } else {
                routeOnboarding();
            }
        }));
    }

    /**
     * Executa a migração de armazenamento mostrando o progresso na tela.
     * Se falhar, oferece tentar de novo ou sair.
     */
    private void runStorageMigration() {
        // Retries reuse the existing status view instead of adding a second one to the content.
        if (migrationStatus == null) {
            TextView status = new TextView(this);
            status.setTextColor(0xFFF2F3F4);
            status.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            status.setGravity(Gravity.CENTER);
            // 24dp converted to pixels; for example density 2.0 gives 48 px of padding.
            int pad = Math.round(24f * getResources().getDisplayMetrics().density);
            status.setPadding(pad, 0, pad, pad);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM);
            addContentView(status, lp);
            migrationStatus = status;
        }
        migrationStatus.setText(getString(R.string.startup_protect));
        // Some a barra de loading durante a migração
        View splashLoadingBar = findViewById(R.id.splash_loading_bar);
        if (splashLoadingBar != null) {
            splashLoadingBar.setVisibility(View.GONE);
        }

        // Single-element array so the lambda can keep the last shown percentage; repeated values
        // are skipped so the UI thread is not flooded.
        final int[] lastPct = { -1 };
        new Thread(() -> {
            Throwable error = null;
            try {
                HypeStorageMigration.run(getApplicationContext(), (done, total) -> {
                    // Example: done 3 of total 8 gives 300 / 8 = 37; total 0 reports 100, and min
                    // caps the value at 100 if done exceeds total.
                    int pct = total > 0 ? (int) Math.min(100L, done * 100L / total) : 100;
                    if (pct == lastPct[0]) return;          // limita atualizações da tela
                    lastPct[0] = pct;
                    runOnUiThread(() -> {
                        if (migrationStatus != null) {
                            migrationStatus.setText(
                                    getString(R.string.startup_protect_progress, pct));
                        }
                    });
                });
            } catch (Throwable t) {
                // Catching Throwable routes any failure, including errors, to the retry dialog
                // instead of ending the thread silently.
                error = t;
                Log.e("HypeStorage", "migracao", t);
            }
            Throwable finalError = error;
            runOnUiThread(() -> {
                // The migration thread can outlive the activity, so nothing is shown once it is
                // finishing or destroyed.
                if (isFinishing() || isDestroyed()) return;
                if (finalError == null) {
                    // The status text is cleared; routeNext then calls needed() again before
                    // moving on to the version check.
                    migrationStatus.setText("");
                    routeNext();
                } else {
                    // Not cancelable, so the user must choose retry, which starts a fresh
                    // migration thread, or exit.
                    new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.startup_cannot_continue))
                            .setMessage(getString(R.string.startup_migration_failed))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.startup_retry),
                                    (d, w) -> runStorageMigration())
                            .setNegativeButton(getString(R.string.startup_exit),
                                    (d, w) -> finish())
                            .show();
                }
            });
        }, "hype-storage-migration").start();
    }

    /** Segue pro onboarding, a menos que o jogo tenha voltado. */
    private void routeOnboarding() {
        // Also the retry target of showLegalLoadFailure, so the resume check runs again on every
        // retry.
        if (HypeGameResume.resumeIfAlive(this)) return;   // o jogo voltou enquanto iniciava
        continueOnboarding();
    }

    /** Se o documento não carregar, mostra erro com opção de tentar de novo ou sair. */
    private void showLegalLoadFailure() {
        // The loading bar is hidden so only the dialog signals progress has stopped.
        View splashLoadingBar = findViewById(R.id.splash_loading_bar);
        if (splashLoadingBar != null) splashLoadingBar.setVisibility(View.GONE);
        // Not cancelable: retry goes back through routeOnboarding, exit finishes the activity.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.startup_cannot_continue))
                .setMessage(getString(R.string.startup_terms_failed))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.startup_retry), (d, w) -> routeOnboarding())
                .setNegativeButton(getString(R.string.startup_exit), (d, w) -> finish())
                .show();
    }

    /** Encaminha pra Google (se ainda não vinculou) ou direto pro lobby. */
    private void continueOnboarding() {
        if (HypeGameResume.resumeIfAlive(this)) return;   // jogo voltou: não empilha outra tela

        // Google é obrigatório
        if (!HypeGoogleAuth.isGoogleLinked(this)) {
            // Sign-in runs as a result activity; the lobby is opened later from onActivityResult.
            launchGoogle();
        } else {
            // Already linked, so the lobby opens directly.
            goToLobby();
        }
    }

    /**
     * Abre a tela obrigatória de nova versão. Se não der pra abrir a activity,
     * abre o link de download no navegador e encerra o app.
     */
    private void showForcedUpdate(HypeAppUpdate.Result r) {
        // A null or empty download URL falls back to the launcher's host page.
        String url = (r.downloadUrl != null && !r.downloadUrl.isEmpty())
                ? r.downloadUrl : "https://game-portal.example";
        try {
            Intent i = new Intent(this, HypeAppUpdateActivity.class);
            i.putExtra("url", url);
            i.putExtra("version", r.version);
            i.putExtra("mandatory", true);
            startActivity(i);
            // The splash is removed so back navigation cannot return to it from the update screen.
            finish();   // o splash sai da pilha
        } catch (Throwable t) {
            // fallback: tenta abrir o link pelo navegador
            try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
            catch (Exception ignored) {}
            // finishAffinity closes every activity in the task, not just this one.
            finishAffinity();   // encerra: não deixa entrar no jogo desatualizado
        }
    }

    /**
     * Volta a mostrar o layout de carregamento sem reiniciar a activity.
     */
    private void showLoadingWithoutRestart() {
        // The splash layout is re-inflated only when the content root's first child is not a
        // HypeLoadingLayout, so an already visible splash is kept.
        ViewGroup root = (ViewGroup) findViewById(android.R.id.content);
        boolean needsSplash = root == null
                || root.getChildCount() == 0
                || !(root.getChildAt(0) instanceof HypeLoadingLayout);
        if (needsSplash) {
            setContentView(R.layout.activity_splash);
        }
        // The status view is detached and the reference cleared, so the next runStorageMigration
        // adds a fresh one to the current layout.
        if (migrationStatus != null) {
            ViewParent parent = migrationStatus.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(migrationStatus);
            }
            migrationStatus = null;
        }
        // Brings back the loading bar that migration and the legal failure dialog hide.
        View splashLoadingBar = findViewById(R.id.splash_loading_bar);
        if (splashLoadingBar != null) {
            splashLoadingBar.setVisibility(View.VISIBLE);
        }
    }

    private void launchGoogle() {
        Intent i = new Intent(this, GoogleSignInActivity.class);
        // The result comes back to onActivityResult under REQ_GOOGLE.
        startActivityForResult(i, REQ_GOOGLE);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void goToLobby() {
        // Guarded here too, since goToLobby is reached from sign-in results and the terms button
        // as well as from continueOnboarding.
        if (HypeGameResume.resumeIfAlive(this)) return;   // não abre o lobby por cima do jogo
        startActivity(new Intent(this, MainHomeActivity.class));
        // The splash leaves the back stack once the lobby opens.
        finish();
    }

    // Termos de uso

    /**
     * Exibe o documento legal e só habilita o botão Aceitar depois de rolar até o fim.
     * Após o aceite grava a versão do documento.
     */
    private void showTermsScreen(HypeLegalDocument document) {
        final String html;
        // A loading failure shows the retry dialog before any layout swap, so the splash stays on
        // screen behind it.
        try { html = document.html(this); }
        catch (Exception e) {
            showLegalLoadFailure();
            return;
        }
        HypeAnalytics.log(this, "hype_terms_shown");
        setContentView(R.layout.hype_a_termos);
        hideSystemUi();

        ScrollView scroll    = findViewById(R.id.termsScroll);
        View       btnAccept = findViewById(R.id.btnAccept);
        TextView   slideHint = findViewById(R.id.slideHint);
        TextView   termsText = findViewById(R.id.termsText);

        termsText.setMovementMethod(LinkMovementMethod.getInstance());
        termsText.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT));

        // Começa travado
        btnAccept.setEnabled(false);
        // The button stays disabled and dimmed until the text is scrolled near its end.
        btnAccept.setAlpha(0.4f);

        Runnable checkScroll = () -> {
            View child = scroll.getChildAt(0);
            if (child == null) return;
            // Example: content 2000 px, viewport 800 px, scrollY 1160 gives diff 40, which is
            // within 50, so the button unlocks.
            int diff = child.getHeight() - (scroll.getHeight() + scroll.getScrollY());
            if (diff <= 50) {
                btnAccept.setEnabled(true);
                btnAccept.setAlpha(1f);
                slideHint.setVisibility(View.INVISIBLE);
            }
        };

        // The listener stays attached; once enabled, nothing disables the button again.
        scroll.getViewTreeObserver().addOnScrollChangedListener(checkScroll::run);
        // Runs after layout, so text short enough to fit without scrolling gives diff 0 or less
        // and unlocks at once.
        scroll.post(checkScroll);  // já checa uma vez após o layout

        btnAccept.setOnClickListener(v -> {
            HypeAnalytics.log(this, "hype_terms_accepted");
            // The accepted document's acceptanceKey and the acceptance time are stored with the
            // flag; apply writes in the background.
            prefs.edit()
                    .putBoolean(PREF_TERMS, true)
                    .putString("hype_terms_document_version", document.acceptanceKey)
                    .putLong("hype_terms_accepted_at", System.currentTimeMillis())
                    .apply();
            // Same routing as continueOnboarding, but with no resume check before launchGoogle.
            if (!HypeGoogleAuth.isGoogleLinked(this)) launchGoogle(); else goToLobby();
        });
    }



    @Override
    protected void onActivityResult(int rc, int result, Intent data) {
        super.onActivityResult(rc, result, data);
        // Only the Google sign-in request is handled here.
        if (rc != REQ_GOOGLE) return;
        if (result == RESULT_OK) {
            HypeAnalytics.log(this, "login", HypeAnalytics.p("method", "google"));
            // A successful sign-in goes straight to the lobby, which checks for a running game
            // itself.
            goToLobby();
        } else {
            // Google é obrigatório
            finish();
        }
    }



    @Override
    protected void onDestroy() {
        // The gate is cancelled and the pending delayed start removed before teardown, so no
        // routing happens for a destroyed activity.
        startupGate.cancel();
        startupHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /** Deixa o splash em tela cheia. */
    private void hideSystemUi() {
        LauncherUi.immersiveNoCutout(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Immersive mode is applied again each time the window regains focus, for example after a
        // dialog closes.
        if (hasFocus) hideSystemUi();
    }
}
