/*
 * Builds five top-of-screen HUD blocks: zone and city, clock, coins, money and voice range. Each
 * block is its own FrameLayout added straight to the activity content view, and all of them stay
 * hidden until show or the editor force flag makes them visible. init must run first, because it
 * stores the activity that every other method needs, builds the blocks, restores the saved voice
 * level and starts a 500 ms poll on the main thread. Each poll splits a pipe-separated string from
 * BigMapBridge and feeds it to update, and any block whose text changed is re-placed through
 * applyPositions, which turns the stored per-key X/Y fractions and scale into margins and view
 * scale. All state is static, so one set of blocks exists per process, and setters called from any
 * thread switch to the UI thread before touching views.
 */
package com.zalvator.game.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvator.launcher.util.HypeLanguage;

/**
 * HUD NATIVO DO TOPO DA TELA.
 *
 * Blocos: localizacao, relogio, moedas, dinheiro e alcance de voz. Cada bloco e
 * um icone SVG num badge hexagonal + texto branco claro. A fonte embutida e
 * opcional; sem ela caimos para sans-serif-medium.
 *
 * Tocar no bloco de alcance de voz cicla Baixo/Normal/Alto, persiste em
 * SharedPreferences e aplica o alcance no core.
 *
 * Cada bloco e um FrameLayout filho direto do contentView, posicionado por
 * gravity+margin. A posicao/escala vem do HypeHudPositions, com uma chave por
 * bloco (incluindo "voice_range").
 *
 * Ciclo:
 *   show()/hide()                 visibilidade geral (menu nativo/dialogo)
 *   setEditForceShow(true)        editor: mostra tudo sem andamento do jogo
 *   applyPositions()              reaplica margens/escala do HypeHudPositions
 */
public final class HypeTopHud {
    private HypeTopHud() {}

    /**
     * Multiplier on the dp sizes given to svgIcon and assetIcon, so a 13 dp icon comes out at 10.4
     * dp before density is applied.
     */
    private static final float SZ = 0.80f;

