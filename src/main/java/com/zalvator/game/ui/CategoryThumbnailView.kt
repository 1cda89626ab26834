/*
 * Renders one category tile. If a portrait bitmap exists, it is fitted into the view and extras
 * are painted over it in a fixed order: a jacket for tattoo categories, the mask clipped to a
 * triangle, a tattoo fitted to a body slot, then a tinted layer. Without a bitmap it shows the
 * category icon, or a colour swatch from HypeCharacterCreator.tones when the id is -2.
 */
package com.zalvator.game.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrixColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.view.View
import kotlin.math.min

internal class CategoryThumbnailView(
    private val hair: Bitmap?,
    private val glasses: Bitmap?,
    private val maskPortrait: Bitmap?,
    private val base: Bitmap?,
    private val tattoo: Boolean,
    private val cat: HypeCharacterCreator.Category,
    private val mask: Bitmap?,
    private val layerTattoo: Bitmap?,
    private val tattooPath: String,
    private val layer: Bitmap?,
    private val tint: Int,
    private val swatchId: Int,
    act: Activity,
) : View(act) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    @SuppressLint("UseCompatLoadingForDrawables")
    override fun onDraw(
        c: Canvas,
    ) {
        super.onDraw(c)
        // Only the first non-null bitmap in this chain is drawn as the base.
        val drawable = hair ?: glasses ?: maskPortrait ?: base
        if (drawable != null) {
            // Fit-inside scale with centring: a 400x400 bitmap in a 200x100 view gives scale 0.25
            // and the rect (50, 0, 150, 100).
            val scale =
                min(
                    width.toFloat() / drawable.width,
                    height.toFloat() / drawable.height,
                )
            val scaledWidth = drawable.width * scale
            val scaledHeight = drawable.height * scale
            val dst =
                RectF(
                    (this.width - scaledWidth) / 2f,
                    (this.height - scaledHeight) / 2f,
                    (this.width + scaledWidth) / 2f,
                    (this.height + scaledHeight) / 2f,
                )
            // Cleared so that no filter left from an earlier draw tints the base bitmap.
            paint.colorFilter = null
            c.drawBitmap(drawable, null, dst, paint)
            // Jacket points are fractions of the whole view, not of dst, so its placement does not
            // depend on the bitmap's aspect.
            if (tattoo && cat.id >= 11) {
                val width = this.width.toFloat()
                val height = this.height.toFloat()
                // Jacket silhouette over the torso
                val jacket =
                    Path().apply {
                        moveTo(width * 0.36f, height * 0.47f)
                        lineTo(width * 0.23f, height * 0.51f)
                        lineTo(width * 0.10f, height * 0.64f)
                        lineTo(width * 0.15f, height * 0.91f)
                        lineTo(width * 0.27f, height * 0.91f)
                        lineTo(width * 0.27f, height)
                        lineTo(width * 0.73f, height)
                        lineTo(width * 0.73f, height * 0.91f)
                        lineTo(width * 0.85f, height * 0.91f)
                        lineTo(width * 0.90f, height * 0.64f)
                        lineTo(width * 0.77f, height * 0.51f)
                        lineTo(width * 0.64f, height * 0.47f)
                        close()
                    }
                paint.shader =
                    LinearGradient(
                        width * 0.18f,
                        height * 0.55f,
                        width * 0.82f,
                        height * 0.95f,
                        0xFF9D796B.toInt(),
                        0xFFC29A84.toInt(),
                        Shader.TileMode.CLAMP,
                    )
                c.drawPath(jacket, paint)
                // The shader must be cleared, or the seam lines would take the gradient instead of
                // this colour; with the default zero stroke width they draw as hairlines meeting
                // at the centre.
                paint.shader = null
                paint.color = 0x66452D2A
                c.drawLine(width * 0.37f, height * 0.49f, width * 0.50f, height * 0.53f, paint)
                c.drawLine(width * 0.63f, height * 0.49f, width * 0.50f, height * 0.53f, paint)
                paint.alpha = 255
            }
            // The mask is drawn over the same dst as the base, but only inside a triangle running
            // from 23% to 77% across at 45% height, down to the centre at 82%.
            mask?.let { face ->
                val maskMesh =
                    Path().apply {
                        moveTo(dst.left + dst.width() * 0.23f, dst.top + dst.height() * 0.45f)
                        lineTo(dst.right - dst.width() * 0.23f, dst.top + dst.height() * 0.45f)
                        lineTo(dst.centerX(), dst.top + dst.height() * 0.82f)
                        close()
                    }
                c.save()
                c.clipPath(maskMesh)
                c.drawBitmap(face, null, dst, paint)
                c.restore()
            }
            // visibleBounds acts as the source rect, so only that part of the overlay is scaled
            // into the category's slot.
            layerTattoo?.let { overlay ->
                val visible = HypeCharacterCreator.visibleBounds(tattooPath, overlay)
                // Body area the tattoo is fitted into, by category
                val slot =
                    when (cat.id) {
                        9 -> RectF(width * 0.47f, height * 0.34f, width * 0.80f, height * 0.57f)
                        10 -> RectF(width * 0.39f, height * 0.62f, width * 0.67f, height * 0.83f)
                        11, 13 -> RectF(width * 0.21f, height * 0.53f, width * 0.79f, height * 0.83f)
                        12, 14 -> RectF(width * 0.25f, height * 0.66f, width * 0.75f, height * 0.94f)
                        15 -> RectF(width * 0.58f, height * 0.53f, width * 0.90f, height * 0.91f)
                        else -> RectF(width * 0.27f, height * 0.72f, width * 0.73f, height * 0.98f)
                    }
                // In a 100x100 view, category 10's slot is 28x21. A 50x50 visible area scales by
                // 0.42 to 21x21 and lands at (42.5, 62, 63.5, 83).
                val scale = min(slot.width() / visible.width(), slot.height() / visible.height())
                // This dst hides the outer one only inside this block; the tinted layer below
                // still uses the portrait's dst.
                val dst =
                    RectF(
                        slot.centerX() - visible.width() * scale / 2f,
                        slot.centerY() - visible.height() * scale / 2f,
                        slot.centerX() + visible.width() * scale / 2f,
                        slot.centerY() + visible.height() * scale / 2f,
                    )
                c.drawBitmap(overlay, visible, dst, paint)
            }
            layer?.let { overlay ->
                if (tint != 0) {
                    paint.colorFilter =
                        ColorMatrixColorFilter(
                            floatArrayOf(
                                Color.red(tint) / 255f, 0f, 0f, 0f, 0f,
                                0f, Color.green(tint) / 255f, 0f, 0f, 0f,
                                0f, 0f, Color.blue(tint) / 255f, 0f, 0f,
                                0f, 0f, 0f, 1f, 0f,
                            ),
                        )
                }
                c.drawBitmap(overlay, null, dst, paint)
                // Reset so the filter does not carry into the next onDraw.
                paint.colorFilter = null
            }
        } else if (cat.id != -2) {
            // Requires a non-null activity, or the !! throws. The icon spans the middle half
            // horizontally and the middle three fifths vertically, drawn at alpha 180 of 255.
            val icon = resources.getDrawable(cat.icon, HypeCharacterCreator.activity!!.theme)
            icon.setBounds(width / 4, height / 5, width * 3 / 4, height * 4 / 5)
            icon.alpha = 180
            icon.draw(c)
        } else {
            // An out-of-range swatchId falls back to the first tone.
            paint.color = HypeCharacterCreator.tones.getOrElse(swatchId) { HypeCharacterCreator.tones[0] }
            c.drawRoundRect(
                0f,
                0f,
                width.toFloat(),
                height.toFloat(),
                HypeCharacterCreator.u(10),
                HypeCharacterCreator.u(10),
                paint,
            )
            // Swatch ids from 6 up add a fixed-colour circle right of centre and above the middle.
            if (swatchId >= 6) {
                paint.color = 0xFFF4DBC4.toInt()
                c.drawCircle(width * 0.7f, height * 0.4f, width * 0.3f, paint)
            }
        }
    }
}
