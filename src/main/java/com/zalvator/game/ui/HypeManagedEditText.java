/*
 * Wraps EditText so that its focus, touch, selection, hardware-key and lifecycle events are
 * forwarded to HypeKeyboard. It also re-reads HypeKeyboardPreference to decide whether the system
 * soft keyboard may open on focus. The focus and touch hooks post their HypeKeyboard calls, so
 * they run after the view has finished handling the event. Detaching closes the owner before the
 * superclass detaches.
 */
package com.zalvator.game.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * Campo de texto que usa o teclado próprio HYPE ou o teclado do Android,
 * conforme a preferência do usuário.
 */
public class HypeManagedEditText extends EditText {

    public HypeManagedEditText(Context context) {
        super(context);
    }

    public HypeManagedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HypeManagedEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // When the preference is not the Android keyboard, this stops the system soft input from
        // appearing on focus.
        setShowSoftInputOnFocus(HypeKeyboardPreference.usesAndroid(getContext()));
        if (isFocused()) {
            // Um campo recriado pode já estar focado; o post confere o foco
            // novamente antes de abrir o teclado.
            post(() -> {
                if (isFocused()) HypeKeyboard.automaticFocus(this);
            });
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // HypeKeyboard gets the first look at the key event. If it returns true, the event is
        // consumed and the EditText never sees it.
        return HypeKeyboard.ownerHardware(this, event) || super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The flag is refreshed before super.onTouchEvent, which may focus the field and open the
        // soft input, so a preference changed since attach still takes effect.
        setShowSoftInputOnFocus(HypeKeyboardPreference.usesAndroid(getContext()));
        boolean handled = super.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP
                && isEnabled()
                && isFocusable()) {
            // This runs only when the finger is released on an enabled, focusable field. Posting
            // lets any focus change from this touch settle first.
            post(() -> HypeKeyboard.touchField(this));
        }
        return handled;
    }

    @Override
    protected void onFocusChanged(
        boolean hasFocus,
        int direction,
        Rect previouslyFocusedRect
    ) {
        super.onFocusChanged(hasFocus, direction, previouslyFocusedRect);
        if (!hasFocus) HypeKeyboard.leftField(this);
        // The flag is re-checked inside the runnable, because focus may have moved elsewhere
        // before the posted call runs.
        if (hasFocus) {
            post(() -> {
                if (isFocused()) HypeKeyboard.automaticFocus(this);
            });
        }
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // This is called on every cursor move, not only on range selections.
        HypeKeyboard.selection(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The call comes before super, so HypeKeyboard still sees an attached view when the owner
        // is closed.
        HypeKeyboard.closeOwner(this);
        super.onDetachedFromWindow();
    }
}
