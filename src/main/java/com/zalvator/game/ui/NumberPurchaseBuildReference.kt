/*
 * Lets a HypePhoneSettings be passed as an (Activity, FrameLayout) function; invoking it calls
 * build.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.widget.FrameLayout

internal class NumberPurchaseBuildReference(private val settings: HypePhoneSettings) :
    (Activity, FrameLayout) -> Unit {
    override fun invoke(activity: Activity, host: FrameLayout) =
        settings.build(activity, host)
}
