/*
 * Keeps composed head PNGs in a private directory under the app's internal cache and hands them
 * out as verified byte snapshots. open builds a Scope that creates or adopts a 0700 directory and
 * pins its lstat identity. Every later operation re-runs check, so a moved, replaced or loosened
 * directory fails with IOException. composeAt checks the directory against its limits, lets the
 * source operation write one new 0600 candidate, reads it back and wraps it in a Prepared tracked
 * in the Scope's active set. Prepared revalidates identity and contents before each copy and
 * deletes the file on close, all serialized on the Scope's monitor.
 */
package com.zalvator.game.ui;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import com.zalvator.game.ui.female.HypeFemaleCombinedHead;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/** Owns private prepared head PNG candidates inside the application cache directory. */
public final class HypeFemalePreparedCache {
    private static final String OWNER_DIR = "hype-female-prepared";
    /**
     * Names are 'head-' plus 1 to 90 letters, digits or hyphens plus '.png', so no separator or
     * dot segment can reach the path; composeHead's 'head-<generation>-<uuid>.png' fits, e.g. a
     * 19-digit generation, a hyphen and a 36-character UUID make 56.
     */
    private static final String CANDIDATE_PATTERN = "head-[a-zA-Z0-9-]{1,90}\\.png";
    /**
     * 4 << 20 is 4,194,304 bytes, the most read() will load from one candidate.
     */
    private static final long MAX_SOURCE_BYTES = 4L << 20;
    /**
     * budget() requires fewer than this many live Prepared entries before composing, so at most
     * eight are open per Scope.
     */
    private static final int MAX_PREPARED = 8;
    /**
     * 2 << 20 is 2,097,152 bytes; budget() sums only files already in the directory before the new
     * candidate is written.
     */
    private static final long CACHE_BUDGET = 2L << 20;

    private HypeFemalePreparedCache() {}

    private static void require(boolean condition, String reason) throws IOException {
        if (!condition) throw new IOException(reason);
    }

    /**
     * Uses lstat, so a symlink is reported as itself rather than its target, and the S_ISDIR and
     * S_ISREG checks elsewhere reject it.
     */
    private static StructStat stat(File file) throws IOException {
        try {
            return Os.lstat(file.getPath());
        } catch (ErrnoException e) {
            throw new IOException("Prepared cache stat failed", e);
        }
    }

    /**
     * Identity is device, inode and owner only; mode and size are checked separately where needed,
     * so a file rewritten in place keeps the same identity.
     */
    private static boolean same(StructStat left, StructStat right) {
        return left.st_dev == right.st_dev && left.st_ino == right.st_ino && left.st_uid == right.st_uid;
    }

    /**
     * Lowercase hex, two characters per byte, 64 characters for SHA-256.
     */
    private static String sha(byte[] bytes) throws IOException {
        try {
            StringBuilder out = new StringBuilder();
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
            for (byte b : digest) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return out.toString();
        } catch (NoSuchAlgorithmException e) { throw new IOException(e); }
    }

