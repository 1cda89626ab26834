/*
 * Bridges a two-argument callback to HypePhoneInsta.commentReply, passing the captured handler, task,
 * delay, draft attempt, retry count, payload, field and view holders, then the callback's data and
 * response. Handler, task and delay travel together, so commentReply receives everything it needs to
 * post the task later.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.os.Handler
import android.widget.FrameLayout
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class HypePhoneInstaCommentReply(
    private val handler: Handler,
    private val task: Runnable,
    private val delay: Long,
    private val attempt: HypeInstaCommentDraft427.Attempt,
    private val draft: HypeInstaCommentDraft427,
    private val retry: Int,
    private val payload: JSONObject,
    private val field: HypeEditText,
    private val pending: Ref.ObjectRef<Any?>,
    private val frame: FrameLayout,
    private val activity: Activity,
    private val pendingView: Ref.ObjectRef<Any?>
) : Function2<Any?, Any?, Unit> {
    override fun invoke(data: Any?, response: Any?) {
        // Data must be a JSONObject and response a String, or the casts throw before commentReply is
        // reached.
        HypePhoneInsta.commentReply(handler, task, delay, attempt, draft, retry, payload, field, pending, frame, activity, pendingView, data as JSONObject, response as String)
    }
}
