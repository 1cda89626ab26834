/*
 * Builds and rebuilds a horizontally scrolling strip of customization cards over an Activity,
 * driven by shared singleton state. menuLevel chooses between the category list (levels 0 and 1)
 * and the cards of the category at index current (level 2), while selectedGroup feeds the
 * breadcrumb. A card click stores the choice in colorOf or sliderValue, pushes it through
 * sendTuning, records it in cart, then calls refresh. refresh clears the strip, extra row, stats
 * and total and redraws them from that state. Views are created against activity, so it and the
 * container fields must be set before any rendering call.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

object HypeTuningOverlay {
    // Campos enviados por sendTuning: { field, r, g, b[, a] }.
    private const val F_COLOR1 = 0
    private const val F_COLOR2 = 1
    private const val F_COLOR3 = 2
    private const val F_GLASS = 24  // r/g/b=cor da película, a=opacidade

    private var activity: Activity? = null
    private var backButton: View? = null
    private var crumbLabel: TextView? = null
    /**
     * Index into CATS; refresh reads CATS[current] at every level, so it must stay in range even
     * while only categories are listed.
     */
    private var current = 0
    private var extraRow: LinearLayout? = null
    /**
     * Levels 0 and 1 list categories, and any level of 2 or more shows the current category's
     * cards; the back button is visible above 0.
     */
    private var menuLevel = 0
    private var selectedGroup = 0
    private var statsBox: LinearLayout? = null
    private var strip: LinearLayout? = null
    private var stripScroll: HorizontalScrollView? = null
    internal var totalLabel: TextView? = null
    private val RUA_GROUPS: List<String>
    private var CATS: List<Cat>
    private val COLORS: List<Pair<String, Int>>
    /**
     * Keyed by category key, so each category holds at most one entry and a new choice replaces
     * the old one; the total is the sum of every entry's price.
     */
    internal val cart = LinkedHashMap<String, CartItem>()
    /**
     * Chosen colour per category key, read back to mark the selected card and to pair the toner
     * colour with its opacity.
     */
    private val colorOf = HashMap<String, Int>()
    /**
     * Toner opacity percentage per category key; applyColor falls back to 50 when none is stored.
     */
    private val sliderValue = HashMap<String, Int>()

    private enum class Kind { COLOR, NEON, GRADIENT, LIST, SLIDER, PLATE, PART, INFO }

    internal fun refresh() {
        // Read before the level check, so the breadcrumb at level 2 becomes, for example,
        // "Customização  ›  group  ›  title".
        val cat = CATS[current]
        strip?.removeAllViews()
        extraRow?.removeAllViews()
        crumbLabel?.text = when (menuLevel) {
            0 -> "Customização"
            1 -> "Customização  ›  ${RUA_GROUPS[selectedGroup]}"
            else -> "Customização  ›  ${RUA_GROUPS[selectedGroup]}  ›  ${cat.title}"
        }
        backButton?.visibility = if (menuLevel > 0) View.VISIBLE else View.GONE
        if (menuLevel < 2) {
            renderCats()
        } else when (cat.kind) {
            Kind.COLOR -> colorCards(cat)
            Kind.NEON -> neonCards(cat)
            Kind.GRADIENT -> gradientCards(cat)
            Kind.LIST -> listCards(cat)
            Kind.SLIDER -> sliderCards(cat)
            Kind.PLATE -> plateCard(cat)
            Kind.PART -> partCards(cat)
            // Shows one of two fixed messages, chosen only by whether the key is "part6_info".
            Kind.INFO -> extraRow?.addView(
                text(if (cat.key == "part6_info") "O para-choque de fábrica existe, mas este modelo não tem kits dianteiros compatíveis."
                    else "Entre no veículo como motorista para ver as peças compatíveis com ele.", 15, false, 0xFFC5C6C8.toInt()).apply {
                    maxLines = 2
                    gravity = Gravity.CENTER
                }, LinearLayout.LayoutParams(-1, u(46)))
        }
        renderStats()
        totalLabel?.text = fmtPrice(cart.values.sumOf { it.price })
        // Hides the extra row when nothing was added to it, for example after colorCards for any
        // key other than "toner".
        extraRow?.let { it.visibility = if (it.childCount == 0) View.GONE else View.VISIBLE }
    }

    internal fun renderStats() {
        val box = statsBox ?: return
        box.removeAllViews()
        // Each triple gives a label, a value text and a fill fraction, which are drawn as a text
        // row above a bar track.
        statValues().forEach { (name, value, fill) ->
            val row = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL }
            row.addView(text(name, 13, false, 0xFF8D939B.toInt()).apply { letterSpacing = .05f }, LinearLayout.LayoutParams(0, u(24), 1f))
            row.addView(text(value, 13, false, 0xFFC5C6C8.toInt()), LinearLayout.LayoutParams(-2, u(24)))
            box.addView(row, LinearLayout.LayoutParams(-1, u(24)))
            val track = FrameLayout(activity!!).apply { background = bg(0x40ffffff, 3, 0) }
            val bar = View(activity!!).apply { background = bg(0xffffffff.toInt(), 3, 0) }
            track.addView(bar, FrameLayout.LayoutParams(0, -1))
            box.addView(track, LinearLayout.LayoutParams(-1, u(5)).apply { topMargin = u(3); bottomMargin = u(18) })
            // Clamped so even an empty stat shows a sliver: fill 0 on a 300 px track gives a 12 px
            // bar, and 1.7 gives the full 300 px.
            val visible = fill.coerceIn(.04f, 1f)
            // The track has no width until it is laid out, so the bar width is set in a posted
            // callback.
            track.post { bar.layoutParams = FrameLayout.LayoutParams((track.width * visible).toInt(), -1); bar.requestLayout() }
        }
        box.addView(text("Valores da configuração. A velocidade alcançada depende do percurso e da tração.", 12, false, 0xFF8D939B.toInt()).apply {
            maxLines = 3
        }, LinearLayout.LayoutParams(-1, u(48)))
    }

    /**
     * With the default price of -1, no ON/OFF badge or price tag is drawn; a price of 0 shows
     * "Grátis" in white, and any other price is formatted in green.
     */
    private fun card(index: Int, selected: Boolean, label: String, thumb: View, price: Int = -1, preview: Boolean = false, click: () -> Unit) {
        val host = activity ?: return
        val view = FrameLayout(host).apply {
            contentDescription = label; isSelected = selected
            background = bg(if (selected) 0xFF242526.toInt() else 0xFF161617.toInt(), 7,
                if (selected) 0xFFFFFFFF.toInt() else 0xFF292B2D.toInt())
            setOnClickListener { click() }
        }
        // Preview cards stretch the thumb across a wide well at the top; otherwise the thumb sits
        // at a fixed size in a centred well.
        if (preview) {
            val well = FrameLayout(host).apply { background = bg(0xFF08090A.toInt(), 7, 0xFF303234.toInt()) }
            well.addView(thumb, FrameLayout.LayoutParams(-1, -1))
            view.addView(well, FrameLayout.LayoutParams(u(191), u(105), Gravity.TOP or Gravity.CENTER_HORIZONTAL)
                .apply { topMargin = u(8) })
        } else {
            val well = FrameLayout(host).apply { background = bg(0xFF08090A.toInt(), 60) }
            well.addView(thumb, FrameLayout.LayoutParams(u(45), u(45), Gravity.CENTER))
            view.addView(well, FrameLayout.LayoutParams(u(72), u(72), Gravity.CENTER)
                .apply { bottomMargin = u(10) })
        }
        view.addView(text(label, 13, true, 0xFF161617.toInt()).apply {
            gravity = Gravity.CENTER_VERTICAL; maxLines = 1; ellipsize = TextUtils.TruncateAt.END
            setPadding(u(8), 0, u(8), 0); background = bg(0xffffffff.toInt(), 5)
        }, FrameLayout.LayoutParams(-2, u(27), Gravity.BOTTOM or Gravity.START).apply { bottomMargin = u(5) })
        if (price >= 0) {
            view.addView(text(if (selected) "ON" else "OFF", 10, true, if (selected) 0xFF7DE69E.toInt() else 0xFFC5C6C8.toInt()).apply {
                gravity = Gravity.CENTER; background = bg(0xFF0B0C0D.toInt(), 8)
            }, FrameLayout.LayoutParams(u(39), u(22), Gravity.TOP or Gravity.START)
                .apply { leftMargin = u(6); topMargin = u(6) })
            view.addView(text(if (price == 0) "Grátis" else fmtPrice(price), 10, true,
                if (price == 0) 0xffffffff.toInt() else 0xFF7DE69E.toInt()).apply {
                gravity = Gravity.CENTER; setPadding(u(6), 0, u(6), 0)
                background = bg(0xFF0B0C0D.toInt(), 8)
            }, FrameLayout.LayoutParams(-2, u(22), Gravity.TOP or Gravity.END).apply { rightMargin = u(6); topMargin = u(6) })
        }
        strip?.addView(view, LinearLayout.LayoutParams(u(205), u(148)).apply { rightMargin = u(8) })
        // Posted so view.left is known after layout; the target stays at 0 or above, so a card
        // with left 10 px and an offset of 25 px scrolls to 0.
        if (selected) stripScroll?.post { stripScroll?.smoothScrollTo((view.left - u(25)).coerceAtLeast(0), 0) }
    }

    private fun swatch(color: Int) = View(activity!!).apply {
        background = GradientDrawable().apply { setColor(color); cornerRadius = u(10).toFloat(); setStroke(u(1).coerceAtLeast(1), 0x55FFFFFF) }
    }
    private fun iconThumb(kind: String) = ImageView(activity!!).apply {
        setImageDrawable(com.zalvator.game.ui.HypePhoneIcons.IconDrawable(kind, 0xDDFFFFFF.toInt(), 0.62f))
        scaleType = ImageView.ScaleType.FIT_CENTER
    }
    private fun catThumb(cat: Cat) = itemArt()

    private fun colorCards(cat: Cat) {
        val chosen = colorOf[cat.key]
        COLORS.forEachIndexed { i, (name, c) ->
            card(i, chosen == c, name, swatch(c), cat.price) { applyColor(cat, c, name); refresh() }
        }
        // A stored colour that matches no preset makes "Personalizar" the selected card showing
        // that colour; otherwise it shows an icon and the picker starts from grey.
        val manual = chosen != null && COLORS.none { it.second == chosen }
        card(COLORS.size, manual, "Personalizar", if (manual) swatch(chosen!!) else iconThumb("image"), cat.price) {
            customColor(cat.title, chosen ?: 0xFF808080.toInt()) { c -> applyColor(cat, c, "Personalizada"); refresh() }
        }
        // The toner category also gets a percentage control, and each change goes through
        // applyGlass.
        if (cat.key == "toner") percentageControl(cat, "Intensidade da película") { applyGlass(cat, it) }
    }
    /**
     * Maps the three colour keys to their sendTuning field ids; any other key falls to 3.
     */
    private fun colorField(key: String) = when (key) { "maincolor" -> F_COLOR1; "secondcolor" -> F_COLOR2; "wheelcolor" -> F_COLOR3; else -> 3 }
    private fun applyColor(cat: Cat, c: Int, name: String) {
        colorOf[cat.key] = c
        // Toner colours are not sent directly: they are resent through applyGlass with the stored
        // opacity, so colour and opacity go together on F_GLASS and the cart entry is labelled
        // with a percentage.
        if (cat.key == "toner") return applyGlass(cat, sliderValue[cat.key] ?: 50)
        sendTuning(colorField(cat.key), Color.red(c), Color.green(c), Color.blue(c))
        cart[cat.key] = CartItem(cat.title, name, cat.price, c, cat.icon)
    }
    private fun applyGlass(cat: Cat, value: Int) {
        sliderValue[cat.key] = value
        val c = colorOf[cat.key] ?: Color.BLACK
        sendTuning(F_GLASS, Color.red(c), Color.green(c), Color.blue(c), value)
        // An opacity of 0 drops the toner from the cart; 35 stores an entry labelled "35%" at
        // cat.price.
        if (value > 0) cart[cat.key] = CartItem(cat.title, "$value%", cat.price, c, cat.icon) else cart.remove(cat.key)
        // The total is updated here directly, without a full refresh.
        totalLabel?.text = fmtPrice(cart.values.sumOf { it.price })
    }

}
