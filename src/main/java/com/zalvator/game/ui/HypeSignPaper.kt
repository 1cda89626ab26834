/*
 * Opens a full-screen contract card (`HypeJobContract253`) over a given host, filled with the
 * player's name. `show` builds the JSON payload, adds the card, and removes it through a local
 * `clear` closure on either close or signing. `onSigned` runs only after signing, once the card is
 * gone.
 */
package com.zalvator.game.ui

import android.view.ViewGroup
import android.widget.FrameLayout
import org.json.JSONObject

/**
 * Abre o contrato de assinatura (HypeJobContract253) sobre o host,
 * preenchido com o nome do jogador.
 */
object HypeSignPaper {
  /**
   * Uses the native name when the call succeeds and is not blank; otherwise it uses the account
   * name with spaces turned into underscores.
   */
  fun playerName(): String =
    runCatching { BigMapBridge.nativeLocalPlayerName() }.getOrNull()
      ?.takeIf { it.isNotBlank() }
      ?: HypeInventory.playerAccountName.replace(' ', '_')

  fun show(
    host: FrameLayout,
    title: String,
    employer: String,
    intro: String,
    partyLabel: String,
    typeLabel: String,
    typeValue: String,
    onSigned: () -> Unit,
  ) {
    val player = playerName()
    val payload = JSONObject()
      .put("name", player)
      .put("employer", employer)
      .put("title", title)
      .put("intro", intro.replace("{name}", player.replace('_', ' ')))
      .put("partyLabel", partyLabel)
      .put("typeLabel", typeLabel)
      .put("typeValue", typeValue)

    // Captured by `clear` so both card callbacks remove the same view; calling `clear` twice is
    // harmless.
    var card: HypeJobContract253? = null
    fun clear() {
      card?.let { (it.parent as? ViewGroup)?.removeView(it) }
      card = null
    }

    // The first callback only closes the card; the second closes it and then calls `onSigned`.
    card = HypeJobContract253(
      host.context,
      payload,
      { clear() },
      { _ -> clear(); onSigned() },
    ).apply { setBackgroundColor(0x99000000.toInt()) }
    host.addView(card, FrameLayout.LayoutParams(-1, -1))
  }
}
