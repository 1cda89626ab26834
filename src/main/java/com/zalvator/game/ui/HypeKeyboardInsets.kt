/*
 * Keeps a bar above the soft keyboard and opens the keyboard for an editor. attach registers a
 * layout listener and an insets listener that both recompute the bar's translation, and removes
 * both itself when the root detaches. show runs on the view's message queue, focuses the editor
 * and restarts input, then retries showing the keyboard twice if no IME inset has appeared.
 */
package com.zalvator.game.ui

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

object HypeKeyboardInsets {
    @JvmStatic fun show(editor: EditText) {
        editor.post {
            if (!editor.isAttachedToWindow) return@post
            editor.requestFocus()
            val m = editor.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            m.restartInput(editor)
            // Retries at 100 and 350 ms, only while the editor is still attached and focused and
            // no IME inset is reported, so an already-open keyboard is not requested again.
            for (delay in longArrayOf(100, 350)) editor.postDelayed({
                if (editor.isAttachedToWindow && editor.isFocused && (ViewCompat.getRootWindowInsets(editor)?.getInsets(WindowInsetsCompat.Type.ime())?.bottom ?: 0) == 0) m.showSoftInput(editor, InputMethodManager.SHOW_IMPLICIT)
            }, delay)
        }
    }
    private fun update(root: View, bar: View, insets: WindowInsetsCompat?) {
        val local = IntArray(2).also { root.getLocationOnScreen(it) }
        val visible = Rect().also { root.getWindowVisibleDisplayFrame(it) }
        val screenHeight = root.resources.displayMetrics.heightPixels
        val keyboardBottom = insets?.getInsets(WindowInsetsCompat.Type.ime())?.bottom ?: 0
        // With an IME inset, the visible bottom is the screen height minus that inset; otherwise
        // it falls back to the window's visible frame.
        val visibleBottom = if (keyboardBottom > 0) screenHeight - keyboardBottom else visible.bottom
        val overlap = (local[1] + root.height - visibleBottom).coerceAtLeast(0)
        // Without an IME inset, the bar moves only when the overlap exceeds 15% of screen height,
        // e.g. more than 300 px on a 2000 px screen.
        bar.translationY = if (keyboardBottom > 0 || overlap > screenHeight * 0.15f) -overlap.toFloat() else 0f
    }
    @JvmStatic fun attach(root: View, bar: View) {
        val listener = ViewTreeObserver.OnGlobalLayoutListener { update(root, bar, ViewCompat.getRootWindowInsets(root)) }
        root.viewTreeObserver.addOnGlobalLayoutListener(listener)
        ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets -> update(root, bar, insets); insets }
        root.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(view: View) = ViewCompat.requestApplyInsets(view)
            override fun onViewDetachedFromWindow(view: View) {
                if (view.viewTreeObserver.isAlive) view.viewTreeObserver.removeOnGlobalLayoutListener(listener)
                ViewCompat.setOnApplyWindowInsetsListener(view, null)
                view.removeOnAttachStateChangeListener(this)
            }
        })
    }
}
