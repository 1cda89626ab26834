/*
 * Forwards a two-argument callback to HypePhoneInsta.activityReply with seven captured values ahead of
 * the callback's data and response. Mutations of the shared flag, counter and seen set reach the
 * creator through the same references.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class HypePhoneInstaActivityReply(
    private val flag: Ref.BooleanRef,
    private val container: LinearLayout,
    private val label: TextView,
    private val seen: HashSet<Any?>,
    private val activity: Activity,
    private val extraContainer: LinearLayout,
    private val counter: Ref.LongRef
) : Function2<Any?, Any?, Unit> {
    override fun invoke(data: Any?, response: Any?) {
        // Unchecked casts throw ClassCastException unless data is a JSONObject and response a
        // String.
        HypePhoneInsta.activityReply(flag, container, label, seen, activity, extraContainer, counter, data as JSONObject, response as String)
    }
}
