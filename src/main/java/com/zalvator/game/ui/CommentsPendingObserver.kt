/*
 * Polls a busy comment draft every 300 ms and, once it is no longer busy, copies the draft text
 * into the field, refreshes the submit control and calls load with false.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.os.Handler
import android.widget.FrameLayout
import android.widget.TextView
import kotlin.Unit
import kotlin.jvm.internal.Ref

class CommentsPendingObserver internal constructor(
    private val draft: HypeInstaCommentDraft427,
    private val observerMain: Handler,
    private val field: HypeEditText,
    private val load: Ref.ObjectRef<(Boolean) -> Unit>,
    private val rootF: FrameLayout,
    private val commentsOwner: Int,
    private val activity: Activity,
    private val publish: Ref.ObjectRef<TextView>
) : Runnable {
    override fun run() {
        // Returning here posts nothing, so the poll stops for good once commentsCurrent reports
        // false for this root, owner and activity.
        if (!HypePhoneInsta.commentsCurrent(rootF, commentsOwner, activity)) return
        // Reposting itself keeps one poll cycle alive until the draft is no longer busy.
        if (draft.busy()) observerMain.postDelayed(this, 300L)
        else {
            field.setText(draft.text())
            HypePhoneInsta.commentsUpdateSubmit(field, draft, publish)
            // load is read from its Ref at call time, so the latest function stored there runs,
            // after the field and submit control are up to date.
            load.element(false)
        }
    }
}
