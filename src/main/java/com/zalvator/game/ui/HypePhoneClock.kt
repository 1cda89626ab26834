package com.zalvator.game.ui

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import com.zalvator.launcher.util.HypeLanguage
import org.json.JSONArray
import org.json.JSONObject
import java.util.Calendar
import java.util.Locale

/**
 * Clock app of the phone: alarms, stopwatch and timer.
 * Due alarms and the timer are checked once per second and ring with a sound,
 * vibration and a banner on top of the game screen.
 */
object HypePhoneClock {
    private const val ACCENT = 0xFFFF9500.toInt()
    private const val BG = 0xFFF2F2F7.toInt()
    private const val DIM = 0xFF8E8E93.toInt()
    private const val TEXT = 0xFF111114.toInt()
    /**
     * Minutes added to the current time by snooze(): 9 × 60 000 = 540 000 ms, so an alarm snoozed
     * at 07:00 rings again at about 07:09.
     */
    private const val SNOOZE_MIN = 9
    /**
     * ring() posts autoStop this long after each ring starts, so a ring nobody answers ends by
     * itself after 60 s.
     */
    private const val RING_MS = 60_000L

    /**
     * One stored alarm. days is a 7-bit weekday mask where 0 means a one-time alarm. snoozeAt is
     * the epoch-ms moment a snoozed ring is due, or 0 if none. id is matched after every reload,
     * because alarms() always builds fresh objects.
     */
    data class Alarm(
        val id: Long, var hour: Int, var minute: Int, var label: String,
        var days: Int, var on: Boolean, var snoozeAt: Long = 0
    ) {
        /**
         * The short keys written here must match the ones alarms() reads back.
         */
        fun json(): JSONObject = JSONObject().put("id", id).put("h", hour).put("m", minute)
            .put("l", label).put("d", days).put("on", on).put("s", snoozeAt)
    }

    /**
     * tick and autoStop are posted on this main-looper Handler, so the check, the sound and the
     * banner all run on the main thread.
     */
    private val ui = Handler(Looper.getMainLooper())
    /**
     * The current looping ringtone, or null. ring() calls stopSound() before creating one, so at
     * most one player exists.
     */
    private var player: MediaPlayer? = null
    /**
     * Root view of the banner on screen, or null. showBanner() removes the previous one and
     * dismiss() clears it.
     */
    private var ringing: FrameLayout? = null
    /**
     * Activity the tick loop checks and rings on. When it is null, tick returns without posting
     * itself again, and the loop stays stopped until start() or hostResume() posts it.
     */
    private var act: Activity? = null
    /**
     * Set only by hostPause() and cleared by hostResume(). check() still consumes due alarms and
     * timers while it is set, so they are used up without ringing.
     */
    private var paused = false
    /**
     * Key of the last minute whose scheduled alarms were evaluated. The tick sees each minute
     * about 60 times, and this key makes the scheduled alarms fire only once in that minute.
     */
    private var lastMinuteKey = ""
    /**
     * Selected tab key. It lives in the object, so build() reopens on the last tab used.
     */
    private var tab = "alarms"

    /**
     * The file name contains the account id, so each account keeps its own alarms, stopwatch and
     * timer.
     */
    private fun prefs(c: Context): SharedPreferences =
        c.getSharedPreferences("hype_phone_" + HypePhone.accountId, Context.MODE_PRIVATE)
    /**
     * Passes the Portuguese, Spanish and English variants, in that order, to HypePhoneLock.L.
     */
    private fun pickLang(a: Activity, pt: String, es: String, en: String) =
        HypePhoneLock.L(a, pt, es, en)
    private fun dpToPx(v: Float) = HypePhone.dpx(v)

    /**
     * Reads the alarms from preferences on every call; nothing is cached. The objects it returns
     * are new, so changes to them persist only through save().
     */
    fun alarms(c: Context): MutableList<Alarm> {
        // Missing or unparsable JSON gives an empty list instead of an exception.
        val a = try { JSONArray(prefs(c).getString("clock_alarms", "[]")) } catch (_: Throwable) { JSONArray() }
        val out = mutableListOf<Alarm>()
        for (i in 0 until a.length()) {
            val o = a.optJSONObject(i) ?: continue
            // Stored values are sanitised: hour and minute are clamped, days is masked to 7 bits
            // and on defaults to true. For example, h=25 loads as 23 and d=255 loads as 127.
            out.add(Alarm(o.optLong("id"), o.optInt("h").coerceIn(0, 23), o.optInt("m").coerceIn(0, 59), o.optString("l"), o.optInt("d") and 127, o.optBoolean("on", true), o.optLong("s")))
        }
        // Sorted by time of day, so both the list screen and the order of rings within one minute
        // follow the clock.
        return out.sortedWith(compareBy({ it.hour }, { it.minute })).toMutableList()
    }

    /**
     * Rewrites the whole array from the list as given. Entries after the 30th in list order are
     * dropped.
     */
    private fun save(c: Context, list: List<Alarm>) {
        val a = JSONArray(); list.take(30).forEach { a.put(it.json()) }
        prefs(c).edit().putString("clock_alarms", a.toString()).apply()
    }

    /** Week days: bit 0 = Sunday … bit 6 = Saturday. */
    private fun dayNames(a: Activity): List<String> = when (HypeLanguage.get(a)) {
        "en" -> listOf("Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat")
        "es" -> listOf("Dom", "Lun", "Mar", "Mié", "Jue", "Vie", "Sáb")
        else -> listOf("Dom", "Seg", "Ter", "Qua", "Qui", "Sex", "Sáb")
    }

