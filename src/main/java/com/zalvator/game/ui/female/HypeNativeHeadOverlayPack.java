/*
 * Loads a head-overlay pack folder, checks its catalog JSON and every palette and overlay PNG
 * against the sizes and SHA-256 hashes fixed by a caller-supplied Identity, then composes a
 * 512x512 head texture from a base image and ten per-slot selections. read walks the catalog once.
 * It snapshots each file as an Asset (canonical path, byte count, hash) and builds immutable Group
 * and Entry objects inside a Bundle. Every later Bundle operation rehashes the whole pack and its
 * inputs before and after its work, so a file that changes on disk after read causes an
 * IOException instead of being used. compose writes a temporary file beside the output and renames
 * it into place, while FemaleCapture keeps the base and layer bytes in memory for CPU baking.
 */
package com.zalvator.game.ui.female;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parser, safe-path resolver, verifier, and composer for the experimental
 * native mobile512 head-overlay pack.
 * The caller selects one exact male or female identity before I/O; header
 * metadata cannot choose a rig or retarget a different trusted pack.
 */
public final class HypeNativeHeadOverlayPack {
    /**
     * Private constructor: the class is only used through its static members and nested types.
     */
    private HypeNativeHeadOverlayPack() {
    }

    /**
     * Catalog file name, resolved directly under the canonical pack folder; if it is absent, read
     * returns null instead of failing.
     */
    private static final String CATALOG = "catalog.json";

    /**
     * Expected catalog length for MALE_IDENTITY, compared with the snapshotted file length in
     * read.
     */
    private static final long CATALOG_BYTES = 142265L;
    /**
     * 32 MiB ceiling on Identity.retainedBytes, on the running sum of retained palette and overlay
     * bytes, and on that sum plus the catalog.
     */
    private static final long PACK_LIMIT = 32L * 1024L * 1024L;
    /**
     * Catalog cap of 256 KiB. Identity.catalogBytes must fit under it and the catalog snapshot is
     * hashed with it, so the int cast in readBytes cannot overflow for the catalog.
     */
    private static final int CATALOG_LIMIT = 256 * 1024;
    /**
     * Per-PNG cap of 4 MiB, used for declared overlay sizes, overlay and base snapshots, and the
     * composed output length.
     */
    private static final int IMAGE_LIMIT = 4 * 1024 * 1024;
    /**
     * Separate 32 MiB cap used only when snapshotting the eye atlas.
     */
    private static final int EYE_LIMIT = 32 * 1024 * 1024;
    /**
     * Hex SHA-256 that the male catalog must hash to; used as MALE_IDENTITY.catalogSha.
     */
    private static final String CATALOG_SHA =
            "b9f7f33010ce40161eb81d7629eb0cef68e991adfe64e289126bb0ed01db59bd";

    /**
     * Group keys indexed by native slot 0..9. The catalog group at position slot must carry
     * KEYS[slot], and KEYS.length fixes both the group count and the selection count at ten.
     */
    private static final String[] KEYS = {
            "blemishes", "beard", "eyebrows", "ageing", "makeup",
            "blush", "complexion", "sundamage", "lipstick", "freckles"
    };
    /**
     * Style count per slot, parallel to KEYS: each group's styles array must have exactly this
     * length, and nativeStyle must lie in [0, COUNTS[slot]). The sum is
     * 24+29+34+15+72+7+12+11+10+18 = 232, which is the styleTotal that read requires.
     */
    private static final int[] COUNTS = {
            24, 29, 34, 15, 72, 7, 12, 11, 10, 18
    };

    /** Trusted identity constants used instead of any header gender/family. */
    private static final Identity MALE_IDENTITY = new Identity(
            "male",
            "7cf3323c7caae4e9",
            CATALOG_SHA,
            CATALOG_BYTES,
            "12202e3ca9da6ec66928aa6a72d3622070ee4fbfba50761bd3b4e0612d2ccc23",
            "EXPERIMENTAL_NATIVE_SLOT_MOBILE512_V2",
            17723080L);

    /**
     * The single-argument overload always checks against MALE_IDENTITY, so a female pack can only
     * be read through the two-argument form with a caller-built Identity.
     */
    public static Bundle read(File packFolder) throws IOException {
        return read(packFolder, MALE_IDENTITY);
    }

