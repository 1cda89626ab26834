/*
 * Builds a top-right HUD overlay from two views added to the activity's content. One is a weapon
 * badge that shows the equipped weapon's icon and ammo and cycles weapons on tap. The other is a
 * mission panel that collapses to a small shortcut or expands into a card showing the current step
 * and progress. init must run first: it also initialises the activity panel and announcements and
 * starts a 100 ms main-thread poll of the native weapon HUD word. applyServer, show, hide and that
 * poll all funnel into apply, which sets expansion and visibility on the UI thread, while
 * positionMissionBelowWeapon keeps the panel and the activity panel anchored under the badge after
 * every layout.
 */
package com.zalvator.game.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import java.io.IOException;
import java.io.InputStream;

/**
 * Static-only holder: all state sits in static fields shared by the main-thread handlers and the
 * UI-thread runnables, and init's early return keeps a single overlay tied to the first activity
 * passed in.
 */
public final class HypePrimeirosPassos {
    private HypePrimeirosPassos() {}

    /**
     * ARGB colours with alpha in the top byte, so TITLE_BG, LABEL and LABEL_DIM are translucent
     * while ACCENT and TITLE are opaque.
     */
    private static final int ACCENT = 0xFFC93D3D;
    private static final int TITLE_BG = 0xCC0A0A0A;
    private static final int TITLE = 0xFFFFFFFF;
    private static final int LABEL = 0xF2FFFFFF;
    private static final int LABEL_DIM = 0x66FFFFFF;

    /**
     * Set once by init and never cleared; apply and applyServer return early until then because
     * they test these for null.
     */
    private static Activity activity;
    private static PassosView view;
    private static WeaponView weaponView;
    private static final Handler weaponHandler =
            new Handler(Looper.getMainLooper());
    /**
     * hudVisible gates both the native poll and every view's visibility, while serverWants is
     * switched only by server kinds 0 and 1.
     */
    private static boolean hudVisible = false;
    private static boolean serverWants = false;
    /**
     * Last availability and type read from the native word; the poll compares against them so
     * apply runs only on a change, not every 100 ms.
     */
    private static boolean weaponAvailable = false;
    private static int equippedWeapon = 0;
    private static final Handler peekHandler = new Handler(Looper.getMainLooper());
    /**
     * Collapses the panel; every path that changes expansion removes any pending run first, so a
     * queued collapse cannot undo the newer state.
     */
    private static final Runnable closePeek = () -> {
        if (view != null) view.setExpanded(false);
    };
    // Set when the user collapses the panel by tapping it.
    private static boolean userMinimized = false;

