/*
 * Builds the mission tablet inside the shared overlay from the JSON held by HypeServices, and
 * discards and rebuilds every view on each render call. render reads the completed step count and
 * the optional city array. It then lays out a bezel, top bar, header, category sidebar and a
 * content pane whose contents depend on the selected category. Category clicks, the home indicator
 * and the city callback all change the shared category field and call render again, so every
 * interaction is a full redraw. Scroll positions per category survive redraws of the same overlay
 * and are reset when a different overlay appears.
 */
package com.zalvator.game.ui

import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import java.lang.ref.WeakReference

object HypeMissionTablet {
    /**
     * Index of "Cidade" in the categories list built inside render; it must stay in step with that
     * list's order.
     */
    private const val CITY = 3

    /**
     * Selected sidebar tab, 0 to 4. It outlives overlays, because the overlay-change reset below
     * clears scroll state but never this field.
     */
    private var category = 0
    /**
     * Held weakly so this object does not keep a dismissed overlay alive; render compares it by
     * identity to detect a new overlay.
     */
    private var scrollRoot: WeakReference<FrameLayout> = WeakReference(null)
    private var activeList: WeakReference<ScrollView> = WeakReference(null)
    /**
     * -1 means no list has been recorded yet, which fails the indices check in render, so nothing
     * is saved on the first redraw.
     */
    private var activeCategory = -1
    /**
     * One saved scrollY per category, indexed by category, so it must have as many slots as there
     * are sidebar tabs.
     */
    private val scrollOffsets = IntArray(5)

    /**
     * Five steps, matching the cap of 5 on done; done == 5 means every step is complete and no row
     * is current.
     */
    private val steps = listOf(
        "Alugue um patinete",
        "Faça seus documentos",
        "Abra uma conta no banco",
        "Compre um celular",
        "Entre em um emprego"
    )

    private fun missionSurface(color: Int, radius: Float) = HypeOrgStyle.surface(color)

    fun render() {
        // If any of the three services is missing, render returns before touching the overlay,
        // leaving whatever was drawn before.
        val a = HypeServices.activity ?: return
        val j = HypeServices.data ?: return
        val overlay = HypeServices.root ?: return
        // optInt yields 0 for a missing key, and the clamp maps, for example, 7 to 5 and -1 to 0,
        // so done always indexes steps or equals 5.
        val done = j.optInt("step").coerceIn(0, 5)
        // Identity check: a different overlay instance means the saved scroll state belongs to
        // views that no longer exist.
        if (scrollRoot.get() !== overlay) {
            scrollRoot = WeakReference(overlay)
            activeList.clear()
            activeCategory = -1
            scrollOffsets.fill(0)
        } else {
            // Same overlay re-rendered: remember where the previous list was scrolled to.
            if (activeCategory in scrollOffsets.indices) {
                activeList.get()?.let {
                    scrollOffsets[activeCategory] = it.scrollY
                }
            }
        }
        // The old list is about to be discarded; the reference is set again near the end only if
        // the new content holds a ScrollView.
        activeList.clear()
        // An empty array is treated like an absent one, so city is either null or has at least one
        // entry.
        val city = j.optJSONArray("city")?.takeIf { it.length() > 0 }
        // Falls back to "Em andamento" when the city tab is selected but there is no city data, so
        // later branches never see category 3 with a null city.
        if (city == null && category == CITY) category = 0
        HypeRadialBackdrop.keepBehind(a, overlay, 0x33000000)
        HypeRadialBackdrop.clearContent(overlay)
        val tabletHeight = HypeServices.px(.82f)
        // Example: a 1080 px wide display gives 1080 * .92 = 993.6, truncated to 993 px.
        val tabletWidth = (a.resources.displayMetrics.widthPixels * .92f).toInt()
        val bezel = FrameLayout(a).apply {
            background = GradientDrawable().apply {
                setColor(0xFF0E0F12.toInt())
                cornerRadius = 0f
                setStroke(HypeServices.px(.0015f), 0xFF43464E.toInt())
            }
            setPadding(
                HypeServices.px(.008f),
                HypeServices.px(.008f),
                HypeServices.px(.008f),
                HypeServices.px(.008f)
            )
            elevation = HypeServices.px(.015f).toFloat()
        }
        overlay.addView(bezel, FrameLayout.LayoutParams(tabletWidth, tabletHeight, Gravity.CENTER))
        val screen = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            background = missionSurface(0xFF17191D.toInt(), .018f)
            // Clips children to the outline of the screen background.
            clipToOutline = true
        }
        bezel.addView(screen, FrameLayout.LayoutParams(-1, -1))

