/*
 * Replaces catalog files with smaller "compact" variants published under the name prefix "c1/"
 * with a gpu of "compact-<class>". select separates the compact rows from the plain ones and
 * indexes them by the original name they stand for. It then swaps each plain row for its variant
 * when the GPU class and version agree, renaming the variant in place. Unmatched variants are
 * dropped, so the output never contains a "c1/" row.
 */
package com.zalvator.launcher.update;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Alternativas compactas gpu=compact-* de mesma versao, que substituem o arquivo original. */
final class CompactCatalog {

    /* Prefixo de nome das alternativas compactas. */
    static final String PREFIX = "c1/";

    static final String GPU = "compact-dxt";

    static final String GPU_PREFIX = "compact-";

    interface Row {
        String gpu();
        String name();
        long version();
        void rename(String newName);
    }

    /* compact-dxt exige preferencia dxt. */
    static <T extends Row> List<T> select(List<T> rows, boolean compactPreferred) {
        // true selects the dxt class; false passes null, so no variant is indexed and every plain
        // row is returned unchanged.
        return select(rows, compactPreferred ? "dxt" : null);
    }

    /**
     * Troca cada arquivo original pela alternativa compacta de mesmo gpu e versao, renomeada
     * para o nome original; alternativas sem par sao descartadas.
     */
    static <T extends Row> List<T> select(List<T> rows, String gpuClass) {
        final Map<String, T> compact = new LinkedHashMap<>();
        final List<T> plain = new ArrayList<>();
        for (T row : rows) {
            final String gpu = row.gpu();
            if (gpu != null && gpu.startsWith(GPU_PREFIX)) {
                /* Alternativas compactas nunca ficam no catalogo; so entram no mapa com gpu definido. */
                if (gpuClass != null && row.name().startsWith(PREFIX)) {
                    final String original = row.name().substring(PREFIX.length());
                    if (compact.put(original, row) != null) {
                        throw new IllegalArgumentException("Alternativa compacta duplicada: "
                                + original);
                    }
                }
                continue;
            }
            plain.add(row);
        }
        final ArrayList<T> out = new ArrayList<>(plain.size());
        for (T original : plain) {
            final T candidate = compact.get(original.name());
            // Example: original "models/car.dff" with null gpu, version 5, and class "dxt". The
            // candidate "c1/models/car.dff" must have gpu exactly "compact-dxt" and version 5 to
            // replace it. An original with gpu "etc" needs "compact-etc" and the class "etc".
            final String gpu = original.gpu() == null ? "" : original.gpu();
            final boolean classed = !gpu.isEmpty();
            final boolean gpuMatches = !classed || gpu.equalsIgnoreCase(gpuClass);
            final boolean compactMatches = candidate != null && (gpu.isEmpty()
                    ? GPU.equals(candidate.gpu()) : (GPU_PREFIX
                            + gpu.toLowerCase(Locale.ROOT)).equals(candidate.gpu()));
            if (gpuMatches && compactMatches && candidate.version() == original.version()) {
                // This changes the caller's row object itself, so that it takes the original's
                // place under the original name.
                candidate.rename(original.name());
                out.add(candidate);
            } else {
                out.add(original);
            }
        }
        return out;
    }
}
