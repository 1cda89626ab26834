/*
 * Holds a fixed table of interface texts in Portuguese, Spanish and English, each row stored under
 * a lookup string, and turns a lookup string into the text for a given context. The static block
 * fills the table through put once, when the class initializes; after that, label, format and
 * error only read it. label does the lookup. format uses label's result as a format pattern. error
 * translates either a whole message or one of three known prefixes, leaving the detail that
 * follows the prefix untouched. A lookup string with no row comes back as it was passed in, so
 * unlisted text still shows, just untranslated.
 */
package com.zalvator.game.ui;

import android.content.Context;

import com.zalvator.launcher.util.HypeLanguage;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Has only static members and a private constructor, so it is never instantiated. Being
 * package-private, it is visible only to classes in the same package.
 */
final class HypeLot2AuxText {
    /**
     * Maps each lookup string to a three-element array in Portuguese, Spanish, English order. The
     * declaration must stay above the static block: static initializers run in textual order, so
     * if the block came first, TEXT would still be null and the first put would throw
     * NullPointerException.
     */
    private static final Map<String, String[]> TEXT = new HashMap<String, String[]>();

    static {
        // Runs once during class initialization and is the only caller of put, so the map is
        // written only here and just read afterwards. The JVM finishes static initialization
        // before any thread can use the class, so readers see the complete table. Lookups are
        // exact and case-sensitive: "Abrir" and "ABRIR" are separate rows, and so are "Código
        // inválido" and "Código inválido." with its period.
        put("Veículo", "Veículo", "Vehículo", "Vehicle");
        put("Animações", "Animações", "Animaciones", "Animations");
        put("Abrir", "Abrir", "Abrir", "Open");
        put("Cancelar", "Cancelar", "Cancelar", "Cancel");
        put("A pé", "A pé", "A pie", "On foot");
        put("Correr", "Correr", "Correr", "Sprint");
        put("Acelerar", "Acelerar", "Acelerar", "Accelerate");
        put("Buzina", "Buzina", "Bocina", "Horn");
        put("SAIR", "SAIR", "SALIR", "EXIT");
        put("Ativado", "Ativado", "Activado", "Enabled");
        put("Desativado", "Desativado", "Desactivado", "Disabled");
        put("Enviar", "Enviar", "Enviar", "Send");
        put("Dropar", "Dropar", "Soltar", "Drop");
        put("Guardar", "Guardar", "Guardar", "Store");
        put("Bebida", "Bebida", "Bebida", "Drink");
        put("Para fechar", "Para fechar", "Para cerrar", "To close");
        put("Voltar", "Voltar", "Volver", "Back");
        put("Interagir", "Interagir", "Interactuar", "Interact");
        put("Usar galão", "Usar galão", "Usar bidón", "Use fuel can");
        put("Beber", "Beber", "Beber", "Drink");
        put("Comer", "Comer", "Comer", "Eat");
        // Rows like this one use a dotted name as the lookup string instead of a phrase, and their
        // texts are patterns meant for format. "%1$s" takes the first argument, so format(context,
        // "hand.interact", "door") gives "Interact with door" when the English column is chosen.
        put("hand.interact", "Interagir com %1$s", "Interactuar con %1$s", "Interact with %1$s");
        put("Mostrar atalhos rápidos", "Mostrar atalhos rápidos", "Mostrar accesos rápidos",
                "Show quick slots");
        // Takes two arguments, an integer and then a string. "%1$d" needs an integral argument, or
        // String.format throws IllegalFormatConversionException. For example, format(context,
        // "quick.slot", 3, "vazio") yields "Atalho 3: vazio" in Portuguese. The second argument
        // goes in exactly as given, so a slot label that needs translating must go through label
        // first.
        put("quick.slot", "Atalho %1$d: %2$s", "Acceso rápido %1$d: %2$s",
                "Quick slot %1$d: %2$s");
        put("vazio", "vazio", "vacío", "empty");
        put("Usar mira personalizada", "Usar mira personalizada",
                "Usar mira personalizada", "Use custom crosshair");
        put("Prévia da mira", "Prévia da mira", "Vista previa de la mira",
                "Crosshair preview");
        put("Hype Online  /  MIRA", "Hype Online  /  MIRA",
                "Hype Online  /  MIRA", "Hype Online  /  CROSSHAIR");
        put("COR", "COR", "COLOR", "COLOR");
        put("PONTO", "PONTO", "PUNTO", "DOT");
        put("INTERNAS", "INTERNAS", "INTERNAS", "INNER");
        put("EXTERNAS", "EXTERNAS", "EXTERNAS", "OUTER");
        put("PERFIS", "PERFIS", "PERFILES", "PROFILES");
        put("CORES RÁPIDAS", "CORES RÁPIDAS", "COLORES RÁPIDOS",
                "QUICK COLORS");
        put("COR PERSONALIZADA  •  #RRGGBB",
                "COR PERSONALIZADA  •  #RRGGBB", "COLOR PERSONALIZADO  •  #RRGGBB",
                "CUSTOM COLOR  •  #RRGGBB");
        put("Digite qualquer cor: #RRGGBB", "Digite qualquer cor: #RRGGBB",
                "Introduce un color: #RRGGBB", "Enter any color: #RRGGBB");
        put("Aplicar cor personalizada", "Aplicar cor personalizada",
                "Aplicar color personalizado", "Apply custom color");
        put("Cor inválida. Use #RRGGBB.", "Cor inválida. Use #RRGGBB.",
                "Color inválido. Usa #RRGGBB.", "Invalid color. Use #RRGGBB.");
        put("Verde", "Verde", "Verde", "Green");
        put("Vermelho", "Vermelho", "Rojo", "Red");
        put("Azul", "Azul", "Azul", "Blue");
        put("Mostrar ponto central", "Mostrar ponto central",
                "Mostrar punto central", "Show center dot");
        put("Tamanho", "Tamanho", "Tamaño", "Size");
        put("Opacidade (%)", "Opacidade (%)", "Opacidad (%)", "Opacity (%)");
        put("Mostrar linhas internas", "Mostrar linhas internas",
                "Mostrar líneas internas", "Show inner lines");
        put("Mostrar linhas externas", "Mostrar linhas externas",
                "Mostrar líneas externas", "Show outer lines");
        put("Comprimento", "Comprimento", "Longitud", "Length");
        put("Espessura", "Espessura", "Grosor", "Width");
        put("Distância do centro", "Distância do centro",
                "Distancia del centro", "Center gap");
        put("Nome da mira", "Nome da mira", "Nombre de la mira",
                "Crosshair name");
        put("Salvar perfil", "Salvar perfil", "Guardar perfil",
                "Save profile");
        put("Informe um nome para a mira.", "Informe um nome para a mira.",
                "Introduce un nombre para la mira.",
                "Enter a name for the crosshair.");
        put("Limite de 8 perfis. Apague um perfil antes de salvar outro.",
                "Limite de 8 perfis. Apague um perfil antes de salvar outro.",
                "Límite de 8 perfiles. Elimina uno antes de guardar otro.",
                "Limit of 8 profiles. Delete one before saving another.");
        // The lookup string and the Portuguese column differ here: the lookup string says "Salvar
        // e jogar", while the Portuguese text shown says "Aplicar e jogar". Only the lookup string
        // has to match what callers pass. The first column is what Portuguese users and the
        // null-context path actually see.
        put("Perfil salvo. Use Salvar e jogar para ativar.",
                "Perfil salvo. Use Aplicar e jogar para ativar.",
                "Perfil guardado. Usa Aplicar y jugar para activarlo.",
                "Profile saved. Use Apply and play to activate it.");
        put("Perfil carregado na prévia", "Perfil carregado na prévia",
                "Perfil cargado en la vista previa", "Profile loaded in preview");
        put("Excluir", "Excluir", "Eliminar", "Delete");
        put("IMPORTAR MIRA", "IMPORTAR MIRA", "IMPORTAR MIRA", "IMPORT CROSSHAIR");
        put("Cole o código HYPEMIRA1", "Cole o código HYPEMIRA1",
                "Pega el código HYPEMIRA1", "Paste the HYPEMIRA1 code");
        put("O código altera apenas a mira.", "O código altera apenas a mira.",
                "El código solo cambia la mira.",
                "The code only changes the crosshair.");
        put("Carregar prévia", "Carregar prévia", "Cargar vista previa",
                "Load preview");
        put("Mira importada. Salve para usar no jogo.",
                "Mira importada. Salve para usar no jogo.",
                "Mira importada. Guarda para usarla en el juego.",
                "Crosshair imported. Save to use it in game.");
        put("Importar código", "Importar código", "Importar código", "Import code");
        put("Copiar código", "Copiar código", "Copiar código", "Copy code");
        put("Código copiado.", "Código copiado.", "Código copiado.", "Code copied.");
        put("Aplicar e jogar", "Aplicar e jogar", "Aplicar y jugar",
                "Apply and play");
        put("Ative um ponto ou uma linha visível antes de aplicar.",
                "Ative um ponto ou uma linha visível antes de aplicar.",
                "Activa un punto o una línea visible antes de aplicar.",
                "Enable a visible dot or line before applying.");
        put("Alterações entram no jogo ao aplicar.",
                "Alterações entram no jogo ao aplicar.",
                "Los cambios llegan al juego al aplicar.",
                "Changes take effect in game when applied.");
        put("PRÉVIA  /  Lunetas mantêm a mira original.",
                "PRÉVIA  /  Lunetas mantêm a mira original.",
                "VISTA PREVIA  /  Las miras telescópicas conservan su diseño original.",
                "PREVIEW  /  Scopes keep their original crosshair.");
        // Pattern for a colour value, to be used through format with an integral argument. "%06X"
        // pads with zeros to six uppercase hex digits, so 0x00FF00 becomes "Color #00FF00" and
        // 0xFF becomes "Color #0000FF". Values above 0xFFFFFF print more than six digits.
        put("Cor #%06X", "Cor #%06X", "Color #%06X", "Color #%06X");
        put("Cole o código da mira", "Cole o código da mira",
                "Pega el código de la mira", "Paste the crosshair code");
        put("Cor inválida", "Cor inválida", "Color inválido", "Invalid color");
        put("Código de mira inválido", "Código de mira inválido",
                "Código de mira inválido", "Invalid crosshair code");
        put("Código inválido", "Código inválido", "Código inválido", "Invalid code");
        put("Código muito grande", "Código muito grande",
                "Código demasiado largo", "Code too long");
        put("Nome inválido", "Nome inválido", "Nombre inválido", "Invalid name");
        put("Use um código HYPEMIRA1", "Use um código HYPEMIRA1",
                "Usa un código HYPEMIRA1", "Use a HYPEMIRA1 code");
        put("Versão de mira incompatível", "Versão de mira incompatível",
                "Versión de mira incompatible", "Incompatible crosshair version");
        // These three rows double as the prefixes that error recognizes. Each lookup string ends
        // in ": ", and every column keeps that trailing space, so the detail that error appends
        // stays separated from the translated prefix. Renaming one of these lookup strings means
        // changing the matching entry in error's prefixes array too.
        put("Opção inválida: ", "Opção inválida: ", "Opción inválida: ",
                "Invalid option: ");
        put("Valor fora do limite: ", "Valor fora do limite: ",
                "Valor fuera del límite: ", "Value out of range: ");
        put("Valor inválido: ", "Valor inválido: ", "Valor inválido: ",
                "Invalid value: ");
        put("Avançar", "Avançar", "Avanzar", "Move forward");
        put("Recuar", "Recuar", "Retroceder", "Move backward");
        put("Mover à esquerda", "Mover à esquerda", "Mover a la izquierda", "Move left");
        put("Mover à direita", "Mover à direita", "Mover a la derecha", "Move right");
        put("Atirar / Atacar", "Atirar / Atacar", "Disparar / Atacar", "Fire / Attack");
        put("Pular", "Pular", "Saltar", "Jump");
        put("Agachar", "Agachar", "Agacharse", "Crouch");
        put("Entrar / Sair do veículo", "Entrar / Sair do veículo",
                "Entrar / Salir del vehículo", "Enter / Exit vehicle");
        put("Próxima arma", "Próxima arma", "Arma siguiente", "Next weapon");
        put("Arma anterior", "Arma anterior", "Arma anterior", "Previous weapon");
        put("Mirar (travar alvo)", "Mirar (travar alvo)", "Apuntar (fijar objetivo)",
                "Aim (lock target)");
        put("Ataque alternativo", "Ataque alternativo", "Ataque alternativo",
                "Alternate attack");
        put("Defender / Bloquear", "Defender / Bloquear", "Defender / Bloquear",
                "Defend / Block");
        put("Olhar para trás", "Olhar para trás", "Mirar atrás", "Look behind");
        put("Próximo alvo", "Próximo alvo", "Objetivo siguiente", "Next target");
        put("Alvo anterior", "Alvo anterior", "Objetivo anterior", "Previous target");
        put("Frear / Ré", "Frear / Ré", "Frenar / Marcha atrás",
                "Brake / Reverse");
        put("Freio de mão", "Freio de mão", "Freno de mano", "Handbrake");
        put("Virar à esquerda", "Virar à esquerda", "Girar a la izquierda",
                "Steer left");
        put("Virar à direita", "Virar à direita", "Girar a la derecha",
                "Steer right");
        put("Olhar esquerda (veíc.)", "Olhar esquerda (veíc.)",
                "Mirar a la izquierda (veh.)", "Look left (vehicle)");
        put("Olhar direita (veíc.)", "Olhar direita (veíc.)",
                "Mirar a la derecha (veh.)", "Look right (vehicle)");
        put("Olhar atrás (veíc.)", "Olhar atrás (veíc.)",
                "Mirar atrás (veh.)", "Look behind (vehicle)");
        put("Próxima rádio", "Próxima rádio", "Radio siguiente",
                "Next radio");
        put("Rádio anterior", "Rádio anterior", "Radio anterior",
                "Previous radio");
        put("Câmera + perto", "Câmera + perto", "Cámara más cerca",
                "Camera closer");
        put("Câmera + longe", "Câmera + longe", "Cámara más lejos",
                "Camera farther");
        put("Abrir chat", "Abrir chat", "Abrir chat", "Open chat");
        put("Controles do veículo", "Controles do veículo",
                "Controles del vehículo", "Vehicle controls");
        put("Painel do jogador", "Painel do jogador", "Panel del jugador",
                "Player panel");
        put("Slot rápido", "Slot rápido", "Acceso rápido", "Quick slot");
        put("Capturar / Liberar cursor", "Capturar / Liberar cursor",
                "Capturar / Liberar cursor", "Capture / Release cursor");
        // The lookup string has no accent, while the Portuguese text has one. Because matching is
        // exact, a caller passing "Abrir inventário" would miss this row and get that string back
        // untranslated. The same applies to the vehicle lock row just below.
        put("Abrir inventario", "Abrir inventário", "Abrir inventario",
                "Open inventory");
        put("Abrir telefone", "Abrir telefone", "Abrir teléfono",
                "Open phone");
        put("Trancar / Destrancar veiculo",
                "Trancar / Destrancar veículo", "Cerrar / Abrir vehículo",
                "Lock / Unlock vehicle");
        put("Apontar dedo", "Apontar dedo", "Señalar", "Point finger");
        put("Falar no VOIP", "Falar no VOIP", "Hablar por voz",
                "Voice push-to-talk");
        put("Falar no rádio", "Falar no rádio", "Hablar por radio",
                "Radio push-to-talk");
        put("Entrar como carona", "Entrar como carona",
                "Entrar como pasajero", "Enter as passenger");
        put("Abrir mapa grande", "Abrir mapa grande", "Abrir mapa grande",
                "Open big map");
        put("Mãos para cima", "Mãos para cima", "Manos arriba", "Hands up");
        put("Mãos para cima (render)", "Mãos para cima (render)",
                "Manos arriba (rendirse)", "Hands up (surrender)");
        put("Seleção cancelada", "Seleção cancelada", "Selección cancelada",
                "Selection cancelled");
        put("Pressione uma tecla sem combinar com Alt ou Windows",
                "Pressione uma tecla sem combinar com Alt ou Windows",
                "Pulsa una tecla sin combinarla con Alt o Windows",
                "Press a key without combining it with Alt or Windows");
        put("Entrada já usada neste contexto ou indisponível. Esc cancela.",
                "Entrada já usada neste contexto ou indisponível. Esc cancela.",
                "Entrada ya usada en este contexto o no disponible. Esc cancela.",
                "Input already used in this context or unavailable. Esc cancels.");
        put("TECLAS E MOUSE", "TECLAS E MOUSE", "TECLAS Y RATÓN",
                "KEYS AND MOUSE");
        put("Pressione uma entrada…", "Pressione uma entrada…",
                "Pulsa una entrada…", "Press an input…");
        put("Pressione uma tecla ou escolha mouse / scroll abaixo",
                "Pressione uma tecla ou escolha mouse / scroll abaixo",
                "Pulsa una tecla o elige ratón / rueda abajo",
                "Press a key or choose mouse / scroll below");
        put("Alterações salvas automaticamente", "Alterações salvas automaticamente",
                "Cambios guardados automáticamente", "Changes saved automatically");
        put("Câmera / Geral", "Câmera / Geral", "Cámara / General",
                "Camera / General");
        // A multi-paragraph help text: "\n\n" marks the paragraph breaks. All three columns keep
        // the same four paragraphs, so the layout does not change with the language.
        put("Use × para remover uma entrada.\n\nNo veículo, olhar atrás usa esquerda + direita por padrão.\n\nAtalhos de interface usam teclado.\n\nEm Animações, escolha o gesto de cada tecla no menu de animações (Rápidas).",
                "Use × para remover uma entrada.\n\nNo veículo, olhar atrás usa esquerda + direita por padrão.\n\nAtalhos de interface usam teclado.\n\nEm Animações, escolha o gesto de cada tecla no menu de animações (Rápidas).",
                "Usa × para quitar una entrada.\n\nEn vehículo, mirar atrás usa izquierda + derecha por defecto.\n\nLos accesos de interfaz usan el teclado.\n\nEn Animaciones, elige el gesto de cada tecla en el menú de animaciones (Rápidas).",
                "Use × to remove an input.\n\nIn a vehicle, look behind uses left + right by default.\n\nInterface shortcuts use the keyboard.\n\nUnder Animations, choose each key's gesture in the animations menu (Quick).");
        put("Mouse esquerdo", "Mouse esquerdo", "Ratón izquierdo", "Left mouse");
        put("Mouse direito", "Mouse direito", "Ratón derecho", "Right mouse");
        put("Mouse meio", "Mouse meio", "Ratón central", "Middle mouse");
        put("Scroll ↑", "Scroll ↑", "Rueda ↑", "Scroll ↑");
        put("Scroll ↓", "Scroll ↓", "Rueda ↓", "Scroll ↓");
        put("Nenhuma", "Nenhuma", "Ninguna", "None");
        put("Selecione primeiro a ação que deseja alterar", "Selecione primeiro a ação que deseja alterar",
                "Selecciona primero la acción que quieres cambiar", "First select the action you want to change");
        put("Restaurar padrão", "Restaurar padrão", "Restaurar valores", "Restore defaults");
        put("Controles padrão restaurados", "Controles padrão restaurados",
                "Controles predeterminados restaurados", "Default controls restored");
        put("vazia (escolha no menu de animações)", "vazia (escolha no menu de animações)",
                "vacía (elige en el menú de animaciones)", "empty (choose in the animations menu)");
        // Takes two string arguments. For example, format(context, "keys.saved", "Pular",
        // "Espaço") gives "Saved · Pular → Espaço" in English. Both arguments go in as given, so
        // translated action and key names must be produced with label before this call.
        put("keys.saved", "Salvo · %1$s → %2$s", "Guardado · %1$s → %2$s",
                "Saved · %1$s → %2$s");
        put("keys.cleared", "Vínculo removido · %1$s", "Vínculo eliminado · %1$s",
                "Binding removed · %1$s");
        // Single-argument patterns for a binding's name. As with every pattern row, leaving out
        // the argument makes String.format throw MissingFormatArgumentException, while an extra
        // argument is ignored.
        put("keys.clear", "Limpar %1$s", "Limpiar %1$s", "Clear %1$s");
        put("keys.key", "Tecla %1$s", "Tecla %1$s", "Key %1$s");
        put("Ações a pé e no veículo podem usar a mesma tecla. Atalhos gerais valem nos dois. Animações valem a pé.",
                "Ações a pé e no veículo podem usar a mesma tecla. Atalhos gerais valem nos dois. Animações valem a pé.",
                "Las acciones a pie y en vehículos pueden usar la misma tecla. Los accesos generales se aplican a ambos. Las animaciones se usan a pie.",
                "On-foot and vehicle actions can use the same key. General shortcuts apply to both. Animations apply on foot.");
        put("Espaço", "Espaço", "Espacio", "Space");
        put("Apóstrofo / crase", "Apóstrofo / crase", "Apóstrofo / acento grave", "Apostrophe / backtick");
        put("Esquerda + direita", "Esquerda + direita", "Izquierda + derecha", "Left + right");
        put("Seta ↑", "Seta ↑", "Flecha ↑", "Arrow ↑");
        put("Seta ↓", "Seta ↓", "Flecha ↓", "Arrow ↓");
        put("Seta ←", "Seta ←", "Flecha ←", "Arrow ←");
        put("Seta →", "Seta →", "Flecha →", "Arrow →");
        put("CRIAR PRESET", "CRIAR PRESET", "CREAR PRESET", "CREATE PRESET");
        put("O preset é uma fotografia das suas configurações de agora. Mexer nelas depois não muda o código.",
                "O preset é uma fotografia das suas configurações de agora. Mexer nelas depois não muda o código.",
                "El preset es una copia de tus ajustes actuales. Cambiarlos después no cambia el código.",
                "A preset is a snapshot of your current settings. Changing them later does not change the code.");
        put("Nome do preset (ex.: Mira leve)", "Nome do preset (ex.: Mira leve)",
                "Nombre del preset (p. ej.: Mira ligera)", "Preset name (e.g. Light crosshair)");
        put("O QUE ENTRA NO PRESET", "O QUE ENTRA NO PRESET",
                "QUÉ INCLUYE EL PRESET", "WHAT THE PRESET INCLUDES");
        put("Gerar código", "Gerar código", "Generar código", "Generate code");
        put("GERAR", "GERAR", "GENERAR", "GENERATE");
        put("Marque ao menos uma categoria.", "Marque ao menos uma categoria.",
                "Marca al menos una categoría.", "Select at least one category.");
        put("Gerando…", "Gerando…", "Generando…", "Generating…");
        put("Não foi possível gerar o código.", "Não foi possível gerar o código.",
                "No se pudo generar el código.", "Could not generate the code.");
        put("Nada para compartilhar.", "Nada para compartilhar.",
                "Nada que compartir.", "Nothing to share.");
        put("Meus presets", "Meus presets", "Mis presets", "My presets");
        put("ABRIR", "ABRIR", "ABRIR", "OPEN");
        put("Voltar ao menu", "Voltar ao menu", "Volver al menú", "Back to menu");
        put("FECHAR", "FECHAR", "CERRAR", "CLOSE");
        put("MEUS PRESETS", "MEUS PRESETS", "MIS PRESETS", "MY PRESETS");
        put("Carregando…", "Carregando…", "Cargando…", "Loading…");
        put("Nenhum preset criado ainda.", "Nenhum preset criado ainda.",
                "Aún no has creado un preset.", "No presets created yet.");
        put("Não foi possível carregar.", "Não foi possível carregar.",
                "No se pudo cargar.", "Could not load.");
        put("Sem nome", "Sem nome", "Sin nombre", "Unnamed");
        put("Não foi possível abrir o preset.",
                "Não foi possível abrir o preset.",
                "No se pudo abrir el preset.", "Could not open the preset.");
        put("Não foi possível apagar.", "Não foi possível apagar.",
                "No se pudo eliminar.", "Could not delete.");
        put("SEU CÓDIGO", "SEU CÓDIGO", "TU CÓDIGO", "YOUR CODE");
        put("Passe este código para quem quiser usar as suas configurações.",
                "Passe este código para quem quiser usar as suas configurações.",
                "Comparte este código con quien quiera usar tus ajustes.",
                "Share this code with anyone who wants to use your settings.");
        put("COPIAR", "COPIAR", "COPIAR", "COPY");
        put("Não foi possível copiar.", "Não foi possível copiar.",
                "No se pudo copiar.", "Could not copy.");
        put("USAR UM CÓDIGO", "USAR UM CÓDIGO", "USAR UN CÓDIGO", "USE A CODE");
        put("Digite o código que você recebeu.",
                "Digite o código que você recebeu.",
                "Introduce el código que recibiste.",
                "Enter the code you received.");
        put("Ex.: K7P2ZQ", "Ex.: K7P2ZQ", "Ej.: K7P2ZQ", "E.g. K7P2ZQ");
        put("Buscar o código", "Buscar o código", "Buscar el código",
                "Find code");
        put("BUSCAR", "BUSCAR", "BUSCAR", "SEARCH");
        put("O código tem 6 caracteres.", "O código tem 6 caracteres.",
                "El código tiene 6 caracteres.", "The code has 6 characters.");
        put("Buscando…", "Buscando…", "Buscando…", "Searching…");
        put("Código não encontrado.", "Código não encontrado.",
                "Código no encontrado.", "Code not found.");
        put("Minhas configurações anteriores",
                "Minhas configurações anteriores", "Mis ajustes anteriores",
                "My previous settings");
        put("RESTAURAR", "RESTAURAR", "RESTAURAR", "RESTORE");
        put("Suas configurações foram restauradas e já estão valendo.",
                "Suas configurações foram restauradas e já estão valendo.",
                "Tus ajustes se han restaurado y ya están activos.",
                "Your settings have been restored and are now active.");
        put("Não foi possível restaurar.", "Não foi possível restaurar.",
                "No se pudo restaurar.", "Could not restore.");
        put("Meus presets salvos", "Meus presets salvos",
                "Mis presets guardados", "My saved presets");
        put("O QUE VOCÊ QUER COPIAR?", "O QUE VOCÊ QUER COPIAR?",
                "¿QUÉ QUIERES COPIAR?", "WHAT DO YOU WANT TO COPY?");
        put("outro jogador", "outro jogador", "otro jugador", "another player");
        put("Aplicar o que está marcado", "Aplicar o que está marcado",
                "Aplicar lo marcado", "Apply selected settings");
        put("APLICAR", "APLICAR", "APLICAR", "APPLY");
        put("Nada mudou: suas configurações já eram essas.",
                "Nada mudou: suas configurações já eram essas.",
                "Nada cambió: tus ajustes ya eran esos.",
                "Nothing changed: your settings already matched.");
        put("Código inválido.", "Código inválido.", "Código inválido.", "Invalid code.");
        put("Sem conexão.", "Sem conexão.", "Sin conexión.", "No connection.");
        put("Entre no jogo com a sua conta primeiro.",
                "Entre no jogo com a sua conta primeiro.",
                "Entra al juego con tu cuenta primero.",
                "Join the game with your account first.");
        put("Entre novamente na sua conta.", "Entre novamente na sua conta.",
                "Vuelve a entrar en tu cuenta.",
                "Sign in to your account again.");
        put("Suas configurações passaram do tamanho permitido.",
                "Suas configurações passaram do tamanho permitido.",
                "Tus ajustes superan el tamaño permitido.",
                "Your settings exceed the allowed size.");
        put("Não foi possível falar com o servidor.",
                "Não foi possível falar com o servidor.",
                "No se pudo contactar con el servidor.",
                "Could not contact the server.");
        // From here on, the share.* rows hold only pattern texts. share.capacity takes one
        // integer: format(context, "share.capacity", 5) gives "You can have up to 5. Delete one to
        // create another." share.count takes the current count and then the limit, for example 2
        // and 5 giving "You have 2 of 5."
        put("share.capacity", "Você pode ter até %1$d. Apague um para criar outro.",
                "Puedes tener hasta %1$d. Elimina uno para crear otro.",
                "You can have up to %1$d. Delete one to create another.");
        put("share.count", "Você tem %1$d de %2$d.", "Tienes %1$d de %2$d.",
                "You have %1$d of %2$d.");
        put("share.opening", "Abrindo %1$s…", "Abriendo %1$s…", "Opening %1$s…");
        put("share.deleting", "Apagando %1$s…", "Eliminando %1$s…",
                "Deleting %1$s…");
        put("share.author", "Código de %1$s. O que ficar desmarcado não muda nada seu.",
                "Código de %1$s. Lo que no marques no cambia tus ajustes.",
                "Code by %1$s. Unchecked settings will not change yours.");
        put("share.applied", "Pronto: %1$d ajustes copiados e já valendo. Suas configurações anteriores ficaram salvas em Usar um código.",
                "Listo: %1$d ajustes copiados y activos. Tus ajustes anteriores se guardaron en Usar un código.",
                "Done: %1$d settings copied and active. Your previous settings are saved under Use a code.");
        put("share.limit", "Você já tem %1$d presets. Apague um em \"Meus presets\".",
                "Ya tienes %1$d presets. Elimina uno en \"Mis presets\".",
                "You already have %1$d presets. Delete one under \"My presets\".");
        // The plural pattern and the plain singular row below it are separate entries, and nothing
        // in this class chooses between them. format(context, "share.uses", 1) would yield "used 1
        // times", so the caller has to pick "usado 1 vez" itself when the count is one.
        put("share.uses", "usado %1$d vezes", "usado %1$d veces", "used %1$d times");
        put("usado 1 vez", "usado 1 vez", "usado 1 vez", "used once");
        // This lookup string and the two rows after it are written without accents, while their
        // Portuguese texts have them. Callers must pass the unaccented form to find these rows.
        put("Entre na sua conta antes de usar um codigo.", "Entre na sua conta antes de usar um código.",
                "Entra en tu cuenta antes de usar un código.", "Sign in before using a code.");
        put("Nao foi possivel guardar suas configuracoes atuais.", "Não foi possível guardar suas configurações atuais.",
                "No se pudieron guardar tus ajustes actuales.", "Could not save your current settings.");
        put("Nenhuma configuracao anterior salva.", "Nenhuma configuração anterior salva.",
                "No hay ajustes anteriores guardados.", "No previous settings saved.");
        put("Configuracao anterior indisponivel.", "Configuração anterior indisponível.",
                "Ajustes anteriores no disponibles.", "Previous settings unavailable.");
        put("Escolha ao menos uma categoria", "Escolha ao menos uma categoria",
                "Elige al menos una categoría", "Choose at least one category");
        put("Nada para compartilhar nessas categorias", "Nada para compartilhar nessas categorias",
                "Nada que compartir en esas categorías", "Nothing to share in those categories");
        put("Configurações locais ilegíveis", "Configurações locais ilegíveis",
                "Ajustes locales ilegibles", "Local settings unreadable");
        put("Gráficos e desempenho", "Gráficos e desempenho",
                "Gráficos y rendimiento", "Graphics and performance");
        put("Qualidade visual, céu, água, sombras, luzes e suas distâncias, reflexos, FPS e resolução.",
                "Qualidade visual, céu, água, sombras, luzes e suas distâncias, reflexos, FPS e resolução.",
                "Calidad visual, cielo, agua, sombras, luces y sus distancias, reflejos, FPS y resolución.",
                "Visual quality, sky, water, shadows, lights and their distances, reflections, FPS and resolution.");
        put("Controles e mira", "Controles e mira",
                "Controles y mira", "Controls and crosshair");
        put("Modo de direção, modo e sensibilidade da mira, teclado, inverter visualização e subida automática.",
                "Modo de direção, modo e sensibilidade da mira, teclado, inverter visualização e subida automática.",
                "Modo de conducción, modo y sensibilidad de mira, teclado, vista invertida y subida automática.",
                "Steering mode, aim mode and sensitivity, keyboard, inverted view and auto climb.");
        put("HUD e indicadores", "HUD e indicadores", "HUD e indicadores", "HUD and indicators");
        put("Posição, tamanho e indicadores visíveis do HUD, botões e widgets.",
                "Posição, tamanho e indicadores visíveis do HUD, botões e widgets.",
                "Posición, tamaño e indicadores visibles del HUD, botones y widgets.",
                "Position, size and visible HUD indicators, buttons and widgets.");
        put("Áudio e voz", "Áudio e voz", "Audio y voz", "Audio and voice");
        put("Volume de efeitos e rádio, bate-papo por voz e a música das telas.",
                "Volume de efeitos e rádio, bate-papo por voz e a música das telas.",
                "Volumen de efectos y radio, chat de voz y música de las pantallas.",
                "Effects and radio volume, voice chat and screen music.");
        // The lookup string here is the full Portuguese sentence, including its final period. Long
        // lookup strings work the same as short ones, but a caller must pass every character
        // exactly for the row to be found.
        put("Inclinação, zoom, tamanho e se o radar gira com o jogador.",
                "Inclinação, zoom, tamanho e se o radar gira com o jogador.",
                "Inclinación, zoom, tamaño y si el radar gira con el jugador.",
                "Tilt, zoom, size and whether the radar rotates with the player.");
        put("Animações favoritas", "Animações favoritas", "Animaciones favoritas",
                "Favorite animations");
        put("A lista de animações marcadas como favoritas.",
                "A lista de animações marcadas como favoritas.",
                "La lista de animaciones marcadas como favoritas.",
                "The list of animations marked as favorites.");
    }

