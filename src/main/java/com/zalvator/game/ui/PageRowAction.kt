/*
 * Holds an activity, services and content layout, and forwards each item and its action with them
 * to HypeOrgMdt.renderPageRow.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.widget.LinearLayout
import org.json.JSONObject

class PageRowAction(
    private val activity: Activity,
    private val services: HypeServices,
    private val content: LinearLayout,
) : (JSONObject, () -> Unit) -> Unit {
    override fun invoke(item: JSONObject, action: () -> Unit) { HypeOrgMdt.renderPageRow(activity, services, content, item, action) }
}
