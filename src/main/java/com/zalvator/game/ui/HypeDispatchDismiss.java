/*
 * Adds a close control to a notification card and lets the user dismiss the card by dragging it
 * left. attach builds the control and installs one HypeDispatchDismiss on both the card and the
 * control, so the two share drag state. Because the listener consumes every event, taps reach
 * click listeners only through performClick.
 */
package com.zalvator.game.ui;

import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Dismissal gestures for the notification card. The visible x is a separate, normally
 * clickable control; horizontal left-drag is only an added convenience.
 */
final class HypeDispatchDismiss implements View.OnTouchListener {
    private final View card;
    private final int slop;
    private float startX;
    private float startY;
    /**
     * Turns true once movement passes the touch slop and stays true until the next press, so a
     * drag that returns to its start is not taken as a tap.
     */
    private boolean moved;

    private HypeDispatchDismiss(View card) {
        this.card = card;
        this.slop = ViewConfiguration.get(card.getContext()).getScaledTouchSlop();
    }

    static void attach(LinearLayout card, LinearLayout row) {
        final HypeDispatchDismiss gesture = new HypeDispatchDismiss(card);
        LinearLayout.LayoutParams params;

        TextView close = new TextView(card.getContext());
        close.setText("×");
        close.setTextSize(20);
        close.setTextColor(0xFFFFFFFF);
        close.setGravity(Gravity.CENTER);
        close.setContentDescription("Fechar aviso");
        close.setFocusable(true);
        float density = close.getResources().getDisplayMetrics().density;
        // The control measures 40 by 36 density-independent pixels, rounded to whole pixels.
        params = new LinearLayout.LayoutParams((int) Math.round(40 * density),
            (int) Math.round(36 * density));
        row.addView(close, params);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HypeDispatch.dismissCard(card);
            }
        });
        card.setOnTouchListener(gesture);
        close.setOnTouchListener(gesture);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            // Returning true claims the gesture so later move and up events arrive here; any
            // running snap-back animation is stopped first.
            case MotionEvent.ACTION_DOWN:
                card.animate().cancel();
                card.setTranslationX(0);
                startX = event.getRawX();
                startY = event.getRawY();
                moved = false;
                return true;
            case MotionEvent.ACTION_MOVE: {
                float dx = event.getRawX() - startX;
                float dy = event.getRawY() - startY;
                moved |= Math.abs(dx) > slop || Math.abs(dy) > slop;
                if (moved) {
                    // Only leftward drags that are more horizontal than vertical move the card;
                    // other drags hold it at 0.
                    card.setTranslationX(dx < 0 && -dx > Math.abs(dy) ? dx : 0);
                }
                return true;
            }
            case MotionEvent.ACTION_UP: {
                float dx = startX - event.getRawX();
                float dy = Math.abs(event.getRawY() - startY);
                // With a 16 px slop on an 800 px card, the threshold is max(48, 200) = 200 px of
                // leftward travel.
                float threshold = Math.max(slop * 3, card.getWidth() * 0.25F);
                if (dx >= threshold && dx > dy) {
                    HypeDispatch.dismissCard(card);
                } else {
                    // A press that never left the slop counts as a tap, so the close control still
                    // fires its click listener; any other release snaps the card back.
                    if (!moved && Math.abs(dx) <= slop && dy <= slop) view.performClick();
                    card.animate().translationX(0).setDuration(140).start();
                }
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
                card.animate().translationX(0).setDuration(140).start();
                return true;
            default:
                return true;
        }
    }
}
