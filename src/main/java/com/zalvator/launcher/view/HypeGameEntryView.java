/*
 * Draws an animated game-entry splash: a drifting background, a gently rocking overlay and logo,
 * and a status line, redrawn every animation frame while the view is attached and shown. Bitmaps
 * are loaded once in the constructor, with the logo trimmed by crop, and any that are null are
 * skipped when drawing. LogoGeometry.fitScale sizes the logo both here and in the nested Logo
 * view, which draws the same trimmed logo with a breathing scale and a periodic light sweep. Each
 * view's redraw loop stops while it is hidden, and the attach and visibility callbacks restart it.
 */
package com.zalvator.launcher.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.zalvator.launcher.util.HypeLanguage;
import com.zalvator.launcher.util.LauncherProgress;

public final class HypeGameEntryView extends View {
    public static final class LogoGeometry {
        private LogoGeometry() {
        }

        /**
         * Returns the scale that fits the image inside maxWidth by maxHeight, divided by growth to
         * leave that much headroom; e.g. a 460x316 box, a 920x316 image and growth 1.04 give
         * min(0.5, 1.0) / 1.04 ≈ 0.481.
         */
        public static float fitScale(
                float maxWidth,
                float maxHeight,
                int imageWidth,
                int imageHeight,
                float growth
        ) {
            // Non-positive, infinite or NaN sizes, and growth below 1, all yield 0, so the logo is
            // drawn at zero size instead of failing.
            if (
                    maxWidth <= 0f
                            || maxHeight <= 0f
                            || imageWidth <= 0
                            || imageHeight <= 0
                            || growth < 1f
                            || !Float.isFinite(maxWidth)
                            || !Float.isFinite(maxHeight)
                            || !Float.isFinite(growth)
            ) {
                return 0f;
            }
            return Math.min(maxWidth / imageWidth, maxHeight / imageHeight) / growth;
        }
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Bitmap background;
    private final Bitmap graphics;
    private final Bitmap logo;
    /**
     * Uptime at construction; the time elapsed since then drives every animation phase and the
     * status text.
     */
    private final long start = SystemClock.uptimeMillis();
    /**
     * Reused as the destination of each bitmap in every frame.
     */
    private final RectF rect = new RectF();

    public HypeGameEntryView(Context context) {
        super(context);
        background = HypeLauncherUi.bitmap(context, "hype_novo/entry/background.webp");
        graphics = HypeLauncherUi.bitmap(context, "hype_novo/entry/graphics.png");
        logo = crop(HypeLauncherUi.bitmap(context, "hype_novo/loading/logo.png"));
        setBackgroundColor(0xFF06090F);
    }

    /**
     * The attributes are ignored; construction is the same as from a context alone.
     */
    public HypeGameEntryView(Context context, AttributeSet attributes) {
        this(context);
    }

    // Trims transparent borders, keeping a small margin around the visible pixels.
    static Bitmap crop(Bitmap source) {
        if (source == null || !source.hasAlpha()) {
            return source;
        }
        int width = source.getWidth();
        int height = source.getHeight();
        int left = width;
        int top = height;
        int right = -1;
        int bottom = -1;
        // One row buffer, refilled for each y, avoids reading the whole bitmap at once.
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            source.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                // Pixels with alpha 0 or 1 count as transparent; anything higher widens the
                // bounds.
                if ((row[x] >>> 24) > 1) {
                    left = Math.min(left, x);
                    top = Math.min(top, y);
                    right = Math.max(right, x);
                    // Rows are scanned top to bottom, so the last visible row seen is the lowest.
                    bottom = y;
                }
            }
        }
        // The bounds keep their initial values only when no pixel was visible, and the source is
        // then returned unchanged.
        if (right < left) {
            return source;
        }
        // Right and bottom are inclusive indices, so adding 5 to make them exclusive ends gives a
        // 4-pixel margin on every side, clamped to the bitmap; visible columns 10..99 of 200
        // become 6..104, a width of 98.
        left = Math.max(0, left - 4);
        top = Math.max(0, top - 4);
        right = Math.min(width, right + 5);
        bottom = Math.min(height, bottom + 5);
        return Bitmap.createBitmap(source, left, top, right - left, bottom - top);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        long now = SystemClock.uptimeMillis() - start;
        float width = getWidth();
        float height = getHeight();
        // Scales against a 1280x720 design using the larger ratio: 1920x1080 gives 1.5, while
        // 2400x1080 gives max(1.875, 1.5) = 1.875.
        float scale = Math.max(width / 1280f, height / 720f);
        float centerX = width / 2f;
        float centerY = height / 2f;

        if (background != null) {
            // Cover fit (the larger ratio fills both axes), then enlarged by 6.3% so the bitmap
            // overhangs the view while it is shifted by the drift offsets.
            float fit = Math.max(width / background.getWidth(), height / background.getHeight()) * 1.063f;
            float drawWidth = background.getWidth() * fit;
            float drawHeight = background.getHeight() * fit;
            float driftX = LauncherProgress.horizontal(now) * scale;
            float driftY = LauncherProgress.vertical(now) * scale;
            rect.set(
                    centerX - drawWidth / 2f + driftX,
                    centerY - drawHeight / 2f + driftY,
                    centerX + drawWidth / 2f + driftX,
                    centerY + drawHeight / 2f + driftY
            );
            canvas.drawBitmap(background, null, rect, paint);
        }

