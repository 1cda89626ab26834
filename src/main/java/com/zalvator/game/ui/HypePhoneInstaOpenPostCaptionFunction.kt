/*
 * Binds a HypePhoneInsta receiver as a two-argument function. When called with an Activity and a
 * FrameLayout, it casts the receiver and calls its postCaption method.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.widget.FrameLayout
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

private class HypePhoneInstaOpenPostCaptionFunction(receiver: Any?) : FunctionReferenceImpl(2, receiver, HypePhoneInsta::class.java, "postCaption", "postCaption(Landroid/app/Activity;Landroid/widget/FrameLayout;)V", 0), Function2<Activity, FrameLayout, Any?> {
    override fun invoke(p0: Activity, p1: FrameLayout) {
        (this.receiver as HypePhoneInsta).postCaption(p0, p1)
    }
}
