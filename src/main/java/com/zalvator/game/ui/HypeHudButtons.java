/*
 * Builds a static touch HUD over the activity: a row of shortcut buttons, an FPS and memory text
 * box, and two hold-to-talk buttons, one for radio and one for voice. init builds every view once
 * and adds it hidden. show then makes it visible and starts a 150 ms main-thread poll that reads
 * voice and radio state from ExtraSettingsBridge, recolours the voice icon and plays radio click
 * sounds. hide stops that poll, and bumping radioAudioGeneration drops any sounds still pending.
 * Block positions and scales come from HypeHudPositions fractions, applied in placeBlock. All
 * state lives in static fields, so most public setters do nothing until init has set activity and
 * the views.
 */
package com.zalvator.game.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

public final class HypeHudButtons {

    private HypeHudButtons() {}

    private static final int RED = Color.argb(255, 220, 50, 50);
    /**
     * Half-alpha white (alpha 0x80 = 128) used as the idle tint of the hold-to-talk icons.
     */
    static final int ICON_WHITE = 0x80FFFFFF;

    /**
     * Set only by the first init call; root being non-null is what marks the HUD as built.
     */
    private static Activity activity;
    private static FrameLayout root;
    private static LinearLayout menuGroup;
    private static FrameLayout radioBtn;
    private static FrameLayout voipBtn;
    /**
     * Written by show and hide; voiceTick and the delayed sound callbacks read it to decide
     * whether to stop.
     */
    private static boolean visible = false;
    private static boolean radioEnabled = false;
    private static boolean voiceMuted = false;
    private static ImageView voipIcon;
    private static Bitmap bmpVoicePassive, bmpVoiceActive, bmpVoiceMuted;

    private static final Handler voiceHandler = new Handler(Looper.getMainLooper());
    private static boolean voicePolling = false;
    private static boolean voiceActive = false;
    private static boolean radioAudioActive = false;
    /**
     * The last click counters voiceTick has processed; a new value means a click happened since
     * the previous tick.
     */
    private static int radioClickSeenOn = 0;
    private static int radioClickSeenOff = 0;
    /**
     * Captured by delayed sound callbacks and bumped by hide, so a callback queued before hide
     * sees a mismatch and does nothing.
     */
    private static int radioAudioGeneration = 0;
    /**
     * True while the radio button is held; refreshVoiceIcon reads it to hold back the red voice
     * tint during radio use.
     */
    private static volatile boolean radioTalking = false;
    /**
     * Polls every 150 ms while visible. It clears voicePolling and returns when the HUD is hidden
     * or was never built, which lets show start it again later.
     */
    private static final Runnable voiceTick = new Runnable() {
        @Override public void run() {
            if (!visible || root == null) {
                voicePolling = false;
                radioAudioActive = false;
                return;
            }
            boolean vt = false;
            // Each bridge call is wrapped on its own, so a failing call counts as "not
            // transmitting" or zero clicks instead of stopping the loop.
            try { vt = ExtraSettingsBridge.isVoiceTransmitting(); } catch (Throwable ignored) {}
            if (vt != voiceActive) { voiceActive = vt; refreshVoiceIcon(); }
            boolean rtx = false;
            try { rtx = ExtraSettingsBridge.isRadioTransmitting(); } catch (Throwable ignored) {}
            long rc = 0;
            try { rc = ExtraSettingsBridge.radioClickEvents(); } catch (Throwable ignored) {}
            // low word counts "on" clicks, high word counts "off" clicks
            int cOn = (int) rc, cOff = (int) (rc >>> 32);
            // This compares for inequality rather than greater-than, so a counter that wraps or
            // resets still counts as a new event.
            boolean heardOn = cOn != radioClickSeenOn;
            boolean heardOff = cOff != radioClickSeenOff;
            if (activity != null && (heardOn || heardOff)) {
                Log.i("HypeRadioAudio", "PTT event on=" + heardOn + " off=" + heardOff
                        + " focused=" + activity.hasWindowFocus());
                // Both an on and an off click fell in one 150 ms window, so the two sounds play
                // 100 ms apart. If the previous tick saw transmission, the order is off then on;
                // otherwise on then off.
                if (heardOn && heardOff) {
                    final int generation = radioAudioGeneration;
                    final Activity owner = activity;
                    if (radioAudioActive) {
                        HypeUiAudio.radioOff(activity);
                        voiceHandler.postDelayed(() -> {
                            // The delayed second sound plays only if the HUD is still visible, the
                            // activity is the same one and hide has not bumped the generation
                            // since.
                            if (visible && activity == owner && generation == radioAudioGeneration)
                                HypeUiAudio.radioOn(owner);
                        }, 100L);
                    } else {
                        HypeUiAudio.radioOn(activity);
                        voiceHandler.postDelayed(() -> {
                            if (visible && activity == owner && generation == radioAudioGeneration)
                                HypeUiAudio.radioOff(owner);
                        }, 100L);
                    }
                } else if (heardOn) {
                    HypeUiAudio.radioOn(activity);
                } else {
                    HypeUiAudio.radioOff(activity);
                }
            }
            // The counters are stored even when activity is null, so each click is handled at most
            // once and never replayed later.
            radioClickSeenOn = cOn;
            radioClickSeenOff = cOff;
            // Kept only to choose the sound order on a later tick when both clicks land in one
            // window.
            radioAudioActive = rtx;
            HypeRadioSpeakers.tick(activity);
            // Reschedules itself; the loop ends only through the early return above or
            // removeCallbacks in hide.
            voiceHandler.postDelayed(this, 150L);
        }
    };

