/*
 * Binds HypePhoneUtilities.calculator to a given receiver and exposes it as a Function2 that takes
 * an Activity and a FrameLayout.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.widget.FrameLayout
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * File-level [Function2] for the Calculator app.
 * Wraps [HypePhoneUtilities.calculator] in a function reference.
 */
internal class HypePhoneCalculatorReference(receiver: Any?) :
    FunctionReferenceImpl(
        2,
        receiver,
        HypePhoneUtilities::class.java,
        "calculator",
        "calculator(Landroid/app/Activity;Landroid/widget/FrameLayout;)V",
        0,
    ),
    Function2<Activity, FrameLayout, Any?> {
    /**
     * Each call casts the stored receiver, so anything that is not a HypePhoneUtilities throws
     * ClassCastException only when invoked.
     */
    override fun invoke(p1: Activity, p2: FrameLayout) {
        (receiver as HypePhoneUtilities).calculator(p1, p2)
    }
}
