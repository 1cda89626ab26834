/*
 * Resolves where game data lives: privateStorage always returns true, so the root is
 * files/hype/gamedata in app-private storage whenever a context is given. legacyDir is the
 * external location that the migration reads, and rootDir falls back to it for a null context.
 * rootDir also makes sure, once per process, that hype/cache is a symbolic link to the app's
 * external cache. file and path build locations relative to that root, creating parent
 * directories.
 */
package com.zalvator.launcher.util;

import android.content.Context;
import android.os.Environment;
import android.system.Os;

import com.zalvator.launcher.util.logging.Log;

import java.io.File;
import java.nio.file.Files;

public final class HypeStoragePaths {
    private HypeStoragePaths() {}

    /** Diretorio legado no armazenamento externo da app. */
    public static File legacyDir(Context c) {
        // When c is null or getExternalFilesDir returns null, falls back to a fixed path under the
        // external storage root.
        File d = c != null ? c.getExternalFilesDir(null) : null;
        return d != null ? d
                : new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.hype.online/files");
    }

    /** Raiz "gamedata" no privado da app, com `hype/cache` religado ao cache
     * externo da propria app. */
    public static File rootDir(Context c) {
        // A null context takes the legacy branch.
        if (privateStorage() && c != null) {
            File hype = new File(c.getFilesDir(), "hype");
            File root = new File(hype, "gamedata");
            if (!root.exists()) try { root.mkdirs(); } catch (Exception ignored) {}
            ensureCacheLink(c, hype);
            return root;
        }
        File root = legacyDir(c);
        if (!root.exists()) try { root.mkdirs(); } catch (Exception ignored) {}
        return root;
    }

    /**
     * Set before the link check runs, so only the first call tries, even if it fails.
     */
    private static volatile boolean sCacheLinkChecked;

    /** Religa `hype/cache` ao cache externo da propria app, uma vez por processo. */
    private static void ensureCacheLink(Context c, File hypeDir) {
        if (sCacheLinkChecked) return;
        sCacheLinkChecked = true;
        try {
            File link = new File(hypeDir, "cache");
            File ext = c.getExternalCacheDir();
            if (ext == null) {
                // Sem cache externo (armazenamento indisponivel): so garante a pasta.
                if (!link.exists()) link.mkdirs();
                return;
            }
            String target = ext.getAbsolutePath();
            try {
                // readlink throws when the entry is missing or not a link, and that case falls
                // through to the checks below.
                String current = Os.readlink(link.getAbsolutePath());
                if (target.equals(current)) return;        // ja correto
            } catch (Exception ignored) {}
            // A missing entry or a link to another target is replaced by a link to the current
            // cache; a real directory fails this test and is left alone.
            if (!link.isDirectory() || Files.isSymbolicLink(link.toPath())) {
                // Simbolico quebrado/desatualizado: recria apontando
                // pro cache externo ATUAL. Diretorio REAL nao é apagado.
                link.delete();
                Os.symlink(target, link.getAbsolutePath());
            }
            // qualquer outro caso (diretorio real) -> deixa como esta
        } catch (Throwable t) {
            Log.w("HypeStorage", "link do cache: " + t);
        }
    }

    /** Todo o gamedata fica sempre no armazenamento privado. */
    public static boolean privateStorage() { return true; }

    /**
     * Appends a trailing slash for callers that concatenate file names onto the root.
     */
    public static String rootWithSlash(Context c) {
        String root = rootDir(c).getAbsolutePath();
        return root.endsWith("/") ? root : root + "/";
    }

    /** Arquivo relativo a raiz de dados, criando o pai antes. */
    public static File file(Context c, String relativePath) {
        File f = new File(rootDir(c), relativePath);
        File parent = f.getParentFile();
        if (parent != null && !parent.exists()) {
            try { parent.mkdirs(); } catch (Exception ignored) {}
        }
        return f;
    }

    public static String path(Context c, String relativePath) {
        return file(c, relativePath).getAbsolutePath();
    }
}
