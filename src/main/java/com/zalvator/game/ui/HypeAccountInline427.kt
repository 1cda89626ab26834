package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Toast
import java.lang.ref.WeakReference
import java.text.Normalizer
import kotlin.math.max
import org.json.JSONObject

internal object HypeAccountInline427 {
    const val MENU = 110
    const val INPUT = 111
    const val CONFIRM = 112
    const val ADM_MENU = 93
    const val ADM_INPUT = 94
    const val ADM_LIST = 95
    const val ADM_CONFIRM = 96

    internal data class Dialog(
        val id: Int, val seq: Int, val style: Int,
        val title: String, val yes: String, val no: String, val info: String
    )
    internal data class Field(val name: String, val value: String, val numeric: Boolean = true)
    internal data class Plan(
        val account: Int, val passport: Int, val category: Int,
        val title: String, val fields: List<Field>, val encode: (List<String>) -> String,
        val admIndex: Int = -1,
        var phase: String = "menu", var cancelled: Boolean = false,
        var vehicleModel: Int = 0, var submittedVehicle: Int = 0,
        var vehicleQuery: String = ""
    )

    internal data class VehicleChoice(val model: Int, val name: String, val category: String)

    private var data: JSONObject? = null
    private var redraw: (() -> Unit)? = null
    private var activity: Activity? = null
    private var enabled = false
    private var dialog: Dialog? = null
    private var plan: Plan? = null
    private var generation = 0
    private var cancellingPassport = -1
    private var bootstrapPassport = -1
    private var bootstrapGeneration = 0L
    private var bootstrapTask: Runnable? = null
    private var bootstrapActivity: WeakReference<Activity>? = null
    private var vehicleChoices: List<VehicleChoice>? = null

    private fun cancelBootstrap() {
        bootstrapGeneration++
        bootstrapTask?.let { task ->
            bootstrapActivity?.get()?.window?.decorView?.removeCallbacks(task)
        }
        bootstrapTask = null
        bootstrapActivity = null
        bootstrapPassport = -1
    }

    private fun startBootstrap(a: Activity, passport: Int) {
        cancelBootstrap()
        bootstrapPassport = passport
        activity = a
        val token = bootstrapGeneration
        val host = WeakReference(a)
        val task = object : Runnable {
            override fun run() {
                // A newer bootstrap or an edit already in progress makes this one stale.
                if (token != bootstrapGeneration || bootstrapPassport != passport || plan != null) return
                val current = host.get()
                if (current == null || current.isFinishing || current.isDestroyed || activity !== current) {
                    cancelBootstrap()
                    return
                }
                bootstrapTask = null
                bootstrapActivity = null
                if (!command("/verconta $passport")) cancelBootstrap()
            }
        }
        bootstrapTask = task
        bootstrapActivity = host
        if (!a.window.decorView.postDelayed(task, 650L)) cancelBootstrap()
    }

    private fun ascii(s: String): String = Normalizer.normalize(s, Normalizer.Form.NFD)
        .replace(Regex("\\p{M}+"), "")
        .filter { it.code in 0x20..0x7E }
        .take(127)

    private fun clean(s: String) = s
        .replace(Regex("\\{[0-9A-Fa-f]{6}\\}"), "")

    private fun toast(s: String) = activity?.let { a ->
        Toast.makeText(a, s, Toast.LENGTH_LONG).show()
    }

    private fun command(s: String) = runCatching {
        BigMapBridge.nativeSendChatCommand(s)
        true
    }.getOrElse { toast("Não foi possível enviar a solicitação."); false }

    fun active(d: JSONObject) = enabled && d.optBoolean("canEdit")
    fun engaged(): Boolean = plan != null

    fun toggle() {
        cancelBootstrap()
        enabled = !enabled
        if (!enabled) cancel()
        redraw?.invoke()
    }

    fun attach(a: Activity, d: JSONObject, render: () -> Unit) {
        val initiatedByHype = bootstrapPassport == d.optInt("passport", -2)
        if (data?.optInt("id") != d.optInt("id")) {
            cancel()
            enabled = initiatedByHype
        }
        activity = a
        data = d
        redraw = render
        if (initiatedByHype) {
            enabled = d.optBoolean("canEdit")
            cancelBootstrap()
        }
    }

