/*
 * Draws a job contract on a paper texture inside a fixed 2168×1080 design space and lets the
 * player sign it by tapping the signature line. onDraw fits that space into the view and centres
 * it, storing the scale and offsets it picks. onTouchEvent uses the same values to map touches
 * back into design units, so a touch before the first draw is read with scale 1 and no offset.
 * Every draw step shares one Paint, and each step resets the colour, size, typeface and alignment
 * it needs. The typed name reaches sign only when it matches the first name from the data; a tap
 * on the × calls close.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.StaticLayout
import android.text.TextPaint
import android.text.style.BackgroundColorSpan
import android.text.style.MetricAffectingSpan
import android.view.MotionEvent
import android.view.View

import org.json.JSONObject

class HypeJobContract253(
    context: Context,
    private val data: JSONObject,
    private val close: () -> Unit,
    private val sign: (String) -> Unit
) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val paper = context.assets.open("hud/jobs/contract253/paper.png").use { BitmapFactory.decodeStream(it) }
    private val regular = HypeOrgStyle.face(context)
    private val bold = HypeOrgStyle.face(context, true)
    private val script = Typeface.createFromAsset(context.assets, "hud/jobs/contract253/Mayonice.ttf")
    /**
     * All rectangles are in design units: the sheet is 760 by 940, and the × and signature boxes
     * are hit-tested against touches mapped into the same space.
     */
    private val sheet = RectF(704f, 70f, 1464f, 1010f)
    private val exit = RectF(1405f, 83f, 1447f, 125f)
    private val signature = RectF(926.5f, 905f, 1241.5f, 970f)
    /**
     * First word of the name, ended by an underscore or a space, so "First_Last" gives "First"; an
     * empty name gives an empty string, which no signature can match.
     */
    private val first = data.optString("name").substringBefore('_').substringBefore(' ')
    /**
     * value keeps the typed signature even when it fails the check; error holds the message drawn
     * under the line.
     */
    private var value = ""
    private var error = ""
    /**
     * Written by onDraw and read by onTouchEvent.
     */
    private var scale = 1f
    private var offsetX = 0f
    private var offsetY = 0f
    /**
     * Down position in design units; a tap counts only if the up lands in the same box.
     */
    private var downX = 0f
    private var downY = 0f

    // Paper texture stretched over the sheet rectangle.
    private val paperShader by lazy {
        BitmapShader(paper, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP).apply {
            val matrix = Matrix()
            // Scaling before translating stretches the bitmap to the sheet size and then moves it
            // to the sheet's corner, so the texture covers exactly the rectangle.
            matrix.setScale(sheet.width() / paper.width, sheet.height() / paper.height)
            matrix.postTranslate(sheet.left, sheet.top)
            setLocalMatrix(matrix)
        }
    }
    private val sheetPath by lazy { Path().apply { addRect(sheet, Path.Direction.CW) } }

    init {
        isClickable = true
        contentDescription = data.optString("title", "Contrato de Trabalho")
        // A software layer makes the shadow layers set on the sheet paths render, because hardware
        // acceleration on older releases ignores them for shapes.
        setLayerType(LAYER_TYPE_SOFTWARE, null)
    }

    private fun text(canvas: Canvas, content: String, x: Float, y: Float, size: Float = 19f, strong: Boolean = false, center: Boolean = false, color: Int = Color.BLACK) {
        paint.color = color
        paint.textSize = size
        paint.typeface = if (strong) bold else regular
        paint.textAlign = if (center) Paint.Align.CENTER else Paint.Align.LEFT
        canvas.drawText(content, x, y, paint)
    }

    private fun paragraph(canvas: Canvas, content: String, x: Float, y: Float, width: Float): Float {
        paint.textSize = 19f
        paint.typeface = regular
        var line = ""
        var top = y
        for (word in content.split(' ')) {
            val next = if (line.isEmpty()) word else "$line $word"
            if (paint.measureText(next) > width && line.isNotEmpty()) {
                text(canvas, line, x, top)
                line = word
                top += 21.5f
            } else {
                line = next
            }
        }
        if (line.isNotEmpty()) text(canvas, line, x, top)
        return top + 21.5f
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Uniform scale that fits the design, with the spare space split equally on both sides; a
        // 2168×1200 view gives scale 1, offsetX 0 and offsetY 60.
        scale = minOf(width / 2168f, height / 1080f)
        offsetX = (width - 2168f * scale) / 2f
        offsetY = (height - 1080f * scale) / 2f
        canvas.save()
        canvas.translate(offsetX, offsetY)
        canvas.scale(scale, scale)
        paint.color = Color.WHITE
        paint.textAlign = Paint.Align.LEFT
        paint.typeface = regular
        // Two tilted sheets underneath, then the flat one on top with a stronger shadow.
        listOf(-2.5f to Pair(6f, 0x22000000), 2.1f to Pair(6f, 0x22000000), 0f to Pair(25f, 0x33000000)).forEach { (angle, shadow) ->
            canvas.save()
            canvas.rotate(angle, sheet.centerX(), sheet.centerY())
            paint.shader = paperShader
            // The flat sheet's shadow falls 12 units down and the tilted sheets' only 2; clearing
            // it right after keeps it off the text drawn later.
            paint.setShadowLayer(shadow.first, 0f, if (angle == 0f) 12f else 2f, shadow.second)
            canvas.drawPath(sheetPath, paint)
            paint.clearShadowLayer()
            paint.shader = null
            canvas.restore()
        }

        paint.textSize = 38f
        paint.typeface = regular
        paint.textAlign = Paint.Align.CENTER
        paint.color = 0xFF909090.toInt()
        // Moving the baseline by half of ascent plus descent centres the glyph's font box on the
        // box centre.
        canvas.drawText("×", exit.centerX(), exit.centerY() - (paint.fontMetrics.ascent + paint.fontMetrics.descent) / 2f, paint)

        val title = data.optString("title", "Contrato de Trabalho")
        drawLabel(canvas, title, sheet.centerX(), 148f, 26f, 32.5f, true, true)

        val name = data.optString("name").replace('_', ' ')
        val employer = data.optString("employer")
        // The default text contains the employer and the name, so the spans below always find them
        // there; a custom intro gets highlights only if it contains those exact strings.
        val intro = data.optString("intro").ifEmpty { "Pelo presente instrumento, a empresa $employer e o(a) Sr(a). $name acordam a prestação de serviços conforme termos abaixo:\nO CONTRATADO se compromete a executar suas funções com profissionalismo, respeitando as normas da empresa. O contrato poderá ser rescindido a qualquer momento." }
        val spannable = SpannableStringBuilder(intro)
        listOf(employer, name).forEach { value ->
            val start = spannable.indexOf(value)
            // indexOf finds only the first occurrence, and an empty string would match at 0, hence
            // the emptiness check.
            if (value.isNotEmpty() && start >= 0) {
                spannable.setSpan(BackgroundColorSpan(0xFFE8DDC2.toInt()), start, start + value.length, 0)
                // Bold is applied when measuring as well as when drawing, so StaticLayout breaks
                // lines by the bold widths.
                spannable.setSpan(object : MetricAffectingSpan() {
                    override fun updateDrawState(textPaint: TextPaint) { textPaint.typeface = bold }
                    override fun updateMeasureState(textPaint: TextPaint) { textPaint.typeface = bold }
                }, start, start + value.length, 0)
            }
        }
        val measure = TextPaint(paint).apply {
            color = 0xFF111111.toInt()
            textSize = 19f
            typeface = regular
            textAlign = Paint.Align.LEFT
        }
        val designedContractLineHeight = 21.28f
        val measuredLineHeight = measure.fontMetrics.descent - measure.fontMetrics.ascent
        // The added spacing makes every line take exactly 21.28 units whatever the font's own
        // height; text wraps at 670 units.
        val layout = StaticLayout.Builder.obtain(spannable, 0, spannable.length, measure, 670)
            .setIncludePad(false)
            .setLineSpacing(designedContractLineHeight - measuredLineHeight, 1f)
            .build()
        canvas.save()
        // Align the first baseline as if each line were centred in a fixed line box.
        canvas.translate(sheet.left + 45f, 242.5f + (designedContractLineHeight - measuredLineHeight) / 2f - measure.fontMetrics.ascent - layout.getLineBaseline(0))
        layout.draw(canvas)
        canvas.restore()

        // The section top follows the intro's line count: five lines give 242.5 + 106.4 + 62 =
        // 410.9.
        val parties = 242.5f + layout.lineCount * 21.28f + 62f
        drawLabel(canvas, "IDENTIFICAÇÃO DAS PARTES", sheet.centerX(), parties, 26f, 31.2f, true, true)
        // Rows start below the 31.2-unit heading plus a 37-unit gap; the second row sits 36.15
        // lower, a 24.15 row plus 12.
        val rows = parties + 31.2f + 37f
        drawLabel(canvas, data.optString("partyLabel", "Contratado(a)"), sheet.left + 45f, rows, 21f, 24.15f)
        paint.typeface = bold; paint.textSize = 21f; paint.textAlign = Paint.Align.RIGHT; paint.color = Color.BLACK
        // Right-aligned at the inner margin, with the baseline centred in the same 24.15 row box
        // that drawLabel uses.
        canvas.drawText(name, sheet.right - 45f, rows + (24.15f - (paint.fontMetrics.descent - paint.fontMetrics.ascent)) / 2f - paint.fontMetrics.ascent, paint)
        drawLabel(canvas, data.optString("typeLabel", "Tipo"), sheet.left + 45f, rows + 36.15f, 21f, 24.15f)
        paint.typeface = bold; paint.textSize = 21f; paint.textAlign = Paint.Align.RIGHT
        canvas.drawText(data.optString("typeValue", "Prestação de Serviços"), sheet.right - 45f, rows + 36.15f + (24.15f - (paint.fontMetrics.descent - paint.fontMetrics.ascent)) / 2f - paint.fontMetrics.ascent, paint)

        drawLabel(canvas, "Assine abaixo (Seu primeiro nome):", sheet.centerX(), 870f, 20f, 23f, true, true)
        paint.typeface = script; paint.textSize = 45f; paint.textAlign = Paint.Align.CENTER
        // With nothing typed, the first name appears as a grey hint in the script font.
        paint.color = if (value.isEmpty()) 0xFFAAAAAA.toInt() else 0xFF252525.toInt()
        canvas.drawText(value.ifEmpty { first }, sheet.centerX(), signature.centerY() - (paint.fontMetrics.ascent + paint.fontMetrics.descent) / 2f, paint)
        paint.color = 0xFF999999.toInt(); paint.strokeWidth = 1f
        canvas.drawLine(signature.left, signature.bottom, signature.right, signature.bottom, paint)
        if (error.isNotEmpty()) text(canvas, error, sheet.centerX(), signature.bottom + 31f, 17f, center = true, color = 0xFFA32B2B.toInt())
        canvas.restore()
    }

    /**
     * oldTop is the top of a box rowHeight tall; the baseline centres the font's ascent-to-descent
     * height in it, so metrics spanning 24 in a 32.5 box start 4.25 below the top, minus ascent.
     */
    private fun drawLabel(canvas: Canvas, content: String, x: Float, oldTop: Float, size: Float, rowHeight: Float, strong: Boolean = false, center: Boolean = false) {
        paint.textSize = size; paint.typeface = if (strong) bold else regular
        val metrics = paint.fontMetrics
        text(canvas, content, x, oldTop + (rowHeight - (metrics.descent - metrics.ascent)) / 2f - metrics.ascent, size, strong, center)
    }

    override fun performClick(): Boolean { super.performClick(); return true }
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val x = (event.x - offsetX) / scale
        val y = (event.y - offsetY) / scale
        // Consuming DOWN keeps the rest of the gesture coming to this view.
        if (event.actionMasked == MotionEvent.ACTION_DOWN) { downX = x; downY = y; return true }
        if (event.actionMasked != MotionEvent.ACTION_UP) return true
        when {
            // Both ends must lie in the box, so a drag that starts elsewhere does nothing.
            exit.contains(x, y) && exit.contains(downX, downY) -> close()
            signature.contains(x, y) && signature.contains(downX, downY) -> {
                // The input needs an Activity: the view's own context if it is one, otherwise the
                // shared one; with neither, the tap is ignored.
                val activity = context as? Activity ?: HypeServices.activity ?: return true
                HypeTextInput.open(activity, "Seu primeiro nome", value, 24, true) { typed ->
                    if (!isAttachedToWindow) return@open
                    value = typed.trim()
                    // The comparison ignores case, so "first" matches "First"; sign runs only on a
                    // match, after the redraw is queued.
                    error = if (first.isEmpty() || !value.equals(first, ignoreCase = true)) "Assine com seu primeiro nome cadastrado." else ""
                    invalidate()
                    if (error.isEmpty()) sign(value)
                }
            }
        }
        performClick()
        return true
    }
}
