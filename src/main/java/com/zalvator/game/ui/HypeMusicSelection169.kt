/*
 * Builds a play order from base, dropping non-positive and repeated ids.
 */
package com.zalvator.game.ui

object HypeMusicSelection169 {
    const val MIN_SELECTED = 3

    fun order(
        base: List<Long>,
        selected: Set<Long>,
        related: Map<Long, List<Long>>,
    ): List<Long> {
        val out = ArrayList<Long>()
        val seen = HashSet<Long>()
        fun add(id: Long) {
            if (id <= 0L || !seen.add(id)) return
            out += id
            // Up to six related ids follow each selected id, recursively; seen stops cycles and
            // can leave fewer than six.
            if (id in selected) related[id].orEmpty().take(6).forEach(::add)
        }
        base.forEach(::add)
        return out
    }
}
