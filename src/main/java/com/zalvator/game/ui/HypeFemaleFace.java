/*
 * Builds a female head texture from a per-slot overlay selection. `inputs` resolves the files
 * under a parts directory. `read` loads the group catalog, either through the texdb fast path or
 * through `HypeNativeHeadOverlayPack`. `encode` and `parse` turn a selection into bounded JSON and
 * back, using the same checks, so bytes from `encode` always pass `parse`. `compose` writes the
 * selection, and an optional skin PNG, to uniquely named cache files, captures an operation over
 * them and the resolved inputs, runs it through the prepared cache with a fresh generation number,
 * and deletes the temporary files afterwards.
 */
package com.zalvator.game.ui;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.zalvator.game.ui.female.HypeFemaleCombinedHead;
import com.zalvator.game.ui.female.HypeNativeHeadOverlayPack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Female native head-family contract. */
final class HypeFemaleFace {
    /**
     * Both `encode` and `parse` require exactly this many layers, and `read` this many groups; a
     * layer's list position must equal its slot.
     */
    static final int SLOTS = 10;
    /**
     * A valid eye cell index lies in 0 to 31 inclusive.
     */
    static final int EYE_CELLS = 32;
    /**
     * Checked on `encode` output and again on the selection passed to `compose`.
     */
    static final int MAX_SELECTION_BYTES = 16 * 1024;
    /**
     * Bounds both the optional skin PNG passed in and the composed PNG returned.
     */
    static final int MAX_PNG_BYTES = 4 * 1024 * 1024;
    /**
     * `encode` writes `FAMILY` and `CATALOG_SHA`, and `parse` rejects any selection whose values
     * differ.
     */
    static final String FAMILY = "900a2b14a118dc93";
    static final String CATALOG_SHA =
            "299128d16de71e0fc0047c1f1f757cb8b6ae4d97bf0c2c04659ac649cb767b13";
    /**
     * Passed to `HypeNativeHeadOverlayPack.read` on the non-texdb path only.
     */
    private static final HypeNativeHeadOverlayPack.Identity IDENTITY =
            new HypeNativeHeadOverlayPack.Identity(
                    "female", FAMILY, CATALOG_SHA, 142284L,
                    "12202e3ca9da6ec66928aa6a72d3622070ee4fbfba50761bd3b4e0612d2ccc23",
                    "EXPERIMENTAL_FEMALE_NATIVE_SLOT_MOBILE512_V1", 17723080L);
    /**
     * Seeded from wall-clock time, at least 1, and incremented once per compose, so each compose
     * in a process gets a distinct, increasing value even when calls run concurrently.
     */
    private static final AtomicLong GENERATION = new AtomicLong(Math.max(1L, System.currentTimeMillis()));

    static final class Style {
        final String id;
        final String label;
        Style(String id, String label) { this.id = id; this.label = label; }
    }

    /**
     * `styles` is copied into an unmodifiable list, so later changes to the caller's list do not
     * reach the group.
     */
    static final class Group {
        final int slot;
        final String key;
        final String mode;
        final String palette;
        final boolean allowTint;
        final List<Style> styles;
        Group(int slot, String key, String mode, String palette,
              boolean allowTint, List<Style> styles) {
            this.slot = slot;
            this.key = key;
            this.mode = mode;
            this.palette = palette;
            this.allowTint = allowTint;
            this.styles = Collections.unmodifiableList(new ArrayList<>(styles));
        }
    }

    /**
     * `eyes` is true only when both the atlas and the mask files exist.
     */
    static final class Pack {
        final List<Group> groups;
        final boolean eyes;
        Pack(List<Group> groups, boolean eyes) {
            this.groups = Collections.unmodifiableList(new ArrayList<>(groups));
            this.eyes = eyes;
        }
    }

