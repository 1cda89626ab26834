/*
 * Validates the URLs of a Discord OAuth account-linking flow, classifies the server's completion
 * reply and turns it into Portuguese, Spanish and English messages. authorization accepts an
 * authorize URL only when its query matches the expected parameters, and callback parses the
 * custom-scheme redirect that comes back. Both rely on the shared strict query parser. owns and
 * mayClear gate an in-memory Attempt by state, identifiers and deadline. After a valid callback,
 * completion classifies the server's answer, remainingReadMillis bounds the read timeout by the
 * attempt deadline, and completionExecutor supplies a single-worker pool for that request.
 */
package com.zalvator.game.ui

import java.net.URI
import java.net.URLDecoder
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

object HypeDiscordOAuthPolicy {
    const val CLIENT_ID = "000000000000000000"
    const val REDIRECT = "discord-000000000000000000:/authorize/callback"
    const val WEB_REDIRECT = "https://game.example/beta"
    const val COMPLETE = "https://game.example/api/discord/mobile/complete"
    /**
     * Upper bound applied by remainingReadMillis, so no single read waits longer than this even
     * when the deadline is further away.
     */
    const val READ_TIMEOUT_MS = 40000
    const val CONNECT_TIMEOUT_MS = 10000
    const val MAX_COMPLETION_BYTES = 4096

    /**
     * redirect and challenge are copied from the validated query, so callers need not parse the
     * URL again.
     */
    data class Authorization(val url: String, val state: String, val ttl: Int, val redirect: String, val challenge: String)
    /**
     * denied is true only for an error callback, which then has a null code and puts the
     * provider's error in providerError.
     */
    data class Callback(val state: String, val code: String?, val denied: Boolean, val providerError: String? = null)
    data class Attempt(val state: String, val service: Int, val token: Int, val deadline: Long)
    /**
     * PENDING means the server accepted the attempt, REJECTED means a recognised error code, and
     * UNCONFIRMED covers any reply that fits neither shape.
     */
    enum class CompletionOutcome { PENDING, REJECTED, UNCONFIRMED }
    data class Completion(val outcome: CompletionOutcome, val error: String? = null)
    data class CompletionMessage(val pt: String, val es: String, val en: String)

    // 43 base64url characters, used for both the OAuth state and the PKCE code challenge
    val STATE = Regex("[A-Za-z0-9_-]{43}")
    /**
     * These codes count as a rejection only with status 400. Any other string falls through to
     * UNCONFIRMED rather than being shown as a specific error.
     */
    private val completionErrors = setOf(
        "mobile_unavailable", "invalid_attempt", "rate_limited", "mobile_busy", "account_changed",
        "expired_attempt", "attempt_used", "already_linked", "oauth_rejected", "discord_unavailable",
        "guild_unavailable", "not_in_guild", "discord_already_linked"
    )

    /**
     * Every failed check returns null instead of throwing, and runCatching also maps a
     * URISyntaxException from a malformed URL to null.
     */
    fun authorization(url: String, state: String, ttl: Int): Authorization? = runCatching {
        val length = url.length
        if (length !in 1..4096 || !STATE.matches(state) || ttl !in 1..600) return null
        val uri = URI(url)
        /**
         * Comparing the raw authority rejects any port, user info or percent-encoded host, so only
         * the exact host string passes.
         */
        if (uri.scheme != "https" || uri.rawAuthority != "discord.com" ||
            uri.rawPath != "/oauth2/authorize" || uri.rawFragment != null) return null
        val params = query(uri.rawQuery) ?: return null
        /**
         * Unknown keys reject the URL, and prompt is the only optional key. A missing required key
         * gives null, which fails its comparison. Because query rejects duplicates, each check
         * sees a single value. For example, a state that matches STATE but differs from the state
         * argument still returns null.
         */
        if (!params.keys.all { it in setOf("client_id", "response_type", "redirect_uri", "scope", "state", "code_challenge", "code_challenge_method", "prompt") } ||
            params["client_id"] != CLIENT_ID ||
            params["response_type"] != "code" ||
            params["redirect_uri"] !in setOf(REDIRECT, WEB_REDIRECT) ||
            params["scope"] != "identify" ||
            params["state"] != state ||
            params["code_challenge_method"] != "S256" ||
            params["code_challenge"]?.let(STATE::matches) != true ||
            (params.containsKey("prompt") && params["prompt"] !in setOf("consent", "none"))) return null
        /**
         * getValue cannot throw here, since both keys were already required to be non-null.
         */
        Authorization(url, state, ttl, params.getValue("redirect_uri"), params.getValue("code_challenge"))
    }.getOrNull()

