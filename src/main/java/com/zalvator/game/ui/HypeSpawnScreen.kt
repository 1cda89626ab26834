/*
 * Builds a full-screen overlay where the player picks a spawn point from a horizontally scrolling
 * row of cards, and reports the confirmed option id through OverlayBridge.sendSpawnLocation. show
 * parses the JSON options, removes any previous overlay, rebuilds the whole view tree and attaches
 * it over the activity content, while dismiss detaches it. Scrolling drives updateCenterCard,
 * which enlarges the card nearest the viewport center. A tap calls selectCard, which outlines that
 * card, enables the button for unlocked options and scrolls the card to center. All state lives in
 * singleton fields that buildUi resets, so only one screen exists at a time.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Outline
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import org.json.JSONObject
import kotlin.math.abs

/**
 * Tela de selecao de spawn em cartas horizontais.
 * A carta mais proxima do centro da rolagem fica destacada.
 */
object HypeSpawnScreen {

    /**
     * The overlay container; whether it has a parent is what isShowing and needsRestore test.
     */
    private var root: FrameLayout? = null
    /**
     * Kept so dismiss can post removal to the UI thread without an activity argument; before a
     * show, or once dismiss has run, it is null, and dismiss then only clears shouldBeShowing.
     */
    private var activity: Activity? = null
    /**
     * dp uses this value before the first show; show replaces it with the real display density.
     */
    private var density = 2.5f

    private var scroller: HorizontalScrollView? = null
    private var track: LinearLayout? = null
    private var scrollListener: ViewTreeObserver.OnScrollChangedListener? = null

    /**
     * -1 means nothing has been tapped yet; confirm returns early while this is below zero, so an
     * option with a negative id cannot be confirmed.
     */
    private var selectedId = -1
    /**
     * Card size in pixels, set per orientation in buildUi and read by buildCard and by the track
     * padding.
     */
    private var cardW = 0
    private var cardH = 0

    /**
     * Cards in display order; updateCenterCard and selectCard scan this list, and lookups by id
     * return the first match if ids repeat.
     */
    private val cards = ArrayList<Card>()

    // Botao
    private var selectBtn: TextView? = null

    /**
     * Keyed by asset path; a failed decode is stored as null so a missing asset is not reopened on
     * later builds.
     */
    private val bitmapCache = HashMap<String, Bitmap?>()

    /**
     * Holds the views that later updates touch: frame for scale and alpha, bgImage for brightness,
     * border for the selection stroke.
     */
    private class Card(
        val opt: Opt,
        val frame: FrameLayout,
        val bgImage: ImageView,
        val border: GradientDrawable
    )

    /**
     * One spawn option as read by parse, with parse's defaults already applied.
     */
    private data class Opt(
        val id: Int,
        val label: String,
        val desc: String,
        val icon: String,
        val image: String,
        val locked: Boolean
    )

    private const val SCREEN_BG = 0xEB000000.toInt()
    private const val ACCENT = 0xFFC9A962.toInt()
    private const val SELECT_RED = 0xFFB22222.toInt()
    private const val MUTED_70 = 0xB3FFFFFF.toInt()
    private const val MUTED_45 = 0x73FFFFFF
    private const val MUTED_40 = 0x66FFFFFF

