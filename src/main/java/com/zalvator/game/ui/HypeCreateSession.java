/*
 * Tracks a character-creation session as a static flag plus a last-seen time, and queues work that
 * must wait until a saved appearance finishes applying. beforeRegisterPrepare and beforeOpen open
 * the session and add callbacks to the queue. ownApplyFinished later runs that queue on the main
 * thread. While the session is open, dropOwnDescriptor tells callers to skip the saved descriptor.
 * The session closes through sessionEnded for mode 2, or after 20 seconds with no creation screen;
 * both paths drop queued work without running it, and all state is guarded by the class monitor.
 */
package com.zalvator.game.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;

/**
 * Controla a sessão de criação de personagem (CRIARAIZ1204).
 *
 * <p>Enquanto a sessão está aberta, o descritor salvo não é aplicado (os
 * arquivos ficam no padrão), e o cadastro e a abertura do criador esperam a
 * aplicação do visual salvo em andamento terminar antes de rodar.
 *
 * <p>A sessão termina quando o criador fecha ou quando nenhuma tela de
 * criação aparece por tempo demais.
 */
final class HypeCreateSession {

    private static final String TAG = "HypeCreateSession";

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Callbacks are appended under the class lock and removed by ownApplyFinished or by the end of
     * the session.
     */
    private static final ArrayList<Runnable> deferred = new ArrayList<>();

    private static boolean window;
    /**
     * Set while one register callback is queued, so later calls only overwrite deferredGender; a
     * value of -1 there means no gender is pending.
     */
    private static boolean deferredRegister;
    private static int deferredGender = -1;
    private static long lastScreenAt;

    private static final long IDLE_EXPIRE_MS = 20_000L;

    private HypeCreateSession() {
    }

    /**
     * Logs only when a session starts, but refreshes the idle timer on every call.
     */
    private static synchronized void begin(String who) {
        if (!window) {
            Log.i(TAG, "CRIARAIZ1204 sessao de criacao: arquivos do padrao (" + who + ")");
        }
        window = true;
        lastScreenAt = SystemClock.uptimeMillis();
    }

    /**
     * A Throwable from either check counts as not showing.
     */
    private static boolean screenShowing() {
        boolean showing = false;
        try { showing = HypeRegister.INSTANCE.isShowing(); } catch (Throwable ignored) {}
        if (!showing) {
            try { showing = HypeAppearanceV2.isShowing(); } catch (Throwable ignored) {}
        }
        return showing;
    }

    /**
     * The session opens even when saved or activity is null; in that case false is returned and
     * nothing is queued.
     */
    static boolean beforeRegisterPrepare(Activity activity, int gender, byte[] saved) {
        begin("cadastro");
        if (saved == null || activity == null) return false;
        synchronized (HypeCreateSession.class) {
            // o gênero mais recente é o que o jogo escolheu por último
            deferredGender = gender;
            if (!deferredRegister) {
                deferredRegister = true;
                // The callback reads and resets the gender under the lock. If calls with gender 0
                // and then 1 arrive before the apply ends, the result is one prepareRegisterGender
                // call with 1.
                deferred.add(() -> {
                    int g;
                    synchronized (HypeCreateSession.class) {
                        g = deferredGender;
                        deferredRegister = false;
                        deferredGender = -1;
                    }
                    if (g < 0) return;
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    Log.i(TAG, "CRIARAIZ1204 visual salvo terminou de aplicar: gravando o padrao (genero="
                            + g + ")");
                    HypeAppearanceV2.prepareRegisterGender(activity, g);
                });
            }
        }
        Log.i(TAG, "CRIARAIZ1204 cadastro espera a aplicacao do visual salvo terminar"
                + " (genero=" + gender + ")");
        return true;
    }

    /**
     * Unlike the register path, each call queues its own callback.
     */
    static boolean beforeOpen(Activity activity, int mode, byte[] saved) {
        if (mode != 2) return false;
        begin("criador");
        if (saved == null || activity == null) return false;
        synchronized (HypeCreateSession.class) {
            deferred.add(() -> {
                if (activity.isFinishing() || activity.isDestroyed()) return;
                Log.i(TAG, "CRIARAIZ1204 visual salvo terminou de aplicar: abrindo o criador");
                HypeAppearanceV2.open(activity, 2);
            });
        }
        Log.i(TAG, "CRIARAIZ1204 criador espera a aplicacao do visual salvo terminar");
        return true;
    }

    /**
     * Returns true to skip the saved descriptor when the session is open, has not been idle for
     * over 20 seconds, and the appearance screen is hidden. A visible register or appearance
     * screen refreshes the idle timer.
     */
    static boolean dropOwnDescriptor() {
        synchronized (HypeCreateSession.class) {
            if (!window) return false;
            long now = SystemClock.uptimeMillis();
            if (screenShowing()) {
                lastScreenAt = now;
            } else if (now - lastScreenAt > IDLE_EXPIRE_MS) {
                // sem tela de criação por tempo demais: encerra a sessão
                window = false;
                deferred.clear();
                deferredRegister = false;
                deferredGender = -1;
                Log.i(TAG, "CRIARAIZ1204 sessao de criacao encerrada (sem tela de criacao)");
                return false;
            }
            boolean showing;
            try {
                showing = HypeAppearanceV2.isShowing();
            } catch (Throwable ignored) {
                showing = false;
            }
            if (showing) return false;
            Log.i(TAG, "CRIARAIZ1204 descritor salvo nao aplicado na criacao"
                    + " (os arquivos sao do padrao)");
            return true;
        }
    }

    /* ------------------------- ciclo de aplicação ------------------------- */

    static void ownApplyFinished() {
        // Runs a copy of the queue on the main looper and then removes only that copy, so
        // callbacks added in the meantime wait for the next call. A failing callback is logged and
        // the others still run.
        synchronized (HypeCreateSession.class) {
            if (deferred.isEmpty()) return;
        }
        MAIN.post(() -> {
            ArrayList<Runnable> run;
            synchronized (HypeCreateSession.class) {
                run = new ArrayList<>(deferred);
            }
            for (Runnable r : run) {
                try { r.run(); } catch (Throwable t) { Log.w(TAG, "CRIARAIZ1204 adiado", t); }
            }
            synchronized (HypeCreateSession.class) {
                deferred.removeAll(run);
            }
        });
    }

    /**
     * Other modes, and calls made outside a session, are ignored.
     */
    static synchronized void sessionEnded(int mode) {
        if (mode != 2 || !window) return;
        window = false;
        deferred.clear();
        deferredRegister = false;
        deferredGender = -1;
        Log.i(TAG, "CRIARAIZ1204 criador fechado: volta a valer o visual salvo");
    }

    static synchronized boolean busy() {
        return !deferred.isEmpty();
    }
}
