/*
 * Draws a logistics job on a fixed 1600×900 virtual canvas that is scaled and centred in the view,
 * and turns touches into numbered actions passed to the action callback. Everything shown comes
 * from the job JSONObject: stage, hand, box states, product counts and location flags choose
 * between the packing screen (tab 0) and the transport or receipt screen (tab 1). onDraw computes
 * left, top and scale, and onTouchEvent uses them to map screen touches back to virtual
 * coordinates. emit sets pending, which blocks further actions until failed() clears it. While
 * pending, confirmedCarry and awaitingPayment match server replies against the submitted action.
 * The signature flow collects a name through an overlay or a text input and emits action 69 only
 * when that name matches the driver's first name.
 */
package com.zalvator.game.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs

/**
 * Receives the job snapshot, a callback taking an action code, slot, product and text body, and a
 * close callback. Nothing in this class writes to job, so every label and decision reads values
 * that arrive from outside.
 */
@SuppressLint("ViewConstructor")
class LogisticsCanvas(
    context: Context,
    private val job: JSONObject,
    private val action: (Int, Int, Int, String) -> Unit,
    private val close: () -> Unit
) : View(context) {
    /**
     * One Paint is shared by every helper, and each helper sets colour, style and size itself
     * before drawing. rect() restores FILL after a stroke so the next text call does not come out
     * outlined.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val regular = HypeOrgStyle.face(context)
    private val bold = HypeOrgStyle.face(context, true)
    private val signatureFont = try {
        Typeface.createFromAsset(context.assets, "logistics/signature.ttf")
    } catch (_: Throwable) {
        Typeface.create("cursive", Typeface.NORMAL)
    }
    /**
     * names and pictures are indexed by product number minus one, so products 1..3 line up with
     * stock rows 0..2 and with the products array.
     */
    private val names = arrayOf("Salgadinhos", "\u00c1gua mineral", "Refrigerante")
    private val pictures = arrayOf("snack", "water", "soda")
    /**
     * Three stock rows spaced 146 units apart; for example, i=2 spans y 572..697 at x 60..333.
     */
    private val stock = Array(3) { i -> RectF(60f, 280f + i * 146f, 333f, 405f + i * 146f) }
    /**
     * A 3×2 grid of box cells, where i%3 picks the column and i/3 the row; for example, i=4 gives
     * x 698..798 and y 559..689.
     */
    private val cells = Array(6) { i ->
        val x = 590f + i % 3 * 108f
        val y = 420f + i / 3 * 139f
        RectF(x, y, x + 100f, y + 130f)
    }
    /**
     * The main button rectangle is shared by packing, transport and packerTransport, and is
     * hit-tested in ACTION_UP.
     */
    private val main = RectF(1154f, 730f, 1540f, 784f)
    private val paperSmall = RectF(1148f, 250f, 1545f, 510f)
    private val paperLarge = RectF(110f, 270f, 950f, 825f)
    /**
     * left, top and scale are written only in onDraw and read by onTouchEvent to convert screen
     * pixels into virtual units.
     */
    private var left = 0f
    private var top = 0f
    private var scale = 1f
    /**
     * drag is 0 when nothing is held; otherwise it holds the product number 1..3 being dragged
     * from stock.
     */
    private var drag = 0
    private var dragX = 0f
    private var dragY = 0f
    /**
     * The touch-down position, used to tell a short tap (under 22 units of Manhattan distance)
     * from a real drag.
     */
    private var downX = 0f
    private var downY = 0f
    /**
     * While true, emit ignores new actions and several touches are dropped; failed() is the only
     * method here that clears it.
     */
    private var pending = false
    /**
     * The last emitted action code, which lets confirmedCarry and awaitingPayment judge whether a
     * reply answers it.
     */
    private var submittedAction = 0
    /**
     * The last cell tapped on the packing tab, used as a fallback target when a stock item is
     * tapped without being dragged.
     */
    private var selectedSlot = -1
    private val packer = job.optInt("role") == 10
    /**
     * Packing needs stage 1, presence at the bench and an empty hand (hand below 0). This is
     * computed once, when the view is built.
     */
    private val canPack = job.optInt("stage") == 1 && job.optInt("atBench") == 1 && job.optInt("hand", -1) < 0
    private var message = ""
    private var tab = if (canPack) 0 else 1
    private var paperList = false
    private var signatureName = ""
    private val receiptSignRect = RectF(574f, 709f, 824f, 765f)

    /**
     * The getters below re-read job on every access. slots and products, however, hold the arrays
     * fetched at construction.
     */
    private val boxes = job.getJSONArray("boxes")
    private val current get() = job.optInt("box")
    private val boxCount get() = boxes.length()
    private val stop get() = job.optInt("stop", 0)
    private val stopCount get() = job.optInt("stops", 1)
    /**
     * Each stop owns three consecutive boxes, clipped to the total; for example, stop=2 with
     * boxCount=7 gives 6..<7, which is only box 6.
     */
    private val stopBoxes: IntRange
        get() = (stop * 3)..<minOf((stop + 1) * 3, boxCount)
    private val stage get() = job.optInt("stage")
    /**
     * Falls back to the atDestination flag when atSigner is absent.
     */
    private val atSigner get() = job.optInt("atSigner", job.optInt("atDestination")) == 1
    /**
     * Resolved once, from the box that was current when the view was created.
     */
    private val slots = boxes.getJSONObject(current).getJSONArray("slots")
    private val products = job.getJSONArray("products")

    init {
        isClickable = true; isFocusable = true
        contentDescription = "Hype Log\u00edstica, montagem e confer\u00eancia f\u00edsica dos volumes"
    }

    private val paper = HypeLogisticsPaper(context)
    private val paperAudio = HypeLogisticsPaperAudio(context)
    private val paperDate = HypeLogisticsPaper.date(job.optString("invoice"))

    /**
     * Called from outside when a submitted action is rejected: it unblocks input and shows the
     * reason.
     */
    fun failed(reason: String) { pending = false; message = reason; invalidate() }
    private fun bitmap(name: String) = HypeLogistics.bitmap(context.applicationContext, name)

    private fun rect(c: Canvas, r: RectF, color: Int, fill: Boolean = true) {
        paint.color = color; paint.style = if (fill) Paint.Style.FILL else Paint.Style.STROKE
        paint.strokeWidth = 1.3f; c.drawRect(r, paint); paint.style = Paint.Style.FILL
    }

    private fun text(c: Canvas, s: String, x: Float, y: Float, size: Float = 18f, color: Int = 0xfff2f3f4.toInt(), font: Typeface = regular) {
        paint.color = color; paint.textSize = size; paint.typeface = font
        paint.style = Paint.Style.FILL; c.drawText(s, x, y, paint)
    }

    /**
     * Fits the bitmap inside r while keeping its aspect ratio, centred. A 200×100 bitmap in a
     * 95×120 rect gives scale min(0.475, 1.2) = 0.475, so it draws at 95×47.5. A missing bitmap
     * draws nothing.
     */
    private fun image(c: Canvas, name: String, r: RectF) {
        val bitmap = bitmap(name) ?: return
        val scale = minOf(r.width() / bitmap.width, r.height() / bitmap.height)
        val width = bitmap.width * scale; val height = bitmap.height * scale
        c.drawBitmap(bitmap, null, RectF(r.centerX() - width / 2, r.centerY() - height / 2, r.centerX() + width / 2, r.centerY() + height / 2), paint)
    }

    /**
     * A button looks disabled when enabled is false or an action is pending. Labels longer than 32
     * characters drop to size 16. The bold label is measured before drawing so it can be centred,
     * and the 0.35×size baseline offset roughly centres it vertically.
     */
    private fun button(c: Canvas, r: RectF, label: String, enabled: Boolean = true) {
        rect(c, r, if (enabled && !pending) 0xffc93d3d.toInt() else 0xff563033.toInt())
        val size = if (label.length > 32) 16f else 18f
        paint.textSize = size
        val width = paint.also { it.typeface = bold }.measureText(label)
        text(c, label, r.centerX() - width / 2, r.centerY() + size * 0.35f, size,
            if (enabled && !pending) 0xffffffff.toInt() else 0xffb89b9e.toInt(), bold)
    }

    private fun note(c: Canvas, r: RectF) {
        paper.draw(c, r, job, paperList, paperDate)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // soundOnAttach lets a caller suppress the paper sound when the view is attached.
        if (soundOnAttach) paperAudio.play()
    }

    internal var soundOnAttach = true

    override fun onDetachedFromWindow() { paperAudio.detached(); super.onDetachedFromWindow() }
    /**
     * Audio is released both on detach and whenever the window stops being visible.
     */
    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        if (visibility != View.VISIBLE) paperAudio.detached()
    }

    override fun onDraw(c: Canvas) {
        super.onDraw(c)
        // Letterbox fit: on a 2400×1080 view, scale = min(1.5, 1.2) = 1.2, left = (2400−1920)/2 =
        // 240 and top = 0.
        scale = minOf(width / 1600f, height / 900f)
        left = (width - 1600 * scale) / 2f
        top = (height - 900 * scale) / 2f
        c.save(); c.translate(left, top); c.scale(scale, scale)
        text(c, if (tab == 0) "Monte a caixa seguindo a nota" else "Confira os volumes da entrega",
            510f, 83f, 24f, font = bold)
        text(c, "\u00d7", 1518f, 57f, 30f); text(c, if (canPack) "Preparar caixa" else "Montagem na bancada", 60f, 141f, 16f,
            if (tab == 0) 0xffffffff.toInt() else 0xffb5b5b5.toInt(), if (tab == 0) bold else regular)
        text(c, "Nota de entrega", 455f, 141f, 16f, if (tab == 1) 0xffffffff.toInt() else 0xffb5b5b5.toInt(), if (tab == 1) bold else regular)
        // The packing screen appears only on tab 0 and only when packing is allowed; otherwise the
        // transport view draws, whatever the tab.
        if (tab == 0 && canPack) packing(c) else transport(c)
        if (message.isNotEmpty()) text(c, message.take(110), 40f, 857f, 17f, 0xffffa8a8.toInt())
        if (pending) text(c, "Aguardando confirma\u00e7\u00e3o do servidor\u2026", 1055f, 857f, 16f, 0xffc8c9cd.toInt())
        // The dragged item is drawn last so it stays above everything else, centred on the finger.
        if (drag in 1..3) image(c, pictures[drag - 1], RectF(dragX - 36f, dragY - 48f, dragX + 36f, dragY + 48f))
        c.restore()
    }

    private fun packing(c: Canvas) {
        text(c, "Produtos para esta caixa", 60f, 249f, 16f)
        for (i in 0..2) {
            val product = products.getJSONObject(i)
            val r = stock[i]
            image(c, pictures[i], RectF(r.left + 5, r.top + 3, r.left + 100, r.bottom - 3))
            text(c, names[i], r.left + 117, r.top + 48, 17f, font = bold)
            text(c, "${product.optInt("placed")} de ${product.optInt("need")}", r.left + 117, r.top + 80, 16f)
        }
        // Boxes are grouped three per stop, so current/3+1 is the stop number shown.
        text(c, if (packer) "Caixa em montagem" else "Caixa ${current + 1}/$boxCount \u00b7 loja ${current / 3 + 1}/$stopCount", 610f, 238f, 18f)
        bitmap("box")?.let { c.drawBitmap(it, Rect(97, 72, 401, 376), RectF(485f, 270f, 1005f, 790f), paint) }
        for (i in 0..5) {
            val product = slots.optInt(i)
            if (product in 1..3)
                image(c, pictures[product - 1], RectF(cells[i].left + 9, cells[i].top + 8, cells[i].right - 9, cells[i].bottom - 8))
            else { paint.style = Paint.Style.STROKE; paint.color = 0x99ffffff.toInt(); paint.strokeWidth = 1.2f
                c.drawCircle(cells[i].centerX(), cells[i].centerY(), 15f, paint); paint.style = Paint.Style.FILL }
        }
        text(c, "Toque em um item colocado para retir\u00e1-lo.", 540f, 805f, 15f, 0xffb9b9bc.toInt())
        note(c, paperSmall)
        // The box is verified only when, for every product, placed equals need.
        val verified = (0..2).all { products.getJSONObject(it).optInt("placed") == products.getJSONObject(it).optInt("need") }
        text(c, if (verified) "Produtos conferidos. Pode lacrar." else "Confira as quantidades na nota.", 1155f, 565f, 16f)
        text(c, if (packer) "${job.optInt("packed")} caixas no estoque"
            else "${(0 until boxCount).count { boxes.getJSONObject(it).optInt("state") == 2 }} de $boxCount caixas no caminh\u00e3o", 1155f, 605f, 16f)
        val nextSeal = boxes.getJSONObject(current).optInt("state") == 0
        // && binds tighter than ||, so the button is enabled either when the current box is
        // already past state 0, or when the box is verified, the player is at the bench and the
        // stage is 1.
        button(c, main, if (nextSeal) "Lacrar e pegar caixa" else "Ver carregamento", !nextSeal || verified && job.optInt("atBench") == 1 && stage == 1)
    }

    private fun metric(c: Canvas, label: String, value: String, x: Float, y: Float) { text(c, label, x, y, 16f, 0xff969aa4.toInt()); text(c, value, x + 280, y, 17f, 0xffededee.toInt(), bold) }

    private fun transport(c: Canvas) {
        if (packer) { packerTransport(c); return }
        note(c, paperLarge)
        button(c, RectF(110f, 210f, 365f, 252f), if (paperList) "\u2039 Contrato de frete" else "Lista de retirada \u203a", true)
        // The held box counts only when hand is a valid index. Otherwise, at stage 1 target is
        // current; at later stages it is the first box of this stop in state 2, falling back to
        // the last box of the stop. For example, stop=1, boxCount=5 with no state-2 box gives
        // min(5, 4) = 4, shown as box 5.
        val held = job.optInt("hand", -1).takeIf { it in 0..<boxCount }
        val target = held ?: if (stage != 1) stopBoxes.find { boxes.getJSONObject(it).optInt("state") == 2 }
            ?: minOf(stop * 3 + 2, boxCount - 1) else current
        if (stage >= 2 || job.optInt("hand", -1) >= 0) image(c, "box", RectF(1070f, 225f, 1480f, 570f))
        text(c, if (stage == 1 && job.optInt("hand", -1) < 0) "Prepare $boxCount caixas na bancada"
            else "Caixa ${target + 1} de $boxCount", 1024f, 585f, 22f, font = bold)
        text(c, when {
            stage == 6 -> "Volte \u00e0 base para uma nova entrega"
            stage == 4 -> if (atSigner) "Confira a nota e assine com o atendente" else "V\u00e1 ao atendente da loja para assinar a nota"
            job.optInt("hand") >= 0 -> if (stage == 1) "Leve ao caminh\u00e3o marcado" else "Leve aos fundos da loja"
            else -> if (stage == 1) "Volte \u00e0 bancada marcada" else "Retire uma caixa no caminh\u00e3o"
        }.let { if (stage == 3 && job.optInt("hand", -1) < 0) "Volte ao caminh\u00e3o para retirar a pr\u00f3xima caixa" else if (stage == 6 && job.optInt("atBase") != 1 && job.optInt("accountLevel", 1) < 3) "Volte \u00e0 base para preparar mais nove caixas" else it }, 1024f, 633f, 17f)
        text(c, "Loja ${stop + 1} de $stopCount: ${job.optInt("received")} de 3 caixas", 1024f, 675f, 19f, font = bold)
        // The main button stays active unless the player is away from where the next step happens
        val enabled = !(if (stage == 6) job.optInt("atBase") != 1
            else stage == 5 || stage != 4 && (if (job.optInt("hand") >= 0)
                (if (stage == 1) job.optInt("atTruck") != 1 else job.optInt("atDestination") != 1)
                else stage != 1 && (job.optInt("atTruck") != 1 || job.optInt("atUnload") != 1)))
        // Resulting rule: disabled at stage 5; at stage 6 it needs atBase; always enabled at stage
        // 4. With a box in hand it needs atTruck at stage 1 and atDestination later. With an empty
        // hand it is enabled at stage 1 and otherwise needs both atTruck and atUnload.
        button(c, main, when {
            stage == 6 -> if (job.optInt("atBase") == 1) "Emitir pr\u00f3xima nota" else "Entrega conclu\u00edda"
            stage == 5 -> "Registrando comprovante\u2026"
            stage == 4 -> if (atSigner) "Assinar recebimento" else "Ir ao atendente da loja"
            job.optInt("hand") >= 0 -> if (stage == 1) "Guardar caixa no caminh\u00e3o" else "Entregar esta caixa"
            else -> if (stage == 1) "Voltar \u00e0 bancada" else "Retirar esta caixa"
        }, enabled)
        text(c, "Pagamento ap\u00f3s assinatura: ${HypeServices.money(job.optLong("reward"))}", 1024f, 818f, 14f, 0xffb2b5bd.toInt())
    }

    /**
     * Screen for the packer role: the button is disabled at stage 5, or while a box is held away
     * from the stock area.
     */
    private fun packerTransport(c: Canvas) {
        image(c, "box", RectF(360f, 240f, 820f, 660f))
        text(c, "EMBALADOR \u00b7 HYPE EXPRESS", 965f, 310f, 24f, font = bold)
        text(c, if (job.optInt("hand", -1) >= 0) "Leve esta caixa ao estoque marcado" else "Volte \u00e0 bancada para embalar", 965f, 370f, 19f)
        text(c, "${job.optInt("packed")} caixas guardadas neste turno", 965f, 420f, 18f)
        text(c, HypeServices.money(job.optLong("reward")) + " por caixa - XP do emprego acumulado", 965f, 470f, 17f)
        text(c, "Trabalho somente dentro do galp\u00e3o", 965f, 515f, 17f)
        button(c, main, when {
            stage == 5 -> "Confirmando estoque\u2026"
            job.optInt("hand", -1) >= 0 -> "Guardar caixa no estoque"
            else -> "Voltar \u00e0 bancada"
        }, stage != 5 && !(job.optInt("hand", -1) >= 0 && job.optInt("atStock") != 1))
    }

    /**
     * Runs only at stage 4 next to the signer with no action pending. required is the first word
     * of the driver name with underscores read as spaces; for example, "Ana_Maria" gives "Ana".
     * verify emits 69 only for a case-insensitive match made of 1 to 24 ASCII letters; otherwise
     * it shows a message.
     */
    private fun beginSignature() {
        if (pending || stage != 4 || !atSigner) return
        val activity = context as? Activity ?: HypeServices.activity ?: return
        val required = job.optString("driver").replace('_', ' ').trim().substringBefore(' ')
        fun verify() {
            if (required.isNotEmpty() && signatureName.equals(required, ignoreCase = true)) {
                if (signatureName.matches(Regex("[A-Za-z]{1,24}"))) emit(69, body = signatureName)
                else { message = "Assine com seu primeiro nome cadastrado."; invalidate() }
            } else { message = "Assine com seu primeiro nome cadastrado."; invalidate() }
        }
        // Switches to the receipt paper first, so it is visible behind the input.
        paperList = false
        tab = 1
        invalidate()
        val host = parent as? FrameLayout ?: HypeServices.root
        // With no FrameLayout host, a plain text input capped at 24 characters is used instead.
        // Its result is ignored if this view has since been detached.
        if (host == null) {
            HypeTextInput.open(activity, "Seu primeiro nome", signatureName, 24, true) { value ->
                if (!isAttachedToWindow) return@open
                signatureName = value.trim(); verify()
            }
            return
        }
        // The overlay is tracked so that dismiss removes it from its parent once. The cancel and
        // submit callbacks both dismiss it.
        var contract: HypeJobContract253? = null
        fun dismiss() {
            contract?.let { element -> (element.parent as? ViewGroup)?.removeView(element) }
            contract = null
        }
        lateinit var jobContract: HypeJobContract253
        jobContract = HypeJobContract253(activity, JSONObject()
            .put("name", job.optString("driver"))
            .put("employer", "Hype Express")
            .put("title", "Nota de Entrega")
            .put("intro", "Eu, ${job.optString("driver").replace('_', ' ')}, confirmo a entrega pela Hype Express das 3 caixas desta loja (${stop + 1} de $stopCount), conferidas conforme a nota.")
            .put("partyLabel", "Entregador(a)")
            .put("typeLabel", "Nota")
            .put("typeValue", job.optString("invoice").takeLast(8).ifEmpty { "Entrega" }), {
                dismiss()
            }) { value ->
                dismiss()
                signatureName = value.trim()
                // The name is stored even if the view is gone, but it is verified and emitted only
                // while the view is still attached.
                if (isAttachedToWindow) verify()
            }
        jobContract.setBackgroundColor(0x99000000.toInt())
        contract = jobContract
        // The overlay fills the host and sits above this view.
        host.addView(jobContract, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    }

    /**
     * True only for a pending signature (action 69) whose reply carries the same invoice and stage
     * 5.
     */
    internal fun awaitingPayment(reply: JSONObject) =
        pending && submittedAction == 69 &&
            reply.optString("invoice") == job.optString("invoice") && reply.optInt("stage") == 5

    /**
     * Rejects a reply unless an action is pending, the invoice matches and the revision is
     * strictly newer. Each action is then checked against its expected effect; for action 68,
     * received 1 with a reply of 2 passes, but a reply of 3 fails the 1..2 range.
     */
    internal fun confirmedCarry(reply: JSONObject): Boolean {
        if (!pending || reply.optString("invoice") != job.optString("invoice") ||
                reply.optInt("revision") <= job.optInt("revision")) return false
        val held = reply.optInt("hand", -1)
        return when (submittedAction) {
            64, 67 -> held >= 0 && held < boxCount &&
                reply.optJSONArray("boxes")?.optJSONObject(held)?.optInt("state") in listOf(1, 3)
            71 -> reply.optInt("role") == 10 && held == -1 &&
                reply.optInt("packed") == job.optInt("packed") + 1
            66 -> {
                // Action 66 is judged by the box held before the action, which must now be in
                // state 2 with the hand empty.
                val previous = job.optInt("hand", -1)
                previous >= 0 && previous < boxCount && held == -1 &&
                    reply.optJSONArray("boxes")?.optJSONObject(previous)?.optInt("state") == 2
            }
            69 -> reply.optInt("stop", 0) > stop || reply.optInt("stage") == 6
            68 -> held == -1 && reply.optInt("received") in 1..2 &&
                reply.optInt("received") == job.optInt("received") + 1
            else -> false
        }
    }

    /**
     * pending is set before the callback runs, so any tap that reaches emit during or after the
     * callback is dropped until failed() resets it.
     */
    private fun emit(a: Int, slot: Int = 0, product: Int = 0, body: String = "") {
        if (pending) return
        pending = true; submittedAction = a; action(a, slot, product, body); invalidate()
    }

    /**
     * Order matters: the packer branch comes first, then tab 0, then a when block whose earlier
     * stage checks shadow the later hand and location checks.
     */
    private fun primary() {
        if (packer && tab != 0) {
            when {
                stage != 5 && job.optInt("hand", -1) >= 0 && job.optInt("atStock") == 1 -> emit(71)
                stage != 5 -> close()
            }
            return
        }
        if (tab == 0) {
            // Sealing needs a box in state 0, stage 1, the bench and verified counts. If the box
            // is already past state 0, the press simply switches to tab 1.
            if (boxes.getJSONObject(current).optInt("state") == 0 && stage == 1 && job.optInt("atBench") == 1) {
                val verified = (0..2).all { products.getJSONObject(it).optInt("need") == products.getJSONObject(it).optInt("placed") }
                if (verified) emit(64)
                invalidate()
            } else { if (boxes.getJSONObject(current).optInt("state") != 0) tab = 1; invalidate() }
            return
        }
        when {
            stage == 6 && job.optInt("atBase") == 1 -> emit(60)
            stage == 4 && atSigner -> beginSignature()
            stage == 4 -> close()
            // Stage 5 waits on the server, so a press does nothing.
            stage == 5 -> Unit
            job.optInt("hand") >= 0 && stage == 1 && job.optInt("atTruck") == 1 -> emit(66)
            job.optInt("hand") >= 0 && job.optInt("atDestination") == 1 -> emit(68)
            // Holding a box away from both the truck and the destination does nothing.
            job.optInt("hand") >= 0 -> Unit
            stage == 1 -> close()
            job.optInt("atTruck") == 1 && job.optInt("atUnload") == 1 -> {
                // Picks the first box of this stop in state 2 and passes its index as the slot.
                stopBoxes.find { boxes.getJSONObject(it).optInt("state") == 2 }?.let { emit(67, it) }
            }
        }
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Uses left, top and scale from the most recent onDraw.
        val x = (e.x - left) / scale; val y = (e.y - top) / scale
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = x; downY = y
                // indexOfFirst returns −1 on a miss, so adding one leaves drag at 0 when no stock
                // row was touched.
                if (tab == 0 && !pending) drag = stock.indexOfFirst { it.contains(x, y) } + 1
                dragX = x; dragY = y; invalidate(); return true
            }
            MotionEvent.ACTION_MOVE -> { if (drag > 0) { dragX = x; dragY = y; invalidate() }; return true }
            MotionEvent.ACTION_CANCEL -> { drag = 0; invalidate(); return true }
            MotionEvent.ACTION_UP -> {
                // The close area is checked before pending, so closing always works.
                if (RectF(1505f, 25f, 1560f, 62f).contains(x, y)) { paperAudio.play(close = true); close(); return true }
                if (pending) { drag = 0; return true }
                if (tab == 1 && RectF(110f, 210f, 365f, 252f).contains(x, y)) { paperList = !paperList; paperAudio.play(page = true); invalidate(); return true }
                // Tab header row
                if (y in 111f..156f) {
                    paperAudio.play()
                    if (x in 40f..406f) { if (canPack) tab = 0 else { tab = 1; message = "A montagem abre somente na bancada, com as m\u00e3os livres." } }
                    else if (x in 430f..1186f) tab = 1
                    drag = 0; invalidate(); return true
                }
                if (drag in 1..3) {
                    // A short tap without a target cell falls back to the selected or first free slot
                    val slot = cells.indexOfFirst { it.contains(x, y) }.takeIf { it >= 0 }
                        ?: if (abs(x - downX) + abs(y - downY) < 22f)
                            // For example, with slots [1,0,2,0,0,0] and selectedSlot 2 occupied,
                            // the tap falls to the first empty slot, which is 1.
                            selectedSlot.takeIf { it in 0..5 && slots.optInt(it) == 0 } ?: (0..5).firstOrNull { slots.optInt(it) == 0 }
                        else null
                    if (slot != null && stage == 1 && job.optInt("atBench") == 1) {
                        // Placement needs the product's placed count below need and an empty slot;
                        // action 62 carries the slot and the product number.
                        if (products.getJSONObject(drag - 1).run { optInt("placed") < optInt("need") } && slots.optInt(slot) == 0)
                            emit(62, slot, drag)
                        else message = "Essa quantidade j\u00e1 foi conferida. Siga a nota."
                    } else message = "Use a bancada para colocar os produtos na caixa."
                    drag = 0; invalidate(); return true
                }
                if (tab == 1 && stage == 4 && atSigner && receiptSignRect.contains(x, y)) { beginSignature(); return true }
                if (main.contains(x, y)) { primary(); return true }
                if (tab == 0 && paperSmall.contains(x, y)) { paperAudio.play(); tab = 1; invalidate(); return true }
                // selectedSlot is updated on any cell tap, but action 63 is sent only for an
                // occupied cell at the bench during stage 1.
                if (tab == 0) cells.indexOfFirst { it.contains(x, y) }.takeIf { it >= 0 }?.let {
                    selectedSlot = it
                    if (slots.optInt(it) > 0 && stage == 1 && job.optInt("atBench") == 1) emit(63, it)
                }
                // Any other release is reported as a click so accessibility services see it.
                performClick(); invalidate(); return true
            }
        }
        return true
    }

    override fun performClick(): Boolean { super.performClick(); return true }
}
