/*
 * Keeps an editable copy of an integer-keyed settings map next to a baseline snapshot, so that
 * edits can be compared, reverted or committed. Both maps start as copies of the constructor
 * argument and always share one key set, because set() refuses unknown ids. changes() compares the
 * two maps, discard() copies the baseline back into the values, and accepted() makes the current
 * values the new baseline.
 */
package com.zalvator.game.ui;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class HypeGraphicsDraft {

    public static final int FPS = -1;

    private final Map<Integer, Integer> baseline;
    private final Map<Integer, Integer> values;

    public HypeGraphicsDraft(Map<Integer, Integer> initial) {
        baseline = new LinkedHashMap<>(initial);
        values = new LinkedHashMap<>(initial);
    }

    public boolean contains(int id) {
        return values.containsKey(id);
    }

    public int get(int id) {
        // The value is unboxed, so asking for an id that is not present fails with a
        // NullPointerException rather than returning a default.
        return values.get(id);
    }

    public void set(int id, int value) {
        if (!contains(id)) {
            throw new IllegalArgumentException("Not a graphics setting: " + id);
        }
        values.put(id, value);
    }

    public Map<Integer, Integer> changes() {
        Map<Integer, Integer> result = new LinkedHashMap<>();
        for (Map.Entry<Integer, Integer> entry : values.entrySet()) {
            // Keys come from values, and baseline always holds the same keys, so the lookup never
            // misses; the result keeps the insertion order of the initial map.
            if (!entry.getValue().equals(baseline.get(entry.getKey()))) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return Collections.unmodifiableMap(result);
    }

    public boolean isDirty() {
        return !values.equals(baseline);
    }

    public void discard() {
        values.clear();
        values.putAll(baseline);
    }

    public void accepted() {
        baseline.clear();
        baseline.putAll(values);
    }

    public boolean requiresRestart() {
        // A restart is reported only when key 4000 or key 4001 differs from the baseline.
        return changes().containsKey(4000) || changes().containsKey(4001);
    }
}
