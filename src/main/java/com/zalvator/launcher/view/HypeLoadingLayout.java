/*
 * Draws a full-screen loading screen: a background image scaled to cover the view, a centered logo
 * that pulses and is crossed now and then by a light sweep, and a spinning arc in the bottom-right
 * corner. The outer layout sizes both children in onMeasure against a 984×441 reference, and zooms
 * itself in once each time it is attached. Logo and Ring share the Animated base, which runs their
 * ValueAnimators only while the view is attached and its window is visible. Images come from app
 * assets; a failed load leaves null and that layer is just not drawn.
 */
package com.zalvator.launcher.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;

import java.io.InputStream;

public final class HypeLoadingLayout extends FrameLayout {
    private final Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF backgroundRect = new RectF();
    private final Bitmap backgroundImage;
    private final Logo logo;
    private final Ring spinner;

    public HypeLoadingLayout(Context context) {
        this(context, null);
    }

    public HypeLoadingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // FrameLayout skips onDraw by default, so this is needed for the background bitmap to be
        // painted.
        setWillNotDraw(false);
        setBackgroundColor(0xFF06090F);
        setClickable(false);

        // Asset paths are relative to the APK assets folder; load returns null on any failure.
        backgroundImage = load(context, "hype_novo/loading/background.webp");
        logo = new Logo(context, load(context, "hype_novo/loading/logo.png"));
        spinner = new Ring(context);

