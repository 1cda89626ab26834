/*
 * Runs a WebRTC call session that publishes the local microphone and, optionally, a video feed
 * drawn into a capture Surface, then pulls the other members' tracks one owner at a time through
 * the "call/rtc" request. Factory creation, setup and teardown run in order on one single-thread
 * executor, while signaling results, the pull queue and listener calls are posted to the main
 * looper. A start generation counter drops superseded start requests, and every asynchronous SDP
 * callback checks that the stored connection is still the one it was made for. Callers use warmUp
 * or start, then feed member lists to sync, and finish with stop.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.Surface
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

// WebRTC nativo do celular na chamada com vídeo: publica áudio/vídeo e puxa
// as faixas dos outros membros pela SFU.
object HypePhoneRtcNative {
    const val W = 540
    const val H = 960
    const val FPS = 30
    /**
     * Applied to the video encoding when the transceiver is created, and again in preferirQuadros
     * after the answer is set.
     */
    private const val BITRATE = 2_000_000

    private val ui = Handler(Looper.getMainLooper())
    /**
     * One thread runs ensureFactory, startInternal and stopInternal in submission order, so
     * teardown of one call never overlaps setup of the next.
     */
    private val setupWorker = Executors.newSingleThreadExecutor()

    private var host: Activity? = null
    @Volatile private var factory: PeerConnectionFactory? = null
    @Volatile private var egl: EglBase? = null
    @Volatile private var pc: PeerConnection? = null
    private var helper: SurfaceTextureHelper? = null
    @Volatile private var surface: Surface? = null
    private var source: VideoSource? = null
    private var audio: AudioTrack? = null
    private var audioSource: org.webrtc.AudioSource? = null
    var local: VideoTrack? = null
        private set
    var onTracks: (() -> Unit)? = null
    var onFail: ((String) -> Unit)? = null
    var onReady: ((String) -> Unit)? = null

    /**
     * Incremented by every accepted start and by stop; queued work compares its captured value
     * against it and returns if a newer request exists.
     */
    @Volatile private var startGeneration = 0
    /**
     * Together with queuedVideo, records the latest accepted request so a repeated start with the
     * same arguments is ignored while it waits on the executor; cleared by stop or by a failed
     * start.
     */
    @Volatile private var queuedCall = ""
    @Volatile private var queuedVideo = false
    /**
     * Holds only the most recent request made before the factory exists; warmUp replays it once
     * initialization succeeds.
     */
    private var pendingStart: Triple<Activity, String, Boolean>? = null
    private var setupInProgress = false

    @Volatile var callId = ""
        private set
    @Volatile var video = false
        private set
    /**
     * Gates pulling: proximo does nothing until the publish answer has been applied on the main
     * thread.
     */
    @Volatile private var published = false

    /**
     * A changed version for a user puts that user back on the pull queue.
     */
    private val pulled = HashMap<Int, Int>()         // userId -> streamVersion puxado
    /**
     * Filled from each pull response so onTrack can attribute an incoming video transceiver to its
     * owner by mid.
     */
    private val midOwner = HashMap<String, Int>()    // mid -> dono
    val remote = ConcurrentHashMap<Int, VideoTrack>() // dono -> faixa
    /**
     * FIFO of owners waiting to be pulled; puxando stays true while one pull negotiation is in
     * flight, so renegotiations never overlap.
     */
    private val fila = ArrayList<Int>()
    private var puxando = false

    fun eglContext(): EglBase.Context? = egl?.eglBaseContext
    fun getCaptureSurface(): Surface? = surface
    fun active(): Boolean = pc != null && callId.isNotEmpty()

    /**
     * Always posts, so onFail runs on the main thread whatever thread reported the error.
     */
    private fun fail(msg: String) { ui.post { onFail?.invoke(msg) } }

    /**
     * With no host (after stop), done(null) is called at once and no request is made. Pull and
     * answer pass fatal = false so their errors do not reach onFail.
     */
    private fun api(body: JSONObject, fatal: Boolean = true, done: (JSONObject?) -> Unit) {
        val a = host ?: return done(null)
        ui.post {
            HypePhoneApi.request(a, "call/rtc", body) { r, e ->
                if (r == null && fatal) fail(e ?: "Vídeo indisponível")
                done(r)
            }
        }
    }

    /**
     * Returns early once a factory exists. The EglBase created here is shared by the encoder and
     * decoder factories and by the capture helper.
     */
    private fun ensureFactory(a: Activity) {
        if (factory != null) return
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(a.applicationContext).createInitializationOptions()
        )
        val e = EglBase.create(); egl = e
        val adm = org.webrtc.audio.JavaAudioDeviceModule.builder(a.applicationContext)
            .setUseHardwareAcousticEchoCanceler(true).setUseHardwareNoiseSuppressor(true)
            .createAudioDeviceModule()
        factory = PeerConnectionFactory.builder().setOptions(PeerConnectionFactory.Options())
            .setAudioDeviceModule(adm)
            .setVideoEncoderFactory(org.webrtc.DefaultVideoEncoderFactory(e.eglBaseContext, true, true))
            .setVideoDecoderFactory(org.webrtc.DefaultVideoDecoderFactory(e.eglBaseContext))
            .createPeerConnectionFactory()
    }

    /**
     * setupInProgress blocks a second concurrent initialization; on completion, the pending start
     * is replayed on the main thread only if the factory was created.
     */
    fun warmUp(a: Activity) {
        if (factory != null || setupInProgress) return
        setupInProgress = true
        setupWorker.execute {
            val error = runCatching { ensureFactory(a) }.exceptionOrNull()
            ui.post {
                setupInProgress = false
                if (error != null) fail("WebRTC indisponível")
                // Reads and clears in one step so a pending request is replayed at most once.
                val pending = pendingStart.also { pendingStart = null }
                if (pending != null && factory != null) {
                    start(pending.first, pending.second, pending.third)
                }
            }
        }
    }

    /**
     * Example: calling start("x", true) twice in a row makes the second call return at the queued
     * check, and calling it again once "x" with video is running returns at the first check.
     */
    fun start(a: Activity, id: String, withVideo: Boolean) {
        if (callId == id && video == withVideo && pc != null) return
        if (queuedCall == id && queuedVideo == withVideo) return
        if (factory == null) {
            pendingStart = Triple(a, id, withVideo)
            warmUp(a)
            return
        }
        // The job captures this generation; a later start or stop bumps the counter and the job
        // returns without setting anything up.
        val generation = ++startGeneration
        queuedCall = id
        queuedVideo = withVideo
        setupWorker.execute {
            if (generation != startGeneration) return@execute
            val error = runCatching { startInternal(a, id, withVideo, generation) }.exceptionOrNull()
            if (error != null) {
                // Cleared so the same request can be retried after the failure.
                queuedCall = ""
                fail("WebRTC indisponível")
            }
        }
    }

    /**
     * Always tears down the previous session first, then checks the generation again because a
     * stop may have been issued meanwhile.
     */
    private fun startInternal(a: Activity, id: String, withVideo: Boolean, generation: Int) {
        stopInternal()
        if (generation != startGeneration) return
        host = a; val f = factory ?: return run { queuedCall = ""; fail("WebRTC indisponível") }
        callId = id; video = withVideo

        val cfg = PeerConnection.RTCConfiguration(
            listOf(PeerConnection.IceServer.builder("stun:stun.cloudflare.com:3478").createIceServer())
        )
        cfg.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        // Unified plan with max bundle puts every transceiver on one transport; the mids of these
        // transceivers are what the publish request reports.
        cfg.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
        val connection = f.createPeerConnection(cfg, observer) ?: return run { queuedCall = ""; fail("WebRTC indisponível") }
        val conn = connection
        pc = conn
        published = false

        // Áudio do microfone; vídeo via Surface de captura entregue ao jogo.
        val aSrc = f.createAudioSource(MediaConstraints()); audioSource = aSrc
        val aTrack = f.createAudioTrack("a", aSrc)
        audio = aTrack
        // Audio is send-only; remote media arrives on transceivers added when pull renegotiates.
        val ta = conn.addTransceiver(
            aTrack as org.webrtc.MediaStreamTrack,
            RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_ONLY))
        var tv: RtpTransceiver? = null
        if (withVideo) {
            val src = f.createVideoSource(/* isScreencast = */ false)
            // Adapta a saída para W x H a FPS quadros por segundo.
            src.setIsScreencast(false)
            src.adaptOutputFormat(W, H, FPS)
            val sth = SurfaceTextureHelper.create("HypeCap", e().eglBaseContext).also { it.setTextureSize(W, H) }
            // Frames drawn into the Surface reach the helper's texture and are forwarded to the
            // source's capturer observer; onCapturerStarted(true) marks that capturer as started.
            sth.startListening { frame -> src.capturerObserver.onFrameCaptured(frame) }
            src.capturerObserver.onCapturerStarted(true)
            source = src; helper = sth; surface = Surface(sth.surfaceTexture)
            // Errors from the bridge are ignored so the video track is still created.
            try { PhoneBridge.nativeSetVideoSurface(surface, W, H, FPS) } catch (_: Throwable) {}
            val vTrack = f.createVideoTrack("v", src); local = vTrack
            tv = conn.addTransceiver(vTrack as org.webrtc.MediaStreamTrack,
                RtpTransceiver.RtpTransceiverInit(
                    RtpTransceiver.RtpTransceiverDirection.SEND_ONLY, emptyList(),
                    listOf(org.webrtc.RtpParameters.Encoding(null, true, null).apply {
                        maxBitrateBps = BITRATE
                        maxFramerate = FPS
                    })))
        }
        // Chain: create offer, set it locally, send publish with the offer SDP and track mids, set
        // the returned answer, tune the video sender, then mark published and start pulling. Each
        // step checks pc === conn so callbacks of a torn-down connection stop.
        conn.createOffer(Sdp({ offer ->
            if (offer == null || pc !== conn) return@Sdp
            conn.setLocalDescription(Sdp({ _ ->
                val tracks = JSONArray()
                // Read after setLocalDescription succeeds; a null mid is left out of the track
                // list.
                ta.mid?.let { tracks.put(JSONObject().put("mid", it).put("trackName", "a")) }
                tv?.mid?.let { tracks.put(JSONObject().put("mid", it).put("trackName", "v")) }
                api(JSONObject().put("op", "publish").put("id", id)
                    .put("sdp", offer.description).put("tracks", tracks)) { r ->
                    val sdp = r?.optString("sdp") ?: ""
                    // A missing or empty answer ends the chain here; a null response was already
                    // reported through the fatal path of api.
                    if (sdp.isEmpty() || pc !== conn) return@api
                    conn.setRemoteDescription(Sdp({ _ ->
                        preferirQuadros()
                        ui.post {
                            if (pc === conn) { published = true; proximo() }
                        }
                    }, { m -> fail(m) }), SessionDescription(SessionDescription.Type.ANSWER, sdp))
                }
            }, { m -> fail(m) }), offer)
        }, { m -> fail(m) }), MediaConstraints())
        // Posted right after the offer is requested, so onReady fires before publication
        // completes; skipped if a newer start or stop took over.
        ui.post {
            if (generation == startGeneration && callId == id) { onTracks?.invoke(); onReady?.invoke(id) }
        }
    }

    private val observer = object : PeerConnection.Observer {
        override fun onIceCandidate(c: IceCandidate) {}
        override fun onSignalingChange(s: PeerConnection.SignalingState) {}
        override fun onIceConnectionChange(s: PeerConnection.IceConnectionState) {
            if (s == PeerConnection.IceConnectionState.FAILED) fail("Conexão da chamada falhou")
        }
        override fun onIceConnectionReceivingChange(b: Boolean) {}
        override fun onIceGatheringChange(s: PeerConnection.IceGatheringState) {}
        override fun onIceCandidatesRemoved(c: Array<out IceCandidate>) {}
        override fun onAddStream(s: MediaStream) {}
        override fun onRemoveStream(s: MediaStream) {}
        override fun onAddTrack(r: RtpReceiver?, s: Array<out MediaStream>?) {}
        override fun onDataChannel(d: DataChannel) {}
        override fun onRenegotiationNeeded() {}
        // callId is captured on the callback thread; on the main thread the track is dropped if
        // the call changed or ended or its mid has no known owner, and listeners are notified only
        // when the stored track differs.
        override fun onTrack(t: RtpTransceiver?) {
            val tr = t?.receiver?.track() ?: return
            val expectedCall = callId
            if (tr is VideoTrack) ui.post {
                if (expectedCall.isEmpty() || callId != expectedCall || pc == null) return@post
                val dono = midOwner[t.mid] ?: return@post
                if (remote[dono] !== tr) { remote[dono] = tr; onTracks?.invoke() }
            }
        }
    }

    /**
     * Creates an EglBase lazily if none exists; after ensureFactory one is normally already set.
     */
    private fun e(): EglBase { var it = egl; if (it == null) { it = EglBase.create(); egl = it }; return it }

    // Mantém a taxa de quadros sob pressão (reduz a resolução em vez de descartar
    // quadros) e reaplica os limites de bitrate e fps às codificações de vídeo.
    private fun preferirQuadros() {
        val conn = pc ?: return
        conn.senders.forEach {
            if (it.track()?.kind() == "video") {
                val p = it.parameters ?: return@forEach
                p.degradationPreference =
                    org.webrtc.RtpParameters.DegradationPreference.MAINTAIN_FRAMERATE
                p.encodings.forEach {
                    it.maxBitrateBps = BITRATE
                    it.maxFramerate = FPS
                }
                it.setParameters(p)
            }
        }
    }

    /**
     * Example: pulled is {1→2, 5→1} and members are [(1,3,_), (7,1,_)]; user 1 is requeued with
     * version 3, user 7 is added, user 5 is removed from pulled and remote with onTracks posted,
     * then proximo runs.
     */
    fun sync(members: List<Triple<Int, Int, String>>) {
        if (!active()) return
        val vistos = HashSet<Int>()
        for ((user, ver, _) in members) {
            vistos.add(user)
            // A user already waiting is not queued twice; the stored version is still updated.
            if (pulled[user] != ver) { pulled[user] = ver; if (user !in fila) fila.add(user) }
        }
        for (o in pulled.keys.toList()) if (o !in vistos) {
            pulled.remove(o); remote.remove(o); ui.post { onTracks?.invoke() }
        }
        proximo()
    }

    /**
     * Pulls one owner per call; every completion path clears puxando and calls itself again to
     * drain the queue.
     */
    private fun proximo() {
        if (puxando || fila.isEmpty() || !published) return
        val conn = pc ?: return
        val owner = fila.removeAt(0); puxando = true
        api(JSONObject().put("op", "pull").put("id", callId).put("from", owner), false) { r ->
            if (pc !== conn) return@api
            // Removing the owner from pulled makes the next sync listing them requeue them,
            // whatever version it carries.
            if (r == null) { pulled.remove(owner); puxando = false; proximo(); return@api }
            r.optJSONArray("tracks")?.let { arr ->
                for (i in 0 until arr.length()) arr.optJSONObject(i)?.optString("mid")
                    ?.takeIf { it.isNotEmpty() }?.let { midOwner[it] = owner }
            }
            // Without renegotiate there is no new offer to answer, so the queue moves on.
            if (!r.optBoolean("renegotiate")) { puxando = false; proximo(); return@api }
            val oferta = r.optString("sdp"); if (oferta.isEmpty()) { puxando = false; proximo(); return@api }
            // The server's offer is set remotely and answered locally, and the answer is sent
            // back; each failure callback also clears puxando and continues so the queue cannot
            // stall.
            conn.setRemoteDescription(Sdp({ _ ->
                if (pc !== conn) return@Sdp
                conn.createAnswer(Sdp({ ans ->
                    if (ans == null || pc !== conn) return@Sdp
                    conn.setLocalDescription(Sdp({ _ ->
                        api(JSONObject().put("op", "answer").put("id", callId).put("sdp", ans.description), false) { _ ->
                            puxando = false; proximo() }
                    }, { ui.post { puxando = false; proximo() } }), ans)
                }, { ui.post { puxando = false; proximo() } }), MediaConstraints())
            }, { ui.post { puxando = false; proximo() } }), SessionDescription(SessionDescription.Type.OFFER, oferta))
        }
    }

    /**
     * No-op when no session has created an audio track.
     */
    fun setMuted(m: Boolean) { audio?.setEnabled(!m) }

    /**
     * Bumping the generation aborts queued starts; teardown is queued behind any start already
     * running on the executor.
     */
    fun stop() {
        startGeneration++
        queuedCall = ""
        pendingStart = null
        setupWorker.execute { stopInternal() }
    }

    private fun stopInternal() {
        // pc is cleared first so pending SDP and track callbacks see a different connection and
        // stop.
        val conn = pc; pc = null; callId = ""; video = false
        remote.clear(); ui.post { pulled.clear(); midOwner.clear(); fila.clear(); puxando = false }
        local = null
        // The bridge is detached before the Surface it was given is released.
        try { PhoneBridge.nativeSetVideoSurface(null, 0, 0, 0) } catch (_: Throwable) {}
        try { surface?.release() } catch (_: Throwable) {}; surface = null
        try { helper?.stopListening(); helper?.dispose() } catch (_: Throwable) {}; helper = null
        try { source?.dispose() } catch (_: Throwable) {}; source = null; audio = null
        try { conn?.close(); conn?.dispose() } catch (_: Throwable) {}
        try { audioSource?.dispose() } catch (_: Throwable) {}; audioSource = null
        host = null
        // Tells listeners to refresh after the remote map and local track were cleared.
        ui.post { onTracks?.invoke() }
    }

    /**
     * Both set successes call ok(null), so callbacks passed to setLocalDescription or
     * setRemoteDescription ignore their argument; create calls get the description.
     */
    private class Sdp(
        val ok: (SessionDescription?) -> Unit = {},
        val err: (String) -> Unit = {},
    ) : SdpObserver {
        override fun onCreateSuccess(d: SessionDescription) = ok(d)
        override fun onSetSuccess() = ok(null)
        override fun onCreateFailure(m: String) = err(m)
        override fun onSetFailure(m: String) = err(m)
    }
}
