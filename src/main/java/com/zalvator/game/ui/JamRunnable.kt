/*
 * Repopulates the list box via jamFill and reposts itself; once any check fails it stops, and only
 * a fresh post restarts it.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.widget.LinearLayout

// Refreshes the jam list every 2 s while it is visible and the phone is open.
internal class JamRunnable(private val listBox: LinearLayout, private val a: Activity) : Runnable {
    override fun run() {
        if (listBox.isAttachedToWindow && listBox.isShown && HypePhone.isOpen()) { HypePhoneSpotify.jamFill(listBox, a); HypePhoneSpotify.ui.postDelayed(this, 2000) }
    }
}
