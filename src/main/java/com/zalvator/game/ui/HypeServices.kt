/*
 * Runs one modal service session at a time over the game activity. request opens a session: it
 * takes a fresh token, adds a full-screen root view and sends action 0 through ServicesBridge.
 * receive checks each server frame before it stores the frame in data and calls render. The checks
 * cover the token prefix, the op window, the view name, per-service size limits and the last sent
 * sequence. All state lives in this object and is shared with the panel objects it calls, which
 * read data, status, px and the styling helpers and call send back. Only one request may be in
 * flight: send sets waiting, and a reply, a rejection, the timeout or dismiss clears it.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Space
import android.widget.TextView
import org.json.JSONObject
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.min

/**
 * Requested public services. Requests carry an incrementing session token; any response for a closed
 * or replaced token is discarded, so stale modal data cannot reopen a service.
 */
object HypeServices {
    /**
     * Activity that owns the current session. request sets it and dismiss clears it. The
     * view-building helpers read it with !!, so they may only be called while a session is open.
     */
    internal var activity: Activity? = null
    /**
     * Overlay added with addContentView in request. Every shell, tablet and dialog is placed
     * inside it. Removing it from its parent is how dismiss hides the service.
     */
    internal var root: FrameLayout? = null
    /**
     * Main-looper handler for the reply timeout, the delayed dismiss after a failed send and the
     * PIN success pause. Each posted callback compares the token it captured, so it does nothing
     * once the session has changed.
     */
    internal val handler = Handler(Looper.getMainLooper())
    /**
     * Session token sent with every request and compared with the number before the newline of
     * every reply. Zero means no session, which is what isShowing tests.
     */
    internal var token = 0
    /**
     * Counter that hands out tokens. It wraps from Int.MAX_VALUE back to 1, so a live token is
     * never 0 or negative.
     */
    private var sessions = 0
    /**
     * Sequence of the last request the bridge accepted. Replies must echo it as "seq", so a late
     * reply to an earlier request of the same session is dropped.
     */
    private var sequence = 0
    /**
     * Service type of the open session, or 0 after dismiss. receive accepts only ops service
     * (data), service + 1 (rejection) and service + 2 (close).
     */
    internal var service = 0
    /**
     * True from a successful send until a matching reply, a rejection, the timeout or dismiss.
     * While it is true, send returns at once and the shared buttons ignore clicks.
     */
    internal var waiting = false
        private set
    /**
     * Last accepted reply. Its "view" picks the renderer, and several checks in receive compare a
     * new frame against it before replacing it.
     */
    internal var data: JSONObject? = null
    /**
     * Status label of the shell built last; each shell helper replaces it. send and receive write
     * progress and error text here.
     */
    internal var status: TextView? = null
    /**
     * Pending reply timeout. send replaces it; a reply, a rejection or dismiss removes it from the
     * handler.
     */
    private var timeout: Runnable? = null
    /**
     * Digits typed on the PIN keypad, capped at 8. Cleared when a session opens, on most renders
     * and on dismiss.
     */
    private var pin = ""
    /**
     * Bank history filter: -1 shows all, 0 today, 1 yesterday, 2 the last three days. request
     * resets it to -1.
     */
    private var bankDay = -1
    /**
     * Page asked for by openF1, consumed by the first accepted reply of service 180; -1 means
     * none.
     */
    private var pendingF1Page = -1
    /**
     * Queued (action, page) for service 180. Only the latest is kept, and it goes out once no
     * request is in flight.
     */
    private var f1Navigation: Pair<Int, Int>? = null
    /**
     * Screen height in pixels, the base of every px size. request refreshes it from the activity;
     * 1080 applies until the first request.
     */
    private var screenHeight = 1080
    /**
     * Set by the transfer dialog while a recipient lookup is pending; receive hands it a
     * "bankLookup" frame without touching data.
     */
    private var bankLookupCb: ((JSONObject) -> Unit)? = null
    /**
     * Invoked with the rejection message when service 30 gets a rejection, so the open transfer
     * dialog can show it.
     */
    private var bankTransferFail: ((String) -> Unit)? = null
    /**
     * Toast text queued by a confirmed transfer. It is shown, then cleared, when the next "bank"
     * view is accepted.
     */
    private var bankTransferDone: String? = null
    /**
     * Currency formatter for money; shared, so it is only used from the main thread this object
     * runs on.
     */
    private val currency = NumberFormat.getCurrencyInstance(Locale.forLanguageTag("pt-BR"))
    /**
     * Views drawn in the square tactical style: bg drops the corner radius and label switches to
     * the HypeOrgStyle face.
     */
    private val tacticalViews = setOf(
        "bank", "bankPin", "atmChoice", "jobs", "jobWork", "jobStats", "jobMissions", "jobPayment",
        "jobContract",
        "jobAdmin", "org", "police"
    )

    /**
     * ARGB colours used by the shared helpers and by the panel objects that build on them.
     */
    const val PANEL = 0xFF252B2D.toInt()
    const val RED = 0xFFC93D3D.toInt()
    const val WHITE = 0xFFF2F3F4.toInt()
    const val DIM = 0xFFADB3B8.toInt()

    /**
     * Opens service 180 and then jumps to the given page once the first reply arrives. Nothing
     * happens if any session is already open.
     */
    @JvmStatic
    fun openF1(a: Activity, page: Int) {
        if (isShowing) return
        // Stored before request, because receive reads it when the first accepted reply comes in.
        // request itself always asks for page 24.
        pendingF1Page = page
        request(a, 180)
        // request can refuse, for example when another modal is showing. In that case no session
        // of 180 exists, and the page is cleared so a later session does not act on it.
        if (!isShowing || service != 180) pendingF1Page = -1
    }

    /**
     * Needs an open 180 session with data. When HypeF1Home.supported is set, it asks the server
     * for page 24. Otherwise it marks home active and redraws locally from the data already held.
     */
    internal fun showF1Home() {
        if (service != 180 || data == null) return
        if (HypeF1Home.supported) navigateF1(1, 24)
        else {
            HypeF1Home.active = true
            HypeF1.render()
        }
    }

    /**
     * Only actions 1 and 5 go through, and HypeF1Home.active follows whether the target is page
     * 24. The request is queued and sent at once when idle. Otherwise it waits for receive to
     * drain it after the current reply. Two taps while waiting send only the second.
     */
    internal fun navigateF1(action: Int, page: Int) {
        if (service != 180 || token == 0) return
        if (action !in listOf(1, 5)) return
        HypeF1Home.active = page == 24
        f1Navigation = action to page
        status?.text = "Carregando…"
        drainF1Navigation()
    }

    /**
     * Returns true only when it actually sent. receive uses that to skip rendering a reply that a
     * newer navigation is about to replace. The queue is cleared before sending, so a send the
     * bridge refuses is not retried.
     */
    private fun drainF1Navigation(): Boolean {
        if (waiting || service != 180) return false
        val navigation = f1Navigation ?: return false
        f1Navigation = null
        send(navigation.first, navigation.second)
        return true
    }

    /**
     * Derived only from the token, so it turns false the moment dismiss zeroes it.
     */
    @JvmStatic
    val isShowing: Boolean get() = token != 0

    @JvmStatic
    fun getService(): Int = service

    /** Services whose shell fills the whole screen. */
    private val fullscreen: Boolean get() = service == 60 || service == 90 || service == 100 || service == 180

    /**
     * Converts a fraction of screen height to whole pixels, truncated and at least 1. At 1080 px,
     * .019f gives 20.52, so 20; .0005f gives 0.54, which is raised to 1.
     */
    internal fun px(fraction: Float): Int = (screenHeight * fraction).toInt().coerceAtLeast(1)

    /**
     * Formats whole reais with pt-BR grouping and decimal comma; 1500 becomes R$ 1.500,00.
     */
    internal fun money(value: Long): String = currency.format(value)

    /**
     * Reads the live service and data. Helpers called before the first reply therefore see the
     * tactical style only for service 60.
     */
    private val tacticalSurface: Boolean
        get() = service == 60 || data?.optString("view") in tacticalViews

    /**
     * Drawable fill with a rounded corner sized from the screen height, or square corners on
     * tactical surfaces.
     */
    internal fun bg(color: Int = PANEL, radius: Float = .012f): GradientDrawable =
        GradientDrawable().apply {
            setColor(color)
            cornerRadius = if (tacticalSurface) 0f else px(radius).toFloat()
        }

    /**
     * Text size is set in raw pixels from px, so type scales with screen height rather than
     * density. It needs activity to be set.
     */
    internal fun label(text: String, fractionSize: Float = .019f, color: Int = WHITE, bold: Boolean = false): TextView =
        TextView(activity).apply {
            this.text = text
            setTextColor(color)
            gravity = Gravity.CENTER_VERTICAL
            setTextSize(TypedValue.COMPLEX_UNIT_PX, px(fractionSize).toFloat())
            includeFontPadding = false
            if (tacticalSurface) typeface = HypeOrgStyle.face(context, bold)
            else if (bold) typeface = Typeface.DEFAULT_BOLD
        }

    /**
     * Selected outlines use a thicker red stroke: px(.0022f) against px(.0013f), which is 2 px
     * against 1 px at 1080.
     */
    internal fun outline(selected: Boolean = false): GradientDrawable =
        GradientDrawable().apply {
            setColor(0x281C1C1C)
            cornerRadius = px(.002f).toFloat()
            setStroke(
                px(if (selected) .0022f else .0013f).coerceAtLeast(1),
                if (selected) RED else 0x45FFFFFF
            )
        }

    /**
     * System click sound is off because HypeUiAudio plays its own. Clicks are ignored while a
     * request is pending, so actions cannot be sent twice.
     */
    internal fun button(text: String, onClick: () -> Unit): TextView = label(text, .018f, WHITE, true).apply {
        gravity = Gravity.CENTER
        background = outline()
        isFocusable = true
        setPadding(px(.016f), px(.012f), px(.016f), px(.012f))
        isSoundEffectsEnabled = false
        setOnClickListener {
            if (!waiting) { HypeUiAudio.click(activity); onClick() }
        }
    }

