/*
 * Drives the phone's voicemail feature on the main thread. A list tab loads recordings from the
 * "voicemail" endpoint, plays them one at a time through a single MediaPlayer, and marks or
 * deletes them. A post-call sheet records a short clip, uploads it through "media" and then leaves
 * it with op=leave. Poll results come in through onCallPoll, which keeps the unread count and
 * reloads the tab. List state is tied to the account id so that replies for a previous account are
 * dropped. Changes are shown by calling HypePhone.reopenApp when onTab() is true, not by editing
 * views in place.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Typeface
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONObject

/**
 * Correio de voz. Two sides:
 *  1. The voicemail tab inside the Telefone app — the recordings, tap to listen, with unread
 *     bolding, delete, call/message. Server-backed (`voicemail` endpoint, op=heard/delete),
 *     audio streamed only from Fivemanage.
 *  2. The offer — when a call isn't answered the caller gets a sheet (or a notification that opens
 *     it) with a recorder (≤30 s) that uploads via the media API, then leaves the voicemail (op=leave).
 */
object HypePhoneVoicemail {

    /**
     * Main-thread handler for the delayed offer, the recording timer tick and the sheet's
     * two-minute cleanup.
     */
    private val ui = Handler(Looper.getMainLooper())

    /** Max duration of a recorded voicemail, in seconds. */
    const val MAX_SECONDS = 30

    // ── live polling integration ─────────────────────────────────────────────
    /** Unread count from the last poll (-1 = not yet known · 0 = none). */
    var unread: Int = -1; private set

    /** React to a fresh call-poll result: keep [unread], notify on a NEW recording, and refresh the
     *  tab in place when it's open. */
    fun onCallPoll(result: JSONObject) {
        // A result without a "vm" key leaves unread untouched, so polls that omit it never reset
        // the count.
        if (!result.has("vm")) return
        val count = result.optInt("vm", -1)
        val prev = unread
        unread = count
        // A negative count is stored but causes nothing else, and an unchanged count does nothing.
        if (count < 0 || count == prev) return
        // Examples: prev 2 and count 3 is new mail. prev -1 (first poll) and count 2 also
        // notifies. prev 3 and count 1 does not.
        val newMail = (count > prev && prev >= 0) || (prev < 0 && count > 0)
        if (newMail) {
            HypePhoneNotify.post(
                "Telefone",
                "ic_PhoneIcon.png",
                "Correio de voz",
                if (count == 1) "1 recado novo" else "$count recados novos",
            ) {
                // The notification tap selects the voicemail tab before launching, so the dialer
                // opens on the list.
                HypePhoneDialer.tab = "voicemail"; HypePhone.launchApp("Telefone")
            }
            // force=true skips the same-account check in reload, so the new recording is fetched.
            if (onTab()) reload(force = true)
        }
        // This runs on any changed count, including decreases: an idle dialer on another tab is
        // reopened so it is redrawn after the count changed.
        if (HypePhoneApps.currentApp == "discador" && HypePhoneCalls.state == "idle" && !onTab()) {
            HypePhone.reopenApp()
        }
    }

    /**
     * Loaded recordings in server order; loadMore appends the page before the last item's id.
     */
    private val items = ArrayList<JSONObject>()
    /**
     * True when the last page returned 30 or more items; it shows the "Carregar mais" row.
     */
    private var more = false
    /**
     * Account the items belong to, compared with HypePhone.accountId by build and reload.
     */
    private var loadedOwner = 0
    /**
     * Time of the last reload reply; build refreshes once this is older than 10 s.
     */
    private var loadedAt = 0L
    /**
     * Shared by reload and loadMore so that only one list request is in flight at a time.
     */
    private var loading = false
    /**
     * Id of the recording the player belongs to; together with player it picks the play or pause
     * icon.
     */
    private var playingId = 0L
    private var player: MediaPlayer? = null
    /**
     * Set by offerNow and cleared only by its dismiss, so both offer and offerNow refuse while a
     * sheet is up.
     */
    private var offering = false   // avoid stacking the postcall offer on re-entry

