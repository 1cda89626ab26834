/*
 * Gives HypeManagedEditText the platform EditText style as default, with overloads for layout
 * inflation.
 */
package com.zalvator.game.ui

import android.content.Context
import android.util.AttributeSet

class HypeEditText @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = android.R.attr.editTextStyle
) : HypeManagedEditText(context, attrs, defStyleAttr)
