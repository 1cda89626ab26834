/*
 * The character picker of a character-selection connection (op 240). Each frame
 * {"v":1,"token","seq","action","data"} is first offered to HypeSelectionWorldHandoff; the rest
 * are handled here: "list" {characters:[{uuid,name,registered,level,slot,skin,gender,hair,
 * hairColor,parts[],tattoos[],fight[]}], selected, auto} shows the cards over the live preview,
 * "preview" {uuid} acknowledges the preview of a character, "error" {message} and "close".
 * AwaitPreviewTask keeps the loading cover up until the chosen character's preview is ready;
 * ENTRAR (or the task's auto entry) sends enter (2) through MulticharsBridge and starts the world
 * handoff; a handoff_creation that ends it begins HypeSelectionHandoff (the creator transition,
 * released once the register's gender is prepared). The camera bars drive HypeSelectionPreview.
 */
package com.zalvator.game.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import com.zalvator.launcher.util.HypeLanguage
import org.json.JSONArray
import org.json.JSONObject

/** Seleção de personagens: cartas, preview ao vivo e entrada. */
object HypeMultichars {

    /**
     * One entry of a "list" frame; uuid is lowercased, slot defaults to the entry's index in the
     * JSON array, and missing int arrays become empty.
     */
    internal class Card(
        val uuid: String, val name: String, val registered: Boolean, val level: Int,
        val slot: Int, val skin: Int, val gender: Int, val hair: Int, val hairColor: Int,
        val parts: IntArray, val tattoos: IntArray, val fight: IntArray,
    )

    /**
     * Set by show and cleared first by close; views inside it are found by their "selection-cover"
     * and "selection-camera" tags.
     */
    internal var root: FrameLayout? = null
    internal var activity: Activity? = null
    /**
     * Token of the last "list" frame; "preview", "error" and "close" frames with another token are
     * ignored.
     */
    internal var token = 0
    /**
     * Raised by one on each send and never lowered by an "error" frame; a "list" frame sets it
     * outright.
     */
    private var seq = 0
    internal var cards: List<Card> = emptyList()
    /**
     * Lowercased uuid of the chosen card, always one of the cards or empty; preview requests and
     * ENTRAR act on it.
     */
    internal var desired = ""
    /**
     * The list's "auto" uuid, kept only when it names a listed card.
     */
    internal var autoEnter = ""
    /**
     * Set to desired when the server acknowledges that character's preview; cleared on each new
     * choice or retry.
     */
    internal var previewed = ""
    /**
     * True from requestPreview until a matching "preview" frame arrives.
     */
    internal var pending = false
    internal var previewReady = false
    internal var sceneStarted = false
    internal var previewRetryIssued = false
    /**
     * True while show has sent enter for a new character by itself; choose and enterSelected do
     * nothing meanwhile, and an "error" then shows on the cover.
     */
    internal var previewAutoEntered = false
    internal var previewAttempts = 0
    internal var previewLastAttempt = 0L
    /**
     * The time show or a retry started waiting for the preview.
     */
    internal var previewGateStarted = 0L
    /**
     * What HypeSelectionPreview.expect returned for the last request; a matching "preview" frame
     * hands it to acknowledge.
     */
    internal var selectionPreviewHandle = 0L
    /**
     * Kept on the object, so rotation, zoom and height survive close and the next list.
     */
    private val camera = HypeSelectionControls.State()
    private var list: LinearLayout? = null
    private var status: TextView? = null
    private var enterButton: TextView? = null

