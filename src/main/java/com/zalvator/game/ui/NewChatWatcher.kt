/*
 * Re-renders the new-chat list after every edit. It passes the full person list plus the trimmed
 * text as the filter, and a null Editable gives an empty filter.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.text.Editable
import android.text.TextWatcher
import android.widget.LinearLayout

class NewChatWatcher(
    private val list: LinearLayout,
    private val all: List<HypePhoneWa.Person>,
    private val activity: Activity,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) = Unit
    override fun onTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) = Unit
    override fun afterTextChanged(s: Editable?) = HypePhoneWa.renderNewChat(
        list,
        all,
        activity,
        s?.toString()?.trim().orEmpty(),
    )
}
