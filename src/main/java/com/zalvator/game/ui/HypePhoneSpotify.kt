/*
 * The phone's Spotify app: home (weekly ranking and recommendations from HypeMusicDiscovery),
 * search (YouTube through the phone API or Audius), library with local playlists, public
 * playlists, recent tracks, devices (fone, speaker, car, baile), Jam, the player and Premium.
 * Tracks with a "yt:" source play through HypePhoneYt; "hp:" sources are builtin assets played by
 * a local MediaPlayer. The control centre of HypePhoneShell reads and drives the player here.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

object HypePhoneSpotify {
    /**
     * Spotify-style dark palette: page background, card fill, accent green and dimmed text.
     */
    private const val BG = 0xFF121212.toInt()
    private const val CARD = 0xFF242424.toInt()
    private const val GREEN = 0xFF1DB954.toInt()
    private const val DIM = 0xFFB3B3B3.toInt()

    /**
     * `source` decides playback. "yt:<id>" goes through HypePhoneYt. Anything else is
     * "<prefix>:<name>" for a builtin asset. json() and of() round-trip tracks through the
     * playlists and recent lists in preferences.
     */
    class Track(val id: String, val title: String, val artist: String, val source: String) {
        fun json(): JSONObject = JSONObject().put("id", id).put("title", title).put("artist", artist).put("source", source)
        companion object {
            fun of(o: JSONObject) = Track(o.optString("id"), o.optString("title"), o.optString("artist"), o.optString("source"))
            // The YouTube channel becomes the artist, and the source is "yt:" plus the item id.
            fun of(item: HypePhoneYt.Item) = Track(item.id, item.title, item.channel, "yt:" + item.id)
        }
    }

    /**
     * Main-thread handler shared by the search delay, the Jam refresh and the ticker.
     */
    val ui = Handler(Looper.getMainLooper())
    /**
     * Set only for builtin tracks. YouTube tracks play through HypePhoneYt, and this stays null.
     */
    var player: MediaPlayer? = null
    var current: Track? = null
    /**
     * Set by play(), cleared by stop() and flipped by controlToggle().
     */
    var playing = false
    /**
     * Keeps startTicker from posting a second TickerRunnable while one is already running.
     */
    var ticking = false
    /**
     * Reset by play(). listeningTick holds the elapsedRealtime of the start.
     */
    var listeningMs = 0L
    var listeningTick = 0L
    var listenReported = false
    /**
     * Point at the views of the most recently built player page, so code outside playerPage can
     * update them.
     */
    var progressBar: SeekBar? = null
    var progressLeft: TextView? = null
    var progressRight: TextView? = null
    var scrubbing = false
    /**
     * The list the current track was started from. skip() moves through it.
     */
    private var queue: List<Track> = emptyList()
    /**
     * The player volume from 0 to 100. controlVolume reloads it from preferences.
     */
    private var volume = 70
    /**
     * An index into the saved playlists array. With -1 or a stale index, optJSONObject returns
     * null and the playlist page falls back to an empty object.
     */
    private var openPlaylist = -1
    /**
     * When non-null, the public page shows this playlist's tracks instead of the list of all
     * public playlists.
     */
    private var openPublic: HypeArtistCatalog.PublicPlaylist? = null

    // Search state, shared by the search page's watcher and attach listener.
    var query = ""
    /**
     * "youtube" or "audius". It is part of the search key, so switching provider searches again.
     */
    var searchProvider = "youtube"
    /**
     * The key "provider:normalized query" of the last search whose answer was stored.
     */
    var remoteQuery = ""
    /**
     * Each search run increments this, and only the callback holding the latest value is applied.
     */
    var remoteGeneration = 0
    var remoteBusy = false
    var remoteError: String? = null
    var remote: List<HypePhoneYt.Item> = emptyList()
    /**
     * When set, finished searches call this instead of rendering into the captured results view.
     */
    var searchRender: (() -> Unit)? = null

    /**
     * Whole seconds as m:ss. For example, 125000 ms becomes "2:05", and negatives clamp to "0:00".
     */
    fun fmt(ms: Int): String { val s = (ms / 1000).coerceAtLeast(0); return "%d:%02d".format(s / 60, s % 60) }
    fun dp(v: Float): Float = HypePhone.dpx(v).toFloat()
    private fun px(v: Float): Int = HypePhone.dpx(v)
    fun yt(t: Track): Boolean = t.source.startsWith("yt:")
    /**
     * One preferences file per account id, so playlists, recent tracks and volume are kept per
     * account.
     */
    private fun prefs(a: Activity) = a.getSharedPreferences("hype_phone_${HypePhone.accountId}", Activity.MODE_PRIVATE)

    // ---- pages ----
    fun page(name: String) {
        // Any unknown name falls back to the home page.
        val build: (Activity, FrameLayout) -> Unit = when (name) {
            "search" -> SearchPageRef(); "library" -> LibraryPageRef(); "create" -> CreatePageRef(); "device" -> DevicePageRef()
            "jam" -> JamPageRef(); "playlist" -> PlaylistPageRef(); "public" -> PublicPlaylistPageRef(); "recent" -> RecentPageRef()
            "share" -> SharePageRef(); "player" -> PlayerPageRef(); "premium" -> PremiumPageRef(); else -> HomePageRef()
        }
        HypePhoneApps.currentApp = "spotify"
        // From home, back leaves to the phone home. From any other page it returns to Spotify
        // home.
        HypePhone.openPageFresh(build, BG to BG) { if (name == "home") HypePhone.home() else page("home") }
    }

    private fun label(a: Activity, text: String, size: Float, color: Int = Color.WHITE, bold: Boolean = false) = TextView(a).apply {
        this.text = text; textSize = size; setTextColor(color); if (bold) setTypeface(typeface, android.graphics.Typeface.BOLD)
    }

    /**
     * Text is black on the green fill and white on any other fill.
     */
    private fun button(a: Activity, text: String, fill: Int = GREEN, click: () -> Unit) = label(a, text, 13f, if (fill == GREEN) Color.BLACK else Color.WHITE, true).apply {
        gravity = Gravity.CENTER; background = HypePhone.rbg(fill, 999f); setPadding(px(16f), px(9f), px(16f), px(9f)); setOnClickListener { click() }
    }

    private fun row(a: Activity, title: String, sub: String, click: () -> Unit) = LinearLayout(a).apply {
        orientation = LinearLayout.VERTICAL; setPadding(0, px(7f), 0, px(7f)); setOnClickListener { click() }
        addView(label(a, title, 13f).apply { maxLines = 1 }); addView(label(a, sub, 11f, DIM).apply { maxLines = 1 })
    }

    /**
     * Tapping plays the track with `list` as the queue for next and previous.
     */
    private fun trackRow(a: Activity, t: Track, list: List<Track>) = row(a, t.title, t.artist) { play(a, t, list) }

    /** Scrollable body, mini player and the tab bar (Início, Buscar, Sua Biblioteca, Premium). */
    private fun shell(a: Activity, scr: FrameLayout, title: String, fill: (LinearLayout) -> Unit) {
        val col = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(BG) }
        val body = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(px(14f), px(12f), px(14f), px(12f)) }
        body.addView(label(a, title, 20f, Color.WHITE, true))
        fill(body)
        // A weight of 1 with height 0 makes the scroll body take all the height left by the mini
        // player and the tab bar.
        col.addView(ScrollView(a).apply { addView(body) }, LinearLayout.LayoutParams(-1, 0, 1f))
        // The mini player appears only while a track is set, even a paused one.
        current?.let { t ->
            col.addView(LinearLayout(a).apply {
                gravity = Gravity.CENTER_VERTICAL; background = HypePhone.rbg(CARD, 8f); setPadding(px(10f), px(6f), px(10f), px(6f))
                addView(row(a, t.title, t.artist) { page("player") }, LinearLayout.LayoutParams(0, -2, 1f))
                // After toggling, it opens the player page instead of redrawing the current one.
                addView(label(a, if (controlPlaying()) "Pausar" else "Tocar", 12f, GREEN, true).apply { setOnClickListener { controlToggle(a); page("player") } })
            })
        }
        col.addView(LinearLayout(a).apply {
            setPadding(0, px(6f), 0, px(6f) + HypePhone.bottomGestureInset)
            listOf("Início" to "home", "Buscar" to "search", "Sua Biblioteca" to "library", "Premium" to "premium").forEach { (text, name) ->
                addView(label(a, text, 11f, DIM).apply { gravity = Gravity.CENTER; setOnClickListener { page(name) } }, LinearLayout.LayoutParams(0, -2, 1f))
            }
        })
        scr.addView(col, FrameLayout.LayoutParams(-1, -1))
    }

    fun home(a: Activity, scr: FrameLayout) {
        val owner = HypePhone.accountId
        HypeMusicPremium.request()
        // Rebuilds home when discovery data arrives, but only for the same account, while this
        // screen is still attached and Spotify is still current.
        HypeMusicDiscovery.bind(a) { if (owner == HypePhone.accountId && scr.isAttachedToWindow && HypePhoneApps.currentApp == "spotify") page("home") }
        shell(a, scr, "Boa noite") { body ->
            if (!HypeMusicDiscovery.configured(a)) body.addView(button(a, "Escolher artistas") {
                // Opens the artist picker. Both finishing and going back return to home.
                HypePhone.openPageFresh({ act, host -> HypeMusicDiscovery.preferences(act, host) { page("home") } }, BG to BG) { page("home") }
            })
            body.addView(label(a, "Mais ouvidas da semana", 15f, Color.WHITE, true))
            // An empty weekly list shows the message kept by HypeMusicDiscovery instead.
            val weekly = HypeMusicDiscovery.weekly.map(Track::of)
            if (weekly.isEmpty()) body.addView(label(a, HypeMusicDiscovery.weeklyMessage, 12f, DIM))
            weekly.forEach { body.addView(trackRow(a, it, weekly)) }
            body.addView(label(a, "Feito para você", 15f, Color.WHITE, true))
            val mine = HypeMusicDiscovery.recommended.map(Track::of)
            if (mine.isEmpty()) body.addView(label(a, HypeMusicDiscovery.recommendationMessage.ifBlank { "Escolha artistas para receber sugestões." }, 12f, DIM))
            mine.forEach { body.addView(trackRow(a, it, mine)) }
            body.addView(row(a, "Tocadas recentemente", "Suas últimas músicas") { page("recent") })
            body.addView(row(a, "Playlists públicas", "Feitas por outros jogadores") { page("public") })
        }
    }

    /**
     * Trims, lowercases and collapses whitespace. For example, "  Funk   DO baile " becomes "funk
     * do baile".
     */
    fun normalizedSearchQuery(): String = query.trim().lowercase().replace(Regex("\\s+"), " ")

    fun search(a: Activity, scr: FrameLayout) {
        val owner = HypePhone.accountId
        // Boxed so the text watcher, the attach listener and the retry lambda share one mutable
        // value.
        val retry = Ref.ObjectRef<() -> Unit>().apply { element = {} }
        val pending = Ref.ObjectRef<Runnable?>()
        shell(a, scr, "Buscar") { body ->
            val field = HypeEditText(a).apply {
                hint = "O que você quer ouvir?"; setHintTextColor(DIM); setTextColor(Color.BLACK); textSize = 13f; setSingleLine(true)
                inputType = InputType.TYPE_CLASS_TEXT; background = HypePhone.rbg(Color.WHITE, 8f); setPadding(px(12f), px(9f), px(12f), px(9f)); setText(query)
            }
            body.addView(field)
            val results = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
            body.addView(LinearLayout(a).apply {
                setPadding(0, px(8f), 0, px(4f))
                listOf("YouTube" to "youtube", "Audius" to "audius").forEach { (text, id) ->
                    addView(button(a, text, if (searchProvider == id) GREEN else CARD) {
                        // Tapping the active provider does nothing. Switching rebuilds the page,
                        // and `query` keeps the typed text.
                        if (searchProvider != id) { searchProvider = id; page("search") }
                    }, LinearLayout.LayoutParams(-2, -2).apply { rightMargin = px(6f) })
                }
            })
            body.addView(results)
            // Clearing remoteQuery and remoteError makes scheduleSearch run again for the same key
            // and renderSearch show "Buscando…".
            retry.element = { remoteQuery = ""; remoteError = null; renderSearch(results, a, field, retry); scheduleSearch(owner, pending, results, a, field, retry) }
            val refresh: () -> Unit = { renderSearch(results, a, field, retry) }
            field.addTextChangedListener(SearchTextWatcher(results, a, field, retry, owner, pending))
            results.addOnAttachStateChangeListener(SearchAttachListener(owner, refresh, field, results, a, retry, pending))
        }
    }

    fun renderSearch(results: LinearLayout, a: Activity, field: HypeEditText, retry: Ref.ObjectRef<() -> Unit>) {
        results.removeAllViews()
        val q = normalizedSearchQuery()
        // Fewer than 2 characters after normalization show a hint and never search.
        if (q.length < 2) { results.addView(label(a, "Digite o nome de uma música ou artista.", 12f, DIM)); return }
        val key = "$searchProvider:$q"
        when {
            // && binds tighter than ||. So it shows "Buscando…" while a request runs, or when the
            // stored answer is for another key and there is no error.
            remoteBusy || remoteQuery != key && remoteError == null -> results.addView(label(a, "Buscando…", 12f, DIM))
            // An error stays on screen even after the query changes, until a new run clears it.
            // Tapping runs retry.
            remoteError != null -> results.addView(label(a, remoteError + "\nToque para tentar de novo.", 12f, DIM).apply { setOnClickListener { retry.element() } })
            remote.isEmpty() -> results.addView(label(a, "Nenhum resultado para \"$q\"", 12f, DIM))
            else -> { val list = remote.map(Track::of); list.forEach { results.addView(trackRow(a, it, list)) } }
        }
    }

    fun cancelPendingSearch(pending: Ref.ObjectRef<Runnable?>) { pending.element?.let(ui::removeCallbacks); pending.element = null }

    /** Searches 450 ms after the last edit; a result for an older query or account is dropped. */
    fun scheduleSearch(owner: Int, pending: Ref.ObjectRef<Runnable?>, results: LinearLayout, a: Activity, field: HypeEditText, retry: Ref.ObjectRef<() -> Unit>) {
        cancelPendingSearch(pending)
        val q = normalizedSearchQuery(); val key = "$searchProvider:$q"
        // Skips short queries, and keys already answered while nothing is running.
        if (q.length < 2 || remoteQuery == key && !remoteBusy) return
        val task = Runnable {
            // Bumping the generation makes any callback still in flight for an older run return
            // early.
            val generation = ++remoteGeneration; remoteBusy = true; remoteError = null
            HypePhoneYt.search(a, q, searchProvider) { list, err ->
                if (generation != remoteGeneration) return@search
                // The account changed during the request. Busy is cleared, but the answer is not
                // stored.
                if (owner != HypePhone.accountId) { remoteBusy = false; return@search }
                // A null list is an error, using err or a fixed message. A non-null list, even an
                // empty one, counts as success.
                remoteBusy = false; remoteQuery = key; remote = list.orEmpty(); remoteError = if (list == null) err ?: "Busca indisponível." else null
                searchRender?.invoke() ?: renderSearch(results, a, field, retry)
            }
            // Runs right after the request starts, so remoteBusy is true and "Buscando…" is shown.
            renderSearch(results, a, field, retry)
        }
        pending.element = task; ui.postDelayed(task, 450)
    }

    // ---- library, playlists, recent ----
    private fun playlists(a: Activity): JSONArray = runCatching { JSONArray(prefs(a).getString("spotify_playlists", "[]")) }.getOrElse { JSONArray() }
    private fun savePlaylists(a: Activity, list: JSONArray) = prefs(a).edit().putString("spotify_playlists", list.toString()).apply()
    /**
     * A null array gives an empty list, and entries that are not objects are skipped.
     */
    private fun tracksOf(arr: JSONArray?): List<Track> = (0 until (arr?.length() ?: 0)).mapNotNull { arr?.optJSONObject(it) }.map(Track::of)
    private fun recent(a: Activity): List<Track> = tracksOf(runCatching { JSONArray(prefs(a).getString("spotify_recent", "[]")) }.getOrNull())

    fun library(a: Activity, scr: FrameLayout) = shell(a, scr, "Sua Biblioteca") { body ->
        body.addView(button(a, "Criar playlist") { page("create") })
        val lists = playlists(a)
        if (lists.length() == 0) body.addView(label(a, "Você ainda não tem playlists.", 12f, DIM))
        for (i in 0 until lists.length()) {
            val p = lists.optJSONObject(i) ?: continue
            // Stores the index for playlistPage before opening it.
            body.addView(row(a, p.optString("name"), "${p.optJSONArray("tracks")?.length() ?: 0} músicas") { openPlaylist = i; page("playlist") })
        }
        body.addView(row(a, "Tocadas recentemente", "${recent(a).size} músicas") { page("recent") })
        body.addView(row(a, "Dispositivos", "Fone, alto-falante, carro ou paredão") { page("device") })
        body.addView(row(a, "Jam", "Ouça junto com quem está perto") { page("jam") })
    }

    fun create(a: Activity, scr: FrameLayout) = shell(a, scr, "Nova playlist") { body ->
        val name = HypeEditText(a).apply {
            hint = "Nome da playlist"; setHintTextColor(DIM); setTextColor(Color.BLACK); setSingleLine(true)
            background = HypePhone.rbg(Color.WHITE, 8f); setPadding(px(12f), px(9f), px(12f), px(9f))
        }
        body.addView(name)
        body.addView(button(a, "Criar") {
            val title = name.text.toString().trim()
            // The length is checked after trimming, so blank names and names over 40 characters
            // are refused.
            if (title.isEmpty() || title.length > 40) { name.error = "Use de 1 a 40 caracteres"; return@button }
            val lists = playlists(a)
            // A new playlist starts with the current track if one is set.
            lists.put(JSONObject().put("name", title).put("tracks", JSONArray().apply { current?.let { put(it.json()) } }))
            // The new playlist is the last array entry, so it opens directly.
            savePlaylists(a, lists); openPlaylist = lists.length() - 1; page("playlist")
        }, LinearLayout.LayoutParams(-2, -2).apply { topMargin = px(10f) })
    }

    fun playlistPage(a: Activity, scr: FrameLayout) {
        val lists = playlists(a); val p = lists.optJSONObject(openPlaylist) ?: JSONObject()
        val tracks = tracksOf(p.optJSONArray("tracks"))
        shell(a, scr, p.optString("name", "Playlist")) { body ->
            current?.takeIf { c -> tracks.none { it.id == c.id } }?.let { c ->
                body.addView(row(a, "Adicionar \"${c.title}\"", "Música tocando agora") {
                    // `p` is the object held inside `lists`, so adding to it and saving `lists`
                    // persists the track.
                    p.put("tracks", (p.optJSONArray("tracks") ?: JSONArray()).put(c.json())); savePlaylists(a, lists); page("playlist")
                })
            }
            // Plays in stored order, while the rows below are sorted by TrackTitleComparator.
            if (tracks.isNotEmpty()) body.addView(button(a, "Tocar") { play(a, tracks[0], tracks) })
            // Each row still passes the unsorted list as its queue.
            tracks.sortedWith(TrackTitleComparator()).forEach { body.addView(trackRow(a, it, tracks)) }
            if (tracks.isNotEmpty()) body.addView(row(a, "Publicar playlist", "Qualquer jogador poderá ouvir") { page("share") })
        }
    }

    /** Publishes the open playlist through the phone API so it shows among the public playlists. */
    fun sharePage(a: Activity, scr: FrameLayout) {
        val p = playlists(a).optJSONObject(openPlaylist) ?: JSONObject()
        shell(a, scr, "Publicar playlist") { body ->
            val state = label(a, "\"${p.optString("name")}\" ficará visível em Playlists públicas.", 12f, DIM)
            body.addView(state)
            body.addView(button(a, "Publicar") {
                state.text = "Publicando…"
                // Sends the playlist name and its raw tracks array. Failure shows err or a fixed
                // text in the status line.
                HypePhoneApi.request(a, "action", JSONObject().put("op", "publishPlaylist").put("title", p.optString("name")).put("tracks", p.optJSONArray("tracks") ?: JSONArray())) { res, err ->
                    if (res == null) state.text = err ?: "Não foi possível publicar." else { HypePhone.appToast("Playlist publicada"); page("public") }
                }
            })
        }
    }

    fun publicPlaylistPage(a: Activity, scr: FrameLayout) {
        // Captured once, so the page drawn matches the value at build time.
        val open = openPublic
        shell(a, scr, open?.title ?: "Playlists públicas") { body ->
            if (open != null) {
                body.addView(label(a, "por ${open.owner}", 12f, DIM))
                open.tracks.forEach { body.addView(trackRow(a, it, open.tracks)) }
                body.addView(row(a, "Todas as playlists públicas", "") { openPublic = null; page("public") })
                return@shell
            }
            val status = label(a, "Carregando…", 12f, DIM); body.addView(status)
            // Rows are appended below the status label when the answer arrives, sorted by
            // PlaylistTitleComparator.
            HypeArtistCatalog.publicPlaylists(a) { list, err ->
                status.text = err ?: if (list.isEmpty()) "Nenhuma playlist pública ainda." else ""
                list.sortedWith(PlaylistTitleComparator()).forEach { pl -> body.addView(row(a, pl.title, "${pl.owner} · ${pl.tracks.size} músicas") { openPublic = pl; page("public") }) }
            }
        }
    }

    fun recentPage(a: Activity, scr: FrameLayout) = shell(a, scr, "Tocadas recentemente") { body ->
        val list = recent(a); val order = list.withIndex().associate { it.value.id to it.index }
        if (list.isEmpty()) body.addView(label(a, "Nada tocado ainda.", 12f, DIM))
        list.sortedWith(RecentComparator(order)).forEach { body.addView(trackRow(a, it, list)) }
    }

    // ---- devices, jam, premium ----
    fun device(a: Activity, scr: FrameLayout) = shell(a, scr, "Dispositivos") { body ->
        val outputs = mutableListOf(HypePhoneYt.OUT_FONE to "Fone de ouvido", HypePhoneYt.OUT_SPEAKER to "Alto-falante do celular")
        // The car appears only when outputCar is above 0. trim() drops the trailing space when the
        // plate is empty.
        if (HypePhoneYt.outputCar > 0) outputs += HypePhoneYt.OUT_CAR to "Som do carro ${HypePhoneYt.outputCarPlate}".trim()
        outputs.forEach { (out, text) ->
            body.addView(row(a, text, if (HypePhoneYt.output == out) "Tocando aqui" else "") {
                // Without Premium only the headphone output can be chosen. The other outputs toast
                // and change nothing.
                if (out != HypePhoneYt.OUT_FONE && !HypeMusicPremium.premium) { HypePhone.appToast("Sem Premium a música toca só no fone de ouvido."); return@row }
                // Remixes the local volume and re-announces the position for the new output.
                HypePhoneYt.output = out; outputChanged(); page("device")
            })
        }
        HypeBaile.addDevices(a, body)
    }

    fun jamFill(list: LinearLayout, a: Activity) {
        list.removeAllViews()
        val sources = HypePhoneYt.nearbySources()
        if (sources.isEmpty()) list.addView(label(a, "Ninguém ouvindo música por perto.", 12f, DIM))
        sources.forEach { s ->
            val joined = HypePhoneYt.jamHost == s.from
            // Shows the text after the first '|' of info, or the whole info if it has none. Empty
            // text falls back to the prompt.
            list.addView(row(a, s.name, if (joined) "Você está nesta Jam · toque para sair" else s.info.substringAfter('|').ifEmpty { "Toque para entrar" }) {
                // Joins at the current player volume, then redraws the list so the joined label
                // updates.
                if (joined) HypePhoneYt.leaveJam() else HypePhoneYt.joinJam(s.from, volume); jamFill(list, a)
            })
        }
    }

    fun jam(a: Activity, scr: FrameLayout) = shell(a, scr, "Jam") { body ->
        val list = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        body.addView(list); jamFill(list, a)
        // Schedules a JamRunnable for this list 2 s later.
        ui.postDelayed(JamRunnable(list, a), 2000)
    }

    fun premiumPage(a: Activity, scr: FrameLayout) = shell(a, scr, "Premium") { body ->
        HypeMusicPremium.onChange = { if (scr.isAttachedToWindow) page("premium") }
        if (HypeMusicPremium.premium) body.addView(label(a, "Você é Premium" + if (HypeMusicPremium.viaVip) " (VIP)" else "", 14f, GREEN, true))
        else {
            body.addView(label(a, "Sem Premium: 3 músicas por hora, só no fone de ouvido. Restam ${HypeMusicPremium.freeLeft(a)} nesta hora.", 12f, DIM))
            body.addView(button(a, "Assinar por ${HypePhoneApps.money(HypeMusicPremium.price)}") { HypeMusicPremium.buy() })
        }
    }

    fun playerPage(a: Activity, scr: FrameLayout) {
        val t = current
        shell(a, scr, t?.title ?: "Nada tocando") { body ->
            if (t == null) return@shell
            val cover = ImageView(a).apply { scaleType = ImageView.ScaleType.CENTER_CROP; background = HypePhone.rbg(CARD, 8f); outlineProvider = CoverOutlineProvider(8f); clipToOutline = true }
            body.addView(cover, LinearLayout.LayoutParams(-1, px(140f)))
            // Only YouTube tracks have a cover URL. Builtin tracks leave the placeholder
            // background.
            controlCover().takeIf { it.isNotEmpty() }?.let { HypePhoneYt.thumb(cover, it) }
            body.addView(label(a, t.artist, 13f, DIM))
            // Hides the thumb. Seeking goes through PlayerSeekListener.
            val bar = SeekBar(a).apply { setOnSeekBarChangeListener(PlayerSeekListener()); thumb?.alpha = 0 }
            body.addView(bar)
            val times = LinearLayout(a)
            val left = label(a, "0:00", 11f, DIM); val right = label(a, "", 11f, DIM).apply { gravity = Gravity.END }
            times.addView(left, LinearLayout.LayoutParams(0, -2, 1f)); times.addView(right, LinearLayout.LayoutParams(0, -2, 1f))
            body.addView(times)
            // Keeps these views reachable by code outside this builder, which updates the
            // progress.
            progressBar = bar; progressLeft = left; progressRight = right
            body.addView(LinearLayout(a).apply {
                gravity = Gravity.CENTER
                addView(button(a, "Anterior", CARD) { controlPrev(a) })
                addView(button(a, if (controlPlaying()) "Pausar" else "Tocar") { controlToggle(a); page("player") }, LinearLayout.LayoutParams(-2, -2).apply { setMargins(px(8f), 0, px(8f), 0) })
                addView(button(a, "Próxima", CARD) { controlNext(a) })
            })
            // HypePhoneYt.output is used as an index into these four labels.
            body.addView(row(a, "Dispositivos", "Ouvindo em: " + listOf("fone", "alto-falante", "carro", "paredão")[HypePhoneYt.output]) { page("device") })
            startTicker()
        }
    }

    // ---- playback ----
    private fun startTicker() { if (!ticking) { ticking = true; ui.post(TickerRunnable()) } }

    fun play(a: Activity, t: Track, list: List<Track>, show: Boolean = true) {
        // Hitting the free limit returns before stop(), so whatever is already playing continues.
        if (!HypeMusicPremium.allowStart(a)) { HypePhone.appToast("Sem Premium: 3 músicas por hora. Assine o Premium para ouvir sem limite."); if (show) page("premium"); return }
        stop()
        // Starts a fresh listening count for the new track.
        current = t; queue = list; listeningMs = 0; listenReported = false; listeningTick = SystemClock.elapsedRealtime()
        // The new track goes first and any older entry with the same id is dropped. At most 29
        // others are kept, so the list holds at most 30.
        val recent = JSONArray().put(t.json()); recent(a).filter { it.id != t.id }.take(29).forEach { recent.put(it.json()) }
        prefs(a).edit().putString("spotify_recent", recent.toString()).apply()
        if (yt(t)) {
            // Registers the handlers before starting: finished YouTube tracks advance the queue,
            // and errors toast.
            HypePhoneYt.onEnded = { controlNext(a) }
            HypePhoneYt.onError = { HypePhone.appToast(it) }
            HypePhoneYt.play(a, t.source.removePrefix("yt:"), volume, "${t.title} · ${t.artist}")
        } else {
            // "hp:intro" resolves to "hypephone/music/intro.mp3". A missing asset toasts and
            // clears current.
            val asset = builtinAsset(t.source.substringAfter(':')) ?: run { HypePhone.appToast("Música indisponível"); current = null; return }
            player = runCatching {
                MediaPlayer().apply {
                    // The descriptor is closed by use() once the data source is set.
                    a.assets.openFd(asset).use { setDataSource(it.fileDescriptor, it.startOffset, it.length) }
                    // prepare() is synchronous. A finished builtin track advances to the next in
                    // the queue.
                    setOnCompletionListener { controlNext(a) }; prepare(); start()
                }
            }.getOrElse { HypePhone.appToast("Música indisponível"); current = null; return }
            // Applies the volume and announces the start position to the chosen output.
            mixNativeVolume(); mpAnnounce()
        }
        playing = true; startTicker(); if (show) page("player")
    }

    /** Position report of the local MediaPlayer, in the same form HypePhoneYt announces. */
    fun mpAnnounce() {
        val t = current ?: return; val p = player ?: return
        // The car prefix is "2:<car>|" and the baile prefix comes from HypeBaile.mode(). The
        // speaker uses "1|".
        val prefix = when (HypePhoneYt.output) { HypePhoneYt.OUT_CAR -> "2:${HypePhoneYt.outputCar}|"; HypePhoneYt.OUT_BAILE -> HypeBaile.mode(); else -> "1|" }
        // Headphones are private, so nothing is announced for them.
        if (HypePhoneYt.output != HypePhoneYt.OUT_FONE) runCatching { PhoneBridge.phoneAction(0, 5, p.currentPosition / 1000, t.source, prefix + t.title) }
    }

    fun stop() {
        // Releases HypePhoneYt only when the current track is a YouTube one.
        if (current?.let(::yt) == true) HypePhoneYt.release()
        // After releasing a local player it sends the same action with zero and empty values.
        player?.let { runCatching { it.stop() }; it.release(); runCatching { PhoneBridge.phoneAction(0, 5, 0, "", "") } }
        // current is kept, so the mini player still shows the last track.
        player = null; playing = false
    }

    fun outputChanged() { mixNativeVolume(); mpAnnounce() }

    /**
     * Used to fall back to headphones. It only remixes and announces when the output actually
     * changes.
     */
    fun enforceFreeOutput() { if (HypePhoneYt.output != HypePhoneYt.OUT_FONE) { HypePhoneYt.output = HypePhoneYt.OUT_FONE; outputChanged() } }

    /** Applies the volume (and the local speaker level) to the own MediaPlayer; true while it plays. */
    fun mixNativeVolume(): Boolean {
        val p = player ?: return false
        // For volume 70 on the speaker with a local gain of 0.5, the gain is 0.35. Other outputs
        // use 0.7.
        val g = volume / 100f * if (HypePhoneYt.output == HypePhoneYt.OUT_SPEAKER) HypePhoneYt.localSpeakerGain() else 1f
        runCatching { p.setVolume(g, g) }
        return playing
    }

    fun builtinAsset(name: String): String? {
        val a = HypePhone.activity() ?: return null
        // Checks the folder listing for the file. A listing failure or a missing file returns
        // null.
        return "hypephone/music/$name.mp3".takeIf { runCatching { a.assets.list("hypephone/music")?.contains("$name.mp3") }.getOrNull() == true }
    }

    // ---- control centre ----
    fun controlCover(): String = current?.takeIf(::yt)?.let { HypePhoneYt.thumbUrl(it.source.removePrefix("yt:")) }.orEmpty()
    fun controlTitle(): String = current?.title ?: "Nada tocando"
    fun controlArtist(): String = current?.artist.orEmpty()
    /**
     * YouTube reports its requested state through wantsPlayback. Local tracks ask MediaPlayer.
     * With no track it is false.
     */
    fun controlPlaying(): Boolean = current?.let { if (yt(it)) HypePhoneYt.wantsPlayback else player?.isPlaying == true } ?: false

    fun controlToggle(a: Activity) {
        val t = current ?: return
        if (yt(t)) { if (HypePhoneYt.wantsPlayback) HypePhoneYt.pause() else HypePhoneYt.resume() }
        else player?.let { if (it.isPlaying) it.pause() else it.start(); mpAnnounce() }
        // Flips the flag whichever branch ran.
        playing = !playing
    }

    /**
     * Moves step places from the current track's spot in the queue. Going back from the first or
     * forward from the last does nothing. If the track is not in the queue, index -1 plus 1 plays
     * the first track.
     */
    private fun skip(a: Activity, step: Int) {
        val t = current ?: return
        val at = queue.indexOfFirst { it.id == t.id }
        // Shows the player only while Spotify is the current app, so auto-advance elsewhere does
        // not switch screens.
        queue.getOrNull(at + step)?.let { play(a, it, queue, show = HypePhoneApps.currentApp == "spotify") }
    }
    fun controlPrev(a: Activity) = skip(a, -1)
    fun controlNext(a: Activity) = skip(a, 1)

    /**
     * Reads the saved volume, defaulting to the one in memory, and caches it into `volume`.
     */
    fun controlVolume(a: Activity): Int = prefs(a).getInt("spotify_volume", volume).also { volume = it }
    fun setControlVolume(a: Activity, v: Int) {
        // Clamps to 0..100, saves it, then pushes it to both YouTube playback and the local
        // player.
        volume = v.coerceIn(0, 100); prefs(a).edit().putInt("spotify_volume", volume).apply()
        HypePhoneYt.setVolume(volume); mixNativeVolume()
    }
}
