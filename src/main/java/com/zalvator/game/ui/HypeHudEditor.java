/*
 * Runs a full-screen HUD layout editor over the game. show() forces every HUD piece visible, tells
 * the native side the editor is open, and adds an overlay holding an EditorCanvas and a top
 * toolbar. The canvas edits two kinds of targets. Blocks are Android HUD views moved through their
 * layout margins and stored as fractions in HypeHudPositions. Handles are native game widgets
 * moved by rewriting their origin in 640×448 space through BigMapBridge and stored in tenths in
 * HypeWidgetPos. Static fields hold the state shared by the toolbar callbacks and the canvas, so
 * show() must run first and close() tears it down; saving hands the layout to native before
 * anything is written locally.
 */
package com.zalvator.game.ui;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvator.game.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Modo Editar HUD. Fundo escurecido + blocos nativos arrastáveis. */
public final class HypeHudEditor {
    /**
     * The class only holds static state and methods, and the private constructor keeps it from
     * being instantiated.
     */
    private HypeHudEditor() {}

    /**
     * Activity from the last show(). close() and cancel() use it to reach the UI thread and to
     * reload saved values, and they skip that work while it is null.
     */
    private static Activity activity;
    /**
     * Root of the editor UI. show() adds it to the activity content, and close() removes it and
     * then nulls it together with canvas.
     */
    private static FrameLayout overlay;
    private static EditorCanvas canvas;
    /**
     * Kept in a field because its own click listener rewrites its label and glyph when the context
     * flips.
     */
    private static android.widget.Button ctxBtn;
    /**
     * Shows the selected target's scale as a percent, or "--" with no selection. updateSizeLabel()
     * does nothing while it is null.
     */
    private static TextView sizeLabel;
    /**
     * Accent ARGB color for the save button and for the borders of the dragged or selected target.
     * mkBtn compares a button's bg against it by value to pick the highlighted surface.
     */
    private static final int GOLD = 0xFFC93D3D;

    /**
     * Guards show() against opening twice. close() clears it before queuing any UI work.
     */
    public static boolean isShowing = false;
    /**
     * Chooses which widget table reloadHandles() loads, whether the speedometer block exists, and
     * which status key keyFor() returns.
     */
    private static boolean vehContext = false;   // o editor edita um contexto por vez (a pé ou veículo)

    private static final int PASSENGER_WID = 170;
    // Widgets editáveis por contexto. Cada entrada = grupo de widgets ancorados na mesma origem;
    // o editor arrasta o grupo inteiro. Ícones e nomes seguem a mesma ordem.
    private static final int[][] FOOT_WIDS = {{31},{1},{19,20},{21},{22},{0},{PASSENGER_WID},{161}};
    /**
     * FOOT_ICONS and FOOT_NAMES must stay index-aligned with FOOT_WIDS, because reloadHandles()
     * reads entry i of all three together. Inserting a group into only one array would give
     * handles the wrong icon and label. Icon names map to PNGs under hud/buttons/ in assets.
     */
    private static final String[] FOOT_ICONS = {"sprint","punch","aim","shoot","leftshoot","enterandexit","hud_passenger","hud_circle"};
    private static final String[] FOOT_NAMES = {"Correr","Soco/Tiro","Mira","Atirar","Atirar 2","Entrar","Carona","Radar"};
    /**
     * Vehicle counterpart of FOOT_WIDS, with 11 groups matched by VEH_ICONS and VEH_NAMES. The
     * first id of each group is queried for the rect, icon and saved scale, and every id in the
     * group receives the same origin and scale. Both tables end with 161, the id the canvas treats
     * as the radar.
     */
    private static final int[][] VEH_WIDS = {{2},{3},{4},{5},{6},{7},{0},{18},{11},{12,13},{161}};
    private static final String[] VEH_ICONS = {"accelerate","brake","handbrake","hud_left","hud_right","horn","enterandexit","cam-toggle","shoot","hud_hydraulics","hud_circle"};
    private static final String[] VEH_NAMES = {"Acelerar","Frear","Freio de mao","Esquerda","Direita","Buzina","Entrar/Sair","Camera","Atirar","Hidraulica","Radar"};
    /**
     * Ids of widgets dragged since the editor opened or since the last reset. save() sends
     * positions only for these, and because this is a set, a widget dragged several times is sent
     * once.
     */
    private static final Set<Integer> changedWids = new HashSet<>();
    /**
     * Set by Resetar and passed as the reset flag of the next nativeSaveHudLayout call. show()
     * clears it, so a reset followed by Sair does not reach a later session.
     */
    private static boolean widgetsResetPending = false;

