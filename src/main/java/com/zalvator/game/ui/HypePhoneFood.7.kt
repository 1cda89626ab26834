/*
 * Builds two pages of an in-game phone food app: a tracker for the player's own drone order and a
 * courier screen for taking and finishing delivery jobs. Both pages put their views in a vertical
 * column inside a ScrollView and hand it to shell, which draws it into the given FrameLayout. The
 * pages only read the object's fields and show them; player choices are sent through
 * PhoneBridge.phoneAction as numbered food actions. The one place that changes state here is
 * giving up a job, which clears job on the spot.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Color
import android.os.SystemClock
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * As a Kotlin object, its fields last for the whole process and are shared by every page build, so
 * each build shows whatever values they hold at that moment.
 */
internal object HypePhoneFood {

    // ── Posição ao vivo do drone ─────────────────────────────────────────
    private var track: JSONObject? = null
    private var droneDeadline = 0L

    // ── Estado do app iFood Entregador ────────────────────────────────────
    private var courierOn = false
    private var job: JSONObject? = null        // corrida aceita
    private val offers = ArrayList<JSONObject>() // pedidos disponíveis

    // ── Acompanhar pedido: posição do drone e contagem regressiva ──────
    private fun trackPage(a: Activity, scr: FrameLayout) {
        val sv = ScrollView(a); val col = LinearLayout(a); col.orientation = LinearLayout.VERTICAL
        col.addView(subHeader(a, "Acompanhar pedido", "orders"))
        val tr = track
        if (tr == null) {
                val e = t(a, "Nenhum pedido a caminho agora.", 12f, 0xFF717171.toInt())
            e.setPadding(pad(), dp(20f), pad(), 0)
            col.addView(e); sv.addView(col); shell(a, scr, sv); return
        }
        // optInt gives 0 when "stage" is missing, so a track without a stage shows the else text
        // in the countdown.
        val stage = tr.optInt("stage")
        val tx = tr.optDouble("x").toFloat(); val ty = tr.optDouble("y").toFloat()
        // The height is 0.32 of HypePhone.sh, truncated to Int. The same value sizes the layout
        // params, so the map box and its slot stay the same height.
        val mh = (HypePhone.sh * 0.32f).toInt()
            col.addView(mapBox(a, mh, listOf(Triple(tx, ty, markerBmp("drone", 0xFFEA1D2C.toInt()))), Pair(tx, ty)),
            LinearLayout.LayoutParams(-1, mh).apply { setMargins(pad(), 0, pad(), dp(12f)) })
        val eta = t(a, droneLabel(stage), 17f, Color.BLACK, true)
        eta.setPadding(pad(), dp(8f), pad(), dp(8f)); col.addView(eta)
        val fase = t(a, "", 13f, 0xFFEA1D2C.toInt(), true)
        fase.setPadding(pad(), 0, pad(), dp(12f)); col.addView(fase)
            // Contagem regressiva que atualiza sozinha enquanto a aba está visível.
        fun tick() {
                val now = SystemClock.elapsedRealtime()
            // This rounds the remaining milliseconds up to whole seconds. 1500 ms left gives 2499
            // / 1000 = 2, 1 ms gives 1, and 0 ms gives 0. A deadline already in the past is held
            // at 0 instead of going negative.
            val s = ((droneDeadline - now + 999) / 1000).coerceAtLeast(0)
            fase.text = when (stage) {
                    // The queue position falls back to 1 when the track has no "position" field.
                    2 -> "Posição na fila: ${tr.optInt("position", 1)}"
                    3 -> "Chegada em ${s}s, com a descida incluída"
                    4 -> "Pouso em ${s}s"
                    5 -> "Retire em até ${s}s"
                else -> "Aguarde a confirmação"
            }
            // Rescheduling stops once the label is detached, so the one-second loop ends when the
            // page is replaced.
            if (fase.isAttachedToWindow) fase.postDelayed({ tick() }, 1000)
        }
        // The first tick is posted, not called directly, so it runs after shell has attached the
        // view. A direct call would find the label detached and never schedule the next tick.
        fase.post { tick() }
        // If no store matches the id, the line below shows the fallback label "Loja".
        val store = getStores().firstOrNull { it.id == tr.optInt("store") }
        val pedido = t(a, "${store?.name ?: "Loja"} · ${money(tr.optInt("paid"))}", 12f, 0xFF3E3E3E.toInt())
        pedido.setPadding(pad(), 0, pad(), dp(10f)); col.addView(pedido)
            col.addView(t(a, "A entrega fica no local onde você fez o pedido. Quando o drone pousar, feche o telefone e toque em Retirar pedido do drone. Somente você pode pegar. Se não retirar em 30 segundos, o pagamento será devolvido ao banco.", 11f, 0xFF717171.toInt())
            .apply { setPadding(pad(), 0, pad(), dp(18f)) })
        sv.addView(col); shell(a, scr, sv)
    }

