/*
 * Maps relative gamedata paths to lower-case keys and to destination files under a root folder. It
 * also indexes files already on disk by those keys and removes stray copies whose path differs
 * from the destination only in case. index gathers every on-disk spelling of a key into one list,
 * and destination picks the engine casing from GamedataEngineNames. removeAliases deletes the
 * other spellings, and only once the destination file exists.
 */
package com.zalvator.launcher.update;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class GamedataPaths {
    // Normalizes a relative gamedata path to a lower-case, slash-separated key and rejects unsafe forms.
    static String key(String raw) throws IOException {
        if (raw == null) throw new IOException("Caminho de gamedata ausente");
        String normalized = raw.replace('\\', '/').toLowerCase(Locale.ROOT);
        if (normalized.startsWith("/") || normalized.contains(":"))
            throw new IOException("Caminho de gamedata invalido");
        // split with limit -1 keeps trailing empty parts, so "a/" and "a//b" are rejected along
        // with "." and "..". "C:/x" already failed the colon test, and "Foo\Bar.TXT" returns
        // "foo/bar.txt".
        for (String part : normalized.split("/", -1))
            if (part.isEmpty() || part.equals(".") || part.equals(".."))
                throw new IOException("Caminho de gamedata invalido");
        return normalized;
    }

    static File destination(File root, String key) throws IOException {
        key = key(key);
        File file = new File(root, GamedataEngineNames.PATHS.getOrDefault(key, key));
        // Canonical paths resolve any '..' or link. The appended separator makes a sibling such as
        // root-old, or root itself, fail the prefix test.
        if (!file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator))
            throw new IOException("Caminho fora da gamedata");
        return file;
    }

    // Top-level directories are only scanned when listed in topLevels; top-level files always are.
    static Map<String, List<File>> index(File root, Set<String> topLevels) throws IOException {
        Map<String, List<File>> result = new HashMap<>();
        File[] children = root.listFiles();
        // Lower-case names in topLevels select directories, while a file directly under root is
        // always indexed, keyed by its own name.
        if (children != null) for (File child : children)
            if (!child.isDirectory() || topLevels.contains(child.getName().toLowerCase(Locale.ROOT)))
                scan(root, child, child.getName(), result, 0);
        return result;
    }

    private static void scan(File root, File file, String key, Map<String, List<File>> result, int depth)
            throws IOException {
        // Recursion stops past depth 20 and skips symbolic links and anything resolving outside
        // root. A name that key() rejects, such as one containing ':', throws and ends the whole
        // index call.
        if (depth > 20 || Files.isSymbolicLink(file.toPath())
                || !file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) return;
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) for (File child : children)
                scan(root, child, key + "/" + child.getName(), result, depth + 1);
        } else if (file.isFile()) result.computeIfAbsent(key(key), ignored -> new ArrayList<>()).add(file);
    }

    static List<File> distinctAliases(File destination, List<File> candidates) throws IOException {
        List<File> result = new ArrayList<>();
        if (candidates == null) return result;
        candidate: for (File candidate : candidates) {
            // Skips non-files, symbolic links and the destination itself. On a case-insensitive
            // file system an alias is often the destination under another name, and isSameFile
            // keeps it out.
            if (!candidate.isFile() || Files.isSymbolicLink(candidate.toPath())
                    || destination.isFile()
                    && Files.isSameFile(destination.toPath(), candidate.toPath())) continue;
            for (File added : result)
                if (Files.isSameFile(added.toPath(), candidate.toPath())) continue candidate;
            result.add(candidate);
        }
        return result;
    }

    static Removal removeAliases(File destination, List<File> candidates) throws IOException {
        Removal result = new Removal();
        // With no destination file yet, nothing is deleted, so the only existing copy is never
        // lost.
        if (!destination.isFile()) return result;
        for (File file : distinctAliases(destination, candidates)) {
            // Length is read before delete, because afterwards the file is gone.
            long size = file.length();
            // A failed delete throws, and the counts for files already deleted are lost with it.
            if (!file.delete()) throw new IOException("Nao removeu copia antiga: " + file.getName());
            result.files++;
            result.bytes += size;
        }
        return result;
    }

    /**
     * Totals of removed alias files and their bytes, filled only by removeAliases.
     */
    static final class Removal {
        int files;
        long bytes;
    }
}
