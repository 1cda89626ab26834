/*
 * Shows a floating spectator admin panel whose rows send moderation actions for the player being
 * watched. `receive` drives everything: it builds the overlay once per attached root, rebuilds the
 * rows for the staff level, and updates the title. `send` delivers actions 1–3 straight away.
 * Actions 4 and up go through `confirm`, and warn, kick and ban first pass through `reason` or
 * `ban`. `sessionGeneration` is snapshotted by every dialog and bumped on any session change or
 * dismissal, so a late tap cannot act on a different target.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import org.json.JSONObject

/** Quick admin actions shown while spectating a player. */
object HypeSpectatorAdmin {
    private var activity: Activity? = null
    private var root: FrameLayout? = null
    private var panel: LinearLayout? = null
    private var panelScroll: ScrollView? = null
    private var title: TextView? = null
    private var dialog: HypeNuiModal.Handle? = null

    private var account = 0
    private var level = 0
    private var targetName = ""
    private var sessionGeneration = 0

    @JvmStatic
    fun receive(activity: Activity, payload: String) {
        // A malformed payload is ignored and leaves the current panel untouched.
        val data = try { JSONObject(payload) } catch (e: Exception) { return }
        if (!data.optBoolean("active")) {
            dismiss()
            return
        }

        val newAccount = data.optInt("account")
        val newLevel = data.optInt("level")
        // A missing or non-positive account, or a level below 1, is treated the same as an
        // inactive session.
        if (newAccount <= 0 || newLevel < 1) {
            dismiss()
            return
        }
        // True when the account or level changed or the overlay is not attached. For example, the
        // same account moving from level 2 to 3 rebuilds the rows so that the ban row appears.
        val restoredPanel = newAccount != account || newLevel != level || root?.parent == null
        if (restoredPanel) {
            // Invalidate dialogs prepared for the previous session.
            sessionGeneration++
        }
        account = newAccount
        level = newLevel
        targetName = data.optString("target", "jogador")
        this.activity = activity
        // The restoredPanel test includes a detached root, so a freshly built panel always gets
        // its rows from rebuildActions below.
        if (root?.parent == null) build(activity)
        if (restoredPanel) rebuildActions()
        // The passport number falls back to the account when the payload omits it.
        title?.text = "Assistindo ${data.optString("target", "jogador")}  •  #${data.optInt("passport", account)}"
    }

    @JvmStatic
    fun dismiss() {
        dialog?.dismiss(); dialog = null
        (root?.parent as? ViewGroup)?.removeView(root)
        // Bumping the generation makes any dialog callback still holding the old value refuse to
        // act.
        sessionGeneration++
        root = null; panel = null; title = null; panelScroll = null
        activity = null; account = 0; level = 0; targetName = ""
    }

    private fun Activity.dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    /**
     * Unlisted actions, including 11, fall back to the same path as action 5.
     */
    private fun icon(action: Int): String = when (action) {
        1 -> "M15 5l-7 7 7 7"
        2 -> "M9 5l7 7-7 7"
        3 -> "M5 12h11m-4-4 4 4-4 4M15 4h4v16h-4"
        4 -> "M12 3 2 21h20zM12 9v5M12 17v1"
        5 -> "M4 4l16 16M20 4 4 20"
        6 -> "M4 4l16 16M12 2a10 10 0 1 0 0 20 10 10 0 0 0 0-20"
        7 -> "M12 3v18M3 12h18M5 5l14 14M19 5 5 19"
        8 -> "M12 2v20M3 7l18 10M3 17 21 7M8 3l4 4 4-4M8 21l4-4 4 4"
        9 -> "M8 5l12 7-12 7z"
        10 -> "M9 10a4 4 0 1 1-8 0 4 4 0 0 1 8 0M23 14a4 4 0 1 1-8 0 4 4 0 0 1 8 0M9 10l6 4"
        else -> "M4 4l16 16M20 4 4 20"
    }

