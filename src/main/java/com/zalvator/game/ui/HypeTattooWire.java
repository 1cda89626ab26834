/*
 * Turns a PNG into an ink packet with a 24-byte little-endian header followed by raw pixels,
 * hashes bytes with 64-bit FNV-1a, and writes one ASCII manifest line. The line records which of
 * front and back are present, with the hashes of each and of a separate packet argument. packet
 * decodes through HypeTattooComposer.decode, while manifest hashes whatever bytes it is given.
 */
package com.zalvator.game.ui;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** Little-endian ink packet, FNV hashing and manifest line. */
final class HypeTattooWire {
    private HypeTattooWire() {}

    /** Null means that channel is absent; square dimensions are strict at 512 or 1024. */
    static byte[] packet(byte[] png, int size) throws IOException {
        if (png == null) return null;
        if (size != 512 && size != 1024) throw new IOException("Unsupported ink size");
        HypeTattooComposer.Raster r = HypeTattooComposer.decode(png);
        if (r.width != size || r.height != size) throw new IOException("Ink dimensions disagree");
        int payload = size * size * 4;
        ByteBuffer b = ByteBuffer.allocate(payload + 24).order(ByteOrder.LITTLE_ENDIAN);
        // The header is an 8-byte magic, a short version 1, a short header length 24, then width,
        // height and payload size as ints, for 24 bytes in total.
        b.put("HINK0001".getBytes(StandardCharsets.US_ASCII)).putShort((short) 1).putShort((short) 24);
        b.putInt(size).putInt(size).putInt(payload);
        // Each ARGB pixel is stored as R, G, B, A bytes.
        for (int v : r.argb)
            b.put((byte) (v >>> 16)).put((byte) (v >>> 8)).put((byte) v).put((byte) (v >>> 24));
        return b.array();
    }

    /** 64-bit FNV-1a. */
    static long fnv(byte[] b) {
        long h = -3750763034362895579L;
        for (byte x : b) h = (h ^ (x & 255)) * 1099511628211L;
        return h;
    }

    /** A single ASCII manifest line; returns null if neither front nor back is present. */
    static byte[] manifest(long generation, byte[] packet, byte[] front, byte[] back) throws IOException {
        // generation must fit a positive int, and packet must hold 1 to 16384 bytes.
        if (generation < 1 || generation > Integer.MAX_VALUE || packet == null || packet.length < 1 || packet.length > 16384)
            throw new IOException("Invalid ink generation/style");
        if (front == null && back == null) return null;
        // An absent side is written as flag 0 and hash 0; %016x pads each hash to 16 hex digits,
        // and Locale.ROOT keeps the output ASCII.
        return String.format(Locale.ROOT, "HYPEINK1 %d %d %d %016x %016x %016x\n",
                generation, front == null ? 0 : 1, back == null ? 0 : 1,
                front == null ? 0 : fnv(front), back == null ? 0 : fnv(back), fnv(packet))
                .getBytes(StandardCharsets.US_ASCII);
    }
}
