/*
 * Loads asset images through one shared cache and turns prices and JSON text into display strings,
 * object lists and ordered ID sets.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import java.text.NumberFormat
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object RetailImages {
    /**
     * Capacity is 16 MiB counted in bitmap bytes, so least-recently-used images are evicted by
     * memory, not by count.
     */
    private val cache = object : LruCache<String, Bitmap>(16 * 1024 * 1024) {
        override fun sizeOf(k: String, b: Bitmap): Int = b.byteCount
    }

    fun bitmap(a: Activity, path: String): Bitmap? {
        if (path.isEmpty()) return null
        cache.get(path)?.let { return it }
        return try {
            // A failed or null decode is never cached, so the next call retries.
            a.assets.open(path).use { BitmapFactory.decodeStream(it) }?.also { cache.put(path, it) }
        } catch (e: Exception) {
            null
        }
    }

    fun money(value: Int): String {
        if (value < 0) return "Consultar valor"
        // Brazilian grouping, e.g. 1234567 becomes "R$ 1.234.567".
        val formatted = NumberFormat.getIntegerInstance(Locale("pt", "BR")).format(value)
        return "R$ $formatted"
    }

    @Throws(JSONException::class)
    fun array(value: String): List<JSONObject> = JSONArray(value).let { json ->
        (0 until json.length()).map { json.getJSONObject(it) }
    }

    /**
     * Duplicate IDs collapse while first-seen order is kept.
     */
    fun ids(value: String): LinkedHashSet<String> = JSONArray(value).let { json ->
        (0 until json.length()).mapTo(LinkedHashSet()) { json.getString(it) }
    }
}
