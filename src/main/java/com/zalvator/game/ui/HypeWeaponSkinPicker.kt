/*
 * Shows a modal overlay on a host FrameLayout where the player picks one owned skin for a weapon.
 * The singleton holds the state for the one overlay that can exist at a time: the status line, the
 * two buttons, the chosen model and a sending flag. `loading` shows a waiting panel and `show`
 * replaces it with cards built from JSON. `send` hands the chosen model back to the caller,
 * `error` re-enables the controls after a failure, and `dismiss` removes the overlay and fires the
 * close callback. Both delayed timeouts check the overlay's identity, so they never act on a newer
 * panel.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONObject

object HypeWeaponSkinPicker {
    private const val RED = 0xFFC93D3D.toInt(); private const val TEXT = 0xFFE8EAE4.toInt(); private const val MUTED = 0xFFA3AAA2.toInt()
    /**
     * These references all belong to the overlay on screen and are nulled together in clear, so
     * calls made after dismissal do nothing.
     */
    private var overlay: FrameLayout? = null; private var status: TextView? = null; private var apply: Button? = null; private var cancel: Button? = null
    /**
     * A selected value of 0 means no skin is chosen yet. While sending is true, card taps and a
     * second apply are ignored.
     */
    private var onClose: (() -> Unit)? = null; private var selected = 0; private var sending = false
    private val main = Handler(Looper.getMainLooper())

    fun dismiss() = clear(true)
    /**
     * The callback is copied and nulled before it is called, so it runs at most once. Calling
     * clear(false) drops it silently.
     */
    private fun clear(notify: Boolean) {
        overlay?.let { (it.parent as? ViewGroup)?.removeView(it) }
        overlay = null; status = null; apply = null; cancel = null; selected = 0; sending = false; val close = onClose; onClose = null
        if (notify) close?.invoke()
    }

    /**
     * The message is cut to 200 characters. Apply is re-enabled only if a skin had been picked.
     */
    fun error(message: String) {
        sending = false
        status?.text = message.take(200)
        status?.setTextColor(0xFFFF9B9B.toInt())
        apply?.isEnabled = selected > 0; apply?.alpha = if (selected > 0) 1f else .4f
        cancel?.isEnabled = true
    }

    /**
     * Calling clear(false) first replaces any existing overlay without firing its close callback.
     * The clickable layer keeps touches from reaching the views beneath it.
     */
    private fun panel(a: Activity, host: FrameLayout, title: String, closed: () -> Unit): LinearLayout {
        clear(false)
        onClose = closed
        val layer = FrameLayout(a).apply { setBackgroundColor(0xD9090B0F.toInt()); isClickable = true }
        overlay = layer
        val body = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(px(a, 22), px(a, 18), px(a, 22), px(a, 18)); background = bg(0xF2111412.toInt(), 12) }
        body.addView(TextView(a).apply { text = title; textSize = 21f; setTextColor(TEXT); typeface = HypeOrgStyle.face(a, true) }, LinearLayout.LayoutParams(-1, -2))
        val hint = TextView(a).apply { text = "Escolha um acabamento para esta arma."; textSize = 13f; setTextColor(MUTED); setPadding(0, px(a, 7), 0, px(a, 14)) }
        body.addView(hint, LinearLayout.LayoutParams(-1, -2))
        status = hint
        // The panel is 78% of the host size, clamped in dp. For example, a 1000 px wide host at
        // density 2 gives 780 px, which lies inside 600..1880 and is kept.
        val width = (host.width * .78f).toInt().coerceAtLeast(px(a, 300)).coerceAtMost(px(a, 940))
        val height = (host.height * .82f).toInt().coerceAtLeast(px(a, 260)).coerceAtMost(px(a, 620))
        layer.addView(body, FrameLayout.LayoutParams(width, height, Gravity.CENTER)); host.addView(layer, FrameLayout.LayoutParams(-1, -1)); return body
    }

    private fun px(a: Activity, n: Int) = (n * a.resources.displayMetrics.density).toInt()
    /**
     * The radius argument is ignored, so corners are always square.
     */
    private fun bg(fill: Int, @Suppress("UNUSED_PARAMETER") radius: Int) = GradientDrawable().apply { setColor(fill); cornerRadius = 0f; setStroke(1, 0xFF343B35.toInt()) }

    fun loading(a: Activity, host: FrameLayout, title: String, closed: () -> Unit) {
        val body = panel(a, host, "Skins · $title", closed)
        status?.text = "Consultando sua coleção…"
        body.addView(View(a), LinearLayout.LayoutParams(1, 0, 1f))
        body.addView(Button(a).apply { text = "Cancelar"; setTextColor(TEXT); setOnClickListener { dismiss() } }, LinearLayout.LayoutParams(-1, -2))
        HypeOrgStyle.styleTree(body)
        val current = overlay
        // After 12 s the error is shown only if this same loading overlay is still up. If show has
        // run, or the panel was closed or replaced, nothing happens.
        main.postDelayed({ if (overlay === current && apply == null) error("Não foi possível consultar as skins. Feche e tente novamente.") }, 12_000)
    }

    fun show(a: Activity, host: FrameLayout, data: JSONObject, send: (Int) -> Unit, closed: () -> Unit) {
        val body = panel(a, host, "Skins · ${data.optString("weaponName", "Arma")}", closed)
        val skins = data.optJSONArray("skins")
        val grid = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        val cards = ArrayList<Pair<Int, LinearLayout>>()
        val panelWidth = (host.width * .78f).coerceAtMost(px(a, 940).toFloat())
        // The column count uses the unclamped-below width. A 1000 px host at density 2 gives 780
        // px, which is under 960 (480 dp), so 2 columns.
        val columns = if (panelWidth >= px(a, 720)) 4 else if (panelWidth >= px(a, 480)) 3 else 2
        var row: LinearLayout? = null
        val seen = HashSet<Int>()
        // At most the first 64 entries are read. Null or non-object entries are skipped.
        for (i in 0 until minOf(skins?.length() ?: 0, 64)) {
            val skin = skins?.optJSONObject(i) ?: continue
            if (!skin.optBoolean("owned") || !HypeWeaponVisuals.isSelectableSkin(skin.optInt("model"))) continue
            val model = skin.optInt("model")
            // only the first skin of each model gets a card
            if (!seen.add(model)) continue
            // A new row starts whenever the card count reaches a multiple of the column count.
            if (cards.size % columns == 0) { row = LinearLayout(a); grid.addView(row, LinearLayout.LayoutParams(-1, -2)) }
            val origin = "Disponível para equipar"
            val card = LinearLayout(a).apply {
                orientation = LinearLayout.VERTICAL; setPadding(px(a, 10), px(a, 9), px(a, 10), px(a, 9))
                background = GradientDrawable().apply { setColor(0xE6090B0A.toInt()); cornerRadius = 0f; setStroke(1, 0xFF343B35.toInt()) }
                contentDescription = "${skin.optString("name", "Skin")} · $origin"
            }
            // If the image path is null or the asset fails to open, the ImageView stays empty
            // instead of throwing.
            card.addView(ImageView(a).apply { scaleType = ImageView.ScaleType.FIT_CENTER; HypeWeaponVisuals.image(a, model, null)?.let { path -> runCatching { a.assets.open(path).use { setImageDrawable(Drawable.createFromStream(it, path)) } } } }, LinearLayout.LayoutParams(-1, px(a, 108)))
            card.addView(TextView(a).apply { text = skin.optString("name", "Skin"); textSize = 14f; maxLines = 2; setTextColor(TEXT); typeface = HypeOrgStyle.face(a, true) }, LinearLayout.LayoutParams(-1, px(a, 38)))
            card.addView(TextView(a).apply { text = origin; textSize = 11f; setTextColor(MUTED) }, LinearLayout.LayoutParams(-1, -2))
            card.setOnClickListener {
                if (sending) return@setOnClickListener
                selected = model
                // The chosen card gets a 2 dp red border and every other card is reset to a 1 dp
                // grey one.
                cards.forEach { (id, view) -> (view.background as? GradientDrawable)?.setStroke(px(a, if (id == model) 2 else 1), if (id == model) RED else 0xFF343B35.toInt()) }
                status?.text = "Aplicar ${skin.optString("name", "Skin")} nesta arma? Ela não poderá receber outra skin depois."
                status?.setTextColor(TEXT); apply?.isEnabled = true; apply?.alpha = 1f
            }
            cards += model to card
            row?.addView(card, LinearLayout
                .LayoutParams(0, -2, 1f)
                .apply { setMargins(px(a, 4), px(a, 4), px(a, 4), px(a, 4)) })
        }
        if (cards.isEmpty()) grid.addView(TextView(a).apply { text = "Nenhuma skin disponível para esta arma."; setTextColor(MUTED) })
        // Spacer views fill the last row so its cards keep the same width as the others. For
        // example, 5 cards in 3 columns leaves 1 missing. A full row or an empty list gives
        // `columns`, which is out of range, so nothing is added.
        val missing = columns - cards.size % columns
        if (missing in 1 until columns) repeat(missing) { row?.addView(View(a), LinearLayout.LayoutParams(0, 1, 1f)) }
        body.addView(ScrollView(a).apply { addView(grid); isFillViewport = true }, LinearLayout.LayoutParams(-1, 0, 1f))
        val buttons = LinearLayout(a)
        buttons.addView(Button(a).apply { text = "Voltar"; setTextColor(TEXT); setOnClickListener { dismiss() } }, LinearLayout.LayoutParams(0, px(a, 48), 1f).apply { rightMargin = px(a, 12) })
        // The Voltar button is kept as cancel so it can be disabled while a send is pending.
        cancel = buttons.getChildAt(0) as Button
        val use = Button(a).apply {
            text = "Aplicar skin"; isEnabled = false; alpha = .4f; setTextColor(TEXT)
            background = GradientDrawable().apply { setColor(RED); cornerRadius = 0f }
            // Before `send` is called, both buttons are locked so the same model can't be sent
            // twice. Only error, the timeout or dismissal unlocks them.
            setOnClickListener { if (selected > 0 && !sending) { sending = true; isEnabled = false; alpha = .4f; cancel?.isEnabled = false; status?.text = "Aplicando skin…"; send(selected)
                // If the same overlay is still sending after 12 s, only Voltar is re-enabled and
                // apply stays disabled.
                val current = HypeWeaponSkinPicker.overlay; main.postDelayed({ if (HypeWeaponSkinPicker.overlay === current && sending) { status?.text = "A confirmação está demorando. Feche e atualize a mochila antes de tentar novamente."; cancel?.isEnabled = true } }, 12_000) } }
        }
        buttons.addView(use, LinearLayout.LayoutParams(0, px(a, 48), 1f)); apply = use
        body.addView(buttons, LinearLayout.LayoutParams(-1, -2).apply { topMargin = px(a, 14) })
        HypeOrgStyle.styleTree(body)
    }
}
