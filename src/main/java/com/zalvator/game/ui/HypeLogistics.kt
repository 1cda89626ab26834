/*
 * Builds the screens for the logistics job: it checks the job state JSON, draws or keeps a
 * LogisticsCanvas for it, and shows the job's signup page. render reads activity, root and data
 * from HypeServices. It rebuilds the canvas only when the state passes valid and the current
 * canvas neither confirms the carry nor waits for payment. currentCanvas links later calls: failed
 * forwards messages to it, and release clears it so the next render counts as a fresh opening.
 */
package com.zalvator.game.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.widget.FrameLayout
import android.widget.LinearLayout
import org.json.JSONArray
import org.json.JSONObject

internal object HypeLogistics {
    /**
     * Kotlin's getOrPut treats a stored null as absent, so a name whose asset failed to load is
     * tried again on the next call.
     */
    private val bitmapCache = mutableMapOf<String, Bitmap?>()
    private var currentCanvas: LogisticsCanvas? = null

    fun bitmap(context: Context, name: String): Bitmap? = bitmapCache.getOrPut(name) {
        runCatching {
            context.assets.open("logistics/$name.png").use(BitmapFactory::decodeStream)
        }.getOrNull()
    }

    fun release() {
        currentCanvas = null
    }

    fun failed(message: String) {
        currentCanvas?.failed(message)
    }

    /**
     * Rejects the whole state on the first field that is out of range or of the wrong shape, so
     * the canvas never sees partial data.
     */
    fun valid(j: JSONObject): Boolean {
        // A missing count defaults to 3, and the box index checked below must be less than this
        // count.
        val boxes = j.optInt("totalBoxes", 3)
        if (boxes !in setOf(1, 3, 9)) return false
        if (j.optInt("jobId", -1) != 0) return false
        if (j.optInt("stage", -1) !in 0..6) return false
        if (j.optInt("revision", -1) !in 1..1_000_000) return false
        if (j.optInt("box", -1) !in 0 until boxes) return false
        // A single-box state is accepted only with role 10.
        if (boxes == 1 && j.optInt("role", 0) != 10) return false
        val products = j.optJSONArray("products") ?: return false
        val carried = j.optJSONArray("boxes") ?: return false
        if (products.length() != 3 || carried.length() != boxes) return false
        if (!j.optString("invoice").matches(Regex("[a-f0-9]{8}"))) return false
        var units = 0
        for (i in 0 until 3) {
            val product = products.optJSONObject(i) ?: return false
            // product ids are numbered from 1
            if (product.optInt("id") != i + 1) return false
            val need = product.optInt("need", -1)
            if (need !in 1..4) return false
            val placed = product.optInt("placed", -1)
            if (placed !in 0..6) return false
            units += need
        }
        // Three products with needs in 1..4 must add up to exactly 6, for example needs 1, 2 and
        // 3.
        if (units != 6) return false
        for (i in 0 until boxes) {
            val box = carried.optJSONObject(i) ?: return false
            val slots = box.optJSONArray("slots") ?: return false
            // Each carried box must sit at its own index and hold exactly six slots, with every
            // slot value in 0..3.
            if (box.optInt("id", -1) != i || box.optInt("state", -1) !in 0..4 || slots.length() != 6) return false
            for (j in 0 until 6) {
                val product = slots.optInt(j, -1)
                if (product !in 0..3) return false
            }
        }
        val report = j.optInt("received", -1)
        if (report !in 0..3) return false
        val stack = j.optInt("hand", -2)
        // The hand value ranges from -1 up to the last box index.
        if (stack < -1 || stack >= boxes) return false
        val signature = j.optString("signature")
        // An empty signature passes; otherwise it must be 1 to 24 letters or exactly 72 digits.
        if (signature.isNotEmpty() &&
            !signature.matches(Regex("[A-Za-z]{1,24}")) &&
            !signature.matches(Regex("[0-9]{72}"))
        ) return false
        return true
    }

    fun render() {
        with(HypeServices) {
            val contextActivity = activity ?: return
            val container = root ?: return
            val current = data ?: return
            if (!valid(current)) return
            val outcome = currentCanvas
            // If the old canvas accepts the new state as a confirmed carry, the screen closes
            // instead of being redrawn.
            if (outcome?.confirmedCarry(current) == true) {
                dismiss()
                return
            }
            // While payment is awaited, the existing view is left untouched.
            if (outcome?.awaitingPayment(current) == true) return
            container.removeAllViews()
            container.setBackgroundColor(Color.TRANSPARENT)
            val opening = currentCanvas == null
            // The canvas receives its own parsed copy of the state, so later changes to data do
            // not reach it.
            val canvas = LogisticsCanvas(
                context = contextActivity,
                job = JSONObject(current.toString()),
                action = { kind, x, y, text ->
                    // revision in the high bits, followed by two 4-bit arguments
                    if (!waiting) send(kind.toInt(), (current.optInt("revision") shl 8) or (x shl 4) or y, text)
                },
                close = { dismiss() }
            )
            // The sound plays only when no canvas existed before this render.
            canvas.soundOnAttach = opening
            currentCanvas = canvas
            container.addView(canvas, FrameLayout.LayoutParams(-1, -1))
        }
    }

    fun site(j: JSONObject, jobs: JSONArray) {
        with(HypeServices) {
            val list = (0 until jobs.length()).mapNotNull(jobs::optJSONObject)
            // Without a job whose id is 0, no page is built.
            list.firstOrNull { it.optInt("id", -1) == 0 } ?: return
            val root = tablet("Hype Log\u00edstica")
            val ui = activity ?: return
            val body = LinearLayout(ui).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(px(.025f), px(.09f), px(.025f), px(.03f))
            }
            root.addView(body, FrameLayout.LayoutParams(-1, -1))
            body.addView(label("EXPEDI\u00c7\u00c3O E TRANSPORTE", .025f, 0xffF2F3F4.toInt(), true))
            body.addView(label("Confira a nota, monte e lacre cada caixa. Leve os volumes nas m\u00e3os at\u00e9 o caminh\u00e3o, descarregue no destino e recolha a assinatura.", .021f, 0xffADB3B8.toInt()).apply { setPadding(0, px(.025f), 0, px(.025f)) })
            body.addView(label("Dispon\u00edvel no n\u00edvel 1 da conta \u2022 XP pr\u00f3prio do emprego \u2022 Pagamento por nota entregue", .018f, 0xffADB3B8.toInt()))
            val hired = j.optInt("current", -1) == 0
            // Shows the contract action until current is 0, then offers to start a shift or view
            // it, depending on logisticsWorking.
            body.addView(buttonPrimary(if (hired) if (j.optInt("logisticsWorking") == 1) "Ver turno e nota" else "Iniciar turno" else "Assinar contrato") { send(if (hired) if (j.optInt("logisticsWorking") == 1) 61 else 60 else 2, 0) }.apply { layoutParams = LinearLayout.LayoutParams(-1, px(.07f)).apply { topMargin = px(.035f) } })
            if (hired) body.addView(button("Estat\u00edsticas e XP do emprego") { send(5, 0) })
            if (j.optInt("logisticsWorking") == 1) body.addView(button("Encerrar turno e descartar os volumes pendentes") { send(70, 0) })
            body.addView(button("Voltar \u00e0 ag\u00eancia") { send(1, 0) })
        }
    }
}
