/*
 * Wraps HypePhoneMarket.create as a two-argument function bound to one receiver, so the creation
 * screen can be passed as a value.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.widget.FrameLayout
import kotlin.jvm.internal.FunctionReferenceImpl

internal class HypePhoneMarketCreateRef(
    receiver: HypePhoneMarket,
) : FunctionReferenceImpl(2, receiver, HypePhoneMarket::class.java, "create", "create(Landroid/app/Activity;Landroid/widget/FrameLayout;)V", 0),
    Function2<Activity, FrameLayout, Any?> {
    /**
     * Forwards both arguments to create on the bound receiver, which the constructor guarantees is
     * a HypePhoneMarket.
     */
    override fun invoke(activity: Activity, root: FrameLayout) {
        (boundReceiver as HypePhoneMarket).create(activity, root)
    }
}
