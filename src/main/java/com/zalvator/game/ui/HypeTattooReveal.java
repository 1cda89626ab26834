/*
 * Supplies helpers for tattoo preview captures: a fixed set of unit names that any nonzero mode
 * hides, a rewrite of an HAP2 footwear mesh down to one index entry, four-float camera settings
 * chosen by preset number, and a policy value picked from a seeded flag. The methods share no
 * state and can be called in any order.
 */
package com.zalvator.game.ui;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/** Mesh transforms, hidden-unit rules and camera presets for tattoo preview captures. */
final class HypeTattooReveal {

    static final int HIDE_NONE = 0;

    /** Whether the given clothing/prop unit is hidden in the given mode. */
    static boolean hides(int mode, String unit) {
        // Every nonzero mode hides the same set, because the mode value is only compared with
        // zero.
        if (mode == HIDE_NONE) return false;
        switch (unit) {
            case "p_ears": case "p_eyes": case "p_head": case "p_lwrist": case "p_rwrist":
            case "accs": case "berd": case "decl": case "feet": case "hand": case "task":
            case "teef": case "uppr":
                return true;
            default:
                return false;
        }
    }

    /**
     * Validates an HAP2 footwear mesh and truncates it to a single zeroed index entry,
     * setting the index count in the header to 1.
     */
    static byte[] hideFootwearMesh(byte[] raw) throws IOException {
        if (raw == null || raw.length < 32 || raw[0] != 'H' || raw[1] != 'A'
                || raw[2] != 'P' || raw[3] != '2')
            throw new IOException("Missing footwear mesh for tattoo preview");
        ByteBuffer b = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
        int skin = b.getInt(8), indexCount = b.getInt(12), vertexCount = b.getInt(20);
        // Index data is taken to begin after the 32-byte header, vertexCount bytes and 52 bytes
        // per skin entry; for example, skin 2 and vertexCount 100 give 32 + 100 + 104 = 236.
        long indexOffset = 32L + vertexCount + skin * 52L;
        // The length must end exactly after indexCount 8-byte entries, so trailing or missing
        // bytes are rejected; the long arithmetic keeps large counts from overflowing.
        if (skin <= 0 || indexCount <= 0 || vertexCount <= 0
                || indexOffset + indexCount * 8L != raw.length)
            throw new IOException("Invalid footwear mesh for tattoo preview");
        int idx = (int) indexOffset;
        // Keeps only the first 8-byte index entry; its first six bytes are then zeroed and its
        // last two are kept from the input.
        byte[] out = Arrays.copyOf(raw, idx + 8);
        Arrays.fill(out, idx, idx + 6, (byte) 0);
        ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN).putInt(12, 1);
        return out;
    }

    /** Camera parameters for a preset; null for unknown presets. */
    static float[] camera(int preset) {
        switch (preset) {
            case 1: return new float[] {0.95f, 0f, 0.66f, 0.63f};
            case 0: return new float[] {1.65f, 0f, 0.32f, 0.22f};
            case 2: case 3: return new float[] {1.55f, 0f, 0.28f, 0.2f};
            case 4: case 5: return new float[] {1.6f, 0f, -0.42f, -0.52f};
            default: return null;
        }
    }

    /**
     * A seeded studio gives 2, otherwise 0.
     */
    static int studioPolicy(boolean seeded) { return seeded ? 2 : 0; }
}
