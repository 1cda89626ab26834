/*
 * Keeps a per-account reminder list as a JSON array in shared preferences and shows it as a list
 * page and an editor page. A repeating main-thread tick posts a local notification for each
 * reminder whose due time has passed. `build` renders the list, and `edit` creates, changes or
 * deletes one entry. Both pages read the array fresh, change entries in place, save the whole
 * array back and reopen the list. `owner` ties the tick to one account id, so switching accounts
 * stops it on its next run.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.view.Gravity
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object HypePhoneReminders {
    private const val BG = 0xFFF2F2F7.toInt()
    private const val BLUE = 0xFF007AFF.toInt()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Account id the tick is running for; 0 means no tick is scheduled, and `start` uses it to
     * avoid scheduling a second loop for the same account.
     */
    private var owner = 0
    /**
     * Shared across page rebuilds, so the show/hide choice survives each `open()` call but not
     * across process restarts.
     */
    private var showCompleted = false

    // Notifies each reminder that has come due and re-checks every 15 seconds while the owning account is active.
    private val tick = object : Runnable {
        override fun run() {
            val activity = HypePhone.activity()
            // Resetting `owner` to 0 and not reposting ends the loop, which lets a later `start()`
            // for any account schedule it again.
            if (activity == null || activity.isFinishing || activity.isDestroyed || owner <= 0 || owner != HypePhone.accountId) {
                owner = 0
                return
            }
            val list = items(activity)
            val now = System.currentTimeMillis()
            var changed = false
            for (i in 0 until list.length()) {
                val item = list.optJSONObject(i) ?: continue
                val due = item.optLong("due")
                // A due value of 0 means no date, so undated reminders never notify. The
                // `notified` flag keeps each due time from firing more than once.
                if (!item.optBoolean("done") && !item.optBoolean("notified") && due > 0L && due <= now) {
                    changed = true
                    item.put("notified", true)
                    val text = item.optString("text")
                    HypePhoneNotify.postLocal("Lembretes", "", "Lembrete", text) {
                        HypePhone.launchApp("Lembretes")
                    }
                }
            }
            // Saves only when at least one flag was flipped, so a quiet tick writes nothing.
            if (changed) save(activity, list)
            handler.postDelayed(this, 15_000L)
        }
    }

    private fun dp(value: Float) = HypePhone.dpx(value)
    /**
     * The preference file name embeds the current account id, so each account reads and writes its
     * own reminder list.
     */
    private fun prefs(activity: Activity) = activity.getSharedPreferences("hype_phone_${HypePhone.accountId}", Activity.MODE_PRIVATE)

    /**
     * Missing data defaults to "[]", and text that fails to parse also yields an empty array, so
     * callers always get a usable list.
     */
    private fun items(activity: Activity): JSONArray {
        return try {
            JSONArray(prefs(activity).getString("ios_reminders", "[]"))
        } catch (_: Throwable) {
            JSONArray()
        }
    }

    private fun save(activity: Activity, value: JSONArray) {
        prefs(activity).edit().putString("ios_reminders", value.toString()).apply()
    }

    private fun text(activity: Activity, value: String, size: Float = 15f, color: Int = Color.BLACK) = TextView(activity).apply {
        text = value
        textSize = size
        setTextColor(color)
        includeFontPadding = false
    }

    /**
     * Formats with a day/month/year and 24-hour pattern in the pt-BR locale, the same form used in
     * list rows and the editor.
     */
    private fun date(value: Long): String {
        return SimpleDateFormat("dd/MM/yyyy · HH:mm", Locale("pt", "BR")).format(Date(value))
    }

    /**
     * Does nothing for an id of 0 or below, or when the loop already runs for this id. Otherwise
     * it clears any pending run and posts the tick at once.
     */
    fun start() {
        val id = HypePhone.accountId
        if (id <= 0 || owner == id) return
        handler.removeCallbacks(tick)
        owner = id
        handler.post(tick)
    }

    /**
     * Rebuilds the list page from stored data every time; toggles, checkbox changes and editor
     * exits all call it to refresh.
     */
    fun open() {
        HypePhone.openPageFresh(::build, -1 to BG) { HypePhone.home() }
    }

    private fun build(activity: Activity, host: FrameLayout) {
        HypePhoneApps.setCurrentApp("reminders")
        // Opening the list also starts the due-time loop for the current account if it is not
        // running.
        start()
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(BG)
            setPadding(dp(16f), 0, dp(16f), 0)
        }
        root.addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, dp(17f), 0, dp(17f))
            addView(text(activity, "Lembretes", 27f, BLUE).apply { typeface = Typeface.DEFAULT_BOLD }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(text(activity, "+", 29f, BLUE).apply {
                contentDescription = "Novo lembrete"
                setPadding(dp(12f), 0, dp(4f), 0)
                setOnClickListener { edit(-1) }
            })
        })
        root.addView(text(activity, if (showCompleted) "Ocultar concluídos" else "Mostrar concluídos", 13f, BLUE).apply {
            setPadding(0, 0, 0, dp(16f))
            setOnClickListener {
                // Flips the shared flag and rebuilds the page, which also swaps the label between
                // its two texts.
                showCompleted = !showCompleted
                open()
            }
        })
        val list = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        val data = items(activity)
        // Counts only visible rows, so the empty message also appears when every reminder is done
        // and completed ones are hidden.
        var rows = 0
        for (i in 0 until data.length()) {
            val item = data.optJSONObject(i) ?: continue
            val done = item.optBoolean("done")
            // Skipped entries keep their array index `i`, so row taps still pass the true position
            // to `edit`.
            if (done && !showCompleted) continue
            rows++
            list.addView(LinearLayout(activity).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(12f), dp(11f), dp(12f), dp(11f))
                background = HypePhone.rbg(Color.WHITE, dp(10f))
                addView(CheckBox(activity).apply {
                    isChecked = done
                    buttonTintList = ColorStateList.valueOf(BLUE)
                    // `item` is this row's object; after changing it, it is put at its index in a
                    // fresh read of the array, so flags saved since the page opened are kept.
                    setOnCheckedChangeListener { _, checked ->
                        item.put("done", checked)
                        // Unchecking re-arms the reminder. If its due time is already past, the
                        // next tick posts the notification again.
                        if (!checked) item.put("notified", false)
                        save(activity, items(activity).put(i, item))
                        open()
                    }
                }, LinearLayout.LayoutParams(dp(35f), dp(40f)))
                addView(LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(dp(7f), 0, dp(8f), 0)
                    // Tapping the text column or the chevron opens the editor for this array
                    // position.
                    setOnClickListener { edit(i) }
                    addView(text(activity, item.optString("text"), 16f, if (done) 0xFF888888.toInt() else Color.BLACK).apply {
                        if (done) paintFlags = paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                        maxLines = 3
                    })
                    // A due time is shown only when one is set. It turns red when the reminder is
                    // not done and its time has already passed.
                    if (item.optLong("due") > 0L) addView(text(activity, date(item.optLong("due")), 12f, if (!done && item.optLong("due") < System.currentTimeMillis()) 0xFFC93D3D.toInt() else 0xFF888888.toInt()).apply {
                        setPadding(0, dp(5f), 0, 0)
                    })
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(HypePhoneIcons.make(activity, "chevron_right", dp(18f), 0xFF888888.toInt()) {
                    edit(i)
                })
            }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(5f) })
        }
        if (rows == 0) list.addView(text(activity, "Nenhum lembrete pendente.\nToque em + para adicionar.", 15f, 0xFF888888.toInt()).apply {
            gravity = Gravity.CENTER
            setPadding(dp(10f), dp(40f), dp(10f), 0)
        })
        root.addView(ScrollView(activity).apply {
            isVerticalScrollBarEnabled = false
            addView(list)
        }, LinearLayout.LayoutParams(-1, 0, 1f))
        host.addView(root, FrameLayout.LayoutParams(-1, -1))
    }

    /**
     * An index of -1 creates a new reminder; any other index edits that array slot. The back
     * action returns to the list.
     */
    private fun edit(index: Int) {
        HypePhone.openPageFresh({ activity, host ->
            HypePhoneApps.setCurrentApp("reminders")
            val data = items(activity)
            // `optJSONObject` returns null for -1 or any missing position, and `item` being null
            // is what marks this as a new reminder.
            val item = data.optJSONObject(index)
            // Local and mutable: the pickers and the "Sem data" button change it, and only the
            // save handler writes it to storage.
            var due = item?.optLong("due") ?: 0L
            val root = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundColor(BG)
                setPadding(dp(16f), 0, dp(16f), 0)
            }
            root.addView(LinearLayout(activity).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, dp(14f), 0, dp(18f))
                addView(text(activity, "Cancelar", 15f, BLUE).apply { setOnClickListener { open() } }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(text(activity, "Salvar", 15f, BLUE).apply { typeface = Typeface.DEFAULT_BOLD })
            })
            val editText = HypeEditText(activity).apply {
                hint = "O que você precisa lembrar?"
                setText(item?.optString("text").orEmpty())
                textSize = 17f
                setTextColor(Color.BLACK)
                background = HypePhone.rbg(Color.WHITE, dp(12f))
                setPadding(dp(14f), dp(14f), dp(14f), dp(14f))
                minLines = 2
                maxLines = 4
                filters = arrayOf(InputFilter.LengthFilter(300))
            }
            root.addView(editText, LinearLayout.LayoutParams(-1, -2))
            val dueView = text(activity, "", 15f, BLUE).apply {
                setPadding(dp(14f), dp(16f), dp(14f), dp(16f))
                background = HypePhone.rbg(Color.WHITE, dp(12f))
            }
            fun updateDueText() {
                dueView.text = if (due > 0L) date(due) else "Adicionar data e horário"
            }
            updateDueText()
            dueView.setOnClickListener {
                val calendar = Calendar.getInstance()
                // The date dialog opens on the current due time, or on now when none is set.
                if (due > 0L) calendar.timeInMillis = due
                DatePickerDialog(activity, { _, year, month, day ->
                    calendar.set(year, month, day)
                    TimePickerDialog(activity, { _, hour, minute ->
                        calendar.set(Calendar.HOUR_OF_DAY, hour)
                        calendar.set(Calendar.MINUTE, minute)
                        // Seconds and milliseconds are cleared so the due time falls on a whole
                        // minute. With the 15-second tick, a 09:30 reminder is posted by about
                        // 09:30:15 at most.
                        calendar.set(Calendar.SECOND, 0)
                        calendar.set(Calendar.MILLISECOND, 0)
                        due = calendar.timeInMillis
                        updateDueText()
                    }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show()
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
            }
            root.addView(dueView, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(16f) })
            root.addView(text(activity, "Sem data", 13f, BLUE).apply {
                setPadding(dp(14f), dp(12f), 0, dp(18f))
                setOnClickListener { due = 0L; updateDueText() }
            })
            (root.getChildAt(0) as LinearLayout).getChildAt(1).setOnClickListener {
                val value = editText.text.toString().trim()
                if (value.isBlank()) {
                    HypePhone.appToast("Escreva o lembrete")
                    return@setOnClickListener
                }
                // The 200-entry cap applies only when adding; editing an existing slot never grows
                // the array.
                if (index < 0 && data.length() >= 200) {
                    HypePhone.appToast("Limite de 200 lembretes")
                    return@setOnClickListener
                }
                // Keeps an existing id, or makes a new UUID for a new entry, and carries over the
                // done state.
                val value0 = JSONObject()
                    .put("id", item?.optString("id").orEmpty().ifBlank { UUID.randomUUID().toString() })
                    .put("text", value)
                    .put("done", item?.optBoolean("done") ?: false)
                    .put("due", due)
                    .put("notified", item != null && due == item.optLong("due") && item.optBoolean("notified"))
                // Editing replaces the object at its slot, keeping list order; a new reminder is
                // appended to the end.
                val fresh = items(activity)
                if (index >= 0) fresh.put(index, value0) else fresh.put(value0)
                save(activity, fresh)
                // Restarts the tick at once, so a saved reminder that is already due is notified
                // right away instead of after the current 15-second wait.
                handler.removeCallbacks(tick)
                handler.post(tick)
                open()
            }
            // The delete action is offered only when editing an existing reminder.
            if (index >= 0) {
                root.addView(text(activity, "Apagar lembrete", 15f, 0xFFC93D3D.toInt()).apply {
                    setPadding(dp(14f), dp(16f), dp(14f), dp(16f))
                    // Removing shifts later entries down by one, so each list rebuild recomputes
                    // row indexes from the saved array.
                    setOnClickListener { save(activity, items(activity).apply { remove(index) }); open() }
                })
            }
            host.addView(root, FrameLayout.LayoutParams(-1, -1))
        }, -1 to BG) { open() }
    }
}
