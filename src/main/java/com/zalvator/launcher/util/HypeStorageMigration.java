/*
 * Moves every file in the legacy external directory into HypeStoragePaths.rootDir under the same
 * relative path, except the KEEP_PUBLIC top-level names. needed decides whether a run is required
 * and writes the marker when nothing is left to move. run copies the files and writes the marker
 * at the end, even if some files stayed behind for lack of space, so needed then returns false
 * without rescanning.
 */
package com.zalvator.launcher.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Move os dados do diretorio legado em /Android/data para o storage PRIVADO
 * (files/hype/gamedata).
 *
 * <p>Cada arquivo e copiado em blocos para um temporario ".mig", sincronizado no
 * disco, conferido pelo tamanho e renomeado para o destino; so entao a origem e
 * apagada.</p>
 */
public final class HypeStorageMigration {

    /**
     * Both values are byte counts.
     */
    public interface Progress { void onProgress(long done, long total); }

    private static final String MARKER = "storage_private_v1.done";

    /** Arquivos que ficam no diretorio legado mesmo com o armazenamento privado ativo. */
    private static final String[] KEEP_PUBLIC =
            { "hype_update.apk", "pc-input-probe" };

    /**
     * Matches exact top-level names only; nested files with these names are still migrated.
     */
    private static boolean keepPublic(String name) {
        for (String k : KEEP_PUBLIC) if (k.equals(name)) return true;
        return false;
    }

    private HypeStorageMigration() {}

    /**
     * A missing legacy directory makes listFiles return null, which counts as empty, so the marker
     * is written and false is returned.
     */
    public static boolean needed(Context c) {
        if (!HypeStoragePaths.privateStorage()) return false;
        File marker = new File(c.getFilesDir(), MARKER);
        if (marker.exists()) return false;
        File legacy = HypeStoragePaths.legacyDir(c);
        // Basta um item de topo que nao fique no publico.
        File[] top = legacy.listFiles();
        boolean hasAny = false;
        if (top != null) for (File tf : top) {
            if (!keepPublic(tf.getName())) { hasAny = true; break; }
        }
        if (!hasAny) writeMarker(marker);   // base limpa -> nada a trazer
        return hasAny;
    }

    public static void run(Context c, Progress progress) throws IOException {
        File legacy = HypeStoragePaths.legacyDir(c);
        File root = HypeStoragePaths.rootDir(c);

        // Plano: todo arquivo a migrar, exceto os que ficam no publico.
        List<File> files = new ArrayList<>();
        File[] top = legacy.listFiles();
        if (top != null) for (File tf : top) if (!keepPublic(tf.getName())) collect(tf, files);

        // total is fixed from the lengths at planning time.
        long total = 0;
        for (File f : files) total += f.length();
        long done = 0;
        byte[] buf = new byte[1024 * 1024];
        String lpath = legacy.getAbsolutePath();
        for (File src : files) {
            // Strips the legacy path and its separator: with legacy ".../files" and source
            // ".../files/a/b.dat", this gives "a/b.dat".
            String relPath = src.getAbsolutePath().substring(lpath.length() + 1);
            File dst = new File(root, relPath);
            File parent = dst.getParentFile();
            if (parent != null && !parent.exists()) parent.mkdirs();

            // Copia em blocos (renameTo nao atravessa volumes), confirma pelo
            // tamanho e so entao troca o temporario pelo destino.
            long need = src.length();
            File tmp = new File(dst.getPath() + ".mig");
            boolean copied = false;
            // A 100 MiB file needs more than 108 MiB usable; otherwise the file is skipped and
            // stays in the legacy directory.
            if (root.getUsableSpace() > need + (8L << 20)) {  // deixa 8 MiB de margem
                long partial = 0;
                try (FileInputStream in = new FileInputStream(src);
                     FileOutputStream out = new FileOutputStream(tmp)) {
                    int r;
                    while ((r = in.read(buf)) > 0) {
                        out.write(buf, 0, r);
                        partial += r;
                        // Progress is reported mid-file only after the first 8 MiB of that file,
                        // then after every block.
                        if (progress != null && partial >= (8L << 20)) {
                            progress.onProgress(done + partial, total);
                        }
                    }
                    out.getFD().sync();   // confirmado no disco antes do rename
                }
                copied = tmp.length() == need;
                if (copied) {
                    // Removes any existing destination before the rename.
                    if (dst.exists()) dst.delete();
                    copied = tmp.renameTo(dst);
                }
                if (!copied) tmp.delete();
            }
            // Apaga a origem so com o destino pronto; sem copia confirmada o
            // arquivo fica no legado.
            if (copied && !src.delete()) {
                throw new IOException("nao consegui apagar " + relPath);
            }
            // Skipped files still count toward done, so the final progress report reaches total.
            done += need;
            if (progress != null) progress.onProgress(done, total);
        }
        // With isRoot true, the legacy directory itself is kept.
        removeEmptyDirs(legacy, true);
        writeMarker(new File(c.getFilesDir(), MARKER));
    }

    /**
     * Walks depth-first, collecting regular files; entries that are neither files nor directories
     * are ignored.
     */
    private static void collect(File f, List<File> out) {
        if (f.isDirectory()) {
            File[] children = f.listFiles();
            if (children != null) for (File child : children) collect(child, out);
        } else if (f.isFile()) {
            out.add(f);
        }
    }

    /** Remove as pastas que esvaziaram. So remove quando estao VAZIAS (nunca apaga dado). */
    private static void removeEmptyDirs(File dir, boolean isRoot) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) if (child.isDirectory()) removeEmptyDirs(child, false);
        }
        if (!isRoot) {
            String[] remaining = dir.list();
            if (remaining != null && remaining.length == 0) dir.delete();
        }
    }

    /**
     * Only the file's existence matters; it stays empty.
     */
    private static void writeMarker(File marker) {
        try (FileOutputStream out = new FileOutputStream(marker)) { /* vazio */ }
        catch (IOException ignored) { /* sem marker, a migracao re-varre */ }
    }
}
