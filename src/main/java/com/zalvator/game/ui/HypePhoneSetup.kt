/*
 * Runs a five-step first-run wizard over the phone screen. build picks a step from the shared
 * stage counter, and each step draws its own view tree into the supplied FrameLayout through
 * frame, which also plays the slide animation. Steps move forward or back only through go, which
 * records the direction, drops a half-entered passcode and calls HypePhone.relock so the screen is
 * drawn again at the new stage. Language, passcode, face and wallpaper choices are saved as soon
 * as each is picked, but the completion flag is written only when the welcome screen is swiped
 * away. All progress lives in object fields, so build restarts at the language step whenever it
 * sees a different account id.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zalvator.launcher.util.HypeLanguage

/**
 * First-run onboarding assistant. After account login it shows
 * language -> passcode -> face unlock -> wallpaper -> welcome, in that order,
 * before the home screen. Completion is stored in the shell prefs ([K_DONE])
 * and [reset] clears it so the assistant runs again.
 */
object HypePhoneSetup {

    /**
     * Preference key read by done and active. A missing or false value means the wizard still has
     * to run; only the welcome swipe writes true, and reset writes false.
     */
    const val K_DONE = "setup_done_v1"

    // wallpapers offered in the wallpaper step
    private val WALLS = listOf(9, 28, 20, 14, 22, 30).map { "quasar/wallpapers/b$it.webp" }

    // language tags offered in the language step, with their display names
    private val LANGS = listOf("pt-BR" to "Português (Brasil)", "es" to "Español", "en" to "English")

    /**
     * Opaque ARGB colours packed into Int. The badge background in badge reuses ACCENT's red,
     * green and blue with a low 0x1F alpha.
     */
    private const val ACCENT = 0xFFC93D3D.toInt()
    private const val TEXT = 0xFF111114.toInt()
    private const val DIM = 0xFF6B6B72.toInt()
    private const val BG = 0xFFF5F5F7.toInt()

    private var stage = 0            // 0 language 1 pin 2 face 3 wallpaper 4 welcome
    /**
     * Compared with HypePhone.accountId in build; any mismatch restarts the wizard at stage 0 with
     * a fresh passcode state and a forward direction.
     */
    private var stageAccount = 0     // account the wizard started for
    private var pinFirst: String? = null   // first entry while choosing
    private var forward = true             // last transition direction → slide horizontally

    /**
     * A missing key reads as false, so a new install counts as not done.
     */
    fun done(a: Activity): Boolean = HypePhoneShell.prefs(a).getBoolean(K_DONE, false)

    /** True while the onboarding screen is up. */
    fun active(): Boolean {
        // With no activity there is nothing to show, so the wizard reports inactive.
        val a = HypePhone.activity() ?: return false
        // Needs a signed-in account (id above zero) and an unset completion flag. The stage is not
        // checked, so the welcome screen also counts as active.
        return HypePhone.accountId > 0 && !done(a)
    }

    /** Onboarding background is light (#F5F5F7) → status-bar icons should be dark,
     *  but only while the wizard is showing, not the welcome screen. */
    fun darkStatusText(): Boolean = active() && stage in 0..3

    /**
     * Stage, passcode and direction are cleared but stageAccount is kept. The next build for the
     * same account therefore starts at the language step without tripping the account reset.
     */
    fun reset(a: Activity) {
        HypePhoneShell.prefs(a).edit().putBoolean(K_DONE, false).apply()
        stage = 0; pinFirst = null; forward = true
    }

    /** Go back one onboarding step. Returns true when it handled the press. */
    fun back(): Boolean {
        val a = HypePhone.activity() ?: return false
        // Returning false when inactive or on the first step lets the caller handle the press
        // itself.
        if (!active() || stage == 0) return false
        // Example: at the wallpaper step (3) with no passcode on, face (2) is skipped and 3 goes
        // to 1, mirroring the pin step's Skip. Otherwise the stage drops by one, so the welcome
        // screen (4) returns to wallpaper (3).
        go(if (stage == 3 && !HypePhoneLock.pinOn(a)) 1 else stage - 1)   // skip the face step when no passcode is set
        return true
    }

