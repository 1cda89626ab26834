/*
 * Draws an in-game admin panel for listing, creating and editing NPCs from a JSON snapshot, and
 * turns every tap into a chat command. show stores the snapshot and the activity and posts render
 * to the UI thread. render rebuilds the whole view tree, choosing the list or the editor by
 * editingId. Every drawing pass reads NPC data only through parse, which reads lastJson. The
 * screen changes only when show delivers new JSON or a local action calls render again. close
 * removes the views, resets the editor state and calls nativeSetRadialOpen(false), undoing the
 * true that render sets.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.jvm.JvmStatic
import org.json.JSONObject

/**
 * A singleton: the activity, root view, sizes and editor selection are shared by all calls, so
 * only one panel exists at a time.
 */
object HypeNpcAdmin {

    private const val RED = 0xFFC93D3D.toInt()
    private const val DIM = 0xFFADB3B8.toInt()            // 173,179,184
    private const val WHITE = 0xFFF2EFF4.toInt()          // 242,239,244

    /**
     * The list index is the kind number sent in /npccriar and /npctipo and read from the "k"
     * field, so the order must not change.
     */
    private val KINDS = listOf(
        "Patinetes", "Documentos (carteira)", "Loja / compra",
        "Agência de empregos", "Ponto de emprego (ícone)", "Concessionária",
        "Ammu-Nation (armas brancas)", "Banco"
    )
    /**
     * The index is the job id sent with kind 4 and read from the "v" field; the numeric prompts
     * list the same order, so they must change together.
     */
    private val JOBS = listOf(
        "Hype Entregas", "Serraria Angel Pine", "Burger Shot",
        "Cooperativa de Pesca", "Fazenda Hype", "Mineradora Hype", "Serviços Urbanos"
    )
    /**
     * Pairs of skin id and label, walked in this order by cycleSkin; skins outside this list still
     * show as "id N".
     */
    private val SKINS = listOf(
        141 to "Funcionário público", 211 to "Atendente de loja",
        187 to "Agente de empregos", 168 to "Atendente (patinete)",
        171 to "Recepcionista", 217 to "Balconista"
    )

    private var activity: Activity? = null
    private var root: FrameLayout? = null
    /**
     * Every size is a fraction of this height; the default applies only until show reads the real
     * display.
     */
    private var screenHeight = 1080
    /**
     * -1 means the list view; any other value is the NPC id whose editor render draws.
     */
    private var editingId = -1
    // Último JSON recebido; usado para redesenhar a tela.
    private var lastJson = "{\"n\":[]}"

    @JvmStatic fun isShowing(): Boolean = root != null

    /**
     * Scales a fraction of the screen height to pixels. With 1080 px, 0.052 gives 56 and 0.0012
     * gives 1; the floor of 1 keeps strokes and margins visible on small screens.
     */
    private fun px(f: Float): Int = (screenHeight * f).toInt().coerceAtLeast(1)

