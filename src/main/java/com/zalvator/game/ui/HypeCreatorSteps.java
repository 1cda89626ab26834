/*
 * Builds and drives a character-editing overlay on an Activity's FrameLayout for several modes,
 * with a stepped flow in create mode. The static attach methods pick the mode and let the shop or
 * retail bindings take over when they succeed. Otherwise they construct an instance and call
 * build, and the shared active flag records whether an editor is up. STEP_NAMES, STEP_HINTS and
 * STEP_PAGE are indexed by the same step, and the last step shows a review instead of an editor
 * page. An optional PreviewBridge supplies state for previews and skips the live camera handling;
 * posted Runnables keep face marks and the review current while the overlay stays attached.
 */
package com.zalvator.game.ui;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.TypefaceSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.IntConsumer;
import kotlin.Unit;

/**
 * Holds both static configuration shared by every instance (startPage, scaleK, faceAssets, active)
 * and per-instance view state, so static fields changed before attach affect the next build.
 */
final class HypeCreatorSteps {
    /**
     * Source of face state for the preview path; the default methods return false, empty lists or
     * null, so callers must treat those as "not supported" rather than as failures.
     */
    interface PreviewBridge {
        /**
         * Boxed so it may be null; the constructor treats null the same as false.
         */
        Boolean female();
        void pickFace(int kind, int value);
        void resetFeatures();

        default boolean undo() { return false; }
        int[] faceState();
        void page(int page);
        int pickerCount(View view);
        int pickerIndex(View view);
        void pickerSelect(View view, int index);

        default List<CreatorPhotoCatalog.Item> photoRows(View view) {
            return Collections.emptyList();
        }

        default boolean photoMatches(View view, CreatorPhotoCatalog.Item item) {
            return false;
        }

        default List<CreatorPhotoCatalog.Item> faceVariationPhotos() {
            return Collections.emptyList();
        }

        default boolean selectPhotoVariation(CreatorPhotoCatalog.Item item) {
            return false;
        }

        default Bitmap skinSwatch(int female, int tone) { return null; }
    }

    /**
     * Opaque ARGB colours for the dark theme; FAINT is white with partial alpha.
     */
    static final int BG = 0xFF0D0D0D;
    static final int BTN = 0xFF101010;
    static final int CARD = 0xFF141414;
    static final int CARD_ON = 0xFF252525;
    static final int EDGE = 0xFF1A1A1A;
    static final int LINE = 0xFF292929;
    static final int SIDE = 0xFF0B0B0B;
    static final int GLASS = 0xFF0B0B0B;
    static final int GLASS_SOFT = 0xFF141414;
    static final int ACCENT = 0xFFC93D3D;
    static final int ACCENT_DARK = 0xFF8E2626;
    static final int FAINT = 0x66FFFFFF;

    static final int INK = 0xFFFFFFFF;
    static final int SOFT = 0xFFA8A8A8;
    static final int DIM = 0xFF888888;

    static final int M_CREATE = 2;

    private static final int EXTRA_COUNT = 46;
    static final int[] PARENTS_MEN = {
        46, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13,
        14, 15, 16, 17, 18, 19, 20, 42, 43, 44
    };
    static final int[] PARENTS_WOMEN = {
        46, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 45
    };

    static final int M_TATTOO = 4;

    static final Set<String> TAB_HEADERS = new HashSet<>(Arrays.asList("cabeça", "peito", "pernas", "tatuagens"));
    /** Aba aberta no primeiro build; -1 = normal. */
    static int startPage = -1;
    static final int[] PRESETS = {0, 2, 5, 12, 9, 14, 17, 20, 21};
    static final String[] STEP_NAMES = {"Rosto", "Traços do rosto", "Cabelo e pelos", "Pele e detalhes", "Revisão"};
    static final String[] STEP_HINTS = {
            "Escolha o formato e a variação do rosto.",
            "Ajuste cada parte do rosto.",
            "Corte, cor, barba, sobrancelhas e olhos.",
            "Tom de pele, marcas e detalhes.",
            "Confira antes de criar."
    };
    /** Passo → página nativa. */
    static final int[] STEP_PAGE = {0, 1, 3, 4, -1 /* revisão */};
    /**
     * Index of the review step, 4 with the current table, whose STEP_PAGE entry is -1 because it
     * has no native page.
     */
    static final int LAST = STEP_PAGE.length - 1;

    /** Máscaras de bits com os índices de rosto (ver bits()). */
    private static final long ROSTO_FEMALE = bits(3, 6, 7, 8, 9, 10, 14, 15, 17, 20, 22, 23, 27, 28, 33, 34, 36, 41,
            42, 44);
    /**
     * Each mask has bit i set for every index i given, so bits(35, 43) sets only bits 35 and 43.
     */
    private static final long ROSTO_BOTH = bits(35, 43);

    private static final int[] TONE_ORDER = {
            1, 5, 2, 3, 4, 6, 7, 10, 8, 9, 11
    };

    /**
     * Maps a clamped step straight to a page; applyCreateGroupCamera relies on it having at least
     * five entries.
     */
    private static final int[] CREATE_PAGES = {0, 1, 2, 3, 4};

    private static final int EXTRA_FIRST = 97;
    static final int M_BARBER = 3;

    static final int M_SHOP = 5;
    static final int M_SURGERY = 9;

    static final Set<String> VIP_LAYERS =
            new HashSet<>(Arrays.asList("Maquiagem", "Blush", "Batom"));

    static final int M_WARDROBE = 6;

    static String faceAssets = "hype_creator_faces";
    static boolean drawPreview = false;
    static int startStep = 0;
    static float scaleK = 1.0F;

    /**
     * Volatile so a change made on one thread, such as by the detach listener, is seen by others
     * without locking.
     */
    static volatile boolean active;
    static boolean femaleProfile;
    private static long newRegistrationAt;
    /**
     * Weak so holding it here does not keep a finished activity from being collected.
     */
    private static WeakReference<Activity> newRegistrationOwner = new WeakReference<>(null);

    /** Rótulo do eixo e textos das duas pontas da régua. */
    private static final String[][] CAPTIONS = {
            {"largura", "Fino", "Largo"}, {"altura", "Baixo", "Alto"},
            {"comprimento", "Curto", "Longo"}, {"ponte", "Reto", "Curvo"},
            {"ponta", "Para cima", "Para baixo"}, {"desvio", "Esquerda", "Direita"},
            {"abertura", "Aberto", "Fechado"}, {"espessura", "Fino", "Grosso"},
            {"posição", "Para trás", "Para frente"}, {"formato", "Redondo", "Quadrado"},
            {"opacidade", "0%", "100%"}, {"mistura do terceiro", "Pais", "Terceiro"},
            {"mistura do tom", "Pais", "Terceiro"}, {"mistura", "Pai", "Mãe"}
    };

    /**
     * Views stored in IdentityHashMap keys below are matched by identity, not equals, so two
     * distinct views never share an entry.
     */
    private final Activity a;
    private final FrameLayout overlay;
    /**
     * One of the M_ constants; only M_CREATE makes the editor stepped.
     */
    private final int mode;
    private final PreviewBridge previewBridge;
    private final boolean stepped;
    private final int[] tabPages;
    private final float k;
    private final float createUnit;

