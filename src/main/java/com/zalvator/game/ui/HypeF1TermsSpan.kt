/*
 * A clickable span that opens the terms dialog on the given host when tapped, drawn in a fixed
 * colour, fake-bold and without underline.
 */
package com.zalvator.game.ui

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import android.widget.FrameLayout

internal class HypeF1TermsSpan(private val host: FrameLayout) : ClickableSpan() {
    override fun onClick(widget: View) = HypeF1ShopDialogs.terms(host)
    override fun updateDrawState(ds: TextPaint) { ds.color = -2424318; ds.isUnderlineText = false; ds.isFakeBoldText = true }
}
