/*
 * Loads small PNGs from the miner/ asset folder into ImageViews, decoding on one background thread
 * and delivering on the main looper. Decoded bitmaps stay in a 2 MB LRU cache keyed by path, so
 * repeated binds set the image immediately. The view's tag records the latest requested path,
 * which lets late results for recycled views be dropped.
 */
package com.zalvator.game.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.widget.ImageView
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.max

/** Tiny async [ImageView] bind for Hype Miner PNG path strings. */
object HypeMinerImages {
    /**
     * One thread decodes in order, so a second bind of the same uncached path finds the first's
     * cache entry and doesn't decode again.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private val cache =
        object : LruCache<String, Bitmap>(2 * 1024 * 1024) {
            override fun sizeOf(
                key: String,
                value: Bitmap,
            ) = value.byteCount
        }

    fun bind(
        view: ImageView,
        path: String,
    ) {
        // Other paths are ignored, leaving the view and its tag untouched.
        if (!path.startsWith("miner/") || !path.endsWith(".png")) return
        // Set before the cache check so any pending load for an earlier path is discarded.
        view.tag = path
        val hit = cache.get(path)
        if (hit != null) {
            view.setImageBitmap(hit)
            return
        }
        val am = view.context.applicationContext.assets
        // Weak so a queued decode doesn't keep a destroyed view alive.
        val ref = WeakReference(view)
        worker.execute {
            var bmp = cache.get(path)
            if (bmp == null) {
                try {
                    // First pass reads only dimensions; no pixels are allocated.
                    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    am.open(path).use { BitmapFactory.decodeStream(it, null, bounds) }
                    // Downsample until the longer side is at most 256 px.
                    val opt = BitmapFactory.Options()
                    opt.inSampleSize = 1
                    // For 1000x600: 1000/1, then 500, then 250, so inSampleSize ends at 4.
                    while (max(bounds.outWidth, bounds.outHeight) / opt.inSampleSize > 256) {
                        opt.inSampleSize *= 2
                    }
                    bmp = am.open(path).use { BitmapFactory.decodeStream(it, null, opt) }
                    if (bmp != null) cache.put(path, bmp)
                } catch (_: Throwable) {
                    // A missing or corrupt asset leaves the view as it was.
                    bmp = null
                }
            }
            val fin = bmp
            if (fin != null) {
                // Skip views that were rebound to another path meanwhile.
                main.post { ref.get()?.takeIf { it.tag == path }?.setImageBitmap(fin) }
            }
        }
    }
}
