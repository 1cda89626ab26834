/*
 * Builds the family-creation screen from one JSON snapshot. The left column holds the benefits,
 * the member plans, the period rows, the order summary, the rules checkbox and the submit button,
 * and the right column holds a grid of nation flags. The selections (months, accepted, picked,
 * plan) live in this singleton, so they survive re-renders, and render first fits them to the
 * current data. Choosing a plan rebuilds the whole host. Choosing a period or flag, or toggling
 * acceptance, only runs the local refresh. Submit opens confirm, which checks the live service
 * state again before it sends anything.
 */
package com.zalvator.game.ui

import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.drawable.GradientDrawable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

object HypeF1Family {
    /**
     * Numbered from 1 and joined with blank lines by rulesDialog; the order here is the order the
     * player reads.
     */
    private val RULES = listOf(
        "O nome da família é o nome do país da bandeira escolhida. A bandeira fica reservada só para a sua família e não pode ser trocada depois.",
        "Você vira o líder. Para criar é preciso ter o Discord vinculado e não fazer parte de outra família ou organização.",
        "A família vale pelo período escolhido (30 dias por mês). Para continuar, o líder ou um sub-líder renova por mais 30 dias no tablet da família; quando houver valor de renovação, ele sai do cofre.",
        "Família vencida não convida membros, não cria eventos e fica sem contratos, missões e serviços da família até ser renovada.",
        "Quem sai de uma família espera 24 horas para entrar em outra ou criar uma nova.",
        "A criação não tem reembolso, devolução nem troca de período. As regras do servidor valem para todos os membros."
    )
    /**
     * Selected period in months; render moves it to the first offered value whenever the data no
     * longer offers it.
     */
    private var months = 1;
    /**
     * accepted is cleared whenever the flag or plan changes and after a send, so every new choice
     * must be accepted again; picked holds a nation code, with the empty string meaning no flag
     * chosen.
     */
    private var accepted = false; private var picked = ""
    /**
     * Member count of the chosen plan; 40 is also the only size that can use the legacy single
     * price in planPrice.
     */
    private var plan = 40
    /**
     * Restores every selection to its default, so the next render starts with one month, no flag,
     * rules not accepted and the 40-member plan.
     */
    fun reset() { months = 1; accepted = false; picked = ""; plan = 40 }
    private const val BOX = 0xFF0A0A0A.toInt(); private const val LINE = 0xFF1A1A1A.toInt()
    private const val GREEN = 0xFF34D399.toInt()
    private const val MUTED = 0xFF888888.toInt()
    private const val RED = 0xFFDB0202.toInt()
    private const val SELECTED_BOX = 0xFF111111.toInt()
    /**
     * Keeps only 1 to 3 months, without duplicates, in ascending order: [3, 1, 3, 5] becomes [1,
     * 3]. A missing array, or one with no valid entry, gives [1], so choices.first() in render
     * always exists.
     */
    private fun offered(data: JSONObject): List<Int> =
        data.optJSONArray("familyMonths")?.let { values -> (0 until values.length()).map(values::optInt).filter { it in 1..3 }.distinct().sorted() }.orEmpty().ifEmpty { listOf(1) }
    /**
     * Prices a period from the legacy monthly price. One month uses it directly. Longer periods
     * read familyPrice60 or familyPrice90, falling back to monthly times months, so 1000 per month
     * for 3 months without familyPrice90 gives 3000.
     */
    private fun periodPrice(data: JSONObject, months: Int, monthlyPrice: Int): Int =
        if (months == 1) monthlyPrice else data.optInt("familyPrice${months * 30}", monthlyPrice * months)
    /**
     * Keeps only plan objects for 10, 20 or 40 members with a positive 30-day price, in the data's
     * order; render uses the last one as the fallback plan.
     */
    private fun plans(data: JSONObject): List<JSONObject> =
        data.optJSONArray("familyPlans")?.let { values ->
            (0 until values.length()).mapNotNull(values::optJSONObject)
                .filter { it.optInt("members") in listOf(10, 20, 40) && it.optInt("p30") > 0 }
        }.orEmpty()

    // Without a matching plan only the 40-member family falls back to the legacy price
    private fun planPrice(data: JSONObject, members: Int, months: Int): Int =
        plans(data).find { it.optInt("members") == members }?.optInt("p${months * 30}") ?: run {
            // A matching plan is read at key p30, p60 or p90. If that plan lacks the key, optInt
            // yields 0 and the legacy price is not consulted. This branch only runs when no plan
            // matches the member count.
            val legacy = data.optInt("familyCreationPrice")
            // Example: no plans, familyCreationPrice 1000, 40 members, 2 months gives periodPrice,
            // which is familyPrice60 or 2000. Any other size gives 0, which callers show as
            // unavailable.
            if (members == 40 && legacy > 0) periodPrice(data, months, legacy) else 0
        }
    /**
     * Uses Brazilian Portuguese grouping, so 12000 becomes "12.000 diamantes".
     */
    private fun priceLabel(price: Int): String =
        "${NumberFormat.getIntegerInstance(Locale("pt", "BR")).format(price)} diamantes"
    private fun monthLabel(m: Int): String = if (m == 1) "1 mês" else "$m meses"

