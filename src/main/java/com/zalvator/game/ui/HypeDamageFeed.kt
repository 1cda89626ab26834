/*
 * Shows a floating damage feed near the screen centre, drawn by one full-screen overlay view.
 * receive parses a pipe-separated hit message, attaches the overlay to the activity's content
 * frame if needed, and passes the hit to FeedView.hit. That merges hits into per-side rows keyed
 * by player or weapon. onDraw animates those rows (slide, fade, pulse, reflow) and schedules its
 * own next redraw. Once both sides are empty, the overlay removes itself through clear.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RectF
import android.graphics.Typeface
import android.os.SystemClock
import android.text.TextPaint
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.math.abs
import kotlin.math.min

/**
 * Pilha de dano perto da mira: dano dado (tipo 0) à esquerda do centro,
 * dano recebido (tipo 1) à direita. Cada linha agrupa os acertos do mesmo
 * jogador (ou da mesma arma, sem jogador) e some após alguns segundos.
 */
object HypeDamageFeed {

    private const val GIVEN = 0xFFF2F3F5.toInt()
    private const val INK = 0xFFF2F3F5.toInt()
    private const val MUTED = 0xFFD5D9DF.toInt()
    private const val TAKEN = 0xFFC93D3D.toInt()
    private const val ARMOUR = 0xFFB7C8D8.toInt()
    private const val HOLD_MS = 3_000L
    private const val FADE_MS = 260L
    private const val ENTER_MS = 180L
    private const val PULSE_MS = 170L
    private const val ROW_H = 28f
    private const val GAP = 4f
    private const val MAX_ROWS = 5

    /**
     * The single live overlay; it is replaced whenever it is not a child of the current activity's
     * content frame.
     */
    private var view: FeedView? = null

    // Payload: tipo|id|arma|parte|dano|vida|colete|nome
    @JvmStatic
    fun receive(a: Activity, payload: String) {
        // The limit of 8 keeps any '|' inside the trailing name field. Kind, id, weapon and amount
        // are required, while part, health and armour default to 0.
        val parts = payload.split('|', limit = 8)
        if (parts.size < 8) return
        val kind = parts[0].toIntOrNull() ?: return
        val other = parts[1].toLongOrNull() ?: return
        val weapon = parts[2].toIntOrNull() ?: return
        val part = parts[3].toIntOrNull() ?: 0
        val amount = parts[4].toFloatOrNull() ?: return
        val health = parts[5].toFloatOrNull() ?: 0f
        val armour = parts[6].toFloatOrNull() ?: 0f
        val name = parts[7].trim()
        // Kinds other than 0 and 1, amounts not in (0, 10000], and finishing activities are
        // dropped before any view is created.
        if (kind !in 0..1 || amount <= 0f || amount > 10_000f || a.isFinishing) return
        val root = a.findViewById<FrameLayout>(android.R.id.content) ?: return
        var v = view
        // If the overlay belongs to another parent, such as an earlier activity, it is detached
        // and rebuilt, so its rows are lost.
        if (v == null || v.parent !== root) {
            (v?.parent as? ViewGroup)?.removeView(v)
            v = FeedView(a)
            root.addView(v, FrameLayout.LayoutParams(-1, -1))
            view = v
        }
        v.hit(kind, other, weapon, part, amount, health, armour, name)
    }

    @JvmStatic
    fun clear() {
        (view?.parent as? ViewGroup)?.removeView(view)
        // Dropping the reference makes the next receive build a fresh overlay.
        view = null
    }

    /**
     * One visible line. Key groups repeated hits, amount accumulates across them, and last/born
     * drive the fade and entry timers.
     */
    private class Row(val kind: Int, val key: Long) {
        var other = 0L
        /**
         * Starts at -1 so the first hit always loads an icon in hit.
         */
        var weapon = -1
        var name = ""
        var amount = 0f
        var health = 0f
        var armour = 0f
        var head = false
        var last = 0L
        var born = 0L
        var icon: Bitmap? = null
        /**
         * NaN means not yet placed; the first draw snaps it to its slot instead of easing in from
         * elsewhere.
         */
        var y = Float.NaN
    }

