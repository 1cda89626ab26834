/*
 * Loads a photo at a bounded size with EXIF orientation applied, and renders the edit state (crop,
 * colour filter, caption) into a new JPEG. save decodes at OUTPUT_EDGE, draws the filtered crop
 * and caption into a fresh bitmap, writes a temp file, copies selected EXIF tags, then renames the
 * file to .jpg. It polls cancelled between stages, and any failure deletes the partial file.
 */
package com.zalvator.game.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.media.ExifInterface
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.io.use
import kotlin.math.min
import kotlin.math.roundToInt

object HypePhotoEditFiles {
    /**
     * Files that are empty or larger than 40 MiB are rejected before any decoding.
     */
    private const val MAX_BYTES = 40L * 1024 * 1024
    const val OUTPUT_EDGE = 1600

    /** Decode a bounded ARGB_8888 bitmap, then bake EXIF rotation once. */
    fun decode(file: File, edge: Int): Bitmap {
        require(file.isFile && file.length() in 1..MAX_BYTES) { "Foto muito grande ou indisponível" }
        // A bounds-only decode reads the size without pixels. Each side must be 1..20000 and the
        // area at most 120 million pixels, with the product computed as a Long.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        require(bounds.outWidth in 1..20_000 && bounds.outHeight in 1..20_000 && bounds.outWidth.toLong() * bounds.outHeight <= 120_000_000L) {
            "Formato ou tamanho de foto não suportado"
        }
        val opts = BitmapFactory.Options().apply {
            inPreferredConfig = Bitmap.Config.ARGB_8888
            inSampleSize = 1
            // Doubles the sample size until both sides fit edge. For example, 4000x3000 at edge
            // 1600 gives 4 (1000x750), because 2 still leaves 2000.
            while (bounds.outWidth / inSampleSize > edge || bounds.outHeight / inSampleSize > edge) inSampleSize *= 2
        }
        val raw = BitmapFactory.decodeFile(file.absolutePath, opts)
            ?: throw IllegalArgumentException("Não foi possível ler a foto")
        val orient = runCatching { ExifInterface(file.absolutePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL) }
            .getOrDefault(ExifInterface.ORIENTATION_NORMAL)
        if (orient == ExifInterface.ORIENTATION_NORMAL) return raw
        val m = Matrix()
        // 6, 3 and 8 rotate; 2 and 4 mirror; 5 and 7 rotate then mirror. Any other value keeps the
        // identity matrix, and an unreadable EXIF block counts as normal.
        when (orient) {
            6 -> m.setRotate(90f)
            3 -> m.setRotate(180f)
            8 -> m.setRotate(-90f)
            2 -> m.setScale(-1f, 1f)
            4 -> m.setScale(1f, -1f)
            5 -> { m.setRotate(90f); m.postScale(-1f, 1f) }
            7 -> { m.setRotate(-90f); m.postScale(-1f, 1f) }
        }
        // createBitmap can return raw itself, so raw is recycled only when a new bitmap was made.
        return Bitmap.createBitmap(raw, 0, 0, raw.width, raw.height, m, true).also { if (it != raw) raw.recycle() }
    }

    /** Draw at most four wrapped lines of the state's text, clipped to [rect]. */
    fun text(canvas: Canvas, rect: RectF, state: HypePhotoEditModel.State) {
        if (state.text.isBlank()) return
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = state.textColor
            typeface = Typeface.DEFAULT_BOLD
            textSize = min(rect.width(), rect.height()) * state.textScale
            textAlign = Paint.Align.CENTER
            setShadowLayer(textSize * 0.08f, 0f, textSize * 0.04f, Color.BLACK)
        }
        val lines = buildList {
            // Only the first 120 characters count. Each newline starts a line, and empty input
            // lines are kept as blank lines.
            for (raw in state.text.take(120).split('\n')) {
                if (raw.isEmpty()) add("")
                var rest = raw
                while (rest.isNotEmpty() && size < 4) {
                    // breakText counts the characters that fit in 90% of the width. Forcing at
                    // least 1 guarantees progress when a single glyph is too wide.
                    val count = paint.breakText(rest, true, rect.width() * 0.90f, null).coerceAtLeast(1)
                    add(rest.take(count))
                    rest = rest.drop(count)
                }
                // Stops once four lines exist and drops the remaining text.
                if (size >= 4) break
            }
        }
        val x = rect.left + rect.width() * state.textX
        // Centres the block on textX and textY as fractions of the rect. It lifts by half the
        // extra line spacing (one fontSpacing for three lines), then by the ascent/descent
        // midpoint.
        val y = rect.top + rect.height() * state.textY - (lines.size - 1) * paint.fontSpacing / 2f - (paint.ascent() + paint.descent()) / 2f
        val save = canvas.save()
        canvas.clipRect(rect)
        lines.forEachIndexed { index, line -> canvas.drawText(line, x, y + index * paint.fontSpacing, paint) }
        canvas.restoreToCount(save)
    }

    @Throws(IOException::class)
    fun save(source: File, directory: File, state: HypePhotoEditModel.State, cancelled: () -> Boolean): File {
        if (cancelled()) throw CancellationException()
        val original = decode(source, OUTPUT_EDGE)
        var out: File? = null
        var bitmap: Bitmap? = null
        try {
            val crop = state.crop
            // Crop edges are fractions, rounded to pixels and clamped so that right > left and
            // bottom > top. For example, left 0.25 of width 1600 gives 400.
            val left = (crop.left * original.width).roundToInt().coerceIn(0, original.width - 1)
            val top = (crop.top * original.height).roundToInt().coerceIn(0, original.height - 1)
            val right = (crop.right * original.width).roundToInt().coerceIn(left + 1, original.width)
            val bottom = (crop.bottom * original.height).roundToInt().coerceIn(top + 1, original.height)
            val cropWidth = right - left
            val cropHeight = bottom - top
            require(cropWidth >= 16 && cropHeight >= 16) { "Aumente um pouco o recorte" }
            bitmap = Bitmap.createBitmap(cropWidth, cropHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            canvas.drawColor(Color.BLACK)
            val target = RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat())
            val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
                colorFilter = ColorMatrixColorFilter(HypePhotoEditModel.matrix(state.filter))
            }
            // The source region maps 1:1 onto the new bitmap, passing through the state's colour
            // matrix.
            canvas.drawBitmap(original, Rect(left, top, right, bottom), target, paint)
            text(canvas, target, state)
            if (cancelled()) throw CancellationException()
            if (!directory.isDirectory && !directory.mkdirs()) error("Galeria indisponível")
            // Writing under a temp name first keeps partial output from ever carrying the .jpg
            // name.
            out = File.createTempFile("ph_edit_", ".tmp", directory)
            FileOutputStream(out).use { stream ->
                check(bitmap.compress(Bitmap.CompressFormat.JPEG, 94, stream))
                // Syncing puts the bytes on storage before the EXIF rewrite and the rename.
                stream.fd.sync()
            }
            val outExif = ExifInterface(out.absolutePath)
            val inExif = runCatching { ExifInterface(source.absolutePath) }.getOrNull()
            val keep = arrayOf(
                ExifInterface.TAG_DATETIME, ExifInterface.TAG_DATETIME_ORIGINAL, ExifInterface.TAG_DATETIME_DIGITIZED,
                ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL, ExifInterface.TAG_COPYRIGHT, ExifInterface.TAG_ARTIST,
                ExifInterface.TAG_USER_COMMENT, ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF,
                ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF, ExifInterface.TAG_GPS_ALTITUDE,
                ExifInterface.TAG_GPS_ALTITUDE_REF, ExifInterface.TAG_GPS_DATESTAMP, ExifInterface.TAG_GPS_TIMESTAMP,
            )
            // Only the listed date, camera, author and GPS tags are copied, and only where the
            // source had them.
            keep.forEach { tag -> inExif?.getAttribute(tag)?.let { outExif.setAttribute(tag, it) } }
            // Orientation is reset because decode already rotated the pixels.
            outExif.setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL.toString())
            outExif.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, bitmap.width.toString())
            outExif.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, bitmap.height.toString())
            outExif.saveAttributes()
            if (cancelled()) throw CancellationException()
            val copy = File(directory, out.nameWithoutExtension + ".jpg")
            // Never overwrites the source or an existing file; a failed renameTo also fails the
            // check.
            check(copy.canonicalPath != source.canonicalPath && !copy.exists() && out.renameTo(copy)) {
                "Não foi possível salvar a cópia"
            }
            return copy
        } catch (error: Throwable) {
            out?.delete()
            throw error
        } finally {
            bitmap?.recycle()
            original.recycle()
        }
    }
}
