/*
 * Builds the world map from the 12×12 grid of 256-pixel radar tiles, converts between game
 * coordinates (−3000 to 3000 on each axis) and map pixels, and holds the destination pin with its
 * GPS route. The pin fields and waypointVersion change under the class lock, and each pin change
 * asks for a forced route. updateGpsRoute snapshots the player position, pin and version, then
 * runs the native 3D A* on one background thread. The result is published only if the version has
 * not moved on, so a route for an older pin is never shown.
 */
package com.zalvator.game.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.SystemClock;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Mapa do mundo montado a partir dos 144 tiles 256×256 do radar, com pino de
 * destino e rota GPS calculada pelo A* nativo em thread de fundo.
 */
public final class HypeWorldMap {
    public static final int TILES = 12;
    public static final int TSZ = 256;
    /**
     * Side length of the full map in pixels: 12 × 256 = 3072.
     */
    public static final int WORLD = TILES * TSZ;

    /**
     * With access order set to true, every get() moves a tile to the young end, and
     * removeEldestEntry drops the least recently used tile once a 21st is added, so at most 20
     * decoded tiles are kept.
     */
    private static final LinkedHashMap<Integer, Bitmap> tileCache =
            new LinkedHashMap<Integer, Bitmap>(24, 0.75f, true) {
                @Override protected boolean removeEldestEntry(Map.Entry<Integer, Bitmap> e) {
                    return size() > 20;
                }
            };
    /**
     * Loaded on first request; if the asset fails to decode, the field stays null and the next
     * call tries again.
     */
    private static Bitmap arrow, cross;
    private static volatile Bitmap worldSmall = null;
    private static volatile boolean building = false;

    // Pino de destino em coordenadas de jogo.
    public static volatile float wpX, wpY;
    public static volatile boolean hasWaypoint;

    // Rota GPS em coordenadas do mundo 3D (x, y, z, ...) calculada pelo A* nativo.
    public static volatile float[] gpsRoute; // null = sem rota
    /**
     * Bumped on every set or clear of the pin; a background route job compares it with the value
     * it captured to tell whether its result is stale.
     */
    private static final AtomicInteger waypointVersion = new AtomicInteger();
    /**
     * The point the user last marked; it is NaN until then, and NaN never equals a float, so an
     * existing pin never counts as the user's before the first markWaypoint.
     */
    private static float markX = Float.NaN, markY = Float.NaN;

    private HypeWorldMap() {}

    public static Bitmap arrow(Context ctx) { if (arrow == null) arrow = loadAsset(ctx, "radar/arrow.png"); return arrow; }

    public static Bitmap cross(Context ctx) { if (cross == null) cross = loadAsset(ctx, "radar/marker.png"); return cross; }

    private static Bitmap loadAsset(Context ctx, String path) {
        try {
            InputStream is = ctx.getAssets().open(path);
            Bitmap b = BitmapFactory.decodeStream(is); is.close();
            return b;
        } catch (Exception e) { return null; }
    }

    /** Verdadeiro se não há pino ou se o pino atual é o marcado pelo usuário. */
    public static synchronized boolean canTakeSharedWaypoint() {
        // Exact float equality: a mission pin at another spot, or any pin before the user's first
        // mark, makes this false.
        return !hasWaypoint || (wpX == markX && wpY == markY);
    }

    public static synchronized boolean clearWaypointIfArrived(float playerX, float playerY) {
        if (!hasWaypoint || !Float.isFinite(playerX) || !Float.isFinite(playerY)) return false;
        double dx = (double) wpX - playerX, dy = (double) wpY - playerY;
        // 25.0 is a squared distance, so the pin clears within 5 units; for example dx=3 and dy=4
        // give 9+16=25, which is not above 25, so it clears.
        if (dx * dx + dy * dy > 25.0 || !Double.isFinite(dx + dy)) return false;
        clearWaypoint();
        return true;
    }

    public static synchronized void clearWaypoint() {
        waypointVersion.incrementAndGet();
        // Setting lastGpsX to 1e9 makes the next movement check look far away, so a new pin is
        // never throttled by an old position.
        hasWaypoint = false; gpsRoute = null; gpsPendingForce.set(false); lastGpsX = 1e9f;
        // A native failure is swallowed so the Java-side state is still cleared.
        try { BigMapBridge.nativeSetWaypoint(0, 0, false); } catch (Throwable ignored) {}
    }

