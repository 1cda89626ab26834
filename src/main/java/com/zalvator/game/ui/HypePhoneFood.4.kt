/*
 * Builds the search screen and the store menu screen of the phone's food delivery app as plain
 * Android view trees, and keeps the state they share in singleton fields. The search screen
 * filters the store list against the typed query and shows each hit as a row. Tapping a row stores
 * its id in storeId and switches to the "store" page. storePage then reads storeId back, lists
 * that store's products with delivery prices, and shows cart quantities from cart only when the
 * cart belongs to the same store (cartStore). Because every field lives in the object, the query
 * and the selected store persist across redraws of these screens.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView

object HypePhoneFood {

    // ── search: search results ─────────────────────────────────────────────
    private var query = ""

    /**
     * A store product. The counter price stays private, so the rest of the code only sees the
     * derived delivery price.
     */
    class Product(
        val name: String,
        val desc: String,
        private val counterPrice: Int,
        val item: Int,
        val icon: String,
    ) {
        // Preço de delivery: valor de deliveryPrices ou 4× o preço de balcão (10→40, 12→48, 8→32 ...)
        val price: Int get() = deliveryPrices[item] ?: counterPrice * 4
    }

    /**
     * The query passed in is already normalized by render. Plural shortcuts "mercados" and
     * "bebidas" are folded to their singular before matching.
     */
    private fun matchesSearch(st: Store, q: String): Boolean {
        val term = if (q == "mercados") "mercado" else if (q == "bebidas") "bebida" else q
        // For drinks, matching ignores names and checks product icons instead. For example, an
        // icon path ".../cola.png" reduces to "cola", which is in the set, so the store matches.
        if (term == "bebida") {
            return st.products.any { (it.icon.substringAfterLast('/').substringBeforeLast('.')) in
                setOf("water", "cola", "juice", "beer", "coffee") }
        }
        // A match on the store's name or category is enough. Only when neither matches are the
        // product names checked.
        if (normalizeSearch(st.name).contains(term) || normalizeSearch(st.category).contains(term)) return true
        return st.products.any { normalizeSearch(it.name).contains(term) }
    }

    /**
     * Builds the search page and mounts it on scr through shell. The results list is redrawn in
     * place by the local render function, and the search box itself is never rebuilt.
     */
    private fun search(a: Activity, scr: FrameLayout) {
        val scroll = ScrollView(a)
        val col = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }

        // Search field
        val box = LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            background = HypePhone.rbg(0xFFF5F5F5.toInt(), 999f)
            setPadding(dp(12f), dp(2f), dp(12f), dp(2f))
        }
        box.addView(icon(a, "search", dp(16f), 0xFF000000.toInt()))
        val input = HypeEditText(a).apply {
            hint = "Mercado perto de mim"
            setHintTextColor(0xFF717171.toInt())
            setTextColor(0xFF000000.toInt())
            textSize = 12.5f
            background = null
            inputType = InputType.TYPE_CLASS_TEXT
            setSingleLine(true)
            // Restores the previous query. This runs before the text watcher is attached, so it
            // does not trigger a render by itself.
            setText(query)
            setPadding(dp(8f), dp(8f), 0, dp(8f))
        }
        // Width 0 with weight 1 lets the input fill whatever space the icon leaves.
        box.addView(input, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        col.addView(box, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            setMargins(pad(), dp(10f), pad(), dp(6f))
        })

        val results = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        // Clears the results and rebuilds them from the current query. An empty normalized query
        // shows the shortcut sections, and anything else shows the matching stores.
        fun render() {
            results.removeAllViews()
            val q = normalizeSearch(query)
            if (q.isEmpty()) {
                // Convenience / culinary shortcuts
                results.addView(section(a, "Conveniência"))
                results.addView(searchCircleRow(a, input, listOf(
                    Triple("Lanches", "burger", 0xFFF2A900.toInt()),
                    Triple("Mercados", "basket", 0xFFEA1D2C.toInt()),
                    Triple("Pizza", "plate", 0xFFEA1D2C.toInt()),
                    Triple("Bebidas", "cup", 0xFF16A085.toInt()),
                )))

                results.addView(section(a, "Culinárias"))
                results.addView(searchCircleRow(a, input, listOf(
                    Triple("Lanches", "burger", 0xFFF2A900.toInt()),
                    Triple("Pizza", "plate", 0xFFC0392B.toInt()),
                    Triple("Doces", "gift", 0xFFE84393.toInt()),
                    Triple("Saudável", "plate", 0xFF27AE60.toInt()),
                    Triple("Mercado", "basket", 0xFF1B8F5A.toInt()),
                )))

                results.addView(section(a, "Sugestões para você"))
                results.addView(hscroll(a, listOf(
                    banner(a, 0xFFEA1D2C.toInt(), "Melhores da região em Lanches", "Acima de 4,8 estrelas") { query = "Lanches"; input.setText(query) },
                    banner(a, 0xFF0F4C4C.toInt(), "Seu cuidado diário", "Água, lanches e mais") { query = "Mercado"; input.setText(query) },
                )))
            } else {
                // Keeps the order of stores. An empty result still gets a header naming the query.
                val matched = stores.filter { matchesSearch(it, q) }
                results.addView(section(a, if (matched.isEmpty()) "Nenhuma loja para \"$q\"" else "Lojas"))
                matched.forEach { results.addView(storeRow(a, it)) }
            }
        }
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, af: Int) {}
            override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) {}
            // A null Editable is treated as an empty query, which brings back the shortcut
            // sections.
            override fun afterTextChanged(s: Editable?) { query = s?.toString() ?: ""; render() }
        })
        // First draw. Later draws come only from the watcher.
        render()
        col.addView(results)

        scroll.addView(col); shell(a, scr, scroll)
    }

    /**
     * Each shortcut is a 60dp-wide column with a 50dp circle icon over a one-line label. Tapping
     * it writes the label into the input, and the watcher then runs the search.
     */
    private fun searchCircleRow(a: Activity, input: HypeEditText, items: List<Triple<String, String, Int>>): View = hscroll(a, items.map { (label, key, bg) ->
        LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
            addView(circleIcon(a, key, dp(50f), 0xFFF5F5F5.toInt(), bg),
                LinearLayout.LayoutParams(dp(50f), dp(50f)))
            addView(t(a, label, 8.5f, 0xFF3E3E3E.toInt()).apply {
                gravity = Gravity.CENTER; maxLines = 1; setPadding(0, dp(4f), 0, 0)
            })
            setOnClickListener { query = label; input.setText(label) }
            layoutParams = LinearLayout.LayoutParams(dp(60f), LinearLayout.LayoutParams.WRAP_CONTENT)
        }
    }, gap = dp(6f))

    /**
     * One tappable store line: photo, name, rating, category, ETA, and the delivery fee or a
     * closed notice.
     */
    private fun storeRow(a: Activity, st: Store): View {
        val row = LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(pad(), dp(8f), pad(), dp(8f))
        }
        // Store photo
        val photo = storePhoto(a, storePhotoKey(st)).apply {
            background = HypePhone.rbg(0xFFF5F5F5.toInt(), dp(7f).toFloat()); clipToOutline = true
        }
        row.addView(photo, LinearLayout.LayoutParams(dp(58f), dp(46f)))
        val text = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(10f), 0, dp(6f), 0)
        }
        text.addView(t(a, st.name, 12.5f, 0xFF000000.toInt(), bold = true))
        val line = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        line.addView(icon(a, "star", dp(10f), 0xFFF2A900.toInt()))
        line.addView(t(a, " ${st.rating} • ${st.category} • ${st.eta}", 9.5f, 0xFF717171.toInt()))
        text.addView(line)
        // The fee line turns green only when the store is open and its fee text is exactly
        // "Grátis". Otherwise it is grey.
        text.addView(t(a, if (st.open) "Entrega ${st.fee}" else "Fechado", 9.5f, if (st.open && st.fee == "Grátis") 0xFF1B8F5A.toInt() else 0xFF717171.toInt()))
        row.addView(text, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        row.addView(icon(a, "chevron_right", dp(16f), 0xFF717171.toInt()))
        // Hands the selected id to storePage through the shared storeId field before switching
        // pages.
        row.setOnClickListener { storeId = st.id; page("store") }
        return row
    }

    // ── store: store menu ─────────────────────────────────────────────
    private var storeId = 0
    /**
     * Tab label given to subHeader on the store page, so the back action knows where to return.
     */
    private var storeBackTab = "food"
    /**
     * LinkedHashMap keeps items in the order they were first added.
     */
    private val cart = LinkedHashMap<Int, Int>() // item -> qty
    /**
     * Id of the store whose items are in cart. Badges are shown only on that store's page.
     */
    private var cartStore = 0

    private fun storePage(a: Activity, scr: FrameLayout) {
        // An id that matches no store sends the user back to "home" without building anything.
        val st = stores.firstOrNull { it.id == storeId } ?: run { page("home"); return }
        // Records which store's page is on screen in cartBarFor.
        cartBarFor = st.id
        val scroll = ScrollView(a)
        val col = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        col.addView(subHeader(a, "Cardápio", storeBackTab))

        // Hero banner with the store photo
        val hero = FrameLayout(a).apply {
            // Diagonal gradient from the store colour to that colour blended toward black by 0.45.
            // It is visible wherever the photo does not cover the hero.
            background = GradientDrawable(GradientDrawable.Orientation.TL_BR,
                intArrayOf(st.color, blend(st.color, 0xFF000000.toInt(), 0.45f)))
        }
        hero.addView(storePhoto(a, storePhotoKey(st)), FrameLayout.LayoutParams(-1, -1))
        // A translucent black layer over the photo, under the heart button.
        hero.addView(View(a).apply { setBackgroundColor(0x22000000.toInt()) }, FrameLayout.LayoutParams(-1, -1))
        // Favorite heart button over the photo
        hero.addView(circleIcon(a, "heart", dp(30f), 0x66000000.toInt(), 0xFFFFFFFF.toInt(), 0.6f).apply {
            // Only shows a toast. No favourite state is stored.
            setOnClickListener { HypePhone.appToast("Loja favoritada") }
        }, FrameLayout.LayoutParams(dp(30f), dp(30f), Gravity.END or Gravity.TOP).apply {
            setMargins(0, dp(10f), pad(), 0)
        })
        col.addView(hero, LinearLayout.LayoutParams(-1, dp(90f)))

        // Store info row (initials circle + name + rating)
        val info = LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(pad(), dp(8f), pad(), dp(4f))
        }
        info.addView(initials(a, st, dp(46f)),
            LinearLayout.LayoutParams(dp(46f), dp(46f)))
        val infoText = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(10f), 0, 0, 0)
        }
        infoText.addView(t(a, st.name, 16f, 0xFF000000.toInt(), bold = true))
        val infoSub = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        infoSub.addView(icon(a, "star", dp(11f), 0xFFF2A900.toInt()))
        infoSub.addView(t(a, " ${st.rating} • ${st.category}", 10f, 0xFF717171.toInt()))
        infoText.addView(infoSub)
        info.addView(infoText, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        col.addView(info)

        // Timing + mode chips row
        val chips = LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(pad(), dp(4f), pad(), dp(8f))
        }
        chips.addView(icon(a, "clock", dp(12f), 0xFF717171.toInt()))
        chips.addView(t(a, " ${st.eta}   ", 10f, 0xFF717171.toInt()))
        chips.addView(icon(a, "car", dp(12f), 0xFF717171.toInt()))
        // Closed stores show "Fechado" in place of the fee, using the same green rule as the store
        // rows.
        chips.addView(t(a, " ${if (st.open) st.fee else "Fechado"}   ", 10f,
            if (st.open && st.fee == "Grátis") 0xFF1B8F5A.toInt() else 0xFF717171.toInt()))
        chips.addView(icon(a, "bag", dp(12f), 0xFF717171.toInt()))
        chips.addView(t(a, " Retire no drone", 10f, 0xFF717171.toInt()))
        col.addView(chips)

        col.addView(View(a).apply { setBackgroundColor(0xFFF5F5F5.toInt()) },
            LinearLayout.LayoutParams(-1, dp(6f)))
        col.addView(section(a, if (st.open) "Cardápio" else "Loja fechada"))
        // Closed stores still list their products below the notice, and tapping a row still calls
        // addToCart.
        if (!st.open) {
            col.addView(t(a, "Esta loja ainda não faz entregas. Volte mais tarde.", 11f, 0xFF717171.toInt()).apply {
                setPadding(pad(), 0, pad(), dp(16f))
            })
        }
        st.products.forEach { pr ->
            // List row: info left, image card right with a + button overlay
            val row = LinearLayout(a).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                setPadding(pad(), dp(10f), pad(), dp(10f))
            }
            val info = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
            info.addView(t(a, pr.name, 13f, 0xFF000000.toInt(), bold = true))
            info.addView(t(a, pr.desc, 10f, 0xFF717171.toInt()).apply {
                maxLines = 2; setPadding(0, dp(2f), 0, dp(4f))
            })
            // Uses the derived delivery price. For example, a counter price of 10 with no
            // deliveryPrices entry displays money(40).
            info.addView(t(a, money(pr.price), 12f, 0xFF3E3E3E.toInt(), bold = true))
            row.addView(info, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))

            val imgWrap = FrameLayout(a).apply {
                background = HypePhone.rbg(0xFFF5F5F5.toInt(), 8f)
            }
            imgWrap.addView(productImage(a, pr, dp(40f)),
                FrameLayout.LayoutParams(dp(44f), dp(44f), Gravity.CENTER))
            imgWrap.addView(circleIcon(a, "plus", dp(22f), 0xFFEA1D2C.toInt(), 0xFFFFFFFF.toInt(), 0.55f),
                FrameLayout.LayoutParams(dp(22f), dp(22f), Gravity.BOTTOM or Gravity.END).apply {
                    setMargins(0, 0, dp(4f), dp(4f))
                })
            row.addView(imgWrap, LinearLayout.LayoutParams(dp(64f), dp(64f)))
            // Qty badge if in cart
            val q = cart[pr.item] ?: 0
            // Requiring cartStore to equal this store keeps a quantity left over from another
            // store's cart off this page.
            if (q > 0 && cartStore == st.id) {
                val b = t(a, q.toString(), 10f, 0xFFFFFFFF.toInt(), bold = true).apply {
                    gravity = Gravity.CENTER; background = HypePhone.rbg(0xFFEA1D2C.toInt(), 999f)
                }
                imgWrap.addView(b, FrameLayout.LayoutParams(dp(20f), dp(20f), Gravity.TOP or Gravity.END))
            }
            // The whole row is the tap target, so the plus icon works through the row's listener.
            row.setOnClickListener { addToCart(a, st, pr) }
            col.addView(row)
            // A 1px divider inset by the page padding on both sides.
            col.addView(View(a).apply { setBackgroundColor(0xFFEBEBEB.toInt()) },
                LinearLayout.LayoutParams(-1, 1).apply { setMargins(pad(), 0, pad(), 0) })
        }
        col.addView(View(a), LinearLayout.LayoutParams(1, dp(16f)))
        // Scroll position is restored per store with the key "store:<id>", after the view is
        // mounted by shell.
        scroll.addView(col); shell(a, scr, scroll); restoreScroll(scroll, "store:${st.id}")
    }

    // ── Carrinho ──
    private var cartBarFor = 0
}
