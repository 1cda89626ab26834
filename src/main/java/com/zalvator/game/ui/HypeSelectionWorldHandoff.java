/*
 * Covers the host activity's window with an opaque black layer while a chosen character moves from
 * the picker into the world, and drives that move through bridge messages and polling of native
 * state. begin mounts the cover and starts a Session, which polls nativeState on the main handler
 * every 32 ms; receive parses inbound JSON and steps the Session's Flow stage machine, and run
 * sends outbound actions 6 and 7 and starts the fade when the polled state allows. Only one
 * Session lives in active at a time. Closing it after a reveal or a creator handoff leaves a
 * Tombstone in completed, so late echoes of that handoff are still consumed. begin and receive
 * refuse calls off the main thread.
 */
package com.zalvator.game.ui;

import android.app.Activity;
import android.app.Application;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvator.launcher.api.HypeMulticharsSession;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/** Opaque cover shown while the selected character is handed off into the world; native state drives the phases. */
public final class HypeSelectionWorldHandoff {
    /**
     * The one running handoff, or null. close clears it only while it still points at the closing
     * session, so a superseded session cannot clear its successor.
     */
    private static Session active;
    /**
     * Record of the last handoff that ended in a reveal or creator handoff, used by
     * completedReceive to swallow late echoes. It is cleared by a new begin, by pickerReset for
     * the same host, or by a message that no longer matches it.
     */
    private static Tombstone completed;
    /**
     * All polling, animation callbacks and posts run here, on the same thread that begin and
     * receive require.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());

    private HypeSelectionWorldHandoff() {
    }

    /**
     * Returns false with no side effects on bad input. The cap of MAX_VALUE - 2 keeps
     * initialSequence + 2, which becomes the tombstone's last sequence, from overflowing: for
     * example sequence MAX_VALUE - 2 gives a last of exactly MAX_VALUE. The uuid must be lowercase
     * hex in the 8-4-4-4-12 form.
     */
    public static boolean begin(Activity host, int token, int sequence, String accountUuid) {
        if (Looper.myLooper() != Looper.getMainLooper() || host == null || host.isFinishing()
                || host.isDestroyed() || token <= 0 || sequence <= 0
                || sequence > Integer.MAX_VALUE - 2 || accountUuid == null
                || !accountUuid.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")) {
            return false;
        }
        // A repeated begin for the same host and token while that session is still current is
        // refused, so the running handoff is not restarted.
        if (active != null && active.current() && active.owner.get() == host
                && active.flow.token == token) {
            return false;
        }
        long connectionEpoch;
        try {
            // The connection epoch is captured once. Later creation messages from another epoch
            // are ignored, and the tombstone is keyed to this epoch. A LinkageError means the
            // native side cannot be reached at all.
            connectionEpoch = MulticharsBridge.nativeEpoch();
        } catch (LinkageError error) {
            return false;
        }
        if (connectionEpoch <= 0L) {
            return false;
        }
        completed = null;
        // The previous session is closed with revealed false, so its nativeCancel runs before this
        // session's nativeBegin and cannot undo the new handoff. It also records no tombstone.
        if (active != null) active.close(false, false);
        Session session = new Session(host, new Flow(token, sequence, accountUuid), connectionEpoch);
        // active is set before mount so that a failure below is handled by close as an active
        // session, which cancels native state and removes whatever was already attached.
        active = session;
        try {
            session.mount();
            nativeBegin();
            // Starts the polling loop; each run reposts itself until the session closes or fails.
            main.post(session);
            return true;
        } catch (RuntimeException | LinkageError ignored) {
            session.close(false, false);
            return false;
        }
    }

    public static boolean isActive(Activity host) {
        Session session = active;
        // Only the closed flag is checked, so a session that is showing its failure panel still
        // counts as active.
        return host != null && session != null && !session.closed && session.owner.get() == host;
    }

    public static void sendFailed(Activity host) {
        Session session = active;
        // Once enter has been accepted, a failed send no longer aborts the handoff.
        if (session != null && session.owner.get() == host && !session.flow.accepted) {
            session.close(false, false);
        }
    }

