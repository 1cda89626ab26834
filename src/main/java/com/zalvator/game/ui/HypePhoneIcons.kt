/*
 * The phone's line icons, drawn in code on a 24×24 grid: a View (Icon), a Drawable (IconDrawable)
 * and a plain draw call for custom views. A kind without a drawing shows a dot.
 */
package com.zalvator.game.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.LinearLayout

/**
 * Holds no state. Each Icon and IconDrawable owns a Paint and passes it into draw, which changes
 * and then restores parts of it, so one Paint can serve many calls.
 */
object HypePhoneIcons {
    /**
     * onDraw reads kind, color and fill again on every pass. The view shows new values the next
     * time it is drawn.
     */
    class Icon(ctx: Context, var kind: String, var color: Int) : View(ctx) {
        var fill = false
        /**
         * Created once per view and reused by every onDraw. draw puts its style, width and cap
         * back afterwards.
         */
        private val p = Paint(Paint.ANTI_ALIAS_FLAG)
        /**
         * The box passed to draw is the content area inside the padding. draw then centres a
         * square in it, so a wide view gets empty space left and right.
         */
        override fun onDraw(c: Canvas) { val pl = paddingLeft.toFloat(); val pt = paddingTop.toFloat(); draw(c, p, kind, color, fill, pl, pt, width - pl - paddingRight, height - pt - paddingBottom) }
    }

    /**
     * The scale shrinks or grows the drawing about the centre of the bounds. Example: bounds of
     * 100×100 with scale 0.5 give a 50×50 box starting 25 px in from each edge.
     */
    class IconDrawable(private val kind: String, private val color: Int, private val scale: Float) : Drawable() {
        private val p = Paint(Paint.ANTI_ALIAS_FLAG)
        /**
         * Icons from a drawable are always outlines, because fill is passed as false.
         */
        override fun draw(c: Canvas) { val b = bounds; val w = b.width() * scale; val h = b.height() * scale; draw(c, p, kind, color, false, b.exactCenterX() - w / 2, b.exactCenterY() - h / 2, w, h) }
        override fun setAlpha(alpha: Int) { p.alpha = alpha; invalidateSelf() }
        /**
         * The filter is stored on the paint, so every later draw of this drawable applies it.
         */
        override fun setColorFilter(cf: ColorFilter?) { p.colorFilter = cf; invalidateSelf() }
        /**
         * Reported as translucent because the strokes cover only part of the bounds.
         */
        @Deprecated("Deprecated in Java") override fun getOpacity() = PixelFormat.TRANSLUCENT
        /**
         * 96 px is the size the drawable reports when a host asks for an intrinsic size instead of
         * setting bounds.
         */
        override fun getIntrinsicWidth() = 96
        override fun getIntrinsicHeight() = 96
    }

    /**
     * Gives the icon square LinearLayout params of the given size. When click is null the view is
     * left non-clickable and has no listener.
     */
    fun make(ctx: Context, kind: String, size: Int, color: Int, click: (() -> Unit)? = null): Icon = Icon(ctx, kind, color).apply {
        layoutParams = LinearLayout.LayoutParams(size, size)
        if (click != null) { isClickable = true; setOnClickListener { click() } }
    }

