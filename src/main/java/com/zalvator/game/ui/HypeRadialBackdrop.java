/*
 * Draws a downscaled, box-blurred copy of the game's SurfaceView behind the other children of a
 * FrameLayout, with an optional dim color on top. Opening a backdrop increments a generation
 * counter and posts a capture on the main thread. PixelCopy fills a small bitmap, a single
 * background thread blurs it, and the result is posted back to the main thread, where it is
 * installed or recycled. Any result whose generation token no longer matches is discarded, and
 * inFlight allows only one capture at a time. Frozen mode captures once per generation; live mode
 * repeats about every LIVE_INTERVAL_MS.
 */
package com.zalvator.game.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import com.zalvator.launcher.util.logging.Log;
import com.rockstargames.oswrapper.GameActivityBase;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class HypeRadialBackdrop extends View {
    /**
     * LONG_EDGE caps the longer side of a frozen capture in pixels, while live captures use 256.
     * LIVE_INTERVAL_MS is the target gap between the starts of two live captures.
     */
    private static final int LONG_EDGE = 384, LIVE_INTERVAL_MS = 42;
    /**
     * One shared daemon thread at background priority runs every blur. Blurs from all instances
     * therefore queue in order, stay off the UI thread and never keep the process alive.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(() -> {
            android.os.Process.setThreadPriority(
                    android.os.Process.THREAD_PRIORITY_BACKGROUND);
            r.run();
        }, "HypeRadialBlur");
        t.setDaemon(true);
        return t;
    });

    private final Activity activity;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect target = new Rect();
    private Bitmap snapshot;
    /**
     * generation increases on every open and close. Each capture carries the value it started with
     * and is dropped when that value has changed.
     */
    private int generation, dim;
    private boolean wanted, inFlight, live;
    /**
     * Holds the generation for which a capture was last started. In frozen mode it stops a second
     * capture for the same generation.
     */
    private int attempted = -1;
    private long captureStarted;
    private int captures;
    private final Runnable capture = this::captureOnce;

    HypeRadialBackdrop(Activity a) { super(a); activity = a; }
    void setDim(int color) { dim = color; invalidate(); }
    boolean isWanted() { return wanted; }

    /**
     * Reuses a backdrop already at child index 0, or inserts a new match-parent one there so it
     * draws beneath every other child. Only a newly created backdrop is opened with blur; an
     * existing one keeps its state and only takes the new dim.
     */
    static HypeRadialBackdrop keepBehind(Activity activity, FrameLayout root, int dim) {
        HypeRadialBackdrop back = root.getChildCount() > 0
                && root.getChildAt(0) instanceof HypeRadialBackdrop
                ? (HypeRadialBackdrop) root.getChildAt(0) : null;
        if (back == null) {
            back = new HypeRadialBackdrop(activity);
            root.addView(back, 0, new FrameLayout.LayoutParams(-1, -1));
            back.open(true);
        }
        back.setDim(dim);
        return back;
    }

    /**
     * Removes every child except a backdrop at index 0. With a backdrop plus three other children,
     * first is 1 and removeViews(1, 3) leaves only the backdrop.
     */
    static void clearContent(FrameLayout root) {
        int first = root.getChildCount() > 0
                && root.getChildAt(0) instanceof HypeRadialBackdrop ? 1 : 0;
        if (root.getChildCount() > first) root.removeViews(first,
                root.getChildCount() - first);
    }

    void open(boolean withBlur) { openInternal(withBlur, false); }
    void openLive() { openInternal(true, true); }

    /**
     * Clearing the snapshot and incrementing generation makes any pending copy or blur stale.
     * showFrozenFirst sets live mode, and the first capture waits 80 ms.
     */
    private void openInternal(boolean withBlur, boolean showFrozenFirst) {
        live = showFrozenFirst; generation++; wanted = withBlur;
        snapshot = null; invalidate(); main.removeCallbacks(capture);
        if (!wanted) return;
        main.postDelayed(capture, 80);
    }

    void close() {
        generation++; wanted = false; main.removeCallbacks(capture);
        snapshot = null; invalidate();
    }

    /**
     * Exits early when blur is unwanted, a capture is already running, the view is detached, the
     * activity is going away, or frozen mode already tried this generation.
     */
    private void captureOnce() {
        boolean frozenRetry = !live && attempted == generation;
        Activity current = activity;
        if (!wanted || inFlight || frozenRetry || !isAttachedToWindow()
                || current.isFinishing() || current.isDestroyed()) return;
        attempted = generation;
        // attempted is set before the activity type check, so in frozen mode an activity that is
        // not a GameActivityBase is not retried for this generation.
        if (!(current instanceof GameActivityBase)) return;
        SurfaceView source = ((GameActivityBase) current).getView();
        // An invalid surface leads to a retry only in live mode, because scheduleNext does nothing
        // otherwise.
        if (source == null || !source.getHolder().getSurface().isValid()) {
            scheduleNext(); return;
        }
        Rect frame = new Rect(source.getHolder().getSurfaceFrame());
        if (frame.width() < 1 || frame.height() < 1) return;
        // Scales so the longer side is at most 384, or 256 when live, and never enlarges. A
        // 1920x1080 frame gives factor 0.2 and a 384x216 bitmap.
        float factor = Math.min(1f, (float) (live ? 256 : LONG_EDGE)
                / Math.max(frame.width(), frame.height()));
        final Bitmap bitmap;
        try {
            bitmap = Bitmap.createBitmap(Math.max(1, Math.round(frame.width() * factor)),
                    Math.max(1, Math.round(frame.height() * factor)),
                    Bitmap.Config.ARGB_8888);
        } catch (RuntimeException | OutOfMemoryError e) {
            // Allocation failure gives up quietly. inFlight has not been set yet, so later
            // captures are not blocked.
            return;
        }
        int token = generation;
        // captureStarted is the reference point for the live interval, so the next capture is
        // timed from this start rather than from the end of the blur.
        long started = captureStarted = SystemClock.uptimeMillis(); inFlight = true; captures++;
        try {
            PixelCopy.request(source, frame, bitmap, result -> {
                // This callback runs on main, the handler passed to request. A failed copy, a
                // close or a newer generation recycles the bitmap instead of blurring it.
                if (result != PixelCopy.SUCCESS || !wanted || token != generation) {
                    finish(token, bitmap, false); return;
                }
                WORKER.execute(() -> {
                    long blurStarted = SystemClock.uptimeMillis();
                    boolean ok = false;
                    try { ok = blur(bitmap); }
                    catch (RuntimeException | OutOfMemoryError ignored) {}
                    long blurMs = SystemClock.uptimeMillis() - blurStarted;
                    final boolean blurred = ok;
                    // The result comes back to the main thread so that finish changes view state
                    // only from there.
                    main.post(() -> {
                        if (!live) Log.d("HypeRadialBlur",
                                "size=" + bitmap.getWidth() + "x" + bitmap.getHeight()
                                        + " ok=" + blurred + " blurMs=" + blurMs
                                        + " totalMs=" + (SystemClock.uptimeMillis() - started));
                        finish(token, bitmap, blurred);
                    });
                });
            }, main);
        } catch (RuntimeException e) { finish(token, bitmap, false); }
    }

    /**
     * Always clears inFlight and takes ownership of the bitmap: it becomes the snapshot only if it
     * was blurred and is still current, and otherwise it is recycled. If a reopen happened during
     * the capture (attempted differs from generation), a fresh capture is posted after 80 ms;
     * otherwise the live loop continues.
     */
    private void finish(int token, Bitmap bitmap, boolean ready) {
        inFlight = false;
        if (ready && wanted && token == generation && isAttachedToWindow()) {
            snapshot = bitmap; invalidate();
        } else {
            bitmap.recycle();
            if (live && token == generation) { snapshot = null; invalidate(); }
        }
        if (wanted && attempted != generation) main.postDelayed(capture, 80);
        else scheduleNext();
    }

    /**
     * Only live mode reschedules, and the delay subtracts the time already spent. A capture that
     * took 30 ms gives a 12 ms delay, and one that ran past 42 ms still waits 1 ms.
     */
    private void scheduleNext() {
        if (wanted && live && isAttachedToWindow()) {
            main.removeCallbacks(capture);
            long elapsed = SystemClock.uptimeMillis() - captureStarted;
            main.postDelayed(capture, Math.max(1, LIVE_INTERVAL_MS - elapsed));
        }
    }

    /**
     * lum is the sum of R, G and B, from 0 to 765. The frame counts as nearly black, and is left
     * unblurred with false returned, when the average sum is at most 9 or three quarters of the
     * pixels sum below 24. Otherwise two horizontal-then-vertical passes run, swapping a and b so
     * the result ends in a.
     */
    private static boolean blur(Bitmap bitmap) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] a = new int[width * height], b = new int[a.length];
        bitmap.getPixels(a, 0, width, 0, 0, width, height);
        long total = 0; int dark = 0;
        for (int c : a) {
            int lum = (c >> 16 & 255) + (c >> 8 & 255) + (c & 255);
            total += lum; if (lum < 24) dark++;
        }
        if (total <= a.length * 9L || dark >= a.length * 3 / 4) return false;
        for (int pass = 0; pass < 2; pass++) { box(a, b, width, height, true); box(b, a, width, height, false); }
        bitmap.setPixels(a, 0, width, 0, 0, width, height); return true;
    }

    /**
     * A running-sum 5-tap box filter along each row (right is true, step 1) or each column (step
     * width). Edges are clamped, so index -2 reads index 0. Alpha is forced to 255 and each
     * channel becomes the integer mean of the window.
     */
    private static void box(int[] source, int[] dest, int width, int height, boolean right) {
        int lines = right ? height : width, length = right ? width : height, step = right ? 1 : width;
        for (int line = 0; line < lines; line++) {
            int base = right ? line * width : line, red = 0, green = 0, blue = 0;
            for (int x = -2; x <= 2; x++) {
                int c = source[Math.max(0, Math.min(length - 1, x)) * step + base];
                red += c >> 16 & 255; green += c >> 8 & 255; blue += c & 255;
            }
            for (int i = 0; i < length; i++) {
                dest[i * step + base] = 255 << 24 | (red / 5) << 16 | (green / 5) << 8 | blue / 5;
                // Slides the window by subtracting the pixel leaving at i-2 and adding the one
                // entering at i+3, so the next sum covers i-1 through i+3.
                int out = source[Math.max(0, i - 2) * step + base], in = source[Math.min(length - 1, i + 3) * step + base];
                red += (in >> 16 & 255) - (out >> 16 & 255);
                green += (in >> 8 & 255) - (out >> 8 & 255);
                blue += (in & 255) - (out & 255);
            }
        }
    }

    /**
     * The snapshot is stretched over the whole view. A nonzero dim is drawn over it, and with no
     * dim and no snapshot a translucent black fill is used instead.
     */
    @Override protected void onDraw(Canvas canvas) {
        if (snapshot != null) {
            target.set(0, 0, getWidth(), getHeight());
            canvas.drawBitmap(snapshot, null, target, paint);
        }
        if (dim != 0) canvas.drawColor(dim);
        else if (snapshot == null) canvas.drawColor(0x33000000);
    }
    /**
     * Detaching or losing window focus closes the backdrop and invalidates any capture in
     * progress. Nothing here reopens it.
     */
    @Override protected void onDetachedFromWindow() { close(); super.onDetachedFromWindow(); }
    @Override public void onWindowFocusChanged(boolean ready) { super.onWindowFocusChanged(ready); if (!ready) close(); }
}
