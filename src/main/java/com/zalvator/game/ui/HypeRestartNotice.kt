/*
 * Shows a guide card counting down to a server restart. receive sets the deadline from a JSON
 * seconds value, and tick refreshes the text once a second until the card closes itself.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.view.ViewGroup
import kotlin.jvm.JvmStatic
import org.json.JSONObject

/** Server restart countdown notice. */
object HypeRestartNotice {
    private const val PORTRAIT = "hud/discord/guide-game-v161.png"
    private var card: HypeGuideCard? = null
    private var endsAt = 0L
    private var ticking = false

    @JvmStatic val isShowing get() = card != null

    @JvmStatic fun receive(a: Activity, payload: String) {
        // Missing or unparsable seconds becomes -1 and is dropped along with anything above 600; 0
        // closes the notice.
        val seconds = runCatching { JSONObject(payload).optInt("seconds", -1) }.getOrDefault(-1)
        if (seconds !in 0..600) return
        if (seconds == 0) { dismiss(); return }
        HypeStaffNotice.dismiss()
        // Uses elapsedRealtime; a repeated notice moves the deadline that the tick loop reads and
        // starts the loop again if it had stopped.
        endsAt = android.os.SystemClock.elapsedRealtime() + seconds * 1000L
        // An attached card is updated in place instead of being rebuilt.
        card?.takeIf { it.isAttachedToWindow }?.let {
            it.setMessage(message(seconds))
            if (!ticking) tick(it)
            return
        }
        if (a.isFinishing) return
        HypeDiscord.dismissHint()
        HypePlayerGuide.hideForNotice()
        val next = HypeGuideCard(a, "Reinício do servidor", message(seconds), PORTRAIT)
        next.action("Entendi") { dismiss() }
        next.attach()
        card = next
        next.enter()
        tick(next)
    }

    private fun message(seconds: Int) = if (seconds > 0)
        "O servidor será reiniciado em $seconds ${if (seconds == 1) "segundo" else "segundos"}. " +
        "Seus dados são salvos antes do reinício."
    else "O servidor está reiniciando agora. Entre de novo em instantes."

    private fun tick(c: HypeGuideCard) {
        if (card !== c || !c.isAttachedToWindow) return
        // Rounds up, so 1.2 s left shows 2 and 1 ms left shows 1.
        val remaining = (((endsAt - android.os.SystemClock.elapsedRealtime()) + 999) / 1000)
            .toInt().coerceAtLeast(0)
        c.setMessage(message(remaining))
        // At zero the card shows the restarting text and closes itself 20 s later unless it was
        // replaced or the deadline moved.
        ticking = remaining > 0
        if (remaining > 0) c.postDelayed({ tick(c) }, 1_000L)
        else endsAt.let { due -> c.postDelayed({ if (card === c && endsAt == due) dismiss() }, 20_000L) }
    }

    @JvmStatic fun dismiss() {
        card?.let {
            it.animate().cancel()
            (it.parent as? ViewGroup)?.removeView(it)
        }
        card = null
    }
}
