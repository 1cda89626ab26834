/*
 * Builds two phone screens for a police role as Android views created in code inside a
 * caller-supplied FrameLayout: an emergency call form and an operations panel for on-duty users.
 * All screen state lives in this singleton rather than in the views, so leaving and reopening a
 * screen restores the category, draft, perimeter choices and action history. Each screen publishes
 * a redraw callback (renderStatus, renderReceipts, HypeDispatch.onPerims), so server pushes
 * through onPush and locally recorded results refresh whichever screen is showing. Every outgoing
 * request goes through PhoneBridge.phoneAction, and the emergency send pairs a generation counter
 * with a 12-second timeout.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.collections.ArrayDeque
import org.json.JSONObject

// Aplicativo Polícia: chamado de emergência, operações, radar e perímetros.
object HypePhonePolice {
    /**
     * Stored in HypePhoneApps.currentApp when the operations screen opens.
     */
    const val APP_KEY = "police-operations"
    const val APP_NAME = "Polícia"
    /**
     * Colors are packed ARGB ints passed straight to setBackgroundColor, setTextColor and
     * HypePhone.rbg.
     */
    private const val BG = -657672
    private const val CARD = -1
    private const val DIM = -9866362
    private const val TEXT = -15194826
    /**
     * Gates the operations screen, sendAction and recordOperation; the emergency screen does not
     * check it.
     */
    var hasAccess = false

    // Estado do chamado de emergência (mantém entre reentradas na tela).
    private var category = "Apoio"; private var draft = ""; private var pending = false
    /**
     * generation goes up on every send, reply, error and reset, so a delayed timeout can tell
     * whether its own send is still the current one.
     */
    private var generation = 0; private var result = ""
    /**
     * Points at the most recently built emergency screen's updater; onPush invokes it, and reset
     * clears it.
     */
    private var renderStatus: (() -> Unit)? = null
    /**
     * Newest receipt first, capped at 20 entries by recordOperation.
     */
    private val operationsHistory = ArrayDeque<Receipt>()

    private data class Receipt(val text: String, val success: Boolean, val time: String)
    private var renderReceipts: (() -> Unit)? = null

    /**
     * Clears only emergency state; the increment cancels any 12-second timeout still waiting on an
     * earlier send.
     */
    fun reset() { category = "Apoio"; draft = ""; pending = false; generation++; result = ""; renderStatus = null }
    /**
     * Drops the entry when access is missing or the message is blank. Otherwise it stamps the
     * entry with the local HH:mm, prepends it, trims the oldest entries past 20, and redraws the
     * history card if one is attached.
     */
    fun recordOperation(message: String, success: Boolean) {
        if (!hasAccess || message.isBlank()) return
        val stamp = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
        operationsHistory.addFirst(Receipt(message, success, stamp))
        while (operationsHistory.size > 20) operationsHistory.removeLast()
        renderReceipts?.invoke()
    }
    /**
     * Resets everything the operations screen keeps between visits: history, the perimeter form
     * back to own position, 100 m and unrestricted, the dashcam, and the perimeter callback.
     * Emergency state is left to reset.
     */
    fun resetOperations() {
        operationsHistory.clear(); renderReceipts = null
        perimPreset = 0; perimRadius = 100; perimRestricted = false
        HypeDashcam.off()
        HypeDispatch.onPerims = null
    }

    /**
     * Compact layout applies whenever HypePhone.sw exceeds HypePhone.sh.
     */
    private fun compact() = HypePhone.sw > HypePhone.sh
    /**
     * Example: sw 240 and sh 200 give min(0.8, 0.588) = 0.588, which clears the 0.5 floor.
     */
    private fun compactScale() = minOf(HypePhone.sw / 300f, HypePhone.sh / 340f).coerceAtLeast(0.5f)
    /**
     * In compact mode sizes are scaled and truncated, never below 1 px: with scale 0.588, dp(17f)
     * = 9.99, which becomes 9. Otherwise HypePhone.dpx converts.
     */
    private fun dp(v: Float) = if (compact()) (v * compactScale()).toInt().coerceAtLeast(1) else HypePhone.dpx(v)
    /**
     * Minimum tap height is the larger of the scaled 44 and 44 real dp: at density 2 that is at
     * least 88 px, however small compactScale makes dp(44f).
     */
    private fun touch(a: Activity) = maxOf(dp(44f), (44 * a.resources.displayMetrics.density).toInt())
    /**
     * In compact mode it replaces the sp size with a scaled pixel size, never below 12 sp in
     * pixels, and tags the view with R.id.hypePaged.
     */
    private fun fitCompact(a: Activity, v: TextView, size: Float) {
        if (compact()) { v.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxOf(size * compactScale(), 12 * a.resources.displayMetrics.scaledDensity)); v.setTag(com.zalvator.game.R.id.hypePaged, true) }
    }

    /**
     * Shared text factory: it sets the size in sp first, and fitCompact may then override it with
     * pixels.
     */
    private fun text(a: Activity, s: String, size: Float, c: Int = TEXT, bold: Boolean = false) =
        TextView(a).apply {
            text = s; textSize = size; setTextColor(c)
            if (bold) typeface = Typeface.DEFAULT_BOLD
            fitCompact(a, this, size)
        }

    // Respostas do servidor ao chamado de emergência.
    fun onPush(action: String, p: JSONObject) {
        if (action == "polCallResult") {
            // Bumping generation makes the pending 12-second timeout a no-op.
            pending = false; generation++
            result = if (p.optInt("sent") > 0) "Chamado #" + p.optInt("id") +
                " enviado à central.\nRecebido por " + p.optInt("sent") + " agente(s) de plantão."
                else "Nenhum policial de plantão recebeu o chamado."
            renderStatus?.invoke()
        } else if (action == "polError" && pending) {
            pending = false; generation++
            result = p.optString("msg", "Não foi possível enviar")
            renderStatus?.invoke()
        }
    }

    /**
     * Wraps a vertical body in a ScrollView that fills the host. The content lambda runs while
     * body is still detached, so builders add views before anything is on screen.
     */
    private fun panel(a: Activity, host: FrameLayout, content: (LinearLayout) -> Unit) {
        val scroll = ScrollView(a).apply { setBackgroundColor(BG) }
        val body = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(17f), dp(16f), dp(17f), dp(22f))
            content(this)
        }
        scroll.addView(body)
        host.addView(scroll, FrameLayout.LayoutParams(-1, -1))
    }

    /**
     * Appends itself to body with a 12-unit bottom gap and returns the card, so callers chain
     * apply to fill it.
     */
    private fun card(a: Activity, body: LinearLayout) = LinearLayout(a).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(14f), dp(13f), dp(14f), dp(13f))
        background = HypePhone.rbg(CARD, 14f)
        body.addView(this, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(12f) })
    }

    // ── Emergência 190 ────────────────────────────────────────────────────
    fun emergency(a: Activity, host: FrameLayout) = panel(a, host) { body ->
        LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(0, dp(if (compact()) 6f else 12f), 0, dp(if (compact()) 12f else 24f))
            addView(text(a, "190", 24f, Color.WHITE, true).apply {
                gravity = Gravity.CENTER; background = HypePhone.rbg(-15389882, dp(16f).toFloat())
            }, LinearLayout.LayoutParams(dp(64f), dp(64f)))
            addView(LinearLayout(a).apply {
                orientation = LinearLayout.VERTICAL; setPadding(dp(14f), 0, 0, 0)
                addView(text(a, "Central de emergência", 19f, TEXT, true))
                addView(text(a, "Ocorrências policiais", 12f, DIM).apply { setPadding(0, dp(5f), 0, 0) })
            }, LinearLayout.LayoutParams(0, -2, 1f))
            body.addView(this)
        }
        card(a, body).apply {
            addView(text(a, "Localização compartilhada", 12f, -13542522, true))
            addView(text(a, "Sua posição atual acompanha o chamado", 12f))
            addView(text(a, "Informe um ponto de referência na descrição, se necessário.", 10f, DIM))
        }
        card(a, body).apply {
            addView(text(a, "Tipo de ocorrência", 16f, TEXT, true))
            val categories = listOf("Apoio", "Assalto", "Disparos", "Agressão", "Acidente", "Suspeita")
            val chips = ArrayList<TextView>()
            // Six categories form two rows of three in compact mode, or three rows of two
            // otherwise.
            val columns = if (compact()) 3 else 2
            categories.indices.step(columns).forEach { index -> addView(LinearLayout(a).apply {
                categories.subList(index, minOf(index + columns, categories.size)).forEach { name ->
                    val chip = text(a, name, 12f, if (category == name) Color.WHITE else TEXT, true).apply {
                        gravity = Gravity.CENTER; if (compact()) minimumHeight = touch(a); setPadding(dp(5f), dp(10f), dp(5f), dp(10f))
                        background = HypePhone.rbg(if (category == name) -14198127 else BG, dp(9f).toFloat())
                        // Taps are ignored while a send is pending. Chips are recolored by index,
                        // which relies on chips being filled in the same order as categories.
                        setOnClickListener { if (!pending) { category = name; chips.forEachIndexed { i, item ->
                            val active = categories[i] == category; item.background = HypePhone.rbg(if (active) -14198127 else BG, dp(9f).toFloat())
                            item.setTextColor(if (active) Color.WHITE else TEXT) } } }
                    }
                    chips.add(chip); addView(chip, LinearLayout.LayoutParams(0, -2, 1f).apply { setMargins(dp(2f), dp(5f), dp(2f), 0) })
                }
            }) }
            // The draft is restored here and kept current by the watcher below, so the typed text
            // survives leaving the screen.
            val desc = HypeEditText(a).apply { hint = "Descrição breve da ocorrência"; setHintTextColor(DIM); setTextColor(TEXT); textSize = 12f
                minLines = 2; maxLines = 3; setText(draft); filters = arrayOf(InputFilter.LengthFilter(55)); background = HypePhone.rbg(BG, 9f); setPadding(dp(10f), dp(10f), dp(10f), dp(10f))
                fitCompact(a, this, 12f); addTextChangedListener(object : TextWatcher { override fun afterTextChanged(s: Editable?) {}; override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { draft = s?.toString() ?: "" } })
            }
            val send = text(a, "Enviar ocorrência", 13f, Color.WHITE, true).apply {
                gravity = Gravity.CENTER; if (compact()) minimumHeight = touch(a); setPadding(0, dp(13f), 0, dp(13f)); background = HypePhone.rbg(-3588803, 10f)
            }
            // Assigned when the follow-up card is built below, before renderStatus is published
            // and before the posted first render runs.
            lateinit var state: TextView
            fun updateEmergency() {
                // renderStatus can outlive this screen, so a detached host skips the update
                // instead of touching views that are no longer shown.
                if (!host.isAttachedToWindow) return
                state.text = if (pending) "Enviando à central…" else result.ifEmpty { "Nenhum chamado enviado nesta sessão." }
                send.isEnabled = !pending; send.alpha = if (pending) 0.5f else 1f; desc.isEnabled = !pending
            }
            addView(desc, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12f) })
            addView(send, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10f) })
            // The follow-up card is a sibling of the form card: card appends to body, not to the
            // card being filled.
            card(a, body).apply { state = text(a, "", 11f, DIM); addView(text(a, "Acompanhamento", 13f, TEXT, true)); addView(state) }
            renderStatus = ::updateEmergency
            // Does nothing in airplane mode or while a send is pending.
            send.setOnClickListener { if (!pending && !HypePhoneSettings.blockedByAirplane()) {
                // The category prefix counts toward the 60-byte limit. "Apoio: " is 7 bytes, so 55
                // ASCII characters make 62 bytes and are rejected, and each accented character
                // costs 2 bytes.
                val complaint = "$category: ${desc.text.toString().trim()}"
                if (desc.text.toString().isBlank()) { HypePhone.appToast("Descreva a ocorrência"); return@setOnClickListener }
                if (complaint.toByteArray(Charsets.UTF_8).size > 60) {
                    HypePhone.appToast("Resuma a descrição para enviar o chamado"); return@setOnClickListener
                }
                // Capturing generation right after the increment ties the timeout to this send
                // only.
                pending = true; result = ""; generation++
                val activeGeneration = generation; updateEmergency()
                // If the bridge throws, state unlocks at once; the timeout still fires later but
                // finds pending false and does nothing.
                try { PhoneBridge.phoneAction(6, 2, 0, complaint, "") }
                catch (e: Throwable) { pending = false; result = "Não foi possível enviar"; updateEmergency() }
                // Sem resposta em 12 s, libera o envio de novo.
                host.postDelayed({ if (pending && generation == activeGeneration) {
                    // Example: a send at generation 5 whose reply arrived has moved to 6, so this
                    // block is skipped; only an unanswered send reaches it.
                    pending = false; result = "Sem confirmação da central. Tente novamente."; updateEmergency()
                } }, 12_000)
            } }
            // Posted so the first render runs after the host is attached; before that,
            // updateEmergency returns early.
            host.post { updateEmergency() }
        }
    }

    // ── Operações policiais ───────────────────────────────────────────────
    fun operations(a: Activity, host: FrameLayout) {
        // Without access nothing is built, and the host is left as the caller passed it.
        if (!hasAccess) return
        HypePhoneApps.currentApp = APP_KEY
        panel(a, host) { body ->
            val duty = HypePhoneApps.policeDuty
            card(a, body).apply {
                addView(text(a, "Polícia", 23f, TEXT, true))
                addView(text(a, if (duty) "Em plantão" else "Fora de plantão", 12f,
                    if (duty) -14257335 else DIM, true).apply { setPadding(0, dp(5f), 0, dp(8f)) })
                if (duty) addView(text(a, "Encerre o plantão no ponto de serviço da corporação.", 12f, DIM),
                    LinearLayout.LayoutParams(-1, -2))
                else addView(text(a, "Entrar de plantão", 13f, Color.WHITE, true).apply {
                    gravity = Gravity.CENTER; minimumHeight = touch(a); background = HypePhone.rbg(-14198127, 10f)
                    // Going on duty is only requested here; the button does not change the duty
                    // display itself.
                    setOnClickListener { sendAction(1, 1) } },
                    LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(5f) })
            }
            // Rádio, radar e perímetros só aparecem em plantão.
            if (duty) {
                card(a, body).apply {
                    addView(text(a, "Rádio da PM", 13f, TEXT, true)); addView(text(a, "Sua posição vai junto com o código.", 10.5f, DIM))
                    // The four radio codes share action 4 and differ only in value, 1 through 4.
                    grid(a, this, listOf(actionButton(a, "QRR · Reforços", -3588803) { sendAction(4, 1) },
                        actionButton(a, "QTH · Localização", -14198127) { sendAction(4, 2) },
                        actionButton(a, "QRT · Prioridade", -5084672) { sendAction(4, 3) },
                        actionButton(a, "Código 5", -13730481) { sendAction(4, 4) }))
                    val unit = HypeEditText(a).apply { hint = "QRU: descreva a ocorrência"; setHintTextColor(DIM); setTextColor(TEXT); textSize = 12f
                        maxLines = 2; filters = arrayOf(InputFilter.LengthFilter(80)); background = HypePhone.rbg(BG, 9f); setPadding(dp(10f), dp(10f), dp(10f), dp(10f))
                        fitCompact(a, this, 12f) }
                    addView(unit, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10f) })
                    grid(a, this, listOf(actionButton(a, "Enviar QRU", -7705344) {
                        val message = unit.text.toString().trim()
                        // Trimmed text shorter than 3 characters is not sent and adds a failed
                        // receipt; a sent message clears the field.
                        if (message.length < 3) {
                            recordOperation("QRU não enviado. Descreva a ocorrência.", false)
                            HypePhone.appToast("Descreva a ocorrência")
                        } else {
                            sendAction(4, 5, message); unit.setText("")
                        }
                    }, actionButton(a, "Compartilhar localização (30 s)", -13542522) { sendAction(4, 6) }))
                }
                card(a, body).apply {
                    addView(text(a, "Radar da viatura", 13f, TEXT, true))
                    addView(text(a, "Lê placa, modelo e velocidade à frente e atrás.", 10.5f, DIM))
                    grid(a, this, listOf(actionButton(a, "Ligar / desligar", -15763858) { sendAction(8, 1) },
                        actionButton(a, "Congelar / liberar", -12102295) { sendAction(8, 2) }))
                    addView(text(a, "Dashcam", 12f, TEXT, true).apply { setPadding(0, dp(12f), 0, 0) })
                    // Each pair is a display label and the agency key compared against
                    // HypeDashcam.agency.
                    val agencies = listOf("LSPD" to "LSPD", "Sheriff" to "SHERIFF", "SP" to "SP")
                    val camRow = ArrayList<View>()
                    // Recolors by index, so camRow must be filled in the same order as agencies.
                    fun drawCam() = camRow.forEachIndexed { i, item ->
                        val on = HypeDashcam.agency == agencies[i].second; (item as TextView).background = HypePhone.rbg(if (on) -14198127 else BG, dp(9f).toFloat())
                        item.setTextColor(if (on) Color.WHITE else TEXT) }
                    agencies.forEach { (label, key) -> camRow.add(chip(a, label, HypeDashcam.agency == key) {
                        // Access and duty are checked again at tap time, since they can change
                        // after the screen was built.
                        if (hasAccess && HypePhoneApps.policeDuty) {
                            HypeDashcam.toggle(a, key); drawCam()
                            // The state is read after toggle, so the receipt reflects the result
                            // rather than the tap.
                            val state = if (HypeDashcam.agency == key) "ligada" else "desligada"
                            val message = "Dashcam $label $state."
                            recordOperation(message, true); HypePhone.appToast(message)
                        }
                    }) }
                    grid(a, this, camRow, 3)
                }
                card(a, body).apply {
                    addView(text(a, "Perímetros", 13f, TEXT, true))
                    val listBox = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }; addView(listBox)
                    addView(text(a, "Novo perímetro", 12f, TEXT, true).apply { setPadding(0, dp(14f), 0, 0) })
                    val placeBox = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }; addView(placeBox)
                    val radiusBox = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }; addView(radiusBox)
                    val typeBox = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }; addView(typeBox)

                    // Rebuilds the active perimeter list from HypeDispatch.perims; a missing or
                    // empty "list" shows a placeholder, and non-object entries are skipped.
                    fun drawList() { listBox.removeAllViews(); val list = HypeDispatch.perims.optJSONArray("list")
                        if (list == null || list.length() == 0) listBox.addView(text(a, "Nenhum perímetro ativo.", 10.5f, DIM).apply { setPadding(0, dp(6f), 0, dp(4f)) })
                        else for (i in 0 until list.length()) { val p = list.optJSONObject(i) ?: continue
                            listBox.addView(LinearLayout(a).apply {
                                gravity = Gravity.CENTER_VERTICAL; setPadding(0, dp(8f), 0, 0)
                                // Integer division truncates: a "left" of 150 shows as 2 min.
                                val left = p.optInt("left") / 60
                                addView(LinearLayout(a).apply { orientation = LinearLayout.VERTICAL
                                    addView(text(a, (if (p.optInt("restricted")==1) "Área restrita · " else "") + p.optString("name"), 12f, TEXT, true))
                                    addView(text(a, "Raio ${p.optInt("r")} m · por ${p.optString("by").replace('_',' ')} · $left min", 10f, DIM)) }, LinearLayout.LayoutParams(0, -2, 1f))
                                // Removal sends action 6 with the perimeter's id as the value.
                                addView(actionButton(a, "Remover", -9735552) { sendAction(6, p.optInt("id")) }, LinearLayout.LayoutParams(-2, -2)) }) } }
                    // Redraws the place, radius and type choices; each chip tap stores its choice
                    // and calls drawForm again so the highlight moves.
                    fun drawForm() { placeBox.removeAllViews(); radiusBox.removeAllViews(); typeBox.removeAllViews(); val presets = HypeDispatch.perims.optJSONArray("presets")
                        val opts = ArrayList<View>()
                        opts.add(chip(a, "Minha posição", perimPreset == 0) { perimPreset = 0; drawForm() })
                        val locationCount = presets?.length() ?: 0
                        // Server presets are numbered from 1, with 0 reserved for own position:
                        // the first preset sets perimPreset to 1.
                        repeat(locationCount) { i -> val name = presets!!.optString(i); opts.add(chip(a, name, perimPreset == i + 1) { perimPreset = i + 1; drawForm() }) }
                        // Own position plus four presets makes five chips: a row of three, then a
                        // row of two wider ones.
                        grid(a, placeBox, opts, 3)
                        grid(a, radiusBox, listOf(50, 100, 150, 250, 400).map { r -> chip(a, "${r} m", perimRadius == r) { perimRadius = r; drawForm() } }, 5)
                        grid(a, typeBox, listOf(chip(a, "Perímetro", !perimRestricted) { perimRestricted = false; drawForm() }, chip(a, "Área restrita", perimRestricted) { perimRestricted = true; drawForm() })) }
                    drawList(); drawForm()
                    // One fixed lambda instance, so the detach check can compare by identity.
                    val radiusUpdate = { drawList(); drawForm() }
                    host.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                        override fun onViewAttachedToWindow(view: View) { HypeDispatch.onPerims = radiusUpdate; radiusUpdate() }
                        // It clears only its own callback, so a newer screen that already
                        // registered stays wired.
                        override fun onViewDetachedFromWindow(view: View) { if (HypeDispatch.onPerims === radiusUpdate) HypeDispatch.onPerims = null }
                    })
                    // The listener fires only on later attach events, so an already attached host
                    // is wired here directly.
                    if (host.isAttachedToWindow) HypeDispatch.onPerims = radiusUpdate
                    // Action 7 is sent automatically whenever perims lacks police = 1; sendAction
                    // keeps it out of the history in airplane mode.
                    if (HypeDispatch.perims.optInt("police") != 1) sendAction(7, 0)
                    val etName = HypeEditText(a).apply { hint = "Nome (opcional)"; setHintTextColor(DIM); setTextColor(TEXT); textSize = 12f; maxLines = 1
                        filters = arrayOf(InputFilter.LengthFilter(30)); background = HypePhone.rbg(BG, 9f); setPadding(dp(10f), dp(10f), dp(10f), dp(10f)); fitCompact(a, this, 12f) }
                    addView(etName, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10f) })
                    // Valor enviado: raio|restrito|nome.
                    addView(actionButton(a, "Criar perímetro", -10797152) {
                        // The preset index goes as the value and the text as
                        // "radius|restricted|name". Pipes are removed from the name so the text
                        // always splits into three fields: 150, restricted and "Praça|Sul" give
                        // "150|1|PraçaSul".
                        sendAction(5, perimPreset,
                            "$perimRadius|${if (perimRestricted) 1 else 0}|${etName.text.toString().trim().replace("|", "")}"); etName.setText("") },
                        LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10f) })
                }
            }
            card(a, body).apply {
                addView(text(a, "Histórico de ações", 15f, TEXT, true))
                val historyList = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
                // Each receipt shows as a colored "time · Confirmado/Falhou" header, with the
                // message below it.
                fun drawReceipts() { historyList.removeAllViews(); if (operationsHistory.isEmpty()) historyList.addView(text(a, "As confirmações das ações aparecem aqui.", 11f, DIM))
                    else operationsHistory.forEach { receipt -> historyList.addView(text(a, receipt.time + " · " + (if (receipt.success) "Confirmado" else "Falhou"), 11f, if (receipt.success) -14257335 else -5888464, true).apply { setPadding(0, dp(9f), 0, dp(2f)) })
                        historyList.addView(text(a, receipt.text, 12f, TEXT)) } }
                drawReceipts()
                // Fixed at 230 units high and nested inside the panel's outer ScrollView, so the
                // history scrolls on its own.
                addView(ScrollView(a).apply { isVerticalScrollBarEnabled = true; isScrollbarFadingEnabled = false; scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY; overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS
                    // Segura o toque enquanto a lista ainda tem para onde rolar.
                    setOnTouchListener { view, event -> val canScroll = view.canScrollVertically(1) || view.canScrollVertically(-1)
                        // Returning false lets the inner ScrollView still handle the event; parent
                        // interception is allowed again on UP or CANCEL.
                        view.parent?.requestDisallowInterceptTouchEvent(canScroll && event.actionMasked != MotionEvent.ACTION_UP && event.actionMasked != MotionEvent.ACTION_CANCEL); false }
                    addView(historyList, FrameLayout.LayoutParams(-1, -2)) }, LinearLayout.LayoutParams(-1, dp(230f)).apply { topMargin = dp(4f) }); val renderer = { drawReceipts() }
                host.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                    override fun onViewAttachedToWindow(view: View) { renderReceipts = renderer; drawReceipts() }
                    // Same identity rule as the perimeter callback: only this screen's renderer is
                    // cleared.
                    override fun onViewDetachedFromWindow(view: View) { if (renderReceipts === renderer) renderReceipts = null }
                }); if (host.isAttachedToWindow) renderReceipts = renderer }
        }
    }

    /**
     * Every operations request goes through here. Without access it does nothing. In airplane mode
     * it records a failure, except for the automatic action 7. A bridge exception becomes a failed
     * receipt and a toast.
     */
    private fun sendAction(action: Int, value: Int, message: String = "") {
        if (!hasAccess) return
        if (HypePhoneSettings.blockedByAirplane()) {
            if (action != 7) recordOperation("Ação indisponível no modo avião.", false)
            return
        }
        try { PhoneBridge.phoneAction(6, action, value, message, "") }
        catch (error: Throwable) { val failure = "Não foi possível enviar a ação."; recordOperation(failure, false); HypePhone.appToast(failure) }
    }

    /**
     * A filled button that runs click on tap; compact mode adds the minimum tap height.
     */
    private fun actionButton(a: Activity, label: String, color: Int, click: () -> Unit): TextView =
        text(a, label, 11.5f, Color.WHITE, true).apply {
            gravity = Gravity.CENTER; if (compact()) minimumHeight = touch(a); setPadding(dp(4f), dp(11f), dp(4f), dp(11f))
            background = HypePhone.rbg(color, dp(9f).toFloat()); setOnClickListener { click() }
        }

    /**
     * Splits items into rows of cols with equal weights, so a short last row stretches its items:
     * five items in threes give rows of 3 and 2.
     */
    private fun grid(a: Activity, parent: LinearLayout, items: List<View>, cols: Int = 2) {
        items.indices.step(cols).forEach { index ->
            parent.addView(LinearLayout(a).apply {
                items.subList(index, minOf(index + cols, items.size)).forEach { item ->
                    addView(item, LinearLayout.LayoutParams(0, -2, 1f).apply { setMargins(dp(2f), dp(6f), dp(2f), 0) })
                }
            })
        }
    }

    /**
     * A toggle-looking label whose colors come from on at build time; callers redraw to move the
     * highlight.
     */
    private fun chip(a: Activity, label: String, on: Boolean, click: () -> Unit) =
        text(a, label, 11f, if (on) Color.WHITE else TEXT, true).apply {
            gravity = Gravity.CENTER; if (compact()) minimumHeight = touch(a); setPadding(dp(4f), dp(9f), dp(4f), dp(9f))
            background = HypePhone.rbg(if (on) -14198127 else BG, dp(9f).toFloat())
            setOnClickListener { click() }
        }

    // Estado do formulário de novo perímetro.
    private var perimPreset = 0; private var perimRadius = 100; private var perimRestricted = false
}
