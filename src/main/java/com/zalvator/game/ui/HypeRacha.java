/*
 * Turns JSON race events into screen overlays, sounds and calls into the native engine, with
 * onJson choosing the action from the "st" field. All state is static and shared between events:
 * one SoundPool, one live HudView, one EndView and one route buffer built from fragments. Event
 * order matters: "race" and "count" create the live HUD on demand and close any end screen first,
 * "end" clears the route and HUD before showing results, and "rank" only updates an end screen
 * that is already showing. Each native call and each call into other HUD classes is wrapped so a
 * failure there is ignored and the UI keeps going.
 */
package com.zalvator.game.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * HUD de corrida: placar no topo-direita (posicao, piloto, lista, progresso e
 * tempo), contagem 3-2-1 centralizada e tela FINALIZADA com resultado + ganhos.
 * Os eventos chegam como JSON pelo campo "st".
 */
public final class HypeRacha {

    private HypeRacha() {}

    /**
     * Every failure, including a null data object or a bad list entry, is swallowed by the outer
     * catch, so a malformed event does nothing instead of crashing the UI thread.
     */
    public static void onJson(Activity activity, JSONObject data) {
        try {
            // A finishing activity is skipped so no view is added to a window that is going away.
            if (activity == null || activity.isFinishing()) return;
            String st = data.optString("st");
            // Unknown "st" values fall through to the default branch and are ignored.
            switch (st) {
                case "race":
                    preload(activity);
                    // The HUD is updated before the engine call, so the overlay still refreshes
                    // even if the native mirror is missing.
                    hud(activity).race(data);
                    // Pilotos ainda na corrida (x == 0) -> ids, cores, posicoes e nomes para a engine.
                    org.json.JSONArray pl = data.optJSONArray("l");
                    // The arrays are sized for every entry and then cut to the pn racers still
                    // running; for example 5 entries with 2 marked x != 0 give arrays of length 3.
                    final int[] pIds = new int[pl == null ? 0 : pl.length()];
                    final int[] pCol = new int[pIds.length];
                    final int[] pPos = new int[pIds.length];
                    StringBuilder pNames = new StringBuilder();
                    int pn = 0;
                    for (int i = 0; i < pIds.length; i++) {
                        // getJSONObject throws on a non-object entry, which the outer catch turns
                        // into dropping this whole event.
                        org.json.JSONObject e = pl.getJSONObject(i);
                        if (e.optInt("x") != 0) continue;  // so quem ainda corre vira marcador
                        pIds[pn] = e.optInt("id", -1);
                        pCol[pn] = color(e.optString("c"));
                        pPos[pn] = e.optInt("p");
                        pNames.append(e.optString("n")).append('\n');
                        pn++;
                    }
                    // The copies keep only the filled prefix, so the engine never receives the
                    // unused slots.
                    int[] fIds = java.util.Arrays.copyOf(pIds, pn);
                    int[] fCol = java.util.Arrays.copyOf(pCol, pn);
                    int[] fPos = java.util.Arrays.copyOf(pPos, pn);
                    // A positive "fin" means the local racer has already crossed the line.
                    int fin = data.optInt("fin");
                    // Depois da chegada vai uma camera fixa; antes, a camera do evento
                    // (cx/cy/cz/dx/dy) e o modo "end" limitado a 0..2.
                    final float[] cam = new float[]{
                            (float) data.optDouble("cx"), (float) data.optDouble("cy"),
                            (float) data.optDouble("cz"), (float) data.optDouble("dx"),
                            (float) data.optDouble("dy"),
                            Math.max(0, Math.min(2, data.optInt("end")))};
                    // The fixed array replaces the event camera once fin > 0; otherwise the six
                    // values are cx, cy, cz, dx, dy and the clamped end mode.
                    nat(true, fin > 0 ? new float[]{0f, 0f, -10000f, 0f, 1f, 0f} : cam,
                            fIds, fCol, fPos, pNames.toString());
                    break;
                case "count":
                    preload(activity);
                    // The countdown sound plays only on n == 3, so one sound covers the whole
                    // 3-2-1.
                    if (data.optInt("n") == 3) sound(activity, SND_COUNT);
                    hud(activity).count(data.optInt("n"), data.optString("r"));
                    break;
                case "snd":
                    // s == 2 picks the finish sound; any other value plays the checkpoint sound.
                    sound(activity, data.optInt("s") == 2 ? SND_FINISH : SND_CP);
                    break;
                case "end":
                    // The route is cleared before the HUD is removed, so the engine and map drop
                    // the race path before the results screen appears.
                    routeClear();  // chegou/encerrou -> tira a rota da engine e do mapa
                    dismissHud();
                    showEnd(activity, data);
                    break;
                case "rank":
                    // With no end screen showing, the ranking data is dropped rather than kept for
                    // later.
                    if (end != null) end.rank(data);
                    break;
                case "off":
                    // Same teardown as "end" but without showing any results.
                    routeClear();
                    dismissHud();
                    break;
                case "rota":     // pacote fragmentado da rota
                    route(data);
                    break;
                case "pre":      // pre-carrega os sons
                    preload(activity);
                    break;
                case "app":
                    // The event is passed on unchanged to HypeRachaApp.
                    HypeRachaApp.onData(activity, data);
                    break;
                default: break;
            }
        } catch (Throwable ignored) {}
    }

    // ===== sons da corrida (SoundPool = baixa latencia). =====

