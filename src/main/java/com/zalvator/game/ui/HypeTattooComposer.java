/*
 * Loads a tattoo pack folder whose catalog.json must hash to one of a fixed set of Identity
 * records. It checks every declared asset's size and SHA-256 and turns the head and body chart
 * files into per-cell skin masks. Bundle.compose expands each Selection, turning designs into
 * fragments, then render walks the chart cells for each layer in list order. For each cell it maps
 * the cell into the tattoo's local square through place, samples the ink bilinearly and blends it
 * with over into a premultiplied double buffer. encodeAccumulated then un-premultiplies that
 * buffer into a straight-alpha PNG capped at MAX_OUTPUT bytes. File access goes through child,
 * sharedObject and readBounded, which pin paths to their canonical form and exact lengths; the
 * only shared mutable state is the static WHITE_TATTOO_MASKS cache.
 */
package com.zalvator.game.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * CPU placement and ordered layered compositing of tattoo ink onto the head
 * and body charts of a verified tattoo bundle.
 */
public final class HypeTattooComposer {
    /**
     * read rejects the pack unless the catalog's placementPolicy and blendPolicy equal these
     * strings exactly.
     */
    public static final String PLACEMENT = "EXPERIMENTAL_CENTER_DEGREES_V1";
    public static final String BLEND = "EXPERIMENTAL_STRAIGHT_ALPHA_OVER_ENCODED_BYTES_V1";
    public static final String INK_POLICY = "white-mask-black-v2-leg-skin";
    /**
     * Expected SHA-256 of catalog.json for MALE_IDENTITY; BODY_ATLAS_SHA is the hash
     * verifyBodyAtlas demands of the body atlas file for all three male identities.
     */
    public static final String CATALOG_SHA =
            "a49501540b6fcbe1713f92bfde29a809696552a2ce9436a80d69b352f4884702";
    public static final String BODY_ATLAS_SHA =
            "053653457129b25d2bad27fe4c9027ea21eb10721300412da2cb4bb0c6f27ece";

