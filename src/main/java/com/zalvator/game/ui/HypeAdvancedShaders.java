/*
 * Holds the table of advanced graphics options and stores each option's level as an int under
 * 'adv_<id>' in the game preferences, clamped to the number of labels its row defines. maxFor,
 * saved and save all resolve an id through the first NEW or OTHER row with that id, and id 90 is
 * delegated to HypeTexQuality1209. applyBoot runs at start-up: it reacts to an unfinished previous
 * start, marks this start as in progress when anything is on, and passes the levels to native
 * code. bootFinished must be called once start-up completes to clear that mark.
 */
package com.zalvator.game.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

/**
 * Shaders avancados: tabela de opcoes graficas por id, salvas nas
 * preferencias do jogo e enviadas ao nativo na abertura.
 */
public final class HypeAdvancedShaders {
    /**
     * Exclusive upper bound for stored ids. saved, save and disableAll accept only 1 to 69, and
     * applyBoot sizes its level array with this value.
     */
    public static final int MAX_ID = 70;
    public static final int ADV = 3000;
    /** Tipos de linha da tabela (pos 0 da linha). */
    public static final int NEW = 0;
    public static final int EXISTING = 1;
    public static final int OTHER = 2;
    public static final int SECTION = 3;
    public static final int[] MOVED_CLIENT_IDS =
            {33, 16, 17, 46, 21, 18, 19, 42, 29, 30, 28, 40};

    private static final String PREFS = "hype_game_cfg";

    /** Linhas: {tipo, id, rotulo, rotulos por valor}. Valor 0 = desligado;
     * secoes tem os rotulos por valor null. */
    private static final String[] OFF_ON = {"Desligado", "Ligado"};
    /**
     * A level is an index into its row's labels, so the highest level is labels.length - 1. maxFor
     * skips EXISTING rows, which is why bloom can carry null labels without failing. Ids 18 and 19
     * appear as both EXISTING and NEW, and lookups resolve to the NEW row.
     */
    public static final Object[][] ROWS = {
            row(SECTION, 0, "Pós-processamento (HDR, bloom, cor)", null),
            row(EXISTING, 33, "Simular HDR (tom de filme ACES)", OFF_ON),
            row(EXISTING, 16, "Bloom (brilho das luzes)", null),
            row(EXISTING, 17, "Correção de cor", OFF_ON),
            row(NEW, 6, "LUT de cor do Proper Shaders (dia/noite; precisa da Correção de cor)", OFF_ON),
            row(EXISTING, 46, "Nitidez adaptativa (CAS)", OFF_ON),
            row(NEW, 1, "Anti-serrilhado SMAA (pesado)", OFF_ON),
            row(NEW, 3, "Profundidade de campo adaptativa", OFF_ON),
            row(NEW, 4, "Contornos estilo desenho", OFF_ON),
            row(NEW, 5, "Filtro VHS", OFF_ON),
            row(SECTION, 0, "Iluminação e sombras", null),
            row(NEW, 2, "Oclusão de ambiente", new String[]{"Desligado", "SSAO", "HBAO"}),
            row(EXISTING, 21, "Sombras do sol (objetos)",
                    new String[]{"Desligado", "Médio", "Alto"}),
            row(EXISTING, 18, "Sombras de jogadores",
                    new String[]{"Desligado", "Alta", "Baixa", "Média"}),
            row(EXISTING, 19, "Sombras de veículos",
                    new String[]{"Desligado", "Alta", "Baixa", "Média"}),
            row(EXISTING, 42, "Luzes por pixel (postes e faróis no chão)", OFF_ON),
            row(NEW, 18, "Luz dos disparos", OFF_ON),
            row(NEW, 19, "Luz das explosões", OFF_ON),
            row(EXISTING, 29, "Materiais emissivos (janelas acesas)", OFF_ON),
            row(SECTION, 0, "Chuva e água", null),
            row(EXISTING, 30, "Chão molhado e poças", new String[]{"Desligado", "Baixo", "Médio", "Alto"}),
            row(NEW, 11, "Riscos de chuva", OFF_ON),
            row(EXISTING, 28, "Água realista", OFF_ON),
            row(NEW, 12, "Cáusticas (embaixo d'água)", OFF_ON),
            row(NEW, 14, "Distorção e teto embaixo d'água", OFF_ON),
            row(SECTION, 0, "Céu e clima", null),
            row(OTHER, 50, "Céu simples", OFF_ON),
            row(OTHER, 51, "Céu físico (PBR) e estrelas", OFF_ON),
            row(OTHER, 52, "Nuvens volumétricas",
                    new String[]{"Desligado", "Baixo", "Médio", "Alto"}),
            row(EXISTING, 40, "Raios de sol", OFF_ON),
            row(OTHER, 54, "Neblina volumétrica", OFF_ON),
            row(SECTION, 0, "Veículos", null),
            row(OTHER, 60, "Reflexo dos veículos", new String[]{"Desligado", "Médio", "Alto"}),
            row(OTHER, 61, "Pintura e brilho do sol nos veículos", OFF_ON),
            row(OTHER, 62, "Gotas de chuva nos veículos", OFF_ON),
    };

