/*
 * Builds the marketplace screens of the phone UI: a searchable, category-filtered grid of ads, an
 * ad detail page, the user's own ads, and a create form with a photo picker. All state lives in
 * this singleton and persists between renders. Every page is rebuilt from scratch through go(),
 * which hands a page builder to HypePhone.openPageFresh; each builder reads the shared ad list,
 * tab, category, query and draft fields, then wraps its content with shell() to add the bottom
 * navigation. load() pages ads from the server into the shared list using a cursor. act() and
 * publishAd() send changes and force a reload by zeroing loadedAt. Publishing an ad first runs
 * uploadMedia() one photo at a time, then publishAd() posts the ad with the returned media ids.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import java.io.File
import java.text.NumberFormat
import java.util.Locale
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/**
 * Marketplace do Hype Phone: anúncios de compra e venda.
 */
object HypePhoneMarket {

    private const val RED = 0xFFE53935.toInt()
    private const val BG = 0xFFFFFFFF.toInt()
    private const val TEXT = 0xFF1C1E21.toInt()
    private const val DIM = 0xFF65676B.toInt()
    private const val SOFT = 0xFFF1F2F4.toInt()
    /**
     * Caps the draft photo count; the create strip, the gallery suggestions and the picker all
     * check it before adding a file.
     */
    private const val MAX_PHOTOS = 5

    private val CATS = listOf(
        "todos" to "Todos",
        "veiculos" to "Veículos",
        "imoveis" to "Imóveis",
        "eletronicos" to "Eletrônicos",
        "roupas" to "Roupas",
        "servicos" to "Serviços",
        "outros" to "Outros"
    )
    /**
     * Icon names per category key; every lookup falls back to "tag" when a key is missing.
     */
    private val CAT_ICON = mapOf(
        "veiculos" to "car", "imoveis" to "home", "eletronicos" to "phone",
        "roupas" to "bag", "servicos" to "people", "outros" to "tag", "todos" to "grid4"
    )

    // ---- Estado in-memory ----

    private val ads = ArrayList<JSONObject>()
    /**
     * Records which list the shared ads hold, "market" or "marketMine"; empty means nothing has
     * loaded yet. Browse and mine share one list, so each page checks this before rendering cached
     * ads.
     */
    private var loadedKind = ""
    /**
     * Wall-clock milliseconds of the last successful load. load() reuses the first page for 15 s
     * after this. Every mutation sets it to 0 so the next page visit refetches.
     */
    private var loadedAt = 0L
    /**
     * Server cursor sent as before= for the next page. A value of 0 or less means there are no
     * more pages, which stops both the scroll-triggered load and the "Carregar mais" tap.
     */
    private var next = 0L
    /**
     * True while a request is in flight. It only blocks follow-up "more" loads; a first-page load
     * still goes out and supersedes the pending one through the ticket.
     */
    private var loading = false
    /**
     * Bumped for every request and on account reset. Each callback compares its captured ticket to
     * this value and drops its response if a newer request or a reset happened since.
     */
    private var loadTicket = 0
    /**
     * go() sets only browse or mine here, and create() sets "create" itself. The value drives the
     * highlighted nav item, the kind that load() requests, and where back and failure paths
     * return.
     */
    private var tab = "browse"     // browse | mine | create
    private var cat = "todos"
    /**
     * Search text shared with the browse search field; browseRender() matches it
     * case-insensitively after trimming.
     */
    internal var query = ""
    /**
     * Id of the ad the detail page shows. A card tap sets it just before go("detail"), and
     * detail() looks it up in the shared list.
     */
    private var detailId = 0L

    // rascunho do formulário de anúncio (sobrevive às re-renderizações)
    private var dTitle = ""
    /**
     * Kept as the raw typed text; it is parsed to a number only when the user taps publish.
     */
    private var dPrice = ""
    private var dBody = ""
    private var dCat = "outros"
    /**
     * Ordered photo files for the draft. Index 0 is the cover and is sent as "media"; the rest go
     * out as "extra".
     */
    private val dFiles = ArrayList<File>()

    /**
     * Returns the marketplace to its initial state for a new account. loadTicket is bumped first
     * so any response still in flight for the previous account is ignored.
     */
    fun resetAccount() {
        loadTicket++
        loading = false
        loadedKind = ""
        loadedAt = 0L
        next = 0L
        ads.clear()
        tab = "browse"
        cat = "todos"
        query = ""
        detailId = 0L
        startDraft()
    }

    /**
     * Pixel helpers taken from HypePhone. pad is one twenty-fourth of the screen width, e.g. 45 px
     * on a 1080 px screen.
     */
    private fun dp(v: Float): Int = HypePhone.dpx(v)
    private val sw get() = HypePhone.sw
    private val pad get() = sw / 24

    private fun text(a: Activity, s: String, size: Float, color: Int = TEXT, bold: Boolean = false) =
        TextView(a).apply { text = s; textSize = size; setTextColor(color); if (bold) setTypeface(Typeface.DEFAULT_BOLD) }

    private fun icon(a: Activity, kind: String, size: Int, color: Int = TEXT, click: (() -> Unit)? = null) =
        HypePhoneIcons.make(a, kind, size, color, click)

    /**
     * Formats an integer amount with Brazilian digit grouping, e.g. 1500000 becomes "R$
     * 1.500.000"; the backslash only escapes the dollar sign inside the Kotlin string.
     */
    private fun price(v: Long) = "R\$ " + NumberFormat.getIntegerInstance(Locale("pt", "BR")).format(v)

    /**
     * Maps a category key to its label; unknown or empty keys show as "Outros".
     */
    private fun catName(k: String) = CATS.firstOrNull { it.first == k }?.second ?: "Outros"

    /**
     * Any positive sold_at counts as sold; a missing field reads as 0, so the ad is not sold.
     */
    private fun isSold(ad: JSONObject) = ad.optLong("sold_at") > 0L

    /**
     * The server flag is accepted as boolean true or numeric 1. Without the flag, expires_at (in
     * seconds) is compared with the current time in seconds, and a zero or missing expires_at
     * never expires.
     */
    private fun isExpired(ad: JSONObject): Boolean {
        // o servidor manda "expired" direto; se ausente, cai no relógio
        if (ad.has("expired")) return ad.optBoolean("expired") || ad.optInt("expired") == 1
        return ad.optLong("expires_at") > 0 && ad.optLong("expires_at") <= System.currentTimeMillis() / 1000
    }

