/*
 * Maps weapon model ids to display names and thumbnail asset paths, and sorts model ids into skin
 * groups using fixed id ranges. The catalogue is a JSON array in the assets, read on the first
 * call to name() or image() and then cached for the rest of the process, whichever Activity later
 * calls. When a model has no catalogue entry, image() reshapes the caller's fallback icon path
 * instead.
 */
package com.zalvator.game.ui

import android.app.Activity

import org.json.JSONArray
import org.json.JSONObject

/** Catálogo visual das armas do inventário, lido do JSON nos assets. */
object HypeWeaponVisuals {
    private data class Variant(val name: String, val image: String)

    /**
     * Stays null until the first catalog() call; after that it is never rebuilt, even if the read
     * produced an empty map.
     */
    private var variants: Map<Int, Variant>? = null

    private val skinBases = setOf(
        4, 8, 22, 23, 24, 25, 28, 29, 30, 31, 32, 49, 50, 55, 56,
    )

    /**
     * Ids 28120 to 28127 can get catalogue entries but do not count as skins here.
     */
    fun isSkinModel(model: Int): Boolean = (model in 32158..32266) ||
        model in 28000..28042 || model in 28100..28112 ||
        model in 28128..28135 || model in 28920..28928 ||
        model in 28740..28760

    fun hasSkinsForWeapon(base: Int): Boolean = base in skinBases
    /**
     * A few ids inside the skin ranges are excluded, so 28033 is a skin but not selectable.
     */
    fun isSelectableSkin(model: Int): Boolean = isSkinModel(model) &&
        (model !in 28032..28035) && model != 28038 && model != 28042 && model != 28111

    fun name(activity: Activity?, model: Int): String? = activity?.let { catalog(it)[model]?.name }

    fun image(activity: Activity, model: Int, fallback: String?): String? {
        catalog(activity)[model]?.let { return it.image }
        // Miner and hud paths pass through; a bare icon name becomes an
        // `inventory/` path.
        return when {
            fallback == null -> null
            // For example, "miner/pick_2.png" is returned unchanged, "assets/hud/x.png" becomes
            // "hud/x.png" and "gun.png" becomes "inventory/gun.png".
            fallback.matches(Regex("miner/[a-z0-9_]+\\.png")) -> fallback
            fallback.startsWith("assets/hud/") -> fallback.removePrefix("assets/")
            fallback.startsWith("hud/") -> fallback
            else -> "inventory/$fallback"
        }
    }

    private fun catalog(activity: Activity): Map<Int, Variant> {
        variants?.let { return it }
        val out = HashMap<Int, Variant>()
        try {
            val raw = activity.assets.open("hype_thumbs/armas.json")
                .bufferedReader().use { it.readText() }
            val array = JSONArray(raw)
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                // A missing id reads as 0, which lies outside every accepted range, so that entry
                // is dropped.
                val id = item.optInt("id")
                val nm = item.optString("nm")
                // Only letters, digits and underscores are allowed in nm because it is placed
                // straight into the asset path below. A repeated id overwrites the earlier entry.
                if ((id in 28000..28042 || id in 28100..28112 || id in 28120..28135 ||
                        id in 28920..28928 ||
                        id in 28740..28760 || id in 32158..32266) &&
                    nm.matches(Regex("[a-zA-Z0-9_]+"))) {
                    out[id] = Variant(
                        name = item.optString("name"),
                        image = "hype_thumbs/armas/$nm.webp",
                    )
                }
            }
        } catch (_: Exception) {
            // Missing or broken catalogue data leaves whatever was read so far;
            // callers fall back to the local icon.
        }
        // Cached even when parsing stopped partway, so entries after the failure point never
        // appear.
        variants = out
        return out
    }
}
