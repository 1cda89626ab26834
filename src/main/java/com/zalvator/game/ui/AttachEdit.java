/*
 * Overlays Android controls on a native accessory or hair editor session. show obtains a session
 * handle, hides the game HUD and starts the follow runnable, which every 50 ms copies native state
 * into a float array, syncs the bone label and mode, places the toolbar at the target's normalized
 * screen position, and calls hide once the state call fails. Buttons and raw touches all reach the
 * native side through EditorAction with that handle, and are ignored while the editor is not shown
 * or is finishing. A static active reference lets isShowing and onKey reach the open instance.
 */
package com.zalvator.game.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvator.game.R;

/**
 * Modo de Edição de Acessório (ou de cabelo).
 *
 * Camada Java sobre o editor nativo: toolbar que segue o acessório na tela,
 * painel secundário de osso/escala e legenda para cancelar.
 *  - mode: 0=Mover 1=Girar 2=Redimensionar · boneIdx circulando por BONE_IDS.
 *
 * EditorState em relógio de 50 ms: mostra/esconde a toolbar conforme o nativo,
 * converte o osso atual em rótulo e reposiciona a toolbar junto ao acessório.
 */
public class AttachEdit {

    private static final int DARK = 0xFF090909, ACTIVE = 0xFF75CA67, WHITE = 0xFFF1F1F1;
    /**
     * Instance currently shown, set by show and cleared by hide only when it still refers to that
     * instance; the static isShowing and onKey read it.
     */
    private static AttachEdit active;

    /**
     * Parallel to BONE_NAMES: index i pairs a native bone id with its label, so both arrays need
     * the same length and order, and boneIdx indexes both rather than holding an id.
     */
    private static final int[] BONE_IDS = { 2, 1, 17, 6, 5, 4, 3, 14, 13, 8, 7, 10, 9, 18 };
    private static final String[] BONE_NAMES = {
            "Cabeça", "Coluna", "Pescoço", "Mão direita", "Mão esquerda",
            "Braço direito", "Braço esquerdo", "Antebraço direito", "Antebraço esquerdo",
            "Coxa direita", "Coxa esquerda", "Pé direito", "Pé esquerdo", "Mandíbula" };

    private final Activity activity;
    private final FrameLayout root;
    private final ImageView backdrop;  // fundo; oculto na edição de cabelo
    private final LinearLayout toolbar;  // botões Mover/Girar/Restaurar/Salvar + rótulo do modo
    private final ImageView moveButton;
    private final ImageView rotateButton;
    private final ImageView saveButton;
    private final TextView modeLabel;    // rótulo do modo abaixo dos botões
    private final LinearLayout secondary; // painel top-right opcional (osso/escala/tamanho)
    private final TextView boneButton, scaleButton;  // osso e "Escala" no painel secundário
    private TextView hairHint, hairCancel;  // dica inferior + cancelar
    private int mode = 0, boneIdx = 0;     // 0 Move, 1 Rot, 2 Scale

