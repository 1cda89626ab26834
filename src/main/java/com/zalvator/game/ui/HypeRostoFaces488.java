/*
 * Loads a prepared face pack from the app assets and builds final face pixels, either from a
 * packaged face or by recoloring the parents' skin blend to a chosen tone. The manifest is read
 * once, its bytes checked against a fixed SHA-256, merged with defaults.json, and cached; every
 * PNG read later must match a hash listed in that manifest. Decoded pixels, LOW maps, skin and
 * center masks and the last composed face are held in static caches. Access to that shared state
 * goes through the class lock. The static maleWanted flag is set by maleHead only around its
 * compose call.
 */
package com.zalvator.game.ui;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalvator.game.ui.HypeRostoTone488.Sel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runtime do pacote de rostos prontos em {@code hype_rostos/}: manifesto certificado por
 * SHA-256, pixels dos rostos, mascaras de pele/centro e recoloracao por tom.
 */
final class HypeRostoFaces488 {

    private HypeRostoFaces488() {}

    static final String STYLE_KEY = "rosto";
    static final String DIR = "hype_rostos/";
    static final String MANIFEST_SHA =
        "00a70e52d349801d7fada0e38a6247d84ec853badf2f68c69c5c0c9a40199911";
    static final String FEMALE_FILE = "female-local-head-selection/rosto-skin.txt";
    /**
     * Width and height in pixels of every full-size face, mask and vitiligo PNG; pixels rejects
     * any image of another size.
     */
    static final int SIZE = 512;
    /**
     * Width and height of the LOW tone map images decoded by low().
     */
    static final int LOW = 64;
    /**
     * read aborts once the buffered bytes pass 4 MiB, so a single asset can never exceed that.
     */
    private static final int MAX_ASSET = 4 * 1024 * 1024;

    /**
     * Reference data for a face or a tone. file is null for tone entries and for faces whose
     * manifest entry has a null file. bodyTone is -1 for every face entry.
     */
    static final class Ref {
        final String tone;
        final String low;
        final String file;
        final double[] mean; // media Lab ("meanLab")
        final int bodyTone;

        Ref(String tone, String low, String file, double[] mean, int bodyTone) {
            this.tone = tone;
            this.low = low;
            this.file = file;
            this.mean = mean;
            this.bodyTone = bodyTone;
        }
    }

    /**
     * Parsed manifest: faces keyed by manifest id, tones by tone name, vit maps a tone id to its
     * vitiligo PNG, sha maps a pack-relative file to its expected hash, and order holds numeric
     * face ids.
     */
    static final class Manifest {
        final Map<String, Ref> faces = new HashMap<>();   // "rosto:NN" / "hype:NN"
        final Map<String, Ref> tones = new HashMap<>();   // nome do tom
        final Map<Integer, String> vit = new HashMap<>();
        final Map<String, String> sha = new HashMap<>();
        final List<Integer> order = new ArrayList<>();
    }

