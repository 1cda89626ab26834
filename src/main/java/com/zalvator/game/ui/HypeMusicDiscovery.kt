/*
 * Keeps a music player's home recommendations and weekly ranking for the current phone account,
 * and builds the screen where the player picks favourite artists and genres. The picker screen
 * saves chosen names, genres and artist cards to per-account shared preferences and sets a done
 * flag. bind reads those back, picks two search queries an hour and fills recommended through
 * chained searches; the ranking arrives separately through onWeekly after bind asks for it. Both
 * flows share the generation counter and account id, and bumping either makes in-flight callbacks
 * drop their results.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.Editable
import android.text.InputFilter
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

object HypeMusicDiscovery {
    private val styles = listOf(
        "Funk", "Sertanejo", "Pagode", "Rap", "Trap", "Forró", "Piseiro",
        "Pop", "Rock", "Eletrônica", "Gospel", "MPB", "Reggae", "Phonk"
    )
    /**
     * Built-in genre tags per artist name, used to filter the grid, to seed fallback suggestions
     * and to save genres; names not listed get genres only from catalog results or saved data.
     */
    private val artistStyles = mapOf(
        "MC Ryan SP" to listOf("Funk"), "MC IG" to listOf("Funk"), "MC Hariel" to listOf("Funk"),
        "Gusttavo Lima" to listOf("Sertanejo"), "Henrique e Juliano" to listOf("Sertanejo"), "Jorge e Mateus" to listOf("Sertanejo"), "Marília Mendonça" to listOf("Sertanejo"), "Zé Neto e Cristiano" to listOf("Sertanejo"),
        "Thiaguinho" to listOf("Pagode"), "Péricles" to listOf("Pagode"),
        "Matuê" to listOf("Trap", "Rap"), "Veigh" to listOf("Trap", "Rap"), "Anitta" to listOf("Pop", "Funk"), "Ludmilla" to listOf("Funk", "Pop", "Pagode"), "Wesley Safadão" to listOf("Forró", "Piseiro"), "Nattan" to listOf("Forró", "Piseiro"),
        "MC Kevin o Chris" to listOf("Funk"), "Mc Don Juan" to listOf("Funk"), "Sorriso Maroto" to listOf("Pagode"), "Menos é Mais" to listOf("Pagode"),
        "Emicida" to listOf("Rap"), "Racionais MC's" to listOf("Rap"), "Djonga" to listOf("Rap"), "Filipe Ret" to listOf("Rap", "Trap"), "Teto" to listOf("Trap"), "WIU" to listOf("Trap"), "Travis Scott" to listOf("Trap", "Rap"), "21 Savage" to listOf("Trap", "Rap"),
        "Os Barões Da Pisadinha" to listOf("Piseiro", "Forró"), "João Gomes" to listOf("Piseiro", "Forró"), "Tarcísio do Acordeon" to listOf("Piseiro", "Forró"), "Vitor Fernandes" to listOf("Piseiro", "Forró"),
        "Luísa Sonza" to listOf("Pop"), "IZA" to listOf("Pop"),
        "Charlie Brown Jr." to listOf("Rock"), "Legião Urbana" to listOf("Rock"), "Pitty" to listOf("Rock"), "CPM 22" to listOf("Rock"), "Alok" to listOf("Eletrônica"), "Vintage Culture" to listOf("Eletrônica"), "David Guetta" to listOf("Eletrônica"), "Martin Garrix" to listOf("Eletrônica"),
        "Aline Barros" to listOf("Gospel"), "Fernandinho" to listOf("Gospel"), "Gabriela Rocha" to listOf("Gospel"), "Isadora Pompeo" to listOf("Gospel"),
        "Caetano Veloso" to listOf("MPB"), "Gilberto Gil" to listOf("MPB"), "Maria Gadú" to listOf("MPB"), "Ana Carolina" to listOf("MPB"),
        "Natiruts" to listOf("Reggae"), "Maneva" to listOf("Reggae"), "Armandinho" to listOf("Reggae"), "Bob Marley & The Wailers" to listOf("Reggae"),
        "Kordhell" to listOf("Phonk"), "DVRST" to listOf("Phonk"), "Interworld" to listOf("Phonk"), "MoonDeity" to listOf("Phonk"),
        "Calcinha Preta" to listOf("Forró"), "Xand Avião" to listOf("Forró")
    )
    /**
     * Case-insensitive linear search, so any letter case of a listed name finds the same entry;
     * unknown names give an empty list and match no genre through this route.
     */
    private fun stylesFor(name: String) = artistStyles.entries.firstOrNull { it.key.equals(name, true) }?.value.orEmpty()
    internal fun artistNames() = artistStyles.keys.toList()
    /** Counter, confirm button and spinner of the taste picker, as its remote search watcher needs them. */
    internal fun preferencesUpdateCounter(counter: TextView, selected: MutableSet<Long>, next: TextView, spinner: ProgressBar, genreBusy: Ref.BooleanRef, pendingRelated: Ref.IntRef, searched: Ref.BooleanRef) {
        counter.text = if (selected.size < 3) "Selecionados: ${selected.size} · escolha pelo menos 3" else "${selected.size} artistas selecionados"
        next.isEnabled = selected.size >= 3; next.alpha = if (next.isEnabled) 1f else .45f
        spinner.visibility = if (genreBusy.element || pendingRelated.element > 0 || searched.element) View.VISIBLE else View.GONE
    }
    internal fun preferencesActive(owner: Int, a: Activity) = owner == HypePhone.accountId && !a.isFinishing && !a.isDestroyed
    /**
     * Accent color for active chips, the spinner and the show-more link.
     */
    private const val GREEN = 0xFF1ED760.toInt()
    /**
     * account is the id the cached lists belong to; generation is a token that search callbacks
     * compare to detect they are stale; busy blocks a second recommendation run; updated and
     * weeklyAt are elapsedRealtime stamps of the last recommendation and ranking requests, with 0
     * meaning never; changed is the single listener, replaced on each bind.
     */
    private var account = -1; private var generation = 0; private var busy = false; private var updated = 0L; private var changed: (() -> Unit)? = null; private var weeklyAt = 0L
    /**
     * Read-only outside; each update assigns a new list rather than mutating the old one.
     */
    var recommended: List<HypePhoneYt.Item> = emptyList(); private set; var weekly: List<HypePhoneYt.Item> = emptyList(); private set; var weeklyMessage = "Carregando as mais ouvidas…"; private set
    /**
     * Empty while recommendations are shown, otherwise a status or error text for that area.
     */
    var recommendationMessage = ""
        private set

    /**
     * One preferences file per account id, so switching accounts switches saved tastes too.
     */
    private fun prefs(a: Activity) =
        a.getSharedPreferences("hype_phone_${HypePhone.accountId}", Activity.MODE_PRIVATE)

    private fun dpToPx(v: Float): Int = HypePhone.dpx(v)

    private fun label(activity: Activity, s: String, size: Float, color: Int = 0xFFFFFFFF.toInt()): TextView =
        TextView(activity).apply { text = s; textSize = size; setTextColor(color); includeFontPadding = false }

    /**
     * Becomes true only when the picker's confirm button saves, which needs at least three
     * artists.
     */
    fun configured(a: Activity) = prefs(a).getBoolean("music_taste_done", false)
    /**
     * Safe to call every time the music home is shown: the ranking is re-requested at most once a
     * minute and recommendations at most once an hour, each step gated by the state fields.
     */
    fun bind(a: Activity, onChanged: () -> Unit) {
        // A different account invalidates everything cached for the previous one; bumping
        // generation also makes a search still running for it discard its results.
        if (account != HypePhone.accountId) { account = HypePhone.accountId; generation++; busy = false; updated = 0L; weeklyAt = 0L; recommended = emptyList(); weekly = emptyList() }
        changed = onChanged
        // Example: a bind 30 s after the last ranking request skips this block; one at 61 s sends
        // a new request and resets the loading text.
        val now = SystemClock.elapsedRealtime(); if (now - weeklyAt > 60_000L || weeklyAt == 0L) {
            weeklyAt = now; weeklyMessage = "Carregando as mais ouvidas…"; PhoneBridge.phoneAction(0, 14, 0, "", "")
            // Timeout for the ranking reply: after 12 s, if this is still the latest request
            // (weeklyAt unchanged) and nothing has arrived, the loading text becomes an
            // unavailable message; a later onWeekly still replaces it.
            Handler(Looper.getMainLooper()).postDelayed({ if (weeklyAt == now && weekly.isEmpty() && weeklyMessage.startsWith("Carregando")) { weeklyMessage = "Ranking indisponível agora."; changed?.invoke() } }, 12_000L)
        }
        // && binds tighter than ||, so this returns when tastes were never saved, a run is in
        // progress, or the last run started under an hour ago; updated = 0 always passes the time
        // test.
        if (!configured(a) || busy || now - updated < 3_600_000L && updated > 0L) return
        // Sorting gives a fixed index order for the hourly rotation, since string sets have none.
        val artists = prefs(a).getStringSet("music_taste_artists", emptySet()).orEmpty().sorted()
        val styles = prefs(a).getStringSet("music_taste_styles", emptySet()).orEmpty().sorted()

        // Duas buscas por vez, alternadas a cada hora entre os artistas e estilos salvos.
        val artistQueries = artists.map { "$it músicas" }; val styleQueries = styles.map { "$it músicas" }
        // distinct drops a query that appears as both an artist and a style, so the fallback
        // rotation cannot pick it twice.
        val all = (artistQueries + styleQueries).distinct()
        // Returns before busy and updated are set, so the next bind checks again.
        if (all.isEmpty()) { recommendationMessage = "Escolha artistas ou estilos para receber sugestões."; return }
        // Hour counter modulo the query count picks where the rotation starts. Example: hour 100
        // with 3 queries gives start 1.
        val start = Math.floorMod(System.currentTimeMillis() / 3_600_000L, all.size.toLong()).toInt()
        // With both kinds present, one artist and one style query are taken, each list indexed by
        // start modulo its own size. Example: artists [A, B] and styles [Funk, Pop, Rap] give
        // start 2 at hour 7, picking A (2 mod 2 = 0) and Rap (2 mod 3 = 2). Otherwise two
        // consecutive entries wrap around: start 2 of 3 gives entries 2 and 0.
        val queries = if (artistQueries.isNotEmpty() && styleQueries.isNotEmpty()) listOf(artistQueries[Math.floorMod(start, artistQueries.size)], styleQueries[Math.floorMod(start, styleQueries.size)])
        else (0 until minOf(2, all.size)).map { all[(start + it) % all.size] }
        // updated is stamped now, so even a run that finds nothing waits an hour before retrying.
        val token = ++generation; val key = account; busy = true; updated = now; recommendationMessage = "Buscando músicas para você…"
        // Runs the queries one after another, each search callback calling next for the following
        // index, so only one request is open at a time and results keep query order.
        fun next(index: Int, found: ArrayList<HypePhoneYt.Item>) {
            // A newer bind, a saved taste change or an account switch has replaced this run; its
            // results are dropped.
            if (token != generation || key != HypePhone.accountId) return
            if (index == queries.size) {
                busy = false
                // At most 8 items per query; duplicates by id keep the first, then the list is
                // capped at 16.
                recommended = found.distinctBy { it.id }.take(16)
                recommendationMessage = if (recommended.isEmpty()) "Não foi possível carregar sugestões. Tente novamente mais tarde." else ""
                changed?.invoke()
                return
            }
            // The second callback argument is ignored and a null list counts as empty, so the
            // chain always moves on.
            HypePhoneYt.search(a, queries[index], "youtube") { list, _ -> if (token != generation || key != HypePhone.accountId) return@search; found += list.orEmpty().take(8); next(index + 1, found) }
        }
        next(0, ArrayList())
    }

    /**
     * Replies for a previous account are ignored. Entries without an 11-character id of letters,
     * digits, '_' or '-' are dropped and thumbnails are built from the id. With nothing valid
     * left, the reply's own message is shown, or a default text when it has none.
     */
    fun onWeekly(j: JSONObject) { if (account != HypePhone.accountId) return; val a = j.optJSONArray("items") ?: JSONArray(); weekly = (0 until a.length()).mapNotNull { a.optJSONObject(it) }.filter { Regex("[A-Za-z0-9_-]{11}").matches(it.optString("id")) }.map { HypePhoneYt.Item(it.optString("id"), it.optString("title"), it.optString("artist"), HypePhoneYt.thumbUrl(it.optString("id"))) }; weeklyMessage = if (weekly.isEmpty()) j.optString("message", "O ranking começa com as músicas ouvidas na cidade.") else ""; changed?.invoke() }

    /**
     * Builds the picker inside host. All state lives in locals captured by the nested functions
     * and listeners, so each call starts fresh from saved preferences. opened records the account
     * at entry, and every async callback checks it plus the activity's finishing and destroyed
     * state before touching views. done runs only from the final screen's button.
     */
    fun preferences(a: Activity, host: FrameLayout, done: () -> Unit) {
        val opened = HypePhone.accountId
        val saved = prefs(a).getStringSet("music_taste_artists", emptySet()).orEmpty()
        val savedStyles = prefs(a).getStringSet("music_taste_styles", emptySet()).orEmpty().toMutableSet()
        // A corrupt card cache becomes an empty array instead of failing the screen.
        val cache = runCatching { JSONArray(prefs(a).getString("music_taste_artist_cards", "[]")) }.getOrElse { JSONArray() }
        val cardArtists = (0 until cache.length()).mapNotNull {
            // Entries without a positive id are skipped, because id keys every map below.
            val o = cache.optJSONObject(it); if (o == null || o.optLong("id") <= 0L) null
            else HypeArtistCatalog.Artist(o.optLong("id"), o.optString("name"), o.optString("picture"))
        }
        // Artistas salvos e sugeridos, sem repetir o mesmo identificador.
        val artists = LinkedHashMap<Long, HypeArtistCatalog.Artist>().apply {
            // Cached cards go first, so putIfAbsent keeps a saved artist's stored name and picture
            // over a suggested entry with the same id; this insertion order is the base grid
            // order.
            for (item in cardArtists + HypeArtistCatalog.suggested(a)) putIfAbsent(item.id, item)
        }
        // Preselects artists whose name matches a saved name, ignoring case; saved names not among
        // the loaded artists stay unselected.
        val selected = artists.values
            .filter { artist -> saved.any { it.equals(artist.name, true) } }
            .map { it.id }
            .toMutableSet()
        // order holds candidate ids passed to HypeMusicSelection169.order in render; related maps
        // an artist id to the ids fetched for it, and pending counts related requests still open.
        var order: MutableList<Long> = artists.keys.toMutableList()
        val related = LinkedHashMap<Long, List<Long>>(); var pending = 0
        // Gêneros conhecidos de cada artista, usados pelos filtros.
        val artistGenres = HashMap<Long, MutableSet<String>>()
        run {
            // Genres saved at the last confirmation, keyed by artist name; bad JSON gives an empty
            // object.
            val oldGenres = runCatching { JSONObject(prefs(a).getString("music_taste_artist_styles", "{}") ?: "{}") }.getOrDefault(JSONObject())
            for (artist in artists.values) oldGenres.optJSONArray(artist.name)?.let { values -> artistGenres[artist.id] = (0 until values.length()).map(values::optString).filter(String::isNotBlank).toMutableSet() }
        }
        // With saved genres, the first grid shows selected artists plus those whose built-in or
        // saved genres meet a saved genre.
        if (savedStyles.isNotEmpty()) order = artists.values.filter { artist ->
            selected.contains(artist.id) || (stylesFor(artist.name) + artistGenres[artist.id].orEmpty()).any(savedStyles::contains)
        }.map { it.id }.toMutableList()

        val surface = 0xFF121212.toInt(); val muted = 0xFFB3B3B3.toInt()
        val root = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(surface); setPadding(dpToPx(16f), dpToPx(12f), dpToPx(16f), dpToPx(10f)) }
        root.addView(label(a, "Escolha 3 ou mais artistas que você gosta.", 22f).apply { typeface = Typeface.DEFAULT_BOLD; setPadding(0, dpToPx(4f), 0, dpToPx(14f)) })
        // Input is capped at 80 characters.
        val search = HypeEditText(a).apply { hint = "Buscar"; isSingleLine = true; setTextColor(0xFF000000.toInt()); setHintTextColor(0xFF555555.toInt()); textSize = 13f; background = HypePhone.rbg(0xFFFFFFFF.toInt(), 4f); setPadding(dpToPx(12f), 0, dpToPx(10f), 0); filters = arrayOf(InputFilter.LengthFilter(80)) }
        root.addView(search, LinearLayout.LayoutParams(-1, dpToPx(38f)))
        val chipScroll = HorizontalScrollView(a).apply { isHorizontalScrollBarEnabled = false }
        val chips = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL; setPadding(0, dpToPx(12f), 0, dpToPx(4f)) }
        chipScroll.addView(chips); root.addView(chipScroll)

        // Indicador de carregamento e linha de status.
        val statusRow = LinearLayout(a).apply { gravity = Gravity.CENTER_VERTICAL; setPadding(0, dpToPx(6f), 0, dpToPx(4f)) }
        // Made visible by updateCount while genres, related artists or a search are loading.
        val spinner = ProgressBar(a).apply { visibility = View.GONE; indeterminateTintList = ColorStateList.valueOf(GREEN); contentDescription = "Carregando artistas" }
        val status = label(a, "Toque nas fotos. Suas escolhas trazem artistas parecidos.", 10.5f, muted)
        statusRow.addView(spinner, LinearLayout.LayoutParams(dpToPx(16f), dpToPx(16f)).apply { rightMargin = dpToPx(6f) })
        statusRow.addView(status, LinearLayout.LayoutParams(0, -2, 1f))
        root.addView(statusRow)

        val scroll = ScrollView(a).apply { isVerticalScrollBarEnabled = false }
        val list = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        scroll.addView(list); root.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
        val confirm = label(a, "Concluído", 14f, 0xFF000000.toInt()).apply { gravity = Gravity.CENTER; typeface = Typeface.DEFAULT_BOLD; background = HypePhone.rbg(0xFFFFFFFF.toInt(), 999f) }
        val count = label(a, "", 10.5f, muted).apply { gravity = Gravity.CENTER; setPadding(0, dpToPx(5f), 0, dpToPx(7f)) }
        root.addView(count); root.addView(confirm, LinearLayout.LayoutParams(-1, dpToPx(42f)))
        host.addView(root, FrameLayout.LayoutParams(-1, -1))

        // Same set object as savedStyles, so chip taps mutate it and confirm saves it directly.
        var activeStyles = savedStyles
        // Token shared by the name search and genre loading; any chip tap or edit increments it
        // and makes older callbacks return early.
        var searchGeneration = 0
        // Number of ids the grid shows; grows by 30 per show-more tap and resets to 30 on new
        // filters or search text.
        var visibleLimit = 30
        var searchResults: List<HypeArtistCatalog.Artist>? = null
        val handler = Handler(Looper.getMainLooper())
        var query: Runnable? = null
        var searching = false
        var genreLoading = false
        // Placeholder so the nested functions can call render before the real lambda is assigned
        // below.
        var render = {}
        // Intercala os artistas de cada gênero para a grade começar misturada.
        fun applyGenreResults(genreArtists: Map<String, List<HypeArtistCatalog.Artist>>, orderedStyles: List<String>) {
            val merged = HypeArtistMerge.interleave(genreArtists, orderedStyles)
            for (artist in merged.artists) {
                artists.putIfAbsent(artist.id, artist)
                artistGenres.getOrPut(artist.id) { linkedSetOf() }.addAll(merged.genresOf[artist.id].orEmpty())
            }
            // Merged ids go in front of the existing order and distinct keeps each id's first
            // position, so freshly loaded genre artists appear at the top; genres are only added
            // to each artist's set, never replaced.
            order = (merged.artists.map { it.id } + order).distinct().toMutableList()
            render()
        }

        fun updateCount() {
            // Example: 2 selected shows the pick-at-least-3 text and dims the button to 45%
            // opacity; 3 enables it.
            count.text = if (selected.size < 3) "Selecionados: ${selected.size} · escolha pelo menos 3" else "${selected.size} artistas selecionados"
            confirm.isEnabled = selected.size >= 3; confirm.alpha = if (confirm.isEnabled) 1f else .45f
            spinner.visibility = if (genreLoading || pending > 0 || searching) View.VISIBLE else View.GONE
        }
        // Fetches artists related to one selected artist, at most once per artist on this screen.
        fun similar(artist: HypeArtistCatalog.Artist) {
            if (related.containsKey(artist.id)) return
            // The empty entry is stored before the request, so a deselect and reselect does not
            // start another fetch.
            related[artist.id] = emptyList(); pending++; updateCount()
            HypeArtistCatalog.related(artist) { live, failure ->
                if (opened != HypePhone.accountId || a.isFinishing || a.isDestroyed) return@related
                // maxOf keeps the counter from going below zero.
                pending = maxOf(0, pending - 1)
                // Sem relacionados, usa até seis artistas conhecidos do mesmo estilo.
                val fallback = artists.values.filter { it.id != artist.id && stylesFor(artist.name).any { style -> stylesFor(it.name).contains(style) } }
                val usable = (live.ifEmpty { fallback.take(6) }).filter { it.id != artist.id }
                // Each new artist inherits the source artist's learned and built-in genres so
                // genre filters can find it; putIfAbsent keeps existing cards.
                for (item in usable) { artists.putIfAbsent(item.id, item); artistGenres.getOrPut(item.id) { linkedSetOf() }.addAll(artistGenres[artist.id].orEmpty() + stylesFor(artist.name)) }
                related[artist.id] = usable.map { it.id }
                // Redraws only if the source is still selected and no search text is shown,
                // restoring scroll after layout.
                if (artist.id in selected && search.text.isBlank()) { val y = scroll.scrollY; render(); scroll.post { scroll.scrollTo(0, y) } }
                // The failure text appears only when nothing usable came back.
                status.text = if (usable.isEmpty() && failure != null) failure else "Sugestões atualizadas com suas escolhas."; updateCount()
            }
        }

        // Rebuilds all chips from activeStyles; each tap calls it again so highlights follow the
        // set.
        fun renderFilters() {
            chips.removeAllViews()
            for (style in listOf("Todos") + styles) {
                // "Todos" limpa a seleção de estilos.
                val on = if (style == "Todos") activeStyles.isEmpty() else activeStyles.contains(style)
                val chip = label(a, style, 11f, if (on) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()).apply {
                    setPadding(dpToPx(11f), dpToPx(6f), dpToPx(11f), dpToPx(6f)); background = HypePhone.rbg(if (on) GREEN else 0xFF292929.toInt(), 999f)
                    contentDescription = "$style${if (on) ", selecionado" else ", selecionar"}"
                    setOnClickListener {
                        // setText("") also fires afterTextChanged, which bumps searchGeneration
                        // and renders; the pending debounced search is removed first.
                        searchGeneration++; query?.let(handler::removeCallbacks); search.setText(""); searchResults = null; searching = false
                        if (style == "Todos") activeStyles.clear() else if (activeStyles.contains(style)) activeStyles.remove(style) else activeStyles.add(style)
                        // Recomputes order from every loaded artist: all of them with no active
                        // genre, otherwise those matching by built-in or learned genres.
                        order = artists.values.filter { artist -> activeStyles.isEmpty() || stylesFor(artist.name).any(activeStyles::contains) || artistGenres[artist.id].orEmpty().any(activeStyles::contains) }.map { it.id }.toMutableList(); visibleLimit = 30; renderFilters(); render()
                        if (activeStyles.isNotEmpty()) {
                            // Carrega os gêneros escolhidos e mostra o progresso parcial.
                            val token = ++searchGeneration; genreLoading = true; status.text = "Carregando artistas dos gêneros escolhidos…"; updateCount()
                            // Sorting gives interleave a fixed genre order.
                            val orderedStyles = activeStyles.sorted(); val loadedGenres = LinkedHashMap<String, List<HypeArtistCatalog.Artist>>()
                            // The first callback fires per completed genre with progress counts;
                            // the second delivers all results at the end.
                            HypeArtistCatalog.forGenres(
                                orderedStyles,
                                { genre, genreArtists, completed, total ->
                                    if (opened != HypePhone.accountId || a.isFinishing || a.isDestroyed || token != searchGeneration) return@forGenres
                                    loadedGenres[genre] = genreArtists
                                    status.text = "Carregando gêneros: $completed de $total"
                                    // Partial results are merged and drawn at once, so the grid
                                    // fills genre by genre.
                                    applyGenreResults(loadedGenres, orderedStyles)
                                },
                                { all ->
                                    if (opened != HypePhone.accountId || a.isFinishing || a.isDestroyed || token != searchGeneration) return@forGenres
                                    // Final results overwrite partial entries and genreLoading
                                    // ends, letting updateCount hide the spinner.
                                    loadedGenres.putAll(all); genreLoading = false; applyGenreResults(loadedGenres, orderedStyles)
                                    status.text = "Toque nas fotos para escolher. Seleções já feitas continuam salvas."; updateCount()
                                }
                            )
                        } else { genreLoading = false; updateCount() }
                    }
                }
                chips.addView(chip, LinearLayout.LayoutParams(-2, -2).apply { rightMargin = dpToPx(6f) })
            }
        }

        // Redraws the whole grid on every change; card click handlers capture on and id from this
        // pass.
        render = {
            list.removeAllViews()
            // Com uma busca ativa, mostra só os resultados dela.
            val ids = searchResults?.map { it.id } ?: HypeMusicSelection169.order(order, selected, related)
            val visibleIds = ids.take(visibleLimit)
            for (row in visibleIds.chunked(3)) {
                // Baseline alignment is off so cards line up by their tops whether names take one
                // or two lines.
                val line = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL; isBaselineAligned = false }
                for (id in row) {
                    // Ids without a loaded card are skipped, leaving that row with fewer cards.
                    val artist = artists[id] ?: continue; val on = id in selected
                    val card = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL; setPadding(dpToPx(3f), dpToPx(8f), dpToPx(3f), dpToPx(5f)); isSelected = on; contentDescription = "${artist.name}${if (on) ", selecionado" else ", selecionar"}" }
                    // Três colunas na largura da tela, com no mínimo 42 dp por foto.
                    val side = maxOf(dpToPx(42f), (HypePhone.sw - dpToPx(62f)) / 3)
                    // clipToOutline with the round background crops photos to a circle.
                    val photo = FrameLayout(a); val image = ImageView(a).apply { scaleType = ImageView.ScaleType.CENTER_CROP; background = HypePhone.rbg(0xFF353535.toInt(), 999f); clipToOutline = true }
                    photo.addView(image, FrameLayout.LayoutParams(-1, -1)); HypeArtistCatalog.picture(image, artist.picture)
                    // Marca de seleção: círculo branco com ícone preto no canto.
                    if (on) photo.addView(FrameLayout(a).apply {
                        background = HypePhone.rbg(0xFFFFFFFF.toInt(), 999f)
                        addView(HypePhoneIcons.Icon(a, "check", 0xFF000000.toInt()), FrameLayout.LayoutParams(dpToPx(14f), dpToPx(14f), Gravity.CENTER))
                    }, FrameLayout.LayoutParams(dpToPx(23f), dpToPx(23f), Gravity.TOP or Gravity.END))
                    card.addView(photo, LinearLayout.LayoutParams(side, side))
                    val name = label(a, artist.name, 10.5f).apply { gravity = Gravity.CENTER; maxLines = 2; ellipsize = TextUtils.TruncateAt.END; setPadding(0, dpToPx(7f), 0, 0) }
                    card.addView(name, LinearLayout.LayoutParams(-1, dpToPx(36f)))
                    // on is the state at render time, so a tap toggles from what the card shows.
                    card.setOnClickListener {
                        if (on) selected.remove(id) else {
                            // Selections are capped at 24; a tap past it only changes the status
                            // text.
                            if (selected.size >= 24) { status.text = "Escolha até 24 artistas."; return@setOnClickListener }
                            selected.add(id)
                        }
                        // Mantém a posição de rolagem após redesenhar a grade.
                        val y = scroll.scrollY; render(); scroll.post { scroll.scrollTo(0, y) }; updateCount(); if (id in selected) similar(artist)
                    }
                    // Zero width with weight 1 splits the row into equal thirds.
                    line.addView(card, LinearLayout.LayoutParams(0, -2, 1f))
                }
                // Equal-weight spacers fill short rows. Example: 7 ids give rows of 3, 3 and 1;
                // the last row gets 2 spacers so its card keeps a third of the width.
                repeat(3 - row.size) { line.addView(View(a), LinearLayout.LayoutParams(0, 1, 1f)) }
                list.addView(line)
            }
            if (ids.isEmpty() && !genreLoading && !searching) list.addView(label(a, "Nenhum artista encontrado. Tente outro nome ou gênero.", 12f, muted).apply { setPadding(0, dpToPx(20f), 0, dpToPx(20f)) })
            if (ids.size > visibleLimit) {
                // Adds 30 more ids and redraws at the same scroll position.
                list.addView(label(a, "Mostrar mais artistas", 12f, GREEN).apply { gravity = Gravity.CENTER; setPadding(0, dpToPx(14f), 0, dpToPx(14f)); setOnClickListener { visibleLimit += 30; val y = scroll.scrollY; render(); scroll.post { scroll.scrollTo(0, y) } } })
            }
            updateCount()
        }
        // Filtra os artistas carregados pelo nome digitado, com um pequeno atraso entre teclas.
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, before: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Every edit invalidates older debounced searches and genre loads.
                val token = ++searchGeneration; genreLoading = false
                query?.let(handler::removeCallbacks)
                val term = s?.toString().orEmpty().trim()
                visibleLimit = 30
                // Empty text leaves search mode at once and shows the filtered order again.
                if (term.isEmpty()) { searchResults = null; searching = false; render(); return }
                searching = true; updateCount()
                val task = Runnable {
                    if (opened != HypePhone.accountId || a.isFinishing || a.isDestroyed || token != searchGeneration) return@Runnable
                    // Matches only artists already loaded on this screen, by case-insensitive
                    // substring.
                    searchResults = artists.values.filter { it.name.contains(term, true) }
                    searching = false; render()
                }
                // Runs 300 ms after the last edit; earlier runnables were removed above.
                query = task; handler.postDelayed(task, 300L)
            }
        })
        confirm.setOnClickListener {
            // Rechecks the minimum and that the account and activity are unchanged before saving.
            if (selected.size < 3 || opened != HypePhone.accountId || a.isFinishing || a.isDestroyed) return@setOnClickListener
            val selectedArtists = selected.mapNotNull { artists[it] }
            val artistCache = JSONArray()
            val artistStyles = JSONObject()
            for (artist in selectedArtists) {
                // Guarda o cartão e os gêneros conhecidos de cada artista escolhido.
                artistCache.put(JSONObject().put("id", artist.id).put("name", artist.name).put("picture", artist.picture))
                // Saved genres combine built-in and learned ones; artists with none are left out,
                // and the next picker then starts them with no saved genres.
                val listed = (stylesFor(artist.name) + artistGenres[artist.id].orEmpty()).distinct()
                if (listed.isNotEmpty()) artistStyles.put(artist.name, JSONArray(listed))
            }
            // One edit stores the lists and the done flag together, so configured turns true along
            // with the saved tastes.
            prefs(a).edit()
                .putString("music_taste_artist_cards", artistCache.toString())
                .putString("music_taste_artist_styles", artistStyles.toString())
                .putStringSet("music_taste_artists", selectedArtists.map { it.name }.toSet())
                .putStringSet("music_taste_styles", activeStyles)
                .putBoolean("music_taste_done", true).apply()
            // Resets recommendation state so the next bind searches with the new tastes and any
            // running search is dropped; the cached music home page is invalidated.
            generation++; busy = false; updated = 0L; recommended = emptyList(); HypePhone.invalidatePageCache("app:spotify:home")
            // Replaces the picker with a confirmation view showing up to three chosen photos.
            host.removeAllViews()
            host.addView(LinearLayout(a).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER; setPadding(dpToPx(22f), 0, dpToPx(22f), 0); setBackgroundColor(0xFF121212.toInt())
                val row = LinearLayout(a).apply { gravity = Gravity.CENTER }
                for (artist in selectedArtists.take(3)) {
                    val image = ImageView(a).apply { scaleType = ImageView.ScaleType.CENTER_CROP; background = HypePhone.rbg(0xFF353535.toInt(), 999f); clipToOutline = true }
                    HypeArtistCatalog.picture(image, artist.picture)
                    row.addView(image, LinearLayout.LayoutParams(dpToPx(42f), dpToPx(42f)).apply { setMargins(dpToPx(3f), 0, dpToPx(3f), 0) })
                }
                addView(row)
                addView(label(a, "Ótimas escolhas!", 23f).apply { typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER; setPadding(0, dpToPx(22f), 0, dpToPx(9f)) })
                addView(label(a, "Seu início agora combina com os artistas que você escolheu.", 12f, muted).apply { gravity = Gravity.CENTER; setPadding(0, 0, 0, dpToPx(24f)) })
                addView(label(a, "Comece a curtir a música", 13f, 0xFF000000.toInt()).apply { gravity = Gravity.CENTER; typeface = Typeface.DEFAULT_BOLD; background = HypePhone.rbg(0xFFFFFFFF.toInt(), 999f); setOnClickListener { done() } }, LinearLayout.LayoutParams(-1, dpToPx(44f)))
            }, FrameLayout.LayoutParams(-1, -1))
        }
        // First draw, then related fetches for preselected artists, iterating a copy of the
        // selected set.
        renderFilters(); render(); selected.toList().forEach { id -> artists[id]?.let(::similar) }
    }

}