    /**
     * Bitmap priority is muted, then active, then passive; a null bitmap keeps the current image.
     * The tint is grey when muted, RED when voice is active and the radio is not held, and
     * ICON_WHITE otherwise. For example, voiceActive with radioTalking gives the active bitmap
     * tinted white.
     */
    private static void refreshVoiceIcon() {
        if (voipIcon == null) return;
        Bitmap b = voiceMuted ? bmpVoiceMuted
                : (voiceActive ? bmpVoiceActive : bmpVoicePassive);
        if (b != null) voipIcon.setImageBitmap(b);
        voipIcon.setColorFilter(voiceMuted ? 0xFF888888
                : (voiceActive && !radioTalking ? RED : ICON_WHITE), PorterDuff.Mode.SRC_IN);
    }

    private static TextView fpsView;
    private static boolean showFps = false;
    private static boolean showDebug = false;
    private static Handler fpsHandler;
    private static Runnable fpsTick;
    /**
     * Volatile because debugWorker writes it off the UI thread while fpsTick reads it on the main
     * thread.
     */
    private static volatile String debugText = "Memória: medindo…";
    /**
     * elapsedRealtime of the last started sample; 0 forces the next tick to sample at once.
     */
    private static long lastDebugSample = 0;
    /**
     * True while a memory sample is in flight, so at most one runs at a time.
     */
    private static final java.util.concurrent.atomic.AtomicBoolean debugSampling =
            new java.util.concurrent.atomic.AtomicBoolean();
    private static final java.util.concurrent.ExecutorService debugWorker =
            java.util.concurrent.Executors.newSingleThreadExecutor();

