/*
 * "Teclas e mouse" (pause menu › Controles › Teclado e mouse, chat /teclas): the keyboard keys of
 * the game actions that HypeKeyboardControls sends through nativeKey. Tapping a row waits for the
 * next key, which becomes that action's key (a key taken from another action leaves it); the
 * bindings are saved as "key_bindings" in hype_game_cfg ("action:keyCode;…", only the changed
 * actions) and applySaved loads them at the first HUD. HypeKeyboardControls asks action(key,
 * default) for each key, so a rebound action answers only to its new key. While the screen shows,
 * HypePcControls treats it as modal and keeps the keys away from the game.
 */
package com.zalvator.game.ui;

import android.app.Activity;
import android.content.Context;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public final class HypeKeyBindings {
    private HypeKeyBindings() {}

    /**
     * The preferences file and the key that save writes and applySaved reads.
     */
    private static final String PREF = "hype_game_cfg", KEY = "key_bindings";
    /** Action index (as HypeKeyboardControls sends it) → label and default key. */
    private static final String[] LABELS = {"Andar para frente", "Andar para trás", "Esquerda", "Direita",
            "Correr", "Pular", "Entrar no veículo", "Buzina / ação", "Agachar", "Entrar como passageiro"};
    /**
     * Indexed like LABELS, so DEFAULTS[i] is the key of LABELS[i]; keyOf falls back to it, and
     * save leaves out any binding equal to it.
     */
    private static final int[] DEFAULTS = {KeyEvent.KEYCODE_W, KeyEvent.KEYCODE_S, KeyEvent.KEYCODE_A,
            KeyEvent.KEYCODE_D, KeyEvent.KEYCODE_SHIFT_LEFT, KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_F,
            KeyEvent.KEYCODE_H, KeyEvent.KEYCODE_CTRL_LEFT, KeyEvent.KEYCODE_G};

    /** Action → key for the rebound actions only. */
    private static final SparseIntArray bound = new SparseIntArray();
    /**
     * Non-null exactly while the screen is attached; show uses it to refuse a second copy, and
     * isShowing reports it.
     */
    private static FrameLayout root;
    /**
     * Index of the action whose row waits for a key, or -1; rows set it, and a key press,
     * back/escape, reset and dismiss clear it.
     */
    private static int waiting = -1;

    public static boolean isShowing() { return root != null; }

    /**
     * Clears first, so the stored string replaces every earlier binding. A pair is dropped unless
     * it splits into exactly two integers, the action is 0..9 and the key is not negative; for
     * example "5:62;x:3;12:40" keeps only 5→62. A key of 0 is kept and means the action has no
     * key.
     */
    public static void applySaved(Context context) {
        bound.clear();
        String saved = context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY, "");
        for (String pair : saved.split(";")) {
            String[] p = pair.split(":");
            if (p.length != 2) continue;
            try {
                int action = Integer.parseInt(p[0]), key = Integer.parseInt(p[1]);
                if (action >= 0 && action < DEFAULTS.length && key >= 0) bound.put(action, key);
            } catch (NumberFormatException ignored) {}
        }
    }

    /** The action of keyCode with the saved bindings, given its default action (or -1). */
    static int action(int keyCode, int defaultAction) {
        // A rebound action claims its key first, for example Pular rebound to J makes J return 5.
        // The keyCode > 0 test stops key 0, which marks an unbound action, from matching.
        for (int i = 0; i < bound.size(); i++) if (keyCode > 0 && bound.valueAt(i) == keyCode) return bound.keyAt(i);
        // A key nobody rebound keeps its default action, unless that action was rebound away, in
        // which case the old key gives -1 and does nothing.
        return defaultAction >= 0 && bound.indexOfKey(defaultAction) >= 0 ? -1 : defaultAction;
    }

    /**
     * The rebound key if there is one, else the default; 0 shows as "—".
     */
    private static int keyOf(int action) { return bound.get(action, DEFAULTS[action]); }

    private static void save(Context context) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < bound.size(); i++) {
            // A binding that is back on its default key is not stored, so after the next
            // applySaved that action simply uses DEFAULTS again.
            if (bound.valueAt(i) == DEFAULTS[bound.keyAt(i)]) continue;
            if (out.length() > 0) out.append(';');
            out.append(bound.keyAt(i)).append(':').append(bound.valueAt(i));
        }
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putString(KEY, out.toString()).apply();
    }

    public static void show(Activity activity) {
        // Only one screen at a time: a call while it shows is ignored.
        if (root != null) return;
        // Reloads from the preferences so the rows match what is stored.
        applySaved(activity);
        float u = activity.getResources().getDisplayMetrics().density;
        root = new FrameLayout(activity);
        // Clickable keeps touches from reaching the game below; focusable in touch mode lets
        // requestFocus give root the key events its OnKeyListener handles.
        root.setClickable(true);
        root.setFocusableInTouchMode(true);
        root.setBackgroundColor(0xCC000000);
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(0xF2111412);
        panel.setPadding((int) (16 * u), (int) (12 * u), (int) (16 * u), (int) (12 * u));
        panel.addView(text(activity, "TECLAS E MOUSE", 18, 0xFFE8EAE4));
        panel.addView(text(activity, "Toque numa ação e pressione a nova tecla. O mouse mira e o botão esquerdo atira.", 12, 0xFFA3AAA2));
        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(list);
        // Height 0 with weight 1 lets the list take the leftover height, so the buttons below stay
        // visible.
        panel.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout actions = new LinearLayout(activity);
        actions.setGravity(Gravity.END);
        TextView reset = button(activity, "Restaurar padrão");
        TextView close = button(activity, "Fechar");
        actions.addView(reset);
        actions.addView(close);
        panel.addView(actions);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) (420 * u), -1, Gravity.CENTER);
        lp.topMargin = lp.bottomMargin = (int) (16 * u);
        root.addView(panel, lp);
        // A one-slot array lets the lambda call itself from the row listeners it creates.
        Runnable[] fill = new Runnable[1];
        fill[0] = () -> {
            list.removeAllViews();
            for (int i = 0; i < LABELS.length; i++) {
                int action = i;
                LinearLayout row = new LinearLayout(activity);
                row.setPadding(0, (int) (8 * u), 0, (int) (8 * u));
                row.addView(text(activity, LABELS[i], 14, 0xFFE8EAE4), new LinearLayout.LayoutParams(0, -2, 1));
                String key = waiting == i ? "Pressione uma tecla…" : keyName(keyOf(i));
                row.addView(text(activity, key, 14, waiting == i ? 0xFFC93D3D : 0xFFE8EAE4));
                // Focus goes back to root so the next key press reaches its listener and not the
                // tapped row.
                row.setOnClickListener(v -> { waiting = action; fill[0].run(); root.requestFocus(); });
                list.addView(row);
            }
        };
        root.setOnKeyListener((v, keyCode, event) -> {
            // Key-ups and repeats are consumed as well, so no key event passes to the game while
            // the screen shows.
            if (event.getAction() != KeyEvent.ACTION_DOWN) return true;
            if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE) {
                // The first back/escape cancels a waiting row; the next one closes the screen.
                if (waiting >= 0) { waiting = -1; fill[0].run(); } else dismiss();
                return true;
            }
            if (waiting < 0) return true;
            // A key has one action: the action that had it goes back to no key of its own.
            for (int i = 0; i < DEFAULTS.length; i++) if (i != waiting && keyOf(i) == keyCode) bound.put(i, 0);
            // Stored even when keyCode equals the default; save then leaves it out.
            bound.put(waiting, keyCode);
            waiting = -1;
            save(activity);
            fill[0].run();
            return true;
        });
        // Saves an empty string, so every action goes back to its DEFAULTS key.
        reset.setOnClickListener(v -> { bound.clear(); waiting = -1; save(activity); fill[0].run(); });
        close.setOnClickListener(v -> dismiss());
        fill[0].run();
        activity.addContentView(root, new FrameLayout.LayoutParams(-1, -1));
        root.requestFocus();
    }

    public static void dismiss() {
        // root is cleared before the view is removed, so isShowing is already false and show can
        // open a new screen.
        FrameLayout r = root;
        if (r == null) return;
        root = null;
        waiting = -1;
        if (r.getParent() instanceof ViewGroup) ((ViewGroup) r.getParent()).removeView(r);
    }

    private static String keyName(int keyCode) {
        if (keyCode <= 0) return "—";
        // A–Z and 0–9 have consecutive codes, so an offset gives the character, for example
        // KEYCODE_W gives "W".
        if (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z) return String.valueOf((char) ('A' + keyCode - KeyEvent.KEYCODE_A));
        if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) return String.valueOf((char) ('0' + keyCode - KeyEvent.KEYCODE_0));
        switch (keyCode) {
            case KeyEvent.KEYCODE_SPACE: return "Espaço";
            case KeyEvent.KEYCODE_SHIFT_LEFT: case KeyEvent.KEYCODE_SHIFT_RIGHT: return "Shift";
            case KeyEvent.KEYCODE_CTRL_LEFT: case KeyEvent.KEYCODE_CTRL_RIGHT: return "Ctrl";
            case KeyEvent.KEYCODE_ALT_LEFT: case KeyEvent.KEYCODE_ALT_RIGHT: return "Alt";
            case KeyEvent.KEYCODE_ENTER: return "Enter";
            case KeyEvent.KEYCODE_TAB: return "Tab";
            // Any other key uses the platform name without its prefix, for example KEYCODE_PAGE_UP
            // gives "PAGE UP".
            default: return KeyEvent.keyCodeToString(keyCode).replace("KEYCODE_", "").replace('_', ' ');
        }
    }

    private static TextView text(Activity a, String s, int sp, int color) {
        TextView t = new TextView(a);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        return t;
    }

    private static TextView button(Activity a, String s) {
        // The text styled as a red button, with an 8dp left margin between buttons.
        TextView t = text(a, s, 14, 0xFFFFFFFF);
        float u = a.getResources().getDisplayMetrics().density;
        t.setPadding((int) (14 * u), (int) (8 * u), (int) (14 * u), (int) (8 * u));
        t.setBackgroundColor(0xFFC93D3D);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.leftMargin = (int) (8 * u);
        t.setLayoutParams(lp);
        t.setClickable(true);
        return t;
    }
}