    private int PANEL_W;
    private FrameLayout root;
    private ScrollView scroll;
    private LinearLayout body;
    private LinearLayout grid;
    private LinearLayout dotsRow;
    private LinearLayout footer;
    private TextView back;
    private TextView next;
    private ImageView preview;
    private TextView stepTitle;
    private TextView stepHint;
    private TextView stepCount;
    private HorizontalScrollView stripScroll;
    private LinearLayout strip;
    private HorizontalScrollView createPartsScroll;
    private LinearLayout createPartsStrip;
    private LinearLayout faceDetails;
    private LinearLayout tabsRow;
    private LinearLayout partBar;
    private TextView partName;
    private LinearLayout eyesWrap;
    private TextView partCount;
    private LinearLayout metaRow;
    private LinearLayout carousel;
    private TextView variationLabel;
    private LinearLayout createVariationGrid;

    private FrameLayout allFaces;
    private TextView createFemale;
    private TextView createMale;
    private View createGenderPicker;
    private LinearLayout createGenderHost;
    private LinearLayout createFormatGroup;
    private TextView createFormatTab;
    private TextView createVariationTab;
    private SeekBar mixBar;
    private SeekBar motherBar;
    private SeekBar fatherBar;
    private SeekBar thirdMixBar;
    private HorizontalScrollView toneScroll;
    private LinearLayout createToneHost;
    private LinearLayout createEyePart;
    private LinearLayout createCameraControls;
    private SeekBar createZoomControl;
    private SeekBar createRotationControl;
    private SeekBar createHeightControl;
    private TextView createRotateHint;
    private LinearLayout review;
    private Button cancelButton;
    private Button applyButton;
    private Typeface titleFace;
    private Typeface bodyFace;
    private View femaleFaceSection;
    private View gameView;
    private View createRevealedArea;
    private boolean createStageShown;
    private int frames;

    private float camYaw = 0;

    private final List<TextView> createRail = new ArrayList<>();
    private final List<TextView> createPartChips = new ArrayList<>();
    /**
     * Saved scroll offsets per key, with createScrollKey -1 meaning no key is current.
     */
    private final Map<Integer, Integer> createScroll = new HashMap<>();
    private int createScrollKey = -1;
    private final Map<View, CreatePhotoPanel> createPhotoPanels = new IdentityHashMap<>();

    /**
     * Bound once, so every use refers to the same Runnable instance.
     */
    private final Runnable createDefaultReset = this::resetCreateIfOpen;

    /**
     * Holds up to nine native pages, indexed by page number.
     */
    private final LinearLayout[] pages = new LinearLayout[9];
    private int step = 0;
    private int part = 0;
    private int tab;

    private final List<LinearLayout> parts = new ArrayList<>();
    private final List<String> partNames = new ArrayList<>();
    /**
     * Used as an identity set of views already processed.
     */
    private final Map<View, Boolean> converted = new IdentityHashMap<>();

    private final List<RulerRow> rows = new ArrayList<>();

    private final List<ImageView> presetViews = new ArrayList<>();
    private final List<View> rostoViews = new ArrayList<>();
    private boolean female;
    private int yaw = 0;
    /** -1 = nenhum. */
    private int previewParent = -1;
    private final Map<String, Bitmap> cache = new HashMap<>();
    private String lastRostoMark;
    private final Runnable openMarks = new Runnable() {
        @Override public void run() {
            // Stops once the stepped editor is detached or the root has left the window, which
            // ends the retry chain.
            if (stepped && createDetached) return;
            if (root == null || root.getParent() == null) return;
            // Clearing the last mark makes syncMarks redo its work instead of treating the marks
            // as unchanged.
            lastRostoMark = null;
            syncMarks();
            // repete algumas vezes enquanto a tela se monta
            if (++openTries < 16) root.postDelayed(this, 250);
        }
    };

    /**
     * Counting from zero, the runnable runs 16 times in total, reposting 15 times at 250 ms, so it
     * covers about 3.75 s after the first run.
     */
    private int openTries;

    private final List<View> gridViews = new ArrayList<>();
    private final Map<FrameLayout, Integer> createVariationCells = new IdentityHashMap<>();
    private View lastFaceTarget;
    private View lastToneTarget;
    private final Map<Integer, View> createToneSamples = new HashMap<>();
    private final Map<String, Bitmap> createSkinCache = new HashMap<>();
    private final Map<String, Integer> createSkinColorCache = new HashMap<>();
    private final Map<Boolean, int[]> createHairCache = new HashMap<>();
    private final Map<View, Integer> createHairModes = new IdentityHashMap<>();
    private final Map<View, Boolean> createColorSupport = new IdentityHashMap<>();
    private final Map<View, Long> createColorChecked = new IdentityHashMap<>();
    private String lastDbg, createDnaSignature = "", createToneSignature = "";
    private boolean createDetached;
    private int createPendingScrollKey = -1;
    private int createPendingScrollValue;
    private long createPendingScrollUntil;
    private long createPhotoRefresh;

    /**
     * Starts at 15, the same value the height reset in applyCreateGroupCamera restores.
     */
    private int createHeightPosition = 15, createDnaTab;

    private boolean createInitialPending, createInitialApplied;
    private int createInitialStableFrames;
    private boolean createInitialUserInteracted, createDnaUserAction;

    private final Map<Boolean, Integer> createLivre = new HashMap<>();

    private final Map<Integer, CreateStageGroups> createStageGroups = new HashMap<>();
    private final Map<View, CreateGroupPlacement> createGroupPlacements = new IdentityHashMap<>();
    private final Map<Integer, LinearLayout> createNativeTails = new HashMap<>();

    /** Posição original de cada controle reparentado. */
    private final class CreateOriginalParent {
        /**
         * Precondition: createOriginalOrder must already hold a list for this parent, or the
         * lookup throws; index is -1 when the view is not in that list.
         */
        final ViewGroup parent; final ViewGroup.LayoutParams params; final int index;
        CreateOriginalParent(View view, ViewGroup parent) {
            this.parent = parent; this.params = view.getLayoutParams();
            this.index = createOriginalOrder.get(parent).indexOf(view);
        }
    }

    /**
     * Together with createOriginalOrder, records where each moved control came from, keyed by view
     * identity.
     */
    private final Map<View, CreateOriginalParent> createOriginalParents = new IdentityHashMap<>();
    private final Map<ViewGroup, List<View>> createOriginalOrder = new IdentityHashMap<>();
    private final Map<View, Integer> createOldCameraVisibility = new IdentityHashMap<>();

    private WeakReference<Object> createBoundOwner = new WeakReference<>(null);
    private long padrao1203Since;
    private int padrao1203Target = -2;
    private int lastPresetMark = -2;

    private final Runnable reviewRefresh = new Runnable() {
        @Override public void run() {
            if (stepped && createDetached) return;
            // Only refreshes while the review step is shown and the root is attached; leaving the
            // step stops the 500 ms repost loop.
            if (step != LAST || root.getParent() == null) return;
            fillReview();
            root.postDelayed(this, 500);
        }
    };

    private final Map<String, int[]> palettes = new HashMap<>();

    /**
     * Convenience form without a bridge, so k comes from the static scaleK.
     */
    private HypeCreatorSteps(Activity activity, FrameLayout layout, int mode) {
        this(activity, layout, mode, null);
    }

    private HypeCreatorSteps(Activity a, FrameLayout overlay, int mode, PreviewBridge previewBridge) {
        this.a = a;
        this.overlay = overlay;
        this.mode = mode;
        this.previewBridge = previewBridge;
        stepped = mode == M_CREATE;
        tabPages = pagesOf(mode);
        // Previews ignore the static scale and use 1.
        k = previewBridge == null ? scaleK : 1.0F;
        DisplayMetrics metrics = a.getResources().getDisplayMetrics();
        // unidade base relativa a uma tela de referência 1600x720
        createUnit = Math.min(Math.max(metrics.widthPixels, metrics.heightPixels) / 1600.0F,
                Math.min(metrics.widthPixels, metrics.heightPixels) / 720.0F) * k;
        if (previewBridge != null) {
            // Boolean.TRUE.equals maps a null answer to false.
            female = Boolean.TRUE.equals(previewBridge.female());
        }
    }

