/*
 * Registers a ScrollView as HypePhoneFood's active scroll while it is attached to a window. When
 * the view detaches, the listener saves its scroll offset under its key.
 */
package com.zalvator.game.ui

import android.view.View
import android.widget.ScrollView
import java.lang.ref.WeakReference

private class HypePhoneFoodRestoreScrollListener(
    private val view: ScrollView,
    private val key: String,
) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(p0: View) {
        HypePhoneFood.activeScroll = WeakReference(view)
        HypePhoneFood.activeScrollKey = key
    }

    override fun onViewDetachedFromWindow(p0: View) {
        // The offset is always saved, even when another view has since become the active scroll.
        HypePhoneFood.scrollPositions.put(key, view.scrollY)
        // The shared reference is cleared only while it still points to this view, so a newer
        // scroll view that attached before this one detached stays registered.
        if (HypePhoneFood.activeScroll?.get() === view) {
            HypePhoneFood.activeScroll = null
            HypePhoneFood.activeScrollKey = ""
        }
    }
}
