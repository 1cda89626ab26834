/*
 * Draws a full-screen overlay that takes no input: it flashes a coloured edge glow when health or
 * armor changes and shows a short expanding ring at a given point. Every public entry point posts
 * its work to the UI thread and uses the shared static owner, view and visible fields, so only the
 * activity last passed to install can drive the overlay. install must run first, and setVisible
 * shows or hides the overlay. observe and interaction do nothing while it is hidden. observe feeds
 * readings into HypeVitalFeedbackState, and PulseView.onDraw reads its kind and fading alpha each
 * frame, redrawing until both the glow and the ring have faded.
 */
package com.zalvator.game.ui;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public final class HypeVitalFeedback {
    private static Activity owner;
    private static PulseView view;
    private static boolean visible;

    private HypeVitalFeedback() {
    }

    public static void install(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Installing again on the same activity keeps the existing view. A different
                // activity gets a new view, and the old one is first removed from its parent.
                if (owner == activity && view != null) return;
                if (view != null && view.getParent() instanceof ViewGroup)
                    ((ViewGroup) view.getParent()).removeView(view);
                owner = activity;
                visible = false;
                view = new PulseView(activity);
                // The overlay starts hidden because visible was just cleared, and it stays hidden
                // until setVisible(true).
                view.setVisibility(View.GONE);
                ((FrameLayout) activity.findViewById(android.R.id.content)).addView(view,
                        new FrameLayout.LayoutParams(-1, -1));
            }
        });
    }

    public static void setVisible(final Activity activity, final boolean newVisible) {
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Calls from an activity other than the current owner are ignored.
                if (owner != activity || view == null) return;
                // Only a real change resets the state and the ring, so repeated calls with the
                // same value leave a running animation alone.
                if (visible != newVisible) {
                    visible = newVisible;
                    view.state.reset();
                    view.ringAt = 0L;
                    view.setVisibility(newVisible ? View.VISIBLE : View.GONE);
                    view.invalidate();
                }
            }
        });
    }

    public static void observe(final Activity activity, final int health, final int armor) {
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (owner != activity || view == null || !visible) return;
                // While the window is not shown, the baseline is dropped, so the first reading
                // after returning is stored as a new baseline rather than flashed as a change.
                if (view.getWindowVisibility() != View.VISIBLE) {
                    view.state.reset();
                    return;
                }
                if (view.state.update(health, armor, android.os.SystemClock.uptimeMillis()))
                    view.postInvalidateOnAnimation();
            }
        });
    }

    public static void interaction(final Activity activity,
                                   final float normalizedX,
                                   final float normalizedY) {
        // Coordinates are fractions of the view size, and NaN, infinite or out-of-range values are
        // dropped before anything is posted.
        if (activity == null || !Float.isFinite(normalizedX) || !Float.isFinite(normalizedY)
                || normalizedX < 0f || normalizedX > 1f || normalizedY < 0f || normalizedY > 1f) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (owner != activity || view == null || !visible) return;
                view.ringX = normalizedX;
                view.ringY = normalizedY;
                // A nonzero timestamp starts the ring, and onDraw sets it back to 0 once 300 ms
                // have passed.
                view.ringAt = android.os.SystemClock.uptimeMillis();
                view.postInvalidateOnAnimation();
            }
        });
    }

    private static final class PulseView extends View {
        final HypeVitalFeedbackState state = new HypeVitalFeedbackState();
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // One row per palette (damage, heal, armor), one column per screen edge (left, right, top, bottom).
        final Shader[][] gradients = new Shader[3][4];
        /**
         * Width of the glow strips in pixels. It stays 0 until onSizeChanged runs, and while it is
         * 0 onDraw skips the glow.
         */
        float edge;
        float ringX;
        float ringY;
        long ringAt;

        PulseView(Activity context) {
            super(context);
            setClickable(false);
            setFocusable(false);
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            // 7.5% of the shorter side, so a 1080x2400 view gets an 81 px strip.
            edge = Math.min(width, height) * 0.075f;
            int[] colors = new int[]{0x88c93d3d, 0x6654c98e, 0x667cb9e8};
            for (int i = 0; i < colors.length; i++) {
                // Clearing the alpha byte keeps the colour but makes it fully transparent, so each
                // gradient fades from solid at the screen edge to nothing inward.
                int transparent = colors[i] & 0x00ffffff;
                gradients[i][0] = new LinearGradient(0, 0, edge, 0,
                        colors[i], transparent, Shader.TileMode.CLAMP);
                // The right and bottom gradients start at the far edge and run back toward the
                // centre.
                gradients[i][1] = new LinearGradient(width, 0, width - edge, 0,
                        colors[i], transparent, Shader.TileMode.CLAMP);
                gradients[i][2] = new LinearGradient(0, 0, 0, edge,
                        colors[i], transparent, Shader.TileMode.CLAMP);
                gradients[i][3] = new LinearGradient(0, height, 0, height - edge,
                        colors[i], transparent, Shader.TileMode.CLAMP);
            }
        }

        @Override
        protected void onWindowVisibilityChanged(int visibility) {
            super.onWindowVisibilityChanged(visibility);
            // Losing window visibility drops the baseline and the ring, the same as the check in
            // observe.
            if (visibility != View.VISIBLE) {
                state.reset();
                ringAt = 0L;
            }
        }

        @Override
        protected void onDetachedFromWindow() {
            state.reset();
            ringAt = 0L;
            super.onDetachedFromWindow();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            long now = android.os.SystemClock.uptimeMillis();
            float alpha = state.alpha(now);
            boolean changed = false;
            if (alpha > 0f && edge > 0f) {
                changed = true;
                // Maps state kinds to gradient rows: HEAL to 1, ARMOR to 2, and DAMAGE or anything
                // else to 0.
                int direction = state.kind() == HypeVitalFeedbackState.HEAL ? 1
                        : state.kind() == HypeVitalFeedbackState.ARMOR ? 2 : 0;
                paint.setStyle(Paint.Style.FILL);
                // Paint alpha scales the shader colours, so the pulse fades without rebuilding the
                // gradients.
                paint.setAlpha(Math.round(alpha * 255f));
                paint.setShader(gradients[direction][0]);
                canvas.drawRect(0, 0, edge, getHeight(), paint);
                paint.setShader(gradients[direction][1]);
                canvas.drawRect(getWidth() - edge, 0, getWidth(), getHeight(), paint);
                paint.setShader(gradients[direction][2]);
                // The top and bottom strips are inset by edge on both sides, so they never overlap
                // the side strips in the corners.
                canvas.drawRect(edge, 0, getWidth() - edge, edge, paint);
                paint.setShader(gradients[direction][3]);
                canvas.drawRect(edge, getHeight() - edge, getWidth() - edge, getHeight(), paint);
                paint.setShader(null);
            }
            if (ringAt > 0L) {
                // For example, 150 ms after the touch progress is 0.5, which gives a radius of 16
                // dp and alpha 90.
                float progress = (now - ringAt) / 300f;
                if (progress >= 0f && progress < 1f) {
                    changed = true;
                    float density = getResources().getDisplayMetrics().density;
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(1.5f * density);
                    paint.setColor(0xffc93d3d);
                    paint.setAlpha(Math.round((1f - progress) * 180f));
                    canvas.drawCircle(ringX * getWidth(), ringY * getHeight(),
                            (10f + progress * 12f) * density, paint);
                } else {
                    // A finished ring, or one whose start time is later than now, is cleared so
                    // later frames skip it.
                    ringAt = 0L;
                }
            }
            // Frames are requested only while something was drawn, so an idle overlay stops
            // scheduling redraws.
            if (changed) postInvalidateOnAnimation();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Never consumes touches, so input passes through to the views underneath.
            return false;
        }
    }
}
