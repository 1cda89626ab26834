/*
 * Builds an admin screen for job settings, with one tab per job group. The screen is rebuilt from
 * scratch on every call to render, and the selected tab is kept in the object between calls. Each
 * rebuild reads the "fields" array from HypeServices.data and draws an editable card for every
 * field whose "group" equals the selected tab. A card keeps its own pending value locally until
 * its save button sends that value together with the field's revision through HypeServices.send.
 */
package com.zalvator.game.ui

import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import java.util.Locale

object HypeJobAdmin {
    /**
     * Index of the selected tab, from 0 to 3, used to index the three lists below. It starts at 1,
     * so the screen first opens on Burger Shot, and it stays set across later renders.
     */
    private var group = 1
    private val titles = listOf("Bônus", "Burger Shot", "Eletricista", "Minerador")
    private val descriptions = listOf(
        "Pagamento extra em todos os empregos",
        "Entregas, pedidos e tempo de preparo",
        "Chamados, distância e duração da rota",
        "Ferramentas e regeneração das jazidas"
    )
    /**
     * These lists run in parallel with titles and descriptions. Entry 0 is never read, because a
     * photo is only added when group is above 0.
     */
    private val photos = listOf("", "hud/jobs/bs-cooker-v136.webp", "hud/jobs/electrician-v142.webp", "hud/jobs/mining.png")

    fun render() {
        // If the activity, the data or the fields array is missing, nothing is drawn.
        val context = HypeServices.activity ?: return
        val data = HypeServices.data ?: return
        val fields = data.optJSONArray("fields") ?: return
        val content = HypeServices.shell("ADMINISTRAÇÃO  /  EMPREGOS")

            HypeServices.root?.setBackgroundColor(Color.TRANSPARENT)

        val tabs = LinearLayout(context)
        titles.forEachIndexed { index, title ->
            tabs.addView(HypeServices.button(title) { group = index; render() }.apply {
                background = HypeServices.outline(group == index)
            }, LinearLayout.LayoutParams(0, HypeServices.px(0.053f), 1f).apply {
                if (index > 0) leftMargin = HypeServices.px(0.012f)
            })
        }
        content.addView(tabs)

        val split = LinearLayout(context)
        content.addView(split, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f).apply {
            topMargin = HypeServices.px(0.026f)
        })

