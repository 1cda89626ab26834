/*
 * Derives a volume and stereo pan from listener, facing and source positions, giving silence for
 * non-finite input, a bad range or distant sources; also averages stereo to mono and tests
 * staleness.
 */
package com.zalvator.game.ui

object HypeMusicSpatial429 {
    data class Mix(val volume: Int, val pan: Int)

    /** Mix 0..100 y pan -60..60. */
    fun mix(
        lx: Float, ly: Float, lz: Float,
        fx: Float, fy: Float,
        sx: Float, sy: Float, sz: Float,
        range: Float, car: Boolean,
    ): Mix {
        val values = listOf(lx, ly, lz, fx, fy, sx, sy, sz, range)
        if (values.any { !it.isFinite() }) return Mix(0, 0)
        if (range <= 1f || range > 300f) return Mix(0, 0)
        val dx = (sx - lx).toDouble(); val dy = (sy - ly).toDouble(); val dz = (sz - lz).toDouble()
        val d = kotlin.math.sqrt(dx * dx + dy * dy + dz * dz)
        if (d >= range) return Mix(0, 0)
        val max = if (car) 70.0 else 100.0
        /**
         * Example: distance 25, range 100, not a car gives 75; any audible source keeps at least
         * 1.
         */
        val volume = ((1.0 - d / range.toDouble()) * max).toInt().coerceIn(1, 100)
        // Proyección horizontal contra el forward de GTA.
        val flen = kotlin.math.hypot(fx.toDouble(), fy.toDouble())
        if (flen < 0.01) return Mix(volume, 0)
        /**
         * The cross product gives a signed sideways offset, softened near the listener by
         * sqrt(d²+9): dx 3, forward (0,1) gives 60·3/(1·√18) ≈ 42.
         */
        val side = 60 * ((dx * fy) - (dy * fx)) / (flen * kotlin.math.sqrt((d * d) + 9.0))
        val pan = kotlin.math.round(side).toInt().coerceIn(-60, 60)
        return Mix(volume, pan)
    }

    /** Promedio de los dos canales. */
    fun pointSample(left: Short, right: Short): Short = ((left.toInt() + right.toInt()) / 2).toShort()

    /**
     * A clock that runs backward counts as expired.
     */
    fun expired(now: Long, last: Long): Boolean = now < last || (now - last) >= 30_000L
}