    private void afterPick() {
        // The face overlay is closed before marks are synced, so the sync runs with the overlay
        // already gone.
        closeAllFaces();
        syncMarks();
    }

    private void applyCreateGroupCamera(boolean resetHeight) {
        // Nothing is sent once the create editor is detached.
        if (createDetached) return;
        if (previewBridge != null) {
            // Clamps step into 0..4, so a step of 7 selects CREATE_PAGES[4] and a negative step
            // selects CREATE_PAGES[0].
            editorPage(CREATE_PAGES[Math.max(0, Math.min(4, step))]);
            return;
        }
        // Zoom is read before the page switch; -1 means there is no zoom bar to restore.
        int zoom = createZoomControl == null ? -1 : createZoomControl.getProgress();
        editorPage(createSelectedCameraPage());
        syncCreateFemaleBodyPreview();
        if (resetHeight) {
            HypeCreatorBackdrop.cameraResetHeight();
            // The field and the bar are both set to 15 so the stored position and the visible
            // control agree after the reset.
            createHeightPosition = 15;
            if (createHeightControl != null) createHeightControl.setProgress(15);
        }
        // reaplica o zoom que a troca de página pode ter perdido
        if (zoom >= 0 && createZoomControl != null && zoom != createZoomControl.getProgress()) {
            // Resent only when the bar now differs, so an unchanged zoom causes no extra camera
            // update.
            sendCreateCameraProgress(createZoomControl, zoom);
        }
    }

    private TextView arrow597(String label, int direction) {
        TextView view = text(label, 18.0F, true, INK);
        view.setGravity(Gravity.CENTER);
        view.setBackground(shape(BTN, 0.0F, LINE, 1.0F));
        // Only the sign of direction matters for the description; the same value is passed on to
        // stepVariation597.
        view.setContentDescription(direction < 0 ? "Variação anterior" : "Próxima variação");
        view.setOnClickListener(v -> stepVariation597(direction));
        return view;
    }

    private Bitmap asset(String pattern, int index, int size) {
        // The index is formatted with Locale.ROOT so digits do not depend on the device locale.
        String path = faceAssets + "/" + String.format(Locale.ROOT, pattern, index);
        Bitmap cached = cache.get(path);
        if (cached != null) return cached;
        Bitmap bitmap;
        try (InputStream stream = a.getAssets().open(path)) {
            bitmap = BitmapFactory.decodeStream(stream);
        } catch (Exception e) {
            // Any open or decode error, such as a missing asset, yields null and nothing is
            // cached, so a later call tries again.
            return null;
        }
        // só as miniaturas ficam em cache
        if (path.contains("/thumb_")) cache.put(path, bitmap);
        return bitmap;
    }

    static void attach(Activity activity, FrameLayout layout) {
        // Defaults to the stepped create mode.
        attach(activity, layout, M_CREATE);
    }

    static void attach(Activity activity, FrameLayout layout, int mode) {
        // Cleared first so a failed or unsupported attach leaves active false; the listener clears
        // it again when the layout leaves the window.
        active = false;
        layout.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View view) {}

            @Override public void onViewDetachedFromWindow(View view) {
                active = false;
            }
        });
        if (!supports(mode)) return;
        // A successful shop binding replaces this editor entirely and marks it active.
        if (mode == M_SHOP && HypeShopBinding.attach(activity, layout)) {
            active = true;
            return;
        }
        // For barber and tattoo, the retail binding is tried first; only if it returns false does
        // the generic editor below get built.
        if ((mode == M_BARBER || mode == M_TATTOO) && HypeRetailBinding.attach(activity, layout, mode)) {
            active = true;
            return;
        }
        try {
            new HypeCreatorSteps(activity, layout, mode).build();
            if (mode == M_BARBER || mode == M_TATTOO) {
                // esconde a câmera antiga e monta a da loja
                for (int i = 0; i < layout.getChildCount(); i++) {
                    View child = layout.getChildAt(i);
                    // Old camera views are hidden, not removed, before the retail camera is
                    // mounted.
                    if (isCameraView(child)) child.setVisibility(View.GONE);
                }
                // The boolean tells the retail camera whether the mode is barber rather than
                // tattoo.
                HypeRetailCamera.mount(activity, layout, mode == M_BARBER);
            }
        } catch (RuntimeException e) {
            // A build failure is logged and swallowed so the host screen keeps running, with
            // active forced back to false; the detach listener stays registered.
            Log.e("HypeCreatorSteps", "attach", e);
            active = false;
        }
    }

    static void attachPreview(Activity activity, FrameLayout layout, PreviewBridge bridge) {
        // Unlike attach, preview skips the supports check and the active flag, and lets build
        // exceptions propagate.
        if (bridge == null) throw new IllegalArgumentException("preview bridge required");
        new HypeCreatorSteps(activity, layout, M_CREATE, bridge).build();
    }

    private static long bits(int... indices) {
        long mask = 0L;
        // Indices must stay within 0..63, because a shift of a long uses only the low six bits of
        // the count.
        for (int index : indices) mask |= 1L << index;
        return mask;
    }

    private Typeface bold() {
        if (titleFace == null) {
            // Created once and reused; the stepped editor uses createFont(true), and the other
            // modes use a named font that falls back to DEFAULT_BOLD.
            titleFace = stepped ? createFont(true) : font("akrobat_bold", Typeface.DEFAULT_BOLD);
        }
        return titleFace;
    }

/*
 * Turns an existing appearance overlay into a paged creator UI. build() finds the nine page
 * containers that start at the row holding the gender view, detaches them, hides every overlay
 * child that is not a camera view, and mounts a new root frame with a panel, a face carousel and
 * an optional preview image. In stepped mode the pages are shown one step at a time, and the
 * native camera bars are swapped for custom sliders and a gesture area; otherwise tabs open at
 * startPage. A pre-draw listener calls tick() on each frame while root is attached, and detaching
 * root undoes the game shift and, in stepped mode, runs create cleanup.
 */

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

/*
 * Builds the character creator screen over the root FrameLayout. It adds a shaded left panel whose
 * scrolling body holds the editor pages, a five-step rail on the right, and a footer with back and
 * continue buttons, plus undo when a preview bridge exists. buildFaceParts regroups page 1's loose
 * headings and sliders into named parts, and buildCreatePartChips turns those parts into a chip
 * strip. buildCreateProfilePicker moves page 0's two-option gender picker into a host driven by
 * two large buttons. The tone and variation rows are added to carousel. Shared state is the
 * current step, the pages array, the parallel parts and partNames lists, and the tone sample map.
 */
