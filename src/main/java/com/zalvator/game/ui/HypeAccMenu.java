/*
 * Builds and runs a full-screen accessory menu laid over the game's activity: a catalog read once
 * from a JSON asset fills a category-tabbed grid of thumbnails, and a footer shows the selected
 * item with equip, remove or edit actions. The view tree, catalog, caches and selection are static
 * state shared by every call, so everything must run on the UI thread, which show and close ensure
 * by posting there. Equip state is read from native code as a slot string, turned into an
 * id-to-slot map, and re-read 500 ms after each native action. Thumbnails are decoded from assets
 * on a small thread pool into an LRU cache and applied back on the main thread.
 */
package com.zalvator.game.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HypeAccMenu {
    private HypeAccMenu() {}

    /**
     * One catalog entry; nm is the key for the thumbnail asset path and the bitmap cache, name is
     * the label shown (defaults to nm), and slot is the slot passed to native equip (defaults to
     * 1).
     */
    static final class Item {
        int id; String nm; String cat; String name; int slot;
    }

    /**
     * Main-thread handler used to apply decoded bitmaps and to run the delayed equip refresh.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Three worker threads decode thumbnails, so at most three decodes run at once and the rest
     * queue.
     */
    private static final ExecutorService exec = Executors.newFixedThreadPool(3);

    private static Activity activity;
    private static FrameLayout root;
    private static GridView grid;
    private static Adapter adapter;
    private static LinearLayout tabsBox, actionsBox;
    private static TextView eqCountTv, subTv, selName, selMeta;
    private static ImageView selThumb;
    private static LruCache<String,Bitmap> cache;

    /**
     * ALL and CATS hold the whole catalog and are filled only by loadCatalog; shown is the
     * filtered subset the grid adapter reads, rebuilt by rebuildList.
     */
    private static final List<Item> ALL = new ArrayList<>();
    private static final List<String> CATS = new ArrayList<>();
    private static final List<Item> shown = new ArrayList<>();
    /**
     * Maps accessory id to the slot it is equipped in; an id equipped in two slots keeps only the
     * last slot parsed.
     */
    private static final HashMap<Integer,Integer> equippedSlot = new HashMap<>();

    /**
     * activeCat picks the category tab and eqView switches the grid to equipped items instead; the
     * two are exclusive in what rebuildList shows.
     */
    private static String activeCat = null;
    private static boolean eqView = false;
    private static Item selected = null;
    /**
     * Volatile so a read from another thread sees the latest open or close.
     */
    public static volatile boolean isShowing = false;

    /**
     * Colour values as signed ARGB ints, passed straight to setColor, setStroke and setTextColor.
     */
    private static final int PANEL = -233565164;
    private static final int GREEN = -8396662;
    private static final int RED = -3588803;
    private static final int TILE = 672930844;
    private static final int STROKE = 1174405119;
    private static final int SUB = -1711276033;
    private static final int WHITE = -1;
    private static final int DARK = -434562784;

    /**
     * Converts dp to pixels by truncation; with density 2.75, dp(14) gives 38.5 and returns 38.
     * Needs activity set first.
     */
    private static int dp(float v){ return (int)(v * activity.getResources().getDisplayMetrics().density); }

    /**
     * Entry point callable from any thread; all view work is posted to the activity's UI thread.
     */
    public static void show(final Activity act) {
        act.runOnUiThread(new Runnable() { @Override public void run(){ open(act); } });
    }

    /**
     * Implemented in native code; nativeAction takes kind 0 to equip, 1 to remove and 2 to edit,
     * as used below, and nativeSlots returns the comma-separated slot list parsed by
     * refreshEquipped.
     */
    private static native void nativeEdit(int slotId);
    private static native void nativeAction(int kind, int slot, int rId);
    private static native String nativeSlots();

    /**
     * The order matters: equip state is refreshed before the tabs, grid and footer are drawn, so
     * tiles and the equipped count reflect native state on the first frame.
     */
    private static void open(Activity act) {
        activity = act;
        // Cache budget is 14<<20 = 14680064 bytes measured by getByteCount; a 256x256 ARGB_8888
        // bitmap takes 262144 bytes, so about 56 of that size fit before the oldest are evicted.
        if (cache == null) cache = new LruCache<String,Bitmap>(14<<20){
            @Override protected int sizeOf(String k, Bitmap v){ return v.getByteCount(); }
        };
        // The catalog is parsed only while ALL is empty, so a failed or empty load is retried on
        // the next open.
        if (ALL.isEmpty()) {
            loadCatalog(act);
            // Tabs and counts come from the catalog, so a fresh load rebuilds the view tree.
            if (root != null && root.getParent() instanceof ViewGroup) ((ViewGroup) root.getParent()).removeView(root);
            root = null;
        }
        ensureBuilt(act);
        isShowing = true;
        eqView = false;
        // Only the first open picks a tab; later opens keep the category last chosen.
        if (activeCat == null && !CATS.isEmpty()) activeCat = CATS.get(0);
        hideGameHud();
        refreshEquipped();
        syncTabs();
        rebuildList();
        updateFooter();
        root.setVisibility(View.VISIBLE);
        root.bringToFront();
    }

    public static void close() { close(true); }
    /**
     * Runs on the UI thread and does nothing if the menu was never opened; restoreHud false leaves
     * the game HUD hidden, as edit requires.
     */
    private static void close(final boolean restoreHud) {
        final Activity a = activity;
        if (a == null) return;
        a.runOnUiThread(new Runnable() { @Override public void run(){
            isShowing = false;
            if (root != null) root.setVisibility(View.GONE);
            if (restoreHud) showGameHud();
        }});
    }

    /**
     * Reads the whole asset into one buffer sized by available(), decodes it as UTF-8 and fills
     * ALL then CATS. Any exception is swallowed, leaving the items parsed so far in ALL and
     * possibly no categories.
     */
    private static void loadCatalog(Activity act) {
        ALL.clear(); CATS.clear();
        try {
            InputStream in = act.getAssets().open("accessories/store_catalog.json");
            // The read loop stops when read returns 0 or -1, and only off bytes are decoded, so a
            // short read never feeds stale buffer bytes to the parser.
            byte[] buf = new byte[in.available()]; int off = 0, n;
            while ((n = in.read(buf, off, buf.length - off)) > 0) off += n;
            in.close();
            JSONObject root = new JSONObject(new String(buf, 0, off, "UTF-8"));
            JSONArray it = root.getJSONArray("items");
            for (int i = 0; i < it.length(); i++) {
                JSONObject o = it.getJSONObject(i);
                Item x = new Item();
                x.id = o.getInt("id"); x.nm = o.getString("nm");
                // id, nm and cat are required and throw if absent, ending the load at that item;
                // name and slot fall back to nm and 1.
                x.cat = o.getString("cat"); x.name = o.optString("name", x.nm);
                x.slot = o.optInt("slot", 1);
                ALL.add(x);
            }
            JSONArray cats = root.getJSONArray("cats");
            for (int i = 0; i < cats.length(); i++) CATS.add(cats.getString(i));
        } catch (Throwable ignored) {}
    }

    /**
     * Linear count over ALL, used for the number printed on each tab.
     */
    private static int countCat(String cat){
        int n = 0; for (Item x : ALL) if (x.cat.equals(cat)) n++; return n;
    }

    /**
     * Rebuilds equippedSlot from native state; for "2:105,3:0" the map becomes {105=2}, since id 0
     * is skipped. If nativeSlots throws, s stays "" and splits to one empty part, leaving the map
     * empty; a null return also leaves it empty.
     */
    private static void refreshEquipped(){
        equippedSlot.clear();
        String s = ""; try { s = nativeSlots(); } catch (Throwable ignored) {}
        if (s == null) return;
        // entries are "slot:accessoryId", mapped as accessoryId -> slot
        for (String part : s.split(",")){
            // Parts with no colon are skipped, and a non-numeric slot or id is dropped by the
            // catch below without stopping the loop.
            String[] kv = part.split(":"); if (kv.length < 2) continue;
            try {
                int sl  = Integer.parseInt(kv[0].trim());
                int aid = Integer.parseInt(kv[1].trim());
                if (aid > 0) equippedSlot.put(aid, sl);
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Null-safe check used by the footer to choose between EDITAR and REMOVER or EQUIPAR.
     */
    private static boolean isEquipped(Item x){ return x != null && equippedSlot.containsKey(x.id); }

    /**
     * Filters ALL in catalog order, so the grid order never depends on the native slot order;
     * equipped ids absent from the catalog are not shown. Scrolls back to the top after each
     * rebuild.
     */
    private static void rebuildList(){
        shown.clear();
        if (eqView) {
            for (Item x : ALL) if (equippedSlot.containsKey(x.id)) shown.add(x);
        } else {
            for (Item x : ALL) if (x.cat.equals(activeCat)) shown.add(x);
        }
        if (adapter != null) adapter.notifyDataSetChanged();
        if (grid != null) grid.setSelection(0);
    }

    /**
     * Re-reads native state 500 ms after an action, and only if the menu is still open. In the
     * equipped view the list itself is rebuilt so removed items drop out; otherwise only the tiles
     * are redrawn.
     */
    private static void refreshSoon(){
        handler.postDelayed(new Runnable() { @Override public void run(){
            if (!isShowing) return;
            refreshEquipped();
            if (eqView) rebuildList(); else if (adapter != null) adapter.notifyDataSetChanged();
            updateEqCount();
            updateFooter();
        }}, 500);
    }

    /**
     * Equips into the item's own catalog slot.
     */
    private static void equip(Item x){
        if (x == null) return;
        nativeAction(0, x.slot, x.id);
        refreshSoon();
    }
    /**
     * Removes from the slot the item is actually in, falling back to its catalog slot when it is
     * not in the map; the id argument is 0 for removal.
     */
    private static void remove(Item x){
        if (x == null) return;
        Integer sl = equippedSlot.get(x.id);
        nativeAction(1, sl != null ? sl : x.slot, 0);
        refreshSoon();
    }
    /**
     * Only an equipped item can be edited; the menu then closes without restoring the HUD.
     */
    private static void edit(Item x){
        if (x == null) return;
        Integer slot = equippedSlot.get(x.id);
        if (slot == null) return;
        try { nativeAction(2, slot, 0); } catch (Throwable ignored) {}
        close(false);
    }

    /**
     * Builds the view tree once and attaches it to the activity content; later calls return early
     * while root exists. The tree starts hidden and open makes it visible.
     */
    private static void ensureBuilt(final Activity act) {
        if (root != null && root.getContext() == act) return;
        activity = act;

        root = new FrameLayout(act);
        // A clickable root consumes touches so they do not reach the views beneath the overlay.
        root.setClickable(true);
        root.setBackgroundColor(0xC8000000);

        LinearLayout box = new LinearLayout(act);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(14), dp(12), dp(14), dp(12));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(PANEL); bg.setCornerRadius(dp(3));
        bg.setStroke(dp(1), STROKE);
        box.setBackground(bg);

        LinearLayout head = new LinearLayout(act);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);

        View accent = new View(act);
        GradientDrawable ac = new GradientDrawable();
        ac.setColor(RED); ac.setCornerRadius(dp(2));
        accent.setBackground(ac);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(4), dp(30));
        lp.setMarginEnd(dp(10));
        head.addView(accent, lp);

        LinearLayout titles = new LinearLayout(act);
        titles.setOrientation(LinearLayout.VERTICAL);
        TextView t = new TextView(act);
        t.setText("ACESSORIOS"); t.setTextColor(WHITE);
        t.setTypeface(Typeface.create("sans-serif-black", Typeface.BOLD));
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16); t.setLetterSpacing(0.08f);
        titles.addView(t);
        subTv = new TextView(act);
        // The item count and each tab's count are computed once here at build time from the
        // catalog loaded before it.
        subTv.setText(ALL.size() + " itens - toque para equipar");
        subTv.setTextColor(SUB); subTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.5f);
        titles.addView(subTv);
        head.addView(titles, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        eqCountTv = pill("Equipados 0", GREEN, 0x30000000);
        eqCountTv.setOnClickListener(new View.OnClickListener() {
            // Switches to the equipped view and clears the selection, so the footer falls back to
            // its empty state.
            @Override public void onClick(View v){ eqView = true; syncTabs(); rebuildList(); selected = null; updateFooter(); }
        });
        LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pl.setMarginEnd(dp(8));
        head.addView(eqCountTv, pl);

        TextView close = new TextView(act);
        close.setTextColor(WHITE); close.setGravity(Gravity.CENTER);
        HypeGlyph.set(close, "close", WHITE, 0.5f);
        close.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        GradientDrawable cbg = new GradientDrawable();
        cbg.setColor(DARK); cbg.setCornerRadius(dp(2));
        cbg.setStroke(dp(1), STROKE);
        close.setBackground(cbg);
        close.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v){ close(true); }
        });
        head.addView(close, new LinearLayout.LayoutParams(dp(34), dp(34)));

        box.addView(head, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        HorizontalScrollView scroll = new HorizontalScrollView(act);
        scroll.setHorizontalScrollBarEnabled(false);
        tabsBox = new LinearLayout(act);
        tabsBox.setOrientation(LinearLayout.HORIZONTAL);
        tabsBox.setPadding(0, dp(10), 0, dp(10));
        // One chip per category; the tag holds the category so syncTabs can find the active one.
        for (final String c : CATS) {
            TextView tab = chip(c + "  " + countCat(c));
            tab.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v){ eqView = false; activeCat = c; syncTabs(); rebuildList(); }
            });
            tab.setTag(c);
            LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tl.setMarginEnd(dp(7));
            tabsBox.addView(tab, tl);
        }
        scroll.addView(tabsBox);
        box.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        grid = new GridView(act);
        // GridView fits (width + spacing) / (92dp + spacing) columns, then stretches them; a 400dp
        // width gives 408 / 100 = 4 columns.
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth(dp(92));
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        grid.setHorizontalSpacing(dp(8)); grid.setVerticalSpacing(dp(8));
        grid.setPadding(dp(2), dp(4), dp(2), dp(4));
        grid.setClipToPadding(false);
        grid.setVerticalScrollBarEnabled(false);
        adapter = new Adapter();
        grid.setAdapter(adapter);
        // Zero height with weight 1 lets the grid take whatever height the header and footer
        // leave.
        box.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout foot = new LinearLayout(act);
        foot.setOrientation(LinearLayout.HORIZONTAL);
        foot.setGravity(Gravity.CENTER_VERTICAL);
        foot.setPadding(0, dp(10), 0, 0);

        selThumb = new ImageView(act);
        selThumb.setScaleType(ImageView.ScaleType.FIT_CENTER);
        GradientDrawable tb = new GradientDrawable();
        tb.setColor(TILE); tb.setCornerRadius(dp(2));
        tb.setStroke(dp(1), STROKE); selThumb.setBackground(tb);
        LinearLayout.LayoutParams til = new LinearLayout.LayoutParams(dp(46), dp(46));
        til.setMarginEnd(dp(10));
        foot.addView(selThumb, til);

        LinearLayout meta = new LinearLayout(act);
        meta.setOrientation(LinearLayout.VERTICAL);
        selName = new TextView(act);
        selName.setTextColor(WHITE); selName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        selName.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        selName.setSingleLine(true);
        meta.addView(selName);
        selMeta = new TextView(act);
        selMeta.setTextColor(SUB); selMeta.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.5f);
        meta.addView(selMeta);
        foot.addView(meta, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        actionsBox = new LinearLayout(act);
        actionsBox.setOrientation(LinearLayout.HORIZONTAL);
        foot.addView(actionsBox, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        box.addView(foot, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        FrameLayout.LayoutParams bl = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        bl.setMargins(dp(22), dp(14), dp(22), dp(14));
        root.addView(box, bl);
        // Added on top of the activity's existing content rather than replacing it.
        act.addContentView(root, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.setVisibility(View.GONE);
    }

    /**
     * Highlights the active category chip, and none of them in the equipped view, where the
     * equipped pill is filled instead. Assumes ensureBuilt has run, since eqCountTv is used
     * without a null check.
     */
    private static void syncTabs(){
        if (tabsBox == null) return;
        for (int i = 0; i < tabsBox.getChildCount(); i++) {
            TextView c = (TextView) tabsBox.getChildAt(i);
            styleChip(c, !eqView && c.getTag() != null && c.getTag().equals(activeCat));
        }
        boolean eq = eqView;
        GradientDrawable p = new GradientDrawable();
        p.setColor(eq ? GREEN : 0x20000000);
        p.setCornerRadius(dp(18));
        p.setStroke(dp(1), eq ? GREEN : 0x59000000);
        eqCountTv.setBackground(p);
        eqCountTv.setTextColor(eq ? 0xFF08210E : GREEN);
    }

    /**
     * Counts every equipped id in the map, including ids not in the catalog, so it can exceed the
     * number of tiles shown.
     */
    private static void updateEqCount(){
        if (eqCountTv != null) eqCountTv.setText("Equipados " + equippedSlot.size());
    }

    /**
     * Redraws all tiles so the old selection loses its outline and the new one gains it.
     */
    private static void select(Item x){
        selected = x;
        if (adapter != null) adapter.notifyDataSetChanged();
        updateFooter();
    }

    /**
     * Always refreshes the count first, even before the footer views exist.
     */
    private static void updateFooter(){
        updateEqCount();
        if (selName == null) return;
        if (selected == null) {
            selThumb.setImageBitmap(null);
            selName.setText("Nenhum selecionado");
            selName.setTextColor(SUB);
            selMeta.setText("Toque num acessorio da grade");
            actionsBox.removeAllViews();
            // With nothing selected a dimmed EQUIPAR with no tap handler keeps the footer layout
            // stable.
            actionsBox.addView(button("EQUIPAR", true, false, null));
            return;
        }
        selName.setTextColor(WHITE);
        selName.setText(selected.name);
        selMeta.setText(selected.cat + " - #" + selected.id);
        loadThumbInto(selThumb, selected.nm);

        actionsBox.removeAllViews();
        if (isEquipped(selected)) {
            // The runnables read selected when tapped, not when built, so they act on whatever
            // item is selected at that moment.
            actionsBox.addView(button("EDITAR", true, true, new Runnable() { @Override public void run(){ edit(selected); } }));
            actionsBox.addView(button("REMOVER", false, true, new Runnable() { @Override public void run(){ remove(selected); } }));
        } else {
            actionsBox.addView(button("EQUIPAR", true, true, new Runnable() { @Override public void run(){ equip(selected); } }));
        }
    }

    /**
     * Loads accessories/render/<nm>.webp; any missing asset or decode failure yields null, which
     * leaves the view blank.
     */
    private static Bitmap decodeThumb(String nm){
        try {
            InputStream in = activity.getAssets().open("accessories/render/" + nm + ".webp");
            Bitmap b = BitmapFactory.decodeStream(in);
            in.close();
            return b;
        } catch (Throwable t){ return null; }
    }

    /**
     * Cache hit sets the bitmap at once; a miss clears the view and decodes in the background.
     */
    private static void loadThumbInto(final ImageView iv, final String nm){
        // The tag records which image this view wants, so a late decode for an earlier item is
        // ignored below.
        iv.setTag(nm);
        Bitmap hit = cache.get(nm);
        if (hit != null) { iv.setImageBitmap(hit); return; }
        iv.setImageBitmap(null);
        exec.submit(new Runnable() { @Override public void run(){
            final Bitmap b = decodeThumb(nm);
            if (b != null) cache.put(nm, b);
            handler.post(new Runnable() { @Override public void run(){
                // Applied only if the view still wants this image; a null bitmap from a failed
                // decode still clears it.
                if (nm.equals(iv.getTag())) iv.setImageBitmap(b);
            }});
        }});
    }

    /**
     * Category tab chip, styled inactive until syncTabs marks the active one.
     */
    private static TextView chip(String text){
        TextView v = new TextView(activity);
        v.setText(text); v.setGravity(Gravity.CENTER);
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f);
        v.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        v.setPadding(dp(13), dp(7), dp(13), dp(7));
        styleChip(v, false);
        return v;
    }

    /**
     * Builds a fresh drawable each call, since views must not share one mutable background.
     */
    private static void styleChip(TextView v, boolean active){
        GradientDrawable g = new GradientDrawable();
        g.setColor(active ? RED : DARK);
        g.setCornerRadius(dp(18));
        g.setStroke(dp(1), active ? RED : STROKE);
        v.setBackground(g);
        v.setTextColor(active ? WHITE : SUB);
    }

    /**
     * Rounded badge; fg sets the text colour and bg the fill.
     */
    private static TextView pill(String text, int fg, int bg){
        TextView v = new TextView(activity);
        v.setText(text); v.setTextColor(fg); v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        v.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        v.setPadding(dp(11), dp(7), dp(11), dp(7));
        GradientDrawable g = new GradientDrawable();
        g.setColor(bg); g.setCornerRadius(dp(18)); g.setStroke(dp(1), 0x59000000);
        v.setBackground(g);
        return v;
    }

    /**
     * def chooses the filled look over the dark one; a disabled button is drawn at 40% alpha and
     * gets no click listener.
     */
    private static TextView button(String text, boolean def, boolean enabled, final Runnable onTap){
        TextView v = new TextView(activity);
        v.setText(text); v.setTextColor(WHITE);
        v.setGravity(Gravity.CENTER);
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        v.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        v.setLetterSpacing(0.04f);
        v.setPadding(dp(18), dp(10), dp(18), dp(10));
        GradientDrawable g = new GradientDrawable();
        g.setColor(def ? RED : DARK); g.setCornerRadius(dp(2));
        g.setStroke(dp(1), def ? RED : STROKE);
        v.setAlpha(enabled ? 1f : 0.4f);
        v.setBackground(g);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMarginStart(dp(8));
        v.setLayoutParams(lp);
        if (enabled && onTap != null) {
            v.setOnClickListener(new View.OnClickListener() {
                // Any exception from the action is swallowed so a failed tap leaves the menu open.
                @Override public void onClick(View x){ try { onTap.run(); } catch (Throwable e) {} }
            });
        }
        return v;
    }

    /**
     * Per-cell view references kept in the cell's tag to avoid lookups on reuse.
     */
    private static final class Holder { ImageView img; TextView name; }

    /**
     * Reads the shared shown list directly, so every change to shown must be followed by
     * notifyDataSetChanged on the UI thread.
     */
    private static final class Adapter extends BaseAdapter {
        @Override public int getCount(){ return shown.size(); }
        @Override public Object getItem(int p){ return shown.get(p); }
        @Override public long getItemId(int p){ return p; }

        /**
         * Recycled cells keep their Holder; new ones are built with an 84dp image above a one-line
         * label.
         */
        @Override public View getView(int pos, View conv, ViewGroup parent){
            final Holder h;
            if (conv == null) {
                LinearLayout cell = new LinearLayout(activity);
                cell.setOrientation(LinearLayout.VERTICAL); cell.setGravity(Gravity.CENTER_HORIZONTAL);
                ImageView img = new ImageView(activity);
                img.setScaleType(ImageView.ScaleType.FIT_CENTER);
                img.setPadding(dp(6), dp(6), dp(6), dp(2));
                cell.addView(img, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(84)));
                TextView name = new TextView(activity);
                name.setTextColor(0xFFE9E9E9); name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9.5f);
                name.setGravity(Gravity.CENTER); name.setSingleLine(true);
                name.setPadding(dp(3), 0, dp(3), dp(6));
                cell.addView(name, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                h = new Holder(); h.img = img; h.name = name;
                cell.setTag(h); conv = cell;
            } else { h = (Holder) conv.getTag(); }

            final Item x = shown.get(pos);
            h.name.setText(x.name);

            // Selection is matched by id rather than by reference.
            boolean sel = selected != null && selected.id == x.id;
            boolean eqd = equippedSlot.containsKey(x.id);
            GradientDrawable tile = new GradientDrawable();
            tile.setColor(TILE); tile.setCornerRadius(dp(11));
            // Selected tiles get a 2dp outline; equipped tiles get a tinted 1dp one; the rest keep
            // the default stroke.
            tile.setStroke(dp(sel ? 2 : 1), sel ? RED : (eqd ? 0x807FE08A : STROKE));
            conv.setBackground(tile);

            // Same tag-guarded loading as loadThumbInto, so a recycled cell never shows a bitmap
            // decoded for its previous item.
            h.img.setTag(x.nm);
            Bitmap hit = cache.get(x.nm);
            if (hit != null) h.img.setImageBitmap(hit);
            else {
                h.img.setImageBitmap(null);
                final String nm = x.nm; final ImageView iv = h.img;
                exec.submit(new Runnable() { @Override public void run(){
                    final Bitmap b = decodeThumb(nm);
                    if (b != null) cache.put(nm, b);
                    handler.post(new Runnable() { @Override public void run(){
                        if (nm.equals(iv.getTag())) iv.setImageBitmap(b);
                    }});
                }});
            }
            // The listener is replaced on every bind so a reused cell selects its current item.
            conv.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v){ select(x); }
            });
            return conv;
        }
    }

    /**
     * Each call has its own try so one failing HUD piece does not stop the others from hiding.
     */
    private static void hideGameHud(){
        try { HypeBigMap.close(); } catch (Throwable ignored) {}
        try { HypeStatusHud.hide(); } catch (Throwable ignored) {}
        try { HypeHudButtons.hide(); } catch (Throwable ignored) {}
        try { HypeLockButton.setForceHidden(true); } catch (Throwable ignored) {}
        try { HypeTopHud.hide(); } catch (Throwable ignored) {}
        try { HypeLogo.hide(); } catch (Throwable ignored) {}
        try { HypePrimeirosPassos.hide(); } catch (Throwable ignored) {}
        try { HypeSeatbeltHud.setHidden(true); } catch (Throwable ignored) {}
        try { HypeRadarV.hide(); } catch (Throwable ignored) {}
    }

    /**
     * Mirrors hideGameHud except that HypeBigMap is not reopened.
     */
    private static void showGameHud(){
        try { HypeStatusHud.show(); } catch (Throwable ignored) {}
        try { HypeHudButtons.show(); } catch (Throwable ignored) {}
        try { HypeLockButton.setForceHidden(false); } catch (Throwable ignored) {}
        try { HypeTopHud.show(); } catch (Throwable ignored) {}
        try { HypeLogo.show(); } catch (Throwable ignored) {}
        try { HypePrimeirosPassos.show(); } catch (Throwable ignored) {}
        try { HypeSeatbeltHud.setHidden(false); } catch (Throwable ignored) {}
        try { HypeRadarV.show(); } catch (Throwable ignored) {}
    }
}
