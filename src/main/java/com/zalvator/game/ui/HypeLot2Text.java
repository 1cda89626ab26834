/*
 * Holds a fixed table of user-facing strings, each stored in Portuguese, Spanish and English under
 * a dotted key, and built once when the class loads. text() looks up a key and passes the three
 * variants to HypeLanguage.text, which picks one for the context. format() then fills positional
 * placeholders in the chosen string. An unknown key comes back as the key itself, and a null
 * context always yields the Portuguese variant.
 */
package com.zalvator.game.ui;

import android.content.Context;

import com.zalvator.launcher.util.HypeLanguage;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** Localized HYPE radio, notification, animation, XP and map text. */
public final class HypeLot2Text {
    /**
     * Each value holds exactly three entries: index 0 is Portuguese, 1 is Spanish and 2 is
     * English. Only the static block writes to this map, so after class initialization it is only
     * read.
     */
    private static final Map<String, String[]> TEXT = new HashMap<>();

    static {
        // Every row call is a HashMap.put, so a key written twice keeps only its last row, with no
        // error.
        row("radio.tune_failed", "Não foi possível sintonizar essa frequência.",
                "No se pudo sintonizar esa frecuencia.",
                "Could not tune to that frequency.");
        row("radio.full", "Você já tem 3 frequências salvas. Edite ou remova uma delas.",
                "Ya tienes 3 frecuencias guardadas. Edita o elimina una.",
                "You already have 3 saved frequencies. Edit or remove one.");
        // The %1$d placeholders here and in similar rows need an integer argument. Passing a
        // String or other non-integer through format() throws IllegalFormatConversionException.
        row("radio.favorite_input", "Favorito %1$d (1 a 5000)",
                "Favorito %1$d (1 a 5000)", "Preset %1$d (1 to 5000)");
        row("radio.invalid", "Informe uma frequência de 1 a 5000.",
                "Introduce una frecuencia de 1 a 5000.", "Enter a frequency from 1 to 5000.");
        row("radio.duplicate", "Essa frequência já está salva.",
                "Esa frecuencia ya está guardada.", "That frequency is already saved.");
        row("radio.timeout", "Sem confirmação. Tente novamente.",
                "Sin confirmación. Inténtalo de nuevo.", "No confirmation. Try again.");
        row("radio.title", "RÁDIO", "RADIO", "RADIO");
        row("radio.close", "Fechar rádio", "Cerrar radio", "Close radio");
        row("radio.placeholder", "Frequência da rádio…", "Frecuencia de radio…", "Radio frequency…");
        row("radio.frequency", "Frequência da rádio", "Frecuencia de radio", "Radio frequency");
        row("radio.input", "Frequência (1 a 5000)", "Frecuencia (1 a 5000)", "Frequency (1 to 5000)");
        row("radio.connect", "Conectar frequência", "Conectar frecuencia", "Connect frequency");
        row("radio.presets", "FREQUÊNCIAS FAVORITAS · 3 ESPAÇOS",
                "FRECUENCIAS FAVORITAS · 3 ESPACIOS", "SAVED FREQUENCIES · 3 SLOTS");
        // Takes the slot number, the frequency and a suffix string. For example, format(ctx,
        // "radio.preset_title", 2, 1200, " · active") gives "2. Radio 1200 · active". An empty
        // suffix leaves only "2. Radio 1200".
        row("radio.preset_title", "%1$d. Rádio %2$d%3$s", "%1$d. Radio %2$d%3$s", "%1$d. Radio %2$d%3$s");
        // Starts with its own separator so it can be dropped straight into the %3$s of
        // radio.preset_title or radio.fixed_title.
        row("radio.active_suffix", " · ativa", " · activa", " · active");
        row("radio.preset_empty", "%1$d. Adicionar frequência", "%1$d. Añadir frecuencia",
                "%1$d. Add frequency");
        row("radio.edit_preset", "Editar favorito %1$d", "Editar favorito %1$d", "Edit preset %1$d");
        row("radio.use_preset", "Usar favorito %1$d: %2$d", "Usar favorito %1$d: %2$d",
                "Use preset %1$d: %2$d");
        row("radio.remove_preset", "Remover favorito %1$d", "Eliminar favorito %1$d",
                "Remove preset %1$d");
        row("radio.active", "FREQUÊNCIA ATIVA", "FRECUENCIA ACTIVA", "ACTIVE FREQUENCY");
        row("radio.station", "Rádio %1$d", "Radio %1$d", "Radio %1$d");
        row("radio.favorite_station", "Favoritar frequência %1$d", "Guardar frecuencia %1$d",
                "Save frequency %1$d");
        row("radio.disconnect", "Desconectar rádio", "Desconectar radio", "Disconnect radio");
        row("radio.transmit", "Frequência de transmissão", "Frecuencia de transmisión",
                "Transmit frequency");
        row("radio.disconnected", "Nenhuma rádio conectada", "Ninguna radio conectada",
                "No radio connected");
        row("radio.start", "Insira uma frequência acima para começar",
                "Introduce una frecuencia arriba para empezar",
                "Enter a frequency above to start");
        row("radio.volume.title", "VOLUME DA VOZ", "VOLUMEN DE VOZ", "VOICE VOLUME");
        row("radio.volume", "Volume da voz", "Volumen de voz", "Voice volume");
        row("radio.fixed", "CANAIS FIXOS", "CANALES FIJOS", "FIXED CHANNELS");
        // The arguments are a channel name, a number and a suffix, in the same pattern as
        // radio.preset_title.
        row("radio.fixed_title", "%1$s · %2$d%3$s", "%1$s · %2$d%3$s", "%1$s · %2$d%3$s");
        row("radio.use_fixed", "Conectar %1$s (%2$d)", "Conectar %1$s (%2$d)",
                "Connect %1$s (%2$d)");
        row("notify.updated", "Atualizado", "Actualizado", "Updated");
        row("notify.received", "Recebeu", "Recibido", "Received");
        row("notify.removed", "Removido", "Eliminado", "Removed");
        row("notify.summary", "Outras alterações", "Otros cambios", "Other changes");
        row("notify.summary_accessibility", "Outras alterações no inventário",
                "Otros cambios en el inventario", "Other inventory changes");
        row("notify.added_accessibility", "Item adicionado: %1$s",
                "Objeto añadido: %1$s", "Item added: %1$s");
        row("notify.removed_accessibility", "Item removido: %1$s",
                "Objeto eliminado: %1$s", "Item removed: %1$s");
        row("anim.stop", "Parar animação", "Detener animación", "Stop animation");
        row("anim.stop.hide", "Esconder botão de parar animação",
                "Ocultar botón de detener animación", "Hide stop animation button");
        row("anim.stop.show", "Mostrar botão de parar animação",
                "Mostrar botón de detener animación", "Show stop animation button");
        row("xp.scope.account", "CONTA", "CUENTA", "ACCOUNT");
        row("xp.scope.job", "EMPREGO", "EMPLEO", "JOB");
        row("xp.scope.family", "FAMÍLIA", "FAMILIA", "FAMILY");
        row("xp.reached", "NÍVEL %1$d ALCANÇADO · %2$s",
                "NIVEL %1$d ALCANZADO · %2$s", "LEVEL %1$d REACHED · %2$s");
        row("xp.level", "%1$s · NÍVEL %2$d", "%1$s · NIVEL %2$d", "%1$s · LEVEL %2$d");
        // The arguments are two strings and then the level as an integer. Callers must keep that
        // order, because the placeholders are positional.
        row("xp.entity_level", "%1$s · %2$s · NÍVEL %3$d", "%1$s · %2$s · NIVEL %3$d",
                "%1$s · %2$s · LEVEL %3$d");
        row("xp.maximum", "Nível máximo", "Nivel máximo", "Maximum level");
        row("map.teleport.on", "Teleporte Ativado!", "¡Teletransporte activado!", "Teleport enabled!");
        row("map.teleport.off", "Teleporte Desligado!", "¡Teletransporte desactivado!", "Teleport disabled!");
        row("map.finish_route", "Termine sua rota atual antes de marcar outro local.",
                "Termina tu ruta actual antes de marcar otro lugar.",
                "Finish your current route before marking another location.");
        row("map.mark_place", "Marcar %1$s no mapa?", "¿Marcar %1$s en el mapa?",
                "Mark %1$s on the map?");
        row("map.teleport.confirm", "Teleportar para o destino marcado?", "¿Teletransportarte al destino marcado?",
                "Teleport to the marked destination?");
        row("common.yes", "SIM", "SÍ", "YES");
        row("common.no", "NÃO", "NO", "NO");
        row("map.player", "Você (jogador)", "Tú (jugador)", "You (player)");
        row("map.clear", "Limpar marcação", "Borrar marcador", "Clear marker");
        row("map.close", "Fechar mapa", "Cerrar mapa", "Close map");
    }

    /**
     * The parameter order fixes the array index of each language, and text() depends on that
     * index.
     */
    private static void row(String key, String portuguese, String spanish, String english) {
        TEXT.put(key, new String[]{portuguese, spanish, english});
    }

    /**
     * Returns the chosen translation without formatting it, so any %-placeholders in the row stay
     * as literal text.
     */
    public static String text(Context context, String key) {
        String[] values = TEXT.get(key);
        // A missing key falls back to the key string itself, so the UI shows the raw key instead
        // of null.
        if (values == null) return key;
        // Without a context no language can be chosen, so the Portuguese entry is used.
        if (context == null) return values[0];
        return HypeLanguage.text(context, values[0], values[1], values[2]);
    }
    /**
     * Locale.ROOT keeps %d output free of locale-specific digits or grouping, whatever the device
     * language is. Fewer args than placeholders throws MissingFormatArgumentException. An unknown
     * key is used as the format string itself, and it would also throw if it happened to contain a
     * '%'.
     */
    public static String format(Context context, String key, Object... args) {
        return String.format(Locale.ROOT, text(context, key), args);
    }

    /**
     * The class offers only static access and cannot be instantiated.
     */
    private HypeLot2Text() {}
}