    fun refreshed(d: JSONObject) {
        plan?.let {
            if (it.account != d.optInt("id")) cancel()
            else if (it.phase == "commit") {
                plan = null
                dialog = null
                generation++
            }
        }
    }

    fun close() {
        cancel()
        enabled = false
        data = null
        redraw = null
        activity = null
        bootstrapPassport = -1
    }
    fun serverClosed() {
        dialog = null
        if (plan?.phase != "commit") {
            plan = null
            generation++
            redraw?.invoke()
        }
    }

    private fun reply(d: Dialog, button: Int, item: Int, text: String): Boolean = runCatching {
        BigMapBridge.nativeSendDialogNui(d.id, d.seq, button, item, ascii(text))
    }.getOrElse {
        toast("A resposta não foi enviada. Confira a conexão e tente novamente.")
        false
    }

    private fun cancel() {
        cancelBootstrap()
        plan?.let { current ->
            current.cancelled = true
            cancellingPassport = current.passport
            dialog?.let { reply(it, 0, 0, "") }
        }
        plan = null
        dialog = null
        generation++
    }

    private fun begin(
        category: Int, title: String,
        fields: List<Field> = emptyList(), adm: Int = -1,
        encode: (List<String>) -> String = { it.firstOrNull().orEmpty() }
    ) {
        val current = data ?: return
        if (!active(current)) return
        if (plan != null) { toast("Conclua ou cancele a edição atual."); return }
        val passport = current.optInt("passport", -1).takeIf { it >= 0 } ?: return
        if (category == 0 && !current.optBoolean("online") &&
            current.optInt("accountEditVersion") < 430
        ) {
            toast("Esta ação exige o personagem online.")
            return
        }
        cancelBootstrap()
        val requested = Plan(current.optInt("id"), passport, category, title, fields, encode, adm)
        plan = requested
        dialog = null
        cancellingPassport = -1
        val token = ++generation
        if (!command("/editarconta $passport")) { plan = null; return }
        redraw?.invoke()
        HypeAccountInspector.editHost()?.postDelayed({
            if (token == generation && plan === requested && requested.phase == "menu") {
                cancel()
                toast("A consulta não respondeu. Tente novamente.")
                redraw?.invoke()
            }
        }, 12_000L)
    }

    fun route(
        a: Activity, id: Int, seq: Int, style: Int,
        titleRaw: String, yes: String, no: String, info: String
    ): Boolean {
        val title = clean(titleRaw).trim().removePrefix("Hype ")
        val packet = Dialog(id, seq, style, title, clean(yes), clean(no), info)
        val inline = listOf(INPUT, CONFIRM, ADM_MENU, ADM_INPUT, ADM_LIST, ADM_CONFIRM)
        // Dialogs still arriving for a cancelled edit are closed right away.
        if (cancellingPassport >= 0 && plan == null && id in inline) {
            reply(packet, 0, 0, ""); return true
        }

        if (id == MENU) {
            val passport = Regex("(?i)\\bpassaporte\\s+(\\d+)\\b").find(title)
                ?.groupValues?.get(1)?.toIntOrNull() ?: return false
            if (cancellingPassport == passport) { reply(packet, 0, 0, ""); cancellingPassport = -1; return true }
            val current = plan ?: run {
                if (!reply(packet, 0, 0, "")) return false
                startBootstrap(a, passport)
                return true
            }
            if (current.passport != passport ||
                data?.optInt("id")?.takeIf { it == current.account } == null ||
                    !HypeAccountInspector.isShowing()
            ) return false
            val labels = clean(info).trimEnd('\n').split('\n')
            val needles = listOf("personagem", "dinheiro", "bancario", "mochila", "garagem", "acessorios", "vips", "punicoes")
            if (labels.size != needles.size)
                { cancel(); toast("O menu mudou. Abra os dados novamente."); return true }
            if (ascii(labels[current.category]).lowercase().contains(needles[current.category])) {
                if (current.phase == "menu") {
                    current.phase = if (current.category == 0) "" else "input"
                    reply(packet, 1, current.category, "")
                } else { reply(packet, 0, 0, ""); plan = null; dialog = null; generation++; redraw?.invoke() }
                return true
            }
            cancel(); toast("O menu mudou. Abra os dados novamente."); return true
        }

        val current = plan ?: return false
        if (data?.optInt("id") != current.account || !HypeAccountInspector.isShowing()) {
            cancel()
            return false
        }
        if (id !in inline || id in listOf(ADM_MENU,ADM_INPUT,ADM_LIST,ADM_CONFIRM) && current.category != 0) return false
        if (id == ADM_MENU && current.phase == "" && current.admIndex >= 0) {
            if (!("passaporte\\s+" + current.passport + "\\b").toRegex(RegexOption.IGNORE_CASE).containsMatchIn(title))
            { cancel(); return true }
            current.phase = "input"
            reply(packet, 1, current.admIndex, ""); return true
        }
        if (id == ADM_MENU && current.phase == "commit") {
            reply(packet, 0, 0, ""); plan = null; dialog = null; generation++
            refresh(); return true
        }
        if (id == CONFIRM && vehicleAddition(current) &&
            !vehicleConfirmationMatches(current, info)
        ) {
            dialog = packet
            cancel()
            toast("A confirmação não corresponde ao veículo escolhido. Abra a edição novamente.")
            redraw?.invoke()
            return true
        }
        if (id == INPUT && vehicleAddition(current)) current.submittedVehicle = 0
        current.phase = when (id) {
            INPUT, ADM_INPUT -> "input"
            CONFIRM, ADM_CONFIRM -> "confirm"
            else -> "list"
        }
        dialog = packet; activity = a; redraw?.invoke(); return true
    }

