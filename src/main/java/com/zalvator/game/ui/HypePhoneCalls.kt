/*
 * Keeps the local phone-call state in step with the server and drives the call's audio and video.
 * A main-thread tick polls the "call" endpoint every 2.5 s and hands each reply to update, which
 * copies the session fields, refuses unwanted incoming calls, starts or stops media, and on state
 * transitions records history and toggles ringing, notifications and overlays. User actions (call,
 * accept, add, video, end) send ops through the same endpoint, while requestEpoch and changing
 * make sure only the newest action's reply moves the state machine and that polls are skipped
 * meanwhile. Audio runs either through HypePhoneRtcNative or through two relay threads exchanging
 * PCM over HTTP, and video through capture and polling threads; each is tied to a generation
 * counter that the stop methods bump.
 */
package com.zalvator.game.ui

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy

import com.zalvator.launcher.api.HypeMulticharsSession
import com.zalvator.launcher.auth.HypeGoogleAuth
import com.zalvator.launcher.util.logging.Log
import com.rockstargames.oswrapper.GameActivityBase

import org.json.JSONObject

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Chamadas: polling de estado, ligar/atender/encerrar e áudio full-duplex
 * via relay HTTP (ou RTC nativo quando habilitado).
 * Áudio: microfone 8 kHz PCM16 mono, AEC nativo quando disponível.
 */
internal object HypePhoneCalls {

    /**
     * Byte ceiling for one relayed video frame: videoHttp throws on larger downloads, and
     * encodeRelayFrame keeps uploads 2,000 bytes below it (62,000).
     */
    private const val RELAY_MAX = 64_000

    /**
     * Set by resume and cleared at the end of pause; every action returns early while it is null,
     * so nothing is sent while paused.
     */
    private var activity: Activity? = null
    private val ui = Handler(Looper.getMainLooper())
    /**
     * True between resume and pause; the tick stops rescheduling itself once it turns false.
     */
    private var polling = false
    /**
     * True while a poll request is outstanding, so a tick never starts a second poll on top of the
     * first.
     */
    private var inFlight = false
    /**
     * True while a start, accept or end request awaits its reply; polls are skipped meanwhile so
     * an older server view cannot overwrite the action's local result.
     */
    private var changing = false

    // Sessão (cópia da última resposta do servidor).
    private var id = ""
    /**
     * Written only by update and end; the rest of the file branches on these four strings.
     */
    var state = "idle"; private set // idle/calling/incoming/active
    var peer = ""; private set
    /** Participantes RTC: (conta, versão, nome). */
    private var rtcMembers: List<Triple<Int, Int, String>> = emptyList()
    /**
     * Taken from each server reply; turning it on makes update call startVideo.
     */
    var video = false; private set
    var rtcEnabled = false; private set
    /**
     * Set when native RTC fails during the current call so later polls stay on relay audio; end
     * resets it so the next call tries RTC again.
     */
    private var rtcFallback = false
    val usingRtc get() = rtcEnabled && !rtcFallback
    var joined: List<String> = emptyList(); private set
    var members: List<String> = emptyList(); private set
    /**
     * Volatile because micLoop reads it on its own thread to silence outgoing chunks; the setter
     * also forwards the value to the native RTC path.
     */
    @Volatile var muted = false
        set(value) { field = value; if (usingRtc) HypePhoneRtcNative.setMuted(value) }
    var speaker = true; private set
    /**
     * Wall-clock millis of entering "active", 0 otherwise; callSeconds measures from it.
     */
    var activeSince = 0L; private set
    /**
     * Set when the state enters "calling" and cleared on "incoming"; chooses "out" or "in" for the
     * history entry when an active call ends.
     */
    private var outgoing = false
    /**
     * Example: activeSince 125 s ago gives 125 / 60 = 2 and 125 % 60 = 5, so "2:05".
     */
    fun elapsedText(): String {
        val s = callSeconds()
        return "%d:%02d".format(s / 60, s % 60)
    }

    /**
     * Clamped to 0..86400, so a backward clock jump yields 0 and the count never exceeds one day.
     */
    private fun callSeconds(): Int =
        if (activeSince > 0) {
            ((System.currentTimeMillis() - activeSince) / 1000).toInt().coerceIn(0, 86400)
        } else 0

    /** telefone → accountId (via mapa devolvido pelo servidor). */
    private fun accOf(phone: String): Int {
        // Scans the server map for the value equal to phone and returns its key as an Int; a
        // non-numeric key gives 0.
        for (k in numbers.keys()) if (numbers.optString(k) == phone) return k.toIntOrNull() ?: 0
        // Fallback for seven-character numbers starting with "55": the last five digits are the
        // id, e.g. "5500123" gives 123. The result 0 means unknown and the video poller skips it.
        if (phone.length == 7 && phone.startsWith("55")) return phone.substring(2).toIntOrNull() ?: 0
        return 0
    }