    // ---- estado --------------------------------------------------------------
    private static volatile AssetManager assets;
    /**
     * Set only after a fully successful parse in manifest(), so a failed load is retried on the
     * next call.
     */
    private static Manifest manifest;
    /**
     * Access-ordered LRU of decoded pixels keyed by pack file, capped at 12 entries. The same
     * array goes to every caller, so writing into it changes later results.
     */
    private static final Map<String, int[]> PIXELS = new LinkedHashMap<String, int[]>(16, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, int[]> e) {
            return size() > 12;
        }
    };
    /**
     * Decoded LOW maps keyed by file. Entries are never evicted, and release() leaves them in
     * place.
     */
    private static final Map<String, double[]> LOWS = new HashMap<>();
    /**
     * Built together with center by masks(); a non-null skin marks both as ready.
     */
    private static boolean[] skin;
    private static double[] center;
    // ligado apenas durante maleHead: escolhe os arquivos masculinos quando existem
    private static boolean maleWanted;
    /**
     * Optional male variant file per face id, filled while the manifest is parsed.
     */
    private static final Map<String, String> MALE_FILES = new HashMap<>();
    /**
     * Single-entry memo of compose for packaged faces, reset by release().
     */
    private static String lastKey;
    private static int[] lastOut;

    // ---- io ------------------------------------------------------------------

    static void init(Context context) {
        // Keeps the application-level AssetManager from the first non-null context; later calls do
        // nothing.
        if (context != null && assets == null) assets = context.getApplicationContext().getAssets();
    }

    /**
     * Accepts parent ids from 0 through HypeRostoTone488.maxShape(false), both inclusive.
     */
    static boolean validParent(int parent) {
        return parent >= 0 && parent <= HypeRostoTone488.maxShape(false);
    }

    /**
     * Reads the "rosto" object: up to three slot ids, with missing slots left at 0. Example
     * {"skin":0} with no tone gives Sel(0, 1, [0,0,0]), because skin and tone both 0 force tone 1.
     * With no "rosto" object the result is Sel.NONE.
     */
    static Sel fromStyle(JSONObject face) {
        JSONObject style = face == null ? null : face.optJSONObject(STYLE_KEY);
        if (style == null) return Sel.NONE;
        JSONArray slots = style.optJSONArray("slots");
        int[] ids = new int[3];
        for (int i = 0; slots != null && i < 3 && i < slots.length(); i++) ids[i] = slots.optInt(i, 0);
        int skin = style.optInt("skin", 0);
        int tone = style.optInt("tone", 0);
        if (skin == 0 && tone == 0) tone = 1;
        return new Sel(skin, tone, ids);
    }

    /**
     * Removes the "rosto" key when the selection is null or empty for the locked parents;
     * otherwise writes skin, tone and the first three slots, which must exist.
     */
    static void putStyle(JSONObject face, Sel selection, int[] lockedParents) throws JSONException {
        if (selection == null || selection.empty(lockedParents)) {
            face.remove(STYLE_KEY);
            return;
        }
        face.put(STYLE_KEY, new JSONObject()
            .put("skin", selection.skin)
            .put("tone", selection.tone)
            .put("slots", new JSONArray().put(selection.slots[0]).put(selection.slots[1]).put(selection.slots[2])));
    }

    /**
     * Parses UTF-8 JSON, applies putStyle and serializes back to UTF-8 bytes.
     */
    static byte[] withStyle(byte[] jsonBytes, Sel selection, int[] lockedParents) throws JSONException {
        JSONObject root = new JSONObject(new String(jsonBytes, StandardCharsets.UTF_8));
        putStyle(root, selection, lockedParents);
        return root.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Lazily loads the manifest under the class lock. The raw bytes are hashed before any parsing,
     * and a mismatch throws without caching anything.
     */
    static synchronized Manifest manifest() throws IOException {
        if (manifest != null) return manifest;
        byte[] bytes = read(DIR + "manifest.json");
        if (!MANIFEST_SHA.equals(HypeLegacyFace481.sha256(bytes)))
            throw new IOException("Rosto pronto: manifesto alterado");
        try {
            JSONObject root = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            // Schema name, size and low must all match this code's constants, or the pack is
            // rejected.
            if (!"hype-rostos-faces-1".equals(root.getString("schema"))
                || root.getInt("size") != SIZE || root.getInt("low") != LOW)
                throw new IOException("Rosto pronto: manifesto de outra versao");
            Manifest out = new Manifest();
            JSONObject faces = root.getJSONObject("faces");
            // defaults.json completa as faces e os hashes do manifesto
            JSONObject defaultsRoot = new JSONObject(new String(
                read(DIR + "defaults.json"), StandardCharsets.UTF_8));
            JSONObject defaultFaces = defaultsRoot.getJSONObject("faces");
            JSONObject defaultSha = defaultsRoot.getJSONObject("sha256");
            java.util.Iterator<String> defIt = defaultFaces.keys();
            while (defIt.hasNext()) {
                String id = defIt.next();
                if (!faces.has(id)) faces.put(id, defaultFaces.getJSONObject(id));
            }
            // Default hashes are written into the root's sha256 object, so the copy loop further
            // down picks them up too.
            JSONObject shaRoot = root.getJSONObject("sha256");
            java.util.Iterator<String> shIt = defaultSha.keys();
            while (shIt.hasNext()) {
                String key = shIt.next();
                if (!shaRoot.has(key)) shaRoot.put(key, defaultSha.getString(key));
            }
            Iterator<String> ids = faces.keys();
            while (ids.hasNext()) {
                String id = ids.next();
                JSONObject face = faces.getJSONObject(id);
                out.faces.put(id, new Ref(face.getString("tone"), face.getString("low"),
                    face.isNull("file") ? null : face.getString("file"), mean(face), -1));
                // fileMale is optional; an absent or null value leaves the face without a male
                // file.
                if (face.has("fileMale") && !face.isNull("fileMale"))
                    MALE_FILES.put(id, face.getString("fileMale"));
            }
            JSONObject tones = root.getJSONObject("tones");
            ids = tones.keys();
            while (ids.hasNext()) {
                String name = ids.next();
                JSONObject tone = tones.getJSONObject(name);
                out.tones.put(name, new Ref(name, tone.getString("low"), null,
                    mean(tone), tone.getInt("bodyTone")));
            }
            JSONObject vit = root.getJSONObject("vitiligo");
            ids = vit.keys();
            while (ids.hasNext()) {
                String index = ids.next();
                // Vitiligo keys are parsed as integer tone ids; a non-numeric key throws and ends
                // up as the unreadable-manifest IOException.
                out.vit.put(Integer.parseInt(index), vit.getJSONObject(index).getString("file"));
            }
            JSONArray order = root.getJSONArray("order");
            for (int i = 0; i < order.length(); i++) {
                // "rosto:NN" -> id 47 + NN
                String id = order.getString(i);
                // Example "rosto:05" gives 5 + 47 = 52. Without a colon, indexOf returns -1 and
                // the whole string is parsed.
                out.order.add(Integer.parseInt(id.substring(id.indexOf(':') + 1)) + 47);
            }
            JSONObject sha = root.getJSONObject("sha256");
            ids = sha.keys();
            while (ids.hasNext()) {
                String file = ids.next();
                out.sha.put(file, sha.getString(file));
            }
            manifest = out;
            return out;
        } catch (JSONException | RuntimeException exc) {
            throw new IOException("Rosto pronto: manifesto ilegivel", exc);
        }
    }

    /**
     * Takes the first three meanLab values; a shorter array throws JSONException.
     */
    private static double[] mean(JSONObject source) throws JSONException {
        JSONArray array = source.getJSONArray("meanLab");
        return new double[] { array.getDouble(0), array.getDouble(1), array.getDouble(2) };
    }

    /**
     * Example: 52 gives "rosto:05"; an id below 47 gives a negative key such as "rosto:-7" for 40.
     */
    static String faceKey(int faceId) {
        return String.format(Locale.ROOT, "rosto:%02d", faceId - 47);
    }

    /**
     * Returns the manifest's own list, not a copy; on a load failure it returns a new empty list.
     */
    static List<Integer> order() {
        try {
            return manifest().order;
        } catch (IOException ignored) {
            return new ArrayList<>();
        }
    }

    /**
     * Ids below 47 are rejected before the manifest is even loaded.
     */
    static boolean hasFace(int faceId) {
        try {
            return faceId >= 47 && manifest().faces.containsKey(faceKey(faceId));
        } catch (IOException ignored) {
            return false;
        }
    }

    // tom nativo do rosto; 1 quando ausente ou desconhecido
    static int nativeTone(int faceId) {
        // A manifest load failure also yields tone 1.
        try {
            Ref ref = manifest().faces.get(faceKey(faceId));
            int tone = ref == null ? 0 : HypeRostoTone488.id(ref.tone);
            return tone > 0 ? tone : 1;
        } catch (IOException ignored) {
            return 1;
        }
    }

    // tom de corpo associado ao tom; -1 quando nao ha
    static int bodyTone(int faceId) {
        try {
            Ref ref = manifest().tones.get(HypeRostoTone488.name(faceId));
            return ref == null ? -1 : ref.bodyTone;
        } catch (IOException ignored) {
            return -1;
        }
    }

    // ---- pixels certificados --------------------------------------------------

    private static byte[] read(String relative) throws IOException {
        // Without init() there is no AssetManager, and every read fails.
        AssetManager manager = assets;
        if (manager == null) throw new IOException("Rosto pronto: assets indisponiveis");
        try (InputStream in = manager.open(relative); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[65536];
            int read;
            // Copies in 64 KiB chunks until read returns 0 or -1, checking the running size after
            // each chunk.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
                if (out.size() > MAX_ASSET) throw new IOException("Rosto pronto: asset grande demais");
            }
            return out.toByteArray();
        }
    }

    /**
     * A cache hit returns at once with no hash check. Otherwise the file must have a manifest hash
     * equal to the SHA-256 of its bytes, and must decode to exactly size by size.
     */
    static synchronized int[] pixels(String file, int size) throws IOException {
        int[] cached = PIXELS.get(file);
        if (cached != null) return cached;
        String expected = manifest().sha.get(file);
        byte[] png = read(DIR + file);
        if (expected == null || !expected.equals(HypeLegacyFace481.sha256(png)))
            throw new IOException("Rosto pronto: " + file + " alterado");
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Unscaled, 8-bit, non-premultiplied decoding keeps the stored channel values unchanged
        // for the mask and tone math.
        opts.inScaled = false;
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        opts.inPremultiplied = false;
        Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length, opts);
        if (bitmap == null || bitmap.getWidth() != size || bitmap.getHeight() != size) {
            // The bitmap is recycled on both the reject path and the success path.
            if (bitmap != null) bitmap.recycle();
            throw new IOException("Rosto pronto: " + file + " invalido");
        }
        try {
            int[] out = new int[size * size];
            bitmap.getPixels(out, 0, size, 0, 0, size, size);
            PIXELS.put(file, out);
            return out;
        } finally {
            bitmap.recycle();
        }
    }

    // mascara de pele (canal vermelho > 127) e peso do centro (canal vermelho / 255)
    private static synchronized void masks() throws IOException {
        if (skin != null) return;
        int[] skinPixels = pixels("skin.png", SIZE);
        int[] centerPixels = pixels("center.png", SIZE);
        boolean[] mask = new boolean[SIZE * SIZE];
        double[] edit = new double[SIZE * SIZE];
        for (int i = 0; i < mask.length; i++) {
            mask[i] = ((skinPixels[i] >>> 16) & 0xff) > 127;
            edit[i] = ((centerPixels[i] >>> 16) & 0xff) / 255.0;
        }
        // as mascaras ja decodificadas bastam; os pixels saem do cache
        PIXELS.remove("skin.png");
        PIXELS.remove("center.png");
        skin = mask;
        center = edit;
    }

    /**
     * Decodes the LOW map once and keeps it in LOWS; the raw pixels leave PIXELS so they don't use
     * up LRU slots.
     */
    private static synchronized double[] low(String file) throws IOException {
        double[] cached = LOWS.get(file);
        if (cached != null) return cached;
        int[] lowPixels = pixels(file, LOW);
        cached = HypeRostoTone488.decodeLow(lowPixels);
        PIXELS.remove(file);
        LOWS.put(file, cached);
        return cached;
    }

    /** Pixels do rosto escolhido, certificados (sem compor). */
    static int[] facePixels(int faceId) throws IOException {
        Ref face = manifest().faces.get(faceKey(faceId));
        if (face == null || face.file == null) throw new IOException("Rosto pronto: rosto " + faceId + " fora do pacote");
        String file = maleWanted ? MALE_FILES.get(faceKey(faceId)) : null;
        return pixels(file != null ? file : face.file, SIZE);
    }

    // ---- composicao -------------------------------------------------------------

    private static Ref parentRef(Manifest manifest, int parent) throws IOException {
        // Parent 46 resolves to the "whi" tone entry; any other parent resolves to the "hype:NN"
        // face entry, for example 3 to "hype:03".
        if (parent == 46) return manifest.tones.get("whi");
        Ref ref = manifest.faces.get(String.format(Locale.ROOT, "hype:%02d", parent));
        if (ref == null) throw new IOException("Rosto pronto: pai de pele " + parent + " fora do pacote");
        return ref;
    }

    /**
     * Compoe o rosto final: rosto pronto do pacote (skin >= 47) ou a pele dos pais
     * recolorida para o tom escolhido.
     */
    static synchronized int[] compose(int[] runtimeSkin488, Sel selection,
                                      int[] parents, double weightA, double weightB) throws IOException {
        Sel effective = selection;
        // Every skin from 97 to 142 collapses to 97, or to 98 while maleWanted is on; for example
        // 120 becomes 97.
        if (selection.skin >= 97 && selection.skin <= 142)
            effective = selection.withSkin(maleWanted ? 98 : 97);
        Manifest manifest = manifest();
        // run() passes skin and center to the recolor step, so the masks must exist first.
        masks();
        if (effective.skin >= 47) {
            Ref face = manifest.faces.get(faceKey(effective.skin));
            if (face == null || face.file == null) throw new IOException("Rosto pronto: rosto " + effective.skin + " fora do pacote");
            // A tone of 0 or less falls back to the face's native tone.
            int tone = effective.tone > 0 ? effective.tone : HypeRostoTone488.id(face.tone);
            // Example key "face:52:3:f". A repeat request returns the same array without
            // recoloring.
            String memo = "face:" + effective.skin + ":" + tone + (maleWanted ? ":m" : ":f");
            if (memo.equals(lastKey)) return lastOut;
            int[] source = facePixels(effective.skin);
            // No source LOW map is needed when the target tone equals the face's native tone.
            double[] tgt = HypeRostoTone488.name(tone).equals(face.tone) ? null : low(face.low);
            return memo(memo, run(source, face.tone, face.mean, tgt, tone, manifest));
        }
        // The parent path needs a full 512×512 skin, already blended by the caller.
        if (runtimeSkin488 == null || runtimeSkin488.length != SIZE * SIZE)
            throw new IOException("Rosto pronto: pele dos pais ausente");
        double[] weights = HypeRostoTone488.weights(weightA, weightB);
        Ref[] refs = new Ref[3];
        int carrier = 0;
        // carrier is the parent with the largest weight; the strict comparison keeps the earliest
        // index on ties.
        for (int i = 0; i < 3; i++) {
            refs[i] = parentRef(manifest, parents[i]);
            if (weights[i] > weights[carrier]) carrier = i;
        }
        // tom de origem: o do pai de maior peso
        String fileTone = refs[carrier].tone;
        int tone = effective.tone > 0 ? effective.tone : HypeRostoTone488.id(fileTone);
        double[] meanLab = new double[3];
        // The source mean Lab is the weighted sum of the three parents' means.
        for (int i = 0; i < 3; i++)
            for (int c = 0; c < 3; c++) meanLab[c] += refs[i].mean[c] * weights[i];
        double[] tgt = HypeRostoTone488.name(tone).equals(fileTone) ? null
            : HypeRostoTone488.mix(new double[][] { low(refs[0].low), low(refs[1].low), low(refs[2].low) }, weights);
        return run(runtimeSkin488, fileTone, meanLab, tgt, tone, manifest);
    }

    /**
     * Records the packaged-face result as the only memo entry and returns it.
     */
    private static int[] memo(String key, int[] value) {
        lastKey = key;
        lastOut = value;
        return value;
    }

    /**
     * The target tone must exist in the pack, and vitiligo tones also need their mask file. When
     * the source and target tones match, null is passed for both LOW maps.
     */
    private static int[] run(int[] source, String sourceTone, double[] sourceMean, double[] tgt,
                             int tone, Manifest manifest) throws IOException {
        Ref target = manifest.tones.get(HypeRostoTone488.name(tone));
        if (target == null) throw new IOException("Rosto pronto: tom " + tone + " fora do pacote");
        int[] vit = null;
        if (HypeRostoTone488.vitiligo(tone)) {
            String vitFile = manifest.vit.get(tone);
            if (vitFile == null) throw new IOException("Rosto pronto: vitiligo " + tone);
            vit = pixels(vitFile, SIZE);
        }
        // mesmo tom de origem e destino: sem mapa LOW do alvo
        boolean grayscale = HypeRostoTone488.name(tone).equals(sourceTone);
        return HypeRostoTone488.recolor(source, sourceTone, sourceMean,
            tgt, tone, target.mean, grayscale ? null : low(target.low),
            vit, skin, center);
    }

    /** Mistura por canal: a com b pelo peso bw, depois o resultado com c pelo peso cw. */
    static int[] blend3(int[] a, int[] b, int[] c, double bw, double cw) {
        int[] out = new int[SIZE * SIZE];
        for (int p = 0; p < out.length; p++) {
            int px = 0xff000000;
            for (int sh = 0; sh <= 16; sh += 8) {
                int av = (a[p] >>> sh) & 0xff, bv = (b[p] >>> sh) & 0xff, cv = (c[p] >>> sh) & 0xff;
                double v = bw == 0.0 ? av : bw == 1.0 ? bv : bv * bw + av * (1.0 - bw);
                if (cw != 1.0) {
                    if (cw != 0.0) v = v * (1.0 - cw) + cv * cw;
                    cv = (int) Math.round(v);
                }
                px |= cv << sh;
            }
            out[p] = px;
        }
        return out;
    }

    /**
     * Rosto masculino gravado em PNG no diretorio de cache; reaproveita o arquivo quando
     * ja existe.
     */
    static File maleHead(HypeSkinBlend parentPack, Sel selection, int[] parents,
                         double weightA, double weightB, File cacheDir) throws IOException {
        if (cacheDir == null) throw new IOException("Rosto pronto: cache privado indisponivel");
        // Negative tones are named as t00, the same as tone 0.
        int tone = selection.tone > 0 ? selection.tone : 0;
        // Packaged faces are named by skin and tone only. Parent blends add the three parents and
        // both weights scaled by 1000, so 0.5 becomes 0500.
        String name = selection.skin >= 47
            ? String.format(Locale.ROOT, "hype-rostos597-f%02d-t%02d.png", selection.skin, tone)
            : String.format(Locale.ROOT, "hype-rostos597-p%d-%d-%d-%04d-%04d-t%02d.png",
                parents[0], parents[1], parents[2],
                Math.round(weightA * 1000), Math.round(weightB * 1000), tone);
        File out = new File(cacheDir, name);
        // A non-empty file already in the cache is returned without composing anything.
        if (out.isFile() && out.length() > 0) return out;
        int[] result;
        if (selection.skin < 47) {
            if (parentPack == null) throw new IOException("Rosto pronto: pacote de pele masculino indisponivel");
            // pai 46 usa os pixels legados; os demais vem do pacote de pele
            int[][] parentHeads = new int[3][];
            for (int i = 0; i < 3; i++) {
                int own = parents[i];
                parentHeads[i] = own == 46 ? HypeLegacyFace481.pixels() : parentPack.headPixels(own);
            }
            result = blend3(parentHeads[0], parentHeads[1], parentHeads[2], weightA, weightB);
        } else result = null;
        // Holding the class lock keeps the male flag set for this compose alone; compose re-enters
        // the same lock, and finally clears the flag even when compose fails.
        synchronized (HypeRostoFaces488.class) {
            maleWanted = true;
            try { result = compose(result, selection, parents, weightA, weightB); }
            finally { maleWanted = false; }
        }
        // compose may return the memoized array, which is only encoded here, never written to.
        writePng(out, result);
        return out;
    }

    /**
     * Encodes a SIZE by SIZE image through HypeFemaleFaceCore.encodePng with its last argument set
     * to 1.
     */
    static byte[] png(int[] pixels) throws IOException {
        return HypeFemaleFaceCore.encodePng(pixels, SIZE, SIZE, 1);
    }

    /**
     * Writes to a temporary file and syncs it to disk before renaming. If the rename fails, the
     * target is deleted and the rename tried once more; a second failure removes the temporary
     * file and throws.
     */
    private static void writePng(File out, int[] pixels) throws IOException {
        byte[] bytes = png(pixels);
        File tmp = new File(out.getPath() + ".tmp488");
        try (FileOutputStream stream = new FileOutputStream(tmp)) {
            stream.write(bytes);
            stream.getFD().sync();
        }
        if (!tmp.renameTo(out)) {
            out.delete();
            if (!tmp.renameTo(out)) {
                tmp.delete();
                throw new IOException("Rosto pronto: gravar " + out.getName());
            }
        }
    }

    /**
     * Drops decoded pixels and the compose memo; the manifest, LOW maps, masks and male file table
     * stay loaded.
     */
    static synchronized void release() {
        PIXELS.clear();
        lastKey = null;
        lastOut = null;
    }
}
