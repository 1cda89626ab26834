/*
 * Pause menu › Configurações › Compartilhar: shares the chosen setting categories as a code and
 * applies the chosen categories of a received code, over the launcher's HypeConfigShare. The code
 * is the HypeConfigShare envelope, deflated and written in Base32 (A-Z, 2-7), shown in groups of
 * five; HypeConfigShare.cleanCode drops the separators and case a person adds when typing it
 * back. Applying first keeps a restore point (HypeConfigShare.saveRestorePoint), which "Voltar às
 * originais" reimports.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.CheckBox
import android.widget.LinearLayout
import com.zalvator.launcher.util.HypeConfigShare
import java.io.ByteArrayOutputStream
import java.util.zip.Deflater
import java.util.zip.Inflater

/**
 * encode and decode turn a JSON snapshot into the shared code and back.
 */
object HypeConfigShareMenu {
    /**
     * 32 symbols, so each one carries 5 bits.
     */
    private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

    fun showShare(a: Activity) {
        // Every category is offered and starts ticked.
        val (view, chosen) = choices(a, HypeConfigShare.CATEGORIES.toList())
        HypeNuiModal.Builder(a).setTitle("Compartilhar configurações")
            .setMessage("Escolha o que vai no código.").setView(view)
            .setPositiveButton("Gerar código") {
                try {
                    // chosen() is read when the button is tapped, so boxes unticked before that
                    // are left out; an IllegalArgumentException's message is shown in a modal.
                    val code = encode(HypeConfigShare.buildSnapshot(a, chosen()))
                    // The grouping is only for display: "ABCDEFGHIJK" shows as "ABCDE-FGHIJ-K",
                    // and the clipboard gets the code without dashes.
                    HypeNuiModal.Builder(a).setTitle("Seu código")
                        .setMessage(code.chunked(5).joinToString("-"))
                        .setPositiveButton("Copiar") {
                            (a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                                .setPrimaryClip(ClipData.newPlainText("Hype", code))
                        }
                        .setNegativeButton("Fechar", null).show()
                } catch (e: IllegalArgumentException) { message(a, e.message) }
            }
            .setNegativeButton("Cancelar", null).show()
    }

    fun showUse(a: Activity) {
        HypeTextInput.open(a, "Código de configurações", "", 8192, false) { raw ->
            val code = try { decode(HypeConfigShare.cleanCode(raw)) } catch (e: Exception) { null }
            // A code whose categories can't be read, or that holds none, is rejected the same way.
            val offered = code?.let { runCatching { HypeConfigShare.categoriesIn(it) }.getOrNull() }
            if (code == null || offered.isNullOrEmpty()) { message(a, "Código inválido."); return@open }
            // Only categories present in the received code are offered.
            val (view, chosen) = choices(a, offered)
            HypeNuiModal.Builder(a).setTitle("Usar código")
                .setMessage("Escolha o que aplicar; o resto fica como está.").setView(view)
                .setPositiveButton("Aplicar") {
                    try {
                        // The restore point is taken before each apply, so "Voltar às originais"
                        // reimports what was set before this code.
                        HypeConfigShare.saveRestorePoint(a)
                        // n counts the settings changed; 0 gives "Nada foi alterado."
                        val n = HypeConfigShare.apply(a, code, chosen())
                        val done = if (n == 0) "Nada foi alterado." else "$n configurações aplicadas. Algumas valem ao reiniciar o jogo."
                        HypeNuiModal.Builder(a).setTitle("Usar código").setMessage(done)
                            .setNeutralButton("Voltar às originais") {
                                try { HypeConfigShare.restoreOriginal(a); message(a, "Configurações originais de volta.") }
                                catch (e: IllegalStateException) { message(a, e.message) }
                            }
                            .setPositiveButton("OK", null).show()
                    } catch (e: RuntimeException) { message(a, e.message) }
                }
                .setNegativeButton("Cancelar", null).show()
        }
    }

    /** One ticked box per category; the function reads the ids still ticked. */
    private fun choices(a: Activity, categories: List<HypeConfigShare.Category>): Pair<LinearLayout, () -> Set<String>> {
        val box = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        val checks = categories.map { cat ->
            CheckBox(a).apply { text = cat.label; isChecked = true; setTextColor(0xFFE8EAE4.toInt()); box.addView(this) } to cat.id
        }
        // The returned function reads the boxes each time it is called, not when they are built.
        return box to { checks.filter { it.first.isChecked }.map { it.second }.toSet() }
    }

    private fun message(a: Activity, text: String?) {
        HypeNuiModal.Builder(a).setTitle("Compartilhar configurações")
            .setMessage(text ?: "Não foi possível concluir.").setPositiveButton("OK", null).show()
    }

    internal fun encode(json: String): String {
        // finish() marks the end of input so the loop below can reach finished().
        val deflater = Deflater(Deflater.BEST_COMPRESSION).apply { setInput(json.toByteArray(Charsets.UTF_8)); finish() }
        val out = ByteArrayOutputStream(); val buf = ByteArray(1024)
        while (!deflater.finished()) out.write(buf, 0, deflater.deflate(buf))
        deflater.end()
        val sb = StringBuilder(); var acc = 0; var bits = 0
        for (b in out.toByteArray()) {
            // Each byte adds 8 bits; the while emits a symbol for every 5 gathered, from the top.
            // Bits shifted out of the Int never matter, because at most the lowest 12 are read.
            acc = (acc shl 8) or (b.toInt() and 0xFF); bits += 8
            while (bits >= 5) { bits -= 5; sb.append(ALPHABET[(acc shr bits) and 31]) }
        }
        // Leftover 1 to 4 bits are zero-padded on the right into one last symbol, with no '='
        // padding: byte 0xFF gives '7' (31), then 7 shl 2 = 28, '4', so "74".
        if (bits > 0) sb.append(ALPHABET[(acc shl (5 - bits)) and 31])
        return sb.toString()
    }

    /**
     * Reverses encode: "74" gives 31 then 28, acc 1020 with 10 bits, one byte (1020 shr 2) and
     * 0xFF = 0xFF, and the 2 padding bits are dropped.
     */
    internal fun decode(code: String): String {
        val bytes = ByteArrayOutputStream(); var acc = 0; var bits = 0
        for (c in code) {
            // A character outside the alphabet throws IllegalArgumentException, which showUse
            // turns into "Código inválido."
            val v = ALPHABET.indexOf(c); require(v >= 0)
            acc = (acc shl 5) or v; bits += 5
            if (bits >= 8) { bits -= 8; bytes.write((acc shr bits) and 0xFF) }
        }
        val inflater = Inflater().apply { setInput(bytes.toByteArray()) }
        val out = ByteArrayOutputStream(); val buf = ByteArray(1024)
        try {
            // Producing nothing while still needing input means the stream ended early; require
            // throws instead of looping.
            while (!inflater.finished()) { val n = inflater.inflate(buf); require(n > 0 || !inflater.needsInput()); out.write(buf, 0, n) }
        } finally { inflater.end() }
        return out.toString("UTF-8")
    }
}
