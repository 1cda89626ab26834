/*
 * The WhatsApp app: chat list (individual and groups), a conversation with text, photos, voice
 * notes, location and Pix cards, new chat / new group, group info, status and the calls tab.
 * Chats live in HypePhone's store; every action goes to the server through PhoneBridge (app 1).
 */
package com.zalvator.game.ui

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object HypePhoneWa {
    /**
     * ARGB colour ints. GREEN fills the unread badges and the create-group button, TEAL the
     * headers, tabs and icons, MINE the user's own bubbles, and DIM the secondary text.
     */
    private const val GREEN = 0xFF25D366.toInt()
    private const val TEAL = 0xFF075E54.toInt()
    private const val BG = 0xFFF0F2F5.toInt()
    private const val MINE = 0xFFD9FDD3.toInt()
    private const val DIM = 0xFF667781.toInt()
    /**
     * Main-thread handler. The composer posts VoiceBarTick on it when a recording starts.
     */
    val ui = Handler(Looper.getMainLooper())
    /**
     * Zero while the chat list or a new-chat page is shown. list, openChat, thread and groupInfo
     * set it. onPush reads it to mark incoming messages read, and buildGroupInfo reads it to know
     * which group to draw.
     */
    var openChatId = 0; private set
    /**
     * Selected list tab. Any value other than "status" or "calls" falls through to the chats tab
     * in list.
     */
    private var tab = "chats"
    /**
     * Last waGroupInfo push payload. groupInfo clears it before each request, so buildGroupInfo
     * never shows another group's members.
     */
    private var groupMembers: JSONObject? = null

    /**
     * Contact row for the new-chat and new-group pickers, keyed by phone.
     */
    class Person(val name: String, val phone: String)

    /**
     * Minutes and zero-padded seconds, e.g. 75 gives "1:15" and 5 gives "0:05".
     */
    fun fmtDur(sec: Int): String = "${sec / 60}:${(sec % 60).toString().padStart(2, '0')}"
    /**
     * Returns the app to its starting state: list tab, no open chat, no cached members, no
     * playback, and any in-progress recording discarded with its file.
     */
    fun resetAccount() { openChatId = 0; tab = "chats"; groupMembers = null; stopAudio(); Voice.cancel() }

    /** Voice notes: recorded to an AAC/MP4 file in the cache. */
    object Voice {
        /**
         * True from a successful start until finish or cancel. The send button checks it to choose
         * between finishing and starting a note, and onPush checks it to hold off redraws.
         */
        var recording = false; private set
        private var rec: MediaRecorder? = null
        private var file: File? = null
        private var since = 0L
        /**
         * Returns true only when the recorder is running. It returns false when already recording,
         * when the microphone permission is missing, or when recorder setup throws.
         */
        fun start(a: Activity): Boolean {
            if (recording) return false
            if (a.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                // The permission request is only issued here, so this tap records nothing. The
                // user has to tap again after granting.
                a.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 746)
                HypePhone.appToast("Permita o microfone para gravar áudio"); return false
            }
            // One file per recording in the cache dir, named by the current time in milliseconds.
            val f = File(a.cacheDir, "voice_${System.currentTimeMillis()}.m4a")
            // Holds the recorder as soon as it is constructed, so it can still be released if a
            // later configuration step throws and r comes back null.
            var made: MediaRecorder? = null
            @Suppress("DEPRECATION")
            val r = runCatching { MediaRecorder().also { made = it }.apply { setAudioSource(MediaRecorder.AudioSource.MIC); setOutputFormat(MediaRecorder.OutputFormat.MPEG_4); setAudioEncoder(MediaRecorder.AudioEncoder.AAC); setAudioSamplingRate(22050); setAudioEncodingBitRate(48000); setOutputFile(f.absolutePath); prepare(); start() } }.getOrNull()
            // Setup failed, so the half-built recorder is released and the empty file deleted
            // before reporting.
            if (r == null) { runCatching { made?.release() }; f.delete(); HypePhone.appToast("Microfone indisponível"); return false }
            // since anchors elapsed(). All state is set together only after start() succeeded.
            rec = r; file = f; since = SystemClock.elapsedRealtime(); recording = true; return true
        }
        /**
         * Whole seconds, truncated: 1.9 s of recording gives 1, and that still passes finish's
         * one-second check.
         */
        fun elapsed(): Int = if (recording) ((SystemClock.elapsedRealtime() - since) / 1000).toInt() else 0
        /** Stops; null when shorter than a second. */
        fun finish(): Pair<File, Int>? {
            // The elapsed time is read before stopping, because stop clears recording and elapsed
            // would then return 0.
            if (!recording) return null
            val secs = elapsed(); val ok = runCatching { rec?.stop() }.isSuccess
            runCatching { rec?.release() }; rec = null; recording = false
            val f = file ?: return null; file = null
            // A failed stop, a missing file or a length under one second deletes the file. When a
            // pair is returned, the caller owns the file; upload deletes audio files once the
            // request ends.
            if (!ok || secs < 1 || !f.isFile) { f.delete(); return null }
            return f to secs
        }
        /**
         * Does nothing when idle. Otherwise it stops, releases and deletes the partial file
         * without returning anything.
         */
        fun cancel() { if (!recording) return; runCatching { rec?.stop() }; runCatching { rec?.release() }; rec = null; recording = false; file?.delete(); file = null }
    }

    /** Audio messages: one player at a time. */
    object AudioMsg {
        /**
         * The single MediaPlayer. Starting any message releases the previous one first.
         */
        private var player: MediaPlayer? = null
        /**
         * URL of the message being played, "" when nothing plays. thread compares it to pick the
         * play or pause icon.
         */
        var playing = ""; private set
        /**
         * Tapping the playing URL again stops it. Any other URL stops current playback, then
         * starts the new one if it is https.
         */
        fun toggle(url: String) {
            if (playing == url) { stopAudio(); return }
            stopAudio()
            if (!url.startsWith("https://")) { HypePhone.appToast("Áudio indisponível"); return }
            playing = url
            // Playback starts asynchronously once prepared. Completion stops and clears state, and
            // an error toasts, stops and reports itself handled. A throw during setup yields null.
            player = runCatching { MediaPlayer().apply { setDataSource(url); setOnPreparedListener { it.start() }; setOnCompletionListener { stopAudio() }; setOnErrorListener { _, _, _ -> HypePhone.appToast("Áudio indisponível"); stopAudio(); true }; prepareAsync() } }.getOrNull()
            // Without this reset, a failed setup would leave the row showing a pause icon for a
            // player that does not exist.
            if (player == null) playing = ""
        }
        /**
         * progress is a 0–100 percentage, applied only to the player of the matching URL. For
         * example, a duration of 30000 ms at progress 50 seeks to 15000 ms.
         */
        fun seek(url: String, progress: Int) { val p = player ?: return; if (url == playing) runCatching { p.seekTo((p.duration * progress / 100f).toInt()) } }
        /**
         * Release errors are swallowed so the state is always cleared.
         */
        internal fun stop() { runCatching { player?.release() }; player = null; playing = "" }
    }
    fun stopAudio() = AudioMsg.stop()

    /**
     * Decodes at a quarter of the width and height (inSampleSize 4) to keep memory low. A failed
     * decode leaves a dark grey placeholder.
     */
    fun localThumb(iv: ImageView, f: File) {
        val bmp = runCatching { android.graphics.BitmapFactory.decodeFile(f.absolutePath, android.graphics.BitmapFactory.Options().apply { inSampleSize = 4 }) }.getOrNull()
        iv.setImageBitmap(bmp); if (bmp == null) iv.setBackgroundColor(0xFF3A3A3C.toInt())
    }
    /**
     * Only a black placeholder with a play glyph is drawn. The URL is kept in the view's tag.
     */
    fun videoThumb(iv: ImageView, url: String) { iv.setBackgroundColor(Color.BLACK); iv.setImageDrawable(HypePhoneIcons.IconDrawable("play", Color.WHITE, .4f)); iv.tag = url }

    /** Full-screen photo over the phone screen; X closes it. */
    fun openImage(url: String, title: String, onX: () -> Unit) {
        // Nothing is shown when there is no activity or no phone screen view.
        val a = HypePhone.activity() ?: return; val host = HypePhone.screenView() ?: return
        // The overlay is clickable so taps are consumed here instead of reaching the page
        // underneath.
        val box = FrameLayout(a).apply { setBackgroundColor(Color.BLACK); isClickable = true }
        box.addView(ImageView(a).apply { scaleType = ImageView.ScaleType.FIT_CENTER; HypePhoneApi.image(this, url, true) }, FrameLayout.LayoutParams(-1, -1))
        val bar = LinearLayout(a).apply { gravity = Gravity.CENTER_VERTICAL; setPadding(HypePhone.dpx(12f), HypePhone.statusBarHeight(), HypePhone.dpx(12f), HypePhone.dpx(8f)); setBackgroundColor(0x88000000.toInt()) }
        bar.addView(TextView(a).apply { text = title; setTextColor(Color.WHITE); textSize = 16f; maxLines = 1 }, LinearLayout.LayoutParams(0, -2, 1f))
        // Close removes the overlay first, then runs the caller's callback.
        bar.addView(HypePhoneIcons.make(a, "close", HypePhone.dpx(26f), Color.WHITE) { host.removeView(box); onX() }.apply { contentDescription = "Fechar" })
        box.addView(bar, FrameLayout.LayoutParams(-1, -2, Gravity.TOP))
        // Added last, so it is drawn above the current page until closed.
        host.addView(box, FrameLayout.LayoutParams(-1, -1))
    }

    // ---------------------------------------------------------------- screens
    private fun t(a: Activity, s: String, size: Float, color: Int = Color.BLACK, bold: Boolean = false) = TextView(a).apply { text = s; textSize = size; setTextColor(color); if (bold) typeface = Typeface.DEFAULT_BOLD }
    private fun dp(v: Float) = HypePhone.dpx(v)
    /**
     * The chevron appears only when back is non-null. The title takes all free width. Each action
     * pair becomes a bold text button, in the order given, at the right edge.
     */
    private fun header(a: Activity, title: String, back: (() -> Unit)?, vararg actions: Pair<String, () -> Unit>) = LinearLayout(a).apply {
        gravity = Gravity.CENTER_VERTICAL; setBackgroundColor(TEAL); setPadding(dp(10f), HypePhone.statusBarHeight(), dp(10f), dp(10f))
        if (back != null) addView(HypePhoneIcons.make(a, "chevron_left", dp(26f), Color.WHITE) { back() }.apply { contentDescription = "Voltar" })
        addView(t(a, title, 19f, Color.WHITE, true).apply { maxLines = 1; setPadding(dp(6f), 0, 0, 0) }, LinearLayout.LayoutParams(0, -2, 1f))
        for ((label, act) in actions) addView(t(a, label, 14f, Color.WHITE, true).apply { setPadding(dp(8f), dp(4f), dp(4f), dp(4f)); setOnClickListener { act() } })
    }

    /**
     * Entry point for the app. It resets the open chat and rebuilds the list page from scratch.
     */
    fun open() {
        openChatId = 0
        HypePhone.openPageFresh({ a, p -> list(a, p) }, TEAL to Color.WHITE)
        // A sync is requested only when the store holds no WhatsApp chats (app 0), so later
        // reopens do not resync.
        if (HypePhone.chats.none { it.app == 0 }) PhoneBridge.phoneAction(1, PhoneBridge.WA_SYNC, 0, "", "")
    }

    /**
     * Rebuilt on every redraw. A tab tap sets tab and calls reopenApp, which runs this again with
     * the new tab.
     */
    private fun list(a: Activity, scr: FrameLayout) {
        HypePhoneApps.setCurrentApp("whatsapp"); openChatId = 0
        val col = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        col.addView(header(a, "WhatsApp", null, "+ Conversa" to { newChat() }, "+ Grupo" to { newGroup() }))
        val tabs = LinearLayout(a).apply { setBackgroundColor(TEAL) }
        // The active tab is white and bold; the others are translucent white.
        for ((k, label) in listOf("chats" to "Conversas", "status" to "Status", "calls" to "Chamadas")) tabs.addView(t(a, label, 14f, if (tab == k) Color.WHITE else 0xAAFFFFFF.toInt(), tab == k).apply { gravity = Gravity.CENTER; setPadding(0, dp(8f), 0, dp(10f)); setOnClickListener { tab = k; HypePhone.reopenApp() } }, LinearLayout.LayoutParams(0, -2, 1f))
        col.addView(tabs)
        val body = FrameLayout(a)
        // Weight 1 with zero height lets the body fill everything below the header and tabs.
        col.addView(body, LinearLayout.LayoutParams(-1, 0, 1f))
        when (tab) { "status" -> status(a, body); "calls" -> calls(a, body); else -> chats(a, body) }
        scr.addView(col, FrameLayout.LayoutParams(-1, -1))
    }

    private fun chats(a: Activity, body: FrameLayout) {
        val box = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(0, 0, 0, HypePhone.bottomGestureInset) }
        // Only app 0 chats appear here. Chats of other apps in the same store are skipped.
        val list = HypePhone.chatList().filter { it.app == 0 }
        if (list.isEmpty()) box.addView(t(a, "Nenhuma conversa ainda. Toque em + Conversa.", 15f, DIM).apply { gravity = Gravity.CENTER; setPadding(dp(20f), dp(40f), dp(20f), 0) })
        for (c in list) {
            val last = c.msgs.lastOrNull()
            box.addView(LinearLayout(a).apply {
                gravity = Gravity.CENTER_VERTICAL; setPadding(dp(14f), dp(10f), dp(14f), dp(10f)); contentDescription = HypePhone.chatName(c.id)
                addView(HypePhone.avatarView(a, HypePhone.chatName(c.id), dp(46f)), LinearLayout.LayoutParams(dp(46f), dp(46f)))
                addView(LinearLayout(a).apply {
                    orientation = LinearLayout.VERTICAL; setPadding(dp(12f), 0, dp(8f), 0)
                    addView(t(a, HypePhone.chatName(c.id), 16f, bold = true).apply { maxLines = 1 })
                    addView(t(a, last?.let { preview(it) } ?: "", 13f, DIM).apply { maxLines = 1 })
                }, LinearLayout.LayoutParams(0, -2, 1f))
                // The badge is added only when there are unread messages.
                if (c.unread > 0) addView(t(a, c.unread.toString(), 12f, Color.WHITE, true).apply { gravity = Gravity.CENTER; background = HypePhone.rbg(GREEN, 999f); minWidth = dp(22f); setPadding(dp(6f), dp(2f), dp(6f), dp(2f)) })
                setOnClickListener { openChat(c.id) }
            })
        }
        // The paging listener is attached only if more chats exist when the list is built. On
        // reaching the bottom it clears chatsMore before sending, so one request goes out per
        // page, passing the current chat count.
        body.addView(ScrollView(a).apply { addView(box); if (HypePhone.chatsMore) setOnScrollChangeListener { _, _, _, _, _ -> if (!canScrollVertically(1) && HypePhone.chatsMore) { HypePhone.chatsMore = false; PhoneBridge.phoneAction(1, 25, HypePhone.chats.size, "", "") } } }, FrameLayout.LayoutParams(-1, -1))
    }
    /**
     * Non-text messages get a fixed label. Plain text and unknown types show the message text.
     */
    private fun preview(m: HypePhone.Msg) = when (m.type) { "money" -> "Pix"; "request" -> "Pedido de Pix"; "image" -> "📷 Foto"; "audio" -> "🎤 Áudio"; "video" -> "🎥 Vídeo"; "location" -> "📍 Localização"; else -> m.text }

    /**
     * Unknown ids are ignored. The back action returns to the list.
     */
    fun openChat(id: Int) {
        val c = HypePhone.chatById(id) ?: return
        openChatId = id
        HypePhone.openPageFresh({ a, p -> thread(a, p, c.id) }, TEAL to 0xFFEFE7DE.toInt()) { open() }
        // History is ensured after the page opens, so the thread renders with whatever is already
        // stored.
        HypePhone.ensureHistory(id)
        // The local counter is cleared and the server told only when something was unread, so
        // reopening a read chat sends nothing.
        if (c.unread > 0) { c.unread = 0; PhoneBridge.phoneAction(1, PhoneBridge.WA_MARKREAD, id, "", "") }
    }

    private fun thread(a: Activity, scr: FrameLayout, id: Int) {
        HypePhoneApps.setCurrentApp("whatsapp"); openChatId = id
        val c = HypePhone.chatById(id) ?: return
        val col = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        // Groups get an Info button. Individual chats get voice and video calls to the chat's
        // phone.
        val acts = if (c.isGroup) arrayOf("Info" to { groupInfo(id) }) else arrayOf("Ligar" to { HypePhoneCalls.call(c.phone) }, "Vídeo" to { HypePhoneCalls.call(c.phone, true) })
        col.addView(header(a, HypePhone.chatName(id), { open() }, *acts))
        val msgs = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(8f), dp(8f), dp(8f), dp(8f)) }
        val scroll = ScrollView(a).apply { addView(msgs) }
        // Bubbles are capped at 74% of the screen width. Media inside subtract the bubble's
        // horizontal padding.
        val maxW = (HypePhone.sw * .74f).toInt()
        for (m in c.msgs) {
            // A message is the user's own when its sender equals the logged-in account id.
            val mine = m.sender == HypePhone.accountId
            // Pix and Pix requests are drawn as cards by HypePhoneMoney. Every other type gets a
            // coloured bubble.
            val bubble: View = when (m.type) {
                "money", "request" -> HypePhoneMoney.card(a, m, maxW, false)
                else -> LinearLayout(a).apply {
                    orientation = LinearLayout.VERTICAL; background = HypePhone.rbg(if (mine) MINE else Color.WHITE, dp(8f)); setPadding(dp(9f), dp(6f), dp(9f), dp(6f))
                    // Only others' messages in groups carry a sender label, with underscores shown
                    // as spaces.
                    if (c.isGroup && !mine) addView(t(a, m.senderName.replace('_', ' '), 12f, TEAL, true))
                    when (m.type) {
                        "image" -> addView(HypePhonePhotoView(a, m.url).apply { setOnClickListener { openImage(m.url, HypePhone.chatName(id)) {} }; setOnLongClickListener { HypePhoneSavedPhoto474.save(a, m.url) { err -> HypePhone.appToast(err ?: "Foto salva na Galeria") }; true } }, LinearLayout.LayoutParams(maxW - dp(18f), maxW - dp(18f)))
                        "video" -> addView(ImageView(a).apply { videoThumb(this, m.url) }, LinearLayout.LayoutParams(maxW - dp(18f), (maxW - dp(18f)) * 9 / 16))
                        "audio" -> addView(LinearLayout(a).apply {
                            gravity = Gravity.CENTER_VERTICAL
                            // After toggling, the app is redrawn so every audio row picks the
                            // right play or pause icon.
                            addView(HypePhoneIcons.make(a, if (AudioMsg.playing == m.url) "pause" else "play", dp(28f), TEAL) { AudioMsg.toggle(m.url); HypePhone.reopenApp() }.apply { contentDescription = "Reproduzir áudio" })
                            addView(android.widget.SeekBar(a).apply { max = 100; setOnSeekBarChangeListener(MediaSeekListener(m)) }, LinearLayout.LayoutParams(maxW / 2, -2))
                            // An audio message's text carries its length in seconds. Non-numeric
                            // text shows 0:00.
                            addView(t(a, fmtDur(m.text.toIntOrNull() ?: 0), 12f, DIM))
                        })
                        "location" -> addView(t(a, "📍 " + m.text, 15f, 0xFF027EB5.toInt()).apply { setOnClickListener { HypePhoneMaps.markFromText(a, m.text) }; setOnLongClickListener { HypePhoneMaps.saveFromText(a, m.text); true } })
                        else -> addView(t(a, m.text, 15f).apply { maxWidth = maxW })
                    }
                    // Timestamps below 10_000_000_000 are treated as seconds and scaled to
                    // milliseconds. For example, 1_700_000_000 becomes 1_700_000_000_000, and
                    // larger values are used as milliseconds unchanged.
                    addView(t(a, SimpleDateFormat("HH:mm", Locale.ROOT).format(Date(m.ts * if (m.ts < 10_000_000_000L) 1000 else 1)), 10f, DIM).apply { gravity = Gravity.END })
                    // Only the user's own messages offer deletion, sent to the server with the
                    // message id as text.
                    if (mine) setOnLongClickListener { HypeSheet.Builder(a).setTitle("Mensagem").setItems(arrayOf("Apagar")) { _, _ -> PhoneBridge.phoneAction(1, PhoneBridge.WA_DELETE_MSG, id, m.id.toString(), "") }.show(); true }
                }
            }
            // A full-width frame wraps each bubble so it can align right for own messages and left
            // for others.
            msgs.addView(FrameLayout(a).apply { addView(bubble, FrameLayout.LayoutParams(-2, -2, if (mine) Gravity.END else Gravity.START)) }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(5f) })
        }
        col.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
        // composer: attach, text, send / voice note
        val bar = LinearLayout(a).apply { gravity = Gravity.CENTER_VERTICAL; setPadding(dp(6f), dp(6f), dp(6f), HypePhone.bottomGestureInset) }
        // Any saved draft for this chat's phone is restored into the field.
        val field = HypeEditText(a).apply { hint = "Mensagem"; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES; background = HypePhone.rbg(Color.WHITE, 999f); setPadding(dp(14f), dp(9f), dp(14f), dp(9f)); HypePhone.draftFor(c.phone)?.let { setText(it) } }
        bar.addView(HypePhoneIcons.make(a, "plus", dp(30f), TEAL) { attach(a, c) }.apply { contentDescription = "Anexar" })
        bar.addView(field, LinearLayout.LayoutParams(0, -2, 1f).apply { setMargins(dp(6f), 0, dp(6f), 0) })
        val voiceTime = t(a, "", 13f, Color.RED)
        val send = FrameLayout(a).apply { background = HypePhone.rbg(TEAL, 999f); contentDescription = "Enviar" }
        send.addView(HypePhoneIcons.Icon(a, "mic", Color.WHITE), FrameLayout.LayoutParams(dp(22f), dp(22f), Gravity.CENTER))
        // One button, three cases checked in order. It finishes and uploads an active recording,
        // otherwise sends typed text, otherwise tries to start recording.
        send.setOnClickListener {
            val text = field.text.toString().trim()
            when {
                // The length sent with the note is capped at 120 seconds. The file itself is
                // uploaded unchanged.
                Voice.recording -> { val r = Voice.finish(); voiceTime.text = ""; if (r == null) HypePhone.appToast("Áudio muito curto") else upload(a, c.id, r.first, "audio/mp4", "audio", r.second.coerceAtMost(120)) }
                // Text is cut to 500 characters. The field is cleared only when phoneAction
                // reports the message went out.
                text.isNotEmpty() -> if (PhoneBridge.phoneAction(1, PhoneBridge.WA_SEND, id, "", text.take(500))) field.setText("")
                // When Voice.start returns false, nothing further happens on this tap.
                Voice.start(a) -> ui.post(VoiceBarTick(bar, voiceTime, send.getChildAt(0), send))
            }
        }
        bar.addView(voiceTime); bar.addView(send, LinearLayout.LayoutParams(dp(42f), dp(42f)))
        col.addView(bar)
        scr.addView(col, FrameLayout.LayoutParams(-1, -1))
        // Posted so the scroll runs after layout. Before layout the content has no height and the
        // scroll would not reach the bottom.
        scroll.post { scroll.fullScroll(View.FOCUS_DOWN) }
    }

    /**
     * Pix entries are offered only in individual chats, and HypePhoneMoney.allowed is checked
     * again before opening them.
     */
    private fun attach(a: Activity, c: HypePhone.Chat) {
        val items = mutableListOf("Foto da Galeria", "Localização")
        if (!c.isGroup) { items.add("Enviar Pix"); items.add("Pedir Pix") }
        // A location is sent only when the radar info has at least five values and its fifth is
        // positive. The first two values are sent as integers inside the text.
        HypeSheet.Builder(a).setTitle("Anexar").setItems(items.toTypedArray()) { _, w ->
            when (items[w]) {
                "Foto da Galeria" -> pickPhoto(a, c.id)
                "Localização" -> { val pos = runCatching { BigMapBridge.nativeGetRadarInfo() }.getOrNull(); if (pos == null || pos.size < 5 || pos[4] <= 0f) HypePhone.appToast("Posição indisponível agora") else PhoneBridge.phoneAction(1, PhoneBridge.WA_SEND_LOCATION, c.id, "(GPS ${pos[0].toInt()}, ${pos[1].toInt()})", "") }
                "Enviar Pix" -> if (HypePhoneMoney.allowed(c.id)) HypePhoneMoney.openSend(a, c.id) else HypePhone.appToast("Pix só em conversa individual do WhatsApp")
                "Pedir Pix" -> if (HypePhoneMoney.allowed(c.id)) HypePhoneMoney.openRequest(a, c.id) else HypePhone.appToast("Pix só em conversa individual do WhatsApp")
            }
        }.show()
    }
    /**
     * Gallery photos from HypePhone.photos.
     */
    private fun pickPhoto(a: Activity, chatId: Int) {
        val files = HypePhone.photos(a)
        // An empty gallery ends here with a hint instead of an empty sheet.
        if (files.isEmpty()) { HypePhone.appToast("Tire uma foto com a câmera do celular primeiro"); return }
        // Only the first 12 photos are offered, labelled by modification time. The chosen index
        // maps straight back to files because the labels keep the same order.
        HypeSheet.Builder(a).setTitle("Escolha uma foto").setItems(files.take(12).map { SimpleDateFormat("dd/MM HH:mm", Locale.ROOT).format(Date(it.lastModified())) }.toTypedArray()) { _, w -> upload(a, chatId, files[w], "image/jpeg", "image", 0) }.show()
    }
    /**
     * Uploads the file, then sends the returned media id to the chat.
     */
    private fun upload(a: Activity, chatId: Int, f: File, mime: String, kind: String, secs: Int) {
        // In airplane mode nothing is sent. A recorded note is still deleted so cache files do not
        // pile up.
        if (HypePhoneSettings.blockedByAirplane()) { if (kind == "audio") f.delete(); return }
        HypePhoneApi.request(a, "media", null, f, mime) { res, err ->
            val mid = res?.optLong("id") ?: 0L
            // Audio files are temporary and deleted whatever the result. Photos stay in the
            // gallery.
            if (kind == "audio") f.delete()
            // A missing or non-positive id counts as failure. Otherwise the payload is
            // "id|seconds", e.g. "812|7" for a 7-second note; photos send 0 seconds.
            if (mid <= 0L) HypePhone.appToast(err ?: "Falha ao enviar") else PhoneBridge.phoneAction(1, PhoneBridge.WA_SEND_MEDIA, chatId, kind, "$mid|$secs")
        }
    }

    // ---------------------------------------------------------------- new chat and groups
    private fun people(): List<Person> {
        // Keyed by phone, so each number appears once. Contacts go in first, so their names win
        // over chat-derived names.
        val all = LinkedHashMap<String, String>()
        HypePhone.contacts.forEach { (p, n) -> all[p] = n }
        // Adds individual chats whose phone is not saved as a contact, under
        // HypePhone.displayName.
        HypePhone.chatList().filter { !it.isGroup && it.phone.isNotEmpty() && !all.containsKey(it.phone) }.forEach { all[it.phone] = HypePhone.displayName(it.phone, it.profile) }
        return all.map { Person(it.value, it.key) }.sortedWith(PeopleNameComparator())
    }
    /**
     * Redraws the picker for the current filter text.
     */
    fun renderNewChat(list: LinearLayout, all: List<Person>, a: Activity, filter: String) {
        list.removeAllViews()
        val digits = HypePhone.normPhone(filter)
        // When the filter normalises to a valid phone that nobody in the list has, a direct "chat
        // with" row is offered at the top.
        if (HypePhone.validPhone(digits) && all.none { it.phone == digits }) list.addView(t(a, "Conversar com ${HypePhone.fmtPhone(digits)}", 16f, TEAL, true).apply { setPadding(dp(16f), dp(12f), dp(16f), dp(12f)); setOnClickListener { HypePhone.chatWith(digits) } })
        // Matches names case-insensitively, or phones containing the filter's digits. An empty
        // string is contained in every phone, so a filter with no digits searches for a NUL
        // character instead, which stops it matching every number.
        for (p in all.filter { filter.isEmpty() || it.name.contains(filter, true) || it.phone.contains(digits.ifEmpty { "\u0000" }) }) list.addView(LinearLayout(a).apply {
            gravity = Gravity.CENTER_VERTICAL; setPadding(dp(16f), dp(9f), dp(16f), dp(9f))
            addView(HypePhone.avatarView(a, p.name, dp(40f)), LinearLayout.LayoutParams(dp(40f), dp(40f)))
            addView(LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(12f), 0, 0, 0); addView(t(a, p.name, 16f, bold = true)); addView(t(a, HypePhone.fmtPhone(p.phone), 13f, DIM)) })
            setOnClickListener { HypePhone.chatWith(p.phone) }
        })
        HypePhone.fitText(list)
    }
    /**
     * Builds the new-chat page. people() runs once per page, and NewChatWatcher re-renders the
     * same list as the user types.
     */
    private fun newChat() = HypePhone.openPageFresh({ a, p ->
        val col = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        col.addView(header(a, "Nova conversa", { open() }))
        val list = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        val all = people()
        col.addView(HypeEditText(a).apply { hint = "Nome ou número"; setSingleLine(true); setPadding(dp(16f), dp(10f), dp(16f), dp(10f)); addTextChangedListener(NewChatWatcher(list, all, a)) })
        col.addView(ScrollView(a).apply { addView(list) }, LinearLayout.LayoutParams(-1, 0, 1f))
        renderNewChat(list, all, a, "")
        p.addView(col, FrameLayout.LayoutParams(-1, -1))
    }, TEAL to Color.WHITE) { open() }

    /**
     * Builds the new-group page: a name, a checkbox per person, and a create button.
     */
    private fun newGroup() = HypePhone.openPageFresh({ a, p ->
        val col = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        col.addView(header(a, "Novo grupo", { open() }))
        val name = HypeEditText(a).apply { hint = "Nome do grupo"; setSingleLine(true); setPadding(dp(16f), dp(10f), dp(16f), dp(10f)) }
        col.addView(name)
        // Phones of the ticked people, in ticking order. Unticking removes the phone again.
        val chosen = LinkedHashSet<String>()
        val list = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        for (person in people()) list.addView(android.widget.CheckBox(a).apply { text = person.name + "  " + HypePhone.fmtPhone(person.phone); setPadding(dp(8f), dp(6f), 0, dp(6f)); setOnCheckedChangeListener { _, on -> if (on) chosen.add(person.phone) else chosen.remove(person.phone) } })
        col.addView(ScrollView(a).apply { addView(list) }, LinearLayout.LayoutParams(-1, 0, 1f))
        col.addView(t(a, "Criar grupo", 16f, Color.WHITE, true).apply {
            gravity = Gravity.CENTER; background = HypePhone.rbg(GREEN, 999f); setPadding(0, dp(12f), 0, dp(12f))
            // The name must be non-empty and at least one contact chosen. The name is cut to 40
            // characters and the phones are comma-joined. The page returns to the list only when
            // the action was sent.
            setOnClickListener { val n = name.text.toString().trim(); when { n.isEmpty() -> HypePhone.appToast("Dê um nome ao grupo"); chosen.isEmpty() -> HypePhone.appToast("Escolha ao menos um contato"); PhoneBridge.phoneAction(1, PhoneBridge.WA_GROUP_CREATE, 0, n.take(40), chosen.joinToString(",")) -> { HypePhone.appToast("Criando grupo…"); open() } } }
        }, LinearLayout.LayoutParams(-1, -2).apply { setMargins(dp(16f), dp(8f), dp(16f), HypePhone.bottomGestureInset) })
        p.addView(col, FrameLayout.LayoutParams(-1, -1))
    }, TEAL to Color.WHITE) { open() }

    /**
     * Requests the member list and opens the info page. Back returns to the group's chat.
     */
    private fun groupInfo(id: Int) {
        // Clearing first means the page shows "loading" until the waGroupInfo push for this group
        // arrives. That push triggers a redraw through onPush.
        groupMembers = null; openChatId = id
        PhoneBridge.phoneAction(1, PhoneBridge.WA_GROUP_INFO, id, "", "")
        HypePhone.openPageFresh(BuildGroupInfoFunction(this), TEAL to Color.WHITE) { openChat(id) }
    }
    fun buildGroupInfo(a: Activity, scr: FrameLayout) {
        // The group is taken from openChatId, not passed in, so groupInfo must set it before the
        // page is built.
        val id = openChatId; val c = HypePhone.chatById(id)
        val col = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(0, 0, 0, HypePhone.bottomGestureInset) }
        col.addView(header(a, c?.name ?: "Grupo", { openChat(id) }))
        val g = groupMembers
        // The stored payload is used only when its chatId matches this group.
        if (g == null || g.optInt("chatId") != id) col.addView(t(a, "Carregando participantes…", 14f, DIM).apply { setPadding(dp(16f), dp(16f), 0, 0) })
        else {
            // The admin flag in the payload controls whether the remove and add controls appear.
            val admin = g.optBoolean("admin")
            val arr = g.optJSONArray("members")
            col.addView(t(a, "${arr?.length() ?: 0} participantes", 14f, DIM).apply { setPadding(dp(16f), dp(12f), 0, dp(6f)) })
            // Entries that are not JSON objects are skipped.
            for (i in 0 until (arr?.length() ?: 0)) { val m = arr!!.optJSONObject(i) ?: continue
                col.addView(LinearLayout(a).apply {
                    gravity = Gravity.CENTER_VERTICAL; setPadding(dp(16f), dp(8f), dp(16f), dp(8f))
                    // A positive role marks a member as admin in the list.
                    addView(t(a, m.optString("name").replace('_', ' ') + if (m.optInt("role") > 0) "  (admin)" else "", 15f), LinearLayout.LayoutParams(0, -2, 1f))
                    // Admins can remove any member except their own account. Members are
                    // identified to the server by phone.
                    if (admin && m.optInt("acc") != HypePhone.accountId) addView(t(a, "Remover", 13f, Color.RED).apply { setOnClickListener { PhoneBridge.phoneAction(1, PhoneBridge.WA_GROUP_REMOVE, id, m.optString("phone"), "") } })
                })
            }
            if (admin) { val add = HypeEditText(a).apply { hint = "Adicionar número"; inputType = InputType.TYPE_CLASS_NUMBER; setPadding(dp(16f), dp(10f), dp(16f), dp(10f)) }
                // The entered number is normalised and must pass validPhone before the add request
                // goes out.
                col.addView(add); col.addView(t(a, "Adicionar", 15f, TEAL, true).apply { setPadding(dp(16f), dp(6f), 0, dp(10f)); setOnClickListener { val n = HypePhone.normPhone(add.text.toString()); if (!HypePhone.validPhone(n)) HypePhone.appToast("Número inválido") else PhoneBridge.phoneAction(1, PhoneBridge.WA_GROUP_ADD, id, n, "") } }) }
        }
        // Leaving asks for confirmation first. On success, the chat is removed from the local
        // store and the list reopens.
        col.addView(t(a, "Sair do grupo", 16f, Color.RED, true).apply { setPadding(dp(16f), dp(16f), 0, dp(16f)); setOnClickListener { HypeSheet.Builder(a).setTitle("Sair do grupo?").setNegativeButton("Cancelar", null).setPositiveButton("Sair") { _, _ -> if (PhoneBridge.phoneAction(1, PhoneBridge.WA_GROUP_LEAVE, id, "", "")) { HypePhone.chats.removeAll { it.id == id }; open() } }.show() } })
        scr.addView(ScrollView(a).apply { addView(col) }, FrameLayout.LayoutParams(-1, -1))
    }

    // ---------------------------------------------------------------- status and calls
    private fun status(a: Activity, body: FrameLayout) {
        // Builds the status tab: a post field, then one row per author.
        val box = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(14f), dp(10f), dp(14f), HypePhone.bottomGestureInset) }
        val field = HypeEditText(a).apply { hint = "Escreva um status"; setSingleLine(true) }
        box.addView(field)
        // Empty input only toasts. Posted text is cut to 140 characters, and the field is cleared
        // only when the action went out.
        box.addView(t(a, "Publicar status", 15f, TEAL, true).apply { setPadding(0, dp(6f), 0, dp(12f)); setOnClickListener { val s = field.text.toString().trim(); if (s.isEmpty()) HypePhone.appToast("Escreva o status") else if (PhoneBridge.phoneAction(1, PhoneBridge.WA_STATUS_POST, 0, s.take(140), "")) { field.setText(""); HypePhone.appToast("Status publicado") } } })
        // One row per author, in the order StatusViewedOrder gives the author groups.
        val byAuthor = HypePhone.statuses.groupBy { it.owner }.entries.sortedWith(StatusViewedOrder())
        if (byAuthor.isEmpty()) box.addView(t(a, "Nenhum status recente", 14f, DIM))
        // Each author's statuses are sorted. The last one after sorting supplies the row's name
        // and preview text.
        for (e in byAuthor) { val list = e.value.sortedWith(StatusThenIdOrder(StatusTsOrder())); val last = list.last()
            box.addView(LinearLayout(a).apply {
                gravity = Gravity.CENTER_VERTICAL; setPadding(0, dp(8f), 0, dp(8f))
                // The avatar is dimmed to half opacity once every status of that author is in
                // statusViewed.
                addView(HypePhone.avatarView(a, last.name, dp(44f)).apply { alpha = if (list.all { it.id in HypePhone.statusViewed }) .5f else 1f }, LinearLayout.LayoutParams(dp(44f), dp(44f)))
                addView(LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(12f), 0, 0, 0); addView(t(a, last.name.replace('_', ' '), 15f, bold = true)); addView(t(a, last.text, 13f, DIM).apply { maxLines = 1 }) })
                // Set.add returns true only for ids not seen before, so each status sends its view
                // action at most once. All of the author's texts then show together, separated by
                // blank lines.
                setOnClickListener { for (s in list) if (HypePhone.statusViewed.add(s.id)) PhoneBridge.phoneAction(1, PhoneBridge.WA_STATUS_VIEW, s.id, "", ""); HypeSheet.Builder(a).setTitle(last.name.replace('_', ' ')).setMessage(list.joinToString("\n\n") { it.text }).setPositiveButton("OK", null).show() }
            })
        }
        // The server is asked for statuses only while none are stored.
        if (HypePhone.statuses.isEmpty()) PhoneBridge.phoneAction(1, PhoneBridge.WA_STATUS_LIST, 0, "", "")
        body.addView(ScrollView(a).apply { addView(box) }, FrameLayout.LayoutParams(-1, -1))
    }

    /** Calls tab: the phone's call log with call-back buttons. */
    fun calls(a: Activity, scr: FrameLayout) {
        val box = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(14f), dp(6f), dp(14f), HypePhone.bottomGestureInset) }
        // A missing or unparsable call_log preference is treated as an empty log.
        val log = runCatching { org.json.JSONArray(HypePhoneShell.prefs(a).getString("call_log", "[]")) }.getOrNull() ?: org.json.JSONArray()
        if (log.length() == 0) box.addView(t(a, "Nenhuma chamada", 14f, DIM).apply { setPadding(0, dp(16f), 0, 0) })
        // Log entries that are not objects are skipped.
        for (i in 0 until log.length()) { val e = log.optJSONObject(i) ?: continue; val phone = e.optString("phone"); val kind = e.optString("kind")
            box.addView(LinearLayout(a).apply {
                gravity = Gravity.CENTER_VERTICAL; setPadding(0, dp(8f), 0, dp(8f))
                // "missed" entries are red and labelled Perdida, "out" entries Feita, and any
                // other kind Recebida. ts is used directly as milliseconds.
                addView(LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; addView(t(a, HypePhoneRing.callerName(phone), 15f, if (kind == "missed") Color.RED else Color.BLACK, true)); addView(t(a, (if (kind == "missed") "Perdida" else if (kind == "out") "Feita" else "Recebida") + " · " + SimpleDateFormat("dd/MM HH:mm", Locale.ROOT).format(Date(e.optLong("ts"))), 12f, DIM)) }, LinearLayout.LayoutParams(0, -2, 1f))
                addView(HypePhoneIcons.make(a, "phone", dp(24f), TEAL) { HypePhoneCalls.call(phone) }.apply { contentDescription = "Ligar" })
            })
        }
        scr.addView(ScrollView(a).apply { addView(box) }, FrameLayout.LayoutParams(-1, -1))
    }

    /** Chat pushes (after HypePhone updated its store) and WhatsApp's own: waGroupInfo, waError. */
    fun onPush(action: String, p: JSONObject) {
        // Group info is stored and errors are toasted even when WhatsApp is not on screen.
        when (action) { "waGroupInfo" -> groupMembers = p; "waError" -> HypePhone.appToast(p.optString("msg")) }
        // Nothing is redrawn when another app is current or the phone is closed.
        if (HypePhoneApps.currentApp != "whatsapp" || !HypePhone.isOpen()) return
        // A message arriving in the open chat is marked read at once, so it never shows as unread.
        if (action == "receiveMessage" && p.optInt("chatId") == openChatId) HypePhone.chatById(openChatId)?.let { if (it.unread > 0) { it.unread = 0; PhoneBridge.phoneAction(1, PhoneBridge.WA_MARKREAD, openChatId, "", "") } }
        // No redraw happens while a voice note is recording, so the thread's composer is not
        // rebuilt mid-recording.
        if (!Voice.recording) HypePhone.reopenApp()
    }
}