    /**
     * The constructor checks nothing; `encode` and `parse` enforce the ranges: opacity 0 to 1,
     * colours 0 to 63, tint only on slot 4, and an id that is null or made of lowercase letters,
     * digits and underscores.
     */
    static final class Layer {
        final int slot;
        final String id;
        final double opacity;
        final int primary;
        final int secondary;
        final boolean tint;
        Layer(int slot, String id, double opacity, int primary, int secondary, boolean tint) {
            this.slot = slot;
            this.id = id;
            this.opacity = opacity;
            this.primary = primary;
            this.secondary = secondary;
            this.tint = tint;
        }
    }

    static final class Saved {
        final List<Layer> layers;
        /**
         * Null means no eye cell was chosen.
         */
        final Integer eye;
        Saved(List<Layer> layers, Integer eye) {
            this.layers = Collections.unmodifiableList(new ArrayList<>(layers));
            this.eye = eye;
        }
    }

    static final class Inputs {
        final File pack;
        final File headPart;
        final File base;
        final File atlas;
        final File mask;
        Inputs(File pack, File headPart, File base, File atlas, File mask) {
            this.pack = pack;
            this.headPart = headPart;
            this.base = base;
            this.atlas = atlas;
            this.mask = mask;
        }
    }

    private HypeFemaleFace() {
    }

    /**
     * `parts` is canonicalised first, so every derived path is canonical. head.part and base
     * prefer the female-source copy when it exists, falling back to female-storage-input. The
     * pack, atlas and mask always come from storage.
     */
    static Inputs inputs(File parts) throws IOException {
        parts = parts.getCanonicalFile();
        File storage = new File(parts, "female-storage-input");
        File source = new File(parts, "female-source");
        return new Inputs(
                new File(storage, "overlays"),
                existing(new File(source, "mobile-parts-female34-high-lower/head.part"),
                        new File(storage, "head.part")),
                existing(new File(source, "avatar-female-knee34-high-lower/av_f_head.png"),
                        new File(storage, "base.png")),
                new File(storage, "atlas.png"),
                new File(storage, "mask.png"));
    }

    /**
     * Takes the primary file when the texdb assets contain it or it exists on disk. An
     * `IOException` from the lookup becomes an unchecked exception, so `inputs` callers do not see
     * it as an `IOException`.
     */
    private static File existing(File primary, File fallback) {
        try {
            return HypeTexdbAssets.contains(primary) || primary.isFile()
                    ? primary : fallback;
        } catch (IOException e) {
            throw new IllegalStateException("Female texdb inputs rejected", e);
        }
    }

    static Pack read(File parts) throws IOException {
        Inputs inputs = inputs(parts);
        // When texdb assets are present, the fast reader handles everything, and none of the
        // checks below apply.
        if (HypeTexdbAssets.at(parts) != null) {
            return HypeFemaleFaceFast.readTexdbPack(inputs);
        }
        HypeNativeHeadOverlayPack.Bundle bundle =
                HypeNativeHeadOverlayPack.read(inputs.pack, IDENTITY);
        // `null` from the pack reader passes straight through as "no pack".
        if (bundle == null) return null;
        if (!inputs.headPart.isFile() || !inputs.base.isFile()) {
            throw new IOException("Female head.part/base missing");
        }
        List<Group> groups = new ArrayList<>();
        for (HypeNativeHeadOverlayPack.Group group : bundle.groups()) {
            List<Style> styles = new ArrayList<>();
            for (HypeNativeHeadOverlayPack.Entry entry : group.styles) {
                // Unavailable entries are dropped, so a group can end up with no styles.
                if (entry.available) styles.add(new Style(entry.id, entry.label));
            }
            // Checked before adding, so the bundle must list groups as slots 0, 1, 2 and so on;
            // for example, the third group must report slot 2.
            if (group.nativeSlot != groups.size()) {
                throw new IOException("Female groups out of order");
            }
            groups.add(new Group(group.nativeSlot, group.key, group.mode,
                    group.palette, group.allowTint, styles));
        }
        // Even well-ordered groups fail unless there are exactly ten.
        if (groups.size() != SLOTS) {
            throw new IOException("Unexpected female head groups");
        }
        return new Pack(groups, inputs.atlas.isFile() && inputs.mask.isFile());
    }