    private val ICONS = mapOf(
        "pin" to "M12 2C8.13 2 5 5.13 5 9c0 5.25 7 13 7 13s7-7.75 7-13c0-3.87-3.13-7-7-7zm0 9.5a2.5 2.5 0 0 1 0-5 2.5 2.5 0 0 1 0 5z",
        "garage" to "M19 20H5V9l7-5 7 5v11zM10 14h4v6h-4v-6z",
        "house" to "M10 20v-6h4v6h5v-8h3L12 3 2 12h3v8z",
        "org" to "M12 7V3H2v18h20V7H12zM6 19H4v-2h2v2zm0-4H4v-2h2v2zm0-4H4V9h2v2zm0-4H4V5h2v2zm4 12H8v-2h2v2zm0-4H8v-2h2v2zm0-4H8V9h2v2zm0-4H8V5h2v2zm10 12h-8v-2h2v-2h-2v-2h2v-2h-2V9h8v10zm-2-8h-2v2h2v-2zm0 4h-2v2h2v-2z",
        "faction" to "M12 1L3 5v6c0 5.55 3.84 10.74 9 12 5.16-1.26 9-6.45 9-12V5l-9-4z",
        "family" to "M16 11c1.66 0 2.99-1.34 2.99-3S17.66 5 16 5c-1.66 0-3 1.34-3 3s1.34 3 3 3zm-8 0c1.66 0 2.99-1.34 2.99-3S9.66 5 8 5C6.34 5 5 6.34 5 8s1.34 3 3 3zm0 2c-2.33 0-7 1.17-7 3.5V19h14v-2.5c0-2.33-4.67-3.5-7-3.5zm8 0c-.29 0-.62.02-.97.05 1.16.84 1.97 1.97 1.97 3.45V19h6v-2.5c0-2.33-4.67-3.5-7-3.5z",
        "job" to "M20 6h-4V4c0-1.11-.89-2-2-2h-4c-1.11 0-2 .89-2 2v2H4c-1.11 0-1.99.89-1.99 2L2 19c0 1.11.89 2 2 2h16c1.11 0 2-.89 2-2V8c0-1.11-.89-2-2-2zm-6 0h-4V4h4v2z"
    )

    /**
     * Fallback backgrounds chosen by card index when an option has no image; the seventh card
     * wraps back to image1.png.
     */
    private val BG_IMAGES = arrayOf("image1.png", "image2.png", "image3.png", "image4.jpg", "image1.png", "image2.png")

    // -----------------------------------------------------------------------
    // Estado
    // -----------------------------------------------------------------------
    @JvmStatic val isShowing: Boolean get() = root?.parent != null

    /**
     * Tracks intent separately from attachment, so needsRestore can tell a screen removed by
     * something else from one closed by dismiss.
     */
    private var shouldBeShowing = false

    /** Retorna true se a tela deveria estar visivel mas foi removida da view hierarchy. */
    @JvmStatic fun needsRestore(): Boolean = shouldBeShowing && root?.parent == null

    // -----------------------------------------------------------------------
    // show — abre a tela de spawn
    // -----------------------------------------------------------------------
    @JvmStatic
    fun show(act: Activity, json: String) {
        // Stored before posting so the dismiss calls inside the runnable can reach this activity.
        activity = act
        density = act.resources.displayMetrics.density
        // All view work, parsing included, runs on the UI thread, so show may be called from any
        // thread.
        act.runOnUiThread {
            // This is a substring test on the raw text, not a parsed field: a payload containing
            // both the quoted word close and the word true removes the screen and builds no cards.
            if (json.contains("\"close\"") && json.contains("true")) {
                dismiss()
                return@runOnUiThread
            }

            val opts = parse(json)
            // Already on the UI thread here, so dismiss's runOnUiThread runs at once and the old
            // root is detached before buildUi replaces it.
            dismiss()
            activity = act
            buildUi(act, opts)
            // The freshly built root has no parent, so it is added at full size (-1 is
            // MATCH_PARENT) on top of the activity content.
            if (root?.parent == null) act.addContentView(root, FrameLayout.LayoutParams(-1, -1))
            // Set only after attaching, so needsRestore reports true just for a screen that was
            // actually shown.
            shouldBeShowing = true
        }
    }

    /** Fecha a tela de spawn. */
    @JvmStatic
    fun dismiss() {
        // Cleared at once, even when the removal itself runs later on the UI thread.
        shouldBeShowing = false
        activity?.runOnUiThread {
            // Reads root when the runnable runs, so it removes whichever overlay is current at
            // that moment.
            scrollListener?.let { activity?.window?.decorView?.viewTreeObserver?.removeOnScrollChangedListener(it) }
            scrollListener = null
            root?.let { (it.parent as? ViewGroup)?.removeView(it) }
            root = null; scroller = null; track = null; selectBtn = null
            cards.clear()
            activity = null
        }
    }

    // -----------------------------------------------------------------------
    // Parse
    // -----------------------------------------------------------------------
    private fun parse(json: String): List<Opt> {
        val list = mutableListOf<Opt>()
        return try {
            // A missing or non-array options key gives an empty list, which builds a screen with
            // no cards and a disabled button.
            val arr = JSONObject(json).optJSONArray("options") ?: return list
            for (i in 0 until arr.length()) {
                // Non-object entries are skipped, so a card's index counts only kept entries; that
                // index picks the BG_IMAGES fallback.
                val o = arr.optJSONObject(i) ?: continue
                list.add(Opt(
                    o.optInt("id", 0),
                    o.optString("label", "Local"),
                    o.optString("desc", ""),
                    o.optString("icon", "pin"),
                    o.optString("image", ""),
                    o.optBoolean("locked", false)
                ))
            }
            // On malformed JSON the catch returns whatever entries were collected before the
            // failure.
            list
        } catch (_: Throwable) { list }
    }

