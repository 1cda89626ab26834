/*
 * Builds a modal overlay in code on top of the activity's root frame, using values collected by
 * chained setters. show() stacks a dimmed full-screen overlay, a height-capped column with title,
 * scrolling body, footer and buttons; fill() builds the list rows, and search() reruns it after
 * each query change. Multi-choice and stepper rows write straight into the arrays the caller
 * passed in, so the caller reads results from those arrays. A single companion-level reference
 * tracks the open dialog: show() closes any other dialog first, and dismiss() clears the view
 * references so late input callbacks are ignored.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.text.Normalizer
import java.util.Locale

/**
 * Diálogo modal desenhado por cima da tela da activity, com API no estilo AlertDialog.Builder:
 * título, mensagem, lista simples, múltipla escolha, steppers numéricos, view própria,
 * rodapé e botões negativo/positivo.
 */
class MdtDialog(private val a: Activity) {

    private var title = ""
    private var message: String? = null
    private var items: Array<out CharSequence>? = null
    /**
     * Per-item checked flags, indexed like items and toggled in place by row taps.
     */
    private var multi: BooleanArray? = null
    /**
     * Stepper values, indexed like items and overwritten in place by -/+ and typed input.
     */
    private var stepValues: IntArray? = null
    /**
     * Lower bounds per item; a row whose index is past the end of this array uses its current
     * value as the bound.
     */
    private var stepMin = IntArray(0)
    private var stepMax = IntArray(0)
    /**
     * Kept at 1 or more by setSteppers because it is used as a divisor when rounding and when
     * converting typed input.
     */
    private var stepSize = 1
    private var stepUnit = ""
    /**
     * Formats stepper values for the badges and for the range shown in the numeric input prompt.
     */
    private var stepFormat: (Int) -> String = { it.toString() }
    private var footer: String? = null
    private var footerWarn = false
    /**
     * Exists only while the dialog is shown; dismiss() nulls it, so setFooter afterwards only
     * stores the text for the next show().
     */
    private var footerView: TextView? = null
    private var countView: TextView? = null
    private var custom: View? = null
    private var negative: String? = null
    private var positive: String? = null
    /**
     * Receives the index into the full items array, even when a search is hiding other rows.
     */
    private var onItem: ((MdtDialog, Int) -> Unit)? = null
    private var onMulti: ((MdtDialog, Int, Boolean) -> Unit)? = null
    private var onStep: ((MdtDialog) -> Unit)? = null
    private var onNegative: ((MdtDialog, Int) -> Unit)? = null
    private var onPositive: ((MdtDialog, Int) -> Unit)? = null

    fun setTitle(t: CharSequence): MdtDialog { title = t.toString(); return this }
    fun setMessage(m: CharSequence): MdtDialog { message = m.toString(); return this }
    /**
     * Single-choice list: tapping a row dismisses the dialog and then calls click with that row's
     * original index.
     */
    fun setItems(list: Array<out CharSequence>, click: (MdtDialog, Int) -> Unit): MdtDialog {
        this.items = list; this.onItem = click; return this
    }
    /**
     * The checked array is the live selection state and is mutated on every tap, not copied.
     */
    fun setMultiChoiceItems(
        list: Array<out CharSequence>, checked: BooleanArray,
        click: (MdtDialog, Int, Boolean) -> Unit,
    ): MdtDialog {
        this.items = list; this.multi = checked; this.onMulti = click; return this
    }
    /**
     * changed runs after every value change, whether from -/+ or typed input; a step below 1 is
     * raised to 1.
     */
    fun setSteppers(
        list: Array<out CharSequence>, values: IntArray, min: IntArray, max: IntArray, step: Int,
        unit: String, format: (Int) -> String, changed: ((MdtDialog) -> Unit)? = null,
    ): MdtDialog {
        this.items = list; this.stepValues = values; this.stepMin = min; this.stepMax = max
        this.stepSize = step.coerceAtLeast(1); this.stepUnit = unit; this.stepFormat = format
        this.onStep = changed; return this
    }
    fun setView(v: View): MdtDialog { custom = v; return this }
    /**
     * If the dialog is already shown, the live footer text and colour are updated at once.
     */
    fun setFooter(t: CharSequence, warn: Boolean = false): MdtDialog {
        footer = t.toString(); footerWarn = warn
        footerView?.let { it.text = footer; it.setTextColor(if (warn) WARN else ITEM) }
        return this
    }
    fun setNegativeButton(label: CharSequence, click: ((MdtDialog, Int) -> Unit)?): MdtDialog {
        negative = label.toString(); onNegative = click; return this
    }
    fun setPositiveButton(label: CharSequence, click: ((MdtDialog, Int) -> Unit)?): MdtDialog {
        positive = label.toString(); onPositive = click; return this
    }
    /**
     * Returns the same instance; each show() call builds a fresh view tree from the stored
     * settings.
     */
    fun create() = this
    fun showGuarded() = create().show()

