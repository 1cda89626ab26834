/*
 * When the view leaves its window, calls nativeCharTattooHide(0), discarding any thrown exception.
 */
package com.zalvator.game.ui

import android.view.View

internal class TattooDetachListener : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) = Unit

    override fun onViewDetachedFromWindow(v: View) {
        runCatching { CharCreatorBridge.nativeCharTattooHide(0) }
    }
}
