/*
 * Answers service-screen callbacks with fixed local JSON so the garage, organisation and fuel
 * screens can be used without a server. show runs only in debug builds. It creates mutable Ref
 * boxes for the organisation scope, tab and page, and for the pump, vehicle, fuel and balance
 * values. The callback passed to HypeServices.show captures these boxes, so their values persist
 * across callbacks for one shown screen. Each callback is posted to the main thread, and a fixed
 * payload is then built and sent through HypeServices.receive or HypeFuel.receive.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.zalvator.game.BuildConfig
import kotlin.jvm.JvmStatic
import kotlin.jvm.internal.Ref.DoubleRef
import kotlin.jvm.internal.Ref.IntRef
import org.json.JSONObject

/**
 * Feeds local sample data to the service screens; does nothing in release builds.
 */
object HypeLocalServiceTest {
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Posts the work to the main looper and always reports the callback as handled with true.
     */
    private fun dispatch(
        activity: Activity,
        scope: IntRef,
        tab: IntRef,
        page: IntRef,
        pump: IntRef,
        vehicle: IntRef,
        fuel: DoubleRef,
        balance: IntRef,
        code: Int,
        t: Int,
        seq: Int,
        action: Int,
        value: Int,
        s: String,
    ): Boolean {
        handler.post { dispatchOnMainThread(code, action, activity, t, seq, scope, value, tab, page, pump, vehicle, fuel, balance) }
        return true
    }

    private fun dispatchOnMainThread(
        code: Int,
        action: Int,
        activity: Activity,
        t: Int,
        seq: Int,
        scope: IntRef,
        value: Int,
        tab: IntRef,
        page: IntRef,
        pump: IntRef,
        vehicle: IntRef,
        fuel: DoubleRef,
        balance: IntRef
    ) {
        // For code 90 with action 0, sends a fixed garage payload with one vehicle, tagged with
        // the caller's seq.
        if (code == 90 && action == 0) {
            HypeServices.receive(activity, 90, "$t\n" + JSONObject("""{"view":"garage","garage":"Teste local","garageStorage":true,"cars":[{"model":560,"name":"Sultan","category":"Carros","trunk":50}],"owned":[{"id":123,"model":560,"color":1,"health":100,"fuel":75,"active":false,"expires":0,"plate":"AAA1B23","ownerAccount":1,"ownerName":"Teste_Local"}]}""").put("seq", seq)); return
        }
        if (code == 70 && action != 20) {
            // Action 11 switches the scope and resets both tab and page to 0. Later actions change
            // only the tab or the page.
            if (action == 11) { scope.element = value; tab.element = 0; page.element = 0 }
            if (action == 1) tab.element = value
            if (action == 7 || action == 10) page.element = value
            val data = JSONObject("""{"view":"org","kind":1,"name":"Polícia • teste local","count":12,"online":3,"rank":3,"me":"Teste_Local","balance":25000,"members":[{"n":"Jogador_Local","r":3,"o":1}],"recordsReady":1,"records":[{"id":1,"body":"Ocorrência de teste, sem gravação no servidor","author":"Teste local","ts":1790478000}],"history":[],"events":[],"ledger":[],"chart":[]} """)
            // Scope 1 gets kind 0, division 0 and the family name. Any other scope gets kind 1,
            // division 3 and the police name.
            data.put("seq", seq).put("tab", tab.element).put("page", page.element).put("scope", scope.element).put("kind", if (scope.element == 1) 0 else 1).put("division", if (scope.element == 1) 0 else 3).put("name", if (scope.element == 1) "Família • teste local" else "Polícia • teste local")
            HypeServices.receive(activity, 70, "$t\n$data"); return
        }
        if (code == 120 && action != 6) {
            when(action) {
                // Switches pump between 0 and -1. Any negative value becomes 0, and 0 or a
                // positive value becomes -1.
                1 -> pump.element = if (pump.element < 0) 0 else -1
                2 -> vehicle.element = 1
                3 -> vehicle.element = 0
                4 -> {
                    // A value of 0 means filling to 100. For example, with fuel at 60 the amount
                    // is 40, which costs 320 at 8 per unit.
                    val amount = if (value == 0) 100.0 - fuel.element else value.toDouble()
                    // The purchase applies only if it does not push fuel past 100 and the balance
                    // covers the cost. Otherwise fuel and balance stay as they were, and the reply
                    // still reports them.
                    if (amount <= 100.0 - fuel.element && balance.element >= amount * 8) {
                        fuel.element += amount
                        balance.element -= (amount * 8).toInt()
                    }
                }
            }
            HypeFuel.receive(activity, JSONObject()
                .put("t", t).put("seq", seq).put("fuel", fuel.element).put("price", 8)
                .put("balance", balance.element).put("pump", pump.element)
                .put("vehicle", vehicle.element).put("running", 0)
                .put("message", "Teste local: nenhuma cobrança ou alteração no servidor.")
                .toString()); return
        }
    }

    /**
     * kind is passed on to HypeServices.show unchanged. In release builds, nothing is shown.
     */
    @JvmStatic fun show(activity: Activity, kind: Int) {
        if (!BuildConfig.DEBUG) return
        val scope = IntRef()
        val tab = IntRef()
        val page = IntRef()
        val pump = IntRef()
        val vehicle = IntRef()
        val fuel = DoubleRef()
        // The fuel box starts at 100 and the balance at 25000, for this screen only.
        fuel.element = 100.0
        val balance = IntRef()
        balance.element = 25_000
        HypeServices.show(activity, kind) { code, t, seq, action, value, s -> dispatch(activity, scope, tab, page, pump, vehicle, fuel, balance, code, t, seq, action, value, s) }
    }
}
