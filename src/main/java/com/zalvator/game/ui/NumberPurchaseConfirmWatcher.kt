/*
 * Mirrors each change of a confirmation field into HypePhoneSettings.numberConfirm, with null text
 * stored as an empty string.
 */
package com.zalvator.game.ui

import android.text.Editable
import android.text.TextWatcher

class NumberPurchaseConfirmWatcher : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        HypePhoneSettings.numberConfirm = s?.toString().orEmpty()
    }
    override fun afterTextChanged(s: Editable?) {}
}
