/*
 * Carries the advanced-shader values in and out as a map from 'advp_N' keys to levels. Incoming
 * values that differ from the saved ones are staged in a private preferences file until the player
 * decides. receive clamps the differences and encodes them as sorted 'id=value' pairs under
 * 'values'; pending decodes them and re-checks them against HypeAdvancedShaders to build Change
 * objects; accept or decline clear the stage. A declined encoding is remembered, so the same offer
 * is not staged again unless setExplicit(true) is in effect.
 */
package com.zalvator.game.ui;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Valores dos shaders avancados levados ida-e-volta como mapa
 * 'advp_N' -> valor. O que chega e difere do salvo fica pendente
 * ate a escolha "Gravar" / "Manter as minhas". "Gravar" SO grava a
 * preferencia - a configuracao efetiva vale depois de REINICIAR o jogo.
 */
public final class HypeAdvGfxPortable {
    /** Prefixo das chaves do mapa. */
    public static final String PREFIX = "advp_";
    private static final String OFFER = "hype_advgfx_offer";

    private HypeAdvGfxPortable() {}

    /** IDs de linhas NEW/OTHER entre 1 e 69 com mais de um valor
     * (maxFor > 0). Exclui as secoes e as linhas EXISTING. */
    public static List<Integer> portableIds() {
        List<Integer> ids = new ArrayList<>();
        for (Object[] row : HypeAdvancedShaders.ROWS) {
            int kind = (Integer) row[0];
            if (kind != HypeAdvancedShaders.NEW
                    && kind != HypeAdvancedShaders.OTHER) continue;
            int id = (Integer) row[1];
            // Only ids 1 to 69 whose row has at least two labels are kept, and the contains check
            // keeps each id once even if two rows share it.
            if (id > 0 && id < 70
                    && HypeAdvancedShaders.maxFor(id) > 0
                    && !ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** id a partir de chave 'advp_N'; -1 se nao bate. */
    public static int idOf(String key) {
        if (key == null || !key.startsWith(PREFIX)) return -1;
        try {
            int id = Integer.parseInt(
                    key.substring(PREFIX.length()));
            // Forms that parse but are not canonical are rejected: 'advp_07' parses to 7, but
            // 'advp_7' differs from the key, so it yields -1. 'advp_0' and 'advp_70' fall outside
            // 1 to 69.
            return id > 0 && id < 70
                    && key.equals(PREFIX + id) ? id : -1;
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /** Valor salvo de cada id portavel, com chave 'advp_N'. */
    public static Map<String, Integer> exportValues(
            Context context) {
        TreeMap<String, Integer> out =
                new TreeMap<>();
        for (int id : portableIds()) {
            out.put(PREFIX + id,
                    HypeAdvancedShaders.saved(context, id));
        }
        return out;
    }

    /**
     * Static mode shared by every later receive call until it is set back. While true, a
     * previously declined offer is staged anyway and the source is recorded as 'codigo'.
     */
    private static boolean explicit;

    /** Origem explicita: ignora a recusa anterior e marca a fonte como "codigo". */
    public static void setExplicit(boolean value) {
        explicit = value;
    }

    /** Guarda como pendentes os valores que diferem dos salvos e devolve
     * quantos sao. Sem diferencas, limpa a pendencia; a mesma oferta ja
     * recusada so volta por origem explicita. */
    public static int receive(Context context,
            Map<String, Integer> values) {
        if (context == null || values == null || values.isEmpty()) return 0;
        SharedPreferences prefs = context.getSharedPreferences(
                OFFER, Context.MODE_PRIVATE);
        TreeMap<Integer, Integer> parsed =
                new TreeMap<>();
        for (Map.Entry<String, Integer> entry : values.entrySet()) {
            int id = idOf(entry.getKey());
            if (id < 0 || entry.getValue() == null) continue;
            int max = HypeAdvancedShaders.maxFor(id);
            if (max <= 0) continue;
            // Out-of-range levels are clamped rather than dropped. For id 2, whose row has three
            // labels, an incoming 5 becomes 2 and -1 becomes 0.
            int value = Math.max(0, Math.min(max, entry.getValue()));
            // Only differences from the current saved level are kept, so a map that matches
            // everything stages nothing.
            if (value != HypeAdvancedShaders.saved(context, id)) {
                parsed.put(id, value);
            }
        }
        if (parsed.isEmpty()) {
            // With no differences, any older stage is cleared, but the 'declined' memory stays.
            prefs.edit().remove("values").remove("source").apply();
            return 0;
        }
        // The TreeMap iterates by ascending id, so the same set of changes always encodes to the
        // same string; {6:1, 2:2} gives '2=2,6=1'. The comparison with 'declined' depends on this.
        StringBuilder encoded = new StringBuilder();
        for (Map.Entry<Integer, Integer> entry : parsed.entrySet()) {
            if (encoded.length() != 0) encoded.append(',');
            encoded.append(entry.getKey()).append('=')
                    .append(entry.getValue());
        }
        if (!explicit && encoded.toString().equals(
                prefs.getString("declined", ""))) {
            return 0;
        }
        // commit writes synchronously, so a pending call made right after sees the new stage.
        prefs.edit()
                .putString("values", encoded.toString())
                .putString("source", explicit ? "codigo" : "backup")
                .commit();
        return parsed.size();
    }

    /** Diferencas ainda pendentes em relacao aos valores salvos. */
    public static List<Change> pending(Context context) {
        List<Change> out = new ArrayList<>();
        if (context == null) return out;
        String encoded = context.getSharedPreferences(OFFER,
                Context.MODE_PRIVATE).getString("values", "");
        if (encoded == null || encoded.isEmpty()) return out;
        // Each pair is parsed, clamped and compared with the saved level again. A stored pair that
        // is malformed, has no row, or already matches is skipped rather than shown.
        for (String item : encoded.split(",")) {
            int separator = item.indexOf('=');
            if (separator <= 0) continue;
            int id;
            int target;
            try {
                id = Integer.parseInt(item.substring(0, separator));
                target = Integer.parseInt(item.substring(separator + 1));
            } catch (NumberFormatException ignored) { continue; }
            int max = HypeAdvancedShaders.maxFor(id);
            if (max <= 0) continue;
            target = Math.max(0, Math.min(max, target));
            int current = HypeAdvancedShaders.saved(context, id);
            if (current == target) continue;
            Object[] row = rowOf(id);
            if (row == null) continue;
            // saved clamps to maxFor, and maxFor reads the same row that rowOf finds, so current
            // and target are always valid indexes into these labels.
            String[] labels = (String[]) row[3];
            out.add(new Change(id, current, target, (String) row[2],
                    labels[current], labels[target]));
        }
        return out;
    }

    public static boolean hasPending(Context context) {
        return !pending(context).isEmpty();
    }

    /** A pendencia, se houver, veio do backup. */
    public static boolean fromBackup(Context context) {
        // Reads only the 'source' marker written by receive; accept and decline both remove it.
        return context != null
                && "backup".equals(
                context.getSharedPreferences(OFFER, Context.MODE_PRIVATE)
                        .getString("source", ""));
    }

    /** "Gravar": grava as diferencas pendentes e limpa a oferta. O efeito
     * so aparece depois de reabrir o jogo. */
    public static int accept(Context context) {
        int changed = 0;
        for (Change change : pending(context)) {
            // save returns true only when the stored level really changed, so the returned count
            // excludes entries that already matched.
            if (HypeAdvancedShaders.save(context, change.id, change.to)) {
                changed++;
            }
        }
        // Clearing 'declined' as well means a later receive of the same values can be staged
        // again.
        if (context != null) {
            context.getSharedPreferences(OFFER, Context.MODE_PRIVATE)
                    .edit().remove("values").remove("source")
                    .remove("declined").commit();
        }
        return changed;
    }

    /** "Manter as minhas": descarta, sem tocar em nenhum shader. */
    public static void decline(Context context) {
        if (context == null) return;
        SharedPreferences prefs = context.getSharedPreferences(
                OFFER, Context.MODE_PRIVATE);
        // The staged encoding becomes the declined marker, which receive compares verbatim against
        // later offers.
        String current = prefs.getString("values", "");
        prefs.edit()
                .putString("declined", current != null ? current : "")
                .remove("values").remove("source").commit();
    }

    /**
     * Matches only NEW and OTHER rows, the same kinds portableIds accepts, so an id that also has
     * an EXISTING row, such as 18, takes its labels from the NEW row.
     */
    private static Object[] rowOf(int id) {
        for (Object[] row : HypeAdvancedShaders.ROWS) {
            int kind = (Integer) row[0];
            if ((kind == HypeAdvancedShaders.NEW
                    || kind == HypeAdvancedShaders.OTHER)
                    && (Integer) row[1] == id) return row;
        }
        return null;
    }

    /** Diferenca pendente resolvida contra a linha atual da tabela. */
    public static final class Change {
        public final int id;
        public final int from;
        public final int to;
        public final String label;
        public final String fromText;
        public final String toText;

        Change(int id, int from, int to, String label, String fromText,
                String toText) {
            this.id = id;
            this.from = from;
            this.to = to;
            this.label = label;
            this.fromText = fromText;
            this.toText = toText;
        }

        /** Verdadeiro quando liga algo que estava desligado. */
        public boolean turnsOn() {
            return from == 0 && to > 0;
        }
    }
}
