/*
 * Holds a HypePhoneFamily receiver and exposes its build method as a callable taking an activity
 * and a frame layout.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.widget.FrameLayout
import kotlin.jvm.internal.FunctionReferenceImpl

internal class HypePhoneFamilyBuildOrderForm5Reference(receiver: HypePhoneFamily): FunctionReferenceImpl(2, (receiver), (HypePhoneFamily::class.java), "build", "build(Landroid/app/Activity;Landroid/widget/FrameLayout;)V", 0), (Activity, FrameLayout) -> Any? {
    /**
     * Forwards both arguments unchanged to build on the stored receiver after casting it to
     * HypePhoneFamily.
     */
    override fun invoke(p1: Activity, p2: FrameLayout) {
        (
          this.receiver as HypePhoneFamily).build(p1, p2)
    }
}
