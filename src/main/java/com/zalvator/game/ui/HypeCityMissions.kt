/*
 * Builds the localized "get to know the city" mission screen from a JSON array that the caller
 * supplies. A fixed table of texts, indexed by mission id, gives each mission its title, objective
 * and GPS flag. The caller's JSON gives each mission's progress, target, rewards and claimed
 * state. render adds a back button and a scroll view, then relies on addRows to build one card per
 * valid entry. addRows can also be called alone with a completed filter. Both need
 * HypeServices.activity to be set, and they add nothing when it is null.
 */
package com.zalvator.game.ui

import android.content.Context
import android.content.res.ColorStateList
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import com.zalvator.launcher.util.HypeLanguage
import org.json.JSONArray

internal object HypeCityMissions {
    /**
     * A mission's row is found at index id minus this value, so id 30001 maps to the first row and
     * id 30003 to "Make your first Pix". Ids outside the table's range are skipped.
     */
    private const val FIRST_MISSION_ID = 30001
    /**
     * The order of rows must match the mission ids. Each row takes Portuguese, Spanish and English
     * titles, then objectives in the same language order. A trailing false means the card never
     * offers a GPS button.
     */
    private val rows = listOf(
        make("Crie sua chave Pix","Crea tu clave Pix","Create your Pix key","Abra o banco no celular e crie sua chave.","Abre el banco en el celular y crea tu clave.","Open the bank on your phone and create your key.",false),
        make("Deposite no caixa","Deposita en el cajero","Deposit at the ATM","Deposite dinheiro em um caixa eletrônico.","Deposita dinero en un cajero automático.","Deposit money at an ATM."),
        make("Faça seu primeiro Pix","Haz tu primer Pix","Make your first Pix","Envie pelo menos R$ 10 para outra pessoa.","Envía al menos R$ 10 a otra persona.","Send at least R$ 10 to someone else.",false),
        make("Alcance o nível 2","Alcanza el nivel 2","Reach level 2","Trabalhe e suba de nível.","Trabaja y sube de nivel.","Work and level up.",false),
        make("Alcance o nível 3","Alcanza el nivel 3","Reach level 3","Trabalhe e suba de nível.","Trabaja y sube de nivel.","Work and level up.",false),
        make("Alcance o nível 5","Alcanza el nivel 5","Reach level 5","Trabalhe e suba de nível.","Trabaja y sube de nivel.","Work and level up.",false),
        make("Conheça os empregos de nível 1","Conoce los empleos de nivel 1","Visit the level 1 jobs","Visite os locais de Express, Embalador, Lixeiro, Entregador e Empilhador.","Visita los lugares de Express, Empacador, Basurero, Repartidor y Montacargas.","Visit the Express, Packer, Garbage, Courier and Forklift sites."),
        make("Resgate uma missão de emprego","Reclama una misión de empleo","Claim a job mission","Conclua e resgate sua primeira missão de emprego.","Completa y reclama tu primera misión de empleo.","Complete and claim your first job mission.",false),
        make("Conheça a Praça","Conoce la Plaza","Visit the Square","Vá até a praça da cidade.","Ve a la plaza de la ciudad.","Go to the city square."),
        make("Conheça a Concessionária","Conoce el Concesionario","Visit the Dealership","Vá até uma concessionária.","Ve a un concesionario.","Go to a dealership."),
        make("Conheça a Oficina","Conoce el Taller","Visit the Workshop","Vá até uma oficina.","Ve a un taller.","Go to a workshop."),
        make("Conheça a Mecânica","Conoce la Mecánica","Visit the Mechanic","Vá até uma mecânica.","Ve a una mecánica.","Go to a mechanic."),
        make("Conheça o Hospital","Conoce el Hospital","Visit the Hospital","Vá até um hospital.","Ve a un hospital.","Go to a hospital."),
        make("Conheça a Farmácia do Hospital","Conoce la Farmacia del Hospital","Visit the Hospital Pharmacy","Vá até a farmácia do hospital.","Ve a la farmacia del hospital.","Go to the hospital pharmacy."),
        make("Conheça a Delegacia","Conoce la Comisaría","Visit the Police Station","Vá até uma delegacia.","Ve a una comisaría.","Go to a police station."),
        make("Conheça o Banco","Conoce el Banco","Visit the Bank","Vá até o banco.","Ve al banco.","Go to the bank."),
        make("Conheça a Loja de Roupas","Conoce la Tienda de Ropa","Visit the Clothing Store","Vá até uma loja de roupas.","Ve a una tienda de ropa.","Go to a clothing store."),
        make("Conheça a Barbearia","Conoce la Barbería","Visit the Barbershop","Vá até a barbearia.","Ve a la barbería.","Go to the barbershop."),
        make("Conheça a Tatuagem","Conoce el Tatuador","Visit the Tattoo Shop","Vá até um estúdio de tatuagem.","Ve a un estudio de tatuajes.","Go to a tattoo shop."),
        make("Compre comida","Compra comida","Buy food","Compre comida em uma loja.","Compra comida en una tienda.","Buy food at a store."),
        make("Compre na farmácia","Compra en la farmacia","Buy at the pharmacy","Compre um item na farmácia do hospital.","Compra un artículo en la farmacia del hospital.","Buy an item at the hospital pharmacy."),
        make("Peça comida pelo iFood","Pide comida por iFood","Order food on iFood","Faça um pedido no celular e retire no drone.","Haz un pedido en el celular y recógelo del dron.","Order on your phone and pick it up from the drone.",false),
        make("Abasteça um veículo","Reposta un vehículo","Refuel a vehicle","Abasteça um veículo em um posto.","Reposta un vehículo en una gasolinera.","Refuel a vehicle at a gas station."),
        make("Compre seu primeiro veículo","Compra tu primer vehículo","Buy your first vehicle","Compre um veículo na concessionária.","Compra un vehículo en el concesionario.","Buy a vehicle at the dealership."),
        make("Solte fogos de artifício","Lanza fuegos artificiales","Set off fireworks","Compre fogos e acenda pela mochila.","Compra fuegos y enciéndelos desde la mochila.","Buy fireworks and light them from your backpack.",false),
        make("Encha um galão","Llena un bidón","Fill a gas can","Compre um galão e encha com gasolina na bomba.","Compra un bidón y llénalo de gasolina en el surtidor.","Buy a gas can and fill it at the pump.")
    )
    /**
     * title and objective are indexed by the 0 to 2 value from lang.
     */
    private class Row(val title: List<String>, val objective: List<String>, val gps: Boolean)
    private fun make(pt: String, es: String, en: String, dpt: String, des: String, den: String, gps: Boolean = true) = Row(listOf(pt,es,en), listOf(dpt,des,den), gps)
    /**
     * Any language code other than "es" or "en", including an unknown one, falls back to index 0,
     * which is Portuguese.
     */
    private fun lang(context: Context): Int = when (HypeLanguage.get(context)) { "es" -> 1; "en" -> 2; else -> 0 }
    /**
     * The index must be 0, 1 or 2, which lang guarantees.
     */
    private fun word(l: Int, pt: String, es: String, en: String): String = listOf(pt,es,en)[l]
    fun title(context: Context): String = word(lang(context), "Conhecendo a cidade", "Conociendo la ciudad", "Getting to know the city")
    fun summary(context: Context, city: JSONArray): String {
        // Counts only entries whose field 5 equals 1, so a mission that has reached its target but
        // has not been claimed is not counted. The denominator counts every entry, including ones
        // addRows would skip. Because getJSONArray is used, every element must be an array.
        val done = (0 until city.length()).count { city.getJSONArray(it).optInt(5) == 1 }
        return "$done/${city.length()} " + word(lang(context), "missões concluídas", "misiones completadas", "missions completed")
    }
    /**
     * Passes no completed filter to addRows, so every valid mission is listed.
     */
    fun render(container: LinearLayout, city: JSONArray, back: () -> Unit) {
        val activity = HypeServices.activity ?: return
        val l = lang(activity)
        container.addView(HypeGlyph.side(HypeServices.button(word(l,"Voltar","Volver","Back"), back), "arrow_left").apply { background=HypeServices.bg(0xFF42494B.toInt(), 0f) }, LinearLayout.LayoutParams(HypeServices.px(0.21f), HypeServices.px(0.055f)).apply { gravity=Gravity.END; topMargin=HypeServices.px(0.012f); bottomMargin=HypeServices.px(0.012f) })
        val rows = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        addRows(rows, city)
        // Width -1 fills the parent, and height 0 with weight 1 lets the scroll view take the
        // vertical space left after the back button.
        container.addView(ScrollView(activity).apply { isVerticalScrollBarEnabled=false; addView(rows) }, LinearLayout.LayoutParams(-1,0,1f))
    }
    // Each mission entry is [id, progress, target, cash, xp, claimed]
    fun addRows(list: LinearLayout, city: JSONArray, completed: Boolean? = null) {
        val activity = HypeServices.activity ?: return
        val l = lang(activity)
        for (i in 0 until city.length()) {
            val m = city.optJSONArray(i) ?: continue
            // Field 5 is read below, so entries with fewer than six fields are dropped.
            if (m.length() < 6) continue
            val id = m.optInt(0, -1)
            // A missing id defaults to -1, which gives a negative index, so getOrNull returns null
            // and the entry is skipped.
            val row = rows.getOrNull(id - FIRST_MISSION_ID) ?: continue
            val progress = m.optInt(1, -1)
            val target = m.optInt(2)
            // A missing progress reads as -1 and is skipped. A target of zero or less is also
            // skipped, so the progress bar's max is always positive.
            if (progress < 0 || target <= 0) continue
            val reward = m.optLong(3)
            val xp = m.optInt(4)
            val claimed = m.optInt(5) == 1
            // A mission counts as done once progress reaches or passes the target, for example 3/3
            // or 4/3.
            val done = progress >= target
            // completed = true keeps only missions that are done or claimed. completed = false
            // keeps only those that are neither. null keeps all. For example, progress 1 of 3 and
            // unclaimed appears only for null or false.
            if (completed != null && completed != (done || claimed)) continue
            val card = LinearLayout(activity).apply { 
                gravity = Gravity.CENTER_VERTICAL
                background = HypeServices.bg(0xFF383838.toInt(), 0f)
                setPadding(HypeServices.px(0.015f), HypeServices.px(0.010f), HypeServices.px(0.015f), HypeServices.px(0.010f))
            }
            val text = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
            // The check icon depends on claimed alone, so a done but unclaimed mission still shows
            // a circle.
            text.addView(HypeGlyph.side(HypeServices.label(row.title[l], 0.019f, 0xFFF2F3F4.toInt(), true), if (claimed) "check" else "circle"))
            text.addView(HypeServices.label(row.objective[l], 0.016f, 0xFFADB3B8.toInt()))
            val bar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply { 
                // max is set before progress because ProgressBar clamps progress to the current
                // max, which is 100 by default. Setting progress 150 before max 200 would store
                // 100. The bar turns green once done and is red otherwise.
                max = target; this.progress = progress; progressTintList = ColorStateList.valueOf(if (done) 0xFF4CAF50.toInt() else 0xFFC93D3D.toInt()) 
            }; text.addView(bar, LinearLayout.LayoutParams(-1, HypeServices.px(0.012f)).apply { topMargin = HypeServices.px(0.006f) })
            // XP is appended only when positive, giving text such as "2/5 • money • 50 XP" or just
            // "2/5 • money".
            text.addView(HypeServices.label("$progress/$target  •  ${HypeServices.money(reward)}${if (xp > 0) "  •  $xp XP" else ""}", 0.016f, 0xFFADB3B8.toInt()))
            // Zero width with weight 1 lets the text column fill whatever the action button
            // leaves.
            card.addView(text, LinearLayout.LayoutParams(0, -2, 1f))
            // The cases are checked in order: claimed, then done, then GPS. So a finished mission
            // that allows GPS shows Claim, and a claimed one never offers GPS.
            val action: TextView? = when {
                // The click handler is empty and the button is disabled, so it only shows status.
                claimed -> HypeServices.button(word(l, "Concluída", "Completada", "Completed")) {}.apply {
                    isEnabled = false
                    background = HypeServices.bg(0xFF42494B.toInt(), 0f)
                    setTextColor(0xFFADB3B8.toInt())
                }
                // Sends code 5 with this mission's id. The card does not change until the caller
                // calls render or addRows again.
                done -> HypeServices.buttonPrimary(word(l, "Resgatar", "Reclamar", "Claim")) { HypeServices.send(5, id) }
                // Sends code 6 with the mission id. Rows built with gps = false reach the else
                // branch and get no button.
                row.gps -> HypeServices.button(word(l, "Marcar no GPS", "Marcar en GPS", "Mark on GPS")) { HypeServices.send(6, id) }
                else -> null
            }
            // When there is no action, the text column takes the whole card width.
            if (action != null) card.addView(action, LinearLayout.LayoutParams(HypeServices.px(0.25f), HypeServices.px(0.052f)).apply { leftMargin = HypeServices.px(0.012f) })
            list.addView(card, LinearLayout.LayoutParams(-1,-2).apply { bottomMargin=HypeServices.px(0.008f) })
        }
    }
}
