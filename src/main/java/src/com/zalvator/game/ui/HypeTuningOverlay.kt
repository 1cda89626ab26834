/*
 * Holds all state of a vehicle tuning overlay in one process-wide Kotlin object, so every field is
 * shared across openings until it is reassigned. The fields cover several groups: view references
 * for the sheet, category list, breadcrumb, extra row, part strip and stats box; typefaces and a
 * scale factor; per-slot part and mechanical selections beside separate arrays for their starting
 * values; and an ordered cart. The lateinit lists and maps must be assigned before first read, or
 * Kotlin throws UninitializedPropertyAccessException.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import org.json.JSONObject

object HypeTuningOverlay {

    /** One selectable engine sound: its profile index, sound bank, group and display name. */
    private class EngineOption(
        val profile: Int,
        val bank: String,
        val group: String,
        val name: String,
    )

    private const val CARD_W = 205
    private const val CARD_H = 148
    private const val RED = 0xFFC93D3D.toInt()
    private const val BLUE = 0xFFC93D3D.toInt()
    private const val WHITE = 0xFFFFFFFF.toInt()
    private const val FAINT = 0xFF8D939B.toInt()
    private const val DIM = 0xFFC5C6C8.toInt()

    /**
     * Nullable view references stay null until the overlay's views are assigned, so readers must
     * handle null.
     */
    private var root: FrameLayout? = null
    private var sheet: View? = null
    private var backButton: View? = null
    private var catList: LinearLayout? = null
    private var crumbLabel: TextView? = null
    private var extraRow: LinearLayout? = null
    private var strip: LinearLayout? = null
    private var stripScroll: HorizontalScrollView? = null
    private var statsBox: LinearLayout? = null
    internal var totalLabel: TextView? = null
    private var popup: PopupWindow? = null
    private var enginePreviewButton: TextView? = null

    private var regular: Typeface? = null
    private var bold: Typeface? = null
    private var tuningIcons: Typeface? = null

    private var scale = 1f

    /**
     * Reading this before assignment throws, so anything that touches the activity must run after
     * it is set.
     */
    private lateinit var activity: Activity

    private var current = 0
    private var awaiting = 0
    private var deadline = 0L

    /**
     * Both start at -1, which is below any valid list index.
     */
    private var menuLevel = -1
    internal var rotationProgress = 0
    private var selectedGroup = -1

    private lateinit var SLOTS: List<Triple<String, String, Int>>
    private lateinit var partSel: IntArray
    private lateinit var initialParts: IntArray
    private var CATS: List<Cat>? = null

    private var vehicleVip = false
    internal var plateText: String? = null
    private var neonType = 0
    private var initialResponse: Int = 1
    private var initialStage: Int = 1
    private var initialEngineSound: Int = 1
    private var paymentChoice = 0           // 0 cash · 1 card · 2 crypto
    private var edited = false
    private var receiptSerial = 0L

    /**
     * Iterating a LinkedHashMap follows insertion order, and putting an existing key again keeps
     * that key's original position.
     */
    internal lateinit var cart: LinkedHashMap<String, CartItem>

    private lateinit var flagAssets: HashMap<Int, String>
    private lateinit var COLORS: List<Pair<String, Int>>
    private lateinit var GRADIENTS: List<Pair<String, Pair<Int, Int>>>
    private lateinit var GROUPS: List<String>
    private lateinit var GROUP_TAG: List<String>
    private lateinit var WHEELS: List<Pair<String, Int>>
    private lateinit var WHEEL_IDS: List<Int>
    private lateinit var STAGES: List<Pair<String, Int>>
    private lateinit var VINYLS: List<String>
    private lateinit var VINYL_TEXTURES: List<String>
    private lateinit var chosen: HashMap<String, Int>
    private lateinit var colorOf: HashMap<String, Int>
    private lateinit var sliderValue: HashMap<String, Int>
    private lateinit var BASE_CATS: List<Cat>
    private var neonColor = 0

    private lateinit var mechanics: IntArray
    private lateinit var initialMechanics: IntArray
    private lateinit var mechanicalKeys: List<String>
    private lateinit var weightModes: List<Int>
    private lateinit var gearModes: List<Int>

    private var perf: JSONObject? = null
    private var lastPerf: String? = null

    // Engine sound selection: available sound banks and the cached option menu with its build time.
    private lateinit var SOUND_BANKS: Array<String>
    /**
     * Starts at 0 before any engine menu has been cached.
     */
    private var engineMenuStamp = 0L
    private lateinit var engineMenu: List<EngineOption>
    private var enginePreviewActive = false

    private lateinit var RUA_GROUPS: List<String>
    private lateinit var RUA_GLYPHS: IntArray

    private val monitor = object : Runnable {
        override fun run() {
        }
    }

    /**
     * An anonymous subclass with an empty body, so it acts as a plain insertion-ordered map from
     * string keys to bitmaps.
     */
    private val vinylCache = object : LinkedHashMap<String, Bitmap>() {}

    /**
     * Running this only clears the preview flag and touches no views.
     */
    private val enginePreviewStop = Runnable { enginePreviewActive = false }

    /**
     * Bound to the main looper, so runnables posted here run on the UI thread whichever thread
     * posts them.
     */
    internal val holdHandler = Handler(Looper.getMainLooper())
}