    /**
     * Named masks come first. With bit 0 = Sunday, 62 sets bits 1–5 (Monday–Friday), 65 sets bits
     * 0 and 6 (Sunday and Saturday), and 127 sets all seven bits.
     */
    private fun repeatText(a: Activity, d: Int): String = when (d) {
        0 -> pickLang(a, "Uma vez", "Una vez", "Once")
        62 -> pickLang(a, "Dias úteis", "Días laborables", "Weekdays")
        65 -> pickLang(a, "Fim de semana", "Fin de semana", "Weekends")
        127 -> pickLang(a, "Todos os dias", "Todos los días", "Every day")
        else -> dayNames(a).filterIndexed { i, _ -> (d shr i) and 1 == 1 }.joinToString(", ")
    }

    /**
     * Locale.ROOT keeps the digits ASCII whatever the device locale is, e.g. 7 → "07".
     */
    internal fun two(n: Int): String = String.format(Locale.ROOT, "%02d", n)

    /** Starts the per-second check of alarms and the timer. */
    fun start(a: Activity) {
        act = a
        // The removal before the post keeps repeated start() calls from running two loops in
        // parallel.
        ui.removeCallbacks(tick)
        ui.post(tick)
    }
    /**
     * While the host is paused the check keeps running, but due alarms and
     * timers do not ring; any ringing sound is stopped.
     */
    fun hostPause() { paused = true; stopSound() }
    /**
     * Restarts the loop the same way as start(), so a resume never doubles the tick.
     */
    fun hostResume(a: Activity) { act = a; paused = false; ui.removeCallbacks(tick); ui.post(tick) }

    private val tick = object : Runnable {
        override fun run() {
            val a = act ?: return
            // An exception in the check must not stop the loop, or no alarm
            // would ring anymore.
            try { check(a) } catch (_: Throwable) {}
            // The next run is posted after the guarded check, so the one-second loop continues
            // even when check() throws.
            ui.postDelayed(this, 1000)
        }
    }

    private fun check(a: Activity) {
        // With no account there are no account preferences to read, so nothing is checked or rung.
        if (HypePhone.accountId <= 0) return
        val cal = Calendar.getInstance()
        // The key differs for every account and every calendar minute. A new minute, or switching
        // accounts within the same minute, therefore gives a fresh evaluation.
        val minKey = HypePhone.accountId.toString() + "|" + cal.get(Calendar.YEAR) + "-" +
                cal.get(Calendar.DAY_OF_YEAR) + "-" + cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE)
        val nowMs = System.currentTimeMillis()
        val sp = prefs(a)

        // PERSISTENT TIMER: if the stored deadline has passed, ring and clear.
        val tEnd = sp.getLong("clock_timer_end", 0)
        // 0 means no timer is running. Only a deadline that has already passed matches.
        if (tEnd in 1..nowMs) {
            // Both keys are cleared before ringing, so the next tick cannot ring the same timer
            // again. This also happens while paused, so a timer that expires during a pause is
            // cleared without sound.
            sp.edit().putLong("clock_timer_end", 0).putLong("clock_timer_left", 0).apply()
            if (!paused) ring(a, pickLang(a, "Timer", "Temporizador", "Timer"), pickLang(a, "O tempo acabou", "Se acabó el tiempo", "Time's up"), null)
        }

        // Reloaded every second, so edits made on the clock screens take effect at the next tick.
        val list = alarms(a)
        var dirty = false

