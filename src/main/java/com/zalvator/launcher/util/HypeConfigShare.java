/*
 * Lets a user share, as a code, only the setting categories they pick, and apply such a code
 * without touching anything else. buildSnapshot exports the full HypeSettingsCodec blob and fills
 * in some values that may not be stored yet. It keeps only the keys whose file and key pair
 * categoryOf maps to a chosen category, and wraps them in a schema 1 envelope. categoriesIn reads
 * that envelope to list which categories a code offers. apply writes the chosen keys over a fresh
 * export and reimports the whole blob. saveRestorePoint keeps one snapshot per account that
 * restoreOriginal reimports, and categoryOf is the single classifier, so a key it maps to null is
 * never exported, listed or applied.
 */
package com.zalvator.launcher.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalvator.game.ui.HypeAdvGfxPortable;
import com.zalvator.game.ui.HypeHudVisibility;
import com.zalvator.game.ui.HypeKeyboardPreference;
import com.zalvator.launcher.auth.HypeGoogleAuth;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Compartilha por código SOMENTE as categorias de configuração que a pessoa
 * escolher (gráficos e desempenho, controles, HUD, áudio, radar, animações).
 * É um recorte sobre o formato do HypeSettingsCodec: lê o blob completo, filtra
 * as chaves pelas categorias escolhidas e aplica apenas essas em cima do
 * estado atual, sem tocar no que não foi escolhido.
 */
public final class HypeConfigShare {

    /** Refere-se a uma categoria por id estável. */
    public static final class Category {
        /**
         * id is the string categoryOf returns and callers put in the category sets; label and
         * description are only display text.
         */
        public final String id, label, description;
        Category(String id, String label, String description) {
            this.id = id; this.label = label; this.description = description;
        }
    }

    public static final Category GRAFICOS = new Category("graficos", "Gráficos e desempenho",
            "Qualidade visual, céu, água, sombras, luzes e suas distâncias, reflexos, FPS, resolução e Shaders avançados (valem ao reiniciar o jogo).");
    public static final Category CONTROLES = new Category("controles", "Controles e mira",
            "Modo de direção, modo e sensibilidade da mira, teclado, inverter visualização e subida automática.");
    public static final Category HUD = new Category("hud", "HUD e indicadores",
            "Posição, tamanho e indicadores visíveis do HUD, botões e widgets.");
    public static final Category AUDIO = new Category("audio", "Áudio e voz",
            "Volume de efeitos e rádio, bate-papo por voz e a música das telas.");
    public static final Category RADAR = new Category("radar", "Radar",
            "Inclinação, zoom, tamanho e se o radar gira com o jogador.");
    public static final Category ANIMACOES = new Category("animacoes", "Animações favoritas",
            "A lista de animações marcadas como favoritas.");

    /**
     * This order fixes the order of the list categoriesIn returns.
     */
    public static final Category[] CATEGORIES = { GRAFICOS, CONTROLES, HUD, AUDIO, RADAR, ANIMACOES };

    /**
     * Preferences file holding two values: "owner", the Google id the snapshot belongs to, and
     * "snapshot", a full exported blob.
     */
    private static final String RESTORE_PREFS = "hype_config_share_restore";

    // Ponto de restauração guardado uma vez por conta: é o "voltar para as
    // configurações originais" do usuário, separado do backup na nuvem — vale
    // mesmo sem rede.
    public static void saveRestorePoint(Context c) {
        String owner = HypeGoogleAuth.readGoogleId(c);
        if (owner == null || owner.isEmpty())
            throw new IllegalStateException("Entre na sua conta antes de usar um codigo.");
        SharedPreferences prefs = c.getSharedPreferences(RESTORE_PREFS, Context.MODE_PRIVATE);
        // Only the first call for an account writes, so repeated calls never overwrite that
        // account's snapshot; a different signed-in account replaces both values.
        if (owner.equals(prefs.getString("owner", ""))
                && prefs.contains("snapshot")) return;
        String snapshot = HypeSettingsCodec.exportBlob(c);
        // commit writes synchronously and returns false on failure, which is turned into an
        // exception so a caller never goes on believing a restore point exists.
        if (!prefs.edit().putString("owner", owner)
                .putString("snapshot", snapshot).commit())
            throw new IllegalStateException("Nao foi possivel guardar suas configuracoes atuais.");
    }

    public static boolean hasRestorePoint(Context c) {
        SharedPreferences prefs = c.getSharedPreferences(RESTORE_PREFS, Context.MODE_PRIVATE);
        String owner = HypeGoogleAuth.readGoogleId(c);
        // A snapshot saved under another account does not count, and with no one signed in this is
        // always false.
        return owner != null && !owner.isEmpty() && owner.equals(prefs.getString("owner", ""))
                && prefs.contains("snapshot");
    }

