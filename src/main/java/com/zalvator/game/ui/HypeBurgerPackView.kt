/*
 * Draws the order-packing panel. Products whose "table" count is above zero are laid out on the
 * left and the tray on the right. Dragging a product onto the tray reports that product's index
 * through packed, only once per view. onDraw rebuilds the hit rectangles in sources and the tray
 * bounds in bag. onTouchEvent reads both, so touches only work after at least one draw. Once a
 * drop happens, sent stops all further dragging.
 */
package com.zalvator.game.ui

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import org.json.JSONObject

internal class HypeBurgerPackView(
    context: Context,
    private val order: JSONObject,
    private val packed: (Int) -> Unit
) : View(context) {
    private val ink = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
    private val bag = RectF()
    private val names = arrayOf("Hambúrguer", "Batata frita", "Donut", "Refrigerante", "Café")
    /**
     * Each entry is a bitmap or null. An empty name or an asset that fails to decode gives null,
     * and icon then falls back to drawn shapes.
     */
    private val pictures = listOf(
        "hamburger.png",
        "batata.png",
        "",
        "cola.png",
        "coffee.png"
    ).map {
        if (it.isEmpty()) null else runCatching {
            context.assets.open("inventory/icons/$it").use(BitmapFactory::decodeStream)
        }.getOrNull()
    }
    /**
     * Product indices are fixed at construction from the order JSON. Later changes to the order
     * need a new view.
     */
    private val products = (0..4).filter {
        (order.optJSONArray("order")?.optJSONObject(it)?.optInt("table", 0) ?: 0) > 0
    }
    /**
     * Maps a product index to its touch rectangle. It is filled only during onDraw.
     */
    private val sources = mutableMapOf<Int, RectF>()
    private var held: Int? = null
    private var dragging = false
    private var hover = false
    private var dragX = 0f; private var dragY = 0f
    /**
     * Latched true on the first successful drop. After that, every touch is swallowed.
     */
    private var sent = false

    init { contentDescription = "Embalagem do pedido"; isClickable = true }

    /**
     * Style and stroke width are reset every time, so stroke settings from an earlier shape do not
     * carry into fills.
     */
    private fun color(value: Int) { ink.color = value; ink.style = Paint.Style.FILL; ink.strokeWidth = 1f }
    private fun text(c: Canvas, label: String, x: Float, y: Float, size: Float, value: Int, bold: Boolean = false) {
        color(value); ink.textSize = size; ink.typeface = HypeJobTheme.face(bold); c.drawText(label, x, y, ink)
    }

    private fun icon(c: Canvas, index: Int, x: Float, y: Float, radius: Float) {
        // Indices 3 and 4 are always drawn as cups, even when a bitmap loaded. Only the lid colour
        // differs between them.
        if (index == 3 || index == 4) {
            color(0xFFEEE4CE.toInt()); val path = Path()
            path.moveTo(x - radius * 0.70f, y - radius * 0.80f)
            path.lineTo(x + radius * 0.70f, y - radius * 0.80f)
            path.lineTo(x + radius * 0.48f, y + radius * 0.90f)
            path.lineTo(x - radius * 0.48f, y + radius * 0.90f)
            path.close(); c.drawPath(path, ink)
            color(0xFFB03638.toInt()); c.drawRect(RectF(x - radius * 0.56f, y - radius * 0.05f, x + radius * 0.56f, y + radius * 0.34f), ink)
            color(if (index == 3) 0xFF552A15.toInt() else 0xFF291709.toInt()); c.drawOval(RectF(x - radius * 0.70f, y - radius * 0.93f, x + radius * 0.70f, y - radius * 0.63f), ink)
            color(0xFFF4EEE2.toInt()); ink.style = Paint.Style.STROKE; ink.strokeWidth = radius * 0.06f
            c.drawOval(RectF(x - radius * 0.70f, y - radius * 0.93f, x + radius * 0.70f, y - radius * 0.63f), ink); ink.style = Paint.Style.FILL
            return
        }
        // A loaded bitmap fills a square of side 2*radius. Indices 0 and 1 draw nothing if their
        // picture is null.
        pictures[index]?.let { color(0xFFFFFFFF.toInt()); c.drawBitmap(it, null, RectF(x - radius, y - radius, x + radius, y + radius), ink); return }
        if (index == 2) {
            color(0xFFD69455.toInt()); c.drawCircle(x, y, radius * 0.88f, ink); color(0xFFEFA0B2.toInt()); c.drawCircle(x, y, radius * 0.73f, ink)
            color(0xFF3C2220.toInt()); c.drawCircle(x, y, radius * 0.31f, ink); color(0xFFFFFFFF.toInt())
            // Eight dots are placed 0.7854 rad (45°) apart on a ring of 0.53*radius.
            repeat(8) { s -> c.drawCircle(x + (kotlin.math.cos(s * 0.7854) * radius * 0.53).toFloat(), y + (kotlin.math.sin(s * 0.7854) * radius * 0.53).toFloat(), radius * 0.027f, ink) }
        }
    }

    override fun onDraw(c: Canvas) {
        super.onDraw(c); val w = width.toFloat(); val h = height.toFloat()
        if (w <= 0f || h <= 0f) return
        color(0xFF17191D.toInt()); c.drawRoundRect(0f, 0f, w, h, h * 0.04f, h * 0.04f, ink)
        text(c, "MONTAGEM DO PEDIDO", w * 0.045f, h * 0.115f, h * 0.075f, 0xFFF5F3EF.toInt(), true)
        text(c, "Arraste o produto pronto para a bandeja", w * 0.045f, h * 0.19f, h * 0.052f, 0xFFB8B9B7.toInt(), false)

        color(0xFF252629.toInt()); c.drawRoundRect(w * 0.035f, h * 0.26f, w * 0.47f, h * 0.89f, h * 0.035f, h * 0.035f, ink)
        // The icon scale takes the smaller of the width-based and height-based sizes, so it fits
        // either aspect ratio.
        val size = minOf(w * 0.047f, h * 0.050f); sources.clear()
        products.forEachIndexed { index, product ->
            val x = w * (0.15f + (index % 2) * 0.20f); val y = h * (0.37f + (index / 2) * 0.21f)
            // The hit area is 1.45*size from the centre, larger than the 1.15*size plate that is
            // drawn.
            sources[product] = RectF(x - size * 1.45f, y - size * 1.45f, x + size * 1.45f, y + size * 1.45f)
            color(0xFF45413A.toInt()); c.drawCircle(x, y, size * 1.15f, ink)
            // While a product is dragged, its slot stays empty. The icon is drawn at the finger at
            // the end of onDraw, so it appears above everything.
            if (!dragging || held != product) icon(c, product, x, y, size * 0.94f)
            text(c, names[product], x - size * 1.40f, y + size * 1.70f, h * 0.032f, 0xFFF2F3F4.toInt(), true)
            val amount = order.optJSONArray("order")?.optJSONObject(product)?.optInt("table", 0) ?: 0
            text(c, amount.toString(), x + size * 1.00f, y - size * 1.00f, h * 0.040f, 0xFFE4C491.toInt(), true)
        }
        if (products.isEmpty()) text(c, "Pedido montado", w * 0.11f, h * 0.55f, h * 0.055f, 0xFFB8B9B7.toInt(), false)

        // The tray bounds used for the drop test are set here, during drawing.
        bag.set(w * 0.55f, h * 0.29f, w * 0.93f, h * 0.81f)
        if (hover) { color(0x55DAAF71); c.drawRoundRect(w * 0.53f, h * 0.25f, w * 0.95f, h * 0.85f, h * 0.04f, h * 0.04f, ink) }
        color(0xFF3B4045.toInt()); c.drawOval(bag.left, bag.top + h * 0.050f, bag.right, bag.bottom, ink)
        color(0xFFB8BEC2.toInt()); c.drawOval(bag.left, bag.top, bag.right, bag.bottom - h * 0.055f, ink)
        color(0xFF737D82.toInt()); c.drawOval(bag.left + w * 0.012f, bag.top + h * 0.025f, bag.right - w * 0.012f, bag.bottom - h * 0.079f, ink)
        color(0xFF292F32.toInt()); c.drawOval(bag.left + w * 0.025f, bag.top + h * 0.045f, bag.right - w * 0.025f, bag.bottom - h * 0.102f, ink)
        color(0xFFB03638.toInt()); c.drawCircle(bag.centerX(), bag.centerY() - h * 0.025f, h * 0.088f, ink)
        text(c, "BS", bag.centerX() - h * 0.063f, bag.centerY() + h * 0.005f, h * 0.082f, 0xFFFFEEC7.toInt(), true)
        text(c, "BANDEJA DO PEDIDO", w * 0.594f, h * 0.930f, h * 0.052f, 0xFFE4C491.toInt(), true)
        if (dragging) held?.let { icon(c, it, dragX, dragY, size * 0.95f) }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Events are consumed but ignored when nothing is left to pack or a drop was already sent.
        if (products.isEmpty() || sent) return true
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // The first source rectangle containing the touch becomes held. Returning false on
                // a miss means the view gets no further events for this gesture.
                held = sources.entries.firstOrNull { it.value.contains(event.x, event.y) }?.key
                if (held == null) return false
                dragging = true; dragX = event.x; dragY = event.y
                // Stops ancestors from taking over the gesture, for example to scroll, while
                // dragging.
                parent?.requestDisallowInterceptTouchEvent(true); invalidate(); return true
            }
            MotionEvent.ACTION_MOVE -> {
                if (dragging) { dragX = event.x; dragY = event.y; hover = bag.contains(event.x, event.y); invalidate() }
                return true
            }
            MotionEvent.ACTION_UP -> {
                if (dragging) {
                    // Only the release point decides the drop. The hover highlight does not.
                    val drop = bag.contains(event.x, event.y)
                    dragging = false; hover = false
                    parent?.requestDisallowInterceptTouchEvent(false); invalidate()
                    // sent is set before the callback, so a re-entrant touch cannot pack twice.
                    if (drop) { sent = true; held?.let(packed) }
                }
                return true
            }
            MotionEvent.ACTION_CANCEL -> {
                // A cancelled drag never calls packed. held keeps its value but is not drawn,
                // because dragging is false.
                dragging = false; hover = false
                parent?.requestDisallowInterceptTouchEvent(false); invalidate(); return true
            }
        }
        return true
    }
}
