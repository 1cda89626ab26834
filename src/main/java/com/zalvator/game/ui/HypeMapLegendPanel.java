/*
 * Builds a collapsible on-screen legend that lists map places grouped by name, filtered by a
 * search box and shown eight groups per page. setEntries validates and stores entries, then
 * renderRows rebuilds every row from groups(), which applies the current search text. Tapping a
 * row or its arrows calls focus, which cycles a per-name index and hands the chosen Entry to the
 * Listener. The checkbox column asks the Listener which icons are visible and forwards show or
 * hide requests to it. Every state change (search text, page, selection, entries) ends in a full
 * renderRows.
 */
package com.zalvator.game.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.LruCache;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

public final class HypeMapLegendPanel extends LinearLayout {
    private static final int PAGE_SIZE = 8;
    private static final int MAX_ENTRIES = 512;
    private static final int MAX_ICON_CACHE = 24;
    /**
     * Callbacks the panel drives: focus receives the chosen entry and player is invoked by the
     * locate button. The two defaults report icon visibility from Entry.hidden and ignore
     * visibility changes unless overridden.
     */
    public interface Listener {
        void focus(Entry entry);
        void player();
        default boolean iconVisible(Entry entry) { return !entry.hidden; }
        default void setIconsVisible(String category, boolean visible) {}
    }

    /**
     * Immutable map point. The five-argument constructor yields a plain icon entry with no flag,
     * while the six-argument one always sets area to true, which leaves the entry out of the icon
     * checkbox counts in iconToggle.
     */
    public static final class Entry {
        public final String name; public final float x, y; public final int sprite; public final boolean hidden; public final Bitmap flag; public final boolean area;
        public Entry(String name, float x, float y, int sprite, boolean hidden) { this(name, x, y, sprite, hidden, null, false); }
        public Entry(String name, float x, float y, int sprite, boolean hidden, Bitmap flag) { this(name, x, y, sprite, hidden, flag, true); }
        private Entry(String name, float x, float y, int sprite, boolean hidden, Bitmap flag, boolean area) { this.name=name; this.x=x; this.y=y; this.sprite=sprite; this.hidden=hidden; this.flag=flag; this.area=area; }
    }

    private final Activity activity;
    private final Listener listener;
    private final EditText search;
    private final TextView toggle, countLabel, pageLabel, previousPage, nextPage;
    private final LinearLayout body, locations;
    private final ScrollView rowsScroll;
    private final List<Entry> entries = new ArrayList<>();
    /**
     * Remembered position within each name's group, keyed by name. Values are reduced modulo the
     * group's current size on use, so they stay valid when a search or new entries shrink a group.
     */
    private final HashMap<String, Integer> indexes = new HashMap<>();
    /**
     * Holds up to 24 decoded blip bitmaps keyed by sprite number, since rows are rebuilt on every
     * render.
     */
    private final LruCache<Integer, Bitmap> icons = new LruCache<>(MAX_ICON_CACHE);
    private final Locale locale = Locale.forLanguageTag("pt-BR");
    private boolean expanded = true;
    private int page = 0;
    /**
     * Name of the group last focused. It is empty until the first focus, so no row is highlighted
     * at first.
     */
    private String selected = "";

