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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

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
}
