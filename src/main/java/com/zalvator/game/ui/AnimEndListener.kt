/*
 * Runs the end action only if the animation finished without being cancelled.
 */
package com.zalvator.game.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

/** Runs an action when an animation ends without being cancelled. */
internal class AnimEndListener(private val end: () -> Unit) : AnimatorListenerAdapter() {
    private var cancelled = false
    override fun onAnimationCancel(animation: Animator) { cancelled = true }
    /**
     * Android calls onAnimationEnd after onAnimationCancel too, so this flag decides.
     */
    override fun onAnimationEnd(animation: Animator) { if (!cancelled) end() }
}
