/*
 * Builds and runs the character registration screen as one object that holds all screen state.
 * show sizes everything from a reference height H, builds a View tree into root, attaches it over
 * the activity, hides the game HUD and sets up the native preview camera. The user fills name,
 * surname, gender, birth date, nationality and an optional referral code through tap fields; these
 * open HypeTextInput or a shared popup layer, and each callback writes the module fields and
 * refreshes its TextView. Choosing a gender starts a deferred, cancellable preparation keyed by
 * genderPreparationRequest, with Continue disabled and a spinner shown until the backdrop renders.
 * confirm validates and hands the data to RegisterBridge; sending then stays set until showError
 * reopens input, or until dismiss tears the screen down and, after a submission, starts the
 * creator transition.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import com.zalvator.launcher.util.HypeLanguage
import java.text.DateFormatSymbols
import java.util.Calendar
import java.util.Locale

/** Tela de registro do personagem, montada com Views nativas e medidas proporcionais. */
object HypeRegister {
    /**
     * Recomputed on each read for the current language. The eight entries keep the same order in
     * every language, so the index stored in nation and sent on confirm names the same country
     * whichever language picked it.
     */
    private val NATIONS get() = when (language()) {
        "es" -> arrayOf("Brasileña", "Estadounidense", "Mexicana", "Argentina", "Portuguesa", "Italiana", "Japonesa", "Rusa")
        "en" -> arrayOf("Brazilian", "American", "Mexican", "Argentinian", "Portuguese", "Italian", "Japanese", "Russian")
        else -> arrayOf("Brasileira", "Americana", "Mexicana", "Argentina", "Portuguesa", "Italiana", "Japonesa", "Russa")
    }

    /**
     * Falls back to pt-BR when no activity has been set yet, which also makes Portuguese month and
     * weekday names the default.
     */
    private fun language(): String = activity?.let { HypeLanguage.get(it) } ?: "pt-BR"

    /**
     * Returns the Portuguese text when no activity is set; otherwise HypeLanguage picks among the
     * three.
     */
    private fun localize(pt: String, es: String, en: String): String =
        activity?.let { HypeLanguage.text(it, pt, es, en) } ?: pt

    /**
     * DateFormatSymbols.months has thirteen entries, the last one empty for calendars with a
     * thirteenth month, so only the first twelve are kept. buildCalendarInto indexes this array
     * with calMonth - 1.
     */
    private val MONTHS get() = DateFormatSymbols(Locale.forLanguageTag(language()))
        .months
        .take(12)
        .toTypedArray()

    /**
     * shortWeekdays is indexed by the Calendar day constants and leaves slot 0 empty, so dropping
     * that slot leaves Sunday first. This matches the Sunday-based firstDow columns of the grid.
     * Each name is cut to its first letter and uppercased in the same locale.
     */
    private val WEEK get() = DateFormatSymbols(Locale.forLanguageTag(language()))
        .shortWeekdays
        .drop(1)
        .map { it.take(1).uppercase(Locale.forLanguageTag(language())) }
        .toTypedArray()

    /**
     * ARGB colors shared by the screen: FIELD fills inputs and popups, LINE is the border stroke,
     * ACCENT marks selections and the Continue button, and DIM is secondary text.
     */
    private const val CARD = 0xF212141A.toInt()
    private const val FIELD = 0xB51A1E24.toInt()
    private const val POPUP = 0xB51A1E24.toInt()
    private const val LINE = 0xFF333840.toInt()
    private const val ACCENT = 0xFFC93D3D.toInt()
    private const val DIM = 0x99FFFFFF.toInt()
    private const val TEXT = 0xFFFFFFFF.toInt()

    // px: fração da altura de referência H; dp: unidades lógicas sobre uma base de 720.
    private val Float.px: Int get() = (this * H).toInt()
    /**
     * Floors at 1 so small sizes never collapse to zero. With H = 1080, 20.dp = 30 px and 386.dp =
     * 579 px; with H = 720 the units map one to one. Float.px truncates, so 0.03f.px at H = 1080
     * gives 32.
     */
    private val Int.dp: Int get() = maxOf(1, (this * H / 720f).toInt())
    /**
     * Solid-filled rectangle with square corners, used as the background for buttons, cells and
     * fields.
     */
    private fun rounded(color: Int, r: Int) = GradientDrawable().apply { setColor(color); cornerRadius = 0f }
    /**
     * Adds a stroke in the given border color whose width is scaled from H and is never below 1
     * px.
     */
    private fun bordered(color: Int, r: Int, stroke: Int) =
        rounded(color, r).apply { setStroke(maxOf(1, 0.0009259259f.px), stroke) }

    /**
     * Screen state lives in this object and survives between shows. activity is set by show and
     * root by build, and root doubles as the open flag read by isShowing.
     */
    private var activity: Activity? = null
    private var root: FrameLayout? = null
    /**
     * Reference height in pixels for px and dp, recomputed on each show; it stays 1080 until the
     * first show.
     */
    private var H = 1080
    private var headingFont: Typeface = Typeface.DEFAULT_BOLD
    private var bodyFont: Typeface = Typeface.DEFAULT

