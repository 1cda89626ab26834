/*
 * Translates fixed HUD labels into Portuguese, Spanish or English. A table is filled once when the
 * class loads and maps each source label to its three translations. label looks up the source text
 * and hands the three choices to HypeLanguage.text, which picks one for the given Context. Labels
 * not in the table come back unchanged, and a null context always gives the Portuguese entry.
 * Callers must pass the source string exactly, including accents, case, ellipsis characters,
 * newlines and format specifiers, or the lookup misses.
 */
package com.zalvator.game.ui;

import android.content.Context;

import com.zalvator.launcher.util.HypeLanguage;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds only static members and cannot be created, so all access goes through label.
 */
final class HypeLot2HudText {
    /**
     * The key is the label exactly as callers pass it. The value is always a three-element array:
     * index 0 is Portuguese, 1 is Spanish and 2 is English. The map is written only by the static
     * initializer, which finishes before label can run.
     */
    private static final Map<String, String[]> TEXT = new HashMap<>();

    static {
        add("Menu", "Menu", "Menú", "Menu");
        add("Org/Fam", "Org/Fam", "Org/Fam", "Org/Fam");
        add("Inventário", "Inventário", "Inventario", "Inventory");
        add("Missões", "Missões", "Misiones", "Missions");
        add("Jogador", "Jogador", "Jugador", "Player");
        add("Identidade", "Identidade", "Identidad", "Identity");
        add("Informações", "Informações", "Información", "Information");
        add("Reportar", "Reportar", "Reportar", "Report");
        add("Ajuda", "Ajuda", "Ayuda", "Help");
        add("Mais", "Mais", "Más", "More");
        // The key ends in the single ellipsis character, so it differs from both "Mais" and "Mais"
        // followed by three dots.
        add("Mais…", "Mais…", "Más…", "More…");
        add("Anims", "Anims", "Anims", "Anims");
        add("Todas", "Todas", "Todas", "All");
        add("Minha roda", "Minha roda", "Mi rueda", "My wheel");
        add("Favoritas", "Favoritas", "Favoritas", "Favorites");
        add("Parar", "Parar", "Detener", "Stop");
        add("Veículo", "Veículo", "Vehículo", "Vehicle");
        add("Acessórios", "Acessórios", "Accesorios", "Accessories");
        add("Ações", "Ações", "Acciones", "Actions");
        add("Atividade", "Atividade", "Actividad", "Activity");
        add("Animações", "Animações", "Animaciones", "Animations");
        add("Licença", "Licença", "Licencia", "License");
        add("Porte de arma", "Porte de arma", "Licencia de armas", "Firearm permit");
        add("Celular", "Celular", "Teléfono", "Phone");
        add("Rádio", "Rádio", "Radio", "Radio");
        add("Empregos • Admin", "Empregos • Admin", "Empleos • Admin", "Jobs • Admin");
        add("Entrar", "Entrar", "Entrar", "Enter");
        // Both "Carona" and "Passageiro" have the Spanish text "Pasajero". Different keys can
        // share a translation.
        add("Carona", "Carona", "Pasajero", "Passenger");
        add("Retirar detidos", "Retirar detidos", "Sacar detenidos", "Remove detainees");
        add("Consultar placa", "Consultar placa", "Consultar matrícula", "Check plate");
        add("Apreender", "Apreender", "Incautar", "Impound");
        add("Checar porta-malas", "Checar porta-malas", "Revisar maletero", "Search trunk");
        add("Desmarcar", "Desmarcar", "Deseleccionar", "Deselect");
        add("Mostrar identidade", "Mostrar identidade", "Mostrar identidad", "Show identity");
        add("Beijar", "Beijar", "Besar", "Kiss");
        add("Beijar (2)", "Beijar (2)", "Besar (2)", "Kiss (2)");
        add("Dançar juntos", "Dançar juntos", "Bailar juntos", "Dance together");
        add("Fazer troca", "Fazer troca", "Intercambiar", "Trade");
        add("Abrir", "Abrir", "Abrir", "Open");
        add("Fechar", "Fechar", "Cerrar", "Close");
        add("Ligar motor", "Ligar motor", "Encender motor", "Start engine");
        add("Desligar motor", "Desligar motor", "Apagar motor", "Stop engine");
        add("Acender faróis", "Acender faróis", "Encender luces", "Headlights on");
        add("Apagar faróis", "Apagar faróis", "Apagar luces", "Headlights off");
        add("Trancar", "Trancar", "Cerrar con llave", "Lock");
        add("Destrancar", "Destrancar", "Abrir con llave", "Unlock");
        add("Portas", "Portas", "Puertas", "Doors");
        add("Motorista", "Motorista", "Conductor", "Driver");
        add("Passageiro", "Passageiro", "Pasajero", "Passenger");
        add("Traseira esq.", "Traseira esq.", "Trasera izq.", "Rear left");
        add("Traseira dir.", "Traseira dir.", "Trasera der.", "Rear right");
        add("Abrir capô", "Abrir capô", "Abrir capó", "Open hood");
        add("Fechar capô", "Fechar capô", "Cerrar capó", "Close hood");
        add("Abrir porta-malas", "Abrir porta-malas", "Abrir maletero", "Open trunk");
        add("Fechar porta-malas", "Fechar porta-malas", "Cerrar maletero", "Close trunk");
        add("Convidar para a organização", "Convidar para a organização", "Invitar a la organización", "Invite to organization");
        add("Pedir demissão", "Pedir demissão", "Dimitir", "Resign");
        add("Sair", "Sair", "Salir", "Leave");
        add("Cancelar", "Cancelar", "Cancelar", "Cancel");
        add("CONTROLES", "CONTROLES", "CONTROLES", "CONTROLS");
        add("Salvar", "Salvar", "Guardar", "Save");
        add("A pé", "A pé", "A pie", "On foot");
        add("Resetar", "Resetar", "Restablecer", "Reset");
        add("Diminuir tamanho", "Diminuir tamanho", "Reducir tamaño", "Decrease size");
        add("Aumentar tamanho", "Aumentar tamanho", "Aumentar tamaño", "Increase size");
        add("Correr", "Correr", "Correr", "Sprint");
        add("Soco/Tiro", "Soco/Tiro", "Puñetazo/Disparo", "Punch/Fire");
        add("Mira", "Mira", "Apuntar", "Aim");
        add("Atirar", "Atirar", "Disparar", "Fire");
        add("Atirar 2", "Atirar 2", "Disparar 2", "Fire 2");
        add("Radar", "Radar", "Radar", "Radar");
        add("Acelerar", "Acelerar", "Acelerar", "Accelerate");
        add("Frear", "Frear", "Frenar", "Brake");
        // The key and the Portuguese value are identical here, so the Portuguese display matches
        // the lookup text, unaccented spelling included.
        add("Freio de mao", "Freio de mao", "Freno de mano", "Handbrake");
        add("Esquerda", "Esquerda", "Izquierda", "Left");
        add("Direita", "Direita", "Derecha", "Right");
        add("Buzina", "Buzina", "Bocina", "Horn");
        add("Entrar/Sair", "Entrar/Sair", "Entrar/Salir", "Enter/Exit");
        add("Camera", "Camera", "Cámara", "Camera");
        add("Hidraulica", "Hidraulica", "Hidráulica", "Hydraulics");
        add("Status", "Status", "Estado", "Status");
        add("Velocímetro", "Velocímetro", "Velocímetro", "Speedometer");
        add("Menus", "Menus", "Menús", "Menus");
        add("Voz", "Voz", "Voz", "Voice");
        add("Cinto", "Cinto", "Cinturón", "Seatbelt");
        add("Local", "Local", "Lugar", "Location");
        add("Hora", "Hora", "Hora", "Time");
        add("Carteira", "Carteira", "Cartera", "Wallet");
        add("Diamantes", "Diamantes", "Diamantes", "Diamonds");
        add("Alcance da voz", "Alcance da voz", "Alcance de voz", "Voice range");
        add("Lixeira", "Lixeira", "Papelera", "Trash bin");
        // The key has a capital D but the Portuguese value is lowercase. Lookup is case-sensitive,
        // so callers must pass "Imitar Dança", while Portuguese users see "Imitar dança".
        add("Imitar Dança", "Imitar dança", "Imitar baile", "Copy dance");
        add("Vida", "Vida", "Salud", "Health");
        add("Colete", "Colete", "Chaleco", "Armor");
        add("Menu do jogador", "Menu do jogador", "Menú del jugador", "Player menu");
        // Whole sentences are keys too. Any change to the caller's wording breaks the match and
        // shows the untranslated sentence.
        add("Permita o microfone e aperte para falar novamente.",
                "Permita o microfone e aperte para falar novamente.",
                "Permite el micrófono y pulsa de nuevo para hablar.",
                "Allow microphone access, then press again to speak.");
        add("Memória: medindo…", "Memória: medindo…", "Memoria: midiendo…", "Memory: measuring…");
        add("Memória: indisponível", "Memória: indisponível", "Memoria: no disponible", "Memory: unavailable");
        // The key is the unformatted template. Each translation keeps the same five %.0f
        // specifiers in the same order, so a caller can format whichever string label returns with
        // the same five numbers.
        add("App (PSS): %.0f MB\nHeap Java: %.0f MB · Nativo: %.0f MB\nRAM livre: %.0f / %.0f MB",
                "App (PSS): %.0f MB\nHeap Java: %.0f MB · Nativo: %.0f MB\nRAM livre: %.0f / %.0f MB",
                "App (PSS): %.0f MB\nHeap Java: %.0f MB · Nativo: %.0f MB\nRAM libre: %.0f / %.0f MB",
                "App (PSS): %.0f MB\nJava heap: %.0f MB · Native: %.0f MB\nFree RAM: %.0f / %.0f MB");
        // The leading newline belongs to the key and to every translation. A caller that appends
        // the result to the memory text still gets the line break in every language.
        add("\nQuadro médio: %.1f ms", "\nQuadro médio: %.1f ms", "\nFotograma medio: %.1f ms", "\nAverage frame: %.1f ms");
        // The key has no accents, but the Portuguese value does. A Portuguese user therefore sees
        // accented text that differs from the lookup string.
        add("Nao foi possivel enviar o layout. Tente novamente.",
                "Não foi possível enviar o layout. Tente novamente.",
                "No se pudo enviar la distribución. Inténtalo de nuevo.",
                "Could not send the layout. Try again.");
        add("Localizar meu jogador no mapa", "Localizar meu jogador no mapa", "Localizar a mi jugador en el mapa", "Locate my player on the map");
        add("Fechar mapa", "Fechar mapa", "Cerrar mapa", "Close map");
        add("Ativar ou desligar o teleporte administrativo pelo mapa",
                "Ativar ou desligar o teleporte administrativo pelo mapa",
                "Activar o desactivar el teletransporte administrativo en el mapa",
                "Enable or disable admin teleport on the map");
        add("Remover marcação", "Remover marcação", "Borrar marcador", "Clear marker");
        add("Remover destino marcado", "Remover destino marcado", "Borrar destino marcado", "Clear marked destination");
        // The key ends in three periods, and all three translations use the single ellipsis
        // character instead.
        add("Carregando mapa...", "Carregando mapa…", "Cargando mapa…", "Loading map…");
        // From here on the entries are weapon names and causes of damage. Like the other entries,
        // they match only if the caller passes this exact Portuguese text.
        add("Soco", "Soco", "Puñetazo", "Punch");
        add("Soco-inglês", "Soco-inglês", "Puño americano", "Brass knuckles");
        add("Taco de golfe", "Taco de golfe", "Palo de golf", "Golf club");
        add("Cassetete", "Cassetete", "Porra", "Baton");
        add("Faca", "Faca", "Cuchillo", "Knife");
        add("Taco de beisebol", "Taco de beisebol", "Bate de béisbol", "Baseball bat");
        add("Pá", "Pá", "Pala", "Shovel");
        add("Taco de sinuca", "Taco de sinuca", "Taco de billar", "Pool cue");
        add("Motosserra", "Motosserra", "Motosierra", "Chainsaw");
        add("Objeto", "Objeto", "Objeto", "Object");
        add("Flores", "Flores", "Flores", "Flowers");
        add("Bengala", "Bengala", "Bastón", "Cane");
        add("Granada", "Granada", "Granada", "Grenade");
        add("Gás lacrimogêneo", "Gás lacrimogêneo", "Gas lacrimógeno", "Tear gas");
        add("Pistola", "Pistola", "Pistola", "Pistol");
        add("Pistola com silenciador", "Pistola com silenciador", "Pistola con silenciador", "Silenced pistol");
        add("Escopeta", "Escopeta", "Escopeta", "Shotgun");
        add("Escopeta serrada", "Escopeta serrada", "Escopeta recortada", "Sawed-off shotgun");
        add("Escopeta de combate", "Escopeta de combate", "Escopeta de combate", "Combat shotgun");
        add("Rifle de caça", "Rifle de caça", "Rifle de caza", "Hunting rifle");
        add("Lança-foguetes", "Lança-foguetes", "Lanzacohetes", "Rocket launcher");
        add("Lança-chamas", "Lança-chamas", "Lanzallamas", "Flamethrower");
        add("Explosivo", "Explosivo", "Explosivo", "Explosive");
        add("Extintor", "Extintor", "Extintor", "Fire extinguisher");
        add("Atropelamento", "Atropelamento", "Atropello", "Run over");
        add("Hélice", "Hélice", "Hélice", "Rotor");
        add("Explosão", "Explosão", "Explosión", "Explosion");
        add("Afogamento", "Afogamento", "Ahogamiento", "Drowning");
        add("Queda", "Queda", "Caída", "Fall");
        add("Dano", "Dano", "Daño", "Damage");
    }

