/*
 * Builds and queries the character-creator step panels: it converts dp sizes, places views on the
 * root frame, finds pickers, camera bars and grouped blocks inside the view tree, and draws the
 * three-tab hair-colour grid. Hair-colour state is kept per gender (palette cache, free colour)
 * and per view (tab mode, colour-support result), so changing `female` switches to the other
 * gender's entries. Photo rows, matches and face variations come from `previewBridge` when it is
 * set, and from `CreatorPhotoCatalog` otherwise. Owner and editor state is read through
 * reflection, and any failure there counts as not ready.
 */
package com.zalvator.game.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;

final class HypeCreatorSteps {
    /**
     * Maps a step index to a page id; the entries equal their indices, so `CREATE_PAGES[step]`
     * returns `step` for 0 to 4.
     */
    private static final int[] CREATE_PAGES = {0, 1, 2, 3, 4};

    private final Activity a;
    private final FrameLayout overlay;
    private FrameLayout root;
    private final float k;
    private final float createUnit;
    private final boolean stepped;
    private final PreviewBridge previewBridge;
    private boolean female;
    private int step;
    private boolean createDetached;
    private boolean createDnaUserAction;
    private final Map<String, Bitmap> cache;
    private final Map<Boolean, int[]> createHairCache;
    /**
     * Hair tab per swatch view: 0 shows the natural colours, 1 the fantasy colours and 2 the
     * free-colour panel; views without an entry use 0.
     */
    private final Map<View, Integer> createHairModes;
    private final Map<View, Boolean> createColorSupport;
    /**
     * Time of the last colour-support check for each host, so `createColorAllowed` re-checks at
     * most once every 250 ms.
     */
    private final Map<View, Long> createColorChecked;
    /**
     * Free hair colour chosen for each gender, always stored with a fully opaque alpha.
     */
    private final Map<Boolean, Integer> createLivre;
    private final Map<Integer, CreateStageGroups> createStageGroups;
    private WeakReference<Object> createBoundOwner;

