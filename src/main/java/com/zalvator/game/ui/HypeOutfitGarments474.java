/*
 * Checks the four clothing slots (jbib, lowr, feet, uppr) against stored per-slot hashes and
 * texture indices, and rewrites the saved selection when they disagree. When changesLoaded is set
 * the selection is key=value lines in stores[23]; otherwise it is JSON in stores[4] under the
 * wardrobe keys plus matching Texture keys. A slot whose id does not match its hash, or any slot
 * with a nonzero hash when modelsDir is given, is checked against a catalog read once from
 * face-runtime, where exactly one entry must match and offer the colour. stores is changed only if
 * a slot is corrected.
 */
package com.zalvator.game.ui;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

final class HypeOutfitGarments474 {
    /**
     * Parallel arrays: SLOTS[i] is the slot name, INDEX[i] its position in hashes and textures,
     * and KEYS[i] its JSON key; e.g. uppr reads hashes[4]. All three must keep the same length and
     * order.
     */
    private static final String[] SLOTS = {"jbib", "lowr", "feet", "uppr"};
    private static final int[] INDEX = {0, 1, 2, 4};
    private static final String[] KEYS = {"wardrobeJbib", "wardrobeLowr", "wardrobeFeet", "wardrobeUppr"};
    private HypeOutfitGarments474() {}

    static void repair(Map<Integer, byte[]> stores, int[] hashes, int[] textures, boolean changesLoaded, File modelsDir) throws IOException {
        try {
            JSONObject config = !changesLoaded && stores.containsKey(4)
                    ? new JSONObject(new String(stores.get(4), StandardCharsets.UTF_8)) : new JSONObject();
            String text = changesLoaded && stores.containsKey(23)
                    ? new String(stores.get(23), StandardCharsets.UTF_8) : "";
            String[] props = new String[SLOTS.length];
            boolean invalid = false;
            HypeWardrobeCatalog catalog = null;
            for (int i = 0; i < SLOTS.length; i++) {
                int slot = INDEX[i], hash = hashes[slot], texture = textures[slot];
                // Values have the form "id" or "id:colour", and only the id is hashed; a missing
                // selection becomes "".
                String value = changesLoaded ? lineValue(text, SLOTS[i]) : config.optString(KEYS[i], "");
                int colon = value.indexOf(':');
                String id = colon >= 0 ? value.substring(0, colon) : value;
                // A zero hash skips the slot entirely, including the texture check.
                if (hash == 0) continue;
                boolean matches = HypeAppearanceDescriptor.fnv(SLOTS[i], id) == hash;
                // Com catálogo disponível, mesmo uma roupa que confere é validada.
                if (matches && modelsDir == null) continue;
                // Only 255 or 0 to 25 are accepted; 0 to 25 become the letters 'a' to 'z' by
                // adding 97, so texture 2 is "c", and 255 is checked as "a".
                if (texture != 255 && (texture < 0 || texture > 25))
                    throw new IOException("Variante de roupa invalida");
                // The catalog is read at most once, for the first slot that needs it; without
                // modelsDir a mismatch fails here.
                if (catalog == null) {
                    if (modelsDir == null) throw new IOException("Catalogo de roupas indisponivel; atualize o jogo");
                    catalog = HypeWardrobeCatalog.read(new File(modelsDir, "face-runtime"), changesLoaded);
                    if (catalog == null) throw new IOException("Catalogo de roupas indisponivel; atualize o jogo");
                }
                HypeWardrobeCatalog.Entry match = null;
                String color = texture == 255 ? "a" : Character.toString((char) (texture + 97));
                // Every entry is scanned, so two entries with the same hash raise an error instead
                // of the first one being taken.
                for (HypeWardrobeCatalog.Entry entry : catalog.entriesFor(SLOTS[i])) {
                    if (HypeAppearanceDescriptor.fnv(SLOTS[i], entry.id) != hash) continue;
                    if (match != null) throw new IOException("Hash de roupa ambiguo no catalogo");
                    match = entry;
                }
                if (match == null || match.texture(color) == null) throw new IOException("Roupa ou cor nao encontrada; atualize o jogo");
                // Matching slots are only checked; a mismatched slot gets the catalog id, with
                // ":colour" unless the texture is 255.
                if (!matches) {
                    props[i] = match.id + (texture == 255 ? "" : ":" + color);
                    invalid = true;
                }
            }
            // Nothing is written back when every slot matched.
            if (!invalid) return;
            if (changesLoaded) {
                for (int i = 0; i < SLOTS.length; i++) if (props[i] != null)
                    text = replaceLine(text, SLOTS[i], props[i]);
                stores.put(23, text.getBytes(StandardCharsets.UTF_8));
            } else {
                for (int i = 0; i < SLOTS.length; i++) if (props[i] != null) {
                    int colon = props[i].indexOf(':');
                    // The JSON form keeps the id and the colour letter under separate keys;
                    // texture 255 removes the Texture key.
                    config.put(KEYS[i], colon < 0 ? props[i] : props[i].substring(0, colon));
                    if (textures[INDEX[i]] == 255) config.remove(KEYS[i] + "Texture");
                    else config.put(KEYS[i] + "Texture", Character.toString((char) (textures[INDEX[i]] + 97)));
                }
                stores.put(4, config.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Nao foi possivel conferir a roupa no catalogo", e);
        }
    }

    /**
     * Keys are compared after trimming the text before the first '=', and the value is trimmed, so
     * " feet = 12:b " gives "12:b". A second line with the same key throws; a missing key gives
     * "".
     */
    private static String lineValue(String text, String key) throws IOException {
        String value = null;
        for (String line : text.split("\n", -1)) {
            int equals = line.indexOf('=');
            if (equals < 0 || !line.substring(0, equals).trim().equals(key)) continue;
            if (value != null) throw new IOException("Selecao de roupa duplicada");
            value = line.substring(equals + 1).trim();
        }
        return value == null ? "" : value;
    }

    private static String replaceLine(String text, String key, String value) {
        StringBuilder out = new StringBuilder();
        boolean replaced = false;
        // Splitting after each newline keeps every line's ending, so untouched lines are copied
        // exactly and a replaced line keeps its "\r\n" or "\n".
        for (String line : text.split("(?<=\n)", -1)) {
            int equals = line.indexOf('=');
            if (equals >= 0 && line.substring(0, equals).trim().equals(key)) {
                out.append(key).append('=').append(value)
                        .append(line.endsWith("\r\n") ? "\r\n" : line.endsWith("\n") ? "\n" : "");
                replaced = true;
            } else out.append(line);
        }
        // A missing key is added at the end, starting a new line first if needed; empty text
        // becomes "key=value\n".
        if (!replaced) {
            if (out.length() > 0 && out.charAt(out.length() - 1) != '\n') out.append('\n');
            out.append(key).append('=').append(value).append('\n');
        }
        return out.toString();
    }
}