        // The 1×1 sizes are placeholders; onMeasure overwrites them on every pass.
        addView(logo, new LayoutParams(1, 1, android.view.Gravity.CENTER));
        addView(spinner, new LayoutParams(1, 1, android.view.Gravity.END | android.view.Gravity.BOTTOM));
    }

    /**
     * Closes the stream with try-with-resources and turns any exception into null, so callers must
     * null-check.
     */
    private static Bitmap load(Context context, String asset) {
        try (InputStream stream = context.getAssets().open(asset)) {
            return BitmapFactory.decodeStream(stream);
        } catch (Exception ignored) {
            return null;
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        View lottie = findViewWithTag("hype-loading-logo-id");
        View spin = findViewWithTag("hype-loading-spinner-id");
        if (lottie != null) {
            logo.setId(lottie.getId());
            removeView(lottie);
        }
        if (spin != null) {
            spinner.setId(spin.getId());
            removeView(spin);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Picks the smaller ratio to a 984×441 reference so children keep their proportions.
        // Example: 1968×882 gives scale 2, so the logo is 720×410, the ring 96 with margins 144
        // and 64.
        float scale = Math.min(MeasureSpec.getSize(widthMeasureSpec) / 984f,
                MeasureSpec.getSize(heightMeasureSpec) / 441f);
        LayoutParams logoParams = (LayoutParams) logo.getLayoutParams();
        // Math.max keeps each size at least 1 px when the spec size is 0.
        logoParams.width = Math.max(1, Math.round(360 * scale));
        logoParams.height = Math.max(1, Math.round(205 * scale));
        LayoutParams ringParams = (LayoutParams) spinner.getLayoutParams();
        ringParams.width = ringParams.height = Math.max(1, Math.round(48 * scale));
        ringParams.rightMargin = Math.round(72 * scale);
        ringParams.bottomMargin = Math.round(32 * scale);
        // Child params must be set before super.onMeasure, which measures children from them.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (backgroundImage == null) {
            return;
        }
        // Math.max gives a "cover" fit: the image fills both axes and the overflow is cropped
        // evenly. Example: a 1000×500 image in a 2000×1500 view gives scale 3, so 3000×1500 with
        // left at −500.
        float scale = Math.max(width / (float) backgroundImage.getWidth(), height / (float) backgroundImage.getHeight());
        float imageWidth = backgroundImage.getWidth() * scale;
        float imageHeight = backgroundImage.getHeight() * scale;
        backgroundRect.set((width - imageWidth) / 2f, (height - imageHeight) / 2f,
                (width + imageWidth) / 2f, (height + imageHeight) / 2f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (backgroundImage != null) {
            canvas.drawBitmap(backgroundImage, null, backgroundRect, imagePaint);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A one-shot entrance zoom from 105% down to full size over 700 ms, replayed on every
        // attach.
        setScaleX(1.05f);
        setScaleY(1.05f);
        animate().scaleX(1f).scaleY(1f).setDuration(700L)
                .setInterpolator(new DecelerateInterpolator(1.5f)).start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels the zoom so a detach mid-animation leaves no pending animator on this view.
        animate().cancel();
        super.onDetachedFromWindow();
    }

    /**
     * Draws the logo fitted inside its bounds and runs two loops: a scale pulse and a shine band
     * that crosses the logo at the start of each 3 s cycle.
     */
    private static final class Logo extends Animated {
        final Bitmap bitmap;
        final Paint image = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final Paint shine = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF dest = new RectF();
        ValueAnimator pulse;
        ValueAnimator sweep;
        /**
         * Negative means no shine this frame; 0..1 is the band's eased position across the logo.
         */
        float phase = -1f;

        Logo(Context context, Bitmap bitmap) {
            super(context);
            this.bitmap = bitmap;
            shine.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        }

        @Override
        void running(boolean runningNow) {
            if (!runningNow) {
                if (pulse != null) pulse.cancel();
                if (sweep != null) sweep.cancel();
                return;
            }
            // Guards against starting a second pair of animators on repeated visible callbacks.
            if (pulse != null && pulse.isStarted()) {
                return;
            }
            PathInterpolator easing = new PathInterpolator(0.4f, 0f, 0.2f, 1f);
            // Reverse repeat makes the scale swing 1.0→1.04→1.0, each half lasting 900 ms.
            pulse = ValueAnimator.ofFloat(1f, 1.04f);
            pulse.setDuration(900L);
            pulse.setRepeatCount(ValueAnimator.INFINITE);
            pulse.setRepeatMode(ValueAnimator.REVERSE);
            pulse.setInterpolator(easing);
            pulse.addUpdateListener(animation -> {
                float scale = (float) animation.getAnimatedValue();
                setScaleX(scale);
                setScaleY(scale);
            });
            pulse.start();

            sweep = ValueAnimator.ofFloat(0f, 1f);
            sweep.setDuration(3000L);
            sweep.setRepeatCount(ValueAnimator.INFINITE);
            sweep.setInterpolator(new LinearInterpolator());
            sweep.addUpdateListener(animation -> {
                float value = animation.getAnimatedFraction();
                // Only the first 30% of the cycle (900 ms) shows the shine, remapped to 0..1 and
                // eased; the other 2100 ms set phase to −1 so onDraw takes the plain path.
                phase = value < 0.3f ? easing.getInterpolation(value / 0.3f) : -1f;
                invalidate();
            });
            sweep.start();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Bitmap source = bitmap;
            if (source == null) {
                return;
            }
            // Math.min gives a "contain" fit, centring the whole bitmap inside the view.
            float scale = Math.min(getWidth() / (float) source.getWidth(), getHeight() / (float) source.getHeight());
            float visualWidth = source.getWidth() * scale;
            float visualHeight = source.getHeight() * scale;
            dest.set((getWidth() - visualWidth) / 2f, (getHeight() - visualHeight) / 2f,
                    (getWidth() + visualWidth) / 2f, (getHeight() + visualHeight) / 2f);
            if (phase < 0f) {
                canvas.drawBitmap(source, null, dest, image);
                return;
            }

            // An offscreen layer holds only the logo, so the SRC_ATOP shine paints just over the
            // logo's opaque pixels, not the background.
            int saved = canvas.saveLayer(dest, null);
            canvas.drawBitmap(source, null, dest, image);
            float highlight = visualWidth * 0.22f;
            // The band centre runs from 2 band-widths left of the logo to 2 past its right edge.
            // Example: width 100 gives highlight 22, so the centre goes from left−44 to left+144
            // and the band is off the logo at both ends.
            float center = dest.left - highlight * 2f + (visualWidth + highlight * 4f) * phase;
            shine.setShader(new LinearGradient(center - highlight, 0f, center + highlight, visualHeight * 0.36f,
                    new int[]{0x00FFFFFF, 0x8CFFFFFF, 0x00FFFFFF}, new float[]{0f, 0.5f, 1f},
                    Shader.TileMode.CLAMP));
            canvas.drawRect(dest, shine);
            canvas.restoreToCount(saved);
        }
    }

    /**
     * A circular spinner: a faint full track plus a coloured arc that turns once every 1.4 s while
     * its length swells and shrinks.
     */
    private static final class Ring extends Animated {
        final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        final RectF oval = new RectF();
        ValueAnimator rotation;
        float phase;

        Ring(Context context) {
            super(context);
            line.setStyle(Paint.Style.STROKE);
            line.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override
        void running(boolean runningNow) {
            if (!runningNow) {
                if (rotation != null) rotation.cancel();
                return;
            }
            // Same guard as Logo: a running rotation is not restarted.
            if (rotation != null && rotation.isStarted()) {
                return;
            }
            rotation = ValueAnimator.ofFloat(0f, 1f);
            rotation.setDuration(1400L);
            rotation.setRepeatCount(ValueAnimator.INFINITE);
            rotation.setInterpolator(new LinearInterpolator());
            rotation.addUpdateListener(animation -> {
                phase = animation.getAnimatedFraction();
                invalidate();
            });
            rotation.start();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The stroke is 1/16 of the width, at least 1 px; the oval is inset by half a stroke
            // so the stroke stays inside the bounds.
            float stroke = Math.max(1f, getWidth() / 16f);
            line.setStrokeWidth(stroke);
            oval.set(stroke / 2f, stroke / 2f, getWidth() - stroke / 2f, getHeight() - stroke / 2f);
            line.setColor(0x40FFFFFF);
            canvas.drawOval(oval, line);
            line.setColor(0xFFC93D3D);
            // The start angle begins at −90° (top) and turns a full circle per cycle; the sweep is
            // 90° at phase 0 and 1 and peaks at 200° at phase 0.5, as sin(π·phase) rises and
            // falls.
            canvas.drawArc(oval, phase * 360f - 90f,
                    (float) Math.sin(phase * Math.PI) * 110f + 90f, false, line);
        }
    }

    /**
     * Base for the decorative children: not clickable, focusable or seen by accessibility, and it
     * maps attach, detach and window-visibility changes to running(true/false).
     */
    private abstract static class Animated extends View {
        Animated(Context context) {
            super(context);
            setClickable(false);
            setFocusable(false);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            running(getWindowVisibility() == VISIBLE);
        }

        @Override
        protected void onDetachedFromWindow() {
            running(false);
            super.onDetachedFromWindow();
        }

        @Override
        protected void onWindowVisibilityChanged(int visibility) {
            super.onWindowVisibilityChanged(visibility);
            // Visibility changes can come while detached, so attachment is checked as well.
            running(isAttachedToWindow() && visibility == VISIBLE);
        }

        abstract void running(boolean runningNow);
    }
}
