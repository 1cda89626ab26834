/*
 * On each scroll, reschedules feed video sync, and loads more items when the user nears the end of
 * the feed.
 */
package com.zalvator.game.ui

import android.app.Activity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.Unit
import kotlin.jvm.internal.Ref

class HomeScrollListener internal constructor(
    private val manager: LinearLayoutManager,
    private val recycler: RecyclerView,
    private val syncVideo: Runnable,
    private val owner: Int,
    private val activity: Activity,
    private val render: Ref.ObjectRef<() -> Unit>
) : RecyclerView.OnScrollListener() {
    override fun onScrolled(view: RecyclerView, dx: Int, dy: Int) {
        HypePhoneInsta.homeScheduleVideo(recycler, syncVideo)
        // Loading more happens only on downward scrolls while attached to a window.
        if (dy <= 0 || !view.isAttachedToWindow) return
        // More items are requested only if feedNext is positive, no load is already running and
        // feedError is null.
        if (HypePhoneInsta.feedNext <= 0L || HypePhoneInsta.feedLoading || HypePhoneInsta.feedError != null) return
        val last = manager.findLastVisibleItemPosition()
        // With a feed of 20 items the request fires once the last visible position is at least 17;
        // with an empty feed the threshold is -3, so even a -1 from findLastVisibleItemPosition
        // triggers a request.
        if (last >= HypePhoneInsta.feed.size - 3) HypePhoneInsta.homeRequestMore(owner, activity, render)
    }
}
