/*
 * Holds the shared colors, cached typefaces, bordered panel drawables and a recursive pass that
 * restyles a whole view tree. face loads the heading or body font from resources once, falls back
 * to a platform default if loading fails, and caches whichever it got. styleTree gives every text
 * view that font, and gives clickable text views that are not edit fields a fresh surface
 * background and, where needed, lighter text.
 */
package com.zalvator.game.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.zalvator.game.R

object HypeOrgStyle {
    const val INK = 0xFFE8EAE4.toInt()
    const val DIM = 0xFFA3AAA2.toInt()
    const val ACCENT = 0xFFC93D3D.toInt()
    const val BACKGROUND = 0xF20D0F0E.toInt()
    const val PANEL = 0xF2111412.toInt()
    const val ROW = 0xE6090B0A.toInt()
    const val HEADER = 0xFF30332E.toInt()
    const val LINE = 0xFF343B35.toInt()

    private var body: Typeface? = null
    private var title: Typeface? = null

    fun face(context: Context, heading: Boolean = false): Typeface {
        // Heading and body fonts are cached separately, so the first call with each flag does the
        // resource load and later calls reuse it.
        if (heading) return title ?: (runCatching { context.resources.getFont(R.font.akrobat_bold) }.getOrDefault(Typeface.DEFAULT_BOLD)).also { title = it }
        return body ?: (runCatching { context.resources.getFont(R.font.din_pro_medium) }.getOrDefault(Typeface.DEFAULT)).also { body = it }
    }

    fun surface(color: Int = PANEL, selected: Boolean = false): GradientDrawable =
        GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(color)
            // The border is one pixel wide and uses ACCENT when selected, LINE otherwise.
            setStroke(1, if (selected) ACCENT else LINE)
        }

    fun styleTree(root: View) {
        if (root is TextView) {
            // The tag check runs before the font is replaced, so bold text and tagged headings
            // both get the heading face.
            val bold = root.tag == "org-heading" || root.typeface?.isBold == true
            root.typeface = face(root.context, bold)
            root.includeFontPadding = false
            if (root.isClickable && root !is EditText) {
                // Only a GradientDrawable background with a color yields a fill; anything else
                // counts as 0, whose zero alpha means it is never an accent.
                val fill = ((root.background as? GradientDrawable)?.color?.defaultColor ?: 0)
                // Clearly reddish fills are treated as accent buttons.
                val accent = Color.alpha(fill) > 0 && Color.red(fill) > Color.green(fill) * 1.4f && Color.red(fill) > Color.blue(fill) * 1.4f
                root.background = surface(if (accent) 0xFF442623.toInt() else ROW, accent)
                val foreground = root.currentTextColor
                // Only fully opaque text whose channel sum is under 240 is changed, so 80 + 80 +
                // 70 = 230 becomes INK, while lighter or translucent text keeps its color.
                if (Color.alpha(foreground) == 255 && Color.red(foreground) + Color.green(foreground) + Color.blue(foreground) < 240) {
                    root.setTextColor(INK)
                }
            }
        }
        if (root is ViewGroup) {
            for (index in 0 until root.childCount) styleTree(root.getChildAt(index))
        }
    }
}
