/*
 * The phone's notifications: a list kept per session (shown on the lock screen and in the
 * notification centre), a banner at the top of the phone screen when it is open, and a sound or
 * vibration following the ring profile.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object HypePhoneNotify {
    /**
     * A notice as the phone lists it. `seen` starts false and turns true when the card is opened
     * or drawn by the notification centre. `unread()` counts the notes still false.
     */
    class Note(val app: String, val icon: String, val title: String, val body: String, val ts: Long, val onTap: () -> Unit) { var seen = false }
    /**
     * Newest first, because add() inserts at index 0. The list is process-wide and shared by every
     * caller of this object.
     */
    private val notes = ArrayList<Note>()
    private val ui = Handler(Looper.getMainLooper())

    /**
     * Counts only notes still in the list. Opened notes are removed by open(), so they never
     * count.
     */
    fun unread(): Int = notes.count { !it.seen }
    /** Notes grouped by app, newest group first. */
    fun grouped(): List<List<Note>> = notes.groupBy { it.app }.values.sortedWith(NoteListComparator())

    private fun add(app: String, icon: String, title: String, body: String, onTap: () -> Unit): Note {
        val n = Note(app, icon, title, body, System.currentTimeMillis(), onTap)
        // Caps the list at 60 by dropping from the tail. The 61st add evicts the oldest note, so
        // nothing older than the last 60 survives.
        notes.add(0, n); while (notes.size > 60) notes.removeAt(notes.size - 1)
        return n
    }
    /** Server-driven notice: listed, bannered and sounded. */
    fun post(app: String, icon: String, title: String, body: String, onTap: () -> Unit) { val n = add(app, icon, title, body, onTap); banner(n); HypePhoneSettings.notifySound() }
    /** A notice raised by the phone itself (reminders, voicemail offers). */
    fun postLocal(app: String, icon: String, title: String, body: String, onTap: () -> Unit) = post(app, icon, title, body, onTap)
    /** Listed only: no banner, no sound (the clock rings itself). */
    fun addQuiet(app: String, icon: String, title: String, body: String, onTap: () -> Unit) { add(app, icon, title, body, onTap) }
    /**
     * The note for the call that is currently ringing, kept so that callNote can take it out of
     * the list again.
     */
    private var ringing: Note? = null
    /** The ringing call is listed while it rings; when it ends unanswered the dialer's missed-call note replaces it. */
    fun callNote(name: String, missed: Boolean) {
        // Each call first drops the previous ringing note, so at most one is listed. With missed =
        // true nothing is re-added, and the dialer's own note takes its place.
        ringing?.let { notes.remove(it) }; ringing = null
        if (!missed) ringing = add("Telefone", "ic_PhoneIcon.png", "Chamada recebida", name) { HypePhone.showCall() }
    }
    fun clear() { notes.clear() }

    /**
     * The seen flag is set and the note is removed before onTap runs. runCatching swallows any
     * exception from the tap action, so the note stays gone either way.
     */
    private fun open(n: Note) { n.seen = true; notes.remove(n); runCatching { n.onTap() } }

    /**
     * A count above 1 appends "+N" to the time. For example, count 3 at 14:05 shows "14:05  +2".
     * Both callers here pass 1.
     */
    fun card(a: Activity, n: Note, count: Int): LinearLayout = LinearLayout(a).apply {
        orientation = LinearLayout.VERTICAL; background = HypePhone.rbg(0xD9F2F2F7.toInt(), HypePhone.dpx(18f)); setPadding(HypePhone.dpx(12f), HypePhone.dpx(10f), HypePhone.dpx(12f), HypePhone.dpx(10f))
        contentDescription = n.app + ": " + n.title
        addView(LinearLayout(a).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(ImageView(a).apply { setImageDrawable(HypePhone.appIcon(a, n.app)) }, LinearLayout.LayoutParams(HypePhone.dpx(18f), HypePhone.dpx(18f)))
            addView(HypePhoneLock.label(a, n.app.uppercase(), 11f, 0xFF6D6D72.toInt()).apply { setPadding(HypePhone.dpx(6f), 0, 0, 0) }, LinearLayout.LayoutParams(0, -2, 1f))
            // HH:mm with Locale.ROOT, so the digits and format do not change with the device
            // language.
            addView(HypePhoneLock.label(a, SimpleDateFormat("HH:mm", Locale.ROOT).format(Date(n.ts)) + if (count > 1) "  +${count - 1}" else "", 11f, 0xFF6D6D72.toInt()))
        })
        addView(HypePhoneLock.label(a, n.title, 14f, Color.BLACK, Typeface.BOLD).apply { setPadding(0, HypePhone.dpx(5f), 0, 0); maxLines = 1 })
        if (n.body.isNotEmpty()) addView(HypePhoneLock.label(a, n.body, 13f, 0xFF1C1C1E.toInt()).apply { setPadding(0, HypePhone.dpx(2f), 0, 0); maxLines = 2 })
        // On the lock screen the unlock is finished first, so the tap action runs on an unlocked
        // phone.
        setOnClickListener { if (HypePhone.isLockScreen()) HypePhoneLock.finishUnlock(); open(n) }
    }

    /**
     * Returns without showing anything if banners are off (ring profile ""), there is no screen
     * host, the phone is hidden or on the lock screen, or no activity is available.
     */
    private fun banner(n: Note) {
        if (!HypePhoneSettings.banners()) return
        val host = HypePhone.screenHost() ?: return
        if (!HypePhone.isShowing() || HypePhone.isLockScreen()) return
        val a = HypePhone.activity() ?: return
        val v = card(a, n, 1)
        // Replaces the card's click listener, so tapping the banner also removes it from the host
        // before opening the note.
        v.setOnClickListener { (v.parent as? ViewGroup)?.removeView(v); open(n) }
        host.addView(v, FrameLayout.LayoutParams(-1, -2, Gravity.TOP).apply { setMargins(HypePhone.dpx(10f), HypePhone.dpx(46f), HypePhone.dpx(10f), 0) })
        // Starts 120 dp above its slot and slides down over 220 ms.
        v.translationY = -HypePhone.dpx(120f).toFloat(); v.animate().translationY(0f).setDuration(220).start()
        // After 4 s it slides 140 dp up and removes itself. If a tap already removed it, parent is
        // null and the removal is skipped.
        ui.postDelayed({ v.animate().translationY(-HypePhone.dpx(140f).toFloat()).setDuration(200).withEndAction { (v.parent as? ViewGroup)?.removeView(v) }.start() }, 4000)
    }

    /** Notification centre page. */
    fun build(a: Activity, scr: FrameLayout) {
        // Marks Spotify-style app tracking as the notification centre so other code can tell this
        // page is showing.
        HypePhoneApps.setCurrentApp("notifications")
        scr.addView(HypePhoneShell.blurredWallpaperView(a), FrameLayout.LayoutParams(-1, -1))
        val col = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(HypePhone.dpx(12f), HypePhone.statusBarHeight(), HypePhone.dpx(12f), HypePhone.bottomGestureInset) }
        col.addView(HypePhoneLock.label(a, "Notificações", 28f, Color.WHITE, Typeface.BOLD).apply { setPadding(0, 0, 0, HypePhone.dpx(12f)) })
        if (notes.isEmpty()) col.addView(HypePhoneLock.label(a, "Nenhuma notificação", 15f, 0xCCFFFFFF.toInt()))
        else col.addView(HypePhoneLock.label(a, "Limpar tudo", 14f, 0xFF0A84FF.toInt()).apply { setPadding(0, 0, 0, HypePhone.dpx(10f)); setOnClickListener { clear(); HypePhone.reopenApp() } })
        // Iterates a copy because tapping a card calls open(), which removes that note from
        // `notes`. Drawing the centre marks every listed note as seen.
        for (n in notes.toList()) { n.seen = true; col.addView(card(a, n, 1), LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = HypePhone.dpx(8f) }) }
        scr.addView(ScrollView(a).apply { addView(col) }, FrameLayout.LayoutParams(-1, -1))
    }

}
