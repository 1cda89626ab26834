/*
 * Creates a single floating lock button over the activity content. Its visibility follows the game
 * world by polling the native proximity check every 300 ms on the main thread. start must run
 * first, because the other methods do nothing until it has set lockButton and activity. All state
 * is static and is shared by the click handler, the polling runnable, and the editor and HUD
 * callers.
 */
package com.zalvator.game.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.InputStream;

/**
 * Botão flutuante de TRANCAR veículo: alterna o lock do veículo mais
 * próximo (nativeSendLockVehicle), visível SÓ perto de um carro (proximidade
 * via nativeIsNearVehicle).
 * Durante o EDITOR de layout fica sempre visível (editForceShow) e é posicionado
 * pelas coords normalizadas de "lock" (HypeHudPositions).
 */
public final class HypeLockButton {

    private static FrameLayout lockButton;
    private static Activity activity;
    private static boolean forceHidden = false;
    private static Handler updateHandler;
    private static Runnable updateRunnable;
    /** No editor de layout as peças ficam sempre visíveis para serem movidas. */
    private static boolean editForceShow = false;

    private HypeLockButton() {}

    /**
     * Inicializa o botão lock. O botão começa escondido; o polling o mostra/esconde
     * por proximidade e applyPosition() o posiciona.
     */
    public static void start(Activity act) {
        // A second start with the same activity is ignored; a new activity replaces the old button
        // and polling loop, so only one of each ever exists.
        if (lockButton != null && activity == act) return;
        if (updateHandler != null && updateRunnable != null) updateHandler.removeCallbacks(updateRunnable);
        if (lockButton != null && lockButton.getParent() instanceof ViewGroup) {
            ((ViewGroup) lockButton.getParent()).removeView(lockButton);
        }
        activity = act;

        float density = act.getResources().getDisplayMetrics().density;
        // 56 dp in pixels; at density 2.625 this is 147 px.
        int bs = (int) (56 * density);

        lockButton = new FrameLayout(act);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(bs, bs);
        params.gravity = Gravity.TOP | Gravity.START;
        lockButton.setLayoutParams(params);
        // Starts hidden so it does not show before the first proximity poll.
        lockButton.setVisibility(View.GONE);

        // Ícone simples, sem fundo, com alpha 0.5.
        lockButton.setBackground(null);
        lockButton.setAlpha(0.5f);

        ImageView icon = new ImageView(act);
        int pad = (int) (8 * density);
        icon.setPadding(pad, pad, pad, pad);
        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        );
        icon.setLayoutParams(iconParams);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);

        try {
            InputStream is = act.getAssets().open("hud/buttons/lock.png");
            Bitmap bmp = BitmapFactory.decodeStream(is);
            is.close();
            if (bmp != null) {
                icon.setImageBitmap(bmp);
            }
        } catch (Exception e) {
            // sem asset: o botão fica sem ícone
        }

        lockButton.addView(icon);
        // Toque tranca/destranca o veículo próximo.
        lockButton.setOnClickListener(v -> {
            // Any native failure is swallowed, so a tap cannot crash the UI.
            try { BigMapBridge.nativeSendLockVehicle(); } catch (Throwable ignored) {}
        });
        // Feedback visual ao apertar, com 0.5 como alpha normal.
        HypePressFx.attach(lockButton, 0.5f);

        // Added over the activity's content, which makes the content container the parent that
        // applyPosition measures.
        act.addContentView(lockButton, lockButton.getLayoutParams());

        // Posiciona após o layout.
        lockButton.post(HypeLockButton::applyPosition);

        // Polling: visibilidade pelo estado real do mundo (perto de veículo?).
        updateHandler = new Handler(Looper.getMainLooper());
        // Reschedules itself after each check while updateHandler is non-null; polling stops and
        // the static references are released once the activity is destroyed.
        updateRunnable = new Runnable() {
            @Override public void run() {
                if (activity == null || activity.isDestroyed()) {
                    lockButton = null;
                    activity = null;
                    return;
                }
                updateVisibility();
                if (updateHandler != null) updateHandler.postDelayed(this, 300);
            }
        };
        updateHandler.post(updateRunnable);
    }

    public static void setForceHidden(boolean hidden) {
        forceHidden = hidden;
        // May be called from any thread; the visibility update is moved to the UI thread.
        if (activity != null) activity.runOnUiThread(HypeLockButton::updateVisibility);
    }

    /** View do botão (para o gerenciador de HUD posicionar/resetar). */
    public static View getView() { return lockButton; }

    /**
     * Modo editor: sempre visível e semitransparente enquanto editando, para ser
     * arrastado livre (ignora a visibilidade por proximidade e o ocultar forçado).
     */
    public static void setEditForceShow(boolean on) {
        editForceShow = on;
        if (activity != null) {
            activity.runOnUiThread(() -> {
                // Alpha is reset to the normal 0.5 whenever edit mode changes.
                if (lockButton != null) lockButton.setAlpha(0.5f);
                updateVisibility();
            });
        }
    }

    /** Reposiciona o botão com as coords normalizadas salvas, em pixels de layout. */
    public static void applyPosition() {
        if (lockButton == null || activity == null) return;
        activity.runOnUiThread(() -> {
            View parent = (View) lockButton.getParent();
            if (parent == null) return;
            int pw = parent.getWidth();
            int ph = parent.getHeight();
            // Until both the parent and the button have been measured, this retries every 48 ms.
            if (pw <= 0 || lockButton.getWidth() <= 0) {
                lockButton.postDelayed(HypeLockButton::applyPosition, 48);
                return;
            }
            // Saved coordinates are fractions of the free space, which keeps the button inside the
            // parent. Example: a 1080 px parent and a 147 px button give maxX 933, and x 0.5 gives
            // a left margin of 466.
            int maxX = Math.max(0, pw - lockButton.getWidth());
            int maxY = Math.max(0, ph - lockButton.getHeight());
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) lockButton.getLayoutParams();
            lp.gravity = Gravity.TOP | Gravity.START;
            lp.leftMargin = (int) (HypeHudPositions.getX("lock") * maxX);
            lp.topMargin = (int) (HypeHudPositions.getY("lock") * maxY);
            lockButton.setLayoutParams(lp);
            // Scale is applied as a view transform, so the margins above are computed from the
            // unscaled size.
            float scale = HypeHudPositions.getScale("lock");
            lockButton.setScaleX(scale);
            lockButton.setScaleY(scale);
        });
    }

    /** Visibilidade pelo estado real: só perto de um veículo (ou editForceShow). */
    private static void updateVisibility() {
        if (lockButton == null) return;
        // Priority order: editor mode always shows the button, then forced hiding applies, then
        // the native proximity answer decides.
        if (editForceShow) {
            lockButton.setVisibility(View.VISIBLE);
            return;
        }
        if (forceHidden) {
            lockButton.setVisibility(View.GONE);
            return;
        }
        try {
            boolean nearVehicle = BigMapBridge.nativeIsNearVehicle();
            lockButton.setVisibility(nearVehicle ? View.VISIBLE : View.GONE);
        } catch (Throwable t) {
            lockButton.setVisibility(View.GONE);
        }
    }
}
