/*
 * Merges per-genre artist lists into one de-duplicated browse list, filters it by genre, and
 * slices it into clamped pages. interleave builds a Merged whose genresOf map records every genre
 * each artist appeared under. filter reads that map, and page calls pageCount to clamp the
 * requested page. Every function is pure, and it is built from its arguments alone.
 */
package com.zalvator.game.ui

/**
 * Stateless helpers for browsing hype artists across several genres:
 * merging per-genre lists and paging the result.
 */
object HypeArtistMerge {

    /** Page size for paged browsing. */
    const val PAGE_SIZE = 30

    /** Max artists the user may select at once. */
    const val MAX_SELECTED = 24

    /** A merged, de-duplicated browse set plus its genre provenance. */
    data class Merged(
        /** De-duplicated artists in a stable combined order. */
        val artists: List<HypeArtistCatalog.Artist>,
        /** Artist id -> every ordered genre that contains it. */
        val genresOf: Map<Long, Set<String>>,
    )

    /**
     * Interleaves per-genre artist lists round-robin — #1 of each genre, then
     * #2, … — in the given genre [order], de-duplicating artists that appear
     * under several genres into one entry whose [Merged.genresOf] lists them
     * all. Walk order is fully deterministic given [byGenre] and [order].
     */
    fun interleave(
        byGenre: Map<String, List<HypeArtistCatalog.Artist>>,
        order: Collection<String>,
    ): Merged {
        /**
         * Genres in order that are missing or empty are dropped, so the !! lookups below always
         * find a non-empty list.
         */
        val genres = order.filter { byGenre[it].orEmpty().isNotEmpty() }
        val artists = ArrayList<HypeArtistCatalog.Artist>()
        val genresOf = HashMap<Long, MutableSet<String>>()
        val seen = HashSet<Long>()
        /**
         * The walk runs to the longest list's length, and shorter lists are skipped once they run
         * out. For example, A=[x,y] and B=[y,z] yield [x,y,z].
         */
        val depth = genres.maxOfOrNull { byGenre[it]!!.size } ?: 0
        for (rank in 0 until depth) {
            for (genre in genres) {
                val artist = byGenre[genre]!!.getOrNull(rank) ?: continue
                // The genre is recorded even for an artist already listed, so y ends up with
                // genres {B, A}, in walk order.
                genresOf.getOrPut(artist.id) { LinkedHashSet() }.add(genre)
                // Only an artist's first occurrence is kept, which fixes its position at its
                // earliest rank.
                if (seen.add(artist.id)) artists.add(artist)
            }
        }
        return Merged(artists, genresOf)
    }

    /** Narrows [merged] to artists carrying [genre]; null = all. */
    fun filter(merged: Merged, genre: String?): List<HypeArtistCatalog.Artist> {
        if (genre == null) return merged.artists
        return merged.artists.filter {
            // Artists with no recorded genre are excluded.
            merged.genresOf[it.id]?.contains(genre) ?: false
        }
    }

    /** Total page count for [total] items at [size] per page (at least 1). */
    fun pageCount(total: Int, size: Int = PAGE_SIZE): Int =
        if (total <= 0) 1 else (total + size - 1) / size

    /**
     * One page of a browse set: the slice plus the signals the pager UI needs.
     * [index] is the effective (clamped) page; [first]/[last] are the 1-based
     * positions of the first and last shown item for an "x-y of total" label
     * (both 0 when nothing matches). [count] is the total page count.
     */
    data class Page(
        val items: List<HypeArtistCatalog.Artist>,
        val index: Int,
        val count: Int,
        val first: Int,
        val last: Int,
        val total: Int,
    )

    /** Slices [index] (clamped into `[1, pageCount]`) from [list] at [size]/page. */
    fun page(list: List<HypeArtistCatalog.Artist>, index: Int, size: Int = PAGE_SIZE): Page {
        val count = pageCount(list.size, size)
        /**
         * With 61 items at 30 per page there are 3 pages, so a request for page 9 becomes page 3,
         * covering from 60 to 61.
         */
        val i = index.coerceIn(1, count)
        val from = (i - 1) * size
        val to = minOf(from + size, list.size)
        /**
         * An empty list still yields one page with an empty slice.
         */
        val slice = if (from < to) list.subList(from, to) else emptyList()
        return Page(
            items = slice,
            index = i,
            count = count,
            first = if (list.isEmpty()) 0 else from + 1,
            last = to,
            total = list.size,
        )
    }
}
