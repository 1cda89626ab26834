/*
 * Plays and stops the phone's ringing sounds, and builds the overlays and screens shown during a
 * call. Ringtones are WAV assets played through MediaPlayer. There is one preview player, one
 * looping player for this phone's own ring, and one looping player per nearby caller in `near`,
 * each paired with a pending auto-stop in `nearStop`. Remote rings registered through onSrc live
 * in evRing, and the evTick loop on the main-thread Handler recomputes their volume from distance
 * every 500 ms and passes it to onNear. The call screen, video screen, incoming-call card and
 * ongoing-call chip are views built from HypePhoneCalls state, with timers and frame callbacks
 * bound to the views they were built with, and stopAll tears down every sound, loop and the card.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.webrtc.EglBase
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

/**
 * Hype Phone — toques de chamada (escolher tom, pré-visualizar, tocar e parar).
 * Toca via MediaPlayer com os WAVs embutidos em assets/hypephone/ringtones.
 */
object HypePhoneRing {

    /**
     * Volume falls linearly from full at the listener to silence at this distance, and this
     * fallback applies whenever a source's range is 1 or less.
     */
    private const val MAX_RANGE = 25f   // alcance padrão quando o evento não traz um.

    /**
     * Position i holds the name of tone i+1, so tone numbers run from 1 to NAMES.size and map
     * directly to the asset file tone_N.wav.
     */
    val NAMES = listOf("Hype", "Clássico", "Digital", "Sino", "Suave")

    /**
     * Player for the short preview; each preview call replaces it, and a delayed cleanup releases
     * it.
     */
    private var preview: MediaPlayer? = null
    /**
     * Looping player for this phone's own ring; when it is non-null, startOwn does nothing until
     * stopOwn clears it.
     */
    private var own: MediaPlayer? = null
    /**
     * True while vibration stands in for the ring; like `own`, it blocks startOwn until stopOwn
     * resets it.
     */
    private var vibrating = false
    /**
     * One looping player per remote caller id. It is created on the first audible update and
     * reused afterwards, with only its gain changed.
     */
    private val near = HashMap<Int, MediaPlayer>()
    /**
     * Pending auto-stop per caller id. onNear always cancels the previous one before storing a new
     * one, so at most one is queued per caller.
     */
    private val nearStop = HashMap<Int, Runnable>()
    // Toques de outros celulares vindos do lado nativo: posição do dono + tom,
    // com o volume recalculado pela distância ao ouvinte a cada meio segundo.
    private val evRing = HashMap<Int, RingSrc>()   // from → toque a distância
    /**
     * Context remembered from the last onSrc so the tick loop can create players; removing sources
     * does not clear it.
     */
    private var evCtx: Context? = null

    /**
     * Mutable state of one remote ring: the last position and range, whether the current tick
     * found a live position (`known`), and how many ticks have run since the last event (`ticks`).
     */
    private class RingSrc(val from: Int, var tone: Int, var x: Float, var y: Float,
                          var z: Float, var range: Float, var known: Boolean, var ticks: Int)

    /**
     * Main-thread loop that drives every remote ring. It stops rescheduling itself once evRing is
     * empty, and onSrc starts it again.
     */
    private val evTick = object : Runnable {
        override fun run() {
            if (evRing.isEmpty()) return
            val c = evCtx
            // A failed bridge call reads as null. Null, or fewer than 8 entries, skips the whole
            // pass but still reschedules; only entries 0 to 2 are read as the listener's x, y and
            // z.
            val listener = runCatching { PhoneBridge.nativeLocalListener() }.getOrNull()
            if (c != null && listener != null && listener.size >= 8) {
                // Iterates over a copy of the values, so changes to the map during the pass cannot
                // disturb the loop.
                for (s in evRing.values.toList()) {
                    val p = runCatching { PhoneBridge.nativeRemotePlayerPos(s.from) }.getOrNull()
                    // A failed lookup or an array shorter than three floats counts as unknown, and
                    // the coordinates from the last event are kept.
                    s.known = p != null && p.size >= 3
                    if (s.known) { s.x = p!![0]; s.y = p[1]; s.z = p[2] }
                    // Sem posição atual do chamador, usa a do evento por dois
                    // ciclos; depois disso fica mudo.
                    val usable = s.known || s.ticks < 2
                    // Because ticks is compared before it is incremented and onSrc resets it to 0,
                    // the event position is used on ticks 0 and 1. From the third tick, about a
                    // second later, the ring is silent unless a live position arrives.
                    s.ticks++
                    val vol = if (!usable) 0 else {
                        val dx = s.x - listener[0]; val dy = s.y - listener[1]; val dz = s.z - listener[2]
                        // Straight-line distance in three dimensions between the ring's owner and
                        // the listener.
                        val d = kotlin.math.sqrt(dx * dx + dy * dy + dz * dz)
                        // A range of 1 or less counts as absent and is replaced by MAX_RANGE, for
                        // example a range of 0 becomes 25.
                        val full = if (s.range > 1f) s.range else MAX_RANGE
                        // Linear falloff with a floor of 5 inside the range. With a full range of
                        // 25, a distance of 10 gives (1 - 0.4) * 100 = 60, and 24.5 gives 2, which
                        // is raised to 5. Any distance above 25 gives 0.
                        if (d > full) 0 else ((1f - d / full) * 100f).toInt().coerceIn(5, 100)
                    }
                    // Volume 0 releases that caller's player. A positive volume creates or adjusts
                    // the player and re-arms its 2.5 s auto-stop, which these 500 ms ticks keep
                    // pushing back while the source stays registered.
                    onNear(c, s.from, s.tone, vol)
                }
            }
            // Reschedules every 500 ms while sources remain, including passes where the listener
            // position was unavailable.
            ui.postDelayed(this, 500L)
        }
    }

    // Chamada em curso com a janela recolhida: faixa em cima;
    // tocar volta pra tela de chamada.
    private var ongoing: FrameLayout? = null
    /**
     * Text view inside the chip. hideOngoing sets it to null, and ongoingTick then returns without
     * rescheduling.
     */
    private var ongoingText: TextView? = null
    /**
     * Once-per-second refresh of the chip text. When the call state is no longer "active", it
     * removes the chip itself.
     */
    private val ongoingTick = object : Runnable {
        override fun run() {
            val t = ongoingText ?: return
            if (HypePhoneCalls.state != "active") { hideOngoing(); return }
            // Shows the resolved caller name, a dot, and the elapsed time from
            // HypePhoneCalls.elapsedText.
            t.text = "${callerName(HypePhoneCalls.peer)}  ·  ${HypePhoneCalls.elapsedText()}"
            ui.postDelayed(this, 1000L)
        }
    }

