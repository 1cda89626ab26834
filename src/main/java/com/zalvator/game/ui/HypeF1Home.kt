/*
 * Builds the storefront home screen inside a host FrameLayout: two promotional banners, a weekly
 * rotation block with a live countdown, and a best-seller row, all drawn from the rows in
 * HypeServices.data. accept() must run with a storefront payload before render() for the countdown
 * to use server time, because it stores the server clock in seconds together with the local
 * elapsed-realtime moment it arrived, and now() extrapolates from that pair. The countdown
 * reschedules itself every second and calls HypeServices.showF1Home once when the rotation ends.
 * openPackage() assembles a composite package object from related rows and hands it to HypeF1Shop,
 * and reset() clears all stored state.
 */
package com.zalvator.game.ui

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Space
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import java.text.NumberFormat
import java.util.Locale

/** Storefront home screen. */
internal object HypeF1Home {
    var active = true
    /**
     * Becomes true only in accept() when the payload is page 24 with storefront 1, and reset()
     * clears it; other code can only read it.
     */
    var supported = false; private set
    private const val RED = 0xFFC93D3D.toInt()
    /**
     * serverTime is in seconds and receivedAt is an elapsedRealtime reading in milliseconds; both
     * stay zero until accept() sets them.
     */
    private var serverTime = 0L; private var receivedAt = 0L; private var packageDialog: AlertDialog? = null

    private val frame get() = HypeF1Frame
    private val activity get() = HypeServices.activity!!

    fun close() { packageDialog?.dismiss(); packageDialog = null }

    /**
     * Uses the first shelf 3 row as the package and collects as its contents every shelf 4 row
     * whose sales value equals the package id. When no shelf 3 row exists, it shows a status
     * message and returns without opening anything.
     */
    fun openPackage() {
        close()
        val array = HypeServices.data?.optJSONArray("rows")
        // Skips entries that are not objects; a missing rows array gives an empty list.
        val rows = (0 until (array?.length() ?: 0)).mapNotNull { array?.optJSONObject(it) }
        val package30 = rows.firstOrNull { it.optInt("shelf") == 3 }
        // Generic shop cards only know single objects: expand page 8 into itself plus its redeem contents.
        if (package30 == null) { HypeServices.status?.text = "Pacote ainda não disponível."; return }
        // For example, a package with id 7 collects every shelf 4 row whose sales is 7, in row
        // order.
        val contents = JSONArray(); rows.filter { it.optInt("shelf") == 4 && it.optInt("sales") == package30.optInt("id") }.forEach { contents.put(it) }
        // The toString round trip copies the package, so the puts that follow leave the row held
        // in HypeServices.data unchanged.
        HypeF1Shop.openFromHome(JSONObject(package30.toString()).put("page", 8).put("kind", 12).put("stock", -1).put("contents", contents).put("detail", "1 por conta (comprado ou recebido). Pode enviar de presente para quem ainda não tem. Os itens chegam em Recebidos."))
    }

    /**
     * Dismisses any open dialog first, then clears the clock anchor and support flag so that a
     * later accept() starts fresh.
     */
    fun reset() { close(); active = true; supported = false; receivedAt = 0; serverTime = 0 }
    /**
     * Any other payload is ignored, so the previous clock anchor stays in place.
     */
    fun accept(data: JSONObject) { if (data.optInt("page") == 24 && data.optInt("storefront") == 1) { supported = true; receivedAt = SystemClock.elapsedRealtime(); serverTime = data.optLong("serverTime") } }
    /**
     * Server seconds plus whole local seconds since arrival. For example, with serverTime 1000 and
     * receivedAt 50000 ms, a reading of 53500 ms gives 1000 + 3 = 1003, because the division
     * truncates.
     */
    private fun now() = serverTime + (SystemClock.elapsedRealtime() - receivedAt) / 1000
    /**
     * Groups digits in the pt-BR style, so 30000 becomes "30.000".
     */
    private fun amount(value: Long) = NumberFormat.getIntegerInstance(Locale.forLanguageTag("pt-BR")).format(value)

