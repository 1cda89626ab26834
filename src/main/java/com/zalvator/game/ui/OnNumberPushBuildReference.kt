/*
 * Adapts a HypePhoneSettings to an (Activity, FrameLayout) function type that simply forwards to
 * build.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.widget.FrameLayout

internal class OnNumberPushBuildReference(private val settings: HypePhoneSettings) :
    (Activity, FrameLayout) -> Unit {
    override fun invoke(activity: Activity, host: FrameLayout) =
        settings.build(activity, host)
}