    public static void restoreOriginal(Context c) {
        if (!hasRestorePoint(c)) throw new IllegalStateException("Nenhuma configuracao anterior salva.");
        String snapshot = c.getSharedPreferences(RESTORE_PREFS, Context.MODE_PRIVATE)
                .getString("snapshot", null);
        // Guards the case where the snapshot value is null even though the key exists.
        if (snapshot == null) throw new IllegalStateException("Configuracao anterior indisponivel.");
        // The explicit flag is true only for the duration of the import and is reset in finally,
        // so it cannot stay set when importBlob throws.
        HypeAdvGfxPortable.setExplicit(true);
        try { HypeSettingsCodec.importBlob(c, snapshot); }
        finally { HypeAdvGfxPortable.setExplicit(false); }
        // The checkpoint is reached only when the import returned normally.
        HypeSettingsSync.checkpoint(c);
    }

    // ── Classificação de chaves por origem ───────────────────────────────────────
    // hype_game_cfg concentra quase tudo: as chaves numéricas ms_<id>/client_<id>
    // são classificadas pelo número e as literais pelo nome. Um id fora das
    // listas não cai em nenhuma categoria e fica fora do código.

    private static final int[] MS_GRAFICOS = { 0, 1, 2, 5, 7, 16 };
    private static final int[] MS_CONTROLES = { 3, 6, 10, 15, 18, 23, 35 };
    private static final int[] MS_AUDIO = { 11, 12 };

    private static final int[] CLIENT_GRAFICOS = {
            0,1,2,3,5,6, 9,11,12, 16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,31,32,33,
            34,35,36,37,38,39,40,41,42,44,45,46,47,48,49,50,51,52,53,54,55 };
    /**
     * Indexed directly by client id: 56 entries cover ids 0 to 55, so every CLIENT_GRAFICOS id has
     * a default, and a graphics id above 55 would make buildSnapshot throw
     * ArrayIndexOutOfBoundsException.
     */
    private static final int[] CLIENT_DEFAULTS = {
            1,1,1,0,1,100,100,50,50,0,69,0,3,0,0,100,0,0,1,1,100,0,0,0,1,45,0,1000,
            0,0,0,0,0, 0,0,0,0,0, 0,0,0,0,0, 2, 0,0,0,0,0, 1,1,0,50,50,50,50 };
    private static final int[] CLIENT_CONTROLES = { 4, 7, 8 };
    private static final int[] CLIENT_AUDIO = { 10, 15, 43 };

    /**
     * Returns the category id for a key in the given preferences file, or null when the key
     * belongs to no category and must never be shared or applied.
     */
    private static String categoryOf(String prefName, String key) {
        // Tested ahead of the switch; inside the hype_game_cfg case this key matches no rule and
        // would end at the final null.
        if ("texq1209".equals(key) && "hype_game_cfg".equals(prefName)) return GRAFICOS.id;
        switch (prefName) {
            case "hype_widget_scale":
            case "hype_hud_pos":
            case "hype_widget_pos":
                return HUD.id;
            case "hype_radar3d":
                return RADAR.id;
            case "hype_animations":
                return ANIMACOES.id;
            case "hype_loading_music":
            case "hype_download_music":
                return AUDIO.id;
            case "hype_config": {
                if ("FPS_LIMIT".equals(key) || "FPS_DISPLAY".equals(key)) return GRAFICOS.id;
                if ("VOICE_CHAT".equals(key)) return AUDIO.id;
                return null;
            }
            case "hype_game_cfg": {
                // Estas duas não entram em nenhuma categoria.
                if ("hid_keyboard".equals(key) || "pc_mouse_auto".equals(key)) return null;
                if (key.startsWith("advp_")) return GRAFICOS.id;
                if ("keyboard_mode".equals(key)
                        || "keybinds_v1".equals(key) || "keybinds_v2".equals(key)
                        || "crosshair_v1".equals(key) || "crosshair_profiles_v1".equals(key))
                    return CONTROLES.id;
                if (key.startsWith("ms_")) {
                    // number yields -1 for a suffix that is not an integer, so "ms_x" matches no
                    // list and gets null.
                    int id = number(key.substring(3));
                    // Lists are checked in the order graphics, controls, audio, so an id placed in
                    // two lists goes to the first one that holds it.
                    if (contains(MS_GRAFICOS, id)) return GRAFICOS.id;
                    if (contains(MS_CONTROLES, id)) return CONTROLES.id;
                    if (contains(MS_AUDIO, id)) return AUDIO.id;
                    return null;
                }
                if (key.startsWith("client_")) {
                    // For example "client_7" gives 7, which is not in CLIENT_GRAFICOS but is in
                    // CLIENT_CONTROLES, so the key is classed as controls.
                    int id = number(key.substring(7));
                    if (contains(CLIENT_GRAFICOS, id)) return GRAFICOS.id;
                    if (contains(CLIENT_CONTROLES, id)) return CONTROLES.id;
                    if (contains(CLIENT_AUDIO, id)) return AUDIO.id;
                    return null;
                }
                if (key.startsWith("voice_")) return AUDIO.id;
                if ("max_fps".equals(key) || "res_scale".equals(key) || "show_fps".equals(key)
                        || "show_debug".equals(key))
                    return GRAFICOS.id;
                if ("radar_rotating".equals(key)) return RADAR.id;
                return null;
            }
            default:
                return null;
        }
    }

