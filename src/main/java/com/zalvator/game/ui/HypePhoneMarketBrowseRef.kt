/*
 * Wraps HypePhoneMarket.browse as a two-argument function bound to one receiver, so the screen can
 * be passed around as a value.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.widget.FrameLayout
import kotlin.jvm.internal.FunctionReferenceImpl

internal class HypePhoneMarketBrowseRef(
    receiver: HypePhoneMarket,
) : FunctionReferenceImpl(2, receiver, HypePhoneMarket::class.java, "browse", "browse(Landroid/app/Activity;Landroid/widget/FrameLayout;)V", 0),
    Function2<Activity, FrameLayout, Any?> {
    /**
     * Calls browse on the bound receiver; the cast holds because the constructor only accepts a
     * HypePhoneMarket.
     */
    override fun invoke(activity: Activity, root: FrameLayout) {
        (boundReceiver as HypePhoneMarket).browse(activity, root)
    }
}
