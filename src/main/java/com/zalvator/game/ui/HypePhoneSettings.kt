/*
 * Phone settings (airplane mode, ring profile, vibration, notification sound) and the "Ajustes" app:
 * sounds and ringtone, wallpaper, passcode and face unlock, language, redo setup, buy a number.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Vibrator
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import com.zalvator.launcher.util.HypeLanguage
import org.json.JSONObject

object HypePhoneSettings {
    /**
     * In-memory only, so it returns to off when the process restarts.
     */
    private var airplaneOn = false
    /**
     * The values read here are "normal", "vibrate" and "" (Foco). Any other value behaves like
     * Foco for ringFor and notifySound, but still shows banners.
     */
    private var ringProfile = "normal"
    /**
     * "" is the root Ajustes list. "sons", "wall", "code", "lang" and "number" select a subpage in
     * build().
     */
    private var page = ""
    /**
     * True from a successful SYS_SET_NUMBER send until onNumberPush. While it is set, the buy
     * button ignores taps and shows the waiting text.
     */
    private var numberWaiting = false
    /**
     * Created on the first beep and reused after that, so each notification does not allocate a
     * new ToneGenerator.
     */
    private var tone: ToneGenerator? = null
    /**
     * Text of the two number fields, kept across page rebuilds and cleared only after a successful
     * purchase.
     */
    var numberDraft = ""
    var numberConfirm = ""

    fun airplane(): Boolean = airplaneOn
    /**
     * Only flips the flag and toasts. Callers learn the state through airplane() or
     * blockedByAirplane().
     */
    fun setAirplane(on: Boolean) { airplaneOn = on; HypePhone.appToast(if (on) "Modo avião ativado" else "Modo avião desativado") }
    /** True while airplane mode blocks a request; `real` requests are background syncs and fail silently. */
    @JvmOverloads fun blockedByAirplane(real: Boolean = false): Boolean {
        if (!airplaneOn) return false
        // User actions get a toast. Background syncs pass real = true and are refused silently.
        if (!real) HypePhone.appToast("Ação indisponível no modo avião.")
        return true
    }
    fun profile(): String = ringProfile
    /**
     * Leaving "normal" cuts off a beep that may still be sounding.
     */
    fun setProfile(p: String) { ringProfile = p; if (p != "normal") stopNotifySound() }
    /** Rings for this caller: always in normal mode, only for saved contacts in Foco. */
    fun ringFor(phone: String): Boolean = ringProfile == "normal" || (ringProfile == "" && HypePhone.contacts.containsKey(phone))
    /**
     * Foco ("") is the only shown profile that does not vibrate.
     */
    fun vibrates(): Boolean = ringProfile == "vibrate" || ringProfile == "normal"
    fun banners(): Boolean = ringProfile != ""
    private fun vibrator(): Vibrator? = HypePhone.activity()?.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
    @Suppress("DEPRECATION")
    fun vibrate(pattern: LongArray, repeat: Int): Boolean { if (!vibrates()) return false; val v = vibrator() ?: return false; return runCatching { v.vibrate(pattern, repeat) }.isSuccess }
    fun stopVibrate() { runCatching { vibrator()?.cancel() } }
    /** Short notification beep in normal mode. */
    fun notifySound() {
        // Vibrate mode gets one 180 ms buzz (pattern 0 delay, 180 on, no repeat). Foco gets
        // nothing.
        if (ringProfile != "normal") { if (ringProfile == "vibrate") vibrate(longArrayOf(0, 180), -1); return }
        val a = HypePhone.activity() ?: return
        // A further gate from the game's own audio settings, checked after the ring profile.
        if (!HypeUiAudio.notificationsEnabled(a)) return
        // ToneGenerator at volume 70 on the notification stream. Each beep is 160 ms, and creation
        // or playback failures are swallowed.
        runCatching { (tone ?: ToneGenerator(AudioManager.STREAM_NOTIFICATION, 70).also { tone = it }).startTone(ToneGenerator.TONE_PROP_ACK, 160) }
    }
    fun stopNotifySound() { runCatching { tone?.stopTone() } }

    // ---------------------------------------------------------------- Ajustes
    private const val BG = 0xFFF2F2F7.toInt()
    /**
     * A plain TextView factory used by every row and title on these pages.
     */
    private fun t(a: Activity, s: String, size: Float, color: Int = Color.BLACK, bold: Boolean = false) = TextView(a).apply { text = s; textSize = size; setTextColor(color); if (bold) typeface = Typeface.DEFAULT_BOLD }
    /**
     * Sets the page before rebuilding so build() picks the right branch. The back handler goes
     * from a subpage to the root and from the root to the phone home.
     */
    private fun go(p: String) { page = p; HypePhone.openPageFresh(GoBuildReference(this), BG to BG) { if (page.isEmpty()) HypePhone.home() else go("") } }

    /**
     * Each subpage branch adds its content and returns through done(). Only the root list falls
     * through to the code after the when.
     */
    fun build(a: Activity, scr: FrameLayout) {
        HypePhoneApps.setCurrentApp("ajustes")
        val col = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(BG); setPadding(HypePhone.dpx(16f), HypePhone.statusBarHeight(), HypePhone.dpx(16f), HypePhone.bottomGestureInset) }
        // A back link shown only on subpages. It returns to the root through go("").
        if (page.isNotEmpty()) col.addView(t(a, "‹ Ajustes", 16f, 0xFF007AFF.toInt()).apply { setPadding(0, 0, 0, HypePhone.dpx(8f)); setOnClickListener { go("") } })
        col.addView(t(a, when (page) { "sons" -> "Sons"; "wall" -> "Papel de parede"; "code" -> "Código"; "lang" -> "Idioma"; "number" -> "Comprar número"; else -> "Ajustes" }, 30f, bold = true).apply { setPadding(0, 0, 0, HypePhone.dpx(14f)) })
        val card = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; background = HypePhone.rbg(Color.WHITE, 14f) }
        // A local helper that always appends to `card`. Each branch adds `card` to `col` once its
        // rows are in.
        fun row(title: String, value: String = "", click: () -> Unit) = card.addView(LinearLayout(a).apply {
            gravity = Gravity.CENTER_VERTICAL; setPadding(HypePhone.dpx(14f), HypePhone.dpx(13f), HypePhone.dpx(14f), HypePhone.dpx(13f)); setOnClickListener { click() }
            addView(t(a, title, 16f), LinearLayout.LayoutParams(0, -2, 1f)); addView(t(a, "$value  ›", 15f, 0xFF8E8E93.toInt()))
        })
        when (page) {
            "sons" -> {
                // Ringtones are 1-based, so NAMES[0] is tone 1. Tapping saves the tone, plays a
                // preview and rebuilds the page so the check mark moves.
                HypePhoneRing.NAMES.forEachIndexed { i, name -> row(name, if (HypePhoneRing.tone(a) == i + 1) "✓" else "") { HypePhoneRing.setTone(a, i + 1); HypePhoneRing.preview(a, i + 1); go("sons") } }
                col.addView(card)
                col.addView(t(a, "Volume do toque", 13f, 0xFF6D6D72.toInt()).apply { setPadding(HypePhone.dpx(4f), HypePhone.dpx(18f), 0, HypePhone.dpx(6f)) })
                // The ring volume runs from 0 to 100. Changes go through AjustesSeekListener.
                col.addView(SeekBar(a).apply { max = 100; progress = HypePhoneRing.volume(a); contentDescription = "Volume do toque"; setOnSeekBarChangeListener(AjustesSeekListener(a)) })
                return done(a, scr, col)
            }
            "wall" -> {
                // The default is HypePhoneShell.WALL when nothing is saved.
                val cur = HypePhoneShell.prefs(a).getString("wall", HypePhoneShell.WALL)
                // Six fixed wallpaper assets, labelled 1 to 6 by position. Choosing one also
                // removes "wall_lock" from the same preferences.
                listOf(9, 28, 20, 14, 22, 30).forEachIndexed { i, n -> val key = "quasar/wallpapers/b$n.webp"; row("Papel de parede ${i + 1}", if (cur == key) "✓" else "") { HypePhoneShell.prefs(a).edit().putString("wall", key).remove("wall_lock").apply(); go("wall") } }
                row("Escolher da Galeria") { HypePhone.launchApp("Galeria") }
                col.addView(card); return done(a, scr, col)
            }
            "code" -> {
                val on = HypePhoneLock.pinOn(a)
                // Shown only while a PIN exists. Removing it rebuilds the page so the row
                // disappears.
                if (on) row("Desativar código") { HypePhoneLock.clearPin(a); HypePhone.appToast("Código removido"); go("code") }
                val entry = HypePhoneLock.PinEntry(a, dark = false, onDone = null)
                // Held in the closure that onDone captures, so it survives between the two
                // entries. A page rebuild starts it over as null.
                var first: String? = null
                // The first code is stored and the pad is cleared for confirmation. A matching
                // second code is saved and the page returns to the root. A different code resets
                // `first`, so 1234 followed by 1243 means starting over.
                entry.onDone = { code -> if (first == null) { first = code; entry.clear(); entry.setSub("Confirme o código") } else if (first == code) { HypePhoneLock.setPin(a, code); HypePhone.appToast("Código salvo"); go("") } else { first = null; entry.fail("Os códigos não são iguais. Comece de novo.") } }
                entry.setSub(if (on) "Digite um novo código" else "Crie um código de 4 números")
                // Toggles face unlock and rebuilds so the label shows the new state.
                row(if (HypePhoneLock.faceOn(a)) "Desativar desbloqueio facial" else "Ativar desbloqueio facial") { HypePhoneLock.setFace(a, !HypePhoneLock.faceOn(a)); go("code") }
                col.addView(card); col.addView(entry, LinearLayout.LayoutParams(-1, -2).apply { topMargin = HypePhone.dpx(16f) })
                return done(a, scr, col)
            }
            "lang" -> {
                for (tag in listOf("pt-BR", "es", "en")) row(HypePhoneSetup.languageName(tag), if (HypeLanguage.normalize(HypeLanguage.get(a)) == tag) "✓" else "") { HypePhoneSetup.applyLanguage(a, tag); go("lang") }
                col.addView(card); return done(a, scr, col)
            }
            "number" -> { numberPage(a, col); return done(a, scr, col) }
        }
        card.addView(LinearLayout(a).apply {
            gravity = Gravity.CENTER_VERTICAL; setPadding(HypePhone.dpx(14f), HypePhone.dpx(9f), HypePhone.dpx(14f), HypePhone.dpx(9f))
            addView(t(a, "Modo avião", 16f), LinearLayout.LayoutParams(0, -2, 1f))
            // The only control that does not use row(). The switch writes straight through
            // setAirplane.
            addView(android.widget.Switch(a).apply { isChecked = airplaneOn; contentDescription = "Modo avião"; setOnCheckedChangeListener { _, c -> setAirplane(c) } })
        })
        // tone() is 1-based, hence the -1 when indexing NAMES.
        row("Sons", HypePhoneRing.NAMES[HypePhoneRing.tone(a) - 1]) { go("sons") }
        row("Papel de parede") { go("wall") }
        row("Código", if (HypePhoneLock.pinOn(a)) "Ativado" else "Desativado") { go("code") }
        row("Idioma", HypePhoneSetup.languageName(HypeLanguage.get(a))) { go("lang") }
        row("Meu número", HypePhone.fmtPhone(HypePhone.accountPhone)) { go("number") }
        // Resets setup and relocks the phone, so the setup flow runs again from the lock screen.
        row("Refazer configuração") { HypePhoneSetup.reset(a); HypePhone.relock() }
        col.addView(card)
        done(a, scr, col)
    }
    /**
     * Every page ends in a ScrollView filling the screen.
     */
    private fun done(a: Activity, scr: FrameLayout, col: LinearLayout) = scr.addView(ScrollView(a).apply { addView(col) }, FrameLayout.LayoutParams(-1, -1))

    /** Buy a number: typed twice, then SYS_SET_NUMBER; the server answers numberResult {ok, phone, msg}. */
    private fun numberPage(a: Activity, col: LinearLayout) {
        col.addView(t(a, "Número atual: " + HypePhone.fmtPhone(HypePhone.accountPhone), 15f, 0xFF3C3C43.toInt()))
        fun field(hint: String) = HypeEditText(a).apply { this.hint = hint; setSingleLine(true); inputType = android.text.InputType.TYPE_CLASS_NUMBER; background = HypePhone.rbg(Color.WHITE, 12f); setPadding(HypePhone.dpx(12f), HypePhone.dpx(10f), HypePhone.dpx(12f), HypePhone.dpx(10f)) }
        // Both fields start from the stored drafts, so text typed earlier survives a page rebuild.
        val draft = field("Novo número (9 dígitos)").apply { setText(numberDraft); addTextChangedListener(NumberPurchaseDraftWatcher()) }
        val confirm = field("Repita o número").apply { setText(numberConfirm); addTextChangedListener(NumberPurchaseConfirmWatcher()) }
        // Shows the draft formatted through fmtPhone, or a hint while it is blank.
        val summary = t(a, if (numberDraft.isBlank()) "Digite acima" else HypePhone.fmtPhone(numberDraft), 20f, bold = true)
        draft.addTextChangedListener(NumberPurchaseSummaryWatcher(summary))
        col.addView(draft, LinearLayout.LayoutParams(-1, -2).apply { topMargin = HypePhone.dpx(12f) })
        col.addView(confirm, LinearLayout.LayoutParams(-1, -2).apply { topMargin = HypePhone.dpx(8f) })
        col.addView(summary.apply { setPadding(0, HypePhone.dpx(12f), 0, HypePhone.dpx(12f)) })
        col.addView(t(a, if (numberWaiting) "Aguardando confirmação…" else "Comprar número", 16f, Color.WHITE, true).apply {
            gravity = Gravity.CENTER; background = HypePhone.rbg(0xFF007AFF.toInt(), 999f); setPadding(0, HypePhone.dpx(12f), 0, HypePhone.dpx(12f))
            setOnClickListener {
                // The draft is normalized first, and only this normalized form is checked and
                // sent.
                val n = HypePhone.normPhone(numberDraft)
                // Checks run in order. A pending purchase ignores the tap. Fewer or more than 9
                // digits toasts. A confirmation that differs after normalization toasts. Otherwise
                // the request is sent, and only if phoneAction returns true does the page switch
                // to waiting. If it returns false nothing happens.
                when {
                    numberWaiting -> {}
                    n.length != 9 -> HypePhone.appToast("Informe um número de 9 dígitos")
                    n != HypePhone.normPhone(numberConfirm) -> HypePhone.appToast("Os números não são iguais")
                    // Keeps page = "number" so the rebuilt page is this one, now showing
                    // "Aguardando confirmação…".
                    PhoneBridge.phoneAction(0, PhoneBridge.SYS_SET_NUMBER, 0, n, "") -> { numberWaiting = true; page = "number"; HypePhone.openPageFresh(NumberPurchaseBuildReference(this@HypePhoneSettings), BG to BG) { go("") } }
                }
            }
        })
    }
    fun onNumberPush(p: JSONObject) {
        // Cleared on both outcomes, so the button works again after a failure.
        numberWaiting = false
        // Only success clears the drafts. On failure the typed number stays in the fields.
        if (p.optBoolean("ok")) { numberDraft = ""; numberConfirm = ""; HypePhone.appToast("Número comprado: " + HypePhone.fmtPhone(p.optString("phone"))) }
        else HypePhone.appToast(p.optString("msg").ifEmpty { "Não foi possível comprar o número" })
        // Rebuilds only if Ajustes is the current app and the phone is open. Success and failure
        // use different page builders.
        if (HypePhoneApps.currentApp == "ajustes" && HypePhone.isOpen()) HypePhone.openPageFresh(if (p.optBoolean("ok")) OnNumberPushBuildReference(this) else OnNumberPushThirdBuildReference(this), BG to BG) { go("") }
    }
}
