/*
 * Builds the event screen: a month calendar with upcoming events, a tabbed list of event cards, a
 * detail page, and an editor for creating or changing events. render picks which of these to show
 * from the singleton's private fields. Server replies arrive through accept. An eventMeta reply
 * fills detail, or turns it into the editor draft when editId is set. eventDraftNext replies drive
 * the chunked upload that save starts. Click handlers only change these fields and then call
 * redraw, so every view is rebuilt from state rather than patched in place. reset clears the state
 * whenever HypeServices.token changes, and failed drops an upload or save in progress.
 */
package com.zalvator.game.ui

import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.util.Base64
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ScrollView
import android.widget.Space
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.max

object HypeF1Events {
    /**
     * activity() uses !!, so every view builder here throws if HypeServices.activity is null;
     * rendering needs a live activity.
     */
    internal val ui get() = HypeF1Frame; private fun activity() = HypeServices.activity!!
    /**
     * A tab's index in this list is the value stored in an event's "tab" field. catalog counts and
     * filters by that index, and the editor's "Aba" picker writes it back into the draft.
     */
    private val tabs = listOf("Destaques", "Atividades", "Eventos", "Notícias")
    /**
     * Indexed by Calendar.MONTH, which runs from 0 for the first month to 11.
     */
    private val months = listOf("Janeiro", "Fevereiro", "Março", "Abril", "Maio", "Junho", "Julho", "Agosto", "Setembro", "Outubro", "Novembro", "Dezembro")
    /**
     * Holds the data passed to the latest render. Permission checks and every serverTime read use
     * it, so before the first render they see an empty object and get false or 0.
     */
    private var lastData = JSONObject()
    private var tab = 0
    /**
     * selectedDay is a day of the month shown in calendar, and null means no day filter. calendar
     * is created lazily by calendarPanel and kept, so month navigation survives redraws.
     */
    private var selectedDay: Int? = null; private var calendar: Calendar? = null
    /**
     * draft shows the editor and wins over detail, which shows the detail page. selected is a copy
     * of the clicked event, used as the base that eventMeta is merged onto.
     */
    private var detail: JSONObject? = null; private var draft: JSONObject? = null; private var selected: JSONObject? = null
    /**
     * editId is 0 when creating and the event id when editing. upload holds the Base64 chunks
     * still being acknowledged. saving is true from the final commit until the next non-chunk
     * reply.
     */
    private var editId = 0; private var saving = false; private var upload: List<String>? = null
    /**
     * session keeps the token seen at the last render. editorScroll keeps the form's scroll offset
     * so a rebuilt editor can return to it.
     */
    private var session = 0; private var photoUploading = false; private var editorScroll = 0
    private fun canCreate() = lastData.optBoolean("eventCanCreate", false)
    /**
     * Moderators may edit any event. Creators may edit only their own events, and only with a
     * positive account equal to the event's owner, so account 0 never matches by ownership.
     * canEditDraft checks create rights for a new draft and the draft's own owner for an existing
     * one.
     */
    private fun canEdit(e: JSONObject) = lastData.optBoolean("eventCanModerate", false) ||
        (canCreate() && lastData.optInt("account") > 0 && e.optInt("owner") == lastData.optInt("account"))
    private fun canEditDraft() = if (editId == 0) canCreate() else draft?.let(::canEdit) == true

