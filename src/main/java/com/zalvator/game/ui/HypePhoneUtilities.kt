/*
 * Builds the phone's contacts, reminders, calendar, clock, calculator, notes and app-list screens
 * as view trees added to a column or a FrameLayout. Contacts come from HypePhone.contacts.
 * Reminders and notes are stored as JSON arrays, and calendar events as one string per date, all
 * in the preferences from HypePhoneShell.prefs. Reminders and notes redraw their whole list from
 * that data after each change. Notes reload the array on every read and write, so the list, the
 * editor and deletion always work on the latest stored copy.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.math.BigDecimal
import java.math.MathContext
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.LinkedHashMap
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/** Contacts, reminders, calendar, clock, calculator, notes and App Store screens. */
internal object HypePhoneUtilities {
    /**
     * Accent colour for buttons and the selected calendar day.
     */
    private val blue = 0xFF007AFF.toInt()
    private fun p(v: Float) = HypePhone.dpx(v)

    /**
     * Plain TextView factory used for every label and for buttons; the size is in the TextView's
     * default unit and the colour defaults to black.
     */
    private fun text(a: Activity, s: String, size: Float = 16f, color: Int = Color.BLACK) = TextView(a).apply { text = s; textSize = size; setTextColor(color) }
    /**
     * A button is just a tappable blue label with vertical padding; the callback runs on every
     * click.
     */
    private fun button(a: Activity, s: String, cb: () -> Unit) = text(a, s, 15f, blue).apply {
        setPadding(p(10f), p(12f), p(10f), p(12f)); setOnClickListener { cb() }
    }

