/*
 * Wraps HypePhoneFood.storePage as an (Activity, FrameLayout) -> Unit function object and passes
 * both arguments through unchanged.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.widget.FrameLayout

private class HypePhoneFoodStorePageFunction : Function2<Activity, FrameLayout, Unit> {
    override fun invoke(p0: Activity, p1: FrameLayout) {
        HypePhoneFood.storePage(p0, p1)
    }
}
