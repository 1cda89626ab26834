/*
 * Prepares on-disk appearance assets in a fixed order. prepare finds the storage root, runs a
 * one-time clear, and returns early when no composition texdb file exists. Otherwise it checks and
 * repairs the native texture cache through prepareRoot, then runs migration, disk reset, budget
 * configuration and initial-state setup, in that order. prepareRoot accepts only a manifest whose
 * SHA-256 equals the built-in pin, and for each listed image keeps a matching file or regenerates
 * one that must match the same pin. Both entry points are synchronized on the class.
 */
package com.zalvator.game.ui;

import android.content.Context;

import com.zalvator.launcher.util.HypeStoragePaths;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HypeLite400Bootstrap {
    private static final String MANIFEST_SHA =
            "68e953a92afddc0fab4e2e58a6fba7b402a5098b6cb0377b49d2f1b73d69eb05";

    /**
     * Produces the lowercase hex form of the SHA-256 digest, always 64 characters, for comparison
     * with the pinned strings.
     */
    private static String sha(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes))
            hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return hex.toString();
    }

    /**
     * Reads a whole file while capping memory at max bytes. Missing, empty or oversize files
     * throw, and the in-loop check also throws if the file grows past max during the read.
     */
    private static byte[] read(File file, int max) throws IOException {
        if (!file.isFile() || file.length() < 1 || file.length() > max)
            throw new IOException("Native texdb cache input bounds");
        try (InputStream in = new FileInputStream(file);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[32768]; int n;
            while ((n = in.read(chunk)) != -1) {
                if (out.size() + n > max) throw new IOException("Native texdb cache input grew");
                out.write(chunk, 0, n);
            }
            return out.toByteArray();
        }
    }

    public static synchronized void prepare(Context context) throws Exception {
        File root = HypeStoragePaths.rootDir(context);
        // This runs before the composition check, so the clear happens even when no texdb is
        // installed.
        HypePreviewCameraStartup473.clearOnce(root);
        File assetRoot = new File(root, "appearance-test").getCanonicalFile();
        // Nothing to prepare until a composition texdb is installed.
        if (!new File(assetRoot, "composition-texdb.json").isFile()) return;
        prepareRoot(assetRoot);
        HypeLite400Migration.migrate(assetRoot);
        HypeRemoteAppearance.resetDiskBeforeEngine(assetRoot);
        HypeAppearanceDiskBudget.configure(context, assetRoot);
        if (!HypeRemoteAppearance.ensureInitialState(context.getAssets(), assetRoot))
            throw new IOException("Texdb initial appearance could not be prepared");
    }

    public static synchronized void prepareRoot(File assetRoot) throws Exception {
        File base = assetRoot.getCanonicalFile();
        if (HypeTexdbAssets.at(base) == null)
            throw new IOException("Native composition texdb missing");
        // The 131072-byte cap bounds the read before hashing, and any change to the manifest
        // bytes, even whitespace, fails the pin comparison.
        byte[] manifestBytes = read(new File(base, "native-source-cache.json"), 131072);
        if (!sha(manifestBytes).equals(MANIFEST_SHA))
            throw new IOException("Native texdb cache manifest changed");
        JSONObject manifest =
                new JSONObject(new String(manifestBytes, StandardCharsets.UTF_8));
        if (!"hype-native-texdb-cache-v1".equals(manifest.getString("schema")))
            throw new IOException("Native cache schema");
        JSONArray entries = manifest.getJSONArray("entries");
        if (entries.length() > 128) throw new IOException("Native cache too many entries");
        long declared = 0;
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            String logical = entry.getString("logical");
            // Rejects absolute, parent-relative, backslash and drive-style names before resolving.
            // The canonical prefix check below also catches links that still resolve outside base.
            if (logical.startsWith("/") || logical.contains("..")
                    || logical.contains("\\") || logical.contains(":"))
                throw new IOException("Native cache path rejected");
            File image = new File(base, logical).getCanonicalFile();
            // The appended separator stops a sibling directory whose name merely starts with
            // base's name from passing.
            if (!image.getPath().startsWith(base.getPath() + File.separator))
                throw new IOException("Native cache escapes root");
            int expectedBytes = entry.getInt("bytes");
            if (expectedBytes < 33 || expectedBytes > 8_388_608)
                throw new IOException("Native cache image bounds");
            // The running total is checked per entry, so an oversized manifest stops at 20,000,000
            // bytes before more images are rebuilt; the total must also equal totalBytes at the
            // end.
            declared += expectedBytes;
            if (declared > 20_000_000L)
                throw new IOException("Native compatibility cache exceeded allocation");
            String expectedSha = entry.getString("sha256");
            // Existing images that already match the pin are kept as they are.
            if (image.isFile() && image.length() == expectedBytes
                    && sha(read(image, expectedBytes)).equals(expectedSha)) continue;
            byte[] rebuilt = HypeTexdbAssets.sourcePNG(image, entry.getString("sourceSHA256"));
            if (rebuilt == null || rebuilt.length != expectedBytes
                    || !sha(rebuilt).equals(expectedSha))
                throw new IOException("Generated native texdb cache differs from compiled pin");
            File dir = image.getParentFile();
            if (!dir.isDirectory() && !dir.mkdirs())
                throw new IOException("Cannot create native cache directory");
            // The new content goes to a temporary sibling file, is synced, and only then is
            // renamed over image, so image is never replaced by a partial write. A failed rename
            // deletes the temporary file.
            File temporary = new File(image.getPath() + ".lite400tmp");
            try (FileOutputStream out = new FileOutputStream(temporary)) {
                out.write(rebuilt);
                out.getFD().sync();
            }
            if (!temporary.renameTo(image)) {
                temporary.delete();
                throw new IOException("Cannot commit native cache image");
            }
        }
        // This check runs only after every entry has been written, so a mismatch throws after
        // images have already been rebuilt.
        if (declared != manifest.getLong("totalBytes"))
            throw new IOException("Native cache inventory mismatch");
    }
}