    /**
     * Opens the editor at most once per close(). The flags and the native editor-open notice run
     * on the calling thread, while all views are built inside runOnUiThread.
     */
    public static void show(final Activity act) {
        if (isShowing) return;
        activity = act;
        isShowing = true;
        vehContext = HypeStatusHud.isInVehicleNow(); // contexto inicial = o atual do jogador
        // Each session starts with no pending widget edits, so save() only reports drags made in
        // this session.
        changedWids.clear(); widgetsResetPending = false;
        // Native failures, including a missing native method, are swallowed so the Android overlay
        // still opens.
        try { BigMapBridge.nativeSetEditorOpen(true); } catch (Throwable ignored) {}
        act.runOnUiThread(() -> {
            // Every HUD piece is forced visible before the canvas exists, so blocks that would be
            // hidden can still be measured, drawn and hit-tested.
            HypeStatusHud.setEditMode(true, vehContext);
            HypeHudButtons.setEditForceShow(true);
            HypeLockButton.setEditForceShow(true);
            HypeSeatbeltHud.setEditForceShow(true);
            HypeTopHud.setEditForceShow(true); // preview do Top HUD no editor
            // The overlay fills the screen and the canvas consumes every touch, so touches that
            // miss the toolbar never reach the game while editing.
            overlay = new FrameLayout(act);
            overlay.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            canvas = new EditorCanvas(act);
            overlay.addView(canvas, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            // Barra de ações no topo
            final float d = act.getResources().getDisplayMetrics().density;
            LinearLayout bar = new LinearLayout(act);
            bar.setOrientation(LinearLayout.HORIZONTAL);
            FrameLayout.LayoutParams barLp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            barLp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            barLp.topMargin = (int) (12 * d);
            bar.setLayoutParams(barLp);
            bar.setGravity(Gravity.CENTER_VERTICAL);
            bar.setPadding((int) (10 * d), (int) (5 * d), (int) (3 * d), (int) (5 * d));
            bar.setBackground(HypeOrgStyle.INSTANCE.surface(0xF2111412, false));

            TextView barTitle = new TextView(act);
            barTitle.setText(HypeLot2HudText.label(act, "CONTROLES"));
            barTitle.setTextColor(0xFFE8EAE4);
            barTitle.setTextSize(13);
            barTitle.setLetterSpacing(0.05f);
            barTitle.setTypeface(HypeOrgStyle.INSTANCE.face(act, true));
            barTitle.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(
                    (int) (78 * d), (int) (30 * d));
            titleLp.setMarginEnd((int) (8 * d));
            bar.addView(barTitle, titleLp);

            android.widget.Button save = mkBtn(act, d, "Salvar", GOLD, 0xFFFFFFFF, v -> save(act));
            HypeGlyph.side(save, "check"); bar.addView(save);
            // Flipping the context swaps the editable widget set and the status layout, but clears
            // neither HypeHudPositions nor changedWids. Unsaved drags from both contexts therefore
            // stay pending for the next save.
            ctxBtn = mkBtn(act, d, vehContext ? "Veículo" : "A pé", 0x80292D35, 0xFFE8E8E8, v -> {
                vehContext = !vehContext;
                ctxBtn.setText(HypeLot2HudText.label(act, vehContext ? "Veículo" : "A pé"));
                HypeGlyph.side(ctxBtn, vehContext ? "car" : "person");
                HypeStatusHud.setEditMode(true, vehContext);
                canvas.reloadHandles();
            });
            HypeGlyph.side(ctxBtn, vehContext ? "car" : "person"); bar.addView(ctxBtn);
            android.widget.Button reset = mkBtn(act, d, "Resetar", 0x80292D35, 0xFFE8E8E8, v -> {
                // Reset order is block positions first, then native widget positions back to
                // defaults, then widget scales. Each native call is guarded separately, so one
                // failing does not stop the rest.
                HypeHudPositions.reset();
                HypeStatusHud.applyPositions();
                try { BigMapBridge.nativeResetWidgetDefaults(); } catch (Throwable ignored) {} // volta ao original
                HypeWidgetPos.resetDefaults();
                HypeWidgetPos.applyToNative();
                HypeWidgetScale.clear();
                try { BigMapBridge.nativeClearWidgetScale(); } catch (Throwable ignored) {}
                // Earlier drags are discarded, so save() sends only the drags made after the
                // reset, together with the reset flag.
                changedWids.clear();
                canvas.selectedW = null; canvas.updateSizeLabel();
                widgetsResetPending = true; // o reset vai junto no próximo salvar
                canvas.postDelayed(canvas::reloadHandles, 150); // posições voltam ao nativo
            });
            HypeGlyph.side(reset, "repeat"); bar.addView(reset);
            // Sair reloads the saved block positions, widget positions and scales and pushes the
            // widget values back to native before closing. This undoes every live edit of the
            // session.
            android.widget.Button cancel = mkBtn(act, d, "Sair", 0x80292D35, 0xFFF0A6A6, v -> {
                // Sair sem persistir: recarrega o que está salvo e fecha.
                HypeHudPositions.load(act);
                HypeWidgetPos.load(act); // descarta drags não salvos dos grupos
                HypeWidgetPos.applyToNative(); // força refresh dos widgets editáveis
                HypeWidgetScale.load(act); // descarta mudanças de escala não salvas
                HypeWidgetScale.applyToNative();
                close();
            });
            HypeGlyph.side(cancel, "close"); bar.addView(cancel);
            // Zoom do handle/bloco selecionado (−/+).
            android.widget.Button zOut = mkBtn(act, d, "−", 0x80292D35, 0xFFF4F4F4, v -> { if (canvas!=null) canvas.nudgeScale(-0.06f); });
            HypeGlyph.set(zOut, "minus"); zOut.setContentDescription(HypeLot2HudText.label(act, "Diminuir tamanho")); bar.addView(zOut);
            // Starts as "--" because nothing is selected when the editor opens.
            sizeLabel = new TextView(act); sizeLabel.setText("--");
            sizeLabel.setTextColor(0xFFE8E8E8); sizeLabel.setTextSize(12);
            sizeLabel.setTypeface(HypeOrgStyle.INSTANCE.face(act, false)); sizeLabel.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams szLp = new LinearLayout.LayoutParams((int)(36*d),(int)(30*d));
            szLp.setMarginEnd((int)(4*d)); sizeLabel.setLayoutParams(szLp); bar.addView(sizeLabel);
            android.widget.Button zIn = mkBtn(act, d, "+", 0x80292D35, 0xFFF4F4F4, v -> { if (canvas!=null) canvas.nudgeScale(0.06f); });
            HypeGlyph.set(zIn, "plus"); zIn.setContentDescription(HypeLot2HudText.label(act, "Aumentar tamanho")); bar.addView(zIn);

            overlay.addView(bar, barLp);
            // addContentView places the overlay above the activity's existing content.
            act.addContentView(overlay, overlay.getLayoutParams());
            // Until layout, getWidth() is 0 and reloadHandles() would fall back to the display
            // size.
            canvas.post(canvas::reloadHandles); // após o layout medir os tamanhos reais
        });
    }

    /**
     * Sends the whole layout to native in one call and persists locally only after native reports
     * success. On any failure it returns with the editor still open.
     */
    private static void save(final Activity act) {
        // persist all block positions + one atomic native edit-mode update for widget slides.
        String[] hud = HypeHudPositions.serialize().split(" ");
        // serialize() must yield exactly 22 space-separated integers. Any other count, or a
        // non-integer token, aborts the save silently, without the toast.
        if (hud.length != 22) return;

        int[] hudInts = new int[22];
        for (int i = 0; i < 22; i++) {
            try { hudInts[i] = Integer.parseInt(hud[i]); }
            catch (NumberFormatException e) { return; } // entrada inválida: não salva lixo
        }

        // Flattened as id, x, y per changed widget in set iteration order. For example, widgets 19
        // and 20 dragged as one group add six entries.
        List<Integer> widTriplets = new ArrayList<>();
        for (int changedWid : changedWids) {
            int[] xy = HypeWidgetPos.all().get(changedWid);
            // A changed id with no stored position is skipped rather than sent.
            if (xy == null) continue;
            widTriplets.add(changedWid);
            widTriplets.add(xy[0]); // value stays in tenths like serialize/parse
            widTriplets.add(xy[1]);
        }
        int[] wTriplets=new int[widTriplets.size()]; for(int i=0;i<wTriplets.length;i++)wTriplets[i]=widTriplets.get(i);
        // applied stays false when the native call throws, and that case is handled like a
        // rejection.
        boolean applied = false;
        try { applied = BigMapBridge.nativeSaveHudLayout(hudInts, wTriplets, widgetsResetPending); } catch (Throwable ignored) {}
        if (!applied) {
            HypeNotify.toast(act, HypeLot2HudText.label(activity, "Nao foi possivel enviar o layout. Tente novamente."));
            return;
        }
        // Local files are written only after native accepted the layout. A rejected save leaves
        // the stored layout untouched and keeps the editor open for a retry.
        HypeHudPositions.save(act);
        HypeWidgetPos.save(act);
        HypeWidgetScale.save(act);
        close();
    }

    /**
     * Builds a compact toolbar button that wraps its text. Any bg other than GOLD yields the same
     * dark surface, so the translucent colors callers pass matter only through that comparison.
     */
    private static android.widget.Button mkBtn(Activity a, float d, String text, int bg, int fg, View.OnClickListener click) {
        // Botão compacto: altura 30dp, padding 10dp, texto 12sp, margem 4dp.
        android.widget.Button b = new android.widget.Button(a);
        b.setText(HypeLot2HudText.label(a, text)); b.setTextSize(12); b.setTextColor(fg); b.setAllCaps(false);
        b.setTypeface(HypeOrgStyle.INSTANCE.face(a, false));
        // Zeroing both the TextView and View minimum sizes removes the default Button minimums,
        // leaving only text plus padding.
        b.setMinWidth(0); b.setMinimumWidth(0); b.setMinHeight(0); b.setMinimumHeight(0); b.setIncludeFontPadding(false);
        b.setBackground(HypeOrgStyle.INSTANCE.surface(bg == GOLD ? 0xFF442623 : 0xE6090B0A, bg == GOLD));
        int ph = (int)(10*d); b.setPadding(ph, 0, ph, 0);
        b.setStateListAnimator(null); b.setElevation(0f);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, (int)(30*d));
        lp.setMarginEnd((int)(4*d));
        b.setLayoutParams(lp);
        b.setOnClickListener(click);
        HypePressFx.attach(b);
        return b;
    }

