/*
 * Binds a HypePhoneInsta receiver as a two-argument function that calls reels with the given
 * Activity and FrameLayout, the same target as the open-reel function.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.widget.FrameLayout
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

private class HypePhoneInstaReelsPageFunction(receiver: Any?) : FunctionReferenceImpl(2, receiver, HypePhoneInsta::class.java, "reels", "reels(Landroid/app/Activity;Landroid/widget/FrameLayout;)V", 0), Function2<Activity, FrameLayout, Any?> {
    override fun invoke(p0: Activity, p1: FrameLayout) {
        (this.receiver as HypePhoneInsta).reels(p0, p1)
    }
}
