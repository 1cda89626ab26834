/*
 * Builds and updates the step-by-step character creator shown over the game activity: face preset
 * cards, a summary of the chosen look, a custom-colour bar drawn on a canvas, and hiding of some
 * rows in editor views that already exist. Every editor call goes to the PreviewBridge when one
 * was supplied and otherwise to static HypeAppearanceEditor methods, so the same code serves a
 * preview host and the live game. Most helpers walk view trees recursively and find controls by
 * their visible text or content description, not by id. initializeNewCreateSession binds a live
 * editor instance through reflection and sets the create-session fields, and
 * finishCreateTransition later reads the same editor fields to open the world or cancel. The
 * last*Mark fields remember what was last highlighted and are reset whenever the strip is rebuilt.
 */
package com.zalvator.game.ui;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/** Etapas do criador de personagem. */
final class HypeCreatorSteps {
    /**
     * Trimmed first-column texts whose whole row hideVipLayers hides; the match is exact and
     * case-sensitive.
     */
    static final Set<String> VIP_LAYERS = new HashSet<>(Arrays.asList(
            "Maquiagem", "Blush", "Batom"));
    /** Até 11 rostos Hype do catálogo compatíveis com o sexo atual, na ordem do catálogo. */
    private int[] hypeVariations() {
        // The buffer is sized to the cap and is trimmed at the end if fewer faces match.
        int[] out = new int[11];
        int count = 0;
        for (Integer loaded : HypeRostoFaces488.order()) {
            // Each catalogue id minus 47 gives the bit tested in the masks; results outside 0..62
            // cannot be tested and are skipped. Example: id 50 gives candidate 3, which is in
            // ROSTO_FEMALE, so it is kept only while female is true.
            int candidate = loaded - 47;
            if (candidate < 0 || candidate > 62) {
                continue;
            }
            long selectionBit = 1L << candidate;
            // A face in ROSTO_BOTH is kept for either sex. Otherwise its bit in ROSTO_FEMALE must
            // equal the current female flag, so faces missing from both masks count as male-only.
            boolean both = (ROSTO_BOTH & selectionBit) != 0L;
            boolean feminine = (ROSTO_FEMALE & selectionBit) != 0L;
            if (both || feminine == female) {
                out[count++] = loaded;
                // Stopping at 11 means out is never written past its end.
                if (count == 11) {
                    break;
                }
            }
        }
        // The buffer is returned as-is only when all 11 slots are filled; otherwise a copy trimmed
        // to count is returned, which may be empty.
        return count == out.length ? out : Arrays.copyOf(out, count);
    }
    /**
     * Masks tested in hypeVariations with 1L << (id - 47). Only faces matching the current sex are
     * offered, except those in ROSTO_BOTH.
     */
    private static final long ROSTO_FEMALE = bits(3,6,7,8,9,10,14,15,17,20,22,23,
            27,28,33,34,36,41,42,44);
    private static final long ROSTO_BOTH = bits(35,43);
    /**
     * The host activity; every view is created with it, and resources, the class loader and the
     * window come from it.
     */
    private final Activity a;
    /**
     * The container that installCreateRevealedArea inserts its view into, just below root.
     */
    private final FrameLayout overlay;
    private FrameLayout root;
    /**
     * When non-null, all editor calls go here, and game-only work (finding the game view, the
     * revealed area, create-session binding and the finishing transition) is skipped.
     */
    private final PreviewBridge previewBridge;
    private final int mode;
    /**
     * The only pages hasPage accepts.
     */
    private final int[] tabPages;
    /**
     * Chooses the three-column grid in fillStrip and enables the create-session handling.
     */
    private final boolean stepped;
    private LinearLayout review;
    private LinearLayout strip;
    private final List<ImageView> presetViews;
    private final List<View> rostoViews;
    private final List<View> gridViews;
    /**
     * Cached highlight state. Null or -2 never matches a real selection, so it forces the next
     * refresh to mark views again.
     */
    private String lastRostoMark;
    private View lastFaceTarget;
    private int lastPresetMark;
    private boolean female;
    private final List<RulerRow> rows;
    private SeekBar motherBar;
    private SeekBar fatherBar;
    private SeekBar mixBar;
    private SeekBar thirdMixBar;
    private View gameView;
    private boolean createInitialPending;
    private View createRevealedArea;
    private long padrao1203Since;
    private int padrao1203Target;
    /**
     * Weak so that holding it here does not keep the editor instance alive after it is released.
     */
    private WeakReference<Object> createBoundOwner;

