/*
 * Fills the host with a vertical scroll of place cards from the "rows" array, three per row. Each
 * card shows an optional picture found by place id in two asset folders, the title and detail, and
 * a button that marks a waypoint and opens the big map.
 */
package com.zalvator.game.ui

import android.graphics.Color
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Space
import org.json.JSONObject

internal object HypeF1Places {
    fun render(host: FrameLayout, data: JSONObject) {
        // Fails with a NullPointerException when HypeServices.activity is null.
        val activity = HypeServices.activity!!
        val ui = HypeF1Frame
        val scroll = ScrollView(activity).apply { isVerticalScrollBarEnabled = false }
        val column = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        scroll.addView(column)
        host.addView(scroll, FrameLayout.LayoutParams(-1, -1))
        // Both asset folders are listed once per render. A missing folder gives an empty set, so
        // no card gets a picture from it.
        val realPlaces = activity.assets.list("hype_f1/places/real")?.toSet() ?: emptySet()
        val mapPlaces = activity.assets.list("hype_f1/places/map")?.toSet() ?: emptySet()
        val places = data.optJSONArray("rows")
        // Indexes the array, drops entries that aren't objects and groups the rest in threes, so 7
        // places give rows of 3, 3 and 1. A missing "rows" gives no rows.
        List(places?.length() ?: 0) { places?.optJSONObject(it) }.filterNotNull().chunked(3).forEach { line ->
            val row = LinearLayout(activity)
            line.forEach { place ->
                val card = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; background = ui.background(); clipToOutline = true }
                val image = "${place.optInt("id")}.webp"
                // The real folder wins when both folders hold the file. A place with id 12 looks
                // for "12.webp", and a missing id looks for "0.webp".
                val source = when {
                    image in realPlaces -> "real"
                    image in mapPlaces -> "map"
                    else -> null
                }
                if (source != null) card.addView(
                    ui.assetImage("hype_f1/places/$source/$image").apply {
                        scaleType = ImageView.ScaleType.CENTER_CROP
                        contentDescription = if (source == "real") {
                            "Entrada de ${place.optString("title")}"
                        } else {
                            "Localização de ${place.optString("title")} no mapa"
                        }
                    },
                    LinearLayout.LayoutParams(-1, ui.px(210)),
                )
                val body = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(ui.px(18), ui.px(14), ui.px(18), ui.px(18)) }
                body.addView(ui.text(place.optString("title"), 18f, bold = true), LinearLayout.LayoutParams(-1, ui.px(34)))
                body.addView(ui.text(place.optString("detail"), 14.5f, Color.GRAY), LinearLayout.LayoutParams(-1, ui.px(30)))
                body.addView(
                    ui.button("Localizar") {
                        // Place 400003 is marked at fixed coordinates instead of its row's x/y.
                        val dealer = place.optInt("id") == 400003
                        val x = if (dealer) 1_767.2f else place.optDouble("x").toFloat()
                        val y = if (dealer) -1_122.6f else place.optDouble("y").toFloat()
                        // The waypoint and the map opening are handed to HypeF1.leave as a block
                        // rather than run directly.
                        HypeF1.leave {
                            HypeWorldMap.markWaypoint(x, y)
                            HypeBigMap.open()
                        }
                    },
                    LinearLayout.LayoutParams(-1, ui.px(44)),
                )
                card.addView(body)
                // Zero width with weight 1 splits the row evenly between its three children.
                row.addView(card, LinearLayout.LayoutParams(0, -2, 1f).apply { rightMargin = ui.px(18) })
            }
            // Fill short rows with spacers so every card keeps the same width.
            repeat(3 - line.size) {
                // A last row holding 1 card gets 2 spacers here.
                row.addView(Space(activity), LinearLayout.LayoutParams(0, 1, 1f).apply { rightMargin = ui.px(18) })
            }
            column.addView(row, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = ui.px(18) })
        }
        // The column has no children only when no row was built.
        if (column.childCount == 0) column.addView(ui.text("Nenhum estabelecimento disponível.", 14.5f, Color.GRAY))
    }
}
