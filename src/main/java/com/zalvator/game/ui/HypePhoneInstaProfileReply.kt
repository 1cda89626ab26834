/*
 * Delivers a two-argument callback to HypePhoneInsta.profileReply, with eleven captured values leading
 * and the callback's data and response trailing. flag and stamp are Ref holders, and map is a
 * LinkedHashMap, all shared with the creator, while enabled, visible and index are fixed when the
 * callback is built.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class HypePhoneInstaProfileReply(
    private val flag: Ref.BooleanRef,
    private val label: TextView,
    private val container: LinearLayout,
    private val subtitle: TextView,
    private val extraContainer: LinearLayout,
    private val activity: Activity,
    private val map: LinkedHashMap<Any?, Any?>,
    private val enabled: Boolean,
    private val visible: Boolean,
    private val stamp: Ref.LongRef,
    private val index: Int
) : Function2<Any?, Any?, Unit> {
    override fun invoke(data: Any?, response: Any?) {
        // Both casts are unchecked, so wrong argument types throw ClassCastException before
        // profileReply is called.
        HypePhoneInsta.profileReply(flag, label, container, subtitle, extraContainer, activity, map, enabled, visible, stamp, index, data as JSONObject, response as String)
    }
}
