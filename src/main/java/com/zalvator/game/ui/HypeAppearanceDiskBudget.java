/*
 * Enforces a byte budget on the appearance caches before anything is written to them. configure
 * must run first: it stores the canonical appearance root and app cache directory and reads a
 * recorded native-source byte count from a JSON file; until then measured returns 0 and
 * beforeWrite does nothing. measured adds that count to the sizes of fixed subdirectories, part
 * files, root-level files, a sibling appearance-remote tree and prefixed cache entries.
 * beforeWrite checks a target path and length against that total, a fixed reserve and free disk
 * space, all under the class lock.
 */
package com.zalvator.game.ui;

import android.content.Context;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class HypeAppearanceDiskBudget {
    /**
     * Overall budget in decimal bytes; measured plus the write length plus STAGING_RESERVE must
     * stay at or below it.
     */
    static final long LIMIT = 128L * 1000L * 1000L;
    static final long STAGING_RESERVE = 18L * 1000L * 1000L;
    private static final String[] DIRS = {
        "avatar", "female-local-input", "female-local-head-selection",
        "body-fill-tex", "face-runtime/wardrobe/catalog-male-cache",
        "face-runtime/wardrobe/catalog-female-cache", ".sessao-feminina"
    };
    private static File appearance;
    private static File internal;
    private static long nativeSources;

    static synchronized void configure(Context context, File root) throws Exception {
        appearance = null;
        File canonicalRoot = root.getCanonicalFile();
        File cache = context.getCacheDir().getCanonicalFile();
        File meter = new File(root, "native-source-cache.json");
        // A missing meter file makes configure throw before appearance and internal are
        // assigned.
        byte[] source = new byte[(int) meter.length()];
        try (DataInputStream input = new DataInputStream(new FileInputStream(meter))) {
            input.readFully(source);
        }
        long count = new JSONObject(new String(source, StandardCharsets.UTF_8)).getLong("totalBytes");
        // Counts outside 0 to 20,000,000 are rejected before the value is stored.
        if (count < 0L || count > 20000000L) {
            throw new IOException("Native source cache allocation");
        }
        nativeSources = count;
        internal = cache;
        appearance = canonicalRoot;
    }

    private static long size(File file, int depth) throws IOException {
        if (!file.exists()) return 0L;
        // Nesting deeper than 14 levels, or a path whose canonical form differs from its absolute
        // form, such as one through a symbolic link, aborts the measurement.
        if (depth > 14 || !file.getCanonicalFile().equals(file.getAbsoluteFile())) {
            throw new IOException("Appearance cache path rejected");
        }
        if (file.isFile()) return file.length();
        if (!file.isDirectory()) throw new IOException("Appearance cache file type");
        File[] children = file.listFiles();
        if (children == null) throw new IOException("Appearance cache list failed");
        long total = 0L;
        for (File child : children) {
            total += size(child, depth + 1);
            // Stops early once over LIMIT; the partial total is still large enough to fail the
            // capacity check.
            if (total > LIMIT) return total;
        }
        return total;
    }

    static long measured() throws IOException {
        synchronized (HypeAppearanceDiskBudget.class) {
            if (appearance == null) return 0L;
            long total = nativeSources;
            for (String directory : DIRS) total += size(new File(appearance, directory), 0);
            File root = new File(appearance, "mobile-parts");
            for (String name : new String[] {
                "male.rig", "head.part", "uppr.part", "lowr.part", "feet.part",
                "jbib.part", "hair.part"
            }) total += size(new File(root, name), 0);
            File[] children = appearance.listFiles();
            if (children == null) throw new IOException("Appearance root list failed");
            // Only plain files at the root are added here; root subdirectories count only when
            // listed in DIRS.
            for (File child : children) if (child.isFile()) total += size(child, 0);
            total += size(new File(appearance.getParentFile(), "appearance-remote"), 0);
            if (internal != null) {
                File[] temporary = internal.listFiles();
                if (temporary == null) throw new IOException("Internal cache list failed");
                for (File child : temporary) {
                    if (child.getName().startsWith("hype-")
                        || child.getName().startsWith("appearance")) {
                        total += size(child, 0);
                    }
                }
            }
            return total;
        }
    }

    static synchronized void beforeWrite(File target, long length) throws IOException {
        if (appearance == null) return;
        if (length < 0L || length > 8388608L) {
            throw new IOException("Appearance cache write bounds");
        }
        String canonical = target.getCanonicalPath();
        // The trailing separator stops a sibling whose name merely starts with the root's name
        // from passing the prefix check.
        String externalRoot = appearance.getParentFile().getPath() + File.separator;
        String internalRoot = internal == null ? "" : internal.getPath() + File.separator;
        if (!canonical.startsWith(externalRoot)
            && (internal == null || !canonical.startsWith(internalRoot))) {
            throw new IOException("Appearance cache target escaped");
        }
        // Example: measured 100,000,000 plus 8,388,608 plus 18,000,000 is 126,388,608, allowed;
        // measured 102,000,000 gives 128,388,608, refused.
        if (measured() + length + STAGING_RESERVE > LIMIT) {
            throw new IOException("Appearance cache capacity exceeded");
        }
        File filesystem = target.getParentFile();
        while (filesystem != null && !filesystem.exists()) filesystem = filesystem.getParentFile();
        if (filesystem == null || filesystem.getUsableSpace() < length + STAGING_RESERVE) {
            throw new IOException("Insufficient storage for appearance cache");
        }
    }
}
