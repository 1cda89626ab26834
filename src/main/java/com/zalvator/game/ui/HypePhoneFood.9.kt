/*
 * Builds the food app's cart screen and stores a short history of placed orders. cartPage reads
 * the shared cart map (item id to quantity) and cartStore, then draws the header, the cart's
 * store, one quantity stepper per item, the price summary and the pay button. Each stepper or
 * clear tap changes the cart and calls page("cart"), which redraws the whole screen. Paying needs
 * loaded prices and a bank balance read no more than 30 seconds earlier. The cart is emptied only
 * after PhoneBridge accepts the order; if the send fails, the payment is cancelled.
 * addOrderSummary appends one order record and keeps only the newest 30.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import org.json.JSONArray
import org.json.JSONObject

// This file shows part of the HypePhoneFood object: the cart screen and the order helpers.
// Members used here, declared in other parts:
// private val deliveryPrices: HashMap<Int, Int>
// private val stores: List<Store>
// private fun productImage(a: Activity, pr: Product, size: Int): View
// private fun restoreScroll(view: ScrollView, key: String)
// private fun dp(v: Float): Int
// private fun pad(): Int
// private fun money(v: Int): String
// private fun t(a: Activity, s: String, size: Float, color: Int, bold: Boolean = false): TextView
// private fun icon(a: Activity, kind: String, size: Int, color: Int, click: (() -> Unit)? = null): HypePhoneIcons.Icon
// private fun initials(a: Activity, st: Store, size: Int): TextView
// private fun orders(a: Activity): JSONArray
// private fun saveOrders(a: Activity, arr: JSONArray)
// private fun walletReady(pay: Int): Boolean
// private fun prepareOrder(st: Store, items: String, price: Int)
// internal fun page(kind: String)
// private fun shell(a: Activity, scr: FrameLayout, content: View)
// private fun backControl(a: Activity, color: Int, go: () -> Unit): FrameLayout
// private fun products(): List<Product>
// private fun cartCount(): Int
// private fun cartTotal(): Int
// private fun cartPay(total: Int): Int
// private fun nextIsFree(): Boolean
// class Store
object HypePhoneFood {
    /**
     * price is recomputed on every read, so a later change to deliveryPrices shows up without
     * rebuilding the Product; with no table entry, a counterPrice of 25 gives 100.
     */
    class Product(val name: String, val desc: String, private val counterPrice: Int, val item: Int, val icon: String) {
        // Preço de entrega: tabela deliveryPrices ou, sem ela, 4× o balcão.
        val price: Int
            get() = HypePhoneFood.deliveryPrices[item] ?: counterPrice * 4
    }
    /**
     * Id of the store whose items fill the cart, where 0 means none; every path that empties the
     * cart sets it back to 0.
     */
    private var cartStore = 0
    /**
     * Set to null when sending an order fails.
     */
    private var pendingOrder: JSONObject? = null
    /**
     * While false, the pay button reads "Atualizando cardápio..." and stays disabled.
     */
    private var pricesReady = false
    /**
     * Store shown by page("store"), so it is assigned just before that call.
     */
    private var storeId = 0
    /**
     * A LinkedHashMap keeps insertion order, so the item rows, the encoded order and the summary
     * all list items in the order they were added.
     */
    private val cart = LinkedHashMap<Int, Int>() // item -> qtd

    /**
     * Rebuilds the entire view tree on every call; no control updates in place, and each change
     * goes through page("cart").
     */
    private fun cartPage(a: Activity, scr: FrameLayout) {
        // Asks for a new balance on every redraw; bankDataAt stays 0 until the first answer
        // arrives.
        HypePhoneApps.requestBank()
        val root = ScrollView(a)
        val page = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        // ===== Header: voltar (pra loja da sacola) + "Sacola" + Limpar
        val header = LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(pad(), dp(12f), pad(), dp(10f))
        }
        header.addView(backControl(a, 0xFFEA1D2C.toInt()) {
            // Goes back to the cart's store, or home when the cart has no store.
            if (cartStore != 0) { storeId = cartStore; page("store") } else page("home")
        })
        header.addView(t(a, "Sacola", 15f, 0xFF000000.toInt(), true).apply {
            gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        header.addView(t(a, "Limpar", 12f, 0xFFEA1D2C.toInt(), true).apply {
            // Clears both the items and cartStore so the cart no longer belongs to any store.
            setOnClickListener { cart.clear(); cartStore = 0; page("cart") }
        })
        page.addView(header)

        // If cartStore matches no store, st is null and the screen shows the empty message even
        // when cart still holds entries.
        val st = stores.firstOrNull { it.id == cartStore }
        if (cart.isEmpty() || st == null) {
            page.addView(t(a, "Sua sacola está vazia", 14f, 0xFF000000.toInt(), true).apply {
                gravity = Gravity.CENTER; setPadding(0, dp(40f), 0, dp(6f))
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            page.addView(t(a, "Adicione itens de uma loja para pedir.", 11f, 0xFF717171.toInt()).apply {
                gravity = Gravity.CENTER
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            // This early return skips restoreScroll, which runs only for a non-empty cart.
            root.addView(page); shell(a, scr, root); return
        }
        // ===== Loja da sacola ("Adicionar mais" abre o cardápio dela)
        page.addView(LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(pad(), dp(4f), pad(), dp(10f))
            addView(initials(a, st, dp(40f)), LinearLayout.LayoutParams(dp(40f), dp(40f)))
            addView(LinearLayout(a).apply {
                orientation = LinearLayout.VERTICAL; setPadding(dp(10f), 0, 0, 0)
                addView(t(a, st.name, 13.5f, 0xFF000000.toInt(), true))
                addView(t(a, "Entrega ${st.eta} • ${st.fee}", 10f, 0xFF717171.toInt()))
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(t(a, "Adicionar mais", 11f, 0xFFEA1D2C.toInt(), true).apply {
                setOnClickListener { storeId = st.id; page("store") }
            })
        })
        page.addView(View(a).apply { setBackgroundColor(0xFFEBEBEB.toInt()) },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(6f)))
        // ===== Itens (cada item e cada seletor dentro do próprio QUADRO)
        page.addView(t(a, "Itens adicionados", 13f, 0xFF000000.toInt(), true).apply {
            setPadding(pad(), dp(12f), pad(), dp(4f))
        })
        // Loops over a copied list of entries rather than the live map.
        for ((item, qty) in cart.entries.toList()) {
            // An item with no matching product gets no row but stays in cart, so it still goes
            // into the encoded order when paying.
            val p = products().firstOrNull { it.item == item } ?: continue
            page.addView(LinearLayout(a).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                setPadding(pad(), dp(10f), pad(), dp(10f))
                addView(FrameLayout(a).apply {
                    background = HypePhone.rbg(0xFFF5F5F5.toInt(), 8f)
                    addView(productImage(a, p, dp(34f)), FrameLayout.LayoutParams(dp(38f), dp(38f), Gravity.CENTER))
                }, LinearLayout.LayoutParams(dp(50f), dp(50f)))
                addView(LinearLayout(a).apply {
                    orientation = LinearLayout.VERTICAL; setPadding(dp(10f), 0, dp(6f), 0)
                    addView(t(a, p.name, 12.5f, 0xFF000000.toInt(), true))
                    addView(t(a, money(p.price * qty), 11.5f, 0xFF3E3E3E.toInt()))
                }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                // Seletor compacto dentro de um quadro branco (− qty +); descer de 1 remove o
                // item, e com 1 o ícone vira lixeira.
                addView(LinearLayout(a).apply {
                    orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                    background = GradientDrawable().apply {
                        cornerRadius = dp(8f).toFloat(); setStroke(dp(1f), 0xFFEBEBEB.toInt()); setColor(0xFFFFFFFF.toInt())
                    }
                    setPadding(dp(6f), dp(4f), dp(6f), dp(4f))
                    // qty is captured when the screen is drawn; at 1 the trash icon removes the
                    // item, and removing the last item also resets cartStore.
                    addView(icon(a, if (qty == 1) "trash" else "minus", dp(18f), 0xFFEA1D2C.toInt()) {
                        if (qty <= 1) cart.remove(item) else cart[item] = qty - 1
                        if (cart.isEmpty()) cartStore = 0; page("cart")
                    })
                    addView(t(a, qty.toString(), 13f, 0xFF000000.toInt(), true).apply { gravity = Gravity.CENTER },
                        LinearLayout.LayoutParams(dp(26f), LinearLayout.LayoutParams.WRAP_CONTENT))
                    // The plus button is capped at 10 of one item and 20 items in total through
                    // cartCount(); when capped it turns grey and a tap does nothing, so with qty
                    // 10 it stays 10.
                    addView(icon(a, "plus", dp(18f),
                        if (qty >= 10 || cartCount() >= 20) 0xFFEBEBEB.toInt() else 0xFFEA1D2C.toInt()) {
                        if (qty < 10 && cartCount() < 20) { cart[item] = qty + 1; page("cart") }
                    })
                })
            })
        }
        // ===== Valores
        val total = cartTotal(); val pay = cartPay(total)
        page.addView(View(a).apply { setBackgroundColor(0xFFEBEBEB.toInt()) },
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(6f)).apply { topMargin = dp(8f) })
        page.addView(t(a, "Resumo de valores", 13f, 0xFF000000.toInt(), true).apply {
            setPadding(pad(), dp(12f), pad(), dp(4f))
        })
        fun line(l: String, v: String, c: Int = 0xFF3E3E3E.toInt(), b: Boolean = false) {
            page.addView(LinearLayout(a).apply {
                orientation = LinearLayout.HORIZONTAL; setPadding(pad(), dp(4f), pad(), dp(4f))
                addView(t(a, l, 12f, c, b), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                addView(t(a, v, 12f, c, b))
            })
        }
        line("Subtotal", money(total))
        line("Taxa de entrega", "Grátis", 0xFF1B8F5A.toInt())
        // The discount line appears only when pay differs from total; nextIsFree() picks the
        // loyalty-reward label or the 10% club label, so total 200 and pay 180 show "-" plus
        // money(20).
        if (pay != total)
            line(if (nextIsFree()) "Recompensa de fidelidade" else "Clube iFood (10%)",
                "-${money(total - pay)}",
                if (nextIsFree()) 0xFF1B8F5A.toInt() else 0xFF7B3FE4.toInt(), true)
        line("Total", money(pay), 0xFF000000.toInt(), true)
        // A bankDataAt of 0 means no balance answer has arrived yet.
        line("Saldo bancário", if (HypePhoneApps.bankDataAt == 0L) "Consultando..."
            else money(HypePhoneApps.bankSaldo), 0xFF717171.toInt())

        // ===== Pagamento: débito em conta
        page.addView(LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            background = GradientDrawable().apply {
                cornerRadius = dp(10f).toFloat(); setStroke(dp(1f), 0xFFEBEBEB.toInt())
            }
            setPadding(dp(12f), dp(12f), dp(12f), dp(12f))
            addView(icon(a, "card", dp(20f), 0xFF000000.toInt()))
            addView(LinearLayout(a).apply {
                orientation = LinearLayout.VERTICAL; setPadding(dp(12f), 0, 0, 0)
                addView(t(a, "Pagamento", 10f, 0xFF717171.toInt()))
                addView(t(a, "Débito em conta (pago agora)", 12.5f, 0xFF000000.toInt(), true))
            })
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            setMargins(pad(), dp(12f), pad(), dp(6f))
        })
        page.addView(t(a,
            "Entrega por drone: 120 a 300 segundos (VIP: 30 a 60 segundos) após a fila, com a descida incluída. Retirada exclusiva por 30 segundos no local do pedido. Preços: 4× o balcão.",
            10f, 0xFF717171.toInt()).apply {
            setPadding(pad(), 0, pad(), dp(10f))
        })

        // ===== Faz o pedido (saldo consultado há no máximo 30 s)
        val balanceFresh = HypePhoneApps.bankDataAt > 0L &&
            SystemClock.elapsedRealtime() - HypePhoneApps.bankDataAt <= 30_000L
        val canPay = balanceFresh && HypePhoneApps.bankSaldo >= pay
        // Checks run in order: prices, then balance freshness, then funds; with a balance of 50
        // and pay of 80 the button shows the shortfall money(30).
        page.addView(t(a, when {
            !pricesReady -> "Atualizando cardápio..."
            !balanceFresh -> "Consultando saldo..."
            !canPay -> "Saldo insuficiente · faltam ${money(pay - HypePhoneApps.bankSaldo)}"
            else -> "Pagar e pedir • ${if (pay == 0) "Grátis" else money(pay)}"
        }, 13f, 0xFFFFFFFF.toInt(), true).apply {
            // The button is enabled only when the balance covers pay and prices are loaded, but
            // its red colour depends on canPay alone.
            isEnabled = canPay && pricesReady; gravity = Gravity.CENTER
            background = HypePhone.rbg(if (canPay) 0xFFEA1D2C.toInt() else 0xFF717171.toInt(), dp(10f).toFloat())
            setPadding(dp(8f), dp(14f), dp(8f), dp(14f))
            setOnClickListener {
                // walletReady and beginPayment are checked again at tap time; if either fails, the
                // tap does nothing.
                if (!walletReady(pay) || !HypePhoneApps.beginPayment()) return@setOnClickListener
                // Encodes the cart as "id:qty" pairs joined by commas, so {12:2, 7:1} becomes
                // "12:2,7:1".
                val itemsEnc = cart.entries.joinToString(",") { "${it.key}:${it.value}" }
                // Readable text such as "2x Name, 1x Name"; an item with no product gets a blank
                // name.
                val summary = cart.entries.joinToString(", ") { (item, qty) ->
                    "${qty}x ${products().firstOrNull { it.item == item }?.name ?: ""}"
                }
                // The order is prepared before sending; a thrown exception counts as a failed
                // send, which clears pendingOrder and cancels the payment.
                prepareOrder(st, summary, pay)
                val enviado = try { PhoneBridge.phoneAction(3, 9, st.id, itemsEnc, "") } catch (_: Throwable) { false }
                if (!enviado) { pendingOrder = null; HypePhoneApps.cancelPayment(); return@setOnClickListener }
                // The cart is emptied only after a successful send, so a failed send keeps the
                // user's items.
                cart.clear(); cartStore = 0
                HypePhone.appToast("Pedido enviado para ${st.name}"); page("orders")
            }
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            setMargins(pad(), 0, pad(), dp(16f))
        })
        root.addView(page); shell(a, scr, root)
        // The scroll key includes cartStore, so each store's cart keeps its own scroll position.
        restoreScroll(root, "cart:${cartStore}")
    }

    /**
     * Adds a record with the store name, item text, price, current epoch-millis time and the
     * starting status "Em preparo".
     */
    private fun Activity.addOrderSummary(st: Store, items: String, price: Int) {
        val all = orders(this)
        all.put(JSONObject().put("store", st.name).put("item", items).put("price", price)
            .put("ts", System.currentTimeMillis()).put("status", "Em preparo"))
        // Copies only the last 30 entries into a new array, so with 35 stored, indices 5 to 34 are
        // saved and the oldest five are dropped.
        saveOrders(this, JSONArray().also { trim -> for (i in maxOf(0, all.length() - 30) until all.length()) trim.put(all.get(i)) })
    }
}