    /**
     * Compared with the catalog's rigFamily string; familyBits in each identity holds the same hex
     * digits as a long, which is compared with the body chart header.
     */
    private static final String FAMILY = "7cf3323c7caae4e9";
    /**
     * These three hashes must equal the 32-byte hashes stored in the chart headers: the head chart
     * at offset 56, and the body chart at offsets 68 and 100.
     */
    private static final String HEAD_PART_SHA =
            "1f2f10bd0fb5da9d942bed8cb6f314b1f8888cb6bd6a6fa6561a069af119c955";
    private static final String SOURCE_BODY_PART_SHA =
            "458ac946e5c9340de79280ab7da8d6b6807d0ff0ec4e373db06d0a2610f207c9";
    private static final String SOURCE_BODY_PNG_SHA =
            "473521942602e1418df42ba5306b6a39908f533ae442670a44494fa6fb3d3559";
    /**
     * MAX_JSON caps the catalog read, MAX_ASSET caps one asset and any PNG passed to decode, and
     * MAX_ASSETS caps the running sum of the catalog length plus all declared asset sizes.
     */
    private static final int MAX_JSON = 2_000_000;
    private static final int MAX_ASSET = 20_000_000;
    private static final int MAX_ASSETS = 80_000_000;
    private static final int MAX_OUTPUT = 5_000_000;
    /**
     * Checked against the number of selections before design expansion, so one design selection
     * can still yield more layers than this.
     */
    private static final int MAX_LAYERS = 128;
    /**
     * decode compares the first eight bytes of every PNG against this array.
     */
    private static final byte[] PNG_SIGNATURE = {
            (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'
    };
    /**
     * Maps a texture SHA-256 to whether every visible pixel of that texture is pure white.
     * tattooInkRaster fills it lazily while holding the map's own lock. Nothing clears it, so it
     * grows with the number of distinct textures rendered in the process.
     */
    private static final Map<String, Boolean> WHITE_TATTOO_MASKS =
            new java.util.HashMap<>();
    /**
     * Holds the expected inventory for one accepted catalog. read picks an identity by catalogSha,
     * then requires totalBytes, assets, items, textures and the per-zone item counts to match the
     * catalog. It also compares headHap, bodyHap, bodyPng and familyBits with the chart headers.
     */
    public static final class Identity {
        final String gender;
        final String family;
        final long familyBits;
        final String catalogSha;
        final long totalBytes;
        final int assets;
        final int items;
        final int textures;
        /**
         * Item counts for zones 0 to 3, indexed by zone number.
         */
        final int[] zones;
        final String headHap;
        final String bodyHap;
        final String bodyPng;
        final String atlasSha;
        /**
         * Exact byte length of the body atlas file; verifyBodyAtlas also passes it to readBounded
         * as the read limit.
         */
        final int atlasBytes;

        public Identity(String gender, String family, long familyBits, String catalogSha,
                long totalBytes, int assets, int items, int textures, int[] zones,
                String headHap, String bodyHap, String bodyPng,
                String atlasSha, int atlasBytes) {
            // Only structure is checked here. The strings are not validated, so a bad hash
            // surfaces only as a mismatch during read, chart or verifyBodyAtlas.
            if (zones == null || zones.length != 4 || atlasBytes < 32
                    || totalBytes < 1L) {
                throw new IllegalArgumentException("Invalid trusted tattoo identity");
            }
            this.gender = gender;
            this.family = family;
            this.familyBits = familyBits;
            this.catalogSha = catalogSha;
            this.totalBytes = totalBytes;
            this.assets = assets;
            this.items = items;
            this.textures = textures;
            // Cloned so that later changes to the caller's array cannot alter the expected zone
            // counts.
            this.zones = zones.clone();
            this.headHap = headHap;
            this.bodyHap = bodyHap;
            this.bodyPng = bodyPng;
            this.atlasSha = atlasSha;
            this.atlasBytes = atlasBytes;
        }

    }

    /**
     * The three accepted male catalogs share the family, chart and atlas values and differ only in
     * catalog hash, inventory totals and zone counts. read(folder) tries them in MALE_IDENTITIES
     * order and takes the first whose catalogSha matches.
     */
    private static final Identity MALE_IDENTITY = new Identity("male", FAMILY,
            0x7cf3323c7caae4e9L, CATALOG_SHA, 61_085_331L, 447, 443, 443,
            new int[] {232, 48, 83, 80}, HEAD_PART_SHA, SOURCE_BODY_PART_SHA,
            SOURCE_BODY_PNG_SHA, BODY_ATLAS_SHA, 258_964);
    private static final Identity MALE_IDENTITY_480007 = new Identity("male", FAMILY,
            0x7cf3323c7caae4e9L,
            "012a1e889356e3803d202d1796c1c83033730c16a0c80d98b5a02f5f8d4fd3bd",
            63_380_612L, 493, 489, 489, new int[] {247, 57, 94, 91},
            HEAD_PART_SHA, SOURCE_BODY_PART_SHA, SOURCE_BODY_PNG_SHA,
            BODY_ATLAS_SHA, 258_964);
    private static final Identity MALE_IDENTITY_540 = new Identity("male", FAMILY,
            0x7cf3323c7caae4e9L,
            "1d6f05d895a8aa83ed1e7b6a03ceae7fd2377fed66b70b2935fe7322547f44f2",
            22_927_918L, 302, 298, 298, new int[] {173, 48, 38, 39},
            HEAD_PART_SHA, SOURCE_BODY_PART_SHA, SOURCE_BODY_PNG_SHA,
            BODY_ATLAS_SHA, 258_964);
    private static final Identity[] MALE_IDENTITIES = new Identity[] {
            MALE_IDENTITY, MALE_IDENTITY_480007, MALE_IDENTITY_540
    };

    /**
     * One manifest entry: a relative name, an exact byte length and a lowercase hex SHA-256. load
     * requires file content to match the length and hash before it returns any bytes.
     */
    private static final class Asset {
        final String name;
        final int bytes;
        final String sha;

        Asset(String name, int bytes, String sha) {
            this.name = name;
            this.bytes = bytes;
            this.sha = sha;
        }
    }

    /** An opacity-only immutable selection in draw order (last is front). */
    public static final class Selection {
        public final String id;
        public final double opacity;

        /**
         * Accepts only 24 lowercase hex digits and a finite opacity from 0 to 1. Opacity 0 passes
         * here, but stamp skips that layer.
         */
        public Selection(String id, double opacity) {
            if (id == null || !id.matches("[0-9a-f]{24}") || !unit(opacity)) {
                throw new IllegalArgumentException("Invalid tattoo selection");
            }
            this.id = id;
            this.opacity = opacity;
        }
    }

    /** Small user-facing list entry; placement vectors never leave parsing. */
    public static final class ListEntry {
        public final String id;
        public final int zone;
        /**
         * For catalog items, a 1-based running count within the zone. Design entries copy the
         * number of their first fragment, and belly entries use their own index in the belly list.
         */
        public final int labelNumber;
        public final String label;
        /**
         * read sets this on every item that belongs to a multi-fragment design; it stays false for
         * the design entry itself and for all other items.
         */
        boolean studioFragment;

        ListEntry(String id, int zone, int labelNumber, String label) {
            this.id = id;
            this.zone = zone;
            this.labelNumber = labelNumber;
            this.label = label;
        }
    }

    /**
     * Read-only de-duplicated texture root and optional content-addressed object
     * root.
     */
    public static final class Shared {
        final File textureRoot;
        final File objectRoot;

        public Shared(File textureRoot, File objectRoot) {
            this.textureRoot = textureRoot;
            this.objectRoot = objectRoot;
        }

        /**
         * Names under textures/ are looked up by name in textureRoot. Every other asset is looked
         * up by its SHA-256 in objectRoot, trying .bin before .png. A missing root directory or no
         * match returns null instead of failing, so callers fall back to the in-pack path.
         */
        File resolve(Asset asset) throws IOException {
            if (asset.name.startsWith("textures/")) {
                return textureRoot == null || !textureRoot.isDirectory()
                        ? null : child(textureRoot.getCanonicalFile(), asset.name);
            }
            if (objectRoot == null || !objectRoot.isDirectory()) return null;
            File root = objectRoot.getCanonicalFile();
            for (String suffix : new String[] {".bin", ".png"}) {
                File candidate = sharedObject(root, asset.sha + suffix);
                // A candidate is accepted when it is a regular file or when
                // HypeTexdbAssets.contains returns true for it.
                if (candidate.isFile() || HypeTexdbAssets.contains(candidate)) {
                    return candidate;
                }
            }
            return null;
        }
    }

    /**
     * A successful read yields this: unmodifiable manifest maps, the user-facing list, both parsed
     * charts and an optional verified body atlas file. withBodyAtlas returns a copy rather than
     * changing the bundle, and compose is synchronized on the instance.
     */
    public static final class Bundle {
        private final File folder;
        private final Shared shared;
        private final Identity identity;
        private final Map<String, Asset> assets;
        private final Map<String, Item> items;
        /**
         * Maps a design id to its fragment item ids in catalog order; read rejects any design id
         * that collides with an item id.
         */
        private final Map<String, List<String>> designs;
        /**
         * Catalog items in catalog order, with each design entry inserted just before its first
         * fragment, followed by male belly entries and then whatever HypeLegTattoos.entries
         * returns.
         */
        private final List<ListEntry> entries;
        private final Chart head;
        private final Chart body;
        private final File bodyAtlas;

        private Bundle(File folder, Map<String, Asset> assets, Map<String, Item> items,
                List<ListEntry> entries, Map<String, List<String>> designs,
                Chart head, Chart body, File bodyAtlas, Identity identity,
                Shared shared) {
            this.folder = folder;
            this.shared = shared;
            this.identity = identity;
            this.assets = assets;
            this.items = items;
            this.designs = designs;
            this.entries = entries;
            this.head = head;
            this.body = body;
            this.bodyAtlas = bodyAtlas;
        }

        public List<ListEntry> entries() { return entries; }

        /** Requires an exact, symlink-rejecting body atlas part. */
        public Bundle withBodyAtlas(File file) throws IOException {
            need(file != null, "Missing body atlas");
            File root = file.getAbsoluteFile();
            File atlas = file.getCanonicalFile();
            need(root.equals(atlas), "Noncanonical body atlas path");
            verifyBodyAtlas(atlas, identity);
            return new Bundle(folder, assets, items, entries, designs,
                    head, body, atlas, identity, shared);
        }

        public boolean hasBodyAtlas() { return bodyAtlas != null; }

        /** Body ink verifies the body atlas both before and after rendering. */
        public synchronized Result compose(List<Selection> selections) throws IOException {
            List<Selection> expanded = checked(selections);
            boolean bodyInk = false;
            for (Selection selection : expanded) {
                // items.get never returns null here, because checked keeps only ids present in
                // items, and design members are item ids.
                if (items.get(selection.id).zone != 1) { bodyInk = true; break; }
            }
            if (bodyInk) {
                need(bodyAtlas != null,
                        "Body ink requires a verified body atlas");
                verifyBodyAtlas(bodyAtlas, identity);
            }
            Part headPart = render(this, head, expanded);
            Part bodyPart = render(this, body, expanded);
            if (bodyInk) verifyBodyAtlas(bodyAtlas, identity);
            return new Result(headPart, bodyPart, identity);
        }

        /**
         * Expands designs into their fragments and keeps draw order. Any item id not backed by a
         * design becomes a one-element list. The input size is checked before expansion, and a
         * null list fails the same check.
         */
        private List<Selection> checked(List<Selection> input) throws IOException {
            need(input != null && input.size() <= MAX_LAYERS,
                    "Expected at most 128 tattoo layers");
            Map<String, Selection> expanded = new LinkedHashMap<>();
            Set<String> exactSelections = new HashSet<>();
            for (Selection selection : input) {
                // exactSelections compares raw ids, so selecting a design and also one of its
                // fragments is allowed; only repeating the very same id fails.
                need(selection != null && unit(selection.opacity)
                        && exactSelections.add(selection.id),
                        "Duplicate, null or invalid tattoo selection");
                List<String> members = designs.get(selection.id);
                if (members == null) {
                    // Ids that are neither designs nor catalog items are skipped silently instead
                    // of failing the call.
                    if (!items.containsKey(selection.id)) continue;
                    members = Collections.singletonList(selection.id);
                }
                for (String id : members) {
                    Selection old = expanded.get(id);
                    // When expanded ids overlap, the highest opacity wins and the layer keeps the
                    // position where it first appeared, because LinkedHashMap keeps insertion
                    // order when a key is put again. Example: design D at 0.5 with fragments A and
                    // B, then A at 0.8, gives [A 0.8, B 0.5].
                    if (old == null || old.opacity < selection.opacity) {
                        expanded.put(id, new Selection(id, selection.opacity));
                    }
                }
            }
            return new ArrayList<>(expanded.values());
        }

        /**
         * Returns pixel receipts for the two spec PNGs first, then one receipt for each expanded
         * layer's texture, tagged with its id and opacity. Every input is read through load, so
         * each one is hash-checked again.
         */
        JSONArray probeInputs(List<Selection> selections) throws IOException, JSONException {
            List<Selection> expanded = checked(selections);
            JSONArray out = new JSONArray();
            for (String asset : new String[] {"head-spec.png", "body-spec.png"}) {
                JSONObject item = pixelReceipt(load(folder, shared, assets.get(asset)));
                out.put(item.put("asset", asset));
            }
            for (Selection selection : expanded) {
                Item item = items.get(selection.id);
                out.put(pixelReceipt(load(folder, shared, assets.get(item.texture)))
                        .put("id", selection.id)
                        .put("opacity", selection.opacity));
            }
            return out;
        }
    }

    public static final class Result {
        /** Straight-alpha 512-square transparent PNG; null means no head ink. */
        public final byte[] headInkPNG512;
        /** Straight-alpha 1024-square transparent PNG; null means no body ink. */
        public final byte[] bodyInkPNG1024;
        /**
         * True exactly when a body PNG exists. The atlas hash is then the value compose verified
         * before and after rendering.
         */
        public final boolean requiresVerifiedBodyAtlas;
        public final String requiredBodyAtlasSha256;
        /**
         * For each layer, the number of cells where a nonzero-alpha sample landed on a cell that
         * earlier layers had already inked, summed over all layers of the chart.
         */
        public final long headOverlapSamples;
        public final long bodyOverlapSamples;

        private Result(Part head, Part body, Identity identity) {
            headInkPNG512 = head.png;
            bodyInkPNG1024 = body.png;
            requiresVerifiedBodyAtlas = body.png != null;
            requiredBodyAtlasSha256 = body.png == null ? null : identity.atlasSha;
            headOverlapSamples = head.overlap;
            bodyOverlapSamples = body.overlap;
        }
    }

    /** Decoded ARGB8888 pixels without Android bitmap state. */
    static final class Raster {
        final int width;
        final int height;
        final int[] argb;

        Raster(int width, int height, int[] argb) {
            this.width = width;
            this.height = height;
            this.argb = argb;
        }
    }

    /**
     * Placement of one tattoo in its zone's 0..1 coordinate space: a center (px, py), a signed
     * scale where a negative value mirrors, and a rotation cached as cosine and sine so that place
     * does no trigonometry per cell.
     */
    private static final class Item {
        final int zone;
        final double px;
        final double py;
        final double sx;
        final double sy;
        final double cos;
        final double sin;
        final String texture;

        Item(int zone, double px, double py, double sx, double sy,
                double degrees, String texture) throws IOException {
            this.zone = zone;
            this.px = px;
            this.py = py;
            this.sx = sx;
            this.sy = sy;
            double radians = Math.toRadians(degrees);
            cos = Math.cos(radians);
            sin = Math.sin(radians);
            // A nonfinite rotation would make every placement NaN, and inside would reject every
            // cell; this fails early instead.
            need(finite(cos) && finite(sin), "Nonfinite rotation");
            this.texture = texture;
        }
    }

    /**
     * Keeps the whole chart file. After the header come size*size row-major cells of 9 bytes each,
     * and skin marks the cells whose SpecSampler blue passed the threshold.
     */
    private static final class Chart {
        final byte[] bytes;
        final boolean head;
        final int size;
        final int header;
        final boolean[] skin;

        Chart(byte[] bytes, boolean head) {
            this.bytes = bytes;
            this.head = head;
            size = head ? 512 : 1024;
            header = head ? 88 : 132;
            skin = new boolean[size * size];
        }
    }

    /**
     * png is null when nothing was inked on this chart; overlap is counted either way.
     */
    private static final class Part {
        final byte[] png;
        final long overlap;

        Part(byte[] png, long overlap) {
            this.png = png;
            this.overlap = overlap;
        }
    }

    /**
     * Collects compressed PNG bytes in memory and throws IOException before the total would exceed
     * MAX_OUTPUT, so a large encode fails instead of growing without bound.
     */
    private static final class LimitedOutput extends OutputStream {
        final ByteArrayOutputStream bytes;

        LimitedOutput(int expected) {
            bytes = new ByteArrayOutputStream(expected);
        }

        @Override
        public void write(int value) throws IOException {
            // Refuses once MAX_OUTPUT bytes are held, so single-byte writes also stop at the
            // limit.
            need(bytes.size() < MAX_OUTPUT, "Tattoo output exceeds limit");
            bytes.write(value);
        }

        @Override
        public void write(byte[] value, int offset, int length) throws IOException {
            // Checks the length against the room left before copying, so an oversized block fails
            // without partial growth.
            need(length >= 0 && length <= MAX_OUTPUT - bytes.size(),
                    "Tattoo output exceeds limit");
            bytes.write(value, offset, length);
        }
    }

    private HypeTattooComposer() { }

    /**
     * Tries all three male identities. Like the other overloads, it returns null when the folder
     * or catalog.json does not exist.
     */
    public static Bundle read(File folder) throws IOException, JSONException {
        return read(folder, MALE_IDENTITIES, null);
    }

    public static Bundle read(File folder, Identity identity)
            throws IOException, JSONException {
        return read(folder, identity, null);
    }

    public static Bundle read(File folder, Identity identity, Shared shared)
            throws IOException, JSONException {
        need(identity != null, "Missing trusted tattoo identity");
        return read(folder, new Identity[] {identity}, shared);
    }

    /**
     * Returns null only when the folder or its catalog.json is absent. Any pack that exists and
     * fails a check throws IOException, and every failing check goes through need.
     */
    public static Bundle read(File folder, Identity[] identities, Shared shared)
            throws IOException, JSONException {
        need(identities != null && identities.length > 0,
                "Missing trusted tattoo identity");
        need(folder != null, "Missing pack folder argument");
        if (!folder.exists()) return null;
        need(folder.isDirectory(), "Pack is not a directory");
        // The folder is made canonical before any child lookup, so child compares paths against a
        // fully resolved parent.
        folder = folder.getCanonicalFile();
        File catalogFile = child(folder, "catalog.json");
        if (!catalogFile.exists()) return null;
        byte[] catalogBytes = readBounded(catalogFile, MAX_JSON);
        // The identity is chosen by the catalog's SHA-256 alone; the catalog's declared counts and
        // policies are then checked against that identity.
        String catalogSha = hash(catalogBytes);
        Identity trusted = null;
        for (Identity candidate : identities) {
            if (candidate != null && candidate.catalogSha.equals(catalogSha)) {
                trusted = candidate;
                break;
            }
        }
        need(trusted != null, "Unverified tattoo catalog");
        Identity identity = trusted;
        JSONObject catalog = new JSONObject(new String(catalogBytes, StandardCharsets.UTF_8));
        // Values are compared by equals on parsed JSON objects. Both proof flags must be real JSON
        // false; a string or true fails.
        need(integer(catalog.get("schema"), 1, 1) == 1
                && identity.gender.equals(catalog.get("gender"))
                && "local-test-only".equals(catalog.get("channel"))
                && identity.family.equals(catalog.get("rigFamily"))
                && PLACEMENT.equals(catalog.get("placementPolicy"))
                && BLEND.equals(catalog.get("blendPolicy"))
                && Boolean.FALSE.equals(catalog.get("cpuPlacementProven"))
                && Boolean.FALSE.equals(catalog.get("runtimeApproved"))
                && "SpecSampler blue bilinear >= 0.8125 before threshold".equals(catalog.get("skinPolicy")),
                "Unsupported tattoo policy");
        // The return values are ignored; these calls only assert the exact sizes.
        integer(catalog.get("headSize"), 512, 512);
        integer(catalog.get("bodyAtlasSize"), 1024, 1024);
        integer(catalog.get("sourceBodySize"), 512, 512);
        // The catalog must list exactly [4, 5] as unsupported zones, matching item zones limited
        // to 0 through 3.
        JSONArray unsupported = catalog.getJSONArray("unsupportedZones");
        need(unsupported.length() == 2, "Unsupported zone declaration");
        integer(unsupported.get(0), 4, 4);
        integer(unsupported.get(1), 5, 5);

        Map<String, Asset> assets = new HashMap<>();
        JSONObject rawAssets = catalog.getJSONObject("assets");
        // The running total starts at the catalog's own length, so identity.totalBytes covers
        // catalog.json plus every declared asset size.
        long total = catalogBytes.length;
        Iterator<String> keys = rawAssets.keys();
        while (keys.hasNext()) {
            String name = keys.next();
            need(assetName(name), "Unsafe asset name");
            JSONObject asset = rawAssets.getJSONObject(name);
            int bytes = integer(asset.get("bytes"), 1, MAX_ASSET);
            String sha = digest(asset.get("sha256"));
            Asset parsed = new Asset(name, bytes, sha);
            // Texture names must embed their own hash, so a texture file's name and content
            // address agree.
            if (name.startsWith("textures/")) {
                need(name.equals("textures/" + parsed.sha + ".png"),
                        "Texture filename does not match its SHA");
            }
            assets.put(name, parsed);
            total += parsed.bytes;
            // Checked on every entry, so an oversized manifest is rejected as soon as the sum
            // passes the cap.
            need(total <= MAX_ASSETS, "Tattoo bundle exceeds 80 MB");
        }
        // The total size and the asset count must match the identity exactly, so one asset added,
        // removed or resized fails the pack.
        need(total == identity.totalBytes && assets.size() == identity.assets,
                "Unexpected immutable bundle inventory");
        for (String required : new String[] {
                "head-chart.htuv", "body-chart.htat", "head-spec.png", "body-spec.png"
        }) need(assets.containsKey(required), "Missing mandatory tattoo asset");

        Map<String, Item> items = new HashMap<>();
        List<ListEntry> entries = new ArrayList<>();
        Map<String, List<ListEntry>> families = new LinkedHashMap<>();
        Set<String> textures = new HashSet<>();
        int[] zones = new int[4];
        JSONArray rawItems = catalog.getJSONArray("items");
        need(rawItems.length() == identity.items, "Unexpected tattoo item count");
        for (int i = 0; i < rawItems.length(); i++) {
            JSONObject raw = rawItems.getJSONObject(i);
            String id = raw.getString("id");
            // Ids must be 24 lowercase hex digits and unique within the catalog; Selection
            // enforces the same pattern.
            need(id.matches("[0-9a-f]{24}") && !items.containsKey(id),
                    "Invalid or duplicate tattoo ID");
            int zone = integer(raw.get("zone"), 0, 3);
            JSONArray position = raw.getJSONArray("position");
            JSONArray scale = raw.getJSONArray("scale");
            need(position.length() == 2 && scale.length() == 2, "Invalid placement vector");
            double px = number(position.get(0));
            double py = number(position.get(1));
            double sx = number(scale.get(0));
            double sy = number(scale.get(1));
            // place divides by sx and sy, so a zero or near-zero scale would produce infinite or
            // NaN coordinates.
            need(Math.abs(sx) > 1e-12 && Math.abs(sy) > 1e-12,
                    "Zero or near-zero tattoo scale");
            double degrees = number(raw.get("rotationDegrees"));
            String texture = raw.getString("texture");
            Asset textureAsset = assets.get(texture);
            // The item's own pngSha256 and pngBytes must repeat the manifest entry for its
            // texture, and the texture must live under textures/.
            need(textureAsset != null && texture.startsWith("textures/")
                            && textureAsset.sha.equals(digest(raw.get("pngSha256")))
                            && textureAsset.bytes == integer(raw.get("pngBytes"), 1, MAX_ASSET),
                    "Tattoo texture disagrees with asset manifest");
            textures.add(texture);
            items.put(id, new Item(zone, px, py, sx, sy, degrees, texture));
            String label = raw.has("label") ? raw.getString("label") : null;
            need(label == null || label.matches("[A-Za-z0-9 ()/]{1,24}"),
                    "Invalid tattoo label");
            // zones[zone] is incremented before use, so numbering is 1-based per zone. Example:
            // the third zone-2 item in the catalog gets labelNumber 3. The final counts must equal
            // identity.zones.
            int number = ++zones[zone];
            ListEntry entry = new ListEntry(id, zone, number, label);
            entries.add(entry);
            String source = raw.optString("sourceOverlay");
            // Overlays named like stem_p<digits> are grouped by zone and stem. Example:
            // "sleeve_p2" in zone 0 joins the family "0:sleeve". Other overlay names join no
            // family.
            if (source.matches(".+_p[0-9]+")) {
                families.computeIfAbsent(zone + ":"
                        + source.replaceFirst("_p[0-9]+$", ""),
                        ignored -> new ArrayList<>()).add(entry);
            }
        }
        // textures counts distinct texture names, so items that share a texture count once.
        need(textures.size() == identity.textures
                        && Arrays.equals(zones, identity.zones),
                "Unexpected tattoo zone inventory");

        // Charts are parsed only after the inventory checks pass. load re-verifies each chart
        // file's size and hash as it reads it.
        Chart head = chart(folder, shared, assets, catalog, true, identity);
        Chart body = chart(folder, shared, assets, catalog, false, identity);
        Map<String, List<String>> designs = new HashMap<>();
        for (Map.Entry<String, List<ListEntry>> family : families.entrySet()) {
            // A single-fragment family stays an ordinary item, and no design is made for it.
            if (family.getValue().size() < 2) continue;
            // The design id is the first 24 hex digits of SHA-256 over "hype-tattoo-design-v1:",
            // the gender and the family key. The id depends only on gender, zone and stem, so it
            // stays stable across catalogs.
            String id = hash(("hype-tattoo-design-v1:" + identity.gender + ":"
                    + family.getKey()).getBytes(StandardCharsets.UTF_8)).substring(0, 24);
            need(!items.containsKey(id) && !designs.containsKey(id),
                    "Conflicting tattoo design");
            ListEntry source = family.getValue().get(0);
            List<String> fragments = new ArrayList<>();
            for (ListEntry fragment : family.getValue()) {
                fragment.studioFragment = true;
                fragments.add(fragment.id);
            }
            designs.put(id, Collections.unmodifiableList(fragments));
            // Strips a trailing part counter from the first fragment's label. Example: "Koi (1/3)"
            // becomes "Koi" for the design entry.
            String label = source.label == null ? null
                    : source.label.replaceFirst(" *\\([0-9]+/[0-9]+\\)$", "");
            // indexOf finds the same ListEntry object and runs again for every design, so earlier
            // insertions never misplace later ones.
            int position = entries.indexOf(source);
            entries.add(position, new ListEntry(id, source.zone, source.labelNumber, label));
        }
        // Belly items are added after the inventory checks, so they count toward no identity
        // total. Only male bundles get them.
        if ("male".equals(identity.gender)) addBelly(assets, items, entries);
        entries.addAll(HypeLegTattoos.entries(identity.gender));
        return new Bundle(folder, Collections.unmodifiableMap(assets),
                Collections.unmodifiableMap(items), Collections.unmodifiableList(entries),
                Collections.unmodifiableMap(designs), head, body, null, identity, shared);
    }

    /**
     * Adds up to 32 zone-0 items from HypeLegTattoos.maleBelly. Each one gets an asset named
     * belly-<id>.png, which load later fetches from HypeLegTattoos.bellyAsset and checks against
     * the recorded size and hash.
     */
    private static void addBelly(Map<String, Asset> assets, Map<String, Item> items,
            List<ListEntry> entries) throws IOException, JSONException {
        JSONArray belly = HypeLegTattoos.maleBelly();
        need(belly.length() <= 32, "Unexpected belly tattoo count");
        for (int i = 0; i < belly.length(); i++) {
            JSONObject raw = belly.getJSONObject(i);
            String id = raw.getString("id");
            String name = raw.getString("name");
            String sha = raw.getString("sha256");
            need(id.matches("[a-f0-9]{24}") && sha.matches("[a-f0-9]{64}")
                            && name.equals("belly-" + id + ".png") && !items.containsKey(id),
                    "Invalid belly tattoo");
            JSONArray position = raw.getJSONArray("position");
            JSONArray scale = raw.getJSONArray("scale");
            // Belly textures are limited to 1,048,576 bytes, far below MAX_ASSET.
            assets.put(name, new Asset(name, integer(raw.get("bytes"),
                    1, 1_048_576), sha));
            // Placement values come from getDouble instead of number, and scale is not checked for
            // near-zero here as catalog items are.
            items.put(id, new Item(0, position.getDouble(0), position.getDouble(1),
                    scale.getDouble(0), scale.getDouble(1), raw.getDouble("rotation"), name));
            entries.add(new ListEntry(id, 0, i + 1, raw.getString("label")));
        }
    }

    /**
     * Parses and checks one chart, then builds its skin mask by sampling the matching spec PNG.
     * Head charts are 512 square with an 88-byte header; body charts are 1024 square with a
     * 132-byte header.
     */
    private static Chart chart(File folder, Shared shared, Map<String, Asset> assets,
            JSONObject catalog, boolean head, Identity identity)
            throws IOException, JSONException {
        String prefix = head ? "head" : "body";
        byte[] bytes = load(folder, shared, assets.get(head ? "head-chart.htuv"
                : "body-chart.htat"));
        int size = head ? 512 : 1024;
        int header = head ? 88 : 132;
        // Example: a head chart must be 512*512*9+88 = 2,359,384 bytes, and a body chart
        // 1024*1024*9+132 = 9,437,316 bytes.
        need(bytes.length == size * size * 9 + header, "Invalid tattoo chart length");
        String magic = head ? "HTUV0001" : "HTAT0001";
        need(magic.equals(new String(bytes, 0, 8, StandardCharsets.US_ASCII)),
                "Unsupported tattoo chart magic");
        ByteBuffer header_in = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) header_in).position(8);
        need((header_in.getShort() & 0xffff) == 1
                        && (header_in.getShort() & 0xffff) == header
                        && header_in.getInt() == size && header_in.getInt() == size,
                "Unsupported tattoo chart header");
        // The expected source hash comes from the catalog entry named head-spec.png or
        // body-spec.png, under its "source" object.
        JSONObject source = catalog.getJSONObject(prefix + "-spec.png").getJSONObject("source");
        String sourceSha = digest(source.get("xml_sha256"));
        if (head) {
            // Head header: an int at 20 that must be 0, then 32-byte hashes at 24 and 56, which
            // end exactly at the 88-byte header.
            need(header_in.getInt() == 0
                            && hashAt(bytes, 24).equals(sourceSha)
                            && hashAt(bytes, 56).equals(identity.headHap),
                    "Head chart provenance mismatch");
        } else {
            // Body header: ints 9 and 4 at 20 and 24, the long family bits at 28, then hashes at
            // 36, 68 and 100, which end at the 132-byte header.
            need(header_in.getInt() == 9 && header_in.getInt() == 4
                            && header_in.getLong() == identity.familyBits
                            && hashAt(bytes, 36).equals(sourceSha)
                            && hashAt(bytes, 68).equals(identity.bodyHap)
                            && hashAt(bytes, 100).equals(identity.bodyPng),
                    "Body chart provenance mismatch");
        }

