/*
 * Plays phone music on the main looper: one broadcasting Player under the key "own", whose
 * progress is announced through PhoneBridge, plus up to MAX_NEAR listener decoders for nearby
 * sources. A nearby source is either a Player (track ids) or a plain MediaPlayer (hp:/rd: ids).
 * Sources reach onNear directly, through onBaileNear, or through onSrc, whose evTick loop polls
 * positions every 200 ms, turns distance into volume and pan, and passes the loudest sources to
 * onNear. Each Player goes from cloud lookup to resolve, prepare and a 500 ms pulse loop. A
 * generation counter makes stale callbacks no-ops, and bounded retries run inside a 150 s window.
 * Search results and thumbnails are cached at the end; only thumbnail downloads run on the io
 * pool, and they post their results back to ui.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.LruCache
import android.widget.ImageView
import com.zalvator.launcher.util.logging.Log
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors

/* Phone music: the own broadcast player plus nearby sources announced by other players. */
object HypePhoneYt {
    /**
     * All timers, polling loops and player callbacks in this object are posted to ui. The two io
     * threads are used only by thumb downloads.
     */
    internal val ui = Handler(Looper.getMainLooper()); private val io = Executors.newFixedThreadPool(2)
    /**
     * Player keys must match this, so the keys used here ("own" and "n" followed by a source
     * number) pass. Any other key makes the Player constructor throw.
     */
    private val KEY = Regex("^[a-z0-9]{1,8}$")
    /**
     * validId accepts this 11-character form or whatever HypeMusicCatalog.validId accepts. Only
     * such ids go through a Player.
     */
    private val ID = Regex("^[A-Za-z0-9_-]{11}$")
    fun validId(id: String): Boolean = ID.matches(id) || HypeMusicCatalog.validId(id)
    /**
     * hp:/rd: ids pass validAny but not validId, so onNear sends them to nearLocal and a plain
     * MediaPlayer instead of a Player.
     */
    private val LOCAL = Regex("^(hp|rd):[A-Za-z0-9_-]{1,8}$")
    fun validAny(id: String): Boolean = validId(id) || LOCAL.matches(id)
    /**
     * A Player is one playback slot. broadcast is true only for own, whose state is announced;
     * listener players are keyed "n" plus the source number. A Player only acts while the players
     * map holds it under its key.
     */
    class Player(private val key: String, private val broadcast: Boolean) {
        init { require(KEY.matches(key)) }
        // Written by the pulse loop and by play, seek and retries; readable from other threads
        // through the volatile field.
        @Volatile var posMs = 0
            internal set
        @Volatile var durMs = 0
            internal set
        // True only while the decoder plays and is not buffering, as the pulse and info callbacks
        // report it.
        var playing = false; private set
        var videoId = ""; private set
        // Appended to every announcement, cut to 96 characters.
        var info = ""
        // Used as the stereo direction only by listener players; own takes sourcePan instead.
        var pan = 0f
        // For a listener, this applies the local speaker gain and positional mono, except when the
        // key is the jam host's.
        var speakerStream = false
        var stereoUpgrade = false
        var onState: (() -> Unit)? = null
        var onEnded: (() -> Unit)? = null
        var onError: ((String) -> Unit)? = null
        // volume is always kept in 0..100. wantPlay is the user's intent and playing is the
        // observed state; the two can differ while preparing or buffering.
        private var volume = 60; private var wantPlay = false; private var player: HypeNativeStream? = null
        private val gain = HypeMusicGain()
        // bufferingSince429 is non-zero only while buffering; the pulse uses it as a 20 s
        // watchdog. seekAt marks the last time posMs was set and is the base for listener
        // catch-up.
        private var prepared = false; private var buffering = false; private var bufferingSince429 = 0L; private var seekAt = 0L
        private var lastAnnounce = 0L
        // announced means a real position went out; pendingAnnounced means the -1 placeholder went
        // out. silence sends the stop only when one of them is set.
        private var announced = false; private var pendingAnnounced = false
        private val recovery429 = HypeMusicRetry429(); private val remoteSync429 = HypeMusicContinuity429.Sync()
        // The loop keeps itself going only while active and prepared. Returning early without
        // reposting ends it, and the next prepare or resume posts it again.
        private val pulse = object : Runnable { override fun run() {
            val p = player ?: return
            if (!active() || !prepared) return
            try {
                posMs = p.currentPosition.coerceAtLeast(0)
                durMs = p.duration.coerceAtLeast(0)
                // For example, buffering that starts at 100 000 ms trips this check at 120 000 ms.
                // The loop then ends, either with a retry or with fail.
                if (wantPlay && bufferingSince429 > 0L && SystemClock.elapsedRealtime() - bufferingSince429 >= 20_000L) {
                    val retried = retryFromBuffering429?.invoke() == true
                    if (!retried) fail("O áudio ficou sem resposta. Tente novamente.")
                    return
                }
                val now = p.isPlaying && !buffering
                if (playing != now) {
                    playing = now
                    // When playback stopped and the user did not ask to play, the announcement is
                    // withdrawn.
                    if (!now && !wantPlay) silence()
                    onState?.invoke()
                }
                // While playback is wanted and prepared, the position is re-announced every 5 s.
                if (wantPlay && prepared && SystemClock.elapsedRealtime() - lastAnnounce >= 5_000) announce()
            } catch (_: Throwable) {}
            ui.postDelayed(this, 500)
        } }
        // Every play, retry, fail and release increments this. Callbacks capture the value they
        // were made under and do nothing once it has moved on.
        private var generation = 0
        private var retryTask429: Runnable? = null
        private var retryAction429: (() -> Unit)? = null
        private var retryFromBuffering429: (() -> Boolean)? = null
        private var firstPrepareAt429 = 0L
        private var hasPlayed429 = false
        private var terminalFailure429 = false
        private var terminalReason429 = false
        private var recoverBeat429: Runnable? = null
        private var recoverAt429 = 0L
        private var recoverBase429 = 0
        private var prepareTimeout: Runnable? = null
        private var prepareStage = "idle"
        private var stageStarted = 0L
        fun active() = players[key] === this
        // Replaces any earlier stage timer. When the timer fires before prepare, retry runs; fail
        // runs when retry is missing or returns false.
        private fun awaitStage(request: Int, stage: String, timeout: Long, retry: (() -> Boolean)? = null) {
            prepareTimeout?.let(ui::removeCallbacks)
            prepareStage = stage
            stageStarted = SystemClock.elapsedRealtime()
            Log.i("HypeMusic", "stage=$stage source=" + (if (HypeMusicCatalog.validId(videoId)) "audius" else "youtube"))
            val task = Runnable {
                if (generation == request && !prepared) {
                    Log.w("HypeMusic", "stage=$stage reason=timeout elapsed_ms=" + (SystemClock.elapsedRealtime() - stageStarted))
                    if (retry?.invoke() != true) fail(if (stage == "resolve") "O serviço demorou para localizar o áudio. Tente novamente." else "O áudio demorou para carregar. Tente novamente.")
                }
            }
            // Before the first successful prepare, the delay is clamped to what remains of 150 s
            // since firstPrepareAt429. For example, a 55 000 ms timeout requested 140 000 ms in
            // fires after 10 000 ms. After a first playback the full timeout applies.
            ui.postDelayed(task, if (hasPlayed429) timeout else minOf(timeout, (MAX_PENDING_MS - (SystemClock.elapsedRealtime() - firstPrepareAt429)).coerceAtLeast(0L)))
            prepareTimeout = task
        }
        // Only the broadcasting player announces, and only with playback wanted and prepared.
        // Headphone output (OUT_FONE) withdraws any announcement instead.
        private fun announce() { if (broadcast && wantPlay && prepared) {
            if (output == OUT_FONE) { silence(); return }
            pendingAnnounced = false
            announced = true
            lastAnnounce = SystemClock.elapsedRealtime()
            // The prefix comes from HypeBaile.mode() for baile, is "2:<outputCar>|" for car and
            // "1|" otherwise; info follows it.
            val mode = if (output == OUT_BAILE) HypeBaile.mode() else if (output == OUT_CAR) "2:$outputCar|" else "1|"
            try { PhoneBridge.phoneAction(0, 5, posMs / 1000, videoId, mode + info.take(96)) } catch (_: Throwable) {}
        } }
        // Announces position -1 while the stream is not yet prepared, or when forced. Only speaker
        // output announces this placeholder; other outputs withdraw.
        private fun pending(force: Boolean = false) { if (broadcast && wantPlay && (!prepared || force)) {
            if (output != OUT_SPEAKER) { silence(); return }
            pendingAnnounced = true
            try { PhoneBridge.phoneAction(0, 5, -1, videoId, "1|" + info.take(96)) } catch (_: Throwable) {}
        } }
        // The flags make repeated calls send the stop message at most once until something is
        // announced again.
        private fun silence() {
            if (broadcast && (announced || pendingAnnounced)) {
                announced = false
                pendingAnnounced = false
                try { PhoneBridge.phoneAction(0, 5, 0, "", "") } catch (_: Throwable) {}
            }
        }
        // Used by the output setter. A prepared player sends the placeholder first and then the
        // real position, so the mode prefix is refreshed.
        internal fun reannounce() { if (active()) { if (prepared) { pending(true); announce() } else pending() } }
        // While a retry rebuilds the decoder, this keeps sending an estimated position every 5 s
        // so listeners do not lose the source. For example, base 30 000 ms and 12 000 ms later
        // sends 42 seconds. It starts only when something was announced and no beat is already
        // running.
        private fun startRecoverBeat429(pos: Int) {
            if (!broadcast || !announced || recoverBeat429 != null) return
            recoverBase429 = pos; recoverAt429 = SystemClock.elapsedRealtime()
            val beat = object : Runnable { override fun run() {
                // pause, fail and release stop the beat by nulling recoverBeat429 without removing
                // the callback, so this identity check ends an orphaned beat.
                if (recoverBeat429 !== this) return
                if (!broadcast || !announced || prepared || !wantPlay || !active() || output == OUT_FONE) { recoverBeat429 = null; return }
                val est = recoverBase429 + (SystemClock.elapsedRealtime() - recoverAt429).toInt()
                val mode = if (output == OUT_BAILE) HypeBaile.mode() else if (output == OUT_CAR) "2:$outputCar|" else "1|"
                lastAnnounce = SystemClock.elapsedRealtime()
                try { PhoneBridge.phoneAction(0, 5, est / 1000, videoId, mode + info.take(96)) } catch (_: Throwable) {}
                Log.i("HypeMusic", "owner=recovering heartbeat est_ms=$est")
                ui.postDelayed(this, 5_000)
            } }
            recoverBeat429 = beat
            ui.postDelayed(beat, 5_000)
        }
        // This is the terminal stop. terminalFailure429 stays set until the next play, and
        // canDecode429 then blocks decoding until recovery429 opens a new window. The generation
        // bump voids every pending callback.
        private fun fail(message: String) {
            Log.w("HypeMusic", "stop=player key=$key broadcast=$broadcast reason=$message retries_exhausted=$terminalReason429")
            recoverBeat429 = null
            generation += 1; terminalFailure429 = true
            retryTask429?.let(ui::removeCallbacks); retryTask429 = null; retryAction429 = null
            prepareTimeout?.let(ui::removeCallbacks); prepareTimeout = null
            playing = false; wantPlay = false; silence(); ui.removeCallbacks(pulse)
            player?.let { try { it.release() } catch (_: Throwable) {} }; player = null; prepared = false
            onError?.invoke(message); onState?.invoke()
        }
        internal fun failForTest() {}

