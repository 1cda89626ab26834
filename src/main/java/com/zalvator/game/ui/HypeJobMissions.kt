/*
 * Builds the job tablet's missions screen. It picks a title and icon from the numeric job code,
 * takes the workspace and action bar from HypeJobTabletFrame, and lays out up to three mission
 * cards per page. The current page is kept in pageIndex and reset to the first page whenever
 * HypeServices.token changes, so a new session starts at page one while later re-renders keep the
 * page. The paging buttons change pageIndex and call services.render(), which rebuilds the whole
 * screen. The finally block restyles the root view tree even when rendering returns early or
 * throws.
 */
package com.zalvator.game.ui

import android.view.Gravity
import android.widget.LinearLayout

object HypeJobMissions {
    /**
     * Zero-based page shown last; it survives between renders and is clamped to the valid range on
     * each render.
     */
    private var pageIndex = 0
    /**
     * Token seen at the last render; a different token means a new session, so the page goes back
     * to 0.
     */
    private var session = 0

    /**
     * Rebuilds everything from services.data on every call. It returns without drawing when
     * activity or data is missing, but the finally block still runs.
     */
    fun render() {
        val services = HypeServices
        try {
            val activity = services.activity ?: return
            val data = services.data ?: return
            val job = data.optInt("job")
            // Codes with no case, including 2, fall to "BURGER SHOT". Codes 8 and 9 share the same
            // title.
            val title = when (job) {
                0 -> "HYPE EXPRESS"
                5 -> "MINERADORA HYPE"
                6 -> "HYPE LIMPEZA"
                8, 9 -> "HYPE ENERGIA"
                10 -> "HYPE EXPRESS"
                11 -> "HYPE CARGAS"
                else -> "BURGER SHOT"
            }
            // This table differs from the title table: code 2 gets its own icon, while other
            // unlisted codes get the delivery icon.
            val icon = when (job) {
                0 -> "express-driver316.webp"
                2 -> "bs-cooker-v136.webp"
                5 -> "mining.png"
                6 -> "trash356.png"
                8, 9 -> "electrician-v142.webp"
                10 -> "express-packer316.webp"
                11 -> "forklift354.png"
                else -> "bs-delivery-v136.webp"
            }
            val parts = HypeJobTabletFrame.create(
                data,
                title,
                HypeJobTabletFrame.location(job),
                icon,
                "Missões",
                job
            )
            // Footer actions go into parts.actions before the paging controls, so the pager always
            // sits after them.
            HypeJobs.footerActions(data, job, parts.actions)
            // The session check must come before the clamp below, so a reset page is still bounded
            // by the new mission count.
            if (session != services.token) {
                session = services.token
                pageIndex = 0
            }
            val all = data.optJSONArray("missions")
            // A missing array gives an empty list. Entries that are not objects are dropped by
            // mapNotNull, so the missions after them move up a slot.
            val missions = (0 until (all?.length() ?: 0)).mapNotNull { all?.optJSONObject(it) }
            val perPage = 3
            // Ceiling division: 7 missions give (7 + 2) / 3 = 3 pages. Zero missions still give 1
            // page, so coerceIn has a valid upper bound of 0.
            val pageCount = ((missions.size + perPage - 1) / perPage).coerceAtLeast(1)
            // Pulls back a stale index when the list has shrunk; for example, index 4 with 2 pages
            // becomes 1.
            pageIndex = pageIndex.coerceIn(0, pageCount - 1)
            val page = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
            }
            parts.workspace.addView(
                page,
                android.widget.FrameLayout.LayoutParams(-1, -1)
            )
            val intro = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL }
            intro.addView(
                LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(
                        HypeJobTabletFrame.text("Missões do emprego", 22.5f, bold = true),
                        LinearLayout.LayoutParams(-1, HypeJobTabletFrame.css(34))
                    )
                    addView(
                        HypeJobTabletFrame.text("Objetivos do emprego", 15.75f, 0xFFB8B8BD.toInt()),
                        LinearLayout.LayoutParams(-1, HypeJobTabletFrame.css(24)).apply {
                            topMargin = HypeJobTabletFrame.css(9)
                        }
                    )
                },
                LinearLayout.LayoutParams(0, -2, 1f)
            )
            page.addView(
                intro,
                LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = HypeJobTabletFrame.css(23) }
            )
            val cards = LinearLayout(activity)
            page.addView(cards, LinearLayout.LayoutParams(-1, -2))
            // Page 1 of 7 missions drops 3 and takes 3, giving the fourth to sixth missions; the
            // last page may hold fewer.
            val pageMissions = missions.drop(pageIndex * perPage).take(perPage)
            pageMissions.forEach { mission ->
                val target = mission.optInt("target", 1).coerceAtLeast(1)
                val progress = mission.optInt("progress").coerceIn(0, target)
                val claimed = mission.optInt("claimed") == 1
                // Missing keys read as 0, so a mission without minLevel is never locked.
                val locked = data.optInt("accountLevel") < mission.optInt("minLevel")
                // Ready needs full progress and an unlocked mission. It ignores claimed, which is
                // handled by the status order and the button condition.
                val ready = progress >= target && !locked
                cards.addView(
                    LinearLayout(activity).apply {
                        orientation = LinearLayout.VERTICAL
                        background = HypeJobTabletFrame.background()
                        setPadding(
                            HypeJobTabletFrame.css(36),
                            HypeJobTabletFrame.css(36),
                            HypeJobTabletFrame.css(36),
                            HypeJobTabletFrame.css(36)
                        )
                        // Order matters: claimed outranks locked, and locked outranks ready. A
                        // claimed mission under the level requirement still shows as received.
                        val status = when {
                            claimed -> "RECOMPENSA RECEBIDA"
                            locked -> "LIBERA NO NÍVEL ${mission.optInt("minLevel")}"
                            ready -> "PRONTA PARA RESGATAR"
                            else -> "EM ANDAMENTO"
                        }
                        addView(
                            HypeJobTabletFrame.text(status, 15f, 0xFFB8B8BD.toInt()).apply {
                                setPadding(0, HypeJobTabletFrame.css(4), 0, 0)
                            },
                            LinearLayout.LayoutParams(-1, HypeJobTabletFrame.css(28))
                        )
                        addView(
                            HypeJobTabletFrame.text(
                                mission.optString("title"),
                                19.5f,
                                bold = true
                            ).apply {
                                maxLines = 2
                                ellipsize = android.text.TextUtils.TruncateAt.END
                            },
                            LinearLayout.LayoutParams(-1, HypeJobTabletFrame.css(31)).apply {
                                bottomMargin = HypeJobTabletFrame.css(17)
                            }
                        )
                        addView(
                            HypeJobTabletFrame.text(
                                mission.optString("objective"),
                                16.5f,
                                0xFFB8B8BD.toInt()
                            ).apply {
                                maxLines = 2
                                ellipsize = android.text.TextUtils.TruncateAt.END
                                HypeJobTabletFrame.lineHeight(this, 33f)
                            },
                            LinearLayout.LayoutParams(-1, -2).apply {
                                topMargin = 0
                            }
                        )
                        // Only the unit "xp" adds a suffix; any other unit shows bare numbers.
                        val unit = if (mission.optString("progressUnit") == "xp") " XP" else ""
                        addView(
                            HypeJobTabletFrame.text("$progress / $target$unit", 25.5f, bold = true),
                            LinearLayout.LayoutParams(-1, HypeJobTabletFrame.css(39)).apply {
                                topMargin = HypeJobTabletFrame.css(24)
                                bottomMargin = HypeJobTabletFrame.css(24)
                            }
                        )
                        addView(
                            HypeJobTabletFrame.progress(progress, target),
                            LinearLayout.LayoutParams(-1, HypeJobTabletFrame.css(7)).apply {
                                topMargin = 0
                            }
                        )
                        addView(
                            HypeJobTabletFrame.text(
                                "${services.money(mission.optLong("cash"))} · ${mission.optInt("xp")} XP",
                                13f,
                                0xFFB8B8BD.toInt()
                            ),
                            LinearLayout.LayoutParams(-1, -2).apply {
                                topMargin = HypeJobTabletFrame.css(16)
                            }
                        )
                        // The button appears only for ready, unclaimed missions. A click sends
                        // code 8 with the mission id, and the card only changes when new data
                        // triggers another render.
                        if (ready && !claimed) {
                            addView(
                                HypeJobTabletFrame.button("Resgatar", primary = true) {
                                    services.send(8, mission.optInt("id"))
                                },
                                LinearLayout.LayoutParams(-1, -2).apply {
                                    topMargin = HypeJobTabletFrame.css(8)
                                }
                            )
                        }
                    },
                    LinearLayout.LayoutParams(0, -1, 1f).apply {
                        // Weight 1 on every card splits the row evenly. The last card, matched by
                        // identity, gets no right margin, so there is no gap at the edge.
                        rightMargin = if (mission === pageMissions.last()) 0 else HypeJobTabletFrame.css(22)
                    }
                )
            }
            // With no missions, the notice sits in the empty cards row instead.
            if (missions.isEmpty()) cards.addView(
                HypeJobTabletFrame.text("Ainda não há missões cadastradas para esta função.", 14f, 0xFFB8B8BD.toInt())
            )
            // The pager appears only with more than one page. Each arrow is given whether a
            // previous or next page exists.
            if (pageCount > 1) {
                parts.actions.addView(
                    HypeJobTabletFrame.button("‹", pageIndex > 0) {
                        // The index changes first and the screen is then fully rebuilt; the clamp
                        // above guards any out-of-range value.
                        pageIndex--
                        services.render()
                    },
                    LinearLayout.LayoutParams(-2, -1)
                )
                parts.actions.addView(
                    HypeJobTabletFrame.text("${pageIndex + 1} / $pageCount", 13f).apply {
                        setPadding(HypeJobTabletFrame.px(10), 0, HypeJobTabletFrame.px(10), 0)
                    }
                )
                parts.actions.addView(
                    HypeJobTabletFrame.button("›", pageIndex < pageCount - 1) {
                        pageIndex++
                        services.render()
                    },
                    LinearLayout.LayoutParams(-2, -1)
                )
            }
        } finally {
            // Runs on early returns and exceptions as well, so whatever was added is always
            // styled.
            services.root?.let { HypeOrgStyle.styleTree(it) }
        }
    }
}
