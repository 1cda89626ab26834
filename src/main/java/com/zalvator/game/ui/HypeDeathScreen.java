/*
 * Shows and runs a full-screen death overlay on the main thread. show and close hop onto the UI
 * thread; open builds the overlay once per Activity, hides the game HUD and fades the overlay in.
 * updateState then applies a state code and a countdown, which choose the paragraph text and the
 * buttons. A one-second ticker counts remaining down and re-runs refresh and heartbeatSync, so the
 * labels and a looping heartbeat follow the countdown. Taps send chat commands or a phone request
 * through the bridges, and acceptSent, medicalPending and medicalGeneration block repeats and
 * stale callbacks.
 */
package com.zalvator.game.ui;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public final class HypeDeathScreen {

    /**
     * Volatile because other threads may read it; every write happens on the main thread.
     */
    public static volatile boolean isShowing = false;

    private HypeDeathScreen() {}

    private static Activity          activity;
    private static FrameLayout       root;
    private static HypeDeathView476 view;

    /**
     * The five killer fields below are written by setKiller and reset to these same defaults by
     * doClose, so each death starts out as "unknown".
     */
    private static String killerName  = "";
    private static int    killerId    = -1;
    private static String weaponName  = "";
    private static int    weaponId    = 0;
    private static String reasonText  = "";

    private static SoundPool beatPool;
    /**
     * beatTotal is the countdown length captured when state 1 begins, and it is the denominator
     * for the heartbeat's rate and volume fraction.
     */
    private static int       beatSample, beatStream, beatTotal;
    private static boolean   beatLoaded;
    /**
     * beatMasterAt and beatMaster cache the native volume setting, which beatMaster() refreshes at
     * most once per second.
     */
    private static long      beatMasterAt;
    private static float     beatMaster = 1f;
    private static final float BEAT_GAIN = 0.35f;

    private static final String MEDIC_LABEL = "CHAMAR PARAM\u00c9DICOS";

    /**
     * The ticker, the delayed timeouts and the sound-load callback all post here, so the static
     * state below is only touched on the main looper.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static Runnable ticker;

    private static int remaining = 0;
    private static int curState  = 0;
    private static boolean acceptSent = false;
    private static boolean medicalPending = false;
    private static boolean medicalActive = false;
    /**
     * medicalGeneration is bumped on every open and close, so a 10-second request timeout
     * scheduled for an earlier showing finds a different value and does nothing.
     */
    private static int medicalGeneration = 0;
    private static long medicalRetryAt = 0L;

    /**
     * Gives a fixed label for these five weapon ids; null tells applyKiller to use its fallback
     * chain instead.
     */
    private static String causeName338(int c) {
        switch (c) {
            case 54: return "Queda";
            case 50: return "Atropelamento";
            case 49: return "Colis\u00e3o";
            case 51: return "Explos\u00e3o";
            case 53: return "Afogamento";
            default: return null;
        }
    }

    public static void show(final Activity act, final int state, final int remaining) {
        act.runOnUiThread(new Runnable() {
            public void run() { HypeDeathScreen.open(act, state, remaining); }
        });
    }

    /**
     * Does nothing until ensureBuilt has stored an Activity at least once.
     */
    public static void close() {
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() { public void run() { HypeDeathScreen.doClose(); } });
    }

    /**
     * The reason text is split at its first newline: "Faca\nbriga de bar" gives weaponName "Faca"
     * and reasonText "briga de bar". Text with no newline becomes the weapon name in full, with an
     * empty reasonText. A negative weapon id is clamped to 0.
     */
    public static void setKiller(final String name, final int id, final String reason, final int weapon) {
        killerName  = name == null ? "" : name.replace('_', ' ').trim();
        killerId    = id;
        String r = reason == null ? "" : reason;
        int nl = r.indexOf('\n');
        reasonText  = nl >= 0 ? r.substring(nl + 1).trim() : "";
        r = nl >= 0 ? r.substring(0, nl) : r;
        weaponName  = r.trim();
        weaponId    = Math.max(0, weapon);
        applyKiller();
    }

    private static void applyKiller() {
        if (view == null) return;
        // The killer counts as unknown when the id is negative or the name is empty, and is then
        // shown as "Ambiente" with id -1.
        boolean unknown = killerId < 0 || killerName.isEmpty();
        view.setKiller(unknown ? "Ambiente" : killerName, unknown ? -1 : killerId);
        String wName = causeName338(weaponId);
        // The fallback order is the reported weapon name, then "Arma <id>" for a non-zero id, then
        // "Não identificada" for an unknown killer, and finally "Soco".
        if (wName == null) {
            if (!weaponName.isEmpty()) wName = weaponName;
            else if (weaponId > 0)      wName = "Arma " + weaponId;
            else if (unknown)           wName = "N\u00e3o identificada";
            else                        wName = "Soco";
        }
        view.setWeapon(wName, weaponId);
        // The motive line appears only in state 1; the other states show an empty motive.
        view.setMotive(curState == 1 ? motive() : "");
    }

    /**
     * An explicit reasonText always wins. After that the order of checks matters: 37 is caught as
     * burned and 35/36 as explosion before the 22–38 "baleado" range. For example, weapon 30 with
     * a named killer gives "Você foi baleado por <name>", while weapon 0 with no killer falls
     * through to "gravemente ferido".
     */
    private static String motive() {
        if (!reasonText.isEmpty()) return reasonText;
        boolean unknown = killerId < 0 || killerName.isEmpty();
        String by = unknown ? "" : " por " + killerName;
        int w = weaponId;
        if (w == 54) return "Voc\u00ea sofreu uma queda";
        if (w == 53) return "Voc\u00ea quase se afogou";
        if (w == 51 || w == 16 || w == 39 || w == 35 || w == 36)
                     return "Voc\u00ea foi atingido por uma explos\u00e3o";
        if (w == 50) return "Voc\u00ea foi atropelado" + by;
        if (w == 49) return "Voc\u00ea se feriu em uma colis\u00e3o";
        if (w == 18 || w == 37) return "Voc\u00ea foi queimado" + by;
        if (w >= 22 && w <= 38) return "Voc\u00ea foi baleado" + by;
        if (w >= 1 && w <= 15)  return "Voc\u00ea foi golpeado" + by;
        if (w == 0 && !unknown) return "Voc\u00ea foi nocauteado" + by;
        return "Voc\u00ea ficou gravemente ferido";
    }

    /**
     * The heartbeat plays only while the overlay is showing, the state is 1 and the Activity
     * window has focus. In every other case any playing stream is stopped and cleared.
     */
    private static void heartbeatSync() {
        boolean wantBeat = isShowing && curState == 1
                && activity != null && activity.hasWindowFocus();
        if (!wantBeat) {
            if (beatStream != 0 && beatPool != null) {
                try { beatPool.stop(beatStream); } catch (Throwable ignored) {}
            }
            beatStream = 0;
            return;
        }
        // The first call only creates the pool and starts an asynchronous load, then returns. When
        // the load completes, the callback sets beatLoaded and posts this method again to start
        // playback.
        if (beatPool == null) {
            try {
                beatPool = new SoundPool.Builder().setMaxStreams(1)
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_GAME)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .build()).build();
                beatPool.setOnLoadCompleteListener((p, sampleId, status) -> {
                    if (status == 0 && sampleId == beatSample) {
                        beatLoaded = true;
                        handler.post(HypeDeathScreen::heartbeatSync);
                    }
                });
                beatSample = loadBeat(activity, beatPool);
            } catch (Throwable t) { beatPool = null; beatSample = 0; }
            return;
        }
        if (!beatLoaded || beatSample == 0) return;
        // Example: remaining 15 of beatTotal 30 gives frac 0.5, so rate 0.8 and vol = master ×
        // 0.35 × 0.75. The beat slows toward 0.6× and quiets toward half gain as time runs out.
        float frac = beatTotal > 0
                ? Math.max(0f, Math.min(1f, (float) remaining / beatTotal)) : 1f;
        float rate = 0.6f + 0.4f * frac;
        float vol  = beatMaster() * BEAT_GAIN * (0.5f + 0.5f * frac);
        try {
            // A new looping stream (loop -1) starts only when the volume is positive. After that
            // the existing stream is adjusted in place each tick.
            if (beatStream == 0) {
                if (vol > 0f)
                    beatStream = beatPool.play(beatSample, vol, vol, 1, -1, rate);
            } else {
                beatPool.setVolume(beatStream, vol, vol);
                beatPool.setRate(beatStream, rate);
            }
        } catch (Throwable t) { beatStream = 0; }
    }

    /**
     * Returns the SoundPool sample id, or 0 when both ways fail, which heartbeatSync treats as not
     * loaded.
     */
    private static int loadBeat(Activity ctx, SoundPool pool) {
        try (AssetFileDescriptor afd = ctx.getAssets()
                .openFd("hype_samu522/heartbeat.ogg")) {
            return pool.load(afd, 1);
        } catch (Throwable ignored) {}
        // Fall back to a cached copy when the asset cannot be opened as a descriptor
        try {
            File f = new File(ctx.getCacheDir(), "samu522_heartbeat.ogg");
            // The asset is copied into the cache only when no non-empty copy exists yet, so later
            // loads reuse that file.
            if (!f.isFile() || f.length() == 0L) {
                try (InputStream in = ctx.getAssets()
                             .open("hype_samu522/heartbeat.ogg");
                     FileOutputStream out = new FileOutputStream(f)) {
                    byte[] buf = new byte[16384];
                    int n;
                    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                }
            }
            return pool.load(f.getAbsolutePath(), 1);
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * The setting is read as a percentage and clamped to 0–1. A null or empty array, or any
     * failure, falls back to full volume.
     */
    private static float beatMaster() {
        long now = SystemClock.elapsedRealtime();
        if (now - beatMasterAt > 1000L) {
            beatMasterAt = now;
            try {
                int[] v = BigMapBridge.nativeGetGameSettingInfo(11);
                beatMaster = (v != null && v.length > 0)
                        ? Math.max(0f, Math.min(1f, v[0] / 100f)) : 1f;
            } catch (Throwable ignored) { beatMaster = 1f; }
        }
        return beatMaster;
    }

    private static void open(Activity act, int state, int rem) {
        HypeAnimationsMenu.dismiss();
        HypeCharacterCreator.onPlayerUnavailable();
        // This must be computed before ensureBuilt, because ensureBuilt replaces the stored
        // activity. Overlays built for a different Activity count as a fresh opening.
        boolean opening = !isShowing || activity != act;
        ensureBuilt(act);
        if (opening) {
            // Fresh opening: clear the medical request state and move the generation on, so
            // timeouts left from a prior showing are ignored.
            medicalGeneration++;
            medicalPending = false;
            medicalActive = false;
            medicalRetryAt = 0L;
            isShowing = true;
            try { PhoneBridge.phoneAction(6, 87, 0, "", ""); }
            catch (Throwable ignored) {}
            hideGameHud();
            root.setVisibility(View.VISIBLE);
            root.bringToFront();
            ViewGroup container = (ViewGroup) root.getParent();
            if (container != null) container.requestLayout();
            // Cancels a fade-out still running from doClose, so its end action cannot hide the
            // overlay that is reopening now.
            root.animate().withEndAction(null).cancel();
            root.setAlpha(0f);
            root.animate().alpha(1f).setDuration(300).start();
        }
        updateState(state, rem);
    }

    private static void updateState(int state, int rem) {
        // A state change re-enables the accept and refuse buttons.
        if (state != curState) acceptSent = false;
        // The countdown length is re-captured on entering state 1, or when the server grants more
        // time than before. It is at least 1, which avoids a zero denominator.
        if (state == 1 && (curState != 1 || rem > beatTotal)) {
            beatTotal = Math.max(1, rem);
        }
        curState  = state;
        remaining = Math.max(0, rem);
        applyKiller();
        if (state == 3) {
            view.setParagraph("Um m\u00e9dico do SAMU quer adiantar sua alta. "
                            + (reasonText.isEmpty() ? "" : reasonText + "."),
                    "Toque em ACEITAR para pagar e receber alta mais r\u00e1pido, ou RECUSAR para seguir na maca.");
        } else if (state == 2) {
            view.setParagraph("Voc\u00ea est\u00e1 em uma maca do hospital recebendo atendimento m\u00e9dico.",
                    "Aguarde o tempo acima para se recuperar.");
        } else {
            view.setOriginalParagraph();
        }
        refresh();
        view.invalidate();
        // Restarting the ticker here means the first decrement comes a full second after every
        // update.
        startTicker();
        heartbeatSync();
    }

    public static void custodyChanged() {
        if (isShowing) refresh();
    }

    /**
     * Button priority: being downed in a trunk hides everything; otherwise state 3 shows two
     * buttons, state 2 shows none, and a finished state-1 countdown offers accepting death.
     */
    private static void refresh() {
        if (view == null) return;
        view.setRemaining(remaining);
        if (HypeCustody320.isDownedInTrunk()) {
            view.setButton("", false, false);
            return;
        }
        if (curState == 3) {
            view.setDual(acceptSent ? "AGUARDE..." : "ACEITAR", "RECUSAR", !acceptSent);
        } else if (curState == 2) {
            view.setButton("", false, false);
        } else if (remaining == 0) {
            view.setButton(acceptSent ? "AGUARDE..." : "ACEITAR MORTE", true, !acceptSent);
        } else {
            // This is a ceiling division of the remaining cooldown: 1500 ms left gives
            // (1500+999)/1000 = 2, so the label reads "AGUARDE 2S" until the cooldown reaches
            // zero.
            long cooldown = Math.max(0L, (medicalRetryAt - SystemClock.elapsedRealtime() + 999L) / 1000L);
            boolean enabled = !medicalPending && !medicalActive && cooldown == 0L;
            String label = medicalActive ? "CHAMADO CONFIRMADO"
                    : medicalPending ? "CONSULTANDO CENTRAL..."
                    : cooldown > 0L ? "AGUARDE " + cooldown + "S" : MEDIC_LABEL;
            view.setButton(label, true, enabled);
        }
    }

    /**
     * In state 3 the main button accepts the medic offer. In state 1 it accepts death once the
     * countdown is 0, or calls for medics before that.
     */
    private static void onButton() {
        if (!isShowing) return;
        if (curState == 3) {
            if (acceptSent) return;
            try { BigMapBridge.nativeSendChatCommand("/aceitarmedico"); }
            catch (Throwable ignored) {}
            acceptSent = true;
            refresh();
            return;
        }
        if (curState != 1 || HypeCustody320.isDownedInTrunk()) return;
        if (remaining == 0) {
            if (acceptSent) return;
            try { BigMapBridge.nativeSendChatCommand("/aceitarmorte"); }
            catch (Throwable ignored) {}
            acceptSent = true;
            // If nothing changes the state within 4 seconds, the accept-death button is re-enabled
            // so it can be sent again.
            handler.postDelayed(() -> {
                if (isShowing && curState == 1 && acceptSent) {
                    acceptSent = false;
                    refresh();
                }
            }, 4000L);
            refresh();
        } else {
            requestMedical();
        }
    }

    /**
     * The second button exists only in state 3, and acceptSent blocks it once either choice has
     * been sent.
     */
    private static void onSecond() {
        if (!isShowing || curState != 3) return;
        if (acceptSent) return;
        try { BigMapBridge.nativeSendChatCommand("/recusarmedico"); }
        catch (Throwable ignored) {}
        acceptSent = true;
        refresh();
    }

    /**
     * Callers may be on any thread, so the update is posted to the main handler. It also ends a
     * pending request early.
     */
    public static void onMedicalState(final boolean active) {
        handler.post(() -> {
            if (!isShowing) return;
            medicalPending = false;
            medicalActive = active;
            refresh();
        });
    }

    /**
     * Requests are dropped while one is pending or confirmed, or during the 30-second cooldown.
     */
    private static void requestMedical() {
        if (!isShowing || curState != 1 || medicalPending || medicalActive
                || SystemClock.elapsedRealtime() < medicalRetryAt) return;
        try {
            // If the phone action reports false, nothing is marked pending and no cooldown starts,
            // so the button stays usable.
            if (!PhoneBridge.phoneAction(6, 85, 0,
                    "Pessoa desacordada, preciso de atendimento", "")) return;
            medicalPending = true;
            medicalRetryAt = SystemClock.elapsedRealtime() + 30000L;
            refresh();
            final int generation = medicalGeneration;
            // A request with no answer stops showing "CONSULTANDO CENTRAL..." after 10 seconds,
            // but only within the same showing.
            handler.postDelayed(() -> {
                if (isShowing && medicalGeneration == generation && medicalPending) {
                    medicalPending = false;
                    refresh();
                }
            }, 10000L);
        } catch (Throwable ignored) {
            medicalPending = false;
            refresh();
        }
    }

    private static void startTicker() {
        stopTicker();
        ticker = new Runnable() {
            public void run() {
                if (!isShowing) return;
                if (remaining > 0) remaining--;
                refresh();
                heartbeatSync();
                // The ticker stops rescheduling itself once the overlay is closed.
                if (isShowing) handler.postDelayed(this, 1000L);
            }
        };
        handler.postDelayed(ticker, 1000L);
    }

    private static void stopTicker() {
        if (ticker != null) { handler.removeCallbacks(ticker); ticker = null; }
    }

    /**
     * Clears the shown state first, so the heartbeatSync call below stops the sound and the ticker
     * will not reschedule.
     */
    private static void doClose() {
        if (!isShowing && root == null) return;
        isShowing = false;
        medicalGeneration++;
        curState  = 0;
        acceptSent = false;
        killerName = ""; killerId = -1;
        weaponName = ""; weaponId = 0; reasonText = "";
        beatTotal = 0;
        stopTicker();
        heartbeatSync();
        if (root != null) {
            final FrameLayout r = root;
            root.animate().alpha(0f).setDuration(240)
                .withEndAction(new Runnable() {
                    public void run() {
                        // The view is hidden only if the overlay was not reopened, or rebuilt for
                        // another Activity, during the 240 ms fade.
                        if (!isShowing && root == r) r.setVisibility(View.GONE);
                    }
                }).start();
        }
        showGameHud();
    }

    /**
     * Each call is guarded on its own, so one failing HUD piece does not keep the rest visible.
     * HypeBigMap is closed here, and showGameHud does not reopen it.
     */
    private static void hideGameHud() {
        try { HypeBigMap.close();      } catch (Throwable ignored) {}
        try { HypeStatusHud.hide();        } catch (Throwable ignored) {}
        try { HypeHudButtons.hide();       } catch (Throwable ignored) {}
        try { HypeLockButton.setForceHidden(true); } catch (Throwable ignored) {}
        try { HypeTopHud.hide();           } catch (Throwable ignored) {}
        try { HypeLogo.hide();             } catch (Throwable ignored) {}
        try { HypePrimeirosPassos.hide();  } catch (Throwable ignored) {}
        try { HypeSeatbeltHud.setHidden(true); } catch (Throwable ignored) {}
        try { HypeRadarV.hide();           } catch (Throwable ignored) {}
    }

    private static void showGameHud() {
        try { HypeStatusHud.show();        } catch (Throwable ignored) {}
        try { HypeHudButtons.show();       } catch (Throwable ignored) {}
        try { HypeLockButton.setForceHidden(false); } catch (Throwable ignored) {}
        try { HypeTopHud.show();           } catch (Throwable ignored) {}
        try { HypeLogo.show();             } catch (Throwable ignored) {}
        try { HypePrimeirosPassos.show();  } catch (Throwable ignored) {}
        try { HypeSeatbeltHud.setHidden(false); } catch (Throwable ignored) {}
        try { HypeRadarV.show();           } catch (Throwable ignored) {}
    }

    /**
     * The overlay is reused for the same Activity. For a new Activity the old root is detached and
     * its pending fade is cancelled before the new root is built.
     */
    private static void ensureBuilt(Activity act) {
        if (root != null && activity == act) return;
        if (root != null) {
            root.animate().withEndAction(null).cancel();
            if (root.getParent() instanceof ViewGroup)
                ((ViewGroup) root.getParent()).removeView(root);
        }
        activity = act;

        root = new FrameLayout(act);
        // A clickable, focusable root takes the touches, so they do not reach the game views
        // underneath.
        root.setClickable(true);
        root.setFocusable(true);

        view = new HypeDeathView476(act);
        view.setOnMedicClick(new HypeDeathView476.OnMedicClick() {
            public void onMedicClick() { onButton(); }
        });
        view.setOnSecondClick(new HypeDeathView476.OnMedicClick() {
            public void onMedicClick() { onSecond(); }
        });
        view.setContentDescription("Tela de morte");
        root.addView(view, new FrameLayout.LayoutParams(-1, -1));

        act.addContentView(root, new FrameLayout.LayoutParams(-1, -1));
        // The root starts hidden; open makes it visible and fades it in.
        root.setVisibility(View.GONE);
    }
}
