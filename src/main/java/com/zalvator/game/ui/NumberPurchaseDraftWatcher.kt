/*
 * Copies every edit of a text field into HypePhoneSettings.numberDraft, storing an empty string
 * when the text is null.
 */
package com.zalvator.game.ui

import android.text.Editable
import android.text.TextWatcher

class NumberPurchaseDraftWatcher : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Runs on each change, so the stored draft always matches the field's full current text.
        HypePhoneSettings.numberDraft = s?.toString().orEmpty()
    }
    override fun afterTextChanged(s: Editable?) {}
}