    private const val BLUE = 0xFF3B82F6.toInt()
    private const val RED = 0xFFFF5A5F.toInt()
    private const val GREEN = 0xFF2ECC71.toInt()
    private const val TEXT = 0xFF111111.toInt()
    private const val DIM = 0xFF9AA0AA.toInt()
    /**
     * pad is a twentieth of the screen width, e.g. 1080 px gives 54 px of side padding.
     */
    private fun dp(v: Float) = HypePhone.dpx(v); private fun pad() = HypePhone.sw / 20
    private fun text(s: Activity, t: String, sz: Float, c: Int, b: Boolean = false) = TextView(s).apply { text = t; textSize = sz; setTextColor(c); if (b) typeface = Typeface.DEFAULT_BOLD }
    private fun icon(a: Activity, name: String, size: Int, tint: Int, onClick: (() -> Unit)? = null) = HypePhoneIcons.make(a, name, size, tint, onClick)
    /**
     * Every redraw in this object is gated on this, so a hidden tab is never reopened.
     */
    private fun onTab() = HypePhoneApps.currentApp == "discador" && HypePhoneDialer.tab == "voicemail"

    // ── Post-call offer ──────────────────────────────────────────────────────
    /** Offer to leave a voicemail after an unanswered call ([why]: "ocupado", "fora de área" or
     *  anything else for no answer). If the phone screen is up it shows an in-app sheet shortly
     *  after; otherwise a notification lets the caller open it. */
    fun offer(a: Activity, phone: String, why: String) {
        // Invalid numbers are ignored, and so is a second offer while a sheet is shown.
        if (!HypePhone.validPhone(phone) || offering) return
        val who = HypePhoneRing.callerName(phone)
        // After 600 ms the activity is fetched again, so the sheet goes on whichever activity
        // exists at that moment.
        if (HypePhone.isOpen() && HypePhone.screenView() != null) {
            ui.postDelayed({ HypePhone.activity()?.let { offerNow(it, phone, who, why) } }, 600L)
        } else {
            // offerNow checks offering and the call state again when the notification is tapped.
            HypePhoneNotify.postLocal(
                "Telefone", "ic_PhoneIcon.png", who,
                "Não atendeu. Toque para deixar um recado de voz",
            ) { HypePhone.activity()?.let { offerNow(it, phone, who, why) } }
        }
    }