    /**
     * The member limit passed in is the selected plan size, or the configured limit when there are
     * no plans, so the second line tracks the plan chosen.
     */
    private fun benefits(limit: Int): List<String> = listOf(
        "Você vira o líder da família, com o nome e a bandeira do país escolhido (bandeira exclusiva)",
        "Até $limit membros, com cargos, patentes e convites",
        "Tablet da família: membros, cofre, conta bancária vinculada e missões semanais",
        "Disputa de territórios: a bandeira da família aparece no mapa da favela dominada",
        "Base na favela dominada: produção, rotas, venda e baús do líder e dos membros",
        "Contratos e contrabando da Deep Web, mochila da família e venda dos produtos da família",
        "Acesso ao VIP PlayerORG da loja (exclusivo para membros de família)"
    )

    /**
     * Shown on its own and also from the clickable "regras" span under the submit button, so the
     * host must be the same frame the screen is rendered in.
     */
    internal fun rulesDialog(host: FrameLayout) {
        val ui = HypeF1Frame
        HypeF1ShopDialogs.show(host, "Regras da família", "Leia antes de criar", 560, 640) { body, buttons, close ->
            body.addView(ui.text(RULES.mapIndexed { index, rule -> "${index + 1}. $rule" }.joinToString("\n\n"), 14f, MUTED).apply {
                gravity = Gravity.START
                background = ui.background(BOX, 12, LINE)
                setPadding(ui.px(18), ui.px(16), ui.px(18), ui.px(16))
                setLineSpacing(ui.px(4).toFloat(), 1f)
            }, LinearLayout.LayoutParams(-1, -2))
            buttons.addView(ui.button("Fechar", close).apply {
                contentDescription = "Fechar regras da família"
            }, LinearLayout.LayoutParams(ui.px(140), ui.px(46)))
        }
    }

    /**
     * Header row with a 14px icon, a title that takes the remaining width, and an optional note in
     * the given colour. If no activity is available it adds nothing.
     */
    private fun section(parent: LinearLayout, title: String, note: String, icon: String, color: Int = MUTED) {
        val ui = HypeF1Frame
        val activity = HypeServices.activity ?: return; val row = LinearLayout(
            activity
        ).apply { gravity = Gravity.CENTER_VERTICAL }
        row.addView(
            HypeF1ShopStyle.icon(icon, 14),
            LinearLayout.LayoutParams(ui.px(14),
                ui.px(14)).apply { rightMargin = ui.px(8) })
        row.addView(ui.text(title, 15f, MUTED, true), LinearLayout.LayoutParams(0, -1, 1f))
        if (note.isNotEmpty()) row.addView(ui.text(note, 13f, color))
        parent.addView(row, LinearLayout.LayoutParams(-1, ui.px(48)))
    }
    /**
     * Uses the server time in seconds when present and positive, otherwise the device clock. It
     * adds m times days days using Long maths, then converts to milliseconds. For 3 months of 30
     * days it adds 90 × 86,400 = 7,776,000 seconds before the date is formatted.
     */
    private fun until(data: JSONObject, m: Int, days: Int): String {
        val base = data.optLong("serverTime").takeIf { it > 0 } ?: System.currentTimeMillis() / 1000
        return SimpleDateFormat("dd/MM/yyyy", Locale(
            "pt",
            "BR"
        )).format(
            Date((base + m.toLong() * days * 86_400L) * 1000)
        )
    }

