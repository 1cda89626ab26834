/*
 * The character creator, barber and tattoo screens the engine opens (SAMP.deliverCharCreator).
 * Each first goes through the appearance V2 editor (HypeAppearanceV2.open with the V2 mode); only
 * when that editor is unavailable does it build the native creator UI here: a strip of category
 * tiles (CategoryThumbnailView), a ‹ value › stepper over the CharCreatorBridge getters and
 * setters, the skin tones, the hair RGB picker, the camera bars and confirm/cancel. The barber adds
 * the retail cart (service 230) and the tattoo screen is HypeTattooShop.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import com.zalvator.game.R
import kotlin.jvm.internal.Ref

/**
 * Shared state for one creator screen at a time. The native UI lives in root, and these fields
 * survive between openings because the object is never recreated.
 */
object HypeCharacterCreator {
    /** One tile of the category strip: [id] selects the bridge values, [icon] is its drawable. */
    class Category(val id: Int, val icon: Int, val name: String = "")

    /** The activity the native UI is shown on; the tiles read their theme from it. */
    @JvmStatic
    var activity: Activity? = null

    /** Skin tone swatches (ARGB) for the tone tile (id -2) and the tone row. */
    @JvmStatic
    val tones: List<Int> = listOf(
        0xFFF3D7C4.toInt(), 0xFFE8BFA0.toInt(), 0xFFD4A27F.toInt(), 0xFFB98562.toInt(),
        0xFF9A6A4B.toInt(), 0xFF7A5038.toInt(), 0xFF5C3A28.toInt(), 0xFF3E271B.toInt(),
    )

    /** Last value of the rotation bar; the next drag sends only the difference. */
    @JvmStatic
    var rotationProgress = 0

    /**
     * The last zoom value (0–100), starting at 50. Like rotationProgress, it is kept across
     * openings and seeds the camera bars.
     */
    @JvmStatic
    var zoomProgress = 50

    /**
     * Category ids pick which CharCreatorBridge getter and setter step and valueText use. TONE is
     * -2, outside the 0–8 range of the others.
     */
    private const val FACE = 0; private const val HAIR = 1; private const val HAIR_COLOR = 2
    private const val EYEBROW = 3; private const val BEARD = 4; private const val MAKEUP = 5
    private const val BLUSH = 6; private const val GLASSES = 7; private const val MASK = 8
    private const val TONE = -2

    /**
     * The strip shows tiles in this order, after the visible filter.
     */
    private val categories = listOf(
        Category(FACE, R.drawable.hype_creator_person, "Rosto"),
        Category(TONE, R.drawable.hype_creator189_body, "Tom de pele"),
        Category(HAIR, R.drawable.hype_creator_scissors, "Cabelo"),
        Category(HAIR_COLOR, R.drawable.hype_creator_pencil, "Cor do cabelo"),
        Category(EYEBROW, R.drawable.hype_creator_eyebrow, "Sobrancelhas"),
        Category(BEARD, R.drawable.hype_creator_beard, "Barba"),
        Category(MAKEUP, R.drawable.hype_creator_eye, "Maquiagem"),
        Category(BLUSH, R.drawable.hype_creator_hand_up, "Blush"),
        Category(GLASSES, R.drawable.hype_creator_cap, "Óculos"),
        Category(MASK, R.drawable.hype_creator189_face, "Máscara"),
    )
    /**
     * The barber shows only these ids, and makeup and blush still require vip.
     */
    private val barberIds = setOf(HAIR, HAIR_COLOR, EYEBROW, BEARD, MAKEUP, BLUSH)
    /**
     * Visible-bounds cache keyed by path, never cleared, so a path must always name the same
     * image.
     */
    private val bounds = HashMap<String, Rect>()
    private val main = Handler(Looper.getMainLooper())
    private var root: FrameLayout? = null
    private var tattoo: HypeTattooShop? = null
    private var value: TextView? = null
    private var current = FACE
    private var barberMode = false
    /**
     * Set only by vipMakeup and kept across openings, so a later creator starts with the last
     * known VIP state.
     */
    private var vip = false
    /** Refills the open creator's category strip; null while no native creator is shown. */
    private var fillStrip: (() -> Unit)? = null
    private var paused = false

