/*
 * Validates settings export choices and empties a data directory without following symbolic links.
 * clearChildren checks the root, then walks it depth-first through delete, which removes a
 * directory's contents before the directory itself.
 */
package com.zalvator.launcher.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;

/** Non-Android policy for settings export and data removal. */
public final class SettingsPolicy {
    private SettingsPolicy() {}

    /** Accepts export choices 0 through 4. */
    public static boolean exportChoice(int value) {
        return value >= 0 && value <= 4;
    }

    /** Removes children without following links; the parent directory itself is retained. */
    public static void clearChildren(File parent) throws IOException {
        Path root = parent.toPath().toAbsolutePath().normalize();
        // Refuses a filesystem root or a top-level directory with fewer than two name elements, a
        // symlinked root, or anything that is not a real directory.
        if (root.getParent() == null || root.getNameCount() < 2 || Files.isSymbolicLink(root)
                || !Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("Invalid data root");
        }
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(root)) {
            for (Path item : entries) delete(root, item);
        }
    }

    private static void delete(Path root, Path item) throws IOException {
        // Each entry must still lie under root after normalization; otherwise an IOException stops
        // the walk, and entries deleted before that stay deleted.
        if (!item.normalize().startsWith(root) || item.equals(root))
            throw new IOException("Outside data root");
        // With NOFOLLOW_LINKS a symlink to a directory counts as a non-directory, so it is deleted
        // without descending into its target.
        if (Files.isDirectory(item, LinkOption.NOFOLLOW_LINKS)) {
            try (DirectoryStream<Path> inner = Files.newDirectoryStream(item)) {
                for (Path child : inner) delete(root, child);
            }
        }
        Files.delete(item); // deletes a symbolic-link object itself, never its target
    }
}
