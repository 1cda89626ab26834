/*
 * Starts the level meter tick 100 ms after the column attaches; detaching needs no action because
 * the tick stops itself.
 */
package com.zalvator.game.ui

import android.view.View
import android.widget.LinearLayout

/** Arranca o tick do medidor ao o col ficar attached. */
class LevelMeterAttachListener(private val col: LinearLayout, private val tick: LevelMeterTick) : View.OnAttachStateChangeListener {
    override fun onViewDetachedFromWindow(v: View) {}
    override fun onViewAttachedToWindow(v: View) { col.postDelayed(tick, 100L) }
}
