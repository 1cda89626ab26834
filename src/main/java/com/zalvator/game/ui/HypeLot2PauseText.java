/*
 * Keeps a fixed table of pause-menu and settings labels in Portuguese, Spanish and English, and
 * turns a lookup key into the text to show. The static initializer fills one shared map through
 * the two add overloads before any lookup can run. label looks a key up and hands the three
 * variants to HypeLanguage.text. If the key is unknown it returns the key itself, and if the
 * context is null it returns the Portuguese variant. format puts the resolved text through
 * String.format, so the same keys serve both plain labels and patterns with numeric or string
 * placeholders.
 */
package com.zalvator.game.ui;

import android.content.Context;

import com.zalvator.launcher.util.HypeLanguage;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Holds only static members and has a private constructor, so it is used purely through label and
 * format.
 */
final class HypeLot2PauseText {
    /**
     * Maps a lookup key to a three-slot array: index 0 is Portuguese, 1 is Spanish and 2 is
     * English. Every add overload writes that same order, so label can index any entry the same
     * way. Only add writes to the map, and add is called only from the static initializer. Class
     * initialization finishes before any thread can call label, which makes the filled map visible
     * to all callers without extra locking.
     */
    private static final Map<String, String[]> TEXT = new HashMap<>();

    static {
        // Lookup is exact and case-sensitive. "MAPA" and similar upper-case section titles are
        // therefore separate entries from mixed-case labels: "MIRA" here and "Mira" further down
        // are two different keys. A caller passing "mapa" gets no match and sees "mapa" unchanged.
        add("MAPA", "MAPA", "MAP");
        add("CONTROLES", "CONTROLES", "CONTROLS");
        add("JOGO", "JUEGO", "GAME");
        add("ÁUDIO", "AUDIO", "AUDIO");
        add("CONFIGURAÇÕES", "CONFIGURACIÓN", "SETTINGS");
        add("MIRA", "MIRA", "CROSSHAIR");
        add("SAIR", "SALIR", "EXIT");
        // The bullet character and its surrounding spaces are part of the key, so the caller must
        // pass this exact string to get a translation.
        add("Arraste para mover • toque para marcar destino", "Arrastra para mover • toca para marcar un destino", "Drag to move • tap to mark a destination");
        add("Toque", "Táctil", "Touch");
        add("Teclado e mouse", "Teclado y ratón", "Keyboard and mouse");
        add("Mira", "Mira", "Crosshair");
        add("Indicadores do HUD", "Indicadores del HUD", "HUD indicators");
        add("Personalizar mira", "Personalizar mira", "Customize crosshair");
        add("Teclado físico (PC)", "Teclado físico (PC)", "Physical keyboard (PC)");
        add("Capturar mouse automaticamente", "Capturar el ratón automáticamente", "Capture mouse automatically");
        add("Teclas e mouse", "Teclas y ratón", "Keys and mouse");
        add("Vida", "Salud", "Health");
        add("Colete", "Chaleco", "Armor");
        add("Fome", "Hambre", "Hunger");
        add("Sede", "Sed", "Thirst");
        add("Oxigênio", "Oxígeno", "Oxygen");
        add("Localização", "Ubicación", "Location");
        add("Dinheiro", "Dinero", "Money");
        add("Velocidade", "Velocidad", "Speed");
        add("Barra do velocímetro", "Barra del velocímetro", "Speedometer bar");
        add("Marcha", "Marcha", "Gear");
        add("Combustível", "Combustible", "Fuel");
        add("Motor", "Motor", "Engine");
        add("Cadeado", "Cerradura", "Lock");
        add("Cinto no velocímetro", "Cinturón en el velocímetro", "Speedometer seatbelt");
        add("Mostrar", "Mostrar", "Show");
        add("Ocultar", "Ocultar", "Hide");
        add("Editar controles", "Editar controles", "Edit controls");
        add("Modo de direção", "Modo de conducción", "Steering mode");
        add("Analógico", "Analógico", "Analog");
        add("Botões", "Botones", "Buttons");
        add("Deslizar", "Deslizar", "Swipe");
        add("Inverter Visualização", "Invertir vista", "Invert view");
        add("Direção analógica da bicicleta", "Dirección analógica de bicicleta", "Analog bicycle steering");
        add("Sensibilidade do controle analógico", "Sensibilidad del control analógico", "Analog control sensitivity");
        add("Subida automática", "Subida automática", "Auto climb");
        add("Segurar arma erguida dentro do carro", "Mantener el arma levantada en el coche", "Keep weapon raised in the car");
        add("Modo de mira", "Modo de apuntado", "Aim mode");
        add("Alternar ao tocar", "Alternar al tocar", "Tap to toggle");
        add("Pressionada", "Mantener pulsado", "Hold");
        add("Teclado", "Teclado", "Keyboard");
        add("Escolher teclado do Android", "Elegir teclado de Android", "Choose Android keyboard");
        add("Visual", "Visual", "Visual");
        add("Câmera", "Cámara", "Camera");
        add("Notificações de organizações", "Notificaciones de organizaciones", "Organization notifications");
        add("Aparecer ao receber", "Mostrar al recibir", "Show when received");
        add("Legendas do jogo", "Subtítulos del juego", "Game subtitles");
        add("Altura em veículos", "Altura en vehículos", "Vehicle camera height");
        add("Baixa", "Baja", "Low");
        add("Alta", "Alta", "High");
        add("Estilo de câmera", "Estilo de cámara", "Camera style");
        add("Seguir", "Seguir", "Follow");
        add("Cinematográfica", "Cinematográfica", "Cinematic");
        add("Primeira pessoa (a pé e em veículos)", "Primera persona (a pie y en vehículos)", "First person (on foot and in vehicles)");
        add("Campo de visão em primeira pessoa", "Campo de visión en primera persona", "First-person field of view");
        add("Altura em primeira pessoa", "Altura en primera persona", "First-person height");
        add("Posição para frente em primeira pessoa", "Posición adelantada en primera persona", "First-person forward position");
        add("Movimento da cabeça em primeira pessoa", "Movimiento de cabeza en primera persona", "First-person head movement");
        add("Sensibilidade geral", "Sensibilidad general", "General sensitivity");
        add("Sensibilidade em mira", "Sensibilidad al apuntar", "Aim sensitivity");
        add("Mouse: sensibilidade horizontal", "Ratón: sensibilidad horizontal", "Mouse: horizontal sensitivity");
        add("Mouse: sensibilidade vertical", "Ratón: sensibilidad vertical", "Mouse: vertical sensitivity");
        add("Radar girando com a câmera", "Radar giratorio con la cámara", "Rotate radar with camera");
        add("Destino marcado", "Destino marcado", "Marked destination");
        add("Geral", "General", "General");
        add("Notificações", "Notificaciones", "Notifications");
        add("Sons das notificações", "Sonidos de notificaciones", "Notification sounds");
        add("Som espacial", "Sonido espacial", "Spatial audio");
        add("Volume geral", "Volumen general", "Master volume");
        add("Volume dos veículos", "Volumen de vehículos", "Vehicle volume");
        add("Volume de músicas", "Volumen de música", "Music volume");
        add("Desligado", "Apagado", "Off");
        add("Ambiente", "Ambiente", "Environment");
        add("Ambiente e veículos", "Ambiente y vehículos", "Environment and vehicles");
        add("Só veículos", "Solo vehículos", "Vehicles only");
        add("Volume da JBL (só para você)", "Volumen de JBL (solo para ti)", "JBL volume (only for you)");
        add("Som das notificações", "Sonido de notificaciones", "Notification sound");
        add("Ativado", "Activado", "Enabled");
        add("Desativado", "Desactivado", "Disabled");
        add("Mutado", "Silenciado", "Muted");
        add("Avisos do jogo e dos aplicativos do telefone.", "Avisos del juego y de las aplicaciones del teléfono.", "Game and phone app notifications.");
        add("Rádio auto-tune", "Sintonización automática de radio", "Radio auto-tune");
        add("Volume", "Volumen", "Volume");
        add("Estação de rádio", "Emisora de radio", "Radio station");
        add("Bate-papo de voz ativado", "Chat de voz activado", "Voice chat enabled");
        add("OUVINDO", "ESCUCHANDO", "LISTENING");
        add("Volume do bate-papo", "Volumen del chat", "Chat volume");
        add("FALANDO", "HABLANDO", "SPEAKING");
        add("Microfone ativado", "Micrófono activado", "Microphone enabled");
        add("Supressão de ruído", "Supresión de ruido", "Noise suppression");
        add("Modo de bate-papo com voz", "Modo de chat de voz", "Voice chat mode");
        add("Pressione para falar", "Pulsar para hablar", "Push to talk");
        add("Sensibilidade do microfone", "Sensibilidad del micrófono", "Microphone sensitivity");
        add("Filtro leve; não remove eco. Fala contínua: até 2 minutos.", "Filtro ligero; no elimina el eco. Habla continua: hasta 2 minutos.", "Light filter; does not remove echo. Continuous speech: up to 2 minutes.");
        add("Gráficos", "Gráficos", "Graphics");
        add("Efeitos", "Efectos", "Effects");
        add("Cinematográfico", "Cinematográfico", "Cinematic");
        add("Tela", "Pantalla", "Display");
        add("Bate-papo", "Chat", "Chat");
        add("Compartilhar", "Compartir", "Share");
        add("Diagnóstico", "Diagnóstico", "Diagnostics");
        add("Visual melhorado (equilibrado)", "Visual mejorado (equilibrado)", "Enhanced visuals (balanced)");
        add("Brilho da tela", "Brillo de pantalla", "Screen brightness");
        add("Contraste", "Contraste", "Contrast");
        add("Saturação", "Saturación", "Saturation");
        add("Distância dos jogadores", "Distancia de jugadores", "Player distance");
        add("Ilimitada", "Ilimitada", "Unlimited");
        add("Qualidade do reflexo dos veículos", "Calidad de reflejos de vehículos", "Vehicle reflection quality");
        add("Baixo", "Bajo", "Low");
        // This entry is keyed by the Portuguese word and gives English "Mid-range". The
        // four-argument "Medium" entry below also shows Portuguese "Médio" but gives English
        // "Medium". Which English word appears therefore depends on which key the caller passes.
        add("Médio", "Medio", "Mid-range");
        add("Alto", "Alto", "High");
        add("Escala de renderização", "Escala de renderizado", "Render scale");
        add("Efeitos de Partículas", "Efectos de partículas", "Particle effects");
        add("Névoa", "Niebla", "Fog");
        add("Névoa volumétrica", "Niebla volumétrica", "Volumetric fog");
        add("Marcas de derrapagem", "Marcas de derrape", "Skid marks");
        add("Iluminar o personagem", "Iluminar al personaje", "Character lighting");
        add("Sombras de jogadores", "Sombras de jugadores", "Player shadows");
        add("Sombras de veículos", "Sombras de vehículos", "Vehicle shadows");
        add("Sombras do mundo", "Sombras del mundo", "World shadows");
        add("Água realista", "Agua realista", "Realistic water");
        add("Reflexos no chão (chuva)", "Reflejos en el suelo (lluvia)", "Ground reflections (rain)");
        add("Luz dos postes no chão", "Luz de farolas en el suelo", "Streetlight ground lighting");
        add("Brilho das janelas", "Brillo de ventanas", "Window glow");
        add("Brilho das luzes (bloom)", "Resplandor de luces (bloom)", "Light glow (bloom)");
        add("Raios de sol", "Rayos de sol", "Sun rays");
        add("Oclusão (mais FPS; pode esconder prédios)", "Oclusión (más FPS; puede ocultar edificios)", "Occlusion (more FPS; may hide buildings)");
        add("Grama", "Hierba", "Grass");
        add("Luzes distantes", "Luces lejanas", "Distant lights");
        add("Alcance das luzes distantes", "Alcance de luces lejanas", "Distant light range");
        add("Atmosfera", "Atmósfera", "Atmosphere");
        add("Sombras dinâmicas", "Sombras dinámicas", "Dynamic shadows");
        add("Clássico", "Clásico", "Classic");
        add("Adicionais", "Adicionales", "Additional");
        add("Distância dos detalhes", "Distancia de detalles", "Detail distance");
        add("Ajustar detalhes distantes para manter FPS", "Ajustar detalles lejanos para mantener los FPS", "Adjust distant details to maintain FPS");
        add("Nitidez", "Nitidez", "Sharpness");
        add("Anti-serrilhado (FXAA)", "Antialiasing (FXAA)", "Anti-aliasing (FXAA)");
        add("Filtro anisotrópico", "Filtro anisotrópico", "Anisotropic filtering");
        add("Tom de filme (ACES)", "Tono de película (ACES)", "Film tone (ACES)");
        add("Nuvens e lua", "Nubes y luna", "Clouds and moon");
        add("Coronas (brilho das luzes)", "Coronas (resplandor de luces)", "Coronas (light glow)");
        add("Qualidade dos efeitos", "Calidad de efectos", "Effect quality");
        add("Máximo", "Máximo", "Maximum");
        add("Estilo", "Estilo", "Style");
        add("Estilo 1", "Estilo 1", "Style 1");
        add("Estilo 2", "Estilo 2", "Style 2");
        add("Estilo 3", "Estilo 3", "Style 3");
        add("Exposição", "Exposición", "Exposure");
        add("Temperatura", "Temperatura", "Temperature");
        add("Contraste do estilo", "Contraste del estilo", "Style contrast");
        add("Proporção", "Proporción", "Aspect ratio");
        add("Automática", "Automática", "Automatic");
        add("Resolução", "Resolución", "Resolution");
        add("Mostrar FPS", "Mostrar FPS", "Show FPS");
        add("Mostrar debug", "Mostrar depuración", "Show debug");
        add("Compartilhar minhas configurações", "Compartir mi configuración", "Share my settings");
        add("Usar um código", "Usar un código", "Use a code");
        add("Antecipar cenário (teste)", "Anticipar el escenario (prueba)", "Preload scenery (test)");
        add("Desligado: comparação atual. Ligado: antecipar cenário. Reiniciar o jogo desliga o teste.", "Apagado: comparación actual. Activado: anticipar el escenario. Reiniciar el juego desactiva la prueba.", "Off: current comparison. On: preload scenery. Restarting the game disables this test.");
        add("Encerrar coleta", "Finalizar captura", "End capture");
        add("Medir desempenho · 60 segundos", "Medir rendimiento · 60 segundos", "Measure performance · 60 seconds");
        add("Ver / copiar código", "Ver / copiar código", "View / copy code");
        add("Enviar última coleta", "Enviar última captura", "Send latest capture");
        add("Descartar", "Descartar", "Discard");
        add("Aplicar", "Aplicar", "Apply");
        add("Configurações aplicadas", "Configuración aplicada", "Settings applied");
        add("Alterações não aplicadas", "Cambios sin aplicar", "Unapplied changes");
        add("Gráficos salvos", "Gráficos guardados", "Graphics saved");
        add("Taxa de quadros", "Tasa de fotogramas", "Frame rate");
        add("Abrir", "Abrir", "Open");
        add("Predefinição", "Preajuste", "Preset");
        add("Média", "Media", "Medium");
        add("Alcance dos objetos", "Alcance de objetos", "Object range");
        add("fator minimo", "factor mínimo", "minimum factor");
        add("Padrão", "Predeterminado", "Default");
        add("Alcance dos objetos: vale a partir da próxima abertura do jogo.", "Alcance de objetos: se aplica al volver a abrir el juego.", "Object range: takes effect the next time the game starts.");
        add("Restaurar padrões", "Restablecer valores predeterminados", "Restore defaults");
        add("Personalizado", "Personalizado", "Custom");
        // "Fraco" and "Entrada" both give Spanish "Básico" but have different Portuguese and
        // English texts. Two keys may share a translation, because only the key has to be unique.
        add("Fraco", "Básico", "Low-end");
        add("Forte", "Potente", "High-end");
        add("Muito Alto", "Muy alto", "Very high");
        add("Entusiasta", "Entusiasta", "Enthusiast");
        add("Economia", "Ahorro", "Economy");
        add("Equilibrado", "Equilibrado", "Balanced");
        add("Qualidade", "Calidad", "Quality");
        add("Entrada", "Básico", "Entry level");
        add("Intermediário", "Intermedio", "Midrange");
        add("Alto desempenho", "Alto rendimiento", "High performance");
        // These multiplier labels are fixed strings, not formatted numbers. The decimal comma in
        // the Portuguese and Spanish texts and the decimal point in English come from the table,
        // not from Locale.ROOT in format.
        add("1,3x", "1,3x", "1.3x");
        add("1,6x", "1,6x", "1.6x");
        add("2,0x", "2,0x", "2.0x");
        // The whole Portuguese paragraph is the key. Changing even one character here, or at the
        // call site, breaks the match, and label then shows the caller's Portuguese text in every
        // language.
        add("Meça o desempenho por 60 segundos no local da queda de FPS. Ao terminar, o diagnóstico será enviado ao Hype. Você receberá um código para consulta por 24 horas.",
                "Mide el rendimiento durante 60 segundos donde bajan los FPS. Al finalizar, el diagnóstico se enviará a Hype. Recibirás un código que podrás consultar durante 24 horas.",
                "Measure performance for 60 seconds where FPS drops. When finished, the diagnostic will be sent to Hype. You will receive a code that can be checked for 24 hours.");
        // Uses the four-argument add, so the key "Medium" is separate from the Portuguese "Médio"
        // key above. It supplies Portuguese "Médio" with English "Medium" instead of "Mid-range".
        add("Medium", "Médio", "Medio", "Medium");
        // Here the English text is used as the key, so the caller looks these entries up by their
        // English wording and still gets the Portuguese or Spanish text when that language is
        // chosen.
        add("Color grading", "Correção de cor", "Gradación de color", "Color grading");
        add("Vibrance", "Vivacidade", "Intensidad", "Vibrance");
        add("Diamantes", "Diamantes", "Diamonds");
        add("Radar", "Radar", "Radar");
        add("Rádio", "Radio", "Radio");
        add("Velocímetro", "Velocímetro", "Speedometer");
        add("Voz", "Voz", "Voice");
        // The "pause." keys hold format patterns with positional specifiers and are meant to be
        // read through format. For example, format(context, "pause.memory", 512, 2048) fills %1$d
        // with 512 and %2$d with 2048, giving "Video memory: 512 MB / 2048 MB" in English. %d
        // needs an integral argument, so passing a String or a double throws
        // IllegalFormatConversionException.
        add("pause.memory", "Memória de vídeo: %1$d MB / %2$d MB", "Memoria de vídeo: %1$d MB / %2$d MB", "Video memory: %1$d MB / %2$d MB");
        add("pause.texels", "Cache de texturas: %1$d Mi texels", "Caché de texturas: %1$d Mi texels", "Texture cache: %1$d Mi texels");
        // %1$s accepts any object through its string form, so the caller can pass the preset name
        // already resolved through label.
        add("pause.recommended", "Recomendado para este aparelho (%1$s)", "Recomendado para este dispositivo (%1$s)", "Recommended for this device (%1$s)");
    }

