/*
 * Builds list menus for duty, uniforms, houses and farms on the activity that HypePhone supplies,
 * and turns each chosen entry into a phone action or a chat command. onDuty is the only state.
 * setDuty writes it, and the duty menu reads it for its labels and for the value it sends. Every
 * outgoing call runs inside runCatching, so a failed native call just does nothing. open
 * dispatches the reserved keys, and each house or farm entry maps to one fixed command.
 */
package com.zalvator.game.ui

import android.app.Activity
import org.json.JSONObject

/**
 * Interaction menus for duty, uniforms, houses and farms.
 * House and farm actions are sent as chat commands.
 */
object HypeContextMenus {

    /**
     * Changes only through setDuty. Tapping the duty entry sends a request but does not flip this
     * flag.
     */
    private var onDuty = false
    
    fun setDuty(active: Boolean) {
        // The flag is stored before the activity check, so the state is kept even when no activity
        // is available for the toast.
        onDuty = active
        val activity = HypePhone.activity() ?: return
        // Catalogs are warmed only when entering duty, and a failure there does not stop the
        // toast.
        if (active) runCatching { HypeAppearanceV2.warmWardrobeCatalogs(activity) }
        HypeListMenu.toast(
            activity,
            "Serviço",
            if (active) {
                "Você bateu seu ponto e entrou em serviço."
            } else {
                "Você saiu de serviço."
            }
        )
    }
    
    fun onUniforms(payload: JSONObject) {
        val activity = HypePhone.activity() ?: return
        runCatching { HypeAppearanceV2.warmWardrobeCatalogs(activity) }
        val array = payload.optJSONArray("items")
        // A missing or empty "items" array shows a notice and no menu.
        if (array == null || array.length() == 0) {
            HypePhone.appToast("A organização ainda não tem uniformes cadastrados")
            return
        }
        val items = ArrayList<HypeListMenu.Item>()
        for (i in 0 until array.length()) {
            // Entries that are not JSON objects are skipped, so the menu can be shorter than the
            // array.
            val item = array.optJSONObject(i) ?: continue
            // Only "ok" equal to 1 counts as allowed. A missing key reads as 0 and marks the entry
            // as needing a higher rank.
            val allowed = item.optInt("ok") == 1
            // The id is captured per entry, so each action sends its own uniform id.
            val id = item.optInt("id")
            items += HypeListMenu.Item(
                item.optString("n"),
                if (allowed) "Disponível" else "Necessário cargo mais alto",
                if (allowed) 0xFF2ECC71.toInt() else 0xFFE5534B.toInt(),
                allowed
            ) {
                runCatching { PhoneBridge.phoneAction(6, 3, id, "", "") }
            }
        }
        HypeListMenu.show(activity, "Lista de Uniformes", "Uniformes disponíveis", items)
    }
    
    fun open(activity: Activity, key: String) {
        // Keys other than the three reserved ones are ignored.
        when (key) {
            "__duty__" -> duty(activity)
            "__farm__" -> farm(activity)
            "__house__" -> house(activity)
        }
    }
    
    /**
     * Failures from the native bridge are caught and discarded.
     */
    private fun command(text: String) = runCatching {
        BigMapBridge.nativeSendChatCommand(text)
    }
    
    private fun duty(activity: Activity) {
        HypeListMenu.show(
            activity,
            "Entrar ou sair de serviço",
            if (onDuty) "Você está em serviço" else "Bata o ponto para começar", listOf(
                HypeListMenu.Item(
                    "Serviço",
                    if (onDuty) "Sair de serviço" else "Entrar de serviço",
                    if (onDuty) 0xFFE5534B.toInt() else 0xFF2ECC71.toInt()
                ) {
                    runCatching {
                        // onDuty is read when the entry is tapped, not when the menu is built, so
                        // the call sends 0 while on duty and 1 otherwise.
                        PhoneBridge.phoneAction(6, 1, if (onDuty) 0 else 1, "", "")
                    }
                },
                HypeListMenu.Item("Central de chamados", "Abrir o app Chamados", 0xFF5B7CFA.toInt()) {
                    // The phone is opened first so that launchApp has a visible phone to start the
                    // app in.
                    HypePhone.open(activity)
                    HypePhone.launchApp("190")
                }
            ))
    }
    
    private fun house(activity: Activity) {
        HypeListMenu.show(
            activity,
            "Menu da Casa",
            "Ações da casa em que você está", listOf(
                HypeListMenu.Item("Entrar", "Entrar pela porta da casa", action = { command("/entrar") }),
                HypeListMenu.Item("Sair", "Sair da casa ou da garagem", action = { command("/sair") }),
                HypeListMenu.Item("Garagem", "Ir para a garagem da casa", action = { command("/garagem") }),
                HypeListMenu.Item("Baú", "Abrir o baú (dentro da casa)", action = { command("/bau") }),
                HypeListMenu.Item(
                    "Informações",
                    "Dados da casa e do contrato",
                    0xFF5B7CFA.toInt()
                ) { command("/casainfo") },
                HypeListMenu.Item("Pagar contas", "Água, luz e IPTU", action = { command("/pagarcontas") }),
                HypeListMenu.Item(
                    "Gerenciar",
                    "Menu do dono (vender, aluguel, inquilinos)",
                    0xFF5B7CFA.toInt()
                ) { command("/gerenciarcasa") },
                HypeListMenu.Item("Comprar", "Comprar esta casa (na entrada)", action = { command("/comprarcasa") })
            ))
    }
    
    private fun farm(activity: Activity) {
        HypeListMenu.show(
            activity,
            "Menu da Fazenda",
            "Ações da fazenda", listOf(
                HypeListMenu.Item("Trabalhar", "Bater ponto na fazenda", action = { command("/trabalharfazenda") }),
                HypeListMenu.Item(
                    "Informações",
                    "Dados, nível e cofre",
                    0xFF5B7CFA.toInt()
                ) { command("/fazenda") },
                HypeListMenu.Item("Baú", "Abrir o baú da fazenda", action = { command("/fazbau") }),
                HypeListMenu.Item("Depositar no cofre", "Guardar dinheiro no cofre", action = { command("/fazdepositar") }),
                HypeListMenu.Item(
                    "Sacar do cofre",
                    "Retirada (gerente)",
                    0xFF5B7CFA.toInt()
                ) { command("/fazsacar") },
                HypeListMenu.Item("Pagar contas", "Água, luz e imposto", action = { command("/fazpagarcontas") }),
                HypeListMenu.Item(
                    "Veículos",
                    "Veículos à venda da fazenda",
                    0xFF5B7CFA.toInt()
                ) { command("/fazveiculos") },
                HypeListMenu.Item(
                    "Gerenciar",
                    "Contratar, demitir e blacklist (gerente)",
                    0xFF5B7CFA.toInt()
                ) { command("/gerenciarfazenda") }
            ))
    }
}
