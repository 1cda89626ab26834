/*
 * Draws four rounded bars of fixed proportions in colours taken from the page.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

// Four static level bars, tinted by whether the stage is playing.
internal class LevelsView(
    playing: Boolean, private val page: HypeBailePage, activity: Activity,
) : View(activity) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = if (playing) page.green else page.muted
    }
    override fun onDraw(canvas: Canvas) {
        // All bars share a baseline at 69% of the height. For example, index 2 starts at 52% of
        // the width, is 7% wide and rises 40% of the height.
        val base = height * 0.69f
        repeat(4) { index ->
            val left = width * (0.26f + index * 0.13f)
            val level = when (index) { 0 -> 0.20f; 1 -> 0.33f; 2 -> 0.40f; else -> 0.26f }
            canvas.drawRoundRect(
                left, base - height * level, left + width * 0.07f, base,
                page.dp(2).toFloat(), page.dp(2).toFloat(), paint,
            )
        }
    }
}
