/*
 * Builds screens of an in-game food delivery phone app: a completed-order count, a per-store star
 * rating list and a store map with GPS routing, plus helpers that drive the world waypoint and a
 * courier blip. Ratings are kept as a JSON object keyed by store name in preferences under
 * "ifood_ratings"; they are read fresh on every use and rewritten on each star tap. The map page
 * gets its view from mapBox, which records it in liveMap so list rows can recenter it. Store
 * coordinates all come from storePos, which merges fixed positions, outlet lists and live hotdog
 * positions.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import org.json.JSONObject

internal object HypePhoneFood {

    /**
     * Shown on the rewards page as the number of completed orders.
     */
    private var clubOrders = 0
    /**
     * Replaced by mapBox every time a map is built; map list rows recenter through it, so a row
     * tap does nothing while it is still null.
     */
    private var liveMap: HypeMapView? = null
    private val marketOutlets: List<Outlet>
    /**
     * Merged last into storePos, so an id present here overrides a fixed or outlet position with
     * the same id.
     */
    private var liveHotdogPositions: Map<Int, Pair<Float, Float>>
    private val pizzaOutlets: List<Outlet>

    /**
     * A missing key falls back to "{}" and any parse failure yields an empty object, so callers
     * never get an exception and every store then reads as unrated.
     */
    private fun ratings(a: Activity): JSONObject = try { JSONObject(prefs(a).getString("ifood_ratings", "{}") ?: "{}") } catch (e: Throwable) { JSONObject() }
    private fun rewardsPage(a: Activity, scr: FrameLayout) {
        val sc = ScrollView(a); val col = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }; sc.addView(col)
        col.addView(subHeader(a, "Seus pedidos", "profile"))
        col.addView(t(a, "$clubOrders pedidos concluídos", 18f, 0xFF000000.toInt(), true).apply { setPadding(pad(), dp(20f), pad(), dp(10f)) })
        col.addView(t(a, "Consulte os pedidos e acompanhe sua entrega pelo aplicativo.", 12f, 0xFF717171.toInt()).apply { setPadding(pad(), 0, pad(), dp(12f)) })
        shell(a, scr, sc)
    }

    private fun ratingsPage(a: Activity, scr: FrameLayout) {
        val sc = ScrollView(a); val col = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }; sc.addView(col)
        col.addView(subHeader(a, "Avaliações", "profile"))
        // Walks orders from last to first and distinct keeps the first occurrence, so the newest
        // store comes first: stores A, B, A at indexes 0 to 2 become [A, B].
        val past = (orders(a).let { o -> (o.length() - 1 downTo 0).mapNotNull { o.optJSONObject(it)?.optString("store") } }).distinct()
        if (past.isEmpty()) col.addView(t(a, "Faça um pedido para avaliar a loja.", 12f, 0xFF717171.toInt()).apply {
            gravity = Gravity.CENTER; setPadding(pad(), dp(30f), pad(), 0)
        }, LinearLayout.LayoutParams(-1, -2))
        val r = ratings(a)
        for (name in past) {
            // A saved store name with no match in stores still gets a row, just without the
            // initials badge.
            val s = stores.firstOrNull { it.name == name }
            val row = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(pad(), dp(10f), pad(), dp(10f)) }
            if (s != null) row.addView(initials(a, s, dp(40f)), LinearLayout.LayoutParams(dp(40f), dp(40f)))
            val nameCol = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(10f), 0, 0, 0) }
            nameCol.addView(t(a, name, 13f, 0xFF000000.toInt(), true))
            // estrelas
            val stars = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL; setPadding(0, dp(4f), 0, 0) }
            // optInt falls back to 0, so a store never rated shows five grey stars.
            val cur = r.optInt(name, 0)
            for (i in 1..5) {
                // Star i is lit when i is at most cur; with cur 3, stars 1 to 3 are gold and 4 to
                // 5 grey.
                stars.addView(icon(a, "star", dp(24f), if (i <= cur) 0xFFF2A900.toInt() else 0xFFDDDDDD.toInt()) {
                    // Rereads the saved ratings instead of reusing r, so ratings saved after this
                    // page was built are kept when this store's value is written.
                    val rr = ratings(a); rr.put(name, i); prefs(a).edit().putString("ifood_ratings", rr.toString()).apply()
                    HypePhone.appToast("Obrigado por avaliar $name"); page("ratings")
                }.also { (it.layoutParams as LinearLayout.LayoutParams).rightMargin = dp(4f) })
            }
            nameCol.addView(stars)
            nameCol.addView(t(a, if (cur > 0) "Sua nota: $cur de 5" else "Toque nas estrelas para avaliar", 10f, 0xFF717171.toInt()))
            row.addView(nameCol, LinearLayout.LayoutParams(0, -2, 1f))
            col.addView(row)
            // One-pixel divider inset by the page padding on both sides.
            col.addView(View(a).apply { setBackgroundColor(0xFFEBEBEB.toInt()) }, LinearLayout.LayoutParams(-1, 1).apply { setMargins(pad(), 0, pad(), 0) })
        }
        shell(a, scr, sc)
    }

    // posições no mundo de cada loja
    private val storePos: Map<Int, Pair<Float, Float>>
        get() = mapOf(1 to (810.6f to -1616.1f), 2 to (1833.0f to -1842.5f), 3 to (928.9f to -1352.9f),
              4 to (2105.3f to -1806.5f), 5 to (1367.27f to 248.388f)) +
            (marketOutlets + pizzaOutlets).associate { it.id to (it.x to it.y) } +
            liveHotdogPositions

    /**
     * Posts f to the main looper's queue, so it runs later even when called from the main thread.
     */
    private fun ui(f: () -> Unit) { Handler(Looper.getMainLooper()).post { f() } }

    /** Marcador de loja: círculo branco com fundo colorido e ícone branco. */
    private fun markerBmp(kind: String, bg: Int): Bitmap {
        // Marker size is 34 dp converted to pixels, never below 24 px.
        val px = HypePhone.dpx(34f).coerceAtLeast(24)
        val bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
        val cv = Canvas(bmp); val p = Paint(Paint.ANTI_ALIAS_FLAG)
        p.color = 0xFFFFFFFF.toInt(); cv.drawCircle(px / 2f, px / 2f, px / 2f, p)
        // The inner circle is inset by 8 percent of the size, leaving a white ring; at 40 px the
        // inner radius is 16.8 and the ring 3.2 px wide.
        p.color = bg; cv.drawCircle(px / 2f, px / 2f, px / 2f - px * 0.08f, p)
        val ic = px * 0.56f
        // The icon spans 56 percent of the bitmap with a 22 percent offset on each side, and 0.22
        // + 0.56 + 0.22 = 1, so it sits centered.
        HypePhoneIcons.draw(cv, p, kind, 0xFFFFFFFF.toInt(), false, px * 0.22f, px * 0.22f, ic, ic)
        return bmp
    }

    /** Mapa ao vivo com zoom, marcadores e botão para centralizar no jogador. */
    private fun mapBox(a: Activity, h: Int, points: List<Triple<Float, Float, Bitmap>>,
                       center: Pair<Float, Float>?): FrameLayout {
        val fll = FrameLayout(a)
        fll.background = HypePhone.rbg(0xFF10324A.toInt(), dp(12f))
        fll.clipToOutline = true
        // mapa ao vivo
        val m = HypeMapView(a).apply { openAt(1.1f); setShowWorldBlips(false) }
        // With a null center the map keeps whatever position openAt gave it.
        center?.let { m.centerOnWorld(it.first, it.second) }
        setMarkers(m, points)
        fll.addView(m, FrameLayout.LayoutParams(-1, h))
        // The zoom steps are 1.4 and its reciprocal, so one plus tap followed by one minus tap
        // returns to the same scale.
        val eZoom = circleIcon(a, "plus", dp(30f), 0xFFFFFFFF.toInt(), 0xFF000000.toInt()).apply { setOnClickListener { m.zoomBy(1.4f) } }
        val mi = circleIcon(a, "minus", dp(30f), 0xFFFFFFFF.toInt(), 0xFF000000.toInt()).apply { setOnClickListener { m.zoomBy(1f / 1.4f) } }
        val eLoc = circleIcon(a, "location", dp(30f), 0xFFFFFFFF.toInt(), 0xFFEA1D2C.toInt()).apply { setOnClickListener { m.centerOnPlayer() } }
        val colz = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        listOf(eZoom, mi, eLoc).forEach { colz.addView(it, LinearLayout.LayoutParams(dp(30f), dp(30f)).apply { bottomMargin = dp(6f) }) }
        fll.addView(colz, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.END)
            .apply { setMargins(0, dp(8f), dp(8f), 0) })
        // Overwrites any earlier map, so row taps always recenter the map built most recently.
        liveMap = m
        return fll
    }

    private fun setMarkers(m: HypeMapView, points: List<Triple<Float, Float, Bitmap>>) {
        // Flattens points into x, y pairs: point i lands at indexes 2i and 2i + 1.
        val flat = FloatArray(points.size * 2)
        points.forEachIndexed { i, p -> flat[i * 2] = p.first; flat[i * 2 + 1] = p.second }
        // A tapped marker index maps back into points and recenters on it; getOrNull ignores an
        // index outside the list.
        m.setServiceMarkers(flat) { idx -> points.getOrNull(idx)?.let { m.centerOnWorld(it.first, it.second) } }
        m.setServiceIcons(points.map { it.third }.toTypedArray())
    }

    /**
     * only of 0 keeps every store, any other value keeps just that id; stores without a position
     * are dropped, and closed stores get a grey marker instead of their color.
     */
    private fun storeMarkers(only: Int = 0): List<Triple<Float, Float, Bitmap>> {
        val pos = storePos
        return stores.filter { only == 0 || it.id == only }.mapNotNull { s ->
            pos[s.id]?.let { Triple(it.first, it.second, markerBmp("bag", if (s.open) s.color else 0xFF888888.toInt())) }
        }
    }

    private fun mapPage(a: Activity, scr: FrameLayout) {
        val sc = ScrollView(a); val col = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }; sc.addView(col)
        col.addView(subHeader(a, "Lojas no mapa", "home"))
        // The map is 42 percent of sh tall, and the same value is used for both the view and its
        // layout height.
        col.addView(mapBox(a, (HypePhone.sh * 0.42f).toInt(), storeMarkers(), null),
            LinearLayout.LayoutParams(-1, (HypePhone.sh * 0.42f).toInt()).apply { setMargins(pad(), 0, pad(), dp(10f)) })
        val pos = storePos
        for (s in stores) {
            // Stores without a position are skipped here too, so the list matches the markers on
            // the map.
            val p = pos[s.id] ?: continue
            val row = LinearLayout(a).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(pad(), dp(8f), pad(), dp(8f)) }
            row.addView(initials(a, s, dp(36f)), LinearLayout.LayoutParams(dp(36f), dp(36f)))
            val txt = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(10f), 0, dp(6f), 0) }
            txt.addView(t(a, s.name, 12.5f, 0xFF000000.toInt(), true))
            txt.addView(t(a, if (s.open) "${s.category} • aberta" else "Fechada", 10f, if (s.open) 0xFF717171.toInt() else 0xFFEA1D2C.toInt()))
            row.addView(txt, LinearLayout.LayoutParams(0, -2, 1f))
            // The GPS label sets a route to the store, while a tap elsewhere on the row only
            // recenters the map.
            row.addView(t(a, "GPS", 11f, 0xFFEA1D2C.toInt(), true).apply { setPadding(dp(10f), dp(4f), 0, dp(4f)); setOnClickListener { setGps(p.first, p.second); HypePhone.appToast("Rota até ${s.name} no GPS") } })
            row.setOnClickListener { liveMap?.centerOnWorld(p.first, p.second) }
            col.addView(row)
        }
        shell(a, scr, sc)
    }

    private fun setGps(x: Float, y: Float) {
        // Kotlin-side waypoint fields are set first, and a failing native call is swallowed by
        // runCatching, so the route update below still runs.
        HypeWorldMap.wpX = x; HypeWorldMap.wpY = y; HypeWorldMap.hasWaypoint = true
        runCatching { BigMapBridge.nativeSetWaypoint(x, y, true) }
        HypeWorldMap.updateGpsRoute(true)
    }
    private fun clearGps() {
        // Also removes the "ifood_alvo" blip that courierTarget places, so clearing GPS hides the
        // courier target as well.
        HypeWorldMap.hasWaypoint = false; HypeWorldMap.gpsRoute = null
        runCatching { BigMapBridge.nativeSetWaypoint(0f, 0f, false) }
        HypeBigMap.removeDynamicBlip("ifood_alvo")
    }
    private fun courierTarget(x: Float, y: Float, stage: Int) {
        // Stage 2 passes a different blip value than every other stage.
        HypeBigMap.setDynamicBlip("ifood_alvo", x, y, if (stage == 2) 52 else 280)
    }

    /**
     * Any stage not listed, including 0, 1, 6 and 7, shows the confirming label.
     */
    private fun droneLabel(stage: Int) = when (stage) {
        2 -> "Na fila da cidade"
        3 -> "Drone a caminho"
        4 -> "Drone descendo"
        5 -> "Pronto para retirar"
        8 -> "Prazo encerrado · devolvendo pagamento"
        else -> "Confirmando pedido"
    }

}
