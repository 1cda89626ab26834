/*
 * Shows an identity overlay driven by numbered messages exchanged through IdentityBridge: request
 * sends op 10, and receive handles the reply and builds either the identity card or a signing
 * contract. Every exchange carries a token taken from a rolling sequence, and replies whose first
 * field does not match it are ignored. While a reply is awaited, a 15-second main-thread timeout
 * closes the overlay. A signature goes out with op 11, and its outcome returns as op 12 or a fresh
 * card. dismiss sends op 12 while a token is live, then clears all state.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import com.zalvator.launcher.util.logging.Log

import org.json.JSONObject

/**
 * Identity document overlay: requests the record from the native side and shows either the
 * identity card or the signing form for a new document.
 */
object HypeIdentity {
    /**
     * Bound to the main looper, so the timeout runnables run on the UI thread next to the views
     * they close.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * True from the moment a request is sent, before any overlay exists, so a pending request
     * already blocks new requests and captures back keys.
     */
    @JvmStatic val isShowing: Boolean get() = token != 0
    private var timeout: Runnable? = null
    private var sequence = 0
    private const val INK = 0xFF24252B.toInt(); private const val RED = 0xFFE0313D.toInt()
    private var activity: Activity? = null
    private var token = 0
    /**
     * Set while a reply to op 10 or op 11 is outstanding; submit and the signature callback refuse
     * to act while it is set.
     */
    private var waiting = false
    private var root: FrameLayout? = null
    private var status: TextView? = null
    private var signatureView: TextView? = null
    private var confirm: TextView? = null
    /**
     * True only when the overlay is the signing contract (reply op 10); submit does nothing
     * otherwise.
     */
    private var form = false
    private var firstName = ""
    private var signedName = ""
    /**
     * Placeholder height used until receive reads the real display height; all sizes scale from
     * it.
     */
    private var screenHeight = 1080

    /**
     * Converts a fraction of the screen height to pixels, never below 1; with a height of 1080,
     * 0.006f gives 6 and 0.0015f gives 1.
     */
    private fun px(value: Float) = (screenHeight * value).toInt().coerceAtLeast(1)

    private fun background(color: Int) = GradientDrawable().apply { setColor(color) }

    private fun text(activity: Activity, value: String, size: Float = 0.020f, bold: Boolean = false) = TextView(activity).apply {
        text = value; setTextColor(INK); setTextSize(TypedValue.COMPLEX_UNIT_PX, screenHeight * size)
        if (bold) typeface = Typeface.DEFAULT_BOLD
        setPadding(0, px(0.006f), 0, px(0.006f))
    }

    /**
     * Replaces any earlier timeout and captures the current token, so a runnable left over from an
     * older request finds a different token and does nothing.
     */
    private fun armTimeout() {
        timeout?.let(handler::removeCallbacks)
        val expected = token
        timeout = Runnable {
            // Closes only if the same request is still waiting; a reply that cleared waiting makes
            // the runnable a no-op.
            if (token == expected && waiting) { activity?.let { HypeNotify.toast(it, "Sem resposta do servidor. Consulte a identidade novamente.") }; dismiss() }
        }
        handler.postDelayed(timeout!!, 15_000)
    }

    @JvmStatic fun request(activity: Activity) {
        // Only one overlay may be open at a time, so the request is dropped while this or any
        // other listed screen is showing.
        if (HypeRequests.isShowing || isShowing || HypeServices.isShowing || HypeShop.isShowing() || HypeNpcDialog.isShowing()
            || HypeCharacterCreator.isShowing() || HypePauseMenu.isShowing || HypeSpawnScreen.isShowing || HypeRegister.isShowing
            || HypeClothingShop.isShowing() || HypeDeathScreen.isShowing) return
        this.activity = activity
        // Wraps to 1 instead of overflowing, keeping tokens positive, because 0 means no active
        // request; after Int.MAX_VALUE the next token is 1.
        sequence = if (sequence == Int.MAX_VALUE) 1 else sequence + 1; token = sequence; waiting = true
        HypePcControls.stop(); HypeKeyboardControls.reset()
        // A failed send returns to the idle state at once, so no timeout is armed and isShowing
        // stays false.
        if (!IdentityBridge.send(10, token, "")) { token = 0; waiting = false; HypeNotify.toast(activity, "Não foi possível solicitar a identidade."); return }
        armTimeout()
    }

