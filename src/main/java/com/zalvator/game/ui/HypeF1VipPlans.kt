/*
 * Decides what the F1 VIP plans screen shows on each render: a renewal purchase, an active
 * purchase or picker, one plan's detail, or a grid of plan cards. The public entry points and card
 * clicks only set module state (requestedKey, pendingRenewal, selectedKey) and then navigate or
 * re-render, and render consumes that state. All state belongs to the account UUID in the data,
 * and a different account resets it first. Products come from the data's vip220 object, and prices
 * come from the parsed catalog.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Color
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import org.json.JSONArray
import org.json.JSONObject

internal object HypeF1VipPlans {
    /**
     * A card appears only when its key matches a product "key" in vip220 products.
     */
    private data class Plan(
        val key: String,
        val title: String,
        val art: String,
        val summary: String,
        val accent: Int,
        val emblem: String,
    )

    /**
     * Held until the next render, which checks it against the live grants before buying.
     */
    private data class Renewal(
        val account: String,
        val key: String,
        val grant: String,
    )

    private val ui: HypeF1Frame get() = HypeF1Frame
    private val activity: Activity get() = HypeServices.activity!!
    /**
     * One-shot: render copies it into selectedKey and clears it, so it affects exactly one render.
     */
    private var requestedKey: String? = null
    private var pendingRenewal: Renewal? = null
    /**
     * Empty until the first render or renewal sets it, so the first render with a non-empty
     * account always resets.
     */
    private var owner = ""
    /**
     * Null means the card grid is shown; a key means that plan's detail is shown.
     */
    private var selectedKey: String? = null
    private val plans = listOf(
        Plan("xp", "MyXP", "xp", "30% mais XP nos empregos e na conta", 0xfff2cf66.toInt(), "M12 2l3 6 7 1-5 5 1 7-6-3-6 3 1-7-5-5 7-1z"),
        Plan("money", "Rich", "money", "Mais dinheiro e 1 veículo", 0xff5dc998.toInt(), "M2 5h20v14H2zM8 12a4 4 0 1 0 8 0a4 4 0 1 0-8 0M4 8h2M18 16h2"),
        Plan("houses_and_server_cars", "Collect", "discount", "3 veículos por 30 dias", 0xffec827b.toInt(), "M6 18L18 6M5 7a2 2 0 1 0 4 0a2 2 0 1 0-4 0M15 17a2 2 0 1 0 4 0a2 2 0 1 0-4 0"),
        Plan("vehicles", "Personalization", "vehicles", "5 acessórios, veículo e skin", 0xff71bde7.toInt(), "M4 9l3-5h10l3 5v10h-3v-3H7v3H4zM4 9h16M7 12h2M15 12h2"),
        Plan("accessories", "Supreme", "accessories", "+24 slots e Spotify Premium", 0xffb894e6.toInt(), "M2 10h8v6H2zM14 10h8v6h-8zM10 12h4M2 10l2-4M22 10l-2-4"),
        Plan("organization_farm", "PlayerORG", "org", "+24 slots e Org/Família Premium", 0xffcda97f.toInt(), "M12 2l8 3v6c0 5-3 8-8 11-5-3-8-6-8-11V5zM8 12l3 3 5-6"),
    )

    fun previewOpen(key: String) {
        selectedKey = key
        HypeF1.render()
    }

    fun showList() {
        selectedKey = null
        HypeF1Shop.resetVipDetail()
    }

    /**
     * The key must be set before navigating, because render reads it.
     */
    fun openOrganization() {
        requestedKey = "organization_farm"
        HypeServices.navigateF1(1, 13)
    }

    fun reset() {
        requestedKey = null
        pendingRenewal = null
        owner = ""
        selectedKey = null
        HypeF1Shop.resetVipDetail()
        HypeF1VipChoices.reset()
    }

    fun renewFromBenefits(
        data: JSONObject,
        key: String,
        grant: String,
    ) {
        val account = data.optString("accountUUID")
        // Cheap checks only; ownership and availability are checked later in render against fresh
        // data.
        if (HypeServices.waiting || !HypeVipPurchaseState.uuid(account) ||
            !HypeVipPurchaseState.uuid(grant) || key !in HypeVipCatalog.keys
        ) return
        // reset() also clears owner, hence the reassignment afterwards.
        if (owner != account) {
            reset()
            owner = account
        }
        pendingRenewal = Renewal(account, key, grant)
        selectedKey = null
        HypeServices.navigateF1(1, 13)
    }

    fun backAction(): (() -> Unit)? =
        HypeF1VipChoices.backAction() ?: selectedKey?.let {
            {
                // An open dialog is closed first; only when none was closed does the view return
                // to the grid.
                if (!HypeF1ShopDialogs.close()) {
                    selectedKey = null
                    HypeF1.render()
                }
            }
        }

    fun render(
        host: FrameLayout,
        data: JSONObject,
    ) {
        // Read before the possible reset, which clears requestedKey, so an openOrganization
        // request survives an account switch.
        val requested = requestedKey
        if (owner != data.optString("accountUUID")) {
            reset()
            owner = data.optString("accountUUID")
        }
        if (requested != null) {
            selectedKey = requested
            requestedKey = null
        }
        val renewal = pendingRenewal
        if (renewal != null) {
            // Cleared before validation, so a failed renewal is not retried on later renders.
            pendingRenewal = null
            val vip = data.optJSONObject("vip220")
            val products = vip?.optJSONArray("products").objects()
            val product = products.firstOrNull { it.optString("key") == renewal.key }
            // The renewal only proceeds for a still-active grant of the same account and plan.
            val owned = vip?.optJSONArray("grants").objects().any {
                it.optString("grantUUID") == renewal.grant &&
                    it.optString("accountUUID") == renewal.account && it.optString("key") == renewal.key &&
                    it.optBoolean("active")
            }
            // Any mismatch (other account, inactive grant, missing or unavailable product) aborts
            // with a toast and navigation instead of drawing the screen.
            if (renewal.account != data.optString("accountUUID") || !owned || product == null ||
                !HypeF1VipPurchase.available(data, product)
            ) {
                HypeNotify.toast(activity, "Renovação indisponível. Confira seus benefícios ativos.")
                HypeServices.navigateF1(1, 1)
                return
            }
            HypeF1VipPurchase.begin(data, product, 30, false, renewal.grant, fromBenefits = true)
            return
        }
        // An active purchase or open picker replaces the whole screen.
        if (HypeF1VipPurchase.renderActive(host, data) || HypeF1VipChoices.renderPicker(host, data)) return
        HypeF1VipChoices.deliver(data)
        val catalog = HypeVipCatalog.parse(data)
        val products = data.optJSONObject("vip220")?.optJSONArray("products")
        val detail = plans.firstOrNull { it.key == selectedKey }
        if (detail != null) {
            // A selected plan whose product is missing leaves the host empty.
            val product = product(products, detail.key) ?: return
            HypeF1Shop.renderVipDetail(host, data, product)
            return
        }
        val scroll = ScrollView(activity).apply { isVerticalScrollBarEnabled = false }
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
        }
        scroll.addView(root)
        host.addView(scroll, FrameLayout.LayoutParams(-1, -1))
        // Without a catalog only the message is shown, even if products exist.
        if (catalog == null) {
            root.addView(ui.text("Catálogo VIP indisponível.", 16f, Color.GRAY))
            return
        }
        root.addView(ui.text("VIPs", 25f, bold = true), LinearLayout.LayoutParams(-1, ui.px(52)))
        // Six plans give two rows of three; a plan without a product is skipped, and each card's
        // weight of 1 lets the remaining cards share the row's width.
        plans.chunked(3).forEach { row ->
            val rowView = LinearLayout(activity)
            row.forEach { plan ->
                if (product(products, plan.key) == null) return@forEach
                val card = LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    background = ui.background()
                    isClickable = true
                    isFocusable = true
                    contentDescription = "Abrir VIP ${plan.title}"
                    setPadding(ui.px(12), ui.px(12), ui.px(12), ui.px(12))
                    setOnClickListener {
                        if (HypeServices.waiting) return@setOnClickListener
                        selectedKey = plan.key
                        HypeF1Shop.resetVipDetail()
                        HypeF1.render()
                    }
                }
                card.addView(ui.assetImage("hype_f1/vip220/plan_${plan.key}.webp"), LinearLayout.LayoutParams(-1, ui.px(320)))
                card.addView(ui.text("Vip ${plan.title}", 19f, bold = true), LinearLayout.LayoutParams(-1, ui.px(46)))
                card.addView(ui.text(plan.summary, 13f, Color.GRAY), LinearLayout.LayoutParams(-1, ui.px(30)))
                val product = product(products, plan.key)
                val list = product?.optLong("listPrice") ?: 0L
                // Requires the catalog to hold an entry for every plan whose product exists;
                // first() throws otherwise.
                val catalogPlan = catalog.first { it.key == plan.key }
                val promo = catalogPlan.prices[30]
                // A missing 30-entry price passes 0; if discountRow returns null, no row is added.
                ui.discountRow(list, promo ?: 0L, 14f)?.let { card.addView(it, LinearLayout.LayoutParams(-1, ui.px(30))) }
                val price = ui.coinLabel("A partir de", catalogPlan.prices[30].toString(), 16f)
                card.addView(price, LinearLayout.LayoutParams(-1, ui.px(36)))
                rowView.addView(card, LinearLayout.LayoutParams(0, -2, 1f).apply { rightMargin = ui.px(14) })
            }
            root.addView(rowView, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = ui.px(16) })
        }
    }

    private fun JSONArray?.objects(): List<JSONObject> =
        (0 until (this?.length() ?: 0)).mapNotNull { this?.optJSONObject(it) }

    private fun product(products: JSONArray?, key: String) =
        products.objects().firstOrNull { it.optString("key") == key }
}