        Raster spec = loadRaster(folder, shared, assets.get(prefix + "-spec.png"));
        // The body spec is 256 square while its chart is 1024 square; sampling uses normalized UV,
        // so the two resolutions need not match.
        int specSize = head ? 512 : 256;
        need(spec.width == specSize && spec.height == specSize,
                "Unexpected embedded SpecSampler dimensions");
        Chart out = new Chart(bytes, head);
        double[] rgba = new double[4];
        for (int cell = 0; cell < out.skin.length; cell++) {
            int row = header + cell * 9;
            int zoneOffset = head ? row : row + 4;
            int zone = bytes[zoneOffset] & 0xff;
            double u = 0.0;
            double v = 0.0;
            if (head) {
                need(zone == 1 || zone == 255 || zone == 254,
                        "Unexpected head chart zone");
                if (zone != 1) continue;
                double floatU = f32(bytes, row + 1);
                double floatV = f32(bytes, row + 5);
                // Requires a finite, nonzero U and a V whose (0.5 - V) / 2 truncates to 1, which
                // means V lies in (-3.5, -1.5]. Example: V = -2 gives 1.25, which passes; V = 0
                // gives 0.25, which fails.
                need(finite(floatU) && finite(floatV) && floatU != 0.0
                                && (int) ((0.5 - floatV) / 2.0) == 1,
                        "Invalid active head UV1");
                // The head spec is sampled at the cell's own texel center instead of at the stored
                // UV. Example: cell 0 samples (0.5/512, 0.5/512).
                u = (cell % size + 0.5) / size;
                v = (cell / size + 0.5) / size;
            } else {
                // Body torso cells carry zone 0, 2 or 3, or the same value plus 128. Cells with
                // 253, 254 or 255 get no skin and no ink.
                boolean torso = zone == 0 || zone == 2 || zone == 3
                        || zone == 128 || zone == 130 || zone == 131;
                need(torso || zone == 253 || zone == 254 || zone == 255,
                        "Unexpected body chart zone");
                if (!torso) continue;
                // Body rows store the SpecSampler UV ahead of the zone byte.
                u = u16(bytes, row) / 65535.0;
                v = u16(bytes, row + 2) / 65535.0;
            }
            sample(spec, u, v, rgba);
            // Bilinearly interpolate the stored blue value before thresholding.
            out.skin[cell] = rgba[2] / 255.0 >= 0.8125;
        }
        return out;
    }

    /**
     * Returns an empty Part without allocating when no selection targets this chart. Otherwise
     * each matching layer is stamped in list order, so later layers land on top.
     */
    private static Part render(Bundle bundle, Chart chart, List<Selection> selections)
            throws IOException {
        boolean active = false;
        for (Selection selection : selections) {
            // The head chart takes only zone-1 items, and the body chart takes every other zone.
            if ((bundle.items.get(selection.id).zone == 1) == chart.head) {
                active = true;
            }
        }
        if (!active) return new Part(null, 0L);
        // Four doubles per cell: premultiplied R, G and B plus alpha, all starting at zero. For
        // the body chart this is 1024*1024*4 doubles, or 32 MiB.
        double[] accum = new double[chart.size * chart.size * 4];
        long overlap = 0L;
        for (Selection selection : selections) {
            Item item = bundle.items.get(selection.id);
            if ((item.zone == 1) != chart.head) continue;
            Asset asset = bundle.assets.get(item.texture);
            // Each layer's texture is read, hash-checked and decoded again on every render; no
            // decoded pixels are cached across calls.
            Raster source = loadRaster(bundle.folder, bundle.shared, asset);
            overlap += stamp(chart, item, tattooInkRaster(source, asset.sha),
                    selection.opacity, accum);
        }
        boolean any = false;
        // A chart with matching layers whose samples all missed skin or had zero alpha still
        // returns a null PNG.
        for (int i = 3; i < accum.length; i += 4) if (accum[i] > 0.0) { any = true; break; }
        return new Part(any ? encodeAccumulated(chart.size, chart.size, accum) : null, overlap);
    }

    /**
     * Picks the per-texture white flag from the cache or by scanning the pixels. It returns the
     * source unchanged when the texture is not all white and HypeTattooStrength.gain is exactly 1;
     * otherwise it maps every pixel through HypeTattooStrength.pixel into a new raster.
     */
    private static Raster tattooInkRaster(Raster source, String sha) {
        boolean white;
        synchronized (WHITE_TATTOO_MASKS) {
            Boolean cached = WHITE_TATTOO_MASKS.get(sha);
            if (cached == null) {
                boolean visible = false;
                boolean every = true;
                for (int value : source.argb) {
                    // Fully transparent pixels are ignored, so a texture with no visible pixels is
                    // not treated as white.
                    if (value >>> 24 == 0) continue;
                    visible = true;
                    if ((value & 0x00ffffff) != 0x00ffffff) {
                        every = false; break;
                    }
                }
                cached = visible && every;
                WHITE_TATTOO_MASKS.put(sha, cached);
            }
            white = cached;
        }
        float gain = HypeTattooStrength.gain(source.argb);
        if (!white && gain == 1f) return source;
        int[] pixels = new int[source.argb.length];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = HypeTattooStrength.pixel(source.argb[i], gain, white);
        }
        return new Raster(source.width, source.height, pixels);
    }

    /**
     * Adds one layer into accum over every skin cell whose zone matches the item, and returns how
     * many of those cells already held ink.
     */
    private static long stamp(Chart chart, Item item, Raster source, double opacity,
            double[] accum) {
        // Zero opacity returns before any work, so it adds no ink and no overlap count.
        if (opacity == 0.0) return 0L;
        double[] local = new double[2];
        double[] rgba = new double[4];
        long overlaps = 0L;
        for (int cell = 0; cell < chart.skin.length; cell++) {
            if (!chart.skin[cell]) continue;
            int row = chart.header + cell * 9;
            int zone = chart.bytes[chart.head ? row : row + 4] & 0xff;
            // Matches the base zone or its +128 variant. Example: an item in zone 2 covers cells
            // marked 2 and 130.
            if (zone != item.zone && zone != item.zone + 128) continue;
            double zoneX;
            double zoneY;
            if (chart.head) {
                double rawX = f32(chart.bytes, row + 1);
                // Head coordinates flip V, then keep only the fractional part so that tiled UVs
                // wrap into [0, 1). Example: raw 1.25 gives 0.25; a flipped -0.3 gives 0.7.
                double rawY = 1.0 - f32(chart.bytes, row + 5);
                zoneX = rawX - Math.floor(rawX);
                zoneY = rawY - Math.floor(rawY);
            } else {
                // Body zone coordinates are 16-bit fixed point over 65536, so the largest value
                // 65535 maps to about 0.99998 and never reaches 1.
                zoneX = u16(chart.bytes, row + 5) / 65536.0;
                zoneY = u16(chart.bytes, row + 7) / 65536.0;
            }
            place(item, zoneX, zoneY, local);
            // Body placement flips the local V after the transform; the head instead flipped its
            // zone V before it.
            if (!chart.head) local[1] = 1.0 - local[1];
            if (!inside(local[0], local[1])) continue;
            sample(source, local[0], local[1], rgba);
            if (rgba[3] <= 0.0) continue;
            int offset = cell * 4;
            // A cell counts as an overlap only when earlier ink is present and this layer
            // contributes a nonzero alpha sample.
            if (accum[offset + 3] > 0.0) overlaps++;
            over(accum, offset, rgba, opacity);
        }
        return overlaps;
    }

    /**
     * Inverse transform from zone space into the tattoo's unit square. It subtracts the center,
     * rotates by the negative angle and divides by the signed scale; adding 0.5 puts the center at
     * (0.5, 0.5). Example: center (.2, .3), scale (.4, .8) at zone point (.3, .7) gives (.1/.4 +
     * .5, .4/.8 + .5) = (.75, 1).
     */
    private static void place(Item item, double zoneU, double zoneV, double[] out) {
        double dx = zoneU - item.px;
        double dy = zoneV - item.py;
        out[0] = (item.cos * dx + item.sin * dy) / item.sx + 0.5;
        out[1] = (-(dx) * item.sin + dy * item.cos) / item.sy + 0.5;
    }

    /**
     * A closed interval: both edges count as inside, and NaN or infinity never does.
     */
    private static boolean inside(double u, double v) {
        return finite(u) && finite(v) && u >= 0.0 && u <= 1.0 && v >= 0.0 && v <= 1.0;
    }

    /**
     * Bilinear sampling with texel centers at half-pixel offsets, clamped to the edge texels.
     * Example: on a 2x2 raster, (.5, .5) weights all four texels by 0.25, so red values 255, 0, 0
     * and 64 give 79.75.
     */
    private static void sample(Raster source, double u, double v, double[] out) {
        double x = Math.max(0.0, Math.min(source.width - 1, u * source.width - 0.5));
        double y = Math.max(0.0, Math.min(source.height - 1, v * source.height - 0.5));
        int x0 = (int) Math.floor(x);
        int y0 = (int) Math.floor(y);
        int x1 = Math.min(x0 + 1, source.width - 1);
        int y1 = Math.min(y0 + 1, source.height - 1);
        double fx = x - x0;
        double fy = y - y0;
        int p00 = source.argb[y0 * source.width + x0];
        int p10 = source.argb[y0 * source.width + x1];
        int p01 = source.argb[y1 * source.width + x0];
        int p11 = source.argb[y1 * source.width + x1];
        for (int i = 0; i < 4; i++) {
            // out[0..2] receive R, G and B from bit shifts 16, 8 and 0, and out[3] receives alpha
            // from shift 24.
            int shift = i == 3 ? 24 : 16 - i * 8;
            double top = (p00 >>> shift & 255) * (1.0 - fx) + (p10 >>> shift & 255) * fx;
            double bottom = (p01 >>> shift & 255) * (1.0 - fx) + (p11 >>> shift & 255) * fx;
            out[i] = top * (1.0 - fy) + bottom * fy;
        }
    }

    /** Accumulates premultiplied color and alpha in the 0..1 range. */
    private static void over(double[] bg, int offset, double[] src, double opacity) {
        // Example: blue at source alpha 127.5 and opacity 1 gives (0, 0, .5, .5). Red at 127.5 and
        // opacity .5 then has srcA .25, giving R .25, B .375 and alpha .625, or straight R .4 and
        // B .6.
        double srcA = (src[3] / 255.0) * opacity;
        double keep = 1.0 - srcA;
        for (int i = 0; i < 3; i++) {
            bg[offset + i] = src[i] / 255.0 * srcA + bg[offset + i] * keep;
        }
        bg[offset + 3] = srcA + bg[offset + 3] * keep;
    }

    /**
     * Decodes a PNG into straight ARGB pixels only if its header says an 8-bit, non-interlaced
     * RGBA image with both sides from 1 to 2048, and Android's decode agrees with those
     * dimensions.
     */
    static Raster decode(byte[] png) throws IOException {
        // 33 bytes is the signature plus a complete IHDR chunk: an 8-byte chunk header, 13 data
        // bytes and a 4-byte CRC.
        need(png != null && png.length >= 33 && png.length <= MAX_ASSET,
                "Invalid PNG length");
        for (int i = 0; i < PNG_SIGNATURE.length; i++) {
            need(png[i] == PNG_SIGNATURE[i], "Expected PNG signature");
        }
        ByteBuffer buffer = ByteBuffer.wrap(png).order(ByteOrder.BIG_ENDIAN);
        // Reads IHDR by fixed offsets: a length of 13, the chunk type, then bit depth 8, color
        // type 6, and compression, filter and interlace all 0.
        need(buffer.getInt(8) == 13 && buffer.getInt(12) == 0x49484452
                        && png[24] == 8 && png[25] == 6 && png[26] == 0
                        && png[27] == 0 && png[28] == 0,
                "Expected noninterlaced 8-bit RGBA PNG");
        int width = buffer.getInt(16);
        int height = buffer.getInt(20);
        need(width > 0 && height > 0 && width <= 2048 && height <= 2048,
                "PNG dimensions out of bounds");
        // A bounds-only pass confirms the platform reads the data as a PNG with the header's size
        // before any pixel memory is allocated.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        bounds.inScaled = false;
        BitmapFactory.decodeByteArray(png, 0, png.length, bounds);
        need("image/png".equals(bounds.outMimeType)
                        && bounds.outWidth == width && bounds.outHeight == height,
                "PNG bounds disagree");
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inScaled = false;
        // Unpremultiplied decoding keeps RGB intact under partial alpha, which the white-mask scan
        // and pixelReceipt's hidden-RGB count depend on.
        decode.inPremultiplied = false;
        decode.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeByteArray(png, 0, png.length, decode);
            need(bitmap != null && bitmap.getWidth() == width
                            && bitmap.getHeight() == height
                            && bitmap.getConfig() == Bitmap.Config.ARGB_8888
                            && (!bitmap.hasAlpha() || !bitmap.isPremultiplied()),
                    "Expected straight ARGB8888 decode");
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            return new Raster(width, height, pixels);
        } finally {
            // The bitmap is recycled on every path, since only the copied int array leaves this
            // method.
            if (bitmap != null) bitmap.recycle();
        }
    }

    /**
     * Converts the premultiplied accumulator into a straight-alpha PNG one row at a time. Color is
     * divided by alpha before quantizing, and a cell with zero alpha becomes fully transparent
     * black.
     */
    private static byte[] encodeAccumulated(int width, int height, double[] accum)
            throws IOException {
        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setHasAlpha(true);
            bitmap.setPremultiplied(false);
            int[] row = new int[width];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int offset = (y * width + x) * 4;
                    double alpha = accum[offset + 3];
                    // Example: alpha .625 quantizes to 159 (0x9f); with premultiplied R .25, R /
                    // alpha = .4 quantizes to 102 (0x66).
                    row[x] = quantize(alpha) << 24;
                    if (alpha > 0.0) {
                        row[x] |= quantize(accum[offset] / alpha) << 16
                                | quantize(accum[offset + 1] / alpha) << 8
                                | quantize(accum[offset + 2] / alpha);
                    }
                }
                bitmap.setPixels(row, 0, width, 0, y, width, 1);
            }
            return compress(bitmap);
        } finally {
            if (bitmap != null) bitmap.recycle();
        }
    }

    /**
     * Encodes an existing straight-alpha raster with the same limits as compose output.
     */
    static byte[] encodePixels(Raster source) throws IOException {
        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap(
                    source.width, source.height, Bitmap.Config.ARGB_8888);
            bitmap.setHasAlpha(true);
            bitmap.setPremultiplied(false);
            bitmap.setPixels(source.argb, 0, source.width, 0, 0,
                    source.width, source.height);
            return compress(bitmap);
        } finally {
            if (bitmap != null) bitmap.recycle();
        }
    }

    /**
     * Refuses a premultiplied bitmap and sends quality-100 PNG output through LimitedOutput, so an
     * encode larger than MAX_OUTPUT throws.
     */
    private static byte[] compress(Bitmap bitmap) throws IOException {
        need(!bitmap.isPremultiplied(), "Output must be straight RGBA");
        LimitedOutput out = new LimitedOutput(Math.min(MAX_OUTPUT,
                bitmap.getWidth() * bitmap.getHeight() * 4 + 65_536));
        need(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out),
                "Tattoo PNG encoding failed");
        return out.bytes.toByteArray();
    }

    /**
     * Rounds half up and clamps to 0..255. Example: 0.5 gives floor(128.0) = 128; values above 1
     * clamp to 255.
     */
    private static int quantize(double value) {
        return (int) Math.max(0, Math.min(255, Math.floor(value * 255.0 + 0.5)));
    }

    /**
     * The file must be exactly identity.atlasBytes long and hash to identity.atlasSha; readBounded
     * rejects a larger file before reading it.
     */
    private static void verifyBodyAtlas(File atlas, Identity identity) throws IOException {
        byte[] bytes = readBounded(atlas, identity.atlasBytes);
        need(bytes.length == identity.atlasBytes
                        && identity.atlasSha.equals(hash(bytes)),
                "Expected verified " + identity.gender + " body atlas part");
    }

    /**
     * Prefers the in-pack file when HypeTexdbAssets claims it, when it exists, or when there is no
     * Shared; otherwise it uses the shared copy and falls back to the in-pack path. If
     * HypeTexdbAssets has an entry for the chosen file, pixels come from it with the asset's hash
     * and size; otherwise load verifies the bytes and decode runs.
     */
    private static Raster loadRaster(File folder, Shared shared, Asset asset)
            throws IOException {
        need(asset != null, "Missing tattoo metadata");
        if (asset.name.startsWith("belly-")) return decode(load(folder, shared, asset));
        File plain = child(folder, asset.name);
        File source = HypeTexdbAssets.contains(plain) || plain.exists() || shared == null
                ? plain : shared.resolve(asset);
        if (source == null) source = plain;
        HypeTexdbAssets unique = HypeTexdbAssets.forFile(source);
        HypeTexdbAssets.Asset papk = unique == null ? null : unique.asset(source);
        if (papk != null) {
            return new Raster(papk.sourceWidth, papk.sourceHeight,
                    unique.pixels(source, asset.sha, asset.bytes, papk.sourceWidth,
                    papk.sourceHeight));
        }
        return decode(load(folder, shared, asset));
    }

    /**
     * Returns bytes only after their length and SHA-256 match the manifest entry. Belly assets
     * come from HypeLegTattoos; everything else comes from the pack, falling back to Shared when
     * the pack file is absent.
     */
    private static byte[] load(File folder, Shared shared, Asset asset) throws IOException {
        if (asset.name.startsWith("belly-")) {
            byte[] belly = HypeLegTattoos.bellyAsset(asset.name, asset.bytes);
            need(belly.length == asset.bytes && hash(belly).equals(asset.sha),
                    "Invalid belly tattoo texture");
            return belly;
        }
        need(asset != null, "Missing asset metadata");
        File file = child(folder, asset.name);
        if (!file.exists() && shared != null) {
            File resolved = shared.resolve(asset);
            if (resolved != null) file = resolved;
        }
        byte[] bytes = readBounded(file, asset.bytes);
        need(bytes.length == asset.bytes && asset.sha.equals(hash(bytes)),
                "Unverified tattoo asset");
        return bytes;
    }

    /**
     * The leaf must be 64 hex digits plus .bin or .png, and its canonical path must equal the
     * joined path and lie directly under the root.
     */
    private static File sharedObject(File root, String leaf) throws IOException {
        need(leaf.matches("[0-9a-f]{64}\\.(bin|png)"), "Unsafe shared tattoo object");
        File file = new File(root, leaf), canonical = file.getCanonicalFile();
        need(file.equals(canonical)
                        && canonical.getPath().startsWith(root.getPath() + File.separator),
                "Shared tattoo object escapes its root or traverses a symlink");
        return canonical;
    }

    /**
     * The full whitelist of names a manifest may declare: content-named textures plus the two
     * specs and two charts.
     */
    private static boolean assetName(String name) {
        return name != null && (name.matches("textures/[0-9a-f]{64}\\.png")
                || name.equals("head-spec.png") || name.equals("body-spec.png")
                || name.equals("head-chart.htuv") || name.equals("body-chart.htat"));
    }

    /**
     * Accepts only catalog.json or a whitelisted asset name. A canonical path that differs from
     * the joined path, or that lies outside the folder, throws instead of returning.
     */
    private static File child(File folder, String name) throws IOException {
        need("catalog.json".equals(name) || assetName(name), "Unsafe tattoo path");
        File parent = folder.getCanonicalFile(), file = new File(parent, name);
        File canonical = file.getCanonicalFile();
        need(file.equals(canonical)
                        && canonical.getPath().startsWith(parent.getPath() + File.separator),
                "Tattoo asset escapes pack or traverses a symlink");
        return canonical;
    }

    /**
     * Trusts file.length() only as an upper bound. It requires the file to be 1 to limit bytes
     * long, reads exactly that many, and fails if the file is short or has grown. The raw bytes
     * then pass through HypeCompressedBinary.decode with the same limit.
     */
    private static byte[] readBounded(File file, int limit) throws IOException {
        long expected = file.length();
        need(file.isFile() && expected > 0 && expected <= limit,
                "Missing or oversized tattoo input");
        byte[] bytes = new byte[(int) expected];
        try (FileInputStream input = new FileInputStream(file)) {
            int offset = 0;
            while (offset < bytes.length) {
                int read = input.read(bytes, offset, bytes.length - offset);
                need(read > 0, "Truncated tattoo input");
                offset += read;
            }
            // A further byte after the expected length means the file changed during the read, so
            // the call fails instead of using a partial snapshot.
            need(input.read() == -1, "Tattoo input grew while reading");
        }
        return HypeCompressedBinary.decode(bytes, limit);
    }

    /**
     * Little-endian unsigned 16-bit value. Example: bytes 0x34 0x12 give 0x1234.
     */
    private static int u16(byte[] data, int offset) {
        return (data[offset] & 255) | ((data[offset + 1] & 255) << 8);
    }

    /**
     * Little-endian 32-bit float. The top byte needs no mask, because shifting it left by 24
     * discards its sign-extended bits.
     */
    private static double f32(byte[] data, int offset) {
        return Float.intBitsToFloat((data[offset] & 255)
                | ((data[offset + 1] & 255) << 8)
                | ((data[offset + 2] & 255) << 16)
                | (data[offset + 3] << 24));
    }

    private static String hashAt(byte[] data, int offset) {
        return hex(data, offset, 32);
    }

    /**
     * Accepts any JSON number that is integral and within [min, max]. Example: 3.0 passes as 3;
     * 3.5 or an out-of-range value throws.
     */
    private static int integer(Object value, int min, int max) throws IOException {
        double number = number(value);
        need(number == Math.rint(number) && number >= min && number <= max,
                "Integer out of bounds");
        return (int) number;
    }

    private static double number(Object value) throws IOException {
        need(value instanceof Number, "Expected numeric value");
        double number = ((Number) value).doubleValue();
        need(finite(number), "Expected finite value");
        return number;
    }

    /**
     * Accepts only strings of 64 lowercase hex digits; uppercase digests fail.
     */
    private static String digest(Object value) throws IOException {
        need(value instanceof String && ((String) value).matches("[0-9a-f]{64}"),
                "Invalid SHA-256");
        return (String) value;
    }

    private static boolean finite(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

    private static boolean unit(double value) {
        return finite(value) && value >= 0.0 && value <= 1.0;
    }

    /**
     * Every validation failure in this class surfaces as an IOException carrying the given
     * message.
     */
    private static void need(boolean condition, String message) throws IOException {
        if (!condition) throw new IOException(message);
    }

    private static MessageDigest sha256() throws IOException {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException error) {
            throw new IOException("SHA-256 unavailable", error);
        }
    }

    static String hash(byte[] bytes) throws IOException {
        byte[] digest = sha256().digest(bytes);
        return hex(digest, 0, digest.length);
    }

    /**
     * Lowercase hex of count bytes from offset, matching the format that digest and the catalog
     * comparisons expect.
     */
    private static String hex(byte[] bytes, int offset, int count) {
        char[] alphabet = "0123456789abcdef".toCharArray();
        char[] out = new char[count * 2];
        for (int i = 0; i < count; i++) {
            int b = bytes[offset + i] & 255;
            out[i * 2] = alphabet[b >>> 4];
            out[i * 2 + 1] = alphabet[b & 15];
        }
        return new String(out);
    }

    /**
     * Reports the PNG's size and SHA-256, plus a SHA-256 over its decoded pixels in row order,
     * each pixel reordered as R, G, B, A. It also counts pixels that are not fully opaque and
     * pixels with zero alpha but nonzero RGB.
     */
    static JSONObject pixelReceipt(byte[] png) throws IOException, JSONException {
        Raster raster = decode(png);
        MessageDigest rgba = sha256();
        byte[] row = new byte[raster.width * 4];
        long translucent = 0L, hiddenRgb = 0L;
        for (int y = 0; y < raster.height; y++) {
            for (int x = 0; x < raster.width; x++) {
                int value = raster.argb[y * raster.width + x];
                row[x * 4] = (byte) (value >>> 16);
                row[x * 4 + 1] = (byte) (value >>> 8);
                row[x * 4 + 2] = (byte) value;
                row[x * 4 + 3] = (byte) (value >>> 24);
                if (value >>> 24 != 255) translucent++;
                if (value >>> 24 == 0 && (value & 0x00ffffff) != 0) hiddenRgb++;
            }
            rgba.update(row);
        }
        byte[] digest = rgba.digest();
        return new JSONObject()
                .put("width", raster.width)
                .put("height", raster.height)
                .put("pngBytes", png.length)
                .put("pngSha256", hash(png))
                .put("rgbaSha256", hex(digest, 0, digest.length))
                .put("nonOpaquePixels", translucent)
                .put("rgbNonzeroAtAlphaZeroPixels", hiddenRgb);
    }

    /** Analytical geometry/color tests; does not claim in-game fidelity. */
    static byte[] selfTest() throws IOException {
        double[] point = new double[2];
        place(new Item(1, .2, .3, .4, .8, 0, ""), .3, .7, point);
        close(point[0], .75); close(point[1], 1);
        // A negative X scale mirrors: dx .1 / -.4 + .5 = .25.
        place(new Item(1, .5, .5, -.4, .2, 0, ""), .6, .5, point);
        close(point[0], .25); close(point[1], .5);
        // A 90-degree rotation moves the zone offset dy .2 onto the local X axis: .2 / .4 + .5 =
        // 1.
        place(new Item(1, .5, .5, .4, .8, 90, ""), .5, .7, point);
        close(point[0], 1); close(point[1], .5);
        place(new Item(1, .5, .5, .4, -.4, 0, ""), .5, .6, point);
        close(point[0], .5); close(point[1], .25);
        need(inside(0, 1) && !inside(-0.01, .5) && !inside(Double.NaN, .5),
                "Rectangle self-test failed");
        Raster bilinear = new Raster(2, 2, new int[] {
                0x40ff0000, (int) 0x8000ff00, (int) 0xc00000ff,
                (int) 0xff4080c0});
        double[] value = new double[4];
        sample(bilinear, .5, .5, value);
        close(value[0], 79.75); close(value[1], 95.75);
        close(value[2], 111.75); close(value[3], 159.75);
        Raster skin = new Raster(2, 1, new int[] {
                (int) 0xff0000c8, (int) 0xff0000ff});
        // At u .35 the blue channel mixes 200 and 255 into 211, which passes the threshold
        // (211/255 ≈ .827); at u .25 it stays 200 and fails.
        sample(skin, .35, .5, value);
        need(value[2] / 255.0 >= .8125,
                "Bilinear-before-threshold test failed");
        sample(skin, .25, .5, value);
        need(value[2] / 255.0 < .8125, "Skin rejection test failed");

        double[] over = new double[4];
        over(over, 0, new double[] {0, 0, 255, 127.5}, 1);
        over(over, 0, new double[] {255, 0, 0, 127.5}, .5);
        close(over[0] / over[3], .4); close(over[2] / over[3], .6);
        close(over[3], .625);

        // The same two layers in reverse order give straight R .2 and B .8, which shows that list
        // order decides the result.
        double[] reverse = new double[4];
        over(reverse, 0, new double[] {255, 0, 0, 127.5}, .5);
        over(reverse, 0, new double[] {0, 0, 255, 127.5}, 1);
        close(reverse[0] / reverse[3], .2); close(reverse[2] / reverse[3], .8);
        byte[] png = encodeAccumulated(1, 1, over);
        // Straight output of alpha 159 with R 102 and B 153 packs into 0x9f660099.
        need(decode(png).argb[0] == (int) 0x9f660099,
                "Overlapping layers/opacity PNG self-test failed");
        return png;
    }

    /**
     * The tolerance is absolute 1e-12, so the expected values must be exact to double precision.
     */
    private static void close(double actual, double expected) throws IOException {
        need(Math.abs(actual - expected) <= 1e-12, "Analytical tattoo test failed");
    }
}
