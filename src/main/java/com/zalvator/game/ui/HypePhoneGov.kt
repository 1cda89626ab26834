/*
 * Drives the phone's GOV portal page: it shows the player's licenses, vehicles, fines, impound
 * fees and jail bail, and sends payment requests. Data arrives only through onPush, which stores
 * the server payloads in fields and then calls render. render hands build to
 * HypePhone.openPageFresh, and build picks a page method from the page field, so every page is
 * drawn again from the fields each time. Payments set paying, call PhoneBridge.phoneAction and
 * wait for govPaid, govBailPaid or govError before paying is cleared. A false return from
 * phoneAction clears paying at once.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/** GOV portal page of the phone; data and payments are confirmed by the server. */
internal object HypePhoneGov {
    private const val NAVY = 0xFF0A2046.toInt()
    private const val BLUE = 0xFF1954A2.toInt()
    private const val RED = 0xFFC93D3D.toInt()
    private const val BG = 0xFFF2F3F5.toInt()
    /** Vehicle fine ids above this value are impound fees. */
    private const val IMPOUND_BASE = 900000000

    /**
     * True between open and onLeave or resetAccount; render and onPush draw only when this is set
     * and HypePhone.isShowing() is also true.
     */
    private var visible = false
    /**
     * One of "home", "vehicles", "vehicle", "licenses" or "fines"; build ignores any other value
     * and leaves the body empty.
     */
    private var page = "home"
    /**
     * Last govState payload; null means no answer yet, and build then shows the waiting card
     * instead of any page.
     */
    private var state: JSONObject? = null
    /**
     * Last govFines item list; null means the list has not arrived, while a payload without items
     * gives an empty array.
     */
    private var fines: JSONArray? = null
    /**
     * Id of the vehicle chosen on the list; navigate changes it only when given a positive id.
     */
    private var vehicle = 0
    /**
     * Vehicle filter for the fines page, where 0 means all vehicles; vehicle() sets it and going
     * home clears it.
     */
    private var fineVehicle = 0
    /**
     * Matches a fine's "src" field: 1 lists driver fines and 2 lists vehicle fines.
     */
    private var fineSource = 1
    /**
     * Set while a payment waits for the server; every pay button checks it, so a second request is
     * not sent meanwhile.
     */
    private var paying = false
    /**
     * Time in milliseconds of the last sync, used by build to decide when to offer a retry.
     */
    private var requestAt = 0L
    private var lastError: String? = null
    /**
     * When lastError was set; open drops the error once it is older than five minutes.
     */
    private var lastErrorAt = 0L
    private var bail: JSONObject? = null
    /**
     * First tap on the bail button only sets this, and the request goes out on the second tap.
     */
    private var confirmBail = false

    /** A payment targeting an impounded vehicle, not a driver traffic record. */
    private fun isImpound(item: JSONObject): Boolean =
        item.optInt("impound") == 1 || (item.optInt("src") == 2 && item.optInt("id") > IMPOUND_BASE)

    /**
     * Returns the first unpaid impound fee whose "vehicle" field equals vehicleId, or null when
     * fines has not arrived or has no match.
     */
    private fun impoundFine(vehicleId: Int): JSONObject? = fines?.let { list -> (0 until list.length()).mapNotNull { list.optJSONObject(it) }.firstOrNull { isImpound(it) && it.optInt("paid") == 0 && it.optInt("vehicle") == vehicleId } }

    /**
     * True when any unpaid impound fee exists for any vehicle; home uses it to flag the Infrações
     * card.
     */
    private fun anyImpoundFine(): Boolean { val list = fines ?: return false; return (0 until list.length()).mapNotNull { list.optJSONObject(it) }.any { isImpound(it) && it.optInt("paid") == 0 } }

    /**
     * Looks the id up in the state's vehicle list; a missing vehicle or blank plate gives "Veículo
     * #" plus the id, for example "Veículo #42".
     */
    private fun plateOf(vehicleId: Int): String {
        val owned = state?.optJSONArray("vehicles") ?: JSONArray()
        return (0 until owned.length()).mapNotNull { owned.optJSONObject(it) }.firstOrNull { it.optInt("id") == vehicleId }?.optString("plate").orEmpty().ifBlank { "Veículo #$vehicleId" }
    }

