/*
 * The 64-bit client builds characters from the face-runtime tree (appearance-test/face-runtime);
 * the character files that the catalogue keeps for older clients in the client state folders
 * outside that tree are left out of a 64-bit download.
 */
package com.zalvator.launcher.update;

import java.util.ArrayList;
import java.util.List;

final class LegacyCharacterFiles {
    private static final String RUNTIME = "appearance-test/face-runtime/";

    private LegacyCharacterFiles() {}

    /** The rows in their order, less those in a state folder outside the face-runtime tree. */
    static <T extends CompactCatalog.Row> List<T> drop(List<T> rows) {
        List<T> out = new ArrayList<>(rows.size());
        for (T row : rows) {
            String key = AppearanceCatalog.key(row.name());
            if (AppearanceCatalog.isStateDir(key) && !key.startsWith(RUNTIME)) continue;
            out.add(row);
        }
        return out;
    }
}
