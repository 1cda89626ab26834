/*
 * Resets a character-creation work directory to default male and female looks. apply runs the
 * male, female, legacy face, male head and initial hair fit steps in turn, each in its own try so
 * that one failure does not stop the rest, then migrates, may rewrite the male body fill and bumps
 * reload-parts.flag. Two statics carry state between steps: targetGender, read by materializeMale,
 * initialHairFit and apply, and sMaleFill, produced by materializeMale and reused by apply. Every
 * file goes through writeAtomic. face-style.json, upper-component.txt and tattoo-ink.txt are tied
 * together by an FNV hash of the style bytes, which is why writeStyle rewrites them as a group.
 */
package com.zalvator.game.ui;

import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public final class HypeCreateDefaults {
    /**
     * Stored as hairPrimary in the male style; materializeMale passes it to texdbMarker for the
     * hair slot only.
     */
    static final int MALE_HAIR_COLOR = 4;
    static final int MALE_SHIRT_JACKET_MODE = 2;
    /**
     * Upper size limit in bytes for a tattoo manifest that tattooManifestFor will rewrite;
     * anything longer yields null.
     */
    static final int TATTOO_MANIFEST_MAX = 256;
    static final String MALE_HAIR = "bigs_m_hair_1";
    static final String FEMALE_HAIR = "bigs_f_hair_1";
    static final String FEMALE_JBIB = "bigs_f_tshirt_3_004:a";
    static final String FEMALE_LOWR = "bigs_f_legs_6_001:a";
    static final String FEMALE_FEET = "bigs_f_feet_3_002:a";
    private static final String TAG = "HypeCreateDefaults";
    private static final String BASE = "hype_remote_base/male/";
    /**
     * Each pair is an asset name under BASE and the destination path inside the work directory;
     * male looks up pack.txt pins by the first entry.
     */
    private static final String[][] MALE_FILES = {
        {"lowr.part", "mobile-parts/lowr.part"},
        {"feet.part", "mobile-parts/feet.part"},
        {"av_m_lowr.png", "avatar/av_m_lowr.png"},
        {"av_m_feet.png", "avatar/av_m_feet.png"}};
    /**
     * Clothing keys removed from the male style before the default shirt, legs and feet are put
     * back, so uppr and extras end up absent.
     */
    private static final String[] STYLE_CLOTHES_KEYS = {
        "wardrobeJbib", "wardrobeJbibTexture", "wardrobeLowr", "wardrobeLowrTexture",
        "wardrobeFeet", "wardrobeFeetTexture", "wardrobeUppr", "wardrobeUpprTexture",
        "wardrobeExtras"};
    /**
     * -1 means no choice has been made, 0 male and 1 female, as read by materializeMale,
     * initialHairFit and apply; volatile so a write from another thread is seen here.
     */
    static volatile int targetGender = -1;
    /**
     * Body-fill text from the last successful materializeMale; it stays null if that step failed
     * before computing it, and apply then skips the rewrite.
     */
    private static volatile String sMaleFill;

    private HypeCreateDefaults() {}

    /**
     * Returns without doing anything when either argument is null or work is not a directory.
     * clearOldExtras runs first, so the tattoo-ink.txt it deletes is already gone when the style
     * is rewritten later.
     */
    public static void apply(AssetManager assets, File work) {
        if (assets == null || work == null || !work.isDirectory()) {
            return;
        }
        clearOldExtras(work);
        try {
            male(assets, work);
        } catch (Exception | OutOfMemoryError e) {
            Log.w(TAG, "masculino", e);
        }
        try {
            female(work);
        } catch (Exception | OutOfMemoryError e) {
            Log.w(TAG, "feminino", e);
        }
        try {
            legacyFace(work);
        } catch (Exception | OutOfMemoryError e) {
            Log.w(TAG, "rosto antigo", e);
        }
        try {
            maleHead(work);
        } catch (Exception | OutOfMemoryError e) {
            Log.w(TAG, "LIMPA553 rosto/tronco padrao", e);
        }
        try {
            // The current targetGender is read only at this point; a value of -1 only clears the
            // fit.
            initialHairFit(work, targetGender);
        } catch (IOException e) {
            Log.w(TAG, "encaixe do cabelo inicial", e);
        }
        try {
            new File(work, "lite400-state-bound.txt").delete();
            HypeLite400Migration.migrate(work);
            // Rewrites the male body fill after migration, but only when male was chosen and
            // materializeMale produced text.
            if (targetGender == 0 && sMaleFill != null) {
                HypeBodyFill.write(work, 'm', sMaleFill, HypeBodyFill.TONES[0],
                    null, null, null, null);
            }
            // The counter is bumped after all other writes in this block, so its new value appears
            // only once the defaults are on disk.
            File flag = new File(work, "reload-parts.flag");
            writeAtomic(flag,
                (nextFlag(flag) + "\n").getBytes(StandardCharsets.US_ASCII));
            Log.i(TAG, "BIGS544 pecas padrao preparadas (masculino e feminino)");
        } catch (Exception | OutOfMemoryError e) {
            Log.w(TAG, "BIGS544 preparar pecas", e);
        }
    }

    /**
     * Deletes only regular files from the fixed list; a missing entry is skipped, and the count is
     * logged only when something was removed.
     */
    private static void clearOldExtras(File work) {
        String[] old = {
            "tattoo-ink.txt", "tattoo-head.ink", "tattoo-body.ink",
            "wardrobe-extras-selection.txt", "male-glove.txt",
            "female-local-input/female-tattoo-selection.txt",
            "female-local-input/female-tattoo-ink.txt",
            "female-local-input/female-tattoo-body.ink"};
        int removed = 0;
        for (String name : old) {
            File file = new File(work, name);
            if (file.isFile() && file.delete()) {
                removed++;
            }
        }
        if (removed > 0) {
            Log.i(TAG, "CRIARAIZ1204 tatuagens/extras antigos removidos=" + removed);
        }
    }

    /**
     * Writes a neutral face for both genders: twenty zero face weights, head-blend lines that
     * differ only in the second number (21 male, 0 female), stripped face keys in the style, a
     * female overlay set with only the eyebrow, cleared female skin blend, a clamped tone, and a
     * composed female head.
     */
    private static void legacyFace(File work) throws Exception {
        // Builds twenty "0.0" values joined by single spaces, so the line begins "0.0 0.0 0.0".
        StringBuilder weights = new StringBuilder();
        for (int index = 0; index < 20; index++) {
            if (index > 0) {
                weights.append(' ');
            }
            weights.append("0.0");
        }
        byte[] face = (weights + "\n").getBytes(StandardCharsets.US_ASCII);
        // Locale.ROOT keeps the decimal point fixed, so the male line is always "46 21 46 0.00
        // 0.00" followed by a newline.
        writeAtomic(new File(work, "head-blend.txt"),
            String.format(Locale.ROOT, "%d %d %d %.2f %.2f\n",
                Integer.valueOf(46), Integer.valueOf(21), Integer.valueOf(46),
                Double.valueOf(0), Double.valueOf(0)).getBytes(StandardCharsets.US_ASCII));
        writeAtomic(new File(work, "face-features.txt"), face);
        writeAtomic(new File(work, "female-local-head-selection/head-blend.txt"),
            String.format(Locale.ROOT, "%d %d %d %.2f %.2f\n",
                Integer.valueOf(46), Integer.valueOf(0), Integer.valueOf(46),
                Double.valueOf(0), Double.valueOf(0)).getBytes(StandardCharsets.US_ASCII));
        writeAtomic(new File(work, "female-local-head-selection/face-features.txt"),
            face);
        File style = new File(work, "face-style.json");
        // The one-MiB cap bounds the read, because the whole file is loaded into memory before
        // parsing.
        if (style.isFile() && style.length() < (1024 * 1024)) {
            JSONObject value = new JSONObject(new String(
                Files.readAllBytes(style.toPath()), StandardCharsets.UTF_8));
            // The style, upper-component and ink files are rewritten only when at least one of the
            // two keys was present.
            if (value.has("skinBlend") || value.has("rosto")) {
                value.remove("skinBlend");
                value.remove("rosto");
                byte[] clean = (value.toString() + "\n")
                    .getBytes(StandardCharsets.UTF_8);
                File upper = new File(work, "upper-component.txt");
                byte[] body = null;
                // upper-component.txt must be "HUPPR1 <hash> <mode>" with mode 0 to 3; its hash is
                // recomputed over the new style bytes so it matches the file written next. A
                // malformed file throws and ends legacyFace, which apply catches.
                if (upper.isFile() && upper.length() < 256) {
                    String[] parts = new String(Files.readAllBytes(upper.toPath()),
                        StandardCharsets.US_ASCII).trim().split(" ");
                    if (parts.length != 3 || !"HUPPR1".equals(parts[0])
                            || !parts[2].matches("[0-3]")) {
                        throw new IOException("upper-component invalido");
                    }
                    // %016x pads the FNV value to sixteen hex digits, so 0x1f is written as
                    // 000000000000001f.
                    body = String.format(Locale.ROOT, "HUPPR1 %016x %s\n",
                        Long.valueOf(HypeTattooWire.fnv(clean)), parts[2])
                        .getBytes(StandardCharsets.US_ASCII);
                }
                writeStyle(work, style, clean, upper, body);
            }
        }
        ArrayList<HypeFemaleFace.Layer> layers = new ArrayList<>();
        // Ten overlay layers, indexes 0 to 9; only index 2 carries a texture, the eyebrow, and the
        // others have none.
        for (int index = 0; index < 10; index++) {
            layers.add(new HypeFemaleFace.Layer(index,
                index == 2 ? "mp_fm_faov_eyebrowf_000" : null, 1.0,
                0, 0, false));
        }
        byte[] overlays = HypeFemaleFace.encode(layers, null);
        writeAtomic(new File(work,
            "female-local-head-selection/head-overlays.json"), overlays);
        File skin = new File(work, "female-local-head-selection/skin-blend.txt");
        // A five-field skin blend whose first field is "1" is rewritten with "0" in that place and
        // the other four fields kept, for example "1 a b c d" becomes "0 a b c d". Any other
        // content is left alone.
        if (skin.isFile() && skin.length() < 64) {
            String[] parts = new String(Files.readAllBytes(skin.toPath()),
                StandardCharsets.US_ASCII).trim().split("\\s+");
            if (parts.length == 5 && "1".equals(parts[0])) {
                writeAtomic(skin, ("0 " + parts[1] + " " + parts[2] + " "
                    + parts[3] + " " + parts[4] + "\n").getBytes(StandardCharsets.US_ASCII));
            }
        }
        File tone = new File(work, "female-local-head-selection/rosto-skin.txt");
        int skinTone = 0;
        // The tone lookup is allowed to throw any Throwable; both a failure and a result outside 0
        // to 11 fall back to tone 0.
        try {
            skinTone = HypeRostoFaces488.nativeTone(50);
        } catch (Throwable ignored) {}
        if (skinTone < 0 || skinTone > 11) {
            skinTone = 0;
        }
        writeAtomic(tone, new HypeRostoTone488.Sel(50, skinTone,
            new int[] {0, 0, 0}).format().getBytes(StandardCharsets.US_ASCII));
        Log.i(TAG, "PADRAO1203c rosto feminino padrao 50 tom=" + skinTone);
        // Composing the prepared female head is best effort: a failure is logged and legacyFace
        // still finishes.
        try {
            byte[] head = HypeFemaleFaceFast.compose(work, overlays, null,
                new int[] {46, 0, 46, 0, 0},
                new HypeRostoTone488.Sel(50, skinTone, new int[] {0, 0, 0}));
            File head488 = new File(work,
                "female-local-input/female-head-prepared.png");
            File parent = head488.getParentFile();
            if (parent != null && !parent.isDirectory()) {
                parent.mkdirs();
            }
            writeAtomic(head488, head);
            Log.i(TAG, "PADRAO1203d rosto feminino montado bytes=" + head.length);
        } catch (Throwable rosto) {
            Log.w(TAG, "PADRAO1203d rosto feminino", rosto);
        }
        Log.i(TAG, "CREATE_DEFAULT_FACE PADRAO547 rosto padrao (pai 46)");
    }

    /**
     * Builds the default male head by weighting the base head with the same 46/21/46 values as
     * head-blend.txt, adding the eyebrow tinted from the hair palette, and writing av_m_head.png.
     * It then copies the first body-fill tone as av_m_uppr.png. The cache directory must exist or
     * be creatable, or the step fails.
     */
    private static void maleHead(File work) throws Exception {
        File runtime = new File(work, "face-runtime");
        File cache = new File(work, "cache-create553");
        if (!cache.isDirectory() && !cache.mkdirs()) {
            throw new IOException("LIMPA553 cache");
        }
        File baseHead = HypeLegacyFace481.maleBase(new File(
            runtime, "base-head.png"), HypeLegacyFace481.weight(46, 21, 46, 0.0, 0.0),
            cache);
        ArrayList<HypeFaceTextureComposer.Layer> layers = new ArrayList<>();
        // getCanonicalFile can throw IOException, which also aborts this step.
        layers.add(new HypeFaceTextureComposer.Layer(new File(new File(
            runtime, "overlays").getCanonicalFile(),
            "mp_fm_faov_eyebrowf_000.png"), new File(runtime, "hair-palette.png"),
            0, 0, 1.0f, "tinted"));
        HypeFaceTextureComposer.compose(baseHead, layers,
            new File(runtime, "eye-atlas.png"), -1,
            new File(work, "avatar/av_m_head.png"));
        File body = new File(work, "body-fill/m/tones/up-"
            + HypeBodyFill.TONES[0] + ".png");
        // The sourcePNG result is preferred, and the raw file bytes are the fallback; if neither
        // is available, av_m_uppr.png is left as it was.
        byte[] torso = HypeTexdbAssets.sourcePNG(body, null);
        if (torso == null && body.isFile()) {
            torso = Files.readAllBytes(body.toPath());
        }
        if (torso != null) {
            writeAtomic(new File(work, "avatar/av_m_uppr.png"), torso);
        }
        Log.i(TAG, "LIMPA553 rosto e tronco masculinos padrao gravados (tronco="
            + (torso != null) + ")");
    }

    /**
     * Uses the same tone clamp as legacyFace, but with face 47, and logs a lookup failure instead
     * of ignoring it.
     */
    static HypeRostoTone488.Sel defaultFace() {
        int tone = 0;
        try {
            tone = HypeRostoFaces488.nativeTone(47);
        } catch (Throwable error) {
            Log.w(TAG, "BIGS545 tom do rosto 1", error);
        }
        if (tone < 0 || tone > 11) {
            tone = 0;
        }
        return new HypeRostoTone488.Sel(47, tone, new int[] {0, 0, 0});
    }

    /**
     * When mobile-parts exists, restores the base lower-body and feet parts and textures, checked
     * against SHA-256 pins. It then always writes a fresh male style and tries to build the local
     * parts from the catalog.
     */
    private static void male(AssetManager assets, File work) throws Exception {
        if (new File(work, "mobile-parts").isDirectory()) {
            HashMap<String, String> hashes = new HashMap<>();
            // Lines of pack.txt look like "<64 lowercase hex> <name>", and any other line is
            // ignored; a repeated name keeps the last hash.
            String[] pack = new String(read(assets, BASE + "pack.txt"),
                StandardCharsets.UTF_8).split("\n");
            for (String line : pack) {
                String[] pair = line.trim().split(" ");
                if (pair.length == 2 && pair[0].matches("[0-9a-f]{64}")) {
                    hashes.put(pair[1], pair[0]);
                }
            }
            HashMap<String, byte[]> bytes = new HashMap<>();
            for (String[] item : MALE_FILES) {
                // PNGs are first taken from the base-male copy via sourcePNG with the expected
                // hash; .part files always come from the assets.
                byte[] data = item[0].endsWith(".png")
                    ? HypeTexdbAssets.sourcePNG(new File(work, "base-male/"
                        + item[0]), hashes.get(item[0])) : null;
                if (data == null) {
                    data = read(assets, BASE + item[0]);
                    // A name with no pin gives a null hash, and equals then fails, so each asset
                    // read here must be listed in pack.txt.
                    if (!sha256(data).equals(hashes.get(item[0]))) {
                        throw new IOException("pacote base sem pino: " + item[0]);
                    }
                }
                bytes.put(item[1], data);
            }
            // All four files are read and verified before any is written, so one failed pin leaves
            // every existing part untouched.
            for (String[] item : MALE_FILES) {
                writeAtomic(new File(work, item[1]), bytes.get(item[1]));
            }
        }
        File style = new File(work, "face-style.json");
        JSONObject value = freshMaleStyle(work);
        value.put("wardrobeHair", MALE_HAIR);
        value.remove("wardrobeHairTexture");
        value.put("hairPrimary", MALE_HAIR_COLOR);
        for (String key : STYLE_CLOTHES_KEYS) {
            value.remove(key);
        }
        value.put("jacketMode", 1);
        value.put("wardrobeJbib", "bigs_m_tshirt_2_004");
        value.put("wardrobeJbibTexture", "a");
        value.put("wardrobeLowr", "bigs_m_legs_3_001");
        value.put("wardrobeLowrTexture", "a");
        value.put("wardrobeFeet", "bigs_m_feet_3_002");
        value.put("wardrobeFeetTexture", "a");
        byte[] clean = (value.toString() + "\n").getBytes(StandardCharsets.UTF_8);
        File upper = new File(work, "upper-component.txt");
        byte[] body = null;
        // freshMaleStyle already copied the mode from this file or deleted an invalid one, so
        // these checks fail only if the file changes between the two reads.
        if (upper.isFile() && upper.length() < 256) {
            String[] parts = new String(Files.readAllBytes(upper.toPath()),
                StandardCharsets.US_ASCII).trim().split(" ");
            if (parts.length != 3 || !"HUPPR1".equals(parts[0])
                    || !parts[2].matches("[0-3]")) {
                throw new IOException("upper-component invalido");
            }
            if (!value.has("upperBodyMode") || value.optInt("upperBodyMode", -1)
                    != Integer.parseInt(parts[2])) {
                throw new IOException("upper-component sem o mesmo modo no estilo");
            }
            body = String.format(Locale.ROOT, "HUPPR1 %016x %s\n",
                Long.valueOf(HypeTattooWire.fnv(clean)), parts[2])
                .getBytes(StandardCharsets.US_ASCII);
        }
        writeStyle(work, style, clean, upper, body);
        // Failures here are logged without undoing the style, which is already written.
        try {
            materializeMale(work, value);
        } catch (Exception | OutOfMemoryError e) {
            Log.w(TAG, "BIGS543 pecas locais", e);
        }
        new File(work, "wardrobe-extras-selection.txt").delete();
        new File(work, "male-glove.txt").delete();
        Log.i(TAG, "CREATE_DEFAULT_MALE camiseta basica + calca + tenis"
            + " (estilo novo)");
    }

    /**
     * Returns a new style with fixed face keys. A valid upper-component.txt adds its mode, so
     * "HUPPR1 0123456789abcdef 2" gives upperBodyMode 2; an invalid one is deleted, and only a
     * failed delete throws.
     */
    private static JSONObject freshMaleStyle(File work) throws Exception {
        JSONObject value = new JSONObject();
        value.put("beard", JSONObject.NULL);
        value.put("eyebrow", "mp_fm_faov_eyebrowf_000");
        value.put("primary", 0);
        value.put("secondary", 0);
        value.put("eye", -1);
        File upper = new File(work, "upper-component.txt");
        if (!upper.isFile() || upper.length() >= 256) {
            return value;
        }
        String[] fields = new String(Files.readAllBytes(upper.toPath()),
            StandardCharsets.US_ASCII).trim().split(" ");
        if (fields.length != 3 || !"HUPPR1".equals(fields[0])
                || !fields[2].matches("[0-3]")) {
            if (!upper.delete()) {
                throw new IOException("upper-component invalido");
            }
            return value;
        }
        value.put("upperBodyMode", Integer.parseInt(fields[2]));
        return value;
    }

    /**
     * Looks up each chosen jbib, lowr, feet and hair in the catalog using texture variant "a", and
     * collects the part bytes and an avatar marker PNG for each. It writes them only after all
     * four resolve, then computes the male body fill and bumps the reload flag.
     */
    private static void materializeMale(File work, JSONObject style)
            throws Exception {
        File runtime = new File(work, "face-runtime");
        HypeWardrobeCatalog catalog = HypeWardrobeCatalog.read(runtime, false);
        if (catalog == null) {
            throw new IOException("catalogo masculino");
        }
        String[][] wanted = {
            {"jbib", style.optString("wardrobeJbib")},
            {"lowr", style.optString("wardrobeLowr")},
            {"feet", style.optString("wardrobeFeet")},
            {"hair", style.optString("wardrobeHair")}};
        HashMap<String, byte[]> files = new HashMap<>();
        HypeWardrobeCatalog.Entry jbib = null;
        HypeWardrobeCatalog.Entry lowr = null;
        HypeWardrobeCatalog.Entry feet = null;
        for (String[] item : wanted) {
            // An unknown name gives a null entry, which aborts before anything is written.
            HypeWardrobeCatalog.Entry entry = catalog.at(item[0],
                catalog.indexOf(item[0], item[1]));
            if (entry == null) {
                throw new IOException("peca padrao ausente: " + item[1]);
            }
            String tex = HypeWardrobeCatalog.texdbName(entry, "a");
            if (tex == null) {
                throw new IOException("textura ausente: " + item[1]);
            }
            files.put("mobile-parts/" + item[0] + ".part",
                catalog.loadPart(entry));
            files.put("avatar/av_m_" + item[0] + ".png",
                HypeWardrobeCatalog.texdbMarker(tex,
                    "hair".equals(item[0])
                        ? style.optInt("hairPrimary", 0) : -1));
            if ("jbib".equals(item[0])) {
                jbib = entry;
            } else if ("lowr".equals(item[0])) {
                lowr = entry;
            } else if ("feet".equals(item[0])) {
                feet = entry;
            }
        }
        // HashMap iteration order is not fixed, so the files are written in no particular order.
        for (Map.Entry<String, byte[]> item : files.entrySet()) {
            writeAtomic(new File(work, item.getKey()), item.getValue());
        }
        File gender = new File(work, "profile-gender.txt");
        // profile-gender.txt is read only when it is under 64 bytes; otherwise the value is
        // treated as empty.
        String wroteGender = gender.isFile() && gender.length() < 64
            ? new String(Files.readAllBytes(gender.toPath()),
                StandardCharsets.US_ASCII).trim() : "";
        sMaleFill = HypeBodyFill.text(work, 'm', jbib, true,
            jbib.dress, lowr, true, feet, true);
        // Writes the fill when male was chosen, or when no choice was made and the profile does
        // not read "1 f". For example, -1 with "1 f" skips, and -1 with an empty file writes.
        if (targetGender == 0
                || targetGender < 0 && !"1 f".equals(wroteGender)) {
            HypeBodyFill.write(work, 'm', sMaleFill, HypeBodyFill.TONES[0],
                null, null, null, null);
        }
        File flag = new File(work, "reload-parts.flag");
        writeAtomic(flag,
            (nextFlag(flag) + "\n").getBytes(StandardCharsets.US_ASCII));
        Log.i(TAG, "BIGS543 pecas locais masculinas: "
            + style.optString("wardrobeJbib") + " "
            + style.optString("wardrobeLowr") + " "
            + style.optString("wardrobeFeet") + " "
            + style.optString("wardrobeHair"));
    }

    /**
     * Always clears the stored fit first. A 36-byte matrix is written only for choice 0 or 1, only
     * when the selected hair hash matches the expected default for that gender, and only when no
     * preview fit exists.
     */
    static void initialHairFit(File work, int chosen) throws IOException {
        HypeHairFit.write(work, null);
        if (chosen != 0 && chosen != 1) {
            return;
        }
        boolean female = chosen == 1;
        int hash = HypeHairFit.selectedHash(work, female);
        if (hash != (female ? -1080779076 : -1033229137)
                || HypeHairFit.previewFit(work, female)) {
            return;
        }
        // Two ints plus seven floats make 8 + 28 = 36 bytes, in little-endian order.
        ByteBuffer matrix = ByteBuffer.allocate(36)
            .order(ByteOrder.LITTLE_ENDIAN);
        matrix.putInt(826688328).putInt(hash);
        matrix.putFloat(female ? 0f : 0.006052f);
        matrix.putFloat(female ? 0f : 0.001291f);
        matrix.putFloat(female ? -0.059144f : 0.003003f);
        matrix.putFloat(0f).putFloat(0f).putFloat(0f)
            .putFloat(female ? 1f : 0.999999f);
        HypeHairFit.write(work, matrix.array());
    }

    /**
     * Writes the default female clothes selection (jbib, lowr, feet and hair lines, in that order)
     * and hair colour 0, creating the female-local-input directory if needed.
     */
    private static void female(File work) throws Exception {
        File clothes = new File(work,
            "female-local-input/female-clothes-selection.txt");
        if (clothes.isFile() && clothes.length() < 8192) {
            for (String line : new String(Files.readAllBytes(clothes.toPath()),
                    StandardCharsets.UTF_8).split("\n")) {
                if (line.trim().startsWith("hair=")) {
                }
            }
        }
        StringBuilder builder = new StringBuilder();
        builder.append("jbib=").append(FEMALE_JBIB).append('\n');
        builder.append("lowr=").append(FEMALE_LOWR).append('\n');
        builder.append("feet=").append(FEMALE_FEET).append('\n');
        builder.append("hair=").append(FEMALE_HAIR).append('\n');
        writeAtomic(new File(work, "female-local-input/female-hair-color.txt"),
            "0\n".getBytes(StandardCharsets.US_ASCII));
        File parent = clothes.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()
                && !parent.isDirectory()) {
            throw new IOException("mkdir " + parent);
        }
        writeAtomic(clothes, builder.toString().getBytes(StandardCharsets.UTF_8));
        Log.i(TAG, "CREATE_DEFAULT_FEMALE "
            + builder.toString().replace('\n', ' ').trim().toLowerCase(Locale.ROOT));
    }

    /**
     * Copies the asset in 64 KiB chunks and throws once more than 8 MiB has been collected; the
     * stream is closed in every case.
     */
    private static byte[] read(AssetManager assets, String name) throws IOException {
        try (InputStream input = assets.open(name);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[65536];
            int got;
            while ((got = input.read(buffer)) > 0) {
                output.write(buffer, 0, got);
                if (output.size() > (8 * 1024 * 1024)) {
                    throw new IOException("asset grande");
                }
            }
            return output.toByteArray();
        }
    }

    /**
     * The & 0xff stops sign extension, so byte -1 becomes "ff" rather than "ffffffff"; the result
     * is 64 lowercase hex characters.
     */
    private static String sha256(byte[] bytes) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(bytes);
        StringBuilder text = new StringBuilder(64);
        for (byte value : hash) {
            text.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return text.toString();
    }

    /**
     * The new manifest is computed from the old ink file before anything is written. Then the
     * style, the upper component (if given) and the ink are written in that order. The ink is
     * rewritten only if the old one was valid and between 1 and 256 bytes.
     */
    private static void writeStyle(File work, File style, byte[] clean,
            File upper, byte[] body) throws IOException {
        File ink = new File(work, "tattoo-ink.txt");
        byte[] manifest = null;
        if (ink.isFile() && ink.length() > 0 && ink.length() <= 256) {
            manifest = tattooManifestFor(Files.readAllBytes(ink.toPath()), clean);
        }
        writeAtomic(style, clean);
        if (body != null) {
            writeAtomic(upper, body);
        }
        if (manifest != null) {
            writeAtomic(ink, manifest);
        }
    }

    /**
     * Accepts only text ending in a newline with exactly seven space-separated fields, where the
     * first is HYPEINK1 and the last is sixteen lowercase hex digits, and returns null otherwise.
     * Only the last field changes, to the FNV hash of the new style bytes. The -1 limit keeps
     * empty fields, so a doubled space counts as a field.
     */
    static byte[] tattooManifestFor(byte[] oldManifest, byte[] newStyle) {
        if (oldManifest == null || newStyle == null
                || oldManifest.length > TATTOO_MANIFEST_MAX) {
            return null;
        }
        String text = new String(oldManifest, StandardCharsets.US_ASCII);
        if (!text.endsWith("\n")) {
            return null;
        }
        String[] parts = text.substring(0, text.length() - 1).split(" ", -1);
        if (parts.length != 7 || !"HYPEINK1".equals(parts[0])
                || !parts[6].matches("[0-9a-f]{16}")) {
            return null;
        }
        parts[6] = String.format(Locale.ROOT, "%016x", HypeTattooWire.fnv(newStyle));
        return (String.join(" ", parts) + "\n").getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Bumps the flag now, then again on the main looper after 1, 2.5 and 5 seconds, four writes in
     * all.
     */
    static void requestMaleReload(final File work) {
        requestMaleReloadNow(work);
        Handler handler = new Handler(Looper.getMainLooper());
        long[] delays = {1000, 2500, 5000};
        for (final long delay : delays) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    requestMaleReloadNow(work);
                }
            }, delay);
        }
    }

    public static void requestMaleReloadNow(File work) {
        try {
            File flag = new File(work, "reload-parts.flag");
            writeAtomic(flag, (nextFlag(flag) + "\n").getBytes(
                StandardCharsets.US_ASCII));
        } catch (Exception error) {
            Log.w(TAG, "MALE558 pedido de remontagem", error);
        }
    }

    /**
     * Starts from nanoTime masked to 30 bits plus one, so 1 to 1073741824. If the stored value is
     * at least that and below Integer.MAX_VALUE - 1, it continues from the stored value instead:
     * stored 5000 against 1200 gives 5001. A missing or unparsable file falls back to the time
     * value.
     */
    private static long nextFlag(File flag) {
        long next = (System.nanoTime() & 0x3fffffff) + 1L;
        try {
            if (flag.isFile()) {
                long old = Long.parseLong(new String(Files.readAllBytes(
                    flag.toPath()), StandardCharsets.US_ASCII).trim());
                if (old >= next && old < Integer.MAX_VALUE - 1) {
                    next = old + 1L;
                }
            }
        } catch (Exception ignored) {}
        return next;
    }

    /**
     * Writes to a sibling ".tmp448" file, syncs it to disk and renames it over the target. If the
     * rename fails, the target is deleted and the rename tried once more; a second failure removes
     * the temp file and throws.
     */
    private static void writeAtomic(File out, byte[] bytes) throws IOException {
        File parent = out.getParentFile();
        // The second isDirectory check accepts a parent that another caller created between the
        // first check and mkdirs.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()
                && !parent.isDirectory()) {
            throw new IOException("mkdir " + parent);
        }
        File tmp = new File(out.getPath() + ".tmp448");
        try (FileOutputStream stream = new FileOutputStream(tmp)) {
            stream.write(bytes);
            stream.getFD().sync();
        }
        if (!tmp.renameTo(out)) {
            out.delete();
            if (!tmp.renameTo(out)) {
                tmp.delete();
                throw new IOException("rename " + out);
            }
        }
    }
}