    /**
     * Private so that no instance can be made.
     */
    private HypeLot2HudText() {
    }

    /**
     * Returns the text to show for original. For example, label(ctx, "Fechar") finds ["Fechar",
     * "Cerrar", "Close"] and passes those to HypeLanguage.text. label(ctx, "Foo") returns "Foo",
     * and label(null, "Fechar") returns "Fechar". The stored array is never returned, so callers
     * cannot change the table.
     */
    static String label(Context context, String original) {
        String[] options = TEXT.get(original);
        // A miss falls back to the original text. The same happens for a null original, because no
        // entry has a null key.
        if (options == null) {
            return original;
        }
        // This check runs before HypeLanguage is called, so a caller without a Context still gets
        // a non-empty Portuguese string rather than reaching the language lookup.
        if (context == null) {
            return options[0];
        }
        // The arguments are Portuguese, Spanish and English, in the same order that add stores
        // them. Reordering either method would swap the languages.
        return HypeLanguage.text(context, options[0], options[1], options[2]);
    }

    /**
     * Each call builds a new three-element array in the Portuguese, Spanish, English order that
     * label relies on. It is called only from the static initializer.
     */
    private static void add(String original, String portuguese, String spanish, String english) {
        TEXT.put(original, new String[]{portuguese, spanish, english});
    }
}
