/*
 * Supplies the Portuguese, Spanish or English wording for the family backpack panel and editor. A
 * static table, filled once during class initialization and only read afterwards, maps each key to
 * its three variants. label looks up a key and lets HypeLanguage.text choose among the variants
 * for the given context. format runs that chosen text through String.format so that slot numbers
 * and expiry text can be filled in. Neither method needs any setup call first.
 */
package com.zalvator.game.ui;

import android.content.Context;

import com.zalvator.launcher.util.HypeLanguage;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Static-only holder; every lookup goes through label, either directly or through format.
 */
final class HypeLot2FamilyText {
    // Key -> {Portuguese, Spanish, English}
    private static final Map<String, String[]> TEXT = new HashMap<String, String[]>();
    static {
        // Most keys are the Portuguese sentence itself, so callers look text up by its Portuguese
        // wording. Index 0 of every array must be Portuguese, 1 Spanish and 2 English, because
        // label passes them to HypeLanguage.text in that fixed order. Adding a key with the same
        // string as an earlier put replaces the earlier entry.
        TEXT.put("Editar mochila", new String[]{"Editar mochila", "Editar mochila", "Edit backpack"});
        TEXT.put("Aguardando confirmação…", new String[]{"Aguardando confirmação…", "Esperando confirmación…", "Waiting for confirmation…"});
        TEXT.put("Renovando edição…", new String[]{"Renovando edição…", "Renovando edición…", "Renewing editor…"});
        TEXT.put("Posição", new String[]{"Posição", "Posición", "Position"});
        TEXT.put("Rotação", new String[]{"Rotação", "Rotación", "Rotation"});
        TEXT.put("Tamanho", new String[]{"Tamanho", "Tamaño", "Size"});
        TEXT.put("Restaurar padrão", new String[]{"Restaurar padrão", "Restaurar valores", "Restore defaults"});
        TEXT.put("Salvar", new String[]{"Salvar", "Guardar", "Save"});
        TEXT.put("Fechar", new String[]{"Fechar", "Cerrar", "Close"});
        TEXT.put("Cancelar", new String[]{"Cancelar", "Cancelar", "Cancel"});
        TEXT.put("A mochila ainda não está pronta para editar. Abra o painel novamente.", new String[]{"A mochila ainda não está pronta para editar. Abra o painel novamente.", "La mochila aún no está lista para editar. Abre el panel de nuevo.", "The backpack is not ready to edit yet. Open the panel again."});
        TEXT.put("Não foi possível enviar o ajuste. Abra o painel e tente novamente.", new String[]{"Não foi possível enviar o ajuste. Abra o painel e tente novamente.", "No se pudo enviar el ajuste. Abre el panel e inténtalo de nuevo.", "Could not send the adjustment. Open the panel and try again."});
        TEXT.put("Posição da mochila salva.", new String[]{"Posição da mochila salva.", "Posición de la mochila guardada.", "Backpack position saved."});
        TEXT.put("O ajuste não foi confirmado. Confira a posição no painel.", new String[]{"O ajuste não foi confirmado. Confira a posição no painel.", "El ajuste no se confirmó. Comprueba la posición en el panel.", "The adjustment was not confirmed. Check the position in the panel."});
        TEXT.put("Mochila da família", new String[]{"Mochila da família", "Mochila de la familia", "Family backpack"});
        // All three variants are the same here, so the language chosen makes no difference to this
        // label.
        TEXT.put("VIP Org", new String[]{"VIP Org", "VIP Org", "VIP Org"});
        TEXT.put("Sua mochila permanece nos acessórios. Participe de uma família válida com bandeira para vestir.", new String[]{"Sua mochila permanece nos acessórios. Participe de uma família válida com bandeira para vestir.", "Tu mochila sigue en accesorios. Únete a una familia válida con bandera para equiparla.", "Your backpack remains in accessories. Join a valid family with a flag to wear it."});
        TEXT.put("Use a mochila com a estampa da sua família.", new String[]{"Use a mochila com a estampa da sua família.", "Usa la mochila con la bandera de tu familia.", "Wear the backpack with your family flag."});
        TEXT.put("Disponível para membros com VIP Org ativo.", new String[]{"Disponível para membros com VIP Org ativo.", "Disponible para miembros con VIP Org activo.", "Available to members with active VIP Org."});
        TEXT.put("Editar posição e tamanho", new String[]{"Editar posição e tamanho", "Editar posición y tamaño", "Edit position and size"});
        TEXT.put("Retirar mochila", new String[]{"Retirar mochila", "Quitar mochila", "Remove backpack"});
        TEXT.put("Desativar mochila", new String[]{"Desativar mochila", "Desactivar mochila", "Disable backpack"});
        TEXT.put("Escolha um slot livre", new String[]{"Escolha um slot livre", "Elige un espacio libre", "Choose a free slot"});
        TEXT.put("livre", new String[]{"livre", "libre", "free"});
        TEXT.put("ocupado", new String[]{"ocupado", "ocupado", "occupied"});
        TEXT.put("Libere um dos três slots para equipar a mochila.", new String[]{"Libere um dos três slots para equipar a mochila.", "Libera uno de los tres espacios para equipar la mochila.", "Free one of the three slots to equip the backpack."});
        TEXT.put("Recurso temporariamente indisponivel.", new String[]{"Recurso temporariamente indisponivel.", "Función temporalmente no disponible.", "Feature temporarily unavailable."});
        TEXT.put("Verificando compatibilidade do aplicativo.", new String[]{"Verificando compatibilidade do aplicativo.", "Comprobando compatibilidad de la aplicación.", "Checking app compatibility."});
        TEXT.put("Aguarde a confirmacao da preferencia.", new String[]{"Aguarde a confirmacao da preferencia.", "Espera la confirmación de la preferencia.", "Wait for preference confirmation."});
        TEXT.put("Carregando preferencia.", new String[]{"Carregando preferencia.", "Cargando preferencia.", "Loading preference."});
        TEXT.put("Ative o VIP PlayerORG para liberar esta mochila, com a mesma validade do plano.", new String[]{"Ative o VIP PlayerORG para liberar esta mochila, com a mesma validade do plano.", "Activa VIP PlayerORG para obtener esta mochila con la misma vigencia del plan.", "Activate VIP PlayerORG to unlock this backpack with the same plan expiry."});
        TEXT.put("Sua mochila esta disponivel no VIP. Para vestir, entre em uma familia ativa com bandeira.", new String[]{"Sua mochila esta disponivel no VIP. Para vestir, entre em uma familia ativa com bandeira.", "Tu mochila está disponible en VIP. Para usarla, únete a una familia activa con bandera.", "Your backpack is available in VIP. Join an active family with a flag to wear it."});
        TEXT.put("O espaco escolhido esta ocupado. Remova o acessorio ou escolha outro espaco livre.", new String[]{"O espaco escolhido esta ocupado. Remova o acessorio ou escolha outro espaco livre.", "El espacio elegido está ocupado. Quita el accesorio o elige otro espacio libre.", "The selected slot is occupied. Remove the accessory or choose another free slot."});
        TEXT.put("Ajuste salvo invalido; exibindo o encaixe padrao. Salve um novo ajuste.", new String[]{"Ajuste salvo invalido; exibindo o encaixe padrao. Salve um novo ajuste.", "Ajuste guardado no válido; se muestra la posición predeterminada. Guarda un ajuste nuevo.", "Invalid saved adjustment; showing the default fit. Save a new adjustment."});
        TEXT.put("Mochila visual; nao aumenta a capacidade.", new String[]{"Mochila visual; nao aumenta a capacidade.", "Mochila visual; no aumenta la capacidad.", "Visual backpack; does not increase capacity."});
        // The family.* keys are format patterns rather than Portuguese text, and are meant to be
        // used through format. %1$d needs an integer argument and %2$s takes any object's string
        // form. For example, format(context, "family.slot", 2, label(context, "livre")) in English
        // yields "Slot 2 · free".
        TEXT.put("family.preview_slot", new String[]{"Prévia · Slot %1$d", "Vista previa · Espacio %1$d", "Preview · Slot %1$d"});
        TEXT.put("family.expiry", new String[]{"Validade do VIP Org: %1$s", "Vigencia de VIP Org: %1$s", "VIP Org expiry: %1$s"});
        TEXT.put("family.equipped", new String[]{"Equipada no slot %1$d", "Equipada en el espacio %1$d", "Equipped in slot %1$d"});
        TEXT.put("family.slot", new String[]{"Slot %1$d · %2$s", "Espacio %1$d · %2$s", "Slot %1$d · %2$s"});
    }
    /**
     * The private constructor stops instances from being made; the class only exposes static
     * helpers.
     */
    private HypeLot2FamilyText() {}
    /**
     * The label is resolved first and the result is used as the pattern. Locale.ROOT keeps digit
     * formatting the same whatever the device language. An unknown key becomes the pattern itself.
     * If an argument does not match its specifier, for example a String for %1$d, String.format
     * throws instead of returning text.
     */
    static String format(Context context, String key, Object... args) {
        return String.format(Locale.ROOT, label(context, key), args);
    }
    /**
     * Returns display text for a key, or the key itself when the table has no entry for it.
     */
    static String label(Context context, String key) {
        String[] variants = TEXT.get(key);
        // For the Portuguese-keyed entries, the fallback looks the same as the Portuguese text.
        // For a family.* key it would show the raw key instead.
        if (variants == null) return key;
        // Without a context no language can be chosen, so the Portuguese variant is returned.
        if (context == null) return variants[0];
        // The choice among the three variants is left entirely to HypeLanguage.text; this class
        // keeps no language state of its own.
        return HypeLanguage.text(context, variants[0], variants[1], variants[2]);
    }
}