    @JvmStatic
    fun isShowing(): Boolean = root != null || HypeAppearanceV2.isShowing

    /** The property form some Kotlin callers read. */
    @get:JvmName("isShowingNow")
    val isShowing: Boolean get() = isShowing()

    /** Design units (1/360 of the short screen edge) to pixels. */
    @JvmStatic
    fun u(v: Int): Float {
        // With no activity set, a unit is one pixel. On a 1080×2400 screen the short edge is 1080,
        // so u(8) = 8 × 1080 / 360 = 24 px.
        val m = (activity ?: return v.toFloat()).resources.displayMetrics
        return v * minOf(m.widthPixels, m.heightPixels) / 360f
    }

    @JvmStatic
    fun show(a: Activity, create: Boolean, barber: Boolean) {
        // Closing first removes any earlier native screen and restores its camera before the new
        // setup runs.
        closeNative()
        activity = a
        // When the V2 editor opens, this returns before any camera setup or barberMode change;
        // only activity has been updated.
        if (HypeAppearanceV2.open(a, if (create) HypeAppearanceV2.CREATE else if (barber) HypeAppearanceV2.BARBER else HypeAppearanceV2.EDIT)) return
        barberMode = barber
        // The barber starts on HAIR because FACE is not among the barber ids, and the title lookup
        // needs current to be a shown category.
        current = if (barber) HAIR else FACE
        // Camera setup and begin-edit precede mounting; confirm and cancel end the edit and
        // closeNative restores the camera.
        CharCreatorBridge.nativeCharCamSetup()
        CharCreatorBridge.nativeCharBeginEdit()
        if (barber) CharCreatorBridge.nativeCharCamBarber(true)
        mount(a, buildCreator(a, create))
    }

    @JvmStatic
    fun showTattoo(a: Activity) {
        closeNative()
        activity = a
        if (HypeAppearanceV2.open(a, HypeAppearanceV2.TATTOO)) return
        CharCreatorBridge.nativeCharCamSetup()
        CharCreatorBridge.nativeCharBeginEdit()
        val m = a.resources.displayMetrics
        // The tattoo shop scales against a 1080 px short edge; a 720 px edge gives 720 / 1080 ≈
        // 0.667.
        val shop = HypeTattooShop(a, minOf(m.widthPixels, m.heightPixels) / 1080f,
            { zone -> CharCreatorBridge.nativeCharCamFocus(zone) },
            { confirm() }, { cancel() })
        shop.addOnAttachStateChangeListener(TattooDetachListener())
        tattoo = shop
        mount(a, shop)
        // The tattoo screen uses cart mode 4 and the barber uses mode 3.
        cart(a, shop, 4)
    }

    @JvmStatic
    fun dismiss() {
        // The V2 editor is dismissed even when no native UI is open.
        HypeAppearanceV2.dismiss()
        closeNative()
    }

    private fun closeNative() {
        // Without a native UI this returns early: the cart is not reset and the camera is not
        // restored.
        val view = root ?: return
        (view.parent as? ViewGroup)?.removeView(view)
        root = null
        tattoo = null
        fillStrip = null
        value = null
        // Cart state is reset and the camera restored only after the view has left the hierarchy.
        HypeAppearanceCartProtocol.reset()
        CharCreatorBridge.nativeCharCamRestore()
    }

    @JvmStatic
    fun onHostResume() {
        paused = false
        HypeAppearanceV2.onHostResume()
        // Pause only hides the native UI and resume shows it again, so its state and edit session
        // stay intact.
        root?.let { it.visibility = View.VISIBLE }
    }

    @JvmStatic
    fun onHostPause() {
        paused = true
        root?.let { it.visibility = View.INVISIBLE }
    }

    @JvmStatic
    fun onPlayerUnavailable() {
        HypeAppearanceV2.onPlayerUnavailable()
        // The V2 editor is handled by its own call; dismiss runs only when a native UI is mounted.
        if (root != null) dismiss()
    }

