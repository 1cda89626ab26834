/*
 * Shows a fullscreen map overlay with a legend sidebar, waypoint marking and a teleport
 * confirmation, all held in static state. init must run first: it stores the Activity, opens the
 * legend-visibility preferences and loads the font. open then builds the view tree on the UI
 * thread the first time and afterwards only toggles its visibility. Server legend JSON becomes
 * Blip objects, which are merged with keyed dynamic blips into flat x, y, sprite arrays for the
 * map view and the native radar. Per-name visibility flags filter only the map copy. A map tap
 * marks a waypoint and shows a confirm panel, and confirming teleports natively and closes the
 * map.
 */
package com.zalvator.game.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fullscreen map panel with a legend sidebar, waypoint marking and an
 * admin teleport confirmation.
 */
public final class HypeBigMap {
    /**
     * Set on the calling thread before any UI work is posted, so a second open() that arrives
     * before the runnable runs returns early; the runnable resets it to false if the map became
     * blocked in between.
     */
    public static boolean isShowing = false;

    /**
     * Stored by init; root and map are created lazily by build on the first open and kept, only
     * hidden, across closes.
     */
    private static Activity activity;
    private static FrameLayout root;
    private static HypeMapView map;

    // Legend sidebar
    private static LinearLayout legendContainer;
    /**
     * Created once by buildLegend and reused; later rebuilds only replace its entries.
     */
    private static HypeMapLegendPanel legendPanel;

    // Confirm panel for map teleport
    private static LinearLayout confirmPanel;
    private static TextView adminTpToggle;
    /**
     * Last point passed to requestTeleport, read by the confirm panel's yes button; no height is
     * stored, so teleport always uses a fixed z of 30.
     */
    private static float pendingTpX, pendingTpY;


    // Legend blips, replaced on every setLegend() call.
    private static final List<Blip> blips = new ArrayList<>();
    private static final Blip[] localPoliceBlips = new Blip[0];
    // Dynamic blips keyed by id, so a new position replaces the old one.
    private static final HashMap<String, Integer> navIndex = new HashMap<>();
    /**
     * Guards dynBlips; the LinkedHashMap keeps first-insertion order, and put on an existing key
     * keeps the entry in its old position.
     */
    private static final Object dynLock = new Object();
    private static final LinkedHashMap<String, float[]> dynBlips = new LinkedHashMap<>();
    /**
     * Null until init runs; until then isLegendIconVisible falls back to the blip's own hidden
     * flag.
     */
    private static SharedPreferences legendVisibility;

    private HypeBigMap() {}

    /**
     * The stored flag is keyed by name, so all blips that share a name share one switch; with no
     * stored value the default is the opposite of hidden, e.g. a hidden blip is off until the user
     * turns it on.
     */
    private static boolean isLegendIconVisible(String name, boolean hidden) {
        SharedPreferences prefs = legendVisibility;
        return prefs == null ? !hidden : prefs.getBoolean(name, !hidden);
    }

    /**
     * The list is copied under its lock so callers can iterate without holding it while setLegend
     * swaps the contents.
     */
    private static List<Blip> blipSnapshot() {
        synchronized (blips) {
            return new ArrayList<>(blips);
        }
    }

    /** Snapshot of the legend places as {name, x, y}. */
    public static List<Object[]> legendPlaces() {
        // Coordinates are autoboxed into Float objects; a runtime failure yields whatever was
        // collected so far, possibly an empty list.
        List<Object[]> out = new ArrayList<>();
        try {
            for (Blip b : blipSnapshot()) out.add(new Object[]{b.name, b.x, b.y});
        } catch (RuntimeException ignored) {}
        return out;
    }
    /**
     * Preferences are opened before blips are pushed because drawableBlips reads the visibility
     * flags while packing the map array.
     */
    public static void init(Activity a) {
        activity = a;
        legendVisibility = a.getSharedPreferences("hype_map_legend_visibility", Activity.MODE_PRIVATE);
        // Blips that arrived before init are pushed to the map now.
        if (!blipSnapshot().isEmpty()) pushBlips(false);
        // Load the Chalet font once; fall back to the system sans if it fails.
        try { chalet = Typeface.createFromAsset(a.getAssets(), "fonts/chalet.otf"); }
        catch (Throwable t) { chalet = Typeface.create("sans-serif-medium", Typeface.NORMAL); }
    }

