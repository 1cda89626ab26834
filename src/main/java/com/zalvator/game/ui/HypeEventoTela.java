/*
 * Builds a temporary weekly-event card from a JSONObject and lays it over the activity's content,
 * showing minutes played against a goal, a progress bar, a status line and two buttons. The static
 * root holds the one card currently attached, so show first calls dismiss to remove any earlier
 * card, and each card's 25-second timer removes only itself. Any exception while building ends in
 * dismiss(), so a half-built card is never left on screen.
 */
package com.zalvator.game.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Card do evento semanal exibido sobre a activity: mostra o progresso de horas jogadas e some sozinho em 25s
 * (ou ao tocar VER EVENTO / FECHAR).
 */
public final class HypeEventoTela {
    private HypeEventoTela() {}

    /**
     * The card currently attached, or null. dismiss() clears it, and the delayed timer compares
     * against it so that it never removes a newer card.
     */
    private static View root;

    /**
     * Rounds density-scaled pixels; for example, 18dp at density 2.0 gives 36 px.
     */
    private static int dp(Activity a, float v) {
        return Math.round(v * a.getResources().getDisplayMetrics().density);
    }

    /**
     * Builds a square-cornered fill. The stroke is skipped for TRANSPARENT, and its width is held
     * at least 1 px so the 0.8dp border still shows at low density (0.8 × 0.5 = 0.4 would round to
     * 0).
     */
    private static GradientDrawable bg(int fill, int stroke, Activity a) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        g.setCornerRadius(0f);
        if (stroke != Color.TRANSPARENT) g.setStroke(Math.max(1, dp(a, 0.8f)), stroke);
        return g;
    }

    private static TextView text(Activity a, String value, float size, int color, boolean emphasis) {
        TextView t = new TextView(a);
        t.setText(value);
        t.setTextSize(size);
        t.setTextColor(color);
        t.setIncludeFontPadding(false);
        // If the typeface lookup fails, the failure is swallowed and the TextView keeps its
        // default font.
        try {
            t.setTypeface(HypeOrgStyle.INSTANCE.face(a, emphasis));
        } catch (Throwable ignored) {
        }
        return t;
    }

    /**
     * Negative input is shown as zero. Only the two largest units are kept: 93784 s gives "1d 2h"
     * (the 3 minutes are dropped), 5400 s gives "1h 30min", and anything under 60 s gives "0min".
     */
    private static String span(long totalSeconds) {
        if (totalSeconds < 0) totalSeconds = 0;
        long days = totalSeconds / 86400L;
        long hours = (totalSeconds % 86400L) / 3600L;
        long minutes = (totalSeconds % 3600L) / 60L;
        if (days > 0) return days + "d " + hours + "h";
        if (hours > 0) return hours + "h " + minutes + "min";
        return minutes + "min";
    }

    private static String day(long unixSeconds) {
        // Always formats in pt-BR and the America/Sao_Paulo zone, whatever the device settings.
        // Input is in seconds, so it is multiplied to milliseconds.
        SimpleDateFormat f = new SimpleDateFormat("EEE dd/MM HH:mm", new Locale("pt", "BR"));
        f.setTimeZone(TimeZone.getTimeZone("America/Sao_Paulo"));
        return f.format(new Date(unixSeconds * 1000L));
    }

    /** Desmonta o card se ainda houver um ancorado. */
    public static void dismiss() {
        final View view = root;
        // root is cleared before removal, so a repeated call or a pending timer finds nothing left
        // to remove.
        root = null;
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /** Mostra o card do evento quando "gifted" não é zero; qualquer falha desmonta o card. */
    public static void show(final Activity a, final JSONObject eventxp) {
        if (a == null) return;
        try {
            // optInt returns 0 for a missing "gifted", so in that case nothing is shown.
            if (a.isFinishing() || eventxp.optInt("gifted") == 0) return;
            dismiss();

            // goal is floored at 1 so the progress division below never divides by zero, and it
            // defaults to 600 minutes. A missing now, giftAt or end reads as 0.
            long minutes = Math.max(0, eventxp.optInt("minutes"));
            long goal = Math.max(1, eventxp.optInt("goal", 600));
            long now = eventxp.optLong("now");
            long painelAt = eventxp.optLong("giftAt");
            long windowEnd = eventxp.optLong("end");
            int days = Math.max(1, eventxp.optInt("days", 30));
            String title = eventxp.optString("title", "Evento").trim();
            if (title.isEmpty()) title = "Evento";
            boolean completed = minutes >= goal;

            final FrameLayout anchor = new FrameLayout(a);
            LinearLayout card = new LinearLayout(a);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(dp(a, 18), dp(a, 14), dp(a, 18), dp(a, 14));
            card.setBackground(bg(0xF2111412, 0xFF343B35, a));

            View accent = new View(a);
            accent.setBackgroundColor(0xFFC93D3D);
            card.addView(accent, new LinearLayout.LayoutParams(-1, dp(a, 3)));

            TextView kicker = text(a, "EVENTO DA SEMANA", 11f, 0xFFC93D3D, true);
            kicker.setPadding(0, dp(a, 10), 0, 0);
            card.addView(kicker);

            TextView titleView = text(a, title.toUpperCase(Locale.ROOT), 20f, 0xFFE8EAE4, true);
            card.addView(titleView);

            // Splits the goal into hours and minutes: 600 gives "10 horas" and 630 gives "10h
            // 30min".
            int goalH = (int) (goal / 60L);
            int goalM = (int) (goal % 60L);
            // Passing windowEnd - 1 shows the last second still inside the window, so an end at
            // exactly 00:00 prints as 23:59 of the previous day.
            TextView meta = text(a, "Jogue " + goalH + (goalM > 0 ? "h " + goalM + "min" : " horas")
                    + " até " + day(windowEnd - 1L) + " e ganhe o prêmio por " + days
                    + (days == 1 ? " dia." : " dias."), 12f, 0xFFA3AAA2, false);
            meta.setPadding(0, dp(a, 6), 0, dp(a, 12));
            card.addView(meta);

            int mH = (int) (minutes / 60L);
            int mM = (int) (minutes % 60L);
            LinearLayout progressHead = new LinearLayout(a);
            progressHead.setGravity(Gravity.CENTER_VERTICAL);
            TextView hoursLabel = text(a, "Suas horas", 12f, 0xFFA3AAA2, false);
            progressHead.addView(hoursLabel, new LinearLayout.LayoutParams(0, -2, 1));
            // Minutes are zero-padded: 65 played against a goal of 600 gives "1h 05min de 10h".
            TextView hoursValue = text(a, mH + "h " + (mM < 10 ? "0" : "") + mM + "min"
                    + " de " + goalH + "h" + (goalM > 0 ? " " + goalM + "min" : ""), 13f, 0xFFE8EAE4, true);
            progressHead.addView(hoursValue);
            card.addView(progressHead);

            FrameLayout track = new FrameLayout(a);
            track.setBackgroundColor(0xFF2A2E2B);
            final View well = new View(a);
            well.setBackgroundColor(0xFFC93D3D);
            // The ratio is capped at 1, so overtime never overflows the track; for example,
            // 300/600 gives 0.5.
            final float progress = Math.min(1f, minutes / (float) goal);
            track.addView(well, new FrameLayout.LayoutParams(0, -1));
            // A barra só conhece a largura real depois do layout; ajusta o preenchimento proporcional ao progresso.
            track.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
                int w = Math.round((r - l) * progress);
                ViewGroup.LayoutParams lp = well.getLayoutParams();
                // Writing the params only when the width changes matters, because setLayoutParams
                // triggers another layout pass that would otherwise refire this listener.
                if (lp.width != w) {
                    lp.width = w;
                    well.setLayoutParams(lp);
                }
            });
            LinearLayout.LayoutParams trackLp = new LinearLayout.LayoutParams(-1, dp(a, 8));
            trackLp.topMargin = dp(a, 6);
            card.addView(track, trackLp);

            String statusText;
            // When the goal is met, the delivery date and remaining time are shown only while now
            // is before giftAt; otherwise the text says "in instants".
            if (completed) {
                statusText = now < painelAt
                        ? "Meta completa! O prêmio chega em F1 > Recebidos em " + day(painelAt)
                        + " (faltam " + span(painelAt - now) + ")."
                        : "Meta completa! Seu prêmio chega em F1 > Recebidos em instantes.";
            } else {
                // missing is positive here because completed is false; for example, a goal of 600
                // with 415 played gives 185, shown as "3h 05min".
                long missing = goal - minutes;
                int hRest = (int) (missing / 60L);
                int mRest = (int) (missing % 60L);
                statusText = "Faltam " + hRest + "h " + (mRest < 10 ? "0" : "") + mRest + "min de jogo. ";
                statusText += now < windowEnd ? "A contagem termina em " + span(windowEnd - now) + "." : "A contagem terminou.";
            }
            TextView status = text(a, statusText, 12f,
                    completed ? 0xFF7CD992 : 0xFFE8EAE4, completed);
            status.setPadding(0, dp(a, 10), 0, dp(a, 4));
            card.addView(status);

            TextView note = text(a, "Parado (AFK) não conta. Veja de novo em F1 > Eventos.", 11f, 0xFFA3AAA2, false);
            card.addView(note);

            LinearLayout actions = new LinearLayout(a);
            actions.setGravity(Gravity.END);
            actions.setPadding(0, dp(a, 12), 0, 0);

            TextView ghost = text(a, "FECHAR", 12f, 0xFFE8EAE4, true);
            ghost.setGravity(Gravity.CENTER);
            ghost.setPadding(dp(a, 14), dp(a, 9), dp(a, 14), dp(a, 9));
            ghost.setBackground(bg(0xE6090B0A, 0xFF343B35, a));
            ghost.setOnClickListener(v -> dismiss());

            TextView cta = text(a, "VER EVENTO", 12f, 0xFFFFFFFF, true);
            cta.setGravity(Gravity.CENTER);
            cta.setPadding(dp(a, 14), dp(a, 9), dp(a, 14), dp(a, 9));
            cta.setBackground(bg(0xFFC93D3D, Color.TRANSPARENT, a));
            // Dismisses first, then opens the F1 panel with 19. Any failure to open it is ignored,
            // since the card is already gone.
            cta.setOnClickListener(v -> {
                dismiss();
                try {
                    HypeServices.openF1(a, 19);
                } catch (Throwable ignored) {
                }
            });

            LinearLayout.LayoutParams ghostLp = new LinearLayout.LayoutParams(-2, -2);
            ghostLp.rightMargin = dp(a, 8);
            actions.addView(ghost, ghostLp);
            actions.addView(cta);
            card.addView(actions);

            // Uses the smaller of 440dp and 60% of the screen width: at 1080 px and density 2.625
            // that is min(1155, 648) = 648 px.
            int width = Math.min(dp(a, 440), Math.round(a.getResources().getDisplayMetrics().widthPixels * 0.60f));
            FrameLayout.LayoutParams cardLp = new FrameLayout.LayoutParams(width, -2, Gravity.CENTER_HORIZONTAL | Gravity.TOP);
            cardLp.topMargin = dp(a, 70);
            anchor.addView(card, cardLp);

            // root is set before the view is attached, so dismiss() can find this card from then
            // on.
            root = anchor;
            a.addContentView(anchor, new FrameLayout.LayoutParams(-1, -1));
            // The full-screen anchor does not consume touches itself, so taps outside the card
            // reach the views beneath it.
            anchor.setClickable(false);
            anchor.postDelayed(() -> {
                // Checks identity so that an older card's timer leaves a newer card in place.
                if (root == anchor) dismiss();
            }, 25_000L);
        } catch (Throwable ignored) {
            dismiss();
        }
    }
}
