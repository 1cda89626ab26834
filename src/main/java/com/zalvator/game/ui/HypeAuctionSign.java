/*
 * Renders a fixed 256x256 sign bitmap in software and returns its pixels. Each line is shrunk,
 * then ellipsized if needed, to fit 214 px.
 */
package com.zalvator.game.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * Draws auction signs locally: a dark panel with a red band across its top and up to three
 * centered text lines on a light background.
 */
public final class HypeAuctionSign {

    private HypeAuctionSign() {
    }

    /**
     * @param spec up to three lines joined by '\n'.
     * @return 256x256 ARGB_8888 pixels, or null when spec is null or longer than 180 chars.
     */
    public static int[] render(String spec) {
        if (spec == null || spec.length() > 180) {
            return null;
        }
        Bitmap bitmap =
                Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0xFFD4D2CC);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xFF202326);
        canvas.drawRect(12, 10, 244, 184, paint); // the dark panel
        paint.setColor(0xFFC43D3D); // thin red band across the top of the panel
        canvas.drawRect(12, 10, 244, 16, paint);
        paint.setTextAlign(Paint.Align.CENTER);
        Typeface bold = Typeface.create("sans-serif", Typeface.BOLD);
        paint.setTypeface(bold);
        // A limit of 3 keeps any further newlines inside the third line rather than splitting it
        // again.
        String[] lines = spec.split("\n", 3);
        // Baselines fall at 50, 98 and 146 px.
        int next_baseline = 50;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            paint.setTextSize(i == 2 ? 27f : 22f); // the third line starts larger
            // Shrinks one pixel at a time, stopping at 7 px. If the line is still too wide,
            // characters are cut from its end until the line plus the ellipsis fits.
            while (paint.measureText(line) > 214f && paint.getTextSize() > 7f) {
                paint.setTextSize(paint.getTextSize() - 1f);
            }
            if (paint.measureText(line) > 214f) {
                while (line.length() > 1 && paint.measureText(line + "…") > 214f) line = line.substring(0, line.length() - 1);
                line = line + "…";
            }
            paint.setColor(i == 0 ? 0xFFBABFC2 : 0xFFFFFFFF); // first line grey, the rest white
            canvas.drawText(line, 128, next_baseline, paint);
            next_baseline += 48;
        }
        // Pixels are copied row-major with stride 256, so pixel (x, y) is out[y * 256 + x]. The
        // bitmap is recycled once copied.
        int[] out = new int[256 * 256];
        bitmap.getPixels(out, 0, 256, 0, 0, 256, 256);
        bitmap.recycle();
        return out;
    }
}
