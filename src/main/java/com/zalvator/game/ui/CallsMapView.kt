/*
 * Fills the background, draws five vertical and three horizontal grid lines at sixths and quarters
 * of the view, then one circle of radius dot for each object in list, placed by its x and y
 * fields. Entries that are not JSON objects are skipped, and the list and dot size are fixed at
 * construction.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import org.json.JSONArray

class CallsMapView(context: Activity, private val list: JSONArray, private val dot: Float) : View(context) {
    private val paint = Paint(1)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawColor(-14669516)
        paint.setColor(-12562332)
        paint.setStrokeWidth(1f)
        for (index in 1..5) {
            val x = width * index / 6f
            canvas.drawLine(x, 0f, x, height.toFloat(), paint)
        }
        for (index in 1..3) {
            val y = height * index / 4f
            canvas.drawLine(0f, y, width.toFloat(), y, paint)
        }
        paint.setColor(-1680295)
        // World coordinates from -3000 to 3000 are mapped onto the view, y pointing up.
        for (index in 0 until list.length()) {
            val call = list.optJSONObject(index) ?: continue
            // For example x of 1500 gives 4500 / 6000, three quarters of the width; values beyond
            // ±3000 are clamped to the edge.
            val x = (((call.optDouble("x") + 3000.0) / 6000.0) * width).toFloat().coerceIn(0f, width.toFloat())
            // For example y of 1500 gives 1500 / 6000, a quarter of the height down from the top.
            val y = (((3000.0 - call.optDouble("y")) / 6000.0) * height).toFloat().coerceIn(0f, height.toFloat())
            canvas.drawCircle(x, y, dot, paint)
        }
    }
}