    private fun dpToPx(v: Int): Int = HypePhone.dpx(v)
    private fun box(color: Int, radius: Int = 13) = GradientDrawable().apply { setColor(color); cornerRadius = dpToPx(radius).toFloat() }
    private fun text(a: Activity, value: String, size: Int = 15, color: Int = 0xFF000000.toInt(), bold: Boolean = false) = TextView(a).apply { text = value; setTextColor(color); setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPx(size).toFloat()); includeFontPadding = false; typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT }
    /**
     * Takes epoch seconds and multiplies them by 1000 for Date; zero or a negative value prints a
     * dash instead of a date.
     */
    private fun date(epoch: Long): String = if (epoch <= 0L) "—" else SimpleDateFormat("dd/MM/yyyy", Locale("pt", "BR")).format(Date(epoch * 1000L))
    /**
     * Uses Brazilian grouping, so 1500 becomes "R$ 1.500"; the value is a whole number with no
     * cents.
     */
    private fun money(value: Int): String = "R$ " + String.format(Locale("pt", "BR"), "%,d", value)

    /**
     * Clears every field, including lastError whatever its age, so nothing from the previous
     * account survives.
     */
    fun resetAccount() { visible = false; state = null; fines = null; page = "home"; vehicle = 0; fineVehicle = 0; fineSource = 1; paying = false; requestAt = 0L; bail = null; confirmBail = false; lastError = null; lastErrorAt = 0L }
    /**
     * Clears paying as well, so a request left unanswered does not lock the buttons when the page
     * opens again.
     */
    fun onLeave() { visible = false; paying = false }

    /**
     * Clears state and fines so the waiting card shows until fresh pushes arrive, while a recent
     * error is kept for up to five minutes.
     */
    fun open() {
        visible = true; page = "home"; state = null; fines = null; paying = false; fineVehicle = 0
        if (System.currentTimeMillis() - lastErrorAt > 300_000L) lastError = null
        bail = null; confirmBail = false; sync(); render()
    }

    /**
     * Records the request time before calling the bridge; only onPush fills state and fines, not
     * this call.
     */
    private fun sync() { requestAt = System.currentTimeMillis(); PhoneBridge.phoneAction(7, 1, 0, "", "") }
    /**
     * Each action updates its field first and the page is redrawn at the end; govError shows a
     * toast only when the page isn't on screen, because the visible page shows the error as a
     * banner.
     */
    fun onPush(action: String, payload: JSONObject) {
        when (action) {
            "govError" -> { paying = false; lastError = payload.optString("msg").ifBlank { "GOV indisponível" }; lastErrorAt = System.currentTimeMillis(); if (!visible || !HypePhone.isShowing()) HypePhone.appToast(lastError.orEmpty()) }
            "govState" -> state = payload
            "govFines" -> fines = payload.optJSONArray("items") ?: JSONArray()
            "govPaid" -> { paying = false; lastError = null; HypePhone.appToast(if (isImpound(payload)) if (payload.optInt("amount") > 0) "Taxa paga: ${money(payload.optInt("amount"))}. Veículo liberado, retire na garagem." else "Veículo liberado. Retire na garagem." else "Multa paga: ${money(payload.optInt("amount"))}"); sync() }
            "govBail" -> { bail = payload; confirmBail = false }
            "govBailPaid" -> { paying = false; confirmBail = false; lastError = null; HypePhone.appToast("Fiança paga. Você foi liberado."); sync() }
        }
        // Pushes can arrive while the page is hidden; the fields still update and are drawn on the
        // next open or render.
        if (visible && HypePhone.isShowing()) render()
    }

    private fun navigate(to: String, selected: Int = 0) {
        // Going home clears fineVehicle, so a later visit to Infrações lists all vehicles again.
        page = to; if (selected > 0) vehicle = selected; if (to == "home") fineVehicle = 0; render()
    }

    private fun render() {
        // Does nothing while the page is hidden, so callers may call it after any change without
        // checking.
        if (visible && HypePhone.isShowing()) HypePhone.openPageFresh(::build, NAVY to BG)
    }

    private fun section(a: Activity, col: LinearLayout, title: String) {
        col.addView(text(a, title, 17, NAVY, true),
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dpToPx(19); bottomMargin = dpToPx(9) })
    }

    /**
     * The whole row becomes clickable and gets a chevron only when action is given; without one
     * the card only shows information.
     */
    private fun card(a: Activity, col: LinearLayout, title: String, detail: String, alert: String? = null, action: (() -> Unit)? = null) {
        val row = LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            background = box(Color.WHITE); setPadding(dpToPx(15), dpToPx(17), dpToPx(15), dpToPx(17))
        }
        // The icon comes from the title text: "Infrações" gets the shield, "Saldo bancário" the
        // card, and a plate title such as "ABC1234" falls through to document.
        val iconName = when {
            title.contains("Veículo", true) || title in listOf("Carro", "Moto", "Caminhão") -> "car"
            title.contains("Infração", true) || title.contains("Infrações", true) || title.contains("Situação", true) -> "shield"
            title.contains("Saldo", true) -> "card"
            else -> "document"
        }
        val iconBox = android.widget.FrameLayout(a).apply {
            background = box(0xFFEAF1FA.toInt(), 12)
            addView(HypePhoneIcons.Icon(a, iconName, BLUE), FrameLayout.LayoutParams(dpToPx(26), dpToPx(26), Gravity.CENTER))
        }
        row.addView(iconBox, LinearLayout.LayoutParams(dpToPx(44), dpToPx(44)).apply { rightMargin = dpToPx(12) })
        val body = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        body.addView(text(a, title, 16, NAVY, true))
        body.addView(text(a, detail, 13, 0xFF606B79.toInt(), false), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dpToPx(5) })
        alert?.let { body.addView(text(a, it, 13, RED, true), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dpToPx(5) }) }
        row.addView(body, LinearLayout.LayoutParams(0, -2, 1f))
        if (action != null) row.addView(HypePhoneIcons.Icon(a, "chevron_right", BLUE), LinearLayout.LayoutParams(dpToPx(16), dpToPx(16)))
        if (action != null) { row.isClickable = true; row.setOnClickListener { action() } }
        col.addView(row, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dpToPx(10) })
    }

    private fun button(a: Activity, label: String, color: Int, click: () -> Unit) = text(a, label, 14, Color.WHITE, true).apply {
        background = box(color, 10); gravity = Gravity.CENTER; setPadding(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12)); setOnClickListener { click() }
    }

    private fun build(a: Activity, host: FrameLayout) {
        host.setBackgroundColor(BG)
        val root = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(BG) }
        host.addView(root, FrameLayout.LayoutParams(-1, -1))
        root.addView(LinearLayout(a).apply {
            gravity = Gravity.CENTER_VERTICAL; setPadding(dpToPx(17), dpToPx(12), dpToPx(17), dpToPx(15)); setBackgroundColor(NAVY)
            // The back arrow appears on every page except home; from the single vehicle page it
            // returns to the list, and from any other page it goes home.
            if (page != "home") addView(text(a, "‹", 30, Color.WHITE, false).apply { gravity = Gravity.CENTER; setOnClickListener { navigate(if (page == "vehicle") "vehicles" else "home") } }, LinearLayout.LayoutParams(dpToPx(36), dpToPx(36)))
            addView(text(a, when (page) { "vehicles" -> "VEÍCULOS"; "vehicle" -> "VEÍCULO"; "licenses" -> "HABILITAÇÕES"; "fines" -> "INFRAÇÕES"; else -> "GOV • HYPE" }, 18, Color.WHITE, true), LinearLayout.LayoutParams(0, -2, 1f))
            addView(text(a, "↻", 24, Color.WHITE, false).apply {
                gravity = Gravity.CENTER
                contentDescription = "Atualizar dados"
                // Refresh asks again and redraws at once, which restarts the eight-second wait
                // before the retry button appears.
                setOnClickListener { sync(); render() }
            }, LinearLayout.LayoutParams(dpToPx(36), dpToPx(36)))
        }, LinearLayout.LayoutParams(-1, -2))
        // The error banner sits above the scroll area on every page; tapping it clears lastError
        // and redraws.
        lastError?.let { message -> root.addView(LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; background = box(RED, 10); setPadding(dpToPx(14), dpToPx(11), dpToPx(14), dpToPx(11)); contentDescription = "Erro do GOV. Toque para fechar."; setOnClickListener { lastError = null; render() }; addView(text(a, message, 14, Color.WHITE, true)); addView(text(a, "Toque para fechar", 11, 0xFFFFDADA.toInt(), false), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dpToPx(5) }) }, LinearLayout.LayoutParams(-1, -2).apply { setMargins(dpToPx(16), dpToPx(12), dpToPx(16), 0) }) }
        val scroll = ScrollView(a).apply { isFillViewport = true }
        val body = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(26)); scroll.addView(this) }
        root.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
        // Without a govState payload no page is drawn, whatever the page field holds.
        val data = state ?: run {
            section(a, body, "Consultando seus dados")
            card(a, body, "Aguardando o servidor", "Habilitações e veículos aparecem após a resposta do jogo.")
            // Shown only when a redraw happens more than eight seconds after the last request, for
            // example after a govFines push that arrived before govState.
            if (System.currentTimeMillis() - requestAt > 8_000) body.addView(button(a, "Tentar novamente", BLUE) { sync(); render() })
            return
        }
        when (page) {
            "vehicles" -> vehicles(a, body, data)
            "vehicle" -> vehicle(a, body, data)
            "licenses" -> licenses(a, body, data)
            "fines" -> fineList(a, body)
            "home" -> home(a, body, data)
        }
    }

    private fun home(a: Activity, body: LinearLayout, data: JSONObject) {
        // Underscores in the name become spaces, so "Joao_Silva" shows "Joao Silva" and its
        // initials become "JS"; the avatar URL still gets the raw name.
        val name = data.optString("name").replace('_', ' ')
        body.addView(LinearLayout(a).apply {
            gravity = Gravity.CENTER_VERTICAL; background = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(NAVY, BLUE)).apply { cornerRadius = dpToPx(18).toFloat() }; setPadding(dpToPx(18), dpToPx(22), dpToPx(18), dpToPx(22))
            val initials = name.split(' ').filter { it.isNotBlank() }.take(2).joinToString("") { it.first().uppercaseChar().toString() }
            val initialsView = text(a, initials, 22, NAVY, true).apply {
                gravity = Gravity.CENTER
                background = box(Color.WHITE, 40)
            }
            addView(HypePhone.photoAvatar(a, initialsView, HypePhone.avatarUrl(data.optString("name"))), LinearLayout.LayoutParams(dpToPx(60), dpToPx(60)))
            addView(LinearLayout(a).apply {
                orientation = LinearLayout.VERTICAL
                addView(text(a, "SUA CONTA GOV", 10, 0xFFC3D9F5.toInt(), true))
                addView(text(a, name, 18, Color.WHITE, true), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dpToPx(6) })
                addView(text(a, "Documentos e serviços digitais", 11, Color.WHITE, false), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dpToPx(5) })
            }, LinearLayout.LayoutParams(0, -2, 1f).apply { leftMargin = dpToPx(13) })
        }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dpToPx(18) })
        card(a, body, "Habilitações", "Consulte categorias e validades registradas no jogo") { navigate("licenses") }
        card(a, body, "Veículos", "Veja placas, condição e prazo dos seus veículos") { navigate("vehicles") }
        val unpaidImpound = anyImpoundFine()
        card(a, body, "Infrações", "Consulte e pague multas pelo saldo bancário", if (unpaidImpound) "Veículo apreendido: pague a taxa aqui para liberar" else null) { navigate("fines") }
        card(a, body, "Saldo bancário", money(data.optInt("bank")))
        // Fiança da prisão (jail): só aparece quando o servidor confirmou elegibilidade.
        val jail = bail?.takeIf { it.optInt("eligible") == 1 }
        // bail is set only by govBail and cleared by open, so this section needs a push with
        // eligible equal to 1 after the page opened.
        if (jail != null) {
            section(a, body, "Fiança da prisão")
            card(a, body, "Liberação por fiança", "${money(jail.optInt("amount"))} • ${jail.optInt("sentences")} registro(s). Pagamento pelo seu saldo bancário.")
            // The label follows the two-step flow: "Pagar fiança", then "Confirmar pagamento da
            // fiança", then "Aguardando confirmação" while the request is pending.
            body.addView(button(a, if (paying) "Aguardando confirmação" else if (confirmBail) "Confirmar pagamento da fiança" else "Pagar fiança", RED) {
                if (paying) return@button
                if (!confirmBail) { confirmBail = true; render() }
                else { paying = true; render(); if (!PhoneBridge.phoneAction(7, 3, 0, "", "")) { paying = false; render() } }
            })
            // Cancel shows only between the first and second tap, and it resets the button to its
            // first step.
            if (confirmBail && !paying) body.addView(button(a, "Cancelar", NAVY) { confirmBail = false; render() }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dpToPx(8) })
        }
    }

    private fun licenses(a: Activity, body: LinearLayout, data: JSONObject) {
        val names = arrayOf("Carro", "Moto", "Aérea", "Náutica", "Caminhão")
        // Expiry times are compared with the server's "now" field, not the device clock, and
        // licenses are read by position in the array.
        val values = data.optJSONArray("licenses") ?: JSONArray(); val now = data.optLong("now")
        section(a, body, "Categorias do condutor")
        // A missing entry reads as 0 and shows "Não possui"; an expiry equal to now already counts
        // as expired.
        names.forEachIndexed { index, category -> val expiry = values.optLong(index); val status = when { expiry == 0L -> "Não possui"; expiry <= now -> "Vencida em " + date(expiry); else -> "Válida até " + date(expiry) }; card(a, body, category, status) }
    }

    private fun vehicles(a: Activity, body: LinearLayout, data: JSONObject) {
        val list = data.optJSONArray("vehicles") ?: JSONArray()
        section(a, body, "Meus veículos (${list.length()})")
        if (list.length() == 0) card(a, body, "Nenhum veículo", "Os veículos registrados na sua conta aparecerão aqui.")
        for (index in 0 until list.length()) {
            val item = list.optJSONObject(index) ?: continue
            vehiclePicture(a, body, item.optInt("model")) { navigate("vehicle", item.optInt("id")) }
            // A dismantled vehicle is never shown as impounded, even when its impounded flag is
            // set.
            val impounded = item.optInt("impounded") != 0 && item.optInt("dismantled") == 0
            card(a, body, item.optString("plate", "Sem placa"), "Modelo #" + item.optInt("model") + "  •  Registro #" + item.optInt("id"),
                if (impounded) {
                    if (impoundFine(item.optInt("id")) != null) "Apreendido • pague a taxa em Infrações" else "Apreendido"
                } else null) { navigate("vehicle", item.optInt("id")) }
        }
    }

    /** Adds the model's picture; adds nothing when no picture exists. */
    private fun vehiclePicture(a: Activity, body: LinearLayout, model: Int, action: (() -> Unit)? = null) {
        // The method returns before adding any view when HypeVehicleArt has no bitmap for the
        // model.
        val bitmap = HypeVehicleArt.picture(model, a) ?: return
        body.addView(ImageView(a).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER; setImageBitmap(bitmap)
            contentDescription = "Imagem do veículo modelo $model"
            background = box(0xFFE5ECF4.toInt(), 14); setPadding(dpToPx(12), dpToPx(6), dpToPx(12), dpToPx(6))
            if (action != null) setOnClickListener { action() }
        }, LinearLayout.LayoutParams(-1, dpToPx(116)).apply { bottomMargin = dpToPx(6) })
    }

    private fun vehicle(a: Activity, body: LinearLayout, data: JSONObject) {
        // Sets the fines filter to this vehicle, so the buttons below open Infrações showing only
        // its fines.
        fineVehicle = vehicle
        val list = data.optJSONArray("vehicles") ?: JSONArray()
        val item = (0 until list.length()).mapNotNull { list.optJSONObject(it) }.firstOrNull { it.optInt("id") == vehicle }
        // The chosen id may be missing from a newer state payload; then only this card is shown.
        if (item == null) { card(a, body, "Veículo não encontrado", "Atualize a lista para consultar novamente."); return }
        section(a, body, item.optString("plate", "Sem placa"))
        vehiclePicture(a, body, item.optInt("model"))
        card(a, body, "Registro", "#" + item.optInt("id") + "  •  Modelo #" + item.optInt("model"))
        // Values outside 0..100 are clamped, so 130 shows as 100%.
        card(a, body, "Condição", item.optInt("health").coerceIn(0, 100).toString() + "%")
        if (item.optInt("expires") > 0) card(a, body, "Validade da propriedade", date(item.optLong("expires")))
        // The fee is looked up only for a vehicle that is impounded and not dismantled.
        val impound = if (item.optInt("dismantled") == 0 && item.optInt("impounded") != 0) impoundFine(vehicle) else null
        card(a, body, "Situação", if (item.optInt("dismantled") != 0) "Desmanchado" else if (item.optInt("impounded") != 0) "Apreendido" else "Regular",
            if (impound != null) "Pague a taxa em Infrações para liberar e retirar na garagem" else null)
        // Shortcut to the impound fee on the fines page.
        if (impound != null) {
            // A fee of zero still gets a button, with a release label instead of an amount.
            body.addView(button(a, if (impound.optInt("amount") > 0) "Pagar taxa de apreensão • ${money(impound.optInt("amount"))}" else "Liberar veículo apreendido", RED) { fineSource = 2; navigate("fines") }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dpToPx(8) })
        }
        body.addView(button(a, "Ver multas deste veículo", BLUE) { fineSource = 2; navigate("fines") })
    }

    private fun fineList(a: Activity, body: LinearLayout) {
        // An empty list here also covers fines not yet received; the check for null comes later,
        // after the filter buttons.
        val values = fines; val list = (0 until (values?.length() ?: 0)).mapNotNull { values!!.optJSONObject(it) }
        // Unpaid impound fees are listed first, outside the Condutor/Veículo tabs, and are
        // filtered only by fineVehicle when it is set.
        val urgent = list.filter { isImpound(it) && it.optInt("paid") == 0 && (fineVehicle <= 0 || it.optInt("vehicle") == fineVehicle) }
        if (urgent.isNotEmpty()) {
            body.addView(text(a, if (urgent.size == 1) "Veículo apreendido" else "Veículos apreendidos", 17, NAVY, true), LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dpToPx(9) })
        }
        urgent.forEach { fine ->
            val amount = fine.optInt("amount")
            body.addView(LinearLayout(a).apply {
                orientation = LinearLayout.VERTICAL; background = box(Color.WHITE); setPadding(dpToPx(16), dpToPx(14), dpToPx(16), dpToPx(14))
                addView(text(a, plateOf(fine.optInt("vehicle")) + " • Taxa de apreensão", 15, NAVY, true))
                addView(text(a, "Veículo #" + fine.optInt("vehicle") + "  •  " + if (amount > 0) money(amount) else "Sem taxa", 13, 0xFF606B79.toInt(), false), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dpToPx(6) })
                addView(text(a, "Apreendido • pague para liberar e retire na garagem", 13, RED, true), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dpToPx(8) })
                // A fee of zero shows "Liberar veículo"; both labels lead to the same pay call.
                addView(button(a, if (paying) "Aguardando confirmação" else if (amount > 0) "Pagar taxa pelo banco" else "Liberar veículo", BLUE) { if (!paying) pay(a, fine) }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dpToPx(10) })
            }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dpToPx(10) })
        }
        body.addView(LinearLayout(a).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(button(a, "Condutor", if (fineSource == 1) BLUE else NAVY) { fineSource = 1; render() }, LinearLayout.LayoutParams(0, -2, 1f).apply { rightMargin = dpToPx(5) })
            addView(button(a, "Veículo", if (fineSource == 2) BLUE else NAVY) { fineSource = 2; render() }, LinearLayout.LayoutParams(0, -2, 1f).apply { leftMargin = dpToPx(5) })
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = if (urgent.isEmpty()) 0 else dpToPx(8) })
        // The reset button appears only on the vehicle tab while a single vehicle is filtered.
        if (fineSource == 2 && fineVehicle > 0) body.addView(
            button(a, "Veículo #$fineVehicle • Ver todos", NAVY) { fineVehicle = 0; render() },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = dpToPx(9) }
        )
        section(a, body, if (fineSource == 1) "Infrações do condutor" else "Infrações dos veículos")
        if (values == null) { card(a, body, "Consultando infrações", "Aguardando a lista do servidor."); return }
        // Local count of the rows drawn; it shadows the object's visible field inside this method.
        var visible = 0
        for (index in 0 until values.length()) {
            val fine = values.optJSONObject(index) ?: continue
            // Impound fees never appear here, because they are already listed above; the other
            // fines must match the tab and, on the vehicle tab, the filtered vehicle.
            if (isImpound(fine) || fine.optInt("src") != fineSource || (fineSource == 2 && fineVehicle > 0 && fine.optInt("vehicle") != fineVehicle)) continue
            visible += 1; val paid = fine.optInt("paid") != 0
            val title = if (fineSource == 2) "Veículo #" + fine.optInt("vehicle") + " • " + fine.optString("reason") else fine.optString("reason")
            body.addView(LinearLayout(a).apply {
                orientation = LinearLayout.VERTICAL; background = box(Color.WHITE); setPadding(dpToPx(16), dpToPx(14), dpToPx(16), dpToPx(14))
                addView(text(a, title, 15, NAVY, true))
                addView(text(a, "#" + fine.optInt("id") + "  •  " + date(fine.optLong("ts")) + "  •  " + money(fine.optInt("amount")), 13, 0xFF606B79.toInt(), false), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dpToPx(6) })
                addView(text(a, if (paid) "Paga" else "Pendente", 13, if (paid) 0xFF237A4E.toInt() else RED, true), LinearLayout.LayoutParams(-1, -2).apply { topMargin = dpToPx(8) })
                if (!paid) addView(button(a, if (paying) "Aguardando confirmação" else "Pagar pelo banco", BLUE) { if (!paying) pay(a, fine) }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dpToPx(10) })
            }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dpToPx(10) })
        }
        // Shown when no fine passes the filter, including when the list is empty.
        if (visible == 0) card(a, body, "Nenhuma infração", "Não há registros nesta categoria.")
    }

    /**
     * Opens a confirmation modal whose wording depends on impound and amount; nothing is sent when
     * the user cancels.
     */
    private fun pay(a: Activity, fine: JSONObject) {
        val amount = fine.optInt("amount")
        val impound = isImpound(fine)
        HypeNuiModal.Builder(a)
            .setTitle(if (impound) "Liberar veículo #" + fine.optInt("vehicle") else "Pagar multa #" + fine.optInt("id"))
            .setMessage(if (!impound) "Debitar ${money(amount)} do saldo bancário? O pagamento será confirmado pelo servidor." else if (amount > 0) "Debitar ${money(amount)} do saldo bancário para pagar a taxa de apreensão? Com a confirmação do servidor o veículo é liberado; retire na garagem." else "Liberar o veículo sem taxa? Com a confirmação do servidor, retire na garagem.")
            .setNegativeButton("Cancelar", null)
            .setPositiveButton(if (impound && amount <= 0) "Liberar" else "Pagar") {
                // paying is set and the page redrawn before sending, so every pay button reads
                // "Aguardando confirmação" at once.
                paying = true; lastError = null; render()
                // Sends the fine id and its src as text; govPaid or govError later clears paying,
                // and a false return clears it at once.
                if (!PhoneBridge.phoneAction(7, 2, fine.optInt("id"), fine.optInt("src").toString(), "")) { paying = false; render() }
            }.show()
    }
}
