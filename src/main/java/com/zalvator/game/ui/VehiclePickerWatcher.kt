/*
 * Keeps the vehicle picker's results in step with the search field as the user types. Each edit is
 * stored on the plan as its vehicle query, and the full catalog is filtered into the shared
 * matches reference. The adapter reads that same reference. renderSelection then refreshes the
 * summary, review, empty-state views and adapter together.
 */
package com.zalvator.game.ui

import android.text.Editable
import android.text.TextWatcher
import android.widget.ListView
import android.widget.TextView
import com.zalvator.game.ui.HypeAccountInline427.Dialog
import com.zalvator.game.ui.HypeAccountInline427.Plan
import com.zalvator.game.ui.HypeAccountInline427.VehicleChoice
import kotlin.jvm.internal.Ref

class VehiclePickerWatcher internal constructor(
    private val plan: Plan,
    private val dialog: Dialog,
    private val matches: Ref.ObjectRef<List<VehicleChoice>>,
    private val catalog: List<VehicleChoice>,
    private val list: ListView,
    private val summary: TextView,
    private val review: Ref.ObjectRef<TextView>,
    private val noResults: TextView,
    private val adapter: VehiclePickerAdapter
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun afterTextChanged(s: Editable?) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Edits arriving after the dialog no longer belongs to this plan are ignored, so a stale
        // dialog cannot overwrite the current query.
        if (!HypeAccountInline427.owns(plan, dialog)) return
        plan.vehicleQuery = s?.toString().orEmpty()
        // Re-filter the full catalog against the updated query.
        matches.element = catalog.filter {
            HypeAccountInline427.vehicleMatches(it.name, it.category, it.model, plan.vehicleQuery)
        }
        HypeAccountInline427.renderSelection(catalog, summary, review, noResults, matches, adapter, plan)
        // Positions from the previous result set no longer apply, so the list jumps back to the
        // first match.
        list.setSelection(0)
    }
}
