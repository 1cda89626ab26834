/*
 * Renders a pannable, zoomable world map and turns taps on it into zone balloons, marker
 * selections, waypoints or teleport requests. Positions arrive in world coordinates and are
 * converted with HypeWorldMap.mapPx/mapPy halved into a 1536-unit map space, in which cxS/cyS is
 * the view centre. onDraw scales the canvas by zoom around that centre, draws the map layers in
 * map space, then restores the canvas and draws the tap balloon and service markers in screen
 * pixels. Blips, server zones and street geometry are static, so every instance shares them. Pan
 * and zoom changes go through clampX/clampY and end in invalidate(), which also notifies
 * onViewChanged.
 */
package com.zalvator.game.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.LruCache;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;

import com.zalvator.game.SAMP;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** World map view: map backdrop, server zones, blips, police dots, GPS route, waypoint and player arrow. */
public final class HypeMapView extends View {
    /**
     * Called with the index of the tapped service marker, which is the pair index into the array
     * given to setServiceMarkers.
     */
    public interface MarkerListener { void select(int index); }

    /**
     * Display density; sizes written as N * dp are density-independent, and N * dp / zoom keeps
     * that size on screen inside the zoom-scaled canvas.
     */
    private final float dp;
    private final Paint pBmp = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint pTxt = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pRoute = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pStreets = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Screen pixels per map-space unit, kept within minViewportZoom() (0.20) and 3.2 by the zoom
     * methods.
     */
    private float zoom = 0.5f;
    /**
     * View centre in map space; 768 is the middle of the 0..1536 range that the clamps allow.
     */
    private float cxS = 768f;
    private float cyS = 768f;
    /**
     * Last pointer position of the current drag, used to turn each move into a delta.
     */
    private float lx, ly;
    private boolean dragging = false;
    /** Admin tap-to-teleport. */
    private boolean teleportOnTap = false;
    private final ScaleGestureDetector scaleDet;

    /**
     * Shared by every instance and read on each draw; a trailing group shorter than three floats
     * is ignored by the draw loop.
     */
    private static float[] blips = null; // x,y,sprite
    /**
     * The same array also goes to HypeP2Route.onBlips, so route state and drawn blips always come
     * from the same data.
     */
    public static void setBlips(float[] b) { blips = b; HypeP2Route.onBlips(b); }

    /**
     * Runs on every invalidate() call made through this view, so host overlays can re-place
     * themselves after a pan, zoom or tap.
     */
    public Runnable onViewChanged; // notifies host overlays after pan/zoom

    /* Server-defined map zone: circle (shape 0) or polygon (shape 1, flag-filled when shape 2). */
    static final class MapZone {
        /**
         * shape 0 uses cx/cy/r, any other shape uses verts and path; color is an ARGB int whose
         * alpha is capped when filled.
         */
        int id, shape, color;
        float cx, cy, r;
        /**
         * Interleaved world x,y pairs; point-in-zone tests and legend anchors work on these, not
         * on the map-space path.
         */
        float[] verts;
        /**
         * Outline already converted to map space, so onDraw can draw it straight onto the scaled
         * canvas.
         */
        Path path;
        String name = "", desc = "", nation = ""; // dados vindos do servidor (mostrados no balao ao tocar na zona)
        BitmapShader flagShader; // so bandeiras (shape==2)
    }
    /**
     * Holds at most 8 flags, counted per entry; failed loads are not stored, so they are retried
     * on the next lookup.
     */
    private static final LruCache<String, Bitmap> zoneFlags = new LruCache<>(8);
    private static List<MapZone> zones = new ArrayList<>();
    /**
     * Summed as |dx| + |dy| per move; a multi-touch gesture sets it to 999 so that gesture can
     * never end as a tap.
     */
    private float movedPx; // distancia total arrastada (distingue tap de drag)
    private boolean edgePan = false; // permite levar o centro ate a borda do mapa
    private boolean showWorldBlips = true;
    private MapZone tappedZone = null; // zona tocada (balao)
    /**
     * Screen pixel where the balloon's zone was tapped; the balloon and its callout line are
     * anchored here.
     */
    private float tapSx, tapSy;
    private final Paint pZoneFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pZoneLine = new Paint(Paint.ANTI_ALIAS_FLAG);
    // Tap panel.
    private final Paint pBalloon = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint pBalloonText = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    // Blip icons loaded from assets, cached by sprite id (missing icons cached as null).
    private final HashMap<Integer, Bitmap> blipCache = new HashMap<>();
    /**
     * A sprite is looked up in assets only once; a missing or undecodable icon is stored as null,
     * so later draws skip it without another asset read.
     */
    private Bitmap blipIcon(int sprite) {
        if (blipCache.containsKey(sprite)) return blipCache.get(sprite);
        Bitmap b = null;
        try { InputStream in = getContext().getAssets().open("radar/blips_v/" + sprite + ".png"); b = BitmapFactory.decodeStream(in); in.close(); } catch (Throwable ignored) {}
        blipCache.put(sprite, b);
        return b;
    }
    private final Paint policePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path policeDirection = new Path();
    /**
     * Returns a map-space centre coordinate. Half the view covers viewPixels / (2 * zoom) units;
     * once that reaches 768 the whole map fits and the centre is pinned to 768. Example: width
     * 1080 at zoom 0.5 gives 1080 ≥ 768, so 768; at zoom 2 it gives 270, so the centre stays
     * within 270..1266 and no space beyond the map edge shows. edgePan widens the range to
     * 0..1536, and a view not yet laid out (size 0) gets the same wide range.
     */
    private float clampCenter(float value, int viewPixels) {
        if (viewPixels <= 0) return Math.max(0f, Math.min(1536f, value));
        float viewWorld = viewPixels / (zoom * 2f);
        if (viewWorld >= 768f) return 768f;
        if (edgePan) return Math.max(0f, Math.min(1536f, value));
        return Math.max(viewWorld, Math.min(1536f - viewWorld, value));
    }

