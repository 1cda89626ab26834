/*
 * Warning and error calls are reduced to a short, throttled line tagged "Hype", while verbose,
 * debug and info calls and getStackTraceString do nothing and return 0 or an empty string. For
 * warnings and errors the tag and message are dropped; event() derives an id from the first
 * com.zalvator. caller frame on the stack. It prints that id at most once per 60-second window. All
 * calls share the lastEvents map, guarded by locking on it.
 */
package com.zalvator.launcher.util.logging;

import android.os.SystemClock;

import java.util.LinkedHashMap;

public final class Log {
    /**
     * Cap on remembered ids; once it is reached, adding a new id evicts the one inserted earliest.
     */
    private static final int MAX_EVENTS = 128;
    private static final long WINDOW_MS = 60_000L;
    private static final LinkedHashMap<String, Long> lastEvents = new LinkedHashMap<>();

    private Log() {}

    public static int v(String tag, String message) { return 0; }
    public static int v(String tag, String message, Throwable throwable) { return 0; }
    public static int d(String tag, String message) { return 0; }
    public static int d(String tag, String message, Throwable throwable) { return 0; }
    public static int i(String tag, String message) { return 0; }
    public static int i(String tag, String message, Throwable throwable) { return 0; }

    public static int w(String tag, String message) { return event(android.util.Log.WARN, null); }
    public static int w(String tag, String message, Throwable throwable) { return event(android.util.Log.WARN, throwable); }
    public static int w(String tag, Throwable throwable) { return event(android.util.Log.WARN, throwable); }
    public static int e(String tag, String message) { return event(android.util.Log.ERROR, null); }
    public static int e(String tag, String message, Throwable throwable) { return event(android.util.Log.ERROR, throwable); }

    private static int event(int priority, Throwable throwable) {
        String origin = "unknown";
        // The walk skips Thread and Log frames and stops at the first com.zalvator. frame; with no
        // match the origin stays "unknown".
        for (StackTraceElement element : Thread.currentThread().getStackTrace()) {
            String name = element.getClassName();
            if (name.startsWith("com.zalvator.") && !name.equals(Log.class.getName())) {
                origin = name + ':' + element.getMethodName() + ':' + element.getLineNumber();
                break;
            }
        }
        // The char plus String concatenates, so a hash of 255 gives "Jff"; origins whose hashes
        // collide share one throttle slot.
        String id = 'J' + Integer.toHexString(origin.hashCode());
        synchronized (lastEvents) {
            long now = SystemClock.elapsedRealtime();
            Long previous = lastEvents.get(id);
            // A suppressed call does not refresh the timestamp, so the window runs from the last
            // printed time.
            if (previous != null && now - previous < WINDOW_MS) return 0;
            // Eviction applies only to a new key; re-putting an existing key keeps its insertion
            // position, so the first key is always the oldest inserted.
            if (lastEvents.size() >= MAX_EVENTS && !lastEvents.containsKey(id)) {
                lastEvents.remove(lastEvents.keySet().iterator().next());
            }
            lastEvents.put(id, now);
        }
        return android.util.Log.println(priority, "Hype", id + (throwable == null ? "" : ' ' + throwable.getClass().getSimpleName()));
    }

    public static String getStackTraceString(Throwable throwable) { return ""; }
}