        // avoidProfile is passed to the resolver. resumePositionMs overrides startSec.
        // recovering429 marks a retry or revival, which keeps the retry budget and the 150 s
        // window instead of resetting them.
        fun play(a: Activity, id: String, vol: Int, startSec: Int, avoidProfile: String? = null, resumePositionMs: Int? = null, recovering429: Boolean = false) {
            if (!validId(id)) { onError?.invoke("Música inválida"); return }
            remoteSync429.reset()
            // A fresh play restarts the retry budget and the 150 s watchdog. A recovery keeps
            // both, so retries cannot stretch the bound.
            if (!recovering429) recovery429.reset(id, SystemClock.elapsedRealtime())
            if (!recovering429) { firstPrepareAt429 = SystemClock.elapsedRealtime(); hasPlayed429 = false }
            // keepBroadcast leaves the recover beat and the announcement alone during the restart.
            // The player then registers itself as active under its key.
            release(keepBroadcast = true); terminalFailure429 = false
            players[key] = this
            generation += 1; val request = generation
            videoId = id; volume = vol.coerceIn(0, 100)
            // For example, startSec 90 gives 90 000 ms unless resumePositionMs is given. Both are
            // capped at 24 hours.
            posMs = (resumePositionMs ?: (startSec.coerceIn(0, 86400) * 1000)).coerceIn(0, 86_400_000); durMs = 0; seekAt = SystemClock.elapsedRealtime(); wantPlay = true; prepared = false; buffering = false
            // A recovery that is still announced keeps its announcement.
            if (!recovering429 || !announced) pending()
            startMix()
            // This holds the resolver profile of the last stream, so a retry can ask the resolver
            // to avoid it.
            var retryProfile: String? = null
            // Returns true when a delayed retry was scheduled and false when the caller must fail.
            // recovery429.nextDelay returning null means the budget is spent; terminalReason429
            // records that for the log in fail.
            fun retryStream(): Boolean {
                if (!(wantPlay && active())) return false
                // Recovering state is a hard watchdog. No attempt is allowed
                // to postpone permanent failure beyond that 150-second bound.
                if (!hasPlayed429 && SystemClock.elapsedRealtime() - firstPrepareAt429 >= MAX_PENDING_MS) return false
                val delay = recovery429.nextDelay(id, SystemClock.elapsedRealtime()) ?: run { terminalReason429 = true; return false }
                terminalReason429 = false
                val previous = retryProfile
                // For resolver ids the cached address is dropped, so the retry resolves again.
                if (!HypeMusicCatalog.validId(id)) HypeYoutubeResolver.invalidate(id)
                // The retry resumes from the decoder's live position when it is positive;
                // otherwise it uses posMs.
                val resume = try {
                    val now = player?.currentPosition
                    if (now != null && now > 0) now else posMs
                } catch (_: Throwable) { posMs }
                val scheduledAt = SystemClock.elapsedRealtime()
                // The new generation voids callbacks from the decoder released below and from its
                // stage timers.
                posMs = resume; seekAt = scheduledAt; generation += 1; val retryGeneration = generation
                prepareTimeout?.let(ui::removeCallbacks); prepareTimeout = null
                player?.let { try { it.release() } catch (_: Throwable) {} }; player = null; prepared = false; playing = false; buffering = false; ui.removeCallbacks(pulse)
                startRecoverBeat429(resume)
                // This is kept so resume() can run the retry at once instead of waiting for the
                // delay.
                retryAction429 = {
                    if (generation == retryGeneration && active() && wantPlay) {
                        // Listeners add the time spent waiting, capped at 30 s, so they land near
                        // the host; a 4 000 ms wait adds 4 000 ms. The broadcaster resumes exactly
                        // where it stopped.
                        val catchUp = if (broadcast) 0 else (SystemClock.elapsedRealtime() - seekAt).coerceIn(0L, 30_000L).toInt()
                        play(a, id, volume, startSec, previous, (if (broadcast) resume else posMs) + catchUp, recovering429 = true)
                    }
                }
                // The scheduled task checks the generation again, since a pause, seek-less resume
                // or release may have happened in between.
                val task = Runnable { if (generation == retryGeneration && active() && wantPlay) retryAction429?.invoke() }
                ui.postDelayed(task, delay); retryTask429 = task
                Log.i("HypeMusic", "retry=bounded key=$key broadcast=$broadcast delay_ms=$delay resume_ms=$resume")
                return true
            }
            // Catalogue ids need no resolve stage.
            if (!HypeMusicCatalog.validId(id)) awaitStage(request, "resolve", RESOLVE_TIMEOUT_MS) {
                retryStream()
            }
            // This gives the pulse's 20 s buffering watchdog the same bounded retry.
            retryFromBuffering429 = ::retryStream
            // Accepts an address only if it is the cloud address for this id, the exact catalog
            // address, or one the resolver validates. Otherwise it retries, or fails with the
            // resolver's error.
            fun resolved(given: String, error: String?) { if (generation != request || !active()) return
                val uri = runCatching { URI(given) }.getOrNull()
                val allowed = HypeMusicCloud.isCloud(given, id) ||
                    (if (HypeMusicCatalog.validId(id)) given == HypeMusicCatalog.streamAddress(id) else HypeYoutubeResolver.validAddress(given))
                if (!allowed) { if (!retryStream()) fail(error ?: "Não foi possível preparar a música"); return }

                // From here on, the prepare stage timer allows 20 s.
                awaitStage(request, "prepare", PREPARE_TIMEOUT_MS, ::retryStream)
                val p = HypeNativeStream(a.applicationContext).also { player = it }
                try {
                    p.setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                    p.setOnPreparedListener { playerAfterStart ->
                        if (generation != request || player !== playerAfterStart) return@setOnPreparedListener
                        prepareTimeout?.let(ui::removeCallbacks); prepareTimeout = null
                        Log.i("HypeMusic", "stage=prepared elapsed_ms=" + (SystemClock.elapsedRealtime() - stageStarted))
                        prepareStage = "playback"
                        prepared = true; hasPlayed429 = true; durMs = try { playerAfterStart.duration.coerceAtLeast(0) } catch (_: Throwable) { 0 }
                        // Listeners add the time since seekAt, capped at 30 s. For example, posMs
                        // 60 000 with seekAt 6 s ago gives 66 000, clamped to the duration when it
                        // is known.
                        val live = if (!broadcast && wantPlay) (SystemClock.elapsedRealtime() - seekAt).toInt().coerceIn(0, 30_000) else 0
                        posMs = (posMs + live).coerceIn(0, if (durMs > 0) durMs else Int.MAX_VALUE)
                        if (posMs > 0) playerAfterStart.seekTo(posMs.toLong(), MediaPlayer.SEEK_CLOSEST_SYNC)
                        refreshVolume()
                        if (wantPlay) { playerAfterStart.start(); playing = true; announce() }
                        // The pulse loop starts fresh, and any earlier copy is removed so only one
                        // runs.
                        ui.removeCallbacks(pulse); ui.post(pulse); onState?.invoke()
                    }
                    // On completion the stop announcement is sent here only when no onEnded
                    // handler is set.
                    p.setOnCompletionListener { _ -> if (generation == request) { playing = false; wantPlay = false; if (onEnded == null) silence(); ui.removeCallbacks(pulse); onState?.invoke(); onEnded?.invoke() } }
                    // On an error the resolver cache is dropped and the bounded retry is tried
                    // before failing. The listener returns true.
                    p.setOnErrorListener { _, what, extra -> if (generation == request) { Log.w("HypeMusic", "stage=$prepareStage reason=player_error what=$what extra=$extra elapsed_ms=" + (SystemClock.elapsedRealtime() - stageStarted)); HypeYoutubeResolver.invalidate(id); if (!retryStream()) fail("Não foi possível reproduzir esta música") }; true }
                    p.setOnInfoListener { _, what, _ -> if (generation != request) return@setOnInfoListener false
                        when (what) {
                            // The buffering start time feeds the pulse's 20 s watchdog. Buffering
                            // end clears it and announces again if playback is wanted.
                            MediaPlayer.MEDIA_INFO_BUFFERING_START -> { buffering = true; bufferingSince429 = SystemClock.elapsedRealtime(); playing = false }
                            MediaPlayer.MEDIA_INFO_BUFFERING_END -> { buffering = false; bufferingSince429 = 0L; playing = wantPlay; if (playing) announce() }
                        }
                        false }
                    // An exception anywhere in this setup fails at once, without a retry.
                    p.setDataSource(given); p.prepareAsync()
                } catch (_: Throwable) { fail("Não foi possível iniciar a reprodução") }
            }
            // The cloud lookup comes first. Without a cloud address, catalog ids use their stream
            // address and the rest go through HypeYoutubeResolver, which records the chosen
            // profile for retries.
            HypeMusicCloud.lookup(id) { cloudUrl -> if (generation != request || !active()) return@lookup
                if (cloudUrl != null) { android.util.Log.i("HypeMusicCloud", "source=cloud key=$key"); resolved(cloudUrl, null) }
                else {
                    if (broadcast) HypeMusicCloud.want(a, id)
                    if (HypeMusicCatalog.validId(id)) resolved(HypeMusicCatalog.streamAddress(id), null)
                    else HypeYoutubeResolver.resolve(id, avoidProfile) { stream, err -> retryProfile = stream?.profile; resolved(stream?.address ?: "", err) }
                }
            }
        }
        // Nulling recoverBeat429 ends any recovery heartbeat; the announcement is then withdrawn.
        fun pause() { recoverBeat429 = null; wantPlay = false; ui.removeCallbacks(pulse); if (prepared) try { player?.pause() } catch (_: Throwable) {}; playing = false; silence(); onState?.invoke() }
        // A scheduled retry runs at once instead of after its delay. A resume during buffering
        // restarts the 20 s watchdog from now.
        fun resume() { startMix(); wantPlay = true; if (buffering) bufferingSince429 = SystemClock.elapsedRealtime(); val retry = retryAction429; if (retry != null) { retryTask429?.let(ui::removeCallbacks); retry(); onState?.invoke(); return }
            // A prepared player restarts and announces at once. An unprepared one only sends the
            // placeholder, and its prepare callback starts it later.
            if (prepared) { try { pending(force = true); player?.start(); playing = true; announce(); ui.removeCallbacks(pulse); ui.post(pulse) } catch (_: Throwable) {} } else pending(); onState?.invoke() }
        // With the duration still unknown, the cap is 24 hours. Listeners are told only while
        // playing.
        fun seek(ms: Int) { posMs = ms.coerceIn(0, if (durMs > 0) durMs else 86_400_000); seekAt = SystemClock.elapsedRealtime(); if (prepared) try { player?.seekTo(posMs.toLong(), MediaPlayer.SEEK_CLOSEST_SYNC) } catch (_: Throwable) {}; if (playing) announce() }
        // Speaker gain multiplied by volume. For example, own on OUT_CAR with sourceVolume 80 and
        // volume 60 gives 1 × 80 × 60 / 100 = 48. Own on the plain speaker with localSpeakerVolume
        // 50 gives 0.5 × 60 = 30.
        private fun effectiveVolume(): Float = (if ((broadcast && output == OUT_SPEAKER) || (!broadcast && speakerStream && key != "n$jamHost")) localSpeakerGain() else 1f) *
            (if (broadcast && (output == OUT_CAR || output == OUT_BAILE || speakerOnGround)) sourceVolume * volume / 100f else volume.toFloat())
        // Divides by 100 and lets gain turn level and direction into left and right volumes. The
        // decoder only receives them once prepared; the gain is updated regardless.
        internal fun refreshVolume() { val direction = if (broadcast) { if (output == OUT_CAR || output == OUT_BAILE || speakerOnGround) sourcePan else 0f } else pan; val v = effectiveVolume() / 100f; gain.update(v, direction, false); if (prepared) try { player?.setPositionalMono(broadcast && (output == OUT_SPEAKER || output == OUT_BAILE) || (!broadcast && speakerStream && key != "n$jamHost")); player?.setStereoUpgrade(stereoUpgrade); player?.setVolume(gain.left, gain.right) } catch (_: Throwable) {} }
        fun setVolume(v: Int) { volume = v.coerceIn(0, 100); refreshVolume() }
        // The startMix loop runs while any player returns true here.
        fun mixingNeeded() = wantPlay || playing
        // False after a terminal failure until recovery429 reports that a new window is due.
        // evTick uses this to skip dead decoders.
        internal fun canDecode429(now: Long) = !terminalFailure429 || recovery429.newWindowDue(now)
        internal fun failed429() = terminalFailure429
        // Listener only. Before prepare it just stores the position for the prepare catch-up;
        // afterwards remoteSync429 decides whether the drift is worth a seek.
        internal fun syncRemote429(ms: Int) { if (broadcast) return
            if (!prepared) { posMs = ms.coerceIn(0, 86_400_000); seekAt = SystemClock.elapsedRealtime(); return }
            val now = SystemClock.elapsedRealtime(); val actual = try { player?.currentPosition } catch (_: Throwable) { null }
            if (remoteSync429.shouldSeek(now, ms, actual, playing && !buffering && durMs > 0)) seek(ms) }
        // Revives a terminally failed listener once a new window is due. It plays as a recovery,
        // so the budget and watchdog are not reset.
        internal fun reviveIfDue429(a: Activity, id: String, vol: Int, pos: Int) {
            if (terminalFailure429 && recovery429.newWindowDue(SystemClock.elapsedRealtime())) play(a, id, vol, pos, recovering429 = true)
        }
        // Clears every timer and the decoder. keepBroadcast keeps the recover beat and the
        // announcement. The player leaves the map only if it is still the one registered under its
        // key.
        fun release(keepBroadcast: Boolean = false) { if (!keepBroadcast) recoverBeat429 = null; generation += 1; retryFromBuffering429 = null; bufferingSince429 = 0L; retryTask429?.let(ui::removeCallbacks); retryTask429 = null; retryAction429 = null; prepareTimeout?.let(ui::removeCallbacks); prepareTimeout = null; ui.removeCallbacks(pulse); if (!keepBroadcast) silence(); player?.let { try { it.release() } catch (_: Throwable) {} }; player = null; prepared = false; wantPlay = false; playing = false; posMs = 0; durMs = 0; if (active()) players.remove(key) }
    }
    /**
     * Maps each key to its active Player; active() checks this map.
     */
    internal val players = HashMap<String, Player>()
    /**
     * Created on first use; every top-level play, pause and output call goes to this broadcasting
     * player.
     */
    private val own by lazy { Player("own", true) }
    const val OUT_FONE = 0; const val OUT_SPEAKER = 1
    const val OUT_CAR = 2
    const val OUT_BAILE = 3
    private var outputMode = OUT_SPEAKER
    /**
     * The value is clamped to 0..3. Car and baile start at source volume 0 until onSourceVolume
     * reports a level; the other modes use 100. Volume and announcement are then reapplied.
     */
    var output: Int
        @JvmStatic get() = outputMode
        set(v) { outputMode = v.coerceIn(OUT_FONE, OUT_BAILE)
            sourceVolume = if (outputMode == OUT_CAR || outputMode == OUT_BAILE) 0 else 100
            own.stereoUpgrade = false
            own.refreshVolume(); own.reannounce() }
    @JvmStatic var outputCarPlate = ""
    /**
     * Sent in the car announcement prefix. onSourceVolume also uses it to ignore levels from other
     * vehicles.
     */
    @JvmStatic var outputCar = 0
    internal var speakerOnGround = false
    private var sourceVolume = 100; private var sourcePan = 0f
    private var localSpeakerVolume = 100
    /**
     * Maps localSpeakerVolume 0..100 to a factor of 0..1.
     */
    internal fun localSpeakerGain(): Float = localSpeakerVolume / 100f
    /**
     * All decoders are refreshed at once. startMix keeps nearby volumes tracking the new gain.
     */
    fun setLocalSpeakerVolume(value: Int) {
        localSpeakerVolume = value.coerceIn(0, 100)
        own.refreshVolume()
        near.values.forEach { it.refreshVolume() }
        HypePhoneSpotify.mixNativeVolume()
        startMix()
    }
    /**
     * Ignored on headphones, or in car mode when the report is for a different vehicle. pan
     * -100..100 becomes -1..1, so 50 gives 0.5. The stereo upgrade applies only to car output with
     * bass.
     */
    internal fun onSourceVolume(v: Int, vehicle: Int, ground: Boolean, pan: Int = 0, bass: Boolean = false) { if (output == OUT_FONE || (output == OUT_CAR && outputCar > 0 && outputCar != vehicle)) return
        speakerOnGround = output == OUT_SPEAKER && ground
        own.stereoUpgrade = output == OUT_CAR && bass; sourceVolume = v.coerceIn(0, 100); sourcePan = pan.coerceIn(-100, 100) / 100f; own.refreshVolume() }

