package com.zalvator.game.ui

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView

class DmThreadTextWatcher internal constructor(
    private val field: HypeEditText,
    private val mic: HypePhoneIcons.Icon,
    private val gal: HypePhoneIcons.Icon,
    private val sendTxt: TextView
) : TextWatcher {
    /**
     * Only afterTextChanged acts, so each edit is handled once, with the final text.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        // Stores the draft in a shared HypePhoneInsta field, storing null as empty, then
        // dmThreadSync updates the field, mic, gallery and send controls to match it.
        HypePhoneInsta.dmDraft = s?.toString().orEmpty()
        HypePhoneInsta.dmThreadSync(field, mic, gal, sendTxt)
    }
}
