/*
 * Contact sharing by Bluetooth between nearby phones: scan (SYS_BT_SCAN), send a card to one
 * (SYS_BT_SEND), answer an offered card (SYS_BT_ANSWER). Pushes: btNearby {items[{id,name}]},
 * btOffer {from, name, phone}, btResult {ok, msg}.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject

/**
 * Singleton that keeps one sharing session across page rebuilds: the card on offer, the last scan
 * result and whether a scan is in flight. build reads all three, so open, the retry button and
 * onPush set them before asking HypePhone to redraw.
 */
object HypePhoneBt {
    private const val BG = 0xFFF2F2F7.toInt()
    /**
     * Null means no scan result has arrived since the last open or retry. An empty array means a
     * scan finished and found no phones. build shows a different text for each case.
     */
    private var nearby: JSONArray? = null
    /**
     * An empty string stands for the account's own number. Any other value is a contact number,
     * which SYS_BT_SEND receives unchanged.
     */
    private var card = ""
    /**
     * Holds whatever PhoneBridge returned for the scan request. While nearby is null, true shows
     * "Procurando…" and false shows "Bluetooth indisponível".
     */
    private var scanning = false
    private fun dp(v: Float) = HypePhone.dpx(v)
    private fun t(a: Activity, s: String, size: Float, color: Int = Color.BLACK, bold: Boolean = false) = TextView(a).apply { text = s; textSize = size; setTextColor(color); if (bold) typeface = Typeface.DEFAULT_BOLD }

    /** Shares the own number, or the given contact's card. */
    fun open(phone: String = "") {
        // The state is reset and the scan is requested before the page is built. That way the
        // first render already shows either the searching text or the unavailable text.
        card = phone; nearby = null; scan()
        HypePhone.openPageFresh(::build, BG to BG)
    }
    private fun scan() { scanning = PhoneBridge.phoneAction(0, PhoneBridge.SYS_BT_SCAN, 0, "", "") }

    private fun build(a: Activity, scr: FrameLayout) {
        HypePhoneApps.setCurrentApp("bluetooth")
        val col = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16f), HypePhone.statusBarHeight(), dp(16f), HypePhone.bottomGestureInset) }
        col.addView(t(a, "Compartilhar contato", 26f, bold = true))
        // With card "" the line reads "Seu número" plus the formatted account phone. A saved
        // number shows the contact name, a dot and the number. An unsaved number shows the
        // formatted number on both sides of the dot.
        val what = if (card.isEmpty()) "Seu número " + HypePhone.fmtPhone(HypePhone.accountPhone) else (HypePhone.contacts[card] ?: HypePhone.fmtPhone(card)) + " · " + HypePhone.fmtPhone(card)
        col.addView(t(a, what, 14f, Color.GRAY).apply { setPadding(0, dp(6f), 0, dp(14f)) })
        col.addView(t(a, "Telefones por perto", 13f, 0xFF6D6D72.toInt(), true))
        val list = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; background = HypePhone.rbg(Color.WHITE, 12f) }
        // Copying the field into a local lets the null check smart-cast for the three branches
        // below. In the list branch, entries that are not JSON objects are skipped.
        val items = nearby
        if (items == null) list.addView(t(a, if (scanning) "Procurando…" else "Bluetooth indisponível", 15f, Color.GRAY).apply { setPadding(dp(14f), dp(12f), 0, dp(12f)) })
        else if (items.length() == 0) list.addView(t(a, "Nenhum telefone por perto", 15f, Color.GRAY).apply { setPadding(dp(14f), dp(12f), 0, dp(12f)) })
        else for (i in 0 until items.length()) { val o = items.optJSONObject(i) ?: continue
            list.addView(LinearLayout(a).apply {
                gravity = Gravity.CENTER_VERTICAL; setPadding(dp(14f), dp(12f), dp(14f), dp(12f))
                addView(HypePhoneIcons.Icon(a, "bluetooth", 0xFF0A84FF.toInt()), LinearLayout.LayoutParams(dp(22f), dp(22f)))
                // Underscores in the name become spaces for display. The send toast and the
                // incoming offer apply the same replacement.
                addView(t(a, o.optString("name").replace('_', ' '), 16f).apply { setPadding(dp(10f), 0, 0, 0) }, LinearLayout.LayoutParams(0, -2, 1f))
                addView(t(a, "Enviar", 15f, 0xFF007AFF.toInt(), true))
                // The toast appears only when phoneAction accepts the send. A missing id is sent
                // as 0 by optInt. The real outcome arrives later as a btResult push.
                setOnClickListener { if (PhoneBridge.phoneAction(0, PhoneBridge.SYS_BT_SEND, o.optInt("id"), card, "")) HypePhone.appToast("Enviando para ${o.optString("name").replace('_', ' ')}…") }
            })
        }
        col.addView(list, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6f) })
        // The retry clears the list and requests a new scan before reopenApp redraws, so the page
        // falls back to the searching state.
        col.addView(t(a, "Procurar de novo", 15f, 0xFF007AFF.toInt()).apply { setPadding(0, dp(14f), 0, 0); setOnClickListener { nearby = null; scan(); HypePhone.reopenApp() } })
        scr.addView(ScrollView(a).apply { addView(col) }, FrameLayout.LayoutParams(-1, -1))
    }

    fun onPush(action: String, p: JSONObject) {
        // A btNearby push without items stores an empty array, so the page shows "Nenhum telefone
        // por perto". It redraws only if the Bluetooth page is current and the phone is open;
        // otherwise the list waits for the next build. btResult prefers the pushed msg and falls
        // back on the ok flag.
        when (action) {
            "btNearby" -> { nearby = p.optJSONArray("items") ?: JSONArray(); scanning = false; if (HypePhoneApps.currentApp == "bluetooth" && HypePhone.isOpen()) HypePhone.reopenApp() }
            "btResult" -> HypePhone.appToast(p.optString("msg").ifEmpty { if (p.optBoolean("ok")) "Contato enviado" else "Não foi possível enviar" })
            "btOffer" -> {
                // Without an activity the offer is dropped and no answer is sent.
                val a = HypePhone.activity() ?: return
                val from = p.optInt("from"); val phone = HypePhone.normPhone(p.optString("phone")); val name = p.optString("name").replace('_', ' ')
                // The phone is opened first so the sheet shows over it.
                if (!HypePhone.isShowing()) HypePhone.open(a)
                // Both buttons answer with the sender's id, "0" to decline and "1" to accept. The
                // contact is saved only on accept, after the answer has been sent.
                HypeSheet.Builder(a).setTitle("Contato recebido").setMessage("$name\n${HypePhone.fmtPhone(phone)}")
                    .setNegativeButton("Recusar") { _, _ -> PhoneBridge.phoneAction(0, PhoneBridge.SYS_BT_ANSWER, from, "0", "") }
                    .setPositiveButton("Salvar") { _, _ -> PhoneBridge.phoneAction(0, PhoneBridge.SYS_BT_ANSWER, from, "1", ""); HypePhone.saveContact(a, phone, name) }.show()
            }
        }
    }
}
