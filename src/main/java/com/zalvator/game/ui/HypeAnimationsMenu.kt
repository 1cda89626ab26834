/*
 * Builds and drives a full-screen animation picker overlay on a host activity: a category rail, a
 * collapsible favorites list, a searchable paged catalog, and editors for radial-wheel and
 * quick-key shortcut slots. show loads the animation names and label metadata from assets and
 * builds the fixed view tree once. After that, every state change (category, search text, page,
 * favorites, assignment mode) goes through navigate or rebuildList, which clear and refill the
 * grid and favorites panel from the shared singleton fields. Picking an entry either plays it
 * through BigMapBridge or, while a shortcut slot is being assigned, stores the name in that slot
 * and returns to the shortcut page. dismiss tears everything down and nulls the view fields, so
 * the rebuild helpers do nothing until the next show.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ScrollView
import android.widget.TextView
import com.zalvator.game.R
import java.text.Normalizer
import java.util.Locale
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

/**
 * All state lives in singleton fields, so only one overlay can exist at a time; show calls dismiss
 * before building a new one to keep that rule.
 */
object HypeAnimationsMenu {
    /**
     * Number of rows added per "Carregar mais" step; the list shows (page + 1) * PAGE_SIZE
     * entries, so page 2 shows up to 120.
     */
    private const val PAGE_SIZE = 40
    /**
     * Animation names in asset order with "point_loop" appended last. An entry's index here is the
     * index passed to nativePlayAnimation, while favorites and shortcuts store names rather than
     * indices.
     */
    private var names: List<String> = emptyList()
    /**
     * Current page key. Besides the keys in categories it can be "home", the catalog start page,
     * which show selects unless favorites were requested.
     */
    private var category = "Todos"
    /**
     * Raw search text as typed; rebuildList trims and normalizes it before matching.
     */
    private var query = ""
    /**
     * Category plus normalized query from the last filtered rebuild; when this pair changes, page
     * goes back to 0.
     */
    private var lastFilter = ""
    /**
     * Index into names of the last played animation, or -1 for none. It outlives dismiss, so show
     * checks it against the freshly loaded list.
     */
    private var selectedAnimation = -1
    private var host: Activity? = null
    private var overlay: FrameLayout? = null
    private var shortcutPopup: PopupWindow? = null
    private var cameraControls: HypeAnimationCameraPanel? = null
    /**
     * When non-null, the overlay is in assignment mode: the next chosen animation is written to
     * slot assigningSlot of this shortcut kind ("radial" or "quick") instead of being played.
     */
    private var assigningKind: String? = null
    private var assigningSlot = -1
    private var grid: GridLayout? = null
    private var categoryRow: LinearLayout? = null
    private var favoritesPanel: LinearLayout? = null
    private var contentPanel: LinearLayout? = null
    /**
     * Mirrors the "favorites_collapsed" preference, so rebuildFavorites can size the panel without
     * reading preferences.
     */
    private var favoritesCollapsed = false
    /**
     * Zero-based count of load-more steps taken for the current filter.
     */
    private var page = 0
    private var scroll: ScrollView? = null
    private var searchInput: EditText? = null
    private var sectionTitle: TextView? = null
    /**
     * Multiplier applied by dp and to every text size; computed once per show from the screen.
     */
    private var scale = 1f
    private var regular = Typeface.DEFAULT
    private var semibold = Typeface.DEFAULT_BOLD
    /**
     * Parsed label file keyed by animation name. Each value object may carry name, category and
     * paired fields, read by label, group and the row detail text. Falls back to an empty object
     * when the asset is missing or malformed.
     */
    private var metadata = JSONObject()
    /**
     * Side the panel docks to; set on every show call and used for the panel row's gravity and
     * margin.
     */
    private var openLeft = false
    private val RED = 0xFFDB0202.toInt()
    /**
     * Maps the asset keys used by icon to drawables. icon reads it with getValue, so an unknown
     * key throws instead of showing nothing.
     */
    private val icons = mapOf(
        "cat_star" to R.drawable.hype_anim_cat_star,
        "cat_heart" to R.drawable.hype_anim_cat_heart,
        "cat_walk_glyph" to R.drawable.hype_anim_cat_walk_glyph,
        "cat_music_glyph" to R.drawable.hype_anim_cat_music_glyph,
        "cat_umbrella" to R.drawable.hype_anim_cat_umbrella,
        "cat_hand" to R.drawable.hype_anim_cat_hand,
        "cat_mic" to R.drawable.hype_anim_cat_mic,
        "cat_chat_glyph" to R.drawable.hype_anim_cat_chat_glyph,
        "item_heart_icon" to R.drawable.hype_anim_item_heart_icon,
        "search_icon" to R.drawable.hype_anim_search_icon,
        "swipe_hint" to R.drawable.hype_anim_swipe_hint
    )
    private val categories = listOf(
        Triple("basic", "Básicas", "cat_star"),
        Triple("Todos", "Todas", "cat_star"),
        Triple("Favoritas", "Favoritas", "cat_heart"),
        Triple("radial", "Minha roda", "cat_star"),
        Triple("quick", "Rápidas", "cat_hand"),
        Triple("walk", "Movimentos", "cat_walk_glyph"),
        Triple("dance", "Danças", "cat_music_glyph"),
        Triple("dance_baile", "Baile e funk", "cat_music_glyph"),
        Triple("dance_street", "Hip-hop e break", "cat_music_glyph"),
        Triple("dance_club", "Balada", "cat_music_glyph"),
        Triple("couples", "Em dupla", "cat_heart"),
        Triple("misc", "Objetos", "cat_umbrella"),
        Triple("greetings", "Gestos", "cat_hand"),
        Triple("singing", "Música", "cat_mic"),
        Triple("talk", "Poses e ações", "cat_chat_glyph")
    )
    /**
     * Membership in this set, not group, decides which names appear under the "basic" category.
     */
    private val basicNames = setOf(
        "render", "idle", "wave", "think", "wait", "cruzar",
        "bracos", "dd_fa11ddde7b3517b0", "point_loop"
    )