    /**
     * The account id is appended to the preferences file name, so each account keeps its own tone
     * and volume; mode 0 is private.
     */
    private fun prefs(c: Context) = c.getSharedPreferences("hype_phone_" + HypePhone.accountId, 0)
    /**
     * Reads the stored tone with a default of 1 and clamps it into 1..NAMES.size, so an
     * out-of-range stored value still maps to an existing asset.
     */
    fun tone(c: Context): Int = prefs(c).getInt("ringtone", 1).coerceIn(1, NAMES.size)
    /**
     * Clamps before saving: with five names, 9 is stored as 5 and 0 is stored as 1.
     */
    fun setTone(c: Context, n: Int) = prefs(c).edit().putInt("ringtone", n.coerceIn(1, NAMES.size)).apply()

    // Volume do toque (0..100) fica em SharedPreferences como o resto do Hype Phone.
    fun volume(c: Context): Int = prefs(c).getInt("ring_volume", 80).coerceIn(0, 100)
    /**
     * Saves the volume in the same 0..100 range that volume() reads back; preview and startOwn
     * divide it by 100 to get a MediaPlayer gain between 0 and 1.
     */
    fun setVolume(c: Context, v: Int) = prefs(c).edit().putInt("ring_volume", v.coerceIn(0, 100)).apply()

    /**
     * Main-looper handler. Every delayed stop, tick and timer in this object is posted here, so
     * they all run on the UI thread one after another.
     */
    internal val ui = Handler(Looper.getMainLooper())

    /**
     * Shorthand for HypePhone.dpx; every layout size below goes through it and is therefore in
     * pixels.
     */
    private fun dp(v: Float) = HypePhone.dpx(v)