    public boolean isShow;
    /**
     * Native handle from EditorSession that is passed to every native call; 0 means no session,
     * and hide resets it to 0.
     */
    private long session;
    /**
     * Set once a save or cancel request is accepted; from then on action, finish and the touch
     * listener do nothing until show clears it.
     */
    private boolean finishing;
    private boolean hair;  // sessão de edição de cabelo
    private Typeface font;
    /**
     * Filled by EditorState; follow reads slot 0 as the flag for bone and mode data, slots 1 and 2
     * as normalized x and y, slot 3 as target visibility, slot 4 as mode and slot 5 as bone id.
     */
    private final float[] state = new float[16];
    private final Runnable follow = new Runnable() { public void run() {
        // Returning without reposting ends the loop; show and showWithoutReset start it again.
        if (!isShow || root.getVisibility() != View.VISIBLE) return;
        if (!EditorState(session, state)) { hide(); return; } // sessão encerrada no nativo
        if (state[0] > 0f) {
            // Unknown ids keep boneIdx and show "Osso " plus the id; a known id such as 6 matches
            // index 3, so boneIdx becomes 3 and the label becomes that entry's name.
            int b = (int) state[5];
            String n = "Osso " + b;
            for (int i = 0; i < BONE_IDS.length; i++) if (BONE_IDS[i] == b) { boneIdx = i; n = BONE_NAMES[i]; break; }
            // Text is set only on change, so an unchanged bone does not cause a text update on
            // every 50 ms tick.
            if (!boneButton.getText().toString().equals(n)) boneButton.setText(n);
            int cm = (int) state[4];
            if (cm != mode) { mode = cm; refreshMode(); }
        }
        int w = root.getWidth(), h = root.getHeight(), tw = toolbar.getWidth(), th = toolbar.getHeight();
        // Before the first layout pass the widths are 0, so positioning is skipped while the loop
        // keeps running.
        if (w > 0 && h > 0 && tw > 0) {
            // Centres the toolbar horizontally on the target with its top at the target; for
            // example state[1] 0.5, w 1920 and tw 200 give left 860.
            float left = state[1] * w - tw / 2f, topP = state[2] * h;
            // x stays 12 dp from both sides and y between 64 dp from the top and 105 dp plus the
            // toolbar height from the bottom; when the view is too short for both, Math.max lets
            // the 64 dp limit win.
            float x = Math.max(dp(12), Math.min(left, w - tw - dp(12)));
            float y = Math.max(dp(64), Math.min(topP, h - th - dp(105)));
            toolbar.setTranslationX(x); toolbar.setTranslationY(y);
            // A toolbar só aparece quando o nativo indica o alvo visível.
            toolbar.setVisibility(state[3] > 0f ? View.VISIBLE : View.INVISIBLE);
        }
        // Reposts itself on root's handler, so each tick runs on the UI thread about 50 ms after
        // the previous one.
        root.postDelayed(this, 50);
    }};

    public static boolean isShowing() { return active != null && active.isShow; }

    /**
     * While shown every key is consumed; only Escape, Back or Del on key-up request a cancel, so
     * the matching key-down does nothing and the game sees neither.
     */
    public static boolean onKey(KeyEvent event) {
        if (active == null || !active.isShow) return false;
        int code = event.getKeyCode();
        if ((code == KeyEvent.KEYCODE_ESCAPE || code == KeyEvent.KEYCODE_BACK
                || code == KeyEvent.KEYCODE_DEL)
                && event.getAction() == KeyEvent.ACTION_UP) active.finish(false);
        return true; // com o editor aberto, nenhuma tecla chega ao jogo
    }

    /**
     * Builds the whole view tree once and attaches it to the activity hidden; show and hide
     * afterwards only change visibility, texts and colours.
     */
    public AttachEdit(Activity activity) {
        this.activity = activity;
        try { font = Typeface.createFromAsset(activity.getAssets(), "fonts/accessories195_medium.ttf"); }
        catch (Exception e) { font = Typeface.create("sans-serif-medium", Typeface.NORMAL); }

        root = new FrameLayout(activity);
        root.setFocusableInTouchMode(true);
            // Same cancel keys as onKey, for when the focused root receives them directly;
            // key-down is consumed too, so the cancel happens once, on key-up.
            root.setOnKeyListener((v, code, event) -> {
            if (code != KeyEvent.KEYCODE_ESCAPE && code != KeyEvent.KEYCODE_DEL
                    && code != KeyEvent.KEYCODE_BACK) return false;
            if (event.getAction() == KeyEvent.ACTION_UP) finish(false);
            return true;
        });

        backdrop = new ImageView(activity);
        backdrop.setScaleType(ImageView.ScaleType.FIT_XY);
        backdrop.setColorFilter(Color.rgb(31, 31, 31), PorterDuff.Mode.MULTIPLY);
        backdrop.setAlpha(0.74509805f);
        backdrop.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        root.addView(backdrop, new FrameLayout.LayoutParams(-1, -1));
        // Toques fora dos botões vão ao nativo em coordenadas normalizadas.
        root.setOnTouchListener((v, event) -> {
            // Touches not consumed by child buttons arrive here: DOWN maps to kind 2, MOVE to 3,
            // UP and CANCEL to 1, and other actions stay 0 and are not sent. Coordinates are
            // clamped to 0..1, so x 960 on a root 1920 wide gives 0.5.
            int w = v.getWidth(), h = v.getHeight();
            // Returning true even when the touch is ignored keeps it from reaching views beneath
            // the overlay.
            if (w <= 0 || h <= 0 || !isShow || finishing) return true;
            int kind = 0;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: kind = 2; break;
                case MotionEvent.ACTION_MOVE: kind = 3; break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: kind = 1; break;
            }
            if (kind != 0) EditorAction(session, 3, kind, Math.max(0f, Math.min(1f, event.getX() / w)),
                    Math.max(0f, Math.min(1f, event.getY() / h)));
            return true;
        });

