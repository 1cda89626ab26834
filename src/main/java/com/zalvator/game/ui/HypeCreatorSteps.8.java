/*
 * Builds and tears down the stepped character creator panel: face variation grids, face-shape
 * cards, photo pickers and group slots, each laid over existing editor pages. refreshCreateDna and
 * refreshCreateGroups rebuild the creator views on demand. Views are moved into creator slots only
 * after rememberCreateParent has recorded where they came from. restoreCreateGroups puts them back
 * and clears those records. Scroll position is saved per page key and restored after layout.
 * Camera bars are driven by synthetic taps, and the game view is shifted so the character stays
 * visible beside the panel.
 */
package com.zalvator.game.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holds all creator state for one activity; the maps below are filled while the creator is shown
 * and mostly emptied by restoreCreateGroups.
 */
final class HypeCreatorSteps {
    /**
     * Mask built by bits from the listed face indices, tested together with ROSTO_BOTH in
     * rostoFaceFor.
     */
    private static final long ROSTO_FEMALE =
            bits(3, 6, 7, 8, 9, 10, 14, 15, 17, 20, 22, 23, 27, 28, 33, 34,
                    36, 41, 42, 44);
    private static final long ROSTO_BOTH = bits(35, 43);
    private int PANEL_W;
    private FrameLayout allFaces;
    private Typeface bodyFace;
    private LinearLayout createCameraControls;
    private boolean createDetached;
    private LinearLayout createEyePart;
    private long createPendingScrollUntil;
    private int createPendingScrollValue;
    private TextView createRotateHint;
    private LinearLayout createVariationGrid;
    private SeekBar fatherBar;
    private View gameView;
    private SeekBar mixBar;
    private FrameLayout root;
    private ScrollView scroll;
    /**
     * Saved vertical scroll per page scroll key, written by rememberCreateScroll and read by
     * restoreCreateScroll.
     */
    private final Map<Integer, Integer> createScroll = new HashMap<>();
    /**
     * Scroll key of the page currently shown; -1 means no page yet, so rememberCreateScroll stores
     * nothing.
     */
    private int createScrollKey = -1;
    /**
     * Keyed by identity, so each picker view gets its own panel even if two pickers compare equal.
     */
    private final Map<View, CreatePhotoPanel> createPhotoPanels = new IdentityHashMap<>();
    /**
     * Indexed by page number; refreshCreateGroups uses pages 2 to 4 and restoreCreateGroups
     * indexes it with createNativeTails keys.
     */
    private final LinearLayout[] pages = new LinearLayout[9];
    private final Map<View, Boolean> converted;
    private final List<RulerRow> rows;
    private final List<View> rostoViews;
    private final Map<FrameLayout, Integer> createVariationCells;
    private final Map<Integer, View> createToneSamples;
    /**
     * Gender plus variation ids of the last grid build; an unchanged signature lets
     * refreshCreateDna skip rebuilding the cells.
     */
    private String createDnaSignature;
    private String createToneSignature;
    private int createPendingScrollKey;
    private final Map<Integer, CreateStageGroups> createStageGroups;
    private final Map<View, CreateGroupPlacement> createGroupPlacements;
    private final Map<Integer, LinearLayout> createNativeTails;
    private final Map<View, CreateOriginalParent> createOriginalParents;
    /**
     * Snapshot of each parent's child order taken before anything moved, used for both the
     * recorded index and the order of reinsertion.
     */
    private final Map<ViewGroup, List<View>> createOriginalOrder;
    /**
     * Visibility of camera views before the creator changed them, restored in restoreCreateGroups.
     */
    private final Map<View, Integer> createOldCameraVisibility;
    private int lastPresetMark;
    private final Activity a;
    private final PreviewBridge previewBridge;
    private final boolean stepped;
    private boolean female;

    /** Where a view sat before the creator moved it, so it can be put back. */
    private final class CreateOriginalParent {
        final ViewGroup parent;
        final ViewGroup.LayoutParams params;
        final int index;