    var onState: (() -> Unit)?
        get() = own.onState
        set(v) { own.onState = v }
    var onEnded: (() -> Unit)?
        get() = own.onEnded
        set(v) { own.onEnded = v }
    var onError: ((String) -> Unit)?
        get() = own.onError
        set(v) { own.onError = v }
    val posMs: Int get() = own.posMs
    val durMs: Int get() = own.durMs
    val playing: Boolean get() = own.playing
    val wantsPlayback: Boolean get() = own.mixingNeeded()
    val currentId: String get() = own.videoId
    /**
     * Own playback always starts at 0 s and carries info in its announcements.
     */
    fun play(a: Activity, id: String, vol: Int, info: String = "") { own.info = info; own.play(a, id, vol, 0) }
    fun pause() { own.pause() } fun resume() { own.resume() } fun seek(ms: Int) { own.seek(ms) }
    fun setVolume(v: Int) { own.setVolume(v) } fun active() = own.active(); fun release(keepBroadcast: Boolean = false) { own.release(keepBroadcast) }
    internal fun testRecovery() {}

    /* Nearby audio: at most MAX_NEAR sources decode at once; the quietest one
       gives way to a louder newcomer. */
    private const val MAX_NEAR = 2
    /**
     * Listener Players for track ids, keyed by source number.
     */
    private val near = HashMap<Int, Player>()
    /**
     * Raw volumes used to pick the weakest decoder. The jam host is stored as 1000, so it never
     * gives way.
     */
    internal val nearVol = HashMap<Int, Int>()
    internal val nearPan = HashMap<Int, Float>()
    internal val nearCar = HashMap<Int, Boolean>()
    internal val nearGain = HashMap<Int, HypeMusicGain>()
    /**
     * The earliest time nearLocal may build a new MediaPlayer for a source after an error.
     */
    private val localRetry = HashMap<Int, Long>()
    /**
     * Error times per source within the last 60 s; they set the retry backoff.
     */
    private val localFails429 = HashMap<Int, ArrayList<Long>>()
    /**
     * Pending 3 s drops; each fresh update cancels and replaces one.
     */
    private val nearStop = HashMap<Int, Runnable>()
    /**
     * seen is wall-clock milliseconds and ages entries out of nearbySources.
     */
    class Source(val from: Int, var name: String, var info: String, var id: String, var car: Boolean, var seen: Long)
    private val sources = HashMap<Int, Source>()
    /**
     * Sources in this set are hidden from the list and cannot host a jam.
     */
    private val baileSources = HashSet<Int>()
    /* Jam: the listener follows one nearby host at its own volume. */
    var jamHost = -1
        private set
    var jamName = ""
        private set
    internal var jamVolume = 60
    /**
     * Plain MediaPlayers for hp:/rd: ids. nearMpId records which id each one plays.
     */
    internal val nearMp = HashMap<Int, MediaPlayer>()
    private val nearMpId = HashMap<Int, String>()
    internal var mixing = false
    /**
     * One 250 ms loop refreshes nearby volumes while anything wants playback; the mixing flag
     * stops a second loop from starting. Own only keeps the loop alive, since own's volume is
     * refreshed by its own callers.
     */
    internal fun startMix() { if (mixing) return; mixing = true
        ui.post(object : Runnable { override fun run() {
            val keep = near.values.any { it.mixingNeeded() } || nearMp.isNotEmpty() || own.mixingNeeded()
            if (!keep) { mixing = false; return }
            near.values.forEach { it.refreshVolume() }
            ui.postDelayed(this, 250)
        } })
    }
    /**
     * Lists sources seen in the last 3.5 s, excluding baile sources, sorted by name.
     */
    fun nearbySources(): List<Source> { val now = System.currentTimeMillis(); return sources.values.filter { now - it.seen < 3500 && it.from !in baileSources }.sortedBy { it.name } }
    /**
     * Needs premium and a known source. The host's decoder switches to jamVolume at once, and
     * onNear keeps it there.
     */
    fun joinJam(from: Int, vol: Int) { if (from in baileSources) return; if (!HypeMusicPremium.premium) { HypePhone.appToast("Jam é do Spotify Premium."); return }
        val s = sources[from] ?: return
        jamHost = from; jamName = s.name; jamVolume = vol.coerceIn(1, 100); near[from]?.setVolume(jamVolume); nearMp[from]?.let { try { it.setVolume(jamVolume / 100f, jamVolume / 100f) } catch (_: Throwable) {} }
        onJam?.invoke() }
    /**
     * The host's decoder is dropped, so the next update rebuilds it at the normal distance volume.
     */
    fun leaveJam() { if (jamHost < 0) return; val h = jamHost; jamHost = -1; jamName = ""; dropNear(h); onJam?.invoke() }
    var onJam: (() -> Unit)? = null
    fun setJamVolume(v: Int) { jamVolume = v.coerceIn(1, 100); if (jamHost >= 0) { near[jamHost]?.setVolume(jamVolume); nearMp[jamHost]?.let { try { it.setVolume(jamVolume / 100f, jamVolume / 100f) } catch (_: Throwable) {} } } }
    /**
     * Rejects out-of-range numbers and oversized strings. A positive volume marks the source as
     * baile and a zero volume clears it. Baile sources are never car or bass.
     */
    fun onBaileNear(a: Activity, from: Int, id: String, pos: Int, vol: Int, name: String, info: String, pan: Int) {
        if (from !in 0..999 || id.length > 60 || info.length > 300) return
        if (vol > 0) baileSources += from else baileSources -= from
        if (jamHost == from) leaveJam()
        onNear(a, from, id, pos, vol, name, info, false, pan, false)
    }
    /**
     * Each update cancels the pending drop, records the source for the list, enforces MAX_NEAR,
     * feeds a Player or a MediaPlayer, and schedules a new 3 s drop.
     */
    fun onNear(a: Activity, from: Int, id: String, pos: Int, vol: Int, name: String = "", info: String = "", car: Boolean = false, pan: Int = 0, bass: Boolean = false) {
        nearStop.remove(from)?.let(ui::removeCallbacks)
        if (vol <= 0 || !validAny(id)) { sources.remove(from) } else { val s = sources.getOrPut(from) { Source(from, name, info, id, car, 0L) }; if (name.isNotEmpty()) s.name = name.replace('_', ' '); s.info = info; s.id = id; s.car = car; s.seen = System.currentTimeMillis() }
        if (vol <= 0 || !validAny(id)) { if (from == jamHost) endJam(); dropNear(from); return }
        // Only a source without a live decoder competes. With two active at volumes 40 and 70, a
        // newcomer at 50 replaces the 40, while a newcomer at 30 is ignored.
        if ((near[from]?.mixingNeeded() != true) && !nearMp.containsKey(from)) {
            val active = near.values.count { it.mixingNeeded() } + nearMp.size
            if (active >= MAX_NEAR) {
                val weak = nearVol.filter { near[it.key]?.mixingNeeded() == true || nearMp.containsKey(it.key) }.minByOrNull { it.value } ?: return
                if (weak.value >= vol) return
                dropNear(weak.key)
            }
        }
        // Non-host volume is 80% of the report, kept in 1..100; 50 becomes 40.
        val eff = if (from == jamHost) jamVolume else (vol * 0.8f).toInt().coerceIn(1, 100)
        nearVol[from] = if (from == jamHost) 1000 else vol
        nearPan[from] = if (from == jamHost) 0f else pan.coerceIn(-100, 100) / 100f
        nearCar[from] = car
        startMix()
        // hp:/rd: ids go to a MediaPlayer, and any Player for the source is released first.
        if (!validId(id)) {
            near.remove(from)?.release(); nearLocal(a, from, id, pos, eff, info)
        } else {
            nearMp.remove(from)?.let { try { it.release() } catch (_: Throwable) {} }; nearMpId.remove(from)
            val p = near[from]
            // Same track: revive it if due, update its routing and volume, then sync to the
            // reported second converted to milliseconds.
            if (p != null && p.videoId == id) {
                p.reviveIfDue429(a, id, eff, pos); p.speakerStream = !car; p.stereoUpgrade = car && bass && from != jamHost; p.pan = nearPan[from] ?: 0f; p.setVolume(eff)
                p.syncRemote429(pos * 1000)
            } else {
                // A new or changed track gets a fresh Player starting at the reported second.
                p?.release()
                val created = Player("n$from", false)
                created.pan = nearPan[from] ?: 0f; created.speakerStream = !car; created.stereoUpgrade = car && bass && from != jamHost
                created.play(a, id, eff, pos)
                near[from] = created
            }
        }
        // Without a fresh update within 3 s the source is dropped.
        val stop = Runnable { nearStop.remove(from); sources.remove(from); if (from == jamHost) endJam(); dropNear(from) }
        nearStop[from] = stop; ui.postDelayed(stop, 3_000)
    }
    /**
     * Unlike leaveJam, this keeps the decoder and tells the user that the jam ended.
     */
    private fun endJam() { if (jamHost < 0) return; jamHost = -1; jamName = ""; HypePhone.appToast("A Jam terminou"); onJam?.invoke() }
    /**
     * Removes every per-source decoder and table entry and cancels the pending drop. sources and
     * localFails429 are left as they are.
     */
    private fun dropNear(from: Int) { near.remove(from)?.release(); nearMp.remove(from)?.let { try { it.release() } catch (_: Throwable) {} }; nearMpId.remove(from); nearVol.remove(from); nearPan.remove(from); nearCar.remove(from); nearGain.remove(from); localRetry.remove(from); nearStop.remove(from)?.let(ui::removeCallbacks) }

