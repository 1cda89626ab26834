/*
 * Remembers the last stored avatar descriptor together with hashes of the inputs it depended on,
 * so matches can report whether nothing has changed since. store writes a marker of six lines:
 * magic, descriptor hash, female flag, UUID or "-", catalog hash and state hash. A seventh line
 * holds a hash of those six. matches and hintUuid read it back through current, which rejects the
 * marker unless its own checksum, the catalog hash and the file-tree hash all still agree. Any
 * exception turns into a miss or null, never an error.
 */
package com.zalvator.game.ui

import android.content.Context
import android.os.SystemClock
import android.util.Log
import com.zalvator.launcher.util.HypeStoragePaths
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest

/** Complete native avatar descriptor identity.  Any local input change is only a miss. */
object HypeSelectionCache {
    private const val TAG = "HypeSelectionCache"
    private const val MAGIC = "HSC474 1"
    private const val MAX_FILES = 4096
    private const val MAX_MARKER = 4096L
    private val UUID = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
    private val FILES = arrayOf(
        "profile-gender.txt", "head-blend.txt", "face-features.txt", "face-style.json",
        "upper-component.txt", "extra-slots-test.txt", "wardrobe-extras-selection.txt",
        "male-glove.txt", "tattoo-head.ink", "tattoo-body.ink", "tattoo-ink.txt",
        "body-fill.txt", "body-fill-extra.txt", "body-atlas-enabled.flag")
    private val DIRS = arrayOf(
        "avatar", "mobile-parts", "extra-slots", "female-local-input",
        "female-local-head-selection", "body-fill", "body-fill-tex",
        "face-runtime/wardrobe/catalog-male-cache", "face-runtime/wardrobe/catalog-female-cache")

    /**
     * Lives under noBackupFilesDir, so automatic backup leaves it out.
     */
    private fun marker(ctx: Context) = File(ctx.noBackupFilesDir, "hype-selection474/last.txt")

    private fun root(ctx: Context): File? =
        File(HypeStoragePaths.rootDir(ctx), "appearance-test").takeIf { it.isDirectory }