    @JvmStatic fun receive(activity: Activity, op: Int, payload: String) {
        // The first line of the payload must parse to the current token; for example, "7\nmessage"
        // matches only while token is 7.
        val fields = payload.split('\n'); val expected = token; val matching = fields.firstOrNull()?.toIntOrNull() == expected
        Log.i("HypeIdentity", "receive op=$op fields=${fields.size} matching=$matching")
        // A token of 0 means nothing is pending, so late replies after dismiss are dropped.
        if (expected == 0 || !matching) return
        if (op == 13) { dismiss(); return }
        // A two-field op 12 carries a text message and ends the wait; it either fills the status
        // line or, if no overlay has been built yet, is toasted and closes everything.
        if (op == 12 && fields.size == 2) {
            waiting = false; timeout?.let(handler::removeCallbacks)
            if (root == null) { HypeNotify.toast(activity, fields[1]); dismiss(); return }
            status?.text = fields[1]; signatureView?.isEnabled = true; confirm?.isEnabled = true
            // status?.let {} is non-null only when a status line exists, so the toast is shown
            // only without one.
            status?.let {} ?: HypeNotify.toast(activity, fields[1]); return
        }
        // Any op other than 10 or 11, a field count other than 9, or a field outside these length
        // and value limits is dropped silently, which leaves the timeout armed to close the
        // overlay later.
        if ((op != 10 && op != 11) || fields.size != 9 || fields[1].length !in 1..24 ||
            fields[2].toIntOrNull() !in 1..Int.MAX_VALUE || fields[3].length > 12 || fields[4].length > 20 ||
            fields[5] !in listOf("0", "1") || fields[6].length > 24 || fields[7].length > 12 || fields[8] != "1") return
        // Takes the new activity, since the reply may arrive for a different one than request saw.
        waiting = false; timeout?.let(handler::removeCallbacks); this.activity = activity
        // Removes any earlier overlay so a repeated reply replaces it rather than stacking
        // another.
        screenHeight = activity.resources.displayMetrics.heightPixels; removeRoot()
        form = op == 10; signedName = ""
        // Cuts at the first underscore, then at the first space; "Ana Maria_Souza" gives "Ana".
        firstName = fields[1].substringBefore('_').substringBefore(' ')
        HypePcControls.stop(); HypeKeyboardControls.reset()
        // Clickable so the full-screen overlay consumes touches instead of letting them reach the
        // views beneath.
        val overlay = FrameLayout(activity).apply { isClickable = true; setBackgroundColor(0x22000000) }
        root = overlay
        HypeRadialBackdrop.keepBehind(activity, overlay, 0x44000000)
        // An issued document is shown as the identity card.
        if (!form) {
            // The card's close callback runs the full dismiss, so the native side receives op 12.
            HypeIdentityCard.attach(activity, overlay, fields) { dismiss() }
            activity.addContentView(overlay, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            // Paired with nativeSetRadialOpen(false) in dismiss, which runs only when an overlay
            // exists.
            BigMapBridge.nativeSetRadialOpen(true)
            return
        }
        // A new request is shown as a contract the player signs with the first name.
        if (form) {
            // Captured so a signature delivered after this overlay was replaced or closed sees a
            // different token and is discarded.
            val expected = token
            // The signature callback stores the trimmed value and calls submit, but only while
            // this token is live, the form is shown and nothing is awaited.
            overlay.addView(HypeJobContract253(
                activity,
                JSONObject()
                    .put("name", fields[1]).put("employer", "Prefeitura").put("title", "Registro Geral")
                    .put("intro", "Eu, ${fields[1].replace('_', ' ')}, solicito à Prefeitura a emissão do meu documento de identidade. Confirmo que os dados apresentados correspondem ao cadastro do meu personagem.")
                    .put("partyLabel", "Solicitante").put("typeLabel", "Documento").put("typeValue", "Carteira de Identidade (gratuita)"),
                { dismiss() },
            ) { value ->
                if (token == expected && form && !waiting) { signedName = value.trim(); submit() }
            }, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            activity.addContentView(overlay, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            BigMapBridge.nativeSetRadialOpen(true); return
        }
        val cardWidth = (screenHeight * if (form) 0.770f else 0.550f).toInt().coerceAtMost((activity.resources.displayMetrics.widthPixels * 0.9f).toInt())
        val cardHeight = px(if (form) 0.880f else 0.660f)
        val cardGravity = if (form) Gravity.CENTER else Gravity.CENTER_VERTICAL or Gravity.RIGHT
        if (form) for (rotation in floatArrayOf(-2f, 1.5f)) overlay.addView(View(activity).apply { background = background(0xFFF2F1EE.toInt()); this.rotation = rotation; elevation = px(0.003f).toFloat() }, FrameLayout.LayoutParams(cardWidth, cardHeight, cardGravity))
        val card = FrameLayout(activity).apply { background = background(if (form) 0xFFFAFAF7.toInt() else 0xFFFFF4F3.toInt()); elevation = px(0.008f).toFloat() }
        overlay.addView(card, FrameLayout.LayoutParams(cardWidth, cardHeight, cardGravity).apply { if (!form) rightMargin = px(0.035f) })
        val scroller = ScrollView(activity).apply { isFillViewport = true }
        card.addView(scroller, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        val content = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(px(0.045f), px(0.025f), px(0.045f), px(0.020f)) }
        scroller.addView(content, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        content.addView(text(activity, "HYPE  /  REGISTRO CIVIL", 0.019f, true).apply { setTextColor(RED) })
        content.addView(text(activity, if (form) "Solicitação de Emissão de\nDocumento de Identidade" else "CARTEIRA DE IDENTIDADE", 0.027f, true).apply { gravity = Gravity.CENTER; setPadding(0, px(0.025f), 0, px(0.025f)) })
        if (form) {
            content.addView(text(activity, "Eu, ${fields[1].replace('_', ' ')}, solicito a emissão do meu documento de identidade. Confirmo que os dados apresentados correspondem ao cadastro do meu personagem.", 0.019f))
            content.addView(text(activity, "DETALHES DA SOLICITAÇÃO", 0.023f, true).apply { gravity = Gravity.CENTER; setPadding(0, px(0.040f), 0, px(0.020f)) })
            row(content, "Solicitante", fields[1].replace('_', ' ')); row(content, "Documento", "Carteira de Identidade"); row(content, "Taxa de emissão", "Gratuito")
            content.addView(View(activity), LinearLayout.LayoutParams(1, px(0.100f)))
            content.addView(text(activity, "Assine abaixo (seu primeiro nome):", 0.019f, true).apply { gravity = Gravity.CENTER })
            val expected = token
            content.addView(text(activity, firstName, 0.038f, false).apply {
                tag = "identity_signature"; gravity = Gravity.CENTER; typeface = Typeface.create("cursive", Typeface.NORMAL)
                setTextColor(0x55909090); isFocusable = true; contentDescription = "Assinar identidade"
                setOnClickListener { openSignatureInput(activity, expected, this, it) }
            })
            signatureView = content.getChildAt(content.childCount - 1) as TextView
            content.addView(View(activity).apply { setBackgroundColor(0xFFAAAAAA.toInt()) }, LinearLayout.LayoutParams(-1, px(0.0015f)))
            content.addView(text(activity, "", 0.017f, false).apply { setTextColor(RED); gravity = Gravity.CENTER; status = this })
            content.addView(text(activity, "Confirmar assinatura", 0.020f, true).apply {
                tag = "identity_confirm"; gravity = Gravity.CENTER; setTextColor(0xFFFFFFFF.toInt()); background = background(RED)
                setPadding(0, px(0.014f), 0, px(0.014f)); setOnClickListener { submit() }; confirm = this
            })
        }
        content.addView(text(activity, "Fechar", 0.019f, false).apply { gravity = Gravity.CENTER; setTextColor(RED); setOnClickListener { dismiss() } })
        card.addView(text(activity, "×", 0.040f, false).apply { gravity = Gravity.CENTER; contentDescription = "Fechar identidade"; setOnClickListener { dismiss() } }, FrameLayout.LayoutParams(px(0.050f), px(0.055f), Gravity.RIGHT or Gravity.TOP))
        activity.addContentView(overlay, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        BigMapBridge.nativeSetRadialOpen(true)
    }

    private fun openSignatureInput(activity: Activity, expected: Int, signature: TextView, view: View) {
        if (waiting) return
        HypeTextInput.open(activity, "Seu primeiro nome", signedName, 24, true) {
            if (token == expected && form && !waiting) {
                signedName = it.trim()
                signature.text = signedName.ifEmpty { firstName }
                signature.setTextColor(if (signedName.isEmpty()) 0x55909090 else INK)
                status?.text = ""
            }
        }
    }

    private fun row(column: LinearLayout, label: String, value: String) {
        val activity = column.context as Activity
        column.addView(LinearLayout(activity).apply {
            addView(text(activity, label, 0.018f), LinearLayout.LayoutParams(0, -2, 1f))
            addView(text(activity, value, 0.018f, true).apply { gravity = Gravity.RIGHT }, LinearLayout.LayoutParams(0, -2, 1.2f))
        })
    }

    private fun note(value: String) { status?.text = value; status ?: activity?.let { HypeNotify.toast(it, value) } }
    /**
     * Sends op 11 with the signature, then disables the controls and re-arms the timeout; the
     * result arrives through receive as op 12 or a new card.
     */
    private fun submit() {
        // The signature must match the registered first name, ignoring case.
        if (!form || waiting || token == 0) return
        // A case-only difference passes, for example "joao" against "Joao"; an empty signature
        // never does.
        if (signedName.isEmpty() || !signedName.equals(firstName, ignoreCase = true)) { note("Assine com seu primeiro nome cadastrado: $firstName."); return }
        // On a failed send, waiting stays false, so the player can try again at once.
        if (!IdentityBridge.send(11, token, signedName)) { note("Não foi possível enviar. Tente novamente."); return }
        waiting = true; signatureView?.isEnabled = false; confirm?.isEnabled = false
        status?.text = "Registrando assinatura…"; armTimeout()
    }

    /**
     * Returns true to consume back and escape while the overlay or a pending request is showing,
     * and false otherwise so other handlers see the key.
     */
    @JvmStatic fun onKey(event: KeyEvent): Boolean {
        if (!isShowing) return false
        if (event.keyCode != KeyEvent.KEYCODE_BACK && event.keyCode != KeyEvent.KEYCODE_ESCAPE) return false
        // Acts only on key release, while the press is still consumed; an open text input is
        // closed first, and the overlay stays open.
        if (event.action == KeyEvent.ACTION_UP) if (HypeTextInput.isShowing) HypeTextInput.close() else dismiss()
        return true
    }

    /**
     * Clears the view references as well, so a late message cannot write into detached views.
     */
    private fun removeRoot() { (root?.parent as? ViewGroup)?.removeView(root); root = null; status = null; signatureView = null; confirm = null }

    @JvmStatic fun dismiss() {
        // Tells the native side the request is over only while a token is live, so a second
        // dismiss sends nothing.
        if (token != 0) IdentityBridge.send(12, token, "")
        token = 0; waiting = false; form = false; timeout?.let(handler::removeCallbacks); timeout = null
        // Closing the text input and the radial state happens only when an overlay was built; a
        // request that is still pending just resets its fields.
        root?.let { HypeTextInput.close(); removeRoot(); BigMapBridge.nativeSetRadialOpen(false) }
        activity = null
    }
}
