/*
 * Shows a full-screen account inspector overlay built from a JSON snapshot that arrives as a
 * string in receive, with a summary column on the left and one of five tab bodies on the right.
 * receive parses and stores the snapshot in data, attaches or reuses the root FrameLayout, and
 * calls render, which rebuilds every view from data and tab each time. Shared state lives in root,
 * data, tab and editing; dismiss clears all of it. Edit controls and row clicks go through
 * HypeAccountInline427, and afterDialog requests a new snapshot with a chat command so receive
 * runs again.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * /verconta account overlay: a summary panel plus the tabs Mochila, Garagem,
 * Acessórios, VIPs and Punições, with edit mode handled by HypeAccountInline427.
 *
 * When an edit dialog closes we ask the server for a fresh snapshot of the same
 * player, which re-opens this inspector at the same tab.
 */
@Suppress("unused")
object HypeAccountInspector {
  /**
   * Overlay container added to the activity content; non-null only between a successful receive
   * and dismiss, and isShowing checks that it still has a parent.
   */
  private var root: FrameLayout? = null
  /**
   * Last snapshot received; render, editHost and afterDialog all read from it.
   */
  private var data: JSONObject? = null
  /**
   * Selected tab index into TABS; kept across refreshes of the same account and reset to 0 for a
   * different one.
   */
  private var tab = 0
  /**
   * Set by the edit button and cleared only by dismiss; afterDialog requests a refresh only while
   * it is true.
   */
  private var editing = false

  /**
   * Order must match the when in render: index 0 is inventory and index 4 or above falls to
   * punishments.
   */
  private val TABS = listOf("Mochila", "Garagem", "Acessórios", "VIPs", "Punições")
  private val ACCENT = 0xFFC93D3D.toInt()
  private const val INK = 0xFFF2F3F4.toInt()
  private const val MUTED = 0xFF8C8F94.toInt()
  private const val GREEN = 0xFF4CC38A.toInt()
  private const val WARN = 0xFFE0B24A.toInt()

