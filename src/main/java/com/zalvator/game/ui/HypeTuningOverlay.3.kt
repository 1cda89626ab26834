/*
 * Builds an in-game tuning workshop laid over the current activity as a root FrameLayout that
 * fills the content area. show() reads the vehicle's state from native JSON (stage, response,
 * audio profile, mechanical and parts arrays) into working arrays and matching initial copies,
 * then builds the views, calls hideGameHud, sends field 254 and posts monitor to holdHandler.
 * Choices go back to native code through sendTuning, which pads every payload to eight ints.
 * tryConsumeBackPress lets the host send the Back key here. All state lives in this singleton, so
 * only one workshop exists at a time.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView

import com.zalvator.game.R
import java.util.Locale
import org.json.JSONObject

// Oficina de tuning dentro do jogo, aberta por cima da tela.
object HypeTuningOverlay {

    private var activity: Activity? = null
    private var root: FrameLayout? = null
    private var sheet: View? = null
    private var popup: PopupWindow? = null
    /**
     * Design-to-screen factor set in show(); dp() and text sizes depend on it, so views must be
     * built after it is set.
     */
    private var scale = 1f
    private var regular: Typeface? = null
    private var bold: Typeface? = null
    private var tuningIcons: Typeface? = null
    private var rotationProgress = 180
    private var selectedGroup = 0

    private lateinit var CATS: List<Cat>
    private lateinit var perf: JSONObject
    private var initialStage = 0
    /**
     * The initial* values hold what show() read, while the working copies start out equal to them.
     */
    private var initialResponse = 0
    private var current = 0
    private var menuLevel = 0
    private var awaiting = 0
    private val partSel: IntArray
    private val initialParts: IntArray
    /**
     * Keys include stage, launch, enginesound and each entry of mechanicalKeys, each mapped to the
     * selected option.
     */
    private val chosen = HashMap<String, Int>()
    private val mechanics: IntArray
    private val initialMechanics: IntArray
    private var receiptSerial = 0L
    private val mechanicalKeys: List<String>
    private val weightModes: List<Int>
    private val gearModes: List<Int>
    private var vehicleVip = false
    private var edited = false
    private var initialEngineSound = 0

    /**
     * The overlay counts as open only while root has a parent, so detaching root is what marks it
     * closed.
     */
    val isShowing: Boolean get() = root?.parent != null

    /**
     * Converts 1920x1080 design units to pixels, rounding to nearest: with scale 0.5, 15 becomes
     * (7.5 + 0.5).toInt() = 8.
     */
    private fun dp(value: Int) = (value * scale + 0.5f).toInt()
    private fun bg(
        color: Int = 0x3025272A,
        radius: Int = 14,
        stroke: Int = 0x66FFFFFF,
        selected: Boolean = false
    ) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = 0f
        // When scale is below 0.5, dp(1) rounds to 0, so coerceAtLeast(1) keeps the border at
        // least one pixel wide.
        setStroke(dp(if (selected) 3 else 1).coerceAtLeast(1), if (selected) 0xFFC93D3D.toInt() else stroke)
    }

    private fun text(value: String, size: Int = 18, strong: Boolean = false, color: Int = 0xFFFFFFFF.toInt()) =
        TextView(requireNotNull(activity)).apply {
            this.text = value
            setTextColor(color)
            // Sets the size in raw pixels from design units times scale, so text scales with the
            // layout and not with the user's font size.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size * scale)
            typeface = if (strong) bold else regular
            includeFontPadding = false
            gravity = Gravity.CENTER_VERTICAL
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }

    private fun icon(id: Int, description: String = "", pad: Int = 10) =
        ImageView(requireNotNull(activity)).apply {
            setImageResource(id)
            contentDescription = description
            scaleType = ImageView.ScaleType.FIT_CENTER
            setPadding(dp(pad), dp(pad), dp(pad), dp(pad))
        }

    private fun drawn(kind: String, color: Int = 0xFFFFFFFF.toInt(), pad: Int = 10) =
        ImageView(requireNotNull(activity)).apply {
            setImageDrawable(HypePhoneIcons.IconDrawable(kind, color, 0.9f))
            scaleType = ImageView.ScaleType.FIT_CENTER
            setPadding(dp(pad), dp(pad), dp(pad), dp(pad))
        }

    private fun glyph(code: Int, size: Int = 34) = TextView(requireNotNull(activity)).apply {
        // Character.toChars gives a surrogate pair for code points above 0xFFFF.
        this.text = String(Character.toChars(code))
        typeface = tuningIcons
        setTextColor(0xFFFFFFFF.toInt())
        setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(size).toFloat())
        includeFontPadding = false
        gravity = Gravity.CENTER
    }

    // Codigos dos glifos da fonte de icones, um por grupo.
    private val RUA_GLYPHS: IntArray
    /**
     * RUA_GLYPHS needs an entry for every group index, or this throws.
     */
    private fun groupArt(index: Int) = glyph(RUA_GLYPHS[index], 34)
    private fun categoryArt() = glyph(0xf013, 34)
    private fun itemArt() = FrameLayout(requireNotNull(activity)).apply {
        addView(glyph(0xf1b9, 32), FrameLayout.LayoutParams(dp(40), dp(40), Gravity.CENTER))
        // The small glyph sits at the bottom-right over the larger centered one.
        addView(glyph(0xf013, 14), FrameLayout.LayoutParams(dp(20), dp(20), Gravity.END or Gravity.BOTTOM))
    }

    private lateinit var VINYLS: List<String>
    private lateinit var VINYL_TEXTURES: List<String>

    private val vinylCache: MutableMap<String, BitmapDrawable?>

    // Miniatura da textura do vinil, reduzida (inSampleSize 4); falhas ficam em cache como null.
    private fun vinylThumb(index: Int): ImageView = vinylThumb(VINYL_TEXTURES[index], VINYLS[index])

    private fun vinylThumb(name: String, label: String): ImageView {
        // getOrPut treats a null entry as absent, so a texture that failed to load is tried again
        // on the next call, while a successful decode is reused.
        val drawable = vinylCache.getOrPut(name) {
            runCatching {
                requireNotNull(activity).assets.open("hud/vinyls/$name.png").use {
                    // inSampleSize 4 decodes at a quarter of each side, so a 1024x1024 texture
                    // becomes 256x256.
                    val o = BitmapFactory.Options().apply { inSampleSize = 4 }
                    BitmapDrawable(requireNotNull(activity).resources, BitmapFactory.decodeStream(it, null, o))
                }
            }.getOrNull()
        }
        return ImageView(requireNotNull(activity)).apply {
            setImageDrawable(drawable)
            scaleType = ImageView.ScaleType.CENTER_CROP
            contentDescription = label
        }
    }

    private fun arrow(description: String, next: Boolean, action: () -> Unit) = icon(
        R.drawable.hype_creator_arrow_left,
        description,
        12
    ).apply {
        // Both arrows use the left-arrow drawable, and the next arrow is that image turned 180
        // degrees.
        if (next) rotation = 180f
        setOnClickListener { action() }
    }

    /**
     * Groups digits with the default locale's separator and then turns commas into dots, so
     * 1234567 gives "R$ 1.234.567" in a comma locale.
     */
    internal fun fmtPrice(v: Int): String =
        "R$ " + String.format("%,d", v).replace(',', '.')

    private fun partLabel(name: String, id: Int, index: Int, vehicleName: String): String {
        // For ids of 14000 and above, "spoiler_b" gives "Kit B". With vehicle "sultan",
        // "spoiler_c_sultan" skips the trailing-letter rule but matches the prefix rule, giving
        // "Kit C". Names that match neither rule fall back to "Modelo index+1".
        return if (id >= 14000) {
            val clean = "_" + vehicleName
            (if (name.endsWith(clean)) null
            else Regex("_([a-z])$").find(name)?.groupValues?.get(1)?.let { "Kit ${it.uppercase(Locale.ROOT)}" })
                ?: Regex("^[a-z]+(?:_[lr])?_([a-z])_").find(name)?.groupValues?.get(1)?.let { "Kit ${it.uppercase(Locale.ROOT)}" }
                ?: "Modelo ${index + 1}"
        } else {
            "Modelo ${index + 1}"
        }
    }

    private lateinit var lastPerf: String
    private val holdHandler: Handler
    private val monitor: Runnable

    private fun sendBody() {
        // Slots 0-7 go out on field 22 and slots 8-11 on field 23, so partSel needs at least 12
        // entries.
        sendTuning(22, partSel[0], partSel[1], partSel[2], partSel[3], partSel[4], partSel[5], partSel[6], partSel[7])
        sendTuning(23, partSel[8], partSel[9], partSel[10], partSel[11])
    }

    private fun sendTuning(field: Int, vararg values: Int) {
        // Only fields below 30 set edited, so field 254 from show() leaves it false.
        if (field < 30) edited = true
        // O pacote do nativo tem sempre 8 ints.
        try {
            // copyOf(8) fills with zeros or cuts to eight values, so sendTuning(254) sends eight
            // zeros. If the native method is not linked, the call has no effect.
            BigMapBridge.nativeTuningAction(field, values.copyOf(8))
        } catch (e: UnsatisfiedLinkError) {
        }
    }

    @JvmStatic
    fun tryConsumeBackPress(): Boolean {
        if (!isShowing) return false
        // Compra/aplicacao em andamento: Voltar e ignorado.
        if (awaiting != 0) return true
        // Layers close innermost first: sheet, then popup, then menu level, and only then the
        // whole overlay.
        if (sheet != null) {
            closeSheet()
            return true
        }
        popup?.takeIf { it.isShowing }?.let {
            it.dismiss()
            return true
        }
        // Voltar com menu aberto retrocede um nivel; so no nivel principal fecha a oficina.
        if (menuLevel > 0) {
            menuLevel--
            refresh()
            return true
        }
        // Every path returns true while the overlay is showing, so the host never handles Back
        // itself during that time.
        cancel()
        return true
    }

    private fun closeSheet() {
        (sheet?.parent as? ViewGroup)?.removeView(sheet)
        sheet = null
    }

    @JvmStatic
    fun show(act: Activity) {
        // A second call while open returns early, so root is never added twice.
        if (isShowing || act.isFinishing || act.isDestroyed) return
        activity = act
        edited = false
        awaiting = 0
        vehicleVip = false
        // Guarda o serial do recibo atual.
        receiptSerial = runCatching {
            // A missing or unparsable receipt leaves the serial at 0.
            JSONObject(BigMapBridge.nativeTuningReceipt()).optLong("serial")
        }.getOrDefault(0L)

        lastPerf = runCatching {
            BigMapBridge.nativeVehiclePerformance(0)
        }.getOrDefault("{}")
        // Any native or parse failure gives an empty object, so every optInt below reads 0.
        perf = runCatching { JSONObject(lastPerf) }.getOrDefault(JSONObject())
        initialStage = perf.optInt("stage")
        initialResponse = perf.optInt("response")
        // For example, 300 becomes 255 and -1 becomes 0.
        initialEngineSound = perf.optInt("audioProfile").coerceIn(0, 255)
        chosen["stage"] = initialStage
        chosen["launch"] = initialResponse
        chosen["enginesound"] = initialEngineSound
        for (index in mechanics.indices) {
            mechanics[index] = perf.optJSONArray("mechanical")?.optInt(index) ?: 0
            initialMechanics[index] = mechanics[index]
            // Slots 1 and 4 store the index of the raw value in weightModes or gearModes. An
            // unknown value gives indexOf -1, which is clamped to 0 and selects the first option.
            chosen[mechanicalKeys[index]] = when (index) {
                1 -> weightModes.indexOf(mechanics[index])
                4 -> gearModes.indexOf(mechanics[index])
                else -> mechanics[index]
            }.coerceAtLeast(0)
        }
        val metrics = act.resources.displayMetrics
        // Takes the smaller ratio so the layout fits both axes: 2400x1080 gives min(1.25, 1.0) =
        // 1.0.
        scale = minOf(metrics.widthPixels / 1920f, metrics.heightPixels / 1080f)
        regular = HypeOrgStyle.face(act)
        bold = HypeOrgStyle.face(act, true)
        tuningIcons = runCatching {
            Typeface.createFromAsset(act.assets, "fonts/fa-solid-900.ttf")
        }.getOrDefault(Typeface.DEFAULT_BOLD)
        current = 0
        rotationProgress = 180
        menuLevel = 0
        selectedGroup = 0
        partSel.indices.forEach {
            partSel[it] = perf.optJSONArray("parts")?.optInt(it) ?: 0
            initialParts[it] = partSel[it]
        }
        // CATS is rebuilt on every show, after the values above have been read.
        CATS = buildCats()

        build(act)
        // build() must create root first, and -1 (MATCH_PARENT) on both axes covers the whole
        // content area.
        act.addContentView(root, FrameLayout.LayoutParams(-1, -1))
        hideGameHud()
        runCatching { BigMapBridge.nativeSetRadialOpen(true) }
        // Câmera de veículo.
        runCatching { CharCreatorBridge.nativeVehCamSetup() }
        // Campo 254: pedido ao nativo sem valores.
        sendTuning(254)
        refresh()
        // monitor is posted last, once the views exist and refresh() has run with the reset menu
        // state.
        holdHandler.post(monitor)
    }

}
