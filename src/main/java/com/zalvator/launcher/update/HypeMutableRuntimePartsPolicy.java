/*
 * Wardrobe parts under appearance-test/face-runtime/wardrobe are rewritten by the game at run
 * time (catalogue caches, migrated parts), so after the first install their size and hash no
 * longer equal the catalogue's. While the installed wardrobe catalog is exactly the catalogue's
 * (same size and SHA-256), such a part that is present counts as up to date; otherwise the
 * policy is empty and every part is checked as usual.
 */
package com.zalvator.launcher.update;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Locale;

final class HypeMutableRuntimePartsPolicy {
    private static final String WARDROBE = "appearance-test/face-runtime/wardrobe/";
    private static final String CATALOG = WARDROBE + "catalog/catalog.json";

    private final boolean catalogCurrent;

    private HypeMutableRuntimePartsPolicy(boolean catalogCurrent) {
        this.catalogCurrent = catalogCurrent;
    }

    static HypeMutableRuntimePartsPolicy empty() {
        return new HypeMutableRuntimePartsPolicy(false);
    }

    /** Active only when gtaRoot's wardrobe catalog has this size and SHA-256. */
    static HypeMutableRuntimePartsPolicy load(File gtaRoot, long size, String sha256) {
        File catalog = new File(gtaRoot, CATALOG);
        if (sha256 == null || !catalog.isFile() || catalog.length() != size) return empty();
        try (InputStream in = new FileInputStream(catalog)) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) md.update(buf, 0, n);
            StringBuilder hex = new StringBuilder(64);
            for (byte b : md.digest()) hex.append(String.format(Locale.ROOT, "%02x", b));
            return new HypeMutableRuntimePartsPolicy(hex.toString().equalsIgnoreCase(sha256));
        } catch (Exception e) {
            return empty();
        }
    }

    /** A wardrobe part other than the catalog itself. */
    static boolean managed(String entryName) {
        String key = AppearanceCatalog.key(entryName);
        return key.startsWith(WARDROBE) && !key.equals(CATALOG);
    }

    /** A present, non-empty managed part while the catalog is current. */
    boolean matches(String entryName, File target) {
        return catalogCurrent && managed(entryName) && target.isFile() && target.length() > 0;
    }
}
