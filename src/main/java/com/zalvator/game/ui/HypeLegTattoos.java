/*
 * Reads per-sex tattoo catalogs from the app assets, checks them, and composes the chosen leg
 * tattoos onto a lower-body skin texture. initialize must run first to store the AssetManager.
 * Until then, catalog lookups return null, entries yields an empty list and apply returns null.
 * catalog parses and caches one Catalog per sex, and both entries and apply go through it. apply
 * checks the installed lower mesh and the bundled alternate mesh against the catalog hashes,
 * mirrors the skin, draws each selected tattoo at its opacity, and returns the alternate mesh with
 * the re-encoded PNG.
 */
package com.zalvator.game.ui;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the bundled lower-body tattoo catalogs and paints selected tattoos
 * onto the lower skin texture.
 */
final class HypeLegTattoos {
    /**
     * 1 MiB. A bundled alternate mesh must stay strictly below this size, and the value also sizes
     * the read buffer.
     */
    private static final int MESH_MAX = 1 << 20;
    /**
     * Catalog zone values accepted for leg entries: zone 4 maps to the first leg and zone 5 to the
     * second.
     */
    private static final int EFFECT_MIN = 4;
    private static final int EFFECT_MAX = 5;
    /**
     * At most 256 entries per catalog.
     */
    private static final int MAX_ENTRIES = 64 * 2 * 2;

    /**
     * Set by initialize and read by every loader. Null means not yet initialized.
     */
    private static AssetManager assets;
    /**
     * Parsed catalogs keyed by "male" or "female", filled only by catalog under the class lock.
     */
    private static final Map<String, Catalog> catalogs = new HashMap<>();

    private HypeLegTattoos() {}

    /**
     * Only the first call that finds no manager stored takes effect. Later calls keep the stored
     * manager.
     */
    static synchronized void initialize(AssetManager assets) {
        if (HypeLegTattoos.assets == null) HypeLegTattoos.assets = assets;
    }

    /**
     * Returns the cached catalog or parses the sex folder's catalog.json. A parse or validation
     * failure throws and caches nothing, so the next call tries again.
     */
    private static synchronized Catalog catalog(String sex) throws IOException {
        if (assets == null) return null;
        Catalog cached = catalogs.get(sex);
        if (cached != null) return cached;
        String root = "hype_leg_tattoos/" + sex + "/";
        try (InputStream input = assets.open(root + "catalog.json");
             ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[4096];
            int n;
            while ((n = input.read(chunk)) != -1) {
                // Caps the catalog text at 32768 bytes before it is decoded.
                if (buffer.size() + n > 32768) throw new IOException("Lower tattoo catalog too large");
                buffer.write(chunk, 0, n);
            }
            JSONObject json = new JSONObject(new String(buffer.toByteArray(), StandardCharsets.UTF_8));
            String mesh = json.getString("lowerMeshSHA256");
            String separated = json.getString("separatedMeshSHA256");
            JSONArray array = json.getJSONArray("entries");
            // Both hashes must be 64 lowercase hex characters, the form sha256 produces, so plain
            // string equality can compare them later.
            if (!mesh.matches("[a-f0-9]{64}") || !separated.matches("[a-f0-9]{64}") || array.length() > MAX_ENTRIES)
                throw new IOException("Invalid lower tattoo catalog");
            ArrayList<HypeTattooComposer.ListEntry> list = new ArrayList<>();
            HashMap<String, HypeTattooComposer.ListEntry> map = new HashMap<>();
            int[] byLeg = new int[2];
            for (int i = 0; i < array.length(); ++i) {
                JSONObject item = array.getJSONObject(i);
                String id = item.getString("id");
                int fxSystem = item.getInt("zone");
                // Ids must be 24 lowercase hex characters and unique. The id also names the
                // texture file id.png in the catalog folder.
                if (!id.matches("[a-f0-9]{24}") || fxSystem < EFFECT_MIN || fxSystem > EFFECT_MAX
                        || map.containsKey(id)) {
                    throw new IOException("Invalid lower tattoo entry");
                }
                // Numbers entries per leg. Zones 4, 5, 4 in that order get numbers 1, 1 and 2,
                // because byLeg counts each leg separately.
                int leg = fxSystem - EFFECT_MIN + 1;
                HypeTattooComposer.ListEntry entry = new HypeTattooComposer.ListEntry(
                        id, fxSystem, ++byLeg[leg - 1], item.getString("label"));
                list.add(entry);
                map.put(id, entry);
            }
            Catalog catalog = new Catalog(root, mesh, separated, list, map);
            catalogs.put(sex, catalog);
            return catalog;
        } catch (JSONException e) {
            throw new IOException("Invalid lower tattoo catalog", e);
        }
    }

