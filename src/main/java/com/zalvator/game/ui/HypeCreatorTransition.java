/*
 * Shows a black, touch-blocking cover over an activity's decor view while a creation screen or a
 * world spawn loads, then fades it out once loading is confirmed. The public static entry points
 * move onto the main thread, look up the activity's Session in a weak map and drive it: begin
 * mounts a fresh session, the ready calls start the wait, and editorOpened or cancel end it. Each
 * Session polls itself on the main Handler against a 15 second deadline, checking native spawn
 * state or a backdrop render fence. It retries automatically up to three times before showing an
 * error panel. A FadeGuard generation counter lets a pause, abort or close invalidate an in-flight
 * fade so its callbacks do nothing.
 */
package com.zalvator.game.ui;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

// Camada preta de transicao exibida por cima da activity enquanto o criador ou o mundo carregam.
public final class HypeCreatorTransition {
    static final String LT = "HypeCreatorTransition";
    static final boolean TEST = false;

    /**
     * Keyed weakly by activity so a destroyed activity is not kept alive by its session; every
     * read and write happens inside onMain or a Session method, so it is only touched on the main
     * thread.
     */
    private static final WeakHashMap<Activity, Session> sessions = new WeakHashMap<>();
    /**
     * Shared by every session both to marshal calls onto the main thread and to schedule polling
     * ticks.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());

    private HypeCreatorTransition() {}

    public static void beginInfoToCreate(final Activity activity) {
        onMain(new Runnable() { public void run() {
            // A missing native binding is dropped here so the cover still appears.
            try { nativeSpawnRemember(); } catch (UnsatisfiedLinkError ignored) {}
            begin(activity, false);
        }});
    }

    public static void beforeConfirmedCreateClose(Activity activity) {
        // Callable from any thread, because begin itself hops to the main thread; a world session
        // marks itself ready at once in mount.
        begin(activity, true);
    }

    /** Abre a transicao do mundo somente quando o editor de criacao fecha depois de aplicar ou salvar. */
    public static void beforeEditorDismiss(final Activity activity, final Object editor) {
        onMain(new Runnable() { public void run() {
            if (activity == null || editor == null) return;
            try {
                if (!editor.getClass().getName().equals(
                            "com.zalvator.game.ui.HypeAppearanceEditor$Editor")) return;
                // The editor must be in sessionMode 2, not force-closed, and must have applied or
                // saved; anything else returns without a cover. A null field value fails at the
                // unboxing cast and lands in the RuntimeException catch.
                if (((Integer) read(editor, "sessionMode")).intValue() != 2) return;
                if (((Boolean) read(editor, "forcedClose")).booleanValue()) return;
                if (!((Boolean) read(editor, "successfulApply")).booleanValue() &&
                            !((Boolean) read(editor, "femaleSaved")).booleanValue()) return;
                Session existing = sessions.get(activity);
                // A live world cover already showing is left alone, so a second dismiss does not
                // close and remount it.
                if (existing != null && existing.world && !existing.closed) return;
                // Through begin, which closes any earlier creation session for this activity
                // before mounting the world one.
                beforeConfirmedCreateClose(activity);
            } catch (LinkageError ignored) {
            } catch (ReflectiveOperationException ignored) {
            } catch (RuntimeException ignored) {}
        }});
    }

    public static void createReady(Activity activity, int gender) {
        onMain(new Runnable() { public void run() {
            Session s = sessions.get(activity);
            // Only a creation session reacts; a world session or a missing session ignores the
            // call.
            if (s != null && !s.world) s.ready(gender);
        }});
    }

    /**
     * Passes -1 as the gender, the same default a Session starts with.
     */
    public static void createReady(Activity activity) { createReady(activity, -1); }

    public static void worldReady(Activity activity) {
        onMain(new Runnable() { public void run() {
            Session s = sessions.get(activity);
            // Usually a no-op, because mount already calls ready(-1) for world sessions and ready
            // returns once started is set.
            if (s != null && s.world) s.ready(-1);
        }});
    }