    private fun refresh() {
        data?.optInt("passport", -1)?.takeIf { it >= 0 }?.let { command("/verconta $it") }
        redraw?.invoke()
    }

    private fun send(button: Int, item: Int, text: String) {
        val open = dialog ?: return
        val current = plan ?: return
        if (data?.optInt("id") != current.account) { cancel(); return }
        if (!reply(open, button, item, text)) return
        dialog = null
        current.phase = when {
            button == 1 && open.id in listOf(CONFIRM, ADM_CONFIRM) -> "commit"
            button == 1 && current.category == 0 -> "commit"
            else -> "await"
        }
        redraw?.invoke()
        if (current.phase == "commit") {
            val waiting = generation
            HypeAccountInspector.editHost()?.postDelayed({
                if (waiting == generation && plan === current && current.phase == "commit") refresh()
            }, 2_500L)
        }
    }

    private fun vehicleAddition(p: Plan): Boolean = p.category == 4 && p.fields.isNotEmpty()

    private fun vehicleCatalog(a: Activity): List<VehicleChoice> = vehicleChoices ?: (try {
        val raw = a.assets.open("hud/admin_vehicle_catalog428.json")
            .bufferedReader(Charsets.UTF_8).use { it.readText() }
        val models = JSONObject(raw).getJSONArray("models")
        require(models.length() in 1..64)
        buildList(models.length()) {
            for (index in 0 until models.length()) {
                val value = models.getJSONObject(index)
                val model = value.getInt("model")
                val name = value.getString("name")
                val category = value.getString("category")
                require(model > 0 && name.isNotBlank() && name.length <= 64 && category.length <= 40)
                add(VehicleChoice(model, name, category))
            }
        }.also { catalog -> require(catalog.distinctBy { it.model }.size == catalog.size) }
    } catch (e: Exception) {
        emptyList<VehicleChoice>()
    }).also { vehicleChoices = it }

    internal fun vehicleMatches(
        name: String, category: String, model: Int, value: String
    ): Boolean {
        val query = ascii(value).trim().lowercase()
        return query.isBlank() ||
            ascii("$name $category").lowercase().contains(query) ||
            model.toString() == query
    }

    internal fun owns(p: Plan, packet: Dialog): Boolean =
        plan === p && dialog === packet &&
            data?.optInt("id") == p.account && HypeAccountInspector.isShowing()

    private fun vehicleConfirmationMatches(p: Plan, info: String): Boolean {
        if (p.phase != "await" || p.submittedVehicle <= 0) return false
        val lines = ascii(clean(info))
        val addedVehicle = Regex("\\b(?:adicionar|add|agregar|anadir)\\s+(\\d+)\\b", RegexOption.IGNORE_CASE)
            .find(lines)?.groupValues?.get(1)?.toIntOrNull()
        val passport = Regex("(?i)\\bpassaporte\\s+(\\d+)\\b")
            .find(lines)?.groupValues?.get(1)?.toIntOrNull()
        return addedVehicle == p.submittedVehicle && passport == p.passport
    }

