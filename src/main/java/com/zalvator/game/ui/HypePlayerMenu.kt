/*
 * Builds a full-screen overlay with a scrollable panel of interaction choices for a player, a
 * vehicle or a house dialog, and sends each choice back to native code or to the dialog. open()
 * refuses to run while something else is showing, then stores the overlay, token and optional
 * house reply in shared singleton state. It fills rows by context (duty flags, inventory, area),
 * hides the HUD and marks the radial as open. Every row handler first checks current(), so a click
 * from a menu that was closed or replaced does nothing. close() clears the state, restores the HUD
 * and, when cancelling, sends action 0 or a house reply of (0, -1).
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.drawable.GradientDrawable
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import com.zalvator.game.ui.dialog.DialogManager

/**
 * Menu de interação com jogador, veículo ou casa: cada opção envia a ação escolhida
 * via BigMapBridge.nativeInteractionAction (ou responde ao diálogo da casa).
 */
object HypePlayerMenu {
    /**
     * The overlay that is showing now; non-null exactly while a menu is open, and it is the
     * identity that current() compares against.
     */
    private var root: FrameLayout? = null
    /**
     * Token of the open menu, 0 when none is open; house menus store Int.MIN_VALUE, so they never
     * match a positive token passed to dismissToken.
     */
    private var activeToken = 0
    /**
     * Set only for house menus; close() uses it to choose between a dialog reply and a native
     * cancel action.
     */
    private var houseReply: ((Int, Int) -> Unit)? = null
    /**
     * True while the numeric amount prompt from "Dar dinheiro" belongs to this menu, so close()
     * and onKey know to shut it.
     */
    private var enteringMoney = false
    private const val HOUSE_DIALOG = 119

    @JvmStatic
    fun show(a: Activity, token: Int, target: Int, name: String, anchorX: Float, anchorY: Float) = open(a, token, target, name, anchorX, anchorY, false)
    @JvmStatic
    fun showVehicle(a: Activity, token: Int, target: Int, anchorX: Float, anchorY: Float) = open(a, token, target, "Veículo", anchorX, anchorY, true)

    /**
     * The reply receives (button, listItem); interceptHouse compares this lambda by identity to
     * learn whether open() really installed the menu.
     */
    private data class HouseMenu(val rows: List<String>, val reply: (Int, Int) -> Unit)

    private fun open(
        a: Activity,
        token: Int,
        target: Int,
        name: String,
        anchorX: Float,
        anchorY: Float,
        vehicle: Boolean,
        house: HouseMenu? = null,
    ) {
        // Rejects a second menu, a non-house menu with a non-positive token, a negative target, or
        // an open radial or request prompt; house menus skip the token check because they use
        // Int.MIN_VALUE.
        if (root != null || (house == null && token <= 0) || target < 0 || HypeRadialMenu.isOpen || HypeRequests.isShowing) return
        val dm = a.resources.displayMetrics
        val h = dm.heightPixels
        val w = dm.widthPixels

        val r = FrameLayout(a).apply {
            isClickable = true
            // A left-to-right gradient from transparent to a faint dark tint; tapping anywhere on
            // this backdrop dismisses with cancel.
            background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(0, 0x10000000))
            val description =
                if (house != null) name
                else "Interagir com ${name.ifBlank { "Jogador" }} [$target]"
            contentDescription = description
            setOnClickListener { dismiss() }
        }
        // State is assigned before any rows are built, so the row lambdas can compare against r
        // and token through current().
        root = r
        activeToken = token
        houseReply = house?.reply