    /** Coloca/atualiza o pino marcado pelo usuário e força o cálculo da rota
     *  em background. */
    public static synchronized void markWaypoint(float gtaX, float gtaY) {
        waypointVersion.incrementAndGet();
        wpX = gtaX; wpY = gtaY; hasWaypoint = true;
        // Only the user path records markX/markY; markMissionWaypoint leaves them alone, which is
        // what canTakeSharedWaypoint relies on.
        markX = wpX; markY = wpY;
        // reseta o throttle para forçar uma computacao AGORA (o novo pino), em vez de reusar a rota do destino anterior
        gpsRoute = null; lastGpsX = 1e9f;
        try { BigMapBridge.nativeSetWaypoint(wpX, wpY, true); } catch (Throwable ignored) {}
        updateGpsRoute(true);
    }

    /** Instala o pino informado pela missão, sem alterar o ponto marcado pelo
     *  usuário, e força o cálculo da rota. */
    public static synchronized void markMissionWaypoint(float gtaX, float gtaY) {
        waypointVersion.incrementAndGet();
        wpX = gtaX;
        wpY = gtaY;
        hasWaypoint = true;
        gpsRoute = null;
        lastGpsX = 1e9f;
        try { BigMapBridge.nativeSetWaypoint(wpX, wpY, true); } catch (Throwable ignored) {}
        updateGpsRoute(true);
    }

    /**
     * A single daemon thread runs at most one A* at a time and does not keep the process alive.
     */
    private static final ExecutorService gpsExec =
            Executors.newSingleThreadExecutor(r -> { Thread t = new Thread(r, "hype-gps-astar"); t.setDaemon(true); return t; });
    /**
     * gpsBusy allows one route job in flight; gpsPendingForce remembers a forced request that
     * arrived while it was busy.
     */
    private static final AtomicBoolean gpsBusy = new AtomicBoolean(false);
    private static final AtomicBoolean gpsPendingForce = new AtomicBoolean(false);
    private static float lastGpsX = 1e9f, lastGpsY = 1e9f;
    private static long nextGpsRetry;

    /** Throttle: recomputa a rota 3D só se o jogador andou ~20 unidades desde a
     *  última rota. O 3D é pesado, então NUNCA roda na thread de UI: agenda em
     *  background e a linha aparece quando o A* termina. */
    public static void updateGpsRoute() { updateGpsRoute(false); }

    /** Com force, recalcula mesmo sem movimento; se já houver cálculo em
     *  andamento, agenda outro para quando ele terminar. */
    public static void updateGpsRoute(boolean force) {
        // Without a pin, any old route is dropped and the throttle reset.
        if (!hasWaypoint) { gpsRoute = null; lastGpsX = 1e9f; return; }
        try {
            float[] ri = BigMapBridge.nativeGetRadarInfo();
            // Nothing runs unless the radar info has at least five values and index 4 exceeds 0.5;
            // indexes 0 and 1 are the player's x and y.
            if (ri == null || ri.length < 5 || ri[4] <= 0.5f) return;
            if (clearWaypointIfArrived(ri[0], ri[1])) return;

            // Unforced calls without a route retry at most every 2 s. With a route, they wait for
            // 20 units of movement: last (100,100) and now (112,116) give hypot 20, which is not
            // below 20, so a new route is computed.
            if (!force) {
                if (gpsRoute == null) {
                    if (!canRetryMissingRoute()) return;
                } else if (Math.hypot(ri[0] - lastGpsX, ri[1] - lastGpsY) < 20.0) return;
            }
            // When a job is already running, a forced request is queued through the pending flag
            // rather than started.
            if (!gpsBusy.compareAndSet(false, true)) {
                if (force) gpsPendingForce.set(true);
                return;
            }
            // The throttle origin is updated at request time, so the next distance check counts
            // from here even if this computation fails.
            final float gx = lastGpsX = ri[0], gy = lastGpsY = ri[1];
            // Height is taken from index 5 when present, otherwise NaN is passed.
            final float gz = ri.length > 5 ? ri[5] : Float.NaN;
            final float wx, wy;
            final int version;
            final long instance;
            // Pin, version and native epoch are read together under the lock so the job matches
            // one consistent pin.
            synchronized (HypeWorldMap.class) {
                // The pin may have been cleared since the check at the top; release the busy flag
                // so later requests are not blocked.
                if (!hasWaypoint) { gpsBusy.set(false); return; }
                wx = wpX; wy = wpY;
                version = waypointVersion.get();
                instance = BigMapBridge.nativeGetGpsEpoch();
            }
            gpsExec.execute(() -> {
                float[] r;
                try {
                    r = BigMapBridge.nativeComputeGpsRoute3D(gx, gy, gz, wx, wy, instance);
                } catch (Throwable e) {
                    gpsBusy.set(false);
                    // On failure, retry at once if a forced request was queued or the pin changed
                    // during the computation.
                    if (hasWaypoint && (gpsPendingForce.getAndSet(false) || waypointVersion.get() != version)) updateGpsRoute(true);
                    return;
                }
                synchronized (HypeWorldMap.class) {
                    // A result for a pin that has since changed or been cleared is dropped.
                    if (hasWaypoint && waypointVersion.get() == version) gpsRoute = r;
                }
                gpsBusy.set(false);
                // getAndSet consumes the queued force flag; the follow-up call runs on this worker
                // thread and schedules a fresh job.
                if (hasWaypoint && (gpsPendingForce.getAndSet(false) || waypointVersion.get() != version)) {
                    updateGpsRoute(true);
                }
            });
        } catch (Throwable ignored) {}
    }

