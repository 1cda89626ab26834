/*
 * Wraps a HypePhoneSettings as an (Activity, FrameLayout) function whose call just forwards to its
 * build method.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.widget.FrameLayout

internal class GoBuildReference(private val settings: HypePhoneSettings) :
    (Activity, FrameLayout) -> Unit {
    override fun invoke(activity: Activity, host: FrameLayout) =
        settings.build(activity, host)
}