    /**
     * Only the scheme built from CLIENT_ID with no authority and the exact callback path is
     * accepted. state must match STATE even on error callbacks so the caller can still pair it
     * with an attempt.
     */
    fun callback(url: String): Callback? = runCatching {
        val length = url.length
        if (length !in 1..4096) return null
        val uri = URI(url)
        if (uri.scheme != "discord-$CLIENT_ID" || uri.rawAuthority != null ||
            uri.rawPath != "/authorize/callback" || uri.rawFragment != null) return null
        val params = query(uri.rawQuery) ?: return null
        if (!params.keys.all { it in setOf("state", "code", "error", "error_description", "iss") } ||
            (params.containsKey("iss") && params["iss"] != "https://discord.com")) return null
        val state = params["state"]?.takeIf(STATE::matches) ?: return null
        // An error callback must not also carry a code, and only these two error values are
        // recognised. error_description is tolerated here but not on success.
        if (params.containsKey("error")) {
            if (params.containsKey("code") || params["error"] !in setOf("access_denied", "authorization_failed")) return null
            return Callback(state, null, true, params["error"])
        }
        // Success needs a code of 1 to 2048 unreserved characters and no error_description.
        // Otherwise takeIf yields null and the elvis returns null from callback.
        Callback(state, params["code"]?.takeIf { it.matches(Regex("[A-Za-z0-9._~-]{1,2048}")) && !params.containsKey("error_description") } ?: return null, false)
    }.getOrNull()

    /**
     * A null attempt is never owned. The deadline is exclusive: with deadline 5000, now 4999
     * passes and now 5000 fails.
     */
    fun owns(attempt: Attempt?, state: String, service: Int, token: Int, now: Long): Boolean =
        attempt != null && attempt.state == state && attempt.service == service && attempt.token == token &&
            token > 0 && service in setOf(180, 190) && now < attempt.deadline

    /**
     * A null current never matches, so nothing is cleared when no attempt is stored or the
     * completed state is malformed.
     */
    fun mayClear(current: String?, completed: String): Boolean =
        completed.matches(STATE) && current == completed

    /**
     * The flags are compared by value, so only Boolean true or false pass, and a string "true"
     * does not. The status must pair with the error: 400 accepts any listed code, 429 only
     * rate_limited and 503 only mobile_unavailable. For example, 503 with rate_limited gives
     * UNCONFIRMED.
     */
    fun completion(status: Int, ok: Any?, pending: Any?, error: Any?): Completion =
        if (status == 200 && ok == true && pending == true && error == null) Completion(CompletionOutcome.PENDING)
        else if (ok == false && error is String && when (status) {
                400 -> error in completionErrors
                429 -> error == "rate_limited"
                503 -> error == "mobile_unavailable"
                else -> false
            }) Completion(CompletionOutcome.REJECTED, error)
        else Completion(CompletionOutcome.UNCONFIRMED)

    /**
     * With deadline 100000 and now 30000, the 70000 left is capped to 40000. With now 95000 it
     * returns 5000, and with now at or past the deadline it returns 0. The cap keeps the Long
     * inside Int before toInt.
     */
    fun remainingReadMillis(deadline: Long, now: Long): Int =
        if (now >= deadline) 0 else (deadline - now).coerceAtMost(READ_TIMEOUT_MS.toLong()).toInt()