  /**
   * Entry point for a server payload; the order is parse, validate, choose the tab, notify
   * HypeAccountInline427, store, then build the views.
   */
  @JvmStatic fun receive(a: Activity, payload: String) {
    // Malformed JSON is dropped silently and leaves any open overlay unchanged.
    val j = try { JSONObject(payload) } catch (_: Exception) { return }
    // A missing, zero or negative id is treated as no account and ignored.
    if (j.optInt("id") <= 0) return
    // The tab survives only when the overlay is open and the new payload has the same id as the
    // stored one, so a refresh after editing stays on its tab while opening another player starts
    // at Mochila.
    val keepTab = isShowing() && data?.let { it.optInt("id") == j.optInt("id") } == true
    if (!keepTab) tab = 0
    // Runs before data is replaced, so at that point data still holds the previous snapshot.
    HypeAccountInline427.refreshed(j)
    data = j
    runCatching {
      loadAccessoryCatalog(a)
      // A root that is still attached is reused; after dismiss or detachment a new one is created.
      // isClickable makes it consume touches so they do not reach the game views underneath.
      if (root?.parent == null) {
        root = FrameLayout(a).apply { isClickable = true }
        a.addContentView(root, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
      }
      // Any exception while loading the catalog or building views tears the overlay down and shows
      // a toast instead of leaving a half-built screen.
      render(a)
    }.onFailure { dismiss(); Toast.makeText(a, "Não foi possível abrir os dados da conta.", Toast.LENGTH_SHORT).show() }
  }

  /**
   * Closes the inline editor and the backdrop, then detaches root and clears state; clearing
   * editing stops a pending afterDialog callback from sending its command.
   */
  @JvmStatic fun dismiss() {
    HypeAccountInline427.close()
    (root?.getChildAt(0) as? HypeRadialBackdrop)?.close()
    (root?.parent as? ViewGroup)?.removeView(root)
    root = null; data = null; editing = false
  }
  @JvmStatic fun isShowing(): Boolean = root?.parent != null

  /**
   * Returns root only while it is attached and either the edit button was pressed or
   * HypeAccountInline427 reports edit mode for the current snapshot; otherwise null.
   */
  @JvmStatic fun editHost(): FrameLayout? = if (editing || data?.let(HypeAccountInline427::active) == true) root.takeIf { isShowing() } else null

  @JvmStatic fun afterDialog() {
    // Needs an edit host and a passport of at least 0 in the snapshot; the refresh command always
    // targets the passport, not the account id.
    val host = editHost() ?: return; val pid = data?.optInt("passport", -1) ?: -1; if (pid < 0) return
    // After 1.5 s the conditions are checked again, so closing the overlay, leaving edit mode or
    // opening another HypeDialogNui in the meantime cancels the request.
    host.postDelayed({ if (editing && isShowing() && !HypeDialogNui.isShowing()) runCatching { BigMapBridge.nativeSendChatCommand("/verconta $pid") } }, 1500L)
  }

  private fun now() = System.currentTimeMillis() / 1000
  /**
   * Formats with grouping and forces dots as separators, e.g. 1234567 becomes "R$ 1.234.567".
   */
  private fun money(v: Long) = "R$ " + java.lang.String.format(Locale("pt", "BR"), "%,d", v).replace(',', '.')
  /**
   * Takes epoch seconds, so the value is multiplied by 1000 for Date.
   */
  private fun date(epoch: Long) = SimpleDateFormat("dd/MM/yyyy", Locale("pt", "BR")).format(Date(epoch * 1000))
  /**
   * Zero or negative expiry means no expiry and shows "Permanente".
   */
  private fun validity(epoch: Long) = if (epoch <= 0) "Permanente" else "Vence ${date(epoch)}"
  /**
   * Days remaining rounded up and never negative: 90000 s left gives (90000 + 86399) / 86400 = 2,
   * and a past date gives 0.
   */
  private fun daysLeft(epoch: Long): Long { val diff = (epoch - now()).coerceAtLeast(0L); return (diff + 86399) / 86400 }
  /**
   * Accepts both a JSON boolean true and the number 1, since optBoolean alone returns false for
   * the numeric form.
   */
  private fun flag(o: JSONObject, key: String) = o.optBoolean(key, false) || o.optInt(key, 0) == 1
  /**
   * Returns null when no image name resolves or the asset fails to load, which leaves the
   * ImageView empty.
   */
  private fun itemImage(a: Activity, name: String) = HypeWeaponVisuals.image(a, 0, name)?.let { HypeInventory.loadAsset(a, it) }

  /**
   * Rebuilds the whole overlay from scratch; every tab switch, refresh and inline-editor callback
   * comes back through here.
   */
  private fun render(a: Activity) {
    val j = data ?: return; val host = root ?: return
    // The callback passed in lets HypeAccountInline427 trigger another full render of the same
    // activity.
    HypeAccountInline427.attach(a, j) { render(a) }
    HypeRadialBackdrop.keepBehind(a, host, 0xA80B0E11.toInt())
    HypeRadialBackdrop.clearContent(host)
    host.setBackgroundColor(Color.TRANSPARENT)
    val d = HypeInventoryStyle(a)
    val f = d.canvas(host)
    // The close control calls dismiss, so the inline editor and backdrop are closed along with the
    // overlay.
    d.close(f) { dismiss() }
    // Edit toggle, only offered when the payload allows editing.
    if (j.optBoolean("canEdit")) d.place(f, d.text(if (HypeAccountInline427.active(j)) "SAIR DA EDIÇÃO" else "EDITAR CONTA", 14, false, true).apply {
      // Pressing the button marks editing before toggling, so afterDialog treats later dialog
      // closes as edits even after edit mode is turned off again.
      gravity = Gravity.CENTER; background = d.border(true); setOnClickListener { HypeUiAudio.click(a); editing = true; HypeAccountInline427.toggle() }
    }, 1470, 21, 210, 36)
    // Falls back to the account id when the payload has no passport.
    val pid = j.optInt("passport", j.optInt("id"))
    // Underscores become spaces and the account id is appended only when it differs from the
    // passport: passport 12, id 7, name "Nome_Teste" gives "ID #12 · Nome Teste · conta 7".
    d.place(f, d.text("ID #$pid  ·  ${j.optString("name").replace('_', ' ')}${if (j.has("passport") && j.optInt("passport") != j.optInt("id")) "  ·  conta ${j.optInt("id")}" else ""}", 24, false, true).apply {
      maxLines = 1; ellipsize = TextUtils.TruncateAt.END
    }, 20, 18, 1300, 40)

    val left = panel(a, d, f, 20, 440)
    d.place(left, d.text("RESUMO", 19, false, true), 14, 12, 412, 30)
    d.place(left, View(a).apply { setBackgroundColor(0x35FFFFFF) }, 14, 46, 412, 1)
    val summaryScroll = ScrollView(a).apply { isVerticalScrollBarEnabled = true }
    val summary = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
    summaryScroll.addView(summary)
    d.place(left, summaryScroll, 14, 56, 412, 672)
    summary(a, d, j, summary)

    val tabsPanel = panel(a, d, f, 478, 1292)
    TABS.forEachIndexed { index, label ->
      val selected = index == tab
      val cell = d.text(label, 16, false, true).apply {
        gravity = Gravity.CENTER; background = d.border(selected)
        // A tab click only changes tab and re-renders; if that render throws, the overlay is
        // closed.
        contentDescription = label; setOnClickListener { HypeUiAudio.click(a); tab = index; runCatching { render(a) }.onFailure { dismiss() } }
      }
      // Cells step 162 apart with width 154, leaving an 8-unit gap between tabs.
      d.place(tabsPanel, cell, 14 + index * 162, 12, 154, 40)
    }
    d.place(tabsPanel, View(a).apply { setBackgroundColor(0x35FFFFFF) }, 14, 62, 1264, 1)
    val bodyScroll = ScrollView(a).apply { isVerticalScrollBarEnabled = true }
    val body = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
    bodyScroll.addView(body)
    d.place(tabsPanel, bodyScroll, 14, 74, 1264, 654)
    // The inline editor panel is added first, so it sits above the tab content in the scroll.
    HypeAccountInline427.panel(a, d, body)
    when (tab) { 0 -> inventory(a, d, j, body); 1 -> vehicles(a, d, j, body); 2 -> accessories(a, d, j, body); 3 -> vips(a, d, j, body); else -> punishments(a, d, j, body) }
  }

  /**
   * Both columns share the same top offset and height arguments and differ only in x and width;
   * the result is returned so callers can place children inside it.
   */
  private fun panel(a: Activity, d: HypeInventoryStyle, parent: FrameLayout, x: Int, w: Int) = FrameLayout(a).apply {
    background = GradientDrawable().apply { setColor(0xF2121212.toInt()) }
    d.place(parent, this, x, 66, w, 740)
  }

  /**
   * Adds one summary card with a label and a value row; flag draws a nation image only when it is
   * exactly two characters and HypeNationPicker returns a bitmap.
   */
  private fun line(a: Activity, d: HypeInventoryStyle, p: LinearLayout, name: String, value: String, color: Int = INK, flag: String = "") {
    p.addView(LinearLayout(a).apply card@{
      orientation = LinearLayout.VERTICAL; background = d.border(); setPadding(d.p(12), d.p(7), d.p(12), d.p(7))
      addView(d.text(name, 13, true))
      addView(LinearLayout(a).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        val code = if (flag.length == 2) HypeNationPicker.flag(a, flag) else null
        if (code != null) {
          addView(ImageView(a).apply { scaleType = ImageView.ScaleType.FIT_CENTER; setImageBitmap(code) },
              LinearLayout.LayoutParams(d.p(42), d.p(28)).apply { rightMargin = d.p(8) })
        }
        addView(d.text(value, 16, false, true).apply { setTextColor(color); maxLines = 2; ellipsize = TextUtils.TruncateAt.END },
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // The card and its label are handed to HypeAccountInline427, and the EDITAR tag is shown
        // only when that call returns true.
        if (HypeAccountInline427.summary(this@card, name))
          addView(d.text("EDITAR", 11, false, true).apply { setTextColor(ACCENT) })
      })
    }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = d.p(6) })
  }

