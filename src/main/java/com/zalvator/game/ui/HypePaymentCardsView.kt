/*
 * Draws a card-machine payment minigame on a 1920×1080 design canvas scaled to fit, with the
 * receipt and machine enlarged by a further 1.2. The order JSON picks the mode: a receipt, phase 0
 * showing the amount set through price, or phase 1 where one of three cards is dragged onto the
 * reader. Touch handling records the dragged card and the moment it reached the reader. onDraw
 * animates the hold and then reports the 1-based card through charged.
 */
package com.zalvator.game.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import org.json.JSONObject

class HypePaymentCardsView(
    context: Context,
    private val order: JSONObject,
    private val charged: (Int) -> Unit
) : View(context) {
    private val ink = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val bitmaps: Map<String, Bitmap>
    /**
     * The reader area is in design units before the extra 1.2 scale, so touch points are divided
     * by 1.2 before testing it.
     */
    private val reader = RectF(70f, 349f, 327f, 547f)
    /**
     * Three card slots sit 290 units apart along one row: slot 0 spans x 760..1015 and slot 2
     * spans 1340..1595.
     */
    private val sources = Array(3) { RectF(760f + it * 290f, 820f, 1015f + it * 290f, 986f) }
    private val receipt = order.optInt("receipt") == 1 || order.optBoolean("receipt")
    private var dragged = -1
    private var dragX = 0f
    private var dragY = 0f
    /**
     * Elapsed-realtime moment the dragged card entered the reader; 0 means it is not over it.
     */
    private var hold = 0L
    private var error = ""
    private var amount = ""

    init {
        // Bitmaps are decoded once per asset name into the shared companion cache and reused by
        // later instances.
        bitmaps = names.associateWith { name -> cache.getOrPut(name) { context.assets.open("jobs/payment/$name").use(BitmapFactory::decodeStream) } }
        isClickable = true
        contentDescription = "Maquininha de pagamento"
    }

    /**
     * A uniform fit factor keeps the design aspect ratio: a 960×1080 view gives min(0.5, 1.0) =
     * 0.5.
     */
    private fun scale(): Float = minOf(width / 1920f, height / 1080f)
    fun price(s: String) { amount = s; clearError() }
    fun clearError() { error = ""; invalidate() }
    fun failed(message: String) { error = message; invalidate() }

    private fun image(canvas: Canvas, name: String, target: RectF) {
        bitmaps[name]?.let { canvas.drawBitmap(it, null, target, ink) }
    }

    private fun text(canvas: Canvas, value: String, x: Float, y: Float, size: Float, color: Int = Color.WHITE, center: Boolean = false) {
        ink.color = color; ink.textSize = size; ink.typeface = HypeOrgStyle.face(context, true)
        ink.textAlign = if (center) Paint.Align.CENTER else Paint.Align.LEFT
        canvas.drawText(value, x, y, ink); ink.textAlign = Paint.Align.LEFT
    }

    /**
     * Returns the view-pixel centre of a card slot; id is 1-based, like the value passed to
     * charged.
     */
    internal fun sourceCenter(id: Int): Pair<Float, Float> {
        val s = scale(); val source = sources[id - 1]
        return source.centerX() * s to source.centerY() * s
    }

    internal fun readerCenter(): Pair<Float, Float> {
        val s = scale()
        return reader.centerX() * s * 1.2f to reader.centerY() * s * 1.2f
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val s = scale(); if (s <= 0f) return
        canvas.save(); canvas.scale(s, s)
        // Receipt and machine coordinates are multiplied by a further 1.2; the restore below
        // returns to plain design units for the cards.
        canvas.save(); canvas.scale(1.2f, 1.2f)
        val money = HypeServices.money(order.optLong("total"))
        val paper = RectF(48f, 40f, 344f, 244f)
        ink.color = 0x30000000; canvas.drawRoundRect(RectF(paper.left + 3f, paper.top + 4f, paper.right + 3f, paper.bottom + 4f), 4f, 4f, ink)
        ink.color = 0xFFFFFCF4.toInt(); canvas.drawRoundRect(paper, 4f, 4f, ink)
        paperText(canvas, 0xFF0A1C2B.toInt(), if (receipt) "HYPE BANK • COMPROVANTE" else "PEDIDO #${order.optString("orderId")}", 66f, 68f, 18f, 260f)
        ink.color = 0xFFD6D1C7.toInt(); ink.strokeWidth = 1f; canvas.drawLine(66f, 80f, 326f, 80f, ink)
        text(canvas, "ITEM", 66f, 103f, 13f, 0xFF0A1C2B.toInt()); text(canvas, "QTD.", 284f, 103f, 13f, 0xFF0A1C2B.toInt())
        text(canvas, "Hambúrguer", 66f, 131f, 18f, 0xFF0A1C2B.toInt()); text(canvas, "1", 298f, 131f, 18f, 0xFF0A1C2B.toInt())
        text(canvas, "Refrigerante", 66f, 159f, 18f, 0xFF0A1C2B.toInt()); text(canvas, "1", 298f, 159f, 18f, 0xFF0A1C2B.toInt())
        ink.color = 0xFFD6D1C7.toInt(); canvas.drawLine(66f, 173f, 326f, 173f, ink)
        paperText(canvas, 0xFF0A1C2B.toInt(), "TOTAL: $money", 66f, 201f, 19f, 260f)
        if (receipt) text(canvas, "TOQUE PARA RECOLHER", 66f, 228f, 13f, 0xFF0A1C2B.toInt())
        image(canvas, if (receipt) "cardMachine_success.png" else if (error.isNotEmpty()) "cardMachine_error.png" else "cardMachine.png", RectF(32f, 261f, 393f, 818f))
        if (!receipt && error.isEmpty()) {
            text(canvas, "BEM-VINDO!", 199f, 414f, 14f, center = true)
            if (order.optInt("phase") == 0) {
                text(canvas, "R$ ${amount.ifEmpty { "0" }},00", 199f, 453f, 22f, center = true)
                text(canvas, "INSIRA O VALOR", 199f, 493f, 18f, center = true)
            } else {
                image(canvas, "proximity.png", RectF(175f, 425f, 222f, 470f))
                // Reading progress reaches 100% after 3000 ms, matching the charge delay below:
                // 1500 ms elapsed shows 50%.
                val elapsed = if (hold > 0L) SystemClock.elapsedRealtime() - hold else 0L; text(canvas, if (hold > 0L) "LENDO ${(elapsed / 30).coerceAtMost(100)}%" else "APROXIME O CARTÃO", 199f, 504f, 16f, center = true)
            }
        }
        canvas.restore()
        if (!receipt && order.optInt("phase") == 1) {
            // The card field is 1-based and clamped, so a missing value picks the first name and
            // out-of-range values pick the first or last.
            val owner = arrayOf("preto", "azul", "dourado")[(order.optInt("card", 1) - 1).coerceIn(0, 2)]
            text(canvas, "Cartão do cliente: $owner", 760f, 777f, 24f)
            sources.indices.forEach { if (it != dragged) image(canvas, cardNames[it], sources[it]) }
            if (dragged >= 0) image(canvas, cardNames[dragged], RectF(dragX - 127.5f, dragY - 83f, dragX + 127.5f, dragY + 83f))
        }
        canvas.restore()
        if (hold > 0L && dragged >= 0) {
            // Charging waits until the card has stayed over the reader for 3 seconds and no
            // service call is pending; otherwise the next animation frame is requested so the
            // progress keeps updating.
            if (SystemClock.elapsedRealtime() - hold >= 3000L && !HypeServices.waiting) {
                // State is cleared before charged runs, so a redraw triggered by the callback
                // cannot charge the same card again.
                val card = dragged + 1; dragged = -1; hold = 0L; parent?.requestDisallowInterceptTouchEvent(false); charged(card); invalidate()
            } else postInvalidateOnAnimation()
        }
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (HypeServices.waiting && e.actionMasked != MotionEvent.ACTION_UP && e.actionMasked != MotionEvent.ACTION_CANCEL) return true
        if (receipt || order.optInt("phase") != 1) return false
        val s = scale(); if (s <= 0f) return false
        val x = e.x / s; val y = e.y / s
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A press outside every slot returns false, so the gesture passes through.
                dragged = sources.indexOfFirst { it.contains(x, y) }
                if (dragged < 0) return false
                // Parent interception is blocked during the drag so that move events keep reaching
                // this view.
                clearError(); dragX = x; dragY = y; hold = 0L; parent?.requestDisallowInterceptTouchEvent(true); invalidate()
            }
            // Leaving the reader resets hold, so the 3-second countdown restarts on re-entry.
            MotionEvent.ACTION_MOVE -> { if (dragged >= 0) { dragX = x; dragY = y; if (reader.contains(x / 1.2f, y / 1.2f)) { if (hold == 0L) hold = SystemClock.elapsedRealtime() } else hold = 0L; invalidate() } }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { dragged = -1; hold = 0L; parent?.requestDisallowInterceptTouchEvent(false); invalidate() }
        }
        return true
    }

    override fun onDetachedFromWindow() { dragged = -1; hold = 0L; super.onDetachedFromWindow() }

    companion object {
        private val cardNames = arrayOf("card_black.png", "card_blue.png", "card_gold.png")
        private val names = listOf("cardMachine.png", "cardMachine_error.png", "cardMachine_success.png", "order.png", "proximity.png") + cardNames
        private val cache = mutableMapOf<String, Bitmap>()
        private fun HypePaymentCardsView.paperText(canvas: Canvas, color: Int, value: String, x: Float, y: Float, size: Float, maxWidth: Float) {
            ink.typeface = HypeOrgStyle.face(context, true); ink.textSize = size
            val measured = ink.measureText(value).coerceAtLeast(1f)
            text(canvas, value, x, y, minOf(size, size * maxWidth / measured), color)
        }
    }
}