// Builds the creator panel, its step rail and footer, the face part chips, the gender buttons and the tone and variation pickers.

	/**
	 * Horizontal scroller that keeps its scroll position when focus or layout would move it, so
	 * tapping a chip does not make the strip jump.
	 */
	private final class CreateHorizontalScroll extends HorizontalScrollView {

		CreateHorizontalScroll() {
			super(HypeCreatorSteps.this.a);
		}

		@Override
		public boolean requestChildRectangleOnScreen(android.view.View child, android.graphics.Rect rect,
				boolean immediate) {
			// Returning false ignores a child's request to be scrolled into view.
			return false;
		}

		@Override
		public void requestChildFocus(android.view.View child, android.view.View focused) {
			// The position is saved before focus handling and put back afterwards; y is always 0
			// because the view only scrolls sideways.
			int x = getScrollX();
			super.requestChildFocus(child, focused);
			if (getScrollX() != x) {
				super.scrollTo(x, 0);
			}
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			// Layout can also reset the offset, for example after chip text changes, so the same
			// save and restore is done here.
			int x = getScrollX();
			super.onLayout(changed, left, top, right, bottom);
			if (getScrollX() != x) {
				super.scrollTo(x, 0);
			}
		}
	}

	private final class CreateOverflowHint extends HypePreviewWidgets.HorizontalOverflow {

		CreateOverflowHint(HorizontalScrollView view, String testTag) {
			// Passes this object's activity and createUnit to the shared overflow wrapper; testTag
			// identifies the wrapped scroller.
			super(HypeCreatorSteps.this.a, view, testTag, HypeCreatorSteps.this.createUnit);
		}
	}

	private final class CreateVerticalOverflowHint extends HypePreviewWidgets.VerticalOverflow {

		CreateVerticalOverflowHint(ScrollView view, String testTag) {
			super(HypeCreatorSteps.this.a, view, testTag, HypeCreatorSteps.this.createUnit);
		}
	}

	private void buildCreatePanel() {
		if (previewBridge == null) {
			// Posting defers the call to a later pass of the UI thread, after this build has
			// finished.
			root.post(() -> HypeCreatorTransition.editorOpened(a, root));
		}
		PANEL_W = d(416F);
		View shade = new View(a);
		shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
				new int[]{0xD90C1016, 0x7710151C, 0x0010151C, 0x0010151C}));
		root.addView(shade, new FrameLayout.LayoutParams(-1, -1));
		TextView brand = text("HYPE ONLINE", 10F, true, 0xFFC93D3D);
		brand.setLetterSpacing(0.2F);
		createAt(brand, 380, 19, Gravity.START | Gravity.TOP, 30, 22, 0, 0);
		TextView title = text("", 28F, true, 0xFFFFFFFF);
		SpannableString titleText = new SpannableString("CRIAR PERSONAGEM");
		// Accent colour on the second word.
		titleText.setSpan(new ForegroundColorSpan(0xFFC93D3D), 6, 16, 0);
		title.setText(titleText);
		createAt(title, 520, 40, Gravity.START | Gravity.TOP, 30, 45, 0, 0);
		stepHint = text("", 10F, false, 0xFFA8A8A8);
		stepHint.setMaxLines(2);
		createAt(stepHint, 470, 32, Gravity.START | Gravity.TOP, 30, 88, 0, 0);
		LinearLayout panel = new LinearLayout(a);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setClickable(true);
		panel.setBackground(shape(0xFF0B0B0B, 0F, 0xFF1A1A1A, 1F));
		panel.setPadding(d(14F), d(14F), d(14F), d(12F));
		createAt(panel, 386, -1, Gravity.START | Gravity.TOP, 30, 132, 0, 64);
		stepTitle = text("", 12F, true, 0xFFFFFFFF);
		panel.addView(stepTitle, new LinearLayout.LayoutParams(-1, d(26F)));
		stepCount = text("", 10F, false, 0xFF888888);
		// stepCount and metaRow are created hidden and are not attached here.
		stepCount.setVisibility(View.GONE);
		metaRow = new LinearLayout(a);
		metaRow.setVisibility(View.GONE);
		dotsRow = new LinearLayout(a);
		tabsRow = new LinearLayout(a);
		partBar = new LinearLayout(a);
		partBar.setGravity(Gravity.CENTER_VERTICAL);
		createPartsScroll = new CreateHorizontalScroll();
		createPartsScroll.setHorizontalScrollBarEnabled(false);
		createPartsScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
		createPartsStrip = new LinearLayout(a);
		createPartsScroll.addView(createPartsStrip);
		partBar.addView(new CreateOverflowHint(createPartsScroll, "creator-parts-scroll"),
				new LinearLayout.LayoutParams(-1, d(38F)));
		panel.addView(partBar, new LinearLayout.LayoutParams(-1, -2));
		partName = text("", 12F, true, 0xFFFFFFFF);
		partCount = text("", 10F, false, 0xFF888888);
		// The body scroll keeps a visible, non-fading scrollbar inset in the content and a 12dp
		// fading edge.
		scroll = new CreateBodyScroll();
		scroll.setVerticalScrollBarEnabled(true);
		scroll.setScrollbarFadingEnabled(false);
		scroll.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
		scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
		scroll.setFadingEdgeLength(d(12F));
		scroll.setVerticalFadingEdgeEnabled(true);
		body = new LinearLayout(a);
		body.setOrientation(LinearLayout.VERTICAL);
		body.setPadding(0, d(4F), 0, d(8F));
		scroll.addView(body, new FrameLayout.LayoutParams(-1, -2));
		panel.addView(new CreateVerticalOverflowHint(scroll, "creator-content-scroll"),
				new LinearLayout.LayoutParams(-1, 0, 1F));
		// Page 1 is added to the body by buildFaceParts().
		for (int page : tabPages) {
			if (page != 1) {
				body.addView(pages[page], new LinearLayout.LayoutParams(-1, -2));
			}
		}
		// The review container goes last, after every page in the body.
		review = new LinearLayout(a);
		review.setOrientation(LinearLayout.VERTICAL);
		body.addView(review, new LinearLayout.LayoutParams(-1, -2));
		LinearLayout rail = new LinearLayout(a);
		rail.setOrientation(LinearLayout.VERTICAL);
		String[] stepLabels = {"DNA", "Rosto", "Maquiagem", "Cabelo", "Pele"};
		String[] stepIcons = {"\uf471", "\uf007", "\uf1fc", "\uf0c4", "\uf185"};
		for (int i = 0; i < 5; i++) {
			// The first character of each label is an icon glyph; the span covering 0 to 1 below
			// gives only that character the icon font.
			TextView railItem = text(stepIcons[i] + "   " + stepLabels[i], 11F, true, 0xFFA8A8A8);
			railItem.setGravity(Gravity.CENTER_VERTICAL);
			railItem.setPadding(d(14F), 0, d(8F), 0);
			// Loading the font from assets can throw, so the failure is limited to each rail item.
			try {
				SpannableString iconText = new SpannableString(railItem.getText());
				iconText.setSpan(new TypefaceSpan(Typeface.createFromAsset(a.getAssets(),
						"hype_novo/fonts/hype-icons-solid.ttf")), 0, 1, 0);
				railItem.setText(iconText);
			} catch (Exception e) {
				// Without the icon font the item keeps its plain text.
			}
			// The loop index is copied to an effectively final local so the lambda can capture it.
			int index = i;
			railItem.setOnClickListener(v -> showStep(index));
			railItem.setContentDescription("Etapa " + stepLabels[i]);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, d(52F));
			params.bottomMargin = d(10F);
			rail.addView(railItem, params);
			createRail.add(railItem);
		}
		createAt(rail, 160, -2, Gravity.END | Gravity.TOP, 0, 195, 30, 0);
		footer = new LinearLayout(a);
		footer.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
		back = pill("Voltar", false, 0);
		next = pill("Continuar", true, 1);
		back.setOnClickListener(v -> showStep(step - 1));
		// Clicks after detachment or while the activity is finishing or destroyed do nothing.
		// Before LAST the handler advances one step. At LAST it clicks the apply button only if
		// that button exists and is enabled. Without a preview bridge it first switches to editor
		// page 0 and requests the female body preview with false.
		next.setOnClickListener(v -> {
			if (!createDetached && !a.isFinishing() && !a.isDestroyed()) {
				if (step < LAST) {
					showStep(step + 1);
				} else if (applyButton != null && applyButton.isEnabled()) {
					if (previewBridge == null) {
						editorPage(0);
						requestCreateFemaleBodyPreview(false);
					}
					applyButton.performClick();
				}
			}
		});
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(d(112F), d(47F));
		params.rightMargin = d(10F);
		footer.addView(back, params);
		// The undo pill adds 47dp plus a 10dp margin, which is why the footer width below grows
		// from 403 to 460 (57dp more).
		if (previewBridge != null) {
			TextView undo = pill("\u21b6", false, 0);
			undo.setTag("creator-preview-undo");
			undo.setContentDescription("Desfazer altera\u00e7\u00f5es da pr\u00e9via");
			undo.setOnClickListener(v -> previewBridge.undo());
			LinearLayout.LayoutParams undoParams = new LinearLayout.LayoutParams(d(47F), d(47F));
			undoParams.rightMargin = d(10F);
			footer.addView(undo, undoParams);
		}
		footer.addView(next, new LinearLayout.LayoutParams(d(281F), d(47F)));
		createAt(footer, previewBridge == null ? 403 : 460, 47, Gravity.END | Gravity.BOTTOM, 0, 0, 30, 23);
		createRotateHint = text("Arraste para girar", 10F, false, 0xFF888888);
		createRotateHint.setGravity(Gravity.CENTER);
		createAt(createRotateHint, 460, 22, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0, 0, 75);
		// These steps run after the panel, rail and footer exist, so they can use the views
		// created above.
		buildCreateNativeCamera();
		installCreateRevealedArea();
		buildCreateGroupHosts();
		if (previewBridge == null) {
			HypeCreatorBackdrop.bind(root);
		}
		// Runs again on every root layout change, such as a size change, so the game view is moved
		// into the area the panel leaves free.
		root.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
				shiftGameToFreeArea());
	}

	private void buildCreatePartChips() {
		// Both the views and the list are cleared, so a rebuild keeps chip indices in step with
		// partNames.
		createPartsStrip.removeAllViews();
		createPartChips.clear();
		for (int i = 0; i < partNames.size(); i++) {
			TextView chip = text(partNames.get(i), 10F, true, 0xFFA8A8A8);
			chip.setSingleLine(true);
			chip.setGravity(Gravity.CENTER);
			chip.setPadding(d(12F), 0, d(12F), 0);
			int index = i;
			chip.setOnClickListener(v -> showPart(index));
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, d(34F));
			params.rightMargin = d(5F);
			createPartsStrip.addView(chip, params);
			createPartChips.add(chip);
		}
	}

	private void buildCreateProfilePicker() {
		// Every check below returns early and leaves page 0 untouched unless the tagged label is
		// directly followed by a visible picker with exactly two options.
		View genderLabel = pages[0].findViewWithTag("appearance-profile-gender");
		if (genderLabel == null || !(genderLabel.getParent() instanceof LinearLayout)) {
			return;
		}
		LinearLayout parent = (LinearLayout) genderLabel.getParent();
		int index = parent.indexOfChild(genderLabel);
		if (index < 0 || index + 1 >= parent.getChildCount()) {
			return;
		}
		View picker = parent.getChildAt(index + 1);
		if (!isPicker(picker) || editorPickerCount(picker) != 2 || picker.getVisibility() != View.VISIBLE) {
			return;
		}
		createGenderPicker = picker;
		createGenderHost = new LinearLayout(a);
		createGenderHost.setOrientation(LinearLayout.VERTICAL);
		createGenderHost.setTag("creator-profile-buttons");
		// Label and picker are reparented into the new host; the label is hidden and the picker
		// keeps working at zero height.
		parent.removeView(genderLabel);
		parent.removeView(picker);
		genderLabel.setVisibility(View.GONE);
		createGenderHost.addView(genderLabel);
		// The original picker stays attached but collapsed; the buttons below drive it.
		createGenderHost.addView(picker, new LinearLayout.LayoutParams(-1, 0));
		LinearLayout buttons = new LinearLayout(a);
		createFemale = text("FEMININO", 11F, true, 0xFFFFFFFF);
		createMale = text("MASCULINO", 11F, true, 0xFFFFFFFF);
		createFemale.setTag("creator-gender:female");
		createMale.setTag("creator-gender:male");
		TextView[] genderButtons = {createFemale, createMale};
		for (int i = 0; i < 2; i++) {
			// The female button (i = 0) selects picker option 1 and the male button selects option
			// 0.
			int target = i == 0 ? 1 : 0;
			TextView button = genderButtons[i];
			button.setGravity(Gravity.CENTER);
			button.setOnClickListener(v -> {
				// The picker is checked again at click time because its visibility, enabled state
				// or option count may change after building.
				if (!createDetached && !a.isFinishing() && !a.isDestroyed()
						&& picker.getVisibility() == View.VISIBLE && picker.isEnabled()
						&& editorPickerCount(picker) == 2) {
					// Order matters: the picker is selected first, then the target and time are
					// recorded, and the profile, DNA row and button styles are refreshed from the
					// new selection.
					createDnaUserAction = true;
					editorPickerSelect(picker, target);
					this.padrao1203Target = target;
					padrao1203Since = SystemClock.uptimeMillis();
					syncProfile();
					refreshCreateDna(true);
					syncCreateGender();
				}
			});
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, d(38F), 1F);
			if (i == 0) {
				params.rightMargin = d(6F);
			}
			buttons.addView(button, params);
		}
		createGenderHost.addView(buttons);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
		params.bottomMargin = d(12F);
		// Inserted at body index 0; buildFaceParts also inserts at 0, so whichever runs later ends
		// up on top.
		body.addView(createGenderHost, 0, params);
		syncCreateGender();
	}

	private void buildCreateToneRow() {
		createToneHost = new LinearLayout(a);
		createToneHost.setOrientation(LinearLayout.VERTICAL);
		converted.put(createToneHost, true);
		TextView heading = text("TOM DE PELE", 11F, true, 0xFFFFFFFF);
		heading.setPadding(0, d(12F), 0, d(8F));
		createToneHost.addView(heading);
		HorizontalScrollView scroller = new HorizontalScrollView(a);
		scroller.setHorizontalScrollBarEnabled(false);
		scroller.setOverScrollMode(View.OVER_SCROLL_NEVER);
		scroller.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
		LinearLayout row = new LinearLayout(a);
		int[] state = editorState();
		// The selected tone is the first editor state value, or firstVariation596() when there is
		// no state.
		int currentTone = state == null ? firstVariation596() : state[0];
		int toneCount = 0;
		int vitiligoCount = 0;
		for (int tone : TONE_ORDER) {
			boolean vitiligo = HypeRostoTone488.vitiligo(tone);
			// Plain tones and vitiligo tones are numbered separately.
			String label = vitiligo ? "V" + (++vitiligoCount) : "Tom " + (++toneCount);
			// The cast and the child indices rely on toneChip returning a LinearLayout with the
			// sample at child 0 and a TextView label at child 1. For example, two plain tones
			// followed by a vitiligo tone are labelled "Tom 1", "Tom 2" and "V1".
			LinearLayout chip = (LinearLayout) toneChip(tone, label, 0xFFA88068, vitiligo);
			chip.setPadding(d(4F), d(4F), d(4F), d(3F));
			// Chips are not focusable and the scroller takes focus before its children, so taps do
			// not scroll the row to a focused chip.
			chip.setFocusable(false);
			View sample = chip.getChildAt(0);
			sample.setLayoutParams(new LinearLayout.LayoutParams(d(34F), d(23F)));
			((TextView) chip.getChildAt(1)).setTextSize(TypedValue.COMPLEX_UNIT_PX, sp(9F));
			paintCreateTone(sample, currentTone, tone);
			// Keyed by tone id; each id in TONE_ORDER appears once, so no sample is overwritten.
			createToneSamples.put(tone, sample);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(d(44F), d(49F));
			params.rightMargin = d(6F);
			row.addView(chip, params);
		}
		scroller.addView(row);
		toneScroll = scroller;
		createToneHost.addView(new CreateOverflowHint(scroller, "creator-tone-scroll"),
				new LinearLayout.LayoutParams(-1, d(56F)));
		carousel.addView(createToneHost, new LinearLayout.LayoutParams(-1, -2));
	}

	private void buildCreateVariationRow() {
		createVariationGrid = new LinearLayout(a);
		createVariationGrid.setOrientation(LinearLayout.VERTICAL);
		createVariationGrid.setTag("creator-variation-grid");
		// The variation label is created hidden and not attached here; refreshCreateDna(true) runs
		// once the grid is in the carousel.
		variationLabel = text("", 10F, false, 0xFFA8A8A8);
		variationLabel.setVisibility(View.GONE);
		carousel.addView(createVariationGrid, new LinearLayout.LayoutParams(-1, -2));
		refreshCreateDna(true);
	}

	// Splits the face page into parts: each bold heading starts a part, and each label followed by a slider
	// becomes a ruler row in it.
	private void buildFaceParts() {
		LinearLayout page = pages[1];
		// The children are copied before removeAllViews so they can be re-sorted into part
		// containers after being detached.
		List<View> children = new ArrayList<>();
		for (int i = 0; i < page.getChildCount(); i++) {
			children.add(page.getChildAt(i));
		}
		page.removeAllViews();
		LinearLayout current = null;
		TextView pendingLabel = null;
		for (View child : children) {
			boolean isText = child instanceof TextView;
			// Button extends TextView, so buttons are kept out of the heading test, but they can
			// still become a pending label below.
			if (isText && !(child instanceof Button)) {
				TextView label = (TextView) child;
				// A bold text without a colon starts a part. For example, the heading "Boca"
				// creates a part named "Boca e lábios".
				if (isBold(label) && !label.getText().toString().contains(":")) {
					String title = label.getText().toString();
					// Headings starting with "Traços" start no part, so the rows after them join
					// the previous part.
					if (title.startsWith("Tra\u00e7os")) {
						continue;
					}
					current = new LinearLayout(a);
					current.setOrientation(LinearLayout.VERTICAL);
					parts.add(current);
					partNames.add(title.replace("Ma\u00e7\u00e3s e bochechas", "Ma\u00e7\u00e3s do rosto")
							.replace("Boca", "Boca e l\u00e1bios"));
					continue;
				}
			}
			// Views before the first heading are dropped.
			if (current == null) {
				continue;
			}
			// A slider pairs with the most recent label; a slider with no pending label, and any
			// other non-text view, is dropped.
			if (child instanceof SeekBar && pendingLabel != null) {
				current.addView(new RulerRow((SeekBar) child, pendingLabel, true), new LinearLayout.LayoutParams(-1, -2));
				pendingLabel = null;
				continue;
			}
			// A later text replaces an earlier unpaired label, so only the label right before a
			// slider is used.
			if (isText) {
				pendingLabel = (TextView) child;
			}
		}
		for (LinearLayout part : parts) {
			page.addView(part, new LinearLayout.LayoutParams(-1, -2));
		}
		// The rebuilt face page goes to the top of the body, ahead of the pages added in
		// buildCreatePanel.
		body.addView(page, 0, new LinearLayout.LayoutParams(-1, -2));
		if (stepped) {
			buildCreatePartChips();
		}
	}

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

