/*
 * The generated appearance editor that HypeAppearanceV2 opens by reflection and that the creator
 * steps (HypeCreatorSteps), the retail screens (HypeRetailBinding, HypeRetailCamera) and the shop
 * (HypeShopBinding) drive through its static members. A session builds one overlay over the
 * activity: a body of nine page containers (heritage, face, eyes and makeup, hair, skin, tattoos,
 * head, chest, legs) made of labelled sliders and inline pickers, the camera bars and the save and
 * exit buttons; HypeCreatorSteps.attach then turns that overlay into the mode's own UI. Every
 * control writes to the engine through CharCreatorBridge/ClothingBridge and, for the face, the
 * tattoos, the shop's clothes and the hair's wardrobe entry, to the appearance folder
 * (<storage>/appearance-test) that HypeAppearanceDescriptor encodes and applies.
 */
package com.zalvator.game.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalvator.launcher.util.HypeStoragePaths;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class HypeAppearanceEditor {
    private static final String TAG = "HypeAppearanceEditor";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();
    /** Session modes, as HypeAppearanceV2 maps them (surgery 8 arrives as 9). */
    static final int EDIT = 1, CREATE = 2, BARBER = 3, TATTOO = 4, SHOP = 5, SURGERY = 9;
    /** The face feature sliders, in the order of face-features.txt (20 values, -1..1). */
    static final String[] FEATURES = {"Largura do nariz", "Altura do nariz", "Comprimento do nariz",
            "Ponte do nariz", "Ponta do nariz", "Curvatura do nariz", "Altura das sobrancelhas",
            "Profundidade das sobrancelhas", "Altura das maçãs", "Largura das maçãs",
            "Bochechas", "Abertura dos olhos", "Espessura dos lábios", "Largura da mandíbula",
            "Comprimento da mandíbula", "Altura do queixo", "Comprimento do queixo",
            "Largura do queixo", "Furo no queixo", "Grossura do pescoço"};
    /** Overlay slots (CharCreatorBridge.nativeOverlay*) shown on the skin page; 9..16 are tattoos. */
    private static final int TATTOO_FIRST = 9, TATTOO_LAST = 16;
    private static volatile Editor bake;

    private HypeAppearanceEditor() {
    }

    // ---------------------------------------------------------------- session (HypeAppearanceV2)

    public static boolean openSession(Activity act, int mode, Runnable onSave, Runnable onClose) {
        if (act == null || act.isFinishing() || act.isDestroyed()) return false;
        if (Looper.myLooper() != Looper.getMainLooper()) return false;
        Editor live = live();
        if (live != null) {
            // The same activity asking again for the open mode keeps the session.
            if (live.sessionMode == mode && live.activityRef.get() == act) return true;
            live.close(false);
        }
        ViewGroup content = act.findViewById(android.R.id.content);
        if (content == null || bake != null) return false;
        Editor editor = new Editor(act, mode, onSave, onClose);
        try {
            editor.show(content);
        } catch (RuntimeException e) {
            Log.e(TAG, "openSession", e);
            editor.dismiss();
            return false;
        }
        return true;
    }

    public static boolean isSessionOpen() {
        return live() != null;
    }

    public static void closeSession() {
        Editor live = live();
        if (live != null) live.close(true);
    }

    public static byte[] encodeCurrent(Activity act) throws IOException {
        Editor live = live();
        if (live != null) live.save();
        return HypeAppearanceDescriptor.encode(root(act));
    }

    public static byte[] encodeBarberCurrent(Activity act, byte[] opening) throws Exception {
        byte[] after = encodeCurrent(act);
        return opening == null ? after
                : HypeAppearanceDescriptor.preserveBarberOutfit(opening, after, root(act), wardrobe(act));
    }

    public static byte[] encodeTattooCurrent(Activity act, byte[] opening) throws Exception {
        byte[] after = encodeCurrent(act);
        return opening == null ? after
                : HypeAppearanceDescriptor.preserveTattooAppearance(opening, after, root(act), wardrobe(act));
    }

    /**
     * Writes the descriptor into the appearance folder off the main thread, then tells the engine
     * the gender and asks it to reload the parts. False while an editor session owns the skeleton.
     */
    public static boolean applyDescriptor(Activity act, byte[] data, Runnable ok, Runnable fail) {
        if (act == null || data == null || live() != null) return false;
        final File dir = root(act);
        WORK.execute(() -> {
            boolean done;
            boolean female = false;
            try {
                if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("appearance root");
                female = HypeAppearanceDescriptor.applyState(data, dir);
                HypeCreateDefaults.requestMaleReloadNow(dir);
                done = true;
            } catch (Exception | OutOfMemoryError e) {
                Log.w(TAG, "applyDescriptor", e);
                done = false;
            }
            final boolean success = done, f = female;
            MAIN.post(() -> {
                if (success) CharCreatorBridge.nativeCharSetGender(f ? 1 : 0);
                Runnable r = success ? ok : fail;
                if (r != null) r.run();
            });
        });
        return true;
    }

    /**
     * Takes a remote player's baked profile folder: the engine reloads the parts from it. False while
     * an editor session or another bake holds the editor.
     */
    public static boolean bakeRemote(Activity act, File profile, File local, boolean female,
                                     Runnable ok, Runnable fail) {
        if (act == null || profile == null || live() != null || bake != null) return false;
        final Editor job = new Editor(act, 0, null, null);
        job.femaleMode = female;
        job.dir = profile;
        bake = job;
        WORK.execute(() -> {
            boolean done = profile.isDirectory()
                    && new File(profile, HypeAppearanceDescriptor.FILE_PATHS[0]).isFile();
            if (done) HypeCreateDefaults.requestMaleReloadNow(profile);
            MAIN.post(() -> {
                bake = null;
                Runnable r = done ? ok : fail;
                if (r != null) r.run();
            });
        });
        return true;
    }

    // ---------------------------------------------------------------- creator steps

    public static Boolean liveFemale() {
        Editor live = live();
        return live == null ? null : live.femaleMode;
    }

    public static void stepsRosto(int part, int family) {
        Editor live = live();
        if (live == null) return;
        // (0, -1) clears the ready face; otherwise part is the face (skin) id and family its tone.
        live.rosto = part <= 0 ? HypeRostoTone488.Sel.NONE
                : new HypeRostoTone488.Sel(part, family, live.parents());
        live.touched();
    }

    public static void stepsPage(int page) {
        Editor live = live();
        if (live == null || page < 0 || page > 8) return;
        live.page = page;
        int[] focus = {0, 0, 0, 1, 2, 2, 0, 2, 3};
        CharCreatorBridge.nativeCharCamFocus(focus[page]);
    }

    public static void stepsZeroFeatures() {
        Editor live = live();
        if (live == null) return;
        for (SeekBar bar : live.features) live.setBar(bar, 100);
    }

    public static int[] stepsRostoState() {
        Editor live = live();
        if (live == null || !live.rosto.active()) return null;
        return new int[]{live.rosto.skin, live.rosto.tone};
    }

    public static void stepsFemaleBodyPreview(boolean show) {
        Editor live = live();
        if (live == null || !live.femaleMode) return;
        CharCreatorBridge.nativeCharTattooHide(show ? 1 : 0);
    }

    public static void stepsYaw(float angle) {
        if (live() != null) CharCreatorBridge.nativeCharCamYaw(angle);
    }

    public static int creatorPickerCount(View control) {
        if (control instanceof InlineStylePicker) return ((InlineStylePicker) control).choices.size();
        if (control instanceof SeekBar) return ((SeekBar) control).getMax() + 1;
        return 0;
    }

    public static int creatorPickerIndex(View control) {
        if (control instanceof InlineStylePicker) return ((InlineStylePicker) control).selected;
        if (control instanceof SeekBar) return ((SeekBar) control).getProgress();
        return -1;
    }

    public static void creatorPickerSelect(View control, int selected) {
        if (control instanceof InlineStylePicker) ((InlineStylePicker) control).select(selected, true);
        else if (control instanceof SeekBar) {
            Editor live = live();
            if (live != null) live.setBar((SeekBar) control, selected);
        }
    }

    // ---------------------------------------------------------------- retail (barber, tattoo)

    public static Object retailIdentity(int mode) {
        Editor live = live();
        return live != null && live.sessionMode == mode ? live : null;
    }

    public static boolean retailReady(int mode) {
        Editor live = live();
        return live != null && live.sessionMode == mode && live.ready;
    }

    public static boolean retailBusy(int mode) {
        Editor live = live();
        return live == null || live.pending;
    }

    public static String retailStatus(int mode) {
        Editor live = live();
        if (live == null) return "";
        return live.pending ? "Aplicando…" : live.changed() ? "Alterações não salvas" : "";
    }

    /** A Runnable that puts the engine back to the values the session opened with. */
    public static Runnable retailSnapshot(int mode) {
        Editor live = live();
        if (live == null) return null;
        final int[] values = live.snapshot();
        final java.util.Map<String, Integer> picks = new java.util.HashMap<>(live.picks),
                opacity = new java.util.HashMap<>(live.opacity);
        final java.util.Map<String, Double> tattoos = new java.util.LinkedHashMap<>(live.tattoos);
        final java.util.Map<String, String> clothes = new java.util.LinkedHashMap<>(live.clothes);
        return () -> {
            Editor e = live();
            if (e == null) return;
            e.restore(values);
            // The session's own picks go back too: they are what the retail screens read.
            e.picks.clear(); e.picks.putAll(picks);
            e.opacity.clear(); e.opacity.putAll(opacity);
            e.tattoos.clear(); e.tattoos.putAll(tattoos);
            e.clothes.clear(); e.clothes.putAll(clothes);
        };
    }

    /** JSON array of {"id", "label"} for a retail category (hair, eyebrows, beard, makeup, blush). */
    public static JSONArray retailOptions(String category) {
        JSONArray out = new JSONArray();
        int count = count(category);
        HypeWardrobeCatalog catalog = catalog(category);
        try {
            for (int i = 0; i < count; i++) {
                // Hair styles carry the wardrobe catalog's label where the catalog is present.
                HypeWardrobeCatalog.Entry entry = catalog == null ? null : catalog.at("hair", i);
                out.put(new JSONObject().put("id", String.valueOf(i))
                        .put("label", entry == null || entry.label == null || entry.label.isEmpty() ? "Estilo " + (i + 1) : entry.label));
            }
        } catch (org.json.JSONException ignored) {
        }
        return out;
    }

    public static String retailSelected(String category) {
        int value = get(category);
        return value < 0 ? null : String.valueOf(value);
    }

    public static boolean retailChoose(String category, String option) {
        if (live() == null || option == null) return false;
        try {
            int value = Integer.parseInt(option);
            if (value < 0 || value >= count(category)) return false;
            set(category, value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static int retailOpacity(String category) {
        Editor live = live();
        Integer v = live == null ? null : live.opacity.get(category);
        return v == null ? 100 : v;
    }

    public static boolean retailOpacity(String category, int opacity) {
        Editor live = live();
        if (live == null || opacity < 0 || opacity > 100) return false;
        live.opacity.put(category, opacity);
        return true;
    }

    /** A palette row (-1..63) or a tagged free colour (HypeHairFree.encode), as the barber reads it. */
    public static int retailColor(String category) {
        Editor live = live();
        Integer picked = live == null ? null : live.picks.get("color:" + category);
        if (picked != null) return picked;
        if ("hair".equals(category)) {
            int rgb = CharCreatorBridge.nativeCharHairRGB();
            return rgb > 0 ? HypeHairFree.encode(rgb) : CharCreatorBridge.nativeCharHairColor();
        }
        return 0xFF000000 | CharCreatorBridge.nativeCharAppearanceRGB(slot(category));
    }

    public static boolean retailCanColor(String category) {
        if ("hair".equals(category)) return true;
        return slot(category) >= 0 && CharCreatorBridge.nativeCharSupportsAppearanceRGB();
    }

    /**
     * Colours a category. Allowed only in a barber session (mode 3); the creator switches its
     * session to 3 around the call for the free hair colour.
     */
    public static boolean retailColor(String category, int rgb) {
        Editor live = live();
        if (live == null || live.sessionMode != BARBER) return false;
        if ("hair".equals(category) && !HypeHairFree.isRGB(rgb)) {
            CharCreatorBridge.nativeCharSetHairColor(rgb);
        } else if ("hair".equals(category)) {
            CharCreatorBridge.nativeCharSetHairRGB(rgb & 0xFFFFFF);
            live.hairRgb = rgb;
        } else {
            int slot = slot(category);
            if (slot < 0) return false;
            CharCreatorBridge.nativeCharSetAppearanceRGB(slot, rgb & 0xFFFFFF);
        }
        live.picks.put("color:" + category, rgb);
        HypeAppearanceCartProtocol.INSTANCE.changed();
        return true;
    }

    /**
     * JSON array of the worn tattoo ids (24 hex digits, the retail catalog's ids): the descriptor
     * keeps them in face-style.json's "tattoos" (male) or the FTSEL1 selection file (female).
     */
    public static JSONArray retailTattooIds() {
        Editor live = live();
        return live == null ? new JSONArray() : new JSONArray(live.tattoos.keySet());
    }

    /** A catalog id the descriptor can hold, while the 128 records it keeps are not all taken. */
    public static boolean retailTattooAllowed(String id) {
        Editor live = live();
        return live != null && id != null && id.matches("[0-9a-f]{24}")
                && (live.tattoos.containsKey(id) || live.tattoos.size() < HypeFemaleTattoos.MAX_LAYERS);
    }

    /** Tapping a worn tattoo removes it; any other is put on at full opacity. */
    public static boolean retailTattooToggle(String id) {
        Editor live = live();
        if (live == null || !retailTattooAllowed(id)) return false;
        if (live.tattoos.remove(id) == null) live.tattoos.put(id, 1.0);
        HypeAppearanceCartProtocol.INSTANCE.changed();
        return true;
    }

    public static boolean retailTattooFocus(String id) {
        return retailTattooAllowed(id);
    }

    public static void retailCamera(int index, int value) {
        Editor live = live();
        if (live == null || index < 0 || index > 2) return;
        live.camera[index] = value;
        if (index == 0) CharCreatorBridge.nativeCharCamYaw(value);
        else if (index == 1) CharCreatorBridge.nativeCharCamZoomPercent(value);
        else CharCreatorBridge.nativeCharCamHeight(value);
    }

    public static int retailCameraValue(int index) {
        Editor live = live();
        return live == null || index < 0 || index > 2 ? 0 : live.camera[index];
    }

    // ---------------------------------------------------------------- shop (HypeShopBinding)

    public static Object shopIdentity() {
        return retailIdentity(SHOP);
    }

    public static Runnable shopSnapshot() {
        return retailSnapshot(SHOP);
    }

    public static boolean shopReady() {
        return retailReady(SHOP);
    }

    public static boolean shopBusy() {
        return retailBusy(SHOP);
    }

    public static String shopStatus() {
        return retailStatus(SHOP);
    }

    /**
     * The worn wardrobe id of a shop slot (jbib, lowr, feet, berd, p_eyes…; the wardrobe catalog's
     * ids, as the descriptor keeps them), "" for none.
     */
    public static String shopCurrent(String category) {
        Editor live = live();
        String pick = live == null || category == null ? null : live.clothes.get(category);
        return pick == null ? "" : pick.split(":", 2)[0];
    }

    /** An entry of the live gender's wardrobe catalog for that slot; "" (none) always. */
    public static boolean shopAllowed(String category, String item) {
        Editor live = live();
        if (live == null || category == null || item == null) return false;
        if (item.isEmpty()) return true;
        Object c = live.femaleMode ? live.femaleCatalog : live.wardrobeCatalog;
        return c instanceof HypeWardrobeCatalog && ((HypeWardrobeCatalog) c).indexOf(category, item) >= 0;
    }

    public static boolean shopPick(String category, String item) {
        Editor live = live();
        if (live == null || !shopAllowed(category, item)) return false;
        if (item.isEmpty()) live.clothes.remove(category);
        else live.clothes.put(category, item);
        HypeAppearanceCartProtocol.INSTANCE.changed();
        return true;
    }

    /** The wardrobe (mode 6) shows owned items for free; the shop session charges. */
    public static boolean shopWardrobe() {
        Editor live = live();
        return live != null && live.sessionMode == HypeCreatorSteps.M_WARDROBE;
    }

    public static void shopZoom(int delta) {
        Editor live = live();
        if (live == null) return;
        retailCamera(1, Math.max(0, Math.min(100, live.camera[1] + delta)));
    }

    // ---------------------------------------------------------------- helpers

    /** The wardrobe catalog of the live editor's gender, for hair; null when absent. */
    private static HypeWardrobeCatalog catalog(String category) {
        Editor live = live();
        if (live == null || !"hair".equals(category)) return null;
        Object c = live.femaleMode ? live.femaleCatalog : live.wardrobeCatalog;
        return c instanceof HypeWardrobeCatalog ? (HypeWardrobeCatalog) c : null;
    }

    static Editor live() {
        Editor e = Editor.LIVE.get();
        return e == null || e.closed.get() ? null : e;
    }

    static File root(Activity act) {
        return new File(HypeStoragePaths.rootDir(act), "appearance-test");
    }

    /** The folder whose face-runtime/wardrobe resolves hair hashes (as applyState infers it), else null. */
    private static File wardrobe(Activity act) {
        File root = root(act);
        return new File(root, "face-runtime/wardrobe").isDirectory() ? root : null;
    }

    private static int slot(String category) {
        switch (category == null ? "" : category) {
            case "eyebrows": return 0;
            case "beard": return 1;
            case "makeup": case "lipstick": return 2;
            default: return -1;
        }
    }

    private static int count(String category) {
        switch (category == null ? "" : category) {
            case "hair": {
                HypeWardrobeCatalog catalog = catalog(category);
                return catalog != null ? catalog.size("hair") : Math.max(0, CharCreatorBridge.nativeCharHairCount());
            }
            case "hairColor": return Math.max(0, CharCreatorBridge.nativeCharHairColorCount());
            case "face": return Math.max(0, CharCreatorBridge.nativeCharFaceCount());
            default: {
                int slot = overlay(category);
                return slot < 0 ? 0 : Math.max(0, CharCreatorBridge.nativeOverlayCount(slot));
            }
        }
    }

    /**
     * The engine overlay slot of a head or body layer group: head groups by their descriptor order
     * below the tattoo zones (9..16), body groups after them (17, 18); -1 for none.
     */
    private static int overlay(String category) {
        int head = Arrays.asList(HypeAppearanceDescriptor.HEAD_GROUPS).indexOf(category);
        if (head >= 0) return head < TATTOO_FIRST ? head : -1;
        int body = Arrays.asList(HypeAppearanceDescriptor.BODY_GROUPS).indexOf(category);
        return body >= 0 && TATTOO_LAST + 1 + body <= 18 ? TATTOO_LAST + 1 + body : -1;
    }

    private static int get(String category) {
        // What this session picked, else what the engine holds.
        Editor live = live();
        Integer picked = live == null ? null : live.picks.get(category);
        if (picked != null) return picked;
        switch (category == null ? "" : category) {
            case "hair": return CharCreatorBridge.nativeCharHair();
            case "hairColor": return CharCreatorBridge.nativeCharHairColor();
            case "face": return CharCreatorBridge.nativeCharFace();
            case "eyebrows": return CharCreatorBridge.nativeCharEyebrow();
            case "beard": return CharCreatorBridge.nativeCharBeard();
            case "makeup": return CharCreatorBridge.nativeCharMakeup();
            case "blush": return CharCreatorBridge.nativeCharBlush();
            default: {
                int slot = overlay(category);
                return slot < 0 ? -1 : CharCreatorBridge.nativeOverlayGet(slot);
            }
        }
    }

    private static void set(String category, int value) {
        Editor live = live();
        if (live != null) live.picks.put(category, value);
        switch (category) {
            case "hair": {
                CharCreatorBridge.nativeCharSetHair(value);
                // The descriptor names the hair by its wardrobe entry (wardrobeHair / hair=).
                HypeWardrobeCatalog catalog = catalog(category);
                HypeWardrobeCatalog.Entry entry = catalog == null ? null : catalog.at("hair", value);
                if (live != null && entry != null) live.clothes.put("hair", entry.id);
                break;
            }
            case "hairColor": CharCreatorBridge.nativeCharSetHairColor(value); break;
            case "face": CharCreatorBridge.nativeCharSetFace(value); break;
            case "eyebrows": CharCreatorBridge.nativeCharSetEyebrow(value); break;
            case "beard": CharCreatorBridge.nativeCharSetBeard(value); break;
            case "makeup": CharCreatorBridge.nativeCharSetMakeup(value); break;
            case "blush": CharCreatorBridge.nativeCharSetBlush(value); break;
            default: {
                int slot = overlay(category);
                if (slot < 0) return;
                CharCreatorBridge.nativeOverlaySet(slot, value);
            }
        }
        HypeAppearanceCartProtocol.INSTANCE.changed();
    }

    private static void write(File file, String text) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) throw new IOException("mkdir " + parent);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * The inline picker: ‹ label › in one horizontal row, over an adapter whose first item is
     * "Manter atual" (keep the current value) unless skipKeep is set.
     */
    public static final class InlineStylePicker extends LinearLayout {
        ArrayAdapter<String> adapter;
        int selected;
        final List<String> choices = new ArrayList<>();
        /** Index of an extra trailing choice (the free colour), -1 when there is none. */
        int extraIndex = -1;
        boolean skipKeep;
        private final TextView value;
        private final Listener listener;

        interface Listener {
            void picked(int index);
        }

        InlineStylePicker(Activity a, List<String> items, boolean skipKeep, int selected, Listener listener) {
            super(a);
            this.skipKeep = skipKeep;
            this.listener = listener;
            if (!skipKeep) choices.add("Manter atual");
            choices.addAll(items);
            adapter = new ArrayAdapter<>(a, android.R.layout.simple_list_item_1, choices);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            Button prev = new Button(a);
            prev.setText("‹");
            value = new TextView(a);
            value.setGravity(Gravity.CENTER);
            value.setTextColor(0xFFFFFFFF);
            Button next = new Button(a);
            next.setText("›");
            addView(prev, new LayoutParams(-2, -2));
            addView(value, new LayoutParams(0, -2, 1f));
            addView(next, new LayoutParams(-2, -2));
            prev.setOnClickListener(v -> select(this.selected - 1, true));
            next.setOnClickListener(v -> select(this.selected + 1, true));
            select(selected, false);
        }

        void select(int index, boolean user) {
            if (choices.isEmpty()) return;
            int n = choices.size();
            this.selected = ((index % n) + n) % n;
            value.setText(choices.get(this.selected));
            if (user && listener != null) listener.picked(this.selected);
        }
    }

    static final class Dialog {
        View overlay;
        boolean showing;
    }

    /** One editor session; LIVE points at the open one (read by reflection in the creator). */
    public static final class Editor {
        static volatile WeakReference<Editor> LIVE = new WeakReference<>(null);
        /** The female model pickers, parallel to femaleModelPickers. */
        static final String[] FEMALE_SLOTS = {"hair", "eyebrows", "makeup", "blush"};

        final int sessionMode;
        final AtomicBoolean closed = new AtomicBoolean(false);
        final WeakReference<Activity> activityRef;
        final Dialog dialog = new Dialog();
        FrameLayout root;
        SeekBar eyeBar;
        boolean pending, femaleMode, ready, femaleReady, autoPending, forcedClose, successfulApply, femaleSaved;
        // Pickers and catalogs the photo catalog binds to; the pack-backed ones stay null while
        // the pinned packs are absent, which keeps its photo rows off.
        InlineStylePicker femaleEyePicker, hairModelPicker, beardSpinner, eyebrowSpinner;
        Object femaleFacePack, wardrobeCatalog, femaleCatalog, nativeHead, nativeHeadControls, catalog,
                hairAssets, femaleHairPalette;
        Object[] femaleModelPickers = new Object[FEMALE_SLOTS.length];
        final List<Object> layerControls = new ArrayList<>();

        private final Runnable onSave, onClose;
        File dir;
        int page, hairRgb = -1;
        final int[] camera = {0, 50, 50};
        final java.util.Map<String, Integer> opacity = new java.util.HashMap<>();
        /** The session's picks by category ("color:" + category for colours). */
        final java.util.Map<String, Integer> picks = new java.util.HashMap<>();
        /** Worn tattoos (id to opacity 0..1) as the appearance folder holds them, in wearing order. */
        final java.util.Map<String, Double> tattoos = new java.util.LinkedHashMap<>();
        private java.util.Map<String, Double> openingTattoos;
        /** Worn clothes by wardrobe slot ("id" or "id:letter"); the female file's other lines too. */
        final java.util.Map<String, String> clothes = new java.util.LinkedHashMap<>();
        private java.util.Map<String, String> openingClothes;
        SeekBar father, mother, mix, thirdMix;
        final List<SeekBar> features = new ArrayList<>();
        private InlineStylePicker gender, tone;
        /** The ready face (rosto) chosen in the creator; NONE keeps the parents' blend. */
        HypeRostoTone488.Sel rosto = HypeRostoTone488.Sel.NONE;
        private int[] opening;

        Editor(Activity a, int mode, Runnable onSave, Runnable onClose) {
            this.sessionMode = mode;
            this.activityRef = new WeakReference<>(a);
            this.onSave = onSave;
            this.onClose = onClose;
            this.dir = root(a);
        }

        void show(ViewGroup content) {
            Activity a = activityRef.get();
            if (!dir.isDirectory()) dir.mkdirs();
            femaleMode = CharCreatorBridge.nativeCharGender() == 1;
            try {
                String style = readText(HypeAppearanceDescriptor.FILE_PATHS[3]);
                rosto = femaleMode ? HypeRostoTone488.Sel.parse(readText(HypeAppearanceDescriptor.FILE_PATHS[17]))
                        : HypeRostoFaces488.fromStyle(style == null ? null : new JSONObject(style));
            } catch (org.json.JSONException | RuntimeException e) {
                rosto = HypeRostoTone488.Sel.NONE;
            }
            readWorn();
            File runtime = new File(dir, "face-runtime");
            try {
                wardrobeCatalog = HypeWardrobeCatalog.read(runtime, false);
                femaleCatalog = HypeWardrobeCatalog.read(runtime, true);
            } catch (Exception e) {
                // Without the wardrobe bank the pickers list the engine's own styles.
                Log.i(TAG, "catalogo do guarda-roupa indisponivel: " + e.getMessage());
            }
            // Live from here on, so the pickers built below see this session's catalogs.
            LIVE = new WeakReference<>(this);
            HypeAppearanceProdStyle.init(a);
            HypeAppearanceProdStyle.paletteDir = new File(dir, "face-runtime");
            FrameLayout overlay = new FrameLayout(a);
            overlay.setClickable(true);
            root = overlay;
            LinearLayout body = new LinearLayout(a);
            body.setOrientation(LinearLayout.VERTICAL);
            body.setBackgroundColor(0xE6101010);
            int pad = HypeAppearanceProdStyle.u(24);
            body.setPadding(pad, pad, pad, pad);
            for (int i = 0; i < 9; i++) body.addView(buildPage(a, i), new LinearLayout.LayoutParams(-1, -2));
            ScrollView scroll = new ScrollView(a);
            scroll.addView(body);
            overlay.addView(scroll, new FrameLayout.LayoutParams(HypeAppearanceProdStyle.u(760), -1, Gravity.START));
            overlay.addView(buildCamera(a), new FrameLayout.LayoutParams(HypeAppearanceProdStyle.u(520), -2,
                    Gravity.BOTTOM | Gravity.END));
            LinearLayout actions = new LinearLayout(a);
            actions.setOrientation(LinearLayout.VERTICAL);
            Button save = new Button(a);
            save.setText(sessionMode == CREATE ? "Criar Personagem" : "Salvar alterações");
            save.setOnClickListener(v -> confirm());
            Button exit = new Button(a);
            exit.setText("Sair sem alterações");
            exit.setOnClickListener(v -> close(true));
            actions.addView(save);
            if (sessionMode != CREATE) actions.addView(exit);
            overlay.addView(actions, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END));
            HypeAppearanceProdStyle.restyle(overlay);
            content.addView(overlay, new FrameLayout.LayoutParams(-1, -1));
            dialog.overlay = overlay;
            dialog.showing = true;
            opening = snapshot();
            openingTattoos = new java.util.LinkedHashMap<>(tattoos);
            openingClothes = new java.util.LinkedHashMap<>(clothes);
            HypeFemaleStorageProbe.install(a, dir.getPath());
            HypeCreatorSteps.attach(a, overlay, sessionMode);
            HypeAppearanceProdStyle.refreshSwatches();
            ready = true;
            femaleReady = true;
        }

        private LinearLayout buildPage(Activity a, int index) {
            LinearLayout page = new LinearLayout(a);
            page.setOrientation(LinearLayout.VERTICAL);
            switch (index) {
                case 0: {
                    TextView label = label(a, page, "Perfil");
                    label.setTag("appearance-profile-gender");
                    gender = new InlineStylePicker(a, Arrays.asList("Masculino", "Feminino"), true,
                            femaleMode ? 1 : 0, i -> setGender(i == 1));
                    page.addView(gender);
                    int max = HypeRostoTone488.maxShape(false);
                    int[] blend = readBlend();
                    father = bar(a, page, "Primeiro pai", max, blend[0]);
                    mother = bar(a, page, "Segundo pai", max, blend[1]);
                    mix = bar(a, page, "Mistura", 100, blend[3]);
                    thirdMix = bar(a, page, "Mistura do terceiro", 100, blend[4]);
                    LinearLayout skin = new LinearLayout(a);
                    skin.setOrientation(LinearLayout.VERTICAL);
                    skin.setTag("appearance-skin");
                    label(a, skin, "Tom de pele");
                    List<String> tones = new ArrayList<>();
                    int n = Math.max(0, CharCreatorBridge.nativeCharToneCount());
                    for (int i = 0; i < n; i++) {
                        String t = CharCreatorBridge.nativeCharToneLabel(i);
                        tones.add(t == null ? "Tom " + (i + 1) : t);
                    }
                    tone = new InlineStylePicker(a, tones, true, CharCreatorBridge.nativeCharToneIndex(), i -> {
                        CharCreatorBridge.nativeCharSetTone(i);
                        touched();
                    });
                    skin.addView(tone);
                    page.addView(skin);
                    break;
                }
                case 1: {
                    float[] values = readFeatures();
                    for (int i = 0; i < FEATURES.length; i++) {
                        features.add(bar(a, page, FEATURES[i], 200, Math.round(values[i] * 100f) + 100));
                    }
                    break;
                }
                case 2:
                    eyeBar = bar(a, page, "Cor dos olhos", 32, 0);
                    picker(a, page, "Maquiagem", "makeup");
                    picker(a, page, "Blush", "blush");
                    break;
                case 3:
                    hairModelPicker = picker(a, page, "Cabelo", "hair");
                    label(a, page, "Cor do cabelo").setTag("appearance-female-hair-color");
                    List<String> colors = new ArrayList<>();
                    for (int i = 0; i < 64; i++) colors.add("Cor " + (i + 1));
                    page.addView(new InlineStylePicker(a, colors, false, 0, i -> {
                        if (i > 0) set("hairColor", i - 1);
                        touched();
                    }));
                    eyebrowSpinner = picker(a, page, "Sobrancelhas", "eyebrows");
                    beardSpinner = picker(a, page, "Barba", "beard");
                    femaleModelPickers[0] = hairModelPicker;
                    femaleModelPickers[1] = eyebrowSpinner;
                    break;
                case 4:
                    for (int o = 0; o < Math.min(TATTOO_FIRST, Math.max(0, CharCreatorBridge.nativeOverlayCatCount())); o++) {
                        overlayPicker(a, page, o);
                    }
                    break;
                case 5:
                    for (int o = TATTOO_FIRST; o <= TATTOO_LAST; o++) overlayPicker(a, page, o);
                    break;
                default: {
                    // 6 head, 7 chest, 8 legs: the clothing categories of that group.
                    int n = Math.max(0, ClothingBridge.nativeClothCatCount());
                    for (int c = 0; c < n; c++) {
                        if (ClothingBridge.nativeClothCatGroup(c) != index - 6) continue;
                        final int cat = c;
                        List<String> items = new ArrayList<>();
                        int variants = Math.max(0, ClothingBridge.nativeClothCatVariants(c));
                        for (int v = 0; v < variants; v++) items.add("Item " + (v + 1));
                        label(a, page, String.valueOf(ClothingBridge.nativeClothCatName(c)));
                        page.addView(new InlineStylePicker(a, items, false, 0, i -> {
                            if (i > 0) ClothingBridge.nativeClothWear(cat, ClothingBridge.nativeClothVariantAt(cat, i - 1));
                            touched();
                        }));
                    }
                }
            }
            return page;
        }

        /**
         * The camera panel: one column per bar (rotation, zoom, height), each a header (icon,
         * then a group of name and readout) over its SeekBar; the creator steps reuse the bars.
         */
        private View buildCamera(Activity a) {
            LinearLayout cam = new LinearLayout(a);
            cam.setOrientation(LinearLayout.VERTICAL);
            String[] names = {"Rotação do personagem", "Zoom da câmera", "Altura da câmera"};
            String[] units = {"°", "%", ""};
            int[] max = {360, 100, 100};
            for (int i = 0; i < 3; i++) {
                final int index = i;
                LinearLayout column = new LinearLayout(a);
                column.setOrientation(LinearLayout.VERTICAL);
                LinearLayout header = new LinearLayout(a);
                header.addView(new android.widget.ImageView(a));
                LinearLayout labels = new LinearLayout(a);
                TextView name = new TextView(a);
                name.setText(names[i]);
                TextView readout = new TextView(a);
                readout.setText(camera[i] + units[i]);
                labels.addView(name);
                labels.addView(readout);
                header.addView(labels);
                column.addView(header);
                SeekBar bar = new SeekBar(a);
                bar.setMax(max[i]);
                bar.setProgress(camera[i]);
                bar.setContentDescription(names[i]);
                bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override public void onProgressChanged(SeekBar s, int p, boolean user) {
                        readout.setText(p + units[index]);
                        if (user) retailCamera(index, p);
                    }
                    @Override public void onStartTrackingTouch(SeekBar s) {}
                    @Override public void onStopTrackingTouch(SeekBar s) {}
                });
                column.addView(bar);
                cam.addView(column);
            }
            return cam;
        }

        private TextView label(Activity a, LinearLayout parent, String text) {
            TextView t = new TextView(a);
            t.setText(text);
            t.setTextColor(0xFFFFFFFF);
            parent.addView(t);
            return t;
        }

        private SeekBar bar(Activity a, LinearLayout parent, String name, int max, int value) {
            label(a, parent, name);
            SeekBar bar = new SeekBar(a);
            bar.setMax(max);
            bar.setProgress(Math.max(0, Math.min(max, value)));
            bar.setContentDescription(name);
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar s, int p, boolean user) {
                    if (user) touched();
                }
                @Override public void onStartTrackingTouch(SeekBar s) {}
                @Override public void onStopTrackingTouch(SeekBar s) {}
            });
            parent.addView(bar);
            return bar;
        }

        private InlineStylePicker picker(Activity a, LinearLayout parent, String name, String category) {
            label(a, parent, name);
            List<String> items = new ArrayList<>();
            for (int i = 0; i < count(category); i++) items.add(name + " " + (i + 1));
            InlineStylePicker p = new InlineStylePicker(a, items, false, 0, i -> {
                if (i > 0) set(category, i - 1);
                touched();
            });
            parent.addView(p);
            return p;
        }

        private void overlayPicker(Activity a, LinearLayout parent, int slot) {
            String name = CharCreatorBridge.nativeOverlayLabel(slot);
            label(a, parent, name == null ? "Camada " + slot : name);
            List<String> items = new ArrayList<>();
            int n = Math.max(0, CharCreatorBridge.nativeOverlayCount(slot));
            for (int i = 1; i <= n; i++) items.add(String.valueOf(i));
            InlineStylePicker p = new InlineStylePicker(a, items, false, 0, i -> {
                if (i > 0) CharCreatorBridge.nativeOverlaySet(slot, i);
                touched();
            });
            parent.addView(p);
        }

        void setBar(SeekBar bar, int value) {
            if (bar == null) return;
            bar.setProgress(Math.max(0, Math.min(bar.getMax(), value)));
            touched();
        }

        private void setGender(boolean female) {
            if (female == femaleMode) return;
            femaleMode = female;
            CharCreatorBridge.nativeCharSetGender(female ? 1 : 0);
            touched();
        }

        int[] parents() {
            return new int[]{father.getProgress(), mother.getProgress(), readBlend()[2]};
        }

        void touched() {
            autoPending = false;
            HypeAppearanceCartProtocol.INSTANCE.changed();
        }

        boolean changed() {
            return opening != null && (!Arrays.equals(opening, snapshot()) || !tattoos.equals(openingTattoos)
                    || !clothes.equals(openingClothes));
        }

        /** The worn tattoos and clothes as the appearance folder holds them. */
        private void readWorn() {
            tattoos.clear();
            clothes.clear();
            if (femaleMode) {
                String cloth = readText(HypeAppearanceDescriptor.FILE_PATHS[10]);
                for (String line : cloth == null ? new String[0] : cloth.split("\n")) {
                    int eq = line.indexOf('=');
                    if (eq > 0) clothes.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
                List<HypeTattooComposer.Selection> sel = HypeFemaleTattoos.parse(
                        HypeAppearanceDescriptor.read(new File(dir, HypeFemaleTattoos.SELECTION_FILE)));
                if (sel != null) for (HypeTattooComposer.Selection t : sel) tattoos.put(t.id, t.opacity);
                return;
            }
            try {
                String style = readText(HypeAppearanceDescriptor.FILE_PATHS[3]);
                JSONObject json = style == null ? new JSONObject() : new JSONObject(style);
                for (String slot : MAIN_SLOTS) {
                    String key = styleKey(slot);
                    if (json.has(key) && !json.isNull(key)) clothes.put(slot, json.optString(key));
                }
                JSONObject extras = json.optJSONObject("wardrobeExtras");
                for (java.util.Iterator<String> it = extras == null ? null : extras.keys(); it != null && it.hasNext(); ) {
                    String slot = it.next();
                    clothes.put(slot, extras.optString(slot));
                }
                JSONArray arr = json.optJSONArray("tattoos");
                for (int i = 0; arr != null && i < arr.length(); i++) {
                    JSONObject t = arr.optJSONObject(i);
                    if (t != null && !t.optString("id").isEmpty()) tattoos.put(t.optString("id"), t.optDouble("opacity", 1));
                }
            } catch (org.json.JSONException e) {
                Log.w(TAG, "face-style.json tattoos", e);
            }
        }

        /** The clothes slots the male style keeps under their own keys (wardrobeJbib…). */
        private static final String[] MAIN_SLOTS = {"jbib", "lowr", "feet", "hair", "uppr"};

        private static String styleKey(String slot) {
            return "wardrobe" + Character.toUpperCase(slot.charAt(0)) + slot.substring(1);
        }

        /** Writes the shop's picks into the male style: main slots by key, the others in wardrobeExtras. */
        private void putClothes(JSONObject json) throws org.json.JSONException {
            JSONObject extras = json.optJSONObject("wardrobeExtras");
            if (extras == null) extras = new JSONObject();
            java.util.Set<String> slots = new java.util.HashSet<>(openingClothes.keySet());
            slots.addAll(clothes.keySet());
            for (String slot : slots) {
                String pick = clothes.get(slot);
                if (java.util.Objects.equals(pick, openingClothes.get(slot))) continue;
                if (Arrays.asList(MAIN_SLOTS).contains(slot)) {
                    // A new piece drops the old one's texture letter.
                    json.remove(styleKey(slot) + "Texture");
                    if (pick == null) json.remove(styleKey(slot)); else json.put(styleKey(slot), pick);
                } else if (pick == null) extras.remove(slot);
                else extras.put(slot, pick);
            }
            if (extras.length() > 0) json.put("wardrobeExtras", extras); else json.remove("wardrobeExtras");
        }

        /** Engine values a retail cancel restores: hair, hair colour, face and the overlays. */
        int[] snapshot() {
            int[] v = new int[4 + TATTOO_LAST + 1];
            v[0] = CharCreatorBridge.nativeCharHair();
            v[1] = CharCreatorBridge.nativeCharHairColor();
            v[2] = CharCreatorBridge.nativeCharFace();
            v[3] = CharCreatorBridge.nativeCharHairRGB();
            for (int o = 0; o <= TATTOO_LAST; o++) v[4 + o] = CharCreatorBridge.nativeOverlayGet(o);
            return v;
        }

        void restore(int[] v) {
            CharCreatorBridge.nativeCharSetHair(v[0]);
            CharCreatorBridge.nativeCharSetHairColor(v[1]);
            CharCreatorBridge.nativeCharSetFace(v[2]);
            if (v[3] > 0) CharCreatorBridge.nativeCharSetHairRGB(v[3]);
            for (int o = 0; o <= TATTOO_LAST; o++) CharCreatorBridge.nativeOverlaySet(o, v[4 + o]);
        }

        private int[] readBlend() {
            int[] out = {0, 0, 0, 50, 0};
            String text = readText(femaleMode ? HypeAppearanceDescriptor.FILE_PATHS[7] : HypeAppearanceDescriptor.FILE_PATHS[1]);
            if (text == null) return out;
            String[] p = text.trim().split("\\s+");
            try {
                for (int i = 0; i < 5 && i < p.length; i++) {
                    out[i] = i < 3 ? Integer.parseInt(p[i]) : Math.round(Float.parseFloat(p[i]) * 100f);
                }
            } catch (NumberFormatException ignored) {
            }
            return out;
        }

        private float[] readFeatures() {
            float[] out = new float[20];
            String text = readText(femaleMode ? HypeAppearanceDescriptor.FILE_PATHS[8] : HypeAppearanceDescriptor.FILE_PATHS[2]);
            if (text == null) return out;
            String[] p = text.trim().split("\\s+");
            for (int i = 0; i < 20 && i < p.length; i++) {
                try {
                    out[i] = Float.parseFloat(p[i]);
                } catch (NumberFormatException ignored) {
                }
            }
            return out;
        }

        private String readText(String relative) {
            byte[] bytes = HypeAppearanceDescriptor.read(new File(dir, relative));
            return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
        }

        /** Writes the profile, head blend and face features that the descriptor encodes. */
        void save() throws IOException {
            if (father == null) return;
            write(new File(dir, HypeAppearanceDescriptor.FILE_PATHS[0]), femaleMode ? "1 f\n" : "0 m\n");
            int third = readBlend()[2];
            write(new File(dir, femaleMode ? HypeAppearanceDescriptor.FILE_PATHS[7] : HypeAppearanceDescriptor.FILE_PATHS[1]),
                    String.format(Locale.ROOT, "%d %d %d %.2f %.2f\n", father.getProgress(), mother.getProgress(),
                            third, mix.getProgress() / 100f, thirdMix.getProgress() / 100f));
            StringBuilder f = new StringBuilder();
            for (SeekBar bar : features) {
                if (f.length() > 0) f.append(' ');
                f.append(String.format(Locale.ROOT, "%.2f", (bar.getProgress() - 100) / 100f));
            }
            write(new File(dir, femaleMode ? HypeAppearanceDescriptor.FILE_PATHS[8] : HypeAppearanceDescriptor.FILE_PATHS[2]),
                    f.append('\n').toString());
            if (femaleMode) {
                write(new File(dir, HypeAppearanceDescriptor.FILE_PATHS[17]), rosto.format());
                if (!tattoos.equals(openingTattoos)) {
                    List<HypeTattooComposer.Selection> sel = new ArrayList<>();
                    for (java.util.Map.Entry<String, Double> t : tattoos.entrySet()) sel.add(new HypeTattooComposer.Selection(t.getKey(), t.getValue()));
                    write(new File(dir, HypeFemaleTattoos.SELECTION_FILE), new String(HypeFemaleTattoos.encode(sel), StandardCharsets.US_ASCII));
                }
                if (!clothes.equals(openingClothes)) {
                    StringBuilder lines = new StringBuilder();
                    for (java.util.Map.Entry<String, String> c : clothes.entrySet()) lines.append(c.getKey()).append('=').append(c.getValue()).append('\n');
                    write(new File(dir, HypeAppearanceDescriptor.FILE_PATHS[10]), lines.toString());
                }
                femaleSaved = true;
            } else {
                File style = new File(dir, HypeAppearanceDescriptor.FILE_PATHS[3]);
                byte[] bytes = HypeAppearanceDescriptor.read(style);
                try {
                    JSONObject json = new JSONObject(new String(HypeRostoFaces488.withStyle(bytes == null ? "{}".getBytes(StandardCharsets.UTF_8)
                            : bytes, rosto, parents()), StandardCharsets.UTF_8));
                    if (!tattoos.equals(openingTattoos)) {
                        JSONArray worn = new JSONArray();
                        for (java.util.Map.Entry<String, Double> t : tattoos.entrySet()) worn.put(new JSONObject().put("id", t.getKey()).put("opacity", t.getValue()));
                        if (worn.length() > 0) json.put("tattoos", worn); else json.remove("tattoos");
                    }
                    if (!clothes.equals(openingClothes)) putClothes(json);
                    write(style, json.toString());
                } catch (org.json.JSONException e) {
                    throw new IOException("face-style.json", e);
                }
            }
        }

        /** The save button: writes the folder, reports the save and closes. */
        void confirm() {
            if (closed.get() || pending) return;
            pending = true;
            try {
                save();
                // A hair the server's fit table (op 245) knows gets its hair-fit.bin.
                HypeHairFit.previewFit(dir, femaleMode);
                successfulApply = true;
            } catch (IOException e) {
                Log.w(TAG, "save", e);
                pending = false;
                return;
            }
            if (!femaleMode) HypeCreateDefaults.requestMaleReloadNow(dir);
            Activity a = activityRef.get();
            if (sessionMode == CREATE && a != null) HypeCreatorTransition.beforeEditorDismiss(a, this);
            pending = false;
            Runnable r = onSave;
            dismiss();
            if (r != null) r.run();
        }

        /** Closes without saving; user is false when another session or the host closes it. */
        void close(boolean user) {
            if (closed.get()) return;
            forcedClose = !user;
            if (retailIdentity(sessionMode) == this && changed()) restore(opening);
            dismiss();
            Runnable r = onClose;
            if (user && r != null) r.run();
        }

        private void dismiss() {
            if (!closed.compareAndSet(false, true)) return;
            dialog.showing = false;
            View overlay = dialog.overlay;
            if (overlay != null && overlay.getParent() instanceof ViewGroup) {
                ((ViewGroup) overlay.getParent()).removeView(overlay);
            }
            if (LIVE.get() == this) LIVE = new WeakReference<>(null);
        }
    }
}