  /**
   * Returns the first ban marked active, or null when the array is missing or none is active.
   */
  private fun activeBan(j: JSONObject): JSONObject? {
    val arr = j.optJSONArray("bans") ?: return null
    for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { if (flag(it, "active")) return it }
    return null
  }

  private fun summary(a: Activity, d: HypeInventoryStyle, j: JSONObject, p: LinearLayout) {
    val online = j.optBoolean("online")
    line(a, d, p, "Estado", if (online) "Online agora" else "Offline", if (online) GREEN else MUTED)
    val ban = activeBan(j)
    // scope 1 reads as an account ban and any other value as a character ban; permanent 1 drops
    // the until date.
    line(a, d, p, "Banimento", if (ban == null) "Não está banido" else
      "${if (ban.optInt("scope") == 1) "Conta banida" else "Personagem banido"}${if (ban.optInt("permanent") == 1) " (permanente)" else " até ${ban.optString("until")}"}", if (ban != null) ACCENT else GREEN)
    // Online players show the live fields and offline players the saved ones; a missing key reads
    // as 0.
    val cash = j.optLong(if (online) "liveCash" else "cash")
    val bank = j.optLong(if (online) "liveBank" else "bank")
    line(a, d, p, "Dinheiro em mãos", money(cash))
    line(a, d, p, "Banco", money(bank)); line(a, d, p, "Dinheiro sujo", money(j.optLong("dirty")))
    line(a, d, p, "Diamantes", j.optLong("diamonds").toString()); line(a, d, p, "Gemas na mochila", j.optInt("gems").toString())
    // These account and job rows appear only when accountEditVersion is at least 430.
    if (j.optInt("accountEditVersion") >= 430) {
      line(a, d, p, "Nível da conta", j.optInt("accountLevel", 1).toString())
      line(a, d, p, "XP da conta", j.optInt("accountXp").toString())
      val job = j.optInt("jobId", -1)
      line(a, d, p, "Emprego", if (job < 0) "Sem contrato" else "Contrato #$job")
      line(a, d, p, "XP do emprego", j.optInt("jobXp").toString())
    }
    val family = j.optJSONObject("family")
    // A missing family falls through both whens to the defaults, but then the row shows "Nenhuma"
    // instead.
    val kind = when (family?.optInt("kind")) { 0 -> "Família"; 1 -> "Polícia"; 2 -> "SAMU"; 3 -> "Família criminosa"; else -> "Organização" }
    val role = when (family?.optInt("rank")) { 3 -> "Líder"; 2 -> "Sub 2"; 1 -> "Sub 1"; else -> "Membro" }
    line(a, d, p, "Família / organização", family?.let { "${it.optString("name")} · $kind · $role" } ?: "Nenhuma", flag = family?.optString("flag") ?: "")
    // Counts entries in vips plus one for any positive vipLegacy, e.g. two entries and legacy 3
    // give 3.
    val vipCount = (j.optJSONArray("vips")?.length() ?: 0) + if (j.optInt("vipLegacy") > 0) 1 else 0
    line(a, d, p, "VIPs ativos", if (vipCount == 0) "Nenhum" else vipCount.toString())
    val warnings = j.optInt("warnings"); line(a, d, p, "Avisos", warnings.toString(), if (warnings > 0) WARN else INK)
    val admin = j.optInt("admin"); line(a, d, p, "Cargo administrativo", if (admin > 0) "Nível $admin" else "Jogador")
    line(a, d, p, "Email de cadastro", j.optString("email").ifEmpty { "—" })
    line(a, d, p, "Criada em", j.optString("created").ifEmpty { "—" }); line(a, d, p, "Último login", j.optString("lastLogin").ifEmpty { "—" })
    HypeAccountInline427.onlineTools(a, d, p)
    // Shown only for online players, because the money rows then come from the live fields while
    // the inventory does not.
    if (online) p.addView(d.text("Online: dinheiro e banco são os valores atuais. A mochila mostra o último salvamento.", 12, true).apply {
      maxLines = 3; setPadding(d.p(4), d.p(4), d.p(4), 0)
    })
  }

