/*
 * Wraps HypePhoneFood.search as an (Activity, FrameLayout) -> Unit function object and passes both
 * arguments through unchanged.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.widget.FrameLayout

private class HypePhoneFoodSearchFunction : Function2<Activity, FrameLayout, Unit> {
    override fun invoke(p0: Activity, p1: FrameLayout) {
        HypePhoneFood.search(p0, p1)
    }
}
