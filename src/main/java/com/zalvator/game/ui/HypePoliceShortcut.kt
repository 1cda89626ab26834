/*
 * Places a small shortcut button to the left of the centred Hype logo and shows it only while a
 * set of player, phone and HUD conditions all hold. start builds the view, captures those
 * conditions in a closure and attaches the view to the activity content. update and refresh
 * re-evaluate the closure to toggle visibility. stop tears everything down. Because all state
 * lives in this singleton, start must run before update or refresh has any effect.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import java.util.function.BooleanSupplier
import kotlin.jvm.JvmStatic

/**
 * Atalho para o app Polícia, desenhado à esquerda da logo da Hype com o mesmo estilo
 * dos atalhos do HUD.
 */
object HypePoliceShortcut {
    private var arrow: View? = null
    private var canShow: (() -> Boolean)? = null
    private var playerReady = false

    @JvmStatic
    fun start(host: Activity, hudAllowed: BooleanSupplier) {
        // Clears any earlier button first, so calling start twice never leaves two views attached.
        stop()

        val dm = host.resources.displayMetrics
        val d = dm.density
        // Pixels per design unit, based on the smaller screen side in dp relative to 360 and
        // clamped to 0.85–1.25; for example 1080×2400 at density 3 gives 360 dp, a factor of 1.0
        // and 3 px per unit.
        val scale = (minOf(dm.widthPixels, dm.heightPixels) / d / 360f).coerceIn(0.85f, 1.25f) * d

        // Evaluated on every refresh and click, so it reads the live state of the activity,
        // inventory and duty flags rather than a snapshot.
        canShow = {
            playerReady &&
                HypePhonePolice.hasAccess &&
                HypePhoneApps.policeDuty &&
                HypeInventory.hasPhone != false &&
                !HypeCustody320.isMapBlocked() &&
                host.hasWindowFocus() &&
                !host.isFinishing &&
                hudAllowed.asBoolean
        }

        val logoResId = host.resources.getIdentifier("hype_logo", "drawable", host.packageName)
        val logo = if (logoResId != 0) host.getDrawable(logoResId) else null
        val logoScale = if (logo != null && logo.intrinsicWidth > 0 && logo.intrinsicHeight > 0) {
            // Fits the logo within 40 dp of height and 220 dp of width without enlarging it; a
            // missing or zero-sized logo gives 0, so its width and height count as 0.
            minOf(40f * d / logo.intrinsicHeight, minOf(220f * d / logo.intrinsicWidth, 1f))
        } else {
            0f
        }
        val logoW = (logo?.intrinsicWidth ?: 0) * logoScale
        val logoH = (logo?.intrinsicHeight ?: 0) * logoScale
        val buttonW = 44f * scale
        val buttonH = 48f * scale

        val view = PoliceArrow(host, scale).apply {
            contentDescription = "Abrir app Polícia"
            visibility = View.GONE
            // Moves the button left of centre by half the logo width, a 10-unit gap and half the
            // button width, so the button sits beside the logo.
            translationX = -(logoW / 2f + 10f * scale + buttonW / 2f)
            // Checks the conditions again on tap, because they may have changed since the last
            // refresh.
            setOnClickListener { if (canShow?.invoke() == true) HypePhone.openPolice(host) }
        }

        host.addContentView(
            view,
            FrameLayout.LayoutParams(
                buttonW.toInt(),
                buttonH.toInt(),
                android.view.Gravity.TOP or android.view.Gravity.CENTER_HORIZONTAL
            ).apply {
                // Centres the button vertically on a logo placed 6 dp from the top, with 2 dp as a
                // floor; a 40 dp logo with a 48 dp button at scale equal to density gives exactly
                // 2 dp.
                topMargin = maxOf(2f * d, 6f * d + (logoH - buttonH) / 2f).toInt()
            }
        )

        arrow = view
    }

    @JvmStatic
    fun update(health: Int, keyboardOpen: Boolean) {
        playerReady = health > 0 && !keyboardOpen
        refresh()
    }

    fun refresh() {
        val view = arrow ?: return
        val visible = canShow?.invoke() == true
        val target = if (visible) View.VISIBLE else View.GONE
        // Assigns visibility only when it actually changes.
        if (view.visibility != target) view.visibility = target
    }

    @JvmStatic
    fun stop() {
        // Detaches the view from whichever parent it was added to.
        arrow?.let { (it.parent as? ViewGroup)?.removeView(it) }
        arrow = null
        canShow = null
        playerReady = false
    }

    private class PoliceArrow(host: Activity, val scale: Float) : View(host) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val chevron = Path().apply {
            moveTo(-4f, -5f)
            lineTo(2f, 0f)
            lineTo(-4f, 5f)
        }

        override fun onDraw(canvas: Canvas) {
            // Centres a 33×36-unit box inside the 44×48-unit view for the shared shortcut style.
            val bounds = RectF(
                (width - scale * 33f) / 2f,
                (height - scale * 36f) / 2f,
                (width + scale * 33f) / 2f,
                (height + scale * 36f) / 2f
            )
            HypeHudShortcutStyle.draw(canvas, bounds, scale, isPressed)
        }

        override fun drawableStateChanged() {
            super.drawableStateChanged()
            // Redraws on state changes so the pressed look follows touches.
            invalidate()
        }
    }
}
