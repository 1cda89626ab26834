/*
 * Builds the mining job's screen inside the shared root container from the JSON state held in
 * HypeServices. Stage 7 with nui mode 1 and intro 0 hands the whole screen to HypeMinerView plus a
 * bottom status line. A nonzero intro builds a centered panel with either the five-step tutorial
 * or the shift summary and its action buttons, and any other payload dismisses the UI. Buttons and
 * view callbacks report back through HypeServices.send, and HypeServices.status is replaced on
 * every render so later status text lands in the view just built.
 */
package com.zalvator.game.ui

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.math.min
import org.json.JSONException

object HypeMinerWork {

    // O raio é aceito, mas a superfície usa o estilo padrão do HypeOrgStyle.
    private fun jobSurface(color: Int = 0xF2111412.toInt(), radius: Float = 0f): GradientDrawable =
        HypeOrgStyle.surface(color)

    /**
     * The try/finally restyles whatever is in the root on every exit, including early returns and
     * the dismiss branch; a JSONException from a malformed actions entry still propagates after
     * that styling.
     */
    @Throws(JSONException::class)
    fun render() {
        try {
            val activity = HypeServices.activity ?: return
            val root = HypeServices.root ?: return
            val data = HypeServices.data ?: return

            // Audio is prepared before the branch, so this also happens for payloads that only
            // dismiss.
            HypeMinerAudio.prepare(activity)

            // Only a nonzero intro, or stage 7 with nui mode 1, reaches the screen-building code;
            // stage 7 in mode 0 or with nui absent falls to dismiss.
            if (data.optInt("intro") != 0 || (data.optInt("stage") == 7 && data.optJSONObject("nui")?.optInt("mode") == 1)) {
                // Only a HypeRadialBackdrop in the first slot gets close() before the root is
                // cleared; other children are just removed.
                val previous = root.getChildAt(0)
                (previous as? HypeRadialBackdrop)?.close()
                root.removeAllViews()
                root.setBackgroundColor(Color.TRANSPARENT)
                // With intro 0 this is reachable only through the stage-7, mode-1 case; a nonzero
                // intro skips ahead to the panel.
                if (data.optJSONObject("nui") != null && data.optInt("intro") == 0) {
                    // The callback reads nui mode from data at click time: id 3 with mode 0
                    // becomes send(42, 2), and every other choice becomes send(43, id, text).
                    root.addView(
                        HypeMinerView(activity, data, { id, text ->
                            if (id == 3 && data.optJSONObject("nui")?.optInt("mode") == 0) HypeServices.send(42, 2) else HypeServices.send(43, id, text)
                        }, { HypeServices.dismiss() }, { HypeServices.waiting }),
                        FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    )
                    // Replaces any earlier HypeServices.status with a plain line pinned to the
                    // bottom at a fixed px(0.030f) height.
                    HypeServices.status = TextView(activity).apply {
                        textSize = 12f
                        setTextColor(0xFFB8B8B8.toInt())
                        gravity = Gravity.CENTER
                    }
                    root.addView(
                        HypeServices.status,
                        FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, HypeServices.px(0.030f), Gravity.BOTTOM).apply {
                            bottomMargin = HypeServices.px(0.008f)
                        }
                    )
                    return
                }
            } else {
                // Every payload outside the two screen cases ends here and draws nothing.
                HypeServices.dismiss()
                return
            }

            // Only an intro of exactly 1 shows the tutorial; another nonzero value such as 2 still
            // builds the panel, but with the shift summary.
            val intro = data.optInt("intro") == 1
            val panel = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                background = jobSurface(0xFF151515.toInt(), 0.016f)
                setPadding(HypeServices.px(0.035f), HypeServices.px(0.025f), HypeServices.px(0.035f), HypeServices.px(0.025f))
            }
            // Width is the smaller of px(0.88f) and 92% of the screen width; on a 1080-pixel-wide
            // screen the second term is 993.
            root.addView(
                panel,
                FrameLayout.LayoutParams(
                    min(HypeServices.px(0.88f), (activity.resources.displayMetrics.widthPixels * 0.92f).toInt()),
                    HypeServices.px(0.74f),
                    Gravity.CENTER,
                ),
            )

