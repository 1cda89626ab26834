/*
 * Clips a view to an oval filling its bounds, which makes a square view a circle.
 */
package com.zalvator.game.ui

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

class ConfirmAvatarOutline : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
                outline.setOval(0, 0, view.width, view.height)
            }
}