    private float clampX(float value) { return clampCenter(value, getWidth()); }

    private float clampY(float value) { return clampCenter(value, getHeight()); }

    /**
     * Lower zoom bound shared by openAt, zoomAround, zoomBy and onSizeChanged.
     */
    private float minViewportZoom() {
        return 0.20f;
    }

    /** Tap no mapa: se for perto do overlay, remove e retorna true (consome o toque). */
    private boolean clearP2At(float worldX, float worldY) {
        // Overlay points can only be cleared in admin tap mode with world blips shown; otherwise
        // the tap goes on to zones and waypoints.
        if (!teleportOnTap || !showWorldBlips) return false;
        return HypeP2Route.clearAt(worldX, worldY, dp, zoom);
    }

    private void drawP2(android.graphics.Canvas canvas) {
        if (!showWorldBlips) return;
        HypeP2Route.draw(this, canvas, dp, zoom);
    }

    /** Entradas de legenda para as zonas grandes (ids 112..123): ancoradas no meio do trecho
     *  horizontal mais largo do poligono, na altura central dele. Zonas com nome acima de 96
     *  caracteres ficam de fora. */
    static java.util.List<HypeMapLegendPanel.Entry> legendAreas() {
        // Only zones 112..123 with at least three points and a name of up to 96 characters become
        // entries.
        java.util.List<HypeMapLegendPanel.Entry> out = new java.util.ArrayList<>();
        for (MapZone z : zones) {
            if (z.id < 112 || z.id > 123 || z.verts == null || z.verts.length < 6 || z.name.length() > 96) continue;
            float minY = Float.POSITIVE_INFINITY;
            float maxY = Float.NEGATIVE_INFINITY;
            for (int index = 1; index < z.verts.length; index += 2) {
                minY = Math.min(minY, z.verts[index]);
                maxY = Math.max(maxY, z.verts[index]);
            }
            // Scan line at half the polygon's height, in world coordinates.
            float sampleY = (minY + maxY) * 0.5f;
            // Centre each marker on the widest horizontal interval of the actual polygon.
            java.util.List<Float> crossings = new java.util.ArrayList<>();
            // Walks every edge (vj is the previous vertex, wrapping to the last one) and records
            // the x where it crosses the scan line; edges that only touch it from one side are
            // skipped, which also keeps yi - yj from being zero.
            for (int vi = 0, vj = z.verts.length / 2 - 1; vi < z.verts.length / 2; vj = vi++) {
                float xi = z.verts[vi * 2], yi = z.verts[vi * 2 + 1];
                float xj = z.verts[vj * 2], yj = z.verts[vj * 2 + 1];
                if ((yi > sampleY) != (yj > sampleY)) {
                    crossings.add(xj + (sampleY - yj) * (xi - xj) / (yi - yj));
                }
            }
            // Sorted crossings pair up as inside intervals: for crossings 10, 40, 60, 70 the
            // intervals are 10..40 and 60..70, so the 30-wide one wins and the anchor x is 25.
            java.util.Collections.sort(crossings);
            float bestSpan = -1f;
            float bestX = 0f;
            for (int index = 0; index + 1 < crossings.size(); index += 2) {
                float span = crossings.get(index + 1) - crossings.get(index);
                if (span > bestSpan) {
                    bestSpan = span;
                    bestX = (crossings.get(index + 1) + crossings.get(index)) * 0.5f;
                }
            }
            // With no crossing pair bestSpan stays -1 and the zone is left out instead of being
            // placed at x 0.
            if (bestSpan < 0f || !Float.isFinite(bestX) || !Float.isFinite(sampleY)) continue;
            out.add(new HypeMapLegendPanel.Entry(z.name, bestX, sampleY, 84, false, zoneFlag(z.nation)));
        }
        return out;
    }