        // === Toolbar ===
        toolbar = new LinearLayout(activity);
        // Column of a centred button strip above the mode label; follow moves it with translations
        // from its top-left gravity.
        toolbar.setOrientation(LinearLayout.VERTICAL);
        toolbar.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout strip = new LinearLayout(activity);  // botões centrados
        strip.setGravity(Gravity.CENTER);
        toolbar.addView(strip);
        // EditorAction type codes used in this class: 0 mode, 1 bone, 2 size step, 3 touch, 4
        // reset, 5 save, 6 cancel.
        moveButton = icon(R.drawable.accessories195_move, "Mover acessório", v -> selectMode(0));
        strip.addView(moveButton, toolParams());
        rotateButton = icon(R.drawable.accessories195_rotate, "Girar acessório", v -> selectMode(1));
        strip.addView(rotateButton, toolParams());
        strip.addView(icon(R.drawable.accessories195_reset, "Restaurar ajustes iniciais", v -> action(4, 0)), toolParams());
        saveButton = icon(R.drawable.accessories195_save, "Salvar", v -> finish(true));
        strip.addView(saveButton, toolParams());
        // Rótulo do modo abaixo dos botões.
        modeLabel = text("Mover", 12);
        modeLabel.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams ml = new LinearLayout.LayoutParams(-1, dp(24));
        ml.topMargin = dp(5);
        toolbar.addView(modeLabel, ml);
        root.addView(toolbar, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.LEFT));

        // === Botão "Ajustes" (top-right) ===
        TextView settings = text("Ajustes", 13);
        settings.setPadding(dp(16), 0, dp(16), 0);
        settings.setGravity(Gravity.CENTER);
        settings.setBackground(background(DARK));
        settings.setContentDescription("Mais ajustes");
        FrameLayout.LayoutParams sp = new FrameLayout.LayoutParams(-2, dp(44), Gravity.TOP | Gravity.END);
        sp.topMargin = dp(16); sp.rightMargin = dp(16);
        root.addView(settings, sp);

        // === Painel secundário (osso + escala) abaixo de Ajustes, top-right ===
        secondary = new LinearLayout(activity);
        secondary.setOrientation(LinearLayout.HORIZONTAL);
        secondary.setGravity(Gravity.CENTER_VERTICAL);
        secondary.setPadding(dp(6), dp(6), dp(6), dp(6));
        secondary.setBackground(background(DARK));
        // Botão Osso — ciclo BONE_IDS
        boneButton = text("Cabeça", 12);
        boneButton.setMaxLines(1);
        boneButton.setEllipsize(TextUtils.TruncateAt.END);
        boneButton.setGravity(Gravity.CENTER);
        boneButton.setContentDescription("Ponto de fixação do acessório");
        // Advances cyclically, so after the last entry index 13 wraps to 0; boneIdx and the label
        // change only if the native side accepted the bone id.
        boneButton.setOnClickListener(v -> {
            int next = (boneIdx + 1) % BONE_IDS.length;
            if (action(1, BONE_IDS[next])) { boneIdx = next; boneButton.setText(BONE_NAMES[boneIdx]); }
        });
        secondary.addView(boneButton, new LinearLayout.LayoutParams(dp(140), dp(44)));
        // Escala (rótulo)
        scaleButton = text("Escala", 12);
        scaleButton.setGravity(Gravity.CENTER);
        scaleButton.setOnClickListener(v -> selectMode(2));
        secondary.addView(scaleButton, new LinearLayout.LayoutParams(dp(58), dp(44)));
        // − e +
        for (int d : new int[] { -1, 1 }) {
            // Each sign button sends its direction, -1 or +1, as the code of a type 2 action.
            TextView sb = text(d < 0 ? "−" : "+", 22);
            sb.setGravity(Gravity.CENTER);
            sb.setContentDescription(d < 0 ? "Diminuir tamanho" : "Aumentar tamanho");
            final int dir = d;
            sb.setOnClickListener(v -> action(2, dir));
            secondary.addView(sb, new LinearLayout.LayoutParams(dp(44), dp(44)));
        }
        FrameLayout.LayoutParams secLp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END);
        // 68 dp from the top: the Ajustes button's 16 dp margin and 44 dp height plus an 8 dp gap.
        secLp.topMargin = dp(16 + 44 + 8); secLp.rightMargin = dp(16);  // abaixo de Ajustes
        root.addView(secondary, secLp);
        secondary.setVisibility(View.GONE);
        settings.setOnClickListener(v -> secondary.setVisibility(secondary.getVisibility() == View.VISIBLE
                ? View.GONE : View.VISIBLE));

        // === Legenda inferior + cancelar ===
        LinearLayout legend = new LinearLayout(activity);
        legend.setOrientation(LinearLayout.VERTICAL);
        legend.setGravity(Gravity.CENTER_HORIZONTAL);
        legend.setBackground(background(0xCC090909));
        legend.setPadding(dp(12), dp(8), dp(12), dp(8));
        hairHint = text("Arraste os eixos para ajustar o acessório", 12);
        hairHint.setGravity(Gravity.CENTER);
        legend.addView(hairHint);
        hairCancel = text("BACKSPACE  ·  Cancelar edição", 12);
        hairCancel.setGravity(Gravity.CENTER);
        hairCancel.setTextColor(0xFFDDDDDD);
        hairCancel.setContentDescription("Cancelar edição");
        hairCancel.setOnClickListener(v -> finish(false));
        legend.addView(hairCancel, new LinearLayout.LayoutParams(-1, dp(44)));
        TextView hype = text("HYPE ONLINE", 10);
        hype.setTextColor(0x99FFFFFF);
        hype.setGravity(Gravity.CENTER);
        hype.setLetterSpacing(0.12f);
        legend.addView(hype);
        FrameLayout.LayoutParams leg = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        leg.bottomMargin = dp(12); leg.leftMargin = dp(12); leg.rightMargin = dp(12);
        root.addView(legend, leg);

        // Attached over the existing content, filling the window, and hidden until show.
        activity.addContentView(root, new FrameLayout.LayoutParams(-1, -1));
        root.setVisibility(View.GONE);
    }

    /**
     * Converts dp to pixels rounded to the nearest int; at density 2.75, dp(12) gives 33.
     */
    private int dp(float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private GradientDrawable background(int color) {
        GradientDrawable b = new GradientDrawable();
        b.setColor(color);
        b.setCornerRadius(dp(6));
        return b;
    }

    /**
     * Returns false without calling native when hidden or finishing, so callers skip their local
     * updates as well.
     */
    private boolean action(int type, int code) {
        return isShow && !finishing && EditorAction(session, type, code, 0f, 0f);
    }

    /**
     * The local mode changes only after native accepts it, keeping the buttons and the native mode
     * in step.
     */
    private void selectMode(int next) {
        if (!action(0, next)) return;
        mode = next; refreshMode();
    }

    /**
     * Repaints selection from mode and hair: the selected control gets ACTIVE in accessory
     * sessions and red in hair sessions, the others DARK or WHITE.
     */
    private void refreshMode() {
        // Seleção: ACTIVE no acessório, vermelho na edição de cabelo
        moveButton.setBackground(background(mode == 0 ? (hair ? 0xFFC93D3D : ACTIVE) : DARK));
        rotateButton.setBackground(background(mode == 1 ? (hair ? 0xFFC93D3D : ACTIVE) : DARK));
        scaleButton.setTextColor(mode == 2 ? (hair ? 0xFFC93D3D : ACTIVE) : WHITE);
        modeLabel.setText(hair ? (mode == 0 ? "Mover cabelo" : mode == 1 ? "Girar cabelo" : "Redimensionar cabelo")
                : (mode == 0 ? "Mover" : mode == 1 ? "Girar" : "Redimensionar"));
        moveButton.setSelected(mode == 0); rotateButton.setSelected(mode == 1);
    }

    private void finish(boolean save) {
        // Type 5 saves and 6 cancels; if native refuses, nothing changes and the request can be
        // repeated.
        if (!isShow || finishing || !EditorAction(session, save ? 5 : 6, 0, 0f, 0f)) return;
        // Não esconde aqui: o rastreio fecha o editor quando o nativo encerrar a sessão.
        finishing = true; toolbar.setAlpha(0.5f);
    }

    private LinearLayout.LayoutParams toolParams() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(44), dp(44));
        lp.setMargins(dp(3), 0, dp(3), 0);
        return lp;
    }

    private TextView text(String value, float sizeSp) {
        TextView t = new TextView(activity);
        t.setText(value); t.setTextColor(WHITE); t.setTextSize(sizeSp); t.setTypeface(font);
        return t;
    }

    private ImageView icon(int drawable, String description, View.OnClickListener listener) {
        ImageView i = new ImageView(activity);
        i.setImageResource(drawable); i.setScaleType(ImageView.ScaleType.FIT_CENTER);
        i.setBackground(background(DARK)); i.setContentDescription(description);
        i.setTooltipText(description); i.setFocusable(true); i.setOnClickListener(listener);
        return i;
    }

    public void show() {
        // Removing pending ticks first keeps a repeated show from running two follow loops.
        root.removeCallbacks(follow);
        session = EditorSession();
        // With no native session, show returns before the overlay is made visible.
        if (session == 0L) return;  // sem sessão ativa no nativo
        hair = EditorHair();
        isShow = true; active = this;
        HypePcControls.stop();
        HypeHidKeyboard.reset();
        HypeKeyboardControls.reset();
        finishing = false;
        mode = 0;  // sempre entra no modo Mover
        refreshMode();
        // Tells native to select mode 0 so its mode matches the local reset; the result is not
        // checked.
        EditorAction(session, 0, 0, 0f, 0f);
        secondary.setVisibility(View.GONE);
        toolbar.setAlpha(1f);
        // estado inicial oculto; o rastreio mostra a toolbar quando o alvo estiver visível.
        toolbar.setVisibility(View.INVISIBLE);
        // The backdrop image is loaded on each show and released in hide, so it is not held while
        // the editor is closed.
        backdrop.setImageResource(R.drawable.accessories195_background);
        backdrop.setVisibility(hair ? View.GONE : View.VISIBLE);
        boneButton.setVisibility(hair ? View.GONE : View.VISIBLE);
        hairHint.setText(hair ? "Arraste os eixos para ajustar o cabelo. Arraste fora deles para girar a camera."
                : "Arraste os eixos para ajustar o acessorio");
        hairCancel.setText("Cancelar");
        saveButton.setContentDescription(hair ? "Salvar cabelo para todos" : "Salvar acessorio");
        moveButton.setContentDescription(hair ? "Mover cabelo" : "Mover acessorio");
        rotateButton.setContentDescription(hair ? "Girar cabelo" : "Girar acessorio");
        // Hair sessions open the secondary panel by default, while its bone button stays hidden.
        if (hair) {
            secondary.setVisibility(View.VISIBLE);
            hairHint.setText("Arraste os eixos para ajustar o cabelo. Arraste fora deles para girar a camera.");
            hairCancel.setText("Cancelar");
            moveButton.setContentDescription("Mover cabelo"); rotateButton.setContentDescription("Girar cabelo");
        }
        hideGameHud();
        // bringToFront keeps the overlay above views added after it, requestFocus lets the root
        // key listener receive keys, and posting follow starts the 50 ms loop.
        root.setVisibility(View.VISIBLE); root.bringToFront(); root.requestFocus(); root.post(follow);
    }

    /**
     * Repeated calls return early; only the first call after show clears session and active and
     * restores the HUD.
     */
    public void hide() {
        if (!isShow) return;
        isShow = false;
        if (active == this) active = null;
        session = 0L;
        root.removeCallbacks(follow); root.setVisibility(View.GONE);
        backdrop.setImageDrawable(null);
        showGameHud();
    }

    // Mostra/oculta a sobreposição sem reiniciar a sessão nem mexer no HUD.
    public void showWithoutReset() {
        if (!isShow) return;
        root.setVisibility(View.VISIBLE); root.requestFocus(); root.removeCallbacks(follow); root.post(follow);
    }
    /**
     * isShow and session stay set, so isShowing stays true and onKey keeps consuming keys while
     * the overlay is hidden.
     */
    public void hideWithoutReset() { root.removeCallbacks(follow); root.setVisibility(View.GONE); }

    /** Esconde o HUD do jogo enquanto o editor está aberto. */
    private void hideGameHud() {
        // Each call is wrapped on its own, so a failure in one HUD element does not stop the
        // others from being hidden.
        try { HypeBigMap.close(); } catch (Throwable err) {}
        try { HypeStatusHud.hide(); } catch (Throwable err) {}
        try { HypeHudButtons.hide(); } catch (Throwable err) {}
        try { HypeLockButton.setForceHidden(true); } catch (Throwable err) {}
        try { HypeTopHud.hide(); } catch (Throwable err) {}
        try { HypeLogo.hide(); } catch (Throwable err) {}
        try { HypePrimeirosPassos.hide(); } catch (Throwable err) {}
        try { HypeSeatbeltHud.setHidden(true); } catch (Throwable err) {}
        try { HypeRadarV.hide(); } catch (Throwable err) {}
    }
    /**
     * Reverses hideGameHud except for the big map, which stays closed.
     */
    private void showGameHud() {
        try { HypeStatusHud.show(); } catch (Throwable err) {}
        try { HypeHudButtons.show(); } catch (Throwable err) {}
        try { HypeLockButton.setForceHidden(false); } catch (Throwable err) {}
        try { HypeTopHud.show(); } catch (Throwable err) {}
        try { HypeLogo.show(); } catch (Throwable err) {}
        try { HypePrimeirosPassos.show(); } catch (Throwable err) {}
        try { HypeSeatbeltHud.setHidden(false); } catch (Throwable err) {}
        try { HypeRadarV.show(); } catch (Throwable err) {}
    }

    /**
     * Native calls used above: EditorHair and EditorSession are read in show, EditorAction carries
     * every command, and EditorState drives the follow loop.
     */
    private native boolean EditorHair();
    private native long EditorSession();
    private native boolean EditorAction(long session, int type, int handle, float x, float y);
    private native boolean EditorState(long session, float[] out);
    native void SetMode(int mode);
    native int GetBone();
    native void SetBone(int bone);
    native void ScaleStep(int delta);
    native void Save();
    native void Exit();
    native void GizmoTouch(int a, float b, float c);
}