    /**
     * Public exit path that discards unsaved edits the way Sair does. It does nothing while the
     * editor is closed, and it ignores failures while restoring so that close() always runs.
     */
    public static void cancel() {
        if (!isShowing) return;
        if (activity != null) {
            try {
                HypeHudPositions.load(activity);
                HypeWidgetPos.load(activity);
                HypeWidgetPos.applyToNative();
                HypeWidgetScale.load(activity);
                HypeWidgetScale.applyToNative();
            } catch (Throwable ignored) {}
        }
        close();
    }

    /**
     * Clears isShowing at once, then on the UI thread turns off every forced HUD, ends status edit
     * mode and detaches the overlay. It touches no persisted values; callers save or reload before
     * calling it.
     */
    private static void close() {
        isShowing = false;
        // With no activity there is no UI thread to post to, so only the flag is reset.
        if (activity == null) return;
        try { BigMapBridge.nativeSetEditorOpen(false); } catch (Throwable ignored) {}
        activity.runOnUiThread(() -> {
            HypeHudButtons.setEditForceShow(false);
            HypeLockButton.setEditForceShow(false);
            HypeSeatbeltHud.setEditForceShow(false);
            HypeTopHud.setEditForceShow(false);
            HypeStatusHud.setEditMode(false, false);
            // Re-applies block positions after edit mode ends, using whatever save() or the reload
            // left in HypeHudPositions.
            HypeStatusHud.applyPositions();
            if (overlay != null && overlay.getParent() != null) {
                ((FrameLayout) overlay.getParent()).removeView(overlay);
            }
            // Once canvas is null, the zoom buttons' canvas!=null checks make them do nothing.
            overlay = null;
            canvas = null;
        });
    }

    /**
     * Fills p0, which needs six slots, with the radar bounds. refreshRadarRect() reads [0..3] as
     * left, top, right, bottom and [4], [5] as the width and height those values are measured
     * against. A false return means there is no radar to show.
     */
    private static native boolean nativeRadarEditorBounds(float[] p0);

