package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.View
import com.zalvator.launcher.util.HypeStoragePaths
import java.io.File
import java.text.Normalizer
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object HypeTuningOverlay {
    private var activity: Activity? = null
    private var engineMenuStamp = 0L
    private var engineMenu: List<EngineOption> = emptyList()
    private val BASE_CATS: List<Cat>
    private val SLOTS: List<Triple<String, String, Int>>
    private val flagAssets = HashMap<Int, String>()

    private enum class Kind { COLOR, NEON, GRADIENT, LIST, SLIDER, PLATE, PART, INFO }
    private class EngineOption(
        val profile: Int,
        val bank: String,
        val group: String,
        val name: String
    )

    private fun engineOptions(): List<EngineOption> {
        val context = activity ?: return engineMenu
        val directory = File(HypeStoragePaths.rootWithSlash(context), "soundize")
        val source = File(directory, "tuning-menu.txt")
        val stamp = if (source.isFile) {
            source.lastModified() * 31 + source.length()
        } else {
            -1L
        }
        if (stamp == engineMenuStamp) return engineMenu
        engineMenuStamp = stamp
        engineMenu = if (stamp < 0) {
            emptyList()
        } else {
            runCatching {
                source.readLines().mapNotNull { line ->
                    val parts = line.trim().split(*charArrayOf())
                    val profile = parts.getOrNull(0)?.trim()?.toIntOrNull()
                    if (line.isBlank() || line.startsWith("#") || parts.size < 5 ||
                        profile == null || profile !in 22..255 || parts[2].isBlank()
                    ) {
                        null
                    } else {
                        EngineOption(profile, parts[2].trim(), parts[3].trim(), parts[4].trim())
                    }
                }.distinctBy { it.profile }
            }.getOrDefault(emptyList())
        }
        return engineMenu
    }

    private fun engineOption(profile: Int): EngineOption? =
        if (profile < 22) null else engineOptions().firstOrNull { it.profile == profile }

    private fun engineCat(base: Cat): Cat {
        val defs = engineOptions()
        if (defs.isEmpty()) return base
        val internal = base.items.size
        val highest = maxOf(internal, defs.maxOf { it.profile } + 1)
        val items = (0 until highest).map { value ->
            base.items.getOrNull(value) ?: engineOption(value)?.name.orEmpty()
        }
        val prices = (0 until highest).map { value -> base.prices?.getOrNull(value) ?: 25_000 }
        return Cat(base.key, base.title, base.group, base.icon, base.kind, base.price, items, prices)
    }

    private fun engineOrder(cat: Cat): List<Int> =
        (0 until minOf(22, cat.items.size)).toList() +
            engineOptions().map { it.profile }.filter { it < cat.items.size && cat.items[it].isNotEmpty() }

    private fun groupThumb(group: String): View = text(group, 11, true, Color.WHITE).apply {
        gravity = Gravity.CENTER
        maxLines = 2
    }
    private var perf = JSONObject()
    /**
     * Gera as categorias de bandeiras a partir do catálogo de vinis. Lista os
     * modelos com IDs 45-302, agrupados pela letra inicial do nome e sem
     * mostrar o ID cru.
     */
    private fun flagCats(): List<Cat> {
        flagAssets.clear()
        val byLetter = sortedMapOf<String, MutableList<Pair<Int, String>>>()
        val lines = runCatching {
            activity!!.assets.open("hud/vinyls/flags.tsv").bufferedReader().use { it.readLines() }
        }.getOrDefault(emptyList())
        for (line in lines) {
            val fields = line.split(*charArrayOf(), limit = 3)
            if (fields.size != 3) continue
            val id = fields[0].toIntOrNull() ?: continue
            if (id !in 45 until 303) continue
            flagAssets[id] = fields[2]
            val initial = Regex("").replace(Normalizer.normalize(fields[1], Normalizer.Form.NFD), "")
                .uppercase(Locale.ROOT)
                .firstOrNull()?.toString() ?: "#"
            byLetter.getOrPut(initial) { ArrayList() }.add(id to fields[1])
        }
        return byLetter.map { (letter, flags) ->
            val sorted = flags.sortedBy { it.second }
            Cat("flag_$letter", "Bandeiras $letter", 0, "grid", Kind.LIST, 30000,
                sorted.map { it.second }, vinylFlags = sorted.map { it.first })
        }
    }

    private fun buildCats(): List<Cat> {
        val vehicle = runCatching { JSONObject(BigMapBridge.nativeVehicleParts()) }.getOrNull()
        val mine = mutableListOf<Cat>().apply {
            vehicle
                ?.takeIf { it.optBoolean("inVehicle") }
                ?.let { parts ->
                    val bySlot = HashMap<Int, ArrayList<Pair<Int, String>>>()
                    val list = parts.optJSONArray("parts") ?: JSONArray()
                    val defaults = parts.optJSONArray("defaults")
                    for (i in 0 until list.length()) {
                        val o = list.optJSONObject(i) ?: continue
                        val s = o.optInt("slot", -1)
                        if (s in SLOTS.indices) {
                            bySlot.getOrPut(s) { ArrayList() }
                                .add(o.optInt("") to o.optString("name"))
                        }
                    }
                    for (s in SLOTS.indices) {
                        val ids = bySlot[s]?.sortedBy { it.first } ?: emptyList()
                        val defaultId = defaults?.optInt(s) ?: 0
                        if (ids.isEmpty() && defaultId == 0) {
                            if (s == 6 && parts.optInt("model") == 14905) {
                                add(Cat("part6_info", SLOTS[s].first, 5, SLOTS[s].second,
                                    Kind.INFO, 0))
                            }
                            continue
                        }
                        val vehicleName = parts.optString("name")
                        val labels = mutableListOf<String>().apply {
                            add(if (defaultId > 0) "Padrão de fábrica" else "")
                            if (defaultId > 0) add("Remover peça")
                            ids.forEachIndexed { index, value ->
                                add(partLabel(value.second, value.first, index, vehicleName))
                            }
                        }
                        val values = listOf(0) + (if (defaultId > 0) listOf(-1) else emptyList()) +
                            ids.map { it.first }
                        val title = if (parts.optInt("model") == 15113 && s == 7)
                            "Escapamento" else SLOTS[s].first
                        add(Cat("part$s", title, 5, SLOTS[s].second, Kind.PART,
                            SLOTS[s].third, labels, slot = s, values = values))
                    }
                    if (isEmpty()) add(Cat("body_info", "Carroceria", 5, "", Kind.INFO, 0))
                }
                ?: add(Cat("body_info", "Carroceria", 5, "", Kind.INFO, 0))
        }
        val cats = ArrayList<Cat>()
        for (cat in BASE_CATS) {
            if (cat.key == "enginesound" && !perf.optBoolean("audioSupported")) continue
            if (cat.key == "enginesound") {
                cats.add(engineCat(cat))
                continue
            }
            if (cat.key in setOf("stage", "launch", "brakes", "weight", "tyres",
                    "damping", "gearing") &&
                !perf.optBoolean("supported") ||
                cat.group == 2 && vehicle != null && !vehicle.optBoolean("wheels", true)
            ) {
                continue
            }
            // As peças do veículo entram antes da primeira categoria do grupo 6.
            if (cat.group == 6 && cats.none { it.group == 5 }) cats.addAll(mine)
            cats.add(cat)
            if (cat.key == "vinylcustom") cats.addAll(flagCats())
        }
        return cats
    }

}