    /**
     * Immutable legend entry; hidden keeps it off the radar and makes its map icon default to off.
     */
    private static final class Blip {
        final String name;
        final float x;   // game-unit X
        final float y;   // game-unit Y
        final int sprite;
        final boolean hidden;
        Blip(String name, float x, float y, int sprite) { this(name, x, y, sprite, false); }
        Blip(String name, float x, float y, int sprite, boolean hidden) {
            this.name = name; this.x = x; this.y = y; this.sprite = sprite; this.hidden = hidden;
        }
    }

    // ── Open / close ──────────────────────────────────────────────────────
    public static void open() {
        // Checked here and again inside the runnable, because the block may start between this
        // call and the moment the UI thread runs the posted work.
        if (HypeCustody320.isMapBlocked()) return;
        if (activity == null || isShowing) return;
        isShowing = true;
        // The native side learns the map is open before the views appear; a missing native method
        // is swallowed.
        try { BigMapBridge.nativeSetRadialOpen(true); } catch (Throwable ignored) {}
        activity.runOnUiThread(() -> {
            if (HypeCustody320.isMapBlocked()) {
                isShowing = false;
                try { BigMapBridge.nativeSetRadialOpen(false); } catch (Throwable ignored) {}
                return;
            }
            if (root == null) build(activity);
            // The overlay is added to the content view only once; later opens find it already
            // attached and just make it visible.
            if (root.getParent() == null)
                activity.addContentView(root, new FrameLayout.LayoutParams(-1, -1));
            root.setVisibility(View.VISIBLE);

            // Rebuild legend so items from setLegend() payload are current.
            buildLegend();

            // Open at a zoom capped at 0.5, centred on the world origin.
            if (map != null) {
                // Zoom scales with screen height but is capped: 1080 px gives 1080 × 0.78 / 1536 ≈
                // 0.548, capped to 0.5, while 720 px gives 0.365625.
                float earlyZ = Math.min(0.50f, activity.getResources().getDisplayMetrics().heightPixels * 0.78f / 1536f);
                map.openAt(earlyZ);
                map.centerOnWorld(0f, 0f);
            }

            // Refresh the GPS route when a waypoint is active.
            if (HypeWorldMap.hasWaypoint) HypeWorldMap.updateGpsRoute(true);
            updateMarkerButton();
            updateAdminTpToggle();
        });
    }

    public static void close() {
        // isShowing is cleared before the UI work runs, so buildLegend and refreshLegend calls
        // arriving after this point do nothing.
        if (activity == null || !isShowing) return;
        isShowing = false;
        try { BigMapBridge.nativeSetRadialOpen(false); } catch (Throwable ignored) {}
        activity.runOnUiThread(() -> {
            // Dismiss any focused keyboard before hiding so the IME
            // doesn't linger over the game after the map closes.
            if (legendPanel != null) legendPanel.hideKeyboard();
            // GONE keeps the tree attached and built, so the next open skips build and reuses
            // every view.
            if (root != null) root.setVisibility(View.GONE);
        });
    }

