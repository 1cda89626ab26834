/*
 * Builds a scrollable account screen from one JSON object and adds it to the given host. When
 * "page" is 22 it shows a 14-day activity summary with a tappable daily bar chart and then
 * returns. Otherwise it shows profile cards: account level progress, money, play time, identity,
 * ties, dates and active VIP plans. The helper methods append to the same vertical page, so the
 * order of calls is the order on screen. Epoch-second timestamps are shown as dd/MM/yyyy in a
 * fixed GMT-03:00 zone.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Color
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

internal object HypeF1Account {
    /**
     * The !! throws if HypeServices.activity is null, so render and the helpers need it set before
     * they are called.
     */
    private val activity: Activity get() = HypeServices.activity!!
    private val ui get() = HypeF1Frame
    /**
     * Negative input is clamped to zero and leftover seconds are dropped, so 3725 becomes "1h
     * 02min".
     */
    private fun duration(value: Long): String {
        val safe = value.coerceAtLeast(0)
        return "${safe / 3600}h ${(safe % 3600 / 60).toString().padStart(2, '0')}min"
    }

    fun render(host: FrameLayout, j: JSONObject) {
        val scroll = ScrollView(activity).apply { isVerticalScrollBarEnabled = false }
        val page = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        scroll.addView(page)
        host.addView(scroll, FrameLayout.LayoutParams(-1, -1))
        val dateFormatter = SimpleDateFormat("dd/MM/yyyy", Locale("pt", "BR")).apply {
            timeZone = TimeZone.getTimeZone("GMT-03:00")
        }
        // This branch ends in a return, so none of the profile cards below are built for it.
        if (j.optInt("page") == 22) {
            renderHeading(page, "Atividade · últimos 14 dias")
            val days = j.optJSONArray("days")
            // A missing "days" array or a short one counts as zero seconds for the absent days,
            // because optLong returns 0 when out of range.
            val total = (0..13).sumOf { days?.optLong(it) ?: 0L }
            val active = (0..13).count { (days?.optLong(it) ?: 0L) > 0 }
            // The average divides only by active days and is guarded so that zero active days
            // gives "0h 00min".
            renderMetrics(page, listOf(
                "Tempo no período" to duration(total),
                "Dias ativos" to "$active / 14",
                "Média por dia ativo" to duration(if (active > 0) total / active else 0L)
            ))
            // One entry per day, timestamped at noon of that day
            val chartDays = JSONArray().apply {
                // Index 13 is "dayNow" (a day count since the epoch), and index 0 is 13 days
                // earlier. For example, dayNow 20000 and index 0 give 19987 * 86400 + 43200
                // seconds.
                for (index in 0 until 14) {
                    // Seconds are turned into whole minutes by truncation, so 119 seconds plots as
                    // 1.
                    put(JSONObject()
                        .put("ts", (j.optLong("dayNow") - 13 + index) * 86400 + 43200)
                        .put("count", ((days?.optLong(index) ?: 0L) / 60).toInt()))
                }
            }
            val chartTitle = ui.text("MINUTOS JOGADOS POR DIA", 14f, Color.GRAY, true)
            page.addView(chartTitle, LinearLayout.LayoutParams(-1, ui.px(34)))
            val selection = ui.text("Toque em uma barra para ver o tempo do dia.", 14f, Color.GRAY)
            // The tap callback gets the bar index and rebuilds the same day's noon timestamp, this
            // time in milliseconds for Date.
            page.addView(HypeJobDailyChart(activity, chartDays) { index ->
                val seconds = days?.optLong(index) ?: 0L
                selection.text = "${dateFormatter.format(Date((j.optLong("dayNow") - 13 + index) * 86_400_000 + 43_200_000))} · ${duration(seconds)}"
            }, LinearLayout.LayoutParams(-1, max(
                ui.px(270),
                (160 * activity.resources.displayMetrics.density).toInt()
            )))
            // The selection text is added after the chart so that it shows below it.
            page.addView(selection)
            return
        }
        val bank = j.optLong("bank").coerceAtLeast(0)
        val hand = j.optLong("cash").coerceAtLeast(0)
        val session = j.optLong("sessionSeconds").coerceAtLeast(0)
        // Total play time is raised to at least the current session, so it never shows less than
        // the session.
        val total = j.optLong("totalSeconds").coerceAtLeast(session)
        // Progress is shown only when both keys exist, since HypeCareerProgress.from reads the
        // level from this JSON.
        if (j.has("accountLevel") && j.has("accountXp")) {
            val level = HypeCareerProgress.from(j)
            renderHeading(page, "Evolução da conta")
            renderMetrics(page, listOf(
                "Nível da conta" to "${level.level}",
                "XP total" to "${j.optLong("accountXp").coerceAtLeast(0)} XP"
            ))
            val remaining = if (level.maximum) "Nível máximo" else "Rumo ao nível ${level.level + 1}"
            // At the maximum level, current and target are both 1, so the bar draws full.
            val current = if (level.maximum) 1L else level.earned
            val target = if (level.maximum) 1L else level.needed
            val progress = if (level.maximum) "Máximo" else "${level.earned} / ${level.needed} XP"
            renderBar(page, remaining, current, target, progress)
        }
        renderMetrics(page, listOf(
            "Banco" to HypeServices.money(bank),
            "Em mãos" to HypeServices.money(hand)
        ))
        renderMetrics(page, listOf(
            "Tempo de jogo" to duration(total),
            "Sessão atual" to duration(session)
        ))
        val name = j.optString("name")
        renderMetrics(page, listOf(
            "Passaporte" to "#${j.optInt("passport", j.optInt("account"))}",
            "Nome" to name.replace('_', ' ')
        ))
        renderMetrics(page, listOf(
            "Veículos" to j.optInt("vehicles").toString(),
            "Diamantes" to j.optLong("coins").toString()
        ))
        renderHeading(page, "Vínculos da conta")
        // These defaults are shown when the keys are absent.
        val organization = j.optString("org", "Civil")
        val family = j.optString("family", "Sem família")
        renderMetrics(page, listOf(
            "Organização" to organization.replace('_', ' '),
            "Família" to family.replace('_', ' ')
        ))
        val created = j.optLong("created")
        val lastLogin = j.optLong("lastLogin")
        val vip = j.optInt("vip")
        val vipUntil = j.optLong("vipUntil")
        // A value of zero or below, including a missing key, shows "Indisponível" rather than an
        // epoch date.
        val registered = if (created > 0) dateFormatter.format(Date(created * 1000)) else "Indisponível"
        renderMetrics(page, listOf(
            "Registro" to registered,
            "Último acesso" to if (lastLogin > 0) dateFormatter.format(Date(lastLogin * 1000)) else "Indisponível"
        ))
        renderHeading(page, "VIPs ativos")
        val vipPlans = j.optJSONArray("vipPlans")
        // A plan's "kind" indexes this list. A missing kind (-1) or an out-of-range kind makes
        // getOrNull return null, and that plan is skipped.
        val names = listOf("MyXP", "Rich", "Collect", "Personalization", "Supreme", "Org/Família Premium")
        var active = 0
        for (index in 0 until (vipPlans?.length() ?: 0)) {
            val plan = vipPlans?.optJSONObject(index) ?: continue
            val planName = names.getOrNull(plan.optInt("kind", -1)) ?: continue
            val expires = plan.optLong("expiresAt")
            // Plans that expire at or before "serverTime" are hidden. A missing serverTime reads
            // as 0, so any positive expiry is shown.
            if (expires <= j.optLong("serverTime")) continue
            renderMetrics(page, listOf("Plano" to planName, "Validade" to dateFormatter.format(Date(expires * 1000))))
            active++
        }
        // A vipUntil of zero or below counts as permanent and is never treated as expired.
        if (vip > 0 && (vipUntil <= 0L || vipUntil > j.optLong("serverTime"))) {
            renderMetrics(page, listOf(
                "VIP" to "Ativo",
                "Validade" to if (vipUntil <= 0) "Permanente" else dateFormatter.format(Date(vipUntil * 1000))
            ))
            active++
        }
        if (active == 0) {
            // "vipPlansLoaded" defaults to true, so only an explicit false shows the loading text
            // instead of "Nenhum VIP ativo".
            val pending = !j.optBoolean("vipPlansLoaded", true)
            renderMetrics(page, listOf("VIP" to if (pending) "Carregando benefícios" else "Nenhum VIP ativo"))
        }
    }

    private fun renderHeading(page: LinearLayout, title: String) =
        page.addView(ui.text(title, 18f, bold = true), LinearLayout.LayoutParams(-1, ui.px(42)).apply { topMargin = ui.px(12) })

    /**
     * Every pair becomes one card of equal width (width 0, weight 1) in a single horizontal row.
     * Cards after the first get a 12px left gap.
     */
    private fun renderMetrics(page: LinearLayout, values: List<Pair<String, String>>) {
        val row = LinearLayout(activity)
        values.forEachIndexed { index, pair ->
            val card = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                background = ui.background()
                setPadding(ui.px(18), ui.px(15), ui.px(18), ui.px(15))
                addView(ui.text(pair.first, 14.5f, Color.GRAY).apply {
                    // setTextSize here replaces whatever size ui.text applied, so the label shows
                    // at 12sp and the value at 14sp.
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                    maxLines = 1; ellipsize = TextUtils.TruncateAt.END
                }, LinearLayout.LayoutParams(-1, -2))
                addView(ui.text(pair.second, 18f, bold = true).apply {
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                    maxLines = 1; ellipsize = TextUtils.TruncateAt.END
                }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.px(8) })
            }
            // The card height is the larger of the scaled 91 and 66dp, so cards keep a minimum
            // height on low-density screens.
            row.addView(card, LinearLayout.LayoutParams(
                0,
                max(ui.px(91), (66 * activity.resources.displayMetrics.density).toInt()),
                1f
            ).apply { if (index > 0) leftMargin = ui.px(12) })
        }
        page.addView(row, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = ui.px(12) })
    }

    private fun renderBar(page: LinearLayout, label: String, current: Long, total: Long, value: String, color: Int = -12006) {
        val card = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            background = ui.background()
            setPadding(ui.px(18), ui.px(12), ui.px(18), ui.px(12))
            addView(LinearLayout(activity).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(ui.text(label, 14.5f, bold = true), LinearLayout.LayoutParams(0, ui.px(26), 1f))
                addView(ui.text(value, 14.5f, Color.GRAY))
            })
            // The total is clamped to at least 1 to avoid dividing by zero, and the result is
            // clamped to 0..1. For example, 250 of 1000 gives 0.25.
            val fraction = (current.coerceAtLeast(0).toDouble() / total.coerceAtLeast(1)).coerceIn(0.0, 1.0).toFloat()
            addView(LinearLayout(activity).apply {
                background = ui.background(-14342875, 3)
                // The filled view and an empty spacer split the track by weight (fraction and 1 -
                // fraction). Each is left out when its weight would be zero.
                if (fraction > 0f) addView(View(activity).apply { background = ui.background(color, 3) },
                    LinearLayout.LayoutParams(0, ui.px(9), fraction))
                if (fraction < 1f) addView(View(activity), LinearLayout.LayoutParams(0, ui.px(9), 1f - fraction))
            }, LinearLayout.LayoutParams(-1, ui.px(9)).apply { topMargin = ui.px(7) })
        }
        page.addView(card, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = ui.px(8) })
    }

}
