/*
 * Draws the ID-swap card into a shop column and keeps the state a swap needs across redraws: the
 * typed number, the last quote, the last finished swap and the account this state belongs to.
 * askNumber reads a number, sends request 77 and redraws. accept takes the reply and stores the
 * quote only if it matches the typed number, or records the new id when a swap is done. render
 * rebuilds the card from this state on every call, and result adds the quote row whose button
 * opens confirm, which sends request 78. Because the state lives in object fields it survives
 * redraws, and it is cleared when the account changes.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import java.text.NumberFormat
import java.util.Locale
import org.json.JSONObject

// ID swap card of the shop: lookup of a wanted number, price table and confirmation.
object HypeF1Passport {

    private val ui: HypeF1Frame get() = HypeF1Frame
    /**
     * The `!!` throws if no activity is set, so every view-building path here must run only while
     * one exists.
     */
    private val a: Activity get() = HypeServices.activity!!

    /**
     * Once set, it is always within 0..999999, because askNumber rejects anything else.
     */
    private var typed = -1                  // -1 = no number typed
    private var quote: JSONObject? = null
    /**
     * At -1 no success line is shown; accept sets it from passportDone, and askNumber clears it.
     */
    private var done = -1                   // last successful swap (new id)
    /**
     * render compares this with the data's account and resets everything when they differ.
     */
    private var account = 0

    private const val GREEN = 0xFF34D399.toInt()
    private const val RED = 0xFFE5534B.toInt()

    /**
     * Tiers pair a label with a price; a price of 0 renders as "Indisponível" instead of a coin
     * amount.
     */
    private val table = listOf(
        "ID 0" to 0, "1 a 10" to 100_000, "11 a 50" to 60_000,
        "51 a 100" to 50_000, "101 a 500" to 40_000, "501 a 1000" to 30_000,
        "Acima de 1000" to 5_000)

    /**
     * This also zeroes account, so render stores the new account right after calling it.
     */
    fun reset() { typed = -1; quote = null; done = -1; account = 0 }

    // Returns true when the message carried a passport quote/done.
    fun accept(json: JSONObject): Boolean {
        // Returning false leaves messages without either key to other handlers.
        if (!json.has("passportQuote") && !json.has("passportDone")) return false
        // With no local data, the message still counts as handled but changes nothing.
        val my = HypeServices.data ?: return true
        // Replies for another account are consumed without touching any state.
        if (json.optString("accountUUID") != my.optString("accountUUID")) return true
        // Coins are overwritten, and become 0 if the reply lacks them; passport keeps its old
        // value when the reply has none.
        my.put("coins", json.optLong("coins"))
            .put("passport", json.optInt("passport", my.optInt("passport")))
        json.optJSONObject("passportQuote")?.let {
            // Drops stale quotes: if the user typed 42 and then 50 before the reply for 42
            // arrived, that reply no longer matches and is ignored.
            if (it.optInt("number") == typed) quote = it
        }
        json.optJSONObject("passportDone")?.let {
            // typed is cleared so the search field shows the placeholder again next to the success
            // line.
            done = it.optInt("number"); quote = null; typed = -1
        }
        // It redraws only when page 17 is showing; other pages pick up the new state on their next
        // render.
        if (my.optInt("page") == 17) HypeF1.render()
        return true
    }

    fun render(column: LinearLayout, data: JSONObject) {
        // Nothing is drawn unless the data marks the ID shop as active.
        if (!data.optBoolean("idShop")) return
        if (data.optInt("account") != account) { reset(); account = data.optInt("account") }
        // When there is no passport field, the account number is shown as the current ID.
        val currentId = data.optInt("passport", data.optInt("account"))

        val box = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            background = ui.background(0xFF141414.toInt(), 6, 0xFF292929.toInt())
            setPadding(ui.px(22), ui.px(20), ui.px(22), ui.px(20))
        }
        val headerRow = LinearLayout(a).apply { gravity = Gravity.CENTER_VERTICAL }
        headerRow.addView(HypeF1ShopStyle.icon("passport", 26, 0xFFDB0202.toInt()),
            LinearLayout.LayoutParams(ui.px(26), ui.px(26)).apply { rightMargin = ui.px(14) })
        val labels = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        labels.addView(ui.text("Troca de ID", 21.75f, bold = true))
        labels.addView(ui.text("Escolha qualquer número que ninguém esteja usando. O ID antigo fica reservado por 7 dias.", 13.5f, Color.GRAY).apply { maxLines = 2 },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.px(4) })
        headerRow.addView(labels, LinearLayout.LayoutParams(0, -2, 1f))
        val idStack = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.END }
        idStack.addView(ui.text("SEU ID", 11.5f, Color.GRAY, true).apply { gravity = Gravity.END })
        idStack.addView(ui.text("#$currentId", 26f, Color.WHITE, true).apply { gravity = Gravity.END })
        headerRow.addView(idStack, LinearLayout.LayoutParams(-2, -2).apply { leftMargin = ui.px(18) })
        box.addView(headerRow)

        if (done >= 0) box.addView(ui.text("Pronto! Seu ID agora é #$done.", 15f, GREEN, true),
            LinearLayout.LayoutParams(-1, ui.px(36)).apply { topMargin = ui.px(14) })

        val searchRow = LinearLayout(a).apply { gravity = Gravity.CENTER_VERTICAL }
        // This shows the typed number in white and bold, or the grey placeholder while typed is
        // -1.
        searchRow.addView(ui.text(if (typed >= 0) "#$typed" else "Digite o ID desejado",
            16f, if (typed >= 0) Color.WHITE else 0xFF555555.toInt(), typed >= 0).apply {
            background = ui.background(0xFF0A0A0A.toInt(), 5, 0xFF292929.toInt())
            setPadding(ui.px(16), 0, ui.px(16), 0)
            isFocusable = true
            contentDescription = "ID desejado"
            setOnClickListener { askNumber() }
        }, LinearLayout.LayoutParams(0, ui.px(46), 1f).apply { rightMargin = ui.px(10) })
        searchRow.addView(ui.button("Consultar") {
            // This re-sends the quote request for the typed number, or opens the input when
            // nothing is typed yet.
            if (typed >= 0) HypeServices.send(77, typed) else askNumber()
        }, LinearLayout.LayoutParams(ui.px(150), ui.px(46)))
        box.addView(searchRow, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.px(16) })

        // The match is checked again here, so a quote is never shown beside a different typed
        // number.
        quote?.let { if (it.optInt("number") == typed) result(box, it, currentId) }

        box.addView(ui.text("Preços", 13.5f, Color.GRAY, true),
            LinearLayout.LayoutParams(-1, ui.px(30)).apply { topMargin = ui.px(16) })
        // The seven tiers split into one row of four and one row of three.
        for (rowItems in table.chunked(4)) {
            val row = LinearLayout(a)
            rowItems.forEach { (range, price) ->
                row.addView(LinearLayout(a).apply {
                    orientation = LinearLayout.VERTICAL
                    background = ui.background(0xFF0A0A0A.toInt(), 5, 0xFF1F1F1F.toInt())
                    setPadding(ui.px(12), ui.px(9), ui.px(12), ui.px(9))
                    addView(ui.text(range, 12.5f, Color.GRAY))
                    // amount groups digits with pt-BR separators, so 100000 becomes "100.000".
                    addView(if (price > 0) ui.coinLabel("", amount(price.toLong()), 13.5f)
                        else ui.text("Indisponível", 13.5f, Color.GRAY),
                        LinearLayout.LayoutParams(-2, -2).apply { topMargin = ui.px(4) })
                }, LinearLayout.LayoutParams(0, -2, 1f).apply { rightMargin = ui.px(8) })
            }
            // Spacers of equal weight fill a short row, so its cells stay the same width as those
            // in full rows.
            repeat(4 - rowItems.size) { row.addView(Space(a), LinearLayout.LayoutParams(0, 1, 1f).apply { rightMargin = ui.px(8) }) }
            box.addView(row, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = ui.px(8) })
        }
        column.addView(box, LinearLayout.LayoutParams(-1, -2).apply {
            topMargin = ui.px(12); bottomMargin = ui.px(6)
        })
    }

    /**
     * Builds the quote row from number, price, availability and an optional reason, all read with
     * defaults if missing.
     */
    private fun result(box: LinearLayout, q: JSONObject, currentId: Int) {
        val number = q.optInt("number"); val price = q.optLong("price"); val reason = q.optString("reason")
        val row = LinearLayout(a).apply {
            gravity = Gravity.CENTER_VERTICAL
            background = ui.background(0xFF0A0A0A.toInt(), 5, 0xFF1F1F1F.toInt())
            setPadding(ui.px(16), ui.px(12), ui.px(16), ui.px(12))
        }
        val texts = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        val available = q.optBoolean("available")
        texts.addView(ui.text("ID #$number ${if (available) "disponível" else "indisponível"}",
            15.5f, if (available) GREEN else RED, true))
        if (reason.isNotEmpty()) texts.addView(ui.text(reason, 13f, Color.GRAY).apply { maxLines = 2 },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.px(3) })
        row.addView(texts, LinearLayout.LayoutParams(0, -2, 1f))
        // The buy button appears only when the ID is available, the price is positive and there is
        // no reason; with a reason, only the price is shown; an unavailable ID shows no price.
        if (available && price > 0 && reason.isEmpty())
            row.addView(ui.priceButton("Trocar por", amount(price)) { confirm(number, price, currentId) },
                LinearLayout.LayoutParams(ui.px(230), ui.px(46)).apply { leftMargin = ui.px(12) })
        else if (available && price > 0)
            row.addView(ui.coinLabel("", amount(price), 14.5f),
                LinearLayout.LayoutParams(-2, -2).apply { leftMargin = ui.px(12) })
        box.addView(row, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.px(12) })
    }

    private fun askNumber() {
        // The field is pre-filled with the typed number when there is one.
        HypeTextInput.openNumeric(a, "ID desejado (0 a 999999)",
            if (typed >= 0) typed.toString() else "", 6) { value ->
            val n = value.trim().toIntOrNull()
            // Text that isn't a number, or is out of range such as "-5" or "1000000", shows a
            // status message and keeps the old state.
            if (n == null || n !in 0..999_999) { HypeServices.status?.text = "Digite um número de 0 a 999999."; return@openNumeric }
            // The old quote and success line are cleared so they never show beside the new number.
            typed = n; quote = null; done = -1
            HypeServices.send(77, n)
            HypeF1.render()
        }
    }

    // Checkout-style confirmation showing the exact swap and its price.
    private fun confirm(target: Int, price: Long, currentId: Int) {
        // Without a root view or data, the dialog is not opened and no feedback is shown.
        val root = HypeServices.root ?: return
        val my = HypeServices.data ?: return
        // The account is captured when the dialog opens, so the confirm tap can check it has not
        // changed.
        val account = my.optInt("account")
        HypeF1ShopDialogs.show(root, "Confirmar troca de ID", "Revise antes de confirmar", 464, 620) { body, footer, close ->
            val swap = LinearLayout(a).apply {
                gravity = Gravity.CENTER
                background = ui.background(0xFF0A0A0A.toInt(), 12, 0xFF1A1A1A.toInt())
                setPadding(ui.px(16), ui.px(18), ui.px(16), ui.px(18))
                addView(ui.text("#$currentId", 24f, Color.GRAY, true))
                addView(ui.text("  →  ", 22f, Color.GRAY, true))
                addView(ui.text("#$target", 28f, 0xFFDB0202.toInt(), true))
            }
            body.addView(swap, LinearLayout.LayoutParams(-1, -2))
            body.addView(ui.text("O ID novo aparece na hora para todos. O #$currentId fica reservado para você por 7 dias e depois pode ser comprado por outra pessoa.", 13f, Color.GRAY).apply { maxLines = 4 },
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.px(14) })

            val totalRow = LinearLayout(a).apply { gravity = Gravity.CENTER_VERTICAL }
            totalRow.addView(ui.text("Total", 15f, Color.WHITE, true), LinearLayout.LayoutParams(0, -2, 1f))
            totalRow.addView(ui.coinLabel("", amount(price), 20f))
            body.addView(totalRow, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.px(16) })

            footer.addView(ui.button("Cancelar", close), LinearLayout.LayoutParams(ui.px(120), ui.px(46)).apply { rightMargin = ui.px(12) })
            // lateinit lets the click listener refer to the button it belongs to.
            lateinit var confirmButton: TextView
            // setOnClickListener below replaces whatever listener this empty handler would set, so
            // only that one acts.
            confirmButton = ui.button("Confirmar troca") {}
            confirmButton.setTextColor(Color.WHITE)
            confirmButton.background = ui.background(0xFFDB0202.toInt(), 5)
            confirmButton.setOnClickListener {
                val current = HypeServices.data ?: return@setOnClickListener
                // Taps are ignored while a request is pending or after the account has changed
                // since the dialog opened.
                if (HypeServices.waiting || current.optInt("account") != account) return@setOnClickListener
                // The button is disabled before closing, so a second tap cannot send the swap
                // twice.
                confirmButton.isEnabled = false
                close()
                // The quoted price goes with the target as text, exactly as it was shown in the
                // total.
                HypeServices.send(78, target, price.toString())
            }
            footer.addView(confirmButton, LinearLayout.LayoutParams(ui.px(220), ui.px(46)))
        }
    }

    /**
     * A new pt-BR integer formatter is built on each call, so it drops decimals and groups
     * thousands.
     */
    private fun amount(value: Long): String = NumberFormat.getIntegerInstance(Locale("pt", "BR")).format(value)
}
