/*
 * Runs the player's appearance-editing sessions and applies appearance descriptors to the player's
 * own character and to remote players. open starts a session in one of the mode constants, hides
 * the HUD and keeps asking a reflectively loaded editor class to open. The editor's save and close
 * callbacks lead to onSaved, which may first go through a priced cart round trip with the server,
 * or to finish, and both end in end(). Server descriptors arrive through receive and
 * receiveUniform. Own descriptors are coalesced into pending and applied one at a time on
 * applyHandler, and applyFinished records the result and starts any newer bytes. Uniform
 * composition runs on a single worker thread and posts back to the main looper.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.content.res.AssetManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.zalvator.launcher.util.HypeStoragePaths
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

object HypeAppearanceV2 {
    /**
     * Mode numbers passed to open and to nativeSendDescriptor. There is no 7, and SURGERY reaches
     * the editor as 9 through editorMode.
     */
    const val EDIT = 1
    const val CREATE = 2
    const val BARBER = 3
    const val TATTOO = 4
    const val SHOP = 5
    const val WARDROBE = 6
    const val SURGERY = 8

    /**
     * Carries the session retries and the cart timeout. end() clears everything queued here with
     * removeCallbacksAndMessages(null).
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * A second handler on the same looper, so clearing main in end() keeps queued appearance
     * applies and the bandana polling loop.
     */
    internal val applyHandler = Handler(Looper.getMainLooper())
    /**
     * Weak, so the singleton does not hold a destroyed Activity. Readers return early when get()
     * yields null.
     */
    private var activityRef = WeakReference<Activity>(null)

    // The generated editor is probed once. If it cannot be loaded the editor
    // features stay off instead of crashing.
    private val editor: Class<*>? by lazy {
        // The lazy result is cached, so a failed lookup stays null and every guard on editor keeps
        // failing for the life of the process.
        runCatching { Class.forName("com.zalvator.game.ui.HypeAppearanceEditor") }.getOrNull()
    }

    /**
     * Always true, so the guards that test enabled depend only on editor being loadable.
     */
    @JvmStatic
    val enabled: Boolean get() = true
    /**
     * True from open until end(). While set, applyPending keeps postponing own applies every 2 s.
     */
    private var active = false
    /**
     * Set by onClosed in CREATE mode when the creator cannot be reopened right away, and consumed
     * once by onHostResume.
     */
    private var reopenOnResume = false
    /**
     * Becomes true on the first receive or receiveUniform and is never cleared here. It enables
     * the cart flow, price requests and the bandana state.
     */
    @Volatile private var serverV2 = false
    private var mode = 0
    /**
     * Keeps createDefaults from running again in later CREATE opens. receive resets it and a
     * successful CREATE save sets it.
     */
    private var createTried = false
    /**
     * Counts failed openSession calls. tryOpen gives up at 60, roughly one minute at one retry per
     * second.
     */
    private var attempts = 0
    private var hudHidden = false
    /**
     * Baseline descriptor captured at open time and passed to encodeBarberCurrent when the barber
     * result is encoded.
     */
    private var barberOpening: ByteArray? = null
    private var tattooOpening: ByteArray? = null
    /**
     * Replaced whole by receiveQuote and read through prices(). Volatile so readers on other
     * threads see the new map.
     */
    @Volatile private var priceTable: Map<String, Int>? = null
    /**
     * Non-null once a quote request for the current save has gone out. The next onSaved then skips
     * the cart and sends the real descriptor.
     */
    private var cartData: ByteArray? = null
    /**
     * True between startCart and the arrival of a quote or the timeout. receiveQuote ignores the
     * cart part of a reply unless it is set.
     */
    private var cartWaiting = false
    /**
     * Set when the player backs out of the cart. An unsaved finish then queues ownBase again.
     */
    private var cartBackUsed = false
    /**
     * If no quote arrives within 5 s, the cart overlay closes and onSaved runs again. Because
     * cartData is still set, that call sends the descriptor without a price.
     */
    private val cartTimeout = Runnable {
        if (!cartWaiting) return@Runnable
        cartWaiting = false
        HypeAppearanceCartV2.dismiss()
        onSaved()
    }

    /**
     * Maps SURGERY (8) to editor mode 9 and passes every other mode through unchanged. For
     * example, SHOP 5 stays 5.
     */
    private fun editorMode(m: Int): Int =
        if (m == 8) 9 else m

    /**
     * Latest own base descriptor, taken from the server or from a successful non-retail editor
     * send. Uniforms are composed over it.
     */
    @Volatile internal var ownBase: ByteArray? = null
    /**
     * Own uniform entries: a count byte, then six-byte records. Null when no uniform is worn.
     */
    @Volatile internal var ownUniform: ByteArray? = null
    /**
     * Only the most recent descriptor waiting to be applied. A newer one replaces it rather than
     * queueing behind it.
     */
    internal var pending: ByteArray? = null
    /**
     * Failed start attempts for the current pending bytes, retried every 2 s up to 90 times.
     */
    private var pendingTries = 0
    /**
     * True for descriptors queued by receive or by an unsaved finish. Only these may reuse the
     * composed visual or be skipped as duplicates.
     */
    private var pendingFromSelf = false

    /**
     * A single instance, so removeCallbacks in scheduleApply can find and drop an already queued
     * attempt.
     */
    private val applyAttempt = Runnable { applyPending() }

    /** The local descriptor currently being applied to the skeleton. */
    internal var applying: ByteArray? = null
    /**
     * Last appearance descriptor confirmed applied to the skeleton. Compared
     * byte-exact to reuse the visual that is already built.
     */
    private var composed: ByteArray? = null
    /** When [composed] was taken; a record is only trusted within a short window. */
    private var composedAt = 0L
    /** The descriptor the editor sent last; the editor already applied its bytes to the skeleton. */
    @Volatile private var editorSent: ByteArray? = null
    /**
     * applyPending trusts editorSent only within 120 s of this time.
     */
    @Volatile private var editorSentAt = 0L
    /** The uniform was removed; the saved opening parts are restored on the next apply. */
    @Volatile private var restoreOpening = false
    /** The opening parts were saved before a uniform replaced them. */
    @Volatile private var openingSaved = false
    /**
     * Guards the polling loop in openAfterBandana. Clearing it, as dismiss does, stops the loop at
     * its next tick.
     */
    internal var waitingForBandana = false

    /**
     * Paths relative to the appearance root. Backups flatten '/' to '_', so mobile-parts/lowr.part
     * is stored as mobile-parts_lowr.part.
     */
    private val OPENING_PARTS = arrayOf(
        "mobile-parts/lowr.part", "mobile-parts/feet.part",
        "avatar/av_m_lowr.png", "avatar/av_m_feet.png"
    )

    /**
     * One thread, so uniform builds and catalog reads run one after another in submission order.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()

    @JvmStatic
    val isShowing: Boolean get() = active

    // Native: sends an appearance descriptor for the given mode to the server.
    @JvmStatic external fun nativeSendDescriptor(mode: Int, descriptor: ByteArray): Boolean

    // Native: reports the own character's gender while applying its appearance.
    @JvmStatic external fun nativeOwnAppearanceGender(gender: Int)

    // Native: lifecycle marks of the own appearance apply.
    @JvmStatic external fun nativeOwnAppearanceStage(stage: Int)

    /**
     * Captured when a rebuild starts and used as the selection-cache key if that rebuild succeeds.
     */
    private var applyingUuid = ""          // the character under apply (cache key)

    // Native: pushes the effective uniform descriptor of a remote player.
    @JvmStatic external fun nativeRemoteUniform(playerId: Int, generation: Int, descriptor: ByteArray): Boolean

    // --- Invisible bandana ----------------------------------------------
    private fun bandanaOnly(entries: ByteArray?): Boolean =
        entries != null && entries.size == 7 &&
            entries[0] == 1.toByte() && entries[1] == 6.toByte() &&
            (2..6).all { entries[it] == 0.toByte() }

    /** 0 = not applicable, 1 = bandana shown, 2 = bandana hidden by an empty slot-6 uniform entry. */
    @JvmStatic
    fun bandanaState(): Int {
        // Uses only the own base descriptor. Nothing applies before one has been received or sent.
        val base = ownBase ?: return 0
        // Reports nothing during an editing session, before the server has spoken, or for base
        // descriptors shorter than 248 bytes.
        if (base.size < 248 || active || !serverV2) return 0
        if (base[5] !in 0..1) return 0
        // The slot offset depends on a count byte. For example, count 2 gives offset 206, which
        // needs at least 210 bytes.
        val count = base[162].toInt() and 0xff
        val slot = 194 + count * 6
        if (slot + 4 > base.size) return 0
        // A little-endian int at the slot. Zero means there is no such item.
        val hash = ByteBuffer.wrap(base).order(ByteOrder.LITTLE_ENDIAN).getInt(slot)
        if (hash == 0) return 0
        val entries = ownUniform ?: return 1
        // Records start at index 1 and are 6 bytes apart: an id byte, then five bytes. With two
        // records the scan checks ids at 1 and 7, and an id of 6 with all five following bytes
        // zero means hidden.
        for (i in 1 until entries.size step 6) {
            if (entries[i] == 6.toByte() && (i + 1..i + 5).all { entries[it] == 0.toByte() }) return 2
        }
        return 1
    }

    private fun sendBandana(visible: Boolean): Boolean {
        // A 16-byte request whose first byte is 1 for visible and 0 for hidden. It is sent under
        // mode 9, and a throwing native call counts as not sent.
        val request = ByteArray(16)
        if (visible) request[0] = 1
        return runCatching { nativeSendDescriptor(9, request) }.getOrElse { false }
    }

    @JvmStatic
    fun toggleBandana() {
        val state = bandanaState()
        // State 2 (hidden) asks to show the bandana and state 1 asks to hide it. State 0 sends
        // nothing.
        if (state != 0) sendBandana(state == 2)
    }

    /**
     * Asks the server to show the bandana, then polls every 150 ms for up to 10 s until the
     * uniform is gone, nothing is pending or applying, and ownBase matches the composed visual.
     * Only then does it open the editor.
     */
    private fun openAfterBandana(act: Activity, requestedMode: Int) {
        if (waitingForBandana) return
        waitingForBandana = true
        val deadline = SystemClock.uptimeMillis() + 10_000L
        val sent = sendBandana(true)
        applyHandler.post(object : Runnable {
            override fun run() {
                // A dismissed wait or a dead activity ends the loop silently.
                if (!waitingForBandana || act.isFinishing || act.isDestroyed) {
                    waitingForBandana = false
                    return
                }
                if (ownUniform == null && pending == null && applying == null &&
                    sameAsComposed(ownBase ?: ByteArray(0))
                ) {
                    waitingForBandana = false
                    open(act, requestedMode)
                } else if (sent && SystemClock.uptimeMillis() < deadline) {
                    applyHandler.postDelayed(this, 150L)
                } else {
                    waitingForBandana = false
                    HypeNotify.toast(act, "Aguarde seu visual carregar e tente de novo.")
                    // On giving up, retail modes (barber, tattoo, shop) cancel the cart protocol
                    // and other modes close the creator.
                    when (requestedMode) {
                        3, 4, 5 -> HypeAppearanceCartProtocol.cancel()
                        else -> CharCreatorBridge.nativeCharClose()
                    }
                }
            }
        })
    }

    /** Opens the generated editor in the requested character [mode]. */
    @JvmStatic
    fun open(act: Activity, requestedMode: Int): Boolean {
        // HypeCreateSession may take over the open. It is handed the descriptor currently being
        // applied.
        if (HypeCreateSession.beforeOpen(act, requestedMode, applying)) return true
        if (requestedMode == WARDROBE) {
            // The wardrobe is not handled by this editor.
            CharCreatorBridge.nativeCharClose()
            return true
        }
        // The only false result, returned when the editor class is unavailable.
        if (!enabled || editor == null) return false
        if (act.isFinishing || act.isDestroyed) return true
        activityRef = WeakReference(act)
        // Asking again for the mode that is already open and live does nothing.
        if (active && mode == requestedMode && sessionOpen()) return true
        // A uniform that passes HypeGlasses1209.onlyHidden delays the open through
        // openAfterBandana instead of refusing it.
        if (HypeGlasses1209.onlyHidden(ownUniform) && requestedMode != CREATE) {
            openAfterBandana(act, requestedMode)
            return true
        }
        // Any other worn uniform blocks every mode except CREATE.
        if (ownUniform != null && requestedMode != CREATE) {
            HypeNotify.toast(act, "Tire o uniforme para mudar o visual.")
            CharCreatorBridge.nativeCharClose()
            return true
        }
        // The barber baseline is a copy of ownBase, or the editor's current encoding when no base
        // is known. If both are missing the barber cannot open.
        barberOpening = if (requestedMode == BARBER)
            ownBase?.copyOf() ?: runCatching {
                editor!!.getMethod("encodeCurrent", Activity::class.java).invoke(null, act) as ByteArray
            }.getOrNull() else null
        if (requestedMode == BARBER && barberOpening == null) {
            HypeNotify.toast(act, "Carregando seu visual. Tente novamente.")
            CharCreatorBridge.nativeCharClose()
            return true
        }
        tattooOpening = if (requestedMode == TATTOO)
            ownBase?.copyOf() ?: runCatching {
                editor!!.getMethod("encodeCurrent", Activity::class.java).invoke(null, act) as ByteArray
            }.getOrNull() else null
        if (requestedMode == TATTOO && tattooOpening == null) {
            HypeNotify.toast(act, "Carregando seu visual. Tente novamente.")
            CharCreatorBridge.nativeCharClose()
            return true
        }
        // The editor changes the appearance, so the cached selection is dropped.
        HypeSelectionCache.invalidate(act, "editor")
        // Without this, a descriptor sent in an earlier session could still be taken as already on
        // the skeleton.
        editorSent = null
        mode = requestedMode
        active = true
        reopenOnResume = false
        attempts = 0
        // Daylight preview for every mode except the barber.
        if (mode != BARBER) runCatching { CharCreatorBridge.nativeCharPreviewDaylight(true) }

        when (mode) {
            // Runs only until a CREATE save succeeds or receive resets the flag. A throwing
            // defaults load is ignored.
            CREATE -> if (!createTried) runCatching { createDefaults(act) }
        }
        CharCreatorBridge.nativeCharBeginEdit()
        // Retail mode gets the mode number for barber, tattoo and shop, and 0 otherwise.
        CharCreatorBridge.nativeCharRetailMode(if (mode == BARBER || mode == TATTOO || mode == SHOP) mode else 0)
        hideHud()
        HypeRetailSessionBaseline.begin()
        tryOpen()
        // Sends a price request only in SHOP with a V2 server.
        requestPrices(act)
        return true
    }

    /**
     * Any reflection failure counts as not open.
     */
    private fun sessionOpen(): Boolean = runCatching {
        editor!!.getMethod("isSessionOpen").invoke(null) as Boolean
    }.getOrDefault(false)

    /**
     * Opens the editor with the mapped mode and with save and close callbacks wrapped by
     * HypeRetailSessionBaseline.guard. It retries once a second while the session is active, shows
     * a loading toast on the first failure, and gives up after 60 failures.
     */
    private fun tryOpen() {
        val act = activityRef.get() ?: return
        if (!active || act.isFinishing || act.isDestroyed) return
        val opened = runCatching {
            editor!!.getMethod(
                "openSession", Activity::class.java, Int::class.javaPrimitiveType,
                Runnable::class.java, Runnable::class.java
            ).invoke(
                null,
                act,
                editorMode(mode),
                HypeRetailSessionBaseline.guard { onSaved() },
                HypeRetailSessionBaseline.guard { onClosed() }
            ) as Boolean
        }.getOrDefault(false)
        if (opened) return
        attempts++
        if (attempts == 1) {
            HypeNotify.toast(act, "Carregando personalização…")
        }
        if (attempts < 60) {
            main.postDelayed({ tryOpen() }, 1000)
        } else {
            HypeNotify.toast(act, "Personalização indisponível agora. Tente novamente.")
            // A failed CREATE is not finished, so the session stays active.
            if (mode != CREATE) finish(false)
        }
    }

    /**
     * In cart modes with a V2 server, the first save only requests a quote: mode or 0x40, so SHOP
     * sends 0x45. The quote, the timeout or the cart's confirm then calls onSaved again with
     * cartData set, and that call sends the real descriptor.
     */
    private fun onSaved() {
        if (!active) return
        // If startCart fails, the save falls through and sends directly.
        if (cartModes() && serverV2 && cartData == null && startCart()) return
        cartData = null
        cartBackUsed = false
        if (!sendDescriptor()) {
            if (mode == CREATE) {
                // Creation must not conclude without a sent descriptor:
                // re-open the creator so the player can confirm again.
                Log.w("HypeAppearanceV2", "CREATE_SEND_FAILED: reabrindo o criador")
                activityRef.get()?.let {
                    HypeNotify.toast(it, "Não foi possível enviar seu visual. Confira e confirme novamente.")
                }
                attempts = 0
                main.postDelayed({ tryOpen() }, 400)
                return
            }
            activityRef.get()?.let { HypeNotify.toast(it, "Não foi possível salvar. Tente novamente.") }
            finish(false)
            return
        }
        // Keeps createDefaults from running on a later CREATE open until receive resets the flag.
        if (mode == CREATE) createTried = true
        when (mode) {
            // Retail modes on a non-V2 server cancel the cart protocol after 1.5 s. Surgery does
            // nothing, and edit and create confirm the character.
            BARBER, TATTOO, SHOP -> if (!serverV2) {
                applyHandler.postDelayed({ HypeAppearanceCartProtocol.cancel() }, 1_500L)
            }
            SURGERY -> Unit
            else -> CharCreatorBridge.nativeCharConfirm()
        }
        // end() rather than finish: finish's cancel and close calls are for unsaved exits.
        end()
    }

    private fun sendDescriptor(): Boolean {
        val act = activityRef.get() ?: return false
        val data = encodeData(act) ?: return false
        // Only non-retail sends update ownBase and editorSent. Barber, tattoo and shop sends leave
        // both unchanged.
        return runCatching { nativeSendDescriptor(mode, data) }.getOrDefault(false).also { sent ->
            if (sent && mode != BARBER && mode != TATTOO && mode != SHOP) {
            // The live editor already applied these bytes. We own this exact
            // local descriptor immediately, without waiting for the server's echo.
            ownBase = data
            // A separate copy, which applyPending compares against incoming descriptors for up to
            // 120 s.
            editorSent = data.copyOf()
            editorSentAt = SystemClock.uptimeMillis()
            }
        }
    }

    /**
     * Barber and tattoo are encoded against their opening baselines, other modes from the editor's
     * current state. Any failure yields null.
     */
    private fun encodeData(act: Activity): ByteArray? = runCatching {
        when (mode) {
            BARBER -> editor!!.getMethod("encodeBarberCurrent", Activity::class.java, ByteArray::class.java)
                .invoke(null, act, barberOpening) as ByteArray
            TATTOO -> editor!!.getMethod("encodeTattooCurrent", Activity::class.java, ByteArray::class.java)
                .invoke(null, act, tattooOpening) as ByteArray
            else -> editor!!.getMethod("encodeCurrent", Activity::class.java).invoke(null, act) as ByteArray
        }
    }.getOrNull()

    /**
     * Includes SURGERY, although requestPrices asks for prices only in SHOP.
     */
    private fun cartModes(): Boolean = mode == SHOP || mode == BARBER || mode == TATTOO || mode == SURGERY

    @JvmStatic
    fun prices(): Map<String, Int>? = priceTable

    /**
     * On a successful quote request, records the encoded bytes, shows the waiting overlay and
     * re-arms the 5 s timeout. A false result lets onSaved save without a cart.
     */
    private fun startCart(): Boolean {
        val act = activityRef.get() ?: return false
        val data = encodeData(act) ?: return false
        val sent = runCatching { nativeSendDescriptor(mode or 0x40, data) }.getOrDefault(false)
        if (!sent) return false
        cartData = data
        cartWaiting = true
        HypeAppearanceCartV2.showWaiting(act)
        main.removeCallbacks(cartTimeout)
        main.postDelayed(cartTimeout, 5_000)
        return true
    }

    private fun requestPrices(act: Activity) {
        if (!serverV2 || mode != SHOP) return
        // The server's answer comes back through receiveQuote. Since no cart is waiting then, it
        // only refreshes the price table.
        val data = ownBase?.copyOf() ?: encodeData(act) ?: return
        runCatching { nativeSendDescriptor(mode or 0x40, data) }
    }

    @JvmStatic
    fun receiveQuote(act: Activity, payload: ByteArray?) {
        if (payload == null) return
        // Unparseable payloads are dropped without touching the prices or the cart.
        val json = runCatching { JSONObject(String(payload, Charsets.UTF_8)) }.getOrNull() ?: return
        json.optJSONObject("prices")?.let { table ->
            priceTable = buildMap {
                // optInt turns a missing or non-numeric price into 0.
                table.keys().forEach { key -> put(key, table.optInt(key)) }
            }
        }
        if (!cartWaiting || !active) return
        cartWaiting = false
        main.removeCallbacks(cartTimeout)
        // An accepted quote with a zero or negative total saves at once without showing the cart.
        if (json.optInt("ok") == 1 && json.optInt("total") <= 0) {
            HypeAppearanceCartV2.dismiss()
            onSaved()
            return
        }
        // Confirming saves only if the session is still active. Going back reopens the editor.
        HypeAppearanceCartV2.show(act, json, { if (active) onSaved() }, { cartBack() })
    }

    /**
     * Clearing cartData makes the next save request a fresh quote.
     */
    private fun cartBack() {
        cartData = null
        cartBackUsed = true
        if (!active) return
        attempts = 0
        main.postDelayed({ tryOpen() }, 300)
    }

    /**
     * A byte-by-byte comparison, false when nothing has been composed yet.
     */
    internal fun sameAsComposed(data: ByteArray): Boolean =
        composed?.contentEquals(data) == true

    private fun scheduleApply(delay: Long = 0L) {
        // At most one attempt is ever queued, and a new schedule replaces any delayed one.
        applyHandler.removeCallbacks(applyAttempt)
        if (delay == 0L) applyHandler.post(applyAttempt)
        else applyHandler.postDelayed(applyAttempt, delay)
    }

    private fun applyFinished(data: ByteArray, successful: Boolean) {
        // Callbacks from an apply that is no longer current are ignored. The check is by identity,
        // not content.
        if (applying !== data) return
        applying = null
        HypeCreateSession.ownApplyFinished()
        if (pending === data) pending = null
        var duplicate = false
        // A self-sourced descriptor that arrived during the apply with identical bytes is dropped
        // instead of being rebuilt.
        if (successful && pendingFromSelf) {
            pending?.let { newer ->
                if (newer.contentEquals(data)) {
                    pending = null
                    duplicate = true
                    Log.i("HypeAppearanceApply", "DUPLICATE_SKIPPED")
                }
            }
        }
        // The composed record and the selection cache are updated only when nothing newer is
        // waiting.
        if (successful && pending == null) {
            composed = data.copyOf()
            composedAt = SystemClock.uptimeMillis()
        }
        if (successful && pending == null) {
            activityRef.get()?.let { HypeSelectionCache.store(it, data, applyingUuid) }
        }
        // A newer descriptor starts right away. Otherwise the final stage is reported: 4 for
        // success and 5 for failure.
        if (pending != null) scheduleApply()
        else {
            nativeOwnAppearanceStage(if (successful) 4 else 5)
            // For example, a skipped duplicate reports stages 1, 2, gender, 3 and 4 after the 4
            // just sent.
            if (duplicate) { // report the skipped duplicate as a complete apply pass
                nativeOwnAppearanceStage(1)
                nativeOwnAppearanceStage(2)
                // Byte 5 equal to 1 reports gender 1. Anything else, including descriptors of 5
                // bytes or fewer, reports 0.
                nativeOwnAppearanceGender(if (data.size > 5 && data[5] == 1.toByte()) 1 else 0)
                nativeOwnAppearanceStage(3)
                nativeOwnAppearanceStage(4)
            }
        }
    }

    @JvmStatic
    fun receiveHairFitTable(text: String): Boolean {
        // Returns true for any text with this prefix, even when HypeHairFit is missing or rejects
        // it.
        if (!text.startsWith("HFT1 ")) return false
        if (enabled && editor != null) {
            runCatching {
                val clazz = Class.forName("com.zalvator.game.ui.HypeHairFit")
                clazz.getDeclaredMethod("receiveTable", String::class.java)
                    .apply { isAccessible = true }
                    .invoke(null, text)
            }.onFailure { Log.w("HypeAppearanceV2", "HAIRLIST590 tabela", it) }
        }
        return true
    }

    private fun sameAsSentWithFit(act: Activity, sent: ByteArray, data: ByteArray): Boolean =
        runCatching {
            // A missing appearance root or any failure counts as not matching.
            val root = appearanceRoot(act) ?: return false
            val clazz = Class.forName("com.zalvator.game.ui.HypeHairFit")
            clazz.getDeclaredMethod(
                "sameAsSentWithFit", File::class.java, ByteArray::class.java, ByteArray::class.java
            ).apply { isAccessible = true }
                .invoke(null, root, sent, data) as Boolean
        }.getOrDefault(false)

    /**
     * Applies the own appearance descriptor received from the server; while a
     * uniform is worn, the uniform is applied over it instead.
     */
    @JvmStatic
    fun receive(act: Activity, payload: ByteArray?) {
        if (!enabled || editor == null || payload == null || payload.isEmpty()) return
        // Payloads over 8192 bytes are ignored.
        if (payload.size > 8192) return
        activityRef = WeakReference(act)
        serverV2 = true
        // A fresh server descriptor lets a later CREATE load the defaults again.
        createTried = false
        ownBase = payload.copyOf()
        // While a uniform is worn, the new base is stored and the uniform is recomposed over it
        // instead.
        ownUniform?.let { entries -> applyOwnUniform(act, entries); return }
        // Exact duplicate -> reuse; any difference -> one coalesced rebuild.
        applyOwn(payload.copyOf(), fromSelf = true)
    }

    /** Coalescing: keeps only the most recent pending appearance. */
    private fun applyOwn(data: ByteArray, fromSelf: Boolean = false) {
        // Replaces any waiting descriptor and restarts its retry count.
        pending = data
        pendingTries = 0
        pendingFromSelf = fromSelf
        scheduleApply()
    }

    /** Applies only the latest pending descriptor. */
    private fun applyPending() {
        val data = pending ?: return
        val act = activityRef.get() ?: return
        // applyFinished reschedules when the current apply ends.
        if (applying != null) return                     // the callback reschedules
        if (active) { scheduleApply(2_000); return }     // the editor owns the skeleton
        // HypeCreateSession may discard the own descriptor entirely.
        if (HypeCreateSession.dropOwnDescriptor()) { pending = null; return }
        // The first apply under a uniform snapshots the opening parts before the uniform build
        // overwrites them.
        if (ownUniform != null && !openingSaved) saveOpeningParts(act)
        // After a uniform is removed, the saved parts go back before the base is rebuilt.
        if (restoreOpening && ownUniform == null) {
            restoreOpening = false
            restoreOpeningParts(act)
        }

        val sent = editorSent
        // Bytes the editor sent within the last 120 s, exactly or equal after the hair fit, are
        // already on the skeleton.
        val sentByEditor = sent != null && (
            (sent.contentEquals(data) || sameAsSentWithFit(act, sent, data)) &&
                SystemClock.uptimeMillis() - editorSentAt < 120_000L
        )
        // Our just-built descriptor is already on the skeleton: adopt it without rebuild.
        val justComposed = pendingFromSelf && sameAsComposed(data) &&
            SystemClock.uptimeMillis() - composedAt < 180_000L &&
            HypeSelectionCache.matches(act, data)
        if (justComposed) Log.i("HypeAppearanceApply", "SPAWN_REUSE_COMPOSED")
        // A third reuse case: the character selection is open and its cache already matches these
        // bytes.
        if (sentByEditor || justComposed ||
            (HypeMultichars.selectionOpen() && HypeSelectionCache.matches(act, data))
        ) {
            // The editor path leaves composed unchanged.
            if (!sentByEditor) {
                composed = data.copyOf() // remember the one on the skeleton
                composedAt = SystemClock.uptimeMillis()
            }
            pending = null
            // The reused path still reports the full stage sequence, just as a real rebuild would.
            nativeOwnAppearanceStage(1); nativeOwnAppearanceStage(2)
            nativeOwnAppearanceGender(if (data.size > 5 && data[5] == 1.toByte()) 1 else 0)
            nativeOwnAppearanceStage(3); nativeOwnAppearanceStage(4) // reused path
            return
        }
        // A genuine rebuild replaces what the selection cache saw.
        HypeSelectionCache.invalidate(act, "apply")
        // Captured before the apply so a later success is stored under this character.
        applyingUuid = HypeMultichars.ownerUuid()
        nativeOwnAppearanceStage(1)
        // Set before the call so the callbacks' identity check in applyFinished matches.
        applying = data
        val started = runCatching {
            editor!!.getMethod(
                "applyDescriptor", Activity::class.java, ByteArray::class.java,
                Runnable::class.java, Runnable::class.java
            ).invoke(
                null, act, data,
                Runnable { applyFinished(data, true) },
                Runnable { applyFinished(data, false) }
            ) as Boolean
        }.getOrDefault(false)
        if (started) return
        // The editor did not start: the apply is released so a retry can run.
        if (applying === data) applying = null
        if (pending === data) nativeOwnAppearanceStage(1)
        // Retries every 2 s for up to 90 tries, about three minutes. Then it drops the descriptor
        // and reports failure, but only if it is still the pending one.
        if (++pendingTries < 90) scheduleApply(2_000)
        else if (pending === data) {
            pending = null
            nativeOwnAppearanceStage(5)
        }
    }

    /**
     * Reads both wardrobe catalogs on the worker thread, the own gender first,
     * so a later wardrobe opening finds them ready.
     */
    @JvmStatic
    fun warmWardrobeCatalogs(act: Activity?) {
        if (!enabled || editor == null || act == null) return
        val root = appearanceRoot(act) ?: return
        val runtime = File(root, "face-runtime")
        val base = ownBase
        // An unknown base is treated as female. Otherwise byte 5 equal to 1 means female.
        val female = base == null || (base.size > 5 && base[5] == 1.toByte())
        worker.execute {
            runCatching {
                val wardrobe = Class.forName("com.zalvator.game.ui.HypeWardrobeCatalog")
                val read = wardrobe.getDeclaredMethod(
                    "read", File::class.java, Boolean::class.javaPrimitiveType
                ).apply { isAccessible = true }
                read.invoke(null, runtime, female)
                read.invoke(null, runtime, !female)
            }.onFailure { Log.w("HypeAppearanceV2", "catalogo (aquecer)", it) }
        }
    }

    /**
     * Uniform update. A negative [npc] carries the own uniform entries (count
     * byte, then six-byte records); otherwise the payload is an int32
     * generation, the entries and the remote player's base descriptor.
     * Building the effective descriptor runs off the main thread.
     */
    @JvmStatic
    fun receiveUniform(act: Activity, npc: Int, payload: ByteArray?) {
        if (!enabled || editor == null || payload == null || payload.isEmpty()) return
        activityRef = WeakReference(act)
        serverV2 = true
        if (npc < 0) {
            // Own entries must be exactly 1 + 6·n bytes. For example, n = 2 needs 13.
            val n = payload[0].toInt() and 0xff
            if (payload.size != 1 + n * 6) return
            if (n == 0) {
                // Uniform removed: restore the opening parts and reapply the base.
                ownUniform = null
                restoreOpening = true
                // The base is queued as not self-sourced, so the composed-reuse shortcut cannot
                // skip the rebuild.
                ownBase?.let { applyOwn(it.copyOf()) }
                return
            }
            // The copy is the identity that applyOwnUniform later checks before applying its
            // result.
            val entries = payload.copyOf()
            ownUniform = entries
            applyOwnUniform(act, entries)
            return
        }
        // generation:int32, count:uint8, count six-byte records,
        // then the base descriptor.
        if (payload.size < 5) return
        val buf = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN)
        val gen = buf.getInt(0)
        val n = payload[4].toInt() and 0xff
        // For example, n = 3 gives baseAt 23, so the payload needs at least 39 bytes.
        val baseAt = 5 + n * 6
        if (payload.size < baseAt + 16) return       // the base needs at least 16 bytes
        // Starts at the count byte, so the entries have the same layout as the own ones that
        // uniformOf expects.
        val entries = payload.copyOfRange(4, baseAt)
        val base = payload.copyOfRange(baseAt, payload.size)
        val root = appearanceRoot(act) ?: return
        val work = act.cacheDir
        worker.execute {
            val effective = uniformOf(base, entries, root, work) ?: return@execute
            // The generation travels with the result. A failed build sends nothing.
            runCatching { nativeRemoteUniform(npc, gen, effective) }
        }
    }

    /** Applies the latest own uniform over the latest own base descriptor. */
    private fun applyOwnUniform(act: Activity, entries: ByteArray) {
        val root = appearanceRoot(act) ?: return
        val work = act.cacheDir
        worker.execute {
            // Without a known base, the editor's current encoding is used on the worker thread and
            // kept as ownBase if none arrived in the meantime.
            val base = ownBase
                ?: runCatching {
                    editor!!.getMethod("encodeCurrent", Activity::class.java).invoke(null, act) as ByteArray
                }.getOrNull() ?: return@execute
            if (ownBase == null) ownBase = base
            val effective = uniformOf(base, entries, root, work) ?: return@execute
            // The result is applied only if this exact entries array is still the worn uniform. A
            // newer uniform or a removal discards it.
            main.post { if (ownUniform === entries) applyOwn(effective) }
        }
    }

    private fun uniformOf(base: ByteArray, entries: ByteArray, root: File, work: File): ByteArray? {
        // Record i has its id at 1+6i, a little-endian hash at 2+6i and a letter at 6+6i. For
        // example, i = 1 reads the id at 7, the hash at 8..11 and the letter at 12.
        val n = entries[0].toInt() and 0xff
        val buf = ByteBuffer.wrap(entries).order(ByteOrder.LITTLE_ENDIAN)
        val ids = IntArray(n) { entries[1 + it * 6].toInt() and 0xff }
        val idHashes = IntArray(n) { buf.getInt(2 + it * 6) }
        val letters = IntArray(n) { entries[6 + it * 6].toInt() and 0xff }
        val result = runCatching {
            Class.forName("com.zalvator.game.ui.HypeAppearanceDescriptor")
                .getMethod(
                    "withUniform", ByteArray::class.java, IntArray::class.java,
                    IntArray::class.java, IntArray::class.java, File::class.java, File::class.java
                )
                .invoke(null, base, ids, idHashes, letters, root, work) as ByteArray
        }
        // A failed build is logged and yields null, which callers treat as nothing to apply.
        result.onFailure { Log.w("HypeAppearanceV2", "uniforme", it) }
        return result.getOrNull()
    }

    /**
     * Saves the opening lower-body and feet parts before a uniform replaces
     * them, so they can be restored once the uniform is removed.
     */
    private fun saveOpeningParts(act: Activity) {
        val root = appearanceRoot(act) ?: return
        val dir = File(root, "uniform-opening")
        // An existing complete backup is reused, so the parts saved before the first uniform
        // survive later uniforms.
        if (File(dir, "ok").isFile) {
            openingSaved = true
            return
        }
        runCatching {
            // Clears any backup that never got its marker before copying afresh.
            dir.deleteRecursively()
            dir.mkdirs()
            OPENING_PARTS.forEach { part ->
                val source = File(root, part)
                // Parts that do not exist are skipped. restoreOpeningParts then leaves them as
                // they are.
                if (source.isFile) {
                    source.copyTo(File(dir, part.replace('/', '_')), overwrite = true)
                }
            }
            // The marker is written last, so an interrupted copy is redone next time.
            File(dir, "ok").writeText("1")
            openingSaved = true
            Log.i("HypeAppearanceV2", "UNIFORM_OPENING_SAVED")
        }.onFailure { Log.w("HypeAppearanceV2", "uniforme: guardar abertura", it) }
    }

    private fun restoreOpeningParts(act: Activity) {
        val root = appearanceRoot(act) ?: return
        val dir = File(root, "uniform-opening")
        if (File(dir, "ok").isFile) {
            runCatching {
                OPENING_PARTS.forEach { part ->
                    val backup = File(dir, part.replace('/', '_'))
                    if (!backup.isFile) return@forEach
                    val target = File(root, part)
                    // Each part is copied to a temporary file and renamed over the target. If the
                    // rename fails, the target is deleted and the rename tried once more, and a
                    // second failure aborts the remaining parts.
                    val temporary = File(target.path + ".uo.tmp")
                    backup.copyTo(temporary, overwrite = true)
                    if (!temporary.renameTo(target)) {
                        target.delete()
                        if (!temporary.renameTo(target)) throw IOException("abertura $part")
                    }
                }
                Log.i("HypeAppearanceV2", "UNIFORM_OPENING_RESTORED")
            }.onFailure { Log.w("HypeAppearanceV2", "uniforme: devolver abertura", it) }
        }
        // The backup is discarded even without a marker or after a failed restore, so the next
        // uniform takes a fresh snapshot.
        dir.deleteRecursively()
        openingSaved = false
    }

    /**
     * Null when the directory does not exist, and callers then skip their file work.
     */
    private fun appearanceRoot(act: Activity): File? =
        appearanceDir(act).takeIf(File::isDirectory)

    private fun appearanceDir(act: Activity): File =
        File(HypeStoragePaths.rootDir(act), "appearance-test")

    /**
     * Creates the appearance directory when needed. Exceptions reach the runCatching in open.
     */
    private fun createDefaults(act: Activity) {
        val root = appearanceDir(act)
        if (!root.isDirectory) root.mkdirs()
        // The face and body composers read their pinned skins from the app's assets.
        HypeLegacyFace481.init(act)
        HypeRostoFaces488.init(act)
        HypeRostoBody488.init(act)
        Class.forName("com.zalvator.game.ui.HypeCreateDefaults")
            .getMethod("apply", AssetManager::class.java, File::class.java)
            .invoke(null, act.applicationContext.assets, root)
    }

    /**
     * Prepares the register screen's default look for [gender] (0 male, 1 female). While a saved
     * look is still applying, HypeCreateSession defers this same call until that apply ends and
     * false is returned; otherwise the defaults are written for the gender, with its profile file,
     * and the engine takes the gender.
     */
    @JvmStatic
    fun prepareRegisterGender(act: Activity, gender: Int): Boolean {
        if (!enabled || editor == null || gender !in 0..1) return false
        applying?.let { if (HypeCreateSession.beforeRegisterPrepare(act, gender, it)) return false }
        return runCatching {
            HypeCreateDefaults.targetGender = gender
            createDefaults(act)
            File(appearanceDir(act), "profile-gender.txt").writeText(if (gender == 1) "1 f\n" else "0 m\n")
            CharCreatorBridge.nativeCharSetGender(gender)
            true
        }.onFailure { Log.w("HypeAppearanceV2", "genero do cadastro", it) }.getOrDefault(false)
    }

    private fun onClosed() {
        if (!active) return
        val act = activityRef.get()
        // The creator cannot simply be closed. It is reopened after 400 ms, or on the next resume
        // when the activity is gone or unfocused.
        if (mode == CREATE) {
            if (act == null || act.isFinishing || act.isDestroyed) {
                reopenOnResume = true
            } else if (!act.hasWindowFocus()) {
                reopenOnResume = true
            } else {
                HypeNotify.toast(act, "Conclua e confirme seu personagem para entrar no jogo.")
                main.postDelayed({ tryOpen() }, 400)
            }
        } else {
            finish(false)
        }
    }

    private fun finish(saved: Boolean) {
        if (!active) return
        HypeAppearanceCartV2.dismiss()
        cartWaiting = false
        cartData = null
        main.removeCallbacks(cartTimeout)
        // Backing out of the cart and then closing unsaved queues ownBase for a rebuild. Clearing
        // composed keeps the reuse shortcut from skipping it.
        if (!saved && cartBackUsed) {
            val original = ownBase
            if (original != null) {
                composed = null
                pending = original.copyOf()
                pendingFromSelf = true
                scheduleApply(600)
            }
        }
        cartBackUsed = false
        // Unsaved retail sessions cancel the cart protocol, and others close the creator.
        if (!saved) when (mode) {
            BARBER, TATTOO, SHOP -> HypeAppearanceCartProtocol.cancel()
            else -> CharCreatorBridge.nativeCharClose()
        }
        end()
    }

    private fun end() {
        HypeCreateSession.sessionEnded(mode)
        HypeRetailSessionBaseline.end()
        active = false
        reopenOnResume = false
        // Drops queued tryOpen retries and the cart timeout, but not the applies on applyHandler.
        main.removeCallbacksAndMessages(null)
        tattooOpening = null
        // A descriptor held back while the editor was active is started now.
        if (pending != null && applying == null) scheduleApply()
        runCatching { CharCreatorBridge.nativeCharPreviewDaylight(false) }
        CharCreatorBridge.nativeCharRetailMode(0)
        CharCreatorBridge.nativeCharEndEdit()
        restoreHud()
    }

    @JvmStatic
    fun dismiss() {
        // Clears a bandana wait even when no session is open.
        waitingForBandana = false
        if (!active) return
        // Unlike finish, this tears down without the native cancel or close call and without the
        // cart-back rebuild.
        runCatching { editor?.getMethod("closeSession")?.invoke(null) }
        HypeAppearanceCartV2.dismiss()
        cartWaiting = false
        cartData = null
        main.removeCallbacks(cartTimeout)
        end()
    }

    /** Closes the open session unless it is the character creation. */
    @JvmStatic
    fun cancel() {
        // A CREATE session ignores this call.
        if (active && mode != CREATE) {
            runCatching { editor?.getMethod("closeSession")?.invoke(null) }
            finish(false)
        }
    }

    @JvmStatic
    fun onHostResume() {
        // Runs only for a creator that onClosed could not reopen while the activity was away.
        if (!active || !reopenOnResume) return
        reopenOnResume = false
        attempts = 0
        hideHud()
        main.postDelayed({ tryOpen() }, 300)
    }

    /** The player is no longer available: the session is closed. */
    @JvmStatic
    fun onPlayerUnavailable() {
        if (!active) return
        runCatching { editor?.getMethod("closeSession")?.invoke(null) }
        finish(false)
    }

    private fun hideHud() {
        // hudHidden makes repeated calls harmless. Inside the block, a throwing call skips the
        // remaining hides.
        if (hudHidden) return
        hudHidden = true
        runCatching {
            HypeAnimationsMenu.dismiss()
            HypePcControls.stop()
            HypeKeyboardControls.reset()
            HypeBigMap.close()
            HypeStatusHud.hide()
            HypeHudButtons.hide()
            HypeLockButton.setForceHidden(true)
            HypeTopHud.hide()
            HypeLogo.hide()
            HypePrimeirosPassos.hide()
            HypeSeatbeltHud.setHidden(true)
            HypeRadarV.setForceHidden(true)
            BigMapBridge.nativeSetRadialOpen(true)
        }
    }

    private fun restoreHud() {
        // Shows the radar explicitly as well as lifting its forced hide, and reopens the radial
        // state that hideHud changed.
        if (!hudHidden) return
        hudHidden = false
        runCatching {
            HypeStatusHud.show()
            HypeHudButtons.show()
            HypeLockButton.setForceHidden(false)
            HypeTopHud.show()
            HypeLogo.show()
            HypePrimeirosPassos.show()
            HypeSeatbeltHud.setHidden(false)
            HypeRadarV.setForceHidden(false)
            HypeRadarV.show()
            BigMapBridge.nativeSetRadialOpen(false)
        }
    }
}
