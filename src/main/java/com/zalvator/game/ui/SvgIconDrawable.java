/*
 * Draws a single SVG path parsed once from path data, either filled or stroked with round caps and
 * joins. Three routines place it: draw fits the square viewport into the Drawable bounds, drawAt
 * maps the whole viewport onto a square around a point, and drawCentered fits the path's own
 * bounds around a point. Each saves the canvas, translates and scales so the path stays in
 * viewport units, draws with the shared paint and restores the canvas matrix.
 */
package com.zalvator.game.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.PathParser;

/**
 * Drawable que desenha um path SVG (dado {@code d}, lido pelo
 * {@link androidx.core.graphics.PathParser}) escalado a partir de um viewport quadrado,
 * em preenchimento ou em stroke com pontas e juncoes arredondadas.
 */
public class SvgIconDrawable extends Drawable {
    /**
     * Parsed once and shared by all three draw routines.
     */
    private final Path srcPath;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Side of the square source coordinate space; every draw divides by it, so it must be greater
     * than zero.
     */
    private final float viewport;

    public SvgIconDrawable(String pathData, int strokeColor, float viewportSize, float strokeWidth, boolean usePolygonalFill) {
        this.srcPath = androidx.core.graphics.PathParser.createPathFromPathData(pathData);
        if (usePolygonalFill) {
            // Even-odd filling leaves overlapping subpaths as holes instead of filling them
            // solidly.
            srcPath.setFillType(Path.FillType.EVEN_ODD);
        }
        this.viewport = viewportSize;
        paint.setColor(strokeColor);
        // The width is in viewport units because the canvas is scaled before drawing: width 2 in a
        // 24 viewport drawn at 48 px gives a 4 px line.
        if (strokeWidth > 0f) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
        } else {
            paint.setStyle(Paint.Style.FILL);
        }
    }

    public SvgIconDrawable(String pathData, int strokeColor, float viewportSize, float strokeWidth) {
        this(pathData, strokeColor, viewportSize, strokeWidth, false);
    }

    /** Desenha o viewport inteiro num quadrado de lado {@code sizePx} centrado no ponto dado. */
    public void drawAt(Canvas canvas, float centerX, float centerY, float sizePx) {
        // Example: sizePx 48 and viewport 24 give scale 2, and the origin moves to the square's
        // top-left corner, 24 px up and left of the center.
        float scale = sizePx / viewport;
        int save = canvas.save();
        canvas.translate(centerX - sizePx / 2f, centerY - sizePx / 2f);
        canvas.scale(scale, scale);
        canvas.drawPath(srcPath, paint);
        // Restoring returns the caller's canvas matrix unchanged.
        canvas.restoreToCount(save);
    }

    /** Centraliza os limites reais do path no ponto dado, com o maior lado igual a {@code sizePx}. */
    public void drawCentered(Canvas canvas, float centerX, float centerY, float sizePx) {
        // Bounds are computed lazily once and cached; the path is never changed after
        // construction, so the cache stays valid.
        if (glyphBounds == null) { glyphBounds = new RectF(); srcPath.computeBounds(glyphBounds, true); }
        float w = glyphBounds.width(), h = glyphBounds.height();
        // An empty path, a flat line with zero width or height, or a non-positive size draws
        // nothing.
        if (w <= 0f || h <= 0f || sizePx <= 0f) return;
        float s = sizePx / Math.max(w, h);
        int save = canvas.save();
        // Moves the scaled bounds center onto the target point: bounds centered at (12, 10) with s
        // 2 shift by (cx - 24, cy - 20).
        canvas.translate(centerX - glyphBounds.centerX() * s, centerY - glyphBounds.centerY() * s);
        canvas.scale(s, s);
        canvas.drawPath(srcPath, paint);
        canvas.restoreToCount(save);
    }

    /**
     * Changes the shared paint, so it affects every later draw.
     */
    public void setColor(int strokeColor) { paint.setColor(strokeColor); }

    private RectF glyphBounds;

    @Override public void draw(Canvas canvas) {
        if (getBounds().isEmpty()) return;
        // Fits by the smaller side and centers the other axis: bounds 100 by 60 with viewport 24
        // give scale 2.5, dx left + 20 and dy top.
        float dim = Math.min(getBounds().width(), getBounds().height());
        float scale = dim / viewport;
        float dx = getBounds().left + (getBounds().width() - viewport * scale) / 2f;
        float dy = getBounds().top + (getBounds().height() - viewport * scale) / 2f;
        int save = canvas.save();
        canvas.translate(dx, dy);
        canvas.scale(scale, scale);
        canvas.drawPath(srcPath, paint);
        canvas.restoreToCount(save);
    }

    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter cf) { paint.setColorFilter(cf); }
    /**
     * Always reports translucent, whatever the color or alpha.
     */
    @Override @SuppressWarnings("deprecation") public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