    /**
     * Paints a custom-colour bar across widthSource's full width, from d(38f) to d(92f)
     * vertically. The square swatch is inset by d(8f) on the top and left, and its side is height
     * minus d(16f), so it fills the band's height less the margins.
     */
    private void drawCreateLivre(View widthSource, Canvas canvas, View row, Paint paint,
                                 boolean enabled) {
        float left = 0f;
        float top = d(38f);
        float right = widthSource.getWidth();
        float bottom = d(92f);
        float height = bottom - top;
        // Null means no custom colour is applied, which selects the spectrum swatch and the "open
        // the picker" hint.
        Integer custom = createLivreActive(row);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF252525);
        // Alpha is set after setColor because setColor replaces the alpha too.
        paint.setAlpha(255);
        canvas.drawRect(left, top, right, bottom, paint);

        float swatchLeft = left + d(8f);
        float swatchTop = top + d(8f);
        float side = height - d(16f);
        float swatchRight = swatchLeft + side;
        float swatchBottom = swatchTop + side;
        if (custom != null) {
            // ORing in 0xFF000000 forces full opacity, so a colour stored without an alpha byte
            // still shows.
            paint.setColor(custom | 0xFF000000);
            canvas.drawRect(swatchLeft, swatchTop, swatchRight, swatchBottom, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(2f, d(2f)));
            paint.setColor(0xFFC93D3D);
            canvas.drawRect(swatchLeft, swatchTop, swatchRight, swatchBottom, paint);
            // Style goes back to FILL so the next fill on this shared paint is not drawn as an
            // outline.
            paint.setStyle(Paint.Style.FILL);
        } else {
            // Sem cor livre: mostra um espectro como amostra.
            int[] spectrum = {
                0xFFE53935, 0xFFFDD835, 0xFF43A047, 0xFF1E88E5, 0xFF8E24AA
            };
            // A null positions array spaces the five colours evenly along the swatch's diagonal.
            paint.setShader(new LinearGradient(swatchLeft, swatchTop, swatchRight,
                    swatchBottom, spectrum, null, Shader.TileMode.CLAMP));
            canvas.drawRect(swatchLeft, swatchTop, swatchRight, swatchBottom, paint);
            // The shader is cleared so later text and fills on the same paint are not painted with
            // the gradient.
            paint.setShader(null);
        }

