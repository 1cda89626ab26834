/*
 * Builds the native help screen: a scrollable column with a title, a subtitle, a row of three
 * action buttons and one card per topic. open copies the shared session data, flags the copy for
 * native help and hands it to HypeF1Frame.render with a builder that fills the host. The buttons
 * either navigate inside F1 or open an external link through the system.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import org.json.JSONObject

object HypeF1Help {
    private const val RULES = "https://docs.example/rules"
    private const val DISCORD = "https://discord.example/invite"
    /**
     * Title-to-body pairs, rendered as cards in this order. Adding a pair adds a card with no
     * other change.
     */
    private val topics = listOf(
        "Documentos" to "Retire sua identidade na Prefeitura, falando com o atendente de documentos. Depois você pode mostrá-la pelo menu radial, em Jogador > Identidade.",
        "Empregos" to "Na Prefeitura fica a agência de empregos. Nos locais de trabalho (Burger Shot, Mineradora, Hype Energia) use a maleta de emprego para assinar o contrato.",
        "Celular" to "Compre um celular na loja 24/7 marcada no mapa. Ele dá acesso ao banco, mensagens, Spotify e outros aplicativos.",
        "Patinete e veículos" to "Para começar, fale com o atendente do aluguel de patinetes marcado no mapa. Carros e motos ficam na concessionária e na Loja do painel; guarde e retire nas garagens.",
        "Spotify" to "Sem Premium: 3 músicas por hora, só no fone de ouvido. O Premium libera JBL, som do veículo, playlists, Jam e músicas sem limite.",
        "Diamantes e VIP" to "Recarregue diamantes em Loja > Moedas. Os planos VIP e os itens da loja ficam nas outras abas da Loja.",
        "Comandos" to "Use /menu para ver os comandos do jogo por categoria.",
        "Problemas ou denúncias" to "Abra um chamado em Suporte. A equipe responde por lá, e você acompanha a conversa no mesmo lugar.",
    )

    /**
     * A getter alias, so every ui call below goes straight to HypeF1Frame.
     */
    private val ui get() = HypeF1Frame

    fun open() {
        val data = HypeServices.data ?: return
        // Copied through its string form, so the _nativeHelp flag goes on a separate object and
        // HypeServices.data stays unchanged.
        val native = JSONObject(data.toString()).put("_nativeHelp", true)
        // The navigation callback converts the value it receives to Int and opens that F1 screen.
        ui.render(native, { HypeServices.navigateF1(1, it.toInt()) }) { host ->
            val a = HypeServices.activity ?: return@render
            val scroll = ScrollView(a)
            scroll.isVerticalScrollBarEnabled = false
            val stack = LinearLayout(a)
            stack.orientation = LinearLayout.VERTICAL
            scroll.addView(stack)
            // -1 is MATCH_PARENT. Below, -2 is WRAP_CONTENT, so cards take the full width and
            // their own height.
            host.addView(scroll, FrameLayout.LayoutParams(-1, -1))

            stack.addView(
                ui.text("Ajuda", 21.75f, bold = true),
                LinearLayout.LayoutParams(-1, ui.px(42)),
            )
            stack.addView(
                ui.text(
                    "Dúvidas comuns da cidade. Não achou a resposta? Abra um chamado e fale com a equipe.",
                    14.5f,
                    0xFF888888.toInt(),
                ),
                LinearLayout.LayoutParams(-1, -2).also { it.bottomMargin = ui.px(8) },
            )
            // Each action gets a fixed 220 by 44 button with a right gap of 12, all sizes passed
            // through ui.px.
            fun addAction(row: LinearLayout, label: String, action: () -> Unit) {
                val button = ui.button(label, action)
                row.addView(
                    button,
                    LinearLayout.LayoutParams(ui.px(220), ui.px(44)).also {
                        it.rightMargin = ui.px(12)
                    },
                )
            }
            val inline = LinearLayout(a)
            addAction(inline, "Abrir chamado") { HypeServices.navigateF1(1, 20) }
            // Resolves to the private two-argument open, not the screen builder.
            addAction(inline, "Regras") { open(a, RULES) }
            addAction(inline, "Discord") { open(a, DISCORD) }
            stack.addView(
                inline,
                LinearLayout.LayoutParams(-1, -2).also {
                    it.topMargin = ui.px(6)
                    it.bottomMargin = ui.px(6)
                },
            )
            for ((title, body) in topics) {
                val card = LinearLayout(a)
                card.orientation = LinearLayout.VERTICAL
                card.background = ui.background()
                card.setPadding(ui.px(22), ui.px(18), ui.px(22), ui.px(18))
                card.addView(
                    ui.text(title, 16.3f, bold = true),
                )
                card.addView(
                    ui.text(body, 14.5f, 0xFF888888.toInt()),
                )
                stack.addView(
                    card,
                    LinearLayout.LayoutParams(-1, -2).also { it.topMargin = ui.px(12) },
                )
            }
        }
    }

    private fun open(a: Activity, url: String) {
        // runCatching catches any failure to start the viewer, such as no app handling the link,
        // and shows a toast instead.
        runCatching { a.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
            .onFailure { HypeNotify.toast(a, "Não foi possível abrir o link.") }
    }
}
