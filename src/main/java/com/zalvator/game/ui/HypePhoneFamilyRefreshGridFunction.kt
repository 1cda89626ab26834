/*
 * Packages a grid layout, selected-index holder, spinner, text field, position, action callback
 * and item list into a no-argument function that calls HypePhoneFamily.refreshGrid with them.
 */
package com.zalvator.game.ui

import android.widget.GridLayout
import android.widget.Spinner
import kotlin.jvm.internal.Ref

class HypePhoneFamilyRefreshGridFunction(
    val layout: GridLayout,
    val selected: Ref.IntRef,
    val spinner: Spinner,
    val text: HypeEditText,
    val position: Int,
    val action: (String) -> Unit,
    val items: List<String>,
) : () -> Unit {
    override fun invoke() = HypePhoneFamily.refreshGrid(layout, selected, spinner, text, position, action, items)
}
