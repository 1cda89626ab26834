/*
 * Builds a full-screen tattoo picker overlay with a column of body-zone buttons, a header, and a
 * four-column grid of numbered tattoo cards. Zones are identified by indexes 9 to 16, and the
 * current zone is stored in current. Its array position is always current - 9. Choosing a zone
 * reports the index through chooseZone and then calls refresh. refresh reads the selected tattoo
 * and the tattoo count for that zone from CharCreatorBridge and redraws the header, zone buttons
 * and catalog. Tapping a card or the clear label writes back through nativeOverlaySet and calls
 * refresh again, so the screen always reflects the bridge's state.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.zalvator.game.R
import java.util.ArrayList
import java.util.HashMap

/**
 * Callbacks are invoked directly from click and key listeners, so they run on the UI thread.
 */
internal class HypeTattooShop(
    private val activity: Activity,
    private val scale: Float,
    private val chooseZone: (Int) -> Unit,
    private val save: () -> Unit,
    private val cancel: () -> Unit
) : FrameLayout(activity) {

    /**
     * Red accent colour for the active zone, the active card border and badge, and the heading.
     */
    private val accent = (0xFFDB0202).toInt()
    private val regular = Typeface.createFromAsset(activity.assets, "fonts/hype_creator189_montserrat_regular.ttf")
    private val bold = Typeface.createFromAsset(activity.assets, "fonts/hype_creator189_montserrat_bold.ttf")
    /**
     * Zone names line up index-for-index with icons and with zoneButtons; a zone index z shows
     * zones[z - 9].
     */
    private val zones = arrayOf("Rosto", "Pescoço", "Peito", "Barriga", "Costas", "Lombar", "Braço", "Perna")
    private val icons = arrayOf("head","head","chest","chest","chest","chest","arm-left","leg-left")
    /**
     * distinct() decodes each icon asset once, so the four zones sharing "chest" reuse one bitmap.
     */
    private val bitmaps = icons.distinct().associateWith { name ->
        activity.assets.open("hype_tattoo189/$name.png").use { BitmapFactory.decodeStream(it) }
    }
    private val zoneButtons = ArrayList<ImageView>()
    private val heading = label("", 17, true, accent)
    private val selectedCount = label("", 11, false, 0xFFA1A1A1.toInt())
    private val clear = label("Limpar", 11, true)
    private val catalog = GridView(activity)
    /**
     * Saved grid scroll per zone index, as first visible position and that child's top offset.
     */
    private val positions = HashMap<Int, Pair<Int, Int>>()
    /**
     * current starts at 11, the third zone. ready blocks refresh until the views are built.
     * catalogZone records which zone the grid adapter was built for, and -1 forces a new adapter
     * on the first refresh.
     */
    private var current = 11; private var selectedTattoo = 0; private var tattooCount = 0; private var catalogZone = -1; private var ready = false

    init {
        contentDescription = "Loja de tatuagens"
        // Being clickable consumes touches so they do not reach views behind the overlay. Focus in
        // touch mode lets the key listener receive Back.
        isClickable = true; isFocusableInTouchMode = true
        addView(View(activity).apply { background = box(0xFF161616.toInt(), 12, 0) }, FrameLayout.LayoutParams(px(617), -1, Gravity.START).apply { setMargins(px(4), px(4), 0, px(4)) })

        addView(ScrollView(activity).apply {
            isFillViewport = true; isVerticalScrollBarEnabled = false
            addView(LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER; setPadding(px(12),px(12),px(12),px(12)); background = box(0xFF161616.toInt())
                zones.forEachIndexed { i, zoneName ->
                    zoneButtons += ImageView(activity).apply {
                        contentDescription = "Tatuagens: $zoneName"
                        scaleType = ImageView.ScaleType.FIT_CENTER
                        setImageBitmap(bitmaps[icons[i]])
                        setPadding(px(10),px(10),px(10),px(10))
                        // Button i maps to zone index i + 9, the same offset refresh uses to
                        // highlight it.
                        setOnClickListener { selectZone(i + 9) }
                    }.also { addView(it, LinearLayout.LayoutParams(px(51), px(51)).apply { topMargin = px(6); bottomMargin = px(6) }) }
                }
            })
        }, FrameLayout.LayoutParams(px(77), -1, Gravity.START).apply { setMargins(px(16), px(16), 0, px(16)) })

        addView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(ImageView(activity).apply {
                setImageResource(R.drawable.hype_logo)
                scaleType = ImageView.ScaleType.FIT_CENTER
                setPadding(0, px(6), 0, px(6))
            }, LinearLayout.LayoutParams(-1, px(54)))
            addView(LinearLayout(activity).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(heading, LinearLayout.LayoutParams(0, px(48), 1f))
                addView(selectedCount, LinearLayout.LayoutParams(-2, px(48)).apply { marginEnd = px(8) })
                clear.apply {
                    gravity = Gravity.CENTER; background = box(0xFF272727.toInt())
                    contentDescription = "Limpar tatuagens desta região"
                    // Setting overlay 0 removes the zone's tattoo. The label is only visible while
                    // a tattoo is selected.
                    setOnClickListener { CharCreatorBridge.nativeOverlaySet(current, 0); refresh() }
                    addView(this, LinearLayout.LayoutParams(px(64), px(32)))
                }
            })
            addView(FrameLayout(activity).apply {
                background = box(0xFF161616.toInt(), 11)
                setPadding(px(8), px(8), px(8), px(8))
                catalog.apply {
                    numColumns = 4
                    horizontalSpacing = px(8); verticalSpacing = px(8); stretchMode = GridView.STRETCH_COLUMN_WIDTH
                    isVerticalScrollBarEnabled = true
                    // Remove o destaque padrão de seleção dos itens
                    selector = ColorDrawable(android.graphics.Color.TRANSPARENT)
                    contentDescription = "Catálogo de tatuagens"
                }
                addView(catalog, FrameLayout.LayoutParams(-1, -1))
            }, LinearLayout.LayoutParams(-1, 0, 1f))
            addView(LinearLayout(activity).apply {
                label("×  Sair sem salvar", 12, true).apply { gravity = Gravity.CENTER; background = box(0xFF272727.toInt()); contentDescription = "Sair da tatuagem sem salvar"; setOnClickListener { cancel() } }.also { addView(it, LinearLayout.LayoutParams(0, px(37), 1f).apply { marginEnd = px(8) }) }
                // The save button disables itself before calling save, so repeated taps cannot
                // trigger save twice.
                label("✓  Salvar alterações", 12, true).apply { gravity = Gravity.CENTER; background = box(accent, 9, 0); contentDescription = "Salvar tatuagens"; setOnClickListener { isEnabled = false; save() } }.also { addView(it, LinearLayout.LayoutParams(0, px(37), 1.4f)) }
                visibility = View.GONE
            }, LinearLayout.LayoutParams(-1, px(37)).apply { topMargin = px(8) })
        }, FrameLayout.LayoutParams(px(508), -1, Gravity.START).apply { setMargins(px(101), px(16), 0, px(16)) })

        // Acting only on ACTION_UP keeps one Back press from cancelling twice, once for down and
        // once for up.
        setOnKeyListener { _, key, event -> if (key == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) { cancel(); true } else false }
        // ready must be set before refresh, or refresh would return after notifying the cart and
        // build no catalog.
        ready = true; refresh(); requestFocus()
    }

    /**
     * Scales a design size to pixels and rounds half up, e.g. 51 at scale 1.5 gives 76.5 + 0.5,
     * which truncates to 77.
     */
    private fun px(v: Int) = (v * scale + .5f).toInt()
    /**
     * The stroke is at least one pixel, so borders stay visible at small scales.
     */
    private fun box(color: Int, radius: Int = 9, line: Int = 0x17FFFFFF) = GradientDrawable().apply { setColor(color); cornerRadius = px(radius).toFloat(); setStroke(px(1).coerceAtLeast(1), line) }
    private fun label(text: String, size: Int = 14, strong: Boolean = false, color: Int = Color.WHITE) = TextView(activity).apply { this.text = text; setTextColor(color); setTextSize(TypedValue.COMPLEX_UNIT_PX, size * scale); typeface = if (strong) bold else regular; includeFontPadding = false; gravity = Gravity.CENTER_VERTICAL; maxLines = 1; ellipsize = TextUtils.TruncateAt.END }

    /**
     * Reselecting the current zone does nothing, which keeps its scroll position untouched.
     */
    private fun selectZone(index: Int) {
        if (index == current) return
        // Saves the outgoing zone's scroll before switching. With an empty grid, getChildAt(0) is
        // null and the offset defaults to 0.
        val top = catalog.getChildAt(0); positions[current] = catalog.firstVisiblePosition to (top?.top ?: 0)
        current = index; chooseZone(index); refresh()
        // This runs after refresh, so it overrides any scroll refresh restored. A zone never
        // visited opens at the top.
        positions[index]?.let { catalog.setSelectionFromTop(it.first, it.second) } ?: catalog.setSelection(0)
    }

    /**
     * Lets outside code redraw the screen after the bridge state changes elsewhere.
     */
    internal fun refreshRetail() = refresh()

    private fun refresh() {
        // Avisa o carrinho de aparência sobre a mudança
        HypeAppearanceCartProtocol.changed()
        // The cart is notified even when the UI is not yet ready.
        if (!ready) return
        val selected = CharCreatorBridge.nativeOverlayGet(current)
        // A negative count from the bridge becomes 0, giving an empty grid.
        val count = CharCreatorBridge.nativeOverlayCount(current).coerceAtLeast(0)
        heading.text = zones[current - 9].uppercase()
        // Each zone holds at most one tattoo, so the first number is 1 or 0, e.g. "1 / 24
        // tatuagens".
        selectedCount.text = "${if (selected > 0) 1 else 0} / $count tatuagens"
        clear.visibility = if (selected > 0) View.VISIBLE else View.GONE
        zoneButtons.forEachIndexed { i, view -> val active = i + 9 == current; view.setColorFilter(if (active) accent else 0xFFA5A5A5.toInt()); view.background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(0xFF2A2A2A.toInt(), 0xFF1F1F1F.toInt())).apply { cornerRadius = px(9).toFloat(); setStroke(px(1).coerceAtLeast(1), if (active) accent else 0x17FFFFFF) }; view.isSelected = active }
        // Preserva a posição de rolagem do catálogo
        val top = catalog.firstVisiblePosition
        val offset = catalog.getChildAt(0)?.top ?: 0
        // The adapter reads these fields on every call, so updating them here is what
        // notifyDataSetChanged picks up.
        selectedTattoo = selected; tattooCount = count
        // For the same zone, the existing adapter is reused instead of being rebuilt.
        if (catalogZone == current && catalog.adapter is BaseAdapter) {
            (catalog.adapter as BaseAdapter).notifyDataSetChanged()
            val restoredOffset = offset
            // Restoring after the layout pass keeps notifyDataSetChanged from resetting the
            // position. The zone check skips the restore if the user switched zones in between.
            catalog.post {
                if (catalogZone == current) {
                    catalog.setSelectionFromTop(top, restoredOffset)
                }
            }
            return
        }
        catalogZone = current
        catalog.adapter = object : BaseAdapter() {
            override fun getCount() = tattooCount
            // Item positions are zero-based while tattoo numbers start at 1, so position 0 is
            // tattoo 1.
            override fun getItem(position: Int) = position + 1
            override fun getItemId(position: Int) = (position + 1).toLong()
            override fun getView(position: Int, recycled: View?, parent: ViewGroup): View {
                val number = position + 1; val active = number == selectedTattoo
                // A card has three children in fixed order: an ATIVO badge, a large number and a
                // footer number. The lines below reach them by index, and recycled cards are
                // assumed to have that shape.
                val card = (recycled as? LinearLayout) ?: LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; clipToOutline = true; layoutParams = AbsListView.LayoutParams(-1, px(158))
                    label("ATIVO", 10, true).apply { gravity = Gravity.CENTER; addView(this, LinearLayout.LayoutParams(-1, px(22))) }
                    label("", 36, true).apply { gravity = Gravity.CENTER; addView(this, LinearLayout.LayoutParams(-1, 0, 1f)) }
                    label("", 13, true).apply { setPadding(px(10), 0, 0, 0); background = box(0xFF141414.toInt(), 0, 0); addView(this, LinearLayout.LayoutParams(-1, px(32))) }
                }
                // Background, badge and colours are reset on every bind, so a recycled card never
                // keeps another item's active styling.
                card.background = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(0xFF1E1E1E.toInt(), 0xFF0D0D0D.toInt())).apply { cornerRadius = px(10).toFloat(); setStroke(px(if (active) 3 else 1).coerceAtLeast(1), if (active) accent else 0x17FFFFFF) }
                card.getChildAt(0).apply { visibility = if (active) VISIBLE else GONE; setBackgroundColor(accent) }
                (card.getChildAt(1) as TextView).apply { text = number.toString(); setTextColor(if (active) accent else 0x24FFFFFF) }
                (card.getChildAt(2) as TextView).text = number.toString()
                card.contentDescription = "Tatuagem ${zones[current-9]} $number"
                card.isSelected = active
                // Tapping the active tattoo sends 0 to remove it. Tapping any other card selects
                // that card's number.
                card.setOnClickListener { CharCreatorBridge.nativeOverlaySet(current, if (number == selectedTattoo) 0 else number); refresh() }
                return card
            }
        }
        // Reapplies the scroll after a new adapter, which would otherwise start at the top. It is
        // skipped when the zone has no tattoos.
        if (count > 0) catalog.setSelectionFromTop(top, offset)
    }
}
