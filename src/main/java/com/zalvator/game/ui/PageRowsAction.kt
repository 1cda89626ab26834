/*
 * Holds a JSON object, page number, content layout, activity and services, and forwards each
 * call's name and row renderer with them to HypeOrgMdt.renderPageRows.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.widget.LinearLayout
import org.json.JSONObject

class PageRowsAction(
    private val json: JSONObject,
    private val page: Int,
    private val content: LinearLayout,
    private val activity: Activity,
    private val services: HypeServices,
) : (String, (JSONObject) -> Unit) -> Unit {
    override fun invoke(name: String, render: (JSONObject) -> Unit) { HypeOrgMdt.renderPageRows(json, page, content, activity, services, name, render) }
}
