/*
 * Waits for one layout change of the view it is attached to, then scrolls the given scroll view to
 * restoreY. Because it removes itself before anything else, later layouts never scroll again.
 */
package com.zalvator.game.ui

import android.view.View
import android.widget.ScrollView

class MissionScrollRestorer(
    private val scroll: ScrollView,
    private val restoreY: Int,
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        view: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        view.removeOnLayoutChangeListener(this)
        // Only restore if the mission viewport still shows this scroll view.
        if (HypeOrgPanel.missionViewport?.scroll === scroll) {
            scroll.scrollTo(0, restoreY)
        }
    }
}
