/*
 * Builds the phone's emergency-calls app and keeps the state of a medical request reported by the
 * game side. The shared `section` string decides the page: build() adds a header with a back
 * chevron when a section is set, then fills the body with the home list, the SAMU page, or another
 * object's builder. select() changes the section and rebuilds through HypePhone.reopenApp while
 * the phone is open. onMedicalState stores the latest JSON and rebuilds only when the SAMU page is
 * showing. Every outgoing request goes through sendMedical, which does nothing in airplane mode.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.os.SystemClock
import android.text.InputFilter
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONObject

/**
 * Emergency services app: police, SAMU and mechanic calls.
 */
object HypePhoneServices {
    /**
     * The ARGB literals exceed Int range, so Kotlin types them as Long; toInt keeps the same bit
     * pattern as a colour Int.
     */
    private const val INK = 0xFF1B2527.toInt()
    private const val DIM = 0xFF687376.toInt()
    private const val BG = 0xFFF4F5F3.toInt()

    /**
     * An empty string means the home list; build() also recognises "policia", "samu" and
     * "mecanica".
     */
    private var section = ""
    /**
     * Latest state passed to onMedicalState; only its "active" and "message" keys are read here.
     */
    private var medical = JSONObject()
    /**
     * elapsedRealtime of the last state request; 0 lets the next SAMU build request one at once.
     */
    private var medicalStateAt = 0L
    /**
     * Trimmed text from the last press of the send button, put back into the input when the page
     * is rebuilt.
     */
    private var medicalDraft = ""

    /**
     * Clears every field, so the next build shows the home list with no request and an empty
     * draft.
     */
    fun resetAccount() { section = ""; medical = JSONObject(); medicalDraft = ""; medicalStateAt = 0L }
    /**
     * Sets the section without rebuilding, so it takes effect on the next build().
     */
    fun prepare(name: String) { section = name }
    fun select(name: String) {
        section = name
        if (HypePhone.isOpen()) HypePhone.reopenApp()
    }

    /**
     * The death screen gets any non-zero "active" as true; a toast appears only for an inactive
     * state carrying a message.
     */
    fun onMedicalState(j: JSONObject) {
        HypeDeathScreen.onMedicalState(j.optInt("active") != 0)
        medical = j
        if (j.optInt("active") == 0 && j.optString("message").isNotBlank()) HypePhone.appToast(j.optString("message"))
        if (section == "samu" && HypePhone.isOpen()) HypePhone.reopenApp()
    }

    private fun px(v: Float) = HypePhone.dpx(v)
    /**
     * includeFontPadding is off so the padding given by callers sets the spacing around the text
     * exactly.
     */
    private fun txt(a: Activity, value: String, size: Float, color: Int = INK, bold: Boolean = false) = TextView(a).apply {
        text = value; textSize = size; setTextColor(color); includeFontPadding = false
        typeface = Typeface.create("sans-serif", if (bold) Typeface.BOLD else Typeface.NORMAL)
    }
    /**
     * Any exception from the bridge call becomes a toast instead of reaching the click handler.
     */
    private fun sendMedical(action: Int, text: String = "") {
        if (HypePhoneSettings.blockedByAirplane()) return
        runCatching { PhoneBridge.phoneAction(6, action, 0, text, "") }
            .onFailure { HypePhone.appToast("Não foi possível enviar o chamado") }
    }

