/*
 * Translates fixed Portuguese captions used by the radial menu and control screens into
 * Portuguese, Spanish or English. A static table maps each Portuguese caption to a three-element
 * array ordered Portuguese, Spanish, English. radial looks up the caption and passes the three
 * strings to HypeLanguage.text, which picks the one to show. Captions with no entry pass through
 * unchanged, so callers can route any label through radial without checking first.
 */
package com.zalvator.game.ui;

import android.content.Context;

import com.zalvator.launcher.util.HypeLanguage;

import java.util.HashMap;
import java.util.Map;

/**
 * The class is never instantiated, and the table is written only in the static initializer, so
 * every later access is a read.
 */
public final class HypeLot2Captions {
    /**
     * Keys are exact caption strings and the lookup is case- and accent-sensitive, so "Veiculo"
     * without the accent finds no entry and is returned as is.
     */
    private static final Map<String, String[]> RADIAL = new HashMap<>();

    static {
        // Each array must keep the order Portuguese, Spanish, English, because radial reads
        // indexes 0, 1 and 2 by position; an array shorter than three would throw
        // ArrayIndexOutOfBoundsException in radial.
        RADIAL.put("Menu", new String[]{"Menu", "Menú", "Menu"});
        RADIAL.put("Org/Fam", new String[]{"Org/Fam", "Org/Fam", "Org/Fam"});
        RADIAL.put("Inventário", new String[]{"Inventário", "Inventario", "Inventory"});
        RADIAL.put("Missões", new String[]{"Missões", "Misiones", "Missions"});
        RADIAL.put("Jogador", new String[]{"Jogador", "Jugador", "Player"});
        RADIAL.put("Identidade", new String[]{"Identidade", "Identidad", "Identity"});
        RADIAL.put("Informações", new String[]{"Informações", "Información", "Information"});
        RADIAL.put("Reportar", new String[]{"Reportar", "Reportar", "Report"});
        RADIAL.put("Ajuda", new String[]{"Ajuda", "Ayuda", "Help"});
        RADIAL.put("Mais", new String[]{"Mais", "Más", "More"});
        // "Mais" and "Mais…" are separate keys, and the ellipsis character must match exactly for
        // the second one to be found.
        RADIAL.put("Mais…", new String[]{"Mais…", "Más…", "More…"});
        RADIAL.put("Anims", new String[]{"Anims", "Anims", "Anims"});
        RADIAL.put("Todas", new String[]{"Todas", "Todas", "All"});
        RADIAL.put("Minha roda", new String[]{"Minha roda", "Mi rueda", "My wheel"});
        RADIAL.put("Favoritas", new String[]{"Favoritas", "Favoritas", "Favorites"});
        RADIAL.put("Parar", new String[]{"Parar", "Detener", "Stop"});
        RADIAL.put("Veículo", new String[]{"Veículo", "Vehículo", "Vehicle"});
        RADIAL.put("Acessórios", new String[]{"Acessórios", "Accesorios", "Accessories"});
        RADIAL.put("Ações", new String[]{"Ações", "Acciones", "Actions"});
        RADIAL.put("Atividade", new String[]{"Atividade", "Actividad", "Activity"});
        RADIAL.put("Animações", new String[]{"Animações", "Animaciones", "Animations"});
        RADIAL.put("Licença", new String[]{"Licença", "Licencia", "License"});
        RADIAL.put("Porte de arma", new String[]{"Porte de arma", "Licencia de armas", "Firearm permit"});
        RADIAL.put("Celular", new String[]{"Celular", "Teléfono", "Phone"});
        RADIAL.put("Rádio", new String[]{"Rádio", "Radio", "Radio"});
        RADIAL.put("Empregos • Admin", new String[]{"Empregos • Admin", "Empleos • Admin", "Jobs • Admin"});
        RADIAL.put("Entrar", new String[]{"Entrar", "Entrar", "Enter"});
        // Different keys may share translations: both "Carona" and "Passageiro" yield "Pasajero"
        // in Spanish and "Passenger" in English.
        RADIAL.put("Carona", new String[]{"Carona", "Pasajero", "Passenger"});
        RADIAL.put("Retirar detidos", new String[]{"Retirar detidos", "Sacar detenidos", "Remove detainees"});
        RADIAL.put("Consultar placa", new String[]{"Consultar placa", "Consultar matrícula", "Check plate"});
        RADIAL.put("Apreender", new String[]{"Apreender", "Incautar", "Impound"});
        RADIAL.put("Checar porta-malas", new String[]{"Checar porta-malas", "Revisar maletero", "Search trunk"});
        RADIAL.put("Desmarcar", new String[]{"Desmarcar", "Deseleccionar", "Deselect"});
        RADIAL.put("Mostrar identidade", new String[]{"Mostrar identidade", "Mostrar identidad", "Show identity"});
        RADIAL.put("Beijar", new String[]{"Beijar", "Besar", "Kiss"});
        RADIAL.put("Beijar (2)", new String[]{"Beijar (2)", "Besar (2)", "Kiss (2)"});
        RADIAL.put("Dançar juntos", new String[]{"Dançar juntos", "Bailar juntos", "Dance together"});
        RADIAL.put("Fazer troca", new String[]{"Fazer troca", "Intercambiar", "Trade"});
        RADIAL.put("Abrir", new String[]{"Abrir", "Abrir", "Open"});
        RADIAL.put("Fechar", new String[]{"Fechar", "Cerrar", "Close"});
        RADIAL.put("Ligar motor", new String[]{"Ligar motor", "Encender motor", "Start engine"});
        RADIAL.put("Desligar motor", new String[]{"Desligar motor", "Apagar motor", "Stop engine"});
        RADIAL.put("Acender faróis", new String[]{"Acender faróis", "Encender luces", "Headlights on"});
        RADIAL.put("Apagar faróis", new String[]{"Apagar faróis", "Apagar luces", "Headlights off"});
        RADIAL.put("Trancar", new String[]{"Trancar", "Cerrar con llave", "Lock"});
        RADIAL.put("Destrancar", new String[]{"Destrancar", "Abrir con llave", "Unlock"});
        RADIAL.put("Portas", new String[]{"Portas", "Puertas", "Doors"});
        RADIAL.put("Motorista", new String[]{"Motorista", "Conductor", "Driver"});
        RADIAL.put("Passageiro", new String[]{"Passageiro", "Pasajero", "Passenger"});
        RADIAL.put("Traseira esq.", new String[]{"Traseira esq.", "Trasera izq.", "Rear left"});
        RADIAL.put("Traseira dir.", new String[]{"Traseira dir.", "Trasera der.", "Rear right"});
        RADIAL.put("Abrir capô", new String[]{"Abrir capô", "Abrir capó", "Open hood"});
        RADIAL.put("Fechar capô", new String[]{"Fechar capô", "Cerrar capó", "Close hood"});
        RADIAL.put("Abrir porta-malas", new String[]{"Abrir porta-malas", "Abrir maletero", "Open trunk"});
        RADIAL.put("Fechar porta-malas", new String[]{"Fechar porta-malas", "Cerrar maletero", "Close trunk"});
        RADIAL.put("Convidar para a organização", new String[]{"Convidar para a organização", "Invitar a la organización", "Invite to organization"});
        RADIAL.put("Pedir demissão", new String[]{"Pedir demissão", "Renunciar", "Resign"});
        RADIAL.put("Sair", new String[]{"Sair", "Salir", "Leave"});
        RADIAL.put("Cancelar", new String[]{"Cancelar", "Cancelar", "Cancel"});
        // Case matters here: "CONTROLES" matches only the all-caps form, and its English value
        // keeps the capitals.
        RADIAL.put("CONTROLES", new String[]{"CONTROLES", "CONTROLES", "CONTROLS"});
        RADIAL.put("Salvar", new String[]{"Salvar", "Guardar", "Save"});
        RADIAL.put("A pé", new String[]{"A pé", "A pie", "On foot"});
        RADIAL.put("Resetar", new String[]{"Resetar", "Restablecer", "Reset"});
        RADIAL.put("Diminuir tamanho", new String[]{"Diminuir tamanho", "Reducir tamaño", "Decrease size"});
        RADIAL.put("Aumentar tamanho", new String[]{"Aumentar tamanho", "Aumentar tamaño", "Increase size"});
        RADIAL.put("Correr", new String[]{"Correr", "Correr", "Sprint"});
        RADIAL.put("Soco/Tiro", new String[]{"Soco/Tiro", "Puñetazo/Disparo", "Punch/Fire"});
        RADIAL.put("Mira", new String[]{"Mira", "Apuntar", "Aim"});
        RADIAL.put("Atirar", new String[]{"Atirar", "Disparar", "Fire"});
        RADIAL.put("Atirar 2", new String[]{"Atirar 2", "Disparar 2", "Fire 2"});
        RADIAL.put("Radar", new String[]{"Radar", "Radar", "Radar"});
        RADIAL.put("Acelerar", new String[]{"Acelerar", "Acelerar", "Accelerate"});
        RADIAL.put("Frear", new String[]{"Frear", "Frenar", "Brake"});
        // Some keys are written without accents, such as "Freio de mao", "Camera" and
        // "Hidraulica", so callers must pass that exact spelling, while the Spanish value may
        // carry the accent, as in "Hidráulica".
        RADIAL.put("Freio de mao", new String[]{"Freio de mao", "Freno de mano", "Handbrake"});
        RADIAL.put("Esquerda", new String[]{"Esquerda", "Izquierda", "Left"});
        RADIAL.put("Direita", new String[]{"Direita", "Derecha", "Right"});
        RADIAL.put("Buzina", new String[]{"Buzina", "Bocina", "Horn"});
        RADIAL.put("Entrar/Sair", new String[]{"Entrar/Sair", "Entrar/Salir", "Enter/Exit"});
        RADIAL.put("Camera", new String[]{"Camera", "Cámara", "Camera"});
        RADIAL.put("Hidraulica", new String[]{"Hidraulica", "Hidráulica", "Hydraulics"});
        RADIAL.put("Status", new String[]{"Status", "Estado", "Status"});
        RADIAL.put("Velocímetro", new String[]{"Velocímetro", "Velocímetro", "Speedometer"});
        RADIAL.put("Menus", new String[]{"Menus", "Menús", "Menus"});
        RADIAL.put("Voz", new String[]{"Voz", "Voz", "Voice"});
        RADIAL.put("Cinto", new String[]{"Cinto", "Cinturón", "Seatbelt"});
        RADIAL.put("Local", new String[]{"Local", "Lugar", "Location"});
        RADIAL.put("Hora", new String[]{"Hora", "Hora", "Time"});
        RADIAL.put("Carteira", new String[]{"Carteira", "Cartera", "Wallet"});
        RADIAL.put("Diamantes", new String[]{"Diamantes", "Diamantes", "Diamonds"});
        RADIAL.put("Alcance da voz", new String[]{"Alcance da voz", "Alcance de voz", "Voice range"});
        RADIAL.put("Lixeira", new String[]{"Lixeira", "Papelera", "Trash bin"});
        // The key and its Portuguese value differ in case, so radial(null, "Imitar Dança") returns
        // "Imitar dança", while "Imitar dança" is not itself a key and is returned unchanged.
        RADIAL.put("Imitar Dança", new String[]{"Imitar dança", "Imitar baile", "Copy dance"});
        // Whole sentences are keys too, so a hint or confirmation text must match character for
        // character, including punctuation.
        RADIAL.put("Segure uma animação para favoritar", new String[]{"Segure uma animação para favoritar", "Mantén una animación para marcarla como favorita", "Hold an animation to favorite it"});
        RADIAL.put("Você vai sair da sua organização. Confirmar?", new String[]{"Você vai sair da sua organização. Confirmar?", "Vas a salir de tu organización. ¿Confirmas?", "You will leave your organization. Confirm?"});
    }

    /**
     * The private constructor leaves the static radial method as the only way to use the class.
     */
    private HypeLot2Captions() {}

    /**
     * Returns the caption to display for the Portuguese text pt, with three outcomes. With no
     * table entry, pt itself is returned. With a null ctx, the Portuguese entry is returned
     * without consulting the language setting. Otherwise the choice is delegated to
     * HypeLanguage.text with the Portuguese, Spanish and English strings in that order.
     */
    public static String radial(Context ctx, String pt) {
        // HashMap accepts a null key, so a null pt finds no entry and null is returned rather than
        // an exception.
        String[] pack = RADIAL.get(pt);
        if (pack == null) {
            // Unknown captions fall back to the input text, so radial(ctx, "Garagem") returns
            // "Garagem" in every language.
            return pt;
        }
        if (ctx == null) {
            // With no Context, HypeLanguage is never called and the Portuguese entry is returned,
            // so radial(null, "Ajuda") gives "Ajuda".
            return pack[0];
        }
        // For "Ajuda" this passes "Ajuda", "Ayuda" and "Help", and which one comes back depends on
        // HypeLanguage.
        return HypeLanguage.text(ctx, pack[0], pack[1], pack[2]);
    }
}