        val topBar = LinearLayout(a).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(HypeServices.px(.03f), 0, HypeServices.px(.018f), 0)
            setBackgroundColor(0xFF111216.toInt())
            addView(
                HypeServices.label("HYPE  /  ATIVIDADES", .012f, 0xFFC93D3D.toInt(), true),
                LinearLayout.LayoutParams(0, -1, 1f)
            )
            val closeTablet = HypeServices.label("FECHAR  ×", .013f, 0xFFADB3B8.toInt(), true).apply {
                gravity = Gravity.CENTER
                isFocusable = true
                contentDescription = "Fechar tablet"
                setOnClickListener { HypeServices.dismiss() }
            }
            addView(closeTablet, LinearLayout.LayoutParams(HypeServices.px(.13f), -1))
        }
        screen.addView(topBar, LinearLayout.LayoutParams(-1, HypeServices.px(.045f)))

        val header = LinearLayout(a).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(HypeServices.px(.024f), HypeServices.px(.012f), HypeServices.px(.024f), HypeServices.px(.012f))
            val titles = LinearLayout(a).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(HypeServices.px(.012f), 0, 0, 0)
                addView(HypeServices.label("MISSÕES", .03f, 0xFFF2F3F4.toInt(), true))
                addView(HypeServices.label("CATÁLOGO DE ATIVIDADES", .01f, 0xFFADB3B8.toInt()).apply {
                    setPadding(0, HypeServices.px(.006f), 0, 0)
                })
            }
            addView(titles, LinearLayout.LayoutParams(0, -2, 1f))
            addView(HypeServices.label("$done/5 objetivos", .015f, 0xFFF2F3F4.toInt(), true))
        }
        screen.addView(header, LinearLayout.LayoutParams(-1, HypeServices.px(.09f)))
        screen.addView(View(a).apply { setBackgroundColor(0xFF2B2E35.toInt()) }, LinearLayout.LayoutParams(-1, 1))

        val work = LinearLayout(a)
        // Zero height with weight 1 lets the work area take all height left between the header and
        // the home indicator.
        screen.addView(work, LinearLayout.LayoutParams(-1, 0, 1f))

        val sidebar = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(HypeServices.px(.016f), HypeServices.px(.024f), HypeServices.px(.016f), HypeServices.px(.022f))
            setBackgroundColor(0xFF121417.toInt())
        }
        work.addView(sidebar, LinearLayout.LayoutParams(HypeServices.px(.25f), -1))
        val categories = listOf("Em andamento", "Completadas", "Iniciante", "Cidade", "Ilegais")
        // The selected tab gets a highlight color, bold text and a background. A click stores the
        // index and redraws; because the overlay is unchanged, the current list's scrollY is saved
        // first.
        categories.forEachIndexed { index, title ->
            sidebar.addView(
                HypeServices.label(title, .014f, if (index == category) 0xFFFFA5A5.toInt() else 0xFFADB3B8.toInt(), index == category).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(HypeServices.px(.012f), 0, 0, 0)
                    background = if (index == category) missionSurface(0xFF382124.toInt(), .005f) else null
                    setOnClickListener {
                        category = index
                        render()
                    }
                },
                LinearLayout.LayoutParams(-1, HypeServices.px(.049f)).apply { bottomMargin = HypeServices.px(.007f) }
            )
        }

        work.addView(View(a).apply { setBackgroundColor(0xFF2B2E35.toInt()) }, LinearLayout.LayoutParams(1, -1))
        val content = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(HypeServices.px(.020f), HypeServices.px(.020f), HypeServices.px(.020f), HypeServices.px(.012f))
        }
        work.addView(content, LinearLayout.LayoutParams(0, -1, 1f))

        // The beginner page shows for Iniciante always, for Em andamento while done < 5, and for
        // Completadas once done == 5. Example: done = 5 with category 0 gives false, so only city
        // rows are listed.
        val showBeginner = category == 2 || (category == 0 && done < 5) || (category == 1 && done == 5)
        if (showBeginner) {
            content.addView(HypeServices.label("INICIANTE  /  01", .01f, 0xFFC93D3D.toInt(), true))
            content.addView(HypeServices.label("Primeiros passos", .027f, 0xFFF2F3F4.toInt(), true).apply {
                setPadding(0, HypeServices.px(.009f), 0, HypeServices.px(.009f))
            })
            content.addView(HypeServices.label("Documentos, equipamentos e seu primeiro emprego.", .013f, 0xFFADB3B8.toInt()))
            // A weight-1 spacer pushes the progress block to the bottom of the sidebar.
            sidebar.addView(View(a), LinearLayout.LayoutParams(1, 0, 1f))
            sidebar.addView(HypeServices.label("PROGRESSO", .01f, 0xFFADB3B8.toInt(), true))
            sidebar.addView(HypeServices.label("$done de 5 objetivos", .016f, 0xFFF2F3F4.toInt(), true).apply {
                setPadding(0, HypeServices.px(.008f), 0, HypeServices.px(.010f))
            })
            sidebar.addView(ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal).apply {
                max = 5
                progress = done
                progressTintList = ColorStateList.valueOf(0xFFC93D3D.toInt())
                progressBackgroundTintList = ColorStateList.valueOf(0xFF32353C.toInt())
            }, LinearLayout.LayoutParams(-1, HypeServices.px(.006f)))
        } else {
            val title = if (category == CITY && city != null) {
                HypeCityMissions.title(a)
            } else categories[category]
            content.addView(HypeServices.label(title, .024f, 0xFFF2F3F4.toInt(), true))
        }

        // Maps the tab to the flag passed to addRows: 0 lists incomplete city missions, 1 lists
        // completed ones, and every other tab adds no city rows.
        val cityComplete: Boolean? = when (category) {
            0 -> false
            1 -> true
            else -> null
        }
        // The city tab hands the whole content pane to HypeCityMissions; its callback returns to
        // category 0 and redraws.
        if (category == CITY && city != null) {
            HypeCityMissions.render(content, city) {
                category = 0
                render()
            }
        } else if (!showBeginner) {
            // Reached for Em andamento with done == 5, Completadas with done < 5, and Ilegais.
            // Ilegais has a null cityComplete, so it always ends on the empty message.
            val missionRows = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
            if (city != null && cityComplete != null) HypeCityMissions.addRows(missionRows, city, cityComplete)
            // An empty row container shows the centered "no missions" label instead of a scroll
            // list.
            if (missionRows.childCount > 0) {
                val missionRowsPage = ScrollView(a).apply { addView(missionRows) }
                content.addView(missionRowsPage, LinearLayout.LayoutParams(-1, 0, 1f).apply {
                    topMargin = HypeServices.px(.012f)
                })
            } else {
                content.addView(HypeServices.label("Nenhuma missão nesta categoria.", .015f, 0xFFADB3B8.toInt()).apply {
                    gravity = Gravity.CENTER
                }, LinearLayout.LayoutParams(-1, 0, 1f))
            }
        } else {
            val rows = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
            val rowsPage = ScrollView(a).apply { addView(rows) }
            content.addView(rowsPage, LinearLayout.LayoutParams(-1, 0, 1f).apply { topMargin = HypeServices.px(.012f) })
            steps.forEachIndexed { index, title ->
                val row = LinearLayout(a).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(HypeServices.px(.012f), HypeServices.px(.009f), HypeServices.px(.012f), HypeServices.px(.009f))
                    // The current step (index == done) gets a red tint. Example: done = 2 gives
                    // check marks on rows 0 and 1, highlights row 2, and numbers rows 3 and 4 as
                    // "04" and "05".
                    background = missionSurface(if (index == done) 0xFF302024.toInt() else 0xFF202329.toInt(), .009f).apply {
                        setStroke(1, if (index == done) 0xFF6B353B.toInt() else 0xFF30343C.toInt())
                    }
                }
                row.addView(HypeServices.label(if (index < done) "✓" else "%02d".format(index + 1), .014f, if (index < done) 0xFF82B598.toInt() else if (index == done) 0xFFC93D3D.toInt() else 0xFFADB3B8.toInt(), true).apply {
                    gravity = Gravity.CENTER
                    background = missionSurface(0xFF17191D.toInt(), .007f)
                }, LinearLayout.LayoutParams(HypeServices.px(.035f), HypeServices.px(.035f)))
                row.addView(LinearLayout(a).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(HypeServices.px(.012f), 0, HypeServices.px(.009f), 0)
                    addView(HypeServices.label(title, .016f, if (index < done) 0xFFADB3B8.toInt() else 0xFFF2F3F4.toInt(), true))
                    // Subtitles are matched to steps by index, so both lists need the same length
                    // and order.
                    addView(HypeServices.label(
                        if (index < done) "Concluído" else listOf("Circule pela cidade.", "Emita sua identificação.", "Ative sua conta bancária.", "Acesse aplicativos e contatos.", "Escolha uma profissão.")[index],
                        .0115f, 0xFFADB3B8.toInt()
                    ).apply { setPadding(0, HypeServices.px(.005f), 0, 0) })
                }, LinearLayout.LayoutParams(0, -2, 1f))
                // The GPS button is enabled and visible only on the current row; when done == 5 no
                // row shows it.
                row.addView(HypeServices.button(if (index < done) "Concluída" else "GPS") {
                    HypeServices.send(4)
                }.apply {
                    isEnabled = index == done
                    visibility = if (isEnabled) View.VISIBLE else View.GONE
                    setTextSize(TypedValue.COMPLEX_UNIT_PX, HypeServices.px(.013f).toFloat())
                    setPadding(0, 0, 0, 0)
                }, LinearLayout.LayoutParams(HypeServices.px(.084f), HypeServices.px(.039f)))
                rows.addView(row, LinearLayout.LayoutParams(-1, HypeServices.px(.073f)).apply { bottomMargin = HypeServices.px(.006f) })
            }

            // City rows are appended under the steps in the same scroll list, but only for tabs 0
            // and 1; Iniciante adds none.
            if (city != null && cityComplete != null) HypeCityMissions.addRows(rows, city, cityComplete)

            val reward = LinearLayout(a).apply {
                gravity = Gravity.CENTER_VERTICAL
                background = missionSurface(0xFF121418.toInt(), .01f)
                setPadding(HypeServices.px(.014f), HypeServices.px(.012f), HypeServices.px(.014f), HypeServices.px(.012f))
            }
            reward.addView(LinearLayout(a).apply {
                orientation = LinearLayout.VERTICAL
                addView(HypeServices.label("RECOMPENSA", .01f, 0xFFADB3B8.toInt(), true))
                // optLong gives 0 when the reward key is missing.
                addView(HypeServices.label(HypeServices.money(j.optLong("reward")), .022f, 0xFFF2F3F4.toInt(), true).apply {
                    setPadding(0, HypeServices.px(.004f), 0, 0)
                })
            }, LinearLayout.LayoutParams(0, -2, 1f))
            // The click handler repeats the enabled condition, so a claim is sent only when all
            // five steps are done and the reward is unclaimed.
            reward.addView(HypeServices.buttonPrimary(if (j.optBoolean("claimed")) "Resgatada" else "Resgatar") {
                if (done == 5 && !j.optBoolean("claimed")) HypeServices.send(2)
            }.apply {
                isEnabled = done == 5 && !j.optBoolean("claimed")
                // A disabled claim button is dimmed to 45% opacity.
                alpha = if (isEnabled) 1f else .45f
            }, LinearLayout.LayoutParams(HypeServices.px(.15f), HypeServices.px(.049f)).apply { leftMargin = HypeServices.px(.012f) })
            content.addView(reward, LinearLayout.LayoutParams(-1, -2).apply { topMargin = HypeServices.px(.009f) })
        }

        // Tapping the home bar always returns to the first tab and redraws.
        val homeIndicator = FrameLayout(a).apply {
            addView(View(a).apply { background = missionSurface(0xFF555A64.toInt(), .004f) }, FrameLayout.LayoutParams(HypeServices.px(.18f), HypeServices.px(.005f), Gravity.CENTER))
            setOnClickListener {
                category = 0
                render()
            }
            contentDescription = "Início do tablet de missões"
        }
        screen.addView(homeIndicator, LinearLayout.LayoutParams(-1, HypeServices.px(.03f)))
        // Each render registers this new label as HypeServices.status, replacing the reference to
        // the previous render's label.
        overlay.addView(HypeServices.label("", .013f, 0xFFF2F3F4.toInt()).apply {
            gravity = Gravity.CENTER
            HypeServices.status = this
        }, FrameLayout.LayoutParams(HypeServices.px(.9f), HypeServices.px(.035f), Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply {
            bottomMargin = HypeServices.px(.055f)
        })
        overlay.addView(HypeServices.label("Fechar tablet", .016f, 0xFFF2F3F4.toInt()).apply {
            gravity = Gravity.CENTER
            background = missionSurface(0x99202020.toInt(), .015f)
            setOnClickListener { HypeServices.dismiss() }
        }, FrameLayout.LayoutParams(HypeServices.px(.20f), HypeServices.px(.04f), Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply {
            bottomMargin = HypeServices.px(.012f)
        })

        // Only direct children of content are searched, and the first ScrollView found is the one
        // whose scroll is tracked.
        val currentList = (0 until content.childCount)
            .map { content.getChildAt(it) }
            .filterIsInstance<ScrollView>()
            .firstOrNull()
        // Recorded even when there is no list. The next render then finds activeList empty and
        // saves nothing for this category.
        activeCategory = category
        if (currentList != null) {
            activeList = WeakReference(currentList)
            // Only positive offsets are restored. The post defers scrollTo until after layout,
            // when the list has height to scroll into. The check skips the restore if a later
            // render replaced the list or the view was detached.
            scrollOffsets[category].takeIf { it > 0 }?.let { offset ->
                currentList.post {
                    if (activeList.get() === currentList && currentList.isAttachedToWindow) {
                        currentList.scrollTo(0, offset)
                    }
                }
            }
        }
        // Runs last so the styling reaches every view added in this pass.
        HypeOrgStyle.styleTree(overlay)
    }
}