    // Icones SVG
    private static final String ICON_PIN =
        "M12 2C8.13 2 5 5.13 5 9c0 5.25 7 13 7 13s7-7.75 7-13c0-3.87-3.13-7-7-7zm0 9.5a2.5 2.5 0 0 1 0-5 2.5 2.5 0 0 1 0 5z";
    private static final String ICON_PLUS =
        "M12 2C6.48 2 2 6.48 2 12s4.48 10 10 10 10-4.48 10-10S17.52 2 12 2zm5 11h-4v4h-2v-4H7v-2h4V7h2v4h4v2z";
    private static final String ICON_TIME =
        "M2.50002 0.312496C1.26313 0.312496 0.260437 1.31519 0.260437 2.55208C0.260437 3.78897 1.26313 4.79166 2.50002 4.79166C3.73691 4.79166 4.7396 3.78897 4.7396 2.55208C4.7396 1.31519 3.73691 0.312496 2.50002 0.312496ZM2.65627 1.71875C2.65627 1.63245 2.58632 1.5625 2.50002 1.5625C2.41373 1.5625 2.34377 1.63245 2.34377 1.71875V2.59496C2.34377 2.66138 2.3184 2.72528 2.27284 2.77361L1.96967 3.09517C1.91047 3.15796 1.91338 3.25684 1.97617 3.31604C2.03896 3.37524 2.13784 3.37233 2.19704 3.30954L2.50021 2.98798C2.60045 2.88167 2.65627 2.74108 2.65627 2.59496V1.71875Z M1.24346 0.382423C1.31085 0.328515 1.32177 0.230188 1.26786 0.162804C1.21396 0.095419 1.11563 0.0844938 1.04825 0.138401L0.527412 0.555068C0.460027 0.608976 0.449102 0.707303 0.50301 0.774688C0.556917 0.842072 0.655244 0.852997 0.722629 0.79909L1.24346 0.382423Z M3.9518 0.138401C3.88441 0.0844938 3.78608 0.095419 3.73218 0.162804C3.67827 0.230188 3.68919 0.328515 3.75658 0.382423L4.27741 0.79909C4.3448 0.852997 4.44312 0.842072 4.49703 0.774688C4.55094 0.707303 4.54001 0.608976 4.47263 0.555068L3.9518 0.138401Z";
    private static final String ICON_VOICE =
        "M3 9v6h4l5 5V4L7 9H3zm13.5 3c0-1.77-1.02-3.29-2.5-4.03v8.05c1.48-.73 2.5-2.25 2.5-4.02zM14 3.23v2.06c2.89.86 5 3.54 5 6.71s-2.11 5.85-5 6.71v2.06c4.01-.91 7-4.49 7-8.77s-2.99-7.86-7-8.77z";
    private static final String ICON_WALLET =
        "M4.74862 1.16061C4.59531 1.11228 4.42304 1.08882 4.224 1.07654C3.99649 1.0625 3.72001 1.0625 3.38081 1.0625H2.61518C2.21434 1.0625 1.9001 1.0625 1.64905 1.08637C1.39316 1.1107 1.18364 1.16114 0.998932 1.27433C0.805508 1.39286 0.642883 1.55548 0.524353 1.74891C0.520154 1.75576 0.516041 1.76265 0.512013 1.76957C0.531336 1.40878 0.581808 1.16983 0.713636 0.980667C0.782624 0.881675 0.866127 0.79462 0.96108 0.722698C1.25509 0.5 1.67449 0.5 2.51329 0.5H3.85547C4.27728 0.5 4.48818 0.5 4.61922 0.636612C4.71986 0.741534 4.74321 0.895569 4.74862 1.16061Z M0.6842 1.84688C0.5 2.14746 0.5 2.55664 0.5 3.375C0.5 4.19336 0.5 4.60254 0.6842 4.90312C0.787269 5.07132 0.928682 5.21273 1.09688 5.3158C1.39746 5.5 1.80664 5.5 2.625 5.5H3.375C4.19336 5.5 4.60254 5.5 4.90312 5.3158C5.07132 5.21273 5.21273 5.07132 5.3158 4.90312C5.43677 4.70571 5.4783 4.46146 5.49255 4.08523H3.90911C3.429 4.08523 3.03979 3.69603 3.03979 3.21591C3.03979 2.7358 3.429 2.3466 3.90911 2.3466H5.46942C5.44436 2.13968 5.39877 1.98226 5.3158 1.84688C5.21273 1.67868 5.07132 1.53727 4.90312 1.4342C4.85524 1.40486 4.80461 1.38019 4.75 1.35945C4.4618 1.25 4.063 1.25 3.375 1.25H2.625C1.80664 1.25 1.39746 1.25 1.09688 1.4342C0.928682 1.53727 0.787269 1.67868 0.6842 1.84688Z M5.49447 2.7216H3.90911C3.63611 2.7216 3.41479 2.94291 3.41479 3.21591C3.41479 3.48892 3.63611 3.71023 3.90911 3.71023H5.49942C5.5 3.60669 5.5 3.49526 5.5 3.375C5.5 3.12069 5.5 2.9059 5.49447 2.7216ZM3.90911 3.02841C3.80556 3.02841 3.72161 3.11236 3.72161 3.21591C3.72161 3.31947 3.80556 3.40341 3.90911 3.40341H4.59093C4.69448 3.40341 4.77843 3.31947 4.77843 3.21591C4.77843 3.11236 4.69448 3.02841 4.59093 3.02841H3.90911Z";
    private static final int TEXT_COLOR  = 0xFFFFFFFF;
    private static final int SEP_COLOR   = 0x66FFFFFF;

    // Paleta da pilula: branco translucido + borda clara.
    private static final int PILL_TINT_TOP = 0x30FFFFFF;
    private static final int PILL_TINT_BOT = 0x17FFFFFF;
    private static final int PILL_STROKE = 0x59FFFFFF;
    /**
     * Labels and distances are indexed by voiceLevel - 1, so levels run 1..3; level 2 shows
     * "Normal" and "10 m".
     */
    private static final String[] VOICE_LABELS = {"Baixo", "Normal", "Alto"};
    private static final int[] VOICE_METERS = {4, 10, 25};
    /**
     * 1-based index into VOICE_LABELS and VOICE_METERS; init reloads it from preferences and
     * resets any value outside 1..3 to 2.
     */
    private static int voiceLevel = 2;
    /**
     * Last transmit state seen by pollData; while it is true, refreshVoiceRange paints the mode
     * label red.
     */
    private static boolean voiceTalking = false;
    private static final int VOICE_NORMAL = 2;

    /**
     * Set once by init; every method that touches views returns early while it is null, so calls
     * made before init only update the cached fields.
     */
    private static Activity activity;

