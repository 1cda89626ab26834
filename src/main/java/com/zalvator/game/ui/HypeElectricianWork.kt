/*
 * Builds the electrician job screen inside the shared root from the JSON state held by
 * HypeServices. When the stage is 7 or 8 and an "nui" object exists, render clears the root, shows
 * a full-screen interactive view with a status line pinned beneath it, and returns. Otherwise it
 * releases electrician audio and fills a tablet frame's workspace with an optional service-order
 * card, a hint card with an optional reward line, and a grid of action buttons. Both paths report
 * user actions through HypeServices.send, and the root is styled on every exit.
 */
package com.zalvator.game.ui

import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Holds no state of its own; everything is read from or written to HypeServices.
 */
object HypeElectricianWork {
    // The radius argument is accepted but not applied.
    private fun jobSurface(color: Int = 0xF2111412.toInt(), radius: Float = 0f): GradientDrawable =
        HypeOrgStyle.surface(color)

    fun render() {
        val s = HypeServices
        try {
            // If the activity, root or data is missing, the call builds nothing, though the
            // finally block still styles any existing root.
            val activity = s.activity ?: return
            val root = s.root ?: return
            val data = s.data ?: return
            val electricianStage = data.optInt("stage")
            // Both conditions are required: stage 7 without an nui object falls through to the
            // tablet layout below.
            if ((electricianStage == 7 || electricianStage == 8) && data.optJSONObject("nui") != null) {
                (root.getChildAt(0) as? HypeRadialBackdrop)?.close()
                root.removeAllViews()
                root.setBackgroundColor(android.graphics.Color.TRANSPARENT)
                val electricianNui = data.optJSONObject("nui")
                // The panel needs ui309 equal to 1 and an nui type of 0, 4 or 5. A missing type
                // reads as 0, so ui309 = 1 with an empty nui picks the panel, while type 3 falls
                // back to HypeElectricianView.
                val electricianView = if (data.optInt("ui309") == 1 && electricianNui?.optInt("type") in listOf(0, 4, 5)) {
                    // Both views get the same four callbacks, and the last one reads s.waiting
                    // each time it is called rather than capturing a snapshot.
                    HypeElectricianPanel309(
                        activity,
                        data,
                        { action, payload -> s.send(33, action, payload) },
                        { s.send(32, 6) },
                        { s.dismiss() },
                        { s.waiting },
                    )
                } else {
                    HypeElectricianView(
                        activity,
                        data,
                        { action, payload -> s.send(33, action, payload) },
                        { s.send(32, 6) },
                        { s.dismiss() },
                        { s.waiting },
                    )
                }
                root.addView(electricianView, FrameLayout.LayoutParams(-1, -1))
                // Kept in s.status so other code can update it; it is added after the job view so
                // it draws on top of it.
                s.status = TextView(activity).apply {
                    textSize = 12f
                    setTextColor(0xFFB9C4CC.toInt())
                    gravity = Gravity.CENTER
                }
                root.addView(
                    s.status,
                    FrameLayout.LayoutParams(
                        -1,
                        s.px(.03f),
                        Gravity.BOTTOM,
                    ).apply {
                        bottomMargin = s.px(.008f)
                    },
                )
                return
            }
            // Reached only outside the interactive stages, so audio is released whenever the
            // tablet layout is shown.
            HypeElectricianAudio.release()

            val jobId = data.optInt("jobId", 8)
            // The "working" key wins when present; without it, stage 3 counts as working and stage
            // 0 does not. A jobId of 9 switches the profession caption, and the default is 8.
            val frame = HypeJobWorkTabletFrame256.create(
                data = data,
                title = "HYPE ENERGIA",
                subtitle = if (jobId == 9) "Eletrotécnico • Ordem de serviço" else "Eletricista • Ordem de serviço",
                image = "electrician-v142.webp",
                tab = "Trabalho",
                job = jobId,
                working = data.optInt("working", if (electricianStage > 0) 1 else 0) == 1,
            )
            val root2 = frame.workspace
            val content = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
            root2.addView(content, FrameLayout.LayoutParams(-1, -1))

            // When "os" is absent the card is skipped; missing fields inside it show as empty text
            // or 0.
            val order = data.optJSONObject("os")
            if (order != null) {
                val orderCard = LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    background = HypeJobTheme.cardBackground(s.px(1f), 0xFF1C1E23.toInt())
                    setPadding(s.px(.02f), s.px(.016f), s.px(.02f), s.px(.016f))
                }
                content.addView(orderCard, LinearLayout.LayoutParams(-1, -2))
                orderCard.addView(s.label("ORDEM DE SERVIÇO  #${order.optString("id").uppercase()}", .015f, 0xFFADB3B8.toInt(), true))
                orderCard.addView(s.label(order.optString("name"), .024f, 0xFFF2F3F4.toInt(), true).apply { setPadding(0, s.px(.006f), 0, s.px(.004f)) })
                orderCard.addView(s.label("Local: ${order.optString("place")}  •  ${order.optInt("dist")} m da base", .017f, 0xFFADB3B8.toInt()))
                orderCard.addView(s.label("Material: ${order.optString("material")}", .017f, 0xFFADB3B8.toInt()))
            }

            val hint = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                background = HypeJobTheme.cardBackground(s.px(1f), 0xFF303238.toInt())
                setPadding(s.px(.02f), s.px(.018f), s.px(.02f), s.px(.018f))
            }
            content.addView(hint, LinearLayout.LayoutParams(-1, -2).apply { topMargin = s.px(.014f) })
            hint.addView(s.label(data.optString("hint"), .021f, 0xFFF2F3F4.toInt()))
            // A reward of zero or less, or no reward at all, omits the closing line.
            if (data.optInt("reward") > 0) {
                hint.addView(
                    s.label("Ao fechar a OS  ${s.money(data.optLong("reward"))}", .019f, 0xFFC93D3D.toInt(), true)
                        .apply { setPadding(0, s.px(.014f), 0, 0) },
                )
            }

            val actions = data.optJSONArray("actions")
            val actionArea = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
            // Zero height with weight 1 makes the action area take the space left below the cards,
            // split evenly among its rows.
            content.addView(actionArea, LinearLayout.LayoutParams(-1, 0, 1f))
            if (actions != null) {
                // Up to six actions, laid out in rows of three.
                val count = minOf(actions.length(), 6)
                for (offset in 0 until count step 3) {
                    val row = LinearLayout(activity)
                    actionArea.addView(row, LinearLayout.LayoutParams(-1, 0, 1f).apply { topMargin = s.px(.01f) })
                    for (index in offset until minOf(offset + 3, count)) {
                        val action = actions.getJSONObject(index)
                        val actionId = action.optInt("id")
                        row.addView(
                            HypeJobWorkTabletFrame256.button(action.optString("label"), primary = true) {
                                // Ids 30, 31 and 34 are sent alone; any other id follows 32. Each
                                // button captures its own actionId.
                                if (actionId == 30 || actionId == 31 || actionId == 34) s.send(actionId) else s.send(32, actionId)
                            },
                            LinearLayout.LayoutParams(0, -1, 1f).apply { rightMargin = s.px(.008f) },
                        )
                    }
                }
            }
        } finally {
            // The tree is styled on every exit path, including early returns and errors.
            s.root?.let(HypeOrgStyle::styleTree)
        }
    }
}