    /** accountId → telefone (mapa do servidor, fallback legado). */
    internal fun phoneOf(acc: Int): String =
        numbers.optString(acc.toString()).ifEmpty { HypePhone.phoneOf(acc) }
    /**
     * Replaced as a whole whenever a poll reply carries "numbers"; empty until the first such
     * reply, so lookups fall back to HypePhone.phoneOf.
     */
    private var numbers = JSONObject()

    /**
     * Call id whose audio (relay or RTC) is running, empty when none; update compares it with id
     * so audio starts only once per call.
     */
    private var audioId = ""
    /**
     * Bumped by stopAudio; each audio thread captures the value at start and leaves its loop once
     * it changes.
     */
    private val generation = AtomicInteger()
    private var recorder: AudioRecord? = null
    private var track: AudioTrack? = null
    private var echo: AcousticEchoCanceler? = null
    private var manager: AudioManager? = null
    /**
     * Written on the main thread by the capture callback; frames is written by the video polling
     * thread, and onFrame is always invoked on the main thread.
     */
    @Volatile var selfFrame: Bitmap? = null; private set
    val frames = ConcurrentHashMap<String, Bitmap>() // telefone → última imagem
    /**
     * Call id whose video is running; empty means none, which update uses to decide when to stop.
     */
    private var videoId = ""
    /**
     * Bumped by startVideo and stopVideo; capture, sender and polling work check it and stop once
     * it moves on.
     */
    private val videoGen = AtomicInteger()
    /**
     * Token shared between the polling thread and the sender thread; cleared by stopVideo.
     */
    @Volatile private var videoToken: String? = null
    /**
     * A single thread, so at most one frame upload runs at a time; sendBusy drops new frames
     * instead of queuing them.
     */
    private val sender = Executors.newSingleThreadExecutor()
    var onFrame: (() -> Unit)? = null

    /**
     * Only flips the flag and reroutes output; startPhone receives the current value whenever call
     * audio begins.
     */
    fun toggleSpeaker() {
        speaker = !speaker
        HypeCommunicationAudio.setPhoneSpeaker(speaker)
    }

    /**
     * warmUp runs on every resume, even when polling is already on; the first poll comes 3 s
     * later.
     */
    fun resume(a: Activity) {
        activity = a
        HypePhoneRtcNative.warmUp(a)
        if (polling) return
        changing = false // reset herdado de um pause entre início e fim da mudança
        polling = true
        ui.postDelayed(tick, 3000L)
    }

    /**
     * Stops voicemail and polling, then ends any call; activity is cleared last because end needs
     * it to send the end op and record history.
     */
    fun pause() {
        HypePhoneVoicemail.stop()
        polling = false
        // Cleared so the next resume can poll even if the outstanding reply never arrives.
        inFlight = false
        ui.removeCallbacks(tick)
        end() // sair do app desliga a chamada
        activity = null
    }

    /**
     * Reschedules itself every 2.5 s regardless of outcome, but skips the request while a poll or
     * an action is pending. A reply is applied only if no action started since (same epoch) and
     * polling is still on.
     */
    private val tick = object : Runnable {
        override fun run() {
            if (!polling) return
            val a = activity ?: return
            if (!inFlight && !changing) {
                inFlight = true
                val ep = requestEpoch
                HypePhoneApi.request(a, "call") { res, _ ->
                    inFlight = false
                    if (ep == requestEpoch && polling && res != null) update(res)
                }
            }
            ui.postDelayed(this, 2500L)
        }
    }

    /** Epoch: requests de mudanças anteriores ficam obsoletos e não podem
     *  destravar a máquina de estados depois de um desligar+ligar rápido. */
    private var requestEpoch = 0

