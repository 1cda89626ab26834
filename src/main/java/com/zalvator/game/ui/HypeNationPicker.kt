/*
 * Builds a full-screen overlay where the player picks a nation flag, with nations already taken
 * shown greyed out and unselectable. The nation list is read once from a tab-separated asset and
 * cached in `options`, and flag bitmaps are decoded from assets on demand. `occupied` turns a JSON
 * state object into the set of taken codes that `show` receives. `show` removes any earlier
 * overlay, stores the new one in `overlay`, and `closeTop` removes it again, so at most one picker
 * is attached at a time.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject
import java.util.Locale

/**
 * Flag codes in this set are always left out of the list built by `nations`.
 */
internal val REPEATED_FLAGS: Set<String> = setOf(
    "sj", "bv", "hm", "bl", "gf", "gp", "mf", "mq", "pm", "re", "wf", "yt", "bq", "um"
)

object HypeNationPicker {
    data class Nation(val code: String, val name: String)

    private var overlay: FrameLayout? = null
    private var options: List<Nation>? = null

    // Returns the cached list after the first call, and this includes an empty list if the asset
    // could not be read, so a failed read is not retried. A line is kept only if it has exactly
    // three tab-separated fields and the third starts with "flag_". For example,
    // "x\tFrance\tflag_fr" becomes Nation("fr", "France").
    fun nations(a: Activity): List<Nation> {
        options?.let { return it }
        val result = runCatching {
            a.assets.open("hud/vinyls/flags.tsv").bufferedReader().useLines { lines ->
                lines.mapNotNull { line ->
                    val parts = line.split('\t')
                    if (parts.size != 3 || !parts[2].startsWith("flag_")) return@mapNotNull null
                    // The code must be exactly two characters and must not be one of the four
                    // excluded codes or be in REPEATED_FLAGS. Otherwise the line is dropped.
                    val code = parts[2].removePrefix("flag_").takeIf { code ->
                        code.length == 2 && code !in setOf("br", "eu", "un", "aq") &&
                            code !in REPEATED_FLAGS
                    } ?: return@mapNotNull null
                    Nation(code, parts[1])
                }.sortedBy { it.name }.toList()
            }
        }.getOrDefault(emptyList())
        options = result
        return result
    }

    // Returns null when the asset is missing or cannot be decoded. The code is lowercased before
    // it is put into the asset path.
    fun flag(a: Activity, code: String): Bitmap? = runCatching {
        // A sample size of 4 decodes at a quarter of the width and height, so a 400x240 flag
        // becomes a 100x60 bitmap.
        val options = BitmapFactory.Options().apply { inSampleSize = 4 }
        a.assets.open("hud/vinyls/flag_${code.lowercase(Locale.ROOT)}.png")
            .use { BitmapFactory.decodeStream(it, null, options) }
    }.getOrNull()

    // A missing "occupiedNations" array gives an empty set. Entries are lowercased and kept only
    // if they are exactly two letters, so ["BR", "x1", "br"] gives {"br"}.
    fun occupied(state: JSONObject): Set<String> {
        val arr = state.optJSONArray("occupiedNations") ?: return emptySet()
        return (0 until arr.length()).map { arr.optString(it).lowercase(Locale.ROOT) }
            .filter { it.matches(Regex("[a-z]{2}")) }.toSet()
    }

    fun isShowing(): Boolean = overlay != null

    // Returns false when nothing is showing. Otherwise it detaches the overlay from its parent,
    // clears the reference, and returns true.
    fun closeTop(): Boolean {
        val current = overlay ?: return false
        (current.parent as? ViewGroup)?.removeView(current)
        overlay = null
        return true
    }

