/*
 * Draws a translucent fill over its bounds with a horizontal gradient running from fully
 * transparent at the left edge, through a middle colour at 45% of the width, to a right colour at
 * the right edge. The two factories share the same base colour and differ only in alpha, the
 * header being more opaque than the instruction variant. The shader is rebuilt on every bounds
 * change, and setAlpha is applied to the paint on top of the gradient's own alpha.
 */
package com.zalvator.game.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public final class HypeActivityGlass extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private final int middle;
    private final int right;
    private int alpha = 255;

    private HypeActivityGlass(int middle, int right) {
        this.middle = middle;
        this.right = right;
    }

    public static Drawable header() {
        return new HypeActivityGlass(0xC711151B, 0xE011151B);
    }

    public static Drawable instruction() {
        return new HypeActivityGlass(0x6B11151B, 0x8C11151B);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // Zero or negative width keeps the previous shader; draw skips such bounds anyway, as they
        // are empty.
        if (bounds.width() <= 0) return;
        paint.setShader(new LinearGradient(bounds.left, 0f, bounds.right, 0f,
                new int[]{0x0011151B, middle, right}, new float[]{0f, 0.45f, 1f},
                Shader.TileMode.CLAMP));
    }

    @Override
    public void draw(Canvas canvas) {
        if (!getBounds().isEmpty()) canvas.drawRect(getBounds(), paint);
    }

    @Override
    public void setAlpha(int value) {
        // Values outside 0..255 are clamped; e.g. 300 becomes 255.
        alpha = Math.max(0, Math.min(255, value));
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override public int getAlpha() { return alpha; }
    @Override public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }
    /**
     * Always translucent, since the gradient starts fully transparent.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
