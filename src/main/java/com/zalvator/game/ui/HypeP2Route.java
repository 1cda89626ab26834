/*
 * Tracks one destination marker taken from blip data, keeps a route to it and draws both on the
 * map view. onBlips hands the marker to setDestination on the main thread, which resets the route
 * and starts a one-second TICK. update hands nativeCompute to a single worker and posts the result
 * back to publish, which stores it, passes it to nativePublish and repaints the view last seen by
 * draw. destination, route and computing are only written on the main thread.
 */
package com.zalvator.game.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The P2 destination comes from the game's blips; the route to it is computed natively. */
final class HypeP2Route {
    /**
     * Only this nativeNetworkState value keeps the destination; any other value makes update clear
     * it.
     */
    private static final int CONNECTED = 5;
    private static final int COLOR = 0xFFC082FF;
    private static final int SPRITE = 2047;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    /**
     * A single shared instance, so removeCallbacks in setDestination cancels every pending tick
     * before a new one is posted.
     */
    private static final Runnable TICK = new Runnable() {
        @Override public void run() { update(); }
    };
    private static final Paint PAINT = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final Path PATH = new Path();

    private static float[] destination;
    private static float[] route;
    private static boolean computing;
    private static float lastX;
    private static float lastY;
    /**
     * Set by draw and used by publish to repaint; held weakly so a discarded view is not kept
     * alive.
     */
    private static WeakReference<View> visibleMap = new WeakReference<>(null);

    private HypeP2Route() {
    }

    /**
     * Returns true when (sx, sy) lies within halfWorld * 20 of the marker, measured in map units
     * scaled by baseSize / 2, and sends the clear command with the marker's coordinates; Locale.US
     * keeps the decimal separator a dot.
     */
    static boolean clearAt(float sx, float sy, float halfWorld, float baseSize) {
        float[] marker = destination;
        if (marker == null) {
            return false;
        }
        float dx = (HypeWorldMap.mapPx(sx) - HypeWorldMap.mapPx(marker[0])) * baseSize / 2f;
        float dy = (HypeWorldMap.mapPy(sy) - HypeWorldMap.mapPy(marker[1])) * baseSize / 2f;
        float tolerance = halfWorld * 20f;
        if (dx * dx + dy * dy > tolerance * tolerance) {
            return false;
        }
        BigMapBridge.nativeSendChatCommand(String.format(Locale.US, "/p2limpar %.1f %.1f", marker[0], marker[1]));
        return true;
    }

    static void draw(View provider, Canvas canvas, float baseSize, float zoom) {
        if (visibleMap.get() != provider) {
            visibleMap = new WeakReference<>(provider);
        }
        float[] marker = destination;
        if (marker == null) {
            return;
        }
        float[] path = route;
        PAINT.setColor(COLOR);
        // A route needs at least two x,y pairs (four floats) to form a line; the stroke width is
        // divided by zoom so it scales inversely with the zoom factor.
        if (path != null && path.length >= 4) {
            PAINT.setStyle(Paint.Style.STROKE);
            PAINT.setStrokeWidth(2.1f * baseSize / zoom);
            PAINT.setStrokeCap(Paint.Cap.ROUND);
            PAINT.setStrokeJoin(Paint.Join.ROUND);
            PATH.rewind();
            PATH.moveTo(HypeWorldMap.mapPx(path[0]) / 2f, HypeWorldMap.mapPy(path[1]) / 2f);
            for (int i = 2; i < path.length; i += 2) {
                PATH.lineTo(HypeWorldMap.mapPx(path[i]) / 2f, HypeWorldMap.mapPy(path[i + 1]) / 2f);
            }
            canvas.drawPath(PATH, PAINT);
        }
        PAINT.setStyle(Paint.Style.FILL);
        canvas.drawCircle(HypeWorldMap.mapPx(marker[0]) / 2f, HypeWorldMap.mapPy(marker[1]) / 2f, baseSize * 4f / zoom, PAINT);
    }

    static void onBlips(float[] raw) {
        float[] found = null;
        if (raw != null) {
            // Raw data is read as x, y, sprite triples; a trailing incomplete triple is skipped
            // and only the first matching blip is used. No match yields null, which clears the
            // destination.
            for (int i = 0; i + 2 < raw.length; i += 3) {
                if (raw[i + 2] == SPRITE) {
                    found = new float[]{raw[i], raw[i + 1]};
                    break;
                }
            }
        }
        float[] marker = found;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            setDestination(marker);
        } else {
            MAIN.post(new Runnable() {
                @Override public void run() { setDestination(marker); }
            });
        }
    }

    private static void publish(float[] path) {
        nativePublish(path);
        route = path;
        View provider = visibleMap.get();
        if (provider != null) {
            provider.invalidate();
        }
    }

    private static void setDestination(float[] found) {
        // Blips arrive as fresh arrays, so comparing contents keeps the old array when the
        // position is unchanged; in-flight results stay valid because they are matched to
        // destination by identity.
        if (Arrays.equals(destination, found)) {
            return;
        }
        destination = found;
        // NaN makes the distance check in update fail, forcing a new route for the new marker.
        lastX = Float.NaN;
        publish(null);
        MAIN.removeCallbacks(TICK);
        if (found != null) {
            MAIN.post(TICK);
        }
    }

    private static void update() {
        float[] marker = destination;
        if (marker == null) {
            return;
        }
        if (BigMapBridge.nativeNetworkState() != CONNECTED) {
            setDestination(null);
            return;
        }
        // The next tick is scheduled before the computing check, so polling continues while a
        // route is being built.
        MAIN.postDelayed(TICK, 1000L);
        if (computing) {
            return;
        }
        float[] status = BigMapBridge.nativeGetRadarInfo();
        if (status == null || status.length < 5 || status[4] <= 0.5f || !Float.isFinite(status[0]) || !Float.isFinite(status[1])) {
            return;
        }
        final float x = status[0];
        final float y = status[1];
        final float z = status.length > 5 ? status[5] : Float.NaN;
        // Skips recomputing while the player has moved under 20 units since the last request and a
        // route exists; from (100, 100) to (110, 110) is about 14.1, so no new request.
        if (Math.hypot(x - lastX, y - lastY) < 20.0 && route != null) {
            return;
        }
        computing = true;
        lastX = x;
        lastY = y;
        WORKER.execute(new Runnable() {
            @Override public void run() {
                float[] result;
                try {
                    result = nativeCompute(x, y, z, marker[0], marker[1]);
                } catch (Throwable error) {
                    MAIN.post(new Runnable() {
                        @Override public void run() {
                            computing = false;
                            // Identity check drops results for a marker that has since been
                            // replaced or cleared; on failure the route is cleared and the error
                            // is still rethrown on the worker.
                            if (destination == marker) {
                                publish(null);
                            }
                        }
                    });
                    throw error;
                }
                MAIN.post(new Runnable() {
                    @Override public void run() {
                        computing = false;
                        if (destination == marker) {
                            publish(result);
                        }
                    }
                });
            }
        });
    }

    private static native float[] nativeCompute(float sourceX, float sourceY, float sourceZ, float targetX, float targetY);

    private static native void nativePublish(float[] route);
}
