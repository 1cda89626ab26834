/*
 * Builds the job tablet screen from the JSON in HypeServices.data, in one of two modes. Mode 2
 * shows analytics: an XP header, 14-day totals and a daily chart whose taps rewrite a summary
 * line. Any other mode shows the profile: contract status, lifetime totals and career progression.
 * The job number picks the theme, activity word and icon, and HypeJobTabletFrame builds the shell
 * and styled pieces. The finally block restyles the root tree even when rendering returns early.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.widget.FrameLayout
import android.widget.LinearLayout
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray

/** Tela de estatísticas do emprego exibida no tablet. */
internal object HypeJobStats {
    fun render() {
        val s = HypeServices
        try {
        val activity = s.activity ?: return
        val d = s.data ?: return
        val analytics = d.optInt("mode") == 2
        val job = d.optInt("job")
        // w covers jobs 8 and 9 only, because the upper bound is exclusive.
        val cooker = job == 2; val w = 8 <= job && job < 10
        val fuel = job == 5
        val transport = job == 0 || job == 10
        val clean = job == 6
        val cargo = job == 6 || job == 11
        // Order matters here and in the next two whens: job 6 is both clean and cargo, and clean
        // is tested first, so job 6 always gets the cleaning text and icon.
        val theme = when {
            clean -> "HYPE LIMPEZA"
            cargo -> "HYPE CARGAS"
            transport -> "HYPE EXPRESS"
            fuel -> "MINERADORA HYPE"
            w -> "HYPE ENERGIA"
            else -> "BURGER SHOT"
        }
        val actLabel = when {
            clean -> "rotas"
            cargo -> "pallets"
            job == 10 -> "caixas"
            job == 0 -> "entregas"
            fuel -> "lotes"
            w -> "serviços"
            else -> "pedidos"
        }
        val icon = when {
            clean -> "trash356.png"
            cargo -> "forklift354.png"
            job == 10 -> "express-packer316.webp"
            job == 0 -> "express-driver316.webp"
            fuel -> "mining.png"
            w -> "electrician-v142.webp"
            cooker -> "bs-cooker-v136.webp"
            else -> "bs-delivery-v136.webp" }
        val frame = HypeJobTabletFrame
        val parts = frame.create(
            d, theme, frame.location(job), icon,
            if (analytics) "Analytics" else "Perfil", job)
        // Footer buttons go into the frame's actions area before the workspace content is built.
        HypeJobs.footerActions(d, job, parts.actions)
        val contentHost = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        parts.workspace.addView(contentHost, FrameLayout.LayoutParams(-1, -1))
        val days = d.optJSONArray("days") ?: JSONArray()
        // Day entries that are missing or have no count add 0, so an empty or absent days array
        // gives totals of 0.
        val total = (0 until days.length()).sumOf { days.optJSONObject(it)?.optInt("count") ?: 0 }
        val earned = (0 until days.length()).sumOf { days.optJSONObject(it)?.optLong("earned") ?: 0L }
        if (analytics) {
            val hired = d.optInt("hired") == 1
            // xpNext is at least 1, so the progress bar never gets a zero maximum. xpIn is clamped
            // into 0..xpNext, so 150 XP against 100 shows "100 / 100".
            val xpCurrent = d.optInt("jobLevel", 1).coerceAtLeast(1)
            val xpNext = d.optInt("jobNextLevelXp", 100).coerceAtLeast(1)
            val xpIn = d.optInt("jobLevelXp").coerceIn(0, xpNext)
            contentHost.addView(LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                background = frame.background()
                setPadding(frame.css(26), frame.css(16), frame.css(26), frame.css(16))
                addView(LinearLayout(activity).apply {
                    addView(frame.text(if (hired) "Emprego · Nível $xpCurrent" else "Emprego · Sem contrato",
                        18f, bold = true), LinearLayout.LayoutParams(0, -2, 1f))
                    if (hired) addView(frame.text("$xpIn / $xpNext XP para o próximo nível", 16f, 0xffb8b8bd.toInt()))
                })
                if (hired) addView(frame.progress(xpIn, xpNext), LinearLayout.LayoutParams(-1, frame.css(7)).apply { topMargin = frame.css(12) })
            }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = frame.css(18) })
            // Each call adds one row of equal-width cards. Here the row holds the 14-day count,
            // the 14-day earnings and the XP total, formatted with pt-BR grouping.
            metrics(contentHost, activity, listOf("$actLabel / 14 dias" to total.toString(), "Ganhos / 14 dias" to s.money(earned),
                (if (cargo) "XP da conta recebido" else "XP no emprego") to NumberFormat.getIntegerInstance(Locale("pt", "BR")).format(d.optLong("workXp"))))
            // O último dia da série (índice 13) aparece selecionado ao abrir.
            val latest = days.optJSONObject(13)
            // If entry 13 is missing, ts becomes 0 and date(0) shows "31/12", because the epoch
            // falls on the previous evening at GMT-3.
            val selectedDay = latest?.optLong("ts") ?: 0L
            val daily = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                background = frame.background()
                setPadding(frame.css(29), frame.css(29), frame.css(29), frame.css(29))
                addView(frame.text("${actLabel.uppercase(Locale.ROOT)} POR DIA", 19.5f, bold = true),
                    LinearLayout.LayoutParams(-1, frame.css(31)).apply { bottomMargin = frame.css(17) })
                val selectedLabel = frame.text("${date(selectedDay)} · ${latest?.optInt("count") ?: 0} $actLabel · ${s.money(latest?.optLong("earned") ?: 0L)}",
                    15f, 0xffb8b8bd.toInt()).apply { maxLines = 1 }
                // The chart reports a tapped day index. An index with no JSON object leaves the
                // label unchanged; a valid one rewrites it with that day's date, count and
                // earnings.
                addView(HypeJobDailyChart(activity, days) { dayIndex ->
                    val day = days.optJSONObject(dayIndex) ?: return@HypeJobDailyChart
                    selectedLabel.text = "${date(day.optLong("ts"))} · ${day.optInt("count")} $actLabel · ${s.money(day.optLong("earned"))}"
                }, LinearLayout.LayoutParams(-1, 0, 1f))
                addView(selectedLabel, LinearLayout.LayoutParams(-1, -2).apply { topMargin = frame.css(10) })
            }
            // Height 0 with weight 1 lets the daily panel fill whatever height the header and
            // metric rows leave.
            contentHost.addView(daily, LinearLayout.LayoutParams(-1, 0, 1f))
        } else {
            // Cargo, transport, fuel and energy jobs read "allCount", the cooker reads "cooked"
            // and every other job reads "deliveries". A missing key gives 0.
            val all = d.optInt(if (cargo || transport || fuel || w) "allCount" else if (cooker) "cooked" else "deliveries")
            metrics(contentHost, activity, listOf("Função" to d.optString("role"),
                "Vínculo" to if (d.optInt("hired") == 1) "Contratado" else "Sem contrato",
                "Turno" to if (d.optInt("working") == 1) "Em serviço" else "Fora de serviço"))
            metrics(contentHost, activity, listOf("Ganhos no emprego" to s.money(d.optLong("allEarned")), (if (cargo) "XP da conta recebido" else "XP no emprego") to NumberFormat.getIntegerInstance(Locale("pt", "BR")).format(d.optLong("workXp")), "${actLabel.replaceFirstChar { it.uppercase() }} concluídos" to all.toString()))
            val progression = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                background = frame.background()
                setPadding(frame.css(29), frame.css(29), frame.css(29), frame.css(29))
            }
            contentHost.addView(progression, LinearLayout.LayoutParams(-1, -2))
            val progress = HypeCareerProgress.from(d)
            progression.addView(frame.text("Sua progressão", 19.5f, bold = true), LinearLayout.LayoutParams(-1, frame.css(31)).apply { bottomMargin = frame.css(17) })
            // While progress.maximum is false, the remaining XP is needed minus earned from
            // HypeCareerProgress. For example, needed 500 and earned 320 show "faltam 180 XP".
            progression.addView(frame.text(
                if (progress.maximum) "Nível máximo alcançado"
                else "Próximo nível: ${progress.level + 1} · faltam ${progress.needed - progress.earned} XP",
                16.5f, 0xffb8b8bd.toInt()).also { frame.lineHeight(it, 33f) })
            // progress.bar is drawn against a fixed maximum of 1000.
            progression.addView(frame.progress(progress.bar, 1000), LinearLayout.LayoutParams(-1, frame.css(7)).apply { topMargin = frame.css(14) })
            progression.addView(frame.text("Seu histórico permanece ao encerrar o contrato.", 16.5f, 0xffb8b8bd.toInt()).also { frame.lineHeight(it, 33f) }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = frame.css(10); bottomMargin = frame.css(10) })
        } } finally { s.root?.let { HypeOrgStyle.styleTree(it) } }
    }

    /** Adiciona uma linha de cartões de título/valor com larguras iguais. */
    private fun metrics(host: LinearLayout, activity: Activity, items: List<Pair<String, String>>) {
        // Each card has width 0 and weight 1, so all cards in the row split the width equally
        // whatever their text length. Titles and values are kept to one ellipsized line.
        val f = HypeJobTabletFrame
        val rowTarget = LinearLayout(activity)
        items.forEach { (h, v) ->
            rowTarget.addView(LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                background = f.background(0xff1d1c1f.toInt())
                setPadding(f.css(26), f.css(26), f.css(26), f.css(26))
                addView(f.text(h, 15f, 0xffb8b8bd.toInt()).apply { maxLines = 1; setEllipsize(android.text.TextUtils.TruncateAt.END); setPadding(0, f.css(4), 0, 0) }, LinearLayout.LayoutParams(-1, f.css(28)))
                addView(f.text(v, 27f, bold = true).apply { maxLines = 1; setEllipsize(android.text.TextUtils.TruncateAt.END) }, LinearLayout.LayoutParams(-1, f.css(42)).apply { topMargin = f.css(17) })
            }, LinearLayout.LayoutParams(0, -1, 1f).apply { rightMargin = if (h == items.last().first) 0 else f.css(20) })
        }
        host.addView(rowTarget, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = f.css(22) })
    }

    /**
     * ts is in seconds and is multiplied by 1000 for Date. The fixed GMT-03:00 offset gives the
     * same day/month on every device, whatever its time zone.
     */
    internal fun date(ts: Long) = SimpleDateFormat("dd/MM", Locale("pt", "BR")).apply { timeZone = TimeZone.getTimeZone("GMT-03:00") }.format(Date(ts * 1000))
}
