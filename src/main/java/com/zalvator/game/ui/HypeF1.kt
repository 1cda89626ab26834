/*
 * Builds the content of the F1 panel from the JSON snapshot held by HypeServices, choosing a
 * renderer by the "page" number and drawing some simple pages itself. render passes the data and a
 * navigation callback to HypeF1Frame, along with a lambda that fills the frame's host container.
 * Most local pages begin with column and heading, then add cards built from the "rows" array. The
 * benefits page is the most involved: it merges the VIP flag, the vip220 choices and timed shop
 * rows into cards, and computes remaining days against "serverTime". Buttons that act on the world
 * map call leave, which closes the panel before the action runs.
 */
package com.zalvator.game.ui

import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import org.json.JSONObject

object HypeF1 {
    /**
     * Looked up on each access and force-unwrapped, so every builder here throws if HypeServices
     * has no activity yet.
     */
    private val activity get() = HypeServices.activity!!
    private val ui get() = HypeF1Frame

    /**
     * Dismisses the panel first, then runs the action on the main thread 80 ms later, so the map
     * or waypoint call happens after the panel is gone.
     */
    fun leave(action: () -> Unit) { HypeServices.dismiss(); Handler(Looper.getMainLooper()).postDelayed({ action() }, 80) }

    fun render() {
        // Nothing is drawn until HypeServices has received data.
        val raw = HypeServices.data ?: return
        // While the home override is active, the page is forced to 24 on a copy made by reparsing
        // the text, so the stored snapshot keeps its real page number.
        val data = if (HypeF1Home.active) JSONObject(raw.toString()).put("page", 24) else raw
        // The second argument sends page changes through navigateF1 with code 1. The third fills
        // the host according to the page, and unknown numbers fall through to empty.
        HypeF1Frame.render(data, { HypeServices.navigateF1(1, it) }, { host ->
            when (data.optInt("page")) {
                0, 22 -> HypeF1Account.render(host, data)
                1 -> benefits(host, data)
                2, 13, 14, 15, 16, 17, 30 -> HypeF1Shop.render(host, data)
                3 -> HypeF1Profiles.calendar(host, data)
                4 -> HypeF1Profiles.referrals(host, data)
                5, 10, 11 -> rows(host, data)
                7 -> host.addView(HypeMapView(activity), FrameLayout.LayoutParams(-1, -1))
                8, 26 -> HypeF1Shop.render(host, data)
                9 -> { rows(host, data); HypeF1Profiles.popularityButton(host) }
                12 -> HypeF1Places.render(host, data)
                18 -> HypeF1Boxes.render(host, data)
                19 -> HypeF1Events.render(host, data)
                20 -> HypeF1Profiles.support(host, data)
                21 -> HypeF1VehicleRentals.render(host, data)
                24 -> HypeF1Home.render(host)
                28 -> HypeF1Discord.render(host, data)
                29 -> HypeF1Family.render(host, data)
                else -> empty(host, data)
            }
        })
    }

    /**
     * Wraps a vertical LinearLayout in a full-size ScrollView on the host and returns the inner
     * layout, so callers append rows that scroll together.
     */
    private fun column(host: FrameLayout): LinearLayout {
        val scroll = ScrollView(activity).apply { isVerticalScrollBarEnabled = false }
        val layout = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        scroll.addView(layout)
        host.addView(scroll, FrameLayout.LayoutParams(-1, -1)); return layout
    }

    /**
     * The subtitle line is added only when it is non-empty, so the default gives a single title
     * line.
     */
    private fun heading(column: LinearLayout, title: String, subtitle: String = "") {
        column.addView(ui.text(title, 21.75f, bold = true), LinearLayout.LayoutParams(-1, ui.px(38)))
        if (subtitle.isNotEmpty()) column.addView(ui.text(subtitle, 14.5f, 0xFF888888.toInt()), LinearLayout.LayoutParams(-1, ui.px(35)))
    }

