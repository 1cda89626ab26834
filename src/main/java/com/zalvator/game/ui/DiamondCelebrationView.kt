/*
 * Draws a timed celebration overlay that removes itself when it ends. A TimeAnimator starts on
 * attach and calls onTick every frame; onTick invalidates until the elapsed time passes endAt,
 * then cancels, detaches the view and notifies HypeDiamondCelebration. Every particle parameter is
 * drawn once in init from a Random seeded by the constructor, so each frame depends only on the
 * seconds returned by now(). onDraw layers the vignette, ribbons, confetti, balloons and central
 * panel, each scaled by a shared fade factor. addCoins and close change shared timing fields
 * (countFrom, countStart, countDur, endAt) that the next frame reads, and build rebuilds shaders
 * whenever the view size changes.
 */
package com.zalvator.game.ui

import android.animation.TimeAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import com.zalvator.launcher.util.HypeLanguage
import java.util.Locale
import java.util.Random

// Fullscreen diamond celebration overlay.
//
// Balloons rise from the bottom and "pop" into fragment bursts; confetti and
// ribbons fall from the top; a central glassy panel counts the diamonds up.
// Tapping anywhere closes it (it fades out and removes itself from its parent).
//
// Every random stream comes from the constructor seed; shaders are rebuilt only on size change.
@SuppressLint("ViewConstructor")
class DiamondCelebrationView(
    context: Context,
    coins: Int,
    seed: Long,
) : View(context) {

    /**
     * Times are in seconds. Geometry elsewhere is a fraction of u (the shorter view side) or of
     * width and height.
     */
    companion object {
        const val DURATION = 5.0f     // seconds the celebration lasts
        /**
         * Seconds of fade-out. onDraw multiplies alpha by clamp01((endAt - t) / FADE), and close
         * pulls endAt to at most now + FADE.
         */
        const val FADE = 0.35f
        /**
         * Launch times are staggered by index as 0.05 + b*0.09 plus up to 0.08, so the last of 16
         * launches between 1.40 and 1.48 s.
         */
        const val BALLOONS = 16
        /**
         * Shard arrays hold BALLOONS * SHARDS entries, indexed b * SHARDS + s.
         */
        const val SHARDS = 10          // fragments per balloon pop
        const val CONFETTI = 64
        const val RIBBONS = 9          // streaming confetti ribbons

        /**
         * Picked by index floor(r * size), with coerceAtMost keeping the index inside the array.
         */
        val PALETTE = intArrayOf(
            0xFFC93D3D.toInt(), 0xFFFFC83D.toInt(), 0xFFFF5FA2.toInt(),
            0xFF3DA5FF.toInt(), 0xFF8E5BFF.toInt(), 0xFF3DDC97.toInt(),
            0xFFFFFFFF.toInt(), 0xFFFF8A3D.toInt(),
        )

        const val ACCENT = 0xFFC93D3D.toInt()
        /**
         * The fill's own alpha is further scaled by fade through alpha().
         */
        const val GLASS = 0xE011151B.toInt()

        // Faceted gem: 3 top points, 4 girdle points, 1 bottom tip (normalized coords).
        val GEM_X = floatArrayOf(-0.28f, 0.00f, 0.28f, -0.50f, -0.17f, 0.17f, 0.50f, 0.00f)
        /**
         * Indices 0-2 share y -0.32, 3-6 share -0.08 and 7 sits at 0.50. Both arrays are scaled by
         * gs and offset to (bx, by + bob).
         */
        val GEM_Y = floatArrayOf(-0.32f, -0.32f, -0.32f, -0.08f, -0.08f, -0.08f, -0.08f, 0.50f)
        /**
         * Each triple indexes GEM_X/GEM_Y: five crown triangles between the top row and the
         * girdle, then three reaching down to tip 7. The facet index also picks the tint in
         * GEM_COLORS, so both arrays must stay the same length.
         */
        val GEM_FACETS = arrayOf(
            intArrayOf(3, 0, 4), intArrayOf(0, 1, 4), intArrayOf(1, 4, 5), intArrayOf(1, 2, 5),
            intArrayOf(2, 6, 5), intArrayOf(3, 4, 7), intArrayOf(4, 5, 7), intArrayOf(5, 6, 7),
        )
        // Per-facet base tints.
        val GEM_COLORS = intArrayOf(
            0xFF9BE7FF.toInt(), 0xFFE6FBFF.toInt(), 0xFFBFF2FF.toInt(), 0xFF7FD8FF.toInt(),
            0xFF4FC3F7.toInt(), 0xFF3FA9F5.toInt(), 0xFF6CCBFF.toInt(), 0xFF1E7FD8.toInt(),
        )

        /**
         * Every progress value passes through here, so timing math before a start or after an end
         * saturates instead of going negative or past 1.
         */
        fun clamp01(v: Float) = if (v < 0f) 0f else if (v > 1f) 1f else v
        /**
         * Computes 1 - (1 - v)^3: fast start, slow finish. For example, v = 0.5 gives 0.875.
         */
        fun easeOutCubic(v: Float): Float = 1f - (1f - clamp01(v)).let { it * it * it }
        /**
         * With x = v - 1 this returns 1 + 2.70158x^3 + 1.70158x^2: 0 at v = 0 and 1 at v = 1, but
         * it overshoots in between. At v = 0.8 it gives 1 - 0.0216 + 0.0681 = 1.0465.
         */
        fun easeOutBack(v: Float): Float {
            val c1 = 1.70158f
            val c3 = c1 + 1f
            val x = clamp01(v) - 1f
            return 1f + c3 * x * x * x + c1 * x * x
        }
    }

    /**
     * Read only through nextRandomFloat during init. The order of calls fixes which value lands in
     * which array, so reordering init changes every layout for a given seed.
     */
    private val rnd = Random(seed)

    // Balloon rises.
    private val balloonX = FloatArray(BALLOONS)
    /**
     * Fraction of height where the rise ends and the pop plays, 0.10 to 0.52.
     */
    private val balloonPopY = FloatArray(BALLOONS)
    /**
     * Seconds after start when each balloon appears; a balloon is skipped while t is below this
     * value.
     */
    private val balloonLaunch = FloatArray(BALLOONS)
    /**
     * Seconds to travel from below the screen to the pop point, 0.95 to 1.40.
     */
    private val balloonRise = FloatArray(BALLOONS)
    /**
     * Fraction of u; build and the draw code multiply it by u.
     */
    private val balloonRadius = FloatArray(BALLOONS)
    private val balloonColor = IntArray(BALLOONS)
    /**
     * Radians offsetting both the sideways sway and the string wobble, so balloons don't move in
     * step.
     */
    private val balloonPhase = FloatArray(BALLOONS)
    /**
     * Latches the pop sound so it plays once per balloon, although the popped branch runs on every
     * frame.
     */
    private val balloonPopped = BooleanArray(BALLOONS)

    // Pop shards.
    private val shardAngle = FloatArray(BALLOONS * SHARDS)
    /**
     * Fraction of u travelled per second of pop time.
     */
    private val shardSpeed = FloatArray(BALLOONS * SHARDS)
    /**
     * Degrees per second, in the range ±450.
     */
    private val shardSpin = FloatArray(BALLOONS * SHARDS)
    private val shardSize = FloatArray(BALLOONS * SHARDS)
    private val shardColor = IntArray(BALLOONS * SHARDS)

    // Falling confetti (even spread).
    private val confettiX = FloatArray(CONFETTI)
    /**
     * Seconds before each piece starts falling, 0.15 to 2.55.
     */
    private val confettiSpawn = FloatArray(CONFETTI)
    /**
     * Fraction of height per second, multiplied by a further 1.6 in drawConfetti.
     */
    private val confettiFallSpeed = FloatArray(CONFETTI)
    private val confettiSize = FloatArray(CONFETTI)
    private val confettiAspect = FloatArray(CONFETTI)
    private val confettiRot = FloatArray(CONFETTI)
    private val confettiSpin = FloatArray(CONFETTI)
    /**
     * Angular rate of the cosine squash that makes a piece look as if it flips.
     */
    private val confettiFlip = FloatArray(CONFETTI)
    private val confettiColor = IntArray(CONFETTI)
    /**
     * Sideways sway amplitude as a fraction of u, multiplied by 4 when drawn.
     */
    private val confettiDrift = FloatArray(CONFETTI)
    private val confettiDriftFreq = FloatArray(CONFETTI)

    // Streaming confetti ribbons (long wavy strips with a natural fall).
    private val ribbonX = FloatArray(RIBBONS)
    private val ribbonSpawn = FloatArray(RIBBONS)
    private val ribbonFallSpeed = FloatArray(RIBBONS)
    /**
     * Fraction of u; the strip starts a full length above the top edge.
     */
    private val ribbonLength = FloatArray(RIBBONS)
    private val ribbonAmplitude = FloatArray(RIBBONS)
    /**
     * Number of sine cycles along one strip.
     */
    private val ribbonWave = FloatArray(RIBBONS)
    /**
     * Base tilt in degrees, ±25, before the ±12 degree sway.
     */
    private val ribbonAngle = FloatArray(RIBBONS)
    private val ribbonColor = IntArray(RIBBONS)
    private val ribbonPhase = FloatArray(RIBBONS)

    /**
     * Epoch for now(). uptimeMillis is monotonic, so elapsed time is not affected by clock
     * changes.
     */
    private val startMs = SystemClock.uptimeMillis()
    /**
     * Seconds since start at which onTick removes the view. addCoins can push it later and close
     * can only pull it earlier.
     */
    private var endAt = DURATION
    private var total = coins                 // current accumulated total
    private var countFrom = 0f                // count-up starts here (start -> total)
    /**
     * Seconds when the count-up begins, after the panel's grow-in (0.15 to 0.60 s) is mostly done.
     */
    private var countStart = 0.55f
    /**
     * Length of the count-up ease; addCoins resets it to 1.1 s.
     */
    private var countDur = 1.35f

    /**
     * Falls back to the default bold face if the asset can't be loaded. Catching Throwable covers
     * any failure from createFromAsset.
     */
    private val face = try {
        Typeface.createFromAsset(context.assets, "fonts/inter_semibold.ttf")
    } catch (e: Throwable) {
        Typeface.DEFAULT_BOLD
    }
    /**
     * Title, unit and hint each come from HypeLanguage.text with Portuguese, Spanish and English
     * candidates.
     */
    private val title = HypeLanguage.text(context, "Seus diamantes chegaram!", "¡Tus diamantes llegaron!", "Your diamonds have arrived!")
    private val unit = HypeLanguage.text(context, "diamantes", "diamantes", "diamonds")
    private val hint = HypeLanguage.text(context, "Toque para fechar", "Toca para cerrar", "Tap to close")
    /**
     * Only the language code "en" keeps comma separators in amount().
     */
    private val english = HypeLanguage.get(context) == "en"

    /**
     * Each balloon takes 7 random values, then 4 per even shard and 5 per odd shard (the extra one
     * is the color).
     */
    init {
        for (b in 0 until BALLOONS) {
            // Keeps centres within 5% to 95% of the width.
            balloonX[b] = 0.05f + nextRandomFloat() * 0.90f
            balloonPopY[b] = 0.10f + nextRandomFloat() * 0.42f   // pops in the upper half
            // Balloon 0 launches between 0.05 and 0.13 s; balloon 15 between 1.40 and 1.48 s.
            balloonLaunch[b] = 0.05f + b * 0.09f + nextRandomFloat() * 0.08f
            balloonRise[b] = 0.95f + nextRandomFloat() * 0.45f
            balloonRadius[b] = 0.055f + nextRandomFloat() * 0.022f
            balloonColor[b] = PALETTE[(nextRandomFloat() * PALETTE.size).toInt().coerceAtMost(PALETTE.size - 1)]
            balloonPhase[b] = nextRandomFloat() * 6.2832f
            for (s in 0 until SHARDS) {
                val idx = b * SHARDS + s
                // Each shard gets its own 2π/SHARDS sector plus up to 60% jitter, which keeps
                // bursts roughly even. Shard 3 lands between 1.885 and 2.262 rad.
                shardAngle[idx] = (s + nextRandomFloat() * 0.6f) * (6.2832f / SHARDS)
                shardSpeed[idx] = 0.35f + nextRandomFloat() * 0.45f
                shardSpin[idx] = (nextRandomFloat() - 0.5f) * 900f
                shardSize[idx] = 0.010f + nextRandomFloat() * 0.010f
                // Even shards reuse the balloon color, so each burst reads as that balloon's
                // color.
                shardColor[idx] = if (s % 2 == 0) balloonColor[b] else PALETTE[(nextRandomFloat() * PALETTE.size).toInt().coerceAtMost(PALETTE.size - 1)]
            }
        }
        for (c in 0 until CONFETTI) {
            confettiX[c] = nextRandomFloat()
            confettiSpawn[c] = 0.15f + nextRandomFloat() * 2.4f
            confettiFallSpeed[c] = 0.22f + nextRandomFloat() * 0.18f
            confettiSize[c] = 0.012f + nextRandomFloat() * 0.009f
            confettiAspect[c] = 0.45f + nextRandomFloat() * 0.25f
            confettiRot[c] = nextRandomFloat() * 360f
            // Spin in degrees per second, within ±270.
            confettiSpin[c] = (nextRandomFloat() - 0.5f) * 540f
            confettiFlip[c] = 4f + nextRandomFloat() * 7f
            confettiColor[c] = PALETTE[(nextRandomFloat() * PALETTE.size).toInt().coerceAtMost(PALETTE.size - 1)]
            confettiDrift[c] = 0.01f + nextRandomFloat() * 0.025f
            confettiDriftFreq[c] = 1.2f + nextRandomFloat() * 1.8f
        }
        for (r in 0 until RIBBONS) {
            ribbonX[r] = 0.06f + nextRandomFloat() * 0.88f
            ribbonSpawn[r] = 0.3f + nextRandomFloat() * 1.3f       // staggered fall
            ribbonFallSpeed[r] = 0.16f + nextRandomFloat() * 0.10f
            ribbonLength[r] = 0.16f + nextRandomFloat() * 0.09f
            ribbonAmplitude[r] = 0.014f + nextRandomFloat() * 0.012f
            ribbonWave[r] = 2.5f + nextRandomFloat() * 1.5f
            // Base tilt, ±25 degrees.
            ribbonAngle[r] = (nextRandomFloat() - 0.5f) * 50f
            ribbonColor[r] = PALETTE[(nextRandomFloat() * PALETTE.size).toInt().coerceAtMost(PALETTE.size - 1)]
            ribbonPhase[r] = nextRandomFloat() * 6.2832f
        }
    }

    /**
     * These paints are shared by all draw helpers, so each helper sets its own shader, color and
     * alpha before drawing.
     */
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
    }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER; typeface = face
    }
    /**
     * Used only for the shader fills: the vignette and the glow.
     */
    private val shade = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Path, rect and matrix are scratch objects, reset or set before each use within a frame.
     */
    private val path = Path()
    private val rect = RectF()
    private val matrix = Matrix()

    /**
     * Size the shaders were built for. The initial 0 makes the first real draw call build.
     */
    private var builtW = 0
    private var builtH = 0
    private var vignette: RadialGradient? = null
    /**
     * Built once per size as a unit-radius gradient at the origin. drawCenter scales and moves it
     * through the local matrix each frame.
     */
    private var glow: RadialGradient? = null
    /**
     * Each gradient is built around the origin and translated to the balloon's centre every frame.
     */
    private val balloonShaders = arrayOfNulls<RadialGradient>(BALLOONS)

    /**
     * Fires once per animation frame. The listener ignores the animator's time values and reads
     * now() instead.
     */
    private val ticker = TimeAnimator().apply {
        setTimeListener { _, _, _ -> onTick() }
    }

    /**
     * Set once by close and never cleared; it stops addCoins from extending endAt during the
     * fade-out.
     */
    private var closing = false

    /**
     * Clickable so the view gets the full touch stream. It is kept out of focus and accessibility.
     */
    init {
        isClickable = true
        isFocusable = false
        isFocusableInTouchMode = false
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    private fun nextRandomFloat(): Float = rnd.nextFloat()

    /**
     * Restarts the count-up from the value currently on screen, so the number never jumps back.
     * For example, showing 500 of 1000 when 300 more arrive gives countFrom 500, total 1300 and a
     * new 1.1 s ease. The sum is done in Long and capped at Int.MAX_VALUE. Unless closing, endAt
     * moves to at least 3.5 s from now.
     */
    fun addCoins(more: Int) {
        val t = now()
        countFrom = shown(t)
        total = (total.toLong() + more).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        countStart = t
        countDur = 1.1f
        if (!closing) endAt = maxOf(endAt, t + DURATION - 1.5f)
        invalidate()
    }

    // Tap: fade out over FADE seconds; the ticker then removes the view.
    fun close() {
        if (closing) return
        closing = true
        endAt = minOf(endAt, now() + FADE)
    }

    /**
     * Seconds since the view was constructed, not since it was attached.
     */
    private fun now(): Float = (SystemClock.uptimeMillis() - startMs) / 1000f

    /**
     * Before countStart, p clamps to 0 and the result is countFrom; after countStart + countDur it
     * equals total. Callers truncate the result with toInt.
     */
    private fun shown(t: Float): Float {
        val p = easeOutCubic((t - countStart) / countDur)
        return countFrom + (total - countFrom) * p
    }

    /**
     * Removal happens here rather than in onDraw, so it still occurs on a frame where nothing is
     * drawn.
     */
    private fun onTick() {
        if (now() >= endAt) {
            remove()
        } else {
            invalidate()
        }
    }

    /**
     * Cancelling first stops further ticks. removeView then leads to onDetachedFromWindow, which
     * cancels again and calls HypeDiamondCelebration.gone, so gone can run twice for one removal.
     */
    private fun remove() {
        ticker.cancel()
        (parent as? ViewGroup)?.removeView(this)
        HypeDiamondCelebration.gone(this)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The ticker only starts once attached, so no frames are requested for a view that isn't
        // in a window.
        ticker.start()
    }

    override fun onDetachedFromWindow() {
        // Also stops the ticker when a parent removes the view directly without going through
        // remove.
        ticker.cancel()
        HypeDiamondCelebration.gone(this)
        super.onDetachedFromWindow()
    }

    /**
     * Returns true for every event, so touches never reach views underneath. Only ACTION_DOWN
     * starts the close.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) close()
        return true
    }

    // --- drawing -------------------------------------------------------------

    private fun build(w: Int, h: Int) {
        // Recording the size here stops onDraw from rebuilding until the size changes again.
        builtW = w
        builtH = h
        val u = minOf(w, h).toFloat()
        // Centred at 45% of the height, with a radius of 0.75 times the longer side.
        vignette = RadialGradient(
            w / 2f, h * 0.45f, maxOf(w, h) * 0.75f,
            intArrayOf(0x4D0A0C10, 0xB3050608.toInt()), null, Shader.TileMode.CLAMP,
        )
        glow = RadialGradient(
            0f, 0f, 1f,
            intArrayOf(0xA0C93D3D.toInt(), 0x40C93D3D, 0x00C93D3D),
            floatArrayOf(0f, 0.45f, 1f), Shader.TileMode.CLAMP,
        )
        // hi lightens each channel by 90 (capped at 255) and lo keeps 60%. A channel of 200 gives
        // 255 and 120. The gradient centre sits up and left of the balloon at (-0.35r, -0.4r).
        for (b in 0 until BALLOONS) {
            val r = balloonRadius[b] * u
            val c = balloonColor[b]
            val hi = Color.rgb(minOf(255, Color.red(c) + 90), minOf(255, Color.green(c) + 90), minOf(255, Color.blue(c) + 90))
            val lo = Color.rgb(Color.red(c) * 6 / 10, Color.green(c) * 6 / 10, Color.blue(c) * 6 / 10)
            balloonShaders[b] = RadialGradient(
                -r * 0.35f, -r * 0.4f, r * 1.5f,
                intArrayOf(hi, c, lo), floatArrayOf(0f, 0.45f, 1f), Shader.TileMode.CLAMP,
            )
        }
    }

    /**
     * Scales the color's own alpha by a (clamped to 0..1) and keeps RGB. A base of 255 with a =
     * 0.55 gives 140.
     */
    private fun alpha(color: Int, a: Float): Int {
        val base = Color.alpha(color)
        return (base * a.coerceIn(0f, 1f)).toInt().shl(24) or (color and 0x00FFFFFF)
    }

    override fun onDraw(canvas: Canvas) {
        val w = width
        val h = height
        // Nothing is drawn before layout gives a real size, and build never sees zero.
        if (w <= 0 || h <= 0) return
        if (w != builtW || h != builtH) build(w, h)

        val t = now()
        val u = minOf(w, h).toFloat()
        // Fades in over the first 0.30 s and out over the last FADE seconds. At t = 2 with endAt =
        // 5 it is 1; at t = 4.8 it is 0.2/0.35 = 0.571.
        val fade = clamp01(t / 0.30f) * clamp01((endAt - t) / FADE)

        // Background vignette.
        shade.shader = vignette
        shade.alpha = (255 * fade).toInt()
        canvas.drawRect(0f, 0f, w.toFloat(), h.toFloat(), shade)
        shade.shader = null

        // Draw order sets depth: ribbons lie behind confetti, confetti behind balloons, and
        // everything behind the panel.
        drawRibbons(canvas, t, u, w, h, fade)
        drawConfetti(canvas, t, u, w, h, fade)
        drawBalloons(canvas, t, u, w, h, fade)
        drawCenter(canvas, t, u, w, h, fade)

        // Close hint, fading in after 1.2 s.
        if (t > 1.2f) {
            text.textSize = u * 0.030f
            text.color = alpha(Color.WHITE, 0.55f * fade * clamp01((t - 1.2f) / 0.5f))
            // Turns off the shadow layer so the hint is drawn without a shadow.
            text.setShadowLayer(0f, 0f, 0f, 0)
            canvas.drawText(hint, w / 2f, h * 0.94f, text)
        }
    }

    private fun drawBalloons(canvas: Canvas, t: Float, u: Float, w: Int, h: Int, fade: Float) {
        for (b in 0 until BALLOONS) {
            // Seconds since this balloon launched.
            val lt = t - balloonLaunch[b]
            if (lt < 0f) continue
            val r = balloonRadius[b] * u
            // Sways ±0.015u sideways at 2.2 rad/s, both while rising and during the burst.
            val cx = balloonX[b] * w + kotlin.math.sin(t * 2.2f + balloonPhase[b]) * u * 0.015f
            val p = clamp01(lt / balloonRise[b])

            if (p < 1f) {
                // Rising balloon: bottom -> pop point, decelerating + a side sway.
                val cy = h + r * 2.6f + (balloonPopY[b] * h - (h + r * 2.6f)) * (1f - (1f - p) * (1f - p) * 0.35f - (1f - p) * 0.65f)

                // String + knot below the bubble (drawn first, behind it).
                stroke.color = alpha(Color.WHITE, fade * 0.55f)
                stroke.strokeWidth = u * 0.0025f
                path.reset()
                path.moveTo(cx, cy + r)
                // The string ends 2.6r below the centre, matching the off-screen start offset.
                path.quadTo(cx + kotlin.math.sin(t * 5f + balloonPhase[b]) * r * 0.35f, cy + r * 1.8f, cx, cy + r * 2.6f)
                canvas.drawPath(path, stroke)

                // Knot/tie.
                fill.shader = null
                fill.color = alpha(balloonColor[b], fade)
                path.reset()
                path.moveTo(cx, cy + r * 0.95f)
                path.lineTo(cx - r * 0.13f, cy + r * 1.13f)
                path.lineTo(cx + r * 0.13f, cy + r * 1.13f)
                path.close()
                canvas.drawPath(path, fill)

                // Bubble body with radial shading.
                matrix.setTranslate(cx, cy)
                // Moves the origin-centred gradient to this balloon's centre.
                balloonShaders[b]?.setLocalMatrix(matrix)
                fill.shader = balloonShaders[b]
                // Paint alpha scales the shader output, which is how the fade reaches the shaded
                // body.
                fill.alpha = (255 * fade).toInt()
                // The oval is 1.72r wide and 2r tall.
                rect.set(cx - r * 0.86f, cy - r, cx + r * 0.86f, cy + r)
                canvas.drawOval(rect, fill)
                // Clearing the shader makes the next fill.color draw flat.
                fill.shader = null

                // Specular highlight.
                fill.color = alpha(Color.WHITE, fade * 0.45f)
                rect.set(cx - r * 0.55f, cy - r * 0.72f, cx - r * 0.18f, cy - r * 0.20f)
                canvas.drawOval(rect, fill)
            } else {
                // Popped: a quick expanding ring + the fragment burst.
                if (!balloonPopped[b]) {
                    balloonPopped[b] = true
                    // Values cycle 0.9, 1.0, 1.1, 1.2 by balloon index.
                    HypeCelebrationSound.pop(0.9f + (b % 4) * 0.10f)
                }
                // Seconds since the pop. After 0.7 s the balloon draws nothing more.
                val pt = lt - balloonRise[b]
                if (pt > 0.7f) continue
                val cy = balloonPopY[b] * h
                val lp = pt / 0.7f

                // Expanding pop ring.
                stroke.color = alpha(balloonColor[b], (1f - lp) * 0.9f * fade)
                // Thins from 0.006u + 1 down to 1 px as the ring fades.
                stroke.strokeWidth = u * 0.006f * (1f - lp) + 1f
                // The radius eases from 0.9r to 2.5r.
                canvas.drawCircle(cx, cy, r * (0.9f + easeOutCubic(lp) * 1.6f), stroke)

                // Quick white flash at the burst.
                if (pt < 0.09f) {
                    fill.shader = null
                    fill.color = alpha(Color.WHITE, fade * 0.85f * (1f - pt / 0.09f))
                    canvas.drawCircle(cx, cy, r * 0.75f, fill)
                }

                // Fragment shards burst outward and fall with gravity.
                fill.shader = null
                for (s in 0 until SHARDS) {
                    val i = b * SHARDS + s
                    fill.color = alpha(shardColor[i], (1f - lp) * fade)
                    val sx = cx + kotlin.math.cos(shardAngle[i]) * u * shardSpeed[i] * pt
                    // The gravity term 1.1u*pt^2 adds 0.275u of drop at pt = 0.5, curving shards
                    // downward.
                    val sy = cy + kotlin.math.sin(shardAngle[i]) * u * shardSpeed[i] * pt + u * 1.1f * pt * pt
                    val sz = u * shardSize[i]
                    // save and restore keep each shard's translate and rotate from affecting the
                    // next.
                    canvas.save()
                    canvas.translate(sx, sy)
                    canvas.rotate(shardSpin[i] * pt)
                    rect.set(-sz, -sz * 0.45f, sz, sz * 0.45f)
                    canvas.drawRoundRect(rect, sz * 0.4f, sz * 0.4f, fill)
                    canvas.restore()
                }
            }
        }
    }

    /**
     * Everything is scaled about (bx, by) by grow, which is 0 until 0.15 s, overshoots slightly,
     * and settles at 1 from 0.60 s.
     */
    private fun drawCenter(canvas: Canvas, t: Float, u: Float, w: Int, h: Int, fade: Float) {
        val grow = easeOutBack((t - 0.15f) / 0.45f)
        // Skips the panel while it is too small to see, which avoids a zero or negative scale.
        if (grow <= 0.001f) return
        val bx = w / 2f
        val by = h * 0.38f
        // Base size of the gem; every element in this method is measured from it.
        val gs = u * 0.20f
        canvas.save()
        canvas.scale(grow, grow, bx, by)

        // Pulsing aura behind the gem.
        val pulse = 0.85f + 0.15f * kotlin.math.sin(t * 3f)
        // Scales the unit-radius glow gradient to 1.25gs and centres it on the gem.
        matrix.setScale(gs * 1.25f, gs * 1.25f)
        matrix.postTranslate(bx, by)
        glow?.setLocalMatrix(matrix)
        shade.shader = glow
        shade.alpha = (255 * fade * pulse).toInt()
        canvas.drawCircle(bx, by, gs * 1.25f, shade)
        shade.shader = null
        fill.shader = null

        // Slow rotating light rays.
        fill.color = alpha(Color.WHITE, fade * 0.07f)
        val rot = t * 0.35f
        for (i in 0 until 12) {
            // The rays are π/6 apart, so 12 of them fill the circle while they turn at 0.35 rad/s.
            val a = rot + i * 0.5235988f
            path.reset()
            path.moveTo(bx, by)
            path.lineTo(bx + kotlin.math.cos(a) * gs * 1.55f, by + kotlin.math.sin(a) * gs * 1.55f)
            // Each ray is a thin wedge 0.12 rad wide, reaching out to 1.55gs.
            path.lineTo(bx + kotlin.math.cos(a + 0.12f) * gs * 1.55f, by + kotlin.math.sin(a + 0.12f) * gs * 1.55f)
            path.close()
            canvas.drawPath(path, fill)
        }

        // Faceted gem (gentle bob) with per-facet shading + crisp facet edges.
        val bob = kotlin.math.sin(t * 2.4f) * gs * 0.03f
        // All facets are filled first and stroked in a second pass, so every edge sits above every
        // fill.
        GEM_FACETS.forEachIndexed { fi, f ->
            path.reset()
            path.moveTo(bx + GEM_X[f[0]] * gs, by + bob + GEM_Y[f[0]] * gs)
            path.lineTo(bx + GEM_X[f[1]] * gs, by + bob + GEM_Y[f[1]] * gs)
            path.lineTo(bx + GEM_X[f[2]] * gs, by + bob + GEM_Y[f[2]] * gs)
            path.close()
            fill.color = alpha(GEM_COLORS[fi], fade)
            canvas.drawPath(path, fill)
        }
        stroke.color = alpha(Color.WHITE, 0.55f * fade)
        stroke.strokeWidth = maxOf(1f, u * 0.0022f)
        for (f in GEM_FACETS) {
            path.reset()
            path.moveTo(bx + GEM_X[f[0]] * gs, by + bob + GEM_Y[f[0]] * gs)
            path.lineTo(bx + GEM_X[f[1]] * gs, by + bob + GEM_Y[f[1]] * gs)
            path.lineTo(bx + GEM_X[f[2]] * gs, by + bob + GEM_Y[f[2]] * gs)
            path.close()
            canvas.drawPath(path, stroke)
        }

        // Twinkling 4-point stars orbiting the gem.
        for (i in 0 until 5) {
            val a = 0.4f + i * 1.2566f
            val tw = kotlin.math.sin(t * 4.2f + i * 1.7f)
            if (tw <= 0f) continue
            val sx = bx + kotlin.math.cos(a) * gs * 0.78f
            val sy = by + bob + kotlin.math.sin(a) * gs * 0.62f
            val sz = gs * 0.07f * tw
            star(canvas, sx, sy, sz, alpha(Color.WHITE, tw * fade))
        }

        // Glass panel with the count-up + label; sized for the final total so it doesn't grow while counting.
        val valueText = "+" + amount(shown(t).toInt()) + " " + unit
        text.typeface = face
        text.textSize = u * 0.070f
        // Uses the wider of the current and final strings, so the panel width stays fixed during
        // the count.
        val valueW = maxOf(text.measureText(valueText), text.measureText("+" + amount(total) + " " + unit))
        text.textSize = u * 0.042f
        val labelW = maxOf(valueW, text.measureText(title))
        val panelW = labelW + u * 0.090f
        // The value size, the title size and a 0.075u margin add up to the panel height.
        val panelH = u * 0.070f + u * 0.042f + u * 0.075f
        // The panel's top sits 0.62gs below the gem centre, just under its tip.
        val panelTop = by + gs * 0.62f
        rect.set(bx - panelW / 2f, panelTop, bx + panelW / 2f, panelTop + panelH)
        fill.color = alpha(GLASS, fade)
        canvas.drawRoundRect(rect, u * 0.018f, u * 0.018f, fill)
        stroke.color = alpha(0x33FFFFFF.toInt(), fade)
        stroke.strokeWidth = maxOf(1f, u * 0.0018f)
        canvas.drawRoundRect(rect, u * 0.018f, u * 0.018f, stroke)

        // Accent bar on top of the panel.
        fill.color = alpha(ACCENT, fade)
        // The bar is inset by the corner radius so it stays inside the rounded corners.
        canvas.drawRect(rect.left + u * 0.018f, panelTop, rect.right - u * 0.018f, panelTop + u * 0.006f, fill)

        text.setShadowLayer(u * 0.006f, 0f, u * 0.002f, alpha(0xFF000000.toInt(), 0.6f * fade))
        text.textSize = u * 0.070f
        text.color = alpha(Color.WHITE, fade)
        // 0.8 of each text size is used as the ascent to place each baseline.
        var ty = panelTop + u * 0.030f
        canvas.drawText(valueText, bx, ty + u * 0.070f * 0.8f, text)
        text.textSize = u * 0.042f
        text.color = alpha(0xFFE6E7EB.toInt(), fade)
        // The title baseline sits below the value line, with a gap of 0.012u.
        canvas.drawText(title, bx, ty + u * 0.070f + u * 0.012f + u * 0.042f * 0.8f, text)
        // Clears the shadow so later text draws without it; restore then undoes the grow scale.
        text.setShadowLayer(0f, 0f, 0f, 0)
        canvas.restore()
    }

    /**
     * 1234567 becomes "1,234,567" in English and "1.234.567" otherwise.
     */
    private fun amount(v: Int): String {
        val s = String.format(Locale.US, "%,d", v)
        // Non-English languages use '.' as thousands separator; en uses ','.
        return if (english) s else s.replace(',', '.')
    }

    // Simple 4-point star.
    private fun star(canvas: Canvas, cx: Float, cy: Float, r: Float, color: Int) {
        // Skips stars smaller than half a pixel.
        if (r <= 0.5f) return
        path.reset()
        path.moveTo(cx, cy - r)
        // Each quadratic uses the centre as its control point, which gives the concave sides
        // between the four tips.
        path.quadTo(cx, cy, cx + r, cy)
        path.quadTo(cx, cy, cx, cy + r)
        path.quadTo(cx, cy, cx - r, cy)
        path.quadTo(cx, cy, cx, cy - r)
        path.close()
        fill.shader = null
        fill.color = color
        canvas.drawPath(path, fill)
    }

    private fun drawConfetti(canvas: Canvas, t: Float, u: Float, w: Int, h: Int, fade: Float) {
        fill.shader = null
        for (c in 0 until CONFETTI) {
            val lt = t - confettiSpawn[c]
            if (lt < 0f) continue
            // Sways sideways by up to confettiDrift*4u. Adding the index c offsets each piece's
            // phase.
            val x = confettiX[c] * w + kotlin.math.sin(confettiDriftFreq[c] * lt * 2f + c) * confettiDrift[c] * u * 4f
            // Starts 0.05u above the top. With fallSpeed 0.3, after 1 s it is at 0.48h minus that
            // offset.
            val y = -u * 0.05f + confettiFallSpeed[c] * h * lt * 1.6f
            // Pieces below the bottom are skipped and never respawned.
            if (y > h + u * 0.05f) continue
            val sz = confettiSize[c] * u
            canvas.save()
            canvas.translate(x, y)
            canvas.rotate(confettiRot[c] + confettiSpin[c] * lt)
            // The vertical squash is kept at 0.12 or more, so a piece never collapses to zero
            // height.
            canvas.scale(1f, maxOf(0.12f, kotlin.math.abs(kotlin.math.cos(lt * confettiFlip[c]))))
            fill.color = alpha(confettiColor[c], fade)
            rect.set(-sz, -sz * confettiAspect[c], sz, sz * confettiAspect[c])
            canvas.drawRect(rect, fill)
            canvas.restore()
        }
    }

    // Long confetti streamers: each is a sine-waved strip rotated as it drifts
    // down, giving a natural streaming effect rather than flat falling chips.
    private fun drawRibbons(canvas: Canvas, t: Float, u: Float, w: Int, h: Int, fade: Float) {
        // Set once for all ribbons; only the color changes per ribbon.
        stroke.strokeWidth = u * 0.0065f
        for (k in 0 until RIBBONS) {
            val lt = t - ribbonSpawn[k]
            if (lt < 0f) continue
            val len = ribbonLength[k] * u
            val x0 = ribbonX[k] * w
            // Starts a full ribbon length above the top edge, so the strip slides in from
            // off-screen.
            val y0 = -len + ribbonFallSpeed[k] * h * lt * 1.5f
            if (y0 > h + u * 0.05f) continue
            canvas.save()
            canvas.translate(x0, y0)
            // Sways ±12 degrees around the ribbon's base tilt.
            canvas.rotate(ribbonAngle[k] + kotlin.math.sin(lt * 1.3f + ribbonPhase[k]) * 12f)
            path.reset()
            // 16 segments give 17 points along the strip.
            val segs = 16
            for (s in 0..segs) {
                val p = s.toFloat() / segs
                // The wave shifts by 7 rad/s, so the ripple travels along the strip as it falls.
                val xx = kotlin.math.sin(ribbonWave[k] * p * 6.2832f + lt * 7f + ribbonPhase[k]) * ribbonAmplitude[k] * u
                val yy = p * len
                if (s == 0) path.moveTo(xx, yy) else path.lineTo(xx, yy)
            }
            stroke.color = alpha(ribbonColor[k], fade)
            canvas.drawPath(path, stroke)
            canvas.restore()
        }
    }
}
