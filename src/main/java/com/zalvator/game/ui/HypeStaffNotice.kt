/*
 * Shows a staff message as a guide card that replaces any earlier card, hides other hints, and
 * closes on tap or after 20 seconds.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.view.ViewGroup
import org.json.JSONObject

/** Shows short staff messages as a dismissible guide card. */
object HypeStaffNotice {
    private var card: HypeGuideCard? = null

    @JvmStatic
    fun receive(activity: Activity, payload: String) {
        // Unparseable, blank or over-240-character messages are dropped silently.
        val message = runCatching { JSONObject(payload).optString("message") }
            .getOrNull()
            ?.trim()
            ?.takeIf { it.isNotEmpty() && it.length <= 240 }
            ?: return
        // Nothing is shown while a restart notice is up.
        if (activity.isFinishing || HypeRestartNotice.isShowing) return

        dismiss()
        HypeDiscord.dismissHint()
        HypePlayerGuide.hideForNotice()

        val guide = HypeGuideCard(
            activity,
            "Aviso da equipe",
            message,
            "hud/discord/guide-game-v161.png"
        )
        guide.action("Entendi") { dismiss() }
        guide.attach()
        card = guide
        guide.enter()
        // The timeout only dismisses if this card is still the current one, so a newer notice is
        // not cut short.
        guide.postDelayed({ if (card === guide) dismiss() }, 20_000)
    }

    @JvmStatic
    fun dismiss() {
        card?.let { guide ->
            guide.animate().cancel()
            (guide.parent as? ViewGroup)?.removeView(guide)
        }
        card = null
    }
}
