/*
 * Phone-wide app state (which app is on screen, bank balance, duty flags) and the system apps that
 * have no file of their own: Banco (balance, transfer, Pix key), Câmera and Galeria (with photo edit
 * and wallpaper from a photo).
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Typeface
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import java.io.File
import java.text.NumberFormat
import java.util.Locale

/**
 * Holds the phone-wide state in one object: the visible app, the bank balance with the time it was
 * last synced, the Pix key and the last lookup, a payment lock and the duty flags. The Banco,
 * Câmera and Galeria screens build their views from that state. Server pushes reach it through
 * onBank, which updates the state and, when Banco is on screen, rebuilds it.
 */
object HypePhoneApps {
    var currentApp: String = ""
        /**
         * The explicit setCurrentApp below would have the same JVM signature as the property's
         * generated setter, so the setter is renamed to assignCurrentApp. Without this the two
         * would clash.
         */
        @JvmName("assignCurrentApp") set
    fun setCurrentApp(v: String) { currentApp = v }

    /**
     * Only onBank writes bankSaldo and bankDataAt, and resetAccount clears them. bankDataAt == 0
     * means no balance has arrived yet.
     */
    var bankSaldo = 0; private set
    var bankDataAt = 0L; private set
    private var pixKey = ""
    private var lookup: JSONObject? = null
    /**
     * This is the lock for beginPayment. It is cleared by cancelPayment, by any bank push that
     * carries a saldo, and by resetAccount.
     */
    private var paying = false
    var policeDuty = false
    var samuDuty = false

    /**
     * Clears every account field back to its start value, including the visible app and both duty
     * flags.
     */
    fun resetAccount() { bankSaldo = 0; bankDataAt = 0L; pixKey = ""; lookup = null; paying = false; policeDuty = false; samuDuty = false; currentApp = "" }

    /**
     * Formats whole reais with Brazilian grouping, so 1234567 becomes "R$ 1.234.567". A new
     * formatter is built on each call.
     */
    fun money(v: Int): String = "R$ " + NumberFormat.getIntegerInstance(Locale("pt", "BR")).format(v.toLong())
    /**
     * Sends a bank sync action with amount 0 and empty strings. Nothing here waits for a reply.
     */
    fun requestBank() { PhoneBridge.phoneAction(PhoneBridge.APP_BANK, PhoneBridge.BK_SYNC, 0, "", "") }
    /** One payment at a time (iFood); false while another one is in flight. */
    fun beginPayment(): Boolean { if (paying) return false; paying = true; return true }
    fun cancelPayment() { paying = false }
    fun stopMusic() { runCatching { HypePhoneSpotify.stop() } }
    fun discador(a: Activity, scr: FrameLayout) = HypePhoneDialer.build(a, scr)

    /** Push "bank": {saldo, pixKey, lookup{key,name}, msg}. */
    fun onBank(p: JSONObject) {
        // A saldo value updates the balance, stamps it with elapsedRealtime (a monotonic clock
        // that ignores wall-clock changes) and releases the payment lock. It then tells the food
        // app the wallet changed; any failure in that call is swallowed.
        if (p.has("saldo")) { bankSaldo = p.optInt("saldo"); bankDataAt = SystemClock.elapsedRealtime(); paying = false; runCatching { HypePhoneFood.onWalletUpdated() } }
        if (p.has("pixKey")) pixKey = p.optString("pixKey")
        // The lookup is replaced only when the push carries a lookup object. Otherwise the
        // previous result stays on screen.
        p.optJSONObject("lookup")?.let { lookup = it }
        // optString yields "" for a missing msg, so no toast is shown in that case.
        p.optString("msg").takeIf { it.isNotEmpty() }?.let { HypePhone.appToast(it) }
        // The bank page is rebuilt only while it is the current app and the phone is open, so its
        // views pick up the new values.
        if (currentApp == "bank" && HypePhone.isOpen()) HypePhone.reopenApp()
    }

