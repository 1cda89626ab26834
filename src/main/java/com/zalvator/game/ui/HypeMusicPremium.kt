/*
 * Holds the premium music state pushed by the server, sends status and purchase requests through
 * PhoneBridge, and limits free users to three starts in any rolling hour. onPush overwrites every
 * field and then notifies onChange. Free start times are stored per account in shared preferences
 * as a comma-separated list; allowStart appends to it and freeLeft reads it.
 */
package com.zalvator.game.ui

import android.app.Activity
import org.json.JSONObject

/**
 * Estado do premium de música recebido do servidor, pedidos de estado e de compra pelo telefone,
 * e o limite de músicas grátis por hora.
 */
object HypeMusicPremium {
    var premium = false; private set
    var viaVip = false; private set
    var until = 0L; private set
    var price = 3999; private set
    var listPrice = 0; private set
    var loaded = false; private set
    var onChange: (() -> Unit)? = null
    const val FREE_PER_HOUR = 3

    /**
     * Any exception from the bridge is swallowed, so callers get no failure signal.
     */
    fun request() { runCatching { PhoneBridge.phoneAction(0, 20, 0, "", "") } }
    fun buy() { runCatching { PhoneBridge.phoneAction(0, 21, 0, "", "") } }

    fun onPush(p: JSONObject) {
        premium = p.optBoolean("premium")
        viaVip = p.optBoolean("viaVip")
        until = p.optLong("until")
        // Missing keys fall back to 3999 and 0, and missing booleans read as false.
        price = p.optInt("price", 3999)
        listPrice = p.optInt("listPrice", 0)
        loaded = true
        // Sem premium, aplica já o limite de saída do modo grátis.
        if (!premium) runCatching { HypePhoneSpotify.enforceFreeOutput() }
        onChange?.invoke()
    }

    private fun prefs(activity: Activity) =
        activity.getSharedPreferences("hype_phone_${HypePhone.accountId}", Activity.MODE_PRIVATE)

    private fun starts(activity: Activity): MutableList<Long> {
        // Only start times from the last hour count; entries that do not parse as numbers are
        // skipped.
        val h = System.currentTimeMillis() - 3_600_000L
        return prefs(activity).getString("music_free_starts", "").orEmpty()
            .split(',').mapNotNull { it.toLongOrNull() }.filter { it > h }.toMutableList()
    }

    fun freeLeft(a: Activity): Int =
        if (premium) Int.MAX_VALUE else (FREE_PER_HOUR - starts(a).size).coerceAtLeast(0)

    fun allowStart(a: Activity): Boolean {
        if (premium) return true
        val s = starts(a)
        // Example: starts at minutes 0, 20 and 40 refuse a fourth at minute 50, and one is allowed
        // again after minute 60.
        if (s.size >= FREE_PER_HOUR) return false
        s.add(System.currentTimeMillis())
        // Only the pruned list is written back, so old times never pile up; apply saves
        // asynchronously.
        prefs(a).edit().putString("music_free_starts", s.joinToString(",")).apply()
        return true
    }
}
