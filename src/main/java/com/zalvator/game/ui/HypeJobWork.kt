/*
 * Renders the on-screen job panel from the JSON in HypeServices.data. Depending on that JSON it
 * either dismisses, hands off to the miner, electrician or burger-assembly screens, opens a
 * fixed-size instruction dialog or a station action dialog, or builds a scrolling tablet view.
 * render is the single entry point: introMenu and stationMenu replace the contents of
 * HypeServices.root directly, while the tablet path fills the workspace of a
 * HypeJobWorkTabletFrame256 frame. Buttons either send code 13 with an action id through
 * HypeServices.send or call dismiss. The tablet path also starts self-rescheduling runnables for
 * cooking progress and a countdown, which stop once their views leave the window.
 */
package com.zalvator.game.ui

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import org.json.JSONObject
import kotlin.math.min

object HypeJobWork {
    /**
     * Builds a panel background through HypeOrgStyle.surface with the given color, defaulting to a
     * near-opaque dark tone.
     */
    private fun jobSurface(color: Int = 0xF2111412.toInt(), radius: Float = 0f): GradientDrawable =
        HypeOrgStyle.surface(color)

    /**
     * Dispatches on the JSON fields intro, stage, station, jobId and packing, with missing fields
     * read as 0 by optInt. The when branches are tried top to bottom and the first match wins, so
     * stage 6 with station 5 and packing 1 opens the burger assembly before the generic station
     * check can take it.
     */
    fun render() {
        // The try is there so the finally block runs on every path, including the early returns
        // when activity or data is null and every branch that dismisses or delegates.
        try {
            with(HypeServices) {
        val currentActivity = activity ?: return
        val json = data ?: return
        // The player guide gets the same JSON before any branch is chosen, so it sees every
        // update, even ones that end in dismiss.
        HypePlayerGuide.job(currentActivity, json)
        when {
            /* Introdução ativa ou cozinha sem estação escolhida: apenas fecha a janela. */
            json.optInt("intro") == 1 || (json.optInt("stage") == 6 && json.optInt("station") == -1) -> dismiss()
            json.optInt("jobId") == 5 -> HypeMinerWork.render()
            json.optInt("jobId") in 8..9 && json.optInt("intro") == 1 -> introMenu(electrician = true)
            json.optInt("jobId") in 8..9 -> HypeElectricianWork.render()
            json.optInt("stage") == 6 && json.optInt("station") == 5 && json.optInt("packing") == 1 -> HypeBurgerAssembly.render()
            json.optInt("stage") == 6 && json.optInt("station") >= 0 -> stationMenu(json)
            json.optInt("stage") == 6 && json.optInt("station") == -1 -> introMenu(electrician = false)
            else -> {
        // A missing jobId falls back to 7 for the tablet frame. The header image is the cooker
        // artwork at stage 6 and the delivery artwork otherwise.
        val tabletJobId = json.optInt("jobId", 7)
        val frame = HypeJobWorkTabletFrame256.create(
            json,
            json.optString("title", "Burger Shot"),
            "Turno atual",
            if (json.optInt("stage") == 6) "bs-cooker-v136.webp" else "bs-delivery-v136.webp",
            "Trabalho",
            tabletJobId,
            true
        )
        val tablet = HypeJobWorkTabletFrame256
        val parent = frame.workspace
        // isFillViewport stretches the container to at least the workspace height, so short
        // content still fills the tablet.
        val scroll = ScrollView(currentActivity).apply {
            isFillViewport = true
            isVerticalScrollBarEnabled = false
        }
        parent.addView(scroll, FrameLayout.LayoutParams(-1, -1))
        val container = LinearLayout(currentActivity).apply { orientation = LinearLayout.VERTICAL }
        scroll.addView(container)
        // The objective banner and the stats strip appear outside the kitchen stations, that is,
        // when station is -1 or stage is not 6.
        if (json.optInt("station") == -1 || json.optInt("stage") != 6) {
            val objective = tablet.text("TAREFA ATUAL", 13f, 0xFFC93D3D.toInt(), true).apply {
                setPadding(tablet.px(8), tablet.px(6), tablet.px(8), tablet.px(6))
                setBackgroundColor(0x26FFFFFF)
            }
            container.addView(objective)
            val sheet = LinearLayout(currentActivity)
            // The four cells all have width 0 and weight 1, so they share the row equally, and
            // each keeps a tablet.px(8) right margin. PAGAMENTO shows the money-formatted reward
            // only when it is above zero and "Por pedido" otherwise.
            listOf(
                "NÍVEL" to json.optInt("level", 1).toString(),
                "XP" to json.optInt("xp").toString(),
                "ENTREGAS" to json.optInt("deliveries").toString(),
                "PAGAMENTO" to if (json.optLong("reward") > 0L) money(json.optLong("reward")) else "Por pedido"
            ).forEach { item ->
                sheet.addView(LinearLayout(currentActivity).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(tablet.px(8), tablet.px(8), tablet.px(8), tablet.px(8))
                    setBackgroundColor(0x1FFFFFFF)
                    addView(tablet.text(item.first, 11f, 0xFFC93D3D.toInt(), true))
                    addView(tablet.text(item.second, 13f, bold = true))
                }, LinearLayout.LayoutParams(0, -2, 1f).apply { rightMargin = tablet.px(8) })
            }
            container.addView(sheet, LinearLayout.LayoutParams(-1, -2).apply {
                topMargin = tablet.px(8)
                bottomMargin = tablet.px(12)
            })
        }
        val firstTutorialStep = json.optInt("stage") == 6 && json.optInt("station") == -1
        if (firstTutorialStep) {
            container.addView(label("COMO FUNCIONA O TURNO", 0.022f, 0xFFF2F3F4.toInt(), true))
            val fullInstructions = label(
                "1. Use Ligar esta" + "ção para ativar os equipamentos e depois ligue a geladeira.\n" +
                    "2. No balcão, atenda o cliente e confira o pedido.\n" +
                    "3. Pegue hambúrguer e batata no freezer; copos e donut na mesa de bebidas.\n" +
                    "4. Coloque os alimentos na máquina, acompanhe o preparo e toque em remover a 100%.\n" +
                    "5. Pegue tomate e alface nas interações próprias. Coloque os produtos na bancada entre a cafeteira e o refrigerante. Monte o hambúrguer, prepare a bandeja e leve ao cliente no caixa.",
                0.019f,
                0xFFADB3B8.toInt()
            )
            container.addView(fullInstructions, LinearLayout.LayoutParams(-1, -2).apply {
                topMargin = px(0.015f)
            })
        }
        // At station 5 the packing view takes the place of the hint box. The box is attached only
        // when not packing and there is a hint or a positive reward, but its children are still
        // built in either case.
        val showPackingBoxes = json.optInt("stage") == 6 && json.optInt("station") == 5
        val instructions = LinearLayout(currentActivity).apply {
            orientation = LinearLayout.VERTICAL
            background = tablet.background(0x1FFFFFFF, 4, 0)
            setPadding(tablet.px(10), tablet.px(10), tablet.px(10), tablet.px(10))
        }
        if (!showPackingBoxes && (json.optString("hint").isNotEmpty() || json.optInt("reward") > 0)) {
            container.addView(instructions, LinearLayout.LayoutParams(-1, -2))
        }
        if (json.optString("hint").isNotEmpty()) instructions.addView(tablet.text(json.optString("hint"), 14f))
        // The reward line reads "Recebido" at stage 5 and "Ao concluir" at any other stage,
        // followed by the money-formatted reward.
        if (json.optInt("reward") > 0) instructions.addView(tablet.text("${if(json.optInt("stage")==5) "Recebido" else "Ao concluir"}  ${money(json.optLong("reward"))}", 13f, 0xFFC93D3D.toInt(), true).apply { setPadding(0, tablet.px(6), 0, 0) })
        // Order cards appear only at stations 0 and 5, for at most the first five items, each in
        // an equal-width cell with a left gap after the first.
        if (json.optInt("stage") == 6 && json.optInt("station") in listOf(0, 5)) {
            container.addView(label("PEDIDO DO CLIENTE", 0.017f, 0xFFADB3B8.toInt(), true).apply { setPadding(0, px(0.026f), 0, px(0.012f)) })
            val order = json.optJSONArray("order")
            val row = LinearLayout(currentActivity)
            container.addView(row, LinearLayout.LayoutParams(-1, -2))
            if (order != null) {
                for (i in 0 until minOf(5, order.length())) {
                    val item = order.getJSONObject(i)
                    val need = item.optInt("need")
                    val made = item.optInt("made")
                    row.addView(LinearLayout(currentActivity).apply {
                        orientation = LinearLayout.VERTICAL
                        gravity = Gravity.CENTER
                        background = HypeJobTheme.cardBackground(px(1f), 0xFF1C1E23.toInt())
                        setPadding(px(0.01f), px(0.015f), px(0.01f), px(0.015f))
                        // Items with need 0 are dimmed to 40% opacity but still occupy their slot
                        // in the row.
                        alpha = if (need == 0) 0.4f else 1f
                        // The id picks an asset name. Id 2 instead draws its icon in code and
                        // yields an empty name, so no ImageView is added for it. Any id other than
                        // 0 to 3, including negatives, gets the coffee icon.
                        val item2 = when (item.optInt("id")) {
                            0 -> "hamburger.png"
                            1 -> "batata.png"
                            2 -> {
                                addView(object : View(currentActivity) {
                                    private val p = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
                                    override fun onDraw(c: Canvas) {
                                        // Draws three concentric circles at the view center: an
                                        // outer disc with radius 0.32 of the shorter side, a
                                        // second at 86% of that, and a hole at 30% in the card
                                        // color. On a 100 x 80 view r is 25.6, giving radii 25.6,
                                        // about 22.0 and about 7.7.
                                        val r = minOf(width, height) * 0.32f
                                        p.color = 0xFFCC884C.toInt(); c.drawCircle(width * .5f, height * .5f, r, p)
                                        p.color = 0xFFECA69A.toInt(); c.drawCircle(width * .5f, height * .5f, r * .86f, p)
                                        p.color = 0xFF1C1E23.toInt(); c.drawCircle(width * .5f, height * .5f, r * .30f, p)
                                    }
                                }, LinearLayout.LayoutParams(-1, px(0.085f)))
                                ""
                            }
                            3 -> "cola.png"
                            else -> "coffee.png"
                        }
                        if (item2.isNotEmpty()) addView(ImageView(currentActivity).apply {
                            scaleType = ImageView.ScaleType.FIT_CENTER
                            // Any exception while opening or decoding the asset, such as a missing
                            // file, falls back to a drawn cup icon.
                            try {
                                currentActivity.assets.open("inventory/icons/$item2").use {
                                    setImageBitmap(android.graphics.BitmapFactory.decodeStream(it))
                                }
                            } catch (_: Exception) {
                                setImageDrawable(HypePhoneIcons.IconDrawable("cup", 0xFFF2F3F4.toInt(), 0.6f))
                            }
                        }, LinearLayout.LayoutParams(-1, px(0.085f)))
                        addView(label(item.optString("name"), 0.015f, 0xFFF2F3F4.toInt(), true).apply { gravity = Gravity.CENTER })
                        // The counter turns green only when the item is needed and fully made: 2 /
                        // 2 is green, while 1 / 2 and 0 / 0 stay grey.
                        addView(label("$made / $need", 0.022f, if (need > 0 && made == need) 0xFF82C59B.toInt() else 0xFFADB3B8.toInt(), true).apply { gravity = Gravity.CENTER })
                    }, LinearLayout.LayoutParams(0, -2, 1f).apply {
                        if (i > 0) leftMargin = px(0.01f)
                    })
                }
            }
            // At station 5 with an order present, the pack view reports a tapped slot, which is
            // sent as action 30 plus the slot, so slot 2 sends send(13, 32). Otherwise the held
            // text goes in this position.
            if (json.optInt("station") == 5 && order != null) {
                container.addView(HypeBurgerPackView(currentActivity, json) { slot ->
                    send(13, 30 + slot)
                }, LinearLayout.LayoutParams(-1, px(0.34f)).apply { topMargin = px(0.018f) })
            } else container.addView(label(json.optString("held"), 0.018f, 0xFFADB3B8.toInt()).apply { setPadding(0, px(0.018f), 0, px(0.01f)) })
        }
        // Stations other than 0 and 5 show the held text here instead, so at stage 6 it appears
        // exactly once in either layout.
        if (json.optInt("stage") == 6 && json.optInt("station") !in listOf(0, 5)) container.addView(label(json.optString("held"), 0.018f, 0xFFADB3B8.toInt()).apply { setPadding(0, px(0.018f), 0, px(0.01f)) })
        // The countdown is limited to 0..60 seconds, and 0 or a missing value shows no timer at
        // all.
        val timerSeconds = json.optInt("remaining").coerceIn(0, 60)
        if (json.optInt("cookItem") > 0) {
            // Cooking progress is extrapolated locally from the moment of rendering rather than
            // re-read from the JSON.
            val cookingStart = android.os.SystemClock.elapsedRealtime()
            val actualCookPercent = json.optInt("cookPercent").coerceIn(0, 100)
            val cook = label("", 0.02f, 0xFFC93D3D.toInt(), true)
            container.addView(cook, LinearLayout.LayoutParams(-1, px(0.045f)).apply { topMargin = px(0.012f) })
            cook.post(object : Runnable { override fun run() {
                if (!cook.isAttachedToWindow) return
                // Progress grows one percent per 100 ms elapsed and is capped at 100, so starting
                // from cookPercent 40 it shows 65% after 2.5 s. The loop redraws every 250 ms,
                // stops at 100%, and returns without rescheduling once the label is detached.
                val cooked = (actualCookPercent + ((android.os.SystemClock.elapsedRealtime() - cookingStart) / 100).toInt()).coerceAtMost(100)
                // A cookItem of 1 is labelled as the burger on the griddle, and any other positive
                // value as fries.
                cook.text = ("Hambúrguer na chapa".takeIf { json.optInt("cookItem") == 1 } ?: "Batata na fritadeira") + "  •  ${cooked}%"
                if (cooked < 100) cook.postDelayed(this, 250L)
            } })
        }
        if (timerSeconds > 0) {
            val timerLabel = label("", 0.021f, 0xFFF2F3F4.toInt(), true)
            container.addView(timerLabel, LinearLayout.LayoutParams(-1, px(0.045f)))
            val progress = ProgressBar(currentActivity, null, android.R.attr.progressBarStyleHorizontal).apply {
                // The bar counts in milliseconds, so a 12 s timer has max 12000 and its progress
                // equals the elapsed milliseconds.
                max = timerSeconds * 1000
                progressTintList = android.content.res.ColorStateList.valueOf(0xFFC93D3D.toInt())
            }
            container.addView(progress, LinearLayout.LayoutParams(-1, px(0.008f)))
            // Takes a snapshot of the shared token at render time, which is compared against the
            // current token when the countdown ends.
            val timerTask = token
            // The deadline is fixed once from the monotonic clock, so late ticks of the 200 ms
            // polling do not stretch the countdown.
            val timerEndsAt = android.os.SystemClock.elapsedRealtime() + timerSeconds * 1000L
            timerLabel.post(object : Runnable {
                override fun run() {
                    if (!timerLabel.isAttachedToWindow) return
                    val remaining = (timerEndsAt - android.os.SystemClock.elapsedRealtime()).coerceAtLeast(0L)
                    // Seconds are rounded up, so 1500 ms remaining shows 2 s and 1 ms shows 1 s.
                    // At zero the text switches to the finished message.
                    timerLabel.text = if (remaining > 0L) "Preparando • ${(remaining + 999L) / 1000L} s" else "Preparo concluído"
                    progress.progress = (timerSeconds * 1000 - remaining.toInt()).coerceIn(0, progress.max)
                    if (remaining > 0L) timerLabel.postDelayed(this, 200L)
                    // Ao fim da contagem, avisa só se a sessão ainda for a mesma e nada estiver pendente.
                    else if (token == timerTask && !waiting) send(11)
                }
            })
        }
        // At most eight actions become buttons, each sending code 13 with its own id.
        json.optJSONArray("actions")?.let { actions -> for (i in 0 until minOf(actions.length(), 8)) { val item = actions.getJSONObject(i); container.addView(buttonPrimary(item.optString("label")) { send(13, item.optInt("id")) }, LinearLayout.LayoutParams(-1, px(0.058f)).apply { topMargin = px(0.012f) }) } }
        // Always appended last, and its only action is dismiss.
        container.addView(buttonPrimary("Continuar trabalhando") { dismiss() }, LinearLayout.LayoutParams(-1, px(0.058f)).apply { topMargin = px(0.025f) })
            }
        }
            }
        } finally {
            // Styling runs after every path, so the dialogs built by introMenu and stationMenu and
            // the delegated screens also pass through HypeOrgStyle.styleTree. If root is null,
            // nothing is styled.
            HypeServices.root?.let(HypeOrgStyle::styleTree)
        }
    }

    /**
     * Replaces the root contents with a fixed-size instruction card for the kitchen or, when
     * electrician is true, for the electrician route. Only the button at the bottom closes it.
     */
    private fun introMenu(electrician: Boolean = false) {
        with(HypeServices) {
            val current = activity ?: return
            val base = root ?: return
            // A radial backdrop left as the first child is closed before removeAllViews, so it
            // receives its close call instead of only being detached.
            val backdrop = base.getChildAt(0) as? HypeRadialBackdrop
            backdrop?.close()
            base.removeAllViews()
            base.setBackgroundColor(0x00000000)
            val panel = LinearLayout(current).apply {
                orientation = LinearLayout.VERTICAL
                background = jobSurface(0xF2141519.toInt(), 0.016f)
                setPadding(px(0.035f), px(0.03f), px(0.035f), px(0.03f))
                contentDescription = if (electrician) {
                    "Instruções do eletricista sem tablet"
                } else {
                    "Instruções da cozinha sem tablet"
                }
            }
            // The width is the smaller of px(0.94f) and 90% of the screen width, which leaves a
            // margin on narrow screens. The height is fixed at px(0.82f).
            base.addView(panel, FrameLayout.LayoutParams(
                min(px(0.94f), (current.resources.displayMetrics.widthPixels * 0.9f).toInt()),
                px(0.82f),
                Gravity.CENTER
            ))
            // The electrician header uppercases the role taken from data, falling back to
            // Eletricista when data or the field is missing.
            panel.addView(label(if (electrician) {
                "HYPE ENERGIA  /  ${(data?.optString("role", "Eletricista") ?: "Eletricista").uppercase()}"
            } else "BURGER SHOT  /  CHEFE DE COZINHA", 0.016f, 0xFFC93D3D.toInt(), true))
            panel.addView(label("Seu turno começa aqui", 0.030f, 0xFFF2F3F4.toInt(), true).apply {
                layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = px(0.010f) }
            })
            panel.addView(label(if (electrician) {
                "Uma rota, três serviços. Organize o material e cuide da cidade."
            } else {
                "Prepare cada pedido do seu jeito, uma etapa de cada vez."
            }, 0.018f, 0xFFADB3B8.toInt()).apply {
                layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = px(0.008f) }
            })
            val instructionScroll = ScrollView(current).apply {
                isVerticalScrollBarEnabled = false
            }
            val content = LinearLayout(current).apply { orientation = LinearLayout.VERTICAL }
            instructionScroll.addView(content)
            // Height 0 with weight 1 gives the step list whatever space remains between the header
            // texts and the start button, and it scrolls when the five steps do not fit.
            panel.addView(instructionScroll, LinearLayout.LayoutParams(-1, 0, 1f).apply {
                topMargin = px(0.025f)
            })
            val steps = if (electrician) {
                listOf(
                    "Confira as ferramentas" to "Vá à traseira da van e interaja para separar o material da ordem.",
                    "Siga até o chamado" to "Estacione perto do ponto, sinalize com cones e pegue a escada atrás da van.",
                    "Execute o serviço" to "Apoie e suba a escada. Desligue a energia e siga as etapas da tarefa.",
                    "Guarde o material" to "Desça, recolha a escada e os cones, e feche a ordem para receber.",
                    "Complete a rota" to "O próximo chamado chega sem voltar à base. Após três serviços, retorne. Só é possível sair do turno na base."
                )
            } else {
                listOf(
                    "Ligue a esta" + "ção" to "Ative os equipamentos e depois ligue a geladeira.",
                    "Atenda o cliente" to "Confira o pedido no caixa antes de preparar.",
                    "Prepare os produtos" to "Retire ingredientes, copos e donut. Acompanhe as máquinas até100%.",
                    "Monte na bancada" to "Pegue tomate e alface. Na bancada entre cafeteira e refri, monte o hambúrguer e a bandeja.",
                    "Entregue o pedido" to "Pegue a bandeja completa e leve ao cliente no caixa."
                )
            }
            // Each step becomes a card with its 1-based number in a fixed px(0.045f)-wide column
            // and the title and detail stacked beside it.
            steps.forEachIndexed { index, (title, detail) ->
                content.addView(LinearLayout(current).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    background = HypeJobTheme.cardBackground(px(1f), 0xFF212329.toInt())
                    setPadding(px(0.012f), px(0.012f), px(0.012f), px(0.012f))
                    addView(label((index + 1).toString(), 0.021f, 0xFFC93D3D.toInt(), true).apply {
                        gravity = Gravity.CENTER
                    }, LinearLayout.LayoutParams(px(0.045f), -1))
                    addView(LinearLayout(current).apply {
                        orientation = LinearLayout.VERTICAL
                        addView(label(title, 0.019f, 0xFFF2F3F4.toInt(), true))
                        addView(label(detail, 0.016f, 0xFFADB3B8.toInt()).apply {
                            layoutParams = LinearLayout.LayoutParams(-1, -2).apply {
                                topMargin = px(0.005f)
                            }
                        })
                    }, LinearLayout.LayoutParams(0, -2, 1f))
                }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = px(0.012f) })
            }
            panel.addView(buttonPrimary("Começar meu turno") { dismiss() }, LinearLayout.LayoutParams(
                -1,
                px(0.062f)
            ).apply { topMargin = px(0.020f) })
        }
    }

    /**
     * Replaces the root contents with a centered dialog listing the station's actions over a light
     * dim, with the dialog height following the number of actions.
     */
    private fun stationMenu(job: JSONObject) {
        with(HypeServices) {
        val current = activity ?: return
        val base = root ?: return
        val backdrop = base.getChildAt(0) as? HypeRadialBackdrop
        backdrop?.close()
        base.removeAllViews()
        base.setBackgroundColor(0x33000000)
        val panel = LinearLayout(current).apply {
            orientation = LinearLayout.VERTICAL
            background = jobSurface(0xF2141519.toInt(), 0.012f).apply {
                // The stroke width is clamped to at least 1 px so the border never rounds down to
                // nothing.
                setStroke(px(0.0015f).coerceAtLeast(1), 0x33FFFFFF)
            }
            setPadding(px(0.03f), px(0.026f), px(0.03f), px(0.026f))
        }
        val actions = job.optJSONArray("actions")
        val actionCount = actions?.length() ?: 0
        // The height starts at 0.36, adds 0.068 per action counting at most eight, and is capped
        // at 0.76. No actions give 0.36, three give 0.564, and six would give 0.768, which is
        // clipped to 0.76.
        val dialogHeight = min(0.76f, 0.36f + actionCount.coerceAtMost(8) * 0.068f)
        base.addView(panel, FrameLayout.LayoutParams(
            min(px(0.62f), (current.resources.displayMetrics.widthPixels * 0.9f).toInt()),
            px(dialogHeight),
            Gravity.CENTER
        ))
        panel.addView(label("BURGER SHOT  /  COZINHA", 0.015f, 0xFFC93D3D.toInt(), true))
        panel.addView(label(job.optString("title"), 0.027f, 0xFFF2F3F4.toInt(), true).apply {
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = px(0.012f) }
        })
        panel.addView(label(job.optString("hint"), 0.018f, 0xFFADB3B8.toInt()).apply {
            layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = px(0.012f) }
        })
        // The held line is added only when it has non-blank text.
        if (job.optString("held").isNotBlank()) {
            panel.addView(label(job.optString("held"), 0.016f, 0xFFADB3B8.toInt()).apply {
                layoutParams = LinearLayout.LayoutParams(-1, -2).apply { topMargin = px(0.010f) }
            })
        }
        /* O painel tem altura fixa; a rolagem mantém todas as ações acessíveis. */
        val actionScroll = ScrollView(current).apply {
            isVerticalScrollBarEnabled = false
        }
        val actionList = LinearLayout(current).apply {
            orientation = LinearLayout.VERTICAL
        }
        panel.addView(actionScroll, LinearLayout.LayoutParams(-1, 0, 1f).apply {
            topMargin = px(0.014f)
        })
        actionScroll.addView(actionList)
        // Uses the same limit of eight as the height formula above and the same send(13, id) path
        // as the tablet buttons.
        job.optJSONArray("actions")?.let { array ->
            for (i in 0 until min(array.length(), 8)) {
                val item = array.getJSONObject(i)
                actionList.addView(buttonPrimary(item.optString("label")) { send(13, item.optInt("id")) },
                    LinearLayout.LayoutParams(-1, px(0.058f)).apply {
                        topMargin = px(0.010f)
                    })
            }
        }
        // The new label is stored in the shared HypeServices.status, so that reference now points
        // at this dialog's status line below the actions.
        status = label("", 0.015f, 0xFFADB3B8.toInt()).apply { gravity = Gravity.CENTER }
        panel.addView(status, LinearLayout.LayoutParams(-1, px(0.032f)))
        // Cancelar calls only dismiss.
        panel.addView(button("Cancelar") { dismiss() }, LinearLayout.LayoutParams(
            -1,
            px(0.055f)
        ).apply { topMargin = px(0.012f) })
        }
    }
}
