/*
 * Holds the photo edit state and the pure functions that change its crop, with all crop
 * coordinates as fractions of the image from 0 to 1. The move, resize and aspect functions each
 * return a new Crop, and matrix gives the color matrix for the chosen filter.
 */
package com.zalvator.game.ui

import kotlin.math.abs
import kotlin.math.min

object HypePhotoEditModel {
    /**
     * The defaults span the whole image, so width and height are fractions of it.
     */
    data class Crop(val left: Float = 0f, val top: Float = 0f, val right: Float = 1f, val bottom: Float = 1f) {
        val width: Float get() = right - left
        val height: Float get() = bottom - top
    }

    enum class Filter(val title: String) {
        NORMAL("Original"),
        MONO("P&B"),
        WARM("Quente"),
        COOL("Frio")
    }

    data class State(
        val crop: Crop = Crop(),
        val filter: Filter = Filter.NORMAL,
        val text: String = "",
        val textX: Float = .5f,
        val textY: Float = .5f,
        val textScale: Float = .065f,
        val textColor: Int = 0xFFFFFFFF.toInt()
    )

    fun move(crop: Crop, dx: Float, dy: Float): Crop {
        /**
         * Clamping the shift keeps the rectangle inside 0..1 without changing its size, e.g. left
         * .1 with dx -.3 moves by only -.1.
         */
        val moveX = dx.coerceIn(-crop.left, 1f - crop.right)
        val moveY = dy.coerceIn(-crop.top, 1f - crop.bottom)
        return Crop(
            crop.left + moveX,
            crop.top + moveY,
            crop.right + moveX,
            crop.bottom + moveY
        )
    }

    // Corners run clockwise from the top-left (0); the opposite corner stays anchored.
    fun resize(crop: Crop, corner: Int, x: Float, y: Float, ratio: Float): Crop {
        require(corner in 0..3)
        val left = corner == 0 || corner == 3
        val top = corner < 2
        val anchorX = if (left) crop.right else crop.left
        val anchorY = if (top) crop.bottom else crop.top
        val maxWidth = if (left) anchorX else 1f - anchorX
        val maxHeight = if (top) anchorY else 1f - anchorY
        // The .01 floor shrinks when the anchor is nearer the edge than that, so coerceIn never
        // gets a lower bound above its upper bound.
        val min = .01f.coerceAtMost(maxWidth)
        var w = (if (left) anchorX - x else x - anchorX).coerceIn(min, maxWidth)
        var h = (if (top) anchorY - y else y - anchorY).coerceIn((.01f.coerceAtMost(maxHeight)), maxHeight)
        if (ratio.isFinite() && ratio > 0f) {
            // Growing the short side matches the ratio, then scale shrinks both sides to fit.
            // Corner 2 of (.2,.2,.8,.8) dragged to (.9,.5) with ratio 1 gives w .7 and h .3, then
            // h .7 and scale 1, so (.2,.2,.9,.9).
            if (w / h > ratio) h = w / ratio else w = h * ratio
            val scale = min(1f, min(maxWidth / w, maxHeight / h))
            w *= scale
            h *= scale
        }
        return Crop(
            if (left) anchorX - w else anchorX,
            if (top) anchorY - h else anchorY,
            if (left) anchorX else anchorX + w,
            if (top) anchorY else anchorY + h
        )
    }

    fun aspect(ratio: Float): Crop {
        // The ratio is width over height in fractional units, so 2 gives the centered crop
        // (0,.25,1,.75).
        if (!ratio.isFinite() || ratio <= 0f) return Crop()
        val w = min(1f, ratio)
        val h = min(1f, 1f / ratio)
        return Crop((1f - w) / 2f, (1f - h) / 2f, (1f + w) / 2f, (1f + h) / 2f)
    }

    // 4x5 color matrices, row-major.
    fun matrix(filter: Filter): FloatArray = when (filter) {
        // Each row builds one output channel from R, G, B and A plus the constant in its last
        // column, and NORMAL is the identity.
        Filter.MONO -> floatArrayOf(.213f,.715f,.072f,0f,0f,.213f,.715f,.072f,0f,0f,.213f,.715f,.072f,0f,0f,0f,0f,0f,1f,0f)
        Filter.WARM -> floatArrayOf(1.07f,0f,0f,0f,7f,0f,1.01f,0f,0f,2f,0f,0f,.92f,0f,-3f,0f,0f,0f,1f,0f)
        Filter.COOL -> floatArrayOf(.94f,0f,0f,0f,-2f,0f,1.01f,0f,0f,1f,0f,0f,1.08f,0f,6f,0f,0f,0f,1f,0f)
        Filter.NORMAL -> floatArrayOf(1f,0f,0f,0f,0f,0f,1f,0f,0f,0f,0f,0f,1f,0f,0f,0f,0f,0f,1f,0f)
    }
}
