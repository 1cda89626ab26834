/*
 * Builds and runs an in-phone Deep Web screen. Channel 0 is a portal with contact cards and a site
 * directory. Channels 1 to 7 are the entries of sites, and each is either a forum or a listing
 * board with its own composer. open switches channel, clears the per-channel state and rebuilds
 * the page through build, which stores its views in the shared singleton fields. Requests go out
 * through PhoneBridge, and replies come back later through onPush, which merges them into the
 * sorted message map and redraws the list. busy, sending and requestAt allow one pending request
 * at a time, with a 12-second timeout checked both by request's delayed callback and by the page's
 * one-second poll loop.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.SystemClock
import android.text.InputFilter
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.SortedMap

/** Deep Web app: a directory of sites, a forum and boards of player listings. */
object HypePhoneDeepWebLegacy {
    /**
     * One directory entry. When board is true the page is a listing board with title and price
     * fields; when false it is a plain forum. color tints the address, the aliases and the price
     * text on that page.
     */
    private data class Site(
        val name: String,
        val address: String,
        val subtitle: String,
        val symbol: String,
        val color: Int,
        val board: Boolean,
    )

    /**
     * Order matters here: a site's channel number is its index plus one, so build and onPush read
     * sites[channel - 1]. build also shows an image instead of the symbol for the seventh entry
     * (index 6).
     */
    private val sites = listOf(
        Site("Fórum Sombra", "sombra.hype", "Tópicos e conversas da cidade", "#", 0xFF81EDB0.toInt(), false),
        Site("Bazar", "bazar.hype", "Mercado geral · anúncios dos jogadores", "◇", 0xFFFFC66D.toInt(), true),
        Site("Rede de serviços", "servicos.hype", "Ofertas, pedidos e contatos", "+", 0xFF74C7FF.toInt(), true),
        Site("Encontros", "encontros.hype", "Conheça pessoas e combine encontros", "♡", 0xFFFF8CAB.toInt(), true),
        Site("Arsenal", "arsenal.hype", "Armas e equipamentos da cidade", "⌖", 0xFFFF8D75.toInt(), true),
        Site("Mercado verde", "verde.hype", "Drogas e produtos clandestinos", "*", 0xFF9CD77D.toInt(), true),
        Site("Contrabando", "contrabando.hype", "Produtos ilegais e oportunidades", "▣", 0xFFBEA3FF.toInt(), true),
    )

    /**
     * Names in the same order as sites; channels.size is the highest valid channel number in open.
     */
    private val channels = sites.map { it.name }
    private const val BG = 0xFF101217.toInt()
    private const val GREEN = 0xFF81EDB0.toInt()
    /**
     * channel 0 is the portal. identity holds the alias from the last deepIdentity push and stays
     * empty until one arrives.
     */
    private var channel = 0; private var identity = ""; private var identityView: TextView? = null
    /**
     * messages is keyed by message id, so iteration follows id order and an item repeated by
     * overlapping pages overwrites itself. drafts keeps unsent composer text per channel across
     * calls to open.
     */
    private val messages = sortedMapOf<Int, JSONObject>(); private val drafts = HashMap<Int, String>()
    /**
     * These references point at the views from the most recent build; build and resetAccount
     * replace them.
     */
    private var rows: LinearLayout? = null; internal var input: EditText? = null; private var sc: ScrollView? = null
    internal var status: TextView? = null
    private var titleInput: EditText? = null; private var priceInput: EditText? = null; private var composerBox: LinearLayout? = null
    /**
     * busy means a request or post is waiting for a reply, and requestAt is its start in
     * elapsedRealtime. more and next come from the last accepted history reply: whether older
     * items exist, and the cursor that request passes to load them.
     */
    internal var busy = false; internal var requestAt = 0L; private var more = false; private var next = 0
    /**
     * Set only by the send button, so deepSent clears the composer only after a post made from
     * this page.
     */
    internal var sending = false