    /**
     * Every transition passes through here. forward is true only when the target is higher, so
     * frame slides in from the right when advancing and from the left when retreating. pinFirst is
     * cleared so a half-chosen passcode never survives a step change, and relock then brings up
     * the new stage.
     */
    private fun go(next: Int) { forward = (next > stage); stage = next; pinFirst = null; HypePhone.relock() }

    /** Applies the chosen language right away and passes it to the native side
     *  when running inside SAMP. */
    internal fun applyLanguage(a: Activity, tag: String) {
        // The tag is stored first and then read back through get below, so the native index
        // follows the stored form rather than the raw argument.
        HypeLanguage.set(a, tag)
        runCatching { HypeLanguage.apply(a) }
        // Native index: "es" gives 1, "en" gives 2, and anything else, including "pt-BR", gives 0.
        val lang = when (HypeLanguage.get(a)) { "es" -> 1; "en" -> 2; else -> 0 }
        // A missing class or method only raises inside runCatching and is swallowed. The native
        // call is made only when the activity is an instance of that class.
        runCatching {
            val c = Class.forName("com.zalvator.game.SAMP")
            if (c.isInstance(a)) c.getDeclaredMethod("nativeHypeSetLanguage", Int::class.javaPrimitiveType)
                .apply { isAccessible = true }.invoke(a, lang)
        }
    }

    /** Display name of a language tag, falling back to the first offered language. */
    internal fun languageName(tag: String): String {
        // The tag is normalized before it is compared with the LANGS tags; an unknown tag falls
        // back to the first entry's name.
        return LANGS.firstOrNull { it.first == HypeLanguage.normalize(tag) }?.second ?: LANGS[0].second
    }

    fun build(a: Activity, scr: FrameLayout) {
        // A new account resets stage, pending passcode and direction before anything is drawn.
        if (stageAccount != HypePhone.accountId) { stageAccount = HypePhone.accountId; stage = 0; pinFirst = null; forward = true }
        // Any stage of 4 or above renders the welcome screen.
        when (stage) {
            0 -> language(a, scr)
            1 -> pin(a, scr)
            2 -> face(a, scr)
            3 -> wallpaper(a, scr)
            else -> welcome(a, scr)
        }
    }

