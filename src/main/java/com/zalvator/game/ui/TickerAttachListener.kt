/*
 * Keeps at most one pending Ticker run for each attachment of the view.
 */
package com.zalvator.game.ui

import android.view.View

/** Starts and stops the lock screen timer with the lifetime of the rendered page. */
internal class TickerAttachListener(private val ticker: Ticker) : View.OnAttachStateChangeListener {
    /**
     * Removing first stops repeated attach events from queueing duplicate ticks.
     */
    override fun onViewAttachedToWindow(v: View) { v.removeCallbacks(ticker); v.postDelayed(ticker, 1500L) }
    override fun onViewDetachedFromWindow(v: View) { v.removeCallbacks(ticker) }
}
