/*
 * Connects a barber layout (mode 3) or a tattoo layout (any other mode) to an existing retail
 * overlay and answers that layout through HypeRetailHost. attach finds the overlay's save and
 * cancel buttons by their labels, hides the overlay's original children and shows an opening
 * screen. It then polls every 100 ms until the editor is ready and not busy, and only then builds
 * the binding. Every host method is gated by the session token, the editor's retail identity for
 * the mode and the overlay still being attached. Save and cancel work by clicking the hidden
 * original buttons.
 */
package com.zalvator.game.ui;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import java.util.Arrays;
import java.util.Map;

final class HypeRetailBinding implements HypeRetailHost {
    private final FrameLayout overlay;
    private final Button save, cancel;
    private final int mode;
    /**
     * owner is the retail identity captured at construction. Once the editor reports a different
     * identity, this binding stops answering.
     */
    private final Object owner, sessionToken;
    /**
     * Set once save or cancel has been clicked. It blocks writes until busy sees the editor idle
     * with the save button enabled again.
     */
    private boolean ending;

    private HypeRetailBinding(int mode, FrameLayout overlay, Button save, Button cancel,
                              Object sessionToken) {
        this.mode = mode; this.overlay = overlay;
        this.save = save; this.cancel = cancel;
        this.sessionToken = sessionToken;
        owner = HypeAppearanceEditor.retailIdentity(mode);
    }

    /**
     * When this is false, reads return neutral defaults such as empty strings, "[]", 100 or opaque
     * white.
     */
    private boolean live() {
        return HypeRetailSessionBaseline.isCurrent(sessionToken) && owner != null
                && owner == HypeAppearanceEditor.retailIdentity(mode)
                && overlay.getParent() != null;
    }

    private boolean writable() {
        return live() && !ending && !HypeAppearanceEditor.retailBusy(mode);
    }

