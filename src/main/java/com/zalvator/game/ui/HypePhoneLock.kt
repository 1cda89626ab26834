/*
 * The phone's lock screen: wallpaper, clock, notifications and the music widget on a page that is
 * swiped up to unlock; with a passcode set, the swipe leads to the code pad (a wrong code is
 * refused), with face unlock on it opens at once. Also the passcode/face settings and the small
 * view helpers the setup screens share.
 */
package com.zalvator.game.ui

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.zalvator.launcher.util.HypeLanguage
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref

/**
 * Holds the lock screen's shared state: the Swipe that build registers, which the gesture bar
 * drives, and the Y where a press on that bar began.
 */
object HypePhoneLock {
    /**
     * Set by register in build and cleared by finishUnlock; while it is null, stripTouch declines
     * every event.
     */
    private var current: Swipe? = null
    /**
     * Raw Y recorded at ACTION_DOWN on the strip, so ACTION_UP can measure how far the stroke
     * rose.
     */
    private var stripY = 0f

    /**
     * Returns one of three strings through HypeLanguage.text, with the arguments always in
     * Portuguese, Spanish, English order.
     */
    fun L(a: Context, pt: String, es: String, en: String): String = HypeLanguage.text(a, pt, es, en)
    /**
     * px returns whole pixels, so pxf yields the same rounded value as a float and any fraction is
     * lost.
     */
    fun px(v: Float): Int = HypePhoneShell.px(v)
    fun pxf(v: Float): Float = px(v).toFloat()
    /**
     * A radius larger than half the view's size, such as the 999f the code pad uses, rounds the
     * shape into a pill or circle.
     */
    fun round(color: Int, r: Float): Drawable = GradientDrawable().apply { setColor(color); cornerRadius = r }
    /**
     * The text size is set in raw pixels from px, so it follows HypePhoneShell's conversion rather
     * than the user's font scale; every label also gets a keyed tag set to true.
     */
    fun label(a: Context, s: String, size: Float, color: Int, style: Int = Typeface.NORMAL): TextView = TextView(a).apply {
        text = s; setTextColor(color); setTextSize(TypedValue.COMPLEX_UNIT_PX, pxf(size)); includeFontPadding = false
        typeface = Typeface.create("sans-serif", style); setTag(0x7f0f0001, true)
    }

    // ---------------------------------------------------------------- passcode and face
    private fun hash(code: String) = MessageDigest.getInstance("SHA-256").digest(("hype:" + code).toByteArray()).joinToString("") { "%02x".format(it) }
    /**
     * Only the SHA-256 hex of the prefixed code is stored; pinOk hashes the typed code the same
     * way and compares the strings.
     */
    fun setPin(a: Activity, code: String) { HypePhoneShell.prefs(a).edit().putString("lock_pin", hash(code)).apply() }
    /**
     * Turning the code off also turns face unlock off, so face unlock never stays enabled without
     * a code.
     */
    fun clearPin(a: Activity) { HypePhoneShell.prefs(a).edit().remove("lock_pin").putBoolean("lock_face", false).apply() }
    /**
     * Any stored value under lock_pin counts as a code being set.
     */
    fun pinOn(a: Activity): Boolean = HypePhoneShell.prefs(a).getString("lock_pin", null) != null
    fun setFace(a: Activity, on: Boolean) { HypePhoneShell.prefs(a).edit().putBoolean("lock_face", on).apply() }
    /**
     * Requiring pinOn means a leftover lock_face of true with no code still reads as off.
     */
    fun faceOn(a: Activity): Boolean = pinOn(a) && HypePhoneShell.prefs(a).getBoolean("lock_face", false)
    /**
     * With no code stored, null never equals a hash, so every entry is refused.
     */
    private fun pinOk(a: Activity, code: String) = HypePhoneShell.prefs(a).getString("lock_pin", null) == hash(code)