    /**
     * The same id keeps the current player. hp: ids are re-seeked when they drift by more than 1.2
     * s; playing at 10 000 ms with pos 12 means a 2 000 ms drift, so it seeks.
     */
    private fun nearLocal(a: Activity, from: Int, id: String, pos: Int, vol: Int, info: String) {
        val current = nearMp[from]
        if (current != null && nearMpId[from] == id) {
            try { if (id.startsWith("hp:") && current.isPlaying && kotlin.math.abs(current.currentPosition - pos * 1000) > 1_200) current.seekTo(pos * 1000) } catch (_: Throwable) {}
            try {
                val g = nearGain.getOrPut(from) { HypeMusicGain() }
                val v = if (from == jamHost) jamVolume / 100f else (nearVol[from] ?: 0) * 0.008f * (if (nearCar[from] == true) 1f else localSpeakerGain())
                g.update(v, if (from == jamHost) 0f else nearPan[from] ?: 0f, true); current.setVolume(g.left, g.right)
            } catch (_: Throwable) {}
            return
        }
        // Waits out the backoff set by the error listener.
        val due = localRetry[from] ?: 0L
        if (due > SystemClock.elapsedRealtime()) return
        try { current?.release() } catch (_: Throwable) {}
        val mp = MediaPlayer()
        nearMp[from] = mp
        nearMpId[from] = id
        try {
            mp.setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
            if (id.startsWith("hp:")) {
                // Without a builtin asset for the name, the player is dropped and nothing plays.
                val assetName = HypePhoneSpotify.builtinAsset(id.substring(3)) ?: run { nearMp.remove(from); mp.release(); return }
                a.assets.openFd(assetName).use { fd -> mp.setDataSource(fd.fileDescriptor, fd.startOffset, fd.length) }
            } else {
                // Only a clean HTTPS URL from the peer's descriptor reaches the media player.
                val url = info.split('|').getOrNull(2).orEmpty()
                val uri = try { URI(url) } catch (_: Throwable) { null }
                val unsafe = uri?.let { it.scheme != "https" || it.host.isNullOrBlank() || it.userInfo != null } ?: true
                if (unsafe || url.length > 250) { nearMp.remove(from); mp.release(); return }
                mp.setDataSource(url)
            }
            mp.setOnPreparedListener { ready ->
                if (nearMp[from] !== ready) return@setOnPreparedListener
                val g = nearGain.getOrPut(from) { HypeMusicGain() }
                // vol × 0.008 equals the 80% scale divided by 100, so vol 50 gives 0.4. The local
                // speaker gain applies only outside cars, and the jam host plays at jamVolume.
                val v = if (from == jamHost) jamVolume / 100f else (nearVol[from] ?: 0) * 0.008f * (if (nearCar[from] == true) 1f else localSpeakerGain())
                g.update(v, if (from == jamHost) 0f else nearPan[from] ?: 0f, true); ready.setVolume(g.left, g.right)
                if (id.startsWith("hp:") && pos > 0) ready.seekTo(pos * 1000)
                ready.start(); startMix()
            }
            // Backoff follows the number of errors in the last 60 s: the first waits 2 s, the
            // second 3 s, the third 5 s and any further one 30 s. A failed player is always
            // released.
            mp.setOnErrorListener { failed, what, extra -> if (nearMp[from] === failed) { nearMp.remove(from); nearMpId.remove(from); val now = SystemClock.elapsedRealtime(); val attempts = localFails429.getOrPut(from) { ArrayList() }; attempts.removeAll { now - it >= 60_000 }; attempts += now; val delay = when (attempts.size) { 1 -> 2_000L; 2 -> 3_000L; 3 -> 5_000L; else -> 30_000L }; localRetry[from] = now + delay; Log.w("HypeMusic", "stop=near_local from=$from id=$id reason=player_error what=$what extra=$extra retry=${attempts.size} delay_ms=$delay") }; try { failed.release() } catch (_: Throwable) {}; true }
            // A finished player is removed, so the next update for the source starts a new one.
            mp.setOnCompletionListener { finished -> if (nearMp[from] === finished) { nearMp.remove(from); nearMpId.remove(from) }; try { finished.release() } catch (_: Throwable) {} }
            mp.prepareAsync()
        } catch (_: Exception) { nearMp.remove(from); nearMpId.remove(from); try { mp.release() } catch (_: Throwable) {} }
    }

