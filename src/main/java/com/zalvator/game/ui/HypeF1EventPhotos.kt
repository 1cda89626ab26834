/*
 * Supplies images for the event screens. It checks whether a string is a bundled asset path or a
 * remote https link, lists a player's saved jpg photos, and builds thumbnail views. All thumbnails
 * share one size-bounded memory cache and a two-thread pool. Decoding runs on the pool, and each
 * result is applied back on the view's thread through post.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import android.widget.ImageView
import java.io.File
import java.net.URI
import java.util.concurrent.Executors

object HypeF1EventPhotos {
    private val worker = Executors.newFixedThreadPool(2)
    /**
     * The budget is in bytes, because sizeOf returns each bitmap's allocation size.
     * Least-recently-used bitmaps are evicted once the total passes 8 MiB.
     */
    private val cache = object : LruCache<String, Bitmap>(8 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.allocationByteCount
    }

    /**
     * Any parse error from URI makes the whole check false. Otherwise only an https link to one
     * fixed host passes, with no user info, explicit port or fragment, a non-root path and at most
     * 512 characters.
     */
    fun isRemote(value: String): Boolean = runCatching {
        val url = URI(value)
        value.length <= 512 && url.scheme == "https" && url.host == "r2.fivemanage.com" &&
            url.userInfo == null && url.port == -1 && url.fragment == null &&
            url.path?.isNotBlank() == true && url.path != "/"
    }.getOrDefault(false)

    /**
     * The whole string must match, for example hype_f1/places/track/a.png. A leading slash or a
     * dot segment fails.
     */
    fun isAsset(value: String): Boolean = Regex(
        "hype_f1/places/(?:[A-Za-z0-9_-]+/)*[A-Za-z0-9_-]+\\.(png|webp|jpg)"
    ).matches(value)

    fun photos(a: Activity, account: Int): List<File> {
        if (account <= 0) return emptyList()
        val root = File(a.filesDir, "hypephone_photos")
        // Account-specific photos plus the ones stored directly in the root folder, newest first.
        return (File(root, account.toString()).listFiles().orEmpty().toList() +
            root.listFiles().orEmpty().toList())
            .filter { it.isFile && it.extension == "jpg" }
            .sortedByDescending { it.lastModified() }
    }

    fun thumbnail(a: Activity, file: File): ImageView {
        val image = ImageView(a)
        image.scaleType = ImageView.ScaleType.CENTER_CROP
        image.setBackgroundColor(0xFF202020.toInt())
        // The key joins the path and the modification time, so a rewritten file gets a fresh cache
        // entry. The same key is stored as the tag, so the later post can check the view still
        // wants this image.
        val generation = "${file.absolutePath}:${file.lastModified()}"
        image.tag = generation
        cache.get(generation)?.let {
            image.setImageBitmap(it)
            return image
        }
        worker.execute {
            val bitmap = runCatching {
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(file.absolutePath, bounds)
                require(bounds.outWidth in 1..16384 && bounds.outHeight in 1..16384)
                val options = BitmapFactory.Options().apply { inSampleSize = 1 }
                // Doubles the sample size until both sides fit within 480. A 4000x3000 photo ends
                // at 16 and decodes to about 250x187.
                while (bounds.outWidth / options.inSampleSize > 480 ||
                    bounds.outHeight / options.inSampleSize > 480
                ) {
                    options.inSampleSize *= 2
                }
                BitmapFactory.decodeFile(file.absolutePath, options)
            }.getOrNull() ?: return@execute
            cache.put(generation, bitmap)
            image.post {
                if (image.tag == generation && !a.isFinishing && !a.isDestroyed) {
                    image.setImageBitmap(bitmap)
                }
            }
        }
        return image
    }

    fun image(a: Activity, value: String): ImageView? =
        if (isAsset(value)) HypeF1Frame.assetImage(value) else if (isRemote(value)) {
            ImageView(a).also {
                it.scaleType = ImageView.ScaleType.CENTER_CROP
                HypePhoneApi.image(it, value)
            }
        } else null
}