    /**
     * Refreshes debugText on every call, then returns if the HUD already exists for this activity;
     * a new activity gets a fresh HUD.
     */
    public static void init(Activity a) {
        debugText = HypeLot2HudText.label(a, "Memória: medindo…");
        if (root != null && activity == a) return;
        activity = a;
        float dp = a.getResources().getDisplayMetrics().density;

        // At density 2.0 this gives slot 72 px, gap 12 px and ptt 88 px; on a 1080 px tall screen
        // topY is 367 px.
        int slot = (int) (36 * dp);
        int gap = (int) (6 * dp);
        int sh = a.getResources().getDisplayMetrics().heightPixels;
        int topY = (int) (sh * 0.34f);
        int ptt = (int) (44 * dp);

        root = new FrameLayout(a);
        root.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Keeps children from being clipped to their bounds, for example blocks that placeBlock
        // scales up.
        root.setClipChildren(false);

        menuGroup = new LinearLayout(a);
        menuGroup.setOrientation(LinearLayout.HORIZONTAL);
        FrameLayout.LayoutParams glp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        glp.gravity = Gravity.START | Gravity.TOP;
        glp.leftMargin = gap; glp.topMargin = topY;
        menuGroup.setLayoutParams(glp);
        // Left to right the row is pause, radial menu, player and chat; only chat has no end
        // margin.
        addPauseButton(menuGroup, a, "hud/buttons/interaction_menu.png", slot, gap);
        addRadial(menuGroup, a, "hud/buttons/interaction_whell.png", slot, gap, "menu");
        addPlayerButton(menuGroup, a, slot, gap);
        addChatButton(menuGroup, a, slot);
        root.addView(menuGroup);

        fpsView = new TextView(a);
        fpsView.setTextColor(0xFFFFFFFF);
        fpsView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        fpsView.setTypeface(Typeface.DEFAULT_BOLD);
        GradientDrawable fpsBg = new GradientDrawable();
        fpsBg.setColor(0x66000000);
        fpsBg.setCornerRadius(6 * dp);
        fpsView.setBackground(fpsBg);
        fpsView.setPadding((int) (8 * dp), (int) (3 * dp), (int) (8 * dp), (int) (3 * dp));
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        flp.gravity = Gravity.START | Gravity.TOP;
        flp.leftMargin = gap;
        // Places the text box 8 dp below the default row position; placeBlock later moves the row
        // but not this view.
        flp.topMargin = topY + slot + (int) (8 * dp);
        fpsView.setText("FPS: --");
        root.addView(fpsView, flp);

        try {
            SharedPreferences hud = a.getSharedPreferences(
                    "hype_game_cfg", android.content.Context.MODE_PRIVATE);
            SharedPreferences oldHud = a.getSharedPreferences(
                    "hype_config", android.content.Context.MODE_PRIVATE);
            // One-time migration: the old FPS_DISPLAY value is copied only when the new key is
            // absent and the old one exists.
            if (!hud.contains("show_fps") && oldHud.contains("FPS_DISPLAY")) {
                hud.edit().putBoolean("show_fps", oldHud.getBoolean("FPS_DISPLAY", false)).apply();
            }
            showFps = hud.getBoolean("show_fps", false);
            showDebug = a.getSharedPreferences("hype_game_cfg", Context.MODE_PRIVATE)
                    .getBoolean("show_debug", false);
        } catch (Throwable ignored) {}
        fpsView.setVisibility(showFps || showDebug ? View.VISIBLE : View.GONE);
        startFpsUpdater();

        // The key pairs go to mkPtt as press and release codes. The radio button stays hidden
        // until setRadioEnabled(true) or an edit override shows it.
        radioBtn = addPttFrame(root, a, "hud/buttons/radiostation.png", ptt, 3, 6);
        radioBtn.setVisibility(View.GONE);

        voipBtn = addPttFrame(root, a, "hud/buttons/voicepassive.png", ptt, 4, 5);
        // Child 0 is the ImageView that makeIcon added inside mkPtt.
        voipIcon = (ImageView) voipBtn.getChildAt(0);
        bmpVoicePassive = loadBmp(a, "hud/buttons/voicepassive.png");
        bmpVoiceActive = loadBmp(a, "hud/buttons/voiceactive.png");
        bmpVoiceMuted = loadBmp(a, "hud/buttons/voicemuted.png");

        // Built hidden; show makes root visible.
        root.setVisibility(View.GONE);
        a.addContentView(root, root.getLayoutParams());
        HypeQuickSlots.init(a);
        // Posted so it runs after root is attached; placeBlock retries anyway until sizes are
        // known.
        root.post(HypeHudButtons::applyPositions);
    }

