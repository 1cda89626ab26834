/*
 * Plays the miner's world sounds in step with an in-game action described by a short JSON command.
 * Each accepted command bumps a generation counter and starts a main-thread polling loop. The loop
 * ends once a newer command arrives, the activity finishes or loses focus, or the duration runs
 * out. Pickaxe work polls the animation frame every 32 ms to sound each contact, and other kinds
 * reloop their sound every 1600 ms.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import kotlin.jvm.JvmStatic
import org.json.JSONObject

object HypeMinerWorldAudio {
    private val handler = Handler(Looper.getMainLooper())
    private var generation = 0
    private var lastKind = 0
    private var rockX = 0f
    private var rockY = 0f
    private var rockZ = 0f

    // Instantes de contato (ms) da picareta dentro do ciclo da animação, que recomeça em 3133 ms.
    private val pickContacts = intArrayOf(167, 700, 1200, 1717, 2367, 2883)
    /**
     * These are reset for each new action; -1 means no impact has been measured yet.
     */
    internal var pickImpactCount = 0
        private set
    internal var lastPickImpactErrorMs = -1
        private set

    @JvmStatic
    fun receive(activity: Activity, payload: String) {
        if (payload.length > 256) return
        val command = runCatching { JSONObject(payload) }.getOrNull() ?: return
        // Any parseable payload increments this, even one rejected below, so it still cancels the
        // running loop.
        val currentGeneration = ++generation
        HypeMinerAudio.stop()
        if (command.optInt("stop") == 1) {
            val shouldDrop = lastKind == 1 || lastKind == 2
            if (command.optInt("finished") == 1 && lastKind == 1) {
                ServicesBridge.minerBurst(rockX, rockY, rockZ - 0.5f)
            }
            lastKind = 0
            HypeMinerAudio.stop()
            if (command.optInt("finished") == 1 && shouldDrop) {
                HypeMinerAudio.prepare(activity)
                HypeMinerAudio.play(1)
            }
            return
        }

        val kind = command.optInt("kind")
        val tool = command.optInt("tool")
        val duration = command.optInt("durationMs")
        // Unlisted kinds and durations outside 1 to 120 seconds are ignored, after the current
        // sound has already been stopped.
        if (kind !in listOf(1, 2, 14, 15, 16, 17, 18) || duration !in 1000..120000) return
        lastKind = kind
        rockX = command.optDouble("x", 0.0).toFloat()
        rockY = command.optDouble("y", 0.0).toFloat()
        rockZ = command.optDouble("z", 0.0).toFloat()
        HypeMinerAudio.prepare(activity)
        val endsAt = SystemClock.elapsedRealtime() + duration
        var previousPickFrame = -1
        pickImpactCount = 0
        lastPickImpactErrorMs = -1
        handler.post(object : Runnable {
            override fun run() {
                if (currentGeneration != generation) return
                if (activity.isFinishing || activity.isDestroyed || !activity.hasWindowFocus() || SystemClock.elapsedRealtime() >= endsAt) {
                    HypeMinerAudio.stop()
                    return
                }
                HypeMinerAudio.prepare(activity)
                when {
                    kind == 1 && tool == 1 -> {
                        val currentFrame = ServicesBridge.minerPickFrameMs()
                        // An impact needs two consecutive non-negative frames.
                        if (currentFrame >= 0 && previousPickFrame >= 0) {
                            // A contact counts when it lies in (previous, current]. A backwards
                            // frame means the cycle wrapped, so the window covers previous to 3133
                            // plus 0 to current; for example, previous 2850 and current 20 catches
                            // 2883.
                            val crossedImpact = pickContacts.lastOrNull { contact ->
                                if (currentFrame >= previousPickFrame) {
                                    contact > previousPickFrame && contact <= currentFrame
                                } else {
                                    contact > previousPickFrame || contact <= currentFrame
                                }
                            }
                            if (crossedImpact != null) {
                                HypeMinerAudio.play(0, 80L, 0.52f)
                                pickImpactCount++
                                lastPickImpactErrorMs = if (currentFrame >= crossedImpact) {
                                    currentFrame - crossedImpact
                                } else {
                                    // Contact 2883 detected at frame 20 gives 3133 - 2883 + 20 =
                                    // 270 ms.
                                    3133 - crossedImpact + currentFrame
                                }
                            }
                        }
                        previousPickFrame = currentFrame
                    }
                    kind == 14 -> HypeMinerAudio.loop(4, .45f)
                    kind == 1 && tool == 3 -> HypeMinerAudio.loop(3, .48f)
                    // Kinds 16 and 17, and kind 1 with any other tool, match no branch and only
                    // keep polling until the end time.
                    kind == 1 && tool == 2 || kind == 2 || kind == 15 || kind == 18 -> HypeMinerAudio.loop(2, .55f)
                }
                handler.postDelayed(this, if (kind == 1 && tool == 1) 32L else 1600L)
            }
        })
    }

}