    /**
     * Overlay presence is the only showing flag; dismiss clears it.
     */
    @JvmStatic fun isShowing() = overlay != null

    @JvmStatic fun dismiss() {
        // Returns at once when no overlay is attached, so a second call does nothing.
        val root = overlay ?: return
        shortcutPopup?.dismiss(); shortcutPopup = null
        cameraControls?.close(); cameraControls = null
        // Hides the keyboard with the root's window token, which is only available while the root
        // is still attached, so this runs before removeView.
        host?.getSystemService(Activity.INPUT_METHOD_SERVICE)
            ?.let { it as? InputMethodManager }
            ?.hideSoftInputFromWindow(root.windowToken, 0)
        (root.parent as? ViewGroup)?.removeView(root)
        // Clearing the view references makes rebuildList, rebuildCategories and rebuildFavorites
        // return early; it also drops the activity reference.
        overlay = null; grid = null; categoryRow = null; scroll = null
        favoritesPanel = null; contentPanel = null; sectionTitle = null
        searchInput = null; host = null
        // Reports the closed state to the native side; runCatching keeps a failing native call
        // from interrupting teardown.
        runCatching { BigMapBridge.nativeSetRadialOpen(false) }
    }

    /**
     * Overload for callers without a side preference; the panel docks on the right.
     */
    @JvmStatic fun show(activity: Activity, favoritesOnly: Boolean) {
        show(activity, favoritesOnly, false)
    }