    private fun dp(v: Float) = HypePhone.dpx(v)
    private fun text(a: Activity, s: String, size: Float, color: Int = Color.WHITE) =
        TextView(a).apply { text = s; setTextSize(size); setTextColor(color) }
    private fun serviceImage(a: Activity, path: String) = ImageView(a).apply {
        scaleType = ImageView.ScaleType.FIT_CENTER
        setImageBitmap(HypeInventory.loadAsset(a, path))
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }
    /**
     * Pushes, timers and polls all check this, so replies that arrive after the user leaves the
     * page or closes the phone are dropped.
     */
    internal fun active() = HypePhone.isOpen() && HypePhoneApps.currentApp == "deepweb" && rows?.isAttachedToWindow == true
    /**
     * Clears the identity, messages, drafts and view references, so the next account starts on the
     * portal with nothing cached.
     */
    fun resetAccount() { rows = null; input = null; status = null; sc = null; channel = 0; identity = ""; identityView = null; messages.clear(); drafts.clear(); busy = false; sending = false }
    /**
     * before 0 asks for the newest page; a positive value asks for older items and comes from
     * next. The call returns silently if a request is already pending, the page is not active, or
     * airplane mode blocks it.
     */
    private fun request(before: Int = 0) {
        if (busy || !active() || HypePhoneSettings.blockedByAirplane()) return
        busy = true; requestAt = SystemClock.elapsedRealtime(); status?.text = "Conectando…"
        PhoneBridge.phoneAction(0, 12, channel, before.toString(), "")
        // started pins this request's time. The delayed check acts only if requestAt still equals
        // it. For example, with a request at 1000 ms and another at 8000 ms, the first timer fires
        // at 13000, sees requestAt 8000 and does nothing.
        val started = requestAt
        rows?.postDelayed({ if (active() && busy && requestAt == started) { busy = false; sending = false; input?.isEnabled = true; if (identity.isEmpty()) identityView?.text = "Identidade indisponível"; status?.text = "Sem resposta. Toque aqui para tentar novamente." } }, 12_000)
    }

    fun open(id: Int = 0) {
        // Saves the composer text of the channel being left before channel changes.
        input?.let { drafts[channel] = it.text.toString() }
        // Clamps to 0..7, so open(9) shows the last site and a negative id shows the portal.
        channel = id.coerceIn(0, channels.size)
        // Drops the old channel's messages, pending flags and pagination. A late history reply for
        // the old channel is discarded later by the channel check in onPush.
        messages.clear(); busy = false; sending = false; more = false; next = 0
        // The back action returns from a site to HypePhoneDeepWeb.open and from the portal to the
        // home screen.
        HypePhone.openPageFresh(::build, BG to BG) { if (channel > 0) HypePhoneDeepWeb.open() else HypePhone.home() }
    }

