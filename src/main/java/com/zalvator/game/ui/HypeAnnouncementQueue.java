/*
 * Schedules short announcements so that at most one is current at a time; callers pass the clock
 * value 'now' into every call. offer validates an item, drops repeats by id within an epoch, lets
 * a higher-priority item interrupt the current one, and caps the waiting list at CAPACITY. advance
 * runs at the start of every query: it expires items and promotes the highest-priority waiting
 * one. setDisplayAllowed pauses and resumes the current item's countdown, and a new epoch number
 * clears all state.
 */
package com.zalvator.game.ui;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public final class HypeAnnouncementQueue {
    public static final int CAPACITY = 8;

    public static final class Item {
        public final int id, category, target, phase, familyId;
        public final String flag;
        public final String title, message, sender;
        public final long ttl, expires;

        public Item(int id, int category, int target, int phase,
                    String title, String message, String sender, long ttl, long expires) {
            // Short form: the flag is empty, and familyId is target for categories 0 and 1,
            // otherwise 0.
            this(id, category, target, phase, title, message, sender, "",
                    category < 2 ? target : 0, ttl, expires);
        }

        public Item(int id, int category, int target, int phase,
                    String title, String message, String sender, String flag,
                    int familyId, long ttl, long expires) {
            this.flag = flag; this.familyId = familyId;
            this.id = id; this.category = category; this.target = target; this.phase = phase;
            this.title = title; this.message = message; this.sender = sender;
            this.ttl = ttl; this.expires = expires;
        }

        /**
         * Category 2 ranks 100, category 3 ranks 70, and categories 0 and 1 rank 40.
         */
        public int priority() { return category == 2 ? 100 : category == 3 ? 70 : 40; }
    }

    private int epoch;
    private final ArrayList<Item> pending = new ArrayList<>();
    private final LinkedHashMap<Integer, Long> seen = new LinkedHashMap<>();
    /**
     * While display is allowed, currentEnd is the time the current item ends. While paused,
     * currentEnd is 0 and pausedRemaining holds the unused display time.
     */
    private Item current; private long currentEnd, pausedRemaining; private boolean displayAllowed = true;

    public void reset(int newEpoch) {
        epoch = newEpoch; pending.clear(); seen.clear(); current = null; currentEnd = 0; pausedRemaining = 0;
    }

    public void setDisplayAllowed(boolean allowed, long now) {
        if (allowed == displayAllowed) { advance(now); return; }
        advance(now);
        if (!allowed) {
            pausedRemaining = current == null ? 0 : Math.max(0, currentEnd - now);
            currentEnd = 0; displayAllowed = false;
        } else {
            displayAllowed = true;
            // Example: pausing at now 10 000 with currentEnd 25 000 keeps 15 000 ms. On resume,
            // the end becomes now plus 15 000, or the item's expiry if that is earlier.
            if (current != null) currentEnd = Math.min(current.expires, now + pausedRemaining);
            pausedRemaining = 0; advance(now);
        }
    }

    public static boolean safe(String text, int limit) {
        if (text == null || text.trim().isEmpty() || text.length() > limit) return false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Rejects control characters, angle and curly brackets, the byte order mark, the
            // zero-width and directional format characters from U+200B to U+202E, and the isolate
            // controls U+2066 to U+2069.
            if (Character.isISOControl(c) || c == '<' || c == '>' || c== '{' || c == '}'
                    || c == '\uFEFF' || c >= '\u200B' && c <= '\u202E' || c >= '\u2066' && c <= '\u2069') return false;
            // A high surrogate must be followed by a low one, which is consumed with it, and a
            // lone low surrogate fails. The length limit counts UTF-16 units.
            if (Character.isHighSurrogate(c)) {
                if (++i >= text.length() || !Character.isLowSurrogate(text.charAt(i))) return false;
            } else if (Character.isLowSurrogate(c)) return false;
        }
        return true;
    }

    /**
     * A non-empty flag must be two lowercase letters and is allowed only for categories 0 and 1,
     * with a positive familyId equal to target. ttl must be 6 to 60 seconds, and expiry must be no
     * more than 120 seconds ahead.
     */
    public static boolean valid(Item item, long now) {
        return item != null && item.id > 0 && item.category >= 0 && item.category <= 3
                && item.target >= 0 && item.phase >= 0 && item.phase <= 2
                && item.flag != null && (item.flag.isEmpty() || item.flag.matches("[a-z]{2}")
                && item.category < 2 && item.familyId > 0 && item.familyId == item.target)
                && safe(item.title, 96) && safe(item.message, 180) && safe(item.sender, 64)
                && item.ttl >= 6_000 && item.ttl <= 60_000 && item.expires > now
                && item.expires - now <= 120_000;
    }

    public boolean offer(int newEpoch, Item item, long now) {
        if (newEpoch <= 0 || !valid(item, now)) return false;
        if (epoch != newEpoch) reset(newEpoch);
        // Ids stay remembered until their expiry passes, so the same id is refused even after it
        // was shown or closed. Beyond 256 entries, the oldest inserted are dropped.
        seen.entrySet().removeIf(e -> e.getValue() <= now);
        if (seen.containsKey(item.id)) return false;
        seen.put(item.id, item.expires);
        while (seen.size() > 256) seen.remove(seen.keySet().iterator().next());
        advance(now);
        // Only a strictly higher priority interrupts. The interrupted item is requeued with its
        // unused time as the new ttl when at least 6 seconds remain; 20 000 ms left becomes ttl 20
        // 000. Otherwise it is dropped.
        if (current != null && item.priority() > current.priority()) {
            long remaining = displayAllowed ? currentEnd - now : Math.min(pausedRemaining, current.expires - now);
            if (remaining >= 6_000) pending.add(new Item(current.id, current.category,
                    current.target, current.phase, current.title, current.message,
                    current.sender, current.flag, current.familyId,
                    remaining, current.expires));
            current = null; currentEnd = 0; pausedRemaining = 0;
        }
        pending.add(item);
        trim();
        advance(now);
        return true;
    }

    private void trim() {
        while (pending.size() > CAPACITY) {
            int worst = 0;
            // The <= comparison picks the last of the lowest-priority items, so among equals the
            // most recently added one is removed, possibly the new item itself.
            for (int i = 1; i < pending.size(); i++) if (pending.get(i).priority() <= pending.get(worst).priority()) worst = i;
            pending.remove(worst);
        }
    }

    private void advance(long now) {
        pending.removeIf(item -> item.expires <= now);
        // The current item ends when its display time is over, which counts only while display is
        // allowed, or when it expires, paused or not.
        if (current != null && (displayAllowed && now >= currentEnd || current.expires <= now)) {
            current = null; currentEnd = 0; pausedRemaining = 0;
        }
        if (current == null && !pending.isEmpty()) {
            int best = 0;
            // Strict > keeps the earliest added among equal priorities, so ties are served in
            // arrival order.
            for (int i = 1; i < pending.size(); i++) if (pending.get(i).priority() > pending.get(best).priority()) best = i;
            current = pending.remove(best);
            if (displayAllowed) { currentEnd = Math.min(current.expires, now + current.ttl); pausedRemaining = 0; }
            else { pausedRemaining = current.ttl; currentEnd = 0; }
        }
    }

    public Item current(long now) { advance(now); return current; }
    public long remaining(long now) { advance(now); return current == null ? 0 : Math.max(0,
            displayAllowed ? currentEnd - now : Math.min(pausedRemaining, current.expires - now)); }
    /**
     * Dismisses the current item whatever time it has left and immediately promotes the next
     * waiting one.
     */
    public void close(long now) { advance(now); current = null; currentEnd = 0; pausedRemaining = 0; advance(now); }
    public int pending() { return pending.size(); }
    public int epoch() { return epoch; }
}
