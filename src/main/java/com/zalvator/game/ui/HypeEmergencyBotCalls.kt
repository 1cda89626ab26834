/*
 * Builds, for on-duty users, a two-tab row (players and NPC central) and, when the central tab is
 * selected, one card per entry of the state's "botCalls" array. Views, rendering and server
 * requests all go through HypeServices. The selected tab lives in the shared tab field, so a tab
 * click sets it, re-renders and sends request 240, the same code the "Atualizar" button sends.
 * Card buttons send 241, 243 or 242 with the call id, and a handler task re-sends 240 every five
 * seconds while the pane stays attached.
 */
package com.zalvator.game.ui

import android.view.View
import android.widget.LinearLayout
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object HypeEmergencyBotCalls {
    private val services get() = HypeServices

    /**
     * 0 selects the players tab and 1 the central tab; the value survives between mount calls
     * because it lives on the object.
     */
    internal var tab = 0

    /**
     * Returns true only when the central list was added. It returns false with no activity, when
     * off duty, or when tab is not 1, and in that last case the tab row has already been added to
     * pane.
     */
    internal fun mount(pane: LinearLayout, state: JSONObject, duty: Boolean): Boolean {
        val activity = services.activity ?: return false
        if (!duty) return false

        val calls = state.optJSONArray("botCalls")
        // A missing array counts as zero for the tab label and later renders as an empty list.
        val callCount = calls?.length() ?: 0
        val tabs = LinearLayout(activity)
        // The active tab is a primary button whose click does nothing; only the inactive one
        // switches tab, re-renders and re-requests.
        val units = if (tab == 0)
            services.buttonPrimary("Jogadores") {}
        else
            services.button("Jogadores") {
                tab = 0
                services.render()
                services.send(240)
            }
        // Zero width with weight 1 makes both tab buttons split the row equally.
        tabs.addView(units, LinearLayout.LayoutParams(0, services.px(0.045f), 1f))
        val central = if (tab == 1)
            services.buttonPrimary("Central (NPC) · $callCount") {}
        else
            services.button("Central (NPC) · $callCount") {
                tab = 1
                services.render()
                services.send(240)
            }
        tabs.addView(central, LinearLayout.LayoutParams(0, services.px(0.045f), 1f).apply {
            leftMargin = services.px(0.008f)
        })
        pane.addView(tabs, LinearLayout.LayoutParams(-1, -2).apply {
            topMargin = services.px(0.006f); bottomMargin = services.px(0.006f)
        })
        if (tab != 1) return false

        val header = LinearLayout(activity)
        header.addView(services.label("Ocorrências da central", 0.020f, 0xFFF2F3F4.toInt(), true), LinearLayout.LayoutParams(0, -2, 1f))
        header.addView(services.button("Atualizar") { services.send(240) },
            LinearLayout.LayoutParams(services.px(0.140f), services.px(0.045f)))
        pane.addView(header, LinearLayout.LayoutParams(-1, -2).apply {
            topMargin = services.px(0.010f); bottomMargin = services.px(0.008f)
        })
            val entries = calls ?: JSONArray()
            if (entries.length() == 0)
                pane.addView(services.label("Nenhuma ocorrência de rotina aguardando equipe.", 0.016f, 0xFFADB3B8.toInt()))
            for (i in 0 until entries.length()) {
                val call = entries.optJSONObject(i) ?: continue
                val id = call.optInt("id")
                // optInt gives 0 for a missing "id", so entries without a positive id are dropped
                // before any button can send them.
                if (id <= 0) continue
                val mine = call.optInt("mine") == 1
                val stage = call.optInt("stage")
                val card = LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    background = HypeOrgStyle.surface(0xE6090B0A.toInt())
                    setPadding(services.px(0.013f), services.px(0.010f), services.px(0.013f), services.px(0.010f))
                }
                card.addView(services.label(call.optString("title"), 0.020f, 0xFFF2F3F4.toInt(), true))
                // "ts" is read as seconds and scaled by 1000 to the milliseconds Date expects;
                // zero or missing hides the line.
                if (call.optLong("ts") > 0L) {
                    card.addView(
                        services.label(
                            "Aberta às ${SimpleDateFormat("HH:mm", Locale("pt", "BR")).format(Date(call.optLong("ts") * 1000L))}",
                            0.015f,
                            0xFFADB3B8.toInt()
                        )
                    )
                }
                val line = if (mine) call.optString("instruction")
                else "Aguardando equipe • expira em ${call.optInt("expires") / 60} min"
                card.addView(services.label(line, 0.016f, 0xFFADB3B8.toInt()).apply { maxLines = 3 })
                card.addView(
                    services.label(
                        "R$ ${call.optInt("reward")} no banco • ${call.optInt("xp")} XP base",
                        0.015f,
                        0xFFADB3B8.toInt()
                    )
                )
                val actions = LinearLayout(activity)
                if (!mine) {
                    actions.addView(
                        services.buttonPrimary("Assumir ocorrência") { services.send(241, id) },
                        LinearLayout.LayoutParams(0, services.px(0.048f), 1f)
                    )
                } else {
                    // Maps the claimed call's stage to the main button text; at stage 3, kind 2
                    // gets a different label.
                    val primaryText = when (stage) {
                        8 -> "Procedimento em andamento"
                        3 -> if (call.optInt("kind") == 2) "Orientação da busca" else "Iniciar procedimento"
                        4 -> "Revistar e apreender"
                        5 -> "Colocar no porta-malas"
                        6 -> "Retirar detido na DP"
                        7 -> "Confirmar prisão"
                        9 -> "Confirmar pagamento"
                        else -> "Confirmando pagamento…"
                    }
                    actions.addView(
                        services.buttonPrimary(primaryText) {
                            // This repeats the enabled rule: stages below 8 and stage 9 send 243,
                            // so stage 5 advances while stage 8 or 10 does nothing.
                            if (stage < 8 || stage == 9) services.send(243, id)
                        }.apply { isEnabled = stage < 8 || stage == 9 },
                        LinearLayout.LayoutParams(0, services.px(0.048f), 1f)
                    )
                    // Release stays enabled for every stage below 10.
                    actions.addView(services.button("Liberar") { services.send(242, id) }.apply { isEnabled = stage < 10 },
                        LinearLayout.LayoutParams(services.px(0.130f), services.px(0.048f)).apply {
                            leftMargin = services.px(0.008f)
                        })
                }
                card.addView(actions, LinearLayout.LayoutParams(-1, -2).apply {
                    topMargin = services.px(0.007f)
                })
                pane.addView(card, LinearLayout.LayoutParams(-1, -2).apply {
                    bottomMargin = services.px(0.008f)
                })
            }
            // Re-requests the list every 5 s while the pane is attached and visible.
            val refresh = object : Runnable {
                override fun run() {
                    // Returning without reposting ends the loop once the pane is detached.
                    if (!pane.isAttachedToWindow) return
                    // A hidden window or a pending request skips only this request; the task still
                    // reschedules itself.
                    if (pane.windowVisibility == View.VISIBLE && !services.waiting) services.send(240)
                    services.handler.postDelayed(this, 5000L)
                }
            }
            // Starts the loop on each attach and cancels the pending run on detach, so a detached
            // pane leaves no runs queued.
            pane.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                    services.handler.postDelayed(refresh, 5000L)
                }
                override fun onViewDetachedFromWindow(v: View) {
                    services.handler.removeCallbacks(refresh)
                }
            })
            // A pane that is already attached gets no attach callback for its current attachment,
            // so the first run is posted here.
            if (pane.isAttachedToWindow) services.handler.postDelayed(refresh, 5000L)
        return true
    }
}