    /**
     * Reads and verifies the pack against a trusted male/female identity.
     * Returns null when the folder holds no catalog.
     */
    public static Bundle read(File packFolder, Identity identity)
            throws IOException {
        // Every identity check runs before any file is touched, so a malformed Identity fails
        // without I/O.
        require(identity != null, "Missing trusted head profile identity");
        // Because && binds tighter than ||, this accepts exactly the two fixed gender/family pairs
        // and rejects any mixed pair such as male with the female family.
        require("male".equals(identity.gender) && "7cf3323c7caae4e9".equals(
                identity.family) || "female".equals(identity.gender)
                && "900a2b14a118dc93".equals(identity.family),
                "Unsupported head gender/family pair");
        // sha throws unless each value is 64 lowercase hex characters; the return values are
        // discarded because only the check matters.
        sha(identity.catalogSha); sha(identity.sourceSha);
        require(identity.catalogBytes > 0L && identity.catalogBytes <=
                CATALOG_LIMIT && identity.retainedBytes > 0L &&
                identity.retainedBytes <= PACK_LIMIT,
                "Head identity sizes outside limits");
        try {
            // canonical rejects "." or ".." components and symlinked or noncanonical paths; the
            // folder itself may not exist yet.
            File folder = canonical(packFolder);
            // A missing folder passes here so that the missing-catalog case below can return null,
            // but an existing non-directory fails.
            require(!folder.exists() || folder.isDirectory(),
                    "Pack folder is not a directory");
            File catalogFile = canonical(new File(folder, CATALOG));
            // With no catalog the folder is treated as holding no pack, so the caller gets null
            // rather than an exception.
            if (!catalogFile.exists()) return null;
            // Once the catalog exists, the folder must exist as a directory; this repeats the
            // earlier check without its missing-folder allowance.
            require(folder.isDirectory(), "Pack folder is not a directory");
            // The catalog is hashed once here and compared with the identity before any JSON
            // parsing happens.
            Asset catalogAsset = snapshot(catalogFile, CATALOG_LIMIT);
            require(catalogAsset.bytes == identity.catalogBytes &&
                            identity.catalogSha.equals(catalogAsset.sha256),
                    "Unexpected head-overlay catalog size or SHA-256");
            // readBytes rehashes the bytes it actually read against the snapshot, so the parsed
            // text is the hashed content. utf8 throws on malformed bytes instead of substituting
            // characters.
            JSONObject j = new JSONObject(utf8(readBytes(catalogAsset)));
            // integer only accepts Integer or Long values, so a schema written as 1.0 fails as
            // well as any other number.
            require(integer(j, "schema") == 1,
                    "Unsupported head catalog schema");
            // These header fields must equal the Identity values, so the catalog only confirms the
            // gender, family, policy and source hash and cannot choose them.
            expect(j, "gender", identity.gender);
            expect(j, "rigFamily", identity.family);
            expect(j, "compositionPolicy", identity.policy);
            expect(j, "sourceCatalogSha256", identity.sourceSha);
            // j.get throws JSONException when the key is missing, and Boolean.FALSE.equals rejects
            // both true and non-boolean values such as the string "false".
            require(Boolean.FALSE.equals(j.get("runtimeApproved")),
                    "Head pack must remain runtime-unapproved");
            require(Boolean.FALSE.equals(j.get("productionTouched")),
                    "Head pack must not touch production");
            // Checks the declared total now; the sum computed from the actual files is compared
            // with the same identity value after the loop.
            require(longInteger(j, "retainedAssetBytes") ==
                            identity.retainedBytes,
                    "Unexpected retained asset byte count");
            // retained collects every palette and overlay Asset in catalog order, and verifyPack
            // later rehashes each one.
            List<Asset> retained = new ArrayList<>();
            Map<String, Asset> palettes = new HashMap<>();
            JSONObject jp = j.getJSONObject("palettes");
            // Exactly two keys are allowed. Since only "hair" and "makeup" are looked up below,
            // any other pair of names fails at getJSONObject.
            require(jp.length() == 2, "Expected hair and makeup palettes");
            String[] paletteNames = {"hair", "makeup"};
            for (int p = 0; p < paletteNames.length; p++) {
                String name = paletteNames[p];
                // Palettes must be 64x64 PNGs at a fixed path derived from the name, for example
                // hair-palette.png.
                Asset pa = fixedImage(folder, jp.getJSONObject(name),
                        name + "-palette.png", 64);
                palettes.put(name, pa); retained.add(pa);
            }
            JSONArray jg = j.getJSONArray("groups");
            require(jg.length() == KEYS.length,
                    "Expected ten native head groups");
            List<Group> groups = new ArrayList<>();
            List<File> absentBlocked = new ArrayList<>();
            Set<String> ids = new HashSet<>();
            // Counters use Math.addExact, so overflow throws ArithmeticException instead of
            // wrapping.
            int styleTotal = 0, imageTotal = 0, blockedTotal = 0;
            for (int slot = 0; slot < KEYS.length; slot++) {
                JSONObject jgroup = jg.getJSONObject(slot);
                // The array position must equal nativeSlot, so the groups list index always
                // matches the slot number used by selections.
                require(integer(jgroup, "nativeSlot") == slot,
                        "Head groups must be in native slot order");
                expect(jgroup, "key", KEYS[slot]);
                // Mode and palette come from the slot number, not from the catalog; the catalog
                // only has to agree with them.
                String mode = expectedMode(slot);
                String palette = expectedPalette(slot);
                expect(jgroup, "mode", mode);
                // Slots without a palette must store an explicit JSON null. A missing key makes
                // get throw JSONException.
                if (palette == null) {
                    require(jgroup.get("palette") == JSONObject.NULL,
                            "Unexpected group palette");
                } else {
                    expect(jgroup, "palette", palette);
                }
                // allowTint must be the JSON boolean true at slot 4 and false everywhere else;
                // Boolean.equals also rejects non-boolean values.
                require(Boolean.valueOf(slot == 4).equals(
                        jgroup.get("allowTint")),
                        "Only slot 4 may allow optional tint");
                JSONArray jst = jgroup.getJSONArray("styles");
                require(jst.length() == COUNTS[slot],
                        "Unexpected style count for " + KEYS[slot]);
                // Together with the length and range checks, this per-group set makes the
                // nativeStyle values an exact permutation of 0..COUNTS[slot]-1.
                Set<Integer> nativeIndexes = new HashSet<>();
                List<Entry> entries = new ArrayList<>();
                for (int ordinal = 0; ordinal < jst.length(); ordinal++) {
                    JSONObject js = jst.getJSONObject(ordinal);
                    // ids spans all groups, so a style id must be unique across the whole pack,
                    // which keeps each derived overlays/<id>.png path distinct.
                    String id = lowerIdentifier(string(js, "id"));
                    require(ids.add(id), "Duplicate head style id: " + id);
                    int nativeStyle = integer(js, "nativeStyle");
                    require(nativeStyle >= 0 && nativeStyle <
                                    COUNTS[slot] &&
                                    nativeIndexes.add(nativeStyle),
                            "Invalid or duplicate native style");
                    boolean available = bool(js, "available");
                    // Only slot 8, nativeStyle 5 is reserved. Requiring available != reserved
                    // makes that style blocked and every other style available, which matches
                    // blockedTotal == 1.
                    boolean reserved = slot == 8 && nativeStyle == 5;
                    require(available != reserved,
                            "Unexpected available/blocked head style");
                    Asset asset = null; String outputMode = null;
                    // The label is computed before the branch, so blocked entries get a label too.
                    String label = entryLabel(js, nativeStyle);
                    if (available) {
                        outputMode = string(js, "mode");
                        require("authored".equals(outputMode) ||
                                        "detail".equals(outputMode) ||
                                        "tinted".equals(outputMode),
                                "Unknown head entry mode");
                        // An available entry's mode must match its group's mode; the extra clause
                        // accepts "detail" in slot 9.
                        require(mode.equals(outputMode) ||
                                        slot == 9 &&
                                                "detail".equals(outputMode),
                                "Entry mode differs from its native group");
                        // The overlay path is derived from the id and must be a 512x512 PNG; id
                        // "abc" must be listed as overlays/abc.png.
                        asset = fixedImage(folder, js,
                                "overlays/" + id + ".png", 512);
                        // sourcePngSha256 and sourceSize are only format- and range-checked; none
                        // of their values are kept in the Entry.
                        sha(string(js, "sourcePngSha256"));
                        JSONArray jsz = js.getJSONArray("sourceSize");
                        require(jsz.length() == 2,
                                "Invalid source size");
                        for (int z = 0; z < 2; z++) {
                            // jsonInteger rejects fractional numbers, and each of the two
                            // dimensions must lie in 1..4096.
                            long sourceDimension = jsonInteger(
                                    jsz.get(z), "sourceSize");
                            require(sourceDimension > 0L &&
                                            sourceDimension <= 4096L,
                                    "Source dimension outside bounds");
                        }
                        // resamplePolicy must be a nonempty string, but its value is discarded.
                        string(js, "resamplePolicy");
                        retained.add(asset);
                        imageTotal = Math.addExact(imageTotal, 1);
                    } else {
                        // A blocked entry needs a nonempty reason and must carry none of the
                        // fields that describe an image.
                        string(js, "reason");
                        for (String field : new String[] {
                                "path", "sha256", "bytes", "mode"}) {
                            require(!js.has(field),
                                    "Blocked entry must omit " + field);
                        }
                        // The path goes through the same packFile rules as real overlays. It must
                        // not exist now and is remembered so verifyPack can check it is still
                        // absent later.
                        File overlayPath = packFile(folder, "overlays/" +
                                id + ".png");
                        require(!overlayPath.exists(),
                                "Blocked overlay must not have a file");
                        absentBlocked.add(overlayPath);
                        blockedTotal = Math.addExact(blockedTotal, 1);
                    }
                    // Blocked entries stay in the group list with null mode and asset, so they
                    // remain visible while compose and capture reject them.
                    entries.add(new Entry(id, label, nativeStyle, available,
                            outputMode, asset));
                    styleTotal = Math.addExact(styleTotal, 1);
                }
                // The group label is the only group value taken freely from the catalog; allowTint
                // is true only for slot 4.
                groups.add(new Group(slot, KEYS[slot], string(jgroup, "label"),
                        mode, palette, slot == 4, entries));
            }
            // 232 equals the sum of COUNTS, made up of 231 overlay images and one blocked style.
            require(styleTotal == 232 && imageTotal == 231 &&
                            blockedTotal == 1,
                    "Unexpected native head style totals");
            // Sums the 2 palettes and 231 overlays, checking the limit after each addition so an
            // oversized pack fails early.
            long retainedBytes = 0L;
            for (Asset asset : retained) {
                retainedBytes = Math.addExact(retainedBytes, asset.bytes);
                require(retainedBytes <= PACK_LIMIT,
                        "Head assets exceed pack limit");
            }
            // Compares the real file sizes with the identity, which the catalog's
            // retainedAssetBytes was already required to equal.
            require(retainedBytes == identity.retainedBytes,
                    "PNG and palette byte sum differs from retainedAssetBytes");
            // The catalog is added last, so the whole pack on disk must fit in 32 MiB.
            require(Math.addExact(retainedBytes, catalogAsset.bytes) <=
                    PACK_LIMIT, "Head pack exceeds 32 MiB");
            Bundle bundle = new Bundle(folder, catalogAsset, palettes,
                    groups, retained, absentBlocked, identity);
            // verifyPack rehashes every file once more before the Bundle is returned, so a file
            // swapped during parsing is caught here.
            bundle.verifyPack();
            return bundle;
        } catch (JSONException e) {
            throw new IOException("Malformed native head-overlay catalog", e);
        } catch (CharacterCodingException e) {
            throw new IOException("Malformed native head-overlay catalog", e);
        } catch (OutOfMemoryError e) {
            throw new IOException("Insufficient memory reading native head pack", e);
        }
    }

