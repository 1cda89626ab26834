/*
 * Builds a frame that shows a front view over two tilted blank sheets, giving a stacked paper
 * look. Clipping is turned off so the rotated corners stay visible, and the front sits inset by
 * edge on every side.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.FrameLayout

object HypePaperStack {
    fun wrap(activity: Activity, front: View, edge: Int): FrameLayout {
        val stack = FrameLayout(activity).apply {
            clipChildren = false
            clipToPadding = false
        }
        listOf(Triple(-1.5f, 0, edge), Triple(1.3f, edge, 0)).forEach { (angle, left, top) ->
            val sheet = View(activity).apply {
                background = GradientDrawable().apply { setColor(0xFFF5F5F3.toInt()) }
                rotation = angle
                elevation = edge * 0.15f
            }
            stack.addView(sheet, FrameLayout.LayoutParams(-1, -1).apply {
                leftMargin = left
                topMargin = top
                // Each side's margins sum to edge, so the first sheet, with left 0 and top edge,
                // gets right edge and bottom 0.
                rightMargin = edge - left
                bottomMargin = edge - top
            })
        }
        // An elevation of edge, above the sheets' 0.15 × edge, keeps the front raised over them.
        front.elevation = edge.toFloat()
        stack.addView(front, FrameLayout.LayoutParams(-1, -2).apply {
            leftMargin = edge
            topMargin = edge
            rightMargin = edge
            bottomMargin = edge
        })
        return stack
    }
}
