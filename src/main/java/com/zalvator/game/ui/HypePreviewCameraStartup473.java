/*
 * Deletes two marker files under appearance-test once per process, after first checking every
 * path. The base, the appearance-test directory and each marker are resolved and type-checked, and
 * any alias or wrong type aborts the sweep before anything is deleted. Only a fully successful
 * sweep sets the flag, so a failed call is retried on the next call.
 */
package com.zalvator.game.ui;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/** Startup removal of the appearance preview camera marker files. */
final class HypePreviewCameraStartup473 {
    private static final String[] MARKERS = {"preview-camera.txt", "female-local-preview-camera.txt"};
    /**
     * Set only at the very end, so any exception leaves it false.
     */
    private static final AtomicBoolean cleared = new AtomicBoolean();

    /** Runs once per process: after one successful sweep later calls return at once. */
    static synchronized void clearOnce(File appearanceRoot) throws IOException {
        if (cleared.get()) return;
        if (appearanceRoot == null) throw new IOException("Appearance camera storage missing");
        // root is built from this canonical base, so a later canonical/absolute mismatch can only
        // come from the entries below it.
        File base = appearanceRoot.getCanonicalFile();
        // Every path is validated (no aliases, right file types) before any
        // marker removal begins.
        if (base.exists() && !base.isDirectory()) {
            throw new IOException("Appearance camera storage type");
        }
        File root = new File(base, "appearance-test");
        // A canonical path that differs from the absolute path means appearance-test resolves
        // elsewhere, for example through a symbolic link, so it is rejected. An absent root
        // passes.
        if (!root.getCanonicalFile().equals(root.getAbsoluteFile())
                || (root.exists() && !root.isDirectory())) {
            throw new IOException("Appearance camera root rejected");
        }
        for (String name : MARKERS) {
            File marker = new File(root, name);
            // Each marker must resolve to itself and, if present, be a regular file.
            if (!marker.getCanonicalFile().equals(marker.getAbsoluteFile())
                    || (marker.exists() && !marker.isFile())) {
                throw new IOException("Appearance camera marker rejected");
            }
        }
        for (String name : MARKERS) {
            File marker = new File(root, name);
            // Absent markers are skipped. If the first marker is deleted and the second fails, the
            // call throws and the next call deletes only what remains.
            if (marker.exists() && !marker.delete()) {
                throw new IOException("Appearance camera marker removal failed");
            }
        }
        cleared.set(true);
    }
}
