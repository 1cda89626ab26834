/*
 * Rebuilds the whole dealership preview screen inside HypeServices.root from the car list, the
 * current car, the paint palette and a ready flag. It draws a header with back and exit buttons,
 * an info card, an actions panel with specs, paint swatches and buy and test-drive buttons, a
 * carousel of every car, and a status line. Every size comes from one scale factor based on the
 * root's size compared with 1920x1080. The screen keeps no selection state of its own: each tap is
 * passed to a callback. Performance figures are filled in later by polling the native bridge.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Space
import android.widget.TextView
import org.json.JSONObject
import java.util.Locale

internal object HypeDealerPreview {
    /**
     * Does nothing if either HypeServices.activity or HypeServices.root is null. While ready is
     * false, paint, buy, custom-colour and test-drive controls are dimmed and ignore taps, but the
     * carousel, details and navigation still work. The color argument is the id of the selected
     * entry in colors, whose pairs hold a swatch id and an ARGB value.
     */
    fun render(
        cars: List<JSONObject>, car: JSONObject, color: Int, colors: List<Pair<Int, Long>>,
        ready: Boolean, onSelect: (Int) -> Unit, onPaint: (Int) -> Unit,
        onCustom: () -> Unit, onBuy: (JSONObject) -> Unit, onTest: (JSONObject) -> Unit,
        onInfo: (JSONObject) -> Unit, onBack: () -> Unit
    ) {
        val activity = HypeServices.activity ?: return
        val root = HypeServices.root ?: return
        val metrics = activity.resources.displayMetrics
        // Before the first layout the root reports a size of zero, so the display size is used
        // instead.
        val width = if (root.width > 0) root.width else metrics.widthPixels
        val height = if (root.height > 0) root.height else metrics.heightPixels
        // The smaller axis ratio keeps the 16:9 design inside the screen, and 1.18 enlarges it.
        // For a 1280x720 root both ratios are 0.667, so scale is 0.787 and px(scale, 22) gives 17.
        val scale = minOf(width / 1920f, height / 1080f) * 1.18f
        val textColor = 0xFFE8EAE4.toInt()
        val accent = 0xFFC93D3D.toInt()
        val muted = 0xFFA3AAA2.toInt()

        // Truncates toward zero and never returns less than 1. For example, px(0.4f, 1) gives 1
        // instead of 0, so strokes and margins never disappear.
        fun px(factor: Float, value: Int): Int = (value * factor).toInt().coerceAtLeast(1)

        // Builds a square-cornered box with a one-unit scaled stroke. It is shared by cards,
        // buttons and panels.
        fun cardBackground(factor: Float, fill: Int = 0xF2111412.toInt(), line: Int = 0xFF343B35.toInt(),
                           radius: Int = 8): GradientDrawable = GradientDrawable().apply {
            setColor(fill)
            cornerRadius = 0f
            setStroke(px(factor, 1), line)
        }

        // Base text factory: scaled pixel size, the HypeOrgStyle face and at most two lines.
        fun label(activity: Activity, factor: Float, value: String, size: Int = 14, color: Int = textColor,
                  bold: Boolean = false): TextView = TextView(activity).apply {
            text = value
            setTextColor(color)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, px(factor, size).toFloat())
            typeface = HypeOrgStyle.face(activity, bold)
            includeFontPadding = false
            maxLines = 2
        }

        // A disabled button is drawn at 45% alpha and keeps its listener. That listener checks
        // isEnabled and HypeServices.waiting, so taps do nothing while either blocks them.
        fun button(activity: Activity, factor: Float, title: String, enabled: Boolean = true,
                   tone: Int = 0xF2111412.toInt(), onClick: () -> Unit): TextView {
            val view = label(activity, factor, title, 14, textColor, true)
            view.gravity = Gravity.CENTER
            view.maxLines = 1
            view.isEnabled = enabled
            view.isClickable = true
            view.isFocusable = true
            view.alpha = if (enabled) 1f else .45f
            // The stroke uses the accent colour only when the fill tone is the accent colour, as
            // with the buy button. Any other tone gets the neutral border.
            view.background = cardBackground(factor, tone, if (tone != accent) 0xFF343B35.toInt() else accent)
            view.setPadding(px(factor, 14), 0, px(factor, 14), 0)
            view.setOnClickListener { if (view.isEnabled && !HypeServices.waiting) onClick() }
            return view
        }

        // Each call first clears the previous screen, so render can be called again for every
        // change of car, colour or readiness.
        root.removeAllViews(); root.setBackgroundColor(0x00000000)

        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(px(scale, 22), px(scale, 16), px(scale, 22), px(scale, 12))
        }
        root.addView(content, FrameLayout.LayoutParams(-1, -1))

        val top = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL }
        // The listener set here replaces the guarded one that button installed. Back therefore
        // calls onBack even while HypeServices.waiting is set. The exit button below works the
        // same way.
        top.addView(button(activity, scale, "‹  Catálogo") { }
            .apply { setOnClickListener { onBack() } },
            LinearLayout.LayoutParams(-2, px(scale, 44)))
        top.addView(label(activity, scale, "CONCESSIONÁRIA", 15, muted, true).apply {
            gravity = Gravity.CENTER; letterSpacing = 0.18f
            setShadowLayer(px(scale, 3).toFloat(), 0f, px(scale, 1).toFloat(), 0xCC000000.toInt())
        }, LinearLayout.LayoutParams(0, -2, 1f))
        top.addView(button(activity, scale, "SAIR") { }
            .apply { setOnClickListener { HypeServices.dismiss() } },
            LinearLayout.LayoutParams(px(scale, 96), px(scale, 44)))
        content.addView(top)

        val body = LinearLayout(activity)
        // Zero height with weight 1 lets the body take all the vertical space left between the
        // header and the fixed-height carousel and status line.
        content.addView(body, LinearLayout.LayoutParams(-1, 0, 1f).apply {
            topMargin = px(scale, 14); bottomMargin = px(scale, 12)
        })
        val side = px(scale, 380)

        val gallery = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(px(scale, 20), px(scale, 18), px(scale, 20), px(scale, 18))
            background = cardBackground(scale)
        }
        gallery.addView(label(activity, scale, car.optString("category").uppercase(Locale.ROOT), 11,
            muted, true).apply { letterSpacing = 0.14f })
        gallery.addView(label(activity, scale, car.optString("name"), 26, textColor, true),
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = px(scale, 8) })
        gallery.addView(label(activity, scale, HypeServices.money(dealerPrice(car)), 20,
            0xFF00D46B.toInt(), true), LinearLayout.LayoutParams(-1, -2).apply { topMargin = px(scale, 10) })
        // Until ready, the loading text is shown whatever the stock is. After that, a stock of
        // zero or less shows the sold-out text in the accent colour.
        gallery.addView(label(activity, scale,
            when {
                !ready -> "Carregando prévia…"
                car.optInt("stock") > 0 -> "${car.optInt("stock")} em estoque"
                else -> "Esgotado"
            }, 12, if (ready && car.optInt("stock") <= 0) accent else muted),
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = px(scale, 10) })
        // The info card and the actions panel share the same scaled width of 380. The Space
        // between them absorbs the rest of the row.
        body.addView(gallery, LinearLayout.LayoutParams(side, -2))

        // Spacer between the info card and the actions panel.
        body.addView(Space(activity), LinearLayout.LayoutParams(0, -1, 1f))

        val actions = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(px(scale, 18), px(scale, 16), px(scale, 18), px(scale, 16))
            background = cardBackground(scale)
        }
        body.addView(actions, LinearLayout.LayoutParams(side, -1))

        val specsColumn = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        val specsScroll = ScrollView(activity).apply {
            isVerticalScrollBarEnabled = false; addView(specsColumn)
        }
        // The weighted scroll view fills the panel's height above the buy and test-drive buttons.
        // Those buttons stay pinned at the bottom while the spec list scrolls.
        actions.addView(specsScroll, LinearLayout.LayoutParams(-1, 0, 1f).apply { bottomMargin = px(scale, 12) })
        specsColumn.addView(label(activity, scale, "FICHA DO VEÍCULO", 11, muted, true).apply {
            letterSpacing = 0.14f
        }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = px(scale, 8) })
        // Adds a label/value row with a fixed scaled height to the spec column. It returns the
        // value view so the performance poll can overwrite the placeholder later.
        fun spec(title: String, value: String): TextView {
            val row = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL }
            row.addView(label(activity, scale, title, 13, muted, false),
                LinearLayout.LayoutParams(0, -2, 1f))
            val valueView = label(activity, scale, value, 13, textColor, true)
            row.addView(valueView)
            specsColumn.addView(row, LinearLayout.LayoutParams(-1, px(scale, 26)))
            return valueView
        }

        val pending = "Carregando…"
        val speed = spec("Velocidade máxima", pending)
        val acceleration = spec("Aceleração", pending)
        val brake = spec("Freios", pending)
        val traction = spec("Aderência", pending)
        val mass = spec("Peso", pending)
        // The token is captured at render time. A poll that runs after HypeServices.token has
        // changed stops without touching the views.
        val token = HypeServices.token
        val model = car.optInt("model")
        var remaining = 40
        // Polls the native bridge until the model's performance data is available, up to 40 retries.
        fun loadPerformance() {
            // Polling also stops once the column has left the window, for example after the next
            // render calls removeAllViews.
            if (!specsColumn.isAttachedToWindow || HypeServices.token != token) return
            // A native result that throws or is not valid JSON becomes null and counts as not yet
            // available.
            val payload = runCatching { JSONObject(BigMapBridge.nativeVehiclePerformance(model)) }.getOrNull()
            // A reply only counts if it is for this exact model and contains a speed. Anything
            // else schedules another try 150 ms later. Starting from 40, that is at most 41
            // attempts over about six seconds.
            if (payload != null && payload.optInt("model") == model && payload.has("speed")) {
                speed.text = "${payload.optDouble("speed").toInt()} km/h"
                // The Brazilian locale uses a comma separator, so an accel value of 1.5 shows as
                // "1,50 · coef.". Speed and mass are truncated, so 212.9 km/h shows as 212.
                acceleration.text = String.format(Locale("pt", "BR"), "%.2f · coef.", payload.optDouble("accel"))
                brake.text = String.format(Locale("pt", "BR"), "%.2f · coef.", payload.optDouble("brake"))
                traction.text = String.format(Locale("pt", "BR"), "%.2f · coef.", payload.optDouble("traction"))
                mass.text = "${payload.optDouble("mass").toInt()} kg"
            } else if (remaining-- > 0) specsColumn.postDelayed(::loadPerformance, 150)
        }
        specsColumn.post(::loadPerformance)
        // These rows come straight from the car JSON and show a dash when a key is absent, instead
        // of a zero value from optInt.
        spec("Porta-malas", if (car.has("trunk")) "${car.optInt("trunk")} kg" else "—")
        spec("Porta-luvas", if (car.has("glovebox")) "${car.optInt("glovebox")} kg" else "—")
        spec("Tanque", if (car.has("tank")) "${car.optInt("tank")} L" else "—")
        spec("Assentos", if (car.has("seats")) car.optInt("seats").toString() else "—")
        specsColumn.addView(label(activity, scale, "Valores da configuração do veículo.", 10,
            muted),
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = px(scale, 4) })

        specsColumn.addView(label(activity, scale, "COR", 11, muted, true).apply {
            letterSpacing = 0.14f
        }, LinearLayout.LayoutParams(-1, -2).apply {
            topMargin = px(scale, 12); bottomMargin = px(scale, 8)
        })

        val paintRow = LinearLayout(activity)
        // Only the swatch whose id equals color shows the check mark and the thicker stroke.
        for ((id, argb) in colors) {
            val selected = id == color
            paintRow.addView(label(activity, scale, if (selected) "✓" else "", 16,
                if (argb and 0xFFFFFF > 0x808080) 0xF20D0F0E.toInt() else textColor, true).apply {
                gravity = Gravity.CENTER; isClickable = true; isFocusable = true; alpha = if (ready) 1f else .45f
                background = GradientDrawable().apply { setColor(argb.toInt())
                    cornerRadius = 0f; setStroke(px(scale, if (selected) 2 else 1),
                        if (selected) textColor else 0x66777777) }
                contentDescription = "Cor GTA $id"
                // A tap only calls onPaint with the swatch id. The new selection appears only when
                // the caller renders again with the new color.
                setOnClickListener { if (ready && !HypeServices.waiting) onPaint(id) }
            }, LinearLayout.LayoutParams(px(scale, 40), px(scale, 40)).apply { rightMargin = px(scale, 8) })
        }
        specsColumn.addView(HorizontalScrollView(activity).apply {
            isHorizontalScrollBarEnabled = false; addView(paintRow)
        }, LinearLayout.LayoutParams(-1, px(scale, 40)))
        specsColumn.addView(LinearLayout(activity).apply {
            addView(button(activity, scale, "Outra cor", ready,
                onClick = onCustom), LinearLayout.LayoutParams(0, px(scale, 42), 1f))
            addView(button(activity, scale, "Detalhes") { onInfo(car) },
                LinearLayout.LayoutParams(0, px(scale, 42), 1f).apply { leftMargin = px(scale, 8) })
        }, LinearLayout.LayoutParams(-1, px(scale, 42)).apply { topMargin = px(scale, 12) })

        val stock = car.optInt("stock")
        // The buy button uses the accent tone and is enabled only when ready and stock is
        // positive. A missing stock key reads as 0, so the car shows as sold out.
        actions.addView(button(activity, scale, if (stock > 0) "Comprar" else "Esgotado", ready && stock > 0,
            tone = accent) { onBuy(car) },
            LinearLayout.LayoutParams(-1, px(scale, 48)))
        actions.addView(button(activity, scale, "Test-drive", ready) { onTest(car) },
            LinearLayout.LayoutParams(-1, px(scale, 42))
            .apply { topMargin = px(scale, 8) })

        val carouselInner = LinearLayout(activity)
        val carouselScroll = HorizontalScrollView(activity).apply { isHorizontalScrollBarEnabled = false
            addView(carouselInner) }
        var selectedIndex = 0
        val cardWidth = px(scale, 190)
        val cardGap = px(scale, 10)
        for (index in cars.indices) {
            val item = cars[index]
            // The current car is matched by the "id" field. If no item matches, selectedIndex
            // stays 0 and no card is highlighted.
            val chosen = item.optInt("id") == car.optInt("id")
            if (chosen) selectedIndex = index
            val card = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL; background = cardBackground(scale,
                    if (chosen) 0xF02A1414.toInt() else 0xF2111412.toInt(),
                    if (chosen) accent else 0xFF343B35.toInt())
                setPadding(px(scale, 10), px(scale, 8), px(scale, 10), px(scale, 10))
                contentDescription = "Prévia de ${item.optString("name")}"
                // A tap passes the item's id to onSelect, unless HypeServices.waiting is set.
                isClickable = true; isFocusable = true; setOnClickListener { if (!HypeServices.waiting) onSelect(item.optInt("id")) }
            }
            card.addView(ImageView(activity).apply { scaleType = ImageView.ScaleType.FIT_CENTER
                HypeVehicleArt.bind(this, item.optInt("model")) },
                LinearLayout.LayoutParams(-1, 0, 1f))
            card.addView(label(activity, scale, item.optString("name"), 12,
                if (chosen) textColor else 0xFFC8C8C8.toInt(), chosen).apply {
                maxLines = 1; ellipsize = TextUtils.TruncateAt.END },
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = px(scale, 6) })
            carouselInner.addView(card, LinearLayout.LayoutParams(cardWidth, -1).apply {
                rightMargin = cardGap
            })
        }
        content.addView(carouselScroll, LinearLayout.LayoutParams(-1, px(scale, 150)))
        // The scroll is posted so it runs after layout, once the carousel's content has a width to
        // scroll within.
        carouselScroll.post {
            // Centres the chosen card on the screen width, clamped at 0. At scale 1 with index 5
            // on a 1920 root: 5 × 200 − 960 + 95 = 135.
            carouselScroll.scrollTo((selectedIndex * (cardWidth + cardGap) - width / 2 + cardWidth / 2).coerceAtLeast(0), 0)
        }

        val status = label(activity, scale, "", 11, muted)
        content.addView(status, LinearLayout.LayoutParams(-1, px(scale, 16)))
        // The empty status label is registered last, so HypeServices can write messages into this
        // screen's bottom line.
        HypeServices.status = status
    }

}
