/*
 * Runs a mobile Discord authorization round trip. begin asks the game service for a link. receive
 * checks the returned package, saves state, proof and expiry to shared preferences, and opens the
 * link in an external browser. callback later checks the redirect against those saved values and
 * posts the code to a completion endpoint on a worker thread. The in-memory fields armed and
 * attempt stay valid only while the same activity, service and token remain current. Results come
 * back on the main looper, which shows a toast and brings the game task to the front.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.app.ActivityManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.zalvator.game.ui.HypeDiscordOAuthPolicy.Attempt
import com.zalvator.game.ui.HypeDiscordOAuthPolicy.Completion
import com.zalvator.game.ui.HypeDiscordOAuthPolicy.CompletionOutcome
import com.zalvator.launcher.util.HypeLanguage
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.RejectedExecutionException

object HypeDiscordOAuth {
    private const val PREFS="discord_mobile429"
    private val main=Handler(Looper.getMainLooper())
    private val worker=HypeDiscordOAuthPolicy.completionExecutor()
    /**
     * begin sets armed, and receive clears it once a response is used, expires or is rejected;
     * attempt holds the launched attempt whose state matches the saved preferences.
     */
    private var armed:Attempt?=null
    private var attempt:Attempt?=null
    private var host=WeakReference<Activity?>(null)
    /**
     * Holds states whose completion request is still running, so a repeated callback for the same
     * state finishes at once instead of posting twice.
     */
    private val completing=mutableSetOf<String>()
    fun supported(d:JSONObject)=d.optJSONObject("mobile")?.opt("supported")==true
    /**
     * An activity counts as current only while it is alive and is still the one HypeServices holds
     * with the same service and token.
     */
    private fun current(a:Activity,s:Int,t:Int)=!a.isFinishing&& !a.isDestroyed&& HypeServices.activity===a&& HypeServices.service==s&& HypeServices.token==t

    fun begin(a:Activity){
        val s=HypeServices.service;val t=HypeServices.token
        // Only services 180 and 190 can arm, and nothing is armed while HypeServices is already
        // waiting.
        if(!HypeServices.waiting&& current(a,s,t)&&s in setOf(180,190)){
            // The state stays empty until the server supplies it. The deadline is 15 seconds on
            // the uptime clock, so arming at 1000 ms gives a deadline of 16000.
            armed=Attempt("",s,t,SystemClock.elapsedRealtime()+15_000)
            host=WeakReference(a)
            HypeServices.send(if(s==190)5 else 98)
        }
    }

    fun receive(a:Activity,d:JSONObject){
        val p=armed?:return
        // A response from another activity, after a service or token change, or after the deadline
        // drops the armed request.
        if(!current(a,p.service,p.token)|| host.get()!==a|| SystemClock.elapsedRealtime()>=p.deadline) { armed=null;return}
        val m=d.optJSONObject("mobile")
        // With no mobile object, or with an empty authorizeUrl below, the request stays armed, so
        // a later response within the deadline can still be handled.
        if(m==null){ return }
        if(m.opt("supported")!=true){ armed=null;return }
        val url=m.optString("authorizeUrl")
        if(url.isEmpty()) return
        armed=null
        val pkg=HypeDiscordOAuthPolicy.authorization(url,m.optString("state"),m.optInt("ttl"))
        val proof=m.optString("completionProof")
        // Every optional field the server echoes must match the locally built package, and the
        // proof must fit STATE. Any mismatch leaves armed cleared and shows an error toast.
        if(pkg==null|| !HypeDiscordOAuthPolicy.STATE.matches(proof)|| (m.has("redirectUri")&& m.optString("redirectUri")!=pkg.redirect)||(m.has("clientId")&& m.optString("clientId")!=HypeDiscordOAuthPolicy.CLIENT_ID)||(m.has("codeChallenge")&&m.optString("codeChallenge")!=pkg.challenge)||(m.has("codeChallengeMethod")&&m.optString("codeChallengeMethod")!="S256")){
            HypeNotify.toast(a,"Não foi possível iniciar a autorização. Tente novamente.")
            return
        }
        // ttl is in seconds, so a ttl of 300 puts both the uptime deadline and the wall-clock
        // expiry 300000 ms ahead.
        val next=Attempt(pkg.state,p.service,p.token,SystemClock.elapsedRealtime()+pkg.ttl*1_000L)
        val sp=a.getSharedPreferences(PREFS,0)
        val created=System.currentTimeMillis();val expires=created+pkg.ttl*1_000L
        // commit writes synchronously, so the browser opens only after the values that callback
        // relies on are saved. clear first drops any older attempt.
        if(!sp.edit().clear().putString("state",pkg.state).putString("proof",proof).putInt("returnService",p.service).putLong("created",created).putLong("expires",expires).commit()){
            HypeNotify.toast(a,"Não foi possível guardar a autorização. Tente novamente.")
            return
        }
        attempt=next
        // The check runs again after posting, because the activity may have stopped being current,
        // or a newer attempt may have replaced this one, in the meantime.
        main.post{
            if(current(a,next.service,next.token)&&attempt===next&&!openAuthorizationInBrowser(a,pkg.url)){
                clearIf(a,pkg.state)
                HypeNotify.toast(a,"Nenhum navegador disponível para abrir a autorização.")
            }
        }
    }

    private fun openAuthorizationInBrowser(a:Activity,url:String):Boolean{
        // Probe with a generic web URL to find real browsers, preferring the default one
        val probe=Intent(Intent.ACTION_VIEW,Uri.parse("https://hype-browser.invalid/")).addCategory(Intent.CATEGORY_BROWSABLE)
        val pm=a.packageManager
        val default=pm.resolveActivity(probe,PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo?.packageName
        // Keeps only filters with no data authority or path, which skips apps that claim just
        // specific hosts. It also excludes this app and the Discord package, and sorts the default
        // browser first.
        val candidates=pm.queryIntentActivities(probe,PackageManager.MATCH_DEFAULT_ONLY or PackageManager.GET_RESOLVED_FILTER)
            .filter{ it.filter?.run{countDataAuthorities()==0&&countDataPaths()==0}==true}
            .mapNotNull{it.activityInfo?.packageName}
            .filter{it!=a.packageName&&it!="com.discord"}
            .distinct()
            .sortedByDescending{it==default}
        val intent=Intent(Intent.ACTION_VIEW,Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE)
        for(browser in candidates){
            // Each candidate gets its own copy of the intent, bound to its package. A failure
            // moves on to the next candidate, and the method returns false only when all fail or
            // the list is empty.
            try{a.startActivity(Intent(intent).setPackage(browser));return true}catch(_:ActivityNotFoundException){}catch(_:SecurityException){}
        }
        return false
    }

    fun cancel(a:Activity,d:JSONObject,pending:Int,action:Int){
        val s=HypeServices.service;val t=HypeServices.token
        val boundState=d.optJSONObject("mobile")?.optString("state").orEmpty()
        // A server-bound state that fits STATE wins. Otherwise the in-memory attempt is used only
        // if owns accepts it for the current service, token and time, and the same host activity
        // started it.
        val state=boundState.takeIf{HypeDiscordOAuthPolicy.STATE.matches(it)}
            ?: attempt?.takeIf{
                HypeDiscordOAuthPolicy.owns(it,it.state,s,t,SystemClock.elapsedRealtime())&&host.get()===a
            }?.state
            ?: ""
        // When the server supports mobile and there is neither a state nor pending work, nothing
        // is sent.
        if(supported(d)&&state.isEmpty()&&pending<=0) return
        armed=null
        // A negative pending is sent as 0.
        HypeServices.send(action,pending.coerceAtLeast(0),state)
        if(state.isNotEmpty())clearIf(a,state)
    }

    private fun clearIf(c:Context,state:String){
        val sp=c.getSharedPreferences(PREFS,0)
        // mayClear decides whether the preferences are wiped, but the in-memory attempt and the
        // completing entry are dropped whenever they carry this state.
        if(HypeDiscordOAuthPolicy.mayClear(sp.getString("state",null),state)) sp.edit().clear().commit()
        if(attempt?.state==state)attempt=null
        completing.remove(state)
    }

    fun callback(a:Activity,raw:String?){
        val u=raw?.let{HypeDiscordOAuthPolicy.callback(it)}
        // Missing or unparseable data only finishes the callback activity and leaves the saved
        // state untouched.
        if(u==null){a.finish();return}
        val sp=a.getSharedPreferences(PREFS,0)
        val original=host.get()
        val proof=sp.getString("proof",null).orEmpty()
        val now=System.currentTimeMillis()
        val created=sp.getLong("created",0);val expires=sp.getLong("expires",0)
        // The window must be between 1 and 600000 ms long and must contain now. For example,
        // created 1000 and expires 301000 pass at now 50000 but fail at now 301000.
        if(sp.getString("state",null)!=u.state||!HypeDiscordOAuthPolicy.STATE.matches(proof)||created<=0||now<created||expires<=now||expires-created<1||expires-created>600_000){a.finish();return}
        // Any saved value other than 180, including a missing one, returns to 190.
        val returnService=if(sp.getInt("returnService",190)==180)180 else 190
        if(u.denied){
            clearIf(a,u.state)
            original?.let{HypeNotify.toast(it,if(u.providerError=="access_denied")"Autorização cancelada." else "Não foi possível autorizar esta conta.")}
            returnToGame(a,original,returnService)
            return
        }
        if(u.state in completing){a.finish();return}
        completing.add(u.state)
        try{
            worker.execute{
                val result=complete(u.state,u.code!!,proof)
                val completed=result.outcome==CompletionOutcome.PENDING
                main.post{
                    // The saved state and proof are checked again on the main thread, since a
                    // cancel or a new attempt may have replaced them while the request ran. In
                    // that case the result is dropped.
                    val current=sp.getString("state",null)==u.state&&sp.getString("proof",null)==proof
                    completing.remove(u.state)
                    if(!current){ a.finish();return@post}
                    if(completed)clearIf(a,u.state)
                    original?.takeIf{!it.isFinishing&&!it.isDestroyed}?.let{
                        val message=HypeDiscordOAuthPolicy.completionMessage(result)
                        HypeNotify.toast(it,HypeLanguage.text(it,message.pt,message.es,message.en))
                    }
                    returnToGame(a,original,returnService)
                }
            }
        }catch(_:RejectedExecutionException){
            // When the executor refuses the task, the state is released so a later callback can
            // retry.
            completing.remove(u.state)
            original?.takeIf{!it.isFinishing&&!it.isDestroyed}?.let{
                HypeNotify.toast(it,"Autorização ocupada. Atualize o vínculo antes de tentar novamente.")
            }
            returnToGame(a,original,returnService)
        }
    }

    private fun refresh(a:Activity,service:Int){
        // Refreshes only if the game activity is alive and no services screen is already showing.
        if(!a.isFinishing&&!a.isDestroyed&&!HypeServices.isShowing)if(service==180)HypeServices.openF1(a,28)else HypeServices.request(a,190)
    }
    /**
     * If the original activity survives, its task moves to the front and the service screen
     * refreshes 600 ms later. Otherwise SplashActivity starts in a new task. Either way, the
     * callback activity finishes.
     */
    private fun returnToGame(activity:Activity,original:Activity?,service:Int){if(original!=null&&!original.isFinishing&&!original.isDestroyed){runCatching{(original.getSystemService(Activity.ACTIVITY_SERVICE)as ActivityManager).appTasks.firstOrNull{it.taskInfo.taskId==original.taskId}?.moveToFront()};main.postDelayed({refresh(original,service)},600)}else activity.startActivity(Intent().setClassName(activity,"com.zalvator.launcher.activity.SplashActivity").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP));activity.finish()}
    private fun complete(state:String,code:String,proof:String):Completion{
        var c:HttpURLConnection?=null
        return try{
            val payload=JSONObject().put("code",code).put("state",state).put("completionProof",proof).toString().toByteArray()
            // A request body over 4096 bytes is never sent and counts as unconfirmed.
            if(payload.size>4096)return Completion(CompletionOutcome.UNCONFIRMED)
            c=(URL("https://game-api.example/api/discord/mobile/complete").openConnection() as HttpURLConnection)
            c.requestMethod="POST"
            c.instanceFollowRedirects=false
            c.connectTimeout=10_000
            c.readTimeout=40_000
            c.doOutput=true
            c.setRequestProperty("Content-Type","application/json")
            c.setRequestProperty("Accept","application/json")
            c.setFixedLengthStreamingMode(payload.size)
            c.outputStream.use{it.write(payload)}
            // Whole response must arrive within one overall deadline and stay under 4 KiB
            val deadline=SystemClock.elapsedRealtime()+40_000
            val status=c.responseCode
            // A non-200 status reads errorStream, which may be null. That gives null bytes and an
            // unconfirmed result.
            val stream=if(status==200)c.inputStream else c.errorStream
            val bytes=stream?.use{
                val output=ByteArrayOutputStream()
                val buffer=ByteArray(512)
                while(true){
                    val remaining=HypeDiscordOAuthPolicy.remainingReadMillis(deadline,SystemClock.elapsedRealtime())
                    if(remaining<=0)break
                    // Each read may wait only for what is left of the overall budget. For example,
                    // if 39800 of the 40000 ms are spent, the next read gets 200 ms.
                    c.readTimeout=remaining
                    val read=it.read(buffer)
                    if(read<0)return@use output.toByteArray()
                    // A body that would pass 4096 bytes is abandoned. For example, 4000 buffered
                    // plus 512 read is 4512, which breaks the loop and yields null.
                    if(output.size()+read>4096)break
                    output.write(buffer,0,read)
                }
                null
            }
            if(bytes==null)return Completion(CompletionOutcome.UNCONFIRMED)
            val body=JSONObject(String(bytes,Charsets.UTF_8))
            // Any exception, including malformed JSON, maps to UNCONFIRMED, and the finally block
            // always disconnects.
            HypeDiscordOAuthPolicy.completion(status,body.opt("ok"),body.opt("pending"),body.opt("error"))
        }catch(_:Exception){Completion(CompletionOutcome.UNCONFIRMED)}
        finally{c?.disconnect()}
    }
}