    private fun sha(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it.toInt() and 0xFF) }

    private fun stat(f: File) = "${f.length()}:${f.lastModified()}"

    /**
     * Hashes the app's last update time plus size:mtime of the manifest and texture index. A
     * missing file stats as 0:0, so it still gives a stable value.
     */
    private fun catalog(ctx: Context, root: File): String {
        val body = buildString {
            append("v=618;")
            append("u=").append(ctx.packageManager.getPackageInfo(ctx.packageName, 0).lastUpdateTime).append(';')
            append("m=").append(stat(File(ctx.filesDir, "hype_appearance_manifest.json"))).append(';')
            append("t=").append(stat(File(root.parentFile, "texdb/hypeav/hypeav.txt")))
        }.toByteArray(Charsets.UTF_8)
        return sha(body)
    }

    /**
     * Records name and size:mtime for every file under the fixed inputs, then sorts the rows so
     * listing order cannot change the hash.
     */
    private fun state(root: File): String? {
        val rows = ArrayList<String>()
        fun add(f: File, name: String, depth: Int): Boolean {
            // Stops past MAX_FILES rows or below depth 6; a missing path adds nothing and still
            // returns true.
            if (rows.size > MAX_FILES || depth > 6) return false
            if (f.isDirectory) {
                // The return inside the inline forEach exits add itself, aborting the whole walk
                // on the first failing child.
                f.listFiles()?.forEach { if (!add(it, "$name/${it.name}", depth + 1)) return false }
                        ?: return false
            } else if (f.isFile) rows.add("$name\u0000${stat(f)}")
            return true
        }
        FILES.forEach { add(File(root, it), it, 0) }
        // FILES results are ignored, but an unlistable directory or a limit breach under DIRS
        // makes the state null.
        DIRS.forEach { if (!add(File(root, it), it, 0)) return null }
        rows.sort()
        return sha(rows.joinToString("\n").toByteArray(Charsets.UTF_8))
    }

    private fun read(ctx: Context): List<String>? {
        val f = marker(ctx)
        if (!f.isFile || f.length() > MAX_MARKER) return null
        val r = f.readText().split('\n')
        // Expects six body lines, the checksum and the empty piece after the final newline; a
        // wrong magic also rejects.
        if (r.size != 8 || r[0] != MAGIC || r[7].isNotEmpty()) return null
        val body = r.subList(0, 6).joinToString("\n") + "\n"
        // Rehashes exactly the bytes store hashed, so a truncated or edited marker reads as
        // absent.
        if (sha(body.toByteArray(Charsets.UTF_8)) != r[6]) return null
        // Indices: 0 descriptor hash, 1 female flag, 2 UUID, 3 catalog hash, 4 state hash.
        return r.subList(1, 6)
    }

    private fun current(ctx: Context): List<String>? {
        val r = read(ctx) ?: return null
        val root = root(ctx) ?: return null
        return if (r[3] == catalog(ctx, root) && r[4] == state(root)) r else null
    }

    @JvmStatic fun matches(ctx: Context, descriptor: ByteArray): Boolean {
        val t0 = SystemClock.uptimeMillis()
        // A failure while reading or hashing counts as a miss.
        val hit = runCatching { current(ctx)?.get(0) == sha(descriptor) }.getOrDefault(false)
        val ms = SystemClock.uptimeMillis() - t0
        Log.i(TAG, "${if (hit) "HIT" else "MISS"} had=${sha(descriptor).take(12)} checkMs=$ms at=$t0")
        return hit
    }

    @JvmStatic fun hintUuid(ctx: Context): String? = runCatching {
        // A stored "-" fails the pattern and yields null.
        current(ctx)?.get(2)?.takeIf { UUID.matches(it) }
    }.getOrNull()

    @JvmStatic fun store(ctx: Context, descriptor: ByteArray, uuid: String) {
        val tmp: File?
        try {
            val root = root(ctx) ?: return invalidate(ctx, "no_root")
            val state = state(root) ?: return invalidate(ctx, "state_limit")
            // Byte 5 equal to 1 sets the flag; descriptors of six bytes or fewer get 0.
            val female = if (descriptor.size > 5 && descriptor[5].toInt() == 1) 1 else 0
            val body = buildString {
                append(MAGIC).append('\n')
                append(sha(descriptor)).append('\n')
                append(female).append('\n')
                append(if (UUID.matches(uuid)) uuid else "-").append('\n')
                append(catalog(ctx, root)).append('\n')
                append(state).append('\n')
            }
            val dir = marker(ctx).parentFile!!
            if (!dir.isDirectory && !dir.mkdirs()) return invalidate(ctx, "mkdir")
            // Written to a temp file, synced, then atomically renamed over the marker, so a reader
            // sees either the old marker or the complete new one.
            tmp = File(dir, "last.tmp")
            tmp.outputStream().use { out ->
                out.write((body + sha(body.toByteArray(Charsets.UTF_8)) + "\n").toByteArray(Charsets.UTF_8))
                out.fd.sync()
            }
            Files.move(tmp.toPath(), marker(ctx).toPath(), StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING)
            Log.i(TAG, "STORE had=${sha(descriptor).take(12)} gender=${if (female == 1) 1 else 0}")
            return
        } catch (_: Exception) {}
        // A failed store also drops the earlier marker, so an outdated one cannot match
        // afterwards.
        File(marker(ctx).parentFile, "last.tmp").delete()
        invalidate(ctx, "store_failed")
    }

    /**
     * Logs only when a marker was present.
     */
    @JvmStatic fun invalidate(ctx: Context, why: String) {
        val f = marker(ctx)
        if (f.exists()) { f.delete(); Log.i(TAG, "INVALIDATE $why") }
    }
}
