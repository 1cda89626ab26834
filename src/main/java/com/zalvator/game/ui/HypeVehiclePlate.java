/*
 * Renders a licence plate for a text as a 512 by 128 ARGB pixel array. The text is reduced to at
 * most eight upper-case letters and digits. A value starting with "@bike:" is drawn in a compact
 * two-line layout in its own coordinate units, and any other value in a single line across the
 * full bitmap. The bitmap is recycled before returning, so only the array outlives the call.
 */
package com.zalvator.game.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;

import java.util.Locale;

public final class HypeVehiclePlate {
    public static final int WIDTH = 512, HEIGHT = 128;
    private HypeVehiclePlate() {}

    public static int[] render(String value) {
        // Bike plates carry an "@bike:" prefix and use a two-line layout.
        boolean motorcycle = value != null && value.startsWith("@bike:");
        // substring(6) drops exactly the six-character prefix.
        String body = motorcycle ? value.substring(6) : value;
        // Null gives an empty plate; e.g. "abc-1d23" becomes "ABC1D23", and "ab 12 cd 345" becomes
        // "AB12CD345" and is then cut to "AB12CD34".
        String plate = (body == null ? "" : body.replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.ROOT));
        if (plate.length() > 8) plate = plate.substring(0, 8);
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap); Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (motorcycle) {
            // Draw in 210x170 plate units scaled to the bitmap.
            canvas.scale(WIDTH / 210f, HEIGHT / 170f);
            canvas.drawColor(Color.rgb(22, 22, 24));
            paint.setColor(0xffeeeeee) ; canvas.drawRoundRect(2, 2, 208, 168, 4, 4, paint);
            paint.setColor(0xff2445a0); canvas.drawRect(4, 4, 206, 31, paint);
            paint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
            paint.setTextAlign(Paint.Align.CENTER); paint.setColor(0xffffffff); paint.setTextSize(17);
            canvas.drawText("BRASIL", 105, 25, paint);
            paint.setTextSize(6); canvas.drawText("MERCOSUL", 29, 17, paint);
            paint.setColor(0xff16883b); canvas.drawRect(181, 10, 200, 23, paint);
            paint.setColor(0xffffdc35); canvas.drawCircle(190, 16, 5, paint);
            paint.setColor(0xff204997); canvas.drawCircle(190, 16, 2, paint);
            paint.setColor(0xff111111); paint.setTextSize(58);
            // Split the plate text over two lines: first three characters, then the rest.
            canvas.drawText(plate.substring(0, Math.min(3, plate.length())), 105, 91, paint);
            canvas.drawText(plate.substring(Math.min(3, plate.length())), 105, 151, paint);
            paint.setTextSize(9); canvas.drawText("BR", 14, 160, paint);
            int[] motorcyclePixels = new int[WIDTH * HEIGHT];
            bitmap.getPixels(motorcyclePixels, 0, WIDTH, 0, 0, WIDTH, HEIGHT);
            bitmap.recycle(); return motorcyclePixels;
        }
        canvas.drawColor(Color.rgb(22, 22, 24));
        paint.setColor(0xffeeeeee); canvas.drawRoundRect(3, 3, 509, 125, 7, 7, paint);
        paint.setColor(0xff2445a0); canvas.drawRect(7, 7, 505, 35, paint);
        paint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        paint.setTextAlign(Paint.Align.CENTER); paint.setColor(0xffffffff); paint.setTextSize(22);
        canvas.drawText("BRASIL", 256, 29, paint);
        paint.setTextSize(9); canvas.drawText("MERCOSUL", 54, 25, paint);
        paint.setColor(0xff16883b); canvas.drawRoundRect(466, 11, 497, 31, 2, 2, paint);
        paint.setColor(0xffffdc35);
        Path diamond = new Path(); diamond.moveTo(481, 13); diamond.lineTo(495, 21);
        diamond.lineTo(481, 29); diamond.lineTo(468, 21); diamond.close();
        canvas.drawPath(diamond, paint);
        paint.setColor(0xff204997); canvas.drawCircle(481, 21, 6, paint);
        paint.setColor(0xff111111); paint.setTextSize(19); canvas.drawText("BR", 28, 114, paint);
        paint.setTextSize(83); float width = paint.measureText(plate);
        // Squeeze long plates horizontally to fit the text field.
        if (width > 438) paint.setTextScaleX(438 / width);
        canvas.drawText(plate, 277, 108, paint);
        int[] pixels = new int[WIDTH * HEIGHT]; bitmap.getPixels(pixels, 0, WIDTH, 0, 0, WIDTH, HEIGHT);
        bitmap.recycle(); return pixels;
    }
}