    private fun offerNow(a: Activity, number: String, who: String, reason: String) {
        // No sheet is shown while a call is in progress, or when the phone has no screen view.
        if (offering || HypePhoneCalls.state != "idle") return
        val root = HypePhone.screenView() ?: return
        offering = true
        // lateinit because dismiss refers to holder before it is built; dismiss can only run from
        // listeners set after holder is assigned.
        lateinit var holder: FrameLayout
        var dismissed = false
        fun dismiss() {
            // The dismissed flag makes this run once, although the buttons, the backdrop, the
            // upload result and the 120 s timer can all call it.
            if (dismissed) return; dismissed = true; offering = false
            // An active recording is cancelled so it does not keep running after the sheet closes.
            if (HypePhoneWa.Voice.recording) HypePhoneWa.Voice.cancel()
            holder.animate().alpha(0f).setDuration(140).withEndAction {
                root.removeView(holder)
            }.start()
        }
        val sheet = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL; isClickable = true
            background = HypePhone.rbg(0xFFFFFFFF.toInt(), dp(18f).toFloat())
            // The bottom padding adds the gesture inset so the buttons sit above the system
            // gesture area.
            setPadding(dp(18f), dp(18f), dp(18f), dp(18f) + HypePhone.bottomGestureInset)
            addView(HypePhone.avatarView(a, who, dp(56f)), LinearLayout.LayoutParams(dp(56f), dp(56f)))
            addView(text(a, who, 15f, TEXT, true).apply {
                gravity = Gravity.CENTER; setPadding(0, dp(8f), 0, 0)
            })
            // The reason picks the first sentence, e.g. "ocupado" gives "Está em outra ligação.
            // Deixe um recado de voz de até 30 segundos."
            val status = text(a, when (reason) {
                "ocupado" -> "Está em outra ligação"; "fora de área" -> "Está fora de área"; else -> "Não atendeu"
            } + ". Deixe um recado de voz de até $MAX_SECONDS segundos.", 11.5f, DIM)
                .apply { gravity = Gravity.CENTER; setPadding(0, dp(4f), 0, dp(14f)) }
            addView(status)
            // Hidden until recording starts.
            val timer = text(a, "0:00 / 0:$MAX_SECONDS", 22f, TEXT, true).apply {
                gravity = Gravity.CENTER; visibility = View.GONE
            }
            addView(timer)

            val btnRow = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL }
            val later = btn(a, "Agora não", 0xFFE5E5EA.toInt(), TEXT) { dismiss() }
            // One button with two roles: the first tap starts recording, the second stops it and
            // uploads.
            val rec = btn(a, "Gravar recado", RED, 0xFFFFFFFF.toInt()) { b: TextView ->
                if (!HypePhoneWa.Voice.recording) {
                    // If start fails, nothing changes and the sheet stays in its first state.
                    if (HypePhoneWa.Voice.start(a)) {
                        b.text = "Parar e enviar"
                        timer.visibility = View.VISIBLE
                        later.text = "Descartar"; status.text = "Gravando…"
                        val tick = object : Runnable {
                            override fun run() {
                                // The tick stops itself once the sheet is dismissed or recording
                                // ends, so it needs no separate cancel.
                                if (dismissed || !HypePhoneWa.Voice.recording) return
                                val e = HypePhoneWa.Voice.elapsed()
                                timer.text = "${HypePhoneWa.fmtDur(e)} / 0:$MAX_SECONDS"
                                // At the cap it clicks its own button; recording is still true, so
                                // the click takes the stop-and-upload branch. With 250 ms ticks it
                                // may stop up to a quarter second late.
                                if (e >= MAX_SECONDS) { b.performClick(); return }   // auto-stop at cap
                                ui.postDelayed(this, 250)
                            }
                        }; ui.post(tick)
                    }
                } else {
                    val done = HypePhoneWa.Voice.finish()
                    // A null from finish is reported as too short, and the sheet closes.
                    if (done == null) { HypePhone.appToast("Recado muito curto"); dismiss(); return@btn }
                    // The length is clamped: 0 becomes 1 and 31 becomes 30.
                    val (file, secs) = done; val len = secs.coerceIn(1, MAX_SECONDS)
                    // btn's listener checks isEnabled, so taps on both buttons are ignored during
                    // the upload.
                    b.isEnabled = false; b.text = "Enviando…"; later.isEnabled = false
                    status.text = "Enviando recado…"
                    upload(a, number, file, len) { ok, msg ->
                        HypePhone.appToast(msg)
                        // On failure the sheet returns to its first state so the user can record
                        // again, and the error stays shown in status.
                        if (ok) dismiss() else {
                            b.isEnabled = true; b.text = "Gravar recado"; later.isEnabled = true
                            later.text = "Agora não"; timer.visibility = View.GONE; status.text = msg
                        }
                    }
                }
            }
            btnRow.addView(later, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                .apply { rightMargin = dp(8f) })
            btnRow.addView(rec, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(btnRow, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(12f) })
        }
        // Full-screen dimmed backdrop with the sheet pinned to the bottom; it also catches touches
        // meant for the views behind it.
        holder = FrameLayout(a).apply {
            setBackgroundColor(0xCC000000.toInt()); isClickable = true
            addView(sheet, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
            setOnClickListener { if (!HypePhoneWa.Voice.recording) dismiss() }   // backdrop closes
        }
        holder.alpha = 0f
        // Fades in over 140 ms, the same time dismiss uses to fade out.
        root.addView(holder, FrameLayout.LayoutParams(-1, -1)); holder.animate().alpha(1f).setDuration(140).start()
        HypePhone.fitText(holder)
        // Safety net: if the dialog lingers, tidy itself up.
        ui.postDelayed({ if (!HypePhoneWa.Voice.recording) dismiss() }, 120_000L)
    }

    /**
     * Pill-shaped button; a radius of 999 rounds the ends fully. The handler receives the TextView
     * so it can change the label.
     */
    private fun btn(a: Activity, label: String, bg: Int, fg: Int, onClick: (TextView) -> Unit): TextView =
        text(a, label, 12.5f, fg, true).apply {
            gravity = Gravity.CENTER; setPadding(0, dp(12f), 0, dp(12f))
            background = HypePhone.rbg(bg, 999f)
            // Checking isEnabled here is what makes disabling the button block the handler.
            setOnClickListener { if (isEnabled) onClick(this) }
        }

    /** Upload the recorded m4a then leave the voicemail (returns ok + a user-facing message). */
    private fun upload(a: Activity, number: String, file: File, duration: Int, done: (Boolean, String) -> Unit) {
        // Two steps: the file goes to "media", which must return a positive id; that id and the
        // duration are then sent with op=leave.
        HypePhoneApi.request(a, "media", null, file, "audio/mp4") { res, e ->
            val id = res?.optLong("id") ?: 0L
            if (res == null || id <= 0L) {
                // The local file is removed on upload failure and after the leave request,
                // whatever its result; delete errors are ignored.
                runCatching { file.delete() }
                return@request done(false, e ?: "Falha ao enviar o recado")
            }
            HypePhoneApi.request(
                a, "voicemail",
                JSONObject().put("op", "leave").put("phone", number).put("media", id).put("seconds", duration),
            ) { r, err ->
                runCatching { file.delete() }
                // Only success == true counts; a missing or false flag reports the server error or
                // the default message.
                if (r?.optBoolean("success") == true) done(true, "Recado enviado")
                else done(false, err ?: "Recado não enviado")
            }
        }
    }

    // ── Voicemail TAB ────────────────────────────────────────────────────────
    private fun reload(force: Boolean) {
        // Without an activity no request is made.
        val a = HypePhone.activity() ?: return
        if (loading) return
        // A non-forced reload happens only when the account changed; build always forces.
        if (!force && loadedOwner == HypePhone.accountId) return
        // gen records the account at request time, so a reply that arrives after an account switch
        // is thrown away.
        loading = true; val gen = HypePhone.accountId
        HypePhoneApi.request(a, "voicemail") { res, e ->
            loading = false; if (gen != HypePhone.accountId) { if (onTab()) HypePhone.reopenApp(); return@request }
            // A failure still sets loadedOwner and loadedAt, so build stops showing "Carregando…"
            // and waits 10 s before retrying; old items are kept.
            if (res == null) { loadedOwner = gen; loadedAt = System.currentTimeMillis()
                if (onTab()) { HypePhone.appToast(e ?: "Correio de voz indisponível"); HypePhone.reopenApp() }
                return@request
            }
            items.clear(); loadedOwner = gen; loadedAt = System.currentTimeMillis()
            val arr = res.optJSONArray("items")
            if (arr != null) for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { items.add(it) }
            // A full page of 30 means there may be older recordings.
            more = items.size >= 30
            // The server's unread count replaces the polled value when present.
            unread = res.optInt("unread", unread)
            if (onTab()) HypePhone.reopenApp()
        }
    }

    private fun loadMore(a: Activity) {
        // With an empty list there is no id to page from.
        val lastId = items.lastOrNull()?.optLong("id") ?: return
        if (loading) return
        loading = true; val gen = HypePhone.accountId
        HypePhoneApi.request(a, "voicemail?before=$lastId") { res, _ ->
            loading = false
            if (gen != HypePhone.accountId) { if (onTab()) HypePhone.reopenApp(); return@request }
            if (res == null) return@request
            val arr = res.optJSONArray("items")
            if (arr != null) for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { items.add(it) }
            // Judged by this page alone: 30 loaded plus a page of 12 sets more to false.
            more = (arr?.length() ?: 0) >= 30
            if (onTab()) HypePhone.reopenApp()
        }
    }

    fun build(a: Activity, box: FrameLayout) {
        // For another account the old items are cleared at once so they are never drawn. For the
        // same account, older than 10 s, the cached items are drawn while a reload runs.
        if (loadedOwner != HypePhone.accountId) { items.clear(); reload(true) }
        else if (System.currentTimeMillis() - loadedAt > 10_000L) reload(true)

        val scroll = ScrollView(a); val col = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        col.addView(text(a, "Correio de voz", 22f, TEXT, true).apply {
            setPadding(pad(), dp(14f), pad(), dp(2f))
        })
        col.addView(text(a, "Recados de quem ligou e não foi atendido (até $MAX_SECONDS s).", 10.5f, DIM).apply {
            setPadding(pad(), 0, pad(), dp(8f))
        })
        // "Carregando…" shows while a request is in flight or nothing has loaded for this account;
        // "Nenhum recado." only after a finished load.
        if (items.isEmpty()) col.addView(text(a, if (loading || loadedOwner != HypePhone.accountId) "Carregando…" else "Nenhum recado.", 12f, DIM).apply {
            gravity = Gravity.CENTER; setPadding(0, dp(40f), 0, 0)
        }, LinearLayout.LayoutParams(-1, -2))

        val sdfTime = SimpleDateFormat("HH:mm", Locale.getDefault())
        val sdfDate = SimpleDateFormat("dd/MM HH:mm", Locale.getDefault())
        // Iterate a snapshot of the list so later changes to `items` can't disturb this loop.
        for (o in items.toList()) {
            val id = o.optLong("id"); val num = o.optString("phone")
            val heard = o.optBoolean("heard"); val createdAt = o.optLong("created")
            val dur = o.optInt("duration"); val who = HypePhoneRing.callerName(num)
            col.addView(LinearLayout(a).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                setPadding(pad(), dp(9f), pad(), dp(9f))
                // unread dot
                addView(View(a).apply { background = HypePhone.rbg(if (heard) 0x00000000 else BLUE, 999f) },
                    LinearLayout.LayoutParams(dp(8f), dp(8f)).apply { rightMargin = dp(6f) })
                addView(HypePhone.avatarView(a, who, dp(40f)), LinearLayout.LayoutParams(dp(40f), dp(40f)))
                addView(LinearLayout(a).apply {
                    orientation = LinearLayout.VERTICAL; setPadding(dp(10f), 0, dp(6f), 0)
                    addView(text(a, who, 13.5f, TEXT, !heard).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END })
                    // created is in seconds. Within 24 hours only HH:mm is shown; older items add
                    // dd/MM.
                    val stamp = if (System.currentTimeMillis() - createdAt * 1000L < 86_400_000L)
                        sdfTime.format(Date(createdAt * 1000L)) else sdfDate.format(Date(createdAt * 1000L))
                    addView(text(a, "$stamp · ${HypePhoneWa.fmtDur(dur)}", 10.5f, DIM))
                }, LinearLayout.LayoutParams(0, -2, 1f))
                // The icon reflects playback at build time; toggle reopens the app to flip it.
                addView(icon(a, if (playingId == id && player != null) "pause" else "play", dp(26f), GREEN) { toggle(a, o) })
                addView(View(a), LinearLayout.LayoutParams(dp(14f), 1))
                addView(icon(a, "trash", dp(22f), RED) { askDelete(a, id, who) })
                // A row tap opens a menu whose indices 0–3 map to listen, call, message and
                // delete.
                setOnClickListener {
                    HypeSheet.Builder(a).setTitle(who).setItems(arrayOf("Ouvir", "Ligar", "Enviar mensagem", "Apagar recado")) { _, w ->
                        when (w) { 0 -> toggle(a, o); 1 -> HypePhoneCalls.call(num); 2 -> HypePhone.chatWith(num); 3 -> askDelete(a, id, who) }
                    }.show()
                }
            })
        }
        if (more) col.addView(text(a, "Carregar mais", 12f, BLUE, true).apply {
            gravity = Gravity.CENTER; setPadding(0, dp(12f), 0, dp(16f))
            setOnClickListener { loadMore(a) }
        }, LinearLayout.LayoutParams(-1, -2))
        scroll.addView(col); box.addView(scroll, FrameLayout.LayoutParams(-1, -1))
    }

    // ── Playback (only Fivemanage URLs) ─────────────────────────────────────
    private fun safe(url: String): Boolean = runCatching {
        // Accepts only https on that exact host with no user info; parse errors give false through
        // getOrDefault.
        val u = Uri.parse(url); u.scheme == "https" && u.host == "r2.fivemanage.com" && u.userInfo == null
    }.getOrDefault(false)

    /**
     * Releases the player and clears playingId; 0 means nothing is playing.
     */
    fun stop() {
        runCatching { player?.release() }; player = null; playingId = 0L
    }

    private fun toggle(a: Activity, o: JSONObject) {
        val id = o.optLong("id"); val url = o.optString("url")
        // Tapping the playing item stops it; the next play starts from the beginning.
        if (playingId == id && player != null) { stop(); if (onTab()) HypePhone.reopenApp(); return }
        stop()
        if (!safe(url)) { HypePhone.appToast("Áudio indisponível"); return }
        // One transport: stop any WhatsApp voice note so two streams never bleed into each other.
        HypePhoneWa.stopAudio()
        // player is assigned before preparing, and the listeners compare player === it, so a
        // superseded player that prepares or completes later is ignored.
        val mp = MediaPlayer(); player = mp; playingId = id
        try {
            mp.setDataSource(url)
            mp.setOnPreparedListener { if (player === it) it.start() }
            mp.setOnCompletionListener { if (player === it) { stop(); if (onTab()) HypePhone.reopenApp() } }
            // Returning true marks the error as handled, so the completion listener is not also
            // called.
            mp.setOnErrorListener { _, _, _ -> HypePhone.appToast("Não foi possível tocar o recado"); stop(); true }
            mp.prepareAsync()
        } catch (e: Exception) { stop(); HypePhone.appToast("Não foi possível tocar o recado"); return }
        // Mark heard so it stops bolding.
        if (!o.optBoolean("heard")) {
            // The local object is updated at once so the bolding clears on redraw; the server
            // reply only refreshes unread.
            o.put("heard", true)
            HypePhoneApi.request(a, "voicemail", JSONObject().put("op", "heard").put("id", id)) { r, _ ->
                if (r != null) unread = r.optInt("unread", unread)
            }
        }
        // Redraw so the row shows the pause icon.
        if (onTab()) HypePhone.reopenApp()
    }

    private fun askDelete(a: Activity, id: Long, who: String) {
        // Nothing is removed locally until the server confirms the delete.
        HypeSheet.Builder(a).setTitle("Apagar o recado de $who?")
            .setPositiveButton("Apagar") { _, _ ->
                HypePhoneApi.request(a, "voicemail", JSONObject().put("op", "delete").put("id", id)) { res, e ->
                    if (res == null) { HypePhone.appToast(e ?: "Recado não apagado"); return@request }
                    // Playback stops if the deleted recording is the one playing.
                    if (playingId == id) stop()
                    // Removing by id also drops duplicates that overlapping pages may have added.
                    items.removeAll { it.optLong("id") == id }
                    unread = res.optInt("unread", unread)
                    HypePhone.appToast("Recado apagado")
                    if (onTab()) HypePhone.reopenApp()
                }
            }.setNegativeButton("Cancelar", null).show()
    }
}
