/*
 * Accessory store (deliverAccPanel with "acshop":1): {coins, items[{i, p, d}]} lists catalog
 * accessories (accessories/store_catalog.json, render accessories/render/<nm>.webp) with their
 * price in diamonds and validity in days (0 = permanent). Buying asks for a confirmation and sends
 * the chat command /acshop comprar <id>, like the staff grant menu sends /acdar; the new balance
 * arrives with the next panel message.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONObject
import kotlin.jvm.JvmStatic

object HypeAccShop {
    private var root: FrameLayout? = null
    private val catalog = HashMap<Int, Pair<String, String>>()

    @JvmStatic
    fun receive(a: Activity, json: String) {
        val data = runCatching { JSONObject(json) }.getOrNull() ?: return
        loadCatalog(a)
        close()
        val density = a.resources.displayMetrics.density
        fun dp(v: Int) = (v * density).toInt()
        val coins = data.optInt("coins")
        val layer = FrameLayout(a).apply { setBackgroundColor(0xE60B0E11.toInt()); isClickable = true }
        val page = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(24), dp(16), dp(24), dp(16)) }
        val head = LinearLayout(a).apply { gravity = Gravity.CENTER_VERTICAL }
        head.addView(text(a, "Loja de acessórios", 20f, Color.WHITE), LinearLayout.LayoutParams(0, -2, 1f))
        head.addView(text(a, "Saldo: $coins diamantes", 14f, 0xFFFFD11A.toInt()))
        head.addView(text(a, "SAIR", 14f, 0xFFC93D3D.toInt()).apply { setPadding(dp(16), dp(6), 0, dp(6)); setOnClickListener { close() } })
        page.addView(head)
        val status = text(a, "", 13f, 0xFFADB3B8.toInt())
        page.addView(status)
        val grid = GridLayout(a).apply { columnCount = 5 }
        val items = data.optJSONArray("items")
        for (index in 0 until (items?.length() ?: 0)) {
            val item = items!!.optJSONObject(index) ?: continue
            val id = item.optInt("i")
            val price = item.optInt("p")
            val days = item.optInt("d")
            val (nm, name) = catalog[id] ?: ("" to "Acessório $id")
            val cell = LinearLayout(a).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
                setPadding(dp(8), dp(8), dp(8), dp(8))
                background = GradientDrawable().apply { setColor(0xFF1A1A1A.toInt()); cornerRadius = dp(6).toFloat(); setStroke(1, 0xFF292929.toInt()) }
                contentDescription = name
            }
            cell.addView(ImageView(a).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
                if (nm.isNotEmpty()) HypeInventory.loadAsset(a, "accessories/render/$nm.webp")?.let { setImageBitmap(it) }
            }, LinearLayout.LayoutParams(dp(96), dp(72)))
            cell.addView(text(a, name, 13f, Color.WHITE).apply { maxLines = 1; gravity = Gravity.CENTER }, LinearLayout.LayoutParams(dp(130), -2))
            cell.addView(text(a, "$price diamantes · " + if (days > 0) "$days dias" else "Permanente", 11f, 0xFFADB3B8.toInt()).apply { gravity = Gravity.CENTER })
            lateinit var ask: View.OnClickListener
            ask = View.OnClickListener {
                if (coins < price) { status.text = "Diamantes insuficientes para $name."; return@OnClickListener }
                status.text = "Toque de novo em $name para comprar por $price diamantes."
                cell.setOnClickListener {
                    // Back to asking, so another purchase of this item needs its own confirming tap.
                    cell.setOnClickListener(ask)
                    runCatching { BigMapBridge.nativeSendChatCommand("/acshop comprar $id") }
                    status.text = "Compra de $name enviada."
                }
            }
            cell.setOnClickListener(ask)
            grid.addView(cell, GridLayout.LayoutParams().apply { setMargins(dp(6), dp(6), dp(6), dp(6)) })
        }
        if ((items?.length() ?: 0) == 0) page.addView(text(a, "Nenhum acessório à venda no momento.", 14f, 0xFFADB3B8.toInt()))
        page.addView(ScrollView(a).apply { addView(grid) }, LinearLayout.LayoutParams(-1, 0, 1f))
        layer.addView(page, FrameLayout.LayoutParams(-1, -1))
        root = layer
        a.addContentView(layer, FrameLayout.LayoutParams(-1, -1))
        runCatching { BigMapBridge.nativeSetRadialOpen(true) }
    }

    private fun close() {
        val layer = root ?: return
        root = null
        (layer.parent as? ViewGroup)?.removeView(layer)
        runCatching { BigMapBridge.nativeSetRadialOpen(false) }
    }

    private fun text(a: Activity, value: String, size: Float, color: Int) = TextView(a).apply {
        text = value; textSize = size; setTextColor(color)
    }

    private fun loadCatalog(a: Activity) {
        if (catalog.isNotEmpty()) return
        runCatching {
            val items = JSONObject(a.assets.open("accessories/store_catalog.json").use { String(it.readBytes(), Charsets.UTF_8) })
                .optJSONArray("items") ?: return
            for (i in 0 until items.length()) {
                val item = items.optJSONObject(i) ?: continue
                catalog[item.optInt("id")] = item.optString("nm") to item.optString("name", item.optString("nm"))
            }
        }
    }
}