    /**
     * The limit is checked before each write, so a file that grows past 4 MiB mid-read fails
     * instead of being truncated; an empty file is also rejected.
     */
    private static byte[] read(File file) throws IOException {
        try (InputStream in = new FileInputStream(file); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                require(out.size() + count <= MAX_SOURCE_BYTES, "Prepared PNG exceeds four MiB");
                out.write(buffer, 0, count);
            }
            require(out.size() > 0, "Empty prepared PNG");
            return out.toByteArray();
        }
    }

    public static Scope open(Context context) throws IOException { return new Scope(context); }

    public static final class Scope {
        private final File data;
        private final File root;
        private final StructStat identity;
        /**
         * Compared by reference, so membership means this exact Prepared instance was created by
         * this Scope and not yet closed; guarded by the Scope monitor.
         */
        private final Set<Prepared> active = Collections.newSetFromMap(new IdentityHashMap<Prepared, Boolean>());
        private final int uid;

        private Scope(Context context) throws IOException {
            require(context != null, "Application context required");
            ApplicationInfo info = context.getApplicationInfo();
            uid = android.os.Process.myUid();
            // The ApplicationInfo UID must equal the running process UID, so a context belonging
            // to another UID cannot redirect the directory.
            require(info != null && info.uid == uid && info.dataDir != null, "Prepared cache must use the current application UID");
            data = new File(info.dataDir).getCanonicalFile();
            File cache = context.getCacheDir().getCanonicalFile();
            // After canonicalization the cache dir must be exactly '<dataDir>/cache', which
            // excludes other storage locations and symlinked cache paths.
            require(cache.getParentFile().equals(data) && cache.getName().equals("cache"), "Only internal application cache is supported");
            root = new File(cache, OWNER_DIR);
            // Creates with mode 0700; EEXIST is accepted so a directory left by an earlier Scope
            // is reused, and check() then decides whether it is acceptable.
            try { Os.mkdir(root.getPath(), OsConstants.S_IRWXU); }
            catch (ErrnoException e) { if (e.errno != OsConstants.EEXIST) throw new IOException("Prepared cache directory creation failed", e); }
            // This lstat is the pinned identity every later check() compares against.
            identity = stat(root);
            check();
        }

        private void check() throws IOException {
            // Fails if the path's canonical form changed, e.g. a component became a symlink, or
            // the root no longer sits two levels below the data directory.
            require(root.equals(root.getCanonicalFile()) && root.getParentFile().getParentFile().equals(data), "Prepared cache root moved");
            StructStat current = stat(root);
            // Mode must be exactly 0700, with no group or other bits.
            require(same(identity, current) && OsConstants.S_ISDIR(current.st_mode)
                    && current.st_uid == uid && (current.st_mode & 0777) == OsConstants.S_IRWXU,
                    "Prepared cache ownership or permissions changed");
        }

        /**
         * Runs before every compose: directory check, live-entry limit, then a listing in which
         * every entry must be a regular file owned by this UID.
         */
        private void budget() throws IOException {
            check();
            require(active.size() < MAX_PREPARED, "Too many retained prepared heads");
            File[] children = root.listFiles();
            require(children != null, "Prepared cache listing failed");
            long bytes = 0;
            for (File child : children) {
                StructStat item = stat(child);
                // A subdirectory, symlink or foreign-owned file aborts composing rather than being
                // skipped.
                require(OsConstants.S_ISREG(item.st_mode) && item.st_uid == uid, "Unexpected object in prepared cache");
                bytes += item.st_size;
                // Checked per item, e.g. three 800 KiB files fail at the third, since 2400 KiB
                // exceeds 2048 KiB.
                require(bytes <= CACHE_BUDGET, "Prepared cache storage budget exceeded");
            }
        }

        /**
         * Composes the operation into a fresh, uniquely named candidate file and captures its
         * bytes and file identity.
         */
        public synchronized Prepared composeHead(HypeFemaleCombinedHead.Operation source, long generation)
                throws IOException {
            // The UUID keeps names unique even across calls with the same generation.
            return composeAt(source, generation, "head-" + generation + "-" + UUID.randomUUID().toString()
                    + ".png");
        }

        /** Composes into the given candidate name inside the cache root. */
        synchronized Prepared composeAt(HypeFemaleCombinedHead.Operation source, long generation,
                String candidateName) throws IOException {
            require(source != null && generation > 0, "Typed head operation and positive generation required");
            require(candidateName.matches(CANDIDATE_PATTERN), "Invalid internal candidate name");
            // All directory checks and limits run before anything is written.
            budget();
            File candidate = new File(root, candidateName);
            // An existing name is refused, so a file already at that path is never adopted as
            // output.
            require(!candidate.exists(), "New prepared candidate required");
            // stillCurrent is called before composing and again after capture, so whatever it
            // checks must hold across the whole write.
            source.stillCurrent();
            StructStat output = null;
            try {
                source.composeCandidate(candidate);
                StructStat captured = stat(candidate);
                // Output must be a regular file owned by this UID with mode exactly 0600.
                require(OsConstants.S_ISREG(captured.st_mode) && captured.st_uid == uid
                        && (captured.st_mode & 0777) == 0600, "Prepared output ownership invalid");
                // Only an output that passed the ownership check is ever cleaned up.
                output = captured;
                byte[] bytes = read(candidate);
                // Re-stats after reading: same inode and a size equal to the bytes read, so a swap
                // or append during the read is caught.
                require(same(output, stat(candidate)) && output.st_size == bytes.length,
                        "Prepared output changed while capturing");
                source.stillCurrent();
                // Directory re-check just before the file is published as a Prepared entry.
                check();
                Prepared prepared = new Prepared(this, source, generation, candidate, output, bytes, sha(bytes));
                active.add(prepared);
                return prepared;
            } catch (Throwable throwable) {
                if (output != null) {
                    try {
                        check();
                        // Deletes only if the path still names the inode captured earlier, so a
                        // file swapped in meanwhile is left alone.
                        if (same(output, stat(candidate))) Os.remove(candidate.getPath());
                    } catch (IOException | ErrnoException ignored) {
                        // Preserve the original capture failure.
                    }
                }
                throw throwable;
            }
        }
    }

    /**
     * Handle for one candidate that pins its inode identity, the bytes read at compose time and
     * their hash; bytes being null marks it closed.
     */
    public static final class Prepared implements Closeable {
        private final Scope scope;
        private final HypeFemaleCombinedHead.Operation source;
        private final long generation;
        private final File file;
        private final StructStat identity;
        private final String sha256;
        /**
         * Non-final so close() can wipe and drop it.
         */
        private byte[] bytes;

        private Prepared(Scope scope, HypeFemaleCombinedHead.Operation source, long generation, File file,
                StructStat identity, byte[] bytes, String sha256) {
            this.scope = scope;
            this.source = source;
            this.generation = generation;
            this.file = file;
            this.identity = identity;
            this.bytes = bytes;
            this.sha256 = sha256;
        }

        public long generation() { return generation; }
        public String sha256() { return sha256; }

        /**
         * Returns a defensive copy only after revalidating the exact candidate inode/bytes and
         * confirming the source operation is still current.
         */
        public byte[] copyForTypedNativeCapture() throws IOException {
            synchronized (scope) {
                // Closed handles, or ones this Scope no longer tracks, fail here.
                require(bytes != null && scope.active.contains(this), "Prepared candidate closed");
                scope.check();
                source.stillCurrent();
                require(same(identity, stat(file)), "Prepared candidate replaced");
                // Identity is checked before and after the re-read, and the bytes are compared in
                // full and re-hashed, so any change throws instead of returning stale data.
                byte[] reread = read(file);
                require(Arrays.equals(reread, bytes) && sha256.equals(sha(reread))
                        && same(identity, stat(file)), "Prepared candidate mutated");
                source.stillCurrent();
                scope.check();
                // A copy is returned so callers cannot alter the snapshot used by later
                // comparisons.
                return bytes.clone();
            }
        }

        /** Explicit cleanup independent of Java finalization; rejects identity substitution. */
        @Override public void close() throws IOException {
            synchronized (scope) {
                // A second close returns without touching the file.
                if (bytes == null) return;
                scope.check();
                // If identity differs or unlink fails, the exception leaves bytes intact and the
                // handle in active, still counting toward the eight-entry limit.
                require(same(identity, stat(file)), "Refusing to delete a replaced candidate");
                try { Os.remove(file.getPath()); }
                catch (ErrnoException e) { throw new IOException("Prepared candidate unlink failed", e); }
                // Wipes the in-memory copy before dropping it.
                Arrays.fill(bytes, (byte) 0);
                bytes = null;
                scope.active.remove(this);
            }
        }
    }
}
