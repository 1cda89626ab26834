/*
 * Re-renders the search results after every edit. afterTextChanged first stores the field's text
 * in HypePhoneFood.query and then calls renderSearch with the results list, the activity and the
 * field.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.text.Editable
import android.text.TextWatcher
import android.widget.LinearLayout

private class HypePhoneFoodSearchWatcher(
    private val results: LinearLayout,
    private val activity: Activity,
    private val field: HypeEditText,
) : TextWatcher {
    override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) = Unit
    override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) = Unit

    override fun afterTextChanged(p0: Editable?) {
        // A null Editable becomes an empty query, so renderSearch always sees a non-null string.
        HypePhoneFood.query = p0?.toString().orEmpty()
        HypePhoneFood.renderSearch(results, activity, field)
    }
}