    public static void pickerReset(Activity host) {
        // A picker reset for this host also forgets the completed handoff, so its echo filter
        // stops applying.
        if (completed != null && completed.owner.get() == host) completed = null;
        Session session = active;
        if (session != null && session.owner.get() == host && !session.flow.accepted) {
            session.close(false, false);
        }
    }

    /**
     * Handles a bridge message for the running handoff, or checks it against the last completed one.
     * Returns true when the message was consumed here.
     */
    public static boolean receive(Activity host, String body) {
        // Returns false for every message not consumed here, including malformed ones.
        if (Looper.myLooper() != Looper.getMainLooper()) return false;
        Session session = active;
        if (session == null || session.closed || session.owner.get() != host) {
            return completedReceive(host, body);
        }
        try {
            // The 8191 limit is on UTF-8 bytes, not chars, so multi-byte text reaches it sooner.
            if (body == null || body.getBytes(StandardCharsets.UTF_8).length > 8191) return false;
            JSONObject root = new JSONObject(body);
            // exactInt rejects strings and decimals such as 1.0, so only an integral v of 1
            // passes.
            if (exactInt(root, "v") != 1) return false;
            int token = exactInt(root, "token");
            int sequence = exactInt(root, "seq");
            String action = root.getString("action");
            // Sequence 0 is allowed because a picker list arrives with seq 0.
            if (token <= 0 || sequence < 0) return false;
            // A fresh list under a different token means the picker started over. The handoff is
            // closed, and false lets the list be handled normally.
            if (action.equals("list") && sequence == 0 && token != session.flow.token) {
                session.close(false, false);
                return false;
            }
            if (token != session.flow.token) return false;
            JSONObject data = root.getJSONObject("data");
            String uuid = data.optString("uuid", "");
            // A close after acceptance is swallowed. Before acceptance it is not handled here: it
            // falls through to return false and leaves the session running.
            if (action.equals("close") && session.flow.accepted) return true;
            if (action.equals("handoff_creation")) {
                // A creation message from an older connection is consumed but changes nothing.
                if (MulticharsBridge.nativeEpoch() != session.connectionEpoch) return true;
                boolean alreadyAccepted = session.flow.accepted;
                // yieldCreation takes sequence initialSequence, or initialSequence + 1 once that
                // many sends have happened. For example, with initial 5, seq 6 passes only after
                // sent(6) has raised sequence to 6.
                if (session.flow.yieldCreation(token, sequence, uuid)) {
                    // When enter already ran select and dismiss, they are not repeated.
                    if (!alreadyAccepted) {
                        try {
                            HypeMulticharsSession.select(uuid);
                            HypeMultichars.dismiss();
                        } catch (RuntimeException | LinkageError ignored) {
                            session.fail();
                            return true;
                        }
                    }
                    // creatorHandedOff still lets close call nativeCancel, since nothing was
                    // revealed, but a tombstone is recorded.
                    session.close(false, true);
                }
                return true;
            }
            if (action.equals("handoff_prepare")) {
                // Destination data is only taken on the initial sequence, before any outbound
                // send.
                if (!session.flow.identity(token, uuid) || sequence != session.flow.initialSequence) {
                    return true;
                }
                Object x = data.get("x"), y = data.get("y"), z = data.get("z");
                Object interior = data.get("interior");
                // Coordinates may be any JSON number, but interior must be integral.
                if (!(x instanceof Number) || !(y instanceof Number) || !(z instanceof Number)
                        || !(interior instanceof Integer || interior instanceof Long)) {
                    return true;
                }
                double ax = ((Number) x).doubleValue(), ay = ((Number) y).doubleValue();
                double az = ((Number) z).doubleValue();
                long lint = ((Number) interior).longValue();
                // Bounds: |x| and |y| below 20000, z strictly between -200 and 5000, interior 0 to
                // 255. A rejected message is still consumed, so destinationPrepared stays false
                // and SEND_MAP never fires until the deadline fails the session.
                if (!Double.isFinite(ax) || !Double.isFinite(ay) || !Double.isFinite(az)
                        || Math.abs(ax) >= 20000.0 || Math.abs(ay) >= 20000.0
                        || az <= -200.0 || az >= 5000.0 || lint < 0L || lint > 255L) {
                    return true;
                }
                // prepare succeeds once, and only in REQUESTING or MAP, so duplicate prepare
                // messages do not resend the destination.
                if (session.flow.prepare(token, sequence, uuid)) {
                    try {
                        nativeDestination((float) ax, (float) ay, (float) az, (int) lint);
                    } catch (LinkageError ignored) {
                        session.fail();
                    }
                }
                return true;
            }
            boolean spawn = action.equals("enter") || action.equals("handoff_world")
                    || action.equals("handoff_done");
            boolean actionableError = action.equals("error");
            if (!spawn && !actionableError) return false;
            // An error at the initial sequence before enter aborts the handoff and stays
            // unconsumed. It matches on an empty uuid as well as on this one.
            if (action.equals("error") && session.flow.preEnterError(token, sequence, uuid)) {
                session.close(false, false);
                return false;
            }
            // Messages for another sequence or uuid are stale. Spawn actions are swallowed, while
            // errors are passed on.
            if (!session.flow.owns(token, sequence, uuid)) return spawn;
            if (action.equals("enter")) {
                if (session.flow.enter(token, sequence, uuid)) {
                    // Every accepted step pushes the deadline 35 s ahead.
                    session.deadline = SystemClock.uptimeMillis() + Session.DEADLINE_MS;
                    try {
                        HypeMulticharsSession.select(uuid);
                        HypeMultichars.dismiss();
                    } catch (RuntimeException | LinkageError ignored) {
                        session.fail();
                    }
                }
                return true;
            }
            if (action.equals("handoff_world")) {
                if (session.flow.world(token, sequence, uuid)) {
                    session.deadline = SystemClock.uptimeMillis() + Session.DEADLINE_MS;
                    // If the confirmation lands while the activity is paused, frame reconfirms it
                    // once polling resumes and state 2 is seen.
                    if (session.suspended) session.flow.resumeRecheckPending = true;
                    try {
                        nativeWorldConfirmed();
                    } catch (LinkageError ignored) {
                        session.fail();
                    }
                }
                return true;
            }
            if (action.equals("handoff_done")) {
                // revealed true skips nativeCancel and leaves a tombstone.
                if (session.flow.done(token, sequence, uuid)) session.close(true, false);
                return true;
            }
            // Only an owned error reaches this point. Before acceptance it closes and is not
            // consumed; after acceptance it shows the failure panel.
            if (!session.flow.accepted) {
                session.close(false, false);
                return false;
            }
            session.fail();
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static boolean completedReceive(Activity host, String body) {
        Tombstone tombstone = completed;
        // A tombstone only speaks for messages sent to its own activity.
        if (tombstone == null || host == null || tombstone.owner.get() != host) return false;
        try {
            if (body == null || body.getBytes(StandardCharsets.UTF_8).length > 8191) return false;
            JSONObject root = new JSONObject(body);
            if (exactInt(root, "v") != 1) return false;
            int token = exactInt(root, "token");
            int sequence = exactInt(root, "seq");
            if (token <= 0 || sequence < 0) return false;
            String action = root.getString("action");
            long epoch = MulticharsBridge.nativeEpoch();
            // Any message from another epoch or token, or a new list at seq 0, means the old
            // handoff is over. The tombstone is dropped so it no longer swallows anything.
            if (epoch != tombstone.value.epoch || token != tombstone.value.token
                    || (action.equals("list") && sequence == 0)) {
                // The identity check guards against clearing a tombstone that was replaced in the
                // meantime.
                if (completed == tombstone) completed = null;
                return false;
            }
            return tombstone.value.suppress(epoch, token, sequence,
                    root.getJSONObject("data").optString("uuid", ""), action);
        } catch (Exception | LinkageError ignored) {
            return false;
        }
    }

    /**
     * Reads a key that must be a JSON integer, not a decimal or a string. For example "seq": 3
     * yields 3, while "seq": 3.0 throws.
     */
    private static int exactInt(JSONObject root, String key) throws JSONException {
        Object value = root.get(key);
        if (!(value instanceof Integer) && !(value instanceof Long)) throw new JSONException("integer");
        long parsed = ((Number) value).longValue();
        // Long values outside the int range are rejected rather than truncated.
        if (parsed < Integer.MIN_VALUE || parsed > Integer.MAX_VALUE) throw new JSONException("range");
        return (int) parsed;
    }

    private static native void nativeBegin();
    /**
     * Polled each frame. A negative value is treated as failure, 0 as disconnection once the
     * native side has been seen or enter accepted, and 1, 2 and 4 drive Flow stages.
     */
    private static native int nativeState();
    private static native void nativeDestination(float x, float y, float z, int interiorId);
    private static native void nativeWorldConfirmed();
    private static native void nativeReveal();
    private static native void nativeCancel();

    /**
     * One handoff: owns the cover views, the poll loop, the fade animation and lifecycle tracking
     * for its activity.
     */
    private static final class Session implements Runnable, Application.ActivityLifecycleCallbacks {
        /**
         * Without accepted progress for this long, the poll loop fails the session. Time spent
         * paused is added back on resume.
         */
        static final long DEADLINE_MS = 35_000L;
        final WeakReference<Activity> owner;
        final Flow flow;
        final long connectionEpoch;
        final FrameLayout cover;
        final ProgressBar spinner;
        final LinearLayout failure;
        /**
         * animationEpoch is bumped whenever a fade is cancelled, so callbacks from an older
         * animation see a mismatch and return.
         */
        long deadline, animationEpoch, pausedAt;
        /**
         * failed is sticky until close, and suspended pauses polling between onActivityPaused and
         * onActivityResumed.
         */
        boolean closed, fading, failed, suspended;

        Session(Activity host, Flow flow, long connectionEpoch) {
            this.owner = new WeakReference<>(host);
            this.flow = flow;
            this.connectionEpoch = connectionEpoch;
            cover = new FrameLayout(host);
            cover.setTag("selection-world-handoff");
            cover.setBackgroundColor(0xFF000000);
            // Being clickable, the cover absorbs touches meant for views beneath it. While it
            // holds focus, the key listener consumes back presses.
            cover.setClickable(true);
            cover.setFocusableInTouchMode(true);
            cover.setKeepScreenOn(true);
            cover.setContentDescription("Carregando ambiente");
            cover.setOnKeyListener((ignored, key, event) -> key == KeyEvent.KEYCODE_BACK);
            spinner = new ProgressBar(host);
            spinner.setIndeterminate(true);
            spinner.setIndeterminateTintList(ColorStateList.valueOf(0xFFC93D3D));
            cover.addView(spinner, new FrameLayout.LayoutParams(
                    dp(host, 40), dp(host, 40), Gravity.CENTER));
            failure = new LinearLayout(host);
            failure.setOrientation(LinearLayout.VERTICAL);
            failure.setGravity(Gravity.CENTER);
            failure.setVisibility(View.GONE);
            TextView message = new TextView(host);
            message.setText("Não foi possível concluir o carregamento.");
            message.setTextSize(14f);
            message.setTextColor(0xFFFFFFFF);
            message.setGravity(Gravity.CENTER);
            failure.addView(message);
            TextView close = new TextView(host);
            close.setText("Fechar jogo");
            close.setTextColor(0xFFC93D3D);
            close.setTextSize(14f);
            close.setGravity(Gravity.CENTER);
            close.setPadding(dp(host, 20), dp(host, 14), dp(host, 20), dp(host, 14));
            // Finishing is only allowed while this session is still the open, active one, so a
            // stale panel cannot finish the activity.
            close.setOnClickListener(ignored -> {
                Activity current = owner.get();
                if (!closed && active == Session.this && current != null) current.finish();
            });
            // -2 and -1 are the platform values for WRAP_CONTENT and MATCH_PARENT.
            failure.addView(close, new LinearLayout.LayoutParams(-2, dp(host, 52)));
            cover.addView(failure, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));
        }

        static int dp(Activity host, int value) {
            // Converts dp to pixels with rounding: at density 2.75, 40 dp becomes 110 px.
            return Math.round(value * host.getResources().getDisplayMetrics().density);
        }

        void mount() {
            Activity host = owner.get();
            if (host == null) throw new IllegalStateException("host");
            // The high elevation draws the cover above siblings with lower elevation in the decor
            // view.
            cover.setElevation(dp(host, 144));
            ((ViewGroup) host.getWindow().getDecorView()).addView(cover, new ViewGroup.LayoutParams(-1, -1));
            cover.requestFocus();
            // Registered on the Application, so every activity reports here; each callback filters
            // by owner.
            host.getApplication().registerActivityLifecycleCallbacks(this);
            // The deadline starts at mount time.
            deadline = SystemClock.uptimeMillis() + DEADLINE_MS;
        }

        int phase() {
            try {
                return nativeState();
            } catch (LinkageError ignored) {
                // -1 falls into frame's negative branch and fails the session.
                return -1;
            }
        }

        boolean current() {
            Activity host = owner.get();
            // current is false once the host has been collected, is finishing or is destroyed, or
            // once another session has taken over.
            return !closed && active == this && host != null && !host.isFinishing()
                    && !host.isDestroyed();
        }

        @Override
        public void run() {
            if (closed || active != this) return;
            if (!current()) {
                close(false, false);
                return;
            }
            // While paused, the loop stops without reposting; onActivityResumed restarts it.
            if (suspended) return;
            int state = phase();
            // Checked before the failed branch, so even a failed session closes when the native
            // side drops to state 0.
            if (state == 0 && (flow.nativeObserved || flow.accepted)) {
                close(false, false);
                return;
            }
            // A failed session keeps polling slowly, only to notice disconnection or loss of the
            // host.
            if (failed) {
                main.postDelayed(this, 128L);
                return;
            }
            // While visible, the cover is brought to front each frame so views added later do not
            // draw over it.
            if (cover.getAlpha() > 0f && cover.getParent() instanceof ViewGroup) cover.bringToFront();
            int intent = flow.frame(state);
            // After a resume in the world stages, the confirmation is repeated and polling
            // continues without a deadline check for that frame.
            if (intent == Flow.RECONFIRM) {
                try {
                    nativeWorldConfirmed();
                } catch (LinkageError ignored) {
                    fail();
                    return;
                }
                main.postDelayed(this, 32L);
                return;
            }
            if (intent == Flow.DISCONNECTED) {
                close(false, false);
                return;
            }
            if (intent == Flow.FAILED) {
                fail();
                return;
            }
            if (intent == Flow.SEND_MAP) {
                // send has already called fail when it returns false, so the loop just stops.
                if (!send(6)) return;
            } else if (intent == Flow.START_FADE) {
                fade();
                return;
            } else if (intent == Flow.SEND_DONE) {
                if (!send(7)) return;
            }
            // Reached for NONE and after a successful send. An expired deadline fails the session.
            if (SystemClock.uptimeMillis() >= deadline) {
                fail();
                return;
            }
            main.postDelayed(this, 32L);
        }

        boolean send(int action) {
            // The outgoing message always carries sequence + 1, so sequence must not already be
            // MAX_VALUE.
            if (!current() || flow.sequence == Integer.MAX_VALUE) {
                fail();
                return false;
            }
            int next = flow.sequence + 1;
            // The message is sent with next before flow.sent raises sequence. For example,
            // sequence 5 goes out as 6, then sent moves sequence to 6, so a handoff_world with seq
            // 6 matches owns.
            if (!MulticharsBridge.send(action, flow.token, next, flow.uuid, 0, 0, 0)) {
                fail();
                return false;
            }
            // If the stage does not match the action, the message has already gone out, so the
            // session fails.
            if (!flow.sent(action)) {
                fail();
                return false;
            }
            deadline = SystemClock.uptimeMillis() + DEADLINE_MS;
            return true;
        }

        /**
         * Fades the cover to transparent over 300 ms. Each frame rechecks fadeReady, and the end
         * action reveals the world and resumes polling.
         */
        void fade() {
            if (!current() || failed || fading) return;
            fading = true;
            // The captured epoch lets the callbacks detect that this fade was cancelled or
            // superseded.
            long epoch = ++animationEpoch;
            // Polling stops during the fade; the end action posts it again.
            main.removeCallbacks(this);
            cover.animate().alpha(0f).setDuration(300L)
                    .setUpdateListener(animation -> {
                        if (!current() || epoch != animationEpoch || !fading) return;
                        // If the native state leaves 2 mid-fade, the session fails, which cancels
                        // the animation and restores full opacity.
                        if (!flow.fadeReady(phase())) fail();
                    })
                    .withEndAction(() -> {
                        if (!current() || epoch != animationEpoch || !fading) return;
                        int state = phase();
                        if (!flow.revealed(state)) {
                            fail();
                            return;
                        }
                        try {
                            // nativeReveal runs only after revealed has moved Flow to DESCENT.
                            nativeReveal();
                        } catch (LinkageError ignored) {
                            fail();
                            return;
                        }
                        fading = false;
                        // The update listener is cleared because it stays attached to the view's
                        // animator beyond this animation.
                        cover.animate().setUpdateListener(null);
                        spinner.setVisibility(View.GONE);
                        deadline = SystemClock.uptimeMillis() + DEADLINE_MS;
                        main.post(this);
                    })
                    .start();
        }

        /**
         * Shows the failure panel at full opacity and stops any fade. Polling continues, after 64
         * ms and then every 128 ms, only to detect close conditions.
         */
        void fail() {
            if (closed || active != this) return;
            failed = true;
            flow.markFailed();
            fading = false;
            ++animationEpoch;
            // End action and listener are cleared before cancel, so the cancelled fade cannot
            // reveal.
            cover.animate().withEndAction(null).setUpdateListener(null).cancel();
            cover.setAlpha(1f);
            spinner.setVisibility(View.GONE);
            failure.setVisibility(View.VISIBLE);
            cover.bringToFront();
            main.removeCallbacks(this);
            main.postDelayed(this, 64L);
        }

        /**
         * Idempotent teardown. revealed true skips nativeCancel and keeps the Flow stage.
         * creatorHandedOff only affects whether a tombstone is left.
         */
        void close(boolean revealed, boolean creatorHandedOff) {
            if (closed) return;
            closed = true;
            main.removeCallbacks(this);
            ++animationEpoch;
            cover.animate().withEndAction(null).setUpdateListener(null).cancel();
            // A session already replaced by another begin must not cancel native state or touch
            // active.
            boolean wasActive = active == this;
            if (wasActive) active = null;
            if (wasActive && !revealed) {
                try {
                    nativeCancel();
                } catch (LinkageError ignored) {
                }
            }
            Activity host = owner.get();
            if (wasActive && (revealed || creatorHandedOff) && host != null) {
                // The echo window runs from initialSequence to initialSequence + 2. With initial
                // 5, enter and prepare carry 5, handoff_world 6 and handoff_done 7.
                completed = new Tombstone(host, new Completion(connectionEpoch, flow.token,
                        flow.initialSequence, flow.initialSequence + 2, flow.uuid));
            }
            if (!revealed) flow.cancel();
            if (host != null) host.getApplication().unregisterActivityLifecycleCallbacks(this);
            if (cover.getParent() instanceof ViewGroup) {
                ((ViewGroup) cover.getParent()).removeView(cover);
            }
            // Cleared last, after unregistering, so the closed session no longer refers to the
            // activity.
            owner.clear();
        }

        @Override public void onActivityPaused(Activity host) {
            if (host == owner.get() && !closed) {
                suspended = true;
                pausedAt = SystemClock.uptimeMillis();
                main.removeCallbacks(this);
                // A pause during the world stages cancels any fade, makes the cover opaque again
                // and sends Flow back to WORLD_RESET with a recheck pending. After resume, state 1
                // and then 2 must be seen again before revealing.
                if (!failed && (flow.stage == Flow.WORLD_RESET || flow.stage == Flow.WORLD_MAP
                        || flow.stage == Flow.FADING)) {
                    ++animationEpoch;
                    fading = false;
                    cover.animate().withEndAction(null).setUpdateListener(null).cancel();
                    cover.setAlpha(1f);
                    flow.pausedWorld();
                }
            }
        }
        @Override public void onActivityResumed(Activity host) {
            if (host == owner.get() && !closed && suspended) {
                suspended = false;
                // Paused time is added to the deadline. For example, with 20 s left and a 10 s
                // pause, 20 s still remain after resume.
                deadline += Math.max(0L, SystemClock.uptimeMillis() - pausedAt);
                pausedAt = 0L;
                main.removeCallbacks(this);
                main.post(this);
            }
        }
        @Override public void onActivityDestroyed(Activity host) {
            // Destruction of the owner always ends the handoff with nativeCancel.
            if (host == owner.get()) close(false, false);
        }
        @Override public void onActivityCreated(Activity host, Bundle saved) {}
        @Override public void onActivityStarted(Activity host) {}
        @Override public void onActivityStopped(Activity host) {}
        @Override public void onActivitySaveInstanceState(Activity host, Bundle outState) {}
    }

    /**
     * Stage machine for one handoff. Stages normally run REQUESTING, MAP after enter, WORLD_ACK
     * after send 6, WORLD_RESET after handoff_world, WORLD_MAP on state 1, FADING on state 2,
     * DESCENT after reveal, DONE_ACK after send 7, and DONE after handoff_done. CANCELLED ends it
     * early.
     */
    static final class Flow {
        static final int REQUESTING = 0, MAP = 1, WORLD_ACK = 2, WORLD_RESET = 3,
                WORLD_MAP = 4, FADING = 5, DESCENT = 6, DONE_ACK = 7, DONE = 8,
                CANCELLED = 9;
        /**
         * Intents returned by frame for Session.run to act on.
         */
        static final int NONE = 0, SEND_MAP = 1, START_FADE = 2, SEND_DONE = 3,
                DISCONNECTED = 4, FAILED = 5, RECONFIRM = 6;
        final int token, initialSequence;
        /**
         * Last sequence used in the exchange. It starts at initialSequence and rises by one per
         * successful outbound send.
         */
        int sequence;
        final String uuid;
        int stage = REQUESTING;
        /**
         * nativeObserved is set once state 1 to 4 is seen. After that, state 0 counts as
         * disconnection even before enter.
         */
        boolean accepted, destinationPrepared, failed, nativeObserved, resumeRecheckPending;

        Flow(int token, int sequence, String uuid) {
            this.token = token;
            this.initialSequence = sequence;
            this.sequence = sequence;
            this.uuid = uuid;
        }
        boolean identity(int token, String uuid) {
            // A finished or cancelled flow matches nothing.
            return this.token == token && this.uuid.equals(uuid) && stage != DONE
                    && stage != CANCELLED;
        }
        boolean owns(int token, int sequence, String uuid) {
            return identity(token, uuid) && this.sequence == sequence;
        }
        boolean prepare(int token, int sequence, String uuid) {
            if (destinationPrepared || (stage != REQUESTING && stage != MAP)
                    || !identity(token, uuid) || sequence != initialSequence) return false;
            destinationPrepared = true;
            return true;
        }
        boolean preEnterError(int token, int sequence, String uuid) {
            // An empty uuid matches too, since an error may not name the character.
            return !accepted && stage == REQUESTING && this.token == token
                    && initialSequence == sequence && (uuid.isEmpty() || this.uuid.equals(uuid));
        }
        boolean yieldCreation(int token, int sequence, String uuid) {
            // This relies on stage order: anything past DONE_ACK is refused. The sequence must be
            // initialSequence or initialSequence + 1 and not ahead of what has been sent.
            if (!identity(token, uuid) || stage > DONE_ACK
                    || sequence < initialSequence || sequence > initialSequence + 1
                    || sequence > this.sequence) return false;
            stage = CANCELLED;
            return true;
        }
        boolean enter(int token, int sequence, String uuid) {
            if (stage != REQUESTING || !owns(token, sequence, uuid)) return false;
            accepted = true;
            stage = MAP;
            return true;
        }
        boolean world(int token, int sequence, String uuid) {
            if (stage != WORLD_ACK || !owns(token, sequence, uuid)) return false;
            stage = WORLD_RESET;
            return true;
        }
        boolean done(int token, int sequence, String uuid) {
            if (stage != DONE_ACK || !owns(token, sequence, uuid)) return false;
            stage = DONE;
            return true;
        }
        boolean sent(int action) {
            // The guard keeps ++sequence from overflowing.
            if (sequence == Integer.MAX_VALUE) return false;
            // Action 6 is valid only from MAP, and action 7 only from DESCENT. Anything else
            // returns false without changing state.
            if (action == 6 && stage == MAP) {
                ++sequence;
                stage = WORLD_ACK;
                return true;
            }
            if (action == 7 && stage == DESCENT) {
                ++sequence;
                stage = DONE_ACK;
                return true;
            }
            return false;
        }
        int frame(int state) {
            // A finished, cancelled or failed flow yields no intent.
            if (stage == DONE || stage == CANCELLED || failed) return NONE;
            if (state >= 1 && state <= 4) nativeObserved = true;
            // Order matters here: disconnection and a negative state are checked before any stage
            // step.
            if (state == 0 && (nativeObserved || accepted)) return DISCONNECTED;
            if (state < 0) return FAILED;
            // A recheck left by a pause fires once, on the first state 2, and restarts the world
            // stages.
            if (resumeRecheckPending && state == 2
                    && (stage == WORLD_RESET || stage == WORLD_MAP || stage == FADING)) {
                resumeRecheckPending = false;
                revalidateWorld();
                return RECONFIRM;
            }
            // The map message waits for both a prepared destination and state 2.
            if (stage == MAP && destinationPrepared && state == 2) return SEND_MAP;
            if (stage == WORLD_RESET) {
                // WORLD_RESET waits for state 1, so the fade starts only after state 1 and then 2
                // have been seen since the world confirmation.
                if (state == 1) stage = WORLD_MAP;
                return NONE;
            }
            if (stage == WORLD_MAP && state == 2) {
                stage = FADING;
                return START_FADE;
            }
            // Once fading, any state other than 2 fails the flow.
            if (stage == FADING && state != 2) return FAILED;
            if (stage == DESCENT && state == 4) return SEND_DONE;
            return NONE;
        }

        boolean fadeReady(int state) {
            return !failed && stage == FADING && state == 2;
        }

        boolean revealed(int state) {
            // Commits to DESCENT only if the fade is still valid at its end.
            if (!fadeReady(state)) return false;
            stage = DESCENT;
            return true;
        }

        void revalidateWorld() {
            // Any world stage falls back to WORLD_RESET; other stages are left alone.
            if (stage == WORLD_RESET || stage == WORLD_MAP || stage == FADING) stage = WORLD_RESET;
        }

        void pausedWorld() {
            if (stage == WORLD_RESET || stage == WORLD_MAP || stage == FADING) {
                revalidateWorld();
                resumeRecheckPending = true;
            }
        }

        void markFailed() {
            failed = true;
        }

        void cancel() {
            stage = CANCELLED;
        }
    }

    /**
     * Sequence window and identity of a finished handoff, used to recognise its late messages.
     */
    static final class Completion {
        final long epoch;
        final int token, first, last;
        final String uuid;

        Completion(long epoch, int token, int first, int last, String uuid) {
            this.epoch = epoch;
            this.token = token;
            this.first = first;
            this.last = last;
            this.uuid = uuid;
        }

        boolean suppress(long epoch, int token, int sequence, String uuid, String action) {
            if (this.epoch != epoch || this.token != token
                    || sequence < first || sequence > last) return false;
            if (action.equals("error") || action.equals("close")) {
                // Errors and closes inside the window are swallowed even with an empty uuid.
                return uuid.isEmpty() || this.uuid.equals(uuid);
            }
            if (!this.uuid.equals(uuid)) return false;
            if (action.equals("handoff_creation")) {
                return sequence == first || sequence == first + 1;
            }
            if (action.equals("enter") || action.equals("handoff_prepare")) {
                return sequence == first;
            }
            if (action.equals("handoff_world")) return sequence == first + 1;
            return action.equals("handoff_done") && sequence == last;
        }
    }

    /**
     * Pairs a Completion with its activity through a weak reference, so the record does not keep
     * the activity alive.
     */
    private static final class Tombstone {
        final WeakReference<Activity> owner;
        final Completion value;

        Tombstone(Activity owner, Completion value) {
            this.owner = new WeakReference<>(owner);
            this.value = value;
        }
    }
}
