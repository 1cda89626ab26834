/*
 * Builds the phone's online screens as Android views created in code: a photo picker, a post
 * composer, a comment thread, a marketplace list and an ad form. Each screen calls layout to get a
 * scrolling vertical list inside the given FrameLayout and adds its fields and buttons to it.
 * Server content is appended page by page through paged. Writes go through send as JSON "action"
 * bodies. Each screen creates its random request id once, so repeated taps reuse the same id. A
 * button stays disabled while its request is pending, and the callback restores it.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.BitmapFactory
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.zalvator.game.ui.HypePhone.dpx
import com.zalvator.game.ui.HypePhone.rbg
import com.zalvator.game.ui.HypePhone.sh
import com.zalvator.game.ui.HypePhone.sw
import java.io.File
import java.text.NumberFormat
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

internal object HypePhoneOnline {
    private const val BG = 0xFF181818.toInt()
    private const val ACCENT = 0xFFC93D3D.toInt()
    private const val WHITE = 0xFFFFFFFF.toInt()
    private fun label(a: Activity, text: String, size: Float = 13f) =
        TextView(a).apply { setText(text); setTextSize(size); setTextColor(WHITE); setPadding(dpx(12f),dpx(9f),dpx(12f),dpx(9f)) }
    private fun field(a: Activity, hint: String, max: Int) =
        HypeEditText(a).apply { setHint(hint); setTextSize(13f); setTextColor(WHITE); setHintTextColor(0xFF9097A3.toInt()); filters = arrayOf(InputFilter.LengthFilter(max)); maxLines=4; background=rbg(0xFF262B35.toInt(),dpx(8f).toFloat()); setPadding(dpx(12f),dpx(10f),dpx(12f),dpx(10f)) }
    private fun button(a: Activity, text: String, onClick: (TextView)->Unit) =
        label(a, text).apply { gravity=Gravity.CENTER; background=rbg(ACCENT,12f); layoutParams=LinearLayout.LayoutParams(-1,-2).apply{bottomMargin=dpx(8f)}; setOnClickListener { onClick(this) } }

    /**
     * Returns the inner list, not the root. The ScrollView has height 0 and weight 1, so it fills
     * the space below the title. The title's top padding scales with screen height (sh/26).
     */
    private fun layout(a: Activity, scr: FrameLayout, title: String): LinearLayout {
        val root = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(BG) }
        root.addView(label(a, title, 18f).apply { setPadding(dpx(14f),sh/26,dpx(14f),dpx(12f)) })
        val list = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(dpx(12f),dpx(8f),dpx(12f),dpx(12f)) }
        root.addView(ScrollView(a).apply { isFillViewport=true; addView(list) }, LinearLayout.LayoutParams(-1,0,1f))
        scr.addView(root,FrameLayout.LayoutParams(-1,-1))
        return list
    }
    private fun fit(view: View) = HypePhone.fitText(view)

    // Items are inserted above a trailing button that loads the next page on click.
    private fun paged(a: Activity, list: LinearLayout, kind: String, extra: String = "", render: (JSONObject)->View) {
        // Cursor for the next page. It starts at 0 for the first request and is then replaced by
        // the response's "next". A "next" of 0 means nothing is left to load.
        var before = 0L
        lateinit var load: (TextView)->Unit
        load = { b ->
            b.isEnabled = false
            HypePhoneApi.request(a, "state?kind=$kind&before=$before$extra") { response, error ->
                if (!list.isAttachedToWindow) return@request
                b.isEnabled = true
                // On failure the button shows the error and stays enabled. Because before is
                // unchanged, tapping it again retries the same page.
                if (response == null) { b.text = "$error\nTentar novamente" }
                else {
                    val items = response.optJSONArray("items")
                    // Each item is inserted at the button's current index, so the button always
                    // stays last. fit runs only after the view is attached.
                    for (index in 0 until (items?.length() ?: 0)) render(items!!.getJSONObject(index)).also { list.addView(it, list.indexOfChild(b)); fit(it) }
                    before = response.optLong("next")
                    b.text = if (before == 0L) "Tudo atualizado" else "Carregar mais"
                    b.isEnabled = before > 0L
                    // This only applies when the list holds two or fewer children. In the
                    // marketplace, for example, those are the create button and this button.
                    if (items?.length() == 0 && list.childCount <= 2) b.text = "Nenhum item por aqui ainda."
                }
            }
        }
        // The real click handler is set below, once more exists, so that load receives this same
        // button.
        val more = button(a, "Carregando…") {}
        list.addView(more)
        more.setOnClickListener { load(more) }
        load(more)
    }

    fun picker(a: Activity, scr: FrameLayout) {
        val list = layout(a, scr, "Escolher foto")
        list.addView(button(a, "Tirar nova foto") { HypePhone.camera() })
        // Local photos are decoded with inSampleSize 2, which halves their width and height. Each
        // is shown sw/2 tall, and tapping one opens compose with the file.
        for (file in HypePhone.photos(a)) list.addView(ImageView(a).apply { scaleType=ImageView.ScaleType.CENTER_CROP; setImageBitmap(BitmapFactory.decodeFile(file.absolutePath, BitmapFactory.Options().apply { inSampleSize=2 })); contentDescription="Publicar ${file.name}"; setOnClickListener { compose(a,file) } }, LinearLayout.LayoutParams(-1,sw/2))
        list.addView(label(a,"Fotos sincronizadas"))
        // Synced items pass their server id and url, so compose can post them without uploading
        // anything.
        paged(a,list,"gallery") { item -> ImageView(a).apply { scaleType=ImageView.ScaleType.CENTER_CROP; layoutParams=LinearLayout.LayoutParams(-1,sw/2); setOnClickListener { compose(a,null,item.optLong("id"),item.optString("url")) }; HypePhoneApi.image(this,item.optString("url")) } }
    }
    fun compose(a: Activity, file: File?, mediaId: Long = 0, url: String = "") {
        HypePhone.openBuilder { act, scr ->
        val list=layout(act,scr,"Nova publicação")
        val preview=ImageView(act).apply{scaleType=ImageView.ScaleType.CENTER_CROP};list.addView(preview,LinearLayout.LayoutParams(-1,sw))
        if(file!=null)preview.setImageBitmap(BitmapFactory.decodeFile(file.absolutePath)) else HypePhoneApi.image(preview,url)
        val caption=field(act,"Escreva uma legenda…",500);list.addView(caption)
        // The request id is fixed for this composer, so a retried post reuses it. media holds the
        // uploaded id, so a later tap skips a second upload.
        val request=UUID.randomUUID().toString();var media=mediaId
        list.addView(button(act,"Publicar"){b->
            val json=JSONObject().put("op","post").put("request",request).put("caption",caption.text.toString())
            fun send(){HypePhoneOnline.send(act,b,json.put("media",media)){HypePhone.appToast("Foto publicada");HypePhoneInsta.page("home")}}
            // With a media id the post is sent directly. Otherwise the file is first uploaded to
            // "media", its returned id is stored, and then the post is sent. With neither an id
            // nor a file, the tap does nothing.
            if(media>0)send() else if(file!=null){b.isEnabled=false;b.text="Enviando foto…";HypePhoneApi.request(act,"media",photo=file){r,e->b.isEnabled=true;b.text="Publicar";if(r==null)HypePhone.appToast(e?:"Falha ao enviar") else{media=r.optLong("id");send()}}}})
        }
    }
    /**
     * The button's text and enabled state are restored before the attachment check. Failure shows
     * a toast; done runs only on success while the button is still attached.
     */
    private fun send(a: Activity, b: TextView, body: JSONObject, done: ()->Unit) {val idle=b.text;b.isEnabled=false;b.text="Enviando…";HypePhoneApi.request(a,"action",body){r,e->b.isEnabled=true;b.text=idle;if(!b.isAttachedToWindow)return@request;if(r==null)HypePhone.appToast(e?:"Falha ao enviar") else done()}}
    private fun comments(a: Activity, scr: FrameLayout, post: Long) {
        // req is replaced only after a successful comment, so a retried failure keeps the same id.
        val list=layout(a,scr,"Comentários");val text=field(a,"Seu comentário",300);list.addView(text);var req=UUID.randomUUID().toString()
        list.addView(button(a,"Comentar"){b->if(text.text.isNotBlank())send(a,b,JSONObject().put("op","comment").put("post",post).put("request",req).put("body",text.text.toString())){req=UUID.randomUUID().toString();HypePhone.reopenApp()}})
        paged(a,list,"comments","&post=$post"){ label(a,it.optString("name")+"\n"+it.optString("body")) }
    }
    fun market(a: Activity, scr: FrameLayout) {
        HypePhoneApps.setCurrentApp("marketplace")
        val list=layout(a,scr,"Marketplace");list.addView(button(a,"+ Criar anúncio"){HypePhone.openBuilder{act,s2->advertise(act,s2)}})
        // Prices use Brazilian grouping, so 1500 shows as "R$ 1.500". The chat number is "55" plus
        // the owner id padded to five digits: owner 42 gives "5500042". Only the current account's
        // own ads get the remove button.
        paged(a,list,"market"){item->LinearLayout(a).apply{orientation=LinearLayout.VERTICAL;setPadding(0,dpx(12f),0,dpx(12f));addView(label(a,item.optString("title"),16f));addView(label(a,"R$ ${NumberFormat.getIntegerInstance(Locale("pt","BR")).format(item.optLong("price"))}"));addView(label(a,item.optString("body")));addView(button(a,"Conversar com ${item.optString("name")}"){HypePhone.chatWith("55" + item.optInt("owner").toString().padStart(5,'0'))});if(item.optInt("owner")==HypePhone.accountId)addView(button(a,"Retirar anúncio"){b->send(a,b,JSONObject().put("op","deleteAd").put("ad",item.getLong("id"))){HypePhone.reopenApp()}})}}
    }
    private fun advertise(a: Activity, scr: FrameLayout) {
        // The price field accepts digits only and at most 10 characters.
        val list=layout(a,scr,"Novo anúncio");val title=field(a,"O que você está vendendo?",100);list.addView(title);val price=field(a,"Preço em reais",10);price.inputType=InputType.TYPE_CLASS_NUMBER;list.addView(price);val body=field(a,"Descrição",500);list.addView(body);val request=UUID.randomUUID().toString()
        // Empty or non-numeric input parses to 0 and is rejected, as is any value above
        // 2_000_000_000. On success the marketplace is reopened.
        list.addView(button(a,"Publicar anúncio"){b->val cents=price.text.toString().toLongOrNull()?:0;if(title.text.isBlank()||cents !in 1..2_000_000_000)HypePhone.appToast("Preencha título e preço válido") else send(a,b,JSONObject().put("op","advertise").put("request",request).put("title",title.text.toString()).put("price",cents).put("body",body.text.toString())){HypePhone.openBuilder{act,s2->market(act,s2)}}})
    }
}
