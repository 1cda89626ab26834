/*
 * Wraps the phone feature's network access: JSON requests and media uploads to one API base, and
 * photo loading from a single allowed host. request runs on a three-thread pool, turns the status
 * and server message into a user-facing error string, and always answers on the main thread. image
 * checks a memory cache, then a size-capped disk cache, then the network, on a two-thread priority
 * pool. Results reach the caller only if the Activity, account or view tag still match the
 * request.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.LruCache
import android.widget.ImageView
import com.zalvator.launcher.api.HypeMulticharsSession
import com.zalvator.launcher.auth.HypeGoogleAuth
import com.zalvator.launcher.util.logging.Log
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

internal object HypePhoneApi {
    private const val BASE = "https://api.example/api/phone/"
    @Volatile private var fixture: LocalFixture? = null
    /**
     * Elapsed-realtime deadline before which music/resolve requests fail at once without touching
     * the network; set from 429/503 replies.
     */
    @Volatile private var musicRetryAt = 0L
    private val worker = Executors.newFixedThreadPool(3)
    private val photoSequence = AtomicLong()
    /**
     * Two fixed threads fed by a priority queue, so PhotoTask ordering decides which queued image
     * loads first.
     */
    private val imageWorker = ThreadPoolExecutor(2, 2, 0L, TimeUnit.MILLISECONDS, PriorityBlockingQueue())
    /**
     * Capacity is counted in bytes through allocationByteCount, so up to 8 MiB of decoded bitmaps
     * are kept in memory.
     */
    private val imageCache = object : LruCache<String, Bitmap>(8 * 1024 * 1024) { override fun sizeOf(key: String, value: Bitmap) = value.allocationByteCount }
    private val ui = Handler(Looper.getMainLooper())

    fun installLocalFixture(value: LocalFixture) {
        error("Local tests only")
    }
    /**
     * A photo takes precedence over body, and either one makes the call a POST. Every outcome goes
     * through finish on the main thread, including airplane mode, the music pause and errors
     * thrown inside the worker.
     */
    fun request(a: Activity, path: String, body: JSONObject? = null, photo: File? = null, mime: String = "image/jpeg", done: (JSONObject?, String?) -> Unit) {
        // Exceptions from the caller's callback are logged rather than propagated. The "call" path
        // skips the HypePhoneLoading.done step.
        val finish: (JSONObject?, String?) -> Unit = { out, err -> if (path != "call") HypePhoneLoading.done(""); runCatching { done(out, err) }.onFailure { Log.w("HypePhone", "callback ${path} falhou", it) } }
        if (HypePhoneSettings.airplane()) { ui.post { finish(null, "Sem conexão: modo avião ativado.") }; return }
        if (path.startsWith("music/resolve?") && SystemClock.elapsedRealtime() < musicRetryAt) { ui.post { finish(null, "O serviço de música está em pausa. Aguarde antes de tentar novamente.") }; return }
        // The account id and application context are captured now; the account is compared again
        // when the result is posted.
        val ownerAtRequest = HypePhone.accountId; val owner = a.applicationContext; worker.execute {
            var out: JSONObject? = null; var err: String? = null
            try {
                val token = HypeGoogleAuth.getFreshIdToken(owner)
                require(token.isNotBlank()) { "Entre novamente na sua conta para sincronizar." }
                val connection = URL(BASE + path).openConnection() as HttpURLConnection
                try {
                    // Redirects are not followed. A photo upload gets a 60 s read timeout instead
                    // of 35 s, and the character header is sent only when the UUID is non-empty.
                    connection.apply { connectTimeout = 10000; readTimeout = if (photo == null) 35000 else 60000; instanceFollowRedirects = false; setRequestProperty("X-Google-Id-Token", token); HypeMulticharsSession.characterUuid().takeIf(String::isNotEmpty)?.let { setRequestProperty("X-Character-UUID", it) } }
                    if (body != null || photo != null) {
                        val out = photo?.readBytes() ?: body.toString().toByteArray(Charsets.UTF_8)
                        // The limit depends on mime: jpeg 4 MiB, audio/mp4 2, video/mp4 8,
                        // anything else 4. A JSON body uses the default jpeg mime, so it gets the
                        // 4 MiB limit. The failed require becomes the error text through the
                        // IllegalArgumentException catch.
                        require(out.size <= when (mime) { "image/jpeg" -> 4; "audio/mp4" -> 2; "video/mp4" -> 8; else -> 4 } * 1024 * 1024) { if (mime == "image/jpeg") "Foto muito grande." else "Arquivo muito grande." }
                        connection.requestMethod = "POST"; connection.doOutput = true; connection.setFixedLengthStreamingMode(out.size); connection.setRequestProperty("Content-Type", photo?.let { mime } ?: "application/json; charset=utf-8"); connection.outputStream.use { it.write(out) }
                    }
                    val code = connection.responseCode
                    // Retry-After is read as seconds and clamped to 1..900; a missing or
                    // non-numeric header gives 5. For example, "120" pauses music requests for
                    // 120000 ms, and maxOf never shortens an existing pause.
                    if (path.startsWith("music/resolve?") && (code == 429 || code == 503)) musicRetryAt = maxOf(musicRetryAt, SystemClock.elapsedRealtime() + (connection.getHeaderField("Retry-After")?.toLongOrNull()?.coerceIn(1L, 900L) ?: 5L) * 1000L)
                    // The body is read from the error stream on non-2xx codes. Reading stops with
                    // an exception once it passes 500 KiB, and a null stream gives an empty array.
                    val data = (if (code in 200..299) connection.inputStream else connection.errorStream)?.use { input -> ByteArrayOutputStream().also { output -> val b = ByteArray(8192); while (true) { val n = input.read(b); if (n < 0) break; output.write(b, 0, n); require(output.size() <= 500 * 1024) } }.toByteArray() } ?: ByteArray(0)
                    val response = runCatching { JSONObject(String(data, Charsets.UTF_8)) }.getOrNull()
                    // Only sanitised parts go to the log: the route up to 40 chars, kind only when
                    // it matches [A-Za-z0-9_], and the message only as a 1..64 char token. For
                    // example, "feed?kind=a b" logs an empty kind.
                    if (code !in 200..299) { val route = path.substringBefore('?').take(40); val kind = path.substringAfter("kind=", "").substringBefore('&').take(32).takeIf { it.matches(Regex("[A-Za-z0-9_]*")) } ?: ""; val reason = response?.optString("message").orEmpty().takeIf { it.matches(Regex("[A-Za-z0-9_]{1,64}")) }; Log.w("HypePhone", "HTTP $code route=$route kind=$kind reason=${reason ?: "unclassified"}") }
                    if (code in 200..299 && response != null) out = response else {
                        // The branches are tried in order, so the 401/403, 415, 400 and 429 status
                        // branches win over any message branch listed after them. For example, a
                        // 400 carrying "PhoneBusy" gets the generic "check the data" text.
                        val message = response?.optString("message"); err = when { message == "ContactBlocked" -> "Não é possível entrar em contato com esta pessoa."; message == "InstaAccountRequired" -> "Crie sua conta do Instagram primeiro."; message == "UsernameTaken" -> "Esse nome de usuário já está em uso."; message == "InvalidUsername" -> "Nome de usuário: 3 a 24 letras minúsculas, números, ponto ou _."; message == "PhotoNotOwned" -> "Esta mídia não pertence à sua conta."; message in setOf("PostNotOwned", "HighlightNotOwned", "AdNotOwned", "StoryNotOwned") -> "Este item não está disponível para alteração pela sua conta."; message == "InstaAccountNotFound" -> "Este perfil do Instagram não foi encontrado."; message == "PostMissing" -> "Esta publicação não está mais disponível."; message == "CallEnded" -> "A ligação já foi encerrada."; message == "IncomingCallRequired" -> "Atenda a ligação antes de continuar."; message in setOf("RtcNotConfigured", "RtcUnavailable") -> "O serviço de áudio e vídeo está indisponível no momento."; code == 401 || code == 403 -> "Entre na sua conta do Lumen para continuar."; message == "CallFull" -> "A ligação já tem 4 pessoas."; message in setOf("MusicProviderBlocked", "MusicCooldown") -> "O serviço de música está temporariamente bloqueado. Aguarde antes de tentar novamente."; message == "MusicBusy" -> "O serviço de música está ocupado. Tente novamente em instantes."; message == "MusicNotConfigured" -> "Busca de músicas ainda não configurada no servidor."; message == "MusicQuota" -> "Limite de buscas de hoje atingido. Termos já buscados continuam funcionando."; message == "PhotosNotConfigured" -> "Envio de fotos ainda não configurado no servidor. Sua foto continua salva aqui."; message == "VoicemailFull" -> "A caixa de recados dessa pessoa está cheia."; message == "VoicemailNotAllowed" -> "O recado só pode ser deixado logo depois de uma ligação não atendida."; code == 415 -> "Esse tipo de arquivo ainda não é aceito pelo servidor."; code == 400 -> "Confira os dados e tente novamente."; code == 429 -> "Aguarde um momento antes de tentar novamente."; message == "PhoneBusy" -> "Esse número está ocupado."; message == "CallCooldown" -> "Aguarde um minuto antes de ligar de novo para esse número."; message == "HostOnly" -> "Só quem iniciou a ligação pode adicionar pessoas."; message == "PhoneOffline" -> "Esse número está fora de área."; else -> "Serviço indisponível. Tente novamente; seus dados locais estão salvos." }
                    }
                } finally { connection.disconnect() }
            } catch (error: Exception) { err = if (error is IllegalArgumentException) error.message else "Sem conexão com o serviço. Tente novamente." }
            // A result is dropped in favour of a session message when the account changed (except
            // for "call") or the Activity is finishing or destroyed.
            ui.post { if ((ownerAtRequest != HypePhone.accountId && path != "call") || a.isFinishing || a.isDestroyed) runCatching { finish(null, "Sessão alterada. Abra o app de novo.") } else finish(out, err) }
        }
    }

    /**
     * done receives true only when a bitmap was set on the view.
     */
    fun image(view: ImageView, url: String, priority: Boolean = false, done: ((Boolean) -> Unit)? = null) {
        // The view tag marks the latest URL requested for this view. The cache key includes the
        // decode target, so each target size is cached separately.
        view.tag = url; val target = HypePhone.sw.coerceIn(200, 1080); val key = "$url|$target"
        imageCache.get(key)?.let { view.setImageBitmap(it); done?.invoke(true); return }
        val cacheDirectory = File(view.context.cacheDir, "phone-photos")
        // Priority requests use 0 and sort first; equal priorities run in submission order by
        // sequence.
        imageWorker.execute(PhotoTask(if (priority) 0 else 1, photoSequence.incrementAndGet()) {
            val bitmap = runCatching {
                val uri = URI(url)
                // Only https URLs on one fixed host without user info are fetched. Anything else
                // fails, is logged, and reports false.
                require(uri.scheme == "https" && uri.host == "r2.fivemanage.com" && uri.userInfo == null) { "PhotoHostRejected" }
                // The disk file name is the hex SHA-256 of the full URL.
                val digest = MessageDigest.getInstance("SHA-256").digest(url.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
                cacheDirectory.mkdirs(); val cached = File(cacheDirectory, digest)
                // A disk hit of 1 byte to 4 MiB that decodes is touched so its mtime reflects
                // recent use for eviction. One that fails to decode is deleted and fetched again.
                if (cached.isFile && cached.length() in 1..4_194_304) { val stored = runCatching { decode(target, cached.readBytes()) }.getOrNull(); if (stored != null) { cached.setLastModified(System.currentTimeMillis()); return@runCatching stored }; cached.delete() }
                val connection = URL(url).openConnection() as HttpURLConnection
                try { connection.apply { connectTimeout = 8000; readTimeout = 15000; instanceFollowRedirects = false }; val code = connection.responseCode; require(code == HttpURLConnection.HTTP_OK) { "PhotoHttp$code" }
                    val data = connection.inputStream.use { input -> ByteArrayOutputStream().also { output -> val buffer = ByteArray(8192); while (true) { val n = input.read(buffer); if (n < 0) break; output.write(buffer, 0, n); require(output.size() <= 4_194_304) } }.toByteArray() }
                    val decoded = decode(target, data) ?: error("PhotoDecodeFailed")
                    // Bytes go to a temp file and are renamed into place, so a partly written file
                    // never appears under the final name. The oldest files by mtime are then
                    // deleted until the folder is at most 32 MiB, and failures here are ignored.
                    runCatching { val temporary = File.createTempFile("photo-", ".tmp", cacheDirectory); try { temporary.writeBytes(data); if (!temporary.renameTo(cached)) temporary.delete() } finally { temporary.delete() }; val files = cacheDirectory.listFiles()?.sortedBy { it.lastModified() }.orEmpty(); var total = files.sumOf { it.length() }; for (file in files) { if (total <= 32 * 1024 * 1024) break; val size = file.length(); if (file.delete()) total -= size } }
                    decoded } finally { connection.disconnect() }
            }.onFailure { Log.w("HypePhone", "Photo failed: ${it.javaClass.simpleName}") }.getOrNull()
            // A recycled view whose tag now holds another URL is left untouched, though the bitmap
            // still enters the memory cache.
            bitmap?.let { imageCache.put(key, it) }; ui.post { if (view.tag == url) { view.setImageBitmap(bitmap); done?.invoke(bitmap != null) } }
        })
    }

    /**
     * A first pass reads only the bounds. Images over 4096 px on a side, or unreadable ones, fail
     * the require.
     */
    private fun decode(target: Int, data: ByteArray): Bitmap? {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(data, 0, data.size, options)
        require(options.outWidth in 1..4096 && options.outHeight in 1..4096)
        options.inJustDecodeBounds = false; options.inSampleSize = 1
        // The sample size doubles while the longest side divided by it exceeds twice the target.
        // For example, 4000 px with target 1080 (limit 2160) stops at 2, giving about 2000 px.
        while (maxOf(options.outWidth, options.outHeight) / options.inSampleSize > target * 2) options.inSampleSize *= 2
        return BitmapFactory.decodeByteArray(data, 0, data.size, options)
    }

    interface LocalFixture { fun request(path: String, body: JSONObject?, photo: File?): JSONObject; fun imagePath(url: String): String }
    /**
     * Implementations must provide requestAsync; the inherited synchronous request always throws.
     */
    interface AsyncLocalFixture : LocalFixture { override fun request(path: String, body: JSONObject?, photo: File?): JSONObject = error("Async fixture requires requestAsync"); fun requestAsync(path: String, body: JSONObject?, photo: File?, done: (JSONObject?, String?) -> Unit) }
    /**
     * Lower priority values run first, and ties are broken by the ascending sequence number.
     */
    private class PhotoTask(val priority: Int, val sequence: Long, val action: () -> Unit) : Runnable, Comparable<PhotoTask> { override fun run() = action(); override fun compareTo(other: PhotoTask) = if (priority != other.priority) priority.compareTo(other.priority) else sequence.compareTo(other.sequence) }
}
