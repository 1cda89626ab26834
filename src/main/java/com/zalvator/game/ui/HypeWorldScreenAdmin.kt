/*
 * Builds the in-game stadium cinema panel from the JSON snapshot in HypeServices.data: a schedule
 * of sessions sorted by start time on the left and a control column on the right. render shows
 * management controls only when the snapshot's canManage flag is set. Every change goes back
 * through HypeServices.send as a numeric action code, most of them carrying the snapshot's
 * revision as text. edit opens a modal form for one slot, or for a new session when the slot is
 * -1, and sends the chosen fields as one pipe-separated string. All times are shown and picked in
 * the one shared time zone.
 */
package com.zalvator.game.ui

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.text.InputType
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.jvm.JvmStatic
import org.json.JSONObject

object HypeWorldScreenAdmin {
    /**
     * Shared by the date formatter and the picker Calendar, so the wall-clock time a manager picks
     * and the time shown on cards agree whatever the device's own zone is.
     */
    private val zone: TimeZone = TimeZone.getTimeZone("America/Sao_Paulo")
    /**
     * A missing sources or programs array counts as 99 entries, so it fails the caps of 8 and 24.
     * A missing volume defaults to -1.0 and fails the 0..1 range. A missing revision reads as 0
     * and fails 1..1000000.
     */
    @JvmStatic fun valid(data: JSONObject): Boolean = data.optString("view") == "worldScreen" && data.optInt("revision") in 1..1000000 && (data.optJSONArray("sources")?.length() ?: 99) <= 8 && (data.optJSONArray("programs")?.length() ?: 99) <= 24 && data.optDouble("volume", -1.0) in 0.0..1.0