        // Snoozed alarms come back when their snoozeAt passes.
        for (al in list) {
            // A snoozed ring comes back whether or not the alarm is on. A one-time alarm that
            // switched itself off when it first rang still returns after its snooze.
            if (al.snoozeAt in 1..nowMs) {
                al.snoozeAt = 0; dirty = true
                if (!paused) ring(a, two(al.hour) + ":" + two(al.minute),
                    al.label.ifBlank { pickLang(a, "Alarme", "Alarma", "Alarm") }, al)
            }
        }
        // The scheduled-time scan below runs once per minute key. Snoozes above are checked every
        // second because snoozeAt has millisecond precision.
        if (minKey != lastMinuteKey) {
            lastMinuteKey = minKey
            // Calendar.DAY_OF_WEEK is 1 for Sunday, so dow runs 0 (Sunday) to 6 (Saturday),
            // matching the bits of days.
            val dow = cal.get(Calendar.DAY_OF_WEEK) - 1
            for (al in list) {
                if (!al.on || al.hour != cal.get(Calendar.HOUR_OF_DAY) || al.minute != cal.get(Calendar.MINUTE)) continue
                // A repeating alarm rings only on days in its mask. For example, days=62 on a
                // Sunday (dow 0) has bit 0 clear, so it is skipped.
                if (al.days != 0 && (al.days shr dow) and 1 != 1) continue
                // A one-time alarm is switched off as it fires, even when paused, so it never
                // fires again on a later day.
                if (al.days == 0) { al.on = false; dirty = true } // one time: deactivate
                if (!paused) ring(a, two(al.hour) + ":" + two(al.minute),
                    al.label.ifBlank { pickLang(a, "Alarme", "Alarma", "Alarm") }, al)
            }
        }
        // All changes from this tick, cleared snoozes and deactivated one-time alarms, are written
        // in a single save.
        if (dirty) save(a, list)
    }

    /**
     * Shows the notification, sound, vibration and banner for an alarm, snoozed alarm or timer.
     * alarm is null for the timer, which makes Snooze only dismiss.
     */
    private fun ring(a: Activity, title: String, label: String, alarm: Alarm?) {
        // The banner is added to this activity, so nothing is shown on one that is closing or
        // gone.
        if (a.isFinishing || a.isDestroyed) return
        // The ring goes ahead unless hasPhone is false.
        if (HypeInventory.hasPhone == false) return
        // Adds a notification entry whose action opens the Relógio app.
        HypePhoneNotify.addQuiet(
            "Relógio", "", title,
            label
        ) { HypePhone.launchApp("Relógio") }
        // Stops any ring already in progress, so a second due alarm replaces the first player
        // instead of adding a second one.
        stopSound()
        // With the "vibrate" profile no player is created, but the vibration and the banner below
        // still happen.
        if (HypePhoneSettings.profile() != "vibrate") {
            // Looping ringtone from the assets on the alarm stream, at the
            // ringtone volume chosen in HypePhoneRing (at least 15%).
            player = try {
                MediaPlayer().apply {
                    setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                    // The asset name is built from the chosen tone. use closes the asset
                    // descriptor once the player has been given its range.
                    a.assets.openFd("hypephone/ringtones/tone_" + HypePhoneRing.tone(a) + ".wav").use { d ->
                        setDataSource(d.fileDescriptor, d.startOffset, d.length)
                    }
                    isLooping = true
                    // Ringtone volume is read as 0–100 and clamped: 5 → 0.05 → 0.15, and 80 → 0.8.
                    val v = (HypePhoneRing.volume(a) / 100f).coerceIn(0.15f, 1f)
                    setVolume(v, v); prepare(); start()
                }
            } catch (_: Throwable) { null }
        }
        // The pattern array and repeat argument go to HypePhoneSettings.vibrate. stopSound() stops
        // the vibration again.
        HypePhoneSettings.vibrate(longArrayOf(0, 600, 500), 0)
        showBanner(a, title, label, alarm)
        // Resetting autoStop gives each new ring its own full RING_MS, measured from this moment.
        ui.removeCallbacks(autoStop)
        ui.postDelayed(autoStop, RING_MS)
    }

    /**
     * Runs dismiss() when RING_MS passes with no Snooze or Stop.
     */
    private val autoStop = Runnable { dismiss() }

    /**
     * Each step is guarded separately, so release() and stopVibrate() still run when stop() throws
     * because the player is in an invalid state.
     */
    private fun stopSound() {
        try { player?.stop() } catch (_: Throwable) {}
        try { player?.release() } catch (_: Throwable) {}
        player = null
        HypePhoneSettings.stopVibrate()
    }

    /**
     * Ends everything a ring started: sound, vibration, the pending auto-stop and the banner.
     */
    private fun dismiss() {
        stopSound()
        ui.removeCallbacks(autoStop)
        (ringing?.parent as? ViewGroup)?.removeView(ringing)
        ringing = null
    }

    /**
     * Reloads the list and matches by id, because the Alarm passed in is an object from an earlier
     * load. check() rings it again once snoozeAt has passed.
     */
    private fun snooze(a: Activity, alarm: Alarm?) {
        if (alarm != null) {
            val list = alarms(a)
            list.firstOrNull { it.id == alarm.id }?.let { it.snoozeAt = System.currentTimeMillis() + SNOOZE_MIN * 60_000L }
            save(a, list)
        }
        dismiss()
    }

    /**
     * The ringing banner is added on top of the activity content, with its own
     * Snooze and Stop buttons; sizes are in px proportional to the screen height.
     */
    private fun showBanner(a: Activity, title: String, label: String, alarm: Alarm?) {
        // Only one banner is shown; a newer ring replaces the old one.
        ringing?.let { (it.parent as? ViewGroup)?.removeView(it) }
        val dm = a.resources.displayMetrics
        // Sizes scale with the screen height instead of density: on a screen 1080 px tall, px(14f)
        // = 14 × 1080 / 400 = 37.8, truncated to 37.
        fun px(dp: Float) = (dp * dm.heightPixels / 400f).toInt()

        val ctx = a
        // The root spans the whole content area, while the bar below is the clickable part.
        val root = FrameLayout(ctx).apply { isClickable = false }
        val bar = LinearLayout(ctx).apply {
            gravity = Gravity.CENTER_VERTICAL
            background = HypePhone.rbg(0xF21C1C1E.toInt(), px(14f).toFloat())
            isClickable = true
            setPadding(px(14f), px(9f), px(10f), px(9f))
        }
        bar.addView(HypePhoneIcons.Icon(ctx, "clock", 0xFFFF9500.toInt()), LinearLayout.LayoutParams(px(22f), px(22f)))
        bar.addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(px(10f), 0, px(12f), 0)
            addView(TextView(ctx).apply {
                text = title; setTextColor(Color.WHITE); setTextSize(TypedValue.COMPLEX_UNIT_PX, px(17f).toFloat()); typeface = Typeface.DEFAULT_BOLD
            })
            addView(TextView(ctx).apply {
                text = label; setTextColor(0xFFC7C7CC.toInt()); setTextSize(TypedValue.COMPLEX_UNIT_PX, px(11f).toFloat()); maxLines = 1
            })
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        // The label's "9 min" matches SNOOZE_MIN, which snooze() uses.
        bar.addView(pillBtn(a, ::px, pickLang(a, "Adiar 9 min", "Posponer 9 min", "Snooze 9 min"), 0xFF3A3A3C.toInt()) { snooze(a, alarm) }, LinearLayout.LayoutParams(-2, -2).apply { rightMargin = px(6f) })
        bar.addView(pillBtn(a, ::px, pickLang(a, "Parar", "Detener", "Stop"), 0xFFFF9500.toInt()) { dismiss() })
        // 46% of the screen width, at the top, sliding down from above.
        root.addView(bar, FrameLayout.LayoutParams((dm.widthPixels * 0.46f).toInt(), -2, Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply { topMargin = px(10f) })
        // addContentView places the banner over the existing activity content rather than
        // replacing it.
        a.addContentView(root, ViewGroup.LayoutParams(-1, -1))
        // The bar starts px(80f) above its place and animates to 0 in 260 ms.
        bar.translationY = (-px(80f)).toFloat()
        bar.animate().translationY(0f).setDuration(260).start()
        // Stored so that dismiss() and the next showBanner() can remove this root.
        ringing = root
    }

    /**
     * Receives showBanner's px function, so the buttons scale with screen height like the rest of
     * the banner.
     */
    private fun pillBtn(a: Activity, px: (Float) -> Int, text: String, color: Int, onClick: () -> Unit) =
        TextView(a).apply {
            this.text = text; setTextColor(Color.WHITE); typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER
            setTextSize(TypedValue.COMPLEX_UNIT_PX, px(11f).toFloat()); background = HypePhone.rbg(color, 999f)
            setPadding(px(12f), px(7f), px(12f), px(7f))
            setOnClickListener { onClick() }
        }

    // ---------- UI ----------

    fun build(a: Activity, col: LinearLayout) {
        // Takes focus in the column, which moves it away from any text field.
        col.isFocusableInTouchMode = true; col.requestFocus()
        fun dp(v: Float) = HypePhone.dpx(v)
        val tabs = LinearLayout(a).apply { background = HypePhone.rbg(0xFFE3E3E8.toInt(), dp(9f).toFloat()); setPadding(dp(2f), dp(2f), dp(2f), dp(2f)) }
        col.addView(tabs, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(10f) })
        val body = FrameLayout(a)
        col.addView(body, LinearLayout.LayoutParams(-1, 0, 1f))

        // Rebuilds the tab strip and the body from the current tab. Tab clicks set tab and call
        // render again, and the alarm screens receive render so Save, Cancel and Delete return to
        // a fresh list.
        fun render(): Unit {
            tabs.removeAllViews(); body.removeAllViews()
            listOf("alarms" to pickLang(a, "Alarmes", "Alarmas", "Alarms"), "stopwatch" to pickLang(a, "Cronômetro", "Cronómetro", "Stopwatch"), "timer" to pickLang(a, "Timer", "Temporizador", "Timer")).forEach { (key, lbl) ->
                tabs.addView(TextView(a).apply {
                    text = lbl; textSize = 12.5f; gravity = Gravity.CENTER; setTextColor(TEXT); if (tab == key) typeface = Typeface.DEFAULT_BOLD
                    background = if (tab == key) HypePhone.rbg(Color.WHITE, dp(7f).toFloat()) else null
                    setPadding(0, dp(7f), 0, dp(7f))
                    setOnClickListener { tab = key; render() }
                }, LinearLayout.LayoutParams(0, -2, 1f))
            }
            when (tab) {
                "stopwatch" -> stopwatch(a, body)
                "timer" -> timer(a, body)
                else -> alarmList(a, body, ::render)
            }
            // Runs after every rebuild, because each render creates new text views.
            HypePhone.fitText(col)
        }
        render()
    }

    private fun txt(a: Activity, s: String, sp: Float, color: Int = TEXT, bold: Boolean = false) =
        TextView(a).apply { text = s; textSize = sp; setTextColor(color); if (bold) typeface = Typeface.DEFAULT_BOLD }

    private fun pill(a: Activity, s: String, bg: Int, fg: Int, onClick: () -> Unit) =
        txt(a, s, 14f, fg, true).apply {
            gravity = Gravity.CENTER; background = HypePhone.rbg(bg, 999f)
            setPadding(dpToPx(14f), dpToPx(10f), dpToPx(14f), dpToPx(10f))
            setOnClickListener { onClick() }
        }

    // ----- Alarms -----

    private fun alarmList(a: Activity, body: FrameLayout, render: () -> Unit) {
        val ctx = a
        val root = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        body.addView(root, FrameLayout.LayoutParams(-1, -1))
        root.addView(LinearLayout(ctx).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(txt(a, pickLang(a, "Hora do aparelho (a mesma da barra de status)", "Hora del dispositivo (la de la barra de estado)", "Device time (same as the status bar)"), 10.5f, DIM), LinearLayout.LayoutParams(0, -2, 1f))
            // Opens the editor with null, which creates a new alarm.
            addView(txt(a, "+", 26f, ACCENT, false).apply { setPadding(dpToPx(12f), 0, dpToPx(4f), 0); contentDescription = pickLang(a, "Novo alarme", "Nueva alarma", "New alarm"); setOnClickListener { editor(a, body, null, render) } })
        })
        // Loaded fresh, so the list reflects whatever check() has saved, such as one-time alarms
        // switched off.
        val list = alarms(ctx)
        val scroll = android.widget.ScrollView(ctx); val listCol = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        scroll.addView(listCol); root.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
        if (list.isEmpty()) listCol.addView(txt(a, pickLang(a, "Nenhum alarme. Toque em + para criar.", "Ninguna alarma. Toca + para crear.", "No alarms. Tap + to add one."), 14f, DIM).apply { gravity = Gravity.CENTER; setPadding(0, dpToPx(40f), 0, 0) })
        for (al in list) {
            listCol.addView(LinearLayout(ctx).apply {
                gravity = Gravity.CENTER_VERTICAL; setPadding(dpToPx(14f), dpToPx(10f), dpToPx(10f), dpToPx(10f))
                background = HypePhone.rbg(Color.WHITE, dpToPx(12f).toFloat())
                val left = LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL
                    // Alarms that are off are drawn in the DIM colour.
                    addView(txt(a, two(al.hour) + ":" + two(al.minute), 34f, if (al.on) TEXT else DIM).apply { typeface = Typeface.create("sans-serif-light", Typeface.NORMAL) })
                    // Shows that a snooze is pending for this alarm.
                    val snz = if (al.snoozeAt > 0) " · " + pickLang(a, "adiado", "pospuesta", "snoozed") else ""
                    addView(txt(a, (al.label.ifBlank { pickLang(a, "Alarme", "Alarma", "Alarm") }) + ", " + repeatText(a, al.days) + snz, 11.5f, DIM).apply { maxLines = 1; ellipsize = android.text.TextUtils.TruncateAt.END })
                }
                addView(left, LinearLayout.LayoutParams(0, -2, 1f))
                addView(Switch(ctx).apply {
                    isChecked = al.on; thumbTintList = android.content.res.ColorStateList.valueOf(if (al.on) ACCENT else Color.WHITE)
                    // Reloads and matches by id instead of changing al, which may be out of date.
                    // Both turning the alarm on and turning it off clear a pending snooze, so a
                    // switched-off alarm does not come back from a snooze.
                    setOnCheckedChangeListener { _, on -> val ls = alarms(ctx); ls.firstOrNull { it.id == al.id }?.let { it.on = on; it.snoozeAt = 0 }; save(ctx, ls); render() }
                })
                // Tapping the row opens the editor on this alarm.
                setOnClickListener { editor(a, body, al, render) }
                // Thin gap between blocks so they don't appear glued together.
            }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dpToPx(8f) })
        }
    }

    private fun editor(a: Activity, body: FrameLayout, edit: Alarm?, render: () -> Unit) {
        // The editor replaces the body content. Cancel only calls render(), which rebuilds the
        // list and drops every edit.
        body.removeAllViews()
        val ctx = a
        val cal = Calendar.getInstance()
        // The copy keeps spinner and day changes away from the list object until Save. A new alarm
        // gets the current time in ms as its id, and starts as a one-time alarm set to the current
        // hour and minute.
        val al = edit?.copy() ?: Alarm(System.currentTimeMillis(), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), "", 0, true)
        val col = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; isFocusableInTouchMode = true }
        body.addView(android.widget.ScrollView(ctx).apply { addView(col) }, FrameLayout.LayoutParams(-1, -1))

        // Declared lateinit because it is created inside the header, but its listener needs
        // labelEt, which is built further down.
        lateinit var saveBtn: TextView
        col.addView(LinearLayout(ctx).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(txt(a, pickLang(a, "Cancelar", "Cancelar", "Cancel"), 14f, ACCENT).apply { setPadding(0, dpToPx(6f), dpToPx(10f), dpToPx(6f)); setOnClickListener { render() } })
            addView(txt(a, pickLang(a, if (edit == null) "Novo alarme" else "Editar alarme", if (edit == null) "Nueva alarma" else "Editar alarma",
                if (edit == null) "New alarm" else "Edit alarm"), 14f, TEXT, true).apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(0, -2, 1f))
            saveBtn = txt(a, pickLang(a, "Salvar", "Guardar", "Save"), 14f, ACCENT, true).apply { setPadding(dpToPx(10f), dpToPx(6f), 0, dpToPx(6f)) }
            addView(saveBtn)
        })

        // TIME: spinners — arrows above and below change one unit.
        col.addView(LinearLayout(ctx).apply {
            gravity = Gravity.CENTER; setPadding(0, dpToPx(14f), 0, dpToPx(10f))
            // The modulus makes hours wrap at 24 and minutes at 60.
            addView(editorSpinner(a, { al.hour }, { al.hour = it }, 24))
            addView(txt(a, ":", 46f, TEXT).apply { setPadding(dpToPx(8f), 0, dpToPx(8f), 0) })
            addView(editorSpinner(a, { al.minute }, { al.minute = it }, 60))
        })

        col.addView(txt(a, pickLang(a, "REPETIR", "REPETIR", "REPEAT"), 10f, DIM, true).apply { setPadding(dpToPx(4f), dpToPx(8f), 0, dpToPx(6f)) })
        val daysRow = LinearLayout(ctx); col.addView(daysRow)
        val days = dayNames(a)
        fun drawDays() {
            daysRow.removeAllViews()
            for (i in 0 until 7) {
                // Reads bit i of the mask, using the same bit layout as dayNames().
                val on = (al.days shr i) and 1 == 1
                daysRow.addView(txt(a, days[i].take(3), 11f, if (on) Color.WHITE else TEXT, on).apply {
                    gravity = Gravity.CENTER; background = HypePhone.rbg(if (on) ACCENT else Color.WHITE, 999f)
                    setPadding(0, dpToPx(9f), 0, dpToPx(9f))
                    // xor toggles only day i. For example, days=0 with Monday (i=1) tapped becomes
                    // 2, and tapping Monday again gives 0.
                    setOnClickListener { al.days = al.days xor (1 shl i); drawDays(); HypePhone.fitText(daysRow) }
                }, LinearLayout.LayoutParams(0, -2, 1f).apply { setMargins(dpToPx(2f), 0, dpToPx(2f), 0) })
            }
        }
        drawDays()

        col.addView(txt(a, pickLang(a, "RÓTULO", "ETIQUETA", "LABEL"), 10f, DIM, true).apply { setPadding(dpToPx(4f), dpToPx(16f), 0, dpToPx(6f)) })
        val labelEt = HypeEditText(ctx).apply {
            setText(al.label); hint = pickLang(a, "Alarme", "Alarma", "Alarm"); isSingleLine = true; setTextColor(TEXT); textSize = 15f
            background = HypePhone.rbg(Color.WHITE, dpToPx(10f).toFloat()); setPadding(dpToPx(12f), dpToPx(10f), dpToPx(12f), dpToPx(10f))
            // The 40-character limit matches take(40) on save.
            filters = arrayOf(android.text.InputFilter.LengthFilter(40))
        }
        col.addView(labelEt, LinearLayout.LayoutParams(-1, -2))

        // The Delete button appears only for an existing alarm. It removes every stored entry with
        // that id.
        if (edit != null) {
            col.addView(pill(a, pickLang(a, "Apagar alarme", "Eliminar alarma", "Delete alarm"), Color.WHITE, 0xFFFF3B30.toInt()) {
                save(ctx, alarms(ctx).filter { it.id != edit.id }); render()
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dpToPx(20f) })
        }
        saveBtn.setOnClickListener {
            // Saving always turns the alarm on and clears any snooze.
            al.label = labelEt.text.toString().trim().take(40); al.on = true; al.snoozeAt = 0
            // The old entry is removed by id and the edited copy appended. alarms() sorts the list
            // on the next load.
            val ls = alarms(ctx).filter { it.id != al.id }.toMutableList(); ls.add(al); save(ctx, ls)
            // Confirms how much time is left, since the alarm has no date.
            val now = Calendar.getInstance()
            // Minutes until the next occurrence of this time of day. At 22:30 with an alarm at
            // 07:15, 435 − 1350 = −915, plus 1440 gives 525, shown as "8 h 45 min".
            var d = (al.hour * 60 + al.minute) - (now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE))
            // A difference of 0 or less is moved to the next day, so an alarm for the current
            // minute shows as 24 h 0 min.
            if (d <= 0) d += 24 * 60
            HypePhone.appToast(pickLang(a, "Alarme em ${d / 60} h ${d % 60} min", "Alarma en ${d / 60} h ${d % 60} min", "Alarm in ${d / 60} h ${d % 60} min"))
            render()
        }
        HypePhone.fitText(col); col.requestFocus()
    }

    /**
     * An hour/minute spinner: an arrow above and below the number; holding
     * an arrow keeps changing the value.
     */
    private fun editorSpinner(a: Activity, get: () -> Int, set: (Int) -> Unit, mod: Int): LinearLayout {
        val ctx = a
        fun dp(v: Float) = HypePhone.dpx(v)
        val sp = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL }
        val number = txt(a, two(get()), 46f, TEXT).apply { typeface = Typeface.create("sans-serif-light", Typeface.NORMAL); gravity = Gravity.CENTER }
        // mod is added before the remainder so that stepping down from 0 wraps: (0 − 1 + 24) % 24
        // = 23.
        fun bump(d: Int) { set((get() + d + mod) % mod); number.text = two(get()) }
        fun arrow(icon: String, delta: Int): View {
            val v = HypePhoneIcons.Icon(ctx, icon, ACCENT).apply { setPadding(dp(10f), dp(6f), dp(10f), dp(6f)) }
            // While held, the arrow repeats the step every 120 ms.
            val rep = object : Runnable { override fun run() { bump(delta); v.postDelayed(this, 120) } }
            v.setOnTouchListener { _, ev -> when (ev.actionMasked) {
                // A press steps once right away, then starts repeating after 450 ms if still held.
                android.view.MotionEvent.ACTION_DOWN -> { bump(delta); v.postDelayed(rep, 450) }
                // Lifting the finger or a cancelled gesture stops the repeat.
                android.view.MotionEvent.ACTION_UP, android.view.MotionEvent.ACTION_CANCEL -> v.removeCallbacks(rep)
            }; true }
            return v
        }
        sp.addView(arrow("arrow_up", 1), LinearLayout.LayoutParams(dp(46f), dp(34f)))
        sp.addView(number)
        sp.addView(arrow("arrow_down", -1), LinearLayout.LayoutParams(dp(46f), dp(34f)))
        return sp
    }

    // ----- Stopwatch -----

    private fun stopwatch(a: Activity, body: FrameLayout) {
        val ctx = a
        val sp = prefs(a)
        // Mutable stopwatch state in closure variables (start/elapsed/laps)
        // — but only persisted on state changes.
        var start = sp.getLong("stopwatch_start", 0); var elapsed = sp.getLong("stopwatch_elapsed", 0)
        val laps = try { JSONArray(sp.getString("stopwatch_laps", "[]")) } catch (_: Throwable) { JSONArray() }
        // coerceAtLeast(0) keeps a backwards clock change from subtracting time.
        fun total() = elapsed + if (start > 0) (System.currentTimeMillis() - start).coerceAtLeast(0) else 0L
        // Minutes, seconds and hundredths. For example, 83 456 ms → "01:23,45". Minutes do not
        // wrap, so 3 600 000 ms shows "60:00,00".
        fun fmt(ms: Long) = String.format(java.util.Locale.ROOT, "%02d:%02d,%02d", ms / 60000, (ms / 1000) % 60, (ms / 10) % 100)
        fun save() { sp.edit().putLong("stopwatch_start", start).putLong("stopwatch_elapsed", elapsed).putString("stopwatch_laps", laps.toString()).apply() }

        val root = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        body.addView(root, FrameLayout.LayoutParams(-1, -1))
        val display = txt(a, fmt(total()), 52f, TEXT).apply { gravity = Gravity.CENTER; typeface = Typeface.create("sans-serif-light", Typeface.NORMAL) }
        root.addView(display, LinearLayout.LayoutParams(-1, dpToPx(110f)))

        // Two equal-width buttons: Reset/Lap on the left, Start/Stop on the right.
        val btnRow = LinearLayout(ctx).apply { gravity = Gravity.CENTER }
        val lapsCol = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }

        fun drawLaps() {
            lapsCol.removeAllViews()
            for (i in laps.length() - 1 downTo 0) {
                // Laps store cumulative totals and the split is the difference. With laps [30000,
                // 75000], lap 2 shows 45 000 ms. The loop lists the newest lap first.
                val split = laps.optLong(i) - if (i > 0) laps.optLong(i - 1) else 0L
                lapsCol.addView(LinearLayout(ctx).apply {
                    setPadding(dpToPx(4f), dpToPx(9f), dpToPx(4f), dpToPx(9f))
                    addView(txt(a, (pickLang(a, "Volta", "Vuelta", "Lap") + " " + (i + 1)), 14f), LinearLayout.LayoutParams(0, -2, 1f))
                    addView(txt(a, fmt(split), 14f))
                })
            }
            HypePhone.fitText(lapsCol)
        }
        lateinit var right: TextView; lateinit var left: TextView
        fun drawButtons() {
            right.text = if (start == 0L) pickLang(a, "Iniciar", "Iniciar", "Start") else pickLang(a, "Parar", "Detener", "Stop")
            right.background = HypePhone.rbg(if (start == 0L) 0xFF34C759.toInt() else 0xFFFF3B30.toInt(), 999f)
            left.text = if (start == 0L) pickLang(a, "Zerar", "Reiniciar", "Reset") else pickLang(a, "Volta", "Vuelta", "Lap")
        }
        left = pill(a, "", 0xFFD1D1D6.toInt(), TEXT) {
            // While stopped, this button resets the elapsed time and clears the laps. While
            // running, it records the current total as a lap.
            if (start == 0L) { elapsed = 0; while (laps.length() > 0) laps.remove(0) } else laps.put(total())
            save(); drawLaps(); drawButtons(); HypePhone.fitText(btnRow)
        }
        right = pill(a, "", 0xFF34C759.toInt(), Color.WHITE) {
            // Stopping adds the run to elapsed and sets start to 0. Starting again sets a new
            // start, so the count continues from elapsed.
            if (start == 0L) start = System.currentTimeMillis() else { elapsed += (System.currentTimeMillis() - start).coerceAtLeast(0); start = 0 }
            save(); drawButtons(); HypePhone.fitText(btnRow)
        }
        drawButtons()
        btnRow.addView(left, LinearLayout.LayoutParams(0, -2, 1f).apply { rightMargin = dpToPx(10f) })
        btnRow.addView(right, LinearLayout.LayoutParams(0, -2, 1f))
        root.addView(btnRow)
        root.addView(android.widget.ScrollView(ctx).apply { addView(lapsCol) }, LinearLayout.LayoutParams(-1, 0, 1f).apply { topMargin = dpToPx(10f) })
        drawLaps()

        // Refreshes the display while it is attached to the window.
        val tick = object : Runnable { override fun run() { if (!display.isAttachedToWindow) return; display.text = fmt(total()); display.postDelayed(this, 100) } }
        // The loop is tied to the display being attached, so it starts when shown and no callbacks
        // stay queued after the screen is rebuilt.
        display.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) { v.post(tick) }
            override fun onViewDetachedFromWindow(v: View) { v.removeCallbacks(tick) }
        })
        if (display.isAttachedToWindow) display.post(tick)
    }

    // ----- Timer -----

    private fun timerLeft(sp: SharedPreferences): Long = sp.getLong("clock_timer_left", 0)
    internal fun timerEnd(sp: SharedPreferences): Long = sp.getLong("clock_timer_end", 0)
    /**
     * Rounds up to whole seconds, so the display reaches 00:00 only at the end. For example, 59
     * 001 ms gives 60 s → "01:00", and −500 ms gives 0 → "00:00".
     */
    internal fun timerFmt(ms: Long): String {
        val s = (ms + 999) / 1000
        // At one hour or more the hour is shown: 3 600 000 ms → "1:00:00".
        return if (s >= 3600) String.format(java.util.Locale.ROOT, "%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60)
        else String.format(java.util.Locale.ROOT, "%02d:%02d", s / 60, s % 60)
    }

    private fun timer(a: Activity, body: FrameLayout) {
        val ctx = a
        val sp = prefs(a)
        val root = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL }
        body.addView(root, FrameLayout.LayoutParams(-1, -1))
        // The chosen duration in minutes, from 1 to 600, saved so the next visit shows the same
        // value.
        var pickMin = sp.getInt("clock_timer_minutes", 5).coerceIn(1, 600) // next timer duration
        val display = txt(a, "", 56f, TEXT).apply { gravity = Gravity.CENTER; typeface = Typeface.create("sans-serif-light", Typeface.NORMAL) }
        root.addView(display, LinearLayout.LayoutParams(-1, dpToPx(110f)))

        // pillRow holds the duration presets while idle; actionRow holds Start,
        // or Cancel and Pause/Resume while running or paused.
        val pillRow = LinearLayout(ctx).apply { gravity = Gravity.CENTER }
        val actionRow = LinearLayout(ctx).apply { gravity = Gravity.CENTER }
        // Declared lateinit so the button handlers created inside draw can call draw again.
        lateinit var draw: () -> Unit
        draw = {
            pillRow.removeAllViews(); actionRow.removeAllViews()
            val running = timerEnd(sp) > 0; val left = timerLeft(sp)
            display.text = when {
                // There are three states. clock_timer_end > 0 means running, clock_timer_left > 0
                // means paused, and both at 0 means idle.
                running -> timerFmt(timerEnd(sp) - System.currentTimeMillis())
                left > 0 -> timerFmt(left)
                else -> timerFmt(pickMin * 60_000L)
            }
            if (running || left != 0L) {
                // Running or paused: Cancel and Pause/Resume side by side.
                actionRow.addView(pill(a, pickLang(a, "Cancelar", "Cancelar", "Cancel"), 0xFFD1D1D6.toInt(), TEXT) {
                    // Cancel clears both keys, which returns the timer to idle.
                    sp.edit().putLong("clock_timer_end", 0).putLong("clock_timer_left", 0).apply(); draw()
                }, LinearLayout.LayoutParams(0, -2, 1f).apply { rightMargin = dpToPx(10f) })
                actionRow.addView(pill(a, if (running) pickLang(a, "Pausar", "Pausar", "Pause") else pickLang(a, "Retomar", "Reanudar", "Resume"), 0xFFFF9500.toInt(), Color.WHITE) {
                    // On pause, the remaining time is kept at least 1000 ms, so clock_timer_left
                    // stays non-zero and the state is read as paused, not idle.
                    if (running) sp.edit().putLong("clock_timer_left", (timerEnd(sp) - System.currentTimeMillis()).coerceAtLeast(1000)).putLong("clock_timer_end", 0).apply()
                    else sp.edit().putLong("clock_timer_end", System.currentTimeMillis() + timerLeft(sp)).putLong("clock_timer_left", 0).apply()
                    draw()
                }, LinearLayout.LayoutParams(0, -2, 1f))
            } else {
                // Idle: duration presets and a full-width Start button.
                for (delta in listOf(-5, -1, 1, 5)) {
                    pillRow.addView(pill(a, (if (delta > 0) "+" else "−") + kotlin.math.abs(delta) + " min", Color.WHITE, TEXT) {
                        // Presets are clamped: 3 min − 5 becomes 1, and 598 + 5 becomes 600.
                        pickMin = (pickMin + delta).coerceIn(1, 600); sp.edit().putInt("clock_timer_minutes", pickMin).apply(); draw()
                    }, LinearLayout.LayoutParams(0, -2, 1f).apply { setMargins(dpToPx(3f), 0, dpToPx(3f), 0) })
                }
                actionRow.addView(pill(a, pickLang(a, "Iniciar", "Iniciar", "Start"), 0xFF34C759.toInt(), Color.WHITE) {
                    // Starts with a deadline of pickMin minutes from now. check() rings the timer
                    // and clears it when the deadline passes, even with this screen closed.
                    sp.edit().putLong("clock_timer_end", System.currentTimeMillis() + pickMin * 60_000L).putLong("clock_timer_left", 0).apply()
                    draw()
                }, LinearLayout.LayoutParams(-1, -2))
            }
            HypePhone.fitText(root)
        }
        root.addView(pillRow, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dpToPx(14f) })
        root.addView(actionRow, LinearLayout.LayoutParams(-1, -2))
        root.addView(txt(a, pickLang(a, "Toca mesmo com o telefone fechado, enquanto você estiver no jogo.", "Suena aunque el teléfono esté cerrado, mientras estés en el juego.", "Rings even with the phone closed, while you are in the game."), 11f, DIM).apply { gravity = Gravity.CENTER; setPadding(0, dpToPx(16f), 0, 0) })
        draw()
        // While attached, the countdown is refreshed; the screen is redrawn
        // when the timer starts or stops running.
        var running0 = timerEnd(sp) > 0
        val tick = object : Runnable {
            override fun run() { if (!display.isAttachedToWindow) return
                val runningNow = timerEnd(sp) > 0
                // When check() clears the deadline, the running state changes and the screen
                // redraws as idle with its presets.
                if (runningNow != running0) { running0 = runningNow; draw() }
                else if (running0) display.text = timerFmt(timerEnd(sp) - System.currentTimeMillis())
                // Checks twice a second while attached, and stops once the display is detached.
                display.postDelayed(this, 500) }
        }
        display.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) { v.post(tick) }
            override fun onViewDetachedFromWindow(v: View) { v.removeCallbacks(tick) }
        })
        if (display.isAttachedToWindow) display.post(tick)
    }

}