    /**
     * The list is unmodifiable because Catalog wraps it.
     */
    static List<HypeTattooComposer.ListEntry> entries(String sex) throws IOException {
        Catalog catalog = catalog(sex);
        return catalog == null ? Collections.emptyList() : catalog.entries;
    }

    /**
     * Returns an empty array when not initialized; otherwise parses upper.json from the male
     * folder, capped at 32768 bytes.
     */
    static JSONArray maleBelly() throws IOException, JSONException {
        synchronized (HypeLegTattoos.class) {
            if (assets == null) return new JSONArray();
        }
        return new JSONArray(new String(bellyAsset("upper.json", 32768), StandardCharsets.UTF_8));
    }

    /**
     * Accepts only upper.json or belly-<24 hex>.png, so name cannot reach outside the male folder.
     * Reading fails once the total would pass limit bytes.
     */
    static byte[] bellyAsset(String name, int limit) throws IOException {
        if (!name.equals("upper.json") && !name.matches("belly-[a-f0-9]{24}\\.png")) {
            throw new IOException("Invalid belly tattoo asset name");
        }
        try (InputStream input = assets.open("hype_leg_tattoos/male/" + name);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[8192];
            int n;
            while ((n = input.read(chunk)) != -1) {
                if (output.size() + n > limit) throw new IOException("Belly tattoo asset too large");
                output.write(chunk, 0, n);
            }
            return output.toByteArray();
        }
    }

