/*
 * Shared UI helpers: a light ink color, a thin text shadow sized with HypeServices.px, and a price
 * reader for dealer JSON payloads.
 */
package com.zalvator.game.ui

import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.drawable.RippleDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import java.util.Locale
import org.json.JSONObject

/** Cor de tinta clara usada no texto. */
val INK = 0xFFDDE1E4.toInt()

/** Sombra de tinta fina — lê em qualquer fundo, sem cercar o texto. */
fun TextView.legible(): TextView {
    setShadowLayer(HypeServices.px(0.004f).toFloat(), 0f, HypeServices.px(0.0015f).toFloat(), 0xE6000000.toInt())
    return this
}

/** Preço do payload: `purchasePrice`, senão `price`. */
fun dealerPrice(j: JSONObject): Long = j.optLong("purchasePrice", j.optLong("price"))

/*
 * Runs the vehicle dealership screen as a singleton. It keeps the selected vehicle, the chosen
 * paint, the category filter and the request awaiting a reply, and hands drawing of the main panel
 * to HypeDealerPanel, or to HypeGarage in owned mode. User actions leave through HypeServices.send
 * with an action code: 1 selects a vehicle or color, 2 buys and 3 starts a test-drive. lastAction
 * records the pending code so that accept, failed, unconfirmedPurchase or closed can react to the
 * server's answer, and a rejected action 1 rolls the color back to colorBefore. Every dialog goes
 * through the shared modal helper, and custom colors are snapped to the nearest CARCOLS entry.
 */
object HypeDealer {
    /**
     * Id of the current vehicle, overwritten from the server's "selected" key in accept and passed
     * to the panel and to color sends.
     */
    private var selected = 0
    /**
     * GTA color index of the current paint, used as the param of selection, color and test-drive
     * sends and written into the purchase contract.
     */
    private var color = 1
    private val BRUSH = "M7 14c-1.66 0-3 1.34-3 3 0 1.31-1.16 2-2 2 .92 1.22 2.49 2 4 2 2.21 0 4-1.79 4-4 0-1.66-1.34-3-3-3zm13.71-9.37l-1.34-1.34c-.39-.39-1.02-.39-1.41 0L9 12.25 11.75 15l8.96-8.96c.39-.39.39-1.02 0-1.41z"
    /**
     * The open category popup, or null; closePopup and the popup's dismiss listener both clear it.
     */
    private var dropdown: PopupWindow? = null
    /**
     * Category picked in the dropdown; the row equal to it is highlighted, and picking it again
     * skips the re-render.
     */
    private var filter = "Todos"
    /**
     * When true, render draws the player's garage instead of the dealer panel; the garage's back
     * callback clears it.
     */
    private var owned = false
    /**
     * Code of the request awaiting a reply (1 selection or color, 2 purchase, 3 test-drive), or 0
     * when none is pending.
     */
    private var lastAction = 0
    /**
     * Color to restore if an action-1 request is rejected; it is captured just before the color
     * changes or a selection is sent.
     */
    private var colorBefore = 1

    /**
     * Returns every field to its start value and resets the panel and garage helpers, so a
     * reopened dealer has no pending action, the default filter and no garage view.
     */
    fun reset() { selected = 0; color = 1; filter = "Todos"; owned = false; lastAction = 0; colorBefore = 1; HypeDealerPanel.reset(); HypeGarage.reset() }

    /**
     * Applies a successful reply; a missing "selected" or "color" key keeps the current value
     * through optInt's default, and the panel is told which vehicle is now confirmed.
     */
    fun accept(j: JSONObject) {
        lastAction = 0
        selected = j.optInt("selected", selected)
        color = j.optInt("color", color)
        HypeDealerPanel.confirmSelection(selected)
    }