    // -----------------------------------------------------------------------
    // UI builder
    // -----------------------------------------------------------------------
    private fun buildUi(act: Activity, options: List<Opt>) {
        // Reset because the old cards and selection belong to the previous build's views.
        selectedId = -1
        cards.clear()

        val landscape = act.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        // Example: a portrait width of 220 dp at density 2.5 gives 550 px.
        cardW = dp(if (landscape) 190 else 220)
        cardH = dp(if (landscape) 240 else 280)

        root = FrameLayout(act).apply {
            isClickable = true; isFocusable = true
            // Consumes every touch that reaches the root, so nothing beneath the overlay receives
            // input; child views still handle their own touches first.
            setOnTouchListener { _, _ -> true }
            background = GradientDrawable().apply { setColor(SCREEN_BG) }
        }

        val content = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = FrameLayout.LayoutParams(-1, -1)
        }
        root!!.addView(content)

        content.addView(buildHeader(act, landscape))

        scroller = HorizontalScrollView(act).apply {
            isHorizontalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
            // Height 0 with weight 1 makes the scroller fill whatever height the header and button
            // row leave.
            layoutParams = LinearLayout.LayoutParams(-1, 0, 1f)
        }

        track = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        // Padding lateral para que a primeira e a ultima carta possam ficar centradas
        val outerPad = ((act.resources.displayMetrics.widthPixels - cardW) / 2).coerceAtLeast(dp(12))
        // Example: a 1080 px screen and a 550 px card give (1080-550)/2 = 265 px per side, so the
        // first card's center sits at the screen center when scrollX is 0. If the card is wider
        // than the screen, the padding falls back to 12 dp.
        track!!.setPadding(outerPad, 0, outerPad, 0)

        for ((idx, opt) in options.withIndex()) {
            val card = buildCard(act, opt, idx)
            cards.add(card)
            track!!.addView(card.frame)
        }

        scroller!!.addView(track!!)
        // Every scroll change re-evaluates which card is centered; this listener is the only link
        // between scrolling and highlighting.
        scrollListener = ViewTreeObserver.OnScrollChangedListener { updateCenterCard() }
        scroller!!.viewTreeObserver.addOnScrollChangedListener(scrollListener)
        content.addView(scroller)

