/*
 * Builds the garage screen as a three-column Android view tree inside HypeServices.root from a
 * JSON payload holding a "cars" catalogue and an "owned" vehicle list. Every call to render or
 * loading clears the previous content and rebuilds the whole panel. Selection, search and actions
 * work either by calling back out through onSelect, onDocument and onRenew, or by re-rendering
 * with new state. Between renders the object keeps only the cached typeface and the search query,
 * which filters the owned list until reset or the clear button empties it. Garage actions go
 * through HypeServices.send after a confirmation overlay, and clicks are ignored while
 * HypeServices.waiting is set.
 */
package com.zalvator.game.ui

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Singleton, so query and outfit are shared by every garage panel shown in the process.
 */
object HypeGaragePanel {
    /**
     * Extra multiplier applied to every text size after design pixels are scaled by detailedScale.
     */
    private const val FONT_BOOST = 1.22f

    // State
    private var outfit: Typeface? = null
    /**
     * Search text that survives re-renders; only reset and the "Limpar pesquisa" button empty it,
     * while the search dialog replaces it.
     */
    private var query = ""

    fun reset() { query = "" }

    /**
     * Placeholder panel shown before data arrives: empty cars and owned arrays, no-op callbacks,
     * and a back action that dismisses through HypeServices. The loading flag disables search and
     * swaps the texts for loading messages.
     */
    fun loading() {
        val empty = JSONObject().put("cars", JSONArray()).put("owned", JSONArray())
        renderPanel(empty, 0, false, {}, { _, _ -> }, { _, _ -> }, { HypeServices.dismiss() }, true)
    }

    /**
     * Entry point for real data, which always renders with loading off; selected is a vehicle id,
     * not a list index.
     */
    fun render(
        j: JSONObject,
        selected: Int,
        viaDealer: Boolean,
        onSelect: (Int) -> Unit,
        onDocument: (JSONObject, String) -> Unit,
        onRenew: (JSONObject, String) -> Unit,
        onBack: () -> Unit
    ) = renderPanel(j, selected, viaDealer, onSelect, onDocument, onRenew, onBack, false)