        /**
         * The index comes from the parent's first snapshot, not its current children, so the
         * createOriginalOrder entry for parent must exist before construction or get returns null.
         */
        CreateOriginalParent(View view, ViewGroup parent) {
            this.parent = parent;
            params = view.getLayoutParams();
            index = createOriginalOrder.get(parent).indexOf(view);
        }
    }

    /** New faces (ids from 47 on) carry no preset mark. */
    private int presetMark() {
        int[] state = editorState();
        return state != null && state[0] >= 47 ? -1 : lastPresetMark;
    }

    private int presetPos() {
        // Gives the father bar position only while the mix bar is at 0, e.g. father 3 and mix 0
        // gives 3, but any mix above 0 gives -1.
        return fatherBar != null && mixBar != null && mixBar.getProgress() == 0 ? fatherBar.getProgress() : -1;
    }

    /**
     * Rebuilds the variation grid only when the variation id list or gender changed, or when force
     * is set. It recomputes the selection frame on every call, and repaints tone samples only when
     * the gender or selected variation changed.
     */
    private void refreshCreateDna(boolean force) {
        if (!createDetached && createVariationGrid != null) {
            int[] ids = createVariationIds();
            // A signature such as "false/[1, 2, 3]" covers both gender and the exact ids, so
            // switching gender with the same ids still rebuilds.
            String signature = this.female + "/" + Arrays.toString(ids);
            if (force || !signature.equals(createDnaSignature)) {
                createDnaSignature = signature;
                createVariationGrid.removeAllViews();
                createVariationCells.clear();
                TextView title = text("VARIA\u00c7\u00d5ES DO ROSTO", 11.0F, true, -1);
                title.setPadding(0, d(8.0F), 0, d(10.0F));
                createVariationGrid.addView(title);
                // Captured so a click later applies the variation with the gender the grid was
                // built for, even if female has changed since.
                boolean femaleAtBuild = this.female;
                LinearLayout row = null;
                for (int index = 0; index < ids.length; index++) {
                    int variation = ids[index];
                    CreatorPhotoCatalog.Item item = createVariationPhoto(variation);
                    // Three cells per row: index 4 gives column 1, which joins the row started at
                    // index 3 and gets a left margin.
                    int column = index % 3;
                    if (column == 0) {
                        row = new LinearLayout(a);
                        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-2, -2);
                        rowParams.bottomMargin = d(8.0F);
                        createVariationGrid.addView(row, rowParams);
                    }
                    FrameLayout cell = new FrameLayout(a);
                    cell.setBackground(shape(-15461356, 0.0F, 0, 0.0F));
                    cell.setTag("creator-variation:" + variation);
                    cell.setContentDescription("Varia\u00e7\u00e3o " + (index + 1));
                    cell.setFocusable(false);
                    // Cells without a catalog item or bitmap fall back to a numbered text label.
                    Bitmap bitmap = item == null ? null : CreatorPhotoCatalog.bitmap(a, item);
                    if (bitmap != null) {
                        ImageView photo = new ImageView(a);
                        photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        photo.setImageBitmap(bitmap);
                        FrameLayout.LayoutParams photoParams = new FrameLayout.LayoutParams(-1, -1);
                        photoParams.setMargins(d(2.0F), d(2.0F), d(2.0F), d(2.0F));
                        cell.addView(photo, photoParams);
                    } else {
                        TextView label = text("Varia\u00e7\u00e3o " + (index + 1), 10.0F, true, -5723992);
                        label.setGravity(Gravity.CENTER);
                        cell.addView(label, new FrameLayout.LayoutParams(-1, -1));
                    }
                    cell.setOnClickListener(clicked -> chooseCreateVariation(variation, item, femaleAtBuild));
                    LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(d(108.0F), d(108.0F));
                    if (column > 0) {
                        cellParams.leftMargin = d(8.0F);
                    }
                    row.addView(cell, cellParams);
                    createVariationCells.put(cell, variation);
                }
            }
            int[] state = editorState();
            // With no editor state the first variation counts as selected.
            int current = state == null ? firstVariation596() : state[0];
            for (Map.Entry<FrameLayout, Integer> entry : createVariationCells.entrySet()) {
                boolean selected = entry.getValue().intValue() == current;
                // Every cell is repainted, so the previously selected cell loses its highlight
                // without tracking it separately.
                entry.getKey().setForeground(shape(0, 0.0F, selected ? -3588803 : -15066598, selected ? 1.6F : 1.0F));
                entry.getKey().setSelected(selected);
            }
            String toneSignature = this.female + "/" + current;
            if (force || !toneSignature.equals(createToneSignature)) {
                createToneSignature = toneSignature;
                for (Map.Entry<Integer, View> entry : createToneSamples.entrySet()) {
                    paintCreateTone(entry.getValue(), current, entry.getKey().intValue());
                }
            }
            syncCreateGender();
        }
    }

    /**
     * Runs only in stepped mode without a preview bridge and while attached. It moves photo panels
     * into the per-page group slots once per picker, then syncs every placement and slot group and
     * reorders hair.
     */
    private void refreshCreateGroups() {
        if (stepped && previewBridge == null && !createDetached) {
            // Photo pickers on these three pages are the ones that can be grouped.
            int[] groupPages = {2, 3, 4};
            for (int i = 0; i < 3; i++) {
                convertTree(pages[groupPages[i]]);
            }
            // Iterates a snapshot, so the loop is unaffected if the panel map changes while it
            // runs.
            for (Map.Entry<View, CreatePhotoPanel> entry : new ArrayList<>(createPhotoPanels.entrySet())) {
                View key = entry.getKey();
                String group = CreatorPhotoCatalog.presentationGroup(key);
                if (group == null) {
                    continue;
                }
                // Eye pickers are mounted separately and never get a group placement.
                if ("eyes".equals(group)) {
                    mountCreateEyePhotos(key, entry.getValue());
                    continue;
                }
                int page = createGroupPage(group);
                // A picker is placed only once and only when its parent is a LinearLayout that can
                // serve as its block.
                if (page >= 0 && !createGroupPlacements.containsKey(key)
                        && key.getParent() instanceof LinearLayout) {
                    View block = (View) key.getParent();
                    // Blocks that are not layer blocks are skipped, except beard and eyebrows,
                    // which get a standalone block built around the picker; a null block skips the
                    // picker.
                    if (!createIsLayerBlock((LinearLayout) block, key)) {
                        if (!"beard".equals(group) && !"eyebrows".equals(group)) {
                            continue;
                        }
                        block = createStandaloneBlock(key, entry.getValue(), group);
                        if (block == null) {
                            continue;
                        }
                    }
                    // A placement is recorded only when that page has a slot for the group;
                    // otherwise the picker stays where it is and is retried on the next refresh.
                    CreateStageGroups groups = createStageGroups.get(page);
                    if (groups != null && groups.slots.containsKey(group)) {
                        createGroupPlacements.put(key, new CreateGroupPlacement(key, block, groups.slots.get(group)));
                    }
                }
            }
            for (CreateGroupPlacement placement : createGroupPlacements.values()) {
                placement.sync();
            }
            for (CreateStageGroups groups : createStageGroups.values()) {
                groups.sync();
            }
            // Hair ordering runs last, after all placements and groups have synced.
            orderCreateHair();
        }
    }

    /**
     * Adds a photo panel for a picker once; later calls with the same picker return early. The
     * panel is marked as converted before insertion.
     */
    private void registerCreatePhotoPicker(LinearLayout page, View picker) {
        if (createPhotoPanels.containsKey(picker)) {
            return;
        }
        CreatePhotoPanel panel = new CreatePhotoPanel(picker);
        createPhotoPanels.put(picker, panel);
        converted.put(panel, true);
        // When the picker sits inside a wrapper on the page, the wrapper's index is used; if
        // neither is found the panel is registered but not inserted.
        int pickerIndex = page.indexOfChild(picker);
        if (pickerIndex < 0 && picker.getParent() instanceof View) {
            pickerIndex = page.indexOfChild((View) picker.getParent());
        }
        if (pickerIndex >= 0) {
            // E.g. picker at 3 with a TextView at 4 and a SeekBar at 5: the label is hidden and
            // the panel goes in at 5, between label and bar.
            int insertAt = pickerIndex + 1;
            int next = insertAt + 1;
            // A label followed by its bar: hide the label and place the panel after it.
            if (next < page.getChildCount() && page.getChildAt(insertAt) instanceof TextView
                    && page.getChildAt(next) instanceof SeekBar) {
                page.getChildAt(insertAt).setVisibility(View.GONE);
                insertAt = next;
            }
            page.addView(panel, insertAt, new LinearLayout.LayoutParams(-1, -2));
        }
    }

    private Typeface regular() {
        // Created on first use and cached, so stepped and plain mode each resolve the font only
        // once per instance.
        if (bodyFace == null) {
            bodyFace = stepped ? createFont(false) : font("din_pro_medium", Typeface.DEFAULT);
        }
        return bodyFace;
    }

    /**
     * Records a view's original parent, params and position the first time only. Later calls keep
     * the first record, so repeated moves still restore to the true origin.
     */
    private void rememberCreateParent(View view) {
        if (!createOriginalParents.containsKey(view) && view.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) view.getParent();
            // The snapshot must be taken before constructing CreateOriginalParent, which reads it
            // to find the index.
            if (!createOriginalOrder.containsKey(parent)) {
                List<View> children = new ArrayList<>();
                for (int i = 0; i < parent.getChildCount(); i++) {
                    children.add(parent.getChildAt(i));
                }
                createOriginalOrder.put(parent, children);
            }
            createOriginalParents.put(view, new CreateOriginalParent(view, parent));
        }
    }

    private void rememberCreateScroll() {
        if (createScrollKey >= 0 && scroll != null) {
            createScroll.put(createScrollKey, scroll.getScrollY());
        }
    }

    /**
     * Only an open face list is rebuilt; closing and showing again recreates its contents.
     */
    private void reopenAllFaces() {
        if (allFaces == null) {
            return;
        }
        closeAllFaces();
        showAllFaces();
    }

    private void requestCreateFemaleBodyPreview(boolean show) {
        if (stepped && female && previewBridge == null && !createDetached) {
            try {
                // Looked up by reflection and invoked as a static method; when it is absent or
                // fails, the request does nothing.
                HypeAppearanceEditor.class.getMethod("stepsFemaleBodyPreview", boolean.class).invoke(null, show);
            } catch (ReflectiveOperationException | LinkageError e) {
                // The preview hook is optional.
            }
        }
    }

    private void resetCreateIfOpen() {
        // Resets only when the creator's root is attached and still has a parent, i.e. while it is
        // actually shown.
        if (!createDetached && previewBridge == null && root != null && root.isAttachedToWindow()
                && root.getParent() != null) {
            resetPadrao575();
        }
    }

    /**
     * Bars are looked up lazily; nothing changes unless the father bar exists and is enabled.
     */
    private void resetPadrao575() {
        if (fatherBar == null) {
            findParentBars();
        }
        int[] parentIds = parents();
        if (fatherBar != null && fatherBar.isEnabled()) {
            int[] state = editorState();
            boolean extraVariation = usesExtraVariation();
            // The head shape returns to 1 only outside the extra variation mode and while the
            // father bar points inside the parent list.
            if (!extraVariation && fatherBar.getProgress() < parentIds.length) {
                pickShape(1);
            }
            // New faces (id 47 and up) keep their choice; older or missing state gets the first
            // variation with the current tone, or 1 when none is set, e.g. state [12, 0] gives
            // tone 1.
            if (state == null || state[0] < 47) {
                int tone = state != null && state[1] >= 1 ? state[1] : 1;
                editorFace(firstVariation596(), tone);
                afterPick();
            }
        }
    }

    /**
     * Undoes the creator layout. Panels are removed, then moved views return to their recorded
     * parents, then native tails are emptied back onto their pages. The records are cleared last
     * so the next showing records afresh.
     */
    private void restoreCreateGroups() {
        for (CreatePhotoPanel panel : createPhotoPanels.values()) {
            panel.suppressPicker(false);
            if (panel.getParent() instanceof ViewGroup) {
                ((ViewGroup) panel.getParent()).removeView(panel);
            }
        }
        // Reinserting in snapshot order, with each index clamped to the current child count,
        // rebuilds the original sequence even while some siblings are still missing.
        for (Map.Entry<ViewGroup, List<View>> entry : createOriginalOrder.entrySet()) {
            for (View view : entry.getValue()) {
                CreateOriginalParent original = createOriginalParents.get(view);
                // Only views recorded under this parent are moved, so a view that was later moved
                // again is not put back twice.
                if (original != null && original.parent == entry.getKey()) {
                    if (view.getParent() instanceof ViewGroup) {
                        ((ViewGroup) view.getParent()).removeView(view);
                    }
                    original.parent.addView(view, Math.min(original.index, original.parent.getChildCount()),
                            original.params);
                }
            }
        }
        for (Map.Entry<Integer, LinearLayout> entry : createNativeTails.entrySet()) {
            LinearLayout page = pages[entry.getKey().intValue()];
            LinearLayout tail = entry.getValue();
            CreateStageGroups groups = createStageGroups.get(entry.getKey());
            if (groups != null && groups.getParent() == page) {
                page.removeView(groups);
            }
            if (tail.getParent() instanceof ViewGroup) {
                ((ViewGroup) tail.getParent()).removeView(tail);
            }
            // Children return to the end of the page in their tail order, taking each from index 0
            // until the tail is empty.
            while (tail.getChildCount() > 0) {
                View child = tail.getChildAt(0);
                tail.removeViewAt(0);
                page.addView(child);
            }
        }
        if (createEyePart != null && createEyePart.getParent() instanceof ViewGroup) {
            ((ViewGroup) createEyePart.getParent()).removeView(createEyePart);
        }
        // Visibilities are restored before the map is cleared below; clearing first would lose
        // them.
        for (Map.Entry<View, Integer> entry : createOldCameraVisibility.entrySet()) {
            entry.getKey().setVisibility(entry.getValue().intValue());
        }
        createGroupPlacements.clear();
        createOriginalParents.clear();
        createOriginalOrder.clear();
        createNativeTails.clear();
        createOldCameraVisibility.clear();
    }

    /**
     * Selects the scroll key for the page and restores its saved offset, or 0 when none is saved.
     * The pending fields record the target for 700 ms.
     */
    private void restoreCreateScroll(int page) {
        int key = createGroupScrollKey(page);
        createScrollKey = key;
        int scrollY = createScroll.containsKey(key) ? createScroll.get(key).intValue() : 0;
        createPendingScrollKey = key;
        createPendingScrollValue = scrollY;
        createPendingScrollUntil = SystemClock.uptimeMillis() + 700L;
        // Posted so it runs after layout; it is skipped if the creator detached or another page
        // was chosen before it ran.
        scroll.post(() -> {
            if (!createDetached && createScrollKey == key) {
                scroll.scrollTo(0, scrollY);
            }
        });
    }

    /**
     * Applies the creator colors to a camera control tree. Only the view passed in gets the top
     * styling, because the recursion below always passes false.
     */
    private void restyleCamera(View view, boolean top) {
        if (view instanceof SeekBar) {
            styleBar((SeekBar) view);
            return;
        }
        if (view.getBackground() instanceof GradientDrawable) {
            view.setBackground(shape(top ? -16053493 : -15461356, 0.0F, -15066598, 1.0F));
        }
        if (view instanceof TextView) {
            TextView label = (TextView) view;
            String caption = label.getText().toString().trim();
            // A single private-use glyph or close/arrow sign is an icon button.
            boolean icon = caption.length() == 1 && (caption.charAt(0) >= '\ue000' && caption.charAt(0) <= '\uf8ff'
                    || "\u00d7\u2039\u203a".indexOf(caption.charAt(0)) >= 0);
            if (icon) {
                // Icons drawn in the accent color take the selected color, all others take the
                // muted color.
                label.setTextColor(label.getCurrentTextColor() != -2424318 ? -5723992 : -3588803);
                if (top) {
                    label.setBackground(shape(-15724528, 0.0F, -14079703, 1.0F));
                }
                return;
            }
            boolean accent = label.getCurrentTextColor() == -2424318;
            boolean boldText = label.getTypeface() != null && label.getTypeface().isBold();
            // Accent or bold labels keep a bold face; plain labels switch to the regular face.
            label.setTypeface(!boldText && !accent ? regular() : bold());
            int color;
            if (accent) {
                color = -3588803;
            } else if (boldText) {
                color = -1;
            } else {
                color = -5723992;
            }
            label.setTextColor(color);
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                restyleCamera(group.getChildAt(i), false);
            }
        }
    }

    /**
     * Builds the new-face cards and then the head-shape cards, in that order.
     */
    private List<ImageView> rostoCards() {
        List<ImageView> cards = new ArrayList<>();
        int[] parentIds = parents();
        String genderSuffix = female ? "f" : "m";
        int count = 0;
        for (int faceId : HypeRostoFaces488.order()) {
            // When only shapes are wanted, every new-face card is skipped.
            if (soFormatos572()) {
                continue;
            }
            // Face ids start at 47, so id 50 maps to asset index 3.
            int faceIndex = faceId - 47;
            if (!rostoFaceFor(faceIndex, female)) {
                continue;
            }
            String pattern = (female ? "rosto_f" : "rosto_m") + "_%02d.webp";
            String tag = "rosto:" + faceId;
            // Counted only for cards actually added, so descriptions stay 1, 2, 3 even when faces
            // are filtered out.
            count++;
            cards.add(rostoCell(pattern, faceIndex, tag, "Rosto novo " + count, clicked -> {
                editorFace(faceId, -1);
                afterPick();
            }));
        }
        // E.g. a max shape of 52 gives 52 - 47 + 1 = 6 shape cards.
        int shapeCount = HypeRostoTone488.maxShape(female) - 47 + 1;
        for (int shapeIndex = 1; shapeIndex <= shapeCount; shapeIndex++) {
            // Copied into an effectively final local so each click lambda keeps its own shape
            // number.
            int picked = shapeIndex;
            // The tag continues after the parent ids, e.g. 4 parents and shape 1 give "shape:4".
            cards.add(rostoCell("formato_" + genderSuffix + "_%d.webp", shapeIndex,
                    "shape:" + (parentIds.length + shapeIndex - 1),
                    "Formato de cabe\u00e7a " + shapeIndex, clicked -> pickShape(picked)));
        }
        return cards;
    }

    /**
     * Every cell is added to rostoViews, so callers get it back both as the return value and
     * through that list.
     */
    private ImageView rostoCell(String pattern, int index, String tag, String description,
            View.OnClickListener listener) {
        ImageView view = new ImageView(a);
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        view.setImageBitmap(asset(pattern, index, -1));
        if (stepped && tag.startsWith("shape:")) {
            // Stepped mode shows the catalog photo of the matching face shape when there is one.
            for (CreatorPhotoCatalog.Item item : CreatorPhotoCatalog.rowsForFixture(a, female, "face")) {
                if (item.position == index) {
                    Bitmap bitmap = createPhotoBitmap(item);
                    if (bitmap != null) {
                        view.setImageBitmap(bitmap);
                        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    }
                    // Stops at the first catalog row with a matching position; if its bitmap is
                    // null the asset image stays.
                    break;
                }
            }
        }
        view.setBackground(shape(-15461356, 0.0F, -15066598, 1.0F));
        view.setPadding(d(2.0F), d(2.0F), d(2.0F), d(2.0F));
        view.setContentDescription(description);
        view.setTag(tag);
        view.setOnClickListener(listener);
        rostoViews.add(view);
        return view;
    }

    static boolean rostoFaceFor(int index, boolean female) {
        if (index >= 0) {
            return true;
        }
        if (index >= 0 && index <= 62) {
            // 1L keeps the shift in long range; an int shift would wrap for indices above 31.
            long bit = 1L << index;
            return (ROSTO_BOTH & bit) != 0L || ((bit & ROSTO_FEMALE) != 0L) == female;
        }
        return true;
    }

    /**
     * Finds the row by bar identity and returns its value text, or null when the bar belongs to no
     * row.
     */
    private String rowOf(SeekBar bar) {
        for (RulerRow row : rows) {
            if (row.bar == bar) {
                return row.valueText();
            }
        }
        return null;
    }

    private TextView sectionTitle(String title) {
        // Locale.ROOT keeps the upper-casing the same whatever the device locale.
        TextView view = text(title.toUpperCase(Locale.ROOT), 16.0F, true, -1);
        view.setPadding(0, d(8.0F), 0, d(6.0F));
        return view;
    }

    /** Moves the bar by a synthetic tap so its own touch handling applies the value. */
    private void sendCreateCameraProgress(SeekBar bar, int progress) {
        // The width check ensures a positive track width to map the progress onto.
        if (!createDetached && previewBridge == null && root != null && root.isAttachedToWindow() && !a.isFinishing()
                && !a.isDestroyed() && bar != null && bar.isShown() && bar.isEnabled()
                && bar.getWidth() > bar.getPaddingLeft() + bar.getPaddingRight()) {
            // Out-of-range progress is clamped, and Math.max(1, max) avoids dividing by zero when
            // the bar's max is 0.
            int clamped = Math.max(0, Math.min(bar.getMax(), progress));
            // E.g. width 220, padding 10 on each side, max 100, progress 25: the track is 200
            // wide, so x = 10 + 50 = 60.
            float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight())
                    * ((float) clamped / Math.max(1, bar.getMax()));
            long now = SystemClock.uptimeMillis();
            MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2.0F, 0);
            MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, bar.getHeight() / 2.0F, 0);
            // The events are recycled in finally so they return to the pool even if dispatching
            // throws.
            try {
                bar.dispatchTouchEvent(down);
                bar.dispatchTouchEvent(up);
            } finally {
                down.recycle();
                up.recycle();
            }
        }
    }

    private GradientDrawable shape(int fill, float radius, int stroke, float strokeWidth) {
        GradientDrawable drawable = new GradientDrawable();
        // Stepped mode swaps the solid panel colors for translucent ones.
        if (stepped) {
            if (fill == -16053493) {
                fill = -1290726117;
            } else if (fill == -15461356) {
                fill = 1712987942;
            } else if (fill == -14342875) {
                fill = 1715414315;
            }
            if (stroke == -15066598 || stroke == -14079703) {
                stroke = 620756991;
            }
        }
        drawable.setColor(fill);
        drawable.setCornerRadius(0.0F);
        // A stroke color of 0 draws no border; otherwise the width is at least 1 pixel after
        // scaling.
        if (stroke != 0) {
            drawable.setStroke(Math.max(1, d(strokeWidth)), stroke);
        }
        return drawable;
    }

    private void shiftGame(float offset) {
        View view = gameView();
        // Skips the set when the offset is unchanged, avoiding needless redraws.
        if (view != null && view.getTranslationX() != offset) {
            view.setTranslationX(offset);
        }
    }

    private void shiftGameToFreeArea() {
        if (root != null && root.getParent() != null) {
            if (stepped) {
                if (createDetached) {
                    return;
                }
                // Centers the game in the area left free by the panel; with no padding and a
                // density of 1 this is (386 - 160) / 2 = 113.
                float offset = (root.getPaddingLeft() - root.getPaddingRight() + d(386.0F) - d(160.0F)) / 2.0F;
                shiftGame(offset);
                syncCreateRevealedArea();
                if (createRotateHint != null && createRotateHint.getWidth() > 0) {
                    // Places the hint's center at the root center plus the offset, e.g. root 1000,
                    // offset 113, left 400, width 200 gives 500 + 113 - 400 - 100 = 113. It waits
                    // until the hint has been laid out with a width.
                    createRotateHint.setTranslationX(root.getWidth() / 2.0F + offset - createRotateHint.getLeft()
                            - createRotateHint.getWidth() / 2.0F);
                }
                if (createCameraControls != null && createCameraControls.getWidth() > 0) {
                    createCameraControls.setTranslationX(root.getWidth() / 2.0F + offset
                            - createCameraControls.getLeft() - createCameraControls.getWidth() / 2.0F);
                }
            } else {
                // Outside stepped mode the game moves right by half of the left padding plus the
                // panel width.
                shiftGame((root.getPaddingLeft() + PANEL_W) / 2.0F);
            }
        }
    }
}