    /**
     * Same behaviour as button, with a solid red fill replacing the outline.
     */
    internal fun buttonPrimary(text: String, onClick: () -> Unit): TextView = button(text, onClick).apply {
        background = bg(RED, .002f)
    }

    /**
     * Opens a service session when nothing blocks it. It resets the session state, builds the root
     * overlay and placeholder UI, and sends action 0.
     */
    /**
     * Outgoing frames of a session opened by show go to this callback instead of ServicesBridge;
     * the dismiss of that session clears it.
     */
    internal var local: ((Int, Int, Int, Int, Int, String) -> Boolean)? = null

    /** One frame out: to local when show set it, else through ServicesBridge. */
    internal fun bridge(type: Int, t: Int, seq: Int, action: Int, value: Int, text: String): Boolean =
        local?.invoke(type, t, seq, action, value, text) ?: ServicesBridge.send(type, t, seq, action, value, text)

    /**
     * Opens service kind (120 through HypeFuel) with its outgoing frames handed to cb as (service,
     * token, seq, action, value, text); cb answers through receive as the server would.
     */
    fun show(a: Activity, kind: Int, cb: (Int, Int, Int, Int, Int, String) -> Boolean) {
        if (isShowing) return
        local = cb
        if (kind == 120) HypeFuel.request(a) else { request(a, kind); if (!isShowing) local = null }
    }

    @JvmStatic
    fun request(a: Activity, type: Int) {
        // Type 230 follows a separate path. It opens only while the character creator or clothing
        // shop is showing. It creates no root or status view, does not refresh screenHeight, and
        // hands the UI to HypeAppearanceCartProtocol.
        if (type == 230) {
            if (!isShowing && (HypeCharacterCreator.isShowing || HypeClothingShop.isShowing)) {
                activity = a
                sessions = if (sessions == Int.MAX_VALUE) 1 else sessions + 1
                token = sessions
                sequence = 0
                service = type
                data = null
                root = null
                status = null
                waiting = false
                HypeAppearanceCartProtocol.begin()
                send(0)
            }
            return
        }
        // Called before any refusal check, so it runs even when no session ends up opening.
        HypePlayerGuide.menuOpened()
        if (HypeRequests.isShowing) {
            if (type == 90) HypeNotify.toast(a, "Feche a tela atual para abrir a garagem.")
            return
        }
        // Refuses unknown types, a session already open here, and any of the listed modals. For
        // type 90 the toast appears only when the blocker is another modal, not this object's own
        // session.
        if (type !in listOf(30, 40, 50, 60, 70, 90, 100, 180, 190, 200, 210, 220, 243, 246) ||
            isShowing || HypeIdentity.isShowing || HypeShop.isShowing() || HypeNpcDialog.isShowing() ||
            HypePauseMenu.isShowing || HypeCharacterCreator.isShowing || HypeClothingShop.isShowing ||
            HypeRegister.isShowing || HypeSpawnScreen.isShowing || HypeDeathScreen.isShowing) {
            if (type == 90 && !isShowing) HypeNotify.toast(a, "Feche a tela atual para abrir a garagem.")
            return
        }
        // Inventory and phone block separately so type 90 can show a message naming them.
        if (HypeInventory.isShowing() || HypePhone.isShowing()) {
            if (type == 90) HypeNotify.toast(a, "Feche a mochila ou o telefone para abrir a garagem.")
            return
        }
        HypeDiscord.dismissHint()
        activity = a
        screenHeight = a.resources.displayMetrics.heightPixels
        // A fresh token invalidates every callback and reply still carrying the previous one;
        // sequence restarts at 0, so the first request carries 1.
        sessions = if (sessions == Int.MAX_VALUE) 1 else sessions + 1
        token = sessions
        sequence = 0
        service = type
        pin = ""
        bankDay = -1
        data = null
        // Per-type panel state is reset before the first reply, so nothing from an earlier session
        // is rendered with new data.
        if (type == 40) HypeJobSite.prepareContract()
        if (type == 70) HypeOrgPanel.reset()
        if (type == 60) HypeDealer.reset()
        if (type == 90) HypeGarage.reset()
        if (type == 100) HypeTrade.reset()
        if (type == 180) { HypeF1Frame.reset(); HypeF1Shop.reset(); HypeF1Passport.reset() }
        // Game input handlers are stopped while the modal covers the screen.
        HypePcControls.stop()
        HypeKeyboardControls.reset()
        val surface = FrameLayout(a)
        // Clickable so touches on the dimmed area do not fall through to views below.
        surface.isClickable = true
        surface.setBackgroundColor(
            if (type == 40 || type == 200 || type == 210 || type == 220) Color.TRANSPARENT
            else 0xA8000000.toInt()
        )
        root = surface
        a.addContentView(surface, FrameLayout.LayoutParams(-1, -1))
        // Paired with nativeSetRadialOpen(false) in dismiss.
        BigMapBridge.nativeSetRadialOpen(true)
        HypeUiAudio.open(a)
        // Placeholder screen until the first reply renders. Type 40 gets none and stays on its
        // transparent surface.
        if (type == 70) HypeOrgTabletFrame.loading()
        else if (type == 90) HypeGaragePanel.loading()
        else if (type == 60) HypeDealerPanel.loading()
        else if (type != 40) shell("Consultando serviço…")
        // Service 180 passes 24 as the argument, the page that navigateF1 treats as home.
        send(0, if (type == 180) 24 else 0)
    }

    /**
     * Sends one request for the open session. It does nothing while a request is pending or no
     * session exists. The next sequence is only committed after the bridge accepts, so a refused
     * send leaves sequence unchanged. With sequence 3, the frame carries 4 and the reply must echo
     * seq 4.
     */
    internal fun send(action: Int, arg: Int = 0, text: String = "") {
        if (waiting || token == 0) return
        val seq = sequence + 1
        // On bridge refusal, service 60 keeps its session and reports through HypeDealer. Others
        // show the error and close 2.5 s later, but only if the same session still has no data. A
        // screen already showing data stays open.
        if (!bridge(service, token, seq, action, arg, text)) {
            if (service == 60) {
                HypeDealer.failed("O pedido não foi enviado. Confira sua conexão e tente novamente.")
                return
            }
            status?.text = "Falha ao enviar. Tente novamente."
            if (service == 180) {
                if (HypeF1VipPurchase.awaitingReply()) {
                    HypeF1VipPurchase.failure("Falha ao enviar. Tente novamente ou consulte o resultado do pedido pendente.")
                }
            }
            val sessionToken = token
            handler.postDelayed({ if (token == sessionToken && data == null) dismiss() }, 2500L)
            return
        }
        sequence = seq
        waiting = true
        // Progress text shown while waiting, picked by service and action.
        status?.text = when {
            service == 90 && action == 0 -> "Carregando veículos…"
            service == 180 && action in listOf(1, 5) -> "Carregando…"
            else -> "Aguardando confirmação do servidor…"
        }
        // Only one timeout is ever pending; the previous one is cancelled before a new one is
        // made.
        timeout?.let { handler.removeCallbacks(it) }
        val sessionToken = token
        // Fires only if the same session is still waiting. Service 60 stays open and tells
        // HypeDealer; action 2 is reported as unconfirmed rather than failed. A pending VIP
        // purchase in 180 also stays open. Everything else toasts and closes the session.
        timeout = Runnable {
            if (token == sessionToken && waiting) {
                if (service == 60) {
                    waiting = false
                    if (action == 2) HypeDealer.unconfirmedPurchase()
                    else HypeDealer.failed(
                        "O servidor não respondeu à concessionária. Feche e abra a vitrine para tentar novamente.",
                        true
                    )
                    return@Runnable
                }
                if (service == 180 && HypeF1VipPurchase.awaitingReply()) {
                    waiting = false
                    HypeF1VipPurchase.failure()
                    return@Runnable
                }
                if (service == 180) HypeF1VehicleRentals.transportFailure()
                if (service == 180) HypeF1VipPurchase.failure()
                activity?.let {
                    HypeNotify.toast(it, "Sem resposta. Reabra o serviço e confira o estado antes de repetir a operação.")
                }
                dismiss()
            }
        }
        // 15 000 ms is the longest a request may stay unanswered before the runnable above acts.
        handler.postDelayed(timeout!!, 15_000L)
    }

    /** Accepts the retained legacy organization frame without allowing it to reopen another service. */
    @JvmStatic
    fun receiveLegacyOrg(a: Activity, op: Int, payload: String): Boolean {
        // Checks the op range, a payload of at most 8191 chars, and a numeric prefix of 1 to 10
        // chars before the newline. It returns true whenever the frame is well formed, even when
        // no service 70 session exists to receive it.
        if (op !in 70..72 || payload.length > 8191) return false
        val split = payload.indexOf('\n')
        if (split !in 1..10 || payload.substring(0, split).toIntOrNull() == null) return false
        if (service == 70) receive(a, op, payload)
        return true
    }

    /**
     * Owns territory rejections even when the requesting modal was closed before the server replied.
     */
    @JvmStatic
    fun receiveTerritoryError(a: Activity, payload: String): Boolean {
        // The prefix must be a positive number of at most 10 digits. The body must parse as JSON
        // with a positive "seq" and a string "message". It is forwarded as op 244, which is 243 +
        // 1, so receive treats it as a rejection, still checking token and seq.
        val split = payload.indexOf('\n')
        if (split !in 1..10) return false
        val session = payload.substring(0, split).toIntOrNull()
        if (session == null || session <= 0) return false
        val body = runCatching { JSONObject(payload.substring(split + 1)) }.getOrNull() ?: return false
        if (body.optInt("seq", -1) <= 0 || body.opt("message") !is String) return false
        if (service == 243) receive(a, 244, payload)
        return true
    }

