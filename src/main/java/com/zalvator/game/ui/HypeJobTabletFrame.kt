/*
 * Builds the dark job tablet overlay shown over HypeServices.root, plus the scaled text, button,
 * image and progress-bar factories that job screens fill it with. create must run first for each
 * screen. It measures the root, sets the shared scale that every q, px, text and button call
 * reads, and draws the header, tab row and footer. It then returns the empty workspace and actions
 * container for the caller to fill. Job art is decoded on one background thread, cached by byte
 * size, and handed to waiting views on the main thread.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import java.lang.ref.WeakReference
import java.util.concurrent.Executors

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

import org.json.JSONObject

/**
 * There is one shared scale, so only one layout's sizing is in effect at a time. Views built
 * earlier keep the pixel sizes computed when they were made.
 */
object HypeJobTabletFrame {
    /**
     * Returned by create. workspace fills the body under the tabs, actions sits right-aligned in
     * the footer, and width is the panel width minus the horizontal padding of sheet, panel and
     * body.
     */
    data class Parts(val workspace: FrameLayout, val sidebar: LinearLayout, val width: Int, val actions: LinearLayout)

    const val ACCENT = 0xffc93d3d.toInt()
    const val DIM = 0xffb8b8bd.toInt()

    /**
     * Every builder reads this, so calling any of them before HypeServices.activity is set throws.
     */
    private val activity: Activity get() = HypeServices.activity!!
    /**
     * Starts at 1 and is replaced by every create call. For example, a 1084x540 root gives 0.5, so
     * q(66) becomes 33.
     */
    private var scale = 1f
    private val regular : Typeface get() = HypeOrgStyle.face(activity)
    private val strong : Typeface get() = HypeOrgStyle.face(activity, true)
    // Scales a layout value to the current tablet size, never below one pixel.
    private fun q(value: Int) = (value * scale).toInt().coerceAtLeast(1)
    // Like q, but converts a point size with the 4/3 factor first.
    fun px(value: Int) = (value * 1.3333334f * scale).toInt().coerceAtLeast(1)
    /**
     * Minimum button height in design units. Compact buttons keep this touch height while drawing
     * a shorter box.
     */
    private fun touchHeight() = q(66)
    fun css(value: Int) = q(value)
    fun font(bold: Boolean = false): Typeface = if (bold) strong else regular
    /**
     * Sets extra line spacing to the wanted box height minus the font's ascent-to-descent height,
     * so each line takes exactly css*scale pixels. For css 24 at scale 0.5 with a 14 px font
     * height, the spacing is 12 - 14 = -2.
     */
    fun lineHeight(view: TextView, css: Float) {
        view.setLineSpacing(
            css * scale - (view.paint.fontMetricsInt.descent - view.paint.fontMetricsInt.ascent),
            1f
        )
        (view as? HypeJobCssTextView256)?.cssLineBox = css * scale
        view.requestLayout()
    }
    /**
     * Takes the larger of the scaled 230 point width and 150 dp, so cards keep a density-based
     * floor on small roots. At scale 0.5 and density 2 that is max(153, 300) = 300.
     */
    fun cardWidth() = maxOf(px(230), (activity.resources.displayMetrics.density * 150f).toInt())
    fun text(value: String, size: Float = 14f, color: Int = 0xfff4f4f5.toInt(), bold: Boolean = false) = HypeJobCssTextView256(activity).apply {
        text = value
        setTextColor(color); setIncludeFontPadding(false); gravity = Gravity.CENTER_VERTICAL
        // Point size is converted to pixels at the current scale, so 14 at scale 1 gives about
        // 18.7 px.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size * 1.3333334f * scale)
        typeface = if (bold) strong else regular
        if (bold) tag = "org-heading"
    }
    /**
     * Stroke width goes through q, so a border never drops below one pixel at small scales.
     */
    fun background(fill:Int=0xff1a191c.toInt(), radius:Int=9, line:Int=0x18ffffff, stroke:Int=1)=GradientDrawable().apply{setColor(fill);cornerRadius=0f;setStroke(q(stroke), line)}
    fun rounded(fill:Int,radius:Int,line:Int=0,stroke:Int=1)=GradientDrawable().apply{setColor(fill);cornerRadius=0f;setStroke(q(stroke),line)}
    /**
     * Built on a bold 17.25 point label. A disabled button stays visible at 45% opacity, and its
     * listener ignores taps, as it does for every button while HypeServices.waiting is true.
     */
    fun button(title:String,enabled:Boolean=true,primary:Boolean=false,compact:Boolean=false,action:()->Unit)=text(title, 17.25f, bold=true).apply {
        gravity=Gravity.CENTER;isFocusable=true;isEnabled=enabled;alpha=if(enabled)1f else .45f;setMinimumHeight(touchHeight())
        // Compact box height is the larger of 32 points and the text height plus 8 points. At
        // scale 1 the text is 23 px, so ceil(23 + 10) = 33 loses to px(32) = 42.
        val height = if (compact) max(px(32), ceil((textSize + px(8)).toDouble()).toInt()) else 0
        // Half of what is left of the 66 touch height insets the background: (66 - 42) / 2 = 12 px
        // above and below. The drawn box shrinks while the view keeps its full touch target.
        val vertical = if (compact) ((touchHeight() - height) / 2).coerceAtLeast(0) else 0
        background = background(
            if(primary)0xff442623.toInt() else 0xe6090b0a.toInt(),
            6,
            if(primary)0xffd35454.toInt() else 0x20ffffff
        ).let { drawable ->
            if (vertical > 0) InsetDrawable(drawable, 0, vertical, 0, vertical) else drawable
        }
        // Compact buttons drop vertical padding because the inset already centres the box.
        setPadding(q(28), if(compact) 0 else q(20), q(28), if(compact) 0 else q(20))
        setOnClickListener{if(!HypeServices.waiting&&isEnabled)action()}
    }
    /**
     * Only these names are loaded. Art for any other name returns an empty, untagged ImageView.
     */
    private val images=setOf("trash356.png","forklift354.png","express-driver316.webp","express-packer316.webp","bs-cooker316.webp","bs-delivery316.webp","logistics315.png","bs-cooker-v136.webp","bs-delivery-v136.webp","bs-cooker.png","bs-delivery.png","electrician-v142.webp","mining.png","gf-farmer.png","gf-lumberjack.png","sc-trashman.png","butchery-fisherman.png","tablet-wallpaper-v223.png")
    /**
     * Holds at most 6 MiB of decoded bitmaps, weighed by allocationByteCount, and evicts the least
     * recently used entries.
     */
    private val cache=object:LruCache<String,Bitmap>(6_291_456){override fun sizeOf(key:String,value:Bitmap)=value.allocationByteCount}
    /**
     * A single thread, so decodes run one at a time in request order. It is created on the first
     * decode.
     */
    private val worker by lazy{Executors.newSingleThreadExecutor()}
    /**
     * Decode results are posted here, so the cache, pending and the views are only touched on the
     * main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Maps an image name to views waiting for its decode. While an entry exists, no second decode
     * starts for that name; dead references are pruned, and a full queue of 32 drops its oldest
     * view. When the decode posts back, the entry is removed and each view still attached and
     * still tagged with that name gets the bitmap. That bitmap is null if the size check or
     * decoding failed. The sample doubles until the longer side is at most 768, so a 3000 px image
     * goes 1, 2, 4 and ends at 750.
     */
    private val pending = mutableMapOf<String,MutableList<WeakReference<ImageView>>>()
    // Known job art is decoded off the main thread; views asking for an image that is still loading wait in pending.
    fun art(name:String, monochrome:Boolean=false)=ImageView(activity).apply{scaleType=ImageView.ScaleType.CENTER_CROP;if(monochrome)colorFilter=ColorMatrixColorFilter(ColorMatrix().apply{setSaturation(0f)});if(name!in images)return@apply;tag=name;val view=WeakReference(this);val hit=cache[name];if(hit!=null){setImageBitmap(hit);return@apply};val queue=pending[name];if(queue!=null){queue.removeAll{it.get()==null};if(queue.size>=32)queue.removeAt(0);queue+=view;return@apply};pending[name]=mutableListOf(view);val assets=activity.applicationContext.assets;worker.execute{val bitmap=runCatching{val options=android.graphics.BitmapFactory.Options().apply{inJustDecodeBounds=true};assets.open("hud/jobs/$name").use{android.graphics.BitmapFactory.decodeStream(it,null,options)};check(options.outWidth in 1..4096&&options.outHeight in 1..4096);var sample=1;while(max(options.outWidth,options.outHeight)/sample>768)sample*=2;assets.open("hud/jobs/$name").use{android.graphics.BitmapFactory.decodeStream(it,null,android.graphics.BitmapFactory.Options().apply{inSampleSize=sample})}}.getOrNull();main.post{bitmap?.let{cache.put(name,it)};pending.remove(name)?.forEach{v->v.get()?.takeIf{it.isAttachedToWindow&&it.tag==name}?.setImageBitmap(bitmap)}}}}
    /**
     * Maps job ids to a place label, and any unlisted id falls to the Idlewood label.
     */
    fun location(job:Int)=when(job){0,10->"Blueberry · Central de distribuição";8,9->"Las Venturas · Base de operações";6->"Willowfield · Pátio de coleta";5->"Hunter Quarry · Pedreira";11->"Ocean Docks · Depósito";else->"Idlewood · Los Santos"}
    /**
     * working defaults to the data's working field being 1, and it only changes footer text when
     * hired.
     */
    fun create(data:JSONObject,title:String,subtitle:String,image:String,tab:String,job:Int,working:Boolean=data.optInt("working")==1,description:String=""):Parts{
            val root=HypeServices.root!!; HypeRadialBackdrop.keepBehind(activity, root, 0x55000000)
            HypeRadialBackdrop.clearContent(root); root.setBackgroundColor(Color.TRANSPARENT)
            val metrics=activity.resources.displayMetrics
            // A root not yet laid out reports 0, so the display size is used instead.
            val w=root.width.takeIf{it>0}?:metrics.widthPixels;val h=root.height.takeIf{it>0}?:metrics.heightPixels
            // The panel is designed at 2038x1015 inside a 2168x1080 reference, and min keeps it
            // inside both dimensions. At 1920x1080, scale is about 0.886.
            scale=min(w/2168f,h/1080f);val pw=q(2038);val ph=q(1015)
            // The 7 unit padding leaves a border of the sheet colour around the panel.
            val sheet=FrameLayout(activity).apply{background=rounded(0xff343b35.toInt(),38); setPadding(q(7),q(7),q(7),q(7))
                root.addView(this,FrameLayout.LayoutParams(pw,ph,Gravity.CENTER))}
            val panel=LinearLayout(activity).apply{orientation=LinearLayout.VERTICAL;background=rounded(0xf20d0f0e.toInt(),31);setClipToOutline(true);setPadding(q(30),q(22),q(30),q(20))}
            sheet.addView(panel,FrameLayout.LayoutParams(-1,-1))
            panel.addView(LinearLayout(activity).apply{gravity=Gravity.CENTER_VERTICAL;setPadding(q(14),q(10),q(14),q(24))
                addView(FrameLayout(activity).apply{background=rounded(ACCENT,17)
                    // Each job gets a vector path in a 32 unit box. Jobs using bitmaps instead
                    // decode their file synchronously at one eighth size.
                    val path=when(job){0,10->"M4 10 16 4l12 6-12 6zM4 10v14l12 6 12-6V10M16 16v14M10 7l12 6"
                        8,9->"M18 2 6 18h9l-1 12 12-18h-9z"
                        5->"M5 26 14 8l6 3 7 15zM9 5l15 9M15 8l-5 18"
                        6->"M7 8h18M12 8V4h8v4M9 8l1 21h12l1-21M14 13v11M19 13v11"
                        11->"M3 23h14V12H3zM6 12V5h8v7M21 3v22h9M25 3v18h5M6 23v3M14 23v3"
                        else->"M5 12c0-8 22-8 22 0H5M4 17h24M6 22h20c0 7-20 7-20 0M8 17l5 4 6-4 5 4"
                        }
                    // Jobs 0, 6, 10 and 11 use bundled bitmap icons instead of the vector path.
                    addView(ImageView(activity).apply{if(job!=0&&job!=6&&job!=10&&job!=11)setImageDrawable(SvgIconDrawable(path,0xfff4f4f5.toInt(),32f,1.8f))
                        else setImageBitmap(activity.assets.open("hud/jobs/icons/"+(if(job==6)"hype-limpeza.png" else if(job==11)"hype-cargas.png" else "hype-logistics.png")).use{BitmapFactory.decodeStream(it,null,BitmapFactory.Options().apply{inSampleSize=8})})},FrameLayout.LayoutParams(q(44),q(44),Gravity.CENTER))
                },LinearLayout.LayoutParams(q(72),q(72)).apply{rightMargin=q(22)});addView(LinearLayout(activity).apply{orientation=LinearLayout.VERTICAL
                    addView(text(title,27f,bold=true).apply{maxLines=1});addView(text(subtitle,15.75f,DIM),LinearLayout.LayoutParams(-1,-2).apply{topMargin=q(9)})},LinearLayout.LayoutParams(0,-2,1f))
                // Career level, XP and a bar value on a 0 to 1000 scale all come from the same
                // data object.
                val career=HypeCareerProgress.from(data)
                addView(LinearLayout(activity).apply{orientation=LinearLayout.VERTICAL
                addView(LinearLayout(activity).apply{addView(text("Conta · Nível ${career.level}",16.5f,bold=true),LinearLayout.LayoutParams(0,-2,1f))
                    addView(text(if(career.maximum)"Máximo" else "${career.earned} / ${career.needed} XP",15f,DIM))})
                addView(progress(career.bar,1000),LinearLayout.LayoutParams(-1,q(7)).apply{topMargin=q(14)})},LinearLayout.LayoutParams(q(320),-2).apply{rightMargin=q(48)})
                // The exit button overrides the shared button's text size, colours and padding.
                addView(button("SAIR ×"){HypeServices.dismiss()}.apply{setTextColor(0xff27272a.toInt());setTextSize(TypedValue.COMPLEX_UNIT_PX,scale*21f);setPadding(q(21),q(13),q(21),q(13));background=rounded(0xfff3f3f3.toInt(),7,0x20ffffff);contentDescription="Fechar painel de emprego"},LinearLayout.LayoutParams(-2,q(66)))
            },LinearLayout.LayoutParams(-1,q(119)))
            panel.addView(View(activity).apply{setBackgroundColor(0x14ffffff)},LinearLayout.LayoutParams(-1,q(1)))
            val body=LinearLayout(activity).apply{orientation=LinearLayout.VERTICAL;setPadding(q(14),q(22),q(14),q(26))}
            // Zero height with weight 1 lets the body take all space left between header and
            // footer.
            panel.addView(body,LinearLayout.LayoutParams(-1,0,1f))
            // The tab whose label equals tab is highlighted, and its click does nothing. The
            // others send request codes 1, 5, 6 and 7, the last three with the job id.
            val tabs=LinearLayout(activity);fun tabButton(label:String,action:()->Unit){val selected=label==tab;tabs.addView(button(label){if(!selected)action()}.apply{setTextColor(if(selected)0xffffffff.toInt()else 0xffa6a5ac.toInt());setPadding(q(26),q(16),q(26),q(16));background=rounded(if(selected)0x1cc93d3d else 0,8,if(selected)0x66c93d3d else 0);},LinearLayout.LayoutParams(-2,q(61)).apply{rightMargin=q(10)})};tabButton("Contrato"){HypeServices.send(1)};tabButton("Perfil"){HypeServices.send(5,job)};tabButton("Analytics"){HypeServices.send(6,job)};tabButton("Missões"){HypeServices.send(7,job)}
            body.addView(tabs,LinearLayout.LayoutParams(-1,q(61)).apply{bottomMargin=q(24)})
            // Zero height with weight 1 gives the workspace whatever the tab row leaves inside the
            // body.
            val workspace=FrameLayout(activity);body.addView(workspace,LinearLayout.LayoutParams(-1,0,1f))
            panel.addView(View(activity).apply{setBackgroundColor(0x14ffffff)},LinearLayout.LayoutParams(-1,q(1)))
            // hired prefers an explicit hired flag. Without one, it compares the current job (-1
            // when absent) with this job through HypeJobs.sameEmployer.
            val footer=LinearLayout(activity).apply{gravity=Gravity.CENTER_VERTICAL;setPadding(q(14),q(26),q(14),q(10))};panel.addView(footer,LinearLayout.LayoutParams(-1,q(107))); val current=data.optInt("current",-1);val hired=if(data.has("hired"))data.optInt("hired")==1 else HypeJobs.sameEmployer(current,job)
            // The status dot is green when hired and grey otherwise.
            footer.addView(View(activity).apply{background=background(if(hired)0xff91b49e.toInt()else 0xff98969f.toInt(),8,0)},LinearLayout.LayoutParams(q(11),q(11)).apply{rightMargin=q(15)})
            footer.addView(LinearLayout(activity).apply{orientation=LinearLayout.VERTICAL
                addView(text(if(hired) "Contrato ativo · "+(if(working)"Em serviço" else "Fora de serviço") else "Sem contrato",16.5f,bold=true))
                addView(text(if(hired) "Seu histórico permanece ao encerrar o contrato." else "Escolha sua função para solicitar contratação.",14.25f,0xff9f9ea6.toInt()),LinearLayout.LayoutParams(-1,-2).apply{topMargin=q(8)})
            },LinearLayout.LayoutParams(0,-2,1f))
            val actions=LinearLayout(activity).apply{gravity=Gravity.END or Gravity.CENTER_VERTICAL};footer.addView(actions,LinearLayout.LayoutParams(-2,-1))
            // A fresh status line replaces HypeServices.status on each create. It is pinned 30
            // units tall at the bottom of the root, outside the panel.
            HypeServices.status=text("",12f,DIM).apply{gravity=Gravity.CENTER};root.addView(HypeServices.status,FrameLayout.LayoutParams(-1,q(30),Gravity.BOTTOM))
            // q(2038) minus q(102), which is twice the 7, 30 and 14 paddings of sheet, panel and
            // body. At scale 1 that is 1936.
            return Parts(workspace,LinearLayout(activity),pw-q(102),actions)
        }
    /**
     * Fill width is recomputed on every layout change as width*value/total, clamped to the track.
     * total is floored at 1 so the division never hits zero. A 320 px track with value 250 of 1000
     * gets an 80 px fill.
     */
    fun progress(value:Int,total:Int=100)=FrameLayout(activity).apply{background=rounded(0xff353439.toInt(),4);setClipToOutline(true);addView(View(activity).apply{setBackgroundColor(ACCENT)},FrameLayout.LayoutParams(0,-1));addOnLayoutChangeListener{_,l,_,r,_,_,_,_,_->val w=r-l;getChildAt(0).layoutParams=FrameLayout.LayoutParams((w.toFloat()*value/total.coerceAtLeast(1)).toInt().coerceIn(0,w),-1)}}
}
