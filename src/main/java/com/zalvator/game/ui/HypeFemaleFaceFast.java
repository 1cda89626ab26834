/*
 * Builds a 512x512 female face PNG from a serialized selection. It starts from a base skin, which
 * is either a blend of parent skins or a pinned base image, and may replace that base with a
 * ready-made rosto face. It then stacks up to ten catalog overlay layers with optional palettes,
 * adds eyes from an atlas and mask, and encodes the result through HypeFemaleFaceCore. Every input
 * is checked against an expected SHA-256 and size, either through texdb descriptors or by hashing
 * the file bytes. Decoded pixels go into a byte-budgeted, access-ordered cache. All shared static
 * state is guarded by the class lock. composeOrFallback wraps compose with timing and a legacy
 * fallback, and release drops everything.
 */
package com.zalvator.game.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class HypeFemaleFaceFast {
    /**
     * Passed as the level argument to HypeFemaleFaceCore.encodePng for every PNG encoded here,
     * both cached assets and final output.
     */
    static final int PNG_LEVEL = 0;
    /**
     * Expected SHA-256 hex of the base image. It is compared either with the texdb descriptor's
     * source hash or with the hash of the file's bytes.
     */
    private static final String BASE_PNG = "70167e82e71c40cd25f68f889d6f985331bf068bc9b2a7da894b6b236b411ce7";
    private static final String ATLAS_PNG = "0713592a4d6fa2392381a3a681f8cf5ab3a5d480c1fd035c118b2d98351a6a86";
    private static final String MASK_PNG = "1179586f6394c60d45a30e606ffdfc6f0b2c18d9f7e5303f9bd0792cce31c674";
    /**
     * catalog.json must be exactly this many bytes. The same value is also the read limit for that
     * file.
     */
    private static final long CATALOG_BYTES = 142284L;
    /**
     * 24 MiB cap on the summed weight of ASSETS, where weight is four bytes per pixel plus the
     * encoded PNG length.
     */
    private static final long ASSET_BUDGET = 24L * 1024L * 1024L;
    private static final HypeFemaleFaceCore CORE = new HypeFemaleFaceCore();
    /**
     * Access order is true, so iteration starts at the least recently used entry, which is where
     * eviction begins. Keys are canonical file paths.
     */
    private static final LinkedHashMap<String, Cached> ASSETS = new LinkedHashMap<>(32, 0.75f, true);
    /**
     * Running total of weight() over ASSETS. Every put and remove must adjust it, or the budget
     * check drifts.
     */
    private static long assetBytes;
    /**
     * Single memoized catalog, reused while both the canonical folder and the size/mtime stamp
     * match.
     */
    private static Catalog catalog;
    /**
     * Eye source memo, valid while eyeStamp equals the stamp recomputed from the atlas and mask
     * file lengths and modification times.
     */
    private static HypeFemaleFaceCore.EyeSource eye;
    private static long eyeStamp;
    /**
     * The exact array most recently returned by compose. pixelsIfLast compares against it by
     * reference.
     */
    private static byte[] lastPng;
    private static int[] lastPixels;
    /**
     * Memo of the rosto composition: rostoBase is valid only for the base key plus selection text
     * held in rostoKey.
     */
    private static String rostoKey;
    private static int[] rostoBase;

    private HypeFemaleFaceFast() {}

    /**
     * Clears every memo, and resets assetBytes together with ASSETS so the budget total stays
     * consistent with an empty cache.
     */
    static synchronized void release() {
        CORE.release();
        ASSETS.clear();
        assetBytes = 0;
        catalog = null;
        eye = null;
        lastPng = null;
        lastPixels = null;
        rostoKey = null;
        rostoBase = null;
        HypeRostoFaces488.release();
    }

    /**
     * Returns a copy of the last composed pixels only when the caller passes the very array
     * instance compose returned. An equal-content copy, a null, or any PNG from the
     * nothing-visible shortcut all yield null. The clone keeps callers from altering the stored
     * pixels.
     */
    static synchronized int[] pixelsIfLast(byte[] optimized) {
        return optimized != null && optimized == lastPng && lastPixels != null
                ? lastPixels.clone() : null;
    }

    static byte[] composeOrFallback(
            Context context,
            File pack,
            byte[] request,
            HypeFemaleSkinParents parents,
            int[] skin
    ) throws IOException {
        // Same as the full overload with no rosto selection and no base-median consumer.
        return composeOrFallback(context, pack, request, parents, skin, HypeRostoTone488.Sel.NONE);
    }

    static byte[] composeOrFallback(
            Context context,
            File pack,
            byte[] request,
            HypeFemaleSkinParents parents,
            int[] skin,
            HypeRostoTone488.Sel rostoSel
    ) throws IOException {
        // Same as the full overload without a base-median consumer.
        return composeOrFallback(
                context, pack, request, parents, skin, rostoSel, null);
    }

    // baseOut recebe a mediana de pele da imagem-base usada.
    static byte[] composeOrFallback(
            Context context,
            File pack,
            byte[] request,
            HypeFemaleSkinParents parents,
            int[] skin,
            HypeRostoTone488.Sel rostoSel,
            Consumer<int[]> baseOut
    ) throws IOException {
        // Uptime clock, so the logged duration is not affected by wall-clock changes.
        long started = SystemClock.uptimeMillis();
        try {
            byte[] png = compose(
                    pack, request, parents, skin, rostoSel, baseOut);
            long elapsed = SystemClock.uptimeMillis() - started;
            Log.i("HypeAppearanceTiming", "female face FAST compose+png=" + elapsed
                    + "ms layers=" + CORE.lastRecomputedLayers
                    + " skin=" + CORE.lastSkinRecomputed
                    + " bytes=" + png.length);
            return png;
        } catch (IOException | RuntimeException | OutOfMemoryError error) {
            // Texdb-backed packs get no legacy fallback. The failure is rethrown with the original
            // error as cause.
            if (HypeTexdbAssets.at(pack) != null) {
                throw new IOException("Texdb female composition failed", error);
            }
            Log.w("HypeAppearanceTiming", "female face FAST falhou, caminho antigo: " + error);
            // Image bytes handed to the legacy composer. It stays null when there are no parents
            // and no active rosto.
            byte[] skinJpeg = null;
            if (parents != null) {
                // Skin entries 3 and 4 are percentages. For example, 65 becomes an opacity of
                // 0.65.
                skinJpeg = parents.blend(
                        skin[0], skin[1], skin[2],
                        skin[3] / 100d, skin[4] / 100d);
            }
            // Rosto pronto também tem prioridade no fallback.
            if (rostoSel != null && rostoSel.active()) {
                int[] rostoSkin = null;
                // The same split as rendersRosto in compose: tone values below 47 need a blended
                // parent skin, while higher values compose with a null skin.
                if (rostoSel.skin < 47) {
                    if (parents == null) {
                        throw new IOException(
                                "Rosto pronto: tom escolhido sem a pele dos pais", error);
                    }
                    rostoSkin = CORE.skin(
                            "rosto-fallback",
                            parents.parentPixels(skin[0]),
                            parents.parentPixels(skin[1]),
                            parents.parentPixels(skin[2]),
                            skin[3] / 100d, skin[4] / 100d);
                }
                // The encoded rosto face replaces the parents blend as the legacy composer's
                // input.
                skinJpeg = HypeRostoFaces488.png(HypeRostoFaces488.compose(
                        rostoSkin,
                        rostoSel, skin, skin[3] / 100d, skin[4] / 100d));
            }
            // The consumer gets the skin median of whichever image the legacy path will use: the
            // decoded skinJpeg, or the pack's base file when skinJpeg is null. It gets null if
            // decoding fails. The bitmap is recycled even if the consumer throws.
            if (baseOut != null) {
                Bitmap base = skinJpeg == null
                        ? BitmapFactory.decodeFile(
                                HypeFemaleFace.inputs(pack).base.getPath())
                        : BitmapFactory.decodeByteArray(
                                skinJpeg, 0, skinJpeg.length);
                try {
                    baseOut.accept(base == null ? null : HypeBodyFill.skinMedian(base));
                } finally {
                    if (base != null) base.recycle();
                }
            }
            return HypeFemaleFace.compose(context, pack, request, skinJpeg);
        }
    }

    /**
     * Public overloads are synchronized on the class, the same lock that guards every static cache
     * field.
     */
    static synchronized byte[] compose(
            File pack,
            byte[] request,
            HypeFemaleSkinParents parents,
            int[] skin
    ) throws IOException {
        return compose(pack, request, parents, skin, HypeRostoTone488.Sel.NONE);
    }

    static synchronized byte[] compose(
            File pack,
            byte[] request,
            HypeFemaleSkinParents parents,
            int[] skin,
            HypeRostoTone488.Sel rostoSel
    ) throws IOException {
        return compose(pack, request, parents, skin, rostoSel, null);
    }

    /**
     * Main composition path. It validates the request and catalog, builds the base pixels and the
     * key that identifies them, applies any rosto, collects the overlay layers in slot order, then
     * encodes through the core and records the result for pixelsIfLast.
     */
    private static synchronized byte[] compose(
            File pack,
            byte[] request,
            HypeFemaleSkinParents parents,
            int[] skin,
            HypeRostoTone488.Sel rostoSel,
            Consumer<int[]> baseOut
    ) throws IOException {
        // The request must be between 1 and 16384 bytes before it is parsed.
        if (request == null || request.length == 0 || request.length > 16 * 1024) {
            throw new IOException("Invalid female face request");
        }
        HypeFemaleFace.Saved selection = HypeFemaleFace.parse(request);
        if (selection == null) throw new IOException("malformed combined selection");
        HypeFemaleFace.Inputs inputs = HypeFemaleFace.inputs(pack);
        // The catalog is loaded and hash-checked before any overlay asset is touched.
        Catalog pa = catalog(inputs.pack);
        String baseKey;
        int[] base;
        if (parents != null) {
            if (skin == null || skin.length < 5) {
                throw new IOException("Invalid female skin selection");
            }
            double sourceOpacity = skin[3] / 100d;
            double textureOpacity = skin[4] / 100d;
            // Both opacities must lie in 0..1, which means skin values 0 to 100 inclusive.
            if (!(sourceOpacity >= 0d && sourceOpacity <= 1d
                    && textureOpacity >= 0d && textureOpacity <= 1d)) {
                throw new IOException("Invalid female skin selection");
            }
            // Example: a parents instance with identity hash 12345 and skin {3,7,9,50,100} gives
            // "12345/3/7/9/<bits of 0.5>/<bits of 1.0>". The identity hash ties the key to that
            // parents object, and the raw double bits make equal opacities produce equal text.
            baseKey = System.identityHashCode(parents) + "/" + skin[0] + "/" + skin[1]
                    + "/" + skin[2] + "/" + Double.doubleToLongBits(sourceOpacity)
                    + "/" + Double.doubleToLongBits(textureOpacity);
            base = CORE.skin(baseKey, parents.parentPixels(skin[0]),
                    parents.parentPixels(skin[1]), parents.parentPixels(skin[2]),
                    sourceOpacity, textureOpacity);
            // The "skin:" prefix is added after CORE.skin is called, so only the key passed on to
            // CORE.compose carries it. This separates parent-blend keys from "pinned:" keys.
            baseKey = "skin:" + baseKey;
        } else {
            // An expected size of -1 skips the byte-size check, leaving only the SHA-256 pin.
            base = asset(inputs.base, BASE_PNG, -1, 512, 512).pixels;
            baseKey = "pinned:" + inputs.base.getPath();
        }
        boolean rendersRosto = rostoSel != null && rostoSel.active()
                && (parents != null || rostoSel.skin >= 47);
        if (rendersRosto) {
            String key = baseKey + "|rosto:" + rostoSel;
            // Recomputes only when the base key or the rosto selection text changes. Otherwise the
            // previous rosto pixels are reused.
            if (!key.equals(rostoKey) || rostoBase == null) {
                // Without parents, skin can be null, so both opacities fall back to zero.
                double sourceOpacity = skin == null ? 0d : skin[3] / 100d;
                double textureOpacity = skin == null ? 0d : skin[4] / 100d;
                rostoBase = HypeRostoFaces488.compose(
                        base, rostoSel, skin, sourceOpacity, textureOpacity);
                rostoKey = key;
            }
            base = rostoBase;
            // Switching the key makes CORE.compose see the rosto-modified base as a different base
            // from the plain skin.
            baseKey = "rosto:" + key;
        }
        // The median is taken after the rosto step, so it describes the base actually composed.
        if (baseOut != null) baseOut.accept(HypeBodyFill.skinMedian(base));
        List<HypeFemaleFaceCore.Layer> layers = new ArrayList<>();
        // Exactly ten slots. This matches catalog(), which rejects any catalog without ten groups
        // in nativeSlot order.
        for (int slot = 0; slot < 10; slot++) {
            HypeFemaleFace.Layer requested = selection.layers.get(slot);
            if (requested.id == null) continue;
            // The id is looked up before the opacity check, so an unknown id fails even at zero
            // opacity.
            Style style = pa.slots.get(slot).get(requested.id);
            if (style == null) throw new IOException("Unknown or blocked female captured style");
            if (requested.opacity == 0d) continue;
            // Tinting is allowed only on slot 4. A tinted layer forces mode "tinted" and the
            // "makeup" palette, whatever the style's own mode.
            if (requested.tint && slot != 4) throw new IOException("Optional tint is allowed only for slot 4");
            String mode = requested.tint ? "tinted" : style.mode;
            String paletteName = requested.tint ? "makeup" : pa.slotPalette.get(slot);
            int[] palette = null;
            // A palette is loaded only for tinted layers and must decode to 64x64.
            if ("tinted".equals(mode)) {
                Style palEntry = paletteName == null ? null : pa.palettes.get(paletteName);
                if (palEntry == null) throw new IOException("Missing captured palette");
                palette = asset(packFile(pa.pack, palEntry.path), palEntry.sha, palEntry.bytes,
                        64, 64).pixels;
            }
            int[] overlay = asset(packFile(pa.pack, style.path), style.sha, style.bytes,
                    512, 512).pixels;
            layers.add(new HypeFemaleFaceCore.Layer(style.sha, overlay, paletteName,
                    palette, requested.primary, requested.secondary, (float) requested.opacity, mode));
        }
        // With no parents, no rosto, no layers and no eye, the cached pinned base PNG is returned
        // unchanged. It is cloned because the cached array is shared. lastPng is cleared, so
        // pixelsIfLast returns null for this output.
        boolean nothingVisible = parents == null && !rendersRosto
                && layers.isEmpty() && selection.eye == null;
        if (nothingVisible) {
            byte[] out = asset(inputs.base, BASE_PNG, -1, 512, 512).raw;
            lastPng = null;
            lastPixels = null;
            return out.clone();
        }
        HypeFemaleFaceCore.EyeSource source =
                selection.eye == null ? null : eye(inputs);
        int[] pixels = CORE.compose(baseKey, base, layers, selection.eye, source);
        byte[] out = HypeFemaleFaceCore.encodePng(pixels, 512, 512, PNG_LEVEL);
        // Encoded output above 4 MiB is rejected.
        if (out.length > 4 * 1024 * 1024) throw new IOException("Female face output outside bounds");
        // The returned array itself is stored, not a copy, so the reference check in pixelsIfLast
        // can match it.
        lastPng = out;
        lastPixels = pixels.clone();
        return out;
    }

    /**
     * Builds the UI group list for a texdb pack. It calls catalog() first so the size and hash
     * pins are enforced, then re-reads catalog.json. It keeps only styles marked available, and
     * each one's source bytes and SHA-256 must match its texdb descriptor. The pack's second
     * argument is true only when both the atlas and the mask have descriptors.
     */
    static HypeFemaleFace.Pack readTexdbPack(HypeFemaleFace.Inputs inputs) throws IOException {
        synchronized (HypeFemaleFaceFast.class) {
            catalog(inputs.pack);
        }
        try {
            JSONArray groupsJson = new JSONObject(new String(read(
                    new File(inputs.pack, "catalog.json"), (int) CATALOG_BYTES),
                    StandardCharsets.UTF_8)).getJSONArray("groups");
            List<HypeFemaleFace.Group> groups = new ArrayList<>();
            HypeTexdbAssets assets = HypeTexdbAssets.forFile(inputs.base);
            // A texdb descriptor for the base and an existing head-part file are both required
            // before any group is built.
            if (assets == null || assets.asset(inputs.base) == null || !inputs.headPart.isFile()) {
                throw new IOException("Female texdb base/geometry missing");
            }
            for (int slot = 0; slot < groupsJson.length(); slot++) {
                JSONObject raw = groupsJson.getJSONObject(slot);
                JSONArray stylesJson = raw.getJSONArray("styles");
                List<HypeFemaleFace.Style> styles = new ArrayList<>();
                for (int i = 0; i < stylesJson.length(); i++) {
                    JSONObject style = stylesJson.getJSONObject(i);
                    if (!style.optBoolean("available", false)) continue;
                    HypeTexdbAssets.Asset asset = assets.asset(packFile(inputs.pack, style.getString("path")));
                    if (asset == null || asset.sourceBytes != style.getLong("bytes")
                            || !asset.sourceSHA.equals(style.getString("sha256"))) {
                        throw new IOException("Female texdb overlay provenance mismatch");
                    }
                    styles.add(new HypeFemaleFace.Style(style.getString("id"),
                            style.optString("label", style.getString("id"))));
                }
                groups.add(new HypeFemaleFace.Group(slot, raw.getString("key"), raw.getString("mode"),
                        raw.isNull("palette") ? null : raw.getString("palette"),
                        raw.getBoolean("allowTint"), styles));
            }
            return new HypeFemaleFace.Pack(groups,
                    assets.asset(inputs.atlas) != null && assets.asset(inputs.mask) != null);
        } catch (JSONException error) {
            throw new IOException("Female texdb metadata malformed", error);
        }
    }

    /**
     * Returns the memoized catalog when the canonical folder and stamp still match. The stamp is
     * lastModified times 31 plus length. Otherwise it rereads the file, requires the exact byte
     * count and pinned hash, and parses palettes and the ten slot groups.
     */
    private static Catalog catalog(File pack) throws IOException {
        // Canonicalizing the folder lets different spellings of the same folder share the memo.
        File folder = pack.getCanonicalFile();
        File metadata = new File(folder, "catalog.json");
        long stamp = metadata.lastModified() * 31L + metadata.length();
        if (catalog != null && catalog.pack.equals(folder) && catalog.stamp == stamp) return catalog;
        byte[] data = read(metadata, (int) CATALOG_BYTES);
        if (data.length != CATALOG_BYTES
                || !"299128d16de71e0fc0047c1f1f757cb8b6ae4d97bf0c2c04659ac649cb767b13"
                .equals(HypeFemaleSkinParents.sha256(data))) {
            throw new IOException("Unexpected head-overlay catalog size or SHA-256");
        }
        Catalog loaded = new Catalog(folder, stamp);
        try {
            JSONObject root = new JSONObject(new String(data, StandardCharsets.UTF_8));
            JSONObject palettes = root.getJSONObject("palettes");
            Iterator<String> names = palettes.keys();
            while (names.hasNext()) {
                String id = names.next();
                JSONObject raw = palettes.getJSONObject(id);
                loaded.palettes.put(id, new Style(raw.getString("path"), raw.getString("sha256"),
                        "palette", raw.getLong("bytes")));
            }
            JSONArray groups = root.getJSONArray("groups");
            // Ten groups whose nativeSlot equals their index make the slots list index the native
            // slot number.
            if (groups.length() != 10) throw new IOException("Unexpected female head groups");
            for (int slot = 0; slot < groups.length(); slot++) {
                JSONObject group = groups.getJSONObject(slot);
                if (group.getInt("nativeSlot") != slot) throw new IOException("Female groups out of order");
                loaded.slotPalette.add(group.isNull("palette") ? null : group.getString("palette"));
                Map<String, Style> styles = new HashMap<>();
                JSONArray rawStyles = group.getJSONArray("styles");
                for (int style = 0; style < rawStyles.length(); style++) {
                    JSONObject raw = rawStyles.getJSONObject(style);
                    // Unavailable or pathless styles are left out, so compose reports a request
                    // for them as unknown or blocked.
                    if (!raw.optBoolean("available", false) || !raw.has("path")) continue;
                    String sha = raw.getString("sha256");
                    // Style hashes must be 64 lowercase hex characters.
                    if (!sha.matches("[0-9a-f]{64}")) throw new IOException("Invalid style sha");
                    styles.put(raw.getString("id"), new Style(raw.getString("path"), sha,
                            raw.getString("mode"), raw.getLong("bytes")));
                }
                loaded.slots.add(styles);
            }
        } catch (JSONException error) {
            throw new IOException("Malformed female head catalog", error);
        }
        // The memo is replaced only after a full successful parse. A failure leaves the previous
        // catalog in place.
        catalog = loaded;
        return loaded;
    }

    /**
     * Resolves a catalog-relative path inside the pack. It rejects backslashes, colons, leading
     * slashes and empty, "." or ".." components; for example "a//b" fails on its empty part. It
     * then requires the canonical result to have pack as an ancestor. Because that ancestor test
     * uses equals, it matches only when pack is itself canonical, as the catalog's folder is.
     */
    private static File packFile(File pack, String path) throws IOException {
        if (path == null || path.isEmpty() || path.indexOf('\\') >= 0
                || path.indexOf(':') >= 0 || path.startsWith("/")) {
            throw new IOException("Invalid pack-relative path");
        }
        for (String part : path.split("/", -1)) {
            if (part.isEmpty() || ".".equals(part) || "..".equals(part)) {
                throw new IOException("Invalid pack path component");
            }
        }
        File file = new File(pack, path).getCanonicalFile();
        File parent = file.getParentFile();
        while (parent != null) {
            if (parent.equals(pack)) return file;
            parent = parent.getParentFile();
        }
        throw new IOException("Pack path escapes folder");
    }

    /**
     * Returns cached pixels and PNG bytes for a verified input, choosing between the texdb
     * descriptor path and the plain file path. The expected size is checked only when positive.
     */
    private static Cached asset(
            File file,
            String sha,
            long expected,
            int width,
            int height
    ) throws IOException {
        File canonical = file.getCanonicalFile();
        String key = canonical.getPath();
        HypeTexdbAssets assets = HypeTexdbAssets.forFile(canonical);
        // Texdb inputs are checked against their descriptor on every call, even on a cache hit. A
        // cache entry is then trusted without any file-time check.
        if (assets != null) {
            HypeTexdbAssets.Asset descriptor = assets.asset(canonical);
            if (descriptor == null) {
                throw new IOException("Missing female texdb input: " + canonical.getName());
            }
            if (!descriptor.sourceSHA.equals(sha)
                    || (expected > 0 && descriptor.sourceBytes != expected)) {
                throw new IOException("Female texdb input provenance mismatch");
            }
            Cached cached = ASSETS.get(key);
            if (cached != null) return cached;
            int[] pixels = assets.pixels(canonical, sha, expected, width, height);
            byte[] raw = HypeFemaleFaceCore.encodePng(pixels, width, height, PNG_LEVEL);
            // For texdb entries, length holds the source byte count and modified is zero. Only the
            // file branch compares these fields.
            cached = new Cached(descriptor.sourceBytes, 0, pixels, raw);
            ASSETS.put(key, cached);
            assetBytes += weight(cached);
            // Evicts from the least recently used end, skipping the entry just added, until the
            // total is back under budget. Each 512x512 asset weighs 1,048,576 bytes plus its PNG,
            // so the budget holds at most 24 of them even with empty PNG bytes.
            Iterator<Map.Entry<String, Cached>> eviction = ASSETS.entrySet().iterator();
            while (assetBytes > ASSET_BUDGET && eviction.hasNext()) {
                Map.Entry<String, Cached> eldest = eviction.next();
                if (eldest.getValue() == cached) continue;
                assetBytes -= weight(eldest.getValue());
                eviction.remove();
            }
            return cached;
        }
        long length = canonical.length();
        long modified = canonical.lastModified();
        Cached cached = ASSETS.get(key);
        // A file-path hit requires the same length and modification time. A stale entry is removed
        // and its weight subtracted before reloading.
        if (cached != null && cached.length == length && cached.modified == modified) return cached;
        if (cached != null) {
            ASSETS.remove(key);
            assetBytes -= weight(cached);
        }
        // The size is checked before reading. The read is capped at 4 MiB, and the bytes must hash
        // to the pinned SHA-256 before decoding.
        if (expected > 0 && length != expected) throw new IOException("Input size outside bounds: " + canonical.getName());
        byte[] raw = read(canonical, 4 * 1024 * 1024);
        if (!sha.equals(HypeFemaleSkinParents.sha256(raw))) throw new IOException("Input checksum changed: " + canonical.getName());
        int[] pixels = decode(raw, width, height);
        cached = new Cached(length, modified, pixels, raw);
        ASSETS.put(key, cached);
        assetBytes += weight(cached);
        Iterator<Map.Entry<String, Cached>> eviction = ASSETS.entrySet().iterator();
        while (assetBytes > ASSET_BUDGET && eviction.hasNext()) {
            Map.Entry<String, Cached> eldest = eviction.next();
            if (eldest.getValue() == cached) continue;
            assetBytes -= weight(eldest.getValue());
            eviction.remove();
        }
        return cached;
    }

    /**
     * Example: a 512x512 asset weighs 512*512*4 = 1,048,576 plus its PNG length, and a 64x64
     * palette weighs 16,384 plus its PNG.
     */
    private static long weight(Cached cached) {
        return cached.pixels.length * 4L + cached.raw.length;
    }

    /**
     * Loads the eye atlas (512x256) and mask (512x512), from texdb or from pinned files. The stamp
     * mixes both files' lengths and modification times. The mask must be opaque gray with each
     * channel equal to 0 or 255. For example 0xFFFFFFFF is kept as 255 and 0xFF808080 is rejected.
     * The mask is stored as one byte per pixel.
     */
    private static HypeFemaleFaceCore.EyeSource eye(HypeFemaleFace.Inputs inputs) throws IOException {
        File atlas = inputs.atlas.getCanonicalFile();
        File mask = inputs.mask.getCanonicalFile();
        long stamp = atlas.length() * 31L + atlas.lastModified() * 17L + mask.length() * 13L
                + mask.lastModified();
        if (eye != null && eyeStamp == stamp) return eye;
        HypeTexdbAssets assets = HypeTexdbAssets.forFile(atlas);
        if (assets != null) {
            int[] atlasPixels = assets.pixels(atlas, ATLAS_PNG, -1, 512, 256);
            int[] maskPixels = assets.pixels(mask, MASK_PNG, -1, 512, 512);
            byte[] maskBytes = new byte[maskPixels.length];
            for (int i = 0; i < maskPixels.length; i++) {
                int value = (maskPixels[i] >>> 16) & 0xff;
                if ((maskPixels[i] >>> 24) != 255 || ((maskPixels[i] >>> 8) & 0xff) != value
                        || (maskPixels[i] & 0xff) != value || (value != 0 && value != 255)) {
                    throw new IOException("Texdb eye mask must stay binary");
                }
                maskBytes[i] = (byte) value;
            }
            eye = new HypeFemaleFaceCore.EyeSource(ATLAS_PNG, atlasPixels, maskBytes);
            eyeStamp = stamp;
            return eye;
        }
        // Raw reads are capped at 1 MiB for the atlas and 128 KiB for the mask.
        byte[] atlasRaw = read(atlas, 1024 * 1024);
        byte[] maskRaw = read(mask, 128 * 1024);
        if (!ATLAS_PNG.equals(HypeFemaleSkinParents.sha256(atlasRaw))) {
            throw new IOException("Guardian atlas PNG pin mismatch");
        }
        if (!MASK_PNG.equals(HypeFemaleSkinParents.sha256(maskRaw))) {
            throw new IOException("support mask PNG pin mismatch");
        }
        int[] atlasPixels = decode(atlasRaw, 512, 256);
        int[] maskPixels = decode(maskRaw, 512, 512);
        byte[] maskBytes = new byte[maskPixels.length];
        for (int i = 0; i < maskPixels.length; i++) {
            int value = (maskPixels[i] >>> 16) & 0xff;
            if ((maskPixels[i] >>> 24) != 255
                    || ((maskPixels[i] >>> 8) & 0xff) != value
                    || (maskPixels[i] & 0xff) != value
                    || (value != 0 && value != 255)) {
                throw new IOException("eye mask not opaque binary gray");
            }
            maskBytes[i] = (byte) value;
        }
        eye = new HypeFemaleFaceCore.EyeSource(ATLAS_PNG, atlasPixels, maskBytes);
        eyeStamp = stamp;
        return eye;
    }

    /**
     * Decoding without density scaling or premultiplied alpha keeps the stored ARGB values intact.
     * The bitmap must match the requested size exactly and is always recycled.
     */
    private static int[] decode(byte[] png, int width, int height) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        options.inPremultiplied = false;
        Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length, options);
        if (bitmap == null) throw new IOException("Captured PNG decode");
        try {
            if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
                throw new IOException("Captured PNG dimensions");
            }
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            return pixels;
        } finally {
            bitmap.recycle();
        }
    }

    /**
     * The length is checked to be 1..maxBytes up front. The running size is checked again while
     * reading, so a file that grows after the length check still cannot exceed the cap.
     */
    private static byte[] read(File file, int maxBytes) throws IOException {
        if (!file.isFile() || file.length() <= 0 || file.length() > maxBytes) {
            throw new IOException("bounded input required: " + file.getName());
        }
        try (FileInputStream input = new FileInputStream(file);
             ByteArrayOutputStream output = new ByteArrayOutputStream((int) file.length())) {
            byte[] buffer = new byte[32768];
            int read;
            while ((read = input.read(buffer)) != -1) {
                if (output.size() + read > maxBytes) throw new IOException("input grew");
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    /**
     * Parsed catalog. slots and slotPalette are parallel lists indexed by native slot, slots maps
     * style id to Style, and palettes maps palette name to an entry whose mode is "palette".
     */
    private static final class Catalog {
        final File pack;
        final long stamp;
        final List<Map<String, Style>> slots = new ArrayList<>();
        final List<String> slotPalette = new ArrayList<>();
        final Map<String, Style> palettes = new HashMap<>();

        Catalog(File pack, long stamp) {
            this.pack = pack;
            this.stamp = stamp;
        }
    }

    private static final class Style {
        final String path;
        final String sha;
        final String mode;
        final long bytes;

        Style(String path, String sha, String mode, long bytes) {
            this.path = path;
            this.sha = sha;
            this.mode = mode;
            this.bytes = bytes;
        }
    }

    /**
     * Cache entry. raw holds either the PNG bytes read from disk or the PNG encoded from texdb
     * pixels. That raw is what the nothing-visible path returns.
     */
    private static final class Cached {
        final long length;
        final long modified;
        final int[] pixels;
        final byte[] raw;

        Cached(long length, long modified, int[] pixels, byte[] raw) {
            this.length = length;
            this.modified = modified;
            this.pixels = pixels;
            this.raw = raw;
        }
    }
}
