/*
 * Searches the Audius public track API off the main thread and hands results back on the main
 * looper. A query is normalised, then either served from a five-minute LRU cache, joined to an
 * identical request already in flight, or sent on a single background executor, with at most three
 * distinct searches waiting at once. The response is size-capped, filtered to streamable and
 * openly available tracks, and turned into HypePhoneYt.Item entries whose ids carry an "au:"
 * prefix that streamAddress strips again. A failed request yields a null list with a message; a
 * successful one yields a list with a null message.
 */
package com.zalvator.game.ui

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.LruCache
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONObject

/** Catálogo de músicas via API pública do Audius, sem API key. */
internal object HypeMusicCatalog {
    private val ui = Handler(Looper.getMainLooper())
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Keyed by normalised query; each entry holds its fetch time from elapsedRealtime plus the
     * items, with at most 40 entries.
     */
    private val cache = LruCache<String, Pair<Long, List<HypePhoneYt.Item>>>(40)
    /**
     * Callbacks waiting on each in-flight query; search adds to it, and the block posted to the
     * main looper removes and calls them.
     */
    private val pending = HashMap<String, MutableList<(List<HypePhoneYt.Item>?, String?) -> Unit>>()
    /**
     * Track ids from the API that are not 1 to 16 ASCII letters or digits fail this pattern and
     * are dropped from results.
     */
    private val idPattern = Regex("^au:[A-Za-z0-9]{1,16}$")

    fun validId(id: String) = idPattern.matches(id)
    fun streamAddress(id: String): String {
        // Throws IllegalArgumentException for an id that does not match the pattern; substring(3)
        // drops the "au:" prefix.
        require(validId(id))
        return "https://api.audius.co/v1/tracks/${id.substring(3)}/stream?app_name=APP_NAME_PLACEHOLDER"
    }

    fun search(query: String, done: (List<HypePhoneYt.Item>?, String?) -> Unit) {
        val normalized = query.trim().lowercase(Locale.ROOT).take(120)
        // Queries shorter than 2 characters after trimming answer at once with an empty list and
        // no error.
        if (normalized.length < 2) return done(emptyList(), null)
        cache.get(normalized)?.takeIf { SystemClock.elapsedRealtime() - it.first < 300_000 }
            ?.let { return done(it.second, null) }
        // A duplicate query adds its callback to the running request instead of starting another
        // one.
        pending[normalized]?.let { it += done; return }
        // Example: with three distinct queries already in flight, a fourth fails at once with the
        // wait message.
        if (pending.size >= 3) return done(null, "Aguarde a busca anterior terminar")
        pending[normalized] = mutableListOf(done)
        io.execute {
            val result = runCatching {
                val connection = URL("https://api.audius.co/v1/tracks/search?query=" +
                    URLEncoder.encode(normalized, "UTF-8") + "&limit=24&app_name=APP_NAME_PLACEHOLDER")
                    .openConnection() as HttpURLConnection
                try {
                    connection.connectTimeout = 8000; connection.readTimeout = 10000
                    connection.instanceFollowRedirects = false
                    connection.setRequestProperty("Accept", "application/json")
                    // Fail closed: nunca consome/seleciona um corpo limitado de uma
                    // resposta HTTP não-200 disfarçada de catálogo válido.
                    if (connection.responseCode == 429)
                        throw IllegalStateException("Aguarde um pouco antes de buscar novamente")
                    if (connection.responseCode != 200)
                        throw IllegalStateException("Busca Audius indisponível")
                    // The loop stops once more than 1 MiB is buffered, so output overshoots by at
                    // most one 8 KiB read, and any body past the limit is rejected, not truncated.
                    val limit = 1_048_576
                    val bytes = connection.inputStream.use { input ->
                        val output = ByteArrayOutputStream(); val buffer = ByteArray(8192)
                        while (output.size() <= limit) {
                            val read = input.read(buffer); if (read < 0) break
                            output.write(buffer, 0, read)
                        }
                        output.toByteArray()
                    }
                    if (bytes.size > limit) throw IllegalStateException("Resposta do catálogo inválida")
                    val json = JSONObject(String(bytes, Charsets.UTF_8))
                    val tracks = json.optJSONArray("data")
                    buildList {
                        // A missing data array gives an empty list rather than an error.
                        for (i in 0 until (tracks?.length() ?: 0)) {
                            val track = tracks?.optJSONObject(i) ?: continue
                            val id = "au:${track.optString("id")}"
                            if (!validId(id) || !track.optBoolean("is_streamable") ||
                                !track.optBoolean("is_available") || track.optBoolean("is_stream_gated")) continue
                            val access = track.optJSONObject("access")
                            // When an access object is present, its stream flag must be true as
                            // well.
                            if (access != null && !access.optBoolean("stream")) continue
                            add(HypePhoneYt.Item(
                                id,
                                track.optString("title").take(120),
                                track.optJSONObject("user")?.optString("name").orEmpty().take(80),
                                "",
                            ))
                        }
                    }
                } finally { connection.disconnect() }
            }
            val error = result.exceptionOrNull()?.let {
                // Only IllegalStateException messages reach the caller; any other failure, such as
                // a network or JSON error, becomes a generic message.
                if (it is IllegalStateException) it.message else "Não foi possível consultar o Audius"
            }
            val items = result.getOrNull()
            ui.post {
                // Only successful lists are cached, and the timestamp is taken when the result
                // reaches the main thread.
                items?.let { cache.put(normalized, SystemClock.elapsedRealtime() to it) }
                pending.remove(normalized)?.forEach { it(items, error) }
            }
        }
    }
}