    /**
     * Returns null when nothing is selected, the catalog is unavailable or no selection survives
     * filtering. After that point, any mismatch or decode failure throws instead of returning a
     * partial result.
     */
    static Result apply(byte[] originalSkin, File supportedPartFiles, char gender,
                        List<HypeTattooComposer.Selection> selections) throws IOException {
        if (selections == null || selections.isEmpty()) return null;
        // Any gender other than 'f' is treated as male.
        String sex = gender == 'f' ? "female" : "male";
        Catalog catalog = catalog(sex);
        if (catalog == null) return null;

        List<HypeTattooComposer.Selection> valid = new ArrayList<>();
        for (HypeTattooComposer.Selection selection : selections) {
            // Selections with zero or negative opacity, or with an id absent from this catalog,
            // are dropped silently.
            if (selection.opacity > 0d && catalog.byId.containsKey(selection.id)) valid.add(selection);
        }
        if (valid.isEmpty()) return null;

        File source = new File(supportedPartFiles, "legacy-body471/" + sex + "/lowr.part");
        // The installed lowr.part must exist, be at most 1 MiB and hash to lowerMeshSHA256 before
        // the skin is touched.
        if (originalSkin == null || !source.isFile() || source.length() > (1 << 20)
                || !catalog.mesh.equals(sha256(Files.readAllBytes(source.toPath())))) {
            throw new IOException("Lower tattoo mesh differs from the supported body");
        }

        byte[] separated;
        try (InputStream input = assets.open(catalog.path + "lowr.part");
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[MESH_MAX];
            int n;
            while ((n = input.read(chunk)) != -1) {
                // The >= test rejects a mesh of exactly MESH_MAX bytes.
                if (output.size() + n >= MESH_MAX) throw new IOException("Lower tattoo mesh too large");
                output.write(chunk, 0, n);
            }
            separated = output.toByteArray();
        }
        // The alternate mesh returned in Result must match separatedMeshSHA256.
        if (!catalog.separated.equals(sha256(separated))) throw new IOException("Invalid alternate lower mesh");

        BitmapFactory.Options options = new BitmapFactory.Options();
        // A mutable ARGB_8888 bitmap is needed so that setPixels and the canvas can write into the
        // decoded skin.
        options.inMutable = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap skin = BitmapFactory.decodeByteArray(originalSkin, 0, originalSkin.length, options);
        if (skin == null) throw new IOException("Missing lower skin for tattoo");
        try {
            // Copy the left half of the skin texture over its right half.
            int width = skin.getWidth();
            int height = skin.getHeight();
            // An odd width cannot be split into two equal halves.
            if (width % 2 != 0) {
                throw new IOException("Unaligned lower skin texture");
            }
            int half = width / 2;
            int[] rows = new int[half * height];
            // Example: a 1024×512 skin copies columns 0–511 onto columns 512–1023, using half as
            // the row stride.
            skin.getPixels(rows, 0, half, 0, 0, half, height);
            skin.setPixels(rows, 0, half, half, 0, half, height);

            // Marks the bitmap as carrying alpha, since the check after encoding requires an RGBA
            // PNG.
            skin.setHasAlpha(true);
            Canvas canvas = new Canvas(skin);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            Rect whole = new Rect(0, 0, width, height);
            for (HypeTattooComposer.Selection selection : valid) {
                Bitmap part;
                try (InputStream input = assets.open(catalog.path + selection.id + ".png")) {
                    part = BitmapFactory.decodeStream(input);
                }
                if (part == null) throw new IOException("Missing lower tattoo texture");
                try {
                    // Each tattoo must be 512×512. It is stretched over the whole skin rect, with
                    // bitmap filtering from the paint.
                    if (part.getWidth() != 512 || part.getHeight() != 512) {
                        throw new IOException("Invalid lower tattoo size");
                    }
                    // Opacity becomes an 8-bit alpha; for example, 0.5 gives round(127.5) = 128.
                    paint.setAlpha((int) Math.round(selection.opacity * 255d));
                    canvas.drawBitmap(part, null, whole, paint);
                } finally {
                    part.recycle();
                }
            }

            ByteArrayOutputStream output = new ByteArrayOutputStream(originalSkin.length);
            if (!skin.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                throw new IOException("Could not encode tattoo skin");
            }
            // Byte 25 of a PNG is the IHDR color type; 6 means RGBA.
            byte[] skinPng = output.toByteArray();
            // The length test keeps index 25 in range for very short output.
            if (skinPng.length < 26 || skinPng[25] != 6) {
                throw new IOException("Lower skin must be RGBA");
            }
            return new Result(separated, skinPng);
        } finally {
            skin.recycle();
        }
    }

    /**
     * Produces lowercase hex, two digits per byte, matching the catalog hash pattern.
     */
    private static String sha256(byte[] data) throws IOException {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(data);
            StringBuilder text = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                text.append(Character.forDigit((b & 0xFF) >>> 4, 16));
                text.append(Character.forDigit(b & 0x0F, 16));
            }
            return text.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /**
     * mesh carries the bundled alternate lowr.part bytes, and skin carries the encoded RGBA PNG.
     */
    static final class Result {
        final byte[] mesh;
        final byte[] skin;

        Result(byte[] mesh, byte[] skin) {
            this.mesh = mesh;
            this.skin = skin;
        }
    }

    /**
     * path is the catalog folder with a trailing slash, so file names append directly. entries
     * keeps file order, and byId indexes the same entries by id.
     */
    private static final class Catalog {
        final String path;
        final String mesh;
        final String separated;
        final List<HypeTattooComposer.ListEntry> entries;
        final Map<String, HypeTattooComposer.ListEntry> byId;

        Catalog(String path, String mesh, String separated, List<HypeTattooComposer.ListEntry> entries,
                Map<String, HypeTattooComposer.ListEntry> byId) {
            this.path = path;
            this.mesh = mesh;
            this.separated = separated;
            this.entries = Collections.unmodifiableList(entries);
            this.byId = Collections.unmodifiableMap(byId);
        }
    }
}