    /**
     * Each box stays null until init builds it; init checks zoneBox being non-null as its "already
     * initialized" marker.
     */
    private static FrameLayout zoneBox, clockBox, moneyBox, voiceBox, coinsBox; // cada bloco inteiro (alvo do arrastar)
    private static TextView zoneText, cityText, timeText, moneyText, coinsText, voiceModeText, voiceDistText;
    /**
     * Clamped to zero or more by setCoins and read by init, so a count set before init shows up in
     * the first coins label.
     */
    private static int lastCoins = 0;

    /**
     * Set by show and hide; refreshVisibility and setEditForceShow OR it with editForceShow to
     * decide visibility.
     */
    private static boolean visible      = false; // andamento real do jogo
    private static boolean editForceShow = false;

    /**
     * Main-looper poll loop; the runnable re-posts itself every 500 ms while handler is non-null.
     */
    private static Handler  handler;
    private static Runnable runnable;

    // Ultimos valores exibidos no HUD
    public static volatile String lastZone = "San Andreas";
    /**
     * Holds serverMoney once that is set, otherwise the money from the latest update; these fields
     * are volatile because the public setters and update can be called from any thread.
     */
    public static volatile int    lastMoney = 0;
    // Dinheiro autoritativo do servidor. Quando >= 0, sobrescreve o lastMoney
    // local para o HUD mostrar o valor real da conta.
    private static volatile int   serverMoney = -1;

    /**
     * Negative values are ignored, so once set, serverMoney can be replaced but never cleared back
     * to -1, and from then on update shows it instead of the game's value. The label is set
     * directly on the UI thread without calling applyPositions.
     */
    public static void setServerMoney(int money) {
        if (money < 0) return;
        serverMoney = money;
        lastMoney = money;
        if (activity != null) activity.runOnUiThread(() -> {
            if (moneyText != null) moneyText.setText(formatMoney(money));
        });
    }

    /**
     * Uses US grouping, swaps the commas for dots and appends fixed ",00" cents, so 1234567
     * becomes "R$ 1.234.567,00" and 0 becomes "R$ 0,00", matching the initial label.
     */
    private static String formatMoney(int money) {
        return "R$ " + String.format(java.util.Locale.US, "%,d", money).replace(',', '.') + ",00";
    }