        val intro = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = HypeServices.outline()
            setPadding(HypeServices.px(0.02f), HypeServices.px(0.02f), HypeServices.px(0.02f), HypeServices.px(0.02f))
        }
        // The intro panel has weight 1 and the list beside it has 2.2, so the intro takes about
        // 1/3.2, or roughly 31%, of the width.
        split.addView(intro, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f).apply {
            rightMargin = HypeServices.px(0.028f)
        })
        if (group > 0) {
            val photo = ImageView(context).apply {
                scaleType = ImageView.ScaleType.CENTER_INSIDE
                adjustViewBounds = true
                contentDescription = titles[group]
            }
            // If the asset cannot be opened or decoded, the exception is dropped and the panel
            // renders without an image.
            try { context.assets.open(photos[group]).use { photo.setImageBitmap(BitmapFactory.decodeStream(it)) } }
            catch (_: Exception) {}
            intro.addView(photo, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        }
        intro.addView(HypeServices.label(titles[group], 0.027f, 0xFFF2F3F4.toInt(), true))
        intro.addView(HypeServices.label(descriptions[group], 0.018f, 0xFFADB3B8.toInt()).apply {
            setPadding(0, HypeServices.px(0.012f), 0, HypeServices.px(0.02f))
        })
        intro.addView(HypeServices.label(
            "Alterações confirmadas pelo servidor. Pagamentos já enviados mantêm o valor registrado.",
            0.016f, 0xFFADB3B8.toInt()
        ))
        // Only the Burger Shot and Minerador tabs get a location editor. The button dismisses this
        // screen before making the request.
        if (group == 1 || group == 3) {
            intro.addView(HypeServices.button("Editar locais de trabalho") {
                HypeServices.dismiss()
                if (group == 1) HypeBurgerAdmin.request() else HypeMinerAdmin.request()
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, HypeServices.px(0.054f)).apply {
                topMargin = HypeServices.px(0.024f)
            })
        }

        val scroll = ScrollView(context).apply { isFillViewport = true }
        val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        scroll.addView(list)
        split.addView(scroll, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 2.2f))
        // The intro panel is still shown, but the field cards are replaced by a notice when the
        // data is not marked ready.
        if (!data.optBoolean("ready")) {
            list.addView(HypeServices.label("Configurações indisponíveis. O servidor está usando os valores padrão.", 0.02f))
            return
        }
        for (index in 0 until fields.length()) {
            val field = fields.getJSONObject(index)
            if (field.optInt("group") != group) continue
            val id = field.getInt("id")
            // Each loop pass gets its own selected value, so a card's closures only change that
            // card's pending value, never the field data.
            var selected = field.getInt("value")
            val minimum = field.getInt("min")
            val maximum = field.getInt("max")
            val revision = field.getInt("revision")
            val card = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                background = HypeServices.outline()
                setPadding(HypeServices.px(0.022f), HypeServices.px(0.02f), HypeServices.px(0.022f), HypeServices.px(0.02f))
            }
            val title = field.getString("label")
            card.addView(HypeServices.label(title, 0.02f, 0xFFF2F3F4.toInt(), true))
            // This stays null for every field except id 0, so show() leaves it alone on the other
            // cards.
            var example: TextView? = null
            val value = HypeServices.label("", if (id == 0) 0.044f else 0.025f, 0xFFF2F3F4.toInt(), true)
            fun show() {
                // Field 0 is the pay multiplier, stored in tenths
                value.text = if (id == 0) String.format(Locale.forLanguageTag("pt-BR"), "%.1fx", selected / 10.0) else selected.toString()
                example?.text = "Exemplo: R$ 100 → R$ ${selected * 10}. O bônus aparece no jogo quando estiver acima de 1,0x."
            }
            card.addView(value, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, HypeServices.px(0.065f)
            ))
            if (id == 0) {
                // The bar runs from 0 to maximum − minimum and is offset by minimum. For example,
                // with min 10 and max 50 the range is 0..40. Progress 15 gives selected 25, which
                // show() turns into "2,5x" and "R$ 100 → R$ 250".
                val seek = SeekBar(context).apply {
                    max = maximum - minimum
                    progress = selected - minimum
                    contentDescription = "Multiplicador de pagamentos, 1 a 5 vezes"
                    setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                        override fun onProgressChanged(bar: SeekBar?, progress: Int, fromUser: Boolean) {
                            selected = minimum + progress
                            show()
                        }
                        override fun onStartTrackingTouch(bar: SeekBar?) {}
                        override fun onStopTrackingTouch(bar: SeekBar?) {}
                    })
                }
                card.addView(seek, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, HypeServices.px(0.07f)))
                val marks = LinearLayout(context)
                // These marks are fixed labels spread evenly under the bar and are not derived
                // from minimum or maximum.
                listOf("1,0x", "2,0x", "3,0x", "4,0x", "5,0x").forEach {
                    marks.addView(HypeServices.label(it, 0.016f, 0xFFADB3B8.toInt()).apply {
                        gravity = Gravity.CENTER
                    }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                }
                card.addView(marks)
                example = HypeServices.label("", 0.017f, 0xFFADB3B8.toInt()).apply {
                    setPadding(0, HypeServices.px(0.025f), 0, HypeServices.px(0.025f))
                }
                card.addView(example)
            } else {
                card.addView(HypeServices.button("Alterar valor  •  $minimum a $maximum") {
                    HypeTextInput.openNumeric(context, title, selected.toString(), 6) { raw ->
                        val parsed = raw.toIntOrNull()
                        // Input that does not parse or falls outside min..max only sets the status
                        // message, and selected keeps its previous value.
                        if (parsed == null || parsed !in minimum..maximum) {
                            HypeServices.status?.text = "Informe um valor de $minimum a $maximum."
                        } else { selected = parsed; show() }
                    }
                }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, HypeServices.px(0.05f)))
            }
            // This first call fills the value label, and the example label when there is one,
            // after both have been created.
            show()
            card.addView(HypeServices.buttonPrimary("Salvar alteração") {
                // The value sent is the pending one, as "selected:revision". The revision is the
                // one read when this render ran.
                HypeServices.send(2, id, "$selected:$revision")
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, HypeServices.px(0.055f)).apply {
                topMargin = HypeServices.px(0.018f)
            })
            list.addView(card, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = HypeServices.px(0.018f)
            })
        }
    }
}