    // ── Montagem ─────────────────────────────────────────────────────────────────

    /** Código com somente as categorias escolhidas (envelope do HypeSettingsCodec). */
    public static String buildSnapshot(Context c, Set<String> categoryIds) {
        if (categoryIds == null || categoryIds.isEmpty())
            throw new IllegalArgumentException("Escolha ao menos uma categoria");
        try {
            // The export is an envelope whose "prefs" object maps each preferences file name to
            // its keys, each stored as an object with type "t" ("i" int, "b" boolean here) and
            // value "v".
            JSONObject full = new JSONObject(HypeSettingsCodec.exportBlob(c));
            JSONObject prefs = full.getJSONObject("prefs");
            if (categoryIds.contains(CONTROLES.id)) {
                JSONObject game = prefs.optJSONObject("hype_game_cfg");
                if (game == null) { game = new JSONObject(); prefs.put("hype_game_cfg", game); }
                // keyboard_mode is always rewritten from HypeKeyboardPreference.usesAndroid as 1
                // or 0, so the code carries that preference even when the stored value differs or
                // is absent.
                game.put("keyboard_mode", new JSONObject().put("t", "i")
                        .put("v", HypeKeyboardPreference.usesAndroid(c) ? 1 : 0));
            }
            if (categoryIds.contains(GRAFICOS.id)) {
                JSONObject game = prefs.optJSONObject("hype_game_cfg");
                if (game == null) { game = new JSONObject(); prefs.put("hype_game_cfg", game); }
                SharedPreferences source = c.getSharedPreferences("hype_game_cfg", Context.MODE_PRIVATE);
                // Every graphics client id is written, falling back to CLIENT_DEFAULTS for ids
                // never saved; an unsaved client_5, for example, is shared as 100.
                for (int id : CLIENT_GRAFICOS) {
                    int value = source.getInt("client_" + id, CLIENT_DEFAULTS[id]);
                    // Id 44 is clamped to 0..2, so a stored 7 is sent as 2 and -1 as 0.
                    if (id == 44) value = Math.max(0, Math.min(2, value));
                    game.put("client_" + id,
                            new JSONObject().put("t", "i").put("v", value));
                }
            }
            // Com HUD escolhido, a visibilidade de cada indicador viaja sempre,
            // inclusive os valores padrão que ainda não foram gravados.
            if (categoryIds.contains(HUD.id)) {
                JSONObject hudPositions = prefs.optJSONObject("hype_hud_pos");
                if (hudPositions == null) {
                    hudPositions = new JSONObject();
                    prefs.put("hype_hud_pos", hudPositions);
                }
                SharedPreferences source = c.getSharedPreferences(
                        "hype_hud_pos", Context.MODE_PRIVATE);
                // Unsaved indicators default to visible (true), matching the comment above.
                for (String key : HypeHudVisibility.KEYS) {
                    hudPositions.put("visible_" + key, new JSONObject()
                            .put("t", "b")
                            .put("v", source.getBoolean("visible_" + key, true)));
                }
            }

            // The forced entries above still pass through this filter, so only keys categoryOf
            // assigns to a chosen category survive.
            JSONObject only = new JSONObject();
            Iterator<String> files = prefs.keys();
            while (files.hasNext()) {
                String file = files.next();
                JSONObject fromFile = prefs.getJSONObject(file), kept = new JSONObject();
                Iterator<String> keys = fromFile.keys();
                while (keys.hasNext()) {
                    String k = keys.next();
                    String cat = categoryOf(file, k);
                    if (cat != null && categoryIds.contains(cat)) kept.put(k, fromFile.get(k));
                }
                // Files left with no kept keys are dropped from the code entirely.
                if (kept.length() > 0) only.put(file, kept);
            }
            // Throws when the chosen categories match no key, so an empty code is never produced.
            if (only.length() == 0) throw new IllegalArgumentException("Nada para compartilhar nessas categorias");
            JSONObject env = new JSONObject();
            env.put("schema", 1);
            env.put("prefs", only);
            return env.toString();
        } catch (JSONException e) {
            // Any parse or structure error in the local export surfaces as
            // IllegalArgumentException, the same type as the other failures here.
            throw new IllegalArgumentException("Configurações locais ilegíveis", e);
        }
    }