    /**
     * Builds the whole panel in one pass and attaches it to root. It returns early, drawing
     * nothing, when the activity, the root, or either JSON array is missing.
     */
    private fun renderPanel(
        j: JSONObject,
        selectedId: Int,
        dealer: Boolean,
        onSelect: (Int) -> Unit,
        onDocument: (JSONObject, String) -> Unit,
        onRenew: (JSONObject, String) -> Unit,
        closePause: () -> Unit,
        loading: Boolean
    ) {
        val activity = HypeServices.activity ?: return
        val root = HypeServices.root ?: return
        // The asset font is loaded once and kept in outfit for later renders.
        if (outfit == null) outfit = Typeface.createFromAsset(activity.assets, "fonts/hype_garage_outfit.ttf")
        val cars = j.optJSONArray("cars") ?: return
        val owned = j.optJSONArray("owned") ?: return
        // Uses root's measured size, and falls back to the screen size when root has not been laid
        // out yet (width or height 0).
        val rw = root.width.takeIf { it > 0 } ?: activity.resources.displayMetrics.widthPixels
        val rh = root.height.takeIf { it > 0 } ?: activity.resources.displayMetrics.heightPixels
        // The base scale fits a reference canvas and never grows past 1. Example on 1920x1080:
        // 1080/937.5=1.152 and 1920/1647=1.166, so the minimum 1.152 is capped to 1.
        val widthBaseScale = (rh / 937.5f).coerceAtMost(rw / 1647f).coerceAtMost(1f)
        val inset = 0.01f * minOf(rw, rh) * 2f
        // Allows up to 15% above the base scale while the 1400x750 shell still fits inside the
        // inset, and never drops below the base. Continuing 1920x1080: inset 21.6, candidates
        // 1.15, 1.356 and 1.411, so the scale is 1.15.
        val detailedScale = minOf(1.15f * widthBaseScale, (rw - inset) / 1400f, (rh - inset) / 750f).coerceAtLeast(widthBaseScale)
        // Converts design pixels to screen pixels, truncating and never returning 0; at scale
        // 1.15, s(750)=862.
        fun s(value: Int) = (value * detailedScale).toInt().coerceAtLeast(1)
        // In dealer mode only the default fill and stroke are swapped for the dealer palette, and
        // corners become square; colours passed in explicitly stay unchanged.
        fun panelBackground(fill: Int = 0xFF1A1A1A.toInt(), stroke: Int = 0xFF292929.toInt()) = GradientDrawable().apply {
            setColor(if (dealer && fill == 0xFF1A1A1A.toInt()) 0xF2111412.toInt() else fill)
            cornerRadius = if (dealer) 0f else s(8).toFloat()
            setStroke(s(1), if (dealer && stroke == 0xFF292929.toInt()) 0xFF343B35.toInt() else stroke)
        }
        fun font(bold: Boolean) = (if (dealer) HypeOrgStyle.face(activity, bold) else outfit)
        // The weight variation is set only on the non-dealer font.
        fun apply(tw: TextView, bold: Boolean) { if (!dealer) tw.setFontVariationSettings(if (bold) "'wght' 600" else "'wght' 400") }
        // Sizes are in design pixels: size 13 at scale 1.15 gives s(13)=14, and 14 times 1.22 is
        // about 17.1 px.
        fun text(t: String, sizePx: Int, color: Int = 0xFFF4F4F4.toInt(), bold: Boolean = false) = TextView(activity).apply {
            text = t; setTextColor(color); setTextSize(TypedValue.COMPLEX_UNIT_PX, s(sizePx) * FONT_BOOST); includeFontPadding = false; gravity = Gravity.CENTER_VERTICAL; typeface = font(bold); apply(this, bold)
        }
        // Disabled buttons are dimmed, and every click is dropped while HypeServices.waiting is
        // true.
        fun button(t: String, enabled: Boolean = true, click: () -> Unit) = text(t, 13).apply {
            gravity = Gravity.CENTER; background = panelBackground(); isEnabled = enabled; alpha = if (enabled) 1f else 0.35f
            setOnClickListener { if (!HypeServices.waiting) click() }; contentDescription = t
        }
        // Finds the catalogue entry with the same "model" by a linear scan on each call, and
        // returns null when none matches.
        fun modelFor(v: JSONObject) = (0 until cars.length()).map { cars.getJSONObject(it) }.firstOrNull { it.optInt("model") == v.optInt("model") }
        // Falls back to "Modelo <n>" when the catalogue entry is missing or its name is blank.
        fun nameFor(v: JSONObject) = modelFor(v)?.optString("name")?.takeIf { it.isNotBlank() } ?: "Modelo ${v.optInt("model")}"

        val owner = owned.let { (0 until it.length()).map(it::getJSONObject) }
        // Matches the query case-insensitively against either the display name or the plate; a
        // blank query keeps every vehicle.
        val filtered = owner.filter { query.isBlank() || nameFor(it).contains(query, true) || it.optString("plate").contains(query, true) }
        // Prefers the vehicle whose id equals selectedId. If that vehicle is filtered out, the
        // first match is shown instead, and key is null only when nothing matches.
        val key = filtered.firstOrNull { it.optInt("id") == selectedId } ?: filtered.firstOrNull()
        val detail = key?.let(::modelFor)
        // "expires" is compared in epoch seconds; 0 or a missing value means the vehicle has no
        // expiry.
        val expired = key?.let { it.optLong("expires") > 0 && it.optLong("expires") <= System.currentTimeMillis() / 1000 } == true
        val activeOut = key?.optBoolean("active") == true
        val impounded = key?.optBoolean("impounded") == true
        val dismantled = key?.optBoolean("dismantled") == true

        // Old content is cleared through HypeRadialBackdrop, with a translucent backdrop colour,
        // before the new views are added.
        HypeRadialBackdrop.keepBehind(activity, root, 0x77000000)
        HypeRadialBackdrop.clearContent(root)
        root.setBackgroundColor(Color.TRANSPARENT)
        val shell = LinearLayout(activity).apply {
            background = panelBackground(0xF2111111.toInt())
            clipToOutline = true
        }
        // The shell is fixed at 1400x750 design pixels and centred; the columns below split it
        // 280/840/280.
        root.addView(shell, FrameLayout.LayoutParams(s(1400), s(750), Gravity.CENTER))

        fun col(w: Int) = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            shell.addView(this, LinearLayout.LayoutParams(s(w), -1))
        }
        val left = col(280); val center = col(840); val right = col(280)
        val stats = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        right.addView(ScrollView(activity).apply {
            isVerticalScrollBarEnabled = false
            addView(stats)
        }, LinearLayout.LayoutParams(-1, -1))

