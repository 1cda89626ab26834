/*
 * Exposes build of a given HypePhoneFamily as a two-argument function value, carrying the receiver
 * with it.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.widget.FrameLayout
import kotlin.jvm.internal.FunctionReferenceImpl

internal class HypePhoneFamilyBuildWeed16SecondReference(receiver: HypePhoneFamily): FunctionReferenceImpl(2, (receiver), (HypePhoneFamily::class.java), "build", "build(Landroid/app/Activity;Landroid/widget/FrameLayout;)V", 0), (Activity, FrameLayout) -> Any? {
    /**
     * Forwards the activity and frame layout unchanged to build on the stored receiver.
     */
    override fun invoke(p1: Activity, p2: FrameLayout) {
        (
          this.receiver as HypePhoneFamily).build(p1, p2)
    }
}
