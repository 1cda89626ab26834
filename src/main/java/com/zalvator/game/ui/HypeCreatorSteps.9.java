/*
 * Drives the character-creator panel in one of two modes chosen by `stepped`. In the stepped
 * create flow, `showCreateStep` and `showCreatePart` walk five stages from DNA to PELE and
 * remember each stage's scroll position. Otherwise `showStep`, `showPart` and `showTab` run a
 * wizard whose last step is a review, or a tab bar. Every show method hides all but one entry of
 * the shared `pages` array, sets `review` and `partBar` visibility, rewrites the header texts and
 * restyles the selected chip, rail item or tab with the 0xFF252525 fill and 0xFFC93D3D border. The
 * remaining methods build the lazily created face-grid sheet, style editor widgets and keep
 * highlights in step with the editor state.
 */
package com.zalvator.game.ui;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Fluxo de etapas do Criar Personagem.
 */
final class HypeCreatorSteps {
    /**
     * Lowercase labels; styleText hides a matching bold or large header (after trim and
     * Locale.ROOT lowercasing) only outside stepped mode.
     */
    static final Set<String> TAB_HEADERS = new HashSet<>(Arrays.asList("cabeça", "peito", "pernas", "tatuagens"));
    static final String[] STEP_NAMES = {"Rosto", "Traços do rosto", "Cabelo e pelos", "Pele e detalhes", "Revisão"};
    static final String[] STEP_HINTS = {
            "Escolha o formato e a variação do rosto.", "Ajuste cada parte do rosto.",
            "Corte, cor, barba, sobrancelhas e olhos.", "Tom de pele, marcas e detalhes.",
            "Confira antes de criar."};
    /**
     * Maps a wizard step to an index into pages, e.g. step 2 shows pages[3]; the -1 of the review
     * step matches no index, so every page is hidden there.
     */
    static final int[] STEP_PAGE = {0, 1, 3, 4, -1};
    /**
     * Equals 4, the review step; showStep clamps to it.
     */
    static final int LAST = STEP_PAGE.length - 1;

    /**
     * One-to-one: create stage n shows pages[n], so showCreateStep's clamp to 0..4 keeps the
     * lookup in range.
     */
    private static final int[] CREATE_PAGES = {0, 1, 2, 3, 4};

    private int PANEL_W;
    private FrameLayout allFaces;
    private LinearLayout partBar;
    private TextView partName, partCount;
    private ScrollView scroll;
    private FrameLayout root;

    /**
     * Posted 400 ms after entering the review step; it is removed before each post so at most one
     * run is pending.
     */
    private final Runnable reviewRefresh;

    /**
     * Tab index to page index, read by showTab.
     */
    private final int[] tabPages;

    private int step;
    private int tab;
    private final List<TextView> createRail = new ArrayList<>();
    private LinearLayout carousel;
    private View createRevealedArea;
    private final List<TextView> createPartChips = new ArrayList<>();
    private LinearLayout createGenderHost;
    private View createGenderPicker;
    private TextView createMale, createFemale;
    private TextView createFormatTab, createVariationTab;
    private LinearLayout createFormatGroup, createVariationGrid;
    private int createDnaTab;
    private View femaleFaceSection;
    private LinearLayout eyesWrap, faceDetails;
    private View gameView;
    /**
     * While true, the create-mode show and sync methods return without touching any view.
     */
    private boolean createDetached;
    /**
     * Lets the first showCreateStep call run even when step already holds the requested value;
     * after that, repeat calls for the same step return early.
     */
    private boolean createStageShown;
    /**
     * Every show loop walks all nine entries, so each must be built before any show method runs.
     */
    private final LinearLayout[] pages = new LinearLayout[9];
    private LinearLayout review, footer, tabsRow;
    private TextView stepTitle, stepCount, stepHint, back, next;
    private int part;
    private final List<String> partNames;
    private final List<LinearLayout> parts;
    private final List<View> gridViews;
    private SeekBar fatherBar;
    private SeekBar mixBar;
    private SeekBar thirdMixBar;
    /**
     * Cached preset position; syncMarks compares against it to detect a preset change.
     */
    private int lastPresetMark;
    private String lastRostoMark;
    private final Activity a;
    private final FrameLayout overlay;
    private final boolean stepped;
    private final float k;
    private final float createUnit;

