/*
 * Draws a six-sided badge, either onto a caller's canvas through the static draw methods or as a
 * Drawable that centres the same shape in its bounds. The height always follows a fixed 32 by 35
 * aspect ratio from the requested width. Each draw makes three passes over one reused path: a dark
 * fill, an accent gradient on top, then an accent outline.
 */
package com.zalvator.game.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

final class HypeTierBadge extends Drawable {
    private static final float ART_WIDTH = 32f;
    private static final float ART_HEIGHT = 35f;
    static final int ACCENT = 0xffffd11a;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path shape = new Path();
    private int alpha = 255;

    static void draw(Canvas canvas, Paint paint, Path shape, float x, float y, float width) {
        draw(canvas, paint, shape, x, y, width, ACCENT);
    }

    /**
     * Reuses the caller's paint and path, so they must not be shared between concurrent draws; the
     * paint is left in fill style with no shader. The top and bottom points sit at the centre x,
     * and the side corners at a quarter and three quarters of the height; e.g. width 64 gives
     * height 70, with corners at y+17.5 and y+52.5.
     */
    static void draw(Canvas canvas, Paint paint, Path shape, float x, float y, float width, int accent) {
        float height = ART_HEIGHT * width / ART_WIDTH;
        float cx = x + width / 2f;
        shape.reset(); shape.moveTo(cx, y); shape.lineTo(x + width, y + height * .25f);
        shape.lineTo(x + width, y + height * .75f); shape.lineTo(cx, y + height);
        shape.lineTo(x, y + height * .75f); shape.lineTo(x, y + height * .25f); shape.close();
        paint.setStyle(Paint.Style.FILL); paint.setShader(null); paint.setColor(0xe60d0d0d);
        canvas.drawPath(shape, paint);
        // The gradient runs from the accent colour with zero alpha at the top to the same colour
        // at low alpha at the bottom, so the dark fill shows through most near the top.
        paint.setShader(new LinearGradient(x, y, x, y + height, accent & 0xffffff, (accent & 0xffffff) | 0x33000000, Shader.TileMode.CLAMP));
        canvas.drawPath(shape, paint); paint.setShader(null); paint.setColor(accent);
        // Outline thickness scales with size but never drops below one pixel; e.g. width 80 gives
        // 2, and width 30 gives 1.
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(Math.max(1f, width / 40f));
        canvas.drawPath(shape, paint); paint.setStyle(Paint.Style.FILL);
    }
    @Override public void draw(Canvas canvas) {
        Rect b = getBounds(); float scale = .82f;
        // Preserve the hexagon proportions while bounding the icon as a whole.
        float w = Math.min(b.width() * scale, b.height() * scale * ART_WIDTH / ART_HEIGHT);
        int save = alpha < 255 ? canvas.saveLayerAlpha(b.left, b.top, b.right, b.bottom, alpha) : canvas.save();
        draw(canvas, paint, shape, b.centerX() - w / 2f, b.centerY() - (w * ART_HEIGHT / ART_WIDTH) / 2f, w);
        canvas.restoreToCount(save);
    }
    @Override public void setAlpha(int alpha) { this.alpha = alpha; invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter cf) { paint.setColorFilter(cf); invalidateSelf(); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