    /**
     * Turns the "created" field into a relative age label for cards and the detail line.
     */
    private fun ago(item: JSONObject): String {
        var s = item.optLong("created")
        // Accepts seconds or milliseconds: values under 1e11 are treated as seconds and scaled, so
        // 1_700_000_000 becomes 1_700_000_000_000 ms before the subtraction.
        if (s < 100_000_000_000L) s *= 1000
        val d = (System.currentTimeMillis() - s) / 1000
        // A missing or zero timestamp yields an empty label, which callers drop along with its
        // separator. Otherwise the label picks a unit: d = 90 s gives "há 1 min" (the maxOf floor
        // also covers ages under a minute and future times), d = 7200 gives "há 2 h", and d =
        // 200000 gives "há 2 d".
        return when {
            s <= 0 -> ""
            d < 3600 -> "há ${maxOf(1L, d / 60)} min"
            d < 86400 -> "há ${d / 3600} h"
            else -> "há ${d / 86400} d"
        }
    }

    // ---- Dados ----

    /** Carrega uma página de anúncios. `more` = próxima página a partir do cursor. */
    private fun load(a: Activity, more: Boolean, done: () -> Unit) {
        // Ignores a "more" request while any load is pending, so repeated scroll events do not
        // fire duplicate page requests.
        if (loading && more) return
        // The current tab decides which server list is fetched, so the caller must set tab before
        // calling.
        val kind = if (tab == "mine") "marketMine" else "market"
        // Cache hit: a first-page request for the same kind, with a non-empty list under 15 s old,
        // calls done synchronously and sends nothing.
        if (!more && loadedKind == kind && ads.isNotEmpty() &&
            System.currentTimeMillis() - loadedAt < 15_000) { done(); return }
        loading = true
        val ticket = ++loadTicket
        // Safety release: after 40 s the loading flag is cleared if this request is still the
        // latest, so a callback that never arrives cannot block paging for good.
        Handler(Looper.getMainLooper()).postDelayed({
            if (ticket == loadTicket) loading = false
        }, 40000)
        // A first page sends before=0; a "more" page sends the stored cursor.
        HypePhoneApi.request(a, "state?kind=$kind&before=${if (more) next else 0}") { state, error ->
            if (ticket != loadTicket) return@request
            loading = false
            // On failure the existing ads are kept and done still runs, so the page renders what
            // it has.
            if (state == null) { HypePhone.appToast(error ?: "Falha ao carregar"); done(); return@request }
            // A first page replaces the list; a "more" page appends to it.
            if (!more) ads.clear()
            val arr = state.optJSONArray("items")
            if (arr != null) for (i in 0 until arr.length()) {
                val it = arr.optJSONObject(i) ?: continue
                // Skips ads whose id is already present, so overlapping pages do not show
                // duplicate cards.
                if (ads.none { d -> d.optLong("id") == it.optLong("id") }) ads.add(it)
            }
            // A missing "next" reads as 0, which marks the end of the list.
            next = state.optLong("next")
            loadedAt = System.currentTimeMillis()
            // loadedKind and loadedAt change only on success, so a failed first load leaves the
            // earlier cache state as it was.
            loadedKind = kind
            done()
        }
    }

    /**
     * Posts an action body and calls done only on success. On failure it toasts, invalidates the
     * cache and rebuilds the current tab through go(tab), so the page reflects server state again.
     */
    private fun act(a: Activity, body: JSONObject, done: () -> Unit) {
        HypePhoneApi.request(a, "action", body) { res, error ->
            if (res == null) {
                HypePhone.appToast(error ?: "Falha ao enviar")
                loadedAt = 0L
                go(tab)
            } else done()
        }
    }

    // ---- Rotas ----

    fun open(a: Activity, scr: FrameLayout) { HypePhoneApps.setCurrentApp("marketplace"); tab = "browse"; browse(a, scr) }

    /**
     * Opens a page by name, always rebuilding it. browse and mine also become the current tab. The
     * back handler is a lambda that runs only when pressed: browse goes home, create goes to
     * browse, and detail or mine reads tab at that moment. Any other name opens nothing.
     */
    fun go(p: String) {
        if (p == "browse" || p == "mine") tab = p
        val b = if (p == "browse") ({ HypePhone.goHome() }) else if (p == "create") ({ go("browse") }) else ({ go(tab) })
        when (p) {
            "browse" -> HypePhone.openPageFresh(this::browse, -1 to -1, b)
            "mine" -> HypePhone.openPageFresh(this::mine, -1 to -1, b)
            "detail" -> HypePhone.openPageFresh(this::detail, -1 to -1, b)
            "create" -> HypePhone.openPageFresh(this::create, -1 to -1, b)
        }
    }

