/*
 * Draws one row for each vehicle in the matches reference, which VehiclePickerWatcher replaces
 * whenever the search changes. Count, items and ids are all read from that reference, so the list
 * only shows the current filter result. Each row shows the name in bold with the category beneath
 * it. The row whose model equals the plan's chosen model is marked as selected. The full catalog
 * is consulted only to detect names that appear more than once.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import com.zalvator.game.ui.HypeAccountInline427.Plan
import com.zalvator.game.ui.HypeAccountInline427.VehicleChoice
import kotlin.jvm.internal.Ref

class VehiclePickerAdapter internal constructor(
    private val matches: Ref.ObjectRef<List<VehicleChoice>>,
    private val plan: Plan,
    private val activity: Activity,
    private val ui: HypeInventoryStyle,
    private val catalog: List<VehicleChoice>
) : BaseAdapter() {
    override fun getCount() = matches.element.size
    override fun getItem(position: Int): Any = matches.element[position]
    /**
     * Ids come from the model number, so a row's id depends on which vehicle it shows rather than
     * where it sits in the filtered list.
     */
    override fun getItemId(position: Int) = matches.element[position].model.toLong()
    override fun hasStableIds() = true

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val vehicle = matches.element[position]
        // Selection is decided by comparing model numbers, not names. This lets two entries with
        // the same name be told apart. The result drives the tick prefix, the border style and the
        // spoken description.
        val selected = plan.vehicleModel == vehicle.model
        val row = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            background = ui.border(selected)
            setPadding(ui.p(10), ui.p(5), ui.p(10), ui.p(5))
            minimumHeight = ui.p(40)
        }
        row.addView(
            ui.text(
                (if (selected) "✓  " else "") + vehicle.name,
                15,
                bold = true
            ).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
        )
        // Show the model number only when several catalog entries share this name.
        val repeatedName = catalog.count { it.name == vehicle.name } > 1
        row.addView(
            ui.text(
                vehicle.category + if (repeatedName) " · Modelo ${vehicle.model}" else "",
                12,
                muted = true
            )
        )
        // Screen readers get the name, the category and, for the chosen row only, a selected
        // suffix.
        row.contentDescription = vehicle.name + ", " + vehicle.category + if (selected) ", selecionado" else ""
        return row
    }
}
