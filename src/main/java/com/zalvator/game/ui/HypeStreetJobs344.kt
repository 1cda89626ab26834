/*
 * Validates a street-jobs JSON message and builds the contracts screen from it, sending the
 * player's choices back through HypeServices. render needs HypeServices.activity and
 * HypeServices.data to be set, and it shows one of three states: a pending quote, the first open
 * contract, or a category picker. Picking a category opens a modal order dialog. In that dialog,
 * the selection lives in a shared Ref.IntRef that the card click listeners and paintOrder both
 * read. Every action is ignored while HypeServices.waiting is true, so only one request is sent at
 * a time.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import java.text.NumberFormat
import java.util.Locale
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * UI do serviço de contratos de rua (streetJobs).
 */
object HypeStreetJobs344 {
    /**
     * The accent colour marks primary buttons; the card colour is used for secondary buttons and
     * the category rows.
     */
    private const val accent = 0xFFC93D3D.toInt()
    private const val card = 0xFF22252A.toInt()

    private fun px(v: Float) = HypeServices.px(v)
    /**
     * Formats whole amounts with Brazilian digit grouping, so 1500000 becomes "R$ 1.500.000".
     */
    private fun money(v: Long) = "R$ " + NumberFormat.getIntegerInstance(Locale("pt","BR")).format(v)
    /**
     * Categories 1 to 4 have their own icons; any other value, including 5 and 6, falls back to
     * the crate image.
     */
    internal fun categoryImage(cat:Int) = when(cat){ 1->"items329/cocaina.png"; 2->"items329/chaveroda.png"; 3->"items329/pistola9mm.png"; 4->"items329/picareta.png"; else->"items344/smugglecrate.png" }
    private fun categoryName(cat:Int) = when(cat){ 1->"Drogas"; 2->"Veículos"; 3->"Assaltos"; 4->"Produção"; else->"Contrabando" }

    /**
     * Returns false at the first failed check. The active and quote objects are checked only when
     * present. Missing numbers read as 0, or as the given -1 default, so a missing id, phase,
     * category or payment fails its range check.
     */
    fun valid(j: JSONObject): Boolean {
        if (j.optString("view") != "streetJobs" || j.optString("mode") != "contracts") return false
        j.optJSONObject("active")?.let { a ->
            if (a.optInt("id") <= 0 || a.optInt("phase",-1) !in 0..2 || a.optInt("category") !in 1..6) return false
            if (a.optLong("payment") !in 1..2000000000) return false
            // Each of the four progress counters must be in 0..5; a missing key reads as -1 and is
            // rejected.
            if (listOf("picked","loaded","inTrunk","delivered").any { a.optInt(it,-1) !in 0..5 }) return false
        }
        j.optJSONObject("quote")?.let { q ->
            if (q.optInt("category") !in 1..6 || q.optInt("boxes") != 5 || q.optLong("payment") !in 1..2000000000) return false
        }
        val choices = j.optJSONArray("choices")
        // Choices are optional, with at most six entries.
        if (choices != null && choices.length() > 6) return false
        for (i in 0 until (choices?.length() ?: 0)) {
            // A single entry that is not an object rejects the whole message.
            val c = choices!!.optJSONObject(i) ?: return false
            val id = c.optInt("id")
            if (id !in 1..6 || c.optString("name").length !in 1..64) return false
            // matches needs the whole path to fit: one of three folders, a lowercase name of
            // letters, digits or underscores, and a png or webp extension.
            if (!Regex("""(?:items329|items344|icons)/[a-z0-9_]+\.(?:png|webp)""").matches(c.optString("image"))) return false
        }
        val payload = j.optJSONObject("payload")
        // A payload object is required, and it may hold at most eight contracts; a missing
        // contracts array counts as zero.
        if (j.optString("mode")=="contracts") {
            if (payload == null) return false
            if ((payload.optJSONArray("contracts")?.length() ?: 0) > 8) return false
        }
        return true
    }

