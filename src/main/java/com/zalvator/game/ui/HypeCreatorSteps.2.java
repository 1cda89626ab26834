/*
 * Turns an existing appearance overlay into a paged creator UI. build() finds the nine page
 * containers that start at the row holding the gender view, detaches them, hides every overlay
 * child that is not a camera view, and mounts a new root frame with a panel, a face carousel and
 * an optional preview image. In stepped mode the pages are shown one step at a time, and the
 * native camera bars are swapped for custom sliders and a gesture area; otherwise tabs open at
 * startPage. A pre-draw listener calls tick() on each frame while root is attached, and detaching
 * root undoes the game shift and, in stepped mode, runs create cleanup.
 */
package com.zalvator.game.ui;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class HypeCreatorSteps {
    /**
     * Set true by build() only when there is no preview bridge, and cleared by the pre-draw
     * listener once root has lost its parent; volatile makes these writes visible to any thread
     * that reads it.
     */
    static volatile boolean active = false;
    /**
     * Page index matched against tabPages to choose the opening tab when not in stepped mode or
     * when a preview bridge exists; if no entry matches, tab 0 is used.
     */
    static int startPage = -1;
    /**
     * When true and previewBridge is null, build() darkens root and adds a FadeImage preview to
     * the right of a d(380f) left margin.
     */
    static boolean drawPreview = false;
    // Fase inicial do wizard; só vale quando stepped == true e sem prévia.
    static int startStep = 0;
    /**
     * When non-null, build() leaves active alone, stepped mode opens at step 0, no new create
     * session starts, and the create-only builders return early.
     */
    private final PreviewBridge previewBridge;

    private final Activity a;
    private final FrameLayout overlay;
    /**
     * Chooses the creation flow over editing: the apply button label, CreateRootFrame, moving the
     * skin rows, the profile picker and step navigation.
     */
    private final boolean stepped;
    /**
     * While true, the height slider and the gesture view ignore input.
     */
    private boolean createDetached;

    private FrameLayout root;
    private ImageView preview;
    /**
     * Filled in order with the nine consecutive children of the form body; index 0 gives up its
     * skin rows to index 4, and indices 2 to 4 become stage pages in stepped mode.
     */
    private final LinearLayout[] pages = new LinearLayout[9];
    private LinearLayout body;
    private LinearLayout carousel;
    private LinearLayout strip;
    private HorizontalScrollView stripScroll;
    private Button applyButton;
    private Button cancelButton;
    /**
     * In edit mode the carousel's left margin is PANEL_W plus d(1f), so it starts just right of
     * the panel.
     */
    private int PANEL_W;

    /**
     * Maps a tab index to a pages index; every listed page goes through convertTree, and the
     * opening tab is the last index whose page equals startPage.
     */
    private final int[] tabPages;

    private LinearLayout createCameraControls;
    private LinearLayout createFormatGroup;
    private LinearLayout createVariationGrid;
    private TextView createFormatTab;
    private TextView createVariationTab;
    private TextView createRotateHint;
    private SeekBar createRotationControl;
    private SeekBar createZoomControl;
    private boolean createDnaUserAction;
    private int createDnaTab;
    private SeekBar createHeightControl;
    /**
     * Last slider progress sent to the game; each user change moves the camera by the difference
     * from this value.
     */
    private int createHeightPosition;
    /**
     * Holds each native camera view's visibility from before buildCreateNativeCamera set it to
     * GONE.
     */
    private final Map<View, Integer> createOldCameraVisibility;
    /**
     * Keyed by stage page index (2, 3 or 4); holds the page's original children after they are
     * moved out of the page.
     */
    private final Map<Integer, LinearLayout> createNativeTails;
    private final Map<Integer, CreateStageGroups> createStageGroups;
    private final Runnable openMarks;

    /**
     * Marks user interaction on any ACTION_DOWN inside root, before children dispatch, so a touch
     * counts even when a child consumes it.
     */
    private final class CreateRootFrame extends FrameLayout {
        CreateRootFrame() { super(a); }

        @Override public boolean dispatchTouchEvent(MotionEvent ev) {
            if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
                createInitialUserInteracted = true;
            }
            return super.dispatchTouchEvent(ev);
        }
    }

    /**
     * Returns with nothing changed unless the gender view sits in a LinearLayout row inside a
     * LinearLayout body, and exactly nine children run from that row to the end of the body.
     */
    private void build() {
        View gender = overlay.findViewWithTag("appearance-profile-gender");
        if (gender == null || !(gender.getParent() instanceof LinearLayout)) return;
        LinearLayout top = (LinearLayout) gender.getParent();
        if (!(top.getParent() instanceof LinearLayout)) return;
        LinearLayout body = (LinearLayout) top.getParent();
        int first = body.indexOfChild(top);
        // For example, a row at index 2 in a body of 11 children gives 11 - 2 = 9 and passes; any
        // other count aborts.
        if (body.getChildCount() - first != 9) return;
        applyButton = findButton(overlay, stepped ? "Criar Personagem" : "Salvar alterações");
        cancelButton = findButton(overlay, "Sair sem alterações");
        for (int i = 0; i < 9; i++) {
            pages[i] = (LinearLayout) body.getChildAt(first + i);
        }
        // Pages are removed only after all nine are read, so earlier removals cannot shift the
        // indices used by getChildAt.
        for (LinearLayout page : pages) body.removeView(page);

        List<View> cameraViews = new ArrayList<>();
        // Camera views stay visible; all other overlay children are hidden. Root is added after
        // this loop, so it is never hidden by it.
        for (int i = 0; i < overlay.getChildCount(); i++) {
            View child = overlay.getChildAt(i);
            if (isCameraView(child)) {
                cameraViews.add(child);
            } else {
                child.setVisibility(View.GONE);
            }
        }
        if (previewBridge == null) active = true;
        root = stepped ? new CreateRootFrame() : new FrameLayout(a);
        overlay.addView(root, new FrameLayout.LayoutParams(-1, -1));
        // Brought to front after root is added, so the camera views draw above the new UI.
        for (View child : cameraViews) {
            child.bringToFront();
            restyleCamera(child, true);
        }
        // Posted so the shift runs after root has been laid out.
        root.post(this::shiftGameToFreeArea);
        root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) {}
            @Override public void onViewDetachedFromWindow(View view) {
                if (stepped) cleanupCreate();
                shiftGame(0f);
            }
        });
        // Left and right padding take the larger of the system inset and the display cutout safe
        // inset, bottom takes the system inset, and top stays 0.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            int left = insets.getSystemWindowInsetLeft();
            int right = insets.getSystemWindowInsetRight();
            int bottom = insets.getSystemWindowInsetBottom();
            if (insets.getDisplayCutout() != null) {
                left = Math.max(left, insets.getDisplayCutout().getSafeInsetLeft());
                right = Math.max(right, insets.getDisplayCutout().getSafeInsetRight());
            }
            view.setPadding(left, 0, right, bottom);
            return insets;
        });
        if (drawPreview && previewBridge == null) {
            root.setBackgroundColor(0xff0d0d0d);
            preview = new FadeImage(a);
            preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
            FrameLayout.LayoutParams pp = new FrameLayout.LayoutParams(-1, -1);
            pp.leftMargin = d(380f);
            // In edit mode with a carousel, the preview stops d(168f) above the bottom, leaving
            // room for the carousel docked there.
            pp.bottomMargin = !stepped && hasCarousel() ? d(168f) : 0;
            root.addView(preview, pp);
        }
        buildPanel();
        buildCarousel();
        if (hasPage(1)) buildFaceParts();
        if (stepped) {
            // Move as linhas de tom de pele da página 0 para o início da
            // página 4, levando junto o contêiner quando ele só as envolve.
            for (String key : new String[]{"appearance-female-skin-blend", "appearance-skin"}) {
                View row = pages[0].findViewWithTag(key);
                if (row == null || !(row.getParent() instanceof ViewGroup)) continue;
                View view = row;
                ViewParent parent = view.getParent();
                // A row wrapped alone in a container that is a direct child of page 0 moves with
                // its container; in every other case only the row moves.
                if (parent != pages[0] && parent instanceof ViewGroup && ((ViewGroup) parent).getChildCount() == 1) {
                    ViewParent up = parent.getParent();
                    if (up == pages[0]) view = (View) parent;
                }
                ((ViewGroup) view.getParent()).removeView(view);
                // Each row is inserted at index 0, so the second key ("appearance-skin") ends up
                // above the female skin blend row.
                pages[4].addView(view, 0);
            }
        }
        for (int tab : tabPages) convertTree(pages[tab]);
        findParentBars();
        if (stepped) buildCreateProfilePicker();
        // The step is chosen before the new session starts; with a preview bridge it is always
        // step 0.
        if (stepped) showStep(previewBridge == null ? startStep : 0);
        if (stepped && previewBridge == null) {
            initializeNewCreateSession();
        } else {
            int tab = 0;
            // If several tabs map to startPage, the last one wins.
            for (int i = 0; i < tabPages.length; i++) if (tabPages[i] == startPage) tab = i;
            showTab(tab);
        }
        root.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            // Always returns true, so drawing is never cancelled. Once root is off the hierarchy,
            // the listener removes itself, which stops tick().
            @Override public boolean onPreDraw() {
                if (root.getParent() == null) {
                    if (previewBridge == null) active = false;
                    root.getViewTreeObserver().removeOnPreDrawListener(this);
                    return true;
                }
                tick();
                return true;
            }
        });
    }

    // Carrossel do formato do rosto: cabeçalho, faixa rolável de formatos,
    // linha de variações e linha de tons.
    private void buildCarousel() {
        // Clickable, so taps on empty carousel space do not reach views below it.
        carousel = new LinearLayout(a);
        carousel.setOrientation(LinearLayout.VERTICAL);
        carousel.setBackground(shape(0xff0b0b0b, 0f, 0xff1a1a1a, 1f));
        carousel.setPadding(d(16f), d(10f), d(16f), d(12f));
        carousel.setClickable(true);

        LinearLayout header = new LinearLayout(a);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView rotatePreview = text("FORMATO DO ROSTO", 17f, true, 0xffffffff);
        header.addView(rotatePreview, new LinearLayout.LayoutParams(0, -2, 1));
        TextView guide = text("VER TODOS", 14f, true, 0xffa8a8a8);
        guide.setBackground(shape(0xff101010, 0f, 0xff292929, 1f));
        guide.setGravity(Gravity.CENTER);
        guide.setPadding(d(14f), d(8f), d(14f), d(8f));
        // Opens the full face list; the button is hidden in stepped mode.
        guide.setOnClickListener(v -> showAllFaces());
        if (stepped) guide.setVisibility(View.GONE);
        header.addView(guide);
        carousel.addView(header, new LinearLayout.LayoutParams(-1, -2));

        HorizontalScrollView scroll = new HorizontalScrollView(a);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scroll.setFadingEdgeLength(d(24f));
        scroll.setHorizontalFadingEdgeEnabled(true);
        strip = new LinearLayout(a);
        stripScroll = scroll;
        // The strip is filled before it is placed in the scroll view, and stripScroll keeps the
        // scroll view for later access.
        fillStrip();
        scroll.addView(strip);
        LinearLayout.LayoutParams psp = new LinearLayout.LayoutParams(-1, -2);
        psp.topMargin = d(8f);
        carousel.addView(scroll, psp);
        buildVariationRow();
        buildToneRow();
        // In stepped mode the carousel loses its frame, gains the DNA tabs, and becomes the first
        // child of body instead of floating over root.
        if (stepped) {
            carousel.setTag("creator-face-controls");
            carousel.setBackgroundColor(Color.TRANSPARENT);
            carousel.setPadding(0, 0, 0, d(8f));
            buildCreateDnaTabs();
            body.addView(carousel, 0, new LinearLayout.LayoutParams(-1, -2));
            root.post(openMarks);
            return;
        }
        // Fica no rodapé, à direita do painel, sem cobrir os seus campos.
        FrameLayout.LayoutParams psp2 = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
        psp2.setMargins(PANEL_W + d(1f), 0, 0, 0);
        // In edit mode the carousel is always built but is attached only when hasCarousel() is
        // true, and only then is openMarks posted.
        if (hasCarousel()) {
            root.addView(carousel, psp2);
            root.post(openMarks);
        }
    }

    private void buildCreateDnaTabs() {
        // Needs the header and the shape scroll that buildCarousel adds first, plus the variation
        // grid; otherwise nothing is changed.
        if (carousel == null || carousel.getChildCount() < 2 || createVariationGrid == null) return;
        View face = carousel.getChildAt(0);
        View genetics = carousel.getChildAt(1);
        carousel.removeView(face);
        carousel.removeView(genetics);
        createFormatGroup = new LinearLayout(a);
        createFormatGroup.setOrientation(LinearLayout.VERTICAL);
        createFormatGroup.addView(face);
        createFormatGroup.addView(genetics);
        // Grouping the header and the scroll lets the format tab show or hide both at once; the
        // tabs are then inserted at 0, which leaves the order tabs, format group, remaining rows.
        carousel.addView(createFormatGroup, 0, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout tabs = new LinearLayout(a);
        createFormatTab = text("FORMATO", 10f, true, 0xffffffff);
        createVariationTab = text("VARIAÇÕES", 10f, true, 0xffa8a8a8);
        createFormatTab.setTag("creator-dna-format");
        createVariationTab.setTag("creator-dna-variation");
        TextView[] views = {createFormatTab, createVariationTab};
        for (int i = 0; i < views.length; i++) {
            TextView tab = views[i];
            tab.setGravity(Gravity.CENTER);
            final int index = i;
            // A click records that the user chose the tab and stores its index (0 for format, 1
            // for variations) before syncing what is visible.
            tab.setOnClickListener(v -> {
                createDnaUserAction = true;
                createDnaTab = index;
                syncCreateDnaTab();
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, d(32f), 1f);
            if (i == 0) params.rightMargin = d(6f);
            tabs.addView(tab, params);
        }
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-1, -2);
        tp.bottomMargin = d(12f);
        carousel.addView(tabs, 0, tp);
        syncCreateDnaTab();
    }

    private void buildCreateGroupHosts() {
        // Only a new character without a preview bridge gets the stage group hosts.
        if (!stepped || previewBridge != null) return;
        int[] stagePages = {2, 3, 4};
        // groups and labels are parallel: row i belongs to stagePages[i], and each key sits at the
        // same position as its label.
        String[][] groups = {
                {"makeup", "blush", "lipstick"},
                {"hair", "eyebrows", "beard", "chestHair"},
                {"blemishes", "freckles", "ageing", "sundamage", "complexion", "bodyBlemishes", "bodyBlemishesAdditional"}
        };
        String[][] labels = {
                {"MAQUIAGEM", "BLUSH", "BATOM"},
                {"CABELO", "SOBRANCELHAS", "BARBA", "PELOS"},
                {"MANCHAS", "SARDAS", "IDADE", "SOL", "MARCAS DE PELE", "MARCAS NO CORPO", "MARCAS ADICIONAIS"}
        };
        for (int index = 0; index < stagePages.length; index++) {
            int pageIndex = stagePages[index];
            LinearLayout nativeTail = new LinearLayout(a);
            nativeTail.setOrientation(LinearLayout.VERTICAL);
            nativeTail.setTag(pageIndex == 3 ? "creator-hair-base" : "creator-native-page-tail");
            // Todo o conteúdo nativo da página passa para nativeTail.
            while (pages[pageIndex].getChildCount() > 0) {
                View child = pages[pageIndex].getChildAt(0);
                pages[pageIndex].removeViewAt(0);
                nativeTail.addView(child);
            }
            createNativeTails.put(pageIndex, nativeTail);
            CreateStageGroups section = new CreateStageGroups(pageIndex, groups[index], labels[index]);
            createStageGroups.put(pageIndex, section);
            pages[pageIndex].addView(section, new LinearLayout.LayoutParams(-1, -2));
            // On page 3 the native content goes inside the section's "hair" slot; on pages 2 and 4
            // it is added to the page after the section.
            LinearLayout host = pageIndex == 3 ? section.slots.get("hair") : pages[pageIndex];
            LinearLayout.LayoutParams nativeLayout = pageIndex == 3
                    ? new LinearLayout.LayoutParams(-1, -2)
                    : new LinearLayout.LayoutParams(-1, 0);
            host.addView(nativeTail, nativeLayout);
            // Synced only after the native tail is hosted, so the section sees its final children.
            section.sync();
        }
    }

    private void buildCreateNativeCamera() {
        // Runs only for a new character without a preview bridge; if either camera bar is not
        // found, nothing is built and no native view is hidden.
        if (!stepped || previewBridge != null) return;
        createRotationControl = createCameraBar(overlay, "Rotação do personagem");
        createZoomControl = createCameraBar(overlay, "Zoom da câmera");
        if (createRotationControl == null || createZoomControl == null) return;

        List<View> nativeViews = new ArrayList<>();
        for (int i = 0; i < overlay.getChildCount(); i++) {
            View child = overlay.getChildAt(i);
            // root is skipped, so only the game's own camera views are gathered for hiding.
            if (child != root && isCameraView(child)) nativeViews.add(child);
        }
        createCameraControls = new LinearLayout(a);
        createCameraControls.setTag("creator-native-camera");
        createCameraControls.setOrientation(LinearLayout.HORIZONTAL);
        createCameraControls.setPadding(d(14f), d(8f), d(14f), d(4f));
        createCameraControls.setBackground(shape(0xcc11151b, 0f, 0xff1a1a1a, 1f));
        mountCreateCameraColumn("GIRAR", createRotationControl, true);
        mountCreateCameraColumn("ZOOM", createZoomControl, false);
        createAt(createCameraControls, 400, 72, 81, 0, 0, 0, 108);

        LinearLayout heightGroup = new LinearLayout(a);
        heightGroup.setOrientation(LinearLayout.VERTICAL);
        LinearLayout heightLabel = new LinearLayout(a);
        heightLabel.setGravity(Gravity.CENTER_VERTICAL);
        heightLabel.addView(text("ALTURA", 10f, true, 0xffffffff), new LinearLayout.LayoutParams(0, d(22f), 1f));
        TextView heightValue = text("0 cm", 10f, false, 0xffa8a8a8);
        heightLabel.addView(heightValue, new LinearLayout.LayoutParams(-2, d(22f)));
        heightGroup.addView(heightLabel);

        createHeightControl = new SeekBar(a);
        createHeightControl.setTag("creator-camera-height");
        createHeightControl.setContentDescription("Altura da câmera");
        // Progresso 0..40, centro = 15 = 0 cm, passo de 6 cm por unidade.
        createHeightControl.setMax(40);
        createHeightControl.setProgress(createHeightPosition);
        styleBar(createHeightControl);
        createHeightControl.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label follows every change, for example progress 20 shows (20 - 15) * 6 = 30
                // cm and progress 0 shows -90 cm.
                heightValue.setText(((progress - 15) * 6) + " cm");
                // The camera moves only for user drags while the screen is live, attached, shown
                // and visible, and the slider is enabled.
                if (!fromUser || createDetached || previewBridge != null
                        || a.isFinishing() || a.isDestroyed()
                        || !root.isAttachedToWindow() || !root.isShown()
                        || root.getWindowVisibility() != View.VISIBLE || !seekBar.isEnabled()) return;
                // For example, moving from 15 to 18 gives delta 3, so there are three
                // cameraHeight(1) calls; the stored position updates before the calls.
                int delta = progress - createHeightPosition;
                createHeightPosition = progress;
                int direction = delta > 0 ? 1 : -1;
                // Um passo de altura por unidade alterada, no máximo 40.
                for (int i = 0; i < Math.min(40, Math.abs(delta)); i++) {
                    HypeCreatorBackdrop.cameraHeight(direction);
                }
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        heightGroup.addView(createHeightControl, new LinearLayout.LayoutParams(-1, d(34f)));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(0, -2, 1f);
        cp.leftMargin = d(18f);
        createCameraControls.addView(heightGroup, cp);

        // Native views are hidden only after the replacement controls exist, and their old
        // visibility is recorded first.
        for (View child : nativeViews) {
            createOldCameraVisibility.put(child, child.getVisibility());
            child.setVisibility(View.GONE);
        }
        // Área de gestos: arrastar com um dedo gira, pinça ajusta o zoom.
        View gesture = new View(a) {
            private final ScaleGestureDetector scale = new ScaleGestureDetector(a, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override public boolean onScale(ScaleGestureDetector detector) {
                    pinched = true;
                    // The zoom step is 60 times the natural log of the scale factor, so a 1.1
                    // factor adds about 0.095 * 60, which rounds to 6, and a factor below 1
                    // subtracts.
                    sendCreateCameraProgress(createZoomControl,
                            createZoomControl.getProgress() + Math.round((float) Math.log(detector.getScaleFactor()) * 60f));
                    return true;
                }
            });
            private float previousX;
            private float remainder;
            private boolean pinched;
            @Override public boolean onTouchEvent(MotionEvent event) {
                // Returning false lets touches pass through while detached, hidden or disabled.
                if (createDetached || !isShown() || !isEnabled()) return false;
                // The scale detector sees every event before the single-finger logic runs.
                scale.onTouchEvent(event);
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        previousX = event.getX();
                        remainder = 0f;
                        pinched = false;
                        return true;
                    case MotionEvent.ACTION_POINTER_UP:
                        // After any second finger lifts, rotation stays off until the next
                        // ACTION_DOWN, so the remaining finger does not spin the character.
                        pinched = true;
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        if (event.getPointerCount() == 1 && !scale.isInProgress() && !pinched) {
                            // A full view width maps to 360 progress units, so a 100 px drag on a
                            // 1000 px view gives 36; Math.max guards against a width of 0 before
                            // layout.
                            float value = (event.getX() - previousX)
                                    / Math.max(1, getWidth()) * 360f + remainder;
                            int delta = (int) value;
                            // The fractional part carries over between moves, so 0.4 followed by
                            // 0.7 adds up to 1.1, sending 1 and keeping 0.1.
                            remainder = value - delta;
                            if (delta != 0) {
                                sendCreateCameraProgress(createRotationControl,
                                        createRotationControl.getProgress() + delta);
                            }
                        }
                        // Updated even when rotation is skipped, so rotation resumes without a
                        // jump.
                        previousX = event.getX();
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        remainder = 0f;
                        pinched = false;
                        return true;
                    default:
                        return true;
                }
            }
        };
        gesture.setTag("creator-native-camera-gesture");
        gesture.setContentDescription("Arraste para girar o personagem. Use dois dedos para aproximar ou afastar.");
        // The margins keep the gesture area clear of the left panel, the right edge, the top and
        // the bottom controls.
        FrameLayout.LayoutParams gp = new FrameLayout.LayoutParams(-1, -1);
        gp.leftMargin = d(430f);
        gp.rightMargin = d(200f);
        gp.topMargin = d(130f);
        gp.bottomMargin = d(220f);
        // Inserted at index 0, so every other root child draws above it and gets touches first.
        root.addView(gesture, 0, gp);
        if (createRotateHint != null) createRotateHint.setText("Arraste para girar  •  Pinça para zoom");
    }
}
