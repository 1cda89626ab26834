/*
 * Builds the vehicle auction listing screen from a server JSON message whose view is
 * "auctionList", inside the shared root container held by HypeServices. The layout is a 1400×750
 * design scaled to fit the root and split into three columns: vehicle summary, listing form and
 * sale details. Button clicks are filtered through isCurrent, which compares the session token,
 * service 210, the data object and the root against what HypeServices holds, so clicks on a
 * replaced screen do nothing. The status label is published through HypeServices.status so the
 * submit handler can show errors on it.
 */
package com.zalvator.game.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.InputFilter
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.math.BigInteger
import kotlin.math.min
import org.json.JSONObject

/** Painel de lista do leilão de veículos. */
object HypeAuctionListPanel {
    @SuppressLint("SetTextI18n")
    fun render(j: JSONObject) {
        // Returns without drawing when there is no activity or no root, or when the message is for
        // another view or HypeAuction.valid rejects it.
        val activity = HypeServices.activity ?: return
        val root = HypeServices.root ?: return
        if (j.optString("view") != "auctionList" || !HypeAuction.valid(j)) return
        // The token is captured once so isCurrent can later tell whether HypeServices has moved on
        // to another session.
        val token = HypeServices.token
        // Before layout the root can report 0 width or height, so the screen size is used instead.
        val width = if (root.width > 0) root.width else activity.resources.displayMetrics.widthPixels
        val height = if (root.height > 0) root.height else activity.resources.displayMetrics.heightPixels
        // Margem de 1% da menor dimensão em cada lado; escala máxima 1.15.
        val scaleSafetyPx = min(width, height) * 0.01f * 2f
        // For 1920×1080 the margin is 21.6 px, giving 1.356 by width and 1.411 by height, so the
        // cap of 1.15 applies. For 1280×720 the result is (1280−14.4)/1400 ≈ 0.904.
        val scale = minOf(1.15f, min((width - scaleSafetyPx) / 1400f, (height - scaleSafetyPx) / 750f))
        // Never returns less than 1, so thin strokes and small paddings don't disappear at small
        // scales.
        fun pixel(value: Int) = (value * scale).toInt().coerceAtLeast(1)
        val panel = 0xFF1A1A1A.toInt(); val card = 0xFF1A1A1A.toInt()
        val purple = 0xFFC93D3D.toInt(); val white = 0xFFF4F4F4.toInt(); val muted = 0xFF969696.toInt()
        fun background(fill: Int = panel, stroke: Int = 0xFF292929.toInt()) =
            GradientDrawable().apply { setColor(fill); cornerRadius = pixel(8).toFloat(); setStroke(pixel(1), stroke) }
        // Identity checks (===) mean a new JSON object or a new root makes the screen stale, even
        // if it holds the same content.
        fun isCurrent(target: FrameLayout) =
            HypeServices.token == token && HypeServices.service == 210 && HypeServices.data === j && HypeServices.root === target
        // If the font asset can't be loaded, the exception is caught and the default typeface is
        // used.
        val typeface = runCatching { Typeface.createFromAsset(activity.assets, "fonts/hype_garage_outfit.ttf") }.getOrDefault(Typeface.DEFAULT)
        fun text(value: String, size: Int, color: Int = white, bold: Boolean = false) =
            TextView(activity).apply { text = value; setTextColor(color); setTextSize(TypedValue.COMPLEX_UNIT_PX, pixel(size).toFloat()); includeFontPadding = false; gravity = Gravity.CENTER_VERTICAL; setTypeface(typeface); setFontVariationSettings(if (bold) "'wght' 600" else "'wght' 400") }
        fun button(label: String, active: Boolean = false, action: () -> Unit) =
            text(label, 14, white, true).apply {
                gravity = Gravity.CENTER; background = background(if (active) purple else card); isFocusable = true; contentDescription = label
                // Clicks are ignored while a request is pending (waiting) or once this screen is
                // no longer current.
                setOnClickListener { if (isCurrent(root) && !HypeServices.waiting) action() }
            }
        // The backdrop is kept behind the panel, and the previous content is cleared before new
        // views are added. The root itself is made transparent so only the backdrop tints the
        // screen.
        HypeRadialBackdrop.keepBehind(activity, root, 0x77000000)
        HypeRadialBackdrop.clearContent(root)
        root.setBackgroundColor(Color.TRANSPARENT)
        val body = LinearLayout(activity).apply {
            background = background(0xF2111111.toInt())
            // Clipping to the outline lets children be cut to the rounded corners of the
            // background.
            clipToOutline = true
        }
        root.addView(body, FrameLayout.LayoutParams(pixel(1400), pixel(750), Gravity.CENTER))
        fun column(width: Int) = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; body.addView(this, LinearLayout.LayoutParams(pixel(width), ViewGroup.LayoutParams.MATCH_PARENT)) }
        // The three column widths add up to exactly the 1400 design width of the body.
        val left = column(280); val center = column(840); val right = column(280)
        left.addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL; setPadding(pixel(16), pixel(12), pixel(12), pixel(12))
            addView(text("LEILÃO", 20, white, true), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
            addView(button("SAIR") { HypeServices.dismiss() }, LinearLayout.LayoutParams(pixel(70), pixel(52)))
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pixel(76)))
        // The slot number is padded to two digits, so slot 3 shows as "VAGA 03".
        left.addView(
            text("VAGA ${j.optInt("slot").toString().padStart(2, '0')}", 14, muted, true).apply { setPadding(pixel(16), 0, pixel(16), 0) },
            LinearLayout.LayoutParams(-1, pixel(44))
        )
        left.addView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            background = background(stroke = purple)
            setPadding(pixel(12), pixel(12), pixel(12), pixel(12))
            addView(ImageView(activity).apply { setImageBitmap(HypeVehicleArt.picture(j.optInt("model"), activity)); scaleType = ImageView.ScaleType.FIT_CENTER }, LinearLayout.LayoutParams(-1, pixel(126)))
            addView(text("VEÍCULO #${j.optInt("owned")}", 16, white, true))
            addView(text(j.optString("plate").ifBlank { "Sem placa" }, 13, muted))
        }, LinearLayout.LayoutParams(-1, -2).apply { setMargins(pixel(16), 0, pixel(16), pixel(16)) })
        left.addView(
            text("ANUNCIAR VEÍCULO", 11, muted, true).apply { setPadding(pixel(16), 0, 0, 0) },
            LinearLayout.LayoutParams(-1, pixel(38))
        )
        left.addView(text("Defina o valor e o prazo para esta vaga.", 13, muted).apply { setPadding(pixel(16), 0, pixel(16), 0) })
        center.addView(text("NOVO ANÚNCIO", 13, muted, true).apply { gravity = Gravity.CENTER; setBackgroundColor(0xFF1A1A1A.toInt()) }, LinearLayout.LayoutParams(-1, pixel(48)))
        center.addView(ImageView(activity).apply { setImageBitmap(HypeVehicleArt.picture(j.optInt("model"), activity)); scaleType = ImageView.ScaleType.FIT_CENTER }, LinearLayout.LayoutParams(-1, 0, 1f).apply { setMargins(pixel(50), pixel(10), pixel(50), pixel(10)) })
        // This is mutable state captured by the duration buttons and the submit handler. Its start
        // value of 4 matches the initial rate text of 400.
        var hours = 4
        val rate = text("Taxa de exposição: ${HypeServices.money(400)}", 13, muted)
        center.addView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            background = background(); setPadding(pixel(18), pixel(16), pixel(18), pixel(16))
            addView(text("VALOR DO ANÚNCIO", 11, muted, true))
            val field = HypeEditText(activity).apply {
                inputType = InputType.TYPE_CLASS_NUMBER; setSingleLine(true); filters = arrayOf(InputFilter.LengthFilter(65))
                hint = "Valor em reais"; setTextColor(white); setHintTextColor(muted); textSize = 18f
                background = background(); setPadding(pixel(14), pixel(8), pixel(14), pixel(8))
            }
            addView(field, LinearLayout.LayoutParams(-1, pixel(52)).apply { topMargin = pixel(8); bottomMargin = pixel(12) })
            val buttons = mutableListOf<TextView>()
            addView(LinearLayout(activity).apply {
                listOf(4, 6, 8, 10, 12, 24).forEach { amount ->
                    addView(button("${amount}h", amount == hours) {
                        // Every button is recoloured on each click so that only the chosen
                        // duration stays highlighted. The rate shown is hours × 100, so picking
                        // 12h displays money(1200).
                        hours = amount; buttons.forEachIndexed { index, view -> view.background = background(if (listOf(4, 6, 8, 10, 12, 24)[index] == hours) purple else card) }; rate.text = "Taxa de exposição: ${HypeServices.money(hours * 100L)}"
                    }.also(buttons::add), LinearLayout.LayoutParams(0, pixel(44), 1f).apply { rightMargin = pixel(6) })
                }
            })
            addView(rate, LinearLayout.LayoutParams(-1, pixel(34)))
            addView(button("ANUNCIAR VEÍCULO", true) {
                // Leading zeros are stripped, so "0050" becomes "50", and an input of only zeros
                // becomes empty.
                val valueText = field.text.toString().trim().trimStart('0')
                val min = BigInteger.valueOf(j.optLong("minimum"))
                // The pattern allows at most 65 digits with no leading zero, which matches the
                // 65-character input filter. BigInteger avoids overflow on long values, and any
                // parse failure counts as invalid.
                val valid = Regex("[1-9][0-9]{0,64}").matches(valueText) &&
                    runCatching { BigInteger(valueText) >= min }.getOrDefault(false)
                // The normalised digit string is sent, not the raw text. For example, "0050"
                // against a minimum of 100 fails and shows the minimum on the status label.
                if (valid) HypeServices.send(2, hours, valueText) else HypeServices.status?.text = "Valor mínimo: ${HypeServices.money(j.optLong("minimum"))}"
            }, LinearLayout.LayoutParams(-1, pixel(54)))
        }, LinearLayout.LayoutParams(-1, -2).apply { setMargins(pixel(22), 0, pixel(22), pixel(24)) })
        val details = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(pixel(16), pixel(16), pixel(16), pixel(16)) }
        right.addView(ScrollView(activity).apply { isVerticalScrollBarEnabled = false; addView(details) }, LinearLayout.LayoutParams(-1, -1))
        details.addView(text("DETALHES DA VENDA", 11, muted, true).apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(-1, pixel(42)))
        fun detail(label: String, value: String) = details.addView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL; background = background(); setPadding(pixel(14), pixel(12), pixel(14), pixel(12))
            addView(text(label, 10, muted)); addView(text(value, 16, white, true), LinearLayout.LayoutParams(-1, -2).apply { topMargin = pixel(8) })
        }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = pixel(10) })
        // The values come from optLong, so a missing key shows as money(0).
        detail("VALOR NA CONCESSIONÁRIA", HypeServices.money(j.optLong("reference")))
        detail("VALOR MÍNIMO", HypeServices.money(j.optLong("minimum")))
        detail("TAXA POR HORA", HypeServices.money(j.optLong("hourly")))
        details.addView(text("A taxa é cobrada ao anunciar. Após a venda, o valor é creditado no banco.", 12, muted))
        val status = text("", 14, 0xFFC93D3D.toInt()).apply { gravity = Gravity.CENTER; maxLines = 2 }
        // The status label is published before any click can happen, so the submit handler's
        // HypeServices.status reference points to this label.
        HypeServices.status = status
        // The status label is added last, so it sits above the body, aligned to the bottom centre
        // of the root.
        root.addView(status, FrameLayout.LayoutParams(pixel(1400), pixel(32), Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM))
    }
}