    /**
     * Overlay currently attached; null means not shown, which the text-input callbacks check
     * before they touch views.
     */
    private var shown: FrameLayout? = null
    /**
     * Survives dismiss, so showing the same instance again keeps the previous filter.
     */
    private var query = ""

    /**
     * Closes whichever dialog is current before attaching this one, so at most one is tracked.
     */
    fun show(): MdtDialog {
        current?.dismiss()
        val dm = a.resources.displayMetrics
        // All sizes are fractions of the shorter screen side; on 1080x2400, min is 1080 and
        // p(0.02f) gives 21 px.
        val min = minOf(dm.widthPixels, dm.heightPixels).toFloat()
        fun p(f: Float) = (min * f).toInt().coerceAtLeast(1)
        val items = this.items
        val multi = this.multi
        val stepValues = this.stepValues

        // Tapping the dimmed area outside the column cancels, so the negative callback runs.
        val overlay = FrameLayout(a).apply {
            setBackgroundColor(0x99000000.toInt())
            isClickable = true
            setOnClickListener { cancel() }
        }

        // The column is clickable so taps inside it are consumed and don't reach the overlay's
        // cancel handler; its height is capped at 70% of the shorter side.
        val col = CappedColumn(a, p(0.70f)).apply {
            orientation = LinearLayout.VERTICAL
            isClickable = true
            background = HypeOrgStyle.surface(GLASS, true)
            setPadding(p(0.020f), p(0.018f), p(0.020f), p(0.018f))
        }

        // título: barra de destaque + texto em caixa alta
        val titleRow = LinearLayout(a).apply { gravity = Gravity.CENTER_VERTICAL }
        titleRow.addView(View(a).apply { setBackgroundColor(ACCENT) },
            lp(p(0.005f), p(0.030f)).apply { rightMargin = p(0.012f) })
        titleRow.addView(text(min, title.uppercase(Locale("pt", "BR")), 0.026f, ITEM, bold = true).apply {
            maxLines = 2; ellipsize = TextUtils.TruncateAt.END
        }, lp(0, -2, 1f))
        col.addView(titleRow)

        // corpo com rolagem: mensagem, lista e view própria
        if (message != null || items != null || custom != null) {
            // Handed to the column so CappedColumn can shrink this one child when the content is
            // too tall.
            val scroll = ScrollView(a).apply { isVerticalScrollBarEnabled = true }
            col.scroll = scroll
            val content = LinearLayout(a).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(0, p(0.012f), 0, 0)
            }
            message?.let {
                content.addView(text(min, it, 0.019f, MUTED).apply {
                    setLineSpacing(0f, 1.18f)
                    // Bottom gap only when a list or custom view follows the message.
                    setPadding(0, 0, 0, if (items == null && custom == null) 0 else p(0.010f))
                })
            }
            items?.let { list ->
                val rows = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
                // campo de busca: só em listas longas e sem steppers
                if (list.size > SEARCH_FROM && stepValues == null) {
                    // The search row is added to the column above the scroll view, so it stays
                    // visible while the list scrolls.
                    val searchRow = LinearLayout(a).apply { gravity = Gravity.CENTER_VERTICAL }
                    val searchBar = text(min, "", 0.017f, MUTED).apply {
                        gravity = Gravity.CENTER_VERTICAL
                        maxLines = 1; ellipsize = TextUtils.TruncateAt.END
                        background = HypeOrgStyle.surface(GLASS_SUB)
                        setPadding(p(0.012f), 0, p(0.012f), 0)
                    }
                    val clearBtn = text(min, "Limpar", 0.017f, ITEM, bold = true).apply {
                        gravity = Gravity.CENTER
                        background = HypeOrgStyle.surface(GLASS_SUB)
                    }
                    searchBar.setOnClickListener {
                        // The shown check drops text that arrives after the dialog has closed.
                        HypeTextInput.open(a, "Buscar na lista", query, 40, false) { typed ->
                            if (shown != null) search(searchBar, list, clearBtn, scroll, rows, multi, stepValues, min, typed)
                        }
                    }
                    clearBtn.setOnClickListener {
                        search(searchBar, list, clearBtn, scroll, rows, multi, stepValues, min, "")
                    }
                    searchRow.addView(searchBar, lp(0, p(0.046f), 1f))
                    searchRow.addView(clearBtn, lp(p(0.13f), p(0.046f)).apply { leftMargin = p(0.006f) })
                    col.addView(searchRow, lp(-1, -2).apply { topMargin = p(0.012f) })
                    // Initial fill goes through search so a query kept from an earlier show is
                    // applied and labelled.
                    search(searchBar, list, clearBtn, scroll, rows, multi, stepValues, min, query)
                } else fill(rows, list, multi, stepValues, min)
                content.addView(rows, lp(-1, -2))
            }
            // Detaching the custom view from a previous parent lets it be added again, since
            // Android refuses to add a view that already has a parent.
            custom?.let { (it.parent as? ViewGroup)?.removeView(it); content.addView(it, lp(-1, -2)) }
            scroll.addView(content)
            col.addView(scroll, lp(-1, -2))
        }

