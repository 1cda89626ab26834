/*
 * Keeps a summary label in step with a number field: each change is normalized with
 * HypePhone.normPhone and shown formatted.
 */
package com.zalvator.game.ui

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView

class NumberPurchaseSummaryWatcher(private val chosenSummary: TextView) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        val number = HypePhone.normPhone(s?.toString().orEmpty())
        // A blank normalized number shows the "Digite acima" prompt instead of formatting an empty
        // value.
        chosenSummary.text = if (number.isBlank()) "Digite acima" else HypePhone.fmtPhone(number)
    }
    override fun afterTextChanged(s: Editable?) {}
}