    /**
     * Creates views and adds them to the activity, so it must run on the UI thread; a second call
     * with the same activity returns at once, and a new activity gets fresh views and poll.
     */
    public static void init(final Activity act) {
        if (view != null && activity == act) return;
        weaponHandler.removeCallbacksAndMessages(null);
        peekHandler.removeCallbacks(closePeek);
        activity = act;
        HypeActivityPanel.init(act);
        HypeAnnouncements.init(act);
        final float d = act.getResources().getDisplayMetrics().density;
        view = new PassosView(act);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.END);
        // Margins are dp times density: at density 3 the 80 dp top margin is 240 px and the 12 dp
        // end margin is 36 px.
        lp.topMargin = (int) (80 * d);
        lp.rightMargin = (int) (12 * d);
        view.setLayoutParams(lp);
        // Starts hidden; visibility is decided later from HUD and server state.
        view.setVisibility(View.GONE);
        view.setContentDescription("Primeiros passos. Toque para ver a próxima missão");
        // A tap flips expansion and records a collapse in userMinimized, so later apply calls keep
        // the panel closed instead of reopening it.
        view.setOnClickListener(v -> {
            boolean nextExpanded = !view.expanded;
            peekHandler.removeCallbacks(closePeek);
            userMinimized = !nextExpanded;
            view.setExpanded(nextExpanded);
        });
        act.addContentView(view, lp);
        // Expansion changes this view's size and the end margin it needs, so every layout pass
        // repositions it; the early return in positionMissionBelowWeapon ends the resulting layout
        // loop.
        view.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> positionMissionBelowWeapon());

        weaponView = new WeaponView(act);
        FrameLayout.LayoutParams wl = new FrameLayout.LayoutParams(
                (int) (116 * d), (int) (64 * d), Gravity.TOP | Gravity.END);
        wl.topMargin = lp.topMargin;
        wl.rightMargin = 0;
        weaponView.setVisibility(View.GONE);
        weaponView.setContentDescription("Trocar arma");
        // Only asks the native side to cycle; the poll reads the new type on its next run and
        // updates the badge.
        weaponView.setOnClickListener(v -> BigMapBridge.nativeCycleWeapon());
        HypePressFx.attach(weaponView);
        act.addContentView(weaponView, wl);
        weaponView.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> positionMissionBelowWeapon());
        // Runs once now; it returns early until the parent has a width, after which the layout
        // listeners finish the placement.
        positionMissionBelowWeapon();
        // Polls the packed weapon HUD state every 100 ms:
        // bits 0-5 type, 6-25 clip, 26-56 total ammo, bit 57 availability.
        weaponHandler.post(new Runnable() {
            @Override public void run() {
                // While the HUD is hidden the native side is not read, but the runnable still
                // reschedules itself every 100 ms.
                if (hudVisible) {
                    long hud = BigMapBridge.nativeGetWeaponHud();
                    // For example, hud = (1L<<57) | (30L<<26) | (12L<<6) | 22 decodes to
                    // available, type 22, clip 12, total 30, which the badge shows as 12 / 18.
                    boolean available = (hud & (1L << 57)) != 0L;
                    int type = (int) (hud & 0x3FL);
                    boolean changed = available != weaponAvailable || type != equippedWeapon;
                    weaponAvailable = available;
                    equippedWeapon = type;
                    weaponView.update(type, (int) ((hud >>> 6) & 0xFFFFFL),
                            (int) ((hud >>> 26) & 0x7FFFFFFFL));
                    // Ammo-only changes skip apply, since update already redraws the badge; apply
                    // posts to the UI thread and repositions the views.
                    if (changed) apply();
                }
                weaponHandler.postDelayed(this, 100);
            }
        });
    }

    /**
     * Routes by kind: 6 goes only to announcements; 5 resets announcements and then, like every
     * kind from 3 up, goes only to the activity panel; kinds below 3 go to
     * HypeActivityPanel.legacy and are also handled here.
     */
    public static void applyServer(final int kind, final String text) {
        if (view == null) return;
        if (kind == 6) {
            HypeAnnouncements.receive(text);
            return;
        }
        if (kind == 5) HypeAnnouncements.reset();
        if (kind >= 3) {
            HypeActivityPanel.receive(kind, text);
            return;
        }
        HypeActivityPanel.legacy(kind, text);
        switch (kind) {
            case 2 -> {
                // Kind 2 text is a title line and then one state:label line per step;
                // "Intro\n2:Falar\n0:Dirigir" gives title Intro, steps Falar and Dirigir, states 2
                // and 0.
                String[] lines = (text == null ? "" : text).split("\n");
                String t = lines.length > 0 ? lines[0].trim() : "";
                int n = Math.max(0, lines.length - 1);
                String[] passos = new String[n];
                int[] estados = new int[n];
                for (int i = 0; i < n; i++) {
                    String ln = lines[i + 1];
                    int colon = ln.indexOf(':');
                    int st = 0;
                    // With no colon, or one at index 0, the state stays 0 and the whole line is
                    // the label; an unparsable prefix also gives 0 but is still stripped off the
                    // label.
                    if (colon > 0) {
                        try { st = Integer.parseInt(ln.substring(0, colon).trim()); }
                        catch (Throwable ignored) {}
                        ln = ln.substring(colon + 1);
                    }
                    passos[i] = ln.trim();
                    estados[i] = st;
                }
                view.setContent(t, passos, estados);
                HypePlayerGuide.tutorial(activity, t, passos, estados);
            }
            // Kinds 0 and 1 only switch serverWants; other kinds below 3 leave it unchanged and
            // still reach apply.
            case 0 -> serverWants = false;
            case 1 -> serverWants = true;
        }
        apply();
    }

    public static void show() {
        hudVisible = true;
        apply();
    }

    /**
     * Collapses the panel immediately instead of waiting for apply's posted runnable, and cancels
     * any pending collapse.
     */
    public static void hide() {
        hudVisible = false;
        peekHandler.removeCallbacks(closePeek);
        if (view != null) view.setExpanded(false);
        apply();
    }

    private static void apply() {
        if (activity == null || view == null) return;
        // want is read on the calling thread and applied inside the posted runnable; when want is
        // true, expansion follows userMinimized, so the panel opens again unless the user closed
        // it.
        final boolean want = hudVisible && serverWants && view.stepCount() > 0;
        activity.runOnUiThread(() -> {
            if (view != null) {
                if (!want) {
                    peekHandler.removeCallbacks(closePeek);
                    view.setExpanded(false);
                } else {
                    view.setExpanded(!userMinimized);
                }
                view.setVisibility(View.GONE);
                // The activity panel and announcements follow HUD visibility alone, not
                // serverWants or the step count.
                HypeActivityPanel.setHudVisible(hudVisible);
                HypeAnnouncements.setHudVisible(hudVisible);
            }
            if (weaponView != null) {
                // The badge shows only while the HUD is visible and the native word marks a weapon
                // as available.
                weaponView.setVisibility(hudVisible && weaponAvailable ? View.VISIBLE : View.GONE);
            }
            positionMissionBelowWeapon();
        });
    }

    /**
     * Places the panel just below the badge, aligned to its end side, and anchors
     * HypeActivityPanel at the same point; before the badge is laid out it falls back to its
     * layout params. At density 2 with badge bottom 288 px, top = 288 + 12 = 300; with the badge
     * flush to the end, trailing is 0, so inset is 16 and an expanded panel gets end margin 16
     * while a collapsed one gets 0.
     */
    private static void positionMissionBelowWeapon() {
        if (view == null || weaponView == null || !(view.getParent() instanceof View parent)) return;
        float d = view.getResources().getDisplayMetrics().density;
        // A parent without a width is not laid out yet, so measured positions would be
        // meaningless.
        if (parent.getWidth() <= 0) return;
        FrameLayout.LayoutParams weaponParams =
                (FrameLayout.LayoutParams) weaponView.getLayoutParams();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        int weaponHeight = weaponView.getHeight() > 0 ? weaponView.getHeight() : weaponParams.height;
        int weaponBottom = weaponView.getHeight() > 0 ? weaponView.getBottom() :
                weaponParams.topMargin + weaponHeight;
        int top = weaponBottom + Math.round(6 * d);
        boolean rtl = view.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        int trailing;
        if (weaponView.getWidth() > 0) {
            // In RTL the end edge is on the left, so the end gap is the badge's left coordinate;
            // in LTR it is the parent width minus the badge's right.
            trailing = rtl ? weaponView.getLeft() : parent.getWidth() - weaponView.getRight();
        } else {
            trailing = Math.max(0, weaponParams.getMarginEnd());
        }
        int weaponWidth = weaponView.getWidth() > 0 ? weaponView.getWidth() : weaponParams.width;
        float trailingInset = 8 * d;
        int inset = Math.max(Math.round(trailingInset), trailing + Math.round(trailingInset));
        HypeActivityPanel.anchor(top, inset);
        int right = view.expanded ? Math.max(Math.round(8 * d), trailing + Math.round(8 * d)) : 0;
        // setLayoutParams starts a new layout, which fires both listeners again, so returning when
        // nothing changed is what ends that cycle.
        if (params.gravity == (Gravity.TOP | Gravity.END) && params.topMargin == top
                && params.getMarginEnd() == right) return;
        params.gravity = Gravity.TOP | Gravity.END;
        // Left and right margins and the start margin are cleared and only the end margin is set,
        // so the offset holds in both layout directions.
        params.rightMargin = 0;
        params.leftMargin = 0;
        params.setMarginStart(0);
        params.setMarginEnd(right);
        params.topMargin = top;
        view.setLayoutParams(params);
    }

    /**
     * Draws the equipped weapon's icon fitted into a 96 x 36 dp box near the top, with ammo text
     * below it; icons load from assets on first use per type and are cached.
     */
    private static final class WeaponView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        /**
         * One slot per type 0 to 56; the poll's 6-bit type can reach 63, so update and onDraw both
         * range-check before indexing.
         */
        private final Bitmap[] icons = new Bitmap[57];
        /**
         * Set before the read, so an asset that is missing or fails to open is not retried on
         * later updates.
         */
        private final boolean[] loaded = new boolean[57];
        private final RectF rect = new RectF();
        private final float dp;
        private int type = -1;
        private int clip;
        private int total;

        WeaponView(Context context) {
            super(context);
            dp = context.getResources().getDisplayMetrics().density;
            paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        }

        void update(int type, int clip, int total) {
            // Returns early when nothing changed, so the 100 ms poll costs no asset work or redraw
            // while type and ammo are steady.
            if (this.type == type && this.clip == clip && this.total == total) return;
            this.type = type;
            this.clip = clip;
            this.total = total;
            if (this.type >= 0 && this.type < icons.length && !loaded[this.type]) {
                loaded[this.type] = true;
                try {
                    AssetManager assets = getContext().getAssets();
                    String path;
                    // Types 47 to 56 use named webp icons and every other type a numbered PNG;
                    // type 22 opens inventory/assets/weapons/weapon_22.png.
                    if (this.type == 47) {
                        path = "inventory/icons/g36c.webp";
                    } else if (this.type == 48) {
                        path = "inventory/icons/parafal.webp";
                    } else if (this.type >= 49 && this.type <= 56) {
                        String[] assetNames = {"qbz", "aug", "glock", "m1911", "amt380",
                                "fiveseven", "carbinemk2", "compactrifle"};
                        path = "inventory/icons/" + assetNames[this.type - 49] + ".webp";
                    } else {
                        path = "inventory/assets/weapons/weapon_" + this.type + ".png";
                    }
                    try (InputStream stream = assets.open(path)) {
                        icons[this.type] = BitmapFactory.decodeStream(stream);
                    }
                } catch (IOException ignored) {}
            }
            // Reserve is total minus clip, floored at 0, so clip 12 of total 30 reads 12 no pente,
            // 18 na reserva.
            setContentDescription(this.type == 0
                    ? "Soco. Toque para equipar uma arma"
                    : "Trocar arma. " + this.clip + " no pente, " +
                    Math.max(0, this.total - this.clip) + " na reserva");
            invalidate();
        }

        @Override protected void onDraw(Canvas canvas) {
            // The text shadow set later persists on the shared paint, so it is cleared first to
            // keep it off the bitmap.
            paint.clearShadowLayer();
            Bitmap bitmap = type >= 0 && type < icons.length ? icons[type] : null;
            float maxImageWidth = dp * 96f;
            float maxImageHeight = dp * 36f;
            if (bitmap != null) {
                // Keeps the aspect ratio: a 200 x 50 px icon at density 2 gets min(192/200, 72/50)
                // = 0.96 and is drawn 192 x 48 px, centred across the width and inside the box 5
                // dp down.
                float scale = Math.min(maxImageWidth / bitmap.getWidth(),
                        maxImageHeight / bitmap.getHeight());
                float drawWidth = bitmap.getWidth() * scale;
                float drawHeight = bitmap.getHeight() * scale;
                rect.set((getWidth() - drawWidth) / 2f,
                        dp * 5f + (maxImageHeight - drawHeight) / 2f,
                        (getWidth() + drawWidth) / 2f,
                        dp * 5f + (maxImageHeight + drawHeight) / 2f);
                paint.setColor(Color.WHITE);
                canvas.drawBitmap(bitmap, null, rect, paint);
            }
            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(dp * 10f);
            paint.setShadowLayer(dp, 0, dp, 0x99000000);
            // Type 0 shows SOCO, types 16 to 43 and 47 to 56 show clip and reserve, and every
            // other type shows CORPO A CORPO.
            String primary = type == 0 ? "SOCO" :
                    (type >= 16 && type <= 43) || (type >= 47 && type <= 56)
                            ? clip + " / " + Math.max(0, total - clip)
                            : "CORPO A CORPO";
            canvas.drawText(primary, getWidth() / 2f, dp * 51f, paint);
            // The smaller second line appears only for the ammo-showing ranges: a model name for
            // 47 to 56, otherwise PENTE / RESERVA.
            if ((type >= 16 && type <= 43) || (type >= 47 && type <= 56)) {
                paint.setTextSize(dp * 6f);
                paint.setColor(0xB3FFFFFF);
                String model = type == 47 ? "G36C" :
                        type == 48 ? "PARAFAL" :
                                type >= 49 && type <= 56 ? new String[] {"QBZ", "AUG",
                                        "GLOCK 17", "M1911", "AMT .380", "FIVE-SEVEN",
                                        "CARBINE MK II", "COMPACT RIFLE"}[type - 49] :
                                "PENTE / RESERVA";
                canvas.drawText(model, getWidth() / 2f, dp * 60f, paint);
            }
        }
    }

    /**
     * Mission panel view: collapsed, it is a 22 x 44 dp shortcut drawn by HypeHudShortcutStyle;
     * expanded, a 244 x 112 dp card with the title, a completed count, the current step over up to
     * two lines, a progress bar and footer hints.
     */
    private static final class PassosView extends View {
        private final float dp;
        private final android.graphics.drawable.GradientDrawable shortcutBackground;
        private final float PAD, DIA, GAP, CONN, BAR_W, TITLE_PAD, ROW, TITLE_H, BG_R;
        private final Paint pTitle, pLabel, pFill, pStroke, pBar, pConn, pTitleBg, pFlag;
        private final Path diamond = new Path();
        private final RectF rf = new RectF();
        private final boolean hasFlagFont;
        private String[] steps = new String[0];
        private int[] states = new int[0];
        private String titulo = "";
        private boolean expanded;

        PassosView(Context c) {
            super(c);
            dp = c.getResources().getDisplayMetrics().density;
            shortcutBackground = HypeHudButtons.shortcutBackground(dp);
            PAD = 3f * dp; DIA = 3.8f * dp; GAP = 7f * dp;
            CONN = 6f * dp; BAR_W = 3f * dp; TITLE_PAD = 7f * dp;
            ROW = 13f * dp; TITLE_H = 18f * dp; BG_R = 4f * dp;

            pTitle = new Paint(Paint.ANTI_ALIAS_FLAG);
            pTitle.setColor(TITLE); pTitle.setTextSize(8f * dp);
            pTitle.setTextScaleX(0.82f);
            pTitle.setTypeface(HypeOrgStyle.INSTANCE.face(c, true));
            pTitle.setTextAlign(Paint.Align.RIGHT); pTitle.setLetterSpacing(0.02f);
            pLabel = new Paint(Paint.ANTI_ALIAS_FLAG);
            pLabel.setColor(LABEL); pLabel.setTextSize(6.5f * dp);
            pLabel.setTextScaleX(0.82f);
            pLabel.setTypeface(HypeOrgStyle.INSTANCE.face(c, false));
            pLabel.setTextAlign(Paint.Align.RIGHT); pLabel.setLetterSpacing(0.01f);
            pLabel.setShadowLayer(2.5f, 0f, 1f, 0x99000000);
            pFill = new Paint(Paint.ANTI_ALIAS_FLAG); pFill.setColor(ACCENT); pFill.setStyle(Paint.Style.FILL);
            pStroke = new Paint(Paint.ANTI_ALIAS_FLAG); pStroke.setColor(ACCENT);
            pStroke.setStyle(Paint.Style.STROKE); pStroke.setStrokeWidth(1.6f * dp);
            pBar = new Paint(Paint.ANTI_ALIAS_FLAG); pBar.setColor(ACCENT); pBar.setStyle(Paint.Style.FILL);
            pConn = new Paint(Paint.ANTI_ALIAS_FLAG); pConn.setColor(ACCENT);
            pConn.setStyle(Paint.Style.STROKE); pConn.setStrokeWidth(1.8f * dp);
            pTitleBg = new Paint(Paint.ANTI_ALIAS_FLAG); pTitleBg.setColor(TITLE_BG);
            pTitleBg.setStyle(Paint.Style.FILL);
            pFlag = new Paint(Paint.ANTI_ALIAS_FLAG);
            boolean hasFont;
            // Typeface.createFromAsset throws when the font asset is missing, so the error is
            // caught to let the view still build, and hasFlagFont records the outcome.
            try {
                pFlag.setTypeface(Typeface.createFromAsset(c.getAssets(), "fonts/" + "fa-solid-900" + ".ttf"));
                hasFont = true;
            } catch (Throwable ignored) {
                hasFont = false;
            }
            pFlag.setColor(0xFFFFFFFF); pFlag.setTextSize(19f * dp); pFlag.setTextAlign(Paint.Align.CENTER);
            hasFlagFont = hasFont;
        }

        int stepCount() { return steps.length; }
        /**
         * Repeated values return early, since each requestLayout fires the parent's layout
         * listener and repositioning.
         */
        void setExpanded(boolean value) {
            if (expanded == value) return;
            expanded = value;
            requestLayout();
            invalidate();
        }

        /**
         * Returns the first step whose state is not 2 or has no state; if all are 2, it returns
         * the last step. States {2,2,0} give 1, {2,2} give 1, and no steps give 0.
         */
        private int currentStep() {
            for (int i = 0; i < steps.length; i++)
                if (i >= states.length || states[i] != 2) return i;
            return Math.max(0, steps.length - 1);
        }
        /**
         * Arrays are stored by reference, and states may be shorter than steps; currentStep treats
         * a missing state as not done.
         */
        void setContent(String t, String[] s, int[] st) {
            titulo = t != null ? t : ""; steps = s != null ? s : new String[0];
            states = st != null ? st : new int[0];
            requestLayout(); invalidate();
        }

        /**
         * Collapsed asks for 22 x 44 dp and expanded for 244 x 112 dp, each resolved against the
         * parent's spec, so a tighter spec can shrink them.
         */
        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            if (!expanded) {
                setMeasuredDimension(
                        resolveSize((int) (22f * dp), widthMeasureSpec),
                        resolveSize((int) (44f * dp), heightMeasureSpec));
                return;
            }
            setMeasuredDimension(
                    resolveSize((int) (244f * dp), widthMeasureSpec),
                    resolveSize((int) (112f * dp), heightMeasureSpec));
            if (expanded) return;
            float conn = steps.length == 0 ? 0f : pLabel.measureText(steps[currentStep()]);
            float tw = pTitle.measureText(titulo);
            float rowW = conn + GAP + DIA * 2f + CONN + BAR_W;
            float titleW = tw + TITLE_PAD * 2f + BAR_W;
            float w = PAD * 2f + Math.max(rowW, titleW);
            float h = PAD * 2f + TITLE_H + ROW;
            setMeasuredDimension((int) Math.ceil(w), (int) Math.ceil(h));
        }

        @Override protected void onDraw(Canvas cv) {
            // With no steps nothing is drawn, in either state.
            if (steps.length == 0) return;
            if (!expanded) {
                HypeHudShortcutStyle.INSTANCE.draw(cv,
                        new RectF(0f, 4f * dp, 22f * dp, 40f * dp),
                        dp, isPressed(), false, 0);
                return;
            }
            cv.save();
            // Less than 112 dp of height scales the whole card down uniformly, and width and
            // height are then in unscaled units; at 84 dp of height, scale is 0.75 and a 183 dp
            // wide view is laid out as 244.
            float scale = Math.min(1f, getHeight() / (112f * dp));
            if (scale <= 0f) { cv.restore(); return; }
            cv.scale(scale, scale);
            float width = getWidth() / scale;
            float height = getHeight() / scale;
            pTitleBg.setShader(null);
            pTitleBg.setColor(0xF217191D);
            rf.set(dp, dp, width - dp, height - dp);
            cv.drawRect(rf, pTitleBg);
            pStroke.setColor(0xFF34363C); pStroke.setStrokeWidth(dp);
            cv.drawRect(rf, pStroke);
            pFill.setColor(ACCENT); rf.set(13f * dp, 14f * dp, 16f * dp, 27f * dp);
            cv.drawRoundRect(rf, dp, dp, pFill);
            pTitle.setTextAlign(Paint.Align.LEFT); pTitle.setTextSize(10f * dp); pTitle.setTextScaleX(1f);
            String title = titulo.isEmpty() ? "PRIMEIROS PASSOS" : titulo;
            // Drops characters from the end until the title fits beside the accent marker and the
            // count, always keeping at least one character.
            while (title.length() > 1 && pTitle.measureText(title) > width - 78f * dp)
                title = title.substring(0, title.length() - 1);
            cv.drawText(title, 23f * dp, 24f * dp, pTitle);
            int completed = 0;
            // Counts states equal to 2, the same rule currentStep uses for a finished step.
            for (int st : states) if (st == 2) completed++;
            pLabel.setTextAlign(Paint.Align.RIGHT); pLabel.setTextScaleX(1f); pLabel.setTextSize(9f * dp);
            pLabel.setColor(0xFFD1D2D6); pLabel.clearShadowLayer();
            cv.drawText(completed + " / " + steps.length, width - 14f * dp, 24f * dp, pLabel);

            int current = currentStep();
            pLabel.setTextAlign(Paint.Align.LEFT);
            pLabel.setTextSize(12f * dp); pLabel.setColor(LABEL);
            String raw = steps[current];
            // breakText returns how many characters fit; when not all fit, the cut moves back to
            // the last space at or before it so no word is split, unless no space exists past
            // index 0.
            int cut = pLabel.breakText(raw, true, width - 28f * dp, null);
            if (cut < raw.length()) {
                int space = raw.lastIndexOf(' ', cut);
                if (space > 0) cut = space;
            }
            cv.drawText(raw.substring(0, cut), 14f * dp, 48f * dp, pLabel);
            if (cut < raw.length()) {
                String second = raw.substring(cut).trim();
                // Trims the second line one character at a time until it fits with an ellipsis;
                // the -1 allows for the space removed by trim, so a line that lost only that space
                // gets no ellipsis.
                while (second.length() > 1 && pLabel.measureText(second + "…") > width - 28f * dp)
                    second = second.substring(0, second.length() - 1);
                if (cut + second.length() < raw.length() - 1) second += "…";
                cv.drawText(second, 14f * dp, 64f * dp, pLabel);
            }
            pFill.setColor(0xFF34363C);
            // The track spans the inner width and the accent fill covers completed over step
            // count, so 2 of 5 fills 40%, capped at 100% when more states than steps are marked
            // done.
            rf.set(14f * dp, 77f * dp, width - 14f * dp, 81f * dp);
            cv.drawRoundRect(rf, 2f * dp, 2f * dp, pFill);
            if (completed > 0) {
                pFill.setColor(ACCENT);
                rf.right = rf.left + (width - 28f * dp) *
                        Math.min(1f, (float) completed / steps.length);
                cv.drawRoundRect(rf, 2f * dp, 2f * dp, pFill);
            }
            pLabel.setTextSize(8f * dp); pLabel.setColor(0xFF9CA1AA);
            cv.drawText("SUA PRÓXIMA ETAPA", 14f * dp, 99f * dp, pLabel);
            pLabel.setTextAlign(Paint.Align.RIGHT);
            cv.drawText("Toque para fechar", width - 14f * dp, 99f * dp, pLabel);
            cv.restore();
            if (expanded) return;

            final float right = getWidth() - PAD;
            final float bx = right - BAR_W;
            final float mx = bx - CONN - DIA;
            final float tx = mx - DIA - GAP;
            final float rowCy = PAD + TITLE_H + ROW / 2f;

            rf.set(bx, PAD, right, rowCy);
            cv.drawRoundRect(rf, BAR_W / 2f, BAR_W / 2f, pBar);

            float tw = pTitle.measureText(titulo);
            rf.set(bx - (tw + TITLE_PAD * 2f), PAD, bx, PAD + TITLE_H);
            pTitleBg.setShader(new LinearGradient(rf.left, 0f, rf.right, 0f,
                    0x00000000, TITLE_BG, Shader.TileMode.CLAMP));
            cv.drawRoundRect(rf, BG_R, BG_R, pTitleBg);
            android.graphics.Paint.FontMetrics tfm = pTitle.getFontMetrics();
            cv.drawText(titulo, bx - TITLE_PAD, PAD + TITLE_H / 2f - (tfm.ascent + tfm.descent) / 2f, pTitle);

            android.graphics.Paint.FontMetrics lfm = pLabel.getFontMetrics();
            float labelOff = -(lfm.ascent + lfm.descent) / 2f;
            for (int i = currentStep(), end = i; i <= end; i++) {
                int st = i < states.length ? states[i] : 0;
                cv.drawLine(mx + DIA, rowCy, bx, rowCy, pConn);
                drawDiamond(cv, mx, rowCy, st != 0);
                pLabel.setColor(st == 2 ? LABEL_DIM : LABEL);
                cv.drawText(steps[i], tx, rowCy + labelOff, pLabel);
            }
            pLabel.setColor(LABEL);
        }

        /**
         * Builds a square turned 45 degrees with half-diagonal DIA around the centre, reusing one
         * Path, filled with pFill when filled and outlined with pStroke otherwise.
         */
        private void drawDiamond(Canvas cv, float cx, float cy, boolean filled) {
            diamond.reset();
            diamond.moveTo(cx, cy - DIA); diamond.lineTo(cx + DIA, cy); diamond.lineTo(cx, cy + DIA); diamond.lineTo(cx - DIA, cy);
            diamond.close();
            cv.drawPath(diamond, filled ? pFill : pStroke);
        }
    }
}