    fun render(host: FrameLayout, navigate: (Int) -> Unit = { HypeServices.navigateF1(1, it) }) {
        val data = HypeServices.data ?: JSONObject()
        // Rows are read only from a storefront payload; otherwise every section falls back to its
        // placeholder text.
        val array = if (data.optInt("page") == 24 && data.optInt("storefront") == 1) data.optJSONArray("rows") else null
        val rows = (0 until (array?.length() ?: 0)).mapNotNull { array?.optJSONObject(it) }
        // packages keeps the first five shelf 1 rows in data order; best keeps the six shelf 2
        // rows with the highest sales.
        val packages = rows.filter { it.optInt("shelf") == 1 }.take(5); val best = rows.filter { it.optInt("shelf") == 2 }.sortedByDescending { it.optInt("sales") }.take(6)
        val scroll = ScrollView(activity).apply { isFillViewport = true; isVerticalScrollBarEnabled = false }
        val stage = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }; scroll.addView(stage); host.addView(scroll, FrameLayout.LayoutParams(-1, -1))
        renderBanner(stage, "PACOTE DO MÊS • COMPRA ÚNICA", "PACOTE TENISKY", "911 e XRE 300 permanentes, skins Coringa e Arlequina, R$ 30 mil e armas com skin Ascensão.", "CONHECER O PACOTE", "hype_f1/storefront/teninsky.png", 0xFF8039EF.toInt()) { openPackage() }
        renderBanner(stage, "ORGANIZAÇÕES • BENEFÍCIOS VIP", "VIPS DE ORGANIZAÇÕES", "Conheça o plano e os benefícios para sua organização.", "CONHECER OS PLANOS", "hype_f1/storefront/organizations.png") { HypeF1VipPlans.openOrganization() }
        // The copy column and the carousel share the row by weight, 1.25 to 5.
        val weekly = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL; background = frame.background(0xFF131313.toInt(), 14, 0xFF282828.toInt()); setPadding(frame.px(20), frame.px(18), frame.px(14), frame.px(18)) }
        val copy = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_VERTICAL; setPadding(0, 0, frame.px(18), 0) }
        copy.addView(frame.text("SELEÇÃO SEMANAL", 10f, RED, true).apply { letterSpacing = 0.15f }, LinearLayout.LayoutParams(-1, frame.px(23)))
        copy.addView(frame.text("EM ROTAÇÃO", 24f, bold = true), LinearLayout.LayoutParams(-1, frame.px(42)))
        copy.addView(frame.text("5 veículos por semana.\nComprou, é seu para sempre.", 12f, 0xFF888888.toInt()), LinearLayout.LayoutParams(-1, frame.px(53)))
        val timer = frame.text("Consultando rotação…", 11f, Color.WHITE, true).apply { gravity = Gravity.CENTER; background = frame.background(0xFF252525.toInt(), 7) }
        copy.addView(timer, LinearLayout.LayoutParams(-1, frame.px(35)).apply { topMargin = frame.px(12) }); weekly.addView(copy, LinearLayout.LayoutParams(0, -2, 1.25f))
        val carousel = LinearLayout(activity)
        if (packages.isEmpty()) carousel.addView(frame.text("A próxima seleção está sendo preparada.", 14f, 0xFF888888.toInt()).apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(-1, frame.px(120)))
        else packages.forEach { carousel.addView(productCard(it), LinearLayout.LayoutParams(0, -2, 1f).apply { leftMargin = frame.px(8) }) }
        weekly.addView(carousel, LinearLayout.LayoutParams(0, -2, 5f)); stage.addView(weekly, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = frame.px(16) })
        // The deadline comes from the first rotation item only, and 0 means no rotation. The token
        // is captured so that ticks from a screen that has since been replaced stop once
        // HypeServices.token changes.
        val end = packages.firstOrNull()?.optLong("ends") ?: 0; val token = HypeServices.token; var expired = false
        val tick = object : Runnable { override fun run() {
            // Stops the loop quietly once the timer is detached or the captured token no longer
            // matches.
            if (!timer.isAttachedToWindow || HypeServices.token != token) return
            val left = (end - now()).coerceAtLeast(0)
            // For example, 93784 seconds left formats as 1d 02:03:04: 93784/86400 = 1,
            // (93784/3600) % 24 = 2, (93784/60) % 60 = 3 and 93784 % 60 = 4.
            timer.text = if (end == 0L) "NOVA SELEÇÃO EM BREVE" else if (left == 0L) "ROTAÇÃO ENCERRADA" else String.format("TROCA EM %dd %02d:%02d:%02d", left / 86400, (left / 3600) % 24, (left / 60) % 60, left % 60)
            // When the deadline passes, the home screen is refreshed once; the expired flag and
            // the early return keep it from refreshing on every later tick.
            if (end > 0 && left == 0L && !expired) { expired = true; HypeServices.showF1Home(); return }
            timer.postDelayed(this, 1000)
        } }; timer.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener { override fun onViewAttachedToWindow(v: View) { v.post(tick) }; override fun onViewDetachedFromWindow(v: View) { v.removeCallbacks(tick) } })
        // The attach listener starts the tick when the timer enters a window and removes it on
        // detach; this line covers a timer that is already attached when the listener is added.
        if (timer.isAttachedToWindow) timer.post(tick)
        val titleRow = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL }
        val accent = View(activity).apply { background = frame.background(RED, 2) }
        titleRow.addView(accent, LinearLayout.LayoutParams(frame.px(4), frame.px(30)).apply { rightMargin = frame.px(10) })
        val titles = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        titles.addView(frame.text("MAIS VENDIDOS", 20f, bold = true)); titles.addView(frame.text("As compras da cidade nos últimos 30 dias", 11f, 0xFF888888.toInt()))
        // The button passes 14 to navigate, which by default becomes HypeServices.navigateF1(1,
        // 14).
        titleRow.addView(titles, LinearLayout.LayoutParams(0, -2, 1f)); titleRow.addView(frame.button("VER A LOJA  ›") { navigate(14) }, LinearLayout.LayoutParams(frame.px(135), frame.px(34)))
        stage.addView(titleRow, LinearLayout.LayoutParams(-1, frame.px(52)))
        // With no best sellers, the placeholder ends the screen and no product row is added.
        if (best.isEmpty()) { stage.addView(frame.text("Os destaques aparecerão conforme as primeiras compras forem confirmadas.", 13f, 0xFF888888.toInt()), LinearLayout.LayoutParams(-1, frame.px(62))); return }
        val products = LinearLayout(activity); best.forEach { products.addView(productCard(it), LinearLayout.LayoutParams(0, -2, 1f).apply { rightMargin = frame.px(10) }) }
        // Padding with weighted Spaces keeps each card at one sixth of the width; for example,
        // four best sellers get two spacers.
        repeat(6 - best.size) { products.addView(Space(activity), LinearLayout.LayoutParams(0, 1, 1f)) }; stage.addView(products)
    }

    /**
     * Layers a right-aligned cropped image, a HypeF1BannerFade overlay and a text column over the
     * left half, then appends the banner to stage with a fixed height.
     */
    private fun renderBanner(stage: LinearLayout, kicker: String, title: String, detail: String, button: String, image: String, accent: Int = RED, action: () -> Unit) {
        val banner = FrameLayout(activity).apply { background = frame.background(0xFF131313.toInt(), 14, 0xFF282828.toInt()); clipToOutline = true; contentDescription = title }
        // The 0.42 weight of empty space pushes the image into the right 58 percent of the banner.
        val wrap = LinearLayout(activity); wrap.addView(Space(activity), LinearLayout.LayoutParams(0, 1, 0.42f))
        val img = frame.assetImage(image).apply { scaleType = ImageView.ScaleType.CENTER_CROP }; wrap.addView(img, LinearLayout.LayoutParams(0, -1, 0.58f)); banner.addView(wrap, FrameLayout.LayoutParams(-1, -1))
        banner.addView(HypeF1BannerFade(activity), FrameLayout.LayoutParams(-1, -1))
        val content = LinearLayout(activity); val copy = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_VERTICAL; setPadding(frame.px(26), frame.px(16), frame.px(20), frame.px(16)) }
        copy.addView(frame.text(kicker, 11f, accent, true).apply { letterSpacing = 0.15f }, LinearLayout.LayoutParams(-1, frame.px(22))); copy.addView(frame.text(title, 27f, Color.WHITE, true), LinearLayout.LayoutParams(-1, frame.px(40))); copy.addView(frame.text(detail, 13f, 0xFF888888.toInt()).apply { maxLines = 2 }, LinearLayout.LayoutParams(-1, frame.px(38)))
        val ctaButton = frame.button(button, action).apply { setTextSize(TypedValue.COMPLEX_UNIT_PX, frame.px(12.5f).toFloat()); isSingleLine = true; HypeF1ShopStyle.side(this, "gift", Color.WHITE); gravity = Gravity.CENTER; setTextColor(Color.WHITE); background = frame.background(accent, 8); setPadding(frame.px(18), 0, frame.px(18), 0) }
        // Equal weights for the copy column and a trailing Space confine the text to the left
        // half, over the faded part of the image.
        copy.addView(ctaButton, LinearLayout.LayoutParams(-2, frame.px(40)).apply { topMargin = frame.px(10) }); content.addView(copy, LinearLayout.LayoutParams(0, -1, 1f)); content.addView(Space(activity), LinearLayout.LayoutParams(0, 1, 1f)); banner.addView(content, FrameLayout.LayoutParams(-1, -1))
        stage.addView(banner, LinearLayout.LayoutParams(-1, frame.px(196)).apply { bottomMargin = frame.px(12) })
    }

    /**
     * Builds one clickable product card; the badges, price and click action depend on the row's
     * shelf, kind, stock, p30 and ends fields.
     */
    private fun productCard(p: JSONObject): LinearLayout {
        val card = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; background = frame.background(0xFF1B1B1B.toInt(), 10); clipToOutline = true; contentDescription = p.optString("title") }
        val media = FrameLayout(activity); media.background = GradientDrawable(GradientDrawable.Orientation.TL_BR, intArrayOf(0xFF501616.toInt(), 0xFF080808.toInt(), 0xFF301010.toInt()))
        val image = frame.assetImage(p.optString("image")).apply { scaleType = ImageView.ScaleType.FIT_CENTER }; media.addView(image, FrameLayout.LayoutParams(-1, -1))
        // Shelf 1 products get the permanent badge on the image
        if (p.optInt("shelf") == 1) media.addView(HypeF1Shop.permanentBadge(true), FrameLayout.LayoutParams(-2, -2, Gravity.START or Gravity.BOTTOM).apply { setMargins(frame.px(5), 0, 0, frame.px(5)) })
        // The remaining-stock badge appears only on available shelf 1 items, and a negative stock
        // is shown as 0.
        if (p.optInt("shelf") == 1 && p.optInt("available") == 1) media.addView(frame.text("RESTAM ${p.optInt("stock").coerceAtLeast(0)}", 9f, Color.WHITE, true).apply { background = frame.background(RED, 4); setPadding(frame.px(6), frame.px(4), frame.px(6), frame.px(4)) }, FrameLayout.LayoutParams(-2, -2, Gravity.END or Gravity.TOP).apply { setMargins(frame.px(5), frame.px(5), frame.px(5), 0) })
        card.addView(media, LinearLayout.LayoutParams(-1, frame.px(140))); val info = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(frame.px(9), frame.px(6), frame.px(9), frame.px(9)) }
        info.addView(frame.text(p.optString("title"), 11f, bold = true).apply { maxLines = 2 }, LinearLayout.LayoutParams(-1, frame.px(34)))
        // A positive p30 is shown as a formatted coin amount; zero or a missing value shows EM
        // BREVE instead.
        info.addView(if (p.optLong("p30") > 0) frame.coinLabel("", amount(p.optLong("p30")), 12f) else frame.text("EM BREVE", 11f, 0xFF888888.toInt()), LinearLayout.LayoutParams(-1, frame.px(26)))
        // An expired rotation item refreshes the home; packages open the package view; anything else opens in the shop
        val open = {
            if (p.optInt("shelf") == 1 && p.optLong("ends") > 0 && now() >= p.optLong("ends")) HypeServices.showF1Home()
            else if (p.optInt("kind") == 12) openPackage()
            else HypeF1Shop.openFromHome(p)
        }
        // Taps are ignored while HypeServices.waiting is set, so no second open starts during a
        // pending request.
        val priceAction = FrameLayout(activity).apply { background = frame.background(0xFF272727.toInt(), 8); isFocusable = true; contentDescription = "Ver produto"; setOnClickListener { if (!HypeServices.waiting) open() } }
        val label: TextView = frame.text("VER PRODUTO", 11.5f, Color.WHITE, true).apply { isSingleLine = true; HypeF1ShopStyle.side(this, "cart-shopping", Color.WHITE) }
        priceAction.addView(label, FrameLayout.LayoutParams(-2, -2, Gravity.CENTER)); info.addView(priceAction, LinearLayout.LayoutParams(-1, frame.px(34))); card.addView(info); return card
    }

}
