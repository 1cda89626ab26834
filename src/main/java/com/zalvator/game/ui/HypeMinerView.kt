/*
 * Draws a two-mode mining minigame on a fixed 1320x720 design canvas and turns touch drags into
 * step callbacks. In pickaxe mode the player drags the tool onto the current target point, and
 * each accepted hit is reported as a step. In sorting mode the player drags each stone into the
 * ore bin or the waste bin. The view never changes its own completion mask or hit progress, so the
 * screen only reflects the JSON it was built with. onDraw records the scale, offsets and source
 * rectangles that onTouchEvent later uses to map and hit-test touches.
 */
package com.zalvator.game.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LightingColorFilter
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import org.json.JSONObject
import kotlin.math.hypot
import kotlin.math.min

/**
 * step receives 1 with the target index for a pickaxe hit, 2 with "item,box" for a sorting drop,
 * and 3 with an empty string for confirm. busy is polled on every draw and on every touch down and
 * release.
 */
class HypeMinerView(
    context: Context,
    data: JSONObject,
    private val step: (Int, String) -> Unit,
    private val cancel: () -> Unit,
    private val busy: () -> Boolean,
) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val nui = data.optJSONObject("nui") ?: JSONObject()
    private val sorting = nui.optInt("mode") == 1
    /**
     * Sorting mode reads its completion bits from "sorted" and pickaxe mode reads them from
     * "mask".
     */
    private val mask = nui.optInt(if (sorting) "sorted" else "mask")
    /**
     * 'O' is drawn as ore and any other character as rock. take(9) keeps the list within the 3x3
     * source grid.
     */
    private val items = nui.optString("items", "OXXOOXOX").take(9)
    private val target = nui.optInt("target", 0).coerceIn(0, 4)
    private val finished = nui.optInt("finished") == 1
    /**
     * A stored 10 becomes 7 and a stored 2 becomes 4, so the progress division in onDraw never
     * divides by zero.
     */
    private val hitRequired = nui.optInt("hitRequired", 4).coerceIn(4, 7)
    private val hitProgress = nui.optInt("hitProgress", 0).coerceIn(0, hitRequired)
    /**
     * Pickaxe mode always counts 5 points, which matches the size of hits.
     */
    private val total = if (sorting) items.length else 5
    /**
     * These hold the design-to-screen transform that onDraw computes and onTouchEvent inverts.
     * Until the first draw they stay at identity.
     */
    private var scale = 1f; private var left = 0f; private var top = 0f
    /**
     * drag is -1 when nothing is held. In sorting mode it is the index of the held item, and in
     * pickaxe mode 0 means the pickaxe is held. dx and dy hold the finger position in design
     * coordinates.
     */
    private var drag = -1; private var dx = 0f; private var dy = 0f
    private var downX = 0f; private var downY = 0f; private var downAt = 0L

    private val rock = load("hud/jobs/miner/rock.webp")
    private val ore = load("hud/jobs/miner/ore.webp")
    private val pickaxe = load("hud/jobs/miner/pickaxe.webp")
    private val closeRect = RectF(1152f, 28f, 1280f, 70f)
    private val confirm = RectF(1022f, 637f, 1280f, 690f)
    private val tool = RectF(42f, 170f, 320f, 445f)
    private val source = linkedMapOf<Int, RectF>()
    private val oreBin = RectF(720f, 175f, 1240f, 355f)
    private val wasteBin = RectF(720f, 389f, 1240f, 569f)
    private val hits = arrayOf(
        PointF(770f, 280f), PointF(924f, 255f), PointF(811f, 356f),
        PointF(760f, 441f), PointF(958f, 443f)
    )

    init {
        HypeMinerAudio.prepare(context)
        isClickable = true
        contentDescription = if (sorting) "Separação de minério" else "Extração com picareta"
    }

    companion object {
        /**
         * The cache is shared by all instances and is guarded by synchronized in load. It also
         * caches null after a failed decode, so a missing asset is never reopened.
         */
        private val photos = mutableMapOf<String, Bitmap?>()
    }

    private fun load(path: String): Bitmap? = synchronized(photos) {
        if (!photos.containsKey(path)) photos[path] = try { context.assets.open(path).use { BitmapFactory.decodeStream(it) } } catch (_: Exception) { null }
        photos[path]
    }
    // Bit i of mask marks item/point i as already completed
    private fun done(i: Int) = mask and (1 shl i) != 0
    private fun fill(color: Int) { paint.color = color; paint.style = Paint.Style.FILL; paint.shader = null; paint.colorFilter = null }
    private fun box(c: Canvas, r: RectF, color: Int, radius: Float = 12f) { fill(color); c.drawRect(r, paint); }
    private fun edge(c: Canvas, r: RectF, color: Int) { HypeJobTheme.cardBorder(c, paint, r, color == 0xFFC93D3D.toInt(), 12f) }
    private fun text(c: Canvas, s: String, x: Float, y: Float, size: Float = 15f, color: Int = 0xFFF6F2EC.toInt(), bold: Boolean = false) = HypeJobTheme.text(c, paint, s, x, y, size, color, bold)
    private fun photo(c: Canvas, bmp: Bitmap?, r: RectF, tint: Int? = null) {
        if (bmp == null) return
        fill(Color.WHITE)
        if (tint != null) paint.colorFilter = LightingColorFilter(tint, 0)
        // The bitmap is fitted to the rectangle without distortion. A 200x100 bitmap in a 400x400
        // rectangle gets scale min(2, 4) = 2 and is drawn at 400x200, centered vertically.
        val scale = min(r.width() / bmp.width, r.height() / bmp.height)
        val w = bmp.width * scale; val h = bmp.height * scale
        c.drawBitmap(bmp, null, RectF(r.centerX() - w / 2, r.centerY() - h / 2, r.centerX() + w / 2, r.centerY() + h / 2), paint)
        paint.colorFilter = null
    }

    override fun onDraw(c: Canvas) {
        super.onDraw(c)
        if (width == 0 || height == 0) return
        // Fit the 1320x720 design canvas into the view, centered
        scale = min(width / 1320f, height / 720f); left = (width - 1320f * scale) / 2f; top = (height - 720f * scale) / 2f
        c.save(); c.translate(left, top); c.scale(scale, scale)
        box(c, RectF(20f, 15f, 1300f, 707f), 0xFF151515.toInt())
        text(c, "Hype Mineração", 64f, 57f, 18f, bold = true)
        text(c, "Hunter Quarry", 249f, 57f, 12f, 0xFFB8B8B8.toInt())
        fill(0x24FFFFFF); c.drawRect(64f, 85f, 1256f, 86f, paint)
        box(c, closeRect, 0xBB191716.toInt()); edge(c, closeRect, 0x35FFFFFF)
        text(c, "Cancelar", 1183f, 55f, 14f)
        text(c, if (sorting) "Separe seu lote" else "Extraia o minério", 64f, 127f, 23f, bold = true)
        text(c, if (sorting) "CAIXAS DE SEPARAÇÃO" else "Quebre a rocha", 720f, 127f, 16f, bold = true)
        val placed = (0 until total).count { done(it) }
        text(c, "$placed de $total${if (sorting) " separados" else " pontos"}", 1100f, 127f, 12f, 0xFFB8B8B8.toInt())
        // The source rectangles are rebuilt on every draw, so grabbing an item depends on the last
        // frame drawn. Before the first draw, nothing can be grabbed.
        source.clear()

        if (sorting) {
            for (i in items.indices) {
                val col = i % 3; val row = i / 3
                // Cells are 184x131 on a 198x140 pitch. Item 4 is at column 1, row 1, which gives
                // the rectangle 240,300 to 424,431.
                val r = RectF(42f + col * 198f, 160f + row * 140f, 226f + col * 198f, 291f + row * 140f)
                source[i] = r
                box(c, r, 0xFF202020.toInt()); edge(c, r, 0x30FFFFFF)
                // The held item is left out here so it only appears under the finger, where it is
                // drawn last.
                if (!done(i) && drag != i) photo(c, if (items[i] == 'O') ore else rock, RectF(r.left + 12f, r.top + 2f, r.right - 12f, r.bottom - 29f))
                text(c, if (done(i)) "Separado" else if (items[i] == 'O') "Com minério" else "Estéril", r.left + 14f, r.bottom - 14f, 12f, if (done(i)) 0xFFAAC99B.toInt() else 0xFFE5E5E5.toInt(), true)
            }
            listOf(oreBin to "MINÉRIO", wasteBin to "ESTÉRIL").forEachIndexed { index, (r, label) ->
                box(c, r, 0xFF202020.toInt()); edge(c, r, if (drag >= 0 && r.contains(dx, dy)) 0xFFC93D3D.toInt() else 0x45FFFFFF)
                text(c, label, r.left + 23f, r.top + 35f, 16f, 0xFFC93D3D.toInt(), true)
                text(c, if (index == 0) "Pedras com material aproveitável" else "Pode conter pedras preciosas", r.left + 23f, r.top + 62f, 13f, 0xFFB8B8B8.toInt())
                // Only done items of the bin's kind are counted. At most six are drawn, because
                // six 65-unit slots fit inside the 520-wide bin.
                val amount = items.indices.count { done(it) && (items[it] == 'O') == (index == 0) }.coerceAtMost(6)
                repeat(amount) { i -> photo(c, if (index == 0) ore else rock, RectF(r.left + 30f + i * 65f, r.top + 82f, r.left + 95f + i * 65f, r.bottom - 13f)) }
            }
        } else {
            if (drag < 0) photo(c, pickaxe, RectF(tool.left + 18f, tool.top + 10f, tool.right - 18f, tool.bottom - 15f))
            text(c, "Picareta de trabalho", 64f, 476f, 15f, bold = true)
            text(c, "Segure e arraste até o número.", 64f, 501f, 13f, 0xFFB8B8B8.toInt())
            box(c, RectF(52f, 516f, 330f, 573f), 0xFF202020.toInt(), 9f)
            val progressBar = RectF(64f, 528f, 317f, 532f)
            box(c, progressBar, 0x25FFFFFF, 2f)
            // With hitProgress 2 of 4, the fill covers 253 * 2 / 4 = 126.5 units of the bar.
            box(c, RectF(progressBar.left, progressBar.top, progressBar.left + progressBar.width() * hitProgress / hitRequired, progressBar.bottom), 0xFFC93D3D.toInt(), 2f)
            text(c, if (finished) "Rocha quebrada" else "$hitProgress de $hitRequired golpes neste número", 64f, 556f, 13f, 0xFFC93D3D.toInt(), true)
            photo(c, ore, RectF(501f, 160f, 1246f, 580f))
            hits.forEachIndexed { i, p ->
                fill(if (done(i)) 0xCC657C59.toInt() else if (i == target && !finished) 0xFFC93D3D.toInt() else 0xD521201F.toInt())
                c.drawCircle(p.x, p.y, 22f, paint)
                text(c, "${i + 1}", p.x - 5f, p.y + 5f, 14f, if (i == target && !finished) 0xFF291D14.toInt() else 0xFFFFFFFF.toInt(), true)
                if (i == target && !finished) {
                    fill(0xFFC93D3D.toInt()); paint.style = Paint.Style.STROKE; paint.strokeWidth = 3f
                    // The ring starts at the top (-90 degrees) and sweeps the same fraction as the
                    // progress bar.
                    c.drawArc(RectF(p.x - 28f, p.y - 28f, p.x + 28f, p.y + 28f), -90f, 360f * hitProgress / hitRequired, false, paint)
                    paint.style = Paint.Style.FILL
                }
            }
        }
        box(c, RectF(40f, 627f, 970f, 694f), 0xFF202020.toInt(), 10f)
        text(c, when {
            finished || placed == total -> "Etapa concluída. Confirme para continuar."
            sorting -> "Arraste cada pedra para a caixa correta"
            else -> "Número ${target + 1} · $hitProgress de $hitRequired golpes"
        }, 43f, 652f, 16f, bold = true)
        text(c, if (sorting) "Minério na caixa de cima. Rocha bruta na de baixo." else "Arraste a picareta. O próximo número libera quando este estiver completo.", 43f, 679f, 12f, 0xFFB8B8B8.toInt())
        // The release handler checks the same completion rule before sending step 3. It tests busy
        // earlier, before this check.
        val enabled = (finished || placed == total) && !busy()
        box(c, confirm, if (enabled) 0xFFC93D3D.toInt() else 0xAA3D2B29.toInt())
        text(c, if (sorting) "Concluir separação" else "Continuar o lote", confirm.left + 23f, 670f, 14f, if (enabled) 0xFFFFFFFF.toInt() else 0xFF968C82.toInt(), true)
        if (drag >= 0) photo(c, if (sorting) { if (items[drag] == 'O') ore else rock } else pickaxe, RectF(dx - 75f, dy - 90f, dx + 75f, dy + 60f))
        c.restore()
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // This reverses the translate and scale from onDraw, so all hit tests use design
        // coordinates.
        val x = (e.x - left) / scale; val y = (e.y - top) / scale
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // The press position and time are recorded before the busy check, so a busy view
                // can still be cancelled on release.
                downX = x; downY = y; downAt = SystemClock.elapsedRealtime(); if (busy()) return true
                // firstOrNull follows the order the grid was inserted in. Pickaxe mode only grabs
                // when the tool area is pressed and the stage is not finished.
                drag = if (sorting) source.entries.firstOrNull { !done(it.key) && it.value.contains(x, y) }?.key ?: -1 else if (tool.contains(x, y) && !finished) 0 else -1
                // Blocking parent interception keeps an enclosing scroll container from taking
                // over the drag.
                dx = x; dy = y; parent?.requestDisallowInterceptTouchEvent(true); invalidate(); return true
            }
            MotionEvent.ACTION_MOVE -> { dx = x; dy = y; invalidate(); return true }
            MotionEvent.ACTION_UP -> {
                // The drag is cleared before any other check, so the floating image disappears
                // whatever the outcome.
                val grabbed = drag; drag = -1; parent?.requestDisallowInterceptTouchEvent(false); invalidate()
                // Cancel requires both the press and the release inside the button, and it works
                // even while busy.
                if (closeRect.contains(x, y) && closeRect.contains(downX, downY)) { cancel(); return true }
                if (busy()) return true
                val placed = (0 until total).count { done(it) }
                if (grabbed >= 0) {
                    if (sorting) {
                        // The drop is classified by the release point only. A release outside both
                        // bins sends nothing, and the item reappears in its cell on the next draw.
                        val boxIndex = when { oreBin.contains(x, y) -> 0; wasteBin.contains(x, y) -> 1; else -> -1 }
                        if (boxIndex >= 0) { HypeMinerAudio.play(1); step(2, "$grabbed,$boxIndex") }
                    } else {
                        val hole = hits[target]
                        // A hit counts only near the target point and after holding the pickaxe long enough
                        if (hypot(x - hole.x, y - hole.y) < 62f && SystemClock.elapsedRealtime() - downAt >= 1100L) { HypeMinerAudio.play(0); step(1, "$target") }
                        else HypeNotify.toast(context, "Mire no ponto e faça um golpe com calma.")
                    }
                } else if (confirm.contains(x, y) && confirm.contains(downX, downY) && (finished || placed == total)) {
                    // Confirm only fires when no drag was in progress and both the press and the
                    // release fall inside the button.
                    step(3, "")
                }
                // Every release that reaches this point is also reported as a click for
                // accessibility.
                performClick(); return true
            }
            // A cancelled gesture drops whatever was held without sending any step.
            MotionEvent.ACTION_CANCEL -> { drag = -1; parent?.requestDisallowInterceptTouchEvent(false); invalidate(); return true }
        }
        return true
    }

    /**
     * The result of super.performClick is ignored, and true is always returned.
     */
    override fun performClick(): Boolean {
        super.performClick()
        return true
    }
}