    /**
     * Guarded by fpsHandler, so only one 500 ms loop ever exists. It keeps rescheduling while
     * hidden and only skips the text update.
     */
    private static void startFpsUpdater() {
        if (fpsHandler != null) return;
        fpsHandler = new Handler(Looper.getMainLooper());
        fpsTick = new Runnable() {
            @Override public void run() {
                if (fpsView != null && (showFps || showDebug)
                        && root != null && root.getVisibility() == View.VISIBLE) {
                    float fps = 0f;
                    try { fps = BigMapBridge.nativeGetFps(); } catch (Throwable ignored) {}
                    // Clamped to 0..999 for display. For example 59.6 becomes 60, and a failed
                    // read stays 0.
                    int shown = Math.round(fps);
                    if (shown < 0) shown = 0;
                    if (shown > 999) shown = 999;
                    // The sample runs asynchronously, so the text shows the previous sample, or
                    // the placeholder until the first one finishes.
                    if (showDebug) sampleDebug();
                    StringBuilder hud = new StringBuilder();
                    if (showFps) hud.append("FPS: ").append(shown);
                    if (showDebug) {
                        if (hud.length() > 0) hud.append('\n');
                        hud.append(debugText);
                        // Frame time is shown only for positive fps, which avoids dividing by
                        // zero; fps 50 gives 20.0 ms.
                        if (fps > 0f) {
                            hud.append(String.format(Locale.US,
                                    HypeLot2HudText.label(activity, "\nQuadro médio: %.1f ms"), 1000f / fps));
                        }
                    }
                    fpsView.setText(hud.toString());
                }
                if (fpsHandler != null) fpsHandler.postDelayed(this, 500);
            }
        };
        fpsHandler.postDelayed(fpsTick, 500);
    }