    private fun build(activity: Activity) {
        val layout = FrameLayout(activity).apply { clipChildren = false }
        val card = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        val actions = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
        actions.addView(HypeInteractionMenuStyle.row(activity, "Chat", "M3 3h18v13H8l-5 5z", "Abrir chat e digitar comando") {
            HypeLocalChat.open(activity)
        })
        actions.addView(HypeInteractionMenuStyle.row(activity, "Ações", "M6 5l7 7-7 7M13 5l7 7-7 7", "Abrir ou fechar ações do spec") {
            // The action list starts hidden at build time, and this row toggles it between VISIBLE
            // and GONE.
            panelScroll?.let { it.visibility = if (it.visibility == View.VISIBLE) View.GONE else View.VISIBLE }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { leftMargin = activity.dp(5) })
        card.addView(actions)
        val titleView = TextView(activity).apply { textSize = 12f; setTextColor(0xffCCCCCC.toInt()); setPadding(0, activity.dp(7), 0, activity.dp(7)) }
        title = titleView
        card.addView(titleView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        val actionPanel = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        panel = actionPanel
        // Caps the list height. At density 2 on a 1080 px tall screen, dp(120) is 240, giving at
        // most 840 px or the style height if smaller, but never under dp(80) = 160 px.
        val panelMaxHeight = minOf(HypeInteractionMenuStyle.height(activity), activity.resources.displayMetrics.heightPixels - activity.dp(120)).coerceAtLeast(activity.dp(80))
        val scroll = object : ScrollView(activity) {
            override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                // AT_MOST lets the scroll view stay shorter than the cap while never growing past
                // it, so long action lists scroll instead.
                super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(panelMaxHeight, View.MeasureSpec.AT_MOST))
            }
        }.apply {
            isFillViewport = false
            isVerticalScrollBarEnabled = false
            visibility = View.GONE
            addView(actionPanel)
        }
        panelScroll = scroll
        card.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        layout.addView(card, FrameLayout.LayoutParams(HypeInteractionMenuStyle.width(activity), FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.START).apply {
            leftMargin = activity.dp(16); topMargin = activity.dp(16)
        })
        root = layout
        activity.addContentView(layout, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    private fun add(label: String, action: Int, onClick: (() -> Unit)? = null) {
        // Rows can only be added after build has set activity and panel.
        val activity = activity ?: return
        val panel = panel ?: return
        val row = HypeInteractionMenuStyle.row(activity, label, icon(action)) {
            // An explicit onClick wins. Otherwise actions 1–3 are sent at once and actions 4 and
            // up ask for confirmation first.
            if (onClick != null) onClick() else if (action >= 4) confirm(action) else send(action)
        }
        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Only rows after the first get a gap, so the list has no leading margin.
        if (panel.childCount > 0) params.topMargin = activity.dp(5)
        panel.addView(row, params)
    }

    private fun send(action: Int, detail: String = "") {
        val activity = activity ?: return
        // Any exception from the bridge counts as a failed send, the same as a false return.
        val sent = runCatching { BigMapBridge.nativeSendSpectatorAction(action, account, detail) }.getOrDefault(false)
        if (!sent) Toast.makeText(activity, "Não foi possível enviar a ação.", Toast.LENGTH_SHORT).show()
    }

    private fun showDialog(builder: HypeNuiModal.Builder) {
        // Only one modal is tracked at a time, so opening a new one closes the previous one.
        dialog?.dismiss()
        val handle = builder.show()
        dialog = handle
        // The identity check keeps a late dismiss callback from an older dialog from clearing the
        // newer handle.
        handle.onDismiss = { if (dialog === handle) dialog = null }
    }

    private fun confirm(action: Int, detail: String = "") {
        val activity = activity ?: return
        // The session is snapshotted here and compared when the user confirms.
        val generation = sessionGeneration
        val expectedAccount = account
        val expectedTarget = targetName
        val label = when (action) {
            // Action codes outside 4–11 open no dialog.
            4 -> "Avisar"; 5 -> "Expulsar"; 6 -> "Banir"; 7 -> "Spawnar"
            8 -> "Congelar"; 9 -> "Descongelar"; 10 -> "Algemar"; 11 -> "Desalgemar"
            else -> return
        }
        val details = if (detail.isEmpty()) "" else "\n\nDetalhes: $detail"
        // Set on the first tap and never cleared, so repeated taps on the same dialog cannot send
        // twice, even after a session mismatch.
        var sending = false
        showDialog(HypeNuiModal.Builder(activity)
            .setTitle("Confirmar ação")
            .setMessage("$label $expectedTarget (#$expectedAccount)?$details")
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Confirmar") {
                if (sending) return@setPositiveButton
                sending = true
                // Deliberately reject a session that changed after the dialog
                // was prepared instead of applying an action to a new target.
                if (sessionGeneration != generation || account != expectedAccount || targetName != expectedTarget) {
                    Toast.makeText(activity, "O jogador assistido mudou. Escolha a ação novamente.", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                send(action, detail)
            })
    }

    private fun reason(label: String, action: Int) {
        val activity = activity ?: return
        val generation = sessionGeneration
        val expectedAccount = account
        val field = HypeEditText(activity).apply {
            hint = "Motivo"
            setSingleLine(true)
            setTextColor(0xffE8EAE4.toInt())
            setHintTextColor(0xffA3AAA2.toInt())
            // Reason text is limited to 90 characters.
            filters = arrayOf<InputFilter>(InputFilter.LengthFilter(90))
        }
        val dialog = HypeNuiModal.Builder(activity)
            .setTitle(label)
            .setView(field)
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Continuar") {
                if (sessionGeneration != generation || account != expectedAccount) {
                    Toast.makeText(activity, "O jogador assistido mudou. Escolha a ação novamente.", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                // A blank reason becomes a default text, and confirm then replaces this dialog
                // with the confirmation dialog.
                confirm(action, field.text.toString().trim().ifEmpty { "Sem motivo informado" })
            }
        showDialog(dialog)
    }

    private fun ban() {
        val activity = activity ?: return
        val generation = sessionGeneration
        val expectedAccount = account
        val days = HypeEditText(activity).apply {
            hint = "Dias (-1 para permanente)"; inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
            setSingleLine(true); setTextColor(0xffE8EAE4.toInt()); setHintTextColor(0xffA3AAA2.toInt())
        }
        val reason = HypeEditText(activity).apply {
            hint = "Motivo"; setSingleLine(true); setTextColor(0xffE8EAE4.toInt())
            setHintTextColor(0xffA3AAA2.toInt())
            filters = arrayOf<InputFilter>(InputFilter.LengthFilter(80))
        }
        val view = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(activity.dp(16), 0, activity.dp(16), 0)
            addView(days); addView(reason)
        }
        showDialog(HypeNuiModal.Builder(activity)
            .setTitle("Banir personagem").setView(view)
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Confirmar") {
                val value = days.text.toString().trim().toIntOrNull()
                // Accepts -1, meaning permanent, or 1 through 3650 days. Zero, other negatives,
                // non-numbers and larger values keep the dialog open with a message.
                if (value == null || value == 0 || value < -1 || value > 3650) { Toast.makeText(activity, "Informe um prazo válido.", Toast.LENGTH_SHORT).show(); return@setPositiveButton }
                if (sessionGeneration != generation || account != expectedAccount) {
                    Toast.makeText(activity, "O jogador assistido mudou. Escolha a ação novamente.", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }
                // The detail is the day count, a space, then the reason. For example, 30 days with
                // no reason gives "30 Sem motivo informado".
                confirm(6, "$value ${reason.text.toString().trim().ifEmpty { "Sem motivo informado" }}")
            })
    }

    private fun rebuildActions() {
        // Clears the old rows first so that repeated rebuilds do not duplicate entries.
        panel?.removeAllViews()
        add("Anterior", 1)
        add("Próximo", 2)
        add("Sair do spec", 3)
        // Level 1 only gets navigation and leaving. Level 2 adds moderation, and level 3 adds ban.
        // Warn and kick ask for a reason before confirming.
        if (level >= 2) {
            add("Avisar", 4) { reason("Avisar jogador", 4) }
            add("Kickar", 5) { reason("Expulsar jogador", 5) }
            add("Spawnar", 7)
            add("Congelar", 8)
            add("Descongelar", 9)
            add("Algemar", 10)
            add("Desalgemar", 11)
        }
        if (level >= 3) add("Banir", 6) { ban() }
    }
}