        // One sine value feeds both rotations, so the overlay and the logo rock in step.
        float pulse = (float) Math.sin(LauncherProgress.phase(now));
        if (graphics != null) {
            canvas.save();
            // The angle is pulse * 0.006 radians, at most about 0.34 degrees, around the view
            // centre.
            canvas.rotate((float) Math.toDegrees(pulse * 0.006), centerX, centerY);
            float fit = Math.max(width / graphics.getWidth(), height / graphics.getHeight()) * 1.04f;
            rect.set(
                    centerX - graphics.getWidth() * fit / 2f,
                    centerY - graphics.getHeight() * fit / 2f,
                    centerX + graphics.getWidth() * fit / 2f,
                    centerY + graphics.getHeight() * fit / 2f
            );
            canvas.drawBitmap(graphics, null, rect, paint);
            canvas.restore();
        }

        if (logo != null) {
            canvas.save();
            // The logo centre sits 10 design units above the view centre, and it rotates about
            // that point.
            float logoY = centerY - 10f * scale;
            canvas.rotate((float) Math.toDegrees(pulse * 0.007), centerX, logoY);
            float fit = LogoGeometry.fitScale(
                    Math.min(460f * scale, width * 0.86f),
                    Math.min(316f * scale, height * 0.75f),
                    logo.getWidth(),
                    logo.getHeight(),
                    1.04f
            );
            float logoWidth = logo.getWidth() * fit;
            float logoHeight = logo.getHeight() * fit;
            rect.set(
                    centerX - logoWidth / 2f,
                    logoY - logoHeight / 2f,
                    centerX + logoWidth / 2f,
                    logoY + logoHeight / 2f
            );
            canvas.drawBitmap(logo, null, rect, paint);
            canvas.restore();
        }

        paint.setColor(0xFFFAFAFA);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        paint.setTextSize(13f * scale);
        // The first 2.5 s show the connecting text, then the loading text, each picked by
        // HypeLanguage from three variants.
        String text = now < 2500L
                ? HypeLanguage.text(getContext(), "Conectando...", "Conectando...", "Connecting...")
                : HypeLanguage.text(getContext(), "Carregando recursos...", "Cargando recursos...", "Loading resources...");
        // The baseline sits 24 design units above the bottom edge, and CENTER alignment centres
        // the text on centerX.
        canvas.drawText(text, centerX, height - 24f * scale, paint);

        // Only schedules the next frame while the view is visible; once the loop stops, the
        // callbacks below restart it with invalidate.
        if (isAttachedToWindow() && getWindowVisibility() == VISIBLE && isShown()) {
            postInvalidateOnAnimation();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Starts the frame loop as soon as the view joins a window.
        invalidate();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == VISIBLE) {
            invalidate();
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == VISIBLE) {
            invalidate();
        }
    }

    public static final class Logo extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Bitmap logo;
        private final long start = SystemClock.uptimeMillis();

        public Logo(Context context) {
            super(context);
            logo = crop(HypeLauncherUi.bitmap(context, "hype_novo/loading/logo.png"));
            setLayerType(LAYER_TYPE_HARDWARE, null);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (logo == null) {
                return;
            }
            long now = SystemClock.uptimeMillis() - start;
            // The breathing scale swings ±1.8% around 1 with a 900 ms period and is applied about
            // the view centre.
            float pulse = 1f + 0.018f * (float) Math.sin(now * Math.PI * 2D / 900D);
            float width = getWidth();
            float height = getHeight();
            canvas.save();
            canvas.scale(pulse, pulse, width / 2f, height / 2f);
            // Fits to the view itself; growth 1.04 exceeds the peak pulse of 1.018, so the scaled
            // logo stays inside the view.
            float fit = LogoGeometry.fitScale(width, height, logo.getWidth(), logo.getHeight(), 1.04f);
            RectF bounds = new RectF(
                    (width - logo.getWidth() * fit) / 2f,
                    (height - logo.getHeight() * fit) / 2f,
                    (width + logo.getWidth() * fit) / 2f,
                    (height + logo.getHeight() * fit) / 2f
            );
            // A light sweep crosses the logo during the first 900 ms of every 3 s cycle.
            long shine = now % 3000L;
            if (shine < 900L) {
                // An offscreen layer bounded to the logo lets the SRC_ATOP pass combine only with
                // the logo pixels drawn into it.
                int layer = canvas.saveLayer(bounds, null);
                canvas.drawBitmap(logo, null, bounds, paint);
                Paint light = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                // The band's left edge moves from -width/2 to 1.5 * width over 900 ms; at shine =
                // 450 it is at width/2.
                float left = -width / 2f + 2f * width * shine / 900f;
                light.setShader(new LinearGradient(
                        left,
                        0f,
                        left + width * 0.3f,
                        height,
                        new int[]{0x00FFFFFF, 0x99FFFFFF, 0x00FFFFFF},
                        null,
                        Shader.TileMode.CLAMP
                ));
                // SRC_ATOP paints the gradient only where the logo already has alpha, so
                // transparent areas stay clear.
                light.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
                canvas.drawRect(bounds, light);
                // Composites the lit logo back onto the canvas before the outer scale is undone.
                canvas.restoreToCount(layer);
            } else {
                canvas.drawBitmap(logo, null, bounds, paint);
            }
            canvas.restore();
            // Same frame loop as the outer view, restarted by the callbacks below.
            if (isAttachedToWindow() && getWindowVisibility() == VISIBLE && isShown()) {
                postInvalidateOnAnimation();
            }
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            invalidate();
        }

        @Override
        protected void onWindowVisibilityChanged(int visibility) {
            super.onWindowVisibilityChanged(visibility);
            if (visibility == VISIBLE) {
                invalidate();
            }
        }

        @Override
        protected void onVisibilityChanged(View changedView, int visibility) {
            super.onVisibilityChanged(changedView, visibility);
            if (visibility == VISIBLE) {
                invalidate();
            }
        }
    }
}
