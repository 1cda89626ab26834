/*
 * Builds the food-delivery home screen of the in-game phone as a tree of Android views created in
 * code, then hands the scrollable result to shell. home stacks a header, a category row, a promo
 * banner strip, a recent-stores strip and a cuisine strip, using section, hscroll, banner and
 * storeCard as the builders. Taps do not pass arguments to the next screen: they first write the
 * shared storeId or query field and then call page with "store" or "search". normalizeSearch
 * reduces text to an accent-free, lowercase form for comparison.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import java.text.Normalizer
import java.util.Calendar
import java.util.Locale

/**
 * Being an object, its fields live for the whole process, so storeId and query keep their last
 * values between calls to home.
 */
object HypePhoneFood {

    /**
     * Store chosen by the last tap on a store card or the market banner; it is written just before
     * page("store") is called.
     */
    private var storeId = 0
    /**
     * Search text set by category, cuisine, banner and "see more" taps; an empty string is written
     * when the tap carries no filter.
     */
    private var query = ""

    /**
     * The title gets layout weight 1, so it takes the free width and pushes the red "Ver mais"
     * link to the right edge. The link is added only when more is non-null; the "Culinárias"
     * header has no link.
     */
    private fun section(a: Activity, title: String, more: (() -> Unit)? = null): LinearLayout {
        val row = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(pad(), dp(14f), pad(), dp(8f)) }
        row.addView(t(a, title, 15f, 0xFF000000.toInt(), bold = true), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        if (more != null) row.addView(t(a, "Ver mais", 11f, 0xFFEA1D2C.toInt()).also { it.setOnClickListener { more() } })
        return row
    }