    private fun t(a: Activity, s: String, size: Float, color: Int, bold: Boolean = false) = TextView(a).apply { text = s; textSize = size; setTextColor(color); if (bold) typeface = Typeface.DEFAULT_BOLD }
    /**
     * This builds a bold, centred, clickable label padded 12dp top and bottom, used as a button.
     */
    private fun btn(a: Activity, s: String, bg: Int, fg: Int = Color.WHITE, click: () -> Unit) = t(a, s, 15f, fg, true).apply { gravity = Gravity.CENTER; background = HypePhone.rbg(bg, 999f); setPadding(0, HypePhone.dpx(12f), 0, HypePhone.dpx(12f)); setOnClickListener { click() } }
    /**
     * With digits set, the field takes only plain digits: TYPE_CLASS_NUMBER without flags allows
     * no sign and no decimal point.
     */
    private fun field(a: Activity, hint: String, digits: Boolean = false) = HypeEditText(a).apply { this.hint = hint; setSingleLine(true); textSize = 15f; if (digits) inputType = android.text.InputType.TYPE_CLASS_NUMBER; background = HypePhone.rbg(0xFFFFFFFF.toInt(), 12f); setPadding(HypePhone.dpx(12f), HypePhone.dpx(10f), HypePhone.dpx(12f), HypePhone.dpx(10f)) }

