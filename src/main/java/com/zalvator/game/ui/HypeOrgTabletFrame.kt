/*
 * Placeholder tablet for service 70 (org, family and police MDT) between request and the first
 * reply, the org counterpart of HypeGaragePanel.loading and HypeDealerPanel.loading. It draws the
 * shared HypeServices tablet bezel, whose close button dismisses the session, with a waiting text,
 * and points HypeServices.status at the tablet's message line.
 */
package com.zalvator.game.ui

import android.view.Gravity
import android.widget.FrameLayout

object HypeOrgTabletFrame {
    fun loading() {
        if (HypeServices.activity == null || HypeServices.root == null) return
        val content = HypeServices.tablet("TABLET")
        content.addView(HypeServices.label("Carregando tablet…", .024f, HypeServices.DIM, true).apply {
            gravity = Gravity.CENTER
        }, FrameLayout.LayoutParams(-1, -1))
        HypeServices.status?.text = "Consultando organização…"
    }
}
