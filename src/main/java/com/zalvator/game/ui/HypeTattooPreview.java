/*
 * Builds the tattoo list shown in preview by adding a selected tattoo to a copy of the equipped
 * list, and formats a count label.
 */
package com.zalvator.game.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

/** Equipped tattoo list for immediate local preview. */
public final class HypeTattooPreview {
    private HypeTattooPreview() {}

    /** Adds the selection unless it is already persisted, the limit is reached or its zone is taken. */
    public static <T> List<T> compose(List<T> equipped, T selected,
                                      Function<T, String> zone,
                                      boolean alreadyPersisted,
                                      int zoneLimit) {
        // Works on a copy, so the caller's list never changes, and the result is read-only.
        List<T> next = new ArrayList<>(equipped);
        // zoneLimit caps the total count, not the count per zone; once the list is full, the
        // selection is dropped.
        if (!alreadyPersisted && selected != null && next.size() < zoneLimit) {
            // zone must return non-null for the selection, because key.equals is called on its
            // result.
            String key = zone.apply(selected);
            boolean conflict = false;
            for (T existing : equipped) if (key.equals(zone.apply(existing))) {
                conflict = true;
                break;
            }
            if (!conflict) next.add(selected);
        }
        return Collections.unmodifiableList(next);
    }

    public static String label(int equippedCount, int zoneLimit) {
        // Zero, negative or over-limit counts all show "Nenhum"; for example, 2 with a limit of 3
        // gives "Tatuagem 2/3".
        return equippedCount > 0 && equippedCount <= zoneLimit
                ? "Tatuagem " + equippedCount + "/" + zoneLimit : "Nenhum";
    }
}
