/*
 * Spinner adapter over a list of options where a predicate marks some positions as locked. Locked
 * entries are disabled, drawn in grey, and get a suffix naming the account level from
 * HypePhoneFamily.bodyLevel(); the closed spinner view also shows a down-arrow glyph.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Color
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

class HypePhoneFamilyBuildOrderFormSelectorAdapter internal constructor(
    private val activity: Activity,
    private val options: List<String>,
    private val locked: (Int) -> Boolean,
) : ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, options) {
    /**
     * A null item becomes empty text, and the level suffix is appended only when locked(position)
     * is true.
     */
    private fun label(position: Int): String =
        getItem(position).orEmpty() + if (locked(position)) "  •  Nível ${HypePhoneFamily.bodyLevel()} da conta" else ""

    /**
     * Disabled positions cannot be chosen from the drop-down list.
     */
    override fun isEnabled(position: Int): Boolean = !locked(position)
    /**
     * True for an empty option list, since none finds no locked index.
     */
    override fun areAllItemsEnabled(): Boolean = options.indices.none { locked(it) }

    /**
     * Builds a fresh TextView on every call and ignores convertView, so no row view is recycled.
     */
    override fun getView(position: Int, convertView: android.view.View?, parent: ViewGroup): TextView =
        HypePhoneFamily.text(activity, "${label(position)}  ⌄", 12f, if (locked(position)) 0xff888888.toInt() else Color.WHITE).apply {
            setPadding(HypePhoneFamily.dp(12f), HypePhoneFamily.dp(12f), HypePhoneFamily.dp(12f), HypePhoneFamily.dp(12f))
        }

    /**
     * Drop-down rows get a dark background; locked rows also drop to half alpha on top of the grey
     * text.
     */
    override fun getDropDownView(position: Int, convertView: android.view.View?, parent: ViewGroup): TextView =
        HypePhoneFamily.text(activity, label(position), 12f, if (locked(position)) 0xff888888.toInt() else Color.WHITE).apply {
            setBackgroundColor(0xff222226.toInt())
            setPadding(HypePhoneFamily.dp(12f), HypePhoneFamily.dp(12f), HypePhoneFamily.dp(12f), HypePhoneFamily.dp(12f))
            alpha = if (locked(position)) .5f else 1f
        }
}
