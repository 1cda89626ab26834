/*
 * Runs a polling loop that reposts itself every 500 ms on HypePhoneSpotify.ui while a player
 * exists or HypePhoneYt is active. Each tick adds to the listening time, reports an eligible track
 * once, and refreshes the progress bar and its two time labels. When neither source is present, it
 * clears ticking and returns without reposting, which is the loop's only exit.
 */
package com.zalvator.game.ui

class TickerRunnable : Runnable {
    override fun run() {
                val p = HypePhoneSpotify.player
                val yt = HypePhoneYt.active()
                if (p == null && !yt) {
                    HypePhoneSpotify.ticking = false
                    return
                }
                val now = android.os.SystemClock.elapsedRealtime()
                // Each gap is clamped to 0..1500 ms, so a tick that arrives 4000 ms late adds only
                // 1500, and a negative gap adds 0.
                if (HypePhoneSpotify.playing) {
                    // limita cada intervalo a 1,5s pra nao inflar o tempo ouvido
                    HypePhoneSpotify.listeningMs += (now - HypePhoneSpotify.listeningTick).coerceIn(0, 1_500)
                }
                // listeningTick moves forward even while paused, so time spent paused is not
                // counted after playback resumes.
                HypePhoneSpotify.listeningTick = now
                // reporta a reproducao de faixa YouTube uma vez, depois de ~30s ouvindo
                HypePhoneSpotify.current?.let { cur ->
                    if (!HypePhoneSpotify.listenReported && HypePhoneSpotify.listeningMs >= 30_000 &&
                        cur.source.startsWith("yt:") && !cur.source.startsWith("yt:au:")
                    ) {
                        // Setting listenReported makes the report fire once, and it stays blocked
                        // until something clears the flag.
                        HypePhoneSpotify.listenReported = true
                        // substring(3) drops the "yt:" prefix, so "yt:abc" gives "abc". Sources
                        // starting with "yt:au:" were already excluded above.
                        val yid = cur.source.substring(3)
                        PhoneBridge.phoneAction(0, 16, 0, yid, "")
                    }
                }
                val bar = HypePhoneSpotify.progressBar
                if (bar != null && bar.isAttachedToWindow) {
                    // Player reads go through runCatching, so an exception reads as 0 instead of
                    // escaping the loop.
                    val dur = if (yt) HypePhoneYt.durMs else (p?.let { runCatching { it.duration }.getOrDefault(0) } ?: 0)
                    val pos = if (yt) HypePhoneYt.posMs else (p?.let { runCatching { it.currentPosition }.getOrDefault(0) } ?: 0)
                    if (dur > 0) {
                        bar.max = dur
                        // While scrubbing, the thumb and left label are left alone so the loop
                        // does not fight the user's drag. max and the total label still update.
                        if (!HypePhoneSpotify.scrubbing) {
                            // pos is clamped into 0..dur, so pos 1200 with dur 1000 shows 1000.
                            bar.progress = pos.coerceIn(0, dur)
                            HypePhoneSpotify.progressLeft?.text = HypePhoneSpotify.fmt(pos.coerceIn(0, dur))
                        }
                        HypePhoneSpotify.progressRight?.text = HypePhoneSpotify.fmt(dur)
                    } else if (yt) {
                        // HypePhoneYt without a known duration shows an empty bar and "0:00"
                        // rather than the live state.
                        bar.max = 100; bar.progress = 0
                        HypePhoneSpotify.progressLeft?.text = "0:00"; HypePhoneSpotify.progressRight?.text = ""
                    } else {
                        // sem duracao conhecida (ao vivo) → barra cheia
                        bar.max = 100; bar.progress = 100
                        HypePhoneSpotify.progressLeft?.text = "AO VIVO"; HypePhoneSpotify.progressRight?.text = ""
                    }
                }
                // Reposting keeps the loop alive; only the early return above stops it.
                HypePhoneSpotify.ui.postDelayed(this, 500)
            }
}
