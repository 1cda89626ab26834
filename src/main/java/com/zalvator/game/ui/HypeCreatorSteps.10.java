/*
 * Builds and keeps in sync the views of a character-creator screen: per-step or per-tab pages,
 * skin-tone chips, a hair-color grid, a parent preview image, a variation label, and custom
 * scroll, fade and glyph views. A periodic tick (which hands off to tickCreate in stepped mode)
 * polls editor state, resyncs the female/male profile, refreshes the ruler rows and throttles
 * heavier panel refreshes to every 250 ms. The ticks, the click and touch handlers and the scroll
 * views share mutable fields such as female, frames, previewParent, createDnaUserAction and the
 * pending-scroll fields. Picks go through the editor helpers and PreviewBridge and are followed by
 * afterPick.
 */
package com.zalvator.game.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.IntConsumer;

final class HypeCreatorSteps {
    static boolean femaleProfile;
    /**
     * Maps a step index to a page index. The last entry, -1, marks the final step as having no
     * page, and LAST (4) is that step's index.
     */
    static final int[] STEP_PAGE = {0, 1, 3, 4, -1};
    static final int LAST = STEP_PAGE.length - 1;
    /**
     * Stepped create mode indexes this with the step clamped to 0..4, so every step resolves to
     * one of the first five pages.
     */
    private static final int[] CREATE_PAGES = {0, 1, 2, 3, 4};

    private final Activity a;
    private final boolean stepped;
    private final int[] tabPages;
    private final int mode;
    private final PreviewBridge previewBridge;
    private final float createUnit;
    private int step;
    private int tab;
    private ImageView preview;
    private boolean female;

    private int previewParent;
    private int yaw;
    private int frames;
    /**
     * The last logged profile state, so the profile is logged only when it changes.
     */
    private String lastDbg;
    /**
     * The last presetPos seen in tick when there is no carousel. A change triggers a remark and a
     * non-forced preview update.
     */
    private int lastPresetMark;
    private final List<RulerRow> rows;
    private final List<View> rostoViews;
    private final LinearLayout[] pages = new LinearLayout[9];

    private LinearLayout carousel;
    private SeekBar fatherBar;
    private TextView variationLabel;

    private boolean createDetached;
    private boolean createDnaUserAction;
    private boolean createInitialUserInteracted;
    /**
     * Together with the value and key below, this lets CreateBodyScroll re-apply
     * createPendingScrollValue on layout. That happens only while createPendingScrollKey equals
     * createScrollKey and the uptime is before this deadline. A touch-down zeroes the deadline.
     */
    private long createPendingScrollUntil;
    private int createPendingScrollValue;
    private int createPendingScrollKey;
    private int createScrollKey = -1;
    private long createPhotoRefresh;
    /**
     * Keyed by view identity, so each panel is bound to its exact view instance rather than to an
     * equal view.
     */
    private final Map<View, CreatePhotoPanel> createPhotoPanels = new IdentityHashMap<>();
    /**
     * The palette mode per hair grid (0 to 2). Mode 2 switches the grid to the free picker area.
     */
    private final Map<View, Integer> createHairModes;

    private void syncProfile() {
        // Without a carousel there is no strip to refill, so nothing is synced.
        if (carousel == null) return;
        Boolean live = editorFemale();
        String state = live + "/" + female + "/" + (fatherBar != null);
        if (!state.equals(lastDbg)) {
            lastDbg = state;
            Log.i("HypeCreatorSteps", "PROFILE live=" + state);
        }
        // A profile reported by the editor always wins. The ruler-row fallback below is used only
        // when the editor gives null.
        if (live != null) {
            // On a change the strip is refilled before the marks are placed and the preview is
            // forced, so the marks and image match the new profile.
            if (live != female) {
                female = live;
                fillStrip();
                markPresets();
                updatePreview(true);
                reopenAllFaces();
            }
            return;
        }
        if (fatherBar == null) return;
        // Falls back to the text of the row that owns fatherBar. A hint starting with "Mãe" means
        // female, and an empty hint uses femaleProfile. For example, an empty hint with
        // femaleProfile true gives mother = true.
        for (RulerRow r : rows) {
            if (r.bar == fatherBar) {
                String hint = r.source == null ? "" : r.source.getText().toString();
                Boolean liveNow = editorFemale();
                boolean mother = liveNow != null ? liveNow
                        : (hint.startsWith("Mãe") || (femaleProfile && hint.isEmpty()));
                if (mother != female) {
                    female = mother;
                    fillStrip();
                    markPresets();
                    updatePreview(true);
                    reopenAllFaces();
                }
            }
        }
    }