    /** One caller-owned atlas selection. {@code idOrNull == null} is inherit. */
    public static final class Selection {
        /**
         * Must equal the selection's index in the list; checkedSelections enforces the order 0..9.
         */
        public final int slot;
        public final String idOrNull;
        /**
         * Must be finite and in [0, 1]. A value of 0.0 still needs a valid available id but adds
         * no layer.
         */
        public final double opacity;
        /**
         * Palette index from 0 to 63, passed to the composer along with secondary.
         */
        public final int primary;
        public final int secondary;
        /**
         * Only allowed where the group has allowTint (slot 4). It forces "tinted" mode with the
         * makeup palette.
         */
        public final boolean tint;
        public Selection(int slot, String idOrNull, double opacity,
                         int primary, int secondary, boolean tint) {
            this.slot = slot; this.idOrNull = idOrNull; this.opacity = opacity;
            this.primary = primary; this.secondary = secondary; this.tint = tint;
        }
    }

    /** Trusted archive identity for a caller-selected male or female pack. */
    public static final class Identity {
        /**
         * Together with family, this must form one of the two pairs accepted in read.
         */
        public final String gender;
        public final String family;
        /**
         * Must be 64 lowercase hex characters and must equal the snapshotted catalog hash.
         */
        public final String catalogSha;
        /**
         * Must be in (0, CATALOG_LIMIT] and equal the catalog file length.
         */
        public final long catalogBytes;
        public final String sourceSha;
        /**
         * Compared with the catalog's compositionPolicy string.
         */
        public final String policy;
        /**
         * Must be in (0, PACK_LIMIT] and equal both the declared and the computed retained byte
         * totals.
         */
        public final long retainedBytes;

        public Identity(String gender, String family, String catalogSha,
                        long catalogBytes, String sourceSha, String policy,
                        long retainedBytes) {
            this.gender = gender; this.family = family;
            this.catalogSha = catalogSha; this.catalogBytes = catalogBytes;
            this.sourceSha = sourceSha; this.policy = policy;
            this.retainedBytes = retainedBytes;
        }
    }

    /** One immutable native group from the verified bundle. */
    public static final class Group {
        public final int nativeSlot;
        public final String key;
        public final String label;
        public final String mode;
        public final String palette;
        public final boolean allowTint;
        public final List<Entry> styles;
        /**
         * Maps each id to its entry so selections can be resolved. Ids are unique across the pack,
         * so no put overwrites another entry.
         */
        private final Map<String, Entry> byId;

        private Group(int nativeSlot, String key, String label, String mode,
                      String palette, boolean allowTint, List<Entry> styles) {
            this.nativeSlot = nativeSlot; this.key = key; this.label = label;
            this.mode = mode; this.palette = palette; this.allowTint = allowTint;
            // The styles are copied before wrapping, so later changes to the list passed in do not
            // reach the group.
            this.styles = Collections.unmodifiableList(new ArrayList<>(styles));
            Map<String, Entry> indexed = new HashMap<>();
            for (Entry entry : styles) indexed.put(entry.id, entry);
            this.byId = Collections.unmodifiableMap(indexed);
        }
    }

