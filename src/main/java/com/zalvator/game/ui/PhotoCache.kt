/*
 * Memory cache of the clothing store's product photos, bounded by bitmap bytes; HypeShopLayout
 * empties it when the store detaches.
 */
package com.zalvator.game.ui

import android.graphics.Bitmap
import android.util.LruCache

internal class PhotoCache : LruCache<String, Bitmap>(12 * 1024 * 1024) {
    override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
}
