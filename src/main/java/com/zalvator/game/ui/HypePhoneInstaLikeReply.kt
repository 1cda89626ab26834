/*
 * Wraps HypePhoneInsta.likeReply as a two-argument callback, supplying the captured container,
 * activity, list, icon, label, target holder and index before data and response. The list and
 * target are shared references, so edits made in likeReply reach their other holders.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class HypePhoneInstaLikeReply(
    private val container: LinearLayout,
    private val activity: Activity,
    private val list: ArrayList<Any?>,
    private val icon: ImageView,
    private val label: TextView,
    private val target: Ref.ObjectRef<Any?>,
    private val index: Int
) : Function2<Any?, Any?, Unit> {
    override fun invoke(data: Any?, response: Any?) {
        // A data value that is not a JSONObject, or a response that is not a String, fails the
        // cast with ClassCastException.
        HypePhoneInsta.likeReply(container, activity, list, icon, label, target, index, data as JSONObject, response as String)
    }
}