    @JvmStatic fun show(activity: Activity, favoritesOnly: Boolean, leftSide: Boolean) {
        openLeft = leftSide
        // Refuses to open over a finishing or destroyed activity or while the death screen is
        // showing; openLeft has already been updated by this point.
        if (activity.isFinishing || activity.isDestroyed || HypeDeathScreen.isShowing) return
        dismiss(); host = activity
        // Prefers the decor view size, which is 0 before the first layout pass, and otherwise
        // falls back to the display size.
        val width = activity.window.decorView.width.takeIf { it > 0 }
            ?: activity.resources.displayMetrics.widthPixels
        val height = activity.window.decorView.height.takeIf { it > 0 }
            ?: activity.resources.displayMetrics.heightPixels
        // Takes the smallest of a density-based size (at least 1), width over 760 and height over
        // 540. Example: density 3.0 on 1920x1080 gives min(1.56, 2.53, 2.0) = 1.56, so dp(380)
        // becomes 593 px.
        scale = minOf(
            max(1f, activity.resources.displayMetrics.density * 0.52f),
            width / 760f,
            height / 540f
        )
        // The same variable font asset is loaded at two weights; text() picks between them with
        // its bold flag.
        regular = Typeface.Builder(activity.assets, "fonts/hype_garage_outfit.ttf")
            .setFontVariationSettings("'wght' 400").build()
        semibold = Typeface.Builder(activity.assets, "fonts/hype_garage_outfit.ttf")
            .setFontVariationSettings("'wght' 600").build()
        metadata = runCatching {
            JSONObject(activity.assets.open("hype_animation_labels.json").bufferedReader().use { it.readText() })
        }.getOrElse { JSONObject() }
        // Search and assignment state reset on every open; favoritesOnly lands directly on the
        // "Favoritas" list.
        category = if (favoritesOnly) "Favoritas" else "home"; query = ""
        favoritesCollapsed = activity.getSharedPreferences("hype_animations", Activity.MODE_PRIVATE)
            .getBoolean("favorites_collapsed", false)
        assigningKind = null; assigningSlot = -1
        // Appends "point_loop" after the asset names, so its index equals the asset array length.
        // play routes it to the point gesture instead of passing that index.
        names = runCatching {
            val arr = JSONArray(activity.assets.open("hype_animations.json").bufferedReader().use { it.readText() })
            (List(arr.length()) { arr.getString(it) } + "point_loop")
        }.getOrNull() ?: run {
            HypeNotify.toast(activity, "Não foi possível abrir as animações.")
            host = null
            return
        }
        // A remembered selection is kept only if it still indexes the new list; -1 (none) is also
        // kept.
        if (selectedAnimation !in -1..<names.size) selectedAnimation = -1
        // Clickable and focusable, so the root swallows taps and can take focus away from the
        // search field.
        val root = FrameLayout(activity).apply { isClickable = true; isFocusableInTouchMode = true }
        // overlay is assigned before the view tree is filled, so isShowing is already true during
        // the rebuilds below.
        overlay = root; HypePcControls.stop(); HypeKeyboardControls.reset()
        // The panel row is clickable, so taps inside it are consumed and never reach the root
        // listener that dismisses.
        val row = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL; isClickable = true
            background = GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                intArrayOf(0xFF1A1A1A.toInt(), 0xFF151515.toInt())
            ).apply { cornerRadius = dp(16).toFloat(); setStroke(dp(1), 0xFF2A2A2A.toInt()) }
            // clipToOutline makes the children respect the rounded corners of the background.
            clipToOutline = true; elevation = dp(8).toFloat()
        }
        // The panel is 380 dp wide and 70% of the screen height, centered vertically on the chosen
        // side with a 29 dp inset.
        root.addView(row, FrameLayout.LayoutParams(
            dp(380),
            (height * 0.70f).toInt(),
            (if (openLeft) Gravity.START else Gravity.END) or Gravity.CENTER_VERTICAL
        ).apply {
            if (openLeft) leftMargin = dp(29)
            else rightMargin = dp(29)
        })
        val categoryRail = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(8), dp(16), dp(8), dp(16))
            background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(0xFF151515.toInt(), 0xFF0F0F0F.toInt()))
        }
        row.addView(categoryRail, LinearLayout.LayoutParams(dp(58), MATCH_PARENT))
        // categoryRow takes weight 1, which keeps the close button below it pinned to the bottom
        // of the rail.
        categoryRow = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        categoryRail.addView(categoryRow, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        // Needs categoryRow and category assigned above; fills in the rail icons.
        rebuildCategories()
        categoryRail.addView(text("×", 25f, 0xFF888888.toInt()).apply {
            gravity = Gravity.CENTER; contentDescription = "Fechar animações"
            background = background(0xFF181818.toInt(), 11, 1, 0xFF2A2A2A.toInt())
            setOnClickListener { dismiss() }
        }, LinearLayout.LayoutParams(dp(42), dp(44)))
        row.addView(View(activity).apply { setBackgroundColor(0xFF2A2A2A.toInt()) },
            LinearLayout.LayoutParams(dp(1), MATCH_PARENT))
        val column = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        row.addView(column, LinearLayout.LayoutParams(0, MATCH_PARENT, 1f))
        // When expanded, favorites take weight 2 against the content panel's weight 1;
        // rebuildFavorites replaces these params when collapsed.
        favoritesPanel = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        column.addView(favoritesPanel, LinearLayout.LayoutParams(MATCH_PARENT, 0, 2f))
        contentPanel = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(15), 0, dp(15), 0)
        }
        column.addView(contentPanel, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        // sectionTitle works as a back control: in assignment mode it cancels and returns to that
        // shortcut page, otherwise it goes to the catalog home.
        sectionTitle = text("CATÁLOGO", 13f, 0xFFFFFFFF.toInt(), true).apply {
            gravity = Gravity.CENTER_VERTICAL
            setOnClickListener {
                assigningKind?.let { kind ->
                    assigningKind = null
                    navigate(kind)
                } ?: navigate("home")
            }
        }
        contentPanel!!.addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(View(activity).apply {
                background = background(RED, 2)
            }, LinearLayout.LayoutParams(dp(3), dp(16)).apply { rightMargin = dp(8) })
            addView(sectionTitle, LinearLayout.LayoutParams(0, dp(42), 1f))
        }, LinearLayout.LayoutParams(MATCH_PARENT, dp(42)))

        contentPanel!!.addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            background = background(0xFF191919.toInt(), 11, 1, 0xFF303030.toInt())
            addView(
                icon("search_icon", "Buscar", 13),
                LinearLayout.LayoutParams(dp(44), MATCH_PARENT)
            )
            addView(
                HypeEditText(activity).apply {
                    hint = "Pesquisar animações..."; contentDescription = "Pesquisar animação"
                    setHintTextColor(0xFF888888.toInt()); setTextColor(0xFFFFFFFF.toInt())
                    typeface = regular
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, 14f * scale)
                    isSingleLine = true; setBackgroundColor(Color.TRANSPARENT)
                    setPadding(0, 0, dp(10), 0)
                    imeOptions = EditorInfo.IME_ACTION_DONE
                    // Done hides the keyboard and moves focus to the root; returning true consumes
                    // the action.
                    setOnEditorActionListener { _, _, _ ->
                        (activity.getSystemService(Activity.INPUT_METHOD_SERVICE)
                                as InputMethodManager)
                            .hideSoftInputFromWindow(windowToken, 0)
                        clearFocus(); root.requestFocus(); true
                    }
                    addTextChangedListener(object : TextWatcher {
                        override fun beforeTextChanged(
                            text: CharSequence?, start: Int, count: Int, after: Int
                        ) = Unit

                        // Every edit refilters immediately and scrolls back to the top; clearing
                        // the field from navigate also lands here.
                        override fun onTextChanged(
                            text: CharSequence?, start: Int, before: Int, count: Int
                        ) { query = text?.toString().orEmpty(); rebuildList(); scroll?.scrollTo(0, 0) }

                        override fun afterTextChanged(text: Editable?) = Unit
                    })
                    searchInput = this
                },
                LinearLayout.LayoutParams(0, MATCH_PARENT, 1f)
            )
        }, LinearLayout.LayoutParams(MATCH_PARENT, dp(42)).apply { bottomMargin = dp(12) })

        // isFillViewport stretches the grid to at least the visible height.
        scroll = ScrollView(activity).apply {
            isFillViewport = true
            isVerticalScrollBarEnabled = false
        }
        // One column with full-width children; addGrid makes each child span that single column.
        grid = GridLayout(activity).apply { columnCount = 1; alignmentMode = GridLayout.ALIGN_BOUNDS }
        scroll!!.addView(grid, ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        contentPanel!!.addView(scroll, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        column.addView(
            LinearLayout(activity).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(12), 0, dp(12), 0)
                background = background(0xFF111111.toInt(), 2)
                addView(
                    text("Toque para usar • Segure para atalhos", 10f, 0xFF888888.toInt()),
                    LinearLayout.LayoutParams(0, dp(44), 1f)
                )
                addView(
                    text("■", 18f, RED).apply {
                        gravity = Gravity.CENTER; contentDescription = "Parar animação"
                        // -1 stops the current animation and resets the camera pose to "Padrão".
                        setOnClickListener { play(-1) }
                    },
                    LinearLayout.LayoutParams(dp(36), dp(44))
                )
            },
            LinearLayout.LayoutParams(MATCH_PARENT, dp(60))
        )
        // Taps that reach the root, outside the panel row, close the overlay.
        root.setOnClickListener { dismiss() }
        // The pose list starts with "Padrão", so pose p maps to animation p - 1 and the current
        // selection maps to selectedAnimation + 1; a selection of -1 becomes pose 0.
        cameraControls = HypeAnimationCameraPanel(
            activity, scale, regular, semibold,
            (listOf("Padrão") + names.map(::label)).toTypedArray()
        ) { pose -> play(pose - 1) }.also { panel ->
            panel.setOnVisibility { opened -> row.visibility = if (opened) View.GONE else View.VISIBLE }
            panel.attach(root, true)
            panel.setPose(selectedAnimation + 1)
        }
        // Announces the open state before the root is added; dismiss sends the matching false.
        runCatching { BigMapBridge.nativeSetRadialOpen(true) }
        activity.addContentView(root, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // Focusing the root keeps the search field from taking the keyboard on open; rebuildList
        // draws the first page now that every view exists.
        root.requestFocus(); rebuildList(); cameraControls?.resume()
    }

    /**
     * Forwards host pause to the camera panel.
     */
    @JvmStatic fun onHostPause() {
        cameraControls?.pause()
    }

    /**
     * Resume is forwarded only while the overlay is attached.
     */
    @JvmStatic fun onHostResume() {
        if (isShowing()) cameraControls?.resume()
    }

    @JvmStatic fun onRadialClosed() = Unit

    /**
     * A negative index stops playback, and an out-of-range index returns without changing the
     * selection. "point_loop" uses its own native call because it is not in the asset list.
     * Otherwise the index is played, recorded, and synced to the camera: play(3) calls setPose(4).
     */
    private fun play(index: Int) {
        if (index < 0) BigMapBridge.nativePlayAnimation(-1)
        else if (index !in names.indices) return
        else if (names[index] == "point_loop") BigMapBridge.nativePlayPointGesture()
        else BigMapBridge.nativePlayAnimation(index)
        selectedAnimation = index; cameraControls?.setPose(index + 1)
    }

    /**
     * Finds name in the asset list and plays it by its position, without touching overlay state.
     * Returns false when the asset can't be read or parsed or the name is absent; "point_loop" is
     * not in the asset, so it never matches.
     */
    internal fun previewPose(activity: Activity, name: String): Boolean {
        val text = runCatching {
            activity.assets.open("hype_animations.json").bufferedReader().use { it.readText() }
        }.getOrElse { return false }
        val list = runCatching { JSONArray(text) }.getOrElse { return false }
        for (index in 0 until list.length()) {
            if (list.optString(index) == name) {
                BigMapBridge.nativePlayAnimation(index)
                return true
            }
        }
        return false
    }

    /**
     * Public entry point that ignores calls for another activity or while the overlay is closed.
     */
    @JvmStatic fun toggleFavorite(activity: Activity, index: Int) {
        if (host === activity && isShowing()) toggleFavorite(index)
    }

    /**
     * Rounds to the nearest pixel: with scale 1.56, dp(16) = (24.96 + 0.5).toInt() = 25.
     */
    private fun dp(value: Int) = (value * scale + .5f).toInt()
    /**
     * Rounded solid drawable. Radius and stroke width are given in dp units, and no stroke is
     * drawn when stroke is 0.
     */
    private fun background(
        color: Int, radius: Int = 2, stroke: Int = 0, strokeColor: Int = 0
    ) =
        GradientDrawable().apply {
            setColor(color); cornerRadius = dp(radius).toFloat()
            if (stroke > 0) setStroke(dp(stroke), strokeColor)
        }

    /**
     * Selected cards get a lighter gradient and a red border. dp(1) rounds to 0 when scale is
     * below 0.5, so the stroke is clamped to 1 px.
     */
    private fun cardBackground(selected: Boolean = false) = GradientDrawable(
        GradientDrawable.Orientation.TL_BR,
        if (selected) intArrayOf(0xFF252525.toInt(), 0xFF1A1A1A.toInt())
        else intArrayOf(0xFF1A1A1A.toInt(), 0xFF151515.toInt())
    ).apply {
        cornerRadius = dp(11).toFloat()
        setStroke(dp(1).coerceAtLeast(1), if (selected) RED else 0xFF2A2A2A.toInt())
    }

    /**
     * The eye button plays the row's animation and rebuilds so the new selection is highlighted;
     * unlike choose, it ignores assignment mode.
     */
    private fun previewButton(index: Int) = ImageView(host as Context).apply {
        setImageResource(R.drawable.hype_creator_eye)
        setColorFilter(0xFF888888.toInt())
        scaleType = ImageView.ScaleType.FIT_CENTER
        setPadding(dp(12), dp(12), dp(12), dp(12))
        contentDescription = "Prévia de ${label(names[index])}"
        setOnClickListener {
            play(index)
            rebuildList()
        }
    }

    /**
     * Decomposes accents and strips combining marks, then lowercases: "Dança" becomes "danca", so
     * searches match with or without accents.
     */
    private fun normalized(value: String) =
        Normalizer.normalize(value, Normalizer.Form.NFD)
            .replace("\\p{M}+".toRegex(), "")
            .lowercase()

    /**
     * Checks in this order: the fixed label for point_loop, then a metadata name that is non-blank
     * and has no replacement character, then "danceN" to "Dança N", then a generated label.
     * Example: "walk_style2" becomes "walk style2", then "walk style 2", then "Walk style 2".
     */
    private fun label(value: String): String {
        if (value == "point_loop") return "Apontar"
        val metadataName = metadata.optJSONObject(value)?.optString("name")
            ?.takeIf { it.isNotBlank() && !it.contains('\uFFFD') }
        if (metadataName != null) return metadataName
        Regex("dance(\\d+)", RegexOption.IGNORE_CASE).matchEntire(value)
            ?.let { return "Dança ${it.groupValues[1]}" }
        // The lookaround inserts a space at each non-digit/digit boundary without consuming
        // characters.
        return value.replace('_', ' ')
            .replace(Regex("(?<=\\D)(?=\\d)"), " ")
            .replaceFirstChar { it.titlecase(Locale("pt", "BR")) }
    }

    /**
     * A metadata category wins unless it is "vip"; an object without a category yields optString's
     * empty string, which is returned and matches no category key. Without metadata, name prefixes
     * decide, defaulting to "talk": "baile_3" gives "dance" and "ladder_up" gives "walk".
     */
    private fun group(value: String): String {
        val serverCategory = metadata.optJSONObject(value)?.optString("category")
        if (serverCategory != null && serverCategory != "vip") return serverCategory
        val lower = value.lowercase()
        return when {
            lower.startsWith("dance") || lower.startsWith("baile") -> "dance"
            lower.startsWith("vrolling") || lower.startsWith("ladder") ||
                lower.startsWith("walk") -> "walk"
            lower.startsWith("fishing") || lower == "gal_pour" -> "misc"
            else -> "talk"
        }
    }

    /**
     * Returns a new mutable copy of the stored set, so callers can change it and write it back
     * without editing the set the preferences returned. Requires host to be non-null.
     */
    private fun favorites(): MutableSet<String> = host!!
        .getSharedPreferences("hype_animations", Activity.MODE_PRIVATE)
        .getStringSet("favorites", emptySet())!!.toMutableSet()

    /**
     * Sizes are scaled to pixels; text is single-line with an end ellipsis unless callers override
     * it.
     */
    private fun text(value: String, size: Float, color: Int = 0xFFFFFFFF.toInt(), bold: Boolean = false) =
        TextView(host as Context).apply {
            text = value
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size * scale)
            includeFontPadding = false
            isSingleLine = true
            ellipsize = TextUtils.TruncateAt.END
            setTextColor(color)
            gravity = Gravity.CENTER_VERTICAL
            typeface = if (bold) semibold else regular
        }

    /**
     * add returns false for a name already present, which then removes it. The updated set is
     * written back by name, and the rebuild also refreshes the favorites panel.
     */
    private fun toggleFavorite(index: Int) {
        if (index !in names.indices) return
        favorites().apply { if (!add(names[index])) remove(names[index]) }.let { values ->
            host!!.getSharedPreferences("hype_animations", Activity.MODE_PRIVATE)
                .edit().putStringSet("favorites", values).apply()
        }
        rebuildList()
    }

    private fun icon(asset: String, description: String, padding: Int = 12) =
        ImageView(host as Context).apply {
            setImageResource(icons.getValue(asset))
            scaleType = ImageView.ScaleType.FIT_CENTER
            setPadding(dp(padding), dp(padding), dp(padding), dp(padding))
            contentDescription = description
        }

    /**
     * Popup listing the 8 radial and 9 quick slots with their current content. Tapping a slot
     * stores this animation and × clears it; both close the popup and rebuild. Quick labels read
     * quickKeys[slot], so that list needs at least 9 entries.
     */
    private fun assignShortcut(index: Int) {
        val activity = host ?: return
        val panel = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(14), dp(14), dp(14), dp(14))
            background = background(0xFF242424.toInt(), 8)
        }
        panel.addView(text(label(names[index]), 20f, RED, true))
        for (kind in listOf("radial", "quick")) {
            panel.addView(
                text(
                    if (kind == "radial") "ADICIONAR À RODA" else "ATALHOS RÁPIDOS",
                    15f, RED, true
                ), LinearLayout.LayoutParams(MATCH_PARENT, dp(42))
            )
            val slots = if (kind == "radial") 8 else 9
            for (slot in 0 until slots) {
                val current = HypeAnimationShortcuts.get(activity, kind, slot)
                val row = LinearLayout(activity).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    val name = if (kind == "radial") "Slot ${slot + 1}"
                    else "Tecla ${HypeAnimationShortcuts.quickKeys[slot]}"
                    val detail = if (current.isEmpty()) "Vazio" else HypeAnimationShortcuts.caption(current)
                    addView(text("$name · $detail", 16f).apply {
                        contentDescription = "Salvar animação em $kind $slot"
                        setOnClickListener {
                            HypeAnimationShortcuts.set(activity, kind, slot, names[index])
                            shortcutPopup?.dismiss(); rebuildList()
                        }
                    }, LinearLayout.LayoutParams(0, dp(48), 1f))
                    addView(text("×", 24f, RED).apply {
                        gravity = Gravity.CENTER
                        contentDescription = "Limpar $kind $slot"
                        setOnClickListener {
                            HypeAnimationShortcuts.set(activity, kind, slot, "")
                            shortcutPopup?.dismiss(); rebuildList()
                        }
                    }, LinearLayout.LayoutParams(dp(48), dp(48)))
                }
                panel.addView(row)
            }
        }
        panel.addView(text("Fechar", 18f).apply {
            gravity = Gravity.CENTER
            setOnClickListener { shortcutPopup?.dismiss() }
        }, LinearLayout.LayoutParams(MATCH_PARENT, dp(48)))
        // Only one popup exists at a time; an older one is closed before the new one replaces the
        // field.
        shortcutPopup?.dismiss()
        // Created non-focusable, so the search field and overlay keep input, while outside touches
        // close the popup.
        shortcutPopup = PopupWindow(ScrollView(activity).apply { addView(panel) }, dp(480), dp(680), false).apply {
            setBackgroundDrawable(background(0xFF242424.toInt(), 8)); isOutsideTouchable = true
            showAtLocation(overlay!!, Gravity.CENTER_VERTICAL or Gravity.END, dp(35), 0)
        }
    }

    /**
     * Central page switch. It clears the query and the field, resets paging, and redraws the rail
     * and list; assignment mode is left for callers to change.
     */
    private fun navigate(key: String) {
        category = key; query = ""; searchInput?.setText("")
        page = 0; rebuildCategories(); rebuildList(); scroll?.scrollTo(0, 0)
    }

    /**
     * In assignment mode the name is saved to the pending slot, the mode ends and the user returns
     * to that shortcut page; otherwise the animation plays and the list rebuilds to move the
     * highlight.
     */
    private fun choose(index: Int) {
        assigningKind?.let { kind ->
            HypeAnimationShortcuts.set(host!!, kind, assigningSlot, names[index])
            assigningKind = null; assigningSlot = -1; navigate(kind)
        } ?: run { play(index); rebuildList() }
    }

    /**
     * Starts assignment mode and sends the user to the catalog; the next choose fills this slot.
     */
    private fun configure(kind: String, slot: Int) {
        assigningKind = kind; assigningSlot = slot; navigate("home")
    }

    private fun rebuildCategories() {
        val rail = categoryRow ?: return
        rail.removeAllViews()
        val top = listOf(
            Triple("home", "Catálogo", ""),
            Triple("talk", "Poses e ações", ""),
            Triple("walk", "Movimentos", ""),
            Triple("couples", "Em dupla", ""),
            Triple("quick", "Rápidas", ""),
            Triple("radial", "Minha roda", "")
        )
        for ((key, description, _) in top) {
            val active = category == key || (key == "home" &&
                category !in top.map { it.first })
            rail.addView(ImageView(host as Context).apply {
                setImageResource(when (key) {
                    "radial" -> R.drawable.hype_anim_rail_radial
                    "home" -> R.drawable.hype_anim_rail_home
                    "talk" -> R.drawable.hype_anim_rail_mood
                    "walk" -> R.drawable.hype_anim_rail_walk
                    "quick" -> R.drawable.hype_anim_rail_quick
                    else -> R.drawable.hype_anim_item_heart_icon
                })
                setColorFilter(if (active) Color.WHITE else 0xFF888888.toInt())
                scaleType = ImageView.ScaleType.FIT_CENTER
                setPadding(dp(12), dp(12), dp(12), dp(12))
                contentDescription = description; tooltipText = description
                background = background(
                    if (active) RED else 0xFF181818.toInt(), 11,
                    1, if (active) RED else 0xFF2A2A2A.toInt()
                )
                // Tapping a rail icon cancels any pending assignment before switching pages.
                setOnClickListener { assigningKind = null; navigate(key) }
            }, LinearLayout.LayoutParams(dp(42), dp(44)).apply { bottomMargin = dp(7) })
        }
    }

    /**
     * Hidden on shortcut pages. Collapsed, it takes a fixed 45 dp height with weight 0; expanded,
     * it takes weight 2 and shares height with the content panel.
     */
    private fun rebuildFavorites() {
        val panel = favoritesPanel ?: return
        panel.removeAllViews()
        val shortcuts = category in listOf("quick", "radial")
        panel.visibility = if (shortcuts) View.GONE else View.VISIBLE
        if (shortcuts) return
        panel.layoutParams = LinearLayout.LayoutParams(
            MATCH_PARENT, if (favoritesCollapsed) dp(45) else 0,
            if (favoritesCollapsed) 0f else 2f
        )
        val values = favorites()
        panel.addView(LinearLayout(host as Context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(18), 0, dp(10), 0)
            addView(View(host as Context).apply { background = background(RED, 8) },
                LinearLayout.LayoutParams(dp(7), dp(7)).apply { rightMargin = dp(8) })
            addView(text("FAVORITOS (${values.size})", 13f, 0xFFFFFFFF.toInt(), true).apply {
                letterSpacing = .07f
            }, LinearLayout.LayoutParams(0, dp(45), 1f))
            addView(text(if (favoritesCollapsed) "⌄" else "⌃", 20f, 0xFF888888.toInt()).apply {
                gravity = Gravity.CENTER
            }, LinearLayout.LayoutParams(dp(44), dp(44)))
            contentDescription = if (favoritesCollapsed) "Expandir favoritos" else "Recolher favoritos"
            // Toggling persists the flag and redraws only this panel, leaving the catalog grid
            // untouched.
            setOnClickListener {
                favoritesCollapsed = !favoritesCollapsed
                host!!.getSharedPreferences("hype_animations", Activity.MODE_PRIVATE)
                    .edit().putBoolean("favorites_collapsed", favoritesCollapsed).apply()
                rebuildFavorites()
            }
        }, LinearLayout.LayoutParams(MATCH_PARENT, dp(45)))
        panel.addView(View(host as Context).apply { setBackgroundColor(0xFF2A2A2A.toInt()) },
            LinearLayout.LayoutParams(MATCH_PARENT, dp(1).coerceAtLeast(1)))
        if (favoritesCollapsed) return
        val list = LinearLayout(host as Context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(15), dp(8), dp(15), 0)
        }
        // Iterates names rather than the stored set, so favorites appear in asset order and stored
        // names no longer in the list are skipped.
        names.indices.filter { names[it] in values }.forEach { index ->
            list.addView(LinearLayout(host as Context).apply {
                gravity = Gravity.CENTER_VERTICAL; setPadding(dp(12), 0, 0, 0)
                background = cardBackground(index == selectedAnimation)
            }.also { row ->
                row.addView(text(label(names[index]), 14f, 0xFFFFFFFF.toInt(), true).apply {
                    setOnClickListener { choose(index) }
                }, LinearLayout.LayoutParams(0, dp(55), 1f))
                row.addView(icon("item_heart_icon", "Desfavoritar ${label(names[index])}", 12)
                    .apply {
                        setColorFilter(RED); setOnClickListener { toggleFavorite(index) }
                    }, LinearLayout.LayoutParams(dp(42), dp(44)))
                row.addView(
                    previewButton(index),
                    LinearLayout.LayoutParams(dp(44), dp(44))
                )
                // A long press on the row opens the shortcut popup for this animation.
                row.setOnLongClickListener { assignShortcut(index); true }
            }, LinearLayout.LayoutParams(MATCH_PARENT, dp(57)).apply { bottomMargin = dp(5) })
        }
        panel.addView(ScrollView(host as Context).apply {
            isVerticalScrollBarEnabled = false; addView(list)
        }, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
    }

    /**
     * Non-negative heights are dp values and get scaled; negative layout constants such as
     * WRAP_CONTENT pass through unchanged.
     */
    private fun addGrid(view: View, height: Int = WRAP_CONTENT) {
        grid!!.addView(view, GridLayout.LayoutParams().apply {
            width = MATCH_PARENT; this.height = if (height >= 0) dp(height) else height
            columnSpec = GridLayout.spec(0, 1)
            bottomMargin = dp(7)
        })
    }

    /**
     * Shows the 8-slot wheel for "radial" and the 9 quick keys otherwise, reading each slot from
     * HypeAnimationShortcuts.
     */
    private fun rebuildShortcuts(kind: String) {
        val context = host ?: return
        if (kind == "radial") {
            // Draws translucent ring wedges behind the slot labels; dispatchDraw paints them
            // first, then super draws the children on top.
            val wheel = object : FrameLayout(context) {
                private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
                override fun dispatchDraw(canvas: Canvas) {
                    // Both rects center on (145, 145) in dp units, with an outer radius of 121 and
                    // an inner radius of 73.
                    val outer = RectF(dp(24).toFloat(), dp(24).toFloat(), dp(266).toFloat(), dp(266).toFloat())
                    val inner = RectF(dp(72).toFloat(), dp(72).toFloat(),
                        dp(218).toFloat(), dp(218).toFloat())
                    val path = Path()
                    for (index in 0..7) {
                        paint.color = 0x9E121313.toInt()
                        path.reset()
                        // Each wedge starts at -14° plus 45° per slot and sweeps 43.3°, leaving a
                        // 1.7° gap; the inner arc runs backwards so the path closes into a ring
                        // segment.
                        path.arcTo(outer, -14f + index * 45f, 43.3f)
                        path.arcTo(inner, -14f + index * 45f + 43.3f, -43.3f)
                        path.close(); canvas.drawPath(path, paint)
                    }
                    super.dispatchDraw(canvas)
                }
            }
            for (slot in 0 until 8) {
                // 7.65° is the middle of wedge 0 (-14 + 43.3 / 2), so each label sits at its
                // wedge's center, 100 dp out. Slot 0: x = 145 + 100·cos 7.65° ≈ 244 and y ≈ 158,
                // giving margins dp(209) and dp(134) for the 70x48 label.
                val radians = Math.toRadians(slot * 45 + 7.65)
                val x = 145.0 + 100.0 * cos(radians)
                val y = 145.0 + 100.0 * sin(radians)
                val value = HypeAnimationShortcuts.get(context, kind, slot)
                wheel.addView(text(if (value.isEmpty()) "+" else HypeAnimationShortcuts.caption(value),
                    if (value.isEmpty()) 22f else 10f,
                    if (value.isEmpty()) RED else 0xFFFFFFFF.toInt(), true).apply {
                    gravity = Gravity.CENTER; isSingleLine = false; maxLines = 2
                    contentDescription = "Slot ${slot + 1}"; setOnClickListener { configure(kind, slot) }
                    // A tap enters assignment mode for the slot; a long press clears it and
                    // redraws.
                    setOnLongClickListener { HypeAnimationShortcuts.set(context, kind, slot, ""); rebuildList(); true }
                }, FrameLayout.LayoutParams(dp(70), dp(48)).apply {
                    leftMargin = dp(x.toInt() - 35); topMargin = dp(y.toInt() - 24)
                })
            }
            addGrid(wheel, 290)
            addGrid(text("ABRIR MINHA RODA", 13f, 0xFFFFFFFF.toInt(), true).apply {
                gravity = Gravity.CENTER; background = background(RED, 8)
                // Closes this overlay before opening the wheel.
                setOnClickListener { dismiss(); HypeAnimationShortcuts.openRadial(context, false) }
            }, 42)
            addGrid(text("Toque em um slot para configurar.\nSegure para remover a animação.", 12f, 0xFF888888.toInt()).apply {
                isSingleLine = false
            }, 55)
            return
        }
        for (slot in 0 until 9) {
            // Section headers come before slot 0 and slot 5, splitting the nine keys into groups
            // of five and four.
            if (slot == 0 || slot == 5) addGrid(text(if (slot == 0) "TECLAS NUMÉRICAS" else "SETAS DIRECIONAIS", 11f, 0xFFFFFFFF.toInt(), true).apply {
                gravity = Gravity.CENTER_VERTICAL
            }, 28)
            val value = HypeAnimationShortcuts.get(context, kind, slot)
            addGrid(LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                background = cardBackground(false)
                contentDescription = "Tecla ${HypeAnimationShortcuts.quickKeys[slot]}"
                addView(text(HypeAnimationShortcuts.quickKeys[slot], 14f, RED, true).apply {
                    gravity = Gravity.CENTER; background = background(0x33DB0202, 8)
                }, LinearLayout.LayoutParams(dp(32), dp(32)).apply {
                    leftMargin = dp(12); rightMargin = dp(12)
                })
                // Tapping the caption plays an assigned animation or, for an empty slot, starts
                // assignment; tapping elsewhere on the card always starts assignment.
                addView(text(
                    if (value.isEmpty()) "Slot Vazio" else HypeAnimationShortcuts.caption(value),
                    12f, 0xFFFFFFFF.toInt(), true
                ).apply { setOnClickListener { if (value.isEmpty()) configure(kind, slot) else HypeAnimationShortcuts.play(context, value) } }, LinearLayout.LayoutParams(0, dp(58), 1f))
                // The side button adds when the slot is empty and clears it when filled.
                addView(text(if (value.isEmpty()) "+" else "×", 22f, RED, true).apply {
                    gravity = Gravity.CENTER; contentDescription = "Configurar tecla ${HypeAnimationShortcuts.quickKeys[slot]}"
                    setOnClickListener {
                        if (value.isEmpty()) configure(kind, slot)
                        else {
                            HypeAnimationShortcuts.set(context, kind, slot, ""); rebuildList()
                        }
                    }
                }, LinearLayout.LayoutParams(dp(42), dp(58)))
                setOnClickListener { configure(kind, slot) }
            }, 60)
        }
    }

    /**
     * Main redraw: favorites panel, title, and search field visibility, then one of three bodies:
     * the shortcut editors, the home category cards (only with a blank query), or the filtered,
     * paged list.
     */
    private fun rebuildList() {
        val g = grid ?: return
        g.removeAllViews(); rebuildFavorites()
        sectionTitle?.text = when {
            assigningKind != null -> "‹  ESCOLHA UMA ANIMAÇÃO"
            category == "quick" -> "●  ANIMAÇÕES RÁPIDAS"
            category == "radial" -> "●  ANIMAÇÕES"
            category == "home" -> "CATÁLOGO"
            else -> "‹  ${categories.firstOrNull { it.first == category }?.second
                ?: "Catálogo"}".uppercase()
        }
        // The search field's parent row is hidden on shortcut pages.
        searchInput?.parent?.let { field ->
            (field as View).visibility = if (category in listOf("radial", "quick")) View.GONE else View.VISIBLE
        }
        if (category == "radial" || category == "quick") {
            rebuildShortcuts(category)
            return
        }
        // Home with a blank query lists categories with counts; typing on home falls through to
        // the filtered list across all names.
        if (category == "home" && query.isBlank()) {
            categories.filterNot { it.first in listOf("Favoritas", "radial", "quick") }
                .forEach { (key, name, _) ->
                    val count = names.count { animation ->
                        key == "Todos" ||
                            (key == "basic" && animation in basicNames) ||
                            group(animation) == key ||
                            (key == "dance" && group(animation).startsWith("dance_"))
                    }
                    if (count > 0) addGrid(LinearLayout(host as Context).apply {
                        gravity = Gravity.CENTER_VERTICAL; setPadding(dp(14), 0, dp(12), 0)
                        // Only the first card added gets the selected style, since childCount is 0
                        // only at that moment.
                        background = cardBackground(g.childCount == 0); isFocusable = true
                        setOnClickListener { navigate(key) }
                        addView(text(name, 14f, 0xFFFFFFFF.toInt(), true), LinearLayout.LayoutParams(0, dp(47), 1f))
                        addView(text("$count  ›", 12f, 0xFF888888.toInt()).apply {
                            gravity = Gravity.CENTER
                        }, LinearLayout.LayoutParams(dp(55), dp(47)))
                    }, 49)
                }
            return
        }
        val values = favorites()
        // The needle is normalized, so accents and case are ignored; the filter key joins category
        // and needle with a newline.
        val needle = normalized(query.trim()); val filter = "$category\n$needle"
        if (filter != lastFilter) { page = 0; lastFilter = filter }
        val visible = names.indices.filter { index ->
            val animation = names[index]
            (needle.isBlank() || normalized(label(animation)).contains(needle) ||
                normalized(animation).contains(needle)) &&
            (category != "Favoritas" || animation in values) &&
            (category in setOf("Todos", "Favoritas", "home") ||
                (category == "basic" && animation in basicNames) ||
                (group(animation) == category || (category == "dance" &&
                    group(animation).startsWith("dance_"))))
        }
        // Ceiling division: 95 matches give (95 + 39) / 40 = 3 pages, and page is clamped to 0..2.
        val totalPages = max(1, (visible.size + PAGE_SIZE - 1) / PAGE_SIZE)
        page = page.coerceIn(0, totalPages - 1)
        // Rows accumulate across pages: page 1 shows the first 80 matches, not just the second 40.
        visible.take((page + 1) * PAGE_SIZE).forEach { index ->
            val animation = names[index]
            addGrid(LinearLayout(host as Context).apply {
                gravity = Gravity.CENTER_VERTICAL; setPadding(dp(14), dp(5), dp(8), dp(5))
                background = cardBackground(index == selectedAnimation)
                isFocusable = true
                setOnLongClickListener { assignShortcut(index); true }
                contentDescription = "Reproduzir ${label(animation)}"
                setOnClickListener { choose(index) }
                addView(LinearLayout(host as Context).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(text(label(animation), 14f, 0xFFFFFFFF.toInt(), true),
                        LinearLayout.LayoutParams(MATCH_PARENT, dp(23)))
                    // Detail chip text: a fixed line for point_loop, a pair-invite line when
                    // metadata marks the entry as paired, a generic hint for dd_ names, and the
                    // chat command with the raw name otherwise.
                    val detail = if (animation == "point_loop") "Apontar para frente"
                    else metadata.optJSONObject(animation)?.takeIf { it.optBoolean("paired") }
                        ?.let { "Em dupla • enviar convite" }
                        ?: if (animation.startsWith("dd_")) "Toque para reproduzir"
                        else "/anim $animation"
                    addView(text(detail, 10f, 0xFFBBBBBB.toInt()).apply {
                        background = background(0xFF2A2A2A.toInt(), 4)
                        setPadding(dp(6), 0, dp(6), 0)
                    }, LinearLayout.LayoutParams(WRAP_CONTENT, dp(18)))
                }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                addView(icon("item_heart_icon",
                    if (animation in values) "Desfavoritar ${label(animation)}"
                    else "Favoritar ${label(animation)}", 10).apply {
                    setColorFilter(if (animation in values) RED else 0xFF888888.toInt())
                    setOnClickListener { toggleFavorite(index) }
                }, LinearLayout.LayoutParams(dp(44), dp(44)))
                addView(
                    previewButton(index),
                    LinearLayout.LayoutParams(dp(44), dp(44))
                )
            }, 57)
        }
        // Placeholder shown when nothing matched; it is added directly so it gets its own 60 dp
        // height.
        if (g.childCount == 0) g.addView(text("Nenhuma animação encontrada.", 14f, 0xFFD2D2D2.toInt()).apply {
            gravity = Gravity.CENTER
        }, GridLayout.LayoutParams().apply {
            width = MATCH_PARENT; height = dp(60); columnSpec = GridLayout.spec(0, 1) })
        // The load-more button appears only when matches remain beyond the rows shown. It advances
        // page and redraws, and because the filter key is unchanged, page is not reset.
        if (visible.size > (page + 1) * PAGE_SIZE) {
            addGrid(text("Carregar mais", 12f, 0xFF888888.toInt()).apply {
                gravity = Gravity.CENTER
                setOnClickListener { page += 1; rebuildList() }
            }, 40)
        }
    }
}