    private HypeAdvancedShaders() {}

    private static Object[] row(int type, int id, String title, String[] labels) {
        return new Object[]{type, id, title, labels};
    }

    /**
     * Returns the highest level for an id: 2 for id 2 (three labels), and 1 for id 18, whose NEW
     * row has two labels while its EXISTING row is skipped. It returns 0 when no NEW or OTHER row
     * has the id.
     */
    public static int maxFor(int id) {
        for (Object[] row : ROWS) {
            if ((int) row[0] == EXISTING || (int) row[0] == SECTION
                    || (int) row[1] != id) continue;
            return ((String[]) row[3]).length - 1;
        }
        return 0;
    }

    public static int saved(Context context, int id) {
        // Id 90 bypasses both the range check and the table.
        if (id == 90) return HypeTexQuality1209.saved(context);
        if (context == null || id <= 0 || id >= MAX_ID) return 0;
        int stored = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("adv_" + id, 0);
        // The stored value is clamped on read as well, so an id with no NEW or OTHER row reads
        // back as 0 whatever is stored.
        return Math.max(0, Math.min(maxFor(id), stored));
    }

    /** Grava e informa se o valor mudou de fato. */
    public static boolean save(Context context, int id, int value) {
        if (id == 90) return HypeTexQuality1209.save(context, value);
        if (context == null || id <= 0 || id >= MAX_ID) return false;
        value = Math.max(0, Math.min(maxFor(id), value));
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The raw stored value is compared with the clamped one, so writing the same level twice
        // reports false the second time.
        if (prefs.getInt("adv_" + id, 0) == value) return false;
        prefs.edit().putInt("adv_" + id, value).apply();
        return true;
    }

    /** Remove todos os valores salvos (adv_1..adv_69) e a marca de
     * abertura pendente. */
    public static void disableAll(Context context) {
        if (context == null) return;
        SharedPreferences.Editor editor = context
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        // Removes every key in the 1 to 69 range, whether or not a row exists for it.
        for (int id = 1; id < MAX_ID; id++) editor.remove("adv_" + id);
        editor.remove(BOOT_PENDING).apply();
    }

    /** Marca de abertura em andamento com algum shader ligado. */
    private static final String BOOT_PENDING = "adv_boot_pending";

    /** Se a abertura anterior nao terminou com shaders ligados, desliga
     * todos e avisa; depois marca esta abertura e envia os valores salvos
     * ao nativo. */
    public static void applyBoot(Context context) {
        HypeTexQuality1209.boot(context);
        int[] levels = new int[MAX_ID];
        if (context != null) {
            SharedPreferences prefs = context
                    .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // The mark is still set only if the previous start wrote it and never reached
            // bootFinished. In that case every saved level is wiped before anything is sent.
            if (prefs.getBoolean(BOOT_PENDING, false)) {
                disableAll(context);
                try {
                    Toast.makeText(context,
                            HypeLot2PauseText.label(context,
                                    "O jogo fechou ao iniciar com Shaders "
                                            + "avançados ligados: todos "
                                            + "foram desligados"),
                            Toast.LENGTH_LONG).show();
                } catch (Throwable ignored) {
                }
            }
            // The levels are read after any wipe, so after a wipe every level here is 0 and the
            // mark is not set again.
            boolean any = false;
            for (int id = 1; id < MAX_ID; id++) {
                levels[id] = saved(context, id);
                any |= levels[id] != 0;
            }
            // commit rather than apply puts the mark on disk before the native side starts, so it
            // survives a crash before bootFinished.
            if (any) prefs.edit().putBoolean(BOOT_PENDING, true).commit();
        }
        try {
            // Any Throwable from the native call is swallowed, so a failing native method does not
            // stop start-up.
            nativeSetBoot(levels);
        } catch (Throwable ignored) {

        }
    }

    /** Abertura concluida: remove a marca de abertura pendente. */
    public static void bootFinished(Context context) {
        if (context == null) return;
        SharedPreferences prefs = context
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getBoolean(BOOT_PENDING, false)) {
            prefs.edit().remove(BOOT_PENDING).apply();
        }
    }

    private static native void nativeSetBoot(int[] levels);
}