    // ---------------------------------------------------------------- Banco
    fun bank(a: Activity, scr: FrameLayout) {
        val green = 0xFF0B6E4F.toInt(); val ink = 0xFF1C1C1E.toInt()
        val col = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(HypePhone.dpx(18f), HypePhone.statusBarHeight(), HypePhone.dpx(18f), HypePhone.bottomGestureInset) }
        val head = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; background = HypePhone.rbg(green, 22f); setPadding(HypePhone.dpx(18f), HypePhone.dpx(16f), HypePhone.dpx(18f), HypePhone.dpx(18f)) }
        head.addView(t(a, "Hype Bank", 15f, 0xCCFFFFFF.toInt(), true))
        head.addView(t(a, "Saldo disponível", 12f, 0xAAFFFFFF.toInt()).apply { setPadding(0, HypePhone.dpx(12f), 0, 0) })
        // Shows "Consultando..." until the first push with a saldo sets bankDataAt.
        head.addView(t(a, if (bankDataAt == 0L) "Consultando..." else money(bankSaldo), 28f, Color.WHITE, true))
        col.addView(head)
        col.addView(t(a, "Transferência", 17f, ink, true).apply { setPadding(0, HypePhone.dpx(18f), 0, HypePhone.dpx(8f)) })
        val to = field(a, "Número ou chave Pix"); val value = field(a, "Valor (R$)", true)
        col.addView(to); col.addView(value, LinearLayout.LayoutParams(-1, -2).apply { topMargin = HypePhone.dpx(8f) })
        col.addView(btn(a, "Transferir", green) {
            // A blank, non-numeric or Int-overflowing value falls back to 0, which the range check
            // below then rejects.
            val dest = to.text.toString().trim(); val v = value.text.toString().toIntOrNull() ?: 0
            when {
                dest.isEmpty() -> HypePhone.appToast("Informe o destino")
                // Both ends are inclusive: 1 and 1000000 pass, 0 and 1000001 fail.
                v !in 1..1_000_000 -> HypePhone.appToast("Valor permitido: R$ 1 a R$ 1.000.000")
                // The balance check runs only after a sync. Before the first saldo arrives, any
                // amount in range goes to the server unchecked.
                bankDataAt != 0L && v > bankSaldo -> HypePhone.appToast("Saldo insuficiente no banco")
                // A destination that passes validPhone is sent normalised; anything else is sent
                // as typed. The when has no subject, so this branch needs phoneAction to return
                // true. If it returns false, no branch matches and nothing is shown.
                PhoneBridge.phoneAction(PhoneBridge.APP_BANK, PhoneBridge.BK_TRANSFER, v, if (HypePhone.validPhone(dest)) HypePhone.normPhone(dest) else dest, "") -> HypePhone.appToast("Transferência enviada")
            }
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = HypePhone.dpx(10f) })
        col.addView(t(a, "Chave Pix", 17f, ink, true).apply { setPadding(0, HypePhone.dpx(18f), 0, HypePhone.dpx(8f)) })
        col.addView(t(a, if (pixKey.isEmpty()) "Você ainda não tem uma chave Pix." else "Sua chave: $pixKey", 14f, 0xFF3C3C43.toInt()))
        // The create button appears only while no Pix key is known.
        if (pixKey.isEmpty()) col.addView(btn(a, "Criar chave Pix", green) { PhoneBridge.phoneAction(PhoneBridge.APP_BANK, PhoneBridge.BK_CREATE_PIX, 0, "", "") }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = HypePhone.dpx(8f) })
        val key = field(a, "Consultar chave Pix")
        col.addView(key, LinearLayout.LayoutParams(-1, -2).apply { topMargin = HypePhone.dpx(10f) })
        col.addView(btn(a, "Consultar", 0xFF3A3A3C.toInt()) { val k = key.text.toString().trim(); if (k.isEmpty()) HypePhone.appToast("Informe a chave") else PhoneBridge.phoneAction(PhoneBridge.APP_BANK, PhoneBridge.BK_PIX_LOOKUP, 0, k, "") }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = HypePhone.dpx(8f) })
        // Underscores in the returned name become spaces, so a name of "Loja_Central" shows as
        // "Loja Central". An empty name shows "chave não encontrada" after the key.
        lookup?.let { col.addView(t(a, it.optString("key") + ": " + it.optString("name").replace('_', ' ').ifEmpty { "chave não encontrada" }, 14f, ink).apply { setPadding(0, HypePhone.dpx(8f), 0, 0) }) }
        scr.addView(ScrollView(a).apply { addView(col) }, FrameLayout.LayoutParams(-1, -1))
    }

    // ---------------------------------------------------------------- Câmera
    fun cameraPage(a: Activity, scr: FrameLayout) {
        // Turns the camera on for both the server and the native side, starting in mode 1. The
        // selfie toggle switches between modes 1 and 2.
        PhoneBridge.phoneAction(0, PhoneBridge.SYS_CAMERA, 1, "", ""); PhoneBridge.nativeSetPhoneCamera(1)
        var selfie = false
        // Ties cleanup to the screen's detach. When scr leaves the window, the native camera goes
        // to 0, the server is told the camera is off and the camera labels are shown again.
        scr.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}
            override fun onViewDetachedFromWindow(v: View) { PhoneBridge.nativeSetPhoneCamera(0); PhoneBridge.phoneAction(0, PhoneBridge.SYS_CAMERA, 0, "", ""); HypePhoneCameraLabels.setHidden(false) }
        })
        // The labels stay hidden only while this page is attached; the detach listener above
        // restores them.
        HypePhoneCameraLabels.setHidden(true)
        val bar = LinearLayout(a).apply { gravity = Gravity.CENTER; setBackgroundColor(0xCC000000.toInt()); setPadding(0, HypePhone.dpx(16f), 0, HypePhone.bottomGestureInset + HypePhone.dpx(8f)) }
        bar.addView(HypePhoneIcons.make(a, "gallery", HypePhone.dpx(34f), Color.WHITE) { HypePhone.launchApp("Galeria") }.apply { contentDescription = "Galeria" }, LinearLayout.LayoutParams(0, HypePhone.dpx(34f), 1f))
        bar.addView(View(a).apply { contentDescription = "Tirar foto"; background = HypePhone.rbg(Color.WHITE, 999f); setOnClickListener { shutter(a) } }, LinearLayout.LayoutParams(HypePhone.dpx(66f), HypePhone.dpx(66f)))
        bar.addView(HypePhoneIcons.make(a, "camera", HypePhone.dpx(34f), Color.WHITE) { selfie = !selfie; PhoneBridge.nativeSetPhoneCamera(if (selfie) 2 else 1) }.apply { contentDescription = "Selfie" }, LinearLayout.LayoutParams(0, HypePhone.dpx(34f), 1f))
        scr.addView(bar, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
    }

    /** Shutter: the server answers with cameraShutter (sound); the game view under the phone is saved to the gallery. */
    private fun shutter(a: Activity) {
        PhoneBridge.phoneAction(0, PhoneBridge.SYS_CAMERA_SHUTTER, 0, "", "")
        val root = a.window.decorView.rootView
        // createBitmap throws on a zero width or height, so each dimension is kept at 1 or more,
        // for example before layout.
        val w = root.width.coerceAtLeast(1); val h = root.height.coerceAtLeast(1)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        // Taken before the draw and used only to decide whether to show the result toast.
        val phone = HypePhone.screenHost()?.rootView
        // Only the first child of the content frame is drawn, which leaves out later-added views
        // such as the phone. If the draw fails, the error is swallowed and the blank bitmap is
        // still saved.
        runCatching { (a.findViewById<View>(android.R.id.content) as? FrameLayout)?.getChildAt(0)?.draw(Canvas(bmp)) }
        // Photos are kept per account under the app's private files directory. mkdirs is a no-op
        // when the folder exists.
        val dir = File(a.filesDir, "hypephone_photos/${HypePhone.accountId}").apply { mkdirs() }
        // A timestamp plus a random UUID keeps two shots in the same millisecond from sharing a
        // name. ok reflects only whether the JPEG (quality 88) was written.
        val ok = runCatching { File(dir, "ph_${System.currentTimeMillis()}_${java.util.UUID.randomUUID()}.jpg").outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 88, it) } }.isSuccess
        if (phone != null) HypePhone.appToast(if (ok) "Foto salva" else "Não foi possível salvar a foto")
    }

    // ---------------------------------------------------------------- Galeria
    fun gallery(a: Activity, scr: FrameLayout) {
        val col = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setPadding(HypePhone.dpx(10f), HypePhone.statusBarHeight(), HypePhone.dpx(10f), HypePhone.bottomGestureInset) }
        col.addView(t(a, "Fotos", 28f, Color.BLACK, true).apply { setPadding(HypePhone.dpx(6f), 0, 0, HypePhone.dpx(10f)) })
        val files = HypePhoneMedia.files(a)
        if (files.isEmpty()) col.addView(t(a, "Nenhuma foto. Use a Câmera para tirar uma.", 15f, Color.GRAY).apply { setPadding(HypePhone.dpx(6f), HypePhone.dpx(20f), 0, 0) })
        val grid = GridLayout(a).apply { columnCount = 3 }
        // Three cells share the screen width minus 26dp. For example, sw 1080 with dpx(26f) = 78
        // gives (1080 - 78) / 3 = 334 px per cell.
        val cell = (HypePhone.sw - HypePhone.dpx(26f)) / 3
        // Each tap opens that photo on a fresh black page. Its back action relaunches Galeria, so
        // the grid is rebuilt and reflects deletions and new edits.
        for (f in files) grid.addView(ImageView(a).apply { scaleType = ImageView.ScaleType.CENTER_CROP; contentDescription = f.name; HypePhoneMedia.thumbnail(this, f); setOnClickListener { HypePhone.openPageFresh({ act, s -> photo(act, s, f) }, 0 to Color.BLACK) { HypePhone.launchApp("Galeria") } } }, GridLayout.LayoutParams().apply { width = cell; height = cell; setMargins(1, 1, 1, 1) })
        col.addView(grid)
        scr.addView(ScrollView(a).apply { addView(col) }, FrameLayout.LayoutParams(-1, -1))
    }

    private fun photo(a: Activity, scr: FrameLayout, f: File) {
        // Marks the photo page as part of the gallery app.
        HypePhoneApps.currentApp = "gallery"
        scr.addView(ImageView(a).apply { scaleType = ImageView.ScaleType.FIT_CENTER; HypePhoneMedia.thumbnail(this, f) }, FrameLayout.LayoutParams(-1, -1))
        val bar = LinearLayout(a).apply { gravity = Gravity.CENTER; setBackgroundColor(0xCC000000.toInt()); setPadding(0, HypePhone.dpx(10f), 0, HypePhone.bottomGestureInset) }
        fun action(s: String, click: () -> Unit) = bar.addView(t(a, s, 13f, Color.WHITE, true).apply { gravity = Gravity.CENTER; setOnClickListener { click() } }, LinearLayout.LayoutParams(0, HypePhone.dpx(40f), 1f))
        action("Editar") { HypePhone.openPageFresh({ act, s -> edit(act, s, f) }, 0 to Color.BLACK) { HypePhone.launchApp("Galeria") } }
        action("Papel de parede") {
            // The tapped index w selects the targets. Index 0 sets home only, index 1 sets lock
            // only, and index 2 makes both w != 1 and w != 0 true, so it sets both.
            HypeSheet.Builder(a).setTitle("Usar como papel de parede").setItems(arrayOf("Tela inicial", "Tela bloqueada", "Ambas")) { _, w ->
                if (HypePhoneShell.setPhotoWallpaper(a, f, w != 1, w != 0)) HypePhone.appToast("Papel de parede definido") else HypePhone.appToast("Não foi possível definir")
            }.show()
        }
        // The delete result is not checked; Galeria is relaunched in either case.
        action("Apagar") { HypeSheet.Builder(a).setTitle("Apagar foto?").setNegativeButton("Cancelar", null).setPositiveButton("Apagar") { _, _ -> f.delete(); HypePhone.launchApp("Galeria") }.show() }
        scr.addView(bar, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
    }

    /** Photo edit: filter, square crop and caption; saved as a new photo. */
    private fun edit(a: Activity, scr: FrameLayout, f: File) {
        // The state is immutable and replaced with copy on every change. The Salvar handler reads
        // the latest value.
        var state = HypePhotoEditModel.State()
        val preview = ImageView(a).apply { scaleType = ImageView.ScaleType.FIT_CENTER; HypePhoneMedia.thumbnail(this, f) }
        // Only the filter is previewed, as a colour matrix on the ImageView. Crop and caption take
        // effect only when saved.
        fun tint() { preview.colorFilter = android.graphics.ColorMatrixColorFilter(HypePhotoEditModel.matrix(state.filter)) }
        scr.addView(preview, FrameLayout.LayoutParams(-1, -1))
        val panel = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(0xDD000000.toInt()); setPadding(HypePhone.dpx(12f), HypePhone.dpx(10f), HypePhone.dpx(12f), HypePhone.bottomGestureInset) }
        val chips = LinearLayout(a)
        for (flt in HypePhotoEditModel.Filter.values()) chips.addView(t(a, flt.title, 13f, Color.WHITE, true).apply { gravity = Gravity.CENTER; setOnClickListener { state = state.copy(filter = flt); tint() } }, LinearLayout.LayoutParams(0, HypePhone.dpx(34f), 1f))
        // Sets a 1:1 crop in the state. The preview does not change.
        chips.addView(t(a, "Quadrado", 13f, Color.WHITE, true).apply { gravity = Gravity.CENTER; setOnClickListener { state = state.copy(crop = HypePhotoEditModel.aspect(1f)) } }, LinearLayout.LayoutParams(0, HypePhone.dpx(34f), 1f))
        panel.addView(chips)
        val caption = field(a, "Legenda")
        panel.addView(caption, LinearLayout.LayoutParams(-1, -2).apply { topMargin = HypePhone.dpx(6f) })
        panel.addView(btn(a, "Salvar", 0xFF0A84FF.toInt()) {
            // The caption is cut to its first 80 characters before saving.
            state = state.copy(text = caption.text.toString().take(80))
            val dir = File(a.filesDir, "hypephone_photos/${HypePhone.accountId}")
            // On success the user is told and Galeria is relaunched to list the new file. On any
            // exception only a failure toast is shown and the page stays open.
            runCatching { HypePhotoEditFiles.save(f, dir, state) { false } }.onSuccess { HypePhone.appToast("Foto editada salva"); HypePhone.launchApp("Galeria") }.onFailure { HypePhone.appToast("Não foi possível salvar") }
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = HypePhone.dpx(8f) })
        scr.addView(panel, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
    }

    // ---------------------------------------------------------------- accessory grid (search watcher)
    class Acc(val id: Int, val name: String, val category: String, val price: Int)
    /**
     * Clears and refills the grid on every call, so it can run on each change to the search query
     * or category.
     */
    fun acessoriosRender(grid: GridLayout, list: List<Acc>, a: Activity, chipOff: Int, cw: Int, inkOff: Int, cat: Ref.ObjectRef<String>, query: String) {
        grid.removeAllViews()
        /**
         * A null or empty category matches every item. The query is a case-insensitive substring
         * test on the name, and an empty query matches all items.
         */
        for (item in list.filter { (cat.element.isNullOrEmpty() || it.category == cat.element) && (query.isEmpty() || it.name.contains(query, true)) })
            /**
             * Each cell is a cw by cw square showing the name and price. A tap sends action 1 with
             * the item id to the native accessory code.
             */
            grid.addView(t(a, item.name + "\n" + money(item.price), 12f, inkOff).apply { gravity = Gravity.CENTER; background = HypePhone.rbg(chipOff, 14f); setOnClickListener { AccessoryBridge.nativeAccAction(1, item.id, 0) } }, GridLayout.LayoutParams().apply { width = cw; height = cw })
    }
}
