/*
 * Wraps HypePhoneMarket.mine as a two-argument function bound to one receiver, letting callers
 * hold that screen as a value.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.widget.FrameLayout
import kotlin.jvm.internal.FunctionReferenceImpl

internal class HypePhoneMarketMineRef(
    receiver: HypePhoneMarket,
) : FunctionReferenceImpl(2, receiver, HypePhoneMarket::class.java, "mine", "mine(Landroid/app/Activity;Landroid/widget/FrameLayout;)V", 0),
    Function2<Activity, FrameLayout, Any?> {
    /**
     * Forwards both arguments to mine on the bound receiver, which the constructor guarantees is a
     * HypePhoneMarket.
     */
    override fun invoke(activity: Activity, root: FrameLayout) {
        (boundReceiver as HypePhoneMarket).mine(activity, root)
    }
}