    private fun weaponName(w: Int): String = when (w) {
        0 -> "Soco"
        1 -> "Soco-inglês"
        2 -> "Taco de golfe"
        3 -> "Cassetete"
        4 -> "Faca"
        5 -> "Taco de beisebol"
        6 -> "Pá"
        7 -> "Taco de sinuca"
        8 -> "Katana"
        9 -> "Motosserra"
        10, 11, 12, 13 -> "Objeto"
        14 -> "Flores"
        15 -> "Bengala"
        16 -> "Granada"
        17 -> "Gás lacrimogêneo"
        18 -> "Molotov"
        22 -> "Pistola"
        23 -> "Pistola com silenciador"
        24 -> "Desert Eagle"
        25 -> "Escopeta"
        26 -> "Escopeta serrada"
        27 -> "Escopeta de combate"
        28 -> "Uzi"
        29 -> "MP5"
        30 -> "AK-47"
        31 -> "M4"
        32 -> "Tec-9"
        33 -> "Rifle de caça"
        34 -> "Sniper"
        35, 36 -> "Lança-foguetes"
        37 -> "Lança-chamas"
        38 -> "Minigun"
        39, 40 -> "Explosivo"
        41 -> "Spray"
        42 -> "Extintor"
        49 -> "Atropelamento"
        50 -> "Hélice"
        51 -> "Explosão"
        53 -> "Afogamento"
        54 -> "Queda"
        else -> "Dano"
    }

    /**
     * Stateless toward input and accessibility; it only paints rows.
     */
    private class FeedView(context: Context) : View(context) {
        private val d = resources.displayMetrics.density
        /**
         * Index 0 holds damage given and index 1 holds damage taken. Index 0 of each list is the
         * newest row, drawn closest to the base line.
         */
        private val rows = arrayOf(ArrayList<Row>(), ArrayList<Row>())
        /**
         * Caches null results too, so missing or out-of-range icons are not reopened on each hit.
         */
        private val icons = HashMap<Int, Bitmap?>()
        private val ease = DecelerateInterpolator(2f)
        private val semibold = runCatching {
            Typeface.createFromAsset(context.assets, "fonts/inter_semibold.ttf")
        }.getOrDefault(Typeface.DEFAULT_BOLD)
        /**
         * Uses at most one decimal with a comma separator, so 12.5 prints as "12,5" and 30.0
         * prints as "30".
         */
        private val fmt = DecimalFormat("0.#", DecimalFormatSymbols(Locale("pt", "BR")))
        private val text = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { typeface = semibold }
        private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
        private val bmp = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
            colorFilter = PorterDuffColorFilter(INK, PorterDuff.Mode.SRC_IN)
        }
        private val icon0 = RectF()
        private val heart = Path()

        init {
            isClickable = false
            isFocusable = false
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        }

        fun hit(kind: Int, other: Long, weapon: Int, part: Int, amount: Float, health: Float, armour: Float, name: String) {
            val now = SystemClock.uptimeMillis()
            val rows = rows[kind]
            // Expired rows are pruned first so a returning attacker starts a new row rather than
            // reviving a faded one.
            rows.removeAll { now - it.last >= HOLD_MS + FADE_MS }
            // Player ids are positive. Rows without a player get a negative key per weapon, for
            // example weapon 24 becomes -25, so they never collide with an id.
            val key = if (other > 0L) other else -1L - weapon
            val r = rows.firstOrNull { it.key == key } ?: Row(kind, key).also {
                it.born = now
                rows.add(0, it)
                // When a sixth key arrives, the oldest row at the tail is discarded.
                while (rows.size > MAX_ROWS) rows.removeAt(rows.size - 1)
            }
            // After a full hold with no hits, the entry slide and fade replay even though the row
            // still exists.
            if (now - r.last >= HOLD_MS) r.born = now
            rows.remove(r)
            rows.add(0, r)
            if (r.weapon != weapon) r.icon = icon(weapon)
            r.other = other
            r.weapon = weapon
            r.name = name.ifEmpty { HypeLot2HudText.label(context, weaponName(weapon)) }
            r.amount += amount
            r.health = health
            r.armour = armour
            // The head flag is sticky: one hit with part 9 keeps the "HS" tag for the rest of the
            // row's life.
            r.head = r.head || part == 9
            r.last = now
            invalidate()
        }

        private fun icon(weapon: Int): Bitmap? = icons.getOrPut(weapon) {
            if (weapon !in 0..46) return@getOrPut null
            runCatching { context.assets.open("inventory/assets/weapons/weapon_$weapon.png").use { BitmapFactory.decodeStream(it) } }.getOrNull()
        }