        content.addView(LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            setPadding(dp(28), dp(14), dp(28), dp(22))

            selectBtn = TextView(act).apply {
                text = "Selecionar"
                gravity = Gravity.CENTER
                setTextColor(0x59FFFFFF.toInt())
                textSize = 13f
                typeface = Typeface.DEFAULT_BOLD
                background = GradientDrawable().apply {
                    setColor(0x1FFFFFFF)
                    cornerRadius = dp(10).toFloat()
                }
                setPadding(dp(60), dp(12), dp(60), dp(12))
                // Starts disabled with dim styling; only selectCard enables it.
                isEnabled = false
                setOnClickListener { confirm() }
            }
            addView(selectBtn)
        })

        // Posted because card positions and scroller width are zero until layout runs, so an
        // immediate call would measure nothing.
        scroller!!.post { updateCenterCard() }
    }

    // -----------------------------------------------------------------------
    // Header
    // -----------------------------------------------------------------------
    private fun buildHeader(act: Activity, landscape: Boolean): View {
        return LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(28), dp(if (landscape) 10 else 20), dp(28), dp(if (landscape) 4 else 10))

            addView(TextView(act).apply {
                text = SpannableString("SPAWN SELECTOR").apply {
                    // Applies the accent from index 6 to the end, which covers the word after the
                    // space; the first word stays white.
                    setSpan(ForegroundColorSpan(ACCENT), 6, length, 0)
                }
                setTextColor(Color.WHITE)
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                textSize = if (landscape) 16f else 22f
                letterSpacing = 0.12f
            })

            addView(TextView(act).apply {
                text = "Nesse menu, escolha o local que deseja nascer,\ncaso queira voce pode nascer na sua ultima posicao."
                setTextColor(MUTED_45)
                textSize = if (landscape) 10f else 11f
                setPadding(0, dp(4), 0, 0)
            })
        }
    }

    // -----------------------------------------------------------------------
    // Card builder
    // -----------------------------------------------------------------------
    private fun buildCard(act: Activity, opt: Opt, idx: Int): Card {
        val frame = FrameLayout(act).apply {
            layoutParams = LinearLayout.LayoutParams(cardW, cardH).apply {
                marginStart = dp(7)
                marginEnd = dp(7)
            }
            // Clips children to the rounded outline so the image and the gradient get the 14 dp
            // corners.
            clipToOutline = true
            outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(v: View, o: Outline) {
                    o.setRoundRect(0, 0, v.width, v.height, dp(14).toFloat())
                }
            }
            // Initial unselected look, matching what updateCenterCard applies to cards away from
            // the center.
            scaleX = 0.85f
            scaleY = 0.85f
            // Locked cards use 0.45 whether or not they are centered, as updateCenterCard also
            // does.
            alpha = if (opt.locked) 0.45f else 0.5f
        }

        // An empty image name falls back to the index-based default.
        val bgFile = opt.image.takeIf { it.isNotEmpty() } ?: BG_IMAGES[idx % BG_IMAGES.size]
        val bgImg = ImageView(act).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            // Starting brightness; updateCenterCard raises it to 0.65 for the tapped id.
            colorFilter = brightnessFilter(0.5f)
            // A null bitmap leaves the image view empty, so only the gradient and the screen
            // background show.
            loadBitmap(act, bgFile)?.let { setImageBitmap(it) }
            layoutParams = FrameLayout.LayoutParams(-1, -1)
        }
        frame.addView(bgImg)

        // A four-stop top-to-bottom gradient drawn over the background image and beneath the text
        // column.
        frame.addView(View(act).apply {
            background = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(0x4D06090F, 0x1A06090F, 0xB306090F.toInt(), 0xF206090F.toInt())
            )
            layoutParams = FrameLayout.LayoutParams(-1, -1)
        })

        frame.addView(LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(14), dp(14), dp(14), dp(14))
            layoutParams = FrameLayout.LayoutParams(-1, -1)

            addView(LinearLayout(act).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.TOP
                addView(ImageView(act).apply {
                    // Unknown icon names fall back to the pin path.
                    val pathData = ICONS[opt.icon] ?: ICONS["pin"]!!
                    setImageDrawable(SvgIconDrawable(pathData, ACCENT, 24f, 0f))
                    layoutParams = LinearLayout.LayoutParams(dp(24), dp(24)).apply { marginEnd = dp(10) }
                })
                addView(TextView(act).apply {
                    text = opt.label
                    setTextColor(Color.WHITE)
                    typeface = Typeface.DEFAULT_BOLD
                    textSize = 16f
                    letterSpacing = 0.02f
                })
            })

            // A weighted spacer that pushes the information block to the bottom of the card.
            addView(View(act).apply { layoutParams = LinearLayout.LayoutParams(0, 0, 1f) })

            addView(TextView(act).apply {
                text = "Informacao"
                setTextColor(MUTED_70)
                typeface = Typeface.DEFAULT_BOLD
                textSize = 10f
                letterSpacing = 0.05f
                setPadding(0, 0, 0, dp(3))
            })
            addView(TextView(act).apply {
                text = opt.desc
                setTextColor(MUTED_40)
                textSize = 9f
            })
        })

        // Set as the foreground so the stroke draws above the card contents; it stays transparent
        // until selectCard colors it.
        val border = GradientDrawable().apply {
            cornerRadius = dp(14).toFloat()
            setStroke(dp(2), Color.TRANSPARENT)
        }
        frame.foreground = border

        // Selection goes by option id, not by position in the row.
        frame.setOnClickListener { selectCard(opt.id) }

        return Card(opt, frame, bgImg, border)
    }

    // -----------------------------------------------------------------------
    // Card selection / center
    // -----------------------------------------------------------------------
    private fun updateCenterCard() {
        val sv = scroller ?: return
        // Center of the visible window in the track's coordinates: scrollX plus half the viewport
        // width.
        val centerX = sv.scrollX + sv.width / 2f

        var best: Card? = null
        var bestDist = Float.MAX_VALUE
        for (card in cards) {
            // frame.left is measured within the track, which is the scroller's only child, so it
            // shares coordinates with centerX and already includes the side padding.
            val cardCenter = card.frame.left + card.frame.width / 2f
            val dist = abs(cardCenter - centerX)
            // Strict less-than keeps the first card on a tie; with no cards, best stays null and
            // no card is enlarged.
            if (dist < bestDist) { bestDist = dist; best = card }
        }

        for (card in cards) {
            val isSel = card === best
            val scale = if (isSel) 1.0f else 0.85f
            // A locked card stays at 0.45 even when centered.
            val alpha = if (card.opt.locked) 0.45f else if (isSel) 1.0f else 0.5f
            card.frame.scaleX = scale
            card.frame.scaleY = scale
            card.frame.alpha = alpha
            // Brightness follows the tapped id, not the centering, so a tapped card scrolled away
            // from center stays brighter.
            card.bgImage.colorFilter = brightnessFilter(if(card.opt.id == selectedId) 0.65f else 0.5f)
        }
    }

    private fun scrollToCard(id: Int) {
        val sv = scroller ?: return
        val card = cards.find { it.opt.id == id } ?: return
        val cardCenter = card.frame.left + card.frame.width / 2
        val viewCenter = sv.width / 2
        // Example: left 265 px and width 550 px give a center of 540; with a 1080 px viewport the
        // target is 540-540 = 0. Negative targets are clamped to zero.
        val targetX = (cardCenter - viewCenter).coerceAtLeast(0)
        sv.smoothScrollTo(targetX, 0)
    }

    private fun selectCard(id: Int) {
        selectedId = id
        // Null when no card has this id.
        val opt = cards.find { it.opt.id == id }?.opt

        for (card in cards) {
            val sel = card.opt.id == id
            card.border.setStroke(dp(2), if (sel) ACCENT else Color.TRANSPARENT)
        }

        selectBtn?.let { btn ->
            val enabled = opt != null && !opt.locked
            // Locked options and unknown ids leave the button disabled, with the same dim styling
            // it started with.
            btn.isEnabled = enabled
            if (enabled) {
                btn.setTextColor(Color.WHITE)
                (btn.background as GradientDrawable).setColor(SELECT_RED)
            } else {
                btn.setTextColor(0x59FFFFFF.toInt())
                (btn.background as GradientDrawable).setColor(0x1FFFFFFF.toInt())
            }
        }

        // smoothScrollTo animates, and the resulting scroll changes reach updateCenterCard through
        // the listener.
        scrollToCard(id)
        // Also called directly so the brightness updates even when the scroll position does not
        // change.
        updateCenterCard()
    }

    private fun confirm() {
        // Rechecks the selection, because confirm is the only step that reports a spawn choice.
        if (selectedId < 0) return
        val opt = cards.find { it.opt.id == selectedId }?.opt ?: return
        if (opt.locked) return
        // The overlay is dismissed before the id is sent.
        dismiss()
        OverlayBridge.sendSpawnLocation(selectedId)
    }

    // -----------------------------------------------------------------------
    // Helpers
    // -----------------------------------------------------------------------
    private fun dp(v: Int) = (v * density).toInt()

    /**
     * Multiplies the red, green and blue channels by b and leaves alpha unchanged; at 0.5 a
     * channel value of 200 becomes 100.
     */
    private fun brightnessFilter(b: Float): ColorMatrixColorFilter {
        val m = ColorMatrix(floatArrayOf(
            b, 0f, 0f, 0f, 0f,
            0f, b, 0f, 0f, 0f,
            0f, 0f, b, 0f, 0f,
            0f, 0f, 0f, 1f, 0f
        ))
        return ColorMatrixColorFilter(m)
    }

    private fun loadBitmap(act: Activity, name: String): Bitmap? {
        val key = "spawnscreen/$name"
        // containsKey rather than a null check, so a cached failure returns null without reopening
        // the asset.
        if (bitmapCache.containsKey(key)) return bitmapCache[key]
        // Assets are read from the spawnscreen folder; any exception, including a missing file,
        // becomes null.
        val bmp = try { act.assets.open(key).use { BitmapFactory.decodeStream(it) } } catch (_: Throwable) { null }
        bitmapCache[key] = bmp
        return bmp
    }
}