    public static void editorOpened(final Activity activity, final View editorRoot) {
        onMain(new Runnable() { public void run() {
            Session s = sessions.get(activity);
            // The world cover is removed only when the view is proven to be the live editor's root
            // inside its overlay, in this activity's window.
            if (s != null && s.world && validEditorRoot(activity, editorRoot)) s.close();
        }});
    }

    public static void cancel(Activity activity) {
        onMain(new Runnable() { public void run() {
            Session s = sessions.get(activity);
            // Closes either kind of session, which also cancels an unfinished world spawn.
            if (s != null) s.close();
        }});
    }

    private static void onMain(Runnable r) {
        // Runs inline when already on the main thread, so callers there see the effect
        // synchronously; otherwise it runs later in posting order.
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else main.post(r);
    }

    private static Object read(Object target, String field) throws ReflectiveOperationException {
        // Looks only at fields declared on the object's own runtime class; an inherited field
        // throws NoSuchFieldException, which callers treat as not applicable.
        java.lang.reflect.Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.get(target);
    }

    /** Devolve o overlay do editor de criacao vivo nesta activity, ou null se ele estiver fechado,
     *  em outro modo ou em outra activity. */
    private static View actualEditorOverlay(Activity activity) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return null;
        try {
            // Loaded without initialization through the activity's class loader, so the lookup
            // does not run the class's static initializer.
            Class<?> editorClass = Class.forName("com.zalvator.game.ui.HypeAppearanceEditor$Editor",
                    false, activity.getClassLoader());
            java.lang.reflect.Field live = editorClass.getDeclaredField("LIVE");
            live.setAccessible(true);
            // Static field read with a null target; anything other than a WeakReference, or a
            // cleared one, yields no editor.
            Object raw = live.get(null);
            Object editor = raw instanceof WeakReference<?> ? ((WeakReference<?>) raw).get() : null;
            // Requires sessionMode 2, the closed flag still false and the editor bound to this
            // very activity.
            if (editor == null || ((Integer) read(editor, "sessionMode")).intValue() != 2 ||
                        ((AtomicBoolean) read(editor, "closed")).get() ||
                        ((WeakReference<?>) read(editor, "activityRef")).get() != activity) return null;
            Object dialog = read(editor, "dialog");
            Object overlay = dialog == null ? null : read(dialog, "overlay");
            return overlay instanceof View ? (View) overlay : null;
        } catch (LinkageError ignored) {
        } catch (ReflectiveOperationException ignored) {
        } catch (RuntimeException ignored) {}
        return null;
    }

    private static boolean validEditorRoot(Activity activity, View v) {
        // Cheap view checks come first so the reflective overlay lookup runs only for a visible
        // candidate of the right class.
        if (v == null || !v.getClass().getName().equals(
                    "com.zalvator.game.ui.HypeCreatorSteps$CreateRootFrame") ||
                !v.isAttachedToWindow() || !v.isShown() ||
                v.getWindowVisibility() != View.VISIBLE) return false;
        View overlay = actualEditorOverlay(activity);
        // The token comparison rejects a view that lives in a window other than this activity's
        // decor window.
        if (overlay == null || !overlay.isAttachedToWindow() ||
                v.getWindowToken() !=
                activity.getWindow().getDecorView().getWindowToken()) return false;
        // Walks ancestors upward and stops at the first parent that is not a View, the top of the
        // window's hierarchy.
        for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            if (p == overlay) return true;
        }
        return false;
    }

    public static View actualEditorRoot(Activity activity) {
        View overlay = actualEditorOverlay(activity);
        // Returns null when no live overlay exists, without searching.
        return overlay == null ? null : findEditorRoot(activity, overlay);
    }

    private static View findEditorRoot(Activity activity, View v) {
        // Pre-order depth-first search; every candidate repeats the full validation, including the
        // reflective overlay lookup, so cost grows with the tree size.
        if (validEditorRoot(activity, v)) return v;
        if (!(v instanceof ViewGroup)) return null;
        ViewGroup g = (ViewGroup) v;
        for (int i = 0; i < g.getChildCount(); i++) {
            View found = findEditorRoot(activity, g.getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static void begin(final Activity activity, final boolean world) {
        if (activity == null) return;
        onMain(new Runnable() { public void run() {
            // Checked again on the main thread because the activity may have started finishing
            // between the post and this run.
            if (activity.isFinishing() || activity.isDestroyed()) return;
            Session old = sessions.get(activity);
            // Closing first tears down the old cover, its lifecycle callbacks and any unfinished
            // native spawn before the new session takes the map slot.
            if (old != null) old.close();
            Session s = new Session(activity, world);
            sessions.put(activity, s);
            s.mount();
        }});
    }

    /**
     * Lifecycle callbacks let the session suspend, resume or close with its activity; as a
     * Runnable it is its own polling tick, so removeCallbacks(this) drops every pending tick.
     */
    static final class Session implements Application.ActivityLifecycleCallbacks, Runnable {
        /**
         * Weak so that a pending tick or the registered callbacks do not keep the activity alive.
         */
        final WeakReference<Activity> owner;
        final boolean world;
        final FrameLayout cover;
        final ProgressBar spinner;
        final LinearLayout error;
        final TextView retry;
        final FadeGuard fadeGuard = new FadeGuard();
        int gender = -1;
        /**
         * Incremented only by fail and never reset, so at most three automatic retries happen per
         * session.
         */
        int autoRetries;
        /**
         * started is set by ready, closed is terminal, fading covers the reveal animation,
         * suspended the paused activity, revealed a finished world fade awaiting state 4, and
         * finished a reached state 4.
         */
        boolean started, closed, fading, suspended, revealed, finished;
        /**
         * fence is the backdrop value from expectRendered; fadeToken must equal the current
         * FadeGuard generation for fade callbacks to act.
         */
        long fence; long fadeToken;
        /**
         * All taken from uptimeMillis, so the deadline logic is unaffected by wall-clock changes.
         */
        long deadline, pausedAt, mountedAt, readyAt, lastLog;

        Session(Activity a, boolean world) {
            owner = new WeakReference<>(a);
            this.world = world;
            cover = new FrameLayout(a);
            cover.setTag("creator-visual-transition");
            cover.setBackgroundColor(0xFF000000);
            // Clicavel para bloquear toques na interface por baixo.
            cover.setClickable(true);
            // Not focusable, so the cover swallows taps without taking focus from the views
            // beneath.
            cover.setFocusable(false);
            spinner = new ProgressBar(a);
            spinner.setIndeterminate(true);
            spinner.setIndeterminateTintList(ColorStateList.valueOf(0xFFC93D3D));
            cover.addView(spinner, new FrameLayout.LayoutParams(dp(a, 40), dp(a, 40), Gravity.CENTER));
            error = new LinearLayout(a);
            error.setOrientation(LinearLayout.VERTICAL);
            error.setGravity(Gravity.CENTER);
            // Hidden until fail runs out of automatic retries.
            error.setVisibility(View.GONE);
            TextView msg = new TextView(a);
            msg.setText("Não foi possível concluir o carregamento.");
            msg.setTextColor(0xFFFFFFFF);
            msg.setTextSize(14);
            msg.setGravity(Gravity.CENTER);
            error.addView(msg);
            retry = new TextView(a);
            retry.setText("Tentar novamente");
            retry.setTextColor(0xFFC93D3D);
            retry.setTextSize(14);
            retry.setGravity(Gravity.CENTER);
            retry.setPadding(dp(a, 20), dp(a, 14), dp(a, 20), dp(a, 14));
            // The same button also serves the "Voltar ao editor" label, which retry handles by
            // closing the world cover.
            retry.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { retry(); } });
            error.addView(retry, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, dp(a, 52)));
            cover.addView(error, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.CENTER));
        }

        static int dp(Activity a, int v) {
            // For example, at density 2.75 a 40 dp spinner becomes round(110.0) = 110 px, and the
            // 52 dp button row becomes 143 px.
            return Math.round(v * a.getResources().getDisplayMetrics().density);
        }

        String state() {
            int phase = -99;
            // -99 marks a native state that could not be read, including a missing binding.
            try { phase = HypeCreatorTransition.nativeSpawnState(); } catch (Throwable ignored) {}
            return "world=" + world + " started=" + started + " gender=" + gender + " fence=" + fence
                    + " rendered=" + (world ? "-" : String.valueOf(HypeCreatorBackdrop.rendered(fence)))
                    + " spawnPhase=" + phase + " ms=" + (SystemClock.uptimeMillis() - mountedAt)
                    + " auto=" + autoRetries;
        }

        void mount() {
            Activity a = owner.get();
            if (a == null) return;
            mountedAt = SystemClock.uptimeMillis();
            Log.i(LT, "LOADFIX1203 mount " + state());
            // A high elevation keeps the cover drawn above decor children with lower elevation.
            cover.setElevation(dp(a, 128));
            ((ViewGroup) a.getWindow().getDecorView()).addView(cover,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            HypeCreatorBackdrop.bind(cover);
            // Registered application-wide; each callback filters on owner, and close unregisters
            // it.
            a.getApplication().registerActivityLifecycleCallbacks(this);
            // Armed before ready, so a creation cover whose createReady never arrives still fails
            // after 15 seconds.
            deadline = SystemClock.uptimeMillis() + 15_000L;
            // Posted rather than run inline, so the first tick comes after the current message
            // finishes.
            main.post(this);
            if (world) ready(-1);
        }

        void ready(int gender) {
            // One-shot per start; retry clears started to run the native begin or fence capture
            // again.
            if (closed || started) return;
            this.gender = gender;
            started = true;
            readyAt = SystemClock.uptimeMillis();
            Log.i(LT, "LOADFIX1203 ready gender=" + gender + " world=" + world);
            spinner.setVisibility(View.VISIBLE);
            error.setVisibility(View.GONE);
            // The 15 second wait restarts from ready, not from mount.
            deadline = SystemClock.uptimeMillis() + 15_000L;
            // A missing native or backdrop binding here counts as a failure and goes through fail.
            try {
                if (world) nativeSpawnBegin();
                else fence = HypeCreatorBackdrop.expectRendered(this.gender);
                // Removing before posting leaves exactly one pending tick.
                main.removeCallbacks(this);
                main.post(this);
            } catch (UnsatisfiedLinkError b) { fail(); }
        }

        void retry() {
            if (closed) return;
            Log.i(LT, "LOADFIX1203 retry " + state());
            // When the world editor is live again, closing hands control back to it instead of
            // restarting the spawn.
            if (world && HypeCreatorTransition.actualEditorRoot(owner.get()) != null) {
                close();
                return;
            }
            spinner.setVisibility(View.VISIBLE);
            error.setVisibility(View.GONE);
            deadline = SystemClock.uptimeMillis() + 15_000L;
            // Repeats the ready step only if it had started; otherwise the session keeps waiting
            // for createReady with a renewed deadline.
            if (started) {
                started = false;
                ready(gender);
            }
            main.removeCallbacks(this);
            main.post(this);
        }

        public void run() {
            // Paused or fading sessions do not poll; resume, abort or retry posts the next tick.
            if (closed || fading || suspended) return;
            Activity a = owner.get();
            if (a == null || a.isFinishing() || a.isDestroyed()) { close(); return; }
            // Mantem a camada acima de views adicionadas depois dela.
            if (!revealed && cover.getParent() instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup) cover.getParent();
                // bringToFront runs only when the cover is not already the last child, avoiding a
                // relayout on every tick.
                if (parent.indexOfChild(cover) != parent.getChildCount() - 1) cover.bringToFront();
            }
            if (revealed) {
                // Depois de revelar, acompanha o spawn ate a fase 4 ou o prazo.
                try {
                    int st = HypeCreatorTransition.nativeSpawnState();
                    // Setting finished stops close from cancelling a spawn that completed.
                    if (st == 4) { finished = true; close(); return; }
                    // Polls every 64 ms while the state stays non-negative and the 8 second
                    // post-reveal deadline holds; a negative state or timeout closes, which
                    // cancels the native spawn.
                    if (st >= 0 && SystemClock.uptimeMillis() < deadline) {
                        main.postDelayed(this, 64);
                        return;
                    }
                    close();
                    return;
                } catch (UnsatisfiedLinkError b) { close(); return; }
            }
            // While HypeCreateSession.busy() reports true, the render checks are put off until the
            // deadline; after it, the tick falls through to the checks and then fails.
            if (started && !world && HypeCreateSession.busy() && SystemClock.uptimeMillis() < deadline) {
                main.postDelayed(this, 32);
                return;
            }
            if (started) {
                try {
                    if (world) {
                        int st = HypeCreatorTransition.nativeSpawnState();
                        // State 2 starts the fade, a negative state fails, and any other value
                        // keeps waiting.
                        if (st == 2) { reveal(); return; }
                        if (st < 0) { fail(); return; }
                    } else {
                        if (HypeCreatorBackdrop.rendered(fence)) { reveal(); return; }
                        // Fallback when the fence never confirms: for example ready at 10000 ms, a
                        // tick at 12400 does not qualify but one at 12500 does, if a result file
                        // marks the appearance applied.
                        if (SystemClock.uptimeMillis() - readyAt >= 2500L && pedMounted(mountedAt)) {
                            Log.i(LT, "LOADFIX1203 revelando pelo ped montado " + state());
                            reveal();
                            return;
                        }
                    }
                } catch (UnsatisfiedLinkError b) { fail(); return; }
            }
            // Throttles the waiting log to one line every three seconds.
            if (SystemClock.uptimeMillis() - lastLog >= 3000L) {
                lastLog = SystemClock.uptimeMillis();
                Log.i(LT, "LOADFIX1203 esperando " + state());
            }
            // The deadline is checked last, so a success found on the final tick still wins.
            if (SystemClock.uptimeMillis() >= deadline) fail();
            else main.postDelayed(this, 32);
        }

        // Verifica se algum arquivo de resultado da aparencia, gravado apos a montagem, termina em " applied".
        boolean pedMounted(long since) {
            Activity a = owner.get();
            if (a == null) return false;
            File dir = new File(a.getFilesDir(), "hype/gamedata/appearance-test");
            String[] names = {"initial-result.txt", "reload-result.txt"};
            // Converts the uptime mark to wall-clock time for comparison with lastModified: with
            // wall now 1,000,000, uptime now 50,000 and since 45,000, sinceWall is 995,000 and
            // files modified from 994,000 on count.
            long sinceWall = System.currentTimeMillis() - (SystemClock.uptimeMillis() - since);
            for (String name : names) {
                File f = new File(dir, name);
                try {
                    // Files over 256 bytes are skipped; content is read as ASCII and trimmed, and
                    // any read error counts as not mounted.
                    if (f.isFile() && f.length() <= 256L && f.lastModified() >= sinceWall - 1000L
                            && new String(Files.readAllBytes(f.toPath()), StandardCharsets.US_ASCII).trim()
                            .endsWith(" applied")) return true;
                } catch (Exception ignored) {}
            }
            return false;
        }

        void fail() {
            if (closed) return;
            boolean editorActive = world && HypeCreatorTransition.actualEditorRoot(owner.get()) != null;
            Log.w(LT, "LOADFIX1203 fail " + state() + " editor=" + editorActive);
            // A creation session never shows the error panel: after three automatic retries it
            // reveals anyway.
            if (!world && autoRetries >= 3) {
                Log.w(LT, "LOADFIX1203 criacao: revelando sem confirmacao depois de " + autoRetries
                        + " tentativas");
                reveal();
                return;
            }
            // A world session retries automatically up to three times unless the editor is live,
            // then falls through to the error panel.
            if (!editorActive && autoRetries < 3) {
                autoRetries++;
                Log.i(LT, "LOADFIX1203 nova tentativa automatica " + autoRetries);
                retry();
                return;
            }
            // Polling stops while the panel is shown; only the button restarts it.
            main.removeCallbacks(this);
            spinner.setVisibility(View.GONE);
            // The label matches what retry will do: close back to a live editor or restart
            // loading.
            retry.setText(world && HypeCreatorTransition.actualEditorRoot(owner.get()) != null
                    ? "Voltar ao editor" : "Tentar novamente");
            error.setVisibility(View.VISIBLE);
        }

        void reveal() {
            if (closed || fading) return;
            Log.i(LT, "LOADFIX1203 reveal " + state());
            // Setting fading makes every queued tick return at once.
            fading = true;
            main.removeCallbacks(this);
            HypeCreatorBackdrop.release(cover);
            // A new generation; both callbacks capture jBegin and act only while it still equals
            // fadeToken.
            final long jBegin = fadeGuard.begin();
            fadeToken = jBegin;
            cover.animate().alpha(0f).setDuration(300).setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Only world fades are checked per frame; a creation fade always runs to its
                    // end.
                    if (!world || closed || !fading || jBegin != fadeToken) return;
                    int stage = -1;
                    try { stage = HypeCreatorTransition.nativeSpawnState(); }
                    catch (UnsatisfiedLinkError e) {}
                    // Any frame on which the native state has left 2 aborts the fade.
                    if (fadeGuard.frame(jBegin, stage) < 0) abortWorldFade(jBegin);
                }
            }).withEndAction(new Runnable() { public void run() {
                    if (closed || !fading || jBegin != fadeToken) return;
                    if (!world) { close(); return; }
                    int stage = -1;
                    try { stage = HypeCreatorTransition.nativeSpawnState(); }
                    catch (UnsatisfiedLinkError e) {}
                    // finish returns 1 only for the current generation with state still 2, 0 for a
                    // stale one, and -1 when the state changed.
                    int r = fadeGuard.finish(jBegin, stage);
                    if (r < 0) { abortWorldFade(jBegin); return; }
                    if (r == 0) return;
                    try {
                        // After the native reveal the cover leaves the window but the session
                        // stays open, polling for state 4 under an 8 second deadline.
                        HypeCreatorTransition.nativeSpawnReveal();
                        revealed = true;
                        fading = false;
                        cover.animate().setUpdateListener(null);
                        deadline = SystemClock.uptimeMillis() + 8_000L;
                        // Removed here, so the later removeView in close finds no parent and does
                        // nothing.
                        if (cover.getParent() instanceof ViewGroup) ((ViewGroup) cover.getParent()).removeView(cover);
                        main.post(Session.this);
                    } catch (UnsatisfiedLinkError e) {
                        abortWorldFade(jBegin);
                    }
                }
            }).start();
        }

        void abortWorldFade(long jBegin) {
            if (closed || !fading || jBegin != fadeToken) return;
            // Invalidating first makes any still-queued frame or end callback from this fade a
            // no-op.
            fadeGuard.invalidate();
            fading = false;
            cover.animate().withEndAction(null).setUpdateListener(null).cancel();
            // Restores the opaque cover and rebinds the backdrop released in reveal, before fail
            // decides between retry and the error panel.
            cover.setAlpha(1f);
            HypeCreatorBackdrop.bind(cover);
            fail();
        }

        void close() {
            // Idempotent; every later call and every guarded callback sees closed and stops.
            if (closed) return;
            closed = true;
            fadeGuard.invalidate();
            main.removeCallbacks(this);
            cover.animate().withEndAction(null).setUpdateListener(null).cancel();
            HypeCreatorBackdrop.release(cover);
            // The native spawn is cancelled only for a started world session that never reached
            // state 4.
            if (world && started && !finished) {
                try { nativeSpawnCancel(); } catch (UnsatisfiedLinkError ignored) {}
            }
            Activity a = owner.get();
            if (a != null) {
                a.getApplication().unregisterActivityLifecycleCallbacks(this);
                // The map entry is removed only while it still points here, so a newer session for
                // the same activity stays registered.
                if (sessions.get(a) == this) sessions.remove(a);
            }
            if (cover.getParent() instanceof ViewGroup)
                ((ViewGroup) cover.getParent()).removeView(cover);
        }

        public void onActivityPaused(Activity a) {
            if (a != owner.get() || closed) return;
            // A pause before reveal suspends instead of closing: polling stops, any fade is
            // aborted and the cover is restored to opaque.
            if (!a.isFinishing() && !revealed) {
                suspended = true;
                pausedAt = SystemClock.uptimeMillis();
                main.removeCallbacks(this);
                fadeGuard.invalidate();
                fading = false;
                cover.animate().withEndAction(null).setUpdateListener(null).cancel();
                cover.setAlpha(1f);
                HypeCreatorBackdrop.bind(cover);
                return;
            }
            // Pausing while finishing, or after the world reveal, ends the session.
            close();
        }

        public void onActivityResumed(Activity a) {
            if (a != owner.get() || closed || !suspended) return;
            suspended = false;
            // Extends the deadline by the paused time: deadline 20,000, paused at 12,000, resumed
            // at 17,000 gives 25,000.
            deadline += Math.max(0L, SystemClock.uptimeMillis() - pausedAt);
            pausedAt = 0;
            main.removeCallbacks(this);
            // The fresh tick re-evaluates the load state, so a fade aborted by the pause starts
            // again only if its condition still holds.
            main.post(this);
        }

        /**
         * Ends the session, and with it any unfinished native spawn, when the owning activity is
         * destroyed.
         */
        public void onActivityDestroyed(Activity a) { if (a == owner.get()) close(); }

        public void onActivityCreated(Activity a, Bundle b) {}
        public void onActivityStarted(Activity a) {}
        public void onActivityStopped(Activity a) {}
        public void onActivitySaveInstanceState(Activity a, Bundle b) {}
    }

    /** Tracks the current fade generation so callbacks from an invalidated fade are ignored. */
    static final class FadeGuard {
        /**
         * Bumped by both begin and invalidate, so a token from any earlier generation never
         * matches again.
         */
        private long epoch;
        private boolean active;

        long begin() { active = true; return ++epoch; }

        void invalidate() { active = false; ++epoch; }

        // 0: stale generation; 1: spawn stage is 2; -1: any other stage, and the guard is invalidated.
        int frame(long token, int stage) {
            // A stale or inactive generation is ignored without changing state.
            if (!active || token != epoch) return 0;
            if (stage == 2) return 1;
            invalidate();
            return -1;
        }

        int finish(long token, int stage) {
            int r = frame(token, stage);
            // A successful final frame also invalidates, so one fade can complete only once; a
            // failed one was already invalidated inside frame.
            if (r > 0) invalidate();
            return r;
        }
    }

    /**
     * Every call site catches UnsatisfiedLinkError or Throwable, so a missing native library
     * degrades to a failure or a skipped step instead of a crash.
     */
    public static native void nativeSpawnBegin();
    private static native void nativeSpawnRemember();
    public static native void nativeSpawnReveal();
    public static native void nativeSpawnCancel();
    public static native int nativeSpawnState();
}
