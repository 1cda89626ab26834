/*
 * Shows a full-screen ban overlay on top of an Activity. HypePunishUi.parse turns the body text
 * into keyed fields, which become a Spec of rows, chip and stamp. HypePunishUi.build then renders
 * that Spec, with the button row filled in here. The one attached overlay is held in root, which
 * isShowing, dismiss and show share; show always dismisses first, so at most one overlay is
 * attached.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.content.Intent
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import java.text.NumberFormat
import java.util.Locale

object HypeBanScreen {
  const val CAPTION = "HYPE_BAN"
  private var root: FrameLayout? = null

  @JvmStatic fun isShowing(): Boolean = root != null

  @JvmStatic fun show(
    a: Activity,
    body: String,
    payButton: String,
    onPay: Runnable,
    onRestart: Runnable
  ) {
    dismiss()
    val d = HypePunishUi.parse(body)
    val desban = d["Desbanimento"].orEmpty()
    // A missing or blank Desbanimento counts as permanent, and the match ignores case, so both ""
    // and "permanente" give the PERMANENTE chip.
    val permanente = desban.isBlank() || desban.equals("Permanente", true)
    // A missing Banimento is null, which never equals "Conta", so the screen falls back to the
    // character-ban texts.
    val conta = d["Banimento"].equals("Conta", true)

    val rows = ArrayList<Pair<String, String>>()
    rows.add("Banimento" to if (conta) "Conta inteira" else "Personagem")
    // Optional rows are added only when their key was parsed, and they keep this fixed order.
    d["Passaporte"]?.let { rows.add("Passaporte" to it) }
    d["Personagem"]?.let { rows.add("Personagem" to it) }
    d["Admin"]?.let { rows.add("Admin" to it) }
    d["Banido em"]?.let { rows.add("Banido(a) em" to it) }
    rows.add("Desbanimento" to if (permanente) "Permanente" else "Em $desban")

    val spec = HypePunishUi.Spec(
      accent = 0xFFC93D3D.toInt(),
      kicker = if (conta) "BANIMENTO DE CONTA" else "BANIMENTO DE PERSONAGEM",
      title = if (conta) "Conta" + "\n" + "banida" else "Personagem" + "\n" + "banido",
      subtitle = if (conta) "Sua conta e todos os seus personagens estão bloqueados."
            else "Este personagem está bloqueado de acessar nosso servidor.",
      rows = rows,
      highlight = "Desbanimento",
      motivo = d["Motivo"],
      corner = if (permanente) "PERMANENTE" else "TEMPOR\u00c1RIO",
      stamp = d["ID do banimento"]?.let { "BANIMENTO Nº " + it },
      warnings = null
    )

    val overlay = HypePunishUi.build(a, spec) { row, u, akro, dinM ->
      if (payButton.isNotBlank()) {
        // For example, "Pagar desban R$ 1500" becomes "Pagar R$ 1.500".
        val label = money(payButton.replace("Pagar desban", "Pagar"))
        row.addView(
          HypePunishUi.button(a, label, "\uf09d", true, u, akro) {
            // The overlay is removed before onPay runs, while Restart leaves it attached.
            dismiss(); onPay.run()
          },
          LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT).apply { rightMargin = u(10f).toInt() }
        )
      }
      row.addView(
        HypePunishUi.button(a, "Reiniciar", "\uf2f9", payButton.isBlank(), u, akro) {
          onRestart.run()
        }
      )
      row.addView(TextView(a).apply {
        text = "Discorda? Abra um ticket no Discord."
        setTextColor(0xFF9A9DA4.toInt())
        typeface = dinM
        setTextSize(TypedValue.COMPLEX_UNIT_PX, u(12.5f).toInt().toFloat())
      }, LinearLayout.LayoutParams(0,
        ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { leftMargin = u(14f).toInt() })
    }
    activityAdd(a, overlay)
    HypeConnectionNotice.show(a, 0, Runnable { }, Runnable { })
  }

  private fun activityAdd(a: Activity, overlay: FrameLayout) {
    a.addContentView(overlay, ViewGroup.LayoutParams(-1, -1))
    // root is set only after attaching, so isShowing turns true once the view is in the content.
    root = overlay; overlay.requestFocus()
  }

  // Formata valores "R$ N" com separador de milhar pt-BR.
  private fun money(value: String): String =
    value.replace(Regex("""R\$\s*(\d+)""")) {
      "R$ " + NumberFormat.getIntegerInstance(Locale("pt", "BR"))
        .format(it.groupValues[1].toLong())
    }

  @JvmStatic
  fun dismiss() {
    (root?.parent as? ViewGroup)?.removeView(root)
    root = null
  }

  @JvmStatic
  fun restart(a: Activity, exit: Runnable) {
    // CLEAR_TASK with NEW_TASK relaunches the launch activity in a fresh task. If there is no
    // launch intent, only exit runs.
    a.packageManager.getLaunchIntentForPackage(a.packageName)?.let {
      it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
      a.startActivity(it)
    }
    exit.run()
  }
}
