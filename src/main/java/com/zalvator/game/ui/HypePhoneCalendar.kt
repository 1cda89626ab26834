/*
 * Builds a month-view calendar page for the phone UI, where each day can hold one free-text note
 * stored in SharedPreferences under a key derived from that date. build creates the fixed layout
 * once and binds a render closure. Month moves, day taps, the "Hoje" button and saves change the
 * shared shown and selected Calendar objects and then call redraw. redraw reruns renderMonth,
 * which rebuilds the day grid and the agenda card from scratch. Notes are written only through
 * editDay's sheet, and the grid marks with a red dot every day whose stored note is non-blank.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.text.InputFilter
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

object HypePhoneCalendar {

    private val red = 0xFFFF3B30.toInt()

    fun open() {
        // build is passed as the page builder, and the trailing lambda sends the user back to
        // HypePhone.home.
        HypePhone.openPageFresh(::build, -1 to -1) { HypePhone.home() }
    }

    private fun build(act: Activity, root: FrameLayout) {

        HypePhoneApps.setCurrentApp("calendar")
        val p = HypePhoneShell.prefs(act)
        val pt = Locale("pt", "BR")
        val today = Calendar.getInstance()
        // selected starts as today; today itself is never reassigned afterward, so the today
        // highlight stays on the day this page was built.
        val selected = (today.clone() as Calendar)
        // shown is kept on day 1 of the displayed month, because renderMonth reads its DAY_OF_WEEK
        // as the weekday of the month's first day.
        val shown = (today.clone() as Calendar).apply { set(Calendar.DAY_OF_MONTH, 1) }

        // render is assigned only further down, but handlers created before that capture redraw;
        // they run only on clicks, after render has been set.
        lateinit var render: () -> Unit
        val redraw = { render() }

        // Mantém o dia selecionado dentro do novo mês
        fun move(step: Int) {
            shown.add(Calendar.MONTH, step)
            // The day is clamped to the new month's length; for example, selected on day 31 moving
            // into a 30-day month becomes day 30.
            val day = selected.get(Calendar.DAY_OF_MONTH).coerceAtMost(shown.getActualMaximum(Calendar.DAY_OF_MONTH))
            // selected first takes shown's month and year, then the clamped day is set, so it
            // never overflows into the next month.
            selected.timeInMillis = shown.timeInMillis
            selected.set(Calendar.DAY_OF_MONTH, day)
            redraw()
        }

        val base = LinearLayout(act)
        base.orientation = LinearLayout.VERTICAL
        base.setBackgroundColor(Color.WHITE)
        base.setPadding(HypePhone.dpx(18f), 0, HypePhone.dpx(18f), 0)
        root.addView(base, FrameLayout.LayoutParams(-1, -1))

        val header = LinearLayout(act)
        header.gravity = Gravity.CENTER_VERTICAL
        val title = text(act, "Calendário", 28f)
        title.typeface = Typeface.DEFAULT_BOLD
        header.addView(title, LinearLayout.LayoutParams(0, HypePhone.dpx(60f), 1f))
        // editDay receives the shared selected object, so "+" edits whichever day is selected when
        // it is tapped.
        header.addView(action(act, "+") { editDay(selected, act, pt, p, redraw) })
        base.addView(header)

        // Navegação de mês
        val monthRow = LinearLayout(act)
        monthRow.gravity = Gravity.CENTER_VERTICAL
        val monthText = text(act, "", 22f)
        monthText.typeface = Typeface.DEFAULT_BOLD
        monthRow.addView(monthText, LinearLayout.LayoutParams(0, HypePhone.dpx(50f), 1f))
        monthRow.addView(action(act, "‹") { move(-1) })
        monthRow.addView(action(act, "›") { move(1) })
        base.addView(monthRow)

        val grid = LinearLayout(act)
        grid.orientation = LinearLayout.VERTICAL
        base.addView(grid)

        val dayTitle = text(act, "", 17f)
        dayTitle.typeface = Typeface.DEFAULT_BOLD
        dayTitle.setPadding(0, HypePhone.dpx(18f), 0, HypePhone.dpx(14f))
        base.addView(dayTitle)

        val agenda = LinearLayout(act)
        agenda.orientation = LinearLayout.VERTICAL
        val scroll = ScrollView(act)
        scroll.addView(agenda)
        base.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))

        val bottom = LinearLayout(act)
        bottom.gravity = Gravity.CENTER_VERTICAL
        bottom.addView(action(act, "Hoje") {
            // "Hoje" resets both calendars to the current time and puts shown back on day 1,
            // keeping the same invariant as move.
            selected.timeInMillis = System.currentTimeMillis()
            shown.timeInMillis = selected.timeInMillis; shown.set(Calendar.DAY_OF_MONTH, 1); redraw()
        })
        val spacer = text(act, "Agenda pessoal", 12f, Color.GRAY)
        spacer.gravity = Gravity.END
        bottom.addView(spacer, LinearLayout.LayoutParams(0, HypePhone.dpx(46f), 1f))
        base.addView(bottom)

        render = {
            renderMonth(monthText, pt, shown, grid, act, selected, today, p, dayTitle, agenda, redraw)
        }

        render()
    }

    private fun renderMonth(
        monthText: TextView,
        pt: Locale,
        shown: Calendar,
        grid: LinearLayout,
        act: Activity,
        selected: Calendar,
        today: Calendar,
        p: SharedPreferences,
        dayTitle: TextView,
        agenda: LinearLayout,
        redraw: () -> Unit,
    ) {
        // replaceFirstChar capitalizes the lowercase Portuguese month name, for example "março"
        // becomes "Março".
        monthText.text = SimpleDateFormat("MMMM yyyy", pt).format(shown.time).replaceFirstChar { it.uppercase(pt) }
        grid.removeAllViews()

        val names = LinearLayout(act)
        listOf("DOM", "SEG", "TER", "QUA", "QUI", "SEX", "SÁB").forEach {
            val cell = text(act, it, 10f, Color.GRAY); cell.gravity = Gravity.CENTER
            names.addView(cell, LinearLayout.LayoutParams(0, HypePhone.dpx(30f), 1f))
        }
        grid.addView(names)

        // This gives the number of blank cells before day 1: Calendar.SUNDAY is 1, so a month
        // starting on Friday (6) gives 5.
        val first = (shown.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY)
        val total = shown.getActualMaximum(Calendar.DAY_OF_MONTH)
        // This is a ceiling division into weeks. With first = 5 and total = 31, (5 + 31 + 6) / 7 =
        // 6 rows; with first = 0 and total = 28, it gives 4.
        val rows = (first + total + 6) / 7
        for (r in 0 until rows) {
            val row = LinearLayout(act)
            for (c in 0 until 7) {
                // This maps a cell to a day of the month. For row 0, column 5 and first = 5 it
                // gives day 1. Cells outside 1..total stay as empty frames with no click handler.
                val number = r * 7 + c - first + 1
                val cell = FrameLayout(act)
                if (number in 1..total) {
                    val date = (shown.clone() as Calendar).apply { set(Calendar.DAY_OF_MONTH, number) }
                    val isSelected = sameDay(date, selected)
                    val isToday = sameDay(date, today)
                    val tv = text(act, number.toString(), 17f, if (isSelected) Color.WHITE else if (isToday) red else Color.BLACK)
                    tv.gravity = Gravity.CENTER
                    // A selected day gets a filled circle, red if it is also today and black
                    // otherwise; an unselected today only gets red text.
                    if (isSelected) tv.background = HypePhone.rbg(if (isToday) red else Color.BLACK, 999f)
                    cell.addView(tv, FrameLayout.LayoutParams(HypePhone.dpx(34f), HypePhone.dpx(34f), Gravity.CENTER_HORIZONTAL or Gravity.TOP))
                    // This uses the same key as editDay, so a blank or missing note shows no dot.
                    val marker = p.getString(key(date), "")
                    if (!marker.isNullOrBlank()) {
                        val dot = text(act, "•", 15f, red)
                        dot.gravity = Gravity.CENTER
                        cell.addView(dot, FrameLayout.LayoutParams(HypePhone.dpx(16f), HypePhone.dpx(14f), Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM))
                    }
                    cell.contentDescription = SimpleDateFormat("EEEE, d 'de' MMMM yyyy", pt).format(date.time)
                    // Tapping changes only selected; shown stays the same because the tapped day
                    // is already in the displayed month.
                    cell.setOnClickListener { selected.timeInMillis = date.timeInMillis; redraw() }
                }
                row.addView(cell, LinearLayout.LayoutParams(0, HypePhone.dpx(49f), 1f))
            }
            grid.addView(row)
        }

        dayTitle.text = SimpleDateFormat("EEEE, d 'de' MMMM", pt).format(selected.time).replaceFirstChar { it.uppercase(pt) }
        agenda.removeAllViews()
        // The agenda card shows the note for selected, with an empty string when no note is
        // stored.
        val text = p.getString(key(selected), "") ?: ""
        val card = LinearLayout(act)
        card.orientation = LinearLayout.VERTICAL
        card.background = HypePhone.rbg(0xFFF2F2F7.toInt(), HypePhone.dpx(14f).toFloat())
        card.setPadding(HypePhone.dpx(16f), HypePhone.dpx(16f), HypePhone.dpx(16f), HypePhone.dpx(16f))
        // Tapping the card opens the same editor as the "+" action, for the selected day.
        card.setOnClickListener { editDay(selected, act, pt, p, redraw) }
        val cardTitle = text(act, if (text.isBlank()) "Nenhum compromisso" else "Compromissos", 16f)
        cardTitle.typeface = Typeface.DEFAULT_BOLD
        card.addView(cardTitle)
        val body = text(act, text.ifBlank { "Toque para adicionar à sua agenda." }, 14f, Color.DKGRAY)
        body.setPadding(0, HypePhone.dpx(8f), 0, 0)
        card.addView(body)
        agenda.addView(card)
    }

    private fun editDay(date: Calendar, act: Activity, pt: Locale, p: SharedPreferences, redraw: () -> Unit) {
        // The key is computed once when the sheet opens, so Save writes to this date even if the
        // selection changes meanwhile.
        val k = key(date)
        val input = HypeEditText(act)
        input.hint = "Escreva os compromissos do dia"
        input.setText(p.getString(k, ""))
        input.minLines = 3
        input.maxLines = 7
        input.gravity = Gravity.TOP
        input.setTextColor(Color.BLACK)
        // Notes are capped at 1000 characters at input time.
        input.filters = arrayOf(InputFilter.LengthFilter(1000))

        HypeSheet.Builder(act)
            .setTitle(SimpleDateFormat("d 'de' MMMM", pt).format(date.time))
            .setView(input)
            .setPositiveButton("Salvar") { _, _ ->
                val value = input.text.toString().trim()
                // A trimmed empty value removes the key, so the dot disappears and the card reads
                // "Nenhum compromisso". apply() updates the in-memory preferences immediately, so
                // the redraw that follows already reads the new value.
                p.edit().apply { if (value.isEmpty()) remove(k) else putString(k, value); apply() }
                redraw()
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    /**
     * Builds the red, padded tappable symbols used for "+", "‹", "›" and "Hoje".
     */
    private fun action(act: Activity, symbol: String, click: () -> Unit): TextView {
        val tv = text(act, symbol, 18f, red)
        tv.gravity = Gravity.CENTER
        tv.setPadding(HypePhone.dpx(12f), HypePhone.dpx(10f), HypePhone.dpx(12f), HypePhone.dpx(10f))
        tv.setOnClickListener { click() }
        return tv
    }

    /**
     * includeFontPadding is off so the text centers tightly inside the fixed-size day cells.
     */
    private fun text(act: Activity, value: String, size: Float, color: Int = Color.BLACK) = TextView(act).apply {
        text = value
        textSize = size
        setTextColor(color)
        includeFontPadding = false
    }

    /**
     * Compares only year and day of year, so times of day are ignored.
     */
    private fun sameDay(a: Calendar, b: Calendar) = a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)

    /**
     * Locale.ROOT keeps the date digits and format the same on every device locale, so stored keys
     * stay findable.
     */
    private fun key(date: Calendar) = "calendar_" + SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(date.time)
}
