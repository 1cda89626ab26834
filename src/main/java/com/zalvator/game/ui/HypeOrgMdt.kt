/*
 * Police MDT pieces of service 70: page rows, the row sheets and the vehicle impound request.
 * renderPageRows draws one named array of a "police" page (up to 20 rows) through renderPageRow.
 * A row opens an MdtDialog with its text and its actions ({label, action, max}); an action with a
 * max asks for a duration in minutes with steppers formatted by span, and goes out as
 * send(action, row id, minutes). An "mdtImpound" push is kept until the org tablet opens for a
 * police organization, which then asks for the impound time and sends 12 with the vehicle id and
 * the minutes. A rejection is shown in the footer of the last MDT sheet, which is shown again.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.view.Gravity
import android.widget.LinearLayout
import org.json.JSONObject

object HypeOrgMdt {
    private var pending: JSONObject? = null
    private var last: MdtDialog? = null

    fun reset() { pending = null; last = null; MdtDialog.closeAll() }

    /** Stores an impound request pushed by the server; it opens now if the police tablet is up. */
    fun pendingImpound(json: String) {
        val j = runCatching { JSONObject(json) }.getOrNull() ?: return
        HypeServices.handler.post {
            pending = j
            if (HypeServices.service == 70 && HypeServices.data?.optString("view") == "org") onOrgOpened()
        }
    }

    fun onOrgOpened() {
        val j = pending ?: return
        val a = HypeServices.activity ?: return
        if (HypeServices.data?.optInt("kind") != 1) return
        pending = null
        val vehicle = j.optInt("vehicle", j.optInt("id"))
        if (vehicle <= 0) return
        val name = j.optInt("model").takeIf { it > 0 }?.let { runCatching { HypeDispatch.modelName(a, it) }.getOrNull() } ?: "Veículo"
        ask(a, "Apreender $name ${j.optString("plate")}".trim(), j.optInt("max", 4320)) { minutes -> HypeServices.send(12, vehicle, minutes.toString()) }
    }

    fun failure(message: String) {
        val dialog = last ?: return
        dialog.setFooter(message, true).show()
    }

    /** Minutes as "45 min", "2 h 30 min" or "3 d 4 h". */
    fun span(value: Int): String {
        val m = value.coerceAtLeast(0)
        return when {
            m < 60 -> "$m min"
            m < 1440 -> "${m / 60} h" + if (m % 60 > 0) " ${m % 60} min" else ""
            else -> "${m / 1440} d" + if (m % 1440 >= 60) " ${m % 1440 / 60} h" else ""
        }
    }

    private fun ask(a: Activity, title: String, max: Int, go: (Int) -> Unit) {
        val top = max.coerceAtLeast(1)
        val values = intArrayOf(minOf(60, top))
        last = MdtDialog(a).setTitle(title)
            .setSteppers(arrayOf("Tempo"), values, intArrayOf(1), intArrayOf(top), if (top >= 120) 30 else 1, "min", AskTimesSpan(this))
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Confirmar") { _, _ -> if (!HypeServices.waiting) go(values[0]) }
            .show()
    }

    /** Sheet of one row: its text and its actions. */
    internal fun open(item: JSONObject) {
        val a = HypeServices.activity ?: return
        val id = item.optInt("id")
        val actions = item.optJSONArray("actions")
        val list = if (actions == null) emptyList() else (0 until actions.length()).mapNotNull { actions.optJSONObject(it) }
        val dialog = MdtDialog(a).setTitle(item.optString("title", "Registro #$id"))
        item.optString("text", item.optString("body")).takeIf { it.isNotBlank() }?.let { dialog.setMessage(it) }
        if (list.isEmpty()) { last = dialog.setPositiveButton("Fechar", null).show(); return }
        last = dialog.setItems(list.map { it.optString("label") }.toTypedArray()) { _, which ->
            val act = list[which]
            if (act.optInt("max") > 0) ask(a, act.optString("label"), act.optInt("max")) { minutes -> HypeServices.send(act.optInt("action"), id, minutes.toString()) }
            else HypeServices.send(act.optInt("action"), id)
        }.setNegativeButton("Fechar", null).show()
    }

    fun renderPageRow(activity: Activity, services: HypeServices, content: LinearLayout, item: JSONObject, action: () -> Unit) {
        content.addView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            background = HypeOrgStyle.surface(HypeOrgStyle.ROW)
            setPadding(services.px(.016f), services.px(.010f), services.px(.016f), services.px(.010f))
            addView(services.label(item.optString("title", "#${item.optInt("id")}"), .017f, HypeOrgStyle.INK, true))
            item.optString("text", item.optString("body")).takeIf { it.isNotBlank() }?.let {
                addView(services.label(it, .014f, HypeOrgStyle.DIM).apply { maxLines = 2 })
            }
            isClickable = true
            setOnClickListener { if (!services.waiting) action() }
        }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = services.px(.006f) })
    }

    fun renderPageRows(json: JSONObject, page: Int, content: LinearLayout, activity: Activity, services: HypeServices, name: String, render: (JSONObject) -> Unit) {
        val rows = json.optJSONArray(name)
        val count = rows?.length() ?: 0
        for (i in 0 until minOf(count, 20)) rows?.optJSONObject(i)?.let(render)
        if (count == 0) content.addView(services.label(json.optString("empty").ifBlank { "Nenhum registro nesta página." }, .016f, HypeOrgStyle.DIM).apply {
            gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(-1, services.px(.080f)))
    }
}