    /**
     * Three names hand off to their own screens and return early. Any other name gets a fresh page
     * with a bold title, and the when below adds content only for "Relógio".
     */
    fun open(name: String) {
        if (name == "Calendário") return HypePhoneCalendar.open()
        if (name == "Contatos") return HypePhoneContacts.open()
        if (name == "Lembretes") return HypePhoneReminders.open()
        // The colour pair and the back handler go to openPageFresh; back from these pages returns
        // to the home screen.
        HypePhone.openPageFresh({ a, r ->
        val col = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(0xFFF2F2F7.toInt()); setPadding(p(16f), 0, p(16f), 0) }
        col.addView(text(a, name, 26f).apply { typeface = Typeface.DEFAULT_BOLD; setPadding(0, p(16f), 0, p(18f)) })
        when (name) {
            "Calendário" -> calendar(a, col); "Relógio" -> clock(a, col)
            "Contatos" -> contacts(a, col); "Lembretes" -> reminders(a, col)
        }
        r.addView(col, FrameLayout.LayoutParams(-1, -1))
    }, 0xFFF2F2F7.toInt() to 0xFFF2F2F7.toInt(), { HypePhone.home() })
    }

    /**
     * Lists saved contacts sorted by name and offers an entry to add a new number.
     */
    private fun contacts(a: Activity, col: LinearLayout) {
        col.addView(button(a, "＋ Novo contato") {
            // Phone input type so the sheet shows a numeric keypad.
            val i = HypeEditText(a).apply { hint = "Número"; inputType = android.text.InputType.TYPE_CLASS_PHONE }
            HypeSheet.Builder(a).setTitle("Novo contato").setView(i).setPositiveButton("Continuar") { _, _ ->
                val n = HypePhone.normPhone(i.text.toString())
                if (HypePhone.validPhone(n)) HypePhone.saveContact(a, n, "") else HypePhone.appToast("Número inválido")
            }.setNegativeButton("Cancelar", null).show()
        })
        // The scroll view gets weight 1 with zero height, so it fills the space left below the add
        // button.
        val scroll = ScrollView(a); val list = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        scroll.addView(list); col.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
        if (HypePhone.contacts.isEmpty()) list.addView(text(a, "Nenhum contato salvo", 15f, Color.GRAY))
        // Sorting uses lowercase with Locale.ROOT, so "ana" and "Bruno" order alphabetically
        // regardless of case or device locale.
        for ((number, name) in HypePhone.contacts.entries.sortedBy { it.value.lowercase(Locale.ROOT) }) {
            list.addView(LinearLayout(a).apply {
                orientation = LinearLayout.VERTICAL; setPadding(0, p(10f), 0, p(10f)); setBackgroundColor(Color.WHITE)
                addView(text(a, name, 17f)); addView(text(a, HypePhone.fmtPhone(number), 12f, Color.GRAY))
                addView(LinearLayout(a).apply {
                    addView(button(a, "Ligar") { HypePhoneCalls.call(number) })
                    // Launches the messaging app first, then opens the conversation with this
                    // number.
                    addView(button(a, "Mensagem") { HypePhone.launchApp("WhatsApp"); HypePhone.chatWith(number) })
                })
            }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = p(1f) })
        }
    }

    /**
     * Reminders live as a JSON array of {text, done} objects under "ios_reminders". Add, toggle
     * and delete all mutate this one in-memory array and then persist it.
     */
    private fun reminders(a: Activity, col: LinearLayout) {
        val prefs = HypePhoneShell.prefs(a)
        // Missing or corrupt stored JSON falls back to an empty list instead of failing the
        // screen.
        val data = runCatching { JSONArray(prefs.getString("ios_reminders", "[]")) }.getOrDefault(JSONArray())
        val input = HypeEditText(a).apply { hint = "Novo lembrete"; isSingleLine = true; setTextColor(Color.BLACK) }
        col.addView(input)
        val list = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        val scroll = ScrollView(a).apply { addView(list) }
        col.addView(button(a, "＋ Adicionar") {
            val value = input.text.toString().trim()
            // Blank input is ignored. At most 200 reminders are kept and each text is cut to 300
            // characters; the input is cleared only after a successful add.
            if (value.isNotEmpty() && data.length() < 200) {
                data.put(JSONObject().put("text", value.take(300)).put("done", false)); input.text.clear()
                saveReminders(prefs, data); drawReminders(list, data, a, prefs)
            }
        })
        col.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
        drawReminders(list, data, a, prefs)
    }

    private fun saveReminders(prefs: SharedPreferences, data: JSONArray) {
        prefs.edit().putString("ios_reminders", data.toString()).apply()
    }

    /**
     * Rebuilds every checkbox from scratch, so each view's index matches the array position after
     * any removal.
     */
    private fun drawReminders(list: LinearLayout, data: JSONArray, a: Activity, prefs: SharedPreferences) {
        list.removeAllViews()
        for (i in 0 until data.length()) {
            val item = data.getJSONObject(i)
            CheckBox(a).apply {
                text = item.optString("text"); setTextColor(Color.BLACK); isChecked = item.optBoolean("done")
                // Writes into the same JSONObject held by data, so saving the whole array records
                // the new state.
                setOnCheckedChangeListener { _, checked -> item.put("done", checked); saveReminders(prefs, data) }
                // A long press deletes the reminder at this index and redraws. The redraw is
                // needed because all later items have shifted down by one.
                setOnLongClickListener { data.remove(i); saveReminders(prefs, data); drawReminders(list, data, a, prefs); true }
            }.also { list.addView(it) }
        }
    }

    /**
     * Month calendar with one free-text event per day, stored under "calendar_" plus the
     * yyyy-MM-dd date.
     */
    private fun calendar(a: Activity, col: LinearLayout) {
        // month is always kept at day 1; the arrows change only its month, and each day cell's
        // date is derived from it.
        val prefs = HypePhoneShell.prefs(a); val month = Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1) }
        val head = LinearLayout(a).apply { gravity = Gravity.CENTER_VERTICAL }
        val title = text(a, "", 18f)
        val grid = GridLayout(a).apply { columnCount = 7 }
        val input = HypeEditText(a).apply { hint = "Evento do dia"; setTextColor(Color.BLACK) }
        val selectedTitle = text(a, "", 15f, blue)
        // The storage key suffix of the day being edited. Save writes to whichever day was chosen
        // last.
        var selected = ""
        // Clones month so picking a day never moves the shared month cursor. It then loads that
        // day's saved text into the input.
        fun chooseDay(day: Int) {
            val cal = (month.clone() as Calendar).apply { set(Calendar.DAY_OF_MONTH, day) }
            // Locale.ROOT keeps the storage key in ASCII digits, while the visible title below
            // uses Portuguese month names.
            selected = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(cal.time)
            selectedTitle.text = SimpleDateFormat("d 'de' MMMM", Locale("pt", "BR")).format(cal.time)
            input.setText(prefs.getString("calendar_$selected", ""))
        }
        fun draw() {
            title.text = SimpleDateFormat("MMMM yyyy", Locale("pt", "BR")).format(month.time)
            // Seven equal columns from sw less p(32f), the column's 16-unit padding on both sides.
            grid.removeAllViews(); val size = (HypePhone.sw - p(32f)) / 7
            for (w in listOf("D", "S", "T", "Q", "Q", "S", "S"))
                grid.addView(text(a, w, 12f, Color.GRAY).apply { gravity = Gravity.CENTER }, GridLayout.LayoutParams().apply { width = size; height = p(28f) })
            // DAY_OF_WEEK is 1 for Sunday, so a month starting on Wednesday (4) gets 3 blank cells
            // before day 1, matching the Sunday-first header.
            val first = month.get(Calendar.DAY_OF_WEEK); repeat(first - 1) { grid.addView(View(a), GridLayout.LayoutParams().apply { width = size; height = p(35f) }) }
            for (day in 1..month.getActualMaximum(Calendar.DAY_OF_MONTH))
                grid.addView(button(a, day.toString()) { chooseDay(day) }.apply { gravity = Gravity.CENTER; setPadding(0, 0, 0, 0) },
                    GridLayout.LayoutParams().apply { width = size; height = p(35f) })
            // Every redraw, including a month change, selects day 1 and loads its event.
            chooseDay(1)
        }
        // Moves month back one and redraws. Calendar.add rolls the year, so January back goes to
        // December of the previous year.
        head.addView(button(a, "‹") { month.add(Calendar.MONTH, -1); draw() })
        head.addView(title, LinearLayout.LayoutParams(0, -2, 1f))
        head.addView(button(a, "›") { month.add(Calendar.MONTH, 1); draw() })
        col.addView(head); col.addView(grid); col.addView(selectedTitle); col.addView(input)
        // Saves up to 1000 characters for the selected day. An empty text is stored as an empty
        // string, not removed.
        col.addView(button(a, "Salvar evento") { prefs.edit().putString("calendar_$selected", input.text.toString().take(1000)).apply(); HypePhone.appToast("Evento salvo") })
        draw()
    }

    private fun clock(a: Activity, col: LinearLayout) {
        HypePhoneClock.build(a, col)
    }

    /**
     * Four-function calculator. Its state lives in local vars captured by the nested functions, so
     * each call builds an independent calculator.
     */
    fun calculator(a: Activity, r: FrameLayout) {
        HypePhoneApps.setCurrentApp("calc")
        // display is the shown text, pending the left operand, op the chosen operator. reset means
        // the next digit starts a new number.
        var display = "0"; var pending: Double? = null; var op = ""; var reset = false
        val box = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.BLACK); setPadding(p(9f), 0, p(9f), p(18f)) }
        val screen = text(a, "0", 58f, Color.WHITE).apply {
            gravity = Gravity.END or Gravity.BOTTOM; typeface = Typeface.create("sans-serif-light", Typeface.NORMAL)
            setPadding(p(12f), 0, p(12f), p(14f)); maxLines = 1
        }
        box.addView(screen, LinearLayout.LayoutParams(-1, 0, 1f))
        val ops = LinkedHashMap<String, TextView>()
        lateinit var clear: TextView
        fun render() {
            screen.text = display
            // Shrinks the font for long values: "123456" stays 58, "123456789" (9 chars) gets 44,
            // and anything longer gets 30.
            screen.textSize = when { display.length <= 6 -> 58f; display.length <= 9 -> 44f; else -> 30f }
            // Shows AC only when nothing is entered or pending; the same key always runs the "AC"
            // branch of press.
            clear.text = if (display == "0" && pending == null) "AC" else "C"
            // An operator key is drawn inverted while it was the last key pressed and no new digit
            // has been typed yet.
            ops.forEach { (symbol, view) ->
                val active = reset && op == symbol
                view.setTextColor(if (active) 0xFFF69906.toInt() else Color.WHITE)
                view.background = HypePhone.rbg(if (active) Color.WHITE else 0xFFF69906.toInt(), 999f)
            }
        }
        // An unknown or empty operator returns y, so "=" with no operator yields the typed number.
        // Division by zero gives NaN, which number turns into "Erro".
        fun calc(x: Double, symbol: String, y: Double): Double = when (symbol) {
            "+" -> x + y; "−" -> x - y; "×" -> x * y; "÷" -> if (y == 0.0) Double.NaN else x / y; else -> y
        }
        // Rounds to 9 significant digits and drops trailing zeros: 1/3 shows "0.333333333", 10/4
        // shows "2.5". Non-finite results show "Erro".
        fun number(v: Double): String {
            if (!v.isFinite()) return "Erro"
            return BigDecimal.valueOf(v).round(MathContext(9)).stripTrailingZeros().toPlainString()
        }
        // Applies one key to the state, then always re-renders.
        fun press(k: String) {
            when (k) {
                "AC" -> { display = "0"; pending = null; op = ""; reset = false }
                "±" -> if (display != "0") display = if (display.startsWith("-")) display.drop(1) else "-$display"
                "%" -> { display = number((display.toDoubleOrNull() ?: 0.0) / 100); reset = true }
                "÷", "×", "−", "+" -> {
                    val typed = display.toDoubleOrNull() ?: 0.0; val current = pending
                    // Chaining evaluates left to right. For 2 + 3 ×, pending becomes calc(2, "+",
                    // 3) = 5 and 5 is shown. Pressing a second operator right after the first only
                    // swaps op, because reset is still true.
                    pending = if (current == null || reset) typed else calc(current, op, typed)
                    display = number(pending!!); op = k; reset = true
                }
                "=" -> pending?.let { display = number(calc(it, op, display.toDoubleOrNull() ?: 0.0)); pending = null; op = ""; reset = true }
                "." -> when { reset -> { display = "0."; reset = false }; !display.contains('.') -> display += "." }
                else -> {
                    // A digit replaces the display after a result, a lone "0" or "Erro". Otherwise
                    // it appends while fewer than 9 digits are present; a minus sign and dot do
                    // not count.
                    if (reset || display == "0" || display == "Erro") { display = k; reset = false } else if (display.count { it.isDigit() } < 9) display += k
                }
            }
            render()
        }
        // Row-major layout of the four-column keypad. "0" is followed by "." and "=", so the
        // bottom row fits in four cells only because "0" spans two.
        val keys = listOf("AC", "±", "%", "÷", "7", "8", "9", "×", "4", "5", "6", "−", "1", "2", "3", "+", "0", ".", "=")
        // Cell size from sw less p(18f), the box's side padding, split into four.
        val grid = GridLayout(a).apply { columnCount = 4 }; val size = (HypePhone.sw - p(18f)) / 4
        for (k in keys) {
            val op = k in listOf("÷", "×", "−", "+", "="); val fn = k in listOf("AC", "±", "%")
            grid.addView(text(a, k, 27f, if (fn) Color.BLACK else Color.WHITE).apply {
                gravity = Gravity.CENTER; background = HypePhone.rbg(if (op) 0xFFF69906.toInt() else if (fn) 0xFFA5A5A5.toInt() else 0xFF333333.toInt(), 999f)
                setOnClickListener { press(k) }
                if (k == "AC") clear = this
                if (op) ops[k] = this
                // The double-width zero keeps its label at the left like the other cells' centres.
                if (k == "0") { gravity = Gravity.CENTER_VERTICAL or Gravity.START; setPadding(p(25f), 0, 0, 0) }
            }, GridLayout.LayoutParams().apply {
                width = size - p(8f); height = size - p(8f); setMargins(p(4f), p(4f), p(4f), p(4f))
                // Spans two columns and widens to two cells minus one margin pair, so the row
                // stays aligned.
                if (k == "0") { columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 2); width = size * 2 - p(8f) }
            })
        }
        box.addView(grid); r.addView(box, FrameLayout.LayoutParams(-1, -1))
    }

    /**
     * Notes list with live search. Notes are a JSON array of strings under "notes", and each
     * note's array index identifies it for editing and deletion.
     */
    fun notes(a: Activity, r: FrameLayout) {
        HypePhoneApps.setCurrentApp("notas")
        val prefs = HypePhoneShell.prefs(a); val col = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(0xFFF2F2F7.toInt()); setPadding(p(16f), p(12f), p(16f), 0) }
        val top = LinearLayout(a).apply { gravity = Gravity.CENTER_VERTICAL }
        top.addView(text(a, "Notas", 28f).apply { typeface = Typeface.DEFAULT_BOLD }, LinearLayout.LayoutParams(0, -2, 1f))
        // Appends an empty note, saves, and opens it in the editor. It is capped at 300 notes.
        top.addView(button(a, "＋") {
            val data = loadNotes(prefs); if (data.length() < 300) {
                // The save must come before editNote, because the editor loads the array again and
                // expects the new note at the last index.
                data.put(""); prefs.edit().putString("notes", data.toString()).apply(); editNote(prefs, data.length() - 1)
            }
        })
        col.addView(top)
        val search = HypeEditText(a).apply {
            hint = "Buscar"; isSingleLine = true; setTextColor(Color.BLACK); background = HypePhone.rbg(0xFFE5E5EA.toInt(), p(12f).toFloat()); setPadding(p(12f), 0, p(12f), 0)
        }
        col.addView(search, LinearLayout.LayoutParams(-1, p(40f)).apply { topMargin = p(12f); bottomMargin = p(14f) })
        val list = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        val scroll = ScrollView(a).apply { addView(list) }
        col.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
        // Every keystroke re-filters the list using the whole query; an empty query matches all
        // notes.
        search.addTextChangedListener(object : TextWatcher { override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit; override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { drawNotes(list, a, prefs, s.toString()) }; override fun afterTextChanged(s: Editable?) = Unit })
        drawNotes(list, a, prefs, ""); r.addView(col, FrameLayout.LayoutParams(-1, -1))
    }

    /**
     * Corrupt or missing stored data reads as an empty array.
     */
    private fun loadNotes(prefs: SharedPreferences) = runCatching { JSONArray(prefs.getString("notes", "[]")) }.getOrDefault(JSONArray())
    /**
     * Full-screen editor for the note at index. Back, the ‹ button and delete all relaunch the
     * notes app, which rebuilds the list from storage.
     */
    private fun editNote(prefs: SharedPreferences, index: Int) = HypePhone.openPageFresh({ a, r ->
        val col = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.WHITE); setPadding(p(16f), 0, p(16f), 0) }
        col.addView(LinearLayout(a).apply {
            addView(button(a, "‹ Notas") { HypePhone.launchApp("Notas") }, LinearLayout.LayoutParams(0, -2, 1f))
            addView(button(a, "Apagar") {
                // Deletes by index only if it still exists, then saves. Later notes shift down one
                // index, which is why the list is rebuilt rather than patched.
                val data = loadNotes(prefs); if (index < data.length()) data.remove(index); prefs.edit().putString("notes", data.toString()).apply(); HypePhone.launchApp("Notas")
            })
        })
        col.addView(HypeEditText(a).apply {
            // Loads the current text of the note at this index when the editor opens.
            setText(loadNotes(prefs).optString(index)); hint = "Escreva sua nota"; gravity = Gravity.TOP; setTextColor(Color.BLACK); setBackgroundColor(0); textSize = 17f
            inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE or android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Every change reloads storage and overwrites this index, up to 10000
                    // characters. The bounds check stops typing from writing to an index that no
                    // longer exists.
                    val data = loadNotes(prefs); if (index < data.length()) { data.put(index, s.toString().take(10000)); prefs.edit().putString("notes", data.toString()).apply() }
                }
                override fun afterTextChanged(s: Editable?) = Unit
            })
        }, LinearLayout.LayoutParams(-1, 0, 1f))
        r.addView(col, FrameLayout.LayoutParams(-1, -1))
    }, Color.WHITE to Color.WHITE, { HypePhone.launchApp("Notas") })

    /**
     * Rebuilds the note rows, keeping those whose text contains the query ignoring case.
     */
    private fun drawNotes(list: LinearLayout, a: Activity, prefs: SharedPreferences, query: String) {
        list.removeAllViews(); val data = loadNotes(prefs)
        // Walks backwards so the most recently added notes appear first, while i stays the real
        // storage index passed to the editor.
        for (i in data.length() - 1 downTo 0) {
            val note = data.optString(i); if (!note.contains(query, true)) continue
            list.addView(LinearLayout(a).apply {
                orientation = LinearLayout.VERTICAL; setPadding(p(14f), p(14f), p(14f), p(14f)); setBackgroundColor(Color.WHITE)
                setOnClickListener { editNote(prefs, i) }
                // Title is the first line, or "Nova nota" when that line is blank or the note is
                // empty.
                addView(text(a, note.lineSequence().firstOrNull()?.takeIf { it.isNotBlank() } ?: "Nova nota", 17f).apply { typeface = Typeface.DEFAULT_BOLD; maxLines = 1; ellipsize = TextUtils.TruncateAt.END })
                // Preview joins all remaining lines with spaces, showing a placeholder when
                // nothing follows the first line.
                addView(text(a, note.lineSequence().drop(1).joinToString(" ").ifBlank { "Sem texto adicional" }, 12f, Color.GRAY).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END })
            }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = p(1f) })
        }
    }

    /**
     * Static list of app names, each with its icon and an open button that launches the app by
     * that same name.
     */
    fun store(a: Activity, r: FrameLayout) {
        HypePhoneApps.setCurrentApp("playstore")
        val col = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.WHITE); setPadding(p(18f), p(14f), p(18f), 0) }
        col.addView(text(a, "App Store", 28f).apply { typeface = Typeface.DEFAULT_BOLD })
        col.addView(text(a, "Seus aplicativos", 15f, Color.GRAY).apply { setPadding(0, p(5f), 0, p(20f)) })
        val list = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        // Each name here is used both to look up the icon and as the launchApp key.
        for (name in listOf("Banco", "Uber", "iFood", "Instagram", "Spotify", "Marketplace", "Deep Web", "Galeria", "Notas", "Calculadora", "Telefone", "WhatsApp", "Câmera", "Calendário", "Relógio", "Lembretes")) list.addView(LinearLayout(a).apply {
            gravity = Gravity.CENTER_VERTICAL; setPadding(0, p(12f), 0, p(12f))
            addView(ImageView(a).apply { setImageDrawable(HypePhone.appIcon(a, name)) }, LinearLayout.LayoutParams(p(45f), p(45f)))
            addView(text(a, name, 16f).apply { setPadding(p(12f), 0, 0, 0) }, LinearLayout.LayoutParams(0, -2, 1f))
            addView(button(a, "ABRIR") { HypePhone.launchApp(name) }.apply { typeface = Typeface.DEFAULT_BOLD; background = HypePhone.rbg(0xFFF2F2F7.toInt(), 999f) })
        })
        col.addView(ScrollView(a).apply { addView(list) }, LinearLayout.LayoutParams(-1, 0, 1f))
        r.addView(col, FrameLayout.LayoutParams(-1, -1))
    }
}
