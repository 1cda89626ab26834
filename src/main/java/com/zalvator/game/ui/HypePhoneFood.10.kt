/*
 * Builds the profile page of the in-game food delivery phone app and hands it to shell for
 * display. profile stacks a header with the account's initial and name, a payments card, and a
 * list of tappable rows into one vertical column inside a ScrollView. Rows open other pages or
 * phone apps and show unread counts as badges. Product prices read the shared deliveryPrices map
 * on every access. clubOrders and clubKnown are the object-wide state this page reads.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView

object HypePhoneFood {

    private data class Outlet(val id: Int, val place: String, val x: Float, val y: Float)

    /**
     * price is a getter, so it rereads deliveryPrices on each access. With counterPrice 10 and no
     * entry for item it yields 40. An entry for item wins regardless of counterPrice.
     */
    class Product(val name: String, val desc: String, private val counterPrice: Int, val item: Int, val icon: String) {
        // Delivery price when one is known, otherwise four times the counter price
        val price: Int get() = deliveryPrices[item] ?: counterPrice * 4
    }

    class Store(
        val id: Int, val name: String, val category: String, val color: Int, val eta: String, val fee: String,
        val rating: String, val open: Boolean, val products: List<Product>,
    )

    /**
     * Keyed by Product.item and shared by every Product, since it lives in the object.
     */
    private val deliveryPrices = HashMap<Int, Int>()
    /**
     * Read into the "Pedidos concluídos" row text when profile runs, so the row keeps that count
     * until the page is rebuilt.
     */
    private var clubOrders = 0
    private var clubKnown = false

    private fun finalPrice(p: Int): Int = p

    private fun cartPay(total: Int): Int = total

    private fun nextIsFree(): Boolean = false

    fun profile(a: Activity, scr: FrameLayout) {
        // requestClub runs only while clubKnown is false, and before any view is built.
        if (!clubKnown) requestClub()
        val sv = ScrollView(a)
        val col = LinearLayout(a); col.orientation = LinearLayout.VERTICAL
        val head = LinearLayout(a); head.orientation = LinearLayout.HORIZONTAL
        head.gravity = Gravity.CENTER_VERTICAL; head.setPadding(pad(), dp(16f), pad(), dp(14f))
        head.addView(FrameLayout(a).apply {
            background = HypePhone.rbg(0xFFFFC9D1.toInt(), 999f)
            // The first character is upper-cased, so "joao_silva" shows "J". An empty name falls
            // back to "H".
            addView(t(a, HypePhone.accountName.take(1).uppercase().ifEmpty { "H" }, 20f, 0xFFEA1D2C.toInt(), bold = true)
                .apply { gravity = Gravity.CENTER }, FrameLayout.LayoutParams(-1, -1))
        }, LinearLayout.LayoutParams(dp(50f), dp(50f)))
        // Width 0 with weight 1 lets the name column take all space left beside the 50dp avatar.
        // -2 is WRAP_CONTENT and -1 is MATCH_PARENT.
        head.addView(LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(12f), 0, 0, 0)
            // Underscores become spaces, so "joao_silva" shows "joao silva". An empty name shows
            // "Jogador".
            addView(t(a, HypePhone.accountName.replace('_', ' ').ifEmpty { "Jogador" }, 16f, 0xFF000000.toInt(), bold = true))
            addView(LinearLayout(a).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                addView(t(a, "Entrega por drone", 11.5f, 0xFF7B3FE4.toInt()))
                addView(icon(a, "chevron_right", dp(12f), 0xFF7B3FE4.toInt()))
                // The listener is on the whole text-and-chevron row, so either part opens the club
                // page.
                setOnClickListener { page("club") }
            })
        }, LinearLayout.LayoutParams(0, -2, 1f))
        col.addView(head)
        col.addView(LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL; background = HypePhone.rbg(0xFFFFFFFF.toInt(), 12f); elevation = dp(2f).toFloat()
            setPadding(dp(12f), dp(12f), dp(12f), dp(6f))
            addView(t(a, "Pagamentos", 9f, 0xFFEA1D2C.toInt(), bold = true))
            addView(LinearLayout(a).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(0, dp(10f), 0, dp(10f))
                addView(icon(a, "card", dp(20f), 0xFF000000.toInt()))
                addView(t(a, "Débito em conta", 13f, 0xFF000000.toInt()).apply { setPadding(dp(12f), 0, 0, 0) }, LinearLayout.LayoutParams(0, -2, 1f))
                addView(icon(a, "chevron_right", dp(16f), 0xFF717171.toInt()))
                setOnClickListener { HypePhone.launchApp("Banco") }
            })
            addView(t(a, "Os pedidos são pagos com o dinheiro que você carrega.", 9.5f, 0xFF717171.toInt()))
        }, LinearLayout.LayoutParams(-1, -2).apply { setMargins(pad(), 0, pad(), dp(12f)) })

        // Local helper that appends to col, so the call order below is the on-screen order. Each
        // call adds the row and then a divider under it.
        fun rowItem(icoName: String, title: String, detail: String?, count: Int, act: () -> Unit) {
            col.addView(LinearLayout(a).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(pad(), dp(12f), pad(), dp(12f))
                addView(icon(a, icoName, dp(20f), 0xFF000000.toInt()))
                addView(LinearLayout(a).apply {
                    orientation = LinearLayout.VERTICAL; setPadding(dp(14f), 0, dp(6f), 0)
                    addView(t(a, title, 13f, 0xFF000000.toInt())); if (detail != null) addView(t(a, detail, 9.5f, 0xFF717171.toInt()))
                }, LinearLayout.LayoutParams(0, -2, 1f))
                // The badge appears only for counts above zero, and its number is drawn inside an
                // 18dp circle.
                if (count > 0) addView(t(a, "$count", 8.5f, 0xFFFFFFFF.toInt(), bold = true).apply {
                    gravity = Gravity.CENTER; background = HypePhone.rbg(0xFFEA1D2C.toInt(), 999f)
                }, LinearLayout.LayoutParams(dp(18f), dp(18f)).apply { rightMargin = dp(8f) })
                addView(icon(a, "chevron_right", dp(16f), 0xFF717171.toInt()))
                setOnClickListener { act() }
            })
            // The divider is 1 raw pixel tall, not 1dp, and is inset by pad() on both sides.
            col.addView(View(a).apply { setBackgroundColor(0xFFEBEBEB.toInt()) }, LinearLayout.LayoutParams(-1, 1).apply { setMargins(pad(), 0, pad(), 0) })
        }
        rowItem("comment", "Conversas", null, HypePhone.unreadChats()) { HypePhone.messages() }
        rowItem("bell", "Notificações", null, HypePhoneNotify.unread()) { HypePhone.notifications() }
        rowItem("bag", "Como funciona a entrega", "Preços e prazos", 0) { page("club") }
        rowItem("bag", "Pedidos concluídos", "$clubOrders entregas", 0) { page("rewards") }
        rowItem("person", "Conta", "Nome, telefone e favoritos", 0) { HypePhone.appToast("Conta: ${HypePhone.accountName} • ${HypePhone.accountPhone}") }
        rowItem("star", "Avaliações", "Avalie as lojas onde pediu", 0) { page("ratings") }
        rowItem("map", "Lojas no mapa", "Veja onde ficam as lojas", 0) { page("map") }

        // Empty 16dp spacer so the last divider does not touch the bottom edge.
        col.addView(View(a), LinearLayout.LayoutParams(1, dp(16f)))
        // col becomes the ScrollView's only direct child, which ScrollView requires.
        sv.addView(col); shell(a, scr, sv)
    }
}
