/*
 * Edits phone input text without splitting a surrogate pair. boundary snaps an index back to a
 * code point boundary, and paste uses it to replace a selection with as much of the clipboard as
 * fits. Pasted code points are kept in order under a char limit and, when one is given, a UTF-8
 * byte limit measured on the encoder's output.
 */
package com.zalvator.game.ui;

import java.nio.charset.StandardCharsets;

/** Phone input text transforms that must remain on Unicode character boundaries. */
final class HypeInputTextEdits {

    private HypeInputTextEdits() {}

    /**
     * Clamps to 0..length and then steps back one when the index falls between a high and low
     * surrogate; in "a😀", length 3, index 2 becomes 1.
     */
    static int boundary(String text, int index) {
        int requested = Math.max(0, Math.min(text.length(), index));
        if (requested > 0 && requested < text.length()
            && Character.isHighSurrogate(text.charAt(requested - 1))
            && Character.isLowSurrogate(text.charAt(requested))) {
            return requested - 1;
        }
        return requested;
    }

    interface Encoder { String encode(String value); }

    static final class Edit {
        final String text;
        final int cursor;

        Edit(String text, int cursor) {
            this.text = text;
            this.cursor = cursor;
        }
    }

    /**
     * start and end may come in either order; they are snapped and then swapped so begin ≤ finish.
     * Each candidate is checked as the whole resulting text, and the first code point that breaks
     * a limit stops the paste. A maxBytes of zero or less turns off the byte check. The cursor
     * ends just after the accepted part.
     */
    static Edit paste(String text, int start, int end, String clipboard,
                      int maxChars, int maxBytes, Encoder encoder) {
        int begin = boundary(text, start);
        int finish = boundary(text, end);
        if (begin > finish) {
            int swap = begin;
            begin = finish;
            finish = swap;
        }
        String before = text.substring(0, begin);
        String after = text.substring(finish);
        String accepted = "";
        for (int index = 0; index < clipboard.length();) {
            int codePoint = clipboard.codePointAt(index);
            int next = index + Character.charCount(codePoint);
            // Accept only complete code points. A lone surrogate cannot be
            // encoded as valid UTF-8.
            if (codePoint < Character.MIN_SURROGATE
                || codePoint > Character.MAX_SURROGATE) {
                String candidate = accepted + clipboard.substring(index, next);
                String result = before + candidate + after;
                if (result.length() <= maxChars
                    && (maxBytes <= 0
                        || encoder.encode(result)
                            .getBytes(StandardCharsets.UTF_8).length <= maxBytes)) {
                    accepted = candidate;
                } else {
                    break;
                }
            }
            index = next;
        }
        // When nothing fits, the selection is not deleted and the cursor goes to the snapped end.
        if (accepted.isEmpty()) return new Edit(text, boundary(text, end));
        return new Edit(before + accepted + after, begin + accepted.length());
    }
}
