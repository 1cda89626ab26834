/*
 * Turns a quantity field into a tap target for the shared numeric overlay and writes the chosen
 * number back only while that field still owns the overlay.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.widget.EditText

/** Quantity fields open the numeric text input overlay instead of the system keyboard. */
object HypeQuantityInput {
    private var owner: EditText? = null

    fun bind(activity: Activity, field: EditText, valid: () -> Boolean) {
        // With focus and long-press disabled, the system keyboard never opens, so taps are the
        // only way to edit the field.
        field.isFocusable = false; field.isFocusableInTouchMode = false
        field.isCursorVisible = false; field.isLongClickable = false
        field.setOnClickListener {
            if (!valid()) return@setOnClickListener
            owner = field
            HypeTextInput.openNumeric(activity, "Quantidade", field.text.toString(), 9) {
                // Another field has opened the overlay since this one, so this result is dropped.
                if (owner != field) return@openNumeric
                owner = null
                if (!field.isAttachedToWindow || !valid()) return@openNumeric
                // Non-numeric or low input falls back to at least 1: "abc" or "0" gives 1, and
                // "12" stays 12.
                field.setText(((it.toIntOrNull() ?: 1).coerceAtLeast(1)).toString())
            }
        }
    }

    fun close(field: EditText?) {
        // A field may close the overlay only while it owns it.
        if (field == null || owner != field) return
        owner = null; HypeTextInput.close()
    }
}