    /**
     * One fixed GMT-3 zone is used for display, parsing and the calendar grid, so all three agree
     * whatever the device's zone is.
     */
    private val zone = TimeZone.getTimeZone("GMT-03:00")
    /**
     * Inputs are Unix seconds, multiplied by 1000 for Date. A new formatter is built on each call.
     */
    private fun date(v: Long) = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale("pt", "BR")).apply { timeZone = zone }.format(Date(v * 1000))
    private fun parse(v: String) = runCatching {
        // Lenient parsing is off, so a day 32 or minute 61 is rejected instead of rolling over.
        // runCatching turns a ParseException into null, and a result is returned in seconds.
        SimpleDateFormat("dd/MM/yyyy HH:mm", Locale("pt", "BR")).apply { timeZone = zone; isLenient = false }.parse(v)?.time?.div(1000)
    }.getOrNull()
    private fun vcol() = LinearLayout(activity()).apply { orientation = LinearLayout.VERTICAL }
    /**
     * Positive sizes are treated as dp and converted with ui.px. Zero and negative values pass
     * through raw, so -1 (MATCH_PARENT) and -2 (WRAP_CONTENT) keep their meaning. For example,
     * layoutParams(-2, 36) is wrap-content wide and 36 dp tall.
     */
    private fun LinearLayout.layoutParams(w: Int = LinearLayout.LayoutParams.MATCH_PARENT, h: Int = LinearLayout.LayoutParams.WRAP_CONTENT) = LinearLayout.LayoutParams(if (w > 0) ui.px(w) else w, if (h > 0) ui.px(h) else h)
    private fun panel() = vcol().apply { background = ui.background(0xFF0A0A0A.toInt(), 6, 0xFF202020.toInt()); setPadding(ui.px(16), ui.px(16), ui.px(16), ui.px(16)) }
    /**
     * Adds the button to the receiver with an 8 dp left gap. gold swaps in a yellow fill with
     * black text for primary actions.
     */
    private fun LinearLayout.button(title: String, gold: Boolean = false, action: () -> Unit) { val b = ui.button(title, action); if (gold) { b.background = ui.background(0xFFFFD11A.toInt()); b.setTextColor(0xFF000000.toInt()) }; addView(b, layoutParams(-2, 36).also { it.leftMargin = ui.px(8) }) }
    /**
     * Height 0 with a weight makes the ScrollView take the space left over in a vertical parent
     * instead of growing with its content.
     */
    private fun scroll(parent: LinearLayout, child: View, weight: Float = 1f) { val s = ScrollView(activity()).apply { isVerticalScrollBarEnabled = false; addView(child) }; parent.addView(s, LinearLayout.LayoutParams(-1, 0, weight)) }
    private fun redraw() = HypeF1.render()

    /**
     * editId, editorScroll and lastData are left as they are. session is zeroed here and set again
     * by render right after.
     */
    fun reset() { photoUploading = false; draft = null; selected = null; detail = null; upload = null; saving = false; calendar = null; selectedDay = null; tab = 0; session = 0 }
    /**
     * Clears both upload flags so save and the photo picker accept input again.
     */
    fun failed() { upload = null; saving = false }

    /**
     * Returns true only for a draft-chunk acknowledgement. eventDraftNext names the next chunk
     * index wanted. Within range, that chunk goes out with send(17, index, chunk). Equal to the
     * chunk count, the upload is committed with send(13, editId, "v3") and saving is set. Any
     * other value aborts with a status message. For example, with 3 chunks, replies 1 and 2 send
     * chunks 1 and 2, and reply 3 commits. An acknowledgement with no upload pending is swallowed.
     */
    @Throws(JSONException::class)
    fun accept(j: JSONObject): Boolean {
        if (j.has("eventDraftNext")) {
            val parts = upload ?: return true
            val next = j.optInt("eventDraftNext")
            if (next in parts.indices) HypeServices.send(17, next, parts[next])
            else if (next == parts.size) { upload = null; saving = true; HypeServices.send(13, editId, "v3") }
            else { upload = null; HypeServices.status?.text = "Falha ao enviar o rascunho." }
            return true
        }
        // The first reply after a commit closes the editor and detail, so the next render falls
        // back to the catalog.
        if (saving) { saving = false; draft = null; selected = null; detail = null }
        if (j.has("eventMeta")) {
            // The JSON string round trip makes a separate copy, so putting meta keys never changes
            // selected itself.
            val merged = JSONObject((selected ?: JSONObject()).toString())
            // Meta keys overwrite same-named fields of the selected event, including null values.
            j.optJSONObject("eventMeta")?.let { meta ->
                val keys = meta.keys(); while (keys.hasNext()) { val key = keys.next(); merged.put(key, meta.get(key)) }
            }
            // Missing flags default to false.
            merged.put("marked", j.optBoolean("eventMarked")); merged.put("reminder", j.optBoolean("eventReminder"))
            // When the event was opened for editing (editId > 0), the loaded data becomes the
            // draft. Defaults fill color, tab and an organizer taken from host, and detail is
            // cleared so the editor shows instead of the detail page.
            detail = merged; if (editId > 0) { draft = JSONObject(detail.toString()).apply { if (!has("color")) put("color", "#EF4444"); if (!has("tab")) put("tab", 0); if (!has("organizer")) put("organizer", optString("host")) }; editorScroll = 0; detail = null }
        }
        return false
    }

    fun render(host: FrameLayout, data: JSONObject) {
        // A new session token drops all screen state from the previous session before anything is
        // drawn.
        if (session != HypeServices.token) { reset(); session = HypeServices.token }
        lastData = data; host.setPadding(ui.px(15), ui.px(16), ui.px(14), ui.px(16))
        // Rights can change between renders, so a draft the user may no longer edit is discarded
        // here.
        if (draft != null && !canEditDraft()) { draft = null; editId = 0; photoUploading = false }
        // Priority is editor first, then detail page, then catalog.
        if (draft != null) editor(host) else detail?.let { details(host, it) } ?: catalog(host, data)
    }

    private fun tag(e: JSONObject) = FrameLayout(activity()).apply {
        // parseColor throws on malformed strings, so any bad value falls back to green.
        val color = try { Color.parseColor(e.optString("color", "#22C55E")) } catch (_: Throwable) { 0xFF22C55E.toInt() }
        background = ui.background(0xFF111111.toInt()); clipToOutline = true
        // Tinted backdrop in the tag colour behind the image or label
        addView(object : View(activity()) {
            // Fills the whole tag with the event colour at alpha 48 of 255, behind the image or
            // label.
            override fun onDraw(canvas: Canvas) {
                super.onDraw(canvas)
                canvas.drawColor(Color.argb(48, Color.red(color), Color.green(color), Color.blue(color)))
            }
        }, FrameLayout.LayoutParams(-1, -1))
        // A loadable cardImage covers the tile. Otherwise a centred label shows: empty when
        // hideTag is set, "TAG" when the tag is blank, upper-cased otherwise.
        HypeF1EventPhotos.image(activity(), e.optString("cardImage"))?.let {
            addView(it, FrameLayout.LayoutParams(-1, -1))
        } ?: addView(ui.text(if (e.optBoolean("hideTag")) "" else e.optString("tag").ifBlank { "TAG" }.uppercase(), 14f, color, true).apply { gravity = Gravity.CENTER; maxLines = 3 }, FrameLayout.LayoutParams(-1, -1))
    }

    /**
     * Returns a copy with the nested meta object lifted to the top level. Meta values win, but
     * null meta entries are skipped so they never wipe a top-level value.
     */
    private fun merged(e: JSONObject) = JSONObject(e.toString()).apply {
        e.optJSONObject("meta")?.let { m -> val k = m.keys(); while (k.hasNext()) { val key = k.next(); if (!m.isNull(key)) put(key, m.get(key)) } }
    }

    /**
     * Lays out the 289 dp calendar column on the left, and on the right the tab bar above a
     * scrolling list of cards.
     */
    private fun catalog(host: FrameLayout, data: JSONObject) {
        val array = data.optJSONArray("rows") ?: JSONArray()
        // Non-object entries in rows are dropped by mapNotNull before merging.
        val all = (0 until array.length()).mapNotNull(array::optJSONObject).map(::merged)
        val root = LinearLayout(activity()); host.addView(root, FrameLayout.LayoutParams(-1, -1))
        root.addView(calendarPanel(all, data), root.layoutParams(289, -1))
        val center = vcol(); root.addView(center, LinearLayout.LayoutParams(0, -1, 1f).also { it.leftMargin = ui.px(14) })
        val nav = LinearLayout(activity()).apply { gravity = Gravity.CENTER_VERTICAL; background = ui.background(0xFF0A0A0A.toInt()) }
        // Counts cover all events in each tab, ignoring the day filter. Tab buttons are the first
        // children of nav, so child i is tab i's button when it is recoloured. Switching tab
        // clears the selected day.
        tabs.forEachIndexed { i, title -> val count = all.count { it.optInt("tab") == i }; nav.button("$title  $count") { tab = i; selectedDay = null; redraw() }; (nav.getChildAt(i) as TextView).setTextColor(if (tab == i) 0xFFFFD11A.toInt() else 0xFF888888.toInt()) }
        nav.addView(Space(activity()), LinearLayout.LayoutParams(0, 1, 1f))
        // A new event starts from serverTime with editId 0, so save later treats it as a creation.
        if (canCreate()) nav.button("Criar evento", true) { editId = 0; selected = null; detail = null; draft = newDraft(data.optLong("serverTime")); redraw() }
        center.addView(nav, center.layoutParams(-1, 52))
        // Each card is 125 dp tall with a 12 dp gap, and only events in the current tab that
        // overlap the selected day are listed.
        val list = vcol(); all.filter { it.optInt("tab") == tab && matchesDay(it) }.forEach { list.addView(eventCard(it, data), list.layoutParams(-1, 125).also { p -> p.topMargin = ui.px(12) }) }
        if (all.none { it.optInt("tab") == tab && matchesDay(it) }) list.addView(ui.text("Nenhum evento neste período.", 15f, 0xFF888888.toInt()), list.layoutParams(-1, 70))
        scroll(center, list)
    }

    /**
     * Tests whether the event overlaps the selected day, from t to t + 86400. For example, an
     * event with value t + 90000 starts after the day and is excluded. One whose end equals t
     * still counts. With no day selected, everything matches.
     */
    private fun matchesDay(e: JSONObject): Boolean {
        val day = selectedDay ?: return true
        // Working on a clone keeps the displayed month in calendar unchanged.
        val start = (calendar ?: Calendar.getInstance(zone)).clone() as Calendar
        start.set(Calendar.DAY_OF_MONTH, day); start.set(Calendar.HOUR_OF_DAY, 0); start.set(Calendar.MINUTE, 0); start.set(Calendar.SECOND, 0)
        val t = start.timeInMillis / 1000; return e.optLong("value") < t + 86400 && e.optLong("end") >= t
    }

    private fun calendarPanel(events: List<JSONObject>, data: JSONObject): View {
        // On first use, the calendar jumps to day 1 of the server's current month and is stored in
        // the field. Later renders reuse it.
        val current = calendar ?: Calendar.getInstance(zone).also { it.timeInMillis = data.optLong("serverTime") * 1000; it.set(Calendar.DAY_OF_MONTH, 1); calendar = it }
        val cal = current
        val root = panel()
        // The arrows change the same Calendar object held in the field, so the new month persists,
        // and a day chosen in the old month is cleared.
        root.addView(LinearLayout(activity()).apply { addView(ui.text("${months[cal.get(Calendar.MONTH)]} ${cal.get(Calendar.YEAR)}", 19f, bold = true), LinearLayout.LayoutParams(0, ui.px(40), 1f)); button("‹", false) { cal.add(Calendar.MONTH, -1); selectedDay = null; redraw() }; button("›", false) { cal.add(Calendar.MONTH, 1); selectedDay = null; redraw() } })
        root.addView(LinearLayout(activity()).apply { listOf("S", "T", "Q", "Q", "S", "S", "D").forEach { addView(ui.text(it, 12f, 0xFF888888.toInt()).apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(0, ui.px(35), 1f)) } })
        // Monday-first offset of the month's first day
        val offset = ((cal.get(Calendar.DAY_OF_WEEK) + 5) % 7); val days = cal.getActualMaximum(Calendar.DAY_OF_MONTH); val rows = (offset + days + 6) / 7
        // offset maps DAY_OF_WEEK (Sunday 1 to Saturday 7) to Monday 0 through Sunday 6, so a
        // month starting on a Wednesday (4) gets (4 + 5) % 7 = 2 blank cells. With offset 6 and 31
        // days, rows = (6 + 31 + 6) / 7 = 6. Cell numbers outside 1..days become Space, and
        // tapping the selected day again clears it through takeIf.
        for (row in 0 until rows) root.addView(LinearLayout(activity()).apply { for (col in 0..6) { val day = row * 7 + col - offset + 1; addView(if (day !in 1..days) Space(activity()) else ui.button(day.toString()) { selectedDay = day.takeIf { selectedDay != day }; redraw() }.apply { background = ui.background(0xFF0A0A0A.toInt(), 4, if (selectedDay == day) 0xFFFFD11A.toInt() else 0); setPadding(0, 0, 0, 0) }, LinearLayout.LayoutParams(0, ui.px(36), 1f)) } })
        root.addView(ui.text("PRÓXIMOS", 12f, 0xFF888888.toInt(), true), root.layoutParams(-1, 55))
        // Lists up to 8 events that have not ended, in the order rows arrived; they are not sorted
        // here.
        events.filter { it.optLong("end") > data.optLong("serverTime") }.take(8).forEach { event ->
            root.addView(LinearLayout(activity()).apply {
                addView(View(activity()).apply { setBackgroundColor(0xFF22C55E.toInt()) }, layoutParams(3, 52))
                // Events already started show "Em andamento" instead of their start time.
                addView(vcol().apply { setPadding(ui.px(12), 0, 0, 0); addView(ui.text(event.optString("title"), 14f, bold = true)); addView(ui.text(if (event.optLong("value") <= data.optLong("serverTime")) "Em andamento" else date(event.optLong("value")), 12f, 0xFF888888.toInt())) }, layoutParams(-1, 52))
                // Opens read-only; open requests the event's meta, and accept shows the detail
                // page when it arrives.
                setOnClickListener { open(event, false) }
            }, root.layoutParams(-1, 64))
        }
        return root
    }

    private fun eventCard(e: JSONObject, data: JSONObject): View {
        val row = LinearLayout(activity()).apply { background = ui.background(0xFF0A0A0A.toInt(), 6, 0xFF202020.toInt()); setPadding(ui.px(12), ui.px(12), ui.px(12), ui.px(12)) }
        row.addView(tag(e), row.layoutParams(100, 100)); val body = vcol(); row.addView(body, LinearLayout.LayoutParams(0, -1, 1f).also { it.leftMargin = ui.px(14) })
        // "Active" needs the event to have started, not yet ended, and an active flag that is true
        // or missing.
        val active = e.optLong("value") <= data.optLong("serverTime") && e.optLong("end") > data.optLong("serverTime") && e.optBoolean("active", true)
        body.addView(LinearLayout(activity()).apply {
            addView(ui.text(e.optString("title"), 21f, bold = true), LinearLayout.LayoutParams(0, ui.px(27), 1f))
            if (active) addView(ui.text("● ATIVO AGORA", 10f, 0xFF22C55E.toInt(), true))
            // More than one day left shows whole days, otherwise whole hours. For example, 90000 s
            // gives "1 dias restantes", 86400 s gives "24h", and an ended event is clamped to
            // "0h".
            val remaining = max(e.optLong("end") - data.optLong("serverTime"), 0); addView(ui.text(if (remaining > 86400) "  ${remaining / 86400} dias restantes  " else "  ${remaining / 3600}h restantes  ", 11f, 0xFFFFD11A.toInt(), true))
            // Edit and close buttons appear only for users canEdit allows.
            if (canEdit(e)) {
                button("✎", false) { open(e, true) }
                button("×", false) { remove(e) }
            }
        })
        // Organizer falls back to host and then to "Equipe Oficial", with underscores shown as
        // spaces.
        body.addView(ui.text("Proporcionado pela ${e.optString("organizer", e.optString("host", "Equipe Oficial")).replace('_', ' ')}", 12f, 0xFF888888.toInt()), body.layoutParams(-1, 19))
        body.addView(ui.text(e.optString("detail"), 13f, 0xFF888888.toInt()).apply { maxLines = 1 }, body.layoutParams(-1, 18))
        body.addView(LinearLayout(activity()).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(ui.text("◷ ${date(e.optLong("value"))}   ${e.optString("reward")}", 12f, 0xFF888888.toInt()), LinearLayout.LayoutParams(0, ui.px(36), 1f))
            button("Informações", false) { open(e, false) }
            button("Visitar", true) { visit(e) }
        })
        return row
    }

    /**
     * The waypoint is set and the big map opened inside the callback passed to HypeF1.leave.
     */
    private fun visit(e: JSONObject) { HypeF1.leave { BigMapBridge.nativeSetWaypoint(e.optDouble("x").toFloat(), e.optDouble("y").toFloat(), true); HypeBigMap.open() } }
    /**
     * Permission is checked again for edit. The event is copied into selected, and editId decides
     * whether accept turns the coming eventMeta reply into the editor (id) or the detail page (0).
     * send(19, id) asks for that meta.
     */
    private fun open(e: JSONObject, edit: Boolean) {
        if (edit && !canEdit(e)) return
        selected = JSONObject(e.toString())
        editId = if (edit) e.optInt("id") else 0; HypeServices.send(19, e.optInt("id"))
    }
    /**
     * Shows a confirmation overlay on HypeServices.root and does nothing if the root is missing.
     */
    private fun remove(e: JSONObject) {
        if (!canEdit(e)) return
        val root = HypeServices.root ?: return
        // modal is declared first so the buttons built inside card can remove it.
        lateinit var modal: FrameLayout
        modal = FrameLayout(activity()).apply { setBackgroundColor(0xBB000000.toInt()) }
        val card = panel().apply {
            addView(ui.text("Encerrar ${e.optString("title")} ?", 20f, bold = true))
            addView(LinearLayout(activity()).apply {
                button("Cancelar", false) { root.removeView(modal) }
                // Confirming closes the overlay, drops any open draft or detail, and sends
                // send(14, id). No redraw is called here.
                button("Encerrar evento", true) {
                    root.removeView(modal)
                    draft = null; detail = null
                    HypeServices.send(14, e.optInt("id"))
                }
            }, layoutParams(h = 55))
        }
        modal.addView(card, FrameLayout.LayoutParams(ui.px(480), -2, Gravity.CENTER))
        root.addView(modal, FrameLayout.LayoutParams(-1, -1))
    }

    /**
     * Starts one hour after now and ends two hours after, so the default span passes save's time
     * checks while serverTime is current.
     */
    private fun newDraft(now: Long) = JSONObject().put("title", "").put("detail", "").put("value", now + 3600).put("end", now + 7200)
        .put("category", 0).put("tab", 0).put("tag", "").put("organizer", "").put("color", "#EF4444").put("active", true)
    /**
     * Shows the current value, or a grey placeholder when blank, as a button that opens
     * HypeTextInput limited to max characters. Date fields show and accept "dd/MM/yyyy HH:mm". An
     * unparsable date leaves the stored seconds unchanged and shows a format hint. Text is trimmed
     * before it is stored.
     */
    private fun field(parent: LinearLayout, label: String, key: String, max: Int = 80, dateField: Boolean = false) {
        val d = draft!!
        parent.addView(ui.text(label, 13f, 0xFF888888.toInt()), parent.layoutParams(-1, 25))
        val value = if (dateField) date(d.optLong(key)) else d.optString(key)
        parent.addView(ui.button(value.ifBlank { when (key) { "organizer" -> "Ex: Oficial Velozes"; "reward" -> "Ex: +1.200 moedas"; "location" -> "Ex: Pista da Orla"; "total" -> "Ex: +2.400 moedas"; "tag" -> "Ex: CORRIDA"; "title" -> "Ex: Grande Prêmio Noturno"; "detail" -> "Resumo exibido no card da lista"; else -> label } }) {
            HypeTextInput.open(activity(), label, value, max, false) { next -> if (dateField) { val seconds = parse(next) ?: run { HypeServices.status?.text = "Use DD/MM/AAAA HH:MM."; return@open }; d.put(key, seconds) } else d.put(key, next.trim()); redraw() }
        }.apply { gravity = Gravity.CENTER_VERTICAL; typeface = Typeface.DEFAULT; setTextColor(if (value.isBlank()) 0xFF555555.toInt() else 0xFFFFFFFF.toInt()) }, parent.layoutParams(-1, 34).also { it.bottomMargin = ui.px(7) })
    }
    /**
     * Builds two equal-weight columns with a 12 dp gap and lets draw fill both before the row is
     * attached.
     */
    private fun pair(parent: LinearLayout, draw: (LinearLayout, LinearLayout) -> Unit) {
        val row = LinearLayout(activity())
        val left = vcol(); val right = vcol()
        row.addView(left, LinearLayout.LayoutParams(0, -2, 1f).also { it.rightMargin = ui.px(12) })
        row.addView(right, LinearLayout.LayoutParams(0, -2, 1f))
        draw(left, right); parent.addView(row)
    }
    private fun section(parent: LinearLayout, title: String) = parent.addView(ui.text(title, 17f, bold = true), parent.layoutParams(-1, 48))
    /**
     * The stored index is clamped into range for the label, so a missing key (optInt gives 0)
     * shows the first value. Taps are ignored while HypeServices.waiting is set. The popup matches
     * the button's width and writes the chosen index into the draft.
     */
    private fun picker(parent: LinearLayout, label: String, key: String, values: List<String>) {
        parent.addView(ui.text(label, 13f, 0xFF888888.toInt()), parent.layoutParams(-1, 25))
        val d = draft!!
        val button = ui.button("${values[d.optInt(key).coerceIn(values.indices)]}   ⌄") {}.apply { gravity = Gravity.CENTER_VERTICAL }
        button.setOnClickListener {
            if (HypeServices.waiting) return@setOnClickListener
            val menu = panel()
            val popup = PopupWindow(menu, button.width, ViewGroup.LayoutParams.WRAP_CONTENT, true).apply { setBackgroundDrawable(ui.background()); elevation = ui.px(8).toFloat() }
            values.forEachIndexed { index, title -> menu.addView(ui.button(title) { draft!!.put(key, index); popup.dismiss(); redraw() }, menu.layoutParams(-1, 36)) }
            popup.showAsDropDown(button)
        }
        parent.addView(button, parent.layoutParams(-1, 34).also { it.bottomMargin = ui.px(10) })
    }

    /**
     * Lays out a top bar, the scrolling form on the left, and a 289 dp preview column on the
     * right, all read from the draft.
     */
    private fun editor(host: FrameLayout) {
        host.setPadding(ui.px(18), ui.px(8), ui.px(14), ui.px(16))
        val d = draft!!
        val root = vcol(); host.addView(root, FrameLayout.LayoutParams(-1, -1))
        val top = LinearLayout(activity()).apply { gravity = Gravity.CENTER_VERTICAL }
        // Leaving drops the draft and resets editId, then sends send(1, 19).
        top.button("‹ Voltar", false) { draft = null; editId = 0; HypeServices.send(1, 19) }
        top.addView(ui.text("Administração  ›  ${if (editId > 0) "Editar" else "Criar"} evento", 13f, 0xFF888888.toInt()), LinearLayout.LayoutParams(0, ui.px(40), 1f))
        // Clearing swaps in a fresh draft but keeps editId, so saving still targets the event
        // being edited.
        top.button("Limpar", false) { draft = newDraft(lastData.optLong("serverTime")).apply { if (d.has("owner")) put("owner", d.opt("owner")) }; redraw() }
        top.button("Salvar evento", true) { save() }
        root.addView(top, root.layoutParams(-1, 44))
        val body = LinearLayout(activity()); root.addView(body, LinearLayout.LayoutParams(-1, 0, 1f))
        val form = vcol().apply { setPadding(0, 0, ui.px(20), ui.px(30)) }
        // Each redraw builds a new ScrollView. The offset is saved on every scroll and restored
        // with post after layout, so editing a field does not jump back to the top.
        body.addView(ScrollView(activity()).apply { isVerticalScrollBarEnabled = false; addView(form); setOnScrollChangeListener { _, _, y, _, _ -> editorScroll = y }; post { scrollTo(0, editorScroll) } }, LinearLayout.LayoutParams(0, -1, 1f))
        section(form, "ⓘ Informações básicas"); field(form, "Título do evento", "title", 48)
        pair(form) { a, b -> field(a, "Tag / Categoria", "tag", 24); field(b, "Organizador", "organizer", 48) }
        field(form, "Descrição curta (card)", "detail", 120)
        form.addView(ui.text("Cor da tag", 13f, 0xFF888888.toInt()), form.layoutParams(-1, 25))
        form.addView(LinearLayout(activity()).apply {
            // Preset swatches; the one equal to the draft's colour gets a white border.
            listOf("#EF4444", "#A855F7", "#22C55E", "#3B82F6", "#F97316").forEach { color ->
                addView(ui.button("") { d.put("color", color); redraw() }.apply { background = ui.background(Color.parseColor(color), 5, if (color == d.optString("color")) 0xFFFFFFFF.toInt() else 0) }, layoutParams(26, 26).also { it.rightMargin = ui.px(7) })
            }
            // Typed colours must be exactly "#" plus six hex digits, which is also why input is
            // capped at 7 characters. Anything else leaves the colour unchanged.
            addView(ui.button(d.optString("color")) { HypeTextInput.open(activity(), "Cor da tag", d.optString("color"), 7, false) { rgb -> if (rgb.matches(Regex("#[0-9a-fA-F]{6}"))) { d.put("color", rgb); redraw() } else HypeServices.status?.text = "Informe uma cor hexadecimal, como #EF4444." } }, layoutParams(100, 34))
        }, form.layoutParams(-1, 40))
        imageField(form, "Imagem do card (quadrada — substitui a tag)", "cardImage")
        imageField(form, "Imagem do header (banner — página interna)", "banner")
        pair(form) { a, b -> picker(a, "Aba", "tab", tabs); b.addView(ui.text("Status", 13f, 0xFF888888.toInt()), b.layoutParams(-1, 25))
            val active = d.optBoolean("active", true)
            // Tapping flips the draft's active flag using the value read at build time, then
            // redraws.
            b.addView(FrameLayout(activity()).apply { background = ui.background(0xFF101010.toInt(), 5, 0xFF292929.toInt()); setOnClickListener { d.put("active", !active); redraw() }; addView(ui.text("Ativo agora", 13f, if (active) 0xFF22C55E.toInt() else 0xFF888888.toInt(), true), FrameLayout.LayoutParams(-2, -1).also { it.leftMargin = ui.px(12) })
                // Switch-style indicator of the active flag
                addView(object : View(activity()) {
                    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
                    // Draws a pill with radius h / 2, then a white knob of radius h / 2 - 3 at the
                    // right end when active and at the left end otherwise.
                    override fun onDraw(canvas: Canvas) {
                        val w = width.toFloat(); val h = height.toFloat()
                        paint.color = if (active) 0xFF22C55E.toInt() else 0xFF444444.toInt()
                        canvas.drawRoundRect(RectF(0f, 0f, w, h), h / 2, h / 2, paint)
                        paint.color = 0xFFFFFFFF.toInt()
                        canvas.drawCircle(if (active) w - h / 2 else h / 2, h / 2, h / 2 - 3f, paint)
                    }
                }, FrameLayout.LayoutParams(ui.px(34), ui.px(24), Gravity.END or Gravity.CENTER_VERTICAL).also { it.rightMargin = ui.px(12) }) }, b.layoutParams(-1, 34)) }
        section(form, "▦ Período & local")
        pair(form) { a, b -> field(a, "Data e hora de início", "value", 16, true); field(b, "Data e hora de término", "end", 16, true) }
        pair(form) { a, b -> field(a, "Local", "location", 64); field(b, "Recompensa (card)", "reward", 64) }
        field(form, "Premiação total", "total", 64)
        editableRows(form, "Sobre o evento", "about", "Parágrafo", listOf("Texto"))
        editableRows(form, "Cronograma", "schedule", "Etapa", listOf("Título", "Data e hora", "Descrição"))
        editableRows(form, "Regras e como participar", "rules", "Regra", listOf("Texto"))
        editableRows(form, "Lives & streamings", "lives", "Live", listOf("Nome", "Link"))
        editableRows(form, "Recompensas (premiação)", "prizes", "Colocação", listOf("Colocação", "Prêmio"))
        val preview = vcol().apply { setPadding(0, ui.px(12), 0, 0) }
        preview.addView(ui.text("PRÉ-VISUALIZAÇÃO", 12f, 0xFF888888.toInt(), true), preview.layoutParams(-1, 35))
        // The preview reuses tag() on the draft and shows placeholders for blank title, organizer
        // and description.
        preview.addView(LinearLayout(activity()).apply { background = ui.background(0xFF141414.toInt(), 12, 0xFF202020.toInt()); setPadding(ui.px(11), ui.px(11), ui.px(11), ui.px(11)); addView(tag(d), layoutParams(73, 73)); addView(vcol().apply { setPadding(ui.px(11), 0, 0, 0); addView(ui.text(d.optString("title").ifBlank { "Título do evento" }, 13f, bold = true), layoutParams(-1, 23)); addView(ui.text("Por ${d.optString("organizer").ifBlank { "—" }}", 10f, 0xFF888888.toInt()), layoutParams(-1, 20)); addView(ui.text(d.optString("detail").ifBlank { "Descrição curta…" }, 10f, 0xFF888888.toInt()).apply { maxLines = 1 }, layoutParams(-1, 19)); addView(ui.text(date(d.optLong("value")), 10f, 0xFF888888.toInt()), layoutParams(-1, 20)) }, LinearLayout.LayoutParams(0, -1, 1f)) }, preview.layoutParams(-1, 102))
        val summary = panel().apply {
            // Counts come from the draft arrays and show 0 when an array is missing.
            listOf("Premiação" to d.optString("total", "—"), "Etapas" to (d.optJSONArray("schedule")?.length() ?: 0).toString(), "Regras" to (d.optJSONArray("rules")?.length() ?: 0).toString(), "Lives" to (d.optJSONArray("lives")?.length() ?: 0).toString(), "Recompensas" to (d.optJSONArray("prizes")?.length() ?: 0).toString()).forEach { (a, b) -> addView(LinearLayout(activity()).apply { addView(ui.text(a, 10f, 0xFF888888.toInt()), LinearLayout.LayoutParams(0, ui.px(23), 1f)); addView(ui.text(b, 10f, 0xFFFFFFFF.toInt(), true)) }) }
        }
        preview.addView(summary, preview.layoutParams(-1, -2).also { it.topMargin = ui.px(15) })
        // This hint checks characters, while save checks UTF-8 bytes, so both can disagree for
        // accented titles near the limit.
        if (d.optString("title").length < 3) preview.addView(HypeF1ShopStyle.side(ui.text("Informe ao menos o título para salvar.", 10f, 0xFFFFD11A.toInt()), "triangle-exclamation"), preview.layoutParams(-1, 45))
        body.addView(preview, body.layoutParams(289, -1).also { it.leftMargin = ui.px(14) })
    }

    /**
     * The preview thumbnail is 56 dp square for cardImage and 150 × 56 for the banner.
     */
    private fun imageField(parent: LinearLayout, label: String, key: String) {
        val d = draft ?: return
        parent.addView(ui.text(label, 13f, 0xFF888888.toInt()), parent.layoutParams(-1, 25))
        val row = LinearLayout(activity()).apply { gravity = Gravity.CENTER_VERTICAL }
        HypeF1EventPhotos.image(activity(), d.optString(key))?.let {
            row.addView(it, row.layoutParams(if (key == "cardImage") 56 else 150, 56).also { p -> p.rightMargin = ui.px(8) })
        }
        row.addView(ui.button(when {
            photoUploading -> "Enviando foto…"
            d.optString(key).isBlank() -> "Selecionar da galeria"
            else -> "Alterar foto"
        }) {
            // No picker opens while a photo upload, a draft upload or a commit is running, or
            // without edit rights.
            if (photoUploading || saving || upload != null || !canEditDraft()) return@button
            val root = HypeServices.root ?: return@button
            // The account and token are captured, along with the draft d, so a tap or reply that
            // arrives after the account, session or draft has changed is ignored.
            val account = lastData.optInt("account")
            // active: gallery still open; busy: an upload is in flight
            var active = true
            // busy blocks more taps and paging while one photo is uploading.
            var busy = false
            val token = HypeServices.token
            val modal = FrameLayout(activity()).apply { setBackgroundColor(0xCC000000.toInt()) }
            // Closing always clears the shared photoUploading flag, so the "Enviando foto…" label
            // and the save block end with the modal.
            fun closeModal() { active = false; photoUploading = false; root.removeView(modal) }
            val picker = panel().apply {
                addView(ui.text("Galeria do celular do jogo", 21f, bold = true), layoutParams(-1, 42))
                val status = ui.text("Escolha uma foto tirada com o celular do jogo.", 12f, 0xFF888888.toInt())
                addView(status, layoutParams(-1, 34))
                addView(LinearLayout(activity()).apply {
                    // Removing the image also removes its media id, so save does not look for a
                    // stale pairing.
                    button("Sem imagem", false) { closeModal(); d.remove(key); d.remove(mediaKey(key)); redraw() }
                    button("Fechar", false) { closeModal(); redraw() }
                })
                val grid = vcol()
                // Only photos for the captured account are offered.
                val photos = HypeF1EventPhotos.photos(activity(), account)
                if (photos.isEmpty()) grid.addView(ui.text("Nenhuma foto na galeria. Use a câmera do celular do jogo para tirar uma foto.", 15f, 0xFF888888.toInt()).apply { setPadding(0, ui.px(24), 0, 0) }, layoutParams(-1, -2))
                // page is the start index into photos. Each page shows up to 30 photos as rows of
                // 3. With 65 photos, page 60 shows photos 60 to 64 as one full row and one row of
                // 2.
                var page = 0
                fun renderPage() {
                    if (photos.isEmpty()) return
                    grid.removeAllViews()
                    photos.subList(page, minOf(page + 30, photos.size)).chunked(3).forEach { wrap ->
                        grid.addView(LinearLayout(activity()).apply {
                            wrap.forEach { file -> addView(HypeF1EventPhotos.thumbnail(activity(), file).apply { contentDescription = "Selecionar foto da galeria"; setOnClickListener {
                                // Taps are dropped when another upload is running, the modal has
                                // closed, or the draft, token or account no longer match.
                                if (busy || !active || draft != d || HypeServices.token != token || lastData.optInt("account") != account) return@setOnClickListener
                                if (!canEditDraft()) return@setOnClickListener
                                busy = true; photoUploading = true; status.text = "Enviando foto…"
                                // The chosen file is uploaded through HypePhoneApi.request to
                                // "media", and the callback receives either a response or an error
                                // text.
                                HypePhoneApi.request(activity(), "media", photo = file) { response, error ->
                                    if (!active || draft != d || HypeServices.token != token || lastData.optInt("account") != account) return@request
                                    // A reply that still applies ends the busy state before the
                                    // result is checked.
                                    busy = false; photoUploading = false
                                    // Rights lost during the upload close the picker without
                                    // storing anything.
                                    if (!canEditDraft()) { closeModal(); redraw(); return@request }
                                    val url = response?.optString("url").orEmpty(); val id = response?.optLong("id") ?: 0L
                                    // A result is accepted only with a positive media id and a URL
                                    // HypeF1EventPhotos.isRemote accepts. Otherwise the error or a
                                    // default message shows and the modal stays open for another
                                    // try.
                                    if (id <= 0L || !HypeF1EventPhotos.isRemote(url)) { status.text = error ?: "Não foi possível enviar esta foto. Tente novamente."; return@request }
                                    // The URL and its media id are stored together; save needs
                                    // both for a remote image.
                                    d.put(key, url); d.put(mediaKey(key), id); closeModal(); redraw()
                                }
                            } }, LinearLayout.LayoutParams(0, ui.px(120), 1f).also { p -> p.setMargins(ui.px(3), ui.px(3), ui.px(3), ui.px(3)) }) }
                        })
                    }
                }
                renderPage()
                val viewer = ScrollView(activity()).apply { isVerticalScrollBarEnabled = false; addView(grid) }
                addView(viewer, LinearLayout.LayoutParams(-1, 0, 1f))
                // Paging appears only past 30 photos, moves in steps of 30, is blocked while busy,
                // and scrolls back to the top.
                if (photos.size > 30) addView(LinearLayout(activity()).apply {
                    button("‹ Anteriores", false) { if (!busy && page >= 30) { page -= 30; renderPage(); viewer.scrollTo(0, 0) } }
                    button("Próximas ›", false) { if (!busy && page + 30 < photos.size) { page += 30; renderPage(); viewer.scrollTo(0, 0) } }
                }, layoutParams(-1, 44))
            }
            // The picker is capped at 800 × 640 dp and kept 32 dp smaller than the root, and never
            // below 1 px, even before root has been measured.
            modal.addView(picker, FrameLayout.LayoutParams(minOf(ui.px(800), (root.width - ui.px(32)).coerceAtLeast(1)), minOf(ui.px(640), (root.height - ui.px(32)).coerceAtLeast(1)), Gravity.CENTER))
            root.addView(modal, FrameLayout.LayoutParams(-1, -1))
        }.apply { gravity = Gravity.CENTER_VERTICAL; typeface = Typeface.DEFAULT; setTextColor(0xFF888888.toInt()) }, LinearLayout.LayoutParams(0, ui.px(44), 1f))
        parent.addView(row, parent.layoutParams(-1, 56).also { it.bottomMargin = ui.px(10) })
    }

    /**
     * A missing array is created and stored in the draft first, so later additions persist. At
     * most 8 items are allowed. Each item keeps its values as f0, f1 and so on, in the order of
     * labels.
     */
    private fun editableRows(parent: LinearLayout, title: String, key: String, add: String, labels: List<String>) {
        val d = draft!!; val array = d.optJSONArray(key) ?: JSONArray().also { d.put(key, it) }
        parent.addView(LinearLayout(activity()).apply {
            addView(ui.text(title, 19f, bold = true), LinearLayout.LayoutParams(0, ui.px(60), 1f))
            button("+ $add", false) { if (array.length() < 8) { array.put(JSONObject()); redraw() } }
        })
        for (index in 0 until array.length()) {
            // Non-object entries are skipped but keep their place, so Remover's index still
            // matches the array.
            val item = array.optJSONObject(index) ?: continue
            val card = panel()
            // "about" paragraphs allow 350 characters and every other field 120.
            labels.forEachIndexed { fieldIndex, label ->
                card.addView(ui.button(item.optString("f$fieldIndex").ifBlank { label }) { HypeTextInput.open(activity(), label, item.optString("f$fieldIndex"), if (key == "about") 350 else 120, false) { value -> item.put("f$fieldIndex", value); redraw() } }, card.layoutParams(-1, 40).also { it.bottomMargin = ui.px(6) })
            }
            card.addView(LinearLayout(activity()).apply { button("Remover", false) { array.remove(index); redraw() } })
            parent.addView(card, parent.layoutParams(-1, -2).also { it.bottomMargin = ui.px(10) })
        }
    }

    /**
     * Any key other than "cardImage" maps to "bannerMediaId".
     */
    private fun mediaKey(key: String) = if (key == "cardImage") "cardMediaId" else "bannerMediaId"

    /**
     * Checks run in this order: rights, no upload in progress, title of 3 to 48 and description of
     * 3 to 120 UTF-8 bytes (so "Prêmio", 6 characters, counts 7), end after start and after
     * serverTime, a span of at most 604800 s (7 days), then images. Only the first chunk is sent
     * here; accept sends the rest as they are acknowledged.
     */
    private fun save() {
        val d = draft ?: return
        if (!canEditDraft()) {
            HypeServices.status?.text = "Criação de eventos disponível para administradores. Influenciadores: em breve."; return
        }
        if (photoUploading || saving || upload != null) { HypeServices.status?.text = "Aguarde o envio terminar."; return }
        if (d.optString("title").toByteArray().size !in 3..48 || d.optString("detail").toByteArray().size !in 3..120) {
            HypeServices.status?.text = "Informe título (3–48 bytes) e descrição (3–120 bytes)."; return
        }
        if (d.optLong("end") <= d.optLong("value") || d.optLong("end") <= lastData.optLong("serverTime") || d.optLong("end") - d.optLong("value") > 604800) {
            HypeServices.status?.text = "Confira início e término (máximo 7 dias)."; return
        }
        for (field in listOf("cardImage", "banner")) {
            val image = d.optString(field)
            // An image passes if it is an asset that actually opens, or a remote URL paired with a
            // positive media id from the gallery upload.
            if (image.isNotBlank() && !(HypeF1EventPhotos.isAsset(image) && runCatching { activity().assets.open(image).close(); true }.getOrDefault(false)) &&
                !(HypeF1EventPhotos.isRemote(image) && d.optLong(mediaKey(field)) > 0L)) {
                HypeServices.status?.text = "Selecione uma foto da galeria do celular do jogo."; return
            }
        }
        val bytes = d.toString().toByteArray()
        // The JSON cap of 4500 bytes keeps the upload to at most 6000 Base64 characters, which is
        // 25 chunks of 240.
        if (bytes.size > 4500) { HypeServices.status?.text = "Reduza os textos do evento."; return }
        // The draft is sent in 240-character Base64 pieces
        val encoded = Base64.encodeToString(bytes, Base64.NO_WRAP)
        // Setting upload blocks save and the photo picker until accept finishes or failed clears
        // it.
        upload = encoded.chunked(240); HypeServices.send(17, 0, upload!!.first())
    }

    /**
     * Builds a top bar, a banner header, a row of four stat cards, then two columns: text sections
     * on the left, and actions and prizes on the right.
     */
    private fun details(host: FrameLayout, e: JSONObject) {
        host.setPadding(ui.px(18), ui.px(8), ui.px(18), ui.px(18))
        val root = vcol(); host.addView(root, FrameLayout.LayoutParams(-1, -1))
        val top = LinearLayout(activity()).apply { gravity = Gravity.CENTER_VERTICAL }
        // Going back clears detail and selected, then sends send(1, 19).
        top.button("‹ Voltar", false) { detail = null; selected = null; HypeServices.send(1, 19) }
        top.addView(ui.text("Eventos  ›  ${e.optString("title")}", 13f, 0xFF888888.toInt()), LinearLayout.LayoutParams(0, ui.px(44), 1f))
        if (canEdit(e)) {
            // Editing from here builds the draft straight from the loaded event with colour and
            // tab defaults, without asking the server again.
            top.button("✎ Editar", false) { editId = e.optInt("id"); draft = JSONObject(e.toString()).apply { if (!has("color")) put("color", "#EF4444"); if (!has("tab")) put("tab", 0) }; editorScroll = 0; detail = null; redraw() }
            top.button("Excluir", false) { remove(e) }
        }
        root.addView(top, root.layoutParams(-1, 44))
        val content = vcol()
        content.addView(FrameLayout(activity()).apply {
            background = ui.background(0xFF141414.toInt(), 12); clipToOutline = true
            // The banner is preferred over cardImage. With neither, a tag tile without its label
            // fills the header.
            val imagePath = e.optString("banner").ifBlank { e.optString("cardImage") }
            HypeF1EventPhotos.image(activity(), imagePath)?.let { addView(it, FrameLayout.LayoutParams(-1, -1)) }
                ?: addView(tag(JSONObject(e.toString()).put("hideTag", true)), FrameLayout.LayoutParams(-1, -1))
            // The gradient runs from nearly clear to black so the white title at the bottom stays
            // readable over the image.
            addView(View(activity()).apply { background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(0x11000000, 0xFF000000.toInt())) }, FrameLayout.LayoutParams(-1, -1))
            val tagColor = try { Color.parseColor(e.optString("color", "#EF4444")) } catch (_: Throwable) { 0xFFEF4444.toInt() }
            addView(ui.text(e.optString("tag", "EVENTO").uppercase(), 11f, 0xFFFFFFFF.toInt(), true).apply { gravity = Gravity.CENTER; background = ui.background(tagColor, 5); setPadding(ui.px(10), 0, ui.px(10), 0) }, FrameLayout.LayoutParams(-2, ui.px(23)).also { it.leftMargin = ui.px(18); it.topMargin = ui.px(16) })
            addView(vcol().apply { addView(ui.text(e.optString("title"), 30f, bold = true), layoutParams(-1, 42)); addView(ui.text("Proporcionado pela ${e.optString("organizer", e.optString("host"))}", 12f, 0xFF888888.toInt()), layoutParams(-1, 24)) }, FrameLayout.LayoutParams(-1, ui.px(66), Gravity.BOTTOM).also { it.leftMargin = ui.px(22); it.bottomMargin = ui.px(14) })
        }, content.layoutParams(-1, 202).also { it.topMargin = ui.px(20) })
        // Time left is clamped at 0 for ended events.
        val remaining = max(e.optLong("end") - lastData.optLong("serverTime"), 0)
        // Whole days plus leftover hours. For example, 90061 s gives 1d and 3661 s left over,
        // shown as "1d 1h".
        val countdown = "${remaining / 86400}d ${remaining % 86400 / 3600}h"
        // The four stat cards share the width equally with 12 dp gaps; the icon and colour are
        // picked by each card's position in the list.
        content.addView(LinearLayout(activity()).apply {
            listOf("PERÍODO" to "${date(e.optLong("value"))} — ${date(e.optLong("end"))}",
                "TERMINA EM" to countdown, "LOCAL" to e.optString("location", "Local do evento"),
                "PREMIAÇÃO TOTAL" to e.optString("total", "—")).forEachIndexed { index, (label, value) ->
                addView(LinearLayout(activity()).apply {
                    gravity = Gravity.CENTER_VERTICAL; background = ui.background(0xFF0A0A0A.toInt(), 12, 0xFF202020.toInt()); setPadding(ui.px(15), ui.px(10), ui.px(15), ui.px(10))
                    addView(ui.text(listOf("▦", "◷", "◆", "♜")[index], 19f, when (index) { 1 -> 0xFFFFD11A.toInt(); 3 -> 0xFF22C55E.toInt(); else -> 0xFF888888.toInt() }, true).apply { gravity = Gravity.CENTER; background = ui.background(0xFF141414.toInt()) }, layoutParams(32, 32))
                    addView(vcol().apply { setPadding(ui.px(12), 0, 0, 0); addView(ui.text(label, 10f, 0xFF888888.toInt()), layoutParams(-1, 17)); addView(ui.text(value, 12f, when (index) { 1 -> 0xFFFFD11A.toInt(); 3 -> 0xFF22C55E.toInt(); else -> 0xFFFFFFFF.toInt() }, true), layoutParams(-1, 20)) }, LinearLayout.LayoutParams(0, -2, 1f))
                }, LinearLayout.LayoutParams(0, ui.px(57), 1f).also { p -> if (index < 3) p.rightMargin = ui.px(12) })
            }
        }, content.layoutParams(-1, 57).also { it.topMargin = ui.px(18); it.bottomMargin = ui.px(18) })
        val body = LinearLayout(activity()); val left = vcol(); val right = vcol()
        body.addView(left, LinearLayout.LayoutParams(0, -2, 1f)); body.addView(right, body.layoutParams(275, -2).also { it.leftMargin = ui.px(18) })
        right.addView(panel().apply {
            // Both actions send send(19, id, action) with editId set to 0, so the eventMeta reply
            // reopens the detail page rather than the editor.
            addView(ui.button(if (e.optBoolean("marked")) "✓ Evento marcado" else "▦ Marcar evento") { editId = 0; HypeServices.send(19, e.optInt("id"), "bookmark") }.apply { background = ui.background(0xFFFFD11A.toInt()); setTextColor(0xFF000000.toInt()) }, layoutParams(-1, 37))
            addView(ui.button(if (e.optBoolean("reminder")) "Desativar lembrete" else "Ativar lembrete") { editId = 0; HypeServices.send(19, e.optInt("id"), "reminder") }, layoutParams(-1, 37).also { it.topMargin = ui.px(9) })
            addView(ui.text("Você receberá um aviso quando o evento começar.", 10f, 0xFF888888.toInt()), layoutParams(-1, 28).also { it.topMargin = ui.px(9) })
        }, right.layoutParams(-1, -2).also { it.bottomMargin = ui.px(16) })
        // Empty sections are skipped, except "about", which falls back to the card's detail text.
        // Prizes go in the right column and everything else on the left.
        listOf("about" to "ⓘ Sobre o evento", "schedule" to "▦ Cronograma", "rules" to "☷ Regras e como participar", "lives" to "Lives & streamings", "prizes" to "♜ Recompensas").forEach { (key, title) ->
            val container = if (key == "prizes") right else left
            val array = e.optJSONArray(key) ?: JSONArray(); if (array.length() == 0 && key != "about") return@forEach
            val section = panel().apply { addView(ui.text(title, 16f, bold = true), layoutParams(-1, 30)); if (array.length() == 0 && key == "about") addView(ui.text(e.optString("detail"), 12f, 0xFF888888.toInt()), layoutParams(-1, -2).also { it.topMargin = ui.px(10) }) }
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                // Each "about" item is a plain paragraph taken from f0.
                if (key == "about") section.addView(ui.text(item.optString("f0"), 12f, 0xFF888888.toInt()), section.layoutParams(-1, -2).also { it.topMargin = ui.px(10); it.bottomMargin = ui.px(8) })
                else section.addView(LinearLayout(activity()).apply {
                    gravity = Gravity.TOP
                    if (key == "schedule") addView(ui.text("●", 14f, 0xFF3B82F6.toInt()), layoutParams(24, 28))
                    // Rules are numbered from 1. Prizes show their own placement text from f0, or
                    // "1º", "2º" and so on when it is missing.
                    if (key == "rules" || key == "prizes") addView(ui.text(if (key == "prizes") item.optString("f0", "${index + 1}º") else "${index + 1}", 12f, 0xFFFFD11A.toInt(), true).apply { gravity = Gravity.CENTER; background = if (key == "prizes") ui.background(0xFF141414.toInt()) else null }, layoutParams(34, 30))
                    addView(vcol().apply {
                        // The main line is f1 for prizes and f0 for the rest, and it is bold
                        // except for rules.
                        addView(ui.text(item.optString(if (key == "prizes") "f1" else "f0"), if (key == "schedule") 14f else 12f, 0xFFFFFFFF.toInt(), bold = key != "rules"), layoutParams(-1, -2).also { it.topMargin = ui.px(4) })
                        // Schedule entries add f1 as the date line and f2 as the description below
                        // the title.
                        if (key == "schedule") { addView(ui.text(item.optString("f1"), 10f, 0xFF888888.toInt()), layoutParams(-1, 23)); addView(ui.text(item.optString("f2"), 12f, 0xFF888888.toInt()), layoutParams(-1, -2)) }
                        if (key == "lives") {
                            // runCatching keeps a failed startActivity, such as no app to open the
                            // link, from crashing the screen.
                            val link = item.optString("f1")
                            // Only web links with a host are opened
                            addView(ui.button("Assistir") { val uri = Uri.parse(link); if (uri.scheme in listOf("https", "http") && !uri.host.isNullOrBlank()) runCatching { activity().startActivity(Intent(Intent.ACTION_VIEW, uri)) } }, layoutParams(120, 34).also { it.topMargin = ui.px(8) })
                        }
                    }, LinearLayout.LayoutParams(0, -2, 1f))
                }, section.layoutParams(-1, -2).also { it.topMargin = ui.px(12); it.bottomMargin = ui.px(12) })
            }
            container.addView(section, container.layoutParams(-1, -2).also { it.bottomMargin = ui.px(18) })
        }
        // The whole content scrolls under the fixed top bar.
        content.addView(body); scroll(root, content)
    }
}
