/*
 * The Contatos app: saved contacts (HypePhone.contacts) with search, call, WhatsApp, SMS, share by
 * Bluetooth and delete, and the "new contact" sheet the dialer's + opens.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.util.Locale

/**
 * Holds no state of its own. Each build reads HypePhone.contacts and HypePhone.blocked again, so a
 * reopenApp is enough to show changes.
 */
object HypePhoneContacts {
    private const val BG = 0xFFF2F2F7.toInt()
    private fun dp(v: Float) = HypePhone.dpx(v)
    private fun t(a: Activity, s: String, size: Float, color: Int = Color.BLACK, bold: Boolean = false) = TextView(a).apply { text = s; textSize = size; setTextColor(color); if (bold) typeface = Typeface.DEFAULT_BOLD }

    /**
     * build is passed as the page builder, with the same background colour for both halves of the
     * pair.
     */
    fun open() { HypePhone.openPageFresh(::build, BG to BG) }

    /** New contact: the number first, then the name (HypePhone.saveContact asks for it). */
    fun add(a: Activity) {
        // A phone input type brings up the numeric keyboard. The sheet still accepts any text,
        // which is checked only after normalising.
        val i = HypeEditText(a).apply { hint = "Número"; inputType = InputType.TYPE_CLASS_PHONE }
        HypeSheet.Builder(a).setTitle("Novo contato").setView(i).setPositiveButton("Continuar") { _, _ ->
            val n = HypePhone.normPhone(i.text.toString())
            // An invalid number saves nothing and only shows a toast. Either way the sheet closes
            // after the button is pressed.
            if (HypePhone.validPhone(n)) HypePhone.saveContact(a, n, "") else HypePhone.appToast("Número inválido")
        }.setNegativeButton("Cancelar", null).show()
    }

    private fun build(a: Activity, scr: FrameLayout) {
        // Marks the page as current, which other code reads through HypePhoneApps.currentApp.
        HypePhoneApps.setCurrentApp("contatos")
        val col = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16f), HypePhone.statusBarHeight(), dp(16f), HypePhone.bottomGestureInset) }
        col.addView(LinearLayout(a).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(t(a, "Contatos", 30f, bold = true), LinearLayout.LayoutParams(0, -2, 1f))
            // The ＋ opens the same add sheet the dialer uses.
            addView(t(a, "＋", 28f, 0xFF007AFF.toInt()).apply { contentDescription = "Novo contato"; setOnClickListener { add(a) } })
        })
        val search = HypeEditText(a).apply { hint = "Buscar"; setSingleLine(true); background = HypePhone.rbg(0xFFE3E3E8.toInt(), 12f); setPadding(dp(12f), dp(8f), dp(12f), dp(8f)) }
        col.addView(search, LinearLayout.LayoutParams(-1, -2).apply { setMargins(0, dp(8f), 0, dp(10f)) })
        col.addView(LinearLayout(a).apply {
            gravity = Gravity.CENTER_VERTICAL; background = HypePhone.rbg(Color.WHITE, 12f); setPadding(dp(12f), dp(10f), dp(12f), dp(10f))
            // The account's own card sits above the list and is not part of the search.
            addView(HypePhone.avatarView(a, HypePhone.accountName, dp(44f)), LinearLayout.LayoutParams(dp(44f), dp(44f)))
            addView(LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(12f), 0, 0, 0); addView(t(a, HypePhone.accountName.replace('_', ' '), 16f, bold = true)); addView(t(a, "Meu número: " + HypePhone.fmtPhone(HypePhone.accountPhone), 13f, Color.GRAY)) })
        })
        val list = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        // fill is a local function that captures list. The first call and the search listener
        // therefore rebuild the same container, clearing it each time before adding rows.
        fun fill(q: String) {
            list.removeAllViews()
            // A name matches case-insensitively and a number matches as a plain substring.
            // Example: "ana" matches "Ana" and "Mariana", and "55" matches any number containing
            // 55. Sorting by the lowercased name with Locale.ROOT keeps the order independent of
            // the device language.
            val items = HypePhone.contacts.entries.filter { q.isEmpty() || it.value.contains(q, true) || it.key.contains(q) }.sortedBy { it.value.lowercase(Locale.ROOT) }
            // The empty text tells "no contacts at all" apart from "no match for this query".
            if (items.isEmpty()) list.addView(t(a, if (HypePhone.contacts.isEmpty()) "Nenhum contato salvo" else "Nenhum resultado", 15f, Color.GRAY).apply { setPadding(0, dp(16f), 0, 0) })
            for ((number, name) in items) list.addView(LinearLayout(a).apply {
                gravity = Gravity.CENTER_VERTICAL; setPadding(0, dp(9f), 0, dp(9f)); contentDescription = name
                addView(HypePhone.avatarView(a, name, dp(38f)), LinearLayout.LayoutParams(dp(38f), dp(38f)))
                // A blocked number gets the " · bloqueado" suffix, read from HypePhone.blocked at
                // build time.
                addView(LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(12f), 0, 0, 0); addView(t(a, name, 16f)); addView(t(a, HypePhone.fmtPhone(number) + if (number in HypePhone.blocked) " · bloqueado" else "", 12f, Color.GRAY)) }, LinearLayout.LayoutParams(0, -2, 1f))
                setOnClickListener {
                    // Each label is paired with its action, so the index w from setItems selects
                    // the matching lambda. The menu order is the list order. The block label
                    // reflects the blocked state when the row is tapped. A delete removes the
                    // local entry and redraws only after phoneAction accepts it.
                    val acts = listOf<Pair<String, () -> Unit>>("Ligar" to { HypePhoneCalls.call(number) }, "WhatsApp" to { HypePhone.launchApp("WhatsApp"); HypePhone.chatWith(number) }, "SMS" to { HypePhone.chatWith(number, 2) },
                        "Compartilhar por Bluetooth" to { HypePhoneBt.open(number) }, (if (number in HypePhone.blocked) "Desbloquear" else "Bloquear") to { HypePhone.askBlock(a, number) },
                        "Apagar contato" to { if (PhoneBridge.phoneAction(1, PhoneBridge.WA_DELETECONTACT, 0, number, "")) { HypePhone.contacts.remove(number); HypePhone.reopenApp() } })
                    HypeSheet.Builder(a).setTitle(name).setMessage(HypePhone.fmtPhone(number)).setItems(acts.map { it.first }.toTypedArray()) { _, w -> acts[w].second() }.show()
                }
            })
            // fitText runs after every fill, so rows added by a search get it too.
            HypePhone.fitText(list)
        }
        // The first fill uses an empty query, so every contact is listed.
        fill("")
        // Only afterTextChanged does work. The text is trimmed, and a null Editable becomes an
        // empty query that lists everything.
        search.addTextChangedListener(object : TextWatcher { override fun beforeTextChanged(s: CharSequence?, st: Int, c: Int, af: Int) {}; override fun onTextChanged(s: CharSequence?, st: Int, b: Int, c: Int) {}; override fun afterTextChanged(s: Editable?) { fill(s?.toString()?.trim().orEmpty()) } })
        col.addView(list)
        // The ScrollView wraps the whole column, so the header and search field scroll together
        // with the list.
        scr.addView(ScrollView(a).apply { addView(col) }, FrameLayout.LayoutParams(-1, -1))
    }
}