    internal fun build(a: Activity, host: FrameLayout) {
        HypePhoneApps.currentApp = "deepweb"
        // Clears the composer references so a forum page never keeps a previous board's fields.
        // titleInput stays null on forums, which is why the handlers read it with ?.
        input = null; titleInput = null; priceInput = null; composerBox = null
        val col = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(BG); setPadding(dp(16f), dp(12f), dp(16f), HypePhone.bottomGestureInset) }
        col.addView(LinearLayout(a).apply {
            gravity = Gravity.CENTER_VERTICAL
            if (channel > 0) {
                addView(text(a, "‹", 30f, GREEN).apply { setOnClickListener { HypePhoneDeepWeb.open() } },
                    LinearLayout.LayoutParams(dp(36f), dp(45f)))
            }
            addView(text(a, if (channel == 0) "Rede Sombra" else channels[channel - 1], 20f).apply { typeface = Typeface.DEFAULT_BOLD }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        })
        col.addView(text(a, if (channel == 0) "PORTAL DA CIDADE" else sites[channel - 1].address, 10f, if (channel == 0) GREEN else sites[channel - 1].color).apply { setPadding(0, dp(6f), 0, dp(10f)) })
        // Tapping copies the alias to the clipboard, but only once an identity is known.
        identityView = text(a, identity.ifEmpty { "Conectando identidade…" }, 8.5f, 0xFFCCCCCC.toInt()).apply {
            typeface = Typeface.MONOSPACE; setPadding(0, 0, 0, dp(12f))
            setOnClickListener {
                if (identity.isNotEmpty()) {
                    (a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("Identificador Deep Web", identity))
                    HypePhone.appToast("Identificador copiado")
                }
            }
        }
        col.addView(identityView)
        // The status line doubles as a retry button. On site pages this listener is replaced below
        // so that a retry also resets the poll clock.
        status = text(a, "", 12f, 0xFFCCCCCC.toInt()).apply { setOnClickListener { if (!busy) request() } }
        col.addView(status)
        // rows points at this list: onPush redraws into it, and active() checks whether it is
        // attached.
        val list = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; rows = this }
        sc = ScrollView(a).apply { addView(list) }
        col.addView(sc, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))

        // The portal has no composer or poll loop. It makes one request whenever the list
        // attaches, and that request ends when the identity reply clears busy.
        if (channel == 0) {
            list.addView(LinearLayout(a).apply {
                gravity = Gravity.CENTER_VERTICAL; setPadding(dp(12f), dp(12f), dp(12f), dp(12f))
                background = HypePhone.rbg(0xFF20252D.toInt(), 12f)
                setOnClickListener { HypePhoneFamily.open() }
                addView(text(a, "◇", 25f, GREEN).apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(dp(40f), dp(40f)))
                addView(LinearLayout(a).apply {
                    orientation = LinearLayout.VERTICAL; setPadding(dp(10f), 0, 0, 0)
                    addView(text(a, "Contato da família", 13f).apply { typeface = Typeface.DEFAULT_BOLD })
                    addView(text(a, "Negociar serviços e acompanhar pedidos", 9.5f, 0xFFCCCCCC.toInt()))
                    addView(text(a, "Contato · Rede Sombra", 8.5f, GREEN).apply { setPadding(0, dp(3f), 0, 0) })
                }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                addView(text(a, "›", 22f, GREEN))
            }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(12f) })
            list.addView(LinearLayout(a).apply {
                orientation = LinearLayout.VERTICAL; setPadding(dp(14f), dp(12f), dp(14f), dp(12f))
                background = HypePhone.rbg(0xFF20252D.toInt(), 12f)
                setOnClickListener { HypePhoneFamily.openLaundry() }
                addView(serviceImage(a, "inventory/items329/dmoney.png"), LinearLayout.LayoutParams(MATCH_PARENT, dp(72f)))
                addView(text(a, "Contato de lavagem", 13f, GREEN).apply { typeface = Typeface.DEFAULT_BOLD })
                addView(text(a, "Dinheiro por origem - consulte a taxa antes de confirmar", 9.5f, 0xFFCCCCCC.toInt()))
            }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(12f) })
            list.addView(text(a, "Diretório de sites", 16f).apply { typeface = Typeface.DEFAULT_BOLD; setPadding(0, 0, 0, dp(4f)) })
            list.addView(text(a, "Escolha uma página para explorar ou publicar.", 10.5f, 0xFFCCCCCC.toInt()).apply { setPadding(0, 0, 0, dp(14f)) })
            sites.forEachIndexed { index, s ->
                list.addView(LinearLayout(a).apply {
                    gravity = Gravity.CENTER_VERTICAL; setPadding(dp(12f), dp(12f), dp(12f), dp(12f))
                    background = HypePhone.rbg(0xFF20252D.toInt(), 12f)
                    // The channel number is the index plus one, matching the sites[channel - 1]
                    // lookups.
                    setOnClickListener { open(index + 1) }
                    if (index == 6) addView(serviceImage(a, "inventory/items344/smugglecrate.png"), LinearLayout.LayoutParams(dp(64f), dp(64f)))
                    else addView(text(a, s.symbol, 25f, s.color).apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(dp(40f), dp(40f)))
                    addView(LinearLayout(a).apply {
                        orientation = LinearLayout.VERTICAL; setPadding(dp(10f), 0, 0, 0)
                        addView(text(a, s.name, 13f).apply { typeface = Typeface.DEFAULT_BOLD })
                        addView(text(a, s.subtitle, 9.5f, 0xFFCCCCCC.toInt())); addView(text(a, s.address, 8.5f, s.color).apply { setPadding(0, dp(3f), 0, 0) })
                    }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                    addView(text(a, "›", 22f, s.color))
                }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(8f) })
            }
            list.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) = request()
                override fun onViewDetachedFromWindow(v: View) = Unit
            })
        } else {
            // shop chooses the listing-board layout: title and price fields plus a toggle to show
            // or hide the composer.
            val shop = sites[channel - 1].board
            // On boards the box starts hidden and the "+ Publicar" line toggles it. On forums it
            // holds only the message row and stays visible.
            composerBox = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }.also { box ->
                if (shop) {
                    col.addView(text(a, "+  Publicar nesta página", 12f, sites[channel - 1].color).apply {
                        gravity = Gravity.CENTER; setPadding(0, dp(10f), 0, dp(10f))
                        setOnClickListener { box.visibility = if (box.visibility == View.VISIBLE) View.GONE else View.VISIBLE }
                    })
                    titleInput = buildField(a, "Título do anúncio", 40)
                    // Channel 4 is Encontros, so its second field asks for place and time instead
                    // of a price.
                    priceInput = buildField(a, if (channel == 4) "Local / horário (opcional)" else "Preço / condição (opcional)", 25)
                    box.addView(titleInput, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(6f) })
                    box.addView(priceInput); box.visibility = View.GONE
                }
                box.addView(LinearLayout(a).apply {
                    gravity = Gravity.CENTER_VERTICAL; setPadding(0, dp(6f), 0, dp(10f))
                    val edit = HypeEditText(a).apply { hint = if (shop) "Descrição curta" else "Escreva no fórum"; textSize = 11f; setHintTextColor(Color.GRAY); setTextColor(Color.WHITE); maxLines = 3; filters = arrayOf(InputFilter.LengthFilter(240)); setText(drafts[channel] ?: ""); background = HypePhone.rbg(0xFF20252D.toInt(), dp(16f).toFloat()); setPadding(dp(12f), dp(10f), dp(12f), dp(10f)) }
                    input = edit
                    addView(edit, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                    addView(text(a, "↑", 28f, GREEN).apply {
                        contentDescription = "Enviar mensagem"; gravity = Gravity.CENTER
                        setOnClickListener {
                            // On boards the post is wrapped as a JSON object with v 1, title,
                            // price and body. onPush parses any message text with v 1 back into
                            // those parts.
                            var text = edit.text.toString().trim()
                            if (shop) {
                                val itemTitle = titleInput?.text.toString().trim()
                                if (itemTitle.isEmpty() || text.isEmpty()) { HypePhone.appToast("Preencha título e descrição"); return@setOnClickListener }
                                text = JSONObject().put("v", 1).put("title", itemTitle).put("price", priceInput?.text.toString().trim()).put("body", text).toString()
                            }
                            if (text.isEmpty() || busy || HypePhoneSettings.blockedByAirplane()) return@setOnClickListener
                            // The limit is measured after wrapping and in UTF-8 bytes. A
                            // 200-character description passes the 240-character field filter, but
                            // adding the title and JSON keys can push it over and get it rejected
                            // here.
                            if (text.toByteArray(Charsets.UTF_8).size > 240) { HypePhone.appToast("Mensagem muito longa (máximo 240 bytes)"); return@setOnClickListener }
                            // The field stays disabled until deepSent, deepError, a matching
                            // history reply or the timeout enables it again.
                            busy = true; sending = true; requestAt = SystemClock.elapsedRealtime(); status?.text = "Enviando…"; edit.isEnabled = false
                            PhoneBridge.phoneAction(0, 13, channel, "", text)
                        }
                    }, LinearLayout.LayoutParams(dp(38f), dp(38f)))
                })
                col.addView(box)
            }

            // lastPoll is local to this build, so each rebuilt page starts its own refresh clock.
            var lastPoll = 0L
            // Runs every second while the page is active and stops rescheduling itself once it is
            // not.
            val poll = object : Runnable { override fun run() {
                if (!active()) return
                val now = SystemClock.elapsedRealtime()
                // Same 12-second timeout as request's delayed check; whichever runs first frees
                // the page.
                if (busy && now - requestAt > 12_000) { busy = false; sending = false; input?.isEnabled = true; status?.text = "Sem resposta. Toque aqui para tentar novamente." }
                // When idle, refreshes the history every 5 seconds. Any manual retry or attach
                // moves lastPoll forward.
                if (!busy && now - lastPoll > 5_000) { lastPoll = now; request() }
                list.postDelayed(this, 1_000)
            } }
            status?.setOnClickListener { if (!busy) { lastPoll = SystemClock.elapsedRealtime(); request() } }
            list.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                // Each attach starts one loop, and detach removes it, so reattaching does not
                // stack duplicate loops.
                override fun onViewAttachedToWindow(v: View) { lastPoll = SystemClock.elapsedRealtime(); request(); v.postDelayed(poll, 1_000) }
                override fun onViewDetachedFromWindow(v: View) { v.removeCallbacks(poll) }
            })
        }
        host.addView(col, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }

    /**
     * Single-line field with a character limit, used for the listing title (40) and the price or
     * place (25).
     */
    private fun buildField(a: Activity, hint: String, limit: Int) = HypeEditText(a).apply { this.hint = hint; setTextColor(Color.WHITE); setHintTextColor(Color.GRAY); textSize = 11f; setSingleLine(true); filters = arrayOf(InputFilter.LengthFilter(limit)); background = HypePhone.rbg(0xFF20252D.toInt(), 12f); setPadding(dp(12f), dp(10f), dp(12f), dp(10f)) }

    /**
     * Handles replies pushed from the bridge. The action name picks the branch, and nothing is
     * handled while the page is not active.
     */
    fun onPush(action: String, payload: JSONObject) {
        if (!active()) return
        if (action == "deepIdentity") {
            identity = payload.optString("alias"); identityView?.text = identity
            // On the portal the identity reply ends the pending request. On site pages busy stays
            // set until the history arrives.
            if (channel == 0) { busy = false; status?.text = "" }
            return
        }
        // An error shows the server text in the status line, frees the page and re-enables the
        // composer.
        if (action == "deepError") { if (identity.isEmpty()) identityView?.text = "Identidade indisponível"; busy = false; sending = false; input?.isEnabled = true; status?.text = payload.optString("text"); return }
        if (action == "deepSent") {
            // The fields and the saved draft are cleared only if this page made the post. The
            // board composer then collapses.
            if (sending) { input?.text?.clear(); titleInput?.text?.clear(); priceInput?.text?.clear(); if (channel > 0 && sites[channel - 1].board) composerBox?.visibility = View.GONE; drafts.remove(channel) }
            sending = false; input?.isEnabled = true; return
        }
        // Only history for the channel currently shown is used; everything else is ignored.
        if (action != "deepHistory" || payload.optInt("channel") != channel) return
        busy = false; sending = false; input?.isEnabled = true; status?.text = if (channel > 0 && sites[channel - 1].board) "Publicações dos jogadores" else "Fórum conectado"
        // before echoes the cursor of the request. If there is no items array, the reply stops
        // here after updating the status.
        val before = payload.optInt("before"); val items = payload.optJSONArray("items") ?: return
        // Pagination state is taken from the reply when it is an older page, or while at most 20
        // messages were held before this merge.
        if (before > 0 || messages.size <= 20) { more = payload.optInt("more") == 1; next = payload.optInt("next") }
        // oldLast is the newest id before the merge and is used below to detect new arrivals.
        // Items with the same id replace the stored copy.
        val oldLast = messages.lastKeyOrNull(); for (i in 0 until items.length()) items.optJSONObject(i)?.let { messages[it.optInt("id")] = it }
        // Caps the cache at 200 by dropping the lowest ids. For example, 195 held plus 10 new
        // leaves 200 after the 5 oldest are removed.
        while (messages.size > 200) messages.remove(messages.firstKey())
        val list = rows ?: return; val a = HypePhone.activity() ?: return
        // The list is rebuilt from scratch on every history reply, so the scroll offset is saved
        // first.
        val oldScroll = sc?.scrollY ?: 0; list.removeAllViews()
        // The button appears only when the last accepted reply reported older items. It asks for
        // the page before next.
        if (more) list.addView(text(a, "Carregar anteriores", 10.5f, GREEN).apply { gravity = Gravity.CENTER; setPadding(0, dp(14f), 0, dp(14f)); setOnClickListener { request(next) } })
        if (messages.isEmpty()) list.addView(text(a, if (sites[channel - 1].board) "Nenhum anúncio ainda. Seja o primeiro a publicar." else "Nenhum tópico ainda. Comece uma conversa.", 11f, 0xFF888888.toInt()))
        val timeFmt = SimpleDateFormat("HH:mm", Locale.getDefault())
        messages.values.forEach { item ->
            val own = item.optInt("own") == 1 && item.optInt("own") != 0
            val site = sites[channel - 1]
            // The text is shown as a listing only if it parses as JSON with v 1. Anything else,
            // including ordinary forum text, is shown as a plain body.
            val parsed = runCatching { JSONObject(item.optString("text")) }.getOrNull()?.takeIf { it.optInt("v") == 1 }
            val bubble = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(10f), dp(7f), dp(10f), dp(7f)); background = HypePhone.rbg(if (own) 0xFF203D30.toInt() else 0xFF20252D.toInt(), 10f) }
            val alias = item.optString("alias")
            bubble.addView(text(a, (if (own) "Você · " else "") + alias, 8f, site.color).apply { typeface = Typeface.MONOSPACE; setTextIsSelectable(true) })
            if (parsed != null) {
                bubble.addView(text(a, parsed.optString("title"), 12f).apply { typeface = Typeface.DEFAULT_BOLD; setPadding(0, dp(4f), 0, dp(3f)) })
                parsed.optString("price").takeIf { it.isNotBlank() }?.let { bubble.addView(text(a, it, 10.5f, site.color)) }
            }
            bubble.addView(text(a, parsed?.optString("body") ?: item.optString("text"), 11f))
            bubble.addView(text(a, "#${item.optInt("id")} · ${timeFmt.format(Date(item.optLong("timestamp")))}", 8.5f, 0xFFCCCCCC.toInt()).apply { gravity = Gravity.END })
            // Board listings span the full width. Forum bubbles are 77% of the screen width,
            // aligned to the end for your own messages and to the start for others.
            list.addView(bubble, LinearLayout.LayoutParams(if (site.board) MATCH_PARENT else (HypePhone.sw * .77f).toInt(), WRAP_CONTENT).apply { gravity = if (own) Gravity.END else Gravity.START; bottomMargin = dp(5f) })
        }
        // Runs after layout. It jumps to the bottom only on a forum when a newest-page reply
        // brought a new highest id; otherwise it restores the old offset, so loading older items
        // keeps the view in place.
        sc?.post { if (before == 0 && oldLast != messages.lastKeyOrNull() && !sites[channel - 1].board) sc?.fullScroll(View.FOCUS_DOWN) else sc?.scrollTo(0, oldScroll) }
    }
    /**
     * lastKey throws on an empty map, so this returns null instead and the comparison with the new
     * last key still works.
     */
    private fun SortedMap<Int, JSONObject>.lastKeyOrNull() = if (isEmpty()) null else lastKey()
}
