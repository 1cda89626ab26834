/*
 * Builds the F1 panel screens for a daily reward calendar, referral codes, support tickets, a
 * player-like prompt, event editing and weapon skins. Each builder reads a JSONObject of server
 * data and fills a host FrameLayout. Most builders start from column(), which puts a vertical list
 * inside a scroll view, and then append views made by HypeF1Frame helpers. User actions do not
 * change what is shown here: they go out through HypeServices.send as a numeric code, an id and
 * sometimes a text payload. Only the calendar keeps live state, a main-thread Handler that
 * advances the played-time bar every second while the host is attached.
 */
package com.zalvator.game.ui

import android.animation.ValueAnimator
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Space
import android.widget.TextView
import android.widget.Toast
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

internal object HypeF1Profiles {
    /**
     * Portuguese month names indexed 0 to 11, so a 1-based month value must be reduced by one
     * before lookup.
     */
    private val months = listOf("Janeiro", "Fevereiro", "Março", "Abril", "Maio", "Junho", "Julho", "Agosto", "Setembro", "Outubro", "Novembro", "Dezembro")
    /**
     * Read from HypeServices on every access rather than cached, so each view is built with
     * whatever activity is current; the non-null assertion throws if none is set.
     */
    private val activity: Activity
        get() = HypeServices.activity!!
    private val f1
        get() = HypeF1Frame

    /**
     * Wraps a vertical LinearLayout in a ScrollView that fills the host, and returns the inner
     * column so callers append rows that scroll as one list.
     */
    private fun column(host: FrameLayout): LinearLayout {
        val scroll = ScrollView(activity).apply { isVerticalScrollBarEnabled = false }
        val column = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        scroll.addView(column)
        host.addView(scroll, FrameLayout.LayoutParams(-1, -1))
        return column
    }

    /**
     * Opens the shared text input dialog; the callback receives the entered string and each caller
     * applies its own length or content checks.
     */
    private fun input(title: String, max: Int = 90, initial: String = "", callback: (String) -> Unit) =
        HypeTextInput.open(activity, title, initial, max, false, callback)

    /**
     * Appends a fixed-size button, 220 by 44 scaled units with a 12-unit top gap, used for single
     * actions stacked under text.
     */
    private fun button(parent: LinearLayout, title: String, action: () -> Unit) =
        parent.addView(f1.button(title, action), LinearLayout.LayoutParams(f1.px(220), f1.px(44)).apply { topMargin = f1.px(12) })

