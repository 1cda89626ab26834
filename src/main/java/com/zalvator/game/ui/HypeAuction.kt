/*
 * Checks incoming auction payloads and builds the auction screen inside the HypeServices work
 * panel from the current HypeServices data. valid accepts only three view types, each with its own
 * field bounds, and rejects anything else. render sends auctionBuy views to HypeAuctionBuyPanel
 * (unless buyPanel is true) and auctionList views to HypeAuctionListPanel, and otherwise builds a
 * scrolling stack: a payout notice, or a vehicle card followed by price, details and an action
 * button. Button actions report back through s.send, and input errors are shown in s.status.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.math.BigDecimal
import java.math.BigInteger
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

object HypeAuction {
    /**
     * One to eighteen ASCII digits, so any match fits in a Long; used for prices, payout amounts
     * and typed input.
     */
    private val digits = Regex("[0-9]{1,18}")
    /**
     * Fields that are missing fail each check because opt getters return 0 or an empty string. For
     * auctionPayouts a missing rows array gives false, an empty array passes, and more than 20
     * rows or any row without a positive id and digit-only amount fails the whole payload.
     */
    fun valid(json: JSONObject): Boolean = when (json.optString("view")) {
        "auctionBuy" -> json.optInt("id") > 0 && json.optInt("slot") in 1..52 && json.optString("price").matches(digits)
        "auctionList" -> json.optInt("slot") in 1..52 && json.optInt("owned") > 0 && json.optInt("reference") > 0 &&
            json.optInt("minimum") > 0 && json.optInt("hourly") == 100 && json.optString("plate").length <= 16
        "auctionPayouts" -> json.optJSONArray("rows")?.let { rows ->
            rows.length() <= 20 && (0 until rows.length()).all { index -> rows.optJSONObject(index)?.let { row -> row.optInt("id") > 0 && row.optString("amount").matches(digits) } == true }
        } ?: false
        else -> false
    }

    /**
     * Does nothing if there is no activity or no data. buyPanel set to true makes an auctionBuy
     * view fall through to the inline layout below instead of being delegated.
     */
    fun render(buyPanel: Boolean = false) {
        val s = HypeServices
        val activity = s.activity ?: return
        val json = s.data ?: return
        if (json.optString("view") == "auctionBuy" && !buyPanel) return HypeAuctionBuyPanel.render(json)
        if (json.optString("view") == "auctionList") return HypeAuctionListPanel.render(json)
        val root = s.workPanel("", true)
        val scroll = ScrollView(activity).apply { isFillViewport = true; isVerticalScrollBarEnabled = false }
        val stack = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        scroll.addView(stack)
        // Margins are fractions passed to s.px, so spacing scales with the screen.
        root.addView(scroll, FrameLayout.LayoutParams(-1, -1).apply { setMargins(s.px(.026f), s.px(.087f), s.px(.026f), s.px(.066f)) })
        // The payout view shows only two labels and returns before the vehicle card and the shared
        // footer.
        if (json.optString("view") == "auctionPayouts") {
            stack.addView(s.label("Pagamento automático", .032f, 0xFFF2F3F4.toInt(), true))
            stack.addView(s.label("O valor das vendas é creditado automaticamente no banco. A confirmação chega pelo e-mail do jogo.", .019f, 0xFFADB3B8.toInt()).apply { layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = s.px(.022f) } })
            return
        }
        val buying = json.optString("view") == "auctionList"
        val vehicle = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL; background = s.outline(); setPadding(s.px(.014f), s.px(.014f), s.px(.014f), s.px(.014f)) }
        vehicle.addView(ImageView(activity).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER; setImageBitmap(HypeVehicleArt.picture(json.optInt("model"), activity)); contentDescription = "Veículo anunciado"
        }, LinearLayout.LayoutParams(s.px(.240f), s.px(.160f)))
        val details = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(s.px(.022f), 0, 0, 0) }
        // Pads the slot to two digits, so slot 7 shows as "VAGA 07".
        details.addView(s.label("VAGA ${json.optInt("slot").toString().padStart(2, '0')}", .015f, 0xFFADB3B8.toInt(), true))
        details.addView(s.label(if (buying) "Seu próximo negócio" else "Um novo destino", .032f, 0xFFF2F3F4.toInt(), true))
        // The plate is added after a separator only when it is not blank.
        details.addView(s.label("Registro #${json.optInt("owned")}${json.optString("plate").takeIf(String::isNotBlank)?.let { " · " + it } ?: ""}", .015f, 0xFFADB3B8.toInt()))
        vehicle.addView(details, LinearLayout.LayoutParams(0, -2, 1f))
        stack.addView(vehicle, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = s.px(.023f) })
        if (buying) {
            stack.addView(s.label("VALOR DO ANÚNCIO", .014f, 0xFFADB3B8.toInt(), true))
            stack.addView(s.label("Concessionária: ${s.money(json.optLong("reference"))}  ·  Mínimo: ${s.money(json.optLong("minimum"))}", .016f, 0xFFF2F3F4.toInt()).apply { layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = s.px(.008f); bottomMargin = s.px(.012f) } })
            val price = HypeEditText(activity).apply {
                inputType = InputType.TYPE_CLASS_NUMBER; isSingleLine = true; filters = arrayOf(InputFilter.LengthFilter(65)); hint = "Digite o preço em reais"; setTextColor(0xFFF2F3F4.toInt()); setHintTextColor(0xFFADB3B8.toInt()); textSize = 18f; background = s.outline(); setPadding(s.px(.016f), s.px(.012f), s.px(.016f), s.px(.012f))
            }
            stack.addView(price, LinearLayout.LayoutParams(-1, s.px(.058f)))
            stack.addView(s.label("DURAÇÃO DO ANÚNCIO (HORAS)", .014f, 0xFFADB3B8.toInt(), true).apply { layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = s.px(.022f); bottomMargin = s.px(.012f) } })
            // Holds the selected duration in hours; it starts at 4 to match the button that is
            // highlighted first and is sent with the listing.
            var exequatur = 4
            val multiplierRow = LinearLayout(activity)
            val fee = s.label("Taxa de exposição: ${s.money(400L)}", .019f, 0xFFF2F3F4.toInt(), true)
            val multiplierButtons = mutableListOf<TextView>()
            listOf(4, 6, 8, 10, 12, 24).forEach { multiplier ->
                val button = s.button(multiplier.toString()) { exequatur = multiplier; multiplierButtons.forEachIndexed { index, btn -> btn.background = s.outline(listOf(4, 6, 8, 10, 12, 24)[index] == multiplier) }; fee.text = "Taxa de exposição: ${s.money(multiplier * 100L)}" }
                button.background = s.outline(multiplier == 4)
                multiplierButtons += button
                multiplierRow.addView(button, LinearLayout.LayoutParams(0, s.px(.046f), 1f).apply { rightMargin = s.px(.006f) })
            }
            stack.addView(multiplierRow)
            stack.addView(fee, LinearLayout.LayoutParams(-1, -2).apply { topMargin = s.px(.015f) })
            stack.addView(s.label("O veículo permanece nesta vaga até a venda ou o fim do prazo. A taxa é cobrada ao anunciar.", .015f, 0xFFADB3B8.toInt()).apply { layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = s.px(.010f); bottomMargin = s.px(.018f) } })
            stack.addView(s.buttonPrimary("ANUNCIAR VEÍCULO") {
                val value = price.text.toString().trim().trimStart('0')
                // Leading zeros are stripped first, so "0050" becomes "50" and an all-zero entry
                // becomes empty and fails the regex. The BigInteger compare is wrapped so that any
                // parse failure counts as rejected rather than throwing.
                if (value.matches(digits) && runCatching { BigInteger(value) >= BigInteger.valueOf(json.optLong("minimum")) }.getOrDefault(false)) s.send(2, exequatur, value) else s.status?.text = "Informe um preço de pelo menos 10% do valor da concessionária."
            }, LinearLayout.LayoutParams(-1, s.px(.055f)))
        } else {
            // The price string is formatted as pt-BR currency, and an unparseable value shows as
            // an empty label.
            stack.addView(s.label(price(json.optString("price")), .038f, 0xFFF2F3F4.toInt(), true))
            // Tuning entries: category id mapped to its list of part ids
            val tuning = json.optString("tuning").split(*charArrayOf(';')).mapNotNull { entry -> entry.split(*charArrayOf(':'), limit = 2).takeIf { it.size == 2 }?.let { value -> value.first().toIntOrNull()?.let { it to value[1].split(',').map { id -> id.toIntOrNull() ?: 0 } } } }.toMap()
            detailRow(activity, s, stack, "Vendedor", json.optString("sellerName").takeIf(String::isNotBlank)?.replace('_', ' ') ?: "")
            detailRow(activity, s, stack, "Valor na concessionária", json.optLong("reference").takeIf { it > 0 }?.let(s::money) ?: "")
            // Takes the first id under key 26 and clamps it to 0..4, so 7 shows "Stage 4" and a
            // missing key shows "Original".
            val engineStage = tuning[26]?.firstOrNull()?.coerceIn(0, 4) ?: 0
            detailRow(activity, s, stack, "Motor", if (engineStage == 0) "Original" else "Stage $engineStage")
            // The native result is parsed as JSON; a parse error, a missing speed, or a non-finite
            // or non-positive speed all leave the row blank.
            val speed = runCatching { JSONObject(BigMapBridge.nativeVehiclePerformance(json.optInt("model"))) }.getOrNull()?.optDouble("speed")?.takeIf { it.isFinite() && it > 0 }?.let { String.format(Locale.forLanguageTag("pt-BR"), "%.0f km/h", it) } ?: ""
            detailRow(activity, s, stack, "Velocidade de referência (original)", speed)
            detailRow(activity, s, stack, "Modificações", "${tuning.size} categorias")
            // expires is in seconds and Date expects milliseconds, so the value is multiplied by
            // 1000; the row is omitted when it is zero or missing.
            json.optLong("expires").takeIf { it > 0 }?.let { detailRow(activity, s, stack, "Expira em", SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.forLanguageTag("pt-BR")).format(Date(it * 1000))) }
            json.optLong("fines").takeIf { it > 0 }?.let { stack.addView(s.label("Multas pendentes: ${s.money(it)}. A compra fica disponível após a regularização.", .016f, 0xFFC93D3D.toInt())) }
            stack.addView(s.label("Pagamento em dinheiro em mãos. Após a compra, retire o veículo na sua garagem.", .017f, 0xFFADB3B8.toInt()).apply { layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = s.px(.012f); bottomMargin = s.px(.022f) } })
            // The button is disabled for the seller's own listing or when fines are pending, and
            // it is dimmed to match.
            stack.addView(s.buttonPrimary(if (json.optBoolean("mine")) "SEU ANÚNCIO" else "COMPRAR VEÍCULO") { s.send(3, json.optInt("id")) }.apply { isEnabled = !json.optBoolean("mine") && json.optLong("fines") == 0L; alpha = if (isEnabled) 1f else .55f }, LinearLayout.LayoutParams(-1, s.px(.056f)))
        }
        // Added after both the listing and purchase branches, but not in the payout view, which
        // returned earlier.
        stack.addView(s.label("Venda confirmada: crédito automático no banco e aviso no e-mail do jogo.", .015f, 0xFFADB3B8.toInt()).apply { layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = s.px(.018f) } })
    }
    /**
     * Returns an empty string rather than throwing when value is not a valid decimal.
     */
    private fun price(value: String) = runCatching { NumberFormat.getCurrencyInstance(Locale.forLanguageTag("pt-BR")).format(BigDecimal(value)) }.getOrDefault("")
    /**
     * Adds one row with the label stretched on the left and the value at its natural width on the
     * right.
     */
    private fun detailRow(activity: Activity, s: HypeServices, parent: LinearLayout, label: String, value: String) {
        parent.addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL; setPadding(0, s.px(.007f), 0, s.px(.007f))
            addView(s.label(label, .016f, 0xFFADB3B8.toInt()), LinearLayout.LayoutParams(0, -2, 1f))
            addView(s.label(value, .016f, 0xFFF2F3F4.toInt(), true), LinearLayout.LayoutParams(-2, -2))
        })
    }
}