    fun show(a: Activity, occupied: Set<String>, chosen: (Nation) -> Unit) {
        // Size in pixels as a fraction of the screen height, never below 1.
        fun px(h: Int, f: Float): Int = (h * f).toInt().coerceAtLeast(1)

        fun bg(color: Int): GradientDrawable = GradientDrawable().apply {
            setColor(color)
            cornerRadius = 0f
        }

        fun text(
            activity: Activity,
            h: Int,
            s: String,
            f: Float,
            color: Int = -855052,
            bold: Boolean = false
        ): TextView = TextView(activity).apply {
            text = s
            setTextColor(color)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, px(h, f).toFloat())
            includeFontPadding = false
            typeface = HypeOrgStyle.face(activity, bold)
        }

        // Removes any picker that is already open before this one is built, which keeps `overlay`
        // pointing at the only one attached.
        closeTop()
        val displayHeight = a.resources.displayMetrics.heightPixels
        // sortedBy is stable and false sorts before true. Available nations therefore come first
        // and occupied ones last, and each group keeps the alphabetical order from `nations`.
        val all = nations(a).sortedBy { it.code in occupied }
        val parent = (HypeServices.root ?: a.findViewById<View>(android.R.id.content)) as ViewGroup
        val frame = FrameLayout(a).apply {
            setBackgroundColor(-1291845632)
            // The dimmed backdrop consumes taps and closes the picker when it is tapped outside
            // the card.
            isClickable = true
            contentDescription = "family:nations:overlay"
            setOnClickListener { closeTop() }
        }
        val card = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            // Making the card clickable stops taps on its empty areas from reaching the backdrop's
            // close listener.
            isClickable = true
            background = bg(-234025202).apply {
                setStroke(px(displayHeight, 0.0015f), 0x66FFFFFF)
            }
            setPadding(
                px(displayHeight, 0.025f),
                px(displayHeight, 0.023f),
                px(displayHeight, 0.025f),
                px(displayHeight, 0.022f)
            )
        }
        // The card width is the smaller of 1.04 × height and 92% of the width. For a 2400x1080
        // screen that is min(1123, 2208) = 1123 px, and the height is 864 px.
        frame.addView(
            card,
            FrameLayout.LayoutParams(
                minOf(
                    px(displayHeight, 1.04f),
                    (a.resources.displayMetrics.widthPixels * 0.92f).toInt()
                ),
                px(displayHeight, 0.8f), Gravity.CENTER
            )
        )
        card.addView(LinearLayout(a).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(View(a).apply {
                setBackgroundColor(-3588803)
            }, LinearLayout.LayoutParams(
                px(displayHeight, 0.004f),
                px(displayHeight, 0.032f)
            ).apply { rightMargin = px(displayHeight, 0.014f) })
            // Weight 1 with zero width lets the title fill the space between the accent bar and
            // the Cancel button.
            addView(
                text(a, displayHeight, "CRIAR FAMÍLIA", 0.025f, bold = true),
                LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1f
                )
            )
            addView(text(a, displayHeight, "Cancelar", 0.017f, bold = true).apply {
                gravity = Gravity.CENTER
                background = bg(-13354435)
                isClickable = true
                contentDescription = "family:nations:cancel"
                setOnClickListener { closeTop() }
            }, LinearLayout.LayoutParams(
                px(displayHeight, 0.14f),
                px(displayHeight, 0.046f)
            ))
        }, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ))
        card.addView(
            text(a, displayHeight, "Escolha a bandeira da sua família", 0.021f, bold = true),
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = px(displayHeight, 0.017f) }
        )
        card.addView(
            text(
                a, displayHeight, "As nações ocupadas estão marcadas com X.",
                0.015f, -5393480, false
            ),
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = px(displayHeight, 0.006f)
                bottomMargin = px(displayHeight, 0.018f)
            }
        )
        // All sizes are fractions of the screen height, so the four-column grid scales the same
        // way on every display.
        val grid = GridView(a).apply {
            numColumns = 4
            verticalSpacing = px(displayHeight, 0.012f)
            horizontalSpacing = px(displayHeight, 0.012f)
            stretchMode = GridView.STRETCH_COLUMN_WIDTH
            contentDescription = "family:nations:grid"
            clipToPadding = false
            adapter = object : BaseAdapter() {
                override fun getCount(): Int = all.size
                override fun getItem(position: Int): Nation = all[position]
                override fun getItemId(position: Int): Long = position.toLong()
                // The grid stops item clicks on occupied nations because of this check.
                // areAllItemsEnabled must return false for the grid to ask it.
                override fun isEnabled(position: Int): Boolean = all[position].code !in occupied
                override fun areAllItemsEnabled(): Boolean = false

                // Every call builds a new cell and decodes its flag again. The recycled view is
                // not used.
                override fun getView(position: Int, recycled: View?, parent: ViewGroup): View {
                    val nation = all[position]
                    val isOccupied = nation.code in occupied
                    return FrameLayout(a).apply {
                        // With a 1080 px screen height each cell is 156 px tall, while its width
                        // comes from the stretched column.
                        layoutParams = AbsListView.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            px(displayHeight, 0.145f)
                        )
                        background = bg(if (isOccupied) -14407894 else -435614966)
                        isEnabled = !isOccupied
                        contentDescription = "${nation.name}: ${if (isOccupied) "ocupada" else "disponível"}"
                        addView(LinearLayout(a).apply {
                            orientation = LinearLayout.VERTICAL
                            gravity = Gravity.CENTER
                            // Occupied cells are faded and their flag is shown in greyscale. A red
                            // X marker is added in the top-end corner further down.
                            alpha = if (isOccupied) 0.4f else 1f
                            setPadding(
                                px(displayHeight, 0.008f),
                                px(displayHeight, 0.01f),
                                px(displayHeight, 0.008f),
                                px(displayHeight, 0.008f)
                            )
                            addView(ImageView(a).apply {
                                scaleType = ImageView.ScaleType.FIT_CENTER
                                setImageBitmap(flag(a, nation.code))
                                if (isOccupied) colorFilter = ColorMatrixColorFilter(
                                    ColorMatrix().apply { setSaturation(0f) }
                                )
                            }, LinearLayout.LayoutParams(
                                px(displayHeight, 0.07f),
                                px(displayHeight, 0.045f)
                            ))
                            // Weight 1 with zero height lets the name take the space between the
                            // flag and the status line, wrapping to two lines at most.
                            addView(text(a, displayHeight, nation.name, 0.015f, bold = true).apply {
                                gravity = Gravity.CENTER
                                maxLines = 2
                            }, LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f
                            ).apply { topMargin = px(displayHeight, 0.008f) })
                            addView(text(
                                a, displayHeight, if (isOccupied) "Ocupada" else "Disponível",
                                0.012f, if (isOccupied) -5393480 else -8664181, false
                            ).apply { gravity = Gravity.CENTER })
                        }, FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        ))
                        if (isOccupied) {
                            addView(text(
                                a, displayHeight, "X", 0.022f, -3588803, bold = true
                            ).apply {
                                gravity = Gravity.CENTER
                                contentDescription = "family:nation:occupied"
                            }, FrameLayout.LayoutParams(
                                px(displayHeight, 0.03f),
                                px(displayHeight, 0.03f),
                                Gravity.TOP or Gravity.END
                            ))
                        }
                    }
                }
            }
            setOnItemClickListener { _, _, position, _ ->
                val picked = all[position]
                // Occupancy is checked again here as well as in isEnabled, so a taken nation is
                // never passed to `chosen`.
                if (picked.code !in occupied) {
                    HypeUiAudio.click(a)
                    // The overlay is removed before the callback runs, so the callback can open
                    // another overlay without this one still being attached.
                    closeTop()
                    chosen(picked)
                }
            }
        }
        // Weight 1 with zero height gives the grid all of the card height left below the header
        // and hint texts, and it scrolls inside that space.
        card.addView(grid, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f
        ))
        parent.addView(
            frame,
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
        // The elevation is tied to screen height, so the overlay draws above sibling views that
        // have a lower elevation.
        frame.elevation = px(displayHeight, 0.08f).toFloat()
        // The reference is stored last, so isShowing only becomes true once the frame has been
        // attached.
        overlay = frame
    }
}