    /**
     * Replaces the card background with four layers: a dark fill, two wide translucent strokes
     * that form a halo, and a solid 1.5-unit border on top.
     */
    private fun todayGlow(card: LinearLayout) {
        val accent = 0xFFC93D3D.toInt()
        val fill = GradientDrawable().apply { setColor(0xFF181313.toInt()) }
        val outer = GradientDrawable().apply { setColor(Color.TRANSPARENT); setStroke(f1.px(8), 0x1FC93D3D) }
        val middle = GradientDrawable().apply { setColor(Color.TRANSPARENT); setStroke(f1.px(4), 0x3DC93D3D) }
        val border = GradientDrawable().apply { setColor(Color.TRANSPARENT); setStroke(f1.px(1.5f), accent) }
        card.background = LayerDrawable(arrayOf(fill, outer, middle, border))
        // Only the two halo strokes pulse, from alpha 110 up to 255 and back every 2.2 seconds, so
        // the border and fill stay steady while the glow breathes.
        val pulse = ValueAnimator.ofInt(110, 255).apply {
            duration = 2200; repeatMode = ValueAnimator.REVERSE; repeatCount = ValueAnimator.INFINITE
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener {
                val alpha = it.animatedValue as Int
                outer.alpha = alpha
                middle.alpha = alpha
            }
        }
        // The animation runs only while the card is attached, and it is cancelled on detach so an
        // infinite animator does not keep ticking for a card that is off screen.
        card.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(view: View) = pulse.start()
            override fun onViewDetachedFromWindow(view: View) = pulse.cancel()
        })
    }

    /**
     * Small round badge with a check mark, overlaid on claimed day cards; contentDescription gives
     * screen readers a spoken label for it.
     */
    private fun claimedCheck(): TextView = f1.text("✓", 12f, 0xFFBDBDBD.toInt(), true).apply {
        gravity = Gravity.CENTER
        alpha = 0.85f
        contentDescription = "Resgatado"
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(0xFF1C1C1C.toInt())
            setStroke(f1.px(1), 0xFF3A3A3A.toInt())
        }
    }

    /**
     * Draws the month header, a scrolling month picker, the daily played-time box with its live
     * ticker, and a 7-column grid of day cards built from rewards and claimedDays.
     */
    fun calendar(host: FrameLayout, data: JSONObject) {
        val root = column(host)
        // A missing month defaults to 1 and out-of-range values are clamped, so the months lookup
        // and the Calendar month field cannot go out of bounds.
        val selectedMonth = data.optInt("month", 1).coerceIn(1, 12)
        root.addView(f1.text("${months[selectedMonth - 1]} ${data.optInt("year")}", 25f, font = true), LinearLayout.LayoutParams(-1, f1.px(45)))
        val monthScroll = HorizontalScrollView(activity).apply { isHorizontalScrollBarEnabled = false }
        // The wide side padding lets the first and last months scroll to the centre of the strip.
        val monthRow = LinearLayout(activity).apply { setPadding(f1.px(700), 0, f1.px(700), 0) }
        months.forEachIndexed { index, month ->
            val monthButton = f1.button(month) {}.apply {
                // Tapping a month navigates with code 5 and the 1-based month; the highlighted
                // month gets black text on a yellow background.
                setOnClickListener { HypeServices.navigateF1(5, index + 1) }
                if (index + 1 == selectedMonth) { setTextColor(Color.BLACK); background = f1.background(0xFFFFD11A.toInt()) }
            }
            monthRow.addView(monthButton, LinearLayout.LayoutParams(f1.px(159.5f), f1.px(43.5f)).apply { rightMargin = f1.px(10) })
        }
        monthScroll.addView(monthRow)
        root.addView(monthScroll)
        // Deferred with post because monthScroll.width is zero until layout has run.
        monthScroll.post {
            // Each month slot is 169.5 units, a 159.5-unit button plus a 10-unit margin, and 80 is
            // about half a button, so the selected button is centred. At density 1 with a
            // 1000-pixel-wide scroll and March: 700 + 339 - 500 + 80 = 619.
            val target = f1.px(700) + f1.px(169.5f) * (selectedMonth - 1) - monthScroll.width / 2 + f1.px(80)
            monthScroll.scrollTo(target.coerceAtLeast(0), 0)
        }
        // Clamped to at least 1 so the bar max is never zero and the minute label never reads 0 /
        // 0 from missing data.
        val required = data.optInt("requiredSeconds", 3600).coerceAtLeast(1)
        val playedOpen = data.optInt("playedSeconds").coerceAtLeast(0)
        // Monotonic start time for the ticker; elapsedRealtime is not affected by changes to the
        // wall clock.
        val openedAt = SystemClock.elapsedRealtime()
        val dailyText = f1.text("Tempo jogado hoje • ${playedOpen / 60} / ${required / 60} minutos", 16f, font = true)
        val bar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = required; progress = playedOpen.coerceAtMost(required)
            progressTintList = ColorStateList.valueOf(0xFFFFD11A.toInt())
            progressBackgroundTintList = ColorStateList.valueOf(0xFF292929.toInt())
        }
        val dailyBox = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            background = f1.background(); setPadding(f1.px(20), f1.px(15), f1.px(20), f1.px(15))
            addView(dailyText)
            addView(bar, LinearLayout.LayoutParams(-1, f1.px(10)).apply { topMargin = f1.px(12) })
            // The hint is chosen once from the opening value and is not updated by the ticker.
            addView(f1.text(if (playedOpen >= required) "Recompensa de hoje disponível." else "Jogue uma hora no dia para liberar o resgate.", 13f, 0xFF888888.toInt()), LinearLayout.LayoutParams(-1, f1.px(30)))
        }
        root.addView(dailyBox, LinearLayout.LayoutParams(-1, -2).apply { topMargin = f1.px(18) })
        val handler = Handler(Looper.getMainLooper())
        // Day index on the GMT-3 clock (server time is in seconds)
        val localDay = (data.optLong("serverTime") - 10_800L) / 86_400L
        // Runs once a second on the main thread and adds the seconds elapsed since opening to the
        // server's played count. For example, 3500 played at open plus 100 elapsed gives 3600,
        // which shows 60 / 60 minutes.
        val localRefresh = object : Runnable {
            override fun run() {
                // Stops the loop for good if the host has left the window.
                if (!host.isAttachedToWindow) return
                val elapsed = ((SystemClock.elapsedRealtime() - openedAt) / 1000L).toInt()
                val currentPlayed = playedOpen + elapsed
                bar.progress = currentPlayed.coerceAtMost(required)
                dailyText.text = "Tempo jogado hoje • ${currentPlayed / 60} / ${required / 60} minutos"
                // Projects the server time forward by the elapsed seconds and checks whether it
                // has crossed into the next GMT-3 day. For example, 86,390 seconds past the local
                // day start plus 20 elapsed gives the next index.
                val newDay = (data.optLong("serverTime") + elapsed - 10_800L) / 86_400L != localDay
                // Sends one refresh with code 5 when the hour threshold is first reached during
                // this view, or when the day rolls over, and then stops rescheduling. While
                // HypeServices.waiting is true it keeps polling, so the send is retried on a later
                // tick.
                if ((playedOpen < required && currentPlayed >= required || newDay) && !HypeServices.waiting) HypeServices.send(5, selectedMonth)
                else handler.postDelayed(this, 1000L)
            }
        }
        // The ticker starts only on attach and is removed on detach, so a detached host never
        // keeps a pending callback.
        host.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(view: View) {
                handler.postDelayed(localRefresh, 1000L)
            }
            override fun onViewDetachedFromWindow(view: View) = handler.removeCallbacks(localRefresh)
        })
        // Midnight on the first of the selected month on the GMT-3 clock. clear() drops the
        // current time fields first, so the hour, minute and second are zero.
        val start = Calendar.getInstance(TimeZone.getTimeZone("GMT-03:00")).apply {
            clear(); set(data.optInt("year", 2026), selectedMonth - 1, 1)
        }
        // Claimed days arrive as the same day indices used for dayKey; a missing array means
        // nothing is claimed.
        val claimed = data.optJSONArray("claimedDays")?.let { values -> (0 until values.length()).map(values::optInt).toSet() } ?: emptySet()
        // Midnight GMT-3 is 03:00 UTC, that is k·86400 + 10800 seconds, so subtracting 10800 and
        // dividing gives the same day index k that the server time produces.
        val firstDay = ((start.timeInMillis / 1000L - 10_800L) / 86_400L).toInt()
        // Real length of the selected month, which accounts for leap years in February.
        val maxDays = start.getActualMaximum(Calendar.DAY_OF_MONTH)
        val currentDay = ((data.optLong("serverTime") - 10_800L) / 86_400L).toInt()
        (1..maxDays).toList().chunked(7).forEach { week ->
            root.addView(LinearLayout(activity).apply {
                week.forEach { day ->
                    val dayKey = firstDay + day - 1
                    val isClaimed = dayKey in claimed
                    // Today is decided by the server's currentMonth and currentDay fields, not by
                    // comparing day indices.
                    val isToday = selectedMonth == data.optInt("currentMonth") && day == data.optInt("currentDay")
                    // A card is past only when serverTime is present, so a payload without it
                    // shows no dimmed days.
                    val isPast = !isToday && data.has("serverTime") && dayKey < currentDay
                    addView(FrameLayout(activity).apply {
                        addView(LinearLayout(activity).apply {
                            orientation = LinearLayout.VERTICAL
                            gravity = Gravity.CENTER
                            background = f1.background(0xFF141414.toInt(), 5, 0xFF292929.toInt())
                            setPadding(f1.px(15), f1.px(15), f1.px(15), f1.px(15))
                            addView(f1.text("Dia $day", 16.3f, if (isToday) 0xFFFFD11A.toInt() else Color.WHITE, true)
                                .apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(-1, f1.px(32)))
                            // Looks up this card's reward by its day field; a day with no entry
                            // shows an empty image, 0 × Indisponível, and cannot be claimed.
                            val reward = data.optJSONArray("rewards")?.let { rewards ->
                                (0 until rewards.length()).mapNotNull(rewards::optJSONObject).find { it.optInt("day") == day }
                            }
                            addView(f1.assetImage(reward?.optString("image").orEmpty()).also { if (isClaimed) { f1.claimedImage(it); if (isPast) it.alpha = 1f } }, LinearLayout.LayoutParams(-1, f1.px(90)))
                            addView(f1.text("${reward?.optInt("qty") ?: 0} × ${reward?.optString("name") ?: "Indisponível"}", 12.7f, 0xFF888888.toInt()).apply {
                                gravity = Gravity.CENTER
                            }, LinearLayout.LayoutParams(-1, f1.px(32)))
                            // Claiming needs four things at once: today, not yet claimed, the hour
                            // reached at open, and a reward defined. The label below follows the
                            // same order, so a claimed day reads Resgatado even when it is today.
                            val claimable = isToday && !isClaimed && playedOpen >= required && reward != null
                            addView(f1.button(
                                when { isClaimed -> "Resgatado"; isToday && playedOpen < required -> "Aguarde 1 hora"; isToday -> "Resgatar"; else -> "Indisponível" }
                            ) { if (claimable) HypeServices.send(6, data.optInt("dayKey")) }.apply {
                                isEnabled = claimable
                                setTextColor(if (claimable) 0xFFFFD11A.toInt() else 0xFF888888.toInt())
                            }, LinearLayout.LayoutParams(-1, f1.px(38)))
                            // Past cards are dimmed as a whole, and the card for today gets the
                            // pulsing glow.
                            if (isPast) alpha = 0.4f
                            if (isToday) todayGlow(this)
                        }, FrameLayout.LayoutParams(-1, -2))
                        // The check badge sits in the top-right corner of the FrameLayout, above
                        // the card content.
                        if (isClaimed) addView(claimedCheck(), FrameLayout.LayoutParams(f1.px(22), f1.px(22), Gravity.TOP or Gravity.END).apply { topMargin = f1.px(8); rightMargin = f1.px(8) })
                    }, LinearLayout.LayoutParams(0, -2, 1f).apply { rightMargin = f1.px(10) })
                }
                // Fills the unused columns of a short last row with weighted spaces so its cards
                // keep the same width as a full row.
                repeat(7 - week.size) { addView(Space(activity), LinearLayout.LayoutParams(0, 1, 1f)) }
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = f1.px(18) })
        }
    }

    /**
     * Shows either the player's referral code with a copy button, or the code creation form when
     * none exists, followed by a table of referred players.
     */
    fun referrals(host: FrameLayout, data: JSONObject) {
        val root = column(host)
        root.addView(f1.text("Indicações", 21.75f, font = true), LinearLayout.LayoutParams(-1, f1.px(42)))
        val code = data.optString("referralCode")
        root.addView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            background = f1.background(); setPadding(f1.px(24), f1.px(22), f1.px(24), f1.px(22))
            if (code.isNotBlank()) {
                addView(f1.text("Seu código", 14.5f, 0xFF888888.toInt()))
                addView(f1.text(code, 28f, font = true))
                button(this, "Copiar código") {
                    (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("Código de indicação", code))
                    HypeServices.status?.text = "Código copiado."
                }
            } else {
                addView(f1.text("Escolha seu código", 20f, font = true))
                addView(f1.text("3 a 20 letras ou números, começando por letra. Sem espaços, acentos ou nomes reservados. Escolha definitiva.", 14.5f, 0xFF888888.toInt()))
                // The create button appears only when the server allows it; otherwise the rules
                // text is shown without an action.
                if (data.optBoolean("canCreateReferral", false)) button(this, "Criar meu código") {
                    HypeTextInput.open(activity, "Criar código definitivo", "", 20, false) { value ->
                        val normalized = value.trim().uppercase()
                        if (!normalized.matches(Regex("[A-Z][A-Z0-9]{2,19}"))) HypeServices.status?.text = "Use 3 a 20 letras/números, começando por letra."
                        else HypeServices.send(7, 1, normalized)
                    }
                }
            }
            data.optString("legacyReferralCode").takeIf { it.isNotBlank() }?.let {
                addView(f1.text("Código antigo: $it. Continua válido; indicações preservadas.", 13f, 0xFF888888.toInt()))
            }
        }, LinearLayout.LayoutParams(-1, -2))
        // The column titles are spaced by hand to sit roughly above the four equal-weight cells of
        // each row.
        root.addView(f1.text("Passaporte                         Nome                                Data                           Tempo jogado", 14.5f, 0xFF888888.toInt())
            , LinearLayout.LayoutParams(-1, f1.px(48)))
        val rows = data.optJSONArray("rows")
        if (rows == null || rows.length() == 0) root.addView(f1.text("Nenhum jogador indicado.", 14.5f, 0xFF888888.toInt()))
        else repeat(rows.length()) { index ->
            val row = rows.getJSONObject(index)
            root.addView(LinearLayout(activity).apply {
                background = f1.background(); setPadding(f1.px(20), 0, f1.px(20), 0)
                // Four equal cells per row: the id, the title with underscores shown as spaces,
                // the detail, and play time as whole hours. Division truncates, so 5400 seconds
                // shows as 1h.
                arrayOf("#${row.optInt("id")}", row.optString("title").replace('_', ' '), row.optString("detail"), "${row.optLong("value") / 3600}h")
                    .forEach { addView(f1.text(it, 14.5f), LinearLayout.LayoutParams(0, f1.px(54), 1f)) }
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = f1.px(8) })
        }
    }

    /**
     * A ticket of 0 lists the player's tickets with a button to create one; a positive ticket
     * shows that ticket's status, its action buttons and its messages.
     */
    fun support(host: FrameLayout, data: JSONObject) {
        val root = column(host)
        val ticket = data.optInt("ticket")
        // Below that supportVersion the availability and closed flags are ignored: the ticket
        // counts as available and open, and no status line is drawn.
        val v429 = data.optInt("supportVersion") >= 429
        val available = !v429 || data.optBoolean("ticketAvailable")
        val ticketClosed = v429 && data.optBoolean("ticketClosed")
        root.addView(f1.text(if (ticket > 0) "Chamado #$ticket" else "Suporte", 21.75f, font = true), LinearLayout.LayoutParams(-1, f1.px(42)))
        if (ticket == 0) button(root, "Novo chamado") {
            // Two dialogs in a row; each step needs at least 3 characters or the flow stops
            // silently. The pipe is removed from the subject because it separates subject and body
            // in the payload.
            input("Assunto", 30) { subject -> if (subject.length >= 3) input("Descreva o problema", 80) { body ->
                if (body.length >= 3) HypeServices.send(9, 0, subject.replace('|', ' ') + "|" + body) } }
        } else {
            if (v429) root.addView(f1.text(when { !available -> "Chamado indisponível"; ticketClosed -> "CHAMADO ENCERRADO"; else -> "CHAMADO ABERTO" }, 13f, if (ticketClosed) 0xFF888888.toInt() else 0xFFFFD11A.toInt(), true), LinearLayout.LayoutParams(-1, f1.px(32)))
            // Voltar and Atualizar are always present; replying and closing are added only when
            // the ticket is available and not closed.
            val actions = mutableListOf<Pair<String, () -> Unit>>("Voltar" to { HypeServices.send(10, 0) })
            if (available && !ticketClosed) {
                actions += "Responder" to { input("Resposta", 90) { if (it.isNotBlank()) HypeServices.send(11, ticket, it) } }
                actions += "Encerrar chamado" to { HypeServices.send(12, ticket) }
            }
            val targetNonce = data.optInt("targetNonce")
            // The two extra staff actions require the newer protocol, an open ticket, the tools
            // flag and a positive target id.
            if (v429 && available && !ticketClosed && data.optBoolean("supportTools429") && targetNonce > 0) {
                actions += "Spec" to { HypeServices.send(96, ticket, targetNonce.toString()) }
                actions += "Ir até o jogador" to { HypeServices.send(97, ticket, targetNonce.toString()) }
            }
            actions += "Atualizar" to { HypeServices.send(10, ticket) }
            // Lays the actions out three per row, and weighted spaces pad a short last row so
            // buttons keep one width.
            actions.chunked(3).forEach { chunk ->
                root.addView(LinearLayout(activity).apply {
                    chunk.forEach { (title, action) ->
                        addView(f1.button(title) { if (!HypeServices.waiting) action() },
                            LinearLayout.LayoutParams(0, f1.px(44), 1f).apply { rightMargin = f1.px(10) })
                    }
                    repeat(3 - chunk.size) { addView(Space(activity), LinearLayout.LayoutParams(0, f1.px(44), 1f)) }
                }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = f1.px(10); bottomMargin = f1.px(6) })
            }
        }
        val rows = data.optJSONArray("rows")
        if (rows == null || rows.length() == 0) root.addView(f1.text(if (ticket == 0) "Nenhum chamado encontrado." else "Chamado indisponível.", 14.5f, 0xFF888888.toInt()))
        else {
            val entries = (0 until rows.length()).mapNotNull(rows::optJSONObject)
            // Inside a ticket, messages are sorted by timestamp and then by id for equal times;
            // the ticket list keeps server order.
            val ordered = if (ticket > 0) entries.sortedWith(compareBy<JSONObject> { it.optLong("value") }.thenBy { it.optInt("id") }) else entries
            ordered.forEach { entry ->
                val knownRole = ticket > 0 && entry.has("authorStaff")
                val staff = knownRole && entry.optBoolean("authorStaff")
                root.addView(LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                background = if (staff) f1.background(0xFF262219.toInt(), 5, 0xFFFFD11A.toInt()) else f1.background()
                setPadding(f1.px(22), f1.px(18), f1.px(22), f1.px(18))
                if (ticket > 0) addView(f1.text(
                    if (!knownRole) "MENSAGEM" else if (staff) "ADMIN" else "JOGADOR",
                    12.5f, if (knownRole) (if (staff) 0xFFFFD11A.toInt() else 0xFF80BFFF.toInt()) else 0xFF888888.toInt(), true), LinearLayout.LayoutParams(-1, f1.px(25)))
                // The value field is in Unix seconds, so it is multiplied by 1000 for Date and
                // then formatted in the device time zone.
                val date = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.forLanguageTag("pt-BR")).format(Date(entry.optLong("value") * 1000L))
                addView(f1.text(if (ticket == 0) "Aberto em $date" else date, 12.5f, 0xFF888888.toInt()))
                addView(f1.text(entry.optString("title").replace('_', ' '), 16.3f, font = true))
                addView(f1.text(entry.optString("detail"), 14.5f, 0xFF888888.toInt()))
                if (ticket == 0) button(this, "Abrir chamado #${entry.optInt("id")}") { HypeServices.send(10, entry.optInt("id")) }
                }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = f1.px(12) })
            }
        }
    }

    /**
     * Places a bottom-right button that asks for a player id using the numeric input.
     */
    fun popularityButton(host: FrameLayout) {
        host.addView(f1.button("Curtir jogador") {
            HypeTextInput.openNumeric(activity, "Passaporte do jogador", "", 6) {
                val id = it.trim().toIntOrNull()
                // Accepts at most six digits after trimming; anything that does not parse, or
                // falls outside 0 to 999999, shows a toast instead of sending.
                if (id != null && id in 0..999_999) HypeServices.send(8, id)
                else Toast.makeText(activity, "Informe um passaporte válido.", Toast.LENGTH_SHORT).show()
            }
        }, FrameLayout.LayoutParams(f1.px(180), f1.px(44), Gravity.END or Gravity.BOTTOM))
    }

    /**
     * Used both to create and to edit: with no event the fields start empty and the id sent is 0,
     * otherwise both fields are pre-filled and the event's id is sent.
     */
    fun editEvent(event: JSONObject? = null) {
        input("Nome do evento", max = 24, initial = event?.optString("title").orEmpty()) { title ->
            if (title.length >= 3) input("Descrição", max = 60, initial = event?.optString("detail").orEmpty()) { detail ->
                if (detail.length >= 3) HypeServices.send(13, event?.optInt("id") ?: 0, title.replace('|', ' ') + "|" + detail)
            }
        }
    }

    /**
     * Bottom-right button that opens editEvent with no event, so it always starts a new one.
     */
    fun eventButton(host: FrameLayout) {
        host.addView(f1.button("Criar evento aqui") { editEvent() }, FrameLayout.LayoutParams(f1.px(190), f1.px(44), Gravity.END or Gravity.BOTTOM))
    }

    /**
     * Lists the skins grouped under the detail text, one heading per group, with up to four cards
     * per row.
     */
    fun skins(host: FrameLayout, data: JSONObject) {
        val root = column(host)
        root.addView(f1.text("Skins", 21.75f, font = true), LinearLayout.LayoutParams(-1, f1.px(42)))
        // With no rows array only the heading is drawn.
        val current = data.optJSONArray("rows") ?: return
        val rows = (0 until current.length()).mapNotNull(current::optJSONObject)
        // groupBy keeps the order in which each detail value first appears in the rows.
        rows.groupBy { it.optString("detail") }.forEach { (weapon, skins) ->
            root.addView(f1.text(weapon, 16.3f, font = true), LinearLayout.LayoutParams(-1, f1.px(42)))
            skins.chunked(4).forEach { group ->
                root.addView(LinearLayout(activity).apply {
                    group.forEach { skin ->
                        addView(LinearLayout(activity).apply {
                            orientation = LinearLayout.VERTICAL
                            background = f1.background()
                            setPadding(f1.px(16), f1.px(16), f1.px(16), f1.px(16))
                            // The image is added only when HypeWeaponVisuals returns one for the
                            // id, so a card without art shows just its texts.
                            HypeWeaponVisuals.image(activity, skin.optInt("id"), null)?.let { addView(f1.assetImage(it), LinearLayout.LayoutParams(-1, f1.px(160))) }
                            addView(f1.text(skin.optString("title"), 16.3f, font = true), LinearLayout.LayoutParams(-1, f1.px(38)))
                            addView(f1.text("Aplique pela arma na mochila", 12f), LinearLayout.LayoutParams(-1, f1.px(42)))
                        }, LinearLayout.LayoutParams(0, -2, 1f).apply { rightMargin = f1.px(12) })
                    }
                    // Pads a short last row with spaces so each card keeps a quarter of the width.
                    repeat(4 - group.size) { addView(Space(activity), LinearLayout.LayoutParams(0, 1, 1f)) }
                }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = f1.px(12) })
            }
        }
    }
}
