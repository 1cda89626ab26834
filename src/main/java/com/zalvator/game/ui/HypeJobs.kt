/*
 * Builds the job agency and employer-site screens from the JSON snapshot in HypeServices.data,
 * picking which screen to draw from site flags in that snapshot. render is the entry point: it
 * handles tutorial and auto-contract state, then either hands off to a workplace screen (trash,
 * forklift, logistics, miner, electrician, burger) or draws a map with one marker per job and a
 * floating card for the selected job. The object's fields keep the selection and role choices
 * between render calls, and the click handlers call render again after changing them. minLevel,
 * minDeliveries, locked and requirement supply one set of eligibility rules to the cards, the
 * workplace screens and footerActions, and every user action goes out through HypeServices.send
 * with a numeric code.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

internal object HypeJobs {
    /**
     * On the agency map this is an index into the jobs array, but while the burger site is shown
     * it holds a job id (7 or 2). render clamps it into index range before the map uses it.
     */
    private var selected = 0
    /**
     * Job id of the role shown on the logistics site. render resets it to the role on shift, or to
     * 10, only when the site is entered. The role cards change it after that.
     */
    private var logisticsRole = 10
    /**
     * Electrician role id (8 or 9) shown on the electrician site. Only the role cards on that site
     * change it, so the choice persists between renders.
     */
    private var energyRole = 8
    private var burgerTab = 0
    /**
     * Records that the previous render showed the logistics site, so logisticsRole is reset on
     * entry and not on every redraw.
     */
    private var logisticsSiteVisible = false
    /**
     * Records that the previous render showed the burger site, so selected is switched to a job id
     * only on entry.
     */
    private var burgerSiteVisible = false
    /**
     * Job id that the next agency render should contract or select; -1 means none. render reads it
     * once and clears it before acting.
     */
    internal var autoContract = -1
    /**
     * Set when a tutorial job is picked with code 9. The next render whose snapshot has
     * courierSelected == 1 then marks the starter job's route and closes the screen.
     */
    private var pendingTutorialCourier = false
    /**
     * Card and button background from HypeOrgStyle.surface, built from the given color.
     */
    private fun jobSurface(color: Int = 0xf2111412.toInt(), radius: Float = 0f): GradientDrawable = HypeOrgStyle.surface(color)
    /**
     * Maps a job's image file to the icon id of its map marker. Several images share one id, so
     * they share one cached bitmap. An image missing here gives the job no marker bitmap.
     */
    private val markerNames = mapOf(
        "trash356.png" to "hype-limpeza",
        "forklift354.png" to "hype-cargas",
        "express-driver316.webp" to "hype-logistics",
        "express-packer316.webp" to "hype-logistics",
        "logistics315.png" to "hype-logistics",
        "bs-delivery.png" to "sedex",
        "gf-lumberjack.png" to "sawmill",
        "bs-cooker.png" to "burgershot",
        "bs-cooker316.webp" to "burgershot",
        "bs-delivery316.webp" to "burgershot",
        "butchery-fisherman.png" to "butchery",
        "gf-farmer.png" to "hype-farm",
        "mining.png" to "orex",
        "sc-trashman.png" to "sanitarycompany",
        "electrician-v142.webp" to "hype-energy",
        "electrician-v141.png" to "hype-energy",
    )
    /**
     * Icon id to decoded bitmap. A null result is stored too, so an icon that failed to load is
     * not decoded again on each render.
     */
    private val markerCache = HashMap<String, Bitmap?>()
    /**
     * Image names that photo will load from hud/jobs; any other name adds no photo to the card.
     */
    private val images = setOf(
        "trash356.png",
        "forklift354.png",
        "express-driver316.webp", "express-packer316.webp",
        "bs-delivery316.webp", "bs-cooker316.webp",
        "logistics315.png",
        "bs-delivery.png",
        "gf-lumberjack.png",
        "bs-cooker.png",
        "butchery-fisherman.png",
        "gf-farmer.png",
        "mining.png",
        "sc-trashman.png",
        "electrician-v142.webp",
        "electrician-v141.png",
    )

    /**
     * Account level needed under the legacy rules. It is the job's minLevel field when present,
     * otherwise a default keyed by id, and never less than 1. Example: {"id":5} gives 6, and
     * {"id":5,"minLevel":0} gives 1.
     */
    internal fun minLevel(job: JSONObject) = job.optInt(
        "minLevel",
        when (job.optInt("id")) {
            2 -> 4
            5 -> 6
            8, 9 -> 3
            else -> 1
        }
    ).coerceAtLeast(1)

    /**
     * Completed deliveries required: the minDeliveries field, or 300 for id 2 and 0 for every
     * other id, floored at 0.
     */
    internal fun minDeliveries(job: JSONObject) =
        job.optInt("minDeliveries", if (job.optInt("id") == 2) 300 else 0).coerceAtLeast(0)

    /**
     * A job uses the newer rules only when both minAccountLevel and minJobLevel are present. If
     * either is missing, the minLevel and minDeliveries rules apply instead.
     */
    private fun modern(job: JSONObject) = job.has("minAccountLevel") && job.has("minJobLevel")

    /**
     * Both ids must be valid and reduce to the same base employer. Example: current 7 and job 2
     * both reduce to 7, so they match. A current value of -1 (no job held) never matches.
     */
    internal fun sameEmployer(current: Int, job: Int) =
        current >= 0 && job >= 0 && baseJob(current) == baseJob(job)

    /**
     * True when the account in the snapshot may not take the job. Legacy jobs are checked only on
     * account level and deliveries.
     */
    internal fun locked(account: JSONObject, job: JSONObject): Boolean {
        if (!modern(job)) {
            return account.optInt("accountLevel", 1) < minLevel(job) ||
                account.optInt("deliveries") < minDeliveries(job)
        }
        val accountLevel = account.optInt("accountLevel", 1)
        // The account level gate is checked first, with both values defaulting to 1.
        if (accountLevel < job.optInt("minAccountLevel", 1)) return true
        // A job level above 1 can only be met inside the same employer. Example: a player on
        // employer 8 at job level 3 passes a role 9 that needs level 2, while a player on another
        // employer is locked at any level.
        if (job.optInt("minJobLevel", 1) > 1) {
            val current = account.optInt("current", -1)
            val sameEmployer = sameEmployer(current, job.optInt("id"))
            if (!sameEmployer || account.optInt("jobLevel", 1) < job.optInt("minJobLevel")) return true
        }
        // Deliveries are the last check, shared with the legacy path.
        return account.optInt("deliveries") < minDeliveries(job)
    }

    /**
     * Portuguese text of the same conditions locked checks, or "Disponível" when there are none.
     * Example: a legacy job {"id":2} gives "nível 4 da conta e 300 entregas".
     */
    internal fun requirement(job: JSONObject): String {
        if (!modern(job)) {
            if (minLevel(job) == 1 && minDeliveries(job) == 0) return "Disponível"
            return "nível ${minLevel(job)} da conta" +
                if (minDeliveries(job) > 0) " e ${minDeliveries(job)} entregas" else ""
        }
        // Each condition that exceeds its neutral value adds a term, and the terms are joined with
        // " e ". An empty list falls back to "Disponível".
        val terms = mutableListOf<String>()
        if (job.optInt("minAccountLevel", 1) > 1) {
            terms += "nível ${job.optInt("minAccountLevel")} da conta"
        }
        if (job.optInt("minJobLevel", 1) > 1) {
            terms += "nível ${job.optInt("minJobLevel")} no emprego"
        }
        if (minDeliveries(job) > 0) terms += "${minDeliveries(job)} entregas"
        return terms.joinToString(" e ").ifEmpty { "Disponível" }
    }

    /**
     * Badge on a role card. Id 10 always shows the beginner badge. A modern role that needs a job
     * level shows that level. Any other role shows the account level from whichever rule set
     * applies to it.
     */
    private fun levelBadge(job: JSONObject): String =
        when {
            job.optInt("id") == 10 -> "INICIANTE · SEM EXPERIÊNCIA"
            modern(job) && job.optInt("minJobLevel", 1) > 1 ->
                "NÍVEL ${job.optInt("minJobLevel")} NO EMPREGO"
            else -> "NÍVEL ${if (modern(job)) job.optInt("minAccountLevel", 1) else minLevel(job)} DA CONTA"
        }

    /**
     * Redraws the current screen from HypeServices.data, checking in a fixed order: the tutorial
     * courier hand-off, then an empty job list, then the site flags (trash, forklift, logistics,
     * miner, electrician, burger), and only when none is set, the agency map. The finally block
     * styles the root tree on every exit, including each early return.
     */
    fun render() {
        try {
        val activity = HypeServices.activity ?: return
        val data = HypeServices.data ?: return
        var jobs = data.optJSONArray("jobs") ?: return
        // After a tutorial pick, once courierSelected is 1, the starter job (starterJob, default
        // 7) gets a GPS route and the screen closes instead of drawing the agency. The flag is
        // cleared first, so this runs once.
        if (pendingTutorialCourier && data.optInt("courierSelected") == 1) {
            pendingTutorialCourier = false
            val courier = (0 until jobs.length()).mapNotNull { jobs.optJSONObject(it) }
                .firstOrNull { it.optInt("id") == data.optInt("starterJob", 7) }
            if (courier != null) {
                HypeJobSite.mark(
                    activity, courier.optInt("id"), courier.optString("name"),
                    courier.optDouble("x").toFloat(), courier.optDouble("y").toFloat()
                )
                HypeNotify.toast(activity, "Rota marcada. Vá até o local para assinar o contrato.")
                HypeServices.dismiss()
                return
            }
        }
        // With no jobs, selection and auto-contract state are reset so a later non-empty list
        // starts from the first entry.
        if (jobs.length() == 0) {
            selected = 0
            burgerSiteVisible = false
            logisticsSiteVisible = false
            autoContract = -1
            val layout = HypeServices.tablet("Agência de Empregos")
            layout.addView(
                HypeServices.label("Nenhum emprego disponível.", .022f, 0xffadb3b8.toInt())
                    .apply { gravity = Gravity.CENTER },
                FrameLayout.LayoutParams(-1, -1)
            )
            return
        }
        // A marked route to the job the player already holds is cleared, since there is no
        // contract left to sign there.
        if (data.optInt("current", -1) >= 0 && HypeJobSite.jobId == data.optInt("current", -1)) {
            HypeJobSite.clear()
        }
        if (data.optInt("trashSite") == 1) {
            logisticsSiteVisible = false
            // While a trash shift runs, HypeTrashJob takes over the screen. The exception is phase
            // 2 with no pending invite, which falls through to the workplace screen and its
            // destination picker.
            if (
                data.optInt("trashWorking") == 1 &&
                (data.optInt("trashPhase") != 2 || data.optInt("trashInvite") > 0)
            ) {
                HypeTrashJob.render(data)
                return
            }
            val trash = (0 until jobs.length()).mapNotNull { jobs.optJSONObject(it) }
                .filter { it.optInt("id") == 6 }
            if (trash.isEmpty()) return
            // Arguments after the flags are the start code (82), the stop code (83) and the id
            // sent with code 2 when asking to be hired (6). The other site branches follow the
            // same pattern.
            workplace(data, trash, 6, "HYPE LIMPEZA", "Willowfield · Pátio de coleta",
                data.optInt("trashWorking") == 1, sameEmployer(data.optInt("current", -1), 6),
                82, 83, 6
            ) { }
            return
        }
        if (data.optInt("forkliftSite") == 1) {
            logisticsSiteVisible = false
            val forklift = (0 until jobs.length()).mapNotNull { jobs.optJSONObject(it) }
                .filter { it.optInt("id") == 11 }
            if (forklift.isEmpty()) return
            workplace(data, forklift, 11, "HYPE CARGAS", "Ocean Docks · Depósito",
                data.optInt("forkliftWorking") == 1, sameEmployer(data.optInt("current", -1), 11),
                80, 81, 11
            ) { }
            return
        }
        if (data.optInt("logisticsSite") == 1) {
            // Logistics offers role 10 first and role 0 second, skipping any role missing from the
            // list.
            val logistics = listOf(10, 0).mapNotNull { id ->
                (0 until jobs.length()).mapNotNull { index -> jobs.optJSONObject(index) }
                    .firstOrNull { it.optInt("id") == id }
            }
            if (logistics.isEmpty()) return
            // Only on entering the site: open on the role on shift, or on 10 when not working.
            // Later renders keep the role the user tapped.
            if (!logisticsSiteVisible) {
                logisticsRole = if (data.optInt("logisticsWorking") == 1) {
                    data.optInt("logisticsRole", 0)
                } else {
                    10
                }
            }
            logisticsSiteVisible = true
            // working is true only when the displayed role is the one on shift. hired is checked
            // against employer 0, which also covers role 10 through baseJob.
            workplace(data, logistics, logisticsRole, "HYPE EXPRESS",
                "Blueberry · Central de distribuição",
                data.optInt("logisticsWorking") == 1 && data.optInt("logisticsRole", 0) == logisticsRole,
                sameEmployer(data.optInt("current", -1), 0), 60, 70, 0
            ) { role ->
                logisticsRole = role
                render()
            }
            return
        }
        // Leaving logistics clears the flag, so the next visit resets logisticsRole.
        logisticsSiteVisible = false
        if (data.optInt("minerSite") == 1) {
            singleJobSite(data, jobs, true)
            return
        }
        if (data.optInt("electricianSite") == 1) {
            singleJobSite(data, jobs, false)
            return
        }
        if (data.optInt("burgerSite") == 1) {
            // On entering the burger site, selected switches from an index to a job id: the
            // current job if it is 2 or 7, otherwise 7.
            if (!burgerSiteVisible) {
                val current = data.optInt("current", -1)
                selected = if (current == 2 || current == 7) current else 7
            }
            burgerSiteVisible = true
            burgerSite(data, jobs)
            return
        }
        burgerSiteVisible = false
        // At tutorial step 4 the list is narrowed to jobs that need at most account level 1, no
        // job level (role 0 is exempt) and are not locked. If none qualify, the full list is kept.
        if (data.optInt("tutorialStep", -1) == 4) {
            val startable = JSONArray()
            for (index in 0 until jobs.length()) {
                val item = jobs.optJSONObject(index) ?: continue
                val initialRole = item.optInt("id") == 0
                if (
                    item.optInt("minAccountLevel", item.optInt("minLevel", 1)) <= 1 &&
                    (initialRole || item.optInt("minJobLevel", 1) <= 1) &&
                    !locked(data, item)
                ) startable.put(item)
            }
            if (startable.length() > 0) {
                jobs = startable
            }
        }
        // autoContract is cleared before acting, so it applies to one render only. If the player
        // does not hold the target yet, code 2 is sent with it and nothing is drawn. Otherwise the
        // target's card is selected, or index 0 if it is not listed.
        if (autoContract >= 0) {
            val target = autoContract
            autoContract = -1
            if (data.optInt("current", -1) != target) {
                HypeServices.send(2, target)
                return
            }
            selected = (0 until jobs.length()).firstOrNull { jobs.getJSONObject(it).optInt("id") == target } ?: 0
        }
        // The stored selection may be stale from a longer list or may still hold a burger job id,
        // so it is clamped to a valid index.
        selected = selected.coerceIn(0, jobs.length() - 1)
        val layout = HypeServices.tablet("Agência de Empregos")
        val map = HypeMapView(activity)
        map.openAt(1.35f)
        map.setShowWorldBlips(false)
        layout.addView(map, FrameLayout.LayoutParams(-1, -1))
        // Flattened coordinates: entry 2i is job i's x and entry 2i+1 its y. Example: three jobs
        // give six floats in the order x0, y0, x1, y1, x2, y2.
        val coordinates = FloatArray(jobs.length() * 2) { index ->
            jobs.getJSONObject(index / 2).optDouble(if (index % 2 == 0) "x" else "y").toFloat()
        }
        // Holds the card currently on screen. The marker handler, the reposition runnable and
        // showJob all share it, so opening a card removes the previous one.
        val shown = Ref.ObjectRef<View?>()
        val cardWidth = HypeServices.px(.29f)
        val cardGap = HypeServices.px(.02f)
        // Tapping marker i builds and places the card for jobs[i].
        map.setServiceMarkers(coordinates) { index ->
            showJob(
                shown,
                jobs,
                activity,
                HypeServices,
                data,
                layout,
                cardWidth,
                map,
                cardGap,
                index
            )
        }
        // One icon per job, in the same order as the coordinates; jobs without a known image get
        // null.
        map.setServiceIcons(Array(jobs.length()) { index -> marker(activity, jobs.getJSONObject(index).optString("image")) })
        // When the map pans or zooms, the open card follows its marker without moving the map
        // again (moveMap is false).
        val reposition = Runnable {
            shown.element?.let {
                placeJob(layout, activity, HypeServices, cardWidth, map, jobs, cardGap, it, selected, false)
            }
        }
        map.onViewChanged = reposition
        // The first card opens after layout, so the layout has its real size. It opens only if
        // HypeServices.token is nonzero when the post runs.
        layout.post {
            if (HypeServices.token != 0) {
                showJob(shown, jobs, activity, HypeServices, data, layout, cardWidth, map, cardGap, selected)
            }
        }
        } finally {
            HypeServices.root?.let(HypeOrgStyle::styleTree)
        }
    }

    /**
     * Positions a job card beside its map marker and scales it with the map zoom.
     */
    private fun placeJob(
        layout: FrameLayout,
        activity: Activity,
        services: HypeServices,
        width: Int,
        map: HypeMapView,
        jobs: JSONArray,
        gap: Int,
        card: View,
        jobIndex: Int,
        moveMap: Boolean
    ) {
        // Before the first layout pass the layout has zero size, so the display width and px(.80)
        // are used instead.
        val screenWidth = if (layout.width > 0) layout.width else activity.resources.displayMetrics.widthPixels
        val screenHeight = if (layout.height > 0) layout.height else services.px(.80f)
        // Measured at the exact card width with unbounded height, to learn the height the card
        // will take.
        card.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
        val heightPx = card.measuredHeight
        // Scale follows zoom relative to 1.35, clamped to 0.72–1. Example: zoom 0.9 gives 0.667,
        // clamped to 0.72. Zoom 2.0 gives 1.
        val zoomScale = (map.currentZoom() / 1.35f).coerceIn(0.72f, 1f)
        val visualWidth = (width * zoomScale).toInt()
        val visualHeight = (heightPx * zoomScale).toInt()
        // The pivot is the top-left corner, so the scaled card starts at the margins set below and
        // spans width times scale.
        card.pivotX = 0f; card.pivotY = 0f; card.scaleX = zoomScale; card.scaleY = zoomScale
        // The marker clears top and bottom bands of px(.08), and the card fits on its right or its
        // left with a px(.010) edge.
        fun fits(screen: FloatArray?) = screen != null &&
            screen[1] > services.px(.08f) && screen[1] < screenHeight - services.px(.08f) &&
            (screen[0] + gap + visualWidth < screenWidth - services.px(.010f) ||
                screen[0] - gap - visualWidth > services.px(.010f))
        // True when any part of the card area around the marker could still be visible.
        fun onScreen(screen: FloatArray?) = screen != null &&
            screen[0] > -visualWidth && screen[1] > -visualHeight &&
            screen[0] < screenWidth + visualWidth && screen[1] < screenHeight + visualHeight

        var screen = map.markerScreen(jobIndex)
        // Only when a card is opened is the map recentred on a job whose card would not fit. The
        // marker position is then read again.
        if (moveMap && !fits(screen)) {
            map.centerOnWorld(
                jobs.getJSONObject(jobIndex).optDouble("x").toFloat(),
                jobs.getJSONObject(jobIndex).optDouble("y").toFloat()
            )
            screen = map.markerScreen(jobIndex)
        }
        // A marker far off screen hides the card. Each later reposition sets visibility again, so
        // the card reappears when the marker returns.
        card.visibility = if (onScreen(screen)) View.VISIBLE else View.INVISIBLE
        // The card goes right of the marker unless it would cross the right edge; then it goes
        // left. Example: width 1000, marker x 800, gap 20, card 300 wide: 820+300 passes the edge,
        // so left is 800−20−300 = 480. Without a marker the card is centred.
        val leftTarget = if (screen == null) {
            (screenWidth - visualWidth) / 2
        } else {
            val beside = screen[0] + gap
            val opposite = screen[0] - gap - visualWidth
            (if (beside + visualWidth < screenWidth - services.px(.010f)) beside else opposite).toInt()
        }
        // The card is centred vertically on the marker, or centred on screen when there is no
        // marker.
        val topTarget = screen?.let { it[1] - visualHeight / 2f }?.toInt()
            ?: (screenHeight - visualHeight) / 2
        val params = card.layoutParams as? FrameLayout.LayoutParams ?: FrameLayout.LayoutParams(width, -2)
        params.width = width
        // Clamped only when the card is opened. During panning it is left unclamped, so it stays
        // attached to its marker and may slide past the edges.
        params.leftMargin = if (moveMap) leftTarget.coerceIn(
            services.px(.010f),
            (screenWidth - visualWidth - services.px(.010f)).coerceAtLeast(0)
        ) else leftTarget
        // Keeps px(.075) above and px(.060) below. The upper bound is raised to at least the lower
        // bound, so coerceIn never receives an empty range when the card is taller than the room.
        params.topMargin = if (moveMap) topTarget.coerceIn(
            services.px(.075f),
            (screenHeight - visualHeight - services.px(.060f)).coerceAtLeast(services.px(.075f))
        ) else topTarget
        card.layoutParams = params
    }

    /**
     * Builds the floating card for jobs[jobIndex], replaces the previous card, and places it with
     * moveMap true. It records the index in selected, so later renders reopen the same card.
     */
    private fun showJob(
        shown: Ref.ObjectRef<View?>,
        jobs: JSONArray,
        activity: Activity,
        services: HypeServices,
        data: JSONObject,
        layout: FrameLayout,
        width: Int,
        map: HypeMapView,
        gap: Int,
        jobIndex: Int
    ) {
        selected = jobIndex
        shown.element?.let(layout::removeView)
        val job = jobs.getJSONObject(jobIndex)
        val card = LinearLayout(activity)
        card.orientation = LinearLayout.VERTICAL
        card.background = jobSurface(0xf2141519.toInt(), .012f).apply {
            setStroke(services.px(.0015f), 0x33ffffff)
        }
        // Clipping to the rounded background outline crops the photo's corners as well.
        card.clipToOutline = true
        photo(card, job.optString("image"), .13f, 0f)
        val body = LinearLayout(activity)
        body.orientation = LinearLayout.VERTICAL
        body.setPadding(services.px(.014f), services.px(.010f), services.px(.014f), services.px(.012f))
        body.addView(services.label(job.optString("name"), .021f, 0xfff2f3f4.toInt(), true))
        body.addView(services.label(job.optString("description"), .0155f, 0xffadb3b8.toInt())
            .apply { maxLines = 4 }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = services.px(.006f) })
        val role = job.optString("role").ifEmpty { "Função" }
        body.addView(pair(role, "", .015f).apply {
            setPadding(0, services.px(.010f), 0, 0)
        })
        // Jobs 0, 2 and 7 are paid per order, so they show account progress instead of a salary.
        // All other jobs show salary per payday through money.
        val salaryJob = job.optInt("id") in listOf(0, 2, 7)
        body.addView(pair(
            if (salaryJob) "Pagamento: " else "Salário: ",
            if (salaryJob) "Por pedido concluído" else "${services.money(job.optLong("salary"))} por payday",
            .015f
        ))
        if (salaryJob) {
            body.addView(pair("Sua conta: ", "Nível ${data.optInt("accountLevel", 1)} • ${data.optInt("accountXp")} XP", .015f))
            if (job.optInt("id") != 0) body.addView(pair("Entregas: ", "${data.optInt("deliveries")} concluídas", .015f))
            // Job 2 always shows its requirement line, whether or not the player meets it.
            if (job.optInt("id") == 2) body.addView(services.label("Requisito: ${requirement(job)}", .0145f, 0xffc93d3d.toInt(), true))
        }
        // The lock state drives both the lock notice and the behaviour of the route button below.
        val isLocked = locked(data, job)
        if (isLocked) {
            body.addView(ImageView(activity).apply {
                setImageDrawable(HypePhoneIcons.IconDrawable("lock", 0xffffd28a.toInt(), 0.62f))
                contentDescription = "Emprego bloqueado"
            }, LinearLayout.LayoutParams(services.px(.032f), services.px(.032f)).apply { topMargin = services.px(.008f) })
            body.addView(services.label("Requer ${requirement(job)}", .0145f, 0xffffd28a.toInt(), true))
        }
        // For the player's own employer (any role of it), an unlocked card shows level progress
        // and shift and resign buttons instead of the route button.
        if (sameEmployer(data.optInt("current", -1), job.optInt("id")) && !isLocked) {
            body.addView(services.label("SEU EMPREGO  •  Nível ${data.optInt("jobLevel", 1)}", .015f, 0xfff2f3f4.toInt(), true).apply {
                setPadding(0, services.px(.008f), 0, services.px(.004f))
            })
            body.addView(services.label(
                "${data.optInt("jobLevelXp")}/${data.optInt("jobNextLevelXp", 100)} XP para o próximo nível  •  ${data.optInt("xp")} XP total",
                .0145f, 0xffadb3b8.toInt()
            ))
            if (job.optInt("id") in listOf(0, 7) && data.optInt("accountLevel", 1) >= 3) {
                body.addView(services.label("XP da conta por entregas concluído. Próximo: Eletricista na Agência de Empregos.", .0145f, 0xffadb3b8.toInt()))
            }
            // Only per-order jobs get a shift button. Job 0 reads logisticsWorking and sends 61 or
            // 60; jobs 2 and 7 read working and send 11 or 10.
            if (salaryJob) body.addView(services.buttonPrimary(
                if (data.optInt(if (job.optInt("id") == 0) "logisticsWorking" else "working") == 1) "Ver turno" else "Iniciar turno"
            ) {
                if (job.optInt("id") == 0) {
                    services.send(if (data.optInt("logisticsWorking") == 1) 61 else 60)
                } else {
                    services.send(if (data.optInt("working") == 1) 11 else 10)
                }
            }, LinearLayout.LayoutParams(-1, services.px(.055f)).apply { topMargin = services.px(.010f) })
            body.addView(services.button("Encerrar contrato") {
                confirmResign(job)
            }, LinearLayout.LayoutParams(-1, services.px(.050f)).apply { topMargin = services.px(.014f) })
        } else {
            // For a job not held, a pin button marks a route to its site, where the contract is
            // signed.
            val marked = HypeJobSite.jobId == job.optInt("id")
            val action = FrameLayout(activity)
            action.background = jobSurface(
                if (marked) 0x33ffffff else 0x22ffffff,
                .006f
            ).apply { setStroke(services.px(.0012f), 0x55ffffff) }
            action.contentDescription = when {
                isLocked -> "Requer ${requirement(job)}"
                marked -> "Rota marcada"
                else -> "Marcar no mapa"
            }
            // A locked button stays tappable at half opacity, so tapping it explains the
            // requirement instead of doing nothing.
            action.alpha = if (isLocked) .5f else 1f
            action.setOnClickListener {
                if (isLocked) {
                    HypeNotify.toast(activity, "Requer ${requirement(job)}.")
                    return@setOnClickListener
                }
                val jobId = job.optInt("id")
                // At tutorial step 4 the pick is sent as code 9 instead of marking a route, and
                // only at the agency. pendingTutorialCourier makes the next render mark the route.
                if (data.optInt("tutorialStep", -1) == 4) {
                    if (data.optInt("atAgency") != 1) {
                        HypeNotify.toast(activity, "Volte ao NPC da Agência de Empregos da Prefeitura.")
                        return@setOnClickListener
                    }
                    pendingTutorialCourier = true
                    services.send(9, jobId)
                    return@setOnClickListener
                }
                HypeJobSite.mark(
                    activity, jobId, job.optString("name"),
                    job.optDouble("x").toFloat(), job.optDouble("y").toFloat()
                )
                HypeNotify.toast(activity, "Rota marcada. Vá até o local para assinar o contrato.")
                HypeServices.dismiss()
            }
            action.addView(ImageView(activity).apply {
                setImageDrawable(HypePhoneIcons.IconDrawable("pin", if (marked) 0xffffffff.toInt() else 0xffced3d9.toInt(), 0.62f))
                scaleType = ImageView.ScaleType.FIT_CENTER
            }, FrameLayout.LayoutParams(services.px(.030f), services.px(.030f), Gravity.CENTER))
            body.addView(action, LinearLayout.LayoutParams(-1, services.px(.050f)).apply { topMargin = services.px(.014f) })
        }
        // Burger roles 7 and 2 link to each other's card when both are listed, reusing the same
        // holder so the current card is replaced.
        if (job.optInt("id") in listOf(2, 7)) {
            val otherId = if (job.optInt("id") == 7) 2 else 7
            val other = (0 until jobs.length()).firstOrNull { jobs.getJSONObject(it).optInt("id") == otherId }
            if (other != null) {
                body.addView(services.button(if (otherId == 2) "Ver vaga de cozinha" else "Ver vaga de entregador") {
                    showJob(shown, jobs, activity, HypeServices, data, layout, width, map, gap, other)
                }, LinearLayout.LayoutParams(-1, services.px(.042f)).apply { topMargin = services.px(.010f) })
            }
        }
        card.addView(body)
        layout.addView(card, FrameLayout.LayoutParams(width, -2))
        shown.element = card
        // Placed after addView, so the card already has FrameLayout params for placeJob to set
        // margins on.
        placeJob(layout, activity, HypeServices, width, map, jobs, gap, card, jobIndex, true)
    }

    /**
     * Calls render first, then lays a dim full-screen modal over the root with the confirmation
     * card. Tapping the dim area or Cancel calls render again. Confirm sends code 4 with the job
     * id. The card is clickable so taps inside it are consumed and do not reach the modal's
     * listener.
     */
    private fun confirmResign(job: JSONObject) {
        val services = HypeServices
        val activity = services.activity ?: return; services.render()
        val root = services.root ?: return
        val frame = HypeJobTabletFrame
        val modal = FrameLayout(activity); modal.setBackgroundColor(0xaa000000.toInt())
        modal.setOnClickListener { services.render() }
        root.addView(modal, FrameLayout.LayoutParams(-1, -1))
        val card = LinearLayout(activity); card.orientation = LinearLayout.VERTICAL
        card.background = frame.rounded(0xff201f23.toInt(), 20, 0x30ffffff)
        card.setPadding(frame.css(44), frame.css(44), frame.css(44), frame.css(44)); card.isClickable = true
        modal.addView(card, FrameLayout.LayoutParams(frame.css(760), -2, Gravity.CENTER))
        card.addView(frame.text("CONTRATO DE TRABALHO", 13.5f, 0xffd97878.toInt()).apply { letterSpacing = .10f })
        card.addView(frame.text("Pedir demissão?", 27f, bold = true), LinearLayout.LayoutParams(-1, -2).apply { topMargin = frame.css(20); bottomMargin = frame.css(20) })
        // Employer name by job id. Id 2 and any unknown id fall back to Burger Shot.
        val name = when (job.optInt("id")) {
            7 -> "BURGER SHOT"
            5 -> "MINERADORA HYPE"
            8, 9 -> "HYPE ENERGIA"
            10, 0 -> "HYPE EXPRESS"
            11 -> "HYPE CARGAS"
            6 -> "HYPE LIMPEZA"
            else -> "BURGER SHOT"
        }
        val copy = frame.text("Você encerrará seu vínculo com $name. O histórico e a experiência acumulada permanecem.", 18f, 0xffbbb9c2.toInt())
        frame.lineHeight(copy, 38.4f); card.addView(copy)
        val actions = LinearLayout(activity); actions.gravity = Gravity.END
        card.addView(actions, LinearLayout.LayoutParams(-1, -2).apply { topMargin = frame.css(34) })
        val cancel = frame.button("Cancelar") { services.render() }
        cancel.setTextSize(TypedValue.COMPLEX_UNIT_PX, frame.css(22).toFloat())
        cancel.setPadding(frame.css(26), frame.css(20), frame.css(26), frame.css(20))
        actions.addView(cancel, LinearLayout.LayoutParams(-2, -2).apply { rightMargin = frame.css(15) })
        val confirm = frame.button("Confirmar demissão", primary = true) { services.send(4, job.optInt("id")) }
        confirm.setTextSize(TypedValue.COMPLEX_UNIT_PX, frame.css(22).toFloat())
        confirm.setPadding(frame.css(26), frame.css(20), frame.css(26), frame.css(20))
        actions.addView(confirm)
    }

    /**
     * Clears the root and shows the contract view for the snapshot's id, defaulting to 7. The
     * token captured here must still match when the user signs, and no request may be waiting;
     * otherwise the signing sends nothing. A valid signing sends code 3 with the id and the chosen
     * level.
     */
    fun contract() {
        val services = HypeServices; val activity = services.activity ?: return
        val root = services.root ?: return
        val data = services.data ?: return
        val token = services.token
        (root.getChildAt(0) as? HypeRadialBackdrop)?.close(); root.removeAllViews(); root.setBackgroundColor(0x22000000)
        root.addView(HypeJobContract253(activity, data, {
            HypeServices.dismiss()
        }) { level ->
            if (services.token == token && !services.waiting) {
                services.send(3, data.optInt("id", 7), level)
            }
        }, FrameLayout.LayoutParams(-1, -1))
    }

    // Roles that belong to the same employer share one base id.
    private fun baseJob(job: Int) = when (job) {
        2 -> 7
        9 -> 8
        10 -> 0
        else -> job
    }

    /**
     * Shows side-by-side cards for starter jobs 7 and 0, skipping any missing from the list.
     * Choosing one works only at the agency and when no request is waiting. It sets
     * pendingTutorialCourier before sending code 9, so the following render marks the route.
     */
    private fun starterChoice(j: JSONObject, jobs: JSONArray) {
        val services = HypeServices; val activity = services.activity ?: return
        val layout = services.tablet("Escolha seu primeiro emprego")
        val row = LinearLayout(activity); row.orientation = LinearLayout.HORIZONTAL
        row.setPadding(services.px(.035f), services.px(.110f), services.px(.035f), services.px(.040f))
        layout.addView(row, FrameLayout.LayoutParams(-1, -1))
        listOf(7, 0).forEach { id ->
            val job = (0 until jobs.length()).mapNotNull { jobs.optJSONObject(it) }.firstOrNull { it.optInt("id") == id } ?: return@forEach
            val card = LinearLayout(activity); card.orientation = LinearLayout.VERTICAL
            card.background = jobSurface(0xff1d1c1f.toInt(), .012f)
            card.setPadding(services.px(.022f), services.px(.022f), services.px(.022f), services.px(.022f))
            photo(card, job.optString("image"), .18f)
            card.addView(services.label(if (id == 0) "Hype Express" else "Entregador Burger Shot", .026f, 0xfff2f3f4.toInt(), true))
            card.addView(services.label(if (id == 0)
                "Monte as caixas e transporte os volumes de caminhão. Pagamento 10% maior por entrega equivalente."
                else "Retire os pedidos no restaurante e leve cada entrega até o cliente.", .019f, 0xffadb3b8.toInt()),
                LinearLayout.LayoutParams(-1, 0, 1f).apply { topMargin = services.px(.020f) })
            card.addView(services.label("Mesmo XP: conta até nível 3; experiência do emprego continua.", .017f, 0xffadb3b8.toInt()))
            card.addView(services.buttonPrimary("Escolher e marcar no GPS") {
                if (j.optInt("atAgency") != 1) {
                    HypeNotify.toast(activity, "Volte à Agência de Empregos da Prefeitura.")
                    return@buttonPrimary
                }
                if (!services.waiting) { pendingTutorialCourier = true; services.send(9, id) }
            }, LinearLayout.LayoutParams(-1, services.px(.065f)).apply { topMargin = services.px(.020f) })
            // Only the first card, job 7, gets a right margin, which keeps the gap between the
            // two.
            row.addView(card, LinearLayout.LayoutParams(0, -1, 1f).apply { if (id == 7) rightMargin = services.px(.025f) })
        }
    }

    /**
     * The miner site offers only job 5; the electrician site offers 8 and 9 and opens on
     * energyRole. Nothing is drawn if the chosen role is missing. For the electrician, working
     * also needs electricianRole (falling back to current) to equal the shown role. Shift codes
     * are 40/41 or 30/31.
     */
    private fun singleJobSite(j: JSONObject, jobs: JSONArray, miner: Boolean) {
        val options = (0 until jobs.length()).mapNotNull { jobs.optJSONObject(it) }.filter {
            if (miner) it.optInt("id") == 5 else it.optInt("id") in 8..9
        }
        val role = if (miner) 5 else energyRole
        options.firstOrNull { it.optInt("id") == role } ?: return
        workplace(j, options, role, if (miner) "MINERADORA HYPE" else "HYPE ENERGIA",
            if (miner) "Hunter Quarry • Pedreira" else "Las Venturas • Base de operações",
            sameEmployer(j.optInt("current", -1), role) && (miner ||
                j.optInt("electricianRole", j.optInt("current", -1)) == role) &&
                j.optInt(if (miner) "minerWorking" else "electricianWorking") == 1,
            sameEmployer(j.optInt("current", -1), role),
            if (miner) 40 else 30, if (miner) 41 else 31, role
        ) { selectedRole ->
            energyRole = selectedRole
            render()
        }
    }

    /**
     * Needs both jobs 7 and 2, or nothing is drawn. Here selected is a job id. Shift state uses
     * the general working flag, codes 10 and 12 start and stop the shift, and hiring sends 7.
     */
    private fun burgerSite(j: JSONObject, jobs: JSONArray) {
        val options = listOf(7, 2).mapNotNull { id ->
            (0 until jobs.length()).mapNotNull { index -> jobs.optJSONObject(index) }
                .firstOrNull { it.optInt("id") == id }
        }
        if (options.size != 2) return
        if (selected !in listOf(7, 2)) selected = 7
        workplace(j, options, selected, "BURGER SHOT", "Idlewood • Los Santos",
            j.optInt("working") == 1,
            j.optInt("current", -1) in listOf(2, 7), 10, 12, 7
        ) { role ->
            selected = role
            render()
        }
    }

    /**
     * Generic employer screen. Role cards fill the left side; tapping one calls select unless a
     * request is waiting. A detail panel on the right shows payment and requirements, and the
     * frame's action bar holds the buttons. start and stop are shift codes, hiring is the id sent
     * with code 2, and the caller computes working and hired.
     */
    private fun workplace(
        j: JSONObject, options: List<JSONObject>, chosen: Int, employer: String,
        place: String, working: Boolean, hired: Boolean, start: Int, stop: Int,
        hiring: Int, select: (Int) -> Unit
    ) {
        val services = HypeServices
        val activity = services.activity ?: return
        val frame = HypeJobTabletFrame
        // Draws nothing when chosen is not among the options.
        val job = options.firstOrNull { it.optInt("id") == chosen } ?: return
        val parts = frame.create(
            j, employer, frame.location(chosen), imageName(job),
            "Contrato", chosen, working, job.optString("description")
        )
        val body = LinearLayout(activity)
        parts.workspace.addView(body, FrameLayout.LayoutParams(-1, -1))
        val cards = LinearLayout(activity)
        body.addView(cards, LinearLayout.LayoutParams(0, -1, 1.35f).apply { rightMargin = frame.css(28) })
        options.forEach { option ->
            val id = option.optInt("id"); val isSelected = id == chosen
            // A locked role only gets a BLOQUEADO prefix on its badge. Its card can still be
            // selected, so its requirements can be read.
            val disabled = locked(j, option)
            val card = LinearLayout(activity); card.orientation = LinearLayout.VERTICAL
            card.background = frame.rounded(0xff1d1c1f.toInt(), 14,
                if (isSelected) 0xffc93d3d.toInt() else 0x22ffffff, 2)
            card.clipToOutline = true; card.setPadding(frame.css(2), frame.css(2), frame.css(2), frame.css(2))
            card.contentDescription = "Função: ${roleName(option)}"; card.isFocusable = true
            card.isClickable = true
            card.setOnClickListener { if (!services.waiting) select(id) }
            val image = FrameLayout(activity)
            image.addView(frame.art(imageName(option), true).apply {
                alpha = if (isSelected) 1f else .85f
                // The selected card is fully opaque and partly desaturated; the others stay at 85%
                // opacity.
                if (isSelected) colorFilter = ColorMatrixColorFilter(ColorMatrix().apply { setSaturation(.60f) })
            }, FrameLayout.LayoutParams(-1, -1))
            image.addView(frame.text(
                (if (disabled) "BLOQUEADO · " else "") + levelBadge(option),
                13.5f, bold = true
            ).apply {
                setPadding(frame.css(14), frame.css(10), frame.css(14), frame.css(10))
                background = frame.rounded(0xdd111114.toInt(), 6, 0x25ffffff)
            }, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.START).apply {
                setMargins(frame.css(18), frame.css(18), 0, 0)
            })
            image.addView(frame.text(if (isSelected) "✓" else "", 15f).apply {
                gravity = Gravity.CENTER
                background = frame.rounded(
                    if (isSelected) 0xffc93d3d.toInt() else 0,
                    16,
                    if (isSelected) 0xffc93d3d.toInt() else 0x88ffffff.toInt(),
                    2
                )
            }, FrameLayout.LayoutParams(frame.css(32), frame.css(32), Gravity.TOP or Gravity.END).apply {
                topMargin = frame.css(18); rightMargin = frame.css(18)
            })
            card.addView(image, LinearLayout.LayoutParams(-1, 0, 1f))
            val body = LinearLayout(activity); body.orientation = LinearLayout.VERTICAL
            body.setPadding(
                frame.px(18), frame.px(18),
                frame.px(18), frame.px(18)
            )
            body.addView(frame.text(roleName(option), 22.5f, bold = true).apply {
                maxLines = 1; ellipsize = TextUtils.TruncateAt.END
            })
            body.addView(frame.text(paymentText(option), 15.75f, 0xffb8b4d5.toInt()).apply {
                maxLines = 1; ellipsize = TextUtils.TruncateAt.END
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = frame.px(9) })
            card.addView(body)
            cards.addView(card, LinearLayout.LayoutParams(0, -1, 1f).apply {
                // Compared by identity, so only the last card has no right margin.
                if (option !== options.last()) rightMargin = frame.css(22)
            })
        }

        val side = LinearLayout(activity); side.orientation = LinearLayout.VERTICAL
        side.background = frame.rounded(0xff1a191c.toInt(), 14, 0x18ffffff)
        side.setPadding(frame.css(31), frame.css(31), frame.css(31), frame.css(31))
        body.addView(side, LinearLayout.LayoutParams(0, -1, 1f))
        side.addView(frame.text(roleName(job), 24f, bold = true), LinearLayout.LayoutParams(-1, frame.css(37)).apply { topMargin = frame.css(16) })
        side.addView(frame.text(job.optString("description"), 17.25f, 0xffb8b4d5.toInt()).apply { frame.lineHeight(this, 35.65f) }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = frame.css(16) })
        // Trash phase 2 adds a destination picker with the active city shown as primary. trashCity
        // is compared 0-based, but the tap sends 86 with a 1-based index: LS 1, SF 2, LV 3.
        if (chosen == 6 && working && j.optInt("trashPhase") == 2) {
            side.addView(frame.text("Destino da coleta", 16f, bold = true), LinearLayout.LayoutParams(-1, -2).apply {
                topMargin = frame.css(14)
            })
            val destinations = LinearLayout(activity)
            side.addView(destinations, LinearLayout.LayoutParams(-1, frame.css(46)).apply {
                topMargin = frame.css(8)
            })
            listOf("LS", "SF +75%", "LV +75%").forEachIndexed { index, label ->
                val active = j.optInt("trashCity") == index
                destinations.addView(frame.button(label, primary = active) {
                    services.send(86, index + 1)
                }.apply {
                    minimumHeight = 0
                    setPadding(frame.css(8), 0, frame.css(8), 0)
                }, LinearLayout.LayoutParams(0, -1, 1f).apply {
                    if (index < 2) rightMargin = frame.css(6)
                })
            }
        }
        // A weighted spacer pushes the detail rows to the bottom of the panel.
        side.addView(View(activity), LinearLayout.LayoutParams(-1, 0, 1f))
        fun row(key: String, value: String) {
            side.addView(View(activity).apply { setBackgroundColor(0x12ffffff) },
                LinearLayout.LayoutParams(-1, frame.css(1)))
            val line = LinearLayout(activity); line.setPadding(0, frame.css(20), 0, frame.css(20))
            line.addView(frame.text(key, 15.75f, 0xffb8b4d5.toInt()), LinearLayout.LayoutParams(0, -2, 1f))
            line.addView(frame.text(value, 15.75f, bold = true).apply {
                gravity = Gravity.END; maxLines = 2
            }, LinearLayout.LayoutParams(0, -2, 1.3f))
            side.addView(line, LinearLayout.LayoutParams(-1, -2))
        }
        row("Pagamento", paymentText(job))
        row("Requisito", requirement(job))
        if (hired) row("Seu nível no emprego", "${j.optInt("jobLevel", 1)}")
        val disabled = locked(j, job)
        side.addView(frame.text(
            if (disabled) "Você ainda não atende aos requisitos desta função."
            else "Você atende aos requisitos desta função.",
            15f, if (disabled) 0xffefd09a.toInt() else 0xffcac9cd.toInt()
        ).apply {
            setPadding(frame.css(18), frame.css(18), frame.css(18), frame.css(18))
            background = frame.rounded(
                if (disabled) 0x12e2b261 else 0x05ffffff,
                8
            )
        }, LinearLayout.LayoutParams(-1, -2))
        // Another role of the same employer is currently on shift.
        val otherEnergyRole = chosen in 8..9 && j.optInt("electricianWorking") == 1 &&
            j.optInt("electricianRole", j.optInt("current", -1)) != chosen
        val otherLogisticsRole = chosen in listOf(0, 10) && j.optInt("logisticsWorking") == 1 &&
            j.optInt("logisticsRole", 0) != chosen
        val otherRoleInService = otherEnergyRole || otherLogisticsRole
        val container = parts.actions
        // The orders button appears only for an electrician role on shift with orders awaited. It
        // sends the start code with the role.
        val energyOrdersWaiting = chosen in 8..9 && working &&
            j.optInt("electricianAwaitingOrders") == 1
        // Logistics role 0 on shift with orders awaited gets a button that sends code 60 directly.
        if (chosen == 0 && working && j.optInt("logisticsAwaitingOrders") == 1) {
            container.addView(frame.button("Preparar nova rota (9 caixas)", true, true) {
                services.send(60)
            }, LinearLayout.LayoutParams(-2, -1).apply {
                rightMargin = frame.css(16)
            })
        }
        if (energyOrdersWaiting) {
            container.addView(frame.button("Retirar 2 ordens", true, true) {
                services.send(start, chosen)
            }, LinearLayout.LayoutParams(-2, -1).apply { rightMargin = frame.css(16) })
        }
        if (hired) {
            container.addView(frame.button("Pedir demissão") {
                confirmResign(job)
            }.apply {
                setTextColor(0xffe0a1a1.toInt())
                background = frame.background(0, 6, 0x20ffffff)
            }, LinearLayout.LayoutParams(-2, -1).apply { rightMargin = frame.css(16) })
        }
        // The label prefers "another role on shift", then the shift toggle when hired, then the
        // hire request. The button is disabled when another role is on shift, or when the role is
        // locked and no shift is running, so a running shift can always be ended. Example:
        // electrician role 9, hired, not working: send(30, 9).
        container.addView(frame.button(
            if (otherRoleInService) "Outra função em serviço"
            else if (hired) if (working) "Encerrar turno" else "Iniciar turno"
            else "Pedir contratação",
            !(otherRoleInService || !working && disabled), true
        ) {
            // The role id goes out only for start codes 10, 30 and 60 (burger, electrician,
            // logistics); other sites send 0.
            if (hired) services.send(if (working) stop else start,
                if (start == 10 || start == 30 || start == 60) chosen else 0)
            else services.send(2, hiring)
        }, LinearLayout.LayoutParams(-2, -1))
    }

    /**
     * Electrician roles have fixed names; every other job uses its role field.
     */
    private fun roleName(job: JSONObject): String = when (job.optInt("id")) {
        8 -> "Eletricista"
        9 -> "Eletrotécnico"
        else -> job.optString("role")
    }

    /**
     * Burger, mining and energy roles use fixed card art; every other job uses its JSON image.
     */
    private fun imageName(job: JSONObject): String = when (job.optInt("id")) {
        7 -> "bs-delivery316.webp"
        2 -> "bs-cooker316.webp"
        5 -> "mining.png"
        8, 9 -> "electrician-v142.webp"
        else -> job.optString("image")
    }

    /**
     * Fixed payment text per job id; ids not listed are shown as paid per payday.
     */
    private fun paymentText(job: JSONObject) = when (job.optInt("id")) {
        7, 2 -> "Por pedido concluído"
        5 -> "Por lote concluído"
        6 -> "Por rota descarregada - tempo em movimento"
        0 -> "Por nota concluída · +10% sobre entregador"
        8, 9 -> "Por serviço concluído"
        11 -> "Por pallet entregue · tempo em movimento"
        10 -> "R$ 6 por caixa no estoque · XP a cada 3"
        else -> "Por payday"
    }

    /**
     * Returns the marker bitmap for a job image, or null. The energy and farm icons are drawn in
     * code on a 100×100 bitmap. Other icons are read from hud/jobs/icons/<id>.png, and any
     * exception gives null. Every result, including null, is cached by icon id.
     */
    private fun marker(activity: Activity, image: String): Bitmap? {
        val id = markerNames[image] ?: return null
        if (markerCache.containsKey(id)) return markerCache[id]
        val bitmap = if (id == "hype-energy") Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).also {
            val canvas = Canvas(it)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
            paint.color = 0xff1c232a.toInt()
            canvas.drawRoundRect(0f, 0f, 100f, 100f, 16f, 16f, paint)
            paint.color = 0xffdeaf61.toInt(); paint.style = Paint.Style.STROKE; paint.strokeWidth = 3f
            canvas.drawRoundRect(3f, 3f, 97f, 97f, 14f, 14f, paint)
            // The bolt is drawn in the paint's current amber, sized to fill the whole bitmap.
            HypePhoneIcons.IconDrawable("bolt", paint.color, 0.72f).apply { setBounds(0, 0, 100, 100) }.draw(canvas)
        } else if (id == "hype-farm") Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).also {
            val canvas = Canvas(it)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
            paint.color = 0xff397c3a.toInt(); canvas.drawRoundRect(0f, 0f, 100f, 100f, 12f, 12f, paint)
            paint.color = 0xfffafffa.toInt(); canvas.drawRoundRect(3f, 3f, 97f, 97f, 10f, 10f, paint)
            paint.color = 0xff397c3a.toInt(); paint.textAlign = Paint.Align.CENTER
            paint.typeface = Typeface.DEFAULT_BOLD; paint.textSize = 24f; canvas.drawText("HYPE", 50f, 29f, paint)
            paint.textSize = 19f; canvas.drawText("FARM", 50f, 51f, paint)
            // The path icon is drawn centred under the text in the same green.
            SvgIconDrawable("M3 21h18M5 21v-8l7-6 7 6v8M9 21v-6h6v6M9 10V6h6v4", paint.color, 24f, 1.5f)
                .drawAt(canvas, 50f, 73f, 42f)
        } else try { activity.assets.open("hud/jobs/icons/$id.png").use { stream ->
            BitmapFactory.decodeStream(stream, null, BitmapFactory.Options().apply {
                // These marker images are large; decode them downsampled.
                inSampleSize = if (id in listOf("hype-limpeza", "hype-cargas", "hype-logistics")) 8 else 1
            })
        } } catch (_: Exception) { null }
        markerCache[id] = bitmap
        return bitmap
    }

    /**
     * Adds a full-width, centre-cropped photo whose height is a px fraction. It does nothing for
     * names outside images or on a failed decode. The v141 electrician name loads the v142 file.
     */
    private fun photo(parent: LinearLayout, name: String, height: Float, margin: Float = .016f) {
        val services = HypeServices
        if (name in images) {
            val drawable = try { services.activity!!.assets.open("hud/jobs/${if (name == "electrician-v141.png") "electrician-v142.webp" else name}")
                .use { BitmapFactory.decodeStream(it) } } catch (_: Exception) { null }
            if (drawable != null) parent.addView(ImageView(services.activity).apply {
                setImageBitmap(drawable); scaleType = ImageView.ScaleType.CENTER_CROP
            }, LinearLayout.LayoutParams(-1, services.px(height)).apply {
                bottomMargin = services.px(margin)
            })
        }
    }

    /**
     * Footer buttons for other screens, driven by the snapshot's hired and working flags. The
     * start and stop codes per job match those the workplace callers use, and the hire id reduces
     * roles as baseJob does. Example: job 9 hired and not working sends (30, 9); not hired sends
     * (2, 8).
     */
    internal fun footerActions(j: JSONObject, job: Int, bar: LinearLayout) {
        val services = HypeServices; val frame = HypeJobTabletFrame
        val hired = j.optInt("hired") == 1; val working = j.optInt("working") == 1
        if (hired) bar.addView(frame.button("Pedir demissão") {
            confirmResign(JSONObject().put("id", job))
        }.apply {
            setTextColor(0xffe0a1a1.toInt())
            background = frame.background(0, 6, 0x20ffffff)
        }, LinearLayout.LayoutParams(-2, -1).apply { rightMargin = frame.css(16) })
        val start = when (job) { 5 -> 40; 6 -> 82; 11 -> 80; 10 -> 60; 0 -> 60; 8, 9 -> 30; else -> 10 }
        val stop = when (job) { 5 -> 41; 6 -> 83; 11 -> 81; 10 -> 70; 0 -> 70; 8, 9 -> 31; else -> 12 }
        val hiredJob = if (job == 2) 7 else if (job == 9) 8 else if (job == 10) 0 else job
        bar.addView(frame.button(if (hired) if (working) "Encerrar turno" else "Iniciar turno" else "Pedir contratação",
            primary = true) {
            if (hired) services.send(if (working) stop else start,
                if (start == 10 || start == 30 || start == 60) job else 0)
            else services.send(2, hiredJob)
        }, LinearLayout.LayoutParams(-2, -1))
    }

    /**
     * One label holding the key in grey and the value in bold white spans. An empty value shows
     * only the key.
     */
    private fun pair(key: String, value: String, size: Float) =
        HypeServices.label("", size, 0xffadb3b8.toInt()).apply {
            val builder = SpannableStringBuilder(key)
            if (value.isNotEmpty()) {
                val start = builder.length
                builder.append(value)
                builder.setSpan(ForegroundColorSpan(0xfff2f3f4.toInt()), start, builder.length, 0)
                builder.setSpan(StyleSpan(Typeface.BOLD), start, builder.length, 0)
            }
            setText(builder)
        }

    private class PaperDrawable(private val line: Float, private val margin: Float) : Drawable() {
        private val p = Paint(Paint.ANTI_ALIAS_FLAG)
        override fun draw(c: Canvas) { val r = bounds
            p.style = Paint.Style.FILL; p.color = 0xfffbf8ef.toInt(); c.drawRect(r, p)
            p.color = 0x14000000; c.drawRect(r.left.toFloat(), r.top.toFloat(), r.right.toFloat(), r.top + line * .35f, p)
            p.style = Paint.Style.STROKE; p.strokeWidth = 1.5f; p.color = 0x2a6b8bdf
            var y = r.top + line * 2.2f
            while (y < r.bottom - line * .5f) { c.drawLine(r.left.toFloat(), y, r.right.toFloat(), y, p); y += line }
            p.color = 0x55d24a0a; p.strokeWidth = 2f
            c.drawLine(r.left + margin, r.top.toFloat(), r.left + margin, r.bottom.toFloat(), p)
            p.style = Paint.Style.FILL; p.color = 0x22000000
            repeat(3) { c.drawCircle(r.left + margin * .42f, r.top + r.height() * (.18f + it * .32f), line * .22f, p) }
        }
        override fun setAlpha(a: Int) { p.alpha = a }; override fun setColorFilter(f: ColorFilter?) { p.colorFilter = f }
        /**
         * Reports the drawable as opaque, since the fill covers the whole bounds.
         */
        @Deprecated("Deprecated in Java") override fun getOpacity() = PixelFormat.OPAQUE
    }
}