    private fun setTextSizePx(tv: TextView, sizePx: Float) { tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizePx) }

    /**
     * Form values: gender is 0 or 1, and nation is an index into NATIONS, with -1 meaning none
     * chosen.
     */
    private var gender = 0; private var nation = -1
    private var firstName = ""; private var surname = ""; private var referralCode = ""
    /**
     * selDay together with chosenMonth and chosenYear is the picked date; calMonth and calYear
     * only track which month the calendar currently shows.
     */
    private var dateChosen = false; private var selDay = 1; private var calMonth = 1
    private var calYear = 2000
    /**
     * sending blocks repeat submissions and referral edits until an error or dismiss. activeField
     * records which name field the keyboard is editing, with -1 for none.
     */
    private var sending = false; private var activeField = -1

    private var nameField: TextView? = null; private var surField: TextView? = null
    private var dateField: TextView? = null
    private var nationField: TextView? = null; private var errorLabel: TextView? = null
    private var continueBtn: TextView? = null
    private var maleBtn: TextView? = null; private var femBtn: TextView? = null
    private var genderStatus: TextView? = null
    private var genderSpinner: View? = null
    /**
     * preparedGender is the gender whose preparation last succeeded, or -1.
     * genderPreparationRequest is a generation counter: any bump makes already-posted preparation
     * and polling callbacks stale. genderPreparationPending is true while a preparation is queued.
     */
    private var preparedGender = -1
    private var genderPreparationPending = false
    private var genderPreparationRequest = 0
    /**
     * Month and year that belong with selDay once a date is picked; navChanged compares against
     * them.
     */
    private var chosenMonth = 1
    private var chosenYear = 2000

    /** View host do calendário/lista (FrameLayout absolute — o root é FrameLayout). */
    private var popupLayer: FrameLayout? = null

    @JvmStatic val isShowing: Boolean get() = root != null

    /** Abre a tela de registro. */
    @JvmStatic fun show(act: Activity) {
        // Stored before the UI-thread post so that localize and language work during build.
        activity = act
        // Takes the smaller of the real height and the height a 16:9 frame of this width would
        // have, so sizes derived from H also fit the width. A 2400 x 1080 display gives min(1080,
        // 1350) = 1080; a 1600 x 1200 one gives min(1200, 900) = 900.
        H = minOf(
            act.resources.displayMetrics.heightPixels,
            (act.resources.displayMetrics.widthPixels * 1080f / 1920f).toInt(),
        )
        // Fonts are loaded from assets on every call, before the duplicate-show check runs.
        headingFont = Typeface.createFromAsset(act.assets, "fonts/hype_creator189_montserrat_bold.ttf")
        bodyFont = Typeface.createFromAsset(act.assets, "fonts/hype_creator189_montserrat_regular.ttf")
        act.runOnUiThread {
            // The guard runs on the UI thread, so two quick calls cannot both build a screen; a
            // second call still reassigns activity, H and the fonts above before returning here.
            if (isShowing) return@runOnUiThread
            // Clears any leftover submission flag so Continue works on the fresh screen.
            sending = false
            CharCreatorBridge.nativeCharPreviewDaylight(true)
            HypePauseMenu.applyPreviewResolution(act)
            // build must run before addContentView because it is what creates root; the native
            // camera calls follow the attach.
            build(act)
            act.addContentView(root, FrameLayout.LayoutParams(-1, -1))
            // HUD hiding and the radial flag are undone by dismiss. The native calls wrapped in
            // try let the screen open even if they throw.
            hideGameHud()
            try { BigMapBridge.nativeSetRadialOpen(true) } catch (_: Throwable) {}
            CharCreatorBridge.nativeCharCamSetup()
            CharCreatorBridge.nativeCharCamFocus(1)
            try { CharCreatorBridge.nativeCharV2HideLocal(3) } catch (_: Throwable) {}
        }
    }

    /**
     * Posts to the UI thread only when an activity has been set; otherwise the call does nothing.
     */
    @JvmStatic fun dismiss() {
        activity?.runOnUiThread {
            // A screen closed while a submission is in flight counts as a registration. The
            // creator steps are marked and the transition into creation begins before the View is
            // removed.
            if (sending && root != null) {
                activity?.let { act ->
                    HypeCreatorSteps.markNewRegistration(act)
                    HypeCreatorTransition.beginInfoToCreate(act)
                }
            }
            // Detaches root from the parent that addContentView gave it, then clears root.
            // isShowing then turns false, and any pending gender callbacks see a different root
            // and stop.
            root?.let { (it.parent as? ViewGroup)?.removeView(it) }
            root = null
            CharCreatorBridge.nativeCharPreviewDaylight(false)
            CharCreatorBridge.nativeCharCamRestore()
            try { CharCreatorBridge.nativeCharV2HideLocal(2) } catch (_: Throwable) {}
            try { BigMapBridge.nativeSetRadialOpen(false) } catch (_: Throwable) {}
            // Runs even when nothing was sent, so cancelling the screen also brings the HUD back.
            restoreGameHud()
        }
    }

    /**
     * Clears sending so the user can correct the form and press Continue again; a null message
     * shows a generic invalid-details text.
     */
    @JvmStatic fun showError(msg: String?) {
        activity?.runOnUiThread {
            sending = false
            errorLabel?.text = msg ?: localize("Dados invalidos.", "Datos no válidos.", "Invalid details.")
            errorLabel?.visibility = View.VISIBLE
        }
    }

    /**
     * Shows the hint in faint text while value is empty, so a field cleared to empty looks the
     * same as one never filled.
     */
    private fun updateField(tv: TextView?, value: String, hint: String) {
        if (value.isEmpty()) {
            tv?.text = hint
            tv?.setTextColor(0x55FFFFFF)
        } else {
            tv?.text = value
            tv?.setTextColor(TEXT)
        }
    }

    /**
     * Resets every form value so reopening starts blank, and bumps genderPreparationRequest so
     * callbacks posted by an earlier screen are ignored.
     */
    private fun build(act: Activity) {
        gender = 0; nation = -1; firstName = ""; surname = ""; referralCode = ""
        dateChosen = false; selDay = 1; calMonth = 1; calYear = 2000; activeField = -1; preparedGender = -1
        genderPreparationRequest++
        genderPreparationPending = false
        // Cleared before the closing setGender call, so that call never touches the previous
        // screen's button or spinner.
        continueBtn = null; genderStatus = null; genderSpinner = null
        root = FrameLayout(act).apply {
            keepScreenOn = true
            // The horizontal gradient is dark at the left edge and reaches full transparency over
            // the right third, leaving the preview behind visible.
            background = GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(0xD90C1016.toInt(), 0x7710151C, 0, 0))
        }
        root!!.addView(TextView(act).apply {
            text = "NOVA CITY"; typeface = headingFont; setTextColor(ACCENT)
            setTextSizePx(this, 10.dp.toFloat()); letterSpacing = 0.13f
            includeFontPadding = false
        }, FrameLayout.LayoutParams(-2, 18.dp).apply {
            gravity = Gravity.TOP or Gravity.START; leftMargin = 30.dp; topMargin = 22.dp
        })
        root!!.addView(TextView(act).apply {
            val title = localize("CRIAR PERSONAGEM", "CREAR PERSONAJE", "CREATE CHARACTER")
            // Colors the last word of the title with the accent. In CREATE CHARACTER the last
            // space is at index 6, so indices 7 to 16 cover CHARACTER. A title without a space
            // gives lastIndexOf -1, so the span starts at 0 and colors all of it.
            text = SpannableString(title).apply {
                setSpan(
                    ForegroundColorSpan(ACCENT),
                    title.lastIndexOf(' ') + 1,
                    title.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
            }
            typeface = headingFont; setTextColor(TEXT); setTextSizePx(this, 28.dp.toFloat())
            includeFontPadding = false
        }, FrameLayout.LayoutParams(-2, 40.dp).apply {
            gravity = Gravity.TOP or Gravity.START; leftMargin = 30.dp; topMargin = 45.dp
        })

        // The card is a fixed-width column: the scrolling form takes the remaining height through
        // weight 1, and the Continue button stays pinned beneath it.
        val card = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            background = bordered(0xE611151B.toInt(), 0, LINE)
            setPadding(20.dp, 18.dp, 20.dp, 18.dp)
        }
        val content = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
        content.addView(TextView(act).apply {
            text = localize("INFORMAÇÕES", "INFORMACIÓN", "INFORMATION")
            typeface = headingFont; setTextColor(TEXT); setTextSizePx(this, 16.dp.toFloat())
            includeFontPadding = false
        }, LinearLayout.LayoutParams(-1, 24.dp))
        content.addView(TextView(act).apply {
            text = localize("Preencha os dados do seu personagem.",
                "Completa los datos de tu personaje.", "Enter your character details.")
            typeface = bodyFont; setTextColor(DIM); setTextSizePx(this, 11.dp.toFloat())
            includeFontPadding = false
        }, LinearLayout.LayoutParams(-1, 26.dp))

        // Os campos abrem o teclado de texto ao toque.
        nameField = tapField(act, localize("NOME", "NOMBRE", "FIRST NAME")) { openKeyboard(0) }
        surField = tapField(act, localize("SOBRENOME", "APELLIDO", "LAST NAME")) { openKeyboard(1) }
        // The two name fields sit side by side in two equal-weight columns, each a label over a
        // 40-unit field, with a gap after the first.
        val nameRow = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL }
        val nameCol = LinearLayout(act).apply {orientation=LinearLayout.VERTICAL}
        nameCol.addView(fieldLabel(act,localize("NOME","NOMBRE","FIRST NAME")))
        nameCol.addView(nameField, LinearLayout.LayoutParams(-1, 40.dp))
        val surCol = LinearLayout(act).apply {orientation=LinearLayout.VERTICAL}
        surCol.addView(fieldLabel(act,localize("SOBRENOME","APELLIDO","LAST NAME")))
        surCol.addView(surField, LinearLayout.LayoutParams(-1, 40.dp))
        nameRow.addView(nameCol, LinearLayout.LayoutParams(0, -2, 1f).apply { rightMargin = 8.dp })
        nameRow.addView(surCol, LinearLayout.LayoutParams(0, -2, 1f))
        content.addView(nameRow)

        content.addView(fieldLabel(act, localize("GÊNERO", "GÉNERO", "GENDER")))
        val genderRow = LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER
        }
        // Each gender button is wrapped by HypeF1ShopStyle.side with a symbol name and then
        // resized by genderSquare. Tapping a button calls setGender.
        maleBtn = genderSquare(HypeF1ShopStyle.side(genderBtn(act, "Masculino") { setGender(0) }, "mars"))
        femBtn = genderSquare(HypeF1ShopStyle.side(genderBtn(act, "Feminino") { setGender(1) }, "venus"))
        genderRow.addView(maleBtn, LinearLayout.LayoutParams(0, 44.dp, 1f).apply { rightMargin = 8.dp })
        genderRow.addView(femBtn, LinearLayout.LayoutParams(0, 44.dp, 1f))
        content.addView(genderRow)
        // Starts hidden; setGender hides it again whenever a preparation finishes or an earlier
        // one is reused.
        genderStatus = TextView(act).apply {
            typeface = bodyFont; setTextColor(DIM); setTextSizePx(this, 10.dp.toFloat())
            includeFontPadding = false; visibility = View.GONE
        }
        content.addView(genderStatus, LinearLayout.LayoutParams(-1, 20.dp))

        // The placeholder stays until pickDate writes the chosen date.
        dateField = tapField(act, "00/00/0000") { toggleCalendar(act) }
        content.addView(fieldLabel(act, localize("DATA DE NASCIMENTO", "FECHA DE NACIMIENTO", "DATE OF BIRTH")))
        content.addView(dateField, LinearLayout.LayoutParams(-1, 40.dp))

        nationField = HypeGlyph.side(tapField(act, localize("Selecione", "Selecciona", "Select")) {
            toggleNationPopup(act) }, "down", true)
        content.addView(fieldLabel(act, localize("NACIONALIDADE", "NACIONALIDAD", "NATIONALITY")))
        content.addView(nationField, LinearLayout.LayoutParams(-1, 40.dp))

        // The empty tapField action is replaced by a listener that passes this TextView to
        // openReferralInput. The callback can then update a field that is not kept in any module
        // property.
        val referralField = tapField(act, localize("Opcional", "Opcional", "Optional")) { }.apply {
            contentDescription = localize("Código de indicação opcional", "Código de invitación opcional", "Optional referral code")
            setOnClickListener { openReferralInput(act, this, it) }
        }
        content.addView(fieldLabel(act, localize("CÓDIGO DE INDICAÇÃO (OPCIONAL)",
            "CÓDIGO DE INVITACIÓN (OPCIONAL)", "REFERRAL CODE (OPTIONAL)")))
        content.addView(referralField, LinearLayout.LayoutParams(-1, 40.dp))

        errorLabel = TextView(act).apply {
            typeface = bodyFont; setTextColor(ACCENT); setTextSizePx(this, 11.dp.toFloat())
            visibility = View.GONE; setPadding(0, 8.dp, 0, 0)
        }
        content.addView(errorLabel)

        // The scroll bar stays visible and over-scroll is off, so on a short screen it is plain
        // that the form continues below.
        val scroll = ScrollView(act).apply {
            isVerticalScrollBarEnabled = true
            isScrollbarFadingEnabled = false
            isVerticalFadingEdgeEnabled = true
            setFadingEdgeLength(12.dp)
            overScrollMode = View.OVER_SCROLL_NEVER
            addView(content)
        }
        card.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
        continueBtn = TextView(act).apply {
            text = localize("CONTINUAR", "CONTINUAR", "CONTINUE")
            typeface = headingFont; setTextColor(Color.WHITE); setTextSizePx(this, 12.dp.toFloat())
            gravity = Gravity.CENTER; background = rounded(ACCENT, 0)
            setOnClickListener { confirm() }
        }
        card.addView(continueBtn, LinearLayout.LayoutParams(-1, 44.dp).apply { topMargin = 14.dp })

        // At H = 1080 the card is 579 px wide. It fills the height between the top and bottom
        // margins, below the title block.
        root!!.addView(card, FrameLayout.LayoutParams(386.dp, -1, Gravity.START).apply {
            leftMargin = 30.dp; topMargin = 132.dp; bottomMargin = 28.dp
        })

        // popupLayer is added after these binds, so it sits above everything that build has put
        // into root by then.
        HypeCreatorBackdrop.bind(root!!)
        HypeCreatorRegisterCamera.bind(act, root!!)

        // Camada nativa de popups (data/nacionalidade) — cobre a tela, centraliza o popup.
        popupLayer = FrameLayout(act).apply {
            // Tapping the dim area hides and empties the layer. Popup boxes set isClickable, so
            // taps inside them are consumed and never reach this listener.
            visibility = View.GONE; setBackgroundColor(0x66000000)
            setOnClickListener { visibility = View.GONE; removeAllViews() }
        }
        root!!.addView(popupLayer!!, FrameLayout.LayoutParams(-1, -1))
        // gender is already 0, but preparedGender is -1 and nothing is pending, so this call is
        // not skipped and starts the first appearance preparation.
        setGender(0)
    }

    private fun openReferralInput(act: Activity, target: TextView, source: View) {
        // Ignored during a submission so the code already sent cannot change.
        if (sending) return
        HypeTextInput.open(
            act,
            localize("Código de indicação", "Código de invitación", "Referral code"),
            referralCode,
            20,
            false,
        ) { value ->
            val accepted = value.trim().uppercase(Locale.ROOT)
            // Input is trimmed and uppercased. It is accepted only if empty, which clears the
            // code, or if it matches one of two shapes: a letter followed by 2 to 19 letters or
            // digits, or exactly 10 hex characters. " ab12 " becomes AB12 and is stored; "A" or
            // "AB-12" is dropped, leaving the previous code and text unchanged.
            if (accepted.isEmpty() || accepted.matches(Regex("[A-Z][A-Z0-9]{2,19}|[0-9A-F]{10}"))) {
                referralCode = accepted
                updateField(target, referralCode, localize("Opcional", "Opcional", "Optional"))
            }
        }
    }

    /**
     * Opens HypeTextInput for the first name (field 0) or surname (field 1), seeded with the
     * current value and limited to 12. The result keeps only ASCII letters, at most 12 of them, so
     * "Jo ão2" becomes "Joo". An empty result brings the hint back.
     */
    private fun openKeyboard(field: Int) {
        val act = activity ?: return
        activeField = field
        HypeTextInput.open(
            act,
            if (field == 0) "Nome" else "Sobrenome",
            if (field == 0) firstName else surname,
            12,
            true,
        ) { value ->
            val cleaned = value.filter { it in 'a'..'z' || it in 'A'..'Z' }.take(12)
            if (field == 0) {
                firstName = cleaned
                updateField(nameField, firstName, localize("NOME", "NOMBRE", "FIRST NAME"))
            } else {
                surname = cleaned
                updateField(surField, surname, localize("SOBRENOME", "APELLIDO", "LAST NAME"))
            }
            activeField = -1
        }
    }

    /** Normaliza o ícone Mars/Venus em 16 unidades lógicas, independentemente da densidade. */
    private fun genderSquare(button: TextView): TextView {
        // setCompoundDrawables uses each drawable's own bounds, so setting them first forces the
        // left icon to a 16.dp square (24 px at H = 1080) instead of its intrinsic size. The other
        // compound slots are cleared.
        val size = 16.dp
        button.compoundDrawables[0]?.setBounds(0, 0, size, size)
        button.setCompoundDrawables(button.compoundDrawables[0], null, null, null)
        button.compoundDrawablePadding = 8.dp
        button.gravity = Gravity.CENTER
        button.setPadding(8.dp, 0, 8.dp, 0)
        return button
    }

    /**
     * Text size is a fraction of H. The heading font, set last, is the one used.
     */
    private fun genderBtn(act: Activity, symbol: String, onTap: () -> Unit): TextView {
        return TextView(act).apply {
            typeface = bodyFont
            text = symbol; setTextSizePx(this, 0.013888889f.px.toFloat()); typeface = headingFont
            gravity = Gravity.CENTER; setOnClickListener { onTap() }
        }
    }
    private fun setGender(g: Int) {
        // Values other than 0 and 1 are ignored.
        if (g !in 0..1) return
        // Skips a repeat tap only when that gender is already prepared or its preparation is still
        // queued. A tap on the current gender after a failed preparation therefore retries it.
        if (g == gender && (preparedGender == g || genderPreparationPending)) return
        gender = g
        // Both buttons are restyled on every change: the selected one gets the accent fill with
        // white text and icon, the other a bordered field with dim text.
        maleBtn?.apply {
            background = if (g == 0) rounded(ACCENT, 0.0046296297f.px) else bordered(FIELD, 0.0046296297f.px, LINE)
            setTextColor(if (g == 0) Color.WHITE else DIM)
            HypeGlyph.tint(this, if (g == 0) Color.WHITE else DIM)
        }
        femBtn?.apply {
            background = if (g == 1) rounded(ACCENT, 0.0046296297f.px) else bordered(FIELD, 0.0046296297f.px, LINE)
            setTextColor(if (g == 1) Color.WHITE else DIM)
            HypeGlyph.tint(this, if (g == 1) Color.WHITE else DIM)
        }
        // Switching back to an already prepared gender needs no work. Bumping the counter cancels
        // any preparation or render wait still queued for the other gender, and Continue and the
        // status return to ready.
        if (preparedGender == g) {
            genderPreparationRequest++
            genderPreparationPending = false
            continueBtn?.isEnabled = true
            genderStatus?.visibility = View.GONE
            hideGenderSpinner()
            return
        }

        // Returns before touching the button or spinner when there is no live screen or activity.
        val context = root ?: return
        val act = activity ?: return
        // Each preparation takes a new request number. A later setGender, build or prepared-gender
        // reuse bumps the counter and makes this request stale.
        val request = ++genderPreparationRequest
        genderPreparationPending = true
        continueBtn?.isEnabled = false
        showGenderSpinner(context, act)

        // Adia a preparação para depois do próximo quadro; pedidos antigos são descartados.
        context.postOnAnimation {
            // postOnAnimation followed by post runs the heavy preparation after the next frame, so
            // the new button colors and the spinner are drawn first. The check below drops the
            // work if the screen was replaced, a newer request exists, the gender changed, the
            // view detached or the activity is ending.
            context.post {
                if (root !== context || request != genderPreparationRequest || gender != g ||
                    !context.isAttachedToWindow || act.isFinishing || act.isDestroyed
                ) {
                    return@post
                }
                // Passes 4 for gender 1 and 3 for gender 0 to nativeCharV2HideLocal before
                // preparing; a throw from that call is ignored.
                val visibleLocal = if (g == 1) 4 else 3
                try { CharCreatorBridge.nativeCharV2HideLocal(visibleLocal) } catch (_: Throwable) {}
                try {
                    // preparedGender records g only when preparation reports success. The finally
                    // block re-enables Continue even if prepareRegisterGender throws, provided
                    // this request is still current.
                    preparedGender = if (HypeAppearanceV2.prepareRegisterGender(act, g)) g else -1
                } finally {
                    if (root === context && request == genderPreparationRequest) {
                        genderPreparationPending = false
                        continueBtn?.isEnabled = true
                        genderStatus?.visibility = View.GONE
                    }
                }
                // The spinner is not hidden here; it stays until the backdrop reports the gender
                // rendered or the wait times out.
                if (root === context && request == genderPreparationRequest) {
                    waitGenderRendered(context, request, g, SystemClock.uptimeMillis())
                }
            }
        }
    }

    /**
     * Reuses the existing spinner only if it is still a child of this root; otherwise it creates
     * one and keeps it in genderSpinner. It is brought to the front over the card and popup layer.
     */
    private fun showGenderSpinner(context: FrameLayout, act: Activity) {
        val indicator = genderSpinner?.takeIf { it.parent === context } ?: (ProgressBar(act).also { bar ->
            bar.indeterminateTintList = ColorStateList.valueOf(ACCENT)
            bar.isClickable = false
            bar.isFocusable = false
            context.addView(bar, FrameLayout.LayoutParams(46.dp, 46.dp, Gravity.CENTER))
            genderSpinner = bar
        })
        indicator.visibility = View.VISIBLE
        indicator.bringToFront()
        indicator.post {
            // Gravity.CENTER puts the spinner mid-screen, and the shift moves its center to 62.8%
            // of the width: width 2000 gives 1256 - 1000 = +256 px. It is also lifted by 5% of the
            // height. Width is checked because it is zero before the first layout.
            if (context.width > 0) indicator.translationX = context.width * 0.628f - context.width / 2f
            indicator.translationY = -context.height * 0.05f
        }
    }

    /** Chamado quando o backdrop desenhou o gênero pedido ou o tempo de espera esgotou. */
    internal fun hideGenderSpinner() {
        genderSpinner?.visibility = View.GONE
    }

    /**
     * Gets a fence from the backdrop for this gender, then polls every 60 ms on root's handler
     * until the fence reports rendered or 6000 ms have passed since the request. The spinner is
     * hidden in either case. Polling stops silently once root changes or a newer request starts.
     */
    private fun waitGenderRendered(context: FrameLayout, request: Int, gender: Int, requestedAt: Long) {
        val fence = HypeCreatorBackdrop.expectRendered(gender)
        context.postDelayed(object : Runnable {
            override fun run() {
                if (root !== context || request != genderPreparationRequest) return
                val timedOut = SystemClock.uptimeMillis() - requestedAt > 6000L
                if (HypeCreatorBackdrop.rendered(fence) || timedOut) {
                    hideGenderSpinner()
                } else {
                    context.postDelayed(this, 60L)
                }
            }
        }, 60L)
    }

    /**
     * Label style shared by all form headings; the heading font, applied last, wins over the body
     * font.
     */
    private fun fieldLabel(act: Activity, text: String): TextView = TextView(act).apply {
        typeface = bodyFont
        this.text = text
        setTextColor(DIM); setTextSizePx(this, 10.dp.toFloat()); typeface = headingFont
        setPadding(0, 12.dp, 0, 6.dp)
    }

    /**
     * Builds the input-like boxes: single line, vertically centered, showing the hint in faint
     * text until updateField or a picker writes a value.
     */
    private fun tapField(act: Activity, hint: String, onTap: () -> Unit): TextView = TextView(act).apply {
        typeface = bodyFont
        text = hint; typeface = bodyFont; includeFontPadding = false
        setTextColor(0x55FFFFFF); setTextSizePx(this, 12.dp.toFloat())
        background = bordered(FIELD, 0.0046296297f.px, LINE)
        setPadding(12.dp, 0, 12.dp, 0); gravity = Gravity.CENTER_VERTICAL; isSingleLine = true
        setOnClickListener { onTap() }
    }

    // ===== Calendario nativo =====
    private fun toggleCalendar(act: Activity) {
        // Both pickers share popupLayer. If the layer is open, this tap only closes whatever popup
        // it holds; otherwise the layer is cleared and a new calendar is centered in it.
        val pl = popupLayer ?: return
        if (pl.visibility == View.VISIBLE) { pl.visibility = View.GONE; pl.removeAllViews(); return }
        pl.removeAllViews(); pl.visibility = View.VISIBLE
        val cal = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            background = bordered(FIELD, 0.022f.px, LINE)
            setPadding(0.03f.px, 0.025f.px, 0.03f.px, 0.025f.px)
            // Consumes taps inside the box so they don't reach popupLayer's close listener.
            isClickable = true
        }
        buildCalendarInto(act, cal)
        pl.addView(cal, FrameLayout.LayoutParams(386.dp, -2).apply { gravity = Gravity.CENTER })
    }

    private fun navBtn(act: Activity, label: String, onTap: () -> Unit): TextView =
        TextView(act).apply {
            typeface = bodyFont; text = label; setTextColor(Color.WHITE)
            setTextSizePx(this, 0.03f.px.toFloat()); typeface = headingFont; gravity = Gravity.CENTER
            background = bordered(FIELD, 0.0046296297f.px, LINE); setOnClickListener { onTap() }
        }

    /**
     * Rebuilds the whole calendar in the same box each time the year or month changes, so every
     * nav closure reads calYear and calMonth afresh.
     */
    private fun buildCalendarInto(act: Activity, box: LinearLayout) {
        box.removeAllViews()
        // Nav do ano: ◀ <ano> ▶ ; nav do mês abaixo, as duas sobre o grid.
        fun yearNav(): LinearLayout = LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            // The year stays within 1926 to 2014; at a bound the tap still rebuilds, showing the
            // same year.
            addView(HypeGlyph.set(navBtn(act, "") { calYear = (calYear - 1).coerceAtLeast(1926); buildCalendarInto(act, box) }, "chevron_left"),
                LinearLayout.LayoutParams(0.065f.px, 0.06f.px))
            addView(TextView(act).apply {
                typeface = bodyFont; text = "$calYear"; setTextColor(Color.WHITE); setTextSizePx(this, 12.dp.toFloat())
                typeface = headingFont; gravity = Gravity.CENTER },
                LinearLayout.LayoutParams(0, -2, 1f))
            addView(HypeGlyph.set(navBtn(act, "") { calYear = (calYear + 1).coerceAtMost(2014); buildCalendarInto(act, box) }, "chevron_right"),
                LinearLayout.LayoutParams(0.065f.px, 0.06f.px))
        }
        fun monthNav(): LinearLayout = LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            // The month wraps across year ends: back from January shows December of the previous
            // year, and forward from December shows January of the next. The year stays within the
            // same range.
            addView(HypeGlyph.set(navBtn(act, "") { calMonth--; if (calMonth < 1) { calMonth = 12; calYear = (calYear - 1).coerceAtLeast(1926) }; buildCalendarInto(act, box) }, "chevron_left"),
                LinearLayout.LayoutParams(0.065f.px, 0.06f.px))
            addView(TextView(act).apply {
                typeface = bodyFont; text = MONTHS[calMonth - 1]; setTextColor(DIM); setTextSizePx(this, 0.028f.px.toFloat())
                gravity = Gravity.CENTER },
                LinearLayout.LayoutParams(0, -2, 1f))
            addView(HypeGlyph.set(navBtn(act, "") { calMonth++; if (calMonth > 12) { calMonth = 1; calYear = (calYear + 1).coerceAtMost(2014) }; buildCalendarInto(act, box) }, "chevron_right"),
                LinearLayout.LayoutParams(0.065f.px, 0.06f.px))
        }
        box.addView(yearNav())
        box.addView(monthNav(), LinearLayout.LayoutParams(-1, -2).apply { topMargin = 0.0046296297f.px })
        // Cabecalho dos dias
        val head = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL }
        for (w in WEEK) head.addView(TextView(act).apply {
            typeface = bodyFont; text = w; setTextColor(0x66FFFFFF); setTextSizePx(this, 0.022f.px.toFloat())
            gravity = Gravity.CENTER }, LinearLayout.LayoutParams(0, -2, 1f))
        box.addView(head, LinearLayout.LayoutParams(-1, -2).apply { topMargin = 0.018f.px })
        // Grid 7 colunas (firstDow Domingo=0)
        val cal = Calendar.getInstance().apply { set(calYear, calMonth - 1, 1) }
        // DAY_OF_WEEK counts from Sunday = 1, so firstDow is the number of blank cells before day
        // 1. February 2000 begins on a Tuesday, which gives 2 blanks and 29 days spread over five
        // rows.
        val firstDow = cal.get(Calendar.DAY_OF_WEEK) - 1
        val daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH)
        var day = 1; var rowIdx = 0
        // Rows are added only while days remain, at most six, so a month takes four to six rows.
        // Cells after the last day stay blank, keeping seven equal columns.
        while (rowIdx < 6 && day <= daysInMonth) {
            val row = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL }
            for (col in 0 until 7) {
                val cell = TextView(act).apply {
                    typeface = bodyFont; setTextSizePx(this, 0.024f.px.toFloat()); gravity = Gravity.CENTER
                }
                val idx = rowIdx * 7 + col
                if (idx < firstDow || day > daysInMonth) { cell.text = "" } else {
                    val d = day
                    cell.text = "$d"
                    // The highlight also requires the displayed month and year to equal the chosen
                    // ones, so picking the 15th does not mark day 15 in every other month.
                    val isSel = dateChosen && d == selDay && !navChanged()
                    cell.setTextColor(if (isSel) Color.WHITE else DIM)
                    if (isSel) cell.background = rounded(ACCENT, 0.01f.px)
                    cell.setOnClickListener { pickDate(d) }
                    day++
                }
                row.addView(cell, LinearLayout.LayoutParams(0, 0.062f.px, 1f))
            }
            box.addView(row); rowIdx++
        }
    }
    private fun navChanged() = calMonth != chosenMonth || calYear != chosenYear
    /**
     * Fixes the chosen month and year from what the calendar shows and writes the date as
     * day/month/year, e.g. 7 March 1995 becomes 07/03/1995. It then closes the popup.
     */
    private fun pickDate(d: Int) {
        selDay = d; chosenMonth = calMonth; chosenYear = calYear; dateChosen = true
        dateField?.text = String.format("%02d/%02d/%04d", d, calMonth, calYear)
        dateField?.setTextColor(TEXT)
        popupLayer?.visibility = View.GONE; popupLayer?.removeAllViews()
    }

    // ===== Nacionalidade nativa =====
    private fun toggleNationPopup(act: Activity) {
        // Uses the same open-or-close toggle on the shared layer as the calendar.
        val pl = popupLayer ?: return
        if (pl.visibility == View.VISIBLE) { pl.visibility = View.GONE; pl.removeAllViews(); return }
        pl.removeAllViews(); pl.visibility = View.VISIBLE
        val list = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            background = bordered(FIELD, 0.022f.px, LINE)
            setPadding(0.02f.px, 0.0046296297f.px, 0.02f.px, 0.0046296297f.px); isClickable = true
        }
        list.addView(TextView(act).apply {
            typeface = bodyFont
            text = localize("NACIONALIDADE", "NACIONALIDAD", "NATIONALITY"); setTextColor(DIM); setTextSizePx(this, 0.024f.px.toFloat())
            typeface = headingFont; setPadding(0.0046296297f.px, 0.008f.px, 0, 0.0046296297f.px)
        })
        // Lists every nationality, with the current one filled in the accent color and set in the
        // heading font. A tap stores the index, shows its name in the field and closes the layer.
        for (i in NATIONS.indices) {
            val sel = i == nation
            list.addView(TextView(act).apply {
                typeface = bodyFont
                text = NATIONS[i]; setTextColor(if (sel) Color.WHITE else DIM)
                setTextSizePx(this, 0.03f.px.toFloat())
                if (sel) typeface = headingFont
                background = if (sel) rounded(ACCENT, 0.0046296297f.px) else rounded(0, 0.0046296297f.px)
                setPadding(0.02f.px, 0, 0.02f.px, 0); gravity = Gravity.CENTER_VERTICAL
                setOnClickListener {
                    nation = i
                    nationField?.text = NATIONS[i]; nationField?.setTextColor(TEXT)
                    popupLayer?.visibility = View.GONE; popupLayer?.removeAllViews()
                }
            }, LinearLayout.LayoutParams(-1, 0.065f.px))
        }
        // The list sits in a ScrollView so every row stays reachable on a short screen.
        val scroll = ScrollView(act).apply { isVerticalScrollBarEnabled = false; addView(list) }
        pl.addView(scroll, FrameLayout.LayoutParams(346.dp, -2).apply { gravity = Gravity.CENTER })
    }

    /**
     * Checks run in order and stop at the first failure: both names need at least two letters
     * after filtering, then a date, then a nationality. The referral code may be empty.
     */
    private fun confirm() {
        if (sending) return
        if (firstName.length < 2 || surname.length < 2) {
            showError(localize("Preencha nome e sobrenome (minimo 2 letras).",
                "Introduce el nombre y el apellido (mínimo 2 letras).",
                "Enter a first and last name (at least 2 letters each)."))
            return
        }
        if (!dateChosen) {
            showError(localize("Escolha a data de nascimento.", "Elige la fecha de nacimiento.",
                "Choose a date of birth."))
            return
        }
        if (nation < 0) {
            showError(localize("Escolha a nacionalidade.", "Elige la nacionalidad.", "Choose a nationality."))
            return
        }
        // sending is set before the native call so a second tap cannot submit twice. It clears
        // only if the call throws or showError runs, and dismiss reads it to decide whether to
        // begin the creator transition.
        sending = true
        errorLabel?.visibility = View.GONE
        try {
            // Sends the picked day with chosenMonth and chosenYear, not the month the calendar
            // currently shows, and sends nation as its NATIONS index.
            RegisterBridge.nativeRegisterConfirm(gender, firstName, surname, selDay, chosenMonth, chosenYear, nation, referralCode)
        } catch (_: Throwable) { sending = false }
    }

    /**
     * Each HUD piece is hidden in its own try, so one failing call does not leave the rest
     * visible.
     */
    private fun hideGameHud() {
        try { HypeBigMap.close() } catch (_: Throwable) {}
        try { HypeStatusHud.hide() } catch (_: Throwable) {}
        try { HypeHudButtons.hide() } catch (_: Throwable) {}
        try { HypeLockButton.setForceHidden(true) } catch (_: Throwable) {}
        try { HypeTopHud.hide() } catch (_: Throwable) {}
        try { HypeLogo.hide() } catch (_: Throwable) {}
        try { HypePrimeirosPassos.hide() } catch (_: Throwable) {}
        try { HypeSeatbeltHud.setHidden(true) } catch (_: Throwable) {}
        try { HypeRadarV.setForceHidden(true) } catch (_: Throwable) {}
    }

    /**
     * Mirrors hideGameHud in the same per-call try style. The big map closed on entry is not
     * reopened here, and the radar is both released from force-hiding and shown.
     */
    private fun restoreGameHud() {
        try { HypeStatusHud.show() } catch (_: Throwable) {}
        try { HypeHudButtons.show() } catch (_: Throwable) {}
        try { HypeLockButton.setForceHidden(false) } catch (_: Throwable) {}
        try { HypeTopHud.show() } catch (_: Throwable) {}
        try { HypeLogo.show() } catch (_: Throwable) {}
        try { HypePrimeirosPassos.show() } catch (_: Throwable) {}
        try { HypeSeatbeltHud.setHidden(false) } catch (_: Throwable) {}
        try { HypeRadarV.setForceHidden(false); HypeRadarV.show() } catch (_: Throwable) {}
    }
}