    /** Handle de um widget do jogo no editor: rect na tela + origem nativa (ox, oy) no espaço 640×448. */
    private static final class WHandle {
        int wid;                 // primário (label/ícone)
        int[] wids;              // grupo de widgets movidos juntos
        String name;
        android.graphics.Bitmap icon;
        boolean isRadar;              // desenhado como círculo
        /**
         * Rectangle in canvas pixels, used for drawing, hit-testing and as the base of drag
         * deltas.
         */
        final android.graphics.RectF rect = new android.graphics.RectF();
        float ox, oy;            // origem nativa atual
        /**
         * Origin and rect corner captured at ACTION_DOWN. moveHandle() derives the new origin from
         * the total move since then, so rounding does not accumulate across move events.
         */
        float startOx, startOy;
        float startL, startT;
        /**
         * Kept within 0.5 to 2.0 by nudgeScale(). It is loaded from a saved percent, so 120
         * becomes 1.2.
         */
        float scale = 1f;        // escala do widget (1 = nativo)
    }

    /**
     * Full-screen view that draws the scrim, snap grid, widget handles and block outlines. It
     * turns touches into a drag of one block or one widget group, plus a selection the zoom
     * buttons act on, and it consumes every touch it receives.
     */
    private static final class EditorCanvas extends View {
        private static final int GRID_COLS = 16; // grade de snap 16x9
        private static final int GRID_ROWS = 9;
        private final Paint pScrim = new Paint();
        private final Paint pBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint pFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint pGuide = new Paint();
        private final Paint pBadge = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint pBadgeBg = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint pIcon = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); // tint branco pros ícones mono
        private final Paint pGrid = new Paint(); // grade exibida durante o arraste
        private final android.graphics.RectF tmp = new android.graphics.RectF();
        private final float dp;

        // Widgets do jogo do contexto atual (retângulo + ícone, drag livre, escala).
        private final List<WHandle> handles = new ArrayList<>();

        /**
         * Filled by nativeRadarEditorBounds. The two location arrays are reused on every radar
         * refresh instead of being allocated per frame.
         */
        private final float[] radarBounds = new float[6];
        private final int[] radarViewLocation = new int[2];
        private final int[] radarEditorLocation = new int[2];
        /**
         * Game view size from the last successful refreshRadarRect(). moveHandle() uses it as the
         * pixel space of radar drags, falling back to the canvas size while it is still 0.
         */
        private float radarViewWidth;
        private float radarViewHeight;

        private View dragging = null;       // bloco sendo arrastado
        private WHandle draggingW = null;   // widget sendo arrastado
        /**
         * Set by moveBlock() when the block center lies within 6dp of the parent's center line.
         * onDraw() draws a guide for each, and endBlockDrag() clears both.
         */
        private boolean snapV = false, snapH = false;
        /**
         * Offset from the touch point to the target's top-left corner, so the target keeps the
         * same grab point under the finger.
         */
        private float dragDX, dragDY;
        // Seleção pra escala — bloco OU widget.
        private View selected = null;
        /**
         * At most one of selected and selectedW is set. Touching a target replaces the selection,
         * while releasing it or tapping empty space keeps it, so the zoom buttons still apply.
         */
        private WHandle selectedW = null;

        EditorCanvas(Activity act) {
            super(act);
            // Paint sizes are given in dp and converted once with this density.
            dp = act.getResources().getDisplayMetrics().density;
            pScrim.setColor(0x22000000); // escurecimento leve
            pBorder.setColor(GOLD); pBorder.setStyle(Paint.Style.STROKE); pBorder.setStrokeWidth(1.5f * dp);
            pFill.setColor(0x20C93D3D);
            pGuide.setColor(0x88C93D3D); pGuide.setStrokeWidth(1f * dp);
            pBadge.setColor(0xFFFFFFFF); pBadge.setTextSize(10f * dp);
            pBadge.setTextAlign(Paint.Align.CENTER); pBadge.setFakeBoldText(true);
            pBadgeBg.setColor(0xEE242831);
            pIcon.setColorFilter(new android.graphics.PorterDuffColorFilter(0xFFFFFFFF,
                    android.graphics.PorterDuff.Mode.SRC_IN)); // máscara branca pra todos
            pGrid.setColor(0x16FFFFFF);
            pGrid.setStrokeWidth(Math.max(1f, dp * 0.8f));
        }

        private View statusBlock() { return HypeStatusHud.getStatusBlock(); }
        /**
         * Returns null on foot, which makes drawBlock() and hit() ignore the speedometer.
         */
        private View speedoBlock() { return vehContext ? HypeStatusHud.getSpeedoBlock() : null; } // só no veículo
        private View menuBlock() { return HypeHudButtons.getMenuBlock(); }
        private View radioBlock() { return HypeHudButtons.getRadioBlock(); }
        private View voipBlock() { return HypeHudButtons.getVoipBlock(); }
        private View lockBlock() { return HypeLockButton.getView(); }
        private View beltBlock() { return HypeSeatbeltHud.getView(); }
        // Top HUD (local/relógio/dinheiro/diamantes/alcance de voz) arrastáveis
        private View thZoneBlock()  { return HypeTopHud.getZoneBlock(); }
        private View thClockBlock() { return HypeTopHud.getClockBlock(); }
        private View thMoneyBlock() { return HypeTopHud.getMoneyBlock(); }
        private View thCoinsBlock() { return HypeTopHud.getCoinsBlock(); }
        private View voiceRangeBlock() { return HypeTopHud.getVoiceBlock(); }
        /**
         * Maps a block to its HypeHudPositions key by identity. Any unlisted view, which in
         * practice is the status block, gets the status key of the current context, so on-foot and
         * vehicle status positions are stored apart.
         */
        private String keyFor(View v) {
            if (v == HypeStatusHud.getSpeedoBlock()) return "speedo";
            if (v == HypeHudButtons.getMenuBlock()) return "menu";
            if (v == HypeHudButtons.getRadioBlock()) return "radio";
            if (v == HypeHudButtons.getVoipBlock()) return "voip";
            if (v == HypeLockButton.getView()) return "lock";
            if (v == HypeSeatbeltHud.getView()) return "belt";
            if (v == HypeTopHud.getZoneBlock()) return "th_zone";
            if (v == HypeTopHud.getClockBlock()) return "th_clock";
            if (v == HypeTopHud.getMoneyBlock()) return "th_money";
            if (v == HypeTopHud.getCoinsBlock()) return "th_coins";
            if (v == HypeTopHud.getVoiceBlock()) return "voice_range";
            return vehContext ? "status_veh" : "status_foot";
        }

