/*
 * Drives the garage screen of service 90 and the dealer's "my vehicles" mode over HypeGaragePanel,
 * which does the drawing and sends take out (4), store (5) and track (8). This object keeps the
 * selected vehicle id across re-renders, re-renders locally on select, and answers the panel's
 * document and renew buttons with MdtDialog sheets: the document lists the vehicle's registration
 * data; renew confirms the renewal and sends 6 (paid in money) or 7 (paid in diamonds) with the
 * vehicle id.
 */
package com.zalvator.game.ui

import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object HypeGarage {
    /** Vehicle id shown in the panel; 0 lets the panel pick the first listed vehicle. */
    private var selectedId = 0

    fun reset() { selectedId = 0; HypeGaragePanel.reset() }

    fun render(viaDealer: Boolean, onBack: () -> Unit) {
        val data = HypeServices.data ?: return
        HypeGaragePanel.render(data, selectedId, viaDealer,
            { id -> selectedId = id; render(viaDealer, onBack) },
            { vehicle, name -> document(vehicle, name) },
            { vehicle, name -> renew(vehicle, name) },
            onBack)
    }

    private fun date(seconds: Long) = SimpleDateFormat("dd/MM/yyyy", Locale("pt", "BR")).format(Date(seconds * 1000L))

    private fun document(vehicle: JSONObject, name: String) {
        val activity = HypeServices.activity ?: return
        val lines = mutableListOf(
            "Veículo: $name",
            "Placa: ${vehicle.optString("plate").ifBlank { "—" }}",
            "Registro: ${vehicle.optInt("id")}",
            "Proprietário: ${vehicle.optString("ownerName").replace('_', ' ').ifBlank { "—" }}",
            "Tipo: ${if (vehicle.optLong("expires") > 0) "Temporário até ${date(vehicle.optLong("expires"))}" else "Próprio"}",
        )
        if (vehicle.optBoolean("impounded")) lines += "Situação: apreendido"
        if (vehicle.optBoolean("dismantled")) lines += "Situação: desmanchado"
        MdtDialog(activity).setTitle("Documento do veículo").setMessage(lines.joinToString("\n"))
            .setPositiveButton("Fechar", null).show()
    }

    private fun renew(vehicle: JSONObject, name: String) {
        val activity = HypeServices.activity ?: return
        val days = vehicle.optInt("renewDays"); val price = vehicle.optInt("renewPrice"); val coins = vehicle.optInt("renewCoins")
        if (days <= 0 || (price <= 0 && coins <= 0)) return
        val id = vehicle.optInt("id")
        val options = mutableListOf<Pair<String, Int>>()
        if (price > 0) options += "Pagar ${HypeServices.money(price.toLong())}" to 6
        if (coins > 0) options += "Pagar $coins diamantes" to 7
        val dialog = MdtDialog(activity).setTitle("Renovar $name por $days dias")
        if (options.size == 1) {
            dialog.setMessage("Placa ${vehicle.optString("plate")} · ${options[0].first}")
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Renovar") { _, _ -> HypeServices.send(options[0].second, id) }
        } else {
            dialog.setItems(options.map { it.first }.toTypedArray()) { _, which -> HypeServices.send(options[which].second, id) }
                .setNegativeButton("Cancelar", null)
        }
        dialog.show()
    }
}
