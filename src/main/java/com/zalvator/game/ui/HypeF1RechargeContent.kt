/*
 * Builds a coin recharge screen inside a host FrameLayout from a JSON catalog, an optional quote
 * and an optional order, and tears down and redraws every view on each render call. Package cards
 * sit in a grid that picks its column count during measure. Picking a card stores its coin count
 * in a per-host ScreenState and reports it through onSelect. A floating cart button opens a drawer
 * that shows either the cart with totals, CPF and coupon actions, or order tracking with a drawn
 * PIX QR code. The caller owns the data and feeds selected, quote and order back through later
 * render calls; only cart contents and drawer visibility are kept here.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONObject
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

@Suppress("UNUSED_PARAMETER")
object HypeF1RechargeContent {
    private const val WHITE=0xffffffff.toInt()
    private const val CARD=0xff101010.toInt()
    private const val BORDER=0xff262626.toInt()
    private const val GREEN=0xff22c55e.toInt()
    private const val DIM=0xff969696.toInt()
    private val ui=HypeF1Frame
    /**
     * Per-host UI state; weak keys let a host that is no longer referenced drop its entry, and the
     * detach listener below removes it sooner.
     */
    private val screens=java.util.WeakHashMap<FrameLayout,ScreenState>()
    fun render(
        host:FrameLayout,activity:Activity,account:Int,catalog:JSONObject?,selected:Int,coupon:String,quote:JSONObject?,order:JSONObject?,
        busy:Boolean,error:String,onReload:()->Unit,onSelect:(Int)->Unit,onCoupon:()->Unit,onReview:()->Unit,onConfirm:()->Unit,
        onRefresh:()->Unit,onBack:()->Unit,cpf:String="",onCpf:()->Unit={},onCopy:()->Unit={}
    ) {
        // Minimum touch size for buttons, the larger of two conversions of 44; at a density of
        // 2.75, dp gives 44*2.75+.5 = 121.5, truncated to 121.
        val target=max(ui.px(44),dp(activity,44))
        val previous=screens[host]
        // The stored state is reused only for the same account, so switching accounts starts with
        // an empty cart and a closed drawer. A listener is registered only when a new state is
        // created.
        val state=if (previous!=null&&previous.account==account) previous else ScreenState(account).also {
            screens[host]=it
            host.addOnAttachStateChangeListener(object:android.view.View.OnAttachStateChangeListener{
                override fun onViewAttachedToWindow(v:android.view.View)=Unit
                // The listener removes itself after clearing the entry, so it fires at most once.
                override fun onViewDetachedFromWindow(v:android.view.View){screens.remove(host);v.removeOnAttachStateChangeListener(this)}
            })
        }
        // Falls back to BRL when there is no catalog or when the field is missing or blank.
        val currency=catalog?.optString("currency","BRL")?.ifBlank{"BRL"}?:"BRL"
        val array=catalog?.optJSONArray("packages")
        // Null entries and packages without a positive coin count are dropped before anything is
        // shown.
        val packages=(0 until (array?.length()?:0)).mapNotNull{array?.optJSONObject(it)}.filter{it.optInt("coins")>0}
        // A catalog without accountId reads as -1, and account must be positive, so the catalog
        // only counts when it names the current account.
        val catalogMatches=account>0&&catalog?.optInt("accountId",-1)==account
        val cartCoins=state.cartCoins
        // The cart is looked up by coin count in the current catalog, so after a reload without
        // that package it shows as empty even though cartCoins is still set.
        val cart=packages.firstOrNull{cartCoins!=null&&it.optInt("coins")==cartCoins}
        // Checkout actions need the catalog to match the account, the cart package to exist, and
        // the caller's selected value to agree with the local cart.
        val confirmed=catalogMatches&&cart!=null&&cartCoins==selected
        host.removeAllViews()
        host.setBackgroundColor(0xff0b0b0b.toInt())

        val scroll=column(activity)
        host.addView(scroll,FrameLayout.LayoutParams(-1,-1))
        val headerRow=LinearLayout(activity).apply{gravity=Gravity.CENTER_VERTICAL}
        val title=column(activity).apply{
            addView(text(activity,"Moedas",29f*.75f,WHITE,true))
            addView(text(activity,"Pague com PIX e receba os diamantes na conta",13f,DIM))
        }
        headerRow.addView(title,LinearLayout.LayoutParams(0,-2,1f))
        headerRow.addView(button(activity,target,busy,"Atualizar",true,false){onReload()},LinearLayout.LayoutParams(-2,-2).apply{leftMargin=px(12)})
        headerRow.addView(button(activity,target,busy,"Voltar",true,false){onBack()},LinearLayout.LayoutParams(-2,-2).apply{leftMargin=px(12)})
        scroll.addView(headerRow,LinearLayout.LayoutParams(-1,-2).apply{bottomMargin=px(14)})

        // The account mismatch message takes priority over the caller's error.
        val visibleError=if(catalog!=null&&!catalogMatches)"A recarga não corresponde à conta atual. Atualize para continuar."else error
        if(visibleError.isNotBlank()){
            // The polite live region lets accessibility services announce the message when it
            // appears.
            scroll.addView(text(activity,visibleError,15f,0xfffca5a5.toInt()).apply{setPadding(px(12),px(10),px(12),px(10));background=ui.background(0xff291313.toInt(),8);accessibilityLiveRegion=android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE},LinearLayout.LayoutParams(-1,-2).apply{bottomMargin=px(12)})
        }

        val packageGrid=GridLayout(activity).apply{
            alignmentMode=GridLayout.ALIGN_BOUNDS
            // The bottom padding lets the last row scroll above the floating cart button, which is
            // at least target tall.
            setPadding(0,0,0,target+px(30))
        }
        val cells=mutableListOf<LinearLayout>()
        packages.forEach{pack->
            val coins=pack.optInt("coins")
            val bonus=pack.optInt("bonus")
            val active=cartCoins!=null&&coins==cartCoins
            val packCell=column(activity).apply{
                // Only the card whose coins equal the cart gets the red border; the others get a
                // border colour of 0.
                background=ui.background(CARD,8,if(active)0xffdb0202.toInt()else 0)
                clipToOutline=true
                contentDescription="Pacote de $coins diamantes"
            }
            val imageFrame=object:FrameLayout(activity){
                override fun onMeasure(widthSpec:Int,heightSpec:Int){
                    val requestedWidth=MeasureSpec.getSize(widthSpec)
                    // Forces the image height to 1.2 times the given width; a 240 px wide cell
                    // gets a 288 px tall image.
                    super.onMeasure(widthSpec,MeasureSpec.makeMeasureSpec((requestedWidth*1.2f).toInt(),MeasureSpec.EXACTLY))
                }
            }
            val artView=ui.assetImage(art(pack)).apply{importantForAccessibility=android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO}
            imageFrame.addView(artView,FrameLayout.LayoutParams(-1,-1))
            packCell.addView(imageFrame,LinearLayout.LayoutParams(-1,-2))
            val body=column(activity).apply{setPadding(px(18),px(16),px(18),px(18))}
            body.addView(text(activity,"$coins diamantes",18f,WHITE))
            body.addView(text(activity,money(currency,pack,"priceCents"),15f,WHITE),LinearLayout.LayoutParams(-1,-2).apply{topMargin=px(8)})
            if(bonus>0)body.addView(text(activity,"+$bonus diamantes de bônus",13f,0xff34d399.toInt()),LinearLayout.LayoutParams(-1,-2).apply{topMargin=px(6)})
            // Disabled while the catalog belongs to another account or an order exists. cartCoins
            // is set before onSelect, so any redraw the callback triggers already sees the new
            // cart.
            body.addView(button(activity,target,busy,if(active)"Adicionado ao carrinho"else"Adicionar ao carrinho",catalogMatches&&order==null,false){state.cartCoins=coins;onSelect(coins)}.apply{contentDescription="Adicionar $coins diamantes ao carrinho"},LinearLayout.LayoutParams(-1,-2).apply{topMargin=px(28)})
            packCell.addView(body,LinearLayout.LayoutParams(-1,-2))
            cells+=packCell
            packageGrid.addView(packCell,GridLayout.LayoutParams().apply{width=0;height=-2})
        }
        // The empty message depends on whether a catalog has arrived and whether a load is in
        // progress.
        if(packages.isEmpty())scroll.addView(text(activity,when{catalog==null&&busy->"Carregando os pacotes…";catalog==null->"Atualize para consultar os pacotes disponíveis.";else->"Nenhum pacote disponível no momento."},17f,DIM),LinearLayout.LayoutParams(-1,-2))
        val responsivePackageScrollView=object:ScrollView(activity){
            override fun onMeasure(widthSpec:Int,heightSpec:Int){
                val availableWidth=MeasureSpec.getSize(widthSpec)
                // Columns fit the width to a minimum card size and are clamped between 1 and 5.
                // With 1000 px available and a 245 px minimum, 1000/245 gives 4, and cellWidth =
                // (1000-3*12)/4 = 241.
                val columns=min(5,max(1,availableWidth/max(px(245),dp(activity,150))))
                val gap=px(12)
                val cellWidth=((availableWidth-gap*(columns-1))/columns).coerceAtLeast(1)
                cells.forEachIndexed{index,cell->
                    val params=cell.layoutParams as GridLayout.LayoutParams
                    params.width=cellWidth; params.height=-2
                    // Cards fill row by row; with 4 columns, index 5 lands in row 1, column 1.
                    params.columnSpec=GridLayout.spec(index%columns)
                    params.rowSpec=GridLayout.spec(index/columns)
                    // Only the last column has no right gap, so the widths plus gaps add up to
                    // availableWidth.
                    params.rightMargin=if(index%columns<columns-1)gap else 0
                    params.bottomMargin=gap
                }
                packageGrid.columnCount=columns
                // Layout params are rewritten before the superclass measures, so the grid is
                // measured with this pass's widths.
                super.onMeasure(widthSpec,heightSpec)
            }
        }.apply{isFillViewport=false;isVerticalScrollBarEnabled=false;addView(packageGrid,FrameLayout.LayoutParams(-1,-2))}
        // The zero height with weight 1 gives the grid all the vertical space left under the
        // header and error.
        scroll.addView(responsivePackageScrollView,LinearLayout.LayoutParams(-1,0,1f))

        val cartButton=FrameLayout(activity).apply{
            background=ui.background(GREEN,100)
            isFocusable=true
            contentDescription="Abrir carrinho"
            // Opening the drawer redraws with the arguments captured when this view was built, not
            // with any newer ones the caller may hold.
            setOnClickListener{state.drawer=true;render(host,activity,account,catalog,selected,coupon,quote,order,busy,error,onReload,onSelect,onCoupon,onReview,onConfirm,onRefresh,onBack,cpf,onCpf,onCopy)}
        }
        cartButton.addView(HypeF1ShopStyle.icon("cart-shopping",24,0xffffffff.toInt()),FrameLayout.LayoutParams(px(24),px(24),Gravity.CENTER))
        // The badge counts at most one item, and it shows for either a cart or an order.
        if(cart!=null||order!=null)cartButton.addView(text(activity,"1",12f,WHITE,true).apply{gravity=Gravity.CENTER;background=ui.background(0xffdb0202.toInt(),100)},FrameLayout.LayoutParams(px(23),px(23),Gravity.TOP or Gravity.END))
        host.addView(cartButton,FrameLayout.LayoutParams(max(px(58),target),max(px(58),target),Gravity.BOTTOM or Gravity.END).apply{setMargins(0,0,px(8),px(8))})
        // While the drawer is closed, nothing past the cart button is built.
        if(!state.drawer)return

        // Tapping the dimmed backdrop closes the drawer through a full redraw.
        val backdrop=FrameLayout(activity).apply{setBackgroundColor(0xa10b0b0b.toInt());isClickable=true;setOnClickListener{state.drawer=false;render(host,activity,account,catalog,selected,coupon,quote,order,busy,error,onReload,onSelect,onCoupon,onReview,onConfirm,onRefresh,onBack,cpf,onCpf,onCopy)}}
        host.addView(backdrop,FrameLayout.LayoutParams(-1,-1))
        // The drawer uses the host width, or the display width before the host is laid out, minus
        // px(16), capped at the larger of px(363) and dp 245.
        val drawerWidth=min((host.width.takeIf{it>0}?:activity.resources.displayMetrics.widthPixels)-px(16),max(px(363),dp(activity,245)))
        // Making the panel clickable keeps taps inside it from reaching the backdrop's close
        // listener.
        val panel=column(activity).apply{setBackgroundColor(0xff0b0b0b.toInt());setPadding(px(18),px(18),px(18),px(18));isClickable=true}
        backdrop.addView(panel,FrameLayout.LayoutParams(drawerWidth,-1,Gravity.END))
        panel.addView(LinearLayout(activity).apply{gravity=Gravity.CENTER_VERTICAL;addView(text(activity,"Meu carrinho",20f,WHITE,true),LinearLayout.LayoutParams(0,-2,1f));addView(button(activity,target,busy,"×",true,false){state.drawer=false;render(host,activity,account,catalog,selected,coupon,quote,order,busy,error,onReload,onSelect,onCoupon,onReview,onConfirm,onRefresh,onBack,cpf,onCpf,onCopy)}.apply{contentDescription="Fechar carrinho"},LinearLayout.LayoutParams(target,target))},LinearLayout.LayoutParams(-1,-2))

        val drawerBody=column(activity)
        val drawerScroll=ScrollView(activity).apply{isFillViewport=false;isVerticalScrollBarEnabled=false;addView(drawerBody,FrameLayout.LayoutParams(-1,-2))}
        panel.addView(drawerScroll,LinearLayout.LayoutParams(-1,0,1f).apply{topMargin=px(18)})
        // An existing order takes precedence over the cart in the drawer.
        if(order!=null){
            drawerBody.addView(text(activity,"Acompanhar pedido",18f,WHITE,true))
            val code=order.optString("code","Indisponível")
            detail(activity,drawerBody,"Pedido",code)
            detail(activity,drawerBody,"Pacote",if(order.has("coins"))"${order.optInt("coins")} diamantes"else"Indisponível")
            if(order.optInt("bonusCoins")>0) detail(activity,drawerBody,"Bônus","+${order.optInt("bonusCoins")} diamantes")
            detail(activity,drawerBody,"Total",money(currency,order,"priceCents"),true)
            val orderStatus=order.optString("status")
            // Known server statuses get a Portuguese label; any other non-blank status is shown as
            // it is.
            val statusText=when(orderStatus){"created","pending"->"Aguardando pagamento";"credited"->"Pago · diamantes na conta";"paid"->"Pago · creditando";"expired"->"Expirado";"failed","canceled"->"Cancelado";"refunded"->"Estornado";else->orderStatus.ifBlank{"Indisponível"}}
            detail(activity,drawerBody,"Status",statusText)
            // Skips a CPF that is blank or is the literal text "null".
            val orderCpf=order.optString("cpf").takeIf{it.isNotBlank()&&it!="null"}
            if(orderCpf!=null)detail(activity,drawerBody,"CPF",orderCpf)
            val matrixArray=order.optJSONArray("pixQrMatrix")
            // The QR code is only drawn while the order is pending and has a non-empty matrix of
            // row strings.
            if(orderStatus=="pending"&&matrixArray!=null&&matrixArray.length()>0){
                val rows=(0 until matrixArray.length()).map{matrixArray.optString(it)}
                val renderer=object:android.view.View(activity){
                    private val ink=android.graphics.Paint().apply{color=0xff000000.toInt();isAntiAlias=false}
                    // The view is kept square at whatever width it is given.
                    override fun onMeasure(widthSpec:Int,heightSpec:Int){val side=MeasureSpec.getSize(widthSpec);setMeasuredDimension(side,side)}
                    override fun onDraw(canvas:android.graphics.Canvas){
                        // Modules are drawn with a four-cell quiet zone on every side
                        canvas.drawColor(0xffffffff.toInt()); val quiet=4; val grid=rows.size+quiet*2; val cell=width.toFloat()/grid
                        // Cell size uses the row count for both axes. With 21 rows, grid = 29, and
                        // a 290 px view gives 10 px cells, so module (0,0) covers 40 to 50.5. The
                        // extra half pixel overlaps neighbours so adjacent dark modules leave no
                        // seams.
                        for(y in rows.indices)for(x in rows[y].indices)if(rows[y][x]=='1')canvas.drawRect((x+quiet)*cell,(y+quiet)*cell,(x+quiet+1)*cell+.5f,(y+quiet+1)*cell+.5f,ink)
                    }
                }
                renderer.contentDescription="QR Code do PIX"
                val qr=FrameLayout(activity);qr.addView(renderer,FrameLayout.LayoutParams(min(px(260),dp(activity,260)),-2,Gravity.CENTER_HORIZONTAL))
                drawerBody.addView(qr,LinearLayout.LayoutParams(-1,-2).apply{topMargin=px(14)})
                drawerBody.addView(text(activity,"Abra o app do seu banco, escolha Pix e leia o QR Code ou use o Copia e Cola.",13f,DIM),LinearLayout.LayoutParams(-1,-2).apply{topMargin=px(10)})
                // The payload text is selectable as well as copyable through the button below.
                drawerBody.addView(text(activity,order.optString("pixPayload"),12f,WHITE).apply{setTextIsSelectable(true);setPadding(px(10),px(8),px(10),px(8));background=ui.background(CARD,8,BORDER)},LinearLayout.LayoutParams(-1,-2).apply{topMargin=px(10)})
                drawerBody.addView(button(activity,target,busy,"Copiar código PIX",catalogMatches,true,onCopy),LinearLayout.LayoutParams(-1,-2).apply{topMargin=px(10)})
            }
            // Status refresh and copy are enabled only while the catalog matches the account; the
            // button helper also disables them while busy.
            drawerBody.addView(button(activity,target,busy,if(busy)"Consultando…"else"Atualizar status",catalogMatches,true,onRefresh),LinearLayout.LayoutParams(-1,-2).apply{topMargin=px(20)})
        } else if(cart==null){
            drawerBody.addView(text(activity,"Seu carrinho está vazio.",17f,DIM),LinearLayout.LayoutParams(-1,-2))
            // Only closes the drawer; the cart stays unchanged.
            drawerBody.addView(button(activity,target,busy,"Escolher um pacote",true,false){state.drawer=false;render(host,activity,account,catalog,selected,coupon,quote,order,busy,error,onReload,onSelect,onCoupon,onReview,onConfirm,onRefresh,onBack,cpf,onCpf,onCopy)},LinearLayout.LayoutParams(-1,-2).apply{topMargin=px(20)})
        } else {
            val row=LinearLayout(activity).apply{gravity=Gravity.CENTER_VERTICAL}
            row.addView(ui.assetImage(art(cart)),LinearLayout.LayoutParams(px(64),px(86)).apply{rightMargin=px(12)})
            row.addView(column(activity).apply{addView(text(activity,"${cart.optInt("coins")} diamantes",17f,WHITE,true));addView(text(activity,money(currency,cart,"priceCents"),15f,WHITE,true),LinearLayout.LayoutParams(-1,-2).apply{topMargin=px(7)});addView(text(activity,"1 pacote",13f,DIM))},LinearLayout.LayoutParams(0,-2,1f))
            drawerBody.addView(row)
            // Clears the cart locally and redraws without calling onSelect, so the caller's
            // selected value stays as it was.
            drawerBody.addView(button(activity,target,busy,"Remover",!busy,false){state.cartCoins=null;render(host,activity,account,catalog,selected,coupon,quote,order,busy,error,onReload,onSelect,onCoupon,onReview,onConfirm,onRefresh,onBack,cpf,onCpf,onCopy)}.apply{contentDescription="Remover pacote do carrinho"},LinearLayout.LayoutParams(-1,-2).apply{topMargin=px(10)})
            // Quote values are preferred over catalog values for bonus and subtotal once a quote
            // exists.
            val subtotalSource=quote?:cart
            if(subtotalSource.optInt("bonus")>0)detail(activity,drawerBody,"Bônus","+${subtotalSource.optInt("bonus")} diamantes")
            detail(activity,drawerBody,"Subtotal:",money(currency,subtotalSource,"priceCents"),true)
            // The discount row appears only for a positive discountCents in the quote.
            if((quote?.optLong("discountCents",0L)?:0L)>0L)detail(activity,drawerBody,"Desconto",money(currency,quote,"discountCents"))
            if(quote!=null)detail(activity,drawerBody,"Total confirmado",money(currency,quote,"totalCents"),true)
            val cpfValid=HypeF1Recharge.validCpf(cpf)
            // A valid CPF is masked to characters 3 to 8; for 12345678909 the label reads
            // ***.456.789-**.
            val cpfLabel=when{cpf.isBlank()->"Informar CPF do pagador"; cpfValid->"CPF: ***.${cpf.substring(3,6)}.${cpf.substring(6,9)}-**"; else->"CPF inválido · corrigir"}
            drawerBody.addView(button(activity,target,busy,cpfLabel,confirmed,false,onCpf),LinearLayout.LayoutParams(-1,-2).apply{topMargin=px(16)})
            drawerBody.addView(button(activity,target,busy,if(coupon.isBlank())"Adicionar cupom"else"Cupom: $coupon",confirmed,false,onCoupon),LinearLayout.LayoutParams(-1,-2).apply{topMargin=px(16)})
            // With a quote present, it must be for the selected coin count and carry a non-null
            // totalCents.
            val enabled=confirmed&&(quote==null||quote.optInt("coins",-1)==selected&&quote.has("totalCents")&&!quote.isNull("totalCents"))
            val label=when{busy->"Aguarde…"; quote==null->"Revisar pedido"; else->"Gerar PIX"}
            // The flow has two steps. Without a quote the button calls onReview and needs no CPF;
            // with a quote it calls onConfirm and also needs a valid CPF.
            drawerBody.addView(button(activity,target,busy,label,enabled&&(quote==null||cpfValid),true,if(quote==null)onReview else onConfirm).apply{contentDescription=if(quote==null)"Revisar recarga"else"Confirmar recarga"},LinearLayout.LayoutParams(-1,-2).apply{topMargin=px(16)})
        }
        // The notes below are added in both drawer branches, after either the order or the cart
        // content.
        if(catalog?.optBoolean("bonusPending",false)==true)drawerBody.addView(text(activity,"Os bônus ainda estão em definição.",14f,DIM),LinearLayout.LayoutParams(-1,-2).apply{topMargin=px(16)})
        drawerBody.addView(text(activity,"Pagamento por PIX. O código vale por 30 minutos e os diamantes entram na conta Google do seu personagem.",13f,DIM),LinearLayout.LayoutParams(-1,-2).apply{topMargin=px(20)})
        // A catalog notice is shown only when it is non-empty after trimming.
        catalog?.optString("notice")?.trim()?.takeIf{it.isNotEmpty()}?.let{drawerBody.addView(text(activity,it,13f,DIM),LinearLayout.LayoutParams(-1,-2).apply{topMargin=px(10)})}
        // The error is repeated inside the drawer because the backdrop covers the copy at the top
        // of the screen.
        if(visibleError.isNotBlank())drawerBody.addView(text(activity,visibleError,14f,0xfffca5a5.toInt()),LinearLayout.LayoutParams(-1,-2).apply{topMargin=px(14)})
    }
    /**
     * Text is never smaller than 12 scaled pixels; at scaledDensity 3, a size whose px value is
     * below 36 becomes 36 px.
     */
    private fun text(activity:Activity,value:String,size:Float=16f,color:Int=0xffffffff.toInt(),bold:Boolean=false)=ui.text(value,size,color,bold).apply{setTextSize(TypedValue.COMPLEX_UNIT_PX,max(ui.px(size).toFloat(),activity.resources.displayMetrics.scaledDensity*12f))}
    private fun column(activity:Activity)=LinearLayout(activity).apply{orientation=LinearLayout.VERTICAL}
    /**
     * Primary buttons are red with white text; secondary ones are dark with a border and dim text.
     */
    private fun button(activity:Activity,target:Int,busy:Boolean,label:String,enabled:Boolean,primary:Boolean,action:()->Unit)=text(activity,label,15f,if(primary)0xffffffff.toInt()else DIM,true).apply{
        gravity=Gravity.CENTER; minHeight=target; setPadding(ui.px(14),ui.px(9),ui.px(14),ui.px(9))
        background=ui.background(if(primary)0xffdb0202.toInt()else 0xff121111.toInt(),8,if(primary)0 else BORDER)
        // Being busy disables every button. The click handler checks isEnabled again, and disabled
        // buttons are drawn at 42% opacity.
        isEnabled=enabled&&!busy; isFocusable=true; alpha=if(isEnabled)1f else .42f; setOnClickListener{if(isEnabled)action()}
    }
    /**
     * Returns "Indisponível" when the key is missing, null or not readable as a long.
     */
    private fun money(currency:String,data:JSONObject?,key:String):String{
        if(data==null||!data.has(key)||data.isNull(key))return "Indisponível"
        val cents=runCatching{data.getLong(key)}.getOrNull()?:return "Indisponível"
        // Formats cents in Brazilian Portuguese currency style, so 1990 with BRL shows as 19,90
        // with the R$ symbol. If the currency code is rejected, the fallback reads as "XYZ 19.9".
        return runCatching{NumberFormat.getCurrencyInstance(Locale.forLanguageTag("pt-BR")).apply{setCurrency(Currency.getInstance(currency))}.format(cents/100.0)}.getOrElse{"$currency ${cents/100.0}"}
    }
    /**
     * Every package uses the same image path.
     */
    private fun art(pack:JSONObject)="hype_f1/coins/diamonds-chest.png"
    /**
     * Adds a two-column label and value row with the value right-aligned. A strong row uses white
     * bold text and a larger value.
     */
    private fun detail(activity:Activity,parent:LinearLayout,label:String,value:String,strong:Boolean=false){val row=LinearLayout(activity).apply{gravity=Gravity.CENTER_VERTICAL;setPadding(0,px(10),0,px(10))};row.addView(text(activity,label,15f,WHITE.takeIf{strong}?:DIM,strong),LinearLayout.LayoutParams(0,-2,1f).apply{rightMargin=px(8)});row.addView(text(activity,value,if(strong)20f else 15f,WHITE,strong).apply{gravity=Gravity.END},LinearLayout.LayoutParams(0,-2,1f));parent.addView(row,LinearLayout.LayoutParams(-1,-2))}
    private fun px(value:Int)=ui.px(value)
    /**
     * Converts dp to pixels, rounding to the nearest pixel; 150 dp at density 2.75 gives 413.
     */
    private fun dp(activity:Activity,value:Int)=(value*activity.resources.displayMetrics.density+.5f).toInt()
    /**
     * cartCoins is null when the cart is empty, and drawer controls whether render builds the cart
     * panel.
     */
    private class ScreenState(val account:Int){var cartCoins:Int?=null;var drawer=false}
}
