/*
 * Overlays a small button at the bottom-left of one activity's content and uses it to open vehicle
 * controls. The button is visible only while a policy check passes. start builds the view,
 * registers lifecycle callbacks and starts a ticker that runs every 120 ms. update feeds game
 * state from any thread by hopping to the main thread. refresh sets visibility from canOpenNow and
 * a suppression window after each click. All fields are plain and touched only on the main thread,
 * and stop resets them to the initial values shown here.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.app.Application
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.FrameLayout
import java.util.function.BooleanSupplier

object HypeVehicleRadialButton {
    private val main = Handler(Looper.getMainLooper())
    /**
     * Null means stopped, and the ticker ends when it sees that.
     */
    private var activity: Activity? = null
    private var button: View? = null
    private var allowed: BooleanSupplier? = null
    private var request: Runnable? = null
    private var foreground = false
    private var hp = 0
    private var inVehicle = false
    private var keyboard = true
    /**
     * Uptime of the last update, and its age goes to the policy.
     */
    private var updated = 0L
    private var pendingUntil = 0L

    private val lifecycle = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(a: Activity, s: Bundle?) {}
        override fun onActivityStarted(a: Activity) {}
        // The callbacks are registered on the application and receive every activity, so only the
        // started one is handled.
        override fun onActivityResumed(a: Activity) { if (a == activity) { foreground = true; refresh() } }
        // The button is hidden at once on pause instead of at the next tick.
        override fun onActivityPaused(a: Activity) { if (a == activity) { foreground = false; button?.visibility = View.GONE } }
        override fun onActivityStopped(a: Activity) {}
        override fun onActivitySaveInstanceState(a: Activity, s: Bundle) {}
        override fun onActivityDestroyed(a: Activity) { if (a == activity) stop() }
    }

    // Re-evaluates button visibility periodically while an activity is attached.
    private val ticker = object : Runnable {
        override fun run() {
            if (activity == null) return
            refresh()
            // Polling catches changes that fire no callback, such as the gate, window focus and
            // the growing age of updated.
            main.postDelayed(this, 120)
        }
    }

    @JvmStatic
    fun start(a: Activity, gate: BooleanSupplier, onOpen: Runnable) {
        // Throws IllegalStateException off the main thread, because the fields are unsynchronized.
        check(Looper.myLooper() == Looper.getMainLooper())
        // Tears down any earlier view and callbacks, so repeated starts never stack buttons.
        stop()
        activity = a
        allowed = gate
        request = onOpen
        foreground = true
        a.application.registerActivityLifecycleCallbacks(lifecycle)
        val density = a.resources.displayMetrics.density
        val view = object : View(a) {
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            override fun onDraw(canvas: Canvas) {
                // Draws a 32×40 dp rect, left-aligned and vertically centred in the 56 dp view, so
                // at density 2 it spans 0,16 to 64,96 in a 112 px height.
                HypeHudShortcutStyle.draw(canvas, RectF(0f, (height - 40f * density) / 2f, 32f * density, (height + 40f * density) / 2f), density, isPressed)
            }
        }
        view.contentDescription = "Abrir controles do veículo"
        view.tooltipText = view.contentDescription
        view.visibility = View.GONE
        view.isClickable = true
        view.isFocusable = true
        view.setOnClickListener {
            if (!canOpenNow()) return@setOnClickListener
            // Keep the button hidden briefly while the controls open.
            pendingUntil = SystemClock.uptimeMillis() + 1500
            view.visibility = View.GONE
            request?.run()
        }
        val size = (44 * density).toInt()
        val lp = FrameLayout.LayoutParams(size, (56 * density).toInt(), Gravity.LEFT or Gravity.BOTTOM)
        lp.leftMargin = (8 * density).toInt()
        lp.bottomMargin = (12 * density).toInt()
        view.setOnApplyWindowInsetsListener { v, insets ->
            val r = if (Build.VERSION.SDK_INT >= 30) insets.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout()) else null
            val left = r?.left ?: insets.systemWindowInsetLeft
            val bottom = r?.bottom ?: insets.systemWindowInsetBottom
            (v.layoutParams as? FrameLayout.LayoutParams)?.let {
                // Margins are rebuilt from the base each pass, so repeated inset dispatches do not
                // accumulate.
                it.leftMargin = (8 * density).toInt() + left
                it.bottomMargin = (12 * density).toInt() + bottom
                v.layoutParams = it
            }
            insets
        }
        button = view
        a.addContentView(view, lp)
        // Makes the listener run for the newly added view.
        view.requestApplyInsets()
        main.post(ticker)
    }

    @JvmStatic
    fun update(health: Int, occupied: Int, keyboardOpen: Boolean) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Reposted with the same arguments and applied on the main thread.
            main.post { update(health, occupied, keyboardOpen) }
            return
        }
        hp = health
        // Any non-zero value counts as occupied.
        inVehicle = occupied != 0
        keyboard = keyboardOpen
        updated = SystemClock.uptimeMillis()
        refresh()
    }

    @JvmStatic
    fun canOpenNow(): Boolean {
        val a = activity ?: return false
        // Requiring window focus hides the button whenever another window covers the activity.
        if (a.isFinishing || a.isDestroyed || !a.hasWindowFocus()) return false
        // A null or throwing gate counts as false, and before any update the age equals the full
        // uptime because updated is 0.
        return HypeVehicleRadialPolicy.eligible(hp, inVehicle, keyboard, foreground, runCatching { allowed?.asBoolean == true }.getOrDefault(false), SystemClock.uptimeMillis() - updated)
    }

    private fun refresh() {
        button?.visibility = if (canOpenNow() && SystemClock.uptimeMillis() >= pendingUntil) View.VISIBLE else View.GONE
    }

    @JvmStatic
    fun stop() {
        main.removeCallbacks(ticker)
        activity?.application?.unregisterActivityLifecycleCallbacks(lifecycle)
        (button?.parent as? ViewGroup)?.removeView(button)
        activity = null; button = null; allowed = null; request = null
        foreground = false; hp = 0; inVehicle = false; keyboard = true; updated = 0L; pendingUntil = 0L
    }
}
