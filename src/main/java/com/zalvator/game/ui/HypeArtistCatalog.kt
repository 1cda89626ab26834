/*
 * Artist directory for the music taste picker and the public playlists of the Spotify app. Artist
 * search, related artists and artists by genre come from the phone API
 * (state?kind=artists&q= | &related=<id> | &genre=<style>, each answering {items:[{id,name,picture}]});
 * the default grid is the built-in artist list of HypeMusicDiscovery. Every callback runs on the
 * main thread, as HypePhoneApi answers there.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.widget.ImageView
import java.net.URLEncoder
import org.json.JSONObject

object HypeArtistCatalog {
    data class Artist(val id: Long, val name: String, val picture: String)

    class PublicPlaylist(val title: String, val owner: String, val tracks: List<HypePhoneSpotify.Track>)

    /** Stable positive id for a built-in artist name, the same the services use. */
    private fun idOf(name: String): Long = (name.lowercase().hashCode().toLong() and 0x7fffffffL) + 1L

    private fun parse(res: JSONObject?): List<Artist> {
        val arr = res?.optJSONArray("items") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.filter { it.optLong("id") > 0L && it.optString("name").isNotBlank() }
            .map { Artist(it.optLong("id"), it.optString("name"), it.optString("picture")) }
    }

    private fun ask(query: String, done: (List<Artist>?, String?) -> Unit) {
        val a = HypePhone.activity() ?: return done(null, "Abra o celular para buscar artistas.")
        HypePhoneApi.request(a, "state?kind=artists&$query") { res, err -> if (res == null) done(null, err ?: "Busca indisponível.") else done(parse(res), null) }
    }

    fun search(query: String, done: (List<Artist>?, String?) -> Unit) {
        val q = query.trim()
        if (q.length < 2) { done(emptyList(), null); return }
        ask("q=" + URLEncoder.encode(q, "UTF-8")) { list, err -> done(list, err ?: if (list.isNullOrEmpty()) "Nenhum artista encontrado." else null) }
    }

    fun suggested(a: Activity): List<Artist> = HypeMusicDiscovery.artistNames().map { Artist(idOf(it), it, "") }

    fun related(artist: Artist, done: (List<Artist>, String?) -> Unit) =
        ask("related=${artist.id}") { list, err -> done(list.orEmpty(), err) }

    /** Loads each genre in turn, reporting progress per genre and all results at the end. */
    fun forGenres(genres: List<String>, progress: (String, List<Artist>, Int, Int) -> Unit, done: (Map<String, List<Artist>>) -> Unit) {
        val all = LinkedHashMap<String, List<Artist>>()
        fun next(index: Int) {
            if (index == genres.size) { done(all); return }
            val genre = genres[index]
            ask("genre=" + URLEncoder.encode(genre, "UTF-8")) { list, _ ->
                all[genre] = list.orEmpty(); progress(genre, list.orEmpty(), index + 1, genres.size); next(index + 1)
            }
        }
        next(0)
    }

    fun picture(image: ImageView, url: String) { if (url.startsWith("https://")) HypePhoneApi.image(image, url) }

    /** Public playlists published by players (GET state?kind=playlists → {items:[{title, owner, tracks[]}]}). */
    fun publicPlaylists(a: Activity, done: (List<PublicPlaylist>, String?) -> Unit) {
        HypePhoneApi.request(a, "state?kind=playlists") { res, err ->
            val arr = res?.optJSONArray("items")
            done((0 until (arr?.length() ?: 0)).mapNotNull { arr?.optJSONObject(it) }.map { o ->
                val t = o.optJSONArray("tracks")
                PublicPlaylist(o.optString("title"), o.optString("owner"), (0 until (t?.length() ?: 0)).mapNotNull { t?.optJSONObject(it) }.map(HypePhoneSpotify.Track::of))
            }, if (res == null) err ?: "Não foi possível carregar." else null)
        }
    }
}
