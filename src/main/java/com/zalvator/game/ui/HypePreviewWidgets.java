/*
 * Builds two kinds of preview controls. style turns a stock SeekBar into a ruler track with a
 * square pin thumb, both drawn by inner drawables that read the shared unit through scale.
 * Overflow wraps a scrollable child with edge chevrons that are shown only while the child can
 * still scroll that way. It re-checks on every layout and scroll through ViewTreeObserver
 * listeners, which are added on attach and removed on detach.
 */
package com.zalvator.game.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Preview widgets: a styled seek bar (ruler track and pin thumb) and
 * scroll-overflow indicators. Every size and stroke multiplies by the one
 * {@code unit} the caller computes.
 */
final class HypePreviewWidgets {
    /**
     * Pixels per design unit; every dimension is a design value multiplied by it.
     */
    private final float unit;

    private HypePreviewWidgets(float unit) { this.unit = unit; }

    /**
     * Rounds to the nearest pixel; for example, unit 2.75 makes 11 into 30.25, which rounds to 30.
     */
    private int scale(float dp) { return Math.round(dp * unit); }

    /** Accent fill and rail colours. */
    static final int ACCENT = 0xffc93d3d, LINE = 0xff292929;

    /** Applies the ruler track and pin thumb to a stock {@code SeekBar}. */
    static void style(SeekBar bar, float unit) {
        // An instance is needed because RulerTrack and Pin are inner classes that call scale.
        HypePreviewWidgets chrome = new HypePreviewWidgets(unit);
        bar.setProgressDrawable(chrome.new RulerTrack(bar));
        bar.setThumb(chrome.new Pin());
        // 11 units is half the Pin's 22-unit intrinsic width, which keeps the thumb centred on the
        // track ends.
        bar.setThumbOffset(chrome.scale(11f));
        // Without this the track would be cut by a gap around the thumb.
        bar.setSplitTrack(false);
        // Drop the theme background; the padded track draws the range.
        bar.setBackground(null);
        int trackInset = chrome.scale(12f);
        // The 12-unit side padding insets the track bounds, so both ends of the range sit inside
        // the view.
        bar.setPadding(trackInset, 0, trackInset, 0);
        // The tints are cleared so the theme cannot recolour the custom drawables.
        bar.setProgressTintList(null);
        bar.setThumbTintList(null);
        bar.setProgressBackgroundTintList(null);
        // 30 units of height give room for the 22-unit thumb.
        bar.setMinimumHeight(chrome.scale(30f));
    }

    static class VerticalOverflow extends Overflow {
        /**
         * Accepts any View as the child; sync relies on its vertical scroll checks.
         */
        VerticalOverflow(Context context, View child, String tag, float unit) {
            super(context, child, tag, unit, true);
        }
    }

    /** Horizontal ruler track: flat grey rail + accent fill between the
     * neutral point and the value (the neutral point is the middle when the
     * max is 200, otherwise the start). */
    final class RulerTrack extends Drawable {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final SeekBar bar;

        RulerTrack(SeekBar bar) { this.bar = bar; }

        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            float cy = bounds.exactCenterY();
            float left = bounds.left, right = bounds.right, w = right - left;

            // Grey rail only — endpoints are quiet, no caps/bookends.
            paint.setColor(LINE);
            // The floor of 1 px keeps the rail visible when unit is small; for example, unit 0.2
            // makes scale(2) round to 0.
            paint.setStrokeWidth(Math.max(1f, scale(2)));
            canvas.drawLine(left, cy, right, cy, paint);

            // The floor of 1 avoids division by zero when the bar's max is 0.
            int max = Math.max(1, bar.getMax());
            // Example with width 300, left 0 and max 200: progress 50 maps to 75, so the fill runs
            // 75..150, left of the middle; progress 150 maps to 225, so it runs 150..225. With max
            // 100 and progress 40 the neutral point is 0 and the fill runs 0..120.
            boolean symmetric = (max == 200);
            float neutral = symmetric ? left + w / 2f : left;
            float center = Math.min(neutral, left + w * bar.getProgress() / max);
            float thumb = Math.max(neutral, left + w * bar.getProgress() / max);

            paint.setColor(ACCENT);
            paint.setStrokeWidth(scale(2.5f));
            paint.setStrokeCap(Paint.Cap.BUTT);
            canvas.drawLine(center, cy, thumb, cy, paint);
            paint.setStrokeCap(Paint.Cap.BUTT);
        }

        /**
         * ProgressBar signals a progress change through the drawable's level; draw reads
         * getProgress directly, so a redraw is all that is needed.
         */
        @Override protected boolean onLevelChange(int level) { invalidateSelf(); return true; }
        /**
         * Alpha and colour filters are ignored by both drawables.
         */
        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(ColorFilter cf) {}
        /**
         * Only lines are drawn, and the rest of the bounds stays transparent.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    /** The pin thumb: a filled accent square with a white centered square. */
    final class Pin extends Drawable {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            float cx = bounds.exactCenterX(), cy = bounds.exactCenterY();
            // For example, unit 2 gives s = 16, a 32 px accent square, and a white inner square
            // with half-size 5.6, about 11 px across.
            float s = scale(8f); // half-size