    // Envia uma ação do app de comida pela ponte do telefone; falhas são ignoradas.
    private fun sendFoodAction(kind: Int, value: Int = 0) {
        // Catching Throwable means a bridge error never reaches the click handler. The tap simply
        // has no effect and shows no message.
        try { PhoneBridge.phoneAction(3, kind, value, "", "") } catch (_: Throwable) { }
    }

    private fun itemName(id: Int): String = productName(id)

    private fun courierPage(a: Activity, scr: FrameLayout) {
        val sv = ScrollView(a); val col = LinearLayout(a); col.orientation = LinearLayout.VERTICAL
        col.addView(subHeader(a, "iFood Entregador", "profile"))
        // Ganhos de hoje (zera pela data).
        val day = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
        // The earnings key includes the current date, so each calendar day reads its own counter,
        // starting at 0. Locale.US keeps the date digits the same on every device language.
        val earned = prefs(a).getInt("ifood_earned_$day", 0)
        // Status online/offline, com o ganho do dia ao lado.
        val stat = LinearLayout(a); stat.orientation = LinearLayout.HORIZONTAL
        stat.gravity = Gravity.CENTER_VERTICAL
        stat.setBackground(HypePhone.rbg(if (courierOn) 0xFFE8F6EE.toInt() else 0xFFF5F5F5.toInt(), dp(12f).toFloat()))
        stat.setPadding(dp(14f), dp(12f), dp(14f), dp(12f))
        val left = LinearLayout(a); left.orientation = LinearLayout.VERTICAL
        left.addView(t(a, if (courierOn) "Você está disponível" else "Você está offline", 14f, Color.BLACK, true))
            left.addView(t(a, "Hoje: ${money(earned)} em entregas", 10.5f, 0xFF717171.toInt()))
        stat.addView(left, LinearLayout.LayoutParams(0, -2, 1f))
        val toggle = t(a, if (courierOn) "Ficar offline" else "Ficar disponível", 11.5f, Color.WHITE, true)
        toggle.setBackground(HypePhone.rbg(if (courierOn) 0xFF555555.toInt() else 0xFF1B8F5A.toInt(), 999f))
        toggle.setPadding(dp(14f), dp(8f), dp(14f), dp(8f))
        // The guard only stops going offline while a job is held. Going online is always sent.
        toggle.setOnClickListener {
            // Com uma corrida ativa, avisa em vez de trocar o status.
            if (courierOn && job != null) {
                HypePhone.appToast("Termine ou desista da corrida antes")
                return@setOnClickListener
            }
            // Value 1 asks to go online and 0 asks to go offline. courierOn is not changed here,
            // so the status shown stays the same until that field changes.
            if (!courierOn) sendFoodAction(4, 1) else sendFoodAction(4, 0)
        }
        stat.addView(toggle)
        col.addView(stat, LinearLayout.LayoutParams(-1, -2).apply { setMargins(pad(), 0, pad(), dp(12f)) })

        val j = job
        if (j != null) {
            val stg = j.optInt("stage"); val store = getStores().firstOrNull { it.id == j.optInt("store") }
            val tx = j.optDouble("tx").toFloat(); val ty = j.optDouble("ty").toFloat()
            val mh = (HypePhone.sh * 0.34f).toInt()
            // At stage 2 the marker is a bag in the store's colour, falling back to red if there
            // is no store. Any other stage shows a green person marker at the same tx/ty target.
            col.addView(mapBox(a, mh,
                listOf(Triple(tx, ty, markerBmp(if (stg == 2) "bag" else "person", if (stg == 2) (store?.color ?: 0xFFEA1D2C.toInt()) else 0xFF1B8F5A.toInt()))),
                Pair(tx, ty)),
                LinearLayout.LayoutParams(-1, mh).apply { setMargins(pad(), 0, pad(), dp(10f)) })
            // Underscores in the buyer name are shown as spaces.
            col.addView(t(a, if (stg == 2) "Retire na loja: ${store?.name ?: "Loja"}" else "Entregue para ${j.optString("buyer").replace('_',' ')}", 15f, Color.BLACK, true).apply { setPadding(pad(), 0, pad(), dp(2f)) })
            col.addView(t(a, "1x ${itemName(j.optInt("item"))} • você ganha ${money(j.optInt("pay"))}", 11f, 0xFF717171.toInt())
                .apply { setPadding(pad(), 0, pad(), dp(10f)) })
            col.addView(courierButton(a, "Rota no GPS", 0xFFF5F5F5.toInt(), Color.BLACK) {
                setGps(tx, ty); HypePhone.appToast("Rota marcada no GPS")
            }, LinearLayout.LayoutParams(-1, -2).apply { setMargins(pad(), 0, pad(), dp(8f)) })
            col.addView(courierButton(a, if (stg == 2) "Retirei o pedido" else "Entreguei o pedido", 0xFFEA1D2C.toInt(), Color.WHITE) {
                    // The same button sends action 6 at stage 2 and action 7 at any other stage.
                    sendFoodAction(if (stg == 2) 6 else 7)
                }, LinearLayout.LayoutParams(-1, -2).apply { setMargins(pad(), 0, pad(), dp(8f)) })
            val undo = t(a, "Desistir da corrida", 11.5f, 0xFFEA1D2C.toInt(), true)
            undo.gravity = Gravity.CENTER; undo.setPadding(0, dp(6f), 0, dp(16f))
            // job is cleared locally before page("courier") runs. Any rebuild of courierPage after
            // this takes the branch without a job, even before the bridge answers.
            undo.setOnClickListener { sendFoodAction(8); job = null; clearGps(); page("courier") }
            col.addView(undo, LinearLayout.LayoutParams(-1, -2))
        } else if (courierOn) {
            col.addView(t(a, "Corridas disponíveis", 14f, Color.BLACK, true)
                .apply { setPadding(pad(), dp(4f), pad(), dp(6f)) })
            if (offers.isEmpty()) col.addView(t(a, "Aguardando pedidos… Quando alguém pedir, a corrida aparece aqui.", 11f, 0xFF717171.toInt())
                .apply { setPadding(pad(), dp(4f), pad(), dp(8f)) })
            // Lista as corridas recebidas com o botão de aceitar.
            for (o in offers.toList()) {
                val store = getStores().firstOrNull { it.id == o.optInt("store") }
                val row = LinearLayout(a); row.orientation = LinearLayout.HORIZONTAL
                row.gravity = Gravity.CENTER_VERTICAL; row.setPadding(pad(), dp(8f), pad(), dp(8f))
                // Offers whose store is not found get no initials badge, and their text starts at
                // the row's left edge.
                if (store != null) row.addView(initials(a, store, dp(38f)),
                    LinearLayout.LayoutParams(dp(38f), dp(38f)))
                val info = LinearLayout(a); info.orientation = LinearLayout.VERTICAL
                info.setPadding(dp(10f), 0, dp(6f), 0)
                info.addView(t(a, "${store?.name ?: "Loja"} • ${money(o.optInt("pay"))}", 12.5f, Color.BLACK, true))
                info.addView(t(a, "1x ${itemName(o.optInt("item"))}", 10f, 0xFF717171.toInt()))
                row.addView(info, LinearLayout.LayoutParams(0, -2, 1f))
                // Aceitar envia a corrida escolhida.
                row.addView(t(a, "Aceitar", 11.5f, Color.WHITE, true).apply {
                    background = HypePhone.rbg(0xFFEA1D2C.toInt(), 999f)
                    setPadding(dp(14f), dp(7f), dp(14f), dp(7f))
                    // The offer's "job" number is passed as the action value. An offer without
                    // that field sends 0.
                    setOnClickListener { sendFoodAction(5, o.optInt("job")) }
                })
                col.addView(row)
            }
            val mh = (HypePhone.sh * 0.30f).toInt()
            // While online with no job, the map shows all store markers and is given no centre
            // point.
            col.addView(mapBox(a, mh, storeMarkers(), null),
                LinearLayout.LayoutParams(-1, mh).apply { setMargins(pad(), dp(8f), pad(), dp(16f)) })
        } else {
            // The earnings shown per delivery are a fixed 15 passed to money, not read from any
            // offer.
            col.addView(t(a, "Fique disponível para receber corridas de quem pede pelo iFood. Retire o pedido na loja e leve até o cliente: você ganha ${money(15)} por entrega.", 11.5f, 0xFF717171.toInt())
                .apply { setPadding(pad(), 0, pad(), dp(16f)) })
        }
        sv.addView(col); shell(a, scr, sv)
    }

    /**
     * Builds a centred, rounded action button. The click runs the given lambda, which keeps each
     * action's logic at its call site.
     */
    private fun courierButton(a: Activity, text: String, bg: Int, fg: Int, onClick: () -> Unit): TextView =
        t(a, text, 13f, fg, true).apply {
            gravity = Gravity.CENTER; background = HypePhone.rbg(bg, dp(10f).toFloat())
            setPadding(0, dp(12f), 0, dp(12f))
            setOnClickListener { onClick() }
        }
}
