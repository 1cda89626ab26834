/*
 * Runs the phone's "Rede Sombra" app in three views: a home list of categories, the topic list of
 * one category, and a single topic thread. `page` and `build` rebuild the screen from the shared
 * singleton state. `load` picks which request to send, and `send` passes it to
 * `PhoneBridge.phoneAction` with a single-request guard and a timeout. Replies come back through
 * `onPush`, which drops any that belong to a different view and redraws the list. Until the first
 * `deepIdentity` push sets `supportsTopics`, every load is an identity request, and a `false`
 * answer sends category pages to `HypePhoneDeepWebLegacy` instead.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object HypePhoneDeepWeb {
  /**
   * `names` and `images` are parallel lists indexed by category. Indices 0–2 open
   * `HypePhoneFamily` screens, and only 3–8 are shown as topic pages here.
   */
  private val names = listOf("Contato de Família", "Contato de Lavagem", "Contato Canabis", "Encontros", "Mercado Negro · Fórum Sombra", "Arsenal", "Substâncias", "Lavanderia", "Rede de Serviços")
  private val images = listOf("family.png", "launder.png", "canabis.png", "meet.png", "shadow.png", "arsenal.webp", "substances.png", "laundry.png", "services.png")
  /**
   * `pending` blocks a second request while one is in flight. `serial` is bumped by every send and
   * page change so older timeouts can tell they are stale. `cached` holds the last rendered
   * payload text.
   */
  private var alias = ""; private var category = -1; private var topic = 0; private var pending = false; private var serial = 0; private var cached = ""
  /**
   * `supportsTopics` is null until a `deepIdentity` push answers. `legacy` routes all pushes to
   * the legacy module while it owns the screen.
   */
  private var expires = 0L; private var submitted: String? = null; private var supportsTopics: Boolean? = null; private var legacy = false
  private const val BG = 0xFF111114.toInt(); private const val CARD = 0xFF222226.toInt(); private const val TEXT = 0xFFF4F4F6.toInt()
  private const val MUTED = 0xFFAAAAB3.toInt(); private const val ACCENT = 0xFFF1A5B6.toInt()
  private var panel: LinearLayout? = null; private var content: LinearLayout? = null; private var status: TextView? = null
  private var scroll: ScrollView? = null; private var draft: EditText? = null; private var clock: TextView? = null; private var threadTitle: TextView? = null
  private var homeAlias: TextView? = null
  /**
   * `active` also requires the panel to be attached, so every delayed callback can check it and do
   * nothing once the page has closed or been replaced.
   */
  private fun dp(value: Int) = HypePhone.dpx(value); private fun active() = HypePhone.isOpen() && HypePhoneApps.currentApp == "deepweb" && panel?.isAttachedToWindow == true

  /**
   * Clearing the view fields and bumping `serial` makes any pending timeout or poll find no panel
   * and stop.
   */
  fun resetAccount() { HypePhoneDeepWebLegacy.resetAccount(); legacy = false; supportsTopics = null; alias = ""; category = -1; topic = 0; pending = false; serial++; submitted = null; panel = null; content = null; scroll = null; status = null; homeAlias = null; draft = null; clock = null; threadTitle = null }
  /**
   * `id` is 1-based: `open(4)` gives `id - 1 = 3` and opens `page(3, 0)`, and `open(0)` or a
   * negative id shows home. An id of zero or less also clears `supportsTopics`, so the next load
   * asks for identity again.
   */
  fun open(id: Int = 0) {
    legacy = false
    if (id <= 0) supportsTopics = null
    when (id - 1) {
      0 -> HypePhoneFamily.open()
      1 -> HypePhoneFamily.openLaundry()
      2 -> HypePhoneFamily.openCannabis()
      in 3..8 -> page(id - 1, 0)
      else -> page(-1, 0)
    }
  }

  /**
   * Clearing `cached` makes the first reply on the new page redraw even if it matches the last
   * one, and bumping `serial` cancels the previous page's timeout. Back goes from thread to topic
   * list, then to home, then to the phone's home screen.
   */
  private fun page(cat: Int, thread: Int) {
    category = cat; topic = thread; pending = false; serial++; cached = ""; expires = 0L; submitted = null
    HypePhone.openPageFresh(::build, Pair(BG, BG)) { if (topic != 0) page(category, 0) else if (category >= 0) open(0) else HypePhone.home() }
  }

  private fun text(a: Activity, value: String, size: Float, color: Int = TEXT) = TextView(a).apply { text = value; textSize = size; setTextColor(color); includeFontPadding = false }
  internal fun surface(a: Activity, color: Int = CARD, border: Int = 0xFF303036.toInt(), radius: Float = 12f): GradientDrawable = GradientDrawable().apply { setColor(color); cornerRadius = HypePhone.dpx(radius).toFloat(); setStroke(1, border) }
  private fun input(a: Activity, hint: String) = HypeEditText(a).apply { this.hint = hint; textSize = 12f; setTextColor(TEXT); setHintTextColor(MUTED); setPadding(dp(10), dp(8), dp(10), dp(8)); background = surface(a, 0xFF1A1A1F.toInt()) }
  private fun card(a: Activity, label: String, primary: Boolean = false, action: () -> Unit) = text(a, label, 12f, if (primary) BG else TEXT).apply { gravity = Gravity.CENTER; setPadding(dp(10), dp(10), dp(10), dp(10)); background = if (primary) HypePhone.rbg(ACCENT, 10f) else surface(a); setOnClickListener { action() } }

  private fun build(a: Activity, host: FrameLayout) {
    // Thread-only and home-only view references are dropped so pushes don't write into views from
    // the previous page.
    HypePhoneApps.currentApp = "deepweb"; homeAlias = null; draft = null; clock = null; threadTitle = null
    panel = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(BG); setPadding(dp(12), dp(14), dp(12), HypePhone.bottomGestureInset) }
    val page = panel!!
    page.addView(LinearLayout(a).apply { gravity = Gravity.CENTER_VERTICAL
      // This is the same back order that `page` registers with `HypePhone`.
      addView(card(a, "‹") { if (topic != 0) page(category, 0) else if (category >= 0) open(0) else HypePhone.home() })
      addView(text(a, if (category < 0) "Rede Sombra" else names[category], 17f).apply { setPadding(dp(10), 0, dp(4), 0); typeface = Typeface.DEFAULT_BOLD }, LinearLayout.LayoutParams(0, -2, 1f))
      // New topics can be started only from a category's topic list, not from home or inside a
      // thread.
      if (category >= 0 && topic == 0) addView(card(a, "Novo tópico", true) { create(a) })
    })
    if (topic > 0) page.addView(LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; background = surface(a, 0xFF1A1A1F.toInt()); setPadding(dp(10), dp(6), dp(10), dp(6))
      threadTitle = text(a, "", 15f).apply { typeface = Typeface.DEFAULT_BOLD }; addView(threadTitle)
      clock = text(a, "", 10f, ACCENT); addView(clock)
    }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(7) })
    // Tapping the status line retries the current load, which is how the "Sem resposta" message is
    // meant to be used.
    status = text(a, "", 10f, MUTED).apply { setPadding(0, dp(7), 0, dp(7)); setOnClickListener { load() } }; page.addView(status)
    content = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
    scroll = ScrollView(a).apply { addView(content) }; page.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
    if (category < 0) home(a, content!!)
    if (topic > 0) composer(a, page)
    // Loading is deferred until the view is attached, and it is skipped if another page has
    // replaced this panel in the meantime.
    host.addView(page); page.post { if (panel !== page || !active()) return@post; load(); if (category >= 0) poll(page) }
  }

  private fun home(a: Activity, list: LinearLayout) {
    // The alias label is shown only on home and copies the alias to the clipboard when it is not
    // empty.
    homeAlias = text(a, alias, 9f, MUTED).apply { typeface = Typeface.MONOSPACE; setPadding(0, 0, 0, dp(8)); setOnClickListener { if (alias.isNotEmpty()) { (a.getSystemService(Activity.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("Identificador Deep Web", alias)); HypePhone.appToast("Identificador copiado") } } }.also { list.addView(it) }
    // Section headers are inserted before category 0 and before category 4.
    names.indices.forEach { index -> if (index == 0 || index == 4) list.addView(text(a, if (index == 0) "Contatos e encontros" else "Mercado e serviços", 11f, MUTED).apply { setPadding(dp(7), dp(12), 0, dp(6)) })
      // `index + 1` turns the list position into `open`'s 1-based id.
      list.addView(LinearLayout(a).apply { gravity = Gravity.CENTER_VERTICAL; background = HypePhone.rbg(CARD, 9f); setPadding(dp(9), dp(6), dp(9), dp(6)); setOnClickListener { open(index + 1) }
        addView(ImageView(a).apply { setImageBitmap(HypeInventory.loadAsset(a, "hypephone/deepweb/${images[index]}")); scaleType = ImageView.ScaleType.FIT_CENTER }, LinearLayout.LayoutParams(dp(25), dp(24)))
        addView(text(a, names[index], 12f).apply { setPadding(dp(9), dp(3), 0, dp(3)) }, LinearLayout.LayoutParams(0, -2, 1f))
        addView(text(a, "›", 16f, MUTED))
      }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(3) })
    }
  }

  /**
   * The order of these checks matters. An unknown capability always sends the identity request
   * (action 12, id 0), and that reply triggers another `load` through `onPush`. After that, a
   * thread asks `T:open` and a topic list asks `T:list`.
   */
  private fun load() {
    if (supportsTopics == null) send(12, 0, "")
    else if (supportsTopics == false && category >= 0) legacyCategory()
    else if (topic > 0) send(12, topic, "T:open")
    else if (category >= 0) send(12, category, "T:list")
    else send(12, 0, "")
  }

  /**
   * Categories below 3 never reach this method. Category 7 opens the family laundry screen without
   * setting `legacy`, so later pushes still arrive here.
   */
  private fun legacyCategory() {
    if (!active() || category < 3) return
    when (category) { 3 -> { legacy = true; HypePhoneDeepWebLegacy.open(4) }; 4 -> { legacy = true; HypePhoneDeepWebLegacy.open(1) }; 5 -> { legacy = true; HypePhoneDeepWebLegacy.open(5) }; 6 -> { legacy = true; HypePhoneDeepWebLegacy.open(6) }; 7 -> HypePhoneFamily.openLaundry(); 8 -> { legacy = true; HypePhoneDeepWebLegacy.open(3) } }
  }

  /**
   * Every 4 seconds this refreshes the thread clock and reloads, rescheduling itself until the
   * panel changes, closes, or shows home. A poll that lands while a request is pending is dropped
   * inside `send`.
   */
  private fun poll(root: View) { root.postDelayed({ if (panel !== root || !active() || category < 0) return@postDelayed
    if (expires > 0) clock?.text = remaining(expires); load(); poll(root) }, 4000L) }
  /**
   * For `T:reply`, the body is kept in `submitted` so `deepSent` can compare it with the draft.
   * The timeout fires only if no later `send` or `page` has changed `serial` and the request is
   * still pending. It waits 1.5 s for `T:wa` and 10 s otherwise.
   */
  private fun send(action: Int, id: Int, resolved: String, body: String = "") { if (!active() || pending || HypePhoneSettings.blockedByAirplane()) return; if (resolved == "T:reply") submitted = body; pending = true; val expected = ++serial; if (action == 13) status?.text = "Enviando..."; PhoneBridge.phoneAction(0, action, id, resolved, body); panel?.postDelayed({ if (expected == serial && pending && active()) { pending = false; status?.text = "Sem resposta. Toque para atualizar." } }, if (resolved == "T:wa") 1500L else 10000L) }
  /**
   * Byte limits count the UTF-8 encoding, so a 30-character title made of two-byte characters is
   * 60 bytes and is rejected.
   */
  private fun create(a: Activity) { if (pending || category < 3 || topic > 0 || supportsTopics != true) return; val box = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), 0, dp(16), 0) }; val title = input(a, "Título").apply { isSingleLine = true }; val body = input(a, "Mensagem inicial").apply { minLines = 2 }; box.setBackgroundColor(BG); box.addView(title); box.addView(body, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
    val dialog = AlertDialog.Builder(a).setTitle("Novo tópico").setView(box).setNegativeButton("Cancelar", null).setPositiveButton("Publicar", null).create()
    // The positive button's listener is replaced after the dialog is shown, so a validation error
    // keeps the dialog open instead of dismissing it.
    dialog.setOnShowListener { dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
      val name = title.text.toString().trim(); val message = body.text.toString().trim()
      if (name.isEmpty() || name.toByteArray().size > 54) title.error = "Use de 1 a 54 bytes" else if (message.isEmpty() || message.toByteArray().size > 240) body.error = "Mensagem muito longa ou vazia" else if (!pending && active()) { send(13, category, "T:new:$name", message); dialog.dismiss() }
    } }; dialog.show() }
  private fun composer(a: Activity, page: LinearLayout) { page.addView(LinearLayout(a).apply { gravity = Gravity.CENTER_VERTICAL; background = surface(a, 0xFF1A1A1F.toInt()); setPadding(dp(4), dp(6), dp(4), dp(6))
    val editor = input(a, "Escreva uma mensagem").apply { maxLines = 3 }; draft = editor
    // Sharing the contact sends `T:share` with an empty body.
    addView(card(a, "Meu contato", false) { send(13, topic, "T:share") }); addView(draft, LinearLayout.LayoutParams(0, -2, 1f).apply { leftMargin = dp(5); rightMargin = dp(5) })
    // An empty message is ignored silently, while one over 240 bytes shows an error and is not
    // sent.
    addView(card(a, "Enviar", true) { val body = editor.text.toString().trim(); if (body.isEmpty()) return@card; if (body.toByteArray().size > 240) { editor.error = "Mensagem muito longa"; return@card }; send(13, topic, "T:reply", body) })
  }) }

  fun onPush(action: String, payload: JSONObject) {
    if (legacy) { HypePhoneDeepWebLegacy.onPush(action, payload); return }
    if (!active()) return
    // On the first identity reply on a category page, `load` runs again after 250 ms, because the
    // first load only fetched identity and not the list. Later identity replies clear `pending`
    // only on home.
    if (action == "deepIdentity") { alias = payload.optString("alias"); homeAlias?.text = alias; val first = supportsTopics == null; supportsTopics = payload.optInt("topics") == 1; if (first || category < 0) pending = false; if (first && category >= 0) panel?.let { visible -> visible.postDelayed({ if (panel === visible && active()) load() }, 250L) }; return }
    // The draft is cleared only if it still holds exactly the text that was sent, so anything
    // typed since then is kept.
    if (action == "deepSent") { if (topic > 0 && payload.optInt("id") == topic) { if (draft?.text?.toString()?.trim() == submitted) draft?.text?.clear(); submitted = null }; return }
    if (action == "deepError") { pending = false; submitted = null; status?.text = payload.optString("text"); return }
    if (action == "deepExpired") { if (payload.optInt("id") == topic && topic != 0) { page(category, 0); HypePhone.appToast("O tópico expirou.") } ; return }
    val thread = action == "deepThread"; if (action != "deepTopics" && !thread) return
    // A thread reply for another topic, or any reply that doesn't fit the current view, is ignored
    // so late answers can't overwrite the screen.
    if (thread && (topic == 0 || payload.optInt("id") != topic)) return
    if (!thread && (topic != 0 || payload.optInt("category") != category)) return
    // When a poll returns the same JSON text as last time, the rebuild is skipped, which keeps the
    // scroll position steady.
    pending = false; status?.text = ""; val wire = payload.toString(); if (cached == wire) return; cached = wire
    // `tail` records whether the user was at the bottom, or the list was empty, before the
    // rebuild, and it decides whether to scroll down afterwards.
    val list = content ?: return; val a = list.context as Activity; val tail = scroll?.canScrollVertically(1) != true || list.childCount == 0; list.removeAllViews()
    if (thread) { expires = payload.optLong("expires"); threadTitle?.text = payload.optString("title"); clock?.text = remaining(expires); payload.optJSONObject("intro")?.let { bubble(a, list, it) } }
    val items = payload.optJSONArray("items")
    if (items != null) {
      // Thread items are laid out from the last index to the first, so item 0 ends up at the
      // bottom. Topic lists keep their given order.
      val order = if (thread) {
        items.length() - 1 downTo 0
      } else {
        0 until items.length()
      }
      order.forEach { index ->
        val item = items.optJSONObject(index) ?: return@forEach
        if (thread) bubble(a, list, item) else list.addView(LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; background = surface(a); setPadding(dp(11), dp(9), dp(11), dp(9)); setOnClickListener { page(category, item.optInt("id")) }
        addView(text(a, item.optString("title"), 13f).apply { typeface = Typeface.DEFAULT_BOLD })
        addView(text(a, remaining(item.optLong("expires")), 10f, MUTED).apply { setPadding(0, dp(3), 0, 0) })
      }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(6) }) }
    }
    // The empty-state text is shown only for topic lists, never for threads.
    if (!thread && list.childCount == 0) list.addView(text(a, "Nenhum tópico ativo.", 12f, MUTED))
    if (thread && tail) scroll?.post { scroll?.fullScroll(ScrollView.FOCUS_DOWN) }
  }
  /**
   * The seconds left are rounded up to whole minutes and never go below zero. For example, 150 s
   * gives `(150 + 59) / 60 = 3`, shown as "Fecha em 3 min", and 3700 s gives 62, shown as "1h
   * 2min".
   */
  private fun remaining(value: Long) = ((value - System.currentTimeMillis() / 1000 + 59) / 60).coerceAtLeast(0).let { minutes -> if (minutes < 60) "Fecha em $minutes min" else "Fecha em ${minutes / 60}h ${minutes % 60}min" }
  private fun bubble(a: Activity, list: LinearLayout, item: JSONObject) {
    val own = item.optInt("own") == 1
    list.addView(LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; background = surface(a, if (own) 0xFF483039.toInt() else 0xFF28282E.toInt(), if (own) 0xFF60414F.toInt() else 0xFF35353D.toInt()); setPadding(dp(9), dp(6), dp(9), dp(6))
      addView(text(a, item.optString("alias"), 8f, ACCENT).apply { typeface = Typeface.MONOSPACE; maxWidth = dp(200); setTextIsSelectable(true) })
      // Contact entries show a button that requests `T:wa` for that item's id, except on your own
      // message, which shows plain text.
      if (item.optInt("contact") == 1) addView(if (own) text(a, "Meu contato do WhatsApp", 11f) else card(a, "Abrir no WhatsApp") { send(12, item.optInt("id"), "T:wa") })
      else addView(text(a, item.optString("body"), 12f).apply { maxWidth = dp(200) })
      // `ts` is in seconds and is multiplied by 1000 for `Date`.
      addView(text(a, SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(item.optLong("ts") * 1000)), 8f, MUTED).apply { gravity = Gravity.END })
    }, LinearLayout.LayoutParams(-2, -2).apply { gravity = if (own) Gravity.END else Gravity.START; topMargin = dp(6) })
  }
}
