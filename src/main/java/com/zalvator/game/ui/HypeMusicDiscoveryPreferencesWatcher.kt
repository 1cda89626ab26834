/*
 * Handles the artist search field on the preferences screen, sharing its state with that screen
 * through the Ref holders it is given. Each text change increments the request counter and cancels
 * the pending delayed search. Under 2 characters it restores the default list; otherwise it
 * schedules HypeArtistCatalog.search to run 450 ms later. The search callback drops its result if
 * the screen is no longer active for owner or a newer change moved the counter. Otherwise it
 * merges the artists into known and redraws through render.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.widget.ProgressBar
import android.widget.TextView
import kotlin.jvm.internal.Ref

/**
 * Busca de artistas na tela de preferencias.
 *
 * Espera 450 ms depois da ultima tecla antes de buscar, e cada resposta so e aplicada se ainda
 * for a busca mais nova. Com menos de 2 caracteres volta para a lista normal.
 */
internal class HypeMusicDiscoveryPreferencesWatcher(
    private val request: Ref.IntRef,
    private val debounce: Ref.ObjectRef<Runnable?>,
    private val genreBusy: Ref.BooleanRef,
    private val searched: Ref.BooleanRef,
    private val searchResults: Ref.ObjectRef<List<HypeArtistCatalog.Artist>?>,
    private val state: TextView,
    private val pageLimit: Ref.IntRef,
    private val render: Ref.ObjectRef<() -> Unit>,
    private val handler: Handler,
    private val counter: TextView,
    private val selected: MutableSet<Long>,
    private val next: TextView,
    private val spinner: ProgressBar,
    private val pendingRelated: Ref.IntRef,
    private val known: LinkedHashMap<Long, HypeArtistCatalog.Artist>,
    private val owner: Int,
    private val activity: Activity,
) : TextWatcher {
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // The closure captures this id; any later keystroke makes it stale.
        val requestId = ++request.element
        // Only the last scheduled search is cancelled. A search already running still finishes,
        // but its result fails the id check.
        debounce.element?.let(handler::removeCallbacks)
        val query = s.toString().trim()
        genreBusy.element = false
        // The query is trimmed first, so " a " counts as one character and resets, while "ab"
        // searches.
        if (query.length < 2) {
            searched.element = false
            searchResults.element = null
            state.text = "Toque nas fotos. Suas escolhas trazem artistas parecidos."
            pageLimit.element = 30
            render.element.invoke()
            return
        }
        searched.element = true
        state.text = "Buscando artistas…"
        // Runs after searched becomes true, so the counter update sees a search in progress during
        // the 450 ms wait.
        HypeMusicDiscovery.preferencesUpdateCounter(counter, selected, next, spinner, genreBusy, pendingRelated, searched)
        val action = Runnable {
            HypeArtistCatalog.search(query) { artists, message ->
                if (!HypeMusicDiscovery.preferencesActive(owner, activity) || request.element != requestId) return@search
                searched.element = false
                (artists ?: emptyList()).forEach { known.putIfAbsent(it.id, it) }
                // A null result becomes an empty list, so the screen shows no results instead of
                // going back to the default list.
                searchResults.element = artists.orEmpty()
                pageLimit.element = 30
                state.text = message ?: "Toque nas fotos para escolher."
                render.element.invoke()
            }
        }
        handler.postDelayed(action, 450L)
        // Kept so the next keystroke can remove it from the handler.
        debounce.element = action
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun afterTextChanged(s: Editable?) = Unit
}
