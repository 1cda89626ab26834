/*
 * TextView whose measured height, when cssLineBox is positive, is cssLineBox per laid-out line
 * plus padding, rounded up.
 */
package com.zalvator.game.ui

import android.content.Context
import android.widget.TextView
import kotlin.math.ceil

class HypeJobCssTextView256(context: Context) : TextView(context) {
    var cssLineBox = 0f
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (cssLineBox > 0f) {
            val lines = layout?.lineCount?.coerceAtLeast(1) ?: 1
            // For example, 24 per line, 3 lines and 4+4 padding give 80.
            val height = ceil(cssLineBox * lines + paddingTop + paddingBottom).toInt()
            setMeasuredDimension(measuredWidth, resolveSize(height, heightMeasureSpec))
        }
    }
}
