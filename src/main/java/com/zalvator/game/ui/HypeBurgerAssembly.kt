/*
 * Keeps a list of product indices 0 to 4, one entry per unit, that shows the order in which units
 * are stacked, and keeps it in step with the server's confirmed "made" counts. It also rebuilds
 * the root view for the assembly screen. Call removalAt before confirmedOrder so that a chosen
 * stacked position is removed instead of the last matching entry. The list, the order fingerprint
 * and the pending index are shared object state. They are reset whenever the session token or the
 * "need" values change.
 */
package com.zalvator.game.ui

import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import org.json.JSONObject

internal object HypeBurgerAssembly {
    private val visualOrder = mutableListOf<Int>()
    private var orderKey = ""
    /**
     * Position in visualOrder to drop on the next confirmedOrder call. -1 means none. It is always
     * cleared after that call.
     */
    private var pendingRemoval = -1

    fun removalAt(index: Int) {
        pendingRemoval = index
    }

    fun confirmedOrder(d: JSONObject): List<Int> {
        val expected = d.optJSONArray("order")
        // A new session or a changed order starts the visual stacking over
        val fingerprint = "${HypeServices.token}:${(0..4).joinToString(",") { expected?.optJSONObject(it)?.optInt("need", 0).toString() }}"
        if (fingerprint != orderKey) {
            orderKey = fingerprint
            visualOrder.clear()
            pendingRemoval = -1
        }
        // Confirmed counts are clamped to 0..24. Missing entries count as 0.
        val confirmed = IntArray(5) { source -> expected?.optJSONObject(source)?.let { it.optInt("made", 0).coerceIn(0, 24) } ?: 0 }
        // The chosen position is removed only if its product has more stacked entries than
        // confirmed. For example, with [0,0,1], made[0]=1 and removal 0, the list becomes [0,1].
        if (pendingRemoval in visualOrder.indices && visualOrder.count { it == visualOrder[pendingRemoval] } > confirmed[visualOrder[pendingRemoval]]) visualOrder.removeAt(pendingRemoval)
        pendingRemoval = -1
        // Trim surplus entries from the end and append missing ones so each product matches its confirmed count
        confirmed.forEachIndexed { product, made ->
            while (visualOrder.count { it == product } > made) visualOrder.removeAt(visualOrder.indexOfLast { it == product })
            repeat((made - visualOrder.count { it == product }).coerceAtLeast(0)) { visualOrder.add(product) }
        }
        return visualOrder.toList()
    }

    fun render() {
        val activity = HypeServices.activity ?: return
        val root = HypeServices.root ?: return
        val d = HypeServices.data ?: return
        // A taken tray closes the screen instead of drawing it.
        if (d.optInt("trayTaken") == 1) {
            HypeServices.dismiss()
            return
        }
        // A radial backdrop left in the first child slot is closed before every view is removed.
        val backdrop = root.getChildAt(0) as? HypeRadialBackdrop
        backdrop?.close()
        root.removeAllViews()
        root.setBackgroundColor(0)
        root.addView(
            HypeBurgerAssemblyView(activity, d, { command -> HypeServices.send(13, command) }, { HypeServices.dismiss() }) { HypeServices.waiting },
            FrameLayout.LayoutParams(-1, -1)
        )
        // A new status TextView replaces the shared reference on every render.
        HypeServices.status = TextView(activity).apply {
            textSize = 12f
            setTextColor(0xFFC7B8A9.toInt()); gravity = Gravity.CENTER
        }
        root.addView(
            HypeServices.status,
            FrameLayout.LayoutParams(-1, HypeServices.px(0.030f), Gravity.BOTTOM).apply { bottomMargin = HypeServices.px(0.008f) }
        )
    }

}
