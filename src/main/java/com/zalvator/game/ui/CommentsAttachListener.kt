/*
 * Ties the comment screen's lifecycle to its root view. On attach it refreshes the submit control
 * and, if the draft is busy, starts polling pendingObserver every 300 ms. On detach it saves the
 * typed text into the draft, bumps the load generation, and tears down the poll and the global
 * layout listener.
 */
package com.zalvator.game.ui

import android.os.Handler
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

class CommentsAttachListener internal constructor(
    private val draft: HypeInstaCommentDraft427,
    private val observerMain: Handler,
    private val pendingObserver: CommentsPendingObserver,
    private val field: HypeEditText,
    private val publish: Ref.ObjectRef<TextView>,
    private val loadGeneration: Ref.IntRef,
    private val rootF: FrameLayout,
    private val layout: ViewTreeObserver.OnGlobalLayoutListener
) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(view: View) {
        HypePhoneInsta.commentsUpdateSubmit(field, draft, publish)
        // Only a busy draft starts the poll; pendingObserver reposts itself while the draft stays
        // busy.
        if (draft.busy()) observerMain.postDelayed(pendingObserver, 300L)
    }
    override fun onViewDetachedFromWindow(view: View) {
        draft.edit(field.text.toString())
        // Detach increments the shared generation counter, so its value differs from any value
        // read before this detach.
        loadGeneration.element++
        observerMain.removeCallbacks(pendingObserver)
        // removeOnGlobalLayoutListener throws IllegalStateException on a dead ViewTreeObserver,
        // hence the isAlive check.
        if (rootF.viewTreeObserver.isAlive) rootF.viewTreeObserver.removeOnGlobalLayoutListener(layout)
    }
}