    /**
     * PENDING and UNCONFIRMED are chosen by outcome alone, while REJECTED picks by error code. An
     * unknown or null error reuses the UNCONFIRMED text through the recursive call.
     */
    fun completionMessage(result: Completion): CompletionMessage = when {
        result.outcome == CompletionOutcome.PENDING -> CompletionMessage(
            "Autorização recebida. Confira a conta no jogo.",
            "Autorización recibida. Revisa la cuenta en el juego.",
            "Authorization received. Check the account in the game."
        )
        result.outcome == CompletionOutcome.UNCONFIRMED -> CompletionMessage(
            "Não foi possível confirmar o resultado agora. Atualize o vínculo no jogo antes de iniciar outra tentativa.",
            "No se pudo confirmar el resultado. Actualiza la vinculación en el juego antes de iniciar otro intento.",
            "The result could not be confirmed. Refresh the link status in the game before starting another attempt."
        )
        else -> when (result.error) {
            "guild_unavailable", "discord_unavailable" -> CompletionMessage(
                "O Discord está indisponível no momento. Aguarde e atualize o vínculo.",
                "Discord no está disponible en este momento. Espera y actualiza la vinculación.",
                "Discord is currently unavailable. Wait, then refresh the link status."
            )
            "not_in_guild" -> CompletionMessage(
                "Entre no servidor Discord do Hype e inicie uma nova tentativa.",
                "Únete al servidor de Discord de Hype e inicia un nuevo intento.",
                "Join the Hype Discord server, then start a new attempt."
            )
            "rate_limited" -> CompletionMessage(
                "Houve muitas tentativas. Aguarde alguns minutos e atualize o vínculo.",
                "Hubo demasiados intentos. Espera unos minutos y actualiza la vinculación.",
                "There were too many attempts. Wait a few minutes, then refresh the link status."
            )
            "mobile_busy" -> CompletionMessage(
                "Outra autorização está em andamento. Aguarde e atualize o vínculo.",
                "Hay otra autorización en curso. Espera y actualiza la vinculación.",
                "Another authorization is in progress. Wait, then refresh the link status."
            )
            "attempt_used" -> CompletionMessage(
                "Esta autorização já foi utilizada. Atualize o vínculo no jogo antes de tentar novamente.",
                "Esta autorización ya se utilizó. Actualiza la vinculación en el juego antes de intentarlo de nuevo.",
                "This authorization was already used. Refresh the link status in the game before trying again."
            )
            "expired_attempt" -> CompletionMessage(
                "Esta tentativa expirou. Inicie uma nova autorização pelo jogo.",
                "Este intento caducó. Inicia una nueva autorización desde el juego.",
                "This attempt expired. Start a new authorization from the game."
            )
            "account_changed" -> CompletionMessage(
                "A conta do jogo mudou. Abra o vínculo na conta correta e inicie novamente.",
                "La cuenta del juego cambió. Abre la vinculación en la cuenta correcta y vuelve a empezar.",
                "The game account changed. Open linking on the correct account and start again."
            )
            "mobile_unavailable" -> CompletionMessage(
                "A vinculação direta está temporariamente indisponível. Tente novamente mais tarde.",
                "La vinculación directa no está disponible temporalmente. Inténtalo más tarde.",
                "Direct linking is temporarily unavailable. Try again later."
            )
            "invalid_attempt" -> CompletionMessage(
                "Esta tentativa não é válida. Atualize o vínculo e inicie novamente pelo jogo.",
                "Este intento no es válido. Actualiza la vinculación y vuelve a iniciarlo desde el juego.",
                "This attempt is not valid. Refresh the link status and start again from the game."
            )
            "discord_already_linked" -> CompletionMessage(
                "Este Discord já está vinculado a outra conta. Use o Discord correto ou procure a equipe.",
                "Este Discord ya está vinculado a otra cuenta. Usa el Discord correcto o contacta al equipo.",
                "This Discord is already linked to another account. Use the correct Discord or contact staff."
            )
            "already_linked" -> CompletionMessage(
                "Sua conta já possui um vínculo. Atualize o status no jogo para conferir.",
                "Tu cuenta ya está vinculada. Actualiza el estado en el juego para comprobarlo.",
                "Your account is already linked. Refresh the status in the game to check it."
            )
            "oauth_rejected" -> CompletionMessage(
                "O Discord não aceitou esta autorização. Inicie uma nova tentativa pelo jogo.",
                "Discord no aceptó esta autorización. Inicia un nuevo intento desde el juego.",
                "Discord did not accept this authorization. Start a new attempt from the game."
            )
            else -> completionMessage(Completion(CompletionOutcome.UNCONFIRMED))
        }
    }

    /**
     * One thread and a queue of one means a third task, submitted while one runs and one waits, is
     * refused with RejectedExecutionException. The daemon thread does not keep the JVM alive. Each
     * call builds a new pool, so that limit only holds if one instance is reused.
     */
    fun completionExecutor(): ThreadPoolExecutor = ThreadPoolExecutor(
        1, 1, 0L, TimeUnit.MILLISECONDS, ArrayBlockingQueue(1),
        { task -> Thread(task, "HypeDiscordOAuth").apply { isDaemon = true } },
        ThreadPoolExecutor.AbortPolicy()
    )

    // Parses a raw query string; malformed pairs and duplicate keys reject the whole query
    private fun query(value: String?): Map<String, String>? = runCatching {
        // A null, empty or over-long query rejects the whole URL, so callers can never proceed
        // without parameters.
        if (value.isNullOrEmpty() || value.length > 4096) return null
        val result = mutableMapOf<String, String>()
        value.split('&').forEach { item ->
            val equal = item.indexOf('=')
            // Items with no '=' or an empty key reject the query, as does an empty item from "&&".
            // "a=" is allowed and gives an empty value.
            if (equal <= 0) return null
            // URLDecoder turns '+' into a space, and a bad percent escape throws, which
            // runCatching turns into null.
            val key = URLDecoder.decode(item.substring(0, equal), "UTF-8")
            val raw = URLDecoder.decode(item.substring(equal + 1), "UTF-8")
            // put returns the previous value, so a repeated key after decoding, such as
            // state=a&state=b, rejects the query.
            if (result.put(key, raw) != null) return null
        }
        result
    }.getOrNull()
}
