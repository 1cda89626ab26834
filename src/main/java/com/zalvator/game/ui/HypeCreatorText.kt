/*
 * Translates Portuguese character-creator labels into Spanish or English, based on the language
 * HypeLanguage reports. It returns the text unchanged when the language is pt-BR or no Context is
 * given. label first looks for a whole-string match in the row table. If there is none, it splits
 * compound labels into pieces and translates each piece by calling itself, so every composite
 * label reduces to table entries. The pieces come from a tattoo prefix, the ': ' and ' · '
 * separators, a trailing number, or a known leading prefix. Text that matches nothing at any stage
 * comes back as given.
 */
package com.zalvator.game.ui

import android.content.Context
import com.zalvator.launcher.util.HypeLanguage

/**
 * Column 0 of each row is the lookup key, and the column index chosen in label selects the output
 * language.
 */
object HypeCreatorText {
    // Each row: Portuguese (source text), Spanish, English
    private val rows = arrayOf(
        arrayOf("DNA", "ADN", "DNA"),
        arrayOf("Rosto", "Cara", "Face"),
        arrayOf("Barbeiro", "Barbería", "Barber"),
        arrayOf("Corpo", "Cuerpo", "Body"),
        arrayOf("Cabelo", "Cabello", "Hair"),
        arrayOf("Óculos", "Gafas", "Glasses"),
        arrayOf("Máscaras", "Máscaras", "Masks"),
        arrayOf("Barba", "Barba", "Beard"),
        arrayOf("Sobrancelha", "Ceja", "Eyebrow"),
        arrayOf("Olhos", "Ojos", "Eyes"),
        arrayOf("Pele", "Piel", "Skin"),
        arrayOf("Acne", "Acné", "Acne"),
        arrayOf("Maquiagem", "Maquillaje", "Makeup"),
        arrayOf("Sombra", "Sombra de ojos", "Eyeshadow"),
        arrayOf("Blush", "Colorete", "Blush"),
        arrayOf("Batom", "Labial", "Lipstick"),
        arrayOf("Pelos", "Vello", "Body hair"),
        arrayOf("Unhas", "Uñas", "Nails"),
        arrayOf("Pescoço", "Cuello", "Neck"),
        arrayOf("Peito", "Pecho", "Chest"),
        arrayOf("Barriga", "Abdomen", "Stomach"),
        arrayOf("Costas", "Espalda", "Back"),
        arrayOf("Lombar", "Zona lumbar", "Lower back"),
        arrayOf("Braço", "Brazo", "Arm"),
        arrayOf("Perna", "Pierna", "Leg"),
        arrayOf("Original", "Original", "Original"),
        arrayOf("Sem cabelo", "Sin cabello", "No hair"),
        arrayOf("Nenhum", "Ninguno", "None"),
        arrayOf("Nenhuma", "Ninguna", "None"),
        arrayOf("Coração", "Corazón", "Heart"),
        arrayOf("Juliet preto", "Juliet negro", "Black Juliet"),
        arrayOf("Bandana tática", "Bandana táctica", "Tactical bandana"),
        arrayOf("Balaclava clássica", "Pasamontañas clásico", "Classic balaclava"),
        arrayOf("Máscara química", "Máscara química", "Gas mask"),
        arrayOf("Máscara de solda", "Máscara de soldadura", "Welding mask"),
        arrayOf("ESTILOS", "ESTILOS", "STYLES"),
        arrayOf("Posição atual", "Posición actual", "Current position"),
        arrayOf("Criar Personagem", "Crear personaje", "Create character"),
        arrayOf("Salvar alterações", "Guardar cambios", "Save changes"),
        arrayOf("Sair sem alterações", "Salir sin cambios", "Leave without changes"),
        arrayOf("Sair sem salvar", "Salir sin guardar", "Leave without saving"),
        arrayOf("ROUPAS", "ROPA", "CLOTHES"),
        arrayOf("CÂMERA", "CÁMARA", "CAMERA"),
        arrayOf("Fechar painel", "Cerrar panel", "Close panel"),
        arrayOf("Rotação", "Rotación", "Rotation"),
        arrayOf("Ângulos", "Ángulos", "Angles"),
        arrayOf("Corpo inteiro", "Cuerpo completo", "Full body"),
        arrayOf("Pés", "Pies", "Feet"),
        arrayOf("Padrão", "Predeterminada", "Default"),
        arrayOf("Braços cruzados", "Brazos cruzados", "Arms crossed"),
        arrayOf("Entendi  ✓", "Entendido  ✓", "Got it  ✓"),
        arrayOf("Luz", "Luz", "Light"),
        arrayOf("Principal", "Principal", "Primary"),
        arrayOf("Mechas", "Mechas", "Highlights"),
        arrayOf("Detalhes", "Detalles", "Details"),
        arrayOf("Cancelar", "Cancelar", "Cancel"),
        arrayOf("Usar cor", "Usar color", "Use color"),
        arrayOf("Suas escolhas aparecem aqui.", "Tus elecciones aparecen aquí.", "Your selections appear here."),
        arrayOf("Conclua e confirme seu personagem para entrar no jogo.", "Termina y confirma tu personaje para entrar al juego.", "Finish and confirm your character to enter the game."),
        arrayOf("Estilo anterior", "Estilo anterior", "Previous style"),
        arrayOf("Próximo estilo", "Siguiente estilo", "Next style"),
        arrayOf("Número do estilo", "Número del estilo", "Style number"),
        arrayOf("Escolher roupas", "Elegir ropa", "Choose clothes"),
        arrayOf("Abrir painel de câmera", "Abrir panel de cámara", "Open camera panel"),
        arrayOf("Fechar painel de câmera", "Cerrar panel de cámara", "Close camera panel"),
        arrayOf("Ajuda da câmera", "Ayuda de la cámara", "Camera help"),
        arrayOf("Rotação do personagem", "Rotación del personaje", "Character rotation"),
        arrayOf("Zoom da câmera", "Zoom de la cámara", "Camera zoom"),
        arrayOf("Ajustar rotação", "Ajustar rotación", "Adjust rotation"),
        arrayOf("Ajustar zoom", "Ajustar zoom", "Adjust zoom"),
        arrayOf("Corpo bloqueado na criação", "Cuerpo bloqueado durante la creación", "Body locked during creation"),
        arrayOf("Cor RGB selecionada", "Color RGB seleccionado", "Selected RGB color")
    )