        override fun onDraw(c: Canvas) {
            val now = SystemClock.uptimeMillis()
            var moving = false
            var settle = Long.MAX_VALUE
            for (kind in 0..1) {
                val rows = rows[kind]
                rows.removeAll { now - it.last >= HOLD_MS + FADE_MS }
                // Given damage is centred at 31.25% of the width and taken damage at 68.75%.
                val cx = if (kind == 0) width * 0.3125f else width * 0.6875f
                val baseY = height * 0.83f
                rows.forEachIndexed { i, r ->
                    val target = baseY - (i + 1) * ROW_H * d - i * GAP * d
                    if (r.y.isNaN()) r.y = target
                    if (abs(r.y - target) > 0.5f) {
                        // Closes 28% of the remaining gap per frame, so reordering reflows
                        // smoothly.
                        r.y += (target - r.y) * 0.28f
                        moving = true
                    } else r.y = target
                    val spawn = (now - r.born).toFloat() / ENTER_MS
                    val t = spawn.coerceIn(0f, 1f)
                    val age = now - r.last
                    // While held, the opacity follows the eased entry. After HOLD_MS it falls
                    // linearly to 0 over FADE_MS.
                    val fade = if (age < HOLD_MS) ease.getInterpolation(t) else 1f - ((age - HOLD_MS).toFloat() / FADE_MS).coerceIn(0f, 1f)
                    val pulse = (age.toFloat() / PULSE_MS).coerceIn(0f, 1f)
                    // Rows that are fully still only need a wake-up when their hold ends, so the
                    // earliest such time is tracked.
                    if (t < 1f || pulse < 1f || age >= HOLD_MS) moving = true else settle = minOf(settle, r.last + HOLD_MS)
                    // Up to 14 dp of horizontal offset that eases to 0: given rows enter from the
                    // left and taken rows from the right.
                    val slide = (1f - ease.getInterpolation(t)) * 14f * d * if (kind == 0) -1f else 1f
                    drawRow(c, r, cx + slide, r.y, fade, 1f + (1f - pulse) * 0.14f)
                }
            }
            // Redraws every frame while anything animates, otherwise once at the next hold expiry.
            // With nothing left, it posts clear, re-checking emptiness and that this is still the
            // live overlay.
            if (moving) postInvalidateOnAnimation()
            else if (settle != Long.MAX_VALUE) postInvalidateDelayed((settle - now).coerceAtLeast(16L))
            else if ((rows[0].isEmpty() && rows[1].isEmpty())) post { if ((rows[0].isEmpty() && rows[1].isEmpty()) && view === this) clear() }
        }

