/*
 * Validates nine-value poses against fixed ranges and decides whether an edit is committed:
 * nothing pending, a newer version, and a requested pose equal to the canonical one.
 */
package com.zalvator.game.ui

internal object HypeFamilyBackpackEditPolicy432 {
    fun validPose(
        pose: IntArray,
    ) = pose.size == 9 && pose.indices.all { index ->
        val range = when {
            index < 3 -> -500..500
            index < 6 -> -180_000..180_000
            else -> 500..1_500
        }
        pose[index] in range
    }

    fun committed(
        baseVersion: Int,
        version: Int,
        pending: Boolean,
        requested: IntArray,
        canonical: IntArray,
    ) = !pending && newer31(version, baseVersion) &&
        validPose(requested) && validPose(canonical) && requested.contentEquals(canonical)

    // Wrap-around comparison of 31-bit version counters.
    fun newer31(a: Int, b: Int): Boolean {
        // Example: a=0, b=0x7fffffff gives distance 1, so a newer version wrapped past b; equal
        // versions give 0.
        val distance = (a.toLong() - b.toLong()) and 0x7fffffffL
        return distance in 1L..<1_073_741_824L
    }
}
