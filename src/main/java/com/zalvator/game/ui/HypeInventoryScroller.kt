/*
 * A ScrollView for the inventory that turns mouse wheel events into scrolling and passes every
 * other event to the default handling.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.view.MotionEvent
import android.widget.ScrollView

internal class HypeInventoryScroller(act: Activity) : ScrollView(act) {
    // Mouse wheel scrolls by one inventory slot per step.
    override fun onGenericMotionEvent(event: MotionEvent): Boolean {
        if (event.actionMasked != 8) return super.onGenericMotionEvent(event)
        val wheel = event.getAxisValue(9)
        if (wheel == 0f) return super.onGenericMotionEvent(event)
        // The wheel value is negated so that a positive value scrolls the content up. Returning
        // true consumes the event.
        scrollBy(0, (-wheel * HypeInventory.slotSize).toInt())
        return true
    }
}
