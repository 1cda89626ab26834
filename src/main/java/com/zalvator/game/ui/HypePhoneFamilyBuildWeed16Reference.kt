/*
 * Bound function reference whose invocation runs HypePhoneFamily.build on the receiver it was
 * created with, typed as (Activity, FrameLayout) -> Unit.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.widget.FrameLayout
import kotlin.jvm.internal.FunctionReferenceImpl

internal class HypePhoneFamilyBuildWeed16Reference(receiver: HypePhoneFamily): FunctionReferenceImpl(2, (receiver), (HypePhoneFamily::class.java), "build", "build(Landroid/app/Activity;Landroid/widget/FrameLayout;)V", 0), (Activity, FrameLayout) -> Any? {
    /**
     * Casts the receiver held by the base reference and passes the activity and container straight
     * to build.
     */
    override fun invoke(p1: Activity, p2: FrameLayout) {
        (
          this.receiver as HypePhoneFamily).build(p1, p2)
    }
}