    /** Shared scaffold for the rungs: centered column, optional back chevron and
     *  the horizontal slide-in that sells the direction of travel. */
    private fun frame(a: Activity, scr: FrameLayout, back: Boolean): LinearLayout {
        // The clickable root fills the screen, so taps are handled by the wizard and do not pass
        // through to views behind it.
        val root = FrameLayout(a).apply { setBackgroundColor(BG); isClickable = true }
        scr.addView(root, FrameLayout.LayoutParams(-1, -1))
        // 28dp padding on each side; the wallpaper grid subtracts the matching 56dp when it sizes
        // its cells.
        val col = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL; setPadding(HypePhoneLock.px(28f), 0, HypePhoneLock.px(28f), 0) }
        val lp = FrameLayout.LayoutParams(-1, -1)
        // The column starts 44dp below the status bar and stops above the bottom gesture inset.
        lp.topMargin = HypePhone.statusBarHeight() + HypePhoneLock.px(44f)
        lp.bottomMargin = HypePhone.bottomGestureInset
        root.addView(col, lp)
        // The chevron calls back(), the same routine used for other back presses, so it obeys the
        // same stage-skipping rules.
        if (back) {
            val b = FrameLayout(a).apply {
                contentDescription = HypePhoneLock.L(a, "Voltar", "Volver", "Back")
                addView(HypePhoneIcons.Icon(a, "chevron_left", ACCENT), FrameLayout.LayoutParams(HypePhoneLock.px(26f), HypePhoneLock.px(26f), Gravity.CENTER))
                setOnClickListener { HypePhoneSetup.back() }
            }
            val blp = FrameLayout.LayoutParams(HypePhoneLock.px(46f), HypePhoneLock.px(46f), Gravity.TOP or Gravity.START)
            blp.topMargin = HypePhone.statusBarHeight(); blp.leftMargin = HypePhoneLock.px(10f)
            root.addView(b, blp)
        }
        // Example: going from 1 to 2 sets forward, so the column starts 70dp to the right and
        // fully transparent, then settles in 260ms. Going back starts it 70dp to the left.
        if (animateNext) {
            col.translationX = if (forward) HypePhoneLock.pxf(70f) else -HypePhoneLock.pxf(70f)
            col.alpha = 0f
            col.animate().translationX(0f).alpha(1f).setDuration(260).setInterpolator(HypePhoneShell.easing).start()
        }
        // Re-armed after every frame, so a skip set by the wallpaper picker lasts for exactly one
        // render.
        animateNext = true
        return col
    }
    private var animateNext = true   // set false when re-rendering in place (the wallpaper picker)

    private fun badge(a: Activity, col: LinearLayout, glyph: View) {
        val dot = FrameLayout(a).apply {
            // A radius of 999 is far more than half the 66dp size, so the tinted background is a
            // full circle.
            background = HypePhoneLock.round(0x1FC93D3D, 999f)
            addView(glyph, FrameLayout.LayoutParams(HypePhoneLock.px(34f), HypePhoneLock.px(34f), Gravity.CENTER))
        }
        col.addView(dot, LinearLayout.LayoutParams(HypePhoneLock.px(66f), HypePhoneLock.px(66f)))
    }

    /**
     * The top margin defaults to 16dp; the wallpaper step passes 4dp to leave room for the grid.
     * The view is returned so the pin step can change its text later.
     */
    private fun title(a: Activity, col: LinearLayout, s: String, top: Float = 16f): TextView {
        val t = HypePhoneLock.label(a, s, 27f, TEXT, Typeface.BOLD).apply { gravity = Gravity.CENTER }
        col.addView(t, LinearLayout.LayoutParams(-1, -2).apply { topMargin = HypePhoneLock.px(top) })
        return t
    }

    /**
     * Returned so the pin step can rewrite the subline and the language step can shrink its
     * footnote.
     */
    private fun desc(a: Activity, col: LinearLayout, s: String, color: Int = DIM): TextView {
        val t = HypePhoneLock.label(a, s, 15f, color).apply { gravity = Gravity.CENTER; setLineSpacing(HypePhoneLock.pxf(3f), 1f) }
        col.addView(t, LinearLayout.LayoutParams(-1, -2).apply { topMargin = HypePhoneLock.px(10f) })
        return t
    }

    /**
     * Filled buttons are white text on a 14dp-rounded accent background. Unfilled ones are accent
     * text with no background.
     */
    private fun button(a: Activity, s: String, filled: Boolean, click: () -> Unit): TextView = HypePhoneLock.label(a, s, 16f, if (filled) Color.WHITE else ACCENT, Typeface.BOLD).apply {
        gravity = Gravity.CENTER
        if (filled) background = HypePhoneLock.round(ACCENT, HypePhoneLock.pxf(14f))
        setPadding(HypePhoneLock.px(12f), HypePhoneLock.px(15f), HypePhoneLock.px(12f), HypePhoneLock.px(15f))
        setOnClickListener { click() }
    }

    /** weight spacer that pins the column's action buttons near the bottom */
    private fun spacer(a: Activity, col: LinearLayout) = col.addView(View(a), LinearLayout.LayoutParams(1, 0, 1f))

    // ------------------------------------------------------------------ 0 language

    private fun language(a: Activity, scr: FrameLayout) {
        // No back chevron here, since back() refuses stage 0 anyway.
        val col = frame(a, scr, false)
        // globe badge and a large greeting
        badge(a, col, Globe(a, ACCENT))
        // The greeting is enlarged to 40px after title applies its default size.
        val hello = title(a, col, "Olá", 22f).apply { setTextSize(TypedValue.COMPLEX_UNIT_PX, HypePhoneLock.pxf(40f)) }
        // a quiet loop: the hello cycles through more languages while the user reads
        val greets = listOf("Olá", "Hola", "Hello")
        // Index into greets; it starts at 0 to match the initial "Olá".
        var gi = 0
        // The runnable re-posts itself every 1900ms. Each tick fades out over 220ms, swaps the
        // text in the end action, then fades in over 260ms, so gi cycles 0, 1, 2, 0.
        hello.postDelayed(object : Runnable {
            override fun run() {
                // Once the step is torn down the view is detached, and the loop stops without
                // re-posting.
                if (!hello.isAttachedToWindow) return
                hello.animate().alpha(0f).setDuration(220).withEndAction {
                    gi = (gi + 1) % greets.size; hello.text = greets[gi]
                    hello.animate().alpha(1f).setDuration(260).start()
                }.start()
                hello.postDelayed(this, 1900)
            }
        }, 1900)
        desc(a, col, HypePhoneLock.L(a, "Escolha o idioma do telefone", "Elige el idioma del teléfono", "Choose your phone language"))

        val list = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; background = HypePhoneLock.round(Color.WHITE, HypePhoneLock.pxf(14f)) }
        // Each row is compared with the current language: the match gets an accent check, the
        // others a grey chevron.
        val cur = HypeLanguage.get(a)
        LANGS.forEachIndexed { i, (tag, label) ->
            if (i > 0) list.addView(View(a).apply { setBackgroundColor(0x14000000) }, LinearLayout.LayoutParams(-1, 1).apply { leftMargin = HypePhoneLock.px(16f) })
            val row = LinearLayout(a).apply { gravity = Gravity.CENTER_VERTICAL; setPadding(HypePhoneLock.px(16f), HypePhoneLock.px(15f), HypePhoneLock.px(14f), HypePhoneLock.px(15f)) }
            row.addView(HypePhoneLock.label(a, label, 17f, TEXT), LinearLayout.LayoutParams(0, -2, 1f))
            row.addView(HypePhoneIcons.Icon(a, if (tag == cur) "check" else "chevron_right", if (tag == cur) ACCENT else 0xFFB0B5BD.toInt()), LinearLayout.LayoutParams(HypePhoneLock.px(20f), HypePhoneLock.px(20f)))
            // the tongue is applied on tap —the rest of the wizard reads in it
            row.setOnClickListener { applyLanguage(a, tag); go(1) }
            list.addView(row)
        }
        col.addView(list, LinearLayout.LayoutParams(-1, -2).apply { topMargin = HypePhoneLock.px(30f) })
        // The footnote reuses desc in a lighter grey, then shrinks to 13px with a 14dp top margin.
        desc(a, col, HypePhoneLock.L(a, "Vale para o aplicativo todo. Mensagens do servidor mudam na próxima entrada no jogo.", "Vale para toda la aplicación. Los mensajes del servidor cambian en la próxima entrada al juego.", "Applies to the whole app. Server messages change the next time you join."), 0xFF8E8E93.toInt()).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, HypePhoneLock.pxf(13f))
            (layoutParams as LinearLayout.LayoutParams).topMargin = HypePhoneLock.px(14f)
        }
    }

    // ------------------------------------------------------------------ 1 pin

    private fun pin(a: Activity, scr: FrameLayout) {
        val col = frame(a, scr, true)
        badge(a, col, HypePhoneLock.LockGlyph(a, false, ACCENT))
        val heading = title(a, col, HypePhoneLock.L(a, "Crie um código", "Crea un código", "Set a passcode"))
        val subline = desc(a, col, HypePhoneLock.L(a, "4 números. Ele é pedido para abrir o telefone depois de deslizar para cima.", "4 números. Se pide para abrir el teléfono después de deslizar hacia arriba.", "4 digits. It is asked to open the phone after you swipe up."))

        // Created without a callback; the handler is attached afterwards because it refers to
        // entry, heading and subline.
        val entry = HypePhoneLock.PinEntry(a, dark = true, onDone = null)
        lateinit var handler: (String) -> Unit
        // The first complete entry is stored and the pad cleared for confirmation. A matching
        // second entry saves the passcode and moves to face. A mismatch forgets the first entry
        // and shows the failure. Example: 1234 then 1243 fails, pinFirst returns to null and the
        // heading asks for a new code.
        handler = { code ->
            if (pinFirst == null) {
                pinFirst = code
                entry.clear(); entry.setSub(null)
                heading.text = HypePhoneLock.L(a, "Confirme o código", "Confirma el código", "Confirm passcode")
                subline.text = HypePhoneLock.L(a, "Digite os mesmos 4 números de novo.", "Escribe los mismos 4 números otra vez.", "Enter the same 4 digits again.")
            } else if (pinFirst == code) {
                HypePhoneLock.setPin(a, code)
                go(2)
            } else {
                pinFirst = null
                heading.text = HypePhoneLock.L(a, "Crie um código", "Crea un código", "Set a passcode")
                entry.fail(HypePhoneLock.L(a, "Os códigos não são iguais. Comece de novo.", "Los códigos no coinciden. Empieza otra vez.", "Passcodes didn't match. Start again."))
            }
        }
        entry.onDone = handler
        col.addView(entry, LinearLayout.LayoutParams(-2, -2).apply { topMargin = HypePhoneLock.px(26f) })

        // The weighted spacer pushes Skip to the bottom of the column.
        spacer(a, col)
        // Skip removes any saved passcode and jumps straight to wallpaper, past the face step;
        // back() mirrors this by going from 3 to 1 when no passcode is on.
        col.addView(button(a, HypePhoneLock.L(a, "Pular", "Omitir", "Skip"), false) { HypePhoneLock.clearPin(a); go(3) }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = HypePhoneLock.px(10f) })
    }

    // ------------------------------------------------------------------ 2 face

    private fun face(a: Activity, scr: FrameLayout) {
        val col = frame(a, scr, true)
        badge(a, col, HypePhoneLock.FaceGlyph(a, ACCENT))
        title(a, col, HypePhoneLock.L(a, "Desbloqueio facial", "Desbloqueo facial", "Face unlock"))
        desc(a, col, HypePhoneLock.L(a, "O telefone reconhece seu rosto ao acender a tela e não pede o código. Você continua deslizando para cima para abrir.", "El teléfono reconoce tu rostro al encender la pantalla y no pide el código. Sigues deslizando hacia arriba para abrir.", "The phone recognizes your face when the screen turns on and skips the passcode. You still swipe up to open."))
        desc(a, col, HypePhoneLock.L(a, "Dá para ligar ou desligar depois em Ajustes.", "Puedes activarlo o desactivarlo luego en Ajustes.", "You can change it later in Settings."), 0xFF8E8E93.toInt())
        spacer(a, col)
        // Both buttons write the face flag explicitly, so the stored value always reflects this
        // run before moving on to stage 3.
        col.addView(button(a, HypePhoneLock.L(a, "Ativar desbloqueio facial", "Activar desbloqueo facial", "Enable face unlock"), true) { HypePhoneLock.setFace(a, true); go(3) }, LinearLayout.LayoutParams(-1, -2))
        col.addView(button(a, HypePhoneLock.L(a, "Agora não", "Ahora no", "Not now"), false) { HypePhoneLock.setFace(a, false); go(3) }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = HypePhoneLock.px(6f); bottomMargin = HypePhoneLock.px(10f) })
    }

    // ------------------------------------------------------------------ 3 wallpaper

    private fun wallpaper(a: Activity, scr: FrameLayout) {
        val col = frame(a, scr, true)
        title(a, col, HypePhoneLock.L(a, "Papel de parede", "Fondo de pantalla", "Wallpaper"), top = 4f)
        desc(a, col, HypePhoneLock.L(a, "Fica na tela bloqueada e na tela inicial. Dá para trocar em Ajustes.", "Se ve en la pantalla bloqueada y en la de inicio. Puedes cambiarlo en Ajustes.", "Shown on the lock and home screens. Change it anytime in Settings."))

        val sp = HypePhoneShell.prefs(a)
        // The default is the first WALLS entry (b9), so a fresh install highlights the first cell.
        val cur = sp.getString("wall", "quasar/wallpapers/b9.webp") ?: "quasar/wallpapers/b9.webp"
        val grid = android.widget.GridLayout(a).apply { columnCount = 3 }
        // Example: at 3px per dp on a 1080px screen, (1080 − 168) / 3 − 30 gives a cell 274px
        // wide, and the 1.78 ratio makes it 487px tall. The 10dp deducted equals the 5dp margin on
        // each side.
        val cellW = (HypePhone.sw - HypePhoneLock.px(56f)) / 3 - HypePhoneLock.px(10f)
        val cellH = (cellW * 1.78f).toInt()
        // Always six cells. The stock list is shown when the current wallpaper is a stock one or a
        // "file:" path. Otherwise the current asset goes first and only the first five stock ones
        // follow.
        val items = if (cur in WALLS || cur.startsWith("file:")) WALLS else listOf(cur) + WALLS.take(5)
        val cells = ArrayList<Pair<ImageView, String>>()
        for (p in items) {
            val frameCell = FrameLayout(a).apply {
                // The selected cell gets a 3dp accent ring plus a check dot in the bottom-end
                // corner.
                background = HypePhoneLock.round(if (p == cur) ACCENT else Color.TRANSPARENT, HypePhoneLock.pxf(14f))
                setPadding(HypePhoneLock.px(3f), HypePhoneLock.px(3f), HypePhoneLock.px(3f), HypePhoneLock.px(3f))
            }
            val img = ImageView(a).apply { scaleType = ImageView.ScaleType.CENTER_CROP; background = HypePhoneLock.round(0xFFDDDDE2.toInt(), HypePhoneLock.pxf(11f)); clipToOutline = true }
            frameCell.addView(img, FrameLayout.LayoutParams(-1, -1))
            cells.add(img to p)
            if (p == cur) frameCell.addView(FrameLayout(a).apply {
                background = HypePhoneLock.round(ACCENT, 999f)
                addView(HypePhoneIcons.Icon(a, "check", Color.WHITE), FrameLayout.LayoutParams(HypePhoneLock.px(13f), HypePhoneLock.px(13f), Gravity.CENTER))
                }, FrameLayout.LayoutParams(HypePhoneLock.px(22f), HypePhoneLock.px(22f), Gravity.BOTTOM or Gravity.END).apply { setMargins(0, 0, HypePhoneLock.px(6f), HypePhoneLock.px(6f)) })
            frameCell.setOnClickListener {
                sp.edit().putString("wall", p).remove("wall_lock").apply()   // one wallpaper: the lock screen follows
                // Turns off the slide for the next frame, so the grid redraws in place with the
                // new selection.
                animateNext = false
                HypePhone.relock()                                            // re-render the rung in place
            }
            grid.addView(frameCell, android.widget.GridLayout.LayoutParams().apply { width = cellW; height = cellH; setMargins(HypePhoneLock.px(5f), HypePhoneLock.px(5f), HypePhoneLock.px(5f), HypePhoneLock.px(5f)) })
        }
        col.addView(grid, LinearLayout.LayoutParams(-2, -2).apply { topMargin = HypePhoneLock.px(18f) })
        // Decoding runs on a worker thread and each bitmap is posted back to its own ImageView.
        // inSampleSize 8 decodes at one eighth of each side, one sixty-fourth of the pixels; a
        // failed open or decode leaves the grey placeholder.
        Thread({
            for ((iv, p) in cells) {
                val bmp = kotlin.runCatching { a.assets.open("hypephone/$p").use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = 8 }) } }.getOrNull()
                if (bmp != null) iv.post { iv.setImageBitmap(bmp) }
            }
        }, "hype-setup-walls").start()
        spacer(a, col)
        // Continue saves nothing itself, because each wallpaper is stored the moment it is tapped.
        col.addView(button(a, HypePhoneLock.L(a, "Continuar", "Continuar", "Continue"), true) { go(4) }, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = HypePhoneLock.px(12f) })
    }

    // ------------------------------------------------------------------ 4 welcome

    /** Last step: the wallpaper behind a scrim with the welcome title. Swiping up
     *  marks the setup as done and unlocks the phone. */
    private fun welcome(a: Activity, scr: FrameLayout) {
        // The swipe's completion writes K_DONE, rewinds stage to 0 so a later reset starts at
        // language, then finishes the unlock.
        val lock = HypePhoneLock.Swipe(a) { HypePhoneShell.prefs(a).edit().putBoolean(K_DONE, true).apply(); stage = 0; HypePhoneLock.finishUnlock() }
        HypePhoneLock.register(lock)
        scr.addView(lock, FrameLayout.LayoutParams(-1, -1))
        // The wallpaper goes in the swipe view's back container; the scrim, title and hint go on
        // its page.
        lock.back.addView(HypePhoneShell.wallpaperView(a), FrameLayout.LayoutParams(-1, -1))
        val page = lock.page
        // A black scrim at alpha 0x59, about 35 percent.
        page.addView(View(a).apply { setBackgroundColor(0x59000000) }, FrameLayout.LayoutParams(-1, -1))   // reads over any frame

        val hero = LinearLayout(a).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL }
        hero.addView(HypePhoneLock.label(a, HypePhoneLock.L(a, "Bem-vindo ao", "Bienvenido a", "Welcome to"), 22f, 0xE6FFFFFF.toInt()).apply { gravity = Gravity.CENTER })
        hero.addView(HypePhoneLock.label(a, "Hype Phone", 46f, Color.WHITE, Typeface.BOLD).apply { gravity = Gravity.CENTER; setPadding(0, HypePhoneLock.px(6f), 0, 0) })
        hero.addView(View(a).apply { background = HypePhoneLock.round(ACCENT, 999f) }, LinearLayout.LayoutParams(HypePhoneLock.px(46f), HypePhoneLock.px(5f)).apply { topMargin = HypePhoneLock.px(16f) })
        // The hero is centred, then lifted by its 60dp bottom margin.
        page.addView(hero, FrameLayout.LayoutParams(-1, -2, Gravity.CENTER).apply { bottomMargin = HypePhoneLock.px(60f) })

        val hint = HypePhoneLock.label(a, HypePhoneLock.L(a, "Deslize para cima para começar", "Desliza hacia arriba para empezar", "Swipe up to get started"), 15f, Color.WHITE, Typeface.BOLD).apply { gravity = Gravity.CENTER }
        page.addView(hint, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM).apply { bottomMargin = HypePhone.bottomGestureInset + HypePhoneLock.px(10f) })
        HypePhoneLock.bounce(hint)

        // This step does not use frame, so it fades its page in over 320ms instead of sliding.
        page.alpha = 0f; page.animate().alpha(1f).setDuration(320).start()
    }

    /** Outline globe drawn in the language step's badge. */
    private class Globe(a: Activity, private val color: Int) : View(a) {
        /**
         * Stroke-only and anti-aliased with round caps; colour and width are set at draw time from
         * the view's size.
         */
        private val p = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply { style = android.graphics.Paint.Style.STROKE; strokeCap = android.graphics.Paint.Cap.ROUND }
        override fun onDraw(c: android.graphics.Canvas) {
            // Example: a 34px view gives a radius of about 14.3px and a stroke of about 2.2px.
            val w = width.toFloat(); val r = w * 0.42f; val cx = w / 2; val cy = height / 2f
            p.color = color; p.strokeWidth = w * 0.065f
            c.drawCircle(cx, cy, r, p)
            // The central meridian is an oval 0.45 of the radius wide on each side, spanning the
            // full height.
            c.drawOval(cx - r * 0.45f, cy - r, cx + r * 0.45f, cy + r, p)
            c.drawLine(cx - r, cy, cx + r, cy, p)
            c.drawLine(cx, cy - r, cx, cy + r, p)
            // The parallels sit at half the radius above and below centre and reach 0.866 of the
            // radius sideways, so their ends land on the circle, since 0.5² + 0.866² ≈ 1.
            c.drawLine(cx - r * 0.866f, cy - r * 0.5f, cx + r * 0.866f, cy - r * 0.5f, p)
            c.drawLine(cx - r * 0.866f, cy + r * 0.5f, cx + r * 0.866f, cy + r * 0.5f, p)
        }
    }
}