        // rodapé: contador de selecionados + texto (vermelho quando warn)
        if (multi != null || footer != null) {
            val foot = LinearLayout(a).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, p(0.012f), 0, 0)
            }
            multi?.let {
                countView = text(min, "", 0.017f, ITEM, bold = true).apply { maxLines = 1 }
                foot.addView(countView, lp(-2, -2).apply { rightMargin = p(0.016f) })
            }
            // Created even without footer text, so a later setFooter has a view to update.
            footerView = text(min, footer ?: "", 0.017f, if (footerWarn) WARN else ITEM, bold = true).apply {
                gravity = Gravity.END
                maxLines = 2
            }
            foot.addView(footerView, lp(0, -2, 1f))
            col.addView(foot, lp(-1, -2))
            // Sets the selection counter's initial text from the current checked flags.
            count()
        }

        // botões negativo/positivo
        if (negative != null || positive != null) {
            val r = LinearLayout(a).apply { setPadding(0, p(0.014f), 0, 0) }
            negative?.let {
                // Negative goes through cancel(): dismiss first, then onNegative.
                r.addView(btn(min, it, false) { cancel() },
                    lp(0, p(0.050f), 1f).apply { if (positive != null) rightMargin = p(0.008f) })
            }
            // The overlay is removed and current cleared before onPositive runs, so a dialog shown
            // from the callback isn't closed by this one.
            positive?.let { r.addView(btn(min, it, true) { dismiss(); onPositive?.invoke(this, 0) }, lp(0, p(0.050f), 1f)) }
            col.addView(r)
        }

        val w = dm.widthPixels
        // List dialogs take 56% of the width, capped at 1.15x the shorter side; e.g. 2400x1080
        // gives min(1344, 1242) = 1242 px, and the others take 46%, capped at 0.94x.
        val maxWidth = if (items != null) (w * 0.56f).toInt().coerceAtMost(p(1.15f))
        else (w * 0.46f).toInt().coerceAtMost(p(0.94f))
        overlay.addView(col, FrameLayout.LayoutParams(
            maxWidth,
            // com view própria a altura fica fixa; nos demais encolhe para o conteúdo
            if (custom != null) p(0.70f) else FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER,
        ))

        // raiz: a de HypeServices ou o content da activity; o modal fica acima de todos os filhos
        val root = HypeServices.root ?: (a.findViewById<View>(android.R.id.content) as? FrameLayout)
        root?.let { r ->
            val top = (0 until r.childCount).maxOfOrNull { r.getChildAt(it).z }
            overlay.elevation = if (top != null) top + p(0.02f) else p(0.02f).toFloat()
        }
        // Without a root nothing is attached, shown stays null and current is unchanged.
        if (root != null) {
            root.addView(overlay, FrameLayout.LayoutParams(-1, -1))
            overlay.bringToFront()
            shown = overlay
            current = this
        }
        return this
    }

    /**
     * Trims and stores the query, switches the bar between a hint with the item count and the
     * active query, shows Limpar only while filtering, rebuilds the rows and scrolls back to the
     * top.
     */
    private fun search(
        searchBar: TextView, items: Array<out CharSequence>, clearBtn: TextView,
        scroll: ScrollView, list: LinearLayout, multi: BooleanArray?, values: IntArray?, min: Float, typed: String,
    ) {
        query = typed.trim()
        searchBar.text = if (query.isEmpty()) "Buscar na lista  •  ${items.size} itens" else "Busca: $query"
        searchBar.setTextColor(if (query.isEmpty()) MUTED else ITEM)
        clearBtn.visibility = if (query.isEmpty()) View.GONE else View.VISIBLE
        fill(list, items, multi, values, min)
        scroll.scrollTo(0, 0)
    }

    /**
     * Rebuilds every row from scratch, so each row's listeners capture the current arrays and the
     * original item index.
     */
    private fun fill(
        list: LinearLayout, items: Array<out CharSequence>,
        multi: BooleanArray?, values: IntArray?, min: Float,
    ) {
        list.removeAllViews()
        fun p(f: Float) = (min * f).toInt().coerceAtLeast(1)
        fun key(s: String, listener: () -> Unit) = text(min, s, 0.026f, ITEM, bold = true).apply {
            gravity = Gravity.CENTER
            background = HypeOrgStyle.surface(GLASS_SUB)
            setOnClickListener { listener() }
        }
        val q = fold(query)
        // filtro pela busca, sem acentos e sem diferença de maiúsculas
        var shownRows = 0
        items.forEachIndexed { index, item ->
            val raw = item.toString()
            // Matching is a substring test on accent-stripped, lowercased text; skipped items keep
            // their index, so callbacks and arrays still line up with the full list.
            if (q.isNotEmpty() && !fold(raw).contains(q)) return@forEachIndexed
            shownRows++
            // primeira linha = nome; o resto vira a linha secundária
            val nome = raw.substringBefore('\n')
            val sub = raw.substringAfter('\n', "").replace('\n', ' ')
            val rowly = LinearLayout(a).apply {
                gravity = Gravity.CENTER_VERTICAL
                minimumHeight = p(0.05f)
                setPadding(p(0.012f), p(0.008f), p(0.012f), p(0.008f))
            }
            // The check box is drawn only for multi-choice lists, with a stroke of about 0.2% of
            // the shorter side.
            val mark = if (multi != null) Mark(a, p(0.002f).toFloat()) else null
            mark?.let { rowly.addView(it, lp(p(0.024f), p(0.024f)).apply { rightMargin = p(0.012f) }) }
            rowly.addView(LinearLayout(a).apply {
                orientation = LinearLayout.VERTICAL
                addView(text(min, nome, 0.020f, ITEM, bold = true).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END })
                if (sub.isNotEmpty()) addView(text(min, sub, 0.015f, MUTED).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }, lp(-1, -2).apply { topMargin = p(0.004f) })
            }, lp(0, -2, 1f))
            // Reads the flag each time, so calling it after a toggle repaints the background and
            // the check box to match.
            fun paintRow() {
                val on = multi?.get(index) == true
                rowly.background = HypeOrgStyle.surface(if (on) PICKED else GLASS_SUB, on)
                mark?.on = on
            }
            if (values != null) {
                // steppers: -/+ arredondam para múltiplos do passo; o valor só muda se houver faixa
                val lo = if (index in stepMin.indices) stepMin[index] else values[index]
                val hi = if (index in stepMax.indices) stepMax[index] else values[index]
                val badge = text(min, stepFormat(values[index]), 0.018f, ITEM, bold = true).apply { gravity = Gravity.CENTER; maxLines = 1 }
                fun nudge(v: Int) {
                    // If hi is below lo, hi is lifted to lo and the value is pinned to lo.
                    values[index] = v.coerceIn(lo, hi.coerceAtLeast(lo))
                    badge.text = stepFormat(values[index])
                    onStep?.invoke(this)
                }
                // Only rows with a real range get -/+ keys and a tappable badge; the others show a
                // muted, static value.
                if (hi > lo) {
                    // Rounds down to the previous multiple: with step 5, 12 goes to 10 and 10 goes
                    // to 5.
                    rowly.addView(key("-") { nudge((values[index] - 1) / stepSize * stepSize) }, lp(p(0.052f), p(0.044f)).apply { leftMargin = p(0.010f) })
                    // clique no valor abre o teclado numérico
                    badge.background = HypeOrgStyle.surface(GLASS_SUB, true)
                    badge.setOnClickListener { editStep(nome, lo, hi, values, index, badge) }
                    rowly.addView(badge, lp(p(0.150f), p(0.044f)).apply { leftMargin = p(0.004f); rightMargin = p(0.004f) })
                    // Rounds up to the next multiple: with step 5, 12 goes to 15 and 10 goes to
                    // 15.
                    rowly.addView(key("+") { nudge((values[index] / stepSize + 1) * stepSize) }, lp(p(0.052f), p(0.044f)))
                } else {
                    badge.setTextColor(MUTED)
                    rowly.addView(badge, lp(p(0.150f), p(0.044f)).apply { leftMargin = p(0.010f) })
                }
            } else { rowly.isClickable = true; rowly.setOnClickListener { toggleRow(index, multi, ::paintRow) } }
            paintRow()
            list.addView(rowly, lp(-1, -2).apply { bottomMargin = p(0.005f) })
        }
        // Also shown when the list is empty and there is no query.
        if (shownRows == 0) list.addView(text(min, "Nenhum item encontrado para \"$query\".", 0.017f, MUTED).apply { gravity = Gravity.CENTER },
            lp(-1, p(0.080f)))
    }

    /**
     * Multi-choice: flips the shared flag, repaints the row, updates the counter, then reports the
     * new state. Single-choice: dismisses before calling onItem.
     */
    private fun toggleRow(index: Int, multi: BooleanArray?, paintRow: () -> Unit) {
        if (multi != null) {
            multi[index] = !multi[index]
            paintRow(); count(); onMulti?.invoke(this, index, multi[index])
        } else { dismiss(); onItem?.invoke(this, index) }
    }

    /** digitação do valor em unidades do passo, limitada à faixa do stepper */
    private fun editStep(name: String, lo: Int, hi: Int, values: IntArray, index: Int, badge: TextView) {
        // The prompt works in step units: with step 5 and value 25 it is prefilled with "5", and
        // typing 7 gives 35 before the range clamp.
        HypeTextInput.openNumeric(
            a,
            "$name: $stepUnit (${stepFormat(lo)} a ${stepFormat(hi)})",
            (values[index] / stepSize).toString(),
            5,
        ) { typed ->
            if (shown == null) return@openNumeric
            // Non-numeric input is ignored and leaves the value unchanged.
            val n = typed.toIntOrNull() ?: return@openNumeric
            // Negative input becomes 0 before it is scaled; the result is then clamped to the
            // row's range like a -/+ press.
            values[index] = n.coerceIn(0, 100_000) * stepSize
            values[index] = values[index].coerceIn(lo, hi.coerceAtLeast(lo))
            badge.text = stepFormat(values[index])
            onStep?.invoke(this)
        }
    }

    /**
     * Does nothing for non-multi lists or when the counter view is gone.
     */
    private fun count() {
        val m = multi ?: return
        val n = m.count { it }
        countView?.text = when (n) { 0 -> "Nenhum selecionado"; 1 -> "1 selecionado"; else -> "$n selecionados" }
    }

    /**
     * Text size is given in pixels as a fraction of the shorter side, like every other dimension
     * here.
     */
    private fun text(min: Float, s: String, size: Float, color: Int, bold: Boolean = false) =
        TextView(a).apply {
            text = s
            setTextColor(color)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, px(min, size).toFloat())
            typeface = HypeOrgStyle.face(a, bold)
            includeFontPadding = false
        }

    /**
     * The primary button gets the PICKED colour and the highlighted surface; the secondary one
     * gets the plain sub-surface.
     */
    private fun btn(min: Float, s: String, primary: Boolean, listener: () -> Unit) = text(min, s, 0.019f, ITEM, bold = true).apply {
        gravity = Gravity.CENTER
        maxLines = 1; ellipsize = TextUtils.TruncateAt.END
        setPadding(px(min, 0.012f), 0, px(min, 0.012f), 0)
        val strong = primary
        val color = if (strong) PICKED else GLASS_SUB
        background = HypeOrgStyle.surface(color, strong)
        setOnClickListener { listener() }
    }

    /** caixa de seleção desenhada: contorno, preenchimento e check quando marcada */
    private class Mark(a: Activity, private val stroke: Float) : View(a) {
        /**
         * Reused for every draw; onDraw resets its style, colour and width before each shape.
         */
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val check = Path()
        var on = false
            set(v) { field = v; invalidate() }

        /**
         * Draws the fill when checked, then a border inset by half the stroke so it stays inside
         * the bounds, then a three-point check mark placed at fractions of the size.
         */
        override fun onDraw(c: Canvas) {
            super.onDraw(c)
            val w = width.toFloat(); val h = height.toFloat()
            if (on) {
                paint.style = Paint.Style.FILL
                paint.color = ACCENT
                c.drawRect(0f, 0f, w, h, paint)
            }
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = stroke
            paint.color = if (on) ACCENT else 0x99FFFFFF.toInt()
            c.drawRect(stroke / 2, stroke / 2, w - stroke / 2, h - stroke / 2, paint)
            if (on) {
                paint.color = Color.WHITE
                paint.strokeWidth = stroke * 1.6f
                check.reset()
                check.moveTo(0.22f * w, 0.52f * h)
                check.lineTo(0.43f * w, 0.72f * h)
                check.lineTo(w * 0.78f, h * 0.3f)
                c.drawPath(check, paint)
            }
        }
    }

    /**
     * Calling it again does nothing, because shown is already null; current is cleared only if it
     * still points at this instance.
     */
    fun dismiss() {
        (shown?.parent as? ViewGroup)?.removeView(shown)
        shown = null; footerView = null; countView = null
        if (current === this) current = null
    }

    /** cancelar: fecha e chama o botão negativo */
    private fun cancel() { dismiss(); onNegative?.invoke(this, 0) }

    /** coluna do modal: cresce com o conteúdo até maxH; acima disso a área de rolagem ocupa o resto */
    private class CappedColumn(a: Activity, private val maxH: Int) : LinearLayout(a) {
        var scroll: View? = null
        /**
         * Measures once with no height limit and the scroll view set to wrap, to get the natural
         * height. If that exceeds the limit, the scroll view gets height 0 and weight 1 so it
         * fills whatever is left. Example: maxH 756, natural 1000, parent 900 gives a limit of 756
         * and a scrolling body.
         */
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val lp = scroll?.layoutParams as? LayoutParams
            // Reset each pass, because a previous pass may have left the scroll view weighted and
            // zero-height.
            lp?.height = LayoutParams.WRAP_CONTENT; lp?.weight = 0f
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
            val limit = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) maxH
                else minOf(maxH, MeasureSpec.getSize(heightMeasureSpec))
            if (measuredHeight > limit && lp != null) {
                lp.height = 0; lp.weight = 1f
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(limit, MeasureSpec.EXACTLY))
            } else super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(minOf(measuredHeight, limit), MeasureSpec.EXACTLY))
        }
    }

    companion object {
        /**
         * The one open dialog, if any; show() replaces it and dismiss() clears it.
         */
        private var current: MdtDialog? = null
        /**
         * Closes without calling the negative callback, unlike closeTop.
         */
        fun closeAll() { current?.dismiss() }
        /** fecha o diálogo do topo como cancelamento; false se não houver nenhum aberto */
        fun closeTop(): Boolean { val d = current ?: return false; d.cancel(); return true }

        private const val GLASS = 0xF70D0F0E.toInt()
        private const val GLASS_SUB = 0xE6090B0A.toInt()
        private const val PICKED = 0xFF442623.toInt()
        private const val ITEM = 0xFFE8EAE4.toInt()
        private const val MUTED = 0xFFA3AAA2.toInt()
        private const val ACCENT = 0xFFC93D3D.toInt()
        private const val WARN = 0xFFE65C59.toInt()
        /**
         * Lists with more than 12 items and no steppers get the search row.
         */
        private const val SEARCH_FROM = 12
        /** normaliza para a busca: remove acentos e passa para minúsculas */
        private fun fold(s: String): String =
            Normalizer.normalize(s, Normalizer.Form.NFD)
                .replace(Regex("\\p{M}+"), "").lowercase(Locale.ROOT)

        /**
         * -1 and -2 are passed for MATCH_PARENT and WRAP_CONTENT throughout this file.
         */
        private fun lp(w: Int, h: Int, weight: Float = 0f) =
            LinearLayout.LayoutParams(w, h, weight)

        /**
         * Same formula as the local p() helpers: a fraction of the shorter side, never below 1 px.
         */
        private fun px(min: Float, f: Float) = (min * f).toInt().coerceAtLeast(1)
    }
}
