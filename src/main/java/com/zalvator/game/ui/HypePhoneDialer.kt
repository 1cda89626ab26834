/*
 * Builds the phone's dialer screen and keeps a per-account call log. build draws one of four tab
 * bodies, chosen by the shared tab field, above a bottom tab bar. A tab click sets tab and calls
 * HypePhone.reopenApp, which rebuilds the whole screen, so only the object fields tab and number
 * outlive a rebuild. The call log is a JSON array string in SharedPreferences, newest first and
 * capped at 60 entries by record. The recents view reads it and then clears the unseen flags that
 * missedCount counts for the tab badge. Every call button goes through dial, which checks the
 * number before handing it to HypePhoneCalls.call.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * A singleton, so tab and number stay the same for the whole process across every rebuild of the
 * screen.
 */
object HypePhoneDialer {
    private const val BG = 0xFFFFFFFF.toInt()
    private const val TEXT = 0xFF111111.toInt()
    private const val DIM = 0xFF9AA0AA.toInt()
    private const val GREEN = 0xFF2ECC71.toInt()
    private const val RED = 0xFFFF5A5F.toInt()
    private const val BLUE = 0xFF3B82F6.toInt()
    private const val CARD = 0xFFE5E5EA.toInt()
    /**
     * Internal so that other code can pick a tab before launching. Any value other than keypad,
     * contacts or voicemail falls through to the recents body.
     */
    internal var tab = "recent"
    /**
     * Digits typed on the keypad. Because it lives here and not in a view, it survives tab
     * switches and rebuilds.
     */
    private var number = ""

    private fun dp(v: Float) = HypePhone.dpx(v)
    /**
     * Horizontal padding is one twentieth of HypePhone.sw, so a width of 1080 gives 54.
     */
    private fun pad() = HypePhone.sw / 20

    /**
     * One preferences file per account id, so each account sees its own call log.
     */
    private fun prefs(c: Context) = c.getSharedPreferences("hype_phone_" + HypePhone.accountId, Context.MODE_PRIVATE)

    /**
     * Parses the stored log fresh on every call. A missing key reads as "[]", and an unparsable
     * value yields an empty array instead of throwing.
     */
    fun log(c: Context) = try { JSONArray(prefs(c).getString("call_log", "[]")) } catch (_: Throwable) { JSONArray() }

    @Throws(JSONException::class)
    fun record(c: Context, phone: String, kind: String, dur: Int) {
        // A call with an empty phone is not recorded and posts no notification.
        if (phone.isEmpty()) return
        val arr = log(c)
        val out = JSONArray()
        // The new entry goes in first and older entries are copied behind it, which keeps the log
        // newest first.
        out.put(JSONObject().put("phone", phone).put("kind", kind).put("dur", dur)
            .put("ts", System.currentTimeMillis()).put("seen", kind != "missed"))
        // Keeps at most 59 old entries, so the log never exceeds 60: with 60 stored, the new entry
        // plus the first 59 are kept and the oldest is dropped.
        for (i in 0 until min(arr.length(), 59)) out.put(arr.get(i))
        prefs(c).edit().putString("call_log", out.toString()).apply()
        // Tapping the missed-call notification switches to the recents tab before launching the
        // phone app.
        if (kind == "missed") HypePhoneNotify.post("Telefone", "ic_PhoneIcon.png", "Chamada perdida", HypePhoneRing.callerName(phone)) {
            tab = "recent"; HypePhone.launchApp("Telefone")
        }
        // If the dialer is open and no call is active, it is rebuilt so the new entry and badge
        // appear right away.
        if (HypePhoneApps.currentApp == "discador" && HypePhoneCalls.state == "idle") HypePhone.reopenApp()
    }