    static String tabName(int page) {
        switch (page) {
            case 2:
                return "MAQUIAGEM";
            case 3:
                return "CABELO";
            case 4:
                return "PELE";
            default:
                // Locale.ROOT keeps the upper-casing independent of the device language.
                return pageName(page).toUpperCase(Locale.ROOT);
        }
    }

    private TextView text(String value, float size, boolean bold, int color) {
        TextView text = new TextView(a);
        text.setText(value);
        text.setTextColor(color);
        // sp() already yields pixels, so the size is set in PX units to avoid scaling it twice.
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, sp(size));
        text.setTypeface(bold ? bold() : regular());
        text.setIncludeFontPadding(false);
        return text;
    }

    private void tick() {
        if (stepped) {
            tickCreate();
            return;
        }
        if (stepped && step == LAST && ++frames % 30 == 0) fillReview();
        // frames advances on every tick, so the profile is polled on every 15th call.
        if (frames++ % 15 == 0) syncProfile();
        // Free mode takes the page from the current tab. Page 1 is never passed to convertTree.
        int page = !stepped ? tabPages[tab] : (step < LAST ? STEP_PAGE[step] : -1);
        if (page >= 0 && page != 1) convertTree(pages[page]);
        if (stepped) syncFreeFaceDetails();
        for (RulerRow r : rows) r.refresh();
        if (hasCarousel()) syncMarks();
        else {
            int own = presetPos();
            if (own != lastPresetMark) {
                lastPresetMark = own;
                markPresets();
                updatePreview(false);
            }
        }
    }

    private void tickCreate() {
        // A detached creator stops all polling.
        if (createDetached) return;
        pollCreateInitialDefaults();
        pollPadrao1203();
        if (frames++ % 15 == 0) syncProfile();
        // The step is clamped into the table. For example, step 7 gives index 4 and page 4, and
        // step -1 gives page 0.
        int page = CREATE_PAGES[Math.max(0, Math.min(CREATE_PAGES.length - 1, step))];
        if (page != 1) convertTree(pages[page]);
        for (RulerRow r : rows) r.refresh();
        // Photo panels and DNA widgets are refreshed at most every 250 ms.
        if (SystemClock.uptimeMillis() - createPhotoRefresh >= 250) {
            createPhotoRefresh = SystemClock.uptimeMillis();
            syncCreateFemaleBodyPreview();
            refreshCreateGroups();
            // The panels are iterated over a copy, so a refresh that changes createPhotoPanels
            // cannot break the loop.
            for (CreatePhotoPanel panel : new ArrayList<>(createPhotoPanels.values())) panel.refresh();
            refreshCreateDna(false);
            hideCreateExplanatoryText(pages[0]);
            hideCreateExplanatoryText(pages[3]);
            hideCreateExplanatoryText(pages[4]);
        }
        if (hasCarousel()) syncMarks();
    }

    static String titleOf(int mode) {
        // Modes 3, 4, 5 and 9 have their own titles. Any other mode falls back to the creation
        // title.
        return mode == 3 ? "BARBEARIA"
                : mode == 4 ? "ESTÚDIO DE TATUAGEM"
                : mode == 5 ? "LOJA DE ROUPAS"
                : mode == 9 ? "CIRURGIA"
                : "CRIAÇÃO DE PERSONAGEM";
    }

    private View toneChip(int tone, String label, int color, boolean gradient) {
        LinearLayout cell = new LinearLayout(a);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER_HORIZONTAL);
        cell.setPadding(d(4), d(4), d(4), d(4));
        cell.setBackground(shape(0xff141414, 0, 0xff1a1a1a, 1));
        View swatch = new View(a);
        // Tone 0 gets a dark swatch with a grey ring, matching its "original face skin color"
        // description.
        if (tone == 0) swatch.setBackground(shape(0xff101010, 14, 0xffa8a8a8, 1));
        else if (gradient) {
            // The gradient runs from the tone color, top-left, to a fixed light tone at the
            // bottom-right.
            GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                    new int[]{color, color, 0xffebd3c3});
            g.setCornerRadius(d(14));
            swatch.setBackground(g);
        } else swatch.setBackground(shape(color, 14, 0, 0));
        cell.addView(swatch, new LinearLayout.LayoutParams(d(28), d(28)));
        TextView t = text(label, 11, false, 0xffa8a8a8);
        t.setGravity(Gravity.CENTER);
        t.setSingleLine(true);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-2, -2);
        tp.topMargin = d(4);
        cell.addView(t, tp);
        cell.setContentDescription(tone == 0 ? "Cor da pele original do rosto" : "Cor da pele: " + label);
        // The tag identifies the chip by its tone index.
        cell.setTag("tone:" + tone);
        cell.setClickable(true);
        cell.setOnClickListener(ignored -> {
            int[] state = editorState();
            // The current face is kept when its id is at least 47. Otherwise the first variation
            // is used, so a tone is never applied without a face.
            int face = state != null && state[0] >= 47
                    ? state[0]
                    : firstVariation596();
            editorFace(face, tone);
            afterPick();
        });
        // Registered in rostoViews along with the other face widgets.
        rostoViews.add(cell);
        return cell;
    }

    private static int toneColor(int tone) {
        try {
            // Looks up the tone's Lab mean in the manifest, converts it to RGB and packs it as
            // opaque ARGB. For example, RGB (200.4, 150.6, 100) rounds to 0xffc89764. Any failure,
            // such as a missing tone, gives mid grey.
            HypeRostoFaces488.Ref ref = HypeRostoFaces488.manifest().tones.get(HypeRostoTone488.name(tone));
            double[] rgb = new double[3];
            HypeRostoTone488.labToRgb(ref.mean[0], ref.mean[1], ref.mean[2], rgb, 0);
            return 0xff000000 | ((int) Math.round(rgb[0]) << 16)
                    | ((int) Math.round(rgb[1]) << 8) | (int) Math.round(rgb[2]);
        } catch (Exception ignored) {
            return 0xff808080;
        }
    }

    private boolean touchCreateHairColors(View grid, MotionEvent event, View source) {
        // Returning false leaves the event to other handlers when the creator is detached, the
        // source is disabled or the grid is not yet measured.
        if (createDetached || !source.isEnabled() || grid.getWidth() <= 0) return false;
        if (!createColorAllowed(source, event.getActionMasked() == MotionEvent.ACTION_DOWN
                || event.getActionMasked() == MotionEvent.ACTION_UP)) return false;
        boolean raw = source instanceof SeekBar;
        // A raw SeekBar counts as 64 choices. A picker needs at least 65 choices, or exactly 64
        // when a PreviewBridge exists.
        int choices = raw ? 64 : editorPickerCount(source);
        if (!raw && choices < 65 && (previewBridge == null || choices != 64)) return false;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) createDnaUserAction = true;
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            // The top strip switches between the three palette modes.
            if (event.getY() < d(32)) {
                // The strip is split into thirds. For example, with a 300 px grid, x = 250 gives
                // mode 2.
                int mode = (int) (event.getX() / (grid.getWidth() / 3f));
                if (mode >= 0 && mode < 3) {
                    createHairModes.put(grid, mode);
                    grid.requestLayout();
                    grid.invalidate();
                }
                return true;
            }
            // In mode 2 only taps above d(92) open the free picker. All other taps are consumed
            // without a pick.
            if (createHairModes.containsKey(grid) && createHairModes.get(grid) == 2) {
                if (event.getY() < d(92)) createOpenLivre(source, grid);
                return true;
            }
            // Below the strip the swatches form an 8-column grid.
            float width = grid.getWidth() / 8f;
            int column = Math.min(7, (int) (event.getX() / width));
            int row = (int) ((event.getY() - d(34)) / width);
            // Cells are square and rows start at d(34). For example, with a 320 px grid each cell
            // is 40 px, and a tap at x = 130, y = d(34) + 90 hits column 3, row 2, which is shade
            // 19.
            int shade = row * 8 + column;
            int[] indices = createHairIndices(grid);
            if (shade >= 0 && shade < indices.length) {
                boolean advanced = raw
                        ? ((SeekBar) source).getMax() == 64
                        : choices >= 65;
                // Advanced pickers (65+ choices, or a SeekBar whose max is 64) are offset by one
                // from the grid index.
                int target = indices[shade] + (advanced ? 1 : 0);
                if (raw) {
                    SeekBar bar = (SeekBar) source;
                    bar.setProgress(target);
                    // Besides moving the bar, the pick is forwarded to any consumer registered for
                    // it in HypeAppearanceProdStyle.onPick.
                    IntConsumer consumer = HypeAppearanceProdStyle.onPick.get(bar);
                    if (consumer != null) consumer.accept(target);
                } else editorPickerSelect(source, target);
                grid.invalidate();
            }
        }
        // Every event that passes the checks is consumed, including moves and taps outside the
        // swatches.
        return true;
    }

    private void updatePreview(boolean force) {
        if (preview == null) return;
        int[] indices = parents();
        // The father bar's progress is clamped to the parents array. For example, progress 12 with
        // 10 parents gives index 9.
        int target = fatherBar == null
                ? 0
                : Math.max(0, Math.min(indices.length - 1, fatherBar.getProgress()));
        // Unless forced, the bitmap is reloaded only when the selected parent changes.
        if (!force && target == previewParent) return;
        previewParent = target;
        // The name pattern depends on the profile and yaw and takes the chosen parent value. A
        // null bitmap leaves the previous image in place.
        Bitmap bmp = asset((female ? "fbig" : "big") + "_%02d_" + yaw + ".webp", indices[target],
                -1);
        if (bmp != null) preview.setImageBitmap(bmp);
    }

    private void updateVariationLabel597() {
        if (variationLabel == null) return;
        String label = "Variação " + (variationIndex597() + 1) + " de " + variations596().length;
        // The text is set only when it differs, which avoids needless relayouts on every call.
        if (!label.contentEquals(variationLabel.getText())) variationLabel.setText(label);
    }

    private boolean usesExtraVariation() {
        int[] state = editorState();
        // Face ids from 97 up to but not including 143 count as the extra variation.
        return state != null && state[0] >= 97 && state[0] < 143;
    }

    private int variationIndex597() {
        int[] state = editorState();
        int[] variations = variations596();
        // Faces in the extra range always map to the last slot. Otherwise a linear search runs,
        // and an unknown or missing face gives 0.
        if (usesExtraVariation()) return variations.length - 1;
        if (state != null) {
            for (int i = 0; i < variations.length; i++) {
                if (variations[i] == state[0]) return i;
            }
        }
        return 0;
    }

    /**
     * Connects the creator views to the editor. The default methods report no undo, no photos and
     * no swatch, so an implementation only overrides what it supports.
     */
    interface PreviewBridge {
        int[] faceState();
        Boolean female();
        int pickerIndex(View source);
        int pickerCount(View source);
        void page(int id);
        void pickerSelect(View source, int index);
        void pickFace(int face, int tone);
        void resetFeatures();
        default boolean undo() { return false; }

        default List<CreatorPhotoCatalog.Item> photoRows(View source) {
            return Collections.emptyList();
        }

        default boolean photoMatches(View source,
                CreatorPhotoCatalog.Item item) {
            return false;
        }

        default List<CreatorPhotoCatalog.Item> faceVariationPhotos() {
            return Collections.emptyList();
        }

        default boolean selectPhotoVariation(
                CreatorPhotoCatalog.Item item) {
            return false;
        }

        default Bitmap skinSwatch(int index, int size) {
            return null;
        }
    }

    int firstVariation596() {
        int[] variations = variations596();
        // An empty variation list falls back to face 54.
        return variations.length > 0 ? variations[0] : 54;
    }

    int[] variations596() {
        if (stepped) return hypeVariations();
        int[] free = hypeVariations();
        // Free mode appends one extra id, 97 or 98 by profile. Both fall in the usesExtraVariation
        // range, so variationIndex597 resolves them to this last slot.
        int[] variations = Arrays.copyOf(free, free.length + 1);
        variations[free.length] = female ? 97 : 98;
        return variations;
    }

    /**
     * Flags the first user interaction on any touch-down in the subtree, before children see it,
     * and never consumes the event.
     */
    private final class CreateRootFrame extends FrameLayout {
        CreateRootFrame() { super(a); }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                createInitialUserInteracted = true;
            }
            return super.dispatchTouchEvent(event);
        }

    }

    static final class FadeImage extends ImageView {
        final Paint mask = new Paint();

        FadeImage(Activity activity) {
            super(activity);
            mask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Drawable drawable = getDrawable();
            if (drawable == null) return;
            // The offscreen layer confines the DST_IN mask to the image pixels, so the fade does
            // not erase whatever is drawn behind the view.
            int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
            super.onDraw(canvas);
            RectF area = new RectF(drawable.getBounds());
            // Maps the drawable bounds through the image matrix so the fade follows the displayed
            // image rather than the view.
            getImageMatrix().mapRect(area);
            // For example, a 200 px wide image fades 32 px at each side, with gradient stops at 0,
            // 0.16, 0.84 and 1.
            float side = area.width() * 0.16f;
            float bottomFade = area.height() * 0.12f;
            // Fade the left and right edges of the image, then its bottom strip.
            mask.setShader(new LinearGradient(area.left, 0, area.right, 0,
                    new int[]{0, 0xff000000, 0xff000000, 0},
                    new float[]{0, side / area.width(), 1 - side / area.width(), 1},
                    Shader.TileMode.CLAMP));
            canvas.drawRect(area, mask);
            mask.setShader(new LinearGradient(0, area.bottom - bottomFade, 0, area.bottom,
                    0xff000000, 0, Shader.TileMode.CLAMP));
            canvas.drawRect(area.left, area.bottom - bottomFade, area.right, area.bottom, mask);
            canvas.restoreToCount(layer);
        }
    }

    static final class Glyph extends View {
        static final int CLOSE = 2;
        static final int LEFT = 0;
        static final int RIGHT = 1;
        static final int ROTATE = 3;
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        final int kind;

        Glyph(Activity activity, int kind, int color) {
            super(activity);
            this.kind = kind;
            p.setColor(color);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setStrokeJoin(Paint.Join.ROUND);
            // The rotate glyph is decorative, so it is not clickable.
            setClickable(kind != ROTATE);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth();
            float h = getHeight();
            float min = Math.min(w, h);
            float cx = w / 2f;
            float cy = h / 2f;
            // The stroke is 6% of the shorter side (10% for rotate), with a 2 px minimum. For
            // example, a 40 px view gives 2.4 px, or 4 px for rotate.
            p.setStrokeWidth(Math.max(2f, (kind == ROTATE ? 0.1f : 0.06f) * min));
            Path path = new Path();
            if (kind == LEFT || kind == RIGHT) {
                // For LEFT, dx is positive, so the chevron's point sits at cx - dx and it points
                // left. RIGHT flips the sign.
                float dx = 0.09f * min * (kind != LEFT ? -1 : 1);
                float dy = min * 0.16f;
                path.moveTo(cx + dx, cy - dy);
                path.lineTo(cx - dx, cy);
                path.lineTo(cx + dx, cy + dy);
            } else if (kind == CLOSE) {
                float r = min * 0.14f;
                path.moveTo(cx - r, cy - r);
                path.lineTo(cx + r, cy + r);
                path.moveTo(cx + r, cy - r);
                path.lineTo(cx - r, cy + r);
            } else {
                // Circular arrow: an open arc with an arrowhead at its end.
                float r = 0.36f * min;
                // The arc starts at 200° and sweeps 290°, so it ends at 130°, where the arrowhead
                // tip is computed below.
                path.addArc(new RectF(cx - r, cy - r, cx + r, cy + r), 200f, 290f);
                float tipX = cx + (float) Math.cos(Math.toRadians(130.0)) * r;
                float tipY = cy + r * (float) Math.sin(Math.toRadians(130.0));
                float lift = 0.02f * min;
                path.moveTo(tipX - 0.16f * min, tipY - lift);
                path.lineTo(tipX, tipY);
                path.lineTo(tipX + lift, tipY - min * 0.17f);
            }
            canvas.drawPath(path, p);
        }
    }

    /**
     * Refuses to scroll to reveal a child, and restores scrollX after focus changes and layout, so
     * selecting or relaying out items never makes the row jump.
     */
    private final class CreateHorizontalScroll extends HorizontalScrollView {
        CreateHorizontalScroll() { super(a); }

        @Override
        public boolean requestChildRectangleOnScreen(View child, Rect rectangle,
                boolean immediate) { return false; }

        @Override
        public void requestChildFocus(View child, View focused) {
            int x = getScrollX();
            super.requestChildFocus(child, focused);
            if (getScrollX() != x) super.scrollTo(x, 0);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int x = getScrollX();
            super.onLayout(changed, left, top, right, bottom);
            if (getScrollX() != x) super.scrollTo(x, 0);
        }
    }

    private final class CreateOverflowHint extends HypePreviewWidgets.HorizontalOverflow {
        CreateOverflowHint(HorizontalScrollView scroll, String accessibilityLabel) {
            super(a, scroll, accessibilityLabel, createUnit);
        }
    }

    private final class CreateVerticalOverflowHint extends HypePreviewWidgets.VerticalOverflow {
        CreateVerticalOverflowHint(ScrollView scroll, String accessibilityLabel) {
            super(a, scroll, accessibilityLabel, createUnit);
        }
    }

    /**
     * The vertical form of the same scroll pinning. It also records any user scroll input in
     * createDnaUserAction, which the step-0 lock below reads.
     */
    private final class CreateBodyScroll extends ScrollView {
        private boolean restoring;

        CreateBodyScroll() {
            super(a);
            setTag("creator-body-scroll");
            setFocusableInTouchMode(true);
            setDescendantFocusability(FOCUS_BEFORE_DESCENDANTS);
        }

        @Override
        public boolean requestChildRectangleOnScreen(View child, Rect rectangle, boolean immediate) {
            return false;
        }

        @Override
        public void requestChildFocus(View child, View focused) {
            int x = getScrollX();
            int y = getScrollY();
            super.requestChildFocus(child, focused);
            if (getScrollY() != y) super.scrollTo(x, y);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int x = getScrollX();
            int y = getScrollY();
            super.onLayout(changed, left, top, right, bottom);
            // A pending scroll value applies only while its key matches the current one and its
            // deadline has not passed. Otherwise the position from before layout is restored.
            int pending = createPendingScrollKey == createScrollKey
                    && SystemClock.uptimeMillis() < createPendingScrollUntil
                    ? createPendingScrollValue : y;
            if (getScrollY() != pending) super.scrollTo(x, pending);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                createDnaUserAction = true;
                // A user touch cancels any pending scroll restore by zeroing its deadline.
                createPendingScrollUntil = 0L;
            }
            return super.onInterceptTouchEvent(event);
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            // Keyboard, mouse-wheel and accessibility scrolls count as user actions, the same as
            // touches.
            if (event.getAction() == KeyEvent.ACTION_DOWN) createDnaUserAction = true;
            return super.dispatchKeyEvent(event);
        }

        @Override
        public boolean onGenericMotionEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_SCROLL) {
                createDnaUserAction = true;
            }
            return super.onGenericMotionEvent(event);
        }

        @Override
        public boolean performAccessibilityAction(int action, Bundle args) {
            if (action == AccessibilityNodeInfo.ACTION_SCROLL_FORWARD
                    || action == AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD) {
                createDnaUserAction = true;
            }
            return super.performAccessibilityAction(action, args);
        }

        @Override
        protected void onScrollChanged(int left, int top, int oldLeft, int oldTop) {
            super.onScrollChanged(left, top, oldLeft, oldTop);
            // Keeps the first step at the top until the user scrolls it.
            if (!restoring && !createDnaUserAction && step == 0 && top != 0) {
                restoring = true;
                super.scrollTo(left, 0);
                restoring = false;
            }
        }
    }
}
