/*
 * Org and family tablet of service 70 (view "org") and the police MDT shell (view "police"). Both
 * draw into the HypeServices tablet. The org view shows the header (name, members online, own
 * rank from HypeOrgCareer, balance), the scope switch (action 11: 0 org, 1 family), the tabs
 * (action 1) and a paged list (action 7 with the page). The mission list keeps its scroll
 * position across re-renders through missionViewport and MissionScrollRestorer. A plan priced in
 * diamonds shows HypeOrgPaid1209's renew button (action 15). The police view lists the MDT pages
 * (action 1 with the page) and renders the page's rows through HypeOrgMdt.
 */
package com.zalvator.game.ui

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * render and renderPolice each build a fresh view tree from HypeServices.data on every call,
 * reading tab, page, scope, kind and rows from that one JSON object. render stacks a status line,
 * a scope bar, a tab bar, a weighted scroll list and a pager into one padded column. renderPolice
 * splits the tablet into a fixed-width scrolling side list of page buttons and a body with a
 * heading and rows. The scope, tab, pager and page buttons only send an action number to the
 * server and change nothing locally, so the screen changes when the next reply is rendered. The
 * only state kept between calls is missionViewport, which render reads before replacing it and
 * which renderPolice and reset clear.
 */
object HypeOrgPanel {
    /** Scroll view of the mission tab on screen, with the tab page it shows. */
    class MissionViewport(val scroll: ScrollView, val page: Int)

    /**
     * Holds the mission tab's scroll view from the latest render, or null on any other tab; render
     * needs the previous value to restore the scroll offset.
     */
    var missionViewport: MissionViewport? = null
        private set

    private val TABS = listOf("Membros", "Registros", "Missões", "Histórico", "Caixa")
    private val MDT_PAGES = listOf("Início", "Pessoas", "Veículos", "Ocorrências", "Mandados", "Prisões", "Multas", "Apreensões")

    fun reset() { missionViewport = null }

    /**
     * Converts a fraction of the screen size to pixels through HypeServices.px; every size in this
     * panel is given that way.
     */
    private fun s(px: Float) = HypeServices.px(px)

    /**
     * The timestamp is in seconds and is multiplied by 1000 for Date; zero or a negative value
     * gives an empty string, so rows without a time show no date.
     */
    private fun date(ts: Long) = if (ts <= 0) "" else SimpleDateFormat("dd/MM HH:mm", Locale("pt", "BR")).format(Date(ts * 1000L))

