/*
 * Manages the diagnostic log: an on/off setting kept in shared preferences and mirrored as a
 * marker file, plus helpers to find, read, clear, open, export and share the captured log.
 * setEnabled() writes the preference and then brings the marker file in line with it;
 * applyMarker(Context) repeats that from the stored value alone. The log itself sits at a fixed
 * name under HypeStoragePaths; pick() returns it only when it has content, and the viewer, export,
 * tail and share helpers take that file. Failures are logged and turned into false, null or a
 * message string instead of being thrown.
 */
package com.zalvator.launcher.util;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.zalvator.launcher.auth.HypeGoogleAuth;
import com.zalvator.launcher.util.logging.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Logs de diagnóstico — visualiza, exporta e compartilha. */
public final class HypeLog {

    private static final String SP = "hype_config";
    private static final String KEY = "LOG_ENABLED";
    /**
     * Only the file's existence carries meaning; it is created empty.
     */
    private static final String MARKER = "hype_log.enabled";
    private static final String PUB =
            "/storage/emulated/0/Android/media/com.hype.online/logcat.txt";

    private HypeLog() {}

    public static boolean isEnabled(Context ctx) {
        return ctx.getSharedPreferences(SP, Context.MODE_PRIVATE).getBoolean(KEY, false);
    }

    public static void setEnabled(Context ctx, boolean on) {
        ctx.getSharedPreferences(SP, Context.MODE_PRIVATE).edit().putBoolean(KEY, on).apply();
        // The preference write by apply() is asynchronous, but the marker is updated at once on
        // this thread.
        applyMarker(ctx, on);
    }

    /** Cria/remove o marcador idempotentemente a partir da configuração
     * persistida. */
    public static void applyMarker(Context ctx) {
        applyMarker(ctx, isEnabled(ctx));
    }

    private static void applyMarker(Context ctx, boolean on) {
        try {
            File marker = HypeStoragePaths.file(ctx, MARKER);
            if (on) {
                // Creating the file only when it is missing and deleting only when present makes
                // repeated calls harmless.
                if (!marker.exists()) new FileOutputStream(marker).close();
            } else if (marker.exists()) {
                marker.delete();
            }
        } catch (Exception e) { Log.e("HypeLog", "applyMarker: " + e.getMessage()); }
    }

    /** Retorna o log de diagnóstico, se existir e não estiver vazio. */
    public static File pick(Context ctx) {
        File canonical = HypeStoragePaths.file(
                ctx, "beta-diagnostic.log");
        // An existing but empty log counts as absent, so callers get null and nothing to show.
        if (canonical.isFile() && canonical.length() > 0) return canonical;
        return null;
    }

    /** Apaga o log capturado e os arquivos temporários relacionados. Keeps
     * the user's diagnostics preference. */
    public static void clear(Context ctx) {
        // Results of the deletes are ignored; files that are missing are simply skipped. The
        // preference and the marker file are left as they are.
        HypeStoragePaths.file(ctx, "beta-diagnostic.log").delete();
        // Also remove older logcat copies.
        File pub = new File(PUB);
        if (pub.isFile()) pub.delete();
        File priv = HypeStoragePaths.file(ctx, "logcat.txt");
        if (priv.isFile()) priv.delete();
        new File(ctx.getFilesDir(), "hype-boot.txt").delete();
        new File(ctx.getFilesDir(), "hype-update-status.txt").delete();
        new File(ctx.getCacheDir(), "hype-diagnostic.txt").delete();
    }

    /** Abre o log em um visualizador de texto do aparelho. */
    public static boolean openInViewer(Activity act, File log) {
        try {
            Uri uri = FileProvider.getUriForFile(
                    act, act.getPackageName() + ".provider", log);
            Intent it = new Intent(Intent.ACTION_VIEW);
            it.setDataAndType(uri, "text/plain");
            it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Returns false when no installed app can view plain text, before any chooser appears.
            if (it.resolveActivity(act.getPackageManager()) == null) return false;
            act.startActivity(Intent.createChooser(it, "Abrir log com"));
            return true;
        } catch (Exception e) { Log.e("HypeLog", "openInViewer: " + e.getMessage()); return false; }
    }