    /**
     * Builds the sheet once; while allFaces is set, further calls return at once.
     */
    private void showAllFaces() {
        if (allFaces != null) return;
        allFaces = new FrameLayout(a);
        allFaces.setBackgroundColor(0xE60D0D0D);
        allFaces.setClickable(true);
        // A tap on the dimmed backdrop closes the sheet; the clickable sheet at 95 consumes its
        // own taps so they never reach this listener.
        allFaces.setOnClickListener(v -> closeAllFaces());

        LinearLayout sheet = new LinearLayout(a);
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setBackground(shape(0xFF0B0B0B, 0, 0xFF1A1A1A, 1));
        sheet.setPadding(d(20), d(16), d(20), d(20));
        sheet.setClickable(true);

        LinearLayout head = new LinearLayout(a);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = text("FORMATOS DE ROSTO", 22, true, 0xFFFFFFFF);
        head.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // Fechar: X 36dp.
        Glyph close = new Glyph(a, 2, 0xFFFFFFFF);
        close.setBackground(shape(0xFF101010, 0, 0xFF292929, 1));
        close.setOnClickListener(v -> closeAllFaces());
        head.addView(close, new LinearLayout.LayoutParams(d(36), d(36)));
        sheet.addView(head);

        ScrollView gscroll = new ScrollView(a);
        gscroll.setVerticalScrollBarEnabled(true);
        gscroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        LinearLayout grid = new LinearLayout(a);
        grid.setOrientation(LinearLayout.VERTICAL);

        // Grade responsiva: colunas conforme a largura do painel.
        int cell = d(74), gap = d(8);
        // Column count fits as many cell+gap slots as the width allows, clamped to 1..8, e.g.
        // avail 500, cell 74, gap 8 gives 500/82 = 6 columns and cardW = min(74, 83 - 8) = 74;
        // outside stepped mode it is always 8 columns of full cell width.
        int avail = Math.max(1, PANEL_W - d(40));
        int cols = stepped ? Math.max(1, Math.min(8, avail / Math.max(1, cell + gap))) : 8;
        int cardW = stepped ? Math.min(cell, Math.max(1, (avail / cols) - gap)) : cell;

        List<View> legacy = new ArrayList<>(), news = new ArrayList<>(), formatos = new ArrayList<>();
        parents();
        // Rebuilt on every open; a card whose tag starts with "rosto:" goes to the new section and
        // every other card, including one with a null tag (valueOf gives "null"), goes to
        // FORMATOS.
        gridViews.clear();
        for (ImageView card : rostoCards()) {
            gridViews.add(card);
            String tag = String.valueOf(card.getTag());
            boolean isRosto = tag.startsWith("rosto:");
            (isRosto ? news : formatos).add(card);
        }
        gridSection(grid, "ROSTOS NOVOS", news, cols, cardW, gap);
        gridSection(grid, "ROSTOS CLÁSSICOS", legacy, cols, cardW, gap);
        gridSection(grid, "FORMATOS", formatos, cols, cardW, gap);
        gscroll.addView(grid);
        // Zero height with weight 1 lets the grid scroll in whatever space the header leaves.
        sheet.addView(gscroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 0, 1));

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        lp.topMargin = d(16);
        lp.bottomMargin = d(16);
        allFaces.addView(sheet, lp);
        // In stepped mode the overlay covers only the panel width on the left; otherwise it fills
        // root.
        root.addView(allFaces, new FrameLayout.LayoutParams(
                stepped ? PANEL_W : ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT));
        lastRostoMark = null;   // força remarcar o rosto atual
        // Runs after the cards exist so the current preset and face are highlighted in the new
        // grid.
        syncMarks();
        markPresets();
    }

    /**
     * Returns without change once the activity is finishing or destroyed, after detaching, or when
     * no parts exist.
     */
    private void showCreatePart(int next) {
        if (createDetached || a.isFinishing() || a.isDestroyed() || parts.isEmpty()) return;
        // Saves the outgoing scroll position before the part switch changes content.
        rememberCreateScroll();
        // Wraps in both directions, e.g. with 5 parts, -1 becomes 4 and 5 becomes 0.
        int nextPart = Math.floorMod(next, parts.size());
        part = nextPart;
        for (int i = 0; i < parts.size(); i++) {
            parts.get(i).setVisibility(i == nextPart ? View.VISIBLE : View.GONE);
        }
        partName.setText(partNames.get(nextPart));
        partCount.setText("");
        for (int i = 0; i < createPartChips.size(); i++) {
            TextView chip = createPartChips.get(i);
            chip.setTextColor(i == nextPart ? 0xFFFFFFFF : 0xFFA8A8A8);
            chip.setBackground(shape(
                    i == nextPart ? 0xFF252525 : Color.TRANSPARENT, 0,
                    i == nextPart ? 0xFFC93D3D : Color.TRANSPARENT, 1));
        }
        // Part scroll keys are offset by 100 so they never collide with the stage keys 0..4 used
        // by showCreateStep.
        restoreCreateScroll(nextPart + 100);
    }

    private void showCreateStep(int index) {
        if (createDetached || a.isFinishing() || a.isDestroyed()) return;
        // Out-of-range input is clamped, e.g. 7 becomes 4 and -2 becomes 0.
        int nextStep = Math.max(0, Math.min(4, index));
        if (createStageShown && step == nextStep) return;
        createStageShown = true;
        rememberCreateScroll();
        step = nextStep;
        // The face carousel belongs only to the DNA stage.
        if (carousel != null) carousel.setVisibility(step == 0 ? View.VISIBLE : View.GONE);
        applyCreateGroupCamera(true);
        int visible = CREATE_PAGES[step];
        for (int i = 0; i < pages.length; i++) {
            pages[i].setVisibility(i == visible ? View.VISIBLE : View.GONE);
        }
        review.setVisibility(View.GONE);
        partBar.setVisibility(step == 1 ? View.VISIBLE : View.GONE);
        moveCreateToneHost();

        // Both arrays hold five entries, matching the 0..4 clamp.
        String[] titles = {"DNA", "ROSTO", "MAQUIAGEM", "CABELO", "PELE"};
        String[] hints = {"Escolha o formato e a variação do rosto.", "Ajuste os traços do rosto.",
                "Personalize os detalhes disponíveis para seu personagem.",
                "Cabelo, sobrancelhas e pelos do personagem.", "Tom de pele e detalhes do rosto."};
        stepTitle.setText(titles[step]);
        stepHint.setText(hints[step]);
        stepCount.setText("");
        for (int i = 0; i < createRail.size(); i++) {
            TextView item = createRail.get(i);
            item.setTextColor(i == step ? 0xFFFFFFFF : 0xFFA8A8A8);
            item.setBackground(shape(i == step ? 0xFF252525 : 0x4411151B, 0,
                    i == step ? 0xFFC93D3D : 0xFF1A1A1A, 1));
        }
        // No back button on the first stage; the last stage relabels the forward button as the
        // create action.
        back.setVisibility(step == 0 ? View.GONE : View.VISIBLE);
        next.setText(step == 4 ? "CRIAR PERSONAGEM" : "CONTINUAR");
        syncCreateGender();
        // Stage 1 delegates to showCreatePart, which restores the part's own scroll key; other
        // stages restore by stage index.
        if (step == 1) showCreatePart(part);
        else restoreCreateScroll(step);
    }

    /**
     * Legacy path wraps like showCreatePart but shows a counter, e.g. part 2 of 5 reads "3 de 5",
     * and always scrolls to the top.
     */
    private void showPart(int next) {
        if (stepped) {
            showCreatePart(next);
            return;
        }
        if (parts.isEmpty()) return;
        part = Math.floorMod(next, parts.size());
        for (int i = 0; i < parts.size(); i++) {
            parts.get(i).setVisibility(i == part ? View.VISIBLE : View.GONE);
        }
        partName.setText(partNames.get(part));
        partCount.setText((part + 1) + " de " + parts.size());
        scroll.scrollTo(0, 0);
    }

    private void showStep(int index) {
        if (stepped) {
            showCreateStep(index);
            return;
        }
        step = Math.max(0, Math.min(LAST, index));
        if (stepped && carousel != null) carousel.setVisibility(step == 0 ? View.VISIBLE : View.GONE);
        // Review cannot pass its -1 page, so the editor is pointed at page 0 there.
        editorPage(step < LAST ? STEP_PAGE[step] : 0);
        int visible = STEP_PAGE[step];
        for (int i = 0; i < pages.length; i++) {
            pages[i].setVisibility(i == visible ? View.VISIBLE : View.GONE);
        }
        review.setVisibility(step == LAST ? View.VISIBLE : View.GONE);
        // Review contents are filled at once and refreshed again 400 ms later.
        if (step == LAST) {
            fillReview();
            root.removeCallbacks(reviewRefresh);
            root.postDelayed(reviewRefresh, 400);
        }
        partBar.setVisibility(step == 1 ? View.VISIBLE : View.GONE);
        if (step == 1) showPart(part);

        stepTitle.setText(STEP_NAMES[step]);
        // Step 2 reads "Etapa 3 de 5".
        stepCount.setText("Etapa " + (step + 1) + " de " + STEP_NAMES.length);
        stepHint.setText(STEP_HINTS[step]);
        // The dots row is found by its "dots" tag under the title's parent; dots up to and
        // including the current step turn red, e.g. step 2 colors the first three.
        LinearLayout dots = (LinearLayout) ((View) stepTitle.getParent()).findViewWithTag("dots");
        for (int i = 0; i < dots.getChildCount(); i++) {
            dots.getChildAt(i).setBackgroundColor(i <= step ? 0xFFC93D3D : 0xFF292929);
        }
        back.setVisibility(step == 0 ? View.GONE : View.VISIBLE);
        footer.setGravity(Gravity.CENTER);
        // Step 0 has no back button, so next gets a fixed width of d(220) capped by the panel
        // width minus d(40) and at least 1; later steps share the row with back by weight 1.4.
        next.setLayoutParams(step == 0
                ? new LinearLayout.LayoutParams(Math.max(1,
                Math.min(PANEL_W - d(40), d(220))), d(48))
                : new LinearLayout.LayoutParams(0, d(48), 1.4f));
        next.setText(step == LAST ? "CRIAR PERSONAGEM" : "PRÓXIMO");
        scroll.scrollTo(0, 0);
    }
    private void showTab(int index) {
        // Clamped to the tabPages range before lookup.
        tab = Math.max(0, Math.min(tabPages.length - 1, index));
        int visible = tabPages[tab];
        for (int i = 0; i < pages.length; i++)
            pages[i].setVisibility(i == visible ? View.VISIBLE : View.GONE);
        review.setVisibility(View.GONE);
        // The part bar and part selection apply only when the tab's page is 1.
        partBar.setVisibility(visible == 1 ? View.VISIBLE : View.GONE);
        if (visible == 1) showPart(part);

        stepTitle.setText(pageName(visible));
        for (int i = 0; i < tabsRow.getChildCount(); i++) {
            TextView tabView = (TextView) tabsRow.getChildAt(i);
            boolean on = i == tab;
            tabView.setTextColor(on ? 0xFFFFFFFF : 0xFFA8A8A8);
            // Layer 0 is the tab fill and border; layer 1 is the red line, drawn only on the
            // active tab.
            android.graphics.drawable.LayerDrawable background = new android.graphics.drawable.LayerDrawable(
                    new android.graphics.drawable.Drawable[]{
                            shape(on ? 0xFF252525 : 0xFF141414, 0, 0xFF1A1A1A, 1),
                            new android.graphics.drawable.ColorDrawable(on ? 0xFFC93D3D : Color.TRANSPARENT)
                    });
            // Filete inferior da aba ativa.
            background.setLayerInset(1, 0, d(41), 0, 0);
            tabView.setBackground(background);
        }
        footer.setGravity(Gravity.CENTER);
        // Back gets weight 1.25 against next's 1, plus an end margin, so back is the wider button
        // in tab mode.
        back.setLayoutParams(new LinearLayout.LayoutParams(0, d(48), 1.25f));
        ((LinearLayout.LayoutParams) back.getLayoutParams()).setMarginEnd(d(10));
        next.setLayoutParams(new LinearLayout.LayoutParams(0, d(48), 1f));
        editorPage(visible);
        scroll.scrollTo(0, 0);
    }

    /**
     * Indices 1..6 and 7..11 map to the same values in pairs, except 3, which has no partner; 0
     * and any other index fall back to 54.
     */
    static int skinFor576(int index) {
        switch (index) {
            case 1:
            case 7:
                return 54;
            case 2:
            case 8:
                return 62;
            case 3:
                return 68;
            case 4:
            case 9:
                return 75;
            case 5:
            case 10:
                return 80;
            case 6:
            case 11:
                return 84;
            default:
                return 54;
        }
    }

    static boolean soFormatos572() {
        return true;
    }

    /**
     * Result is in pixels, matching the setTextSize(0, ...) calls that pass unit 0
     * (COMPLEX_UNIT_PX); stepped mode scales by createUnit, e.g. sp(16) with createUnit 3 gives
     * 48.
     */
    private float sp(float size) {
        return size * (stepped ? createUnit : k * a.getResources().getDisplayMetrics().scaledDensity);
    }

    /**
     * Cycles the face list, e.g. 4 faces, current index 3 and delta +1 selects index 0; the
     * variation is kept from editorState()[1] when that is at least 1, otherwise 1.
     */
    private void stepVariation597(int delta) {
        int[] faces = variations596();
        if (faces.length == 0) return;
        int index = Math.floorMod(variationIndex597() + delta, faces.length);
        int[] state = editorState();
        int variation = state != null && state[1] >= 1 ? state[1] : 1;
        boolean extra = usesExtraVariation();
        // Covers faces 97 to 142 inclusive.
        boolean parentFace = faces[index] >= 97 && faces[index] < 143;
        // Rostos 97..142 zeram as barras de mistura antes de serem aplicados.
        if (parentFace && !extra) {
            // Bars are found lazily, and only enabled bars are zeroed.
            if (fatherBar == null) findParentBars();
            if (fatherBar != null && fatherBar.isEnabled()) fatherBar.setProgress(0);
            if (mixBar != null && mixBar.isEnabled()) mixBar.setProgress(0);
            if (thirdMixBar != null && thirdMixBar.isEnabled()) thirdMixBar.setProgress(0);
            editorReset();
        }
        editorFace(faces[index], variation);
        // With the extra variation active, a face outside 97..142 also selects shape 1.
        if (extra && !parentFace) pickShape(1);
        afterPick();
        updateVariationLabel597();
    }

    private void styleBar(SeekBar bar) {
        // Uses the same scale factor as sp so bars match text sizing in both modes.
        HypePreviewWidgets.style(bar, stepped ? createUnit : k * a.getResources().getDisplayMetrics().density);
    }

    /**
     * Expects three children: arrow, label, arrow.
     */
    private void stylePicker(LinearLayout picker) {
        picker.setBackground(shape(0xFF141414, 0, 0xFF1A1A1A, 1));
        picker.setPadding(d(6), d(6), d(6), d(6));
        picker.setGravity(Gravity.CENTER_VERTICAL);
        ViewGroup.LayoutParams lp = picker.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) lp).setMargins(0, d(2), 0, d(8));
        }
        // Filhos 0 e 2 são as setas; o 1 é o rótulo.
        for (int index : new int[]{0, 2}) {
            Button arrow = (Button) picker.getChildAt(index);
            arrow.setText(index == 0 ? "\u2039" : "\u203a");
            arrow.setTextColor(0xFFA8A8A8);
            arrow.setTypeface(bold());
            arrow.setTextSize(0, sp(22));
            arrow.setBackground(shape(0xFF101010, 0, 0xFF292929, 1));
            // Clearing the animator and every minimum size lets the 44x44 params and flat
            // background apply instead of the default button elevation and minimums.
            arrow.setStateListAnimator(null);
            arrow.setPadding(0, 0, 0, d(2));
            arrow.setMinWidth(0);
            arrow.setMinimumWidth(0);
            arrow.setMinHeight(0);
            arrow.setMinimumHeight(0);
            arrow.setLayoutParams(new LinearLayout.LayoutParams(d(44), d(44)));
        }
        TextView label = (TextView) picker.getChildAt(1);
        label.setTypeface(regular());
        label.setTextColor(0xFFFFFFFF);
        label.setTextSize(0, sp(13));
        label.setGravity(Gravity.CENTER);
        label.setMaxLines(2);
        label.setLineSpacing(d(2), 1f);
        // Zero width with weight 1 gives the label all space between the arrows, wrapping to at
        // most two lines.
        label.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        label.setPadding(d(8), 0, d(8), 0);
    }

    private void styleText(TextView view) {
        String s = view.getText().toString();
        // Unavailable-item notices are hidden, with or without the accent.
        if (s.contains("indisponív") || s.contains("indisponiv")) {
            view.setVisibility(View.GONE);
            return;
        }
        // Converts the pixel size back to scaled units so 14.5 separates headings from body text.
        float size = view.getTextSize() / a.getResources().getDisplayMetrics().scaledDensity;
        if (!stepped && TAB_HEADERS.contains(s.trim().toLowerCase(Locale.ROOT)) && (isBold(view) || size >= 14.5f)) {
            view.setVisibility(View.GONE);
            return;
        }
        // Bold text at 14.5 or larger becomes an uppercase white section heading.
        if (isBold(view) && size >= 14.5f) {
            view.setText(s);
            view.setAllCaps(true);
            view.setLetterSpacing(0.02f);
            view.setTypeface(bold());
            view.setTextColor(0xFFFFFFFF);
            view.setTextSize(0, sp(16));
            view.setPadding(0, d(16), 0, d(6));
        } else if (!isBold(view) && view.getCurrentTextColor() != 0xFFFFFFFF) {
            view.setTypeface(regular());
            view.setTextColor(0xFF888888);
            view.setTextSize(0, sp(12));
            view.setPadding(0, d(4), 0, d(6));
        } else {
            view.setTypeface(regular());
            view.setTextColor(0xFFA8A8A8);
            view.setTextSize(0, sp(13));
            view.setPadding(0, d(10), 0, d(4));
        }
    }

    static boolean supports(int page) {
        // True only for pages 2, 3, 4, 5 and 9.
        return page == 2 || page == 3 || page == 4 || page == 5 || page == 9;
    }

    /**
     * Tab 0 shows the format group and tab 1 the variation grid; any other value hides both. The
     * null check on the group alone stands for the widgets built with it.
     */
    private void syncCreateDnaTab() {
        if (createFormatGroup == null) return;
        createFormatGroup.setVisibility(createDnaTab == 0 ? View.VISIBLE : View.GONE);
        createVariationGrid.setVisibility(createDnaTab == 1 ? View.VISIBLE : View.GONE);
        createFormatTab.setBackground(shape(createDnaTab == 0 ? 0xFF252525 : 0xFF141414, 0,
                createDnaTab == 0 ? 0xFFC93D3D : 0xFF1A1A1A, 1));
        createVariationTab.setBackground(shape(createDnaTab == 1 ? 0xFF252525 : 0xFF141414, 0,
                createDnaTab == 1 ? 0xFFC93D3D : 0xFF1A1A1A, 1));
    }

    private void syncCreateFemaleBodyPreview() {
        // The female body preview is requested only while camera page 4 is selected.
        requestCreateFemaleBodyPreview(createSelectedCameraPage() == 4);
    }

    private void syncCreateGender() {
        if (createGenderHost == null || createGenderPicker == null) return;
        // The gender row shows only on the DNA stage and only while the editor's own picker is
        // visible.
        createGenderHost.setVisibility(
                step == 0 && createGenderPicker.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
        // Index 0 highlights male and 1 female; any other index highlights neither.
        int selected = editorPickerIndex(createGenderPicker);
        createMale.setBackground(shape(selected == 0 ? 0xFF252525 : 0xFF141414, 0,
                selected == 0 ? 0xFFC93D3D : 0xFF1A1A1A, 1));
        createFemale.setBackground(shape(selected == 1 ? 0xFF252525 : 0xFF141414, 0,
                selected == 1 ? 0xFFC93D3D : 0xFF1A1A1A, 1));
    }

    /**
     * Sizes a view over the strip the game view uncovers when translated.
     */
    private void syncCreateRevealedArea() {
        if (createRevealedArea == null || createDetached) return;
        View game = gameView();
        if (game == null) return;
        int[] gameLoc = new int[2];
        int[] overlayLoc = new int[2];
        game.getLocationOnScreen(gameLoc);
        overlay.getLocationOnScreen(overlayLoc);
        // Faixa entre a posição de repouso do jogo e a posição atual (com translação).
        int left = Math.max(0, Math.round(gameLoc[0] - game.getTranslationX()) - overlayLoc[0]);
        int right = Math.max(left, gameLoc[0] - overlayLoc[0]);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) createRevealedArea.getLayoutParams();
        int width = Math.max(0, Math.min(overlay.getWidth(), right) - left);
        int margin = left - overlay.getPaddingLeft();
        // Layout params are reassigned only on change, avoiding a relayout on every call.
        if (lp.width != width || lp.leftMargin != margin) {
            lp.width = width;
            lp.leftMargin = margin;
            createRevealedArea.setLayoutParams(lp);
        }
        createRevealedArea.setVisibility(width <= 0 ? View.GONE : View.VISIBLE);
    }

    private void syncFreeFaceDetails() {
        if (eyesWrap != null && femaleFaceSection != null) {
            // INVISIBLE counts as hidden; the eyes block is updated only when its visibility
            // differs.
            int visibility = femaleFaceSection.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE;
            if (eyesWrap.getVisibility() != visibility) eyesWrap.setVisibility(visibility);
        }
        if (faceDetails != null) hideVipLayers(faceDetails);
    }

    private void syncMarks() {
        int presetPos = presetPos();
        // A new preset position clears the face mark cache and refreshes the preview before
        // markRosto, so the face highlight is recomputed.
        if (presetPos != lastPresetMark) {
            lastPresetMark = presetPos;
            lastRostoMark = null;
            updatePreview(false);
        }
        markRosto();
        updateVariationLabel597();
    }
}
