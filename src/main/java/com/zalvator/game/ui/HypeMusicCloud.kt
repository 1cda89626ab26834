/*
 * Decides whether a track's audio is already at a cloud address built from its id, and asks the
 * service to fetch tracks it lacks. url maps each accepted id form to a path. lookup first answers
 * from the `known` cache, merges callers for the same id in `pending`, then runs a HEAD on the
 * `lookups` pool and posts the result back through `main`, where the cache is updated and every
 * waiting caller is answered. want sends at most one authenticated POST per id on the single
 * `uploads` thread through open and request, and only logs the status. The three collections are
 * touched only on the main thread, which the check calls enforce, so they need no lock.
 */
package com.zalvator.game.ui

import com.zalvator.launcher.util.HypeDeviceAccess

/**
 * Confere se a nuvem ja tem o audio de um item e pede para ela buscar o que ainda falta.
 *
 * As conferencias rodam fora da thread principal; o resultado volta por callback sempre na
 * thread principal.
 */
internal object HypeMusicCloud {

    private const val BASE = "https://music-cloud.example/v1/"

    /** O unico host para onde esta classe abre conexao. */
    private const val HOST = "music-cloud.example"
    /**
     * Every cache update and callback is posted here, so the maps are only ever changed on the
     * main thread.
     */
    private val main = android.os.Handler(android.os.Looper.getMainLooper())
    /**
     * Two threads, so at most two HEAD checks run at once and the rest wait in the queue.
     */
    private val lookups: java.util.concurrent.ExecutorService = java.util.concurrent.Executors.newFixedThreadPool(2)
    /**
     * A single thread sends fetch requests one at a time, in the order they were submitted.
     */
    private val uploads: java.util.concurrent.ExecutorService = java.util.concurrent.Executors.newSingleThreadExecutor()

    /** id -> elapsedRealtime ate quando o "nao tem" vale (ou 0 = na nuvem). Limitado a 400 itens. */
    private val known = HashMap<String, Long>()

    /** Resultados chegando: id -> quem estava esperando. Evita duas checagens para o mesmo item. */
    private val pending = HashMap<String, MutableList<(String?) -> Unit>>()

    /** Ja pedimos para o servico buscar esse item. Garante um pedido por id na execucao inteira. */
    private val requested = HashSet<String>()

    /**
     * Matches exactly 11 characters taken from letters, digits, underscore and hyphen, and must
     * cover the whole string.
     */
    private val ytId = Regex("[A-Za-z0-9_-]{11}")

    /** Endereco do audio na nuvem para esse id, ou null se o id nao e reconhecido. */
    fun url(id: String): String? = when {
        // Catalog ids are tested first and win over the 11-character form; their first three
        // characters are dropped from the path.
        HypeMusicCatalog.validId(id) -> "${BASE}au/${id.substring(3)}.mp3"
        ytId.matches(id) -> "${BASE}yt/$id.m4a"
        else -> null
    }

    /** E um endereco que a gente reconhece como nossa nuvem para esse id? */
    fun isCloud(address: String, id: String): Boolean =
        address.isNotEmpty() && address == url(id)