        val d = a.resources.displayMetrics.density
        val panelWidth = HypeInteractionMenuStyle.width(a)
        val panelMaxHeight = HypeInteractionMenuStyle.height(a)
        val edge = dp(d, 16f)
        // NaN or infinite anchors fall back to the centre; other values are clamped to the 0..1
        // screen fraction.
        val ax = if (anchorX.isFinite()) anchorX.coerceIn(0f, 1f) else 0.5f
        val ay = if (anchorY.isFinite()) anchorY.coerceIn(0f, 1f) else 0.5f
        // Worked example: w=1000, d=2, ax=0.5, panelWidth=300 gives 500+40=540, clamped to [32,
        // 668], so it stays 540; with ax=1 it would be 1040, clamped to 668. When the screen is
        // too narrow, the upper bound is raised to edge so coerceIn never gets an empty range.
        val panelX = (w * ax + dp(d, 20f)).toInt().coerceIn(edge, (w - panelWidth - edge).coerceAtLeast(edge))
        // The maximum panel height is used for this clamp, so even a full panel stays on screen.
        val panelY = (h * ay - dp(d, 10f)).toInt().coerceIn(edge, (h - panelMaxHeight - edge).coerceAtLeast(edge))

        val panel = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            // A clickable panel consumes taps so they never reach the backdrop's dismiss listener.
            isClickable = true
        }
        r.addView(panel, FrameLayout.LayoutParams(panelWidth, FrameLayout.LayoutParams.WRAP_CONTENT).apply {
            leftMargin = panelX
            topMargin = panelY
        })

        val content = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL }
        val choiceScroll = object : ScrollView(a) {
            override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                // Measures with AT_MOST panelMaxHeight, so short lists wrap their content and
                // longer lists scroll inside the cap.
                val cappedHeight = View.MeasureSpec.makeMeasureSpec(panelMaxHeight, View.MeasureSpec.AT_MOST)
                super.onMeasure(widthMeasureSpec, cappedHeight)
            }
        }.apply {
            isVerticalScrollBarEnabled = false
            isFillViewport = false
            addView(content, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
            ))
        }
        panel.addView(choiceScroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        var actionCount = 0
        fun btn(label: String, ic: String, sub: String? = label, onClick: () -> Unit) {
            val row = HypeInteractionMenuStyle.row(a, label, ic, sub ?: label) {
                // Stale rows do nothing once their menu has been closed or replaced.
                if (current(r, token)) onClick()
            }
            content.addView(row, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply {
                // Adds 5dp of spacing above every row except the first.
                if (actionCount > 0) topMargin = dp(d, 5f)
            })
            actionCount++
        }

        if (house != null) {
            // The row index is reported to the dialog as the list item, so rows must stay in the
            // order the dialog sent them.
            house.rows.forEachIndexed { index, option ->
                val ic = when {
                    option.startsWith("Comprar") -> "M3 7h18v10H3zM9 12h6M12 9v6"
                    option == "Entrar" -> "M5 12h11m-4-4 4 4-4 4M15 4h4v16h-4"
                    option == "Gerenciar" -> "M4 6h16M4 12h16M4 18h16M8 4v4M16 10v4M10 16v4"
                    else -> "M12 3a9 9 0 1 1 0 18 9 9 0 0 1 0-18M12 11v6M12 7h.01"
                }
                // Only the label is rewritten for "Informacoes"; the reply still carries the
                // original index.
                btn(if (option == "Informacoes") "Informações" else option, ic) {
                    close(false)
                    // The menu is closed without cancel before the positive reply (button 1) is
                    // sent, so the dialog receives exactly one response.
                    house.reply.invoke(1, index)
                }
            }
        } else if (vehicle) {
            val copAt = HypePhoneApps.policeDuty   // policial em serviço
            btn("Entrar", "M5 12h11m-4-4 4 4-4 4M15 4h4v16h-4") { send(token, r, 1) }
            btn("Carona", "M6 20v-6a3 3 0 0 1 3-3h6a3 3 0 0 1 3 3v6M9 6a3 3 0 1 0 6 0 3 3 0 0 0-6 0") { send(token, r, 2) }
            if (copAt) {
                btn("Retirar detidos", "M4 4l16 16M20 4 4 20") { send(token, r, 3) }
                btn("Consultar placa", "M3 7h18v10H3zM7 12h10") { send(token, r, 4) }
                btn("Apreender", "M4 17l2-6h12l2 6v3H4zM7 11l2-4h6l2 4") { send(token, r, 5) }
                btn("Checar porta-malas", "M3 9h18v10H3zM3 9l3-4h12l3 4") { send(token, r, 6) }
            }
            if (HypePhoneApps.samuDuty) {
                btn("Retirar paciente da ambulância", "M4 4l16 16M20 4 4 20") { send(token, r, 3) }
            }
            btn("Entrar no porta-malas", "M3 9h18v10H3zM3 9l3-4h12l3 4") { send(token, r, 9) }
            btn("Retirar pessoa do porta-malas", "M4 4l16 16M20 4 4 20") { send(token, r, 8) }
            // Shown while carrying a downed person, or for an on-duty officer dragging a detainee;
            // the label follows the first case when both are true.
            if (HypeCustody320.carryingDowned || (copAt && HypeCustody320.draggingDetainee)) {
                btn(
                    if (HypeCustody320.carryingDowned) "Colocar ferido no porta-malas" else "Colocar detido no porta-malas",
                    "M3 9h18v10H3zM3 9l3-4h12l3 4",
                ) { send(token, r, 10) }
            }
            btn(
                "Gerenciar chaves",
                "M7 14a4 4 0 1 1 3.9-5H21v3h-2v3h-3v-3h-5.1A4 4 0 0 1 7 14z",
                onClick = { HypeChavesMenuAction(token, r, target).invoke() },
            )
            // Read from the volatile flag that setDismantleArea updates.
            if (dismantleArea) btn("Desmanchar", "M14 4l6 6-4 4-6-6zM10 8 3 15l3 3 7-7M4 20h6") { send(token, r, 7) }
        } else {
            val copAt = HypePhoneApps.policeDuty
            if (HypePhoneApps.samuDuty) {
                btn("Reanimar / tratar", "M3 12h4l2-5 4 10 2-5h6") { send(token, r, 5) }
                btn("Colocar na ambulância", "M4 9l3-5h10l3 5v10h-3v-3H7v3H4zM4 9h16") { send(token, r, 13) }
            }
            btn("Arrastar", "M4 12h12m-4-4 4 4-4 4M20 4v16") { send(token, r, 9) }
            // Convite de dupla de lixeiro: só aparece no pátio do lixeiro.
            if (trashYard()) btn("Dupla", "M8 12a4 4 0 1 0 0-8 4 4 0 0 0 0 8M2 21v-3a6 6 0 0 1 12 0v3M17 5a3 3 0 0 1 0 6M18 15a4 4 0 0 1 4 4v2", "Convidar para dupla de lixeiro") { send(token, r, 16) }
            if (!copAt) btn("Saquear", "M4 8h16v12H4zM8 8V5h8v3m-8 5h8", "Saquear jogador que voce derrubou") { send(token, r, 18) }
            btn("Fazer troca", "M4 7h16l-4-4M20 17H4l4 4") { send(token, r, 7) }
            // Algemar e amarrar só somem quando se sabe que o jogador não tem o item.
            if (HypeInventory.hasCuffs != false) btn("Algemar / retirar algemas", "M9 10a4 4 0 1 1-8 0 4 4 0 0 1 8 0M23 14a4 4 0 1 1-8 0 4 4 0 0 1 8 0M9 10l6 4") { send(token, r, 8) }
            if (HypeInventory.hasRope != false) btn("Amarrar / desamarrar", "M4 8c4-4 12 4 16 0M4 16c4-4 12 4 16 0M8 4v16M16 4v16") { send(token, r, 11) }
            if (copAt) btn("Revistar", "M11 4a7 7 0 1 1 0 14 7 7 0 0 1 0-14M21 21l-5-5") { send(token, r, 12) }
            if (copAt) btn("Colocar na viatura", "M4 9l3-5h10l3 5v10h-3v-3H7v3H4zM4 9h16") { send(token, r, 13) }
            if (copAt) btn("Colocar no porta-malas", "M3 9h18v10H3zM3 9l3-4h12l3 4") { send(token, r, 15) }
            if (copAt) btn("Roupa de presidiário", "M6 3h12l3 5-3 2v11H6V10L3 8zM6 13h12M6 17h12") { send(token, r, 14) }
            btn("Carregar / soltar", "M9 5a3 3 0 1 1 6 0 3 3 0 0 1-6 0M5 12l7-3 7 3M12 9v7M7 21l5-5 5 5") { send(token, r, 10) }
            btn("Mostrar documentos", "M4 3h12l4 4v14H4zM14 3v5h6M8 12h8M8 16h6") { send(token, r, 3) }
            btn("Beijar", "M12 21 3 12a5 5 0 0 1 9-7 5 5 0 0 1 9 7z") { send(token, r, 4) }
            btn(
                "Dançar junto",
                "M9 18V5l11-2v13M9 5l11-2M3 18a3 3 0 1 0 6 0 3 3 0 0 0-6 0M14 16a3 3 0 1 0 6 0 3 3 0 0 0-6 0",
                "Dançar junto com o jogador",
            ) { send(token, r, 6) }
            btn("Dar dinheiro", "M3 6h18v12H3zM9 12a3 3 0 1 1 6 0 3 3 0 0 1-6 0") {
                // Ignores repeat taps while this menu's amount prompt is already open.
                if (enteringMoney && HypeTextInput.isShowing) return@btn
                enteringMoney = true
                HypeTextInput.openNumeric(a, "Quanto deseja dar?", "", 7) { amount ->
                    if (!current(r, token)) return@openNumeric
                    enteringMoney = false
                    // Non-numeric, empty or overflowing input becomes 0, which takes the toast
                    // branch; the menu stays open for another try.
                    val value = amount.toIntOrNull() ?: 0
                    if (value > 0) {
                        // enteringMoney is already false here, so close() does not try to close
                        // the prompt that is delivering this value.
                        close(false)
                        BigMapBridge.nativeInteractionGiveMoney(token, value)
                    } else {
                        HypeNotify.toast(a, "Digite um valor maior que zero.")
                    }
                }
            }
        }
        // Para os controles de PC e reseta o teclado antes de o menu abrir.
        HypePcControls.stop()
        HypeKeyboardControls.reset()
        a.addContentView(r, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        // HUD hiding and the native radial flag happen only after the view is attached; close()
        // undoes both.
        hideGameHud()
        BigMapBridge.nativeSetRadialOpen(true)
    }

    @JvmStatic
    fun dismiss() = close(true)
    @JvmStatic
    fun dismissToken(token: Int) {
        // Closes only the menu that carries this token and sends no cancel, so a token from an
        // older menu is ignored.
        if (token == activeToken) close(false)
    }

    /** Remove o menu e restaura o HUD; com cancelSelection, avisa o cancelamento. */
    private fun close(cancelSelection: Boolean) {
        // Does nothing when no menu is open, so repeated dismiss calls are harmless.
        val r = root ?: return
        val token = activeToken
        val reply = houseReply
        // State is cleared before the view is removed and before any callback runs, so a callback
        // that opens a new menu finds none open.
        root = null
        houseReply = null
        activeToken = 0
        if (enteringMoney) HypeTextInput.close()
        enteringMoney = false
        (r.parent as? ViewGroup)?.removeView(r)
        BigMapBridge.nativeSetRadialOpen(false)
        showGameHud()
        if (cancelSelection) {
            // House menus answer the dialog with button 0 and item -1; other menus send action 0
            // for their token.
            if (reply != null) reply.invoke(0, -1)
            else BigMapBridge.nativeInteractionAction(token, 0)
        }
    }

    @JvmStatic
    fun isShowing() = root != null

    /** Voltar/Esc fecha a entrada de valor ou o menu; enquanto aberto, consome as teclas. */
    @JvmStatic
    fun onKey(event: KeyEvent): Boolean {
        // Returns false when closed, so key handling passes through; while open, every key is
        // consumed, but only the back and escape key-up events do anything.
        if (!isShowing()) return false
        if ((event.keyCode == KeyEvent.KEYCODE_BACK || event.keyCode == KeyEvent.KEYCODE_ESCAPE) &&
            event.action == KeyEvent.ACTION_UP && !event.isCanceled
        ) {
            // The first back press closes only the amount prompt; the next one closes the menu.
            if (enteringMoney && HypeTextInput.isShowing) {
                HypeTextInput.close()
                enteringMoney = false
            } else {
                dismiss()
            }
        }
        return true
    }

    /** O menu (root+token) que criou a ação ainda é o ativo? */
    private fun current(r: FrameLayout, token: Int) = root === r && activeToken == token
    private fun send(token: Int, r: FrameLayout, action: Int) {
        if (!current(r, token)) return
        // Closes without cancel first, so native code receives exactly the chosen action and no
        // cancel.
        close(false)
        BigMapBridge.nativeInteractionAction(token, action)
    }
    /**
     * Rounds to the nearest pixel, for example 16dp at density 2.625 gives 42.5, which becomes 42.
     */
    private fun dp(d: Float, v: Float) = (v * d + 0.5f).toInt()
    private fun px(d: Float, v: Float) = (d * v).toInt().coerceAtLeast(1)
    private fun hideGameHud() {
        HypeBigMap.close()
        HypeStatusHud.hide()
        HypeHudButtons.hide()
        HypeLockButton.setForceHidden(true)
        HypeTopHud.hide()
        HypeLogo.hide()
        HypePrimeirosPassos.hide()
        HypeSeatbeltHud.setHidden(true)
        HypeRadarV.hide()
    }

    private fun showGameHud() {
        HypeStatusHud.show()
        HypeHudButtons.show()
        HypeLockButton.setForceHidden(false)
        HypeTopHud.show()
        HypeLogo.show()
        HypePrimeirosPassos.show()
        HypeSeatbeltHud.setHidden(false)
        HypeRadarV.show()
    }

    @JvmStatic
    fun interceptHouse(
        dialog: DialogManager,
        id: Int,
        style: Int,
        title: String,
        content: String,
        positive: String,
        negative: String,
    ): Boolean {
        // Only a list-style dialog with this id, a "Casa #" title and both buttons is intercepted;
        // anything else returns false and is left to the normal dialog.
        if (id != HOUSE_DIALOG || style != 2) return false
        if (!title.startsWith("Casa #") || positive.isEmpty() || negative.isEmpty()) return false
        val a = dialog.mMainLayout.context as? Activity ?: return false
        if (a.isFinishing || a.isDestroyed) return false
        val rows = content.trimEnd().lines()
        // Accepts 1 to 4 non-blank lines of at most 90 characters each; otherwise the regular
        // dialog is used.
        if (rows.size !in 1..4 || rows.any { it.isBlank() || it.length > 90 }) return false
        // Replaces an open menu; the cancel action is sent only when that menu was not itself a
        // house menu.
        if (root != null) close(houseReply == null)
        val menu = HouseMenu(rows) { button, listItem ->
            dialog.sendDialogResponse(button, id, listItem, ByteArray(0))
        }
        open(a, Int.MIN_VALUE, 0, title, 0.5f, 0.43f, false, menu)
        // open() may refuse (for example while the radial is open); then houseReply is not this
        // lambda, false is returned and the dialog shows normally.
        return houseReply === menu.reply
    }

    /** Se o jogador está numa área de desmanche (mostra "Desmanchar" no menu de veículo). */
    @Volatile private var dismantleArea: Boolean = false
    @JvmStatic
    fun setDismantleArea(on: Boolean) {
        dismantleArea = on
    }

    @JvmStatic
    fun vehKeyAction(token: Int, r: FrameLayout, target: Int): Unit {
        // Requires the menu that built the row to still be active; close(true) sends the cancel
        // action before the key request.
        if (current(r, token)) {
            close(true)
            HypeChaves.request(target)
        }
        return Unit
    }

    /** Está no pátio do lixeiro? Então oferece "Dupla". */
    private fun trashYard(): Boolean {
        // Any exception or a null result counts as not in the area.
        val p = try { BigMapBridge.nativeGetRadarInfo() } catch (e: Throwable) { null } ?: return false
        // Needs at least six values and a positive p[4].
        if (p.size < 6 || p[4] <= 0f) return false
        val dx = p[0] - 2197.518f; val dy = p[1] + 1973.486f
        // True when (p[0], p[1]) lies within 35 units of the fixed point and p[5] is within 8 of
        // the fixed value; squared distances avoid a square root.
        return dx*dx + dy*dy <= 35f*35f && Math.abs(p[5] - 13.558f) < 8f
    }

}
