/*
 * Draws named vector icons from a fixed table of path data, each scaled to fit and centred in
 * whatever bounds it gets, and filled with one solid colour. Every public helper builds a new
 * Glyph for the name and then uses it in one of three ways: as a view background, as a foreground
 * inset from the view's edges, or as a leading compound drawable sized from the text. Glyph looks
 * the name up when it is constructed, so an unknown name throws at creation rather than at draw
 * time. The icon helper also needs HypeServices.activity to be set before it is called.
 */
package com.zalvator.game.ui

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.graphics.drawable.InsetDrawable
import android.view.View
import android.widget.TextView
import androidx.core.graphics.PathParser

/*
 * Native vector icons built from SVG path data, so that icon color and position
 * can follow each native control's state.
 */
object HypeF1ShopStyle {
    /**
     * Packed ARGB value; toInt keeps the bit pattern, so with the top alpha bit set the Kotlin Int
     * is negative.
     */
    const val ACCENT = 0xFFDB0202.toInt()

    /**
     * Each entry gives the width and height of the coordinate space its path is written in.
     * Entries marked evenOdd rely on nested subpaths punching holes under the even-odd fill rule;
     * the default non-zero rule would fill those shapes solid.
     */
    private val shapes = mapOf(
        "user-plus" to Shape(640f, 512f, "M224 16a112 112 0 1 0 0 224a112 112 0 1 0 0-224M48 480c0-97 79-176 176-176s176 79 176 176zM496 152h48v72h72v48h-72v72h-48v-72h-72v-48h72z"),
        "passport" to Shape(448f, 512f, "M64 0h320c35.3 0 64 28.7 64 64v384c0 35.3-28.7 64-64 64H64c-35.3 0-64-28.7-64-64V64C0 28.7 28.7 0 64 0M224 104a104 104 0 1 0 0 208a104 104 0 1 0 0-208M112 384h224v48H112z", evenOdd = true),
        "circle-info" to Shape(512f, 512f, "M256 0a256 256 0 1 0 0 512a256 256 0 1 0 0-512M256 96a36 36 0 1 0 0 72a36 36 0 1 0 0-72M220 208h72v208h-72z", evenOdd = true),
        "circle-check" to Shape(512f, 512f, "M256 0a256 256 0 1 0 0 512a256 256 0 1 0 0-512M369 175l34 34l-181 181l-113-113l34-34l79 79z", evenOdd = true),
        "circle-exclamation" to Shape(512f, 512f, "M256 0a256 256 0 1 0 0 512a256 256 0 1 0 0-512M220 112h72v192h-72zM256 344a36 36 0 1 0 0 72a36 36 0 1 0 0-72", evenOdd = true),
        "gift" to Shape(512f, 512f, "m190.5 68.8l34.8 59.2H152c-22.1 0-40-17.9-40-40s17.9-40 40-40h2.2c14.9 0 28.8 7.9 36.3 20.8M64 88c0 14.4 3.5 28 9.6 40H32c-17.7 0-32 14.3-32 32v64c0 17.7 14.3 32 32 32h448c17.7 0 32-14.3 32-32v-64c0-17.7-14.3-32-32-32h-41.6c6.1-12 9.6-25.6 9.6-40c0-48.6-39.4-88-88-88h-2.2c-31.9 0-61.5 16.9-77.7 44.4L256 85.5l-24.1-41C215.7 16.9 186.1 0 154.2 0H152c-48.6 0-88 39.4-88 88m336 0c0 22.1-17.9 40-40 40h-73.3l34.8-59.2c7.6-12.9 21.4-20.8 36.3-20.8h2.2c22.1 0 40 17.9 40 40M32 288v176c0 26.5 21.5 48 48 48h144V288zm256 224h144c26.5 0 48-21.5 48-48V288H288z"),
        "car" to Shape(512f, 512f, "M135.2 117.4L109.1 192h293.8l-26.1-74.6c-4.5-12.8-16.6-21.4-30.2-21.4H165.4c-13.6 0-25.7 8.6-30.2 21.4m-95.6 79.4L74.8 96.3C88.3 57.8 124.6 32 165.4 32h181.2c40.8 0 77.1 25.8 90.6 64.3l35.2 100.5c23.2 9.6 39.6 32.5 39.6 59.2v192c0 17.7-14.3 32-32 32h-32c-17.7 0-32-14.3-32-32v-48H96v48c0 17.7-14.3 32-32 32H32c-17.7 0-32-14.3-32-32V256c0-26.7 16.4-49.6 39.6-59.2M128 288a32 32 0 1 0-64 0a32 32 0 1 0 64 0m288 32a32 32 0 1 0 0-64a32 32 0 1 0 0 64"),
        "calendar-days" to Shape(448f, 512f, "M128 0c17.7 0 32 14.3 32 32v32h128V32c0-17.7 14.3-32 32-32s32 14.3 32 32v32h48c26.5 0 48 21.5 48 48v48H0v-48c0-26.5 21.5-48 48-48h48V32c0-17.7 14.3-32 32-32M0 192h448v272c0 26.5-21.5 48-48 48H48c-26.5 0-48-21.5-48-48zm64 80v32c0 8.8 7.2 16 16 16h32c8.8 0 16-7.2 16-16v-32c0-8.8-7.2-16-16-16H80c-8.8 0-16 7.2-16 16m128 0v32c0 8.8 7.2 16 16 16h32c8.8 0 16-7.2 16-16v-32c0-8.8-7.2-16-16-16h-32c-8.8 0-16 7.2-16 16m144-16c-8.8 0-16 7.2-16 16v32c0 8.8 7.2 16 16 16h32c8.8 0 16-7.2 16-16v-32c0-8.8-7.2-16-16-16zM64 400v32c0 8.8 7.2 16 16 16h32c8.8 0 16-7.2 16-16v-32c0-8.8-7.2-16-16-16H80c-8.8 0-16 7.2-16 16m144-16c-8.8 0-16 7.2-16 16v32c0 8.8 7.2 16 16 16h32c8.8 0 16-7.2 16-16v-32c0-8.8-7.2-16-16-16zm112 16v32c0 8.8 7.2 16 16 16h32c8.8 0 16-7.2 16-16v-32c0-8.8-7.2-16-16-16h-32c-8.8 0-16 7.2-16 16"),
        "receipt" to Shape(384f, 512f, "M14 2.2c8.5-3.9 18.5-2.5 25.6 3.6L80 40.4l40.4-34.6c9-7.7 22.3-7.7 31.2 0L192 40.4l40.4-34.6c9-7.7 22.3-7.7 31.2 0L304 40.4l40.4-34.6c7.1-6.1 17.1-7.5 25.6-3.6s14 12.4 14 21.8v464c0 9.4-5.5 17.9-14 21.8s-18.5 2.5-25.6-3.6L304 471.6l-40.4 34.6c-9 7.7-22.3 7.7-31.2 0L192 471.6l-40.4 34.6c-9 7.7-22.3 7.7-31.2 0L80 471.6l-40.4 34.6c-7.1 6.1-17.1 7.5-25.6 3.6S0 497.4 0 488V24C0 14.6 5.5 6.1 14 2.2M96 144c-8.8 0-16 7.2-16 16s7.2 16 16 16h192c8.8 0 16-7.2 16-16s-7.2-16-16-16zM80 352c0 8.8 7.2 16 16 16h192c8.8 0 16-7.2 16-16s-7.2-16-16-16H96c-8.8 0-16 7.2-16 16m16-112c-8.8 0-16 7.2-16 16s7.2 16 16 16h192c8.8 0 16-7.2 16-16s-7.2-16-16-16z"),
        "cart-shopping" to Shape(576f, 512f, "M0 24C0 10.7 10.7 0 24 0h45.5c22 0 41.5 12.8 50.6 32h411c26.3 0 45.5 25 38.6 50.4l-41 152.3c-8.5 31.4-37 53.3-69.5 53.3H170.7l5.4 28.5c2.2 11.3 12.1 19.5 23.6 19.5H488c13.3 0 24 10.7 24 24s-10.7 24-24 24H199.7c-34.6 0-64.3-24.6-70.7-58.5l-51.6-271c-.7-3.8-4-6.5-7.9-6.5H24C10.7 48 0 37.3 0 24m128 440a48 48 0 1 1 96 0a48 48 0 1 1-96 0m336-48a48 48 0 1 1 0 96a48 48 0 1 1 0-96"),
        "clock" to Shape(512f, 512f, "M256 0a256 256 0 1 1 0 512a256 256 0 1 1 0-512m-24 120v136c0 8 4 15.5 10.7 20l96 64c11 7.4 25.9 4.4 33.3-6.7s4.4-25.9-6.7-33.3L280 243.2V120c0-13.3-10.7-24-24-24s-24 10.7-24 24"),
        "box-open" to Shape(640f, 512f, "M58.9 42.1c3-6.1 9.6-9.6 16.3-8.7L320 64l244.8-30.6c6.7-.8 13.3 2.7 16.3 8.7l41.7 83.4c9 17.9-.6 39.6-19.8 45.1l-163.4 46.7c-13.9 4-28.8-1.9-36.2-14.3L320 64l-83.4 139c-7.4 12.4-22.3 18.3-36.2 14.3L37.1 170.6c-19.3-5.5-28.8-27.2-19.8-45.1zM321.1 128l54.9 91.4c14.9 24.8 44.6 36.6 72.5 28.6L576 211.6v167c0 22-15 41.2-36.4 46.6l-204.1 51c-10.2 2.6-20.9 2.6-31 0l-204.1-51C79 419.7 64 400.5 64 378.5v-167L191.6 248c27.8 8 57.6-3.8 72.5-28.6l54.8-91.4z"),
        "magnifying-glass" to Shape(512f, 512f, "M416 208c0 45.9-14.9 88.3-40 122.7l126.6 126.7c12.5 12.5 12.5 32.8 0 45.3s-32.8 12.5-45.3 0L330.7 376c-34.4 25.2-76.8 40-122.7 40C93.1 416 0 322.9 0 208S93.1 0 208 0s208 93.1 208 208M208 352a144 144 0 1 0 0-288a144 144 0 1 0 0 288"),
        "check" to Shape(448f, 512f, "M438.6 105.4c12.5 12.5 12.5 32.8 0 45.3l-256 256c-12.5 12.5-32.8 12.5-45.3 0l-128-128c-12.5-12.5-12.5-32.8 0-45.3s32.8-12.5 45.3 0L160 338.7l233.4-233.3c12.5-12.5 32.8-12.5 45.3 0z"),
        "xmark" to Shape(384f, 512f, "M342.6 150.6c12.5-12.5 12.5-32.8 0-45.3s-32.8-12.5-45.3 0L192 210.7L86.6 105.4c-12.5-12.5-32.8-12.5-45.3 0s-12.5 32.8 0 45.3L146.7 256L41.4 361.4c-12.5 12.5-12.5 32.8 0 45.3s32.8 12.5 45.3 0L192 301.3l105.4 105.3c12.5 12.5 32.8 12.5 45.3 0s12.5-32.8 0-45.3L237.3 256z"),
        "plus" to Shape(448f, 512f, "M256 80c0-17.7-14.3-32-32-32s-32 14.3-32 32v144H48c-17.7 0-32 14.3-32 32s14.3 32 32 32h144v144c0 17.7 14.3 32 32 32s32-14.3 32-32V288h144c17.7 0 32-14.3 32-32s-14.3-32-32-32H256z"),
        "square" to Shape(448f, 512f, "M64 32h320c35.3 0 64 28.7 64 64v320c0 35.3-28.7 64-64 64H64c-35.3 0-64-28.7-64-64V96c0-35.3 28.7-64 64-64M64 80c-8.8 0-16 7.2-16 16v320c0 8.8 7.2 16 16 16h320c8.8 0 16-7.2 16-16V96c0-8.8-7.2-16-16-16z", evenOdd = true),
        "square-check" to Shape(448f, 512f, "M64 32h320c35.3 0 64 28.7 64 64v320c0 35.3-28.7 64-64 64H64c-35.3 0-64-28.7-64-64V96c0-35.3 28.7-64 64-64M337 175l34 34l-181 181l-101-101l34-34l67 67z", evenOdd = true),
        "heart" to Shape(512f, 512f, "M256 448l-30-27C118 324 48 261 48 182c0-64 50-114 114-114c36 0 71 17 94 44c23-27 58-44 94-44c64 0 114 50 114 114c0 79-70 142-178 239z"),
        "heart-outline" to Shape(512f, 512f, "M256 448l-30-27C118 324 48 261 48 182c0-64 50-114 114-114c36 0 71 17 94 44c23-27 58-44 94-44c64 0 114 50 114 114c0 79-70 142-178 239zM256 390l12-11c94-85 148-134 148-197c0-38-28-66-66-66c-29 0-57 19-67 45h-54c-10-26-38-45-67-45c-38 0-66 28-66 66c0 63 54 112 148 197z", evenOdd = true),
        "play" to Shape(448f, 512f, "M48 64c0-25 27-40 48-27l320 192c21 12 21 42 0 54L96 475c-21 13-48-2-48-27z"),
        "keyboard" to Shape(576f, 512f, "M64 96h448c35.3 0 64 28.7 64 64v192c0 35.3-28.7 64-64 64H64c-35.3 0-64-28.7-64-64V160c0-35.3 28.7-64 64-64M96 176v48h48v-48zM176 176v48h48v-48zM256 176v48h48v-48zM336 176v48h48v-48zM416 176v48h64v-48zM96 256v48h48v-48zM176 256v48h224v-48zM432 256v48h48v-48z", evenOdd = true),
        "mars" to Shape(512f, 512f, "M288 32h160v160h-48v-78l-87 87c19 24 31 55 31 87c0 80-64 144-144 144S56 368 56 288s64-144 144-144c32 0 63 12 87 31l87-87h-86zM200 192a96 96 0 1 0 0 192a96 96 0 1 0 0-192z", evenOdd = true),
        "venus" to Shape(448f, 512f, "M224 32a144 144 0 1 1 0 288a144 144 0 1 1 0-288M224 80a96 96 0 1 0 0 192a96 96 0 1 0 0-192zM200 320h48v40h56v48h-56v72h-48v-72h-56v-48h56z", evenOdd = true),
        "triangle-exclamation" to Shape(512f, 512f, "M256 32c14.2 0 27.3 7.5 34.5 19.8l216 368c7.3 12.4 7.3 27.7.2 40.1S486.3 480 472 480H40c-14.3 0-27.6-7.7-34.7-20.1s-7-27.8.2-40.1l216-368C228.7 39.5 241.8 32 256 32m0 128c-13.3 0-24 10.7-24 24v112c0 13.3 10.7 24 24 24s24-10.7 24-24V184c0-13.3-10.7-24-24-24m32 224a32 32 0 1 0-64 0a32 32 0 1 0 64 0")
    )