    /**
     * The handoff sees every frame first. handing is read before that, so a frame that ends an
     * active handoff can be told apart from one that found none active.
     */
    @JvmStatic
    fun receive(a: Activity, json: String) {
        val handing = HypeSelectionWorldHandoff.isActive(a)
        val msg = runCatching { JSONObject(json) }.getOrNull()
        if (HypeSelectionWorldHandoff.receive(a, json)) {
            // handoff_creation ended the world handoff: the new character goes on to creation.
            if (handing && !HypeSelectionWorldHandoff.isActive(a) && msg?.optString("action") == "handoff_creation") HypeSelectionHandoff.begin(a)
            return
        }
        if (msg == null) return
        // Only version 1 frames with a positive token and a non-negative seq are handled.
        if (msg.optInt("v") != 1) return
        val t = msg.optInt("token")
        val s = msg.optInt("seq", -1)
        if (t <= 0 || s < 0) return
        val data = msg.optJSONObject("data") ?: JSONObject()
        when (msg.optString("action")) {
            "list" -> {
                // A list at seq 0 starts the picker over.
                if (s == 0) HypeSelectionWorldHandoff.pickerReset(a)
                // A list adopts the frame's token and seq whatever the current ones are.
                token = t; seq = s
                show(a, data)
            }
            "preview" -> if (t == token && data.optString("uuid").lowercase() == desired) {
                previewed = desired
                pending = false
                HypeSelectionPreview.acknowledge(selectionPreviewHandle)
            }
            "error" -> if (t == token) {
                seq = maxOf(seq, s)
                val text = data.optString("message").ifEmpty {
                    tr("Não foi possível entrar com o personagem.", "No se pudo entrar con el personaje.",
                        "Could not enter with the character.")
                }
                val frame = root
                val cover = frame?.findViewWithTag<FrameLayout>("selection-cover")
                // After an automatic entry the failure replaces the cover with a retry; otherwise
                // it shows in the status line under the cards. Both paths turn ENTRAR back on.
                if (previewAutoEntered && frame != null && cover != null) {
                    previewAutoEntered = false
                    showSelectionFailure(frame, cover, text)
                } else status?.apply { this.text = text; visibility = View.VISIBLE }
                enterButton?.isEnabled = true
            }
            "close" -> if (t == token) dismiss()
        }
    }

    @JvmStatic
    fun isShowing(): Boolean = root?.parent != null

    fun selectionOpen(): Boolean = isShowing()

    /** The character the preview is showing (the appearance applied belongs to it). */
    fun ownerUuid(): String = desired

    /** The connection ended: the picker goes away without telling the server. */
    @JvmStatic
    fun reset() {
        // Resets the handoff's picker state, removes the views, then forgets the token, seq and
        // cards so the next list starts fresh.
        val a = activity
        if (a != null) HypeSelectionWorldHandoff.pickerReset(a)
        close()
        cards = emptyList(); token = 0; seq = 0; desired = ""; autoEnter = ""
    }

    @JvmStatic
    fun restore() {
        if (!isShowing()) return
        HypeSelectionPreview.enable(true)
        MulticharsBridge.input(true)
        // The camera is pushed to the preview again only once the preview is ready.
        if (previewReady) syncSelectionCamera()
    }

    @JvmStatic
    fun pause() {
        if (!isShowing()) return
        MulticharsBridge.input(false)
        HypeSelectionPreview.enable(false)
    }

    @JvmStatic
    fun dismiss() = close()

    private fun close() {
        // root is cleared before removal; the view fields go too, and the preview flags reset so a
        // later show starts the gate over.
        val frame = root ?: return
        root = null
        (frame.parent as? ViewGroup)?.removeView(frame)
        list = null; status = null; enterButton = null
        previewReady = false; sceneStarted = false; pending = false
        // One runCatching wraps all four calls, so an exception skips the calls after it and is
        // not rethrown.
        runCatching {
            HypeSelectionPreview.enable(false)
            HypeSelectionPreview.reset()
            MulticharsBridge.close()
            MulticharsBridge.input(false)
        }
    }

