/*
 * Animates a heartbeat graphic from three bitmaps drawn in a fixed 607x336 layout, scaled to fit
 * and centred. A faint grid and dim copies of the two line halves are always shown. Full-strength
 * copies are revealed left to right by a moving clip, and the view keeps redrawing while it is
 * shown.
 */
package com.zalvator.game.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

final class HypeDeathPulse474 extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private Bitmap grid;
    private Bitmap left;
    private Bitmap right;

    HypeDeathPulse474(Context context) {
        super(context);
        // A failed load leaves that bitmap and any later ones null, and image then skips them.
        try {
            grid = read("heartbeat_grid.png");
            left = read("heartbeat_left.png");
            right = read("heartbeat_right.png");
        } catch (Exception ignored) {}
        // SRC_IN keeps each bitmap's alpha but replaces its colour with this one. The paint alpha
        // then scales the result.
        paint.setColorFilter(new PorterDuffColorFilter(0xffc93d3d, PorterDuff.Mode.SRC_IN));
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    private Bitmap read(String name) throws IOException {
        try (InputStream stream = getContext().getAssets().open("hype_death474/" + name)) {
            return BitmapFactory.decodeStream(stream);
        }
    }

    private void image(Canvas canvas, Bitmap bitmap, float x, float y, float width, float height, int alpha) {
        if (bitmap == null) return;
        paint.setAlpha(alpha);
        canvas.drawBitmap(bitmap, null, new RectF(x, y, x + width, y + height), paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A 1214x1000 view gives scale min(2, 2.98) = 2, and the layout is then shifted down by
        // (1000 - 672) / 2 = 164.
        float scale = Math.min(getWidth() / 607.0f, getHeight() / 336.0f);
        if (scale <= 0) return;
        int save = canvas.save();
        canvas.translate((getWidth() - 607.0f * scale) / 2.0f, (getHeight() - 336.0f * scale) / 2.0f);
        canvas.scale(scale, scale);
        image(canvas, grid, 0, 0, 607, 336, 42);
        image(canvas, left, 140.5f, 120.78f, 160.0f, 84.01f, 70);
        image(canvas, right, 288.0f, 120.78f, 162.5f, 84.01f, 70);
        int second = canvas.save();
        // Opaque sweep that reveals the heartbeat line over a 1.8 s cycle
        canvas.clipRect(140.5f, 120.78f, 140.5f + ((SystemClock.uptimeMillis() % 1800L) / 1800.0f) * 322.5f, 204.79f);
        image(canvas, left, 140.5f, 120.78f, 160.0f, 84.01f, 255);
        image(canvas, right, 288.0f, 120.78f, 162.5f, 84.01f, 255);
        canvas.restoreToCount(second);
        canvas.restoreToCount(save);
        // This schedules a redraw about every 33 ms, but only while visible, so a hidden view
        // stops animating.
        if (isShown()) postInvalidateDelayed(33);
    }
}
