/*
 * Binds HypePhone.waCalls to the receiver given at construction and exposes it as a Function2 that
 * takes an Activity and a FrameLayout.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.widget.FrameLayout
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * File-level [Function2] for the calls tab of the chat app.
 * Wraps [HypePhone.waCalls].
 */
internal class HypePhoneWaCallsReference(receiver: Any?) :
    FunctionReferenceImpl(
        2,
        receiver,
        HypePhone::class.java,
        "waCalls",
        "waCalls(Landroid/app/Activity;Landroid/widget/FrameLayout;)V",
        0,
    ),
    Function2<Activity, FrameLayout, Any?> {
    /**
     * The receiver must be a HypePhone, or this cast throws ClassCastException.
     */
    override fun invoke(p1: Activity, p2: FrameLayout) {
        (receiver as HypePhone).waCalls(p1, p2)
    }
}
