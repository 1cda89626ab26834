/*
 * The cart of the appearance V2 editor: while the quote request is out it shows the cart panel in
 * its waiting state, then shows the op 238 quote ({ok, total, prices{key: price}}) with "Comprar"
 * (confirm, the real save) and "Sair sem comprar" (back to the editor). Removing a row also goes
 * back to the editor, where the item is changed.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Typeface
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import org.json.JSONObject
import java.lang.ref.WeakReference

object HypeAppearanceCartV2 {
    private var host: WeakReference<FrameLayout> = WeakReference(null)
    private var panel: HypeAppearanceCartUi? = null

    @JvmStatic
    fun showWaiting(act: Activity) {
        panel(act, {}, {}, {}).bind(null)
    }

    @JvmStatic
    fun show(act: Activity, quote: JSONObject, onConfirm: () -> Unit, onBack: () -> Unit) {
        // A refused quote (ok != 1) lists nothing, so only "Sair sem comprar" stays available.
        val prices = if (quote.optInt("ok", 1) == 1) quote.optJSONObject("prices") else null
        val rows = ArrayList<HypeAppearanceCartLine>()
        prices?.keys()?.asSequence()?.sorted()?.forEachIndexed { i, key ->
            rows += HypeAppearanceCartLine(i, HypeCreatorText.label(act, label(key)), prices.optLong(key))
        }
        val total = quote.optLong("total", rows.sumOf { it.price })
        val back = { dismiss(); onBack() }
        val view = panel(act, { back() }, { dismiss(); onConfirm() }, back)
        // Without a cash figure the quote is taken as affordable: the server charges on confirm.
        view.bind(HypeAppearanceCartQuote(1, quote.optInt("mode"), 0, quote.optInt("revision"),
            quote.optLong("cash", total), rows, total,
            message = if (quote.optInt("ok", 1) == 1) "" else quote.optString("message", "Não foi possível consultar os valores.")))
    }

    @JvmStatic
    fun dismiss() {
        host.get()?.let { (it.parent as? ViewGroup)?.removeView(it) }
        host = WeakReference(null)
        panel = null
    }

    private val titles = mapOf(
        "hair" to "Cabelo", "eyebrows" to "Sobrancelhas", "beard" to "Barba", "makeup" to "Maquiagem",
        "blush" to "Blush", "lipstick" to "Batom", "chestHair" to "Pelos corporais",
    )

    private fun label(key: String): String = when {
        key.startsWith("cloth_") -> "Roupa ${key.removePrefix("cloth_")}"
        key.startsWith("tattoo_") -> "Tatuagem ${key.removePrefix("tattoo_")}"
        else -> titles[key] ?: key.replaceFirstChar { it.uppercase() }
    }

    private fun panel(act: Activity, remove: (Int) -> Unit, buy: (Int) -> Unit, cancel: () -> Unit): HypeAppearanceCartUi {
        dismiss()
        val density = act.resources.displayMetrics.density
        val u: (Int) -> Int = { (it * density + .5f).toInt() }
        val view = HypeAppearanceCartUi(act, u, Typeface.DEFAULT, Typeface.DEFAULT_BOLD, remove, buy, cancel)
        val frame = FrameLayout(act).apply {
            isClickable = true
            setBackgroundColor(0x99000000.toInt())
            addView(view, FrameLayout.LayoutParams(u(320), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        }
        act.findViewById<ViewGroup>(android.R.id.content)!!
            .addView(frame, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        host = WeakReference(frame)
        panel = view
        return view
    }
}
