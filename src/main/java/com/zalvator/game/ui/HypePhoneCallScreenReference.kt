/*
 * Exposes HypePhoneRing.buildCallScreen as a Function2 over an Activity and a FrameLayout, bound
 * to the receiver given at construction.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.widget.FrameLayout
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * File-level [Function2] for the incoming-call screen.
 * Wraps [HypePhoneRing.buildCallScreen] in a [FunctionReferenceImpl].
 */
internal class HypePhoneCallScreenReference(receiver: Any?) :
    FunctionReferenceImpl(
        2,
        receiver,
        HypePhoneRing::class.java,
        "buildCallScreen",
        "buildCallScreen(Landroid/app/Activity;Landroid/widget/FrameLayout;)V",
        0,
    ),
    Function2<Activity, FrameLayout, Any?> {
    /**
     * Casts the receiver on each call, so a receiver that is not a HypePhoneRing throws
     * ClassCastException here.
     */
    override fun invoke(p1: Activity, p2: FrameLayout) {
        (receiver as HypePhoneRing).buildCallScreen(p1, p2)
    }
}