    /**
     * Builds, prepares and starts a player for tone n at the given gain on both channels. Any
     * exception, for example from opening the asset, produces null instead of propagating, so
     * every caller handles a null player.
     */
    private fun player(c: Context, n: Int, vol: Float, loop: Boolean): MediaPlayer? = runCatching {
        val mp = MediaPlayer()
        // Marks the sound as a notification ringtone with sonification content, so the system
        // handles it under ringtone audio attributes rather than as media.
        mp.setAudioAttributes(AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
        // The tone number is clamped again, so any value maps to tone_1 through tone_5. The asset
        // descriptor is closed by `use` once setDataSource has returned.
        c.assets.openFd("hypephone/ringtones/tone_${n.coerceIn(1, NAMES.size)}.wav").use {
            mp.setDataSource(it.fileDescriptor, it.startOffset, it.length)
        }
        // prepare() is synchronous, so start() can follow immediately. isLooping decides whether
        // the sound plays once or rings until it is released.
        mp.isLooping = loop; mp.setVolume(vol, vol); mp.prepare(); mp.start()
        mp
    }.getOrNull()

    /** Toca o tom escolhido por alguns segundos (pré-visualização). */
    fun preview(c: Context, n: Int) {
        // Releases a preview that is still playing, so rapid taps do not stack sounds. Errors from
        // an already released player are swallowed.
        runCatching { preview?.release() }
        // Plays once at the stored volume; for example, a stored 80 becomes a gain of 0.8.
        preview = player(c, n, volume(c) / 100f, false)
        // After 3.5 s, releases whatever player `preview` holds at that moment and clears the
        // field.
        ui.postDelayed({
            runCatching { preview?.release() }
            preview = null
        }, 3500L)
    }

    /** Toca o próprio toque em loop. Se o toque do chamador estiver desligado,
     *  só vibra (quando a vibração está ligada). Não faz nada se já toca ou vibra. */
    fun startOwn(a: Activity) {
        // Repeated calls do nothing while the phone is ringing or vibrating; only stopOwn clears
        // both flags.
        if (own != null || vibrating) return
        // ringFor decides, per current peer, whether a sound plays. The vibration setting is
        // consulted only when it returns false.
        if (HypePhoneSettings.ringFor(HypePhoneCalls.peer)) {
            // The ring loops at the stored volume until stopOwn. If the player cannot be built,
            // `own` stays null and a later call tries again.
            own = player(a, tone(a), volume(a) / 100f, true)
            // Avisa o lado nativo do toque em curso.
            runCatching { PhoneBridge.phoneAction(0, 4, tone(a), "", "") }
        } else if (HypePhoneSettings.vibrates()) {
            // The pattern array and the repeat argument 0 are passed to HypePhoneSettings.vibrate
            // unchanged, and its Boolean result records whether vibration is on.
            vibrating = HypePhoneSettings.vibrate(longArrayOf(0L, 700L, 500L), 0)
        }
    }

    /**
     * Can be called when nothing is ringing. It releases the player, stops any vibration, and
     * notifies the native side only when a player existed.
     */
    fun stopOwn() {
        // Captured before the field is cleared, so the notification below depends on whether a
        // ring was actually playing.
        val had = own != null
        runCatching { own?.release() }
        own = null
        if (vibrating) { HypePhoneSettings.stopVibrate(); vibrating = false }
        // Avisa o lado nativo que o toque parou.
        if (had) runCatching { PhoneBridge.phoneAction(0, 4, 0, "", "") }
    }

    // "A chamar…": tom de chamada (ringback) enquanto o outro lado não atende.
    private var ringback: ToneGenerator? = null
    /**
     * A running tone generator is kept, so repeated calls during "calling" do not restart the
     * tone.
     */
    fun startRingback() {
        if (ringback != null) return
        // Plays the supervisory ringtone on the voice-call stream at volume 60 of ToneGenerator's
        // 0..100 scale. If creation fails, ringback stays null and the next call retries.
        ringback = runCatching { ToneGenerator(AudioManager.STREAM_VOICE_CALL, 60).also { it.startTone(ToneGenerator.TONE_SUP_RINGTONE) } }.getOrNull()
    }
    fun stopRingback() {
        runCatching { ringback?.stopTone(); ringback?.release() }
        // Cleared unconditionally, so startRingback can always create a fresh generator
        // afterwards.
        ringback = null
    }

    /** Toque de outro celular por perto: um player em loop por chamador, com o
     *  volume dado. Volume ou tom `0` desliga o do chamador. */
    fun onNear(c: Context, from: Int, tone: Int, vol: Int) {
        // Cada atualização cancela o stop agendado pela anterior.
        nearStop.remove(from)?.let { ui.removeCallbacks(it) }
        // A zero or negative volume or tone releases the player, and no new auto-stop is armed.
        // The caller stays silent until a positive update arrives.
        if (vol <= 0 || tone <= 0) {
            runCatching { near.remove(from)?.release() }
            return
        }
        // Maps 0..100 to a gain capped at 0.9: 60 gives 0.54 and 100 gives 0.9. Values above 100
        // are clamped first.
        val v = ((vol / 100f).coerceIn(0f, 1f)) * 0.9f
        val mp0 = near[from]
        if (mp0 == null) {
            // The first audible update creates the looping player. If creation fails, nothing is
            // stored and the next update tries again.
            player(c, tone, v, true)?.let { near[from] = it }
        } else {
            // Later updates only change the gain, so the tone keeps looping from where it is
            // instead of restarting.
            runCatching { mp0.setVolume(v, v) }
        }
        // Sem nova atualização em 2,5 s, o toque para sozinho.
        nearStop[from] = Runnable {
            // The auto-stop releases the player and removes its own entry. Any onNear for this
            // caller before it fires cancels it and stores a new one.
            runCatching { near.remove(from)?.release() }
            nearStop.remove(from)
        }
        // Posts the runnable just stored, which is the same instance that the next update removes
        // with removeCallbacks.
        ui.postDelayed(nearStop[from]!!, 2500L)
    }

    /** Registra (ou atualiza) um toque a distância; o laço recalcula o volume
     *  a cada meio segundo. */
    fun onSrc(c: Context, from: Int, tone: Int, x: Float, y: Float, z: Float, range: Float) {
        // Ids outside 0..999 and non-positive tones are ignored, so a tone of 0 here never
        // silences a ring; onSrcStop does that.
        if (from !in 0..999 || tone <= 0) return
        evCtx = c
        val s = evRing[from]
        // A new source starts with known false and ticks 0, so it is audible from its event
        // position for the first two ticks.
        if (s == null) evRing[from] = RingSrc(from, tone, x, y, z, range, false, 0) else {
            // Toque novo: tira o antigo do ar antes de tocar o próprio.
            if (s.tone != tone) { nearStop.remove(from)?.let { ui.removeCallbacks(it) }; runCatching { near.remove(from)?.release() } }
            // Every event overwrites the position and range and restarts the two-tick grace
            // period.
            s.tone = tone; s.x = x; s.y = y; s.z = z; s.range = range; s.known = false; s.ticks = 0
        }
        // Removing before posting keeps exactly one loop pending. The immediate post also lets a
        // new or re-toned ring sound without waiting 500 ms.
        ui.removeCallbacks(evTick); ui.post(evTick)   // sem acumular laços
    }

    /**
     * Unknown ids are ignored. A known id is dropped from the loop, and its player is released at
     * once through onNear with volume 0, which also cancels its auto-stop.
     */
    fun onSrcStop(c: Context, from: Int) {
        if (evRing.remove(from) == null) return
        onNear(c, from, 0, 0)
        // The loop would end by itself on the next tick, but removing it here stops it as soon as
        // the last source is gone.
        if (evRing.isEmpty()) ui.removeCallbacks(evTick)
    }

    /**
     * Tears down every sound this object owns, plus the incoming-call card. The ongoing chip and
     * evCtx are left as they are.
     */
    fun stopAll() {
        stopOwn(); stopRingback()
        hidePeek()
        evRing.clear(); ui.removeCallbacks(evTick)
        // Releases every nearby player before clearing the map, so none keeps playing without a
        // reference.
        near.values.forEach { runCatching { it.release() } }; near.clear()
        // Cancelling the queued auto-stops keeps them from firing later against the emptied maps.
        nearStop.values.forEach { ui.removeCallbacks(it) }; nearStop.clear()
        runCatching { preview?.release() }; preview = null
    }

    // Resolução de nome: contato salvo > nome do perfil > número formatado.
    fun callerName(phone: String): String {
        // A saved contact name wins outright, whatever the chat list says.
        HypePhone.contacts[phone]?.let { return it }
        // Matches only one-to-one chats with the exact same phone string; group chats are skipped.
        val chat = HypePhone.chatList().firstOrNull { !it.isGroup && it.phone == phone }
        // A chat with an empty profile is treated like no chat, and the result is the formatted
        // number.
        return if (chat != null && chat.profile.isNotEmpty()) HypePhone.displayName(phone, chat.profile)
        else HypePhone.fmtPhone(phone)
    }

    /**
     * Small TextView factory. Plain textSize assignment takes scaled pixels, so size is in sp.
     */
    private fun makeLabel(a: Activity, s: String, size: Float, color: Int, bold: Boolean = false) = TextView(a).apply {
        text = s; textSize = size; setTextColor(color)
        if (bold) typeface = Typeface.DEFAULT_BOLD
    }

    /**
     * The 999 radius rounds the square into a circle, and the icon takes 46% of the size: 52 px
     * gives a 23 px icon. Callers pass 135 as the rotation for the red end and decline buttons.
     */
    private fun roundButton(a: Activity, kind: String, bg: Int, size: Int, rotate: Float = 0f, click: () -> Unit): FrameLayout {
        val f = FrameLayout(a)
        f.background = HypePhone.rbg(bg, 999f)
        val icon = HypePhoneIcons.Icon(a, kind, 0xFFFFFFFF.toInt()).also { it.rotation = rotate }
        f.addView(icon, FrameLayout.LayoutParams((size * .46f).toInt(), (size * .46f).toInt(), Gravity.CENTER))
        f.setOnClickListener { click() }
        return f
    }

    /** Recarrega a caixa de vídeo da chamada em curso quando faixas entram ou saem.
     *  Definido por [rtcVideo] enquanto a caixa existe; `null` fora dela. */
    private var videoTracksRefresh: (() -> Unit)? = null

    /**
     * Called when video tracks change. It does nothing unless a video box has registered its hook,
     * and that hook in turn refreshes only while the box is attached.
     */
    internal fun refreshVideoTracks() {
        videoTracksRefresh?.invoke()
    }

    /** Vídeo WebRTC nativo da chamada: um SurfaceViewRenderer por faixa remota
     *  (até 2 empilhadas, 3 ou mais em duas colunas) e a câmera local em
     *  miniatura por cima. Os renderers são liberados a cada recarga. */
    private fun rtcVideo(a: Activity, box: FrameLayout) {
        // Every track and renderer pair created by the current layout. rtcVideoRelease detaches
        // and frees them before each rebuild and when the box detaches.
        val soltar = ArrayList<Pair<VideoTrack, SurfaceViewRenderer>>()
        // The last remote list and local track that were rendered. A refresh with identical inputs
        // returns early, so working renderers are not torn down.
        var previous: List<Pair<Int, VideoTrack>>? = null
        var previousLocal: VideoTrack? = null

        fun refresh() {
            // The EGL context may be null while native video is not ready; in that case the avatar
            // placeholder is shown instead of tiles.
            val eglNow = HypePhoneRtcNative.eglContext()
            // Sorted by uid, so tile order is stable and an unchanged set of tracks compares equal
            // to the previous list.
            val tracks = HypePhoneRtcNative.remote.entries
                .map { (uid, t) -> uid to t }
                .sortedBy { (uid, _) -> uid }
            val own = HypePhoneRtcNative.local
            // The remote list is compared by pair equality, and the local track by identity.
            if (previous == tracks && previousLocal === own) return
            previous = tracks
            previousLocal = own
            // Renderers are released before their views are removed, so no track keeps feeding a
            // discarded surface.
            rtcVideoRelease(soltar)
            box.removeAllViews()
            if (eglNow != null && tracks.isNotEmpty()) {
                // Até 2 faixas: uma por linha; mais que isso: 2 por linha.
                val perRow = if (tracks.size <= 2) 1 else 2
                val grid = LinearLayout(a).also { it.orientation = LinearLayout.VERTICAL }
                for (lineLinha in tracks.chunked(perRow)) {
                    val row = LinearLayout(a).also { it.orientation = LinearLayout.HORIZONTAL }
                    for ((fromPeer, track) in lineLinha) {
                        val tile = FrameLayout(a)
                        tile.setBackgroundColor(0xFF111214.toInt())
                        tile.addView(rtcVideoTile(a, eglNow, soltar, track), FrameLayout.LayoutParams(-1, -1))
                        // Rótulo com o nome só quando há mais de uma faixa.
                        if (tracks.size > 1) {
                            val phone = HypePhoneCalls.phoneOf(fromPeer)
                            tile.addView(makeLabel(a, callerName(phone), 10f, Color.WHITE, true)
                                .apply { setShadowLayer(4f, 0f, 1f, Color.BLACK); setPadding(dp(8f), 0, 0, dp(6f)) },
                                FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM or Gravity.START))
                        }
                        // Width 0 with weight 1 shares each row evenly among its tiles, and the 1
                        // px margins let the dark background show as dividers.
                        row.addView(tile, LinearLayout.LayoutParams(0, -1, 1f).apply { setMargins(1, 1, 1, 1) })
                    }
                    // Height 0 with weight 1 gives every row an equal share of the box height.
                    grid.addView(row, LinearLayout.LayoutParams(-1, 0, 1f))
                }
                box.addView(grid, FrameLayout.LayoutParams(-1, -1))
            } else {
                box.addView(bigAvatar(a, callerName(HypePhoneCalls.peer), dp(72f)),
                    FrameLayout.LayoutParams(dp(72f), dp(72f), Gravity.CENTER))
                box.addView(makeLabel(a, "Conectando o vídeo…", 11f, 0xFFB9BDC4.toInt(), false).apply { gravity = Gravity.CENTER },
                    FrameLayout.LayoutParams(-1, -2, Gravity.CENTER).apply { topMargin = dp(52f) })
            }
            // Miniatura da tua câmera (por cima).
            val meu = own
            // The local camera tile also needs the EGL context. It is added after the grid or
            // placeholder, so it is last in the box's child order.
            if (eglNow != null && meu != null) {
                val mini = FrameLayout(a).apply {
                    background = HypePhone.rbg(0xFF333333.toInt(), dp(10f).toFloat())
                    // Clipping to the outline of the rounded background gives the thumbnail
                    // rounded corners.
                    clipToOutline = true
                    addView(rtcVideoTile(a, eglNow, soltar, meu), FrameLayout.LayoutParams(-1, -1))
                }
                // A fixed 78 by 106 dp thumbnail, 74 dp from the top and 10 dp from the end edge.
                box.addView(mini, FrameLayout.LayoutParams(dp(78f), dp(106f), Gravity.TOP or Gravity.END)
                    .apply { setMargins(0, dp(74f), dp(10f), 0) })
            }
        }

        // Recargas vindas de fora só valem com a caixa na janela; a primeira
        // montagem é direta.
        val update: () -> Unit = { if (box.isAttachedToWindow) refresh() }
        // Publishes this box's hook for refreshVideoTracks; a box built later replaces it.
        videoTracksRefresh = update
        // The first build runs directly, even though the box is not attached to a window yet.
        refresh()
        box.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}
            override fun onViewDetachedFromWindow(v: View) {
                // Clears the hook only if it still belongs to this box, so a newer screen's hook
                // survives when the old box detaches.
                if (videoTracksRefresh === update) videoTracksRefresh = null
                rtcVideoRelease(soltar)
                // Forgetting the last inputs means any later refresh of this box rebuilds its
                // tiles instead of returning early.
                previous = null
                previousLocal = null
            }
        })
    }

    /**
     * Each step is wrapped on its own, so a failing removeSink still lets that renderer and the
     * rest of the list be released.
     */
    private fun rtcVideoRelease(soltar: ArrayList<Pair<VideoTrack, SurfaceViewRenderer>>) {
        for ((tr, rd) in soltar) {
            runCatching { tr.removeSink(rd) }
            runCatching { rd.release() }
        }
        soltar.clear()
    }

    /**
     * init needs the shared EGL context before the renderer is attached as a sink. The pair is
     * recorded so rtcVideoRelease can undo both.
     */
    private fun rtcVideoTile(a: Activity, egl: EglBase.Context, soltar: ArrayList<Pair<VideoTrack, SurfaceViewRenderer>>, track: VideoTrack): SurfaceViewRenderer {
        val r = SurfaceViewRenderer(a)
        // Media-overlay Z order layers this SurfaceView above regular surface views in the same
        // window.
        r.setZOrderMediaOverlay(true)
        // Aspect fill crops the frame so it covers the whole tile without bars.
        r.init(egl, null); r.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
        r.setEnableHardwareScaler(true); track.addSink(r); soltar.add(track to r)
        return r
    }

    /**
     * When the avatar is a TextView, its text is sized at 36% of the box in pixels, and a view tag
     * is set to true.
     */
    private fun bigAvatar(a: Activity, name: String, size: Int): View {
        val v = HypePhone.avatarView(a, name, size)
        if (v is TextView) { v.setTag(0x7f0f0001, true); v.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * .36f) }
        return v
    }

    /** Seletor de contato para ADICIONAR à chamada. */
    private fun addPicker(a: Activity) {
        // Insertion order lists saved contacts sorted by phone first, then chat partners not
        // already present, named from their profiles.
        val people = LinkedHashMap<String, String>()   // phone → nome
        HypePhone.contacts.entries.sortedBy { it.key }.forEach { people[it.key] = it.value }
        HypePhone.chatList().filter { !it.isGroup && it.phone.isNotEmpty() }
            .forEach { c -> if (!people.containsKey(c.phone)) people[c.phone] = HypePhone.displayName(c.phone, c.profile) }
        // Everyone already in the call, including the main peer, is left out of the choices.
        val inCall = (HypePhoneCalls.members.toSet() + HypePhoneCalls.peer)
        val list = people.filterKeys { it !in inCall }
        if (list.isEmpty()) { HypePhone.appToast("Nenhum contato para adicionar"); return }
        // The keys are snapshotted into a list, so the tapped index maps back to the phone shown
        // at that row.
        val keys = list.keys.toList()
        HypeSheet.Builder(a).setTitle("Adicionar à ligação")
            .setItems(keys.map { "${list[it]}  ${HypePhone.fmtPhone(it)}" }.toTypedArray()) { _, i ->
                HypePhoneCalls.addParticipant(keys[i])
            }.setNegativeButton("Cancelar", null).show()
    }

    /** Renderiza a tela de chamada conforme HypePhoneCalls.state/muted/speaker. */
    fun buildCallScreen(a: Activity, scr: FrameLayout) {
        HypePhoneApps.setCurrentApp("discador")
        val st = HypePhoneCalls.state
        // With no call, the dialer is drawn into the same container instead.
        if (st == "idle") {   // sem chamada: volta ao discador
            HypePhoneApps.discador(a, scr)
            return
        }
        val peer = HypePhoneCalls.peer
        val name = callerName(peer); val phone = HypePhone.fmtPhone(peer)
        // Chamada de vídeo em curso ocupa a janela inteira.
        if (st == "active" && HypePhoneCalls.video) { buildVideoScreen(a, scr, peer, name); return }
        val root = FrameLayout(a)
        root.background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(0xFF2B1416.toInt(), 0xFF141518.toInt(), 0xFF0B0C0E.toInt()))
        val col = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL }
        // The active flag drives the compact layout. Top padding is a twenty-second of the screen
        // height during a call and a twelfth otherwise: on a 2200 px screen, that is 100 px versus
        // 183 px.
        val active = st == "active"
        // Em chamada o conteúdo sobe, deixando espaço para os botões.
        col.setPadding(dp(16f), if (active) HypePhone.sh / 22 else HypePhone.sh / 12,
            dp(16f), dp(16f))
        val vid = HypePhoneCalls.video
        // Incoming and calling have fixed texts. Any other state is labelled as a call: a group
        // call when more than one member has joined, otherwise voice or video.
        col.addView(makeLabel(a, when (st) { "incoming" -> if (vid) "Chamada de vídeo recebida" else "Chamada de voz recebida";
            "calling" -> "Chamando…"; else -> if (HypePhoneCalls.joined.size > 1) "Chamada em grupo" else if (vid) "Chamada de vídeo" else "Chamada de voz" }, 12f, 0xFFB9BDC4.toInt()).apply { gravity = Gravity.CENTER })
        // In an active group call, the title lists every joined member's name, separated by
        // commas.
        val shownName = if (active && HypePhoneCalls.joined.size > 1) HypePhoneCalls.joined.joinToString(", ") { callerName(it) } else name
        // Names longer than 24 characters drop from 24 sp to 18 sp and wrap to at most two lines.
        col.addView(makeLabel(a, shownName, if (shownName.length > 24) 18f else 24f, Color.WHITE, true).apply { gravity = Gravity.CENTER; setPadding(0, dp(8f), 0, dp(2f)); maxLines = 2 })
        // The number appears only when a different name was resolved. During a call, the timer
        // tick later overwrites this same view with the elapsed time.
        val sub = makeLabel(a, if (name != phone) phone else "Hype · celular", 12f, 0xFF9AA0AA.toInt()).apply { gravity = Gravity.CENTER }
        col.addView(sub)
        // The avatar is 78 dp during a call and 110 dp while ringing or calling.
        val av = dp(if (active) 78f else 110f)
        // Three layouts are possible: the WebRTC renderer box, a grid of bitmap frames, or the
        // avatar alone.
        if (active && vid && HypePhoneCalls.usingRtc) {
            // Vídeo WebRTC nativo numa caixa de altura fixa (~1/4 da tela).
            val vbox = FrameLayout(a).apply { background = HypePhone.rbg(0xFF000000.toInt(), dp(14f).toFloat()); clipToOutline = true }
            rtcVideo(a, vbox)
            // The box is 24% of the screen height, for example 528 px on a 2200 px screen.
            col.addView(vbox, LinearLayout.LayoutParams(-1, (HypePhone.sh * .24f).toInt()).apply { topMargin = dp(8f) })
        } else if (active && vid) {
            val vbox = FrameLayout(a).apply { background = HypePhone.rbg(0xFF000000.toInt(), dp(14f).toFloat()); clipToOutline = true }
            // Grade com 2 participantes por linha.
            val grid = LinearLayout(a).also { it.orientation = LinearLayout.VERTICAL }
            val views = HashMap<String, ImageView>()
            // Falls back to the main peer alone when no one is listed as joined.
            val lista = HypePhoneCalls.joined.takeIf { it.isNotEmpty() }?.toList() ?: listOf(peer)
            // This grid always places two tiles per row, whatever the participant count.
            for (linha in lista.chunked(2)) {
                val row = LinearLayout(a).also { it.orientation = LinearLayout.HORIZONTAL }
                for (fromPeer in linha) {
                    val tile = FrameLayout(a)
                    // Avatar por baixo enquanto o quadro de vídeo não chega.
                    tile.addView(bigAvatar(a, callerName(fromPeer), dp(56f)), FrameLayout.LayoutParams(dp(56f), dp(56f), Gravity.CENTER))
                    val iv = ImageView(a).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
                    // Kept by phone, so upd can swap in new frames without rebuilding the screen.
                    views[fromPeer] = iv
                    // Shows the latest frame at once if one exists; otherwise the avatar
                    // underneath stays visible.
                    HypePhoneCalls.frames[fromPeer]?.let(iv::setImageBitmap)
                    tile.addView(iv, FrameLayout.LayoutParams(-1, -1))
                    tile.addView(makeLabel(a, callerName(fromPeer), 10f, Color.WHITE, true).apply {
                        setShadowLayer(4f, 0f, 1f, Color.BLACK); setPadding(dp(6f), 0, 0, dp(4f))
                    }, FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM or Gravity.START))
                    row.addView(tile, LinearLayout.LayoutParams(0, -1, 1f))
                }
                grid.addView(row, LinearLayout.LayoutParams(-1, 0, 1f))
            }
            vbox.addView(grid, FrameLayout.LayoutParams(-1, -1))
            val self = ImageView(a).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP; background = HypePhone.rbg(0xFF333333.toInt(), dp(8f).toFloat()); clipToOutline = true
                HypePhoneCalls.selfFrame?.let(::setImageBitmap)
            }
            vbox.addView(self, FrameLayout.LayoutParams(dp(62f), dp(84f), Gravity.TOP or Gravity.END).apply { setMargins(0, dp(8f), dp(8f), 0) })
            // Atualiza as imagens no lugar, sem reconstruir a tela inteira.
            fun upd() { if (!vbox.isAttachedToWindow) return; HypePhoneCalls.selfFrame?.let(self::setImageBitmap)
                for ((k, iv) in views) HypePhoneCalls.frames[k]?.let(iv::setImageBitmap) }
            // onFrame holds a single callback, so this screen's upd replaces any earlier one. upd
            // returns early once its box has left the window.
            HypePhoneCalls.onFrame = ::upd
            col.addView(vbox, LinearLayout.LayoutParams(-1, (HypePhone.sh * .24f).toInt()).apply { topMargin = dp(8f) })
        } else {
            val avatar = bigAvatar(a, name, av)
            col.addView(avatar, LinearLayout.LayoutParams(av, av).apply { topMargin = dp(if (active) 16f else 34f) })
        }
        // Espaço flexível que empurra os botões para baixo (fixo em chamada).
        col.addView(View(a), LinearLayout.LayoutParams(1, 0, 1f).apply { if (active) height = dp(12f) })

        if (st == "active") {
            // The timer is bound to the activeSince value at build time. When that value changes,
            // the old tick stops rescheduling, so rebuilt screens don't run duplicate timers.
            val start = HypePhoneCalls.activeSince
            val tick = object : Runnable { override fun run() {
                if (HypePhoneCalls.activeSince != start) return
                sub.text = HypePhoneCalls.elapsedText(); ui.postDelayed(this, 1000) } }
            ui.post(tick)
            sub.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) { ui.removeCallbacks(tick); ui.post(tick) }
                override fun onViewDetachedFromWindow(v: View) { ui.removeCallbacks(tick) }
            })
            // Botões de chamada em linhas de 3.
            val grid = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
            // Each entry holds an icon name, a label and an action. Mute and speaker change state
            // and then call HypePhone.reopenApp. The video action only turns video on.
            val actions = listOf(
                Triple("mic", if (HypePhoneCalls.muted) "Ativar som" else "Silenciar") { HypePhoneCalls.muted = !HypePhoneCalls.muted; HypePhone.reopenApp() },
                Triple("grid", "Teclado") { HypePhone.appToast("Teclado indisponível nesta ligação") },
                Triple("speaker", "Viva-voz") { HypePhoneCalls.toggleSpeaker(); HypePhone.reopenApp() },
                Triple("plus", "Adicionar") { addPicker(a) },
                Triple("video", if (HypePhoneCalls.video) "Câmera ligada" else "Vídeo") { if (!HypePhoneCalls.video) HypePhoneCalls.enableVideo() },
                Triple("people", "Contatos") { HypePhone.messages() },
            )
            // Six actions taken three at a time give two rows of equal-width cells.
            for (chunk in actions.chunked(3)) {
                val r = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL }
                for ((ic, lbl, acao) in chunk) {
                    val c = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL }
                    // Only mic while muted and speaker while on get highlighted, drawn as a white
                    // circle with a black icon.
                    val on = (ic == "mic" && HypePhoneCalls.muted) || (ic == "speaker" && HypePhoneCalls.speaker)
                    val circ = FrameLayout(a).apply { background = HypePhone.rbg(if (on) 0xFFFFFFFF.toInt() else 0x33FFFFFF, 999f) }
                    circ.addView(HypePhoneIcons.Icon(a, ic, if (on) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()), FrameLayout.LayoutParams(dp(19f), dp(19f), Gravity.CENTER))
                    c.addView(circ, LinearLayout.LayoutParams(dp(42f), dp(42f)))
                    c.addView(makeLabel(a, lbl, 9.5f, Color.WHITE).apply { gravity = Gravity.CENTER; setPadding(0, dp(4f), 0, 0) })
                    c.setOnClickListener { acao() }
                    r.addView(c, LinearLayout.LayoutParams(0, -2, 1f).apply { bottomMargin = dp(10f) })
                }
                grid.addView(r)
            }
            col.addView(grid, LinearLayout.LayoutParams(-1, -2))
        }

        // Botão principal: encerrar (em chamada/chamando) ou Recusar + Atender.
        val row = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER }
        // The main buttons are 52 dp during a call and 58 dp otherwise.
        val size = dp(if (active) 52f else 58f)
        // An incoming call gets decline and accept; every other state shows a single end button,
        // which calls hangUp.
        if (st == "incoming") {
            row.addView(buildCallScreenLabeled(a, size,
                roundButton(a, "phone", 0xFFE53935.toInt(), size, 135f) { HypePhoneCalls.hangUp() }, "Recusar"), LinearLayout.LayoutParams(0, -2, 1f))
            // The accept button pulses once: it grows to 108% over 600 ms and then returns to
            // normal size over another 600 ms.
            val accept = roundButton(a, "phone", 0xFF2ECC71.toInt(), size) { HypePhoneCalls.accept() }
            // Leve "pulsar" para destacar "Atender".
            accept.animate().scaleX(1.08f).scaleY(1.08f).setDuration(600).withEndAction {
                accept.animate().scaleX(1f).scaleY(1f).setDuration(600).start() }.start()
            row.addView(buildCallScreenLabeled(a, size, accept, "Atender"), LinearLayout.LayoutParams(0, -2, 1f))
        } else {
            row.addView(buildCallScreenLabeled(a, size,
                roundButton(a, "phone", 0xFFE53935.toInt(), size, 135f) { HypePhoneCalls.hangUp() }, "Encerrar"))
        }
        col.addView(row, LinearLayout.LayoutParams(-1, -2))

        // ScrollView mantém os botões alcançáveis quando o conteúdo não cabe;
        // fillViewport preenche a altura quando cabe.
        val scroll = ScrollView(a).apply { isFillViewport = true; addView(col, FrameLayout.LayoutParams(-1, -2)) }
        // The scroll view fills the root, and the root fills the container, replacing nothing
        // already in scr.
        root.addView(scroll, FrameLayout.LayoutParams(-1, -1))
        scr.addView(root, FrameLayout.LayoutParams(-1, -1))
    }

    /** Helper: botão redondo + rótulo embaixo. */
    private fun buildCallScreenLabeled(a: Activity, size: Int, btn: View, label: String): LinearLayout {
        // Stacks the button at the given square size above an 11 sp label padded 8 dp below it.
        return LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL;
            addView(btn, LinearLayout.LayoutParams(size, size));
            addView(makeLabel(a, label, 11f, Color.WHITE).apply { gravity = Gravity.CENTER; setPadding(0, dp(8f), 0, 0) }) }
    }

    /** Tela de vídeo em chamada: vídeo em tela cheia, nome e timer no topo e os
     *  botões numa barra com gradiente no fundo, por cima do vídeo. */
    private fun buildVideoScreen(a: Activity, scr: FrameLayout, peer: String, name: String) {
        val root = FrameLayout(a).apply { setBackgroundColor(0xFF000000.toInt()) }
        val vbox = FrameLayout(a)
        // With WebRTC, native renderers fill the box. Otherwise a grid of bitmap frames is built
        // with the same row rules as rtcVideo.
        if (HypePhoneCalls.usingRtc) rtcVideo(a, vbox) else {
        // Um quadro por participante, dividido por peso: até 2 empilhados,
        // depois 2 por linha.
        val col = LinearLayout(a).also { it.orientation = LinearLayout.VERTICAL }
        val views = HashMap<String, ImageView>()
        val part = HypePhoneCalls.joined.takeIf { it.isNotEmpty() }?.toList() ?: listOf(peer)
        // One or two participants are stacked full-width; three give rows of two and one.
        for (row in part.chunked(if (part.size <= 2) 1 else 2)) {
            val line = LinearLayout(a).also { it.orientation = LinearLayout.HORIZONTAL }
            for (fromPeer in row) {
                val cell = FrameLayout(a).apply { setBackgroundColor(0xFF111214.toInt()) }
                cell.addView(bigAvatar(a, callerName(fromPeer), dp(72f)), FrameLayout.LayoutParams(dp(72f), dp(72f), Gravity.CENTER))
                val iv = ImageView(a).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
                // Kept by phone, so upd can replace each bitmap in place.
                views[fromPeer] = iv
                HypePhoneCalls.frames[fromPeer]?.let(iv::setImageBitmap)
                cell.addView(iv, FrameLayout.LayoutParams(-1, -1))
                if (part.size > 1) {   // rótulo só em grupo
                    cell.addView(makeLabel(a, callerName(fromPeer), 10f, Color.WHITE, true).apply {
                        setShadowLayer(4f, 0f, 1f, Color.BLACK); setPadding(dp(8f), 0, 0, dp(6f))
                    }, FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM or Gravity.START))
                }
                line.addView(cell, LinearLayout.LayoutParams(0, -1, 1f).apply { setMargins(1, 1, 1, 1) })
            }
            col.addView(line, LinearLayout.LayoutParams(-1, 0, 1f))
        }
        vbox.addView(col, FrameLayout.LayoutParams(-1, -1))
        // A tua câmera em miniatura no canto superior direito.
        val self = ImageView(a).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP; background = HypePhone.rbg(0xFF333333.toInt(), dp(10f).toFloat()); clipToOutline = true
            HypePhoneCalls.selfFrame?.let(::setImageBitmap)
        }
        // The thumbnail sits 74 dp from the top, below the overlaid name bar, and 10 dp from the
        // end edge.
        vbox.addView(self, FrameLayout.LayoutParams(dp(78f), dp(106f), Gravity.TOP or Gravity.END).apply { setMargins(0, dp(74f), dp(10f), 0) })
        fun upd() { if (!vbox.isAttachedToWindow) return; HypePhoneCalls.selfFrame?.let(self::setImageBitmap)
            for ((k, iv) in views) HypePhoneCalls.frames[k]?.let(iv::setImageBitmap) }
        // Replaces any earlier frame callback. The attached check makes a detached box ignore new
        // frames.
        HypePhoneCalls.onFrame = ::upd
        }
        root.addView(vbox, FrameLayout.LayoutParams(-1, -1))
        // Aviso de "conectando o vídeo" enquanto ainda não há quadros.
        val waiting = makeLabel(a, "Conectando o vídeo…", 12.5f, 0xFFD0D3D8.toInt(), false).apply { gravity = Gravity.CENTER }
        // The placeholder is added only when no remote frame exists yet, and it is hidden 400 ms
        // later whether or not frames have arrived.
        if (HypePhoneCalls.frames.isEmpty()) {
            root.addView(waiting, FrameLayout.LayoutParams(-1, -2, Gravity.CENTER))
            val hide = Runnable { waiting.visibility = View.GONE }
            ui.postDelayed(hide, 400)
        }

        // Topo: nome e timer, com gradiente curto para manter o texto legível.
        val top = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
            background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(0xB3000000.toInt(), 0x00000000))
            setPadding(dp(12f), dp(14f), dp(12f), dp(26f))
        }
        // With more than one joined member, their names replace the single name and are cut with
        // an ellipsis on one line.
        val shownName = if (HypePhoneCalls.joined.size > 1) HypePhoneCalls.joined.joinToString(", ") { callerName(it) } else name
        top.addView(makeLabel(a, shownName, 16f, Color.WHITE, true).apply { gravity = Gravity.CENTER; maxLines = 1; ellipsize = TextUtils.TruncateAt.END; setShadowLayer(4f, 0f, 1f, Color.BLACK) })
        val timer = makeLabel(a, "", 11.5f, 0xFFE0E0E0.toInt(), false).apply { gravity = Gravity.CENTER; setShadowLayer(4f, 0f, 1f, Color.BLACK) }
        top.addView(timer)
        root.addView(top, FrameLayout.LayoutParams(-1, -2, Gravity.TOP))
        // The same activeSince guard as the call screen's timer. The first tick runs immediately,
        // so the timer is not blank for a second.
        val start = HypePhoneCalls.activeSince
        val tick = object : Runnable { override fun run() {
            if (HypePhoneCalls.activeSince != start) return
            timer.text = HypePhoneCalls.elapsedText(); ui.postDelayed(this, 1000) } }
        ui.post(tick)
        timer.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) { ui.removeCallbacks(tick); ui.post(tick) }
            override fun onViewDetachedFromWindow(v: View) { ui.removeCallbacks(tick) }
        })

        // Barra no fundo: gradiente escuro por baixo dos botões.
        val bar = LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER
            background = GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, intArrayOf(0xCC000000.toInt(), 0x00000000))
            setPadding(dp(8f), dp(30f), dp(8f), dp(18f))
        }
        // Builds one round toggle: white with a black icon when on, translucent white with a white
        // icon otherwise.
        fun act(ic: String, on: Boolean, cb: () -> Unit) {
            val c = FrameLayout(a).apply { background = HypePhone.rbg(if (on) 0xFFFFFFFF.toInt() else 0x40FFFFFF, 999f); addView(HypePhoneIcons.Icon(a, ic, if (on) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()), FrameLayout.LayoutParams(dp(20f), dp(20f), Gravity.CENTER)); setOnClickListener { cb() } }
            bar.addView(c, LinearLayout.LayoutParams(dp(46f), dp(46f)).apply { setMargins(dp(6f), 0, dp(6f), 0) })
        }
        act("mic", HypePhoneCalls.muted) { HypePhoneCalls.muted = !HypePhoneCalls.muted; HypePhone.reopenApp() }
        act("speaker", HypePhoneCalls.speaker) { HypePhoneCalls.toggleSpeaker(); HypePhone.reopenApp() }
        act("plus", false) { addPicker(a) }   // adicionar participante por aqui
        // The hang-up button is slightly larger than the 46 dp toggles and uses the same rotated
        // phone icon as the call screen.
        val hangS = roundButton(a, "phone", 0xFFE53935.toInt(), dp(52f), 135f) { HypePhoneCalls.hangUp() }
        bar.addView(hangS, LinearLayout.LayoutParams(dp(52f), dp(52f)).apply { setMargins(dp(8f), 0, dp(6f), 0) })
        root.addView(bar, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
        scr.addView(root, FrameLayout.LayoutParams(-1, -1))
    }

    // ── Chamada recebida com o app fechado: cartão por cima da tela ─────────
    private var peek: FrameLayout? = null
    /** Cartão compacto com "Atender/Recusar" que não bloqueia o resto da tela.
     *  Toque no avatar/nome abre o app na tela de chamada. */
    fun showPeek(a: Activity) {
        // Removes any earlier card first, so at most one is ever shown.
        hidePeek()
        // Sem banners e sem toque para este chamador, não mostra nada.
        if (!HypePhoneSettings.banners() && !HypePhoneSettings.ringFor(HypePhoneCalls.peer)) return
        val peer = HypePhoneCalls.peer; val name = callerName(peer)
        // O holder ocupa a tela toda mas não consome toques; só a caixa consome.
        val holder = FrameLayout(a)
        // The holder is not clickable, so touches outside the box reach the views underneath.
        val box = FrameLayout(a).apply { isClickable = true }
        // Conteúdo num FrameLayout interno, ajustado depois por `HypePhone.fitText`.
        val scr = FrameLayout(a)
        box.addView(scr, FrameLayout.LayoutParams(-1, -2))
        val card = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            background = HypePhone.rbg(0xFF2A2C31.toInt(), dp(18f).toFloat())
            setPadding(dp(12f), dp(10f), dp(12f), dp(12f))
        }
        val top = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        top.addView(bigAvatar(a, name, dp(40f)), LinearLayout.LayoutParams(dp(40f), dp(40f)))
        val tc = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(10f), 0, 0, 0) }
        tc.addView(makeLabel(a, name, 13.5f, Color.WHITE, true).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END })
        tc.addView(makeLabel(a, "Chamada de voz recebida", 10.5f, 0xFFB8BCC4.toInt()))
        // Largura 0 + weight: o texto ocupa o resto da linha ao lado do avatar.
        top.addView(tc, LinearLayout.LayoutParams(0, -2, 1f))
        card.addView(top)
        // Ações em pílulas com ícone e texto: Recusar vermelho, Atender verde.
        val acts = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL }
        // Local builder for the two pills: a phone icon at the given rotation, a bold label and
        // the click action.
        fun showPeekPill(lbl: String, color: Int, rot: Float, onClick: () -> Unit): LinearLayout =
            LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER
                background = HypePhone.rbg(color, 999f); setPadding(0, dp(9f), 0, dp(9f))
                addView(HypePhoneIcons.Icon(a, "phone", 0xFFFFFFFF.toInt()).also { it.rotation = rot },
                    LinearLayout.LayoutParams(dp(16f), dp(16f)))
                addView(makeLabel(a, "  $lbl", 12f, Color.WHITE, true))
                setOnClickListener { onClick() }
            }
        // Decline ends the call through HypePhoneCalls.end and removes the card immediately.
        acts.addView(showPeekPill("Recusar", 0xFFE53935.toInt(), 135f) { HypePhoneCalls.end(); hidePeek() },
            LinearLayout.LayoutParams(0, -2, 1f).apply { rightMargin = dp(8f) })
        acts.addView(showPeekPill("Atender", 0xFF2ECC71.toInt(), 0f) {
            // Accept removes the card and opens the app at once, then accepts and shows the call
            // screen 400 ms later.
            hidePeek(); HypePhone.open(a); ui.postDelayed({ HypePhoneCalls.accept(); HypePhone.showCall() }, 400) },
            LinearLayout.LayoutParams(0, -2, 1f))
        card.addView(acts, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(12f) })
        scr.addView(card, FrameLayout.LayoutParams(-1, -2))
        // Elevation is in pixels from dp(6).
        card.elevation = dp(6f).toFloat()
        // Toque no avatar/nome abre o app e expande a chamada.
        top.setOnClickListener { hidePeek(); HypePhone.open(a); ui.postDelayed({ HypePhone.showCall() }, 300) }
        // Cartão no canto inferior direito.
        holder.addView(box, FrameLayout.LayoutParams(HypePhone.sw, -2, Gravity.BOTTOM or Gravity.END)
            .apply { rightMargin = dp(10f); bottomMargin = dp(12f) })
        // Added as a full-size layer over the activity's content. The card is HypePhone.sw wide,
        // anchored at the bottom end with margins.
        a.addContentView(holder, ViewGroup.LayoutParams(-1, -1))
        // Text fitting runs after the views are in the hierarchy.
        HypePhone.fitText(scr)
        // Entrada deslizando de baixo.
        box.translationY = dp(120f).toFloat(); box.animate().translationY(0f).setDuration(260L).start()
        // Stored last; hidePeek later removes this holder from whatever parent it was added to.
        peek = holder
    }

    /**
     * Clears the field before removing, so repeated calls do nothing. A holder without a parent is
     * simply forgotten.
     */
    fun hidePeek() { val h = peek ?: return; peek = null; (h.parent as? ViewGroup)?.removeView(h) }

    // Cápsula no topo com "nome · tempo" enquanto a chamada segue com a janela
    // recolhida; o toque reabre a tela de chamada.
    fun showOngoing(a: Activity) {
        // If a chip is already showing, its tick is restarted so the text refreshes right away,
        // and no second chip is added.
        if (ongoing != null) { ui.removeCallbacks(ongoingTick); ui.post(ongoingTick); return }
        val holder = FrameLayout(a)
        val chip = LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            background = HypePhone.rbg(0xF22ECC71.toInt(), 999f)
            setPadding(dp(14f), dp(7f), dp(16f), dp(7f)); isClickable = true
            // Tapping removes the chip, opens the app and shows the call screen 300 ms later.
            setOnClickListener {
                hideOngoing()
                HypePhone.open(a); ui.postDelayed({ HypePhone.showCall() }, 300)
            }
        }
        chip.addView(HypePhoneIcons.Icon(a, "phone", 0xFFFFFFFF.toInt()),
            LinearLayout.LayoutParams(dp(15f), dp(15f)))
        val txt = makeLabel(a, "", 12f, Color.WHITE, true).apply { setPadding(dp(8f), 0, 0, 0) }
        // Set before the first tick is posted, because ongoingTick returns at once when this field
        // is null.
        chip.addView(txt); ongoingText = txt
        holder.addView(chip, FrameLayout.LayoutParams(-2, -2, Gravity.CENTER_HORIZONTAL or Gravity.TOP)
            .apply { topMargin = dp(10f) })
        a.addContentView(holder, ViewGroup.LayoutParams(-1, -1))
        ongoing = holder
        // The first tick fills the text on the next pass of the main loop and then repeats every
        // second while the call stays active.
        ui.post(ongoingTick)
    }
    fun hideOngoing() {
        // Cancels the tick even when no chip exists, so callers can invoke this unconditionally.
        ui.removeCallbacks(ongoingTick)
        val v = ongoing ?: return
        ongoing = null; ongoingText = null
        (v.parent as? ViewGroup)?.removeView(v)
    }
}
