package com.zalvator.game.ui;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

// Dialogo de NPC desenhado como View nativa sobre a tela do jogo.
public final class HypeNpcDialog {
    private HypeNpcDialog() {}

    /**
     * Set on every openDialog and read by dp and closeDialog, so closeDialog does nothing until a
     * dialog has been opened at least once.
     */
    private static Activity activity;
    /**
     * Non-null only from the moment openDialog attaches a panel until removeDlg detaches it;
     * delayed callbacks compare against it to tell whether their panel is still the one shown.
     */
    private static FrameLayout dlgRoot;
    /**
     * Defaults used only until openDialog reads the real display metrics.
     */
    private static int screenHeight = 1080;
    private static int screenWidth = 1920;
    /**
     * Converts a fraction of the screen height to pixels, never below 1; e.g. 0.0012 on a
     * 1080-pixel screen is 1.296, which rounds to 1.
     */
    private static int scaledHeight(float r) { return Math.max(1, Math.round(screenHeight * r)); }
    private static int scaledWidth(float r) { return Math.max(1, Math.round(screenWidth * r)); }

    public static boolean isShowing() { return dlgRoot != null; }

    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;
    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;

    private static final int WHITE = 0xFFFFFFFF;
    private static final int RED = 0xFFC93D3D; // acento vermelho
    private static final int LINE = 0xFF313131;

    /**
     * Needs activity to be set, which openDialog does before any view is built; the result is
     * clamped to at least one pixel.
     */
    private static int dp(float v) {
        return Math.max(1, Math.round(v * activity.getResources().getDisplayMetrics().density));
    }

