/*
 * Wraps owner.buildGroupInfo as a function value, forwarding the Activity and FrameLayout
 * unchanged.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.widget.FrameLayout

internal class BuildGroupInfoFunction(private val owner: HypePhoneWa) : (Activity, FrameLayout) -> Unit {
    override fun invoke(p1: Activity, p2: FrameLayout) {
                    owner.buildGroupInfo(p1, p2)
                }
}