    static byte[] encode(List<Layer> layers, Integer eye) throws IOException {
        // The `&&` binds tighter than `||`, so the eye range is checked only when an eye is given.
        if (layers == null || layers.size() != SLOTS
                || eye != null && (eye < 0 || eye >= EYE_CELLS)) {
            throw new IOException("Invalid female face selection");
        }
        try {
            JSONObject root = new JSONObject();
            root.put("version", 1);
            root.put("gender", 1);
            root.put("family", FAMILY);
            root.put("catalogSha256", CATALOG_SHA);
            // A missing eye is written as JSON null rather than omitted, which keeps the six
            // top-level keys that `parse` requires.
            root.put("sourceCellIndex", eye == null ? JSONObject.NULL : eye);
            JSONArray array = new JSONArray();
            for (int slot = 0; slot < SLOTS; slot++) {
                Layer layer = layers.get(slot);
                // The negated comparisons also reject NaN opacity, because every comparison with
                // NaN is false; for NaN, `!(NaN >= 0)` is true, so the layer is rejected.
                if (layer == null || layer.slot != slot
                        || !(layer.opacity >= 0) || !(layer.opacity <= 1)
                        || layer.primary < 0 || layer.primary > 63
                        || layer.secondary < 0 || layer.secondary > 63
                        || layer.tint && slot != 4
                        || layer.id != null && !layer.id.matches("[a-z0-9_]+")) {
                    throw new IOException("Invalid female face layer " + slot);
                }
                JSONObject object = new JSONObject();
                object.put("slot", slot);
                object.put("id", layer.id == null ? JSONObject.NULL : layer.id);
                object.put("opacity", layer.opacity);
                object.put("primary", layer.primary);
                object.put("secondary", layer.secondary);
                object.put("tint", layer.tint);
                array.put(object);
            }
            root.put("layers", array);
            // The size limit is applied to the UTF-8 bytes after serialising, not to the layer
            // count.
            byte[] bytes = root.toString().getBytes(StandardCharsets.UTF_8);
            if (bytes.length > MAX_SELECTION_BYTES) {
                throw new IOException("Female face selection too large");
            }
            return bytes;
        } catch (JSONException e) {
            throw new IOException("Invalid female face selection", e);
        }
    }