    /** One visible native head entry; blocked entries cannot be selected/baked. */
    public static final class Entry {
        public final String id;
        public final String label;
        public final int nativeStyle;
        public final boolean available;
        /**
         * Null for blocked entries; otherwise one of "authored", "detail" or "tinted".
         */
        private final String mode;
        /**
         * Null for blocked entries; otherwise the overlay snapshot that compose and capture read.
         */
        private final Asset asset;

        private Entry(String id, String label, int nativeStyle,
                      boolean available, String mode, Asset asset) {
            this.id = id; this.label = label; this.nativeStyle = nativeStyle;
            this.available = available; this.mode = mode; this.asset = asset;
        }
    }

    /**
     * Fixed slot-to-mode table: tinted for 1, 2, 5 and 8, authored only for 4, and detail for the
     * rest.
     */
    private static String expectedMode(int slot) {
        if (slot == 1 || slot == 2 || slot == 5 || slot == 8) return "tinted";
        if (slot == 0 || slot == 3 || slot == 6 || slot == 7 || slot == 9) {
            return "detail";
        }
        return "authored";
    }

    /**
     * Gives a palette exactly to the tinted slots (1 and 2 hair, 5 and 8 makeup), so every tinted
     * group has a palette to look up.
     */
    private static String expectedPalette(int slot) {
        if (slot == 1 || slot == 2) return "hair";
        if (slot == 5 || slot == 8) return "makeup";
        return null;
    }

    private static String entryLabel(JSONObject js, int nativeStyle)
            throws IOException, JSONException {
        // A label that is present and non-null must still be a nonempty string, or string throws.
        if (js.has("label") && !js.isNull("label")) return string(js, "label");
        // Generic one-based fallback for entries without a label.
        return "Estilo " + (nativeStyle + 1);
    }

    /**
     * Checks run in this order: listed path, declared size, declared hash, path resolution,
     * snapshot and comparison, raw header, decoder bounds, then a final rehash.
     */
    private static Asset fixedImage(File folder, JSONObject j, String expectedPath,
                                    int limit) throws IOException, JSONException {
        expect(j, "path", expectedPath);
        long declaredBytes = longInteger(j, "bytes");
        require(declaredBytes > 0L && declaredBytes <= IMAGE_LIMIT,
                "Declared PNG size outside bounds");
        String declaredSha = sha(string(j, "sha256"));
        File file = packFile(folder, expectedPath);
        // The snapshot hashes the file at its current length, which must then equal the declared
        // byte count and hash.
        Asset asset = snapshot(file, IMAGE_LIMIT);
        require(asset.bytes == declaredBytes &&
                        declaredSha.equals(asset.sha256),
                "PNG size or SHA-256 mismatch: " + expectedPath);
        // checkPng reads the raw IHDR fields and decodeBounds asks the Android decoder, so both
        // must agree on the square size.
        checkPng(asset.file, limit);
        decodeBounds(asset.file, limit);
        // Rehashes after both reads, confirming the file did not change while its header was
        // inspected.
        asset.verify();
        return asset;
    }

    /**
     * Resolves a pack-relative path under the folder. Once checked, "overlays/x.png" becomes
     * folder/overlays/x.png.
     */
    private static File packFile(File folder, String relativePath)
            throws IOException {
        // Rejects backslashes, colons and absolute paths, so only forward-slash relative paths are
        // accepted.
        require(relativePath != null && !relativePath.isEmpty() &&
                        relativePath.indexOf('\\') < 0 &&
                        relativePath.indexOf(':') < 0 &&
                        !new File(relativePath).isAbsolute(),
                "Invalid pack-relative path");
        // The -1 limit keeps trailing empty components, so "a/" or "a//b" fail along with "." and
        // "..".
        for (String component : relativePath.split("/", -1)) {
            require(!component.isEmpty() && !".".equals(component) &&
                            !"..".equals(component),
                    "Invalid pack path component");
        }
        File candidate = canonical(new File(folder, relativePath));
        // The result must lie strictly inside the folder; the folder itself is rejected.
        require(inside(candidate, folder) && !candidate.equals(folder),
                "Pack path escapes folder");
        return candidate;
    }

    private static Asset snapshot(File file, int limit) throws IOException {
        File canonical = canonical(file);
        // The length is read once. hash then requires the file length and the streamed byte count
        // to both equal it.
        long bytes = canonical.length();
        return new Asset(canonical, bytes, hash(canonical, bytes, limit), limit);
    }

    /**
     * Relative paths are made absolute against the working directory, and every ancestor name is
     * checked, not just the last one.
     */
    private static File canonical(File file) throws IOException {
        require(file != null, "Missing file path");
        File absolute = new File(file.getPath()).getAbsoluteFile();
        for (File current = absolute; current != null;
             current = current.getParentFile()) {
            require(!".".equals(current.getName()) &&
                            !"..".equals(current.getName()),
                    "Traversal components are not allowed");
        }
        // getCanonicalFile resolves symlinks and redundant parts, so any difference from the
        // absolute path, such as a symlinked directory on the way, fails.
        File canonical = absolute.getCanonicalFile();
        require(absolute.equals(canonical),
                "Symlinks or noncanonical paths are not allowed");
        return canonical;
    }

    /**
     * Walks the parent chain comparing File objects. This works because callers pass canonical
     * paths, and a candidate equal to parent counts as inside.
     */
    private static boolean inside(File candidate, File parent) {
        for (File current = candidate; current != null;
             current = current.getParentFile()) {
            if (current.equals(parent)) return true;
        }
        return false;
    }

