/*
 * Places a semi-transparent logo image centered at the top of an activity's content, with a small
 * badge view beneath it. Both views live in static fields, so the game can toggle them without
 * holding a reference. init must run first, on the UI thread, to create and attach the views.
 * show, hide and setSafeZone only update the flags and then post visibility changes to the UI
 * thread through the stored activity. The badge appears only while the logo is shown and the
 * safe-zone flag is set.
 */
package com.zalvator.game.ui;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Marca d'água translúcida no topo da tela durante o jogo, com um selo de
 * zona segura logo abaixo. O tamanho máximo da imagem é limitado.
 */
public final class HypeLogo {

    private static ImageView logo;
    private static HypeSafeBadge safeBadge;
    private static Activity activity;
    private static boolean visible = false;   // rastreia se deve mostrar
    private static boolean safeZone = false;

    private HypeLogo() {}

    /** Cria a marca d'água e aplica o estado de visibilidade atual. Idempotente. */
    public static void init(Activity a) {
        // Same activity with the views already built: they are reused and only the badge is
        // resynced, so repeated calls never stack duplicate views.
        if (activity == a && logo != null) {
            updateSafeBadge();
            return;
        }
        // A different activity: the old views are detached from their old parent before being
        // replaced.
        if (logo != null && logo.getParent() instanceof ViewGroup) {
            ((ViewGroup) logo.getParent()).removeView(logo);
        }
        if (safeBadge != null && safeBadge.getParent() instanceof ViewGroup) {
            ((ViewGroup) safeBadge.getParent()).removeView(safeBadge);
        }
        activity = a;
        float d = a.getResources().getDisplayMetrics().density;

        logo = new ImageView(a);
        // getIdentifier returns 0 when no such drawable exists, and the logo then stays an empty
        // view.
        int id = a.getResources().getIdentifier("hype_logo", "drawable", a.getPackageName());
        if (id != 0) logo.setImageResource(id);
        logo.setAdjustViewBounds(true);
        int maxH = (int) (40 * d);
        logo.setMaxHeight(maxH);
        logo.setMaxWidth((int) (220 * d));
        logo.setAlpha(0.55f);
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        p.topMargin = (int) (6 * d);
        logo.setLayoutParams(p);
        logo.setVisibility(visible ? View.VISIBLE : View.GONE);
        a.addContentView(logo, p);

        safeBadge = new HypeSafeBadge(a);
        int badge = Math.round(24 * d);
        FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams(
                badge, badge, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // This is the starting position before the first layout; with density 2 it is 12 + 80 + 12
        // = 104 px.
        sp.topMargin = p.topMargin + maxH + badge / 4;
        safeBadge.setVisibility(View.GONE);
        a.addContentView(safeBadge, sp);

        // Mantém o selo logo abaixo da base real do logo após cada layout.
        logo.addOnLayoutChangeListener((v, left, top, right, bottom, oldL, oldT, oldR, oldB) -> {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) safeBadge.getLayoutParams();
            int next = bottom + badge / 4;
            // The params are reassigned only when the value changed, because setLayoutParams
            // requests another layout and would retrigger this listener.
            if (lp.topMargin != next) {
                lp.topMargin = next;
                safeBadge.setLayoutParams(lp);
            }
        });

        updateSafeBadge();
    }

    private static void updateSafeBadge() {
        if (safeBadge == null) return;
        safeBadge.setVisibility(visible && safeZone ? View.VISIBLE : View.GONE);
    }

    public static void setSafeZone(boolean inside) {
        safeZone = inside;
        // The flag is kept even before init, and init applies it through updateSafeBadge.
        if (activity != null) activity.runOnUiThread(HypeLogo::updateSafeBadge);
    }

    public static void show() {
        visible = true;
        if (activity != null)
            activity.runOnUiThread(() -> {
                if (logo != null) logo.setVisibility(View.VISIBLE);
                updateSafeBadge();
            });
    }

    public static void hide() {
        visible = false;
        if (activity != null)
            activity.runOnUiThread(() -> {
                if (logo != null) logo.setVisibility(View.GONE);
                updateSafeBadge();
            });
    }
}
