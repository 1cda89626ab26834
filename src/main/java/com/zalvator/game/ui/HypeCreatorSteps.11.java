/*
 * Builds replacement creator widgets around existing picker and seek bar views: a photo grid panel
 * that takes the place of a picker, and ruler rows that rehost a SeekBar under a name and value
 * header with optional colour swatches or end captions. The outer class holds state that the inner
 * classes read on every call: the activity, the root overlay, the detached flag, stepped mode and
 * the female flag. Each RulerRow appends itself to rows when built. Both refresh methods are meant
 * to be called repeatedly; they rebuild or reset text only when the computed content differs from
 * what was last shown.
 */
package com.zalvator.game.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class HypeCreatorSteps {
    /**
     * When true, rows with swatches pass touches and alpha through createColorAllowed, so colours
     * the current step rejects are dimmed and not touchable.
     */
    private final boolean stepped;
    private final PreviewBridge previewBridge;
    /**
     * Every RulerRow adds itself here at the end of its constructor; nothing shown removes
     * entries.
     */
    private final List<RulerRow> rows;
    /**
     * Child views of each parent in their recorded order; CreateOriginalParent looks up a view's
     * index here.
     */
    private final Map<ViewGroup, List<View>> createOriginalOrder;
    private final Activity a;

    /**
     * Once set, panel refresh hides the panel, rebuild returns early and cell clicks are ignored.
     */
    private boolean createDetached;
    private FrameLayout root;
    /**
     * Read only in rebuild, where together with a null previewBridge it drops the position 0 item
     * of a "hair" picker.
     */
    private boolean female;

    /**
     * Shows a picker's catalog items as a three-column grid of 108 dp cells, with category tabs
     * when there are several categories, and collapses the picker itself while it has items.
     */
    private final class CreatePhotoPanel extends LinearLayout {
        private final View picker;
        /**
         * Identity keys map each built cell to its item so selection borders can be recoloured
         * without rebuilding; cleared on every rebuild.
         */
        private final Map<FrameLayout, CreatorPhotoCatalog.Item> cells = new IdentityHashMap<>();
        private List<CreatorPhotoCatalog.Item> items = Collections.emptyList();
        /**
         * Fingerprint of the item list last built. An empty list also produces "", so no rebuild
         * happens until real items arrive.
         */
        private String signature = "";
        private String category = "";
        /**
         * Guards the saved originals below so they are captured once per collapse and restored
         * once.
         */
        private boolean suppressed;
        private int originalHeight;
        private int[] originalPadding;
        private int originalTop;
        private int originalBottom;

        CreatePhotoPanel(View picker) {
            super(HypeCreatorSteps.this.a);
            this.picker = picker;
            setOrientation(VERTICAL);
            // Stays hidden until refresh finds items for an attached, visible picker.
            setVisibility(GONE);
            setTag("creator-native-photos");
            setPadding(0, d(6), 0, d(8));
        }

        void refresh() {
            // The panel is hidden whenever it is detached, the root overlay is off screen, or the
            // picker or its parent is not visible.
            if (createDetached || root == null || root.getParent() == null
                    || !(picker.getParent() instanceof View) || !((View)picker.getParent()).isShown()
                    || picker.getVisibility() != View.VISIBLE) {
                setVisibility(GONE);
                return;
            }
            // Mirrors the picker's enabled state: a disabled picker gives a panel at 0.45 alpha.
            setAlpha(picker.isEnabled() ? 1f : 0.45f);
            List<CreatorPhotoCatalog.Item> rows = createPhotoRows(picker);
            if (rows == null) rows = Collections.emptyList();
            // Each item contributes "position:id:partSha:photoAsset:female;" and null items are
            // skipped, so any change in order or in one of these fields changes the signature.
            StringBuilder hash = new StringBuilder();
            for (CreatorPhotoCatalog.Item item : rows) {
                if (item == null) continue;
                hash.append(item.position).append(':').append(item.id).append(':')
                        .append(item.partSha).append(':').append(item.photoAsset)
                        .append(':').append(item.female).append(';');
            }
            String signature = hash.toString();
            // A rebuild happens only on a new signature, so repeated refreshes keep the views, the
            // scroll position and the chosen category chip.
            if (!signature.equals(this.signature)) {
                this.signature = signature;
                items = new ArrayList<>(rows);
                rebuild();
            }
            setVisibility(items.isEmpty() ? GONE : VISIBLE);
            // The picker stays collapsed only while the panel has something to show in its place.
            suppressPicker(!items.isEmpty());
            // Selection is matched against item.position, not the item's index in the list.
            int selected = createPhotoIndex(picker);
            for (Map.Entry<FrameLayout, CreatorPhotoCatalog.Item> cell : cells.entrySet()) {
                boolean active = cell.getValue().position == selected;
                // The selected cell gets a red 1.6 border and every other cell a dark 1.0 border.
                cell.getKey().setForeground(shape(0, 0, active ? 0xFFC93D3D : 0xFF1A1A1A, active ? 1.6f : 1f));
                cell.getKey().setSelected(active);
            }
        }

        /**
         * Collapses the picker to zero height with no padding or vertical margins, or restores it.
         * Because of the suppressed flag, a second collapse cannot overwrite the saved originals
         * with zeros.
         */
        private void suppressPicker(boolean on) {
            ViewGroup.LayoutParams layout = picker.getLayoutParams();
            // Without layout params there is nothing to change or restore, and the flag stays as
            // it is.
            if (layout == null) return;
            if (on && !suppressed) {
                originalHeight = layout.height;
                originalPadding = new int[]{picker.getPaddingLeft(), picker.getPaddingTop(),
                        picker.getPaddingRight(), picker.getPaddingBottom()};
                boolean margins = layout instanceof ViewGroup.MarginLayoutParams;
                if (margins) {
                    ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams)layout;
                    originalTop = margin.topMargin;
                    originalBottom = margin.bottomMargin;
                }
                suppressed = true;
                // Height 0 takes the picker out of the visible layout while leaving its visibility
                // unchanged.
                layout.height = 0;
                picker.setPadding(0, 0, 0, 0);
                if (margins) {
                    ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams)layout;
                    margin.topMargin = margin.bottomMargin = 0;
                }
                // Reassigning the edited params makes the parent lay out again.
                picker.setLayoutParams(layout);
            } else if (!on && suppressed) {
                suppressed = false;
                layout.height = originalHeight;
                if (originalPadding != null) {
                    picker.setPadding(originalPadding[0], originalPadding[1],
                            originalPadding[2], originalPadding[3]);
                }
                if (layout instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams margin = (ViewGroup.MarginLayoutParams)layout;
                    margin.topMargin = originalTop;
                    margin.bottomMargin = originalBottom;
                }
                picker.setLayoutParams(layout);
            }
        }

        /**
         * Replaces all children with optional tabs and a scrolling grid built from items and the
         * current category, then applies the selection borders.
         */
        private void rebuild() {
            if (createDetached) return;
            removeAllViews();
            cells.clear();
            setVisibility(items.isEmpty() ? GONE : VISIBLE);
            if (items.isEmpty()) return;
            LinkedHashSet<String> categories = new LinkedHashSet<>();
            for (CreatorPhotoCatalog.Item item : items) {
                if (item != null && item.category != null && !item.category.isEmpty()) {
                    categories.add(item.category);
                }
            }
            // A category that no longer exists in the new items falls back to showing all.
            if (!category.isEmpty() && !categories.contains(category)) category = "";
            // Tabs appear only with two or more distinct non-empty categories. Items with no
            // category are shown only under the all chip.
            if (categories.size() > 1) {
                HorizontalScrollView tabs = new HorizontalScrollView(a);
                tabs.setHorizontalScrollBarEnabled(false);
                LinearLayout row = new LinearLayout(a);
                ArrayList<String> labels = new ArrayList<>();
                // The empty label comes first and stands for all categories.
                labels.add("");
                labels.addAll(categories);
                for (String label : labels) {
                    TextView chip = text(label.isEmpty() ? "Todos" : label, 9, true,
                            label.equals(category) ? 0xFFFFFFFF : 0xFFA8A8A8);
                    chip.setGravity(Gravity.CENTER);
                    chip.setPadding(d(10), 0, d(10), 0);
                    chip.setBackground(shape(label.equals(category) ? 0xFF252525 : 0, 0, 0, 0));
                    // Choosing a chip rebuilds from the same items list without changing the
                    // signature, so only the filter and chip colours change.
                    chip.setOnClickListener(ignored -> {
                        category = label;
                        rebuild();
                    });
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, d(30));
                    lp.rightMargin = d(5);
                    row.addView(chip, lp);
                }
                tabs.addView(row);
                addView(tabs, new LayoutParams(LayoutParams.MATCH_PARENT, d(36)));
            }

            LinearLayout grid = new LinearLayout(a);
            grid.setOrientation(VERTICAL);
            // The row of tabs does not scroll vertically; only the grid sits in this ScrollView.
            ScrollView scroll = new ScrollView(a) {
                private float lastY;

                // Keeps the parent from stealing vertical drags while this list can still scroll.
                @Override
                public boolean dispatchTouchEvent(MotionEvent event) {
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        lastY = event.getY();
                        getParent().requestDisallowInterceptTouchEvent(true);
                    } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                        // A positive dy means the finger moved up. For example, lastY 200 and a
                        // new y of 180 give dy 20, so the check is canScrollVertically(1),
                        // scrolling downward.
                        float dy = lastY - event.getY();
                        lastY = event.getY();
                        getParent().requestDisallowInterceptTouchEvent(
                                canScrollVertically(dy > 0f ? 1 : -1));
                    } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                            || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                        getParent().requestDisallowInterceptTouchEvent(false);
                    }
                    return super.dispatchTouchEvent(event);
                }
            };
            scroll.setTag("creator-photo-scroll");
            scroll.setVerticalScrollBarEnabled(true);
            scroll.setScrollbarFadingEnabled(false);
            scroll.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
            scroll.setVerticalFadingEdgeEnabled(true);
            scroll.setFadingEdgeLength(d(12));
            scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
            scroll.addView(grid, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            LinearLayout row = null;
            int visible = 0;
            for (CreatorPhotoCatalog.Item item : items) {
                if (item == null) continue;
                if (!category.isEmpty() && !category.equals(item.category)) continue;
                // Skipped items do not increase visible, so the remaining cells still pack three
                // per row with no gap.
                if (previewBridge == null && female && item.position == 0
                        && "hair".equals(CreatorPhotoCatalog.group(picker))) {
                    continue;
                }
                // A new row starts every third visible cell; seven visible cells give rows of 3, 3
                // and 1.
                int column = visible % 3;
                if (column == 0) {
                    row = new LinearLayout(a);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.bottomMargin = d(8);
                    grid.addView(row, lp);
                }
                FrameLayout cell = new FrameLayout(a);
                cell.setBackground(shape(0xFF141414, 0, 0, 0));
                cell.setContentDescription(item.label);
                cell.setTag("creator-photo:" + item.id);
                cell.setClickable(true);
                cell.setFocusable(true);
                // Cells whose bitmap is null show the item label as up to three lines of text
                // instead.
                Bitmap bitmap = createPhotoBitmap(item);
                if (bitmap != null) {
                    ImageView image = new ImageView(a);
                    image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    image.setImageBitmap(bitmap);
                    FrameLayout.LayoutParams iconLp = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT);
                    iconLp.setMargins(d(2), d(2), d(2), d(2));
                    cell.addView(image, iconLp);
                } else {
                    TextView fallback = text(item.label, 9, true, 0xFFA8A8A8);
                    fallback.setGravity(Gravity.CENTER);
                    fallback.setMaxLines(3);
                    cell.addView(fallback, new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT));
                }
                // The state is checked again at click time because the activity, the root, the
                // picker or the catalog can change after the cell was built.
                cell.setOnClickListener(ignored -> {
                    if (createDetached || root.getParent() == null
                            || a.isFinishing() || a.isDestroyed()
                            || !picker.isEnabled()
                            || !createPhotoMatches(picker, item)) {
                        return;
                    }
                    chooseCreatePhoto(picker, item.position);
                    // Refreshing at once moves the red border to the new choice, and rebuilds if
                    // the choice changed the catalog rows.
                    refresh();
                });
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(d(108), d(108));
                if (column > 0) lp.leftMargin = d(8);
                row.addView(cell, lp);
                cells.put(cell, item);
                visible++;
            }
            // String.valueOf turns a null group or tag into "null", so the contains check below
            // never fails on null.
            String group = String.valueOf(previewBridge == null ? CreatorPhotoCatalog.group(picker)
                    : picker.getTag());
            // Hair pickers are capped at 180 dp of grid height and all others at 240 dp.
            int max = group.contains("hair") ? 180 : 240;
            ScrollView hintScroll = scroll;
            CreateVerticalOverflowHint scrollHint = new CreateVerticalOverflowHint(
                    hintScroll, "creator-photo-scroll");
            // The height is min(max, rows × 116) dp, with rows = ceil(visible / 3) and at least 1;
            // 116 is a 108 dp cell plus its 8 dp bottom margin. For example, 7 visible gives 3
            // rows, 348 dp, capped to 240, or 180 for hair; 0 visible gives 116.
            addView(scrollHint, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    d(Math.min(max, Math.max(1, (visible + 2) / 3) * 116))));
            // Fresh cells get the same selection borders that refresh applies, so a rebuild never
            // shows an unmarked selection.
            int selected = createPhotoIndex(picker);
            for (Map.Entry<FrameLayout, CreatorPhotoCatalog.Item> cell : cells.entrySet()) {
                boolean active = cell.getValue().position == selected;
                cell.getKey().setForeground(shape(0, 0, active ? 0xFFC93D3D : 0xFF1A1A1A, active ? 1.6f : 1f));
                cell.getKey().setSelected(active);
            }
        }
    }

    private final class CreateVerticalOverflowHint extends HypePreviewWidgets.VerticalOverflow {
        CreateVerticalOverflowHint(ScrollView scroll, String tag) {
            super(HypeCreatorSteps.this.a, scroll, tag, HypeCreatorSteps.this.createUnit);
        }
    }

    /**
     * Records where a view sits: its parent, its layout params and its index in that parent's
     * recorded order. The parent must already have an entry in createOriginalOrder, and the index
     * is -1 if the view was not recorded.
     */
    private final class CreateOriginalParent {
        final ViewGroup parent;
        final ViewGroup.LayoutParams params;
        final int index;

        CreateOriginalParent(View view, ViewGroup parent) {
            this.parent = parent;
            params = view.getLayoutParams();
            index = createOriginalOrder.get(parent).indexOf(view);
        }
    }

    /**
     * One labelled control row. It takes the given SeekBar out of its old parent and hides the
     * source label but keeps reading its text for the name and value.
     */
    final class RulerRow extends LinearLayout {
        final SeekBar bar;
        final TextView source;
        final TextView name;
        final TextView value;
        final Swatches swatches;
        final boolean shortName;
        /**
         * When set, the row is forced GONE through the setVisibility override, however callers
         * later set it.
         */
        private boolean heranca;
        /**
         * The text last written to the labels, kept so refresh calls setText only on change.
         */
        String lastName = "", lastValue = "";

        RulerRow(SeekBar bar, TextView source, boolean shortName) {
            super(HypeCreatorSteps.this.a);
            this.bar = bar;
            this.source = source;
            this.shortName = shortName;
            setOrientation(VERTICAL);
            setPadding(0, d(8), 0, d(6));
            LinearLayout header = new LinearLayout(a);
            header.setGravity(Gravity.CENTER_VERTICAL);
            name = text("", 14, false, 0xFFffffff);
            value = text("", 14, false, 0xFFffffff);
            value.setGravity(Gravity.END);
            header.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            header.addView(value, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            if (source != null) source.setVisibility(GONE);
            // The bar is detached first because a View can have only one parent when it is added
            // below.
            if (bar.getParent() instanceof ViewGroup) ((ViewGroup)bar.getParent()).removeView(bar);
            String label = bar.getContentDescription() == null
                    ? "" : bar.getContentDescription().toString().toLowerCase(Locale.ROOT);
            if (label.contains("secund")) heranca = true;
            // Swatches are made only for bars whose description contains "cor" and whose max is 63
            // or 64.
            swatches = label.contains("cor") && (bar.getMax() == 63 || bar.getMax() == 64)
                    ? new Swatches(bar, label) : null;
            styleBar(bar);

            // With swatch colours, the bar stays in the row at zero height, so it keeps its
            // progress and listeners but takes no space.
            if (swatches != null && swatches.colors != null) {
                LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                params.topMargin = d(8);
                addView(swatches, params);
                bar.setVisibility(VISIBLE);
                addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
            } else {
                // Bars without swatch colours are shown at 30 dp, with left and right captions
                // when captionsFor finds a pair.
                LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, d(30));
                params.topMargin = d(2);
                addView(bar, params);
                String[] pair = captionsFor(label);
                if (pair != null) {
                    LinearLayout labels = new LinearLayout(a);
                    labels.addView(text(pair[0], 11, false, 0xFF888888),
                            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                    TextView right = text(pair[1], 11, false, 0xFF888888);
                    right.setGravity(Gravity.END);
                    labels.addView(right,
                            new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                    addView(labels, new LayoutParams(LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
            }

            String desc = bar.getContentDescription() == null
                    ? "" : bar.getContentDescription().toString();
            // This final assignment decides heranca: a description containing "secund" in any
            // case, or exactly one of the five listed names. The && on the first clause binds
            // before the ||s.
            heranca = bar.getContentDescription() != null
                    && bar.getContentDescription().toString().toLowerCase(Locale.ROOT).contains("secund")
                    || desc.equals("Primeiro pai") || desc.equals("Segundo pai")
                    || desc.equals("Terceiro pai") || desc.equals("Mistura")
                    || desc.equals("Mistura do terceiro");
            // Calls super directly, since the override would apply the same rule anyway.
            if (heranca) super.setVisibility(GONE);
            // The row registers itself and fills its name, value and alpha before it is first
            // shown.
            rows.add(this);
            refresh();
        }

        /**
         * Labels for skin, labels ending in "pai" and "olhos (" labels never get captions.
         * Otherwise the first CAPTIONS entry whose key occurs in the label wins, and its second
         * and third strings become the left and right captions.
         */
        private String[] captionsFor(String label) {
            if (label.startsWith("pele: ") || label.endsWith("pai") || label.contains("olhos (")) {
                return null;
            }
            for (String[] caption : CAPTIONS) {
                if (label.contains(caption[0])) return new String[]{caption[1], caption[2]};
            }
            return null;
        }

        // In stepped mode, touches on colour swatches the current step does not allow are swallowed.
        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            // Returning true here sends the gesture to this row's onTouchEvent, which consumes it
            // as well, so the swatches never see it.
            if (stepped && swatches != null && !createColorAllowed(bar,
                    event.getActionMasked() == MotionEvent.ACTION_DOWN
                            || event.getActionMasked() == MotionEvent.ACTION_UP)) {
                return true;
            }
            return super.onInterceptTouchEvent(event);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (stepped && swatches != null && !createColorAllowed(bar,
                    event.getActionMasked() == MotionEvent.ACTION_DOWN
                            || event.getActionMasked() == MotionEvent.ACTION_UP)) {
                return true;
            }
            return super.onTouchEvent(event);
        }

        @Override
        public void setVisibility(int visibility) {
            // Callers can never make a heranca row visible.
            super.setVisibility(heranca ? GONE : visibility);
        }

        /**
         * Takes the text after the last colon of the source label, or the raw progress. A decimal
         * is shown as a rounded percentage: "Nariz: 0.35" gives "35", and "-0.25" gives "-25".
         */
        String valueText() {
            String text = source != null ? source.getText().toString() : String.valueOf(bar.getProgress());
            int colon = text.lastIndexOf(':');
            if (colon >= 0) text = text.substring(colon + 1).trim();
            // "cor principal " is 14 characters long, so substring(14) keeps only what follows it.
            if (text.startsWith("cor principal ")) text = text.substring(14);
            if (swatches != null && text.contains("fonte original") && createLivreActive(bar) != null) {
                text = "Personalizada";
            }
            // The pattern needs digits on both sides of the point, so "5", ".5" and "5." are left
            // as they are.
            if (text.matches("-?\\d+\\.\\d+")) {
                try { text = String.valueOf(Math.round(Float.parseFloat(text) * 100f)); }
                catch (NumberFormatException ignored) {}
            }
            return text;
        }

        /**
         * Takes the text before the last colon, falls back to the bar's description, then applies
         * fixed renames. With shortName, the text is cut at the first of " do ", " da ", " das ",
         * " dos " that occurs, in that list order.
         */
        String nameText() {
            String value = source != null ? source.getText().toString() : String.valueOf(bar.getContentDescription());
            int colon = value.lastIndexOf(':');
            if (colon >= 0) value = value.substring(0, colon).trim();
            // Covers a source label that is empty or starts with a colon.
            if (value.isEmpty() && bar.getContentDescription() != null) {
                value = bar.getContentDescription().toString();
            }
            value = value.replace("Primeiro pai", "Pai")
                    .replace("Segundo pai", "M\u00e3e")
                    .replace(" (%)", "");
            if (value.equals("Mistura")) value = "Semelhan\u00e7a";
            if (value.equals("Cabelo") && swatches != null) value = "Cor do cabelo";
            if (shortName) {
                String[] cuts = {" do ", " da ", " das ", " dos "};
                for (String cut : cuts) {
                    int at = value.indexOf(cut);
                    // The at > 0 test never cuts to an empty name. List order comes first: in "Cor
                    // da parte do x", " do " is tried first, giving "Cor da parte".
                    if (at > 0) return value.substring(0, at);
                }
            }
            return value;
        }

        /**
         * Updates the labels only when their text changed, and invalidates the swatches only on a
         * value change, so calling this on every tick is cheap.
         */
        void refresh() {
            String newName = nameText(), newValue = valueText();
            if (!newName.equals(lastName)) {
                lastName = newName;
                name.setText(newName);
            }
            if (!newValue.equals(lastValue)) {
                lastValue = newValue;
                value.setText(newValue);
                if (swatches != null) swatches.invalidate();
            }
            float alpha;
            // Full alpha needs an enabled bar and, for a stepped row with swatches, either the row
            // is not shown or createColorAllowed accepts the colour; anything else dims the row to
            // 0.45.
            if (bar.isEnabled() && (!stepped || swatches == null || !isShown()
                    || createColorAllowed(bar, false))) {
                alpha = 1f;
            } else {
                alpha = 0.45f;
            }
            // The comparison skips setAlpha when nothing changed, which avoids redrawing on every
            // refresh.
            if (getAlpha() != alpha) setAlpha(alpha);
        }
    }
}
