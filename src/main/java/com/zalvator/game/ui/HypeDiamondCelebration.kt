/*
 * Accepts "1|coins|nonce" payloads, drops malformed or repeated ones, and shows a full-screen
 * DiamondCelebrationView with sound over the window's decor view. While a view is attached, new
 * celebrations add coins to it instead of stacking another. gone clears the reference only for the
 * view it receives, so a stale callback cannot forget a newer view.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.os.SystemClock
import android.view.ViewGroup
import kotlin.jvm.JvmStatic

/** NUI da celebracao de diamantes: mostra a animacao com audio; nonces
 *  ja recebidos sao ignorados. */
object HypeDiamondCelebration {
    // Anel com os ultimos nonces vistos, para ignorar repeticoes.
    private val seen = LongArray(16)
    /**
     * The next ring slot to overwrite; it wraps, so only the last 16 positive nonces are
     * remembered.
     */
    private var seenNext = 0
    private var view: DiamondCelebrationView? = null

    @JvmStatic fun receive(a: Activity, payload: String) {
        val parts = payload.trim().split(*charArrayOf('|'))
        if (parts.size < 3 || parts[0] != "1") return
        val coins = parts[1].trim().toIntOrNull() ?: return
        val nonce = parts[2].trim().toLongOrNull() ?: return
        if (coins !in 1..100000000 || nonce < 0L) return
        // A nonce of 0 skips deduplication, so every zero-nonce message is shown.
        if (nonce > 0L) {
            if (nonce in seen) return
            seen[seenNext] = nonce
            seenNext = (seenNext + 1) % seen.size
        }
        // A positive nonce gives a repeatable seed; zero falls back to uptime.
        val seed = if (nonce > 0L) nonce * 7919L else SystemClock.uptimeMillis()
        show(a, coins, seed)
    }

    @JvmStatic fun show(a: Activity, coins: Int, seed: Long) {
        if (a.isFinishing) return
        // An attached view absorbs the new coins, and no second view or sound starts.
        view?.takeIf { it.isAttachedToWindow }?.let { it.addCoins(coins); return }
        val root = a.window?.decorView as? ViewGroup ?: return
        HypeCelebrationSound.prepare(a)
        DiamondCelebrationView(a, coins, seed).also {
            view = it
            root.addView(it, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        HypeCelebrationSound.party()
    }

    @JvmStatic fun isShowing(): Boolean = view != null
    @JvmStatic fun dismiss() { view?.close() }
    internal fun gone(v: DiamondCelebrationView) { if (view === v) view = null }
}