    /**
     * Entry point for every server frame of the open session. It routes data frames to validation
     * and render, rejections to the panels and the status line, and close frames to dismiss.
     * Frames that fail any check are dropped without clearing waiting, so the timeout still
     * governs the request.
     */
    @JvmStatic
    fun receive(a: Activity, op: Int, payload: String) {
        // Payloads over 16383 chars for services 40, 60, 90 and 180, or over 8191 for the rest,
        // are dropped. So is any op outside service..service + 2. For service 30 only ops 30, 31
        // and 32 pass.
        if (token == 0 ||
            payload.length > (if (service == 40 || service == 60 || service == 90 || service == 180) 16383 else 8191) ||
            op > service + 2 || op < service) return
        val split = payload.indexOf('\n')
        // The text before the first newline must equal the live token. With token 7, only "7\n{…}"
        // passes.
        if (split < 1 || payload.substring(0, split).toIntOrNull() != token) return
        // The close frame (service + 2) ends the session; the dealer may attach a closing message.
        if (op == service + 2) {
            val message = if (service == 60) runCatching { JSONObject(payload.substring(split + 1)).optString("message") }
                .getOrDefault("") else ""
            if (message.isNotBlank()) {
                waiting = false
                timeout?.let { handler.removeCallbacks(it) }
                HypeDealer.closed(message)
            } else dismiss()
            return
        }
        // Malformed JSON is dropped silently, leaving waiting set.
        val current = try {
            JSONObject(payload.substring(split + 1))
        } catch (e: Exception) {
            return
        }
        val previous = data
        // Lets through an unrequested page-29 frame for the same account when the previous page-29
        // frame answered the current sequence with familyPending true and this one has it false.
        // It must still carry the same seq.
        val f1Refresh = service == 180 && op == 180 && previous != null &&
            previous.optString("view") == "f1" && previous.optInt("page", -1) == 29 &&
            previous.optInt("seq", -1) == sequence &&
            previous.optInt("account", -1) >= 0 && previous.opt("familyPending") == true &&
            current.optString("view") == "f1" && current.optInt("page", -1) == 29 &&
            current.optInt("account", -1) == previous.optInt("account", -1) &&
            current.opt("familyPending") == false
        // When nothing is pending, only push frames pass. These are: appearance data or a
        // rejection while busy (230), data for 246, 243 and 100, and service 40 work views
        // matching the view on screen. Any other late frame is discarded.
        if (!waiting && !f1Refresh) {
            val appearanceFrame = service == 230 && (op == 230 || (op == 231 &&
                data?.optString("view") == "appearance" && data?.optBoolean("busy") == true))
            val streetJobsFrame = service == 246 && op == 246
            val territoryFrame = service == 243 && op == 243
            val tradeFrame = service == 100 && op == 100
            val logisticsFrame = service == 40 && op == 40 &&
                current.optString("view") in listOf("jobWork", "minerStation", "logistics") &&
                data?.optString("view") == current.optString("view")
            if (!appearanceFrame && !streetJobsFrame && !territoryFrame && !tradeFrame && !logisticsFrame) return
        }
        // Applies to pushes too: they must echo the sequence of the last request.
        if (current.optInt("seq", -1) != sequence) return
        when (op) {
            // Rejection. The message falls back to a default and is capped at 256 chars. Each
            // service's panel is told in turn. Services with nothing shown yet (40, 90, 243, and
            // 70 after a toast) close instead of showing an empty screen. Finally any queued
            // navigation is sent.
            service + 1 -> {
                if (service == 180) HypeF1Events.failed()
                val message = current.optString("message").ifEmpty { "O servidor recusou o pedido sem informar o motivo." }.take(256)
                waiting = false
                timeout?.let { handler.removeCallbacks(it) }
                if (service == 60) { HypeDealer.failed(message); return }
                if (this.data == null &&
                    (service == 40 || service == 90 || service == 243)
                ) { dismiss(); return }
                if (service == 40 && this.data?.optString("view") == "logistics") {
                    HypeLogistics.failed(message)
                }
                if (service == 70) HypeOrgMdt.failure(message)
                if (service == 180) HypeF1Shop.recipientFailed(message)
                if (service == 180) HypeF1VipPurchase.failure(message)
                // Page 21 is redrawn after the rental state is reset, so the screen reflects the
                // failure.
                if (service == 180 && this.data?.optInt("page") == 21) {
                    HypeF1VehicleRentals.transportFailure(); HypeF1.render()
                }
                // Appearance sessions report through the cart protocol only and skip the status
                // line.
                if (service == 230) {
                    this.data?.put("busy", false)
                    HypeAppearanceCartProtocol.failed(message)
                    return
                }
                // A failed first request for 210 gets a screen with the message and a retry button
                // that resends action 0.
                if (service == 210 && this.data == null) {
                    shell("Leilão de veículos").apply {
                        gravity = Gravity.CENTER
                        addView(label(message, .025f, WHITE, true).apply { gravity = Gravity.CENTER },
                            LinearLayout.LayoutParams(-1, -2))
                        addView(button("TENTAR NOVAMENTE") { send(0) },
                            LinearLayout.LayoutParams(-1, px(.055f)).apply { topMargin = px(.025f) })
                    }
                }
                if (service == 180 && this.data?.optInt("page") == 18) HypeF1Boxes.failed()
                if (service == 30) bankTransferFail?.invoke(message)
                if (service == 70 && this.data == null) {
                    activity?.let { HypeNotify.toast(it, message) }
                    dismiss()
                    return
                }
                this.status?.text = message
                if (service == 40 && this.data?.optString("view") == "jobPayment") {
                    HypeJobPayment.failed(message)
                }
                // Rejection cleared waiting, so a navigation queued during the request can go out
                // now.
                drainF1Navigation()
            }
            else -> {
                // Only frames the cart protocol accepts are applied. Any other frame leaves
                // waiting set and data untouched.
                if (service == 230) {
                    if (HypeAppearanceCartProtocol.valid(current)) {
                        waiting = false
                        timeout?.let { handler.removeCallbacks(it) }
                        this.data = current
                        HypeAppearanceCartProtocol.receive(current)
                    }
                    return
                }
                val view = current.optString("view")
                // Lookup answers feed the transfer dialog only; data and the current screen stay
                // as they are.
                if (service == 30 && view == "bankLookup") {
                    waiting = false
                    timeout?.let { handler.removeCallbacks(it) }
                    status?.text = ""
                    bankLookupCb?.invoke(current)
                    return
                }
                // From here each service allows only its own views and bounded list sizes; any
                // failure returns before waiting is cleared.
                if ((service == 30 && view !in listOf("atmChoice", "bankPin", "bank")) ||
                    (service == 40 && view !in listOf("jobs", "jobContract", "jobWork", "jobPayment", "jobStats", "jobMissions", "minerStation", "logistics"))
                ) return
                if (service == 50 && view != "missions") return
                if (service == 50 && view == "missions") {
                    val step = current.optInt("step", -1)
                    if (step !in 0..5) return
                }
                if (service == 70 && view == "police") {
                    if (current.optInt("version") != 1) return
                    val page = current.optInt("page", -1)
                    if (page !in 0..22) return
                    if ((current.optJSONArray("rows")?.length() ?: 0) > 20) return
                }
                if (service == 70 && view != "police") {
                    if (view != "org") return
                    if ((current.optJSONArray("members")?.length() ?: 0) > 30) return
                    val kind = current.optInt("kind", -1)
                    if (kind !in 0..4) return
                }
                if (service == 60) {
                    if (view != "dealer") return
                    // A missing array gives a null length, and null !in a range is true, so
                    // missing arrays are rejected too. The garage also needs at least one car.
                    if (current.optJSONArray("cars")?.length() !in 0..64 ||
                        current.optJSONArray("owned")?.length() !in 0..16) return
                }
                if (service == 90) {
                    if (view != "garage") return
                    if (current.optJSONArray("cars")?.length() !in 1..64 ||
                        current.optJSONArray("owned")?.length() !in 0..20) return
                }
                // The trade bag must exist and hold at most 30 entries.
                if (service == 100 &&
                    (view != "trade" || current.optJSONArray("bag")?.length()?.let { it <= 30 } != true)
                ) return
                if (service == 200 &&
                    (view != "jobAdmin" || current.optJSONArray("fields")?.length() != 18)
                ) return
                if (service == 210 && !HypeAuction.valid(current)) return
                if (service == 246 && !HypeStreetJobs344.valid(current)) return
                if (service == 243 && !HypeTerritoryAdmin.valid(current)) return
                if (service == 220 && !HypeWorldScreenAdmin.valid(current)) return
                if (service == 190 &&
                    (view != "discord" || current.optString("code").length > 35 ||
                        current.optString("pendingDiscordId").length > 20)) return
                if (service == 180) {
                    // Since && binds tighter than ||, this rejects when view is not "f1" or the
                    // page is outside 0..26, 28, 29, 30 and 31. The next line also drops 23 and
                    // 25, leaving 0..22, 24, 26 and 28..31.
                    if (view != "f1" || current.optInt("page", -1) !in 0..26 &&
                        current.optInt("page", -1) != 28 &&
                        current.optInt("page", -1) != 29 &&
                        current.optInt("page", -1) !in listOf(30, 31)) return
                    if (current.optInt("page") in listOf(23, 25) || (current.optJSONArray("rows")?.length() ?: 0) > 60) return
                }
                if (service == 40 && view == "minerStation") {
                    // A missing rows array defaults to 65 and so fails the limit of 64; the
                    // station must be 1 to 8.
                    if (current.optInt("station") !in 1..8 || (current.optJSONArray("rows")?.length() ?: 65) > 64) return
                }
                if (service == 40 && view == "logistics" && !HypeLogistics.valid(current)) return
                if (service == 40 && view == "jobs") {
                    if (current.optJSONArray("jobs")?.length() !in 1..16) return
                }
                if (service == 30 && view == "bank") {
                    val balance = current.optLong("balance", -1L)
                    // Balance must lie in 0..2 000 000 000 inclusive, and the history array must
                    // exist with at most 15 entries.
                    if (balance !in 0 until 2_000_000_001L || current.optJSONArray("history")?.let { it.length() <= 15 } != true) return
                }
                if (service == 180 && current.optInt("page") == 21 &&
                    !HypeF1VehicleRentals.accept(current)) return
                if (service == 180 && HypeF1VipPurchase.hasReply(current) &&
                    !HypeF1VipPurchase.accept(current)) return
                if (service == 180 && current.has("giftReceipt") && !HypeF1GiftReceipt.valid(current)) return
                // The frame is accepted from here on, so the request is finished.
                waiting = false
                timeout?.let { handler.removeCallbacks(it) }
                status?.text = ""
                // Computed before data is replaced, because it compares against the view that was
                // showing. It marks a bank view that arrives right after a successful PIN entry.
                val confirmedPin = view == "bank" &&
                    this.data?.optString("view") == "bankPin" && current.optBoolean("registered")
                // A bank view means the transfer flow ended, so the queued success toast is shown
                // and all transfer callbacks are dropped.
                if (service == 30 && view == "bank") {
                    bankTransferDone?.let { acknowledged -> activity?.let { HypeNotify.toast(it, acknowledged) } }
                    bankTransferDone = null
                    bankLookupCb = null
                    bankTransferFail = null
                }
                if (service == 230 && current.optString("view") == "appearance") {
                    HypeCharacterCreator.vipMakeup(current.optBoolean("vipMakeup", false))
                }
                // Side replies are consumed by their own handlers without replacing data, so the
                // page on screen stays current; then any queued navigation goes out.
                if (service == 180 && HypeF1Shop.acceptRecipient(current)) { drainF1Navigation(); return }
                if (service == 180 && HypeF1Passport.accept(current)) { drainF1Navigation(); return }
                if (service == 180 && current.has("giftReceipt")) {
                    HypeF1GiftReceipt.accept(current); drainF1Navigation(); return
                }
                if (service == 180 && HypeF1VipPurchase.hasReply(current)) {
                    HypeF1.render(); drainF1Navigation(); return
                }
                // HypeF1Home sees the new frame while data still holds the previous one.
                if (service == 180) HypeF1Home.accept(current)
                this.data = current
                if (service == 60) HypeDealer.accept(current)
                if (service == 180 && HypeF1Events.accept(current)) return
                // If a queued navigation was just sent, rendering is skipped, because its reply
                // will replace this frame.
                if (drainF1Navigation()) return
                // The first frame after openF1 routes to the asked page. Page 27 renders, then
                // opens help on top. Page 24, or the page already received, renders normally. Any
                // other page triggers one more navigation, and its reply renders.
                if (service == 180 && pendingF1Page >= 0) {
                    val page = pendingF1Page
                    pendingF1Page = -1
                    if (page == 27) {
                        pin = ""
                        render()
                        HypeF1Help.open()
                        return
                    }
                    if (page != 24 && page != current.optInt("page", -1)) {
                        navigateF1(1, page); return
                    }
                }
                // Shows the keypad in success mode with the entered digits lit for 650 ms, then
                // renders the bank. The delayed render checks token and sequence, so a newer
                // request or session cancels it.
                if (confirmedPin) {
                    renderPin(true, pin)
                    val sessionToken = token
                    val sessionSequence = sequence
                    handler.postDelayed({ if (token == sessionToken && sequence == sessionSequence) { pin = ""; render() } }, 650L)
                } else { pin = ""; render() }
            }
        }
    }