    fun failed(message: String, exit: Boolean = false) {
        // The pending action is read and cleared first, so a later failure cannot reuse it.
        val action = lastAction; lastAction = 0
        // Null data means the dealer never finished opening, so the root is emptied and the dialog
        // will close the dealer instead of re-rendering.
        val loading = HypeServices.data == null
        // Example: lastAction 1 after a change from color 1 to 6 restores color 1 and rolls back
        // the panel's selection before the re-render.
        if (action == 1) { HypeDealerPanel.selectionFailed(); color = colorBefore }
        if (!loading && !exit) render()
        if (loading) HypeServices.root?.removeAllViews()
        // Title precedence: purchase and test-drive failures win over the loading case, which wins
        // over the generic title; the dialog closes the dealer when loading or when the caller
        // asked to exit.
        refused(
            when { action == 2 -> "COMPRA NÃO REALIZADA"; action == 3 -> "TEST-DRIVE NÃO INICIADO"; loading -> "NÃO FOI POSSÍVEL ABRIR A CONCESSIONÁRIA"; else -> "PEDIDO NÃO REALIZADO" },
            message, loading || exit
        )
    }

    /**
     * Used when a purchase reply carried no confirmation; closing this dialog always dismisses the
     * dealer so the player checks vehicles and balance first.
     */
    fun unconfirmedPurchase() {
        lastAction = 0
        refused("COMPRA SEM CONFIRMAÇÃO", "O servidor não confirmou a compra. Confira Meus veículos e seu saldo antes de tentar novamente.", exit = true)
    }

    /**
     * The dealer views are removed before the message, and closing the dialog dismisses the whole
     * dealer.
     */
    fun closed(message: String) {
        lastAction = 0
        HypeServices.root?.removeAllViews()
        refused("CONCESSIONÁRIA FECHADA", message, exit = true)
    }