    /**
     * Blocks creating instances, so the table is reached only through the static methods.
     */
    private HypeLot2AuxText() {
    }

    /**
     * Translates a message that may carry a detail after a known prefix. It checks the three
     * prefixes first; on a match it translates only the prefix and appends the rest as it was.
     * Otherwise it looks up the whole message through label. For example, "Valor fora do limite:
     * 120" becomes "Value out of range: 120" when English is chosen.
     */
    static String error(Context context, String message) {
        // Returns an empty string instead of null, so the result can always be shown or
        // concatenated. label itself has no such check: a null key finds no row and comes back as
        // null.
        if (message == null) {
            return "";
        }
        // Must match the lookup strings of the three prefix rows character for character,
        // including the trailing space. None of the prefixes starts with another, so their order
        // does not change which one matches.
        final String[] prefixes = {"Opção inválida: ", "Valor fora do limite: ", "Valor inválido: "};
        for (String prefix : prefixes) {
            if (message.startsWith(prefix)) {
                // Rebuilds the message as the translated prefix plus everything after the
                // Portuguese prefix. For example, "Opção inválida: mira" becomes "Opción inválida:
                // mira" in Spanish. The detail is never translated.
                return label(context, prefix) + message.substring(prefix.length());
            }
        }
        // Messages without a known prefix are treated as a full lookup string. "Código muito
        // grande" becomes "Code too long" in English, and a message with no row comes back
        // unchanged.
        return label(context, message);
    }