    private fun bg(color: Int, radius: Float = 0.01f) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = px(radius).toFloat()
    }

    /**
     * Any throwable from the native bridge is swallowed, so a tap that fails to send simply does
     * nothing.
     */
    private fun cmd(c: String) { try { BigMapBridge.nativeSendChatCommand(c) } catch (_: Throwable) {} }

    /**
     * Text size is in raw pixels from px, so text scales with screen height rather than with the
     * user's font setting.
     */
    private fun label(t: String, size: Float = 0.019f, color: Int = WHITE, bold: Boolean = false) =
        TextView(activity).apply {
            text = t; setTextColor(color); gravity = Gravity.CENTER_VERTICAL
            setTextSize(TypedValue.COMPLEX_UNIT_PX, px(size).toFloat())
            includeFontPadding = false
            if (bold) typeface = Typeface.DEFAULT_BOLD
        }

    /**
     * The accent variant uses the red fill; the others get a translucent fill with a light
     * outline. Every button is a styled label, so size and colour match the rest of the panel.
     */
    private fun button(t: String, accent: Boolean = false, action: () -> Unit) =
        label(t, 0.017f, WHITE, true).apply {
            gravity = Gravity.CENTER
            background = if (accent) bg(RED, 0.004f)
                else bg(0x18000000, 0.004f).apply { setStroke(px(0.0012f), 0x66FFFFFF) }
            isClickable = true; isFocusable = true
            setPadding(px(0.014f), px(0.011f), px(0.014f), px(0.011f))
            setOnClickListener { action() }
        }

    // ---- abertura / recepção do servidor

    /** Abre (ou atualiza) a tela com o JSON recebido do servidor. */
    @JvmStatic
    fun show(act: Activity, json: String) {
        // The activity and height are kept for later renders triggered by taps, which receive no
        // arguments.
        activity = act
        screenHeight = act.resources.displayMetrics.heightPixels
        lastJson = json
        // View changes must happen on the UI thread; show itself may be called from any thread.
        act.runOnUiThread { render() }
    }

    @JvmStatic
    fun close() {
        detach()
        // Resetting the selection makes the next show open on the list.
        editingId = -1
        try { BigMapBridge.nativeSetRadialOpen(false) } catch (_: Throwable) {}
    }

    private fun detach() {
        // Does nothing if no panel is attached, so close can be called repeatedly.
        val r = root ?: return
        (r.parent as? ViewGroup)?.removeView(r)
        root = null
    }

    // ---- desenho

    private fun render() {
        val act = activity ?: return
        // Drops the previous panel first, so a repeated show or render replaces it instead of
        // stacking a second one.
        detach()
        val scrim = FrameLayout(act).apply {
            // A clickable full-screen scrim consumes touches, so the game view underneath does not
            // react while the panel is open.
            isClickable = true; setBackgroundColor(0xA6000000.toInt())
        }
        root = scrim
        act.addContentView(scrim, FrameLayout.LayoutParams(-1, -1))
        try { BigMapBridge.nativeSetRadialOpen(true) } catch (_: Throwable) {}

        // Width 0.42 and height 0.86 of screen height, pinned to the right edge with a small
        // margin.
        val panel = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            background = bg(0xF41C2022.toInt(), 0.008f).apply {
                setStroke(px(0.0015f), 0x66FFFFFF)
            }
            setPadding(px(0.026f), px(0.022f), px(0.026f), px(0.020f))
        }
        scrim.addView(panel, FrameLayout.LayoutParams(px(0.42f), px(0.86f)).apply {
            gravity = Gravity.CENTER_VERTICAL or Gravity.RIGHT
            rightMargin = px(0.012f)
        })

        // cabeçalho
        panel.addView(LinearLayout(act).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(View(act).apply { setBackgroundColor(RED) },
                LinearLayout.LayoutParams(px(0.004f), px(0.03f)).apply { rightMargin = px(0.012f) })
            addView(label("CONFIGURAR NPCs", 0.026f, WHITE, true),
                LinearLayout.LayoutParams(0, -2, 1f))
            // The header close button calls close, so it detaches the views and resets editingId
            // like any other exit.
            val close = HypeGlyph.set(label("", 0.02f), "close")
                .apply { gravity = Gravity.CENTER; background = bg(0xFF42494B.toInt(), 0.004f)
                    isClickable = true; setOnClickListener { HypeNpcAdmin.close() } }
            addView(close, LinearLayout.LayoutParams(px(0.05f), px(0.05f)))
        }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = px(0.016f) })

        // The same scrim and header serve both modes; only the body differs.
        if (editingId == -1) renderList(panel) else renderEditor(panel)
    }

    // ---- lista

    private fun renderList(panel: LinearLayout) {
        val act = activity ?: return
        // An empty or unreadable snapshot gives an empty list, which shows the hint text below.
        val npcs = parse()

        // criar
        panel.addView(label("Criar na minha posição:", 0.015f, DIM),
            LinearLayout.LayoutParams(-1, px(0.04f)))
        val createRow = LinearLayout(act)
        KINDS.forEachIndexed { i, k ->
            if (i >= 4) return@forEachIndexed // só os quatro primeiros tipos nesta linha
            // The label is cut before " (", so "Documentos (carteira)" shows as "Documentos". Kind
            // 2 gets the accent style, and the command carries the kind index.
            createRow.addView(button(k.substringBefore(" ("), i == 2) { cmd("/npccriar $i") },
                LinearLayout.LayoutParams(0, px(0.052f), 1f).apply { rightMargin = px(0.006f) })
        }
        panel.addView(createRow, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = px(0.014f) })
        // Segunda linha de criação: Ammu-Nation (tipo 6) e Banco (tipo 7).
        val contaRow = LinearLayout(act)
        contaRow.addView(button("Ammu-Nation", false) { cmd("/npccriar 6") },
            LinearLayout.LayoutParams(0, px(0.052f), 1f).apply { rightMargin = px(0.006f) })
        contaRow.addView(button("Banco", false) { cmd("/npccriar 7") },
            LinearLayout.LayoutParams(0, px(0.052f), 1f))
        panel.addView(contaRow, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = px(0.014f) })
        // Criar o ponto de ícone de um emprego (kind 4).
        panel.addView(button("Criar ponto de emprego (ícone)", false) {
            // Kind 4 needs a job id, so it asks for one first. Text that is not a number becomes
            // -1, and only values 0 to 6 send "/npccriar 4 N".
            HypeTextInput.openNumeric(act,
                "ID do emprego: 0 Entregas, 1 Serraria, 2 Burger, 3 Pesca, 4 Fazenda, 5 Mina, " +
                "6 Urbanos",
                "0", 1) { valor ->
                val idEmp = valor.toIntOrNull() ?: -1
                if (idEmp in JOBS.indices) cmd("/npccriar 4 $idEmp")
            }
        }, LinearLayout.LayoutParams(-1, px(0.052f)).apply { bottomMargin = px(0.014f) })

        // lista
        val scroll = ScrollView(act)
        val col = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
        scroll.addView(col)
        // Height 0 with weight 1 lets the scroll area take whatever panel height remains below the
        // create buttons.
        panel.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))

        if (npcs.isEmpty()) {
            col.addView(label("Nenhum NPC. Ande até o local e toque num tipo acima.", 0.017f, DIM),
                LinearLayout.LayoutParams(-1, px(0.06f)))
        }
        // Missing fields read as 0 through optInt, so an entry without "k" shows as Patinetes and
        // one without "e" shows as disabled.
        npcs.forEach { npc ->
            val id = npc.optInt("i"); val en = npc.optInt("e") == 1
            val row = LinearLayout(act).apply {
                gravity = Gravity.CENTER_VERTICAL
                background = bg(0x14000000, 0.004f).apply { setStroke(px(0.0012f), 0x44FFFFFF) }
                setPadding(px(0.014f), px(0.010f), px(0.014f), px(0.010f))
            }
            val txt = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
            txt.addView(label("#$id  ${npc.optString("n")}", 0.019f, if (en) WHITE else DIM, true))
            val mundo = npc.optInt("w")
            val tipo = npc.optInt("k")
            // Ponto de emprego mostra o emprego em vez da skin
            val detalhe = if (tipo == 4) (JOBS.getOrNull(npc.optInt("v")) ?: "emprego inválido")
                          else "skin ${npc.optInt("m")}"
            // A world of 0 is not shown; any other value is appended.
            txt.addView(label("${kindName(tipo)}  ·  $detalhe" +
                if (mundo != 0) "  ·  mundo $mundo" else "", 0.014f, DIM))
            row.addView(txt, LinearLayout.LayoutParams(0, -2, 1f))
            // Jumping to the NPC also closes the panel, so the game view is visible on arrival.
            row.addView(button("Ir", false) { cmd("/npcgo $id"); close() },
                LinearLayout.LayoutParams(-2, px(0.046f)).apply { rightMargin = px(0.006f) })
            // Only the local selection changes; the editor is drawn from the same snapshot without
            // asking the server.
            row.addView(button("Editar", false) { editingId = id; render() },
                LinearLayout.LayoutParams(-2, px(0.046f)))
            col.addView(row, LinearLayout.LayoutParams(-1, -2).apply { topMargin = px(0.008f) })
        }
    }

    // ---- edição

    private fun renderEditor(panel: LinearLayout) {
        val act = activity ?: return
        // If the selected id is no longer in the snapshot, for example after a delete, the
        // selection resets and the list is drawn instead.
        val npc = parse().firstOrNull { it.optInt("i") == editingId } ?: run {
            editingId = -1; render(); return
        }
        val id = editingId
        val en = npc.optInt("e") == 1

        val scroll = ScrollView(act)
        val col = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
        scroll.addView(col)
        panel.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))

        col.addView(label("Editando: #$id  ${npc.optString("n")}", 0.020f, WHITE, true),
            LinearLayout.LayoutParams(-1, px(0.05f)))

        // renomear
        col.addView(HypeGlyph.side(button("Renomear", false) {
            // The name is trimmed; a blank result sends nothing.
            HypeTextInput.open(act, "Nome do NPC", npc.optString("n"), 31, false) { v ->
                if (v.trim().isNotEmpty()) cmd("/npcnome $id ${v.trim()}")
            }
        }, "edit"), rowLp())

        // tipo: cíclico
        val kind = npc.optInt("k")
        col.addView(LinearLayout(act).apply {
            gravity = Gravity.CENTER_VERTICAL
            background = bg(0x14000000, 0.004f)
            setPadding(px(0.012f), 0, px(0.012f), 0)
            addView(label("Tipo (o que ele abre)", 0.016f, DIM),
                LinearLayout.LayoutParams(0, px(0.05f), 1f))
            // Each arrow sends the next or previous kind through cycleKind; the label updates only
            // when a new snapshot arrives.
            addView(HypeGlyph.set(button("", false) { cycleKind(id, kind, -1) }, "chevron_left"),
                LinearLayout.LayoutParams(px(0.05f), px(0.042f)))
            addView(label(kindName(kind), 0.016f, WHITE, true).apply { gravity = Gravity.CENTER },
                LinearLayout.LayoutParams(px(0.20f), px(0.042f)))
            addView(HypeGlyph.set(button("", false) { cycleKind(id, kind, +1) }, "chevron_right"),
                LinearLayout.LayoutParams(px(0.05f), px(0.042f)))
        }, rowLp())

        // emprego-alvo (só kind 4 = ponto de emprego)
        if (kind == 4) {
            // The prompt pre-fills the current "v" value; only ids in JOBS.indices send /npcjob.
            val empId = npc.optInt("v")
            col.addView(HypeGlyph.side(button(
                "Emprego: ${JOBS.getOrNull(empId) ?: "escolher"}", false) {
                HypeTextInput.openNumeric(act,
                    "ID do emprego: 0 Entregas, 1 Serraria, 2 Burger, 3 Pesca, 4 Fazenda, " +
                    "5 Mina, 6 Urbanos",
                    npc.optInt("v").toString(), 1) { valor ->
                    val novo = valor.toIntOrNull() ?: -1
                    if (novo in JOBS.indices) cmd("/npcjob $id $novo")
                }
            }, "job"), rowLp())
        }

        // skin — não aparece para ponto de emprego (kind 4)
        val skin = npc.optInt("m")
        // Job points hide the skin row, matching the list, which shows the job instead of the
        // skin.
        if (kind != 4) {
            col.addView(LinearLayout(act).apply {
                gravity = Gravity.CENTER_VERTICAL
                background = bg(0x14000000, 0.004f)
                setPadding(px(0.012f), 0, px(0.012f), 0)
                // An id outside SKINS is shown as "id N" instead of a label.
                val nome = SKINS.firstOrNull { it.first == skin }?.second ?: "id $skin"
                addView(label("Skin $nome", 0.016f, DIM),
                    LinearLayout.LayoutParams(0, px(0.05f), 1f))
                addView(HypeGlyph.set(button("", false) { cycleSkin(id, skin, -1) }, "chevron_left"),
                    LinearLayout.LayoutParams(px(0.05f), px(0.042f)))
                addView(button("$skin", false) {
                    HypeTextInput.openNumeric(act, "Skin do NPC (0 a 311)", skin.toString(), 3) { v ->
                        val s = v.toIntOrNull() ?: -1
                        // Typed skins are accepted only in 0..311; anything else, including
                        // non-numbers mapped to -1, sends nothing.
                        if (s in 0..311) cmd("/npcskin $id $s")
                    }
                }, LinearLayout.LayoutParams(px(0.10f), px(0.042f)))
                addView(HypeGlyph.set(button("", false) { cycleSkin(id, skin, +1) }, "chevron_right"),
                    LinearLayout.LayoutParams(px(0.05f), px(0.042f)))
            }, rowLp())
        }

        // POSIÇÃO
        col.addView(label("Posição", 0.015f, DIM),
            LinearLayout.LayoutParams(-1, px(0.04f)).apply { topMargin = px(0.006f) })
        col.addView(HypeGlyph.side(button("Posicionar com as setas", false) {
            // Closes the panel after sending, leaving the game view free for the arrow-based
            // moving.
            cmd("/npcmover $id"); HypeNpcAdmin.close()
        }, "edit"), rowLp())
        col.addView(HypeGlyph.side(button("Trazer para onde eu estou", false) {
            cmd("/npcpos $id")
        }, "pin"), rowLp())

        // patinetes: ponto de nascimento e giro do patinete
        if (kind == 0) {
            // The "b" flag being 1 selects the configured text; any other value, including absent,
            // shows the prompt to set the spawn point.
            col.addView(label(
                if (npc.optInt("b") == 1) "Patinete: ponto configurado"
                else "Patinete: defina o ponto de nascimento",
                0.015f, DIM), rowLp())
            col.addView(HypeGlyph.side(button("Fazer patinete nascer aqui, na minha direção", false) {
                cmd("/npcbikepos $id")
            }, "pin"), rowLp())
            val row = LinearLayout(act)
            // The bike turn is always a fixed ±15, independent of the step selector.
            row.addView(button("Girar patinete −15°", false) { cmd("/npcbikegiro $id -15") },
                LinearLayout.LayoutParams(0, px(0.052f), 1f).apply { rightMargin = px(0.006f) })
            row.addView(button("Girar patinete +15°", false) { cmd("/npcbikegiro $id 15") },
                LinearLayout.LayoutParams(0, px(0.052f), 1f))
            col.addView(row, rowLp())
        }

        // ajuste fino por passo
        var step = 25
        // step is a local captured by the buttons below, so it restarts at 25 on every render.
        val stepLabel = label("passo $step cm", 0.015f, WHITE, true)
        col.addView(LinearLayout(act).apply {
            gravity = Gravity.CENTER_VERTICAL
            background = bg(0x14000000, 0.004f)
            setPadding(px(0.012f), 0, px(0.012f), 0)
            addView(label("Ajuste fino", 0.016f, DIM),
                LinearLayout.LayoutParams(0, px(0.05f), 1f))
            addView(button("−", false) {
                // Steps run 5, 25, 100. "−" moves 100 to 25 and 25 to 5; at 5 it stays 5, so the
                // range is clamped without wrapping.
                step = if (step == 25) 5 else if (step == 100) 25 else step
                stepLabel.text = "passo $step cm"
            }, LinearLayout.LayoutParams(px(0.05f), px(0.042f)))
            stepLabel.gravity = Gravity.CENTER
            addView(stepLabel, LinearLayout.LayoutParams(px(0.14f), px(0.042f)))
            addView(button("+", false) {
                // "+" moves 5 to 25 and 25 to 100; at 100 it stays.
                step = if (step == 5) 25 else if (step == 25) 100 else step
                stepLabel.text = "passo $step cm"
            }, LinearLayout.LayoutParams(px(0.05f), px(0.042f)))
        }, rowLp())

        // Ajuste por eixo (0 leste/oeste, 1 norte/sul, 2 altura, 3 giro de 15°);
        // os eixos de posição andam o passo escolhido acima.
        fun axisRow(titulo: String, eixo: Int, menosLadoPositivo: String, maisLadoPositivo: String) {
            // Builds one labelled row with a minus and a plus button for a single axis of the NPC.
            col.addView(LinearLayout(act).apply {
                gravity = Gravity.CENTER_VERTICAL
                background = bg(0x14000000, 0.004f)
                setPadding(px(0.012f), 0, px(0.012f), 0)
                addView(label(titulo, 0.016f, DIM), LinearLayout.LayoutParams(0, px(0.05f), 1f))
                addView(button(menosLadoPositivo, false) {
                    // Axis 3 always turns by 15 regardless of step; the others use the current
                    // step. With step 100 on axis 2, "▼" sends "/npcajuste ID 2 -100".
                    cmd("/npcajuste $id $eixo ${-(if (eixo == 3) 15 else step)}")
                }, LinearLayout.LayoutParams(px(0.10f), px(0.042f)))
                addView(button(maisLadoPositivo, false) {
                    cmd("/npcajuste $id $eixo ${if (eixo == 3) 15 else step}")
                }, LinearLayout.LayoutParams(px(0.10f), px(0.042f)).apply { leftMargin = px(0.008f) })
            }, rowLp())
        }
        // The minus button is the west, south, down or counter-clockwise side, matching the sign
        // sent.
        axisRow("Leste / Oeste", 0, "O", "L")
        axisRow("Norte / Sul", 1, "S", "N")
        axisRow("Altura", 2, "▼", "▲")
        axisRow("Giro (15°)", 3, "↺", "↻")

        // Ícone de interação, com posição e passo próprios
        col.addView(label("Ícone de interação (independente do actor)", 0.015f, DIM),
            LinearLayout.LayoutParams(-1, px(0.04f)).apply { topMargin = px(0.012f) })
        // An "ic" of 1 means the icon has its own position; otherwise it sits in front of the NPC.
        val feito = npc.optInt("ic") == 1
        col.addView(label(
            if (feito) "Posição personalizada" else "Padrão: à frente do NPC",
            0.014f, DIM), rowLp())
        col.addView(HypeGlyph.side(button("Colocar ícone onde estou", false) {
            cmd("/npciconpos $id")
        }, "pin"), rowLp())
        // This step is separate from the actor's step, so changing one leaves the other as it was.
        var iconStep = 25
        val iconStepLabel = label("25 cm", 0.015f, WHITE, true).apply { gravity = Gravity.CENTER }
        col.addView(LinearLayout(act).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(label("Passo do ícone", 0.016f, DIM),
                LinearLayout.LayoutParams(0, px(0.05f), 1f))
            addView(button("−", false) {
                // Unlike the actor step, "−" maps every value except 100 to 5, so 25 goes to 5 and
                // 5 stays 5.
                iconStep = if (iconStep == 100) 25 else 5
                iconStepLabel.text = "$iconStep cm"
            }, LinearLayout.LayoutParams(px(0.05f), px(0.042f)))
            addView(iconStepLabel, LinearLayout.LayoutParams(px(0.14f), px(0.042f)))
            addView(button("+", false) {
                // Every value except 5 goes to 100, so 25 goes to 100 and 100 stays 100.
                iconStep = if (iconStep == 5) 25 else 100
                iconStepLabel.text = "$iconStep cm"
            }, LinearLayout.LayoutParams(px(0.05f), px(0.042f)))
        }, rowLp())
        // Same layout as axisRow but sends /npciconajuste with iconStep, and offers no rotation
        // axis.
        fun iconAxisRow(titulo: String, eixo: Int, menosLadoPositivo: String, maisLadoPositivo: String) {
            col.addView(LinearLayout(act).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(label(titulo, 0.016f, DIM),
                    LinearLayout.LayoutParams(0, px(0.05f), 1f))
                addView(button(menosLadoPositivo, false) {
                    cmd("/npciconajuste $id $eixo ${-iconStep}")
                }, LinearLayout.LayoutParams(px(0.10f), px(0.042f)))
                addView(button(maisLadoPositivo, false) {
                    cmd("/npciconajuste $id $eixo $iconStep")
                }, LinearLayout.LayoutParams(px(0.10f), px(0.042f)).apply { leftMargin = px(0.008f) })
            }, rowLp())
        }
        iconAxisRow("Ícone: Leste / Oeste", 0, "O", "L")
        iconAxisRow("Ícone: Norte / Sul", 1, "S", "N")
        iconAxisRow("Ícone: Altura", 2, "▼", "▲")
        // Restores the default placement in front of the NPC.
        col.addView(button("Restaurar ícone à frente do NPC", false) {
            cmd("/npciconreset $id")
        }, rowLp())

        // Sends the jump command and closes, just like "Ir" in the list.
        col.addView(HypeGlyph.side(button("Ir até ele", false) { cmd("/npcgo $id"); close() }, "map"), rowLp())

        // MUNDO
        val mundo = npc.optInt("w")
        // World 0 is shown as "rua"; the command takes no value, so the NPC gets the caller's
        // current world.
        col.addView(HypeGlyph.side(button("Usar o meu mundo atual" +
            (if (mundo != 0) "  (hoje: $mundo)" else "  (hoje: rua)"), false) {
            cmd("/npcmundo $id")
        }, "door"), rowLp())

        // ligar/desligar + apagar
        col.addView(LinearLayout(act).apply {
            addView(button(if (en) "Desativar" else "Ativar", false) {
                // Sends the opposite of the current "e" flag, 0 when enabled and 1 when disabled.
                cmd("/npcon $id ${if (en) 0 else 1}")
            }, LinearLayout.LayoutParams(0, px(0.052f), 1f).apply { rightMargin = px(0.008f) })
            // Clears the selection without redrawing, so the next render, such as one from show,
            // draws the list.
            addView(button("Apagar", true) { cmd("/npcdel $id"); editingId = -1 },
                LinearLayout.LayoutParams(0, px(0.052f), 1f))
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = px(0.012f) })

        // Returns locally to the list from the same snapshot.
        col.addView(HypeGlyph.side(button("Voltar à lista", false) { editingId = -1; render() }, "chevron_left"),
            LinearLayout.LayoutParams(-1, px(0.05f)).apply { topMargin = px(0.014f) })
    }

    /**
     * Shared params for full-width rows: fixed height of 0.052 with a small top gap.
     */
    private fun rowLp() =
        LinearLayout.LayoutParams(-1, px(0.052f)).apply { topMargin = px(0.008f) }

    /**
     * Unknown kinds still get a readable label, "tipo N".
     */
    private fun kindName(k: Int) = KINDS.getOrElse(k) { "tipo $k" }

    private fun cycleKind(id: Int, cur: Int, dir: Int) {
        val n = KINDS.size
        // Wraps in both directions: with 8 kinds, 0 and -1 give (0-1+8)%8 = 7 (Banco), and 7 and
        // +1 give 0. Adding n keeps the left side non-negative for any current kind of 0 or more.
        val novo = (cur + dir + n) % n
        cmd("/npctipo $id $novo")
    }

    private fun cycleSkin(id: Int, cur: Int, dir: Int) {
        // A skin missing from SKINS is treated as index 0, so from skin 200 "+" sends 211 and "−"
        // wraps to index 5, 217.
        val i = SKINS.indexOfFirst { it.first == cur }.let { if (it < 0) 0 else it }
        val novo = (i + dir + SKINS.size) % SKINS.size
        cmd("/npcskin $id ${SKINS[novo].first}")
    }

    // ---- parse do JSON do servidor

    private fun parse(): List<JSONObject> {
        val out = mutableListOf<JSONObject>()
        try {
            // Parse errors of any kind yield an empty list rather than an exception, and a missing
            // "n" array also gives an empty list.
            val arr = JSONObject(lastJson).optJSONArray("n") ?: return out
            // Array entries that are not objects are skipped instead of failing the whole parse.
            for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { out += it }
        } catch (_: Throwable) {}
        return out
    }
}