  /**
   * Centered placeholder with a fixed height, used as the early return when a tab has nothing to
   * list.
   */
  private fun empty(d: HypeInventoryStyle, p: LinearLayout, text: String) {
    p.addView(d.text(text, 17, true).apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, d.p(120)))
  }

  private fun grid(a: Activity, columns: Int) = GridLayout(a).apply { columnCount = columns }
  /**
   * Fixed cell size in density pixels with a 3-unit margin on every side.
   */
  private fun cell(d: HypeInventoryStyle, w: Int, h: Int) = GridLayout.LayoutParams().apply {
    width = d.p(w); height = d.p(h); setMargins(d.p(3), d.p(3), d.p(3), d.p(3))
  }

  private fun inventory(a: Activity, d: HypeInventoryStyle, j: JSONObject, p: LinearLayout) {
    // The add control is placed before the empty check, so it still appears when the list is
    // empty; the same code 3 is passed to remove for these items.
    HypeAccountInline427.add(a, d, p, 3)
    val items = j.optJSONArray("inventory") ?: JSONArray()
    if (items.length() == 0) return empty(d, p, "Mochila vazia.")
    p.addView(d.text("${items.length()} item(ns) na mochila", 15, true), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, d.p(30)))
    val g = grid(a, 12)
    for (i in 0 until items.length()) items.optJSONObject(i)?.let { item ->
      g.addView(FrameLayout(a).apply {
        // The description combines the name and amount so each item tile can be announced without
        // its image.
        background = d.border(); contentDescription = "${item.optString("name")} x${item.optInt("amount")}"
        addView(ImageView(a).apply { scaleType = ImageView.ScaleType.FIT_CENTER; setImageBitmap(itemImage(a, item.optString("image"))) }, FrameLayout.LayoutParams(d.p(62), d.p(60), Gravity.CENTER).apply { bottomMargin = d.p(8) })
        addView(d.text("x${item.optInt("amount")}", 13).apply { gravity = Gravity.END }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, d.p(20), Gravity.TOP).apply { topMargin = d.p(3); rightMargin = d.p(5) })
        addView(d.text(item.optString("name"), 11, false, true).apply {
          gravity = Gravity.CENTER; maxLines = 1; ellipsize = TextUtils.TruncateAt.END
          setBackgroundColor(0x99000000.toInt())
        }, FrameLayout.LayoutParams(-1, d.p(20), Gravity.BOTTOM))
        // Tiles are clickable only in edit mode; a click passes the item, the account id and
        // identityUUID to remove.
        if (HypeAccountInline427.active(j)) setOnClickListener { HypeAccountInline427.remove(3, item, j.optInt("id"), j.optString("identityUUID")) }
      }, cell(d, 98, 98))
    }
    p.addView(g)
  }

  private fun vehicles(a: Activity, d: HypeInventoryStyle, j: JSONObject, p: LinearLayout) {
    // Code 4 is shared by the add control and by remove for vehicle cards.
    HypeAccountInline427.add(a, d, p, 4)
    val cars = j.optJSONArray("vehicles") ?: JSONArray()
    if (cars.length() == 0) return empty(d, p, "Nenhum veículo na garagem.")
    p.addView(d.text("${cars.length()} veículo(s)", 15, true), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, d.p(30)))
    val g = grid(a, 4)
    for (i in 0 until cars.length()) cars.optJSONObject(i)?.let { v ->
      val model = v.optInt("model")
      g.addView(LinearLayout(a).apply {
        orientation = LinearLayout.VERTICAL; background = d.border(); setPadding(d.p(10), d.p(8), d.p(10), d.p(8))
        addView(ImageView(a).apply { scaleType = ImageView.ScaleType.FIT_CENTER; HypeVehicleArt.bind(this, model) }, LinearLayout.LayoutParams(-1, d.p(140)))
        // A failing model-name lookup falls back to "Modelo" plus the numeric model.
        addView(d.text(runCatching { HypeDispatch.modelName(a, model) }.getOrDefault("Modelo $model"), 17, false, true).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }, LinearLayout.LayoutParams(-1, d.p(28)))
        addView(d.text("Placa ${v.optString("plate").ifEmpty { "—" }}  ·  ${if (flag(v, "street")) "Estacionado na rua" else "Na garagem"}", 13, true).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }, LinearLayout.LayoutParams(-1, d.p(22)))
        // Health is divided by 10 for the percentage, e.g. 850 shows "Lataria 85%".
        addView(d.text("Lataria ${v.optInt("health") / 10}%  ·  ${validity(v.optLong("expires"))}", 13, true).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }, LinearLayout.LayoutParams(-1, d.p(22)))
        // The record id is visible only to viewers who can edit.
        if (j.optBoolean("canEdit")) addView(d.text("Registro #${v.optInt("id")}", 12, true))
        if (HypeAccountInline427.active(j)) setOnClickListener { HypeAccountInline427.remove(4, v, j.optInt("id"), j.optString("identityUUID")) }
      }, cell(d, 306, 244))
    }
    p.addView(g)
  }

  /**
   * Accessory model id mapped to a display name and a render key; filled once and shared across
   * all openings.
   */
  private val accessoryNames = HashMap<Int, Pair<String, String>>()
  /**
   * Returns at once when already filled; a failed or empty load leaves the map empty, so the next
   * receive tries again.
   */
  private fun loadAccessoryCatalog(a: Activity) { if (accessoryNames.isNotEmpty()) return
    runCatching {
      // Reads the whole asset as UTF-8; each item's name falls back to its nm value, and nm is
      // also the render key.
      a.assets.open("accessories/store_catalog.json").use { String(it.readBytes(), Charsets.UTF_8) }
        .let(::JSONObject).optJSONArray("items")?.let { arr ->
          for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { accessoryNames[it.optInt("id")] = it.optString("name", it.optString("nm")) to it.optString("nm") }
        }
    }
  }
  /**
   * Position in the worn array selects the slot label; positions past the fifth are labelled
   * "Vestido".
   */
  private val WORN_SLOTS = listOf("Óculos", "Chapéu", "Máscara", "Mochila", "Relógio")
  private fun accessories(a: Activity, d: HypeInventoryStyle, j: JSONObject, p: LinearLayout) {
    HypeAccountInline427.add(a, d, p, 5)
    val worn = j.optJSONArray("worn") ?: JSONArray()
    val wornMap = HashMap<Int, String>()
    // Zero or negative entries are skipped, e.g. worn [0, 55] labels model 55 as "Chapéu"; a model
    // repeated in two slots keeps the later label.
    for (i in 0 until worn.length()) { val w = worn.optInt(i); if (w > 0) wornMap[w] = WORN_SLOTS.getOrElse(i) { "Vestido" } }
    val items = j.optJSONArray("accessories") ?: JSONArray()
    if (items.length() == 0) return empty(d, p, "Nenhum acessório.")
    p.addView(d.text("${items.length()} acessório(s)", 15, true), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, d.p(30)))
    val g = grid(a, 6)
    for (i in 0 until items.length()) items.optJSONObject(i)?.let { item ->
      val model = item.optInt("model"); val catalog = accessoryNames[model]; val wornIn = wornMap[model]
      g.addView(LinearLayout(a).apply {
        // The highlighted border marks accessories that are currently worn.
        orientation = LinearLayout.VERTICAL; background = d.border(wornIn != null)
        setPadding(d.p(8), d.p(6), d.p(8), d.p(6))
        // Without a catalog entry or with an empty render key no asset is loaded and the image
        // stays empty.
        val bmp = catalog?.second?.takeIf { it.isNotEmpty() }?.let { HypeInventory.loadAsset(a, "accessories/render/$it.webp") }
        addView(ImageView(a).apply { scaleType = ImageView.ScaleType.FIT_CENTER; setImageBitmap(bmp) }, LinearLayout.LayoutParams(-1, d.p(112)))
        addView(d.text(catalog?.first ?: "Acessório $model", 14, false, true).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }, LinearLayout.LayoutParams(-1, d.p(24)))
        // Worn items show their slot in green instead of an expiry date.
        addView(d.text(if (wornIn != null) "Vestindo · $wornIn" else validity(item.optLong("expires")), 12, wornIn == null).apply { if (wornIn != null) setTextColor(GREEN); maxLines = 1; ellipsize = TextUtils.TruncateAt.END }, LinearLayout.LayoutParams(-1, d.p(20)))
        if (j.optBoolean("canEdit")) addView(d.text("Registro #${item.optInt("id")}", 12, true))
        if (HypeAccountInline427.active(j)) setOnClickListener { HypeAccountInline427.remove(5, item, j.optInt("id"), j.optString("identityUUID")) }
      }, cell(d, 202, 178))
    }
    p.addView(g)
  }

  /**
   * The detail area is taller when detail holds a line break, which happens when the grant UUID is
   * appended.
   */
  private fun vipCard(a: Activity, d: HypeInventoryStyle, image: String, name: String, detail: String) = LinearLayout(a).apply {
    orientation = LinearLayout.VERTICAL; background = GradientDrawable().apply { setColor(0xFF0A0A0A.toInt()); cornerRadius = d.p(5).toFloat(); setStroke(1, 0xFF292929.toInt()) }
    addView(ImageView(a).apply { scaleType = ImageView.ScaleType.CENTER_CROP; setImageBitmap(HypeInventory.loadAsset(a, image)) }, LinearLayout.LayoutParams(-1, d.p(150)))
    addView(d.text(name, 15, false, true).apply { setPadding(d.p(12), 0, d.p(12), 0); maxLines = 1; ellipsize = TextUtils.TruncateAt.END }, LinearLayout.LayoutParams(-1, d.p(30)))
    addView(d.text(detail, 13, true).apply { setPadding(d.p(12), 0, 0, 0) }, LinearLayout.LayoutParams(-1, d.p(if (detail.contains('\n')) 54 else 32)))
  }
  /**
   * VIP_KEYS and VIP_NAMES are read by the same kind index, so their order must stay aligned.
   */
  private val VIP_KEYS = listOf("xp", "money", "houses_and_server_cars", "vehicles", "accessories", "organization_farm")
  private val VIP_NAMES = listOf("Vip MyXP", "Vip Rich", "Vip Collect", "Vip Personalization", "Vip Supreme", "Vip PlayerORG")
  private fun vips(a: Activity, d: HypeInventoryStyle, j: JSONObject, p: LinearLayout) {
    HypeAccountInline427.add(a, d, p, 6)
    val vips = j.optJSONArray("vips") ?: JSONArray(); val legacy = j.optInt("vipLegacy")
    if (vips.length() == 0 && legacy <= 0) return empty(d, p, "Não possui benefícios ativos.")
    val panel = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; background = GradientDrawable().apply { setColor(0xFF0A0A0A.toInt()); cornerRadius = d.p(8).toFloat(); setStroke(1, 0xFF292929.toInt()) }; setPadding(d.p(20), d.p(12), d.p(20), d.p(8)) }
    panel.addView(LinearLayout(a).apply { gravity = Gravity.CENTER_VERTICAL
      addView(d.text("VIPs ativos", 19, false, true), LinearLayout.LayoutParams(0, d.p(50), 1f)); addView(d.text("${vips.length() + if (legacy > 0) 1 else 0} benefício(s)", 13, true)) })
    val cards = ArrayList<LinearLayout?>()
    for (i in 0 until vips.length()) vips.optJSONObject(i)?.let { vip ->
      val kind = vip.optInt("kind"); val image = if (kind in VIP_KEYS.indices) "hype_f1/vip220/plan_${VIP_KEYS[kind]}.webp" else "hype_f1/vips/$kind.png"
      // Only an expiry of exactly 0 reads as permanent here; other values show days rounded up.
      val exp = vip.optLong("expires"); var detail = if (exp == 0L) "Permanente" else "◷ ${daysLeft(exp)} dia(s) restantes"
      if (j.optBoolean("canEdit")) detail += "\nUUID: ${vip.optString("grant")}"
      cards += vipCard(a, d, image, if (kind in VIP_NAMES.indices) VIP_NAMES[kind] else "VIP", detail).apply {
        if (HypeAccountInline427.active(j)) setOnClickListener { HypeAccountInline427.remove(6, vip, j.optInt("id"), j.optString("identityUUID")) }
      }
    }
    // A positive vipLegacy adds one extra card after the listed VIPs, showing its level.
    if (legacy > 0) cards += vipCard(a, d, "hype_f1/vip220/plan_xp.webp", "VIP (cadastro antigo)", "Nível $legacy")
    // Cards are laid out in rows of four; cards are taller when canEdit is set, to fit the UUID
    // line.
    cards.filterNotNull().chunked(4).forEach { row -> panel.addView(LinearLayout(a).apply { row.forEach { addView(it, LinearLayout.LayoutParams(d.p(270), d.p(if (j.optBoolean("canEdit")) 246 else 224)).apply { rightMargin = d.p(18) }) } }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = d.p(18) }) }
    p.addView(panel, LinearLayout.LayoutParams(-1, -2))
  }

  /**
   * Adds exactly one child to p, which the punishments tab relies on to fetch the row it just
   * added.
   */
  private fun punishmentRow(a: Activity, d: HypeInventoryStyle, p: LinearLayout, title: String, line2: String, badge: String, badgeColor: Int) {
    p.addView(LinearLayout(a).apply {
      gravity = Gravity.CENTER_VERTICAL; background = d.border(); setPadding(d.p(18), d.p(12), d.p(18), d.p(12))
      addView(LinearLayout(a).apply { orientation = LinearLayout.VERTICAL
        addView(d.text(title, 17, false, true)); addView(d.text(line2, 14, true).apply { maxLines = 3 }) },
        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
      addView(d.text(badge, 13, false, true).apply { setTextColor(badgeColor); gravity = Gravity.CENTER
        background = GradientDrawable().apply { setColor(0xFF1C1C1C.toInt()); cornerRadius = d.p(4).toFloat(); setStroke(1, badgeColor) }
        setPadding(d.p(12), d.p(6), d.p(12), d.p(6)) })
    }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = d.p(8) })
  }

  private fun punishments(a: Activity, d: HypeInventoryStyle, j: JSONObject, p: LinearLayout) {
    // The add control uses code 7, while remove uses 8 for bans and 7 for punishments.
    HypeAccountInline427.add(a, d, p, 7)
    val bans = j.optJSONArray("bans") ?: JSONArray(); val punishments = j.optJSONArray("punishments") ?: JSONArray()
    // The empty text appears only when both bans and punishments are empty.
    if (bans.length() == 0 && punishments.length() == 0) return empty(d, p, "Nenhum aviso, punição ou banimento.")
    for (i in 0 until bans.length()) bans.optJSONObject(i)?.let { ban ->
      val active = flag(ban, "active")
      punishmentRow(a, d, p, "${if (ban.optInt("scope") == 1) "Banimento de conta" else "Banimento de personagem"} (${if (ban.optInt("permanent") == 1) "permanente" else "até ${ban.optString("until")}"})",
        "${ban.optString("reason")}  |  Admin ${ban.optString("admin")}  |  ${ban.optString("date")}", if (active) "ATIVO" else "INATIVO", if (active) 0xFFE5484D.toInt() else 0xFF888888.toInt())
      // The last child of p is the row punishmentRow just added; only active bans become
      // removable.
      if (active && HypeAccountInline427.active(j)) p.getChildAt(p.childCount - 1).setOnClickListener { HypeAccountInline427.remove(8, ban, j.optInt("id"), j.optString("identityUUID")) }
    }
    for (i in 0 until punishments.length()) punishments.optJSONObject(i)?.let { punishment ->
      val type = punishment.optInt("type")
      // Type 1 is a warning, 2 jail, 3 a temporary ban, and any other value, including 0, is
      // labelled a permanent ban.
      val title = when (type) { 1 -> "Aviso"; 2 -> "Cadeia"; 3 -> "Punição: ban temporário"; else -> "Punição: ban permanente" }
      val reversed = flag(punishment, "reversed")
      punishmentRow(a, d, p, title,
        "${punishment.optString("reason")}  |  Aplicado por ${punishment.optString("staff")}  |  ${punishment.optString("date")}${if (j.optBoolean("canEdit")) "  |  Registro #${punishment.optInt("id")}" else ""}",
        if (reversed) "REVERTIDA" else if (type == 1) "ATIVO" else "REGISTRO", if (!reversed && type == 1) 0xFFE5484D.toInt() else 0xFF888888.toInt())
      // Only unreversed warnings and jail entries can be removed, and only while edit mode is
      // active.
      if (!reversed && type in 1..2 && HypeAccountInline427.active(j)) p.getChildAt(p.childCount - 1).setOnClickListener { HypeAccountInline427.remove(7, punishment, j.optInt("id"), j.optString("identityUUID")) }
    }
  }
}