        /** Re-mede blocos/widgets e refaz handles. Posição NATIVA é a verdade do retângulo. */
        void reloadHandles() {
            // Handles are rebuilt from scratch, so earlier handle objects and their rect sizes are
            // dropped and positions are read back from native.
            handles.clear();
            // Carrega só os widgets do contexto ativo.
            final int[][] use = vehContext ? VEH_WIDS : FOOT_WIDS;
            final String[] useIcons = vehContext ? VEH_ICONS : FOOT_ICONS;
            final String[] useNames = vehContext ? VEH_NAMES : FOOT_NAMES;
            // Before the first layout the view has no size, so the display size stands in for the
            // fallback conversion and the clamping.
            final int srcW = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
            final int srcH = getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
            final float DRAW_MAX = 46f * dp; // tamanho de fallback se o nativo não medir o widget
            for (int i = 0; i < use.length; i++) {
                float[] r = null;
                // A widget native cannot report, whether through null or a thrown error, gets no
                // handle and cannot be edited in this context.
                try { r = BigMapBridge.nativeGetWidgetRect(use[i][0]); } catch (Throwable ignored) {}
                if (r == null) continue;
                WHandle h = new WHandle();
                h.wid = use[i][0];
                h.wids = use[i];
                h.name = useNames[i];
                h.icon = h.wid == 161 ? null : loadIcon(useIcons[i]); // o radar é desenhado como círculo, sem ícone
                h.isRadar = h.wid == 161;
                // r[4] and r[5] give the current origin in 640×448 space, while r[0..3] are used
                // directly as the canvas rectangle.
                h.ox = r[4]; h.oy = r[5];
                h.scale = HypeWidgetScale.get(h.wid) / 100f; // escala salva
                if (h.isRadar) {
                    refreshRadarRect(h.rect);
                } else if (r[2] - r[0] > 4f && r[3] - r[1] > 4f) {
                    h.rect.set(r[0], r[1], r[2], r[3]); // bbox de edição medido do alvo
                } else {
                    // fallback: centro calculado (ox,oy em 640×448) convertido pra tela atual.
                    float cx = h.ox * srcW / 640f;
                    float cy = h.oy * srcH / 448f;
                    h.rect.set(cx - DRAW_MAX / 2f, cy - DRAW_MAX / 2f,
                            cx + DRAW_MAX / 2f, cy + DRAW_MAX / 2f);
                }
                // The radar keeps its native rect even when it is partly off-screen, while every
                // other rect is pulled inside the canvas.
                if (!h.isRadar) clampRect(h.rect, srcW, srcH);
                handles.add(h);
            }
            invalidate();
        }

        /**
         * Converts the native radar bounds into canvas coordinates. It scales by game view size
         * over the reference size in bounds[4..5], then shifts by the window offset between the
         * game view and this canvas. A 1600px wide game view with bounds[4] at 800 gives sx 2, so
         * bounds[0] at 30 lands at 60px plus dx. It returns false and leaves dst unchanged when
         * the view is missing or unsized, or when native gives no bounds.
         */
        private boolean refreshRadarRect(android.graphics.RectF dst) {
            View game = getRootView().findViewById(R.id.viewGame);
            if (game == null || game.getWidth() <= 0 || game.getHeight() <= 0) return false;
            if (!nativeRadarEditorBounds(radarBounds)) return false;
            game.getLocationInWindow(radarViewLocation);
            getLocationInWindow(radarEditorLocation);
            radarViewWidth = game.getWidth();
            radarViewHeight = game.getHeight();
            float sx = radarViewWidth / radarBounds[4];
            float sy = radarViewHeight / radarBounds[5];
            float dx = radarViewLocation[0] - radarEditorLocation[0];
            float dy = radarViewLocation[1] - radarEditorLocation[1];
            dst.set(dx + radarBounds[0] * sx, dy + radarBounds[1] * sy,
                    dx + radarBounds[2] * sx, dy + radarBounds[3] * sy);
            return true;
        }

        /**
         * Returns null when the asset is missing or cannot be decoded. onDraw() then draws the
         * rectangle without an icon.
         */
        private android.graphics.Bitmap loadIcon(String name) {
            try {
                java.io.InputStream in = getContext().getAssets().open("hud/buttons/" + name + ".png");
                android.graphics.Bitmap b = BitmapFactory.decodeStream(in);
                in.close();
                return b;
            } catch (Exception e) { return null; }
        }

        /**
         * Moves the rect inside W×H while keeping its size. With W 1080 and width 100, left -20
         * becomes 0 and left 1000 becomes 980. If the rect is wider than W, the upper bound wins
         * and left ends up negative.
         */
        private void clampRect(android.graphics.RectF r, int W, int H) {
            float w = r.width(), h = r.height();
            float nl = Math.min(Math.max(0f, r.left), W - w);
            float nt = Math.min(Math.max(0f, r.top), H - h);
            r.set(nl, nt, nl + w, nt + h);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            if (w > 0 && h > 0) {
                // vinheta suave, mais escura nas bordas
                pScrim.setShader(new android.graphics.RadialGradient(
                        w / 2f, h / 2f, Math.max(w, h) * 0.75f,
                        0x1A000000, 0x40000000, Shader.TileMode.CLAMP));
            }
        }

