/*
 * Draws an interactive food-assembly screen from a JSON state object, in one of two modes: a
 * six-layer burger stacked step by step, or a customer tray filled from five product kinds. onDraw
 * lays everything out in a fixed 1320×720 design space, scaled and centred to fit the view. It
 * also records the rectangles of the source tiles and the placed tray slots, which onTouchEvent
 * later hit-tests in that same space, so touches rely on at least one prior draw. Drops, taps on
 * placed items, confirm and cancel become integer codes passed to action; every value read from
 * data is fixed at construction. Decoded bitmaps and blurred shadow masks are kept in caches
 * shared by all instances.
 */
package com.zalvator.game.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.view.MotionEvent
import android.view.View

import org.json.JSONObject

import kotlin.math.abs
import kotlin.math.min

/**
 * action receives the numeric codes built in onTouchEvent, cancel is invoked from the cancel
 * button, and busy is polled on every draw and touch to dim the confirm button and block gestures.
 */
class HypeBurgerAssemblyView(context: Context, private val data: JSONObject, private val action: (Int) -> Unit, private val cancel: () -> Unit, private val busy: () -> Boolean) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG or Paint.LINEAR_TEXT_FLAG or Paint.FILTER_BITMAP_FLAG).apply { hinting = Paint.HINTING_OFF }
    /**
     * Recipe mode applies when assemblyMode is absent or exactly "burger"; any other value selects
     * tray mode.
     */
    private val recipe = data.optString("assemblyMode", "burger") == "burger"
    /**
     * Step counts the layers already stacked on the current burger; 6 means all six are in place
     * and sequence has no entry for it.
     */
    private val step = data.optInt("recipeStep").coerceIn(0, 6)
    /**
     * Maps each recipe step to the source tile it needs; tile 0 appears twice, for the bottom and
     * the top bun.
     */
    private val sequence = intArrayOf(0, 1, 2, 3, 4, 0)
    private val ingredients = arrayOf("Pão", "Molho", "Bife frito", "Tomate", "Alface")
    private val names = arrayOf("Hambúrguer", "Batata frita", "Donut", "Refrigerante", "Café")
    /**
     * Vertical shift of each stacked layer as a fraction of the 440-unit stack height, e.g. layer
     * 0 sits 0.1172 × 440 ≈ 51.6 units lower; the live stack and its shadow mask both use it so
     * they line up.
     */
    private val offsets = floatArrayOf(0.1172f, 0.0137f, 0.0391f, 0.0918f, 0.0176f, -0.0586f)
    private val order = data.optJSONArray("order")
    /**
     * Product index for each filled tray slot, in slot order; tray slots and removal indices
     * follow this order.
     */
    private val confirmedPlaced = HypeBurgerAssembly.confirmedOrder(data)
    /**
     * Burgers still to build, floored at 0, e.g. need 3, made 1, assembled 1 gives 1.
     */
    private val remaining = (need(0) - made(0) - data.optInt("assembled")).coerceAtLeast(0)
    /**
     * Rebuilt on every onDraw and read by onTouchEvent, so hit areas always match the last frame
     * drawn.
     */
    private val sources = mutableMapOf<Int, RectF>()
    private val placed = mutableListOf<Pair<Int, RectF>>()
    /**
     * Drop area in design coordinates; a drag counts as a drop only when it is released inside
     * this rectangle.
     */
    private val target = RectF(588.4f, 173.15f, 1211.6f, 529.85f)
    private val cancelRect = RectF(1185.3281f, 26f, 1280f, 72f)
    /**
     * Only the left edge depends on the mode; the right edge and the vertical band are shared.
     */
    private val confirm = RectF(if (recipe) 1077.1094f else 1090f, 618.5f, 1280f, 669.5f)
    /**
     * downX/downY are where the gesture began, used for the 14-unit tap test and the cancel check;
     * drag holds the dragged tile id or null; dx/dy follow the finger.
     */
    private var downX = 0f; private var downY = 0f; private var drag: Int? = null; private var dx = 0f; private var dy = 0f; private var hover = false
    /**
     * Written by onDraw and inverted in onTouchEvent to map screen pixels into design coordinates.
     */
    private var scale = 1f; private var left = 0f; private var top = 0f
    private val art = Art(context)
    private val instructions = arrayOf("Coloque a parte de baixo do pão", "Passe o molho no pão", "Coloque o bife frito", "Acrescente o tomate", "Acrescente a alface", "Feche com a parte de cima do pão")
    private val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    /**
     * extractAlpha returns a mask larger than its source, so x and y hold where the mask's origin
     * sits relative to the source's top left.
     */
    private data class CachedShadow(val bitmap: Bitmap, val x: Int, val y: Int)

    init { isClickable = true; contentDescription = "Montagem do pedido Burger Shot" }

    /**
     * Returns null when the order array is missing or id is out of range, so need, made and table
     * fall back to 0; negative values are also floored at 0.
     */
    private fun item(id: Int) = order?.optJSONObject(id)
    private fun need(id: Int) = item(id)?.optInt("need", 0)?.coerceAtLeast(0) ?: 0
    private fun made(id: Int) = item(id)?.optInt("made", 0)?.coerceAtLeast(0) ?: 0
    private fun table(id: Int) = item(id)?.optInt("table", 0)?.coerceAtLeast(0) ?: 0
    /**
     * The single paint is shared by every helper, so this resets alpha, style and shader before
     * each use to stop state from an earlier call leaking in.
     */
    private fun fill(color: Int) { paint.alpha = 255; paint.color = color; paint.style = Paint.Style.FILL; paint.shader = null }
    private fun box(c: Canvas, r: RectF, color: Int, radius: Float = 12f) { fill(color); c.drawRect(r, paint) }
    private fun border(c: Canvas, r: RectF, color: Int, radius: Float = 12f) { fill(color); paint.style = Paint.Style.STROKE; paint.strokeWidth = 1f; c.drawRect(r, paint); paint.style = Paint.Style.FILL }
    /**
     * With tracking, each character is drawn separately at x + i × tracking + width of the
     * preceding substring, so -0.4 pulls every later glyph a further 0.4 units left; weight 700
     * and above picks the bold face, 600 and above semibold.
     */
    private fun text(c: Canvas, s: String, x: Float, y: Float, size: Float = 15f, color: Int = 0xFFF6F2EC.toInt(), bold: Boolean = false, weight: Int = if (bold) 700 else 400, tracking: Float = 0f) { fill(color); paint.textSize = size; paint.typeface = if (weight >= 700) art.bold else if (weight >= 600) art.semibold else art.regular; paint.textAlign = Paint.Align.LEFT; if (tracking == 0f) c.drawText(s, x, y, paint) else s.forEachIndexed { i, ch -> c.drawText(ch.toString(), x + i * tracking + paint.measureText(s, 0, i), y, paint) } }

    /**
     * Stretches the whole bitmap over r without keeping its aspect ratio, then restores full alpha
     * for the next caller.
     */
    private fun image(c: Canvas, bmp: Bitmap?, r: RectF, alpha: Int = 255) {
        bmp ?: return
        fill(-1)
        paint.alpha = alpha
        c.drawBitmap(bmp, null, r, paint)
        paint.alpha = 255
    }

    /**
     * The sheet is a 3×2 grid of equal cells, so id 5 maps to column 2, row 1; integer division
     * drops any leftover edge pixels.
     */
    private fun sprite(c: Canvas, id: Int, r: RectF, alpha: Int = 255) {
        val sheet = art.sprites ?: return
        val w = sheet.width / 3
        val h = sheet.height / 2
        fill(-1)
        paint.alpha = alpha
        val column = id % 3
        val row = id / 3
        c.drawBitmap(sheet, Rect(column * w, row * h, (column + 1) * w, (row + 1) * h), r, paint)
        paint.alpha = 255
    }

    /**
     * Number of units of a tile that can still be dragged; onTouchEvent starts a drag only when
     * this is above zero. Bread needs two per remaining burger, minus the bottom bun once step > 0
     * and the top bun at step 6, e.g. remaining 2 at step 3 gives 4 − 1 = 3. Tomato and lettuce
     * use the totals in data, minus one once their step has passed.
     */
    private fun count(id: Int): Int {
        if (!recipe) return table(id)
        return when (id) {
            0 -> remaining * 2 - (if (step > 0) 1 else 0) - (if (step == 6) 1 else 0)
            1 -> remaining - if (step > 1) 1 else 0
            2 -> remaining - if (step > 2) 1 else 0
            3 -> data.optInt("tomato") - if (step > 3) 1 else 0
            else -> data.optInt("lettuce") - if (step > 4) 1 else 0
        }.coerceAtLeast(0)
    }

    private fun sourceSprite(id: Int) = if (id == 0 && step == 5) 5 else id

    /**
     * Draws the alpha mask tinted by color, shifted by the mask's own offset and by dy downward.
     */
    private fun drawShadow(c: Canvas, mask: CachedShadow, x: Float, y: Float, dy: Float, color: Int) {
        shadowPaint.color = color
        shadowPaint.shader = null
        c.drawBitmap(mask.bitmap, x + mask.x, y + mask.y + dy, shadowPaint)
    }

    /**
     * The key holds the bitmap's generation id, the exact float bits of the target size and sigma,
     * so any change of content or size produces a separate mask. On a miss the bitmap is rendered
     * at target size into a temporary bitmap, blurred into a mask, and the temporary bitmap is
     * freed because only the mask is kept.
     */
    private fun imageShadow(c: Canvas, bmp: Bitmap, r: RectF, sigma: Float, dy: Float, color: Int) {
        val key = "image:${bmp.generationId}:${r.width().toRawBits()}:${r.height().toRawBits()}:$sigma"
        val mask = art.shadow(key) ?: run {
            val small = Bitmap.createBitmap(r.width().ceilIntOrOne(), r.height().ceilIntOrOne(), Bitmap.Config.ARGB_8888)
            val bitmapCanvas = Canvas(small)
            // apply changes the shared paint itself, leaving it opaque white with no shader.
            bitmapCanvas.drawBitmap(bmp, null, RectF(0f, 0f, r.width(), r.height()), paint.apply { this.color = -1; alpha = 255; shader = null })
            art.storeShadow(key, small, sigma).also {
                bitmapCanvas.setBitmap(null)
                small.recycle()
            }
        }
        drawShadow(c, mask, r.left, r.top, dy, color)
    }

    private fun spriteShadow(c: Canvas, id: Int, r: RectF, sigma: Float, dy: Float, color: Int) {
        // Keyed by sprite id and target size, so every drag frame at the same size reuses one
        // mask.
        val key = "sprite:$id:${r.width().toRawBits()}:${r.height().toRawBits()}:$sigma"
        val mask = art.shadow(key) ?: run {
            val small = Bitmap.createBitmap(kotlin.math.ceil(r.width().toDouble()).toFloat().toInt(), kotlin.math.ceil(r.height().toDouble()).toFloat().toInt(), Bitmap.Config.ARGB_8888)
            val bitmapCanvas = Canvas(small)
            sprite(bitmapCanvas, id, RectF(0f, 0f, r.width(), r.height()))
            art.storeShadow(key, small, sigma).also {
                bitmapCanvas.setBitmap(null)
                small.recycle()
            }
        }
        drawShadow(c, mask, r.left, r.top, dy, color)
    }

    /**
     * Rounds up and floors at 1, since Bitmap.createBitmap rejects zero width or height.
     */
    private fun Float.ceilIntOrOne() = kotlin.math.ceil(toDouble()).toFloat().toInt().coerceAtLeast(1)

    /**
     * The stacked layers depend only on step, so one mask per step is enough. The 518-unit height
     * covers a 26-unit top margin plus the largest layer offset: 26 + 0.1172 × 440 ≈ 77.6, plus
     * 440 ≈ 517.6.
     */
    private fun stackShadow(c: Canvas, r: RectF) {
        if (step == 0) return
        val key = "stack:$step"
        val mask = art.shadow(key) ?: run {
            val small = Bitmap.createBitmap(440, 518, Bitmap.Config.ARGB_8888)
            val bitmapCanvas = Canvas(small)
            repeat(step) { index ->
                val top = 26f + offsets[index] * 440f
                sprite(bitmapCanvas, index, RectF(0f, top, 440f, top + 440f))
            }
            art.storeShadow(key, small, 14f).also {
                bitmapCanvas.setBitmap(null)
                small.recycle()
            }
        }
        // Drawing at r.top − 26 cancels the margin, and the extra 12 units drop the shadow below
        // the stack.
        drawShadow(c, mask, r.left, r.top - 26f, 12f, 0x55000000.toInt())
    }

    /**
     * Fits the bitmap inside r, keeping its aspect ratio, and centres it; e.g. a 200×100 bitmap in
     * a 100×100 box scales by 0.5 to 100×50, with 25 units free above and below.
     */
    private fun contain(c: Canvas, bmp: Bitmap?, r: RectF, alpha: Int = 255, sigma: Float = 0f, dy: Float = 0f, shadowColor: Int = 0) {
        bmp ?: return
        val scale = min(r.width() / bmp.width, r.height() / bmp.height)
        val w = bmp.width * scale
        val h = bmp.height * scale
        val actual = RectF(r.centerX() - w / 2f, r.centerY() - h / 2f, r.centerX() + w / 2f, r.centerY() + h / 2f)
        // The shadow's alpha is scaled by the image alpha so dimmed items get faint shadows, e.g.
        // 0x77 at alpha 64 becomes 119 × 64 / 255 = 29.
        if (sigma > 0f) imageShadow(c, bmp, actual, sigma, dy, (shadowColor and 0x00FFFFFF) or ((Color.alpha(shadowColor) * alpha / 255) shl 24))
        image(c, bmp, actual, alpha)
    }

    /**
     * Centres the count on the badge with its baseline 15 units below the top, then returns the
     * alignment to LEFT.
     */
    private fun countLabel(c: Canvas, s: String, r: RectF, color: Int) { fill(color); paint.textSize = 11f; paint.typeface = art.black; paint.textAlign = Paint.Align.CENTER; c.drawText(s, r.centerX(), r.top + 15f, paint); paint.textAlign = Paint.Align.LEFT }

    /**
     * Size and face are set before measuring so the width matches the glyphs text() will draw with
     * the same bold flag.
     */
    private fun centered(c: Canvas, s: String, x: Float, y: Float, size: Float, color: Int, bold: Boolean = false) {
        paint.textSize = size
        paint.typeface = if (bold) art.bold else art.regular
        text(c, s, x - paint.measureText(s) / 2f, y, size, color, bold)
    }

    override fun onDraw(c: Canvas) {
        super.onDraw(c)
        // With no size there is nothing to draw, and skipping keeps the previous scale rather than
        // computing zero.
        val w = width.toFloat(); val h = height.toFloat(); if (w == 0f || h == 0f) return
        // Uniform scale with letterboxing, e.g. a 2640×1080 view gives min(2, 1.5) = 1.5, left =
        // (2640 − 1980) / 2 = 330 and top = 0.
        scale = min(w / 1320f, h / 720f)
        left = (w - 1320f * scale) / 2f; top = (h - 720f * scale) / 2f
        c.save(); c.translate(left, top); c.scale(scale, scale)
        // Ordinal of the burger in progress, clamped to 1..need, e.g. need 3 with 2 remaining
        // gives 2; when need is 0 it shows 1.
        val currentBurger = (need(0) - remaining + 1).coerceAtMost(need(0)).coerceAtLeast(1)
        text(c, "PEDIDO", 40f, 53f, 11f, 0xFF8D8580.toInt())
        if (recipe) {
            val labels = arrayOf("Hambúrguer $currentBurger de ${need(0)}", if (step == 6) "Receita concluída ✓" else instructions[step.coerceAtMost(5)])
            var x = 152.01562f
            labels.forEach { label ->
                paint.textSize = 12f; paint.typeface = art.regular
                // Chip width is the label width plus 13 units of padding on each side; the next
                // chip starts 10 units further right.
                val chipW = paint.measureText(label) + 26f
                val r = RectF(x, 32f, x + chipW, 66f)
                val done = step == 6 && label == "Receita concluída ✓"
                box(c, r, if (done) 0x16C93D3D else 0xCC19191B.toInt(), 6f); border(c, r, if (done) 0x80C93D3D.toInt() else 0x20FFFFFF, 6f)
                text(c, label, x + 13f, 53f, 12f, if (done) 0xFFF4F4F5.toInt() else 0xFFDEDEE2.toInt())
                x += chipW + 10f
            }
        } else {
            var x = 152.01562f
            // Only products that appear in the order get a chip.
            for (id in 0..4) if (need(id) != 0) {
                paint.textSize = 12f
                paint.typeface = art.regular
                val nameWidth = paint.measureText(names[id])
                val badge = "${made(id)}/${need(id)}"
                paint.textSize = 11f
                paint.typeface = art.bold
                // Name width plus 69 for the icon, gaps and padding, plus the badge text with 12
                // units of padding, plus 2.
                val chipW = nameWidth + 69f + (paint.measureText(badge) + 12f) + 2f
                val chip = RectF(x, 27.5f, x + chipW, 70.5f)
                val complete = made(id) == need(id)
                box(c, chip, if (complete) 0x16C93D3D else 0xCC19191B.toInt(), 6f); border(c, chip, if (complete) 0x80C93D3D.toInt() else 0x20FFFFFF, 6f)
                contain(c, art.products[id], RectF(x + 13f, 36.5f, x + 38f, 61.5f))
                text(c, names[id], x + 47f, 53f, 12f, 0xFFDEDEE2.toInt())
                val badgeRect = RectF(x + 47f + nameWidth + 11f, 38.5f, chip.right - 13f, 59.5f)
                box(c, badgeRect, if (complete) 0xFFC93D3D.toInt() else 0x0CFFFFFF, 4f)
                text(c, badge, badgeRect.left + 6f, 53f, 11f, 0xFFFFFFFF.toInt(), true)
                x += chipW + 10f
            }
        }
        box(c, cancelRect, 0x07FFFFFF, 10f); border(c, cancelRect, 0x24FFFFFF, 10f)
        centered(c, "Cancelar", cancelRect.centerX(), 54f, 15f, 0xFFF6F2EC.toInt())

        text(c, if (recipe) "Ingredientes" else "Na bancada", 40f, 340f / 3f, 17f, bold = true, tracking = -0.4f)
        val ingredientsLabel = if (recipe) "PRONTOS PARA MONTAR" else "PRODUTOS PRONTOS"
        paint.textSize = 11f; paint.typeface = art.regular; text(c, ingredientsLabel, 420f - paint.measureText(ingredientsLabel), 111f, 11f, 0xFF9C938D.toInt())
        fill(0x16FFFFFF); c.drawRect(40f, 393f / 3f, 420f, 396f / 3f, paint)
        sources.clear()
        // Tile to highlight as next; -1 in tray mode and at step 6, when getOrNull finds no entry,
        // so nothing is highlighted.
        val sequenceIndex = if (recipe) sequence.getOrNull(step) ?: -1 else -1
        repeat(5) { id ->
            // Four tiles in a 2x2 grid, the fifth spans the full width below them
            val r = if (id == 4) RectF(40f, 446f, 420f, 554f) else RectF(40f + id % 2 * 196f, 148f + id / 2 * 149f, id % 2 * 196f + 224f, id / 2 * 149f + 285f)
            sources[id] = r
            // In recipe mode the badge counts the uses of this tile still ahead in the current
            // burger, e.g. tile 0 at step 1 finds only index 5, so 1; drag eligibility uses
            // count() instead.
            val portions = if (recipe) (step until 6).count { sequence[it] == id } else table(id)
            val empty = portions == 0
            // fill resets alpha to 255, so the dimming alpha for empty tiles is set again
            // afterwards and applies to the gradient fill.
            paint.alpha = if (empty) (if (recipe) 140 else 64) else 255; fill(0xFFFFFFFF.toInt()); paint.alpha = if (empty) (if (recipe) 140 else 64) else 255
            val tileRadius = r.width() * 0.57357645f
            val tileHeight = r.height() * 0.81915206f
            val tileEllipseRadius = (tileRadius + tileHeight) / 2f
            // The gradient runs along a fixed diagonal through the tile centre, with endpoints set
            // by the average of the scaled width and height; the next tile gets warmer colours.
            paint.shader = LinearGradient(
                r.centerX() - tileEllipseRadius * 0.57357645f,
                r.centerY() - tileEllipseRadius * 0.81915206f,
                r.centerX() + tileEllipseRadius * 0.57357645f,
                r.centerY() + tileEllipseRadius * 0.81915206f,
                if (sequenceIndex == id) 0x605A422B else 0xAF292522.toInt(),
                if (sequenceIndex == id) 0xC01F1B17.toInt() else 0xAF151618.toInt(),
                Shader.TileMode.CLAMP
            )
            // The shader and alpha are cleared at once so the border and icon drawn next are not
            // tinted.
            c.drawRect(r, paint); paint.shader = null; paint.alpha = 255
            border(c, r, if (sequenceIndex == id) 0xFFC93D3D.toInt() else if (empty) (if (recipe) 0x0FFFFFFF else 0x07FFFFFF) else 0x1BFFFFFF, 14f)
            if (recipe) {
                val iconRect = if (id == 4) RectF(49.5f, 443f, 164.5f, 558f) else RectF(r.centerX() - 57.5f, r.top + 1f, r.centerX() + 57.5f, r.top + 116f)
                // After the bottom bun is placed, the bread tile shows sprite 5 for the top bun.
                sprite(c, if (id == 0 && step > 0) 5 else id, iconRect, if (empty) 98 else 255)
            } else {
                val imageTop = if (id == 4) r.top + 10f else r.top + 17f
                val imageBottom = if (id == 4) r.top + 98f else r.top + 94f
                val imageRight = if (id == 4) r.left + 117f else r.right - 17f
                contain(c, art.products[id], RectF(r.left + 17f, imageTop, imageRight, imageBottom), if (empty) 64 else 255, 6f, 6f, 0x77000000)
            }
            val labelY = if (recipe) r.bottom - if (id == 4) 48f else 18f else r.bottom - if (id == 4) 44f else 17f
            text(c, if (recipe) ingredients[id] else names[id], r.left + if (id == 4) { if (recipe) 146f else 139f } else 17f, labelY, if (id == 4) 13f else 12f, if (empty) (if (recipe) 0x8CF6F2EC.toInt() else 0x40F6F2EC) else 0xFFF6F2EC.toInt(), true, 700)
            paint.textSize = 11f; paint.typeface = art.black
            // The badge is sized to the count text plus 14 units of padding and right-aligned 12
            // units inside the tile edge.
            val badge = RectF(r.right - 12f - paint.measureText(portions.toString()) - 14f, r.top + 11f, r.right - 12f, r.top + 32f)
            box(c, badge, if (empty) (if (recipe) 0x0CFFFFFF else 0x40C93D3D) else 0xFFC93D3D.toInt(), 6f)
            countLabel(c, portions.toString(), badge, if (empty) (if (recipe) 0x8CD0C7BD.toInt() else 0x40FFFFFF) else 0xFFFFFFFF.toInt())
            if (sequenceIndex == id) text(c, "PRÓXIMO", r.right - 56f, r.bottom - 17f, 8f, 0xFFF0C78A.toInt(), tracking = 1f)
        }

        val totalNeed = (0..4).sumOf(::need); val totalMade = (0..4).sumOf(::made)
        text(c, if (recipe) "Hambúrguer $currentBurger de ${need(0)}" else "Bandeja do cliente", 520f, 346f / 3f, 17f, bold = true, tracking = -0.4f)
        val progressText = if (recipe) step.toString() else "$totalMade"
        val progressSuffix = if (recipe) " / 6 etapas" else " / $totalNeed itens colocados"
        paint.textSize = 12f; paint.typeface = art.regular
        val fixedText = paint.measureText(progressSuffix)
        paint.typeface = art.bold
        // The number and suffix are measured in the same faces text() uses, so the pair ends
        // exactly at x = 1280.
        text(c, progressText, 1280f - fixedText - paint.measureText(progressText), 225f / 2f, 12f, 0xFFF2C48E.toInt(), true)
        text(c, progressSuffix, 1280f - fixedText, 225f / 2f, 12f, 0xFFB7AAA0.toInt())
        // Filled only in tray mode, so taps in recipe mode never match a placed item.
        placed.clear()
        if (recipe) {
            val stackBounds = RectF(680f, 131.5f, 1120f, 571.5f)
            // The shadow is drawn first so the layers cover it.
            stackShadow(c, stackBounds)
            repeat(step) { id ->
                val y = offsets[id] * 440f
                sprite(c, id, RectF(stackBounds.left, stackBounds.top + y, stackBounds.right, stackBounds.bottom + y))
            }
            if (step == 0) { centered(c, "ARRASTE O PÃO", 900f, 1059f / 3f, 17f, 0x22FFFFFF); centered(c, "PARA COMEÇAR", 900f, 1152f / 3f, 17f, 0x22FFFFFF) }
            // Six 40-unit segments spaced 45 units apart from x = 767.5; segments for completed
            // steps are red.
            repeat(6) { index -> box(c, RectF(1535f / 2f + index * 45f, 595f, 1615f / 2f + index * 45f, 598f), if (index < step) 0xFFC93D3D.toInt() else 0x12FFFFFF, 5f) }
        } else {
            val trayBounds = RectF(520f, 134f, 1280f, 569f)
            contain(c, art.tray, trayBounds, 255, 24f, 28f, 0xAA000000.toInt())
            val filledSlots = confirmedPlaced
            // Three columns for up to six items, otherwise four, with at least two rows; e.g. 7
            // items gives 4 columns and 2 rows, 10 items gives 3 rows.
            val cols = if (totalNeed > 6) 4 else 3
            val rows = ((totalNeed + cols - 1) / cols).coerceAtLeast(2)
            val foodBounds = RectF(618.7969f, 186.1875f, 1181.2031f, 516.8125f)
            // Gaps are 7% of the food area, shared between columns and between rows.
            val cellGapX = foodBounds.width() * 0.07f
            val cellGapY = foodBounds.height() * 0.07f
            val columnWidth = (foodBounds.width() - cellGapX * (cols - 1)) / cols
            val rowHeight = (foodBounds.height() - cellGapY * (rows - 1)) / rows
            // At most 24 slots are laid out.
            repeat(totalNeed.coerceAtMost(24)) { slot ->
                val r = RectF(foodBounds.left + (slot % cols) * (columnWidth + cellGapX), foodBounds.top + (slot / cols) * (rowHeight + cellGapY), foodBounds.left + (slot % cols) * (columnWidth + cellGapX) + columnWidth, foodBounds.top + (slot / cols) * (rowHeight + cellGapY) + rowHeight)
                if (slot < filledSlots.size) {
                    val field = filledSlots[slot]
                    // Item height is capped at 120 units and kept vertically centred in its cell.
                    val size = min(120f, r.height())
                    contain(c, art.products[field], RectF(r.left, r.centerY() - size / 2f, r.right, r.centerY() + size / 2f), 255, 5f, 7f, 0x44000000)
                    // Records the product and cell in slot order, so a tap index here matches the
                    // same index in confirmedPlaced.
                    placed += field to r
                } else { fill(0x35777777); paint.style = Paint.Style.STROKE; paint.strokeWidth = 1f; paint.pathEffect = DashPathEffect(floatArrayOf(3f, 3f), 0f); c.drawCircle(r.centerX(), r.centerY(), 25f, paint); paint.pathEffect = null; paint.style = Paint.Style.FILL; centered(c, "+", r.centerX(), r.centerY() + 8f, 24f, 0x40777777) }
            }
        }
        if (hover) { paint.pathEffect = DashPathEffect(floatArrayOf(6f, 6f), 0f); border(c, RectF(558f, 155.75f, 1242f, 547.25f), 0xFFEFBB80.toInt(), 12f); paint.pathEffect = null }

        fill(0x17FFFFFF); c.drawRect(40f, 599f, 1280f, 600f, paint)
        fill(0x44CBA573)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1f
        c.drawCircle(57.5f, 322f / 0.5f, 35f / 2f, paint)
        paint.style = Paint.Style.FILL
        // Recipe mode shows step + 1 capped at 6 as "01".."06"; tray mode shows "01" until every
        // item is placed, then "02".
        val stepNumber = if (recipe) (step + 1).coerceAtMost(6).toString().padStart(2, '0') else if (totalMade == totalNeed) "02" else "01"
        centered(c, stepNumber, 57.5f, 648f, 12f, 0xFFECC28E.toInt())
        val instruction = if (recipe) { if (step == 6) "Hambúrguer pronto! Coloque na bancada." else instructions[step] } else if (totalMade == totalNeed) "Pedido completo. Pegue a bandeja." else "Coloque os ${totalNeed - totalMade} itens restantes na bandeja"
        text(c, instruction, 87f, 639.6667f, 13f, bold = true, weight = 600)
        text(c, if (recipe) { if (step == 6) "Depois de montar os hambúrgueres, prepare a bandeja do cliente." else "Arraste o ingrediente da esquerda para a área de montagem à direita." } else if (totalMade == totalNeed) "Confira os itens acima; você ainda pode remover um produto." else "O pedido só fica pronto quando todos os produtos estiverem colocados.", 87f, 659f, 11f, 0xFF978C83.toInt())
        // The label colour follows only enabled, while the button fill also dims while busy.
        val enabled = if (recipe) step == 6 else totalNeed > 0 && totalMade == totalNeed
        box(c, confirm, if (enabled && !busy()) 0xFFC93D3D.toInt() else 0x59C93D3D, 10f); border(c, confirm, if (enabled && !busy()) 0x44F37459 else 0x18F37459, 10f)
        centered(c, if (recipe) "Concluir hambúrguer →" else "Pegar bandeja →", confirm.centerX(), 649f, 13f, if (enabled) 0xFFFFFFFF.toInt() else 0x59F6F2EC, true)

        // The dragged item is drawn last so it sits above everything, offset upward so the finger
        // does not hide it.
        drag?.let { id ->
            val draw = RectF(dx - 62.5f, dy - 75f, dx + 62.5f, dy + 50f)
            if (recipe) {
                val spriteId = if (id == 0 && step > 0) 5 else id
                spriteShadow(c, spriteId, draw, 12f, 10f, 0xAA000000.toInt())
                sprite(c, spriteId, draw)
            } else {
                contain(c, art.products[id], RectF(dx - 50f, dy - 50f, dx + 50f, dy + 50f), 255, 12f, 10f, 0xAA000000.toInt())
            }
        }
        c.restore()
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Reverses the translate and scale from onDraw so hit tests use design coordinates.
        val tx = (e.x - left) / scale; val ty = (e.y - top) / scale
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = tx; downY = ty
                // downX/downY are stored first so a busy-time cancel can check where the press
                // began; any other press is consumed without starting a drag.
                if (busy() && !(cancelRect.contains(tx, ty))) return true
                // Picks the first tile from the last frame's sources that contains the point and
                // still has stock.
                drag = sources.entries.firstOrNull { it.value.contains(tx, ty) && count(it.key) > 0 }?.key
                dx = tx; dy = ty
                // Stops a scrolling parent from taking over the gesture while it is in progress.
                parent?.requestDisallowInterceptTouchEvent(true)
                invalidate(); return true
            }
            // Hover holds only while something is being dragged inside the drop area.
            MotionEvent.ACTION_MOVE -> { dx = tx; dy = ty; hover = drag != null && target.contains(tx, ty); invalidate(); return true }
            MotionEvent.ACTION_CANCEL -> { drag = null; hover = false; parent?.requestDisallowInterceptTouchEvent(false); invalidate(); return true }
            MotionEvent.ACTION_UP -> {
                // The dragged id is captured before the state is cleared for the next gesture.
                val produced = drag
                drag = null; hover = false; parent?.requestDisallowInterceptTouchEvent(false); invalidate()
                // While busy, only a cancel tap counts, and both press and release must fall
                // inside the button.
                if (busy()) {
                    if (cancelRect.contains(tx, ty) && cancelRect.contains(downX, downY)) cancel()
                    return true
                }
                when {
                    // Recipe drops send 50 + tile only when the tile matches the current step;
                    // tray drops send 30 + product only while that product is still short.
                    produced != null && target.contains(tx, ty) -> if (recipe) {
                        if (step >= 6 || sequence[step] != produced) HypeNotify.toast(context, "Siga a sequência de montagem.")
                        else action(50 + produced)
                    } else if (made(produced) < need(produced)) action(30 + produced)
                    // A tap means no drag and under 14 design units of movement on each axis.
                    produced == null && abs(tx - downX) < 14f && abs(ty - downY) < 14f -> when {
                        cancelRect.contains(tx, ty) -> cancel()
                        // Recipe confirm sends 55 only at step 6; tray confirm sends 42 only when
                        // something was ordered and every product's made equals its need.
                        confirm.contains(tx, ty) -> if (recipe && step == 6) action(55) else if (!recipe && (0..4).sumOf(::need) > 0 && (0..4).all { made(it) == need(it) }) action(42)
                        !recipe -> {
                            // Tapping a placed tray item passes its slot index to removalAt and
                            // sends 70 + product.
                            val index = placed.indexOfFirst { (_, r) -> r.contains(tx, ty) }
                            if (index >= 0) {
                                HypeBurgerAssembly.removalAt(index)
                                action(70 + placed[index].first)
                            }
                        }
                    }
                }
                performClick(); return true
            }
        }
        return true
    }

    /**
     * Returning true tells accessibility services the click was handled.
     */
    override fun performClick(): Boolean { super.performClick(); return true }

    /**
     * Fonts, the sprite sheet, the tray and the five product images, in the same order as names
     * and the product codes.
     */
    private class Art(private val context: Context) {
        val regular = HypeOrgStyle.face(context, false)
        val black = HypeOrgStyle.face(context, true)
        val semibold = HypeOrgStyle.face(context, true)
        val bold = HypeOrgStyle.face(context, true)
        val sprites = load("hud/jobs/cooker/recipe-sprites.png")
        val tray = load("hud/jobs/cooker/tray.png")
        val products = listOf("hamburger", "potato", "donut", "coca-cola", "coffee").map { load("hud/jobs/cooker/$it.png") }
        companion object {
            /**
             * Shared by every instance; a failed load is stored as null, so it is not retried.
             */
            private val cache = mutableMapOf<String, Bitmap?>()
            private const val MAX_SHADOW_ENTRIES = 32
            private const val MAX_SHADOW_BYTES = 8 * 1024 * 1024
            /**
             * Access order makes iteration start at the least recently read mask, which eviction
             * removes first.
             */
            private val shadowCache = LinkedHashMap<String, CachedShadow>(MAX_SHADOW_ENTRIES, 0.75f, true)
            private var shadowBytes = 0
        }
        fun shadow(key: String) = synchronized(shadowCache) { shadowCache[key] }
        fun storeShadow(key: String, source: Bitmap, sigma: Float): CachedShadow {
            // The blur radius comes from sigma as (sigma − 0.5) / 0.57735, floored at 0.1, e.g.
            // sigma 6 gives about 9.53.
            val maskPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { maskFilter = BlurMaskFilter(((sigma - 0.5f) / 0.57735f).coerceAtLeast(0.1f), BlurMaskFilter.Blur.NORMAL) }
            val offset = IntArray(2)
            val mask = source.extractAlpha(maskPaint, offset)
            val cached = CachedShadow(mask, offset[0], offset[1])
            synchronized(shadowCache) {
                // When a key is replaced, the old mask's bytes are subtracted first so shadowBytes
                // tracks only live entries.
                shadowCache.remove(key)?.let { shadowBytes -= it.bitmap.allocationByteCount }
                shadowCache[key] = cached
                shadowBytes += mask.allocationByteCount
                // Evict least recently used masks until both the entry and byte limits hold
                val iterator = shadowCache.entries.iterator()
                // If a single mask exceeds the byte limit, the new entry is evicted as well, but
                // it is still returned to the caller for this draw.
                while ((shadowCache.size > MAX_SHADOW_ENTRIES || shadowBytes > MAX_SHADOW_BYTES) && iterator.hasNext()) {
                    val old = iterator.next()
                    shadowBytes -= old.value.bitmap.allocationByteCount
                    iterator.remove()
                }
            }
            return cached
        }
        /**
         * Decodes each asset path once; decoding errors yield null, and the callers skip drawing
         * when a bitmap is null.
         */
        fun load(path: String) = synchronized(cache) {
            if (cache.containsKey(path)) cache[path]
            else (try { context.assets.open(path).use(BitmapFactory::decodeStream) } catch (e: Exception) { null }).also { cache[path] = it }
        }
    }
}
