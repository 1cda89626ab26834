/*
 * Builds the missions screen from HypeServices.data and shows one of three views below a shared
 * gradient header: the city mission list handled by HypeCityMissions, the five-step first-steps
 * grid, or the tabbed overview. The private flags category, detail and cityDetail keep the
 * navigation state between calls. Each button changes a flag and then calls HypeServices.render()
 * to redraw. Player actions go back as numeric codes through HypeServices.send.
 */
package com.zalvator.game.ui

import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.zalvator.launcher.util.HypeLanguage

object HypeMissions {
    /**
     * Indexes the five tab labels built below, from 0 for in progress to 4 for illegal; only tabs
     * 0 to 2 can ever list a mission.
     */
    private var category = 0
    private var detail = false
    /**
     * Checked before detail, so the city view wins when both are set, but only if the data holds a
     * city array.
     */
    private var cityDetail = false
    /**
     * 0 is Portuguese, 1 Spanish and 2 English, matching the order of every steps triple and the
     * localize arguments.
     */
    private var lang = 0
    /**
     * The step count in the data, 0 to 5, marks how many of these entries, counted from the first,
     * are done.
     */
    private val steps = listOf(
        listOf("Alugue um patinete","Alquila un patinete","Rent a scooter"),
        listOf("Faça seus documentos","Saca tus documentos","Get your documents"),
        listOf("Abra uma conta no banco","Abre una cuenta bancaria","Open a bank account"),
        listOf("Compre um celular","Compra un celular","Buy a phone"),
        listOf("Entre em um emprego","Consigue un empleo","Get a job")
    )
    /**
     * Builds a three-item list on each call and picks the entry for lang, so arguments must stay
     * in pt, es, en order.
     */
    private fun localize(pt: String, es: String, en: String) = listOf(pt,es,en)[lang]

