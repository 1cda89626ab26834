/*
 * Draws one step of an electrician job from a JSON snapshot and turns touches into step reports.
 * Job state is read once at construction into read-only fields: the current step, the selected and
 * required tool, the completion mask, the wiring strings and the scope values. The view never
 * advances that state itself; it only calls step with a step id and an optional body, so progress
 * has to arrive as new data from outside. onDraw paints a fixed 1320×720 design canvas into an
 * offscreen bitmap and scales it, letterboxed, into the view. onTouchEvent maps each touch back
 * through the same scale and offsets, chooses an interaction mode on ACTION_DOWN, builds up
 * turning, rubbing or holding while the finger moves, and reports on completion or release, with
 * every report throttled by a timestamp shared by all instances.
 */
package com.zalvator.game.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import org.json.JSONObject
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * step receives a step id and a text body, which is empty, an item index, a "wire,terminal" pair,
 * a ruler mark or a dial value. busy is polled before every report and on ACTION_DOWN, and while
 * it returns true no interaction starts. descend is called only from the button in the finished
 * state.
 */
internal class HypeElectricianView(
    context: Context,
    data: JSONObject,
    private val step: (Int, String) -> Unit,
    private val descend: () -> Unit,
    private val close: () -> Unit,
    private val busy: () -> Boolean
) : View(context) {
    /**
     * A missing "os" or "nui" section becomes an empty object, so every optInt below falls back to
     * its default (0 unless a default is given) instead of throwing.
     */
    private val os = data.optJSONObject("os") ?: JSONObject()
    private val nui = data.optJSONObject("nui") ?: JSONObject()
    private val hintText = data.optString("hint")
    private val type = nui.optInt("type")
    /**
     * The step id the player must perform next. Nearly every drawing branch, instruction, touch
     * target and report compares against it.
     */
    private val expected = nui.optInt("step")
    /**
     * needTool is the tool the step requires and tool is the one currently selected. While they
     * differ, ACTION_DOWN ignores the touch and autoTool asks for the switch.
     */
    private val needTool = nui.optInt("tool")
    private val tool = nui.optInt("cur")
    private val count = nui.optInt("n", 1)
    /**
     * Bit i marks sub-item i (wire, connector, cable end or tape segment) as done, read through
     * done(i). For example, mask 5 (binary 101) means items 0 and 2 are done.
     */
    private val mask = nui.optInt("mask")
    /**
     * One letter per terminal (F, N or T) sets each terminal's badge color and which wire it
     * accepts.
     */
    private val lay = nui.optString("lay", "FNT")
    /**
     * One character per terminal: the digit of the wire plugged into it, or '-' when empty. For
     * example, "1-0" means terminal 0 holds wire 1, terminal 1 is empty and terminal 2 holds wire
     * 0.
     */
    private val conn = nui.optString("conn", "---")
    private val cut = nui.optInt("cut", 1)
    /**
     * Limited to 1..6 because it sets the number of tape segments and the size of segmentRects.
     */
    private val segs = nui.optInt("segs", 3).coerceIn(1, 6)
    private val energized = nui.optInt("energized") == 1
    /**
     * All four scope values are limited to 1..9, the same range as the dial ticks, so the needle
     * and the wave stay in range.
     */
    private val scopeHeight = nui.optInt("scopeHeight", 5).coerceIn(1, 9)
    private val scopeWidth = nui.optInt("scopeWidth", 5).coerceIn(1, 9)
    private val targetHeight = nui.optInt("targetHeight", 5).coerceIn(1, 9)
    private val targetWidth = nui.optInt("targetWidth", 5).coerceIn(1, 9)
    private val mistakes = nui.optInt("mistakes")
    private val finished = nui.optInt("finished") == 1
    /**
     * A shock takes precedence over a failed test. A non-empty flash replaces the instruction in
     * the footer unless the job is finished.
     */
    private val flash = when {
        nui.optInt("shock") == 1 -> "CHOQUE!"
        nui.optInt("failed") == 1 -> "TESTE REPROVADO"
        else -> ""
    }
    private val born = SystemClock.elapsedRealtime()
    /**
     * One shared Paint is changed by every helper. Each helper sets the style, color and shader it
     * needs and resets any path effect, color filter, alpha, cap or join it changes, and new
     * helpers must do the same or they leak state into later draws.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val path = Path()
    /**
     * scale, left and top are written in onDraw and read in onTouchEvent to convert touches into
     * design coordinates. Before the first draw they map touches one to one.
     */
    private var scale = 1f
    private var left = 0f
    private var top = 0f
    /**
     * Indexed by tool id 0..6, the same ids used by needTool, tool, visibleTools and toolCell.
     */
    private val tools = arrayOf("Mãos", "Detector", "Chave de fenda", "Alicate", "Fita isolante", "Escova", "Spray")
    /**
     * Each row is left, top, width and height as fractions of the equipment sheet, indexed row * 3
     * + col by previewPhoto and equipmentAnchor.
     */
    private val previewGearBounds = arrayOf(
        floatArrayOf(0.020f, 0.015f, 0.300f, 0.430f),
        floatArrayOf(0.330f, 0.130f, 0.335f, 0.250f),
        floatArrayOf(0.670f, 0.140f, 0.330f, 0.230f),
        floatArrayOf(0.000f, 0.500f, 0.355f, 0.460f),
        floatArrayOf(0.360f, 0.420f, 0.307f, 0.550f),
        floatArrayOf(0.675f, 0.450f, 0.320f, 0.480f)
    )

    private val ink = 0xFFF6F2EC.toInt()
    private val dim = 0xFFF0E5D8.toInt()
    private val amber = 0xFFD8B087.toInt()
    private val red = 0xFFC93D3D.toInt()
    private val sage = 0xFF9DB29C.toInt()
    private val hairline = 0x2BFFFFFF
    private val dash = DashPathEffect(floatArrayOf(10f, 8f), 0f)
    private val wireNames = arrayOf("Fase", "Neutro", "Terra")
    private val wireColors = intArrayOf(0xFFD9483B.toInt(), 0xFF3F7FD9.toInt(), 0xFF3FA65B.toInt())
    /**
     * These rectangles and points are in design coordinates (1320×720), the same space the touch
     * handler converts into.
     */
    private val work = RectF(230f, 110f, 1290f, 600f)
    private val lever = RectF(1148f, 153f, 1260f, 401f)
    private val contact = floatArrayOf(700f, 531f)
    private val closeRect = RectF(1170f, 28f, 1290f, 72f)
    private val descendRect = RectF(559f, 401f, 858f, 445f)
    private val cableTint = intArrayOf(0xFFC95A50.toInt(), 0xFF7FABB8.toInt(), 0xFFBDB76F.toInt())
    /**
     * MULTIPLY with a brownish or grey color darkens the photo it is applied to. These tints are
     * used for the dirt overlay and for the burnt bulb.
     */
    private val dirtyTint = PorterDuffColorFilter(0xFF8A7B58.toInt(), PorterDuff.Mode.MULTIPLY)
    private val burntTint = PorterDuffColorFilter(0xFF6E655B.toInt(), PorterDuff.Mode.MULTIPLY)
    /**
     * Sheets come from the shared companion cache, so several views reuse one decoded bitmap. A
     * sheet that failed to load is null, and the draw helper that needs it then returns without
     * drawing.
     */
    private val toolSheet = art(context, "tools-photo-v2.png")
    private val gearSheet = art(context, "equipment-photo-v2.png")
    private val partSheet = art(context, "parts-photo.png")
    private val extraSheet = art(context, "extra-photo.png")
    private val wirePanelSheet = art(context, "box-energy308.png")
    private val wireFilters = HashMap<Int, ColorFilter?>()
    /**
     * Maps a tool id to its cell in the 4×2 tool sheet, counted row by row. For example, tool 3
     * maps to cell 0, which is column 0 and row 0.
     */
    private val toolCell = intArrayOf(6, 2, 1, 0, 3, 4, 5) // hands, detector, driver, pliers, tape, brush, spray
    private val cropMatrix = Matrix()
    private val cropSource = RectF()
    /**
     * 0 means no interaction. The mode is chosen once per gesture on ACTION_DOWN and is cleared on
     * ACTION_UP, on ACTION_CANCEL and when window focus is lost.
     */
    private var mode = 0 // 1 drag, 2 turn, 3 rub, 4 breaker, 5 detector, 6 scope dial
    /**
     * What the gesture acts on: a wire 0..2 or a cable end 0..1 when dragging, a rotate or rub
     * target index, or the fixed drag ids 6 (bulb), 7 (filter), 8 (cutter) and 9 (damaged cable).
     * It is -1 when nothing is held.
     */
    private var item = -1
    /**
     * sx and sy hold the ACTION_DOWN point, used to detect taps and lever pulls. fx and fy hold
     * the latest finger point, used for drawing and for rub distance.
     */
    private var sx = 0f
    private var sy = 0f
    private var fx = 0f
    private var fy = 0f
    /**
     * These are per-gesture accumulators, all reset on ACTION_DOWN. turned is the total absolute
     * angle in radians, rubbed is the distance travelled in design pixels, holdSince is the start
     * of the detector hold (0 when not holding), and turnMarks counts the quarter turns already
     * sounded.
     */
    private var lastAngle = 0f
    private var turned = 0f
    private var rubbed = 0f
    private var holdSince = 0L
    private var turnMarks = 0

    /**
     * Plays one opening audio cue chosen by priority: shock, then failed, then finished.
     */
    init {
        isClickable = true
        contentDescription = "Serviço de eletricista"
        HypeElectricianAudio.prepare(context)
        if (nui.optInt("shock") == 1) HypeElectricianAudio.play(10)
        else if (nui.optInt("failed") == 1) HypeElectricianAudio.play(1, 0L, 1f, 0.6f)
        else if (finished) HypeElectricianAudio.play(11)
    }

    /**
     * Posted on attach when the selected tool differs from the required one. It retries every 120
     * ms until ready() allows a report, then sends step 3 with the required tool id as its body.
     */
    private val autoTool = object : Runnable {
        override fun run() {
            // Stops once the view is detached, the job is finished or the tools already match, so
            // a stale post does nothing.
            if (!isAttachedToWindow || finished || tool == needTool) return
            if (ready()) fire(3, needTool.coerceIn(0, 6).toString()) else postDelayed(this, 120L)
        }
    }
    /**
     * Polls every 50 ms while the detector is held on the contact. After 900 ms of continuous hold
     * it reports the expected step once and clears holdSince so it cannot fire again in the same
     * hold.
     */
    private val detectorHold = object : Runnable {
        override fun run() {
            // Leaving mode 5, clearing holdSince or becoming busy ends the polling loop without a
            // report.
            if (!isAttachedToWindow || mode != 5 || holdSince == 0L || busy()) return
            if (SystemClock.elapsedRealtime() - holdSince >= 900L) {
                fire(expected)
                holdSince = 0L
                invalidate()
            } else { invalidate(); postDelayed(this, 50L) }
        }
    }

    /**
     * The toolbox offers only the hands (tool 0) on the scope steps. Otherwise the choice depends
     * on the job type, always including hands and detector.
     */
    private val visibleTools = when (expected) {
        60, 61 -> intArrayOf(0)
        else -> when (type) {
            0, 1 -> intArrayOf(0, 1, 2, 3)
            2 -> intArrayOf(0, 1, 4, 5)
            3 -> intArrayOf(0, 1, 2, 5, 6)
            else -> intArrayOf(0, 1, 2)
        }
    }

    /**
     * Connector points are places in the equipment photo converted to design space. For the left
     * lug, equipmentAnchor gives roughly (368, 341).
     */
    private val cableAnchors = arrayOf(
        equipmentAnchor(1, 0, 548f, 242f, 280f, 172f, 800f, 394f), // aircon left lug
        equipmentAnchor(1, 0, 984f, 250f, 280f, 172f, 800f, 394f)  // aircon right lug
    )
    private val previewWireColors = intArrayOf(0xFFD64B42.toInt(), 0xFF59AADA.toInt(), 0xFFDDC94F.toInt())
    /**
     * Spreads the segments evenly over 699 px. With segs = 3, slot is 233, the centres are about
     * 428, 661 and 894, and half is min(62, 62.9) = 62, so each rectangle is 124 px wide.
     */
    private val segmentRects = Array(segs) { index ->
        val slot = 699f / segs
        val x = 311.5f + slot * (index + 0.5f)
        val half = min(62f, slot * 0.27f)
        RectF(x - half, 299f, x + half, 351f)
    }
    private val cable = RectF(300f, 303f, 1010f, 347f)
    private val bin = RectF(300f, 470f, 540f, 580f)
    private val unit = RectF(419f, 242f, 902f, 414f)
    /**
     * For type 4 the screw point follows the photo drawn at (430, 151, 515, 440). Other types use
     * a fixed point.
     */
    private val screw = if (type == 4) equipmentAnchor(1, 1, 814f, 479f, 430f, 151f, 515f, 440f) else floatArrayOf(923f, 205f)
    private val filterIn = RectF(410f, 235f, 910f, 420f)
    private val filterOut = RectF(410f, 470f, 900f, 590f)
    private val bulb = floatArrayOf(700f, 330f)
    private val testButton = RectF(560f, 470f, 840f, 550f)
    private val previewFace = HypeOrgStyle.face(context)
    /**
     * The offscreen canvas and bitmap that onDraw paints into before scaling onto the screen. The
     * bitmap is released on detach.
     */
    private val logicalCanvas = Canvas()
    private var logicalBitmap: Bitmap? = null
    private val logicalDestination = RectF()
    private val finalBitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG)

    /**
     * Starts the automatic tool request only when a switch is actually needed.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (!finished && tool != needTool) post(autoTool)
    }

    /**
     * Tests bit i of mask. For example, with mask 2, done(0) is false and done(1) is true.
     */
    private fun done(i: Int) = mask and (1 shl i) != 0
    /**
     * Clears the shader, because vfill leaves gradients cached and a shader left on the paint
     * would override the plain color.
     */
    private fun fill(c: Int) { paint.color = c; paint.style = Paint.Style.FILL; paint.shader = null }

    private fun stroke(c: Int, w: Float) { paint.color = c; paint.style = Paint.Style.STROKE; paint.strokeWidth = w }

    private fun box(c: Canvas, r: RectF, color: Int, radius: Float = 12f) {
        fill(color); c.drawRoundRect(r, radius, radius, paint)
    }

    /**
     * The border style is chosen by color alone: amber or 0x88E8BE80 passes true to cardBorder,
     * and any other color passes false.
     */
    private fun edge(c: Canvas, r: RectF, color: Int, radius: Float = 12f, width: Float = 1.5f) =
        HypeJobTheme.cardBorder(c, paint, r, color == amber || color == 0x88E8BE80.toInt(), radius)

    private fun text(c: Canvas, s: String, x: Float, y: Float, size: Float = 15f, color: Int = 0xFFF2F4F6.toInt(), bold: Boolean = false, center: Boolean = false) =
        HypeJobTheme.text(c, paint, s, x, y, size, color, bold, center)

    /**
     * Tools are stacked 70 px apart in the order of visibleTools. For example, with [0, 1, 4, 5],
     * tool 4 sits at index 2, so its rectangle is (30, 252, 200, 312). A tool that is not visible
     * gets an empty RectF, which contains no touch.
     */
    private fun toolRect(i: Int): RectF {
        val index = visibleTools.indexOf(i)
        if (index < 0) return RectF()
        val y = 112f + index * 70f
        return RectF(30f, y, 200f, y + 60f)
    }
    /**
     * Wire rows and terminal rows both step 120 px, so wire i and terminal i share a row band.
     */
    private fun wireRect(i: Int) = RectF(409f, 169f + i * 120f, 521f, 281f + i * 120f)
    private fun terminalRect(i: Int) = RectF(858f, 160f + i * 120f, 988f, 290f + i * 120f)
    private fun connector(i: Int) = cableAnchors[i]
    /**
     * End 0 is on the left and end 1 on the right, matching the order of the connectors.
     */
    private fun endRect(i: Int) = if (i == 0) RectF(330f, 420f, 470f, 500f) else RectF(850f, 420f, 990f, 500f)
    private fun segRect(i: Int) = segmentRects[i]

    /**
     * Instruction text per step id for the footer. Unknown ids show the hint from the data.
     */
    private fun instruction() = when (expected) {
        1 -> "Puxe a chave para BAIXO para desligar a energia."
        2 -> "Encoste o detector no contato e segure para provar a ausência de tensão."
        10 -> "Com o alicate, leve cada fio ao borne correto: F fase, N neutro, T terra."
        11 -> "Com a chave de fenda, gire em cada borne para apertar o parafuso."
        20 -> "Com a chave de fenda, gire nos dois conectores para soltar o cabo."
        22 -> "Arraste o cabo danificado para o descarte."
        23 -> "Com o alicate, corte o cabo novo na marca $cut da régua."
        24 -> "Com o alicate, passe sobre cada ponta para decapar."
        25 -> "Leve cada ponta do cabo novo ao seu conector."
        27 -> "Com a chave de fenda, gire nos dois conectores para apertar."
        30 -> "Com a escova, limpe o trecho antes de isolar."
        31 -> "Com a fita, dê voltas em cada trecho desencapado até cobrir."
        40 -> "Com a chave de fenda, solte o parafuso da tampa."
        41 -> "Puxe o filtro para fora."
        42 -> "Com a escova, esfregue o filtro até sair a sujeira."
        43 -> "Com o spray, passe pelas aletas do aparelho."
        44 -> "Recoloque o filtro no aparelho."
        45 -> "Com a chave de fenda, aperte o parafuso da tampa."
        50 -> "Com a chave de fenda, abra a luminária."
        51 -> "Gire a lâmpada queimada para desrosquear."
        52 -> "Arraste a lâmpada queimada para o descarte."
        53 -> "Gire no soquete para rosquear a lâmpada nova."
        54 -> "Com a chave de fenda, feche a luminária."
        60 -> "Ajuste HEIGHT de 1 a 9 ate a onda laranja alcancar a referencia verde."
        61 -> "Ajuste WIDTH de 1 a 9 ate a frequencia laranja coincidir com a referencia verde."
        90 -> "Empurre a chave para CIMA para religar a energia."
        91 -> if (type <= 2) "Teste final: encoste o detector no contato e segure." else "Toque no equipamento para verificar o funcionamento."
        0 -> "Serviço concluído."
        else -> hintText
    }

    /**
     * Maps the source rectangle of the sheet onto target with a FILL matrix, which may stretch,
     * and clips to target so no other part of the sheet draws outside it.
     */
    private fun drawCrop(c: Canvas, sheet: Bitmap, l: Float, t: Float, r: Float, b: Float, target: RectF) {
        cropSource.set(l, t, r, b)
        cropMatrix.setRectToRect(cropSource, target, Matrix.ScaleToFit.FILL)
        c.save()
        c.clipRect(target)
        c.drawBitmap(sheet, cropMatrix, paint)
        c.restore()
    }

    /**
     * Sheet coordinates are given in a 1536-px-wide space and rescaled by the real sheet width, so
     * a smaller or larger sheet still crops the same region. The crop is fitted inside (x, y, w,
     * h) with its aspect kept and centred. alpha and tint apply only to this draw and are reset
     * afterwards.
     */
    private fun gear(c: Canvas, l: Int, t: Int, r: Int, b: Int, x: Float, y: Float, w: Float, h: Float,
                     alpha: Int = 255, tint: ColorFilter? = null) {
        val sheet = gearSheet ?: return
        val sourceScale = sheet.width / 1536f
        src.set((l * sourceScale).toInt(), (t * sourceScale).toInt(), (r * sourceScale).toInt(), (b * sourceScale).toInt())
        val sourceW = r - l
        val sourceH = b - t
        // For example, a 410×433 crop into a 150×158.5 box gives fit = min(0.366, 0.366), so it
        // fills the box almost exactly.
        val fit = min(w / sourceW, h / sourceH)
        val outW = sourceW * fit
        val outH = sourceH * fit
        dst.set(x + (w - outW) / 2f, y + (h - outH) / 2f, x + (w + outW) / 2f, y + (h + outH) / 2f)
        paint.style = Paint.Style.FILL
        paint.shader = null
        paint.color = 0xFFFFFFFF.toInt()
        // alpha is set after color, because setting the color also resets the alpha to that of the
        // color.
        paint.alpha = alpha
        paint.colorFilter = tint
        drawCrop(c, sheet, l * sourceScale, t * sourceScale, r * sourceScale, b * sourceScale, dst)
        paint.colorFilter = null
        paint.alpha = 255
    }

    /**
     * Same cropping as gear, but in a 1280-wide coordinate space. With contain false the crop is
     * stretched to fill the box exactly instead of being fitted.
     */
    private fun part(c: Canvas, l: Int, t: Int, r: Int, b: Int, x: Float, y: Float, w: Float, h: Float, contain: Boolean = true) {
        val sheet = partSheet ?: return
        val sourceScale = sheet.width / 1280f
        src.set((l * sourceScale).toInt(), (t * sourceScale).toInt(), (r * sourceScale).toInt(), (b * sourceScale).toInt())
        if (contain) {
            val fit = min(w / (r - l), h / (b - t))
            val outW = (r - l) * fit
            val outH = (b - t) * fit
            dst.set(x + (w - outW) / 2f, y + (h - outH) / 2f, x + (w + outW) / 2f, y + (h + outH) / 2f)
        } else dst.set(x, y, x + w, y + h)
        paint.style = Paint.Style.FILL
        paint.shader = null
        paint.color = 0xFFFFFFFF.toInt()
        drawCrop(c, sheet, l * sourceScale, t * sourceScale, r * sourceScale, b * sourceScale, dst)
    }

    /**
     * Same cropping as part, in a 1536-wide coordinate space, with an optional color filter that
     * is cleared afterwards.
     */
    private fun extra(
        c: Canvas,
        l: Int,
        t: Int,
        r: Int,
        b: Int,
        x: Float,
        y: Float,
        w: Float,
        h: Float,
        contain: Boolean = true,
        tint: ColorFilter? = null
    ) {
        val sheet = extraSheet ?: return
        val sourceScale = sheet.width / 1536f
        src.set((l * sourceScale).toInt(), (t * sourceScale).toInt(), (r * sourceScale).toInt(), (b * sourceScale).toInt())
        if (contain) {
            val fit = min(w / (r - l), h / (b - t))
            val outW = (r - l) * fit
            val outH = (b - t) * fit
            dst.set(x + (w - outW) / 2f, y + (h - outH) / 2f, x + (w + outW) / 2f, y + (h + outH) / 2f)
        } else dst.set(x, y, x + w, y + h)
        paint.style = Paint.Style.FILL
        paint.shader = null
        paint.color = 0xFFFFFFFF.toInt()
        paint.colorFilter = tint
        drawCrop(c, sheet, l * sourceScale, t * sourceScale, r * sourceScale, b * sourceScale, dst)
        paint.colorFilter = null
    }

    /**
     * The tape is drawn at full width, which follows from the crop's 585:238 aspect, and is
     * clipped to the first shown pixels from left, so the reveal grows with shown without
     * squashing the image.
     */
    private fun tapePhoto(c: Canvas, left: Float, cx: Float, cy: Float, h: Float, shown: Float) {
        if (shown <= 0f) return
        val w = h * 585f / 238f
        c.save()
        c.clipRect(left, cy - h / 2f, left + shown, cy + h / 2f)
        part(c, 630, 260, 1215, 498, cx - w / 2f, cy - h / 2f, w, h, false)
        c.restore()
    }

    /**
     * Fits one 4×2 grid cell into a size × size square, keeping the cell's aspect. An id outside
     * 0..6 is clamped before the lookup.
     */
    private fun toolPhoto(c: Canvas, id: Int, cx: Float, cy: Float, size: Float) {
        val sheet = toolSheet ?: return
        val cell = toolCell[id.coerceIn(0, 6)]
        val cellW = sheet.width / 4f
        val cellH = sheet.height / 2f
        val fit = min(size / cellW, size / cellH)
        val w = cellW * fit
        val h = cellH * fit
        dst.set(cx - w / 2f, cy - h / 2f, cx + w / 2f, cy + h / 2f)
        paint.style = Paint.Style.FILL; paint.shader = null; paint.color = 0xFFFFFFFF.toInt()
        val col = cell % 4; val row = cell / 4
        drawCrop(c, sheet, col * cellW, row * cellH, (col + 1) * cellW, (row + 1) * cellH, dst)
    }

    private val tmp = RectF()
    private val src = Rect()
    private val dst = RectF()
    private val shaders = HashMap<Int, Shader>()
    /**
     * Gradients are cached by key and built from the first call's rectangle and colors, so a key
     * must always be used with the same vertical bounds and colors. A different rectangle under
     * the same key reuses the old gradient.
     */
    private fun vfill(c: Canvas, key: Int, r: RectF, top: Int, bottom: Int, radius: Float = 14f) {
        paint.style = Paint.Style.FILL; paint.color = 0xFFFFFFFF.toInt()
        paint.shader = shaders.getOrPut(key) { LinearGradient(0f, r.top, 0f, r.bottom, top, bottom, Shader.TileMode.CLAMP) }
        c.drawRoundRect(r, radius, radius, paint); paint.shader = null
    }
    private fun card(c: Canvas, r: RectF, radius: Float = 12f, border: Int = hairline) {
        box(c, r, 0x70211B17, radius)
        edge(c, r, border, radius)
    }
    /**
     * Draws a dashed guide circle, then a red arc from 12 o'clock going clockwise for the progress
     * fraction. A progress above 1 is capped at a full circle.
     */
    private fun ring(c: Canvas, x: Float, y: Float, r: Float, progress: Float) {
        stroke(0x99D8B087.toInt(), 2.5f); paint.pathEffect = dash; c.drawCircle(x, y, r, paint); paint.pathEffect = null
        if (progress > 0f) {
            stroke(red, 5f); paint.strokeCap = Paint.Cap.ROUND
            tmp.set(x - r, y - r, x + r, y + r)
            c.drawArc(tmp, -90f, 360f * progress.coerceAtMost(1f), false, paint)
            paint.strokeCap = Paint.Cap.BUTT
        }
        paint.style = Paint.Style.FILL
    }
    private fun dashed(c: Canvas, r: RectF, color: Int, radius: Float = 12f) {
        stroke(color, 2.5f); paint.pathEffect = dash; c.drawRoundRect(r, radius, radius, paint); paint.pathEffect = null; paint.style = Paint.Style.FILL
    }
    /**
     * 3π radians, a turn and a half, is the threshold that onTouchEvent uses to report. For
     * example, turned = 1.5π gives 0.5.
     */
    private fun turnProgress() = (turned / (Math.PI.toFloat() * 3f)).coerceIn(0f, 1f)
    /**
     * 1600 design pixels of rubbing, the threshold used to report. For example, rubbed = 400 gives
     * 0.25.
     */
    private fun rubProgress() = (rubbed / 1600f).coerceIn(0f, 1f)

    /**
     * Draws a dark outline, the colored body and a thin highlight along one path. Segments shorter
     * than 1 px are skipped.
     */
    private fun cableLine(c: Canvas, x1: Float, y1: Float, x2: Float, y2: Float, color: Int, width: Float, curved: Boolean = true) {
        val dx = x2 - x1; val dy = y2 - y1
        if (hypot(dx.toDouble(), dy.toDouble()).toFloat() < 1f) return
        path.reset(); path.moveTo(x1, y1)
        if (curved) {
            // The bend is 22% of the vertical gap, capped at ±72 px, so tall cables do not loop.
            // For example, dy = 400 gives 88, which is capped to 72.
            val pull = (dy * 0.22f).coerceIn(-72f, 72f)
            path.cubicTo(x1 + dx * 0.34f, y1 + pull, x1 + dx * 0.66f, y2 - pull, x2, y2)
        } else path.lineTo(x2, y2)
        paint.shader = null
        paint.style = Paint.Style.STROKE
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeJoin = Paint.Join.ROUND
        paint.color = 0xCC050607.toInt(); paint.strokeWidth = width + 7f; c.drawPath(path, paint)
        paint.color = color; paint.strokeWidth = width; c.drawPath(path, paint)
        paint.color = 0x44FFFFFF; paint.strokeWidth = max(1.5f, width * 0.18f); c.drawPath(path, paint)
        paint.strokeCap = Paint.Cap.BUTT; paint.strokeJoin = Paint.Join.MITER
        paint.style = Paint.Style.FILL
    }

    /**
     * The copper crop is drawn at least at its natural width (585:208 aspect times h) and then
     * clipped to len, so short lengths show a cut-off piece rather than a squashed one. A length
     * of zero or less draws nothing.
     */
    private fun copper(c: Canvas, x: Float, y: Float, len: Float, h: Float = 12f) {
        if (len <= 0f) return
        val w = max(len, h * 585f / 208f)
        c.save()
        c.clipRect(x, y - h / 2, x + len, y + h / 2)
        part(c, 30, 812, 615, 1020, x, y - h / 2, w, h, false)
        c.restore()
    }

    /**
     * While being turned, the head rotates with the accumulated angle. A finished screw sits at 0°
     * with a sage ring, and an unfinished one is drawn rotated by 38°. The active guide ring shows
     * turn progress only while this screw is the gesture's item.
     */
    private fun screwHead(c: Canvas, x: Float, y: Float, ok: Boolean, active: Boolean, idx: Int, radius: Float = 22f) {
        val spinning = active && mode == 2 && item == idx
        c.save()
        c.translate(x, y)
        c.rotate(if (spinning) Math.toDegrees(turned.toDouble()).toFloat() else if (ok) 0f else 38f)
        part(c, 120, 155, 525, 563, -radius, -radius, radius * 2f, radius * 2f)
        c.restore()
        if (ok) { stroke(sage, 3f); c.drawCircle(x, y, radius + 7f, paint); paint.style = Paint.Style.FILL }
        if (active) ring(c, x, y, radius + 18f, if (spinning) turnProgress() else 0f)
    }
    /**
     * Ruler mark m lies at x = 330 + 110m, so marks 1..5 fall at 440, 550, 660, 770 and 880.
     */
    private fun markX(m: Int) = 330f + m * 110f

    /**
     * Centered text with a drop shadow. The align is put back to LEFT because other helpers rely
     * on it.
     */
    private fun previewText(c: Canvas, s: String, x: Float, y: Float, size: Float = 17f) {
        fill(0xFFF1F0EB.toInt())
        paint.textSize = size
        paint.typeface = previewFace
        paint.textAlign = Paint.Align.CENTER
        paint.setShadowLayer(5f, 0f, 1f, 0xFF000000.toInt())
        c.drawText(s, x, y, paint)
        paint.clearShadowLayer()
        paint.textAlign = Paint.Align.LEFT
    }

    /**
     * Crops equipment cell (col, row) using the fractional bounds and fits it inside the box with
     * a 12 px inset on each side.
     */
    private fun previewPhoto(c: Canvas, col: Int, row: Int, x: Float, y: Float, w: Float, h: Float) {
        val sheet = gearSheet ?: return
        val rel = previewGearBounds[row * 3 + col]
        src.set(
            (rel[0] * sheet.width).toInt(), (rel[1] * sheet.height).toInt(),
            ((rel[0] + rel[2]) * sheet.width).toInt(), ((rel[1] + rel[3]) * sheet.height).toInt()
        )
        val sourceW = rel[2] * sheet.width
        val sourceH = rel[3] * sheet.height
        val fit = min((w - 24f) / sourceW, (h - 24f) / sourceH)
        val outW = sourceW * fit
        val outH = sourceH * fit
        dst.set(x + (w - outW) / 2f, y + (h - outH) / 2f, x + (w + outW) / 2f, y + (h + outH) / 2f)
        fill(0xFFFFFFFF.toInt())
        drawCrop(
            c, sheet, rel[0] * sheet.width, rel[1] * sheet.height,
            (rel[0] + rel[2]) * sheet.width, (rel[1] + rel[3]) * sheet.height, dst
        )
    }

    /**
     * Nine-slice draw: the 64 px source corners map to fixed 40 px target corners, and the edges
     * and centre stretch. For example, column 1 takes source x from 64 to width-64 and draws it
     * over x 325..985.
     */
    private fun previewWirePanel(c: Canvas) {
        val sheet = wirePanelSheet ?: return
        fill(0xFFFFFFFF.toInt())
        paint.colorFilter = null
        paint.alpha = 255
        val south = 64f
        // Nine-slice: fixed 64px corners, stretched edges and centre.
        for (row in 0 until 3) {
            for (col in 0 until 3) {
                val left = when (col) { 0 -> 0f; 1 -> south; else -> sheet.width - south }
                val right = when (col) { 0 -> south; 1 -> sheet.width - south; else -> sheet.width.toFloat() }
                val top = when (row) { 0 -> 0f; 1 -> south; else -> sheet.height - south }
                val bottom = when (row) { 0 -> south; 1 -> sheet.height - south; else -> sheet.height.toFloat() }
                val targetLeft = when (col) { 0 -> 285f; 1 -> 325f; else -> 985f }
                val targetRight = when (col) { 0 -> 325f; 1 -> 985f; else -> 1025f }
                val targetTop = when (row) { 0 -> 145f; 1 -> 185f; else -> 505f }
                val targetBottom = when (row) { 0 -> 185f; 1 -> 505f; else -> 545f }
                dst.set(targetLeft, targetTop, targetRight, targetBottom)
                drawCrop(c, sheet, left, top, right, bottom, dst)
            }
        }
    }

    /**
     * Converts a point given in the equipment sheet's pixels into design space with the same fit
     * and centring that previewPhoto uses, assuming a 1536×1024 sheet. For the aircon left lug,
     * fit = min(776/514.6, 370/256) ≈ 1.445, giving x ≈ 280 + 28.2 + 59.4 = 367.6 and y ≈ 172 + 12
     * + 157.4 = 341.4.
     */
    private fun equipmentAnchor(col: Int, row: Int, photoX: Float, photoY: Float, x: Float, y: Float, w: Float, h: Float): FloatArray {
        val rel = previewGearBounds[row * 3 + col]
        val sourceW = rel[2] * 1536f
        val sourceH = rel[3] * 1024f
        val fit = min((w - 24f) / sourceW, (h - 24f) / sourceH)
        return floatArrayOf(
            x + (w - sourceW * fit) / 2f + (photoX - rel[0] * 1536f) * fit,
            y + (h - sourceH * fit) / 2f + (photoY - rel[1] * 1024f) * fit
        )
    }

    private fun cue(c: Canvas, x: Float, y: Float, r: Float = 28f) {
        stroke(0x70FFFFFF, 1.5f); c.drawCircle(x, y, r, paint); paint.style = Paint.Style.FILL
    }

    /**
     * The screw spins only while it is the current turn target. Unfinished screws get a guide
     * circle, and with no gesture under way a screwdriver photo as a hint.
     */
    private fun previewScrew(c: Canvas, x: Float, y: Float, idx: Int) {
        c.save(); c.translate(x, y)
        c.rotate(if (mode == 2 && item == idx) Math.toDegrees(turned.toDouble()).toFloat() else 0f)
        part(c, 120, 155, 525, 563, -22f, -22f, 44f, 44f); c.restore()
        if (!done(idx)) { cue(c, x, y, 28f); if (mode == 0) toolPhoto(c, 2, x + 12f, y - 32f, 84f) }
    }

    /**
     * A three-pass stroke (dark outline, colored core, light highlight) along an S-curve from the
     * wire's start to its end point.
     */
    private fun previewWire(c: Canvas, x: Float, y: Float, ex: Float, ey: Float, color: Int) {
        path.reset(); path.moveTo(x, y); path.cubicTo(x + 110f, y + 18f, ex - 120f, ey + 18f, ex, ey)
        stroke(0xFF111111.toInt(), 18f); paint.strokeCap = Paint.Cap.ROUND; c.drawPath(path, paint)
        stroke(color, 12f); c.drawPath(path, paint)
        stroke(0x45FFFFFF, 2f); c.drawPath(path, paint)
        paint.strokeCap = Paint.Cap.BUTT; paint.style = Paint.Style.FILL
    }

    /**
     * Rotates the canvas to the segment's angle and stretches the cable crop along its length, so
     * any direction draws the same strip.
     */
    private fun previewCable(c: Canvas, x: Float, y: Float, ex: Float, ey: Float, w: Float = 14f) {
        c.save()
        c.translate(x, y)
        c.rotate(Math.toDegrees(atan2(ey - y, ex - x).toDouble()).toFloat())
        extra(c, 32, 225, 560, 310, 0f, -w / 2f, hypot(ex - x, ey - y), w, contain = false)
        c.restore()
    }

    private fun previewFilter(c: Canvas, x: Float, y: Float) = gear(c, 30, 555, 514, 648, x, y, 448f, 87f)

    private fun previewLamp(c: Canvas, x: Float, y: Float) = gear(c, 630, 600, 743, 785, x - 37f, y - 65f, 74f, 130f)

    /**
     * Picture-mode instruction per step. Ids without their own text fall back to instruction().
     */
    private fun previewInstruction() = when (expected) {
        10 -> "Puxe a ponta do fio e encaixe no conector da mesma cor."
        11 -> "Gire a chave de fenda sobre cada parafuso para prender os fios."
        20 -> "Solte os dois parafusos dos terminais."
        22 -> "Arraste o cabo danificado para a bandeja de descarte."
        23 -> "Use o alicate para cortar na marca indicada."
        24 -> "Esfregue o alicate nas duas pontas para retirar a isolação."
        25 -> "Arraste as pontas do cabo até os terminais."
        27 -> "Aperte os dois parafusos dos terminais."
        30 -> "Passe a escova sobre o cabo para limpar."
        31 -> when (segs) { 1 -> "Gire a fita sobre o trecho de cobre exposto."; 3 -> "Gire a fita sobre os três trechos de cobre exposto."; else -> "Gire a fita sobre os trechos de cobre exposto." }
        40 -> "Solte o parafuso da tampa do aparelho."
        41 -> "Arraste o filtro para a bancada abaixo."
        42 -> "Esfregue a escova no filtro para limpar."
        43 -> "Passe o spray sobre as aletas do aparelho."
        44 -> "Arraste o filtro limpo de volta para o aparelho."
        45 -> "Aperte o parafuso da tampa."
        50 -> "Solte o parafuso da tampa da luminária."
        51 -> "Gire a lâmpada queimada para desenroscar."
        52 -> "Arraste a lâmpada queimada até a bandeja de descarte."
        53 -> "Gire a lâmpada nova para rosquear no soquete."
        54 -> "Aperte o parafuso da luminária."
        1 -> "Desligue a energia na chave geral à direita."
        2 -> "Segure o detector no contato para verificar a ausência de tensão."
        90 -> "Religue a energia na chave geral à direita."
        91 -> when {
            type < 3 -> "Segure o detector no contato para confirmar o funcionamento."
            else -> "Toque no equipamento para verificar o funcionamento."
        }
        else -> instruction()
    }

    /**
     * Everything is drawn into the fixed-size buffer first and then blitted once, so all layout
     * numbers and touch areas stay in design units whatever the view size.
     */
    override fun onDraw(screen: Canvas) {
        super.onDraw(screen)
        if (width == 0 || height == 0) return

        // Everything is drawn on a fixed 1320×720 canvas, then scaled into the view.
        val designWidth = 1320f
        val designHeight = 720f
        // The fit is uniform and the leftover space is split evenly. For example, a 2640×1080 view
        // gives scale 1.5, left 330 and top 0.
        scale = min(width / designWidth, height / designHeight)
        left = (width - designWidth * scale) / 2f
        top = (height - designHeight * scale) / 2f
        // The buffer is made once and reused on every frame until the view is detached.
        val buffer = logicalBitmap ?: Bitmap.createBitmap(1320, 720, Bitmap.Config.ARGB_8888).also {
            logicalBitmap = it
            logicalCanvas.setBitmap(it)
        }
        val c = logicalCanvas
        // Clears the buffer to transparent, since it keeps the previous frame's pixels.
        c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

        c.save()

        // The scope steps replace the whole equipment scene.
        if (expected == 60 || expected == 61) {
            drawScope(c)
        } else {
            when (type) {
                // Type 0 wiring panel. A wire whose digit appears in conn is drawn into its
                // terminal row, and a loose wire is drawn short with a bare copper tip unless it
                // is the wire being dragged.
                0 -> {
                    previewWirePanel(c)
                    val colors = previewWireColors
                    for (i in 0 until 3) {
                        val y = 225f + i * 120
                        // target is the terminal whose conn character is this wire's digit, or -1
                        // when the wire is loose.
                        val target = conn.indexOf(('0' + i))
                        if (target >= 0) previewWire(c, 360f, y, 923f, 225f + target * 120, colors[i])
                        else if (mode != 1 || item != i) {
                            previewWire(c, 360f, y, 465f, y, colors[i])
                            part(c, 30, 812, 615, 1020, 452f, y - 7f, 24f, 14f, false)
                            if (expected == 10) cue(c, 465f, y, 23f)
                        }
                        extra(c, 610, 112, 1040, 403, 878f, y - 30f, 95f, 60f)
                        val code = lay.getOrElse(i) { '?' }
                        // The terminal dot takes the wire color that matches its lay letter.
                        // Unknown letters are grey.
                        fill(when (code) { 'F' -> colors[0]; 'N' -> colors[1]; 'T' -> colors[2]; else -> 0xFF888888.toInt() })
                        c.drawCircle(923f, y, 8f, paint)
                        if (expected == 11) previewScrew(c, 923f, y, i)
                        if (expected == 10 && target < 0) cue(c, 923f, y, 31f)
                    }
                }
                1 -> previewPhoto(c, 1, 0, 280f, 172f, 800f, 394f)
                2 -> drawTape(c)
                3 -> previewPhoto(c, 0, 1, 430f, 151f, 515f, 440f)
                else -> previewPhoto(c, 1, 1, 430f, 151f, 515f, 440f)
            }

            // The breaker panel photo is always shown, and its lever sits higher when energized.
            previewPhoto(c, 2, 1, 1126f, 175f, 154f, 264f)
            extra(c, 1245, 536, 1425, 912, 1185f, if (energized) 286f else 334f, 38f, 48f)

            if (expected == 1 || expected == 90) cue(c, 1204f, if (energized) 307f else 355f, 32f)

            // On the loosen and tighten steps the two connector screws are drawn at the
            // photo-anchored cable points.
            if (expected == 20 || expected == 27) {
                for (i in 0 until 2) {
                    val p = connector(i)
                    previewScrew(c, p[0], p[1], i)
                }
            }
            if (expected == 23) {
                extra(c, 33, 695, 560, 795, 425f, 194f, 440f, 60f)
                stroke(0xFFE2DDD5.toInt(), 1f)
                c.drawLine(markX(cut), 247f, markX(cut), 392f, paint)
                paint.style = Paint.Style.FILL
            }
            if (expected == 24 || expected == 25) {
                part(c, 30, 812, 615, 1020, 360f, 453f, 60f, 14f, false)
                part(c, 30, 812, 615, 1020, 880f, 453f, 60f, 14f, false)
            }
            if (expected == 22 || expected == 52) { extra(c, 615, 552, 1050, 895, 320f, 460f, 180f, 120f); }
            if (expected == 40 || expected == 45) previewScrew(c, 923f, 205f, 0)
            if ((expected == 41 || expected == 42 || expected == 44) && expected != 41 && mode != 1) previewFilter(c, 430f, 488f)
            if (expected == 50 || expected == 54) previewScrew(c, screw[0], screw[1], 0)
            if (expected == 51 || expected == 53) {
                if (expected == 53) previewLamp(c, 700f, 330f)
                cue(c, 700f, 330f, 50f)
            }
            // Detector steps: the contact with its cue and, while held, a progress arc that fills
            // over 900 ms.
            if (expected == 2 || (expected == 91 && type <= 2)) {
                extra(c, 1215, 145, 1450, 376, 685f, 516f, 30f, 30f)
                cue(c, 700f, 531f, 23f)
                if (mode == 5 && holdSince != 0L) {
                    val p = ((SystemClock.elapsedRealtime() - holdSince) / 900f).coerceAtMost(1f)
                    stroke(0xFFF2F0DF.toInt(), 3f)
                    tmp.set(673f, 504f, 727f, 558f); c.drawArc(tmp, -90f, 360f * p, false, paint)
                    paint.style = Paint.Style.FILL
                }
            }
            if (expected == 91 && type >= 3) cue(c, 700f, 330f, 32f)

            // While dragging, the held object follows the finger: a wire on step 10 of type 0, the
            // filter for type 3, the lamp for type 4, otherwise a short cable piece.
            if (mode == 1) {
                if (type == 0 && expected == 10) {
                    previewWire(c, 360f, item * 120 + 225f, fx, fy, previewWireColors[item])
                    part(c, 30, 812, 615, 1020, fx - 8f, fy - 7f, 24f, 14f, false)
                } else if (type == 3) previewFilter(c, fx - 150f, fy - 52f)
                else if (type == 4) previewLamp(c, fx, fy)
                else previewCable(c, fx - 75f, fy, fx + 75f, fy, 20f)
            }
            // During any gesture the required tool's photo follows the finger, slightly offset.
            if (mode in 1..5) toolPhoto(c, needTool, fx + 18f, fy + 7f, 73.2f)
        }

        // The footer shows the finished message first, then the shock or failure flash, then the
        // step instruction.
        previewText(
            c, if (finished) "Pronto. O equipamento voltou a funcionar." else if (flash.isNotEmpty()) flash else previewInstruction(),
            660f, 666f
        )
        if (finished) previewText(c, "Continuar", 708f, 430f, 15f)

        c.restore()
        // The destination keeps the design aspect, so the same left, top and scale invert touches
        // exactly.
        logicalDestination.set(left, top, left + designWidth * scale, top + designHeight * scale)
        screen.drawBitmap(buffer, null, logicalDestination, finalBitmapPaint)
    }

    private fun drawHeader(c: Canvas) {
        text(c, "×", closeRect.centerX(), closeRect.centerY() + 8f, 27f, ink, false, true)
    }

    /**
     * Visible tools are listed with the selected one filled lighter. The required one gets a red
     * border and a marker while the job is not finished and the step is not 0.
     */
    private fun drawToolbox(c: Canvas) {
        for (i in visibleTools) {
            val r = toolRect(i); val selected = i == tool; val suggested = !finished && expected != 0 && i == needTool
            box(c, r, if (selected) 0xFF24282C.toInt() else 0xFF111417.toInt(), 10f)
            edge(c, r, if (suggested) 0x88C93D3D.toInt() else 0x22FFFFFF, 10f)
            toolPhoto(c, i, r.left + 30f, r.centerY(), 38f)
            text(c, tools[i], r.left + 60f, r.centerY() + 4f, 12f, if (selected) 0xFFFFFFFF.toInt() else 0xFFC9C0B9.toInt(), selected)
            if (suggested) { tmp.set(r.right - 11f, r.centerY() - 6f, r.right - 8f, r.centerY() + 6f); fill(red); c.drawRoundRect(tmp, 1.5f, 1.5f, paint) }
        }
    }

    /**
     * Measured at 18 px in the bold theme face. Text that is too long is cut to what fits next to
     * an ellipsis, with trailing spaces removed.
     */
    private fun bounded(s: String, maxWidth: Float): String {
        paint.textSize = 18f
        paint.typeface = HypeJobTheme.face(true)
        if (paint.measureText(s) <= maxWidth) return s
        val fits = paint.breakText(s, true, maxWidth - paint.measureText("…"), null)
        return s.take(fits).trimEnd() + "…"
    }

    private fun drawFooter(c: Canvas) {
        text(c, bounded(if (finished) "Manutenção concluída" else instruction(), 1080f), 660f, 666f, 17f, ink, center = true)
    }

    /**
     * Modal card for the finished state. Its button rectangle is descendRect, the same area the
     * touch handler tests.
     */
    private fun drawFinished(c: Canvas) {
        val r = RectF(440f, 196f, 1080f, 500f)
        box(c, r, 0xE6202127.toInt(), 16f); edge(c, r, hairline, 16f)
        text(c, "Serviço aprovado", r.centerX(), 268f, 29f, ink, true, true)
        text(c, "Funcionamento verificado.", r.centerX(), 304f, 14f, 0xFFA5A5AD.toInt(), center = true)
        text(c, "Desça da escada e guarde o material na van.", r.centerX(), 330f, 14f, 0xFFA5A5AD.toInt(), center = true)
        box(c, descendRect, red, 10f)
        text(c, "Descer da escada", descendRect.centerX(), descendRect.centerY() + 6f, 16f, 0xFFFFFFFF.toInt(), true, true)
    }

    /**
     * While the lever is dragged it follows the finger within 30 px of either end of its slot.
     * Otherwise it rests high when energized and low when not.
     */
    private fun drawBreaker(c: Canvas) {
        gear(c, 1076, 490, 1486, 923, 1121.6f, 170.9f, 150f, 158.5f)
        val leverY = if (mode == 4) fy.coerceIn(lever.top + 30f, lever.bottom - 30f)
        else if (energized) lever.top + 40f else lever.bottom - 40f
        extra(c, 1252, 545, 1413, 898, lever.centerX() - 24f, leverY - 34f, 48f, 68f)
        val indicator = if (energized) 0xFFDC8B7D.toInt() else sage
        fill(indicator); c.drawCircle(lever.right - 12f, lever.top + 12f, 4f, paint)
        if ((expected == 1 || expected == 90) && mode != 4)
            ring(c, lever.centerX(), if (energized) lever.top + 40f else lever.bottom - 40f, 28f, 0f)
    }

    /**
     * The contact highlights when the finger is within 46 px, the same radius the touch handler
     * uses, and the ring fills over the 900 ms hold.
     */
    private fun drawContact(c: Canvas) {
        val hot = mode == 5 && hypot(fx - contact[0], fy - contact[1]) < 46f
        card(c, RectF(contact[0] - 40f, contact[1] - 26f, contact[0] + 40f, contact[1] + 26f), 8f, if (hot) amber else 0x33FFFFFF)
        extra(c, 1227, 153, 1439, 364, contact[0] - 20f, contact[1] - 20f, 40f, 40f)
        val p = if (hot && holdSince != 0L) ((SystemClock.elapsedRealtime() - holdSince) / 900f).coerceIn(0f, 1f) else 0f
        ring(c, contact[0], contact[1], 44f, p)
        text(c, "Ponto de teste", contact[0], contact[1] + 62f, 11f, dim, center = true)
    }

    private fun drawTestButton(c: Canvas) {
        val p = if (type == 3) floatArrayOf(unit.centerX(), unit.centerY()) else bulb
        ring(c, p[0], p[1], 32f, 0f)
    }

    private fun drawBin(c: Canvas, hot: Boolean) {
        card(c, bin, 10f, if (hot) amber else 0x40FFFFFF)
        extra(c, 630, 567, 1039, 884, bin.left + 8f, bin.top + 6f, 110f, bin.height() - 12f)
        text(c, "Descarte", bin.left + 166f, bin.centerY() + 5f, 13f, if (hot) ink else 0xFFA5A5AC.toInt(), true, true)
    }

    /**
     * Each terminal draws a cable from its source wire when conn names one. Loose wires are drawn
     * in their own rows unless that wire is being dragged.
     */
    private fun drawConnect(c: Canvas) {
        gear(c, 71, 40, 454, 425, 500f, 180f, 300f, 302f)
        val active = mode == 1 && expected == 10
        for (i in 0 until 3) {
            val r = terminalRect(i); val code = lay.getOrElse(i) { '?' }
            val accent = when (code) { 'F' -> cableTint[0]; 'N' -> cableTint[1]; 'T' -> cableTint[2]; else -> dim }
            val empty = conn.getOrElse(i) { '-' } == '-'
            val source = conn.getOrElse(i) { '-' }
            if (source != '-') {
                // The conn character is turned from a digit into a row index and limited to 0..2,
                // so any other character still picks a valid row.
                val sourceSlot = (source.code - '0'.code).coerceIn(0, 2)
                cableLine(c, wireRect(sourceSlot).right - 8f, wireRect(sourceSlot).centerY(), r.right - 128f, r.centerY() - 7f, cableTint[sourceSlot], 11f)
            }
            extra(c, 626, 119, 1036, 398, r.right - 138.1f, r.centerY() - 44.8f, 117.6f, 80f)
            fill(accent); c.drawCircle(r.left + 20f, r.centerY(), 15f, paint)
            text(c, code.toString(), r.left + 20f, r.centerY() + 6f, 17f, 0xFF1A1816.toInt(), true, true)
            // During a drag onto step 10, the empty terminal whose letter matches "FNT" at the
            // dragged wire's index shows a guide ring.
            if (active && empty && code == "FNT".getOrElse(item) { '!' }) ring(c, r.right - 128f, r.centerY() - 7f, 26f, 0f)
            // The screw counts as tight on steps 90 and 91, or on step 11 once its bit is set. It
            // is active on step 11 until its bit is set.
            screwHead(c, r.right - 40f, r.centerY(), expected == 90 || expected == 91 || expected == 11 && done(i), expected == 11 && !done(i), i, 13f)
        }
        for (i in 0 until 3) {
            val w = wireRect(i); val connected = conn.contains('0' + i)
            if (!connected && !(mode == 1 && item == i)) {
                cableLine(c, w.left + 84f, w.centerY(), w.right - 36f, w.centerY(), cableTint[i], 12f, curved = false)
                copper(c, w.right - 36f, w.centerY(), 26f)
            }
        }
    }

    /**
     * Cable replacement scene. Steps up to 22 show the old cable in one piece, later steps show
     * only the two stubs, and the new cable spans both connectors once connected.
     */
    private fun drawReplace(c: Canvas) {
        val a = connector(0); val b = connector(1)
        val disconnected = expected in 1..22
        // On step 25 the new cable counts as connected only when both end bits are set (mask 3).
        val connected = expected == 27 || expected == 90 || expected == 91 || expected == 25 && mask == 3
        if (disconnected) {
            if (mode != 1 || item != 9)
                gear(c, 513, 204, 1018, 298, 393.3f, 276.6f, 534.1f, 99.4f)
        } else {
            gear(c, 513, 204, 601, 298, 393.3f, 276.6f, 93.1f, 99.4f)
            gear(c, 930, 204, 1018, 298, 834.3f, 276.6f, 93.1f, 99.4f)
        }
        // While the old cable is dragged away, faint stubs (alpha 120) stay where it was.
        if (disconnected && mode == 1 && item == 9) {
            gear(c, 513, 204, 601, 298, 393.3f, 276.6f, 93.1f, 99.4f, 120)
            gear(c, 930, 204, 1018, 298, 834.3f, 276.6f, 93.1f, 99.4f, 120)
        }
        if (connected) cableLine(c, a[0] + 44f, a[1], b[0] - 44f, b[1], NEW_CABLE, 30f, curved = false)
        if (expected == 25 && !connected) {
            // On step 25 each attached end draws a 126 px stub inward from its connector.
            for (i in 0 until 2) if (done(i)) cableLine(c, connector(i)[0] + if (i == 0) 44f else -44f, connector(i)[1], connector(i)[0] + if (i == 0) 170f else -170f, connector(i)[1], NEW_CABLE, 30f, curved = false)
        }
        for (i in 0 until 2) {
            val p = connector(i)
            screwHead(c, p[0], p[1], expected == 20 && done(i) || expected == 27 && done(i) || expected >= 90, (expected == 20 || expected == 27) && !done(i), i, 17f)
            if (expected == 25 && !done(i) && mode == 1) ring(c, connector(i)[0], connector(i)[1], 62f, 0f)
        }
        if (expected == 22) drawBin(c, mode == 1 && item == 9 && bin.contains(fx, fy))
        if (expected == 23) {
            cableLine(c, 330f, 196f, 990f, 196f, NEW_CABLE, 26f, curved = false)
            extra(c, 39, 701, 553, 784, 330f, 212f, 660f, 106.6f)
            // The mark equal to cut is drawn red and thicker, the others white.
            for (m in 1..5) { stroke(if (m == cut) red else 0xCCFFFFFF.toInt(), if (m == cut) 3f else 2f); c.drawLine(markX(m), 178f, markX(m), 214f, paint) }
            paint.style = Paint.Style.FILL
            for (m in 1..5) {
                val r = RectF(markX(m) - 16f, 150f, markX(m) + 16f, 176f)
                val active = m == cut
                box(c, r, if (active) red else 0x70211B17, 8f)
                if (!active) edge(c, r, hairline, 8f)
                text(c, "$m", markX(m), 169f, 15f, if (active) 0xFFFFFFFF.toInt() else 0xFFC9C0B9.toInt(), true, true)
            }
            text(c, "Cortar na marca $cut", 660f, 340f, 12f, 0xFFEEADA5.toInt(), center = true)
            if (mode == 1 && item == 8) {
                // The cutter line follows the finger but stays within the ruler span 330..990.
                val x = fx.coerceIn(330f, 990f)
                stroke(red, 2.5f); c.drawLine(x, 178f, x, 318f, paint); paint.style = Paint.Style.FILL
                toolPhoto(c, 3, x + 30f, 150f, 84f)
            }
        }
        if (expected == 24 || expected == 25) for (i in 0 until 2) {
            val r = endRect(i); val label = if (i == 0) "Ponta A" else "Ponta B"
            text(c, label, r.centerX(), r.bottom + 24f, 11f, dim, center = true)
            if (expected == 25 && (done(i) || mode == 1 && item == i))
                dashed(c, r, 0x33FFFFFF, 8f)
            else {
                card(c, r, 8f, if (expected == 24 && !done(i)) 0x77D8B087 else 0x40FFFFFF)
                // Bare copper is 40 px once stripped or on step 25, grows with rub progress while
                // being rubbed, and is otherwise 0. For example, rubbed 800 gives 20 px.
                val strip = if (expected == 25 || done(i)) 40f else if (mode == 3 && item == i) 40f * rubProgress() else 0f
                cableLine(c, r.left + 20f, r.centerY(), r.right - 20f - strip, r.centerY(), NEW_CABLE, 24f, curved = false)
                copper(c, r.right - 20f - strip, r.centerY(), strip, 14f)
            }
        }
    }

    /**
     * Copper shows on unfinished segments. Tape wraps are revealed left to right, fully when done
     * and by turn progress while turning.
     */
    private fun drawTape(c: Canvas) {
        val y = cable.centerY(); tmp.set(cable.left, y - 22f, cable.right, y + 22f)
        vfill(c, 25301, tmp, 0xFF4A4B4C.toInt(), 0xFF18191B.toInt(), 19f)
        for (i in 0 until segs) {
            val r = segRect(i); val full = finished || expected == 90 || expected == 91 || expected == 31 && done(i)
            val current = expected == 31 && !done(i) && mode == 2 && item == i
            if (!full) copper(c, r.left, y, r.width(), 38f)
            if (expected == 31 && !full) cue(c, r.centerX(), y, 33f)
            if (full || current) {
                val barWidth = r.width() + 16f
                // The clip width is the tape bar width times progress. For example, a 124 px
                // segment with progress 0.5 shows (124 + 16) * 0.5 = 70 px of tape.
                val p = if (full) 1f else turnProgress(); c.save(); c.clipRect(r.left - 8f, y - 26f, r.left - 8f + barWidth * p, y + 26f)
                tmp.set(r.left - 8f, y - 25f, r.right + 8f, y + 25f); vfill(c, 25310 + i, tmp, 0xFF353639.toInt(), 0xFF101114.toInt(), 9f)
                stroke(0x443F4044, 1.5f); var x = r.left - 12f
                // Diagonal hatch lines every 14 px give the wrap texture, and the clip limits them
                // to the revealed part.
                while (x < r.right + 20f) { c.drawLine(x, y - 24f, x + 13f, y + 24f, paint); x += 14f }
                paint.style = Paint.Style.FILL; c.restore()
            }
            if (expected == 31 && !done(i) && current) ring(c, r.centerX(), y, 40f, turnProgress())
        }
    }

    /**
     * A clean photo with a second, multiply-tinted copy drawn over it at alpha 255 * dirt. For
     * example, dirt 0.5 gives alpha 127.
     */
    private fun filterPhoto(c: Canvas, x: Float, y: Float, w: Float, h: Float, dirt: Float) {
        gear(c, 69, 793, 479, 925, x, y, w, h)
        if (dirt > 0f) gear(c, 69, 793, 479, 925, x, y, w, h, (255f * dirt).toInt().coerceIn(0, 255), dirtyTint)
    }

    private fun drawAircon(c: Canvas) {
        if (expected == 60 || expected == 61) { drawScope(c); return }
        gear(c, 31, 544, 529, 773, unit.left, 190f, unit.width(), 266.7f)
        // Dirt over the fins is full up to step 42 and fades with spraying on step 43. For
        // example, rubbed 800 gives blow 0.5 and alpha 52.
        val blow = when (expected) { in 1..42 -> 1f; 43 -> 1f - if (mode == 3) rubProgress() else 0f; else -> 0f }
        if (blow > 0f) {
            paint.style = Paint.Style.FILL; paint.color = 0xFF5C5640.toInt(); paint.alpha = (105f * blow).toInt().coerceIn(0, 105)
            tmp.set(448.7f, 269.2f, 932f, 360f); c.drawRoundRect(tmp, 8f, 8f, paint); paint.alpha = 255
        }
        // The bench card turns amber when the filter is dragged over filterOut on step 41, which
        // is also the drop area used on release.
        val bench = RectF(415f, 474f, 905f, 596f); if (expected in 41..44) card(c, bench, 10f, if (expected == 41 && mode == 1 && filterOut.contains(fx, fy)) amber else 0x33FFFFFF)
        when (expected) {
            1, 2, 40, 41 -> if (mode != 1 || item != 7) filterPhoto(c, filterIn.left, 256f, filterIn.width(), 148f, 1f)
            42 -> filterPhoto(c, filterOut.left, filterOut.top, filterOut.width(), filterOut.height(), 1f - if (mode == 3) rubProgress() else 0f)
            43 -> filterPhoto(c, filterOut.left, filterOut.top, filterOut.width(), filterOut.height(), 0f)
            44 -> if (mode != 1 || item != 7) filterPhoto(c, filterOut.left, filterOut.top, filterOut.width(), filterOut.height(), 0f)
            else -> filterPhoto(c, filterIn.left, 256f, filterIn.width(), 148f, 0f)
        }
        if (expected == 41) text(c, "Arraste o filtro para esta bancada", bench.centerX(), bench.centerY() + 4f, 11f, 0xFF9B9BA2.toInt(), center = true)
        if (expected == 44) dashed(c, filterIn, if (mode == 1 && filterIn.contains(fx, fy)) amber else 0x88D8B087.toInt(), 10f)
        // Spray specks use a fixed modulo pattern around the finger, so they move with it without
        // any randomness.
        if (expected == 43 && mode == 3) { fill(0x88FFFFFF.toInt()); for (i in 0 until 9) c.drawCircle(fx - 26f + i * 37 % 53, fy - 22f + i * 29 % 41, 2f + i % 3, paint) }
        screwHead(c, screw[0], screw[1], expected == 90 || expected == 91, expected == 40 || expected == 45, 0, 18f)
    }

    /**
     * The grid has ten columns and six rows. The green reference wave is drawn first and the
     * orange current wave over it, and the dial of the step being adjusted is highlighted.
     */
    private fun drawScope(c: Canvas) {
        val r = RectF(300f, 150f, 980f, 510f)
        box(c, r, 0xFF020405.toInt(), 18f); edge(c, r, 0x665E666B, 18f, 4f)
        stroke(0x182A3438, 1f)
        for (i in 1..9) c.drawLine(r.left + i * r.width() / 10f, r.top, r.left + i * r.width() / 10f, r.bottom, paint)
        for (i in 1..5) c.drawLine(r.left, r.top + i * r.height() / 6f, r.right, r.top + i * r.height() / 6f, paint)
        drawScopeWave(r, c, 0xFF62C889.toInt(), targetHeight, targetWidth)
        drawScopeWave(r, c, 0xFFFF9D3D.toInt(), scopeHeight, scopeWidth)
        text(c, "DIAGNOSTICO DE SINAL", r.left + 20f, r.top + 28f, 13f, 0xFFBFC6CA.toInt(), true)
        scopeDial(c, "HEIGHT", 260f, scopeHeight, expected == 60)
        scopeDial(c, "WIDTH", 455f, scopeWidth, expected == 61)
    }

    /**
     * Amplitude is 28 + 12 * value. The sine argument runs across the frame from 0 to π * cycles
     * with cycles = 2 + 0.55 * width, sampled every 4 px. For example, value 5 and width 5 give
     * amplitude 88 and a sweep of 4.75π.
     */
    private fun drawScopeWave(frame: RectF, canvas: Canvas, color: Int, value: Int, width: Int) {
        path.reset()
        val center = frame.centerY()
        val amplitude = 28f + value * 12f
        val cycles = 2f + width * 0.55f
        var x = frame.left
        path.moveTo(x, center)
        while (x <= frame.right) {
            val phase = ((x - frame.left) / frame.width()) * Math.PI.toFloat() * cycles
            path.lineTo(x, center - sin(phase) * amplitude)
            x += 4f
        }
        stroke(color, 4f)
        paint.strokeCap = Paint.Cap.ROUND
        canvas.drawPath(path, paint)
        paint.strokeCap = Paint.Cap.BUTT
    }

    private fun scopeDial(c: Canvas, label: String, cy: Float, value: Int, active: Boolean) {
        val accent = if (active) 0xFFFF9D3D.toInt() else 0xFF626A70.toInt()
        text(c, label, 1100f, cy - 92f, 14f, if (active) 0xFFFFFFFF.toInt() else 0xFF737B80.toInt(), true, true)
        fill(if (active) 0xFF222A2E.toInt() else 0xFF151A1D.toInt()); c.drawCircle(1100f, cy, 61f, paint)
        stroke(if (active) 0xFF75848D.toInt() else 0xFF343C42.toInt(), 3f); c.drawCircle(1100f, cy, 61f, paint)
        for (i in 1..9) {
            // Ticks 1..9 span 270°, starting at 135° (lower left) and going clockwise through the
            // top to 405° (lower right), 33.75° apart.
            val angle = (135f + (i - 1) * 33.75f) * Math.PI.toFloat() / 180f
            val cos = cos(angle); val sin = sin(angle)
            stroke(if (active) 0xFFB9C6CE.toInt() else 0xFF424D54.toInt(), 2f)
            c.drawLine(1100f + cos * 66f, cy + sin * 66f, 1100f + cos * 73f, cy + sin * 73f, paint)
            text(c, "$i", 1100f + cos * 86f, cy + sin * 86f + 4f, 11f, if (active) 0xFFB9C6CE.toInt() else 0xFF424D54.toInt(), center = true)
        }
        val angle = (135f + (value.coerceIn(1, 9) - 1) * 33.75f) * Math.PI.toFloat() / 180f
        stroke(accent, 5f); paint.strokeCap = Paint.Cap.ROUND
        c.drawLine(1100f + cos(angle) * 30f, cy + sin(angle) * 30f, 1100f + cos(angle) * 53f, cy + sin(angle) * 53f, paint)
        paint.strokeCap = Paint.Cap.BUTT
        text(c, "$value", 1100f, cy + 8f, 25f, accent, true, true)
    }

    /**
     * Returns 0 unless a scope step is active and the point lies in the 14..100 px ring around
     * that step's dial.
     */
    private fun scopeValueAt(x: Float, y: Float): Int {
        if (expected != 60 && expected != 61) return 0
        val cy = if (expected == 60) 260f else 455f
        val distance = hypot((x - 1100f).toDouble(), (y - cy).toDouble()).toFloat()
        if (distance < 14f || distance > 100f) return 0
        val raw = atan2((y - cy).toDouble(), (x - 1100f).toDouble()).toFloat() * 180f / Math.PI.toFloat()
        // atan2 gives -180..180. Adding 360 below 135 makes the sweep continuous from 135 to 495.
        // Clamping to 405 sends the whole bottom gap to 9, and rounding maps 270° onto 1..9. For
        // example, straight up is -90, which becomes 270 and then (135 / 270 * 8 + 0.5) → 4, plus
        // 1 = 5.
        val angle = if (raw < 135f) raw + 360f else raw
        val clamped = angle.coerceIn(135f, 405f)
        return (((clamped - 135f) / 270f * 8f + 0.5f).toInt() + 1).coerceIn(1, 9)
    }

    /**
     * Rotates about (x, y) and draws the bulb hanging 200 px above that pivot, optionally dimmed
     * and tinted burnt.
     */
    private fun bulbPhoto(c: Canvas, x: Float, y: Float, angle: Float, burnt: Boolean, alpha: Int = 255) {
        c.save(); c.translate(x, y); c.rotate(angle)
        gear(c, 882, 605, 980, 894, -34f, -200f, 68f, 200f, alpha, if (burnt) burntTint else null)
        c.restore()
    }

    /**
     * The bulb stays burnt through step 52 and is hidden while dragged there. On step 53 the new
     * bulb fades in with turning, and a spare is shown on the side until turning starts.
     */
    private fun drawLamp(c: Canvas) {
        gear(c, 583, 459, 862, 974, 521.8f, 194.9f, 205.9f, 380f)
        val revealed = RectF(screw[0] - 44f, screw[1] - 38f, screw[0] + 44f, screw[1] + 38f)
        part(c, 655, 745, 1225, 1065, revealed.left - 12f, revealed.top, revealed.width() + 24f, revealed.height())
        text(c, "Trava da tampa", screw[0], revealed.bottom + 14f, 10f, dim, center = true)
        val rotating = mode == 2 && (expected == 51 || expected == 53)
        when {
            expected <= 51 -> bulbPhoto(c, 612.6f, 411.9f, 35f, true)
            expected == 52 -> if (mode != 1 || item != 6) bulbPhoto(c, 612.6f, 411.9f, 35f, true)
            // alpha grows from 90 to 255 with turn progress. For example, progress 0.5 gives 172.
            expected == 53 -> if (rotating) bulbPhoto(c, 612.6f, 411.9f, 35f, false, (90 + 165 * turnProgress()).toInt())
            else -> bulbPhoto(c, 612.6f, 411.9f, 35f, false)
        }
        if (expected == 51 || expected == 53) {
            ring(c, bulb[0], bulb[1], 88f, if (rotating) turnProgress() else 0f)
            text(c, "Gire sobre a lâmpada", bulb[0], bulb[1] + 118f, 11f, 0xFFB0B0B6.toInt(), center = true)
        }
        if (expected == 53 && !rotating) { card(c, RectF(818f, 250f, 902f, 470f), 10f); bulbPhoto(c, 860f, 462f, 0f, false); text(c, "Lâmpada nova", 860f, 490f, 10f, dim, center = true) }
        if (expected == 52) drawBin(c, mode == 1 && item == 6 && bin.contains(fx, fy))
        screwHead(c, screw[0], screw[1], expected == 90 || expected == 91, expected == 50 || expected == 54, 0, 15f)
    }

    /**
     * Draws whatever is being held at the finger. Item 0..2 is a wire on step 10, or otherwise a
     * loose cable end with a shadow.
     */
    private fun drawDragged(c: Canvas) {
        when {
            item in 0..2 -> if (expected == 10) {
                val r = wireRect(item)
                cableLine(c, r.left + 84f, r.centerY(), fx - 26f, fy, cableTint[item], 12f)
                copper(c, fx - 26f, fy, 26f)
            } else {
                fill(0x55000000); tmp.set(fx - 80f, fy + 14f, fx + 74f, fy + 26f); c.drawOval(tmp, paint)
                cableLine(c, fx - 70f, fy, fx + 30f, fy, NEW_CABLE, 24f, curved = false)
                copper(c, fx + 30f, fy, 40f, 14f)
            }
            item == 9 -> gear(c, 513, 204, 1018, 298, fx - 267f, fy - 49.7f, 534.1f, 99.4f, 235)
            item == 7 -> filterPhoto(c, fx - 171f, fy - 55f, 342f, 110f, if (expected == 41) 1f else 0f)
            item == 6 -> bulbPhoto(c, fx, fy + 100f, 0f, true)
        }
    }

    /**
     * Handles the accessibility click call and always reports the click as handled.
     */
    override fun performClick(): Boolean { super.performClick(); return true }

    /**
     * Reports are allowed only when busy() is false and at least 800 ms have passed since the last
     * one, counted across all instances through the shared lastSend.
     */
    private fun ready() = !busy() && SystemClock.elapsedRealtime() - lastSend >= 800L
    /**
     * Stamps lastSend before calling step, so a re-entrant or repeated call within 800 ms is
     * dropped.
     */
    private fun fire(id: Int, body: String = "") {
        if (!ready()) return
        lastSend = SystemClock.elapsedRealtime(); HypeElectricianAudio.play(stepSound(id)); step(id, body)
    }
    /**
     * Maps a step id to the audio cue index passed to play. Ids not listed, such as the tool
     * switch id 3, use cue 4.
     */
    private fun stepSound(id: Int) = when (id) {
        1, 90 -> 0
        2 -> 1
        20, 27, 11, 40, 45 -> 2
        10 -> 4
        23, 24 -> 3
        25, 41, 44 -> 4
        31 -> 5
        42, 30 -> 6
        43 -> 7
        50, 54 -> 2
        51, 53 -> 9
        52 -> 8
        91 -> if (type <= 2) 1 else 0
        else -> 4
    }
    /**
     * Plays one tick per quarter turn. For example, turned = 1.6 rad gives mark 1 (π/2 ≈ 1.571),
     * which sounds once, and it does not sound again until the angle passes π.
     */
    private fun turnSound() {
        val mark = (turned / (Math.PI.toFloat() / 2f)).toInt()
        if (mark <= turnMarks) return
        turnMarks = mark
        val id = when (expected) { 31 -> 5; 51, 53 -> 9; else -> 2 }
        HypeElectricianAudio.play(id, 120L, 0.8f)
    }
    private fun rubSound() {
        when (expected) {
            24 -> HypeElectricianAudio.play(4, 170L, 0.7f)
            43 -> HypeElectricianAudio.play(7, 330L, 0.7f)
            else -> HypeElectricianAudio.play(6, 200L, 0.7f)
        }
    }
    /**
     * Losing focus stops any detector hold and gesture mode, so a hold cannot complete while the
     * window is in the background.
     */
    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        if (!hasWindowFocus) {
            removeCallbacks(detectorHold); holdSince = 0L; mode = 0
            HypeElectricianAudio.stop()
        }
    }
    /**
     * Removes pending callbacks and releases the offscreen bitmap. A later draw will recreate it.
     */
    override fun onDetachedFromWindow() {
        removeCallbacks(autoTool); removeCallbacks(detectorHold)
        logicalCanvas.setBitmap(null); logicalBitmap?.recycle(); logicalBitmap = null
        super.onDetachedFromWindow()
        if (!HypeServices.isShowing) HypeElectricianAudio.stop()
    }
    /**
     * Distance test in design units, with the boundary counted as inside.
     */
    private fun near(p: FloatArray, x: Float, y: Float, r: Float) = hypot((x - p[0]).toDouble(), (y - p[1]).toDouble()).toFloat() <= r

    /**
     * Returns the index and pivot of the nearest unfinished turn target under the point for the
     * current step, or null. Radii run from 70 px for terminals to 110 px for the bulb.
     */
    private fun rotateTarget(x: Float, y: Float): Pair<Int, FloatArray>? {
        return when (expected) {
            11 -> (0..2).firstOrNull { !done(it) && near(floatArrayOf(923f, terminalRect(it).centerY()), x, y, 70f) }
                ?.let { it to floatArrayOf(923f, terminalRect(it).centerY()) }
            20, 27 -> (0..1).firstOrNull { !done(it) && near(connector(it), x, y, 80f) }?.let { it to connector(it) }
            40, 45, 50, 54 -> if (near(screw, x, y, 80f)) 0 to screw else null
            51, 53 -> if (near(bulb, x, y, 110f)) 0 to bulb else null
            31 -> (0 until segs).firstOrNull { !done(it) && near(floatArrayOf(segRect(it).centerX(), segRect(it).centerY()), x, y, 90f) }
                ?.let { it to floatArrayOf(segRect(it).centerX(), segRect(it).centerY()) }
            else -> null
        }
    }
    /**
     * Returns the rub target index for the current step, or -1. firstOrNull can yield null on step
     * 24, which the elvis turns into -1.
     */
    private fun rubTarget(x: Float, y: Float) = when (expected) {
        24 -> (0..1).firstOrNull { !done(it) && endRect(it).contains(x, y) }
        30 -> if (RectF(cable.left, cable.top - 40f, cable.right, cable.bottom + 40f).contains(x, y)) 0 else -1
        42 -> if (filterOut.contains(x, y)) 0 else -1
        43 -> if (unit.contains(x, y)) 0 else -1
        else -> -1
    } ?: -1

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Converts view pixels into design coordinates by undoing the letterbox offset and scale.
        val x = (e.x - left) / scale
        val y = (e.y - top) / scale
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Every gesture starts from a clean state, so leftovers from a cancelled gesture
                // cannot carry over.
                sx = x; sy = y; fx = x; fy = y; mode = 0; item = -1; turned = 0f; rubbed = 0f; holdSince = 0L; turnMarks = 0
                // Keeps a scrolling parent from taking the gesture during drags and turns. This is
                // released on up and cancel.
                parent?.requestDisallowInterceptTouchEvent(true)
                // The touch is still consumed, but nothing starts when the job is finished, a
                // report is pending or the wrong tool is selected.
                if (finished || busy() || tool != needTool) return true
                val detectorStep = expected == 2 || expected == 91 && type <= 2
                // Branches are tried in order and the first match sets the mode, so the scope
                // dials, then the lever, then the detector take precedence over dragging.
                when {
                    (expected == 60 || expected == 61) && ready() && scopeValueAt(x, y) > 0 -> mode = 6
                    (expected == 1 || expected == 90) && RectF(lever.left - 20f, lever.top, lever.right + 20f, lever.bottom).contains(x, y) -> mode = 4
                    detectorStep && tool == 1 && near(contact, x, y, 46f) -> {
                        mode = 5; holdSince = SystemClock.elapsedRealtime(); post(detectorHold)
                    }
                    // Only a loose wire can be picked up. The wire rows do not overlap, so at most
                    // one matches.
                    expected == 10 -> (0..2).forEach { i -> if (wireRect(i).contains(x, y) && !conn.contains('0' + i)) { mode = 1; item = i } }
                    expected == 22 && RectF(280f, 172f, 1080f, 566f).contains(x, y) -> { mode = 1; item = 9 }
                    expected == 23 && RectF(300f, 194f, 1020f, 400f).contains(x, y) -> { mode = 1; item = 8 }
                    expected == 25 -> (0..1).firstOrNull { endRect(it).contains(x, y) && !done(it) }?.let { mode = 1; item = it }
                    expected == 41 && filterIn.contains(x, y) -> { mode = 1; item = 7 }
                    expected == 44 && filterOut.contains(x, y) -> { mode = 1; item = 7 }
                    expected == 52 && near(bulb, x, y, 90f) -> { mode = 1; item = 6 }
                }
                // Turning and rubbing are fallbacks, tried only when no press, hold or drag target
                // matched. lastAngle is seeded so the first move adds only the real change.
                if (mode == 0) rotateTarget(x, y)?.let { mode = 2; item = it.first; lastAngle = atan2((y - it.second[1]).toDouble(), (x - it.second[0]).toDouble()).toFloat() }
                if (mode == 0) rubTarget(x, y).takeIf { it >= 0 }?.let { mode = 3; item = it }
                invalidate(); return true
            }
            MotionEvent.ACTION_MOVE -> {
                if (mode == 2) {
                    // Turning counts only while the finger stays within range of the same target
                    // that was grabbed.
                    rotateTarget(x, y)?.takeIf { it.first == item }?.let {
                        val angle = atan2((y - it.second[1]).toDouble(), (x - it.second[0]).toDouble()).toFloat()
                        var d = angle - lastAngle
                        // Wraps the change into -π..π so crossing the ±π seam of atan2 counts as a
                        // small step. For example, 3.1 to -3.1 is -6.2 + 2π ≈ 0.083. Direction is
                        // ignored by the absolute value.
                        if (d > Math.PI) d -= Math.PI.toFloat() * 2f
                        if (d < -Math.PI) d += Math.PI.toFloat() * 2f
                        turned += abs(d); lastAngle = angle; turnSound()
                        // Reports at a turn and a half. The body carries the item index only when
                        // the step has more than one item.
                        if (turned >= Math.PI.toFloat() * 3f) fire(expected, if (count > 1) "$item" else "")
                    }
                } else if (mode == 3) {
                    // Adds the distance since the previous move point, which works because fx and
                    // fy are updated after this check. Moving off the target adds nothing.
                    if (rubTarget(x, y) == item) { rubbed += hypot((x - fx).toDouble(), (y - fy).toDouble()).toFloat(); rubSound(); if (rubbed >= 1600f) fire(expected, if (count > 1) "$item" else "") }
                } else if (mode == 5) {
                    // Leaving the contact resets the hold, and coming back starts a new 900 ms
                    // timer and polling loop.
                    if (hypot(x - contact[0], y - contact[1]) < 46f) {
                        if (holdSince == 0L) { holdSince = SystemClock.elapsedRealtime(); post(detectorHold) }
                        if (SystemClock.elapsedRealtime() - holdSince >= 900L) fire(expected)
                    } else holdSince = 0L
                }
                // The previous-point update must come after the mode handling, or rub distance
                // would always be zero.
                fx = x; fy = y
                invalidate(); return true
            }
            MotionEvent.ACTION_UP -> {
                parent?.requestDisallowInterceptTouchEvent(false)
                // A tap is release within 14 px of the down point on both axes.
                val tapped = abs(x - sx) < 14f && abs(y - sy) < 14f
                when (mode) {
                    1 -> when (expected) {
                        10 -> (0..2).firstOrNull { terminalRect(it).contains(x, y) && conn.getOrElse(it) { '-' } == '-' }
                            ?.let { fire(10, "$item,$it") }
                        22 -> if (bin.contains(x, y)) fire(22)
                        23 -> {
                            // Rounds the release x to the nearest mark and accepts it within 40
                            // px. For example, x = 560 gives (230 / 110 + 0.5) → 2, markX(2) =
                            // 550, a distance of 10, so "2" is sent.
                            val attempted = (((x - 330f) / 110f) + 0.5f).toInt().coerceIn(1, 5)
                            if (abs(x - markX(attempted)) < 40f) fire(23, "$attempted")
                        }
                        // An end connects when released within 90 px of its own connector, and the
                        // body names that end.
                        25 -> if (near(connector(item), x, y, 90f)) fire(25, "$item")
                        41 -> if (filterOut.contains(x, y)) fire(41)
                        44 -> if (filterIn.contains(x, y)) fire(44)
                        52 -> if (bin.contains(x, y)) fire(52)
                    }
                    // Switching off needs a downward pull of more than 70 px or a tap on the
                    // lever. Switching on needs the same pull upward.
                    4 -> if (expected == 1 && (y - sy > 70f || tapped && lever.contains(x, y))) fire(1)
                    else if (expected == 90 && (sy - y > 70f || tapped && lever.contains(x, y))) fire(90)
                    // The dial value is taken from the release point, so the player can slide
                    // around the dial and let go on the wanted value.
                    6 -> scopeValueAt(x, y).takeIf { it > 0 }?.let { fire(expected, "$it") }
                }
                if (mode == 0 && tapped) when {
                    // The descend button calls descend directly instead of through fire, but
                    // stamps lastSend itself, so it shares the 800 ms throttle.
                    finished && descendRect.contains(x, y) -> if (ready()) {
                        lastSend = SystemClock.elapsedRealtime(); HypeElectricianAudio.play(0); descend()
                    }
                    // On the final check of types 3 and up, a tap near the equipment centre
                    // reports step 91.
                    !busy() && expected == 91 && type > 2 && near(bulb, x, y, 110f) -> fire(91)
                }
                // Every release clears the gesture and any pending detector poll, whatever the
                // mode was.
                removeCallbacks(detectorHold); holdSince = 0L; mode = 0; item = -1; performClick(); invalidate(); return true
            }
            MotionEvent.ACTION_CANCEL -> {
                // On cancel, any sound still playing is stopped.
                removeCallbacks(detectorHold); holdSince = 0L; mode = 0; item = -1
                HypeElectricianAudio.stop(); parent?.requestDisallowInterceptTouchEvent(false); invalidate(); return true
            }
        }
        return true
    }

    /**
     * State here is shared by every instance of the view.
     */
    private companion object {
        /**
         * The throttle timestamp is kept outside the instance, so a freshly created view still
         * waits out the 800 ms after the previous view's report.
         */
        var lastSend = 0L
        const val NEW_CABLE = 0xFF26282C.toInt()
        private val sheets = HashMap<String, Bitmap?>()

        /**
         * Decodes each sheet at most once per name. A failed decode is stored as null and not
         * retried, and the lock keeps concurrent callers from decoding twice.
         */
        fun art(context: Context, name: String): Bitmap? = synchronized(sheets) {
            if (name !in sheets) {
                sheets[name] = runCatching {
                    context.assets.open("hud/jobs/electrician-work256/$name").use { BitmapFactory.decodeStream(it) }
                }.getOrNull()
            }
            sheets[name]
        }
    }
}