    private fun sendOwned(p: Plan, packet: Dialog, button: Int, item: Int, text: String): Boolean {
        if (!owns(p, packet)) return false
        send(button, item, text)
        return dialog !== packet
    }

    private fun chooseVehicle(p: Plan, packet: Dialog, model: Int, allowed: Set<Int>): Boolean {
        if (!owns(p, packet) || p.phase != "input" || model !in allowed) return false
        p.vehicleModel = model
        return true
    }

    private fun submitVehicle(p: Plan, packet: Dialog, allowed: Set<Int>): Boolean {
        if (!owns(p, packet) || p.phase != "input" || p.vehicleModel !in allowed) return false
        p.submittedVehicle = p.vehicleModel
        return sendOwned(p, packet, 1, -1, "+ ${p.vehicleModel}")
    }

    private fun button(
        a: Activity, ui: HypeInventoryStyle, text: String,
        primary: Boolean = false, action: () -> Unit
    ) = ui.text(text, 14, false, true).apply {
        gravity = Gravity.CENTER
        background = ui.border(primary)
        setPadding(ui.p(12), ui.p(7), ui.p(12), ui.p(7))
        minimumHeight = ui.p(36)
        minWidth = ui.p(84)
        maxWidth = ui.p(280)
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
        contentDescription = text
        setOnClickListener { HypeUiAudio.click(a); action() }
    }

    private fun actions(
        a: Activity, ui: HypeInventoryStyle, parent: LinearLayout,
        items: List<Action>
    ) {
        val row = CompactActions(a, ui.p(8))
        items.forEach { item ->
            row.addView(
                button(a, ui, item.title, item.primary, item.click).apply {
                    isEnabled = item.enabled
                    alpha = if (item.enabled) 1f else 0.45f
                },
                ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            )
        }
        parent.addView(
            row,
            LinearLayout.LayoutParams(-1, -2).apply {
                topMargin = ui.p(8); bottomMargin = ui.p(6)
            }
        )
    }