            paint.setStyle(Paint.Style.FILL);
            paint.setColor(ACCENT);
            canvas.drawRect(cx - s, cy - s, cx + s, cy + s, paint);
            paint.setColor(0xffffffff);
            float inner = s * 0.35f;
            canvas.drawRect(cx - inner, cy - inner, cx + inner, cy + inner, paint);
        }

        /**
         * 22 units exceeds the 16-unit square, leaving a margin inside the thumb bounds.
         */
        @Override public int getIntrinsicWidth() { return scale(22f); }
        @Override public int getIntrinsicHeight() { return scale(22f); }
        @Override public void setAlpha(int alpha) {}
        @Override public void setColorFilter(ColorFilter cf) {}
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    /** A scrollable child with a fading chevron on each edge it can still scroll toward. */
    static class Overflow extends FrameLayout {
        final View child; final TextView first, last;
        final boolean vertical;
        /**
         * The same listener instances are kept in fields so that exactly these objects can be
         * removed on detach.
         */
        final ViewTreeObserver.OnGlobalLayoutListener layout =
                this::sync;
        final ViewTreeObserver.OnScrollChangedListener scrolling =
                this::sync;
        /**
         * The observer used for registration is kept so removal targets the same one.
         */
        ViewTreeObserver observer;

        Overflow(Context context, View child, String tag, float unit,
                 boolean vertical) {
            super(context);
            this.child = child;
            this.vertical = vertical;
            // The child fills the frame, and the chevrons added after it draw on top.
            addView(child, new FrameLayout.LayoutParams(-1, -1));
            // Chevron tags get a direction suffix; for example, tag "x" on a horizontal frame
            // gives "x-left" and "x-right".
            first = edge(context, vertical ? "⌃" : "‹", true,
                    tag + (vertical ? "-up" : "-left"), unit);
            last = edge(context, vertical ? "⌄" : "›", false,
                    tag + (vertical ? "-down" : "-right"), unit);
        }

        /** Adds a hidden chevron whose gradient fades away from its edge. */
        TextView edge(Context context, String glyph, boolean before,
                              String tag, float unit) {
            TextView view = new TextView(context);
            view.setText(glyph); view.setTextColor(0xffffffff);
            // Text size is in pixels: 19 units for vertical frames, 22 units for horizontal ones.
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    (vertical ? 19f : 22f) * unit);
            // If the asset font cannot be loaded, the exception is swallowed and the default
            // typeface stays.
            try {
                view.setTypeface(Typeface.createFromAsset(context.getAssets(),
                        "hype_novo/fonts/montserrat_bold.ttf"));
            } catch (Exception ignored) {}
            view.setGravity(Gravity.CENTER); view.setTag(tag);
            // Indicators must never intercept touches.
            view.setClickable(false); view.setFocusable(false);
            view.setImportantForAccessibility(
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            // Fades from near-opaque dark at the chevron's own edge to fully transparent toward
            // the content.
            view.setBackground(new GradientDrawable(vertical
                    ? (before ? GradientDrawable.Orientation.TOP_BOTTOM
                    : GradientDrawable.Orientation.BOTTOM_TOP)
                    : (before ? GradientDrawable.Orientation.LEFT_RIGHT
                    : GradientDrawable.Orientation.RIGHT_LEFT),
                    new int[] {0xee11151b, 0x0011151b}));
            // Starts hidden until sync runs. Vertical chevrons are full-width and 20 units tall at
            // top or bottom; horizontal ones are 22 units wide and full-height at start or end.
            view.setVisibility(View.GONE); addView(view, vertical
                    ? new FrameLayout.LayoutParams(-1, Math.round(20f * unit),
                    before ? Gravity.TOP : Gravity.BOTTOM)
                    : new FrameLayout.LayoutParams(Math.round(22f * unit), -1,
                    (before ? Gravity.START : Gravity.END)
                            | Gravity.CENTER_VERTICAL));
            return view;
        }

        void sync() {
            // Direction -1 asks whether content lies before the current position; a child that
            // cannot scroll makes both checks false, so both chevrons stay hidden.
            boolean beyond = vertical
                    ? child.canScrollVertically(-1)
                    : child.canScrollHorizontally(-1);
            boolean end = vertical
                    ? child.canScrollVertically(1)
                    : child.canScrollHorizontally(1);
            first.setVisibility(beyond ? VISIBLE : GONE);
            last.setVisibility(end ? VISIBLE : GONE);
        }

        /**
         * Registers on attach and syncs at once, so the chevrons are correct before any layout or
         * scroll event arrives.
         */
        @Override protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            observer = getViewTreeObserver();
            observer.addOnGlobalLayoutListener(layout);
            observer.addOnScrollChangedListener(scrolling);
            sync();
        }

        @Override protected void onDetachedFromWindow() {
            // Removing listeners from an observer that is no longer alive throws, hence the
            // isAlive check.
            if (observer != null && observer.isAlive()) {
                observer.removeOnGlobalLayoutListener(layout);
                observer.removeOnScrollChangedListener(scrolling);
            }
            observer = null; super.onDetachedFromWindow();
        }
    }

    static class HorizontalOverflow extends Overflow {
        /**
         * The horizontal variant requires a HorizontalScrollView child, unlike the vertical one.
         */
        HorizontalOverflow(Context context, HorizontalScrollView child,
                           String tag, float unit) { super(context, child, tag, unit, false); }
    }
}
