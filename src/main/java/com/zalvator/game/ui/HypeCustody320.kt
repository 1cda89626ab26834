/*
 * Keeps the player's custody flags, set from JSON updates, and shows a full-screen overlay while
 * the player is in a trunk and not downed. receive stores the flags and notifies the death screen.
 * When restrained, it also closes the big map and updates the pause menu, then it rebuilds the
 * overlay. The @JvmStatic queries expose combinations of the flags, and reset clears them all and
 * detaches the overlay.
 */
package com.zalvator.game.ui

import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.zalvator.game.SAMP
import kotlin.jvm.JvmStatic
import org.json.JSONObject

object HypeCustody320 {
    /**
     * Written only by receive and reset.
     */
    @Volatile private var restrained = false
    @Volatile private var inTrunk = false
    @Volatile private var downedInTrunk = false
    @Volatile var carryingDowned = false
        private set
    @Volatile var draggingDetainee = false
        private set
    /**
     * The overlay currently attached, kept so it can be removed before a new one is added or on
     * reset.
     */
    private var root: FrameLayout? = null

    @JvmStatic
    fun isDownedInTrunk(): Boolean = inTrunk && downedInTrunk

    @JvmStatic
    fun isMapBlocked(): Boolean = restrained

    /**
     * This matches the condition render uses to draw the opaque overlay.
     */
    @JvmStatic
    fun isBlackedOut(): Boolean = inTrunk && restrained && !downedInTrunk

    @JvmStatic
    fun reset() {
        restrained = false; inTrunk = false; carryingDowned = false; draggingDetainee = false; downedInTrunk = false
        root?.let { (it.parent as? ViewGroup)?.removeView(it) }; root = null
    }

    fun receive(p: JSONObject) {
        restrained = p.optBoolean("restrained")
        inTrunk = p.optBoolean("trunk")
        carryingDowned = p.optBoolean("carryingDowned")
        draggingDetainee = p.optBoolean("draggingDetainee")
        // A missing key falls back to whether the death screen is showing, and the flag is never
        // true outside a trunk.
        downedInTrunk = inTrunk && p.optBoolean("downedInTrunk", HypeDeathScreen.isShowing)
        // Runs only after every flag has been assigned.
        HypeDeathScreen.custodyChanged()
        if (restrained) {
            HypeBigMap.close()
            HypePauseMenu.custodyChanged()
        }
        render()
    }

    private fun render() {
        val a = SAMP.instance ?: return
        root?.let { (it.parent as? ViewGroup)?.removeView(it) }; root = null
        // No overlay is shown outside a trunk or when downed in one.
        if (!inTrunk || downedInTrunk) return
        // Restrained in the trunk: opaque overlay that swallows input; otherwise a transparent overlay with an exit button
        val black = restrained
        val frame = FrameLayout(a).apply {
            elevation = 100000f
            setBackgroundColor(if (black) Color.BLACK else Color.TRANSPARENT)
            // Being clickable, together with a key listener that returns true, makes the black
            // overlay consume all touches and keys.
            isClickable = black
            isFocusableInTouchMode = black
            if (black) setOnKeyListener { _, _, _ -> true }
        }
        if (!black) {
            val dp = a.resources.displayMetrics.density
            val exit = TextView(a).apply {
                text = "Sair do porta-malas"; setTextColor(Color.WHITE); textSize = 14f; gravity = Gravity.CENTER
                setBackgroundColor(0xE6C93D3D.toInt()); setPadding((20 * dp).toInt(), 0, (20 * dp).toInt(), 0)
                setOnClickListener {
                    // A false return from send shows a toast instead.
                    if (!ServicesBridge.send(80, 1, 1, 4, 0, "")) {
                        HypeNotify.toast(a, "Não foi possível solicitar a saída")
                    }
                }
            }
            frame.addView(exit, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (48 * dp).toInt(), Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM).apply { bottomMargin = (20 * dp).toInt() })
        }
        a.addContentView(frame, FrameLayout.LayoutParams(-1, -1))
        root = frame
        // Focus lets the key listener receive key events.
        if (black) frame.requestFocus()
    }
}
