/*
 * Builds a fixed download screen by stacking views onto a base launcher view: a background image,
 * a gradient scrim, a logo, a title, a percent label, a progress bar, a notice, a size label and
 * an actions row. The title, percent, size, notice and actions views are public so callers can
 * change their text and visibility directly. progress() is the only way the bar's value changes,
 * and it keeps the bar and the percent label in step. The texts built with tr() take three
 * language variants, and tr() picks one of them.
 */
package com.zalvator.launcher.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class HypeDownloadView extends HypeLauncherUi.Base {
    private final Bar bar;
    public final TextView percent;
    public final TextView title;
    public final TextView size;
    public final TextView notice;
    public final LinearLayout actions;

    public HypeDownloadView(Context context) {
        super(context);
        background("hype_novo/download/background.webp", 537266447);
        View scrim = new View(context);
        // A full-size top-to-bottom gradient, added right after the background so that the logo
        // and labels added later sit above it.
        scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {285608207, 570820879, -872019697}));
        at(this, scrim, -1f, -1f, Gravity.FILL, 0f, 0f, 0f, 0f);
        at(this, new HypeGameEntryView.Logo(context), 200f, 138f, Gravity.CENTER, 0f, 0f, 0f, 40f);
        title = text(tr("Preparando arquivos", "Preparando archivos", "Preparing files"), 14f, true);
        // Kept to one line with an end ellipsis so a long title cannot wrap into the rows beside
        // and below it.
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        at(this, title, -1f, 22f, Gravity.BOTTOM, 36f, 0f, 90f, 83f);
        percent = text("0%", 11f, true);
        percent.setGravity(Gravity.END);
        at(this, percent, 55f, 22f, Gravity.BOTTOM | Gravity.END, 0f, 0f, 36f, 83f);
        bar = new Bar(context);
        at(this, bar, -1f, 6f, Gravity.BOTTOM, 36f, 0f, 36f, 67f);
        notice = text(tr(
                "Evite sair do aplicativo durante o download",
                "Evita salir de la aplicación durante la descarga",
                "Avoid leaving the app during the download"), 10f, false);
        notice.setTextColor(0xFFB5B5BD);
        notice.setMaxLines(2);
        at(this, notice, -1f, 32f, Gravity.BOTTOM, 36f, 0f, 320f, 22f);
        // Placeholder dash until a caller sets the size text.
        size = text("—", 12f, true);
        size.setGravity(Gravity.END);
        at(this, size, 260f, 22f, Gravity.BOTTOM | Gravity.END, 0f, 0f, 36f, 32f);
        actions = new LinearLayout(context);
        actions.setGravity(Gravity.END);
        at(this, actions, -2f, 44f, Gravity.TOP | Gravity.END, 0f, 18f, 24f, 0f);
        // GONE takes no space, so the row stays absent until a caller makes it visible.
        actions.setVisibility(GONE);
    }

    public void progress(int value) {
        // The value is clamped to 0–100, for example 150 becomes 100 and -5 becomes 0, and the
        // label shows the clamped value rather than the input.
        bar.value = Math.max(0, Math.min(100, value));
        percent.setText(bar.value + "%");
        // value is a plain field, so the bar only repaints when this invalidate asks it to.
        bar.invalidate();
    }

    /**
     * Draws a full-width track, then a fill whose width is proportional to value; it has no bounds
     * check of its own and relies on progress() to clamp.
     */
    static final class Bar extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        int value;
        Bar(Context context) {
            super(context);
            // A fixed Portuguese accessibility description, not chosen through tr().
            setContentDescription("Progresso do download");
        }
        @Override
        protected void onDraw(Canvas canvas) {
            paint.setColor(0x40FFFFFF);
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
            paint.setColor(-3588803);
            // Fill width is width × value / 100, for example a 300 px bar at 45 fills 135 px.
            canvas.drawRect(0, 0, getWidth() * value / 100f, getHeight(), paint);
        }
    }
}