    // ---------------------------------------------------------------- unlocking
    fun register(swipe: Swipe) { current = swipe }
    /**
     * current is cleared before HypePhone.unlocked runs, so later strip touches return false
     * instead of driving a Swipe that is gone.
     */
    fun finishUnlock() { current = null; HypePhone.unlocked() }
    /** The gesture bar on the lock screen: an upward stroke unlocks like the page swipe. */
    fun stripTouch(e: MotionEvent): Boolean {
        // With no registered Swipe the event is left unconsumed.
        val s = current ?: return false
        // ACTION_MOVE is ignored; only the total rise counts. Example: down at 800, up at 770 and
        // px(20f) of 20 gives 30 > 20, which completes; a shorter or downward stroke only nudges
        // the page.
        when (e.actionMasked) { MotionEvent.ACTION_DOWN -> stripY = e.rawY; MotionEvent.ACTION_UP -> if (stripY - e.rawY > px(20f)) s.complete() else s.nudge() }
        return true
    }
    /**
     * Loops the view 8 px up and back every 1400 ms; it starts on attach and is cancelled on
     * detach so it does not keep running for a removed view.
     */
    fun bounce(v: View) {
        ObjectAnimator.ofFloat(v, "translationY", 0f, -pxf(8f), 0f).apply { duration = 1400; repeatCount = ValueAnimator.INFINITE }.also { anim ->
            v.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener { override fun onViewAttachedToWindow(x: View) { anim.start() }; override fun onViewDetachedFromWindow(x: View) { anim.cancel() } })
            // The attach callback does not fire for a view that is already attached, so the
            // animation is started here directly.
            if (v.isAttachedToWindow) anim.start()
        }
    }

    /** A page over a background that follows an upward drag; past a third of the height it unlocks. */
    class Swipe(a: Activity, private val onUnlock: () -> Unit) : FrameLayout(a) {
        /**
         * Only page moves during the drag; back stays in place and is revealed behind it.
         */
        val back = FrameLayout(a)
        val page = FrameLayout(a)
        /**
         * Guards complete so onUnlock runs once even when a swipe, a click and the gesture bar
         * overlap.
         */
        private var downY = 0f
        private var done = false
        /**
         * isClickable lets accessibility reach performClick; the content description is fixed text
         * and does not go through L.
         */
        init { addView(back, LayoutParams(-1, -1)); addView(page, LayoutParams(-1, -1)); contentDescription = "Deslize para cima para desbloquear"; isClickable = true }
        /**
         * Children keep taps; the container takes over only once a move rises more than px(12f).
         * The downY recorded here is the reference onTouchEvent uses, since the intercepted
         * ACTION_DOWN never reaches it.
         */
        override fun onInterceptTouchEvent(e: MotionEvent): Boolean { if (e.actionMasked == MotionEvent.ACTION_DOWN) downY = e.rawY; return e.actionMasked == MotionEvent.ACTION_MOVE && downY - e.rawY > px(12f) }
        override fun onTouchEvent(e: MotionEvent): Boolean {
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> downY = e.rawY
                // coerceAtMost(0f) lets the page follow the finger upward one to one but never
                // below its resting place.
                MotionEvent.ACTION_MOVE -> page.translationY = (e.rawY - downY).coerceAtMost(0f)
                // Example: with a height of 1800, a release more than 600 px above the press
                // unlocks, while a 500 px rise springs back over 180 ms. ACTION_CANCEL is handled
                // exactly like a release.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (downY - e.rawY > height / 3f) complete() else page.animate().translationY(0f).setDuration(180).start()
            }
            // Every event is consumed so the whole gesture stays with this view.
            return true
        }
        /** A click (accessibility, or the start's "tap") unlocks like the full swipe. */
        override fun performClick(): Boolean { super.performClick(); complete(); return true }
        /**
         * A short hint, 30 px up and back down in about 300 ms, shown when the gesture bar stroke
         * is too short.
         */
        fun nudge() { page.animate().translationY(-pxf(30f)).setDuration(140).withEndAction { page.animate().translationY(0f).setDuration(160).start() }.start() }
        /**
         * Slides the page up by its full height while fading it out, then calls onUnlock after 220
         * ms.
         */
        fun complete() { if (done) return; done = true; page.animate().translationY(-height.toFloat()).alpha(0f).setDuration(220).withEndAction { onUnlock() }.start() }
    }

    /** Four-digit code pad; onDone gets the code when the fourth digit is typed. */
    class PinEntry(a: Activity, dark: Boolean, var onDone: ((String) -> Unit)?) : LinearLayout(a) {
        /**
         * Digits typed so far, from zero to four characters.
         */
        private var code = ""
        private val fg = if (dark) Color.BLACK else Color.WHITE
        /**
         * Status line above the dots, used for the prompt and for the error message.
         */
        private val sub = label(a, "", 14f, if (dark) 0xFF6D6D72.toInt() else 0xDDFFFFFF.toInt()).apply { gravity = Gravity.CENTER }
        private val dots = LinearLayout(a).apply { gravity = Gravity.CENTER }
        init {
            orientation = VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
            addView(sub, LayoutParams(-1, -2)); addView(dots, LayoutParams(-1, px(30f)).apply { topMargin = px(12f); bottomMargin = px(18f) })
            val pad = GridLayout(a).apply { columnCount = 3 }
            // Twelve keys in three columns make four rows; the blank key at the bottom left gets
            // no background or description, and its taps match neither branch, so they do nothing.
            for (k in listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "", "0", "⌫")) pad.addView(label(a, k, 28f, fg).apply {
                gravity = Gravity.CENTER; if (k.isNotEmpty()) { background = round(if (dark) 0x14000000 else 0x33FFFFFF, 999f); contentDescription = if (k == "⌫") "Apagar" else k }
                // Digits past the fourth are ignored, and backspace on an empty code leaves it
                // empty. On the fourth digit the code is copied into c and onDone fires 120 ms
                // later, so the fourth dot paints first and the callback gets all four digits.
                setOnClickListener { if (k == "⌫") { code = code.dropLast(1); paint() } else if (k.isNotEmpty() && code.length < 4) { code += k; paint(); if (code.length == 4) { val c = code; postDelayed({ onDone?.invoke(c) }, 120) } } }
            }, GridLayout.LayoutParams().apply { width = px(72f); height = px(72f); setMargins(px(9f), px(7f), px(9f), px(7f)) })
            // The first paint shows four hollow dots before any input.
            addView(pad); paint()
        }
        /**
         * Rebuilds all four dots on every change: filled for typed digits, outlined for the rest.
         */
        private fun paint() { dots.removeAllViews(); for (i in 0 until 4) dots.addView(View(context).apply { background = GradientDrawable().apply { shape = GradientDrawable.OVAL; if (i < code.length) setColor(fg) else setStroke(px(1.5f), fg) } }, LayoutParams(px(14f), px(14f)).apply { setMargins(px(9f), 0, px(9f), 0) }) }
        fun clear() { code = ""; paint() }
        fun setSub(s: String?) { sub.text = s ?: "" }
        /**
         * Clears the code and shows msg, then shakes the dots sideways for 360 ms; the pad stays
         * ready for a new try.
         */
        fun fail(msg: String) { code = ""; paint(); sub.text = msg; ObjectAnimator.ofFloat(dots, "translationX", 0f, -pxf(14f), pxf(14f), -pxf(8f), pxf(8f), 0f).setDuration(360).start() }
    }

    /**
     * With open set, a small filled dot is drawn over the lock icon at 66% of its height; build
     * passes faceOn as open.
     */
    class LockGlyph(a: Context, private val open: Boolean, private val color: Int) : View(a) {
        private val p = Paint(Paint.ANTI_ALIAS_FLAG)
        override fun onDraw(c: Canvas) { HypePhoneIcons.draw(c, p, "lock", color, false, 0f, 0f, width.toFloat(), height.toFloat()); if (open) { p.color = color; c.drawCircle(width * .5f, height * .66f, width * .06f, p) } }
    }
    class FaceGlyph(a: Context, private val color: Int) : View(a) {
        private val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND }
        override fun onDraw(c: Canvas) {
            // The stroke scales with width, so a 44 px glyph draws 2 px lines.
            val w = width.toFloat(); val h = height.toFloat(); p.color = color; p.strokeWidth = w / 22f
            // Length of each corner bracket arm, 28% of the width.
            val k = w * .28f
            // Four corner brackets, each drawn as two lines meeting at a point inset 10% from the
            // edges.
            c.drawLine(w * .1f, h * .1f + k, w * .1f, h * .1f, p); c.drawLine(w * .1f, h * .1f, w * .1f + k, h * .1f, p)
            c.drawLine(w * .9f - k, h * .1f, w * .9f, h * .1f, p); c.drawLine(w * .9f, h * .1f, w * .9f, h * .1f + k, p)
            c.drawLine(w * .1f, h * .9f - k, w * .1f, h * .9f, p); c.drawLine(w * .1f, h * .9f, w * .1f + k, h * .9f, p)
            c.drawLine(w * .9f - k, h * .9f, w * .9f, h * .9f, p); c.drawLine(w * .9f, h * .9f, w * .9f, h * .9f - k, p)
            // Two short eye strokes, then a 140-degree arc from 20 degrees that sweeps through the
            // bottom of the oval as a smile.
            c.drawLine(w * .36f, h * .38f, w * .36f, h * .45f, p); c.drawLine(w * .64f, h * .38f, w * .64f, h * .45f, p)
            c.drawArc(w * .33f, h * .45f, w * .67f, h * .68f, 20f, 140f, false, p)
        }
    }

    // ---------------------------------------------------------------- the lock screen
    fun build(a: Activity, scr: FrameLayout) {
        HypePhoneApps.setCurrentApp("")
        // A set code with face unlock off leads to the code pad; with no code, or with face unlock
        // on, the phone unlocks at once.
        val swipe = Swipe(a) { if (pinOn(a) && !faceOn(a)) code(a) else finishUnlock() }
        register(swipe)
        scr.addView(swipe, FrameLayout.LayoutParams(-1, -1))
        swipe.back.setBackgroundColor(Color.BLACK)
        val page = swipe.page
        page.addView(HypePhoneShell.lockWallpaperView(a), FrameLayout.LayoutParams(-1, -1))
        val col = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL; setPadding(px(16f), HypePhone.statusBarHeight(), px(16f), 0) }
        col.addView(LockGlyph(a, faceOn(a), Color.WHITE), LinearLayout.LayoutParams(px(22f), px(22f)))
        // The lock_date and lock_clock tags let buildRefresh find these labels with
        // findViewWithTag.
        col.addView(label(a, "", 17f, Color.WHITE, Typeface.BOLD).apply { tag = "lock_date"; gravity = Gravity.CENTER; setPadding(0, px(8f), 0, 0) })
        col.addView(label(a, "", 84f, Color.WHITE, Typeface.BOLD).apply { tag = "lock_clock"; gravity = Gravity.CENTER })
        val music = FrameLayout(a)
        col.addView(music, LinearLayout.LayoutParams(-1, -2).apply { topMargin = px(10f) })
        val notes = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        // Zero height with weight 1 makes the notification list fill the space between the music
        // widget and the hint, which keeps the hint at the bottom.
        col.addView(android.widget.ScrollView(a).apply { isVerticalScrollBarEnabled = false; addView(notes) }, LinearLayout.LayoutParams(-1, 0, 1f).apply { topMargin = px(14f) })
        val hint = label(a, L(a, "Deslize para cima para abrir", "Desliza hacia arriba para abrir", "Swipe up to open"), 14f, Color.WHITE).apply { gravity = Gravity.CENTER }
        col.addView(hint, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = HypePhone.bottomGestureInset + px(8f) })
        page.addView(col, FrameLayout.LayoutParams(-1, -1))
        bounce(hint)
        // The signature always contains a "|", so it never equals the empty start value and the
        // first refresh always builds the lists.
        val signature = Ref.ObjectRef<String>().apply { element = "" }
        buildRefresh(a, signature, music, notes, swipe)
        // The Ticker shares this signature, so its repeated refreshes skip the rebuild while
        // nothing has changed.
        page.addOnAttachStateChangeListener(TickerAttachListener(Ticker(page, a, signature, music, notes, swipe)))
    }

    /** Refreshes clock, date, music widget and notifications; the lists are rebuilt only when they changed. */
    fun buildRefresh(a: Activity, signature: Ref.ObjectRef<String>, music: FrameLayout, notes: LinearLayout, swipe: Swipe) {
        // One Date serves both clock and date so they never disagree.
        val now = Date()
        (swipe.page.findViewWithTag<TextView>("lock_clock"))?.text = SimpleDateFormat("HH:mm", Locale.ROOT).format(now)
        (swipe.page.findViewWithTag<TextView>("lock_date"))?.text = SimpleDateFormat(L(a, "EEEE, d 'de' MMMM", "EEEE, d 'de' MMMM", "EEEE, MMMM d"), Locale.forLanguageTag(L(a, "pt-BR", "es", "en"))).format(now).replaceFirstChar { it.uppercase() }
        val groups = HypePhoneNotify.grouped()
        // Any exception from the Spotify calls yields an empty title, which hides the music
        // widget.
        val title = runCatching { if (HypePhoneSpotify.controlPlaying()) HypePhoneSpotify.controlTitle() else "" }.getOrDefault("")
        // Example: title "Song" and two groups, sizes 2 and 1 with newest timestamps 100 and 50,
        // give "Song|2:100;1:50".
        val sig = title + "|" + groups.joinToString(";") { g -> g.size.toString() + ":" + g.maxOf { it.ts } }
        // The early return skips only the list rebuild; clock and date were already updated above.
        if (sig == signature.element) return
        signature.element = sig
        music.removeAllViews()
        if (title.isNotEmpty()) music.addView(LinearLayout(a).apply {
            gravity = Gravity.CENTER_VERTICAL; background = round(0x66000000, pxf(20f)); setPadding(px(14f), px(12f), px(14f), px(12f))
            addView(label(a, "♪  $title", 14f, Color.WHITE, Typeface.BOLD).apply { maxLines = 1 }, LinearLayout.LayoutParams(0, -2, 1f))
            addView(HypePhoneIcons.Icon(a, "sp_pause", Color.WHITE).apply { contentDescription = "Pausar"; setOnClickListener { HypePhoneSpotify.controlToggle(a) } }, LinearLayout.LayoutParams(px(24f), px(24f)))
        })
        notes.removeAllViews()
        for (g in groups) {
            // Each group shows its newest notification along with the group size.
            val n = g.maxByOrNull { it.ts } ?: continue
            notes.addView(HypePhoneNotify.card(a, n, g.size), LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = px(8f) })
        }
    }

    /** The code pad after the swipe; the right code unlocks, a wrong one is refused. */
    private fun code(a: Activity) {
        // With no screen view, the swipe's unlock action does nothing.
        val scr = HypePhone.screenView() ?: return
        scr.removeAllViews()
        val root = FrameLayout(a)
        root.addView(HypePhoneShell.blurredWallpaperView(a), FrameLayout.LayoutParams(-1, -1))
        // A semi-transparent black layer dims the blurred wallpaper behind the code pad.
        root.addView(View(a).apply { setBackgroundColor(0x88000000.toInt()) }, FrameLayout.LayoutParams(-1, -1))
        // onDone starts as null because the handler needs entry itself; it is assigned two lines
        // below.
        val entry = PinEntry(a, dark = false, onDone = null)
        entry.setSub(L(a, "Digite o código", "Introduce el código", "Enter passcode"))
        // A correct code unlocks; a wrong one clears the pad and shows the error, leaving it open
        // for another try.
        entry.onDone = { c -> if (pinOk(a, c)) finishUnlock() else entry.fail(L(a, "Código incorreto", "Código incorrecto", "Wrong passcode")) }
        root.addView(entry, FrameLayout.LayoutParams(-1, -2, Gravity.CENTER))
        // Cancel calls HypePhone.relock; it sits at the bottom end, above the gesture inset.
        root.addView(label(a, L(a, "Cancelar", "Cancelar", "Cancel"), 16f, Color.WHITE).apply { setPadding(px(20f), px(10f), px(20f), px(10f)); setOnClickListener { HypePhone.relock() } }, FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM or Gravity.END).apply { bottomMargin = HypePhone.bottomGestureInset + px(10f) })
        scr.addView(root, FrameLayout.LayoutParams(-1, -1))
    }
}