    /** Parses the server zone list ({"z":[...]}) and replaces the current zones. */
    public static void setZones(String json) {
        // Built apart and swapped in at the end; if parsing throws, zones read before the failure
        // are still kept, and invalid JSON leaves an empty list.
        List<MapZone> parsed = new ArrayList<>();
        try {
            JSONArray arr = new JSONObject(json).optJSONArray("z");
            if (arr != null) {
                // At most 121 entries are read; entries that are not objects are skipped.
                for (int i = 0; i < arr.length() && i < 121; i++) {
                    JSONObject o = arr.optJSONObject(i);
                    if (o == null) continue;
                    MapZone z = new MapZone();
                    z.id = o.optInt("i");
                    z.shape = o.optInt("s");
                    z.color = o.optInt("c");
                    z.name = o.optString("n", "");
                    z.desc = o.optString("d", "");
                    z.nation = o.optString("f", "");
                    // Any non-zero shape is a polygon and needs at least six numbers (three
                    // points); shorter or missing vertex arrays drop the zone.
                    if (z.shape != 0) {
                        JSONArray v = o.optJSONArray("v");
                        if (v == null || v.length() < 6) continue;
                        // Large zones (112..123) keep up to 510 coordinates, the others up to 16.
                        z.verts = new float[Math.min(v.length(), z.id >= 112 && z.id <= 123 ? 510 : 16)];
                        for (int k = 0; k < z.verts.length; k++) z.verts[k] = (float) v.optDouble(k);
                        z.path = new Path();
                        for (int k = 0; k + 1 < z.verts.length; k += 2) {
                            // World to map space, the same conversion onDraw uses for every layer.
                            float sx = HypeWorldMap.mapPx(z.verts[k]) / 2f, sy = HypeWorldMap.mapPy(z.verts[k + 1]) / 2f;
                            if (k == 0) z.path.moveTo(sx, sy); else z.path.lineTo(sx, sy);
                        }
                        z.path.close();
                        // The flag is stretched to the polygon's bounding box with FILL, so its
                        // aspect ratio is not kept; if the flag cannot be loaded flagShader stays
                        // null and onDraw skips the zone.
                        if (z.shape == 2) {
                            Bitmap flag = zoneFlag(o.optString("f", ""));
                            if (flag != null) {
                                z.flagShader = new BitmapShader(flag, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                                RectF bounds = new RectF();
                                z.path.computeBounds(bounds, true);
                                Matrix m = new Matrix();
                                m.setRectToRect(new RectF(0f, 0f, flag.getWidth(), flag.getHeight()),
                                        bounds, Matrix.ScaleToFit.FILL);
                                z.flagShader.setLocalMatrix(m);
                            }
                        }
                    } else {
                        // Circle centre and radius stay in world units; onDraw converts them and
                        // the radius is also used as-is by zoneContains.
                        z.cx = (float) o.optDouble("x");
                        z.cy = (float) o.optDouble("y");
                        z.r = (float) o.optDouble("r");
                    }
                    parsed.add(z);
                }
            }
        } catch (Throwable ignored) {}
        // Legend entries come from the zone list, so the legend is rebuilt after each replacement.
        zones = parsed;
        HypeBigMap.refreshLegend();
    }

    /** Point-in-zone test in world coordinates (circle distance or even-odd polygon rule). */
    private static boolean zoneContains(MapZone z, float x, float y) {
        // Circles use the squared distance, avoiding a square root; a point exactly on the rim
        // counts as inside.
        if (z.shape == 0) {
            float dx = x - z.cx, dy = y - z.cy;
            return dx * dx + dy * dy <= z.r * z.r;
        }
        if (z.verts == null) return false;
        boolean inside = false;
        int n = z.verts.length / 2;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            float xi = z.verts[i * 2], yi = z.verts[i * 2 + 1];
            float xj = z.verts[j * 2], yj = z.verts[j * 2 + 1];
            // Even-odd ray cast: each edge crossed by the horizontal line through y, to the right
            // of x, toggles the result, so holes and self-overlaps alternate.
            if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) inside = !inside;
        }
        return inside;
    }

    /** Flag bitmap for a two-letter nation code, decoded at quarter size and cached. */
    private static Bitmap zoneFlag(String code) {
        // Only two lowercase letters are accepted, which also keeps other text out of the asset
        // path.
        if (!code.matches("[a-z]{2}")) return null;
        Bitmap cached = zoneFlags.get(code);
        if (cached != null) return cached;
        Context ctx = SAMP.instance;
        if (ctx == null) return null;
        try (InputStream in = ctx.getAssets().open("hud/vinyls/flag_" + code + ".png")) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // inSampleSize 4 decodes at a quarter of the width and height, a sixteenth of the
            // pixels.
            opts.inSampleSize = 4;
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap b = BitmapFactory.decodeStream(in, null, opts);
            if (b != null) zoneFlags.put(code, b);
            return b;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Sets up paints and the pinch detector; positions and zones come later through the setters
     * and static data.
     */
    public HypeMapView(Activity a) {
        super(a);
        dp = a.getResources().getDisplayMetrics().density;
        pTxt.setColor(0xFFFFFFFF);
        pTxt.setTextAlign(Paint.Align.CENTER);
        pTxt.setTextSize(13f * dp);
        pRoute.setColor(0xDCC93D3D);
        pRoute.setStyle(Paint.Style.STROKE);
        pRoute.setStrokeCap(Paint.Cap.ROUND);
        pRoute.setStrokeJoin(Paint.Join.ROUND);
        // Streets: drawn as a wider casing stroke plus a thinner fill stroke.
        pStreets.setStyle(Paint.Style.STROKE);
        pStreets.setStrokeCap(Paint.Cap.ROUND);
        pStreets.setStrokeJoin(Paint.Join.ROUND);
        loadCustomStreets(a);
        // Each pinch step zooms around the gesture focus so the point between the fingers stays
        // still.
        scaleDet = new ScaleGestureDetector(a, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                float mx = d.getFocusX(), my = d.getFocusY();
                zoomAround(mx, my, d.getScaleFactor());
                return true;
            }
        });
    }


    public float currentZoom() { return zoom; }

    @Override public void invalidate() {
        super.invalidate();
        if (onViewChanged != null) onViewChanged.run();
    }

    /**
     * Re-clamps at once, since turning edge panning off may leave the centre beyond the tighter
     * limit.
     */
    public void setEdgePan(boolean on) {
        edgePan = on;
        cxS = clampX(cxS);
        cyS = clampY(cyS);
        invalidate();
    }

    public void setShowWorldBlips(boolean on) {
        showWorldBlips = on;
        invalidate();
    }

    public void setTeleportOnTap(boolean on) {
        teleportOnTap = on;
    }


    /**
     * The zoom is clamped to 0.20..3.2 before recentring on the player.
     */
    public void openAt(float z) {
        zoom = Math.max(minViewportZoom(), Math.min(3.2f, z));
        centerOnPlayer();
    }

    /** Recentre on the player when the radar reports a position. */
    public void centerOnPlayer() {
        // r[0], r[1] are the player's world position and r[4] > 0.5 marks it as valid; with no
        // valid position, or if the native call throws, the centre stays put and the view only
        // redraws.
        try {
            float[] r = BigMapBridge.nativeGetRadarInfo();
            if (r != null && r.length >= 5 && r[4] > 0.5f) {
                cxS = HypeWorldMap.mapPx(r[0]) / 2f;
                cyS = HypeWorldMap.mapPy(r[1]) / 2f;
            }
        } catch (Throwable ignored) {}
        invalidate();
    }

    /**
     * Keeps the world point under (mx, my) fixed. Example: on a 1000-wide view at zoom 1 with cxS
     * 500, focus x 750 is map x 750; doubling the zoom gives cxS = 750 - 250 / 2 = 625, and 750
     * stays under the finger.
     */
    private void zoomAround(float mx, float my, float factor) {
        float nz = Math.max(minViewportZoom(), Math.min(3.2f, zoom * factor));
        // At a zoom limit the factor changes nothing, so the method returns without moving the
        // centre or redrawing.
        if (Math.abs(nz - zoom) < 0.0001f) return;
        float wx = cxS + (mx - getWidth() / 2f) / zoom;
        float wy = cyS + (my - getHeight() / 2f) / zoom;
        zoom = nz;
        cxS = clampX(wx - (mx - getWidth() / 2f) / zoom);
        cyS = clampY(wy - (my - getHeight() / 2f) / zoom);
        invalidate();
    }

    public void zoomBy(float factor) {
        zoom = Math.max(minViewportZoom(), Math.min(3.2f, zoom * factor));
        cxS = clampX(cxS);
        cyS = clampY(cyS);
        invalidate();
    }

    /**
     * Only raises the zoom, up to 3.2; a value below the current zoom leaves it as it is.
     */
    public void zoomToAtLeast(float value) {
        zoom = Math.max(zoom, Math.min(3.2f, value));
        cxS = clampX(cxS);
        cyS = clampY(cyS);
        invalidate();
    }

    public void centerOnWorld(float x, float y) {
        cxS = clampX(HypeWorldMap.mapPx(x) / 2f);
        cyS = clampY(HypeWorldMap.mapPy(y) / 2f);
        invalidate();
    }

    /**
     * Same map-to-screen transform as onDraw; returns null when no markers are set or the index
     * has no full x,y pair.
     */
    public float[] markerScreen(int index) {
        if (serviceMarkers == null || index < 0 || index * 2 + 1 >= serviceMarkers.length) return null;
        return new float[]{
                getWidth() / 2f + (HypeWorldMap.mapPx(serviceMarkers[index * 2]) / 2f - cxS) * zoom,
                getHeight() / 2f + (HypeWorldMap.mapPy(serviceMarkers[index * 2 + 1]) / 2f - cyS) * zoom
        };
    }



    private Bitmap[] serviceIcons;
    private float[] serviceMarkers;
    private MarkerListener markerListener;
    /**
     * The array is cloned so later changes to the caller's array do not alter what is drawn; the
     * bitmaps themselves are shared.
     */
    public void setServiceIcons(Bitmap[] icons) { serviceIcons = icons == null ? null : icons.clone(); invalidate(); }
    public void setServiceMarkers(float[] positionsXY, MarkerListener listener) {
        serviceMarkers = positionsXY == null ? null : positionsXY.clone();
        markerListener = listener;
        invalidate();
    }
    /**
     * Reused for every marker so drawing markers allocates no rectangle.
     */
    private final RectF markerRect = new RectF();

    @Override
    protected void onDraw(Canvas c) {

        // Until the backdrop is ready a loading label is shown and a redraw is queued every 180
        // ms.
        Bitmap world = HypeWorldMap.world(getContext());
        if (world == null) {
            c.drawText(HypeLot2HudText.label(getContext(), "Carregando mapa..."),
                    getWidth() / 2f, getHeight() / 2f, pTxt);
            postInvalidateDelayed(180);
            return;
        }
        // Canvas maps map space to screen: a map point p lands at view centre + (p - centre) *
        // zoom.
        int s = c.save();
        c.translate(getWidth() / 2f, getHeight() / 2f);
        c.scale(zoom, zoom);
        c.translate(-cxS, -cyS);
        pBmp.setAlpha(200);        c.drawBitmap(world, 0, 0, pBmp);
        pBmp.setAlpha(255);

        // Client-layer street geometry rendered above the imagery backdrop.
        if (customStreets != null) {
            // Stroke widths are divided by zoom so streets keep about the same screen width; the
            // casing is 0.55 dp wider than the fill.
            float thin = Math.max(1.6f, dp * 0.7f / zoom);
            pStreets.setColor(0xDC30343A); pStreets.setStrokeWidth(thin + dp * 0.55f / zoom);
            c.drawPath(customStreets, pStreets); // border/casing
            pStreets.setColor(0xDCAFB4B9); pStreets.setStrokeWidth(thin);
            c.drawPath(customStreets, pStreets); // fill
        }

        // Set when a pulsing circle is drawn, so the frame loop below only runs while one is
        // visible.
        boolean pulsar = false;
        if (showWorldBlips && !zones.isEmpty()) { // zonas do servidor: cor do servidor com alpha limitado
            for (MapZone z : zones) {
                int rgb = z.color & 0x00FFFFFF;
                int a = (z.color >>> 24) & 0xFF;
                // Example: colour 0xFF00FF00 becomes 0x6E00FF00, since the alpha 255 is capped at
                // 110 (0x6E) so the backdrop stays visible.
                int fc = (Math.min(a, 110) << 24) | rgb; // alpha limitado a 110
                pZoneFill.setStyle(Paint.Style.FILL);
                pZoneFill.setColor(fc);
                pZoneFill.setShader(null); // shader da bandeira so vale pra forma de bandeira
                // Flag zones use white at alpha 150 so the flag bitmap is shown untinted and
                // half-transparent.
                if (z.shape == 2) {
                    if (z.flagShader == null) continue; // bandeira ainda nao carregada: zona nao e desenhada
                    pZoneFill.setColor(Color.WHITE); pZoneFill.setAlpha(150); pZoneFill.setFilterBitmap(true);
                    pZoneFill.setShader(z.flagShader);
                }
                if (z.shape == 0) {
                    float scx = HypeWorldMap.mapPx(z.cx) / 2f, scy = HypeWorldMap.mapPy(z.cy) / 2f;
                    // The world radius is turned into map units through the x conversion only.
                    float rr = Math.abs(HypeWorldMap.mapPx(z.cx + z.r) - HypeWorldMap.mapPx(z.cx)) / 2f; // raio em pixels do mapa
                    if (z.id >= 32256 && z.id < 32272) { // circulos pulsantes
                        pulsar = true;
                        // k runs 0 to 1 and back every 1600 ms; the circle grows from 0.6 to 1.0
                        // of its radius, which is at least 12 dp on screen, and the fill alpha
                        // goes from 60 to 110.
                        float k = (float) (0.5 - Math.cos((SystemClock.uptimeMillis() % 1600) / 1600.0 * 2 * Math.PI) * 0.5);
                        float br = Math.max(rr, 12f * dp / zoom) * (0.6f + 0.4f * k);
                        pZoneFill.setAlpha((int) (k * 50f + 60f));
                        c.drawCircle(scx, scy, br, pZoneFill);
                        pZoneFill.setAlpha(210); pZoneFill.setStyle(Paint.Style.STROKE); pZoneFill.setStrokeWidth(1.5f * dp / zoom);
                        c.drawCircle(scx, scy, br, pZoneFill); pZoneFill.setStyle(Paint.Style.FILL);
                    } else c.drawCircle(scx, scy, rr, pZoneFill);
                } else if (z.verts != null && z.verts.length >= 6 && z.path != null) {
                    c.drawPath(z.path, pZoneFill);
                }
            }
        }
        // About 30 redraws per second while a pulsing circle exists and the view is shown.
        if (pulsar && isShown()) {
            postInvalidateDelayed(33);
        }
        float[] bl = showWorldBlips ? blips : null;
        if (bl != null) {
            // Keep approximately the same on-screen size while zooming in/out, within
            // fixed minimum and maximum sizes.
            float iconPx = Math.max(dp * 13f, Math.min(dp * 16f * zoom, dp * 28f));
            float iconWorld = iconPx / zoom;
            for (int i = 0; i + 2 < bl.length; i += 3) {
                int rawSprite = (int) bl[i + 2];
                boolean poi = rawSprite == 281 || rawSprite == 282; // drawn with icon 6, tinted
                int sprite = poi ? 6 : rawSprite;
                Bitmap ic = blipIcon(sprite);
                if (ic == null) continue;
                float px = HypeWorldMap.mapPx(bl[i]) / 2f, py = HypeWorldMap.mapPy(bl[i + 1]) / 2f;
                boolean highlighted = rawSprite == 61 || rawSprite == 84;
                // MULTIPLY tints the icon: sprite 282 yellow, 281, 61 and 84 red; the filter is
                // removed again after each tinted icon.
                if (poi || highlighted) pBmp.setColorFilter(new PorterDuffColorFilter(rawSprite == 282 ? 0xFFFFD200 : 0xFFE63935, PorterDuff.Mode.MULTIPLY));
                c.drawBitmap(ic, null, new RectF(px - iconWorld / 2f, py - iconWorld / 2f, px + iconWorld / 2f, py + iconWorld / 2f), pBmp);
                if (poi || highlighted) pBmp.setColorFilter(null);
            }
        }

        if (showWorldBlips) {
            // Groups of four floats: world x, world y, heading in degrees and an active flag above
            // 0.5.
            float[] police = BigMapBridge.nativePoliceDots();
            if (police != null) {
                float radius = 3.5f * dp / zoom;
                Paint paint = policePaint;
                for (int i = 0; i + 3 < police.length; i += 4) {
                    float x = HypeWorldMap.mapPx(police[i]) / 2f, y = HypeWorldMap.mapPy(police[i + 1]) / 2f;
                    boolean active = police[i + 3] > 0.5f;
                    paint.setColor(active ? 0xFFFF9700 : 0xFF5DB6E5);
                    // Inactive dots get a triangle pointing in their heading, rotated around the
                    // dot by the negated heading; active ones are orange with no direction mark.
                    if (!active) {
                        int rotation = c.save();
                        c.rotate(-police[i + 2], x, y);
                        policeDirection.reset();
                        policeDirection.moveTo(x, y - radius * 2.6f);
                        policeDirection.lineTo(x - radius * 1.2f, y);
                        policeDirection.lineTo(x + radius * 1.2f, y);
                        policeDirection.close();
                        c.drawPath(policeDirection, paint);
                        c.restoreToCount(rotation);
                    }
                    paint.setColor(0xFF0F1419);
                    // A dark disc 1 dp larger is drawn first so it shows as an outline around the
                    // coloured dot.
                    c.drawCircle(x, y, radius + dp / zoom, paint);
                    paint.setColor(active ? 0xFFFF9700 : 0xFF5DB6E5);
                    c.drawCircle(x, y, radius, paint);
                }
            }
            // Police positions are polled again every 100 ms whenever blips are shown, even if
            // none were returned.
            if (isShown()) postInvalidateDelayed(100);
        }

        if (HypeWorldMap.hasWaypoint) {
            pRoute.setStrokeWidth(3.2f * dp / zoom);
            float[] route = HypeWorldMap.gpsRoute;
            // Route is x,y world pairs and needs at least two points; the path is rebuilt on every
            // frame.
            if (route != null && route.length >= 4) {
                Path path = new Path();
                path.moveTo(HypeWorldMap.mapPx(route[0]) / 2f, HypeWorldMap.mapPy(route[1]) / 2f);
                for (int i = 2; i + 1 < route.length; i += 2)
                    path.lineTo(HypeWorldMap.mapPx(route[i]) / 2f, HypeWorldMap.mapPy(route[i + 1]) / 2f);
                c.drawPath(path, pRoute);
            }
        }

        // Drawn after the route and before the waypoint cross and player arrow, so those stay on
        // top.
        drawP2(c);

        if (HypeWorldMap.hasWaypoint) {
            Bitmap cross = HypeWorldMap.cross(getContext());
            if (cross != null) {
                float wx = HypeWorldMap.mapPx(HypeWorldMap.wpX) / 2f, wy = HypeWorldMap.mapPy(HypeWorldMap.wpY) / 2f;
                float cs = 15f * dp / zoom;
                c.drawBitmap(cross, null, new RectF(wx - cs / 2f, wy - cs / 2f,
                        wx + cs / 2f, wy + cs / 2f), pBmp);
            }
        }

        // Player arrow from the native radar info, rotated by the reported heading.
        try {
            float[] r = BigMapBridge.nativeGetRadarInfo();
            if (r != null && r.length >= 5 && r[4] > 0.5f) {
                Bitmap ic = HypeWorldMap.arrow(getContext());
                if (ic != null) {
                    float px = HypeWorldMap.mapPx(r[0]) / 2f, py = HypeWorldMap.mapPy(r[1]) / 2f;
                    int cs = c.save();
                    // r[3] is a heading in radians, rotated the other way to match canvas
                    // rotation.
                    c.rotate((float) Math.toDegrees(-r[3]), px, py);
                    float iconW = 13f * dp / zoom, iconH = iconW * ic.getHeight() / ic.getWidth();
                    c.drawBitmap(ic, null, new RectF(px - iconW / 2f, py - iconH / 2f,
                            px + iconW / 2f, py + iconH / 2f), pBmp);
                    c.restoreToCount(cs);
                }
            }
        } catch (Throwable ignored) {}

        // Everything after this is in screen pixels, so the balloon and markers do not scale with
        // zoom.
        c.restoreToCount(s);

        // Tap panel rendered in screen space: zone-colored accent strip, title, description
        // body, callout line, and a stable maximum width.
        if (tappedZone != null) {
            MapZone z = tappedZone;
            float pad = 11f * dp, maxWidth = 230f * dp;
            String name = z.name;
            // Accent strip uses the zone colour at full alpha.
            int bodyColor = (z.color & 0x00FFFFFF) | 0xFF000000;
            pBalloonText.setColor(Color.WHITE);
            pBalloonText.setTextSize(14f * dp);
            pBalloonText.setFakeBoldText(true);
            pBalloonText.setShadowLayer(3f * dp, 0f, 1f * dp, 0xBB000000);
            StaticLayout title = StaticLayout.Builder.obtain(name, 0, name.length(),
                    pBalloonText, (int) maxWidth).build();

            // Zone description, when the server provides one, wraps below the title.
            TextPaint descriptionPaint = new TextPaint(pBalloonText);
            descriptionPaint.setFakeBoldText(false);
            descriptionPaint.setTextSize(11.5f * dp);
            descriptionPaint.setColor(0xE6FFFFFF);
            descriptionPaint.setShadowLayer(3f * dp, 0f, 1f * dp, 0xBB000000);
            String description = z.desc == null ? "" : z.desc;
            StaticLayout detail = StaticLayout.Builder.obtain(description, 0, description.length(),
                    descriptionPaint, (int) maxWidth).setLineSpacing(2f * dp, 1f).build();

            float accent = 3.5f * dp;
            // StaticLayout width is the width it was built with, so the panel is always 230 + 22 +
            // 3.5 = 255.5 dp wide whatever the text length.
            float width = Math.max(title.getWidth(), detail.getWidth()) + pad * 2f + accent;
            float height = title.getHeight() + (description.isEmpty() ? 0f : detail.getHeight() + 5f * dp) + pad * 2f;
            // Keeps 8 dp from the left and right edges: horizontally centred on the tap unless
            // that would overflow.
            float left = Math.max(dp * 8f, Math.min(tapSx - width / 2f, getWidth() - width - dp * 8f));
            float top = tapSy - height - 22f * dp;
            // Placed 22 dp above the tap, or 22 dp below it when it would come within 8 dp of the
            // top.
            if (top < dp * 8f) top = tapSy + 22f * dp;
            RectF rectangle = new RectF(left, top, left + width, top + height);

            // Short line from the anchor to the panel.
            pBalloon.setStyle(Paint.Style.STROKE);
            pBalloon.setStrokeWidth(1.2f * dp);
            pBalloon.setColor(0x99FFFFFF);
            // The callout runs from the tap to the nearer edge of the panel, depending on which
            // side it was placed.
            float lineEnd = top < tapSy ? rectangle.bottom : rectangle.top;
            c.drawLine(tapSx, tapSy, tapSx, lineEnd, pBalloon);
            pBalloon.setStyle(Paint.Style.FILL);
            c.drawCircle(tapSx, tapSy, 2.2f * dp, pBalloon);

            // Dark translucent body with a narrow white outline.
            pBalloon.setStyle(Paint.Style.FILL);
            pBalloon.setColor(0x99101418);
            c.drawRoundRect(rectangle, 2.5f * dp, 2.5f * dp, pBalloon);
            pBalloon.setStyle(Paint.Style.STROKE);
            pBalloon.setStrokeWidth(1.2f * dp);
            pBalloon.setColor(0x99FFFFFF);
            c.drawRoundRect(rectangle, 2.5f * dp, 2.5f * dp, pBalloon);

            pBalloon.setStyle(Paint.Style.FILL);
            pBalloon.setColor(bodyColor);
            c.drawRect(rectangle.left, rectangle.top, rectangle.left + accent, rectangle.bottom, pBalloon);

            int balloonSave = c.save();
            c.translate(left + accent + pad, top + pad);
            title.draw(c);
            if (!description.isEmpty()) {
                c.translate(0, title.getHeight() + 5f * dp);
                detail.draw(c);
            }
            c.restoreToCount(balloonSave);
        }

        if (serviceMarkers != null) {
            for (int i = 0; i + 1 < serviceMarkers.length; i += 2) {
                float x = getWidth() / 2f + (HypeWorldMap.mapPx(serviceMarkers[i]) / 2f - cxS) * zoom;
                float y = getHeight() / 2f + (HypeWorldMap.mapPy(serviceMarkers[i + 1]) / 2f - cyS) * zoom;
                int index = i / 2;
                Bitmap icon = serviceIcons != null && index < serviceIcons.length ? serviceIcons[index] : null;
                if (icon == null) continue;
                // Example: zoom 1.35 gives 38 dp, zoom 0.5 gives 14.1 dp, raised to 16 dp.
                float size = Math.max(16f, Math.min(38f, zoom * 38f / 1.35f)) * dp;
                float height = size * icon.getHeight() / icon.getWidth();
                // Example: a 20x40 icon in a 30 dp box first gets height 60; it becomes 15 wide
                // and 30 tall, so the aspect ratio is kept.
                if (height > size) {
                    // Tall icons: fit the height to the box and scale the width down.
                    float scaledWidth = size / height * size;
                    height = size;
                    size = scaledWidth;
                }
                markerRect.set(x - size / 2f, y - height / 2f, x + size / 2f, y + height / 2f);
                c.drawBitmap(icon, null, markerRect, pBmp);
            }
        }
    }

    /** Mouse wheel zoom around the pointer; touch pinch remains intact. */
    @Override
    public boolean onGenericMotionEvent(MotionEvent e) {
        // Wheel up zooms in by 1.16 and down out by 0.86 around the pointer; one step each way
        // leaves the zoom at 0.9976 of where it was.
        if (e.getAction() == MotionEvent.ACTION_SCROLL
                && e.isFromSource(InputDevice.SOURCE_CLASS_POINTER)) {
            float v = e.getAxisValue(MotionEvent.AXIS_VSCROLL);
            if (v != 0f) {
                zoomAround(e.getX(), e.getY(), v > 0 ? 1.16f : 0.86f);
                return true;
            }
        }
        return super.onGenericMotionEvent(e);
    }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // The clamps depend on the view size, so centre and zoom are rechecked after each resize.
        zoom = Math.max(zoom, minViewportZoom());
        cxS = clampX(cxS);
        cyS = clampY(cyS);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        scaleDet.onTouchEvent(e);
        // While two fingers are down or a pinch runs, panning stops and the gesture is marked as
        // moved.
        if (e.getPointerCount() > 1 || scaleDet.isInProgress()) {
            dragging = false; movedPx = 999f;
            return true;
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // Keep the parent from intercepting the drag.
                ViewParent parent = getParent();
                if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
                dragging = true; movedPx = 0f;
                lx = e.getX();
                ly = e.getY();
                return true;
            }
            case MotionEvent.ACTION_MOVE:
                // After a pinch the first one-finger move only re-anchors lx/ly, so the map does
                // not jump by the distance to the remaining finger.
                if (!dragging) { dragging = true; lx = e.getX(); ly = e.getY(); return true; }
                float dx = e.getX() - lx, dy = e.getY() - ly;
                movedPx += Math.abs(dx) + Math.abs(dy);
                // Screen deltas are divided by zoom to get map units, and dragging moves the
                // centre the opposite way so the map follows the finger.
                cxS = clampX(cxS - dx / zoom);
                cyS = clampY(cyS - dy / zoom);
                lx = e.getX();
                ly = e.getY();
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // A tap is an ACTION_UP with less than 8 dp of total movement; ACTION_CANCEL never
                // counts.
                boolean tap = e.getActionMasked() == MotionEvent.ACTION_UP && dragging && movedPx < 8f * dp;
                dragging = false;
                // With a listener set, every tap ends here, picking the nearest marker within 30
                // dp of the finger; zone balloons and waypoints are not handled in that mode.
                if (tap && markerListener != null) {
                    int best = -1; float bestDistance = 30f * dp;
                    if (serviceMarkers != null) {
                        for (int i = 0; i + 1 < serviceMarkers.length; i += 2) {
                            float screenX = getWidth() / 2f + (HypeWorldMap.mapPx(serviceMarkers[i]) / 2f - cxS) * zoom;
                            float screenY = getHeight() / 2f + (HypeWorldMap.mapPy(serviceMarkers[i + 1]) / 2f - cyS) * zoom;
                            float distance = (float) Math.hypot(e.getX() - screenX, e.getY() - screenY);
                            if (distance < bestDistance) { bestDistance = distance; best = i / 2; }
                        }
                    }
                    if (best >= 0) markerListener.select(best);
                    return true;
                }
                if (tap) {
                    // Screen to map space, the inverse of the draw transform; the factor 2 then
                    // undoes the halving before the conversion to world units.
                    float wx = cxS + (e.getX() - getWidth() / 2f) / zoom;
                    float wy = cyS + (e.getY() - getHeight() / 2f) / zoom;
                    // Taps outside the 0..1536 map just close the
                    // balloon.
                    if (wx < 0f || wy < 0f || wx > 1536f || wy > 1536f) {
                        tappedZone = null; invalidate(); // tap no vazio: fecha, nao vira ponto
                        return true;
                    }
                    float worldX = HypeWorldMap.worldX(wx * 2f), worldY = HypeWorldMap.worldY(wy * 2f);
                    if (clearP2At(worldX, worldY)) {
                        invalidate();
                        return true;
                    }
                    if (showWorldBlips && !zones.isEmpty()) {
                        MapZone hit = null;
                        // Zones are tested in list order and the first hit wins, so earlier zones
                        // cover later overlapping ones.
                        for (MapZone z : zones) if (zoneContains(z, worldX, worldY)) { hit = z; break; }
                        if (hit != null) { tappedZone = hit; tapSx = e.getX(); tapSy = e.getY(); invalidate(); return true; } // tap na zona: nome + descricao em balao
                        if (tappedZone != null) { tappedZone = null; invalidate(); } // tap fora das zonas: fecha o balao aberto
                    }
                    // Teleport needs the tap mode, admin level 3 or more and the teleport switch;
                    // otherwise the tap toggles or sets the waypoint.
                    if (teleportOnTap && HypeRadialMenu.adminLevel() >= 3 && HypeBigMap.adminTeleportEnabled()) {
                        HypeBigMap.requestTeleport(worldX, worldY);
                    } else if (HypeWorldMap.hasWaypoint
                            && Math.hypot(HypeWorldMap.wpX - worldX, HypeWorldMap.wpY - worldY) < 150.0) {
                        // Tap near an existing waypoint clears it instead of creating another one.
                        HypeWorldMap.clearWaypoint();
                    } else {
                        HypeWorldMap.markWaypoint(worldX, worldY);
                        // The waypoint is set locally first; a failed native share is ignored.
                        try { BigMapBridge.nativeShareWaypoint(worldX, worldY); } catch (Throwable ignored) {}
                    }
                    invalidate();
                }
                return true;
            }
            default:
                return true;
        }
    }

    /**
     * Map-space street geometry; onDraw draws it only when it is non-null.
     */
    private static Path customStreets;
    private static boolean streetsLoaded;

    private static void loadCustomStreets(Context c) { // assets/nav/favela_streets176.json: polylines em coordenadas do mundo, convertidas num Path no espaco do mapa
        synchronized (HypeMapView.class) {
            // The flag is set before reading, so there is only one attempt even if the file is
            // missing or rejected.
            if (streetsLoaded) return;
            streetsLoaded = true;
            try (InputStream in = c.getAssets().open("nav/favela_streets176.json")) {
                java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                byte[] b = new byte[4096];
                for (int n; (n = in.read(b)) != -1; ) {
                    // Input over 64 KB, more than 128 polylines, more than 4096 points in total or
                    // any coordinate beyond ±6000 or not finite rejects the whole file and leaves
                    // customStreets null.
                    if (out.size() + n > 64 * 1024) return;
                    out.write(b, 0, n);
                }
                org.json.JSONObject root = new org.json.JSONObject(out.toString("UTF-8"));
                org.json.JSONArray polylines = root.getJSONArray("polylines");
                if (polylines.length() > 128) return;
                Path path = new Path();
                int points = 0;
                for (int i = 0; i < polylines.length(); i++) {
                    org.json.JSONArray line = polylines.getJSONArray(i);
                    points += line.length();
                    if (points > 4096) return;
                    for (int j = 0; j < line.length(); j++) {
                        org.json.JSONArray p = line.getJSONArray(j);
                        float x = (float) p.getDouble(0), y = (float) p.getDouble(1);
                        if (!Float.isFinite(x) || !Float.isFinite(y)
                                || Math.abs(x) > 6000f || Math.abs(y) > 6000f) return;
                        float sx = HypeWorldMap.mapPx(x) / 2f, sy = HypeWorldMap.mapPy(y) / 2f; // mesma escala da imagem do mundo que o draw usa
                        // Each polyline starts a new subpath, so separate streets are not joined.
                        if (j == 0) path.moveTo(sx, sy); else path.lineTo(sx, sy);
                    }
                }
                // Published only after every point has passed the checks.
                customStreets = path;
            } catch (Exception ignored) {
            }
        }
    }

}
