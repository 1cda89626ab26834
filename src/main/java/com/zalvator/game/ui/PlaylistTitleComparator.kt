/*
 * Orders public playlists alphabetically by title, comparing lowercased copies so letter case does
 * not affect order.
 */
package com.zalvator.game.ui

import java.util.Comparator

internal class PlaylistTitleComparator : Comparator<HypeArtistCatalog.PublicPlaylist> {
    override fun compare(a: HypeArtistCatalog.PublicPlaylist, b: HypeArtistCatalog.PublicPlaylist) =
        compareValues(a.title.lowercase(), b.title.lowercase())
}