    /**
     * VIP players get the makeup and blush categories (service 230 "appearance" frame); the frame
     * may come after the creator was built, so a change refills its strip.
     */
    @JvmStatic
    fun vipMakeup(enabled: Boolean) {
        // The comparison is taken before storing, so the strip is rebuilt only on a real change,
        // while values are refreshed every time.
        val changed = vip != enabled
        vip = enabled
        if (changed) fillStrip?.invoke()
        refreshRetail()
    }

    /** Redraws the values after the cart applied the server's fields back. */
    @JvmStatic
    fun refreshRetail() {
        tattoo?.refreshRetail()
        // value is null when no native creator is shown, and then this line does nothing.
        value?.text = valueText(current)
        root?.invalidate()
    }

    /** The part of [bitmap] that is not transparent, cached by [path]. */
    @JvmStatic
    fun visibleBounds(path: String, bitmap: Bitmap): Rect = bounds.getOrPut(path) {
        // Left and top start past the maximum and right and bottom at -1, so the first opaque
        // pixel sets all four.
        var l = bitmap.width; var t = bitmap.height; var r = -1; var b = -1
        val row = IntArray(bitmap.width)
        for (y in 0 until bitmap.height) {
            bitmap.getPixels(row, 0, bitmap.width, 0, y, bitmap.width, 1)
            // A pixel counts as visible when its alpha byte (top 8 bits of ARGB) is non-zero.
            for (x in row.indices) if (row[x] ushr 24 != 0) {
                if (x < l) l = x; if (x > r) r = x; if (y < t) t = y; if (y > b) b = y
            }
        }
        // A fully transparent bitmap yields its whole area. Otherwise right and bottom are
        // exclusive, hence the +1: opaque columns 3..5 give left 3, right 6.
        if (r < 0) Rect(0, 0, bitmap.width, bitmap.height) else Rect(l, t, r + 1, b + 1)
    }

    /**
     * Brings every hair RGB widget to [picked]: channel bars, brightness, spectrum cursor and the
     * preview, with [updating] set so their listeners ignore these changes; then sends the colour
     * to the engine and posts [change] once (a drag sends one change per frame at most).
     */
    @JvmStatic
    fun openHairRgbPickerSync(
        updating: Ref.BooleanRef, channelTabs: LinearLayout, channel: Ref.IntRef, preview: TextView,
        picked: Ref.IntRef, spectrum: HypeColorPickerView, brightness: SeekBar, bars: List<SeekBar>,
        handler: Handler, change: Runnable,
    ) {
        // Alpha is stripped, so only the 24-bit RGB travels to the widgets and the engine.
        val rgb = picked.element and 0xFFFFFF
        updating.element = true
        try {
            // Bar i takes the channel at shift (2 − i) × 8, so bar 0 is red, bar 1 green and bar 2
            // blue. For 0x3366CC that gives 51, 102 and 204.
            bars.forEachIndexed { i, bar -> bar.progress = (rgb shr ((2 - i) * 8)) and 0xFF }
            val hsv = FloatArray(3)
            Color.colorToHSV(rgb or 0xFF000000.toInt(), hsv)
            // Brightness is HSV value scaled to 0–100: for 0x3366CC, 204 / 255 = 0.8 gives 80.
            brightness.progress = Math.round(hsv[2] * 100f)
            spectrum.brightness = hsv[2]
            spectrum.setColor(Color.red(rgb), Color.green(rgb), Color.blue(rgb))
            preview.setBackgroundColor(rgb or 0xFF000000.toInt())
            preview.text = String.format("#%06X", rgb)
            // Black text is used over previews brighter than 0.6, white otherwise.
            preview.setTextColor(if (hsv[2] > 0.6f) Color.BLACK else Color.WHITE)
            for (i in 0 until channelTabs.childCount) channelTabs.getChildAt(i).isSelected = i == channel.element
        } finally {
            // The flag is cleared in finally, so a throwing widget cannot leave every listener
            // muted.
            updating.element = false
        }
        // The engine gets each colour at once. change is debounced: removing the pending post
        // before posting again means calls under 16 ms apart produce a single change.
        CharCreatorBridge.nativeCharSetHairRGB(rgb)
        handler.removeCallbacks(change)
        handler.postDelayed(change, 16L)
    }

