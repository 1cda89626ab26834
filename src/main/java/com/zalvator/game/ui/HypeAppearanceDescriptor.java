/*
 * Packs one appearance folder of up to 18 text and JSON files into a single checksummed binary
 * descriptor, and unpacks such a descriptor back into a folder. encode reads the folder and writes
 * a structured block of FNV-hashed ids and clamped numbers in a fixed byte order, followed by a
 * deflated copy of the profile file and the active gender's files. applyState checks the header,
 * lengths and CRC, inflates the files, validates the block with Structured.parse, rewrites every
 * file in memory to agree with the block, and only then writes to disk. The preserve and uniform
 * helpers stage descriptors in scratch folders, splice byte ranges of the structured block,
 * re-encode to get the compressed part and recompute the CRC. Their hard-coded offsets depend on
 * the field order shared by encode and parse, so all three must change together.
 */
package com.zalvator.game.ui;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Descritor binario unico da aparencia: cabecalho fixo de 16 bytes, um bloco estruturado e o
 * conteudo comprimido dos 18 arquivos de aparencia.
 */
public final class HypeAppearanceDescriptor {

    public static final int MAGIC = 0x31444148; // "HAD1" lendo os bytes em ordem
    /**
     * applyState rejects any descriptor whose byte 4 holds another value.
     */
    public static final int VERSION = 1;
    /**
     * Header layout: magic at 0-3, version at 4, gender flag at 5 (1 means female), catalog
     * revision short at 6, structured length short at 8, compressed length short at 10, and at 12
     * a CRC32 over every byte after the header.
     */
    public static final int HEADER_BYTES = 16;
    /**
     * Checked by encode, applyState and every splicing method, so no path produces or accepts a
     * descriptor larger than this.
     */
    public static final int MAX_BYTES = 8 * 1024;
    /**
     * read returns null for a file larger than this, record lengths above it are rejected, and
     * inflate stops once its output passes eight times this value.
     */
    static final int MAX_FILE = 64 * 1024;
    /**
     * Written as a little-endian short at offset 6; applyState does not read it back.
     */
    public static final int CATALOG_REV = 1;

    /**
     * The position in this array fixes the order of the ten head layer records. Index 1 (beard)
     * and index 2 (eyebrows) are also addressed by number in encode and reconcileMale. Each name
     * is the fnv prefix of its layer id, so renaming an entry changes every stored hash for that
     * group.
     */
    static final String[] HEAD_GROUPS = {"blemishes", "beard", "eyebrows", "ageing", "makeup",
            "blush", "complexion", "sundamage", "lipstick", "freckles"};
    /**
     * Three body layer records, written without the tint byte that head layers carry.
     */
    static final String[] BODY_GROUPS = {"chestHair", "bodyBlemishes", "bodyBlemishesAdditional"};
    /**
     * Sixteen 5-byte clothes records in this order. Index 3 ("hair") is addressed by number in
     * repairAuthoritativeHair and at tail+16 in preserveBarberOutfit, so the order cannot change
     * without those offsets.
     */
    static final String[] CLOTHES_SLOTS = {"jbib", "lowr", "feet", "hair", "uppr", "accs", "berd", "task",
            "hand", "p_head", "p_eyes", "p_ears", "p_lwrist", "p_rwrist", "teef", "decl"};
    /**
     * Parallel to FILE_PATHS: entry i is the record id that stores file i. Index 0 (id 1, the
     * profile) is always packed. Ids below 20 form the male half and ids 20 and up the female
     * half, which is how encode and applyState pick the files. Example: indexOf(FILE_IDS, 29) is
     * 17, the rosto-skin path.
     */
    static final int[] FILE_IDS = {1, 2, 3, 4, 5, 6, 7, 20, 21, 22, 23, 24, 25, 26, 27, 28, 8, 29};
    /**
     * Paths are relative to the folder passed in. Lookups such as FILE_PATHS[indexOf(FILE_IDS,
     * 23)] rely on both arrays keeping the same order and length.
     */
    static final String[] FILE_PATHS = {"profile-gender.txt", "head-blend.txt", "face-features.txt",
            "face-style.json", "upper-component.txt", "extra-slots-test.txt", "wardrobe-extras-selection.txt",
            "female-local-head-selection/head-blend.txt", "female-local-head-selection/face-features.txt",
            "female-local-head-selection/head-overlays.json", "female-local-input/female-clothes-selection.txt",
            "female-local-input/female-hair-color.txt", "female-local-input/female-tattoo-selection.txt",
            "female-local-input/female-body-selection.json", "female-local-input/female-body-tone.txt",
            "female-local-input/female-skin-selection.txt", "male-glove.txt",
            "female-local-head-selection/rosto-skin.txt"};

    private HypeAppearanceDescriptor() {
    }

    /**
     * Hash FNV-1a de 32 bits de "slot:id": "" ou nulo -> 0; o resto nunca e zero.
     */
    public static int fnv(String slot, String id) {
        // Zero is the "nothing selected" value everywhere in the block: empty clothes slots,
        // cleared layers and a missing hair all hash to 0, and readers compare against it.
        if (id == null || id.isEmpty()) return 0;
        // The slot prefix keeps equal ids in different slots apart: "hair:12" and "uppr:12" give
        // different hashes, so a record can only match an id from its own slot.
        String s = slot + ":" + id;
        // Standard 32-bit FNV-1a offset basis and prime; Java int overflow gives the modulo 2^32
        // arithmetic the algorithm needs.
        int h = 0x811C9DC5;
        byte[] bytes = s.getBytes(StandardCharsets.US_ASCII);
        for (byte b : bytes) h = (h ^ (b & 0xFF)) * 0x01000193;
        // A real id whose hash is 0 is moved to 1, so it can never read as the empty marker.
        return h == 0 ? 1 : h;
    }

