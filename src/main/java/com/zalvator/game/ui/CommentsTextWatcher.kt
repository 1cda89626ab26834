/*
 * Keeps a comment draft in step with its text field: each text change is written into the draft,
 * then commentsUpdateSubmit refreshes the publish control from the field and draft.
 */
package com.zalvator.game.ui

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import kotlin.jvm.internal.Ref

class CommentsTextWatcher internal constructor(
    private val draft: HypeInstaCommentDraft427,
    private val field: HypeEditText,
    private val publish: Ref.ObjectRef<TextView>
) : TextWatcher {
    override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) {
        // Null text is stored as an empty string, and the draft is updated before the refresh, so
        // commentsUpdateSubmit receives the already updated draft.
        draft.edit(value?.toString().orEmpty())
        HypePhoneInsta.commentsUpdateSubmit(field, draft, publish)
    }
    override fun afterTextChanged(value: Editable?) = Unit
}
