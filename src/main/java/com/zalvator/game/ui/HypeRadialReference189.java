/*
 * Geometry of the radial wheel in its reference space: the ring runs from radius 18 to 55 around
 * the origin, split into n equal sectors with a 2-degree gap, sector 0 centred at the top and the
 * rest clockwise. Each sector carries its outline, the centre of its content (the ring's middle
 * radius) and a content scale that shrinks as sectors get narrower. drawIcon draws a wheel icon
 * (HypeRadialMenu's icon table) centred on a point.
 */
package com.zalvator.game.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

public final class HypeRadialReference189 {

    private HypeRadialReference189() {}

    private static final float R_IN = 18f, R_OUT = 55f, GAP_DEG = 2f;

    public static final class Sector {
        public final Path path;
        public final float x, y, scale;
        private final float start, sweep;

        Sector(float start, float sweep, float scale) {
            this.start = start; this.sweep = sweep; this.scale = scale;
            path = new Path();
            path.arcTo(new RectF(-R_OUT, -R_OUT, R_OUT, R_OUT), start, sweep);
            path.arcTo(new RectF(-R_IN, -R_IN, R_IN, R_IN), start + sweep, -sweep);
            path.close();
            double mid = Math.toRadians(start + sweep / 2f);
            float r = (R_IN + R_OUT) / 2f;
            x = (float) (Math.cos(mid) * r);
            y = (float) (Math.sin(mid) * r);
        }

        /** True for a point inside the ring and within this sector's angles (gap included). */
        public boolean contains(float px, float py) {
            double d = Math.hypot(px, py);
            if (d < R_IN || d > R_OUT) return false;
            double a = Math.toDegrees(Math.atan2(py, px));
            double from = start - GAP_DEG / 2f;
            double rel = ((a - from) % 360 + 360) % 360;
            return rel <= sweep + GAP_DEG;
        }
    }

    public static Sector[] sectors(int n) {
        if (n <= 0) return new Sector[0];
        float each = 360f / n;
        float scale = n <= 4 ? 1.15f : n <= 6 ? 1f : 0.85f;
        Sector[] out = new Sector[n];
        for (int i = 0; i < n; i++) {
            float start = -90f - each / 2f + i * each + GAP_DEG / 2f;
            out[i] = new Sector(start, each - GAP_DEG, scale);
        }
        return out;
    }

    public static void drawIcon(Canvas canvas, Paint paint, String icon, int color, float x, float y, float size) {
        SvgIconDrawable d = HypeRadialMenu.icon(icon == null ? "gear" : icon);
        d.setColor(color);
        d.drawAt(canvas, x, y, size);
    }
}