    /**
     * Spaces items by setting a right margin on each one except the last. With three items and the
     * default gap of 10dp, the first two get 10dp and the last gets 0. Only views that already
     * carry MarginLayoutParams get the gap; views with no layoutParams are added as they are.
     */
    private fun hscroll(a: Activity, items: List<View>, gap: Int = dp(10f)): HorizontalScrollView {
        val scroll = HorizontalScrollView(a); scroll.isHorizontalScrollBarEnabled = false
        val row = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL; setPadding(pad(), 0, pad(), 0) }
        items.forEachIndexed { i, v ->
            (v.layoutParams as? ViewGroup.MarginLayoutParams)?.rightMargin = if (i == items.lastIndex) 0 else gap
            row.addView(v)
        }
        scroll.addView(row); return scroll
    }

    /**
     * Uses the device's local hour. Hours 0 to 11 give "Bom dia", 12 to 17 "Boa tarde" and 18 to
     * 23 "Boa noite"; at 12:00 the result is "Boa tarde".
     */
    private fun greeting(): String {
        val h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        return when { h < 12 -> "Bom dia"; h < 18 -> "Boa tarde"; else -> "Boa noite" }
    }

    // ============ HOME ============
    fun home(a: Activity, scr: FrameLayout) {
        // Everything is added to root first; root goes into this ScrollView and shell receives it
        // only at the very end of the method.
        val scroll = ScrollView(a)
        val root = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }

        // --- Header: saudacao + endereco + atalhos de mapa/clube + notificacoes
        val top = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(pad(), dp(10f), pad(), dp(4f)) }
        val addr = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        // Underscores in the account name become spaces, so "Ana_Souza" shows as "Ana Souza". An
        // empty name falls back to "jogador".
        addr.addView(t(a, "${greeting()}, ${HypePhone.accountName.replace('_', ' ').ifEmpty { "jogador" }}", 10.5f, 0xFF717171.toInt()))
        val addrRow = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        addrRow.addView(t(a, "Seu ponto de entrega", 14f, 0xFF000000.toInt(), bold = true))
        // The cast assumes icon returns a view whose layoutParams are already
        // LinearLayout.LayoutParams; any other type throws ClassCastException here.
        addrRow.addView(icon(a, "down", dp(14f), 0xFF000000.toInt()).apply { (layoutParams as LinearLayout.LayoutParams).leftMargin = dp(4f) })
        addr.addView(addrRow)
        top.addView(addr, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // pino de mapa -> pagina de mapa
        top.addView(icon(a, "map", dp(20f), 0xFFEA1D2C.toInt()) { page("map") }.apply { (layoutParams as LinearLayout.LayoutParams).rightMargin = dp(14f) })
        // gema -> pagina do clube
        top.addView(icon(a, "diamond", dp(20f), 0xFF7B3FE4.toInt()) { page("club") })
        // caixa do sino
        val bell = FrameLayout(a).apply { background = HypePhone.rbg(0xFFF5F5F5.toInt(), 999f); addView(icon(a, "bell", dp(18f), 0xFF000000.toInt()), FrameLayout.LayoutParams(dp(18f), dp(18f), Gravity.CENTER)) }
        // The count is read once, while the screen is built, so the badge stays the same until
        // home runs again.
        val unread = HypePhoneNotify.unread()
        // The red 14dp counter sits at the top-end corner of the bell and is added only when the
        // count is above zero.
        if (unread > 0) bell.addView(t(a, unread.toString(), 8f, 0xFFFFFFFF.toInt(), bold = true).apply { gravity = Gravity.CENTER; background = HypePhone.rbg(0xFFEA1D2C.toInt(), 999f) }, FrameLayout.LayoutParams(dp(14f), dp(14f), Gravity.TOP or Gravity.END))
        bell.setOnClickListener { HypePhone.notifications() }
        top.addView(bell, LinearLayout.LayoutParams(dp(34f), dp(34f)).apply { leftMargin = dp(10f) })
        root.addView(top)

        // --- Categorias (atalhos rapidos)
        val cats = listOf(Triple("Lanches", "burger", 0xFFF2A900.toInt()), Triple("Mercados", "basket", 0xFFEA1D2C.toInt()), Triple("Pizza", "plate", 0xFFEA1D2C.toInt()), Triple("Bebidas", "cup", 0xFF16A085.toInt()))
        // The category row holds four cells, each with weight 1, so every cell gets a quarter of
        // the width.
        val catRow = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(pad(), dp(8f), pad(), 0) }
        val catGrid = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL }
        cats.forEach { (name, ico, color) ->
            val cell = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL }
            cell.addView(FrameLayout(a).apply { background = HypePhone.rbg(0xFFF5F5F5.toInt(), 10f); addView(icon(a, ico, dp(24f), color), FrameLayout.LayoutParams(dp(24f), dp(24f), Gravity.CENTER)); if (name == "Promoções") { addView(t(a, "Novo", 7f, 0xFFFFFFFF.toInt(), bold = true).apply { background = HypePhone.rbg(0xFFEA1D2C.toInt(), 999f); setPadding(dp(5f), dp(1f), dp(5f), dp(1f)) }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply { bottomMargin = dp(3f) }) } }, LinearLayout.LayoutParams(dp(44f), dp(44f)))
            cell.addView(t(a, name, 8.5f, 0xFF3E3E3E.toInt()).apply { gravity = Gravity.CENTER; maxLines = 1; setPadding(0, dp(3f), 0, 0) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            cell.setOnClickListener {
                when (name) {
                    "Lanches", "Gourmet", "Restaurantes" -> { query = "Lanches"; page("search") }
                    "Pizza" -> { query = "Pizza"; page("search") }
                    "Mercados", "Bebidas" -> { query = "Mercado"; page("search") }
                    "Ver mais" -> { query = ""; page("search") }
                    else -> HypePhone.appToast("${name}: nenhuma loja aberta agora")
                }
            }
            // Width 0 with weight 1 splits the row evenly whatever the label length.
            catGrid.addView(cell, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { bottomMargin = dp(8f) })
        }
        catRow.addView(catGrid); root.addView(catRow)

        // --- Faixa de promocoes com imagem
        root.addView(hscroll(a, listOf(
            banner(a, 0xFFEA1D2C.toInt(), "Melhores da região em Lanches", "Acima de 4,8 estrelas") { query = "Lanches"; page("search") },
            banner(a, 0xFF0F4C4C.toInt(), "Sede? Mercado 24/7", "Água gelada por ${money(8)}") { storeId = 2; page("store") },
            banner(a, 0xFF6C2BD9.toInt(), "Cupom de boas-vindas", "Entrega grátis na primeira loja") { HypePhone.appToast("Cupom aplicado automaticamente") }
        )))

        // --- Ultimas lojas
        root.addView(section(a, "Últimas lojas") { query = ""; page("search") })
        // One card per entry in stores, in list order, inside a horizontal strip.
        root.addView(hscroll(a, stores.map { storeCard(a, it) }))

        // --- Culinarias
        root.addView(section(a, "Culinárias"))
        val cuis = listOf(Triple("Lanches", "burger", 0xFFF2A900.toInt()), Triple("Mercado", "basket", 0xFF1B8F5A.toInt()), Triple("Pizza", "plate", 0xFFC0392B.toInt()), Triple("Bebidas", "cup", 0xFF16A085.toInt()), Triple("Doces", "gift", 0xFFE84393.toInt()), Triple("Saudável", "plate", 0xFF27AE60.toInt()))
        // Each cell fixes its own width of 62dp, which also gives it the margin params hscroll
        // needs to apply the gap.
        root.addView(hscroll(a, cuis.map { (name, ico, color) ->
            LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
                addView(circleIcon(a, ico, dp(54f), 0xFFF5F5F5.toInt(), color), LinearLayout.LayoutParams(dp(54f), dp(54f)))
                addView(t(a, name, 9f, 0xFF3E3E3E.toInt()).apply { gravity = Gravity.CENTER; setPadding(0, dp(4f), 0, 0) })
                // The cuisine label itself becomes the query, so the "Mercado" cuisine searches
                // for "Mercado", the same text the Mercados and Bebidas categories write.
                setOnClickListener { query = name; page("search") }
                layoutParams = LinearLayout.LayoutParams(dp(62f), ViewGroup.LayoutParams.WRAP_CONTENT)
            }
        }))

        root.addView(View(a), LinearLayout.LayoutParams(1, dp(16f)))  // respiro final
        scroll.addView(root); shell(a, scr, scroll)
    }

    /**
     * Stacks three full-size layers, and the order of the addView calls sets which one is drawn on
     * top: photo, dark overlay, then text.
     */
    private fun banner(a: Activity, color: Int, title: String, sub: String, click: () -> Unit): View {
        // clipToOutline makes the child photo follow the rounded corners of the background.
        val box = FrameLayout(a).apply { background = HypePhone.rbg(color, dp(12f).toFloat()); clipToOutline = true }
        // foto de fundo escolhida pelo titulo
        val photo = when {
            "Mercado" in title || "cuidado" in title -> "market_24_7"
            "Cupom" in title -> "pizzeria"
            else -> "burger"
        }
        box.addView(storePhoto(a, photo), FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))  // cobre tudo
        box.addView(View(a).apply { setBackgroundColor(0x88000000.toInt()) }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))  // escurece pro texto
        box.addView(LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_VERTICAL; setPadding(dp(12f), dp(8f), dp(12f), dp(8f))
            addView(t(a, title, 13f, 0xFFFFFFFF.toInt(), bold = true))
            addView(t(a, sub, 10f, 0xFFFFFFFF.toInt()).apply { setPadding(0, dp(4f), 0, 0) })
        }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        box.setOnClickListener { click() }
        // Width is 62% of sw() and height 84dp, so on a width of 1000px each banner is 620px wide.
        box.layoutParams = LinearLayout.LayoutParams((sw() * 0.62f).toInt(), dp(84f))
        return box
    }

    // mistura linear de duas cores, canal a canal (f = 0 -> from, f = 1 -> to)
    private fun blend(from: Int, to: Int, f: Float): Int {
        val inv = 1 - f
        return Color.rgb((Color.red(from) * inv + Color.red(to) * f).toInt(), (Color.green(from) * inv + Color.green(to) * f).toInt(), (Color.blue(from) * inv + Color.blue(to) * f).toInt())
    }

    // cartao de loja com foto, selo e nome
    private fun storeCard(a: Activity, st: Store): View {
        val card = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL; background = HypePhone.rbg(0xFFF5F5F5.toInt(), 10f); setPadding(dp(8f), dp(10f), dp(8f), dp(8f)) }
        // foto da loja
        val photo = FrameLayout(a).apply { background = HypePhone.rbg(0xFFFFFFFF.toInt(), dp(7f).toFloat()); clipToOutline = true }
        photo.addView(storePhoto(a, storePhotoKey(st)), FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        card.addView(photo, LinearLayout.LayoutParams(dp(80f), dp(52f)))
        // selo de promo/status
        val badge = t(a, when { !st.open -> "Fechado"; st.fee == "Grátis" -> "Grátis"; else -> "R$ 5 off" }, 8f, if (st.open) 0xFF1B8F5A.toInt() else 0xFF717171.toInt(), bold = true)
        badge.background = HypePhone.rbg(if (st.open) 0xFFDDF5E6.toInt() else 0xFFEBEBEB.toInt(), 999f)
        badge.setPadding(dp(6f), dp(1f), dp(6f), dp(1f))
        card.addView(badge, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(6f) })
        card.addView(t(a, st.name, 10.5f, 0xFF000000.toInt(), bold = true).apply { gravity = Gravity.CENTER; maxLines = 2; setPadding(0, dp(4f), 0, 0) })
        // storeId is written before page("store"), so the store page sees the tapped store's id.
        card.setOnClickListener { storeId = st.id; page("store") }
        // The card sets its own fixed 96dp width, which hscroll then uses to add the gap.
        card.layoutParams = LinearLayout.LayoutParams(dp(96f), ViewGroup.LayoutParams.WRAP_CONTENT)
        return card
    }

    /**
     * NFD splits accented letters into a base letter plus combining marks, which the regex then
     * removes; "  Saudável " becomes "saudavel". Locale.ROOT keeps lowercasing the same on every
     * device language.
     */
    private fun normalizeSearch(value: String): String {
        val decomposed = Normalizer.normalize(value, Normalizer.Form.NFD)
        // remove os acentos (marcas combinantes) antes de comparar
        return Regex("\\p{M}+").replace(decomposed, "").trim().lowercase(Locale.ROOT)
    }
}