    /** One list row: a bold first line and a dim second line. */
    private fun row(content: LinearLayout, title: String, detail: String, onClick: (() -> Unit)? = null) {
        // Without an activity no row is added, and the caller is not told.
        val a = HypeServices.activity ?: return
        content.addView(LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            background = HypeOrgStyle.surface(HypeOrgStyle.ROW)
            setPadding(s(.016f), s(.010f), s(.016f), s(.010f))
            addView(HypeServices.label(title, .017f, HypeOrgStyle.INK, true))
            if (detail.isNotBlank()) addView(HypeServices.label(detail, .014f, HypeOrgStyle.DIM))
            // Taps are ignored while HypeServices.waiting is set, so a second tap cannot send
            // again before the reply arrives.
            if (onClick != null) { isClickable = true; setOnClickListener { if (!HypeServices.waiting) onClick() } }
        }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = s(.006f) })
    }

    /**
     * Entries that are not JSON objects are skipped, and a missing array gives an empty list,
     * which the empty-state row below relies on.
     */
    private fun items(array: JSONArray?): List<JSONObject> =
        if (array == null) emptyList() else (0 until array.length()).mapNotNull { array.optJSONObject(it) }

    fun render() {
        val a = HypeServices.activity ?: return
        val data = HypeServices.data ?: return
        val kind = data.optInt("kind"); val division = data.optInt("division")
        // The tab is clamped to the TABS range, so a tab of 9 draws the last tab (Caixa); a
        // negative page becomes 0.
        val tab = data.optInt("tab").coerceIn(0, TABS.lastIndex); val page = data.optInt("page").coerceAtLeast(0)
        val scope = data.optInt("scope")
        // A blank name falls back to "Família" when kind is 0 and to "Organização" for any other
        // kind.
        val content = HypeServices.tablet(data.optString("name").ifBlank { if (kind == 0) "Família" else "Organização" })
        val column = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(s(.028f), s(.090f), s(.028f), s(.060f)) }
        content.addView(column, FrameLayout.LayoutParams(-1, -1))

        column.addView(HypeServices.label(
            "${data.optInt("online")} de ${data.optInt("count")} online · " +
                "${data.optString("me").replace('_', ' ')} · ${HypeOrgCareer.name(kind, division, data.optInt("rank"))} · " +
                "Caixa ${HypeServices.money(data.optLong("balance"))}", .016f, HypeOrgStyle.DIM))
        val bar = LinearLayout(a).apply { gravity = Gravity.CENTER_VERTICAL }
        column.addView(bar, LinearLayout.LayoutParams(-1, s(.060f)).apply { topMargin = s(.010f) })
        // Index 0 is the org scope and 1 the family scope; tapping the scope already shown sends
        // nothing.
        listOf("Organização", "Família").forEachIndexed { index, label ->
            bar.addView(HypeServices.button(label) { if (index != scope) HypeServices.send(11, index) }.apply {
                background = HypeOrgStyle.surface(HypeOrgStyle.ROW, index == scope)
            }, LinearLayout.LayoutParams(-2, -1).apply { rightMargin = s(.008f) })
        }
        bar.addView(View(a), LinearLayout.LayoutParams(0, 1, 1f))
        // The renew button appears only when HypeOrgPaid1209.coins reports a diamond-priced plan;
        // action 15 is sent only when confirm(data) returns false.
        if (HypeOrgPaid1209.coins(data)) {
            bar.addView(HypeServices.buttonPrimary(HypeOrgPaid1209.label(data, "Renovar plano")) {
                if (!HypeOrgPaid1209.confirm(data)) HypeServices.send(15)
            }, LinearLayout.LayoutParams(-2, -1))
        }
        val tabs = LinearLayout(a)
        column.addView(tabs, LinearLayout.LayoutParams(-1, s(.055f)).apply { topMargin = s(.010f) })
        // The five tabs share the bar width equally through weight 1; tapping the current tab
        // sends nothing.
        TABS.forEachIndexed { index, label ->
            tabs.addView(HypeServices.button(label) { if (index != tab) HypeServices.send(1, index) }.apply {
                background = HypeOrgStyle.surface(HypeOrgStyle.ROW, index == tab)
            }, LinearLayout.LayoutParams(0, -1, 1f).apply { rightMargin = s(.006f) })
        }

        val scroll = ScrollView(a)
        val list = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        scroll.addView(list)
        column.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f).apply { topMargin = s(.012f) })
        // shown is the list of items drawn for the tab, and it drives both the empty-state row and
        // the Next button.
        val shown = when (tab) {
            0 -> items(data.optJSONArray("members")).onEach {
                row(list, it.optString("n").replace('_', ' '),
                    HypeOrgCareer.name(kind, division, it.optInt("r")) + if (it.optInt("o") == 1) " · online" else " · offline")
            }
            // Until recordsReady is 1 the records tab shows a loading row and counts as empty.
            1 -> if (data.optInt("recordsReady") != 1) { row(list, "Carregando registros…", ""); emptyList() }
                else items(data.optJSONArray("records")).onEach {
                    row(list, it.optString("body"), "#${it.optInt("id")} · ${it.optString("author")} · ${date(it.optLong("ts"))}")
                }
            2 -> items(data.optJSONArray("events")).onEach { row(list, it.optString("title", it.optString("name")), it.optString("text", it.optString("body"))) }
            3 -> items(data.optJSONArray("history")).onEach { row(list, it.optString("text", it.optString("body")), date(it.optLong("ts"))) }
            else -> items(data.optJSONArray("ledger")).onEach {
                row(list, HypeServices.money(it.optLong("amount")), listOf(it.optString("text", it.optString("by")), date(it.optLong("ts"))).filter { t -> t.isNotBlank() }.joinToString(" · "))
            }
        }
        // The "Nada por aqui." row is skipped while records load, so the tab never shows both the
        // loading row and the empty row.
        if (shown.isEmpty() && !(tab == 1 && data.optInt("recordsReady") != 1)) row(list, "Nada por aqui.", "")
        // The mission tab restores the scroll it had when the same page was drawn before.
        val before = missionViewport
        // missionViewport is replaced on every render, so leaving the mission tab clears it and a
        // later visit starts at the top.
        missionViewport = if (tab == 2) MissionViewport(scroll, page) else null
        // The restorer is added only when the previous render was the mission tab on the same
        // page; it gets the old view's scrollY, which is why before is read before the field is
        // overwritten.
        if (tab == 2 && before != null && before.page == page) scroll.addOnLayoutChangeListener(MissionScrollRestorer(scroll, before.scroll.scrollY))

        val pager = LinearLayout(a).apply { gravity = Gravity.CENTER }
        column.addView(pager, LinearLayout.LayoutParams(-1, s(.050f)).apply { topMargin = s(.008f) })
        // Previous is shown only from the second page on, so page 0 never sends page -1.
        if (page > 0) pager.addView(HypeServices.button("‹ Anterior") { HypeServices.send(7, page - 1) })
        pager.addView(HypeServices.label("Página ${page + 1}", .015f, HypeOrgStyle.DIM).apply { setPadding(s(.016f), 0, s(.016f), 0) })
        // Next appears when a page holds 30 or more items, or on the members tab when count
        // exceeds the members already paged; with count 31 on page 0, 31 > 30 shows Next.
        if (shown.size >= 30 || (tab == 0 && data.optInt("count") > (page + 1) * 30)) pager.addView(HypeServices.button("Próxima ›") { HypeServices.send(7, page + 1) })
        // Styling runs last so it reaches every view added above.
        HypeOrgStyle.styleTree(content)
    }

    fun renderPolice() {
        val a = HypeServices.activity ?: return
        val data = HypeServices.data ?: return
        val page = data.optInt("page")
        // Clearing the viewport here means a later org render will not restore a mission scroll
        // saved before the police view.
        missionViewport = null
        val content = HypeServices.tablet("MDT · " + data.optString("title").ifBlank { "Polícia" })
        val shell = LinearLayout(a).apply { setPadding(s(.028f), s(.090f), s(.028f), s(.060f)) }
        content.addView(shell, FrameLayout.LayoutParams(-1, -1))
        // Page names come from the server's pages array when it is present, otherwise from
        // MDT_PAGES; the page index from data selects among them.
        val names = data.optJSONArray("pages")?.let { p -> (0 until p.length()).map { p.optString(it) } } ?: MDT_PAGES
        val side = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        shell.addView(ScrollView(a).apply { addView(side) }, LinearLayout.LayoutParams(s(.26f), -1).apply { rightMargin = s(.016f) })
        names.forEachIndexed { index, label ->
            side.addView(HypeServices.button(label) { if (index != page) HypeServices.send(1, index) }.apply {
                gravity = Gravity.CENTER_VERTICAL or Gravity.START
                background = HypeOrgStyle.surface(HypeOrgStyle.ROW, index == page)
            }, LinearLayout.LayoutParams(-1, s(.055f)).apply { bottomMargin = s(.006f) })
        }
        val body = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        // A blank heading falls back to the selected page name, or to "Página N" when the page
        // index lies beyond the names list.
        body.addView(HypeServices.label(data.optString("heading").ifBlank { names.getOrElse(page) { "Página ${page + 1}" } }, .022f, HypeOrgStyle.INK, true),
            LinearLayout.LayoutParams(-1, s(.050f)))
        val list = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        body.addView(ScrollView(a).apply { addView(list) }, LinearLayout.LayoutParams(-1, 0, 1f))
        shell.addView(body, LinearLayout.LayoutParams(0, -1, 1f))
        val rows = PageRowsAction(data, page, list, a, HypeServices)
        val rowOf = PageRowAction(a, HypeServices, list)
        // The rows array is named "rows"; tapping a row opens HypeOrgMdt.open with that row's
        // JSON.
        rows("rows") { item -> rowOf(item) { HypeOrgMdt.open(item) } }
        HypeOrgStyle.styleTree(content)
    }
}