    /**
     * Shows a message modal; with exit set, both the close glyph and the button run onClose, which
     * calls HypeServices.dismiss, otherwise the dealer stays open underneath.
     */
    private fun refused(title: String, message: String, exit: Boolean) {
        val s = HypeServices
        modal(title, fraction = 0.60f, onClose = { if (exit) s.dismiss() }) { c, close ->
            c.addView(s.label(message, 0.021f, 0xFFF2F3F4.toInt()))
            c.addView(s.button(if (exit) "Fechar" else "Entendi") { close() }.apply { background = s.outline() },
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, s.px(0.055f)).apply { topMargin = s.px(0.022f) })
        }
    }

    /**
     * Records the action before sending so a failure can be matched to it; for action 1 it also
     * snapshots the color so failed can restore it.
     */
    private fun sendTracked(action: Int, vehicle: Int, params: String) {
        if (action == 1) colorBefore = color
        lastAction = action
        HypeServices.send(action, vehicle, params)
    }

    // Cores oferecidas no painel: índice de cor do GTA e o ARGB mostrado.
    private val colors: List<Pair<Int, Long>> = listOf(
        1 to 0xFFF5F5F5L, 6 to 0xFFD78E10L, 65 to 0xFF8E8C46L, 16 to 0xFF335F3FL,
        5 to 0xFF86446EL, 86 to 0xFF2E5B20L, 3 to 0xFF840410L, 126 to 0xFFEC6AAEL,
        7 to 0xFF4C75B7L, 93 to 0xFF0F6A89L, 120 to 0xFF9B8B80L, 15 to 0xFF9CA1A3L,
        0 to 0xFF000000L, 125 to 0xFF1B376DL, 2 to 0xFF2A77A1L, 8 to 0xFFBDBEC6L
    )

    /**
     * Indexed by GTA color index; each entry is packed red, green and blue bytes without alpha,
     * which tint adds and nearest unpacks by shifting.
     */
    private val CARCOLS = intArrayOf(0, 16119285, 2783137, 8651792, 2504505, 8799342, 14126608, 5010871, 12435142,
        6189170, 4610426, 6646393, 6127245, 5790042, 14080726, 10264995, 3366719, 7540250, 8063530, 10460564,
        3886712, 7548478, 6889019, 9867660, 5330009, 4144709, 10856871, 6511706, 4016744, 9934226, 4333345, 6235947,
        8688811, 7764860, 6579300, 5920594, 2434343, 2964021, 9675670, 7174792, 2234648, 7300959, 8133674, 6228501,
        1652774, 6101792, 10328178, 8025440, 9999750, 11382960, 8685960, 3166021, 5071464, 1450568, 2568011,
        8217174, 10396843, 10259825, 7149602, 5138561, 10263704, 9532231, 6691878, 9739679, 10790821, 9342022,
        3414558, 6978188, 11185550, 11245711, 8724270, 7307927, 5789779, 10135440, 6298147, 2105388, 10789014,
        11181444, 7873067, 930157, 7481919, 8089950, 7609640, 1977906, 5059119, 8133444, 3037984, 3758723, 7153719,
        10986127, 11514289, 3555669, 7171182, 1010313, 2116459, 2834007, 10198941, 7111829, 20064, 11443071,
        4222095, 2041147, 11244150, 1262963, 9863532, 6580330, 1069186, 10590595, 3692180, 5396065, 8350038,
        9212570, 5860999, 4666674, 4481615, 7539239, 2241623, 6556955, 10726854, 6903891, 10193792, 6425372,
        5987678, 6439976, 7542823, 1783661, 15493806)
    /**
     * Clamps the index to the table ends, so a negative color shows entry 0 and a too-large one
     * shows the last entry, and forces full opacity by OR-ing in the alpha byte.
     */
    private fun tint(i: Int) = (CARCOLS[i.coerceIn(0, CARCOLS.size - 1)] or 0xFF000000.toInt())
    /**
     * Linear scan for the entry with the smallest squared RGB distance; ties keep the lower index
     * because only a strictly smaller distance replaces the best. Example: entry 0x102030 against
     * input (16, 32, 64) gives d 0, e 0, f -32 and dist 1024.
     */
    private fun nearest(r: Int, g: Int, b: Int): Int {
        var best = Int.MAX_VALUE; var idx = 0
        CARCOLS.forEachIndexed { i, c ->
            val d = r - (c shr 16 and 255); val e = g - (c shr 8 and 255); val f = b - (c and 255)
            val dist = d*d + e*e + f*f
            if (dist < best) { best = dist; idx = i }
        }
        return idx
    }

    /**
     * Does nothing when no popup is open; otherwise it dismisses the popup and drops the
     * reference.
     */
    fun closePopup() { dropdown?.dismiss(); dropdown = null }

    private fun picture(model: Int): Bitmap? = HypeVehicleArt.picture(model)

    /**
     * Opens the category dropdown under anchor with one row per entry. Any earlier popup is closed
     * first so only one exists, and nothing opens before the anchor has a measured width, which
     * the popup copies, or when the list is empty.
     */
    private fun categories(anchor: View, all: List<String>) {
        val s = HypeServices
        closePopup()
        val a = s.activity ?: return
        if (anchor.width <= 0 || all.isEmpty()) return
        // Despite its name, this small pixel size serves as the list padding and enters the height
        // sum.
        val density = s.px(0.004f)
        val list = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(density, density, density, density)
        }
        val scroll = ScrollView(a).apply {
            isVerticalScrollBarEnabled = false
            isFillViewport = false
            addView(list)
        }
        val rows = all
        // Height is one row per category plus top and bottom padding, capped at maxHeight so long
        // lists scroll instead of growing. Example: three rows need 3 row heights plus 2 paddings.
        val contentHeight = s.px(0.046f) * rows.size + density * 2
        val maxHeight = s.px(0.29f)
        // The last argument makes the popup focusable so it takes touches and back presses; the
        // instance is stored in dropdown at once so closePopup can reach it.
        val popup = PopupWindow(scroll, anchor.width, contentHeight.coerceAtMost(maxHeight), true).also { dropdown = it }
        popup.setBackgroundDrawable(s.bg(0xF01C2022.toInt(), 0.004f).apply { setStroke(s.px(0.001f), 0x66FFFFFF) })
        popup.isOutsideTouchable = true
        popup.elevation = 0f

        rows.forEach { item ->
            val selected = item == filter
            list.addView(FrameLayout(a).apply {
                contentDescription = "Categoria $item"
                isFocusable = true
                isClickable = true
                this.isSelected = selected
                // Ripple over a red-tinted background for the current row and a transparent one
                // otherwise; the third drawable is the mask that bounds the ripple.
                background = RippleDrawable(
                    ColorStateList.valueOf(0x22FFFFFF),
                    s.bg(if (selected) 0x26C93D3D else 0, 0.002f),
                    s.bg(0xFFF2F3F4.toInt(), 0.002f)
                )
                setOnClickListener {
                    // Clicks are ignored while HypeServices waits for a reply; choosing the
                    // current filter only closes the popup, while a new filter triggers a full
                    // render.
                    if (!s.waiting) {
                        val unchanged = filter == item
                        filter = item
                        closePopup()
                        if (!unchanged) s.render()
                    }
                }
                addView(s.label(item, 0.017f, if (selected) 0xFFF2F3F4.toInt() else 0xFFADB3B8.toInt()).apply {
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                }, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT).apply {
                    leftMargin = s.px(0.013f); rightMargin = s.px(0.039f)
                })
                // The current row also gets an accent bar at the start edge and a check icon at
                // the end.
                if (selected) {
                    addView(View(a).apply { setBackgroundColor(0xFFC93D3D.toInt()) },
                        FrameLayout.LayoutParams(s.px(0.002f), s.px(0.022f), Gravity.START or Gravity.CENTER_VERTICAL))
                    addView(ImageView(a).apply {
                        setImageDrawable(SvgIconDrawable("M5 12l4 4L19 6", 0xFFC93D3D.toInt(), 24f, 2f))
                    }, FrameLayout.LayoutParams(s.px(0.018f), s.px(0.018f), Gravity.END or Gravity.CENTER_VERTICAL).apply {
                        rightMargin = s.px(0.012f)
                    })
                }
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, s.px(0.046f)))
        }
        // The anchor shows as selected with its tagged chevron flipped while the popup is open;
        // the dismiss listener undoes both.
        anchor.isSelected = true
        anchor.findViewWithTag<ImageView?>("categoryChevron")?.rotation = 180f
        popup.setOnDismissListener {
            anchor.isSelected = false
            anchor.findViewWithTag<ImageView?>("categoryChevron")?.rotation = 0f
            // Clears the field only if it still points at this popup, so a late dismiss of an old
            // popup cannot drop a newer reference.
            if (dropdown === popup) dropdown = null
        }
        popup.showAsDropDown(anchor, 0, s.px(0.005f))
    }

    /**
     * Adds a title and value row above a thin bar whose filled part is value divided by max of the
     * bar width; a negative value shows a dash and, like zero, draws no fill.
     */
    internal fun spec(parent: LinearLayout, title: String, value: Int, unit: String, max: Int) {
        val s = HypeServices
        val a = s.activity ?: return
        parent.addView(LinearLayout(a).apply {
            addView(s.label(title, 0.0145f, INK).legible(),
                LinearLayout.LayoutParams(0, s.px(0.035f), 1f))
            addView(s.label(if (value < 0) "—" else "$value $unit", 0.0145f).legible(),
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, s.px(0.035f)))
        })
        val bar = FrameLayout(a).apply { background = s.bg(0x443C3C3C, 0.002f) }
        parent.addView(bar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, s.px(0.005f)).apply {
            bottomMargin = s.px(0.009f)
        })
        // O preenchimento depende da largura medida, por isso é feito depois do layout.
        if (value > 0) bar.post {
            // The fill is clamped to between 1 px and the bar width. Example: bar 200 px, value
            // 150 and max 300 give 100 px, while a value above max stops at 200 px.
            bar.addView(View(a).apply { background = s.bg(0xFFC93D3D.toInt(), 0.002f) },
                FrameLayout.LayoutParams((bar.width * value.toFloat() / max).toInt().coerceIn(1, bar.width.coerceAtLeast(1)),
                    FrameLayout.LayoutParams.MATCH_PARENT))
        }
    }

    private fun outline() = HypeOrgStyle.surface(0xE6090B0A.toInt())

    /**
     * Rebuilds the dealer screen and does nothing until both the activity and data exist. Any open
     * dropdown is closed first because the views it anchors to are replaced. Otherwise the panel
     * gets the current state plus callbacks for vehicle choice, swatches, custom color, purchase,
     * test-drive, info and opening the garage.
     */
    fun render() {
        val s = HypeServices
        if (s.activity == null) return
        val d = s.data ?: return
        closePopup()
        if (owned) {
            // The garage's back callback leaves owned mode and re-renders through HypeServices.
            HypeGarage.render(true) { owned = false; s.render() }
            return
        }
        // Choosing a vehicle sends action 1 with the current color as the param, unless a reply is
        // still pending.
        HypeDealerPanel.render(d, selected, color, colors, { id ->
            if (!s.waiting) sendTracked(1, id.toInt(), color.toString())
        }, { c ->
            if (!s.waiting && color != c) {
                // A swatch equal to the applied color sends nothing; otherwise it sets colorBefore
                // and lastAction the same way sendTracked does, so a rejection restores the
                // previous color.
                colorBefore = color
                color = c
                lastAction = 1
                s.send(1, selected, c.toString())
            }
        }, { rgbModal() }, { car -> confirm(car) }, { car -> testDrive(car) },
            { car -> info(car) }) { owned = true; s.render() }
    }

    /**
     * Builds a dialog inside a full-screen overlay on HypeServices.root and returns silently
     * without an activity or root. The overlay is clickable so touches never reach the views
     * beneath. Width comes from fraction through px, and an END anchor adds a right margin that
     * keeps the dialog off the edge. build receives the body and the close function.
     */
    private fun modal(
        title: String,
        fraction: Float = 0.62f,
        anchor: Int = Gravity.CENTER,
        scrim: Int = 0x96000000.toInt(),
        onClose: () -> Unit = {},
        build: (LinearLayout, () -> Unit) -> Unit
    ) {
        val s = HypeServices
        val a = s.activity ?: return
        val root = s.root ?: return
        val overlay = FrameLayout(a).apply { isClickable = true; setBackgroundColor(scrim) }
        val dialog = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            background = HypeOrgStyle.surface()
            setPadding(s.px(0.028f), s.px(0.022f), s.px(0.028f), s.px(0.022f))
        }
        overlay.addView(dialog, FrameLayout.LayoutParams(s.px(fraction), ViewGroup.LayoutParams.WRAP_CONTENT, anchor).apply {
            if ((anchor and Gravity.END) == Gravity.END) rightMargin = s.px(0.02f)
        })
        root.addView(overlay, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // Close removes only this overlay and then runs onClose; the header glyph and the
        // builder's buttons share it, so every close path runs the callback.
        val close = { root.removeView(overlay); onClose() }
        dialog.addView(LinearLayout(a).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(View(a).apply { setBackgroundColor(0xFFC93D3D.toInt()) },
                LinearLayout.LayoutParams(s.px(0.0035f), s.px(0.028f)).apply { rightMargin = s.px(0.012f) })
            addView(s.label(title, 0.023f, 0xFFF2F3F4.toInt(), true), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(HypeGlyph.set(s.label("", 0.019f), "close").apply {
                gravity = Gravity.CENTER
                background = s.bg(0xFF191919.toInt(), 0.004f)
                isClickable = true; isFocusable = true; setOnClickListener { close() }
            }, LinearLayout.LayoutParams(s.px(0.042f), s.px(0.042f)))
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            bottomMargin = s.px(0.014f)
        })
        build(dialog, close)
        // Runs after build so the styling reaches the caller's content as well as the header.
        HypeOrgStyle.styleTree(dialog)
    }

    /** Ficha técnica informativa (não configura a compra). */
    private fun info(car: JSONObject) {
        // Performance rows come from the native bridge, the rest from the car JSON.
        val s = HypeServices
        modal("INFORMAÇÕES") { body, close ->
            body.addView(s.label(car.optString("name"), 0.026f, 0xFFF2F3F4.toInt(), true))
            body.addView(s.label(car.optString("category"), 0.016f, 0xFFC93D3D.toInt(), true),
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    .apply { bottomMargin = s.px(0.014f) })
            // Without an activity the body keeps only the name and category.
            val activity = s.activity ?: return@modal
            val rows = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
            body.addView(ScrollView(activity).apply { addView(rows) },
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, s.px(0.25f)))
            // The token snapshot stops refresh once HypeServices moves to a new token, and the
            // attachment check stops it once the dialog is closed.
            val token = s.token
            val model = car.optInt("model")
            var attempts = 0

            fun row(name: String, value: String) {
                rows.addView(LinearLayout(activity).apply {
                    addView(s.label(name, 0.016f, INK), LinearLayout.LayoutParams(0, s.px(0.031f), 1f))
                    addView(s.label(value, 0.016f, 0xFFF2F3F4.toInt(), true),
                        LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, s.px(0.031f)))
                })
            }

            // Os dados de desempenho vêm do veículo carregado; tenta de novo enquanto ele não existe.
            fun refresh() {
                if (s.token != token || !rows.isAttachedToWindow) return
                // Rows are rebuilt on every attempt so retries never stack duplicates.
                rows.removeAllViews()
                // A bridge failure or unparsable text counts as not loaded; a reply is accepted
                // only for this model and only with a speed key.
                val perf = runCatching { JSONObject(BigMapBridge.nativeVehiclePerformance(model)) }.getOrNull()
                if (perf != null && perf.optInt("model") == model && perf.has("speed")) {
                    row("Velocidade máxima", "${perf.optDouble("speed").toInt()} km/h")
                    // The pt-BR locale puts a comma in the decimals, so 1.5 shows as 1,50.
                    row("Aceleração", String.format(Locale("pt", "BR"), "%.2f · coef.", perf.optDouble("accel")))
                    row("Freios", String.format(Locale("pt", "BR"), "%.2f · coef.", perf.optDouble("brake")))
                    row("Aderência", String.format(Locale("pt", "BR"), "%.2f · coef.", perf.optDouble("traction")))
                    row("Peso", "${perf.optDouble("mass").toInt()} kg")
                } else {
                    row("Desempenho", "Carregando veículo…")
                    // The count is compared before it grows, so at most 30 retries run 150 ms
                    // apart, about 4.5 s, after which the placeholder stays.
                    if (attempts++ < 30) rows.postDelayed({ refresh() }, 150L)
                }
                row("Assentos", car.optInt("seats").toString())
                // Missing keys show a dash instead of 0, while seats always shows a number because
                // optInt defaults to 0.
                row("Porta-malas", if (car.has("trunk")) "${car.optInt("trunk")} kg" else "—")
                row("Porta-luvas", if (car.has("glovebox")) "${car.optInt("glovebox")} kg" else "—")
                row("Tanque", if (car.has("tank")) "${car.optInt("tank")} L" else "—")
            }

            // Posted so the first run happens once rows is attached; run directly, the attachment
            // check would fail and no row would ever appear.
            rows.post { refresh() }
            body.addView(s.label("Valores da configuração do veículo. A velocidade atingida depende do percurso. Test-drive: R$ 100 no débito, por até 60 segundos.",
                0.014f, INK))
            body.addView(s.button("Entendi") { close() }.apply { background = s.outline() },
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, s.px(0.055f)).apply { topMargin = s.px(0.022f) })
        }
    }

    /** Confirma antes de usar o servidor; o pedido só segue após a assinatura do contrato. */
    private fun confirm(car: JSONObject) {
        val s = HypeServices
        val activity = s.activity ?: return
        // The price is computed once when the dialog opens, so the shown price, the shortfall and
        // the quote all use the same c.
        val c = dealerPrice(car)
        modal("CONFIRMAR COMPRA", 0.56f) { body, close ->
            body.addView(s.label(car.optString("name"), 0.026f, 0xFFF2F3F4.toInt(), true))
            body.addView(s.label(car.optString("category"), 0.016f, 0xFFC93D3D.toInt(), true),
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    .apply { bottomMargin = s.px(0.014f) })
            body.addView(LinearLayout(activity).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(View(activity).apply {
                    background = s.bg(tint(color), 0.003f).apply { setStroke(s.px(0.0015f), 0x66FFFFFF) }
                }, LinearLayout.LayoutParams(s.px(0.03f), s.px(0.03f)).apply { rightMargin = s.px(0.01f) })
                addView(s.label("Cor GTA $color", 0.017f, INK))
                addView(s.label(s.money(c), 0.026f, 0xFFFFBC57.toInt(), true).apply { gravity = Gravity.END },
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                .apply { bottomMargin = s.px(0.014f) })
            body.addView(s.label("Pagamento: dinheiro em mãos", 0.017f, INK))
            // A missing cash or balance key reads as -1, which hides the cash line and the
            // shortfall advice.
            val cash = s.data?.optLong("cash", -1L) ?: -1L
            val bank = s.data?.optLong("balance", -1L) ?: -1L
            if (cash >= 0L) body.addView(s.label("Você tem ${s.money(cash)} em mãos.", 0.017f, INK))
            // Example: price 50 000 and cash 20 000 leave 30 000 missing; bank 40 000 advises
            // withdrawing 30 000, bank 10 000 says 20 000 still lacks, unknown bank just states 30
            // 000.
            if (cash in 0 until c) {
                val missing = c - cash
                val detail = when {
                    bank >= missing -> "Saque ${s.money(missing)} no caixa eletrônico para pagar em mãos."
                    bank >= 0L -> "Mesmo sacando os ${s.money(bank)} do banco, ainda faltam ${s.money(missing - bank)}."
                    else -> "Faltam ${s.money(missing)} em mãos."
                }
                body.addView(s.label(detail, 0.017f, 0xFFFFBC57.toInt()))
            }
            body.addView(s.label("Após a compra, retire em Meus veículos pelo radial.", 0.017f, INK)
                .apply { setPadding(0, s.px(0.01f), 0, 0) })
            body.addView(LinearLayout(activity).apply {
                addView(s.button("Cancelar") { close() }.apply { background = s.outline() },
                    LinearLayout.LayoutParams(0, s.px(0.055f), 1f))
                addView(s.button("Confirmar compra") {
                    // The dialog closes before the contract; the purchase is sent only from the
                    // callback given to HypeSignPaper, and only if the token is unchanged and no
                    // reply is pending.
                    close()
                    val root = s.root ?: return@button
                    val token = s.token
                    // Color is captured now so the contract text and the sent quote agree even if
                    // the color changes before signing.
                    val shade = color
                    // {name} carries no dollar sign, so Kotlin leaves it as literal text in the
                    // string passed on.
                    val text = "Pelo presente instrumento, a Concessionária Hype e o(a) Sr(a). {name} acordam a compra e venda do veículo ${car.optString("name")}, cor GTA $shade, " +
                        "pelo valor de ${s.money(c)}, pago em dinheiro.\nO COMPRADOR declara ter conferido o veículo e assume, " +
                        "a partir desta data, a responsabilidade por seu uso e conservação."
                    HypeSignPaper.show(root, "Contrato de Compra e Venda", "Concessionária Hype", text, "Comprador(a)",
                        "Veículo", car.optString("name")) {
                        if (s.token == token && !s.waiting) {
                            // When the data sets purchaseQuote, the shown price is appended.
                            // Example: color 6 and price 50000 give "6,0,50000", otherwise "6,0".
                            val quote = if (s.data?.optBoolean("purchaseQuote") == true) "$shade,0,$c" else "$shade,0"
                            sendTracked(2, car.optInt("id"), quote)
                        }
                    }
                }, LinearLayout.LayoutParams(0, s.px(0.055f), 1f).apply { leftMargin = s.px(0.014f) })
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = s.px(0.022f) })
        }
    }

    /**
     * Confirms a test-drive; paying closes the dialog and, unless a reply is pending, sends action 3
     * with the current color, setting lastAction so a rejection gets the test-drive title.
     */
    private fun testDrive(car: JSONObject) {
        val s = HypeServices
        val activity = s.activity ?: return
        modal("TEST-DRIVE", 0.50f) { body, close ->
            body.addView(s.label("${car.optString("name")} por até 60 segundos.", 0.022f, 0xFFF2F3F4.toInt(), true))
            body.addView(s.label("Taxa de R$ 100 no débito. Sair do veículo encerra o teste.", 0.017f, INK))
            body.addView(LinearLayout(activity).apply {
                addView(s.button("Cancelar") { close() }.apply { background = s.outline() },
                    LinearLayout.LayoutParams(0, s.px(0.055f), 1f))
                addView(s.button("Pagar e iniciar") { close(); if (!s.waiting) { lastAction = 3; s.send(3, car.optInt("id"), color.toString()) } },
                    LinearLayout.LayoutParams(0, s.px(0.055f), 1f).apply { leftMargin = s.px(0.014f) })
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = s.px(0.022f) })
        }
    }

    /** O modal contém a roda, a barra de brilho e a visualização. */
    private fun rgbModal() {
        val s = HypeServices
        val activity = s.activity ?: return
        // Right-anchored dialog with a light scrim; the wheel's RGB is snapped to a CARCOLS index,
        // and only that index is ever sent.
        modal("COR PERSONALIZADA", 0.55f, Gravity.END or Gravity.CENTER_VERTICAL, 0x30000000) { body, close ->
            var picked = color.coerceIn(0, CARCOLS.size - 1)
            val preview = View(activity).apply { background = chip(s, picked) }
            val label = s.label("Cor GTA $picked", 0.017f, INK)
            val wheel = HypeColorPickerView(activity).apply {
                // Each pick updates the preview chip and label at once; nothing is sent until the
                // apply button.
                onColorPicked = { r, g, b ->
                    picked = nearest(r, g, b)
                    preview.background = chip(s, picked); label.text = "Cor GTA $picked"
                }
            }
            body.addView(wheel, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, s.px(0.20f)))
            body.addView(LinearLayout(activity).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(s.label("Brilho", 0.016f, INK), LinearLayout.LayoutParams(s.px(0.08f), LinearLayout.LayoutParams.WRAP_CONTENT))
                addView(SeekBar(activity).apply {
                    max = 100; progress = 100
                    setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                        // The 0..100 slider maps to brightness 0.0..1.0 and starts at full.
                        override fun onProgressChanged(b: SeekBar, p: Int, f: Boolean) { wheel.brightness = p / 100f }
                        override fun onStartTrackingTouch(b: SeekBar) {}; override fun onStopTrackingTouch(b: SeekBar) {}
                    }) }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = s.px(0.012f) })
            body.addView(LinearLayout(activity).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(preview, LinearLayout.LayoutParams(s.px(0.04f), s.px(0.04f)).apply { rightMargin = s.px(0.012f) })
                addView(label, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
                addView(s.label("A pintura usa a cor oficial mais próxima.", 0.014f, INK).apply { gravity = Gravity.END },
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = s.px(0.014f) })
            // An unchanged index only closes; a new one saves colorBefore and sets lastAction 1 so
            // failed can revert it, then sends it for the selected vehicle.
            body.addView(s.button("Aplicar cor") { close(); if (!s.waiting && color != picked) { colorBefore = color; color = picked; lastAction = 1; s.send(1, selected, picked.toString()) } },
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, s.px(0.055f)).apply { topMargin = s.px(0.02f) })
            val initial = CARCOLS[picked]
            // Set after layout through post, from the RGB unpacked from the starting entry, so the
            // wheel opens on the current color.
            wheel.post { wheel.setColor(initial shr 16 and 255, initial shr 8 and 255, initial and 255) }
        }
    }

    /**
     * Same swatch look as the purchase dialog's color square: a tinted fill with a translucent
     * white stroke.
     */
    private fun chip(s: HypeServices, i: Int) = s.bg(tint(i), 0.003f).apply { setStroke(s.px(0.0015f), 0x66FFFFFF) }
}
