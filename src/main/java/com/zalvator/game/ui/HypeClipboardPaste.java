/*
 * Binds a paste button to the system clipboard. The button stays hidden unless the activity has
 * window focus and the clipboard holds text, and a click hands that text, capped in length, to a
 * Target callback. Clipboard and focus listeners are registered only while the button is attached
 * to a window, and the same refresh check runs on attach, on each change and after every click.
 */
package com.zalvator.game.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

final class HypeClipboardPaste {
    private HypeClipboardPaste() {}

    interface Target { void insert(String text); }

    static void bind(Activity a, TextView paste, int caret, Target target) {
        ClipboardManager c = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // Starts hidden, so the button never appears when no clipboard service exists.
        paste.setVisibility(View.GONE);
        if (c == null) return;
        Runnable refresh = () -> {
            boolean enabled;
            try {
                // Only the description is read here, not the clip data, and only with window
                // focus. A SecurityException counts as no text.
                ClipDescription d = a.hasWindowFocus() && c.hasPrimaryClip() ? c.getPrimaryClipDescription() : null;
                enabled = d != null && d.hasMimeType("text/*");
            } catch (SecurityException ignored) { enabled = false; }
            paste.setEnabled(enabled);
            paste.setVisibility(enabled ? View.VISIBLE : View.GONE);
        };
        // Clipboard changes are routed through runOnUiThread so the view update happens on the UI
        // thread.
        ClipboardManager.OnPrimaryClipChangedListener changed = () -> a.runOnUiThread(refresh);
        ViewTreeObserver.OnWindowFocusChangeListener focused = hasFocus -> refresh.run();
        // This is a one-element array so the anonymous listener can store the observer it
        // registered with and remove from that same one, but only while it is still alive.
        ViewTreeObserver[] observer = {null};
        paste.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) {
                c.addPrimaryClipChangedListener(changed);
                observer[0] = v.getViewTreeObserver();
                observer[0].addOnWindowFocusChangeListener(focused);
                refresh.run();
            }
            @Override public void onViewDetachedFromWindow(View v) {
                c.removePrimaryClipChangedListener(changed);
                if (observer[0] != null && observer[0].isAlive()) observer[0].removeOnWindowFocusChangeListener(focused);
                observer[0] = null;
            }
        });
        paste.setOnClickListener(v -> {
            if (!a.hasWindowFocus() || !paste.isEnabled()) return;
            try {
                ClipData clip = c.getPrimaryClip();
                if (clip != null && clip.getItemCount() > 0) {
                    CharSequence value = clip.getItemAt(0).getText();
                    if (value != null && value.length() > 0) {
                        // caret caps how many leading characters are pasted. For "abcdef", caret 3
                        // inserts "abc", and caret 0 or less inserts nothing.
                        int i = Math.min(value.length(), Math.max(0, caret));
                        // Do not cut a surrogate pair in half.
                        if (i > 0 && i < value.length() && Character.isHighSurrogate(value.charAt(i - 1)) && Character.isLowSurrogate(value.charAt(i))) i--;
                        // For "ab" followed by an emoji, caret 3 lands inside the pair, so i drops
                        // to 2 and only "ab" is inserted.
                        if (i > 0) target.insert(value.subSequence(0, i).toString());
                    }
                }
            } catch (SecurityException ignored) {}
            // Runs after every click so the button hides if the clipboard has become unreadable.
            refresh.run();
        });
    }
}
