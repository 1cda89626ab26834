/*
 * Hands out doubling retry delays for rate-limit (429) responses per song, restarting the count
 * when the song changes, the clock runs backward or a minute has passed.
 */
package com.zalvator.game.ui

/**
 * Backoff para 429 por cancion.
 */
class HypeMusicRetry429 {
    private var song = ""
    private var window = -1L
    private var attempts = 0

    fun reset(id: String, now: Long) {
        song = id
        window = now
        attempts = 0
    }

    /**
     * Devuelve el siguiente delay (1s, 2s, 4s). Tras tres reintentos para la
     * misma cancion en una ventana de un minuto devuelve null.
     */
    fun nextDelay(id: String, now: Long): Long? {
        if (id != song || window < 0L || now < window || now - window >= 60_000L) {
            reset(id, now)
        }
        if (attempts >= 3) return null
        // Attempts 0, 1 and 2 yield 1000, 2000 and 4000 ms; the fourth call in the same window
        // returns null.
        val delay = 1_000L shl attempts
        attempts++
        return delay
    }

    fun newWindowDue(now: Long): Boolean = window >= 0L && now >= window && now - window >= 60_000L
}
