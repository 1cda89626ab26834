/*
 * Builds a vehicle dealership screen inside HypeServices.root from a JSON object whose "cars"
 * array lists vehicles, and rebuilds the whole view tree on every change. The object keeps catalog
 * state between renders (search text, category, sort order, highlighted card, preview flag and
 * scroll offset). Each user action changes that state and calls rerender with the same data and
 * callbacks. Tapping a card starts a preview with a pending id and reports it through onSelect;
 * the preview stays not ready until confirmSelection or selectionFailed clears that id and the
 * caller's selected id matches. Buying, test drives, painting and owned vehicles are handed out
 * through the callbacks.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONObject
import kotlin.math.min
import kotlin.math.pow

/**
 * A singleton, so the state fields keep the catalog's search, filter, sort, highlight, preview and
 * scroll values across renders until reset is called.
 */
object HypeDealerPanel {
    private var logo: Bitmap? = null
    private var query = ""
    private var category = "Todos"
    private var sortOrder = 0
    /**
     * Id of the card drawn with a red outline and extra details; it is kept apart from the
     * caller's selected id.
     */
    private var cardSelected = 0
    private var preview = false
    /**
     * Id requested through onSelect but not yet settled. While it is set, it overrides selected
     * for display and keeps the preview not ready.
     */
    private var previewPending: Int? = null
    private var catalogScroll = 0
    /**
     * Scales a size in reference units by f and truncates it, with a floor of one pixel: with f =
     * 0.4, a 1-unit stroke gives 0 before the floor and 1 after.
     */
    private fun dp(f: Float, v: Int) = (v * f).toInt().coerceAtLeast(1)
    /**
     * Square-cornered background with a one-unit border. The defaults give the dark fill and grey
     * outline used by most rows and buttons, and callers override fill or stroke for price tags
     * and the highlighted card's red outline.
     */
    private fun bg(f: Float, fill: Int = 0xF2111412.toInt(), stroke: Int = 0xFF343B35.toInt()) = GradientDrawable().apply { setColor(fill); cornerRadius = 0f; setStroke(dp(f, 1), stroke) }
    /**
     * Every label comes from this factory. Text size is set in raw pixels from dp(f, size), so
     * text follows the same factor as the layout rather than the system font scale. Font padding
     * is removed so the heights callers give fit the glyphs.
     */
    private fun tv(a: Activity, f: Float, s: String, size: Int = 14, color: Int = 0xFFE8EAE4.toInt(), bold: Boolean = false) = TextView(a).apply { text = s; setTextColor(color); setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(f, size).toFloat()); typeface = HypeOrgStyle.face(a, bold); includeFontPadding = false; gravity = Gravity.CENTER_VERTICAL }
    /**
     * Clicks are dropped while HypeServices.waiting is true, and a disabled button is dimmed to
     * 35% alpha. Callers that later call setOnClickListener replace this guarded listener, so they
     * must repeat the waiting check themselves, as the sort and category buttons do.
     */
    private fun btn(a: Activity, f: Float, s: String, enabled: Boolean = true, fn: () -> Unit) = tv(a, f, s).apply { gravity = Gravity.CENTER; background = bg(f); setEnabled(enabled); alpha = if (enabled) 1f else .35f; contentDescription = s; setOnClickListener { if (!HypeServices.waiting) fn() } }
    /**
     * Puts an 18-unit drawable at the end of the text, 8 units from it. setBounds is needed
     * because setCompoundDrawables uses the bounds already set on the drawable.
     */
    private fun icon(a: Activity, f: Float, v: TextView) { v.setCompoundDrawables(null, null, SvgIconDrawable("M6 9l6 6 6-6", 0xFFA3AAA2.toInt(), 24f, 1.5f).apply { setBounds(0, 0, dp(f, 18), dp(f, 18)) }, null); v.compoundDrawablePadding = dp(f, 8) }
    /**
     * Redraws with exactly the arguments of the current render. The callbacks use it after
     * changing panel state, so j and selected stay at their captured values until the caller
     * renders again.
     */
    private fun rerender(j: JSONObject, selected: Int, color: Int, colors: List<Pair<Int, Long>>, onSelect: (Int) -> Unit, onPaint: (Int) -> Unit, onCustom: () -> Unit, onBuy: (JSONObject) -> Unit, onTest: (JSONObject) -> Unit, onInfo: (JSONObject) -> Unit, onOwned: () -> Unit) {
        render(j, selected, color, colors, onSelect, onPaint, onCustom, onBuy, onTest, onInfo, onOwned)
    }
    /**
     * Shows items as a drop-down list under anchor, dismisses it, then passes the tapped item to
     * onPick; the entry equal to current is drawn red.
     */
    private fun choose(a: Activity, f: Float, items: List<String>, current: String, anchor: View, onPick: (String) -> Unit) {
        val list = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(f, 6), dp(f, 6), dp(f, 6), dp(f, 6)) }
        // Height is 42 units per row plus 12 of padding, capped at 340. Four sort options at f = 1
        // give 4*42+12 = 180 pixels; ten items would need 432 and get 340 with scrolling.
        val popup = PopupWindow(ScrollView(a).apply { addView(list) }, anchor.width, (items.size * dp(f, 42) + dp(f, 12)).coerceAtMost(dp(f, 340)), true).apply { setBackgroundDrawable(bg(f)); isOutsideTouchable = true }
        items.forEach { item -> list.addView(btn(a, f, item) { popup.dismiss(); onPick(item) }.apply { gravity = Gravity.CENTER_VERTICAL; setPadding(dp(f, 12), 0, dp(f, 12), 0); setTextColor(if (item == current) 0xFFC93D3D.toInt() else 0xFFE8EAE4.toInt()) }, LinearLayout.LayoutParams(-1, dp(f, 42))) }
        // A rerender removes every view from root, which detaches the anchor; this listener then
        // closes the popup so it never outlives its button.
        val attached = object : View.OnAttachStateChangeListener { override fun onViewAttachedToWindow(v: View) {}; override fun onViewDetachedFromWindow(v: View) { popup.dismiss() } }
        anchor.addOnAttachStateChangeListener(attached)
        // Unregistering on dismiss stops the anchor from piling up one listener per opened menu.
        popup.setOnDismissListener { anchor.removeOnAttachStateChangeListener(attached) }
        popup.showAsDropDown(anchor, 0, dp(f, 6))
    }
    /**
     * Adds one 40-unit row to root. The label takes the leftover width through its weight, and the
     * bold value sits at the right edge.
     */
    private fun detail(a: Activity, label: Int, value: Int, root: LinearLayout, f: Float, l: String, v: String) {
        root.addView(LinearLayout(a).apply { gravity = Gravity.CENTER_VERTICAL; background = bg(f); setPadding(dp(f, 14), 0, dp(f, 14), 0); addView(tv(a, f, l, 12, label), LinearLayout.LayoutParams(0, -1, 1f)); addView(tv(a, f, v, 12, value, true)) }, LinearLayout.LayoutParams(-1, dp(f, 40)).apply { bottomMargin = dp(f, 6) })
    }
    /**
     * Restores all catalog state to its defaults, including leaving preview and dropping any
     * pending id. Nothing is redrawn until the next render.
     */
    fun reset() { query = ""; category = "Todos"; sortOrder = 0; cardSelected = 0; preview = false; previewPending = null; catalogScroll = 0 }
    /**
     * Enters preview for id with nothing pending, so the preview is ready at once if the caller's
     * selected id already equals id and nothing is waiting.
     */
    fun openShowroom(id: Int) { cardSelected = id; preview = true; previewPending = null }
    /**
     * Settles a pending id against the given one: pending 12 with selected 12 keeps the preview
     * open, while pending 12 with selected 7 returns to the catalog. With nothing pending it does
     * nothing.
     */
    fun confirmSelection(selected: Int) { previewPending?.let { pending -> previewPending = null; if (pending != selected) preview = false } }
    /**
     * Drops the pending id and returns to the catalog on the next render.
     */
    fun selectionFailed() { previewPending = null; preview = false }
    /**
     * Replaces root's content with a title, spinner, message and exit button, then applies
     * HypeOrgStyle.styleTree. Sizes here are fixed pixels, not scaled by dp. Returns unchanged
     * when no activity or root is set.
     */
    fun loading() {
        val a = HypeServices.activity ?: return; val root = HypeServices.root ?: return; root.removeAllViews(); root.setBackgroundColor(0xF20D0F0E.toInt())
        root.addView(LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER; setPadding(32, 32, 32, 32)
            addView(TextView(a).apply { text = "CONCESSIONÁRIA"; setTextColor(0xFFE8EAE4.toInt()); textSize = 22f; gravity = Gravity.CENTER })
            addView(ProgressBar(a), LinearLayout.LayoutParams(-2, -2).apply { topMargin = 24 })
            addView(TextView(a).apply { text = "Carregando veículos…"; setTextColor(0xFFA3AAA2.toInt()); textSize = 15f; gravity = Gravity.CENTER }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = 16 })
            addView(TextView(a).apply { text = "SAIR"; setTextColor(0xFFE8EAE4.toInt()); textSize = 15f; gravity = Gravity.CENTER; isClickable = true; isFocusable = true; setPadding(24, 16, 24, 16); setOnClickListener { HypeServices.dismiss() } }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = 28 })
        }.also { HypeOrgStyle.styleTree(it) }, FrameLayout.LayoutParams(-1, -1))
    }

    /**
     * Rebuilds the screen from j and the panel state. Selected is the caller's current id, color
     * is the chosen color id, and colors pairs palette ids with ARGB values. Returns without
     * touching root when the activity, root or "cars" array is missing; getJSONObject throws if an
     * element is not an object.
     */
    fun render(j: JSONObject, selected: Int, color: Int, colors: List<Pair<Int, Long>>, onSelect: (Int) -> Unit, onPaint: (Int) -> Unit, onCustom: () -> Unit, onBuy: (JSONObject) -> Unit, onTest: (JSONObject) -> Unit, onInfo: (JSONObject) -> Unit, onOwned: () -> Unit) {
        val a = HypeServices.activity ?: return; val root = HypeServices.root ?: return
        val arr = j.optJSONArray("cars") ?: return
        val all = (0 until arr.length()).map { arr.getJSONObject(it) }
        // A pending id wins over selected, so the tapped car shows at once. An unknown id falls
        // back to the first car, and item is null only when the list is empty.
        val shown = previewPending ?: selected
        val item = all.firstOrNull { it.optInt("id") == shown } ?: all.firstOrNull()
        // Before its first layout, root reports 0, so the display size is used instead.
        val sw = root.width.takeIf { it > 0 } ?: a.resources.displayMetrics.widthPixels
        val sh = root.height.takeIf { it > 0 } ?: a.resources.displayMetrics.heightPixels
        // UI scale relative to a 1920x1080 reference screen
        val scale = (min(sh / 1080.0, sw / 1920.0).toDouble().pow(0.7)).toFloat().coerceIn(0.5f, 2f)
        // At 1920x1080, scale is 1 and f = min(1.08, 2.78, 1.68) = 1.08. At 1280x720, 0.667^0.7 ≈
        // 0.753, and 0.753*1.08 ≈ 0.813 is under the caps 1.86 and 1.12. The last coerceAtLeast
        // keeps f from ever falling below scale, even when a cap is smaller.
        val f = (scale * 1.08f).coerceAtMost(min(sw / 690f, sh / 644f)).coerceAtLeast(scale)

        // Preview is handed entirely to HypeDealerPreview. Ready needs no pending id, the shown
        // car equal to the caller's selected one, and no wait. Its select callback marks a new
        // pending id and its close callback leaves preview; both then redraw.
        if (preview && item != null) {
            val ready = previewPending == null && item.optInt("id") == selected && !HypeServices.waiting
            HypeDealerPreview.render(all, item, color, colors, ready, { model -> cardSelected = model; previewPending = model; onSelect(model); rerender(j, selected, color, colors, onSelect, onPaint, onCustom, onBuy, onTest, onInfo, onOwned) }, onPaint, onCustom, onBuy, onTest, onInfo) {
                previewPending = null; preview = false; rerender(j, selected, color, colors, onSelect, onPaint, onCustom, onBuy, onTest, onInfo, onOwned)
            }
            // Returning here skips the catalog build and the status label below.
            return
        }

        // With preview set, this point is reached only when there are no cars, and the root is
        // then left transparent.
        root.removeAllViews(); root.setBackgroundColor(if (preview) Color.TRANSPARENT else 0xF20D0F0E.toInt())
        // The bottom 42 units stay free for the status label added at the end.
        val content = LinearLayout(a).also { root.addView(it, FrameLayout.LayoutParams(-1, -1).apply { bottomMargin = dp(f, 42) }) }
        val panel = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(0xF20D0F0E.toInt()); setPadding(dp(f, 20), dp(f, 20), dp(f, 20), dp(f, 20)) }
        if (preview) content.addView(panel, LinearLayout.LayoutParams(dp(f, 370), -1))
        else {
            // isFillViewport stretches the panel to full height, so the weighted spacer can push
            // the bottom buttons down.
            val catalogPanel = ScrollView(a).apply {
                isFillViewport = true
                isVerticalScrollBarEnabled = false
                addView(panel, FrameLayout.LayoutParams(-1, -2))
            }
            content.addView(catalogPanel, LinearLayout.LayoutParams(dp(f, 370), -1))
        }

        if (!preview) {
            // Decoded once at half resolution (inSampleSize 2) and cached in the object across
            // renders.
            if (logo == null) logo = a.assets.open("hype_dealer192/motorsport.png").use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = 2 }) }
            panel.addView(FrameLayout(a).apply { background = bg(f); setPadding(dp(f,16),dp(f,12),dp(f,16),dp(f,12)); addView(ImageView(a).apply { setImageBitmap(logo); scaleType = ImageView.ScaleType.FIT_CENTER; contentDescription = "Premium Deluxe Motorsport" }, FrameLayout.LayoutParams(-1,-1)) }, LinearLayout.LayoutParams(-1, dp(f, 90)).apply { bottomMargin = dp(f, 16) })
            // The label shows the query or a placeholder. The entered value is trimmed, and the
            // scroll resets to the top because the result list changes.
            panel.addView(btn(a, f, query.ifBlank { "Pesquisar pelo nome" }) { HypeTextInput.open(a, "Pesquisar veículo", query, 48, false) { value -> query = value.trim(); catalogScroll = 0; rerender(j, selected, color, colors, onSelect, onPaint, onCustom, onBuy, onTest, onInfo, onOwned) } }, LinearLayout.LayoutParams(-1, dp(f, 48)))
            // Clears the search but keeps the current scroll offset.
            if (query.isNotBlank()) panel.addView(btn(a, f, "Limpar: $query") { query = ""; rerender(j, selected, color, colors, onSelect, onPaint, onCustom, onBuy, onTest, onInfo, onOwned) }, LinearLayout.LayoutParams(-1, dp(f, 42)).apply { topMargin = dp(f, 8) })
            panel.addView(tv(a, f, "CLASSIFICAÇÃO E FILTROS", 12, 0xFFA3AAA2.toInt()), LinearLayout.LayoutParams(-1, dp(f, 58)))
            // Positions here are the sortOrder values used by the comparator below: 0 price
            // ascending, 1 descending, 2 name A-Z, 3 Z-A.
            val ordering = listOf("Preço em ordem crescente", "Preço em ordem decrescente", "Nome A-Z", "Nome Z-A")
            // indexOf maps the picked label back to its position because the menu lists this same
            // list.
            panel.addView(btn(a, f, ordering[sortOrder]) {}.apply { gravity = Gravity.CENTER_VERTICAL; setPadding(dp(f, 18), 0, dp(f, 18), 0); contentDescription = "Ordenar veículos"; icon(a, f, this); setOnClickListener { if (HypeServices.waiting) return@setOnClickListener; choose(a, f, ordering, ordering[sortOrder], this) { value -> sortOrder = ordering.indexOf(value); rerender(j, selected, color, colors, onSelect, onPaint, onCustom, onBuy, onTest, onInfo, onOwned) } } }, LinearLayout.LayoutParams(-1, dp(f, 46)))
            panel.addView(btn(a, f, if (category == "Todos") "Todos os tipos" else category) {}.apply { gravity = Gravity.CENTER_VERTICAL; setPadding(dp(f, 18), 0, dp(f, 18), 0); contentDescription = "Tipo de transporte"; icon(a, f, this); setOnClickListener { if (HypeServices.waiting) return@setOnClickListener; val options = (listOf("Todos") + all.map { it.optString("category") }.filter { it.isNotBlank() }.distinct()); choose(a, f, options, category, this) { value -> category = value; catalogScroll = 0; rerender(j, selected, color, colors, onSelect, onPaint, onCustom, onBuy, onTest, onInfo, onOwned) } } }, LinearLayout.LayoutParams(-1, dp(f, 46)).apply { topMargin = dp(f, 12) })
            panel.addView(View(a), LinearLayout.LayoutParams(-1, 0, 1f))
            panel.addView(btn(a, f, "Meus veículos", fn = onOwned), LinearLayout.LayoutParams(-1, dp(f, 44)))
            panel.addView(btn(a, f, "SAIR") { HypeServices.dismiss() }, LinearLayout.LayoutParams(-1, dp(f, 44)).apply { topMargin = dp(f, 8) })
            val filtered = all.filter { (category == "Todos" || it.optString("category") == category) && (query.isBlank() || it.optString("name").contains(query, true)) }
                .sortedWith(when (sortOrder) { 1 -> compareByDescending(::dealerPrice); 2 -> compareBy { it.optString("name").lowercase(java.util.Locale.ROOT) }; 3 -> compareByDescending { it.optString("name").lowercase(java.util.Locale.ROOT) }; else -> compareBy(::dealerPrice) })
            val catalogContent = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(f, 16), dp(f, 8), dp(f, 16), dp(f, 16)) }
            // The offset is copied first because the scroll listener overwrites catalogScroll. The
            // restore is posted so it runs after the new content is laid out, when there is a
            // range to scroll.
            val savedScroll = catalogScroll
            ScrollView(a).apply {
                isVerticalScrollBarEnabled = true
                addView(catalogContent)
                setOnScrollChangeListener { _, _, savedY, _, _ -> catalogScroll = savedY }
                post { scrollTo(0, savedScroll) }
            }.also { catalogPanel -> content.addView(catalogPanel, LinearLayout.LayoutParams(0, -1, 1f)) }
            // Columns follow the width: 1080 gives 3, 1280 gives 4 and 1920 gives 5.
            val columns = if (sw < 1100) 3 else if (sw < 1500) 4 else 5
            filtered.chunked(columns).forEach { rowItems ->
                val row = LinearLayout(a)
                rowItems.forEach { model ->
                    row.addView(LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; background = bg(f, stroke = if (cardSelected == model.optInt("id")) 0xFFC93D3D.toInt() else 0xFF343B35.toInt()); contentDescription = "Abrir prévia do modelo ${model.optInt("id")}"; setOnClickListener { if (HypeServices.waiting) return@setOnClickListener; cardSelected = model.optInt("id"); preview = true; previewPending = cardSelected; onSelect(cardSelected); rerender(j, selected, color, colors, onSelect, onPaint, onCustom, onBuy, onTest, onInfo, onOwned) }
                        addView(tv(a, f, model.optString("category").uppercase(java.util.Locale.ROOT), 10, 0xFFA3AAA2.toInt()).apply { setPadding(dp(f, 16), 0, 0, 0) }, LinearLayout.LayoutParams(-1, dp(f, 48)))
                        // Art is looked up by the "model" field, not by the card id.
                        ImageView(a).apply { scaleType = ImageView.ScaleType.FIT_CENTER; contentDescription = model.optString("name") }.also { addView(it, LinearLayout.LayoutParams(-1, 0, 1f)); HypeVehicleArt.bind(it, model.optInt("model")) }
                        addView(LinearLayout(a).apply { gravity = Gravity.CENTER_VERTICAL; setBackgroundColor(0xE6090B0A.toInt()); setPadding(dp(f, 16), 0, dp(f, 16), 0) ; addView(tv(a, f, model.optString("name"), 16, bold = true).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }, LinearLayout.LayoutParams(0, -1, 1f)); addView(tv(a, f, HypeServices.money(dealerPrice(model)), 13, 0xFF00D46B.toInt(), true).apply { background = bg(f, 0xFF222222.toInt()); setPadding(dp(f, 8), dp(f, 4), dp(f, 8), dp(f, 4)) }, LinearLayout.LayoutParams(-2, -1)) }, LinearLayout.LayoutParams(-1, dp(f, 58)))
                        // Only the highlighted card gets the trunk and stock lines. A missing
                        // trunk key shows a dash, and a missing stock reads 0.
                        if (cardSelected == model.optInt("id")) addView(LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(f,16),0,dp(f,16),dp(f,12)); setBackgroundColor(0xF20D0F0E.toInt()); addView(tv(a,f,"Porta-malas: ${if (model.has("trunk")) "${model.optInt("trunk")} kg" else "—"}",12,0xFFA3AAA2.toInt())); addView(tv(a,f,"Estoque: ${model.optInt("stock")} un.",12,0xFFA3AAA2.toInt()), LinearLayout.LayoutParams(-1, dp(f,26))); addView(tv(a,f,"Toque no card para abrir a prévia",11,0xFFA3AAA2.toInt()).apply { gravity=Gravity.CENTER }, LinearLayout.LayoutParams(-1, dp(f,34))) })
                    }, LinearLayout.LayoutParams(0, dp(f, 288), 1f).apply { setMargins(dp(f, 8), dp(f, 8), dp(f, 8), dp(f, 8)) })
                }
                // Pads a short last row with empty weighted views so its cards match the width of
                // full rows. Seven cars in three columns give rows of 3, 3 and 1, and the last row
                // gets two blanks.
                repeat(columns - rowItems.size) { row.addView(View(a), LinearLayout.LayoutParams(0, dp(f, 288), 1f).apply { setMargins(dp(f, 8), dp(f, 8), dp(f, 8), dp(f, 8)) }) }
                catalogContent.addView(row)
            }
            // Shown when the search and category together match no car.
            if (filtered.isEmpty()) catalogContent.addView(tv(a, f, "Nenhum veículo encontrado.", 14, 0xFFA3AAA2.toInt()))
        } else if (item != null) {
            panel.addView(tv(a, f, item.optString("category").uppercase(java.util.Locale.ROOT), 10, 0xFFA3AAA2.toInt()), LinearLayout.LayoutParams(-1, dp(f, 20)))
            panel.addView(tv(a, f, item.optString("name").uppercase(java.util.Locale.ROOT), 24, bold = true), LinearLayout.LayoutParams(-1, dp(f, 48)))
            val details = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
            panel.addView(ScrollView(a).apply { isVerticalScrollBarEnabled = false; addView(details) }, LinearLayout.LayoutParams(-1, 0, 1f))
            details.addView(tv(a, f, "ESTATÍSTICAS DO VEÍCULO", 10, 0xFFA3AAA2.toInt()), LinearLayout.LayoutParams(-1, dp(f, 46)))
            detail(a, 0xFFA3AAA2.toInt(), 0xFFE8EAE4.toInt(), details, f, "Porta-malas", if (item.has("trunk")) "${item.optInt("trunk")} kg" else "—")
            detail(a, 0xFFA3AAA2.toInt(), 0xFFE8EAE4.toInt(), details, f, "Porta-luvas", if (item.has("glovebox")) "${item.optInt("glovebox")} kg" else "—")
            detail(a, 0xFFA3AAA2.toInt(), 0xFFE8EAE4.toInt(), details, f, "Tanque", if (item.has("tank")) "${item.optInt("tank")} L" else "—")
            detail(a, 0xFFA3AAA2.toInt(), 0xFFE8EAE4.toInt(), details, f, "Assentos", item.optInt("seats").toString())
            detail(a, 0xFFA3AAA2.toInt(), 0xFFE8EAE4.toInt(), details, f, "Estoque disponível", "${item.optInt("stock")} un.")
            details.addView(tv(a, f, "VALOR TOTAL DO VEÍCULO", 10, 0xFFA3AAA2.toInt()), LinearLayout.LayoutParams(-1, dp(f, 36)))
            details.addView(tv(a, f, HypeServices.money(dealerPrice(item)), 32, bold = true), LinearLayout.LayoutParams(-1, dp(f, 56)))
            details.addView(tv(a, f, "COR DO VEÍCULO", 10, 0xFFA3AAA2.toInt()), LinearLayout.LayoutParams(-1, dp(f, 40)))
            val paletteGrid = GridLayout(a).apply { columnCount = 8; background = bg(f); setPadding(dp(f,5),dp(f,5),dp(f,5),dp(f,5)); colors.forEach { (id, argb) -> addView(btn(a, f, if (color == id) "✓" else "") { onPaint(id) }.apply { background = bg(f, argb.toInt(), if (color == id) 0xFFE8EAE4.toInt() else argb.toInt()).apply { cornerRadius = dp(f,30).toFloat() }; setTextColor(if (id == 1 || id == 6) 0xF20D0F0E.toInt() else 0xFFE8EAE4.toInt()); contentDescription = "Cor GTA $id" }, GridLayout.LayoutParams().apply { width = dp(f,32); height = dp(f,32); setMargins(dp(f,3),dp(f,3),dp(f,3),dp(f,3)) }) } }
            details.addView(paletteGrid)
            details.addView(btn(a, f, "Cor personalizada", fn = onCustom), LinearLayout.LayoutParams(-1, dp(f, 40)).apply { topMargin = dp(f, 8) })
            details.addView(btn(a, f, "Informações") { onInfo(item) }, LinearLayout.LayoutParams(-1, dp(f, 40)).apply { topMargin = dp(f, 8) })
            val ready = previewPending == null && item.optInt("id") == selected && !HypeServices.waiting
            panel.addView(btn(a, f, "Voltar ao catálogo") {}.apply { setOnClickListener { previewPending = null; preview = false; rerender(j, selected, color, colors, onSelect, onPaint, onCustom, onBuy, onTest, onInfo, onOwned) } }, LinearLayout.LayoutParams(-1, dp(f,44)).apply { bottomMargin = dp(f,8) })
            if (!ready) panel.addView(tv(a, f, "Carregando prévia no servidor…", 13, 0xFFA3AAA2.toInt(), true).apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(-1, dp(f,44)))
            panel.addView(btn(a, f, if (item.optInt("stock") > 0) "Comprar veículo" else "Esgotado", ready && item.optInt("stock") > 0) { onBuy(item) }.apply { background = bg(f, 0xFFC93D3D.toInt(), 0xFFC93D3D.toInt()) }, LinearLayout.LayoutParams(-1, dp(f,44)))
            panel.addView(btn(a,f,"Teste-drive",ready) { onTest(item) }, LinearLayout.LayoutParams(-1,dp(f,44)).apply { topMargin=dp(f,10) })
            val previewPanel = FrameLayout(a).also { content.addView(it, LinearLayout.LayoutParams(0, -1, 1f)) }
            previewPanel.addView(btn(a, f, "SAIR") {}.apply { setOnClickListener { HypeServices.dismiss() } }, FrameLayout.LayoutParams(dp(f, 70), dp(f, 40), Gravity.END or Gravity.TOP).apply { topMargin = dp(f, 20); rightMargin = dp(f, 20) })
        } else {
            // Reached only with an empty cars list; the exit button keeps the screen closable.
            panel.addView(tv(a, f, "Nenhum veículo disponível no momento.", 15, 0xFFA3AAA2.toInt(), true).apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(-1, 0, 1f))
            panel.addView(btn(a, f, "SAIR") { HypeServices.dismiss() }, LinearLayout.LayoutParams(-1, dp(f,44)))
        }

        // A new status label is made on each full render and published through
        // HypeServices.status. It sits in the bottom strip kept free by content's margin, at most
        // 1100 units wide and never wider than the screen.
        HypeServices.status = tv(a, f, "", 14, 0xFFE8EAE4.toInt()).apply { gravity = Gravity.CENTER }
        root.addView(HypeServices.status!!, FrameLayout.LayoutParams(min(dp(f,1100),sw), dp(f,42), Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))
    }
}