    /**
     * Gets the pattern for the key from label and fills it with args. If the key has no row, the
     * key itself becomes the pattern, so an unlisted string containing format specifiers is still
     * filled in.
     */
    static String format(Context context, String key, Object... args) {
        // Locale.ROOT keeps number formatting, such as the digits printed for %d, independent of
        // the device's default locale. The chosen language affects only which pattern is used, not
        // how the arguments are rendered.
        return String.format(Locale.ROOT, label(context, key), args);
    }

    /**
     * Central lookup used by format and error. It finds the row for the key, falls back to the key
     * when there is none, and to the Portuguese column when there is no context. Otherwise it
     * passes all three columns on so that the choice can be made for the context.
     */
    static String label(Context context, String key) {
        // HashMap lookup on the exact string, so case, accents, spacing and punctuation all have
        // to match a lookup string given to put.
        String[] value = TEXT.get(key);
        if (value == null) {
            // Unknown keys come back unchanged, so untranslated text still shows as written. A
            // null key also lands here and returns null.
            return key;
        }
        if (context == null) {
            // Without a context there is nothing to choose a language from, so the Portuguese
            // column, index 0, is returned.
            return value[0];
        }
        // Passes the Portuguese, Spanish and English columns in that order. Which of them is shown
        // for this context is decided by HypeLanguage.text.
        return HypeLanguage.text(context, value[0], value[1], value[2]);
    }

    // Stores the Portuguese, Spanish and English texts under the given key.
    private static void put(String key, String pt, String es, String en) {
        // The array order Portuguese, Spanish, English is what label relies on for indices 0, 1
        // and 2. HashMap.put replaces an earlier value, so if the same lookup string were
        // registered twice, only the later row would remain.
        TEXT.put(key, new String[]{pt, es, en});
    }
}
