/*
 * Wraps HypePhoneMarket.detail as a two-argument function bound to one receiver, so the detail
 * screen can be handed around.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.widget.FrameLayout
import kotlin.jvm.internal.FunctionReferenceImpl

internal class HypePhoneMarketDetailRef(
    receiver: HypePhoneMarket,
) : FunctionReferenceImpl(2, receiver, HypePhoneMarket::class.java, "detail", "detail(Landroid/app/Activity;Landroid/widget/FrameLayout;)V", 0),
    Function2<Activity, FrameLayout, Any?> {
    /**
     * Forwards both arguments to detail on the bound receiver; the constructor only binds a
     * HypePhoneMarket.
     */
    override fun invoke(activity: Activity, root: FrameLayout) {
        (boundReceiver as HypePhoneMarket).detail(activity, root)
    }
}