    private fun mount(a: Activity, view: View) {
        val frame = FrameLayout(a).apply { isClickable = true }
        frame.addView(view, FrameLayout.LayoutParams(-1, -1))
        // The frame is clickable and added over the activity's content view, so touches stop at
        // the creator. The !! throws if that view is missing.
        a.findViewById<ViewGroup>(android.R.id.content)!!.addView(frame, ViewGroup.LayoutParams(-1, -1))
        root = frame
    }

    private fun confirm() {
        // The edit is confirmed before it ends, and dismiss then restores the camera through
        // closeNative.
        CharCreatorBridge.nativeCharConfirm()
        CharCreatorBridge.nativeCharEndEdit()
        dismiss()
    }

    private fun cancel() {
        // Same order as confirm, but the edit is closed instead of confirmed.
        CharCreatorBridge.nativeCharClose()
        CharCreatorBridge.nativeCharEndEdit()
        dismiss()
    }

    /** Retail screens carry the service 230 cart, bound to the cart protocol for [mode]. */
    private fun cart(a: Activity, host: FrameLayout, mode: Int) {
        val ui = HypeAppearanceCartUi(a, { u(it).toInt() }, Typeface.DEFAULT, Typeface.DEFAULT_BOLD,
            CartRemoveAction(HypeAppearanceCartProtocol), CartBuyAction(HypeAppearanceCartProtocol),
            CartCancelAction(HypeAppearanceCartProtocol))
        // The cart sits at the top-right, 150 units wide. It is added after the other children, so
        // it draws above them.
        host.addView(ui, FrameLayout.LayoutParams(u(150).toInt(), -2, Gravity.END or Gravity.TOP))
        // begin runs before attach, binding the new cart UI to a started protocol for the given
        // mode.
        HypeAppearanceCartProtocol.begin()
        HypeAppearanceCartProtocol.attach(ui, mode)
    }

    private fun label(a: Activity, text: String, size: Float = 14f, bold: Boolean = false) = TextView(a).apply {
        this.text = HypeCreatorText.label(a, text)
        textSize = size
        setTextColor(Color.WHITE)
        if (bold) typeface = Typeface.DEFAULT_BOLD
        gravity = Gravity.CENTER
    }

    private fun visible(c: Category): Boolean = when {
        // A non-VIP barber shows hair, hair colour, eyebrows and beard. A non-VIP creator shows
        // every category except makeup and blush.
        barberMode -> c.id in barberIds && (vip || (c.id != MAKEUP && c.id != BLUSH))
        else -> vip || (c.id != MAKEUP && c.id != BLUSH)
    }