    /**
     * Wraps a page's content: the content takes all remaining height (weight 1), followed by a 1
     * px divider and a three-item nav row of equal widths. The item matching tab is drawn in RED,
     * so create highlights "Vender" because create() sets tab first.
     */
    private fun shell(a: Activity, scr: FrameLayout, content: View) {
        HypePhoneApps.setCurrentApp("marketplace")
        val root = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(BG) }
        root.addView(content, LinearLayout.LayoutParams(-1, 0, 1f))
        root.addView(View(a).apply { setBackgroundColor(0xFFE4E6EB.toInt()) }, LinearLayout.LayoutParams(-1, 1))
        val nav = LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL; setPadding(0, dp(8f), 0, dp(6f))
        }
        listOf(Triple("browse", "Explorar", "store"), Triple("create", "Vender", "plus_square"), Triple("mine", "Meus anúncios", "tag"))
            .forEach { (k, l, ic) ->
                val sel = tab == k
                nav.addView(LinearLayout(a).apply {
                    orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
                    addView(icon(a, ic, dp(25f), if (sel) RED else DIM))
                    addView(text(a, l, 10.5f, if (sel) RED else DIM, sel).apply {
                        gravity = Gravity.CENTER; maxLines = 1; setPadding(0, dp(3f), 0, 0)
                    }, LinearLayout.LayoutParams(-1, -2))
                    // Tapping "Vender" always starts an empty draft, even when the create page is
                    // already open.
                    setOnClickListener { if (k == "create") startDraft(); go(k) }
                }, LinearLayout.LayoutParams(0, -2, 1f))
            }
        root.addView(nav)
        scr.addView(root, FrameLayout.LayoutParams(-1, -1))
    }

    /**
     * Clears every draft field and sets the category back to "outros"; called when entering create
     * from the nav or the empty state, on account reset, and after a successful publish.
     */
    private fun startDraft() { dTitle = ""; dPrice = ""; dBody = ""; dCat = "outros"; dFiles.clear() }

    /** Urls da galeria ou, sem ela, a capa sozinha. */
    private fun urlsOf(ad: JSONObject): List<String> {
        // Blank entries in "urls" are skipped, and the single "url" field is used only when the
        // array yields nothing, so the result can be empty.
        val arr = ad.optJSONArray("urls")
        val list = ArrayList<String>()
        if (arr != null) for (i in 0 until arr.length()) {
            val u = arr.optString(i)
            if (u.isNotEmpty()) list.add(u)
        }
        if (list.isEmpty()) ad.optString("url").let { if (it.isNotEmpty()) list.add(it) }
        return list
    }

    // ---- Páginas ----

    internal fun browse(a: Activity, scr: FrameLayout) {
        // Builds the browse page: header, search box, category chips, grid and a footer label. It
        // renders cached market ads at once and then requests the first page.
        val scroll = ScrollView(a)
        val root = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }

        // Cabeçalho: título + localização fixa
        root.addView(LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(pad, dp(10f), pad, dp(6f))
            addView(text(a, "Marketplace", 20f, TEXT, true), LinearLayout.LayoutParams(0, -2, 1f))
            addView(LinearLayout(a).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                addView(icon(a, "pin", dp(14f), RED))
                addView(text(a, " Los Santos", 11f, RED, true))
            })
        })

        // Busca
        val e = HypeEditText(a).apply {
            hint = "O que você procura?"; setHintTextColor(DIM); setTextColor(TEXT); textSize = 12.5f
            setBackground(null); isSingleLine = true; setPadding(dp(8f), dp(9f), 0, dp(9f))
            // Restores the shared query so the search text survives the full rebuild that every
            // chip tap or go() causes.
            setText(query)
        }
        root.addView(LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            background = HypePhone.rbg(SOFT, 999f); setPadding(dp(12f), 0, dp(12f), 0)
            addView(icon(a, "search", dp(16f), DIM))
            addView(e, LinearLayout.LayoutParams(0, -2, 1f))
        }, LinearLayout.LayoutParams(-1, -2).apply { setMargins(pad, 0, pad, dp(8f)) })

        // Categorias em scroll horizontal
        val catScroll = HorizontalScrollView(a).apply { isHorizontalScrollBarEnabled = false }
        val catRow = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL; setPadding(pad, 0, pad, dp(8f)) }
        for ((k, l) in CATS) {
            val sel = cat == k
            catRow.addView(LinearLayout(a).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                background = HypePhone.rbg(if (sel) 0xFFFDE7E7.toInt() else SOFT, 999f)
                setPadding(dp(10f), dp(6f), dp(12f), dp(6f))
                addView(icon(a, CAT_ICON[k] ?: "tag", dp(15f), if (sel) RED else TEXT))
                addView(text(a, " $l", 11.5f, if (sel) RED else TEXT, true))
                // A chip tap stores the category and rebuilds the whole page; filtering itself
                // happens in browseRender().
                setOnClickListener { cat = k; go("browse") }
            }, LinearLayout.LayoutParams(-2, -2).apply { rightMargin = dp(6f) })
        }
        catScroll.addView(catRow)
        root.addView(catScroll)

        root.addView(text(a, "Destaques de hoje", 14f, TEXT, true).apply { setPadding(pad, dp(6f), pad, dp(6f)) })
        val grid = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        root.addView(grid)
        // This footer label works as both status text and the load-more button; browseRender()
        // sets its text and click action.
        val more = text(a, "Carregando…", 11.5f, DIM, false).apply { gravity = Gravity.CENTER; setPadding(0, dp(20f), 0, dp(20f)) }
        root.addView(more, LinearLayout.LayoutParams(-1, -2))

        // Infinite scroll: when fewer than 400 dp remain below the viewport and a cursor exists,
        // the next page is requested. For example, root 3000, viewport 1000 and scrollY 1700 leave
        // 300 px, which triggers a load. The attachment check stops listeners from replaced pages.
        scroll.setOnScrollChangeListener { _, _, _, _, _ ->
            if (!scroll.isAttachedToWindow || next <= 0) return@setOnScrollChangeListener
            if (root.height - scroll.height - scroll.scrollY < dp(400f)) {
                more.text = "Carregando…"
                load(a, true) { if (root.isAttachedToWindow) browseRender(grid, a, more, root) }
            }
        }

        fun render() = browseRender(grid, a, more, root)
        // Cached ads are drawn only if they are market ads, so a list loaded for the mine tab
        // never shows up on browse.
        if (ads.isNotEmpty() && loadedKind == "market") render()
        // The callback may run after the page was replaced, so it renders only while root is still
        // attached.
        load(a, false) { if (root.isAttachedToWindow) render() }

        e.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, i: Int, c: Int, a2: Int) {}
            override fun onTextChanged(s: CharSequence?, i: Int, b: Int, c: Int) {}
            // Each keystroke updates query and re-filters the loaded ads locally; typing sends no
            // server request.
            override fun afterTextChanged(s: Editable?) { query = s?.toString() ?: ""; render() }
        })
        scroll.addView(root)
        shell(a, scr, scroll)
    }

    /**
     * Clears and refills the grid from the shared list. It hides expired ads, keeps the chosen
     * category (a missing category counts as "outros"), and matches the trimmed query as a
     * substring of the title or body. Sold ads stay visible with a badge.
     */
    internal fun browseRender(grid: LinearLayout, a: Activity, more: TextView, root: LinearLayout) {
        grid.removeAllViews()
        val q = query.trim().lowercase()
        val shown = ads.filter { ad ->
            !isExpired(ad) &&
            (cat == "todos" || ad.optString("category", "outros") == cat) &&
            (q.isEmpty() || ad.optString("title").lowercase().contains(q) ||
                ad.optString("body").lowercase().contains(q))
        }
        cardGrid(a, grid, shown)
        // The first matching case wins. Ads present but all filtered out gives "Nada encontrado.";
        // matches with a cursor left gives "Carregar mais"; otherwise the end message.
        more.text = when {
            shown.isEmpty() && ads.isEmpty() -> "Nenhum anúncio ainda. Seja o primeiro a vender!"
            shown.isEmpty() -> "Nada encontrado."
            next > 0 -> "Carregar mais"
            else -> "Você viu tudo"
        }
        // Tapping the footer loads the next page only when a cursor remains; with none, the tap
        // does nothing.
        more.setOnClickListener { if (next > 0) load(a, true) { if (root.isAttachedToWindow) browseRender(grid, a, more, root) } }
        HypePhone.fitText(grid)
    }

    /** Grade de 2 colunas: foto, preço, título, categoria + há quanto tempo. */
    private fun cardGrid(a: Activity, grid: LinearLayout, items: List<JSONObject>) {
        // Card width is half of the screen minus both side pads and the 8 dp gap, e.g. (1080 − 90
        // − 24) / 2 = 483 px at 3x density.
        val w = (sw - pad * 2 - dp(8f)) / 2
        // Walks the items two at a time, one horizontal row per pair; with an odd count the last
        // row holds a single card.
        for (i in items.indices step 2) {
            grid.addView(LinearLayout(a).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(pad, 0, pad, dp(10f))
                // The left card of each pair gets the 8 dp right margin that the width formula
                // reserved.
                for (j in i until minOf(i + 2, items.size)) {
                    val ad = items[j]
                    val sold = isSold(ad)
                    addView(LinearLayout(a).apply {
                        orientation = LinearLayout.VERTICAL
                        val photo = FrameLayout(a).apply {
                            background = HypePhone.rbg(SOFT, dp(8f)); clipToOutline = true
                            val urls = urlsOf(ad)
                            // The first url is the cover. With no url, a grey category icon is
                            // drawn instead of an image.
                            val cover = urls.firstOrNull().orEmpty()
                            if (cover.isNotEmpty()) addView(ImageView(a).apply {
                                scaleType = ImageView.ScaleType.CENTER_CROP
                                HypePhoneApi.image(this, cover)
                            }, FrameLayout.LayoutParams(-1, -1))
                            // selo de galeria: mostra quantas fotos o anúncio tem
                            if (urls.size > 1) addView(LinearLayout(a).apply {
                                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                                background = HypePhone.rbg(0x99000000.toInt(), 999f)
                                setPadding(dp(6f), dp(2f), dp(7f), dp(2f))
                                addView(icon(a, "image", dp(11f), 0xFFFFFFFF.toInt()))
                                addView(text(a, " ${urls.size}", 9f, 0xFFFFFFFF.toInt(), true))
                            }, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.END)
                                .apply { setMargins(0, dp(6f), dp(6f), 0) })
                            if (cover.isEmpty()) addView(
                                icon(a, CAT_ICON[ad.optString("category", "outros")] ?: "tag",
                                    dp(40f), 0xFFB0B3B8.toInt()),
                                FrameLayout.LayoutParams(dp(40f), dp(40f), Gravity.CENTER)
                            )
                            // Sold takes priority over expired for the badge; expired badges
                            // appear only in the mine list, because browse filters expired ads
                            // out.
                            if (sold || isExpired(ad)) {
                                addView(text(a, if (sold) "VENDIDO" else "EXPIRADO", 10f, 0xFFFFFFFF.toInt(), true).apply {
                                    gravity = Gravity.CENTER
                                    background = HypePhone.rbg(0xCC1C1E21.toInt(), dp(5f))
                                    setPadding(dp(8f), dp(4f), dp(8f), dp(4f))
                                }, FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM or Gravity.START)
                                    .apply { setMargins(dp(7f), 0, 0, dp(7f)) })
                            }
                        }
                        addView(photo, LinearLayout.LayoutParams(w, w))
                        addView(text(a, price(ad.optLong("price")), 13.5f, TEXT, true).apply {
                            setPadding(0, dp(5f), 0, 0)
                        })
                        addView(text(a, ad.optString("title"), 11.5f, TEXT).apply {
                            maxLines = 1; ellipsize = android.text.TextUtils.TruncateAt.END
                        })
                        val time = ago(ad)
                        addView(text(a, catName(ad.optString("category", "outros")) +
                                (if (time.isEmpty()) "" else " · $time"), 10f, DIM).apply { maxLines = 1 })
                        // The tap records the ad id and opens detail, which finds the ad again in
                        // the shared list.
                        setOnClickListener { detailId = ad.optLong("id"); go("detail") }
                    }, LinearLayout.LayoutParams(w, -2).apply { if (j == i) rightMargin = dp(8f) })
                }
            })
        }
    }

    internal fun detail(a: Activity, scr: FrameLayout) {
        // If the ad is no longer in the shared list, for example after a reload or a removal, the
        // page returns to the current tab instead of drawing.
        val ad = ads.firstOrNull { it.optLong("id") == detailId } ?: return go(tab)
        // Ownership is decided by comparing the ad's owner with the logged-in account id; it picks
        // both the action buttons and the "Você" label.
        val mine = ad.optInt("owner") == HypePhone.accountId
        val sold = isSold(ad)
        val scroll = ScrollView(a)
        val root = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }

        // Galeria: todas as fotos do anúncio, deslizáveis
        val photo = FrameLayout(a).apply { setBackgroundColor(SOFT) }
        // Each photo is a square as wide as the screen, placed side by side in a horizontal strip.
        val urls = urlsOf(ad)
        if (urls.isNotEmpty()) {
            // faixa deslizável; tocar numa foto a abre em tela cheia
            val strip = HorizontalScrollView(a).apply { isHorizontalScrollBarEnabled = false }
            val row = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL }
            for (url in urls) {
                row.addView(ImageView(a).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    HypePhoneApi.image(this, url)
                    setOnClickListener { HypePhoneWa.openImage(url, ad.optString("title")) {} }
                }, LinearLayout.LayoutParams(sw, sw))
            }
            strip.addView(row)
            photo.addView(strip, FrameLayout.LayoutParams(-1, -1))
            if (urls.size > 1) {
                // contador "1/N" + bolinhas: dá pra ver que mais fotos existem
                val counter = text(a, "1/${urls.size}", 10f, 0xFFFFFFFF.toInt(), true).apply {
                    background = HypePhone.rbg(0x99000000.toInt(), 999f)
                    setPadding(dp(8f), dp(3f), dp(8f), dp(3f))
                }
                photo.addView(counter, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.END)
                    .apply { setMargins(0, dp(12f), pad, 0) })
                val dots = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL }
                val marks = ArrayList<View>()
                for (i in urls.indices) {
                    val dot = View(a).apply {
                        background = HypePhone.rbg(if (i == 0) 0xFFFFFFFF.toInt() else 0x88FFFFFF.toInt(), 999f)
                    }
                    dots.addView(dot, LinearLayout.LayoutParams(dp(7f), dp(7f)).apply { setMargins(dp(3f), 0, dp(3f), 0) })
                    marks.add(dot)
                }
                photo.addView(dots, FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
                    .apply { bottomMargin = dp(10f) })
                // Index of the photo the counter and dots currently show; the snap-on-release code
                // reuses it.
                var ref = 0
                // Rounds the scroll offset to the nearest page. With sw 1080, x = 600 gives (600 +
                // 540) / 1080 = 1, the second photo. The value is clamped to the valid range, and
                // the views update only when the index changes.
                strip.setOnScrollChangeListener { _, x, _, _, _ ->
                    val idx = ((x + sw / 2) / sw).coerceIn(0, urls.size - 1)
                    if (idx != ref) {
                        ref = idx
                        counter.text = "${idx + 1}/${urls.size}"
                        marks.forEachIndexed { i, m -> m.background = HypePhone.rbg(if (i == idx) 0xFFFFFFFF.toInt() else 0x88FFFFFF.toInt(), 999f) }
                    }
                }
                // Returns false so the scroll view still handles the touch itself. The snap is
                // posted so it runs after the release is processed, and it scrolls to the page
                // held in ref.
                strip.setOnTouchListener { v, e ->
                    // ao soltar o dedo, alinha numa foto inteira (snap), nunca no meio
                    if (e.action == android.view.MotionEvent.ACTION_UP) v.post { strip.smoothScrollTo(ref * sw, 0) }
                    false
                }
            }
        } else {
            // With no photos, a large category icon fills the square instead.
            val catIcon = CAT_ICON[ad.optString("category", "outros")] ?: "tag"
            photo.addView(icon(a, catIcon, dp(64f), 0xFFB0B3B8.toInt()),
                FrameLayout.LayoutParams(dp(64f), dp(64f), Gravity.CENTER))
        }
        // voltar por cima da foto
        photo.addView(FrameLayout(a).apply {
            background = HypePhone.rbg(0x88000000.toInt(), 999f)
            addView(icon(a, "chevron_left", dp(20f), 0xFFFFFFFF.toInt()), FrameLayout.LayoutParams(dp(20f), dp(20f), Gravity.CENTER))
            setOnClickListener { go(tab) }
        }, FrameLayout.LayoutParams(dp(34f), dp(34f), Gravity.START or Gravity.TOP).apply { setMargins(pad, dp(10f), 0, 0) })
        // The photo area is a square whose height equals the screen width.
        root.addView(photo, LinearLayout.LayoutParams(-1, sw))

        val info = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL; setPadding(pad, dp(12f), pad, dp(12f))
        }
        info.addView(text(a, ad.optString("title"), 17f, TEXT, true))
        if (sold) info.addView(text(a, "VENDIDO", 11f, 0xFFFFFFFF.toInt(), true).apply {
            gravity = Gravity.CENTER; background = HypePhone.rbg(DIM, dp(5f))
            setPadding(dp(8f), dp(4f), dp(8f), dp(4f))
        }, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(7f) })
        info.addView(text(a, price(ad.optLong("price")), 20f, RED, true).apply { setPadding(0, dp(4f), 0, dp(2f)) })
        val time = ago(ad)
        info.addView(text(a, catName(ad.optString("category", "outros")) + " · Los Santos" +
            (if (time.isEmpty()) "" else " · anunciado $time"), 10.5f, DIM))

        // Picks the action block. A visitor viewing an active ad gets chat and call. The owner of
        // an expired unsold ad gets renew. The owner of an active unsold ad gets sell and remove.
        // Sold ads, and other people's expired ads, show no actions.
        if (!mine && !sold && !isExpired(ad)) {
            // Uses the ad's own phone and falls back to looking up the owner's number when it is
            // empty.
            val phone = ad.optString("phone").ifEmpty { HypePhone.phoneOf(ad.optInt("owner")) }
            info.addView(LinearLayout(a).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(detailActBtn(a, "Conversar", "comment", RED, 0xFFFFFFFF.toInt()) {
                    // Pre-fills a message for that number before opening the chat, so the
                    // conversation starts with the question already typed.
                    HypePhone.setDraftFor(phone, "Olá! O anúncio \"${ad.optString("title")}\" ainda está disponível?")
                    HypePhone.chatWith(phone)
                }, LinearLayout.LayoutParams(0, -2, 1f).apply { rightMargin = dp(8f) })
                addView(detailActBtn(a, "Ligar", "phone", SOFT, TEXT) {
                    HypePhoneCalls.call(phone); HypePhone.launchApp("Telefone")
                }, LinearLayout.LayoutParams(0, -2, 1f))
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(14f) })
        } else if (mine && !sold && isExpired(ad)) {
            info.addView(text(a, "Expirado · fora da vitrine", 13f, DIM, true)
                .apply { setPadding(0, dp(14f), 0, dp(8f)) })
            // renova o anúncio com um toque
            info.addView(text(a, "Renovar por 24 horas", 13.5f, 0xFFFFFFFF.toInt(), true).apply {
                gravity = Gravity.CENTER; background = HypePhone.rbg(RED, dp(8f)); setPadding(0, dp(12f), 0, dp(12f))
                setOnClickListener {
                    // Disabled at once to stop repeated renew requests; if the action fails, act()
                    // rebuilds the page, which brings back an enabled button.
                    isEnabled = false
                    act(a, JSONObject().put("op", "renewAd").put("ad", ad.optLong("id"))) {
                        // Zeroing loadedAt makes the mine page fetch fresh data instead of reusing
                        // the 15 s cache.
                        loadedAt = 0L
                        HypePhone.appToast("Anúncio renovado por 24 horas")
                        go("mine")
                    }
                }
            })
        } else if (mine && !sold) {
            info.addView(text(a, "Marcar como vendido", 13.5f, 0xFFFFFFFF.toInt(), true).apply {
                gravity = Gravity.CENTER; background = HypePhone.rbg(RED, dp(8f)); setPadding(0, dp(12f), 0, dp(12f))
                setOnClickListener {
                    // confirma antes de marcar
                    HypeSheet.Builder(a)
                        .setTitle("Marcar como vendido?")
                        .setPositiveButton("Marcar vendido") { _, _ ->
                            act(a, JSONObject().put("op", "sellAd").put("ad", ad.optLong("id"))) {
                                // Marks the local copy sold straight away; the forced reload then
                                // replaces it with the server's version.
                                ad.put("sold_at", System.currentTimeMillis() / 1000)
                                loadedAt = 0L
                                HypePhone.appToast("Vendido! O anúncio ficará visível por 24 horas.")
                                go("mine")
                            }
                        }
                        .setNegativeButton("Cancelar", null)
                        .show()
                }
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(14f) })
            info.addView(text(a, "Retirar anúncio", 12f, DIM, false).apply {
                gravity = Gravity.CENTER; setPadding(0, dp(12f), 0, dp(12f))
                setOnClickListener {
                    HypeSheet.Builder(a).setTitle("Retirar anúncio?")
                        .setPositiveButton("Retirar") { _, _ ->
                            act(a, JSONObject().put("op", "deleteAd").put("ad", ad.optLong("id"))) {
                                // Drops the ad from the shared list so neither grid nor detail can
                                // show it before the reload completes.
                                ads.removeAll { x -> x.optLong("id") == ad.optLong("id") }
                                loadedAt = 0L
                                HypePhone.appToast("Anúncio retirado")
                                go("mine")
                            }
                        }
                        .setNegativeButton("Cancelar", null).show()
                }
            })
        }

        info.addView(text(a, "Descrição", 14f, TEXT, true).apply { setPadding(0, dp(18f), 0, dp(4f)) })
        info.addView(text(a, ad.optString("body").ifEmpty { "Sem descrição." }, 12.5f, TEXT))

        info.addView(text(a, "Vendedor", 14f, TEXT, true).apply { setPadding(0, dp(18f), 0, dp(6f)) })
        info.addView(LinearLayout(a).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            // Underscores in the seller name are shown as spaces, both on the avatar and in the
            // label.
            val name = ad.optString("name").replace('_', ' ')
            addView(HypePhone.avatarView(a, name, dp(42f)), LinearLayout.LayoutParams(dp(42f), dp(42f)))
            addView(LinearLayout(a).apply {
                orientation = LinearLayout.VERTICAL; setPadding(dp(10f), 0, 0, 0)
                addView(text(a, if (mine) "Você" else name, 13f, TEXT, true))
                // Shows the same phone fallback as the action buttons, formatted by
                // HypePhone.fmtPhone.
                addView(text(a, HypePhone.fmtPhone(ad.optString("phone").ifEmpty { HypePhone.phoneOf(ad.optInt("owner")) }), 10.5f, DIM))
            })
        })
        root.addView(info)
        scroll.addView(root)
        shell(a, scr, scroll)
    }

    /**
     * Shared rounded button for the chat and call actions: icon plus label centred, with the click
     * routed to the given lambda.
     */
    private fun detailActBtn(a: Activity, label: String, ic: String, bg: Int, fg: Int,
        click: () -> Unit) = LinearLayout(a).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER
        background = HypePhone.rbg(bg, dp(8f))
        setPadding(0, dp(12f), 0, dp(12f))
        addView(icon(a, ic, dp(18f), fg))
        addView(text(a, "  $label", 13.5f, fg, true))
        setOnClickListener { click() }
    }

    /**
     * Builds the user's ad list. go("mine") sets tab before this runs, so load() requests the
     * marketMine kind. Cached ads are drawn only when the list already holds that kind; otherwise
     * the empty state shows until the response arrives.
     */
    internal fun mine(a: Activity, scr: FrameLayout) {
        val scroll = ScrollView(a)
        val root = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        root.addView(text(a, "Meus anúncios", 20f, TEXT, true).apply { setPadding(pad, dp(10f), pad, dp(10f)) })
        val grid = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        root.addView(grid)
        fun render() {
            grid.removeAllViews()
            // Filters by owner again, so only ads belonging to the current account appear even if
            // the list contains others.
            val mineAds = if (loadedKind == "marketMine") ads.filter { it.optInt("owner") == HypePhone.accountId } else emptyList()
            if (mineAds.isEmpty()) {
                grid.addView(LinearLayout(a).apply {
                    orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
                    setPadding(pad, dp(40f), pad, 0)
                    addView(icon(a, "tag", dp(48f), 0xFFB0B3B8.toInt()))
                    addView(text(a, "Você ainda não tem anúncios", 14f, TEXT, true).apply { gravity = Gravity.CENTER; setPadding(0, dp(12f), 0, dp(4f)) })
                    addView(text(a, "Venda o que você não usa mais. É grátis.", 11.5f, DIM).apply { gravity = Gravity.CENTER })
                    addView(text(a, "Criar anúncio", 13f, 0xFFFFFFFF.toInt(), true).apply {
                        gravity = Gravity.CENTER
                        background = HypePhone.rbg(RED, 999f)
                        setPadding(dp(24f), dp(10f), dp(24f), dp(10f))
                        // Starts a clean draft before opening the form, matching the nav's
                        // "Vender" behaviour.
                        setOnClickListener { startDraft(); go("create") }
                    }, LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(16f) })
                })
            } else cardGrid(a, grid, mineAds)
            HypePhone.fitText(grid)
        }
        render()
        load(a, false) { if (root.isAttachedToWindow) render() }
        scroll.addView(root)
        shell(a, scr, scroll)
    }

    internal fun create(a: Activity, scr: FrameLayout) {
        // Setting tab here highlights "Vender" in the nav and makes back and failure paths from
        // other pages return here. Every photo or category change rebuilds this page through
        // go("create"), restoring typed text from the draft fields.
        tab = "create"
        val scroll = ScrollView(a)
        val root = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL; setPadding(pad, dp(10f), pad, dp(12f))
        }
        root.addView(text(a, "Novo anúncio", 20f, TEXT, true).apply { setPadding(0, 0, 0, dp(10f)) })

        // Fotos: até 5, a primeira é a capa; as sugestões da galeria vêm na mesma faixa.
        root.addView(text(a, "Fotos · ${dFiles.size}/$MAX_PHOTOS" +
            (if (dFiles.isEmpty()) "" else " · a primeira é a capa"),
            12f, DIM, true).apply { setPadding(0, 0, 0, dp(6f)) })

        // Thumbnails are 30% of the screen width, which keeps roughly three visible in the strip.
        val thumb = (sw * 0.30f).toInt()
        val grid = HorizontalScrollView(a).apply { isHorizontalScrollBarEnabled = false }
        val row = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL }
        // Each thumbnail captures its index at build time; remove and make-cover change dFiles and
        // then rebuild, so the indices are fresh on the next render.
        for ((i, f) in dFiles.withIndex()) {
            row.addView(FrameLayout(a).apply {
                background = HypePhone.rbg(SOFT, dp(10f)); clipToOutline = true
                addView(ImageView(a).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    // Decoding at a quarter of the size limits memory; any decode failure is
                    // caught and leaves the slot showing only its background.
                    runCatching {
                        setImageBitmap(
                            android.graphics.BitmapFactory.decodeFile(f.absolutePath,
                                android.graphics.BitmapFactory.Options().apply { inSampleSize = 4 })
                        )
                    }
                }, FrameLayout.LayoutParams(-1, -1))
                if (i == 0) addView(text(a, "Capa", 9f, 0xFFFFFFFF.toInt(), true).apply {
                    background = HypePhone.rbg(RED, 999f)
                    setPadding(dp(6f), dp(2f), dp(6f), dp(2f))
                }, FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM or Gravity.START)
                    .apply { setMargins(dp(5f), 0, 0, dp(5f)) })
                addView(FrameLayout(a).apply {
                    background = HypePhone.rbg(0xAA000000.toInt(), 999f)
                    addView(icon(a, "close", dp(12f), 0xFFFFFFFF.toInt()),
                        FrameLayout.LayoutParams(dp(12f), dp(12f), Gravity.CENTER))
                    setOnClickListener { dFiles.removeAt(i); go("create") }
                }, FrameLayout.LayoutParams(dp(22f), dp(22f), Gravity.TOP or Gravity.END)
                    .apply { setMargins(0, dp(4f), dp(4f), 0) })
                // tocar na foto a torna a capa
                setOnClickListener {
                    // Moves the tapped file to the front so it becomes the cover, e.g. [A, B, C]
                    // with C tapped becomes [C, A, B]; tapping the cover does nothing.
                    if (i > 0) { dFiles.add(0, dFiles.removeAt(i)); go("create") }
                }
            }, LinearLayout.LayoutParams(thumb, thumb).apply { rightMargin = dp(8f) })
        }
        // botão de adicionar no próprio slider
        if (dFiles.size < MAX_PHOTOS) {
            // The add tile and the gallery suggestions appear only while the draft has room for
            // another photo.
            row.addView(LinearLayout(a).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
                background = HypePhone.rbg(SOFT, dp(10f))
                addView(icon(a, "camera", dp(28f), DIM))
                addView(text(a, "Adicionar", 11f, DIM, true).apply { setPadding(0, dp(4f), 0, 0) })
                setOnClickListener { pickPhoto(a) }
            }, LinearLayout.LayoutParams(thumb, thumb))
            // faixa da galeria: até 6 fotos ainda não escolhidas — toca pra adicionar
            HypePhone.photos(a).filter { h -> dFiles.none { d -> d.absolutePath == h.absolutePath } }.take(6).forEach { f ->
                row.addView(FrameLayout(a).apply {
                    background = HypePhone.rbg(SOFT, dp(10f)); clipToOutline = true
                    addView(ImageView(a).apply {
                        scaleType = ImageView.ScaleType.CENTER_CROP
                        // Suggestions decode at one-eighth of the size, smaller than the chosen
                        // photos, since they are only previews.
                        runCatching { setImageBitmap(android.graphics.BitmapFactory.decodeFile(f.absolutePath, android.graphics.BitmapFactory.Options().apply { inSampleSize = 8 })) }
                    }, FrameLayout.LayoutParams(-1, -1))
                    addView(icon(a, "plus", dp(16f), 0xFFFFFFFF.toInt()),
                        FrameLayout.LayoutParams(dp(20f), dp(20f), Gravity.BOTTOM or Gravity.END).apply { setMargins(0, 0, dp(5f), dp(5f)) })
                    // The limit is checked again at tap time before the file is appended and the
                    // page rebuilt.
                    setOnClickListener { if (dFiles.size < MAX_PHOTOS) { dFiles.add(f); go("create") } }
                }, LinearLayout.LayoutParams(thumb, thumb).apply { leftMargin = dp(8f) })
            }
        }
        grid.addView(row, FrameLayout.LayoutParams(-2, thumb))
        root.addView(grid, LinearLayout.LayoutParams(-1, thumb))

        // Creates an input, appends it to root by itself, and writes every change back through
        // save. The text is restored before the watcher is attached, so filling in the saved value
        // does not call save again.
        fun field(hint: String, v: String, max: Int, num: Boolean = false, lines: Int = 1, save: (String) -> Unit) =
            HypeEditText(a).apply {
                this.hint = hint; setHintTextColor(DIM); setTextColor(TEXT); textSize = 13f
                background = HypePhone.rbg(SOFT, dp(8f)); setPadding(dp(12f), dp(10f), dp(12f), dp(10f))
                // Caps typed length; the callers pass 100 for the title, 10 for the price and 500
                // for the description.
                filters = arrayOf(android.text.InputFilter.LengthFilter(max))
                // Numeric fields get the digits keyboard; text fields capitalise sentences and
                // allow several lines only when more than one line is requested.
                inputType = if (num) android.text.InputType.TYPE_CLASS_NUMBER
                    else android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                        (if (lines > 1) android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE else 0)
                if (lines > 1) { minLines = lines; gravity = Gravity.TOP }
                setText(v)
                addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, i: Int, c: Int, a2: Int) {}
                    override fun onTextChanged(s: CharSequence?, i: Int, b: Int, c: Int) {}
                    override fun afterTextChanged(s: Editable?) { save(s?.toString() ?: "") }
                })
                root.addView(this, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10f) })
            }

        field("Título (o que você está vendendo)", dTitle, 100) { dTitle = it }
        field("Preço em reais", dPrice, 10, num = true) { dPrice = it }

        root.addView(text(a, "Categoria", 12.5f, TEXT, true).apply { setPadding(0, dp(12f), 0, dp(6f)) })
        val catRow = HorizontalScrollView(a).apply { isHorizontalScrollBarEnabled = false }
        val cr = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL }
        // Skips the show-all entry, so an ad must have a real category; the draft starts at
        // "outros".
        for ((k, l) in CATS.drop(1)) {
            val sel = dCat == k
            cr.addView(text(a, l, 11.5f, if (sel) 0xFFFFFFFF.toInt() else TEXT, true).apply {
                background = HypePhone.rbg(if (sel) RED else SOFT, 999f)
                setPadding(dp(12f), dp(6f), dp(12f), dp(6f))
                setOnClickListener { dCat = k; go("create") }
            }, LinearLayout.LayoutParams(-2, -2).apply { rightMargin = dp(6f) })
        }
        catRow.addView(cr)
        root.addView(catRow)

        field("Descrição (estado, detalhes, onde entregar)", dBody, 500, lines = 4) { dBody = it }

        // A new id is generated each time this page is built, so any rebuild (after a photo or
        // category change) produces a different request id; only repeated taps on the same button
        // share it.
        val idem = UUID.randomUUID().toString()  // id da requisição, reaproveitado se o botão for tocado de novo
        val publish = text(a, "Publicar anúncio", 14f, 0xFFFFFFFF.toInt(), true).apply {
            gravity = Gravity.CENTER; background = HypePhone.rbg(RED, dp(8f)); setPadding(0, dp(13f), 0, dp(13f))
            setOnClickListener {
                // Text that does not parse gives 0 and is rejected. The accepted range is 1 to
                // 2,000,000,000, so a ten-digit value such as 9999999999 fails even though the
                // field allows ten characters.
                val p = dPrice.toLongOrNull() ?: 0L
                if (dTitle.isBlank() || p !in 1..2_000_000_000) return@setOnClickListener HypePhone.appToast("Preencha título e preço válido")
                // Stops a second tap from starting another upload chain while one is running.
                if (!isEnabled) return@setOnClickListener
                isEnabled = false; text = "Publicando…"
                // Uploads a snapshot of the draft's files into a fresh id list, starting at the
                // first file.
                uploadMedia(dFiles.toList(), ArrayList(), this, a, idem, p, 0)
            }
        }
        root.addView(publish, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(18f) })

        scroll.addView(root)
        shell(a, scr, scroll)
    }

    /**
     * Builds the advertise action from the trimmed draft. The first media id becomes "media" and
     * the rest go into an "extra" array; with no photos neither key is sent.
     */
    private fun publishAd(idem: String, p: Long, a: Activity, publish: TextView, ids: List<Long>) {
        val body = JSONObject().put("op", "advertise").put("request", idem)
            .put("title", dTitle.trim()).put("price", p).put("body", dBody.trim()).put("category", dCat)
        if (ids.isNotEmpty()) body.put("media", ids[0])
        if (ids.size > 1) body.put("extra", JSONArray(ids.drop(1)))
        // The button is restored whatever the outcome. Only on success is the draft cleared, the
        // cache invalidated and the mine page opened; on failure the draft stays for another
        // attempt.
        HypePhoneApi.request(a, "action", body) { res, error ->
            publish.isEnabled = true
            publish.text = "Publicar anúncio"
            if (res == null) return@request HypePhone.appToast(error ?: "Falha ao publicar")
            HypePhone.appToast("Anúncio publicado")
            loadedAt = 0L
            startDraft()
            go("mine")
        }
    }

    /** Envia as fotos ao servidor em sequência e, com os ids em mãos, publica. */
    private fun uploadMedia(files: List<File>, ids: ArrayList<Long>, publish: TextView, a: Activity, idem: String, p: Long, i: Int) {
        // Once every file is uploaded (or at once, when there are no photos) the ad is published
        // with the collected ids.
        if (i >= files.size) return publishAd(idem, p, a, publish, ids)
        publish.text = "Enviando foto ${i + 1}/${files.size}…"
        // Each upload starts only after the previous one succeeds. A failure ends the chain,
        // restores the button and publishes nothing; ids already collected are not reused, and the
        // next tap uploads everything again.
        HypePhoneApi.request(a, "media", null, files[i]) { it, error ->
            if (it == null) {
                publish.isEnabled = true; publish.text = "Publicar anúncio"
                return@request HypePhone.appToast(error ?: "Falha ao enviar a foto")
            }
            // A response without an id adds 0 to the list, and the chain moves on to the next
            // file.
            ids.add(it.optLong("id"))
            uploadMedia(files, ids, publish, a, idem, p, i + 1)
        }
    }

    /** Galeria multi-seleção: tocar numera na ordem; até 5 fotos vão no anúncio. */
    private fun pickPhoto(a: Activity) {
        // Lists the device photos each time it runs; with none it only shows a toast and opens
        // nothing.
        val files = HypePhone.photos(a)
        if (files.isEmpty()) return HypePhone.appToast("Tire uma foto com a câmera do celular primeiro")
        // Opens a separate page whose back action, like the top back arrow and "Pronto", returns
        // to the rebuilt create form.
        HypePhone.openPage({ host, scr ->
            val root = LinearLayout(host).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(BG) }
            // topo: voltar + contador + concluir
            root.addView(LinearLayout(host).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(8f), dp(10f), pad, dp(8f))
                addView(icon(host, "chevron_left", dp(24f), TEXT) { go("create") })
                addView(text(host, "  Escolher fotos (${dFiles.size}/$MAX_PHOTOS)", 15f, TEXT, true),
                    LinearLayout.LayoutParams(0, -2, 1f))
                addView(text(host, "Pronto", 13f, RED, true).apply { setOnClickListener { go("create") } })
            })
            val grid = ScrollView(host)
            val col = LinearLayout(host).apply { orientation = LinearLayout.VERTICAL }
            // Three columns per row: each cell is a third of the width after reserving space for
            // the 2 dp gaps.
            val size = (sw - dp(4f)) / 3
            for (row in files.indices step 3) {
                col.addView(LinearLayout(host).apply {
                    orientation = LinearLayout.HORIZONTAL
                    for (i in row until minOf(row + 3, files.size)) {
                        val f = files[i]
                        addView(FrameLayout(host).apply {
                            addView(ImageView(host).apply {
                                scaleType = ImageView.ScaleType.CENTER_CROP
                                runCatching {
                                    setImageBitmap(
                                        android.graphics.BitmapFactory.decodeFile(f.absolutePath,
                                            android.graphics.BitmapFactory.Options().apply { inSampleSize = 6 })
                                    )
                                }
                            }, FrameLayout.LayoutParams(-1, -1))
                            // The selection number shown is the file's position in dFiles plus
                            // one, so the order of taps becomes the upload order and the first
                            // pick is the cover.
                            val pos = dFiles.indexOfFirst { it.absolutePath == f.absolutePath }
                            if (pos >= 0) {
                                // Selected cells get a translucent red overlay as well as their
                                // number badge.
                                foreground = HypePhone.rbg(0x55E53935, 0f)
                                addView(text(host, "${pos + 1}", 11f, 0xFFFFFFFF.toInt(), true).apply {
                                    gravity = Gravity.CENTER
                                    background = HypePhone.rbg(RED, 999f)
                                }, FrameLayout.LayoutParams(dp(22f), dp(22f), Gravity.TOP or Gravity.END)
                                    .apply { setMargins(0, dp(5f), dp(5f), 0) })
                            }
                            // Tapping toggles the photo: a selected one is removed and the others
                            // renumber; an unselected one is added unless the limit is reached.
                            // The picker is then built again by calling pickPhoto with the host
                            // activity.
                            setOnClickListener {
                                if (pos >= 0) dFiles.removeAt(pos)
                                else if (dFiles.size >= MAX_PHOTOS) return@setOnClickListener HypePhone.appToast("Máximo de $MAX_PHOTOS fotos")
                                else dFiles.add(f)
                                pickPhoto(host)
                            }
                        }, LinearLayout.LayoutParams(size, size).apply { rightMargin = dp(2f); bottomMargin = dp(2f) })
                    }
                })
            }
            grid.addView(col)
            root.addView(grid, LinearLayout.LayoutParams(-1, 0, 1f))
            scr.addView(root, FrameLayout.LayoutParams(-1, -1))
        }, -1 to -1) { go("create") }
    }
}