        @Override
        protected void onDraw(Canvas c) {
            c.drawRect(0, 0, getWidth(), getHeight(), pScrim);
            if (dragging != null || draggingW != null) drawGrid(c);
            if (snapV) { float cx = getWidth() / 2f; c.drawLine(cx, 0, cx, getHeight(), pGuide); }
            if (snapH) { float cy = getHeight() / 2f; c.drawLine(0, cy, getWidth(), cy, pGuide); }
            // handles de widgets (retângulo + ícone + badge).
            for (WHandle h : handles) {
                boolean drag = (draggingW == h);
                // pBorder is shared and recolored for each target, so every draw sets its color
                // first.
                pBorder.setColor(drag || selectedW == h ? GOLD : 0x995A606B);
                if (h.isRadar) {
                    // Asking for another frame 33ms after every draw keeps the canvas redrawing
                    // about 30 times a second while a radar handle exists, tracking wherever
                    // native places the radar.
                    postInvalidateDelayed(33); // acompanha o radar enquanto o editor está aberto
                    if (!refreshRadarRect(h.rect)) {
                        // An empty rect makes RectF.contains return false, so a radar that could
                        // not be located cannot be grabbed.
                        h.rect.setEmpty();
                        continue;
                    }
                    c.drawOval(h.rect, pFill);
                    c.drawOval(h.rect, pBorder);
                } else {
                    c.drawRoundRect(h.rect, 8 * dp, 8 * dp, pFill);
                    c.drawRoundRect(h.rect, 8 * dp, 8 * dp, pBorder);
                }
                if (h.icon != null) {
                    // Ícone centralizado ocupando até 62% do rect, mantendo a proporção.
                    final float FILL = 0.62f;
                    float maxW = h.rect.width() * FILL, maxH = h.rect.height() * FILL;
                    // The icon is scaled by whichever axis is tighter. A 100×60 rect with a 64×64
                    // icon gives maxW 62 and maxH 37.2, so fit is 0.58 and the icon is drawn
                    // 37.2px square.
                    float fit = Math.min(maxW / h.icon.getWidth(), maxH / h.icon.getHeight());
                    float dw = h.icon.getWidth() * fit;
                    float dh = h.icon.getHeight() * fit;
                    tmp.set(h.rect.centerX() - dw / 2f, h.rect.centerY() - dh / 2f,
                            h.rect.centerX() + dw / 2f, h.rect.centerY() + dh / 2f);
                    c.drawBitmap(h.icon, null, tmp, pIcon);
                }
                // Widget labels appear only while dragging, whereas blocks show theirs while
                // dragged or selected.
                if (drag) drawBadge(c, h.rect, h.name);
            }
            drawBlock(c, statusBlock(), "Status");
            drawBlock(c, speedoBlock(), "Velocímetro");
            drawBlock(c, menuBlock(), "Menus");
            drawBlock(c, radioBlock(), "Rádio");
            drawBlock(c, voipBlock(), "Voz");
            drawBlock(c, lockBlock(), "Trancar");
            drawBlock(c, beltBlock(), "Cinto");
            // Top HUD
            drawBlock(c, thZoneBlock(), "Local");
            drawBlock(c, thClockBlock(), "Hora");
            drawBlock(c, thMoneyBlock(), "Carteira");
            drawBlock(c, thCoinsBlock(), "Diamantes");
            drawBlock(c, voiceRangeBlock(), "Alcance da voz");
        }

        /** Grade 16x9 desenhada só durante o arraste. */
        private void drawGrid(Canvas c) {
            float w = getWidth(), h = getHeight();
            // Only interior lines are drawn, 15 vertical and 8 horizontal, marking the same cells
            // moveBlock() and moveHandle() snap to.
            for (int i = 1; i < GRID_COLS; i++) {
                float x = w * i / GRID_COLS;
                c.drawLine(x, 0, x, h, pGrid);
            }
            for (int j = 1; j < GRID_ROWS; j++) {
                float y = h * j / GRID_ROWS;
                c.drawLine(0, y, w, y, pGrid);
            }
        }

        private void drawBadge(Canvas c, android.graphics.RectF r, String label) {
            // Rótulo acima do rect, com padding em dp.
            label = HypeLot2HudText.label(getContext(), label);
            float cx = r.centerX();
            float y = r.top - 10 * dp;
            float tw = pBadge.measureText(label);
            float half = (tw + 16 * dp) / 2f;
            c.drawRoundRect(cx - half, y - 14 * dp, cx + half, y + 4 * dp, 6 * dp, 6 * dp, pBadgeBg);
            c.drawText(label, cx, y, pBadge);
        }

        /** Desenha o retângulo do bloco (se visível) e, se ativo, o rótulo com a posição. */
        private void drawBlock(Canvas c, View block, String name) {
            // Blocks that are missing, hidden or not yet laid out are neither drawn nor labeled.
            if (block == null || block.getVisibility() != View.VISIBLE || block.getWidth() == 0) return;

            // bbox do bloco (com padding confortável)
            float pad = 7 * dp;
            // The outline extends 7dp beyond the block on each side, while hit() uses 10dp, so
            // touches are accepted slightly outside the drawn box.
            tmp.set(block.getX() - pad, block.getY() - pad, block.getX() + block.getWidth() + pad, block.getY() + block.getHeight() + pad);

            boolean active = (dragging == block || selected == block);
            pBorder.setColor(active ? GOLD : 0x995A606B);
            c.drawRoundRect(tmp, 8 * dp, 8 * dp, pFill);
            c.drawRoundRect(tmp, 8 * dp, 8 * dp, pBorder);

            // feedback de posição (% das folgas X × Y)
            if (active) {
                View par = (View) block.getParent();
                // The max with 1 avoids dividing by zero when the block fills its parent.
                int fx = Math.max(1, par.getWidth() - block.getWidth());
                int fy = Math.max(1, par.getHeight() - block.getHeight());
                int pctX = Math.round(block.getX() / fx * 100f);
                // Percent of free space on each axis. With a 1000px parent, a 200px block and x at
                // 400, fx is 800 and the badge shows 50%.
                int pctY = Math.round(block.getY() / fy * 100f);
                drawBadge(c, tmp, name + "  " + pctX + "% × " + pctY + "%");
            }
        }

