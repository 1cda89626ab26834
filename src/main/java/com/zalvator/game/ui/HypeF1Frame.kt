/*
 * Builds the full-screen F1 panel: a left sidebar with profile and collapsible menu groups, a
 * header with back button, title, coin balance, recharge and exit buttons, a content body, and a
 * bottom status line. It also offers shared helpers that other screens use for scaled sizes, text,
 * buttons, price labels, vector icons and asset images. Every call to render clears the root and
 * rebuilds everything from the given JSON. Between calls it keeps the open group, the last page
 * and the sidebar scroll offset. Asset images are decoded on a two-thread pool and handed back
 * through the main looper into an LRU cache.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.LruCache
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Space
import android.widget.TextView
import androidx.core.graphics.PathParser
import java.lang.ref.WeakReference
import java.text.NumberFormat
import java.util.Locale
import java.util.concurrent.Executors
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import org.json.JSONObject

object HypeF1Frame {
    const val BACKGROUND = 0xFF0D0D0D.toInt()

    const val CARD = 0xFF141414.toInt()

    const val ACCENT = 0xFFFFD11A.toInt()

    const val DIM = 0xFF888888.toInt()

    /**
     * A negative menu id that cannot match any non-negative page id in groups; navigate routes it
     * to the server announcements screen instead of onPage.
     */
    private const val SERVER_ANNOUNCEMENTS = -2

    /**
     * Multiplier from design pixels to screen pixels, set by ensureScale and read by px and text;
     * it stays 1 until ensureScale first runs.
     */
    private var scale = 1f

    private var displayPage = -1

    /**
     * Page seen on the previous render; expanded is recomputed only when the incoming page
     * differs, so a group the user toggled stays as they left it across re-renders of the same
     * page.
     */
    private var lastPage = -1

    /**
     * Index into groups of the group whose sub-pages are shown, or -1 when all are collapsed.
     */
    private var expanded = 0

    /**
     * Sidebar scrollY saved before a menu click rebuilds the frame, then restored after layout.
     */
    private var sidebarScroll = 0

    private val frameAccent: Int
        get() = 0xFFC93D3D.toInt()

    /**
     * Setting lastPage to -1 makes the next render choose the open group from its page again, and
     * clearing headerHolder makes shopControls a no-op until a new header exists.
     */
    fun reset() {
        HypeF1Home.reset()
        expanded = -1
        sidebarScroll = 0
        lastPage = -1
        headerHolder = null
        HypeF1Events.reset()
    }

    private val activity: Activity
        get() = HypeServices.activity!!

    /**
     * Worked example at 1920x1080: base = 1, base*1.12 = 1.12, the cap is min(1.129, 1.2) = 1.129,
     * so scale = 1.12. At 1280x720, base = 0.667 and 0.747 is below the cap of 0.753, giving
     * 0.747. The coerce keeps scale from dropping below base.
     */
    fun ensureScale() {
        val m = activity.resources.displayMetrics
        val base = min(m.widthPixels / 1920f, m.heightPixels / 1080f)

        // Allow up to 12% extra over the 1080p base, never below it.
        scale = min(base * 1.12f, min(m.widthPixels / 1700f, m.heightPixels / 900f)).coerceAtLeast(base)

    }

    /**
     * Truncates toward zero and never returns less than 1; with scale 1.12, px(14) = 15 and px(0)
     * = 1, so even a zero size takes one pixel.
     */
    fun px(value: Float): Int =
        (value * scale).toInt().coerceAtLeast(1)

    fun px(value: Int): Int = px(value.toFloat())

    fun background(color: Int = CARD, radius: Int = 6, border: Int = 0): GradientDrawable =
        GradientDrawable().apply {
            setColor(color)

            cornerRadius = px(radius).toFloat()
            // A 1-pixel scaled stroke is drawn only when a non-zero border colour is passed.
            if (border != 0) setStroke(px(1), border)
        }

    @JvmOverloads fun text(value: String, size: Float = 14.5f, color: Int = 0xFFFFFFFF.toInt(), bold: Boolean = false, font: Boolean = false): TextView =
        TextView(activity).apply {
            text = value

            setTextColor(color)

            includeFontPadding = false

            // Size is applied in raw pixels times scale, so text grows with the same factor as px
            // layouts rather than with the system font setting.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, this@HypeF1Frame.scale * size)

            // font asks for the heading face, as bold does.
            typeface = HypeOrgStyle.face(activity, bold || font)
            gravity = Gravity.CENTER_VERTICAL
        }

    /**
     * Clicks are ignored while HypeServices.waiting is true; otherwise the click sound plays
     * before the action runs.
     */
    fun button(title: String, action: () -> Unit): TextView =
        text(title, 12.7f, DIM, true).apply {
            gravity = Gravity.CENTER
            background = this@HypeF1Frame.background(0xFF101010.toInt(), 5, 0xFF292929.toInt())
            setPadding(px(14), 0, px(14), 0)
            isFocusable = true
            isSoundEffectsEnabled = false
            setOnClickListener {
                if (!HypeServices.waiting) {
                    HypeUiAudio.click(activity)
                    action()
                }
            }
        }

    /**
     * Optional dim prefix, then a 24-unit diamond image, then the value in bold white, all
     * vertically centred in one row.
     */
    fun coinLabel(prefix: String, value: String, size: Float = 14.5f): LinearLayout =
        LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            if (prefix.isNotEmpty()) {
                addView(
                    text(prefix, size, DIM, true),
                    LinearLayout.LayoutParams(-2, -2).apply { rightMargin = px(7) }
                )
            }
            addView(
                HypeF1Frame.assetImage("hype_f1/diamond.png"),
                LinearLayout.LayoutParams(px(24), px(24)).apply { rightMargin = px(7) }
            )
            addView(text(value, size, 0xFFFFFFFF.toInt(), true))
        }

    /**
     * Returns null when there is no real discount (was not above now) or when now is not positive.
     * Example: was 1000, now 750 gives (1 - 0.75) * 100 = 25, so the row shows a struck-through
     * 1.000 followed by a "-25%" badge.
     */
    fun discountRow(was: Long, now: Long, size: Float = 13f): View? {
        if (was <= now || now <= 0) return null
        val pct = ((1.0 - now.toDouble() / was) * 100.0).roundToInt()
        return LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(
                text(
                    NumberFormat.getIntegerInstance(Locale("pt", "BR")).format(was),
                    size, DIM, true
                ).apply { paintFlags = paintFlags or Paint.STRIKE_THRU_TEXT_FLAG }
            )
            addView(
                text("-$pct%", size, 0xFFFFFFFF.toInt(), true).apply {
                    background = this@HypeF1Frame.background(0xFFC93D3D.toInt(), 5)
                    setPadding(px(8), px(2), px(8), px(2))
                },
                LinearLayout.LayoutParams(-2, -2).apply { leftMargin = px(10) }
            )
        }
    }

    /**
     * Reuses coinLabel and adds the same framed look and waiting-guarded click handling as button.
     */
    fun priceButton(prefix: String, value: String, action: () -> Unit): LinearLayout =
        coinLabel(prefix, value).apply {
            gravity = Gravity.CENTER
            background = this@HypeF1Frame.background(0xFF101010.toInt(), 5, 0xFF292929.toInt())
            isFocusable = true
            isSoundEffectsEnabled = false
            setOnClickListener {
                if (!HypeServices.waiting) {
                    HypeUiAudio.click(activity)
                    action()
                }
            }
        }

    /**
     * Parsed icon JSON, loaded on first use; if reading or parsing fails it stays null and the
     * load is tried again on the next icon call.
     */
    private var iconData: JSONObject? = null

    /**
     * Looks up key in the icon JSON, whose entry supplies path data plus an optional width and
     * height (512 by default). The returned view scales the path uniformly to fit its bounds and
     * centres it. Example: a 16x16 view with a 512x512 icon gives scale 0.03125 and no offset.
     */
    fun icon(key: String, color: Int): View {
        if (iconData == null) {
            iconData = runCatching {
                JSONObject(activity.assets.open("hype_f1/icons.json").bufferedReader().use { it.readText() })
            }.getOrNull()
        }

        val icon = iconData?.optJSONObject(key)

        val path = icon?.optString("path")?.let(PathParser::createPathFromPathData)

        val iw = if (icon != null) icon.optDouble("width", 512.0).toFloat() else 512f

        val ih = if (icon != null) icon.optDouble("height", 512.0).toFloat() else 512f

        return object : View(activity) {
            private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }

            override fun onDraw(canvas: Canvas) {
                super.onDraw(canvas)

                // An unknown key leaves path null, so the view takes space but draws nothing.
                if (path == null) return

                val scale = min(width / iw, height / ih)

                canvas.save()
                canvas.translate(
                    (width - iw * scale) / 2f,
                    (height - ih * scale) / 2f
                )
                canvas.scale(scale, scale)
                canvas.drawPath(path, paint)
                canvas.restore()
            }
        }
    }

    /**
     * Title of the first group that contains the page, or "Minha conta" when no group lists it.
     */
    fun title(page: Int): String =
        groups.firstOrNull { group -> group.pages.any { (id, _) -> id == page } }?.title ?: "Minha conta"

    /**
     * Label of the page itself across all groups, falling back to "Geral".
     */
    fun pageTitle(page: Int): String =
        groups.flatMap { group -> group.pages }.firstOrNull { (id, _) -> id == page }?.second ?: "Geral"

    /**
     * Header of the most recent render; shopControls adds views to it.
     */
    private var headerHolder: FrameLayout? = null

    /**
     * Right margin kept clear of the header's coin, recharge and exit controls; render widens it
     * once the recharge button is measured.
     */
    private var headerRightReserve = 0

    /**
     * Only has an effect after render has created the header, for example from inside
     * renderContent. The view sits between the back button area and the right-hand controls.
     */
    fun shopControls(view: View) {
        headerHolder?.addView(
            view,
            FrameLayout.LayoutParams(-2, px(42), Gravity.CENTER_VERTICAL).apply {
                leftMargin = px(95); rightMargin = headerRightReserve.coerceAtLeast(px(430))
            }
        )
    }

    /**
     * Rebuilds the root in this order: sidebar, header, body, status line. renderContent fills the
     * body. onPage receives menu ids that navigate does not handle itself. Does nothing when
     * HypeServices.root is null.
     */
    fun render(data: JSONObject, onPage: (Int) -> Unit, renderContent: (FrameLayout) -> Unit) {
        val root = HypeServices.root ?: return
        val metrics = activity.resources.displayMetrics

        ensureScale()

        headerRightReserve = px(430)

        // The native recharge and help flags override the page number in the data with those
        // screens' ids.
        val page = if (data.optBoolean("_nativeRecharge")) 23
            else if (data.optBoolean("_nativeHelp")) 27
            else data.optInt("page")

        displayPage = page
        if (lastPage != page) {
            // A group is opened only when the page changes. The home page (24) opens the group at
            // index 2, the store group; any other page opens its own group, or none (-1) when no
            // group lists it.
            expanded = if (page == 24) 2
                else groups.indexOfFirst { group -> group.pages.any { it.first == page } }

            lastPage = page
        }
        // Everything from any earlier render is discarded, so views and listeners from the
        // previous frame are not reused.
        root.removeAllViews()
        root.setBackgroundColor(BACKGROUND)

        val side = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFF0B0B0B.toInt())
        }

        root.addView(side, FrameLayout.LayoutParams(px(320), -1))

        val profile = FrameLayout(activity)

        // Values are clamped to the asset folder ranges. Example: gender 0, tone 3, face 5 gives
        // "hype_creator/photos/0/-1/3/5.webp"; tone 0 drops the tone folder.
        val photo = data.optInt("face", 1).coerceIn(1, 12)
        val sex = data.optInt("gender").coerceIn(0, 1)
        val skin = data.optInt("tone").coerceIn(0, 11)

        profile.addView(ImageView(activity).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            val path = "hype_creator/photos/$sex/-1/${if (skin > 0) "$skin/" else ""}$photo.webp"
            // A missing or unreadable photo leaves only the oval card background.
            runCatching { activity.assets.open(path).use { setImageBitmap(BitmapFactory.decodeStream(it)) } }
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(CARD) }
            // Clipping to the oval background's outline crops the square photo into a circle.
            clipToOutline = true
            contentDescription = "Foto do personagem"
        }, FrameLayout.LayoutParams(px(51), px(51)).apply { leftMargin = px(18); topMargin = px(16) })

        profile.addView(
            text("Logado", 16.3f, bold = true),
            FrameLayout.LayoutParams(-2, px(26)).apply { leftMargin = px(87); topMargin = px(18) }
        )

        profile.addView(
            text(data.optString("name"), 14.5f, DIM, false).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END },
            FrameLayout.LayoutParams(px(208), px(22)).apply { leftMargin = px(91); topMargin = px(43) }
        )

        side.addView(profile, LinearLayout.LayoutParams(-1, px(83)))

        val scrollView = ScrollView(activity).apply { isVerticalScrollBarEnabled = false; isFillViewport = false }

        val menu = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(px(12), px(16), px(12), px(12)) }

        scrollView.addView(menu)

        // Zero height with weight 1 lets the menu scroll fill whatever the profile block leaves
        // below it.
        side.addView(scrollView, LinearLayout.LayoutParams(-1, 0, 1f))

        // Ids that open separate screens are handled here; every other id goes back to the caller
        // through onPage.
        fun navigate(id: Int) {
            when (id) {
                40 -> HypeRachaApp.open(HypeServices.activity)
                SERVER_ANNOUNCEMENTS -> HypeAnnouncements.openServerAnnouncements()
                23 -> HypeF1Recharge.open()
                24 -> HypeServices.showF1Home()
                25 -> HypeF1.leave { HypePauseMenu.openConfiguration() }
                27 -> HypeF1Help.open()
                else -> onPage(id)
            }
        }

        groups.forEachIndexed { index, raw ->
            val group = raw.copy(pages = raw.pages.filter { (id, _) -> id != 30 || data.optBoolean("outfitCards427") })
            // An "Anúncios" entry is added to the "Servidor" group only when server announcements
            // can be opened.
            val serverAnnouncements = group.title == "Servidor" && HypeAnnouncements.canOpenServerAnnouncements()
            val menuGroup = if (serverAnnouncements) {
                group.copy(pages = group.pages + (SERVER_ANNOUNCEMENTS to "Anúncios"))
            } else group
            // A group with a single page never expands; clicking it jumps straight to that page.
            val open = expanded == index && menuGroup.pages.size > 1
            val selected = menuGroup.pages.any { it.first == page }

            menu.addView(FrameLayout(activity).apply {
                contentDescription = "F1: ${menuGroup.title}"
                isFocusable = true
                background = this@HypeF1Frame.background(if (selected) 0xFF252525.toInt() else CARD, 10)
                setOnClickListener {
                    // Scroll offset is saved before navigating or rebuilding so the sidebar does
                    // not jump back to the top.
                    sidebarScroll = scrollView.scrollY
                    if (menuGroup.pages.size == 1) {
                        navigate(menuGroup.pages[0].first)
                    } else {
                        // Toggles this group open or closed (opening one closes any other) and
                        // rebuilds the whole frame with the same arguments.
                        expanded = if (open) -1 else index
                        render(data, onPage, renderContent)
                    }
                }

                if (selected) addView(View(activity).apply { background = this@HypeF1Frame.background(frameAccent, 3) },
                    FrameLayout.LayoutParams(px(3), px(26), Gravity.CENTER_VERTICAL))

                addView(icon(menuGroup.icon, if (selected) frameAccent else DIM),
                    FrameLayout.LayoutParams(px(16), px(16), Gravity.CENTER_VERTICAL).apply { leftMargin = px(14) })

                minimumHeight = px(52)

                addView(text(menuGroup.title, 15.5f, if (selected) 0xFFFFFFFF.toInt() else 0xFFA8A8A8.toInt(), true).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END },
                    FrameLayout.LayoutParams(px(224), -2, Gravity.CENTER_VERTICAL).apply { leftMargin = px(40); topMargin = px(8); bottomMargin = px(8) })

                addView(text(
                    if (menuGroup.pages.size == 1) "›" else if (open) "⌃" else "⌄",
                    15f, 0xFFB0B0B0.toInt(), true
                ).apply { gravity = Gravity.CENTER; background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(0xFF242424.toInt()) } },
                    FrameLayout.LayoutParams(px(22), px(22), Gravity.END or Gravity.CENTER_VERTICAL).apply { rightMargin = px(14) })
            }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = px(8) })

            if (open) {
                menuGroup.pages.forEachIndexed { pageIndex, (id, title) ->
                    val item = page == id

                    menu.addView(FrameLayout(activity).apply {
                        contentDescription = "F1: $title"
                        setOnClickListener {
                            sidebarScroll = scrollView.scrollY
                            navigate(id)
                        }

                        // Vertical connector line; on the last entry it is cut to about half the
                        // row height, so the tree line stops at that entry's branch instead of
                        // running past it.
                        addView(View(activity).apply { setBackgroundColor(if (item) frameAccent else 0xFF292929.toInt()) },
                            FrameLayout.LayoutParams(px(2), if (pageIndex == menuGroup.pages.lastIndex) px(21.75f) else -1).apply { leftMargin = px(14) })

                        addView(View(activity).apply { setBackgroundColor(if (item) frameAccent else 0xFF292929.toInt()) },
                            FrameLayout.LayoutParams(px(12), px(2), Gravity.CENTER_VERTICAL).apply { leftMargin = px(15) })

                        minimumHeight = px(46)

                        addView(text(title, 14.5f, if (item) 0xFFFFFFFF.toInt() else 0xFFA8A8A8.toInt(), true).apply {
                            maxLines = 2; ellipsize = TextUtils.TruncateAt.END; setPadding(px(11), px(7), 0, px(7))
                            background = this@HypeF1Frame.background(if (item) 0xFF252525.toInt() else CARD, 7)
                            minimumHeight = px(46); gravity = Gravity.CENTER_VERTICAL
                        }, FrameLayout.LayoutParams(-1, -2, Gravity.CENTER_VERTICAL).apply { leftMargin = px(28) })
                    }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = px(5) })
                }
            }

            // Extra gap below an expanded group's last entry.
            if (open) menu.addView(Space(activity), LinearLayout.LayoutParams(1, px(15)))
        }

        // Posted so the scroll is applied after the menu has been laid out; an earlier scrollTo
        // would be clamped against zero content height.
        scrollView.post { scrollView.scrollTo(0, sidebarScroll) }

        // Header is at least 56dp tall even when the scaled design height comes out smaller.
        val headerHeight = max(px(83), ceil(56f * metrics.density).toInt())

        val header = FrameLayout(activity).apply { setBackgroundColor(0xFF0B0B0B.toInt()) }
        headerHolder = header
        root.addView(header, FrameLayout.LayoutParams(-1, headerHeight).apply { leftMargin = px(320) })

        // Pages without a back action get no button, and the title moves left to fill the space.
        val backAction = back(page)

        backAction?.let { action ->
            header.addView(button("‹  Voltar", action),
                FrameLayout.LayoutParams(px(85), px(42), Gravity.CENTER_VERTICAL).apply { leftMargin = px(18) })
        }

        // Page 19 shows an empty header title.
        val headerTitle = text(if (page == 19) "" else title(page).uppercase(), 21.75f, bold = true)

        header.addView(headerTitle,
            FrameLayout.LayoutParams(-2, -1).apply { leftMargin = px(if (backAction != null) 118 else 18); rightMargin = px(420) })

        val right = LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL

            addView(HypeF1Frame.assetImage("hype_f1/diamond.png"), LinearLayout.LayoutParams(px(30), px(30)).apply { rightMargin = px(8) })

            addView(text(NumberFormat.getIntegerInstance(Locale.forLanguageTag("pt-BR")).format(data.optLong("coins")), 20f, bold = true),
                LinearLayout.LayoutParams(-2, -1).apply { rightMargin = px(22) })
        }

        val recharge = button("⊕  Recarregar") { HypeF1Recharge.open() }
        recharge.setTextSize(TypedValue.COMPLEX_UNIT_PX, px(17f).toFloat())
        recharge.setTextColor(0xFFD8D8D8.toInt())
        recharge.setSingleLine(true)
        // Vertical padding is in density pixels rather than scaled units, so the button keeps room
        // for its text at any scale.
        recharge.setPadding(recharge.paddingLeft, ceil(6f * metrics.density).toInt(), recharge.paddingRight, ceil(6f * metrics.density).toInt())

        // Width is the measured text plus horizontal padding, but never below 115 scaled units.
        val rechargeWidth = max(px(115), ceil(recharge.paint.measureText(recharge.text.toString()) +
            recharge.paddingLeft + recharge.paddingRight).toInt())

        val rechargeMetrics = recharge.paint.fontMetricsInt

        // Height is the font's top-to-bottom extent plus vertical padding, at least 48 scaled
        // units.
        val rechargeHeight = max(px(48),
            rechargeMetrics.bottom - rechargeMetrics.top +
                recharge.paddingTop + recharge.paddingBottom)
        // The header is made tall enough for the recharge button plus 12dp of margin, and the body
        // below uses this same height.
        val stableHeaderHeight = max(headerHeight, rechargeHeight + ceil(12f * metrics.density).toInt())
        header.layoutParams = header.layoutParams.apply { height = stableHeaderHeight }

        right.addView(recharge,
            LinearLayout.LayoutParams(rechargeWidth, rechargeHeight).apply {
                rightMargin = px(20)
            })

        // Example at scale 1 with a 150px recharge button: max(430, 315 + 150) = 465, so the title
        // and shop controls stay clear of the right-hand controls.
        headerRightReserve = max(px(430), px(315) + rechargeWidth)

        (headerTitle.layoutParams as FrameLayout.LayoutParams).rightMargin = headerRightReserve

        right.addView(text("SAIR", 17f, 0xFF000000.toInt(), true).apply {
            gravity = Gravity.CENTER
            background = this@HypeF1Frame.background(0xFFE5E7EB.toInt(), 2)
            contentDescription = "Sair do F1"
            setOnClickListener { HypeServices.dismiss() }
        }, LinearLayout.LayoutParams(px(96), rechargeHeight))

        header.addView(right, FrameLayout.LayoutParams(-2, -1, Gravity.END).apply { rightMargin = px(18) })

        val body = FrameLayout(activity).apply { setPadding(px(22), px(22), px(22), px(35)) }

        // Body starts right of the 320-unit sidebar and below the final header height.
        root.addView(body, FrameLayout.LayoutParams(-1, -1).apply { leftMargin = px(320); topMargin = stableHeaderHeight })

        // Runs after headerHolder and headerRightReserve are set, so content code can call
        // shopControls here.
        renderContent(body)

        val status = text("", 12.7f, frameAccent, false)

        root.addView(status, FrameLayout.LayoutParams(-1, px(30), Gravity.BOTTOM).apply { leftMargin = px(342); rightMargin = px(22) })
        // Other screens write messages through HypeServices.status into this line at the bottom of
        // the body.
        HypeServices.status = status
    }

    /**
     * Cache capped at 20 MiB and counted by each bitmap's allocated bytes rather than by entry
     * count.
     */
    private val imageCache = object : LruCache<String, Bitmap>(20 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.allocationByteCount
    }

    /**
     * Two background threads decode asset images in parallel.
     */
    private val imageWorker = Executors.newFixedThreadPool(2)

    /**
     * Decoded results are handed back on the main looper, where views are updated and the cache
     * and pending map are changed.
     */
    private val imageMain = Handler(Looper.getMainLooper())

    // Views waiting for the same asset key while it is being decoded.
    private val imagePending = HashMap<String, MutableList<WeakReference<ImageView>>>()

    /**
     * Shows a view as claimed: fully desaturated and at 35% opacity.
     */
    fun claimedImage(view: ImageView) {
        view.alpha = 0.35f
        view.colorFilter = ColorMatrixColorFilter(ColorMatrix().apply { setSaturation(0f) })
    }

    /**
     * Paths containing ".." or outside the listed folders return an empty ImageView. Inventory
     * folders are read under an "inventory/" prefix. The key is stored as the view's tag so a late
     * result is applied only if the view still expects that asset.
     */
    fun assetImage(path: String): ImageView {
        return ImageView(activity).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            val inventoryTexture = path.startsWith("icons/") ||
                path.startsWith("items329/") || path.startsWith("items344/")
            if (path.contains("..") || !(inventoryTexture ||
                    path.startsWith("miner/") ||
                    path.startsWith("hype_f1/") ||
                    path.startsWith("hype_thumbs/armas/") ||
                    path.startsWith("hud/vehicles/") ||
                    path.startsWith("hud/skins/") ||
                    path.startsWith("accessories/render/"))) return@apply
            val key = if (inventoryTexture) "inventory/$path" else path

            tag = key

            val cached = imageCache[key]
            if (cached != null) {
                setImageBitmap(cached)
                return@apply
            }

            // These two inventory keys are loaded synchronously through HypeInventory.loadAsset
            // instead of the decode queue.
            if (key == "inventory/icons/money.xml" ||
                key == "inventory/icons/outfitblank.png") {
                setImageBitmap(HypeInventory.loadAsset(activity, key))
                return@apply
            }

            // Pending lists hold weak references so a queued decode does not keep discarded views
            // alive.
            val view = WeakReference(this)

            val waiting = imagePending[key]
            // If the same key is already being decoded, this view joins that request instead of
            // starting a second decode.
            if (waiting != null) {
                waiting += view
                return@apply
            }

            imagePending[key] = mutableListOf(view)
            val assets = activity.applicationContext.assets

            imageWorker.execute {
                val bitmap = runCatching {
                    // First pass reads only the image bounds, without allocating pixels.
                    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    assets.open(key).use { BitmapFactory.decodeStream(it, null, bounds) }
                    // Downsample by powers of two until the longest side fits the limit.
                    val target = if (key.startsWith("hype_f1/storefront/")) 2400 else 768
                    var sample = 1
                    // Example: a 2000x1500 image with target 768 gives 2000 > 768 so sample 2,
                    // then 1000 > 768 so sample 4, then 500 stops; it decodes at 500x375.
                    while (max(bounds.outWidth, bounds.outHeight) / sample > target) sample *= 2
                    assets.open(key).use {
                        BitmapFactory.decodeStream(
                            it, null, BitmapFactory.Options().apply { inSampleSize = sample }
                        )
                    }
                }.getOrNull()

                imageMain.post {
                    // Failed decodes are not cached, so a later request for the same key tries
                    // again; views already waiting receive a null bitmap.
                    bitmap?.let { imageCache.put(key, it) }
                    // Views that were collected, or whose tag now names another key, are skipped.
                    imagePending.remove(key)?.forEach { it.get()?.takeIf { image -> image.tag == key }?.setImageBitmap(bitmap) }
                }
            }
        }
    }

    /**
     * The recharge page returns to the main F1 render; every other page asks HypeF1Shop, which may
     * return null for no back button.
     */
    private fun back(page: Int): (() -> Unit)? {
        if (page == 23) return { HypeF1.render() }
        return HypeF1Shop.backAction(page)
    }

    /**
     * List order matters: expanded stores an index into this list, and render opens index 2 for
     * the home page.
     */
    private val groups = listOf(
        Group("Início", "home", listOf(24 to "Início")),
        Group("Meu Personagem", "account", listOf(
            0 to "Visão geral",
            22 to "Atividade",
            1 to "Benefícios ativos",
            2 to "Recebidos",
            3 to "Calendário de recompensas",
            4 to "Indicações",
            5 to "Punições"
        )),
        Group("Loja", "store", HypeF1Corps1210.tabs(listOf(
            23 to "Moedas",
            13 to "Vips",
            29 to "Família",
            14 to "Veículos",
            26 to "Acessórios",
            8 to "Skins",
            15 to "Residências",
            16 to "Salários",
            17 to "Troca de ID",
            18 to "Caixas",
            30 to "Utilidades"
        )) as List<Pair<Int, String>>),
        Group("Servidor", "stats", (HypeRachaApp.f1Pages(listOf(
            7 to "Mapa",
            9 to "Popularidade",
            10 to "Tempo",
            11 to "Rank de Facções",
            12 to "Estabelecimentos",
            19 to "Eventos",
            20 to "Suporte",
            27 to "Ajuda"
        ), 40 to "Racha") as List<Pair<Int, String>>)),
        Group("Configurações", "settings", listOf(
            25 to "Configurações",
            28 to "Discord"
        ))
    )

    /**
     * One sidebar entry: display title, icon key for the icon JSON, and its ordered (page id,
     * label) pairs.
     */
    private data class Group(val title: String, val icon: String, val pages: List<Pair<Int, String>>)
}
