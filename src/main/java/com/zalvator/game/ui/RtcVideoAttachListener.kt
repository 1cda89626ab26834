/*
 * Ties RTC video rendering to a view's window lifetime. On attach, it publishes its update
 * callback and renders into the box. On detach, it withdraws the callback, releases the renderers
 * and clears both shared track refs.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import kotlin.jvm.internal.Ref
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

internal class RtcVideoAttachListener(
    private val update: () -> Unit,
    private val previous: Ref.ObjectRef<List<Pair<Int, VideoTrack>>?>,
    private val previousLocal: Ref.ObjectRef<VideoTrack?>,
    private val box: FrameLayout,
    private val activity: Activity,
    private val soltar: ArrayList<Pair<VideoTrack, SurfaceViewRenderer>>
) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) {
        HypePhoneRing.videoTracksRefresh = update
        HypePhoneRing.rtcVideoRefresh(previous, previousLocal, box, activity, soltar)
    }
    override fun onViewDetachedFromWindow(v: View) {
        // Clears the shared callback only if it is still this listener's own, so a callback set by
        // a newer listener survives.
        if (HypePhoneRing.videoTracksRefresh === update) HypePhoneRing.videoTracksRefresh = null
        HypePhoneRing.rtcVideoReleaseRenderers(soltar)
        previous.element = null
        previousLocal.element = null
    }
}