    /** Le o conjunto do aparelho na pasta dada e devolve a carga canonica do descritor. */
    public static byte[] encode(File dir) throws IOException {
        // The profile is read first because the gender decides which blend, features, layer and
        // clothes files are used and which half of FILE_IDS gets packed.
        byte[] profile = read(new File(dir, FILE_PATHS[0]));
        boolean female = isFemale(profile);
        // A 2 KiB scratch buffer is enough because the block is 232 bytes plus 6 per tattoo, and
        // tattoos are capped at 128: 232 + 768 = 1000 bytes at most.
        ByteBuffer b = ByteBuffer.allocate(2 * 1024).order(ByteOrder.LITTLE_ENDIAN);

        // Female profiles take blend and features from the female-local-head-selection copies;
        // male profiles take the root files.
        String blendPath = female ? FILE_PATHS[7] : FILE_PATHS[1];
        String featPath = female ? FILE_PATHS[8] : FILE_PATHS[2];
        int[] blend = parseBlend(read(new File(dir, blendPath)));
        JSONObject style = json(read(new File(dir, FILE_PATHS[3])));
        // The rosto selection comes from the id 29 file for female profiles and is derived from
        // the style document for male ones. rostoSkinBytes then combines it with the blend
        // parents.
        HypeRostoTone488.Sel rosto = female
                ? HypeRostoTone488.Sel.parse(string(read(new File(dir, FILE_PATHS[indexOf(FILE_IDS, 29)]))))
                : HypeRostoFaces488.fromStyle(style);
        int[] stored = rostoSkinBytes(blend, rosto, female);
        // Bytes 0-2 hold the legacy shape bytes and bytes 3-5 the skin bytes. Structured.parse
        // reads each shape/skin pair back, through HypeLegacyFace481.decode or the rosto slots.
        for (int i = 0; i < 3; i++) b.put((byte) HypeLegacyFace481.shapeByte(blend[i], female));
        for (int i = 0; i < 3; i++) b.put((byte) stored[i]);
        // Bytes 6-7 hold mix and mix3 in hundredths. Bytes 8-9 repeat them, and parse skips the
        // copies.
        b.put((byte) blend[3]).put((byte) blend[4]);
        b.put((byte) blend[3]).put((byte) blend[4]); // copia da mistura no lugar dos terceiros legados
        float[] features = parseFeatures(read(new File(dir, featPath)));
        for (int i = 0; i < features.length; i++) {
            // Bytes 10-29: each feature is multiplied by 100, rounded and clamped. For example
            // 0.354 becomes 35 and -1.7 becomes -100. Parse accepts -100..100 for the first 18 and
            // only 0..100 for the last two.
            b.put((byte) Math.max(i < 18 ? -100 : 0, Math.min(100, Math.round(features[i] * 100f))));
        }

        // Indexed by HEAD_GROUPS position. A slot left null is written by putLayer as hash 0,
        // opacity 100 and colours 0.
        JSONObject[] layers = new JSONObject[HEAD_GROUPS.length];
        int eye = -1;
        if (female) {
            JSONObject eye2 = json(read(new File(dir, FILE_PATHS[9])));
            if (eye2 != null) {
                JSONArray arr = eye2.optJSONArray("layers");
                if (arr != null) {
                    for (int i = 0; i < arr.length() && i < HEAD_GROUPS.length; i++) {
                        JSONObject layer = arr.optJSONObject(i);
                        if (layer == null) continue;
                        // Female layers carry their own slot number, defaulting to the array
                        // index. Numbers outside 0..9 are dropped, and a later layer naming the
                        // same slot replaces an earlier one.
                        int slot = layer.optInt("slot", i);
                        if (slot >= 0 && slot < HEAD_GROUPS.length) layers[slot] = layer;
                    }
                }
                // A JSON null sourceCellIndex and a missing one both become -1.
                eye = eye2.isNull("sourceCellIndex") ? -1 : eye2.optInt("sourceCellIndex", -1);
            }
        } else if (style != null) {
            // nativeHeadLayers is positional: entry i is HEAD_GROUPS[i]. When it exists, the loose
            // beard and eyebrow keys of the style are not consulted.
            JSONObject native_ = style.optJSONObject("nativeHeadLayers");
            JSONArray nativeArr = native_ == null ? null : native_.optJSONArray("layers");
            if (nativeArr != null) {
                for (int i = 0; i < nativeArr.length() && i < HEAD_GROUPS.length; i++) {
                    layers[i] = nativeArr.optJSONObject(i);
                }
            } else {
                // Without native layers, entries are placed by their "group" name, and then the
                // beard and eyebrow slots are rebuilt from the loose style keys. Those keys
                // therefore override any grouped beard or eyebrows entry, and a missing key leaves
                // an empty id with opacity 1.
                JSONArray arr = style.optJSONArray("layers");
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        JSONObject layer = arr.optJSONObject(i);
                        if (layer == null) continue;
                        int slot = indexOf(HEAD_GROUPS, layer.optString("group"));
                        if (slot >= 0) layers[slot] = layer;
                    }
                }
                // sem nativeHeadLayers: barba e sobrancelha soltas viram camadas.
                layers[1] = layer("beard", str(style, "beard"),
                        style.optDouble("beardOpacity", 1), style.optInt("primary", 0),
                        style.optInt("secondary", 0));
                layers[2] = layer("eyebrows", str(style, "eyebrow"),
                        style.optDouble("eyebrowOpacity", 1),
                        style.optInt("eyebrowPrimary", 0),
                        style.optInt("eyebrowSecondary", 0));
            }
            eye = style.optInt("eye", -1);
        }
        // Byte 30 holds the count 10, bytes 31-110 hold ten 8-byte layer records, and byte 111
        // holds the eye.
        b.put((byte) HEAD_GROUPS.length);
        for (int i = 0; i < HEAD_GROUPS.length; i++) {
            putLayer(b, HEAD_GROUPS[i], layers[i], true);
        }
        b.put((byte) Math.max(-1, Math.min(127, eye)));

        // Maps slot name to "id" or "id:letter". The hair entry is reused for bytes 112-116 and
        // again for clothes record 3.
        Map<String, String> clothes = new HashMap<>();
        int hairPrimary = -1;
        if (female) {
            String cloth = string(read(new File(dir, FILE_PATHS[10])));
            if (cloth != null) {
                // Each line splits at its first '=' and both sides are trimmed. Lines without '=',
                // or starting with it, are ignored, and a repeated key keeps its last value.
                for (String line : cloth.split("\n")) {
                    int eq = line.indexOf('=');
                    if (eq > 0) clothes.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
            }
            // The "#glove" line only fills uppr when no uppr line exists. A real uppr pick always
            // wins.
            if (!clothes.containsKey("uppr") && clothes.containsKey("#glove")) {
                clothes.put("uppr", clothes.get("#glove"));
            }
            String hairPath = string(read(new File(dir, FILE_PATHS[11])));
            if (hairPath != null) {
                try {
                    // An unparsable hair colour leaves hairPrimary at -1.
                    hairPrimary = Integer.parseInt(hairPath.trim());
                } catch (NumberFormatException ignore) {
                }
            }
        } else if (style != null) {
            // putPick adds a slot only when the id key exists and appends the texture after ':',
            // for example "12" and "c" give "12:c".
            putPick(clothes, "jbib", str(style, "wardrobeJbib"), str(style, "wardrobeJbibTexture"));
            putPick(clothes, "lowr", str(style, "wardrobeLowr"), str(style, "wardrobeLowrTexture"));
            putPick(clothes, "feet", str(style, "wardrobeFeet"), str(style, "wardrobeFeetTexture"));
            putPick(clothes, "hair", str(style, "wardrobeHair"), str(style, "wardrobeHairTexture"));
            putPick(clothes, "uppr", str(style, "wardrobeUppr"), str(style, "wardrobeUpprTexture"));
            // The glove file is the fallback for uppr. Blank content leaves the slot empty.
            if (!clothes.containsKey("uppr")) {
                String luva = string(read(new File(dir, FILE_PATHS[indexOf(FILE_IDS, 8)])));
                if (luva != null && !luva.trim().isEmpty()) clothes.put("uppr", luva.trim());
            }
            // Extras are added last, so an extras key naming one of the five main slots overwrites
            // the pick above.
            JSONObject extras = style.optJSONObject("wardrobeExtras");
            if (extras != null) {
                Iterator<String> it = extras.keys();
                while (it.hasNext()) {
                    String slot = it.next();
                    clothes.put(slot, extras.optString(slot));
                }
            }
            hairPrimary = style.has("hairPrimary") ? style.optInt("hairPrimary", -1) : -1;
        }
        // A pick is split at its first ':'. For example "12:c" gives id "12" and letter "c", which
        // letter() stores as 2. A pick without ':' gets letter byte 0.
        String hairPick = clothes.get("hair");
        String hairId = hairPick, hairLetter = null;
        if (hairPick != null) {
            int c2 = hairPick.indexOf(':');
            hairId = c2 < 0 ? hairPick : hairPick.substring(0, c2);
            hairLetter = c2 < 0 ? null : hairPick.substring(c2 + 1);
        }
        // Bytes 112-115 hold the hair hash and byte 116 its letter.
        b.putInt(fnv("hair", hairId)).put(letter(hairLetter));
        // Byte 117: a colour that HypeHairFree.isRGB accepts is stored as 0 and carried in the
        // trailer appended at the end. Other values are clamped to -1..63. Byte 118 is a reserved
        // -1.
        b.put((byte) Math.max(-1, Math.min(63, HypeHairFree.isRGB(hairPrimary) ? 0 : hairPrimary)));
        b.put((byte) -1);

        // Byte 119 is the tone kind and bytes 120-123 its data. Kind 3 is rosto tone, 2 is the
        // female body tone, 1 is the male skinBlend and 0 is none. Parse requires tone[0] in 1..11
        // for kind 3.
        if (rosto.active()) {
            // A rosto tone of 0 or less falls back to the tone HypeRostoFaces488 derives from the
            // rosto skin code.
            int tone = rosto.tone > 0 ? rosto.tone : HypeRostoFaces488.nativeTone(rosto.skin);
            b.put((byte) 3).put((byte) tone).put((byte) 0).put((byte) 0).put((byte) 0);
        } else if (female) {
            // An unparsable or missing female body-tone file gives tone 0 under kind 2.
            String t = string(read(new File(dir, FILE_PATHS[14])));
            int tone = 0;
            if (t != null) {
                try {
                    tone = Integer.parseInt(t.trim());
                } catch (NumberFormatException ignore) {
                }
            }
            b.put((byte) 2).put((byte) tone).put((byte) 0).put((byte) 0).put((byte) 0);
        } else {
            JSONObject smooth = style != null ? style.optJSONObject("skinBlend") : null;
            if (smooth == null) {
                b.put((byte) 0).put((byte) 0).put((byte) 0).put((byte) 0).put((byte) 0);
            } else {
                // first, second and third are stored as bytes and mix as hundredths, for example
                // mix 0.4 becomes 40.
                b.put((byte) 1)
                        .put((byte) smooth.optInt("first", 0))
                        .put((byte) smooth.optInt("second", 0))
                        .put((byte) smooth.optInt("third", 0))
                        .put((byte) Math.round(smooth.optDouble("mix", 0) * 100));
            }
        }

        // Body layers are matched by group name. Unknown groups are skipped, and a later entry for
        // the same group replaces an earlier one.
        JSONObject[] bodyLayers = new JSONObject[BODY_GROUPS.length];
        JSONArray bodyArr = null;
        if (female) {
            JSONObject body = json(read(new File(dir, FILE_PATHS[13])));
            bodyArr = body == null ? null : body.optJSONArray("layers");
        } else if (style != null) {
            bodyArr = style.optJSONArray("bodyLayers");
        }
        if (bodyArr != null) {
            for (int i = 0; i < bodyArr.length(); i++) {
                JSONObject layer = bodyArr.optJSONObject(i);
                if (layer == null) continue;
                int slot = indexOf(BODY_GROUPS, layer.optString("group"));
                if (slot >= 0) bodyLayers[slot] = layer;
            }
        }
        // Byte 124 holds the count 3, and bytes 125-145 hold three 7-byte records with no tint
        // byte.
        b.put((byte) BODY_GROUPS.length);
        for (int i = 0; i < BODY_GROUPS.length; i++) {
            putLayer(b, BODY_GROUPS[i], bodyLayers[i], false); // camada de corpo nunca e tingida
        }

        List<String[]> tattoos = new ArrayList<>();
        if (female) {
            String sel = string(read(new File(dir, FILE_PATHS[12])));
            // The file must start with FTSEL1. Only lines of exactly a 24-character lowercase hex
            // id and one opacity token are kept, so the header line itself is skipped.
            if (sel != null && sel.startsWith("FTSEL1")) {
                String[] lines = sel.split("\n");
                for (String line : lines) {
                    String[] parts = line.trim().split(" ");
                    if (parts.length == 2 && parts[0].matches("[0-9a-f]{24}")) tattoos.add(parts);
                }
            }
        } else if (style != null) {
            JSONArray arr = style.optJSONArray("tattoos");
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject t = arr.optJSONObject(i);
                    // Male tattoos keep their id and opacity as text, so both sources go through
                    // the same parsing below.
                    if (t != null) tattoos.add(new String[]{t.optString("id"), Double.toString(t.optDouble("opacity", 1))});
                }
            }
        }
        // Only the first 128 tattoos are stored. Byte 146 holds the count, and each tattoo takes 6
        // bytes from 147: hash, a reserved -1, opacity.
        int count = Math.min(128, tattoos.size());
        b.put((byte) count);
        for (int i = 0; i < count; i++) {
            b.putInt(fnv("tattoo", tattoos.get(i)[0])).put((byte) -1);
            double op = 1;
            try {
                op = Double.parseDouble(tattoos.get(i)[1]);
            } catch (NumberFormatException ignore) {
            }
            // Opacity is clamped to 0..1 and stored as a percentage, for example "0.35" becomes
            // 35. An unparsable value counts as 1 and becomes 100.
            b.put((byte) Math.round(Math.max(0, Math.min(1, op)) * 100));
        }

        // The tail starts at 147 + 6n: clothes count, 16 records of 5 bytes, mask short,
        // upperBodyMode and jacketMode, which is 85 bytes. With n tattoos the block is 232 + 6n
        // bytes, the exact length parse requires.
        b.put((byte) CLOTHES_SLOTS.length);
        for (String slot : CLOTHES_SLOTS) {
            String pick = clothes.get(slot);
            String id = pick, letter = null;
            // An empty or missing pick stores hash 0 and letter byte -1. That byte parses back as
            // 255, which every reader skips because textures are only used for 1..25.
            if (pick != null && !pick.isEmpty()) {
                int c2 = pick.indexOf(':');
                id = c2 < 0 ? pick : pick.substring(0, c2);
                letter = c2 < 0 ? null : pick.substring(c2 + 1);
            } else {
                id = null;
            }
            b.putInt(fnv(slot, id)).put(id == null ? (byte) -1 : letter(letter));
        }
        // 0xFFFF and 0xFF mark keys the style lacks. jacketMode also gets 0xFF when it is JSON
        // null. reconcileMale writes these keys back only when they differ from the sentinel.
        int mask = 0xFFFF;
        if (style != null && style.has("extraSlotsMask")) mask = style.optInt("extraSlotsMask", 0);
        b.putShort((short) mask);
        b.put((byte) (style != null && style.has("upperBodyMode") ? style.optInt("upperBodyMode", 0) : 0xFF));
        b.put((byte) (style != null && !style.isNull("jacketMode") && style.has("jacketMode")
                ? style.optInt("jacketMode", 0) : 0xFF));

        // Copies exactly the written bytes, from 0 to position, after the flip.
        int structuredLen = b.position();
        byte[] structured = new byte[structuredLen];
        ((Buffer) b).flip();
        b.get(structured);

        // Plane format: a count byte, then per file an id byte, a 2-byte little-endian length and
        // the content.
        ByteArrayOutputStream files = new ByteArrayOutputStream();
        ByteArrayOutputStream each = new ByteArrayOutputStream();
        int registers = 0;
        for (int i = 0; i < FILE_IDS.length; i++) {
            int id = FILE_IDS[i];
            // Index 0, the profile, is always kept. Otherwise a male profile skips ids 20-29 and a
            // female profile skips ids 2-8.
            if (i != 0 && female != (id >= 20)) continue;
            byte[] content = read(new File(dir, FILE_PATHS[i]));
            // Missing or unreadable files get no record, and applyState later deletes them from
            // the target folder.
            if (content == null) continue;
            each.write(id & 0xFF);
            each.write(content.length & 0xFF);
            each.write((content.length >> 8) & 0xFF);
            each.write(content, 0, content.length);
            registers++;
        }
        // At most 18 records are written, so the count fits one byte.
        files.write(registers);
        files.write(each.toByteArray(), 0, each.size());
        byte[] compressed = deflate(files.toByteArray());

        int total = HEADER_BYTES + structured.length + compressed.length;
        if (total > MAX_BYTES) throw new IOException("Descritor maior que 8192 bytes");
        ByteBuffer out = ByteBuffer.allocate(total).order(ByteOrder.LITTLE_ENDIAN);
        // The CRC is written as 0 first, then computed over every byte after the header and stored
        // at offset 12.
        out.putInt(MAGIC).put((byte) VERSION).put((byte) (female ? 1 : 0)).putShort((short) CATALOG_REV)
                .putShort((short) structured.length)
                .putShort((short) compressed.length)
                .putInt(0)
                .put(structured).put(compressed);
        byte[] bytes = out.array();
        CRC32 crcGen = new CRC32();
        crcGen.update(bytes, HEADER_BYTES, bytes.length - HEADER_BYTES);
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).putInt(12, (int) crcGen.getValue());
        // The trailer gets the 24-bit RGB when the hair colour is RGB, and -1 otherwise.
        int appendRGB = HypeHairFree.isRGB(hairPrimary) ? hairPrimary & 0xFFFFFF : -1;
        return HypeHairFree.append(bytes, appendRGB);
    }

    /**
     * Mantem a roupa do descritor anterior e leva do posterior so o que a barbearia muda: camadas de
     * cabeca e corpo, olho, cabelo e os arquivos correspondentes.
     */
    public static byte[] preserveBarberOutfit(byte[] beforeBytes, byte[] afterBytes,
                                              File appsetData) throws Exception {
        // Passes no wardrobe folder, so a before or after descriptor with a hair clothes record
        // fails in repairAuthoritativeHair.
        return preserveBarberOutfit(beforeBytes, afterBytes, appsetData, null);
    }

    public static byte[] preserveBarberOutfit(byte[] beforeBytes, byte[] afterBytes,
                                              File appsetData, File injectedWardrobeDir) throws Exception {
        // Both inputs are reduced by HypeHairFit.strip, and every offset below is taken on the
        // stripped arrays.
        byte[] before = HypeHairFit.strip(beforeBytes);
        byte[] after = HypeHairFit.strip(afterBytes);
        // The scratch folder is unique per call and the finally block removes it whatever happens.
        File work = new File(appsetData, "barber-" + System.nanoTime());
        File beforeRoot = new File(work, "before");
        File afterRoot = new File(work, "after");
        try {
            // mkdirs returns false when the folder already exists, so a name clash also aborts
            // here.
            if (!beforeRoot.mkdirs() || !afterRoot.mkdirs()) throw new IOException("Barber staging unavailable");
            String timeCycle = null;
            // Each descriptor is expanded and reconciled into its own folder. A gender change
            // would switch which file half is active, so it is refused.
            boolean female = applyState(before, beforeRoot, null, injectedWardrobeDir);
            if (applyState(after, afterRoot, null, injectedWardrobeDir) != female) {
                throw new IOException("Barber gender changed");
            }
            // Female: the head overlay (22) and hair colour (24) files are taken whole from after.
            // Only the "layers" of the body selection and only the hair line of the clothes
            // selection are taken, so the outfit and body tone stay from before.
            if (female) {
                copyBarberFile(afterRoot, beforeRoot, 22);
                copyBarberFile(afterRoot, beforeRoot, 24);
                File device = new File(beforeRoot, FILE_PATHS[indexOf(FILE_IDS, 26)]);
                JSONObject deviceJson = json(read(device));
                JSONObject visualJson = json(read(new File(afterRoot, FILE_PATHS[indexOf(FILE_IDS, 26)])));
                if (deviceJson == null) deviceJson = new JSONObject();
                if (visualJson != null && visualJson.has("layers")) {
                    deviceJson.put("layers", visualJson.get("layers"));
                } else {
                    deviceJson.remove("layers");
                }
                writeFile(device, deviceJson.toString().getBytes(StandardCharsets.UTF_8));
                File color = new File(beforeRoot, FILE_PATHS[indexOf(FILE_IDS, 23)]);
                String visualColor = string(read(new File(afterRoot, FILE_PATHS[indexOf(FILE_IDS, 23)])));
                if (visualColor != null) {
                    for (String line : visualColor.split("\n")) {
                        // The last "hair=" line in after wins. With none, the empty value makes
                        // mergeLines delete the hair line from before.
                        if (line.startsWith("hair=")) timeCycle = line.substring(5);
                    }
                }
                Map<String, String> update = new HashMap<>();
                update.put("hair", timeCycle == null ? "" : timeCycle);
                writeFile(color, mergeLines(string(read(color)), update));
            } else {
                // Male: every barber-owned key is copied from after's style, or removed when after
                // lacks it, so before never keeps a stale beard, layer or hair pick.
                File styleFile = new File(beforeRoot, FILE_PATHS[indexOf(FILE_IDS, 4)]);
                JSONObject style = json(read(styleFile));
                JSONObject visualStyle = json(read(new File(afterRoot, FILE_PATHS[indexOf(FILE_IDS, 4)])));
                if (style == null) style = new JSONObject();
                if (visualStyle == null) visualStyle = new JSONObject();
                String[] keys = {"beard", "eyebrow", "primary", "secondary", "eye", "beardOpacity",
                        "eyebrowOpacity", "eyebrowPrimary", "eyebrowSecondary", "hairPrimary",
                        "layers", "nativeHeadLayers", "bodyLayers",
                        "wardrobeHair", "wardrobeHairTexture"};
                for (String key : keys) {
                    if (visualStyle.has(key)) style.put(key, visualStyle.get(key));
                    else style.remove(key);
                }
                writeFile(styleFile, (style.toString() + "\n").getBytes(StandardCharsets.UTF_8));
            }
            // Re-encoding the merged before folder produces a compressed plane whose files carry
            // the barber changes. Its structured block is discarded and rebuilt from byte ranges
            // below.
            byte[] beforePlain = encode(beforeRoot);
            int beforeLength = ByteBuffer.wrap(before).order(ByteOrder.LITTLE_ENDIAN).getShort(8) & 0xFFFF;
            int afterLength = ByteBuffer.wrap(after).order(ByteOrder.LITTLE_ENDIAN).getShort(8) & 0xFFFF;
            int newStatePrefix = ((ByteBuffer.wrap(beforePlain).order(ByteOrder.LITTLE_ENDIAN).getShort(8) & 0xFFFF)
                    + HEADER_BYTES);
            // The merge starts from before's block. Bytes 30-118 (head count, head layers, eye,
            // hair hash, letter, colour, reserved) and 124-145 (body count and layers) come from
            // after. Tone bytes 119-123 and all tattoos stay from before.
            byte[] mergedState = Arrays.copyOfRange(before, HEADER_BYTES, HEADER_BYTES + beforeLength);
            System.arraycopy(after, HEADER_BYTES + 30, mergedState, 30, 89); // camadas de cabeca, olho e cabelo
            System.arraycopy(after, HEADER_BYTES + 124, mergedState, 124, 22); // camadas de corpo
            // The tail is the clothes count byte. With 2 tattoos it sits at 159, and the block
            // must be 159 + 85 = 244 bytes. The hair clothes record is at tail + 1 + 3 × 5 = tail
            // + 16.
            int beforeTail = 147 + (before[HEADER_BYTES + 146] & 0xFF) * 6;
            int afterTail = 147 + (after[HEADER_BYTES + 146] & 0xFF) * 6;
            if (beforeLength != beforeTail + 85 || afterLength != afterTail + 85) {
                throw new IOException("Barber descriptor layout changed");
            }
            // registro de roupa do slot de cabelo
            System.arraycopy(after, HEADER_BYTES + afterTail + 16, mergedState, beforeTail + 16, 5);
            // The plane is everything in beforePlain after its own header and structured block.
            int planeSize = beforePlain.length - newStatePrefix;
            int total = HEADER_BYTES + mergedState.length + planeSize;
            if (total > MAX_BYTES) throw new IOException("Barber descriptor too large");
            ByteBuffer merged = ByteBuffer.allocate(total).order(ByteOrder.LITTLE_ENDIAN);
            // The first 8 header bytes (magic, version, gender, catalog revision) come from
            // before. The lengths are new and the CRC is filled in below.
            merged.put(before, 0, 8).putShort((short) mergedState.length)
                    .putShort((short) planeSize).putInt(0)
                    .put(mergedState).put(beforePlain, newStatePrefix, planeSize);
            byte[] result = merged.array();
            CRC32 finalCrc = new CRC32();
            finalCrc.update(result, HEADER_BYTES, result.length - HEADER_BYTES);
            // putInt writes into the same array that result refers to.
            merged.putInt(12, (int) finalCrc.getValue());
            return result;
        } finally {
            deleteTree(work);
        }
    }

    /**
     * Mantem o descritor anterior e leva do posterior so as tatuagens (bloco estruturado e selecao);
     * recusa estado inconsistente e valida o resultado aplicando-o.
     */
    public static byte[] preserveTattooAppearance(byte[] beforeBytes, byte[] afterBytes,
                                                  File appsetData) throws Exception {
        // Passes no wardrobe folder, as the barber overload does.
        return preserveTattooAppearance(beforeBytes, afterBytes, appsetData, null);
    }

    public static byte[] preserveTattooAppearance(byte[] beforeBytes, byte[] afterBytes,
                                                  File appsetData, File injectedWardrobeDir) throws Exception {
        byte[] before = HypeHairFit.strip(beforeBytes);
        byte[] after = HypeHairFit.strip(afterBytes);
        File work = new File(appsetData, "tattoo-" + System.nanoTime());
        File beforeRoot = new File(work, "before");
        File afterRoot = new File(work, "after");
        try {
            if (!beforeRoot.mkdirs() || !afterRoot.mkdirs()) throw new IOException("Tattoo staging unavailable");
            boolean female = applyState(before, beforeRoot, null, injectedWardrobeDir);
            boolean afterFemale = applyState(after, afterRoot, null, injectedWardrobeDir);
            // applyState treats any flag other than 1 as male, so the raw flags must also be
            // exactly 0 or 1 and equal.
            if (afterFemale != female || before[5] != after[5] || (before[5] != 0 && before[5] != 1)) {
                throw new IOException("Tattoo gender changed");
            }
            int beforeLength = ByteBuffer.wrap(before).order(ByteOrder.LITTLE_ENDIAN).getShort(8) & 0xFFFF;
            int afterLength = ByteBuffer.wrap(after).order(ByteOrder.LITTLE_ENDIAN).getShort(8) & 0xFFFF;
            // Both blocks must have the 232 + 6n layout so that bytes 146 to the tail can be
            // swapped without moving other fields.
            int beforeTail = 147 + (before[HEADER_BYTES + 146] & 0xFF) * 6;
            int afterTail = 147 + (after[HEADER_BYTES + 146] & 0xFF) * 6;
            if (beforeLength != beforeTail + 85 || afterLength != afterTail + 85) {
                throw new IOException("Tattoo descriptor layout changed");
            }
            // After's descriptor was expanded into afterRoot. Re-encoding that folder and
            // comparing the tattoo count and records with after's proves that the tattoo file
            // taken from afterRoot reproduces exactly the tattoo bytes copied below.
            byte[] applied = encode(afterRoot);
            int stateTailEnd = 147 + (after[HEADER_BYTES + 146] & 0xFF) * 6;
            if ((applied[HEADER_BYTES + 146] & 0xFF) != (after[HEADER_BYTES + 146] & 0xFF)) {
                throw new IOException("Tattoo state does not match records");
            }
            for (int offset = 146; offset < stateTailEnd; offset++) {
                if (applied[HEADER_BYTES + offset] != after[HEADER_BYTES + offset]) {
                    throw new IOException("Tattoo state does not match records");
                }
            }

            // The files come from before's plane unchanged, except the tattoo data. That is the
            // whole selection file (id 25) for female profiles, or only the "tattoos" key of the
            // style document (id 4) for male ones.
            LinkedHashMap<Integer, byte[]> records = tattooRawFiles(before);
            if (female) {
                byte[] selection = read(new File(afterRoot, FILE_PATHS[indexOf(FILE_IDS, 25)]));
                if (selection == null) records.remove(25);
                else records.put(25, selection);
            } else {
                JSONObject stored = json(records.get(4));
                // An existing but unparsable style aborts instead of being replaced by an object
                // holding only tattoos.
                if (records.containsKey(4) && stored == null) throw new IOException("Opening tattoo style invalid");
                if (stored == null) stored = new JSONObject();
                JSONObject visual = json(read(new File(afterRoot, FILE_PATHS[indexOf(FILE_IDS, 4)])));
                if (visual != null && visual.has("tattoos")) stored.put("tattoos", visual.get("tattoos"));
                else stored.remove("tattoos");
                records.put(4, stored.toString().getBytes(StandardCharsets.UTF_8));
            }

            // Same record format as encode. LinkedHashMap keeps before's record order, and the
            // replaced or added id keeps its place or goes last.
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            raw.write(records.size());
            for (Map.Entry<Integer, byte[]> entry : records.entrySet()) {
                byte[] content = entry.getValue();
                raw.write(entry.getKey());
                raw.write(content.length & 0xFF);
                raw.write((content.length >> 8) & 0xFF);
                raw.write(content, 0, content.length);
            }
            byte[] compressed = deflate(raw.toByteArray());
            // The header, the 232 fixed bytes and 6 per tattoo of after give the size of
            // everything before the plane.
            int newTail = HEADER_BYTES + 232 + (after[HEADER_BYTES + 146] & 0xFF) * 6;
            if (newTail + compressed.length > MAX_BYTES) throw new IOException("Tattoo descriptor too large");

            ByteBuffer merged = ByteBuffer.allocate(newTail + compressed.length).order(ByteOrder.LITTLE_ENDIAN);
            // The block is before's bytes 0-145, then after's tattoo count and records, then
            // before's 85-byte clothes tail.
            merged.put(before, 0, 8).putShort((short) (newTail - HEADER_BYTES))
                    .putShort((short) compressed.length).putInt(0)
                    .put(before, HEADER_BYTES, 146).put(after, HEADER_BYTES + 146, stateTailEnd - 146)
                    .put(before, HEADER_BYTES + beforeTail, 85).put(compressed);
            byte[] result = merged.array();
            CRC32 finalCrc = new CRC32();
            finalCrc.update(result, HEADER_BYTES, result.length - HEADER_BYTES);
            merged.putInt(12, (int) finalCrc.getValue());
            // The trailer read from before is reattached, so hair colour data comes from before.
            result = HypeHairFree.append(result, HypeHairFree.trailer(before));
            // A full decode into a third folder must succeed before the result is returned. Any
            // failure propagates, and the finally block removes all staging folders.
            applyState(result, new File(work, "validated"), null, injectedWardrobeDir); // prova final de ida e volta
            return result;
        } finally {
            deleteTree(work);
        }
    }

    /**
     * Strict decode of a plane: known ids only, no duplicate ids, lengths within MAX_FILE and the
     * data, and no bytes left after the last record.
     */
    private static LinkedHashMap<Integer, byte[]> tattooRawFiles(byte[] bytes) throws IOException {
        ByteBuffer source = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        int stateLength = source.getShort(8) & 0xFFFF;
        byte[] plain = inflate(bytes, HEADER_BYTES + stateLength, source.getShort(10) & 0xFFFF);
        if (plain.length < 1) throw new IOException("Tattoo state empty");
        int count = plain[0] & 0xFF;
        int offset = 1;
        LinkedHashMap<Integer, byte[]> out = new LinkedHashMap<>();
        for (int i = 0; i < count; i++) {
            if (offset + 3 > plain.length) throw new IOException("Tattoo state truncated");
            int id = plain[offset++] & 0xFF;
            int length = plain[offset++] & 0xFF;
            length |= (plain[offset++] & 0xFF) << 8;
            if (indexOf(FILE_IDS, id) < 0 || out.containsKey(id) || length > MAX_FILE
                    || offset + length > plain.length) {
                throw new IOException("Tattoo state record invalid");
            }
            out.put(id, Arrays.copyOfRange(plain, offset, offset + length));
            offset += length;
        }
        if (offset != plain.length) throw new IOException("Tattoo state trailing data");
        return out;
    }

    /**
     * The target mirrors the source: the file is copied when present and deleted when the source
     * lacks it.
     */
    private static void copyBarberFile(File source, File target, int id) throws IOException {
        String relative = FILE_PATHS[indexOf(FILE_IDS, id)];
        byte[] bytes = read(new File(source, relative));
        File output = new File(target, relative);
        if (bytes == null) {
            if (output.isFile() && !output.delete()) throw new IOException("Barber file removal failed");
        } else {
            writeFile(output, bytes);
        }
    }

    /** Aplica o blob na pasta; devolve true se o perfil for feminino. */
    public static boolean applyState(byte[] container, File dir) throws IOException {
        return applyState(container, dir, null);
    }

    /**
     * Usa a propria pasta como origem do guarda-roupa quando ela contem face-runtime/wardrobe.
     */
    static boolean applyState(byte[] container, File dir, Runnable inMemory) throws IOException {
        // When the folder contains face-runtime/wardrobe, the folder itself serves as the wardrobe
        // root, and repairAuthoritativeHair reads its catalog from dir/face-runtime.
        File inferred = new File(dir, "face-runtime/wardrobe");
        File injectedWardrobeDir = inferred.isDirectory() ? dir : null;
        return applyState(container, dir, inMemory, injectedWardrobeDir);
    }

    static boolean applyState(byte[] container, File dir, Runnable inMemory,
                              File injectedWardrobeDir) throws IOException {
        // The hair-fit data is taken before stripping and written to the folder only after all
        // files succeed.
        byte[] hair = HypeHairFit.extract(container);
        container = HypeHairFit.strip(container);
        if (container == null || container.length < HEADER_BYTES || container.length > MAX_BYTES) {
            throw new IOException("Tamanho invalido");
        }
        ByteBuffer b = ByteBuffer.wrap(container).order(ByteOrder.LITTLE_ENDIAN);
        if (b.getInt(0) != MAGIC || (container[4] & 0xFF) != VERSION) {
            throw new IOException("Versao desconhecida");
        }
        // Any flag other than 1 means male.
        boolean female = container[5] == 1;
        int structuredLen = b.getShort(8) & 0xFFFF;
        int planeLen = b.getShort(10) & 0xFFFF;
        // The header lengths must add up to the container size exactly, so no padding or extra
        // bytes are accepted.
        int exact = HEADER_BYTES + structuredLen + planeLen;
        if (exact != container.length) throw new IOException("Comprimentos invalidos");
        CRC32 crc = new CRC32();
        crc.update(container, HEADER_BYTES, container.length - HEADER_BYTES);
        if (b.getInt(12) != (int) crc.getValue()) throw new IOException("CRC invalido");

        byte[] files = inflate(container, HEADER_BYTES + structuredLen, planeLen);
        int count = files[0] & 0xFF;
        Map<Integer, byte[]> contents = new HashMap<>();
        int offset = 1;
        // Records are checked against the inflated size and the known ids. A later record with the
        // same id replaces the earlier one in the map.
        for (int i = 0; i < count; i++) {
            if (offset + 3 > files.length) throw new IOException("Registro truncado");
            int id = files[offset++] & 0xFF;
            int flen = files[offset++] & 0xFF;
            flen |= (files[offset++] & 0xFF) << 8;
            if (flen > MAX_FILE || offset + flen > files.length || indexOf(FILE_IDS, id) < 0) {
                throw new IOException("Registro invalido");
            }
            byte[] content = new byte[flen];
            System.arraycopy(files, offset, content, 0, flen);
            offset += flen;
            contents.put(id, content);
        }

        // The block is parsed after the plane, and parse fails on any out-of-range field before
        // files are touched.
        Structured structured = Structured.parse(container, HEADER_BYTES, structuredLen);
        // All repair steps edit only the in-memory map, in this order: garments, hair against the
        // catalog, files rewritten from the block, then hair RGB state from the trailer.
        HypeOutfitGarments474.repair(contents, structured.clothesHash, structured.clothesLetter,
                female, injectedWardrobeDir);
        repairAuthoritativeHair(contents, structured, female, injectedWardrobeDir);
        reconcile(contents, structured, female);
        try {
            HypeHairFree.reconcile(contents, female, HypeHairFree.trailer(container));
        } catch (Exception e) {
            throw new IOException("RGB state invalid", e);
        }
        // The callback runs once the in-memory state is complete and before the first disk write,
        // so an exception from it leaves the folder untouched.
        if (inMemory != null) inMemory.run();

        // Todo indice da metade ativa recebe exatamente o estado do descritor: arquivo presente e
        // gravado; ausente e apagado.
        for (int i = 0; i < FILE_IDS.length; i++) {
            int id = FILE_IDS[i];
            // The same active-half filter as encode: every active path is either written from the
            // map or deleted.
            if (i != 0 && female != (id >= 20)) continue;
            File out = new File(dir, FILE_PATHS[i]);
            byte[] content = contents.get(id);
            if (content == null) {
                if (out.isFile() && !out.delete()) throw new IOException("Nao apagou " + out);
                continue;
            }
            File parent = out.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("Pasta " + parent);
            }
            // Each file is written and synced to a sibling temp file before the rename, so the
            // target only ever receives fully written content.
            File tmp = new File(out.getPath() + ".desc.tmp");
            try (FileOutputStream o = new FileOutputStream(tmp)) {
                o.write(content);
                o.getFD().sync();
            }
            if (!tmp.renameTo(out)) {
                // rename sobre arquivo existente pode falhar: apaga e tenta de novo.
                out.delete();
                if (!tmp.renameTo(out)) throw new IOException("Nao gravou " + out);
            }
        }
        // A male descriptor with neither a hair clothes record nor a hair hash also loses any hair
        // asset files left in the folder.
        if (!female && structured.clothesHash[3] == 0 && structured.hairHash == 0) {
            removeAbsentHairAsset(new File(dir, "mobile-parts/hair.part"));
            removeAbsentHairAsset(new File(dir, "avatar/av_m_hair.png"));
        }
        HypeHairFit.write(dir, hair);
        return female;
    }

    private static void removeAbsentHairAsset(File file) throws IOException {
        if (file.isFile() && !file.delete()) {
            throw new IOException("Nao apagou cabelo ausente: " + file);
        }
    }

    /**
     * Corrige o ativo de cabelo contra o catalogo ativo: hash invalido ou ambiguo e recusado, e o
     * documento de estilo (ou a selecao de roupas feminina) recebe o mesmo cabelo; o restante do
     * outfit nao e alterado.
     */
    private static void repairAuthoritativeHair(Map<Integer, byte[]> contents,
                                                Structured structured, boolean female,
                                                File injectedWardrobeDir) throws IOException {
        // Hair is resolved from clothes record 3, not from the separate hairHash field at bytes
        // 112-115.
        int hash = structured.clothesHash[3];
        int style = structured.clothesLetter[3];
        HypeWardrobeCatalog.Entry hair = null;
        String id = null;
        if (hash != 0) {
            // A nonzero hash can only be turned back into an id through the catalog, so without
            // one the descriptor is refused.
            if (injectedWardrobeDir == null) throw new IOException("Catalogo do cabelo indisponivel");
            String letter;
            try {
                HypeWardrobeCatalog catalog = HypeWardrobeCatalog.read(
                        new File(injectedWardrobeDir, "face-runtime"), female);
                if (catalog == null) throw new IOException("Catalogo do cabelo indisponivel");
                // Every hair entry is hashed. Two entries with the same hash make the id
                // undecidable and are refused rather than guessed.
                for (int i = 0; i < catalog.size("hair"); i++) {
                    HypeWardrobeCatalog.Entry entry = catalog.at("hair", i);
                    if (entry == null || !"hair".equals(entry.slot) || fnv("hair", entry.id) != hash) {
                        continue;
                    }
                    if (hair != null) throw new IOException("Hash de cabelo ambiguo");
                    hair = entry;
                }
                // The letter byte must be 0..25, which excludes the 255 of an empty record. Then
                // that texture must exist, for example letter 2 needs texture "c".
                if (hair == null || style < 0 || style > 25) {
                    throw new IOException("Cabelo fora do catalogo ativo");
                }
                letter = String.valueOf((char) ('a' + style));
                boolean styleExists = false;
                for (HypeWardrobeCatalog.Texture texture : hair.textures) {
                    if (letter.equals(texture.letter)) {
                        styleExists = true;
                        break;
                    }
                }
                if (!styleExists) throw new IOException("Textura de cabelo fora do catalogo ativo");
            } catch (IOException e) {
                // Lets the exception type tell a bad pick from a broken catalog: parse and format
                // failures become "invalid".
                throw e; // nao traduz "fora do catalogo" como catalogo invalido
            } catch (Exception e) {
                throw new IOException("Catalogo do cabelo invalido", e);
            }
            id = hair.id;
        }

        try {
            if (!female) {
                byte[] currentBytes = contents.get(4);
                JSONObject document = currentBytes == null ? new JSONObject()
                        : new JSONObject(string(currentBytes));
                // No hair writes JSON null. The texture is written only for letters above 0, so
                // texture "a" stays implicit, matching the other readers.
                document.put("wardrobeHair", id == null ? JSONObject.NULL : id);
                if (id != null && style > 0) {
                    document.put("wardrobeHairTexture", String.valueOf((char) ('a' + style)));
                } else {
                    document.remove("wardrobeHairTexture");
                }
                contents.put(4, (document.toString() + "\n").getBytes(StandardCharsets.UTF_8));
            } else {
                // Female: every key=value line except hair is kept, lines without '=' are dropped,
                // and the resolved hair is appended. File 23 is written even when it is left
                // empty.
                StringBuilder color = new StringBuilder();
                String current = string(contents.get(23));
                if (current != null) {
                    for (String line : current.split("\n")) {
                        int equals = line.indexOf('=');
                        if (equals > 0 && !"hair".equals(line.substring(0, equals).trim())) {
                            color.append(line).append('\n');
                        }
                    }
                }
                if (id != null) {
                    color.append("hair=").append(id);
                    if (style > 0) color.append(':').append((char) ('a' + style));
                    color.append('\n');
                }
                contents.put(23, color.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            throw new IOException("Estado do cabelo ilegivel", e);
        }
    }

    private static int range(int value, int min, int max) throws IOException {
        // Any field outside its range fails the whole decode, with no clamping.
        if (value < min || value > max) throw new IOException("Campo fora da faixa");
        return value;
    }

    /** Reescreve os documentos ativos a partir do bloco binario depois da validacao estrutural. */
    static void reconcile(Map<Integer, byte[]> contents, Structured state, boolean female)
            throws IOException {
        try {
            int appearanceId = female ? 20 : 2;
            int featuresId = female ? 21 : 3;
            // Parents are the decoded values. Locale.ROOT keeps '.' as separator, for example
            // parents 3 5 0 with mix 50 and mix3 25 give "3 5 0 0.50 0.25".
            contents.put(appearanceId, String.format(Locale.ROOT, "%d %d %d %.2f %.2f\n",
                    state.parents[0], state.parents[1], state.parents[2],
                    state.mix / 100.0, state.mix3 / 100.0).getBytes(StandardCharsets.UTF_8));
            StringBuilder features = new StringBuilder();
            for (int i = 0; i < 20; i++) {
                if (i > 0) features.append(' ');
                // Features go back as hundredths, for example stored -35 becomes "-0.35".
                features.append(Double.toString(state.features[i] / 100.0));
            }
            contents.put(featuresId, (features + "\n").getBytes(StandardCharsets.UTF_8));

            if (female) reconcileFemale(contents, state);
            else reconcileMale(contents, state);
        } catch (JSONException e) {
            throw new IOException("Estado ilegivel", e);
        }
    }

    private static void patchLayer(JSONObject layer, String group, int hash, int opacity,
                                   int primary, int secondary, int flags, boolean tint)
            throws JSONException {
        // A hash mismatch clears the id because the hash cannot give it back. Opacity becomes a
        // fraction, for example 35 becomes 0.35, and tint is written only for head layers.
        String id = layer.isNull("id") ? null : layer.optString("id", null);
        if (fnv(group, id) != hash) layer.put("id", JSONObject.NULL);
        layer.put("opacity", opacity / 100.0);
        layer.put("primary", primary);
        layer.put("secondary", secondary);
        if (tint) layer.put("tint", flags == 1);
    }

    /** Luva que nao casa com o registro de uppr do bloco vira ausente (null). */
    private static String gloveLine(String current, Structured state) {
        // Only the uppr record is checked. For example "77:x" with record hash fnv("uppr","77")
        // and letter 2 returns "77:c", and with letter 0 it returns "77".
        if (current == null || current.isEmpty()) return null;
        String id = current;
        int colon = current.indexOf(':');
        if (colon >= 0) id = current.substring(0, colon);
        int slot = state.clothes("uppr");
        if (slot < 0 || state.clothesHash[slot] != fnv("uppr", id)) return null;
        int letter = state.clothesLetter[slot];
        return letter > 0 && letter < 26 ? id + ":" + (char) ('a' + letter) : id;
    }

    /** Mantem so as linhas slot=id que casam com o bloco, com a textura do bloco. */
    private static String patchLines(String text, Structured state, boolean prefixed) {
        StringBuilder out = new StringBuilder();
        // Unknown slots such as "#glove" are always dropped, and the text after the block's letter
        // replaces any texture in the line.
        if (text == null) return "";
        for (String line : text.split("\n")) {
            int equals = line.indexOf('=');
            if (equals <= 0) continue;
            String slot = line.substring(0, equals).trim();
            String pick = line.substring(equals + 1).trim();
            String id = pick;
            int colon = pick.indexOf(':');
            if (colon >= 0) id = pick.substring(0, colon);
            int clothes = state.clothes(slot);
            if (clothes < 0 || state.clothesHash[clothes] != fnv(slot, id)) continue;
            out.append(slot).append('=').append(id);
            int style = state.clothesLetter[clothes];
            if (style > 0 && style < 26) out.append(':').append((char) ('a' + style));
            out.append('\n');
        }
        return out.toString();
    }

    private static void reconcileMale(Map<Integer, byte[]> contents, Structured state)
            throws JSONException {
        // Only a present style document is rewritten, and keys the block cannot carry are left as
        // they were.
        byte[] styleBytes = contents.get(4);
        if (styleBytes != null) {
            JSONObject style = new JSONObject(string(styleBytes));
            JSONObject native_ = style.optJSONObject("nativeHeadLayers");
            JSONArray native_arr = native_ == null ? null : native_.optJSONArray("layers");
            if (native_arr != null) {
                for (int i = 0; i < native_arr.length() && i < HEAD_GROUPS.length; i++) {
                    JSONObject layer = native_arr.optJSONObject(i);
                    if (layer != null) patchLayer(layer, HEAD_GROUPS[i], state.headHash[i],
                            state.headOp[i], state.headP[i], state.headS[i], state.headFlags[i], true);
                }
            }
            JSONArray array = style.optJSONArray("layers");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject layer = array.optJSONObject(i);
                    if (layer == null) continue;
                    int slot = indexOf(HEAD_GROUPS, layer.optString("group"));
                    if (slot >= 0) patchLayer(layer, HEAD_GROUPS[slot], state.headHash[slot],
                            state.headOp[slot], state.headP[slot], state.headS[slot],
                            state.headFlags[slot], true);
                }
            }
            String beard = str(style, "beard");
            // Loose beard and eyebrow ids are kept only when their hash matches the beard (1) and
            // eyebrows (2) records, using the group names as prefixes.
            if (!style.has("beard") || fnv("beard", beard) != state.headHash[1]) {
                style.put("beard", JSONObject.NULL);
            }
            style.put("beardOpacity", state.headOp[1] / 100.0);
            style.put("primary", state.headP[1]);
            style.put("secondary", state.headS[1]);
            String eyebrow = str(style, "eyebrow");
            if (!style.has("eyebrow") || fnv("eyebrows", eyebrow) != state.headHash[2]) {
                style.put("eyebrow", JSONObject.NULL);
            }
            style.put("eyebrowOpacity", state.headOp[2] / 100.0);
            style.put("eyebrowPrimary", state.headP[2]);
            style.put("eyebrowSecondary", state.headS[2]);
            style.put("eye", state.eye);
            // -1 is written only when the style already had hairPrimary, so a document without the
            // key keeps not having it.
            if (state.hairPrimary >= 0 || style.has("hairPrimary")) {
                style.put("hairPrimary", state.hairPrimary);
            }
            // skinBlend exists only for tone kind 1, with mix back as a fraction.
            if (state.toneKind == 1) {
                style.put("skinBlend", new JSONObject()
                        .put("first", state.tone[0]).put("second", state.tone[1])
                        .put("third", state.tone[2]).put("mix", state.tone[3] / 100.0));
            } else {
                style.remove("skinBlend");
            }
            HypeRostoFaces488.putStyle(style, state.rosto(), state.parents);

            JSONArray body = style.optJSONArray("bodyLayers");
            if (body != null) {
                for (int i = 0; i < body.length(); i++) {
                    JSONObject layer = body.optJSONObject(i);
                    if (layer == null) continue;
                    int slot = indexOf(BODY_GROUPS, layer.optString("group"));
                    if (slot >= 0) patchLayer(layer, BODY_GROUPS[slot], state.bodyHash[slot],
                            state.bodyOp[slot], state.bodyP[slot], state.bodyS[slot], 0, false);
                }
            }

            // Tattoos whose hash is not in the block are dropped and the rest take the block's
            // opacity. Block tattoos with no id in the document cannot be restored.
            JSONArray tattoos = style.optJSONArray("tattoos");
            if (tattoos != null) {
                JSONArray kept = new JSONArray();
                for (int i = 0; i < tattoos.length(); i++) {
                    JSONObject tattoo = tattoos.optJSONObject(i);
                    if (tattoo == null) continue;
                    int opacity = state.tattooOpacity(fnv("tattoo", tattoo.optString("id")));
                    if (opacity >= 0) kept.put(tattoo.put("opacity", opacity / 100.0));
                }
                style.put("tattoos", kept);
            }

            String[][] wardrobe = {{"jbib", "wardrobeJbib"}, {"lowr", "wardrobeLowr"},
                    {"feet", "wardrobeFeet"}, {"hair", "wardrobeHair"}, {"uppr", "wardrobeUppr"}};
            for (String[] pair : wardrobe) {
                // These five names are always clothes slots, so slot is never -1 here.
                int slot = state.clothes(pair[0]);
                String value = str(style, pair[1]);
                if (value == null) continue;
                // A mismatched id removes both the id and the texture key. A matching one gets the
                // block's texture, or loses it for letter 0 or an empty record.
                if (state.clothesHash[slot] != fnv(pair[0], value)) {
                    style.remove(pair[1]);
                    style.remove(pair[1] + "Texture");
                } else {
                    int letter = state.clothesLetter[slot];
                    if (letter > 0 && letter < 26) {
                        style.put(pair[1] + "Texture", String.valueOf((char) ('a' + letter)));
                    } else {
                        style.remove(pair[1] + "Texture");
                    }
                }
            }
            // Extras pass through patchLines as key=value text, and an empty result removes the
            // key.
            JSONObject extras = style.optJSONObject("wardrobeExtras");
            if (extras != null) {
                StringBuilder raw = new StringBuilder();
                for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    raw.append(key).append('=').append(extras.optString(key)).append('\n');
                }
                String rebuilt = patchLines(raw.toString(), state, true);
                JSONObject next = new JSONObject();
                for (String line : rebuilt.split("\n")) {
                    int equals = line.indexOf('=');
                    if (equals > 0) next.put(line.substring(0, equals),
                            line.substring(equals + 1));
                }
                if (next.length() == 0) style.remove("wardrobeExtras");
                else style.put("wardrobeExtras", next);
            }
            if (state.extraMask != 0xFFFF) style.put("extraSlotsMask", state.extraMask);
            if (state.upperBodyMode != 0xFF) style.put("upperBodyMode", state.upperBodyMode);
            if (state.jacketMode != 0xFF) style.put("jacketMode", state.jacketMode);
            contents.put(4, (style.toString() + "\n").getBytes(StandardCharsets.UTF_8));
        }

        // The extras file (7) and the glove file (8) follow the same block filter, and a glove
        // that no longer matches is deleted.
        byte[] extra = contents.get(7);
        if (extra != null) contents.put(7, patchLines(string(extra), state, true)
                .getBytes(StandardCharsets.UTF_8));
        byte[] glove = contents.get(8);
        if (glove != null) {
            String value = gloveLine(string(glove).trim(), state);
            if (value == null) contents.remove(8);
            else contents.put(8, (value + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void reconcileFemale(Map<Integer, byte[]> contents, Structured state)
            throws JSONException {
        // Female head overlays are matched by their slot number. The beard slot always gets a null
        // id for this profile, even after a matching hash.
        byte[] bodyBytes = contents.get(22);
        if (bodyBytes != null) {
            JSONObject body = new JSONObject(string(bodyBytes));
            JSONArray array = body.optJSONArray("layers");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject layer = array.optJSONObject(i);
                    if (layer == null) continue;
                    int slot = layer.optInt("slot", i);
                    if (slot >= 0 && slot < HEAD_GROUPS.length) {
                        patchLayer(layer, HEAD_GROUPS[slot], state.headHash[slot], state.headOp[slot],
                                state.headP[slot], state.headS[slot], state.headFlags[slot], true);
                    }
                    if (slot == 1) layer.put("id", JSONObject.NULL);
                }
            }
            // Eye -1 is written as JSON null.
            body.put("sourceCellIndex", state.eye < 0 ? JSONObject.NULL : state.eye);
            contents.put(22, body.toString().getBytes(StandardCharsets.UTF_8));
        }

        // patchLines would drop the "#glove" line, so it is captured first and re-added only if it
        // still matches the uppr record.
        if (contents.containsKey(23)) {
            String raw = string(contents.get(23));
            String glove = null;
            for (String line : raw.split("\n")) {
                if (line.trim().startsWith("#glove=")) glove = line.trim().substring(7);
            }
            String rebuilt = patchLines(raw, state, false);
            String accessory = gloveLine(glove, state);
            if (accessory != null) rebuilt += "#glove=" + accessory + "\n";
            contents.put(23, rebuilt.getBytes(StandardCharsets.UTF_8));
        }
        // The hair colour file exists only while the block holds a colour 0..63 and is deleted for
        // -1.
        if (state.hairPrimary >= 0) {
            contents.put(24, (state.hairPrimary + "\n").getBytes(StandardCharsets.UTF_8));
        } else {
            contents.remove(24);
        }
        byte[] tattoos = contents.get(25);
        if (tattoos != null) {
            // The selection is rebuilt with its header, keeping only tattoos still in the block,
            // with the block's opacity.
            StringBuilder out = new StringBuilder("FTSEL1\n");
            String[] lines = string(tattoos).split("\n");
            for (String line : lines) {
                String[] parts = line.trim().split(" ");
                if (parts.length != 2 || !parts[0].matches("[0-9a-f]{24}")) continue;
                int opacity = state.tattooOpacity(fnv("tattoo", parts[0]));
                if (opacity >= 0) {
                    out.append(parts[0]).append(' ')
                            .append(Double.toString(opacity / 100.0)).append('\n');
                }
            }
            contents.put(25, out.toString().getBytes(StandardCharsets.US_ASCII));
        }
        byte[] nativeBlend = contents.get(26);
        if (nativeBlend != null) {
            JSONObject body = new JSONObject(string(nativeBlend));
            JSONArray array = body.optJSONArray("layers");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject layer = array.optJSONObject(i);
                    if (layer == null) continue;
                    int slot = indexOf(BODY_GROUPS, layer.optString("group"));
                    if (slot >= 0) patchLayer(layer, BODY_GROUPS[slot], state.bodyHash[slot],
                            state.bodyOp[slot], state.bodyP[slot], state.bodyS[slot], 0, false);
                }
            }
            int tone = body.optInt("tone", -1);
            // Tone 6 already in the file is kept. Otherwise the file takes tone[0] for kind 2 and
            // 0 for any other kind.
            body.put("tone", tone == 6 ? 6 : state.toneKind == 2 ? state.tone[0] : 0);
            contents.put(26, body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // The body-tone file is kept only for kind 2 with a positive tone.
        if (state.toneKind == 2 && state.tone[0] > 0) {
            contents.put(27, (state.tone[0] + "\n").getBytes(StandardCharsets.UTF_8));
        } else {
            contents.remove(27);
        }
        HypeRostoTone488.Sel rosto = state.rosto();
        // The rosto file is removed when the selection reports itself empty for these parents.
        if (rosto.empty(state.parents)) contents.remove(29);
        else contents.put(29, rosto.format().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Veste as pecas dadas (slot, hash, letra) sobre o descritor e devolve o novo descritor; o resto
     * da aparencia fica como estava.
     */
    public static byte[] withUniform(byte[] container, int[] slots, int[] ids, int[] letters,
                                     File appsetData, File work) throws Exception {
        // The staging folder is removed in finally, and appsetData doubles as the wardrobe root
        // for applyState.
        File staging = new File(work, "uniform-" + System.nanoTime());
        try {
            boolean female = applyState(container, staging, null, appsetData);
            HypeWardrobeCatalog catalog = HypeWardrobeCatalog.read(
                    new File(appsetData, "face-runtime"), female);
            // Every valid slot passed in gets an entry. An id the catalog cannot resolve becomes
            // "", which clears the slot. TreeMap gives a fixed order.
            Map<String, String> picks = new TreeMap<>(); // todo slot presente: vestir ou limpar explicitamente
            for (int i = 0; i < slots.length; i++) {
                if (slots[i] < 0 || slots[i] >= CLOTHES_SLOTS.length) continue;
                String slot = CLOTHES_SLOTS[slots[i]];
                String id = null;
                if (catalog != null) {
                    for (HypeWardrobeCatalog.Entry entry : catalog.entriesFor(slot)) {
                        if (fnv(slot, entry.id) == ids[i]) {
                            id = entry.id;
                            break;
                        }
                    }
                }
                // The letter is appended only for 1..25, for example id "40" with letter 3 gives
                // "40:d".
                String value = id == null ? "" : id + (letters[i] > 0 && letters[i] < 26
                        ? ":" + (char) ('a' + letters[i]) : "");
                picks.put(slot, value);
            }
            // Female picks merge into the clothes selection, where an empty value deletes the
            // line.
            if (female) {
                File file = new File(staging, FILE_PATHS[indexOf(FILE_IDS, 23)]);
                writeFile(file, mergeLines(string(read(file)), picks));
            } else {
                File styleFile = new File(staging, FILE_PATHS[indexOf(FILE_IDS, 4)]);
                JSONObject style = json(read(styleFile));
                if (style == null) style = new JSONObject();
                String[][] wardrobe = {{"jbib", "wardrobeJbib"}, {"lowr", "wardrobeLowr"},
                        {"feet", "wardrobeFeet"}, {"hair", "wardrobeHair"}, {"uppr", "wardrobeUppr"}};
                JSONObject extras = style.optJSONObject("wardrobeExtras");
                if (extras == null) extras = new JSONObject();
                for (Map.Entry<String, String> pick : picks.entrySet()) {
                    String key = null;
                    // The five main slots map to style keys with a separate texture key. Any other
                    // slot goes to wardrobeExtras as "id:letter".
                    for (String[] pair : wardrobe) if (pair[0].equals(pick.getKey())) key = pair[1];
                    String value = pick.getValue();
                    int colon = value.indexOf(':');
                    if (key != null) {
                        if (value.isEmpty()) {
                            style.remove(key);
                            style.remove(key + "Texture");
                        } else {
                            style.put(key, colon < 0 ? value : value.substring(0, colon));
                            if (colon < 0) style.remove(key + "Texture");
                            else style.put(key + "Texture", value.substring(colon + 1));
                        }
                    } else if (value.isEmpty()) {
                        extras.remove(pick.getKey());
                    } else {
                        extras.put(pick.getKey(), value);
                    }
                }
                if (extras.length() == 0) style.remove("wardrobeExtras");
                else style.put("wardrobeExtras", extras);
                String jacket = picks.get("jbib");
                // Wearing a jacket sets jacketMode 1, and preserveUniformStructured copies that
                // byte for male profiles.
                if (jacket != null && !jacket.isEmpty()) style.put("jacketMode", 1);
                writeFile(styleFile, (style.toString() + "\n").getBytes(StandardCharsets.UTF_8));

                // Accessory slots are also merged into the extras file (7).
                File extraFile = new File(staging, FILE_PATHS[indexOf(FILE_IDS, 7)]);
                Map<String, String> accessories = new TreeMap<>();
                for (Map.Entry<String, String> pick : picks.entrySet()) {
                    if (HypeWardrobeCatalog.isAccessory(pick.getKey())) {
                        accessories.put(pick.getKey(), pick.getValue());
                    }
                }
                writeFile(extraFile, mergeLines(string(read(extraFile)), accessories));
            }
            byte[] current = HypeHairFit.strip(container);
            byte[] applied = encode(staging);
            // Only the chosen clothes records change in the structured block, while the plane
            // comes from the re-encoded folder.
            return HypeHairFit.retain(container, preserveUniformStructured(current, applied, slots, !female));
        } finally {
            deleteTree(staging);
        }
    }

    private static byte[] preserveUniformStructured(byte[] current, byte[] applied,
                                                    int[] slots, boolean outfitEverySave) throws IOException {
        int stateLength = ByteBuffer.wrap(current).order(ByteOrder.LITTLE_ENDIAN)
                .getShort(8) & 0xFFFF;
        int appliedLength = ByteBuffer.wrap(applied).order(ByteOrder.LITTLE_ENDIAN)
                .getShort(8) & 0xFFFF;
        // Both blocks must have the same length and gender, so every offset computed from current
        // also fits applied.
        if (stateLength != appliedLength || stateLength < 232 || current[5] != applied[5]) {
            throw new IOException("Uniform changed appearance structure");
        }
        // In container coordinates 16 + 147 + 6n is the clothes count byte after the tattoos. For
        // example 2 tattoos give 175, and the block must be 175 + 69 = 244 bytes.
        int tattooStart = 163 + (current[HEADER_BYTES + 146] & 0xFF) * 6;
        if (stateLength != tattooStart + 69 || applied[HEADER_BYTES + 146]
                != current[HEADER_BYTES + 146]) {
            throw new IOException("Uniform changed tattoo structure");
        }
        int clothesStart = tattooStart + 1;
        byte[] result = applied.clone();
        // Current's whole block overwrites applied's, and then only the records of the requested
        // slots are copied back from applied.
        System.arraycopy(current, HEADER_BYTES, result, HEADER_BYTES, stateLength);
        for (int slot : slots) {
            if (slot < 0 || slot >= CLOTHES_SLOTS.length) continue;
            int record = clothesStart + slot * 5;
            System.arraycopy(applied, record, result, record, 5);
        }
        int jbib = indexOf(CLOTHES_SLOTS, "jbib");
        if (outfitEverySave) {
            for (int slot : slots) {
                if (slot == jbib) {
                    // Offset +84 from the clothes count byte is jacketMode (1 + 80 + 2 + 1 bytes
                    // before it).
                    result[tattooStart + 84] = applied[tattooStart + 84];
                }
            }
        }
        // The header comes from applied, and its lengths equal current's, so only the CRC needs
        // redoing.
        CRC32 crc = new CRC32();
        crc.update(result, HEADER_BYTES, result.length - HEADER_BYTES);
        ByteBuffer.wrap(result).order(ByteOrder.LITTLE_ENDIAN).putInt(12, (int) crc.getValue());
        return result;
    }

    private static byte[] mergeLines(String current, Map<String, String> picks) {
        // Existing lines keep their order and new keys go last. For example "jbib=1\nlowr=2" with
        // lowr="" and feet="5:b" gives "jbib=1\nfeet=5:b\n".
        Map<String, String> merged = new LinkedHashMap<>();
        if (current != null) {
            for (String line : current.split("\n")) {
                int equals = line.indexOf('=');
                if (equals > 0) {
                    merged.put(line.substring(0, equals).trim(),
                            line.substring(equals + 1).trim());
                }
            }
        }
        for (Map.Entry<String, String> pick : picks.entrySet()) {
            if (pick.getValue().isEmpty()) merged.remove(pick.getKey());
            else merged.put(pick.getKey(), pick.getValue());
        }
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, String> entry : merged.entrySet()) {
            out.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
        }
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Overwrites in place with no temp file or sync, unlike the descriptor writes in applyState.
     * It is used only on staging folders.
     */
    private static void writeFile(File file, byte[] content) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Pasta " + parent);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
    }

    /**
     * Deletion failures are ignored, so a failing cleanup never hides the outcome of the caller's
     * work.
     */
    private static void deleteTree(File file) {
        if (file == null || !file.exists()) return;
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) for (File child : children) deleteTree(child);
        file.delete();
    }

    /**
     * Bytes de pele dos tres pais: slot de rosto para pais >= 47, byte legado para os demais. Com pele
     * de rosto ativa ela ocupa todo pai diferente de 46 ou, se nenhum, o de menor peso na mistura.
     */
    static int[] rostoSkinBytes(int[] blend, HypeRostoTone488.Sel rosto, boolean female) {
        int[] out = new int[3];
        for (int i = 0; i < 3; i++) {
            // Parents 47 and up take their rosto slot. Lower parents take a legacy skin byte.
            out[i] = blend[i] >= 47 ? rosto.slots[i] : HypeLegacyFace481.skinByte(blend[i], female);
        }
        if (rosto.skin < 47) return out;
        boolean anyCell = false;
        for (int i = 0; i < 3; i++) {
            // For example blend parents 46, 50, 46 and rosto skin 60 give 60 only in byte 1. When
            // all three are 46, the first parent with the strictly smallest weight gets the skin.
            if (blend[i] != 46) { out[i] = rosto.skin; anyCell = true; }
        }
        if (!anyCell) {
            double[] w = HypeRostoTone488.weights(blend[3] / 100.0, blend[4] / 100.0);
            int base = 0;
            for (int i = 1; i < 3; i++) if (w[i] < w[base]) base = i;
            out[base] = rosto.skin;
        }
        return out;
    }

    /**
     * Um registro de camada: fnvId(4 LE) + opacidade centesimos(1) + primary(1) + secondary(1)
     * + tint(1) quando withFlags.
     */
    private static void putLayer(ByteBuffer b, String group, JSONObject layer, boolean withFlags) {
        // A missing layer or a null id hashes to 0. Opacity is clamped to 0..1 and stored in
        // hundredths.
        String id = layer == null || layer.isNull("id") ? null : layer.optString("id", null);
        b.putInt(fnv(group, id));
        double opacity = layer == null ? 1 : layer.optDouble("opacity", 1);
        b.put((byte) Math.round(Math.max(0, Math.min(1, opacity)) * 100));
        b.put((byte) (layer == null ? 0 : layer.optInt("primary", 0)));
        b.put((byte) (layer == null ? 0 : layer.optInt("secondary", 0)));
        if (withFlags) b.put((byte) (layer != null && layer.optBoolean("tint", false) ? 1 : 0));
    }

    /**
     * The built layer is always tinted. If the JSON put fails, null is returned and the slot
     * encodes as empty.
     */
    private static JSONObject layer(String group, String id, double opacity, int primary, int secondary) {
        try {
            return new JSONObject().put("group", group)
                    .put("id", id == null ? JSONObject.NULL : id).put("opacity", opacity)
                    .put("primary", primary).put("secondary", secondary).put("tint", true);
        } catch (Exception e) {
            return null;
        }
    }

    private static void putPick(Map<String, String> clothes, String slot, String id, String texture) {
        if (id != null) clothes.put(slot, texture != null ? id + ":" + texture : id);
    }

    private static byte letter(String texture) {
        // For example "c" gives 2. Missing, multi-letter or non-lowercase textures give 0, the
        // same as "a".
        return (byte) (texture != null && texture.length() == 1
                && texture.charAt(0) >= 'a' && texture.charAt(0) <= 'z' ? texture.charAt(0) - 'a' : 0);
    }

    private static String str(JSONObject o, String key) {
        // A missing key and a JSON null both give null, so either means "no pick".
        return o == null || !o.has(key) || o.isNull(key) ? null : o.optString(key, null);
    }

    private static int indexOf(int[] a, int v) {
        for (int i = 0; i < a.length; i++) if (a[i] == v) return i;
        return -1;
    }

    private static int indexOf(String[] a, String v) {
        for (int i = 0; i < a.length; i++) if (a[i].equals(v)) return i;
        return -1;
    }

    private static boolean isFemale(byte[] profile) {
        String s = string(profile);
        // Only the exact trimmed text "1 f" counts as female. A missing profile means male.
        return s != null && s.trim().equals("1 f");
    }

    private static String string(byte[] bytes) {
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    private static JSONObject json(byte[] bytes) {
        try {
            // Parse failures return null, so encode treats a malformed document like a missing
            // one.
            return bytes == null ? null : new JSONObject(string(bytes));
        } catch (Exception e) {
            return null;
        }
    }

    /** Leitura leniente do blend: valores fora da faixa sao limitados (sem -5 virar 251). */
    private static int[] parseBlend(byte[] bytes) {
        int[] out = new int[5];
        String text = string(bytes);
        if (text == null) return out;
        // For example "3 5 0 0.5 0.25" gives [3,5,0,50,25]. At the first unparsable token the loop
        // stops, and that slot and the remaining ones stay 0.
        String[] p = text.trim().split("\\s+");
        try {
            for (int i = 0; i < 3 && i < p.length; i++) {
                out[i] = Math.max(0, Math.min(HypeRostoTone488.maxShape(false), Integer.parseInt(p[i])));
            }
            for (int i = 3; i < 5 && i < p.length; i++) {
                out[i] = Math.max(0, Math.min(100, Math.round(Float.parseFloat(p[i]) * 100f)));
            }
        } catch (NumberFormatException ignore) {
        }
        return out;
    }

    private static float[] parseFeatures(byte[] bytes) {
        float[] out = new float[20];
        String text = string(bytes);
        if (text == null) return out;
        String[] p = text.trim().split("\\s+");
        // Each unparsable token stays 0 on its own, and missing tokens also stay 0.
        for (int i = 0; i < 20 && i < p.length; i++) {
            try {
                out[i] = Float.parseFloat(p[i]);
            } catch (NumberFormatException ignore) {
            }
        }
        return out;
    }

    static byte[] read(File file) {
        // Returns null for a missing or oversized file, a short read or any I/O error. Callers
        // treat all of these as "file absent".
        if (file == null || !file.isFile() || file.length() > MAX_FILE) return null;
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] out = new byte[(int) file.length()];
            int total = 0;
            while (total < out.length) {
                int n = in.read(out, total, out.length - total);
                if (n <= 0) break;
                total += n;
            }
            return total == out.length ? out : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** Deflate nivel 9. */
    private static byte[] deflate(byte[] input) {
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(input);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        while (!deflater.finished()) out.write(chunk, 0, deflater.deflate(chunk));
        deflater.end();
        return out.toByteArray();
    }

    /** Descomprime com limite de 512 KiB de saida. */
    private static byte[] inflate(byte[] bytes, int offset, int length) throws IOException {
        Inflater inflater = new Inflater();
        inflater.setInput(bytes, offset, length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(chunk);
                // Zero output while the inflater wants more input or a dictionary means the stream
                // ends early, which is reported instead of looping forever.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new IOException("Estado truncado");
                }
                out.write(chunk, 0, n);
                if (out.size() > MAX_FILE * 8) throw new IOException("Estado grande demais");
            }
        } catch (DataFormatException e) {
            throw new IOException("Estado corrompido", e);
        } finally {
            inflater.end();
        }
        return out.toByteArray();
    }

    /** Campos estruturados validados e ordenados: a unica leitura de bytes do blob. */
    static final class Structured {
        /**
         * Field order and ranges match what encode writes, byte for byte.
         */
        final int[] parents = new int[3];
        final int[] features = new int[20];
        final int[] headHash = new int[10], headOp = new int[10], headP = new int[10], headS = new int[10],
                headFlags = new int[10];
        final int[] tone = new int[4];
        final int[] bodyHash = new int[3], bodyOp = new int[3], bodyP = new int[3], bodyS = new int[3];
        int[] tattooHash = new int[0], tattooOp = new int[0];
        final int[] clothesHash = new int[16];
        final int[] clothesLetter = new int[16];
        int eye;
        int hairHash;
        int hairPrimary;
        int hairLetter;
        int toneKind;
        int rostoSkin;
        final int[] rostoSlots = new int[3];
        int mix;
        int mix3;
        int extraMask = 0xFFFF;
        int upperBodyMode = 0xFF;
        int jacketMode = 0xFF;

        static Structured parse(byte[] data, int offset, int length) throws IOException {
            // The fixed part is 232 bytes and is checked before any read. The exact 232 + 6n check
            // below then keeps every later read inside the block.
            if (length < 232) throw new IOException("Estruturada curta");
            ByteBuffer b = ByteBuffer.wrap(data, offset, length).order(ByteOrder.LITTLE_ENDIAN);
            Structured s = new Structured();
            boolean female = data[5] == 1;
            for (int i = 0; i < 3; i++) s.parents[i] = range(b.get() & 0xFF, 0, HypeRostoTone488.maxShape(female));
            for (int i = 0; i < 3; i++) {
                // A skin code of 47 or more is a rosto code and puts a legacy fallback in that
                // parent's slot. For a rosto parent (47 or more) the code is its slot. Otherwise
                // the shape/skin pair is decoded into the parent.
                int code = range(b.get() & 0xFF, 0, 142);
                if (code >= 47) {
                    if (s.rostoSkin == 0) s.rostoSkin = code; // o primeiro codigo de rosto vence
                    s.rostoSlots[i] = HypeLegacyFace481.fallback(female);
                } else if (s.parents[i] >= 47) {
                    s.rostoSlots[i] = code;
                } else {
                    s.parents[i] = HypeLegacyFace481.decode(s.parents[i], code, female);
                }
            }
            s.mix = range(b.get() & 0xFF, 0, 100);
            s.mix3 = range(b.get() & 0xFF, 0, 100);
            b.get(); // copias de mix/mix3: ignoradas
            b.get();
            for (int i = 0; i < 20; i++) {
                // Features are read as signed bytes, so 0xCE is -50. The last two must not be
                // negative.
                s.features[i] = range(b.get(), i < 18 ? -100 : 0, 100);
            }
            if ((b.get() & 0xFF) != 10) throw new IOException("Camadas != 10");
            for (int i = 0; i < 10; i++) {
                s.headHash[i] = b.getInt();
                s.headOp[i] = range(b.get() & 0xFF, 0, 100);
                s.headP[i] = range(b.get() & 0xFF, 0, 63);
                s.headS[i] = range(b.get() & 0xFF, 0, 63);
                // Only bit 0 of the flag byte is kept.
                s.headFlags[i] = b.get() & 1;
            }
            // Eye and hair colour are signed, so 0xFF is -1. Opacities and colours are unsigned,
            // so 0xFF becomes 255 and is rejected.
            s.eye = range(b.get(), -1, 127);
            s.hairHash = b.getInt();
            s.hairLetter = range(b.get() & 0xFF, 0, 25);
            s.hairPrimary = range(b.get(), -1, 63);
            // The reserved byte after the hair colour is skipped without checks.
            b.get();
            s.toneKind = range(b.get() & 0xFF, 0, 3);
            for (int i = 0; i < 4; i++) s.tone[i] = b.get() & 0xFF;
            if (s.toneKind == 3) range(s.tone[0], 1, 11);
            if ((b.get() & 0xFF) != 3) throw new IOException("Corpo != 3");
            for (int i = 0; i < 3; i++) {
                s.bodyHash[i] = b.getInt();
                s.bodyOp[i] = range(b.get() & 0xFF, 0, 100);
                s.bodyP[i] = range(b.get() & 0xFF, 0, 63);
                s.bodyS[i] = range(b.get() & 0xFF, 0, 63);
            }
            int tattoos = b.get() & 0xFF;
            if (tattoos > 128 || length != 232 + tattoos * 6) throw new IOException("Tatuagens/tamanho");
            s.tattooHash = new int[tattoos];
            s.tattooOp = new int[tattoos];
            for (int i = 0; i < tattoos; i++) {
                s.tattooHash[i] = b.getInt();
                b.get(); // byte reservado
                s.tattooOp[i] = range(b.get() & 0xFF, 0, 100);
            }
            if ((b.get() & 0xFF) != CLOTHES_SLOTS.length) throw new IOException("Roupas != 16");
            for (int i = 0; i < CLOTHES_SLOTS.length; i++) {
                s.clothesHash[i] = b.getInt();
                // Letters are not range-checked here. An empty record's 255 is ignored by readers
                // that only use 1..25.
                s.clothesLetter[i] = b.get() & 0xFF;
            }
            s.extraMask = b.getShort() & 0xFFFF;
            s.upperBodyMode = b.get() & 0xFF;
            s.jacketMode = b.get() & 0xFF;
            return s;
        }

        int clothes(String slot) {
            return indexOf(CLOTHES_SLOTS, slot);
        }

        HypeRostoTone488.Sel rosto() {
            // The tone goes into the rosto selection only for tone kind 3, and is 0 otherwise.
            return new HypeRostoTone488.Sel(rostoSkin,
                    toneKind == 3 ? tone[0] : 0, rostoSlots);
        }

        int tattooOpacity(int hash) {
            // The first matching tattoo wins. -1 means the hash is not in the block.
            for (int i = 0; i < tattooHash.length; i++) {
                if (tattooHash[i] == hash) return tattooOp[i];
            }
            return -1;
        }
    }
}
