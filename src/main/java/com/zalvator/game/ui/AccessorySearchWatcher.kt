/*
 * Re-renders the accessory grid after every text edit, passing the trimmed query with the current
 * category so that filtering by both stays in step.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.text.Editable
import android.text.TextWatcher
import android.widget.GridLayout
import kotlin.jvm.internal.Ref

/** Filtra o catálogo conforme o usuário digita. */
class AccessorySearchWatcher(
    private val gridw: GridLayout, private val catalog: List<HypePhoneApps.Acc>,
    private val activity: Activity, private val chipOff: Int, private val cw: Int, private val inkOff: Int,
    private val curCat: Ref.ObjectRef<String>
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        // A null Editable is treated as an empty query, and surrounding spaces are trimmed.
        val q = s?.toString()?.trim() ?: ""
        HypePhoneApps.acessoriosRender(gridw, catalog, activity, chipOff, cw, inkOff, curCat, q)
    }
}
