/*
 * Keeps the shared search state in HypePhoneSpotify in step with the text field. After every edit
 * it stores the text as query, and throws away remote results that belong to a different
 * provider-and-query key. It then redraws the results at once and schedules a search through
 * scheduleSearch.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.text.Editable
import android.text.TextWatcher
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

class SearchTextWatcher(
    private val results: LinearLayout,
    private val activity: Activity,
    private val field: HypeEditText,
    private val retrySearch: Ref.ObjectRef<() -> Unit>,
    private val owner: Int,
    private val pendingSearch: Ref.ObjectRef<Runnable?>,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

    override fun afterTextChanged(s: Editable?) {
        HypePhoneSpotify.query = s?.toString().orEmpty()
        // remoteQuery holds the key of the current remote results. For example, provider "x" and
        // normalized query "abc" give "x:abc", and any mismatch means those results are stale.
        if (HypePhoneSpotify.remoteQuery != "${HypePhoneSpotify.searchProvider}:${HypePhoneSpotify.normalizedSearchQuery()}") {
            // A mismatch bumps remoteGeneration and clears the busy flag, key, error and result
            // list, so renderSearch below never shows old remote rows.
            HypePhoneSpotify.remoteGeneration++
            HypePhoneSpotify.remoteBusy = false
            HypePhoneSpotify.remoteQuery = ""
            HypePhoneSpotify.remoteError = null
            HypePhoneSpotify.remote = emptyList()
        }
        HypePhoneSpotify.renderSearch(results, activity, field, retrySearch)
        HypePhoneSpotify.scheduleSearch(owner, pendingSearch, results, activity, field, retrySearch)
    }
}
