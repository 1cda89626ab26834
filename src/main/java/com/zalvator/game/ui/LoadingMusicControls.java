/*
 * Builds a compact music bar: a one-line track title above a row of four icon buttons and a 0–100
 * volume slider, all driving the LoadingAudioPlayer given to the constructor. The buttons and the
 * slider call straight into the player. The player reports changes back through a listener that
 * runs refresh, which reads the player state and redraws every widget through the pure formatting
 * helpers in Display. A static weak map records which controls instance last claimed each player,
 * so dispose detaches the listener only while this instance is still the owner. After dispose,
 * clicks, slider drags and refreshes are ignored.
 */
package com.zalvator.game.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public final class LoadingMusicControls extends LinearLayout {
    private static final int WHITE = 0xFFFAFAFA;
    private static final int RED = 0xFFC93D3D;
    private static final int MUTED = 0xFFB5B5BD;
    /**
     * Keys and values are both held weakly, so this map keeps neither a player nor its controls
     * alive. Every access synchronizes on the map itself, since WeakHashMap is not thread-safe.
     */
    private static final WeakHashMap<LoadingAudioPlayer, WeakReference<LoadingMusicControls>> OWNERS =
        new WeakHashMap<>();

    /**
     * Stateless formatting rules used by refresh; each one turns raw player state into a display
     * value without touching any view.
     */
    static final class Display {
        /**
         * Picks one of two icon-font glyphs depending on the paused flag.
         */
        static String pause(boolean paused) {
            return paused ? "\uF04B" : "\uF04C";
        }

        /**
         * Uses the first glyph whenever sound is effectively off: muted, a NaN or infinite volume,
         * or a volume of zero or less; e.g. muted=false with volume 0.0f still takes the first
         * glyph.
         */
        static String sound(boolean muted, float volume) {
            return muted || !Float.isFinite(volume) || volume <= 0.0f ? "\uF6A9" : "\uF028";
        }

        /**
         * Clamps to 0..1, then scales and rounds; e.g. 0.456f gives 46, 1.7f gives 100, -0.2f
         * gives 0, and NaN or infinity returns 0 before clamping.
         */
        static int percent(float volume) {
            if (!Float.isFinite(volume)) return 0;
            return Math.round(Math.max(0.0f, Math.min(1.0f, volume)) * 100.0f);
        }

        /**
         * Collapses runs of whitespace to single spaces and upper-cases the first character of
         * each word, leaving the rest unchanged; e.g. "  night   drive " becomes "Night Drive".
         * Null or blank input yields the fixed placeholder text.
         */
        static String name(String raw) {
            if (raw == null || raw.trim().isEmpty()) return "Sem músicas disponíveis";
            StringBuilder out = new StringBuilder();
            for (String word : raw.trim().split("\\s+")) {
                if (word.isEmpty()) continue;
                if (out.length() > 0) out.append(' ');
                out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
            return out.toString();
        }
    }

    private final LoadingAudioPlayer player;
    private final TextView title;
    private final TextView previous;
    private final TextView pause;
    private final TextView next;
    private final TextView mute;
    private final SeekBar volume;
    /**
     * One Runnable instance serves as both the player listener and the posted callback, so dispose
     * can remove exactly the posted copies with removeCallbacks.
     */
    private final Runnable changed = this::refresh;
    /**
     * Set once by dispose and never cleared; every click, slider and refresh path checks it first.
     */
    private boolean disposed;

    public LoadingMusicControls(Context context, LoadingAudioPlayer player) {
        super(context);
        // A null player is rejected up front because every button, the slider and refresh call
        // into it.
        if (player == null) throw new IllegalArgumentException("player");
        this.player = player;

        setOrientation(VERTICAL);
        setGravity(Gravity.START);
        setTag("loading-music-controls");
        setBackground(null);
        setPadding(0, 0, 0, 0);

        title = new TextView(context);
        title.setTextColor(WHITE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        title.setIncludeFontPadding(false);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        title.setShadowLayer(dp(2), 0, dp(1), 0xF006090F);
        // If the font asset cannot be loaded, the title falls back to the platform bold face
        // instead of failing construction.
        try {
            title.setTypeface(
                Typeface.createFromAsset(context.getAssets(), "hype_novo/fonts/montserrat_bold.ttf"));
        } catch (Exception ignored) {
            title.setTypeface(Typeface.DEFAULT_BOLD);
        }
        // Sizes go through dp, so at a density of 2.0 the title area is 584 by 48 pixels.
        LayoutParams titleParams = new LayoutParams(dp(292), dp(24));
        titleParams.leftMargin = dp(10);
        addView(title, titleParams);

        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setOrientation(HORIZONTAL);
        addView(row, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(48)));

        previous = button("\uF048", "Música anterior", player::previous);
        row.addView(previous);
        pause = button("\uF04C", "Pausar música", player::togglePause);
        row.addView(pause);
        next = button("\uF051", "Próxima música", player::next);
        row.addView(next);
        mute = button("\uF028", "Silenciar música", player::toggleMute);
        row.addView(mute);

        volume = new SeekBar(context);
        volume.setContentDescription("Volume da música");
        volume.setMax(100);
        volume.setProgressTintList(ColorStateList.valueOf(RED));
        volume.setProgressBackgroundTintList(ColorStateList.valueOf(0x55FFFFFF));
        volume.setThumbTintList(ColorStateList.valueOf(RED));
        volume.setPadding(dp(6), 0, dp(6), 0);
        row.addView(volume, new LayoutParams(dp(110), dp(48)));
        volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(
                SeekBar bar, int progress, boolean fromUser) {
                // fromUser filters out the programmatic setProgress in refresh, so a redraw never
                // writes the volume back to the player; a user drag to 73 becomes
                // setVolume(0.73f).
                if (fromUser && !disposed) {
                    player.setVolume(Math.max(0, Math.min(100, progress)) / 100.0f);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });

        // Registering makes this instance the owner and replaces any earlier controls for the same
        // player; a later dispose on that earlier instance then leaves the listener alone.
        synchronized (OWNERS) {
            OWNERS.put(player, new WeakReference<>(this));
        }
        // The listener is set before the first refresh, so any change from here on triggers a
        // redraw.
        player.setListener(changed);
        refresh();
    }

    /**
     * Rounds to the nearest pixel; 18 dp at density 2.75 is 49.5, which becomes 50.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private TextView button(String icon, String label, Runnable action) {
        TextView button = new TextView(getContext());
        button.setLayoutParams(new LayoutParams(dp(48), dp(48)));
        button.setGravity(Gravity.CENTER);
        button.setText(icon);
        button.setTextColor(WHITE);
        button.setIncludeFontPadding(false);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        button.setShadowLayer(dp(2), 0, dp(1), 0xF006090F);
        button.setContentDescription(label);
        button.setFocusable(true);
        // If loading fails, the button keeps its default typeface and construction continues.
        try {
            button.setTypeface(
                Typeface.createFromAsset(
                    getContext().getAssets(), "hype_novo/fonts/hype-icons-solid.ttf"));
        } catch (Exception ignored) {
        }

        // The oval mask keeps the ripple inside a circle within the 48 dp square, and the null
        // content layer means nothing is drawn at rest.
        GradientDrawable mask = new GradientDrawable();
        mask.setShape(GradientDrawable.OVAL);
        mask.setColor(WHITE);
        button.setBackground(new RippleDrawable(
            ColorStateList.valueOf(0x33FFFFFF), null, mask));
        // Clicks after dispose are dropped instead of reaching the player.
        button.setOnClickListener(view -> {
            if (!disposed) action.run();
        });
        return button;
    }

    public void refresh() {
        if (disposed) return;
        // Player callbacks may arrive on any thread. Off the main looper, the redraw is posted to
        // this view and the call returns without touching any widget.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            post(changed);
            return;
        }

        boolean paused = player.isPaused();
        // A zero volume counts as muted even when the player's mute flag is off, so the icon, its
        // colour, its selected state and its label agree with the slider.
        boolean muted = player.isMuted() || player.getVolume() <= 0.0f;
        pause.setText(Display.pause(paused));
        pause.setContentDescription(paused ? "Retomar música" : "Pausar música");
        mute.setText(Display.sound(muted, player.getVolume()));
        mute.setTextColor(muted ? RED : WHITE);
        mute.setSelected(muted);
        mute.setContentDescription(muted ? "Ativar som da música" : "Silenciar música");
        title.setText(Display.name(player.currentName()));
        title.setTextColor(player.hasTracks() ? WHITE : MUTED);
        volume.setProgress(Display.percent(player.getVolume()));
        // Without tracks, the previous, pause and next buttons are disabled and dimmed to 45%
        // opacity, while mute and the slider stay usable.
        boolean hasTracks = player.hasTracks();
        previous.setEnabled(hasTracks); pause.setEnabled(hasTracks); next.setEnabled(hasTracks);
        previous.setAlpha(hasTracks ? 1.0f : 0.45f);
        pause.setAlpha(hasTracks ? 1.0f : 0.45f);
        next.setAlpha(hasTracks ? 1.0f : 0.45f);
    }

    public void dispose() {
        if (disposed) return;
        disposed = true;
        // Drops any redraws already posted from other threads.
        removeCallbacks(changed);
        synchronized (OWNERS) {
            WeakReference<LoadingMusicControls> owner = OWNERS.get(player);
            // Only the registered owner clears the player's listener, so disposing a stale
            // instance does not cut off a newer one bound to the same player.
            if (owner != null && owner.get() == this) {
                OWNERS.remove(player);
                player.setListener(null);
            }
        }
    }
}
