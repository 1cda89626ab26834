/*
 * Gives callers simpler ways to ask HypeKeyboard for text, numeric, custom or decimal input. Each
 * open variant builds an input type and a filter array and passes them to HypeKeyboard.open with
 * an optional owner view, a result callback and an optional preview function. The last argument is
 * always false. The static members give Java callers visibility checks, closing and hardware key
 * routing.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.text.InputFilter
import android.text.InputType
import android.view.KeyEvent
import android.view.View

object HypeTextInput {
    @JvmStatic val isShowing: Boolean get() = HypeKeyboard.showing()
    @JvmStatic fun close() { HypeKeyboard.close() }
    @JvmStatic fun onHardwareKey(event: KeyEvent): Boolean = HypeKeyboard.hardware(event)
    fun closeOwner(view: View) { HypeKeyboard.closeOwner(view) }

    fun open(act: Activity, title: String, initial: String, maxLength: Int, lettersOnly: Boolean, cb: (String) -> Unit) {
        val filters = buildList<InputFilter> {
            // Coercing to at least 1 means a maxLength of 0 or below still allows one character.
            add(InputFilter.LengthFilter(maxLength.coerceAtLeast(1)))
            // Keeps only the letters of each inserted span, so typing or pasting "a1 b" inserts
            // "ab". Because a builder is always returned, the filter replaces the source even when
            // every character is kept.
            if (lettersOnly) add(InputFilter { src, start, end, _, _, _ ->
                val out = StringBuilder()
                for (index in start until end) if (src[index].isLetter()) out.append(src[index])
                out
            })
        }.toTypedArray()
        HypeKeyboard.open(act, title, initial, InputType.TYPE_CLASS_TEXT, filters, null, { cb(it) }, null, false)
    }

    fun openNumeric(act: Activity, title: String, initial: String, maxLength: Int, cb: (String) -> Unit) {
        HypeKeyboard.open(act, title, initial, InputType.TYPE_CLASS_NUMBER, arrayOf(InputFilter.LengthFilter(maxLength.coerceAtLeast(1))), null, { cb(it) }, null, false)
    }

    fun openField(
        act: Activity,
        title: String,
        initial: String,
        type: Int,
        filters: Array<InputFilter>,
        ownerView: View? = null,
        cb: (String) -> Unit
    ) {
        HypeKeyboard.open(act, title, initial, type, filters, ownerView, { cb(it) }, null, false)
    }

    fun openDecimal(
        act: Activity,
        title: String,
        initial: String,
        ownerView: View,
        preview: (String) -> String,
        cb: (String) -> Unit
    ) {
        HypeKeyboard.open(
            act,
            title,
            initial,
            InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL,
            arrayOf(InputFilter.LengthFilter(2048)),
            ownerView,
            { cb(it) },
            { preview(it) },
            false
        )
    }
}
