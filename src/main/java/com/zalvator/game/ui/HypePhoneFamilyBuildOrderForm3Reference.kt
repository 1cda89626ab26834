/*
 * Bound function reference to HypePhoneFamily.build, letting a receiver's build method be handed
 * around as an (Activity, FrameLayout) -> Unit value.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.widget.FrameLayout
import kotlin.jvm.internal.FunctionReferenceImpl

internal class HypePhoneFamilyBuildOrderForm3Reference(receiver: HypePhoneFamily): FunctionReferenceImpl(2, (receiver), (HypePhoneFamily::class.java), "build", "build(Landroid/app/Activity;Landroid/widget/FrameLayout;)V", 0), (Activity, FrameLayout) -> Any? {
    /**
     * The receiver is kept by the base reference object and cast back before forwarding the
     * activity and container.
     */
    override fun invoke(p1: Activity, p2: FrameLayout) {
        (
          this.receiver as HypePhoneFamily).build(p1, p2)
    }
}
