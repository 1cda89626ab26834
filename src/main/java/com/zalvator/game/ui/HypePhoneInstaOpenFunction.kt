/*
 * Binds a HypePhoneInsta receiver as a two-argument function that calls signup with the given
 * Activity and FrameLayout, the same target as the need-account function.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.widget.FrameLayout
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

private class HypePhoneInstaOpenFunction(receiver: Any?) : FunctionReferenceImpl(2, receiver, HypePhoneInsta::class.java, "signup", "signup(Landroid/app/Activity;Landroid/widget/FrameLayout;)V", 0), Function2<Activity, FrameLayout, Any?> {
    override fun invoke(p0: Activity, p1: FrameLayout) {
        (this.receiver as HypePhoneInsta).signup(p0, p1)
    }
}