    /**
     * Width and height go through `d` only when they are not negative, so negative layout
     * constants such as -1 (match parent) and -2 (wrap content) pass through unchanged; all four
     * margins are always converted.
     */
    private void createAt(View v, int width, int height, int gravity,
                          int left, int top, int right, int bottom) {
        if (width >= 0) width = d(width);
        if (height >= 0) height = d(height);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height, gravity);
        lp.setMargins(d(left), d(top), d(right), d(bottom));
        root.addView(v, lp);
    }

    /**
     * Takes 42% of the root's inner width and keeps it between 1 and d(380); for example, 1000 px
     * of content gives 420, which is then capped at d(380).
     */
    private int creatorPanelWidth(int parentW) {
        int content = parentW - root.getPaddingLeft() - root.getPaddingRight();
        int ratio = Math.round(content * 0.42f);
        return Math.min(d(380), Math.max(1, ratio));
    }

    /** Converts dp to pixels: stepped layouts use createUnit, others scale by k and the display density. */
    private int d(float dp) {
        float unit;
        if (stepped) {
            unit = createUnit;
        } else {
            // With k = 1.2 and density 2, 10 dp gives round(10 * 1.2 * 2) = 24 px; stepped layouts
            // skip both factors and use only createUnit.
            dp *= k;
            unit = a.getResources().getDisplayMetrics().density;
        }
        return Math.round(dp * unit);
    }

    private Typeface createFont(boolean bold) {
        try {
            String path = "hype_novo/fonts/montserrat_" + (bold ? "bold" : "regular") + ".ttf";
            return Typeface.createFromAsset(a.getAssets(), path);
        } catch (Exception ignored) {
            return bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
        }
    }

    /**
     * Only pages 2 to 4 with a selected group get their own key: 2000 + groups.page * 32 + the
     * index of the selected key, so group page 3 with key index 1 gives 2097. Every other case
     * returns the page number itself.
     */
    private int createGroupScrollKey(int page) {
        if (page < 2 || page > 4) return page;
        CreateStageGroups groups = createStageGroups.get(CREATE_PAGES[page]);
        if (groups == null) return page;
        for (int i = 0; i < groups.keys.length; i++) {
            if (groups.keys[i].equals(groups.selected)) return 2000 + groups.page * 32 + i;
        }
        return page;
    }

    /**
     * Searches depth-first through content descriptions, text and child views; the text is
     * lower-cased with Locale.ROOT, so the match is case-insensitive only when `needle` is already
     * lower case.
     */
    private boolean createControlMentions(View v, String needle) {
        CharSequence description = v.getContentDescription();
        if (description != null && description.toString().toLowerCase(Locale.ROOT).contains(needle))
            return true;
        if (v instanceof TextView && ((TextView) v).getText().toString().toLowerCase(Locale.ROOT)
                .contains(needle)) return true;
        if (!(v instanceof ViewGroup)) return false;
        ViewGroup group = (ViewGroup) v;
        for (int i = 0; i < group.getChildCount(); i++)
            if (createControlMentions(group.getChildAt(i), needle)) return true;
        return false;
    }

    /**
     * A layer block needs at least three children, with `head` at index 1 and a TextView at index
     * 2. It also needs one row whose SeekBar, either direct or wrapped in a RulerRow, has a
     * description starting with "Intensidade: ".
     */
    private boolean createIsLayerBlock(LinearLayout block, View head) {
        if (block.getChildCount() < 3 || block.getChildAt(1) != head || !(block.getChildAt(2) instanceof TextView))
            return false;
        for (int i = 0; i < block.getChildCount(); i++) {
            View row = block.getChildAt(i);
            SeekBar seek = row instanceof RulerRow ? ((RulerRow) row).bar
                    : row instanceof SeekBar ? (SeekBar) row : null;
            CharSequence description = seek == null ? null : seek.getContentDescription();
            if (description != null && description.toString().startsWith("Intensidade: ")) return true;
        }
        return false;
    }

    private boolean createEyeBar(View v) {
        CharSequence description = v.getContentDescription();
        return v instanceof SeekBar && description != null
                && description.toString().startsWith("Olhos (0 = original)");
    }

    /**
     * A missing, disabled or detached host is never allowed. With a preview bridge, any enabled
     * host is allowed. Otherwise the result comes from the catalog, cached per host and refreshed
     * when forced or when at least 250 ms have passed.
     */
    private boolean createColorAllowed(View host, boolean force) {
        if (host == null || !host.isEnabled() || createDetached) return false;
        if (previewBridge != null) return true;
        long now = SystemClock.uptimeMillis();
        Long last = createColorChecked.get(host);
        if (force || last == null || now - last >= 250L) {
            createColorSupport.put(host, CreatorPhotoCatalog.isColorSupported(host));
            createColorChecked.put(host, now);
        }
        return Boolean.TRUE.equals(createColorSupport.get(host));
    }

    /**
     * Loads the palette once per gender; `containsKey` is used so that a null result is cached as
     * well and not fetched again.
     */
    private int[] createHairPalette() {
        if (!createHairCache.containsKey(female)) {
            createHairCache.put(female,
                    CreatorPhotoCatalog.hairColors(a, female));
        }
        return createHairCache.get(female);
    }

    /**
     * Of the 64 codes, those below 32 or from 55 on are natural (32 + 9 = 41 entries), and codes
     * 32 to 54 are fantasy (23 entries). Mode 2 returns an empty array because the free tab draws
     * no grid.
     */
    private int[] createHairIndices(View v) {
        int mode = createHairModes.containsKey(v) ? createHairModes.get(v) : 0;
        if (mode == 2) return new int[0];
        int[] out = new int[mode == 0 ? 41 : 23];
        int n = 0;
        for (int i = 0; i < 64; i++) {
            boolean natural = i < 32 || i >= 55;
            if (natural == (mode == 0)) out[n++] = i;
        }
        return out;
    }

    /**
     * Draws the tab strip, then either the free-colour panel or an 8-column grid of the current
     * tab's codes, and outlines the selected code in red when colour is supported.
     */
    private void drawCreateHairColors(View v, Canvas canvas, View picker, Paint paint) {
        int[] palette = createHairPalette();
        if (palette == null || palette.length < 64) return;
        int count = picker instanceof SeekBar ? 64 : editorPickerCount(picker);
        // An offset of 1 means the picker keeps slot 0 before the 64 palette codes (a SeekBar with
        // max 64, or 65 or more entries), so a raw position of 5 selects palette code 4.
        int offset = (picker instanceof SeekBar ? ((SeekBar) picker).getMax() == 64
                : count >= 65) ? 1 : 0;
        // A SeekBar is always counted as a valid hair picker. Other pickers need at least 65
        // entries, or exactly 64 when a preview bridge is present, and all of them must pass the
        // colour check.
        boolean supported = picker.isEnabled() && (picker instanceof SeekBar || count >= 65
                || (previewBridge != null && count == 64)) && createColorAllowed(picker, false);
        float alpha = picker instanceof SeekBar || supported ? 1f : 0.45f;
        if (v.getAlpha() != alpha) v.setAlpha(alpha);
        int selected = (picker instanceof SeekBar ? ((SeekBar) picker).getProgress()
                : editorPickerIndex(picker)) - offset;
        int mode = createHairModes.containsKey(v) ? createHairModes.get(v) : 0;
        String[] labels = {"NATURAL", "FANTASIA", "LIVRE"};
        paint.setTypeface(bold());
        paint.setTextSize(sp(9));
        paint.setTextAlign(Paint.Align.CENTER);
        float tabW = v.getWidth() / 3f;
        for (int t = 0; t < 3; t++) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(t == mode ? 0xff252525 : Color.TRANSPARENT);
            paint.setAlpha(255);
            // Each tab is a third of the view's width, minus a d(4) gap, and d(28) tall; only the
            // active tab gets a filled background.
            canvas.drawRect(t * tabW, 0, (t + 1) * tabW - d(4), d(28), paint);
            paint.setColor(t == mode ? 0xffffffff : 0xffa8a8a8);
            paint.setAlpha(255);
            canvas.drawText(labels[t], (t + 0.5f) * tabW, d(18), paint);
        }
        paint.setTextAlign(Paint.Align.LEFT);
        if (mode == 2) {
            drawCreateLivre(v, canvas, picker, paint, supported);
            return;
        }
        // Grid rows begin at d(34), just below the tab strip, and each cell is one eighth of the
        // view's width; the inset keeps a gap of at least 1 px between swatches.
        float cell = v.getWidth() / 8f;
        float inset = Math.max(1f, cell * 0.06f);
        int[] indices = createHairIndices(v);
        for (int n = 0; n < indices.length; n++) {
            int code = indices[n];
            float left = (n % 8) * cell;
            float top = d(34) + (n / 8) * cell;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(palette[code]);
            paint.setAlpha(supported ? 255 : 90);
            canvas.drawRect(left + inset, top + inset, left + cell - inset, top + cell - inset, paint);
            if (supported && code == selected) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(Math.max(2f, cell * 0.08f));
                paint.setColor(0xffc93d3d);
                paint.setAlpha(255);
                canvas.drawRect(left + inset * 0.5f, top + inset * 0.5f, left + cell - inset * 0.5f,
                        top + cell - inset * 0.5f, paint);
            }
        }
    }

    /**
     * The colour picker starts on the saved free colour if it is active, otherwise on the palette
     * colour at the picker's offset-adjusted position, and on a fixed brown when that position is
     * outside the palette.
     */
    private void createOpenLivre(View hair, View process) {
        Integer saved = createLivreActive(hair);
        int color;
        if (saved != null) {
            color = saved;
        } else {
            int[] palette = createHairPalette();
            boolean seek = hair instanceof SeekBar;
            int count = seek ? 64 : editorPickerCount(hair);
            int offset = (seek ? ((SeekBar) hair).getMax() == 64
                    : count >= 65) ? 1 : 0;
            int index = (seek ? ((SeekBar) hair).getProgress() : editorPickerIndex(hair)) - offset;
            color = palette != null && index >= 0 && index < palette.length
                    ? palette[index] : 0xff6b4226;
        }
        // Captures the gender at opening, so a colour picked after switching gender, or after the
        // panel is detached, is neither applied nor stored.
        boolean owner = female;
        HypeHairColorPicker.INSTANCE.open(a, overlay, 0xff000000 | color, picked -> {
            if (!createDetached && owner == female && createApplyLivre(picked)) {
                createLivre.put(owner, 0xff000000 | picked);
                createDnaUserAction = true;
            }
            // Redraws the swatch view even when the colour was rejected, so its display follows
            // the current state.
            process.invalidate();
            return Unit.INSTANCE;
        });
    }

    /**
     * Only acts when the live editor session read through reflection has sessionMode 2. It
     * switches the mode to 3 for the retail colour call, and the finally block sets it back to 2
     * even if that call throws.
     */
    private static boolean createApplyLivre(int color) {
        try {
            Class<?> editor = Class.forName("com.zalvator.game.ui.HypeAppearanceEditor$Editor");
            Field live = editor.getDeclaredField("LIVE");
            Field mode = editor.getDeclaredField("sessionMode");
            live.setAccessible(true);
            mode.setAccessible(true);
            Object current = live.get(null);
            Object session = current instanceof WeakReference<?> ? ((WeakReference<?>) current).get() : null;
            if (session == null || mode.getInt(session) != 2) return false;
            mode.setInt(session, 3);
            try {
                return HypeAppearanceEditor.retailColor("hair",
                        HypeHairFree.encode(color));
            } finally {
                mode.setInt(session, 2);
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Reflection and runtime failures are logged and reported as not applied, which leaves
            // the stored free colour unchanged.
            Log.w("HypeCreator", "CABELOLIVRE1204 falhou", e);
            return false;
        }
    }

    /**
     * Returns the first hair swatch or picker swatch found depth-first, or null when the subtree
     * has none.
     */
    private View createFindHairColor(View v) {
        if (v instanceof Swatches && ((Swatches) v).createHair) return v;
        if (v instanceof PickerSwatches) return v;
        if (!(v instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) v;
        for (int i = 0; i < group.getChildCount(); i++) {
            View found = createFindHairColor(group.getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private boolean createPhotoMatches(View picker, CreatorPhotoCatalog.Item item) {
        try {
            return previewBridge == null ? CreatorPhotoCatalog.matches(picker, item)
                    : previewBridge.photoMatches(picker, item);
        } catch (RuntimeException e) {
            return false;
        }
    }

    private Bitmap createPhotoBitmap(CreatorPhotoCatalog.Item item) {
        if (item == null || item.photoAsset == null) return null;
        // The cache key includes partSha as well as the asset path, so two items that share a
        // photo file can still have separate entries. A null bitmap is not cached, so a failed
        // load is tried again on the next call.
        String key = item.photoAsset + "#" + item.partSha;
        Bitmap bitmap = cache.get(key);
        if (bitmap == null) {
            bitmap = CreatorPhotoCatalog.bitmap(a, item);
            if (bitmap != null) cache.put(key, bitmap);
        }
        return bitmap;
    }

    private int createPhotoIndex(View picker) {
        return picker instanceof SeekBar ? ((SeekBar) picker).getProgress()
                : editorPickerIndex(picker);
    }

    /**
     * Counts pickers in the subtree; a picker counts as 1 and its own children are not searched.
     */
    private int createNestedPickers(View v) {
        if (isPicker(v)) return 1;
        if (!(v instanceof ViewGroup)) return 0;
        int total = 0;
        ViewGroup group = (ViewGroup) v;
        for (int i = 0; i < group.getChildCount(); i++)
            total += createNestedPickers(group.getChildAt(i));
        return total;
    }

    /**
     * Returns the index of the direct child that contains `target` at any depth, or -1.
     */
    private static int createChildIndex(ViewGroup parent, View target) {
        for (int i = 0; i < parent.getChildCount(); i++)
            if (createIsInside(parent.getChildAt(i), target)) return i;
        return -1;
    }

    private static boolean createIsInside(View ancestor, View view) {
        while (view != null) {
            if (view == ancestor) return true;
            View next = view.getParent() instanceof View ? (View) view.getParent() : null;
            view = next;
        }
        return false;
    }

    /**
     * The free colour is active only while the raw picker position is 0, before any offset is
     * subtracted.
     */
    private Integer createLivreActive(View picker) {
        Integer color = createLivre.get(female);
        if (color == null) return null;
        int index = picker instanceof SeekBar ? ((SeekBar) picker).getProgress()
                : editorPickerIndex(picker);
        return index == 0 ? color : null;
    }

    private SeekBar createCameraBar(View v, String description) {
        // Passing the root itself returns null. Elsewhere a null content description is compared
        // as an empty string.
        if (v == root) return null;
        if (v instanceof SeekBar && description.contentEquals(
                v.getContentDescription() == null ? "" : v.getContentDescription()))
            return (SeekBar) v;
        if (!(v instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) v;
        for (int i = 0; i < group.getChildCount(); i++) {
            SeekBar nested = createCameraBar(group.getChildAt(i), description);
            if (nested != null) return nested;
        }
        return null;
    }

    /**
     * Relies on a fixed layout: the bar's parent has a header at child 0, the header has a label
     * group at child 1, and the readout is that group's child 1. Any other shape returns null.
     */
    private TextView createCameraReadout(SeekBar bar) {
        if (!(bar.getParent() instanceof ViewGroup)) return null;
        ViewGroup camera = (ViewGroup) bar.getParent();
        if (camera.getChildCount() < 1 || !(camera.getChildAt(0) instanceof ViewGroup)) return null;
        ViewGroup header = (ViewGroup) camera.getChildAt(0);
        if (header.getChildCount() < 2 || !(header.getChildAt(1) instanceof ViewGroup)) return null;
        ViewGroup labels = (ViewGroup) header.getChildAt(1);
        return labels.getChildCount() > 1 && labels.getChildAt(1) instanceof TextView
                ? (TextView) labels.getChildAt(1) : null;
    }

    /**
     * A runtime failure while reading rows gives an empty list, so callers never see the
     * exception.
     */
    private List<CreatorPhotoCatalog.Item> createPhotoRows(View picker) {
        try {
            return previewBridge == null ? CreatorPhotoCatalog.rows(picker)
                    : previewBridge.photoRows(picker);
        } catch (RuntimeException e) {
            return Collections.emptyList();
        }
    }

    private int[] createVariationIds() {
        if (previewBridge == null) return hypeVariations();
        ArrayList<Integer> ids = new ArrayList<>();
        for (CreatorPhotoCatalog.Item item : previewBridge.faceVariationPhotos()) {
            int id = photoFaceId(item);
            // Keeps only ids from 47 to 142 that belong to the current gender, and drops
            // duplicates while keeping the order in which they first appear.
            if (id < 47 || id > 142 || item.female != female || ids.contains(id)) continue;
            ids.add(id);
        }
        int[] out = new int[ids.size()];
        for (int i = 0; i < out.length; i++) out[i] = ids.get(i);
        return out;
    }

    private CreatorPhotoCatalog.Item createVariationPhoto(int id) {
        if (previewBridge == null)
            return CreatorPhotoCatalog.resolveVariation(a, female, id);
        for (CreatorPhotoCatalog.Item item : previewBridge.faceVariationPhotos())
            if (item.female == female && photoFaceId(item) == id) return item;
        return null;
    }

    /**
     * Ready means the bound owner still exists, the root is create-ready, sessionMode is 2, the
     * owner is not closed or pending, and the ready flag for the current gender mode is set. For
     * variations, autoPending must also be clear.
     */
    private boolean createOwnerReady(boolean variation) {
        Object owner = createBoundOwner.get();
        if (owner == null || !CreatorPhotoCatalog.isCreateReady(root)) return false;
        try {
            return (Integer) createOwnerField(owner, "sessionMode") == 2
                    && !((AtomicBoolean) createOwnerField(owner, "closed")).get()
                    && !(boolean) createOwnerField(owner, "pending")
                    && (boolean) createOwnerField(owner,
                    (boolean) createOwnerField(owner, "femaleMode")
                            ? "femaleReady" : "ready") && (!variation
                    || !(boolean) createOwnerField(owner, "autoPending"));
        } catch (Exception | LinkageError ignored) {
            return false;
        }
    }

    private Object createOwnerField(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Gathers the head, the panel, and every picker-free sibling whose text mentions the beard or
     * eyebrow needle. It moves them, in their existing order, into a new tagged vertical block
     * that is added at the end of the parent, full width and wrap-content height.
     */
    private View createStandaloneBlock(View head, CreatePhotoPanel panel, String page) {
        if (!(head.getParent() instanceof LinearLayout)) return null;
        LinearLayout parent = (LinearLayout) head.getParent();
        String needle = "beard".equals(page) ? "barba" : "sobrancelh";
        List<View> blockViews = new ArrayList<>();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child == head || child == panel
                    || createNestedPickers(child) == 0 && createControlMentions(child, needle))
                blockViews.add(child);
        }
        if (!blockViews.contains(head)) return null;
        LinearLayout block = new LinearLayout(a);
        block.setOrientation(LinearLayout.VERTICAL);
        block.setTag("creator-standalone-group");
        for (View view : blockViews) {
            // The panel is moved without recording its parent; every other moved view gets its
            // parent recorded first.
            if (view != panel) rememberCreateParent(view);
            parent.removeView(view);
            block.addView(view);
        }
        parent.addView(block, new LinearLayout.LayoutParams(-1, -2));
        return block;
    }

    /**
     * The free tab has a fixed height of d(96). The grid tabs need d(34) plus one cell per row of
     * eight: the natural tab needs 6 rows and the fantasy tab 3.
     */
    private int createHairHeight(View v, int w) {
        int mode = createHairModes.containsKey(v) ? createHairModes.get(v) : 0;
        if (mode == 2) return d(96);
        int rows = (createHairIndices(v).length + 7) / 8;
        return d(34) + rows * (w / 8);
    }

    /**
     * Clamps the step into 0 to 4. Chest-hair and body-blemish groups use camera page 4; otherwise
     * page 4 shares camera 2, so step 4 with "ageing" selected gives 2.
     */
    private int createSelectedCameraPage() {
        int page = CREATE_PAGES[Math.max(0, Math.min(CREATE_PAGES.length - 1, step))];
        CreateStageGroups groups = createStageGroups.get(page);
        String selected = groups == null ? "" : groups.selected;
        if ("chestHair".equals(selected) || "bodyBlemishes".equals(selected)
                || "bodyBlemishesAdditional".equals(selected)) return 4;
        return page == 4 ? 2 : page;
    }

    /**
     * Maps a group key to the creator page that holds it, and returns -1 for unknown keys.
     */
    private int createGroupPage(String key) {
        if ("makeup".equals(key) || "blush".equals(key) || "lipstick".equals(key)) return 2;
        if ("eyebrows".equals(key) || "beard".equals(key) || "chestHair".equals(key)) return 3;
        if ("blemishes".equals(key) || "freckles".equals(key) || "ageing".equals(key)
                || "sundamage".equals(key) || "complexion".equals(key)
                || "bodyBlemishes".equals(key)
                || "bodyBlemishesAdditional".equals(key)) return 4;
        return -1;
    }
}