    fun build(a: Activity, host: FrameLayout) {
        HypePhoneApps.currentApp = "chamados"
        val root = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(BG) }
        // The header exists only inside a section; its chevron calls select("") to go back to the
        // home list.
        if (section.isNotEmpty()) {
            root.addView(LinearLayout(a).apply {
                gravity = Gravity.CENTER_VERTICAL; setPadding(px(13f), px(12f), px(16f), px(12f)); setBackgroundColor(Color.WHITE)
                addView(HypePhoneIcons.make(a, "chevron_left", px(23f), INK) { select("") }, LinearLayout.LayoutParams(px(30f), px(30f)))
                addView(txt(a, when (section) { "policia" -> "190"; "samu" -> "SAMU"; else -> "Mecânica" }, 16f, INK, true).apply { setPadding(px(9f), 0, 0, 0) })
            })
        }
        val body = FrameLayout(a)
        // Height 0 with weight 1 makes the body take whatever space the header leaves.
        root.addView(body, LinearLayout.LayoutParams(-1, 0, 1f))
        host.addView(root, FrameLayout.LayoutParams(-1, -1))
        when (section) {
            "policia" -> HypePhonePolice.emergency(a, body)
            "samu" -> samu(a, body)
            "mecanica" -> HypeMechanicCalls.build(a, body)
            else -> home(a, body)
        }
    }

    private fun home(a: Activity, host: FrameLayout) {
        val scroll = ScrollView(a)
        val page = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(px(17f), px(21f), px(17f), px(25f)) }
        page.addView(txt(a, "Chamados", 25f, INK, true))
        page.addView(txt(a, "Escolha o serviço. Sua localização é enviada junto com o pedido.", 11f, DIM).apply { setPadding(0, px(6f), 0, px(15f)) })
        // Each entry holds the section key, title, subtitle and icon asset path; tapping a row
        // selects its key.
        listOf(arrayOf("policia", "190", "Apoio e ocorrências policiais", "chamados/policia.png"), arrayOf("samu", "SAMU", "Atendimento médico", "chamados/samu.png"), arrayOf("mecanica", "Mecânica", "Reparo e guincho", "chamados/mecanica.png")).forEach { item ->
            page.addView(LinearLayout(a).apply {
                gravity = Gravity.CENTER_VERTICAL; setPadding(px(13f), px(14f), px(13f), px(14f)); background = HypePhone.rbg(Color.WHITE, px(13f))
                addView(FrameLayout(a).apply {
                    background = HypePhone.rbg(when (item[0]) { "policia" -> 0xFF27364C.toInt(); "samu" -> 0xFFBA2930.toInt(); else -> 0xFF424B4B.toInt() }, px(10f))
                    addView(ImageView(a).apply { setImageDrawable(HypePhone.asset(a, item[3])); scaleType = ImageView.ScaleType.FIT_CENTER }, FrameLayout.LayoutParams(px(31f), px(31f), Gravity.CENTER))
                }, LinearLayout.LayoutParams(px(52f), px(52f)))
                addView(LinearLayout(a).apply {
                    orientation = LinearLayout.VERTICAL; setPadding(px(12f), 0, 0, 0)
                    addView(txt(a, item[1], 15f, INK, true)); addView(txt(a, item[2], 10.5f, DIM).apply { setPadding(0, px(4f), 0, 0) })
                }, LinearLayout.LayoutParams(0, -2, 1f))
                addView(HypePhoneIcons.make(a, "chevron_right", px(18f), DIM))
                setOnClickListener { select(item[0]) }
            }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = px(9f) })
        }
        page.addView(txt(a, "Use chamados apenas quando precisar de atendimento. É possível cancelar um pedido em andamento dentro de cada serviço.", 10f, DIM).apply { setPadding(px(2f), px(6f), px(2f), 0) })
        scroll.addView(page); host.addView(scroll, FrameLayout.LayoutParams(-1, -1))
    }

    private fun samu(a: Activity, host: FrameLayout) {
        val scroll = ScrollView(a)
        val page = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(px(17f), px(18f), px(17f), px(22f)) }
        // Only an "active" value of exactly 1 shows the sent-request view.
        val active = medical.optInt("active") == 1
        page.addView(txt(a, if (active) "Pedido enviado" else "Solicitar atendimento", 19f, INK, true))
        page.addView(txt(a, if (active) "A central do SAMU recebeu sua localização. Aguarde em um lugar seguro." else "Descreva brevemente a situação para os socorristas.", 11f, DIM).apply { setPadding(0, px(7f), 0, px(16f)) })
        if (active) {
            page.addView(txt(a, medical.optString("message", "Aguardando socorrista"), 12f, INK, true).apply { setPadding(px(13f), px(13f), px(13f), px(13f)); background = HypePhone.rbg(Color.WHITE, px(10f)) })
            // The cancel link sends action 86 with no text.
            page.addView(txt(a, "Cancelar chamado", 13f, 0xFFAE2630.toInt(), true).apply { gravity = Gravity.CENTER; minHeight = px(47f); setOnClickListener { sendMedical(86) } })
        } else {
            val input = HypeEditText(a).apply {
                // The input is capped at 60 characters and starts from the saved draft.
                hint = "O que aconteceu?"; setText(medicalDraft); setTextColor(INK); setHintTextColor(DIM); minLines = 2; maxLines = 3; textSize = 12f; filters = arrayOf(InputFilter.LengthFilter(60)); background = HypePhone.rbg(Color.WHITE, px(10f)); setPadding(px(12f), px(12f), px(12f), px(12f))
            }
            page.addView(input, LinearLayout.LayoutParams(-1, -2))
            page.addView(txt(a, "Enviar pedido", 13f, Color.WHITE, true).apply {
                gravity = Gravity.CENTER; minHeight = px(47f); background = HypePhone.rbg(0xFFB5222B.toInt(), px(10f))
                setOnClickListener {
                    // The draft is saved even when too short, so a rebuild keeps what was typed; "
                    // ok " trims to "ok", length 2, and only shows the toast.
                    medicalDraft = input.text.toString().trim()
                    if (medicalDraft.length < 4) HypePhone.appToast("Descreva a situação em pelo menos 4 caracteres") else sendMedical(85, medicalDraft)
                }
            }, LinearLayout.LayoutParams(-1, px(47f)).apply { topMargin = px(13f) })
        }
        scroll.addView(page); host.addView(scroll, FrameLayout.LayoutParams(-1, -1))
        // Requests the current medical state at most once every 3 seconds while this page is built.
        val now = SystemClock.elapsedRealtime()
        if (now - medicalStateAt > 3000L) {
            // The time is stored before sending, so a skipped send in airplane mode still waits
            // out the gap.
            medicalStateAt = now
            sendMedical(87)
        }
    }
}
