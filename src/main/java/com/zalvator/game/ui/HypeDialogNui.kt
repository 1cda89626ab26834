/*
 * Parses a newline-separated dialog description from the server and builds a modal overlay of
 * Android views for it, then sends the player's answer back through BigMapBridge. receive splits
 * the payload and posts to the UI thread, where it closes any open overlay and lets
 * HypeAccountInline427.route claim the dialog. If route declines, receive stores id and seq and
 * calls build. build draws either a clickable list (styles 2, 4, 5) or colored text with an
 * optional tap-to-type field (styles 1, 3). Every button, row or close tap ends in respond, which
 * clears id before sending, so each dialog is answered at most once.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.RippleDrawable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.text.Normalizer
import kotlin.jvm.JvmStatic

/**
 * NUI (modo imediato) das telas TEXTUAIS: dialogos e paineis com lista.
 *
 * View-builder sobre o kit neutro HypeOrgStyle (superficies, botoes em
 * ripple, tipografia). Recebe uma descricao pronta do servidor
 * (kind/seq/style viram inteiros). Botao toca -> envia RESPOSTA via JNI.
 *
 * Estilos de INPUT leem o texto via HypeTextInput (toque no campo abre a
 * digitacao nativa) e respondem o texto digitado.
 */
object HypeDialogNui {
    /**
     * The full-screen overlay; non-null exactly while a dialog is on screen, which isShowing
     * reports.
     */
    private var root: FrameLayout? = null
    /**
     * -1 means no dialog is waiting for an answer; respond checks it and resets it so a second tap
     * sends nothing.
     */
    private var id = -1
    private var seq = 0
    /**
     * Last text typed in the input field, cleared for each new dialog and sent by both action
     * buttons.
     */
    private var input = ""
    private var activity: Activity? = null

    @JvmStatic
    fun isShowing(): Boolean = root != null

    /** Fator uniforme: medidas no calibre 1790x825 escalam
     *  proporcionalmente a tela real. */
    internal fun scale(a: Activity?): Float {
        // With no activity, calibrated sizes are used unscaled.
        a ?: return 1f
        val m = a.resources.displayMetrics
        // The smaller ratio keeps the layout inside both axes: on a 2400x1080 screen,
        // 2400/1790≈1.34 and 1080/825≈1.31, so the factor is 1.31.
        return minOf(m.widthPixels / 1790f, m.heightPixels / 825f)
    }

    /**
     * Any positive size yields at least 1 px, so thin bars never vanish: 0.5f at scale 1 truncates
     * to 0 and is raised to 1.
     */
    private fun Float.dp(): Int = (scale(activity) * this).toInt().coerceAtLeast(if (this > 0f) 1 else 0)

    @JvmStatic
    fun receive(act: Activity, payload: String) {
        activity = act
        // The limit of 8 keeps every newline after the seventh inside f[7], so multi-line list
        // rows stay in one field.
        val f = payload.split(*charArrayOf('\n'), limit = 8)
        // A payload of exactly "0" has a single field, so it is checked before the field-count
        // test; it notifies HypeAccountInline427.serverClosed and closes the overlay.
        if (payload == "0") {
            act.runOnUiThread {
                HypeAccountInline427.serverClosed()
                close()
            }
            return
        }
        // Other payloads need the marker "1" and all eight fields, and any non-numeric id, seq or
        // style drops the message silently.
        if (f.size < 8 || f[0] != "1") return
        val nid = f[1].toIntOrNull() ?: return
        val nseq = f[2].toIntOrNull() ?: return
        val style = f[3].toIntOrNull() ?: return
        act.runOnUiThread {
            // The previous overlay is removed without answering it, so a new message replaces the
            // current dialog.
            close()
            // Conta (login/personagens): se o roteador tratar o dialogo,
            // ele nao abre aqui.
            if (HypeAccountInline427.route(act, nid, nseq, style, f[4], f[5], f[6], f[7])) return@runOnUiThread
            id = nid
            seq = nseq
            input = ""
            // The title loses color tags and a leading "Hype " prefix, the two button labels lose
            // color tags, and f[7] stays raw so colored can render its tags.
            build(
                act,
                style,
                strip(f[4]).trim().removePrefix("Hype ").trim(),
                strip(f[5]).trim(),
                strip(f[6]).trim(),
                f[7]
            )
        }
    }

