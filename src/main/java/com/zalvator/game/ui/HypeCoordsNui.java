/*
 * Op 171: the server's coordinates card (the player's position, as /coords gives it). The body
 * holds x, y and z, optionally followed by interior and world, separated by spaces, commas, "|" or
 * ";". The card sits at the top centre with "Copiar" (copies "x, y, z" to the clipboard) and "×";
 * an empty body or "0" closes it.
 */
package com.zalvator.game.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * Shows at most one card at a time, held in the static card field.
 */
public final class HypeCoordsNui {

    private HypeCoordsNui() {}

    /**
     * Null when no card is shown; each receive replaces it.
     */
    private static LinearLayout card;

    public static void receive(final Activity act, final String body) {
        // receive may be called off the UI thread, so all parsing and view work is posted to it.
        act.runOnUiThread(() -> {
            // Closing first means an empty body, "0" or an unparseable body simply removes any
            // card already shown.
            close();
            String s = body == null ? "" : body.trim();
            if (s.isEmpty() || s.equals("0")) return;
            // Runs of separators split as one: "1.5, 2 | 3;7" gives ["1.5", "2", "3", "7"].
            String[] p = s.split("[\\s,|;]+");
            if (p.length < 3) return;
            final float x, y, z;
            try {
                // parseFloat also accepts "NaN" and "Infinity", which the finiteness check below
                // rejects.
                x = Float.parseFloat(p[0]); y = Float.parseFloat(p[1]); z = Float.parseFloat(p[2]);
            } catch (NumberFormatException e) {
                return;
            }
            if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z)) return;
            // Locale.US keeps a dot decimal separator: 1234.5 becomes "1234.50".
            final String coords = String.format(Locale.US, "%.2f, %.2f, %.2f", x, y, z);
            StringBuilder extra = new StringBuilder();
            // Interior and world are shown as received, without parsing.
            if (p.length > 3) extra.append("Interior ").append(p[3]);
            if (p.length > 4) extra.append(" · Mundo ").append(p[4]);
            show(act, coords, extra.toString());
        });
    }

    private static void show(Activity act, final String coords, String extra) {
        float dm = act.getResources().getDisplayMetrics().density;
        card = new LinearLayout(act);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding((int) (12 * dm), (int) (6 * dm), (int) (6 * dm), (int) (6 * dm));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xE6121313);
        bg.setCornerRadius(8 * dm);
        card.setBackground(bg);
        TextView text = new TextView(act);
        text.setTextColor(0xFFFFFFFF);
        text.setTextSize(12);
        text.setText(extra.isEmpty() ? coords : coords + "\n" + extra);
        HypeGlyph.side(text, "pin");
        card.addView(text);
        TextView copy = button(act, dm, "Copiar");
        copy.setOnClickListener(v -> {
            ClipboardManager cm = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
            // The toast appears even when no clipboard service is returned.
            if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("coords", coords));
            HypeNotify.toast(act, "Coordenadas copiadas.");
        });
        card.addView(copy);
        TextView x = button(act, dm, "×");
        x.setContentDescription("Fechar");
        x.setOnClickListener(v -> close());
        card.addView(x);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        lp.topMargin = (int) (48 * dm);
        // addContentView places the card over the activity's content, 48 dp below the top edge.
        act.addContentView(card, lp);
    }

    private static TextView button(Activity act, float dm, String label) {
        TextView b = new TextView(act);
        b.setText(label);
        b.setTextColor(0xFFFFFFFF);
        b.setTextSize(12);
        b.setGravity(Gravity.CENTER);
        b.setPadding((int) (10 * dm), (int) (4 * dm), (int) (10 * dm), (int) (4 * dm));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMarginStart((int) (8 * dm));
        b.setLayoutParams(lp);
        return b;
    }

    private static void close() {
        // The card is removed only while it still has a parent; card becomes null in any case.
        if (card != null && card.getParent() instanceof ViewGroup) ((ViewGroup) card.getParent()).removeView(card);
        card = null;
    }
}