    public HypeMapLegendPanel(Activity activity, Listener listener) {
        super(activity);
        this.activity = activity;
        this.listener = listener;
        setOrientation(VERTICAL);

        View red = new View(activity);
        red.setBackgroundColor(0xffed536e);
        addView(red, new LayoutParams(-1, dp(3)));

        toggle = text("LOCAIS DA CIDADE   −", 11, Color.WHITE);
        toggle.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        toggle.setLetterSpacing(.08f);
        toggle.setPadding(dp(12), 0, dp(12), 0);
        toggle.setBackgroundColor(0xee11151b);
        toggle.setContentDescription("Recolher legenda do mapa");
        body = new LinearLayout(activity);
        body.setOrientation(VERTICAL);
        // Collapsing only hides the body; search text, page and selection are kept for when it is
        // expanded again.
        toggle.setOnClickListener(v -> {
            expanded = !expanded;
            body.setVisibility(expanded ? VISIBLE : GONE);
            toggle.setText("LOCAIS DA CIDADE   " + (expanded ? "−" : "+"));
            toggle.setContentDescription(expanded ? "Recolher legenda do mapa" : "Expandir legenda do mapa");
            if (!expanded) hideKeyboard();
        });
        addView(toggle, new LayoutParams(-1, dp(38)));

        LayoutParams bodyLp = new LayoutParams(-1, -2); bodyLp.topMargin = dp(4);
        addView(body, bodyLp);

        search = new HypeManagedEditText(activity);
        search.setTextSize(12); search.setSingleLine(true); search.setTextColor(0xffeeeeee);
        search.setHintTextColor(0xffb5b7bb); search.setHint("Buscar local…");
        search.setContentDescription("Buscar local no mapa");
        search.setPadding(dp(10), 0, dp(10), 0); search.setBackgroundColor(0xe611151b);
        search.setInputType(android.text.InputType.TYPE_CLASS_TEXT | 524288);
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Every editor action, not only search, just dismisses the keyboard and is consumed;
        // filtering already happens on each keystroke.
        search.setOnEditorActionListener((v, id, event) -> { hideKeyboard(); return true; });
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            // A new query can change how many groups match, so paging restarts at the first page
            // before rebuilding.
            public void onTextChanged(CharSequence s, int a, int b, int c) { page = 0; renderRows(); }
            public void afterTextChanged(Editable s) {}
        });
        body.addView(search, new LayoutParams(-1, dp(40)));

        locations = new LinearLayout(activity);
        locations.setOrientation(VERTICAL);
        rowsScroll = new ScrollView(activity);
        rowsScroll.setVerticalScrollBarEnabled(false);
        rowsScroll.addView(locations);
        LayoutParams rowsLp = new LayoutParams(-1, -2);
        rowsLp.topMargin = dp(4);
        body.addView(rowsScroll, rowsLp);

        LinearLayout pager = new LinearLayout(activity);
        pager.setGravity(Gravity.CENTER_VERTICAL);
        pager.setPadding(dp(10), 0, dp(6), 0);
        pager.setBackgroundColor(0xe611151b);
        countLabel = text("0 categorias", 10, 0xffbfc3ca);
        pager.addView(countLabel, new LayoutParams(0, dp(34), 1));
        TextView player = arrow("⌖", "Localizar meu jogador no mapa");
        player.setOnClickListener(v -> { hideKeyboard(); listener.player(); });
        pager.addView(player, new LayoutParams(dp(28), dp(34)));
        previousPage = arrow("‹", "Categorias anteriores");
        previousPage.setOnClickListener(v -> { if (page > 0) { page--; renderRows(); } });
        pager.addView(previousPage, new LayoutParams(dp(28), dp(34)));
        pageLabel = text("1/1", 10, 0xffbfc3ca); pageLabel.setGravity(Gravity.CENTER);
        pager.addView(pageLabel, new LayoutParams(dp(34), dp(34)));
        nextPage = arrow("›", "Proximas categorias");
        // There is no upper bound here: renderRows clamps page to the last page, and the button is
        // disabled on that page anyway.
        nextPage.setOnClickListener(v -> { page++; renderRows(); });
        pager.addView(nextPage, new LayoutParams(dp(28), dp(34)));
        LayoutParams pagerLp = new LayoutParams(-1, -2); pagerLp.topMargin = dp(4);
        body.addView(pager, pagerLp);
        // The first render shows the empty-list message and a 1/1 page label until setEntries
        // supplies data.
        renderRows();
    }

    private int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    private TextView text(String value, float sp, int color) {
        TextView v = new TextView(activity); v.setText(value); v.setTextSize(sp); v.setTextColor(color);
        v.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL)); v.setGravity(Gravity.CENTER_VERTICAL); return v;
    }
    private TextView arrow(String value, String description) {
        TextView v = text(value, 22, Color.WHITE); v.setGravity(Gravity.CENTER);
        v.setContentDescription(description); v.setFocusable(true); return v;
    }

    /**
     * Replaces all entries, skipping null entries or names, names over 96 characters, and
     * non-finite or out-of-range coordinates beyond ±6000 on either axis. At most 512 accepted
     * entries are kept, and later ones are dropped in input order.
     */
    public void setEntries(List<Entry> values) {
        entries.clear();
        for (Entry e : values) {
            if (entries.size() >= MAX_ENTRIES) break;
            if (e == null || e.name == null || e.name.length() > 96 ||
                    !Float.isFinite(e.x) || !Float.isFinite(e.y) ||
                    Math.abs(e.x) > 6000 || Math.abs(e.y) > 6000) continue;
            entries.add(e);
        }
        renderRows();
    }

    /**
     * Groups entries by exact name in first-seen order, keeping only those whose lower-cased name
     * contains the trimmed, lower-cased query; an empty query matches everything. Both sides are
     * lower-cased with the fixed pt-BR locale.
     */
    private LinkedHashMap<String, List<Entry>> groups() {
        LinkedHashMap<String, List<Entry>> out = new LinkedHashMap<>();
        String query = search.getText().toString().trim().toLowerCase(locale);
        for (Entry e : entries) {
            if (!e.name.toLowerCase(locale).contains(query)) continue;
            List<Entry> group = out.get(e.name);
            if (group == null) { group = new ArrayList<>(); out.put(e.name, group); }
            group.add(e);
        }
        return out;
    }

    /**
     * Repeated presses on the already selected name step through its group, wrapping both ways.
     * The first press on another name re-shows its remembered entry without stepping. Example:
     * with size 3, stored 2, same name and direction +1, floorMod(3,3) gives 0; direction -1 from
     * 0 gives 2.
     */
    private void focus(String name, List<Entry> group, int direction) {
        int index = indexes.containsKey(name) ? Math.floorMod(indexes.get(name), group.size()) : 0;
        if (selected.equals(name)) index = Math.floorMod(index + direction, group.size());
        // The listener is told before the rebuild, so the highlight and counter drawn afterwards
        // reflect the new index.
        indexes.put(name, index); selected = name; hideKeyboard(); listener.focus(group.get(index)); renderRows();
    }

    /**
     * Returns a cached bitmap or loads radar/blips_v/<sprite>.png from assets. Sprites outside
     * 0..2048, missing files and decode failures give null. A null result is never cached, so it
     * is tried again on the next render.
     */
    private Bitmap icon(int sprite) {
        Bitmap cached = icons.get(sprite); if (cached != null) return cached;
        if (sprite < 0 || sprite > 2048) return null;
        try (InputStream in = activity.getAssets().open("radar/blips_v/" + sprite + ".png")) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap out = BitmapFactory.decodeStream(in, null, opts);
            if (out != null) icons.put(sprite, out); return out;
        } catch (Exception ignored) { return null; }
    }

    /**
     * Counts only non-area entries; if there are none, an empty placeholder view keeps the column
     * width. Checked means all are visible, and a mix is drawn as partial with a minus sign.
     */
    private View iconToggle(String category, List<Entry> group, boolean selectedRow) {
        int total = 0; int visible = 0;
        for (Entry entry : group) { if (entry.area) continue; total++; if (listener.iconVisible(entry)) visible++; }
        if (total == 0) return new View(activity);
        CheckBox toggle = new CheckBox(activity); toggle.setButtonDrawable(null); toggle.setGravity(Gravity.CENTER);
        toggle.setPadding(0, 0, 0, 0); toggle.setTextSize(14); toggle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        toggle.setContentDescription("Ícones de " + category + " no mapa");
        toggle.setChecked(visible == total); styleIconToggle(toggle, selectedRow, visible > 0 && visible < total);
        // After a click the checkbox holds its new checked state and the partial look is dropped.
        // The row is not re-rendered, so the counts refresh only on the next renderRows.
        toggle.setOnClickListener(v -> {
            listener.setIconsVisible(category, toggle.isChecked());
            styleIconToggle(toggle, selectedRow, false);
        });
        return toggle;
    }

    private void styleIconToggle(CheckBox toggle, boolean selectedRow, boolean partial) {
        // Red when checked or partial, otherwise a light or dark outline depending on whether the
        // row is selected. The inset keeps the drawn box smaller than the 35dp column.
        boolean on = toggle.isChecked() || partial; GradientDrawable fill = new GradientDrawable();
        fill.setCornerRadius(dp(5)); fill.setColor(on ? 0xffc43252 : selectedRow ? 0xffe4e7ea : 0xff202731);
        fill.setStroke(dp(1), on ? 0xffc43252 : selectedRow ? 0xff707781 : 0xff9299a5);
        toggle.setBackground(new InsetDrawable(fill, dp(7), dp(10), dp(7), dp(10)));
        toggle.setTextColor(Color.WHITE); toggle.setText(partial ? "−" : toggle.isChecked() ? "✓" : "");
        if (Build.VERSION.SDK_INT >= 30) toggle.setStateDescription(partial ? "Alguns exibidos" : toggle.isChecked() ? "Exibidos" : "Ocultos");
    }

    private void renderRows() {
        // The search text watcher can fire before the row container exists.
        if (locations == null) return;
        LinkedHashMap<String, List<Entry>> grouped = groups();
        List<String> names = new ArrayList<>(grouped.keySet());
        // Ceiling division with a minimum of one page: 17 names give (17+7)/8 = 3 pages, and no
        // names still give one page, so the label reads 1/1.
        int pages = Math.max(1, (names.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        // Clamping absorbs an unbounded next press and a shrinking result list.
        page = Math.max(0, Math.min(page, pages - 1));
        // The scroll position is captured before the rows are discarded and restored after layout
        // through post, so rebuilding after a tap does not jump the list to the top.
        int savedScroll = rowsScroll.getScrollY();
        locations.removeAllViews();
        if (names.isEmpty()) {
            TextView empty = text("Nenhum local encontrado.", 12, Color.WHITE);
            empty.setPadding(dp(12), dp(12), dp(12), dp(12)); empty.setBackgroundColor(0xdd14181f);
            locations.addView(empty);
        }
        for (int row = page * PAGE_SIZE; row < Math.min(names.size(), (page + 1) * PAGE_SIZE); row++) {
            String name = names.get(row); List<Entry> group = grouped.get(name); boolean active = selected.equals(name);
            // Uses the same modulo rule as focus, so the entry shown matches the one focus would
            // start from.
            int index = indexes.containsKey(name) ? Math.floorMod(indexes.get(name), group.size()) : 0;
            Entry current = group.get(index);
            LinearLayout r = new LinearLayout(activity); r.setGravity(Gravity.CENTER_VERTICAL);
            r.setBackgroundColor(active ? 0xfff3f3f3 : 0xdd14181f);
            View active_mark = new View(activity); active_mark.setBackgroundColor(active ? 0xffed536e : 0);
            r.addView(active_mark, new LayoutParams(dp(3), -1));
            r.addView(iconToggle(name, group, active), new LayoutParams(dp(35), -1));
            LinearLayout focusRow = new LinearLayout(activity);
            focusRow.setGravity(Gravity.CENTER_VERTICAL); focusRow.setPadding(dp(3), 0, dp(7), 0);
            focusRow.setFocusable(true);
            focusRow.setContentDescription(name + ", local " + (index + 1) + " de " + group.size());
            focusRow.setSelected(active);
            TextView title = text(name, 12, active ? 0xff15171b : Color.WHITE);
            title.setTypeface(Typeface.create("sans-serif", Typeface.BOLD)); title.setMaxLines(2);
            focusRow.addView(title, new LayoutParams(0, -1, 1));
            ImageView logo = new ImageView(activity); logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // A flag bitmap takes precedence over the sprite icon. icon may return null, which
            // leaves the image empty.
            logo.setImageBitmap(current.flag != null ? current.flag : icon(current.sprite));
            if (current.flag == null && (current.sprite == 61 || current.sprite == 84))
                logo.setColorFilter(0xffe63935, PorterDuff.Mode.MULTIPLY);
            focusRow.addView(logo, new LayoutParams(dp(24), dp(24)));
            focusRow.setOnClickListener(v -> focus(name, group, 1));
            // DPAD left and right on a focused row step backward and forward through the group,
            // mirroring the arrow buttons; other keys and key-up events pass through.
            focusRow.setOnKeyListener((v, keyCode, event) -> {
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT) return false;
                focus(name, group, keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1); return true;
            });
            r.addView(focusRow, new LayoutParams(0, -1, 1));
            // The per-group arrows and the n/total counter appear only when several entries share
            // the name.
            if (group.size() > 1) {
                TextView prev = arrow("‹", "Local anterior: " + name); prev.setTextColor(active ? 0xff15171b : Color.WHITE);
                prev.setOnClickListener(v -> focus(name, group, -1)); r.addView(prev, new LayoutParams(dp(24), -1));
                TextView count = text((index + 1) + "/" + group.size(), 10, active ? 0xff15171b : Color.WHITE); count.setGravity(Gravity.CENTER);
                r.addView(count, new LayoutParams(dp(28), -1));
                TextView next = arrow("›", "Proximo local: " + name); next.setTextColor(active ? 0xff15171b : Color.WHITE);
                next.setOnClickListener(v -> focus(name, group, 1)); r.addView(next, new LayoutParams(dp(24), -1));
            }
            LayoutParams rowLp = new LayoutParams(-1, dp(40)); rowLp.bottomMargin = dp(3); locations.addView(r, rowLp);
        }
        countLabel.setText(names.size() + " categorias");
        pageLabel.setText((page + 1) + "/" + pages);
        previousPage.setEnabled(page > 0); previousPage.setAlpha(page > 0 ? 1f : .3f);
        nextPage.setEnabled(page + 1 < pages); nextPage.setAlpha(page + 1 < pages ? 1f : .3f);
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        // Each row takes 43dp (40 plus a 3dp margin). The list is capped at screen height minus
        // 181dp but never below 100dp. Example: 17 names on page 3 leave one visible row, so the
        // scroll area asks for 43dp, and no rows reserve 46dp for the empty message.
        int maxRows = Math.max(dp(100), screenHeight - dp(181));
        int visibleRows = Math.min(PAGE_SIZE, Math.max(0, names.size() - page * PAGE_SIZE));
        rowsScroll.getLayoutParams().height = Math.min(maxRows, dp(visibleRows == 0 ? 46 : visibleRows * 43));
        rowsScroll.requestLayout(); rowsScroll.post(() -> rowsScroll.scrollTo(0, savedScroll));
    }

    /**
     * Also clears search focus, so typing stops even if the input method manager is unavailable.
     */
    public void hideKeyboard() {
        search.clearFocus();
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (manager != null) manager.hideSoftInputFromWindow(search.getWindowToken(), 0);
    }
}