        // Left selector.
        left.addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL; setPadding(s(16), 0, s(16), 0)
            // Initials come from the first owned vehicle's ownerName. Underscores become spaces
            // and the first letters of up to two words are joined, so "ab_cd" gives "AC"; with no
            // vehicles the fallback "Hype" gives "H".
            val initials = (owner.firstOrNull()?.optString("ownerName") ?: "Hype").replace('_', ' ').split(' ').filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1) }.uppercase()
            addView(text(initials, 14, bold = true).apply {
                gravity = Gravity.CENTER; background = panelBackground(0xFF292929.toInt()).apply { cornerRadius = s(40).toFloat() }; contentDescription = "Perfil do proprietário"
            }, LinearLayout.LayoutParams(s(40), s(40)).apply { rightMargin = s(10) })
            addView(LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                addView(text("LOGADO", 10, 0xFF969696.toInt())); addView(text(owner.firstOrNull()?.optString("ownerName")?.replace('_', ' ')?.takeIf{ it.isNotBlank() } ?: "Meus veículos", 13))
            }, LinearLayout.LayoutParams(0, -2, 1f))
            // While loading, the listener is replaced so that SAIR closes even when
            // HypeServices.waiting is set.
            addView(button("SAIR", true, closePause).apply { background = panelBackground(0xFFDB0202.toInt()); if (loading) setOnClickListener { closePause() } },
                LinearLayout.LayoutParams(s(48), s(32)))
        }, LinearLayout.LayoutParams(-1, s(60)))
        // Disabled while loading. The dialog stores the trimmed text and re-renders through render
        // with the same data and selection.
        left.addView(button(if (query.isBlank()) "Pesquisar pelo nome ou placa" else "Busca: $query", !loading) {
            HypeTextInput.open(activity, "Pesquisar veículo", query, 48, false) { query = it.trim().toString(); render(j, selectedId, dealer, onSelect, onDocument, onRenew, closePause) }
        }.apply {
            gravity = Gravity.CENTER_VERTICAL; setPadding(s(12), 0, s(12), 0)
        }, LinearLayout.LayoutParams(-1, s(38)).apply { setMargins(s(16), s(15), s(16), s(8)) })
        left.addView(ScrollView(activity).apply { isVerticalScrollBarEnabled = false; addView(LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }) }, LinearLayout.LayoutParams(-1, 0, 1f))
        // Gets the list back by position: index 2 depends on the header and the search button
        // being added to left first, so adding a view before them breaks this cast.
        val list = (left.getChildAt(2) as ScrollView).getChildAt(0) as LinearLayout
        filtered.forEach { vehicle ->
            list.addView(LinearLayout(activity).apply {
                // The row holding key is outlined red; every other row keeps the default stroke.
                gravity = Gravity.CENTER_VERTICAL; setPadding(s(10), s(10), s(10), s(10)); background = panelBackground(stroke = if (vehicle == key) 0xFFDB0202.toInt() else 0xFF292929.toInt())
                contentDescription = "Selecionar veículo ${vehicle.optInt("id")}"; setOnClickListener { onSelect(vehicle.optInt("id")) }
                addView(ImageView(activity).apply { setImageBitmap(HypeVehicleArt.picture(vehicle.optInt("model"))); scaleType = ImageView.ScaleType.FIT_CENTER; background = panelBackground(0xFF292929.toInt()); contentDescription = nameFor(vehicle) }, LinearLayout.LayoutParams(s(74), s(54)))
                addView(LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(s(10), 0, 0, 0)
                    addView(text(nameFor(vehicle).uppercase(), 14, bold = true).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END })
                    addView(text(vehicle.optString("plate"), 10, 0xFF969696.toInt()), LinearLayout.LayoutParams(-1, s(24)))
                }, LinearLayout.LayoutParams(0, -2, 1f))
                val vehicleExpired = vehicle.optLong("expires") > 0 && vehicle.optLong("expires") <= System.currentTimeMillis() / 1000
                // Status priority is dismantled, then impounded, then expired, then active. Only
                // an unflagged vehicle is LIVRE, shown green; every other label is red.
                val vehicleStatus = when {
                    vehicle.optBoolean("dismantled") -> "DESMANCHADO"
                    vehicle.optBoolean("impounded") -> "APREENDIDO"
                    vehicleExpired -> "VENCIDO"
                    vehicle.optBoolean("active") -> "EM USO"
                    else -> "LIVRE"
                }
                addView(text(vehicleStatus, 9,
                    if (vehicleStatus == "LIVRE") 0xFF00D46B.toInt() else 0xFFF04B4B.toInt(), true).apply {
                    gravity = Gravity.CENTER; setPadding(s(5), 0, s(5), 0)
                    background = panelBackground(if (vehicleStatus == "LIVRE") 0xFF153A22.toInt() else 0xFF462323.toInt())
                }, LinearLayout.LayoutParams(-2, s(19)))
            }, LinearLayout.LayoutParams(-1, s(74)).apply { setMargins(s(16), 0, s(16), s(8)) })
        }
        // Empty-list message: the loading text first, then "no vehicles at all", and otherwise the
        // query matched nothing.
        if (filtered.isEmpty()) list.addView(text(if (loading) "Carregando seus veículos…" else if (owner.isEmpty()) "Você ainda não possui veículos." else "Nenhum veículo encontrado.", 13, 0xFF969696.toInt()).apply { setPadding(s(16), s(16), s(16), 0) })
        // A missing slotsUsed falls back to the owned count, and a missing slotsTotal falls back
        // to 10.
        val slotsUsed = j.optInt("slotsUsed", owner.size); val slotsTotal = j.optInt("slotsTotal", 10)
        left.addView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL; setPadding(s(14), s(10), s(14), s(14)); background = panelBackground()
            addView(LinearLayout(activity).apply { addView(text("CAPACIDADE", 10, 0xFF969696.toInt()), LinearLayout.LayoutParams(0, s(28), 1f)); addView(text(if(loading) "—" else "$slotsUsed/$slotsTotal", 11, bold = true), LinearLayout.LayoutParams(-2, s(28))) })
            // Shown only while a search is active; it empties the query and re-renders.
            if (query.isNotBlank()) addView(button("Limpar pesquisa") { query = ""; render(j, selectedId, dealer, onSelect, onDocument, onRenew, closePause) }, LinearLayout.LayoutParams(-1, s(31)))
            val barFrame = FrameLayout(activity).apply {
                background = panelBackground(0xFF292929.toInt()); clipToOutline = true
                contentDescription = if (loading) "Capacidade da garagem carregando" else "Capacidade da garagem: $slotsUsed de $slotsTotal"
            }
            addView(barFrame, LinearLayout.LayoutParams(-1, s(8)))
            // The fill needs barFrame's measured width, so it is added after layout through post.
            // Example: 3 of 10 slots fills 0.3 of the width; a total of 0 or less gives an empty
            // bar, and overfull counts are clamped to a full bar.
            barFrame.post {
                val fraction = if (slotsTotal > 0) (slotsUsed / slotsTotal.toFloat()).coerceIn(0f, 1f) else 0f
                val fillView = View(activity).apply { setBackgroundColor(0xFFDB0202.toInt()) }
                barFrame.addView(fillView, FrameLayout.LayoutParams((barFrame.width * fraction).toInt(), -1))
            }
        }, LinearLayout.LayoutParams(-1, -2).apply { setMargins(s(16), s(8), s(16), s(14)) })

        // Center details.
        center.addView(text(when {
            // The banner follows the same priority as the row status, with loading and no
            // selection checked first; the expired and active messages use the yellow warning
            // style.
            loading -> "Carregando garagem…"
            key == null -> "Selecione um veículo na lista."
            dismantled -> "Veículo desmanchado. Ao retirar, a seguradora oferece remontar."
            impounded -> "Veículo apreendido. Consulte as pendências no GOV."
            expired -> "Aluguel expirado. Renove o veículo para utilizá-lo."
            activeOut -> "Veículo fora da garagem. Guarde-o para retirar novamente."
            else -> if (dealer) "Consulta dos seus veículos. Retire e guarde pela garagem." else j.optString("garage").takeIf{it.isNotBlank()} ?: "Garagem"
        }, 12, if ((expired || activeOut) && !impounded && !dismantled) 0xFFFFD11A.toInt() else 0xFF969696.toInt()).apply { setPadding(s(24), 0, s(24), 0); setBackgroundColor(if ((expired || activeOut) && !impounded && !dismantled) 0xFF493D16.toInt() else 0xFF1A1A1A.toInt()) }, LinearLayout.LayoutParams(-1, s(38)))
        // stage layers the title, vehicle art, loading text and arrow buttons in one FrameLayout.
        val stage = FrameLayout(activity)
        center.addView(stage, LinearLayout.LayoutParams(-1, 0, 1f))
        stage.addView(LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
            addView(text("NOME DO VEÍCULO", 10, 0xFF969696.toInt()).apply { gravity = Gravity.CENTER })
            addView(text(key?.let(::nameFor)?.uppercase() ?: "MEUS VEÍCULOS", 36, bold = true).apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(-1, s(56)))
        }, FrameLayout.LayoutParams(-1, s(90), Gravity.TOP).apply { topMargin = s(38) })
        stage.addView(ImageView(activity).apply {
            key?.let { setImageBitmap(HypeVehicleArt.picture(it.optInt("model"))) }
            scaleType = ImageView.ScaleType.FIT_CENTER; contentDescription = key?.let(::nameFor) ?: "Prévia do veículo"
        }, FrameLayout.LayoutParams(-1, -1).apply { setMargins(s(64), s(136), s(64), s(36)) })
        // The loading label exists only in loading mode and is reused below as
        // HypeServices.status.
        val loadingLabel = if (loading) text("Carregando veículos…", 14, 0xFF969696.toInt()).apply {
            gravity = Gravity.CENTER; setSingleLine(false)
            stage.addView(this, FrameLayout.LayoutParams(s(600), s(100), Gravity.CENTER))
        } else null
        // Position of key in filtered, found by identity; -1 when key is null.
        val current = filtered.indexOfFirst { it === key }
        // Previous is enabled only when current > 0, so it is disabled on the first vehicle and
        // when nothing is selected.
        stage.addView(button("‹", current > 0) { onSelect(filtered[current - 1].optInt("id")) }.apply { setTextSize(TypedValue.COMPLEX_UNIT_PX, s(24).toFloat()) },
            FrameLayout.LayoutParams(s(44), s(44), Gravity.CENTER_VERTICAL or Gravity.START).apply { leftMargin = s(22) })
        // Next is enabled when current runs from 0 to lastIndex-1, so it is disabled with no
        // selection (-1), on the last vehicle, or when only one vehicle is listed.
        stage.addView(button("›", current in 0 until filtered.lastIndex) { onSelect(filtered[current + 1].optInt("id")) }.apply { setTextSize(TypedValue.COMPLEX_UNIT_PX, s(24).toFloat()) },
            FrameLayout.LayoutParams(s(44), s(44), Gravity.CENTER_VERTICAL or Gravity.END).apply { rightMargin = s(22) })

        // Action strip.
        center.addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL; background = panelBackground(); setPadding(s(18), 0, s(10), 0)
            addView(LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; addView(text("PLACA", 9, 0xFF969696.toInt())); addView(text(key?.optString("plate")?.takeIf{it.isNotBlank()} ?: "—", 14, bold = true)) }, LinearLayout.LayoutParams(s(100), -2))
            addView(LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; addView(text("STATUS", 9, 0xFF969696.toInt())); addView(text(if (key == null) "—" else when { dismantled -> "Desmanchado"; impounded -> "Apreendido"; expired -> "Vencido"; activeOut -> "Em uso"; else -> "Livre" }, 13, if (expired || activeOut || impounded || dismantled) 0xFFF04B4B.toInt() else 0xFF00D46B.toInt())) }, LinearLayout.LayoutParams(0, -2, 1f))
            // Adds one icon button to the action strip; the label picks the icon, and only
            // "Retirar" gets the red fill. The listener checks enabled itself, as well as
            // HypeServices.waiting.
            fun act(label: String, enabled: Boolean, click: () -> Unit) {
                // Icon path chosen by the action label.
                val icon = when (label) {
                    "Renovar" -> "M20 7a9 9 0 1 0 1 9 M20 3v5h-5"
                    "Retirar" -> "M8 7h8 M8 12h8 M12 10v10 M9 17l3 3 3-3"
                    "Rastrear" -> "M12 22s8-7 8-13a8 8 0 0 0-16 0c0 6 8 13 8 13 M9 9a3 3 0 1 0 6 0a3 3 0 1 0-6 0"
                    "Guardar" -> "M3 12l9-9 9 9 M5 10v11h5v-7h4v7h5V10"
                    else -> "M6 3h9l4 4v14H6z M9 11h7 M9 15h7"
                }
                addView(LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER; background = panelBackground(if (label == "Retirar") 0xFFDB0202.toInt() else 0xFF1A1A1A.toInt()); isEnabled = enabled; alpha = if (enabled) 1f else .35f
                    contentDescription = label; setOnClickListener { if (enabled && !HypeServices.waiting) click() }
                    addView(ImageView(activity).apply { setImageDrawable(SvgIconDrawable(icon, 0xFFF4F4F4.toInt(), 24f, 1.5f)) }, LinearLayout.LayoutParams(s(20), s(20)))
                    addView(text(label, 11, bold = true).apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(-1, s(19)))
                }, LinearLayout.LayoutParams(s(81), s(50)).apply { leftMargin = s(1) })
            }
            // Documento is enabled whenever a vehicle is selected.
            act("Documento", key != null) { if (key != null) onDocument(key, nameFor(key)) }
            // Renovar appears only for vehicles with an expiry. It is enabled outside dealer mode
            // when renewDays is positive and either the money price or the coin price is positive.
            if ((key?.optLong("expires") ?: 0L) > 0L) act("Renovar", !dealer && (key?.optInt("renewDays") ?: 0) > 0 && ((key?.optInt("renewPrice") ?: 0) > 0 || (key?.optInt("renewCoins") ?: 0) > 0)) { if (key != null) onRenew(key, nameFor(key)) }
            // The same slot switches between Guardar, for a vehicle that is out, and Retirar.
            // Guardar needs the payload's garageStorage flag and Retirar needs an unexpired
            // vehicle; both are blocked for impounded vehicles and in dealer mode.
            act(if (activeOut) "Guardar" else "Retirar",
                !dealer && key != null && !impounded && (if (activeOut) j.optBoolean("garageStorage") else !expired)) {
                if (key != null) {
                    // The overlay covers root and is clickable, so taps don't reach the panel
                    // beneath; close removes only this overlay.
                    val overlay = FrameLayout(activity).apply { isClickable = true; setBackgroundColor(0x99000000.toInt()); contentDescription = "Confirmação da garagem" }
                    val close = { root.removeView(overlay) }
                    val panel = LinearLayout(activity).apply {
                        orientation = LinearLayout.VERTICAL; background = panelBackground(0xFF111111.toInt()); setPadding(s(20), s(20), s(20), s(20))
                        isClickable = true  // Absorve toque; não fecha a caixa.
                        addView(LinearLayout(activity).apply { addView(text("${if(activeOut) "Guardar" else "Retirar"} veículo", 16, bold = true), LinearLayout.LayoutParams(0, s(34), 1f)); addView(button("Voltar", true, close), LinearLayout.LayoutParams(s(60), s(34))) })
                        addView(text("Tem certeza que deseja ${if(activeOut) "guardar" else "retirar"} o veículo ${nameFor(key)} (${key.optString("plate")})?", 14, 0xFF969696.toInt()).apply { setSingleLine(false) },
                            LinearLayout.LayoutParams(-1, -2).apply { topMargin = s(18); bottomMargin = s(24) })
                        addView(LinearLayout(activity).apply {
                            gravity = Gravity.END
                            addView(button("Cancelar", true, close), LinearLayout.LayoutParams(s(110), s(42)))
                            addView(button(if (activeOut) "Guardar" else "Retirar") {
                                close()
                                // The overlay is removed before sending code 5 for Guardar or code
                                // 4 for Retirar, together with the vehicle id.
                                HypeServices.send(if (activeOut) 5 else 4, key.optInt("id"))
                            }.apply { contentDescription = "Confirmar ${if(activeOut) "Guardar" else "Retirar"}" }, LinearLayout.LayoutParams(s(110), s(42)).apply { leftMargin = s(12) })
                        })
                    }
                    overlay.addView(panel, FrameLayout.LayoutParams(s(448), -2, Gravity.CENTER))
                    root.addView(overlay, FrameLayout.LayoutParams(-1, -1))
                }
            }
            // Sends code 8 with the vehicle id; it is enabled only for a vehicle that is out,
            // outside dealer mode.
            act("Rastrear", !dealer && activeOut) { if (key != null) HypeServices.send(8, key.optInt("id")) }
        }, LinearLayout.LayoutParams(-1, s(60)).apply { setMargins(s(22), 0, s(22), s(24)) })

        // Right technical details.
        stats.setPadding(s(16), 0, s(16), 0)
        stats.addView(text("ESTATÍSTICAS DO VEÍCULO", 10, 0xFF969696.toInt()).apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(-1, s(42)))
        // Draws five segments of 20 points each, every segment filled in proportion. Example value
        // 50: 50/20=2.5, so segments 0 and 1 are full, segment 2 is half full, and 3 and 4 are
        // empty.
        fun bar(label: String, value: Int) {
            stats.addView(text(label, 10, 0xFF969696.toInt()).apply { gravity = Gravity.END }, LinearLayout.LayoutParams(-1, s(30)))
            stats.addView(LinearLayout(activity).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(LinearLayout(activity).apply {
                    gravity = Gravity.CENTER_VERTICAL; background = panelBackground(); setPadding(s(8), 0, s(8), 0)
                    repeat(5) { index -> addView(FrameLayout(activity).apply {
                        background = panelBackground(0xFF3A3A3A.toInt(), 0xFF3A3A3A.toInt()); clipToOutline = true
                        // The fill is a fraction of a fixed s(29) width, not of the segment's
                        // laid-out width.
                        val width = (value / 20f - index).coerceIn(0f, 1f)
                        if (width > 0f) addView(View(activity).apply { setBackgroundColor(0xFFF4F4F4.toInt()) }, FrameLayout.LayoutParams((s(29) * width).toInt(), -1))
                    }, LinearLayout.LayoutParams(0, s(7), 1f).apply { marginEnd = s(4) }) }
                }, LinearLayout.LayoutParams(0, s(26), 1f))
                // Negative values, used when data is missing, show "—" and leave every segment
                // empty.
                addView(text(if (value < 0) "—" else "$value%", 11, bold = true).apply { gravity = Gravity.CENTER; background = panelBackground() },
                    LinearLayout.LayoutParams(s(65), s(26)).apply { leftMargin = s(8) })
            }, LinearLayout.LayoutParams(-1, s(36)))
        }
        // health and fuel default to -1 when missing, which draws an empty bar; the body bar is
        // added only when bodyHealth is present.
        bar("ESTADO DO MOTOR", key?.optInt("health", -1) ?: -1)
        key?.takeIf { it.has("bodyHealth") }?.let { bar("ESTADO DA LATARIA", it.optInt("bodyHealth")) }
        bar("NÍVEL DE COMBUSTÍVEL", key?.optInt("fuel", -1) ?: -1)
        stats.addView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL; background = panelBackground(); setPadding(s(14), s(14), s(14), s(14))
            fun row(label: String, value: String, color: Int = 0xFFF4F4F4.toInt()) = addView(LinearLayout(activity).apply {
                addView(text(label, 11, 0xFF969696.toInt(), false), LinearLayout.LayoutParams(0, s(25), 1f)); addView(text(value, 11, color, true).apply { gravity = Gravity.END }, LinearLayout.LayoutParams(0, s(25), 1f))
            })
            addView(text("INFORMAÇÕES DO VEÍCULO", 10, 0xFF969696.toInt()), LinearLayout.LayoutParams(-1, s(22)))
            // Any vehicle with an expiry is TEMPORÁRIO; every other vehicle is PRÓPRIO.
            row("Tipo", key?.let { v -> if (v.optLong("expires") > 0) "TEMPORÁRIO" else "PRÓPRIO" } ?: "—", 0xFF00D46B.toInt())
            row("Classe", detail?.optString("category") ?: "—")
            row("Assentos", detail?.optInt("seats")?.toString() ?: "—")
            // The value row appears only when pricePaid is present, formatted by
            // HypeServices.money.
            key?.takeIf { it.has("pricePaid") }?.let { row("Valor", HypeServices.money(it.optLong("pricePaid")), 0xFF00D46B.toInt()) }
            row("Garagem", if (loading) "—" else j.optString("garage").takeIf{it.isNotBlank()} ?: "Consulta")
            row("Registro", key?.optInt("id")?.toString() ?: "—")
            // Converts expires from seconds to milliseconds and formats it as a Brazilian date;
            // the date is red once expired and yellow before that.
            key?.takeIf { it.optLong("expires") > 0 }?.let { v ->
                row("Validade", SimpleDateFormat("dd/MM/yyyy", Locale("pt", "BR")).format(Date(v.optLong("expires") * 1000L)), if (expired) 0xFFF04B4B.toInt() else 0xFFFFD11A.toInt())
            }
            // The armour row appears only for positive values.
            key?.takeIf { it.optInt("armour") > 0 }?.let { row("Blindagem", "${it.optInt("armour")}%") }
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = s(22) })

        // HypeServices.status points to the loading label while loading, which already sits in the
        // stage, and otherwise to a new empty yellow text.
        HypeServices.status = loadingLabel ?: text("", 13, 0xFFFFD11A.toInt()).apply { gravity = Gravity.CENTER }
        val shellTop = (rh - s(750)) / 2
        // Places the status line in the gap below the shell: half of the leftover space, capped at
        // s(14) and never negative. Example, 1080 high at scale 1.15: shellTop=(1080-862)/2=109,
        // (109-32)/2=38, capped to 16.
        val statusMargin = minOf(s(14), ((shellTop - s(28)) / 2).coerceAtLeast(0))
        // Only the non-loading status view is attached here, because the loading label already has
        // a parent in the stage.
        if (!loading) root.addView(HypeServices.status, FrameLayout.LayoutParams(s(1400), s(28), Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply { bottomMargin = statusMargin })
    }
}
