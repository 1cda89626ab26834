/*
 * Ties an ObjectAnimator to its view's window attachment, so the animation runs only while the
 * view is shown.
 */
package com.zalvator.game.ui

import android.animation.ObjectAnimator
import android.view.View

/** Starts the animation when its view is attached and cancels it when the view is detached. */
internal class BounceAttachListener(private val anim: ObjectAnimator) : View.OnAttachStateChangeListener {
    /**
     * After a cancel, isStarted is false again, so reattaching restarts the animation.
     */
    override fun onViewAttachedToWindow(x: View) { if (!anim.isStarted) anim.start() }
    override fun onViewDetachedFromWindow(x: View) { anim.cancel() }
}