    private fun update(r: JSONObject) {
        val old = state
        // A reply without "state" counts as "idle".
        val next = r.optString("state", "idle")
        val nums = r.optJSONObject("numbers")
        if (nums != null) numbers = nums
        HypePhoneVoicemail.onCallPoll(r)
        // Resolved before the filter below so the blocked-list check compares phone numbers.
        val incomingPeer = if (r.optInt("peer") > 0) phoneOf(r.optInt("peer")) else ""
        // Incoming calls are refused when the inventory reports no phone (exactly false, null does
        // not count), airplane mode is on, or the caller is blocked: the call is ended on the
        // server and local state is left untouched, so nothing rings.
        if (next == "incoming" && (
                HypeInventory.hasPhone == false ||
                    HypePhoneSettings.airplane() ||
                    HypePhone.blocked.contains(incomingPeer))
        ) {
            val a = activity
            val incomingId = r.optString("id", "")
            if (a != null && incomingId.isNotEmpty()) {
                HypePhoneApi.request(a, "call", JSONObject().put("op", "end").put("id", incomingId)) { _, _ -> }
            }
            return
        }
        // From here the reply overwrites the session copy.
        id = r.optString("id", ""); state = next
        peer = if (r.optInt("peer") > 0) phoneOf(r.optInt("peer")) else ""
        val wasVideo = video
        val oldJoinedSize = joined.size
        video = r.optBoolean("video", false)
        rtcEnabled = r.optBoolean("rtcEnabled", false)
        val rtcRaw = r.optJSONArray("rtc")
        // Each "rtc" entry becomes (owner account, version, display name); elements that are not
        // objects are dropped.
        val newRtc = rtcRaw?.let { a ->
            (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map {
                val acc = it.optInt("owner")
                Triple(acc, it.optInt("ver"), HypePhoneRing.callerName(phoneOf(acc)))
            }
        } ?: emptyList()
        rtcMembers = newRtc
        val j = r.optJSONArray("joined")
        joined = if (j != null) (0 until j.length()).map { phoneOf(j.optInt(it)) } else emptyList()
        val m = r.optJSONArray("members")
        members = if (m != null) (0 until m.length()).map { phoneOf(m.optInt(it)) } else emptyList()

        // Vídeo ativo: aciona câmera do jogo + relay.
        if (next == "active" && video && videoId != id) startVideo()
        if ((next != "active" || !video) && videoId.isNotEmpty()) stopVideo()
        // Same state but video or participant count changed: the dialer is reopened so it redraws.
        if (next == old && (video != wasVideo || joined.size != oldJoinedSize)) {
            if (HypePhoneApps.currentApp == "discador") HypePhone.reopenApp()
        }

        // lastPeer keeps the last non-empty peer, so history and notifications written after the
        // call ends (when peer is already empty) still name the other party.
        if (peer.isNotEmpty()) {
            lastPeer = peer
        }

        // Áudio: segue o estado ativo e se reergue após reconexão.
        if (next == "active" && old != "active") activeSince = System.currentTimeMillis()
        // Audio starts once per call id, through native RTC unless it is disabled or has fallen
        // back.
        if (next == "active" && audioId != id) {
            if (usingRtc) startRtc() else startAudio()
            if (state != next) return
        }
        // On later polls of an RTC call, start is repeated and the member list resynced, so joins
        // and leaves reach the native layer.
        if (next == "active" && usingRtc && audioId == id) {
            activity?.let { HypePhoneRtcNative.start(it, id, video) }
            HypePhoneRtcNative.sync(rtcMembers)
        }
        if (next != "active" && audioId.isNotEmpty()) stopAudio()

        // Runs only on a state change. Example incoming→idle: records "missed", posts the
        // missed-call note, stops the ringtone and hides the peek overlay.
        if (next != old) {
            val a = activity
            // Histórico local (missed/out/in).
            if (a != null) {
                if (old == "incoming" && next != "active") {
                    HypePhoneDialer.record(a, lastPeer, "missed", 0)
                }
                if (old == "active" && next != "active") {
                    HypePhoneDialer.record(a, lastPeer, if (outgoing) "out" else "in", callSeconds())
                }
                // A calling→idle change is logged as "out" with 0 s, and when this side placed the
                // call a voicemail is offered.
                if (old == "calling" && next == "idle") {
                    HypePhoneDialer.record(a, lastPeer, "out", 0)
                }
                if (old == "calling" && next == "idle" && outgoing) {
                    HypePhoneVoicemail.offer(a, lastPeer, "não atendeu")
                }
            }
            if (next == "incoming") {
                HypePhoneNotify.callNote(HypePhoneRing.callerName(peer), false)
            }
            if (old == "incoming" && next != "active") {
                HypePhoneNotify.callNote(HypePhoneRing.callerName(lastPeer), true)
            }
            if (next == "calling") outgoing = true
            if (next == "incoming") outgoing = false
            if (next == "active") activeSince = System.currentTimeMillis()
            // The own ringtone plays only while "incoming"; every other state stops it.
            if (next == "incoming") activity?.let { HypePhoneRing.startOwn(it) } else HypePhoneRing.stopOwn()
            if (next == "calling") HypePhoneRing.startRingback() else HypePhoneRing.stopRingback()
            if (next == "incoming") {
                val a = activity
                // The call screen appears inside the phone when it is open, otherwise as a peek
                // overlay.
                if (a != null) if (HypePhone.isOpen()) HypePhone.showCall() else HypePhoneRing.showPeek(a)
            } else {
                HypePhoneRing.hidePeek()
                if (HypePhoneApps.currentApp == "discador") HypePhone.reopenApp()
            }
            // The ongoing-call overlay is shown only while the phone itself is closed.
            if (next == "active" && !HypePhone.isOpen()) activity?.let { HypePhoneRing.showOngoing(it) }
            if (next != "active") HypePhoneRing.hideOngoing()
            if (next == "idle" && old != "idle") {
                HypePhone.appToast("Ligação encerrada")
            }
        }
    }

    private var lastPeer = ""

    /** Inicia uma ligação, opcionalmente com vídeo. */
    @JvmOverloads
    fun call(number: String, withVideo: Boolean = false) {
        // Checks run in order: microphone permission, the number "190", format, airplane mode,
        // block list; only then is a start sent.
        val a = activity ?: return
        if (a.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // Asks for the permission and returns; the user has to tap again once it is granted.
            a.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 746)
            HypePhone.appToast("Permita o microfone e toque em Ligar novamente")
            return
        }
        // A trimmed "190" opens the app with that id instead of placing a call.
        if (number.trim() == "190") {
            HypePhone.launchApp("190")
            return
        }
        if (!HypePhone.validPhone(number)) {
            HypePhone.appToast("Informe um número de 9 dígitos")
            return
        }
        if (HypePhoneSettings.blockedByAirplane()) return
        if (HypePhone.blocked.contains(number)) {
            HypePhone.appToast("Desbloqueie o contato para ligar")
            return
        }
        // Set before the busy check below, so it is updated even when the start is refused.
        lastPeer = number
        // Only from "idle" and never while another action is pending.
        if (changing || state != "idle") return
        changing = true
        // The new epoch makes replies to older requests stale; changing stays on until this reply
        // returns.
        requestEpoch++
        val ep = requestEpoch
        HypePhoneApi.request(a, "call",
            JSONObject().put("op", "start").put("phone", number).put("video", withVideo)) { r, e ->
            // Se desligou/ligou de novo enquanto isto voava, esta resposta tá obsoleta.
            if (ep != requestEpoch) {
                // A stale reply that still created a call is ended right away so no call is left
                // open; changing is left as the newer action set it.
                r?.optString("id", "")?.takeIf { it.isNotEmpty() }?.let { staleId ->
                    HypePhoneApi.request(a, "call",
                        JSONObject().put("op", "end").put("id", staleId)) { _, _ -> }
                }
                return@request
            }
            changing = false
            if (r != null) update(r)
            else {
                HypePhone.appToast(e ?: "Não foi possível ligar")
                // Error texts containing "ocupado" or "fora de área" offer voicemail with the
                // matching reason, e.g. "número ocupado" gives "ocupado".
                if (e != null && (e.contains("ocupado") || e.contains("fora de área"))) {
                    HypePhoneVoicemail.offer(a, number, if (!e.contains("ocupado")) "fora de área" else "ocupado")
                }
            }
        }
    }

