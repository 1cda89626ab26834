/*
 * Inflates one zlib record into a buffer of exactly the expected size. It rejects sizes outside
 * fixed bounds, streams that end early, and streams with extra output or leftover input.
 */
package com.zalvator.game.ui;

import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/** Bounded inflater for complete compressed texdb records. */
final class HypeTexdbCompression {
    /**
     * 8 MiB, the same per-record cap the bank applies to decoded spans.
     */
    static final int MAX_RECORD = 8 << 20;

    static byte[] inflate(byte[] packed, int expected) throws IOException {
        if (expected < 16 || expected > MAX_RECORD || packed == null ||
                packed.length < 2 || packed.length > MAX_RECORD + 1024)
            throw new IOException("Compressed texdb record bounds");
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(packed);
            byte[] out = new byte[expected];
            int offset = 0;
            while (offset < expected) {
                int n = inflater.inflate(out, offset, expected - offset);
                // A return of 0 means the inflater needs more input or a dictionary; failing here
                // stops the loop from spinning.
                if (n == 0) throw new IOException("Incomplete compressed texdb record");
                offset += n;
            }
            // Probes for one more byte: there must be no further output, the stream must have
            // finished, and no input may be left over.
            if (inflater.inflate(new byte[1]) != 0 || !inflater.finished() ||
                    inflater.getRemaining() != 0)
                throw new IOException("Compressed texdb record trailing data");
            return out;
        } catch (DataFormatException e) {
            throw new IOException("Invalid compressed texdb record", e);
        } finally {
            // Releases the inflater's native resources on every path, including failures.
            inflater.end();
        }
    }
}
