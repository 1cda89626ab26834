/*
 * Draws a full-screen overlay on top of an Activity with a map, the race routes, each route's room
 * state and its top-five ranking, all painted straight onto a Canvas. Routes are parsed once from
 * a JSON asset into a static array that the view and the entry points share. open adds the view
 * and calls request, and onData then merges server fields into the Route with the matching id and
 * repaints. The view keeps its own camera (center and zoom in map pixels) and turns taps into
 * selection, GPS marking or reframing. It schedules its own redraws while animations, toasts or
 * pending data need them.
 */
package com.zalvator.game.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tela do RACHA no app de mapa: as pistas, o estado das salas e o ranking de cada uma,
 * desenhada direto no Canvas.
 */
public final class HypeRachaApp {

    /** Paleta em ARGB. */
    static final int RED = 0xFFC93D3D;
    static final int RED_DEEP = 0xFF8E2323;
    static final int INK = 0xFF07090D;
    /**
     * Alpha 0xE6 keeps the side panel slightly translucent, so the map still shows faintly behind
     * it.
     */
    static final int GLASS = 0xE60B0D12;

    /** Uma cor por pista na lista e no pin do mapa. */
    static final int[] ROUTE_COLORS = {
        0xFFC93D3D, 0xFF3C8CFF, 0xFF2FBF71, 0xFFF2B233, 0xFFB45CFF, 0xFF20C9C9
    };

    /**
     * floorMod keeps the index inside the six colors even past the end or below zero: index 7
     * gives entry 1 (blue) and index -1 gives entry 5.
     */
    static int routeColor(int index) {
        return ROUTE_COLORS[Math.floorMod(index, ROUTE_COLORS.length)];
    }

    /** Uma pista. Tudo do que o mapa precisa pra desenhar e pra responder. */
    static final class Route {
        /**
         * Matched against the "id" field of each entry in onData, and also printed zero-padded in
         * the panel header.
         */
        int id;
        String name;
        float startX, startY;
        int checkpoints, meters;
        /**
         * Flat pairs filled by load at twice the point count. Drawing the selected route reads the
         * last pair for the finish flag, so a selected route needs at least one point.
         */
        float[] points;   // x, y, x, y... em coordenadas do mundo

        /**
         * sala is shown as a count out of 10 next to the pin, on the card and in the panel; state
         * picks the chip text and color.
         */
        int sala, state;  // 0 livre, 1 juntando, 2 correndo
        /**
         * best above zero is formatted by HypeRacha.time, otherwise a placeholder is shown; place
         * 0 means no position ("--"), and total is printed after "DE", floored at 0.
         */
        int best, place, total;
        /**
         * Ranking rows from the server, each read for "n", "id", "v" and "t" by drawPanel.
         */
        JSONArray top;
    }

    /**
     * Filled lazily by open or onData and never reloaded once non-null, so a failed load that
     * returned an empty array also stays empty.
     */
    private static Route[] routes;
    /** Tela aberta no momento, ou null. */
    private static RachaMapView view;

    /** Abre a tela por cima da activity e pede os dados. */
    public static void open(final Activity activity) {
        // A finishing activity gets no overlay, since adding a view to it would be pointless.
        if (activity == null || activity.isFinishing()) return;
        try {
            // Parsing happens only on the first open; later opens reuse the same Route objects and
            // the server data already merged into them.
            if (routes == null) routes = load(activity);
            // Removes any previous overlay first, so only one view is ever attached and referenced
            // by the static field.
            close();
            view = new RachaMapView(activity);
            // Combined with onTouchEvent always returning true, the overlay consumes every touch
            // instead of passing it to the activity underneath.
            view.setClickable(true);
            view.setFocusable(false);
            activity.addContentView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
            // Sent after the view is attached, so the reply's invalidate reaches a live view.
            request();
        } catch (Throwable t) {
            // Any failure while building the screen is only logged; the activity keeps running
            // without the overlay.
            Log.w("HypeRacha", "app: " + t);
        }
    }

    /** Tira a tela da activity. */
    public static void close() {
        // The field is cleared before removal, so an onData arriving afterwards no longer
        // invalidates a detached view.
        RachaMapView v = view; view = null;
        if (v != null && v.getParent() instanceof ViewGroup) ((ViewGroup) v.getParent()).removeView(v);
    }

    /**
     * Uptime of the last request. onDraw and drawPanel use it for the 6 s loading window, and
     * select uses it for the 8 s re-request rule.
     */
    private static long requestedAt;

    /**
     * The timestamp is taken before the call, so the loading timer starts even if
     * HypeRacha.appRequest throws or never answers; onData applies the reply.
     */
    static void request() {
        requestedAt = SystemClock.uptimeMillis();
        HypeRacha.appRequest();
    }
    /**
     * gotData is never reset, so after the first reply later requests show the previous data
     * instead of "loading". noRank is set by any nonzero "na".
     */
    private static boolean gotData, noRank;
    /**
     * -1 matches no ranking row until the server sends "acc". The fallback argument keeps the
     * previous value when a reply omits it.
     */
    private static int myAcc = -1;

    /** Recebe o estado das pistas e o ranking, atualiza e repinta. */
    static void onData(Activity activity, JSONObject r) {
        // A reply can arrive before the screen was ever opened, so the routes are loaded here as
        // well.
        if (routes == null) routes = load(activity);
        gotData = true;
        noRank = r.optInt("na") != 0;
        myAcc = r.optInt("acc", myAcc);
        JSONArray rs = r.optJSONArray("r");
        // A missing "r" array leaves every route unchanged. A null entry is skipped without
        // stopping the loop.
        for (int i = 0; rs != null && i < rs.length(); i++) {
            JSONObject o = rs.optJSONObject(i);
            if (o == null) continue;
            // Every route with the matching id is updated and unknown ids are ignored. Because
            // optInt defaults to 0, a field missing from an entry resets that value, for example
            // state 0 meaning free.
            for (Route route : routes) {
                if (route.id != o.optInt("id")) continue;
                route.sala = o.optInt("sala");
                route.state = o.optInt("st");
                route.best = o.optInt("best");
                route.place = o.optInt("place");
                route.total = o.optInt("of");
                route.top = o.optJSONArray("top");
            }
        }
        // Read once into a local, since close may null the field at any time.
        RachaMapView v = view;
        if (v != null) v.invalidate();
    }

