/*
 * Every child view attach or detach in the feed RecyclerView calls homeScheduleVideo, so the video
 * sync is rescheduled whenever the set of visible rows changes.
 */
package com.zalvator.game.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class HomeChildAttachListener internal constructor(
    private val recycler: RecyclerView,
    private val syncVideo: Runnable
) : RecyclerView.OnChildAttachStateChangeListener {
    override fun onChildViewAttachedToWindow(view: View) = HypePhoneInsta.homeScheduleVideo(recycler, syncVideo)
    override fun onChildViewDetachedFromWindow(view: View) = HypePhoneInsta.homeScheduleVideo(recycler, syncVideo)
}
