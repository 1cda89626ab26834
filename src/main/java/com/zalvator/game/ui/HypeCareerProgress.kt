/*
 * Turns an account JSON payload into a level, the XP earned and needed within that level, and a
 * bar fill; from() does all the parsing and clamping, and bar is derived from the stored fields.
 */
package com.zalvator.game.ui

import org.json.JSONObject

/**
 * Level progress for the account, shown as a bar on a 0..1000 scale.
 *
 * When the payload carries `levelBaseXp`, `nextLevelXp` and `maxLevel`, `levelBaseXp` is the XP
 * where the current level starts and `nextLevelXp` is the absolute XP of the next level. Every
 * value is clamped so a malformed payload never draws outside the track. Payloads without those
 * fields fall back to a local ramp for the current level.
 *
 * [maximum] is true only for payloads with the level fields whose level has reached `maxLevel`;
 * the bar is then pinned full.
 */
internal data class HypeCareerProgress(
    val level: Int,
    val maximum: Boolean,
    val earned: Long,
    val needed: Long,
) {
    /**
     * Integer fill is earned*1000/needed, so earned 150 of needed 300 gives 500; needed is floored
     * at 1, so the division can never be by zero.
     */
    val bar: Int
        get() = if (maximum) 1000
        else ((earned * 1000) / needed.coerceAtLeast(1)).toInt().coerceIn(0, 1000)

    companion object {
        fun from(j: JSONObject): HypeCareerProgress {
            val native = j.has("levelBaseXp") && j.has("nextLevelXp") && j.has("maxLevel")
            val max = if (native) j.optInt("maxLevel", 10).coerceIn(1, 4000) else 4000
            val raw = j.optInt("accountLevel", 1).coerceIn(1, max)
            val maximum = native && raw >= max
            // The fallback base for level n is (n-1)*50n, so level 3 starts at 2*150 = 300 XP.
            val base = if (native) j.optLong("levelBaseXp").coerceIn(0, 1_000_000_000L)
            else (raw - 1).toLong() * (50L * raw)
            // Clamping the ceiling up to base keeps needed from going negative; the fallback adds
            // 100n, so level 3 runs from 300 to 600.
            val ceiling = if (native) j.optLong("nextLevelXp").coerceIn(base, 1_000_000_000L)
            else base + 100L * raw
            val needed = (ceiling - base).coerceAtLeast(1)
            // XP past the ceiling is clamped to needed and XP below the base to 0, so accountXp
            // 450 at level 3 gives earned 150.
            return HypeCareerProgress(
                level = raw,
                maximum = maximum,
                earned = (j.optLong("accountXp") - base).coerceIn(0, needed),
                needed = needed,
            )
        }
    }
}