    /** Draws `kind` into the box (x, y, w, h); `fill` paints solid shapes instead of outlines. */
    fun draw(c: Canvas, p: Paint, kind: String, color: Int, fill: Boolean, x: Float, y: Float, w: Float, h: Float) {
        // A box with zero or negative size draws nothing, which also keeps the scale below from
        // being zero.
        if (w <= 0f || h <= 0f) return
        // The scale comes from the shorter side, so the 24-unit grid always fits. Example: w=48,
        // h=32 gives s≈1.333 and a 32×32 drawing. The translate below then shifts it by (48−32)/2
        // = 8 px in x and 0 in y.
        val s = minOf(w, h) / 24f
        // The count saved here lets restoreToCount undo this translate and scale in one step. It
        // also undoes the saves made per spoke by "settings".
        val n = c.save()
        c.translate(x + (w - 24f * s) / 2, y + (h - 24f * s) / 2); c.scale(s, s)
        // These three are saved because the caller's Paint is reused. Colour and stroke join keep
        // the values set below.
        val oldStyle = p.style; val oldWidth = p.strokeWidth; val oldCap = p.strokeCap
        // The stroke width is in grid units and is scaled with the canvas. At s=2, lines come out
        // 4 px thick.
        p.color = color; p.strokeWidth = 2f; p.strokeCap = Paint.Cap.ROUND; p.strokeJoin = Paint.Join.ROUND
        // This base style applies to shapes that do not force their own. So fill turns an outlined
        // circle or rectangle into a solid one, while line always draws strokes.
        p.style = if (fill) Paint.Style.FILL else Paint.Style.STROKE
        val path = Path()
        // Coordinates come in groups of four (x1, y1, x2, y2), and a leftover group of fewer than
        // four is ignored. line leaves the style at STROKE, so later shapes in the same branch are
        // outlined even when fill is true.
        fun line(vararg v: Float) { p.style = Paint.Style.STROKE; var i = 0; while (i + 3 < v.size) { c.drawLine(v[i], v[i + 1], v[i + 2], v[i + 3], p); i += 4 } }
        // solid forces FILL only for the block it runs and then puts back the style that was
        // active before.
        fun solid(block: () -> Unit) { val st = p.style; p.style = Paint.Style.FILL; block(); p.style = st }
        // Some branches set STROKE after line or solid so their paths stay outlines. An empty kind
        // draws the diamond, not the fallback dot. The star alternates radius 10 and 4.2 every
        // 36°, starting at the top (−90°) around (12, 12.5). The moon is a radius-9 circle minus
        // an offset radius-8 circle. "settings" rotates one spoke eight times by 45° about the
        // centre.
        when (kind) {
            "phone" -> { path.moveTo(5f, 3f); path.lineTo(9f, 3f); path.lineTo(11f, 8f); path.lineTo(8.5f, 9.5f); path.cubicTo(9.5f, 12f, 12f, 14.5f, 14.5f, 15.5f); path.lineTo(16f, 13f); path.lineTo(21f, 15f); path.lineTo(21f, 19f); path.cubicTo(21f, 20f, 20f, 21f, 19f, 21f); path.cubicTo(10f, 20.5f, 3.5f, 14f, 3f, 5f); path.cubicTo(3f, 4f, 4f, 3f, 5f, 3f); solid { c.drawPath(path, p) } }
            "video" -> { c.drawRoundRect(2f, 6f, 16f, 18f, 2f, 2f, p); path.moveTo(16f, 10f); path.lineTo(22f, 7f); path.lineTo(22f, 17f); path.lineTo(16f, 14f); c.drawPath(path, p) }
            "mic" -> { c.drawRoundRect(9f, 2f, 15f, 14f, 3f, 3f, p); line(12f, 18f, 12f, 22f, 8f, 22f, 16f, 22f); p.style = Paint.Style.STROKE; c.drawArc(5f, 6f, 19f, 18f, 0f, 180f, false, p) }
            "speaker" -> { path.moveTo(3f, 9f); path.lineTo(7f, 9f); path.lineTo(12f, 4f); path.lineTo(12f, 20f); path.lineTo(7f, 15f); path.lineTo(3f, 15f); path.close(); solid { c.drawPath(path, p) }; p.style = Paint.Style.STROKE; c.drawArc(10f, 7f, 18f, 17f, -60f, 120f, false, p); c.drawArc(10f, 3f, 22f, 21f, -60f, 120f, false, p) }
            "plus" -> line(12f, 4f, 12f, 20f, 4f, 12f, 20f, 12f)
            "close" -> line(5f, 5f, 19f, 19f, 19f, 5f, 5f, 19f)
            "check" -> { path.moveTo(4f, 12.5f); path.lineTo(9.5f, 18f); path.lineTo(20f, 6f); p.style = Paint.Style.STROKE; c.drawPath(path, p) }
            "grid" -> for (i in 0..2) for (j in 0..2) solid { c.drawCircle(5f + i * 7f, 5f + j * 7f, 1.8f, p) }
            "people" -> { c.drawCircle(9f, 8f, 3.5f, p); c.drawArc(3f, 14f, 15f, 26f, 180f, 180f, false, p); c.drawCircle(17f, 9f, 2.5f, p); c.drawArc(14f, 15f, 22f, 23f, 200f, 160f, false, p) }
            "person" -> { c.drawCircle(12f, 8f, 4f, p); c.drawArc(4f, 14f, 20f, 30f, 180f, 180f, false, p) }
            "clock" -> { c.drawCircle(12f, 12f, 9f, p); line(12f, 7f, 12f, 12f, 12f, 12f, 16f, 14f) }
            "comment" -> { c.drawRoundRect(3f, 4f, 21f, 17f, 4f, 4f, p); path.moveTo(7f, 17f); path.lineTo(7f, 21f); path.lineTo(11f, 17f); c.drawPath(path, p) }
            "bluetooth" -> { path.moveTo(6f, 7f); path.lineTo(17f, 17f); path.lineTo(12f, 21f); path.lineTo(12f, 3f); path.lineTo(17f, 7f); path.lineTo(6f, 17f); p.style = Paint.Style.STROKE; c.drawPath(path, p) }
            "block" -> { c.drawCircle(12f, 12f, 9f, p); line(5.6f, 5.6f, 18.4f, 18.4f) }
            "backspace" -> { path.moveTo(8f, 5f); path.lineTo(21f, 5f); path.lineTo(21f, 19f); path.lineTo(8f, 19f); path.lineTo(2f, 12f); path.close(); c.drawPath(path, p); line(11f, 9f, 17f, 15f, 17f, 9f, 11f, 15f) }
            "arrow_up", "up" -> line(12f, 20f, 12f, 4f, 12f, 4f, 6f, 10f, 12f, 4f, 18f, 10f)
            "arrow_down", "down" -> line(12f, 4f, 12f, 20f, 12f, 20f, 6f, 14f, 12f, 20f, 18f, 14f)
            "chevron_left" -> line(15f, 4f, 7f, 12f, 7f, 12f, 15f, 20f)
            "chevron_right" -> line(9f, 4f, 17f, 12f, 17f, 12f, 9f, 20f)
            "airplane" -> { path.moveTo(12f, 2f); path.lineTo(13.5f, 9f); path.lineTo(22f, 14f); path.lineTo(13.5f, 12.5f); path.lineTo(13f, 19f); path.lineTo(16f, 21f); path.lineTo(8f, 21f); path.lineTo(11f, 19f); path.lineTo(10.5f, 12.5f); path.lineTo(2f, 14f); path.lineTo(10.5f, 9f); path.close(); solid { c.drawPath(path, p) } }
            "wifi" -> { p.style = Paint.Style.STROKE; c.drawArc(2f, 5f, 22f, 25f, 225f, 90f, false, p); c.drawArc(6f, 9f, 18f, 21f, 225f, 90f, false, p); solid { c.drawCircle(12f, 18f, 1.8f, p) } }
            "moon" -> { path.addCircle(12f, 12f, 9f, Path.Direction.CW); val cut = Path().apply { addCircle(17f, 8f, 8f, Path.Direction.CW) }; path.op(cut, Path.Op.DIFFERENCE); solid { c.drawPath(path, p) } }
            "vibrate" -> { c.drawRoundRect(8f, 3f, 16f, 21f, 2f, 2f, p); line(4f, 8f, 4f, 16f, 20f, 8f, 20f, 16f) }
            "bell", "bell_off" -> { path.moveTo(6f, 17f); path.lineTo(6f, 11f); path.cubicTo(6f, 4f, 18f, 4f, 18f, 11f); path.lineTo(18f, 17f); path.lineTo(20f, 18f); path.lineTo(4f, 18f); path.close(); c.drawPath(path, p); line(10f, 21f, 14f, 21f); if (kind == "bell_off") line(3f, 3f, 21f, 21f) }
            "camera" -> { c.drawRoundRect(2f, 7f, 22f, 20f, 3f, 3f, p); c.drawCircle(12f, 13.5f, 4f, p); line(8f, 7f, 10f, 4f, 10f, 4f, 14f, 4f, 14f, 4f, 16f, 7f) }
            "gallery", "image" -> { c.drawRoundRect(3f, 4f, 21f, 20f, 2f, 2f, p); c.drawCircle(9f, 9f, 1.8f, p); path.moveTo(3f, 17f); path.lineTo(9f, 12f); path.lineTo(13f, 15f); path.lineTo(16f, 12f); path.lineTo(21f, 16f); p.style = Paint.Style.STROKE; c.drawPath(path, p) }
            "calculator" -> { c.drawRoundRect(5f, 2f, 19f, 22f, 2f, 2f, p); c.drawRect(8f, 5f, 16f, 9f, p); for (i in 0..2) for (j in 0..2) solid { c.drawCircle(8.5f + i * 3.5f, 12.5f + j * 3.3f, 1f, p) } }
            "settings" -> { c.drawCircle(12f, 12f, 3.5f, p); for (i in 0 until 8) { c.save(); c.rotate(i * 45f, 12f, 12f); line(12f, 2.5f, 12f, 6f); c.restore() }; c.drawCircle(12f, 12f, 7f, p) }
            "sp_prev" -> { solid { path.moveTo(19f, 5f); path.lineTo(9f, 12f); path.lineTo(19f, 19f); path.close(); c.drawPath(path, p) }; line(6f, 5f, 6f, 19f) }
            "sp_next" -> { solid { path.moveTo(5f, 5f); path.lineTo(15f, 12f); path.lineTo(5f, 19f); path.close(); c.drawPath(path, p) }; line(18f, 5f, 18f, 19f) }
            "sp_play", "play" -> solid { path.moveTo(7f, 4f); path.lineTo(20f, 12f); path.lineTo(7f, 20f); path.close(); c.drawPath(path, p) }
            "sp_pause", "pause" -> solid { c.drawRoundRect(6f, 4f, 10f, 20f, 1f, 1f, p); c.drawRoundRect(14f, 4f, 18f, 20f, 1f, 1f, p) }
            "location", "pin" -> { path.moveTo(12f, 22f); path.cubicTo(5f, 14f, 4f, 11f, 4f, 9f); path.cubicTo(4f, 4f, 8f, 1.5f, 12f, 1.5f); path.cubicTo(16f, 1.5f, 20f, 4f, 20f, 9f); path.cubicTo(20f, 11f, 19f, 14f, 12f, 22f); c.drawPath(path, p); c.drawCircle(12f, 9f, 3f, p) }
            "map" -> { path.moveTo(3f, 6f); path.lineTo(9f, 3f); path.lineTo(15f, 6f); path.lineTo(21f, 3f); path.lineTo(21f, 18f); path.lineTo(15f, 21f); path.lineTo(9f, 18f); path.lineTo(3f, 21f); path.close(); c.drawPath(path, p); line(9f, 3f, 9f, 18f, 15f, 6f, 15f, 21f) }
            "more" -> solid { c.drawCircle(5f, 12f, 2f, p); c.drawCircle(12f, 12f, 2f, p); c.drawCircle(19f, 12f, 2f, p) }
            "home" -> { path.moveTo(3f, 11f); path.lineTo(12f, 3f); path.lineTo(21f, 11f); path.moveTo(5f, 9f); path.lineTo(5f, 21f); path.lineTo(19f, 21f); path.lineTo(19f, 9f); p.style = Paint.Style.STROKE; c.drawPath(path, p) }
            "car" -> { c.drawRoundRect(2f, 10f, 22f, 17f, 3f, 3f, p); path.moveTo(5f, 10f); path.lineTo(7.5f, 5f); path.lineTo(16.5f, 5f); path.lineTo(19f, 10f); c.drawPath(path, p); solid { c.drawCircle(7f, 18f, 2f, p); c.drawCircle(17f, 18f, 2f, p) } }
            "moto" -> { c.drawCircle(5f, 17f, 3.5f, p); c.drawCircle(19f, 17f, 3.5f, p); line(5f, 17f, 10f, 10f, 10f, 10f, 16f, 10f, 16f, 10f, 19f, 17f, 14f, 6f, 17f, 6f) }
            "star" -> { for (i in 0 until 10) { val r = if (i % 2 == 0) 10f else 4.2f; val ang = Math.toRadians((i * 36 - 90).toDouble()); val px = 12f + r * Math.cos(ang).toFloat(); val py = 12.5f + r * Math.sin(ang).toFloat(); if (i == 0) path.moveTo(px, py) else path.lineTo(px, py) }; path.close(); c.drawPath(path, p) }
            "heart" -> { path.moveTo(12f, 20f); path.cubicTo(4f, 14f, 2f, 10f, 4f, 6.5f); path.cubicTo(6f, 3f, 10.5f, 3.5f, 12f, 7f); path.cubicTo(13.5f, 3.5f, 18f, 3f, 20f, 6.5f); path.cubicTo(22f, 10f, 20f, 14f, 12f, 20f); c.drawPath(path, p) }
            "bag" -> { c.drawRoundRect(4f, 8f, 20f, 21f, 2f, 2f, p); p.style = Paint.Style.STROKE; c.drawArc(8f, 3f, 16f, 12f, 180f, 180f, false, p) }
            "cash" -> { c.drawRoundRect(2f, 6f, 22f, 18f, 2f, 2f, p); c.drawCircle(12f, 12f, 3f, p) }
            "shield" -> { path.moveTo(12f, 2f); path.lineTo(20f, 5f); path.lineTo(20f, 11f); path.cubicTo(20f, 16f, 16.5f, 19.5f, 12f, 22f); path.cubicTo(7.5f, 19.5f, 4f, 16f, 4f, 11f); path.lineTo(4f, 5f); path.close(); c.drawPath(path, p) }
            "plate" -> { c.drawRoundRect(2f, 7f, 22f, 17f, 2f, 2f, p); line(6f, 12f, 18f, 12f) }
            "card" -> { c.drawRoundRect(2f, 5f, 22f, 19f, 2f, 2f, p); line(2f, 10f, 22f, 10f, 6f, 15f, 10f, 15f) }
            "document" -> { path.moveTo(6f, 2f); path.lineTo(14f, 2f); path.lineTo(19f, 7f); path.lineTo(19f, 22f); path.lineTo(6f, 22f); path.close(); c.drawPath(path, p); line(9f, 12f, 16f, 12f, 9f, 16f, 16f, 16f) }
            "trash" -> { line(3f, 6f, 21f, 6f, 10f, 3f, 14f, 3f); path.moveTo(5f, 6f); path.lineTo(6.5f, 21f); path.lineTo(17.5f, 21f); path.lineTo(19f, 6f); p.style = Paint.Style.STROKE; c.drawPath(path, p) }
            "lock" -> { c.drawRoundRect(5f, 11f, 19f, 21f, 2f, 2f, p); p.style = Paint.Style.STROKE; c.drawArc(8f, 4f, 16f, 16f, 180f, 180f, false, p); line(8f, 10f, 8f, 11f, 16f, 10f, 16f, 11f) }
            "bolt" -> solid { path.moveTo(13f, 2f); path.lineTo(4f, 14f); path.lineTo(11f, 14f); path.lineTo(10f, 22f); path.lineTo(20f, 9f); path.lineTo(13f, 9f); path.close(); c.drawPath(path, p) }
            "cup" -> { path.moveTo(5f, 4f); path.lineTo(17f, 4f); path.lineTo(16f, 20f); path.lineTo(6f, 20f); path.close(); c.drawPath(path, p); p.style = Paint.Style.STROKE; c.drawArc(14f, 7f, 21f, 14f, -90f, 180f, false, p) }
            "search" -> { c.drawCircle(10f, 10f, 6f, p); line(14.5f, 14.5f, 20f, 20f) }
            "tag" -> { path.moveTo(3f, 3f); path.lineTo(12f, 3f); path.lineTo(21f, 12f); path.lineTo(12f, 21f); path.lineTo(3f, 12f); path.close(); c.drawPath(path, p); c.drawCircle(7.5f, 7.5f, 1.5f, p) }
            "diamond", "" -> { path.moveTo(12f, 2f); path.lineTo(22f, 12f); path.lineTo(12f, 22f); path.lineTo(2f, 12f); path.close(); c.drawPath(path, p); val inner = RectF(8f, 8f, 16f, 16f); c.drawRoundRect(inner, 1f, 1f, p) }
            else -> solid { c.drawCircle(12f, 12f, 5f, p) }
        }
        // Puts back the style, width and cap saved above, undoing whatever the branch left.
        p.style = oldStyle; p.strokeWidth = oldWidth; p.strokeCap = oldCap
        // Removes the translate and scale, so the caller's canvas is as it was before the call.
        c.restoreToCount(n)
    }
}
