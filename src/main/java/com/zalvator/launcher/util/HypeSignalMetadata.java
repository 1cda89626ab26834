/*
 * Extracts a millisecond timestamp written as "time_ms=0x<hex>" from a text line and classifies it
 * against an app-update time.
 */
package com.zalvator.launcher.util;

final class HypeSignalMetadata {
    private HypeSignalMetadata() {}

    /**
     * Reads the hex run after the first marker; "time_ms=0x1F4 x" gives 500. A run that is empty
     * or longer than 16 digits, a non-positive value or an overflow gives fallbackMillis.
     */
    static long recordedAt(String line, long fallbackMillis) {
        if (line == null) return fallbackMillis;
        int markerIndex = line.indexOf("time_ms=0x");
        if (markerIndex < 0) return fallbackMillis;
        int start = markerIndex + "time_ms=0x".length();
        int end = start;
        while (end < line.length()
                && Character.digit(line.charAt(end), 16) >= 0) {
            end++;
        }
        if (end == start || end - start > 16) return fallbackMillis;
        try {
            long parsed = Long.parseLong(line.substring(start, end), 16);
            return parsed > 0 ? parsed : fallbackMillis;
        } catch (NumberFormatException e) {
            return fallbackMillis;
        }
    }

    /**
     * Equal times count as after the update.
     */
    static String relation(long recordedAt, long appUpdatedAt) {
        if (recordedAt <= 0 || appUpdatedAt <= 0) return "unknown";
        return recordedAt < appUpdatedAt
                ? "predates_app_update"
                : "after_app_update";
    }
}