    /**
     * The glyph becomes the view's background, so it scales to whatever bounds layout finally
     * gives the view. The size argument only sets a minimum, after HypeF1Frame.px converts it. The
     * !! throws if no activity is set, and the default colour is a mid grey.
     */
    fun icon(name: String, size: Int, color: Int = 0xFF555555.toInt()): View =
        View(HypeServices.activity!!).apply {
            background = Glyph(name, color)
            minimumWidth = HypeF1Frame.px(size)
            minimumHeight = HypeF1Frame.px(size)
        }

    /**
     * The returned drawable has empty bounds until the caller sets them; with zero-size bounds the
     * scale in draw is 0 and nothing appears.
     */
    fun drawable(name: String, color: Int): Drawable = Glyph(name, color)

    fun center(view: View, name: String, color: Int, insetPx: Int): View {
        // InsetDrawable shrinks the glyph's bounds by insetPx on every side, so the icon stays
        // centred with that margin while drawing over the view's own content. Setting foreground
        // on a plain View has an effect only from API 23.
        view.foreground = InsetDrawable(Glyph(name, color), insetPx)
        return view
    }

    /**
     * The icon square is 1.1 times the text size in pixels, never below 1, and the padding is half
     * the text size. For example, 20px text gives a 22px icon and 10px of padding. Compound
     * drawables are not sized automatically, hence the explicit setBounds. Any existing top, right
     * and bottom compound drawables are cleared.
     */
    fun side(text: TextView, name: String, color: Int = text.currentTextColor): TextView {
        val px = (text.textSize * 1.1f).toInt().coerceAtLeast(1)
        val drawable = Glyph(name, color).apply { setBounds(0, 0, px, px) }
        text.setCompoundDrawables(drawable, null, null, null)
        text.compoundDrawablePadding = (text.textSize * 0.5f).toInt()
        return text
    }