    @JvmStatic
    fun close() {
        // Returns early when nothing is shown, so repeated calls are harmless.
        val r = root ?: return
        (r.parent as? ViewGroup)?.removeView(r)
        root = null
        // Closes the native text entry so it does not outlive the dialog; errors are ignored.
        try { HypeTextInput.close() } catch (t: Throwable) {} // digitacao nao fica orfa
        // Reverses the nativeSetRadialOpen(true) that build made when the overlay was attached.
        try { BigMapBridge.nativeSetRadialOpen(false) } catch (t: Throwable) {}
    }

    private fun respond(response: Int, item: Int, text: String) {
        val rid = id
        if (rid < 0) return
        // Clearing id before closing and sending makes any later tap return early.
        id = -1
        close()
        // The text is reduced to ASCII before the JNI call, and native errors are swallowed, so
        // afterDialog still runs.
        try { BigMapBridge.nativeSendDialogNui(rid, seq, response, item, ascii(text)) } catch (t: Throwable) {}
        HypeAccountInspector.afterDialog()
    }

    /**
     * NFD splits accented letters into base plus combining marks, the marks are removed, and only
     * printable ASCII 32..126 is kept, capped at 127 chars: "Ação" becomes "Acao".
     */
    private fun ascii(s: String) = Normalizer.normalize(s, Normalizer.Form.NFD)
        .replace("\\p{M}+".toRegex(), "").filter { it.code in 32..126 }.take(127)
    /**
     * Removes {RRGGBB} color tags: "{FF0000}Sim" becomes "Sim".
     */
    private fun strip(s: String) = s.replace("\\{[0-9A-Fa-f]{6}\\}".toRegex(), "")

    /** Converte as tags de cor em spans coloridos. */
    private fun colored(s: String): CharSequence {
        // Text before each tag takes the color in effect, and the tag sets the color for what
        // follows: "a{FF0000}b" gives "a" in the default color and "b" in red.
        val out = SpannableStringBuilder()
        var last = 0
        var color = 0xFFE8EAE4.toInt()
        "\\{([0-9A-Fa-f]{6})\\}".toRegex().findAll(s).forEach { m ->
            if (m.range.first > last) append(out, s.substring(last, m.range.first), color)
            val rgb = m.groupValues[1].toInt(16)
            // Tons claros voltam para a cor padrao do texto.
            color = if (rgb != 0xE8EAE4 && rgb != 0xFFFFF0 && rgb != 0xFFFFFF) rgb or 0xFF000000.toInt()
            else 0xFFE8EAE4.toInt()
            // Resumes scanning right after the closing brace.
            last = m.range.last + 1
        }
        if (last < s.length) append(out, s.substring(last), color)
        return out
    }