        private fun drawRow(c: Canvas, r: Row, cx: Float, top: Float, alpha: Float, pop: Float) {
            if (alpha <= 0.01f) return
            val a = (255f * alpha).toInt()
            // With width 800 px and d=2, w=min(240, 388)=240 and scale=2*min(1, 240/320)=1.5, so
            // all row metrics shrink on narrow screens.
            val w = min(width * 0.3f, 194f * d)
            val scale = d * min(1f, w / (160f * d))
            val left = cx - w / 2f
            val name0 = left + 31f * scale
            val right = left + w
            val first = top + 7f * scale
            val mid = top + 21f * scale
            val accent = if (r.kind == 1) TAKEN else INK
            text.setShadowLayer(1.3f * scale, 0f, 0.7f * scale, 0xA0000000.toInt())
            r.icon?.let { src ->
                val box = 26f * scale
                // The icon targets a height of 16 units and is capped at the 26-unit box width. A
                // 64x32 bitmap at scale 1 becomes 26 by 13.
                val iw = minOf(box, 16f * scale * src.width / src.height.coerceAtLeast(1))
                val ih = iw * src.height / src.width.coerceAtLeast(1)
                bmp.alpha = (a * 0.90f).toInt()
                icon0.set(left + (box - iw) / 2f, top + 15f * scale - ih / 2f, left + (box + iw) / 2f, top + 15f * scale + ih / 2f)
                c.drawBitmap(src, null, icon0, bmp)
            }
            val idText = if (r.other > 0L) "ID ${r.other}" else ""
            text.textSize = 8f * scale
            val idW = text.measureText(idText)
            // The ID is right-aligned on the first line. Its width also shrinks the space left for
            // the name.
            if (idText.isNotEmpty()) label(c, idText, right - idW, first, 8f * scale / d, MUTED, (a * 0.70f).toInt())
            text.textSize = 9f * scale
            // The name gets the row width minus the 31-unit icon column, the ID width and a 6-unit
            // gap, clamped at 0.
            val nameW = (w - 31f * scale - idW - if (idW > 0f) 6f * scale else 0f).coerceAtLeast(0f)
            label(c, TextUtils.ellipsize(r.name, text, nameW, TextUtils.TruncateAt.END).toString(), name0, first, 9f * scale / d, INK, (a * 0.90f).toInt())
            val amount = (if (r.kind == 0) "+" else "−") + fmt.format(r.amount)
            text.textSize = 14f * scale
            val amountW = text.measureText(amount)
            c.save()
            // The amount grows around its own centre by 45% of the pulse. At the moment of a hit,
            // pop 1.14 gives a scale of 1.063.
            c.scale(1f + (pop - 1f) * 0.45f, 1f + (pop - 1f) * 0.45f, name0 + amountW / 2f, mid)
            label(c, amount, name0, mid, 14f * scale / d, accent, a)
            c.restore()
            val hp = fmt.format(r.health.coerceAtLeast(0f))
            val ar = fmt.format(r.armour.coerceAtLeast(0f))
            text.textSize = 8.5f * scale
            val hpW = text.measureText(hp)
            val arW = if (r.armour > 0f) 15f * scale + text.measureText(ar) else 0f
            // The health and armour block is right-aligned: 12 units for the heart, the health
            // text, and 15 units plus the text when armour is present.
            val stats0 = right - (12f * scale + hpW + arW)
            // HS só aparece se couber entre o valor do dano e os números de vida.
            if (r.head && name0 + amountW + 24f * scale < stats0) label(c, "HS", name0 + amountW + 6f * scale, mid, 7f * scale / d, TAKEN, a)
            // The stats are skipped entirely if they would overlap the amount.
            if (stats0 > name0 + amountW + 5f * scale) {
                drawHeart(c, stats0, mid, 8f * scale, TAKEN, (a * 0.80f).toInt())
                var x = stats0 + 12f * scale
                x = label(c, hp, x, mid, 8.5f * scale / d, MUTED, (a * 0.85f).toInt()) + 5f * scale
                if (r.armour > 0f) {
                    // The heart Path is reused for the armour outline, which is stroked and then
                    // switched back to FILL for later hearts.
                    heart.reset()
                    heart.moveTo(x, mid - 4f * scale)
                    heart.lineTo(x + 7f * scale, mid - 4f * scale)
                    heart.lineTo(x + 6f * scale, mid + 1f * scale)
                    heart.lineTo(x + 3.5f * scale, mid + 4f * scale)
                    heart.lineTo(x + 1f * scale, mid + 1f * scale)
                    heart.close()
                    fill.style = Paint.Style.STROKE
                    fill.strokeWidth = 1f * scale
                    fill.color = ARMOUR
                    fill.alpha = (a * 0.85f).toInt()
                    c.drawPath(heart, fill)
                    fill.style = Paint.Style.FILL
                    label(c, ar, x + 10f * scale, mid, 8.5f * scale / d, MUTED, (a * 0.85f).toInt())
                }
            }
            // The shadow is removed so it does not carry into other uses of this paint.
            text.clearShadowLayer()
        }

        /**
         * The size is given in dp and multiplied by density here, which is why callers divide by
         * d. The text is centred vertically on mid, and the return value is the x where the text
         * ends, for chaining.
         */
        private fun label(c: Canvas, s: String, x: Float, mid: Float, size: Float, color: Int, alpha: Int): Float {
            text.textSize = size * d
            text.color = color
            text.alpha = alpha
            val fm = text.fontMetrics
            c.drawText(s, x, mid - (fm.ascent + fm.descent) / 2f, text)
            return x + text.measureText(s)
        }

        /**
         * Two cubic curves from the bottom tip trace the lobes. The shape spans roughly x to x+2u,
         * about as wide as it is tall.
         */
        private fun drawHeart(c: Canvas, x: Float, mid: Float, height: Float, color: Int, alpha: Int) {
            val u = height / 2f
            val y = mid - u * 0.15f
            heart.reset()
            heart.moveTo(x + u, y + u * 0.95f)
            heart.cubicTo(x - u * 0.35f, y + u * 0.05f, x + u * 0.15f, y - u * 1.05f, x + u, y - u * 0.35f)
            heart.cubicTo(x + u * 1.85f, y - u * 1.05f, x + u * 2.35f, y + u * 0.05f, x + u, y + u * 0.95f)
            heart.close()
            fill.color = color
            fill.alpha = alpha
            c.drawPath(heart, fill)
        }
    }
}