    /**
     * Confere se o item ja esta na nuvem. So HEAD, sem codigo de acesso. O callback volta com o
     * endereco da nuvem se sim e null se nao, sempre na thread principal.
     */
    fun lookup(id: String, done: (String?) -> Unit) {
        check(android.os.Looper.myLooper() == android.os.Looper.getMainLooper())
        // An id neither form accepts is answered with null right away, and nothing is cached for
        // it.
        val address = url(id) ?: return done(null)
        val now = android.os.SystemClock.elapsedRealtime()
        // 0 means found, with no expiry; a time still in the future is a recent miss, answered
        // with null; an expired miss falls through to a new check. Example: a miss stored at 10000
        // holds until 18000, so a lookup at 15000 gets null and one at 19000 checks again.
        known[id]?.let { when {
            it == 0L -> return done(address)
            it > now -> return done(null)
        } }
        // A check for this id is already running, so this callback just waits for that result.
        pending[id]?.let { it.add(done); return }
        pending[id] = mutableListOf(done)

        lookups.execute {
            var found: Boolean? = null
            val started = android.os.SystemClock.elapsedRealtime()
            try {
                val connection = (java.net.URL(address).openConnection() as java.net.HttpURLConnection)
                try {
                    connection.requestMethod = "HEAD"
                    connection.connectTimeout = 2500
                    connection.readTimeout = 2500
                    // Redirects are not followed, so a 3xx answer counts as indeterminate rather
                    // than found.
                    connection.instanceFollowRedirects = false
                    connection.useCaches = false
                    // Only 200 and 404 are conclusive; any other status, like any exception,
                    // leaves found null.
                    found = when (connection.responseCode) { 200 -> true; 404 -> false; else -> null }
                } finally {
                    connection.disconnect()
                }
            } catch (_: Exception) { /* Rede ruim: o resultado fica indeterminado. */ }
            main.post {
                val cached = found == true
                when (found) {
                    true -> known[id] = 0L                                    // 0 = esta na nuvem, sem prazo
                    // The 8 s miss window starts when the result is applied, not when the check
                    // began.
                    false -> known[id] = android.os.SystemClock.elapsedRealtime() + 8_000L
                    null -> known.remove(id)                                 // indeterminado nao ocupa espaco
                }
                // Over 400 entries, one miss entry is evicted, the first in HashMap iteration
                // order rather than the oldest; found entries are never evicted.
                if (known.size > 400) known.keys.firstOrNull { known[it] != 0L }?.let { known.remove(it) }
                android.util.Log.i("HypeMusicCloud",
                    "cloud=${if (cached) "hit" else if (found == false) "miss" else "unreachable"} elapsed_ms=${android.os.SystemClock.elapsedRealtime() - started}")
                // The entry is removed before the callbacks run, so the next lookup for this id
                // uses the cache or starts a new check. Every waiting caller gets the same answer.
                pending.remove(id)?.forEach { it(if (cached) address else null) }
            }
        }
    }

    /**
     * Pede pro servico buscar o item (POST autenticado com a sessao do aparelho). So um pedido por
     * id, no maximo 300 ids; a resposta so vai para o log.
     */
    fun want(context: android.content.Context, id: String) {
        check(android.os.Looper.myLooper() == android.os.Looper.getMainLooper())
        // Skips ids already found, ids url rejects and ids already requested. add records the id
        // before the size test, so once the set passes 300 entries new ids are still recorded but
        // nothing is sent.
        if (known[id] == 0L || url(id) == null || !requested.add(id) || requested.size > 300) return
        // The application context is captured so the background task does not hold on to the
        // caller's context.
        val app = context.applicationContext
        uploads.execute {
            // Any failure, including a missing session or a failed host check, is logged as error_
            // plus the exception class name; otherwise the http_ status string from request.
            val result = runCatching { request(app, id) }.let { outcome ->
                outcome.exceptionOrNull()?.let { "error_${it.javaClass.simpleName}" } ?: outcome.getOrThrow()
            }
            android.util.Log.i("HypeMusicCloud", "cloud=want result=$result")
        }
    }

    /**
     * The token must be a fixed prefix followed by 64 lowercase hex digits; anything else throws,
     * and want logs that as an error.
     */
    private fun session(context: android.content.Context): String =
        HypeDeviceAccess.ensure(context).takeIf { it.matches(Regex("hds1\\.[a-f0-9]{64}")) }
            ?: throw IllegalStateException("sem sessao")

    /**
     * Abre uma conexao para a nuvem. Confere que o endereco e HTTPS e do host certo, e nao segue
     * redirecionamento.
     */
    private fun open(address: String): java.net.HttpURLConnection {
        val url = java.net.URL(address)
        // A non-HTTPS address or any other host throws IllegalStateException before a connection
        // is opened.
        check(url.protocol == "https" && url.host == HOST)
        return (url.openConnection() as java.net.HttpURLConnection).apply {
            instanceFollowRedirects = false
            useCaches = false
            connectTimeout = 10_000
            readTimeout = 30_000
        }
    }

    /** POST autenticado pedindo o item. Devolve "http_" com o status da resposta. */
    private fun request(context: android.content.Context, catalogId: String): String {
        // Uses the same two id forms as url. Because want already filtered ids through url, every
        // non-catalog id that reaches here is the 11-character form.
        val route = if (HypeMusicCatalog.validId(catalogId)) {
            "want/au/" + catalogId.substring(3)
        } else {
            "want/yt/$catalogId"
        }
        val connection = open(BASE + route)
        return try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            // A zero fixed length sends an empty body. Closing the output stream finishes the body
            // before responseCode is read.
            connection.setFixedLengthStreamingMode(0)
            // The session is read after the connection exists; if it throws, the finally block
            // still disconnects.
            connection.setRequestProperty("X-Hype-Device-Session", session(context))
            connection.outputStream.close()
            "http_${connection.responseCode}"
        } finally {
            connection.disconnect()
        }
    }
}
