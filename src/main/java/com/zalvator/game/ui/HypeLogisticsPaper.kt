/*
 * Renders an invoice or stop-list sheet from a JSON object onto a Canvas, laid out in fixed
 * 634×420 units and scaled to the target rectangle. `draw` stacks the paper bitmap, logo, header
 * fields, product lines with pen strike-throughs, signatures, date and page number, then an
 * overlay. Every helper changes the one shared Paint, so each step sets typeface, size, colour and
 * alignment itself before drawing.
 */
package com.zalvator.game.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RectF
import android.graphics.Typeface

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.min

import org.json.JSONArray
import org.json.JSONObject

/** Draws the logistics invoice and stop-list paper sheets. */
class HypeLogisticsPaper(private val context: Context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val typewriter = Typeface.createFromAsset(context.assets, "logistics/typewriter.ttf")
    private val sign = Typeface.createFromAsset(context.assets, "logistics/sign.ttf")
    private val logo = Typeface.createFromAsset(context.assets, "fonts/hype_creator189_montserrat_bold.ttf")

    private fun image(c: Canvas, name: String, r: RectF, tint: Int? = null) {
        val b = HypeLogistics.bitmap(context.applicationContext, name) ?: return
        // SRC_IN fills the bitmap's opaque shape with the tint colour; the filter is cleared
        // afterwards so later draws on the shared Paint are not tinted.
        paint.color = 0xFFFFFFFF.toInt(); paint.colorFilter = tint?.let { PorterDuffColorFilter(it, PorterDuff.Mode.SRC_IN) }
        c.drawBitmap(b, null, r, paint); paint.colorFilter = null
    }
    private fun text(c: Canvas, value: String, x: Float, y: Float, width: Float = 0f, center: Boolean = false, font: Typeface = typewriter, size: Float = 13f * 4f / 3f, bottom: Boolean = false, color: Int = 0xFF1D1D1D.toInt()) {
        paint.typeface = font; paint.textSize = size; paint.color = color; paint.textAlign = if (center) Paint.Align.CENTER else Paint.Align.LEFT
        val m = paint.fontMetrics
        // With bottom false, y is the glyphs' top edge, because subtracting the negative top
        // pushes the baseline down; with bottom true, y is their bottom edge.
        c.drawText(value, x + if (center) width / 2f else 0f, y - if (bottom) m.descent else m.top, paint)
    }

    fun draw(c: Canvas, r: RectF, j: JSONObject, list: Boolean, date: String) {
        // All later coordinates are design units; a 1268×840 rect doubles every one of them.
        c.save(); c.translate(r.left, r.top); c.scale(r.width() / 634f, r.height() / 420f)
        image(c, if (list) "list" else "invoice", RectF(0f, 0f, 634f, 420f))
        // Covers the logo box with the paper's own colour, sampled at (150,30), or with a fixed
        // colour when the bitmap is absent.
        paint.color = HypeLogistics.bitmap(context.applicationContext, if (list) "list" else "invoice")?.getPixel(150, 30) ?: 0xFFDEDBD5.toInt()
        c.drawRect(53f, 23f, 132f, 44f, paint)
        text(c, "HYPE", 54f, 20f, font = logo, size = 24f, color = 0xFF303030.toInt())
        val name = j.optString("driver").replace('_', ' ')
        listOf(name, "Boxville", j.optString("plate")).forEachIndexed { i, value ->
            val x = 56f + i * 175f; c.save(); c.clipRect(x, 84f, x + 170f, 108f)
            paint.typeface = typewriter; paint.textSize = 13f * 4f / 3f; paint.color = 0xFF1D1D1D.toInt(); paint.textAlign = Paint.Align.CENTER
            // Centre the text vertically on the field's middle line
            c.drawText(value, x + 85f, 96f - (paint.fontMetrics.ascent + paint.fontMetrics.descent) / 2f, paint); c.restore()
        }
        val blue = Color.rgb(20, 100, 200); val products = j.getJSONArray("products")
        paint.typeface = typewriter; paint.textSize = 13f * 4f / 3f
        val lineHeight = paint.fontMetrics.bottom - paint.fontMetrics.top
        if (!list) {
            val stops = j.optString("destination").split(' ')
            var row = ""; var rowY = 166f
            // Greedy wrap at 170 units; a single word wider than that still gets a line to itself,
            // since an empty row is never flushed.
            for (word in stops) { val next = if (row.isEmpty()) word else "$row $word"; if (paint.measureText(next) > 170f && row.isNotEmpty()) { text(c, row, 56f, rowY, 170f, true); row = word; rowY += lineHeight } else row = next }
            text(c, row, 56f, rowY, 170f, true)
        }
        listOf("Salgadinhos", "\u00c1gua mineral", "Refrigerante").forEachIndexed { i, label ->
            var line = products.getJSONObject(i).optInt("totalNeed", 6).toString() + " unidades de " + label
            val x = if (list) 53f else 235f; val y = if (list) 128f + i * lineHeight else 166f + i * (lineHeight - 4f)
            text(c, line, x, y)
            // Stop-list rows strike through when every box of the current stop has state ≥ 2; stop
            // 1 with 5 boxes checks indices 3 and 4, and an empty range counts as done.
            val ok = if (list) (j.optInt("stop", 0) * 3 until min((j.optInt("stop", 0) + 1) * 3, j.getJSONArray("boxes").length()))
                .all { j.getJSONArray("boxes").getJSONObject(it).optInt("state") >= 2 } else j.optInt("received") == 3
            // The pen line spans the measured text plus a small margin and is 8 units tall,
            // centred on the row.
            if (ok) image(c, "penline", RectF(x - 4f, y + lineHeight / 2f - 4f, x + paint.measureText(line) + 2f, y + lineHeight / 2f + 4f), blue)
        }
        if (!list) {
            text(c, j.optString("driverSignature"), 52f, 360f, 188f, true, sign, 19f * 4f / 3f, true, blue)
            val signature = j.optString("signature")
            when {
                signature.matches(Regex("[A-Za-z]{1,24}")) ->
                    text(c, signature, 350f, 360f, 188f, true, sign, 19f * 4f / 3f, true, blue)

                j.optInt("stage") == 4 ->
                    text(c, "Assine aqui", 350f, 360f, 188f, true, sign, 19f * 4f / 3f, true, blue)

                // 72 digits encode 12 points of six digits: three for x over 0..999 across 188
                // units from 350, three for y across 25 units from 332. "499999" gives about (444,
                // 357); non-numeric groups become 0.
                signature.length == 72 -> {
                    val path = Path()
                    repeat(12) { i -> val px = 350f + signature.substring(i * 6, i * 6 + 3).toIntOrNull().orZero() / 999f * 188f; val py = 332f + signature.substring(i * 6 + 3, i * 6 + 6).toIntOrNull().orZero() / 999f * 25f; if (i == 0) path.moveTo(px, py) else path.lineTo(px, py) }
                    // The style goes back to FILL because the text drawn next uses the same Paint.
                    paint.color = blue; paint.style = Paint.Style.STROKE; paint.strokeWidth = 1.5f; c.drawPath(path, paint); paint.style = Paint.Style.FILL
                }
            }
        }
        text(c, date, 53f, 375f)
        paint.typeface = typewriter; paint.textSize = 13f * 4f / 3f; paint.color = 0xFF1D1D1D.toInt(); paint.textAlign = Paint.Align.RIGHT
        c.drawText(if (list) "2 / 2" else "1 / 2", 580f, 375f - paint.fontMetrics.top, paint)
        // The overlay goes over everything, and restore undoes the earlier translate and scale.
        image(c, "papover", RectF(0f, 0f, 634f, 420f)); c.restore()
    }
    private fun Int?.orZero() = this ?: 0

    companion object {
        /**
         * The map keeps insertion order and drops the oldest entry once it holds more than 32.
         */
        private val dates = object : LinkedHashMap<String, String>() {
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>?) = size > 32
        }
        /**
         * The first call for an invoice stores the current time, so the same invoice shows a fixed
         * date on every redraw.
         */
        fun date(invoice: String): String = dates.getOrPut(invoice) {
            SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ROOT).format(Date())
        }
    }
}
