/*
 * Accepts a result when its title and channel words cover enough of the wanted title and artist.
 */
package com.zalvator.game.ui

import java.text.Normalizer
import java.util.Locale

object HypeMusicTrackMatch169 {
    private val discard = setOf(
        "official", "video", "audio", "lyrics", "topic",
        "oficial", "feat", "ft", "mc", "dj",
    )

    /**
     * Lowercases, strips accents, splits on non-alphanumerics and drops one-letter and filler
     * words, so 'Canción Oficial' becomes {cancion}.
     */
    private fun words(value: String): Set<String> =
        Normalizer.normalize(value.lowercase(Locale.ROOT), Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")
            .split(Regex("[^a-z0-9]+"))
            .filter { it.length > 1 && it !in discard }
            .toSet()

    fun matches(title: String, artist: String, actualTitle: String, channel: String): Boolean {
        val wantedTitle = words(title)
        val wantedArtist = words(artist)
        if (wantedTitle.isEmpty() || wantedArtist.isEmpty()) return false
        val actual = words(actualTitle)
        val flawed = setOf("cover", "karaoke", "remix")
        // Cover, karaoke or remix results fail unless the wanted title has that word too.
        if (flawed.any { it in actual && it !in wantedTitle }) return false
        val context = actual + words(channel)
        val titleMatch = wantedTitle.count { it in actual }.toFloat() / wantedTitle.size
        val artistMatch = wantedArtist.count { it in context }.toFloat() / wantedArtist.size
        // The title needs three quarters of its wanted words, e.g. 3 of 4; the artist needs half,
        // found in the title or the channel.
        return titleMatch >= 0.75f && artistMatch >= 0.5f
    }
}