    private fun benefits(host: FrameLayout, data: JSONObject) {
        val layout = column(host); heading(layout, "Benefícios ativos")
        // Entries of "rows" that are not objects are dropped rather than failing.
        val rows = (data.optJSONArray("rows")?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } }.orEmpty())

        val vipChoices = data.optJSONObject("vip220")?.optJSONObject("vipChoices")
        // Collects the "kind" of each active vip220 choice, keeping only 0..5 and dropping objects
        // without a kind (-1). The set removes duplicates, and its size is the active count.
        val activeVipIds = vipChoices?.optJSONArray("active")?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it)?.optInt("kind", -1)?.takeIf { id -> id in 0..5 } } }.orEmpty().toSet()

        val vipActive = activeVipIds.size
        // Shows the empty message only when no VIP flag, no rows and no active vip220 choice are
        // present.
        if (data.optInt("vip") <= 0 && rows.isEmpty() && vipActive == 0) {
            layout.addView(ui.text("Você não possui benefícios ativos.", 14.5f, 0xFF888888.toInt())); return
        }
        // ids 90000..90005 are the vip220 plans
        val vipRows = rows.filter { it.optInt("id") in 90000..90005 }
        HypeF1VipChoices.renderActive(layout, data)
        
        // Drops a row when its id is 90000 plus an active kind, because renderActive already drew
        // it. For example, active kind 2 hides id 90002, while inactive plan rows stay in the
        // list.
        val shopRows = rows.filter { it.optInt("id") !in activeVipIds.map { id -> 90000 + id } }

        val now = data.optLong("serverTime"); val vipUntil = data.optLong("vipUntil") 
        // Clamped at zero, so an expired date reads as 0 days instead of a negative count.
        val remaining = (vipUntil - now).coerceAtLeast(0L)
        
        val vipCard = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; background = ui.background(); setPadding(ui.px(22), ui.px(22), ui.px(22), ui.px(22)) }
        vipCard.addView(ui.text("VIP", 21.75f, 0xFFFFD11A.toInt(), bold = true))
        // A vipUntil of 0 means permanent. Otherwise days are rounded up, so 90000 s remaining
        // gives (90000+86399)/86400 = 2.
        vipCard.addView(ui.text(if (vipUntil == 0L) "Permanente" else "${(remaining + 86399) / 86400} dia(s)", 14.5f, 0xFF888888.toInt()))
        vipCard.addView(ui.text("+24 slots • +30 kg na mochila", 16.3f))
        vipCard.addView(ui.text("Capacidade atual: ${data.optInt("slots")} slots / ${data.optInt("weight")} kg", 14.5f, 0xFF888888.toInt()))
        
        // The generic VIP card is shown only when the player is VIP and no vip220 plan row is
        // present, which avoids two VIP cards.
        if (data.optInt("vip") > 0 && vipRows.isEmpty()) {
            layout.addView(vipCard, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.px(12); bottomMargin = ui.px(20) })
        }

        // Rows with id ≥ 100000 form the vehicle section and all others form the VIP section.
        // Sections follow the order in which their first row appears.
        shopRows.groupBy { it.optInt("id") >= 100000 }.forEach { (vehicles, group) ->
            val section = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL; background = ui.background(0xFF0A0A0A.toInt(), 8, 0xFF292929.toInt())
                setPadding(ui.px(20), ui.px(12), ui.px(20), ui.px(8))
            }
            val header = LinearLayout(activity); header.gravity = Gravity.CENTER_VERTICAL
            header.addView(ui.text(if (vehicles) "Veículos Avulsos" else "VIPs ativos", 19f, bold = true), LinearLayout.LayoutParams(0, ui.px(50), 1f))
            header.addView(ui.text("${group.size} " + (if (vehicles) "veículo(s)" else "benefício(s)"), 13f, 0xFF888888.toInt()))
            section.addView(header)
            // Each line holds at most five fixed-width cards, so seven items give lines of 5 and
            // 2.
            group.chunked(5).forEach { chunk ->
                val line = LinearLayout(activity)
                chunk.forEach { item ->
                    val card = LinearLayout(activity); card.orientation = LinearLayout.VERTICAL; card.background = ui.background(0xFF0A0A0A.toInt(), 5, 0xFF292929.toInt())
                    val x = item.optDouble("x").toInt()
                    // Offsets the id into the plan list: 90003 gives index 3, which loads
                    // plan_vehicles.webp. Any id outside 90000..90005 falls back to the vips
                    // folder by its raw id.
                    val vipId = item.optInt("id") - 90000
                    val plans = listOf("xp", "money", "houses_and_server_cars", "vehicles", "accessories", "organization_farm")
                    val path = if (vehicles) "hud/vehicles/$x.webp" else if (vipId in plans.indices) "hype_f1/vip220/plan_${plans[vipId]}.webp" else "hype_f1/vips/${item.optInt("id")}.png"
                    card.addView(ui.assetImage(path), LinearLayout.LayoutParams(-1, ui.px(150)))
                    
                    // Models missing from this map are labelled "Modelo" followed by their number.
                    val officialNames = mapOf(400 to "Landstalker", 560 to "Sultan", 522 to "NRG-500", 613 to "Mercedes G63 AMG", 614 to "Audi RS6", 793 to "BMW M8", 427 to "Enforcer", 428 to "Securicar")
                    card.addView(ui.text(if (vehicles) officialNames[x] ?: "Modelo $x" else item.optString("title"), 14.5f, bold = true).apply { setPadding(ui.px(12), 0, ui.px(12), 0) }, LinearLayout.LayoutParams(-1, ui.px(30)))
                    
                    // "value" is the item's expiry, rounded up to whole days like the VIP card. A
                    // value of 0 is shown as permanent instead.
                    val rem = ((item.optLong("value") - data.optLong("serverTime")).coerceAtLeast(0L) + 86399) / 86400
                    card.addView(ui.text(if (item.optLong("value") == 0L) "Permanente" else "◷ $rem dia(s) restantes", 13.5f, 0xFF888888.toInt()).apply { setPadding(ui.px(12), 0, 0, 0) }, LinearLayout.LayoutParams(-1, ui.px(36)))
                    
                    line.addView(card, LinearLayout.LayoutParams(ui.px(270), ui.px(224)).apply { rightMargin = ui.px(18) })
                }
                section.addView(line, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = ui.px(18) })
            }
            layout.addView(section, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = ui.px(20) })
        }
    }private fun general(host: FrameLayout, data: JSONObject) {
        val row = LinearLayout(activity)
        listOf("Passaporte" to data.optInt("passport", data.optInt("account")).toString(), "Nome" to data.optString("name").replace('_', ' '), "Saldo Bancário" to HypeServices.money(data.optLong("bank")), "Diamantes" to data.optLong("coins").toString()).forEachIndexed { i, item ->
            val card = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL; background = ui.background(); setPadding(ui.px(15), ui.px(17), ui.px(15), ui.px(13))
                addView(ui.text(item.first, 14.5f), LinearLayout.LayoutParams(-1, ui.px(26)))
                addView(ui.text(item.second, 16.3f, bold = true), LinearLayout.LayoutParams(-1, ui.px(29)))
            }
            row.addView(card, LinearLayout.LayoutParams(0, ui.px(87), 1f).apply { if (i > 0) leftMargin = ui.px(11) })
        }
        host.addView(row, FrameLayout.LayoutParams(-1, -2))
    }

    /**
     * Builds a page with a heading, a description and one fixed-size action button.
     */
    private fun link(host: FrameLayout, title: String, description: String, button: String, action: () -> Unit) {
        val layout = column(host); heading(layout, title, description)
        layout.addView(ui.button(button, action), LinearLayout.LayoutParams(ui.px(230), ui.px(44)).apply { topMargin = ui.px(20) })
    }

    /**
     * The button is added to the host, not the scroll column, so it stays at the bottom-end corner
     * while the list scrolls.
     */
    private fun catalog(host: FrameLayout, data: JSONObject, button: String, action: () -> Unit) {
        rows(host, data); host.addView(ui.button(button, action), FrameLayout.LayoutParams(ui.px(190), ui.px(44), Gravity.END or Gravity.BOTTOM))
    }

    /**
     * Draws the generic list pages. The title comes from pageTitle, and page-specific extras are
     * added to each card.
     */
    private fun rows(host: FrameLayout, data: JSONObject) {
        val layout = column(host); val page = data.optInt("page")
        heading(layout, ui.pageTitle(page))
        val list = data.optJSONArray("rows")
        if (list == null || list.length() == 0) { layout.addView(ui.text("Nenhum registro encontrado.", 14.5f, 0xFF888888.toInt())); return }
        for (index in 0 until list.length()) {
            // Non-object entries are skipped, but they still use up an index, so later rank
            // numbers keep their array position.
            val row = list.optJSONObject(index) ?: continue
            val card = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL; background = ui.background(); setPadding(ui.px(18), ui.px(15), ui.px(18), ui.px(15)) }
            // page 5 texts arrive without accents
            fun text(value: String) = if (page == 5) value.replace("temporario", "temporário").replace("Punicao", "Punição").replace(" | ate ", " | até ").replace("praca", "praça") else value
            val body = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
            body.addView(ui.text(text(row.optString("title")), 16.3f, bold = true))
            body.addView(ui.text(text(row.optString("detail")), 14.5f, 0xFF888888.toInt()))
            card.addView(body, LinearLayout.LayoutParams(0, -2, 1f))
            // Ranking pages show a 1-based position badge.
            if (page in listOf(9, 10, 11)) card.addView(ui.text("#${index + 1}", 16.3f, 0xFFFFD11A.toInt(), bold = true))
            if (page == 5) {
                // A value of 1 gives the red ATIVO badge, 0 gives INATIVO, and any other value
                // gives REGISTRO.
                val (labelText, colorValue) = when (row.optInt("value")) { 1 -> "ATIVO" to 0xFFE5484D.toInt(); 0 -> "INATIVO" to 0xFF888888.toInt(); else -> "REGISTRO" to 0xFF888888.toInt() }
                card.addView(ui.text(labelText, 13f, colorValue, bold = true).apply { gravity = Gravity.CENTER; background = ui.background(0xFF1C1C1C.toInt(), 4, colorValue); setPadding(ui.px(12), ui.px(6), ui.px(12), ui.px(6)) })
            }
            // The coordinates are read when the button is clicked. leave closes the panel, then
            // sets the waypoint and opens the big map.
            if (page in listOf(12, 19)) card.addView(ui.button("Localizar") { val x = row.optDouble("x").toFloat(); val y = row.optDouble("y").toFloat(); leave { HypeWorldMap.markWaypoint(x, y); HypeBigMap.open() } }, LinearLayout.LayoutParams(ui.px(100), ui.px(42)).apply { leftMargin = ui.px(20) })
            // Edit and close controls appear on event rows only when the snapshot marks the viewer
            // as staff. Closing sends code 14 with the row id.
            if (page == 19 && data.optBoolean("staff")) {
                card.addView(ui.button("Editar") { HypeF1Profiles.editEvent(row) }, LinearLayout.LayoutParams(ui.px(100), ui.px(42)).apply { leftMargin = ui.px(12) })
                card.addView(ui.button("Encerrar") { HypeServices.send(14, row.optInt("id")) }, LinearLayout.LayoutParams(ui.px(100), ui.px(42)).apply { leftMargin = ui.px(12) })
            }
            layout.addView(card, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.px(10) })
        }
    }



    private fun empty(host: FrameLayout, data: JSONObject) {
        // HypeF1Corps1210 gets the first chance at an unmatched page. A true result means it drew
        // the page, so the placeholder is skipped.
        if (HypeF1Corps1210.render(host, data)) return
        val layout = column(host); heading(layout, ui.pageTitle(data.optInt("page")))
        layout.addView(ui.text("Nenhum registro disponível.", 14.5f, 0xFF888888.toInt()))
    }
}