    /**
     * Builds a centred tablet bezel and returns the content area. The header overlay is added
     * after it and drawn on top. At 1080×1920 the height is 928 and the width is min(1132, 1804) =
     * 1132. Calling it replaces status with the tablet's bottom message line.
     */
    internal fun tablet(title: String, closeText: String = "×"): FrameLayout {
        val active = activity!!
        val backdrop = root!!
        HypeRadialBackdrop.keepBehind(active, backdrop, 0x66000000)
        HypeRadialBackdrop.clearContent(backdrop)
        val height = px(.86f)
        val width = min((height * 1.22f).toInt(), (active.resources.displayMetrics.widthPixels * .94f).toInt())
        val frame = FrameLayout(active)
        frame.background = GradientDrawable().apply {
            setColor(0xFF15161A.toInt()); cornerRadius = px(.04f).toFloat()
            setStroke(px(.004f).coerceAtLeast(2), 0xFF3A3C42.toInt())
        }
        frame.setPadding(px(.018f), px(.018f), px(.018f), px(.018f))
        backdrop.addView(frame, FrameLayout.LayoutParams(width, height, Gravity.CENTER))
        val screenFrame = FrameLayout(active).apply {
            background = GradientDrawable().apply { setColor(0xFF23252B.toInt()); cornerRadius = px(.018f).toFloat() }
            clipToOutline = true; clipChildren = true
        }
        frame.addView(screenFrame, FrameLayout.LayoutParams(-1, -1))
        val content = FrameLayout(active)
        screenFrame.addView(content, FrameLayout.LayoutParams(-1, -1))
        val header = FrameLayout(active)
        header.addView(label(title, .026f, WHITE, true).apply { setShadowLayer(px(.006f).toFloat(), 0f, 0f, 0xCC000000.toInt()) },
            FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.START).apply { setMargins(px(.028f), px(.024f), 0, 0) })
        // A close text longer than one character gets a wider box and a smaller font.
        val close = label(closeText, if (closeText.length > 1) .017f else .030f, 0xFF15161A.toInt(), true).apply {
            gravity = Gravity.CENTER; background = bg(WHITE, .006f); isFocusable = true
            setOnClickListener { dismiss() }
        }
        header.addView(close, FrameLayout.LayoutParams(
            px(if (closeText.length > 1) .085f else .050f), px(.050f), Gravity.TOP or Gravity.END
        ).apply { setMargins(0, px(.022f), px(.026f), 0) })
        val message = label("", .015f, WHITE).apply {
            gravity = Gravity.CENTER
            setShadowLayer(px(.005f).toFloat(), 0f, 0f, 0xCC000000.toInt())
        }
        status = message
        header.addView(message, FrameLayout.LayoutParams(-1, px(.040f), Gravity.BOTTOM).apply { bottomMargin = px(.010f) })
        screenFrame.addView(header, FrameLayout.LayoutParams(-1, -1))
        return content
    }

    /**
     * Compact centred panel whose title, exit button and status line sit over the returned shell.
     * The computer variant is wider and taller. At 1080 px that is 1166×885 against 799×604, with
     * width capped at 94% of the screen width.
     */
    internal fun workPanel(title: String, computer: Boolean = false): FrameLayout {
        val active = activity!!
        val backdrop = root!!
        HypeRadialBackdrop.keepBehind(active, backdrop, 0x33000000)
        HypeRadialBackdrop.clearContent(backdrop)
        backdrop.setBackgroundColor(Color.TRANSPARENT)
        val shell = FrameLayout(active).apply {
            background = bg(0xEE17191D.toInt(), .012f).apply { setStroke(px(.001f).coerceAtLeast(1), 0x44FFFFFF) }
        }
        backdrop.addView(shell, FrameLayout.LayoutParams(
            min(px(if (computer) 1.08f else .74f), (active.resources.displayMetrics.widthPixels * .94f).toInt()),
            px(if (computer) .82f else .56f), Gravity.CENTER
        ))
        shell.addView(label(title, .025f, WHITE, true), FrameLayout.LayoutParams(-1, px(.055f), Gravity.TOP).apply {
            setMargins(px(.022f), px(.012f), px(.100f), 0)
        })
        val close = label("SAIR", .014f, WHITE, true).apply {
            gravity = Gravity.CENTER; isFocusable = true; background = outline()
            setOnClickListener { dismiss() }
        }
        shell.addView(close, FrameLayout.LayoutParams(px(.072f), px(.038f), Gravity.TOP or Gravity.END).apply {
            setMargins(0, px(.018f), px(.018f), 0)
        })
        val message = label("", .015f, DIM).apply { gravity = Gravity.CENTER }
        status = message
        shell.addView(message, FrameLayout.LayoutParams(-1, px(.040f), Gravity.BOTTOM))
        return shell
    }

    /**
     * Builds the trade canvas from HypeInventoryStyle, whose place calls take that style's own
     * coordinates. The backdrop colour moves to HypeRadialBackdrop, and the returned canvas holds
     * the close button and the status line.
     */
    internal fun tradeShell(ui: HypeInventoryStyle): FrameLayout {
        val backdrop = root!!
        val active = activity!!
        HypeRadialBackdrop.keepBehind(active, backdrop, 0xA80B0E11.toInt())
        HypeRadialBackdrop.clearContent(backdrop)
        backdrop.setBackgroundColor(Color.TRANSPARENT)
        val content = ui.canvas(backdrop)
        ui.close(content) { dismiss() }
        val message = ui.text("", 15, true)
        status = message
        ui.place(content, message, 140, 787, 1500, 24)
        return content
    }

    /**
     * Clears the backdrop and builds the common header, body and status layout, returning the body
     * that fills the space between them. Fullscreen services get a transparent panel at full size.
     * Others get a centred panel px(.89f) tall; service 30 is capped at px(1.13f), so 1220 px on
     * 1080×1920.
     */
    internal fun shell(title: String): LinearLayout {
        val active = activity!!
        val backdrop = root!!
        if (!fullscreen) HypeRadialBackdrop.keepBehind(active, backdrop, 0x66000000)
        HypeRadialBackdrop.clearContent(backdrop)
        val panel = LinearLayout(active).apply {
            orientation = LinearLayout.VERTICAL
            background = if (fullscreen) bg(Color.TRANSPARENT) else GradientDrawable().apply {
                setColor(if (service == 30) 0xFF101010.toInt() else 0xDE16161A.toInt())
                cornerRadius = if (tacticalSurface) 0f else px(if (service == 30) .020f else .004f).toFloat()
                setStroke(px(.0013f).coerceAtLeast(1), if (service == 30) 0xFF383838.toInt() else 0x45FFFFFF)
            }
            setPadding(px(.030f), px(.026f), px(.030f), px(.020f))
        }
        backdrop.addView(panel, FrameLayout.LayoutParams(
            if (fullscreen) -1 else min((active.resources.displayMetrics.widthPixels * .90f).toInt(),
                if (service == 30) px(1.13f) else Int.MAX_VALUE),
            if (fullscreen) -1 else px(.89f), Gravity.CENTER))

        val header = LinearLayout(active).apply { gravity = Gravity.CENTER_VERTICAL }
        header.addView(label(title, .028f, WHITE, true), LinearLayout.LayoutParams(-2, px(.058f)))
        val separator = View(active).apply { setBackgroundColor(0x48FFFFFF) }
        header.addView(separator, LinearLayout.LayoutParams(0, 1, 1f).apply {
            leftMargin = px(.014f); rightMargin = px(.014f)
        })
        header.addView(label("Para fechar", .014f, DIM), LinearLayout.LayoutParams(-2, px(.040f)))
        val close = label("SAIR", .014f, WHITE, true).apply {
            gravity = Gravity.CENTER
            background = if (service == 30) bg(RED, .005f) else outline()
            isFocusable = true
            setOnClickListener { dismiss() }
        }
        header.addView(close, LinearLayout.LayoutParams(px(.072f), px(.038f)).apply { leftMargin = px(.010f) })
        panel.addView(header)

        val body = LinearLayout(active).apply { orientation = LinearLayout.VERTICAL }
        panel.addView(body, LinearLayout.LayoutParams(-1, 0, 1f))
        val statusView = label("", .015f, DIM)
        status = statusView
        // The status line is shorter on fullscreen services, where panels draw their own chrome.
        panel.addView(statusView, LinearLayout.LayoutParams(-1, px(if (fullscreen) .022f else .050f)))
        return body
    }

    /**
     * Dispatches on the view name of data; an unknown or empty view renders nothing. Renderers
     * build through the shell helpers, so each call replaces the previous screen.
     */
    internal fun render() {
        val current = data ?: return
        when (current.optString("view")) {
            "bankPin" -> renderPin(false, "")
            "bank" -> renderBank()
            "atmChoice" -> renderAtmChoice()
            "police" -> HypeOrgPanel.renderPolice()
            "org" -> { HypeOrgPanel.render(); HypeOrgMdt.onOrgOpened() }
            "jobs" -> HypeJobs.render()
            "jobContract" -> HypeJobs.contract()
            "jobWork" -> HypeJobWork.render()
            "jobPayment" -> HypeJobPayment.render()
            "minerStation" -> HypeMinerStations.render()
            "logistics" -> HypeLogistics.render()
            "jobStats" -> HypeJobStats.render()
            "jobMissions" -> HypeJobMissions.render()
            "jobAdmin" -> HypeJobAdmin.render()
            "worldScreen" -> HypeWorldScreenAdmin.render()
            "dealer" -> HypeDealer.render()
            "garage" -> HypeGarage.render(false) { dismiss() }
            "trade" -> HypeTrade.render()
            "auctionList", "auctionBuy", "auctionPayouts" -> HypeAuction.render()
            "missions" -> HypeMissionTablet.render()
            "streetJobs" -> HypeStreetJobs344.render()
            "territoryAdmin" -> HypeTerritoryAdmin.render()
            "f1" -> HypeF1.render()
            "discord" -> HypeDiscord.render()
        }
    }

    /**
     * Single-option ATM screen whose button sends action 10.
     */
    private fun renderAtmChoice() {
        val active = activity ?: return
        val frame = shell("CAIXA ELETRÔNICO")
        val body = FrameLayout(active)
        frame.addView(body, LinearLayout.LayoutParams(-1, -1))
        val content = LinearLayout(active).apply { orientation = LinearLayout.VERTICAL }
        body.addView(content, FrameLayout.LayoutParams(px(.52f), -2, Gravity.CENTER))
        content.addView(label("Escolha como usar este caixa", .024f, WHITE, true),
            LinearLayout.LayoutParams(-1, px(.06f)))
        val access = button("Acessar conta bancária") { send(10) }.apply {
            background = bg(RED, .009f)
        }
        content.addView(access, LinearLayout.LayoutParams(-1, px(.085f)).apply { topMargin = px(.020f) })
    }

    /**
     * PIN keypad. In entry mode keys edit pin, with a cap of 8 and "del" removing the last digit.
     * In success mode every key is disabled and the digits in selected are lit. Lighting is per
     * digit, not per position, so pin "1123" lights keys 1, 2 and 3.
     */
    private fun renderPin(success: Boolean, selected: String) {
        val active = activity ?: return
        val frame = shell("HYPE BANK")
        val body = FrameLayout(active)
        frame.addView(body, LinearLayout.LayoutParams(-1, -1))
        val content = LinearLayout(active).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
        }
        body.addView(content, FrameLayout.LayoutParams(px(.31f), -2, Gravity.CENTER))

        content.addView(label("BANCO  /  ACESSO SEGURO", .016f, DIM).apply { gravity = Gravity.CENTER },
            LinearLayout.LayoutParams(-1, px(.024f)))
        content.addView(label("HYPE BANK", .040f, WHITE, true).apply { gravity = Gravity.CENTER },
            LinearLayout.LayoutParams(-1, px(.054f)))
        val securityTag = label(if (success) "PIN registrado" else "Sistema de segurança", .016f, DIM).apply {
            gravity = Gravity.CENTER; background = bg(0xFF222222.toInt(), .007f)
        }
        content.addView(securityTag, LinearLayout.LayoutParams(-1, px(.050f)).apply { topMargin = px(.012f) })
        val title = label(if (success) "••••" else "Digite seu PIN (4 a 8 números)", .015f, DIM).apply {
            gravity = Gravity.CENTER
        }
        content.addView(title, LinearLayout.LayoutParams(-1, px(.038f)))

        val keys = ArrayList<Pair<String, TextView>>()
        fun keyBg(active: Boolean, success: Boolean = false): GradientDrawable =
            bg(if (active) RED else 0xFF222222.toInt(), .009f).apply {
                setStroke(px(.0015f), if (active) RED else 0xFF383838.toInt())
            }
        fun repaint() {
            title.text = if (pin.isEmpty()) "Digite seu PIN (4 a 8 números)" else "•".repeat(pin.length)
            for ((digit, key) in keys) {
                val activeKey = digit.length == 1 && pin.contains(digit)
                key.background = keyBg(activeKey)
            }
        }
        for (row in listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"),
            listOf("0", "del"))) {
            val line = LinearLayout(active).apply { gravity = Gravity.CENTER }
            for ((index, entry) in row.withIndex()) {
                line.addView(button(entry) {
                    if (!success) {
                        if (entry == "del") pin = pin.dropLast(1) else if (pin.length < 8) pin += entry
                        repaint()
                    }
                }.apply {
                    background = keyBg(success && selected.contains(entry), success)
                    setPadding(0, 0, 0, 0)
                    isEnabled = !success
                    if (entry == "del") HypeGlyph.set(this, "backspace", scale = .45f)
                    keys += entry to this
                }, LinearLayout.LayoutParams(
                    px(if (row.size == 2 && entry == "0") .197f else .084f), -1
                ).apply { if (index > 0) leftMargin = px(.029f) })
            }
            content.addView(line, LinearLayout.LayoutParams(-1, px(if (row.size == 2) .064f else .084f))
                .apply { bottomMargin = px(.025f) })
        }

        // The label reads "Registrar" when the reply flags a new PIN. Only 4 to 8 digits are sent,
        // as action 1 with the PIN as text.
        val action = button(if (data?.optBoolean("new") == true || success) "Registrar" else "Entrar") {
            if (pin.length in 4..8) send(1, text = pin)
            else status?.text = "Digite de 4 a 8 números."
        }.apply {
            background = bg(RED, .006f)
            isEnabled = !success
        }
        content.addView(action, LinearLayout.LayoutParams(-1, px(.055f)))
    }

    /**
     * Bank dashboard: card, balance, a 2×2 action grid, cash and loan row, and a history list
     * filtered by bankDay. Filter taps call this again, which rebuilds the whole screen through
     * shell.
     */
    private fun renderBank() {
        val current = data ?: return
        val active = activity ?: return
        val frame = shell(if (current.optBoolean("atm")) "HYPE  /  CAIXA ELETRÔNICO" else "HYPE  /  BANCO")
        val body = LinearLayout(active).apply { setPadding(0, px(.012f), 0, 0) }
        frame.addView(body, LinearLayout.LayoutParams(-1, 0, 1f))
        val action = LinearLayout(active).apply {
            orientation = LinearLayout.VERTICAL
            background = bankBox(0xFF1A1A1A.toInt(), 0xFF383838.toInt())
            setPadding(px(.018f), px(.018f), px(.018f), px(.018f))
        }
        val history = LinearLayout(active).apply {
            orientation = LinearLayout.VERTICAL
            background = bankBox(0xFF1A1A1A.toInt(), 0xFF383838.toInt())
            setPadding(px(.018f), px(.018f), px(.018f), px(.018f))
        }
        body.addView(action, LinearLayout.LayoutParams(0, -1, 1.15f).apply { rightMargin = px(.016f) })
        body.addView(history, LinearLayout.LayoutParams(0, -1, .85f))

        val card = LinearLayout(active).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable(GradientDrawable.Orientation.TL_BR,
                intArrayOf(0xFF373737.toInt(), 0xFF1E1E1E.toInt())).apply { cornerRadius = 0f
                setStroke(px(.001f), 0xFF343B35.toInt()) }
            setPadding(px(.024f), px(.017f), px(.024f), px(.016f))
        }
        val brand = LinearLayout(active).apply { gravity = Gravity.CENTER_VERTICAL }
        brand.addView(label("HYPE", .025f, WHITE, true), LinearLayout.LayoutParams(0, -1, 1f))
        brand.addView(label(if (current.optBoolean("atm")) "ATM" else "BANK", .014f, 0xFF8DDEA0.toInt(), true))
        card.addView(brand, LinearLayout.LayoutParams(-1, px(.043f)))
        card.addView(Space(active), LinearLayout.LayoutParams(1, 0, 1f))
        // The account number is left-padded to four digits, so 42 shows as 0042.
        card.addView(label("••••  ••••  " + current.optInt("account").toString().padStart(4, '0'),
            .018f, WHITE, true))
        card.addView(label(current.optString("name").replace('_', ' ').uppercase(Locale.forLanguageTag("pt-BR")),
            .014f, DIM), LinearLayout.LayoutParams(-1, px(.035f)))
        action.addView(card, LinearLayout.LayoutParams(-1, px(.180f)))

        action.addView(label("Saldo disponível", .017f, WHITE, true),
            LinearLayout.LayoutParams(-1, px(.040f)).apply { topMargin = px(.017f) })
        val balanceBox = label(money(current.optLong("balance")), .030f, 0xFF8DDEA0.toInt(), true).apply {
            background = bankBox(0xFF1A1A1A.toInt(), 0xFF383838.toInt(), 0xFF222222.toInt())
            setPadding(px(.018f), 0, px(.018f), 0)
        }
        action.addView(balanceBox, LinearLayout.LayoutParams(-1, px(.067f)))

        action.addView(label("Opções disponíveis", .017f, WHITE, true),
            LinearLayout.LayoutParams(-1, px(.047f)).apply { topMargin = px(.014f) })
        val grid = LinearLayout(active).apply { orientation = LinearLayout.VERTICAL }
        // Each option holds its label, glyph key and action code; bankAction decides whether the
        // code opens a dialog or is sent directly.
        val options = listOf(
            Triple("Depositar dinheiro", "arrow_up", 3),
            Triple("Retirar dinheiro", "arrow_down", 2),
            Triple("Transferir dinheiro", "swap", 4),
            Triple("Atualizar extrato", "receipt", 8)
        )
        for (row in 0 until 2) {
            val line = LinearLayout(active)
            for (column in 0 until 2) {
                val (text, iconKey, operation) = options[row * 2 + column]
                line.addView(bankOption(active, 0xFF222222.toInt(), RED,
                    0xFF1A1A1A.toInt(), 0xFF383838.toInt(), text, iconKey) { bankAction(operation, active, text) },
                    LinearLayout.LayoutParams(0, px(.112f), 1f).apply {
                        if (column == 0) rightMargin = px(.009f)
                    })
            }
            grid.addView(line, LinearLayout.LayoutParams(-1, px(.112f)).apply {
                if (row == 0) bottomMargin = px(.009f)
            })
        }
        action.addView(grid)

        val debt = LinearLayout(active).apply {
            gravity = Gravity.CENTER_VERTICAL
            background = bankBox(0xFF1A1A1A.toInt(), 0xFF383838.toInt(), 0xFF222222.toInt())
            setPadding(px(.014f), 0, px(.014f), 0)
        }
        debt.addView(label("Em mãos  " + money(current.optLong("cash")), .016f, WHITE, true),
            LinearLayout.LayoutParams(0, -1, 1f))
        // ATM sessions hide the loan button. With debt the button sends action 6 to repay; without
        // debt it sends action 5 to borrow.
        if (!current.optBoolean("atm")) debt.addView(button(
            if (current.optLong("debt") > 0) "Quitar empréstimo" else "Empréstimos"
        ) { bankOperation(if (current.optLong("debt") > 0) 6 else 5,
            if (current.optLong("debt") > 0) "Quitar empréstimo" else "Pedir empréstimo") }.apply { background = bg(RED, .006f) },
            LinearLayout.LayoutParams(-2, px(.044f)))
        action.addView(debt, LinearLayout.LayoutParams(-1, px(.063f)).apply { topMargin = px(.016f) })

        history.addView(label("Extrato bancário", .021f, WHITE, true), LinearLayout.LayoutParams(-1, px(.052f)))
        history.addView(label("Movimentações da conta", .014f, DIM), LinearLayout.LayoutParams(-1, px(.030f)))
        fun filters() {
            val row = LinearLayout(active).apply { gravity = Gravity.CENTER_VERTICAL }
            for ((text, value) in listOf("Todos" to -1, "Hoje" to 0, "Ontem" to 1, "3 dias" to 2)) {
                row.addView(button(text) { bankDay = value; renderBank() }.apply {
                    background = if (bankDay == value) bg(RED, .005f)
                    else bankBox(0xFF1A1A1A.toInt(), 0xFF383838.toInt(), 0xFF222222.toInt())
                    setPadding(px(.006f), 0, px(.006f), 0)
                }, LinearLayout.LayoutParams(0, px(.036f), 1f).apply { rightMargin = px(.004f) })
            }
            history.addView(row, LinearLayout.LayoutParams(-1, px(.039f)).apply {
                topMargin = px(.008f); bottomMargin = px(.012f)
            })
        }
        filters()
        val scroll = ScrollView(active)
        val entries = LinearLayout(active).apply { orientation = LinearLayout.VERTICAL }
        scroll.addView(entries)
        history.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
        val array = current.optJSONArray("history")
        val format = SimpleDateFormat("dd/MM HH:mm", Locale.forLanguageTag("pt-BR"))
        var displayed = 0
        for (index in 0 until (array?.length() ?: 0)) {
            val item = array?.optJSONObject(index) ?: continue
            // Whole days since the entry's Unix-second timestamp, truncated. An entry 30 hours old
            // gives 108 000 / 86 400 = 1, which counts as "Ontem". Filter 2 keeps every entry of
            // up to 2 days.
            val days = ((System.currentTimeMillis() / 1000L - item.optLong("time")) / 86_400).toInt()
            when (bankDay) { 0 -> if (days != 0) continue; 1 -> if (days != 1) continue; 2 -> if (days > 2) continue }
            displayed++
            val row = LinearLayout(active).apply {
                orientation = LinearLayout.VERTICAL
                background = bankBox(0xFF1A1A1A.toInt(), 0xFF383838.toInt(), 0xFF222222.toInt())
                setPadding(px(.013f), px(.007f), px(.013f), px(.007f))
            }
            row.addView(label(format.format(Date(item.optLong("time") * 1000L)), .013f, DIM))
            row.addView(LinearLayout(active).apply { gravity = Gravity.CENTER_VERTICAL }.also { top ->
                top.addView(label(item.optString("text"), .015f, WHITE, true).apply { maxLines = 2 },
                    LinearLayout.LayoutParams(0, -1, 1f))
                top.addView(label(money(item.optLong("value")), .015f,
                    if (item.optLong("value") >= 0) 0xFF8DDEA0.toInt() else WHITE, true))
            }, LinearLayout.LayoutParams(-1, px(.045f)))
            entries.addView(row, LinearLayout.LayoutParams(-1, px(.075f)).apply { bottomMargin = px(.007f) })
        }
        // Shown when the filter left nothing, including an empty or missing history.
        if (displayed == 0) entries.addView(label("Nenhuma movimentação neste período.", .016f, DIM)
            .apply { gravity = Gravity.CENTER },
            LinearLayout.LayoutParams(-1, px(.150f)))
    }

    /**
     * The fill is selected, which defaults to color; stroke is always 1 px of screen-height scale
     * or more.
     */
    private fun bankBox(color: Int, stroke: Int, selected: Int = color): GradientDrawable =
        bg(selected, .009f).apply { setStroke(px(.001f), stroke) }

    /**
     * Clickable tile with a glyph over a two-line label; taps are ignored while a request is
     * pending.
     */
    private fun bankOption(
        active: Activity, surface: Int, iconColor: Int, fill: Int, stroke: Int,
        text: String, iconKey: String, onClick: () -> Unit
    ): LinearLayout =
        LinearLayout(active).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            background = bankBox(fill, stroke, surface)
            isClickable = true
            isFocusable = true
            contentDescription = text
            setOnClickListener { if (!waiting) { HypeUiAudio.click(active); onClick() } }
            addView(HypeGlyph.set(label("", .035f, iconColor, true), iconKey, iconColor, .62f).apply {
                gravity = Gravity.CENTER
            }, LinearLayout.LayoutParams(-1, px(.050f)))
            addView(label(text, .014f, WHITE, true).apply { gravity = Gravity.CENTER; maxLines = 2 },
                LinearLayout.LayoutParams(-1, px(.048f)))
        }

    /**
     * Code 4 opens the transfer dialog and 8 sends at once. Code 7 asks for a new PIN of 4 to 8
     * digits, dropped if the session changed meanwhile. Other codes open the amount dialog.
     */
    private fun bankAction(action: Int, active: Activity, text: String) {
        when (action) {
            4 -> bankTransfer()
            7 -> { val sessionToken = token
                HypeTextInput.openNumeric(active, "Novo PIN (4 a 8 números)", "", 8) {
                if (token != sessionToken) return@openNumeric
                if (Regex("[0-9]{4,8}").matches(it)) send(7, text = it)
                else status?.text = "PIN inválido."
                } }
            8 -> send(8)
            else -> bankOperation(action, text)
        }
    }

    /**
     * Transfer dialog layered inside root over the bank screen. Its state lives in locals captured
     * by the closures below. Each callback checks the captured token, so input or replies arriving
     * after the session changes do nothing. With a balance of 250 000, "Tudo" sets 250 000; at 3
     * 000 000 it stops at the 1 000 000 limit.
     */
    private fun bankTransfer() {
        val active = activity ?: return
        val current = data ?: return
        val sessionToken = token
        val balance = current.optLong("balance")
        val senderAccount = current.optInt("account")
        val senderName = current.optString("name").replace('_', ' ')
        val transferLimit = 1_000_000L
        val maximumAmount = min(balance, transferLimit)
        var amount = 0L
        var recipient = ""
        var recipientName = ""
        var recipientResolved = false
        var submitting = false
        var paintSummary: () -> Unit = {}
        lateinit var content: FrameLayout

        // Refused while a transfer is being sent. Closing drops the lookup and failure callbacks,
        // so later replies find nothing to update.
        fun closeDialog() {
            if (submitting) return
            bankLookupCb = null
            bankTransferFail = null
            root?.removeView(content)
        }

        content = FrameLayout(active).apply {
            isClickable = true
            setBackgroundColor(0xCC000000.toInt())
        }
        val card = LinearLayout(active).apply {
            orientation = LinearLayout.VERTICAL
            background = bg(0xFF161616.toInt(), .014f).apply { setStroke(px(.0012f), 0xFF383838.toInt()) }
            setPadding(px(.030f), px(.026f), px(.030f), px(.026f))
        }
        content.addView(card, FrameLayout.LayoutParams(px(1.02f), -2, Gravity.CENTER))
        root?.addView(content, FrameLayout.LayoutParams(-1, -1))

        val header = LinearLayout(active).apply { gravity = Gravity.CENTER_VERTICAL }
        val icon = HypeGlyph.set(label("", .030f, RED, true), "swap", RED, .60f).apply {
            gravity = Gravity.CENTER
            background = bg(0x2825883C, .010f)
        }
        header.addView(icon, LinearLayout.LayoutParams(px(.062f), px(.062f)).apply { rightMargin = px(.016f) })
        header.addView(LinearLayout(active).apply {
            orientation = LinearLayout.VERTICAL
            addView(label("Transferir dinheiro", .028f, WHITE, true))
            addView(label("Envie para o passaporte de outro cidadão. O valor cai na conta dele na hora.",
                .014f, DIM), LinearLayout.LayoutParams(-1, -2).apply { topMargin = px(.006f) })
        }, LinearLayout.LayoutParams(0, -2, 1f))
        header.addView(label("×", .036f, DIM, true).apply {
            gravity = Gravity.CENTER; isClickable = true; setOnClickListener { closeDialog() }
        }, LinearLayout.LayoutParams(px(.055f), px(.055f)))
        card.addView(header)

        val workspace = LinearLayout(active)
        card.addView(workspace, LinearLayout.LayoutParams(-1, -2).apply { topMargin = px(.022f) })
        val controls = LinearLayout(active).apply { orientation = LinearLayout.VERTICAL }
        val summary = LinearLayout(active).apply {
            orientation = LinearLayout.VERTICAL
            background = bg(0xFF1D1D1D.toInt(), .010f).apply { setStroke(px(.001f), 0xFF383838.toInt()) }
            setPadding(px(.022f), px(.018f), px(.022f), px(.018f))
        }
        workspace.addView(controls, LinearLayout.LayoutParams(0, -2, 1.2f).apply { rightMargin = px(.022f) })
        workspace.addView(summary, LinearLayout.LayoutParams(0, -1, 1f))

        fun section(text: String) {
            controls.addView(label(text, .013f, DIM, true), LinearLayout.LayoutParams(-1, px(.032f)))
        }
        fun field(): LinearLayout = LinearLayout(active).apply {
            gravity = Gravity.CENTER_VERTICAL
            background = bg(0xFF222222.toInt(), .009f).apply { setStroke(px(.001f), 0xFF383838.toInt()) }
            setPadding(px(.016f), 0, px(.016f), 0)
            isClickable = true
        }
        fun valueText(value: String): TextView = label(value, .018f, DIM)

        section("DESTINATÁRIO")
        val recipientField = field()
        val recipientValue = valueText("Toque para digitar o passaporte")
        val recipientIcon = label("#", .026f, RED, true)
        val editLabel = label("Editar", .014f, 0xFF8DDEA0.toInt(), true)
        recipientField.addView(recipientIcon, LinearLayout.LayoutParams(px(.032f), -1))
        recipientField.addView(recipientValue, LinearLayout.LayoutParams(0, -1, 1f))
        recipientField.addView(editLabel)
        controls.addView(recipientField, LinearLayout.LayoutParams(-1, px(.066f)))
        val recipientState = label("", .015f, DIM)
        controls.addView(recipientState, LinearLayout.LayoutParams(-1, px(.040f)))

        section("VALOR")
        val amountField = field()
        val amountValue = label(money(amount), .034f, WHITE, true)
        amountField.addView(amountValue, LinearLayout.LayoutParams(0, -1, 1f))
        amountField.addView(label("Digitar", .014f, 0xFF8DDEA0.toInt(), true))
        controls.addView(amountField, LinearLayout.LayoutParams(-1, px(.078f)))
        val amountState = label("", .014f, 0xFFE5484D.toInt())
        // Delta buttons add and cap at the transfer limit, not the balance; confirmTransfer checks
        // the balance. From 999 800, "+500" gives 1 000 000.
        fun quickAmount(text: String, delta: Long? = null, fixed: Long? = null): TextView =
            label(text, .015f, WHITE, true).apply {
                gravity = Gravity.CENTER
                background = bg(0xFF222222.toInt(), .009f).apply { setStroke(px(.001f), 0xFF383838.toInt()) }
                isClickable = true
                isSoundEffectsEnabled = false
                setOnClickListener {
                    if (!submitting) {
                        HypeUiAudio.click(active)
                        amount = if (delta != null) min(amount + delta, transferLimit) else fixed ?: 0L
                        paintSummary()
                    }
                }
            }
        controls.addView(LinearLayout(active).apply {
            // The cents after the comma are cut from the label, so money(100) shows as R$ 100.
            addView(quickAmount("+ ${money(100).substringBefore(",")}", delta = 100),
                LinearLayout.LayoutParams(0, px(.046f), 1f).apply { rightMargin = px(.007f) })
            addView(quickAmount("+ ${money(500).substringBefore(",")}", delta = 500),
                LinearLayout.LayoutParams(0, px(.046f), 1f).apply { rightMargin = px(.007f) })
            addView(quickAmount("+ ${money(1000).substringBefore(",")}", delta = 1000),
                LinearLayout.LayoutParams(0, px(.046f), 1f).apply { rightMargin = px(.007f) })
            addView(quickAmount("+ ${money(5000).substringBefore(",")}", delta = 5000),
                LinearLayout.LayoutParams(0, px(.046f), 1f).apply { rightMargin = px(.007f) })
            addView(quickAmount("Tudo", fixed = maximumAmount), LinearLayout.LayoutParams(0, px(.046f), .8f).apply {
                rightMargin = px(.007f)
            })
            addView(quickAmount("Limpar", fixed = 0L), LinearLayout.LayoutParams(0, px(.046f), .8f))
        }, LinearLayout.LayoutParams(-1, px(.046f)).apply { topMargin = px(.010f) })
        controls.addView(label("Saldo disponível ${money(balance)}  ·  até ${money(transferLimit)} por operação",
            .013f, DIM), LinearLayout.LayoutParams(-1, px(.040f)).apply { topMargin = px(.006f) })

        summary.addView(label("Resumo", .021f, WHITE, true), LinearLayout.LayoutParams(-1, px(.042f)))
        fun summaryLine(text: String): TextView {
            val row = LinearLayout(active).apply { gravity = Gravity.CENTER_VERTICAL }
            row.addView(label(text, .015f, DIM), LinearLayout.LayoutParams(0, -1, .7f))
            val value = label("—", .015f, WHITE, true).apply {
                gravity = Gravity.END or Gravity.CENTER_VERTICAL
                maxLines = 1; ellipsize = TextUtils.TruncateAt.END
            }
            row.addView(value, LinearLayout.LayoutParams(0, -1, 1.6f))
            summary.addView(row, LinearLayout.LayoutParams(-1, px(.040f)))
            return value
        }
        val fromLine = summaryLine("De")
        val toLine = summaryLine("Para")
        val amountLine = summaryLine("Valor")
        summary.addView(View(active).apply { setBackgroundColor(0xFF383838.toInt()) },
            LinearLayout.LayoutParams(-1, 1).apply { topMargin = px(.006f); bottomMargin = px(.006f) })
        val balanceLine = summaryLine("Saldo após")
        summary.addView(Space(active), LinearLayout.LayoutParams(1, 0, 1f))
        summary.addView(amountState.apply { maxLines = 2 }, LinearLayout.LayoutParams(-1, px(.046f)))
        val confirm = label("Confirmar transferência", .018f, WHITE, true).apply {
            gravity = Gravity.CENTER; isClickable = true; isSoundEffectsEnabled = false
        }
        summary.addView(confirm, LinearLayout.LayoutParams(-1, px(.062f)))
        summary.addView(label("Cancelar", .016f, DIM, true).apply {
            gravity = Gravity.CENTER; isClickable = true; setOnClickListener { closeDialog() }
        }, LinearLayout.LayoutParams(-1, px(.048f)).apply { topMargin = px(.006f) })

        // Redraws every figure from the locals. Confirm is highlighted only with a resolved
        // recipient, an amount in 1..maximumAmount and nothing being sent. The balance after turns
        // red when the amount exceeds the balance.
        paintSummary = {
            amountValue.text = money(amount)
            amountValue.setTextColor(if (amount > balance) 0xFFE5484D.toInt() else WHITE)
            fromLine.text = "$senderName · #$senderAccount"
            toLine.text = if (recipientResolved) "$recipientName · #$recipient" else
                if (recipient.isEmpty()) "—" else "#$recipient"
            amountLine.text = money(amount)
            balanceLine.text = money(balance - amount)
            balanceLine.setTextColor(if (amount > balance) 0xFFE5484D.toInt() else 0xFF8DDEA0.toInt())
            val ready = recipientResolved && amount in 1..maximumAmount && !submitting
            confirm.background = bg(if (ready) RED else 0xFF2A2A2A.toInt(), .008f)
            confirm.setTextColor(if (ready) WHITE else 0xFF777777.toInt())
            confirm.text = if (submitting) "Enviando…" else "Confirmar transferência"
        }

        // Runs local checks first: empty, non-numeric or non-positive, and the sender's own
        // account. Only then does it send action 9. The reply is applied only if its account still
        // equals the typed recipient, so an answer for an earlier number is ignored.
        fun lookupRecipient() {
            recipientResolved = false; recipientName = ""; amountState.text = ""
            val target = recipient.toIntOrNull()
            if (recipient.isEmpty()) recipientState.text = ""
            else if (target == null || target <= 0) {
                recipientState.text = "Passaporte inválido."; recipientState.setTextColor(0xFFE5484D.toInt())
            } else if (target == senderAccount) {
                recipientState.text = "Esse é o seu passaporte. Informe o de outro cidadão."
                recipientState.setTextColor(0xFFE5484D.toInt())
            } else {
                recipientState.text = "Consultando passaporte…"; recipientState.setTextColor(DIM)
                bankLookupCb = { response ->
                    if (token == sessionToken && response.optInt("account") == recipient.toIntOrNull()) {
                        if (response.optBoolean("found")) {
                            recipientResolved = true
                            recipientName = response.optString("target").replace('_', ' ')
                            val online = if (response.optBoolean("online")) "  ·  online agora" else ""
                            recipientState.text = "✓ $recipientName$online"
                            recipientState.setTextColor(0xFF8DDEA0.toInt())
                        } else {
                            recipientState.text = "Passaporte não encontrado ou sem conta no banco."
                            recipientState.setTextColor(0xFFE5484D.toInt())
                        }
                        paintSummary()
                    }
                }
                bankTransferFail = { message ->
                    if (token == sessionToken && !submitting) {
                        recipientState.text = message; recipientState.setTextColor(0xFFE5484D.toInt())
                    }
                }
                send(9, target)
            }
            paintSummary()
        }

        // Passport input is limited to 9 characters; each edit clears the resolved state and
        // starts a new lookup.
        fun editRecipient() {
            if (submitting || waiting) return
            HypeTextInput.openNumeric(active, "Passaporte do destinatário", recipient, 9) {
                if (token != sessionToken) return@openNumeric
                recipient = it.trim()
                recipientValue.text = if (recipient.isEmpty()) "Toque para digitar o passaporte" else "#$recipient"
                recipientValue.setTextColor(if (recipient.isEmpty()) DIM else WHITE)
                lookupRecipient()
            }
        }
        // Input is limited to 7 characters and clamped to 0..1 000 000; text that is not a number
        // becomes 0.
        fun editAmount() {
            if (submitting) return
            HypeTextInput.openNumeric(active, "Valor da transferência (R$)",
                if (amount > 0) amount.toString() else "", 7) {
                if (token != sessionToken) return@openNumeric
                amount = (it.toLongOrNull() ?: 0L).coerceIn(0L, transferLimit); amountState.text = ""; paintSummary()
            }
        }
        // Checks run in order, and the first failing message is shown. On success the toast text
        // is queued before sending, so the bank view that answers the transfer shows it. The
        // failure callback re-enables the form and drops the toast.
        fun confirmTransfer() {
            if (submitting || waiting) return
            amountState.text = when {
                !recipientResolved -> "Informe um passaporte válido."
                amount <= 0L -> "Informe o valor."
                amount > balance -> "Saldo insuficiente."
                amount > transferLimit -> "Limite de ${money(transferLimit)} por operação."
                else -> ""
            }
            if (amountState.text.isNotEmpty()) return
            HypeUiAudio.click(active); submitting = true
            bankTransferDone = "Transferência de ${money(amount)} enviada para $recipientName."
            bankTransferFail = { message ->
                if (token == sessionToken) { submitting = false; bankTransferDone = null; amountState.text = message; paintSummary() }
            }
            paintSummary()
            send(4, amount.toInt(), recipient)
        }

        recipientField.setOnClickListener { editRecipient() }
        amountField.setOnClickListener { editAmount() }
        confirm.setOnClickListener { confirmTransfer() }
        paintSummary()
    }

    /**
     * Generic amount dialog for the remaining bank codes; code 4 adds a passport field. Confirm
     * needs a value of 1 to 1 000 000, and for code 4 a passport of 1 to 9 digits. The dialog is
     * removed before sending, so the outcome appears on the bank screen.
     */
    private fun bankOperation(action: Int, title: String) {
        val active = activity ?: return
        val sessionToken = token
        val content = FrameLayout(active).apply {
            isClickable = true; setBackgroundColor(0xAA000000.toInt())
        }
        val card = LinearLayout(active).apply {
            orientation = LinearLayout.VERTICAL
            background = bg(0xFF1A1A1A.toInt(), .012f).apply { setStroke(px(.001f), 0xFF383838.toInt()) }
            setPadding(px(.025f), px(.025f), px(.025f), px(.025f))
        }
        content.addView(card, FrameLayout.LayoutParams(px(.50f), -2, Gravity.CENTER))
        root?.addView(content, FrameLayout.LayoutParams(-1, -1))
        card.addView(label(title, .027f, WHITE, true))
        var amount = ""
        var target = ""
        if (action == 5) card.addView(label(
            "Modalidade de teste: até R$1.000,00\nTaxa única de 5%, sem juros adicionais.\nUma dívida por conta; quitação pelo painel.",
            .017f, DIM))
        if (action == 6) card.addView(label("Dívida pendente: ${money(data?.optLong("debt") ?: 0L)}", .020f, DIM))
        val amountButton = button("Informar valor") { }
        amountButton.setOnClickListener {
            if (!waiting) HypeTextInput.openNumeric(active, "Valor inteiro em reais", amount, 7) {
                if (token != sessionToken) return@openNumeric
                amount = it
                amountButton.text = "Valor: R$ $it"
            }
        }
        card.addView(amountButton, LinearLayout.LayoutParams(-1, px(.060f)).apply { topMargin = px(.025f) })
        if (action == 4) {
            val targetButton = button("Passaporte do destinatário") { }
            targetButton.setOnClickListener {
                if (!waiting) HypeTextInput.openNumeric(active, "Passaporte do destinatário", target, 9) {
                    if (token != sessionToken) return@openNumeric
                    target = it
                    targetButton.text = "Passaporte: $it"
                }
            }
            card.addView(targetButton, LinearLayout.LayoutParams(-1, px(.060f)).apply { topMargin = px(.010f) })
        }
        val statusLabel = label("", .016f, DIM)
        card.addView(statusLabel, LinearLayout.LayoutParams(-1, px(.055f)))
        val buttons = LinearLayout(active)
        buttons.addView(button("Cancelar") { root?.removeView(content) }, LinearLayout.LayoutParams(0, px(.055f), 1f))
        val confirm = button("Confirmar") {
            val value = amount.toIntOrNull()
            if (value == null || value !in 1..1_000_000) statusLabel.text = "Preencha os dados corretamente."
            else if (action == 4 && !Regex("[0-9]{1,9}").matches(target)) statusLabel.text = "Preencha os dados corretamente."
            else { root?.removeView(content); send(action, value, target) }
        }.apply { background = bg(RED, .005f) }
        buttons.addView(confirm, LinearLayout.LayoutParams(0, px(.055f), 1f).apply { leftMargin = px(.015f) })
        card.addView(buttons)
    }

    /**
     * Consumes both the press and the release of Escape and Back while a session is open, acting
     * only on release. Release closes the topmost layer in this order: text input, nation picker,
     * MDT dialog, shop dialogs, the appearance cart, and finally the whole session.
     */
    @JvmStatic
    fun onKey(event: KeyEvent): Boolean {
        if (!isShowing) return false
        if (event.keyCode == KeyEvent.KEYCODE_ESCAPE || event.keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.action == KeyEvent.ACTION_UP) {
                if (HypeTextInput.isShowing) HypeTextInput.close()
                else if (HypeNationPicker.closeTop()) Unit
                else if (MdtDialog.closeTop()) Unit
                else if (HypeF1ShopDialogs.close()) Unit
                else if (service == 230) HypeAppearanceCartProtocol.cancel()
                else dismiss()
            }
            return true
        }
        return false
    }

    @JvmStatic
    fun dismiss() {
        HypeLogistics.release()
        HypeNationPicker.closeTop()
        HypeOrgMdt.reset()
        HypeF1ShopDialogs.close()
        if (service == 180) {
            HypeF1VipPurchase.close()
            HypeF1Home.close()
        }
        if (service == 230) {
            HypeAppearanceCartProtocol.reset()
            HypeCharacterCreator.dismiss()
            HypeClothingShop.dismiss()
        }
        HypeElectricianAudio.release()
        HypeMinerAudio.release()
        HypeJobPayment.close()
        HypeDealer.closePopup()
        val sessionToken = token
        // Sent straight through the bridge, because send would refuse while waiting. It goes out
        // before the token is cleared, with sequence + 1, and is not followed by a timeout.
        if (sessionToken != 0) bridge(service, sessionToken, sequence + 1, 20, 0, "")
        local = null
        bankLookupCb = null; bankTransferFail = null; bankTransferDone = null
        token = 0; service = 0; waiting = false; pin = ""; data = null; f1Navigation = null
        pendingF1Page = -1
        timeout?.let { handler.removeCallbacks(it) }
        timeout = null
        // Sessions opened with type 230 have no root, so for them this removal and
        // nativeSetRadialOpen(false) are skipped.
        root?.let {
            HypeTextInput.close()
            (it.parent as? ViewGroup)?.removeView(it)
            BigMapBridge.nativeSetRadialOpen(false)
        }
        root = null; activity = null; status = null
        HypePlayerGuide.menuClosed()
    }

}
