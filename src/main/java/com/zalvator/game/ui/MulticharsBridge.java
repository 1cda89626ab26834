/*
 * Static entry points that route multichar screen actions and character preview calls to native
 * code, or to an installed Fixture instead, and that run the startup ticket refresh. Each routing
 * method reads the fixture field once into a local, so one call goes to a single target. As shown,
 * setFixture always throws, so fixture stays null and every call reaches the native methods.
 * requestStartupTicket hands off in two stages: checks on the UI thread, then a named worker
 * thread that fetches a Google ID token, requests a session and reports a ticket, possibly empty,
 * back to native code for the given epoch.
 */
package com.zalvator.game.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.zalvator.launcher.api.HypeMulticharsSession;
import com.zalvator.launcher.auth.HypeGoogleAuth;

/**
 * Ponte entre a UI de multichars e o cliente nativo. Quando há um
 * {@link Fixture}, as chamadas vão para ele em vez do código nativo.
 */
public final class MulticharsBridge {
    private MulticharsBridge() {}

    public static boolean send(int type, int subtype, int epoch, String payload,
                               int overrideX, int overrideY, int overrideZ) {
        Fixture current = fixture;
        return current == null
            ? nativeSend(type, subtype, epoch, payload, overrideX, overrideY, overrideZ)
            : current.send(type, subtype, epoch, payload, overrideX, overrideY, overrideZ);
    }

    public static void preview(int action, int epoch, String xml, int slot,
                               int modelId, int hair, int hairColor,
                               int[] bodyParts, int[] tats, int[] fightClipIds) {
        Fixture current = fixture;
        if (current != null) {
            current.preview(action, epoch, xml, slot, modelId, hair, hairColor,
                bodyParts, tats, fightClipIds);
        } else {
            nativePreview(action, epoch, xml, slot, modelId, hair, hairColor,
                bodyParts, tats, fightClipIds);
        }
    }

    public static void prepareScene() {
        Fixture current = fixture;
        if (current != null) {
            current.prepareScene();
        } else {
            // Preview daylight is switched on before the native scene is prepared; close does the
            // reverse order.
            CharCreatorBridge.nativeCharPreviewDaylight(true);
            nativePrepareScene();
        }
    }

    public static void close() {
        Fixture current = fixture;
        if (current != null) {
            current.close();
        } else {
            // Close the preview first, then turn the preview daylight off.
            nativeClosePreview();
            CharCreatorBridge.nativeCharPreviewDaylight(false);
        }
    }

    public static void input(boolean active) {
        Fixture current = fixture;
        if (current != null) {
            current.input(active);
        } else {
            // Without a fixture, the input flag is forwarded as the radial-open state of the big
            // map bridge.
            BigMapBridge.nativeSetRadialOpen(active);
        }
    }

    public static void playIntro(String name) {
        // With a fixture installed, intro playback is skipped entirely instead of being forwarded.
        if (fixture == null) nativePlayIntro(name);
    }

    public static void warm() {
        if (fixture == null) nativeWarmPreview();
    }

    public static boolean previewReady() {
        Fixture cur = fixture;
        return cur != null ? cur.previewReady() : nativePreviewReady();
    }

    private static Fixture fixture;

    /**
     * Always throws, so no Fixture can be installed through this method.
     */
    public static void setFixture(Fixture value) {
        throw new IllegalStateException("Instrumented build only");
    }

    public native static long nativeEpoch();
    public native static void nativeSetTicket(String ticket);
    public native static boolean nativeSend(int type, int subtype, int epoch, String payload,
                                            int overrideX, int overrideY, int overrideZ);
    public native static void nativePreview(int action, int epoch, String xml, int slot,
                                            int modelId, int hair, int hairColor,
                                            int[] bodyParts, int[] tats, int[] fightClipIds);
    public native static void nativePrepareScene();
    public native static void nativeClosePreview();
    public native static int[] nativeCharacterPreviewStatus();

    public native static void nativePlayIntro(String json);

    public native static void nativeWarmPreview();

    public native static boolean nativePreviewReady();

    // Refreshes the startup ticket on a worker thread and hands the result
    // (or "" on failure/timeout) to native code. Returns false when no
    // refresh is needed.
    public static boolean requestStartupTicket(Activity activity, long epoch) {
        // Returns false without scheduling anything when there is no activity or the session needs
        // no refresh; otherwise the work is queued and true is returned at once.
        if (activity == null || !HypeMulticharsSession.startupProofNeedsRefresh()) {
            return false;
        }
        activity.runOnUiThread(() -> {
            // The conditions are checked again on the UI thread because they can change before
            // this runs. Any failed check reports an empty ticket for the epoch.
            if (activity.isFinishing() || activity.isDestroyed()
                    || !nativeStartupRefreshPending(epoch)
                    || !HypeMulticharsSession.startupProofNeedsRefresh()) {
                nativeFinishStartupRefresh(epoch, "");
                return;
            }

            final HypeMulticharsSession.RequestHandle refreshHandle =
                HypeMulticharsSession.beginRequest(
                    activity, HypeMulticharsSession.serverKey());
            // A handle the session does not treat as current is abandoned at once with an empty
            // ticket.
            if (!HypeMulticharsSession.isCurrent(refreshHandle)) {
                nativeFinishStartupRefresh(epoch, "");
                return;
            }

            // Cancels the request and reports an empty ticket after 24 s.
            final Handler supervisor = new Handler(Looper.getMainLooper());
            final Runnable timeout = () -> {
                HypeMulticharsSession.cancel(refreshHandle);
                nativeFinishStartupRefresh(epoch, "");
            };
            // After 24000 ms the timer cancels the handle and reports an empty ticket for this
            // epoch.
            supervisor.postDelayed(timeout, 24000L);

            new Thread(() -> {
                String ticket = "";
                try {
                    String idToken = HypeGoogleAuth.getFreshIdToken(activity);
                    // Pending state is rechecked before and after the network request, so a
                    // refresh that native code no longer has pending neither sends the request nor
                    // takes a ticket.
                    if (idToken != null && !idToken.isEmpty()
                            && nativeStartupRefreshPending(epoch)) {
                        var result = HypeMulticharsSession.request(
                            activity, idToken, refreshHandle, null);
                        if (result.success && nativeStartupRefreshPending(epoch)) {
                            ticket = HypeMulticharsSession.takeTicketForRequest(
                                refreshHandle);
                        }
                    }
                } finally {
                    // The finally block reports for every outcome, including exceptions from the
                    // token or session calls; an empty result cancels the handle before it is
                    // reported.
                    if (ticket.isEmpty()) {
                        HypeMulticharsSession.cancel(refreshHandle);
                    }
                    nativeFinishStartupRefresh(epoch, ticket);
                }
            }, "HypeStartupTicket").start();
        });
        return true;
    }

    private native static boolean nativeStartupRefreshPending(long epoch);

    private native static void nativeFinishStartupRefresh(long epoch, String ticket);

    /** Substitute for the native calls; setFixture rejects it outside instrumented builds. */
    public interface Fixture {
        boolean send(int type, int subtype, int epoch, String payload,
                     int overrideX, int overrideY, int overrideZ);
        void preview(int action, int epoch, String xml, int slot,
                     int modelId, int hair, int hairColor,
                     int[] bodyParts, int[] tats, int[] fightClipIds);
        default void prepareScene() {}
        void close();
        void input(boolean active);
        /**
         * Defaults let a fixture ignore scene preparation and report the preview as always ready.
         */
        default boolean previewReady() { return true; }
    }
}
