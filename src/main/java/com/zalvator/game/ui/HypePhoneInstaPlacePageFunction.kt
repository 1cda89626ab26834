/*
 * Binds a HypePhoneInsta receiver as a two-argument function. When called with an Activity and a
 * FrameLayout, it casts the receiver and calls its placePage method.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.widget.FrameLayout
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

private class HypePhoneInstaPlacePageFunction(receiver: Any?) : FunctionReferenceImpl(2, receiver, HypePhoneInsta::class.java, "placePage", "placePage(Landroid/app/Activity;Landroid/widget/FrameLayout;)V", 0), Function2<Activity, FrameLayout, Any?> {
    override fun invoke(p0: Activity, p1: FrameLayout) {
        (this.receiver as HypePhoneInsta).placePage(p0, p1)
    }
}
