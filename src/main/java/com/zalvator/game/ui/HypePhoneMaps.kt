/*
 * Keeps a list of saved map places for the phone's Maps page, stored as a JSON array in the phone
 * preferences under "map_places" and read and rewritten whole on every change. Each change goes
 * through places(), then save(), then refresh(), which rebuilds the page from the stored list. A
 * place is identified by its timestamp and name together, so rename, edit and delete all look it
 * up by that pair. Places come from the radar position, the big map's waypoint or a "(GPS x, y)"
 * text. The text form is the one shareText() produces, so a shared place can be saved again by
 * whoever receives it.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Typeface
import android.text.InputFilter
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.util.Locale
import kotlin.math.hypot
import org.json.JSONArray
import org.json.JSONObject

object HypePhoneMaps {

    // ============================================================
    //  MAPAS — locais salvos: 1 toque marca no GPS,
    //  salvar onde estou, renomear, escolher icone e compartilhar.
    //  Posicao/zona do "salvar onde estou" vem do radar via JNI
    //  (BigMapBridge).
    // ============================================================
    class Place(val name: String, val icon: String, val x: Float, val y: Float, val z: Float, val zone: String, val ts: Long) {
        /**
         * Uses short keys that places() reads back under the same names, so a change to one side
         * must be made on the other too.
         */
        fun json(): JSONObject = JSONObject()
            .put("n", name).put("i", icon).put("x", x.toDouble()).put("y", y.toDouble()).put("z", z.toDouble()).put("zn", zone).put("t", ts)
    }

    /**
     * Unreadable or missing preferences give an empty list, and entries that are not objects are
     * skipped. A missing icon falls back to "location" and missing numbers to the defaults of
     * optDouble and optLong.
     */
    private fun places(a: Activity): MutableList<Place> {
        val arr = try { JSONArray(HypePhoneShell.prefs(a).getString("map_places", "[]")) } catch (_: Throwable) { JSONArray() }
        val out = ArrayList<Place>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            out.add(Place(o.optString("n"), o.optString("i", "location"),
                o.optDouble("x").toFloat(), o.optDouble("y").toFloat(), o.optDouble("z").toFloat(),
                o.optString("zn"), o.optLong("t")))
        }
        return out
    }

    /**
     * Keeps only the first 60 places. New places are inserted at index 0, so with 60 saved, adding
     * one gives 61 and the last, oldest entry is dropped.
     */
    private fun save(a: Activity, list: List<Place>) {
        val arr = JSONArray()
        for (p in list.take(60)) arr.put(p.json())
        HypePhoneShell.prefs(a).edit().putString("map_places", arr.toString()).apply()
    }

    // posicao atual do jogador pelo radar; null se indisponivel
    private fun radarPosition(): FloatArray? {
        // Needs at least five values with the fifth above zero before the array counts as a
        // position; otherwise, or if the bridge throws, the result is null.
        val v = try { BigMapBridge.nativeGetRadarInfo() } catch (_: Throwable) { null }
        return if (v != null && v.size >= 5 && v[4] > 0f) v else null
    }

    private fun zone(x: Float, y: Float, z: Float): String {
        // A null zone name or a failing native call both become an empty string, which the callers
        // treat as "no zone".
        return try { (BigMapBridge.nativeZoneNameAt(x, y, z) ?: "").trim() } catch (_: Throwable) { "" }
    }

    /**
     * Uses the same page builder and back action as refresh(), so reopening and refreshing look
     * the same.
     */
    fun open() {
        HypePhone.openPageFresh({ a, page -> build(a, page) }, -1 to BG) { HypePhone.home() }
    }

    private fun dp(v: Float) = HypePhone.dpx(v)
    private fun L(a: Activity, pt: String, es: String, en: String) =
        HypePhoneLock.L(a, pt, es, en)

    private const val BG = -855305 // fundo claro iOS
    private const val TEXT = -15658732
    private const val DIM = -7434605
    private const val BLUE = -16745729

    /**
     * Allows at most four digits per axis, with an optional minus sign, inside the exact "(GPS x,
     * y)" form that shareText() writes.
     */
    private val GPS = Regex("\\(GPS (-?\\d{1,4}), (-?\\d{1,4})\\)")

    // coordenada "(GPS x, y)" do texto; null se nao houver ou estiver fora do mapa
    fun parse(text: String): Pair<Float, Float>? {
        val m = GPS.find(text) ?: return null
        val x = m.groupValues[1].toFloatOrNull() ?: return null
        val y = m.groupValues[2].toFloatOrNull() ?: return null
        // The regex alone allows ±9999. For example, "(GPS 100, -400)" gives (100, -400), but
        // "(GPS 3500, 0)" matches and is then rejected here.
        if (x !in -3000f..3000f || y !in -3000f..3000f) return null
        return x to y
    }

    // "(GPS 100, -400)" do texto -> marca no GPS do mapa
    fun markFromText(a: Activity, text: String) {
        // Text with no usable coordinate is ignored with no toast.
        val (x, y) = parse(text) ?: return
        HypeWorldMap.markWaypoint(x, y)
        HypePhone.appToast(L(a, "Local marcado no GPS", "Lugar marcado en el GPS", "Location set on GPS"))
    }

    // "Local: Los Santos (GPS 100, -400)" recebido -> guarda nos Mapas
    // salvos mantendo o nome que a pessoa mandou
    fun saveFromText(a: Activity, text: String) {
        val (x, y) = parse(text) ?: return
        // Reverses shareText(). "Local: Grove - Ganton (GPS 1, 2)" becomes "Grove - Ganton (GPS 1,
        // 2)", then "Grove - Ganton", then "Grove". Text without "Local: " yields a blank name and
        // gets the fallback label.
        val name = text.substringAfter("Local: ", "")
            .substringBefore(" (GPS").substringBefore(" - ").trim()
            .ifBlank { L(a, "Local recebido", "Lugar recibido", "Received place") }
            .take(30)
        val list = places(a)
        // Received places always get the plain "location" icon, z of 0 and the current time as
        // their identifying timestamp.
        list.add(0, Place(name, "location", x, y, 0f, zone(x, y, 0f), System.currentTimeMillis()))
        save(a, list)
        HypePhone.appToast(L(a, "Salvo no Mapa", "Guardado en Mapa", "Saved to Maps"))
    }

    /**
     * Adds the zone only when it is known, giving "Local: name - zone (GPS x, y)" with coordinates
     * cut to whole numbers.
     */
    private fun shareText(p: Place) = "Local: ${p.name}" +
        (if (p.zone.isBlank()) "" else " - ${p.zone}") +
        " (GPS ${p.x.toInt()}, ${p.y.toInt()})"

    private fun txt(a: Activity, s: String, sp: Float, color: Int = TEXT, bold: Boolean = false): TextView =
        TextView(a).apply {
            text = s; textSize = sp; setTextColor(color); if (bold) typeface = Typeface.DEFAULT_BOLD
        }

    /**
     * Reads the stored list, the waypoint state and the radar position once per build, so the
     * enabled states and distances stay as they were until the page is rebuilt.
     */
    private fun build(a: Activity, host: FrameLayout) {
        HypePhoneApps.setCurrentApp("maps")
        val root = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(BG); setPadding(dp(16f), 0, dp(16f), HypePhone.bottomGestureInset) }
        host.addView(root, FrameLayout.LayoutParams(-1, -1))

        root.addView(txt(a, L(a, "Mapa", "Mapa", "Maps"), 26f, TEXT, true).apply { setPadding(0, dp(16f), 0, dp(12f)) })

        // ---- acoes rapidas ----
        val actions = LinearLayout(a)
        // Disabled cells are dimmed and still take clicks, but their click handler does nothing.
        fun action(icon: String, title: String, enabled: Boolean, fn: () -> Unit) {
            val cell = LinearLayout(a).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
                background = HypePhone.rbg(0xFFFFFFFF.toInt(), dp(12f).toFloat())
                setPadding(dp(4f), dp(10f), dp(4f), dp(10f))
                alpha = if (enabled) 1f else 0.4f
                setOnClickListener { if (enabled) fn() }
            }
            cell.addView(HypePhoneIcons.Icon(a, icon, BLUE), LinearLayout.LayoutParams(dp(22f), dp(22f)))
            cell.addView(txt(a, title, 10.5f, TEXT).apply { gravity = Gravity.CENTER; setPadding(0, dp(5f), 0, 0); maxLines = 2 })
            actions.addView(cell, LinearLayout.LayoutParams(0, -2, 1f).apply { setMargins(dp(3f), 0, dp(3f), 0) })
        }
        // 1) salva a posicao atual do jogador
        action("location", L(a, "Salvar onde estou", "Guardar donde estoy", "Save my location"), true) {
            val pos = radarPosition()
            if (pos == null) {
                HypePhone.appToast(L(a, "Posição indisponível agora", "Posición no disponible", "Position unavailable"))
            } else {
                // A sixth radar value, when present, is used as height; otherwise z is 0. The
                // timestamp of 0 is replaced when askName() saves.
                val z = if (pos.size > 5) pos[5] else 0f
                askName(a, Place("", "location", pos[0], pos[1], z, zone(pos[0], pos[1], z), 0L), null)
            }
        }
        // 2) salva o ponto marcado no mapa grande
        action("pin", L(a, "Salvar ponto do mapa", "Guardar punto del mapa", "Save map pin"), HypeWorldMap.hasWaypoint) {
            // Only reachable when hasWaypoint was true at build time, because the cell is built
            // disabled otherwise.
            val x = HypeWorldMap.wpX; val y = HypeWorldMap.wpY
            askName(a, Place("", "star", x, y, 0f, zone(x, y, 0f), 0L), null)
        }
        // 3) fecha o telefone e abre o mapa grande (HypeBigMap)
        action("map", L(a, "Abrir mapa", "Abrir mapa", "Open map"), true) {
            HypePhone.close()
            // The phone is closed before the big map opens, and a failure to open it is ignored.
            try { HypeBigMap.open() } catch (_: Throwable) { }
        }
        root.addView(actions, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(14f) })

        if (!HypeWorldMap.hasWaypoint) {
            root.addView(txt(a, L(a,
                "Para salvar um ponto do mapa, marque o destino no mapa grande primeiro.",
                "Para guardar un punto del mapa, marca el destino en el mapa grande primero.",
                "To save a map pin, set a destination on the big map first."), 10.5f, DIM)
                .apply { setPadding(dp(4f), 0, dp(4f), dp(10f)) })
        }

        root.addView(txt(a, L(a, "LOCAIS SALVOS", "LUGARES GUARDADOS", "SAVED PLACES"), 10f, DIM, true)
            .apply { setPadding(dp(4f), 0, 0, dp(6f)) })

        // ---- lista ----
        val list = places(a)
        val listBox = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; background = HypePhone.rbg(0xFFFFFFFF.toInt(), dp(12f).toFloat()) }
        val scroll = ScrollView(a).apply { addView(listBox) }
        // A height of 0 with weight 1 makes the list take whatever space the header and actions
        // leave.
        root.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))

        if (list.isEmpty()) {
            listBox.addView(txt(a, L(a, "Nenhum local salvo ainda.", "Ningún lugar guardado.", "No saved places yet."), 13f, DIM)
                .apply { gravity = Gravity.CENTER; setPadding(0, dp(24f), 0, dp(24f)) })
        }

        // Null when the radar has no position, and then rows show only the zone.
        val here = radarPosition()
        for ((i, p) in list.withIndex()) {
            // A divider goes before every row except the first, indented past the round icon.
            if (i > 0) listBox.addView(View(a).apply { setBackgroundColor(0x14000000) },
                LinearLayout.LayoutParams(-1, 1).apply { leftMargin = dp(54f) })
            val row = LinearLayout(a).apply { gravity = Gravity.CENTER_VERTICAL; setPadding(dp(12f), dp(10f), dp(8f), dp(10f)) }
            val ico = FrameLayout(a).apply { background = HypePhone.rbg(BLUE, 999f) }
            ico.addView(HypePhoneIcons.Icon(a, p.icon, -1), FrameLayout.LayoutParams(dp(17f), dp(17f), Gravity.CENTER))
            row.addView(ico, LinearLayout.LayoutParams(dp(32f), dp(32f)))

            val info = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(10f), 0, dp(6f), 0) }
            info.addView(txt(a, p.name, 14f, TEXT).apply { maxLines = 1 })
            // Uses only x and y, ignoring height. Locale.ROOT keeps the decimal point, so 1500
            // shows "1.5 km" and 850.7 shows "850 m".
            val dist = here?.let {
                val d = hypot((it[0] - p.x).toDouble(), (it[1] - p.y).toDouble())
                if (d >= 1000) String.format(Locale.ROOT, "%.1f km", d / 1000) else "${d.toInt()} m"
            }
            // Joins zone and distance, leaving out whichever is missing, so a place with neither
            // shows an empty line.
            info.addView(txt(a, listOfNotNull(p.zone.ifBlank { null }, dist).joinToString(" · "), 11f, DIM).apply { maxLines = 1 })
            row.addView(info, LinearLayout.LayoutParams(0, -2, 1f))

            val more = HypePhoneIcons.Icon(a, "more", DIM)
            more.setPadding(dp(8f), dp(8f), dp(8f), dp(8f))
            more.setOnClickListener { menu(a, p) }
            row.addView(more, LinearLayout.LayoutParams(dp(36f), dp(36f)))

            // 1 toque: acao principal = marca o local no GPS
            row.setOnClickListener {
                HypeWorldMap.markWaypoint(p.x, p.y)
                HypePhone.appToast(L(a, "${p.name} marcado no GPS", "${p.name} marcado en el GPS", "${p.name} set on GPS"))
            }
            // Long press opens the same menu as the "more" icon and returns true to consume the
            // event.
            row.setOnLongClickListener { menu(a, p); true }
            listBox.addView(row)
        }
    }

    /**
     * Order here is the order of the chips in the edit sheet.
     */
    private val ICONS = listOf("location", "home", "car", "star", "heart", "bag", "cash", "shield", "moto", "plate")

    private fun refresh() { HypePhone.openPageFresh({ a, page -> build(a, page) }, -1 to BG) { HypePhone.home() } }

    private fun menu(a: Activity, pl: Place) {
        val labels = arrayOf(
            L(a, "Marcar no GPS", "Marcar en el GPS", "Set on GPS"),
            L(a, "Compartilhar", "Compartir", "Share"),
            L(a, "Renomear / ícone", "Renombrar / ícono", "Rename / icon"),
            L(a, "Apagar", "Eliminar", "Delete")
        )
        // Item indices follow the labels array, so reordering labels needs the same change in the
        // branches. Delete removes every stored place with the same timestamp and name, then
        // rebuilds the page.
        HypeSheet.Builder(a).setTitle(pl.name).setItems(labels) { _, which ->
            when (which) {
                0 -> { HypeWorldMap.markWaypoint(pl.x, pl.y); HypePhone.appToast(L(a, "Marcado no GPS", "Marcado en el GPS", "Set on GPS")) }
                1 -> share(a, pl)
                2 -> askName(a, pl, pl)
                else -> { save(a, places(a).filterNot { it.ts == pl.ts && it.name == pl.name }); refresh() }
            }
        }.setNegativeButton(L(a, "Cancelar", "Cancelar", "Cancel"), null).show()
    }

    // pede nome e icone do local base; old != null -> edicao de old preservando a data.
    private fun askName(a: Activity, base: Place, old: Place?) {
        val box = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        val input = HypeEditText(a).apply {
            // When editing, the current name is prefilled. The hint shows the zone, which is also
            // the name used if the field is left blank.
            setText(old?.name ?: ""); hint = base.zone.ifBlank { L(a, "Nome do local", "Nombre del lugar", "Place name") }
            isSingleLine = true; filters = arrayOf(InputFilter.LengthFilter(30))
        }
        box.addView(input, LinearLayout.LayoutParams(-1, -2))
        // Shared by the chip click handlers and draw(), so the chosen icon is what the save button
        // reads.
        var icon = base.icon
        val icons = LinearLayout(a).apply { gravity = Gravity.CENTER; setPadding(0, dp(10f), 0, 0) }
        // redesenha a fileira de icones destacando o escolhido
        fun draw() {
            // Clears and rebuilds every chip on each pick, so only the current icon is
            // highlighted.
            icons.removeAllViews()
            for (s in ICONS) {
                val chip = FrameLayout(a).apply { background = HypePhone.rbg(if (s == icon) BLUE else 0x33FFFFFF, 999f) }
                chip.addView(HypePhoneIcons.Icon(a, s, -1), FrameLayout.LayoutParams(dp(15f), dp(15f), Gravity.CENTER))
                chip.setOnClickListener { icon = s; draw() }
                icons.addView(chip, LinearLayout.LayoutParams(dp(28f), dp(28f)).apply { setMargins(dp(2f), 0, dp(2f), 0) })
            }
        }
        draw()
        box.addView(icons)
        HypeSheet.Builder(a)
            .setTitle(if (old == null) L(a, "Salvar local", "Guardar lugar", "Save place") else L(a, "Editar local", "Editar lugar", "Edit place"))
            .setView(box)
            .setNegativeButton(L(a, "Cancelar", "Cancelar", "Cancel"), null)
            .setPositiveButton(L(a, "Salvar", "Guardar", "Save")) { _, _ ->
                val name = input.text.toString().trim().ifBlank { base.zone.ifBlank { L(a, "Local", "Lugar", "Place") } }.take(30)
                val list = places(a)
                // An edit keeps the old timestamp so the place keeps its identity and position in
                // the list; a new place gets the current time.
                val made = Place(name, icon, base.x, base.y, base.z, base.zone, old?.ts ?: System.currentTimeMillis())
                val idx = if (old == null) -1
                    else list.indexOfFirst { it.ts == old.ts && it.name == old.name }
                // If the edited place is no longer stored, for example it was deleted meanwhile,
                // the result is added at the front as a new place.
                if (idx >= 0) list[idx] = made else list.add(0, made)
                save(a, list)
                refresh()
            }.show()
    }

    private fun share(a: Activity, pl: Place) {
        // candidatos: conversas diretas + contatos salvos
        val named = LinkedHashMap<String, String>()
        // Direct chats with a valid phone come first. The LinkedHashMap keeps that order, and
        // contacts are appended after them.
        for (c in HypePhone.chatList().filter { !it.isGroup && HypePhone.validPhone(it.phone) }) named[c.phone] = c.name
        // Contacts are sorted by lowercase name and only added when their phone is not already
        // there, so a chat's name wins over the contact's.
        for ((phone, name) in HypePhone.contacts.entries.sortedBy { it.value.lowercase(Locale.ROOT) }) {
            if (!named.containsKey(phone)) named[phone] = name
        }
        if (named.isEmpty()) {
            HypePhone.appToast(L(a, "Nenhum contato para compartilhar", "Ningún contacto para compartir", "No contacts to share with")); return
        }
        val phones = named.keys.toList()
        HypeSheet.Builder(a).setTitle(L(a, "Compartilhar com", "Compartir con", "Share with"))
            .setItems(phones.map { named[it].orEmpty().ifBlank { HypePhone.fmtPhone(it) } }.toTypedArray()) { _, which ->
                if (HypePhoneSettings.blockedByAirplane()) return@setItems
                // Phones and labels were built from the same key order, so the chosen index picks
                // the matching phone. In airplane mode a choice does nothing.
                val phone = phones[which]
                // The draft is stored before the chat is opened so that the chat shows the shared
                // text.
                HypePhone.setDraftFor(phone, shareText(pl))
                HypePhone.launchApp("WhatsApp"); HypePhone.chatWith(phone)
            }.setNegativeButton(L(a, "Cancelar", "Cancelar", "Cancel"), null).show()
    }
}
