/*
 * Runs one mixing pass and then reposts itself on ui every 100 ms while any player, nearby
 * MediaPlayer or native Spotify mix still needs it. Otherwise it sets mixing to false.
 */
package com.zalvator.game.ui

import com.zalvator.game.ui.HypePhoneYt.jamHost
import com.zalvator.game.ui.HypePhoneYt.jamVolume
import com.zalvator.game.ui.HypePhoneYt.localSpeakerGain
import com.zalvator.game.ui.HypePhoneYt.mixing
import com.zalvator.game.ui.HypePhoneYt.nearCar
import com.zalvator.game.ui.HypePhoneYt.nearGain
import com.zalvator.game.ui.HypePhoneYt.nearMp
import com.zalvator.game.ui.HypePhoneYt.nearPan
import com.zalvator.game.ui.HypePhoneYt.nearVol
import com.zalvator.game.ui.HypePhoneYt.players
import com.zalvator.game.ui.HypePhoneYt.ui

class MixLoop internal constructor() : Runnable {
    override fun run() {
        for (p in players.values) p.refreshVolume()
        for ((from, mp) in nearMp) {
            val gain = nearGain.getOrPut(from) { HypeMusicGain() }
            // The jam host's volume is jamVolume as a percent. Other sources scale nearVol by
            // 0.008, so 100 gives 0.8, and by localSpeakerGain unless nearCar is true.
            val base = if (from == jamHost) jamVolume / 100f else (nearVol[from] ?: 0) * 0.008f * if (nearCar[from] == true) 1f else localSpeakerGain()
            val pan = if (from == jamHost) 0f else nearPan[from] ?: 0f
            gain.update(base, pan, false)
            // setVolume failures are swallowed so one player cannot halt the pass for the rest.
            runCatching { mp.setVolume(gain.left, gain.right) }
        }
        val nativeMixed = HypePhoneSpotify.mixNativeVolume()
        val keep = players.values.any { it.mixingNeeded() } || nearMp.isNotEmpty() || nativeMixed
        if (keep) ui.postDelayed(this, 100) else mixing = false
    }
}