        /** Verifica se um toque está dentro do bbox do bloco. */
        private boolean hit(View block, float px, float py) {
            if (block == null || block.getVisibility() != View.VISIBLE) return false;
            float pad = 10 * dp;
            float L = block.getX() - pad, R = block.getX() + block.getWidth() + pad;
            float T = block.getY() - pad, B = block.getY() + block.getHeight() + pad;
            return px >= L && px <= R && py >= T && py <= B;
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            View speedo = speedoBlock();
            View status = statusBlock();
            View menu = menuBlock();
            View radio = radioBlock();
            View voip = voipBlock();
            View lock = lockBlock();
            View belt = beltBlock();
            // blocos do Top HUD
            View thZone = thZoneBlock(), thClock = thClockBlock();
            View thMoney = thMoneyBlock(), thCoins = thCoinsBlock(), voiceR = voiceRangeBlock();
            // Every path returns true, so this view keeps receiving the whole gesture.
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Candidato de arraste: blocos têm prioridade; depois widgets.
                    if (hit(speedo, ev.getX(), ev.getY())) dragging = speedo;
                    else if (hit(status, ev.getX(), ev.getY())) dragging = status;
                    else if (hit(menu, ev.getX(), ev.getY())) dragging = menu;
                    else if (hit(radio, ev.getX(), ev.getY())) dragging = radio;
                    else if (hit(voip, ev.getX(), ev.getY())) dragging = voip;
                    else if (hit(lock, ev.getX(), ev.getY())) dragging = lock;
                    else if (hit(belt, ev.getX(), ev.getY())) dragging = belt;
                    // Top HUD
                    else if (hit(thZone, ev.getX(), ev.getY())) dragging = thZone;
                    else if (hit(thClock, ev.getX(), ev.getY())) dragging = thClock;
                    else if (hit(thCoins, ev.getX(), ev.getY())) dragging = thCoins; // testado antes do dinheiro
                    else if (hit(thMoney, ev.getX(), ev.getY())) dragging = thMoney;
                    else if (hit(voiceR, ev.getX(), ev.getY())) dragging = voiceR;
                    else {
                        // Handles are tried in table order, and the first one that contains the
                        // touch wins.
                        for (WHandle h : handles) {
                            if (h.rect.contains(ev.getX(), ev.getY())) {
                                if (h.isRadar) {
                                    // radar: só aceita toques dentro da elipse
                                    float cx = h.rect.centerX(), cy = h.rect.centerY();
                                    float rx = h.rect.width() * .5f, ry = h.rect.height() * .5f;
                                    float dx = (ev.getX() - cx) / rx, dy = (ev.getY() - cy) / ry;
                                    // Normalized ellipse test. For a 200×200 radar centered at
                                    // (100, 100), a touch at (10, 10) gives 0.81 + 0.81 > 1, so it
                                    // is skipped and later handles are still tried.
                                    if (dx * dx + dy * dy > 1f) continue;
                                }
                                draggingW = h;
                                h.startL = h.rect.left; h.startT = h.rect.top;
                                h.startOx = h.ox; h.startOy = h.oy;
                                break;
                            }
                        }
                    }
                    // Selecting a target clears the other kind of selection and refreshes the size
                    // label.
                    if (dragging != null) {
                        dragDX = ev.getX() - dragging.getX();
                        dragDY = ev.getY() - dragging.getY();
                        selected = dragging; selectedW = null; updateSizeLabel();
                    } else if (draggingW != null) {
                        dragDX = ev.getX() - draggingW.rect.left;
                        dragDY = ev.getY() - draggingW.rect.top;
                        selectedW = draggingW; selected = null; updateSizeLabel();
                    }
                    invalidate();
                    return true;

                case MotionEvent.ACTION_MOVE:
                    // Only one drag kind is active at a time, because ACTION_DOWN sets a handle
                    // only when no block was hit.
                    if (dragging != null) moveBlock(ev);
                    else if (draggingW != null) moveHandle(ev);
                    return true;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Releasing stores the block fraction or the widget tenths in memory only;
                    // disk writes happen in save().
                    if (dragging != null) endBlockDrag();
                    if (draggingW != null) endHandleDrag();
                    return true;
            }
            return true;
        }

        /**
         * Positions the block through FrameLayout margins in three steps. It clamps inside the
         * parent, snaps the center to the 16×9 grid when within 6dp, then snaps to the parent
         * center when within 6dp, which overrides the grid snap.
         */
        private void moveBlock(MotionEvent ev) {
            View par = (View) dragging.getParent();
            float nx = ev.getX() - dragDX;
            float ny = ev.getY() - dragDY;
            // mantém o bloco dentro do pai
            nx = Math.min(Math.max(0, nx), par.getWidth() - dragging.getWidth());
            ny = Math.min(Math.max(0, ny), par.getHeight() - dragging.getHeight());

            // Snap na grade 16x9, aplicado sobre o CENTRO visual do bloco.
            // A posição salva continua sendo a origem esquerda/superior da view.
            float candidateCx = nx + dragging.getWidth() / 2f;
            float candidateCy = ny + dragging.getHeight() / 2f;
            float stepX = par.getWidth() / 16f;
            float stepY = par.getHeight() / 9f;
            float gridX = Math.round(candidateCx / stepX) * stepX;
            float gridY = Math.round(candidateCy / stepY) * stepY;
            // With a 1600px parent, stepX is 100. At dp 2, a center at 803 is within 12px of 800
            // and snaps there.
            if (Math.abs(candidateCx - gridX) < 6 * dp) {
                nx = gridX - dragging.getWidth() / 2f;
                candidateCx = gridX;
            }
            if (Math.abs(candidateCy - gridY) < 6 * dp) {
                ny = gridY - dragging.getHeight() / 2f;
                candidateCy = gridY;
            }

            // Snap ao centro do pai.
            snapV = Math.abs(candidateCx - par.getWidth() / 2f) < 6 * dp;
            snapH = Math.abs(candidateCy - par.getHeight() / 2f) < 6 * dp;
            if (snapV) nx = par.getWidth() / 2f - dragging.getWidth() / 2f;
            if (snapH) ny = par.getHeight() / 2f - dragging.getHeight() / 2f;

            // Margins are cast to int, so block positions move in whole pixels.
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) dragging.getLayoutParams();
            lp.leftMargin = (int) nx;
            lp.topMargin = (int) ny;
            dragging.setLayoutParams(lp);
            invalidate();
        }

        /**
         * Saves the position as a fraction of the free space, not of the parent. With a 1000px
         * parent and a 200px block, W is 800, so a margin of 400 saves 0.5.
         */
        private void endBlockDrag() {
            View par = (View) dragging.getParent();
            int W = Math.max(1, par.getWidth() - dragging.getWidth());
            int H = Math.max(1, par.getHeight() - dragging.getHeight());
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) dragging.getLayoutParams();
            float fx = (float) lp.leftMargin / W;
            float fy = (float) lp.topMargin / H;
            HypeHudPositions.set(keyFor(dragging), fx, fy);
            dragging = null;
            snapV = snapH = false;
            invalidate();
        }

        /** Arraste do widget: a origem nativa (espaço 640×448) acompanha o deslocamento na tela. */
        private void moveHandle(MotionEvent ev) {
            // Clamps the rect to the canvas, snaps its center to the grid within 6dp, then
            // converts the total on-screen move into native origin units.
            final WHandle h = draggingW;
            float w = h.rect.width(), hh = h.rect.height();
            // posição bruta (clamp), depois snap na grade 16x9 sobre o centro do rect
            float nl = ev.getX() - dragDX;
            float nt = ev.getY() - dragDY;
            nl = Math.min(Math.max(0f, nl), getWidth() - w);
            nt = Math.min(Math.max(0f, nt), getHeight() - hh);
            float gx = getWidth() / (float) GRID_COLS;
            float gy = getHeight() / (float) GRID_ROWS;
            float sCx = nl + w / 2f;
            float sCy = nt + hh / 2f;
            // Uses the same 6dp grid tolerance as blocks but has no parent-center snap, so snapV
            // and snapH stay false for widgets.
            if (Math.abs(sCx - Math.round(sCx / gx) * gx) < 6 * dp) nl = Math.round(sCx / gx) * gx - w / 2f;
            if (Math.abs(sCy - Math.round(sCy / gy) * gy) < 6 * dp) nt = Math.round(sCy / gy) * gy - hh / 2f;
            h.rect.set(nl, nt, nl + w, nt + hh);
            float VW = h.isRadar && radarViewWidth > 0f ? radarViewWidth : getWidth(); // espaço nativo do handle
            float VH = h.isRadar && radarViewHeight > 0f ? radarViewHeight : getHeight();
            // The pixel move is scaled into 640×448 units. For example, moving 128px right on a
            // 1280px canvas adds 64 to ox.
            h.ox = h.startOx + (nl - h.startL) * 640f / VW;
            h.oy = h.startOy + (nt - h.startT) * 448f / VH;
            // Every id of the group gets the same origin live, so they all move together during
            // the drag.
            try { for(int b:h.wids) BigMapBridge.nativeSetWidgetOrigin(b, h.ox, h.oy); } catch (Throwable ignored) {}
            invalidate();
        }

        /**
         * Records the final origin for every id in the group, in tenths, so ox 123.45 is stored as
         * 1235. Each id joins changedWids so that save() includes it.
         */
        private void endHandleDrag() {
            WHandle h = draggingW;
            for(int b:h.wids){
                HypeWidgetPos.set(b, Math.round(h.ox * 10f), Math.round(h.oy * 10f));
                changedWids.add(b);
            }
            draggingW = null;
            invalidate();
        }

        /** Aumenta/diminui o selecionado: widget (escala nativa ao vivo, rect em volta do centro)
         *  ou bloco. */
        void nudgeScale(float delta) {
            // Widget scaling clamps to 0.5..2.0, resizes the rect about its center by ns/s, pushes
            // the scale live to native for every id, and stores it as a percent. From 1.0, a +0.06
            // tap gives 1.06, so a 100px rect becomes 106px wide on the same center.
            if (selectedW != null) {
                float s = selectedW.scale;
                float ns = Math.max(0.5f, Math.min(2.0f, s + delta));
                // At a limit ns equals s and the rect is left alone, and s > 0 guards the
                // division.
                if (ns != s && s > 0f) {
                    float f = ns / s;
                    float cx = selectedW.rect.centerX(), cy = selectedW.rect.centerY();
                    selectedW.rect.set(cx + (selectedW.rect.left - cx) * f, cy + (selectedW.rect.top - cy) * f,
                            cx + (selectedW.rect.right - cx) * f, cy + (selectedW.rect.bottom - cy) * f);
                }
                selectedW.scale = ns;
                try { for(int b:selectedW.wids) BigMapBridge.nativeSetWidgetScale(b, ns); } catch (Throwable ignored) {}
                for(int b:selectedW.wids) HypeWidgetScale.set(b, Math.round(ns * 100f));
                updateSizeLabel(); invalidate();
            } else if (selected != null) {
                // Blocks scale through the view's own scale on both axes, stored under their
                // keyFor() key. With nothing selected, nudgeScale() does nothing.
                float cur = selected.getScaleX(), ns = Math.max(0.5f, Math.min(2.0f, cur + delta));
                selected.setScaleX(ns); selected.setScaleY(ns); HypeHudPositions.setScale(keyFor(selected), ns);
                updateSizeLabel(); invalidate();
            }
        }

        /**
         * Shows the scale as a rounded percent, so 1.06 displays as 106%.
         */
        private void updateSizeLabel() {
            if (sizeLabel == null) return;
            if (selectedW != null) { sizeLabel.setText(Math.round(selectedW.scale*100f)+"%"); return; }
            if (selected == null) { sizeLabel.setText("--"); return; }
            sizeLabel.setText(Math.round(selected.getScaleX() * 100f) + "%");
        }
    }
}
