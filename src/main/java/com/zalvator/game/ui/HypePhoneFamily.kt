/*
 * Runs a phone page for family contracts. It asks the game for data through
 * PhoneBridge.phoneAction, stores the JSON that receive gets back in data, and rebuilds the whole
 * page from that object each time. build picks one view by checking, in order: laundry mode, an
 * active cultivation contact, a pending quote, a delivery review, ineligibility, active contracts,
 * loading, an open order form and finally the service menu. Every button leads into request, which
 * lets only one action be outstanding at a time through the shared pending flag and requestSerial
 * counter. Entry goes through open, openLaundry or openCannabis, which reset state and set the
 * mode flags before the first build.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import java.text.NumberFormat
import java.util.Locale
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal object HypePhoneFamily {

  /**
   * Page background, card fill and highlight colours shared by every view below.
   */
  private const val BG = 0xFF111114.toInt()
  private const val CARD = 0xFF222226.toInt()
  private const val ACCENT = 0xFFF1A5B6.toInt()

  /**
   * Drug names indexed by subtype minus one; itemImage and buildOrderForm use the same order for
   * their icon files.
   */
  private val drugs = listOf("Cocaína", "Erva", "Pedra", "Metanfetamina", "LSD", "Ecstasy", "Heroína", "Lean")
  /**
   * One-based drug subtypes left out of the order form; name still resolves them, so contracts of
   * these kinds keep their labels.
   */
  private val retiredDrugs = setOf(2, 3)
  private val vehicles = listOf("Popular", "Intermediário", "Esportivo", "Raro")
  private val products = listOf("Corpos de pistola", "Corpos de SMG", "Corpos de rifle")
  /**
   * Subtitle view of the page built last. request writes its progress here and uses it to post the
   * timeout, and resetAccount drops it.
   */
  private var status: TextView? = null
  /**
   * True from a sent action until a reply, a reset, a reopen or the timeout. button and the
   * confirm dialogs ignore clicks while it is set.
   */
  private var pending = false
  /**
   * Bumped on every send, reply and reset, so a timeout posted for an earlier request sees a
   * different value and does nothing.
   */
  private var requestSerial = 0
  private var lastError: String? = null
  /**
   * Mode flags set by the open functions. laundryOnly limits build to receipts, while cannabisOnly
   * only changes the intro banner icon and texts.
   */
  private var cannabisOnly = false
  private var laundryOnly = false
  /**
   * When true and a cultivation object is present, the cultivation guide replaces the cultivation
   * page.
   */
  private var weedHowTo = false
  /**
   * Last successful reply; error replies never overwrite it, so the page keeps showing the
   * previous state.
   */
  private var data = JSONObject()
  /**
   * Zero shows the menu; 1 to 4 opens the order form for that category, unless a quote, review or
   * active contract takes precedence.
   */
  private var formCategory = 0

  /**
   * Minus one means the reply carried no level, which bodyLocked treats as unlocked.
   */
  private fun accountLevel(): Int = data.optInt("accountLevel", -1)
  fun bodyLevel(): Int = data.optInt("bodyLevel", 6)
  /**
   * Locked only when the level is known and below the required one: with accountLevel 5 and
   * bodyLevel 6 it returns true, and with -1 it returns false.
   */
  private fun bodyLocked(index: Int): Boolean {
    val required = bodyLevel()
    val current = accountLevel()
    return current >= 0 && current < required
  }
  private fun bodyLockText(): String =
    "Produzir peças exige nível ${bodyLevel()} da conta (o mesmo nível para trabalhar na mineradora). Seu nível: ${accountLevel()}."
  /**
   * Greys out a view: fades it, blocks clicks, desaturates it if it is an image, and does the same
   * to image children one level down. This lets the order form show a locked category without
   * letting it submit.
   */
  private fun dead(view: View) {
    view.alpha = .35f; view.isEnabled = false; view.isClickable = false
    (view as? android.widget.ImageView)?.colorFilter = ColorMatrixColorFilter(ColorMatrix().apply { setSaturation(0f) })
    (view as? ViewGroup)?.let { group -> for (i in 0 until group.childCount) (group.getChildAt(i) as? android.widget.ImageView)?.let(::dead) }
  }
  fun dp(v: Float) = HypePhone.dpx(v)
  fun text(a: Activity, s: String, size: Float = 12f, color: Int = Color.WHITE) =
    TextView(a).apply { text = s; textSize = size; setTextColor(color); setPadding(0, dp(4f), 0, dp(4f)) }
  /**
   * Formats whole amounts with Brazilian grouping, so 1234567 becomes R$ 1.234.567.
   */
  private fun currency(n: Long) = "R$ ${NumberFormat.getIntegerInstance(Locale("pt", "BR")).format(n)}"

  /**
   * Clears every piece of per-account state. Bumping requestSerial makes any timeout still queued
   * from the old account do nothing.
   */
  fun resetAccount() {
    data = JSONObject()
    formCategory = 0
    pending = false
    requestSerial++
    status = null
    lastError = null
    weedHowTo = false
  }

  /**
   * The general entry clears both modes; openLaundry sends the same request but switches build to
   * the receipts view.
   */
  fun open(){ cannabisOnly = false; laundryOnly = false; openContact() }
  fun openLaundry(){ cannabisOnly = false; laundryOnly = true; openContact() }

  /** Opens the cultivation contact directly and requests its deliveries. */
  fun openCannabis(){ cannabisOnly = true; laundryOnly = false; openContact(64) }

  /**
   * Resets the form, guide and stored data, then opens a fresh page before requesting, so the
   * first build shows the loading texts. Clearing pending here lets the new request go out even if
   * an older one never got an answer.
   */
  private fun openContact(action: Int = 30) {
    formCategory = 0
    weedHowTo = false
    data = JSONObject()
    pending = false
    HypePhoneApps.currentApp = "familyContracts"
    HypePhone.openPageFresh(::build, BG to BG) { HypePhoneDeepWeb.open() }
    request(action)
  }

  /**
   * Handles every reply to request. Clearing pending and bumping the serial disarms the queued
   * timeout notice.
   */
  fun receive(payload: JSONObject){
    pending = false
    requestSerial++
    if(payload.has("error")){
      lastError = payload.optString("error")
      status?.text = lastError
      HypePhone.appToast(lastError ?: "")
      return
    }
    lastError = null
    data = payload
    val view = status
    // Rebuilds only while this page is what the phone shows: either currentApp still names it, or
    // no app is set and the subtitle is on screen. Otherwise the data is kept for the next build.
    val visible = HypePhoneApps.currentApp == "familyContracts" ||
      (HypePhoneApps.currentApp.isEmpty() && view?.isShown == true)
    if (HypePhone.isOpen() && visible)
      HypePhone.openPageFresh(::build, BG to BG) { HypePhoneDeepWeb.open() }
  }

  /**
   * Sends one action to the game. Nothing is sent while another request waits or while airplane
   * mode blocks the phone, and callers get no signal of that.
   */
  private fun request(action:Int, value:Int=0, body:String=""){
    if(pending || HypePhoneSettings.blockedByAirplane()) return
    pending=true
    lastError = null
    // The captured serial ties the timeout below to this send; any later send, reply or reset
    // changes requestSerial and disarms it.
    val serial = ++requestSerial
    status?.text="Aguardando confirmação…"
    PhoneBridge.phoneAction(0,action,value,body,"")
    // After 12 seconds without a reply, pending is cleared so buttons work again, and the subtitle
    // asks the player to refresh first. When status is null no timeout is scheduled, so pending
    // stays set until a reply, reset or reopen.
    status?.postDelayed({
      if (pending && serial == requestSerial) {
        pending = false
        status?.text = "Sem confirmação. Atualize os pedidos para conferir antes de tentar novamente."
      }
    }, 12_000)
  }
  /**
   * Appends a full-width button; primary ones use the accent fill with dark text. Clicks are
   * dropped while a request is pending, which keeps one action in flight.
   */
  private fun button(a:Activity, host:LinearLayout, title:String, primary:Boolean=false, action:()->Unit){
    host.addView(text(a,title,12f,if(primary)BG else ACCENT).apply{
      gravity=Gravity.CENTER; setTypeface(Typeface.DEFAULT_BOLD); setPadding(dp(12f),dp(12f),dp(12f),dp(12f))
      background=HypePhone.rbg(if(primary)ACCENT else CARD,12f)
      setOnClickListener{ if(!pending) action() }
    }, LinearLayout.LayoutParams(-1,-2).apply{ topMargin=dp(6f) })
  }

  /**
   * Lists laundry receipts from the contracts array. Until that array arrives, it only shows a
   * loading text and no buttons.
   */
  private fun buildLaundry(a:Activity,content:LinearLayout){
    val laundry=data.optJSONObject("laundry")
    content.addView(ImageView(a).apply{
      scaleType=ImageView.ScaleType.FIT_CENTER
      setImageBitmap(HypeInventory.loadAsset(a,"inventory/items329/dmoney.png"))
    }, LinearLayout.LayoutParams(-1,dp(80f)))
    // The fee falls back to 30 when the laundry object or its fee is missing.
    content.addView(text(a,"Taxa de ${laundry?.optInt("fee",30)?:30}% • retirada após 30 minutos",11f,Color.LTGRAY))
    val list=data.optJSONArray("contracts") ?: run{ content.addView(text(a,"Consultando recibos…")); return }
    // Counts the receipts shown. Inside this function it hides the pending field, though button
    // still reads the field.
    var pending=0
    for(i in 0 until list.length()){
      val c=list.optJSONObject(i) ?: continue
      val inGame=c.optLong("laundryPending")
      val unread=c.optLong("laundryDirty").coerceAtLeast(0)
      // Skips a contract when nothing is left to wash (received not above washed), or when nothing
      // is in the wash and less than one unit of dirty money remains. For example, received 500
      // and washed 500 is skipped; received 800, washed 500 and laundryDirty 300 shows a card.
      if(c.optLong("received")<=c.optLong("washed") || (inGame==0L && unread<1L)) continue
      pending++
      val card=LinearLayout(a).apply{orientation=LinearLayout.VERTICAL; setPadding(dp(12f),dp(10f),dp(12f),dp(10f)); background=HypePhone.rbg(CARD,12f)}
      card.addView(text(a,"Recibo #${c.optInt("id")}",14f,ACCENT).apply{setTypeface(Typeface.DEFAULT_BOLD)})
      // A positive laundryPending means money is already being washed, so the card shows the
      // payout and a countdown instead of the hand-in buttons.
      if(inGame>0){
        val readyAt=c.optLong("laundryReadyAt")
        val now=laundry?.optLong("serverTime") ?: 0L
        // Seconds left, measured against the server clock sent with the laundry object; a missing
        // serverTime is treated as zero.
        val left=(readyAt-now).coerceAtLeast(0)
        // Without laundryPayout, the payout defaults to seven tenths of the pending amount in
        // integer steps: 1005 becomes 1005/10*7 = 700.
        figure(a,card,"Retirada confirmada",currency(c.optLong("laundryPayout",inGame/10*7)),true)
        // Minutes are rounded up: 61 seconds show 2 min, and 60 seconds show 1 min.
        card.addView(text(a,if(left>0)"Pronto em ${(left+59)/60} min" else "Pronto para retirar",12f))
        button(a,card,"Localizar o contato"){request(43,c.optInt("id"))}
        // The pickup button appears only once the countdown reaches zero. Both branches send the
        // receipt id, with 43 for the GPS and 36 for hand-in or pickup.
        if(left==0L) button(a,card,"Retirar no contato",true){request(36,c.optInt("id"))}
      }else{
        figure(a,card,"Dinheiro sujo disponível",currency(unread))
        figure(a,card,"Após lavagem",currency(c.optLong("laundryClean")),true)
        button(a,card,"Marcar contato no GPS"){request(43,c.optInt("id"))}
        button(a,card,"Entregar dinheiro no contato",true){request(36,c.optInt("id"))}
      }
      content.addView(card, LinearLayout.LayoutParams(-1,-2).apply{topMargin=dp(10f)})
    }
    // Uses the local count, so a list holding only finished receipts still gets the empty text.
    if(pending==0) content.addView(text(a,"Nenhum recibo pendente.",13f))
    button(a,content,"Atualizar recibos"){request(30)}
    button(a,content,"Voltar aos serviços"){open()}
  }

  /**
   * Skips vehicles without a positive model number, so no empty image box is added.
   */
  private fun vehicleImage(a:Activity,host:LinearLayout,vehicle: JSONObject) {
    val model=vehicle.optInt("model")
    if(model<=0) return
    host.addView(ImageView(a).apply{
      scaleType=ImageView.ScaleType.FIT_CENTER
      contentDescription=vehicle.optString("name")
      HypeVehicleArt.bind(this,model)
    }, LinearLayout.LayoutParams(-1,dp(120f)).apply{topMargin=dp(8f);bottomMargin=dp(4f)})
  }
  /**
   * Label for a category and one-based subtype. An out-of-range subtype falls back to a generic
   * label: (1, 9) gives "Drogas", and (2, 0) gives "Veículo " with nothing after it. Category 3
   * ignores the subtype, and any category outside 1 to 3 is treated as production.
   */
  private fun name(category:Int,subtype:Int)=when(category){1->drugs.getOrElse(subtype-1){"Drogas"};2->"Veículo "+vehicles.getOrElse(subtype-1){""};3->"Assaltos • arma própria";else->products.getOrElse(subtype-1){"Produção"}}
  /**
   * Adds the picture for a category. Drugs and parts pick a file by subtype, robberies use a fixed
   * pistol file, vehicles bind fixed model art, and any other category, such as 5 from
   * smuggleCard, gets the crate. Paths pass through HypeWeaponVisuals.image, and nothing is drawn
   * when it returns null.
   */
  private fun itemImage(a:Activity,host:LinearLayout,category:Int,subtype:Int=1,size:Int=78, badge:String?=null){
    val drugFile=listOf("cocaina","erva","pedra","meth","lsd","ecstasy","heroina","lean").getOrElse(subtype-1){"cocaina"}
    val path=when(category){1->"items329/$drugFile.png";3->"items329/pistola9mm.png";4->"items329/"+listOf("corpopistola","corposmg","corporifle").getOrElse(subtype-1){"corpopistola"}+".png";else->"items344/smugglecrate.png"}
    val image=ImageView(a).apply{
      scaleType=ImageView.ScaleType.FIT_CENTER
      if(category==2) HypeVehicleArt.bind(this,15423)
      else HypeWeaponVisuals.image(a,0,path)?.let{setImageBitmap(HypeInventory.loadAsset(a,it))}
    }
    val params=LinearLayout.LayoutParams(-1,dp(size.toFloat())).apply{topMargin=dp(6f);bottomMargin=dp(6f)}
    // With a badge, the image is greyed and wrapped in a frame so the tag can sit over its top end
    // corner; the menu uses this for the level lock.
    if(badge==null){host.addView(image,params);return}
    image.colorFilter=ColorMatrixColorFilter(ColorMatrix().apply{setSaturation(0f)})
    val framed=FrameLayout(a)
    framed.addView(image,FrameLayout.LayoutParams(-1,-1))
    val tag=TextView(a).apply{
      text=badge; textSize=9f; setTextColor(Color.WHITE); setTypeface(Typeface.DEFAULT_BOLD)
      setPadding(dp(6f),dp(2f),dp(6f),dp(2f)); background=HypePhone.rbg(0xCC000000.toInt(),8f)
    }
    framed.addView(tag,FrameLayout.LayoutParams(-2,-2,Gravity.END or Gravity.TOP))
    host.addView(framed,params)
  }
  /**
   * One label-and-value row; the label takes the free width, so values line up on the right.
   */
  private fun figure(a:Activity,host:LinearLayout,label:String,value:String,bright:Boolean=false){
    host.addView(LinearLayout(a).apply{gravity=Gravity.CENTER_VERTICAL;setPadding(0,dp(5f),0,dp(5f))
      addView(text(a,label,11f,Color.LTGRAY).apply{setPadding(0,dp(4f),dp(8f),dp(4f))},LinearLayout.LayoutParams(0,-2,1f))
      addView(text(a,value,14f,if(bright)ACCENT else Color.WHITE).apply{setTypeface(Typeface.DEFAULT_BOLD)})})
  }

  /** Confirma o cancelamento; avisa o que já foi recebido. */
  private fun confirmCancel(a: Activity, received: Long, onConfirm: () -> Unit) {
    // The extra line is added only when something was already received, so smuggling, which passes
    // 0, never shows it.
    val extra = if (received > 0)
      "\n\nO que você já recebeu (${currency(received)}) continua com você." else ""
    // The positive button runs onConfirm only when no request is pending; the dialog itself does
    // not wait for a reply.
    HypeNuiModal.Builder(a)
      .setTitle("Cancelar missão")
      .setMessage(
        "Tem certeza? Você perde o que falta receber e não ganha XP.\n" +
          "Os itens desta missão serão removidos.$extra")
      .setNegativeButton("Voltar", null)
      .setPositiveButton("Cancelar missão") { if (!pending) onConfirm() }
      .show()
  }

  /** Contato de plantação. */
  private fun buildWeed(a: Activity, content: LinearLayout, w: JSONObject) {
    // Como funciona: mostra as dicas enviadas pelo servidor.
    val howto = w.optJSONArray("howto")
    // Guide mode: one card with a heading per hint, in the order sent, and hints past the third
    // get the generic heading "Dica". Returning here keeps the delivery buttons off the guide.
    if (weedHowTo) {
      val card = LinearLayout(a).apply {
        orientation = LinearLayout.VERTICAL; setPadding(dp(14f), dp(12f), dp(14f), dp(12f))
        background = HypePhone.rbg(CARD, 12f)
      }
      card.addView(text(a, "Como funciona o cultivo", 17f, ACCENT).apply {
        setTypeface(Typeface.DEFAULT_BOLD)
      })
      val titles = listOf("Plantar", "Onde plantar", "Colher e vender")
      // The loop runs zero times when howto is absent, so the non-null assertion below is reached
      // only when the array exists.
      for (i in 0 until (howto?.length() ?: 0)) {
        card.addView(text(a, titles.getOrElse(i) { "Dica" }, 13f, ACCENT).apply {
          setTypeface(Typeface.DEFAULT_BOLD); setPadding(0, dp(10f), 0, dp(2f))
        })
        card.addView(text(a, howto!!.optString(i), 13f, Color.WHITE).apply {
          setLineSpacing(dp(2f).toFloat(), 1f)
        })
      }
      content.addView(card, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10f) })
      // Volta à página da plantação.
      button(a, content, "Entendi", true) {
        weedHowTo = false
        HypePhone.openPageFresh(::build, BG to BG) { HypePhoneDeepWeb.open() }
      }
      return
    }

    // The state picks the title and the buttons below. States other than 0 to 3 get no action
    // button, only refresh.
    val state = w.optInt("state")
    val card = LinearLayout(a).apply {
      orientation = LinearLayout.VERTICAL; setPadding(dp(14f), dp(12f), dp(14f), dp(12f))
      background = HypePhone.rbg(CARD, 12f)
    }
    val title = when (state) {
      0 -> "Fale com o contato"
      1 -> "Aguarde novas entregas"
      2 -> "Entregas em andamento"
      3 -> "Entregas concluídas"
      4 -> "Carregando…"
      else -> "Indisponível"
    }
    card.addView(text(a, title, 16f, ACCENT).apply { setTypeface(Typeface.DEFAULT_BOLD) })
    // Progress appears only while or after deliveries run. total defaults to 8 and never drops
    // below 1, and done is total minus left, so total 8 and left 3 give 5 / 8.
    if (state == 2 || state == 3) {
      val total = w.optInt("total", 8).coerceAtLeast(1)
      val done = total - w.optInt("left")
      card.addView(ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal).apply {
        max = total; progress = done
      }, LinearLayout.LayoutParams(-1, dp(6f)).apply {
        topMargin = dp(8f); bottomMargin = dp(5f)
      })
      card.addView(text(a, "$done / $total encomendas entregues", 11f, Color.LTGRAY))
    }
    card.addView(text(a, w.optString("text"), 13f, Color.WHITE).apply {
      setLineSpacing(dp(2f).toFloat(), 1f)
    })
    if (state == 0) {
      card.addView(text(
        a,
        "Recompensa: ${w.optInt("mudas", 10)} mudas de cannabis. As encomendas só são entregues pelo contato, na base da Dark Web.",
        11f,
        Color.LTGRAY
      ))
    }
    // busy 1 only adds a notice; the buttons stay active.
    if (w.optInt("busy") == 1) {
      card.addView(text(a, "Aguardando a confirmação da mochila…", 11f, Color.LTGRAY))
    }
    content.addView(card, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10f) })

    // Every cultivation action sends 64 with a value: 4 for the contact GPS, 2 for the next stop,
    // 3 for giving up after confirmation and 0 for refresh. The contact button is primary in
    // states 0 and 3 but not in state 1.
    when (state) {
      0, 1 -> button(a, content, "Marcar o contato no GPS", state == 0) { request(64, 4) }
      2 -> {
        button(a, content, "Marcar o próximo destino", true) { request(64, 2) }
        button(a, content, "Desistir das entregas") {
          confirmWeedGiveUp(a) { request(64, 3) }
        }
      }
      3 -> button(a, content, "Marcar o contato no GPS", true) { request(64, 4) }
    }
    // The guide button appears only when hints exist. The back callback of the guide page clears
    // the flag and reopens the cultivation page, whose own back leads to HypePhoneDeepWeb.
    if (howto != null && howto.length() > 0) {
      button(a, content, "Como funciona o cultivo") {
        // Abre o guia; o voltar sai para a página da plantação.
        weedHowTo = true
        HypePhone.openPageFresh(::build, BG to BG) { weedHowTo = false; HypePhone.openPageFresh(::build, BG to BG) { HypePhoneDeepWeb.open() } }
      }
    }
    button(a, content, "Atualizar") { request(64, 0) }
  }

  /**
   * Same pattern as confirmCancel: giving up runs only if no request is pending when the player
   * confirms.
   */
  private fun confirmWeedGiveUp(a: Activity, onConfirm: () -> Unit) {
    HypeNuiModal.Builder(a)
      .setTitle("Desistir das entregas")
      .setMessage("Tem certeza? As encomendas que sobraram voltam para o contato e você não recebe as mudas.")
      .setNegativeButton("Voltar", null)
      .setPositiveButton("Desistir") { if (!pending) onConfirm() }
      .show()
  }

  /** Card do contrabando, quando ativo. */
  private fun smuggleCard(a: Activity, content: LinearLayout) {
    // Shown only when smuggleActive is exactly 1, both in the ineligible view and above the active
    // contracts. Cancelling passes 0 received, so the dialog omits the kept-money line.
    if (data.optInt("smuggleActive") != 1) return
    val card = LinearLayout(a).apply {
      orientation = LinearLayout.VERTICAL; setPadding(dp(12f), dp(10f), dp(12f), dp(10f))
      background = HypePhone.rbg(CARD, 12f)
    }
    itemImage(a, card, 5)
    card.addView(text(a, "Contrabando", 16f, ACCENT).apply { setTypeface(Typeface.DEFAULT_BOLD) })
    card.addView(text(a, "Rota em andamento. Siga o GPS do contato.", 11f, Color.LTGRAY))
    button(a, card, "Marcar no GPS", true) { request(62) }
    button(a, card, "Cancelar missão") {
      confirmCancel(a, 0) { request(61) }
    }
    content.addView(card, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(10f) })
  }

  /**
   * Rebuilds the whole page from data and the mode flags. openPageFresh gets it as the page
   * builder, so every state change redraws from scratch. Setting currentApp here is what lets
   * receive know this page is showing.
   */
  fun build(a:Activity,host:FrameLayout){
    HypePhoneApps.currentApp = "familyContracts"
    val page=LinearLayout(a).apply{orientation=LinearLayout.VERTICAL;setPadding(dp(16f),dp(12f),dp(16f),HypePhone.bottomGestureInset);setBackgroundColor(BG)}
    val head=LinearLayout(a).apply{gravity=Gravity.CENTER_VERTICAL}
    head.addView(text(a,"‹",30f,ACCENT).apply{setOnClickListener{ HypePhoneDeepWeb.open() }},LinearLayout.LayoutParams(dp(36f),dp(45f)))
    // Fora da lavagem, a plantação ativa troca o título da página.
    val weed = if (laundryOnly) null else data.optJSONObject("weed")
    // Leaving the cultivation context drops the guide flag, so the guide does not reappear when a
    // cultivation object returns later.
    if (weed == null) weedHowTo = false
    head.addView(text(a, if (laundryOnly) "Lavagem" else if (weed != null) "Plantação" else "Serviços", 22f).apply{setTypeface(Typeface.DEFAULT_BOLD)},LinearLayout.LayoutParams(0,-2,1f))
    page.addView(head)

    // status is reassigned on each build, so later request texts and timeouts land on the current
    // page.
    status=text(a, if(pending)"Aguardando confirmação…"
      else if (weed != null) "Dark Web • entregas para ganhar mudas"
      else "Dinheiro por serviço • XP pelas missões",10f,Color.LTGRAY)
    page.addView(status)

    val content=LinearLayout(a).apply{orientation=LinearLayout.VERTICAL}
    // Weight 1 with zero height makes the scroll area take the space left under the header.
    page.addView(ScrollView(a).apply{addView(content)},LinearLayout.LayoutParams(-1,0,1f))
    host.addView(page)

    // The intro banner is hidden while a form, quote or review is up, so those views start at the
    // top.
    if(formCategory==0 && !data.has("quote") && !data.has("review")){
      content.addView(LinearLayout(a).apply{
        gravity=Gravity.CENTER_VERTICAL; background=HypePhoneDeepWeb.surface(a); setPadding(dp(10f),dp(10f),dp(10f),dp(10f))
        val icon=if(laundryOnly)"launder.png" else if(cannabisOnly)"canabis.png" else "family.png"
        addView(ImageView(a).apply{setImageBitmap(HypeInventory.loadAsset(a,"hypephone/deepweb/$icon"));scaleType=ImageView.ScaleType.FIT_CENTER},LinearLayout.LayoutParams(dp(42f),dp(42f)))
        addView(LinearLayout(a).apply{
          orientation=LinearLayout.VERTICAL; setPadding(dp(10f),0,0,0)
          addView(text(a,if(laundryOnly)"Lavagem" else if(cannabisOnly)"Plantação" else "Serviços da família",15f).apply{setTypeface(Typeface.DEFAULT_BOLD)})
          addView(text(a,if(laundryOnly)"Consulte a taxa, o valor final e o prazo de retirada."
            else if(cannabisOnly)"Acompanhe as entregas do contato para ganhar mudas."
            else "Negocie serviços e acompanhe os pedidos.",11f,Color.LTGRAY))
        },LinearLayout.LayoutParams(0,-2,1f))
      },LinearLayout.LayoutParams(-1,-2).apply{bottomMargin=dp(8f)})
    }

    // Modo Plantação: não existe menu de serviços, só o contato da Dark Web.
    if (laundryOnly) { buildLaundry(a, content); return }
    // Laundry mode is checked first, then cultivation; both return, so quotes and contracts never
    // mix with them.
    if (weed != null) { buildWeed(a, content, weed); return }

    // A quote replaces everything below it. Vehicle quotes skip the category picture, and any
    // vehicles listed in the quote are shown with their part text.
    data.optJSONObject("quote")?.let{q->
      val category=q.optInt("category"); if(category!=2) itemImage(a,content,category,q.optInt("subtype"),96)
      content.addView(text(a,name(category,q.optInt("subtype")),17f,ACCENT).apply{setTypeface(Typeface.DEFAULT_BOLD)})
      q.optJSONArray("vehicles")?.let{list->for(i in 0 until list.length()){val v=list.optJSONObject(i)?:continue;vehicleImage(a,content,v);content.addView(text(a,v.optString("name"),14f));content.addView(text(a,v.optString("part"),10f,Color.LTGRAY))}}
      figure(a,content,"Na retirada",currency(q.optLong("cost")))
      figure(a,content,"Pagamento sujo",currency(q.optLong("dirty")))
      figure(a,content,"Lucro após lavagem",currency(q.optLong("profit")),true)
      content.addView(text(a,when(category){1->"${q.optInt("qty")} unidades para revenda.";2->"${q.optInt("qty")} veículos. Siga a rota marcada.";3->"Use sua própria arma e munição. Retire o Flipper e a Makita da missão no contato.";else->"${q.optInt("qty")} peças • ${q.optInt("ironTotal")} ferros. Desgaste conferido na entrega."},11f,Color.LTGRAY))
      // The terms stay collapsed until the toggle button is tapped; they include the server text
      // and the validity in seconds.
      val details=text(a,"Referência de lavagem: 30%. ${q.optString("text")} Proposta válida por ${q.optInt("expiresIn")} segundos. O aceite não debita dinheiro.",10f,Color.LTGRAY).apply{
        visibility=View.GONE
      }
      button(a,content,"Ver condições"){ details.visibility=if(details.visibility==View.GONE) View.VISIBLE else View.GONE }
      content.addView(details)
      // Accepting sends 32 with no value; going back clears the form category and asks for a fresh
      // list with 30.
      button(a,content,"Aceitar serviço",true){request(32)}
      button(a,content,"Voltar"){formCategory=0; request(30)}
      return
    }

    // Review of a parts delivery before hand-in; confirming sends 39 with the review id.
    data.optJSONObject("review")?.let{q->
      itemImage(a,content,4,size=90)
      figure(a,content,"Pagamento final",currency(q.optLong("payment")),true)
      figure(a,content,"Após lavagem de 30%",currency(q.optLong("clean")))
      content.addView(text(a,"Materiais e desgaste conferidos.",11f,Color.LTGRAY))
      button(a,content,"Confirmar e entregar",true){request(39,q.optInt("id"))}
      button(a,content,"Voltar sem entregar"){request(30)}
      return
    }

    // Only an explicit eligible value other than 1 blocks; a reply without the key goes on to the
    // contracts.
    if(data.has("eligible") && data.optInt("eligible")!=1){
      // Sem elegibilidade: só o contrabando ativo e os recibos continuam acessíveis.
      smuggleCard(a, content)
      content.addView(text(a,data.optString("reason").ifEmpty{"Serviços para membros de famílias criminosas ativas."},12f,Color.LTGRAY))
      button(a,content,"Consultar meus recibos"){openLaundry()}
      return
    }

    // Contracts in state 0 or 1 count as active; null entries in the array are skipped.
    val all = data.optJSONArray("contracts")
    val contracts = mutableListOf<JSONObject>()
    for (i in 0 until (all?.length() ?: 0)) {
      all?.optJSONObject(i)?.let(contracts::add)
    }
    val active = contracts.filter { it.optInt("state") in 0..1 }

    // Card do contrabando, quando ativo.
    smuggleCard(a, content)

    // One card per active contract. Vehicle contracts show the art of their assigned vehicle when
    // present, otherwise the generic vehicle picture.
    active.forEach{c->
      val id=c.optInt("id");val kind=c.optInt("category");val phase=c.optInt("state")
      content.addView(LinearLayout(a).apply{orientation=LinearLayout.VERTICAL;setPadding(dp(12f),dp(10f),dp(12f),dp(10f));background=HypePhone.rbg(CARD,12f)
        if(kind==2){ c.optJSONObject("vehicle")?.let{vehicle -> vehicleImage(a,this,vehicle)} ?: itemImage(a,this,2) } else itemImage(a,this,kind,c.optInt("subtype"))
        addView(text(a,name(kind,c.optInt("subtype")),16f,ACCENT).apply{setTypeface(Typeface.DEFAULT_BOLD)})
        val missionDetail=c.optJSONObject("detail");val produced=missionDetail?.optInt("produced")?:0
        // Parts progress comes from detail.produced, and other progress from done. The bar max is
        // qty but at least 1, so qty 0 still draws an empty bar.
        val goal=if(kind==4)produced else c.optInt("done")
        addView(ProgressBar(a,null,android.R.attr.progressBarStyleHorizontal).apply{max=c.optInt("qty").coerceAtLeast(1);progress=goal},LinearLayout.LayoutParams(-1,dp(6f)).apply{topMargin=dp(8f);bottomMargin=dp(5f)})
        addView(text(a,"$goal / ${c.optInt("qty")} ${when(kind){3->"assaltos";4->"peças";else->"entregas"}}",11f,Color.LTGRAY))
        figure(a,this,"Recebido",currency(c.optLong("received")),true)
        // pointKind is a page-wide value, so every card checks the same stop against the sets
        // below to decide which action buttons to show.
        val stop=data.optInt("pointKind")
        // Robbery contracts get instructions instead of the next-stop button; the others send 33
        // with the contract id.
        if(kind!=3) button(a,this,"Marcar próxima etapa",true){request(33,id)} else addView(text(a,"Use sua arma nos assaltos. No caixa, instale o Flipper da missão e use a Makita após o sinal.",11f,Color.LTGRAY))
        // Pickup appears only in phase 0, at stop 1, 6 or 7, and while canPickup is 1 or missing.
        // Robberies label it as the tool pickup; the rest show the cost.
        if(phase==0 && stop in listOf(1,6,7) && data.optInt("canPickup",1)==1) button(a,this,if(kind==3)"Retirar Flipper e Makita" else "Retirar • ${currency(c.optLong("cost"))}"){request(34,id)}
        // In phase 1, a robbery contract whose tools were never issued can still take them at the
        // same stops.
        val atmDetail=c.optJSONObject("detail");if(phase==1&&kind==3&&atmDetail?.optInt("atmToolsIssued")==0&&stop in listOf(1,6,7)) button(a,this,"Retirar ferramentas deste contrato"){request(34,id)}
        // Selling needs phase 1, stop 2, 6 or 7, and a positive offerQty. Vehicles and parts
        // deliver with 38, each at its own stops.
        if(phase==1&&kind==1&&stop in listOf(2,6,7)&&c.optInt("offerQty")>0) button(a,this,"Vender ${c.optInt("offerQty")} • ${currency(c.optLong("offerDirty"))}",true){request(35,id)}
        if(phase==1&&kind==2&&stop in listOf(5,6,7)) button(a,this,"Entregar veículo",true){request(38,id)}
        if(phase==1&&kind==4&&stop in listOf(1,6,7)) button(a,this,"Entregar peças",true){request(38,id)}
        // Cancelling is offered in both phases and passes the amount already received to the
        // dialog.
        if(phase==0 || phase==1) button(a,this,"Cancelar missão"){confirmCancel(a, c.optLong("received")){request(41,id)}}
      },LinearLayout.LayoutParams(-1,-2).apply{topMargin=dp(10f)})
    }

    // With active contracts, the menu and order form stay hidden; only refresh and receipts follow
    // the cards.
    if(active.isNotEmpty()){ button(a,content,"Atualizar andamento"){request(30)}; button(a,content,"Lavagem / recibos"){openLaundry()}; return }

    // A missing contracts array means no list has arrived yet, so neither the form nor the menu is
    // drawn.
    if (all == null) {
      content.addView(text(a, "Consultando serviços…", 12f))
      return
    }

    // The form opens only when nothing is active. formCategory survives rebuilds until a back
    // button or a reopen resets it.
    if(formCategory>0){ buildOrderForm(a,content,formCategory);return }

    content.addView(text(a,"O que você vai fazer?",16f,ACCENT).apply{setPadding(0,dp(12f),0,dp(8f))})
    val grid=GridLayout(a).apply{columnCount=2}
    content.addView(grid,LinearLayout.LayoutParams(-1,-2))
    listOf("Revender drogas","Roubar veículos","Assaltar lojas","Produzir peças").forEachIndexed{i,label->
      val category=i+1
      // Only production can lock. The tile stays tappable, but a tap only shows the lock reason.
      val lockedTile = category == 4 && bodyLocked(0)
      val tile=LinearLayout(a).apply{orientation=LinearLayout.VERTICAL;gravity=Gravity.CENTER;background=HypePhone.rbg(CARD,12f);setPadding(dp(8f),dp(8f),dp(8f),dp(8f))
        itemImage(a,this,category,size=74,badge=if(lockedTile)"Nível ${bodyLevel()}" else null)
        addView(text(a,label,12f))
        // Travado por nível: o clique explica o motivo.
        if(lockedTile){ alpha=.5f
          contentDescription=bodyLockText()
          setOnClickListener{ HypePhone.appToast(bodyLockText()) }
        } else setOnClickListener{
          // Choosing a category rebuilds the page as the form. Its back callback resets the
          // category and reopens the contact with a fresh request.
          if(!pending){formCategory=category;HypePhone.openPageFresh(::build, BG to BG) { formCategory=0; open() }}
        }
      }
      grid.addView(tile,GridLayout.LayoutParams().apply{width=0;columnSpec=GridLayout.spec(GridLayout.UNDEFINED,1f);setMargins(dp(3f),dp(3f),dp(3f),dp(3f))})
    }
    val global=GridLayout(a).apply{columnCount=2}
    content.addView(global,LinearLayout.LayoutParams(-1,-2))
    listOf("Contrabando","Lavagem / recibos").forEachIndexed{i,label->
      val tile=LinearLayout(a).apply{orientation=LinearLayout.VERTICAL;gravity=Gravity.CENTER;background=HypePhone.rbg(CARD,12f);setPadding(dp(8f),dp(8f),dp(8f),dp(8f))
        addView(ImageView(a).apply{
          scaleType=ImageView.ScaleType.FIT_CENTER
          setImageBitmap(HypeInventory.loadAsset(a,if(i==0)"inventory/items344/smugglecrate.png" else "inventory/items329/dmoney.png"))
          importantForAccessibility=View.IMPORTANT_FOR_ACCESSIBILITY_NO
        },LinearLayout.LayoutParams(-1,dp(74f)))
        addView(text(a,label,12f))
        // Smuggling sends 60 directly; receipts switch to laundry mode.
        setOnClickListener{if(!pending){ if(i==0) request(60) else openLaundry() }}
      }
      global.addView(tile,GridLayout.LayoutParams().apply{width=0;columnSpec=GridLayout.spec(GridLayout.UNDEFINED,1f);setMargins(dp(3f),dp(3f),dp(3f),dp(3f))})
    }
  }

  /**
   * Builds the order form for categories 1 to 4: a picker, a quantity for drugs and vehicles, and
   * a submit button that asks for a quote.
   */
  /**
   * Tile tap of the drug grid: the picked position is repainted as in buildOrderForm's paint, the
   * spinner follows it, a stale quantity error is cleared and the picked label is reported.
   */
  internal fun refreshGrid(layout: GridLayout, selected: Ref.IntRef, spinner: Spinner, text: HypeEditText, position: Int, action: (String) -> Unit, items: List<String>) {
    selected.element = position
    for (at in 0 until layout.childCount) layout.getChildAt(at).background = GradientDrawable().apply {
      setColor(if (at == position) 0xFF483039.toInt() else CARD); cornerRadius = dp(12f).toFloat()
      if (at == position) setStroke(dp(2f), ACCENT)
    }
    if (spinner.selectedItemPosition != position) spinner.setSelection(position)
    text.error = null
    action(items.getOrElse(position) { "" })
  }
  private fun buildOrderForm(a:Activity,content:LinearLayout,category:Int){
    // Index of the first child this form adds, which holds the item picture when the category is
    // not 1; the lock path greys it out by this index.
    val wide = content.childCount
    if(category!=1) itemImage(a,content,category,size=88)
    content.addView(text(a,listOf("Drogas","Veículos","Assaltos","Peças")[category-1],18f,ACCENT))
    // One-based drug subtypes offered in the form: 1 to 8 without 2 and 3, giving 1, 4, 5, 6, 7,
    // 8. A picker position maps back to a subtype through this list.
    val types = if(category==1) drugs.indices.map{it+1}.filterNot(retiredDrugs::contains) else null
    val options=when(category){1->types!!.map{drugs[it-1]};2->listOf("Veículos sorteados pelo contato");3->listOf("Arma e munição próprias");else->products}
    // Per-position lock test for the adapter; only category 4 can lock.
    val locked = { index: Int -> category==4 && bodyLocked(index) }
    val selector=Spinner(a).apply{
      background=HypePhoneDeepWeb.surface(a)
      setPopupBackgroundDrawable(HypePhoneDeepWeb.surface(a))
      adapter=object:ArrayAdapter<String>(a,android.R.layout.simple_spinner_item,options){
        // Locked rows cannot be chosen in the drop-down and are drawn grey there.
        override fun isEnabled(position:Int)=!locked(position)
        override fun getView(position:Int,convertView:View?,parent:ViewGroup):View=
          super.getView(position,convertView,parent).also{(it as? TextView)?.setTextColor(Color.WHITE)}
        override fun getDropDownView(position:Int,convertView:View?,parent:ViewGroup):View=
          super.getDropDownView(position,convertView,parent).also{(it as? TextView)?.setTextColor(if(locked(position)) Color.GRAY else Color.WHITE)}
      }
      // Starts on the first unlocked option. If all are locked, nothing is set and the lock path
      // below takes over.
      options.indices.firstOrNull{!(category==4 && bodyLocked(it))}?.let{setSelection(it)}
    }
    // Drogas aparecem como grade de imagens; a escolha funciona como no spinner.
    var picked = options.indices.firstOrNull{!(category==4 && bodyLocked(it))} ?: 0
    // picked starts at the same first unlocked index, or 0. Drugs use a three-column tile grid in
    // place of the spinner.
    val grid = if (category == 1) GridLayout(a).apply { columnCount = 3 } else null
    val tiles = mutableListOf<View>()
    // Repaints every tile so only the picked one has the darker fill and the accent border.
    fun paint() = tiles.forEachIndexed { at, tile ->
      tile.background = GradientDrawable().apply {
        setColor(if (at == picked) 0xFF483039.toInt() else CARD); cornerRadius = dp(12f).toFloat()
        if (at == picked) setStroke(dp(2f), ACCENT)
      }
    }
    if (grid != null) {
      val drugIcons = listOf("cocaina", "erva", "pedra", "meth", "lsd", "ecstasy", "heroina", "lean")
      options.forEachIndexed { at, label ->
        val tile = LinearLayout(a).apply {
          orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
          setPadding(dp(6f), dp(8f), dp(6f), dp(6f)); isClickable = true; this.contentDescription = label
          addView(ImageView(a).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            // Icons are chosen by the real subtype, not by position, so skipping drugs 2 and 3
            // keeps each icon with its name.
            val icon = drugIcons.getOrElse(types!![at] - 1) { "cocaina" }
            HypeWeaponVisuals.image(a, 0, "items329/$icon.png")?.let { setImageBitmap(HypeInventory.loadAsset(a, it)) }
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
          }, LinearLayout.LayoutParams(-1, dp(54f)))
          addView(text(a, label, 11f).apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(-1, -2))
          // A tap only updates picked and repaints; nothing is sent until the submit button.
          setOnClickListener { picked = at; paint() }
        }
        tiles += tile
        grid.addView(tile, GridLayout.LayoutParams().apply {
          width = 0; columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f)
          setMargins(dp(3f), dp(3f), dp(3f), dp(3f))
        })
      }
      paint()
    }
    // Peças travadas por nível: o formulário aparece desabilitado com o nível exigido.
    val fullyLocked = options.indices.all { category == 4 && bodyLocked(it) }
    // For drugs the grid is added instead of the spinner, so the spinner is never shown there.
    content.addView(grid ?: selector)
    if (fullyLocked) {
      dead(content.getChildAt(wide))  // a imagem do item
      dead(selector)
      content.addView(text(a, bodyLockText(), 11f, Color.LTGRAY))
      button(a, content, "Consultar proposta", true) {}
      dead(content.getChildAt(content.childCount - 1))
      button(a, content, "Voltar aos serviços") { formCategory = 0; HypePhone.openPageFresh(::build, BG to BG) { HypePhoneDeepWeb.open() } }
      return
    }
    // Categories 3 and 4 keep a hidden field preset to 7, which is still sent as the request body;
    // the other categories start at 1.
    val quantity=HypeEditText(a).apply{hint=if(category==1)"Unidades: 1 a 50" else "Veículos: 1 a 3";inputType=InputType.TYPE_CLASS_NUMBER;textSize=12f;setTextColor(Color.WHITE);setHintTextColor(Color.LTGRAY);setBackground(HypePhoneDeepWeb.surface(a));setPadding(dp(12f),dp(10f),dp(12f),dp(10f));setText(if(category<3)"1" else "7");visibility=if(category>=3) View.GONE else View.VISIBLE}
    if(category<3){
      val max=if(category==1)50 else 3
      quantity.gravity=Gravity.CENTER;quantity.setSelectAllOnFocus(true)
      // Parses the field, treats bad text as 1 and clamps it to the range, then applies the step
      // and clamps again: "80" with max 50 and +1 gives 50, and an empty field with −1 gives 1.
      fun step(delta:Int)=quantity.text.toString().toIntOrNull().let{it ?: 1}.coerceIn(1,max).let{(it+delta).coerceIn(1,max).toString()}.also(quantity::setText)
      content.addView(LinearLayout(a).apply{gravity=Gravity.CENTER_VERTICAL;background=HypePhone.rbg(CARD,12f)
        // This label is added to content while the row is being built, so it lands just above the
        // row.
        content.addView(text(a,if(category==1)"Quantidade de unidades" else "Quantidade de veiculos",11f))
        addView(text(a,"−",18f,ACCENT).apply{gravity=Gravity.CENTER;contentDescription="Diminuir quantidade";setOnClickListener{step(-1)}},LinearLayout.LayoutParams(dp(40f),dp(42f)))
        addView(quantity,LinearLayout.LayoutParams(0,dp(42f),1f))
        addView(text(a,"+",18f,ACCENT).apply{gravity=Gravity.CENTER;contentDescription="Aumentar quantidade";setOnClickListener{step(1)}},LinearLayout.LayoutParams(dp(40f),dp(42f)))
      },LinearLayout.LayoutParams(-1,-2))
      content.addView(text(a,"Toque no numero para digitar. De 1 a $max.",10f,Color.LTGRAY))
    }
    content.addView(text(a,when(category){1->"O preço é confirmado antes do aceite. Mercadoria encomendada é só para revenda.";2->"Veja os veículos e o valor na proposta antes de aceitar.";3->"O NPC não fornece arma nem munição.";else->"Você fornece o ferro. Materiais e desgaste entram na cotação."},11f,Color.LTGRAY))
    button(a,content,"Consultar proposta",true){
      val actual=grid?.let{picked}?:selector.selectedItemPosition
      // Categories 1 and 2 need a whole number in range; otherwise the field shows an error and
      // nothing is sent.
      val quantityValue=quantity.text.toString().toIntOrNull()
      val maximum=if(category==1)50 else 3
      // The lock is checked again at submit, so a locked part never produces a request.
      if(category<3&&(quantityValue==null||quantityValue !in 1..maximum)) quantity.error="Use de 1 a $maximum" else if(!(category==4&&bodyLocked(actual)))
      // The value packs category and subtype as category*100 + subtype: the drug at picker
      // position 1 is subtype 4, giving 104, and parts at position 2 give 403.
      request(31,category*100+(types?.get(actual)?:(actual+1)),quantity.text.toString())
    }
    // Leaving the form resets the category and rebuilds the menu from the data already held,
    // without a new request.
    button(a,content,"Voltar aos serviços"){formCategory=0;HypePhone.openPageFresh(::build, BG to BG) { HypePhoneDeepWeb.open() }}
  }
}