    private fun buildCreator(a: Activity, create: Boolean): View {
        val frame = FrameLayout(a)
        val panel = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xE6101010.toInt())
            val p = u(8).toInt(); setPadding(p, p, p, p)
        }
        panel.addView(label(a, if (barberMode) "Barbearia" else "Criar personagem", 18f, true))
        val strip = LinearLayout(a)
        val title = label(a, "", 13f, true)
        val stepper = LinearLayout(a).apply { gravity = Gravity.CENTER }
        val size = u(44).toInt()
        // fill rebuilds the strip from scratch and is kept in fillStrip so vipMakeup can redo it.
        // Each tile receives the tone index current at build time.
        val fill = {
            strip.removeAllViews()
            categories.filter(::visible).forEach { c ->
                val tile = CategoryThumbnailView(null, null, null, null, false, c, null, null, "", null, 0,
                    CharCreatorBridge.nativeCharToneIndex(), a)
                tile.contentDescription = c.name
                // Tapping a tile switches which value the stepper edits and redraws the title and
                // value for it.
                tile.setOnClickListener { current = c.id; title.text = c.name; value?.text = valueText(c.id) }
                strip.addView(tile, LinearLayout.LayoutParams(size, size).apply { marginEnd = u(4).toInt() })
            }
        }
        fill(); fillStrip = fill
        panel.addView(HorizontalScrollView(a).apply { addView(strip) })
        // first throws if current is not a category. show only sets FACE or HAIR, both of which
        // are listed.
        title.text = categories.first { it.id == current }.name
        panel.addView(title)
        val shown = label(a, valueText(current))
        // Kept so step and refreshRetail can rewrite the value while the screen is open.
        value = shown
        stepper.addView(label(a, "‹", 22f, true).apply { setOnClickListener { step(-1) } }, LinearLayout.LayoutParams(size, size))
        stepper.addView(shown, LinearLayout.LayoutParams(0, size, 1f))
        stepper.addView(label(a, "›", 22f, true).apply { setOnClickListener { step(1) } }, LinearLayout.LayoutParams(size, size))
        panel.addView(stepper)
        if (CharCreatorBridge.nativeCharSupportsHairRGB()) panel.addView(hairRgb(a))
        if (CharCreatorBridge.nativeCharSupportsAppearanceRGB()) {
            val tints = LinearLayout(a).apply { addView(BrushIconView(a), LinearLayout.LayoutParams(size / 2, size / 2)) }
            for (i in 0 until 3) tints.addView(TintSwatchView(i, a), LinearLayout.LayoutParams(size / 2, size / 2))
            panel.addView(tints)
        }
        panel.addView(camera(a))
        val actions = LinearLayout(a).apply { gravity = Gravity.CENTER }
        actions.addView(label(a, if (create) "Criar Personagem" else "Salvar alterações", 14f, true).apply {
            setBackgroundColor(0xFFC93D3D.toInt()); setOnClickListener { confirm() }
        }, LinearLayout.LayoutParams(0, size, 1f))
        // Only editing offers leaving without changes; creation must be confirmed.
        if (!create) actions.addView(label(a, "Sair sem alterações").apply { setOnClickListener { cancel() } },
            LinearLayout.LayoutParams(0, size, 1f))
        panel.addView(actions)
        frame.addView(panel, FrameLayout.LayoutParams(u(230).toInt(), -1, Gravity.START))
        // The barber cart is added after the panel, so it draws on top of it.
        if (barberMode) cart(a, frame, 3)
        return frame
    }

    private fun camera(a: Activity): View = LinearLayout(a).apply {
        orientation = LinearLayout.VERTICAL
        // The labels start from the stored bar values, not from the engine.
        val rotation = label(a, "$rotationProgress°")
        val zoom = label(a, "$zoomProgress%")
        addView(rotation)
        addView(SeekBar(a).apply {
            max = 360; progress = rotationProgress; contentDescription = "Rotação do personagem"
            setOnSeekBarChangeListener(CameraRotationSeekListener(rotation))
        })
        addView(zoom)
        addView(SeekBar(a).apply {
            max = 100; progress = zoomProgress; contentDescription = "Zoom"
            setOnSeekBarChangeListener(CameraZoomSeekListener(zoom))
        })
    }

    private fun hairRgb(a: Activity): View {
        val box = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        val updating = Ref.BooleanRef()
        val channel = Ref.IntRef()
        // The picker starts from the engine's hair colour with alpha stripped.
        val picked = Ref.IntRef().apply { element = CharCreatorBridge.nativeCharHairRGB() and 0xFFFFFF }
        val tabs = LinearLayout(a)
        val preview = label(a, "")
        val spectrum = HypeColorPickerView(a)
        val brightness = SeekBar(a).apply { max = 100; contentDescription = "Brilho do cabelo" }
        val bars = List(3) { SeekBar(a).apply { max = 255 } }
        // Posted through sync at most once per 16 ms, this marks the cart changed and redraws the
        // values.
        val change = Runnable { HypeAppearanceCartProtocol.changed(); refreshRetail() }
        fun sync() = openHairRgbPickerSync(updating, tabs, channel, preview, picked, spectrum, brightness, bars, main, change)
        listOf("R", "G", "B").forEachIndexed { i, name ->
            tabs.addView(label(a, name).apply { setOnClickListener { channel.element = i; sync() } },
                LinearLayout.LayoutParams(0, -2, 1f))
        }
        // Picking on the spectrum replaces the colour and then resyncs every widget.
        spectrum.onColorPicked = { r, g, b -> picked.element = Color.rgb(r, g, b) and 0xFFFFFF; sync() }
        bars.forEachIndexed { i, bar ->
            bar.setOnSeekBarChangeListener(HairRgbChannelSeekListener(updating, i, picked, tabs, channel, preview,
                spectrum, brightness, bars, main, change))
        }
        brightness.setOnSeekBarChangeListener(HairRgbSaturationSeekListener(updating, picked, tabs, channel, preview,
            spectrum, brightness, bars, main, change))
        box.addView(label(a, "Cor livre do cabelo", 12f, true))
        box.addView(spectrum, LinearLayout.LayoutParams(-1, u(60).toInt()))
        box.addView(tabs)
        bars.forEach { box.addView(it) }
        box.addView(brightness)
        box.addView(preview)
        // Only the channel bars are set here, with listeners muted; the spectrum, brightness and
        // preview first take the colour on the first sync.
        updating.element = true
        bars.forEachIndexed { i, bar -> bar.progress = (picked.element shr ((2 - i) * 8)) and 0xFF }
        updating.element = false
        return box
    }

    private fun step(dir: Int) {
        when (current) {
            FACE -> CharCreatorBridge.nativeCharStepFace(dir)
            HAIR -> CharCreatorBridge.nativeCharStepHair(dir)
            HAIR_COLOR -> CharCreatorBridge.nativeCharStepHairColor(dir)
            // Stepped values are clamped at 0 from below. No upper bound is applied here.
            EYEBROW -> CharCreatorBridge.nativeCharSetEyebrow(maxOf(0, CharCreatorBridge.nativeCharEyebrow() + dir))
            BEARD -> CharCreatorBridge.nativeCharSetBeard(maxOf(0, CharCreatorBridge.nativeCharBeard() + dir))
            MAKEUP -> CharCreatorBridge.nativeCharSetMakeup(maxOf(0, CharCreatorBridge.nativeCharMakeup() + dir))
            BLUSH -> CharCreatorBridge.nativeCharSetBlush(maxOf(0, CharCreatorBridge.nativeCharBlush() + dir))
            GLASSES -> CharCreatorBridge.nativeCharSetGlasses(maxOf(0, CharCreatorBridge.nativeCharGlasses() + dir))
            MASK -> CharCreatorBridge.nativeCharSetMask(maxOf(0, CharCreatorBridge.nativeCharMask() + dir))
            // Tones wrap around. With 8 tones, index 7 + 1 gives 0, and index 0 − 1 gives
            // floorMod(−1, 8) = 7. With no tones nothing is set.
            TONE -> {
                val n = CharCreatorBridge.nativeCharToneCount()
                if (n > 0) CharCreatorBridge.nativeCharSetTone(Math.floorMod(CharCreatorBridge.nativeCharToneIndex() + dir, n))
            }
        }
        // Every step marks the cart changed, whichever category it edited.
        HypeAppearanceCartProtocol.changed()
        value?.text = valueText(current)
    }

    private fun valueText(id: Int): String = when (id) {
        // Zero-based indices are shown one-based against the count, so face 0 of 12 reads "1 /
        // 12".
        FACE -> "${CharCreatorBridge.nativeCharFace() + 1} / ${CharCreatorBridge.nativeCharFaceCount()}"
        HAIR -> "${CharCreatorBridge.nativeCharHair() + 1} / ${CharCreatorBridge.nativeCharHairCount()}"
        HAIR_COLOR -> "${CharCreatorBridge.nativeCharHairColor() + 1} / ${CharCreatorBridge.nativeCharHairColorCount()}"
        EYEBROW -> "${CharCreatorBridge.nativeCharEyebrow()}"
        BEARD -> "${CharCreatorBridge.nativeCharBeard()}"
        MAKEUP -> "${CharCreatorBridge.nativeCharMakeup()}"
        BLUSH -> "${CharCreatorBridge.nativeCharBlush()}"
        GLASSES -> "${CharCreatorBridge.nativeCharGlasses()}"
        MASK -> "${CharCreatorBridge.nativeCharMask()}"
        // When the engine has no label for the tone, it shows "Tom" with the one-based index.
        TONE -> CharCreatorBridge.nativeCharToneLabel(CharCreatorBridge.nativeCharToneIndex()) ?: "Tom ${CharCreatorBridge.nativeCharToneIndex() + 1}"
        else -> ""
    }
}