    private static boolean canRetryMissingRoute() {
        long now = SystemClock.elapsedRealtime();
        if (now < nextGpsRetry) return false;
        nextGpsRetry = now + 2000L; // no máximo uma nova tentativa a cada 2 s enquanto não há rota
        return true;
    }

    /**
     * Map pixel to game coordinate: 0 → −3000, 1536 → 0, 3072 → 3000.
     */
    public static float worldX(float mapPx) { return (mapPx / WORLD) * 6000f - 3000f; }

    /**
     * Y is flipped: pixel row 0 is game y = 3000.
     */
    public static float worldY(float mapPx) { return 3000f - (mapPx / WORLD) * 6000f; }

    /**
     * Inverse of worldX: for example, game 3000 gives (6000/6000) × 3072 = 3072.
     */
    public static float mapPx(float gtaCoord) { return ((gtaCoord + 3000f) / 6000f) * WORLD; }

    public static float mapPy(float gtaCoord) { return ((3000f - gtaCoord) / 6000f) * WORLD; }

    /** Tile idx (col=idx%12, row=idx/12) do radar, em cache. */
    public static Bitmap tile(Context ctx, int idx) {
        // Valid indexes are 0 to 143 (12 × 12); anything else returns null.
        if (idx < 0 || idx >= TILES * TILES) return null;
        Bitmap cached = tileCache.get(idx);
        if (cached != null) return cached;
        Bitmap b = null;
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // RGB_565 uses 2 bytes per pixel instead of 4.
            opts.inPreferredConfig = Bitmap.Config.RGB_565;
            InputStream is = ctx.getAssets().open("radar/tiles/radar" + idx + ".png");
            b = BitmapFactory.decodeStream(is, null, opts); is.close();
        } catch (Exception ignored) {}
        // Failed decodes are not cached, so a later call tries the asset again.
        if (b != null) tileCache.put(idx, b);
        return b;
    }

    /** Mapa inteiro em baixa resolução (1536²), montado por thread de fundo.
     *  null até ficar pronto. */
    public static Bitmap world(Context ctx) {
        // Returns null until the background build finishes; callers call again later. The building
        // flag prevents a second build while one runs, and it stays set after success.
        Bitmap w = worldSmall;
        if (w == null && !building) {
            building = true;
            new Thread(() -> {
                try {
                    // Each tile decodes at half size (inSampleSize 2), so 256 becomes 128 and the
                    // canvas is 12 × 128 = 1536 pixels square.
                    int s = 128;
                    Bitmap bmp = Bitmap.createBitmap(TILES * s, TILES * s, Bitmap.Config.ARGB_8888);
                    Canvas c = new Canvas(bmp);
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    opts.inSampleSize = 2;
                    for (int idx = 0; idx < TILES * TILES; idx++) {
                        try {
                            InputStream is = ctx.getAssets().open("radar/tiles/radar" + idx + ".png");
                            Bitmap t = BitmapFactory.decodeStream(is, null, opts); is.close();
                            if (t != null) {
                                c.drawBitmap(t, (idx % TILES) * (float) s, (idx / TILES) * (float) s, null);
                                // Each decoded tile is recycled right after drawing, so only one
                                // tile is held at a time.
                                t.recycle();
                            }
                        } catch (Exception ignored) {}
                    }
                    // The volatile write makes the finished bitmap visible to later world() calls.
                    worldSmall = bmp;
                } catch (Throwable ignored) {
                    // On failure the flag is reset so the next call starts a new build.
                    building = false;
                }
            }, "hype-worldmap").start();
        }
        return w;
    }

}
