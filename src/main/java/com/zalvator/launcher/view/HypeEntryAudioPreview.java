/*
 * Runs loading music on an entry screen and pins its music controls to the bottom-start corner of
 * that screen's root. Session creates the player and the controls and attaches the controls to the
 * root. It then keeps their left margin clear of any display cutout on each layout pass, and
 * starts playback last. pause and resume only toggle the player's foreground state. close is
 * one-way and makes every later call, and the layout listener, do nothing.
 */
package com.zalvator.launcher.view;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import com.zalvator.game.ui.LoadingAudioPlayer;
import com.zalvator.game.ui.LoadingMusicControls;

/**
 * Loading audio session with music controls attached to the entry surface.
 */
public final class HypeEntryAudioPreview {
    private HypeEntryAudioPreview() {}

    public static final class Session {
        private final LoadingAudioPlayer player;
        private final LoadingMusicControls controls;
        private boolean closed;

        public Session(Activity activity, FrameLayout entryRoot) {
            // The player is put into its paused start before the controls are built around it;
            // start() and refresh() run at the end, after attachment, so the controls read the
            // player once it has started.
            player = new LoadingAudioPlayer(activity, "hype_private_loading_audio", "loadingmusic");
            player.startPaused();
            controls = new LoadingMusicControls(activity, player);
            FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.START | Gravity.BOTTOM);
            cp.leftMargin = dp(activity, 24);
            cp.bottomMargin = dp(activity, 18);
            entryRoot.addView(controls, cp);
            entryRoot.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                // The listener is never removed from the root, so this flag is what disables it
                // after close.
                if (closed) return;
                // Keep the controls clear of the display cutout.
                WindowInsets insets = entryRoot.getRootWindowInsets();
                int cutoutLeft = insets == null
                        || insets.getDisplayCutout() == null
                        ? 0 : insets.getDisplayCutout().getSafeInsetLeft();
                // The margin is the larger of 24 dp and cutout + 8 dp; at density 2 with a 100 px
                // cutout that is max(48, 116) = 116 px, and with no cutout it is 48 px.
                int margin = Math.max(dp(activity, 24), cutoutLeft + dp(activity, 8));
                FrameLayout.LayoutParams current = (FrameLayout.LayoutParams) controls.getLayoutParams();
                // setLayoutParams requests another layout that fires this listener again, so
                // skipping unchanged margins stops an endless relayout loop.
                if (current.leftMargin != margin) {
                    current.leftMargin = margin;
                    controls.setLayoutParams(current);
                }
            });
            player.start();
            controls.refresh();
        }

        public void pause() {
            if (!closed) player.setForeground(false);
        }

        public void resume() {
            if (!closed) player.setForeground(true);
        }

        public void close() {
            // Repeated calls return here, so the controls are disposed and the player stopped only
            // once.
            if (closed) return;
            closed = true;
            controls.dispose();
            player.stop();
        }

        private static int dp(Activity activity, int value) {
            // Converts dp to pixels with rounding, for example 24 dp at density 2.75 gives 66 px.
            return Math.round(value * activity.getResources().getDisplayMetrics().density);
        }
    }
}
