/*
 * Builds the character-creator side panel that sits over the game's own appearance editor, and
 * restyles that editor's views in place. buildPanel lays out a fixed-width column with a title,
 * tabs, a part switcher, a scrolling body holding the page containers and review area, and a
 * footer whose buttons forward to the game's cancel and apply buttons. buildToneRow and
 * buildVariationRow add skin-tone chips and a face-variation stepper to the carousel. convertTree
 * walks the editor hierarchy, records each view it handles in converted, and wraps seek bars in
 * RulerRow views. Selection handlers write through a PreviewBridge when one exists and otherwise
 * step the editor directly, and cleanupCreate tears everything down once, finishing on the main
 * looper.
 */
package com.zalvator.game.ui;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.IntConsumer;

final class HypeCreatorSteps {
    /**
     * Shared across instances and volatile, so a write on one thread is seen by others;
     * cleanupCreate clears it only when no PreviewBridge is attached.
     */
    static volatile boolean active;
    /**
     * Uptime in milliseconds of the last new-character registration, read and reset by
     * consumeNewRegistration together with newRegistrationOwner.
     */
    private static long newRegistrationAt;
    /**
     * Its length sets how many progress segments the dots row gets.
     */
    static final String[] STEP_NAMES = {"Rosto", "Tra\u00e7os do rosto", "Cabelo e pelos", "Pele e detalhes",
            "Revis\u00e3o"};
    // Qualified so the reference stays legal wherever STEP_PAGE is declared.
    static final int LAST = HypeCreatorSteps.STEP_PAGE.length - 1;
    /**
     * Tone ids in the order their chips appear; buildToneRow numbers the labels by this order, not
     * by id.
     */
    private static final int[] TONE_ORDER = {1, 5, 2, 3, 4, 6, 7, 10, 8, 9, 11};
    /**
     * Held weakly so a finished activity can be collected; it starts empty, so
     * consumeNewRegistration returns false until an owner is set.
     */
    private static WeakReference<Activity> newRegistrationOwner = new WeakReference<>(null);
    /**
     * Panel width in pixels; the divider's left margin is set from it.
     */
    private int PANEL_W;
    private FrameLayout allFaces;
    private Button applyButton;
    private TextView back;
    private LinearLayout body;
    private Button cancelButton;
    private LinearLayout carousel;
    private boolean createDetached;
    private boolean createDnaUserAction;
    private View createRevealedArea;
    private LinearLayout dotsRow;
    private LinearLayout footer;
    private String lastRostoMark;
    private LinearLayout metaRow;
    private TextView next;
    private LinearLayout partBar;
    private TextView partCount;
    private TextView partName;
    private ImageView preview;
    private LinearLayout review;
    private FrameLayout root;
    private ScrollView scroll;
    private TextView stepCount;
    private TextView stepHint;
    private TextView stepTitle;
    private LinearLayout tabsRow;
    private HorizontalScrollView toneScroll;
    private TextView variationLabel;
    /**
     * Kept as one instance so cleanupCreate can cancel it with removeCallbacks; a fresh method
     * reference would not match one already posted.
     */
    private final Runnable createDefaultReset = this::resetCreateIfOpen;
    /**
     * Indexed by the page numbers listed in tabPages, so it needs a slot for the largest page id.
     */
    private final LinearLayout[] pages = new LinearLayout[9];
    private int step;
    private int part;
    /**
     * Views already styled or deliberately skipped; convertTree checks it first so repeated passes
     * never wrap or restyle a view twice.
     */
    private final Map<View, Boolean> converted;
    private final List<RulerRow> rows;
    /**
     * Views that take face marks; closeAllFaces removes the grid's entries so this list never
     * keeps detached views.
     */
    private final List<View> rostoViews;
    private final Runnable openMarks;
    /**
     * The subset of rostoViews that belongs to the all-faces grid.
     */
    private final List<View> gridViews;
    /**
     * Per-view colour caches; chooseCreatePhoto clears both this and createColorChecked after
     * every pick so rows recompute them.
     */
    private final Map<View, Boolean> createColorSupport;
    private final Map<View, Long> createColorChecked;
    /**
     * Weak reference read once by cleanupCreate and handed to the posted completion.
     */
    private WeakReference<Object> createBoundOwner;
    private final Runnable reviewRefresh;
    private final Activity a;
    private final FrameLayout overlay;
    private final int mode;
    private final PreviewBridge previewBridge;
    private final boolean stepped;
    private final int[] tabPages;
    private boolean female;

