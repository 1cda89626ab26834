/*
 * Builds the Discord-linking page from a JSON snapshot, picking one of five states: loading,
 * linked, confirming a pending OAuth account, starting OAuth, showing a link code, or asking for a
 * code. render calls page first, which adds a scrolling column to host and returns an empty
 * bordered card. heading, account, actions and button then fill that card in order. Each button
 * wraps an Action whose lambda sends a numeric request through HypeServices, hands off to
 * HypeDiscordOAuth, copies the code or opens the invite link. render only adds views to host and
 * removes none.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import kotlin.math.roundToInt
import org.json.JSONObject

object HypeF1Discord {
    const val PAGE = 28
    private const val INVITE = "https://discord.gg/example"
    private val ui = HypeF1Frame
    private val muted = 0xFFB7B8BD.toInt()
    private val accent = 0xFFAB3039.toInt()
    private val border = 0xFF2D2E32.toInt()
    /**
     * Matches six hyphen-separated groups of five characters from A–Z and 2–9; since matches()
     * must cover the whole string, a valid code is exactly 6×5+5 = 35 characters.
     */
    private val CODE = Regex("[A-Z2-9]{5}(-[A-Z2-9]{5}){5}")
    /**
     * A pending Discord ID must be 15 to 20 digits and nothing else.
     */
    private val DISCORD_ID = Regex("[0-9]{15,20}")

    /**
     * Pairs a button caption with its click callback; actions accepts a null secondary Action to
     * mean a single button.
     */
    private data class Action(val text: String, val run: () -> Unit)

    fun render(host: FrameLayout, data: JSONObject) {
        // Without a current activity nothing is drawn and host is left untouched.
        val activity = HypeServices.activity ?: return
        val discord = data.optJSONObject("discord")
        val card = page(activity, host)
        // A missing "discord" object is treated as still loading: only a spinner and a muted
        // message appear, with no buttons.
        if (discord == null) {
            val loading = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL }
            loading.addView(ProgressBar(activity).apply {
                indeterminateTintList = ColorStateList.valueOf(0xFFE66A71.toInt())
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }, LinearLayout.LayoutParams(ui.px(25), ui.px(25)).apply { marginEnd = ui.px(14) })
            loading.addView(label(activity, "Consultando o vínculo…", 20, muted, false), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            card.addView(loading)
            return
        }
        // receive runs on every render that has data, before the state is chosen.
        HypeDiscordOAuth.receive(activity, discord)
        // optInt yields 0 when the key is absent, so the pending branch needs a positive id.
        val oauthPending = discord.optInt("pendingId")
        val pendingDiscord = discord.optString("pendingDiscordId")
        val code = discord.optString("code")
        // Branch order sets priority: linked beats pending OAuth, which beats starting OAuth,
        // which beats showing a code. A valid code is therefore shown only when OAuth is not
        // supported.
        when {
            discord.optBoolean("linked") -> {
                heading(activity, card, "Conta vinculada", "Seu nome e ID do jogo aparecem no seu perfil no servidor do Hype.", true)
                account(activity, card, "Seu Discord", discord.optString("discordTag").ifBlank { "Conta confirmada" })
                actions(activity, card, Action("Abrir Discord") { openCommunity(activity) }, null)
            }
            // Both conditions must hold; a positive id with a malformed Discord ID falls through
            // to the later branches.
            oauthPending > 0 && pendingDiscord.matches(DISCORD_ID) -> {
                heading(activity, card, "Confirme seu Discord", "Confira a conta abaixo antes de concluir o vínculo.", false)
                account(activity, card, "Conta encontrada", discord.optString("pendingTag").ifBlank { pendingDiscord })
                actions(
                    activity,
                    card,
                    Action("Confirmar vínculo") { HypeServices.send(93, oauthPending) },
                    Action("Não é minha conta") { HypeDiscordOAuth.cancel(activity, discord, oauthPending, 94) }
                )
            }
            HypeDiscordOAuth.supported(discord) -> {
                heading(activity, card, "Vincule seu Discord", "Autorize no navegador, volte ao jogo e confirme a conta encontrada.", false)
                actions(
                    activity,
                    card,
                    Action("Vincular Discord") { HypeDiscordOAuth.begin(activity) },
                    Action("Atualizar vínculo") { HypeServices.send(92) }
                )
                // The cancel button appears only when mobile.state matches the policy pattern; a
                // missing mobile object becomes an empty string through orEmpty.
                if (HypeDiscordOAuthPolicy.STATE.matches(discord.optJSONObject("mobile")?.optString("state").orEmpty())) {
                    card.addView(button(activity, Action("Cancelar autorização") {
                        HypeDiscordOAuth.cancel(activity, discord, 0, 94)
                    }, false), row(10))
                }
            }
            code.matches(CODE) -> {
                heading(activity, card, "Seu código de vinculação", "Use /vincular no Discord do Hype em até 10 minutos. Depois, volte aqui para confirmar.", false)
                // A valid code splits into six groups: the first three go on line one and the last
                // three on line two, for example "AAAAA-BBBBB-CCCCC" over "DDDDD-EEEEE-FFFFF".
                val parts = code.split('-')
                val codeView = label(activity, parts.take(3).joinToString("-") + "\n" + parts.drop(3).joinToString("-"), 20, -1, true).apply {
                    typeface = Typeface.MONOSPACE
                    background = shape(0xFF111113.toInt(), 10, border)
                    setPadding(ui.px(18), ui.px(14), ui.px(18), ui.px(14))
                    setLineSpacing(ui.px(3).toFloat(), 1f)
                }
                card.addView(codeView, row(22))
                actions(activity, card, Action("Copiar código") {
                    val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    // Copies the original single-line code, not the two-line text shown on screen.
                    clipboard.setPrimaryClip(ClipData.newPlainText("Código Hype", code))
                    HypeNotify.toast(activity, "Código copiado")
                }, Action("Abrir Discord") { openCommunity(activity) })
                // Added outside actions, so it always spans the full width below the pair.
                card.addView(button(activity, Action("Já digitei o código") { HypeServices.send(92) }, false), row(10))
            }
            else -> {
                heading(activity, card, "Vincule seu Discord", "Gere um código, use /vincular no Discord do Hype e volte aqui para confirmar.", false)
                actions(activity, card, Action("Gerar meu código") { HypeServices.send(91) }, Action("Já usei um código") { HypeServices.send(92) })
            }
        }
    }

    private fun openCommunity(activity: Activity) {
        // Any failure from startActivity, such as no app able to view the link, becomes a toast
        // instead of an exception.
        runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(INVITE))) }
            .onFailure { HypeNotify.toast(activity, "Não foi possível abrir o Discord.") }
    }

    /**
     * Each call adds a new ScrollView and column to host, puts the "Discord" title first, then
     * appends the card and returns it for the caller to fill.
     */
    private fun page(activity: Activity, host: FrameLayout): LinearLayout {
        val scroll = ScrollView(activity).apply { isVerticalScrollBarEnabled = false }
        // Caps the column width so the content does not stretch on wide screens.
        val content = object : LinearLayout(activity) {
            override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                val available = MeasureSpec.getSize(widthMeasureSpec)
                // The width is the smaller of what the parent offers and px(895): an available
                // 1200 gives 895, while an available 600 stays 600. It is then forced with
                // EXACTLY.
                val settingsWidth = minOf(available, ui.px(895))
                super.onMeasure(MeasureSpec.makeMeasureSpec(settingsWidth, MeasureSpec.EXACTLY), heightMeasureSpec)
            }
        }.apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, ui.px(7), 0, ui.px(22))
        }
        host.addView(scroll, FrameLayout.LayoutParams(-1, -1))
        scroll.addView(content, FrameLayout.LayoutParams(-1, -2))
        content.addView(label(activity, "Discord", 32, -1, true), row(0))
        return LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            background = shape(0xFF19191C.toInt(), 14, border)
            // Padding is the larger of px(27) and 14dp, so it never drops below 14dp on small
            // scales.
            val pad = maxOf(ui.px(27), activity.dp(14f))
            setPadding(pad, pad, pad, pad)
            content.addView(this, row(19))
        }
    }

    private fun heading(activity: Activity, card: LinearLayout, title: String, description: String, linked: Boolean) {
        // Only the linked state gets the green title; every other title is white (-1).
        card.addView(label(activity, title, 25, if (linked) 0xFF9DE2B0.toInt() else -1, true), row(0))
        card.addView(label(activity, description, 18, muted, false), row(8))
    }

    private fun account(activity: Activity, card: LinearLayout, title: String, value: String) {
        val box = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            background = shape(0xFF111113.toInt(), 10, border)
            setPadding(ui.px(18), ui.px(14), ui.px(18), ui.px(14))
        }
        box.addView(label(activity, title, 15, muted, true), row(0))
        box.addView(label(activity, value, 21, -1, true), row(5))
        card.addView(box, row(22))
    }

    /**
     * One action gets a full-width primary button. Two actions go into a container that rearranges
     * itself while measuring.
     */
    private fun actions(activity: Activity, card: LinearLayout, primary: Action, secondary: Action?) {
        if (secondary == null) {
            card.addView(button(activity, primary, true), row(23))
            return
        }
        // Stacks the two buttons vertically on narrow widths, side by side otherwise.
        card.addView(object : LinearLayout(activity) {
            override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                // Stacks when the offered width is below the larger of px(490) and 290dp.
                val stacked = MeasureSpec.getSize(widthMeasureSpec) < maxOf(ui.px(490), activity.dp(290f))
                // Layout params are reassigned only when the orientation actually flips, so
                // repeated measure passes at the same width leave the children alone.
                if (orientation != if (stacked) VERTICAL else HORIZONTAL) {
                    orientation = if (stacked) VERTICAL else HORIZONTAL
                    repeat(childCount) { index ->
                        getChildAt(index).layoutParams = if (stacked) row(if (index == 0) 0 else 10)
                        else LinearLayout.LayoutParams(0, -2, 1f).apply { if (index != 0) marginStart = ui.px(12) }
                    }
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            }
        }.apply {
            // Starts vertical with stacked params; the first measure switches to horizontal
            // equal-weight halves when the width allows.
            orientation = LinearLayout.VERTICAL
            addView(button(activity, primary, true), row(0))
            addView(button(activity, secondary, false), row(10))
        }, row(23))
    }

    private fun button(activity: Activity, action: Action, primary: Boolean): TextView = ui.button(action.text, action.run).apply {
        background = if (primary) shape(accent, 8, 0) else shape(0xFF222226.toInt(), 8, border)
        setTextColor(-1)
        // Text is set in pixels but never below 13 scaled sp, so it follows the user's font scale
        // at small ui scales.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, maxOf(ui.px(17).toFloat(), resources.displayMetrics.scaledDensity * 13f))
        // Touch height is at least 44dp whatever px(54) works out to.
        minimumHeight = maxOf(ui.px(54), activity.dp(44f))
        setPadding(ui.px(15), ui.px(10), ui.px(15), ui.px(10))
    }

    private fun label(activity: Activity, text: String, size: Int, color: Int, bold: Boolean): TextView =
        ui.text(text, size.toFloat(), color, bold).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, maxOf(ui.px(size).toFloat(), activity.resources.displayMetrics.scaledDensity * 13f))
            setLineSpacing(ui.px(4).toFloat(), 1f)
        }

    /**
     * Full width and wrap content; a top margin is set only when top is positive, so row(0) adds
     * no spacing.
     */
    private fun row(top: Int) = LinearLayout.LayoutParams(-1, -2).apply { if (top > 0) topMargin = ui.px(top) }

    private fun shape(color: Int, radius: Int, stroke: Int): GradientDrawable =
        GradientDrawable().apply {
            setColor(color)
            cornerRadius = ui.px(radius).toFloat()
            // A stroke of 0 means no border, which is how the primary button gets a borderless
            // fill.
            if (stroke != 0) setStroke(ui.px(1), stroke)
        }

    /**
     * Converts dp to whole pixels by rounding: 14dp at density 2.75 is 38.5, which rounds to 39.
     */
    private fun Activity.dp(value: Float) = (value * resources.displayMetrics.density).roundToInt()
}
