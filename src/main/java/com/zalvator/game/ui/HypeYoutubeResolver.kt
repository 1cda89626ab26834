/*
 * Turns a YouTube video id into a playable stream address through the phone API's
 * music/resolve route (GET music/resolve?id=<id>[&avoid=<profile>] → {address, profile}). The
 * profile names the stream variant, so a retry can ask for another one. Addresses are kept per id
 * until invalidate() drops them after a playback error.
 */
package com.zalvator.game.ui

import android.net.Uri
import java.net.URLEncoder

object HypeYoutubeResolver {
    class Stream(val address: String, val profile: String?)

    private val cache = HashMap<String, Stream>()

    fun resolve(id: String, avoidProfile: String?, done: (Stream?, String?) -> Unit) {
        cache[id]?.takeIf { avoidProfile == null || it.profile != avoidProfile }?.let { done(it, null); return }
        val a = HypePhone.activity() ?: return done(null, "Abra o celular para tocar músicas.")
        val path = "music/resolve?id=" + URLEncoder.encode(id, "UTF-8") + (avoidProfile?.let { "&avoid=" + URLEncoder.encode(it, "UTF-8") } ?: "")
        HypePhoneApi.request(a, path) { res, err ->
            val address = res?.optString("address").orEmpty()
            if (res == null || !validAddress(address)) { done(null, err ?: "Música indisponível no momento."); return@request }
            val stream = Stream(address, res.optString("profile").ifEmpty { null })
            cache[id] = stream; done(stream, null)
        }
    }

    fun invalidate(id: String) { cache.remove(id) }

    /** Only https addresses of the video hosts, for a progressive file or an HLS manifest. */
    fun validAddress(address: String): Boolean {
        val uri = runCatching { Uri.parse(address) }.getOrNull() ?: return false
        val host = uri.host.orEmpty().lowercase()
        val path = uri.path.orEmpty()
        return uri.scheme == "https" && uri.userInfo == null && host.endsWith(".googlevideo.com") &&
            (path == "/videoplayback" || path.startsWith("/api/manifest/hls") || path.startsWith("/manifest/hls"))
    }
}