    /**
     * Returns null instead of throwing for any malformed, mismatched or out-of-range input;
     * because `RuntimeException` is also caught, null is the only rejection signal.
     */
    static Saved parse(byte[] bytes) {
        try {
            JSONObject root = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            // Requiring exactly six keys means any extra top-level key rejects the selection.
            if (root.length() != 6 || root.getInt("version") != 1
                    || root.getInt("gender") != 1
                    || !FAMILY.equals(root.getString("family"))
                    || !CATALOG_SHA.equalsIgnoreCase(root.getString("catalogSha256"))) {
                return null;
            }
            Integer eye = root.isNull("sourceCellIndex")
                    ? null : root.getInt("sourceCellIndex");
            if (eye != null && (eye < 0 || eye >= EYE_CELLS)) return null;
            JSONArray array = root.getJSONArray("layers");
            if (array.length() != SLOTS) return null;
            List<Layer> layers = new ArrayList<>();
            for (int slot = 0; slot < SLOTS; slot++) {
                JSONObject object = array.getJSONObject(slot);
                String id = object.isNull("id") ? null : object.getString("id");
                double opacity = object.getDouble("opacity");
                int primary = object.getInt("primary");
                int secondary = object.getInt("secondary");
                boolean tint = object.getBoolean("tint");
                // Each element's stored slot must match its array index, and it must pass the same
                // range checks as `encode`.
                if (object.getInt("slot") != slot
                        || id != null && !id.matches("[a-z0-9_]+") || !(opacity >= 0)
                        || !(opacity <= 1) || primary < 0 || primary > 63
                        || secondary < 0 || secondary > 63
                        || tint && slot != 4) {
                    return null;
                }
                layers.add(new Layer(slot, id, opacity, primary, secondary, tint));
            }
            return new Saved(layers, eye);
        } catch (JSONException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Reports whether the selection changes anything. A chosen eye is enough; otherwise a layer
     * needs both an id and opacity above 0. An id at opacity 0, or all-null ids with no eye, gives
     * false.
     */
    static boolean effective(List<Layer> layers, Integer eye) {
        if (eye != null) return true;
        for (Layer layer : layers) {
            if (layer.id != null && layer.opacity > 0) return true;
        }
        return false;
    }

    static byte[] compose(Context context, File parts, byte[] selection)
            throws IOException {
        return compose(context, parts, selection, null);
    }

    static byte[] compose(Context context, File parts, byte[] selection, byte[] skinPng)
            throws IOException {
        // Sizes are validated before anything is written to disk; an empty skin array is rejected
        // rather than treated as absent.
        if (context == null || selection == null || selection.length == 0
                || selection.length > MAX_SELECTION_BYTES
                || skinPng != null && (skinPng.length == 0 || skinPng.length > MAX_PNG_BYTES)) {
            throw new IOException("Invalid female face request");
        }
        Inputs inputs = inputs(parts);
        File cache = context.getCacheDir().getCanonicalFile();
        // One random suffix names both temporary files, pairing a request's selection with its
        // skin.
        String suffix = UUID.randomUUID().toString();
        File face = new File(cache, "hype-female-face-" + suffix + ".json");
        File base = skinPng == null ? null
                : new File(cache, "hype-female-skin-" + suffix + ".png");
        // Refuses to overwrite an existing file rather than sharing it with another request.
        if (face.exists() || base != null && base.exists()) {
            throw new IOException("Female face selection collision");
        }
        try {
            try (FileOutputStream out = new FileOutputStream(face)) {
                out.write(selection);
                // Synced so the bytes are on disk before the capture reads the file by path.
                out.getFD().sync();
            }
            String baseSha = null;
            if (base != null) {
                try (FileOutputStream out = new FileOutputStream(base)) {
                    out.write(skinPng);
                    out.getFD().sync();
                }
                // Stays null when the stock base is used; otherwise the hash of the supplied skin
                // goes with it into the capture.
                baseSha = HypeFemaleSkinParents.sha256(skinPng);
            }
            // Timing starts after the files are written, so it covers capture, compose and the PNG
            // copy only.
            long capture = SystemClock.uptimeMillis();
            HypeFemaleCombinedHead.Operation operation =
                    HypeFemaleCombinedHead.capture(
                            inputs.pack, inputs.headPart,
                            base == null ? inputs.base : base, baseSha,
                            face, inputs.atlas, inputs.mask);
            // The prepared result is closed when this block ends, so its bytes are copied out
            // inside it.
            try (HypeFemalePreparedCache.Prepared prepared =
                    HypeFemalePreparedCache.open(context)
                            .composeHead(operation, GENERATION.incrementAndGet())) {
                byte[] bytes = prepared.copyForTypedNativeCapture();
                Log.i("HypeAppearanceTiming", "female compose capture+compose+png=" + (SystemClock.uptimeMillis() - capture) + "ms");
                if (bytes.length == 0 || bytes.length > MAX_PNG_BYTES) {
                    throw new IOException("Female face output outside bounds");
                }
                return bytes;
            }
        } catch (OutOfMemoryError e) {
            throw new IOException("Female face composition out of memory", e);
        } finally {
            face.delete();
            if (base != null) base.delete();
        }
    }
}