    /**
     * The stroke width follows the screen height, while the corner radius follows display density.
     */
    private static GradientDrawable box(int fill, int stroke) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(fill);
        d.setStroke(scaledHeight(0.0012f), stroke);
        d.setCornerRadius(dp(3));
        return d;
    }

    /**
     * A StateListDrawable uses the first entry whose states match, so pressed wins over focused
     * and the empty state set must come last as the fallback.
     */
    private static StateListDrawable responseBackground() {
        StateListDrawable bg = new StateListDrawable();
        bg.addState(new int[]{android.R.attr.state_pressed}, box(0x55E0313D, RED));
        bg.addState(new int[]{android.R.attr.state_focused}, box(0x33E0313D, RED));
        bg.addState(new int[]{}, box(0xF0121111, LINE));
        return bg;
    }

    /**
     * The size is set in pixels as a fraction of the screen height, but every caller in openDialog
     * then overrides it with an sp size. The font is loaded from assets on each call; a
     * RuntimeException falls back to the system bold or regular face.
     */
    private static TextView text(Activity a, String s, float sizeFrac, boolean bold) {
        TextView t = new TextView(a);
        t.setText(s);
        t.setTextColor(WHITE);
        // Fração do alto da tela.
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeight * sizeFrac);
        try {
            Typeface tf = Typeface.createFromAsset(a.getAssets(),
                    bold ? "fonts/hype_creator189_montserrat_bold.ttf" : "fonts/hype_creator189_montserrat_regular.ttf");
            t.setTypeface(tf);
        } catch (RuntimeException ignored) {
            t.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        }
        t.setShadowLayer(scaledHeight(0.0030f), 0f, scaledHeight(0.0010f), 0xBB000000);
        return t;
    }

    private static void place(FrameLayout root, View v, int width, int height, float left, float top) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
        lp.leftMargin = scaledWidth(left);
        lp.topMargin = scaledHeight(top);
        root.addView(v, lp);
    }

    /**
     * All work runs on the UI thread. activity and the screen size are updated before the string
     * is checked, so they change even when the dialog is rejected. Splitting with limit -1 keeps
     * trailing empty lines, so "t\ns\nmsg\n" passes the length check but shows no answers.
     */
    public static void openDialog(final Activity act, final int dialogId, String encoded) {
        act.runOnUiThread(() -> {
            activity = act;
            screenHeight = act.getResources().getDisplayMetrics().heightPixels;
            screenWidth = act.getResources().getDisplayMetrics().widthPixels;
            String[] l = (encoded == null ? "" : encoded).split("\n", -1);
            if (l.length < 4) return;
            // Any earlier panel is removed first, so a second open replaces the dialog instead of
            // stacking another one.
            removeDlg();
            final FrameLayout root = new FrameLayout(act);
            root.setClickable(true); // bloqueia toque no jogo embaixo
            root.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[]{0x00000000, 0x22000000}));
            // At most 340dp wide, and narrower on small screens to leave 16dp per side; at density
            // 2 and 600 pixels wide this gives min(680, 536) = 536.
            final int panelWidth = Math.min(dp(340), screenWidth - dp(32));
            // Used only to cap the scroll area's height below; it is never smaller than 160dp.
            final int panelHeight = Math.max(dp(160), screenHeight - dp(48));
            LinearLayout col = new LinearLayout(act);
            col.setOrientation(LinearLayout.VERTICAL);
            FrameLayout.LayoutParams colLp = new FrameLayout.LayoutParams(panelWidth, WRAP,
                    Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            colLp.rightMargin = dp(24);
            root.addView(col, colLp);

            LinearLayout head = new LinearLayout(act);
            head.setOrientation(LinearLayout.VERTICAL);
            head.setPadding(dp(16), dp(14), dp(16), dp(14));
            head.setBackground(box(0xF0121111, LINE));
            TextView title = text(act, l[0], 0.026f, true);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            head.addView(title, new LinearLayout.LayoutParams(MATCH, WRAP));
            TextView sub = text(act, l[1], 0.019f, false);
            sub.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            sub.setTextColor(0xFFB9B9B9);
            LinearLayout.LayoutParams subLp = new LinearLayout.LayoutParams(MATCH, WRAP);
            subLp.topMargin = dp(4);
            head.addView(sub, subLp);
            col.addView(head, new LinearLayout.LayoutParams(MATCH, WRAP));

            final ScrollView scroll = new ScrollView(act) {
                @Override protected void onMeasure(int widthSpec, int heightSpec) {
                    // ScrollView não limita a própria altura. Sem este limite, textos
                    // longos empurram a área inferior para fora da tela; com ele, a
                    // conversa rola.
                    int maxContent = Math.max(dp(80), panelHeight - dp(96));
                    // At density 2 on a 1080-pixel screen: panelHeight = max(320, 984) = 984 and
                    // maxContent = max(160, 792) = 792 pixels, so the content may be shorter but
                    // never taller.
                    super.onMeasure(widthSpec,
                            MeasureSpec.makeMeasureSpec(maxContent, MeasureSpec.AT_MOST));
                }
            };
            scroll.setVerticalScrollBarEnabled(false);
            LinearLayout body = new LinearLayout(act);
            body.setOrientation(LinearLayout.VERTICAL);
            scroll.addView(body, new FrameLayout.LayoutParams(MATCH, WRAP));
            col.addView(scroll, new LinearLayout.LayoutParams(MATCH, WRAP));

            TextView bubble = text(act, l[2], 0.019f, false);
            bubble.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            bubble.setTextColor(0xFFE4E4E4);
            bubble.setBackground(box(0xE8121111, LINE));
            bubble.setPadding(dp(16), dp(14), dp(16), dp(14));
            bubble.setLineSpacing(dp(3), 1f);
            LinearLayout.LayoutParams bubLp = new LinearLayout.LayoutParams(MATCH, WRAP);
            bubLp.topMargin = dp(6);
            body.addView(bubble, bubLp);

            LinearLayout answers = new LinearLayout(act);
            answers.setOrientation(LinearLayout.VERTICAL);
            body.addView(answers, new LinearLayout.LayoutParams(MATCH, WRAP));
            // idx counts positions in the encoded list, not visible buttons: empty lines are
            // skipped but still use an index, so lines "A", "", "B" report 0 and 2.
            for (int i = 3; i < l.length; i++) {
                if (l[i].isEmpty()) continue;
                final int idx = i - 3;
                TextView answer = text(act, l[i], 0.019f, false);
                answer.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                answer.setGravity(Gravity.CENTER_VERTICAL);
                answer.setIncludeFontPadding(false);
                answer.setPadding(dp(14), dp(12), dp(14), dp(12));
                answer.setMinHeight(dp(44));
                answer.setBackground(responseBackground());
                // Enabled answers are drawn light grey and disabled ones dimmed; setAnswersEnabled
                // switches between the two.
                answer.setTextColor(new ColorStateList(
                        new int[][]{new int[]{android.R.attr.state_enabled}, new int[]{}},
                        new int[]{0xFFCCCCCC, 0x88FFFFFF}));
                SvgIconDrawable arrow = new SvgIconDrawable("M9 5l7 7-7 7", RED, 24f, 1.8f);
                arrow.setBounds(0, 0, dp(16), dp(16));
                answer.setCompoundDrawables(arrow, null, null, null);
                answer.setCompoundDrawablePadding(dp(10));
                answer.setFocusable(true);
                // Every answer is disabled before the choice is sent so that repeated taps cannot
                // send more choices. They come back after 1.5 s only if this same root is still
                // the shown dialog, so a closed or replaced panel is left alone.
                answer.setOnClickListener(v -> {
                    setAnswersEnabled(answers, false);
                    NpcDialogBridge.nativeNpcChoose(dialogId, idx);
                    answers.postDelayed(() -> {
                        if (dlgRoot == root) setAnswersEnabled(answers, true);
                    }, 1500L);
                });
                LinearLayout.LayoutParams aLp = new LinearLayout.LayoutParams(MATCH, WRAP);
                aLp.topMargin = dp(5);
                answers.addView(answer, aLp);
            }
            // dlgRoot is set only after the panel is attached, then the panel fades in over 160
            // ms.
            act.addContentView(root, new FrameLayout.LayoutParams(MATCH, MATCH));
            dlgRoot = root;
            root.setAlpha(0f);
            root.animate().alpha(1f).setDuration(160L).start();
            // Must stay paired with closeDialog, which sends false and shows the HUD again.
            hideGameHud();
            BigMapBridge.nativeSetRadialOpen(true);
        });
    }

    /**
     * Recurses so the container and all its descendants share the same enabled state.
     */
    private static void setAnswersEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setAnswersEnabled(group.getChildAt(i), enabled);
            }
        }
    }

    /**
     * The dlgRoot check runs on the UI thread, so a repeated close neither sends the radial flag
     * again nor shows the HUD twice.
     */
    public static void closeDialog() {
        Activity current = activity;
        if (current == null) return;
        current.runOnUiThread(() -> {
            if (dlgRoot == null) return;
            removeDlg();
            BigMapBridge.nativeSetRadialOpen(false);
            showGameHud();
        });
    }

    /**
     * Only detaches and clears the panel; the HUD and the bridge flag are left to the callers.
     */
    private static void removeDlg() {
        if (dlgRoot == null) return;
        ViewGroup parent = (ViewGroup) dlgRoot.getParent();
        if (parent != null) parent.removeView(dlgRoot);
        dlgRoot = null;
    }

    // Esconde o HUD do jogo enquanto o diálogo está aberto.
    private static void hideGameHud() {
        // The big map is closed here, but showGameHud does not open it again.
        HypeBigMap.close();
        HypeStatusHud.hide();
        HypeHudButtons.hide();
        HypeLockButton.setForceHidden(true);
        HypeTopHud.hide();
        HypeLogo.hide();
        HypePrimeirosPassos.hide();
        HypeSeatbeltHud.setHidden(true);
        HypeRadarV.hide();
    }

    /**
     * Mirrors hideGameHud for every element except the big map.
     */
    private static void showGameHud() {
        HypeStatusHud.show();
        HypeHudButtons.show();
        HypeLockButton.setForceHidden(false);
        HypeTopHud.show();
        HypeLogo.show();
        HypePrimeirosPassos.show();
        HypeSeatbeltHud.setHidden(false);
        HypeRadarV.show();
    }

}