    /**
     * Never called, so the class cannot be instantiated.
     */
    private HypeLot2PauseText() {
    }

    /**
     * First resolves the key through label, then formats the result with Locale.ROOT, so %d output
     * does not change with the device's locale. If the key is unknown, the key itself becomes the
     * format pattern, and any '%' in it is read as a specifier. Passing fewer arguments than the
     * pattern references throws MissingFormatArgumentException, while extra arguments are ignored.
     */
    static String format(Context context, String key, Object... args) {
        return String.format(Locale.ROOT, label(context, key), args);
    }

    /**
     * Resolves in three steps: an unknown key is returned as is, a null context gives Portuguese,
     * and otherwise HypeLanguage.text chooses. It never returns null for a non-null key, because
     * every stored array is filled from string literals.
     */
    static String label(Context context, String key) {
        String[] values = TEXT.get(key);
        // Untranslated text falls back to what the caller passed. For a Portuguese label missing
        // from the table, Portuguese is shown in every language, and a missing "pause." key shows
        // the raw key.
        if (values == null) {
            return key;
        }
        // Without a context, slot 0 is returned directly and HypeLanguage is never consulted. A
        // caller with no context therefore always gets the Portuguese text.
        if (context == null) {
            return values[0];
        }
        // Passes the Portuguese, Spanish and English variants in that order, and leaves the choice
        // of which one to show to HypeLanguage.text.
        return HypeLanguage.text(context, values[0], values[1], values[2]);
    }

    /**
     * The Portuguese text is both the key and slot 0, so a call site can pass the Portuguese label
     * it already has. Calling put again with the same key replaces the earlier array.
     */
    private static void add(String pt, String es, String en) {
        TEXT.put(pt, new String[]{pt, es, en});
    }

    // For entries whose lookup key differs from the Portuguese text.
    private static void add(String key, String pt, String es, String en) {
        // Keeps the same slot order as the three-argument overload, so label treats both kinds of
        // entry alike, and only the key differs from slot 0.
        TEXT.put(key, new String[]{pt, es, en});
    }
}
