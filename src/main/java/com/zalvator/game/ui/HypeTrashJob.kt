/*
 * Shift screen of the trash job (job 6, HYPE LIMPEZA, Willowfield) that HypeJobs.render shows
 * while a trash shift runs. It fills the job tablet frame with the shift state: the collection
 * phase, the destination picker of phase 2 (86 with LS 1, SF 2, LV 3), and a pending duo invite
 * with accept (84) and decline (85). The footer carries HypeJobs.footerActions for job 6, whose
 * stop code is 83.
 */
package com.zalvator.game.ui

import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import org.json.JSONObject

object HypeTrashJob {
    fun render(data: JSONObject) {
        // Draws nothing when no activity or root is attached; the `activity!!` below depends on
        // this early return.
        if (HypeServices.activity == null || HypeServices.root == null) return
        val frame = HypeJobTabletFrame
        // A missing trashWorking key reads as 0, so the shift counts as stopped; the same flag
        // feeds the tablet frame and the footer.
        val working = data.optInt("trashWorking") == 1
        val parts = frame.create(data, "HYPE LIMPEZA", frame.location(6), "trash356.png", "Contrato", 6, working)
        val activity = HypeServices.activity!!
        val body = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        // The workspace is one row of two equal-weight halves: the art on the left with a gap
        // after it, and the text column on the right.
        parts.workspace.addView(LinearLayout(activity).apply {
            addView(frame.art("trash356.png"), LinearLayout.LayoutParams(0, -1, 1f).apply { rightMargin = frame.css(22) })
            addView(body, LinearLayout.LayoutParams(0, -1, 1f))
        }, FrameLayout.LayoutParams(-1, -1))
        val phase = data.optInt("trashPhase")
        body.addView(frame.text("Turno em andamento", 24f, bold = true))
        // A missing trashPhase reads as 0, the uniform-and-truck step; any value other than 0, 1
        // or 2 falls to the unload-and-payment line.
        body.addView(frame.text(when (phase) {
            0 -> "Vista o uniforme e retire o caminhão no pátio."
            1 -> "Colete os sacos marcados e guarde-os na traseira do caminhão."
            2 -> "Rota concluída. Escolha o destino da próxima coleta."
            else -> "Volte ao pátio para descarregar e receber."
        }, 17.25f, HypeJobTabletFrame.DIM), LinearLayout.LayoutParams(-1, -2).apply { topMargin = frame.css(16) })
        if (phase == 2) {
            val destinations = LinearLayout(activity)
            body.addView(destinations, LinearLayout.LayoutParams(-1, frame.css(46)).apply { topMargin = frame.css(22) })
            // Each button sends its index plus one with code 86, so "SF +75%" sends 2. The button
            // whose index equals trashCity is drawn as primary, and a missing trashCity reads as
            // 0, which highlights LS. Only the first two buttons get a right margin, so the last
            // one ends flush.
            listOf("LS", "SF +75%", "LV +75%").forEachIndexed { index, label ->
                destinations.addView(frame.button(label, primary = data.optInt("trashCity") == index) { HypeServices.send(86, index + 1) },
                    LinearLayout.LayoutParams(0, -1, 1f).apply { if (index < 2) rightMargin = frame.css(6) })
            }
        }
        val invite = data.optInt("trashInvite")
        // Any invite value above 0 shows the duo block, and that same value is sent back with
        // decline (85) or accept (84).
        if (invite > 0) {
            body.addView(frame.text("Convite de dupla", 20f, bold = true), LinearLayout.LayoutParams(-1, -2).apply { topMargin = frame.css(30) })
            body.addView(frame.text("Um colega em serviço convidou você para fazer a rota em dupla.", 15.75f, HypeJobTabletFrame.DIM),
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = frame.css(8) })
            body.addView(LinearLayout(activity).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(frame.button("Recusar") { HypeServices.send(85, invite) }, LinearLayout.LayoutParams(0, -1, 1f).apply { rightMargin = frame.css(6) })
                addView(frame.button("Aceitar", primary = true) { HypeServices.send(84, invite) }, LinearLayout.LayoutParams(0, -1, 1f))
            }, LinearLayout.LayoutParams(-1, frame.css(46)).apply { topMargin = frame.css(14) })
        }
        // The footer gets a freshly built object that marks the job as hired with the current
        // working flag; it does not read those keys from data.
        HypeJobs.footerActions(JSONObject().put("hired", 1).put("working", if (working) 1 else 0), 6, parts.actions)
    }
}