    /* Sources announced by the server. Player and vehicle sources take their
       positions from polled game handles; ground sources use the announced
       position. */
    internal class EvSrc(val from: Int, var id: String, var startPos: Int, var startedAt: Long,
                var name: String, var info: String, var car: Int, var ground: Boolean,
                var gx: Float, var gy: Float, var gz: Float, var bass: Boolean, var range: Float) {
        /**
         * decoder is true while evTick feeds this source to onNear. known means the position is
         * trusted this tick. polledAt orders batch polling.
         */
        var decoder = false; var vol = 0; var pan = 0; var known = false; var polledAt = 0L
        /**
         * snapshotAt stays -1 until a polled position arrives.
         */
        var announcedAt429 = SystemClock.elapsedRealtime(); var world429 = -1; var interior429 = -1; var snapshotAt = -1L
    }
    private val evSources = HashMap<Int, EvSrc>()
    const val MAX_PENDING_MS = 150_000L
    const val RESOLVE_TIMEOUT_MS = 55_000L
    const val PREPARE_TIMEOUT_MS = 20_000L
    /**
     * The number of non-decoding, non-ground sources polled per batch.
     */
    private const val EV_POLL_BUDGET = 6
    private const val EV_BATCH_TICKS = 5
    private var evBatch = emptyList<Int>()
    private var evBatchLeft = 0
    /**
     * The last world and interior pair of the listener; a change stops every source.
     */
    private var evContext429: Pair<Int, Int>? = null
    private var evSession429 = 0L
    private var evAct: Activity? = null
    private var evResyncAt429 = 0L
    /**
     * stopNear increments this, which voids a forced resync already scheduled.
     */
    private var evResyncEpoch429 = 0L
    private var evForcedResync429: Runnable? = null
    private var evLateResync429 = 0L
    private var evListenerAt429 = 0L
    /**
     * Only names the reason in the stop log; stopSrc swaps it temporarily.
     */
    private var stopReason429 = "server_musicStop"
    /**
     * Callers must pass a world and interior of at least 0, and range must lie in (1, 300]. Ground
     * sources also need finite coordinates.
     */
    fun onSrc(a: Activity, from: Int, id: String, pos: Int, name: String, info: String, car: Int, ground: Boolean, x: Float, y: Float, z: Float, bass: Boolean, range: Float, world429: Int = -1, interior429: Int = -1) {
        if (from !in 0..999 || !validAny(id) || car !in 0..2000 || world429 < 0 || interior429 < 0 || !range.isFinite() || range <= 1f || range > 300f) return
        if (ground && !(x.isFinite() && y.isFinite() && z.isFinite())) return
        // When full, the oldest announced source without a decoder makes room.
        if (!evSources.containsKey(from) && evSources.size >= 64) {
            // When all 64 entries have decoders, the new announcement is ignored.
            val oldest = evSources.values.filter { !it.decoder }.minByOrNull { it.announcedAt429 } ?: return
            stopSrc(oldest.from, "too_many_sources")
        }
        evAct = a
        val now = SystemClock.elapsedRealtime()
        if (evListenerAt429 == 0L) evListenerAt429 = now
        val s = evSources[from]
        if (s == null) evSources[from] = EvSrc(from, id, pos, now, name, info, car, ground, x, y, z, bass, range)
        else { if (s.id != id || s.car != car || s.ground != ground || s.world429 != world429 || s.interior429 != interior429) { dropNear(from); s.decoder = false; s.known = false; s.snapshotAt = -1L }; s.id = id; s.startPos = pos; s.startedAt = now; s.name = name; s.info = info; s.car = car; s.ground = ground; s.bass = bass; s.range = range; if (ground) { s.gx = x; s.gy = y; s.gz = z } }
        // Refreshes the 60 s lease for both new and existing entries.
        evSources[from]?.apply { announcedAt429 = now; this.world429 = world429; this.interior429 = interior429 }
        // Runs a tick right away and replaces any pending one.
        ui.removeCallbacks(evTick); ui.post(evTick)
    }
    /**
     * The finally restores the default reason even if the stop throws.
     */
    private fun stopSrc(from: Int, reason: String) { stopReason429 = reason; try { onSrcStop(from) } finally { stopReason429 = "server_musicStop" } }
    private fun stopNear(reason: String) {
        if (evSources.isNotEmpty() || near.isNotEmpty() || nearMp.isNotEmpty()) Log.w("HypeMusic", "stop=listener_all reason=$reason sources=${evSources.size}")
        stopNear()
    }
    /**
     * Unknown sources are ignored. The tick stops once nothing is left.
     */
    fun onSrcStop(from: Int) {
        if (evSources.remove(from) == null) return
        Log.w("HypeMusic", "stop=listener from=$from reason=$stopReason429")
        sources.remove(from)
        if (from == jamHost) endJam()
        dropNear(from)
        if (evSources.isEmpty()) ui.removeCallbacks(evTick)
    }
    /**
     * Clears all listener state, increments the epoch and cancels a forced resync. A jam ends here
     * without a toast.
     */
    fun stopNear() {
        if (jamHost >= 0) { jamHost = -1; jamName = "" }
        evSources.clear(); evResyncEpoch429 += 1; evForcedResync429?.let(ui::removeCallbacks); evForcedResync429 = null; evAct = null; evContext429 = null; evSession429 = 0L; evListenerAt429 = 0
        ui.removeCallbacks(evTick)
        sources.clear()
        (near.keys + nearMp.keys).toList().forEach(::dropNear)
    }

