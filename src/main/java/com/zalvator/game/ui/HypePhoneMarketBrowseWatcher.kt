/*
 * Keeps a market search field live: each edit stores the new text as the shared query and redraws
 * the browse results into the given views.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.text.Editable
import android.text.TextWatcher
import android.widget.LinearLayout
import android.widget.TextView

class HypePhoneMarketBrowseWatcher(
    private val grid: LinearLayout,
    private val activity: Activity,
    private val status: TextView,
    private val list: LinearLayout,
) : TextWatcher {
    override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) {}

    /**
     * Runs once per edit after the text settles; a null Editable becomes an empty query, so
     * rendering never sees null.
     */
    override fun afterTextChanged(value: Editable?) {
        HypePhoneMarket.query = value?.toString().orEmpty()
        HypePhoneMarket.browseRender(grid, activity, status, list)
    }
}