    private static MessageDigest digest() throws IOException {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("SHA-256 unavailable", e);
        }
    }

    /**
     * Writes two lowercase hex digits per byte, high nibble first; 0xAB becomes "ab".
     */
    private static String hex(byte[] bytes) {
        char[] output = new char[bytes.length * 2];
        char[] digits = "0123456789abcdef".toCharArray();
        for (int index = 0; index < bytes.length; index++) {
            // Masking with 0xFF stops negative bytes from sign-extending before the shift.
            int value = bytes[index] & 0xFF;
            output[index * 2] = digits[value >>> 4];
            output[index * 2 + 1] = digits[value & 0xF];
        }
        return new String(output);
    }

    /**
     * Streams the file through SHA-256, requiring it to be a regular file at a canonical path with
     * exactly expectedBytes bytes, where 0 < expectedBytes <= limit.
     */
    private static String hash(File file, long expectedBytes, int limit)
            throws IOException {
        require(file.equals(canonical(file)) && file.isFile(),
                "Missing regular input: " + file);
        long observed = 0L;
        require(expectedBytes > 0L && expectedBytes <= limit &&
                        file.length() == expectedBytes,
                "Input size outside bounds: " + file.getName());
        MessageDigest digest = digest();
        byte[] buffer = new byte[32 * 1024];
        try (FileInputStream input = new FileInputStream(file)) {
            int read;
            while ((read = input.read(buffer)) != -1) {
                observed += read;
                // Fails as soon as more bytes arrive than expected, so a growing file is never
                // read past the limit.
                require(observed <= expectedBytes && observed <= limit,
                        "Input grew while hashing");
                digest.update(buffer, 0, read);
            }
        }
        // After reading, the count, the current length and the canonical path must all be
        // unchanged.
        require(observed == expectedBytes && file.length() == expectedBytes &&
                        file.equals(canonical(file)),
                "Input changed while hashing");
        return hex(digest.digest());
    }

    /**
     * Verifies the file before and after reading, and also hashes the in-memory bytes, so the
     * returned array matches the snapshot hash exactly.
     */
    private static byte[] readBytes(Asset asset) throws IOException {
        asset.verify();
        ByteArrayOutputStream output =
                new ByteArrayOutputStream((int) asset.bytes);
        try (FileInputStream input = new FileInputStream(asset.file)) {
            byte[] chunk = new byte[8 * 1024];
            int read;
            while ((read = input.read(chunk)) != -1) {
                require((long) output.size() + read <= asset.bytes,
                        "Catalog grew while reading");
                output.write(chunk, 0, read);
            }
        }
        byte[] bytes = output.toByteArray();
        require(bytes.length == asset.bytes &&
                        asset.sha256.equals(hex(digest().digest(bytes))),
                "Catalog changed while reading");
        asset.verify();
        return bytes;
    }

    /**
     * REPORT makes malformed or unmappable input throw CharacterCodingException instead of
     * inserting replacement characters.
     */
    private static String utf8(byte[] bytes) throws CharacterCodingException {
        return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes)).toString();
    }

    /**
     * Copies exactly source.bytes bytes without hashing; compose hashes the copy afterwards.
     */
    private static void copyBytes(Asset source, File output) throws IOException {
        try (FileInputStream input = new FileInputStream(source.file);
             FileOutputStream stream = new FileOutputStream(output)) {
            byte[] buffer = new byte[32 * 1024];
            long observed = 0L;
            int read;
            while ((read = input.read(buffer)) != -1) {
                observed += read;
                require(observed <= source.bytes, "Base grew during copy");
                stream.write(buffer, 0, read);
            }
            require(observed == source.bytes, "Base changed during copy");
            // sync forces the data to storage before the caller renames the temporary file into
            // place.
            stream.getFD().sync();
        }
    }

    /**
     * Checks the first 33 bytes: the 8-byte PNG signature, then the IHDR chunk length and type,
     * width, height, bit depth 8, color type 6 (RGBA), compression 0, filter 0, and interlace 0 or
     * 1.
     */
    private static void checkPng(File file, int dimension) throws IOException {
        byte[] header = new byte[33];
        try (FileInputStream input = new FileInputStream(file)) {
            int offset = 0;
            while (offset < header.length) {
                int read = input.read(header, offset,
                        header.length - offset);
                // Loops over short reads; end of file before 33 bytes makes read return -1 and
                // fails here.
                require(read > 0, "Truncated PNG header: " + file.getName());
                offset += read;
            }
        }
        byte[] signature = {
                (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'
        };
        for (int index = 0; index < signature.length; index++) {
            require(header[index] == signature[index],
                    "Input is not PNG: " + file.getName());
        }
        boolean supported =
                bigEndianInt(header, 8) == 13 && header[12] == 'I' &&
                        header[13] == 'H' && header[14] == 'D' && header[15] == 'R' &&
                        bigEndianInt(header, 16) == dimension &&
                        bigEndianInt(header, 20) == dimension && header[24] == 8 &&
                        header[25] == 6 && header[26] == 0 && header[27] == 0 &&
                        (header[28] == 0 || header[28] == 1);
        require(supported, "Expected " + dimension + 'x' + dimension +
                        " RGBA8 PNG: " + file.getName());
    }

    /**
     * Reads four bytes as an unsigned big-endian int; 00 00 02 00 gives 512.
     */
    private static int bigEndianInt(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xFF) << 24) |
                ((bytes[offset + 1] & 0xFF) << 16) |
                ((bytes[offset + 2] & 0xFF) << 8) |
                (bytes[offset + 3] & 0xFF);
    }

    /**
     * inJustDecodeBounds fills outWidth, outHeight and outMimeType without allocating pixels; if
     * decoding fails the sizes do not match and the check fails.
     */
    private static void decodeBounds(File file, int dimension) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        require(bounds.outWidth == dimension &&
                        bounds.outHeight == dimension &&
                        "image/png".equals(bounds.outMimeType),
                "Undecodable or incorrectly sized PNG: " + file.getName());
    }

    /**
     * Needs a full decode because opacity cannot be seen in the header: every one of the 512x512
     * pixels must have alpha 255.
     */
    private static void requireOpaqueBase(File baseFile) throws IOException {
        decodeBounds(baseFile, 512);
        Bitmap base = null;
        try {
            BitmapFactory.Options decode = new BitmapFactory.Options();
            // Turning off density scaling keeps the decoded bitmap at the file's 512x512 instead
            // of a screen-scaled size.
            decode.inScaled = false;
            decode.inPreferredConfig = Bitmap.Config.ARGB_8888;
            base = BitmapFactory.decodeFile(baseFile.getPath(), decode);
            require(base != null && base.getWidth() == 512 &&
                            base.getHeight() == 512,
                    "Could not decode opaque head base");
            // A single reused 512-int row buffer avoids holding a second full-size copy of the
            // pixels.
            int[] row = new int[512];
            for (int y = 0; y < 512; y++) {
                base.getPixels(row, 0, 512, 0, y, 512, 1);
                for (int x = 0; x < row.length; x++) {
                    require(row[x] >>> 24 == 255,
                            "Head base must be fully opaque");
                }
            }
        } finally {
            // recycle releases the bitmap's pixel memory even when the opacity check throws.
            if (base != null) base.recycle();
        }
    }

    /**
     * Rejects JSON null, numbers, booleans and "". A missing key throws JSONException from get.
     */
    private static String string(JSONObject j, String key)
            throws JSONException, IOException {
        Object value = j.get(key);
        require(value instanceof String && !((String) value).isEmpty(),
                "Expected nonempty string: " + key);
        return (String) value;
    }

    private static void expect(JSONObject j, String key, String expected)
            throws JSONException, IOException {
        require(expected.equals(string(j, key)),
                "Unexpected catalog value: " + key);
    }

    private static boolean bool(JSONObject j, String key)
            throws JSONException, IOException {
        Object value = j.get(key);
        require(value instanceof Boolean, "Expected JSON boolean: " + key);
        return ((Boolean) value).booleanValue();
    }

    /**
     * Accepts only Integer or Long values, so a number parsed as Double, such as 12.0, fails.
     */
    private static long jsonInteger(Object value, String key)
            throws IOException {
        require(value instanceof Integer || value instanceof Long,
                "Expected JSON integer: " + key);
        return ((Number) value).longValue();
    }

    private static long longInteger(JSONObject j, String key)
            throws JSONException, IOException {
        return jsonInteger(j.get(key), key);
    }

    /**
     * Narrows to int only after confirming the long value fits.
     */
    private static int integer(JSONObject j, String key)
            throws JSONException, IOException {
        long value = longInteger(j, key);
        require(value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE,
                "Integer outside range: " + key);
        return (int) value;
    }

    /**
     * Only lowercase letters, digits and underscores are allowed, so an id can never add a slash
     * or dot to the overlays/<id>.png path.
     */
    private static String lowerIdentifier(String value) throws IOException {
        require(value != null && value.matches("[a-z0-9_]+"),
                "Invalid lowercase style id");
        return value;
    }

    /**
     * Requires exactly 64 lowercase hex characters; uppercase hex fails.
     */
    private static String sha(String value) throws IOException {
        require(value.matches("[0-9a-f]{64}"), "Invalid SHA-256");
        return value;
    }

    /**
     * Turns every validation failure into an IOException carrying the given message.
     */
    private static void require(boolean ok, String message) throws IOException {
        if (!ok) throw new IOException(message);
    }

    /**
     * Holds the snapshots from a successful read. Every public operation rechecks them before
     * using any file.
     */
    public static final class Bundle {
        private final Identity identity;
        private final File folder;
        private final Asset catalog;
        private final Map<String, Asset> palettes;
        private final List<Group> groups;
        private final List<Asset> retained;
        /**
         * Blocked overlay paths that must keep not existing for as long as the bundle is used.
         */
        private final List<File> absentBlocked;

        private Bundle(File folder, Asset catalog, Map<String, Asset> palettes,
                       List<Group> groups, List<Asset> retained,
                       List<File> absentBlocked, Identity identity) {
            this.identity = identity;
            this.folder = folder; this.catalog = catalog;
            // Each collection is copied and then wrapped, so the lists read built cannot change
            // the bundle.
            this.palettes = Collections.unmodifiableMap(new HashMap<>(palettes));
            this.groups = Collections.unmodifiableList(new ArrayList<>(groups));
            this.retained = Collections.unmodifiableList(new ArrayList<>(retained));
            this.absentBlocked = Collections.unmodifiableList(
                    new ArrayList<>(absentBlocked));
        }

        /**
         * Snapshot the pinned female texture base and every effective baked
         * head-overlay layer under one verified pack.
         */
        public FemaleCapture captureFemaleBase(File baseFile,
                                               List<Selection> selections)
                throws IOException {
            // Passing null makes captureFemale require the fixed base hash instead of a
            // caller-supplied one.
            return captureFemale(baseFile, null, selections);
        }

        /**
         * Create a female capture only when its current complete skin base
         * equals the expected SHA-256.
         */
        public FemaleCapture captureFemaleSkinBase(File skinFile,
                                                   String expectedSkinSha,
                                                   List<Selection> selections)
                throws IOException {
            // The caller's hash must be 64 lowercase hex characters before any file is read.
            require(expectedSkinSha != null &&
                            expectedSkinSha.matches("[0-9a-f]{64}"),
                    "Female skin base sha required");
            return captureFemale(skinFile, expectedSkinSha, selections);
        }

        private FemaleCapture captureFemale(File baseFile,
                                            String expectedSkinSha,
                                            List<Selection> selections)
                throws IOException {
            // Capture requires a bundle read with one exact female identity: all seven fields must
            // equal fixed values, so a male bundle always fails here.
            require("female".equals(identity.gender) &&
                            "900a2b14a118dc93".equals(identity.family) &&
                            "299128d16de71e0fc0047c1f1f757cb8b6ae4d97bf0c2c04659ac649cb767b13".equals(
                                    identity.catalogSha) &&
                            identity.catalogBytes == 142284L &&
                            identity.retainedBytes == 17723080L &&
                            "12202e3ca9da6ec66928aa6a72d3622070ee4fbfba50761bd3b4e0612d2ccc23".equals(
                                    identity.sourceSha) &&
                            "EXPERIMENTAL_FEMALE_NATIVE_SLOT_MOBILE512_V1".equals(
                                    identity.policy),
                    "Untrusted female capture identity");
            // Selections are checked before the pack is rehashed, so bad input fails without I/O.
            List<Selection> checked = checkedSelections(selections);
            verifyPack();
            Asset base = snapshot(baseFile, IMAGE_LIMIT);
            // With no caller hash the base must match the fixed pin; otherwise it must match the
            // caller's hash.
            require(expectedSkinSha == null
                            ? "70167e82e71c40cd25f68f889d6f985331bf068bc9b2a7da894b6b236b411ce7".
                            equals(base.sha256)
                            : expectedSkinSha.equals(base.sha256),
                    expectedSkinSha == null
                            ? "Female capture base pin" : "Female skin base changed");
            // The base and every chosen layer and palette are read into memory and rehashed, so
            // the capture no longer depends on the files.
            byte[] basePng = readBytes(base);
            List<HypeFaceTextureComposer.CapturedLayer> captured =
                    new ArrayList<>();
            for (int slot = 0; slot < groups.size(); slot++) {
                Selection selection = checked.get(slot);
                // A null id inherits the slot with no layer. A non-null id must still name an
                // available style, even at opacity 0.
                if (selection.idOrNull == null) continue;  // inherited layer
                Group group = groups.get(slot);
                Entry entry = group.byId.get(selection.idOrNull);
                require(entry != null && entry.available && entry.asset != null,
                        "Unknown or blocked female captured style");
                if (selection.opacity == 0.0) continue;
                // Tint overrides both the mode and the palette. Slot 4 with tint uses tinted with
                // makeup; without tint it uses authored with no palette.
                String layerMode = selection.tint ? "tinted" : entry.mode;
                String paletteKey = selection.tint ? "makeup" : group.palette;
                Asset paletteAsset = "tinted".equals(layerMode)
                        ? palettes.get(paletteKey) : null;
                require(!"tinted".equals(layerMode) || paletteAsset != null,
                        "Missing captured palette");
                captured.add(new HypeFaceTextureComposer.CapturedLayer(
                        readBytes(entry.asset),
                        paletteAsset == null ? null : readBytes(paletteAsset),
                        selection.primary, selection.secondary,
                        (float) selection.opacity, layerMode));
            }
            // Rehashes the pack and base after all in-memory reads, confirming nothing changed in
            // between.
            verifyInputs(base, null);
            // pinnedBase is true only when the fixed base hash, not a caller hash, was checked.
            return new FemaleCapture(this, base, basePng, captured,
                    expectedSkinSha == null);
        }

        public List<Group> groups() { return groups; }

        /** Enforce the complete caller-owned ordered native slot contract. */
        public void validateSelections(List<Selection> selections)
                throws IOException {
            // Runs the same selection checks as compose and capture without reading files, turning
            // memory exhaustion into IOException.
            try {
                checkedSelections(selections);
            } catch (OutOfMemoryError e) {
                throw new IOException(
                        "Insufficient memory checking head selections", e);
            }
        }

        private List<Selection> checkedSelections(List<Selection> selections)
                throws IOException {
            require(selections != null, "Selections must not be null");
            // The list is copied so later caller changes cannot affect the checked result, and it
            // must have exactly ten elements.
            List<Selection> checked = new ArrayList<>(selections);
            require(checked.size() == KEYS.length,
                    "Expected exactly ten selections");
            for (int index = 0; index < KEYS.length; index++) {
                Selection selection = checked.get(index);
                require(selection != null, "Null selection");
                // Requiring slot == index makes the list order the slot order and makes each slot
                // unique.
                require(selection.slot == index,
                        "Selections must contain unique slots ordered 0 through 9");
                require(!Double.isNaN(selection.opacity) && !Double.isInfinite(selection.opacity) &&
                                selection.opacity >= 0.0 && selection.opacity <= 1.0,
                        "Opacity must be finite and in [0, 1]");
                require(selection.primary >= 0 && selection.primary <= 63 &&
                                selection.secondary >= 0 && selection.secondary <= 63,
                        "Palette colors must be in [0, 63]");
                // allowTint is true only for slot 4, so tint is rejected in every other slot.
                require(!selection.tint || groups.get(index).allowTint,
                        "Optional tint is allowed only for slot 4");
                // Only the id's format is checked here; whether it exists and is available is
                // checked in compose and capture.
                if (selection.idOrNull != null) lowerIdentifier(selection.idOrNull);
            }
            return checked;
        }

        public void compose(File base, List<Selection> selections, File eye,
                            int eyeUVIndex, File output) throws IOException {
            // Composes with no base hash pin; only the checks inside composePinnedBase apply.
            composePinnedBase(base, selections, eye, eyeUVIndex, output, null);
        }

        /**
         * Compose the head texture; when {@code expectedBaseSha256} is given,
         * the base must match that SHA-256 exactly.
         */
        public void composePinnedBase(File base, List<Selection> selections,
                                      File eye, int eyeUVIndex, File output,
                                      String expectedBaseSha256)
                throws IOException {
            try {
                List<Selection> checked = checkedSelections(selections);
                // -1 means no eyes are drawn, and any nonnegative index requires an eye atlas.
                require(eyeUVIndex >= -1, "Eye index must be -1 or nonnegative");
                verifyPack();
                Asset baseAsset = snapshot(base, IMAGE_LIMIT);
                if (expectedBaseSha256 != null) {
                    require(sha(expectedBaseSha256).equals(baseAsset.sha256),
                            "Head base differs from explicit application pin");
                }
                // The eye path is made canonical even when unused, so checkedOutput can still stop
                // the output from overwriting it.
                File canonicalEye = eye == null ? null : canonical(eye);
                Asset eyeAsset = null;
                if (eyeUVIndex >= 0) {
                    require(canonicalEye != null,
                            "Eye atlas required for selected eyes");
                    eyeAsset = snapshot(canonicalEye, EYE_LIMIT);
                }
                // The output path is checked before any work, and checked again just before the
                // rename.
                File commitPath = checkedOutput(output, baseAsset.file, canonicalEye);
                List<HypeFaceTextureComposer.Layer> layers = new ArrayList<>();
                for (int slot = 0; slot < groups.size(); slot++) {
                    Group group = groups.get(slot);
                    Selection selection = checked.get(slot);
                    // A null id inherits the slot with no layer; a named id must resolve in this
                    // slot's own group.
                    if (selection.idOrNull == null) continue;
                    Entry entry = group.byId.get(selection.idOrNull);
                    require(entry != null, "Unresolved head-overlay id for slot " +
                            slot + ": " + selection.idOrNull);
                    require(entry.available && entry.asset != null,
                            "Unavailable head-overlay id: " + entry.id);
                    // A zero-opacity selection is skipped only after its id has been resolved and
                    // confirmed available.
                    if (selection.opacity == 0.0) continue;
                    String mode = selection.tint ? "tinted" : entry.mode;
                    String paletteKey = selection.tint ? "makeup" : group.palette;
                    Asset palette = "tinted".equals(mode)
                            ? palettes.get(paletteKey) : null;
                    require(!"tinted".equals(mode) || palette != null,
                            "Missing tint palette for slot " + slot);
                    // Layers refer to the snapshotted files by path, so the composer reads the
                    // same files whose hashes were just verified.
                    layers.add(new HypeFaceTextureComposer.Layer(
                            entry.asset.file,
                            palette == null ? null : palette.file,
                            selection.primary, selection.secondary,
                            (float) selection.opacity, mode));
                }
                // Rehashes before and after the header and opacity checks, so the decoded base
                // matches its snapshot both times.
                verifyInputs(baseAsset, eyeAsset);
                checkPng(baseAsset.file, 512);
                requireOpaqueBase(baseAsset.file);
                verifyInputs(baseAsset, eyeAsset);
                // The temporary file is created in the output's own directory, so the final
                // renameTo stays within one directory.
                File temporary = File.createTempFile(".hype-head-", ".png",
                        commitPath.getParentFile());
                try {
                    // With no layers and no eyes the base bytes are copied unchanged instead of
                    // being recomposed.
                    boolean unmodified = layers.isEmpty() && eyeUVIndex == -1;
                    if (unmodified) {
                        copyBytes(baseAsset, temporary);
                    } else {
                        HypeFaceTextureComposer.composeHeadPreservingRGBA(
                                baseAsset.file, layers,
                                eyeAsset == null ? null : eyeAsset.file, eyeUVIndex,
                                temporary);
                    }
                    // Composed output must be a nonempty file no larger than 4 MiB and a 512x512
                    // RGBA PNG.
                    require(temporary.isFile() && temporary.length() > 0L &&
                                    temporary.length() <= IMAGE_LIMIT,
                            "Invalid composed head output size");
                    checkPng(temporary, 512); decodeBounds(temporary, 512);
                    if (unmodified) {
                        // A plain copy must hash exactly like the base, which catches any change
                        // during the copy.
                        require(baseAsset.sha256.equals(hash(temporary,
                                        baseAsset.bytes, baseAsset.limit)),
                                "Unmodified head output differs from base bytes");
                    }
                    verifyInputs(baseAsset, eyeAsset);
                    // Recomputing the checked output path confirms that, for example, a symlink
                    // added during composition has not moved the target.
                    require(commitPath.equals(checkedOutput(output, baseAsset.file,
                                    canonicalEye)),
                            "Output path changed during composition");
                    // renameTo reports failure by returning false, which is turned into an
                    // exception here.
                    require(temporary.renameTo(commitPath),
                            "Could not atomically commit head texture");
                } finally {
                    // After a successful rename the temporary path no longer exists, so this
                    // delete only removes leftovers after a failure.
                    if (temporary != null) temporary.delete();
                }
            } catch (OutOfMemoryError e) {
                throw new IOException("Insufficient memory composing head overlays", e);
            }
        }

        /**
         * Every call rehashes the whole pack as well as the base and, if given, the eye atlas.
         */
        private void verifyInputs(Asset base, Asset eye) throws IOException {
            verifyPack();
            base.verify();
            if (eye != null) eye.verify();
        }

        /**
         * The folder must still be a canonical directory, every hashed file must match its
         * snapshot, and every blocked overlay path must still be absent.
         */
        private void verifyPack() throws IOException {
            require(folder.equals(canonical(folder)) && folder.isDirectory(),
                    "Pack folder changed");
            catalog.verify();
            for (Asset asset : retained) asset.verify();
            for (File absent : absentBlocked) {
                require(absent.equals(canonical(absent)) && !absent.exists(),
                        "Blocked overlay must not have a file");
            }
        }

        /**
         * The output must be canonical, its parent must already exist, and it must not be a
         * directory, sit inside the pack, or equal the base or eye file.
         */
        private File checkedOutput(File requested, File base, File eye)
                throws IOException {
            File out = canonical(requested);
            require(out.getParentFile() != null && out.getParentFile().isDirectory(),
                    "Output parent must already exist");
            require(!out.exists() || out.isFile(), "Output is not a regular file");
            require(!inside(out, folder),
                    "Output must not be inside the head pack");
            require(!out.equals(base) && !out.equals(eye),
                    "Output must not overwrite base or eye inputs");
            return out;
        }
    }

    /**
     * Immutable female head base plus every effective caller-owned
     * head-overlay layer in native slot order; {@link #composeRgba()}
     * bakes them on the CPU.
     */
    public static final class FemaleCapture {
        /**
         * The bundle that made this capture; stillCurrent rehashes its pack.
         */
        private final Bundle owner;
        private final Asset base;
        private final byte[] basePng;
        private final List<HypeFaceTextureComposer.CapturedLayer> layers;
        private final boolean pinnedBase;

        private FemaleCapture(Bundle owner, Asset base, byte[] basePng,
                              List<HypeFaceTextureComposer.CapturedLayer> layers,
                              boolean pinnedBase) {
            this.owner = owner;
            this.base = base;
            // Cloned here and in exactBasePng, so neither the caller's array nor a returned copy
            // can change the stored bytes.
            this.basePng = basePng.clone();
            this.layers = Collections.unmodifiableList(new ArrayList<>(layers));
            this.pinnedBase = pinnedBase;
        }

        /**
         * Rehashes the pack and the base file against their snapshots; the captured layer bytes
         * are already in memory.
         */
        public void stillCurrent() throws IOException {
            owner.verifyPack();
            base.verify();
        }

        public boolean pinnedBase() { return pinnedBase; }
        public boolean effectiveLayersEmpty() { return layers.isEmpty(); }
        public byte[] exactBasePng() { return basePng.clone(); }
        /**
         * Compares the candidate's canonical path with the base snapshot's path, not file
         * contents.
         */
        public boolean aliasesBase(File candidate) throws IOException {
            File canonical = candidate.getCanonicalFile();
            return base.file.equals(canonical);
        }
        /**
         * Passes the in-memory base and layers, in slot order, to the composer.
         */
        public byte[] composeRgba() throws IOException {
            return HypeFaceTextureComposer.composeCapturedRgba(
                    basePng, layers);
        }
    }

    /**
     * A snapshot of one file taken at read or compose time: canonical path, length, SHA-256 hex,
     * and the size limit used.
     */
    private static final class Asset {
        final File file;
        final long bytes;
        final String sha256;
        final int limit;
        Asset(File file, long bytes, String sha256, int limit) {
            this.file = file; this.bytes = bytes; this.sha256 = sha256; this.limit = limit;
        }
        /**
         * The file must still be at its canonical path and must hash, at the same length and
         * limit, to the stored value.
         */
        void verify() throws IOException {
            require(file.equals(canonical(file)),
                    "Input path changed: " + file);
            require(sha256.equals(hash(file, bytes, limit)),
                    "Input checksum changed: " + file.getName());
        }
    }
}