    /**
     * A depth-first search for the first Button whose text equals text, returning null if none is
     * found.
     */
    private static Button button(View v, String text) {
        if (v instanceof Button && text.contentEquals(((Button) v).getText())) {
            return (Button) v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                Button found = button(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Returns false only when the session token is already stale. Otherwise the original children
     * are hidden even if a button was not found, and binding happens later.
     */
    static boolean attach(Activity activity, FrameLayout overlay, int mode) {
        final Object sessionToken = HypeRetailSessionBaseline.token();
        if (!HypeRetailSessionBaseline.isCurrent(sessionToken)) return false;
        Button save = button(overlay, "Salvar alterações");
        Button cancel = button(overlay, "Sair sem alterações");
        for (int i = 0; i < overlay.getChildCount(); i++) {
            overlay.getChildAt(i).setVisibility(View.GONE);
        }
        waitReady(activity, overlay, mode, save, cancel, sessionToken);
        return true;
    }

    private static void waitReady(Activity activity, FrameLayout overlay, int mode,
                                  Button save, Button cancel, Object sessionToken) {
        if (!HypeRetailSessionBaseline.isCurrent(sessionToken)) return;
        // reopen restarts the whole wait. close prefers clicking the original cancel button and
        // falls back to HypeAppearanceV2.cancel when that button is missing or disabled.
        Runnable reopen = () -> waitReady(activity, overlay, mode, save, cancel, sessionToken);
        Runnable close = () -> {
            if (!HypeRetailSessionBaseline.isCurrent(sessionToken)) return;
            if (cancel != null && cancel.isEnabled()) cancel.performClick();
            else HypeAppearanceV2.cancel();
        };
        // The opening screen is shown first with false. Polling shows it again with true on
        // missing buttons, a layout exception or a timeout.
        HypeRetailOpening.show(activity, overlay, mode, false, reopen, close);
        overlay.post(new Runnable() {
            int attempts;
            @Override public void run() {
                // Stops without retrying if the session has ended, the activity is going away or
                // the overlay has been removed.
                if (!HypeRetailSessionBaseline.isCurrent(sessionToken)
                        || activity.isFinishing() || activity.isDestroyed()
                        || overlay.getParent() == null) {
                    return;
                }
                if (save == null || cancel == null) {
                    HypeRetailOpening.show(activity, overlay, mode, true,
                            reopen, close);
                    return;
                }
                if (HypeAppearanceEditor.retailReady(mode)
                        && !HypeAppearanceEditor.retailBusy(mode)) {
                    try {
                        HypeRetailBinding binding = new HypeRetailBinding(mode, overlay,
                                save, cancel, sessionToken);
                        if (mode == 3) {
                            HypeBarberLayout.attach(activity, overlay, binding);
                        } else {
                            HypeTattooLayout.attach(activity, overlay, binding);
                        }
                    } catch (RuntimeException e) {
                        Log.e("HypeRetailBinding", "New retail layout failed", e);
                        HypeRetailOpening.show(activity, overlay, mode, true,
                                reopen, close);
                    }
                    return;
                }
                // Allows up to 80 attempts 100 ms apart, about 8 seconds, before giving up.
                if (++attempts < 80) overlay.postDelayed(this, 100);
                else HypeRetailOpening.show(activity, overlay, mode, true,
                        reopen, close);
            }
        });
    }

    @Override public boolean female() {
        return Boolean.TRUE.equals(HypeAppearanceEditor.liveFemale());
    }
    @Override public boolean busy() {
        // busy also clears ending once the editor is live and idle and the save button is enabled
        // again, so writes resume.
        if (ending && live() && !HypeAppearanceEditor.retailBusy(mode)
                && save.isEnabled()) ending = false;
        return !live() || ending || HypeAppearanceEditor.retailBusy(mode);
    }
    @Override public String status() {
        return live() ? HypeAppearanceEditor.retailStatus(mode) : "";
    }
    @Override public String options(String categoryId) {
        return live() ? HypeAppearanceEditor.retailOptions(categoryId).toString() : "[]";
    }
    @Override public String selected(String categoryId) {
        return live() ? HypeAppearanceEditor.retailSelected(categoryId) : null;
    }
    @Override public boolean choose(String categoryId, String optionId) {
        return writable() && HypeAppearanceEditor.retailChoose(categoryId, optionId);
    }
    @Override public int opacity(String categoryId) {
        return live() ? HypeAppearanceEditor.retailOpacity(categoryId) : 100;
    }
    @Override public boolean opacity(String categoryId, int opacity) {
        return writable() && HypeAppearanceEditor.retailOpacity(categoryId, opacity);
    }
    @Override public int color(String categoryId) {
        return live() ? HypeAppearanceEditor.retailColor(categoryId) : 0xFFFFFFFF;
    }
    @Override public boolean canColor(String categoryId) {
        return live() && HypeAppearanceEditor.retailCanColor(categoryId);
    }
    @Override public boolean color(String categoryId, int rgb) {
        return writable() && HypeAppearanceEditor.retailColor(categoryId, rgb);
    }
    @Override public Runnable snapshot() {
        return writable() ? HypeAppearanceEditor.retailSnapshot(mode) : null;
    }
    /**
     * Runs the Runnable that snapshot returned, but only while the binding is writable.
     */
    @Override public boolean restore(Runnable snapshot) {
        if (!writable() || snapshot == null) return false;
        snapshot.run(); return true;
    }
    /**
     * Unlike the other reads, price is not gated by live. A missing, null or negative price
     * becomes -1.
     */
    @Override public int price(String categoryId) {
        Map<String, Integer> prices = HypeAppearanceV2.prices();
        Integer price = prices == null ? null : prices.get(categoryId);
        return price == null || price < 0 ? -1 : price;
    }
    @Override public String tattoos() {
        return live() ? HypeAppearanceEditor.retailTattooIds().toString() : "[]";
    }
    @Override public boolean tattooAllowed(String overlayId) {
        return live() && HypeAppearanceEditor.retailTattooAllowed(overlayId);
    }
    @Override public boolean tattooToggle(String overlayId) {
        return writable() && HypeAppearanceEditor.retailTattooToggle(overlayId);
    }
    @Override public boolean tattooFocus(String overlayId) {
        return writable() && HypeAppearanceEditor.retailTattooFocus(overlayId);
    }
    /**
     * Maps a category name to a steps page index: chestHair goes to 4, makeup, blush and lipstick
     * to 2, and every other name to 3.
     */
    @Override public void page(String name) {
        if (!writable()) return;
        int index;
        if ("chestHair".equals(name)) index = 4;
        else if (Arrays.asList("makeup", "blush", "lipstick").contains(name))
            index = 2;
        else index = 3;
        HypeAppearanceEditor.stepsPage(index);
    }
    @Override public void save() {
        // ending is set before the click so no writes slip in while saving, and it stays set until
        // busy sees save enabled again.
        if (writable() && save.isEnabled()) { ending = true; save.performClick(); }
    }
    @Override public void cancel() {
        if (writable() && cancel.isEnabled()) { ending = true; cancel.performClick(); }
    }
}