    /**
     * Returns without drawing anything when either the activity or the snapshot is absent. The 1.6
     * to 1 weights give the schedule column most of the row.
     */
    @JvmStatic fun render() {
        val activity = HypeServices.activity ?: return
        val data = HypeServices.data ?: return
        val root = HypeServices.workPanel("Cinema do estádio", true)
        val row = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; setPadding(px(0.025F), px(0.075F), px(0.025F), px(0.04F)) }
        root.addView(row, FrameLayout.LayoutParams(-1, -1))
        val left = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        val right = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; background = HypeServices.outline(); setPadding(px(0.022F), px(0.02F), px(0.022F), px(0.02F)) }
        row.addView(left, LinearLayout.LayoutParams(0, -1, 1.6F).apply { rightMargin = px(0.024F) })
        row.addView(ScrollView(activity).apply { isFillViewport = true; addView(right) }, LinearLayout.LayoutParams(0, -1, 1F))
        left.addView(HypeServices.label("PROGRAMAÇÃO", 0.014F, 0xffadb3b8.toInt(), true))
        left.addView(HypeServices.label("A próxima sessão", 0.036F, 0xfff2f3f4.toInt(), true), LinearLayout.LayoutParams(-1, px(0.052F)))
        left.addView(HypeServices.label("Horários de Brasília • arquivos e canais aprovados", 0.015F, 0xffadb3b8.toInt()))
        val schedule = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        left.addView(ScrollView(activity).apply { isFillViewport = true; addView(schedule) }, LinearLayout.LayoutParams(-1, 0, 1F).apply { topMargin = px(0.023F) })
        val sources = data.optJSONArray("sources")
        val programs = data.optJSONArray("programs")
        val canManage = data.optBoolean("canManage")
        // Whether a session is live is judged against the server's clock from the snapshot, never
        // the device clock.
        val now = data.optLong("serverTimeUtcSeconds")
        // The empty-state label is added, and the loop below then simply runs over an empty list.
        if (programs == null || programs.length() == 0) schedule.addView(HypeServices.label("Nenhuma sessão agendada.", 0.022F, 0xffadb3b8.toInt()))
        // A program without startsUtcSeconds reads as 0 and so sorts first.
        val ordered = programs?.let { a -> (0 until a.length()).map { a.getJSONObject(it) }.sortedBy { it.optLong("startsUtcSeconds") } }.orEmpty()
        for (program in ordered) {
            // When several sources share an id, the last one wins. With no match, source is null
            // and the card falls back to the raw source id and the "Programa" category.
            val source = sources?.let { arr -> (0 until arr.length()).map { arr.getJSONObject(it) }.lastOrNull { it.optString("id") == program.optString("source") } }
            val start = program.optLong("startsUtcSeconds")
            val duration = program.optInt("durationSeconds")
            // The window is half-open: start 1000 with duration 600 is live for now from 1000 to
            // 1599. A zero duration is never live.
            val current = now >= start && now < start + duration
            val card = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; background = HypeServices.outline(current); setPadding(px(0.02F), px(0.014F), px(0.02F), px(0.014F)) }
            card.addView(HypeServices.label(if (current) "EM EXIBIÇÃO" else date(start), 0.014F, if (current) 0xffc93d3d.toInt() else 0xffadb3b8.toInt(), true))
            card.addView(HypeServices.label(source?.optString("title", program.optString("source")) ?: program.optString("source"), 0.023F, 0xfff2f3f4.toInt(), true))
            // Integer division truncates, so 150 seconds shows as 2 min.
            card.addView(HypeServices.label((source?.optString("category", "Programa") ?: "Programa") + " • ${duration / 60} min", 0.015F, 0xffadb3b8.toInt()))
            // Managers always get the edit button and never the watch button. Other players get
            // the watch button only for a live session whose source type is https.
            if (canManage) card.addView(HypeServices.button("Editar sessão") { edit(data, program.optInt("slot")) }, LinearLayout.LayoutParams(-1, px(0.043F)).apply { topMargin = px(0.009F) })
            else if (current && source?.optString("type") == "https") card.addView(HypeServices.buttonPrimary("Assistir ao programa") { if (HypeWorldScreenPlayer.authorizeNetwork(program.optString("source"))) HypeNotify.toast(activity, "Transmissão autorizada nesta sessão.") else HypeNotify.toast(activity, "A programação mudou. Atualize a tela.") }, LinearLayout.LayoutParams(-1, px(0.048F)).apply { topMargin = px(0.012F) })
            schedule.addView(card, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = px(0.012F) })
        }

        right.addView(HypeServices.label(if (canManage) "CONTROLE DE EXIBIÇÃO" else "SESSÃO", 0.014F, 0xffadb3b8.toInt(), true))
        right.addView(HypeServices.label(if (data.optBoolean("enabled")) "Cinema aberto" else "Cinema pausado", 0.025F, 0xfff2f3f4.toInt(), true), LinearLayout.LayoutParams(-1, px(0.055F)))
        if (canManage) {
            // Action 1 carries the opposite of the current enabled flag: 0 to pause an open
            // cinema, 1 to open a paused one.
            right.addView(HypeServices.button(if (data.optBoolean("enabled")) "Pausar programação" else "Abrir cinema") { HypeServices.send(1, if (data.optBoolean("enabled")) 0 else 1, data.optInt("revision").toString()) }, LinearLayout.LayoutParams(-1, px(0.052F)))
            // Volume is shown as a truncated percentage, so 0.456 displays as 45%.
            val label = HypeServices.label("Volume • ${(data.optDouble("volume") * 100).toInt()}%", 0.018F)
            right.addView(label, LinearLayout.LayoutParams(-1, px(0.06F)))
            // The label follows the thumb while dragging, but action 2 is sent only once, on
            // release, with the final progress from 0 to 100.
            val seek = SeekBar(activity).apply { max = 100; progress = (data.optDouble("volume") * 100).toInt(); setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener { override fun onProgressChanged(bar: SeekBar, p: Int, fromUser: Boolean) { label.text = "Volume • $p%" }; override fun onStartTrackingTouch(bar: SeekBar) {}; override fun onStopTrackingTouch(bar: SeekBar) { HypeServices.send(2, bar.progress, data.optInt("revision").toString()) } }) }
            right.addView(seek, LinearLayout.LayoutParams(-1, px(0.05F)))
            right.addView(HypeServices.label("Biblioteca aprovada", 0.020F, 0xfff2f3f4.toInt(), true), LinearLayout.LayoutParams(-1, px(0.065F)))
            // Lists every source for reference only; selecting one happens in the edit form.
            sources?.let { arr -> for (i in 0 until arr.length()) { val s = arr.getJSONObject(i); right.addView(HypeServices.label("${s.optString("title")} • ${s.optString("category")}", 0.016F, 0xffadb3b8.toInt())) } }
            // Slot -1 tells edit there is no existing program to preload and hides the remove
            // button.
            right.addView(HypeServices.buttonPrimary("Adicionar sessão") { edit(data, -1) }, LinearLayout.LayoutParams(-1, px(0.052F)).apply { topMargin = px(0.025F) })
        } else {
            right.addView(HypeServices.label("O áudio acompanha sua distância do telão.", 0.018F, 0xffadb3b8.toInt()))
            right.addView(HypeServices.button("Parar transmissão de rede") { HypeWorldScreenPlayer.revokeNetwork() }, LinearLayout.LayoutParams(-1, px(0.052F)).apply { topMargin = px(0.023F) })
        }
        // Action 5 carries no slot or revision.
        right.addView(HypeServices.button("Atualizar") { HypeServices.send(5) }, LinearLayout.LayoutParams(-1, px(0.048F)).apply { topMargin = px(0.020F) })
    }

    /**
     * Returns silently when the snapshot has no sources array, and shows a toast instead of a form
     * when the array is empty.
     */
    private fun edit(data: JSONObject, slot: Int) {
        val activity = HypeServices.activity ?: return
        val sources = data.optJSONArray("sources") ?: return
        if (sources.length() == 0) return HypeNotify.toast(activity, "Adicione uma fonte aprovada à biblioteca do servidor.")
        val box = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(px(0.025F), px(0.02F), px(0.025F), px(0.02F)) }
        // Spinner positions line up with indexes in the sources array, and that index, not the
        // source id, is what gets saved.
        val spinner = Spinner(activity).apply { adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, (0 until sources.length()).map { sources.getJSONObject(it).optString("title") }) }
        box.addView(HypeServices.label("Programa", 0.018F, 0xffadb3b8.toInt())); box.addView(spinner)
        val programs = data.optJSONArray("programs")
        // The lookup runs only for slot 0 or higher. A program with no slot defaults to -1 and so
        // never matches.
        val old = programs?.takeIf { slot >= 0 }?.let { arr -> (0 until arr.length()).map { arr.getJSONObject(it) }.firstOrNull { it.optInt("slot", -1) == slot } }
        // The loop has no break, so when several sources share the id, the last match ends up
        // selected.
        if (old != null) for (i in 0 until sources.length()) if (sources.getJSONObject(i).optString("id") == old.optString("source")) spinner.setSelection(i)
        // A new session defaults to two minutes after server time. The value is converted from
        // seconds to milliseconds for Calendar.
        val start = Calendar.getInstance(zone).apply { timeInMillis = (if (old != null) old.optLong("startsUtcSeconds") else data.optLong("serverTimeUtcSeconds") + 120) * 1000L }
        // lateinit lets the click handler below refer to the button being built, so it can rewrite
        // its own text after picking.
        lateinit var time: TextView
        time = HypeServices.button(date(start.timeInMillis / 1000)) {
            // The date dialog opens the time dialog, and the time is written only after both
            // choices. Seconds and milliseconds are zeroed, so saved starts fall on whole minutes.
            DatePickerDialog(activity, { _, y, m, d -> TimePickerDialog(activity, { _, h, min -> start.set(y, m, d); start.set(Calendar.HOUR_OF_DAY, h); start.set(Calendar.MINUTE, min); start.set(Calendar.SECOND, 0); start.set(Calendar.MILLISECOND, 0); time.text = date(start.timeInMillis / 1000) }, start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE), true).show() }, start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH)).show()
        }
        box.addView(HypeServices.label("Início • horário de Brasília", 0.018F, 0xffadb3b8.toInt())); box.addView(time)
        // Existing durations round up to whole minutes: 90 seconds preloads as 2. New sessions
        // default to 120 minutes.
        val duration = HypeEditText(activity).apply { inputType = InputType.TYPE_CLASS_NUMBER; setText(((if (old != null) (old.optInt("durationSeconds") + 59) / 60 else 120)).toString()); setTextColor(0xfff2f3f4.toInt()); hint = "Duração em minutos" }
        box.addView(HypeServices.label("Duração em minutos", 0.018F, 0xffadb3b8.toInt())); box.addView(duration)
        // Remover sends action 4 for the slot straight away, with no duration check.
        HypeNuiModal.Builder(activity).setTitle(if (slot >= 0) "Editar sessão" else "Nova sessão").setView(box).setNegativeButton("Cancelar", null).apply { if (slot >= 0) setNeutralButton("Remover") { HypeServices.send(4, slot, data.optInt("revision").toString()) } }.setPositiveCheck("Salvar") {
                val minutes = duration.text.toString().toIntOrNull()
                // Empty, non-numeric or out-of-range input marks the field with an error and
                // returns false instead of sending.
                if (minutes == null || minutes !in 1..1440) { duration.error = "Use de 1 a 1440 minutos"; return@setPositiveCheck false }
                // The payload is revision|sourceIndex|startSeconds|durationSeconds. Revision 7,
                // the third source and 90 minutes give "7|2|<start>|5400".
                HypeServices.send(3, slot, "${data.optInt("revision")}|${spinner.selectedItemPosition}|${start.timeInMillis / 1000}|${minutes * 60}")
                true
            }
            .show()
    }
    /**
     * Takes epoch seconds and builds a new formatter on every call.
     */
    private fun date(value: Long): String = SimpleDateFormat("dd/MM HH:mm", Locale("pt", "BR")).apply { timeZone = zone }.format(Date(value * 1000))
    /**
     * Sizes are given as fractions, which HypeServices.px turns into pixels.
     */
    private fun px(v: Float): Int = HypeServices.px(v)
}
