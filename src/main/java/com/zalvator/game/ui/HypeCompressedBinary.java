/*
 * Reads a 16-byte header of magic, then little-endian output size, prefix length and column width.
 * It inflates the bytes after the header, which Inflater expects in zlib format, into exactly that
 * many bytes, then transposes everything after the prefix from column-major to row-major order.
 */
package com.zalvator.game.ui;

import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/** Inflates "HBCZ" payloads and restores their column-wise byte layout; other input is returned as is. */
final class HypeCompressedBinary {
    private static int readLittleEndianInt(byte[] data, int offset) {
        return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8) |
               ((data[offset + 2] & 0xff) << 16) | ((data[offset + 3] & 0xff) << 24);
    }

    static byte[] decode(byte[] data, int cap) throws IOException {
        if (data.length < 4 || data[0] != 'H' || data[1] != 'B' || data[2] != 'C' || data[3] != 'Z') return data;
        // At least one byte of compressed stream must follow the header.
        if (data.length < 17) throw new IOException("Compressed chart header");
        int size = readLittleEndianInt(data, 4), prefix = readLittleEndianInt(data, 8), width = readLittleEndianInt(data, 12);
        // Width and prefix both zero select plain inflation with no reordering. Otherwise only the
        // listed width and prefixes pass, and the data after the prefix must split into whole
        // rows.
        boolean fallback = width == 0 && prefix == 0;
        if (size < 1 || size > cap || size > 16777216 || !fallback && (width != 9 || (prefix != 88 && prefix != 132) ||
                size < prefix || (size - prefix) % width != 0)) throw new IOException("Compressed input bounds");
        byte[] work = new byte[size];
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(data, 16, data.length - 16);
            for (int offset = 0; offset < size;) {
                int produced = inflater.inflate(work, offset, size - offset);
                // Zero output before size is reached means the stream ended early or needs a
                // dictionary, so the loop cannot spin forever.
                if (produced == 0) throw new IOException("Incomplete compressed chart");
                offset += produced;
            }
            // Asking for one more byte, then checking finished and remaining, rejects streams that
            // run past the header's size or carry extra bytes.
            if (inflater.inflate(new byte[1]) != 0 || !inflater.finished() || inflater.getRemaining() != 0)
                throw new IOException("Compressed chart trailing data");
        } catch (DataFormatException malformed) { throw new IOException("Compressed chart stream", malformed); }
        finally { inflater.end(); }
        if (fallback) return work;
        byte[] output = new byte[size];
        System.arraycopy(work, 0, output, 0, prefix);
        int cells = (size - prefix) / width;
        for (int column = 0; column < width; column++)
            for (int row = 0; row < cells; row++) output[prefix + row * width + column] = work[prefix + column * cells + row];
        return output;
    }
}
