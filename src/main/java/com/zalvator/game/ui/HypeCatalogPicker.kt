/*
 * The store catalog picker (deliverCatalogPicker): a grid of the catalog of the given kind, read
 * from the game's assets — 0 vehicles (hud/vehicle_names.json, hud/vehicles/<model>.webp), 2 skins
 * (hud/skins/<model>.webp), any other kind the accessory catalog (accessories/store_catalog.json).
 * Choosing an entry sends CatalogBridge.nativeCatalogChoose(1, id); closing sends (0, 0).
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONObject
import kotlin.jvm.JvmStatic

/**
 * Holds at most one open picker overlay at a time, and every method runs against that shared root.
 */
object HypeCatalogPicker {
    /**
     * The attached overlay, or null when none is shown. A second show therefore replaces the first
     * overlay instead of stacking on it.
     */
    private var root: FrameLayout? = null

    @JvmStatic
    fun show(a: Activity, kind: Int) {
        // Removing any previous overlay first also sends the radial flag false before this show
        // sets it true again.
        close()
        // Any failure reading or parsing the assets yields an empty list through runCatching, and
        // the grid then shows the "Nenhum item" text instead.
        val entries = entries(a, kind)
        val density = a.resources.displayMetrics.density
        fun dp(v: Int) = (v * density).toInt()
        // Being clickable, the dim backdrop consumes touches so they don't reach the views below.
        // Tapping it does not close the picker; only Fechar or choosing an entry does.
        val layer = FrameLayout(a).apply { setBackgroundColor(0xCC000000.toInt()); isClickable = true }
        val box = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(12), dp(16), dp(12))
            background = GradientDrawable().apply { setColor(0xF0141414.toInt()); cornerRadius = dp(10).toFloat() }
        }
        val head = LinearLayout(a).apply { gravity = Gravity.CENTER_VERTICAL }
        head.addView(TextView(a).apply {
            text = when (kind) { 0 -> "Catálogo de veículos"; 2 -> "Catálogo de skins"; else -> "Catálogo de acessórios" }
            setTextColor(Color.WHITE); textSize = 18f
        }, LinearLayout.LayoutParams(0, -2, 1f))
        head.addView(TextView(a).apply {
            text = "Fechar"; setTextColor(0xFFC93D3D.toInt()); textSize = 15f; setPadding(dp(12), dp(6), dp(12), dp(6))
            // Fechar reports action 0 with id 0, the same path a choice takes, so the overlay
            // closes before native code is told.
            setOnClickListener { choose(0, 0) }
        })
        box.addView(head)
        val grid = GridLayout(a).apply { columnCount = 4 }
        if (entries.isEmpty()) box.addView(TextView(a).apply { text = "Nenhum item neste catálogo."; setTextColor(0xFFADB3B8.toInt()) })
        for ((id, name, image) in entries) {
            val cell = LinearLayout(a).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
                background = GradientDrawable().apply { setColor(0xFF1E1E1E.toInt()); cornerRadius = dp(6).toFloat() }
                setPadding(dp(6), dp(6), dp(6), dp(6))
                contentDescription = name
                // A choice reports action 1 with the entry's id; choose closes the overlay before
                // calling native code.
                setOnClickListener { choose(1, id) }
            }
            cell.addView(ImageView(a).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
                // A missing or unreadable image leaves the cell's picture empty, while the name
                // still shows.
                HypeInventory.loadAsset(a, image)?.let { setImageBitmap(it) }
            }, LinearLayout.LayoutParams(dp(90), dp(64)))
            cell.addView(TextView(a).apply { text = name; setTextColor(Color.WHITE); textSize = 12f; maxLines = 1; gravity = Gravity.CENTER },
                LinearLayout.LayoutParams(dp(110), -2))
            grid.addView(cell, GridLayout.LayoutParams().apply { setMargins(dp(4), dp(4), dp(4), dp(4)) })
        }
        // Zero height with weight 1 lets the scroll area take the box's remaining height, so the
        // header stays on screen while the grid scrolls.
        box.addView(ScrollView(a).apply { addView(grid) }, LinearLayout.LayoutParams(-2, 0, 1f))
        layer.addView(box, FrameLayout.LayoutParams(-2, -1, Gravity.CENTER).apply { setMargins(0, dp(24), 0, dp(24)) })
        root = layer
        a.addContentView(layer, FrameLayout.LayoutParams(-1, -1))
        // The radial-open flag stays true while the overlay is shown and close sets it false. A
        // throwing native call is swallowed so the UI still opens.
        runCatching { BigMapBridge.nativeSetRadialOpen(true) }
    }

    @JvmStatic
    fun dismiss() = close()

    private fun choose(action: Int, id: Int) {
        close()
        runCatching { CatalogBridge.nativeCatalogChoose(action, id) }
    }

    private fun close() {
        // With nothing shown this returns at once, so dismiss sends no native call.
        val layer = root ?: return
        root = null
        (layer.parent as? ViewGroup)?.removeView(layer)
        runCatching { BigMapBridge.nativeSetRadialOpen(false) }
    }

    /**
     * Each entry is (id, display name, asset path of its image).
     */
    private fun entries(a: Activity, kind: Int): List<Triple<Int, String, String>> = runCatching {
        when (kind) {
            0 -> {
                val names = JSONObject(a.assets.open("hud/vehicle_names.json").use { String(it.readBytes(), Charsets.UTF_8) })
                // Keys that are not integers are skipped. For example, key "411" becomes (411, its
                // name, "hud/vehicles/411.webp"). Entries are ordered by numeric id, not by name.
                names.keys().asSequence().mapNotNull { key -> key.toIntOrNull()?.let { Triple(it, names.optString(key), "hud/vehicles/$it.webp") } }
                    .sortedBy { it.first }.toList()
            }
            // Skins come from file names: "23.webp" becomes (23, "Skin 23", "hud/skins/23.webp").
            // Files whose text before the first dot is not an integer are dropped.
            2 -> a.assets.list("hud/skins").orEmpty().mapNotNull { file ->
                file.substringBefore('.').toIntOrNull()?.let { Triple(it, "Skin $it", "hud/skins/$file") }
            }.sortedBy { it.first }
            else -> {
                // Accessories keep file order. The name falls back to "nm" when "name" is absent,
                // the image path always uses "nm", and a missing id reads as 0. A missing items
                // array gives no entries.
                val items = JSONObject(a.assets.open("accessories/store_catalog.json").use { String(it.readBytes(), Charsets.UTF_8) })
                    .optJSONArray("items")
                (0 until (items?.length() ?: 0)).mapNotNull { i ->
                    items!!.optJSONObject(i)?.let { Triple(it.optInt("id"), it.optString("name", it.optString("nm")), "accessories/render/${it.optString("nm")}.webp") }
                }
            }
        }
    }.getOrDefault(emptyList())
}