    /** Copia o log para a pasta Downloads. */
    public static String exportToDownloads(Context ctx, File log) {
        String name = "hype-log-" + new SimpleDateFormat(
                "yyyyMMdd-HHmm", Locale.US).format(new Date()) + ".txt";
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Downloads.DISPLAY_NAME, name);
                cv.put(MediaStore.Downloads.MIME_TYPE, "text/plain");
                Uri u = ctx.getContentResolver().insert(
                        MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                // A null URI or stream from the content resolver reports failure as null instead
                // of throwing.
                if (u == null) return null;
                try (InputStream in = new FileInputStream(log);
                     OutputStream out = ctx.getContentResolver().openOutputStream(u)) {
                    if (out == null) return null;
                    copy(in, out);
                }
                // The return value is a path to show the user, not a file path that can be opened.
                return "Downloads/" + name;
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS);
                // On the older storage path the Downloads folder is created if needed, and an
                // existing file with the same name is overwritten.
                if (!dir.exists() && !dir.mkdirs()) return null;
                File dest = new File(dir, name);
                try (InputStream in = new FileInputStream(log);
                     OutputStream out = new FileOutputStream(dest)) {
                    copy(in, out);
                }
                return dest.getAbsolutePath();
            }
        } catch (Exception e) { Log.e("HypeLog", "exportToDownloads: " + e.getMessage()); return null; }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
    }

    /** Lê só o fim do log para a visualização. */
    public static String tail(File f, int maxBytes) {
        try (RandomAccessFile r = new RandomAccessFile(f, "r")) {
            long len = r.length();
            // Example: a 10000-byte file with maxBytes 4096 starts at 5904, reads 4096 bytes and
            // adds the note; a 1000-byte file starts at 0 and reads all of it with no note.
            long start = Math.max(0, len - maxBytes);
            r.seek(start);
            byte[] b = new byte[(int) Math.min(maxBytes, len - start)];
            r.readFully(b);
            // Starting mid-file may cut a multi-byte UTF-8 character, which then decodes as a
            // replacement character at the front.
            String text = new String(b, StandardCharsets.UTF_8);
            return start > 0 ? "(mostrando o fim do log)\n\n" + text : text;
        } catch (Exception e) { return "Não foi possível ler o log: " + e.getMessage(); }
    }

    /** Compartilha o log (anexo + texto). */
    public static void share(Activity act, File log, String preferPackage) {
        try {
            Uri uri = FileProvider.getUriForFile(
                    act, act.getPackageName() + ".provider", log);
            Intent base = new Intent(Intent.ACTION_SEND);
            base.setType("text/plain");
            base.putExtra(Intent.EXTRA_STREAM, uri);
            base.putExtra(Intent.EXTRA_SUBJECT, "Hype Online - log de erro");
            // The message includes the signed-in display name so the recipient can tell who sent
            // the log.
            base.putExtra(Intent.EXTRA_TEXT, "Log de erro do Hype Online. Nick: "
                    + HypeGoogleAuth.readDisplayName(act));
            base.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (preferPackage != null) {
                // The preferred package is tried first, then a second fixed package; the first one
                // that can handle the intent is started directly with no chooser.
                for (String pkg : new String[]{ preferPackage, "com.whatsapp.w4b" }) {
                    Intent it = new Intent(base).setPackage(pkg);
                    if (it.resolveActivity(act.getPackageManager()) != null) {
                        act.startActivity(it);
                        return;
                    }
                }
            }
            // Reached when no preferred package was given or neither package is installed.
            act.startActivity(Intent.createChooser(base, "Compartilhar log de erro"));
        } catch (Exception e) { Log.e("HypeLog", "share: " + e.getMessage()); }
    }
}
