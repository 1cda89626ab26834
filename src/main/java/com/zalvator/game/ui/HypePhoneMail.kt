/*
 * Runs the phone's mail app as a singleton that holds the inbox items, the open message and
 * request state, and redraws when push replies arrive. open shows a page built by build, which
 * lays out a header and a scroll area whose inner layout is kept in list; draw refills only that
 * layout from the shared fields. request sends an action through PhoneBridge.phoneAction tagged
 * with a new serial, and onPush accepts only replies for this account carrying the current serial.
 * A 12-second timer turns an unanswered request into an error message.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONException
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object HypePhoneMail {
  private const val bg = 0xFFF7F8FA.toInt()
  private const val ink = 0xFF172337.toInt()
  private const val blue = 0xFF2468D5.toInt()
  private val handler = Handler(Looper.getMainLooper())
  /**
   * Inbox entries in arrival order; onPush keeps each id at most once.
   */
  private val items = ArrayList<JSONObject>()
  /**
   * Id of the opened message; 0 means the inbox list is showing.
   */
  private var selected = 0
  private var detail: JSONObject? = null
  private var serial = 0
  private var waiting = false
  private var error = ""
  private var more = false
  /**
   * True when the pending request loads older items, so the reply is added to items instead of
   * replacing them.
   */
  private var append = false
  /**
   * Cursor from the last page reply, sent as the id when loading older items.
   */
  private var next = 0
  /**
   * Id of the message whose read request is pending.
   */
  private var readId = 0
  /**
   * Content layout of the current page; draw does nothing while it is null.
   */
  private var list: LinearLayout? = null
  private fun d(f: Float) = HypePhone.dpx(f)
  private fun text(a: Activity, s: String, size: Float, color: Int = ink) = TextView(a).apply {
    text = s; textSize = size; setTextColor(color)
  }
  /**
   * Replies redraw the screen only while the phone is open on this app.
   */
  private fun active() = HypePhone.isOpen() && HypePhoneApps.currentApp == "mail"

  /**
   * Bumping serial makes replies and timeouts from before the reset stale.
   */
  fun reset() { serial++; waiting = false; items.clear(); selected = 0; detail = null; list = null; next = 0; more = false; error = "" }
  fun open() {
    selected = 0; detail = null; error = ""
    // Back from an open message returns to the inbox; back from the inbox goes home.
    HypePhone.openPageFresh(::build, bg to bg, { if (selected > 0) { selected = 0; detail = null; HypePhone.reopenApp() } else HypePhone.home() })
    request(1, 0)
  }
  private fun request(action: Int, id: Int) {
    // Each request gets a fresh serial so late replies and timeouts of older requests are ignored.
    val current = if (serial >= 999_999_998) 1 else serial + 1; serial = current; waiting = action != 3; error = ""
    // Only a list request with a nonzero cursor appends; request(1, 0) replaces the list.
    append = action == 1 && id > 0
    // If the bridge refuses the call, waiting is cleared at once, so no spinner is drawn.
    if (!PhoneBridge.phoneAction(8, action, id, current.toString(), "")) { waiting = false; error = "Conecte o telefone para atualizar." }
    HypePhone.activity()?.let { draw(it) }
    handler.postDelayed({ if (current == serial && waiting) { waiting = false; error = "Não foi possível carregar. Toque em Atualizar."; if (active()) HypePhone.activity()?.let { draw(it) } } }, 12_000L)
  }

  fun build(a: Activity, host: FrameLayout) {
    // Setting currentApp makes active() true, which lets push replies redraw this page.
    HypePhoneApps.currentApp = "mail"
    val root = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(bg); setPadding(d(16f), d(12f), d(16f), 0) }
    root.addView(LinearLayout(a).apply {
      gravity = Gravity.CENTER_VERTICAL
      addView(text(a, if (selected > 0) "Caixa de entrada" else "E-mail", if (selected > 0) 18f else 28f).apply {
        typeface = Typeface.DEFAULT_BOLD
        setOnClickListener { if (selected > 0) { selected = 0; detail = null; HypePhone.reopenApp() } }
      }, LinearLayout.LayoutParams(0, d(48f), 1f))
      addView(text(a, "Atualizar", 13f, blue).apply {
        gravity = Gravity.CENTER
        setPadding(d(8f), 0, 0, 0)
        // Refreshes the open message or the inbox; taps are ignored while a reply is pending.
        setOnClickListener { if (!waiting) request(if (selected > 0) 2 else 1, selected) }
      })
    })
    if (selected == 0) root.addView(text(a, "Avisos da cidade, sempre com você.", 12f, 0xFF738096.toInt()).apply { setPadding(0, 0, 0, d(14f)) })
    val content = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(0, d(8f), 0, d(18f)); list = this }
    root.addView(ScrollView(a).apply { isFillViewport = true; addView(content) }, LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

    host.addView(root, FrameLayout.LayoutParams(-1, -1))
    draw(a)
  }

  /**
   * The created field holds seconds, so it is multiplied by 1000 for Date; a missing field gives
   * the epoch.
   */
  private fun date(o: JSONObject): String =
    SimpleDateFormat("dd MMM, HH:mm", Locale("pt", "BR")).format(Date(o.optLong("created") * 1000L))

  private fun draw(a: Activity) {
    val root = list ?: return
    root.removeAllViews()
    if (error.isNotEmpty()) root.addView(text(a, error, 14f, 0xFF737D8D.toInt()).apply { setPadding(0, d(18f), 0, d(18f)) })
    if (selected > 0) {
      // Stale detail from another message is never shown; the title and body appear only once the
      // matching reply arrives.
      val o = detail?.takeIf { it.optInt("id") == selected }
      if (o != null) {
        root.addView(text(a, o.optString("title"), 23f).apply { typeface = Typeface.DEFAULT_BOLD; setPadding(0, d(10f), 0, d(18f)) })
        root.addView(text(a, o.optString("sender"), 14f, blue).apply { typeface = Typeface.DEFAULT_BOLD })
        root.addView(text(a, date(o), 12f, 0xFF738096.toInt()).apply { setPadding(0, d(5f), 0, d(24f)) })
        root.addView(text(a, o.optString("body"), 16f).apply { setLineSpacing(d(4f).toFloat(), 1f); setTextIsSelectable(true) })
      }
    } else {
      items.forEach { o ->
        root.addView(LinearLayout(a).apply {
          orientation = LinearLayout.VERTICAL; setPadding(d(14f), d(15f), d(14f), d(15f)); background = HypePhone.rbg(0xFFFFFFFF.toInt(), 14f)
          // Clears the old detail before asking for the new one, so the page shows only a spinner
          // until the reply comes.
          setOnClickListener { selected = o.optInt("id"); detail = null; HypePhone.reopenApp(); request(2, selected) }
          addView(LinearLayout(a).apply {
            gravity = Gravity.CENTER_VERTICAL
            if (!o.optBoolean("read")) addView(View(a).apply { background = HypePhone.rbg(blue, 4f) }, LinearLayout.LayoutParams(d(7f), d(7f)).apply { rightMargin = d(7f) })
            addView(text(a, o.optString("sender"), 13f, blue).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }, LinearLayout.LayoutParams(0, -2, 1f))
          })
          addView(text(a, o.optString("title"), 16f).apply { typeface = if (o.optBoolean("read")) Typeface.DEFAULT else Typeface.DEFAULT_BOLD; maxLines = 3; setPadding(0, d(8f), 0, d(8f)) })
          addView(text(a, date(o), 11f, 0xFF738096.toInt()))
        }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = d(9f) })
      }
      // The empty-inbox notice appears only when nothing is pending and there is no error.
      if (items.isEmpty() && !waiting && error.isEmpty()) {
        root.addView(ImageView(a).apply { setImageDrawable(HypePhone.appIcon(a, "E-mail")); alpha = 0.85f },
          LinearLayout.LayoutParams(d(54f), d(54f)).apply { gravity = Gravity.CENTER; topMargin = d(40f); bottomMargin = d(18f) })
        root.addView(text(a, "Sua caixa está em dia", 19f).apply { gravity = Gravity.CENTER; typeface = Typeface.DEFAULT_BOLD })
        root.addView(text(a, "Os avisos de vendas, imóveis e organizações aparecerão aqui.", 14f, 0xFF738096.toInt()).apply {
          gravity = Gravity.CENTER; setPadding(d(8f), d(12f), d(8f), 0)
        })
      }
      // Hidden while waiting, so older pages cannot be requested twice at once.
      if (more && !waiting) root.addView(text(a, "Carregar anteriores", 14f, blue).apply {
        gravity = Gravity.CENTER; setPadding(0, d(16f), 0, d(16f)); setOnClickListener { request(1, next) }
      })
    }
    if (waiting) root.addView(ProgressBar(a), LinearLayout.LayoutParams(d(28f), d(28f)).apply { gravity = Gravity.CENTER; topMargin = d(24f) })
  }

  @Throws(JSONException::class)
  fun onPush(action: String, o: JSONObject) {
    // A new-mail push reloads the first page only when the inbox list is visible and idle.
    if (action == "mailNew") {
      if (o.optInt("account") == HypePhone.accountId && active() && selected == 0 && !waiting) request(1, 0)
      return
    }
    // Drops replies for other accounts and replies to older requests.
    if (o.optInt("account") != HypePhone.accountId || o.optInt("request") != serial) return
    waiting = false
    when (action) {
      "mailPage" -> {
        // A first-page reply replaces items; an older-page reply is added to them.
        if (!append) items.clear()
        o.optJSONArray("items")?.let { arr -> for (index in 0 until arr.length()) arr.optJSONObject(index)?.let { item ->
          if (items.none { it.optInt("id") == item.optInt("id") }) items.add(item)
        } }
        next = o.optInt("next"); more = o.optBoolean("more")
      }
      "mailDetail" -> {
        // A detail reply for a message that is no longer open is not kept, but waiting has already
        // been cleared, so the page is redrawn without it.
        if (o.optInt("id") != selected) { if (active()) HypePhone.activity()?.let { draw(it) }; return }
        detail = o; val expectedId = selected; val expectedSerial = serial
        // After 250 ms, sends action 3 for the message only if it is still open and no newer
        // request has been made.
        handler.postDelayed({ if (active() && selected == expectedId && serial == expectedSerial) { readId = expectedId; request(3, expectedId) } }, 250L)
      }
      "mailRead" -> items.firstOrNull { it.optInt("id") == readId }?.put("read", true)
      "mailError" -> error = o.optString("text", "Caixa de entrada indisponível.")
    }
    // Redraws after every accepted reply, including a mailDetail reply that a later check leaves
    // unused.
    if (active()) HypePhone.activity()?.let { draw(it) }
  }
}