/*
 * Builds and queries the character-creator step panels: it converts dp sizes, places views on the
 * root frame, finds pickers, camera bars and grouped blocks inside the view tree, and draws the
 * three-tab hair-colour grid. Hair-colour state is kept per gender (palette cache, free colour)
 * and per view (tab mode, colour-support result), so changing `female` switches to the other
 * gender's entries. Photo rows, matches and face variations come from `previewBridge` when it is
 * set, and from `CreatorPhotoCatalog` otherwise. Owner and editor state is read through
 * reflection, and any failure there counts as not ready.
 */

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
/** Etapas do criador de personagem. */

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

/*
 * Runs a stepped character-creator screen by moving existing views (seek bars, readouts, pickers,
 * photo panels, tone swatches) into its own nine pages, carousel and camera row, then keeping
 * selection highlights, scroll positions and skin or palette colours in step with the editor.
 * Shared state such as the pages array, the identity-keyed view maps, the caches and the "last"
 * marker fields lets repeated calls skip work already done. Selections always go through the
 * father and mix bars, then editorFace or editorReset, then afterPick. Two polling methods apply
 * the default face once the owner is ready and then report readiness, each at most once.
 */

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

/*
 * Builds and tears down the stepped character creator panel: face variation grids, face-shape
 * cards, photo pickers and group slots, each laid over existing editor pages. refreshCreateDna and
 * refreshCreateGroups rebuild the creator views on demand. Views are moved into creator slots only
 * after rememberCreateParent has recorded where they came from. restoreCreateGroups puts them back
 * and clears those records. Scroll position is saved per page key and restored after layout.
 * Camera bars are driven by synthetic taps, and the game view is shifted so the character stays
 * visible beside the panel.
 */
