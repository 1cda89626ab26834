/*
 * Plays positional mining sounds around the player. receive parses JSON cues that start or stop
 * one voice per source and keeps at most four voices. A main-looper tick runs every 32 ms while
 * voices remain: it recomputes stereo gains from the native listener, keeps looping streams at the
 * right volume, or fires impact one-shots at fixed offsets. The SoundPool is built on the first
 * cue and its samples become ready asynchronously. stopAll ends every voice and the tick.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import org.json.JSONObject
import kotlin.math.pow
import kotlin.math.sqrt

object HypeMinerNearbyAudio {
    /**
     * One voice per source. The epoch links a stop cue to the start it belongs to. A stream of 0
     * means nothing is looping, and a cycle of -1 means impact counting has not begun.
     */
    private data class Voice(
        val source: Int,
        val epoch: Int,
        val kind: Int,
        val tool: Int,
        val x: Float,
        val y: Float,
        val z: Float,
        val start: Long,
        val end: Long,
        var stream: Int = 0,
        var cycle: Int = -1,
    )

    private val handler = Handler(Looper.getMainLooper())
    private val voices = LinkedHashMap<Int, Voice>()
    /**
     * Sample ids and their load flags are indexed like files. An asset that fails to open keeps id
     * 0 and is never marked ready.
     */
    private val ids = IntArray(5)
    private val ready = BooleanArray(5)
    private val files = arrayOf("impact", "stone", "drill", "laser", "furnace")
    private var pool: SoundPool? = null
    private var running = false
    private var owner: Activity? = null
    /**
     * Counts streams and one-shots started by the tick; the finish sound on a stop cue is not
     * counted.
     */
    internal var played = 0
        private set

    @JvmStatic
    fun receive(activity: Activity, payload: String) {
        if (payload.length > 512) return
        val cue = try { JSONObject(payload) } catch (_: Throwable) { return }
        val source = cue.optInt("source", -1)
        val epoch = cue.optInt("epoch")
        // A missing epoch reads as 0 and is rejected along with any source outside 0..999.
        if (source !in 0..999 || epoch <= 0) return
        owner = activity
        prepare(activity)
        if (cue.optInt("stop") == 1) {
            val voice = voices[source]
            // A stop carrying an older epoch is ignored, so a late stop cannot silence a newer
            // voice from the same source.
            if (voice == null || voice.epoch != epoch) return
            stop(voice)
            voices.remove(source)
            // A finished stop of kind 1 or 2 plays sample 1 once at the voice's position, but only
            // when a listener exists and that sample has loaded.
            if (cue.optInt("finished") == 1 && (voice.kind == 1 || voice.kind == 2)) {
                HypeSoundizeBridge.nativeListener()?.takeIf { ready[1] }?.let { listener ->
                    val (left, right) = gains(voice, listener)
                    pool?.play(ids[1], left, right, 1, 0, 1f)
                }
            }
            return
        }
        val duration = cue.optInt("durationMs")
        val kind = cue.optInt("kind")
        // Durations must fall between 1 and 120 seconds.
        if (duration !in 1_000..120_000 || kind !in listOf(1, 2, 14, 15, 16, 17, 18)) return
        // Restarting a source stops its old stream first, so it does not hold a slot.
        voices.remove(source)?.let(::stop)
        // Drop the voice farthest from the listener when all slots are taken.
        if (voices.size >= 4) {
            val listener = HypeSoundizeBridge.nativeListener()
            var old = voices.values.first()
            var distance = listener?.let { (old.x - it[0]).pow(2) + (old.y - it[1]).pow(2) } ?: 0f
            for (candidate in voices.values.drop(1)) {
                val next = listener?.let { (candidate.x - it[0]).pow(2) + (candidate.y - it[1]).pow(2) } ?: 0f
                // Keeps the largest squared horizontal distance, ignoring z. Without a listener
                // every distance is 0, so the first-inserted voice is dropped.
                if (distance.compareTo(next) < 0) { old = candidate; distance = next }
            }
            stop(old)
            voices.remove(old.source)
        }
        val now = SystemClock.elapsedRealtime()
        voices[source] = Voice(source, epoch, kind, cue.optInt("tool"),
            cue.optDouble("x").toFloat(), cue.optDouble("y").toFloat(), cue.optDouble("z").toFloat(),
            now, now + duration)
        // The running flag prevents a second tick chain from being posted.
        if (!running) { running = true; handler.post(tick) }
    }

    @JvmStatic
    fun stopAll() {
        voices.values.forEach(::stop)
        voices.clear()
        handler.removeCallbacks(tick)
        running = false
        // autoPause also pauses one-shots that are still sounding.
        pool?.autoPause()
    }

    private fun prepare(activity: Activity) {
        // The pool is built once and reused for later activities.
        if (pool != null) return
        val next = SoundPool.Builder().setMaxStreams(4)
            .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).build()).build()
        next.setOnLoadCompleteListener { _, id, status ->
            if (status == 0) ids.indexOf(id).takeIf { it >= 0 }?.let { ready[it] = true }
        }
        files.forEachIndexed { index, name ->
            ids[index] = try { activity.assets.openFd("audio/miner/$name.wav").use { next.load(it, 1) } } catch (_: Throwable) { 0 }
        }
        pool = next
    }

    private val tick = object : Runnable {
        override fun run() {
            val now = SystemClock.elapsedRealtime()
            val activity = owner
            val listener = HypeSoundizeBridge.nativeListener()
            val iterator = voices.values.iterator()
            while (iterator.hasNext()) {
                val voice = iterator.next()
                // Expired voices, and all voices once the activity is gone, are removed.
                if (now >= voice.end || activity == null || activity.isDestroyed) {
                    stop(voice); iterator.remove(); continue
                }
                // Losing focus or the listener stops the stream but keeps the voice. Because
                // stream resets to 0, a new stream starts later.
                if (listener == null || !activity.hasWindowFocus()) { stop(voice); continue }
                val (left, right) = gains(voice, listener)
                if (left + right <= 0.001f) { stop(voice); continue }
                val soundIndex = when {
                    voice.kind == 14 -> 4
                    // Kinds 16 and 17 are tracked but make no looping sound.
                    voice.kind == 16 || voice.kind == 17 -> -1
                    voice.tool == 3 -> 3
                    else -> 2
                }
                // One impact sound per hit offset inside each 3133 ms cycle.
                if (voice.kind == 1 && voice.tool == 1) {
                    val elapsed = (now - voice.start).toInt()
                    // Example: elapsed 7000 gives 2 full cycles (12 hits), phase 734 passes 2
                    // offsets, so cycle is 14.
                    val full = elapsed / 3_133 * 6
                    val phase = elapsed % 3_133
                    val inCycle = intArrayOf(167, 700, 1_200, 1_717, 2_367, 2_883).count { it <= phase }
                    val cycle = full + inCycle
                    // The first tick only records the cycle, so no impact sounds at the start. At
                    // most one impact plays per tick even if several offsets were passed.
                    if (cycle != voice.cycle && voice.cycle >= 0 && ready[0]) {
                        pool?.play(ids[0], left, right, 1, 0, 1f); played++
                    }
                    voice.cycle = cycle; continue
                }
                if (soundIndex < 0 || !ready[soundIndex]) continue
                if (voice.stream == 0) {
                    // A loop count of -1 repeats forever. A result of 0 means play failed, and it
                    // is retried on the next tick.
                    voice.stream = pool?.play(ids[soundIndex], left, right, 2, -1, 1f) ?: 0
                    if (voice.stream != 0) played++
                } else pool?.setVolume(voice.stream, left, right)
            }
            // The tick stops rescheduling itself once no voices remain.
            running = voices.isNotEmpty()
            if (running) handler.postDelayed(this, 32)
        }
    }

    internal fun activeStreams() = voices.values.count { it.stream != 0 }

    private fun stop(voice: Voice) {
        if (voice.stream != 0) pool?.stop(voice.stream)
        voice.stream = 0
    }

    // Listener holds position at 0..2 and facing direction at 3..4.
    private fun gains(voice: Voice, listener: FloatArray): Pair<Float, Float> {
        val dx = voice.x - listener[0]; val dy = voice.y - listener[1]; val dz = voice.z - listener[2]
        val distance = sqrt(dx * dx + dy * dy + dz * dz)
        // The facing length is floored so the division below cannot divide by zero.
        val forwardLength = sqrt(listener[3] * listener[3] + listener[4] * listener[4]).coerceAtLeast(0.001f)
        // Pan comes from the cross product of the offset and the facing direction. Distances under
        // 1 count as 1.
        val pan = ((dx * listener[4] - dy * listener[3]) / (forwardLength * distance.coerceAtLeast(1f)))
            .coerceIn(-1f, 1f)
        // Setting 11 is read as a percentage, defaulting to 100.
        val sound = (BigMapBridge.nativeGetGameSettingInfo(11)?.get(0) ?: 100) / 100f
        // Example: at distance 10 and full setting, 0.6² × 0.55 = 0.198. Sources 25 or more away
        // are silent.
        val level = (1f - (distance / 25f)).coerceIn(0f, 1f).pow(2) * sound * 0.55f
        // Equal-power panning: a pan of 0 gives each side about 0.707 of level.
        return (sqrt((1f - pan) / 2f) * level) to (sqrt((1f + pan) / 2f) * level)
    }
}