    private fun text(activity: Activity, value:String, size:Float=0.018f, color:Int=0xFFFFFFFF.toInt(), bold:Boolean=false) =
        HypeServices.label(value,size,color,bold)
    /**
     * The image stays empty when HypeWeaponVisuals.image returns null, but the view still takes up
     * its square size.
     */
    private fun picture(activity: Activity, path:String, size:Float=0.075f): ImageView {
        val v=ImageView(activity); v.scaleType=ImageView.ScaleType.FIT_CENTER
        HypeWeaponVisuals.image(activity,0,path)?.let { v.setImageBitmap(HypeInventory.loadAsset(activity,it)) }
        v.layoutParams=LinearLayout.LayoutParams(px(size),px(size)); return v
    }
    /**
     * Disabled buttons are drawn at 40% opacity, and a click runs only when the button is enabled
     * and no request is pending.
     */
    private fun action(activity: Activity, parent:LinearLayout, title:String, primary:Boolean=false, enabled:Boolean=true, click:()->Unit) {
        val b=text(activity,title,0.018f,0xFFFFFFFF.toInt(),true); b.gravity=Gravity.CENTER
        b.background=HypeServices.bg(if(primary)accent else card,0.007f); b.setPadding(px(.018f),px(.014f),px(.018f),px(.014f))
        b.isEnabled=enabled; b.alpha=if(enabled)1f else .4f
        b.setOnClickListener{ if(!HypeServices.waiting&&enabled) click() }
        parent.addView(b,LinearLayout.LayoutParams(-1,-2).apply{topMargin=px(.009f)})
    }
    /**
     * Draws five slots and ticks the first count of them; count 3 gives three ticks and two empty
     * boxes, and any count above 5 ticks all five.
     */
    private fun counts(activity: Activity, parent:LinearLayout,label:String,count:Int) {
        val row=LinearLayout(activity); row.gravity=Gravity.CENTER_VERTICAL; row.addView(text(activity,label,.016f,0xFFBBC0C8.toInt()),LinearLayout.LayoutParams(0,-2,1f))
        repeat(5){i-> row.addView(text(activity,if(i<count)"✓" else "□",.024f,if(i<count)0xFF91CBA7.toInt() else 0xFF62666E.toInt(),true),LinearLayout.LayoutParams(px(.032f),px(.04f))) }
        parent.addView(row)
    }
    fun render() {
        // Returns without drawing anything when there is no activity or no data.
        val activity=HypeServices.activity ?: return; val j=HypeServices.data ?: return
        // Any mode other than contracts closes the screen.
        if(j.optString("mode")!="contracts"){HypeServices.dismiss();return}
        val shell=HypeServices.shell("CONTATO")
        val host=LinearLayout(activity); host.orientation=1; host.setPadding(HypeServices.px(.016f),HypeServices.px(.008f),HypeServices.px(.016f),HypeServices.px(.012f))
        // A height of 0 with weight 1 makes the scroll view fill the rest of the shell.
        val sc=ScrollView(activity); sc.addView(host); shell.addView(sc,LinearLayout.LayoutParams(-1,0,1f))
        // A missing payload is rendered as an empty object, which leads to the category picker.
        renderContracts(activity,host,j.optJSONObject("payload")?:JSONObject())
    }
    private fun renderContracts(activity: Activity, h:LinearLayout, p:JSONObject) {
        p.optJSONObject("quote")?.let { q->
            val cat=q.optInt("category"); h.addView(picture(activity,categoryImage(cat),.11f)); h.addView(text(activity,categoryName(cat),.028f,bold=true))
            h.addView(text(activity,"Recebe ${money(q.optLong("dirty"))} sujos",.022f,0xFF91CBA7.toInt(),true))
            h.addView(text(activity,"Custo: ${money(q.optLong("cost"))}  •  Lucro após lavagem: ${money(q.optLong("profit"))}",.017f))
            if(cat==3)h.addView(text(activity,"Use sua própria arma e munição.",.017f))
            // The return keeps the contract list and the picker from being drawn under a quote.
            action(activity,h,"Aceitar serviço",true){HypeServices.send(2)}; return
        }
        val list=p.optJSONArray("contracts"); for(i in 0 until (list?.length()?:0)){val c=list!!.getJSONObject(i); val cat=c.optInt("category"); val st=c.optInt("state"); val id=c.optInt("id")
            // Only contracts in state 0 or 1 are shown; all others are skipped.
            if(st !in 0..1)continue; h.addView(picture(activity,categoryImage(cat),.09f)); h.addView(text(activity,"${categoryName(cat)} • ${c.optInt("done")}/${c.optInt("qty")}",.024f,bold=true))
            action(activity,h,"Marcar próxima etapa"){HypeServices.send(3,id)}
            when{st==0->action(activity,h,"Retirar encomenda",true){HypeServices.send(4,id)}; cat==1->action(activity,h,"Vender mercadoria",true){HypeServices.send(5,id)}; cat==2||cat==4->action(activity,h,"Concluir entrega",true){HypeServices.send(6,id)}}
            // Returns after the first contract that is drawn, so at most one contract appears.
            return
        }
        h.addView(text(activity,"Escolha um serviço",.025f,bold=true))
        // Only categories 1 to 4 are offered here, and taps are ignored while a request is
        // pending.
        for(cat in 1..4){val b=LinearLayout(activity); b.gravity=Gravity.CENTER_VERTICAL; b.addView(picture(activity,categoryImage(cat),.065f)); b.addView(text(activity,categoryName(cat),.02f,bold=true),LinearLayout.LayoutParams(0,-2,1f)); b.background=HypeServices.bg(card,.006f); b.setPadding(px(.012f),px(.009f),px(.012f),px(.009f)); b.setOnClickListener{if(!HypeServices.waiting)order(activity,cat)}; h.addView(b,LinearLayout.LayoutParams(-1,-2).apply{topMargin=px(.009f)})}
    }
    private fun order(activity: Activity, category:Int) {
        val names=when(category){1->listOf("Cocaína","Metanfetamina","LSD","Ecstasy","Heroína","Lean");2->listOf("Veículos sorteados pelo contato");3->listOf("Arma e munição próprias");4->listOf("Corpos de pistola","Corpos de SMG","Corpos de rifle");else->listOf("Corpos de pistola","Corpos de SMG","Corpos de rifle")}
        val box=LinearLayout(activity); box.orientation=1
        // This list runs parallel to the drug names, so card i loads the image for itemKeys[i].
        val itemKeys=listOf("cocaina","meth","lsd","ecstasy","heroina","lean")
        // The selection starts at 0, so the first card is preselected; the click listeners and
        // paintOrder share this ref.
        var selected=Ref.IntRef(); var cards=ArrayList<View>()
        // Drugs use three columns, so six cards form two rows; other categories use a single
        // column.
        val grid=GridLayout(activity); grid.columnCount=if(category==1) 3 else 1
        names.forEachIndexed{i,name->
            val card=LinearLayout(activity); card.orientation=if(category==1)1 else 0; card.gravity=Gravity.CENTER; card.setPadding(px(.008f),px(.01f),px(.008f),px(.01f)); card.isClickable=true
            if(category==1) card.addView(picture(activity,"items329/${itemKeys[i]}.png",.07f))
            card.addView(text(activity,name,.017f).apply{gravity=Gravity.CENTER}); card.setOnClickListener{selected.element=i; paintOrder(cards,selected)}; cards.add(card)
            // Width 0 with weight 1 spreads the columns evenly.
            grid.addView(card,GridLayout.LayoutParams().apply{width=0;columnSpec=GridLayout.spec(GridLayout.UNDEFINED,1f);setMargins(px(.004f),px(.004f),px(.004f),px(.004f))})
        }
        paintOrder(cards,selected); box.addView(grid)
        // The default quantity is 10, 1 or 7 depending on the category, and input is limited to
        // four digits.
        val qty=HypeEditText(activity); qty.inputType=InputType.TYPE_CLASS_NUMBER; qty.setText(when(category){1->"10";2->"1";else->"7"}); qty.hint="Quantidade"; qty.filters=arrayOf(InputFilter.LengthFilter(4)); qty.setTextColor(0xFFE8EAE4.toInt()); qty.setHintTextColor(0xFFA3AAA2.toInt()); qty.background=HypeOrgStyle.surface(0xE6090B0A.toInt(),false); qty.setPadding(px(.012f),px(.01f),px(.012f),px(.01f))
        // The field is shown only for categories 1 and 4; for the others the default value is sent
        // unchanged.
        if(category==1||category==4)box.addView(qty,LinearLayout.LayoutParams(-1,-2).apply{topMargin=px(.012f)})
        HypeNuiModal.Builder(activity)
            .setTitle(categoryName(category))
            .setView(box)
            .setNegativeButton("Voltar",null)
            .setPositiveCheck("Ver proposta") {
                // Empty or non-numeric text becomes 0, which then fails the 1..1000 range.
                val amount=qty.text.toString().toIntOrNull() ?: 0
                if(amount !in 1..1000) {
                    qty.error="Informe uma quantidade válida"
                    return@setPositiveCheck false
                }
                if(HypeServices.waiting) return@setPositiveCheck false
                // The code is category*100 plus an item number. Drug cards map through the list,
                // so index 2 gives 1*100+5=105. Other categories use index+1, so the third card in
                // category 4 gives 403.
                HypeServices.send(1,category*100+(if(category==1)listOf(1,4,5,6,7,8)[selected.element] else selected.element+1),amount.toString())
                true
            }
            .show()
    }

    /**
     * Repaints every card so that only the one at the selected index is highlighted.
     */
    private fun paintOrder(cards: ArrayList<View>, selected: Ref.IntRef) {
        cards.forEachIndexed { index, card ->
            card.background = HypeOrgStyle.surface(if (index == selected.element) 0xFF35201F.toInt() else 0xE6090B0A.toInt(), index == selected.element)
        }
    }
}
