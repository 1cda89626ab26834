/*
 * Starts and stops feed video handling with the feed's attachment. Attach schedules a video sync;
 * detach cancels any pending syncVideo, deactivates the active feed video and clears its
 * reference.
 */
package com.zalvator.game.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref

class HomeAttachListener internal constructor(
    private val recycler: RecyclerView,
    private val syncVideo: Runnable,
    private val activeFeedVideo: Ref.ObjectRef<HypeInstaFeedVideo?>
) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(view: View) = HypePhoneInsta.homeScheduleVideo(recycler, syncVideo)
    override fun onViewDetachedFromWindow(view: View) {
        recycler.removeCallbacks(syncVideo)
        activeFeedVideo.element?.setActive(false)
        // Clearing the holder after setActive(false) leaves no video marked as the active one.
        activeFeedVideo.element = null
    }
}