        paint.setTypeface(bold());
        paint.setTextSize(sp(10f));
        paint.setColor(0xFFFFFFFF);
        // A disabled row dims both text lines to alpha 110 of 255; alpha comes after setColor,
        // which would otherwise reset it.
        paint.setAlpha(enabled ? 255 : 110);
        float textX = swatchRight + d(10f);
        float textCenter = top + height / 2f;
        canvas.drawText("ESCOLHER COR PERSONALIZADA", textX,
                textCenter - d(2f), paint);
        paint.setTextSize(sp(8f));
        paint.setColor(0xFFA8A8A8);
        paint.setAlpha(enabled ? 255 : 110);
        canvas.drawText(custom == null ? "Toque para abrir o seletor de cor."
                : "Cor livre aplicada. Toque para trocar.", textX,
                textCenter + d(12f), paint);
        // Full alpha is restored for the next user of the paint; typeface, text size and colour
        // stay as last set here.
        paint.setAlpha(255);
    }

    /**
     * Each editor* helper below calls the bridge when present and otherwise the matching static
     * HypeAppearanceEditor method, so callers never branch on the host.
     */
    private void editorFace(int part, int family) {
        if (previewBridge != null) previewBridge.pickFace(part, family);
        else HypeAppearanceEditor.stepsRosto(part, family);
    }
    private Boolean editorFemale() {
        return previewBridge != null
                ? previewBridge.female()
                : HypeAppearanceEditor.liveFemale();
    }
    private void editorPage(int page) {
        if (previewBridge != null) previewBridge.page(page);
        else HypeAppearanceEditor.stepsPage(page);
    }
    private int editorPickerCount(View control) {
        return previewBridge != null
                ? previewBridge.pickerCount(control)
                : HypeAppearanceEditor.creatorPickerCount(control);
    }
    private int editorPickerIndex(View control) {
        return previewBridge != null
                ? previewBridge.pickerIndex(control)
                : HypeAppearanceEditor.creatorPickerIndex(control);
    }
    private void editorPickerSelect(View control, int selected) {
        if (previewBridge != null) previewBridge.pickerSelect(control, selected);
        else HypeAppearanceEditor.creatorPickerSelect(control, selected);
    }
    private void editorReset() {
        if (previewBridge != null) previewBridge.resetFeatures();
        else HypeAppearanceEditor.stepsZeroFeatures();
    }
    private int[] editorState() {
        return previewBridge != null
                ? previewBridge.faceState()
                : HypeAppearanceEditor.stepsRostoState();
    }
    /** Centraliza o item na faixa quando ele está fora da área visível; false se ainda não houve layout. */
    private boolean ensureVisible(HorizontalScrollView scroll, View child) {
        // With nothing to scroll, the call counts as done so the caller does not retry.
        if (scroll == null || child == null || child.getParent() == null) {
            return true;
        }
        int viewport = scroll.getWidth();
        // A zero width means layout has not run yet. Clearing lastRostoMark makes the next refresh
        // repeat the mark and the scroll.
        if (viewport == 0 || child.getWidth() == 0) {
            lastRostoMark = null;
            return false;
        }
        int left = child.getLeft();
        int right = child.getRight();
        int visibleLeft = scroll.getScrollX();
        if (left >= visibleLeft && right <= visibleLeft + viewport) {
            return true;
        }
        // Scrolls so the child sits in the middle of the viewport. Example: viewport 400, child
        // 100 wide at left 900 gives 900 - 150 = 750, so the child shows at 150..250. Items near
        // the start clamp to 0.
        int target = Math.max(0, left - ((viewport - child.getWidth()) / 2));
        scroll.smoothScrollTo(target, 0);
        return true;
    }
    private ImageView faceCell(int parent) {
        ImageView cell = new ImageView(a);
        cell.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The thumbnail set depends on the current sex; the number comes from parents()[parent],
        // not from the index itself.
        String base = female ? "fthumb" : "thumb";
        cell.setImageBitmap(asset(base + "_%02d.webp", parents()[parent], -1));
        cell.setBackground(shape(0xFF141414, 0, 0xFF1A1A1A, 1));
        cell.setPadding(d(2), d(2), d(2), d(2));
        cell.setContentDescription(parents()[parent] == 46
                ? "Rosto clássico do Hype" : "Rosto pronto " + (parent + 1));
        // The Integer tag is the value markAll compares with the current selection to draw the
        // highlight.
        cell.setTag(parent);
        cell.setOnClickListener(v -> pickPreset(parent));
        return cell;
    }
    /**
     * Rebuilds the summary from the current control values. The female table has no beard value,
     * so that row never appears for her. Some female values come from arrow pickers, where the
     * male ones come from ruler labels.
     */
    private void fillReview() {
        review.removeAllViews();
        review.addView(sectionTitle("Seu personagem"));
        String[][] rows = female ? new String[][] {
                {"Cabelo", pickerByArrow("Cabelo")},
                {"Cor do cabelo", pickerByArrow("Cor do cabelo")},
                {"Barba", null},
                {"Sobrancelha", pickerByArrow("Sobrancelhas")},
                {"Olhos", pickerByArrow("Cor dos olhos")}
        }
        : new String[][] {
                {"Cabelo", pickerByArrow("Cabelo (modelo)")},
                {"Cor do cabelo", label("Cor principal do cabelo")},
                {"Barba", pickerByArrow("Barba")},
                {"Sobrancelha", pickerByArrow("Sobrancelha")},
                {"Olhos", label("Olhos (0 = original)")}
        };
        for (String[] row : rows) {
            // Rows with no value, an empty value, or a value containing "indispon" are left out
            // instead of showing a blank or unavailable entry.
            if (row[1] == null || row[1].isEmpty() || row[1].contains("indispon")) {
                continue;
            }
            LinearLayout line = new LinearLayout(a);
            line.setGravity(Gravity.CENTER_VERTICAL);
            line.setPadding(0, d(10), 0, d(10));
            line.addView(text(row[0], 14, false, 0xFFA8A8A8),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            TextView value = text(row[1], 14, false, 0xFFFFFFFF);
            value.setGravity(Gravity.END);
            value.setMaxLines(1);
            value.setEllipsize(TextUtils.TruncateAt.END);
            line.addView(value, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1.3f));
            review.addView(line);
            View divider = new View(a);
            divider.setBackgroundColor(0xFF1A1A1A);
            // Math.max keeps the divider at least one pixel tall.
            review.addView(divider, new LinearLayout.LayoutParams(-1, Math.max(1, d(1))));
        }
        TextView note = text("Depois você pode mudar cabelo, barba e roupas na "
                        + "barbearia e na loja.", 12, false, 0xFF888888);
        note.setPadding(0, d(14), 0, 0);
        note.setLineSpacing(d(3), 1f);
        review.addView(note);
    }
    private void fillStrip() {
        strip.removeAllViews();
        presetViews.clear();
        parents(); // chamado só pelo efeito colateral

        int cardSize = d(68), gap = d(6);
        // Drops ImageViews from rostoViews that are not also grid views, so cards from an earlier
        // build do not pile up before rostoCards supplies the new set.
        rostoViews.removeIf(v -> v instanceof ImageView && !gridViews.contains(v));
        List<ImageView> cards = rostoCards();
        if (stepped) {
            // Grade vertical de três colunas.
            strip.setOrientation(LinearLayout.VERTICAL);
            int idx = 0;
            LinearLayout row = null;
            for (ImageView c : cards) {
                // Opens a new row for cards 0, 3, 6 and so on. The first card always opens one, so
                // row is never null when a card is added.
                if (idx++ % 3 == 0) {
                    row = new LinearLayout(a);
                    LinearLayout.LayoutParams rowp = new LinearLayout.LayoutParams(-2, -2);
                    rowp.bottomMargin = d(8);
                    strip.addView(row, rowp);
                }
                LinearLayout.LayoutParams p =
                        new LinearLayout.LayoutParams(d(108), d(108));
                // idx was already incremented, so idx - 1 is this card's position; only the second
                // and third columns get a left margin.
                if ((idx - 1) % 3 > 0) {
                    p.leftMargin = d(8);
                }
                row.addView(c, p);
            }
            // Resetting the marks makes the next refresh highlight and scroll on the new views.
            lastPresetMark = -2;
            lastRostoMark = null;
            lastFaceTarget = null;
            return;
        }
        // In the non-stepped layout the cards form one line: cards tagged "rosto:" come first,
        // then the rest, each group in its original order.
        for (ImageView card : cards) {
            if (String.valueOf(card.getTag()).startsWith("rosto:")) {
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(cardSize, cardSize);
                p.setMarginEnd(gap);
                strip.addView(card, p);
            }
        }
        for (ImageView card : cards) {
            if (!String.valueOf(card.getTag()).startsWith("rosto:")) {
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(cardSize, cardSize);
                p.setMarginEnd(gap);
                strip.addView(card, p);
            }
        }
        lastPresetMark = -2;
        lastRostoMark = null;
        lastFaceTarget = null;
    }
    /**
     * Depth-first search returning the first Button whose text equals the given text exactly, or
     * null if none does.
     */
    private static Button findButton(View root, String text) {
        if (root instanceof Button && text.contentEquals(((Button) root).getText())) {
            return (Button) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                Button found = findButton(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
    /**
     * Matches bars by exact content description. A bar not found keeps its previous value, and a
     * later duplicate overwrites an earlier one.
     */
    private void findParentBars() {
        for (RulerRow row : rows) {
            CharSequence description = row.bar.getContentDescription();
            if (description == null) {
                continue;
            }
            String text = description.toString();
            if (text.equals("Primeiro pai")) {
                fatherBar = row.bar;
            }
            else if (text.equals("Segundo pai")) {
                motherBar = row.bar;
            }
            else if (text.equals("Mistura")) {
                mixBar = row.bar;
            }
            else if (text.equals("Mistura do terceiro")) {
                thirdMixBar = row.bar;
            }
        }
    }
    /**
     * Conclui a transição: o mundo só é aberto quando a sessão de criação aplicou
     * ou salvou a aparência sem ter sido forçada a fechar; caso contrário, cancela.
     */
    private void finishCreateTransition(Object owner) {
        // Preview and non-stepped sessions return without either opening the world or cancelling.
        if (!stepped || previewBridge != null) {
            return;
        }
        boolean completed = false;
        if (owner != null) {
            // Completion needs sessionMode 2, no forced close, and either a successful apply or a
            // female save. Any reflection failure, wrong type or null unboxing is swallowed and
            // leaves completed false.
            try {
                completed = ((Integer) createOwnerField(owner, "sessionMode")).intValue() == 2
                        && !((Boolean) createOwnerField(owner, "forcedClose")).booleanValue()
                        && (((Boolean) createOwnerField(owner, "successfulApply")).booleanValue()
                        || ((Boolean) createOwnerField(owner, "femaleSaved")).booleanValue());
            } catch (Exception | LinkageError ignored) {
            }
        }
        // A null owner or a failed read ends in cancel; only a proven completion opens the world.
        if (completed) {
            HypeCreatorTransition.worldReady(a);
        }
        else {
            HypeCreatorTransition.cancel(a);
        }
    }
    /**
     * Mode 8 gives 2; modes 4, 5 and 7 give 1; every other mode gives 0.
     */
    static int focusOf(int mode) {
        return mode == 8 ? 2 :
                (mode == 4 || mode == 5 || mode == 7 ? 1 : 0);
    }
    /**
     * Looks the font up by resource name at runtime. A missing resource (id 0) or any runtime
     * failure returns the fallback.
     */
    private Typeface font(String resourceName, Typeface fallback) {
        try {
            int id = a.getResources().getIdentifier(
                    resourceName, "font", a.getPackageName());
            return id != 0 ? a.getResources().getFont(id) : fallback;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }
    /**
     * Preview hosts get null. Otherwise the result is cached after the first success; a null
     * result is retried on every call because the cache stays empty.
     */
    private View gameView() {
        if (previewBridge != null) {
            return null;
        }
        if (gameView != null) {
            return gameView;
        }
        try {
            // First tries a public no-argument getView on the activity through reflection. Any
            // failure, including the method not existing, falls through to the surface search.
            Object view = a.getClass().getMethod("getView").invoke(a);
            if (view instanceof View) {
                gameView = (View) view;
            }
        } catch (Throwable ignored) {
        }
        if (gameView == null) {
            gameView = largestSurface(a.getWindow().getDecorView(), null);
        }
        return gameView;
    }
    /**
     * Adds a heading and then rows of up to `columns` views, each of size×size with an end margin
     * of gap, and each row with a top margin of gap. Example: 7 views in 3 columns give rows of 3,
     * 3 and 1. An empty list adds nothing, not even the heading.
     */
    private void gridSection(
            LinearLayout parent, String title, List<View> views, int columns,
            int size, int gap) {
        if (views.isEmpty()) {
            return;
        }
        TextView heading = text(title, 14, true, 0xFFA8A8A8);
        heading.setPadding(0, d(14), 0, 0);
        parent.addView(heading);
        for (int start = 0; start < views.size(); start += columns) {
            LinearLayout row = new LinearLayout(a);
            for (int i = start; i < Math.min(views.size(), start + columns); i++) {
                LinearLayout.LayoutParams p =
                        new LinearLayout.LayoutParams(size, size);
                p.setMarginEnd(gap);
                row.addView(views.get(i), p);
            }
            LinearLayout.LayoutParams rowp = new LinearLayout.LayoutParams(-2, -2);
            rowp.topMargin = gap;
            parent.addView(row, rowp);
        }
    }
    private boolean hasCarousel() {
        return mode == 2 || mode == 9;
    }
    private static boolean hasDescription(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            CharSequence description = child.getContentDescription();
            // A null description is compared as an empty string; the search recurses into child
            // groups.
            if (text.contentEquals(description == null ? "" : description)) {
                return true;
            }
            if (child instanceof ViewGroup
                    && hasDescription((ViewGroup) child, text)) {
                return true;
            }
        }
        return false;
    }
    private boolean hasPage(int page) {
        for (int tab : tabPages) {
            if (tab == page) {
                return true;
            }
        }
        return false;
    }
    /** Remove textos extensos da página Criar, preservando seletores e botões úteis. */
    private void hideCreateExplanatoryText(View view) {
        // Only the stepped create page is pruned; a null view ends the walk.
        if (!stepped || view == null) {
            return;
        }
        CharSequence description = view.getContentDescription();
        // The clothing search control is hidden whole, and its children are not visited.
        if ("Buscar roupa por numero".contentEquals(
                description == null ? "" : description)) {
            view.setVisibility(View.GONE);
            return;
        }
        if (view instanceof TextView
                && !(view instanceof Button)
                && !(view instanceof CompoundButton)) {
            // Text is lowercased with Locale.ROOT so the prefix test does not depend on the device
            // language. Buttons and compound buttons are excluded so controls with similar labels
            // stay visible.
            String text = ((TextView) view).getText().toString().trim()
                    .toLowerCase(Locale.ROOT);
            if (text.startsWith("pele:")
                    || text.startsWith("o corpo inteiro segue a cor da pele")
                    || text.startsWith("a mistura do terceiro pai tamb")
                    || text.startsWith("marcas na pele (overlays")) {
                view.setVisibility(View.GONE);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                hideCreateExplanatoryText(group.getChildAt(i));
            }
        }
    }
    /**
     * Hides text views starting with "Rosto: marcas", and any group with at least two children
     * whose first child is a non-button TextView listed in VIP_LAYERS. Hidden groups are not
     * searched further. Visibility changes only when the view is not already GONE, so repeated
     * passes change nothing.
     */
    private static void hideVipLayers(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView && !(child instanceof Button)
                    && ((TextView) child).getText().toString().startsWith(
                    "Rosto: marcas")) {
                if (child.getVisibility() != View.GONE) {
                    child.setVisibility(View.GONE);
                }
            } else if (child instanceof ViewGroup) {
                ViewGroup candidate = (ViewGroup) child;
                boolean hiddenRow =
                        candidate.getChildCount() >= 2
                        && candidate.getChildAt(0) instanceof TextView
                        && !(candidate.getChildAt(0) instanceof Button)
                        && VIP_LAYERS.contains(((TextView) candidate.getChildAt(0))
                        .getText().toString().trim());
                if (hiddenRow) {
                    if (candidate.getVisibility() != View.GONE) {
                        candidate.setVisibility(View.GONE);
                    }
                } else {
                    hideVipLayers(candidate);
                }
            }
        }
    }
    private void initializeNewCreateSession() {
        if (!stepped || previewBridge != null) {
            return;
        }
        try {
            ClassLoader loader = a.getClassLoader();
            // Passing false keeps this lookup from initializing the editor class. LIVE is expected
            // to hold a WeakReference to the current editor instance.
            Class<?> editor = Class.forName(
                    "com.zalvator.game.ui.HypeAppearanceEditor$Editor", false, loader);
            Field liveField = editor.getDeclaredField("LIVE");
            liveField.setAccessible(true);
            Object value = liveField.get(null);
            Object owner = value instanceof WeakReference
                    ? ((WeakReference<?>) value).get() : null;
            // Binds only to a create session (sessionMode 2) that belongs to this same activity
            // and is not closed. Any reflection failure returns early and leaves the session
            // fields unchanged.
            if (owner != null
                    && ((Integer) createOwnerField(owner, "sessionMode")).intValue() == 2
                    && ((WeakReference<?>) createOwnerField(owner, "activityRef")).get()
                    == a
                    && !((AtomicBoolean) createOwnerField(owner, "closed")).get()) {
                createBoundOwner = new WeakReference<>(owner);
            }
        } catch (Exception | LinkageError ignored) {
            return;
        }
        if (createBoundOwner.get() != null) {
            // The -1 target and a fresh uptime stamp start the timing from the moment of binding;
            // uptime is not affected by changes to the wall clock.
            padrao1203Target = -1;
            padrao1203Since = SystemClock.uptimeMillis();
        }
        // The && means consumeNewRegistration(a) is called only when an owner is bound.
        createInitialPending = createBoundOwner.get() != null
                && consumeNewRegistration(a);
        if (createInitialPending) {
            // Requests a redraw of root on the next animation frame so the pending initial state
            // is picked up.
            root.postInvalidateOnAnimation();
        }
    }
    private void installCreateRevealedArea() {
        if (previewBridge != null) {
            return;
        }
        // A black, non-clickable view hidden from accessibility, and tagged so other code can find
        // it. Its layout width starts at 0 with full height at the top-start.
        createRevealedArea = new View(a);
        createRevealedArea.setTag("creator-native-revealed-area");
        createRevealedArea.setBackgroundColor(0xFF000000);
        createRevealedArea.setClickable(false);
        createRevealedArea.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Inserting at root's index places it just below root in drawing order. If root is not in
        // overlay, -1 is clamped to 0, the bottom.
        int rootIndex = Math.max(0, overlay.indexOfChild(root));
        overlay.addView(createRevealedArea, rootIndex,
                new FrameLayout.LayoutParams(0, -1, Gravity.START | Gravity.TOP));
    }
    private static boolean isBold(TextView text) {
        Typeface typeface = text.getTypeface();
        // A null typeface counts as not bold.
        return typeface != null && typeface.isBold();
    }
    /**
     * True when the view's own description starts with "Abrir painel de c", or when it is a group
     * containing "Rotação do personagem". findViewsWithText matches that text within descriptions,
     * and hasDescription catches exact matches at any depth.
     */
    private static boolean isCameraView(View view) {
        CharSequence description = view.getContentDescription();
        if (description != null && description.toString()
                .startsWith("Abrir painel de c")) {
            return true;
        }
        if (!(view instanceof ViewGroup)) {
            return false;
        }
        ArrayList<View> labels = new ArrayList<>();
        view.findViewsWithText(labels, "Rotação do personagem",
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return !labels.isEmpty()
                || hasDescription((ViewGroup) view, "Rotação do personagem");
    }
    private static boolean isPicker(View view) {
        if (!(view instanceof LinearLayout)) {
            return false;
        }
        LinearLayout row = (LinearLayout) view;
        // A picker is a horizontal LinearLayout with exactly three children, where the first and
        // last are buttons labelled ‹ and ›.
        return row.getOrientation() == LinearLayout.HORIZONTAL
                && row.getChildCount() == 3
                && row.getChildAt(0) instanceof Button
                && "‹".contentEquals(((Button) row.getChildAt(0)).getText())
                && row.getChildAt(2) instanceof Button
                && "›".contentEquals(((Button) row.getChildAt(2)).getText());
    }
    private String label(String descriptor) {
        // Returns the value text of the first ruler whose description equals descriptor exactly,
        // or null, which fillReview then skips.
        for (RulerRow row : rows) {
            CharSequence description = row.bar.getContentDescription();
            if (descriptor.contentEquals(description)) {
                return row.valueText();
            }
        }
        return null;
    }
    private static View largestSurface(View view, View best) {
        // Depth-first search keeping the visible SurfaceView with the largest width×height. The
        // strict > keeps the earlier view on a tie; only each view's own visibility is checked.
        if (view instanceof SurfaceView && view.getVisibility() == View.VISIBLE
                && (best == null || view.getWidth() * view.getHeight()
                > best.getWidth() * best.getHeight())) {
            best = view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                best = largestSurface(((ViewGroup) view).getChildAt(i), best);
            }
        }
        return best;
    }
    private void markAll(View view, int current) {
        // Only ImageViews with Integer tags are restyled, so cards tagged with "rosto:" strings
        // are left as they are. Example: current 3 gives the view tagged 3 a 0xFF252525 fill with
        // a 2f 0xFFC93D3D border, while the rest get the plain 1f border.
        if (view instanceof ImageView && view.getTag() instanceof Integer) {
            view.setBackground(shape(((Integer) view.getTag()) == current ? 0xFF252525 : 0xFF141414, 0,
                    ((Integer) view.getTag()) == current ? 0xFFC93D3D : 0xFF1A1A1A,
                    ((Integer) view.getTag()) == current ? 2f : 1f));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                markAll(((ViewGroup) view).getChildAt(i), current);
            }
        }
    }
}