    /**
     * Runs every 200 ms while sources exist. It returns without reposting once empty, and onSrc
     * restarts it.
     */
    private val evTick = object : Runnable { override fun run() {
        if (evSources.isEmpty()) return
        val a = evAct
        val lx = try { PhoneBridge.nativeLocalListener() } catch (_: Throwable) { null }
        val now = SystemClock.elapsedRealtime()
        val session = runCatching { PhoneBridge.nativeLocationFollowSession().toLong() }.getOrDefault(0L)
        // A change of follow session stops every source.
        if (evSession429 != 0L && session != evSession429) { stopNear("session_changed"); return }
        if (session != 0L) evSession429 = session
        requestSources(now, false)
        for (s in evSources.values.toList()) {
            val age = now - s.announcedAt429
            // A forged future timestamp must not grant an indefinite lease.
            if (now < s.announcedAt429 || age >= 60_000L) stopSrc(s.from, "expired age_ms=$age")
            else if (HypeMusicSpatial429.expired(now, s.announcedAt429) && now - evLateResync429 >= 10_000L) {
                evLateResync429 = now; evResyncAt429 = now
                Log.i("HypeMusic", "listener=late_announce from=${s.from} age_ms=$age action=resync")
                runCatching { PhoneBridge.phoneAction(0, 18, 0, "", "") }
            }
        }
        if (evSources.isEmpty()) return
        // Without a listener position the sources are muted; after 30 s everything stops.
        if (lx == null || lx.size < 8) { if (!HypeMusicContinuity429.recent(now, evListenerAt429)) for (s in evSources.values) evMute(s.from); if (evListenerAt429 > 0 && now - evListenerAt429 >= 30_000L) { stopNear("no_listener_pos"); return } }
        if (a != null && lx != null && lx.size >= 8) {
            evListenerAt429 = now
            val listener = lx[0]; val listenerY = lx[1]; val listenerZ = lx[2]
            val fx = lx[3]; val fy = lx[4]; val myVeh = lx[7].toInt()
            val world429 = lx[5].toInt(); val interior429 = lx[6].toInt()
            val context429 = world429 to interior429
            val previousContext429 = evContext429
            // A changed world or interior stops everything and schedules a single forced request.
            if (previousContext429 != null && context429 != previousContext429) { stopNear("context_changed"); requestSources(now, true); return }
            evContext429 = context429
            for (s in evSources.values.toList()) {
                // A source in another world or interior is stopped; a negative value on the source
                // would match any.
                if ((s.world429 >= 0 && s.world429 != world429) || (s.interior429 >= 0 && s.interior429 != interior429)) { stopSrc(s.from, "other_world"); requestSources(now, true) }
            }
            val all = evSources.values.toList()
            // Positions are polled in batches; a batch is renewed after EV_BATCH_TICKS
            // ticks or once one of its sources is gone or no longer needs polling.
            if (evBatchLeft <= 0 || evBatch.any { evSources[it]?.let { source -> source.ground || source.decoder } != false }) {
                // Picks up to six of the least recently polled sources that have no decoder and no
                // ground position.
                val pending = all.filter { !it.ground && !it.decoder }.sortedBy { it.polledAt }.take(EV_POLL_BUDGET)
                for (s in pending) s.polledAt = now
                evBatch = pending.map { it.from }
                evBatchLeft = EV_BATCH_TICKS
            }
            evBatchLeft -= 1
            val polled = HashSet(evBatch)
            // Decoding sources are polled every tick, outside the batch budget.
            for (s in all) if (!s.ground && s.decoder) polled.add(s.from)
            for (s in all) {
                if (!s.ground) {
                    if (s.from !in polled) continue
                    // Vehicle sources use the vehicle position and the others use the player
                    // position; a throw counts as no position.
                    val p = try { if (s.car > 0) PhoneBridge.nativeRemoteVehiclePos(s.car) else PhoneBridge.nativeRemotePlayerPos(s.from) } catch (_: Throwable) { null }
                    if (p != null && p.size >= 3 && p[0].isFinite() && p[1].isFinite() && p[2].isFinite()) { s.gx = p[0]; s.gy = p[1]; s.gz = p[2]; s.snapshotAt = now }
                    // A decoding source keeps its last position for a short grace period.
                    s.known = if (s.snapshotAt < 0) false else s.snapshotAt == now || (s.decoder && HypeMusicContinuity429.recent(now, s.snapshotAt))
                } else s.known = true
                // Inside the source's own vehicle the volume is 100 and centered; otherwise
                // HypeMusicSpatial429.mix sets volume and pan from distance and facing.
                val inside = s.car > 0 && myVeh == s.car
                var vol = 0; var pan = 0
                if (inside) vol = 100
                else if (s.known) {
                    val mixed = HypeMusicSpatial429.mix(listener, listenerY, listenerZ, fx, fy, s.gx, s.gy, s.gz, s.range, s.car > 0)
                    vol = mixed.volume; pan = mixed.pan
                }
                s.vol = vol; s.pan = pan
            }
            // Keeps sources that are audible, or decoding with a position unknown for the moment,
            // as long as their Player is not blocked by a terminal failure. The loudest MAX_NEAR
            // are kept.
            val heardNow = all.filter {
                val p = near[it.from]
                (it.vol > 0 || (it.decoder && !it.known)) && (p?.canDecode429(now) != false)
            }.sortedByDescending { it.vol }.take(MAX_NEAR)
            // Decoders that fell out are dropped, except a failed Player, which stays so
            // reviveIfDue429 can restart it when its window opens.
            for (s in all) if (s.decoder && s !in heardNow) { if (near[s.from]?.failed429() != true) dropNear(s.from); s.decoder = false }
            for (s in heardNow) {
                // A kept source with no position is muted; evMute's 3 s drop ends it unless it
                // becomes audible again.
                if (s.vol <= 0) { evMute(s.from); continue }
                // The live position adds whole seconds since the announcement; startPos 30 with 4
                // 500 ms elapsed gives 34.
                val livePos = s.startPos + ((now - s.startedAt) / 1000L).toInt()
                onNear(a, s.from, s.id, livePos, s.vol, s.name, s.info, s.car > 0, s.pan, s.bass)
                // This reflects whether onNear actually kept a decoder, since it can refuse under
                // MAX_NEAR or backoff.
                s.decoder = (near.containsKey(s.from) || nearMp.containsKey(s.from))
            }
        }
        ui.postDelayed(this, 200L)
    } }

