/*
 * Holds a ScrollView and two Int values, but run performs no work when executed.
 */
package com.zalvator.game.ui

import android.widget.ScrollView

class DmThreadWatchRunnable internal constructor(
    private val sc: ScrollView,
    private val dmShownId: Int,
    private val dmShownCount: Int
) : Runnable {
    override fun run() {}
}
