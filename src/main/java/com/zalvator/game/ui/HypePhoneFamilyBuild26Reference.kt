/*
 * Bound two-argument function reference that stands for HypePhoneFamily.build on a given receiver,
 * so it can be passed as an (Activity, FrameLayout) callback.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.widget.FrameLayout
import kotlin.jvm.internal.FunctionReferenceImpl

internal class HypePhoneFamilyBuild26Reference(receiver: HypePhoneFamily): FunctionReferenceImpl(2, (receiver), (HypePhoneFamily::class.java), "build", "build(Landroid/app/Activity;Landroid/widget/FrameLayout;)V", 0), (Activity, FrameLayout) -> Any? {
    /**
     * Casts the stored receiver back to HypePhoneFamily and forwards both arguments unchanged.
     */
    override fun invoke(p1: Activity, p2: FrameLayout) {
        (
          this.receiver as HypePhoneFamily).build(p1, p2)
    }
}
