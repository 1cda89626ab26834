/*
 * A self-rescheduling refresh loop: each run calls HypePhoneLock.buildRefresh and then posts
 * itself on the page again, until the page leaves the window.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.widget.FrameLayout
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

/** Refreshes the lock screen every 1.5 seconds while the page stays attached. */
internal class Ticker(
    private val page: FrameLayout,
    private val activity: Activity,
    private val signature: Ref.ObjectRef<String>,
    private val music: FrameLayout,
    private val notes: LinearLayout,
    private val swipe: HypePhoneLock.Swipe,
) : Runnable {
    override fun run() {
        // Returning without reposting ends the loop; TickerAttachListener restarts it when the
        // page is attached again.
        if (!page.isAttachedToWindow) return
        HypePhoneLock.buildRefresh(activity, signature, music, notes, swipe)
        page.postDelayed(this, 1500L)
    }
}
