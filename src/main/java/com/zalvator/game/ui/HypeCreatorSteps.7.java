/*
 * Runs a stepped character-creator screen by moving existing views (seek bars, readouts, pickers,
 * photo panels, tone swatches) into its own nine pages, carousel and camera row, then keeping
 * selection highlights, scroll positions and skin or palette colours in step with the editor.
 * Shared state such as the pages array, the identity-keyed view maps, the caches and the "last"
 * marker fields lets repeated calls skip work already done. Selections always go through the
 * father and mix bars, then editorFace or editorReset, then afterPick. Two polling methods apply
 * the default face once the owner is ready and then report readiness, each at most once.
 */
package com.zalvator.game.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class HypeCreatorSteps {
    /**
     * Set from SystemClock.uptimeMillis, which does not advance while the device is in deep sleep.
     */
    private static long newRegistrationAt;
    /**
     * Preset ids for the male parent list; its 25 entries also shift where pickShape's range of
     * shapes starts on the father bar.
     */
    static final int[] PARENTS_MEN = {46, 0, 1, 2, 3, 4, 5, 6, 7,
            8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 42, 43,
            44};
    /**
     * Female counterpart with 23 entries, so female shapes start two positions lower on the father
     * bar than male ones.
     */
    static final int[] PARENTS_WOMEN = {46, 21, 22, 23, 24, 25, 26,
            27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41,
            45};
    /**
     * Held weakly so this static field cannot keep a finished Activity alive; it starts empty, so
     * get() returns null until markNewRegistration runs.
     */
    private static WeakReference<Activity> newRegistrationOwner =
            new WeakReference<Activity>(null);
    private FrameLayout allFaces;
    private LinearLayout carousel;
    private LinearLayout createCameraControls;
    private boolean createDetached;
    private boolean createDnaUserAction;
    private LinearLayout createEyePart;
    private boolean createInitialApplied;
    private boolean createInitialPending;
    /**
     * Counts consecutive polls in which the owner reported ready after the defaults were applied;
     * any poll that is not ready resets it to zero.
     */
    private int createInitialStableFrames;
    private boolean createInitialUserInteracted;
    private LinearLayout createToneHost;
    private LinearLayout eyesWrap;
    private LinearLayout faceDetails;
    private SeekBar fatherBar;
    private View femaleFaceSection;
    private View lastFaceTarget;
    /**
     * Signature built by markRosto from editor state, shape position and view count; it lets
     * unchanged calls return before any restyling or scrolling.
     */
    private String lastRostoMark;
    private View lastToneTarget;
    private SeekBar mixBar;
    /**
     * Start time for pollPadrao1203's 30-second window, on the uptime clock.
     */
    private long padrao1203Since;
    private FrameLayout root;
    private HorizontalScrollView stripScroll;
    private SeekBar thirdMixBar;
    private HorizontalScrollView toneScroll;
    /**
     * Keyed by view identity rather than equals, so two distinct views never share an entry.
     */
    private final Map<View, CreatePhotoPanel> createPhotoPanels =
            new IdentityHashMap<View, CreatePhotoPanel>();
    /**
     * One container per step, indexed the same way as pageName, 0 to 8.
     */
    private final LinearLayout[] pages = new LinearLayout[9];
    private int step;
    private final List<LinearLayout> parts;
    private final List<String> partNames;
    private final Map<View, Boolean> converted;
    private final List<ImageView> presetViews;
    private final List<View> rostoViews;
    private final List<View> gridViews;
    private final Map<String, Bitmap> createSkinCache;
    private final Map<String, Integer> createSkinColorCache;
    private final Map<View, CreateGroupPlacement> createGroupPlacements;
    private final Map<Integer, LinearLayout> createNativeTails;
    private WeakReference<Object> createBoundOwner;
    /**
     * -2 stops pollPadrao1203; a value of 0 or more must match the owner's femaleMode, where 1
     * means female.
     */
    private int padrao1203Target;
    private final Map<String, int[]> palettes;
    private final Activity a;
    private final FrameLayout overlay;
    private final PreviewBridge previewBridge;
    private final boolean stepped;
    private boolean female;

    /**
     * A null activity is ignored and leaves the previous owner and timestamp as they were.
     */
    static void markNewRegistration(Activity activity) {
        if (activity == null) {
            return;
        }
        newRegistrationOwner = new WeakReference<Activity>(activity);
        newRegistrationAt = SystemClock.uptimeMillis();
    }

    /**
     * A preset is selected when its Integer tag equals presetMark: it gets the lighter fill with a
     * width-2 red stroke, and all others get the dark fill with a width-1 stroke. Every preset
     * must carry an Integer tag, since a null tag fails on unboxing.
     */
    private void markPresets() {
        final int parent = presetMark();
        for (ImageView preset : presetViews) {
            boolean on = ((Integer) preset.getTag()) == parent;
            preset.setBackground(shape(on ? 0xff252525 : 0xff141414,
                    0, on ? 0xffc93d3d : 0xff1a1a1a, on ? 2 : 1));
        }
        if (allFaces != null) {
            markAll(allFaces, parent);
        }
    }

    /**
     * Builds a signature such as "3/1/2/40" for state {3,1}, shape position 2 and 40 views, or
     * "-/2/40" with no editor state, and returns when it matches the last one. Because of that
     * early return, highlights, presets and scrolling are only refreshed after something changes.
     */
    private void markRosto() {
        int[] state = editorState();
        int shapePos = presetPos();
        String mark = new StringBuilder()
                .append(state == null ? "-" : state[0] + "/" + state[1])
                .append("/").append(shapePos)
                .append("/").append(rostoViews.size()).toString();
        if (mark.equals(lastRostoMark)) {
            return;
        }
        lastRostoMark = mark;
        View faceTarget = null;
        View shapeTarget = null;
        View toneTarget = null;
        for (View item : rostoViews) {
            Object tag = item.getTag();
            // && binds tighter than ||, so the shape tag can match even when the editor state is
            // null.
            boolean on = state != null
                    && (("rosto:" + state[0]).equals(tag)
                    || ("tone:" + state[1]).equals(tag))
                    || ("shape:" + shapePos).equals(tag);
            item.setBackground(shape(on ? 0xff252525 : 0xff141414,
                    0, on ? 0xffc93d3d : 0xff1a1a1a, on ? 2 : 1));
            // Grid views are restyled like the rest but never become scroll targets.
            if (on && !gridViews.contains(item)) {
                String key = String.valueOf(tag);
                if (key.startsWith("rosto:")) {
                    faceTarget = item;
                } else if (key.startsWith("shape:")) {
                    shapeTarget = item;
                } else if (key.startsWith("tone:")) {
                    toneTarget = item;
                }
            }
        }
        markPresets();
        // With no face tag selected, the selected shape becomes the strip's scroll target instead.
        if (faceTarget == null) {
            faceTarget = shapeTarget;
        }
        int parent = presetMark();
        boolean fromPreset = false;
        if (faceTarget == null) {
            // The loop has no break, so if several presets share the tag, the last one wins.
            for (ImageView preset : presetViews) {
                if (((Integer) preset.getTag()) == parent) {
                    faceTarget = preset;
                    fromPreset = true;
                }
            }
        }
        // A target is only remembered once ensureVisible reports success, so a failed scroll is
        // tried again the next time markRosto gets past its early return.
        if (faceTarget != null && faceTarget != lastFaceTarget) {
            // A preset found with nothing marked yet is remembered without scrolling.
            if (fromPreset && lastFaceTarget == null) {
                lastFaceTarget = faceTarget;
            } else if (ensureVisible(stripScroll, faceTarget)) {
                lastFaceTarget = faceTarget;
            }
        }
        if (toneTarget != null && toneTarget != lastToneTarget
                && ensureVisible(toneScroll, toneTarget)) {
            lastToneTarget = toneTarget;
        }
    }

    /**
     * Takes a seek bar and, if present, its readout out of their current parents and rebuilds them
     * as a titled column in createCameraControls. rememberCreateParent runs before either view is
     * detached. Both views must have a ViewGroup parent, or the removal casts fail. Width 0 with
     * weight 1 makes the columns share the row equally, and spaced adds an 18dp right gap.
     */
    private void mountCreateCameraColumn(String title, SeekBar target,
                                         boolean spaced) {
        TextView readout = createCameraReadout(target);
        rememberCreateParent(target);
        if (readout != null) {
            rememberCreateParent(readout);
        }
        LinearLayout block = new LinearLayout(a);
        block.setOrientation(LinearLayout.VERTICAL);

        LinearLayout header = new LinearLayout(a);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(text(title, 10, true, 0xffffffff),
                new LinearLayout.LayoutParams(0, d(22f), 1f));

        if (readout != null) {
            ((ViewGroup) readout.getParent()).removeView(readout);
            readout.setTypeface(regular());
            readout.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    sp(10));
            readout.setTextColor(0xffa8a8a8);
            header.addView(readout,
                    new LinearLayout.LayoutParams(-2, d(22f)));
        }

        block.addView(header);
        ((ViewGroup) target.getParent()).removeView(target);
        styleBar(target);
        block.addView(target,
                new LinearLayout.LayoutParams(-1, d(34f)));

        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(0, -2, 1f);
        if (spaced) {
            params.rightMargin = d(18f);
        }
        createCameraControls.addView(block, params);
    }

    /**
     * Safe to call again for the same original because of the placement check; views with no
     * ViewGroup parent are skipped. The eye part is created lazily on page 1 and registered in
     * parts and partNames before the chips are rebuilt, so the new chip shows up.
     */
    private void mountCreateEyePhotos(View original, CreatePhotoPanel panel) {
        if (createGroupPlacements.containsKey(original)) {
            return;
        }
        if (!(original.getParent() instanceof ViewGroup)) {
            return;
        }
        if (createEyePart == null) {
            createEyePart = new LinearLayout(a);
            createEyePart.setOrientation(LinearLayout.VERTICAL);
            createEyePart.setTag("creator-eye-part");
            pages[1].addView(createEyePart,
                    new LinearLayout.LayoutParams(-1, -2));
            parts.add(createEyePart);
            partNames.add("Cor dos olhos");
            buildCreatePartChips();
        }
        // When the original sits inside a RulerRow, the whole row is placed instead of the bare
        // view.
        View target = original.getParent() instanceof RulerRow
                ? (View) original.getParent() : original;
        CreateGroupPlacement placement =
                new CreateGroupPlacement(original, target, createEyePart);
        // Detaches the panel first, because a view can have only one parent and addView would
        // throw otherwise.
        if (panel.getParent() instanceof ViewGroup) {
            ((ViewGroup) panel.getParent()).removeView(panel);
        }
        placement.wrapper.addView(panel,
                new LinearLayout.LayoutParams(-1, -2));
        createGroupPlacements.put(original, placement);
    }

    /**
     * On step 4 the tone host goes to the top of page 4 (index 0); on any other step it is
     * appended to the carousel. The early return keeps repeated calls from reordering it.
     */
    private void moveCreateToneHost() {
        if (createToneHost == null) {
            return;
        }
        LinearLayout target = step == 4 ? pages[4] : carousel;
        if (createToneHost.getParent() == target) {
            return;
        }
        if (createToneHost.getParent() instanceof ViewGroup) {
            ((ViewGroup) createToneHost.getParent())
                    .removeView(createToneHost);
        }
        if (step == 4) {
            target.addView(createToneHost, 0,
                    new LinearLayout.LayoutParams(-1, -2));
        } else {
            target.addView(createToneHost,
                    new LinearLayout.LayoutParams(-1, -2));
        }
    }

    /**
     * Moves the female eyes view onto page 3, together with the sibling right after it when that
     * sibling is a LinearLayout with exactly three children, wrapping both in eyesWrap. It then
     * moves whatever is still on page 2 under a "DETALHES DO ROSTO" heading on page 4.
     */
    private void moveFreeFaceDetails() {
        View eyes = pages[2].findViewWithTag("appearance-female-eyes");
        if (eyes != null && eyes.getParent() instanceof ViewGroup) {
            ViewGroup source = (ViewGroup) eyes.getParent();
            int index = source.indexOfChild(eyes);
            View makeup = index + 1 < source.getChildCount()
                    ? source.getChildAt(index + 1) : null;
            eyesWrap = new LinearLayout(a);
            eyesWrap.setOrientation(LinearLayout.VERTICAL);
            source.removeView(eyes);
            eyesWrap.addView(eyes);
            if (makeup instanceof LinearLayout
                    && ((LinearLayout) makeup).getChildCount() == 3) {
                source.removeView(makeup);
                eyesWrap.addView(makeup);
            }
            femaleFaceSection = source;
            pages[3].addView(eyesWrap,
                    new LinearLayout.LayoutParams(-1, -2));
        }

        // Copies the children first, because removing them while walking by index would skip every
        // other child.
        List<View> details = new ArrayList<View>();
        for (int index = 0; index < pages[2].getChildCount(); index++) {
            details.add(pages[2].getChildAt(index));
        }
        if (details.isEmpty()) {
            return;
        }

        faceDetails = new LinearLayout(a);
        faceDetails.setOrientation(LinearLayout.VERTICAL);
        TextView title = text("DETALHES DO ROSTO", 16, true,
                0xffffffff);
        title.setPadding(0, d(16f), 0, d(6f));
        // Entered in converted as already handled.
        converted.put(title, Boolean.TRUE);
        faceDetails.addView(title);

        for (View detail : details) {
            pages[2].removeView(detail);
            faceDetails.addView(detail);
        }
        pages[4].addView(faceDetails,
                new LinearLayout.LayoutParams(-1, -2));
    }

    /**
     * Reorders the hair tail (native tail 3) so that the block from just after the body-hair
     * control through the head panel moves in front of the body-hair control. Only the first
     * matching hair picker is used, and the iteration order of IdentityHashMap is unspecified. The
     * move happens only when body hair, picker and head panel share a LinearLayout ancestor in the
     * order body, then picker, then head panel at or after the picker.
     */
    private void orderCreateHair() {
        LinearLayout hairPage = createNativeTails.get(3);
        if (hairPage == null) {
            return;
        }

        View headPicker = null;
        CreatePhotoPanel headPanel = null;
        for (Map.Entry<View, CreatePhotoPanel> entry
                : createPhotoPanels.entrySet()) {
            if (createIsInside(hairPage, entry.getKey())
                    && CreatorPhotoCatalog.isHairPicker(entry.getKey())) {
                headPicker = entry.getKey();
                headPanel = entry.getValue();
                break;
            }
        }

        View bodyHair = createFindHairColor(hairPage);
        if (headPicker == null || headPanel == null || bodyHair == null) {
            return;
        }

        // Ancestor chain of the body-hair view, stopping at hairPage, used to find the closest
        // container it shares with the head panel.
        List<View> bodyPath = new ArrayList<View>();
        View cursor = bodyHair;
        while (cursor != null) {
            bodyPath.add(cursor);
            if (cursor == hairPage) {
                break;
            }
            cursor = cursor.getParent() instanceof View
                    ? (View) cursor.getParent() : null;
        }

        View headPath = headPanel;
        // Reaching hairPage without meeting the chain means there is no shared container below the
        // page, so nothing is moved.
        while (headPath != null && !bodyPath.contains(headPath)) {
            if (headPath == hairPage) {
                headPath = null;
                break;
            }
            headPath = headPath.getParent() instanceof View
                    ? (View) headPath.getParent() : null;
        }
        ViewGroup parent = headPath instanceof LinearLayout
                ? (LinearLayout) headPath : null;
        if (parent == null) {
            return;
        }

        int bodyIndex = createChildIndex(parent, bodyHair);
        int pickerIndex = createChildIndex(parent, headPicker);
        int headIndex = createChildIndex(parent, headPanel);
        if (bodyIndex < 0 || pickerIndex < 0 || headIndex < 0
                || bodyIndex >= pickerIndex || headIndex < pickerIndex) {
            return;
        }

        // Steps back past hidden siblings, the tagged female hair-colour row and parts of the
        // swatches' own picker, so these stay attached to the body control. Example: body at 5,
        // picker at 7, head at 8, child 4 GONE: insertAt becomes 4, children 6 to 8 move to 4 to
        // 6, and the GONE child and body follow at 7 and 8.
        int insertAt = bodyIndex;
        while (insertAt > 0) {
            View previous = parent.getChildAt(insertAt - 1);
            // && binds tighter than ||, so the PickerSwatches check only applies when bodyHair is
            // a PickerSwatches.
            boolean local = previous.getVisibility() == View.GONE
                    || "appearance-female-hair-color"
                    .equals(previous.getTag())
                    || bodyHair instanceof PickerSwatches
                    && createIsInside(previous,
                    ((PickerSwatches) bodyHair).picker);
            if (!local) {
                break;
            }
            insertAt--;
        }

        List<View> block = new ArrayList<View>();
        for (int index = bodyIndex + 1; index <= headIndex; index++) {
            block.add(parent.getChildAt(index));
        }
        for (View child : block) {
            parent.removeView(child);
        }
        for (int index = 0; index < block.size(); index++) {
            parent.addView(block.get(index), insertAt + index);
        }
    }

    /**
     * Any value other than 0 to 7, negatives included, falls through to the name of page 8.
     */
    static String pageName(int page) {
        switch (page) {
            case 0:
                return "Heran\u00e7a";
            case 1:
                return "Rosto";
            case 2:
                return "Olhos e maquiagem";
            case 3:
                return "Cabelo e pelos";
            case 4:
                return "Pele e detalhes";
            case 5:
                return "Tatuagens";
            case 6:
                return "Cabe\u00e7a";
            case 7:
                return "Peito";
            default:
                return "Pernas";
        }
    }

    /**
     * Returns the pages for a mode in display order; mode 3, for example, starts at hair. Modes
     * not listed, such as 0 or 1, get {0, 1, 3, 4}.
     */
    static int[] pagesOf(int mode) {
        if (mode == 2) {
            return new int[]{0, 1, 2, 3, 4};
        }
        if (mode == 3) {
            return new int[]{3, 2, 4};
        }
        if (mode == 4) {
            return new int[]{5};
        }
        if (mode == 5) {
            return new int[]{6, 7, 8};
        }
        if (mode == 9) {
            return new int[]{0, 1};
        }
        return new int[]{0, 1, 3, 4};
    }

    /**
     * Cached under a key such as "true/2/5" (female, variation 2, tone 5). Because containsKey is
     * tested rather than the value, a null bitmap is cached as well and never requested again. The
     * preview bridge, when present, replaces the catalog as the source.
     */
    private void paintCreateTone(View swatch, int variation, int tone) {
        String key = female + "/" + variation + "/" + tone;
        if (!createSkinCache.containsKey(key)) {
            createSkinCache.put(key, previewBridge == null
                    ? CreatorPhotoCatalog.skinSwatch(a, female, variation, tone)
                    : previewBridge.skinSwatch(variation, tone));
        }
        Bitmap bitmap = createSkinCache.get(key);
        if (bitmap != null) {
            BitmapDrawable drawable =
                    new BitmapDrawable(a.getResources(), bitmap);
            drawable.setGravity(Gravity.FILL);
            drawable.setFilterBitmap(true);
            swatch.setBackground(drawable);
        } else {
            // No rendered swatch: fall back to a flat skin colour.
            if (!createSkinColorCache.containsKey(key)) {
                // An unresolved variation falls back to toneColor, so a swatch always gets some
                // colour.
                createSkinColorCache.put(key,
                        CreatorPhotoCatalog.resolveVariation(a, female, variation) == null
                                ? toneColor(tone)
                                : CreatorPhotoCatalog.skinColor(a, female, variation, tone));
            }
            swatch.setBackground(shape(createSkinColorCache.get(key).intValue(),
                    0, 0, 0));
        }
    }

    /**
     * In stepped mode the hair palette always comes from createHairPalette, bypassing the cache.
     * Other names are decoded once; failures and exceptions cache null, so a missing palette is
     * not retried. new File with a null parent directory resolves the name on its own.
     */
    private int[] palette(String name) {
        if (stepped && "hair-palette.png".equals(name)) {
            return createHairPalette();
        }
        if (palettes.containsKey(name)) {
            return palettes.get(name);
        }
        int[] colors = null;
        try {
            File file = new File(HypeAppearanceProdStyle.paletteDir, name);
            Bitmap bitmap = file.isFile()
                    ? BitmapFactory.decodeFile(file.getPath()) : null;
            // The asset fallback is only tried when a palette directory is set.
            if (bitmap == null && HypeAppearanceProdStyle.paletteDir != null) {
                bitmap = HypeTexdbAssets.sourceBitmap(file, false);
            }
            if (bitmap != null && bitmap.getHeight() >= 64) {
                // Sample 64 rows down a column three quarters across the image.
                colors = new int[64];
                // Example: 200 px wide and 256 px tall gives column min(199, 150) = 150, and index
                // 10 reads row 256*10/64 = 40. Images shorter than 64 rows give null, and the OR
                // forces every sample to be fully opaque.
                int column = Math.min(bitmap.getWidth() - 1,
                        bitmap.getWidth() * 3 / 4);
                for (int index = 0; index < 64; index++) {
                    colors[index] = bitmap.getPixel(column,
                            bitmap.getHeight() * index / 64) | 0xff000000;
                }
            }
        } catch (Exception ignored) {
        }
        palettes.put(name, colors);
        return colors;
    }

    private int[] parents() {
        return female ? PARENTS_WOMEN : PARENTS_MEN;
    }

    /**
     * Returns -1 for a null item or an id that does not parse as an integer.
     */
    private static int photoFaceId(CreatorPhotoCatalog.Item item) {
        try {
            return item == null ? -1 : Integer.parseInt(item.id);
        } catch (NumberFormatException invalid) {
            return -1;
        }
    }

    /**
     * Clears the editor face with editorFace(0, -1) first, then puts the preset index on the
     * father bar and zeroes both mix bars. Disabled bars are left unchanged.
     */
    private void pickPreset(int index) {
        editorFace(0, -1);
        if (fatherBar == null) {
            findParentBars();
        }
        if (fatherBar != null && fatherBar.isEnabled()) {
            fatherBar.setProgress(index);
        }
        if (mixBar != null && mixBar.isEnabled()) {
            mixBar.setProgress(0);
        }
        if (thirdMixBar != null && thirdMixBar.isEnabled()) {
            thirdMixBar.setProgress(0);
        }
        afterPick();
    }

    private void pickShape(int shape) {
        if (fatherBar == null) {
            findParentBars();
        }
        if (fatherBar != null && fatherBar.isEnabled()) {
            // Shapes sit just after the parent range: shape 1 maps to progress 25 for male and 23
            // for female.
            fatherBar.setProgress(parents().length + shape - 1);
        }
        if (mixBar != null && mixBar.isEnabled()) {
            mixBar.setProgress(0);
        }
        if (thirdMixBar != null && thirdMixBar.isEnabled()) {
            thirdMixBar.setProgress(0);
        }
        // Resets the editor after moving the bars and before afterPick.
        editorReset();
        afterPick();
    }

    /**
     * The row must be a LinearLayout that passes isPicker, with a TextView at child 1; newlines in
     * its text become spaces.
     */
    private String picker(String tag) {
        View row = overlay.findViewWithTag(tag);
        if (row instanceof LinearLayout && isPicker(row)) {
            return ((TextView) ((LinearLayout) row).getChildAt(1))
                    .getText().toString().replace('\n', ' ');
        }
        return null;
    }

    /**
     * Depth-first search for a TextView whose text equals the title and whose next sibling is a
     * picker. The loop only treats children up to the second-to-last as labels, so the last child
     * is searched separately at the end.
     */
    private String pickerAfterTitle(ViewGroup parent, String title) {
        for (int index = 0; index + 1 < parent.getChildCount(); index++) {
            View label = parent.getChildAt(index);
            View row = parent.getChildAt(index + 1);
            if (label instanceof TextView
                    && title.contentEquals(((TextView) label).getText())
                    && isPicker(row)) {
                return ((TextView) ((LinearLayout) row).getChildAt(1))
                        .getText().toString().replace('\n', ' ');
            }
            if (label instanceof ViewGroup) {
                String nested = pickerAfterTitle((ViewGroup) label, title);
                if (nested != null) {
                    return nested;
                }
            }
        }
        if (parent.getChildCount() > 0
                && parent.getChildAt(parent.getChildCount() - 1)
                instanceof ViewGroup) {
            return pickerAfterTitle((ViewGroup) parent
                    .getChildAt(parent.getChildCount() - 1), title);
        }
        return null;
    }

    private String pickerByArrow(String section) {
        // The first match wins, so a title found on the hair or skin pages hides the same title on
        // later pages. Every page in the order must already exist.
        int[] order = new int[]{3, 4, 0, 1, 2, 5, 6, 7, 8};
        for (int page : order) {
            String value = pickerAfterTitle(pages[page], section);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    private TextView pill(String label, boolean selected, int background) {
        // Locale.ROOT keeps upper-casing independent of the device locale, which otherwise changes
        // letters such as i in Turkish.
        TextView view = text(label.toUpperCase(Locale.ROOT),
                17, true,
                selected ? 0xffffffff : 0xffa8a8a8);
        view.setGravity(Gravity.CENTER);
        view.setBackground(selected
                ? shape(0xffc93d3d, 0, 0, 0)
                : shape(0xff101010, 0, 0xff292929, 1));
        return view;
    }

    /**
     * Runs in two phases, skipped while detached or when a preview bridge is in use. First, unless
     * the user has already acted, it waits for a ready owner, an enabled father bar and a first
     * variation equal to the default (50 female, 47 male), then applies shape 1 with that face and
     * tone 1. Second, it needs two ready polls in a row before clearing pending and calling
     * createReady.
     */
    private void pollCreateInitialDefaults() {
        if (!createInitialPending || createDetached || previewBridge != null) {
            return;
        }
        // Schedules another frame on root before any check, so a redraw follows each call while
        // defaults are pending.
        root.postInvalidateOnAnimation();
        if (!createInitialApplied) {
            // Any earlier user choice counts as already applied, so the defaults never overwrite
            // it.
            if (createInitialUserInteracted || createDnaUserAction) {
                createInitialApplied = true;
                createInitialStableFrames = 0;
                return;
            }
            if (!createOwnerReady(false)) {
                return;
            }
            syncProfile();
            if (fatherBar == null) {
                findParentBars();
            }
            if (fatherBar == null || !fatherBar.isEnabled()) {
                return;
            }
            int defaultFather = female ? 50 : 47;
            int[] variations = hypeVariations();
            if (variations.length == 0 || variations[0] != defaultFather) {
                return;
            }
            createInitialApplied = true;
            pickShape(1);
            editorFace(defaultFather, 1);
            afterPick();
            createInitialStableFrames = 0;
            return;
        }
        if (!createOwnerReady(true)) {
            createInitialStableFrames = 0;
            return;
        }
        createInitialStableFrames++;
        if (createInitialStableFrames < 2) {
            return;
        }
        createInitialPending = false;
        HypeCreatorTransition.createReady(a, female ? 1 : 0);
    }

    /**
     * Applies the same default as pollCreateInitialDefaults, and also refreshes the DNA, but only
     * in stepped mode. It gives up 30 seconds after padrao1203Since. It waits while the owner's
     * femaleMode differs from the target or from editorFemale.
     */
    private void pollPadrao1203() {
        if (padrao1203Target == -2 || createDetached
                || previewBridge != null || !stepped) {
            return;
        }
        if (SystemClock.uptimeMillis() - padrao1203Since > 30000) {
            padrao1203Target = -2;
            return;
        }
        Object owner = createBoundOwner.get();
        if (owner == null || !createOwnerReady(false)) {
            return;
        }
        try {
            // A null field value fails on unboxing and is caught below like any other failure, so
            // that poll simply returns and the next one tries again.
            boolean activeFemale = (Boolean) createOwnerField(
                    owner, "femaleMode");
            if (padrao1203Target >= 0
                    && activeFemale != (padrao1203Target == 1)) {
                return;
            }
        } catch (Exception | LinkageError unsupported) {
            return;
        }
        syncProfile();
        if (fatherBar == null) {
            findParentBars();
        }
        if (fatherBar == null || !fatherBar.isEnabled()) {
            return;
        }
        Boolean activeFemale = editorFemale();
        if (activeFemale == null || activeFemale != female) {
            return;
        }
        int defaultFather = female ? 50 : 47;
        int[] options = hypeVariations();
        if (options.length == 0 || options[0] != defaultFather) {
            return;
        }
        // Cleared before applying, so the default is applied at most once.
        padrao1203Target = -2;
        pickShape(1);
        editorFace(defaultFather, 1);
        afterPick();
        refreshCreateDna(true);
        Log.i("HypeCreatorSteps", "PADRAO1203 formato=1 variacao="
                + defaultFather + " tom=1 female=" + female);
    }
}
