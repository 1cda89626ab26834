/*
 * Builds the Discord account-linking screens: a short-lived hint card shown over the game, and a
 * full panel drawn into the work panel that HypeServices provides. The single `hint` field holds
 * the only live card. It is set when the card is attached and cleared by every dismissal, so at
 * most one card exists at a time. render reads the current activity and data from HypeServices and
 * picks exactly one of five states, in this order: linked, pending confirmation, OAuth, code
 * entry, start. Its buttons call back into HypeServices, HypeDiscordOAuth or openDiscord.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.jvm.JvmStatic
import org.json.JSONObject

object HypeDiscord {
    /**
     * Link opened by openDiscord through an ACTION_VIEW intent.
     */
    private const val INVITE = "https://discord.gg/example"
    /**
     * Non-null exactly while a hint card is attached; showHint also uses it as the guard against
     * stacking a second card.
     */
    private var hint: FrameLayout? = null

    /**
     * True while any of the listed screens is open; showHint shows nothing in that case.
     */
    private fun hiddenByMenu() = HypeServices.isShowing || HypeCharacterCreator.isShowing() || HypeRegister.isShowing || HypeSpawnScreen.isShowing || HypeDeathScreen.isShowing || HypePauseMenu.isShowing || HypePhone.isShowing() || HypeInventory.isShowing()

    @JvmStatic
    fun isHintShowing(): Boolean = hint != null

    @JvmStatic
    fun showHint(activity: Activity) {
        // Runs before the guards, so the guide is told a menu opened even when no card ends up
        // shown.
        HypePlayerGuide.menuOpened()
        if (hint != null || hiddenByMenu() || activity.isFinishing || HypeRestartNotice.isShowing) return
        val card = HypeGuideCard(
            activity,
            "Sua conta + Discord",
            "Vincule sua conta para participar das famílias e organizações.",
            "hud/discord/guide-game-v161.png"
        )
        // The primary action removes the card first and then asks HypeServices for request 190, so
        // the card is not left on top of whatever that request opens.
        card.action("VINCULAR", true) { dismissHint(); HypeServices.request(activity, 190) }
        card.action("Agora não") { dismissHint() }
        card.attach()
        // Assigned before enter and the timer so that the identity check in the delayed callback
        // sees this card.
        hint = card
        card.enter()
        // Closes the card after 18000 ms. The identity check keeps a stale timer from an already
        // dismissed card from removing a newer card.
        card.postDelayed({ if (hint === card) dismissHint() }, 18000)
    }

    @JvmStatic
    fun dismissHint() {
        // Stops any running animation before detaching the view; the `as?` cast makes this a no-op
        // when the view has no parent, so repeated calls are harmless.
        hint?.let { it.animate().cancel(); (it.parent as? ViewGroup)?.removeView(it) }
        hint = null
    }

    internal fun render() {
        val activity = HypeServices.activity ?: return
        val d = HypeServices.data ?: return
        // Passes the data to HypeDiscordOAuth.receive before any drawing, and removes the hint so
        // it cannot sit over the panel.
        HypeDiscordOAuth.receive(activity, d)
        dismissHint()
        val panel = HypeServices.workPanel("Conectar ao Discord", true)
        // Compares the screen height in dp with 500. For example, 1080 px at density 2.75 is about
        // 393 dp, which is compact: the panel takes .88 of the height and the hero column is
        // hidden.
        val compactHeight = activity.resources.displayMetrics.run { heightPixels / density } < 500f
        panel.layoutParams = panel.layoutParams.apply { height = px(if (compactHeight) .88f else .65f) }
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(px(.025f), px(.09f), px(.025f), px(.045f))
        }
        panel.addView(root, FrameLayout.LayoutParams(-1, -1))
        val hero = FrameLayout(activity)
        root.addView(hero, LinearLayout.LayoutParams(px(.29f), -1).apply { rightMargin = px(.028f) })
        // The hero column stays in the layout but is GONE, so the weighted details column takes
        // all the width.
        if (compactHeight) hero.visibility = View.GONE
        hero.addView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(HypeServices.label("HYPE / COMUNIDADE", .012f, 0xffa2a6af.toInt(), true).apply { letterSpacing = .14f })
            addView(HypeServices.label("Seu personagem.\nSeu Discord.", .027f, 0xfff4f4f6.toInt(), true).apply { setPadding(0, px(.012f), 0, 0) })
        }, FrameLayout.LayoutParams(-1, -2, Gravity.TOP))
        val preview = ImageView(activity).apply { scaleType = ImageView.ScaleType.FIT_END; importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO }
        // If the asset is missing or cannot be decoded, the preview stays empty instead of failing
        // the render. An inSampleSize of 4 decodes the image at a quarter of its width and height.
        runCatching {
            activity.assets.open("hud/discord/guide-game-v161.png").use { stream ->
                preview.setImageBitmap(BitmapFactory.decodeStream(stream, null, BitmapFactory.Options().apply { inSampleSize = 4 }))
            }
        }
        hero.addView(preview, FrameLayout.LayoutParams(px(.23f), px(.24f), Gravity.BOTTOM or Gravity.START))
        // The thin divider is added only when the hero column is visible.
        if (!compactHeight) root.addView(View(activity).apply { setBackgroundColor(0x22ffffff) },
            LinearLayout.LayoutParams(px(.001f), -1).apply { rightMargin = px(.028f) })
        val details = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        // isFillViewport stretches short content to the scroll view's height while still letting
        // long content scroll.
        val detailsScroll = ScrollView(activity).apply { addView(details); isFillViewport = true }
        root.addView(detailsScroll, LinearLayout.LayoutParams(0, -1, 1f))
        // The states are checked in a fixed order and each branch returns, so a linked account
        // always wins over a pending one, a pending one over OAuth, and so on.
        if (d.optBoolean("linked")) {
            details.addView(caption(0xffa2a6af.toInt(), "CONEXÃO CONCLUÍDA"))
            details.addView(title(0xfff4f4f6.toInt(), "Conta vinculada"))
            details.addView(copy(0xffa2a6af.toInt(), "Seu nome e ID do jogo acompanham o seu perfil no servidor do Discord."))
            detail(activity, 0xfff4f4f6.toInt(), details, 0xffa2a6af.toInt(), "SEU DISCORD", d.optString("discordTag"))
            actions(activity, details, Triple("Abrir Discord", false) { openDiscord(activity) }, Triple("Concluir", true) { HypeServices.dismiss() })
            return
        }
        val pending = d.optInt("pendingId")
        val pendingDiscord = d.optString("pendingDiscordId")
        // A pending link needs a positive id and a Discord id of 15 to 20 digits. A missing
        // pendingId reads as 0 and falls through to the next state.
        if (pending > 0 && pendingDiscord.matches(Regex("[0-9]{15,20}"))) {
            details.addView(caption(0xffa2a6af.toInt(), "ETAPA 03 / CONFIRMAÇÃO"))
            details.addView(title(0xfff4f4f6.toInt(), "Este Discord é seu?"))
            details.addView(copy(0xffa2a6af.toInt(), "Confira a conta abaixo antes de concluir o vínculo."))
            detail(activity, 0xfff4f4f6.toInt(), details, 0xffa2a6af.toInt(), "CONTA ENCONTRADA", d.optString("pendingTag"))
            // Rejecting cancels with the pending id and 4; confirming sends request 3 together
            // with the same pending id.
            actions(activity, details, Triple("Não é minha conta", false) { HypeDiscordOAuth.cancel(activity, d, pending, 4) }, Triple("Confirmar vínculo", true) { HypeServices.send(3, pending) })
            return
        }
        if (HypeDiscordOAuth.supported(d)) {
            details.addView(caption(0xffa2a6af.toInt(), "VINCULAR DISCORD"))
            details.addView(title(0xfff4f4f6.toInt(), "Continue no Discord"))
            details.addView(copy(0xffa2a6af.toInt(), "Toque para autorizar sua conta. Depois, volte ao jogo para conferir o perfil e confirmar o vínculo."))
            actions(activity, details,
                Triple("Vincular Discord", true) { HypeDiscordOAuth.begin(activity) },
                Triple("Atualizar vínculo", false) { HypeServices.send(2) })
            // The cancel row appears only when mobile.state matches the policy pattern. A missing
            // mobile object yields an empty string through orEmpty.
            if (HypeDiscordOAuthPolicy.STATE.matches(d.optJSONObject("mobile")?.optString("state").orEmpty())) {
                actions(activity, details, Triple("Cancelar autorização", false) { HypeDiscordOAuth.cancel(activity, d, 0, 4) })
            }
            return
        }
        val code = d.optString("code")
        // Accepts exactly six groups of five characters from A–Z and 2–9 joined by hyphens;
        // anything else falls back to the start state.
        if (code.matches(Regex("[A-Z2-9]{5}(-[A-Z2-9]{5}){5}"))) {
            details.addView(caption(0xffa2a6af.toInt(), "ETAPA 02 / NO DISCORD"))
            details.addView(title(0xfff4f4f6.toInt(), "Seu código de vinculação"))
            details.addView(copy(0xffa2a6af.toInt(), "Código pessoal · válido por 10 minutos"))
            details.addView(LinearLayout(activity).apply {
                gravity = Gravity.CENTER_VERTICAL
                background = HypeServices.outline(true)
                setPadding(px(.013f), px(.011f), px(.009f), px(.011f))
                // Shows groups one to three on the first line and four to six on the second. The
                // final size is 14 sp, because setTextSize runs after readable's adjustment.
                addView(readable(code.split('-').take(3).joinToString("-") + "\n" + code.split('-').drop(3).joinToString("-"), .024f, 0xfff4f4f6.toInt(), true).apply { typeface = Typeface.MONOSPACE; setTextSize(14f) }, LinearLayout.LayoutParams(0, -2, 1f))
                addView(HypeServices.button("Copiar") {
                    val manager = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    // The clipboard receives the whole code with its hyphens, not the two-line
                    // display form.
                    manager.setPrimaryClip(ClipData.newPlainText("Código Hype", code))
                    HypeNotify.toast(activity, "Código copiado")
                }, LinearLayout.LayoutParams(maxOf(dp(activity, 76), px(.125f)), maxOf(dp(activity, 44), px(.04f))).apply { leftMargin = px(.01f) })
            }, LinearLayout.LayoutParams(-1, -2))
            step(activity, 0xfff4f4f6.toInt(), details, "01", "Abra o Discord do Hype.")
            step(activity, 0xfff4f4f6.toInt(), details, "02", "Use /vincular e cole o código.")
            step(activity, 0xfff4f4f6.toInt(), details, "03", "Volte aqui para confirmar sua conta.")
            actions(activity, details,
                Triple("Abrir Discord", false) { openDiscord(activity) },
                Triple("Já digitei o código", true) { HypeServices.send(2) })
            return
        }
        // Fallback when no other state applies. The two calls to actions create two separate rows,
        // so each button spans the full width.
        details.addView(caption(0xffa2a6af.toInt(), "ETAPA 01 / COMEÇAR"))
        details.addView(title(0xfff4f4f6.toInt(), "Vincule sua conta"))
        details.addView(copy(0xffa2a6af.toInt(), "Conecte seu perfil do jogo à nossa comunidade. A confirmação acontece no Discord e aqui no jogo."))
        step(activity, 0xfff4f4f6.toInt(), details, "01", "Gere seu código pessoal.")
        step(activity, 0xfff4f4f6.toInt(), details, "02", "Use /vincular no Discord do Hype.")
        step(activity, 0xfff4f4f6.toInt(), details, "03", "Confira o perfil e confirme o vínculo.")
        actions(activity, details, Triple("Gerar meu código", true) { HypeServices.send(1) })
        actions(activity, details, Triple("Já usei um código no Discord", false) { HypeServices.send(2) })
    }

    private fun px(value: Float) = HypeServices.px(value)

    // Raises the label to a minimum text size in sp so it stays legible on small screens.
    private fun readable(text: String, size: Float, color: Int, bold: Boolean = false): TextView =
        HypeServices.label(text, size, color, bold).also { label ->
            val minSp = if (size >= .024f) 18f else 13f
            // textSize reads back in pixels, so the minimum is scaled by scaledDensity before
            // comparing, and assigning textSize sets it in sp. For example, a 20 px caption at
            // scaledDensity 2 is 10 sp, below 13, so it becomes 13 sp. Sizes of .024 and above use
            // an 18 sp floor.
            if (label.textSize < minSp * label.resources.displayMetrics.scaledDensity) label.textSize = minSp
        }

    /**
     * Rounds to the nearest pixel. For example, 76 dp at density 2.625 is 199.5, plus .5 gives
     * 200.
     */
    private fun dp(activity: Activity, value: Int) =
        (value * activity.resources.displayMetrics.density + .5f).toInt()

    private fun caption(color: Int, text: String) = readable(text, .012f, color, true).apply { letterSpacing = .09f }
    private fun title(color: Int, text: String) = readable(text, .025f, color, true).apply { setPadding(0, px(.007f), 0, 0) }
    private fun copy(color: Int, text: String) = readable(text, .0155f, color).apply { setPadding(0, px(.007f), 0, px(.010f)) }

    /**
     * Each Triple holds a label, a primary flag and a click handler. All buttons in a row get
     * weight 1 and share the width equally, and only buttons after the first get a left gap.
     */
    private fun actions(activity: Activity, parent: LinearLayout, vararg specs: Triple<String, Boolean, () -> Unit>) {
        parent.addView(LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            specs.forEachIndexed { index, spec ->
                val button = (if (spec.second) HypeServices.buttonPrimary(spec.first, spec.third) else HypeServices.button(spec.first, spec.third)).apply {
                    minimumHeight = dp(activity, 44)
                    textSize = 13f
                }
                addView(button, LinearLayout.LayoutParams(0, -2, 1f).apply {
                    if (index > 0) leftMargin = px(.009f)
                })
            }
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = px(.012f) })
    }

    private fun detail(activity: Activity, valueColor: Int, parent: LinearLayout, captionColor: Int, captionText: String, value: String) {
        // Draws an outlined box holding a caption and a large value. optString returns an empty
        // string for a missing key, so a missing tag shows as an empty value line.
        parent.addView(LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; background = HypeServices.outline(); setPadding(px(.014f), px(.011f), px(.014f), px(.011f)); addView(caption(captionColor, captionText)); addView(readable(value, .024f, valueColor, true).apply { setPadding(0, px(.007f), 0, 0) }) }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = px(.008f) })
    }

    private fun step(activity: Activity, color: Int, parent: LinearLayout, number: String, text: String) {
        // The number sits in a column of fixed width (at least 28 dp) so the step texts line up.
        parent.addView(LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL; addView(readable(number, .012f, 0xffe4686c.toInt(), true), LinearLayout.LayoutParams(maxOf(dp(activity, 28), px(.028f)), -2)); addView(readable(text, .015f, color), LinearLayout.LayoutParams(0, -2, 1f)) })
    }

    /**
     * Opens INVITE with whatever app handles the view intent for that link.
     */
    private fun openDiscord(activity: Activity) = activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(INVITE)))
}
