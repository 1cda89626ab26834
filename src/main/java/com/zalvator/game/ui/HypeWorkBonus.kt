/*
 * Shows a small flame icon and a multiplier label as an overlay in the top-left corner of an
 * activity, driven by JSON messages. receive() checks the message and binds to its activity,
 * replacing any card left in a previous one. It then stores the rate, passes the admin level to
 * HypeRadialMenu and redraws. setHudVisible() only flips the hud flag and redraws, so it can
 * arrive before or after receive(). render() builds the view once per activity and afterwards only
 * updates its text or hides it.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import java.util.Locale

import kotlin.jvm.JvmStatic

import org.json.JSONObject

/**
 * Exibe no canto superior esquerdo o multiplicador de bônus dos empregos
 * recebido via JSON. Valor `10` significa sem bônus; o cartão fica escondido
 * sem bônus ou enquanto o HUD estiver oculto.
 */
object HypeWorkBonus {
    /**
     * While this is null, render() does nothing.
     */
    private var activity: Activity? = null
    private var card: LinearLayout? = null
    private var label: TextView? = null
    /**
     * Starts false, so nothing appears until setHudVisible(true) is called.
     */
    private var hud = false
    /**
     * Stored in tenths: 15 means 1.5x and 10 means no bonus.
     */
    private var rate = 10

    @JvmStatic
    fun receive(a: Activity, j: JSONObject) {
        val level = j.optInt("rate", -1)
        val admin = j.optInt("admin", -1)
        // If either field is missing or out of range, the whole message is ignored, including the
        // admin level.
        if (level !in 10..50 || admin !in 0..6) return
        // A new activity triggers reset(), which removes the card from the old view tree so
        // render() builds a fresh one in the new activity.
        if (activity !== a) {
            reset()
            activity = a
        }
        rate = level
        HypeRadialMenu.setAdminLevel(admin)
        render()
    }

    @JvmStatic
    fun setHudVisible(value: Boolean) {
        hud = value
        render()
    }

    @JvmStatic
    fun reset() {
        (card?.parent as? ViewGroup)?.removeView(card)
        card = null
        label = null
        activity = null
        rate = 10
        // reset() also sets the radial menu back to admin level 0.
        HypeRadialMenu.setAdminLevel(0)
    }

    private fun render() {
        val a = activity ?: return
        if (rate == 10 || !hud) {
            // Hiding keeps the view attached so it can be reused later without being rebuilt.
            card?.visibility = View.GONE
            return
        }
        // Every size is scaled from the screen height. With h = 1080, the icon is 18 by 20 px, the
        // text is 18 px, the gap is 5 px and the top and left margins are 12 and 17 px.
        val h = a.resources.displayMetrics.heightPixels
        if (card == null) {
            val layout = LinearLayout(a).apply {
                isClickable = false // Não intercepta toques.
                gravity = Gravity.CENTER_VERTICAL
                orientation = LinearLayout.HORIZONTAL

                val star = ImageView(a).apply {
                    setImageDrawable(
                        SvgIconDrawable(
                            "M12 2c1 4-2 5-2 8 0 1 .5 2 1.5 2.5C11 9 15 8 15 5c3 3 5 6 5 9a8 8 0 0 1-16 0c0-3 2-6 4-8-1 4 0 5 1 5C8 7 12 6 12 2z",
                            0xFFE5A84F.toInt(),
                            24f,
                            0f,
                        ),
                    )
                }
                addView(star, LinearLayout.LayoutParams(px(h, .017f), px(h, .019f)))
                val text = TextView(a).apply {
                    setTextColor(0xFFF4F4F4.toInt())
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, px(h, .017f).toFloat())
                    typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                    includeFontPadding = false
                    setShadowLayer(2f, 0f, 1f, 0xB0000000.toInt())
                }
                label = text
                // -2 is WRAP_CONTENT.
                addView(text, LinearLayout.LayoutParams(-2, -2).apply {
                    leftMargin = px(h, .005f)
                })
            }
            card = layout
            // addContentView adds the card above the content the activity already has, instead of
            // replacing it.
            a.addContentView(
                layout,
                FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.START).apply {
                    topMargin = px(h, .012f)
                    leftMargin = px(h, .016f)
                },
            )
        }
        // For example, rate 20 shows "2" and rate 15 shows "1.5". Locale.US keeps a dot as the
        // decimal separator.
        val value = if (rate % 10 == 0) (rate / 10).toString() else String.format(Locale.US, "%.1f", rate / 10.0)
        label?.text = "${value}x"
        card?.contentDescription = "Bônus nos empregos: $value vezes"
        card?.visibility = View.VISIBLE
    }

    /**
     * coerceAtLeast(1) stops a very small screen from producing zero-sized views or margins.
     */
    private fun px(h: Int, ratio: Float): Int = (h * ratio).toInt().coerceAtLeast(1)
}
