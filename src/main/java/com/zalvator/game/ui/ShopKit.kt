/*
 * Maps a fixed design canvas onto root with one uniform scale and builds scaled text, boxes and
 * placed views on it. layer() adds a tagged full-screen frame holding a centered canvas-sized
 * frame, and clear() removes every tagged frame, so callers clear before building. Images come
 * first from a shared photo archive on storage, then from bundled assets.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.zalvator.launcher.util.HypeStoragePaths
import java.io.File
import java.util.zip.ZipFile

class ShopKit(
    val a: Activity,
    val root: FrameLayout,
    val width: Float,
    val height: Float,
) {
    /**
     * The smaller ratio keeps the whole canvas inside root, e.g. a 2400x1080 root gives min(1.5,
     * 1.5) = 1.5. It is read once, so root must already be measured.
     */
    private val scale = minOf(root.width / width, root.height / height)

    /**
     * Truncates toward zero, e.g. scale 1.5 and v 13.3 give 19.
     */
    fun px(v: Float): Int = (scale * v).toInt()

    /**
     * Weights of 500 and up pick the bold file. If loading throws, the platform default of that
     * weight is used.
     */
    fun muller(w: Int): Typeface = try {
        Typeface.createFromAsset(
            a.assets,
            "hype_novo/fonts/montserrat_${if (w >= 500) "bold" else "regular"}.ttf",
        )
    } catch (e: Exception) {
        if (w >= 500) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
    }

    fun titleFont(): Typeface =
        Typeface.createFromAsset(a.assets, "hype_novo/shop/fonts/muller_bold.ttf")

    fun checkIcon(): TextView = TextView(a).apply {
        text = "\uF00C"
        setTextColor(Color.WHITE)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        typeface = Typeface.createFromAsset(a.assets, "hype_novo/shop/fonts/hype-icons-solid.ttf")
        gravity = Gravity.CENTER
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    fun text(s: String, size: Float, color: Int, weight: Int) = TextView(a).apply {
        text = s
        setTextColor(color)
        typeface = muller(weight)
        gravity = Gravity.START or Gravity.CENTER_VERTICAL
        // Pixel units make text follow the canvas scale, not the user's font-size setting.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, px(size).toFloat())
        includeFontPadding = false
    }

    fun box(fill: Int, radius: Float = 0f, stroke: Int = 0) = GradientDrawable().apply {
        setColor(fill)
        cornerRadius = px(radius).toFloat()
        // The stroke is one raw pixel wide and unscaled. A stroke of 0 means no border.
        if (stroke != 0) setStroke(1, stroke)
    }

    fun place(p: FrameLayout, v: View, x: Float, y: Float, w: Float, h: Float) = v.also {
        p.addView(it, FrameLayout.LayoutParams(px(w), px(h)).apply {
            leftMargin = px(x)
            topMargin = px(y)
        })
    }

    fun layer(dim: Int): FrameLayout {
        val full = FrameLayout(a).apply {
            tag = "hype-shop"
            setBackgroundColor(dim)
            // Clickable, so touches do not reach views under the overlay.
            isClickable = true
        }
        root.addView(full, FrameLayout.LayoutParams(-1, -1))
        return FrameLayout(a).also {
            full.addView(it, FrameLayout.LayoutParams(px(width), px(height), Gravity.CENTER))
        }
    }

    fun clear() {
        // Walks backwards so that removals do not shift indices still to be visited.
        for (i in root.childCount - 1 downTo 0) if (root.getChildAt(i).tag == "hype-shop") root.removeViewAt(i)
    }

    fun bitmap(path: String): Bitmap? {
        // The same relative path is then used for the archive entry and the asset fallback.
        val rel = path.removePrefix("ped/shop/")
        return zipBitmap(a, rel) ?: try {
            a.assets.open("hype_novo/shop/$rel").use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            null
        }
    }

    companion object {
        /**
         * Stays true after the first attempt, even if the archive is missing or fails to open, so
         * the file is never probed again.
         */
        private var tried = false
        private var zip: ZipFile? = null

        fun c(s: String) = Color.parseColor(s)

        // The photo archive is opened only once; later calls reuse it or skip it
        @Synchronized fun zipBitmap(a: Activity, rel: String): Bitmap? {
            if (!tried) {
                tried = true
                zip = try {
                    File(HypeStoragePaths.rootDir(a), "hype_novo/shop-photos.zip")
                        .takeIf(File::isFile)
                        ?.let(::ZipFile)
                } catch (e: Exception) {
                    null
                }
            }
            val z = zip ?: return null
            // A missing entry or failed decode returns null, which lets bitmap() fall back to
            // assets.
            val entry = z.getEntry(rel) ?: return null
            return try {
                z.getInputStream(entry).use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                null
            }
        }
    }
}