    static final int SND_COUNT = 0, SND_CP = 1, SND_FINISH = 2;
    /**
     * Used both by the auto-close timer in showEnd and by the seconds shown on the CONTINUAR
     * button, so changing it keeps the two in step.
     */
    static final int END_SECONDS = 15;
    /**
     * Index order must match SND_COUNT, SND_CP and SND_FINISH, since the constants index these
     * arrays.
     */
    private static final String[] SND_FILES = {
            "racha_contagem.ogg", "racha_checkpoint.ogg", "racha_chegada.ogg"};
    private static SoundPool pool;
    /**
     * SoundPool sample ids returned by load, matched by the load listener to find which sound
     * finished.
     */
    private static final int[] sndId = new int[3];
    private static final boolean[] sndReady = new boolean[3];
    /**
     * Uptime in ms when a sound was requested before it loaded, or -1 when none is waiting.
     */
    private static final long[] sndWant = {-1, -1, -1};

    // Carrega os .ogg dos assets no SoundPool (o load termina de forma assincrona).
    static void preload(Context ctx) {
        // The non-null pool acts as the "already loaded" flag, so only the first call builds the
        // pool and starts the loads.
        if (pool != null) return;
        try {
            // t0 is kept only to log how long each sample took to load.
            final long t0 = android.os.SystemClock.uptimeMillis();
            pool = new SoundPool.Builder().setMaxStreams(3)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_GAME)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                    .build();
            // The listener must be set before load is called so that no completion is missed.
            pool.setOnLoadCompleteListener((sp, sid, status) -> {
                for (int i = 0; i < 3; i++) {
                    // A status other than 0 means the load failed, so that sound stays not ready
                    // and later requests keep being deferred.
                    if (sndId[i] != sid || status != 0) continue;
                    sndReady[i] = true;
                    android.util.Log.i("HypeRacha", "som pronto " + SND_FILES[i]
                            + " em " + (android.os.SystemClock.uptimeMillis() - t0) + " ms");
                    // A deferred request plays only if it is under 400 ms old; for example a
                    // request at 1000 ms with loading done at 1300 plays, but done at 1500 it is
                    // dropped.
                    if (sndWant[i] >= 0 && android.os.SystemClock.uptimeMillis() - sndWant[i] < 400)
                        sp.play(sid, 1f, 1f, 1, 0, 1f);
                    // The request is cleared either way, so it can never fire twice.
                    sndWant[i] = -1;
                }
            });
            for (int i = 0; i < 3; i++) {
                // try-with-resources closes the asset descriptor after load has been handed it.
                try (android.content.res.AssetFileDescriptor afd =
                            ctx.getAssets().openFd("audio/racha/" + SND_FILES[i])) {
                    sndId[i] = pool.load(afd, 1);
                }
            }
        } catch (Throwable t) { android.util.Log.w("HypeRacha", "preload: " + t); }
    }

    /**
     * idx must be SND_COUNT, SND_CP or SND_FINISH; any other value throws on the arrays and is
     * only logged.
     */
    static void sound(Context ctx, int idx) {
        try {
            final long t0 = android.os.SystemClock.uptimeMillis();
            preload(ctx);
            // Calling preload first means the very first sound request also starts loading every
            // sample.
            if (!sndReady[idx]) {  // ainda carregando -> toca no fim do load se for em ate 400 ms
                sndWant[idx] = t0;
                android.util.Log.i("HypeRacha", "som " + SND_FILES[idx] + " ainda carregando");
                return;
            }
            // SoundPool.play returns the stream id, which is 0 when playback could not start; it
            // is logged but not checked.
            int st = pool.play(sndId[idx], 1f, 1f, 1, 0, 1f);
            android.util.Log.i("HypeRacha", "som " + SND_FILES[idx] + " estado->play "
                    + (android.os.SystemClock.uptimeMillis() - t0) + " ms stream=" + st);
        } catch (Throwable t) { android.util.Log.w("HypeRacha", "som " + idx + ": " + t); }
    }

    // ===== rota da corrida -> engine e mapa. Chega FRAGMENTADA do servidor. =====

    private static int routeTotal, routeGot;
    /**
     * Flat buffer of routeTotal points with 10 floats each; x and y are fields 0 and 1 of each
     * point.
     */
    private static float[] routeBuf;
    /**
     * Records that this class set the map waypoint, so routeClear only clears a waypoint it
     * placed.
     */
    private static boolean routeWp;

    /**
     * "t" is the total point count, "i" the index of the fragment's first point and "p" a flat
     * array of 10 floats per point.
     */
    private static void route(JSONObject d) {
        int tot = d.optInt("t"), i = d.optInt("i");
        org.json.JSONArray p = d.optJSONArray("p");
        // Totals outside 2..96 or a missing array drop the fragment without touching the buffer.
        if (tot < 2 || tot > 96 || p == null) return;
        // A fragment starting at point 0, or a change in total, starts a new buffer and resets the
        // count of received points.
        if (i == 0 || routeBuf == null || routeTotal != tot) {
            routeBuf = new float[tot * 10]; routeGot = 0; routeTotal = tot;
        }
        // Integer division drops a trailing partial point; 25 values give n = 2.
        int n = p.length() / 10;          // pontos de 10 campos cada
        for (int k = 0; k < n * 10; k++) {
            // Writes past the buffer are skipped, so a fragment whose index runs beyond the total
            // cannot overflow.
            if (i * 10 + k < routeBuf.length) routeBuf[i * 10 + k] = (float) p.optDouble(k);
        }
        // routeGot adds the points of every fragment since the last reset; the route is sent once
        // the sum reaches the total.
        routeGot += n;
        if (routeGot < routeTotal) return;            // rota ainda chegando
        try { nativeRoute(routeBuf, routeTotal); } catch (Throwable ignored) {}
        // O ultimo ponto da rota (x, y) e a chegada -> waypoint de missao no mapa.
        float fx = routeBuf[(routeTotal - 1) * 10], fy = routeBuf[(routeTotal - 1) * 10 + 1];
        try { HypeWorldMap.markMissionWaypoint(fx, fy); routeWp = true; } catch (Throwable ignored) {}
    }

    private static void routeClear() {
        // Resetting the buffer first means a later fragment with i != 0 but the same total still
        // writes into a new buffer.
        routeBuf = null; routeTotal = 0; routeGot = 0;
        // A null buffer with total 0 tells the engine to remove its route.
        try { nativeRoute(null, 0); } catch (Throwable ignored) {}
        if (routeWp) { routeWp = false; try { HypeWorldMap.clearWaypoint(); } catch (Throwable ignored) {} }
    }

    /** "abc" -> "A"; "" -> "?" (inicial do avatar). */
    static String initial(String name) {
        return (name == null || name.isEmpty()) ? "?" : name.substring(0, 1).toUpperCase(Locale.ROOT);
    }

    /** "00FFAA" (hex sem "#") -> ARGB opaco, ou vermelho padrao se nao for hex valido. */
    static int color(String hex) {
        // The parsed value is OR-ed with full alpha, so "00FFAA" becomes 0xFF00FFAA; text that
        // cannot be parsed as hex gets the fixed fallback color.
        try { return 0xFF000000 | Integer.parseInt(hex, 16); }
        catch (Throwable t) { return 0xFFC93D3D; }
    }

    /**
     * Loaded on first use and cached; if the asset fails, an empty object is cached, so the file
     * is not read again and every id falls back to "Veiculo N".
     */
    private static JSONObject vehicleNames;

    /** Nome do veiculo pelo modelId (asset hud/vehicle_names.json).
     *  id <= 0 = "sem carro"; sem mapeamento vira "Veiculo N". */
    static String vehicleName(Context ctx, int id) {
        // A non-positive id returns an empty string, which the end screen draws as a blank car
        // column.
        if (id <= 0) return "";
        if (vehicleNames == null) {
            try (InputStream in = ctx.getAssets().open("hud/vehicle_names.json")) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                byte[] buf = new byte[8192]; int r;
                while ((r = in.read(buf)) > 0) b.write(buf, 0, r);
                vehicleNames = new JSONObject(b.toString("UTF-8"));
            } catch (Throwable t) { vehicleNames = new JSONObject(); }
        }
        String n = vehicleNames.optString(String.valueOf(id), "");
        // An id with no entry, say 7, comes back as "Veiculo 7".
        return n.isEmpty() ? "Veiculo " + id : n;
    }

    /**
     * Formats mm:ss.mmm; 83456 ms gives "01:23.456", and minutes are not capped, so 3600000 gives
     * "60:00.000".
     */
    static String time(long ms) {
        // Negative values, such as the -1 that rows() stores for a missing time, show as dashes.
        if (ms < 0) return "--:--.---";
        return String.format(Locale.ROOT, "%02d:%02d.%03d",
                ms / 60000, (ms / 1000) % 60, ms % 1000);
    }

    static Typeface face(Context ctx, boolean bold) {
        // Fontes de HypeOrgStyle; padrao do sistema se falhar.
        try { return HypeOrgStyle.INSTANCE.face(ctx, bold); }
        catch (Throwable t) { return bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT; }
    }

    // =====================================================================
    //  HUD ao vivo
    // =====================================================================

    static final class Row {
        /**
         * p is the placing, x is non-zero once the racer is out and t is the time in ms.
         */
        int p, id, color, x;
        long t;
        String name;
    }

    /** Escondidos enquanto a HUD de corrida ta no ar (voltam no dismissHud). */
    private static boolean gameHudHidden;

    /** Mostra/esconde a HUD do jogo (top-hud, logo e primeiros passos).
     *  Esconder sempre executa; mostrar so se ela estiver escondida. */
    static void gameHud(boolean show) {
        // Hiding always runs, but showing runs only when this class hid the HUDs, so other hidden
        // states are not undone.
        if (show && !gameHudHidden) return;
        gameHudHidden = !show;
        if (show) {
            try { HypeTopHud.show(); } catch (Throwable ignored) {}
            try { HypeLogo.show(); } catch (Throwable ignored) {}
            try { HypePrimeirosPassos.show(); } catch (Throwable ignored) {}
        } else {
            try { HypeTopHud.hide(); } catch (Throwable ignored) {}
            try { HypeLogo.hide(); } catch (Throwable ignored) {}
            try { HypePrimeirosPassos.hide(); } catch (Throwable ignored) {}
        }
    }

    /**
     * The single live race overlay; null when no race HUD is up.
     */
    private static HudView hud;

    private static HudView hud(Activity activity) {
        // A view detached by something else is also recreated, since getParent() is then null.
        if (hud == null || hud.getParent() == null) {
            // The end screen is closed first so the two overlays never stack.
            dismissEnd();   // nao sobrepor a tela de fim
            hud = new HudView(activity);
            // Not clickable or focusable, so touches pass through to the game below.
            hud.setClickable(false);
            hud.setFocusable(false);
            activity.addContentView(hud, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        // Runs on every race and count event, but gameHud does its work again each time only
        // because hiding is not guarded.
        gameHud(false);   // contador/corrida no ar -> some a HUD do jogo
        return hud;
    }

    public static void dismissHud() {
        nat(false, null, null, null, null, null);   // desliga o espelho da corrida na engine
        // The field is cleared before removal so the next hud() call builds a new view.
        View v = hud; hud = null;
        if (v != null && v.getParent() instanceof ViewGroup) ((ViewGroup) v.getParent()).removeView(v);
        // Only restores the game HUD if this class hid it.
        if (gameHudHidden) gameHud(true);   // corrida encerrou -> volta a HUD do jogador
    }

    private static native void nativeSet(boolean on, float[] cam, int[] ids, int[] cols,
                                         int[] pos, String names);
    private static native void nativeRoute(float[] pts, int total);  // null = limpa
    private static native void nativeApp(int mode);

    /** Chama nativeApp(1); falhas da parte nativa sao ignoradas. */
    static void appRequest() { try { nativeApp(1); } catch (Throwable ignored) {} }

    /** Espelha a corrida na engine; se o simbolo nativo nao existir, a chamada
     *  falha e e ignorada. */
    private static void nat(boolean on, float[] cam, int[] ids, int[] cols, int[] pos, String names) {
        // A missing native symbol raises UnsatisfiedLinkError, which is caught here.
        try { nativeSet(on, cam, ids, cols, pos, names); }
        catch (Throwable ignored) {}
    }

    static final class HudView extends View {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Typeface bold, semi, reg;
        String route = "";
        int pos, n, pct, me = -1;
        /**
         * el is elapsed race time in ms, lim caps the clock (default 300000, shown as 05:00.000)
         * and fin is the local finish time, 0 while still racing.
         */
        long el, lim = 300000, fin;
        long recv;            // uptimeMillis do ultimo "race" (base do relogio local)
        /**
         * Counts above 0 stay in countN after they fade; only 0 is reset to -1 once its display
         * ends.
         */
        int countN = -1;      // -1 = sem contagem
        long countAt;
        Row[] list = new Row[0];

        HudView(Context ctx) {
            super(ctx);
            bold = face(ctx, true);
            semi = face(ctx, true);
            reg = face(ctx, false);
        }

        void count(int n, String route) {
            // countAt starts the 1100 ms window during which onDraw shows this number.
            countN = n; countAt = SystemClock.uptimeMillis(); this.route = route;
            invalidate();
        }

        void race(JSONObject d) {
            // Missing fields read as 0, except lim, which falls back to 300000, and me, which
            // falls back to -1.
            route = d.optString("r"); pos = d.optInt("pos"); n = d.optInt("n");
            pct = d.optInt("pct"); el = d.optLong("el"); lim = d.optLong("lim", 300000);
            fin = d.optLong("fin"); me = d.optInt("me", -1);
            list = rows(d);
            // recv is stamped after the fields are set, so now() interpolates from this event's
            // el.
            recv = SystemClock.uptimeMillis();
            invalidate();
        }

        /** tempo do jogador AGORA, interpolando desde o ultimo evento "race". */
        long now() {
            // After finishing, the clock freezes at the finish time.
            if (fin > 0) return fin;
            // Before any race event the clock reads zero.
            if (recv == 0) return 0;
            // For example el = 12000 and 500 ms since the event gives 12500, never more than lim.
            return Math.min(lim, el + (SystemClock.uptimeMillis() - recv));
        }

        /**
         * Every style field is set on each call because one Paint is shared by all drawing in this
         * view.
         */
        void text(Canvas c, String s, float x, float y, float size, int color, Typeface tf, Paint.Align a) {
            p.setStyle(Paint.Style.FILL); p.setTypeface(tf); p.setTextSize(size);
            p.setColor(color); p.setTextAlign(a); c.drawText(s, x, y, p);
        }

        /** avatar circular com inicial. */
        void avatar(Canvas c, float cx, float cy, float r, int color, String initial, float s) {
            // Filled circle, then an outline of the same radius, then the initial nudged down by a
            // third of the radius to sit visually centered.
            p.setStyle(Paint.Style.FILL); p.setColor(color); c.drawCircle(cx, cy, r, p);
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(3 * s); p.setColor(0xE6FFFFFF);
            c.drawCircle(cx, cy, r, p);
            text(c, initial, cx, cy + r * 0.33f, r * 0.95f, 0xFFFFFFFF, bold, Paint.Align.CENTER);
        }

        void round(Canvas c, float l, float t, float r, float b, float rad, int color) {
            p.setStyle(Paint.Style.FILL); p.setColor(color);
            c.drawRoundRect(new RectF(l, t, r, b), rad, rad, p);
        }

        @Override protected void onDraw(Canvas c) {
            int w = getWidth(), h = getHeight();
            // Sizes are designed for a 1440-pixel-high screen; at 720 px high every size is
            // halved.
            float s = h / 1440f;   // escala: altura de referencia 1440

            // ===== placar (canto superior direito) =====
            long now = now();
            // The scoreboard appears only after the first race event; a count alone draws just the
            // countdown.
            if (recv > 0) {
                int vis = Math.min(10, list.length);
                // The panel is 540*s wide with a right margin of 3% of the width; at 2560x1440
                // left is 2560 - 540 - 76.8 = 1943.2.
                float pw = 540 * s, left = w - pw - w * 0.03f, top = h * 0.035f - 10 * s;

                // posicao grande + /de pequeno ao lado
                String ps = String.valueOf(pos);
                float posPx = 78 * s, y = top + posPx;
                text(c, ps, left, y, posPx, 0xFFFFFFFF, bold, Paint.Align.LEFT);
                p.setTypeface(bold); p.setTextSize(posPx);
                // The position digits are measured at the same size and font so "/n" starts right
                // after them.
                float pw2 = p.measureText(String.valueOf(pos));
                text(c, "/" + n, left + pw2 + 4 * s, y, 40 * s, 0xAAFFFFFF, bold, Paint.Align.LEFT);

                // piloto local
                HypeRacha.Row me = null;
                // The loop has no break, so if several rows match, the last one wins; rows marked
                // out are never treated as the local racer.
                for (HypeRacha.Row r : list) if (r.id == this.me && r.x == 0) me = r;
                float ny = top + 100 * s;
                round(c, left, ny, left + pw, ny + 84 * s, 10 * s, 0xC80F1116);
                if (me != null) {
                    avatar(c, left + 44 * s, ny + 42 * s, 30 * s, me.color, initial(me.name), s);
                    text(c, me.name + " #" + me.id, left + 92 * s, ny + 40 * s, 30 * s,
                            0xFFFFFFFF, semi, Paint.Align.LEFT);
                }
                // The local clock is drawn even when no row matches the local racer.
                text(c, time(now), left + 92 * s, ny + 74 * s, 26 * s, 0xFFDCDCDC, reg, Paint.Align.LEFT);

                // lista (ate 10 linhas)
                float ly = ny + 104 * s, rh = 62 * s;
                for (int i = 0; i < vis; i++) {
                    Row r = list[i];
                    float ry = ly + i * rh;
                    // Highlighting needs both the id match and x == 0, matching the rule used for
                    // the local card above.
                    boolean mine = r.id == this.me && r.x == 0;
                    round(c, left, ry, left + pw, ry + 54 * s, 8 * s,
                            mine ? 0xEBF0F0F0 : 0xCD0F1116);
                    avatar(c, left + 28 * s, ry + 27 * s, 21 * s, r.color, initial(r.name), s);
                    // bandeira da posicao, cor por colocacao
                    int flag = r.p == 1 ? 0xFFF09628 : mine ? 0xFFC93D3D : 0xFF96969B;
                    android.graphics.Path fl = new android.graphics.Path();
                    fl.moveTo(left + 58 * s, ry); fl.lineTo(left + 110 * s, ry);
                    fl.lineTo(left + 98 * s, ry + 54 * s); fl.lineTo(left + 58 * s, ry + 54 * s);
                    fl.close();
                    p.setStyle(Paint.Style.FILL); p.setColor(flag); c.drawPath(fl, p);
                    text(c, String.valueOf(r.p), left + 80 * s, ry + 38 * s, 32 * s,
                            0xFFFFFFFF, bold, Paint.Align.CENTER);
                    // nome + #id
                    int col = mine ? 0xFF141418 : 0xFFFFFFFF;
                    // 240*s is reserved for the avatar, flag and time column, leaving the rest for
                    // the name.
                    String nm = ellipsize(r.name + " #" + r.id, pw - 240 * s, 27 * s);
                    text(c, nm, left + 122 * s, ry + 37 * s, 27 * s, col, semi, Paint.Align.LEFT);
                    // tempo, ou "fora" para quem saiu
                    String tm = r.x != 0 ? "fora" : time(r.t);
                    text(c, tm, left + pw - 12 * s, ry + 37 * s, 26 * s,
                            mine ? 0xFF141418 : 0xFFC8C8C8, reg, Paint.Align.RIGHT);
                }

                // cartela de progresso + tempo do racha
                float cx = w / 2f, by = -80 * s, bw = 460 * s;
                round(c, cx - bw / 2, by + 92 * s, cx + bw / 2, by + 196 * s, 14 * s, 0xBE0F1116);
                // pct is clamped to 0..100 for display, whatever the server sends.
                text(c, Math.max(0, Math.min(100, pct)) + "%", cx - 110 * s, by + 168 * s,
                        70 * s, 0xFFFFFFFF, bold, Paint.Align.CENTER);
                p.setColor(0x5AFFFFFF); p.setStrokeWidth(2 * s);
                c.drawLine(cx - 10 * s, by + 66 * s + 46 * s, cx - 10 * s, by + 176 * s, p);
                text(c, "TEMPO", cx + 22 * s, by + 138 * s, 20 * s, 0xFFC8C8C8, semi, Paint.Align.LEFT);
                text(c, time(now), cx + 22 * s, by + 178 * s, 36 * s, 0xFFFFFFFF, semi, Paint.Align.LEFT);
                // barra fina de progresso embaixo da cartela
                float br = by + 206 * s, barW = 460 * s, x = cx - barW / 2;
                round(c, x, br, x + barW, br + 8 * s, 4 * s, 0x3CFFFFFF);
                // Fill width is barW * pct / 100; pct 50 fills 230*s of the 460*s bar.
                round(c, x, br, x + barW * Math.max(0, Math.min(100, pct)) / 100f, br + 8 * s,
                        4 * s, 0xFFC93D3D);
                if (fin > 0) {
                    text(c, "CHEGADA! Aguarde o fim do racha", cx, by + 250 * s, 28 * s,
                            0xFF5ADC78, bold, Paint.Align.CENTER);
                }
            }

            // ===== contagem 3-2-1-VAI =====
            if (countN >= 0) {
                // age starts from the last count event, so each new number restarts the 1100 ms
                // window and its zoom.
                long age = SystemClock.uptimeMillis() - countAt;
                if (age < 1100) {
                    String t = countN > 0 ? String.valueOf(countN) : "VAI!";
                    int col = countN > 0 ? 0xFFFFFFFF : 0xFF5ADC78;
                    // The number grows from 1x to 1.25x over 1100 ms and stops growing there.
                    float sc = 1f + 0.25f * Math.min(1f, age / 1100f);
                    if (countN > 0) {
                        text(c, route.toUpperCase(Locale.ROOT), w / 2f, h * 0.3f, 34 * s,
                                0xFFF09628, bold, Paint.Align.CENTER);
                    }
                    // The shadow is cleared right after, otherwise every later draw with the
                    // shared Paint would get it too.
                    p.setShadowLayer(12 * s, 0, 0, 0xAA000000);
                    text(c, t, w / 2f, h * 0.48f, 240 * s * sc, col, bold, Paint.Align.CENTER);
                    p.clearShadowLayer();
                } else if (countN == 0) countN = -1;
            }

            // Redrawing on every frame keeps the interpolated clock and countdown moving without
            // new events.
            postInvalidateOnAnimation();
        }

        /** trunca com "..." pra caber na largura dada. */
        String ellipsize(String s, float maxW, float textPx) {
            // Sets the font and size that text() uses next, so the measurement matches what is
            // drawn.
            p.setTypeface(semi); p.setTextSize(textPx);
            if (p.measureText(s) <= maxW) return s;
            // Characters are dropped from the end until the string plus "..." fits, keeping at
            // least one character.
            while (s.length() > 1 && p.measureText(s + "...") > maxW)
                s = s.substring(0, s.length() - 1);
            return s + "...";
        }
    }

    // =====================================================================
    //  Tela de FINALIZADA
    // =====================================================================

    private static EndView end;

    private static void showEnd(Activity activity, JSONObject data) {
        dismissEnd();
        // Any previous end screen is removed first, so only one is ever attached.
        end = new EndView(activity, data);
        end.setFocusable(false);
        activity.addContentView(end, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The timer closes only the screen it was created for; if a newer one replaced it, the old
        // timer does nothing.
        final EndView ref = end;
        end.postDelayed(() -> { if (HypeRacha.end == ref) dismissEnd(); }, END_SECONDS * 1000L);
    }

    public static void dismissEnd() {
        View v = end; end = null;
        if (v != null && v.getParent() instanceof ViewGroup) ((ViewGroup) v.getParent()).removeView(v);
    }

    /** Linhas do evento ("l"): a HUD e a tela de fim consomem igual. */
    static Row[] rows(JSONObject d) {
        // A missing "l" array yields an empty array, so callers can loop without null checks.
        org.json.JSONArray l = d.optJSONArray("l");
        int n = l == null ? 0 : l.length();
        Row[] rows = new Row[n];
        for (int i = 0; i < n; i++) {
            JSONObject e = l.optJSONObject(i);
            Row r = new Row();
            rows[i] = r;
            // A non-object entry still gets a Row with zero fields and name "?", keeping indexes
            // aligned with the event.
            if (e == null) { r.name = "?"; continue; }
            r.p = e.optInt("p"); r.id = e.optInt("id"); r.color = color(e.optString("c"));
            // t defaults to -1 so a missing time prints as dashes in the HUD and as "nao terminou"
            // on the end screen.
            r.x = e.optInt("x"); r.t = e.optLong("t", -1); r.name = e.optString("n", "?");
        }
        return rows;
    }

    static final class EndView extends View {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Typeface bold, semi, reg;
        /**
         * Time the screen was built; the CONTINUAR countdown counts from here.
         */
        final long shownAt = SystemClock.uptimeMillis();
        final String route; final int pos, n, prize, xp, me; final long t;
        final Row[] list;
        /**
         * Compared with top-5 entry ids, while me is compared with row ids; the two ids come from
         * different fields.
         */
        final int mineAcc;   // ID conta do piloto (destaca "voce" no top 5 da pista)
        /**
         * Placeholder lines stay until a "rank" event replaces them.
         */
        String best = "Melhor tempo seu nesta pista: ...";
        String rank = "Ranking geral da pista: ...";
        JSONArray top = null;                 // top 5 da pista, chega no evento "rank"
        /**
         * Reused on every draw and read by onTouchEvent for hit testing.
         */
        final RectF button = new RectF();

        EndView(Context ctx, JSONObject d) {
            super(ctx);
            bold = face(ctx, true); semi = face(ctx, true); reg = face(ctx, false);
            route = d.optString("r"); pos = d.optInt("pos"); n = d.optInt("n");
            prize = d.optInt("prize"); xp = d.optInt("xp"); me = d.optInt("me", -1);
            t = d.optLong("t"); list = rows(d); mineAcc = d.optInt("acc", -1);
            // Clickable so the view receives the touches that onTouchEvent handles.
            setClickable(true);
        }

        void rank(JSONObject d) {   // evento "rank": ranking da pista
            // A non-zero "na" means no ranking data; the best line is blanked.
            if (d.optInt("na") != 0) {
                best = ""; rank = "Ranking da pista indisponivel no momento.";
            } else if (d.optLong("best") <= 0) {
                best = "Voce ainda nao tem tempo nesta pista.";
                rank = d.optInt("of") > 0 ? "Pilotos no ranking: " + d.optInt("of") : "";
            } else {
                best = "Melhor tempo seu nesta pista: " + time(d.optLong("best"))
                        + (d.optInt("rec") != 0 ? " (novo recorde)" : "");
                rank = "Voce: " + d.optInt("place") + "o de " + d.optInt("of") + " no ranking da pista";
            }
            // Replaced on every rank event, including with null when the event has no "top".
            top = d.optJSONArray("top");
            invalidate();
        }

        void text(Canvas c, String s, float x, float y, float px, int color, Typeface tf, Paint.Align a) {
            p.setStyle(Paint.Style.FILL); p.setTypeface(tf); p.setTextSize(px);
            p.setColor(color); p.setTextAlign(a); c.drawText(s, x, y, p);
        }

        void avatar(Canvas c, float cx, float cy, float r, int color, String initial, float s) {
            p.setStyle(Paint.Style.FILL); p.setColor(color); c.drawCircle(cx, cy, r, p);
            // Same as the live HUD avatar but with an opaque white outline and a slightly smaller
            // initial.
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(3 * s); p.setColor(0xFFFFFFFF);
            c.drawCircle(cx, cy, r, p);
            text(c, initial, cx, cy + r * 0.33f, r * 0.9f, 0xFFFFFFFF, bold, Paint.Align.CENTER);
        }

        void round(Canvas c, float l, float t, float r, float b, float rad, int color) {
            p.setStyle(Paint.Style.FILL); p.setColor(color);
            c.drawRoundRect(new RectF(l, t, r, b), rad, rad, p);
        }

        static String money(int v) {   // milhar com ponto: 1250 -> 1.250
            // The sign is dropped by Math.abs; a dot goes before each group of three counted from
            // the right, so 1234567 gives "1.234.567".
            String s = String.valueOf(Math.abs(v)); StringBuilder b = new StringBuilder();
            for (int i = 0; i < s.length(); i++) {
                if (i > 0 && (s.length() - i) % 3 == 0) b.append('.');
                b.append(s.charAt(i));
            }
            return b.toString();
        }

        @Override protected void onDraw(Canvas c) {
            int w = getWidth(), h = getHeight();
            // The smaller of the two ratios is used so the 2560x1440 layout fits both ways;
            // 2400x1080 gives min(0.75, 0.9375) = 0.75.
            float s = Math.min(h / 1440f, w / 2560f);   // referencia 2560x1440

            // fundo escurecido em gradiente horizontal
            p.setShader(new android.graphics.LinearGradient(0, 0, w, 0,
                    0xD7080A0E, 0x78080A0E, android.graphics.Shader.TileMode.CLAMP));
            p.setStyle(Paint.Style.FILL); c.drawRect(0, 0, w, h, p);
            // The shader must be removed, or every later fill on the shared Paint would be painted
            // with the gradient.
            p.setShader(null);

            float m = 90 * s;   // margem esquerda
            // cabecalho
            p.setColor(0xFFC93D3D); c.drawCircle(m + 13 * s, 125 * s, 13 * s, p);
            text(c, route, m + 40 * s, 139 * s, 40 * s, 0xFFF0F0F0, semi, Paint.Align.LEFT);
            text(c, "RESULTADOS DA CORRIDA", m - 6 * s, 245 * s, 92 * s,
                    0xFFF5F5F5, bold, Paint.Align.LEFT);

            // bloco do jogador: avatar + cartelao + medalhinha #id
            HypeRacha.Row mine = null;
            // No break here either, so the last row with the local id is used.
            for (HypeRacha.Row r : list) if (r.id == me) mine = r;
            float sh = 320 * s;                       // topo do bloco
            String mname = mine != null ? mine.name : "";
            float aCx = m + 95 * s, aCy = sh + 95 * s;
            // The avatar radius is the margin m itself, 90*s.
            avatar(c, aCx, aCy, m, mine != null ? mine.color : 0xFFC93D3D,
                    initial(mname), s);
            float bxL = m + 220 * s, bxR = m + 1060 * s, bxT = sh + 22 * s, bxB = sh + 190 * s;
            round(c, bxL, bxT, bxR, bxB, 14 * s, 0xE10F1116);
            // medalhinha #id
            round(c, m + 250 * s, sh + 40 * s, m + 340 * s, sh + 82 * s, 8 * s, 0xFFF5F5F5);
            text(c, "#" + (mine != null ? mine.id : 0), m + 295 * s, sh + 72 * s, 30 * s,
                    0xFF141418, bold, Paint.Align.CENTER);
            text(c, mname, m + 250 * s, sh + 140 * s, 48 * s,
                    0xFFFFFFFF, bold, Paint.Align.LEFT);
            // pos 0 or less is treated as not finished.
            text(c, pos > 0 ? pos + "o lugar" : "nao terminou", m + 250 * s, sh + 180 * s,
                    34 * s, 0xFFF09628, semi, Paint.Align.LEFT);
            if (pos > 0) text(c, time(t), bxR - 30 * s, sh + 168 * s, 32 * s,
                    0xFFE6E6E6, semi, Paint.Align.RIGHT);

            // linhas dos pilotos (ate 8)
            float ly = 560 * s, rh = 92 * s;
            // At most 8 rows are drawn, even if the list is longer.
            for (int i = 0; i < list.length && i < 8; i++) {
                HypeRacha.Row r = list[i];
                float ry = ly + i * rh;
                boolean mineRow = r.id == me;
                float cirX = m + 40 * s, cirY = ry + 38 * s;
                avatar(c, cirX, cirY, 36 * s, r.color, initial(r.name), s);
                round(c, m + 92 * s, ry, bxR, ry + 76 * s, 8 * s,
                        mineRow ? 0xFFF09628 : 0xD70F1116);
                text(c, String.valueOf(r.p), m + 140 * s, ry + 53 * s, 42 * s,
                        0xFFFFFFFF, bold, Paint.Align.CENTER);
                text(c, r.name + " #" + r.id, m + 200 * s, ry + 51 * s, 36 * s,
                        0xFFFFFFFF, semi, Paint.Align.LEFT);
                // Only positive times are shown; 0 or the -1 default both read "nao terminou".
                text(c, r.t > 0 ? time(r.t) : "nao terminou", bxR - 30 * s, ry + 49 * s,
                        30 * s, mineRow ? 0xFFFFFFFF : 0xFFC8C8C8, reg, Paint.Align.RIGHT);
            }

            // ===== coluna direita: divisoria + resultado / ganhos / pista =====
            float dx = m + 1200 * s;                  // x = 1290
            p.setColor(0x3CFFFFFF); p.setStrokeWidth(2 * s);
            c.drawLine(dx, 330 * s, dx, 1300 * s, p);
            float rx = dx + 90 * s, iy = 450 * s;
            // The not-finished text uses a smaller size so the longer phrase fits the column.
            text(c, pos > 0 ? pos + "o lugar" : "Nao terminou", rx, iy, pos > 0 ? 170 * s : 120 * s,
                    0xFFFFFFFF, bold, Paint.Align.LEFT);
            text(c, "Seus ganhos", rx, iy + 95 * s, 44 * s, 0xFFC8C8C8, semi, Paint.Align.LEFT);   // y545
            // The "+" is added only for positive values; money drops any minus sign.
            text(c, (prize > 0 ? "+R$ " : "R$ ") + money(prize), rx, iy + 205 * s, 100 * s,
                    prize > 0 ? 0xFF5ADC78 : 0xFFC8C8C8, bold, Paint.Align.LEFT);   // y655
            text(c, (xp > 0 ? "+XP " : "XP ") + xp, rx, iy + 315 * s, 100 * s,
                    xp > 0 ? 0xFF5ADC78 : 0xFFC8C8C8, bold, Paint.Align.LEFT);      // y765
            text(c, best, rx, iy + 375 * s, 32 * s, 0xFFDCDCDC, reg, Paint.Align.LEFT);  // y825
            text(c, rank, rx, iy + 422 * s, 36 * s, 0xFFF09628, bold, Paint.Align.LEFT);  // y872

            // TOP 5 DA PISTA (melhores tempos)
            p.setStyle(Paint.Style.FILL); p.setColor(0xFFC93D3D);
            c.drawRect(rx, 915 * s, rx + 8 * s, 948 * s, p);
            text(c, "TOP 5 DA PISTA", rx + 22 * s, 945 * s, 32 * s, 0xFFFFFFFF, bold, Paint.Align.LEFT);
            // Shown both before the rank event arrives and when it sends no entries.
            if (top == null || top.length() == 0) {
                text(c, "Ainda sem tempos nesta pista.", rx, 1000 * s, 28 * s, 0xFFAAAAAA, reg, Paint.Align.LEFT);
            } else {
                for (int i = 0; i < top.length() && i < 5; i++) {
                    JSONObject e = top.optJSONObject(i);
                    // Non-object entries are skipped but still use up one of the 5 slots and their
                    // row position.
                    if (e == null) continue;
                    float ry = 995 * s + i * 38 * s;
                    boolean mineTop = e.optInt("id") == mineAcc;
                    // Even rows get the zebra band; the racer's own row is always banded, in its
                    // own color.
                    if (i % 2 == 0 || mineTop)                   // linhas zebradas; a do piloto sempre destacada
                        round(c, rx - 6 * s, ry - 28 * s, rx + 1080 * s, ry + 9 * s, 4 * s,
                                mineTop ? 0x55F09628 : 0x2AFFFFFF);
                    text(c, String.valueOf(i + 1), rx + 18 * s, ry, 30 * s,
                            i == 0 ? 0xFFF09628 : 0xFFFFFFFF, bold, Paint.Align.CENTER);
                    // nome + #id e veiculo em cinza
                    String nm = ellipsize(e.optString("n").replace('_', ' ') + " #" + e.optInt("id"),
                            460 * s, 28 * s);
                    text(c, nm, rx + 52 * s, ry, 28 * s, 0xFFFFFFFF, semi, Paint.Align.LEFT);
                    // The first call reads the vehicle name asset inside onDraw; later calls use
                    // the cached map.
                    String car = vehicleName(getContext(), e.optInt("v"));
                    text(c, ellipsize(car, 290 * s, 26 * s), rx + 560 * s, ry, 26 * s,
                            0xFFC8C8C8, reg, Paint.Align.LEFT);
                    text(c, time(e.optLong("t")), rx + 1070 * s, ry, 28 * s,
                            0xFFFFFFFF, semi, Paint.Align.RIGHT);
                }
            }

            // botao CONTINUAR com os segundos restantes ate fechar sozinha
            button.set(rx, 1185 * s, rx + 400 * s, 1275 * s);
            round(c, button.left, button.top, button.right, button.bottom, 12 * s, 0xFFC93D3D);
            // Whole seconds left, rounded down and never below 0; after 3.7 s it shows 12.
            int left = (int) Math.max(0, END_SECONDS - ((SystemClock.uptimeMillis() - shownAt) / 1000));
            text(c, "CONTINUAR (" + left + ")", button.centerX(), button.centerY() + 15 * s, 42 * s,
                    0xFFFFFFFF, bold, Paint.Align.CENTER);
            // Redraws four times a second so the button countdown ticks even with no new events.
            postInvalidateDelayed(250);
        }

        String ellipsize(String s, float maxW, float textPx) {
            // Same cutting rule as the live HUD version, on this view's own Paint.
            p.setTypeface(semi); p.setTextSize(textPx);
            if (p.measureText(s) <= maxW) return s;
            while (s.length() > 1 && p.measureText(s + "...") > maxW)
                s = s.substring(0, s.length() - 1);
            return s + "...";
        }

        @Override public boolean onTouchEvent(MotionEvent e) {
            if (e.getAction() == MotionEvent.ACTION_UP && button.contains(e.getX(), e.getY()))
                HypeRacha.dismissEnd();
            // Returning true eats every touch, so the game beneath gets no input while the results
            // are shown; only a release inside the button closes the screen.
            return true;
        }
    }
}