            panel.addView(HypeServices.label("MINERADORA HYPE  /  HUNTER QUARRY", 0.015f, 0xFFC93D3D.toInt(), true))
            panel.addView(
                HypeServices.label(if (intro) "Da rocha ao minério" else data.optString("title", "Seu turno na pedreira"), 0.030f, 0xFFF2F3F4.toInt(), true),
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                    topMargin = HypeServices.px(0.012f)
                }
            )

            val scroll = ScrollView(activity).apply { isVerticalScrollBarEnabled = false }
            val body = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
            scroll.addView(body)
            // Height 0 with weight 1 gives the scroll whatever space the title, status line and
            // bottom button leave, so long content scrolls inside it.
            panel.addView(scroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f).apply { topMargin = HypeServices.px(0.018f) })

            if (intro) {
                listOf(
                    "Use sua ferramenta" to "Compre uma ferramenta na loja, abra a mochila e toque em Usar. Sua roupa de trabalho é colocada ao iniciar o turno.",
                    "Extraia a rocha" to "Siga a marcação da sua jazida e interaja com cada rocha. A animação conclui a quebra sem abrir uma tela.",
                    "Leve seu lote" to "Quebre as três rochas da sua jazida. Recolha todos os fragmentos de uma vez na bacia e leve à balança.",
                    "Separe o material" to "Depois da pesagem, separe as pedras na bancada. Ao concluir, elas vão para sua mochila.",
                    "Extraia e guarde" to "Leve as pedras com minério da mochila ao quebrador: uma por ciclo. Depois, funda, lapide ou venda seus minerais.",
                ).forEachIndexed { index, step ->
                    val card = LinearLayout(activity).apply {
                        orientation = LinearLayout.VERTICAL
                        setPadding(HypeServices.px(0.016f), HypeServices.px(0.010f), HypeServices.px(0.016f), HypeServices.px(0.010f))
                    }
                    // Step numbers are zero-padded to two digits, so index 0 shows as "01".
                    card.addView(HypeServices.label("${(index + 1).toString().padStart(2, '0')}  ${step.first}", 0.019f, 0xFFF2F3F4.toInt(), true))
                    card.addView(
                        HypeServices.label(step.second, 0.016f, 0xFFADB3B8.toInt()),
                        LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                            topMargin = HypeServices.px(0.005f)
                        }
                    )
                    body.addView(card, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                        bottomMargin = HypeServices.px(0.010f)
                    })
                }
            } else {
                body.addView(
                    HypeServices.label(data.optString("hint"), 0.021f, 0xFFF2F3F4.toInt()),
                    LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                )
                body.addView(
                    HypeServices.label("Nível pessoal ${data.optInt("level", 1)} · emprego ${data.optInt("jobLevel", 1)}  •  ${data.optInt("done")} lotes neste turno", 0.016f, 0xFFADB3B8.toInt()),
                    LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                        topMargin = HypeServices.px(0.018f)
                    }
                )
                // The completed-lot line appears only for a positive reward; a zero or missing
                // reward hides it.
                if (data.optInt("reward") > 0) {
                    body.addView(
                        HypeServices.label("Lote concluído: ${HypeServices.money(data.optLong("reward"))}  +${data.optInt("accountXpReward")} XP pessoal", 0.018f, 0xFFC93D3D.toInt(), true),
                        LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                            topMargin = HypeServices.px(0.010f)
                        }
                    )
                }
                // At most six actions are drawn even if the array is longer, and a missing array
                // draws none.
                data.optJSONArray("actions")?.let { actions ->
                    for (index in 0 until actions.length().coerceAtMost(6)) {
                        val action = actions.getJSONObject(index)
                        val id = action.optInt("id")
                        body.addView(
                            HypeServices.buttonPrimary(action.optString("label")) {
                                // Ids 40, 41 and 44 go out as bare commands; any other id is sent
                                // as send(42, id).
                                if (id in setOf(40, 41, 44)) HypeServices.send(id) else HypeServices.send(42, id)
                            },
                            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, HypeServices.px(0.058f)).apply {
                                topMargin = HypeServices.px(0.012f)
                            }
                        )
                    }
                }
            }

            // This XP line is added in both tutorial and shift modes, below the body content.
            body.addView(
                HypeServices.label("Por lote: +${data.optInt("accountXpReward")} XP pessoal · +${data.optInt("jobXpReward")} XP do emprego", 0.016f, 0xFFC93D3D.toInt(), true),
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                    topMargin = HypeServices.px(0.010f)
                }
            )
            // The status label sits inside the panel, just above the bottom button.
            HypeServices.status = HypeServices.label("", 0.015f, 0xFFADB3B8.toInt())
            panel.addView(HypeServices.status, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, HypeServices.px(0.030f)))
            panel.addView(
                HypeServices.buttonPrimary(if (intro) "Começar meu turno" else "Continuar trabalhando") { HypeServices.dismiss() },
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, HypeServices.px(0.058f)).apply {
                    topMargin = HypeServices.px(0.010f)
                }
            )
        } finally {
            // This runs even after an early return or a throw, and does nothing if root is null.
            HypeServices.root?.let { HypeOrgStyle.styleTree(it) }
        }
    }
}
