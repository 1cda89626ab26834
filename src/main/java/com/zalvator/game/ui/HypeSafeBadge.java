/*
 * Draws a non-clickable badge with an accessibility label: a filled green shield with a dark,
 * round-capped check mark. Both paths are rebuilt in onSizeChanged from fractions of the view
 * size, so the shape scales with any width and height and onDraw only paints them.
 */
package com.zalvator.game.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/** Forma de escudo desenhada em runtime. */
final class HypeSafeBadge extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path shield = new Path(), check = new Path();

    HypeSafeBadge(Context c) {
        super(c);
        setContentDescription("Área segura");
        setClickable(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        // The outline is mirror-symmetric about x = 0.5w. It runs from the top point down the
        // right side to the tip at 0.97h, then back up the left side.
        shield.reset();
        shield.moveTo(w * .50f, h * .04f);
        shield.cubicTo(w * .62f, h * .16f, w * .77f, h * .16f, w * .87f, h * .19f);
        shield.lineTo(w * .84f, h * .54f);
        shield.cubicTo(w * .80f, h * .76f, w * .62f, h * .89f, w * .50f, h * .97f);
        shield.cubicTo(w * .38f, h * .89f, w * .20f, h * .76f, w * .16f, h * .54f);
        shield.lineTo(w * .13f, h * .19f);
        shield.cubicTo(w * .23f, h * .16f, w * .38f, h * .16f, w * .50f, h * .04f);
        shield.close();
        check.reset();
        check.moveTo(w * .32f, h * .47f);
        check.lineTo(w * .46f, h * .61f);
        check.lineTo(w * .70f, h * .35f);
    }

    @Override
    protected void onDraw(Canvas c) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF65D6A3);
        c.drawPath(shield, paint);
        // The single Paint is reused, so the fill is drawn before switching to stroke. The check's
        // width is 7.5% of the view width, for example 7.5 px on a 100 px view.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(getWidth() * .075f);
        paint.setColor(0xFF153F32);
        c.drawPath(check, paint);
    }
}