    private fun requestSources(now: Long, afterContextChange: Boolean = false) {
        // afterContextChange bypasses the normal 20-second rate limit with a
        // single delayed request.
        if (afterContextChange) {
            // Sent after 2 s, and only if the session has not changed meanwhile.
            if (evForcedResync429 != null) return
            // The epoch and session are captured now so the delayed request can tell whether
            // anything changed.
            val epoch = evResyncEpoch429
            val session = runCatching { PhoneBridge.nativeLocationFollowSession().toLong() }.getOrDefault(0L)
            val task = Runnable {
                evForcedResync429 = null
                if (epoch == evResyncEpoch429 && session > 0L &&
                    runCatching { PhoneBridge.nativeLocationFollowSession().toLong() }.getOrDefault(0L) == session) {
                    evResyncAt429 = SystemClock.elapsedRealtime()
                    runCatching { PhoneBridge.phoneAction(0, 18, 0, "", "") }
                }
            }
            evForcedResync429 = task
            ui.postDelayed(task, 2_000L)
            return
        }
        // For example, a last request at 5 000 ms blocks one at 20 000 ms and allows one at 25 000
        // ms.
        if (now - evResyncAt429 < 20_000) return
        evResyncAt429 = now
        try { PhoneBridge.phoneAction(0, 18, 0, "", "") } catch (_: Throwable) {}
    }
    /**
     * Only sources with a decoder are muted. nearVol 0 makes them first to give way to a newcomer.
     */
    private fun evMute(from: Int) {
        if (!near.containsKey(from) && !nearMp.containsKey(from)) return
        near[from]?.setVolume(0)
        nearMp[from]?.let { try { it.setVolume(0f, 0f) } catch (_: Throwable) {} }
        nearVol[from] = 0
        // Keep the muted decoder for a grace period before dropping it.
        if (nearStop.containsKey(from)) return
        val stop = Runnable { nearStop.remove(from); sources.remove(from); if (from == jamHost) endJam(); dropNear(from) }
        nearStop[from] = stop; ui.postDelayed(stop, 3_000)
    }

