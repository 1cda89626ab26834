/*
 * Adds press feedback to a view through a touch listener that animates scale and alpha but never
 * consumes the event.
 */
package com.zalvator.game.ui;

import android.view.MotionEvent;
import android.view.View;

/**
 * Subtle "pressed" feedback: pointer-down shrinks and dims the view,
 * pointer-up or cancel restores it. Returns false so the view's own
 * OnClickListener still fires — purely additive.
 */
public final class HypePressFx {
    private HypePressFx() {}

    public static void attach(View view) {
        // Uses full opacity as the resting alpha.
        attach(view, 1f);
    }

    /** @param restAlpha 0..1 — the view's at-rest alpha. */
    public static void attach(View view, float restAlpha) {
        // Replaces any touch listener already set on the view.
        view.setOnTouchListener((v, e) -> {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Shrinks to 85% and dims to 70% of restAlpha in 60 ms; for example, restAlpha
                    // 0.5 dims to 0.35.
                    v.animate().scaleX(0.85f).scaleY(0.85f)
                            .alpha(restAlpha * 0.7f).setDuration(60).start();
                    break;
                case MotionEvent.ACTION_UP:
                // Other actions, such as ACTION_MOVE, leave the animation unchanged.
                case MotionEvent.ACTION_CANCEL:
                    v.animate().scaleX(1f).scaleY(1f).alpha(restAlpha)
                            .setDuration(90).start();
                    break;
            }
            return false;
        });
    }
}