    // ── Build ─────────────────────────────────────────────────────────────
    private static int dp(float v) {
        // Result is truncated toward zero: at density 2.75, dp(3) is 8.25, which becomes 8 px.
        return (int)(v * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Layer 0 fills the whole button; layer 1 is pinned to the top edge with a fixed height, which
     * needs the API 23 LayerDrawable layer methods.
     */
    private static Drawable buttonBg() {
        // Dark body with a 3dp accent strip along the top.
        GradientDrawable body = new GradientDrawable();
        body.setColor(0xEE11151B);
        GradientDrawable rim = new GradientDrawable();
        rim.setColor(0xFFED536E);
        LayerDrawable ld = new LayerDrawable(
                new Drawable[]{body, rim});
        ld.setLayerGravity(1, Gravity.TOP);
        ld.setLayerHeight(1, dp(3));
        return ld;
    }

    /** Square HUD button with a bold, all-caps label. */
    private static TextView button(Activity a, String label) {
        // Each call builds its own background drawable, so a caller can replace one button's
        // background, as the yes buttons do, without affecting others.
        TextView b = new TextView(a);
        b.setText(label);
        b.setTextColor(0xFFFFFFFF);
        b.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        b.setTextSize(11f);
        b.setLetterSpacing(0.08f);
        b.setAllCaps(true);
        b.setMinHeight(dp(41));
        b.setGravity(Gravity.CENTER);
        b.setBackground(buttonBg());
        return b;
    }

    // ── Teleport + waypoint ───────────────────────────────────────────────
    /** Teleports through the native bridge and closes the map. */
    private static void teleport(float x, float y, float z) {
        // A missing or failing native call is swallowed, and the map closes either way.
        try { BigMapBridge.nativeTeleport(x, y, z); } catch (Throwable ignored) {}
        close();
    }
    /** Marks the tapped point as waypoint and asks for confirmation
     *  before teleporting there. */
    public static void requestTeleport(float x, float y) {
        // The waypoint and pending point are stored even when no Activity exists yet; only the
        // panel display depends on it.
        HypeWorldMap.markWaypoint(x, y);
        pendingTpX = x; pendingTpY = y;
        // May be called off the UI thread; hop to UI thread.
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            if (root == null) return;
            updateMarkerButton();
            // The confirm panel is built once and reused; bringToFront keeps it above views added
            // to root later, such as a mark panel.
            if (confirmPanel == null) buildConfirm(activity);
            confirmPanel.setVisibility(View.VISIBLE);
            confirmPanel.bringToFront();
        });
    }
    /** Teleporte ligado por defeito; administradores podem desligar. */
    static boolean adminTeleportEnabled() {
        // With no Activity, or when the key was never written, teleport counts as enabled.
        return activity == null || activity.getSharedPreferences("hype_map_prefs", Activity.MODE_PRIVATE)
                .getBoolean(ADMIN_TP_ENABLED, true);
    }
    private static void updateAdminTpToggle() {
        if (adminTpToggle == null) return;
        // Only admin level 3 or higher sees the toggle; the label follows the stored preference.
        adminTpToggle.setVisibility(HypeRadialMenu.adminLevel() >= 3 ? View.VISIBLE : View.GONE);
        adminTpToggle.setText(HypeLot2Text.text(activity, adminTeleportEnabled() ? "map.teleport.on" : "map.teleport.off"));
    }
    private static void updateMarkerButton() {
        // The button is null before build, so only the map redraw happens in that case.
        if (clearMarkerButton != null)
            clearMarkerButton.setVisibility(HypeWorldMap.hasWaypoint ? View.VISIBLE : View.GONE);
        if (map != null) map.invalidate();
    }
    /** Pergunta se quer marcar um lugar da legenda.
     *  Sim fixa o destino (como um tap no mapa); Não fecha. */
    private static void askMark(Activity a, Blip b) {
        // The same check runs again on yes, because another route may take the shared waypoint
        // while the panel is open.
        if (!HypeWorldMap.canTakeSharedWaypoint()) {
            HypeNotify.toast(a, HypeLot2Text.text(a, "map.finish_route"));
            return;
        }
        if (root == null) return;
        // Only one mark panel exists at a time; an earlier one is removed before a new one is
        // built.
        if (markPanel != null) root.removeView(markPanel);
        markPanel = new LinearLayout(a);
        markPanel.setOrientation(LinearLayout.VERTICAL);
        markPanel.setGravity(Gravity.CENTER_HORIZONTAL);
        markPanel.setPadding(dp(20), dp(16), dp(20), dp(14));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xF0141414);
        bg.setCornerRadius(dp(10));
        bg.setStroke(dp(1), 0x99C93D3D);
        markPanel.setBackground(bg);
        TextView q = new TextView(a);
        q.setText(HypeLot2Text.format(a, "map.mark_place", b.name));
        q.setTextColor(0xFFFFFFFF);
        q.setTypeface(chalet);
        q.setTextSize(13f);
        q.setGravity(Gravity.CENTER);
        markPanel.addView(q, new LinearLayout.LayoutParams(-2, -2));
        LinearLayout row = new LinearLayout(a);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-2, -2);
        rp.topMargin = dp(14);
        TextView yes = button(a, HypeLot2Text.text(a, "common.yes"));
        GradientDrawable yb = new GradientDrawable();
        yb.setColor(0xF0C93D3D); yb.setCornerRadius(dp(7));
        yes.setBackground(yb); yes.setTextColor(0xFF111111);
        LinearLayout.LayoutParams yp =
            new LinearLayout.LayoutParams(dp(104), dp(40));
        yp.rightMargin = dp(8); yes.setLayoutParams(yp);
        // Captures this exact panel so its buttons remove it even after markPanel points to a
        // newer panel.
        View panelRef = markPanel;
        yes.setOnClickListener(v -> {
            root.removeView(panelRef);
            if (!HypeWorldMap.canTakeSharedWaypoint()) {
                HypeNotify.toast(a, HypeLot2Text.text(a, "map.finish_route"));
                return;
            }
            HypeWorldMap.markWaypoint(b.x, b.y);
            updateMarkerButton();
        });
        row.addView(yes);
        TextView nay = button(a, HypeLot2Text.text(a, "common.no"));
        nay.setLayoutParams(new LinearLayout.LayoutParams(dp(104), dp(40)));
        nay.setOnClickListener(v -> root.removeView(panelRef));
        row.addView(nay);
        markPanel.addView(row, rp);
        root.addView(markPanel, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
    }
    private static LinearLayout markPanel;
    private static TextView clearMarkerButton;

    private static Typeface chalet;

    /** Confirmation panel shown before teleporting to the pending point. */
    private static void buildConfirm(Activity a) {
        // Requires root to exist; it is added hidden, and requestTeleport makes it visible.
        confirmPanel = new LinearLayout(a);
        confirmPanel.setOrientation(LinearLayout.VERTICAL);
        confirmPanel.setGravity(Gravity.CENTER_HORIZONTAL);
        confirmPanel.setPadding(dp(20), dp(16), dp(20), dp(14));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xF0141414);
        bg.setCornerRadius(dp(10));
        bg.setStroke(dp(1), 0x99C93D3D);
        confirmPanel.setBackground(bg);
        TextView q = new TextView(a);
        q.setText(HypeLot2Text.text(a, "map.teleport.confirm"));
        q.setTextColor(0xFFFFFFFF);
        q.setTypeface(chalet);
        q.setTextSize(13f);
        q.setGravity(Gravity.CENTER);
        confirmPanel.addView(q, new LinearLayout.LayoutParams(-2, -2));
        LinearLayout row = new LinearLayout(a);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-2, -2);
        rp.topMargin = dp(14);
        TextView yes = button(a, HypeLot2Text.text(a, "common.yes"));
        GradientDrawable yb = new GradientDrawable();
        yb.setColor(0xF0C93D3D); yb.setCornerRadius(dp(7));
        yes.setBackground(yb); yes.setTextColor(0xFF111111);
        LinearLayout.LayoutParams yp =
            new LinearLayout.LayoutParams(dp(104), dp(40));
        yp.rightMargin = dp(8); yes.setLayoutParams(yp);
        yes.setOnClickListener(v -> {
            confirmPanel.setVisibility(View.GONE);
            // The height is fixed at 30; teleport also closes the whole map.
            teleport(pendingTpX, pendingTpY, 30.0f);
        });
        row.addView(yes);
        TextView nay = button(a, HypeLot2Text.text(a, "common.no"));
        nay.setLayoutParams(new LinearLayout.LayoutParams(dp(104), dp(40)));
        nay.setOnClickListener(v -> confirmPanel.setVisibility(View.GONE));
        row.addView(nay);
        confirmPanel.addView(row, rp);
        confirmPanel.setVisibility(View.GONE);
        root.addView(confirmPanel, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
    }

    // ── Blip list ──────────────────────────────────────────────────────────
    /** Called when a legend payload arrives from the server. */
    public static void setLegend(String jsonStr) {
        // Parsing rules: at most 512 array items are read; an item is skipped when its name
        // exceeds 96 chars, a coordinate is non-finite or beyond ±6000, or the sprite is outside
        // 0..2048. For example, {"n":"Bank","x":100,"y":-200,"s":500,"h":1} becomes a hidden Blip,
        // and a missing name or sprite defaults to "Local" or 1.
        try {
            JSONObject root = new JSONObject(jsonStr);
            JSONArray arr = root.optJSONArray("b");
            List<Blip> parsed = new ArrayList<>();
            int count = arr != null ? arr.length() : 0;
            for (int i = 0; i < count && i < 512; i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                String name = o.optString("n", "Local");
                float x = (float) o.optDouble("x", 0);
                float y = (float) o.optDouble("y", 0);
                int sprite = o.optInt("s", 1);
                if (name.length() > 96 || !Float.isFinite(x) || !Float.isFinite(y)
                    || Math.abs(x) > 6000f || Math.abs(y) > 6000f
                    || sprite < 0 || sprite > 2048) continue;
                parsed.add(new Blip(name, x, y, sprite, o.optInt("h", 0) == 1));
            }
            // Add the local police blips unless the server already sent one
            // with the same sprite at the same spot.
            for (Blip local : localPoliceBlips) {
                boolean duplicate = false;
                for (Blip existing : parsed) {
                    if (existing.sprite == local.sprite
                            && Math.abs(existing.x - local.x) < 10.0f
                            && Math.abs(existing.y - local.y) < 10.0f) {
                        duplicate = true;
                        break;
                    }
                }
                if (!duplicate) parsed.add(local);
            }
            // The old list is swapped only after parsing succeeds, so a malformed payload leaves
            // the previous blips in place, and readers see either the whole old list or the whole
            // new one.
            synchronized (blips) {
                blips.clear();
                blips.addAll(parsed);
            }
            // Push to both the map and the radar.
            pushBlips(true);
        } catch (Throwable ignored) {}
        // Runs even when parsing threw, so the legend is redrawn from whatever list is current.
        if (activity != null) activity.runOnUiThread(HypeBigMap::buildLegend);
    }

    /** Adds or replaces the dynamic blip with this key and pushes it to
     *  the map and the radar. */
    public static void setDynamicBlip(String mdc, float x, float y, int sprite) {
        // The sprite is stored as a float next to the coordinates so the triple can be copied
        // straight into the packed arrays.
        synchronized (dynLock) {
            dynBlips.put(mdc, new float[]{ x, y, sprite });
        }
        pushBlips(true);
    }

    /** Removes a dynamic blip; pushes only if it existed. */
    public static void removeDynamicBlip(String mdc) {
        boolean removed;
        // Pushes only when the key existed, so removing an unknown id causes no map or native
        // call.
        synchronized (dynLock) { removed = dynBlips.remove(mdc) != null; }
        if (removed) pushBlips(true);
    }

    /** Packs blips as x, y, sprite triples. The radar skips hidden blips;
     *  the map skips blips whose icon was switched off in the legend.
     *  Dynamic blips are always included. */
    private static float[] drawableBlips(List<Blip> active, boolean radarOnly) {
        synchronized (dynLock) {
            // The array is sized for the worst case and trimmed at the end: 3 legend blips with
            // one filtered out plus 2 dynamic blips allocate 15 slots and return 12. dynLock is
            // held so the dynamic map cannot change while it is being copied.
            float[] out = new float[(active.size() + dynBlips.size()) * 3];
            int n = 0;
            for (Blip b : active) {
                final boolean visible = radarOnly ? !b.hidden : isLegendIconVisible(b.name, b.hidden);
                if (!visible) continue;
                out[n++] = b.x;
                out[n++] = b.y;
                out[n++] = b.sprite;
            }
            for (float[] dyn : dynBlips.values()) {   // dynamic blips
                System.arraycopy(dyn, 0, out, n, 3);
                n += 3;
            }
            return Arrays.copyOf(out, n);
        }
    }

    /** Pushes blips to the map view and, if asked, to the native radar. */
    private static void pushBlips(boolean alsoRadar) {
        // One snapshot feeds both arrays, so the map and the radar are built from the same legend
        // list.
        List<Blip> active = blipSnapshot();
        // setBlips is static, so blips pushed before the map view exists, as from init, are still
        // kept by HypeMapView.
        HypeMapView.setBlips(drawableBlips(active, false));   // full map
        if (map != null) map.postInvalidate();
        if (alsoRadar) {
            // The radar array ignores the user's legend switches and filters only on the server's
            // hidden flag.
            try { BigMapBridge.nativeSetRadarBlips(drawableBlips(active, true)); } catch (Throwable ignored) {}
        }
    }

    /** Rebuilds the legend if the map is showing. */
    static void refreshLegend() {
        // Does nothing while the map is closed; open rebuilds the legend anyway.
        if (activity != null && isShowing) activity.runOnUiThread(HypeBigMap::buildLegend);
    }

    /** Recria a legenda mantendo o MESMO painel. */
    private static void buildLegend() {
        // Needs build to have created the container and the map to be showing; otherwise the call
        // is dropped.
        if (legendContainer == null || activity == null || !isShowing) return;
        if (legendPanel == null) {
            legendPanel = new HypeMapLegendPanel(activity, new HypeMapLegendPanel.Listener() {
                @Override public void focus(HypeMapLegendPanel.Entry e) {
                    if (map != null) {
                        // Raises the zoom to at least 1.35 before centring on the entry.
                        map.zoomToAtLeast(1.35f);
                        map.centerOnWorld(e.x, e.y);
                    }
                    // Oculto → pergunta se quer marcar; visível → só focaliza.
                    if (e.hidden) askMark(activity, new Blip(e.name, e.x, e.y, e.sprite, true));
                }
                @Override public void player() {
                    if (map != null) {
                        map.zoomToAtLeast(1.35f);
                        map.centerOnPlayer();
                    }
                }
                @Override public boolean iconVisible(HypeMapLegendPanel.Entry e) {
                    return isLegendIconVisible(e.name, e.hidden);
                }
                // Only the map array is re-pushed, since the radar does not depend on these
                // switches; apply writes the flag asynchronously.
                @Override public void setIconsVisible(String name, boolean visible) {
                    if (legendVisibility == null) return;
                    legendVisibility.edit().putBoolean(name, visible).apply();
                    pushBlips(false);
                }
            });
            legendContainer.addView(legendPanel, new LinearLayout.LayoutParams(
                    -1, -2));
        }
        // Entradas: blips do servidor + áreas do mapa.
        List<HypeMapLegendPanel.Entry> entries = new ArrayList<>();
        for (Blip b : blipSnapshot()) {
            entries.add(new HypeMapLegendPanel.Entry(
                    b.name, b.x, b.y, b.sprite, b.hidden));
        }
        // Map areas come after the server blips in the entry list.
        entries.addAll(HypeMapView.legendAreas());
        legendPanel.setEntries(entries);
    }

    // ── Build UI ──────────────────────────────────────────────────────────
    private static void build(Activity a) {
        // A clickable root takes touches that miss its children, so taps on empty overlay space
        // don't reach the views beneath.
        root = new FrameLayout(a);
        root.setBackgroundColor(0x00000000);
        root.setClickable(true);

        map = new HypeMapView(a);
        map.setEdgePan(true);
        map.setTeleportOnTap(true);
        root.addView(map, new FrameLayout.LayoutParams(-1, -1, Gravity.TOP | Gravity.START));

        legendContainer = new LinearLayout(a);
        legendContainer.setOrientation(LinearLayout.VERTICAL);
        ScrollView sv = new ScrollView(a);
        sv.setVerticalScrollBarEnabled(false);
        // The legend is sized by its content; the ScrollView lets it scroll when it is taller than
        // the space left between the margins.
        sv.setFillViewport(false);
        sv.setPadding(0, 0, 0, 0);
        sv.addView(legendContainer);
        FrameLayout.LayoutParams legendParams = new FrameLayout.LayoutParams(dp(280), -2, Gravity.TOP | Gravity.END);
        legendParams.setMargins(0, dp(24), dp(24), dp(30));
        root.addView(sv, legendParams);
        // On the first open, isShowing is already true here, so the panel is created now; open's
        // later buildLegend call only refreshes the entries.
        buildLegend();

        // Close button, bottom left.
        TextView close = button(a, HypeLot2HudText.label(a, "Fechar"));
        close.setPadding(dp(14), dp(3), dp(14), 0);
        close.setContentDescription(HypeLot2HudText.label(a, "Fechar mapa"));
        close.setOnClickListener(c -> close());
        FrameLayout.LayoutParams closeLp =
            new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.START);
        closeLp.setMargins(dp(5), 0, 0, dp(5));
        root.addView(close, closeLp);

        adminTpToggle = button(a, "");
        adminTpToggle.setPadding(dp(14), dp(3), dp(14), 0);
        adminTpToggle.setContentDescription(HypeLot2HudText.label(a, "Ativar ou desligar o teleporte administrativo pelo mapa"));
        adminTpToggle.setOnClickListener(c -> {
            // Flips the stored value; switching teleport off also hides a confirm panel that is
            // already showing.
            boolean enabled = !adminTeleportEnabled();
            a.getSharedPreferences("hype_map_prefs", Activity.MODE_PRIVATE).edit()
                .putBoolean(ADMIN_TP_ENABLED, enabled).apply();
            if (!enabled && confirmPanel != null) confirmPanel.setVisibility(View.GONE);
            updateAdminTpToggle();
        });
        FrameLayout.LayoutParams adminLp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.START);
        adminLp.setMargins(dp(5), dp(5), 0, 0);
        root.addView(adminTpToggle, adminLp);
        updateAdminTpToggle();

        clearMarkerButton = button(a, HypeLot2HudText.label(a, "Remover marcação"));
        clearMarkerButton.setPadding(dp(14), dp(3), dp(14), 0);
        clearMarkerButton.setContentDescription(HypeLot2HudText.label(a, "Remover destino marcado"));
        clearMarkerButton.setOnClickListener(c -> {
            // The server is told to clear the mark before the local waypoint is cleared and the
            // button is hidden.
            BigMapBridge.nativeSendChatCommand("/limparmarca");
            HypeWorldMap.clearWaypoint();
            if (confirmPanel != null) confirmPanel.setVisibility(View.GONE);
            updateMarkerButton();
        });
        FrameLayout.LayoutParams clearLp =
            new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.START);
        // The 104dp left margin places this button to the right of the close button on the same
        // bottom row.
        clearLp.setMargins(dp(104), 0, 0, dp(5));
        root.addView(clearMarkerButton, clearLp);
        updateMarkerButton();
    }

    /**
     * Key inside the hype_map_prefs file read by adminTeleportEnabled and written by the admin
     * toggle.
     */
    private static final String ADMIN_TP_ENABLED = "admin_tp_enabled";
    private static final String MAP_PREFS = "hype_map_prefs";
    private static final String LEGEND_PREFS = "hype_map_legend_visibility";

}