    private fun append(out: SpannableStringBuilder, part: String, color: Int) {
        val start = out.length
        out.append(part)
        // EXCLUSIVE_EXCLUSIVE keeps later appended parts from inheriting this span's color.
        out.setSpan(ForegroundColorSpan(color), start, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    private fun text(s: CharSequence, sp: Float, color: Int, emphasis: Boolean = false): TextView =
        TextView(activity).apply {
            text = s
            // The size is applied as raw pixels times the calibration factor, so text scales with
            // the layout and not with the system font setting.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, sp * scale(activity))
            setTextColor(color)
            includeFontPadding = false
            typeface = HypeOrgStyle.face(context, emphasis)
        }

    /** Botao com ripple; o primario usa a cor de destaque. */
    private fun button(label: String, primary: Boolean, action: () -> Unit): TextView =
        text(label, 16f, 0xFFE8EAE4.toInt()).apply {
            gravity = Gravity.CENTER
            setPadding(22f.dp(), 10f.dp(), 22f.dp(), 10f.dp())
            background = RippleDrawable(
                ColorStateList.valueOf(0x55C93D3D),
                HypeOrgStyle.surface(if (primary) 0xFFC93D3D.toInt() else 0xE6090B0A.toInt(),
                    primary), null)
            // Replaces the color set by text(), so every button label is white.
            setTextColor(Color.WHITE)
            isClickable = true
            setOnClickListener { action() }
        }

    private fun build(a: Activity, style: Int, title: String, b1: String, b2: String, rows: String) {
        val r = FrameLayout(a).apply {
            // A clickable root consumes touches, so taps on the dim backdrop do not reach the
            // views behind it.
            isClickable = true
            setBackgroundColor(0x99000000.toInt())
        }
        root = r
        val host = HypeAccountInspector.editHost()
        // The overlay attaches to HypeAccountInspector's edit host when there is one, otherwise to
        // the activity's content.
        if (host != null)
            host.addView(r, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        else
            a.addContentView(r, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        try { BigMapBridge.nativeSetRadialOpen(true) } catch (t: Throwable) {}
        val metrics = a.resources.displayMetrics
        // Styles 2, 4 and 5 render rows; styles 4 and above also get the wider panel.
        val isList = style == 2 || style == 4 || style == 5
        val panel = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            background = HypeOrgStyle.surface(0xF2111412.toInt(), false)
            setPadding(22f.dp(), 18f.dp(), 22f.dp(), 18f.dp())
        }
        // The panel is 860 or 640 calibrated units wide but never more than 90% of the screen
        // width.
        val maxW = (if (style >= 4) 860f else 640f).dp().coerceAtMost((metrics.widthPixels * 0.9f).toInt())
        r.addView(panel, FrameLayout.LayoutParams(maxW, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))

        // Titulo + fechar.
        val head = LinearLayout(a).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(View(a).apply { setBackgroundColor(0xFFC93D3D.toInt()) },
                LinearLayout.LayoutParams(4f.dp(), 24f.dp()))
            addView(text((title.ifBlank { "Hype" }).uppercase(), 22f, 0xFFE8EAE4.toInt(), emphasis = true).apply {
                setPadding(12f.dp(), 0, 12f.dp(), 0)
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            // Closing answers response 0, item 0, with empty text.
            addView(button("X", false) { respond(0, 0, "") }.apply {
                setPadding(14f.dp(), 6f.dp(), 14f.dp(), 6f.dp())
            })
        }
        panel.addView(head)

        val body = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        // O corpo so rola quando o conteudo passa de 62% da altura da tela.
        val scroll = MaxScroll(a, (metrics.heightPixels * 0.62f).toInt()).apply {
            isVerticalScrollBarEnabled = true
            addView(body)
        }
        panel.addView(scroll, LinearLayout.LayoutParams(-1, -2).apply { topMargin = 12f.dp() })

        if (isList) {
            val lines = rows.split(*charArrayOf('\n'))
            // A trailing newline would leave an empty last line, which would otherwise become a
            // blank clickable row.
            val clean = if (lines.lastOrNull()?.isEmpty() == true) lines.dropLast(1) else lines
            // Listagem com cabecalho (style 5): a 1a linha traz as
            // COLUNAS - vira cabecalho, nao linha clicavel.
            val skip = if (style == 5 && clean.isNotEmpty()) {
                body.addView(row(a, clean[0].split(*charArrayOf('\t')), header = true))
                1
            } else 0
            for (i in skip until clean.size) {
                val cols = clean[i].split(*charArrayOf('\t'))
                // Items count data rows from 0, excluding the header: in style 5 with rows
                // "A\tB\nx\ty", the row "x" is item 0.
                val item = i - skip
                val rowV = row(a, cols, header = false).apply {
                    // A row tap answers response 1 with the row's index and its first column
                    // stripped of tags.
                    setOnClickListener { respond(1, item, strip(cols[0]).trim()) }
                }
                body.addView(rowV, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = 6f.dp() })
            }
        } else {
            body.addView(text(colored(rows), 17f, 0xFFE8EAE4.toInt()).apply { setLineSpacing(4f.dp().toFloat(), 1f) })
            // Dialogos de entrada (input 1/3): linha de toque abre a
            // digitacao nativa.
            if (style == 1 || style == 3) {
                val low = strip(rows).lowercase()
                // The numeric keypad is chosen from words in the body: "Digite o valor" is
                // numeric, but any "nome" forces text entry.
                val numeric = ("valor" in low || "quantidade" in low || "quantos" in low)
                    && "nome" !in low
                val shell = text("Toque para digitar", 17f, 0xFFA3AAA2.toInt()).apply {
                    background = HypeOrgStyle.surface(0xE6090B0A.toInt(), true)
                    setPadding(14f.dp(), 12f.dp(), 14f.dp(), 12f.dp())
                    isClickable = true
                    setOnClickListener {
                        // The typed value is capped at 127 chars and immediately shown in the
                        // field.
                        val commit: (String) -> Unit = { v -> input = v.take(127); showInput(this, style) }
                        if (numeric) HypeTextInput.openNumeric(a, title, input, 12, commit)
                        else HypeTextInput.open(a, title, input, 127, false, commit)
                    }
                }
                body.addView(shell, LinearLayout.LayoutParams(-1, -2).apply { topMargin = 12f.dp() })
            }
        }

        val actions = LinearLayout(a).apply { gravity = Gravity.END or Gravity.CENTER_VERTICAL }
        // The secondary button answers 0 with the current input and appears in both lists and text
        // dialogs.
        if (b2.isNotEmpty()) actions.addView(button(b2, false) { respond(0, 0, input) },
            LinearLayout.LayoutParams(-2, -2).apply { rightMargin = 8f.dp() })
        // The primary button exists only outside lists and answers 1 with item -1, since list
        // choices come from row taps.
        if (!isList && b1.isNotEmpty())
            actions.addView(button(b1, true) { respond(1, -1, input) })
        // The action bar is added only when at least one button exists.
        if (actions.childCount > 0) panel.addView(actions, LinearLayout.LayoutParams(-1, -2).apply { topMargin = 12f.dp() })
    }

    /** Atualiza a exibicao do campo de entrada. */
    private fun showInput(view: TextView, style: Int) {
        view.text = when {
            input.isEmpty() -> "Toque para digitar"
            // Style 3 masks the input with one bullet per character.
            style == 3 -> "•".repeat(input.length)
            else -> input
        }
        view.setTextColor(if (input.isEmpty()) 0xFFA3AAA2.toInt() else 0xFFE8EAE4.toInt())
    }

    private fun row(a: Activity, cols: List<String>, header: Boolean): LinearLayout =
        LinearLayout(a).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(14f.dp(), if (header) 4f.dp() else 12f.dp(), 14f.dp(),
                if (header) 4f.dp() else 12f.dp())
            if (!header) {
                background = RippleDrawable(ColorStateList.valueOf(0x55C93D3D),
                    HypeOrgStyle.surface(0xE6090B0A.toInt(), false), null)
                isClickable = true
            }
            cols.forEachIndexed { i, col ->
                val tv = if (header) text(strip(col).trim(), 15f, 0xFFA3AAA2.toInt(), emphasis = true)
                else text(colored(col.trim()), 17f, 0xFFE8EAE4.toInt())
                // Columns after the first are right-aligned.
                if (i > 0) tv.gravity = Gravity.END
                // The first column weighs 1.6 against 1 for each other column: with three columns
                // it takes 1.6/3.6, about 44% of the width.
                addView(tv, LinearLayout.LayoutParams(0, -2, if (i == 0) 1.6f else 1f))
            }
        }

    /** Limita a altura do corpo (listas compridas rolam dentro do card). */
    private class MaxScroll(a: Activity, val maxH: Int) : ScrollView(a) {
        override fun onMeasure(w: Int, h: Int) {
            // An AT_MOST spec of maxH lets the body grow with its content up to the cap and scroll
            // beyond it, whatever height the parent offers.
            super.onMeasure(w, View.MeasureSpec.makeMeasureSpec(maxH, View.MeasureSpec.AT_MOST))
        }
    }
}
