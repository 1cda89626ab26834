/*
 * Plays a scheduled video onto a GL texture for an in-world screen, taking the schedule from a
 * server JSON payload or from SAMP/world_screen.json under the storage root. Configuration is
 * validated and parsed on one background worker and published under gate only if its generation
 * counter is still current. tick runs once per frame: it picks the slot that covers the current
 * UTC time, creates a SurfaceTexture lease, drives a MediaPlayer on the main looper and copies new
 * frames into the texture. invalidate and stop tear down the lease and the player. boot must run
 * first so that a storage root and the activity lifecycle callbacks exist.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.app.Application
import android.graphics.SurfaceTexture
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Surface

import java.io.File
import java.lang.ref.WeakReference
import java.net.URI
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import kotlin.jvm.JvmStatic
import kotlin.math.abs
import kotlin.text.Charsets

import org.json.JSONObject

object HypeWorldScreenPlayer {
    /**
     * remote is true only for https sources, whose location is a URL; for local sources location
     * is a canonical file path.
     */
    private data class Source(val id: String, val location: String, val remote: Boolean)
    /**
     * start is in epoch milliseconds and seconds is the length, so a slot covers [start, start +
     * seconds * 1000). Data class equality lets a reparsed but identical slot compare equal to the
     * one already playing.
     */
    private data class Slot(val source: Source, val start: Long, val seconds: Int)
    /**
     * utc is the server time in milliseconds, captured together with received (elapsedRealtime) so
     * that utcNow can advance it. Both are meaningful only when session is positive.
     */
    private data class Configuration(
        val geometry: FloatArray,
        val slots: List<Slot>,
        val volume: Float,
        val audioRadius: Float,
        val session: Long,
        val utc: Long,
        val received: Long
    )
    /**
     * Owns one SurfaceTexture and Surface bound to a GL texture id. pending is set by the frame
     * listener and cleared when tick copies the frame in.
     */
    private data class Lease(
        val texture: Int,
        val serial: Int,
        val image: SurfaceTexture,
        val surface: Surface,
        val pending: AtomicBoolean = AtomicBoolean()
    )

    /**
     * The MediaPlayer and playerLease are touched only in tasks posted here, which keeps player
     * setup and release on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Bumped for every new lease and every invalidate.
     */
    private val serial = AtomicInteger()
    /**
     * Bumped for every configuration load or session change. A worker result is published only if
     * its captured value still matches, so stale parses are dropped.
     */
    private val configSerial = AtomicInteger()
    /**
     * One thread with a one-slot queue. DiscardOldestPolicy drops a queued but not yet running
     * load when a newer one arrives, so at most one load can wait.
     */
    private val worker = ThreadPoolExecutor(
        1, 1, 0L, TimeUnit.SECONDS, ArrayBlockingQueue(1),
        ThreadFactory { Thread(it, "HypeCinemaConfig").apply { isDaemon = true } },
        ThreadPoolExecutor.DiscardOldestPolicy()
    )
    @Volatile private var rootPath = ""
    @Volatile private var configuration: Configuration? = null
    /**
     * Status string returned by status(), such as ready, disabled or media_error.
     */
    @Volatile private var failure = "not_configured"
    /**
     * Guards configuration publication, the server session fields and the currentLease handoff
     * between threads.
     */
    private val gate = Any()
    @Volatile private var currentLease: Lease? = null
    @Volatile private var paused = false
    @Volatile private var activity = WeakReference<Activity?>(null)
    private var player: MediaPlayer? = null
    private var playerLease: Lease? = null
    private var lifecycle: Application.ActivityLifecycleCallbacks? = null
    /**
     * The slot the current lease was created for. tick restarts playback when the selected slot
     * differs from it.
     */
    @Volatile private var requestedSlot: Slot? = null
    @Volatile private var serverSession = 0L
    @Volatile private var serverRevision = 0
    @Volatile private var serverPayload = ""
    @Volatile private var serverReceived = 0L
    /**
     * failedSlot and retryAfter (elapsedRealtime ms) block a slot that failed for 30 seconds
     * before it is retried.
     */
    @Volatile private var failedSlot: Slot? = null
    @Volatile private var retryAfter = 0L
    /**
     * Network consent is bound to a source id, its exact URL and an expiry in elapsedRealtime
     * milliseconds. All three must match in tick.
     */
    @Volatile private var networkConsent = ""
    @Volatile private var networkLocation = ""
    @Volatile private var networkConsentUntil = 0L
    /**
     * Throttle timestamps for volume updates and frame copies. They are used only from the thread
     * that calls tick.
     */
    private var lastVolume = 0L
    private var lastUpdate = 0L
    /**
     * Shared output matrix returned by tick. It is overwritten on each frame update, so callers
     * must copy it if they keep it.
     */
    private val transform = FloatArray(16)

    @JvmStatic
    fun acceptServerConfiguration(text: String, epoch: Long): Boolean {
        // Rejects empty or oversized text (over 32768 characters) and non-positive epochs before
        // any parsing.
        if (text.length !in 2..32768 || epoch <= 0L) return false
        val liveSession = runCatching { PhoneBridge.nativeLocationFollowSession() }.getOrDefault(0L)
        // The payload is accepted only for the session currently reported by
        // PhoneBridge.nativeLocationFollowSession; a failing call yields 0 and never matches.
        if (liveSession != epoch) return false
        val document = runCatching { JSONObject(text) }.getOrNull() ?: return false
        val revision = document.optInt("revision", -1)
        val issuedUtc = document.optLong("serverTimeUtcSeconds", -1L)
        if (revision !in 1..1_000_000 || issuedUtc !in 0L..4_102_444_800L) return false
        val received = synchronized(gate) { if (serverSession == epoch && text == serverPayload) serverReceived else SystemClock.elapsedRealtime() }
        val generation: Int
        synchronized(gate) {
            // Within one session older revisions are refused. An equal revision is accepted and
            // reparsed.
            if (serverSession == epoch && revision < serverRevision) return false
            // A new session discards the previous configuration and any network consent, so
            // consent never carries across sessions.
            if (serverSession != epoch) {
                configuration = null
                serverRevision = 0; networkConsent = ""; networkLocation = ""; networkConsentUntil = 0L
            }
            serverSession = epoch; serverRevision = revision; serverPayload = text; serverReceived = received
            generation = configSerial.incrementAndGet()
        }
        val root = rootPath
        // Without a storage root the payload stays stored. boot replays it once a root is set, and
        // true is still returned because the payload was accepted.
        if (root.isBlank()) { failure = "waiting_storage"; return true }
        worker.execute {
            try {
                val bundled = File(root).canonicalFile
                val parsed = parse(document, bundled, epoch, received)
                synchronized(gate) {
                    // Publishes only if no newer load started, the session and root are unchanged,
                    // and the native session still matches. Otherwise the result is silently
                    // dropped.
                    if (generation == configSerial.get() && serverSession == epoch &&
                        rootPath == root &&
                        runCatching { PhoneBridge.nativeLocationFollowSession() }.getOrDefault(0L) == epoch) {
                        // A null parse means the document has enabled false, which is reported as
                        // disabled rather than as an error.
                        configuration = parsed; serverRevision = revision
                        failure = if (parsed == null) "disabled" else "ready"
                    }
                }
            } catch (_: Exception) {
                synchronized(gate) {
                    if (generation == configSerial.get() && serverSession == epoch) {
                        configuration = null; failure = "invalid_server_configuration"
                    }
                }
            }
        }
        return true
    }

    @JvmStatic
    fun clearServerSession() {
        synchronized(gate) {
            serverSession = 0L; serverRevision = 0; serverPayload = ""; configuration = null
            configSerial.incrementAndGet()
            networkConsent = ""; networkLocation = ""; networkConsentUntil = 0L
        }
        stop()
    }

    /**
     * For server sessions the server clock is advanced by monotonic elapsed time; for example, utc
     * 1_000_000 ms received 5_000 ms ago gives 1_005_000. Local configurations use the device wall
     * clock.
     */
    private fun utcNow(config: Configuration? = configuration): Long {
        if (config != null && config.session > 0L) {
            return config.utc + (SystemClock.elapsedRealtime() - config.received).coerceAtLeast(0L)
        }
        return System.currentTimeMillis()
    }

    @JvmStatic
    fun boot(owner: Activity, storageRoot: String) {
        activity = WeakReference(owner)
        // Callbacks are registered once. The check is repeated inside the posted task because two
        // boot calls could both post before either runs.
        if (lifecycle == null) main.post {
            if (lifecycle != null) return@post
            // Pause and resume are matched by activity class name, so a recreated instance of the
            // same activity still toggles paused. Destroy is matched by identity against the
            // tracked activity.
            val ownedClass = owner.javaClass.name
            val callbacks = object : Application.ActivityLifecycleCallbacks {
                override fun onActivityPaused(affected: Activity) {
                    if (affected.javaClass.name == ownedClass) { paused = true; invalidate() }
                }
                override fun onActivityResumed(affected: Activity) {
                    if (affected.javaClass.name == ownedClass) { activity = WeakReference(affected); paused = false }
                }
                override fun onActivityDestroyed(affected: Activity) {
                    if (affected === activity.get()) { paused = true; invalidate(); activity.clear() }
                }
                override fun onActivityCreated(affected: Activity, state: Bundle?) {}
                override fun onActivitySaveInstanceState(affected: Activity, out: Bundle) {}
                override fun onActivityStarted(affected: Activity) {}
                override fun onActivityStopped(affected: Activity) {}
            }
            lifecycle = callbacks
            owner.application.registerActivityLifecycleCallbacks(callbacks)
        }
        // Configuration is reloaded only when the root changes: a stored server payload is
        // replayed, otherwise the local file is read.
        if (rootPath != storageRoot) {
            rootPath = storageRoot
            val payload = serverPayload; val session = serverSession
            if (payload.isNotEmpty() && session > 0L) acceptServerConfiguration(payload, session)
            else reloadConfiguration()
        }
    }

    @JvmStatic
    fun reloadConfiguration() {
        if (serverSession != 0L) return // A server-provided configuration takes precedence over the local file.
        // root is captured before the task runs, and the result is dropped if rootPath has changed
        // by publish time.
        val generation = configSerial.incrementAndGet(); val root = rootPath
        worker.execute {
            try {
                val bundled = File(root).canonicalFile
                val file = File(bundled, "SAMP/world_screen.json").canonicalFile
                // The canonical path must stay under the root, which rejects escapes through
                // symlinks, and the size cap matches the 32768 limit on server text.
                require(file.toPath().startsWith(bundled.toPath()) && file.isFile && file.length() <= 32768)
                val parsed = parse(JSONObject(file.readText(Charsets.UTF_8)), bundled, 0L)
                synchronized(gate) {
                    if (generation == configSerial.get() && serverSession == 0L && rootPath == root) {
                        configuration = parsed; failure = if (parsed == null) "disabled" else "ready"
                    }
                }
            } catch (_: Exception) { synchronized(gate) { if (generation == configSerial.get() && serverSession == 0L) { configuration = null; failure = "invalid_configuration" } } }
        }
    }

    private fun parse(document: JSONObject, bundledCanonical: File, session: Long, received: Long = SystemClock.elapsedRealtime()): Configuration? {
        // Any failed require or missing key throws. The callers catch this and report an invalid
        // configuration.
        require(document.getInt("version") == 1)
        if (!document.optBoolean("enabled", false)) return null
        val positionArray = document.getJSONArray("position")
        require(positionArray.length() == 3)
        val position = FloatArray(3) { positionArray.getDouble(it).toFloat() }
        // abs of NaN or infinity fails this comparison, so non-finite coordinates are rejected
        // before the range checks.
        require(position.all { abs(it) <= Float.MAX_VALUE })
        require(abs(position[0]) <= 20000f && abs(position[1]) <= 20000f && position[2] in -200f..3000f)
        val width = document.getDouble("width").toFloat(); val height = document.getDouble("height").toFloat(); val heading = document.getDouble("heading").toFloat()
        val radius = document.optDouble("viewRadius", 120.0).toFloat(); val audioRadius = document.optDouble("audioRadius", 60.0).toFloat()
        val volume = document.optDouble("volume", 0.4).toFloat()
        // Limits: width 2 to 40, height 2 to 24, heading within ±360, view radius 20 to 180, audio
        // radius 5 to 100, volume 0 to 1.
        require(width in 2f..40f && height in 2f..24f && heading.isFinite() && abs(heading) <= 360f && radius in 20f..180f && audioRadius in 5f..100f && volume in 0f..1f)
        // Optional allow-list of up to 8 lowercase hosts, each 3 to 253 characters, starting and
        // ending with a letter or digit and never containing "..". https sources must use one of
        // these hosts.
        val hosts = mutableSetOf<String>(); document.optJSONArray("approvedHttpsHosts")?.let { array ->
            require(array.length() <= 8); repeat(array.length()) {
                val host = array.getString(it).lowercase(Locale.ROOT)
                require(Regex("[a-z0-9][a-z0-9.-]{1,251}[a-z0-9]").matches(host) && ".." !in host); hosts.add(host)
            }
        }
        val sourceArray = document.getJSONArray("sources"); require(sourceArray.length() <= 24)
        val sources = linkedMapOf<String, Source>()
        repeat(sourceArray.length()) {
            val item = sourceArray.getJSONObject(it); val id = item.getString("id")
            // Ids are unique and limited to lowercase letters, digits, underscore and hyphen, up
            // to 48 characters.
            require(id.matches(Regex("[a-z0-9_-]{1,48}")) && id !in sources)
            val type = item.getString("type")
            if (type == "local") {
                val relative = item.getString("file")
                // Paths are checked as text first, then canonicalized so that ".." segments or
                // symlinks that leave SAMP/media are rejected by the startsWith checks.
                require(relative.startsWith("SAMP/media/") && relative.endsWith(".mp4") && '\\' !in relative)
                val media = File(bundledCanonical, relative).canonicalFile
                val mediaRoot = File(bundledCanonical, "SAMP/media").canonicalFile
                require(mediaRoot.toPath().startsWith(bundledCanonical.toPath()))
                // The file must exist and be between 1 byte and 512 MiB (512 shl 20 = 536,870,912
                // bytes).
                require(media.toPath().startsWith(mediaRoot.toPath()) && media.isFile && media.length() in 1L..(512L shl 20))
                // The file is probed before acceptance: its first video track must be H.264
                // (video/avc), at most 640x360, and at most 30 fps when a frame rate is declared.
                // The extractor is always released.
                val probe = MediaExtractor()
                try {
                    probe.setDataSource(media.path)
                    val video = (0 until probe.trackCount).map(probe::getTrackFormat).firstOrNull { it.getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true } ?: error("no_video")
                    require(video.getString(MediaFormat.KEY_MIME) == "video/avc")
                    require(video.getInteger(MediaFormat.KEY_WIDTH) in 1..640 && video.getInteger(MediaFormat.KEY_HEIGHT) in 1..360)
                    if (video.containsKey(MediaFormat.KEY_FRAME_RATE))
                        require(video.getInteger(MediaFormat.KEY_FRAME_RATE) in 1..30)
                } finally { probe.release() }
                sources[id] = Source(id, media.path, false)
            } else {
                if (type != "https") error("source_type")
                val location = item.getString("url"); require(location.length <= 2048)
                val uri = URI(location); val host = uri.host?.lowercase(Locale.ROOT)
                // Only https on the default port or 443, with an allow-listed host and no user
                // info or fragment, is accepted. A URL without a host yields null and fails the
                // membership test.
                require(uri.scheme == "https" && host in hosts && uri.userInfo == null && uri.fragment == null && uri.port in listOf(-1, 443))
                sources[id] = Source(id, location, true)
            }
        }
        val programArray = document.getJSONArray("programs"); require(programArray.length() <= 24)
        val programs = mutableListOf<Slot>()
        repeat(programArray.length()) {
            val item = programArray.getJSONObject(it); val source = sources[item.getString("source")] ?: error("missing_source")
            val starts = item.getLong("startsUtcSeconds"); val seconds = item.getInt("durationSeconds")
            // Start is in whole UTC seconds and duration runs from 1 second to 86400 (one day).
            // Start is stored in milliseconds.
            require(starts in 0L..4_102_444_800L && seconds in 1..86400)
            programs += Slot(source, starts * 1000L, seconds)
        }
        if (programs.size > 1) programs.sortBy { it.start }
        // After sorting, slots may touch but not overlap. For example, a slot at 0 s lasting 60 s
        // ends at 60_000 ms, so the next may start at 60 s but not at 59 s.
        programs.zipWithNext().forEach { (first, second) -> require(first.start + first.seconds * 1000L <= second.start) }
        // Flat array handed to config(). Index 7 is viewRadius, which tick compares against
        // distance.
        val raw = floatArrayOf(1f, position[0], position[1], position[2], width, height, heading, radius, audioRadius, volume)
        // serverTimeUtcSeconds is read only for server sessions; local files get 0 and utcNow then
        // uses the wall clock.
        return Configuration(raw, programs.toList(), volume, audioRadius, session, if (session > 0L) document.getLong("serverTimeUtcSeconds") * 1000L else 0L, received)
    }

    @JvmStatic
    fun config(): FloatArray? = configuration?.geometry

    /**
     * A slot is chosen when now falls in its half-open range. Because overlaps are rejected, at
     * most one slot matches.
     */
    private fun selected(now: Long): Slot? =
        configuration?.slots?.firstOrNull { now >= it.start && now < it.start + it.seconds * 1000L }

    @JvmStatic
    fun authorizeNetwork(sourceId: String): Boolean {
        // Consent is granted only for the remote source that is playing right now, and it lasts
        // one hour of elapsed time.
        val slot = selected(utcNow()) ?: return false
        if (!slot.source.remote || slot.source.id != sourceId) return false
        networkConsent = sourceId; networkLocation = slot.source.location
        networkConsentUntil = SystemClock.elapsedRealtime() + 60L * 60L * 1000L
        return true
    }

    @JvmStatic
    fun revokeNetwork() { networkConsent = ""; networkConsentUntil = 0L; invalidate() }

    @JvmStatic
    fun invalidate() {
        // The lease is detached under gate so that tick stops using it at once. The release
        // happens later on the main thread.
        val lease = synchronized(gate) { currentLease.also { currentLease = null; serial.incrementAndGet() } }
        main.post {
            // The player is released only if it belongs to the detached lease, so a player already
            // set up for a newer lease survives.
            if (playerLease === lease) { player?.release(); player = null; playerLease = null }
            lease?.surface?.release(); lease?.image?.release()
        }
    }

    @JvmStatic
    fun stop() { requestedSlot = null; invalidate() }

    /**
     * Must run on the thread that owns the GL context of texture, because updateTexImage is called
     * here. Returns the texture transform after at least one frame has arrived, otherwise null.
     */
    @JvmStatic
    fun tick(texture: Int, distance: Float, inWorld: Boolean): FloatArray? {
        val config = configuration
        // A change of native session drops the whole server configuration and stops playback.
        if (serverSession > 0L && runCatching { PhoneBridge.nativeLocationFollowSession() }.getOrDefault(0L) != serverSession) { clearServerSession(); return null }
        val now = SystemClock.elapsedRealtime(); val utc = utcNow()
        // Local slots always count as authorized. Remote slots need consent whose id and URL match
        // this slot and which has not expired.
        val slot = selected(utc); val authorized = slot != null && (!slot.source.remote || (networkConsent == slot.source.id && networkLocation == slot.source.location && now < networkConsentUntil))
        // Playback stops when the activity is paused, outside the world, beyond the view radius
        // (geometry[7]), with a non-finite distance, or without authorization.
        if (paused || !inWorld || config == null || !distance.isFinite() || distance > config.geometry[7] || !authorized) {
            if (currentLease != null || requestedSlot != null) stop(); return null
        }
        if (slot == failedSlot && now < retryAfter) return null
        var lease = currentLease
        // A new lease is built when none exists, when the texture id changed, or when a different
        // slot became current.
        if (lease == null || lease.texture != texture || requestedSlot != slot) {
            stop()
            requestedSlot = slot!!
            // The buffer size matches the 640x360 limit that is enforced on the media.
            val image = SurfaceTexture(texture); image.setDefaultBufferSize(640, 360)
            val created = Lease(texture, serial.incrementAndGet(), image, Surface(image))
            lease = created
            image.setOnFrameAvailableListener({ created.pending.set(true) }, main)
            synchronized(gate) { currentLease = created }
            main.post {
                // The task may run after another invalidate or a pause. The identity check stops a
                // stale lease from starting a player.
                if (currentLease !== created || paused) return@post
                try {
                    player?.release(); player = MediaPlayer(); playerLease = created
                    player!!.setSurface(created.surface); player!!.isLooping = true
                    player!!.setOnPreparedListener { prepared ->
                        if (currentLease !== created || paused) {
                            if (player === prepared) { player = null; playerLease = null }; prepared.release(); return@setOnPreparedListener
                        }
                        // Remote streams are not probed during parsing, so their resolution is
                        // checked here. A stream that is too large blocks the slot for 30 seconds.
                        if (prepared.videoWidth !in 1..640 || prepared.videoHeight !in 1..360) { failure = "video_resolution_limit"; failedSlot = slot; retryAfter = SystemClock.elapsedRealtime() + 30000L; if (player === prepared) { player = null; playerLease = null }; prepared.release(); invalidate(); return@setOnPreparedListener }
                        val duration = prepared.duration
                        // With no known duration no position can be computed, so playback just
                        // starts without looping or seeking.
                        if (duration <= 0) { prepared.isLooping = false; prepared.start(); return@setOnPreparedListener }
                        // Seeks so that playback follows the schedule. For example, 30_000 ms into
                        // the slot with a 20_000 ms clip gives 30_000 % 20_000 = 10_000.
                        prepared.seekTo((((utcNow() - slot!!.start).coerceAtLeast(0L)) % duration).toInt())
                    }
                    // Playback starts only after the seek lands, and only if this lease is still
                    // current.
                    player!!.setOnSeekCompleteListener { seeked -> if (currentLease === created && !paused) { seeked.start() } }
                    // Returning true marks the error as handled for MediaPlayer, so no completion
                    // callback follows.
                    player!!.setOnErrorListener { failed, _, _ -> if (player === failed) { player = null; playerLease = null }; failed.release(); if (currentLease === created) { failedSlot = slot; retryAfter = SystemClock.elapsedRealtime() + 30000L; failure = "media_error"; invalidate() }; true }
                    player!!.setVolume(0f, 0f)
                    if (slot!!.source.remote) {
                        val owner = activity.get() ?: error("no_activity")
                        // The header map sets android-allow-cross-domain-redirect to 0, which
                        // disables redirects to other domains.
                        player!!.setDataSource(owner, Uri.parse(slot.source.location), mapOf("android-allow-cross-domain-redirect" to "0"))
                    } else {
                        player!!.setDataSource(slot.source.location)
                    }
                    player!!.prepareAsync()
                } catch (_: Exception) {
                    if (playerLease === created) { player?.release(); player = null; playerLease = null }
                    if (currentLease === created) { failedSlot = slot; retryAfter = SystemClock.elapsedRealtime() + 30000L; failure = "media_open_failed"; invalidate() }
                }
            }
            // The timers are reset so that volume is applied on this tick and no transform is
            // returned until the new lease receives a frame.
            lastVolume = 0L; lastUpdate = 0L
        }
        if (now - lastVolume >= 500L) {
            // Volume falls off quadratically towards the edge of the audio radius.
            lastVolume = now
            // For example, with volume 0.4, audioRadius 60 and distance 30, linear is 0.5 and gain
            // is 0.4 * 0.25 = 0.1. At 60 or beyond, gain is 0.
            val linear = (1f - distance / config.audioRadius).coerceIn(0f, 1f)
            val gain = config.volume * linear * linear
            val expected = lease
            main.post { if (currentLease === expected) runCatching { player?.setVolume(gain, gain) } }
        }
        synchronized(gate) {
            // Another thread may have invalidated the lease since it was read; in that case
            // nothing is returned.
            if (currentLease !== lease) return null
            // Frames are copied at most once every 66 ms, about 15 per second, and only after the
            // listener flagged a new one.
            if (lease.pending.get() && now - lastUpdate >= 66L) {
                lease.pending.set(false)
                try { lease.image.updateTexImage(); lease.image.getTransformMatrix(transform); lastUpdate = now }
                catch (_: Exception) { failure = "surface_lost"; failedSlot = slot; retryAfter = now + 30000L; invalidate(); return null }
            }
        }
        return if (lastUpdate > 0L) transform else null
    }

    @JvmStatic external fun nativeStats(): IntArray
    /**
     * Returns the latest status or failure string set by the loaders and the player callbacks.
     */
    @JvmStatic fun status(): String = failure
}