    /**
     * Builds a fresh picker for a list frame: it parses the cards, picks desired, removes any old
     * picker, rebuilds the views and then auto-enters, requests a preview or just waits.
     */
    private fun show(a: Activity, data: JSONObject) {
        activity = a
        val rows = data.optJSONArray("characters") ?: JSONArray()
        // Entries that are not objects or have no uuid are dropped.
        cards = (0 until rows.length()).mapNotNull { i ->
            val c = rows.optJSONObject(i) ?: return@mapNotNull null
            val uuid = c.optString("uuid").lowercase()
            if (uuid.isEmpty()) return@mapNotNull null
            Card(uuid, c.optString("name"), c.optBoolean("registered"), c.optInt("level"),
                c.optInt("slot", i), c.optInt("skin"), c.optInt("gender"), c.optInt("hair"),
                c.optInt("hairColor"), ints(c.optJSONArray("parts")), ints(c.optJSONArray("tattoos")),
                ints(c.optJSONArray("fight")))
        }
        val known = cards.map { it.uuid }
        autoEnter = data.optString("auto").lowercase().takeIf { it in known }.orEmpty()
        // The first candidate that is non-empty and listed wins: auto, then selected, then the
        // cached hint, then the first registered card, then the first card. For example, with no
        // auto, an unknown selected and a hint naming card 2, desired is card 2.
        desired = sequenceOf(autoEnter, data.optString("selected").lowercase(),
            HypeSelectionCache.hintUuid(a).orEmpty(), cards.firstOrNull { it.registered }?.uuid.orEmpty(),
            cards.firstOrNull()?.uuid.orEmpty()).firstOrNull { it.isNotEmpty() && it in known }.orEmpty()
        // Runs after the cards are parsed, and close leaves cards and desired alone.
        close()
        previewed = ""; previewReady = false; previewRetryIssued = false; previewAutoEntered = false
        previewAttempts = 0
        val now = SystemClock.elapsedRealtime()
        previewGateStarted = now; previewLastAttempt = now

        val frame = FrameLayout(a)
        // The listener covers the whole frame, so a drag anywhere outside the side panel, the bars
        // and the cover turns the preview.
        frame.setOnTouchListener(dragRotation())
        val side = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(a, 16), dp(a, 16), dp(a, 16), dp(a, 16))
            setBackgroundColor(0xCC0B0E14.toInt())
        }
        side.addView(text(a, tr("PERSONAGENS", "PERSONAJES", "CHARACTERS"), 16).apply {
            (this as TextView).typeface = Typeface.DEFAULT_BOLD
        })
        val cardList = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        list = cardList
        side.addView(ScrollView(a).apply { addView(cardList) },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        val statusText = (text(a, "", 11) as TextView).apply {
            setTextColor(0xFFFF6B6B.toInt()); visibility = View.GONE
        }
        status = statusText
        side.addView(statusText)
        val enter = (text(a, tr("ENTRAR", "ENTRAR", "ENTER"), 14) as TextView).apply {
            gravity = Gravity.CENTER
            typeface = Typeface.DEFAULT_BOLD
            background = GradientDrawable().apply { setColor(0xFF2E7D32.toInt()); cornerRadius = dp(a, 6).toFloat() }
            setPadding(0, dp(a, 10), 0, dp(a, 10))
            setOnClickListener { enterSelected() }
        }
        enterButton = enter
        side.addView(enter, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(a, 8) })
        frame.addView(side, FrameLayout.LayoutParams(dp(a, 240), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START))
        val controls = HypeSelectionControls(a, camera).apply { tag = "selection-camera" }
        frame.addView(controls, FrameLayout.LayoutParams(dp(a, 260), ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.END or Gravity.BOTTOM).apply { setMargins(0, 0, dp(a, 16), dp(a, 16)) })
        // Black and clickable, so while it is shown it hides the preview and stops touches from
        // reaching the cards.
        val cover = FrameLayout(a).apply {
            tag = "selection-cover"
            setBackgroundColor(Color.BLACK)
            isClickable = true
        }
        coverContent(a, cover)
        frame.addView(cover, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // root is set before renderCards, and the retry and drag code compare against it.
        root = frame
        a.addContentView(frame, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        renderCards()

        MulticharsBridge.input(true)
        HypeSelectionPreview.enable(true)
        MulticharsBridge.warm()
        MulticharsBridge.prepareScene()
        sceneStarted = true
        val auto = cards.firstOrNull { it.uuid == autoEnter }
        // Only an automatic entry for an unregistered card enters here; a registered one goes
        // through the preview first.
        if (auto != null && !auto.registered) {
            // A new character goes straight to creation; the gate only waits for the handoff.
            previewAutoEntered = true
            cover.removeAllViews()
            cover.addView(text(a, tr("Abrindo criação de personagem...", "Abriendo la creación de personaje...",
                "Opening character creation..."), 12), FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
            // If the enter cannot be sent, the failure goes on the cover and no AwaitPreviewTask
            // is posted.
            if (!send(2, autoEnter)) {
                previewAutoEntered = false
                showSelectionFailure(frame, cover, tr("Não foi possível preparar o personagem.",
                    "No se pudo preparar el personaje.", "Could not prepare the character."))
                return
            }
        } else if (desired.isNotEmpty()) requestPreview()
        // The gate runs after both a preview request and a successful automatic entry.
        frame.post(AwaitPreviewTask(frame, cover))
    }

    /**
     * Puts the spinner and loading text on the cover; a retry also uses it to replace the failure
     * message.
     */
    private fun coverContent(a: Activity, cover: FrameLayout) {
        cover.removeAllViews()
        val box = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL }
        box.addView(ProgressBar(a))
        box.addView(text(a, tr("Carregando personagem...", "Cargando personaje...", "Loading character..."), 12))
        cover.addView(box, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    private fun renderCards() {
        val a = activity ?: return
        val box = list ?: return
        box.removeAllViews()
        for (card in cards) {
            // The desired card gets the blue fill and border; the others are grey.
            val chosen = card.uuid == desired
            val row = LinearLayout(a).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(a, 12), dp(a, 10), dp(a, 12), dp(a, 10))
                background = GradientDrawable().apply {
                    setColor(if (chosen) 0xFF1E3A5F.toInt() else 0xFF161B24.toInt())
                    cornerRadius = dp(a, 6).toFloat()
                    setStroke(dp(a, 1), if (chosen) 0xFF4FC3F7.toInt() else 0xFF2A3140.toInt())
                }
                setOnClickListener { choose(card.uuid) }
            }
            // An unnamed registered card shows "—"; an unnamed new one shows a "new character"
            // label.
            row.addView(text(a, card.name.ifEmpty {
                if (card.registered) "—" else tr("Novo personagem", "Nuevo personaje", "New character")
            }, 14).apply { (this as TextView).typeface = Typeface.DEFAULT_BOLD })
            row.addView(text(a, if (card.registered) tr("Nível ${card.level}", "Nivel ${card.level}", "Level ${card.level}")
                else tr("Criar personagem", "Crear personaje", "Create character"), 11).apply {
                (this as TextView).setTextColor(0xFFB0B8C4.toInt())
            })
            box.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(a, 8) })
        }
        // CRIAR only when the desired card exists and is unregistered; with no matching card the
        // comparison is false and the button reads ENTRAR.
        enterButton?.text = if (cards.firstOrNull { it.uuid == desired }?.registered == false)
            tr("CRIAR", "CREAR", "CREATE") else tr("ENTRAR", "ENTRAR", "ENTER")
    }

    private fun choose(uuid: String) {
        // Choosing the current card, or any card during an automatic entry, does nothing.
        if (uuid == desired || previewAutoEntered) return
        desired = uuid
        status?.visibility = View.GONE
        previewed = ""
        previewAttempts = 0
        // Restarts the attempt count and clock for the new character before the request.
        previewLastAttempt = SystemClock.elapsedRealtime()
        renderCards()
        requestPreview()
    }

    private fun enterSelected() {
        if (desired.isEmpty() || previewAutoEntered) return
        // Stays off until an "error" frame or a failed send turns it back on.
        enterButton?.isEnabled = false
        if (!send(2, desired)) {
            enterButton?.isEnabled = true
            status?.apply {
                text = tr("Não foi possível entrar. Tente novamente.", "No se pudo entrar. Inténtalo de nuevo.",
                    "Could not enter. Try again.")
                visibility = View.VISIBLE
            }
        }
    }

    /** Asks the renderer for the desired character's preview. */
    internal fun requestPreview() {
        // Without a card matching desired no request is made and pending keeps its value.
        val card = cards.firstOrNull { it.uuid == desired } ?: return
        pending = true
        selectionPreviewHandle = HypeSelectionPreview.expect(0L, card.slot, card.skin, card.uuid,
            card.gender, card.registered)
        MulticharsBridge.preview(1, token, "", card.slot, card.skin, card.hair, card.hairColor,
            card.parts, card.tattoos, card.fight)
    }

    /** Sends a picker action for a character; enter (2) starts the world handoff. */
    internal fun send(action: Int, uuid: String): Boolean {
        val a = activity ?: return false
        // seq advances even when the send then fails.
        val s = ++seq
        // The handoff starts before the enter is sent. A send that returns false or throws counts
        // as failed, and then sendFailed is called.
        if (action == 2) HypeSelectionWorldHandoff.begin(a, token, s, uuid)
        val sent = runCatching { MulticharsBridge.send(action, token, s, uuid, 0, 0, 0) }.getOrDefault(false)
        if (!sent && action == 2) HypeSelectionWorldHandoff.sendFailed(a)
        return sent
    }

    /** The cover shows the failure and a retry that restarts the preview gate. */
    internal fun showSelectionFailure(frame: FrameLayout, cover: FrameLayout, msg: String) {
        val a = activity ?: return
        // Stops any cover animation and makes the cover fully opaque and visible before the
        // message goes in.
        cover.animate().cancel()
        cover.alpha = 1f
        cover.visibility = View.VISIBLE
        cover.removeAllViews()
        val box = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL }
        box.addView(text(a, msg, 13))
        box.addView((text(a, tr("TENTAR NOVAMENTE", "REINTENTAR", "TRY AGAIN"), 13) as TextView).apply {
            typeface = Typeface.DEFAULT_BOLD
            setPadding(dp(a, 16), dp(a, 10), dp(a, 16), dp(a, 10))
            background = GradientDrawable().apply { setColor(0xFF2E7D32.toInt()); cornerRadius = dp(a, 6).toFloat() }
            setOnClickListener {
                // A retry button left from a picker that has since been replaced does nothing.
                if (root != frame) return@setOnClickListener
                coverContent(a, cover)
                val now = SystemClock.elapsedRealtime()
                // The retry restarts the gate clock and attempts and forgets the earlier preview,
                // as show does.
                previewGateStarted = now; previewLastAttempt = now; previewAttempts = 0
                previewed = ""; previewReady = false
                MulticharsBridge.prepareScene()
                requestPreview()
                frame.post(AwaitPreviewTask(frame, cover))
            }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(a, 12)
        })
        cover.addView(box, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    /** Puts the camera of the preview where the bars are. */
    internal fun syncSelectionCamera() {
        // Rotation state 0..360 maps to -180..180 degrees, so 180 is 0°; height 50 becomes 0.5.
        HypeSelectionPreview.setRotation((camera.rotation - 180).toFloat())
        HypeSelectionPreview.setZoom(camera.zoom)
        HypeSelectionPreview.setHeight(camera.height / 100f)
        // After the preview is set, the bars are moved to the same state.
        root?.findViewWithTag<HypeSelectionControls>("selection-camera")?.sync()
    }

    internal fun text(a: Activity, value: String, size: Int): View = TextView(a).apply {
        text = value
        textSize = size.toFloat()
        setTextColor(Color.WHITE)
    }

    internal fun tr(pt: String, es: String, en: String): String {
        // Without an activity the Portuguese text is returned.
        val a = activity ?: return pt
        return HypeLanguage.text(a, pt, es, en)
    }

    /**
     * A null array gives an empty IntArray; unreadable entries become 0 through optInt.
     */
    private fun ints(array: JSONArray?): IntArray = IntArray(array?.length() ?: 0) { array!!.optInt(it) }

    private fun dp(c: Context, v: Int) = (v * c.resources.displayMetrics.density).toInt()

    /** A horizontal drag over the preview turns the character, as the rotation bar does. */
    @SuppressLint("ClickableViewAccessibility")
    private fun dragRotation() = object : View.OnTouchListener {
        // X of the last position that turned the bar; moves under 3 px add up until a step is
        // reached.
        var lastX = 0f
        override fun onTouch(v: View, e: MotionEvent): Boolean {
            val controls = root?.findViewWithTag<HypeSelectionControls>("selection-camera") ?: return false
            // Touches are not consumed until the controls exist and the preview is ready.
            if (!previewReady) return false
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> lastX = e.x
                MotionEvent.ACTION_MOVE -> {
                    // 3 px per degree: a 10 px move turns 3 and sets lastX to the current x, so
                    // the extra pixel is dropped.
                    val step = ((e.x - lastX) / 3f).toInt()
                    if (step != 0) {
                        lastX = e.x
                        controls.rotateBy(step)
                    }
                }
            }
            // Once ready, every touch on the frame is consumed.
            return true
        }
    }

    /** Camera bars of the selection: rotation (0), zoom (1) and height (2). */
    class HypeSelectionControls(context: Context, private val state: State) : LinearLayout(context) {
        class State {
            /**
             * 180 is 0°, and zoom and height start at the middle of their 0..100 range.
             */
            var rotation = 180
            var zoom = 50
            var height = 50
        }

        /** True while a drag on the preview moves a bar, so the change is applied like a user's. */
        var gesture = false
        private val bars = ArrayList<SeekBar>()

        init {
            orientation = VERTICAL
            val pad = (10 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, pad)
            background = GradientDrawable().apply { setColor(0xCC0B0E14.toInt()); cornerRadius = pad.toFloat() }
            val labels = listOf(tr("Rotação", "Rotación", "Rotation"), tr("Zoom", "Zoom", "Zoom"), tr("Altura", "Altura", "Height"))
            labels.forEachIndexed { axis, label ->
                val head = LinearLayout(context).apply { orientation = HORIZONTAL }
                head.addView(TextView(context).apply { text = label; setTextColor(Color.WHITE); textSize = 11f },
                    LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                val value = TextView(context).apply { setTextColor(0xFFB0B8C4.toInt()); textSize = 11f }
                head.addView(value)
                addView(head)
                val bar = SeekBar(context).apply {
                    // Rotation runs 0..360 and the others 0..100; every bar stays disabled until
                    // ready(true).
                    max = if (axis == 0) 360 else 100
                    isEnabled = false
                }
                bar.setOnSeekBarChangeListener(SelectionBarListener(value, this, axis, bar, state))
                // The listener is attached before the start value is set, so it also sees the
                // value read from state.
                bar.progress = progressOf(axis)
                value.text = readout(axis, bar.progress)
                bars += bar
                addView(bar)
            }
        }

        fun ready(enabled: Boolean) = bars.forEach { it.isEnabled = enabled }

        fun readout(axis: Int, progress: Int): CharSequence = when (axis) {
            // For example, rotation 200 reads "20°" and zoom 75 reads "75%".
            0 -> "${progress - 180}°"
            else -> "$progress%"
        }

        /**
         * Uses the same mapping as syncSelectionCamera.
         */
        fun change(axis: Int, progress: Int) {
            when (axis) {
                0 -> HypeSelectionPreview.setRotation((progress - 180).toFloat())
                1 -> HypeSelectionPreview.setZoom(progress)
                else -> HypeSelectionPreview.setHeight(progress / 100f)
            }
        }

        internal fun rotateBy(step: Int) {
            val bar = bars[0]
            gesture = true
            // Wraps through 0..360, for example 358 + 5 gives 2 and 1 - 4 gives 358. gesture is
            // true only while the progress is set, which covers the listener call this assignment
            // makes.
            bar.progress = ((bar.progress + step) % 361 + 361) % 361
            gesture = false
        }

        /** Moves the bars to the stored state without sending anything. */
        internal fun sync() = bars.forEachIndexed { axis, bar -> bar.progress = progressOf(axis) }

        private fun progressOf(axis: Int) = when (axis) {
            0 -> state.rotation
            1 -> state.zoom
            else -> state.height
        }
    }
}