    /**
     * Renders the screen into host. It expects an empty host, since it only adds views; the
     * plan-row click clears the host before calling it again. Every early return leaves a partial
     * screen without a refresh.
     */
    fun render(host: FrameLayout, data: JSONObject) {
        val activity = HypeServices.activity ?: return
        val ui = HypeF1Frame
        // Captured once per render; confirm compares it with the live token, so a dialog opened
        // from an older render cannot send.
        val session = HypeServices.token
        // -1 when the account is missing; confirm refuses to send in that case.
        val player = data.optInt("account", -1)
        val used = HypeNationPicker.occupied(data)
        val pending = data.optBoolean("familyPending")
        val canCreate = data.optBoolean("canCreateFamily")
        // Both fields must match fixed values. Otherwise the screen stops after the header and the
        // unavailable notice.
        val enabled = data.optInt("familyCreateVersion") == 385 && data.optInt("nationSystem") == 1
        val planOptions = plans(data)
        // With no plans the plan is forced to 40; if the remembered plan is not offered it becomes
        // the last plan's size. Plans [10, 20] with plan 40 switch to 20.
        if (planOptions.isEmpty()) plan = 40
        else if (planOptions.none { it.optInt("members") == plan }) plan = planOptions.last().optInt("members")
        // Prices that could overflow a three-month total count as unavailable
        val monthlyPrice = planPrice(data, plan, 1).takeIf { it in 1..Int.MAX_VALUE / 3 } ?: 0
        val choices = offered(data)
        if (months !in choices) months = choices.first()
        // A missing, zero or negative day count falls back to 30 days per month.
        val days = data.optInt("familyDays", 30).takeIf { it > 0 } ?: 30
        // With plans the limit is the selected plan size; without them it is familyMemberLimit,
        // defaulting to 100 when missing or not positive.
        val limit = if (planOptions.isEmpty()) data.optInt("familyMemberLimit", 100).takeIf { it > 0 } ?: 100 else plan
        // Drops a flag that another family now holds, or any flag when creation is blocked, so the
        // summary never shows an unavailable choice.
        if (picked in used || !canCreate) picked = ""
        // Orientation 1 is vertical; the header, status line and split area stack from top to
        // bottom.
        val root = LinearLayout(activity).apply { orientation = 1 }
        host.addView(root, FrameLayout.LayoutParams(-1, -1))
        root.addView(LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL }.also { bar ->
            bar.addView(
                ui.text(
                    "Família", 24f,
                    bold = true
                ), LinearLayout.LayoutParams(0, ui.px(50), 1f)
            )
            // Sends a fixed request pair to the service; the screen itself does not change until
            // it is rendered again.
            bar.addView(
                ui.button(
                    "Atualizar"
                ) { HypeServices.send(1, 29) },
                LinearLayout.LayoutParams(ui.px(145), ui.px(42))
            )
        })
        // Underscores in the current family name are shown as spaces. Pending is only announced
        // when creation is allowed.
        if (!canCreate) root.addView(
            ui.text(
                "Você já pertence a ${
                    data.optString("familyName").replace('_', ' ')
                }. Veja as bandeiras abaixo; para criar outra família, primeiro saia da atual.",
                16f, MUTED
            ),
            LinearLayout.LayoutParams(-1,
                ui.px(40))
        ) else if (pending) root.addView(
            ui.text(
                "Aguardando confirmação da criação…",
                16f, bold = true
            ), LinearLayout.LayoutParams(-1, ui.px(40))
        )
        // The flag grid, period rows and refresh are never built here, so none of the selection
        // state changes on this path.
        if (!enabled) {
            root.addView(
                ui.text(
                    "A criação de famílias está indisponível neste momento.",
                    16f, MUTED
                )
            )
            return
        }

        // Horizontal split; the left column gets weight 1 and the flag grid weight 1.25 further
        // down.
        val split = LinearLayout(
            activity
        )
        root.addView(split, LinearLayout.LayoutParams(-1, 0, 1f))
        val leftScroll = ScrollView(activity).apply { isVerticalScrollBarEnabled = false }
        // The left content scrolls inside leftScroll, which refresh hides entirely until a flag is
        // picked.
        val left = LinearLayout(activity).apply { orientation = 1; setPadding(0, 0, ui.px(6), ui.px(12)) }.also {
            leftScroll.addView(
                it
            )
        }
        split.addView(leftScroll, LinearLayout.LayoutParams(0, -1, 1f).apply {
            rightMargin = ui.px(28)
        })

        val items = benefits(limit)
        // The note counts the benefit lines, currently seven.
        section(left, "Benefícios inclusos", "${items.size} benefícios", "gift", GREEN)
        left.addView(
            ui.text(
                items.joinToString("\n") { "• $it" }, 14f,
                MUTED
            ).apply {
                gravity = Gravity.START
                background = ui.background(BOX, 12, LINE)
                setPadding(ui.px(18), ui.px(16), ui.px(18), ui.px(16))
                setLineSpacing(
                    ui.px(6).toFloat(),
                    1f
                )
            }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = ui.px(8) })

        // The plan picker only appears when there is a real choice; a single plan is used without
        // showing a row.
        if (planOptions.size > 1) {
            section(
                left,
                "Plano de membros", "${planOptions.size} planos",
                "user-plus", RED
            )
            planOptions.forEach { option ->
                val members = option.optInt("members")
                val selected = members == plan
                val row = LinearLayout(activity).apply {
                    gravity = Gravity.CENTER_VERTICAL; isFocusable = true
                    contentDescription = "Plano de $members membros"
                    background = ui.background(
                        if (selected) SELECTED_BOX else BOX,
                        12,
                        if (selected) RED else LINE
                    )
                    // Changing the plan rebuilds the whole screen because monthlyPrice, limit, the
                    // row prices and the benefits are all computed once per render. Acceptance is
                    // cleared so the new price must be agreed to again.
                    setOnClickListener {
                        if (!HypeServices.waiting && canCreate && !pending && plan != members) {
                            HypeUiAudio.click(
                                activity
                            ); plan = members; accepted = false; host.removeAllViews(); render(
                            host,
                            data
                        )
                        }
                    }
                }
                row.addView(View(activity).apply {
                    setBackgroundColor(
                        if (selected) RED else LINE
                    )
                }, LinearLayout.LayoutParams(ui.px(4), -1))
                row.addView(LinearLayout(
                    activity
                ).apply {
                    orientation = 1; gravity = Gravity.CENTER_VERTICAL; setPadding(
                    ui.px(16), 0,
                    0,
                    0
                )
                }.also {
                    it.addView(
                        ui.text(
                            "Até $members membros", 16f,
                            bold = true
                        )
                    )
                    it.addView(
                        ui.text(
                            if (selected) "Selecionado" else "Toque para escolher",
                            12f, if (selected) RED else MUTED
                        ), LinearLayout.LayoutParams(-2, -2).apply { topMargin = ui.px(4) })
                }, LinearLayout.LayoutParams(0, -1, 1f))
                // Always shows the plan's own 30-day price, whatever period is currently selected.
                row.addView(ui.text("${priceLabel(option.optInt("p30"))} / 30 dias", 15f, GREEN, true).apply {
                    setPadding(0, 0, ui.px(16), 0)
                }, LinearLayout.LayoutParams(-2, -1))
                left.addView(row, LinearLayout.LayoutParams(-1, ui.px(62)).apply {
                    bottomMargin = ui.px(8)
                })
            }
            left.addView(ui.text("O líder pode trocar de plano depois no tablet da família (subir paga a diferença dos dias restantes).", 12f, MUTED).apply {
                gravity = Gravity.START
            }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = ui.px(4) })
        }

        section(
            left, "Selecione o período",
            if (choices.size == 1) "1 opção" else
                "${choices.size} opções", "calendar-days", RED
        )
        // Holds each month value with its row, so refresh can restyle the rows without rebuilding
        // them.
        val periodRows = mutableListOf<Pair<Int, LinearLayout>>()
        // These labels start empty and are filled in by refresh, which runs at the end of render
        // and after each selection change.
        val flag = ui.text("", 15f, Color.WHITE, true)
        val period = ui.text("", 15f, Color.WHITE, true)
        val totalText = ui.text("", 23f, GREEN, true)
        val summaryUntil = ui.text("", 15f, Color.WHITE, true)
        val rule = ui.text("", 28f)
        val submit = ui.text("Criar família", 15f, Color.WHITE, true).apply {
            gravity = Gravity.CENTER
            isFocusable = true
            contentDescription = "Criar família"
        }
        HypeF1ShopStyle.side(submit, "check", Color.WHITE)
        val warning = ui.text("", 13f, 0xFFEC827B.toInt()).apply { gravity = Gravity.START }
        // refresh is declared before the grid exists, so it reaches the grid through this nullable
        // reference and skips the redraw until the grid is assigned.
        var flagGrid: GridView? = null

        // Restyles the screen from the current months, picked and accepted values; it never adds
        // or removes rows, so it can run any number of times.
        fun refresh() {
            periodRows.forEach { (m, row) ->
                val active = m == months
                row.background = ui.background(
                    if (active) SELECTED_BOX else BOX, 12,
                    if (active) RED else LINE
                )
                // Relies on each period row keeping the stripe at child 0 and the FrameLayout
                // indicator at child 1, as built in the loop below.
                row.getChildAt(0).setBackgroundColor(if (active) RED else LINE)
                (row.getChildAt(1) as FrameLayout).removeAllViews()
                if (active) (row.getChildAt(1) as FrameLayout).addView(HypeF1ShopStyle.icon(
                    "circle-check",
                    18, RED
                ), FrameLayout.LayoutParams(ui.px(18),
                    ui.px(18), Gravity.CENTER)
                )
                else (row.getChildAt(1) as FrameLayout).addView(View(activity).apply {
                    background = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL; setStroke(
                        ui.px(2), 0xFF333333.toInt()
                    )
                    }
                }, FrameLayout.LayoutParams(ui.px(16), ui.px(16), Gravity.CENTER))
            }
            // Looks the picked code up in the full nation list; an empty or no longer listed code
            // gives null and counts as no flag.
            val selectedNation = HypeNationPicker.nations(activity).find { it.code == picked }
            // The order column only shows once a flag is picked
            leftScroll.visibility = if (selectedNation == null) View.GONE else View.VISIBLE
            // The total follows both the plan and the months, so it is recomputed on each refresh;
            // it reads "Indisponível" whenever the monthly or period price is not available.
            val total = planPrice(data, plan, months)
            totalText.text = if (monthlyPrice > 0 && total > 0) priceLabel(total) else "Indisponível"
            flag.text = selectedNation?.name ?: "Escolha uma bandeira"
            flag.setTextColor(if (selectedNation == null) MUTED else Color.WHITE)
            // Two months of 30 days shows "2 meses · 60 dias" and a date 60 days after the base
            // time.
            period.text = "${monthLabel(months)} · ${months * days} dias"; summaryUntil.text = "até ${until(data, months, days)}"
            rule.setTextColor(if (accepted) RED else MUTED)
            HypeF1ShopStyle.center(
                rule, if (accepted) "square-check" else "square",
                if (accepted) RED else MUTED, ui.px(12)
            )
            // Every condition must hold; a disabled submit view is also dimmed to 40% opacity.
            val ready = canCreate && !pending && selectedNation != null && accepted && monthlyPrice > 0 && total > 0 && !HypeServices.waiting
            submit.isEnabled = ready; submit.alpha = if (ready) 1f else .4f
            submit.background = ui.background(RED, 12)
            // The first failing check wins. With no flag picked and the rules not accepted, only
            // the flag message shows.
            warning.text =
                when {
                    !canCreate -> "Você já pertence a uma família ou organização."
                    pending -> "Aguardando a confirmação da criação."
                    selectedNation == null -> "Escolha a bandeira da família na lista ao lado."
                    monthlyPrice == 0 || total <= 0 -> "A compra de família está indisponível no momento."
                    !accepted -> "Marque \"Li e concordo com as regras da família\" para continuar."
                    else -> ""
                }
            // An empty warning is removed from the layout instead of leaving a blank gap.
            warning.visibility = if (warning.text.isEmpty()) View.GONE else View.VISIBLE
            (flagGrid?.adapter as? BaseAdapter)?.notifyDataSetChanged()
        }

        // One row per offered period. Each row's label and price depend only on the plan, so
        // switching months needs only refresh, not a rebuild.
        choices.forEach { m ->
            val row = LinearLayout(activity).apply {
                gravity = Gravity.CENTER_VERTICAL; isFocusable = true
                contentDescription =
                    "Período ${monthLabel(m)}"; setOnClickListener {
                // The period can change only while creation is possible and no request is waiting;
                // acceptance is kept when only the period changes.
                if (!HypeServices.waiting && canCreate && !pending) {
                    HypeUiAudio.click(
                        activity
                    ); months = m; refresh()
                }
            }
            }
            // The stripe and the indicator frame must stay the first two children because refresh
            // reads them by index.
            row.addView(View(activity), LinearLayout.LayoutParams(ui.px(4), -1))
            row.addView(FrameLayout(
                activity
            ), LinearLayout.LayoutParams(ui.px(56), -1))
            row.addView(LinearLayout(activity).apply {
                orientation = 1; gravity = Gravity.CENTER_VERTICAL
            }.also {
                it.addView(ui.text(monthLabel(m), 16f, bold = true))
                // The label appears only when the period price is below monthly times months. The
                // percentage is fixed at 5 for two months and 10 otherwise, not derived from
                // prices: 1000 monthly with p60 at 1900 shows "5% de desconto".
                val discount =
                    if (m > 1 && monthlyPrice > 0 && planPrice(data, plan, m) in 1 until monthlyPrice * m) " · ${if (m == 2) 5 else 10}% de desconto" else ""; it.addView(
                ui.text(
                    "${m * days} dias de validade$discount", 12f,
                    MUTED
                ), LinearLayout.LayoutParams(-2, -2).apply { topMargin = ui.px(4) })
            }, LinearLayout.LayoutParams(0, -1, 1f))
            row.addView(ui.text(
                if (monthlyPrice > 0 && planPrice(data, plan, m) > 0) priceLabel(planPrice(data, plan, m)) else "Indisponível", 16f, GREEN, true
            ).apply {
                setPadding(0, 0, ui.px(16), 0)
            }, LinearLayout.LayoutParams(-2, -1))
            // Each row is recorded after it is added so refresh sees the rows in the same order as
            // choices.
            left.addView(row, LinearLayout.LayoutParams(-1, ui.px(67)).apply {
                bottomMargin = ui.px(8)
            }); periodRows.add(m to row)
        }
        left.addView(ui.text("Depois do período, o líder ou um sub-líder renova por mais 30 dias no tablet da família.", 12f, MUTED).apply {
            gravity = Gravity.START
        }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = ui.px(4) })

        // The summary reuses the flag, period, validity and total labels that refresh updates;
        // only the member count is fixed at render time.
        section(left, "Resumo do Pedido", "", "receipt")
        left.addView(LinearLayout(activity).apply {
            orientation = 1; background = ui.background(
            BOX, 12,
            LINE
        ); clipToOutline = true
        }.also { summary ->
            listOf(
                "Família" to flag,
                "Membros" to ui.text("Até $limit", 15f, Color.WHITE, true),
                "Período" to period,
                "Validade" to summaryUntil
            ).forEach { (label, value) ->
                summary.addView(LinearLayout(
                    activity
                ).apply {
                    gravity = Gravity.CENTER_VERTICAL; setPadding(ui.px(16), 0, ui.px(16), 0)
                }.also {
                    it.addView(
                        ui.text(
                            label, 15f, MUTED
                        ), LinearLayout.LayoutParams(0, -1, 1f)
                    ); it.addView(value)
                }, LinearLayout.LayoutParams(-1, ui.px(46)))
            }
            summary.addView(LinearLayout(
                activity
            ).apply {
                gravity = Gravity.CENTER_VERTICAL; setPadding(ui.px(16), 0, ui.px(16), 0); setBackgroundColor(
                0xFF080808.toInt()
            )
            }.also {
                it.addView(
                    ui.text(
                        "Total", 15f, MUTED
                    ), LinearLayout.LayoutParams(0, -1, 1f)
                ); it.addView(totalText)
            }, LinearLayout.LayoutParams(-1, ui.px(51)))
        })
        left.addView(LinearLayout(
            activity
        ).apply { gravity = Gravity.CENTER_VERTICAL }.also { terms ->
            rule.gravity = Gravity.CENTER; rule.contentDescription = "Aceitar as regras da família"; rule.isFocusable =
            true
            // Toggling the checkbox is blocked only while a request is waiting, so it still works
            // when creation itself is blocked.
            rule.setOnClickListener {
                if (!HypeServices.waiting) {
                    HypeUiAudio.click(activity); accepted = !accepted; refresh()
                }
            }
            terms.addView(rule, LinearLayout.LayoutParams(ui.px(48),
                ui.px(52)))
            val label = "Li e concordo com as regras da família"
            terms.addView(ui.text(label, 13f, MUTED).apply {
                text = SpannableString(
                    label
                ).apply {
                    // Only the text from "regras" to the end is clickable and opens the rules
                    // dialog in the same host.
                    setSpan(object : ClickableSpan() {
                        override fun onClick(widget: View) = rulesDialog(host)
                        override fun updateDrawState(ds: TextPaint) {
                            ds.color = RED; ds.isUnderlineText =
                            false; ds.isFakeBoldText = true
                        }
                    }, label.indexOf("regras"), label.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                // Without LinkMovementMethod the ClickableSpan would draw in red but ignore taps.
                movementMethod = LinkMovementMethod.getInstance()
                contentDescription = "Regras da família"
            }, LinearLayout.LayoutParams(0, -1, 1f))
        }, LinearLayout.LayoutParams(-1, ui.px(44)).apply { topMargin = ui.px(8) })
        left.addView(submit,
            LinearLayout.LayoutParams(-1,
                ui.px(48)))
        left.addView(warning,
            LinearLayout.LayoutParams(-1,
                -2).apply { topMargin = ui.px(8) })

        val right = LinearLayout(
            activity
        ).apply { orientation = 1 }
        split.addView(right, LinearLayout.LayoutParams(0, -1, 1.25f))
        section(
            right,
            "Escolha a bandeira", "cinza = em uso", "circle-info",
            MUTED
        )
        // Free flags first, then by name
        val nations =
            HypeNationPicker.nations(activity)
                .sortedWith(compareBy<HypeNationPicker.Nation> { it.code in used }.thenBy { it.name })
        // Zero saturation turns occupied flags grey, matching the "cinza = em uso" note.
        val gray = ColorMatrixColorFilter(ColorMatrix().apply { setSaturation(0f) })
        // Four stretched columns; the content description is a fixed identifier rather than spoken
        // text.
        flagGrid = GridView(activity).apply {
            numColumns = 4; horizontalSpacing = ui.px(12); verticalSpacing = ui.px(12)
            stretchMode = GridView.STRETCH_COLUMN_WIDTH
            contentDescription =
                "family:f1:flags"
            // getView ignores the recycled view and builds a fresh cell each time, so
            // notifyDataSetChanged from refresh is enough to update the highlighting.
            adapter = object : BaseAdapter() {
                override fun getCount() = nations.size
                override fun getItem(position: Int) = nations[position]
                override fun getItemId(position: Int) = position.toLong()
                // Cells can be disabled individually: every cell when creation is blocked or
                // pending, otherwise only the occupied ones.
                override fun areAllItemsEnabled() = false
                override fun isEnabled(position: Int) = canCreate && !pending && nations[position].code !in used
                override fun getView(position: Int, recycled: View?, parent: ViewGroup) =
                    nations[position].let { nation ->
                        val disabled = nation.code in used
                        val selected =
                            nation.code == picked
                        LinearLayout(activity).apply {
                            orientation = 1; gravity = Gravity.CENTER
                            layoutParams =
                                AbsListView.LayoutParams(
                                    AbsListView.LayoutParams.MATCH_PARENT,
                                    ui.px(140)
                                )
                            background = ui.background(
                                if (disabled) 0xFF191919.toInt() else
                                    if (selected) SELECTED_BOX else 0xFF141414.toInt(), 6,
                                if (selected) RED else 0xFF292929.toInt()
                            )
                            isEnabled = canCreate && !disabled && !pending
                            // Occupied flags are dimmed always; free ones are dimmed only while a
                            // creation is pending.
                            alpha = if (!disabled && !pending) 1f else .55f
                            setPadding(ui.px(10), ui.px(12), ui.px(10), ui.px(10))
                            contentDescription =
                                "${nation.name}: ${if (disabled) "indisponível" else if (selected) "selecionada" else if (!canCreate) "livre, criação bloqueada nesta família" else "disponível"}"
                            addView(
                                ImageView(
                                    activity
                                ).apply {
                                    scaleType = ImageView.ScaleType.FIT_CENTER
                                    setImageBitmap(HypeNationPicker.flag(activity, nation.code))
                                    if (disabled) colorFilter = gray
                                },
                                LinearLayout.LayoutParams(ui.px(78), ui.px(50))
                            )
                            addView(
                                ui.text(
                                    nation.name, 15f,
                                    if (disabled) MUTED else 0xFFF2F2F2.toInt(), true
                                ).apply {
                                    gravity = Gravity.CENTER
                                    maxLines = 2
                                }
                                , LinearLayout.LayoutParams(-1, 0, 1f)
                            )
                            addView(ui.text(if (disabled) "Indisponível" else if (selected) "Selecionada" else if (!canCreate) "Livre" else "Disponível", 12f, if (disabled) MUTED else if (selected) RED else 0xFF82C99A.toInt()).apply {
                                gravity = Gravity.CENTER
                            })
                        }
                    }
            }
            // Checks the same conditions again because a click can arrive after the data or
            // waiting flag changed. A new flag resets the months to the first choice and clears
            // acceptance; tapping the selected flag again only refreshes.
            setOnItemClickListener { _, _, position, _ ->
                val nation = nations[position]
                if (canCreate && !pending && !HypeServices.waiting && nation.code !in used) {
                    HypeUiAudio.click(activity)
                    if (picked != nation.code) {
                        picked = nation.code; months = choices.first(); accepted = false
                    }
                    refresh()
                }
            }
        }
        right.addView(flagGrid, LinearLayout.LayoutParams(-1, 0, 1f))

        // Looks the picked code up again and repeats every check; when one fails it only
        // refreshes, which updates the warning instead of opening the dialog.
        submit.setOnClickListener {
            val nation = HypeNationPicker.nations(activity).firstOrNull { it.code == picked }
            if (nation != null && monthlyPrice > 0 && planPrice(data, plan, months) > 0 && accepted && canCreate && !pending && !HypeServices.waiting &&
                nation.code !in used
            ) {
                HypeUiAudio.click(activity); confirm(
                host,
                nation,
                months,
                days,
                monthlyPrice,
                data,
                session,
                player,
                plan,
                planOptions.isNotEmpty()
            )
            } else refresh()
        }
        refresh()
    }

    /**
     * Shows a summary with Cancel and Create. The create button compares the live service data and
     * the singleton selections with the values captured here, and sends only when all of them
     * agree. The closed flag, set by dismissal or by sending, makes later clicks do nothing.
     */
    private fun confirm(
        host: FrameLayout,
        nation: HypeNationPicker.Nation,
        months: Int,
        days: Int,
        price: Int,
        render: JSONObject,
        session: Any,
        player: Int,
        members: Int,
        planned: Boolean
    ) {
        val activity = HypeServices.activity ?: return
        val ui = HypeF1Frame
        // Set when the dialog is dismissed and just before sending, so a second tap or a tap after
        // closing sends nothing.
        var closed = false
        HypeF1ShopDialogs.show(
            host, "Confirmar criação da família",
            "Revise os detalhes antes de confirmar", 460, 660, { closed = true }) { body, buttons, close ->
            body.addView(LinearLayout(activity).apply {
                gravity = Gravity.CENTER_VERTICAL; background = ui.background(BOX, 12, LINE); setPadding(
                ui.px(16),
                ui.px(16),
                ui.px(16),
                ui.px(16)
            )
            }.also {
                it.addView(
                    ImageView(activity).apply {
                        scaleType = ImageView.ScaleType.FIT_CENTER; setImageBitmap(
                        HypeNationPicker.flag(
                            activity,
                            nation.code
                        )
                    ); contentDescription = "Bandeira de ${nation.name}"
                    },
                    LinearLayout.LayoutParams(ui.px(70), ui.px(48)).apply { rightMargin = ui.px(14) })
                it.addView(LinearLayout(
                    activity
                ).apply {
                    orientation =
                        1
                }.also { text ->
                    text.addView(ui.text(nation.name, 16f, bold = true)); text.addView(
                    ui.text(
                        "Até $members membros · ${monthLabel(months)} · ${months * days} dias · até ${until(render, months, days)}",
                        13f, MUTED
                    ), LinearLayout.LayoutParams(-2, -2).apply { topMargin = ui.px(4) })
                }, LinearLayout.LayoutParams(0, -2, 1f))
                // Reads the price from the snapshot this screen was built from, not from live
                // data.
                it.addView(
                    ui.text(
                        priceLabel(planPrice(render, plan, months)), 16f, GREEN, true
                    )
                )
            }, LinearLayout.LayoutParams(-1, -2))
            body.addView(ui.text("Você será o líder desta família. A bandeira não pode ser trocada depois e a criação não tem reembolso. Você leu e concordou com as regras da família.", 14f, MUTED).apply {
                gravity =
                    Gravity.START
            }, LinearLayout.LayoutParams(
                -1,
                -2
            ).apply { topMargin = ui.px(16) })
            buttons.addView(
                ui.button(
                    "Cancelar", close
                ).apply { contentDescription = "Cancelar criação da família" },
                LinearLayout.LayoutParams(ui.px(120), ui.px(46)).apply {
                    rightMargin = ui.px(12)
                })
            // Built with an empty action; the real listener is attached below so it can reference
            // the button itself.
            val confirm = ui.button("Criar família") {}.apply {
                setTextColor(
                    Color.WHITE
                ); background = ui.background(RED, 5); contentDescription =
                "Confirmar criação da família"
            }
            HypeF1ShopStyle.side(confirm, "check", Color.WHITE)
            // Sends only if the live state still matches what the dialog shows
            confirm.setOnClickListener {
                // Without live data nothing is sent, and the dialog stays open.
                val current = HypeServices.data ?: return@setOnClickListener
                if (closed || !confirm.isAttachedToWindow || !host.isAttachedToWindow || player < 0) return@setOnClickListener
                val token = HypeServices.token
                // Requires the token captured at render to still be an Int equal to the live
                // token. The service and page must still equal fixed values, the account must be
                // unchanged, and the period price in the live data must equal the snapshot price.
                if (session !is Int || token != session || HypeServices.service != 180 || HypeServices.waiting || current.optInt(
                        "page"
                    ) != 29 || current.optInt("account", -1) != player || planPrice(
                        current, members, months
                    ) != planPrice(render, members, months) || planPrice(render, members, months) <= 0
                ) return@setOnClickListener
                // The live monthly price must equal the price the screen accepted, so any price
                // change since render blocks the send.
                val monthly = planPrice(current, members, 1)
                // The singleton plan, flag and months must still match the dialog's values. The
                // live data must still allow creation, offer these months, pass the same fixed
                // checks and leave the flag free.
                if (monthly != price || plan != members || picked != nation.code || HypeF1Family.months != months || !current.optBoolean("canCreateFamily") || current.optBoolean(
                        "familyPending"
                    ) || !accepted || months !in offered(current) ||
                    current.optInt("familyCreateVersion") != 385 || current.optInt(
                        "nationSystem"
                    ) != 1 || nation.code in HypeNationPicker.occupied(current)
                ) return@setOnClickListener
                // The dialog is marked closed and the button disabled before close runs, so no
                // second send can start from this dialog; acceptance is cleared for the next
                // attempt.
                closed = true; confirm.isEnabled = false; close()
                accepted = false
                // 100 + plan tier (10/20/30 when plans exist) + months
                val code =
                    (100 + if (planned) when (members) {
                        // Any planned size other than 10 or 20 uses tier 30. A 20-member plan for
                        // 2 months sends 122, a 40-member plan for 1 month sends 131, and 3 months
                        // without plans sends 103.
                        10 -> 10; 20 -> 20; else -> 30
                    } else 0) + months
                // The request carries the period and plan code together with the chosen nation
                // code.
                HypeServices.send(95, code, nation.code)
            }
            buttons.addView(confirm, LinearLayout.LayoutParams(ui.px(220), ui.px(46)))
        }
    }

}