    /** Categorias presentes num código recebido (para montar a lista de escolha). */
    public static List<Category> categoriesIn(String code) {
        // The set only removes duplicate categories; the returned order comes from CATEGORIES.
        Set<String> found = new LinkedHashSet<>();
        try {
            JSONObject prefs = new JSONObject(code).getJSONObject("prefs");
            Iterator<String> files = prefs.keys();
            while (files.hasNext()) {
                String file = files.next();
                JSONObject fromFile = prefs.getJSONObject(file);
                Iterator<String> keys = fromFile.keys();
                while (keys.hasNext()) {
                    // Unlike apply, no check against HypeSettingsCodec.PREF_FILES happens here; a
                    // key is listed whenever categoryOf classifies it.
                    String cat = categoryOf(file, keys.next());
                    if (cat != null) found.add(cat);
                }
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("Código inválido", e);
        }
        List<Category> out = new ArrayList<>();
        for (Category cat : CATEGORIES) if (found.contains(cat.id)) out.add(cat);
        return out;
    }

    /** Aplica somente as categorias escolhidas do código, preservando o resto. */
    public static int apply(Context c, String code, Set<String> categoryIds) {
        if (categoryIds == null || categoryIds.isEmpty())
            throw new IllegalArgumentException("Escolha ao menos uma categoria");
        try {
            // Incoming keys are merged onto a full current export, so when the whole blob is
            // reimported every key outside the chosen categories keeps its present value.
            JSONObject currentEnv = new JSONObject(HypeSettingsCodec.exportBlob(c));
            JSONObject current = currentEnv.getJSONObject("prefs");
            JSONObject incoming = new JSONObject(code).getJSONObject("prefs");

            int applied = 0;
            Iterator<String> files = incoming.keys();
            while (files.hasNext()) {
                String file = files.next();
                // Arquivo desconhecido pelo codec é ignorado.
                if (!contains(HypeSettingsCodec.PREF_FILES, file)) continue;
                JSONObject wantedFrom = incoming.getJSONObject(file);
                JSONObject target = current.optJSONObject(file);
                if (target == null) { target = new JSONObject(); current.put(file, target); }
                Iterator<String> keys = wantedFrom.keys();
                while (keys.hasNext()) {
                    String k = keys.next();
                    String cat = categoryOf(file, k);
                    if (cat != null && categoryIds.contains(cat)) {
                        // The whole entry object replaces the current one; an entry that is not a
                        // JSON object throws and ends as "Código inválido". applied counts every
                        // key written, even one equal to the current value.
                        target.put(k, wantedFrom.getJSONObject(k));
                        applied++;
                    }
                }
            }
            // With no matching key nothing is imported and no checkpoint is taken.
            if (applied == 0) return 0;
            if (!categoryIds.contains(GRAFICOS.id)) {
                // Sem a categoria de gráficos, os Shaders avançados (advp_*) não são reimportados.
                JSONObject game = current.optJSONObject("hype_game_cfg");
                if (game != null) {
                    // Matching keys are gathered first and removed afterwards, so the key iterator
                    // is never advanced while the object is being changed.
                    List<String> advanced = new ArrayList<>();
                    Iterator<String> keys = game.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        if (key.startsWith("advp_")) advanced.add(key);
                    }
                    for (String key : advanced) game.remove(key);
                }
            }

            // Same guarded import as restoreOriginal: the flag is true only during importBlob and
            // reset even on failure.
            HypeAdvGfxPortable.setExplicit(true);
            try { HypeSettingsCodec.importBlob(c, currentEnv.toString()); }
            finally { HypeAdvGfxPortable.setExplicit(false); }
            HypeSettingsSync.checkpoint(c);
            return applied;
        } catch (JSONException e) {
            throw new IllegalArgumentException("Código inválido", e);
        }
    }

    private static boolean contains(int[] a, int v) { for (int e : a) if (e == v) return true; return false; }
    private static boolean contains(String[] a, String v) { return Arrays.asList(a).contains(v); }
    /**
     * Trims before parsing and maps anything unparsable to -1, an id absent from every list; " 12"
     * gives 12, "12a" gives -1.
     */
    private static int number(String s) { try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return -1; } }

    /** Normaliza o que a pessoa digitou: maiúsculas e sem separadores. */
    public static String cleanCode(String raw) {
        // Null input becomes an empty string rather than throwing.
        if (raw == null) return "";
        StringBuilder out = new StringBuilder();
        // Locale.US keeps uppercasing independent of the device language, and only letters and
        // digits survive, so " ab-12 cd " becomes "AB12CD".
        for (char c : raw.trim().toUpperCase(Locale.US).toCharArray())
            if (Character.isLetterOrDigit(c)) out.append(c);
        return out.toString();
    }

    private HypeConfigShare() {}
}