    /**
     * Refused during a phone repair or without microphone permission, and only valid from
     * "incoming"; the reply is ignored if end or another action bumped the epoch meanwhile.
     */
    fun accept() {
        val a = activity ?: return
        if (HypeActionProgress.isRepairPhoneBlocked(a)) {
            HypePhone.appToast("Aguarde o reparo terminar para atender.")
            return
        }
        if (a.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            a.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 746)
            HypePhone.appToast("Permita o microfone e toque em Atender novamente")
            return
        }
        if (changing || state != "incoming") return
        changing = true
        requestEpoch++
        val ep = requestEpoch
        HypePhoneApi.request(a, "call", JSONObject().put("op", "accept").put("id", id)) { r, e ->
            if (ep != requestEpoch) return@request
            changing = false
            if (r != null) update(r) else HypePhone.appToast(e ?: "Ligação indisponível")
        }
    }

    /** Adiciona um participante à chamada ativa. */
    fun addParticipant(number: String) {
        // Unlike call and accept this takes no lock; a reply is dropped if end or another action
        // bumped the epoch meanwhile, else it is applied directly to the session.
        val a = activity ?: return
        if (state != "active" || id.isEmpty()) return
        // appToast is returned as the Unit result, so an invalid number stops here after the
        // toast.
        if (!HypePhone.validPhone(number)) return HypePhone.appToast("Número inválido")
        val ep = requestEpoch
        HypePhoneApi.request(a, "call", JSONObject().put("op", "add").put("id", id).put("phone", number)) { r, e ->
            if (ep != requestEpoch) return@request
            if (r != null) { update(r); HypePhone.appToast("Chamando ${HypePhoneRing.callerName(number)}…") }
            else HypePhone.appToast(e ?: "Não foi possível adicionar")
        }
    }

    fun enableVideo() {
        val a = activity ?: return
        if (state != "active" || id.isEmpty() || video) return
        // Only asks the server; the reply's video flag makes update start the video path.
        HypePhoneApi.request(a, "call", JSONObject().put("op", "video").put("id", id)) { r, e ->
            if (r != null) update(r) else HypePhone.appToast(e ?: "Vídeo indisponível")
        }
    }

    /** Desliga; com o telefone aberto, reabre o Discador se ele estiver em uso
     * ou volta à tela inicial. */
    fun hangUp() {
        // Ends first, then picks the screen: the dialer reopens if it is the current app,
        // otherwise the phone goes home.
        end()
        if (HypePhone.isOpen()) {
            if (HypePhoneApps.currentApp == "discador") HypePhone.reopenApp()
            else HypePhone.goHome()
        }
    }

    /**
     * Resets local state immediately and confirms with the server asynchronously.
     */
    fun end() {
        requestEpoch++ // invalida qualquer request de accept/start ainda voando
        val ep = requestEpoch
        val a = activity
        val endId = id
        // Trava a máquina até o servidor confirmar o fim da ligação.
        changing = (a != null && endId.isNotEmpty())
        if (a != null) {
            // History is recorded here because state is reset to "idle" below, so the next poll
            // sees idle→idle and update writes no second entry.
            if (state == "incoming") HypePhoneDialer.record(a, lastPeer, "missed", 0)
            else if (state == "active") {
                HypePhoneDialer.record(a, lastPeer, if (outgoing) "out" else "in", callSeconds())
            } else if (state == "calling") {
                HypePhoneDialer.record(a, lastPeer, "out", 0)
            }
        }
        // stopAudio also stops the native RTC session.
        stopAudio()
        stopVideo()
        state = "idle"; id = ""; peer = ""; video = false; joined = emptyList(); members = emptyList(); activeSince = 0
        rtcFallback = false
        HypePhoneRing.stopOwn()
        HypePhoneRing.stopRingback()
        HypePhoneRing.hidePeek()
        if (a != null && endId.isNotEmpty()) HypePhoneApi.request(a, "call", JSONObject().put("op", "end").put("id", endId)) { _, _ ->
            if (ep == requestEpoch) changing = false
        }
        if (HypePhoneApps.currentApp == "discador") HypePhone.reopenApp()
    }

    /**
     * call is captured so the failure callback ignores reports from an earlier call.
     */
    private fun startRtc() {
        val a = activity ?: return
        val call = id
        if (a.checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // Without microphone permission the call is ended instead of running without audio.
            HypePhone.appToast("Microfone sem permissão"); end(); return
        }
        // stopAudio bumps the generation first; audioId then marks this call so update does not
        // restart audio on every poll.
        stopAudio(); HypePhoneApps.stopMusic(); audioId = id; muted = false
        try {
            // A failure to set up the phone audio route is ignored and RTC starts anyway.
            manager = HypeCommunicationAudio.startPhone(a, speaker)
        } catch (_: Exception) {}
        runCatching { PhoneBridge.nativeSetCallActive(true) }
        // On native failure for the current call the call switches to relay audio; video restarts
        // too, since startVideo skips its capture and relay threads in RTC mode. With rtcFallback
        // set, later polls keep using relay.
        HypePhoneRtcNative.onFail = { msg ->
            Log.w("HypeRtc", "falhou: $msg")
            if (state == "active" && id == call && usingRtc) {
                rtcFallback = true
                HypePhoneRtcNative.stop()
                audioId = ""
                startAudio()
                if (video) { videoId = ""; startVideo() }
            }
        }
        HypePhoneRtcNative.onTracks = {
            HypePhoneRing.refreshVideoTracks()
        }
        // When the native side reports a call ready, members are resynced, but only if it is the
        // current active RTC call.
        HypePhoneRtcNative.onReady = { ready ->
            if (state == "active" && id == ready && usingRtc) {
                HypePhoneRtcNative.sync(rtcMembers)
            }
        }
        HypePhoneRtcNative.start(a, id, video)
        HypePhoneRtcNative.sync(rtcMembers)
    }

    /**
     * Needs the activity and microphone permission; any setup failure toasts and ends the call.
     */
    private fun startAudio() {
        val a = activity ?: return
        if (a.checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            HypePhone.appToast("Microfone sem permissão"); end(); return
        }
        stopAudio()
        // Chamadas interrompem a música.
        HypePhoneApps.stopMusic()
        val call = id; audioId = call; muted = false
        // Read after stopAudio bumped the counter, so both threads share the new generation and
        // the next stopAudio ends them.
        val gen = generation.get()
        try {
            manager = HypeCommunicationAudio.startPhone(a, speaker)
            // The buffer is at least 16,000 bytes, one second of 8 kHz 16-bit mono (8000 × 2).
            val inMin = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            val rec = AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 8000,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, inMin.coerceAtLeast(16000))
            recorder = rec
            // An uninitialized recorder throws into the catch below, which ends the call.
            check(rec.state == AudioRecord.STATE_INITIALIZED)
            // Echo cancellation is tied to the recorder's session when the device offers it;
            // create may return null.
            if (AcousticEchoCanceler.isAvailable()) {
                echo = AcousticEchoCanceler.create(rec.audioSessionId)?.apply { enabled = true }
            }
            val attrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()
            val fmt = AudioFormat.Builder().setSampleRate(8000)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build()
            // 32,000 bytes holds two seconds of 8 kHz 16-bit mono playback.
            val out = AudioTrack.Builder().setAudioAttributes(attrs).setAudioFormat(fmt)
                .setBufferSizeInBytes(32000).setTransferMode(AudioTrack.MODE_STREAM).build()
            track = out
            rec.startRecording(); out.play()
            runCatching { PhoneBridge.nativeSetCallActive(true) }
            Thread({ micLoop(a, rec, call, gen) }, "HypePhoneMic").start()
            Thread({ playLoop(a, call, out, gen) }, "HypePhoneAudio").start()
        } catch (_: Exception) {
            HypePhone.appToast("Não foi possível iniciar o áudio"); end()
        }
    }

    private fun audioActive(gen: Int) = generation.get() == gen

    /**
     * Posts to the main thread and does nothing if the generation has since changed, so only a
     * failure of the current audio ends the call.
     */
    private fun audioFailed(gen: Int) {
        ui.post {
            if (!audioActive(gen)) return@post
            HypePhone.appToast("A ligação perdeu a conexão")
            end()
        }
    }

    private fun micLoop(a: Activity, rec: AudioRecord, call: String, gen: Int) {
        try {
            // One token serves the whole call; failing to get it counts as an audio failure.
            val token = HypeGoogleAuth.getFreshIdToken(a.applicationContext)
                ?: throw IllegalStateException("Auth")
            // 4,000 bytes = 2,000 samples = 250 ms at 8 kHz.
            val buf = ByteArray(4000) // 250 ms, 8 kHz, mono, 16-bit
            var seq = 0L
            while (audioActive(gen)) {
                val n = rec.read(buf, 0, buf.size, AudioRecord.READ_BLOCKING)
                // A read of zero or an error code leaves the loop without calling audioFailed.
                if (n <= 0) break
                // Muted chunks are sent as zeros of the same length, so seq keeps counting and the
                // stream stays continuous.
                val bytes = buf.copyOf(n).also { if (muted) it.fill(0) }
                audioHttp("call/audio?id=$call&seq=$seq", token, bytes)
                seq++
            }
        } catch (_: Exception) { audioFailed(gen) }
    }

    /**
     * Polls the relay with GET and plays whatever PCM comes back; an empty reply is skipped. The
     * 100 ms pause plus request time sets the polling rate.
     */
    private fun playLoop(a: Activity, call: String, out: AudioTrack, gen: Int) {
        try {
            val token = HypeGoogleAuth.getFreshIdToken(a.applicationContext)
                ?: throw IllegalStateException("Auth")
            while (audioActive(gen)) {
                val pcm = audioHttp("call/audio?id=$call", token, null)
                if (pcm.isNotEmpty() && audioActive(gen)) out.write(pcm, 0, pcm.size)
                Thread.sleep(100L)
            }
        } catch (_: Exception) { audioFailed(gen) }
    }

    /**
     * POSTs body when given, otherwise GETs. Any status other than 200, or a reply above 32,000
     * bytes, throws, which the calling loop turns into audioFailed.
     */
    private fun audioHttp(path: String, token: String, body: ByteArray?): ByteArray {
        val conn = URL("https://game-server.example/api/phone/$path")
            .openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 5000; conn.readTimeout = 5000; conn.instanceFollowRedirects = false
            conn.setRequestProperty("X-Google-Id-Token", token)
            // The character header is added only when a character UUID is set.
            val uuid = HypeMulticharsSession.characterUuid()
            if (uuid.isNotEmpty()) conn.setRequestProperty("X-Character-UUID", uuid)
            if (body != null) {
                conn.requestMethod = "POST"; conn.doOutput = true
                conn.setFixedLengthStreamingMode(body.size)
                conn.setRequestProperty("Content-Type", "application/octet-stream")
                conn.outputStream.use { it.write(body) }
            }
            check(conn.responseCode == 200)
            return conn.inputStream.use { stream ->
                val buffer = ByteArrayOutputStream()
                val chunk = ByteArray(4096)
                while (true) {
                    val n = stream.read(chunk)
                    if (n < 0) break
                    buffer.write(chunk, 0, n)
                    check(buffer.size() <= 32000)
                }
                buffer.toByteArray()
            }
        } finally { conn.disconnect() }
    }

    // === VÍDEO ===
    // Fluxo de frames: 2 fps via PixelCopy → JPEG → relay.

    private fun startVideo() {
        // stopVideo runs first and bumps videoGen, then the new generation is captured for every
        // task started below. The native bridge receives 2 here and 0 in stopVideo.
        val a = activity ?: return
        stopVideo()
        val call = id
        videoId = call
        val gen = videoGen.incrementAndGet()
        runCatching { PhoneBridge.nativeSetPhoneCamera(2) }
        // In RTC mode the native layer carries video, so only videoId and the native call are set.
        if (usingRtc) return
        val gv = (a as? GameActivityBase)?.view
        val bmpW = 480; val bmpH = 640
        // One reusable 480×640 target; PixelCopy scales the cropped region into it.
        val shot = Bitmap.createBitmap(bmpW, bmpH, Bitmap.Config.ARGB_8888)
        // Main-thread flag that skips a capture while the previous PixelCopy is still pending.
        var busy = false
        val sendBusy = AtomicBoolean(false)
        // Captura do jogo no main a cada 500 ms, envio em thread.
        val capture = object : Runnable {
            override fun run() {
                if (!isVideoActive(gen)) return
                if (gv != null && !busy && gv.width > 0) {
                    // Recorte central 3:4 com 90% da altura.
                    val srcH = (gv.height * 0.90f).toInt()
                    val srcW = (srcH * 0.75f).toInt()
                    val x = (gv.width - srcW) / 2
                    val y = (gv.height - srcH) / 2
                    busy = true
                    try {
                        PixelCopy.request(gv, Rect(x, y, x + srcW, y + srcH), shot, { result ->
                            busy = false
                            if (result != PixelCopy.SUCCESS || !isVideoActive(gen)) return@request
                            // Copied so the next capture can reuse shot while this frame is shown
                            // and encoded.
                            val frame = shot.copy(Bitmap.Config.ARGB_8888, false)
                            selfFrame = frame
                            onFrame?.invoke()
                            // While an upload is running, the frame is still shown locally but not
                            // sent.
                            if (sendBusy.compareAndSet(false, true)) {
                                sender.execute {
                                    try {
                                        if (!isVideoActive(gen)) return@execute
                                        val jpeg = encodeRelayFrame(frame)
                                        if (jpeg.isEmpty()) return@execute
                                        if (!isVideoActive(gen)) return@execute
                                        // Uses the token cached by the polling thread or fetches
                                        // one on this thread; if neither works this frame is
                                        // skipped.
                                        val send = videoToken ?: (runCatching {
                                            HypeGoogleAuth.getFreshIdToken(a.applicationContext)
                                        }.getOrNull()?.also { videoToken = it }) ?: return@execute
                                        runCatching { videoHttp("call/video?id=$call", send, jpeg) }
                                    } finally {
                                        sendBusy.set(false)
                                    }
                                }
                            }
                        }, ui)
                    } catch (_: Exception) { busy = false }
                }
                // Rescheduled every 500 ms, about 2 fps, until the generation changes.
                ui.postDelayed(this, 500)
            }
        }
        ui.post(capture)
        // GET dos outros frames em polling.
        Thread({
            try {
                val token = HypeGoogleAuth.getFreshIdToken(a.applicationContext)
                    ?: throw IllegalStateException("Auth")
                if (isVideoActive(gen)) videoToken = token
                while (isVideoActive(gen)) {
                    // Copied so the main thread can replace joined while this loop runs.
                    val targets = joined.toList()
                    if (targets.isEmpty()) { Thread.sleep(500); continue }
                    for (p in targets) {
                        if (!isVideoActive(gen)) break
                        val acc = accOf(p)
                        // Participants whose account cannot be resolved (0) are skipped.
                        if (acc > 0) {
                            val data = runCatching { videoHttp("call/video?id=$call&from=$acc", token, null) }.getOrNull()
                            if (isVideoActive(gen) && data != null && data.isNotEmpty()) {
                                val frame = BitmapFactory.decodeByteArray(data, 0, data.size)
                                if (frame != null && isVideoActive(gen)) {
                                    frames[p] = frame
                                    ui.post { if (isVideoActive(gen)) onFrame?.invoke() }
                                }
                            }
                        }
                        Thread.sleep(500)
                    }
                }
            } catch (_: Exception) {}
        }, "HypePhoneVideo").start()
    }

    private fun isVideoActive(gen: Int): Boolean = videoGen.get() == gen

    /** Codifica o frame no JPEG de maior qualidade que caiba no relay. */
    internal fun encodeRelayFrame(bitmap: Bitmap): ByteArray {
        // Tries the full width, then 320 and 240, each at qualities 70, 55, 40 and 28, and returns
        // the first JPEG of at most 62,000 bytes. Example: a 480×640 frame scaled to 320 wide gets
        // height 640 × 320 / 480 = 426. Returns an empty array if nothing fits, which the sender
        // skips.
        val widths = intArrayOf(bitmap.width, minOf(320, bitmap.width), minOf(240, bitmap.width))
        for (width in widths) {
            val image =
                if (width == bitmap.width) bitmap
                else Bitmap.createScaledBitmap(
                    bitmap,
                    width,
                    (bitmap.height.toLong() * width / bitmap.width).toInt().coerceAtLeast(1),
                    true,
                )
            try {
                for (quality in intArrayOf(70, 55, 40, 28)) {
                    val bytes = ByteArrayOutputStream()
                    if (image.compress(Bitmap.CompressFormat.JPEG, quality, bytes) &&
                        bytes.size() <= RELAY_MAX - 2_000
                    ) return bytes.toByteArray()
                }
            } finally {
                // Only scaled copies are recycled; the caller's bitmap is left intact.
                if (image !== bitmap) image.recycle()
            }
        }
        return ByteArray(0)
    }

    private fun stopVideo() {
        // A no-op when no video runs; bumping the generation stops the capture runnable, the
        // polling thread and pending callbacks.
        if (videoId.isEmpty() && selfFrame == null) return
        videoGen.incrementAndGet()
        videoId = ""
        selfFrame = null
        frames.clear()
        // Cleared so the next video start fetches a fresh token.
        videoToken = null
        runCatching { PhoneBridge.nativeSetPhoneCamera(0) }
    }

    /**
     * POSTs a JPEG when body is given, otherwise GETs a frame. A 204 means no frame and returns
     * empty; other non-200 codes and replies above RELAY_MAX throw.
     */
    private fun videoHttp(path: String, token: String, body: ByteArray?): ByteArray {
        val conn = URL("https://game-server.example/api/phone/$path")
            .openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 5000; conn.readTimeout = 5000; conn.instanceFollowRedirects = false
            conn.setRequestProperty("X-Google-Id-Token", token)
            val uuid = HypeMulticharsSession.characterUuid()
            if (uuid.isNotEmpty()) conn.setRequestProperty("X-Character-UUID", uuid)
            if (body != null) {
                conn.requestMethod = "POST"; conn.doOutput = true
                conn.setFixedLengthStreamingMode(body.size); conn.setRequestProperty("Content-Type", "image/jpeg")
                conn.outputStream.use { it.write(body) }
            }
            val code = conn.responseCode
            if (code == 204) return ByteArray(0)
            check(code == 200)
            return conn.inputStream.use { stream ->
                val buf = ByteArrayOutputStream(); val chunk = ByteArray(4096)
                while (true) { val n = stream.read(chunk); if (n < 0) break
                    buf.write(chunk, 0, n)
                    check(buf.size() <= RELAY_MAX) }
                buf.toByteArray()
            }
        } finally { conn.disconnect() }
    }

    /**
     * Bumps the generation first so the relay threads exit, then stops native RTC and releases
     * recorder, track and echo canceller; null fields are skipped, so repeated calls are harmless.
     */
    private fun stopAudio() {
        generation.incrementAndGet(); audioId = ""
        HypePhoneRtcNative.stop()
        runCatching { recorder?.stop() }; recorder?.release(); recorder = null
        runCatching { track?.stop() }; track?.release(); track = null
        echo?.release(); echo = null
        HypeCommunicationAudio.stopPhone()
        manager = null
        runCatching { PhoneBridge.nativeSetCallActive(false) }
    }
}
