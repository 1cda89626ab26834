/*
 * Routes a two-argument callback into HypePhoneInsta.postsReply, passing fourteen captured values,
 * including rank, limit and delay, ahead of the callback's data and response. step, flag, done,
 * stamp, target and holder are Ref holders, and map is a LinkedHashMap, all shared by reference,
 * so postsReply's updates to them are visible to the code that built this callback.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.widget.FrameLayout
import android.widget.LinearLayout
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class HypePhoneInstaPostsReply(
    private val rank: Int,
    private val step: Ref.IntRef,
    private val flag: Ref.BooleanRef,
    private val limit: Int,
    private val map: LinkedHashMap<Any?, Any?>,
    private val container: LinearLayout,
    private val done: Ref.BooleanRef,
    private val enabled: Boolean,
    private val stamp: Ref.LongRef,
    private val target: Ref.ObjectRef<Any?>,
    private val frame: FrameLayout,
    private val activity: Activity,
    private val holder: Ref.ObjectRef<Any?>,
    private val delay: Long
) : Function2<Any?, Any?, Unit> {
    override fun invoke(data: Any?, response: Any?) {
        // Unchecked casts require data to be a JSONObject and response a String; any other type
        // throws ClassCastException first.
        HypePhoneInsta.postsReply(rank, step, flag, limit, map, container, done, enabled, stamp, target, frame, activity, holder, delay, data as JSONObject, response as String)
    }
}