    /**
     * Glyph divides its bounds by width and height to get the scale, so these must match the
     * coordinate space the path was written in.
     */
    private data class Shape(
        val width: Float,
        val height: Float,
        val path: String,
        val evenOdd: Boolean = false
    )

    /**
     * Each instance parses the path string again, so every helper call repeats that work. getValue
     * throws NoSuchElementException for a name missing from shapes.
     */
    private class Glyph(name: String, color: Int) : Drawable() {
        private val shape = shapes.getValue(name)
        /**
         * The path is nullable here; a null path leaves draw with nothing to paint, though it
         * still saves and restores the canvas.
         */
        private val path = PathParser.createPathFromPathData(shape.path)?.apply {
            if (shape.evenOdd) fillType = Path.FillType.EVEN_ODD
        }
        /**
         * The paint keeps its default fill style, so shapes are filled rather than stroked.
         * Anti-aliasing smooths the edges after scaling.
         */
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }

        override fun draw(canvas: Canvas) {
            // Taking the smaller ratio gives one uniform scale that keeps the aspect ratio, and
            // the translate then centres the leftover space. For example, 48x48 bounds on a
            // 448x512 shape gives min(0.107, 0.094) = 0.094, a drawn size of 42x48, and an x
            // offset of 3.
            val scale = minOf(bounds.width() / shape.width, bounds.height() / shape.height)
            // save and restore limit the translate and scale to this draw call, so later drawing
            // on the same canvas is not shifted or resized.
            canvas.save()
            canvas.translate(
                bounds.left + (bounds.width() - shape.width * scale) / 2f,
                bounds.top + (bounds.height() - shape.height * scale) / 2f
            )
            canvas.scale(scale, scale)
            path?.let { canvas.drawPath(it, paint) }
            canvas.restore()
        }

        /**
         * Paint.alpha replaces the alpha byte of the colour given at construction. invalidateSelf
         * asks the drawable's callback, normally the owning view, to redraw so the change shows.
         */
        override fun setAlpha(alpha: Int) { paint.alpha = alpha; invalidateSelf() }
        override fun setColorFilter(colorFilter: ColorFilter?) {
            paint.colorFilter = colorFilter; invalidateSelf()
        }
        /**
         * The glyph covers only part of its bounds and has soft anti-aliased edges, so it always
         * reports itself as translucent.
         */
        @Deprecated("Deprecated in Android")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }
}
