/*
 * Keeps the client-side list of baile sound-system sites pushed by the server and lets the player
 * pick one as the phone's audio output. Server pushes arrive through onPush, which replaces the
 * site list or confirms, rejects or revokes a selection. A selection sends a request and then
 * waits up to five seconds for a matching confirmation. The management page and the device list
 * each register a redraw callback, render and deviceRender, which every state change invokes.
 * Timeouts and delayed refreshes are posted to the main-thread handler ui.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.JvmStatic
import org.json.JSONObject

object HypeBaile {
    data class Site(
        val id: Int,
        val name: String,
        val manager: Boolean,
        val dj: Boolean,
        val passport: Int,
        val playing: Boolean,
        val volume: Int,
        val busy: Boolean,
    )

    var sites: List<Site> = emptyList()
        private set
    var selected = 0
        private set
    private var ready = false
    /**
     * Site id awaiting server confirmation, or 0 when none; while it is nonzero, select ignores
     * further picks.
     */
    private var pending = 0
    private val ui = Handler(Looper.getMainLooper())
    private var render: (() -> Unit)? = null
    private var deviceRender: (() -> Unit)? = null
    /**
     * Action code sent with every request; op then tells requests apart: 0 asks for state and 5
     * selects a site.
     */
    private const val ACTION = 63

    /**
     * True only while the selected id lies in 2..6 and the current list still holds that site with
     * dj set and busy cleared.
     */
    fun active(): Boolean = selected in 2..6 && sites.any { it.id == selected && it.dj && !it.busy }
    /**
     * For example, selected 4 gives "3:4|".
     */
    fun mode(): String = "3:$selected|"
    fun selectedName(): String = sites.find { it.id == selected }?.name ?: "Paredão do baile"

    private fun send(op: Int, site: Int = 0, value: String = "") {
        PhoneBridge.phoneAction(0, ACTION, op, site.toString(), value)
    }

    fun request() = send(0)
    fun requestSoon() { ui.postDelayed({ request() }, 700L) }

    fun onPush(action: String, payload: JSONObject) {
        when (action) {
            "baileState" -> {
                ready = payload.optInt("ready") == 1
                val array = payload.optJSONArray("sites")
                // At most five entries are read, and entries that are not objects or whose id
                // falls outside 2..6 are dropped, so sites may hold fewer than count.
                val count = array?.length()?.coerceAtMost(5) ?: 0
                sites = (0 until count).mapNotNull { index ->
                    val site = array?.optJSONObject(index) ?: return@mapNotNull null
                    val id = site.optInt("site")
                    if (id !in 2..6) return@mapNotNull null
                    Site(
                        id,
                        site.optString("name").take(40),
                        site.optInt("manager") == 1,
                        site.optInt("dj") == 1,
                        site.optInt("passport"),
                        site.optInt("playing") == 1,
                        site.optInt("volume").coerceIn(0, 100),
                        site.optInt("busy") == 1,
                    )
                }
                // A selection the new list no longer allows is revoked before both views redraw.
                if (selected != 0 && !active()) revoke()
                render?.invoke()
                deviceRender?.invoke()
            }
            "baileSelected" -> {
                val site = payload.optInt("site")
                // A confirmation counts only if it matches the pending id and the site is still
                // eligible, so one arriving after the five-second timeout cleared pending is
                // ignored.
                if (pending == site && sites.any { it.id == site && it.dj && !it.busy }) {
                    pending = 0
                    selected = site
                    HypePhoneSpotify.stop()
                    // Output 3 routes playback to the baile; Spotify is stopped before the switch
                    // and notified after it.
                    HypePhoneYt.output = 3
                    HypePhoneSpotify.outputChanged()
                    HypePhone.appToast("Conectado ao paredão da ${selectedName()}. Escolha a música no Spotify.")
                    HypePhoneSpotify.page("home")
                }
            }
            "baileError" -> HypePhone.appToast(payload.optString("msg").take(180))
            "baileRevoked" -> revoke()
        }
    }

    private fun revoke() {
        selected = 0
        pending = 0
        render?.invoke()
        // Playback is stopped and reset to output 0 with a toast only when it was routed to the
        // baile; otherwise only the selection is cleared.
        if (HypePhoneYt.output == 3) {
            HypePhoneSpotify.stop()
            HypePhoneYt.output = 0
            HypePhoneSpotify.outputChanged()
            HypePhone.appToast("A transmissão do baile foi encerrada pelo servidor.")
        }
    }

    private fun select(site: Int) {
        if (sites.none { it.id == site && it.dj && !it.busy } || pending != 0) return
        pending = site
        render?.invoke()
        send(5, site)
        // If no confirmation has cleared pending for this site within five seconds, it is cleared
        // here and the user is asked to retry.
        ui.postDelayed({
            if (pending == site) {
                pending = 0
                render?.invoke()
                HypePhone.appToast("Sem confirmação do paredão. Atualize e tente novamente.")
            }
        }, 5_000L)
    }

    @JvmStatic
    fun open(a: Activity) = showManagement(a) { HypePhone.home() }

    private fun showManagement(a: Activity, back: () -> Unit) {
        HypePhone.open(a)
        ui.post {
            // The phone may have closed before this posted block runs, in which case no page is
            // opened.
            if (!HypePhone.isShowing()) return@post
            HypePhone.openPageFresh({ activity, root -> page(activity, root, back) }, -14664148 to -15592942, back)
            requestSoon()
        }
    }

    private fun Activity.dp(n: Int) = (n * resources.displayMetrics.density).toInt()
    private fun Activity.label(value: String, size: Float = 14f) = TextView(this).apply {
        text = value; textSize = size; setTextColor(Color.WHITE); setPadding(0, dp(8), 0, dp(8)) }
    private fun Activity.button(title: String, action: () -> Unit) = Button(this).apply {
        text = title; isAllCaps = false; setTextColor(Color.WHITE)
        backgroundTintList = ColorStateList.valueOf(0xFFC93D3D.toInt())
        setOnClickListener { action() }
    }

    private fun page(a: Activity, root: FrameLayout, back: () -> Unit) {
        val view = HypeBailePage(
            a, root, back, ::request, ::send, ::select
        )
        val paint = { view.update(ready, sites, selected, pending) }
        render = paint
        // Each page's paint closure takes over render when attached, and on detach clears it only
        // if no newer page has replaced it, compared by identity.
        root.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                render = paint
                paint()
            }
            override fun onViewDetachedFromWindow(v: View) {
                if (render === paint) render = null
            }
        })
        paint()
    }

    internal fun addDevices(a: Activity, body: LinearLayout) {
        val host = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        body.addView(host)
        fun draw() {
            host.removeAllViews()
            host.addView(a.label("Paredões de baile", 16f))
            sites.filter { it.dj && !it.busy }.forEach { site ->
                host.addView(a.button("Paredão · ${site.name}") { select(site.id) })
            }
            host.addView(a.button("Gerenciar DJ") {
                showManagement(a) { HypePhoneSpotify.page("device") }
            })
        }
        // Redraws only while host is attached; a detached device list gives up the callback
        // unless a newer list has replaced it, and takes it back when attached again.
        val redraw: () -> Unit = {
            if (host.isAttachedToWindow) {
                draw()
            }
        }
        deviceRender = redraw
        host.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                deviceRender = redraw
            }
            override fun onViewDetachedFromWindow(v: View) {
                if (deviceRender === redraw) deviceRender = null
            }
        })
        draw()
        requestSoon()
    }
}
