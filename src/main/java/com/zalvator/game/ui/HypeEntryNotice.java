/*
 * Shows at most one toast-like notice over an activity's content view, with an optional action
 * button. The notice is removed when it times out, when its action is used or when a new notice
 * replaces it. All view work runs on the main thread: show and dismiss repost themselves there
 * when called from another thread. The current notice, its owning activity and its expiry task are
 * shared static state. A message given to queueForLobby is shown by the next showPendingLobby
 * call.
 */
package com.zalvator.game.ui;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/** Small notice shown at the bottom of an activity, optionally with an action. */
public final class HypeEntryNotice {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static LinearLayout notice;
    /**
     * Held weakly, so the notice does not keep a finished activity alive.
     */
    private static WeakReference<Activity> owner = new WeakReference<Activity>(null);
    private static Runnable expiry;
    /**
     * Holds one message: a later queueForLobby replaces an unshown one, and showPendingLobby
     * consumes it once.
     */
    private static String pendingLobbyMessage;

    private HypeEntryNotice() {
    }

    public static void queueForLobby(String message) {
        pendingLobbyMessage = message;
    }

    public static void showPendingLobby(final Activity activity) {
        final String message = pendingLobbyMessage;
        pendingLobbyMessage = null;
        if (message != null) show(activity, message);
    }

    public static void show(final Activity activity, final String message) {
        show(activity, message, null, null);
    }

    public static void show(final Activity activity, final String message, final String actionLabel,
        final Runnable action) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MAIN.post(new Runnable() { public void run() { show(activity, message, actionLabel, action); } });
            return;
        }
        // Finishing or destroyed activities and empty messages are ignored; otherwise the previous
        // notice is removed first, so only one is ever attached.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()
            || message == null || message.isEmpty()) return;
        dismissCurrent();

        final FrameLayout root = (FrameLayout) activity.findViewById(android.R.id.content);
        if (root == null) return;
        // Sizes follow a 1500 by 1080 reference screen and use the smaller ratio. A 2400 by 1080
        // screen gives min(1.0, 1.6) = 1.0, so the notice is 600 px wide and sits 100 px above the
        // bottom.
        float density = activity.getResources().getDisplayMetrics().heightPixels / 1080.0F;
        float screenScale = Math.min(density,
            activity.getResources().getDisplayMetrics().widthPixels / 1500.0F);

        LinearLayout toast = new LinearLayout(activity);
        toast.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(0xE61B1B1B);
        shape.setCornerRadius(6.0F * screenScale);
        toast.setBackground(shape);
        toast.setPadding(Math.round(16 * screenScale), Math.round(12 * screenScale),
            Math.round(16 * screenScale), Math.round(12 * screenScale));

        Typeface font = Typeface.DEFAULT;
        // If the bundled font cannot be loaded, the default typeface is kept.
        try {
            font = Typeface.createFromAsset(activity.getAssets(),
                "fonts/hype_creator189_montserrat_regular.ttf");
        } catch (RuntimeException ignored) {}

        TextView text = new TextView(activity);
        text.setText(message);
        text.setTextColor(0xFFEEEEEE);
        text.setTypeface(font);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18 * screenScale);
        text.setGravity(Gravity.CENTER);
        text.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        toast.addView(text, new LinearLayout.LayoutParams(-1, -2));

        if (actionLabel != null && action != null) {
            TextView button = new TextView(activity);
            button.setText(actionLabel);
            button.setTypeface(font);
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18 * screenScale);
            button.setTextColor(0xFFE47171);
            button.setGravity(Gravity.CENTER);
            button.setPadding(0, Math.round(14 * screenScale), 0, Math.round(6 * screenScale));
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // The notice is removed before the action runs, so a notice the action shows
                    // is not removed by this click.
                    dismiss(activity);
                    action.run();
                }
            });
            toast.addView(button, new LinearLayout.LayoutParams(-1, -2));
        }

        FrameLayout.LayoutParams position = new FrameLayout.LayoutParams(
            Math.round(600 * screenScale), FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        position.bottomMargin = Math.round(100 * screenScale);
        root.addView(toast, position);
        notice = toast;
        owner = new WeakReference<Activity>(activity);
        toast.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View view) {
            }

            public void onViewDetachedFromWindow(View view) {
                // A notice whose window goes away is forgotten, so it does not keep its activity alive.
                if (notice == view) {
                    notice = null;
                    dismissCurrent();
                }
            }
        });

        // notices without an action disappear on their own
        if (action == null) {
            // Nine seconds later the notice goes away unless it was already replaced or dismissed;
            // dismissCurrent cancels this task in both cases.
            expiry = new Runnable() { public void run() { dismiss(activity); } };
            MAIN.postDelayed(expiry, 9_000L);
        }
    }

    public static void dismiss(final Activity activity) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MAIN.post(new Runnable() { public void run() { dismiss(activity); } });
            return;
        }
        // Only the activity that owns the current notice can dismiss it, so a stale call from
        // another activity leaves a newer notice in place.
        if (owner.get() == activity) dismissCurrent();
    }

    /**
     * Cancels the pending expiry, detaches the view if it is still attached and forgets the owner;
     * with nothing shown, it only resets these fields.
     */
    private static void dismissCurrent() {
        if (expiry != null) {
            MAIN.removeCallbacks(expiry);
            expiry = null;
        }
        if (notice != null && notice.getParent() instanceof ViewGroup) {
            ((ViewGroup) notice.getParent()).removeView(notice);
        }
        notice = null;
        owner.clear();
    }
}
