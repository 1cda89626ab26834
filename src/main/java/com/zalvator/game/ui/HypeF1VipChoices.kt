/*
 * Builds the VIP plan screens for choosing included vehicles, accessories and skins, and moves
 * those picks from a local draft to the server. A plan kind is an index into keys, and limit gives
 * how many of each asset type (0 vehicle, 1 accessory, 2 skin) a kind allows. Before a purchase,
 * renderDraft fills draft for one kind and ready checks it. arm copies the draft into armed,
 * purchaseResult moves armed into queue on success, and deliver sends queued picks one at a time
 * as message 75. renderActive draws a card for each entry in vip220.vipChoices.active, openPicker
 * shows the selection dialog for both flows, and all of this state lives in the object across
 * re-renders.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object HypeF1VipChoices {
    /**
     * Maps a plan key to the title shown after "Vip " on cards and dialog subtitles; a key missing
     * here gets an empty title.
     */
    val titles = mapOf(
        "xp" to "MyXP",
        "money" to "Rich",
        "houses_and_server_cars" to "Collect",
        "vehicles" to "Personalization",
        "accessories" to "Supreme",
        "organization_farm" to "PlayerORG"
    )
    /**
     * Position in this list is the plan kind used everywhere else: kind 0 is "xp" and kind 5 is
     * "organization_farm". keys.getOrNull(kind) turns a server kind back into a key, and unknown
     * kinds are skipped.
     */
    private val keys = listOf("xp", "money", "houses_and_server_cars", "vehicles", "accessories", "organization_farm")
    /**
     * Fixed display names by vehicle model ID; vehicleName checks this map before the
     * vehicle_names.json asset.
     */
    private val vehicleNames = mapOf(
        14984 to "Cadillac CT5-V", 15733 to "Honda NSX 1990", 14129 to "Porsche Panamera",
        15457 to "Lotus Emira", 15631 to "Audi RS7", 15905 to "Mercedes-AMG E63 Wagon",
        14246 to "Cadillac Escalade 2023", 15197 to "BMW X5 G05", 15752 to "Mercedes-AMG S63",
        14200 to "Mercedes-AMG E63", 1196 to "Dodge Challenger", 14222 to "Audi TT RS",
        15747 to "BMW X6", 14207 to "Toyota GR Supra A90", 14313 to "Bentley Flying Spur",
        1197 to "Acura NSX", 14146 to "Ford Mustang Shelby GT500",
        15907 to "Lamborghini Gallardo", 15258 to "Ferrari Roma", 16895 to "Bentley Bentayga Mansory",
        15619 to "Porsche 911 Turbo S", 15099 to "Lamborghini Countach",
        14857 to "Bugatti Bolide", 3201 to "Bugatti Divo", 14947 to "Koenigsegg One:1",
        15101 to "Koenigsegg Gemera", 14291 to "Lamborghini Centenario", 15277 to "Pagani Zonda",
        14768 to "Aston Martin Valkyrie", 16952 to "Porsche Carrera GT",
        14935 to "Koenigsegg Jesko", 14156 to "Aston Martin One-77"
    )
    /**
     * Skin model ID to display name; IDs not listed here show as "#" plus the ID in strips and in
     * the picker.
     */
    private val pedNames = mapOf(
        3163 to "Batman", 15794 to "Homem-Aranha", 15513 to "Homem de Ferro",
        15246 to "Capitão América", 15887 to "Venom", 15305 to "Deadpool",
        15526 to "Coringa", 15458 to "Arlequina", 15389 to "Geralt",
        15540 to "Kratos", 15835 to "Darth Vader", 15675 to "Optimus Prime",
        15382 to "Gandalf", 15533 to "Obi-Wan Kenobi", 15260 to "Ciri",
        15285 to "David (Cyberpunk)", 15286 to "Lucy (Cyberpunk)",
        15522 to "Jinx", 15633 to "Scorpion", 15912 to "Wolverine"
    )
    /**
     * One tile in the picker dialog: the model ID, the shown name and the asset path of its image.
     */
    private data class Pick(val id: Int, val name: String, val image: String)
    /**
     * Catalog accessory; nm is the file stem under accessories/render/, and cat is copied straight
     * from the catalog entry.
     */
    private data class Acc(val id: Int, val name: String, val cat: String, val nm: String)
    /**
     * Filled by loadAccs and then shared by active strips, draft strips and the picker for name
     * and image lookups.
     */
    private val accs = mutableListOf<Acc>()
    // Display names that take precedence over the catalog's own "name" field.
    private val accNames = mapOf(
        4544 to "Cabeça do Homer", 4788 to "Capacete Homem de Ferro",
        4801 to "Capacete RoboCop", 4799 to "Cabeça Lego", 3889 to "Elmo Alado",
        12767 to "Moicano", 11916 to "Coroa de Caveira", 12195 to "Coroa de Balas",
        4802 to "Máscara Homem-Aranha", 4804 to "Máscara La Casa de Papel",
        6571 to "Escafandro", 12561 to "Tie Fighter", 5389 to "Among Us Marrom",
        5693 to "Among Us Laranja", 4765 to "Asas de Morcego",
        4767 to "Asas de Morcego Roxas", 4772 to "Asas Douradas",
        4778 to "Asas de Cristal", 12511 to "Asas de Fogo",
        3784 to "Bicicleta nas Costas", 7401 to "Leque", 12144 to "Bloco da Sorte"
    )
    private var accPage = 0
    private var accCat = ""
    private const val ACC = 1
    /**
     * Kinds whose active-plan card is folded down to its header. The set is kept across renders
     * because the screen is rebuilt each time.
     */
    private val collapsed = HashSet<Int>()

    /**
     * Parses accessories/store_catalog.json on first use, and the early return limits it to one
     * load once anything has been added. runCatching swallows any read or parse error and leaves
     * accs as it was, so an empty result is tried again on the next call.
     */
    private fun loadAccs() {
        if (accs.isNotEmpty()) return
        runCatching {
            val json = activity.assets.open("accessories/store_catalog.json")
                .use { String(it.readBytes(), Charsets.UTF_8) }
            // A missing items array counts as length 0, so the loop does not run and arr!! is
            // never reached; non-object slots are skipped.
            val arr = JSONObject(json).optJSONArray("items")
            for (i in 0 until (arr?.length() ?: 0)) {
                val o = arr!!.optJSONObject(i) ?: continue
                // accNames overrides the catalog name by ID; any other ID keeps the catalog's own
                // name.
                accs.add(Acc(o.optInt("id"), accNames[o.optInt("id")] ?: o.optString("name"),
                    o.optString("cat"), o.optString("nm")))
            }
        }
    }
    // Allotment per asset (vehicle, accessory, skin), indexed by plan kind.
    private val limits = arrayOf(
        intArrayOf(0, 1, 3, 1, 3, 0),
        intArrayOf(1, 1, 1, 5, 3, 0),
        intArrayOf(0, 0, 0, 1, 2, 0)
    )
    /**
     * A getter, so each use resolves HypeF1Frame, which supplies the text, button, image,
     * background and px helpers used below.
     */
    private val ui get() = HypeF1Frame
    /**
     * Throws when HypeServices.activity is null, so every path here that builds views needs a live
     * activity.
     */
    private val activity: Activity get() = HypeServices.activity!!

    /**
     * Builds a plan's benefit lines in display order: shared base lines, the plan's own list, the
     * shared perks, then shop extras. For "xp" that is 2 + 8 + 2 + 0 = 12 lines. An unknown key
     * returns an empty list.
     */
    fun benefits(key: String): List<String> {
        // organization_farm and unknown keys get neither the shared base lines nor the shared
        // perks.
        val listed = key in keys && key != "organization_farm"
        val base = if (listed) listOf(
            "Até 4 veículos da garagem na rua ao mesmo tempo",
            "Até 4 veículos comprados na concessionária"
        ) else emptyList()
        val perks = if (listed) listOf(
            "iFood VIP: chegada em 30–60 segundos após sair da fila",
            "Até 2 drones extras por cidade quando houver não VIPs à frente"
        ) else emptyList()
        val plan = when (key) {
            "accessories" -> listOf(
                "30% menos tempo para aceitar a morte e na maca do hospital",
                "+35 kg na mochila", "+24 slots no inventário", "Cargo Vip Supreme no Discord",
                "20% a menos de fome e sede", "3 acessórios por 30 dias",
                "3 veículos por 30 dias (lista com 15 veículos)",
                "2 skins de personagem (lista anterior + 10)", "10% de desconto em tunagens",
                "Spotify Premium no celular"
            )
            "organization_farm" -> listOf(
                "+24 slots no inventário",
                "30% menos tempo para aceitar a morte e no tratamento na maca do hospital",
                "Advogado Premium: 20% a menos na pena da prisão policial",
                "Mochila com a bandeira da família (visual, para famílias elegíveis)",
                "30% de comissão na máquina da boate (sem Player ORG: 20%)",
                "Produção da org: até o dobro de lotes e 20% menos tempo de fabricação",
                "Acesso às receitas VIP da bancada, como Five-seveN, G36C, AUG e Carbine Mk II",
                "Fabricação dos kits de blindagem III a V na bancada da família. Instalação feita por um mecânico",
                "Até 10 plantas de maconha ativas, onde o plantio é permitido (sem VIP: 3)"
            )
            "houses_and_server_cars" -> listOf(
                "30% menos tempo para aceitar a morte e na maca do hospital",
                "+25 kg na mochila", "Cargo Vip Collect no Discord", "10% a menos de fome e sede",
                "3 veículos por 30 dias (lista com 12 veículos)", "1 acessório por 30 dias"
            )
            "xp" -> listOf(
                "30% menos tempo para aceitar a morte e na maca do hospital",
                "+25 kg na mochila", "Cargo Vip MyXP no Discord", "10% a menos de fome e sede",
                "30% a mais de XP nos empregos", "30% a mais de XP na conta",
                "30% a mais de XP para a família", "1 acessório por 30 dias"
            )
            "money" -> listOf(
                "30% menos tempo para aceitar a morte e na maca do hospital",
                "+25 kg na mochila", "Cargo Vip Rich no Discord", "10% a menos de fome e sede",
                "30% a mais de dinheiro nos empregos",
                "5% de desconto nos veículos da concessionária", "1 acessório por 30 dias",
                "1 veículo por 30 dias (lista com 12 veículos)"
            )
            "vehicles" -> listOf(
                "30% menos tempo para aceitar a morte e na maca do hospital",
                "+25 kg na mochila", "Cargo Vip Personalization no Discord", "10% a menos de fome e sede",
                "5 acessórios por 30 dias", "1 veículo por 30 dias (lista com 12 veículos)",
                "1 skin de personagem (lista com 10)"
            )
            else -> emptyList()
        }
        // Only three plans add shop lines; the other keys contribute nothing here.
        val shops = when (key) {
            "vehicles" -> listOf(
                "Maquiagem exclusiva na barbearia",
                "Acessórios da loja de roupas: máscaras, chapéus, óculos, coletes, mochilas, brincos, relógios e correntes"
            )
            "houses_and_server_cars" -> listOf(
                "Tunagem exclusiva: sons de motor, vinis e degradês",
                "Acesso às melhores opções de desempenho",
                "Acessórios da loja de roupas: máscaras, chapéus, óculos, coletes, mochilas, brincos, relógios e correntes"
            )
            "accessories" -> listOf(
                "Tunagem exclusiva: sons de motor, vinis e degradês",
                "Acesso às melhores opções de desempenho", "Maquiagem exclusiva na barbearia",
                "Acessórios da loja de roupas: máscaras, chapéus, óculos, coletes, mochilas, brincos, relógios e correntes"
            )
            else -> emptyList()
        }
        // renderActive shows this list as one bulleted block and uses its size for the section
        // count, so this order is the order users see.
        return base + plan + perks + shops
    }

    /**
     * The kind that owns the draft, or -1 when no plan owns it. Each draft entry is [asset,
     * model].
     */
    private var draftKind = -1
    private val draft = arrayListOf<IntArray>()
    /**
     * Picks frozen for a purchase that is in progress, stored as [kind, asset, model].
     */
    private val armed = arrayListOf<IntArray>()
    /**
     * Committed picks waiting for deliver, oldest first, in the same layout as armed.
     */
    private val queue = arrayListOf<IntArray>()
    /**
     * Resets both the picks and their owner, so ready returns false for every kind that needs
     * items.
     */
    fun clearDraft() { draft.clear(); draftKind = -1 }
    /**
     * True when any active entry has this kind. The -1 default stops an entry without a kind from
     * matching kind 0.
     */
    private fun isActive(data: JSONObject, kind: Int): Boolean =
        choices(data)?.optJSONArray("active")?.let { a ->
            (0 until a.length()).any { a.optJSONObject(it)?.optInt("kind", -1) == kind }
        } ?: false
    // Every purchasable type needs its picks before buying — except when the
    // plan is already active, because purchase adds days and keeps the items
    // already chosen.
    fun ready(data: JSONObject, kind: Int): Boolean {
        if (isActive(data, kind)) return true
        // Checks each asset type against its allotment, and a type with limit 0 needs nothing.
        // Kind 1 needs one vehicle and one accessory, so a kind-1 draft holding one of each
        // passes. A draft owned by another kind counts as zero picks.
        for (asset in 0..2) {
            val need = limit(kind, asset)
            if (need <= 0) continue
            val have = if (draftKind == kind) draft.count { it[0] == asset } else 0
            if (have < need) return false
        }
        return true
    }
    /**
     * Snapshots the draft for the purchase about to start. armed is cleared first so picks from an
     * earlier attempt never leak in. It stays empty when the draft belongs to another plan or the
     * plan is already active, because renewing keeps the existing items.
     */
    fun arm(data: JSONObject, kind: Int) {
        armed.clear()
        if (draftKind != kind || isActive(data, kind)) return
        for (pick in draft) armed.add(intArrayOf(kind, pick[0], pick[1]))
    }
    fun disarm() { armed.clear() }
    /**
     * Takes the purchase outcome. On commit, the armed picks of that kind join the delivery queue
     * and the draft is discarded. armed is cleared either way, so a failed purchase leaves the
     * draft in place for a retry.
     */
    fun purchaseResult(kind: Int, committed: Boolean) {
        if (committed) {
            queue.addAll(armed.filter { it[0] == kind })
            clearDraft()
        }
        armed.clear()
    }

    // Sends the next queued pick whose plan still has a free slot; one per call.
    fun deliver(data: JSONObject) {
        // Nothing is sent while the server is busy with another request; a later call picks the
        // queue up again.
        if (queue.isEmpty() || HypeServices.waiting) return
        val active = choices(data)?.optJSONArray("active") ?: return
        while (queue.isNotEmpty()) {
            val next = queue.first()
            val entry = (0 until active.length()).mapNotNull { active.optJSONObject(it) }
                .firstOrNull { it.optInt("kind") == next[0] } ?: return
            // Slot counters are read by asset type: 0 reads vehicles, 1 reads accessories, and any
            // other value reads skins.
            val used = entry.optInt(when (next[1]) { 0 -> "veh"; 1 -> "acc"; else -> "ped" })
            val max = entry.optInt(when (next[1]) { 0 -> "vehMax"; 1 -> "accMax"; else -> "pedMax" })
            // The pick is removed before sending. A pick whose slots are already full is dropped,
            // and the loop moves on to the next one.
            queue.removeAt(0)
            if (used < max) {
                val prefix = when (next[1]) { 0 -> "veh:"; 2 -> "ped:"; else -> "acc:" }
                // The token is captured now and compared on the main thread, so a send posted
                // before the session changed is not delivered under the new one.
                val token = HypeServices.token
                Handler(Looper.getMainLooper()).post {
                    if (token == HypeServices.token && !HypeServices.waiting) {
                        HypeServices.send(75, next[0], prefix + next[2])
                    } else {
                        // Put back at the head so it is retried first on the next deliver.
                        queue.add(0, next)
                    }
                }
                // Stops after one send so each request reaches the server before the next pick
                // goes out.
                return
            }
        }
    }

    /**
     * All choice data sits under vip220.vipChoices. The result is null when either level is
     * missing, and callers then return early.
     */
    private fun choices(data: JSONObject) = data.optJSONObject("vip220")?.optJSONObject("vipChoices")
    /**
     * Rounds seconds up to whole days: 1 s and 86400 s both give "1 dia(s)", 86401 s gives 2, and
     * zero or negative values give 0.
     */
    private fun dayText(seconds: Long): String =
        "${(seconds + 86399).div(86400).coerceAtLeast(0)} dia(s)"
    /**
     * Remaining-time badge whose tint steps with urgency: under 1 day, under 3 days, under 7 days,
     * then neutral. 36 hours is 1.5 days, so it takes the second tint.
     */
    private fun pill(seconds: Long): TextView {
        val days = seconds / 86400f
        val bg: Int
        val fg: Int
        when {
            days < 1f -> { bg = 0x26EF4444; fg = 0xFFEF4444.toInt() }
            days < 3f -> { bg = 0x26F59E0B; fg = 0xFFF59E0B.toInt() }
            days < 7f -> { bg = 0x26EAB308; fg = 0xFFEAB308.toInt() }
            else -> { bg = 0xFF151515.toInt(); fg = 0xFFFFFFFF.toInt() }
        }
        return ui.text("◷ ${dayText(seconds)}", 12.5f, fg, true).apply {
            background = ui.background(bg, 20, 0)
            setPadding(ui.px(10), ui.px(4), ui.px(10), ui.px(4))
        }
    }
    /**
     * Asset image cropped to fill its box and clipped to the rounded outline of its background.
     */
    private fun cover(path: String) = ui.assetImage(path).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP
        background = ui.background(0xFF151515.toInt(), 12, 0xFF262626.toInt())
        clipToOutline = true
    }
    /**
     * Header row whose title takes the free width, with an optional right-aligned label, set
     * ui.px(16) below the previous view.
     */
    private fun section(parent: LinearLayout, title: String, right: String = "", rightColor: Int = Color.GRAY) {
        parent.addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(ui.text(title, 15f, bold = true), LinearLayout.LayoutParams(0, ui.px(36), 1f))
            if (right.isNotEmpty()) addView(ui.text(right, 12.5f, rightColor, true))
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.px(16) })
    }

    /**
     * Appends one card per active plan to column. Each card has a header with a cover, remaining
     * time, date range, and renew and fold buttons. Unless the card is folded, benefits follow,
     * then strips of chosen assets whose free slots open the picker. Nothing is added when there
     * is no choice data or no active plan.
     */
    fun renderActive(column: LinearLayout, data: JSONObject) {
        val vip = choices(data) ?: return
        val active = vip.optJSONArray("active") ?: return
        if (active.length() == 0) return
        val vip220 = data.optJSONObject("vip220")
        val grants = vip220?.optJSONArray("grants")
        // Uses vip220.serverTime first, then the top-level serverTime, then the device clock. All
        // are epoch seconds, and a zero or negative value moves on to the next source.
        val serverNow = vip220?.optLong("serverTime")?.takeIf { it > 0 }
            ?: data.optLong("serverTime").takeIf { it > 0 }
            ?: System.currentTimeMillis() / 1000
        val fmt = SimpleDateFormat("dd/MM/yyyy", Locale("pt", "BR"))
        column.addView(ui.text("Seus VIPs", 22f, bold = true),
            LinearLayout.LayoutParams(-1, ui.px(48)))
        // Shown while picks from a purchase are still queued for deliver.
        if (queue.isNotEmpty()) column.addView(
            ui.text("Entregando os itens escolhidos na compra…", 13f, Color.GRAY),
            LinearLayout.LayoutParams(-1, ui.px(30))
        )
        // The skin currently worn; each skin tile is compared against it to choose its button.
        val pedInUse = vip.optInt("pedInUse")
        for (index in 0 until active.length()) {
            val item = active.optJSONObject(index) ?: continue
            val kind = item.optInt("kind")
            val planKey = keys.getOrNull(kind) ?: continue
            // A grant qualifies only when it matches this kind and the accountUUID in data, passes
            // HypeVipPurchaseState.uuid on its grantUUID, is flagged active, and expires after
            // serverNow.
            val candidates = (0 until (grants?.length() ?: 0)).mapNotNull { grants?.optJSONObject(it) }
                .filter {
                    it.optInt("kind") == kind &&
                        it.optString("accountUUID") == data.optString("accountUUID") &&
                        HypeVipPurchaseState.uuid(it.optString("grantUUID")) &&
                        it.optBoolean("active") &&
                        it.optLong("expiresAt") > serverNow
                }
            // The latest expiry wins. With serverNow 2000 and grants ending at 1000 and 5000, only
            // the second remains, so remaining is 3000 s, shown as "1 dia(s)". Without a grant,
            // start and end stay 0, and the pill, dates and renew button are left out.
            val grant = candidates.maxByOrNull { it.optLong("expiresAt") }
            val start = grant?.optLong("startsAt") ?: 0
            val end = grant?.optLong("expiresAt") ?: 0
            val remaining = (end - serverNow).coerceAtLeast(0)
            val card = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                background = ui.background(0xFF0D0D0D.toInt(), 16, 0xFF1A1A1A.toInt())
                setPadding(ui.px(20), ui.px(18), ui.px(20), ui.px(18))
            }
            card.addView(LinearLayout(activity).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(cover("hype_f1/vip220/plan_$planKey.webp"),
                    LinearLayout.LayoutParams(ui.px(80), ui.px(80)).apply { rightMargin = ui.px(16) })
                addView(LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(ui.text("Vip ${titles[planKey] ?: ""}", 20f, bold = true))
                    addView(LinearLayout(activity).apply {
                        gravity = Gravity.CENTER_VERTICAL
                        if (end > 0) addView(pill(remaining), LinearLayout.LayoutParams(-2, -2).apply { rightMargin = ui.px(10) })
                        // Timestamps are in seconds and are multiplied by 1000 for Date.
                        if (start > 0 && end > 0) addView(ui.text(
                            "${fmt.format(Date(start * 1000))} — ${fmt.format(Date(end * 1000))}",
                            12.5f, 0xFF555555.toInt())
                        )
                    }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.px(8) })
                }, LinearLayout.LayoutParams(0, -2, 1f))
                addView(LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.END
                    addView(ui.text("● ATIVO", 12.5f, GREEN, true).apply {
                        background = ui.background(0x1A10B981, 20, 0x3310B981); setPadding(ui.px(12), ui.px(5), ui.px(12), ui.px(5))
                    })
                    // Renewing needs the grant's UUID, so the button appears only when a
                    // qualifying grant was found.
                    if (grant != null) addView(ui.button("Renovar VIP") {
                        HypeF1VipPlans.renewFromBenefits(data, planKey, grant.optString("grantUUID"))
                    }.apply { setTextColor(Color.WHITE); background = ui.background(red, 8, 0) },
                        LinearLayout.LayoutParams(ui.px(130), ui.px(36)).apply { topMargin = ui.px(8) })
                    // Read while the card is built. The button's label and action are correct only
                    // because the screen is rebuilt after each toggle.
                    val isCollapsed = kind in collapsed
                    addView(ui.button(if (isCollapsed) "Expandir ˅" else "Recolher ˄") {
                        // Flips this kind in collapsed, then calls HypeF1.render() so the card is
                        // built again in its new state.
                        if (isCollapsed) collapsed.remove(kind) else collapsed.add(kind); HypeF1.render()
                    }.apply { background = ui.background(0xFF151515.toInt(), 8, 0xFF262626.toInt()) },
                        LinearLayout.LayoutParams(ui.px(130), ui.px(36)).apply { topMargin = ui.px(8)
                    })
                })
            })
            if (kind !in collapsed) {
                card.addView(View(activity).apply { setBackgroundColor(0xFF1A1A1A.toInt()) },
                    LinearLayout.LayoutParams(-1, ui.px(1)).apply { topMargin = ui.px(16) })
                val allBenefits = benefits(planKey)
                // The count in the title and the right-hand label both use the list size, for
                // example 12 for "xp".
                section(card, "Benefícios inclusos (${allBenefits.size})", "${allBenefits.size} ativos", GREEN)
                card.addView(ui.text(allBenefits.joinToString("\n") { "• $it" }, 14f, Color.WHITE).apply {
                    background = ui.background(0xFF101110.toInt(), 12, 0xFF252825.toInt())
                    setPadding(ui.px(18), ui.px(16), ui.px(18), ui.px(16))
                    setLineSpacing(ui.px(6).toFloat(), 1f)
                }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = ui.px(10) })
                val chosenJson = item.optJSONArray("chosen")
                val v = item.optInt("veh")
                val vMax = item.optInt("vehMax")
                // Model IDs already chosen for asset type a, read from chosen entries shaped {a,
                // m}. A missing array gives an empty list.
                fun picked(a: Int): List<Int> = (0 until (chosenJson?.length() ?: 0))
                    .mapNotNull { chosenJson?.optJSONObject(it) }
                    .filter { it.optInt("a") == a }.map { it.optInt("m") }

                // Draws one asset row: a tile for each chosen model, then a "+" tile for each free
                // slot. A plan whose max for this asset is 0 gets no section at all. content lets
                // the caller add controls under each chosen tile.
                fun strip(
                    title: String,
                    a: Int,
                    used: Int,
                    max: Int,
                    add: String,
                    path: (Int) -> String,
                    name: (Int) -> String,
                    content: ((Int, LinearLayout) -> Unit)? = null
                ) {
                    if (max <= 0) return
                    section(card, "$title ($used/$max)")
                    val scroll = HorizontalScrollView(activity).apply { isHorizontalScrollBarEnabled = false }
                    val row = LinearLayout(activity)
                    scroll.addView(row)
                    for (model in picked(a)) {
                        row.addView(LinearLayout(activity).apply {
                            orientation = LinearLayout.VERTICAL
                            background = ui.background(0xFF0A0A0A.toInt(), 12, 0xFF1A1A1A.toInt())
                            setPadding(ui.px(10), ui.px(10), ui.px(10), ui.px(10))
                            addView(ui.assetImage(path(model)).apply {
                                background = ui.background(0xFF111111.toInt(), 8, 0)
                            }, LinearLayout.LayoutParams(-1, ui.px(112)))
                            addView(ui.text(name(model), 14f, bold = true).apply {
                                maxLines = 1; ellipsize = TextUtils.TruncateAt.END
                            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.px(8) })
                            if (end > 0) addView(ui.text("◷ ${dayText(remaining)}", 12f, Color.GRAY),
                                LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.px(4) })
                            content?.invoke(model, this)
                        }, LinearLayout.LayoutParams(ui.px(200), -2).apply { rightMargin = ui.px(12) })
                    }
                    // Free slots are max minus used, clamped at 0, so 1 used of 3 gives two "+"
                    // tiles.
                    for (slot in 0 until (max - used).coerceAtLeast(0)) {
                        row.addView(LinearLayout(activity).apply {
                            orientation = LinearLayout.VERTICAL
                            gravity = Gravity.CENTER
                            background = ui.background(0xFF0A0A0A.toInt(), 12, 0xFF3A1414.toInt())
                            isClickable = true
                            // Passes no local callback, so the pick confirmed in the dialog goes
                            // straight to the server for this active plan.
                            setOnClickListener { if (!HypeServices.waiting) openPicker(kind, a) }
                            addView(ui.text("+", 34f, red, true).apply { gravity = Gravity.CENTER })
                            addView(ui.text(add, 14f, Color.WHITE, true).apply { gravity = Gravity.CENTER })
                        }, LinearLayout.LayoutParams(ui.px(200), ui.px(190)).apply { rightMargin = ui.px(12) })
                    }
                    card.addView(scroll, LinearLayout.LayoutParams(-1, -2))
                }

                strip("Veículos inclusos", 0, v, vMax, "Escolher veículo",
                    path = { model -> "hud/vehicles/$model.webp" }, name = { vehicleName(it) })
                // Accessory names and images come from the catalog, so it is loaded before the
                // strip resolves them.
                loadAccs()
                // When the catalog has no match, the image path gets an empty file stem and the
                // name becomes "#" plus the ID.
                strip("Acessórios inclusos", 1, item.optInt("acc"), item.optInt("accMax"), "Escolher acessório",
                    path = { model -> "accessories/render/${accs.firstOrNull { it.id == model }?.nm ?: ""}.webp" },
                    name = { model -> accs.firstOrNull { it.id == model }?.name ?: "#$model" })
                val ped = item.optInt("ped")
                val pedMax = item.optInt("pedMax")
                strip("Skins inclusas", 2, ped, pedMax, "Escolher skin",
                    path = { model -> "hud/skins/$model.webp" }, name = { pedNames[it] ?: "#$it" }
                ) { model, tile ->
                    val active = model != pedInUse
                    // Here active means the skin is not the one being worn. Its button sends
                    // "use:" with the model, while the worn skin's button sends "use:0" to return
                    // to the player's own character.
                    tile.addView(
                        ui.button(if (active) "Usar skin" else "Voltar ao meu personagem") {
                            if (!HypeServices.waiting) HypeServices.send(75, kind, "use:" + (if (active) model else 0))
                        }.apply {
                            if (active) { setTextColor(Color.WHITE); background = ui.background(red, 6, 0) }
                        },
                        LinearLayout.LayoutParams(-1, ui.px(38)).apply { topMargin = ui.px(8) }
                    )
                }
            }
            column.addView(card, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = ui.px(14) })
        }
    }

    /**
     * Draft version of an asset strip for a plan that is not yet bought. Chosen tiles get a swap
     * button, and "+" tiles add to draft through the picker's local callback. Nothing is drawn
     * when the kind allows none of this asset.
     */
    private fun renderDraftStrip(
        kind: Int, column: LinearLayout, title: String, a: Int, add: String,
        path: (Int) -> String, name: (Int) -> String
    ) {
        val max = limit(kind, a)
        if (max <= 0) return
        val chosen = draft.filter { it[0] == a }.map { it[1] }
        // The right label changes from a red hint to a green ready mark once every slot is filled,
        // matching the count that ready checks.
        section(column, "$title (${chosen.size}/$max)",
            if (chosen.size < max) "Escolha antes de comprar" else "✓ Pronto",
            if (chosen.size < max) red else GREEN)
        val scroll = HorizontalScrollView(activity).apply { isHorizontalScrollBarEnabled = false }
        val row = LinearLayout(activity)
        scroll.addView(row)
        for (model in chosen) {
            row.addView(LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                background = ui.background(0xFF0A0A0A.toInt(), 12, 0xFF1A1A1A.toInt())
                setPadding(ui.px(10), ui.px(10), ui.px(10), ui.px(10))
                addView(ui.assetImage(path(model)).apply {
                    background = ui.background(0xFF111111.toInt(), 8, 0)
                }, LinearLayout.LayoutParams(-1, ui.px(100)))
                addView(ui.text(name(model), 13.5f, bold = true).apply {
                    maxLines = 1; ellipsize = TextUtils.TruncateAt.END
                }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.px(8) })
                // Removing the pick frees its slot, and the redraw shows a "+" tile in its place.
                addView(ui.button("Trocar") {
                    if (!HypeServices.waiting) {
                        draft.removeAll { it[0] == a && it[1] == model }
                        HypeF1.render()
                    }
                }.apply {
                    background = ui.background(0xFF151515.toInt(), 6, 0xFF262626.toInt())
                }, LinearLayout.LayoutParams(-1, ui.px(36)).apply { topMargin = ui.px(8) })
            }, LinearLayout.LayoutParams(ui.px(180), -2).apply { rightMargin = ui.px(12) })
        }
        // No clamp is needed here: a negative count simply makes the range empty.
        for (slot in 0 until (max - chosen.size)) {
            row.addView(LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                background = ui.background(0xFF0A0A0A.toInt(), 12, 0xFF3A1414.toInt())
                isClickable = true
                setOnClickListener {
                    if (!HypeServices.waiting)
                        // Models already in the draft are excluded from the list, so one item
                        // cannot fill two slots.
                        openPicker(kind, a, chosen.toSet()) { model ->
                            // Re-check the plan before touching the draft.
                            if (draftKind != kind || draft.any { it[0] == a && it[1] == model }) return@openPicker
                            draft.add(intArrayOf(a, model)); HypeF1.render()
                        }
                }
                addView(ui.text("+", 34f, red, true).apply { gravity = Gravity.CENTER })
                addView(ui.text(add, 13.5f, Color.WHITE, true).apply { gravity = Gravity.CENTER })
            }, LinearLayout.LayoutParams(ui.px(180), ui.px(186)).apply { rightMargin = ui.px(12) })
        }
        column.addView(scroll, LinearLayout.LayoutParams(-1, -2))
    }

    /**
     * Entry point for one kind's pre-purchase picks. Kinds out of range or with no allotment, such
     * as organization_farm, draw nothing.
     */
    fun renderDraft(column: LinearLayout, data: JSONObject, kind: Int) {
        if (kind !in keys.indices || (0..2).none { limit(kind, it) > 0 }) return
        // Picks made for another plan are discarded.
        if (draftKind != kind) { draft.clear(); draftKind = kind }
        // An active plan keeps its items, so only the note is shown and no draft strips are drawn;
        // ready and arm treat this case the same way.
        if (isActive(data, kind)) {
            section(column, "Itens do VIP")
            column.addView(ui.text(
                "Você já tem este VIP: a compra soma os dias e mantém os itens que você já escolheu.",
                13f, Color.GRAY), LinearLayout.LayoutParams(-1, -2)
            )
            return
        }
        // Loaded here so the accessory strip can resolve names and images.
        loadAccs()
        renderDraftStrip(kind, column, "Escolha seus veículos", 0, "Escolher veículo",
            { "hud/vehicles/$it.webp" }, { vehicleName(it) })
        renderDraftStrip(kind, column, "Escolha seus acessórios", 1, "Escolher acessório",
            { "accessories/render/${accs.firstOrNull { a -> a.id == it }?.nm ?: ""}.webp" },
            { id -> accs.firstOrNull { a -> a.id == id }?.name ?: "#$id" })
        renderDraftStrip(kind, column, "Escolha suas skins", 2, "Escolher skin",
            { "hud/skins/$it.webp" }, { pedNames[it] ?: "#$it" })
    }

    // Without a local callback the confirmed pick is sent to the server directly.
    private fun openPicker(kind: Int, asset: Int, exclude: Set<Int> = emptySet(), local: ((Int) -> Unit)? = null) {
        // Does nothing unless session data, choice data and a root view all exist.
        val data = HypeServices.data ?: return
        val vip = choices(data) ?: return
        val root = HypeServices.root ?: return
        ui.ensureScale()
        // Accessories come from the catalog, filtered by the IDs the server allows. Vehicles and
        // skins come from the server's per-kind model list.
        val picks: List<Pick> = if (asset == 1) {
            loadAccs()
            val allowedJson = vip.optJSONArray("accessories")
            val allowed = HashSet<Int>()
            for (i in 0 until (allowedJson?.length() ?: 0)) allowed.add(allowedJson!!.optInt(i))
            accs.filter { it.id in allowed && it.id !in exclude }
                .map { Pick(it.id, it.name, "accessories/render/${it.nm}.webp") }
        } else {
            // Only a group whose kind matches is used; if several match, the last one read wins.
            val groups = vip.optJSONArray(if (asset == 0) "vehicles" else "peds")
            var models = emptyList<Int>()
            for (i in 0 until (groups?.length() ?: 0)) {
                val group = groups!!.optJSONObject(i)
                if (group != null && group.optInt("kind") == kind) {
                    val list = group.optJSONArray("models")
                    models = (0 until (list?.length() ?: 0)).map { list!!.optInt(it) }
                }
            }
            // Models already chosen for this asset type in any active plan are hidden, so the same
            // model is not picked twice across plans.
            val taken = HashSet<Int>()
            val activeJson = vip.optJSONArray("active")
            for (i in 0 until (activeJson?.length() ?: 0)) {
                val entry = activeJson!!.optJSONObject(i) ?: continue
                val chosen = entry.optJSONArray("chosen") ?: continue
                for (j in 0 until chosen.length()) {
                    val pick = chosen.optJSONObject(j) ?: continue
                    if (pick.optInt("a") == asset) taken.add(pick.optInt("m"))
                }
            }
            models.filter { it !in taken && it !in exclude }.map {
                if (asset == 0) Pick(it, vehicleName(it), "hud/vehicles/$it.webp")
                else Pick(it, pedNames[it] ?: "#$it", "hud/skins/$it.webp")
            }
        }
        val noun = when (asset) { 0 -> "veículo"; 2 -> "skin"; else -> "acessório" }
        val plural = when (asset) { 0 -> "veículos"; 2 -> "skins"; else -> "acessórios" }
        // Single-choice state shared by the dialog's closures; -1 means nothing is selected.
        var selected = -1
        var query = ""
        HypeF1ShopDialogs.show(root, if (asset == 2) "Selecione uma skin" else "Selecione um $noun",
            "Vip ${keys.getOrNull(kind)?.let { titles[it] } ?: ""}", 1040, 920) { body, footer, dismiss ->
            val counter = ui.text("", 13f, Color.WHITE, true).apply {
                background = ui.background(0xFF151515.toInt(), 8, 0xFF262626.toInt())
                setPadding(ui.px(12), ui.px(7), ui.px(12), ui.px(7))
            }
            body.addView(LinearLayout(activity).apply {
                gravity = Gravity.END
                addView(counter)
            }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = ui.px(10) })
            val search = ui.text("", 15f, Color.GRAY).apply {
                background = ui.background(0xFF0A0A0A.toInt(), 8, red)
                setPadding(ui.px(16), 0, ui.px(16), 0)
                gravity = Gravity.CENTER_VERTICAL
                isClickable = true
            }
            body.addView(search, LinearLayout.LayoutParams(-1, ui.px(48)))
            val found = ui.text("", 12.5f, Color.GRAY)
            body.addView(found, LinearLayout.LayoutParams(-1, ui.px(30)))
            val grid = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
            body.addView(grid, LinearLayout.LayoutParams(-1, -2))
            // Created with an empty action so refresh can style it; its real listener is set
            // below, once the footer is built.
            val confirm = ui.button("✓ Confirmar") {}

            // Rebuilds the counter, search label, result count and grid from selected and query;
            // every tap and every search calls it again.
            fun refresh() {
                counter.text = "Selecionados: ${if (selected >= 0) 1 else 0}/1"
                search.text = if (query.isEmpty()) "Buscar $noun..." else query
                search.setTextColor(if (query.isEmpty()) Color.GRAY else Color.WHITE)
                HypeF1ShopStyle.side(search, "magnifying-glass", Color.GRAY)
                // Case-insensitive substring match on the shown name; an empty query keeps every
                // pick.
                val shown = picks.filter { query.isEmpty() || it.name.contains(query, true) }
                found.text = "${shown.size} $plural encontrados"
                grid.removeAllViews()
                // Four tiles per row, with the last row padded with equal-weight Spaces so its
                // tiles keep the same width. Six results give a row of 4, then a row of 2 plus 2
                // spacers.
                for (chunk in shown.chunked(4)) {
                    val row = LinearLayout(activity)
                    for (pick in chunk) {
                        val on = pick.id == selected
                        row.addView(LinearLayout(activity).apply {
                            orientation = LinearLayout.VERTICAL
                            background = ui.background(0xFF101010.toInt(), 10, if (on) red else 0xFF1F1F1F.toInt())
                            isClickable = true
                            setPadding(ui.px(8), ui.px(8), ui.px(8), ui.px(10))
                            // Tapping the selected tile clears the selection; tapping any other
                            // tile replaces it.
                            setOnClickListener { selected = if (on) -1 else pick.id; refresh() }
                            addView(ui.assetImage(pick.image), LinearLayout.LayoutParams(-1, ui.px(118)))
                            addView(LinearLayout(activity).apply {
                                gravity = Gravity.CENTER_VERTICAL
                                addView(ui.text(if (on) "◉" else "○", 17f, if (on) red else 0xFF777777.toInt(), true),
                                    LinearLayout.LayoutParams(-2, -2).apply { rightMargin = ui.px(8) })
                                addView(ui.text(pick.name, 13.5f, Color.WHITE, true).apply {
                                    maxLines = 1; ellipsize = TextUtils.TruncateAt.END
                                }, LinearLayout.LayoutParams(0, -2, 1f))
                            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.px(8) })
                        }, LinearLayout.LayoutParams(0, -2, 1f).apply { rightMargin = ui.px(10) })
                    }
                    repeat(4 - chunk.size) {
                        row.addView(Space(activity), LinearLayout.LayoutParams(0, 1, 1f).apply { rightMargin = ui.px(10) })
                    }
                    grid.addView(row, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = ui.px(10) })
                }
                // Confirm is dimmed while nothing is selected, and its listener also ignores taps
                // in that state.
                confirm.alpha = if (selected < 0) 0.45f else 1f
                confirm.setTextColor(if (selected >= 0) Color.WHITE else Color.GRAY)
                confirm.background = ui.background(
                    if (selected >= 0) red else 0xFF151515.toInt(), 6,
                    if (selected >= 0) red else 0xFF262626.toInt()
                )
            }

            search.setOnClickListener {
                // The input can return after the dialog has closed, so the result is applied only
                // while the search view is still attached. The query is trimmed before filtering.
                HypeTextInput.open(activity, "Buscar $noun", query, 40, false) { q ->
                    if (search.isAttachedToWindow) {
                        query = q.trim()
                        refresh()
                    }
                }
            }
            footer.gravity = Gravity.CENTER_VERTICAL
            footer.addView(ui.button("Limpar seleção") { selected = -1; refresh() },
                LinearLayout.LayoutParams(ui.px(170), ui.px(46)))
            footer.addView(Space(activity), LinearLayout.LayoutParams(0, 1, 1f))
            footer.addView(ui.button("Cancelar", dismiss),
                LinearLayout.LayoutParams(ui.px(130), ui.px(46)).apply { rightMargin = ui.px(12) })
            confirm.setOnClickListener {
                // Ignored while nothing is selected or while a server request is pending.
                if (selected < 0 || HypeServices.waiting) return@setOnClickListener
                // Draft mode closes the dialog before running the callback, so the callback's
                // redraw happens after the dialog is gone.
                if (local != null) {
                    val model = selected
                    dismiss()
                    local(model)
                    return@setOnClickListener
                }
                // Uses the same prefixes as deliver, so the message carries the plan kind plus a
                // payload such as "veh:" followed by the model ID.
                val prefix = when (asset) { 0 -> "veh:"; 2 -> "ped:"; else -> "acc:" }
                dismiss()
                HypeServices.send(75, kind, prefix + selected)
            }
            footer.addView(confirm, LinearLayout.LayoutParams(ui.px(170), ui.px(46)))
            refresh()
        }
    }

    /**
     * Reads limits with asset as the row and kind as the column, and any out-of-range index gives
     * 0. limit(4, 0) is 3 vehicles and limit(4, 2) is 2 skins for "accessories", while limit(5, a)
     * is 0 for every asset.
     */
    fun limit(kind: Int, asset: Int) = limits.getOrNull(asset)?.getOrNull(kind) ?: 0
    /**
     * Checks the fixed map first, then a JSON object keyed by the ID as text, which is loaded once
     * and cached. A failed load caches an empty object, and a blank or missing entry falls back to
     * "#" plus the ID.
     */
    private fun vehicleName(id: Int): String {
        vehicleNames[id]?.let { return it }
        if (catalogVehicleNames == null) catalogVehicleNames = runCatching {
            activity.assets.open("hud/vehicle_names.json").use {
                JSONObject(String(it.readBytes(), Charsets.UTF_8))
            }
        }.getOrDefault(JSONObject())
        return catalogVehicleNames?.optString(id.toString())?.takeIf { it.isNotBlank() } ?: "#$id"
    }
    /**
     * Cache for vehicleName; it is null only until the first lookup that misses the fixed map.
     */
    private var catalogVehicleNames: JSONObject? = null
    private const val VEH = 0
    private const val PED = 2
    private const val GREEN = 0xFF10B981.toInt()
    /**
     * Getter for the accent red used on empty-slot labels, selected tiles, the search border and
     * primary buttons.
     */
    private val red: Int get() = 0xFFDB0202.toInt()

    /**
     * Always returns false and leaves host untouched; choices are made in the dialog that
     * openPicker shows.
     */
    fun renderPicker(host: FrameLayout, data: JSONObject): Boolean = false
    /**
     * Offers no back action. reset leaves draft, armed, queue and collapsed exactly as they are.
     */
    fun backAction(): (() -> Unit)? = null
    fun reset() {}
}
