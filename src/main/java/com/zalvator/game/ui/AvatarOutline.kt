/*
 * Supplies a view outline that is an oval filling the view's full current width and height.
 */
package com.zalvator.game.ui

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

/** Clips the avatar view to an oval. */
class AvatarOutline internal constructor() : ViewOutlineProvider() {
    override fun getOutline(v: View, o: Outline) {
        o.setOval(0, 0, v.width, v.height)
    }
}