    /**
     * Column 1 gives Spanish and column 2 gives English, so any language other than es and pt-BR
     * falls back to English.
     */
    fun label(context: Context?, value: String): String {
        if (context == null) return value
        val language = HypeLanguage.get(context)
        // pt-BR returns early because column 0 is already the Portuguese text, which also skips
        // every splitting step below.
        val languageIndex = when (language) { "es" -> 1; "pt-BR" -> return value; else -> 2 }
        // The whole-string lookup ignores case, so 'CABELO' matches the 'Cabelo' row. If the input
        // was all capitals the result is uppercased too, so 'ROUPAS' in English gives 'CLOTHES';
        // strings with no letters also count as all capitals here.
        rows.firstOrNull { it[0].equals(value, ignoreCase = true) }
            ?.let { return if (value == value.uppercase()) it[languageIndex].uppercase() else it[languageIndex] }
        // This is checked before the ' · ' split so the tattoo prefix is translated as a unit:
        // 'Tatuagem · Braço' becomes 'Tattoo · Arm' in English. The prefix test is case-sensitive,
        // and only the text after the first '· ' is translated further.
        if (value.startsWith("Tatuagem · ")) return (if (languageIndex == 1) "Tatuaje · " else "Tattoo · ") + label(context, value.substringAfter("· "))
        // Each side of ': ' is translated separately and the sides are rejoined, so 'Cor do
        // Cabelo: Principal' in English gives 'Color of Hair: Primary'.
        if (": " in value && !value.startsWith("Categoria: ", true)) return value.split(": ").joinToString(": ") { label(context, it) }
        // Dot separators are handled only after the colon split, so each half of a colon split can
        // still be split on ' · ' in its own call.
        if (" · " in value) return value.split(" · ").joinToString(" · ") { label(context, it) }
        // A trailing space and number are peeled off, and the text before them is translated on
        // its own, so 'Braço 3' gives 'Arm 3' in English. The lazy first group leaves the whole
        // digit run to the second group.
        Regex("^(.+?) ([0-9]+)$").matchEntire(value)?.let { return label(context, it.groupValues[1]) + " " + it.groupValues[2] }
        // Known prefixes use the same column order as rows, and whatever follows a matched prefix
        // is translated recursively.
        val fixed = arrayOf(
            arrayOf("do ", "de ", "of "), arrayOf("da ", "de ", "of "), arrayOf("Canal ", "Canal ", "Channel "),
            arrayOf("Cor do ", "Color de ", "Color of "), arrayOf("Cor da ", "Color de ", "Color of "),
            arrayOf("COR ", "COLOR ", "COLOR "), arrayOf("Prévia de ", "Vista previa de ", "Preview of "),
            arrayOf("Categoria: ", "Categoría: ", "Category: "),
            arrayOf("Selecionar cor ", "Seleccionar color ", "Select color "),
            arrayOf("Selecionar ", "Seleccionar ", "Select "),
            arrayOf("Remover ", "Quitar ", "Remove "),
            arrayOf("Abrir seletor RGB ", "Abrir selector RGB ", "Open RGB picker "),
            arrayOf("Espectro de cores ", "Espectro de colores ", "Color spectrum "),
            arrayOf("Luminosidade ", "Luminosidad ", "Brightness ")
        )
        // firstOrNull takes the first prefix that matches ignoring case. Longer prefixes must
        // therefore come before shorter ones that share their start: 'Selecionar cor ' precedes
        // 'Selecionar ' so that 'Selecionar cor X' is not handled as 'Selecionar ' followed by
        // 'cor X'.
        fixed.firstOrNull { value.startsWith(it[0], true) }?.let {
            // The remainder is cut at the matched prefix's own length, so Spanish 'Cor do Cabelo'
            // gives 'Color de ' plus 'Cabello'. An all-capital input makes the joined result all
            // capitals.
            return (it[languageIndex] + label(context, value.substring(it[0].length))).let { translated -> if (value == value.uppercase()) translated.uppercase() else translated }
        }
        // Reached when no rule applies, which includes split pieces that have no row.
        return value
    }
}