    /**
     * Counts entries whose seen flag is false. Entries without the key count as seen because the
     * default is true, and elements that are not objects are skipped.
     */
    fun missedCount(c: Context): Int {
        val arr = log(c)
        var n = 0
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            if (!o.optBoolean("seen", true)) n++
        }
        return n
    }

    /**
     * Edits the parsed objects in place and writes back only when at least one flag changed, so an
     * already-seen log is not rewritten on every view.
     */
    private fun markSeen(c: Context) {
        val arr = log(c)
        var dirty = false
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            if (!o.optBoolean("seen", true)) { o.put("seen", true); dirty = true }
        }
        if (dirty) prefs(c).edit().putString("call_log", arr.toString()).apply()
    }

    private fun makeLabel(a: Activity, s: String, size: Float, color: Int = TEXT, bold: Boolean = false) =
        TextView(a).apply { text = s; textSize = size; setTextColor(color); if (bold) typeface = Typeface.DEFAULT_BOLD }

    private fun icon(a: Activity, kind: String, size: Int, color: Int = TEXT, click: (() -> Unit)? = null) =
        HypePhoneIcons.make(a, kind, size, color, click)

    /**
     * The single path for every call button. An invalid number shows a toast and never reaches
     * HypePhoneCalls.
     */
    private fun dial(phone: String) {
        if (!HypePhone.validPhone(phone)) { HypePhone.appToast("Número inválido"); return }
        HypePhoneCalls.call(phone)
    }

    fun build(a: Activity, scr: FrameLayout) {
        // record compares against this value to decide whether to rebuild after logging a call.
        HypePhoneApps.currentApp = "discador"
        val root = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL; setBackgroundColor(BG)
            // Bottom padding keeps the tab bar clear of the gesture inset.
            setPadding(0, 0, 0, HypePhone.bottomGestureInset)
        }
        val body = FrameLayout(a)
        when (tab) {
            "keypad" -> keypad(a, body)
            "contacts" -> contacts(a, body)
            "voicemail" -> HypePhoneVoicemail.build(a, body)
            else -> recents(a, body)
        }
        // Zero height with weight 1 makes the body fill all space above the tab bar.
        root.addView(body, LinearLayout.LayoutParams(-1, 0, 1f))
        // Barra de abas (linha única, selo de não-lidas)
        val bar = LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL; setPadding(0, dp(8f), 0, dp(6f)); setBackgroundColor(BG)
        }
        // Read after the body is built. When recents is the open tab, markSeen has already run and
        // the count is zero; that badge is hidden for the selected tab anyway.
        val missed = missedCount(a)
        for ((key, label, ic) in listOf(
            Triple("recent", "Recentes", "clock"), Triple("contacts", "Contatos", "person"),
            Triple("keypad", "Teclado", "grid"), Triple("voicemail", "Correio de voz", "mic"))) {
            val col = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL }
            val sel = tab == key
            val iconBox = FrameLayout(a)
            val iconSize = dp(25f)
            iconBox.addView(icon(a, ic, iconSize, if (sel) BLUE else DIM), FrameLayout.LayoutParams(dp(25f), dp(25f), Gravity.CENTER))
            // The red voicemail badge shows the unread count only while another tab is selected.
            if (key == "voicemail" && HypePhoneVoicemail.unread > 0 && !sel) {
                val badge = makeLabel(a, HypePhoneVoicemail.unread.toString(), 8f, Color.WHITE, true).apply {
                    gravity = Gravity.CENTER; background = HypePhone.rbg(0xFFE53935.toInt(), 999f)
                }
                iconBox.addView(badge, FrameLayout.LayoutParams(dp(15f), dp(15f), Gravity.END or Gravity.TOP))
            }
            // Same badge rule for missed calls on the recents tab.
            if (key == "recent" && missed > 0 && !sel) {
                val badge = makeLabel(a, missed.toString(), 8f, Color.WHITE, true).apply {
                    gravity = Gravity.CENTER; background = HypePhone.rbg(0xFFE53935.toInt(), 999f)
                }
                iconBox.addView(badge, FrameLayout.LayoutParams(dp(15f), dp(15f), Gravity.END or Gravity.TOP))
            }
            col.addView(iconBox, LinearLayout.LayoutParams(dp(34f), dp(28f)))
            col.addView(makeLabel(a, label, 10.5f, if (sel) BLUE else DIM, sel).apply {
                gravity = Gravity.CENTER; setPadding(0, dp(3f), 0, 0); setMaxLines(1); ellipsize = TextUtils.TruncateAt.END
            }, LinearLayout.LayoutParams(-1, -2))
            // Rather than swapping the body in place, the whole app is rebuilt so the bar's colors
            // and badges are redrawn too.
            col.setOnClickListener {
                tab = key
                HypePhone.reopenApp()
            }
            // Equal weights split the bar into four columns of equal width.
            bar.addView(col, LinearLayout.LayoutParams(0, -2, 1f))
        }
        root.addView(bar)
        scr.addView(root, FrameLayout.LayoutParams(-1, -1))
    }

    // ---- Recentes ----
    private fun recents(a: Activity, box: FrameLayout) {
        val sv = ScrollView(a)
        val col = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        col.addView(makeLabel(a, "Recentes", 22f, TEXT, true).apply {
            setPadding(pad(), dp(14f), pad(), dp(8f))
        })
        val log = log(a)
        // Shows the empty message; the loop below then adds no rows.
        if (log.length() == 0) col.addView(makeLabel(a, "Nenhuma chamada ainda.", 12f, DIM).apply {
            gravity = Gravity.CENTER; setPadding(0, dp(40f), 0, 0)
        }, LinearLayout.LayoutParams(-1, -2))
        // The two formatters are created once per render and shared by all rows.
        val fT = SimpleDateFormat("HH:mm", Locale.getDefault())
        val fD = SimpleDateFormat("dd/MM", Locale.getDefault())
        for (i in 0 until log.length()) {
            val o = log.optJSONObject(i) ?: continue
            val phone = o.optString("phone"); val kind = o.optString("kind")
            val ts = o.optLong("ts"); val dur = o.optInt("dur")
            val name = HypePhoneRing.callerName(phone)
            val item = LinearLayout(a).apply {
                orientation = LinearLayout.HORIZONTAL; setGravity(Gravity.CENTER_VERTICAL)
                setPadding(pad(), dp(9f), pad(), dp(9f))
            }
            item.addView(HypePhone.avatarView(a, name, dp(42f)), LinearLayout.LayoutParams(dp(42f), dp(42f)))
            val txt = LinearLayout(a).apply {
                orientation = LinearLayout.VERTICAL; setPadding(dp(12f), 0, dp(6f), 0)
            }
            val missedKind = kind == "missed"
            txt.addView(makeLabel(a, name, 13.5f, if (missedKind) RED else TEXT, true).apply {
                maxLines = 1; ellipsize = TextUtils.TruncateAt.END
            })
            val sub = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
            // Outgoing calls get an up arrow and everything else a down arrow, turned 45 degrees
            // to a diagonal. Color is red for missed, green for outgoing, blue for incoming.
            val dir = icon(a, if (kind == "out") "arrow_up" else "arrow_down", dp(12f), if (missedKind) RED else if (kind == "out") GREEN else 0xFF5DA3FA.toInt())
            dir.rotation = 45f
            sub.addView(dir)
            // A duration is appended only when dur is above zero, so a missed call with dur 0
            // reads just "Perdida".
            val label = (if (kind == "missed") "Perdida" else if (kind == "out") "Feita" else "Recebida") +
                (if (dur > 0) " · " + HypePhoneWa.fmtDur(dur) else "")
            sub.addView(makeLabel(a, " $label", 10.5f, DIM))
            txt.addView(sub)
            item.addView(txt, LinearLayout.LayoutParams(0, -2, 1f))
            // Calls less than 24 hours old (86,400,000 ms) show HH:mm and older ones show dd/MM; a
            // call from 25 hours ago shows its date.
            item.addView(makeLabel(a, if (System.currentTimeMillis() - ts < 86_400_000L) fT.format(Date(ts)) else fD.format(Date(ts)), 10.5f, DIM).apply {
                setPadding(0, 0, dp(10f), 0)
            })
            // The phone icon dials straight away, while tapping the row opens the options sheet.
            item.addView(icon(a, "phone", dp(22f), GREEN) { dial(phone) })
            item.setOnClickListener { options(a, phone, name) }
            col.addView(item)
        }
        // Viewing the list marks every call seen. Row colors depend on kind, not on the flag, so
        // missed calls stay red.
        markSeen(a)
        sv.addView(col); box.addView(sv, FrameLayout.LayoutParams(-1, -1))
    }

    private fun options(a: Activity, phone: String, name: String) {
        // Actions are kept as label and lambda pairs, so the index the sheet returns selects the
        // matching lambda.
        val acts = arrayListOf<Pair<String, () -> Unit>>(
            "Ligar" to { dial(phone) },
            "Enviar mensagem" to { HypePhone.chatWith(phone) }
        )
        // "Salvar contato" is offered only for numbers that are not already in contacts.
        if (!HypePhone.contacts.containsKey(phone)) acts.add("Salvar contato" to { HypePhone.saveContact(a, phone, "") })
        // The label follows the current block state, but both choices go through askBlock.
        acts.add((if (HypePhone.blocked.contains(phone)) "Desbloquear" else "Bloquear") to { HypePhone.askBlock(a, phone) })
        HypeSheet.Builder(a).setTitle(name).setItems(acts.map { it.first }.toTypedArray()) { _, w -> acts[w].second() }.show()
    }

    // ---- Contatos ----
    private fun contacts(a: Activity, box: FrameLayout) {
        val sv = ScrollView(a)
        val col = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        // Cabeçalho com o "+" para criar contato.
        col.addView(LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(pad(), dp(8f), pad(), dp(8f))
            addView(makeLabel(a, "Contatos", 22f, TEXT, true), LinearLayout.LayoutParams(0, -2, 1f))
            addView(makeLabel(a, "+", 28f, BLUE).apply {
                gravity = Gravity.CENTER; contentDescription = "Novo contato"
                setOnClickListener { HypePhoneContacts.add(a) }
            }, LinearLayout.LayoutParams(dp(44f), dp(44f)))
        })
        // Cartão do próprio número (avatar grande + ícone de Bluetooth).
        col.addView(LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            background = HypePhone.rbg(CARD, dp(14f).toFloat()); setPadding(dp(12f), dp(12f), dp(12f), dp(12f))
            addView(HypePhone.avatarView(a, HypePhone.accountName, dp(48f)), LinearLayout.LayoutParams(dp(48f), dp(48f)))
            addView(LinearLayout(a).apply {
                orientation = LinearLayout.VERTICAL; setPadding(dp(12f), 0, dp(6f), 0)
                addView(makeLabel(a, "Meu número", 10.5f, GREEN, true))
                addView(makeLabel(a, HypePhone.fmtPhone(HypePhone.accountPhone), 17f, TEXT, true))
                addView(makeLabel(a, HypePhone.accountName.replace('_', ' '), 10.5f, DIM))
            }, LinearLayout.LayoutParams(0, -2, 1f))
            addView(icon(a, "bluetooth", dp(22f), 0xFF0A84FF.toInt()) { HypePhoneBt.open() })
        }, LinearLayout.LayoutParams(-1, -2).apply { setMargins(pad(), 0, pad(), dp(6f)) })
        // Lista: contatos salvos + conversas fora dos contatos, agrupada por inicial.
        val all = LinkedHashMap<String, String>()
        // Saved contacts go in first, sorted case-insensitively by name. LinkedHashMap keeps that
        // insertion order for the loop below.
        for ((id, n) in HypePhone.contacts.entries.sortedBy { it.value.lowercase() }) all[id] = n
        // Then come one-to-one chats with a phone number not already listed, appended in chatList
        // order under their display name.
        for (c in HypePhone.chatList()) if (!c.isGroup && c.phone.isNotEmpty() && !all.containsKey(c.phone))
            all[c.phone] = HypePhone.displayName(c.phone, c.profile)
        if (all.isEmpty()) col.addView(makeLabel(a, "Seus contatos e conversas aparecem aqui.", 12f, DIM).apply {
            gravity = Gravity.CENTER; setPadding(0, dp(40f), 0, 0)
        }, LinearLayout.LayoutParams(-1, -2))
        var lastInit = ""
        for ((id, name) in all) {
            // The section letter is the first letter in the name, uppercased; a name with no
            // letters, such as "123", goes under "#".
            val init = name.firstOrNull { it.isLetter() }?.uppercaseChar()?.toString() ?: "#"
            // A header is added only when the initial differs from the previous row's, so grouping
            // depends on the map's order.
            if (init != lastInit) {
                lastInit = init
                col.addView(makeLabel(a, init, 11f, GREEN, true).apply { setPadding(pad(), dp(10f), pad(), dp(2f)) })
            }
            col.addView(LinearLayout(a).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(pad(), dp(8f), pad(), dp(8f))
                addView(HypePhone.avatarView(a, name, dp(40f)), LinearLayout.LayoutParams(dp(40f), dp(40f)))
                val info = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(12f), 0, dp(6f), 0) }
                info.addView(makeLabel(a, name, 13.5f, TEXT, true).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END })
                info.addView(makeLabel(a, HypePhone.fmtPhone(id), 10.5f, DIM))
                addView(info, LinearLayout.LayoutParams(0, -2, 1f))
                if (HypePhone.blocked.contains(id)) addView(icon(a, "block", dp(18f), RED).apply { (layoutParams as LinearLayout.LayoutParams).rightMargin = dp(14f) })
                // A long press opens the same options sheet the recents rows use.
                setOnLongClickListener { options(a, id, name); true }
                addView(icon(a, "comment", dp(22f), TEXT) { HypePhone.chatWith(id) })
                addView(icon(a, "phone", dp(22f), GREEN) { dial(id) }.apply { (layoutParams as LinearLayout.LayoutParams).leftMargin = dp(18f) })
            })
        }
        sv.addView(col); box.addView(sv, FrameLayout.LayoutParams(-1, -1))
    }

    // ---- Teclado numérico ----
    private fun keypad(a: Activity, box: FrameLayout) {
        val wrap = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL }
        val numView = makeLabel(a, "", 28f).apply { gravity = Gravity.CENTER; maxLines = 1 }
        val subView = makeLabel(a, "", 11.5f, DIM).apply { gravity = Gravity.CENTER }
        val addRow = LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER; visibility = View.GONE
            setPadding(dp(12f), dp(6f), dp(14f), dp(6f)); background = HypePhone.rbg(CARD, 999f)
            addView(icon(a, "plus", dp(15f), BLUE), LinearLayout.LayoutParams(dp(15f), dp(15f)))
            addView(makeLabel(a, "  Adicionar contato", 12f, BLUE, true))
            setOnClickListener { if (HypePhone.validPhone(number)) HypePhone.saveContact(a, number, "") }
        }
        fun refresh() {
            // Adds a hyphen after the fifth digit, so "123456789" shows as "12345-6789". Five
            // digits or fewer show unchanged.
            val shown = if (number.length > 5) number.substring(0, 5) + "-" + number.substring(5) else number
            numView.text = shown
            // The subtitle shows a name only when callerName returns something other than the
            // formatted number, which means a known name was found.
            val nm = if (HypePhone.validPhone(number)) HypePhoneRing.callerName(number).takeIf { it != HypePhone.fmtPhone(number) } else null
            subView.text = nm ?: ""
            // The add-contact row appears only for a valid number that is not already saved and is
            // not the account's own number.
            addRow.visibility = if (HypePhone.validPhone(number) && !HypePhone.contacts.containsKey(number) && number != HypePhone.accountPhone) View.VISIBLE else View.GONE
        }
        refresh()
        // A weighted zero-height spacer pushes the display and keys toward the bottom.
        wrap.addView(View(a), LinearLayout.LayoutParams(1, 0, 1f))
        wrap.addView(numView, LinearLayout.LayoutParams(-1, -2))
        wrap.addView(subView, LinearLayout.LayoutParams(-1, -2))
        wrap.addView(addRow, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(8f); bottomMargin = dp(8f) })
        val sub = mapOf("2" to "ABC", "3" to "DEF", "4" to "GHI", "5" to "JKL", "6" to "MNO",
            "7" to "PQRS", "8" to "TUV", "9" to "WXYZ", "0" to "+")
        val keySize = dp(64f)
        for (row in listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf("*", "0", "#"))) {
            wrap.addView(LinearLayout(a).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER
                for (d in row) addView(LinearLayout(a).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER; background = HypePhone.rbg(CARD, 999f)
                    // Digit text is sized in pixels at 36% of keySize so it scales with the key;
                    // at 192 px per key that is about 69 px.
                    addView(makeLabel(a, d, 22f).apply { gravity = Gravity.CENTER; setTag(0x7f0f0001, true); setTextSize(TypedValue.COMPLEX_UNIT_PX, keySize * 0.36f) })
                    sub[d]?.let { addView(makeLabel(a, it, 7.5f, DIM, true).apply { gravity = Gravity.CENTER }) }
                    // Input stops at 9 characters and further presses are ignored. "*" and "#" are
                    // appended like digits.
                    setOnClickListener { if (number.length < 9) { number += d; refresh() } }
                }, LinearLayout.LayoutParams(keySize, keySize).apply { setMargins(dp(10f), dp(6f), dp(10f), dp(6f)) })
            })
        }
        wrap.addView(LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(0, dp(10f), 0, dp(14f))
            // An empty view the size of a key keeps the call button centered under the "0" column.
            addView(View(a), LinearLayout.LayoutParams(keySize, keySize).apply { setMargins(dp(10f), 0, dp(10f), 0) })
            addView(FrameLayout(a).apply {
                setBackground(HypePhone.rbg(GREEN, 999f))
                addView(icon(a, "phone", dp(28f), 0xFFFFFFFF.toInt()), FrameLayout.LayoutParams(dp(28f), dp(28f), Gravity.CENTER))
                setOnClickListener { dial(number) }
            }, LinearLayout.LayoutParams(keySize, keySize).apply { setMargins(dp(10f), 0, dp(10f), 0) })
            addView(FrameLayout(a).apply {
                addView(icon(a, "backspace", dp(26f), TEXT), FrameLayout.LayoutParams(dp(26f), dp(26f), Gravity.CENTER))
                // dropLast on an empty number leaves it empty; a long press clears it entirely.
                setOnClickListener { number = number.dropLast(1); refresh() }
                setOnLongClickListener { number = ""; refresh(); true }
            }, LinearLayout.LayoutParams(keySize, keySize).apply { setMargins(dp(10f), 0, dp(10f), 0) })
        })
        box.addView(wrap, FrameLayout.LayoutParams(-1, -1))
        // Runs after the whole keypad tree is built, so fitText sees every label.
        HypePhone.fitText(wrap)
    }
}
