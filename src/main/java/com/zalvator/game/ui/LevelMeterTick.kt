/*
 * Self-reposting Runnable that redraws a voice level bar every 100 ms while its column stays
 * attached.
 */
package com.zalvator.game.ui

import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout

/** Tick de ~100ms que lê ExtraSettingsBridge.voiceLevel e atualiza a largura
 * da barra (fill). Para quando o col detacha. Reposta a si próprio. */
class LevelMeterTick(private val col: LinearLayout, private val which: Int, private val fill: View, private val track: FrameLayout) : Runnable {
    override fun run() {
        if (!col.isAttachedToWindow) return
        var lvl = 0
        try { lvl = ExtraSettingsBridge.voiceLevel(which) } catch (_: Throwable) {}
        // The level is clamped to 0..100 and scaled to the track width: a 300 px track at level 40
        // gives a 120 px fill.
        fill.layoutParams = FrameLayout.LayoutParams((track.width * lvl.coerceIn(0,100) / 100), FrameLayout.LayoutParams.MATCH_PARENT)
        col.postDelayed(this, 100L)
    }
}