    /**
     * Before init, only lastCoins is stored. After init, the label uses the same dot grouping as
     * money without cents, so 12345 shows as "12.345".
     */
    public static void setCoins(final int coins) {
        lastCoins = Math.max(0, coins);
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            if (coinsText != null) {
                coinsText.setText(String.format(java.util.Locale.US, "%,d", Math.max(0, coins)).replace(',', '.'));
            }
        });
    }

    // ------------------------------------------------------------------
    // init
    // ------------------------------------------------------------------
    public static void init(Activity act) {
        // A second call with the same activity is a no-op; a new activity gets fresh blocks and
        // the old poll loop stops.
        if (zoneBox != null && activity == act) return; // ja inicializado
        if (handler != null) handler.removeCallbacks(runnable);
        activity = act;

        // Pixels per dp; every size below is a dp value multiplied by this.
        float dm = act.getResources().getDisplayMetrics().density;
        android.graphics.Typeface fontZone;
        // If the font asset can't be loaded, the Throwable is caught and a system medium
        // sans-serif is used instead, so init never fails on fonts.
        try {
            fontZone = android.graphics.Typeface.createFromAsset(
                act.getAssets(), "fonts/inter_semibold.ttf");
        } catch (Throwable t) {
            fontZone = android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.NORMAL);
        }
        // The clock shares the zone font.
        android.graphics.Typeface fontClock = fontZone;

        // --- ZONA: icone no badge + coluna de dois textos --------------------
        {
            android.widget.LinearLayout pill = pill(act, dm);
            pill.addView(hudBadge(act, dm,
                svgIcon(act, dm, ICON_PIN, 0xFFEBEDED, 13, 24f)));
            pill.addView(pillSeparator(act, dm));

            // The top line is replaced by update with the chosen zone name, and the smaller line
            // below is replaced by pollData with the city; both start as "San Andreas".
            zoneText = pillText(act, dm, fontZone, "San Andreas");
            android.widget.LinearLayout txtCol = new android.widget.LinearLayout(act);
            txtCol.setOrientation(android.widget.LinearLayout.VERTICAL);
            txtCol.addView(zoneText);
            cityText = pillText(act, dm, fontZone, "San Andreas");
            // The city line is smaller than the 9.2 dp pillText default and drawn in light grey.
            cityText.setTextSize(android.util.TypedValue.COMPLEX_UNIT_DIP, 7.2f);
            cityText.setTextColor(0xFFBDBDC5); // cinza claro
            txtCol.addView(cityText);
            pill.addView(txtCol);

            zoneBox = wrapBox(act, pill);
        }

        // --- RELOGIO: icone no badge + hora ----------------------------------
        {
            android.widget.LinearLayout pill = pill(act, dm);
            pill.addView(hudBadge(act, dm,
                svgIcon(act, dm, ICON_TIME, 0xFFEBEDED, 13, 5.0f)));
            pill.addView(pillSeparator(act, dm));

            timeText = pillText(act, dm, fontClock, "00:00");
            pill.addView(timeText);

            clockBox = wrapBox(act, pill);
        }

        {
            android.widget.LinearLayout pill = pill(act, dm);
            pill.addView(hudBadge(act, dm,
                assetIcon(act, dm, "hud/status/hype_coins.png")));
            pill.addView(pillSeparator(act, dm));
            coinsText = pillText(act, dm, fontZone,
                String.format(java.util.Locale.US, "%,d", lastCoins).replace(',', '.'));
            pill.addView(coinsText);
            coinsBox = wrapBox(act, pill);
        }

        // --- DINHEIRO: carteira no badge, depois o valor ---------------------
        {
            android.widget.LinearLayout pill = pill(act, dm);
            pill.addView(hudBadge(act, dm,
                svgIcon(act, dm, ICON_WALLET, 0xFFEBEDED, 14, 6f)));
            pill.addView(pillSeparator(act, dm));
            // Built inline instead of through pillText, so it gets a slightly larger 9.6 dp size
            // and a darker, wider shadow than the other labels.
            moneyText = new TextView(act);
            moneyText.setTextColor(TEXT_COLOR);
            moneyText.setTextSize(android.util.TypedValue.COMPLEX_UNIT_DIP, 9.6f);
            moneyText.setTypeface(fontZone);
            moneyText.setSingleLine(true);
            moneyText.setShadowLayer(4f, 0f, 1f, 0xB3000000);
            moneyText.setText("R$ 0,00");
            android.widget.LinearLayout.LayoutParams mp =
                new android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
            moneyText.setLayoutParams(mp);
            pill.addView(moneyText);
            moneyBox = wrapBox(act, pill);
        }

        // --- VOZ: alto-falante no badge + modo e distancia -------------------
        {
            android.widget.LinearLayout pill = pill(act, dm);
            pill.addView(hudBadge(act, dm,
                svgIcon(act, dm, ICON_VOICE, 0xFFEBEDED, 13, 24f)));
            pill.addView(pillSeparator(act, dm));

            // Vertical column: the mode name on top and the smaller grey distance below, the same
            // layout as the zone block.
            android.widget.LinearLayout labels = new android.widget.LinearLayout(act);
            labels.setOrientation(android.widget.LinearLayout.VERTICAL);
            voiceModeText = pillText(act, dm, fontZone, "Normal");
            labels.addView(voiceModeText);
            voiceDistText = pillText(act, dm, fontZone, "10 m");
            voiceDistText.setTextSize(android.util.TypedValue.COMPLEX_UNIT_DIP, 7.2f);
            voiceDistText.setTextColor(0xFFBDBDC5);
            labels.addView(voiceDistText);
            pill.addView(labels);

            voiceBox = wrapBox(act, pill);
            // Uses the same preference file and key that the click handler writes, so the chosen
            // level survives restarts.
            voiceLevel = act.getSharedPreferences("hype_game_cfg", android.content.Context.MODE_PRIVATE)
                .getInt("voice_range_level", 2);
            // Guards the voiceLevel - 1 indexing in refreshVoiceRange against a corrupt or foreign
            // stored value.
            if (voiceLevel < 1 || voiceLevel > VOICE_LABELS.length) voiceLevel = 2;
            refreshVoiceRange();
            voiceBox.setOnClickListener(v -> {
                // (level % 3) + 1 cycles 1 to 2, 2 to 3 and 3 to 1.
                voiceLevel = (voiceLevel % VOICE_LABELS.length) + 1;
                act.getSharedPreferences("hype_game_cfg", android.content.Context.MODE_PRIVATE)
                    .edit().putInt("voice_range_level", voiceLevel).apply();
                refreshVoiceRange();
                sendVoiceRange();
                applyPositions();
            });
        }

        // Adiciona cada bloco como filho DIRETO do contentView: ESCALA por view
        // (voiceBox usa pivot no canto superior esquerdo, mantendo a margem X/Y).
        act.addContentView(zoneBox,  zoneBox.getLayoutParams());
        // Blocks are added in this order, so where they overlap, later blocks draw above earlier
        // ones.
        act.addContentView(clockBox, clockBox.getLayoutParams());
        act.addContentView(coinsBox, coinsBox.getLayoutParams());
        act.addContentView(moneyBox, moneyBox.getLayoutParams());
        act.addContentView(voiceBox, voiceBox.getLayoutParams());

        // Posiciona APOS o primeiro layout (precisa do width real).
        zoneBox.post(HypeTopHud::applyPositions);

        // The first poll runs as soon as the main looper gets to it, and later polls run every 500
        // ms after the previous one finishes.
        handler = new Handler(Looper.getMainLooper());
        runnable = new Runnable() {
            @Override public void run() {
                pollData();
                // Rescheduling stops once handler is null.
                if (handler != null) handler.postDelayed(this, 500);
            }
        };
        handler.post(runnable);
    }

    /**
     * Starts GONE, so nothing appears before show or the editor. TOP|START gravity makes the
     * margins set by placeBox count from the parent's top-left corner.
     */
    private static FrameLayout wrapBox(Activity act, View child) {
        FrameLayout box = new FrameLayout(act);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.TOP | Gravity.START; // posicao = margens fixas
        box.setLayoutParams(lp);
        box.setVisibility(View.GONE);
        box.addView(child);
        return box;
    }

    // Blocos clicaveis pelo editor de mapa (Arrastar).
    public static View getZoneBlock()  { return zoneBox; }
    public static View getClockBlock() { return clockBox; }
    public static View getMoneyBlock() { return moneyBox; }
    public static View getCoinsBlock() { return coinsBox; }
    public static View getVoiceBlock() { return voiceBox; }

    /**
     * Gives the mode label a minimum width equal to the widest of the three labels plus compound
     * padding plus 2 px, so cycling levels never resizes the block. Does nothing before init;
     * relies on voiceLevel being 1..3.
     */
    private static void refreshVoiceRange() {
        if (voiceModeText == null || voiceDistText == null) return;
        // Before any activity is stored, the fixed Portuguese labels are used; otherwise the low
        // and high labels come from HypeLanguage.text and "Normal" stays fixed.
        String[] labels = activity == null ? VOICE_LABELS : new String[]{
            HypeLanguage.text(activity, "Baixo", "Bajo", "Low"),
            "Normal",
            HypeLanguage.text(activity, "Alto", "Alto", "High")
        };
        float width = 0f;
        for (String label : labels) width = Math.max(width, voiceModeText.getPaint().measureText(label));
        int measured = (int) Math.ceil(width)
            + voiceModeText.getCompoundPaddingLeft()
            + voiceModeText.getCompoundPaddingRight() + 2;
        voiceModeText.setMinWidth(measured);
        voiceModeText.setText(labels[voiceLevel - 1]);
        voiceDistText.setText(VOICE_METERS[voiceLevel - 1] + " m");
        // Durante a transmissao de voz, o texto do modo fica vermelho.
        voiceModeText.setTextColor(voiceTalking ? 0xFFC93D3D : TEXT_COLOR);
    }

    /**
     * Any Throwable from the bridge is swallowed so the HUD keeps running; this is called on every
     * show and on every click.
     */
    private static void sendVoiceRange() {
        try { ExtraSettingsBridge.setVoiceRange(voiceLevel); }
        catch (Throwable ignored) {}
    }

    // Editor de mapa: forca a exibicao independente do jogo.
    public static void setEditForceShow(final boolean force) {
        // editForceShow also overrides the HypeHudVisibility toggles in setAll, so the editor sees
        // every block; turning it off falls back to the visible flag.
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            editForceShow = force;
            setAll(force || visible ? View.VISIBLE : View.GONE);
            applyPositions();
        });
    }

    // --- Posicao/escala a partir do HypeHudPositions -----------------------
    public static void applyPositions() {
        // Each block has its own HypeHudPositions key; the voice block uses "voice_range" while
        // the others use "th_" keys. Each placeBox posts its own UI task.
        placeBox(zoneBox,  "th_zone");
        placeBox(clockBox, "th_clock");
        placeBox(coinsBox, "th_coins");
        placeBox(moneyBox,"th_money");
        placeBox(voiceBox,"voice_range");
    }

    /**
     * The margin is a stored fraction of the free space left in the parent. Example: parent 1080
     * px wide, box 200 px, X fraction 0.5 gives rangeX 880 and leftMargin 440, so the box never
     * runs past the right edge for fractions 0..1.
     */
    private static void placeBox(final FrameLayout box, final String key) {
        if (box == null || activity == null) return;
        activity.runOnUiThread(() -> {
            final View parent = (View) box.getParent();
            if (parent == null) return;
            int pw = parent.getWidth();
            int ph = parent.getHeight();
            // A GONE box has zero width, so placement keeps rescheduling every 48 ms until the box
            // is shown and laid out.
            if (pw <= 0 || box.getWidth() <= 0) {
                // Ainda sem layout (cedo demais): tenta de novo em instantes.
                box.postDelayed(() -> placeBox(box, key), 48);
                return;
            }
            // Tamanho natural (wrap_content) sem o scale atual, para o range valido.
            box.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int w = Math.max(box.getWidth(), box.getMeasuredWidth());
            int h = Math.max(box.getHeight(), box.getMeasuredHeight());
            int rangeX = Math.max(0, pw - w);
            int rangeY = Math.max(0, ph - h);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) box.getLayoutParams();
            float sc = HypeHudPositions.getScale(key);
            // The voice box is fixed to its measured size and its range uses the scaled size.
            // Example: 200 px wide at scale 1.5 gives a 300 px footprint and rangeX 780 in a 1080
            // px parent. The other boxes scale around the default centre pivot, with a range based
            // on their unscaled size.
            if (box == voiceBox) {
                lp.width = box.getMeasuredWidth();
                lp.height = box.getMeasuredHeight();
                w = lp.width;
                h = lp.height;
                rangeX = Math.max(0, pw - (int) Math.ceil(w * sc));
                rangeY = Math.max(0, ph - (int) Math.ceil(h * sc));
                // Pivo na origem: a escala mantem o canto superior esquerdo na margem.
                box.setPivotX(0f);
                box.setPivotY(0f);
            }
            lp.gravity = Gravity.TOP | Gravity.START;
            // The fractions are multiplied by the range and truncated, so 0.333 of 880 gives 293.
            lp.leftMargin = (int) (HypeHudPositions.getX(key) * rangeX);
            lp.topMargin  = (int) (HypeHudPositions.getY(key) * rangeY);
            box.setLayoutParams(lp);
            box.setScaleX(sc);
            box.setScaleY(sc);
        });
    }

    /**
     * Horizontal row, vertically centred, with 4 dp side padding and 3 dp top and bottom padding;
     * no background is set here.
     */
    private static android.widget.LinearLayout pill(Activity act, float dm) {
        android.widget.LinearLayout l = new android.widget.LinearLayout(act);
        l.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        int px4 = (int) (4f * dm), px3 = (int) (3f * dm);
        l.setPadding(px4, px3, px4, px3);
        return l;
    }

    /**
     * Transparent, so it only adds spacing: at least 1 px wide, 9.6 dp tall, with 6.4 dp margins
     * on each side.
     */
    private static View pillSeparator(Activity act, float dm) {
        View s = new View(act);
        int sw = (int) Math.max(1f, 1f * dm);    // um pixel real
        android.widget.LinearLayout.LayoutParams lp =
            new android.widget.LinearLayout.LayoutParams(sw, (int) (9.6f * dm));
        int mg = (int) (dm * 6.4f);
        lp.setMarginStart(mg);
        lp.setMarginEnd(mg);
        s.setLayoutParams(lp);
        s.setBackgroundColor(0x00000000); // separador transparente (so espacamento)
        return s;
    }

    /**
     * Shared label style: white single-line text at 9.2 dp with a soft shadow. Callers override
     * the size and colour for secondary lines.
     */
    private static TextView pillText(Activity act, float dm, android.graphics.Typeface tf, String init) {
        TextView t = new TextView(act);
        t.setTextColor(TEXT_COLOR);
        t.setTextSize(android.util.TypedValue.COMPLEX_UNIT_DIP, 9.2f);
        t.setTypeface(tf);
        t.setSingleLine(true);
        // Leve sombra preta para nitidez em fundo claro.
        t.setShadowLayer(2.5f, 0f, 1f, 0x66000000);
        t.setText(init);
        return t;
    }

    /**
     * A 24 dp square whose custom background draws a hexagon with radius 46% of the smaller side.
     * The vertices start at -90° and step 60°, so one point faces up; at 48 px the radius is about
     * 22 px.
     */
    private static FrameLayout hudBadge(Activity act, float dm, ImageView icon) {
        FrameLayout badge = new FrameLayout(act);
        int dp24 = Math.round(24f * dm);
        badge.setLayoutParams(new android.widget.LinearLayout.LayoutParams(dp24, dp24));
        badge.setBackground(new android.graphics.drawable.Drawable() {
            private final android.graphics.Paint paint = new android.graphics.Paint(
                android.graphics.Paint.ANTI_ALIAS_FLAG);
            @Override public void draw(android.graphics.Canvas canvas) {
                android.graphics.Rect bounds = getBounds();
                float radius = Math.min(bounds.width(), bounds.height()) * 0.46f;
                android.graphics.Path path = new android.graphics.Path();
                // Hexagono com um vertice no topo
                for (int i = 0; i < 6; i++) {
                    double angle = -Math.PI / 2 + i * Math.PI / 3;
                    float x = bounds.centerX() + (float) (radius * Math.cos(angle));
                    float y = bounds.centerY() + (float) (radius * Math.sin(angle));
                    if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
                }
                path.close();
                paint.setStyle(android.graphics.Paint.Style.FILL);
                paint.setColor(0x661B1B1D);
                canvas.drawPath(path, paint);
                paint.setStyle(android.graphics.Paint.Style.STROKE);
                paint.setStrokeWidth(Math.max(1f, dm * 0.8f));
                paint.setColor(0xFFEBEDED);
                canvas.drawPath(path, paint);
            }
            // Alpha and colour filters are ignored, and the drawable always reports itself as
            // translucent.
            @Override public void setAlpha(int alpha) {}
            @Override public void setColorFilter(android.graphics.ColorFilter filter) {}
            @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
        });
        // The icon fills 45% of the badge, for example 22 px in a 48 px badge. These FrameLayout
        // params replace the LinearLayout size set by svgIcon or assetIcon.
        int icon18 = Math.round(dp24 * .45f);
        badge.addView(icon, new FrameLayout.LayoutParams(icon18, icon18, Gravity.CENTER));
        return badge;
    }

    /**
     * SRC_IN tinting forces every opaque pixel to the badge's icon colour. A missing or unreadable
     * asset is ignored and leaves the ImageView empty.
     */
    private static ImageView assetIcon(Activity act, float dm, String asset) {
        ImageView icon = new ImageView(act);
        int px = (int) (dm * (13f * SZ));
        icon.setLayoutParams(new android.widget.LinearLayout.LayoutParams(px, px));
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        icon.setColorFilter(0xFFEBEDED, android.graphics.PorterDuff.Mode.SRC_IN);
        try {
            java.io.InputStream in = act.getAssets().open(asset);
            icon.setImageBitmap(android.graphics.BitmapFactory.decodeStream(in));
            in.close();
        } catch (Exception ignored) {}
        return icon;
    }

    /** Icone SVG quadrado a partir de um path. */
    static ImageView svgIcon(Activity act, float dm, String pathD, int color, int dp, float svgScale) {
        ImageView iv = new ImageView(act);
        // The size is truncated: 13 dp × 0.80 × density 2 gives 20 px.
        int px = (int) (dp * SZ * dm);
        iv.setLayoutParams(new android.widget.LinearLayout.LayoutParams(px, px));
        iv.setImageDrawable(new SvgIconDrawable(pathD, color, svgScale, 0f, true));
        return iv;
    }

    // --- Visibilidade --------------------------------------------------
    public static void refreshVisibility() {
        // Recomputes visibility from both flags and re-reads the HypeHudVisibility toggles through
        // setAll.
        if (activity == null) return;
        activity.runOnUiThread(() -> setAll(visible || editForceShow ? View.VISIBLE : View.GONE));
    }

    public static void show() {
        // The flag and the voice range push happen before the activity check, so a show made
        // before init is remembered, and every show re-sends the current level.
        visible = true;
        sendVoiceRange();
        if (activity == null) return;
        activity.runOnUiThread(() -> setAll(View.VISIBLE));
    }

    public static void hide() {
        // Clears the flag even before init; setAll then hides every block, even in editor mode.
        visible = false;
        if (activity == null) return;
        activity.runOnUiThread(() -> setAll(View.GONE));
    }

    /**
     * Clock and voice follow v directly. Zone, coins and money also need their HypeHudVisibility
     * toggle unless editForceShow is set, and GONE always wins.
     */
    private static void setAll(int v) {
        if (zoneBox  != null) zoneBox.setVisibility(editForceShow || HypeHudVisibility.enabled("location") ? v : View.GONE);
        if (clockBox != null) clockBox.setVisibility(v);
        if (coinsBox != null) coinsBox.setVisibility(editForceShow || HypeHudVisibility.enabled("coins") ? v : View.GONE);
        if (moneyBox != null) moneyBox.setVisibility(editForceShow || HypeHudVisibility.enabled("wallet") ? v : View.GONE);
        if (voiceBox != null) voiceBox.setVisibility(v);
    }

    // --- Atualizacao ---------------------------------------------------
    public static void update(final String zone, final int hour, final int min,
                               final int money, final int fps) {
        // Once server money is set, it takes precedence over the game-reported value on every
        // update.
        if (serverMoney >= 0) {
            lastMoney = serverMoney;
        } else {
            lastMoney = money;
        }
        lastZone  = zone;
        if (activity == null) return;
        final int effectiveMoney = lastMoney;
        activity.runOnUiThread(() -> {
            boolean labelsChanged = false;
            // Text is compared before it is set, so applyPositions runs only when the zone or
            // money label actually changed. The time string is rewritten on every call without
            // re-placing.
            if (zoneText != null && !String.valueOf(zoneText.getText()).equals(zone)) {
                zoneText.setText(zone);
                labelsChanged = true;
            }
            if (timeText  != null) timeText.setText(
                String.format(java.util.Locale.US, "%02d:%02d", hour, min));
            String moneyStr = formatMoney(effectiveMoney);
            if (moneyText != null && !String.valueOf(moneyText.getText()).equals(moneyStr)) {
                moneyText.setText(moneyStr);
                labelsChanged = true;
            }
            if (labelsChanged) applyPositions();
        });
    }

    // --- Polling --------------------------------------------------------
    private static void pollData() {
        // Polls the voice transmit state on every tick and refreshes the label only when it
        // changes.
        try {
            boolean talking = ExtraSettingsBridge.isVoiceTransmitting();
            if (talking != voiceTalking) {
                voiceTalking = talking;
                refreshVoiceRange();
            }
        } catch (Throwable ignored) {}
        try {
            // Formato: area|cidade|hora|minuto|dinheiro[|fps]
            String info = BigMapBridge.nativeGetTopHudInfo();
            if (info != null) {
                // Splits on a literal pipe; a string with fewer than five fields is ignored for
                // that tick.
                String[] parts = info.split("\\|");
                if (parts.length >= 5) {
                    String area = parts[0];
                    String cidade = parts[1];
                    int h = parseInt(parts[2]);
                    int m = parseInt(parts[3]);
                    int money = parseInt(parts[4]);
                    int fps = parts.length >= 6 ? parseInt(parts[5]) : 0;
                    // Falls back to the city field when the area field is empty, "???" or "San
                    // Andreas" in any case. Example: "A|C|13|5|2500" gives zone "A", and
                    // "???|C|13|5|2500" gives zone "C".
                    String zone = (area == null || area.isEmpty() || area.equals("???")
                            || area.equalsIgnoreCase("San Andreas")) ? cidade : area;
                    update(zone, h, m, money, fps);
                    // An empty city shows "San Andreas". A changed city re-places the blocks
                    // because the zone block's width may change.
                    String city = cidade == null || cidade.isEmpty() ? "San Andreas" : cidade;
                    if (cityText != null && !String.valueOf(cityText.getText()).equals(city)) {
                        cityText.setText(city);
                        applyPositions();
                    }
                }
            }
        } catch (Throwable ignored) {}
    }

    private static int parseInt(String s) {
        // Trims before parsing, so " 42 " gives 42; an empty, non-numeric or overflowing field
        // gives 0.
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return 0; }
    }

}
