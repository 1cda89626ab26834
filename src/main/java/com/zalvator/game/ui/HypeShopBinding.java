/*
 * Connects the shop layout to the appearance editor once both the overlay's save and cancel
 * buttons and the editor's catalogue are available. attach hides the overlay's existing children,
 * then either shows an error opening screen or polls the editor every 100 ms until it is ready and
 * not busy, and only then builds a binding and hands it to HypeShopLayout as its host. Each
 * binding captures a session token, the editor's shop identity and a restore snapshot; every
 * action first checks that all three are still current. Save and cancel are carried out by
 * clicking the original hidden buttons, and the ending flag blocks further input until the editor
 * becomes idle again.
 */
package com.zalvator.game.ui;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import java.util.Map;

/** Binds the shop layout to the appearance editor and its save and cancel buttons. */
final class HypeShopBinding implements HypeShopLayout.Host {
    private final Button save, cancel;
    private final Runnable restore;
    private final Object session, sessionToken;
    private float angle;
    /**
     * Set by save and cancel so no further picks or clicks run while the session is closing; busy
     * clears it.
     */
    private boolean ending;
    private HypeShopBinding(Button save, Button cancel, Object sessionToken) {
        this.save = save;
        this.cancel = cancel;
        this.sessionToken = sessionToken;
        session = HypeAppearanceEditor.shopIdentity();
        // The snapshot is taken at construction, so restore returns the editor to its state when
        // the layout was attached.
        restore = HypeAppearanceEditor.shopSnapshot();
    }
    private boolean live() {
        return HypeRetailSessionBaseline.isCurrent(sessionToken)
            && session != null && session == HypeAppearanceEditor.shopIdentity();
    }
    /**
     * Depth-first search that returns the first Button, in child order, whose text exactly matches
     * the label.
     */
    private static Button button(View root, String label) {
        if (root instanceof Button && label.contentEquals(((Button) root).getText()))
            return (Button) root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                Button match = button(group.getChildAt(i), label);
                if (match != null) return match;
            }
        }
        return null;
    }
    static boolean attach(Activity activity, FrameLayout overlay) {
        final Object token = HypeRetailSessionBaseline.token();
        if (!HypeRetailSessionBaseline.isCurrent(token)) return false;
        Button save = button(overlay, "Salvar alterações");
        Button cancel = button(overlay, "Sair sem alterações");
        /* Hide every original child; the shop layout takes their place. */
        for (int i = 0; i < overlay.getChildCount(); i++)
            overlay.getChildAt(i).setVisibility(View.GONE);
        // If either button is missing, the opening screen is shown in its error state; its retry
        // callback runs attach again and its close callback cancels the appearance store.
        if (save == null || cancel == null) {
            HypeShopLayout.showOpening(activity, overlay, true, () -> {
                if (HypeRetailSessionBaseline.isCurrent(token)) attach(activity, overlay);
            }, () -> {
                if (HypeRetailSessionBaseline.isCurrent(token)) HypeAppearanceV2.cancel();
            });
            return true;
        }
        waitForCatalog(activity, overlay, save, cancel, token);
        return true;
    }
    /** Shows the opening screen and polls until the shop is ready to attach. */
    private static void waitForCatalog(Activity activity, FrameLayout overlay,
            Button save, Button cancel, Object token) {
        if (!HypeRetailSessionBaseline.isCurrent(token)) return;
        Runnable retry = () ->
            waitForCatalog(activity, overlay, save, cancel, token);
        Runnable close = () -> {
            if (HypeRetailSessionBaseline.isCurrent(token)
                && cancel.isEnabled()) cancel.performClick();
        };
        HypeShopLayout.showOpening(activity, overlay, false, retry, close);
        // The first check runs on the next frame, and up to 80 checks spaced 100 ms apart give
        // about eight seconds before the error screen appears.
        overlay.post(new Runnable() {
            private int attempts;
            @Override public void run() {
                // Polling stops silently once the session, the activity or the overlay's
                // attachment to a parent has gone.
                if (!HypeRetailSessionBaseline.isCurrent(token)
                    || activity.isFinishing() || activity.isDestroyed()
                    || overlay.getParent() == null) return;
                if (HypeAppearanceEditor.shopReady()
                    && !HypeAppearanceEditor.shopBusy()) {
                    try {
                        HypeShopBinding controller =
                            new HypeShopBinding(save, cancel, token);
                        HypeShopLayout.attach(activity, overlay, controller);
                    } catch (RuntimeException error) {
                        Log.e("HypeShopBinding", "Unable to attach shop", error);
                        HypeShopLayout.showOpening(
                            activity, overlay, true, retry, close);
                    }
                } else if (++attempts < 80) {
                    overlay.postDelayed(this, 100L);
                } else {
                    HypeShopLayout.showOpening(
                        activity, overlay, true, retry, close);
                }
            }
        });
    }
    @Override public boolean female() {
        // A null result from liveFemale counts as male.
        return Boolean.TRUE.equals(HypeAppearanceEditor.liveFemale());
    }
    @Override public String current(String category) {
        return HypeAppearanceEditor.shopCurrent(category);
    }
    @Override public boolean allowed(String category, String item) {
        return live() && !ending && HypeAppearanceEditor.shopAllowed(category, item);
    }
    @Override public boolean pick(String category, String item) {
        return live() && !ending && HypeAppearanceEditor.shopPick(category, item);
    }
    @Override public int price(String item) {
        // Wardrobe items are free; otherwise the price is looked up under "cloth_" plus the item,
        // and a missing or negative entry becomes -1.
        if (HypeAppearanceEditor.shopWardrobe()) return 0;
        Map<String,Integer> prices = HypeAppearanceV2.prices();
        Integer price = prices == null ? null : prices.get("cloth_" + item);
        return price == null || price < 0 ? -1 : price;
    }
    @Override public boolean restore() {
        if (!live() || ending || restore == null || !HypeAppearanceEditor.shopReady()) return false;
        restore.run();
        return true;
    }
    @Override public String status() {
        return live() ? HypeAppearanceEditor.shopStatus() : "";
    }
    @Override public boolean busy() {
        // Once the editor is idle and the save button is enabled again, the save or cancel click
        // did not end the session, so input is unlocked.
        if (ending && live() && !HypeAppearanceEditor.shopBusy() && save.isEnabled())
            ending = false;
        return ending || HypeAppearanceEditor.shopBusy();
    }
    @Override public void page(int zone) {
        if (!live() || ending) return;
        // A page change restarts the yaw from zero, so the angle accumulated by yaw also starts
        // over.
        angle = 0f;
        // Zone 0 maps to 7, zones 3 and above map to 6, and zones 1, 2 and any negative value map
        // to 8.
        HypeAppearanceEditor.stepsPage(zone == 0 ? 7 : zone >= 3 ? 6 : 8);
    }
    @Override public void zoom(int delta) {
        if (live() && !ending) HypeAppearanceEditor.shopZoom(delta);
    }
    @Override public void yaw(float d) {
        if (!live() || ending || !Float.isFinite(d)) return;
        // Wrap into [-180, 180).
        angle = ((angle + d + 180f) % 360f + 360f) % 360f - 180f;
        HypeAppearanceEditor.stepsYaw(angle);
    }
    @Override public void save() {
        if (live() && !ending && save.isEnabled()
            && !HypeAppearanceEditor.shopBusy()) {
            // The flag is set before the click, so any call made again during performClick is
            // refused.
            ending = true;
            save.performClick();
        }
    }
    @Override public void cancel() {
        if (live() && !ending && cancel.isEnabled()) {
            ending = true;
            cancel.performClick();
        }
    }
}
