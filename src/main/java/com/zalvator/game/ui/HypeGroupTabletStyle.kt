/*
 * Surfaces of the group tablet (announcements, recruitment rows): the org panel's rectangle with a
 * corner radius, a one-pixel border in the accent red when selected and the panel line otherwise.
 */
package com.zalvator.game.ui

import android.graphics.drawable.GradientDrawable

object HypeGroupTabletStyle {
    fun surface(color: Int, selected: Boolean, radius: Float): GradientDrawable =
        HypeOrgStyle.surface(color, selected).apply { cornerRadius = radius }
}
