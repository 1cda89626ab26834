/*
 * A "Parar animação" button on the HUD, shown while a custom animation plays (polled from the
 * engine every 250 ms) and hidden while the keyboard or a full-screen screen hides the HUD. A tap
 * stops the animation, as the wheel's "Parar" does (nativePlayAnimation(-1)).
 */
package com.zalvator.game.ui;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class HypeAnimationStopHud {

    private HypeAnimationStopHud() {}

    private static TextView button;
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void init(final Activity act) {
        if (button != null && button.getContext() == act) return;
        float dm = act.getResources().getDisplayMetrics().density;
        button = new TextView(act);
        button.setText(HypeLot2HudText.label(act, "Parar"));
        button.setContentDescription("Parar animação");
        button.setTextColor(0xFFFFFFFF);
        button.setTextSize(12);
        button.setGravity(Gravity.CENTER);
        button.setPadding((int) (14 * dm), (int) (6 * dm), (int) (14 * dm), (int) (6 * dm));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xE6DB0202);
        bg.setCornerRadius(16 * dm);
        button.setBackground(bg);
        HypeGlyph.side(button, "close");
        button.setVisibility(View.GONE);
        button.setOnClickListener(v -> {
            try { BigMapBridge.nativePlayAnimation(-1); } catch (Throwable ignored) {}
            button.setVisibility(View.GONE);
        });
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        lp.bottomMargin = (int) (70 * dm);
        act.addContentView(button, lp);
        handler.post(new Runnable() {
            @Override public void run() {
                if (act.isFinishing() || act.isDestroyed() || button.getContext() != act) return;
                boolean active = false;
                try { active = BigMapBridge.nativeIsCustomAnimationActive(); } catch (Throwable ignored) {}
                boolean hud = act instanceof com.zalvator.game.SAMP && ((com.zalvator.game.SAMP) act).isGameHudVisible();
                button.setVisibility(active && hud ? View.VISIBLE : View.GONE);
                handler.postDelayed(this, 250);
            }
        });
    }
}
