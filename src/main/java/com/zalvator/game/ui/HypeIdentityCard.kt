/*
 * Builds an on-screen identity card inside a caller's FrameLayout overlay, plus a round close
 * button beside it. attach derives one scale factor that maps a fixed 600 by 758 design grid onto
 * the screen, then places every text and image by design coordinates through place, label and
 * field. The card has two layouts: one filled from a Record, and one filled from a positional list
 * of strings. Its background is a ReferencePaper drawable over a paper bitmap that is decoded once
 * from assets and kept in paperBitmap.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import kotlin.math.min
import kotlin.math.roundToInt

object HypeIdentityCard {
    private const val RED = 0xFF982E38.toInt()
    private const val INK = 0xFF263933.toInt()
    private const val MUTED = 0xFF586D62.toInt()

    /**
     * Passes eight empty strings only so the list has the length attach expects; because record is
     * non-null, the record branch runs and the list is never read.
     */
    fun attachRecord(a: Activity, overlay: FrameLayout, record: Record, close: () -> Unit) =
        attach(a, overlay, List(8) { "" }, record, close)

    /**
     * Without a record, fields must hold at least eight entries, since indices 1 through 7 are
     * read; index 5 equal to "1" selects the female portrait and sex text. Both views are added
     * straight to overlay and nothing here removes them, so tearing them down is left to close.
     */
    fun attach(a: Activity, overlay: FrameLayout, fields: List<String>, record: Record? = null, close: () -> Unit) {
        val dm = a.resources.displayMetrics
        // Takes the smaller of two ratios so the card fits within both 78% of the screen height
        // and 88% of its width. On a 2400 by 1080 screen, 842.4/758 ≈ 1.111 beats 2112/600 = 3.52,
        // so the card is 667 by 842 pixels and the right margin is 38.
        val scale = min((dm.heightPixels * 0.78f) / 758f, (dm.widthPixels * .88f) / 600f)
        val cardW = px(scale, 600f)
        val cardH = px(scale, 758f)
        val rightMargin = (dm.heightPixels * 0.035f).roundToInt()
        // Reuses the cached bitmap when present; otherwise decodes without density scaling into
        // ARGB_8888, caches it, and throws if decoding returned null.
        val reference = paperBitmap ?: a.assets.open("hud/identity_rg.png").use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply {
                inScaled = false
                inPreferredConfig = Bitmap.Config.ARGB_8888
            })
        }?.also { paperBitmap = it } ?: error("Missing identity paper")
        val card = FrameLayout(a).apply {
            tag = "identity_card"
            background = ReferencePaper(reference)
            elevation = px(scale, 10f).toFloat()
            contentDescription = record?.title ?: "Carteira de identidade virtual Hype"
        }
        // Anchored to the right edge and centered vertically, which the close button's margins
        // below depend on.
        overlay.addView(card, FrameLayout.LayoutParams(cardW, cardH, Gravity.RIGHT or Gravity.CENTER_VERTICAL).apply { this.rightMargin = rightMargin })

        if (record != null) {
            label(a, scale, card, record.title.uppercase(), 100f, 25f, 414f, 27f, 20f, INK, Typeface.DEFAULT_BOLD)
            field(a, scale, card, "IDENTIFICAÇÃO", record.subject, 100f, 66f, 412f, 23f)
            field(a, scale, card, "ÓRGÃO EMISSOR", "Registro Hype", 100f, 143f, 236f)
            field(a, scale, card, "TIPO", record.kind, 365f, 143f, 167f, 18f)
            field(a, scale, card, "REGISTRO", record.serial, 100f, 221f, 240f, 18f)
            field(a, scale, card, "SITUAÇÃO", record.status, 365f, 221f, 167f, 18f)
            label(a, scale, card, "DOCUMENTAÇÃO DO PERSONAGEM", 100f, 310f, 420f, 24f, 14f, MUTED)
            label(a, scale, card, "HYPE ONLINE", 30f, 408f, 540f, 53f, 37f, INK, Typeface.create("monospace", Typeface.BOLD), true)

            field(a, scale, card, "TITULAR REGISTRADO", record.holder, 26f, 473f, 550f, 22f)
            place(card, scale, ImageView(a).apply {
                setImageBitmap(record.picture)
                scaleType = ImageView.ScaleType.FIT_CENTER
            }, 26f, 547f, 166f, 158f)
            label(a, scale, card, "ILUSTRAÇÃO DO MODELO", 26f, 715f, 166f, 15f, 9f, MUTED, centered = true)

            // Both the headings and the values of these two fields come from the record.
            field(a, scale, card, record.detailTitle, record.detail, 213f, 551f, 362f, 20f)
            field(a, scale, card, record.extraTitle, record.extra, 213f, 633f, 362f, 20f)
            label(a, scale, card, "DOCUMENTO VIRTUAL • HYPE ONLINE", 213f, 729f, 362f, 14f, 9f, MUTED, centered = true)
        } else {
            label(a, scale, card, "CARTEIRA DE IDENTIDADE", 100f, 25f, 414f, 27f, 20f, INK, Typeface.DEFAULT_BOLD)
            // Underscores in the name become spaces; empty nationality and birth values fall back
            // to placeholder text, while passport, issue date and signature are shown exactly as
            // given.
            field(a, scale, card, "NOME", fields[1].replace('_', ' '), 100f, 66f, 412f, 23f)
            field(a, scale, card, "ÓRGÃO EMISSOR", "Registro Civil Hype", 100f, 143f, 236f)
            field(a, scale, card, "EMISSÃO", fields[7], 365f, 143f, 167f, 18f)
            field(a, scale, card, "NACIONALIDADE", fields[4].ifEmpty { "Não informada" }, 100f, 221f, 240f)
            field(a, scale, card, "ABRANGÊNCIA", "Hype Online", 365f, 221f, 167f, 18f)

            label(a, scale, card, "IDENTIDADE DO PERSONAGEM", 100f, 310f, 420f, 24f, 14f, MUTED)
            label(a, scale, card, "HYPE ONLINE", 30f, 408f, 540f, 53f, 37f, INK, Typeface.create("monospace", Typeface.BOLD), true)

            // Coluna da imagem: passaporte, retrato e legenda.
            field(a, scale, card, "PASSAPORTE", fields[2], 26f, 473f, 166f, 23f)
            place(card, scale, Portrait(a, fields[5] == "1"), 26f, 531f, 166f, 187f)
            label(a, scale, card, "RETRATO ILUSTRATIVO", 26f, 723f, 166f, 15f, 9f, MUTED, centered = true)

            field(a, scale, card, "NASCIMENTO", fields[3].ifEmpty { "Não informado" }, 213f, 488f, 202f)
            field(a, scale, card, "SEXO", if (fields[5] == "1") "Feminino" else "Masculino", 429f, 488f, 146f, 18f)
            field(a, scale, card, "DOCUMENTO", "Identidade", 213f, 566f, 202f)
            field(a, scale, card, "TIPO", "Original", 429f, 566f, 146f)

            label(a, scale, card, fields[6], 211f, 643f, 365f, 52f, 37f, INK, Typeface.create("cursive", Typeface.NORMAL), true)
            label(a, scale, card, "ASSINATURA DO TITULAR", 211f, 700f, 365f, 18f, 11f, MUTED, centered = true)
            label(a, scale, card, "DOCUMENTO VIRTUAL • SEM VALOR CIVIL", 211f, 729f, 365f, 14f, 9f, MUTED, centered = true)
        }

        val closeSize = px(scale, 48f)
        val closeButton = TextView(a).apply {
            text = "×"
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            setTextSize(TypedValue.COMPLEX_UNIT_PX, px(scale, 35f).toFloat())
            background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(RED) }
            elevation = px(scale, 14f).toFloat()
            contentDescription = "Fechar documento"
            isFocusable = true
            setOnClickListener { close() }
        }
        // Pins the button over the card's top-right corner, pushed a third of its size outward.
        // With the numbers above, closeSize is 53, the top margin is (1080 − 842) / 2 − 17 = 102
        // and the right margin is 38 − 17 = 21; both are clamped at zero.
        overlay.addView(closeButton, FrameLayout.LayoutParams(closeSize, closeSize, Gravity.TOP or Gravity.RIGHT).apply {
            topMargin = ((dm.heightPixels - cardH) / 2 - closeSize / 3).coerceAtLeast(0)
            this.rightMargin = (rightMargin - closeSize / 3).coerceAtLeast(0)
        })
    }

    /**
     * Rounds a design length to pixels and never returns less than one, so no view gets a zero
     * size when scale is very small.
     */
    private fun px(scale: Float, dp: Float) = (dp * scale).roundToInt().coerceAtLeast(1)
    /**
     * The FrameLayout params carry no gravity, so x and y act as offsets from the card's top-left
     * corner; margins are rounded but, unlike sizes, not floored.
     */
    private fun place(layout: FrameLayout, scale: Float, view: View, x: Float, y: Float, w: Float, h: Float) {
        layout.addView(view, FrameLayout.LayoutParams(px(scale, w), px(scale, h)).apply {
            leftMargin = (x * scale).roundToInt(); topMargin = (y * scale).roundToInt()
        })
    }
    /**
     * Returns the TextView after adding it to layout. Text starts at full size, and auto-sizing
     * may shrink it in 1-pixel steps down to 70% to fit the box: at scale 1.111 and size 20 the
     * range is 16 to 22 pixels. Labels that are not centered sit at the left and are centered
     * vertically.
     */
    private fun label(a: Activity, scale: Float, layout: FrameLayout, text: String, x: Float, y: Float, w: Float, h: Float, size: Float, color: Int = INK, typeface: Typeface = Typeface.DEFAULT, centered: Boolean = false) =
        TextView(a).apply {
            this.text = text; setTextColor(color); this.typeface = typeface; includeFontPadding = false
            gravity = if (centered) Gravity.CENTER else Gravity.CENTER_VERTICAL
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size * scale)
            setAutoSizeTextTypeUniformWithConfiguration(px(scale, size * .7f), px(scale, size), 1, TypedValue.COMPLEX_UNIT_PX)
            place(layout, scale, this, x, y, w, h)
        }

    // Rótulo pequeno acima do valor em destaque.
    private fun field(a: Activity, scale: Float, layout: FrameLayout, title: String, value: String, x: Float, y: Float, w: Float, size: Float = 20f) {
        // The heading takes 18 units at 13-unit type; the value box starts 22 units lower and is
        // 31 units tall, so each field spans 53 design units.
        label(a, scale, layout, title, x, y, w, 18f, 13f, MUTED, Typeface.DEFAULT_BOLD)
        label(a, scale, layout, value, x, y + 22f, w, 31f, size, INK, Typeface.DEFAULT_BOLD)
    }

    /**
     * Draws the paper bitmap stretched over the 600 by 758 grid, then redraws two crops of the
     * same bitmap into fixed areas, then paints a faint "H" over the logo area. All drawing is in
     * design units and is mapped to the drawable's bounds by translate and scale, so the
     * background follows the card's size.
     */
    private class ReferencePaper(private val bitmap: Bitmap) : Drawable() {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        private val destination = RectF(0f, 0f, 600f, 758f)
        private val logoPaper = source(.18f, .025f, .41f, .30f)
        private val titlePaper = source(.08f, .65f, .92f, .75f)
        private val logoArea = RectF(248f, 25f, 366f, 241f)
        private val titleArea = RectF(80f, 405f, 511f, 469f)
        /**
         * Turns fractional edges into bitmap pixels; for a 1000 by 1000 bitmap, logoPaper spans
         * left 180, top 25, right 410, bottom 300.
         */
        private fun source(l: Float, t: Float, rt: Float, b: Float) = Rect(
            (l * bitmap.width).roundToInt(), (t * bitmap.height).roundToInt(),
            (rt * bitmap.width).roundToInt(), (b * bitmap.height).roundToInt()
        )
        override fun draw(c: Canvas) {
            val save = c.save()
            c.translate(bounds.left.toFloat(), bounds.top.toFloat())
            c.scale(bounds.width() / 600f, bounds.height() / 758f)
            // drawBitmap applies the paint's alpha, so the opaque color must be restored on every
            // draw, because the previous draw left the paint holding the low-alpha text color.
            paint.color = Color.WHITE
            c.drawBitmap(bitmap, null, destination, paint)
            c.drawBitmap(bitmap, logoPaper, logoArea, paint)
            c.drawBitmap(bitmap, titlePaper, titleArea, paint)
            paint.color = 0x1448605B
            paint.typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD)
            paint.textSize = 83f
            c.drawText("H", 282f, 230f, paint)
            // Restores the canvas so the translate and scale do not carry over to the card's child
            // views.
            c.restoreToCount(save)
        }
        override fun setAlpha(alpha: Int) {}
        override fun setColorFilter(colorFilter: ColorFilter?) {}
        @Deprecated("Deprecated in Android") override fun getOpacity() = PixelFormat.OPAQUE
    }

    /**
     * Content for the record layout. Every string is shown as given, with no fallback, and title
     * also serves, uppercased, as the card heading and as its content description.
     */
    data class Record(
        val title: String,
        val subject: String,
        val serial: String,
        val status: String,
        val holder: String,
        val kind: String,
        val detailTitle: String,
        val detail: String,
        val extraTitle: String,
        val extra: String,
        val picture: Bitmap? = null
    )

    /**
     * Lives as long as the object, so the asset is read only on the first attach that succeeds.
     */
    private var paperBitmap: Bitmap? = null

    /** Retrato desenhado por código. */
    private class Portrait(a: Activity, private val female: Boolean) : View(a) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        /**
         * Draws on a 153 by 181 grid that is scaled separately on each axis; the view is placed at
         * 166 by 187 units, so the figure stretches slightly. Shapes are painted back to front,
         * and each later call covers the earlier ones.
         */
        override fun onDraw(c: Canvas) {
            val save = c.save()
            c.scale(width / 153f, height / 181f)
            paint.style = Paint.Style.FILL
            paint.color = 0xFFF2F1E7.toInt(); c.drawRect(0f, 0f, 153f, 181f, paint)
            // Draws a one-unit stripe every four units, giving 46 stripes from 0 to 180.
            paint.color = 0x18396864; for (y in 0..180 step 4) c.drawRect(0f, y.toFloat(), 153f, y + 1f, paint)
            paint.color = 0xFF303C39.toInt()
            // The female flag widens this rounded shape by 6 units on each side and lowers its
            // bottom edge from 104 to 143.
            c.drawRoundRect(if (female) 29f else 35f, 23f, if (female) 124f else 118f,
                if (female) 143f else 104f, 43f, 43f, paint)
            paint.color = 0xFFBDBBAA.toInt(); c.drawRect(58f, 104f, 95f, 142f, paint)
            paint.color = 0xFFD1D0BF.toInt(); c.drawOval(40f, 46f, 114f, 118f, paint)
            paint.color = 0xFF303C39.toInt(); c.drawOval(38f, 27f, 95f, 65f, paint); c.drawOval(77f, 29f, 115f, 61f, paint)
            paint.color = 0xFF394D45.toInt(); c.drawPath(Path().apply {
                moveTo(8f, 181f); lineTo(8f, 151f); quadTo(11f, 138f, 51f, 124f); lineTo(101f, 124f)
                quadTo(143f, 139f, 145f, 151f); lineTo(145f, 181f); close() }, paint)
            paint.color = 0xFFEEEDE2.toInt(); c.drawPath(Path().apply {
                moveTo(51f, 125f); lineTo(76f, 143f); lineTo(101f, 125f); lineTo(86f, 181f); lineTo(66f, 181f); close() }, paint)
            paint.color = RED; c.drawCircle(76f, 158f, 7f, paint)
            // Switches to stroke last so the frame sits on top of everything; fill style is set
            // again at the start of the next onDraw.
            paint.style = Paint.Style.STROKE; paint.strokeWidth = 2f; paint.color = 0xFF87998A.toInt()
            c.drawRect(1f, 1f, 152f, 180f, paint)
            c.restoreToCount(save)
        }
    }
}