    /**
     * Builds the non-stepped panel, whose width is d(380) on this path; all views go into root
     * left-aligned, with a divider just past the panel's right edge. The fields assigned here
     * (stepTitle, partBar, body, review, footer and others) are what later show and refresh calls
     * update.
     */
    private void buildPanel() {
        if (stepped) {
            buildCreatePanel();
            return;
        }
        int overlayWidth = overlay.getWidth();
        // An overlay that has not been laid out yet reports width 0, so the display width is used
        // instead.
        int availableWidth = overlayWidth <= 0 ? a.getResources().getDisplayMetrics().widthPixels : overlayWidth;
        PANEL_W = stepped ? creatorPanelWidth(availableWidth) : d(380);
        LinearLayout panel = new LinearLayout(a);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(0xff0b0b0b);
        panel.setPadding(d(20), d(18), d(20), d(16));
        panel.setClickable(true);
        LinearLayout header = new LinearLayout(a);
        header.setOrientation(LinearLayout.VERTICAL);
        LinearLayout titleRow = new LinearLayout(a);
        titleRow.setGravity(Gravity.CENTER_VERTICAL);
        View accent = new View(a);
        accent.setBackground(shape(0xffc93d3d, 2f, 0, 0f));
        titleRow.addView(accent, new LinearLayout.LayoutParams(d(3), d(20)));
        TextView title = text(titleOf(mode), 17f, true, 0xffffffff);
        title.setPadding(d(10), 0, 0, 0);
        titleRow.addView(title);
        header.addView(titleRow);
        stepTitle = text("", 24f, true, 0xffffffff);
        stepTitle.setPadding(0, d(18), 0, 0);
        header.addView(stepTitle);
        LinearLayout meta = new LinearLayout(a);
        meta.setGravity(Gravity.CENTER_VERTICAL);
        meta.setPadding(0, d(6), 0, 0);
        stepCount = text("", 13f, false, 0xffc93d3d);
        meta.addView(stepCount);
        stepHint = text("", 13f, false, 0xff888888);
        stepHint.setPadding(d(10), 0, 0, 0);
        stepHint.setSingleLine(true);
        stepHint.setEllipsize(TextUtils.TruncateAt.END);
        meta.addView(stepHint, new LinearLayout.LayoutParams(0, -2, 1f));
        header.addView(meta);
        metaRow = meta;
        LinearLayout dots = new LinearLayout(a);
        dots.setTag("dots");
        dots.setPadding(0, d(10), 0, 0);
        // One equal-weight 3 dp segment per step name, with a 4 dp gap after every segment but the
        // last so the row ends flush.
        for (int index = 0; index < STEP_NAMES.length; index++) {
            View dot = new View(a);
            LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(0, d(3), 1f);
            if (index < STEP_NAMES.length - 1) {
                dotParams.setMarginEnd(d(4));
            }
            dots.addView(dot, dotParams);
        }
        header.addView(dots, new LinearLayout.LayoutParams(-1, -2));
        dotsRow = dots;
        panel.addView(header);
        tabsRow = new LinearLayout(a);
        // Tabs appear only with two or more pages; a single page gets no switcher.
        if (!stepped && tabPages.length > 1) {
            for (int tab = 0; tab < tabPages.length; tab++) {
                TextView tabView = text(tabName(tabPages[tab]), 15f, true, 0xffa8a8a8);
                tabView.setSingleLine(true);
                tabView.setGravity(Gravity.CENTER);
                // Copied into a final local so each tab's listener keeps its own index; showTab
                // receives the tab position, not the page number.
                final int target = tab;
                tabView.setOnClickListener(ignored -> showTab(target));
                LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(0, d(44), 1f);
                if (tab < tabPages.length - 1) {
                    tabParams.setMarginEnd(d(6));
                }
                tabsRow.addView(tabView, tabParams);
            }
            LinearLayout.LayoutParams tabsParams = new LinearLayout.LayoutParams(-1, -2);
            tabsParams.topMargin = d(16);
            panel.addView(tabsRow, tabsParams);
        }
        // Step count, hint and dots belong to the stepped flow, so they are hidden here and the
        // title's top padding is reduced from 18 dp to 14 dp.
        if (!stepped) {
            meta.setVisibility(View.GONE);
            dots.setVisibility(View.GONE);
            stepTitle.setPadding(0, d(14), 0, 0);
        }
        partBar = new LinearLayout(a);
        partBar.setGravity(Gravity.CENTER_VERTICAL);
        Glyph previousPart = new Glyph(a, 0, 0xffffffff);
        Glyph nextPart = new Glyph(a, 1, 0xffffffff);
        Glyph[] glyphs = {previousPart, nextPart};
        for (int index = 0; index < 2; index++) {
            glyphs[index].setBackground(shape(0xff101010, 0f, 0xff292929, 1f));
        }
        previousPart.setContentDescription("Parte anterior");
        nextPart.setContentDescription("Pr\u00f3xima parte");
        // Neighbouring indices are passed as they are; any range check is left to showPart.
        previousPart.setOnClickListener(ignored -> showPart(part - 1));
        nextPart.setOnClickListener(ignored -> showPart(part + 1));
        LinearLayout partLabels = new LinearLayout(a);
        partLabels.setOrientation(LinearLayout.VERTICAL);
        partLabels.setGravity(Gravity.CENTER);
        partName = text("", 19f, true, 0xffffffff);
        partName.setGravity(Gravity.CENTER);
        partCount = text("", 12f, false, 0xff888888);
        partCount.setGravity(Gravity.CENTER);
        partCount.setPadding(0, d(4), 0, 0);
        partLabels.addView(partName);
        partLabels.addView(partCount);
        partBar.addView(previousPart, new LinearLayout.LayoutParams(d(44), d(44)));
        partBar.addView(partLabels, new LinearLayout.LayoutParams(0, -2, 1f));
        partBar.addView(nextPart, new LinearLayout.LayoutParams(d(44), d(44)));
        LinearLayout.LayoutParams partBarParams = new LinearLayout.LayoutParams(-1, -2);
        partBarParams.topMargin = d(14);
        panel.addView(partBar, partBarParams);
        scroll = new ScrollView(a);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scroll.setFadingEdgeLength(d(18));
        scroll.setVerticalFadingEdgeEnabled(true);
        body = new LinearLayout(a);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(0, d(4), 0, d(8));
        scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(-1, 0, 1f);
        scrollParams.topMargin = d(6);
        panel.addView(scroll, scrollParams);
        // Page 1 is never put in the scrolling body; the other listed pages are stacked in
        // tabPages order, followed by the review container.
        for (int page : tabPages) {
            if (page != 1) {
                body.addView(pages[page], new LinearLayout.LayoutParams(-1, -2));
            }
        }
        review = new LinearLayout(a);
        review.setOrientation(LinearLayout.VERTICAL);
        body.addView(review, new LinearLayout.LayoutParams(-1, -2));
        footer = new LinearLayout(a);
        footer.setGravity(Gravity.CENTER_VERTICAL);
        footer.setPadding(0, d(14), 0, 0);
        back = pill("Voltar", false, 0);
        next = pill("Pr\u00f3ximo", true, 1);
        if (!stepped) {
            back.setText("SAIR SEM ALTERA\u00c7\u00d5ES");
            next.setText("SALVAR");
        }
        // Outside the stepped flow the footer only forwards clicks to the game's own cancel and
        // apply buttons, so nothing happens while those fields are null.
        back.setOnClickListener(ignored -> {
            if (stepped) {
                showStep(step - 1);
            } else if (cancelButton != null) {
                cancelButton.performClick();
            }
        });
        next.setOnClickListener(ignored -> {
            if (stepped && step < LAST) {
                showStep(step + 1);
            } else if (applyButton != null && applyButton.isEnabled()) {
                applyButton.performClick();
            }
        });
        // Weights 1 and 1.4 split the width left after the 10 dp gap: with 330 px remaining, back
        // gets about 137 px and next about 193 px.
        LinearLayout.LayoutParams backParams = new LinearLayout.LayoutParams(0, d(48), 1f);
        backParams.setMarginEnd(d(10));
        footer.addView(back, backParams);
        footer.addView(next, new LinearLayout.LayoutParams(0, d(48), 1.4f));
        panel.addView(footer, new LinearLayout.LayoutParams(-1, -2));
        FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(PANEL_W, -1, Gravity.START);
        panelParams.setMargins(0, 0, 0, 0);
        root.addView(panel, panelParams);
        View divider = new View(a);
        divider.setBackgroundColor(0xff1a1a1a);
        // Math.max keeps the divider at least one pixel wide in case d(1) yields 0.
        FrameLayout.LayoutParams dividerParams = new FrameLayout.LayoutParams(Math.max(1, d(1)), -1, Gravity.START);
        dividerParams.leftMargin = PANEL_W;
        root.addView(divider, dividerParams);
        if (stepped) {
            root.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                int width = creatorPanelWidth(right - left);
                if (width != PANEL_W) {
                    PANEL_W = width;
                    panelParams.width = width;
                    panel.setLayoutParams(panelParams);
                    dividerParams.leftMargin = width;
                    divider.setLayoutParams(dividerParams);
                    if (allFaces != null) {
                        closeAllFaces();
                        showAllFaces();
                    }
                }
                if (preview != null) {
                    FrameLayout.LayoutParams previewParams = (FrameLayout.LayoutParams) preview.getLayoutParams();
                    if (previewParams.leftMargin != width) {
                        previewParams.leftMargin = width;
                        preview.setLayoutParams(previewParams);
                    }
                }
                shiftGameToFreeArea();
            });
        }
    }

    /**
     * Builds the non-stepped skin-tone picker: a header line and a horizontally scrolling row of
     * fixed-width chips, one per TONE_ORDER entry.
     */
    private void buildToneRow() {
        if (stepped) {
            buildCreateToneRow();
            return;
        }
        LinearLayout header = new LinearLayout(a);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(text("COR DA PELE", 14f, true, 0xffffffff), new LinearLayout.LayoutParams(0, -2, 1f));
        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(-1, -2);
        headerParams.topMargin = d(10);
        carousel.addView(header, headerParams);
        HorizontalScrollView tones = new HorizontalScrollView(a);
        tones.setHorizontalScrollBarEnabled(false);
        tones.setOverScrollMode(View.OVER_SCROLL_NEVER);
        LinearLayout chips = new LinearLayout(a);
        chips.setGravity(Gravity.CENTER_VERTICAL);
        int toneCount = 0;
        int vitiligoCount = 0;
        // Vitiligo and plain tones keep separate counters, so labels run Tom 1, Tom 2 and Vitiligo
        // 1, Vitiligo 2 independently of the ids and of how the two kinds interleave.
        for (int tone : TONE_ORDER) {
            boolean vitiligo = HypeRostoTone488.vitiligo(tone);
            String label;
            if (vitiligo) {
                label = "Vitiligo " + (++vitiligoCount);
            } else {
                label = "Tom " + (++toneCount);
            }
            chips.addView(toneChip(tone, label, toneColor(tone), vitiligo), chipParams());
        }
        tones.addView(chips);
        // Kept in a field so the scrolling row can be reached after building.
        toneScroll = tones;
        LinearLayout.LayoutParams tonesParams = new LinearLayout.LayoutParams(-1, -2);
        tonesParams.topMargin = d(6);
        carousel.addView(tones, tonesParams);
    }

    /**
     * Builds a title line with back and forward arrows around a fixed 124 dp label; arrow597 gets
     * -1 or 1 as its step, and updateVariationLabel597 fills the label from the current state once
     * the views exist.
     */
    private void buildVariationRow() {
        if (stepped) {
            buildCreateVariationRow();
            return;
        }
        LinearLayout line = new LinearLayout(a);
        line.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = text("VARIA\u00c7\u00c3O DO ROSTO", 14f, true, 0xffffffff);
        if (stepped) {
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-1, -2);
            titleParams.topMargin = d(10);
            carousel.addView(title, titleParams);
        } else {
            line.addView(title, new LinearLayout.LayoutParams(0, -2, 1f));
        }
        line.addView(arrow597("\u2039", -1), new LinearLayout.LayoutParams(d(40), d(34)));
        variationLabel = text("", 13f, true, 0xffa8a8a8);
        variationLabel.setGravity(Gravity.CENTER);
        variationLabel.setSingleLine(true);
        line.addView(variationLabel,
                stepped ? new LinearLayout.LayoutParams(0, -2, 1f) : new LinearLayout.LayoutParams(d(124), -2));
        line.addView(arrow597("\u203a", 1), new LinearLayout.LayoutParams(d(40), d(34)));
        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(-1, -2);
        lineParams.topMargin = d(10);
        carousel.addView(line, lineParams);
        updateVariationLabel597();
    }

    /**
     * Returns a new params object on every call because one LayoutParams instance should not be
     * shared between children; chips are 64 dp wide with a 6 dp gap after each.
     */
    private LinearLayout.LayoutParams chipParams() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(d(64), -2);
        params.setMarginEnd(d(6));
        return params;
    }

    /**
     * Applies a photo choice at index to the underlying editor control, then refreshes every ruler
     * row that shows swatches.
     */
    private void chooseCreatePhoto(View picker, int index) {
        if (picker instanceof SeekBar) {
            SeekBar bar = (SeekBar) picker;
            // After the progress is set, the pick callback stored for this bar in
            // HypeAppearanceProdStyle.onPick, if any, is run directly with the same index.
            bar.setProgress(index);
            IntConsumer onPick = HypeAppearanceProdStyle.onPick.get(bar);
            if (onPick != null) {
                onPick.accept(index);
            }
        } else {
            editorPickerSelect(picker, index);
        }
        // Cached colour results are dropped before the refresh so each row's swatches are
        // recomputed against the new selection.
        createColorSupport.clear();
        createColorChecked.clear();
        for (RulerRow row : rows) {
            if (row.swatches != null) {
                row.refresh();
                row.swatches.invalidate();
            }
        }
    }

    /**
     * Selects the variation whose id is faceId, returning early if the creator was torn down, the
     * activity is ending, or the request was made for the other sex than the one now shown.
     */
    private void chooseCreateVariation(int faceId, CreatorPhotoCatalog.Item item, boolean forFemale) {
        if (createDetached || a.isFinishing() || a.isDestroyed() || forFemale != female) {
            return;
        }
        int[] ids = createVariationIds();
        int target = -1;
        // There is no break, so with repeated ids the last matching index wins; an id missing from
        // the list leaves target at -1 and aborts.
        for (int index = 0; index < ids.length; index++) {
            if (ids[index] == faceId) {
                target = index;
            }
        }
        if (target < 0) {
            return;
        }
        // Set before the choice is applied, so it stays set even when the bridge call below fails
        // and the method returns early.
        createDnaUserAction = true;
        if (previewBridge != null) {
            // The bridge path applies only when the item maps to the same face id and the bridge
            // accepts it; otherwise nothing is refreshed.
            if (item == null || photoFaceId(item) != faceId || !previewBridge.selectPhotoVariation(item)) {
                return;
            }
        } else {
            // Without a bridge the editor is stepped by the offset: current index 2 and target 5
            // step by 3, and target 0 steps by -2.
            int current = variationIndex597();
            int[] state = editorState();
            // The step is skipped when the editor's first state value already equals the requested
            // id.
            if (state != null && state[0] == faceId) {
                return;
            }
            stepVariation597(target - current);
        }
        refreshCreateDna(false);
    }

    /**
     * Runs only once; createDetached makes later calls, and later variation picks, return
     * immediately.
     */
    private void cleanupCreate() {
        if (createDetached) {
            return;
        }
        createDetached = true;
        if (root != null) {
            // Pending posts of the three runnables are cancelled so none of them fires against a
            // detached creator.
            root.removeCallbacks(reviewRefresh);
            root.removeCallbacks(openMarks);
            root.removeCallbacks(createDefaultReset);
        }
        if (previewBridge == null) {
            active = false;
        }
        // The owner is read now, while the reference still holds it, and the rest of the teardown
        // is posted to the main looper so it runs after the current callback returns.
        Object owner = createBoundOwner.get();
        new Handler(Looper.getMainLooper()).post(() -> completeCreateCleanup(owner));
    }

    /**
     * Removes the all-faces overlay and forgets its views; clearing lastRostoMark makes the next
     * marking pass apply again instead of treating the mark as current.
     */
    private void closeAllFaces() {
        if (allFaces == null) {
            return;
        }
        root.removeView(allFaces);
        allFaces = null;
        rostoViews.removeAll(gridViews);
        gridViews.clear();
        lastRostoMark = null;
    }

    /**
     * Finishes the transition for the captured owner, detaches the revealed area from whatever
     * parent holds it, then restores the editor groups.
     */
    private void completeCreateCleanup(Object owner) {
        finishCreateTransition(owner);
        if (createRevealedArea != null && createRevealedArea.getParent() instanceof ViewGroup) {
            ((ViewGroup) createRevealedArea.getParent()).removeView(createRevealedArea);
        }
        restoreCreateGroups();
    }

    /** True once if this activity registered a new character within the last 90 seconds. */
    private static boolean consumeNewRegistration(Activity activity) {
        // Matches the activity by identity and measures with uptimeMillis, which stops during deep
        // sleep; registered at 10,000 ms and checked at 95,000 ms gives 85,000, under the 90,000
        // limit.
        boolean recent = newRegistrationOwner.get() == activity
                && SystemClock.uptimeMillis() - newRegistrationAt < 90000L;
        // Both values are cleared whatever the result, so a second call returns false.
        newRegistrationOwner.clear();
        newRegistrationAt = 0L;
        return recent;
    }

    /** Restyles the game's editor controls in place, wrapping bare seek bars in ruler rows. */
    private void convertTree(ViewGroup group) {
        // Uses an index loop rather than an iterator because children are replaced and inserted
        // during the walk; each branch leaves i on the view it just handled.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // Skipping RulerRow keeps the wrappers this method inserts from being processed again.
            if (converted.containsKey(child) || child instanceof RulerRow) {
                continue;
            }
            // The clothing-type control is marked as done but left untouched, so its subtree is
            // never restyled.
            if ("Tipos de roupa"
                    .contentEquals(child.getContentDescription() == null ? "" : child.getContentDescription())) {
                converted.put(child, true);
                continue;
            }
            CharSequence description = child.getContentDescription();
            // Colour groups whose description starts with "Cores: " are hidden outright.
            if (description != null && description.toString().startsWith("Cores: ")) {
                child.setVisibility(View.GONE);
                converted.put(child, true);
            } else if (isPicker(child)) {
                stylePicker((LinearLayout) child);
                converted.put(child, true);
                if (stepped && group instanceof LinearLayout) {
                    registerCreatePhotoPicker((LinearLayout) group, child);
                    // registerCreatePhotoPicker may move views inside group, so i is read again
                    // from the child's current position.
                    i = group.indexOfChild(child);
                }
                // When the view before the picker carries the female hair colour tag, a swatch
                // strip is inserted right after the picker; incrementing i first lets the loop's
                // own increment step past it.
                if (i > 0 && "appearance-female-hair-color".equals(group.getChildAt(i - 1).getTag())
                        && group instanceof LinearLayout) {
                    PickerSwatches swatches = new PickerSwatches(child);
                    converted.put(swatches, true);
                    LinearLayout.LayoutParams swatchParams = new LinearLayout.LayoutParams(-1, -2);
                    swatchParams.topMargin = d(6);
                    i++;
                    ((LinearLayout) group).addView(swatches, i, swatchParams);
                }
            } else if (child instanceof SeekBar) {
                // Takes the preceding sibling as the bar's label only when it is plain text;
                // Button and CompoundButton extend TextView, so they are excluded explicitly.
                TextView label = null;
                if (i > 0) {
                    View previous = group.getChildAt(i - 1);
                    if (previous instanceof TextView
                            && !(previous instanceof Button)
                            && !(previous instanceof CompoundButton)) {
                        label = (TextView) previous;
                    }
                }
                converted.put(child, true);
                if (group instanceof LinearLayout) {
                    LinearLayout owner = (LinearLayout) group;
                    // The RulerRow takes the bar's old slot, so index i now holds the wrapper and
                    // the loop moves past it.
                    int index = owner.indexOfChild(child);
                    owner.removeView(child);
                    RulerRow row = new RulerRow((SeekBar) child, label, false);
                    owner.addView(row, index, new LinearLayout.LayoutParams(-1, -2));
                    if (stepped && createEyeBar(child)) {
                        registerCreatePhotoPicker(owner, child);
                    }
                    if (label != null) {
                        // The label is hidden rather than removed, which leaves sibling indices
                        // unchanged during the walk.
                        label.setVisibility(View.GONE);
                    }
                    CharSequence seekDescription = child.getContentDescription();
                    // A bar whose description contains "secund" in any letter case still gets its
                    // row, but the row is hidden.
                    if (seekDescription != null
                            && seekDescription.toString().toLowerCase(Locale.ROOT).contains("secund")) {
                        row.setVisibility(View.GONE);
                    }
                }
            } else if (child instanceof ViewGroup) {
                convertTree((ViewGroup) child);
            } else if (child instanceof CompoundButton) {
                CompoundButton toggle = (CompoundButton) child;
                toggle.setButtonTintList(ColorStateList.valueOf(0xffc93d3d));
                toggle.setTextColor(0xffffffff);
                toggle.setTypeface(regular());
                toggle.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp(13f));
                toggle.setPadding(d(6), d(8), 0, d(8));
                converted.put(child, true);
            } else if (child instanceof Button) {
                Button button = (Button) child;
                button.setAllCaps(false);
                button.setTextColor(0xffffffff);
                button.setTypeface(bold());
                button.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp(13f));
                button.setBackground(shape(0xff101010, 0f, 0xff292929, 1f));
                // Removing the state list animator drops the default elevation change on press.
                button.setStateListAnimator(null);
                // Both minimums are set because TextView's setMinHeight and View's
                // setMinimumHeight are separate constraints.
                button.setMinHeight(d(44));
                button.setMinimumHeight(d(44));
                converted.put(child, true);
            } else if (child instanceof TextView) {
                styleText((TextView) child);
                converted.put(child, true);
            }
        }
    }
}
