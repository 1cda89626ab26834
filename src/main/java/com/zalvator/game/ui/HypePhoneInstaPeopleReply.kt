/*
 * Adapts a two-argument callback into a call to HypePhoneInsta.peopleReply, passing the ten captured
 * values first and the callback's data and response last. The Ref holders and the HashSet are
 * passed by reference, so peopleReply's changes to them are seen by every other holder of the same
 * objects.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class HypePhoneInstaPeopleReply(
    private val flag: Ref.BooleanRef,
    private val container: LinearLayout,
    private val label: TextView,
    private val seen: HashSet<Any?>,
    private val extraContainer: LinearLayout,
    private val activity: Activity,
    private val counter: Ref.LongRef,
    private val enabled: Boolean,
    private val index: Int,
    private val text: String
) : Function2<Any?, Any?, Unit> {
    override fun invoke(data: Any?, response: Any?) {
        // Both arguments are cast unchecked, so a non-JSONObject data or non-String response
        // throws ClassCastException before peopleReply runs.
        HypePhoneInsta.peopleReply(flag, container, label, seen, extraContainer, activity, counter, enabled, index, text, data as JSONObject, response as String)
    }
}
