/*
 * F1 page 18 "Caixas": the boxes the account holds and the boxes on sale, from the page's
 * "rows" [{id,title,detail,image,owned,price}]. An owned box opens with send(3, id), as the shop's
 * "Abrir caixa" rows do; a box on sale is bought with send(2, id). While a request is out the
 * buttons wait; failed (the service rejected it on this page) lets them act again.
 */
package com.zalvator.game.ui

import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONObject

object HypeF1Boxes {
    private val ui get() = HypeF1Frame
    private val buttons = ArrayList<TextView>()
    private var status: TextView? = null

    fun render(host: FrameLayout, data: JSONObject) {
        val activity = HypeServices.activity ?: return
        buttons.clear()
        val layout = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        host.addView(ScrollView(activity).apply { isVerticalScrollBarEnabled = false; addView(layout) }, FrameLayout.LayoutParams(-1, -1))
        layout.addView(ui.text("Caixas", 21.75f, bold = true), LinearLayout.LayoutParams(-1, ui.px(38)))
        layout.addView(ui.text("Abra suas caixas ou compre novas com diamantes.", 14.5f, 0xFF888888.toInt()), LinearLayout.LayoutParams(-1, ui.px(35)))
        status = ui.text("", 14.5f, 0xFFC93D3D.toInt()).also { layout.addView(it) }
        val rows = data.optJSONArray("rows")
        if (rows == null || rows.length() == 0) {
            layout.addView(ui.text("Nenhuma caixa disponível no momento.", 14.5f, 0xFF888888.toInt()))
            return
        }
        for (i in 0 until rows.length()) {
            val row = rows.optJSONObject(i) ?: continue
            val card = LinearLayout(activity).apply {
                gravity = Gravity.CENTER_VERTICAL; background = ui.background()
                setPadding(ui.px(18), ui.px(14), ui.px(18), ui.px(14))
            }
            card.addView(ImageView(activity).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
                row.optString("image").takeIf { it.isNotEmpty() }?.let { setImageBitmap(HypeInventory.loadAsset(activity, it)) }
            }, LinearLayout.LayoutParams(ui.px(72), ui.px(72)).apply { rightMargin = ui.px(20) })
            val text = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
            text.addView(ui.text(row.optString("title"), 18f, bold = true))
            text.addView(ui.text(row.optString("detail"), 14.5f, 0xFF888888.toInt()))
            val owned = row.optInt("owned")
            if (owned > 0) text.addView(ui.text("Você possui $owned", 14.5f, 0xFFFFD11A.toInt()))
            card.addView(text, LinearLayout.LayoutParams(0, -2, 1f))
            val id = row.optInt("id")
            val button = if (owned > 0) ui.button("Abrir caixa") { act(3, id) }
                else ui.button("Comprar · ${row.optInt("price")} diamantes") { act(2, id) }
            buttons += button
            card.addView(button, LinearLayout.LayoutParams(-2, ui.px(44)))
            layout.addView(card, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.px(12) })
        }
    }

    private fun act(action: Int, id: Int) {
        status?.text = ""
        buttons.forEach { it.isEnabled = false; it.alpha = .55f }
        HypeServices.send(action, id)
    }

    /** The service refused the last box request. */
    fun failed() {
        buttons.forEach { it.isEnabled = true; it.alpha = 1f }
        status?.text = "Não foi possível concluir. Tente novamente."
    }
}
