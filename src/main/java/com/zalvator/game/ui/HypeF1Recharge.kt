/*
 * Runs an in-game coin recharge screen paid through PIX. open checks the signed-in account and
 * character UUID, then renders the screen through HypeF1Frame, keeping all of the screen's state
 * in local variables that its closures capture. The flow runs from catalog load, through package
 * and coupon choice, to a quote, then order creation with a CPF, then order refresh and copying
 * the PIX code. Every network call goes through request, which runs on one background thread and
 * posts its result back to the main looper.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.zalvator.launcher.auth.HypeGoogleAuth
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

internal object HypeF1Recharge {
    /**
     * This single worker is shared by every screen and queues at most two tasks. AbortPolicy
     * throws RejectedExecutionException when the queue is full, and request turns that into a
     * "wait" message.
     */
    private val worker = ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, ArrayBlockingQueue(2), ThreadPoolExecutor.AbortPolicy())
    /**
     * Callbacks are posted here so that state changes and render always run on the UI thread.
     */
    private val main = Handler(Looper.getMainLooper())
    private val ui get() = HypeF1Frame
    private var fixtureTransport: FixtureTransport? = null
    interface FixtureTransport { fun request(path:String,body:JSONObject?,done:(JSONObject?,String?)->Unit) }
    internal fun setFixtureTransport(value:FixtureTransport?) { throw IllegalStateException("Local fixture disabled") }

    fun open() {
        val a = HypeServices.activity ?: return
        val data = HypeServices.data ?: return
        // open returns silently when there is no activity, no data, or an account id of zero or
        // less.
        val account = data.optInt("account"); if (account <= 0) return
        // Only a hyphenated 8-4-4-4-12 hex UUID is accepted, because it is later sent as a query
        // parameter and compared in valid().
        val characterUuid = data.optString("accountUUID"); if (!Regex("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}").matches(characterUuid)) return
        val server = "server-1"
        // A copy of data is rendered with the _nativeRecharge flag, so the shared object is never
        // mutated.
        ui.render(JSONObject(data.toString()).put("_nativeRecharge", true),{HypeServices.navigateF1(1,it)}) { host ->
            var catalog: JSONObject? = null; var selected = 10; var coupon = ""; var cpf = ""; var quote: JSONObject? = null; var order: JSONObject? = null; var key: String? = null; var busy = false; var error = ""; lateinit var render: () -> Unit
            // Results and text input that arrive after the screen closes, the activity ends, or
            // the account or character changes are dropped.
            fun valid() = host.isAttachedToWindow && !a.isFinishing && !a.isDestroyed && HypeServices.data?.optInt("account") == account && HypeServices.data?.optString("accountUUID") == characterUuid
            // A call made while busy is ignored, so each screen has at most one request in flight.
            // When the call returns on a still-valid screen, busy is cleared, and either done runs
            // or error gets the message or a fallback.
            fun call(path:String, body:JSONObject?=null, done:(JSONObject)->Unit) { if (busy) return; busy=true; error=""; render(); request(a, server, characterUuid, path, body){r,e -> if(valid()) {busy=false; if(r!=null)done(r) else error=e?:"Serviço indisponível."; render()}} }
            fun catalogResult(r: JSONObject) {
                // A catalog for another character is discarded, which leaves the screen with no
                // catalog.
                if (r.optInt("characterId") != account) { catalog = null; error = "A conta do launcher difere do personagem. Entre novamente."; return }
                // selected stays only if some package has the same coin count. For example, with
                // 10 selected and packages of 50 and 100, it becomes 50. An empty package array
                // gives 0.
                catalog = r; val packs = r.optJSONArray("packages"); if (packs != null && (0 until packs.length()).none { packs.optJSONObject(it)?.optInt("coins") == selected }) selected = packs.optJSONObject(0)?.optInt("coins") ?: 0
            }
            // Changing the package or coupon clears quote, order and key, so a new quote is
            // required. Each quote gets a fresh UUID requestKey that repeated order attempts
            // reuse. An order needs a valid CPF, a quote, and no existing order, and it sends the
            // quoted total as expectedTotalCents. CPF input keeps at most 11 digits, and an empty
            // CPF clears the error.
            render = { HypeF1RechargeContent.render(host,a,account,catalog,selected,coupon,quote,order,busy,error,{call("catalog",null){catalogResult(it)}}, {if(!busy){selected=it;quote=null;order=null;key=null;render()}}, {if(!busy)HypeTextInput.open(a,"Cupom",coupon,32,false){v-> if(valid() && !busy) {coupon=v.trim().uppercase(Locale.ROOT);quote=null;order=null;key=null;render()}}}, {call("quote",JSONObject().put("coins",selected).put("coupon",coupon)){quote=it;order=null;key=UUID.randomUUID().toString()}}, { val q=quote; val k=key; if(!validCpf(cpf)) {error="Informe um CPF válido para gerar o PIX."; render()} else if(q!=null&&k!=null&&order==null)call("shop:orders",JSONObject().put("coins",q.getInt("coins")).put("coupon",q.optString("coupon")).put("requestKey",k).put("expectedTotalCents",q.getInt("totalCents")).put("cpf",cpf)){order=it} }, { order?.optString("code")?.takeIf{it.isNotBlank()}?.let{code->call("shop:orders/$code"){order=it}} }, { HypeF1.render() }, cpf,{if(!busy&&order==null)HypeTextInput.openNumeric(a,"CPF do pagador",cpf,11){v->if(valid()&&!busy){cpf=v.filter(Char::isDigit).take(11);error=if(cpf.isEmpty()||validCpf(cpf))"" else "CPF inválido.";render()}}},{order?.optString("pixPayload")?.takeIf{it.isNotBlank()}?.let{(a.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("PIX",it));Toast.makeText(a,"Código PIX copiado.",Toast.LENGTH_SHORT).show()} }) }
            // The catalog load is posted so that it runs after the first empty render.
            render(); host.post { if(valid()) call("catalog"){catalogResult(it)} }
        }
    }

    private fun request(a:Activity, server:String, characterUuid:String, path:String, body:JSONObject?, done:(JSONObject?,String?)->Unit) {
        val app = a.applicationContext
        // Paths with the shop: prefix go to the shop API with the prefix removed, and all others
        // go to the payments API. Any failure, including a missing token, I/O, bad JSON or an
        // oversized body, becomes one generic message.
        try { worker.execute { var r: JSONObject? = null; var e: String? = null; try { val token = HypeGoogleAuth.getFreshIdToken(app); require(token.isNotBlank()) { "Entre novamente pelo launcher." }; val base = if(path.startsWith("shop:")) "https://game-store.example/api/shop/game/${path.removePrefix("shop:")}" else "https://game-store.example/api/payments/game/$path"; val url = URL("$base?serverId=${URLEncoder.encode(server,"UTF-8")}&characterUuid=${URLEncoder.encode(characterUuid,"UTF-8")}"); (url.openConnection() as HttpURLConnection).run { try {
                // There is a body only for POST, which is sent as fixed-length UTF-8 JSON. The
                // response is read from the error stream unless the status is 2xx, in 4 KiB
                // chunks, and fails past 65536 bytes.
                connectTimeout=10_000; readTimeout=12_000; instanceFollowRedirects=false; setRequestProperty("X-Google-Id-Token", token); if(body!=null){val bytes=body.toString().toByteArray(Charsets.UTF_8);requestMethod="POST";doOutput=true;setRequestProperty("Content-Type","application/json");setFixedLengthStreamingMode(bytes.size);outputStream.use{it.write(bytes)}}
                // Response bodies are capped at 64 KiB
                val code = responseCode; val body = (if(code in 200..299) inputStream else errorStream)?.use { s -> val b = ByteArrayOutputStream(); val buffer = ByteArray(4096); while (true) { val n = s.read(buffer); if (n < 0) break; require(b.size() + n <= 65536) { "Resposta inválida." }; b.write(buffer, 0, n) }; b.toByteArray() } ?: ByteArray(0); val json = JSONObject(String(body,Charsets.UTF_8)); if(code in 200..299) r=json else e=json.optString("message","Recarga indisponível.")
                } finally { disconnect() } } } catch(ex:Exception){e="Não foi possível acessar as recargas. Tente novamente."}; main.post{done(r,e)} }; } catch(ex:RejectedExecutionException) { main.post { done(null,"Aguarde a consulta anterior terminar.") } }
    }

    /** Brazilian CPF check-digit validation. */
    internal fun validCpf(value:String):Boolean { val d=value.filter(Char::isDigit); if(d.length!=11||d.all{it==d[0]})return false; return (9..10).all { p -> d.substring(0,p).mapIndexed{i,c->(c-'0')*(p+1-i)}.sum().let{((it*10%11)%10)==d[p]-'0'} } }
}
