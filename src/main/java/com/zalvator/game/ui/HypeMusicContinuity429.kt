/*
 * Pure timing rules for keeping music playback aligned with a target position, with no Android
 * dependency. recent tests whether a timestamp falls in a 2.5 s window. Sync is a stateful
 * debouncer that the caller feeds on each tick with the time, the target and the measured
 * position, and it returns true only when a corrective seek is due. Each Sync instance keeps its
 * own streak and cooldown, and reset clears both.
 */
package com.zalvator.game.ui

/**
 * Contas de tempo para a continuidade da musica. So numeros, sem depender de Android.
 */
internal object HypeMusicContinuity429 {
    private const val WINDOW_MS = 2_500L

    private const val RETRY_MS = 3_000L
    private const val RETRY_COOLDOWN_MS = 15_000L

    /**
     * O evento em last aconteceu ha menos de 2,5 s? Last negativo ou tempo voltando contam
     * como nao.
     */
    fun recent(now: Long, last: Long): Boolean =
        last >= 0L && now >= last && now - last < WINDOW_MS

    /**
     * Decide quando vale corrigir a posicao com seek: so depois de 3 s seguidos com desvio de
     * 4 s ou mais no mesmo sentido, e no maximo um seek a cada 15 s.
     */
    internal class Sync {
        private var direction = 0
        private var since = -1L
        private var lastSeek = -1L

        fun reset() {
            since = -1L
            direction = 0
            lastSeek = -1L
        }

        fun shouldSeek(now: Long, target: Int, position: Int?, steady: Boolean): Boolean {
            // Sem posicao ou fora do estado estavel, nao conta desvio.
            val drift = if (position == null || !steady) 0L else target.toLong() - position
            // Sentido do desvio: 1 = posicao atras do alvo, -1 = na frente, 0 = dentro da margem.
            val next = when {
                drift >= 4_000L -> 1
                drift <= -4_000L -> -1
                else -> 0
            }
            // The streak restarts whenever the drift changes direction or the clock goes
            // backwards.
            if (direction != next || now < since) {
                direction = next
                since = now
            }
            // Example: drift +5000 first seen at 1000, so a call at 3500 returns false and one at
            // 4000 returns true.
            if (next == 0 || now - since < RETRY_MS) return false
            val last = lastSeek
            // The cooldown counts from the last seek. since was also reset, so after a seek a new
            // 3 s streak is needed.
            if (last >= 0L && now - last < RETRY_COOLDOWN_MS) return false
            lastSeek = now
            since = now
            return true
        }
    }
}
