/*
 * Shows a full-screen overlay that tells the player about a punishment on their own account, built
 * from a key–value body parsed by HypePunishUi. The punishment type chooses the heading, the
 * accent colour and whether a warning counter is shown. Only one overlay exists at a time, tracked
 * in root. The confirm field's trimmed text is passed to onConfirm after the overlay closes.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.view.ViewGroup
import kotlin.jvm.JvmStatic

/**
 * Tela de punição recebida pelo próprio player na conta, exibida por cima do jogo.
 */
@Suppress("unused")
object HypePunishScreen {
    const val CAPTION = "HYPE_PUNISH"

    private var root: FrameLayout? = null

    @JvmStatic fun isShowing(): Boolean = root != null

    @JvmStatic
    fun show(a: Activity, body: String, onConfirm: (String) -> Unit) {
        dismiss()

        val f = HypePunishUi.parse(body)
        // A body without a type is treated as a warning.
        val tipo = f["Tipo"] ?: "Aviso"
        val aviso = tipo == "Aviso"

        val top = when {
            aviso -> "Você levou\num aviso"
            tipo == "Cadeia" -> "Você foi\npreso"
            // Any other type that does not end in "temporário" falls through to the permanent ban
            // heading.
            tipo.endsWith("temporário") -> "Banimento\ntemporário"
            else -> "Banimento\npermanente"
        }
        // Expects "Avisos" to hold two integers separated by a slash, such as "2/3", which gives
        // [2, 3]. "2/x" or "1/2/3" leaves no exact pair and gives null.
        val noAvisos = if (aviso) f["Avisos"]?.split('/')
            ?.mapNotNull { it.trim().toIntOrNull() }?.takeIf { it.size == 2 }
            ?.let { intArrayOf(it[0], it[1]) } else null

        val meta = ArrayList<Pair<String, String>>()
        // Details are added in a fixed order, and any key missing from the body is skipped.
        f["Aplicado por"]?.let { meta.add("Aplicado por" to it) }
        f["Data"]?.let { meta.add("Data" to it) }
        f["Expira"]?.let { meta.add("Expira" to it) }

        // Banimentos usam o vermelho; aviso e cadeia usam o laranja
        val fire = tipo != "Cadeia" && !aviso
        val accent = if (fire) 0xFFC93D3D.toInt() else 0xFFE8A21E.toInt()

        val spec = HypePunishUi.Spec(
            accent = accent,
            kicker = "PUNIÇÃO NA SUA CONTA",
            title = top,
            subtitle = null,
            rows = meta,
            highlight = "Expira",
            motivo = f["Motivo"],
            stamp = null, corner = null,
            warnings = if (aviso) noAvisos else null
        )

        val view = HypePunishUi.build(a, spec,
            actions = { row, u, akro, dinM ->
                val field = HypePunishUi.confirmField(a, accent, u, dinM)
                row.addView(field, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                    // The field takes all remaining width, and the button follows it with a
                    // 10-unit gap.
                    rightMargin = u(10f).toInt()
                })
                val fire = {
                    val txt = field.text.toString().trim()
                    HypePunishUi.hideKeyboard(a, field)
                    dismiss()
                    onConfirm(txt)
                }
                field.setOnEditorActionListener { _, actionId, _ ->
                    if (actionId == EditorInfo.IME_ACTION_DONE) { fire(); true } else false
                }
                row.addView(HypePunishUi.button(a, "Confirmar", "\uf00c", true, u, akro, fire))
            }
        )

        // A MATCH_PARENT overlay covers the whole game content.
        a.addContentView(view, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        root = view
        view.requestFocus()
    }

    @JvmStatic
    fun dismiss() {
        // Safe to call repeatedly: with nothing shown it only resets root to null.
        root?.let { (it.parent as? ViewGroup)?.removeView(it) }
        root = null
    }
}