    /** Lê as pistas de racha/rotas.json nos assets. */
    static Route[] load(Context context) {
        // try-with-resources closes the asset stream on both success and failure.
        try (InputStream in = context.getAssets().open("racha/rotas.json")) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int n;
            while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
            // The bytes are decoded as UTF-8 before parsing, and the root object must hold the "r"
            // array.
            JSONArray rs = new JSONObject(b.toString("UTF-8")).getJSONArray("r");
            Route[] out = new Route[rs.length()];
            for (int i = 0; i < rs.length(); i++) {
                JSONObject o = rs.getJSONObject(i);
                Route r = new Route();
                // The strict get* calls throw on any missing or mistyped key, so one malformed
                // route makes the whole load fall back to an empty array.
                r.id = o.getInt("id");
                r.name = o.getString("n");
                r.startX = (float) o.getDouble("sx");
                r.startY = (float) o.getDouble("sy");
                r.checkpoints = o.getInt("cps");
                r.meters = o.getInt("m");
                JSONArray pts = o.getJSONArray("p");
                r.points = new float[pts.length() * 2];
                for (int j = 0; j < pts.length(); j++) {
                    // Each point is a two-element array [x, y] in world coordinates, stored at
                    // slots 2j and 2j+1.
                    JSONArray xy = pts.getJSONArray(j);
                    r.points[j * 2] = (float) xy.getDouble(0);
                    r.points[j * 2 + 1] = (float) xy.getDouble(1);
                }
                out[i] = r;
            }
            return out;
        } catch (Throwable t) {
            Log.w("HypeRacha", "rotas.json: " + t);
            // An empty array means no routes, cards or pins are drawn; because it is non-null,
            // loading is not retried.
            return new Route[0];
        }
    }

    /** Desenha o mapa, as pistas e os widgets por cima. Tudo arrastável. */
    static final class RachaMapView extends View {
        /**
         * Shared by every drawing helper. Each helper sets the fields it relies on, and text
         * resets skew and alignment afterwards, so the call order inside onDraw matters.
         */
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Bitmap filtering smooths the scaled map image and tiles; this paint also carries the
         * darkening color filter set in the constructor.
         */
        final Paint mapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        final Typeface bold, semi, reg;

        /** Câmera: centro no mapa e zoom. */
        float centerX = 1536f;
        float centerY = 1536f;
        /**
         * Screen pixels per map pixel, limited to 0.18..3.2 by zoomAround and fit; panning leaves
         * it unchanged.
         */
        float zoom = 0.40f;
        /**
         * Besides choosing the panel, it changes the framing area in fit and where taps are
         * accepted in tap.
         */
        int selected = -1;      // pista aberta no painel grande. -1, nenhuma

        final ScaleGestureDetector scale;
        /**
         * last* holds the previous move for incremental panning, and down* holds the touch start
         * for the tap-versus-drag threshold.
         */
        float lastX, lastY, downX, downY;
        boolean moved;
        int pointers;

        /**
         * Hit areas are filled while drawing, so tap tests against the layout of the last frame;
         * gps and center are valid only while the panel is drawn.
         */
        final RectF close = new RectF(), gps = new RectF(), center = new RectF();
        /**
         * The three cards' hit areas, rewritten by drawList each frame.
         */
        final RectF[] listRect = new RectF[3];
        /** Aviso curto no rodapé. */
        String toast = "";
        long toastAt;

        RachaMapView(Context context) {
            super(context);
            bold = HypeRacha.face(context, true);
            semi = HypeRacha.face(context, true);
            reg = HypeRacha.face(context, false);
            // Created up front because tap can call contains on them before drawList has run once.
            for (int i = 0; i < listRect.length; i++) listRect[i] = new RectF();
            // Escurece e tira um pouco a cor do mapa: é fundo, a legenda precisa aparecer por cima.
            ColorMatrix cm = new ColorMatrix();
            // Keeps 22% of the original saturation before the dimming below.
            cm.setSaturation(0.22f);
            // Scales red and green by 0.62 and blue by 0.70, then adds small offsets on the 0..255
            // scale; alpha passes through. White becomes about 162, 162, 192, a cool dark gray.
            ColorMatrix dim = new ColorMatrix(new float[] {
                0.62f, 0, 0, 0, 4,
                0, 0.62f, 0, 0, 6,
                0, 0, 0.70f, 0, 14,
                0, 0, 0, 1, 0
            });
            // postConcat applies the desaturation first and the dimming second.
            cm.postConcat(dim);
            mapPaint.setColorFilter(new ColorMatrixColorFilter(cm));

            // Pinch zoom keeps the pinch focus point fixed through zoomAround.
            scale = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override public boolean onScale(ScaleGestureDetector detector) {
                    zoomAround(detector.getFocusX(), detector.getFocusY(), detector.getScaleFactor());
                    return true;
                }
            });
        }

        /**
         * Layout unit scaled to a 720-pixel-high reference: on a 1080-high view u is 1.5, so a 14u
         * distance is 21 pixels.
         */
        float unit() { return getHeight() / 720f; }

        /**
         * Converts a world x to a map pixel with HypeWorldMap.mapPx, then offsets it from the
         * camera center, scales it and shifts it to the view center. Example: map pixel 1636,
         * center 1536, zoom 0.4, width 1920 gives 100 * 0.4 + 960 = 1000.
         */
        float screenX(float mapX) { return (HypeWorldMap.mapPx(mapX) - centerX) * zoom + getWidth() / 2f; }

        float screenY(float mapY) { return (HypeWorldMap.mapPy(mapY) - centerY) * zoom + getHeight() / 2f; }

        /**
         * Finds the map point under the focus with the old zoom, then solves for the center that
         * puts it back there at the new zoom. Example: width 1000, sx 700, zoom 0.5, center 1536
         * gives point 1936; at zoom 1.0 the center becomes 1736. clamp can still shift it near the
         * edges.
         */
        void zoomAround(float sx, float sy, float factor) {
            float next = Math.max(0.18f, Math.min(3.2f, zoom * factor));
            // Mantém o ponto embaixo do dedo no mesmo lugar.
            float wx = centerX + (sx - getWidth() / 2f) / zoom;
            float wy = centerY + (sy - getHeight() / 2f) / zoom;
            zoom = next;
            centerX = wx - (sx - getWidth() / 2f) / zoom;
            centerY = wy - (sy - getHeight() / 2f) / zoom;
            clamp();
            invalidate();
        }

        /**
         * Only the center is bounded to the 0..3072 map square, so near the edges the INK
         * background beyond the map can be visible.
         */
        void clamp() {
            centerX = Math.max(0, Math.min(3072f, centerX));
            centerY = Math.max(0, Math.min(3072f, centerY));
        }

        /** Enquadra o que está desenhado agora. Uma pista ou as três. */
        void fit(Route[] rs) {
            // Sentinels that any real point replaces; if no route has points, they stay crossed.
            float minX = 1e9f, maxX = -1e9f, minY = 1e9f, maxY = -1e9f;
            for (Route r : rs) {
                for (int i = 0; i < r.points.length; i += 2) {
                    float mx = HypeWorldMap.mapPx(r.points[i]), my = HypeWorldMap.mapPy(r.points[i + 1]);
                    minX = Math.min(minX, mx); maxX = Math.max(maxX, mx);
                    minY = Math.min(minY, my); maxY = Math.max(maxY, my);
                }
            }
            // Nothing to frame, so the camera is left unchanged.
            if (minX > maxX) return;
            float w = getWidth(), h = getHeight();
            // Com o painel da direita aberto, a área visível fica à esquerda dele.
            float left = w * 0.25f, right = selected >= 0 ? w * 0.60f : w - unit() * 30;
            // Picks the smaller of the horizontal and vertical fit ratios, padding the box by 120
            // map pixels and reserving 110u of height for the header, then clamps to the normal
            // zoom range.
            zoom = Math.max(0.18f, Math.min(3.2f, Math.min(
                (right - left) / (maxX - minX + 120), (h - unit() * 110) / (maxY - minY + 120))));
            // Solves screen x of the box center = (left + right) / 2. With w 1000, left 250, right
            // 600 the box center lands 75 px left of the view center.
            centerX = (minX + maxX) / 2f - ((left + right) / 2f - w / 2f) / zoom;
            // The vertical target is (h + 90u) / 2, 45u below the view center, so the route clears
            // the header band.
            centerY = (minY + maxY) / 2f - ((h + unit() * 90) / 2f - h / 2f) / zoom;
        }

        /**
         * Paint order sets the layering: background, map, shade gradients, unselected routes,
         * selected route, player dot, pins, header, cards, panel and toast, each covering the ones
         * before.
         */
        @Override protected void onDraw(Canvas canvas) {
            int w = getWidth(), h = getHeight();
            float u = unit();
            // Skipped until the view has a size, so fitted stays false and the first fit uses real
            // dimensions.
            if (routes == null || w <= 0) return;
            // Enquadra todas as pistas no primeiro desenho, quando o tamanho da tela já é conhecido.
            if (!fitted) { fit(routes); fitted = true; }

            canvas.drawColor(INK);
            drawMap(canvas, w, h);

            // Faixa escura à esquerda: é ali que mora a legenda.
            paint.setShader(new LinearGradient(0, 0, w * 0.32f, 0, 0xE6050608, 0x00050608, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, w * 0.32f, h, paint);
            paint.setShader(null);
            // E uma no topo pra marca não brigar com o mapa
            paint.setShader(new LinearGradient(0, 0, 0, 110 * u, 0xCC050608, 0x00050608, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, w, 110 * u, paint);
            paint.setShader(null);

            // Unselected routes go first so the selected one is stroked on top of them.
            for (int i = 0; i < routes.length; i++) if (i != selected) drawRoute(canvas, routes[i], false, u, routeColor(i));
            if (selected >= 0) drawRoute(canvas, routes[selected], true, u, routeColor(selected));

            drawMe(canvas, u);
            // Pins come after every route line, so no line crosses a label.
            for (int i = 0; i < routes.length; i++) drawPin(canvas, routes[i], i, i == selected, u);

            drawHeader(canvas, w, u);
            drawList(canvas, u);
            if (selected >= 0) drawPanel(canvas, routes[selected], w, h, u);

            // The toast lasts 2200 ms, and the 300 ms redraws let it vanish on time without
            // another event.
            if (!toast.isEmpty() && SystemClock.uptimeMillis() - toastAt < 2200) {
                paint.setTypeface(bold); paint.setTextSkewX(-0.18f); paint.setTextSize(17 * u);
                float tw = paint.measureText(toast);
                // With the panel open, the toast is centered in the free area to the panel's left.
                float cx = selected >= 0 ? w * 0.30f : w / 2f;
                skewBox(canvas, cx - tw / 2 - 22 * u, h - 74 * u, cx + tw / 2 + 22 * u, h - 36 * u, 10 * u, RED);
                text(canvas, toast, cx, h - 48 * u, 17 * u, 0xFFFFFFFF, bold, Paint.Align.CENTER, true);
                postInvalidateDelayed(300);
            }
            // Redraws every 200 ms while waiting. A frame scheduled just before the 6 s limit
            // lands after it, which swaps the loading note for the no-response note.
            if (!gotData && SystemClock.uptimeMillis() - requestedAt < 6000) postInvalidateDelayed(200);
        }

        /**
         * Cleared only at construction. tap sets it so its own framing is not redone by onDraw.
         */
        boolean fitted;

        /**
         * Draws the whole-world bitmap first and the detail tiles over it; if the bitmap is not
         * ready yet, it asks for another frame in 150 ms.
         */
        void drawMap(Canvas canvas, int w, int h) {
            Bitmap image = HypeWorldMap.world(getContext());
            if (image != null) {
                Matrix m = new Matrix();
                // Stretches the image to 3072 map pixels times zoom, whatever its pixel width: a
                // 1024-wide image at zoom 0.4 is drawn at scale 1.2.
                float scale = zoom * 3072f / image.getWidth();
                m.setScale(scale, scale);
                // Shifts the image so map pixel centerX lands at the view center, the same mapping
                // screenX uses.
                m.postTranslate(w / 2f - centerX * zoom, h / 2f - centerY * zoom);
                canvas.drawBitmap(image, m, mapPaint);
            } else postInvalidateDelayed(150);
            // Com zoom alto, desenha por cima os blocos de 256 px da grade 12x12.
            if (zoom < 0.95f) return;
            // Visible column range: half the width in map pixels is w / 2 / zoom, divided by 256
            // and clamped to 0..11. Width 1920, zoom 1, center 1536 gives (576 / 256) = 2 to (2496
            // / 256) = 9.
            int c0 = (int) Math.max(0, (centerX - w / 2f / zoom) / 256);
            int c1 = (int) Math.min(11, (centerX + w / 2f / zoom) / 256);
            int r0 = (int) Math.max(0, (centerY - h / 2f / zoom) / 256);
            int r1 = (int) Math.min(11, (centerY + h / 2f / zoom) / 256);
            for (int row = r0; row <= r1; row++) {
                for (int col = c0; col <= c1; col++) {
                    // Row-major tile index from 0 to 143; a missing tile leaves the base image
                    // visible in that cell.
                    Bitmap tile = HypeWorldMap.tile(getContext(), row * 12 + col);
                    if (tile == null) continue;
                    float x = w / 2f + (col * 256 - centerX) * zoom;
                    float y = h / 2f + (row * 256 - centerY) * zoom;
                    // Each tile is drawn into a 256 * zoom square, whatever its bitmap size.
                    canvas.drawBitmap(tile, null, new RectF(x, y, x + 256 * zoom, y + 256 * zoom), mapPaint);
                }
            }
        }

        /**
         * Built in screen coordinates on every call, so the line follows the camera each frame.
         */
        Path routePath(Route route) {
            Path path = new Path();
            for (int i = 0; i < route.points.length; i += 2) {
                float x = screenX(route.points[i]), y = screenY(route.points[i + 1]);
                if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
            }
            return path;
        }

        /** Desenha uma pista. Selecionada ganha tracejado andando, pontos nos checkpoints e xadrez na chegada. */
        void drawRoute(Canvas canvas, Route route, boolean selected, float u, int color) {
            Path path = routePath(route);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
            if (selected) {
                // Keeps the route's RGB and replaces its alpha with 0x55 for the halo.
                paint.setColor((color & 0xFFFFFF) | 0x55000000); paint.setStrokeWidth(16 * u); canvas.drawPath(path, paint);
                paint.setColor(0xFF120607); paint.setStrokeWidth(8 * u); canvas.drawPath(path, paint);
                paint.setColor(color); paint.setStrokeWidth(5 * u); canvas.drawPath(path, paint);
                paint.setColor(0xCCFFFFFF); paint.setStrokeWidth(1.6f * u);
                // Advances one step every 25 ms and wraps at 1000; the negative dash phase makes
                // the dashes travel along the path.
                float run = (SystemClock.uptimeMillis() / 25) % 1000;
                paint.setPathEffect(new DashPathEffect(new float[] { 10 * u, 12 * u }, -run * u));
                canvas.drawPath(path, paint);
                paint.setPathEffect(null); paint.setStyle(Paint.Style.FILL);

                // Checkpoints como pontinhos.
                for (int i = 2; i < route.points.length - 2; i += 2) {
                    paint.setColor(0xFFFFFFFF);
                    canvas.drawCircle(screenX(route.points[i]), screenY(route.points[i + 1]), 2.2f * u, paint);
                }
                // Chegada: xadrez.
                float ex = screenX(route.points[route.points.length - 2]), ey = screenY(route.points[route.points.length - 1]);
                float s = 4.5f * u;
                // A 4 by 4 grid of 4.5u cells centered on the last point. (xx + yy) & 1 also gives
                // the right parity for negative sums, so colors alternate across zero.
                for (int yy = -2; yy < 2; yy++) for (int xx = -2; xx < 2; xx++) {
                    paint.setColor(((xx + yy) & 1) == 0 ? 0xFFFFFFFF : 0xFF000000);
                    canvas.drawRect(ex + xx * s, ey + yy * s, ex + (xx + 1) * s, ey + (yy + 1) * s, paint);
                }
                // Asks for a frame every 40 ms while a route is selected, which drives the dash
                // animation.
                postInvalidateDelayed(40);
            } else {
                paint.setColor(0xCC000000); paint.setStrokeWidth(7 * u); canvas.drawPath(path, paint);
                // Alpha 0xE6 lets the dark 7u outline show slightly through the 3.5u colored line.
                paint.setColor((color & 0xFFFFFF) | 0xE6000000); paint.setStrokeWidth(3.5f * u); canvas.drawPath(path, paint);
            }
            // Leaves the shared paint in fill mode for the helpers drawn after it.
            paint.setStyle(Paint.Style.FILL);
        }

        /**
         * Draws the player marker only when the bridge returns at least five values with a
         * positive fifth one; values 0 and 1 are the world position, and any exception hides the
         * marker.
         */
        void drawMe(Canvas canvas, float u) {
            float[] m = null;
            try { m = BigMapBridge.nativeGetRadarInfo(); } catch (Throwable ignored) {}
            if (m == null || m.length < 5 || m[4] <= 0) return;
            float x = screenX(m[0]), y = screenY(m[1]);
            // A translucent halo, a white ring and a blue dot, drawn in that order.
            paint.setStyle(Paint.Style.FILL); paint.setColor(0x553C8CFF); canvas.drawCircle(x, y, 13 * u, paint);
            paint.setColor(0xFFFFFFFF); canvas.drawCircle(x, y, 7 * u, paint);
            paint.setColor(0xFF3C8CFF); canvas.drawCircle(x, y, 5 * u, paint);
        }

        /**
         * The pin stands on the route start point; a selected pin scales its stem and label by
         * 1.18.
         */
        void drawPin(Canvas canvas, Route route, int index, boolean selected, float u) {
            float x = screenX(route.startX), y = screenY(route.startY);
            float highlight = selected ? 1.18f : 1f;
            // Sombra
            paint.setStyle(Paint.Style.FILL); paint.setColor(0x66000000);
            canvas.drawOval(new RectF(x - 9 * u, y - 4 * u, x + 9 * u, y + 4 * u), paint);
            // Haste
            paint.setColor(selected ? routeColor(index) : 0xFFFFFFFF);
            canvas.drawCircle(x, y, 4.5f * u, paint);
            paint.setStrokeWidth(2.5f * u); canvas.drawLine(x, y, x + 6 * u * highlight, y - 30 * u * highlight, paint);
            // Etiqueta com o número
            float lx = x - 6 * u * highlight, ty = y - 64 * u * highlight, rx = x + 52 * u * highlight, by = y - 30 * u * highlight;
            // Shadow copy offset by 3u before the label itself.
            skewBox(canvas, lx + 3 * u, ty + 3 * u, rx + 3 * u, by + 3 * u, 8 * u * highlight, 0x88000000);
            skewBox(canvas, lx, ty, rx, by, 8 * u * highlight, selected ? routeColor(index) : 0xF0101217);
            // Unselected labels get a strip of the route color along their bottom edge.
            if (!selected) { paint.setColor(routeColor(index)); canvas.drawRect(lx + 6 * u, by - 3 * u * highlight, rx - 2 * u, by, paint); }
            text(canvas, two(index + 1), (lx + rx) / 2f + 2 * u, by - 8 * u * highlight, 25 * u * highlight,
                0xFFFFFFFF, bold, Paint.Align.CENTER, true);
            // Estado ao lado: gente juntando ou corrida rolando
            if (route.state > 0) {
                String label = route.state == 1 ? "SALA " + route.sala + "/10" : "CORRENDO";
                int background = route.state == 1 ? 0xFF2E9E55 : 0xFFF09628;
                paint.setTypeface(bold); paint.setTextSize(10 * u);
                // Measured with the same bold 10u text the label is drawn with, so the chip fits
                // it.
                skewBox(canvas, rx - 4 * u, ty - 15 * u, rx + paint.measureText(label) + 12 * u, ty + 1 * u, 5 * u, background);
                text(canvas, label, rx + 4 * u, ty - 3.5f * u, 10 * u, 0xFFFFFFFF, bold, Paint.Align.LEFT, true);
            }
        }

        void drawHeader(Canvas canvas, int w, float u) {
            // Marca no canto superior esquerdo e botão de fechar à direita.
            skewBox(canvas, 18 * u, 16 * u, 150 * u, 58 * u, 14 * u, RED);
            text(canvas, "RACHA", 82 * u, 48 * u, 30 * u, 0xFFFFFFFF, bold, Paint.Align.CENTER, true);
            text(canvas, "CORRIDAS ILEGAIS", 164 * u, 33 * u, 13 * u, 0xFFFFFFFF, bold, Paint.Align.LEFT, true);
            text(canvas, "SAN ANDREAS  /  3 PISTAS", 164 * u, 51 * u, 11 * u, 0xFF9A9CA3, semi, Paint.Align.LEFT, false);

            // The close button is a 44u square near the top-right; tap tests this rect.
            close.set(w - 62 * u, 16 * u, w - 18 * u, 58 * u);
            skewBox(canvas, close.left, close.top, close.right, close.bottom, 8 * u, 0xE6101217);
            paint.setColor(0xFFFFFFFF); paint.setStrokeWidth(3 * u); paint.setStrokeCap(Paint.Cap.SQUARE);
            canvas.drawLine(close.left + 14 * u, close.top + 14 * u, close.right - 14 * u, close.bottom - 14 * u, paint);
            canvas.drawLine(close.right - 14 * u, close.top + 14 * u, close.left + 14 * u, close.bottom - 14 * u, paint);
        }

        /** Até três cards, um por pista, na margem esquerda, com distância, checkpoints e estado da sala. */
        void drawList(Canvas canvas, float u) {
            float x = 18 * u, top = 82 * u, w = 252 * u, h = 70 * u, gap = 10 * u;
            for (int i = 0; i < routes.length && i < 3; i++) {
                Route route = routes[i];
                boolean on = i == selected;
                float y = top + i * (h + gap);
                listRect[i].set(x, y, x + w, y + h);
                skewBox(canvas, x, y, x + w, y + h, 14 * u, on ? routeColor(i) : 0xD90E1117);
                if (!on) { paint.setColor(routeColor(i)); paint.setStyle(Paint.Style.FILL); canvas.drawRect(x + 2 * u, y, x + 6 * u, y + h, paint); }

                text(canvas, two(i + 1), x + 40 * u, y + 50 * u, 40 * u,
                    on ? 0xFFFFFFFF : routeColor(i), bold, Paint.Align.CENTER, true);
                text(canvas, route.name.toUpperCase(), x + 76 * u, y + 30 * u, 16 * u, 0xFFFFFFFF, bold, Paint.Align.LEFT, true);
                text(canvas, formatKm(route.meters) + " KM   " + route.checkpoints + " CP", x + 76 * u, y + 50 * u, 11 * u,
                    on ? 0xFFFFE0E0 : 0xFF9A9CA3, semi, Paint.Align.LEFT, false);

                String status;
                int chip;
                // Room state picks the text and chip color; any other value shows as free.
                if (route.state == 1) { status = "SALA " + route.sala + "/10"; chip = 0xFF2E9E55; }
                else if (route.state == 2) { status = "CORRENDO"; chip = 0xFFF09628; }
                else { status = "LIVRE"; chip = 0x33FFFFFF; }
                paint.setTypeface(bold); paint.setTextSize(10 * u);
                float width = paint.measureText(status);
                // Pílula com a cor do estado; pista livre no card selecionado vai escura.
                skewBox(canvas, x + w - width - 34 * u, y + h - 26 * u, x + w - 16 * u, y + h - 10 * u, 5 * u,
                    on && route.state == 0 ? 0x44000000 : chip);
                text(canvas, status, x + w - 24 * u - width, y + h - 14 * u, 10 * u, 0xFFFFFFFF, bold, Paint.Align.LEFT, false);
            }
            // Placed under the third card slot even with fewer routes, at 82u + 240u + 16u = 338u.
            text(canvas, selected < 0 ? "Toque numa corrida para ver o ranking" : "Arraste para mover, pinça para zoom",
                x + 4 * u, top + 3 * (h + gap) + 6 * u + gap, 11 * u, 0xFF8A8C93, reg, Paint.Align.LEFT, false);
        }

        /** Painel da pista selecionada: dados, ranking, regras, entrada e prêmio. */
        void drawPanel(Canvas canvas, Route route, int w, int h, float u) {
            // A fixed 436u-wide panel on the right; tap uses the same 452u and 74u edges to block
            // touches behind it.
            float left = w - 452 * u, right = w - 16 * u, top = 74 * u, bottom = h - 14 * u;
            Path path = new Path();
            // Starting the top edge 26u in gives the panel a slanted left side.
            path.moveTo(left + 26 * u, top); path.lineTo(right, top); path.lineTo(right, bottom);
            path.lineTo(left, bottom); path.close();
            paint.setStyle(Paint.Style.FILL); paint.setColor(GLASS); canvas.drawPath(path, paint);
            Path accent = new Path();
            // A 5u red strip along the top that follows the same slant.
            accent.moveTo(left + 26 * u, top); accent.lineTo(right, top); accent.lineTo(right, top + 5 * u); accent.lineTo(left + 25 * u, top + 5 * u);
            accent.close();
            paint.setColor(RED); canvas.drawPath(accent, paint);

            // Content width; the stat columns, rows and buttons are laid out as fractions of it.
            float x = left + 36 * u, y = top + 30 * u, pw = right - x - 22 * u;
            text(canvas, "EVENTO " + two(route.id) + "  /  RACHA", x, y, 11 * u, RED, bold, Paint.Align.LEFT, false);
            text(canvas, route.name.toUpperCase(), x - 4 * u, y + 38 * u, 32 * u, 0xFFFFFFFF, bold, Paint.Align.LEFT, true);

            // Números grandes da pista
            float stat = y + 86 * u;
            // Three stat columns at 0, 1/3 and 2/3 of the content width.
            stat(canvas, x, stat, formatKm(route.meters), "KM", u);
            stat(canvas, x + pw / 3, stat, String.valueOf(route.checkpoints), "CHECKPOINTS", u);
            // A free room shows 0/10 whatever sala holds.
            String running = route.state == 0 ? "0/10" : route.sala + "/10";
            stat(canvas, x + pw / 3 * 2, stat, running, route.state == 2 ? "CORRENDO" : "NA SALA AGORA", u);

            float headY = stat + 18 * u;
            line(canvas, x, headY, x + pw, u);

            // Seus números na pista
            text(canvas, "SEU MELHOR TEMPO", x, headY + 28 * u, 10 * u, 0xFF9A9CA3, bold, Paint.Align.LEFT, false);
            text(canvas, route.best > 0 ? HypeRacha.time(route.best) : "--:--.---", x, headY + 58 * u, 27 * u,
                0xFFFFFFFF, bold, Paint.Align.LEFT, true);
            text(canvas, "POSICAO", x + pw, headY + 28 * u, 10 * u, 0xFF9A9CA3, bold, Paint.Align.RIGHT, false);
            // Sem dados ainda: "..." em vez de "--", que seria uma resposta definitiva.
            String place = !gotData ? "..." : route.place > 0 ? route.place + "º" : "--";
            // Measured first so the place number can be right-aligned just left of the suffix.
            // Zero skew matches the suffix, which is drawn non-italic.
            float suffixW = measureBold(" DE " + Math.max(route.total, 0), 13 * u);
            // First place is drawn in orange.
            text(canvas, place, x + pw - suffixW, headY + 58 * u, 30 * u, route.place == 1 ? 0xFFF09628 : 0xFFFFFFFF, bold, Paint.Align.RIGHT, true);
            text(canvas, " DE " + Math.max(route.total, 0), x + pw, headY + 58 * u, 13 * u, 0xFF9A9CA3, bold, Paint.Align.RIGHT, false);

            float rankY = headY + 74 * u;
            line(canvas, x, rankY, x + pw, u);
            rankY += 28 * u;
            paint.setColor(RED); canvas.drawRect(x, rankY - 14 * u, x + 4 * u, rankY + 2 * u, paint);
            text(canvas, "TOP 5 DA PISTA", x + 12 * u, rankY, 13 * u, 0xFFFFFFFF, bold, Paint.Align.LEFT, true);
            rankY += 24 * u;

            // Checked in order: no reply yet, ranking unavailable, empty ranking, then the rows.
            if (!gotData) {
                // Depois de 6 s sem resposta, avisa em vez de continuar carregando.
                String note = SystemClock.uptimeMillis() - requestedAt < 6000 ? "Carregando ranking..." : "Sem resposta do servidor.";
                text(canvas, note, x, rankY + 6 * u, 12 * u, 0xFF9A9CA3, reg, Paint.Align.LEFT, false);
            } else if (noRank) {
                text(canvas, "Ranking indisponivel no momento.", x, rankY + 6 * u, 12 * u, 0xFF9A9CA3, reg, Paint.Align.LEFT, false);
            } else if (route.top == null || route.top.length() == 0) {
                text(canvas, "Ninguem completou esta pista ainda. Seja o primeiro.", x, rankY + 6 * u, 12 * u, 0xFF9A9CA3, reg, Paint.Align.LEFT, false);
            } else {
                // At most five rows. Row y comes from i, so a null entry leaves an empty slot
                // instead of moving later rows up.
                for (int i = 0; i < route.top.length() && i < 5; i++) {
                    JSONObject row = route.top.optJSONObject(i);
                    if (row == null) continue;
                    float rowY = rankY + i * 26 * u;
                    // Matches the row's account id with myAcc, which stays -1 until the server
                    // sends one.
                    if (row.optInt("id") == myAcc) {
                        // Destaca a linha do próprio jogador.
                        skewBox(canvas, x - 6 * u, rowY - 18 * u, x + pw + 4 * u, rowY + 6 * u, 6 * u, 0x66F09628);
                    } else if (i % 2 == 0) {
                        paint.setColor(0x14FFFFFF);
                        canvas.drawRect(x - 6 * u, rowY - 18 * u, x + pw + 4 * u, rowY + 6 * u, paint);
                    }
                    // The rank shown is the row's position in the array, not a field of the row.
                    String medal = String.valueOf(i + 1);
                    text(canvas, medal, x + 8 * u, rowY, 17 * u, i == 0 ? 0xFFF09628 : 0xFFFFFFFF, bold, Paint.Align.CENTER, true);
                    // Underscores become spaces, and the account id is appended after "#".
                    String name = row.optString("n").replace('_', ' ') + " #" + row.optInt("id");
                    // The name is cut to 48% of the width, the car name at 50% to 24%, and the
                    // time is right-aligned at the far edge.
                    text(canvas, fit(name, pw * 0.48f, 12.5f * u), x + 26 * u, rowY - u, 12.5f * u, 0xFFFFFFFF, semi, Paint.Align.LEFT, false);
                    // The car name comes from HypeRacha.vehicleName for the row's "v" value.
                    String car = HypeRacha.vehicleName(getContext(), row.optInt("v"));
                    text(canvas, fit(car, pw * 0.24f, 10.5f * u), x + 26 * u + pw * 0.5f, rowY - u, 10.5f * u, 0xFF9A9CA3, reg, Paint.Align.LEFT, false);
                    text(canvas, HypeRacha.time(row.optLong("t")), x + pw, rowY - u, 12.5f * u, 0xFFFFFFFF, bold, Paint.Align.RIGHT, false);
                }
            }

            // Starts below five row slots even when fewer rows exist, and is drawn only if at
            // least 150u remain above the panel bottom, so short screens hide it.
            float coach = rankY + 26 * u * 5 + 14 * u;
            if (coach < bottom - 150 * u) {
                text(canvas, "COMO CORRER", x, coach, 10 * u, 0xFF9A9CA3, bold, Paint.Align.LEFT, false);
                text(canvas, "Chegue de carro na largada: o primeiro abre a sala, os outros entram.", x, coach + 18 * u, 11.5f * u, 0xFFD8D8DC, reg, Paint.Align.LEFT, false);
                text(canvas, "Ate 10 corredores, 5 minutos, so o proximo checkpoint aparece.", x, coach + 34 * u, 11.5f * u, 0xFFD8D8DC, reg, Paint.Align.LEFT, false);
                text(canvas, "A policia em servico ve todos os corredores no mapa.", x, coach + 50 * u, 11.5f * u, 0xFFF09628, reg, Paint.Align.LEFT, false);
            }

            // The entry and prize band sits a fixed 108u above the panel bottom, above the
            // buttons.
            float priceY = bottom - 108 * u;
            line(canvas, x, priceY - 14 * u, x + pw, u);
            text(canvas, "ENTRADA", x, priceY, 10 * u, 0xFF9A9CA3, bold, Paint.Align.LEFT, false);
            text(canvas, "1 TICKET + R$ 1.000", x, priceY + 20 * u, 16 * u, 0xFFFFFFFF, bold, Paint.Align.LEFT, true);
            text(canvas, "PREMIO DAS INSCRICOES", x + pw, priceY, 10 * u, 0xFF9A9CA3, bold, Paint.Align.RIGHT, false);
            text(canvas, "70% / 20% / 10%", x + pw, priceY + 20 * u, 16 * u, 0xFFFFFFFF, bold, Paint.Align.RIGHT, true);

            // Botões: marcar o GPS até a largada e enquadrar a pista.
            float by = bottom - 58 * u, byEnd = bottom - 16 * u;
            // The GPS button takes the first 62% of the width and the framing button runs from 66%
            // to the edge; tap tests both rects.
            gps.set(x, by, x + pw * 0.62f, byEnd);
            skewBox(canvas, gps.left, gps.top, gps.right, gps.bottom, 12 * u, RED);
            text(canvas, "MARCAR GPS", gps.centerX(), gps.centerY() + 6 * u, 17 * u, 0xFFFFFFFF, bold, Paint.Align.CENTER, true);

            center.set(x + pw * 0.66f, by, x + pw, byEnd);
            skewBox(canvas, center.left, center.top, center.right, center.bottom, 12 * u, 0xFF1C1F26);
            text(canvas, "VER PISTA", center.centerX(), center.centerY() + 5 * u, 13 * u, 0xFFFFFFFF, bold, Paint.Align.CENTER, true);
        }

        /**
         * A big italic value with a small label 15u below it.
         */
        void stat(Canvas canvas, float x, float y, String value, String label, float u) {
            text(canvas, value, x, y, 30 * u, 0xFFFFFFFF, bold, Paint.Align.LEFT, true);
            text(canvas, label, x + 1 * u, y + 15 * u, 9.5f * u, 0xFF9A9CA3, bold, Paint.Align.LEFT, false);
        }

        /**
         * A 1u hairline at alpha 0x26, drawn with the shared paint.
         */
        void line(Canvas canvas, float x1, float y, float x2, float u) {
            paint.setColor(0x26FFFFFF); paint.setStrokeWidth(1 * u); canvas.drawLine(x1, y, x2, y, paint);
        }

        /**
         * Skew is set to 0 so the width matches non-italic text; it also leaves the typeface and
         * size changed on the shared paint.
         */
        float measureBold(String value, float size) {
            paint.setTypeface(bold); paint.setTextSize(size); paint.setTextSkewX(0); return paint.measureText(value);
        }

        /** Encurta com reticências quando não cabe, pra ranking de nome grande não estourar o painel. */
        String fit(String value, float width, float size) {
            paint.setTypeface(semi); paint.setTextSize(size); paint.setTextSkewX(0);
            if (paint.measureText(value) <= width) return value;
            while (value.length() > 1 && paint.measureText(value + "...") > width) value = value.substring(0, value.length() - 1);
            return value + "...";
        }

        /**
         * Parallelogram: the top edge runs from left + skew to right, the bottom from left to
         * right - skew. With 0..100 and skew 10, the top spans 10..100 and the bottom 0..90.
         */
        void skewBox(Canvas canvas, float left, float top, float right, float bottom, float skew, int color) {
            Path path = new Path();
            path.moveTo(left + skew, top); path.lineTo(right, top); path.lineTo(right - skew, bottom); path.lineTo(left, bottom);
            path.close();
            paint.setStyle(Paint.Style.FILL); paint.setColor(color); canvas.drawPath(path, paint);
        }

        /**
         * Sets every text field on the shared paint before drawing, then restores zero skew and
         * left alignment so later measureText calls are not skewed.
         */
        void text(Canvas canvas, String value, float x, float y, float size, int color, Typeface face, Paint.Align align, boolean italic) {
            paint.setStyle(Paint.Style.FILL); paint.setTypeface(face); paint.setTextSize(size);
            paint.setColor(color); paint.setTextAlign(align); paint.setTextSkewX(italic ? -0.20f : 0);
            canvas.drawText(value, x, y, paint); paint.setTextSkewX(0); paint.setTextAlign(Paint.Align.LEFT);
        }

        /**
         * The scale detector sees every event first. The method always returns true, consuming the
         * whole gesture.
         */
        @Override public boolean onTouchEvent(MotionEvent event) {
            scale.onTouchEvent(event);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // A new gesture resets the drag state and assumes one finger.
                    downX = lastX = event.getX(); downY = lastY = event.getY(); moved = false; pointers = 1; break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // A second finger counts as movement, so lifting afterwards never fires a tap.
                    pointers = event.getPointerCount(); moved = true; break;
                case MotionEvent.ACTION_MOVE:
                    // Panning needs a single pointer and no pinch in progress.
                    if (pointers == 1 && !scale.isInProgress()) {
                        float dx = event.getX() - lastX, dy = event.getY() - lastY;
                        // Manhattan distance from the touch start must pass 14u (21 px at u 1.5).
                        // Once passed, moved stays true, and motion before that point is not
                        // applied.
                        if (Math.abs(event.getX() - downX) + Math.abs(event.getY() - downY) > unit() * 14) moved = true;
                        if (moved) {
                            // Dividing by zoom turns screen pixels into map pixels; subtracting
                            // moves the map with the finger.
                            centerX -= dx / zoom; centerY -= dy / zoom; clamp(); invalidate();
                        }
                    }
                    // Updated on every move, even while pinching or below the threshold, so the
                    // next delta starts from here.
                    lastX = event.getX(); lastY = event.getY(); break;
                case MotionEvent.ACTION_UP:
                    // Only a touch that never passed the threshold or added a finger counts as a
                    // tap.
                    if (!moved) tap(event.getX(), event.getY());
                    break;
            }
            return true;
        }

        /**
         * Checked in priority order: close, GPS, framing, the panel area, cards, pins, and finally
         * deselection on an empty tap.
         */
        void tap(float x, float y) {
            float u = unit();
            if (close.contains(x, y)) { HypeRachaApp.close(); return; }
            if (selected >= 0 && gps.contains(x, y)) {
                // Marca a largada como waypoint no GPS.
                Route r = routes[selected];
                // Marks the route start as the waypoint; any exception switches the toast text
                // instead.
                try { HypeWorldMap.markWaypoint(r.startX, r.startY); toast = "GPS MARCADO ATE A LARGADA"; }
                catch (Throwable t) { toast = "GPS INDISPONIVEL"; }
                // Stamping toastAt starts the 2200 ms display in onDraw.
                toastAt = SystemClock.uptimeMillis(); invalidate(); return;
            }
            if (selected >= 0 && center.contains(x, y)) {
                fitted = true; // sem isso ele "corrige" o zoom do usuário no próximo desenho
                // Frames only the selected route.
                fit(new Route[] { routes[selected] }); invalidate(); return;
            }
            // Painel aberto tapa a metade da direita: toque ali não pega pin de trás do vidro.
            if (selected >= 0 && x > getWidth() - 452 * u && y > 74 * u) return;
            // Cards are tested before pins, so a card wins over a pin drawn underneath it.
            for (int i = 0; i < 3 && i < routes.length; i++) {
                if (listRect[i].contains(x, y)) { select(i); return; }
            }
            for (int i = 0; i < routes.length; i++) {
                float sx = screenX(routes[i].startX), sy = screenY(routes[i].startY);
                // The pin hit box reaches 66u right and 80u up from the start point, covering the
                // label and most of the state chip.
                if (x > sx - 16 * u && x < sx + 66 * u && y > sy - 80 * u && y < sy + 14 * u) { select(i); return; }
            }
            // A tap on empty map closes the panel.
            if (selected >= 0) { selected = -1; invalidate(); }
        }

        /**
         * selected is set before fit because fit's framing area depends on whether a route is
         * selected.
         */
        void select(int index) {
            selected = index;
            fit(new Route[] { routes[index] });
            // Pede de novo se nada chegou ainda ou se o último pedido tem mais de 8 s.
            if (!gotData || SystemClock.uptimeMillis() - requestedAt > 8000) request();
            invalidate();
        }
    }

    /**
     * Zero-pads values below 10: 3 gives "03", 12 gives "12".
     */
    static String two(int n) { return n < 10 ? "0" + n : String.valueOf(n); }

    /**
     * Rounds to hundreds of meters, then prints kilometers with a comma decimal: 2450 m rounds
     * 24.5 to 25, giving "2,5"; 980 m gives "1,0".
     */
    static String formatKm(int meters) { int n = Math.round(meters / 100f); return (n / 10) + "," + (n % 10); }

    /** Devolve uma cópia da lista com a página inserida na segunda posição. */
    public static List f1Pages(List pages, Object page) {
        // Works on a new ArrayList, leaving the caller's list unchanged.
        ArrayList<Object> out = new ArrayList<>(pages);
        // Inserts at index 1, or at 0 when the list is empty: [a, b] becomes [a, page, b], and []
        // becomes [page].
        out.add(Math.min(1, out.size()), page);
        return out;
    }
}
