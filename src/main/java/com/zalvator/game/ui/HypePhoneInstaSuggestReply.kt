/*
 * Turns a two-argument callback into a call to HypePhoneInsta.suggestReply, putting eleven captured
 * values before the callback's data and response. The flag, target, counter and seen set are
 * shared mutable holders, so suggestReply's writes to them outlive this object.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class HypePhoneInstaSuggestReply(
    private val flag: Ref.BooleanRef,
    private val container: LinearLayout,
    private val label: TextView,
    private val seen: HashSet<Any?>,
    private val target: Ref.ObjectRef<Any?>,
    private val activity: Activity,
    private val extraContainer: LinearLayout,
    private val index: Int,
    private val counter: Ref.LongRef,
    private val delay: Long,
    private val text: String
) : Function2<Any?, Any?, Unit> {
    override fun invoke(data: Any?, response: Any?) {
        // Casting is unchecked: a data value that is not a JSONObject, or a response that is not a
        // String, raises ClassCastException.
        HypePhoneInsta.suggestReply(flag, container, label, seen, target, activity, extraContainer, index, counter, delay, text, data as JSONObject, response as String)
    }
}