    /**
     * A search result; id always passed validId when it comes from the request path.
     */
    class Item(val id: String, val title: String, val channel: String, val thumb: String)
    /**
     * Caches up to 40 normalized queries.
     */
    private val searchCache = LruCache<String, List<Item>>(40)
    /**
     * Audius queries go straight to the catalog. The query is trimmed, lowercased and its
     * whitespace collapsed, so "  Lo  FI " becomes "lo fi". Under two characters the result is
     * empty, and a cache hit answers synchronously.
     */
    fun search(a: Activity, q: String, provider: String = "youtube", done: (List<Item>?, String?) -> Unit) {
        if (provider == "audius") { HypeMusicCatalog.search(q, done); return }
        val key = q.trim().lowercase().replace(Regex("\\s+"), " ")
        if (key.length < 2) { done(emptyList(), null); return }
        searchCache[key]?.let { done(it, null); return }
        HypePhoneApi.request(a, "state?kind=music&q=" + URLEncoder.encode(key, "UTF-8")) { res, err ->
            if (res == null) { done(null, err); return@request }
            val arr = res.optJSONArray("items"); val out = ArrayList<Item>()
            // Entries with an invalid id are skipped; the title is cut to 120 characters and the
            // channel to 80.
            if (arr != null) for (i in 0 until arr.length()) { val o = arr.optJSONObject(i) ?: continue; val idv = o.optString("id"); if (validId(idv)) out.add(Item(idv, o.optString("title").take(120), o.optString("channel").take(80), o.optString("thumb"))) }
            // Successful results are cached even when empty; errors are not.
            searchCache.put(key, out); done(out, null)
        }
    }
    /**
     * Catalog ids get an empty URL, which thumb ignores.
     */
    fun thumbUrl(id: String) = if (HypeMusicCatalog.validId(id)) "" else "https://i.ytimg.com/vi/$id/mqdefault.jpg"

    /**
     * The cache is sized in bitmap bytes, up to 12 MiB.
     */
    private val thumbs = object : LruCache<String, Bitmap>(12 * 1024 * 1024) { override fun sizeOf(k: String, v: Bitmap) = v.byteCount }
    /**
     * view.tag records the last requested URL, so a download that finishes after the view moved on
     * is not shown.
     */
    fun thumb(view: ImageView, url: String) {
        if (url.isEmpty()) return
        view.tag = url
        thumbs[url]?.let { view.setImageBitmap(it); return }
        io.execute {
            val bmp = runCatching {
                val safeUri = URI(url)
                // Only https URLs on i.ytimg.com without user info are fetched. With redirects off
                // and a required 200 response, the bytes come from that host.
                require(safeUri.scheme == "https" && safeUri.host == "i.ytimg.com" && safeUri.userInfo == null)
                val c = URL(url).openConnection() as HttpURLConnection
                try {
                    c.connectTimeout = 8000; c.readTimeout = 12000; c.instanceFollowRedirects = false
                    require(c.responseCode == 200)
                    // Bodies over 1 MiB are rejected. A failed decode yields null, which ends the
                    // task without caching anything.
                    val bytes = c.inputStream.use { it.readBytes() }; require(bytes.size <= 1024 * 1024)
                    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                } finally { c.disconnect() }
            }.getOrNull() ?: return@execute
            thumbs.put(url, bmp)
            ui.post { if (view.tag == url) view.setImageBitmap(bmp) }
        }
    }
}