    fun render() {
        // Without an activity or data the screen is left as it was and nothing is drawn.
        val activity = HypeServices.activity ?: return
        val data = HypeServices.data ?: return
        // A missing step reads as 0, which shows no progress.
        val step = data.optInt("step")
        // Must run before the first localize call on the next lines, or the header would use the
        // previous language.
        lang = when (HypeLanguage.get(activity)) { "es" -> 1; "en" -> 2; else -> 0 }
        val city = data.optJSONArray("city")
        val root = HypeServices.shell(localize("HYPE  /  MISSÕES","HYPE  /  MISIONES","HYPE  /  MISSIONS"))
        // Column 5 of each city entry flags a completed mission
        val completedCityMissions = (0 until (city?.length() ?: 0)).count { city?.getJSONArray(it)?.optInt(5) == 1 }
        // First steps count as one mission, plus one per city entry; with 3 city entries, 2
        // flagged, and step 5, the header reads 3/4.
        val totalMissions = 1 + (city?.length() ?: 0)
        val completedMissions = (if (step == 5) 1 else 0) + completedCityMissions
        val header = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(0xFF101112.toInt(), 0xFF8D2525.toInt()))
            setPadding(HypeServices.px(.025f), HypeServices.px(.02f), HypeServices.px(.025f), HypeServices.px(.02f))
        }
        header.addView(HypeServices.label(
            if (detail) localize("PRIMEIROS PASSOS","PRIMEROS PASOS","FIRST STEPS")
            else localize("SUA JORNADA NA CIDADE","TU VIAJE EN LA CIUDAD","YOUR JOURNEY IN THE CITY"),.033f,0xFFF2F3F4.toInt(),true))
        header.addView(HypeServices.label(
            if (detail) localize("Você concluiu $step/5 objetivos","Completaste $step/5 objetivos","You completed $step/5 objectives")
            else localize("Você concluiu $completedMissions/$totalMissions missões disponíveis","Completaste $completedMissions/$totalMissions misiones disponibles","You completed $completedMissions/$totalMissions available missions"),.019f))
        root.addView(header, LinearLayout.LayoutParams(-1, HypeServices.px(.16f)))

        // The city view replaces everything under the header, and its callback clears cityDetail
        // to come back here.
        if (cityDetail && city != null) {
            HypeCityMissions.render(root, city) { cityDetail = false; HypeServices.render() }
            return
        }
        if (detail) {
            val top = LinearLayout(activity).apply { gravity = Gravity.END or Gravity.CENTER_VERTICAL }
            top.addView(HypeGlyph.side(HypeServices.button(localize("Voltar","Volver","Back")) { detail = false; HypeServices.render() },"arrow_left").apply {
                background = HypeServices.bg(0xFF42494B.toInt(), 0f)
            }, LinearLayout.LayoutParams(HypeServices.px(.21f), HypeServices.px(.055f)))
            // Claim is enabled only when all five steps are done and the reward is unclaimed; the
            // click handler repeats that check before sending code 2.
            top.addView(HypeServices.buttonPrimary(
                if (data.optBoolean("claimed")) localize("Recompensa resgatada","Recompensa reclamada","Reward claimed")
                else localize("Resgatar","Reclamar","Claim") + " " + HypeServices.money(data.optLong("reward"))
            ) { if (step == 5 && !data.optBoolean("claimed")) HypeServices.send(2) }.apply {
                isEnabled = step == 5 && !data.optBoolean("claimed")
                if (!isEnabled) { background = HypeServices.bg(0xFF42494B.toInt(), 0f); setTextColor(0xFFADB3B8.toInt()) }
            }, LinearLayout.LayoutParams(HypeServices.px(.32f), HypeServices.px(.055f)).apply { leftMargin = HypeServices.px(.02f) })

            // Weight 1 lets the grid fill the remaining height; five cells in three columns give
            // rows of 3 and 2.
            val grid = GridLayout(activity).apply { columnCount = 3 }
            root.addView(grid, LinearLayout.LayoutParams(-1, 0, 1f))
            steps.forEachIndexed { index, item ->
                val cell = LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    background = HypeServices.bg(0xFF383838.toInt(), 0f)
                    setPadding(HypeServices.px(.015f), HypeServices.px(.012f), HypeServices.px(.015f), HypeServices.px(.012f))
                }
                grid.addView(cell, GridLayout.LayoutParams().apply {
                    // Cell width is 27% of the screen width in pixels, so three cells plus margins
                    // fit in one row.
                    width = (activity.resources.displayMetrics.widthPixels * .27f).toInt()
                    height = HypeServices.px(.16f)
                    setMargins(HypeServices.px(.008f), HypeServices.px(.01f), HypeServices.px(.008f), 0)
                })
                // index < step means done; with step 2 the first two cells are checked and index 2
                // is the current objective.
                cell.addView(HypeGlyph.side(HypeServices.label(item[lang],.018f,0xFFF2F3F4.toInt(),true),if (index < step) "check" else "circle"))
                val bar = ProgressBar(activity,null,android.R.attr.progressBarStyleHorizontal).apply {
                    // With max 1 the bar is only ever empty or full.
                    max = 1; progress = if (index < step) 1 else 0
                    progressTintList = ColorStateList.valueOf(if (index < step) 0xFF32C95B.toInt() else 0xFFC93D3D.toInt())
                }
                cell.addView(bar, LinearLayout.LayoutParams(-1, HypeServices.px(.025f)))
                // Only the current objective's button is enabled (index == step), so at step 5
                // none are; a tap sends code 4.
                cell.addView(HypeServices.button(if (index < step) localize("Concluída","Completada","Completed") else localize("Marcar no GPS","Marcar en GPS","Mark on GPS")) {
                    HypeServices.send(4)
                }.apply { isEnabled = index == step }, LinearLayout.LayoutParams(-1, HypeServices.px(.047f)))
            }
            // The back and claim row is added after the grid, so it shows below it.
            root.addView(top, LinearLayout.LayoutParams(-1, -2).apply { topMargin = HypeServices.px(.025f); bottomMargin = HypeServices.px(.012f) })
            return
        }

        val tabs = LinearLayout(activity)
        listOf(localize("Em andamento","En curso","In progress"),localize("Completadas","Completadas","Completed"),localize("Iniciante","Principiante","Beginner"),localize("Comuns","Comunes","Common"),localize("Ilegais","Ilegales","Illegal")).forEachIndexed { index, label ->
            tabs.addView(HypeServices.button(label) { category = index; HypeServices.render() }.also {
                // The selected tab keeps the default button background, and the others are dimmed.
                if (index != category) it.background = HypeServices.bg(0xFF363638.toInt(), 0f)
            }, LinearLayout.LayoutParams(0, HypeServices.px(.06f), 1f).apply {
                setMargins(HypeServices.px(.006f), HypeServices.px(.025f), HypeServices.px(.006f), HypeServices.px(.025f))
            })
        }
        root.addView(tabs)
        // The first-steps card shows in Beginner at all times, in In progress while step < 5 and
        // in Completed at step 5; step 3 gives 60%.
        if (category == 2 || (category == 0 && step < 5) || (category == 1 && step == 5)) {
            root.addView(HypeServices.button(
                "${step * 20}%   " + localize("Primeiros Passos","Primeros Pasos","First Steps") + "\n" +
                localize("$step/5 objetivos concluídos","$step/5 objetivos completados","$step/5 objectives completed")
            ) { detail = true; HypeServices.render() }, LinearLayout.LayoutParams(HypeServices.px(.43f), HypeServices.px(.09f)).apply { gravity = Gravity.CENTER_HORIZONTAL })
        } else if (!(category == 0 && step == 5 && city != null)) {
            // Weight 1 stretches the empty-category message over the remaining height.
            root.addView(HypeServices.label(localize("Nenhuma missão disponível nesta categoria.","Ninguna misión disponible en esta categoría.","No missions available in this category."),.022f,0xFFADB3B8.toInt()).apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(-1,0,1f))
        }
        // The city card needs the first steps finished and shows only in the In progress and
        // Beginner tabs.
        if (step == 5 && city != null) {
            if (category == 2 || category == 0) {
                root.addView(HypeServices.button("${HypeCityMissions.title(activity)}\n${HypeCityMissions.summary(activity, city)}") {
                    cityDetail = true
                    HypeServices.render()
                }, LinearLayout.LayoutParams(HypeServices.px(.43f), HypeServices.px(.09f)).apply {
                    gravity = Gravity.CENTER_HORIZONTAL
                    topMargin = HypeServices.px(.012f)
                })
            }
        }
    }
}
