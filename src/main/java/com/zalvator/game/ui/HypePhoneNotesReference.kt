/*
 * Adapts HypePhoneUtilities.notes into a Function2 over an Activity and a FrameLayout, bound to
 * the receiver passed at construction.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.widget.FrameLayout
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * File-level [Function2] for the Notes app.
 * Wraps [HypePhoneUtilities.notes] in a function reference.
 */
internal class HypePhoneNotesReference(receiver: Any?) :
    FunctionReferenceImpl(
        2,
        receiver,
        HypePhoneUtilities::class.java,
        "notes",
        "notes(Landroid/app/Activity;Landroid/widget/FrameLayout;)V",
        0,
    ),
    Function2<Activity, FrameLayout, Any?> {
    /**
     * The receiver is typed Any, so a receiver of the wrong type fails here with
     * ClassCastException, not at construction.
     */
    override fun invoke(p1: Activity, p2: FrameLayout) {
        (receiver as HypePhoneUtilities).notes(p1, p2)
    }
}
