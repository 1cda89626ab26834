/*
 * Holds the inventory, crafting and weapon-panel texts in a static table. Each key is either the
 * Portuguese wording or a dotted id, and each maps to Portuguese, Spanish and English variants.
 * The table is filled once when the class loads and is only read after that. label turns a key
 * into one variant through HypeLanguage.text, or falls back to the key itself or to the Portuguese
 * text. format runs String.format with Locale.ROOT over whatever label returned, so texts with
 * placeholders go through format and plain texts go through label.
 */
package com.zalvator.game.ui;

import android.content.Context;

import com.zalvator.launcher.util.HypeLanguage;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Holds only static members; package-private and final, so only classes in com.zalvator.game.ui use it
 * and nothing can extend it.
 */
final class HypeLot2InventoryText {
    /**
     * Keys are case- and accent-sensitive: "Mochila" and "MOCHILA", or "Conservação" and
     * "conservação", are separate entries. A caller's key must match character for character, or
     * label falls back to returning the key. Each value array is ordered Portuguese, Spanish,
     * English and needs at least three elements, because label reads indexes 0 to 2. The map is
     * mutable but is only written in the static initializer below.
     */
    private static final Map<String, String[]> TEXT = new HashMap<String, String[]>();
    static {
        // Entries are added with put, so a key repeated later in this block would silently replace
        // the earlier array. Most lines hold two puts, so check both halves when searching for a
        // key. Plain keys are the Portuguese wording itself, which is why label's fallback for an
        // unknown key still shows Portuguese.
        TEXT.put("ARMAZENAMENTO", new String[]{"ARMAZENAMENTO","ALMACENAMIENTO","STORAGE"}); TEXT.put("Jogador", new String[]{"Jogador","Jugador","Player"});
        TEXT.put("Mochila", new String[]{"Mochila","Mochila","Backpack"}); TEXT.put("MOCHILA", new String[]{"MOCHILA","MOCHILA","BACKPACK"});
        TEXT.put("PERSONAGEM", new String[]{"PERSONAGEM","PERSONAJE","CHARACTER"}); TEXT.put("ATALHOS", new String[]{"ATALHOS","ACCESOS RÁPIDOS","QUICK SLOTS"});
        TEXT.put("Quantidade", new String[]{"Quantidade","Cantidad","Quantity"}); TEXT.put("Usar", new String[]{"Usar","Usar","Use"});
        TEXT.put("Enviar", new String[]{"Enviar","Enviar","Send"}); TEXT.put("Dropar", new String[]{"Dropar","Soltar","Drop"});
        TEXT.put("Dividir", new String[]{"Dividir","Dividir","Split"}); TEXT.put("Pegar", new String[]{"Pegar","Recoger","Take"});
        TEXT.put("Info", new String[]{"Info","Info","Info"}); TEXT.put("Mostrar arma", new String[]{"Mostrar arma","Mostrar arma","Show weapon"});
        TEXT.put("Vender", new String[]{"Vender","Vender","Sell"}); TEXT.put("Desarmar", new String[]{"Desarmar","Desequipar","Unequip"});
        TEXT.put("Trocar skin", new String[]{"Trocar skin","Cambiar skin","Change skin"}); TEXT.put("Guardar", new String[]{"Guardar","Guardar","Store"});
        TEXT.put("Apreender", new String[]{"Apreender","Incautar","Seize"}); TEXT.put("CHÃO", new String[]{"CHÃO","SUELO","GROUND"});
        TEXT.put("Itens a até 3 metros", new String[]{"Itens a até 3 metros","Objetos a hasta 3 metros","Items within 3 meters"});
        TEXT.put("Slot indisponível", new String[]{"Slot indisponível","Espacio no disponible","Slot unavailable"});
        TEXT.put("USANDO", new String[]{"USANDO","EN USO","EQUIPPED"}); TEXT.put("Slot extra vencido: retire o item para um slot liberado", new String[]{"Slot extra vencido: retire o item para um slot liberado","Espacio extra caducado: mueve el objeto a un espacio disponible","Extra slot expired: move the item to an available slot"});
        TEXT.put("Comida", new String[]{"Comida","Comida","Food"}); TEXT.put("Bebida", new String[]{"Bebida","Bebida","Drink"});
        TEXT.put("Consumivel", new String[]{"Consumivel","Consumible","Consumable"}); TEXT.put("Outros", new String[]{"Outros","Otros","Other"});
        TEXT.put("Conservação", new String[]{"Conservação","Conservación","Condition"}); TEXT.put("Durabilidade", new String[]{"Durabilidade","Durabilidad","Durability"});
        TEXT.put("Mostrar para alguém próximo", new String[]{"Mostrar para alguém próximo","Mostrar a alguien cercano","Show to someone nearby"});
        TEXT.put("Escolha um jogador a até 3 m:", new String[]{"Escolha um jogador a até 3 m:","Elige a un jugador a hasta 3 m:","Choose a player within 3 m:"});
        TEXT.put("Nenhum jogador próximo. Feche e abra a mochila para atualizar.", new String[]{"Nenhum jogador próximo. Feche e abra a mochila para atualizar.","No hay jugadores cerca. Cierra y abre la mochila para actualizar.","No players nearby. Close and reopen the backpack to refresh."});
        TEXT.put("Confirmar envio", new String[]{"Confirmar envio","Confirmar envío","Confirm transfer"}); TEXT.put("Enviar oferta", new String[]{"Enviar oferta","Enviar oferta","Send offer"});
        TEXT.put("Cancelar", new String[]{"Cancelar","Cancelar","Cancel"}); TEXT.put("Para fechar", new String[]{"Para fechar","Para cerrar","To close"});
        TEXT.put("SAIR", new String[]{"SAIR","SALIR","EXIT"}); TEXT.put("Fechar inventário", new String[]{"Fechar inventário","Cerrar inventario","Close inventory"});
        // Here the key differs from its Portuguese value: passing "Craft" yields "Fabricação" in
        // Portuguese and "Crafting" in English, not the key text. "CRAFT" is the upper-case twin,
        // and "Fabricar" on the next line is the entry whose English text is "Craft".
        TEXT.put("Craft", new String[]{"Fabricação","Fabricación","Crafting"}); TEXT.put("CRAFT", new String[]{"FABRICAÇÃO","FABRICACIÓN","CRAFTING"});
        TEXT.put("BANCADA", new String[]{"BANCADA","BANCO DE TRABAJO","WORKBENCH"}); TEXT.put("Fabricar", new String[]{"Fabricar","Fabricar","Craft"});
        // These two keys are spelled without accents while their Portuguese values carry them. The
        // lookup string must therefore stay accent-free even though the displayed text has "só",
        // "fabricação" and "disponível".
        TEXT.put("Os itens so saem da mochila quando a fabricacao termina.", new String[]{"Os itens só saem da mochila quando a fabricação termina.","Los objetos solo salen de la mochila cuando termina la fabricación.","Items only leave the backpack when crafting finishes."});
        TEXT.put("Nenhuma receita disponivel no momento.", new String[]{"Nenhuma receita disponível no momento.","No hay recetas disponibles en este momento.","No recipes available right now."});
        TEXT.put("Descartar", new String[]{"Descartar","Descartar","Discard"}); TEXT.put("Lixeira", new String[]{"Lixeira","Papelera","Trash bin"});
        TEXT.put("Dinheiro", new String[]{"Dinheiro","Dinero","Money"}); TEXT.put("Feminino", new String[]{"Feminino","Femenino","Female"});
        TEXT.put("Masculino", new String[]{"Masculino","Masculino","Male"}); TEXT.put("Silhueta feminina", new String[]{"Silhueta feminina","Silueta femenina","Female silhouette"});
        TEXT.put("Silhueta masculina", new String[]{"Silhueta masculina","Silueta masculina","Male silhouette"});
        // Dotted ids mark templates with positional specifiers such as %1$d and %2$d, and they are
        // read through format. Example: format(ctx, "inventory.vip_extra", 24, 10) with English
        // chosen yields "VIP · +24 slots and +10 kg unlocked". The PlayerORG key beside it is
        // plain text with no specifier.
        TEXT.put("inventory.vip_extra", new String[]{"VIP · +%1$d slots e +%2$d kg liberados","VIP · +%1$d espacios y +%2$d kg disponibles","VIP · +%1$d slots and +%2$d kg unlocked"}); TEXT.put("PlayerORG / Supreme: +24 slots cada", new String[]{"PlayerORG / Supreme: +24 slots cada","PlayerORG / Supreme: +24 espacios cada uno","PlayerORG / Supreme: +24 slots each"});
        TEXT.put("inventory.acc", new String[]{"Acessório %1$d: %2$s","Accesorio %1$d: %2$s","Accessory %1$d: %2$s"}); TEXT.put("inventory.acc_empty", new String[]{"Acessório %1$d vazio","Accesorio %1$d vacío","Accessory %1$d empty"});
        TEXT.put("inventory.hotbar", new String[]{"Atalho %1$d","Acceso rápido %1$d","Quick slot %1$d"}); TEXT.put("inventory.item_amount", new String[]{"%1$s, %2$d unidades","%1$s, %2$d unidades","%1$s, %2$d units"});
        // The doubled %% prints one literal percent sign under String.format. Args ("Rifle",
        // "condition", 80) give "Rifle, condition 80%" in English. Read through label alone, the
        // %% and the specifiers would appear verbatim.
        TEXT.put("inventory.item_condition", new String[]{"%1$s, %2$s %3$d%%","%1$s, %2$s %3$d%%","%1$s, %2$s %3$d%%"}); TEXT.put("conservação", new String[]{"conservação","conservación","condition"});
        TEXT.put("validade", new String[]{"validade","caducidad","expiry"}); TEXT.put("inventory.extra_expired", new String[]{"%1$s. Slot extra vencido: retire o item para um slot liberado","%1$s. Espacio extra caducado: mueve el objeto a un espacio disponible","%1$s. Extra slot expired: move the item to an available slot"});
        // The info, effect, gender, condition and expiry templates embed or lead with \n or \n\n,
        // so each one starts a new line when concatenated after the previous text. In
        // inventory.info, the weight %2$s takes an already formatted string, while %3$d needs an
        // integral argument.
        TEXT.put("inventory.info", new String[]{"Categoria: %1$s\nPeso por unidade: %2$s kg\nQuantidade: %3$d","Categoría: %1$s\nPeso por unidad: %2$s kg\nCantidad: %3$d","Category: %1$s\nWeight per unit: %2$s kg\nQuantity: %3$d"}); TEXT.put("inventory.effect", new String[]{"\n\nEfeito: %1$s","\n\nEfecto: %1$s","\n\nEffect: %1$s"});
        TEXT.put("inventory.gender", new String[]{"\nSexo da roupa: %1$s","\nSexo de la ropa: %1$s","\nOutfit sex: %1$s"}); TEXT.put("inventory.condition", new String[]{"\nConservação: %1$d%%","\nConservación: %1$d%%","\nCondition: %1$d%%"});
        // inventory.expiry takes two strings. The " (Vencido)" entry beside it is plain text with
        // a leading space, so it reads correctly when placed directly after the date in %2$s.
        TEXT.put("inventory.expiry", new String[]{"\nValidade: %1$s%2$s","\nCaducidad: %1$s%2$s","\nExpiry: %1$s%2$s"}); TEXT.put(" (Vencido)", new String[]{" (Vencido)"," (Caducado)"," (Expired)"});
        TEXT.put("inventory.show", new String[]{"Mostrar %1$s","Mostrar %1$s","Show %1$s"}); TEXT.put("inventory.send", new String[]{"Enviar %1$d × %2$s","Enviar %1$d × %2$s","Send %1$d × %2$s"});
        // Positional indexes let every language reuse one argument list even where word order
        // differs. send_confirm expects an integer count, the item name, the receiver's name and
        // an integer ID, in that order: (3, "Bandage", "Target", 12) gives "Confirm sending 3 ×
        // Bandage to Target (ID 12)?". show_confirm takes the item, then the receiver.
        TEXT.put("inventory.show_confirm", new String[]{"Mostrar os dados de %1$s para %2$s?","¿Mostrar los datos de %1$s a %2$s?","Show %1$s details to %2$s?"}); TEXT.put("inventory.send_confirm", new String[]{"Confirmar envio de %1$d × %2$s para %3$s (ID %4$d)?","¿Confirmar el envío de %1$d × %2$s a %3$s (ID %4$d)?","Confirm sending %1$d × %2$s to %3$s (ID %4$d)?"});
        TEXT.put("inventory.sell", new String[]{"Vender %1$d × %2$s","Vender %1$d × %2$s","Sell %1$d × %2$s"}); TEXT.put("inventory.sell_price", new String[]{"Preço fixo: %1$s (dinheiro limpo). Escolha quem está perto (até 3 m):","Precio fijo: %1$s (dinero limpio). Elige a alguien cercano (hasta 3 m):","Fixed price: %1$s (clean money). Choose someone nearby (within 3 m):"});
        // sell_confirm takes five arguments, and the price %5$s is a string, so the amount must be
        // formatted before it is passed. Values for %1$d and %4$d must be of an integral type, or
        // String.format throws IllegalFormatConversionException.
        TEXT.put("inventory.sell_confirm", new String[]{"Oferecer %1$d × %2$s para %3$s (ID %4$d) por %5$s? Ele precisa aceitar.","¿Ofrecer %1$d × %2$s a %3$s (ID %4$d) por %5$s? Tiene que aceptar.","Offer %1$d × %2$s to %3$s (ID %4$d) for %5$s? They must accept."});
        // Craft counts are integers. Because format uses Locale.ROOT, a count of 1200 prints as
        // "1200" with no grouping separator.
        TEXT.put("craft.insufficient", new String[]{"Itens insuficientes para %1$d lote(s).","Objetos insuficientes para %1$d lote(s).","Not enough items for %1$d batch(es)."}); TEXT.put("craft.can", new String[]{"pode %1$d","puedes %1$d","can craft %1$d"});
        TEXT.put("faltam itens", new String[]{"faltam itens","faltan objetos","items missing"}); TEXT.put("craft.title", new String[]{"%1$s (x%2$d por lote)","%1$s (x%2$d por lote)","%1$s (x%2$d per batch)"});
        TEXT.put("craft.ready", new String[]{"Você consegue fabricar até %1$d lote(s). Limite por vez: %2$d.","Puedes fabricar hasta %1$d lote(s). Límite por vez: %2$d.","You can craft up to %1$d batch(es). Limit per action: %2$d."}); TEXT.put("craft.missing", new String[]{"Faltam itens para %1$d lote(s). Você consegue %2$d.","Faltan objetos para %1$d lote(s). Puedes fabricar %2$d.","Not enough items for %1$d batch(es). You can craft %2$d."});
        TEXT.put("Balão de informações do item", new String[]{"Balão de informações do item","Información del objeto","Item information bubble"}); TEXT.put("Fechar informações do item", new String[]{"Fechar informações do item","Cerrar información del objeto","Close item information"});
        TEXT.put("Registro de arma", new String[]{"Registro de arma","Registro de arma","Weapon record"}); TEXT.put("Cadastro pendente", new String[]{"Cadastro pendente","Registro pendiente","Registration pending"});
        TEXT.put("Legal", new String[]{"Legal","Legal","Legal"}); TEXT.put("Ilegal", new String[]{"Ilegal","Ilegal","Illegal"});
        TEXT.put("weapon.owner", new String[]{"Conta #%1$d","Cuenta #%1$d","Account #%1$d"}); TEXT.put("Sem titular registrado", new String[]{"Sem titular registrado","Sin titular registrado","No registered owner"});
        TEXT.put("Arma", new String[]{"Arma","Arma","Weapon"}); TEXT.put("CONSERVAÇÃO / MUNIÇÃO", new String[]{"CONSERVAÇÃO / MUNIÇÃO","CONSERVACIÓN / MUNICIÓN","CONDITION / AMMO"});
        // Here %% follows %1$d, so args (85, 30) give "85% • 30 rounds" in English.
        TEXT.put("weapon.condition_ammo", new String[]{"%1$d%% • %2$d munições","%1$d%% • %2$d balas","%1$d%% • %2$d rounds"}); TEXT.put("PORTE ATUAL", new String[]{"PORTE ATUAL","ESTADO ACTUAL","CURRENT STATUS"});
        TEXT.put("Equipada", new String[]{"Equipada","Equipada","Equipped"}); TEXT.put("Guardada na mochila", new String[]{"Guardada na mochila","Guardada en la mochila","Stored in backpack"});
        TEXT.put("Guardada", new String[]{"Guardada","Guardada","Stored"}); TEXT.put("Não informada", new String[]{"Não informada","No indicada","Not specified"});
        // weapon.details takes six arguments: strings for positions 1 to 4 and 6, and an integer
        // for position 5. The serial, status, registration and condition each sit on their own
        // line, and %6$s follows the ammo line.
        TEXT.put("Voltar", new String[]{"Voltar","Volver","Back"}); TEXT.put("weapon.details", new String[]{"Serial: %1$s\nSituação: %2$s\nRegistro: %3$s\nConservação: %4$s\nMunição: %5$d\n%6$s","Serie: %1$s\nSituación: %2$s\nRegistro: %3$s\nConservación: %4$s\nMunición: %5$d\n%6$s","Serial: %1$s\nStatus: %2$s\nRegistration: %3$s\nCondition: %4$s\nAmmo: %5$d\n%6$s"});
        TEXT.put("Item", new String[]{"Item","Objeto","Item"});
        // The key is the full Portuguese description, so any edit to this wording must change the
        // key and every caller together. Otherwise the lookup misses and label shows only the key
        // text, with no Spanish or English.
        TEXT.put("5 usos no total. O primeiro USAR grava a roupa atual de quem estiver com o item e consome 1 uso (restam 4). Depois, USAR veste a roupa gravada e consome mais 1. Pode ser transferido; após gravar, só funciona com personagem do mesmo sexo. Não copia corpo, cabelo, tatuagem ou acessórios.", new String[]{"5 usos no total. O primeiro USAR grava a roupa atual de quem estiver com o item e consome 1 uso (restam 4). Depois, USAR veste a roupa gravada e consome mais 1. Pode ser transferido; após gravar, só funciona com personagem do mesmo sexo. Não copia corpo, cabelo, tatuagem ou acessórios.","5 usos en total. El primer USAR guarda la ropa actual del portador y consume 1 uso (quedan 4). Después, USAR pone la ropa guardada y consume otro 1. Se puede transferir; una vez guardada, solo funciona con un personaje del mismo sexo. No copia cuerpo, pelo, tatuajes ni accesorios.","5 uses in total. The first USE records the holder's current outfit and consumes 1 use (4 remain). Later, USE equips the recorded outfit and consumes 1 more. It can be transferred; once recorded, it only works with a character of the same sex. It does not copy body, hair, tattoos or accessories."});

        // The leading \n or \n\n is part of both the key and the values in these entries, so the
        // key a caller passes must include the same line breaks.
        TEXT.put("\n\nRoupa gravada", new String[]{"\n\nRoupa gravada", "\n\nRopa guardada", "\n\nOutfit recorded"});
        TEXT.put("\n\nEm branco: grava a roupa atual no primeiro uso", new String[]{"\n\nEm branco: grava a roupa atual no primeiro uso", "\n\nEn blanco: guarda la ropa actual en el primer uso", "\n\nBlank: records the current outfit on first use"});
        // inventory.uses, inventory.bit and inventory.ammo are templates for format. The "/5" is
        // fixed text, so a value of 3 prints "Uses remaining: 3/5". inventory.bit uses %% in the
        // same way as the condition templates.
        TEXT.put("inventory.uses", new String[]{"\nUsos restantes: %1$d/5", "\nUsos restantes: %1$d/5", "\nUses remaining: %1$d/5"});
        TEXT.put("\nUsos: consultando o registro…", new String[]{"\nUsos: consultando o registro…", "\nUsos: consultando el registro…", "\nUses: checking the record…"});
        TEXT.put("inventory.bit", new String[]{"\nBroca montada: %1$d%%", "\nBroca montada: %1$d%%", "\nDrill bit fitted: %1$d%%"});
        TEXT.put("\nSem broca montada", new String[]{"\nSem broca montada", "\nSin broca montada", "\nNo drill bit fitted"});
        TEXT.put("inventory.ammo", new String[]{"\nMunição: %1$d", "\nMunición: %1$d", "\nAmmo: %1$d"});
        // These effect descriptions are plain text for label. Unlike the templates above, their
        // percent signs are written singly rather than as %%, so they do not work as format keys;
        // label returns them unchanged.
        TEXT.put("corre 20% mais rápido por 30 s, mas tira 10 de vida aos poucos.", new String[]{"corre 20% mais rápido por 30 s, mas tira 10 de vida aos poucos.", "corres un 20% más rápido durante 30 s, pero pierdes 10 de salud poco a poco.", "run 20% faster for 30 s, but gradually lose 10 health."});
        TEXT.put("atira 15% mais rápido e corre 5% mais rápido por 30 s, mas dá sede.", new String[]{"atira 15% mais rápido e corre 5% mais rápido por 30 s, mas dá sede.", "disparas un 15% más rápido y corres un 5% más rápido durante 30 s, pero da sed.", "shoot 15% faster and run 5% faster for 30 s, but become thirsty."});
        TEXT.put("atira 8% mais rápido por 15 s, mas dá fome.", new String[]{"atira 8% mais rápido por 15 s, mas dá fome.", "disparas un 8% más rápido durante 15 s, pero da hambre.", "shoot 8% faster for 15 s, but become hungry."});
        TEXT.put("recupera 3 de vida por segundo durante 10 s, mas dá muita sede.", new String[]{"recupera 3 de vida por segundo durante 10 s, mas dá muita sede.", "recuperas 3 de salud por segundo durante 10 s, pero da mucha sed.", "recover 3 health per second for 10 s, but become very thirsty."});
        TEXT.put("corre 8% mais rápido e recupera 1 de vida por segundo durante 30 s, mas dá fome.", new String[]{"corre 8% mais rápido e recupera 1 de vida por segundo durante 30 s, mas dá fome.", "corres un 8% más rápido y recuperas 1 de salud por segundo durante 30 s, pero da hambre.", "run 8% faster and recover 1 health per second for 30 s, but become hungry."});
        TEXT.put("recupera 15 de vida na hora, mas dá fome e deixa um pouco mais lento por 8 s.", new String[]{"recupera 15 de vida na hora, mas dá fome e deixa um pouco mais lento por 8 s.", "recuperas 15 de salud al instante, pero da hambre y te hace algo más lento durante 8 s.", "recover 15 health instantly, but become hungry and slightly slower for 8 s."});
        TEXT.put("recupera 25 de vida na hora e mais 1 por segundo durante 20 s, mas deixa um pouco mais lento.", new String[]{"recupera 25 de vida na hora e mais 1 por segundo durante 20 s, mas deixa um pouco mais lento.", "recuperas 25 de salud al instante y 1 más por segundo durante 20 s, pero te hace algo más lento.", "recover 25 health instantly and 1 more per second for 20 s, but become slightly slower."});
        TEXT.put("corre 10% mais rápido e atira 5% mais rápido por 20 s, mas dá fome e sede.", new String[]{"corre 10% mais rápido e atira 5% mais rápido por 20 s, mas dá fome e sede.", "corres un 10% más rápido y disparas un 5% más rápido durante 20 s, pero da hambre y sed.", "run 10% faster and shoot 5% faster for 20 s, but become hungry and thirsty."});
        TEXT.put("mata a sede e deixa um pouco tonto. Se exagerar, passa mal.", new String[]{"mata a sede e deixa um pouco tonto. Se exagerar, passa mal.", "quita la sed y marea un poco. Si te excedes, te sientes mal.", "quench thirst and feel a little dizzy. Too much makes you ill."});
        TEXT.put("mata a sede e deixa bem tonto. Se exagerar, passa mal.", new String[]{"mata a sede e deixa bem tonto. Se exagerar, passa mal.", "quita la sed y marea mucho. Si te excedes, te sientes mal.", "quench thirst and feel very dizzy. Too much makes you ill."});
    }
    // Unknown keys are returned as-is; without a context the Portuguese text is used.
    static String label(Context context, String key) { String[] values = TEXT.get(key); if (values == null) return key; if (context == null) return values[0]; return HypeLanguage.text(context, values[0], values[1], values[2]); }
    /**
     * Formats with Locale.ROOT rather than the device locale, so number output does not change
     * with system settings. The pattern is whatever label returns: an unknown key is itself used
     * as the format string, and a null context formats the Portuguese template. Example:
     * format(ctx, "inventory.hotbar", 2) gives "Quick slot 2" when English is chosen. Too few
     * arguments throw MissingFormatArgumentException, and extra ones are ignored.
     */
    static String format(Context context, String key, Object... args) { return String.format(Locale.ROOT, label(context, key), args); }
    /**
     * The private constructor keeps the class from being instantiated; all access goes through the
     * static methods.
     */
    private HypeLot2InventoryText() {}
}