    /**
     * The flag is set even before init, but saving and the visibility change happen only once
     * activity exists.
     */
    public static void setShowFps(boolean on) {
        showFps = on;
        if (activity != null) {
            try {
                activity.getSharedPreferences("hype_game_cfg", Context.MODE_PRIVATE)
                        .edit().putBoolean("show_fps", on).apply();
            } catch (Throwable ignored) {}
            activity.runOnUiThread(() -> {
                if (fpsView != null) fpsView.setVisibility(showFps || showDebug ? View.VISIBLE : View.GONE);
            });
        }
    }
    public static boolean isShowFps() { return showFps; }
    public static boolean isShowDebug() { return showDebug; }
    public static void setShowDebug(boolean on) {
        showDebug = on;
        // Resetting the timestamp lets the next fps tick sample memory at once instead of waiting
        // out the 2 s throttle.
        lastDebugSample = 0;
        if (activity == null) return;
        activity.getSharedPreferences("hype_game_cfg", Context.MODE_PRIVATE)
                .edit().putBoolean("show_debug", on).apply();
        activity.runOnUiThread(() -> {
            if (fpsView != null) {
                fpsView.setVisibility(showFps || showDebug ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Throttled to one sample per 2000 ms and one in flight. lastDebugSample is written only after
     * the compareAndSet wins, so a losing caller leaves the timestamp unchanged.
     */
    private static void sampleDebug() {
        long now = SystemClock.elapsedRealtime();
        if (now - lastDebugSample < 2000 || !debugSampling.compareAndSet(false, true)) return;
        lastDebugSample = now;
        debugWorker.execute(() -> {
            try {
                // getPss reports kilobytes, so it is divided by 1024; the other values are bytes
                // and are divided by 1048576. PSS 524288 KB shows as 512 MB.
                long pss = android.os.Debug.getPss();
                Runtime rt = Runtime.getRuntime();
                long javaUsed = rt.totalMemory() - rt.freeMemory();
                long nativeUsed = android.os.Debug.getNativeHeapAllocatedSize();
                ActivityManager am = (ActivityManager)
                        activity.getSystemService(Context.ACTIVITY_SERVICE);
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(mi);
                debugText = String.format(Locale.US,
                        HypeLot2HudText.label(activity, "App (PSS): %.0f MB\nHeap Java: %.0f MB · Nativo: %.0f MB\nRAM livre: %.0f / %.0f MB"),
                        pss / 1024.0,
                        javaUsed / 1048576.0,
                        nativeUsed / 1048576.0,
                        mi.availMem / 1048576.0,
                        mi.totalMem / 1048576.0);
            } catch (RuntimeException ignored) {
                // Only RuntimeException falls back to the unavailable label; debugSampling is
                // cleared in finally either way, so sampling can retry.
                debugText = HypeLot2HudText.label(activity, "Memória: indisponível");
            } finally {
                debugSampling.set(false);
            }
        });
    }

    /**
     * The icon fills its parent with equal padding and a light grey tint. If the asset cannot be
     * opened or decoded, it stays empty.
     */
    private static ImageView makeIcon(Activity a, String asset, int pad) {
        ImageView iv = new ImageView(a);
        iv.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        iv.setPadding(pad, pad, pad, pad);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setColorFilter(0xFFEBEDED, PorterDuff.Mode.SRC_IN);
        try {
            java.io.InputStream s = a.getAssets().open(asset);
            Bitmap b = BitmapFactory.decodeStream(s); s.close();
            if (b != null) iv.setImageBitmap(b);
        } catch (Exception ignored) {}
        return iv;
    }

    /**
     * Shared dark rounded background: a vertical gradient, 11 dp corners and a stroke at least 1
     * px wide even at low density.
     */
    static GradientDrawable shortcutBackground(float dp) {
        GradientDrawable background = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xE6222118, 0xE60D0D0D});
        background.setShape(GradientDrawable.RECTANGLE);
        background.setCornerRadius(11 * dp);
        background.setStroke(Math.max(1, (int) dp), 0xFFEBEDED);
        return background;
    }

    private static void addPauseButton(LinearLayout g, Activity a, String asset, int slot, int gap) {
        float dp = a.getResources().getDisplayMetrics().density;
        FrameLayout b = new FrameLayout(a);
        b.setBackground(shortcutBackground(dp));
        b.addView(makeIcon(a, asset, (int) (6 * dp)));
        // Errors from opening the pause menu are swallowed, so a tap never crashes the HUD.
        b.setOnClickListener(v -> {
            try { HypePauseMenu.open(); } catch (Throwable ignored) {}
        });
        HypePressFx.attach(b);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(slot, slot);
        lp.setMarginEnd(gap);
        g.addView(b, lp);
    }

    private static void addPlayerButton(LinearLayout g, Activity a, int slot, int gap) {
        float dp = a.getResources().getDisplayMetrics().density;
        FrameLayout b = new FrameLayout(a);
        b.setBackground(shortcutBackground(dp));
        ImageView icon = new ImageView(a);
        icon.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        int pad = (int) (8 * dp);
        icon.setPadding(pad, pad, pad, pad);
        icon.setImageDrawable(new SvgIconDrawable(
                "M12 2A4 4 0 1 1 12 10A4 4 0 1 1 12 2Z "
                        + "M3 22V20Q3 13 12 13Q21 13 21 20V22Z",
                0xFFEBEDED, 24f, 0f));
        b.addView(icon);
        b.setContentDescription(HypeLot2HudText.label(a, "Menu do jogador"));
        // The value 180 is passed as given to HypeServices.request.
        b.setOnClickListener(v -> HypeServices.request(a, 180));
        HypePressFx.attach(b);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(slot, slot);
        lp.setMarginEnd(gap);
        g.addView(b, lp);
    }

    private static void addChatButton(LinearLayout g, Activity a, int slot) {
        float dp = a.getResources().getDisplayMetrics().density;
        FrameLayout b = new FrameLayout(a);
        b.setBackground(shortcutBackground(dp));
        ImageView icon = new ImageView(a);
        icon.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        int pad = (int) (9 * dp);
        icon.setPadding(pad, pad, pad, pad);
        icon.setImageDrawable(new SvgIconDrawable(
                "M233.5 -0.5 C248.167 -0.5 262.833 -0.5 277.5 -0.5 C367.555 10.0943 435.388 54.4276 481 132.5 C497.855 164.278 508.022 197.945 511.5 233.5 C511.5 248.167 511.5 262.833 511.5 277.5 C500.906 367.555 456.572 435.388 378.5 481 C346.722 497.855 313.055 508.022 277.5 511.5 C263.167 511.5 248.833 511.5 234.5 511.5 C197.85 508.042 163.35 497.375 131 479.5 C92.7221 490.109 54.5554 500.775 16.5 511.5 C14.8333 511.5 13.1667 511.5 11.5 511.5 C7.83333 507.167 3.83333 503.167 -0.5 499.5 C-0.5 497.833 -0.5 496.167 -0.5 494.5 C10.2248 456.445 20.8915 418.278 31.5 380 C13.625 347.65 2.9583 313.15 -0.5 276.5 C-0.5 262.167 -0.5 247.833 -0.5 233.5 C10.0943 143.445 54.4276 75.612 132.5 30 C164.278 13.1449 197.945 2.97822 233.5 -0.5 Z",
                0xFFEBEDED, 512f, 0f));
        b.addView(icon);
        b.setOnClickListener(v -> {
            try { HypeLocalChat.open(a); } catch (Throwable ignored) {}
        });
        HypePressFx.attach(b);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(slot, slot);
        lp.setMarginEnd(0);
        g.addView(b, lp);
    }

    /**
     * The menu name is captured by the click listener and passed to HypeRadialMenu.open on every
     * tap.
     */
    private static void addRadial(LinearLayout g, Activity a, String asset, int slot, int gap,
                                  String menu) {
        float dp = a.getResources().getDisplayMetrics().density;
        FrameLayout b = new FrameLayout(a);
        b.setBackground(shortcutBackground(dp));
        b.addView(makeIcon(a, asset, (int) (6 * dp)));
        b.setOnClickListener(v -> {
            try { HypeRadialMenu.open(menu); } catch (Throwable ignored) {}
        });
        HypePressFx.attach(b);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(slot, slot);
        lp.setMarginEnd(gap);
        g.addView(b, lp);
    }


    /**
     * Like the other builders, but the background is an optional translucent white gradient, and a
     * tap sends key through the native bridge.
     */
    private static void addClick(LinearLayout g, Activity a, String asset, int slot,
                                 boolean bg, int gap, int key) {
        float dp = a.getResources().getDisplayMetrics().density;
        FrameLayout b = new FrameLayout(a);
        if (bg) {
            GradientDrawable d = new GradientDrawable();
            d.setShape(GradientDrawable.RECTANGLE);
            d.setCornerRadius(11 * dp);
            d.setOrientation(GradientDrawable.Orientation.TOP_BOTTOM);
            d.setColors(new int[] { 0x30FFFFFF, 0x17FFFFFF });
            d.setStroke((int) Math.max(1, 1 * dp), 0x59FFFFFF);
            b.setBackground(d);
        }
        b.addView(makeIcon(a, asset, (int) (6 * dp)));
        b.setOnClickListener(v -> {
            try { BigMapBridge.nativeSendKey(key); } catch (Throwable ignored) {}
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(slot, slot);
        lp.setMarginEnd(gap);
        g.addView(b, lp);
    }

    /**
     * Returns null when the asset cannot be opened or decoded; callers keep their current bitmap
     * in that case.
     */
    private static Bitmap loadBmp(Activity a, String asset) {
        try {
            java.io.InputStream s = a.getAssets().open(asset);
            Bitmap b = BitmapFactory.decodeStream(s); s.close(); return b;
        } catch (Exception e) { return null; }
    }

    /**
     * Pins the button to the top-left with no margins; placeBlock later sets its real position and
     * scale.
     */
    private static FrameLayout addPttFrame(FrameLayout root, Activity a, String asset, int size,
                                           int pressKey, int releaseKey) {
        FrameLayout b = mkPtt(a, asset, pressKey, releaseKey);
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(size, size);
        p.gravity = Gravity.START | Gravity.TOP; b.setLayoutParams(p); root.addView(b, p);
        return b;
    }
    private static FrameLayout mkPtt(Activity a, String asset, int pressKey, int releaseKey) {
        FrameLayout b = new FrameLayout(a);
        float dp = a.getResources().getDisplayMetrics().density;
        ImageView iv = makeIcon(a, asset, (int) (4 * dp));
        iv.setColorFilter(ICON_WHITE, PorterDuff.Mode.SRC_IN);
        b.addView(iv);
        // Which button fired is decided by comparing with voipBtn. While muted, the voice button
        // consumes every touch and sends nothing.
        b.setOnTouchListener((v, ev) -> {
            boolean isVoip = (v == voipBtn);
            if (isVoip && voiceMuted) return true;
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Without microphone permission, the press only requests it and shows a toast;
                    // no press key is sent.
                    if (a.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                            != PackageManager.PERMISSION_GRANTED) {
                        a.requestPermissions(
                                new String[]{ android.Manifest.permission.RECORD_AUDIO }, 7722);
                        com.zalvator.game.ui.HypeNotify.toast(a, HypeLot2HudText.label(a, "Permita o microfone e aperte para falar novamente."));
                        return true;
                    }
                    // Only the radio button sets radioTalking and turns red; the voice button's
                    // colour comes from voiceTick through refreshVoiceIcon.
                    if (!isVoip) { radioTalking = true; iv.setColorFilter(RED, PorterDuff.Mode.SRC_IN); refreshVoiceIcon(); }
                    b.animate().scaleX(0.85f).scaleY(0.85f).setDuration(60).start();
                    try { BigMapBridge.nativeSendKey(pressKey); } catch (Throwable ignored) {}
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (!isVoip) { radioTalking = false; iv.setColorFilter(ICON_WHITE, PorterDuff.Mode.SRC_IN); refreshVoiceIcon(); }
                    b.animate().scaleX(1f).scaleY(1f).setDuration(80).start();
                    // A cancelled gesture sends code 8, the same code hide and setVoiceMuted send,
                    // instead of the button's release key.
                    try { BigMapBridge.nativeSendKey(ev.getAction() == MotionEvent.ACTION_CANCEL
                            ? 8 : releaseKey); } catch (Throwable ignored) {}
                    return true;
            }
            // Other actions, such as moves, are not consumed.
            return false;
        });
        return b;
    }

    public static void setRadioEnabled(boolean on) {
        // Does nothing when unchanged or before init; in that case radioEnabled itself stays
        // unchanged.
        if (radioEnabled == on || activity == null || radioBtn == null) return;
        radioEnabled = on;
        activity.runOnUiThread(() -> radioBtn.setVisibility(on ? View.VISIBLE : View.GONE));
    }
    public static boolean isRadioEnabled() { return radioEnabled; }
    /**
     * Lets outside callers drive the same red tint and press animation as touching the radio
     * button; the state changes on the UI thread.
     */
    public static void setRadioTalking(boolean talking) {
        if (activity == null || radioBtn == null) return;
        activity.runOnUiThread(() -> {
            radioTalking = talking;
            ImageView icon = (ImageView) radioBtn.getChildAt(0);
            if (icon != null) icon.setColorFilter(talking ? RED : ICON_WHITE,
                    PorterDuff.Mode.SRC_IN);
            radioBtn.animate().scaleX(talking ? 0.85f : 1f)
                    .scaleY(talking ? 0.85f : 1f).setDuration(talking ? 60 : 80).start();
            refreshVoiceIcon();
        });
    }
    /**
     * Muting sends code 8 right away from the calling thread; the visual change is posted to the
     * UI thread.
     */
    public static void setVoiceMuted(boolean on) {
        if (voiceMuted == on || activity == null || voipBtn == null) return;
        voiceMuted = on;
        if (on) {
            try { BigMapBridge.nativeSendKey(8); } catch (Throwable ignored) {}
        }
        activity.runOnUiThread(() -> {
            voipBtn.setAlpha(on ? 0.45f : 1f);
            if (voipIcon != null) {
                Bitmap b = on ? bmpVoiceMuted : bmpVoicePassive;
                if (b != null) voipIcon.setImageBitmap(b);
                voipIcon.setColorFilter(on ? 0xFF969696 : ICON_WHITE, PorterDuff.Mode.SRC_IN);
            }
        });
    }

    public static View getMenuBlock()  { return menuGroup; }
    public static View getRadioBlock() { return radioBtn; }
    public static View getVoipBlock()  { return voipBtn; }

    /**
     * Shows the radio button during layout editing even when radio is disabled; passing false
     * restores the radioEnabled state.
     */
    public static void setEditForceShowRadio(boolean on) {
        if (activity == null || radioBtn == null) return;
        activity.runOnUiThread(() ->
            radioBtn.setVisibility((on || radioEnabled) ? View.VISIBLE : View.GONE));
    }

    /**
     * Forces root and all blocks visible whatever visible says, without starting the voice poll;
     * force only affects the radio button.
     */
    public static void setEditForceShow(boolean force) {
        if (activity == null || root == null) return;
        activity.runOnUiThread(() -> {
            root.setVisibility(View.VISIBLE);
            if (menuGroup != null) menuGroup.setVisibility(View.VISIBLE);
            if (voipBtn != null) voipBtn.setVisibility(View.VISIBLE);
            if (radioBtn != null) radioBtn.setVisibility((force || radioEnabled) ? View.VISIBLE : View.GONE);
            applyPositions();
        });
    }

    /**
     * Safe to call from any thread: the work is posted to the UI thread, and each block is placed
     * on its own.
     */
    public static void applyPositions() {
        if (activity == null || root == null) return;
        activity.runOnUiThread(() -> {
            placeBlock(menuGroup, "menu");
            placeBlock(radioBtn,  "radio");
            placeBlock(voipBtn,   "voip");
        });
    }

    private static void placeBlock(View v, String key) {
        if (v == null || root == null) return;
        int pw = root.getWidth(), ph = root.getHeight();
        // Root or block not measured yet, so it retries every 48 ms until both widths are
        // positive.
        if (pw <= 0 || v.getWidth() <= 0) { v.postDelayed(() -> placeBlock(v, key), 48); return; }
        int maxX = Math.max(0, pw - v.getWidth());
        int maxY = Math.max(0, ph - v.getHeight());
        // Stored fractions map onto the free space. For example a root 2400 px wide and a block
        // 400 px wide give maxX 2000, and a fraction of 0.5 gives x 1000.
        int x = (int) (HypeHudPositions.getX(key) * maxX);
        int y = (int) (HypeHudPositions.getY(key) * maxY);
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) v.getLayoutParams();
        p.gravity = Gravity.START | Gravity.TOP;
        p.leftMargin = x; p.topMargin = y;
        v.setLayoutParams(p);
        // Scale is applied after the margins and around the view's pivot, so the margins assume
        // the unscaled size.
        float s = HypeHudPositions.getScale(key);
        v.setScaleX(s); v.setScaleY(s);
    }

    public static void show() {
        // Quick slots and the visible flag are updated even before init; the views change only
        // after it.
        HypeQuickSlots.show();
        HypeWorkBonus.setHudVisible(true);
        HypePlayerGuide.setHudVisible(true);
        visible = true;
        if (activity == null || root == null) return;
        activity.runOnUiThread(() -> {
            root.setVisibility(View.VISIBLE);
            // Before polling starts, the click counters are resynced to the current values, so
            // clicks made while hidden are not replayed as sounds.
            if (!voicePolling) {
                HypeUiAudio.prepare(activity);
                try {
                    long rc = ExtraSettingsBridge.radioClickEvents();
                    radioClickSeenOn = (int) rc;
                    radioClickSeenOff = (int) (rc >>> 32);
                } catch (Throwable ignored) {}
                try { radioAudioActive = ExtraSettingsBridge.isRadioTransmitting(); }
                catch (Throwable ignored) { radioAudioActive = false; }
                voicePolling = true;
                voiceHandler.post(voiceTick);
            }
        });
    }
    public static void hide() {
        // Code 8 is sent only on a real visible-to-hidden change.
        if (visible) {
            try { BigMapBridge.nativeSendKey(8); } catch (Throwable ignored) {}
        }
        HypeQuickSlots.hide();
        HypeWorkBonus.setHudVisible(false);
        HypePlayerGuide.setHudVisible(false);
        visible = false;
        // Bumped outside the UI post, so delayed sound callbacks see the change as early as
        // possible.
        radioAudioGeneration++;
        if (activity == null || root == null) return;
        activity.runOnUiThread(() -> {
            root.setVisibility(View.GONE);
            HypeRadioSpeakers.clear();
            voiceHandler.removeCallbacks(voiceTick);
            voicePolling = false;
            // Clearing these and repainting leaves the voice icon passive for the next show.
            voiceActive = false; radioAudioActive = false;
            refreshVoiceIcon();
        });
    }
}
