/*
 * Wraps the world-clock build state (stopwatch elapsed and start times, layout, preferences, JSON
 * array, draw holder, activity and target holder) as a no-argument function forwarding everything
 * to HypePhoneClock.buildWorldClock$lambda$7.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.content.SharedPreferences
import android.view.View
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref
import org.json.JSONArray

class HypePhoneClockWorldClockFunction(
    val elapsed: Ref.LongRef,
    val started: Ref.LongRef,
    val layout: LinearLayout,
    val prefs: SharedPreferences,
    val array: JSONArray,
    val draw: Ref.ObjectRef<() -> Unit>,
    val activity: Activity,
    val target: Ref.ObjectRef<View?>,
) : () -> Any {
    /**
     * The Ref holders are passed as the same objects, so writes made inside are seen by every
     * other code sharing them.
     */
    override fun invoke(): Any = HypePhoneClock.`buildWorldClock$lambda$7`(elapsed, started, layout, prefs, array, draw, activity, target)
}