    private class CompactActions(a: Activity, private val gap: Int) : ViewGroup(a) {
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val width = MeasureSpec.getSize(widthMeasureSpec).coerceAtLeast(1)
            var rows = 0; var usedWidth = 0; var usedHeight = 0
            for (index in 0 until childCount) {
                val child = getChildAt(index)
                if (child.visibility == GONE) continue
                child.measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                )
                if (usedWidth > 0 && usedWidth + child.measuredWidth > width) {
                    rows += usedHeight + gap
                    usedWidth = 0; usedHeight = 0
                }
                usedWidth += child.measuredWidth + gap
                usedHeight = max(usedHeight, child.measuredHeight)
            }
            setMeasuredDimension(
                resolveSize(width, widthMeasureSpec),
                resolveSize(rows + usedHeight, heightMeasureSpec)
            )
        }

        override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
            var xOffset = 0; var yOffset = 0; var rowHeight = 0
            for (index in 0 until childCount) {
                val child = getChildAt(index)
                if (child.visibility == GONE) continue
                if (xOffset > 0 && xOffset + child.measuredWidth > width) {
                    yOffset += rowHeight + gap; xOffset = 0; rowHeight = 0
                }
                child.layout(
                    xOffset, yOffset,
                    xOffset + child.measuredWidth,
                    yOffset + child.measuredHeight
                )
                xOffset += child.measuredWidth + gap
                rowHeight = max(rowHeight, child.measuredHeight)
            }
        }
    }

    private data class Action(
        val title: String, val primary: Boolean = false,
        val enabled: Boolean = true, val click: () -> Unit
    )

    private fun vehiclePicker(
        a: Activity, ui: HypeInventoryStyle, card: LinearLayout,
        p: Plan, packet: Dialog
    ) {
        val catalog = vehicleCatalog(a)
        val allowed = catalog.mapTo(mutableSetOf()) { it.model }
        if (catalog.isEmpty()) {
            card.addView(ui.text("A lista de veículos está indisponível. Atualize o aplicativo e tente novamente.", 14, true))
            return
        }
        val intro = ui.text(
            "Escolha um veículo da concessionária. A adição ainda será conferida pelo servidor.",
            14,
            true
        )
        card.addView(intro)
        val search = HypeEditText(a).apply {
            hint = "Buscar veículo pelo nome"
            setText(p.vehicleQuery)
            setTextColor(0xFFF2F3F4.toInt())
            textSize = 15f
            inputType = InputType.TYPE_CLASS_TEXT
            isSingleLine = true
            background = ui.border()
            setPadding(
                ui.p(10), ui.p(7), ui.p(10), ui.p(7)
            )
            filters = arrayOf(InputFilter.LengthFilter(60))
        }
        card.addView(
            search,
            LinearLayout.LayoutParams(-1, ui.p(38)).apply {
                topMargin = ui.p(8); bottomMargin = ui.p(6)
            }
        )
        val selected = ui.text("", 14, false, true)
        card.addView(selected, LinearLayout.LayoutParams(-1, -2).apply {
            bottomMargin = ui.p(6)
        })
        var visible = catalog
        val list = ListView(a).apply {
            divider = null
            dividerHeight = ui.p(4)
            isVerticalScrollBarEnabled = true
            selector = ColorDrawable(Color.TRANSPARENT)
        }
        val adapter = object : BaseAdapter() {
            override fun getCount(): Int = visible.size
            override fun getItem(index: Int): VehicleChoice = visible[index]
            override fun getItemId(index: Int): Long = visible[index].model.toLong()
            override fun getView(index: Int, reuse: View?, parent: ViewGroup?): View {
                val choice = getItem(index)
                val selectedChoice = choice.model == p.vehicleModel
                return ui.text(
                    "${if (selectedChoice) "●" else "○"} ${choice.name} #${choice.model}\n${choice.category}",
                    14,
                    true
                ).apply {
                    minHeight = ui.p(52)
                    background = ui.border(selectedChoice)
                    setPadding(
                        ui.p(10), ui.p(6),
                        ui.p(10), ui.p(6)
                    )
                    isEnabled = true
                }
            }
        }
        list.adapter = adapter
        // Keep the list scrollable inside a scrolling parent.
        list.setOnTouchListener { listView, event ->
            listView.parent?.requestDisallowInterceptTouchEvent(
                event.actionMasked != MotionEvent.ACTION_UP &&
                    event.actionMasked != MotionEvent.ACTION_CANCEL
            )
            false
        }
        card.addView(list, LinearLayout.LayoutParams(-1, ui.p(230)))
        val empty = ui.text("Nenhum veículo encontrado.", 14, true)
        card.addView(empty)

        val confirm = button(a, ui, "Conferir veículo", true) {
            submitVehicle(p, packet, allowed)
        }
        val cancelEdit = button(a, ui, "Cancelar edição") {
            if (owns(p, packet)) { cancel(); redraw?.invoke() }
        }
        card.addView(CompactActions(a, ui.p(8)).apply {
            addView(confirm, ViewGroup.LayoutParams(-2, -2))
            addView(cancelEdit, ViewGroup.LayoutParams(-2, -2))
        }, LinearLayout.LayoutParams(-1, -2).apply {
            topMargin = ui.p(8)
        })

        fun selectedName() = catalog.firstOrNull { it.model == p.vehicleModel }
        fun render() {
            val selectedChoice = selectedName()
            selected.text = selectedChoice?.let { "Selecionado: ${it.name}" }
                ?: "Selecione um veículo na lista"
            confirm.isEnabled = selectedChoice != null
            confirm.alpha = if (confirm.isEnabled) 1f else 0.45f
            empty.visibility = if (visible.isEmpty()) View.VISIBLE else View.GONE
            adapter.notifyDataSetChanged()
        }
        list.setOnItemClickListener { _, _, index, _ ->
            visible.getOrNull(index)?.let {
                if (chooseVehicle(p, packet, it.model, allowed)) render()
            }
        }
        search.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                if (!owns(p, packet)) return
                p.vehicleQuery = editable?.toString()?.take(60).orEmpty()
                visible = catalog.filter { vehicleMatches(it.name, it.category, it.model, p.vehicleQuery) }
                render()
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        })
        visible = catalog.filter { vehicleMatches(it.name, it.category, it.model, p.vehicleQuery) }
        render()
    }

    fun panel(a: Activity, ui: HypeInventoryStyle, body: LinearLayout) {
        val current = plan ?: return
        val card = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL; background = ui.border()
            setPadding(
                ui.p(12), ui.p(10), ui.p(12), ui.p(10)
            )
            addView(ui.text(current.title + " · ID #" + current.passport, 18, false, true))
        }
        val packet = dialog
        if (packet == null) {
            card.addView(ui.text(
                if (current.phase == "commit") "Aguardando confirmação. Os dados serão atualizados pelo servidor."
                    else "Consultando a conta…",
                14, true
            ))
            actions(a, ui, card, listOf(Action(
                if (current.phase == "commit") "Atualizar dados" else "Cancelar edição"
            ) {
                if (plan !== current) return@Action
                if (current.phase == "commit") refresh() else { cancel(); redraw?.invoke() }
            }))
            body.addView(card, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = ui.p(10) })
            return
        }
        if (packet.style == 1 && vehicleAddition(current)) {
            vehiclePicker(a, ui, card, current, packet)
            body.addView(card, LinearLayout.LayoutParams(-1, -2).apply {
                bottomMargin = ui.p(10)
            })
            return
        }
        val labels = if (packet.style == 1 && current.category > 0)
            if (current.fields.isEmpty())
                "Confira a ação. O servidor pedirá confirmação antes de alterar a conta."
            else "Preencha os campos e confira os dados antes de confirmar."
        else clean(packet.info)
        card.addView(ui.text(labels, 14, true).apply {
            maxLines = if (current.phase == "confirm") 10 else 6
        })
        when (packet.style) {
            2, 4, 5 -> {
                val all = packet.info.trimEnd('\n').split('\n')
                val start = if (packet.style == 5) 1 else 0
                val selectable = all.drop(start)
                actions(a, ui, card, selectable.mapIndexed { index, item ->
                    Action(clean(item).replace('\t', ' ')) {
                        sendOwned(current, packet, 1, index, clean(item.substringBefore('\t')))
                    }
                })
                actions(a, ui, card, listOf(Action("Cancelar edição") {
                    if (owns(current, packet)) { cancel(); redraw?.invoke() }
                }))
            }
            else -> {
                val fields = ArrayList<HypeEditText>()
                if (packet.style == 1 || packet.style == 3) {
                    val shown = if (current.fields.isEmpty() && current.category == 0)
                        listOf(Field("Valor", "", false)) else current.fields
                    shown.forEach { field ->
                        card.addView(ui.text(field.name, 13, true))
                        val input = HypeEditText(a).apply {
                            setText(field.value)
                            hint = field.name
                            setTextColor(0xFFF2F3F4.toInt())
                            textSize = 15f
                            inputType = if (field.numeric)
                                InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
                            else InputType.TYPE_CLASS_TEXT
                            filters = arrayOf(InputFilter.LengthFilter(127))
                            background = ui.border()
                            setPadding(
                                ui.p(10), ui.p(6),
                                ui.p(10), ui.p(6)
                            )
                        }
                        fields += input
                        card.addView(input, LinearLayout.LayoutParams(-1, ui.p(38)))
                    }
                }
                val primary = packet.yes.ifBlank { "Confirmar" }
                actions(a, ui, card, listOf(
                    Action(primary, primary = true) {
                        val text = if (packet.style == 1 || packet.style == 3)
                            current.encode(fields.map { it.text.toString().trim() }) else ""
                        sendOwned(current, packet, 1, -1, text)
                    },
                    Action("Cancelar edição") {
                        if (owns(current, packet)) { cancel(); redraw?.invoke() }
                    }
                ))
            }
        }
        body.addView(card, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = ui.p(10) })
    }

    fun add(a: Activity, ui: HypeInventoryStyle, body: LinearLayout, category: Int) {
        val current = data ?: return
        if (!active(current)) return
        val labels = listOf("", "", "", "Adicionar item", "Adicionar veículo", "Adicionar acessório", "Conceder / renovar VIP", "Aplicar punição")
        if (category !in labels.indices) return
        val label = labels[category]
        val row = CompactActions(a, ui.p(8))
        val button = button(a, ui, label) {
            when (category) {
                3 -> begin(3, label, listOf(
                    Field("ID do item", ""), Field("Quantidade", "1")
                )) { "+ ${it[0]} ${it[1]}" }
                4 -> begin(4, label, listOf(Field("Veículo", "", numeric = false))) { "+ ${it[0]}" }
                5 -> begin(5, label, listOf(Field("Modelo do acessório", ""), Field("Dias (0 permanente)", "0"))) { "+ ${it[0]} ${it[1]}" }
                6 -> begin(6, label, listOf(
                    Field("Tipo VIP (0 XP · 1 Rich · 2 Collect · 3 Personalization · 4 Supreme · 5 ORG)", "0"),
                    Field("Dias", "30")
                )) { "+ ${it[0]} ${it[1]}" }
                7 -> begin(7, label, listOf(Field("Tipo (1 aviso · 2 cadeia · 3 ban temporário · 4 permanente)", "1"),
                    Field("Motivo", "", false))) { "+ ${it[0]} ${it[1]}" }
            }
        }.apply { isEnabled = plan == null; alpha = if (isEnabled) 1f else 0.45f }
        row.addView(
            button,
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )
        body.addView(row, LinearLayout.LayoutParams(-1, -2).apply {
            bottomMargin = ui.p(8)
        })
    }

    fun remove(category: Int, entry: JSONObject, selectedAccount: Int, selectedUuid: String) {
        if (data?.optInt("id") != selectedAccount || data?.optString("identityUUID").orEmpty() != selectedUuid) return
        when (category) {
            3 -> begin(3, "Remover ${entry.optString("name")}", listOf(
                Field("Quantidade (até ${entry.optInt("amount")})", "1")
            )) {
                "- ${entry.optInt("slot", -1)} ${it[0]}".let { command ->
                    if ((data?.optInt("accountEditVersion") ?: 0) >= 430 && entry.has("meta")) {
                        command + " ${entry.optInt("item")} ${entry.optInt("meta")} " +
                            "${entry.optInt("amount")} $selectedUuid"
                    } else command
                }
            }
            4 -> begin(4, "Remover veículo #${entry.optInt("id")}") {
                "- ${entry.optInt("id")}"
            }
            5 -> begin(5, "Remover acessório #${entry.optInt("id")}") {
                "- ${entry.optInt("id")} 0"
            }
            6 -> if (entry.optString("grant").matches(Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}"))) {
                begin(6, "Revogar VIP") { "- ${entry.optString("grant")}" }
            }
            7 -> begin(7, "Reverter punição #${entry.optInt("id")}") {
                "- ${entry.optInt("id")}"
            }
            8 -> begin(7, "Retirar banimento ativo") { "" }
        }
    }

    fun summary(view: View, key: String): Boolean {
        val current = data ?: return false
        if (!active(current)) return false
        val normalized = ascii(key).lowercase()
        val structured = current.optInt("accountEditVersion") >= 430
        val online = current.optBoolean("online")
        val index = when (normalized) {
            "dinheiro em maos" -> 1
            "banco" -> 2
            "nivel da conta", "emprego", "cargo administrativo", "dinheiro sujo", "xp da conta",
            "xp do emprego", "email de cadastro", "diamantes", "familia / organizacao" -> 0
            else -> return false
        }
        val accountFields = listOf(
            "nivel da conta", "xp da conta", "emprego", "xp do emprego",
            "cargo administrativo", "email de cadastro", "familia / organizacao"
        )
        // Older servers only edit the character menu, and only while the character is online.
        if (!structured && (normalized in accountFields || index == 0 && !online)) return false
        val adm = when (normalized) {
            "nivel da conta" -> 3
            "emprego" -> 5
            "cargo administrativo" -> if (online) 12 else 7
            "dinheiro sujo" -> 1
            "xp da conta" -> 4
            "xp do emprego" -> 6
            "email de cadastro" -> if (online) 13 else 8
            "diamantes" -> 2
            "familia / organizacao" -> if (online) 14 else 9
            else -> -1
        }
        view.setOnClickListener {
            if (index != 0) {
                begin(index, "Ajustar $key",
                    listOf(Field("Valor para adicionar / retirar (use -)", "")))
            } else begin(0, "Editar $key", listOf(Field(
                if (normalized == "email de cadastro") "Email de cadastro (nao altera o login Google)" else "Valor",
                if (normalized == "email de cadastro") current.optString("email") else "",
                numeric = normalized != "email de cadastro"
            )), adm)
        }
        view.contentDescription = "$key. Toque para editar"
        return true
    }

    fun onlineTools(a: Activity, ui: HypeInventoryStyle, body: LinearLayout) {
        val current = data ?: return
        if (!active(current) || !current.optBoolean("online") && current.optInt("accountEditVersion") < 430) return
        actions(a, ui, body, listOf(
            Action(if (current.optBoolean("online")) "Editar personagem" else "Editar dados da conta") { begin(0, "Dados da conta") }
        ))
    }
}