/**
 * Holds all creator state for one activity; the maps below are filled while the creator is shown
 * and mostly emptied by restoreCreateGroups.
 */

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
        if (index < 0) {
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
/**
 * Fluxo de etapas do Criar Personagem.
 */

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

/*
 * Builds replacement creator widgets around existing picker and seek bar views: a photo grid panel
 * that takes the place of a picker, and ruler rows that rehost a SeekBar under a name and value
 * header with optional colour swatches or end captions. The outer class holds state that the inner
 * classes read on every call: the activity, the root overlay, the detached flag, stepped mode and
 * the female flag. Each RulerRow appends itself to rows when built. Both refresh methods are meant
 * to be called repeatedly; they rebuild or reset text only when the computed content differs from
 * what was last shown.
 */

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

/*
 * Builds the stepped character-creator controls: a tabbed group selector whose chips switch which
 * content slot is shown, placement wrappers that move existing editor rows into those slots while
 * keeping their original visibility rules, and custom palette and slider visuals. Shared outer
 * state, notably female, stepped, step and the nine page roots, steers every inner view, so female
 * must be set before a group's sync runs for the beard and chestHair chips to hide. Palette views
 * map an 8 by 8 grid of 64 colours onto either a SeekBar's progress or an editor picker's index,
 * and two drawables paint a square marker and a slider track.
 */

    /**
     * Tabbed group selector: one chip per key in a sideways scroller, with one content slot per
     * key stacked below, of which sync leaves at most one visible. keys and labels are parallel
     * arrays and keys must be non-empty, since the first key is the initial selection.
     */
    private final class CreateStageGroups extends LinearLayout {
        final int page; final String[] keys;final String[] labels; String selected; final HorizontalScrollView horizontal;final LinearLayout chips;
        /**
         * The listener is held in a field so the same instance can be removed from the observer on
         * detach.
         */
        private final ViewTreeObserver.OnGlobalLayoutListener navigationLayout=this::syncNavigationHint;private ViewTreeObserver navigationObserver;final TextView navigationHint;
        final Map<String,LinearLayout> slots=new LinkedHashMap<>(); final Map<String,TextView> buttons=new HashMap<>();
        CreateStageGroups(int page,String[]keys,String[]labels){super(a);this.page=page;this.keys=keys;this.labels=labels;selected=keys[0];setOrientation(LinearLayout.VERTICAL);setTag("creator-stage-groups:"+page);
            horizontal=new CreateHorizontalScroll();horizontal.setHorizontalScrollBarEnabled(false);chips=new LinearLayout(a);horizontal.addView(chips);
            addView(new CreateOverflowHint(horizontal,"creator-group-scroll:"+page),new LayoutParams(-1,d(40)));
            // The hint starts hidden and is only shown by syncNavigationHint once the chips
            // overflow the scroller.
            navigationHint=text("Deslize para ver mais",9,false,Color.GRAY);navigationHint.setTag("creator-group-scroll-hint:"+page);navigationHint.setGravity(Gravity.CENTER);
            navigationHint.setVisibility(GONE);converted.put(navigationHint,Boolean.TRUE);addView(navigationHint,new LayoutParams(-1,d(16)));
            // Tapping the already selected chip does nothing; otherwise the scroll position is
            // saved before sync and the camera change reshape the layout, then restored for the
            // current step.
            for(int i=0;i<keys.length;i++){String key=keys[i];TextView chip=text(labels[i],10,true,0xffa8a8a8);chip.setTag("creator-group:"+key);chip.setGravity(Gravity.CENTER);chip.setPadding(d(12),0,d(12),0);chip.setOnClickListener(v->{if(selected.equals(key))return;rememberCreateScroll();selected=key;createDnaUserAction=true;sync();applyCreateGroupCamera(true);restoreCreateScroll(step);});converted.put(chip,Boolean.TRUE);LayoutParams params=new LayoutParams(-2,d(32));params.rightMargin=d(5);chips.addView(chip,params);buttons.put(key,chip);
                // Slots are added in key order, so they follow the chip row in the same order
                // below the hint.
                LinearLayout slot=new LinearLayout(a);slot.setOrientation(VERTICAL);slot.setTag("creator-group-content:"+key);slots.put(key,slot);addView(slot,new LayoutParams(-1,-2));}}
        void sync(){
            // Female characters cannot keep beard or chestHair selected; selection moves to hair,
            // and if keys has no hair entry no slot ends up visible.
            if(female&&("beard".equals(selected)||"chestHair".equals(selected)))selected="hair";
            for(String key:keys){
                boolean available=!female||(!"beard".equals(key)&&!"chestHair".equals(key));
                buttons.get(key).setVisibility(available?VISIBLE:GONE);
                buttons.get(key).setTextColor(key.equals(selected)?Color.WHITE:0xffa8a8a8);
                buttons.get(key).setBackground(shape(key.equals(selected)?0xff252525:Color.TRANSPARENT,0,key.equals(selected)?0xffc93d3d:Color.TRANSPARENT,1));
                // A slot shows only when its group is both available and selected.
                slots.get(key).setVisibility(available&&key.equals(selected)?VISIBLE:GONE);}
        }
        private void syncNavigationHint(){
            if(createDetached)return;
            // Overflow means the scroller can still move either way, so a row scrolled fully right
            // still counts because it can scroll left.
            boolean overflow=horizontal.canScrollHorizontally(-1)||horizontal.canScrollHorizontally(1);
            navigationHint.setVisibility(overflow?VISIBLE:GONE);
        }
        @Override protected void onAttachedToWindow(){
            // The observer is stored so detach removes the listener from the same observer it was
            // added to; the hint is synced at once instead of waiting for the next layout pass.
            super.onAttachedToWindow();navigationObserver=getViewTreeObserver();
            navigationObserver.addOnGlobalLayoutListener(navigationLayout);syncNavigationHint();
        }
        @Override protected void onDetachedFromWindow(){
            // isAlive guards against removing from an observer that is no longer valid.
            if(navigationObserver!=null&&navigationObserver.isAlive())navigationObserver.removeOnGlobalLayoutListener(navigationLayout);
            navigationObserver=null;super.onDetachedFromWindow();
        }
    }
    /**
     * Grid of 64 palette cells bound to a SeekBar, where picking a cell sets the bar's progress.
     * Makeup bars, recognised by words in name, use the makeup palette; in stepped mode other bars
     * hand measuring, drawing and touches to the create hair helpers. A bar whose max is 64 counts
     * from 1, so progress 1 selects the first cell.
     */
    final class Swatches extends View {
        final SeekBar bar;final int[]colors;final int offset;final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
        private boolean createHair;
        Swatches(SeekBar b,String name){super(a);bar=b;boolean makeup=name.contains("maquiagem")||name.contains("blush")||name.contains("batom");createHair=stepped&&!makeup;colors=palette(makeup?"makeup-palette.png":"hair-palette.png");offset=b.getMax()==64?1:0;setContentDescription("Cartões de cor: "+b.getContentDescription());}
        /**
         * Height is the width rounded down to a multiple of 8, so a 500px width gives a 496px
         * height.
         */
        @Override protected void onMeasure(int width,int height){int w=MeasureSpec.getSize(width);if(createHair){setMeasuredDimension(w,createHairHeight(this,w));return;}int h=(w/8)*8;setMeasuredDimension(w,h);}
        /**
         * Cells are drawn row by row with a gap of 6% of a cell, at least 1px; the cell at
         * progress minus offset gets a red outline, so a progress outside the grid outlines
         * nothing.
         */
        @Override protected void onDraw(Canvas canvas){if(createHair){drawCreateHairColors(this,canvas,bar,paint);return;}if(colors==null)return;float cell=getWidth()/8f;float gap=Math.max(1,cell*.06f);int selected=bar.getProgress()-offset;for(int i=0;i<64;i++){float x=i%8*cell,y=i/8*cell;paint.setStyle(Paint.Style.FILL);paint.setColor(colors[i]);canvas.drawRoundRect(x+gap,y+gap,x+cell-gap,y+cell-gap,0,0,paint);if(i==selected){paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(Math.max(2,cell*.08f));paint.setColor(0xffc93d3d);canvas.drawRoundRect(x+gap/2,y+gap/2,x+cell-gap/2,y+cell-gap/2,0,0,paint);}}}
        /**
         * In stepped non-hair mode createColorAllowed can veto the gesture, told true for down and
         * up events. A pick happens on ACTION_UP: with 50px cells a tap at (120,160) gives row 3,
         * column 2, index 26 and progress offset+26, and any onPick consumer for this bar gets the
         * same value. Returning true for other events keeps the gesture so the up arrives.
         */
        @Override public boolean onTouchEvent(MotionEvent event){if(stepped&&!createHair&&!createColorAllowed(bar,event.getActionMasked()==MotionEvent.ACTION_DOWN||event.getActionMasked()==MotionEvent.ACTION_UP))return false;if(createHair)return touchCreateHairColors(this,event,bar);if(!bar.isEnabled()||colors==null)return false;if(event.getAction()==MotionEvent.ACTION_UP){float cell=getWidth()/8f;int index=Math.min(63,(int)(event.getY()/cell)*8+Math.min(7,(int)(event.getX()/cell)));bar.setProgress(offset+index);IntConsumer consumer=HypeAppearanceProdStyle.onPick.get(bar);if(consumer!=null)consumer.accept(index+offset);invalidate();}return true;}
    }
    /**
     * Moves an existing editor row into a group slot while still following the visibility of the
     * row's original ancestors.
     */
    private final class CreateGroupPlacement{
        final View picker;final View row;final LinearLayout wrapper;final List<View> policy=new ArrayList<>();
        /**
         * Walks up from the row until a page root, keeping ancestors whose tag is missing or lacks
         * the creator- prefix; this must run before the row is detached, or the walk would miss
         * the original ancestors.
         */
        CreateGroupPlacement(View picker,View row,LinearLayout slot){this.picker=picker;this.row=row;ViewParent parent=row.getParent();while(parent instanceof View){View current=(View)parent;boolean pageRoot=false;for(LinearLayout page:pages)if(page==current){pageRoot=true;break;}if(pageRoot)break;Object tag=current.getTag();if(tag==null||!tag.toString().startsWith("creator-"))policy.add(current);parent=current.getParent();}
            // The original parent is remembered unless the row is tagged creator-standalone-group,
            // then the row is detached and rehosted in a tagged wrapper inside the slot.
            wrapper=new LinearLayout(a);wrapper.setOrientation(LinearLayout.VERTICAL);wrapper.setTag("creator-group-native-owner");if(!"creator-standalone-group".equals(row.getTag()))rememberCreateParent(row);if(row.getParent() instanceof ViewGroup)((ViewGroup)row.getParent()).removeView(row);wrapper.addView(row,new LinearLayout.LayoutParams(-1,-2));slot.addView(wrapper,new LinearLayout.LayoutParams(-1,-2));}
        /**
         * The wrapper shows only if the picker has a presentation group, the row is VISIBLE and
         * every recorded ancestor is VISIBLE; otherwise it collapses to GONE.
         */
        void sync(){boolean visibleGroup=CreatorPhotoCatalog.presentationGroup(picker)!=null&&row.getVisibility()==View.VISIBLE;boolean visible=visibleGroup;for(View ancestor:policy)if(ancestor.getVisibility()!=View.VISIBLE)visible=false;wrapper.setVisibility(visible?View.VISIBLE:View.GONE);}}

    /**
     * Hair palette grid bound to an editor picker instead of a SeekBar; cell i selects picker
     * index i+1, so index 1 is the first cell.
     */
    final class PickerSwatches extends View {
        final View picker;final int[] colors;final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * For a three-child picker row, the outer children are hidden once a palette is loaded,
         * and text changes in the middle child redraw the grid so the outline follows the picker.
         */
        PickerSwatches(View pickerView){super(a);picker=pickerView;colors=palette("hair-palette.png");setContentDescription("Cartões de cor: Cor do cabelo");if(pickerView instanceof LinearLayout){LinearLayout row=(LinearLayout)pickerView;if(row.getChildCount()==3){if(colors!=null){row.getChildAt(0).setVisibility(GONE);row.getChildAt(2).setVisibility(GONE);}
                if(row.getChildAt(1)instanceof TextView)((TextView)row.getChildAt(1)).addTextChangedListener(new TextWatcher(){@Override public void beforeTextChanged(CharSequence s,int start,int count,int after){}@Override public void onTextChanged(CharSequence s,int start,int before,int count){}@Override public void afterTextChanged(Editable s){invalidate();}});}}
            // Without a palette the view is hidden and measures zero height.
            if(colors==null)setVisibility(GONE);}
        @Override protected void onMeasure(int w,int h){w=MeasureSpec.getSize(w);if(stepped)h=colors!=null?createHairHeight(this,w):0;else h=colors!=null?(w/8)*8:0;setMeasuredDimension(w,h);}
        /**
         * The grid is active only if the picker is enabled and has at least 65 entries; inactive
         * cells are drawn at alpha 90 with no outline.
         */
        @Override protected void onDraw(Canvas canvas){if(stepped){drawCreateHairColors(this,canvas,picker,paint);return;}if(colors==null)return;boolean active=picker.isEnabled()&&editorPickerCount(picker)>=65;float cell=getWidth()/8f;float gap=Math.max(1,cell*.06f);int selected=editorPickerIndex(picker)-1;for(int i=0;i<64;i++){float x=i%8*cell,y=i/8*cell;paint.setStyle(Paint.Style.FILL);paint.setColor(colors[i]);paint.setAlpha(active?255:90);canvas.drawRect(x+gap,y+gap,x+cell-gap,y+cell-gap,paint);if(active&&i==selected){paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(Math.max(2,cell*.08f));paint.setColor(0xffc93d3d);canvas.drawRect(x+gap/2,y+gap/2,x+cell-gap/2,y+cell-gap/2,paint);} }}
        /**
         * Touches are refused with no palette, a disabled picker or fewer than 65 entries;
         * otherwise the up event picks a cell with the same row and column math as Swatches.
         */
        @Override public boolean onTouchEvent(MotionEvent event){if(stepped)return touchCreateHairColors(this,event,picker);if(colors==null||!picker.isEnabled()||editorPickerCount(picker)<65)return false;if(event.getAction()==MotionEvent.ACTION_UP){float cell=getWidth()/8f;int index=Math.min(63,(int)(event.getY()/cell)*8+Math.min(7,(int)(event.getX()/cell)));editorPickerSelect(picker,index+1);invalidate();}return true;}}
    /**
     * Draws a red square 16dp across centred in its bounds with a smaller white square inside;
     * alpha and colour filters are ignored.
     */
    final class Pin extends Drawable{final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);public void draw(Canvas canvas){Rect b=getBounds();float x=b.exactCenterX();float y=b.exactCenterY();float size=d(8);paint.setStyle(Paint.Style.FILL);paint.setColor(0xffc93d3d);canvas.drawRect(x-size,y-size,x+size,y+size,paint);paint.setColor(Color.WHITE);canvas.drawRect(x-size*.35f,y-size*.35f,x+size*.35f,y+size*.35f,paint);}
        public void setAlpha(int alpha){}public void setColorFilter(ColorFilter filter){}public int getOpacity(){return PixelFormat.TRANSLUCENT;}public int getIntrinsicWidth(){return d(22);}public int getIntrinsicHeight(){return d(22);} }
    /**
     * Slider track: a grey baseline with a red segment from an origin to the bar's progress
     * position.
     */
    final class RulerTrack extends Drawable{final SeekBar bar;final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);RulerTrack(SeekBar seekbar){bar=seekbar;}
        /**
         * A max of 200 is treated as centred, with the origin at mid-width: progress 50 puts x at
         * a quarter of the width and fills from there to the middle; any other max fills from the
         * left edge. max is floored at 1 to avoid dividing by zero.
         */
        public void draw(Canvas canvas){Rect b=getBounds();float y=b.exactCenterY();float left=b.left,right=b.right,width=right-left;paint.setColor(0xff292929);paint.setStrokeWidth(Math.max(1,d(2)));canvas.drawLine(left,y,right,y,paint);int max=Math.max(1,bar.getMax());boolean centered=max==200;float origin=centered?left+width/2f:left;float x=left+width*bar.getProgress()/max;paint.setColor(0xffc93d3d);paint.setStrokeWidth(d(2.5f));paint.setStrokeCap(Paint.Cap.BUTT);canvas.drawLine(Math.min(origin,x),y,Math.max(origin,x),y,paint);paint.setStrokeCap(Paint.Cap.BUTT);}
        /**
         * Redraws on level changes, which is how a SeekBar reports progress to its track drawable.
         */
        @Override protected boolean onLevelChange(int level){invalidateSelf();return true;}public void setAlpha(int alpha){}public void setColorFilter(ColorFilter filter){}public int getOpacity(){return PixelFormat.TRANSLUCENT;} }
}
