/*
 * Ties a search screen to its view's lifetime. On attach, and only for the current account, it
 * registers refreshResults as searchRender, copies the shared query back into the field, redraws
 * and reschedules a search. On detach it cancels the pending search.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.view.View
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref

class SearchAttachListener(
    private val owner: Int,
    private val refreshResults: () -> Unit,
    private val field: HypeEditText,
    private val results: LinearLayout,
    private val activity: Activity,
    private val retrySearch: Ref.ObjectRef<() -> Unit>,
    private val pendingSearch: Ref.ObjectRef<Runnable?>,
) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) {
                // A view built under a different accountId returns early and neither registers nor
                // redraws.
                if (owner != HypePhone.accountId) return
                HypePhoneSpotify.searchRender = refreshResults
                if (field.text.toString() != HypePhoneSpotify.query) field.setText(HypePhoneSpotify.query)
                HypePhoneSpotify.renderSearch(results, activity, field, retrySearch)
                HypePhoneSpotify.scheduleSearch(owner, pendingSearch, results, activity, field, retrySearch)
            }

    override fun onViewDetachedFromWindow(v: View) {
                HypePhoneSpotify.cancelPendingSearch(pendingSearch)
                // The identity check means that detaching an old view never clears a callback that
                // a newer view registered since.
                if (HypePhoneSpotify.searchRender === refreshResults) HypePhoneSpotify.searchRender = null
            }
}
