/*
 * Builds and shows a single modal sheet over `HypePhone.sheetHost` with an `AlertDialog`-like API,
 * themed by whichever phone app `HypePhoneApps.currentApp` reports. `Builder` only stores its
 * settings and passes them all to `show`. `show` builds a dimmed scrim holding the sheet, styles
 * any custom view, wires each button and item to dismiss before calling its listener, and records
 * the scrim in `current`. `dismiss` and `isOpen` work on that one shared reference, so a new sheet
 * always replaces the open one. Any `EditText` inside gets focus and soft-keyboard handling when
 * the Android keyboard preference is on.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.util.ArrayList

/**
 * UI global: bottom-sheet próprio com API no estilo do AlertDialog,
 * no tema claro/escuro do app atual do celular.
 * Usado pelo "Builder" e por popups diretos.
 */
object HypeSheet {
  /**
   * Scrim of the sheet now on screen, or null; it is the only state kept between calls.
   */
  private var current: FrameLayout? = null
  /**
   * Detaches the scrim from whatever parent holds it and clears the reference; with nothing open
   * it does nothing.
   */
  fun dismiss() { current?.let { (it.parent as? ViewGroup)?.removeView(it) }; current = null }
  /**
   * Checks window attachment rather than nullness, so a scrim removed by other means reads as
   * closed even if `current` is still set.
   */
  fun isOpen(): Boolean = current?.isAttachedToWindow == true

  /**
   * Light palette only for these app ids; every other app, including an unset one, gets the dark
   * palette.
   */
  private fun light(): Boolean = HypePhoneApps.currentApp in setOf("ifood", "insta", "insta_dm", "marketplace", "ajustes")
  private fun dp(v: Float) = HypePhone.dpx(v)
  private fun txt(a: Activity, s: String, sz: Float, color: Int, bold: Boolean = false): TextView = TextView(a).apply {
    text = s
    textSize = sz
    setTextColor(color)
    if (bold) typeface = Typeface.DEFAULT_BOLD
  }

  /**
   * When `sheetHost` is null it returns after closing any open sheet, so nothing is shown and no
   * listener ever fires.
   */
  private fun show(
    activity: Activity,
    title: String?,
    message: String?,
    custom: View?,
    items: Array<String>?,
    onItem: ((Any?, Int) -> Unit)?,
    positive: Pair<String, ((Any?, Int) -> Unit)?>?,
    negative: Pair<String, ((Any?, Int) -> Unit)?>?,
  ) {
    // Closes the previous sheet first, so at most one scrim is ever attached.
    dismiss()
    val host = HypePhone.sheetHost ?: return
    val lightTheme = light()
    val bg = if (lightTheme) 0xFFFFFFFF.toInt() else 0xFF1F2226.toInt()
    val fg = if (lightTheme) 0xFF111111.toInt() else 0xFFFFFFFF.toInt()
    val sub = if (lightTheme) 0xFF6B6F76.toInt() else 0xFFA4A8B0.toInt()
    val divider = if (lightTheme) 0xFFE6E6E6.toInt() else 0xFF30343A.toInt()
    val currentApp = HypePhoneApps.currentApp
    // Button accent follows the current app id, with one fallback colour for every id not listed.
    val accent = if (currentApp == "insta" || currentApp == "insta_dm") 0xFF0095F6.toInt() else if (currentApp == "spotify") 0xFF1ED760.toInt() else if (currentApp == "banco") 0xFFE53935.toInt() else if (currentApp == "ifood") 0xFFEA1D2C.toInt() else 0xFF25D366.toInt()

    // Só uma lista de opções → sheet no fundo da tela: topo arredondado + alça,
    // itens centrados, cancelar separado. Demais diálogos seguem o sheet centrado (botões pill).
    val tileOnly = items != null && custom == null && message == null

    // Tapping the dimmed area hides the keyboard and dismisses without calling any listener,
    // including the negative one.
    val scrim = FrameLayout(activity).apply {
      setBackgroundColor(0x88000000.toInt())
      isClickable = true
      setOnClickListener { hideKb(activity, this); dismiss() }
    }
    val sheet = LinearLayout(activity).apply {
      orientation = LinearLayout.VERTICAL
      // Clickable so taps inside the sheet are consumed here instead of reaching the scrim's
      // dismiss listener.
      isClickable = true
      background = HypePhone.rbg(bg, if (tileOnly) dp(18f).toFloat() else dp(16f).toFloat())
      setPadding(0, dp(if (tileOnly) 8f else 16f), 0, dp(8f))
    }
    // Alça — só no estilo de lista.
    if (tileOnly) sheet.addView(FrameLayout(activity).apply {
      addView(View(activity).apply { background = HypePhone.rbg(divider, 999f) },
        FrameLayout.LayoutParams(dp(36f), dp(4f), Gravity.CENTER))
    }, LinearLayout.LayoutParams(-1, dp(14f)))
    // List style shows a small, centred, muted title; other styles use a larger bold title aligned
    // to the start.
    if (!title.isNullOrBlank()) sheet.addView(txt(activity, title, if (tileOnly) 13f else 15f, if (tileOnly) sub else fg, !tileOnly).apply {
      setPadding(dp(18f), dp(4f), dp(18f), dp(if (tileOnly) 8f else 6f))
      gravity = if (tileOnly) Gravity.CENTER else Gravity.START
      maxLines = 2
    }, LinearLayout.LayoutParams(-1, -2))
    if (!message.isNullOrBlank()) sheet.addView(txt(activity, message, 12f, sub).apply {
      setPadding(dp(18f), 0, dp(18f), dp(8f))
    })
    // The custom view is detached from any earlier parent, because `addView` would otherwise
    // throw; this lets the same view be shown again.
    custom?.let { c ->
      (c.parent as? ViewGroup)?.removeView(c)
      applyStyle(fg, sub, lightTheme, c)
      sheet.addView(FrameLayout(activity).apply { setPadding(dp(14f), dp(4f), dp(14f), dp(8f)); addView(c) })
    }
    if (items != null) {
      val col = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
      items.forEachIndexed { idx, label ->
        if (idx > 0) col.addView(View(activity).apply { setBackgroundColor(divider) }, LinearLayout.LayoutParams(-1, 1).apply { setMargins(dp(18f), 0, dp(18f), 0) })
        // Labels that start with these words are drawn in the warning red; matching is by prefix
        // and case-sensitive.
        val destructive = label.startsWith("Apagar") || label.startsWith("Excluir") || label.startsWith("Remover") || label.startsWith("Bloquear") || label.startsWith("Sair")
        col.addView(txt(activity, label, 14f, if (destructive) 0xFFE5484D.toInt() else fg).apply {
          setPadding(dp(18f), dp(14f), dp(18f), dp(14f))
          gravity = if (tileOnly) Gravity.CENTER else Gravity.START
          // Dismissing before the callback lets the callback open a new sheet without that sheet
          // being removed straight away; the first argument is always null.
          setOnClickListener { dismiss(); onItem?.invoke(null, idx) }
        }, LinearLayout.LayoutParams(-1, -2))
      }
      // More than seven items go in a `ScrollView` capped at half of `HypePhone.sh`; for example,
      // 8 items scroll and 7 grow the sheet.
      if (items.size > 7) sheet.addView(ScrollView(activity).apply { addView(col) }, LinearLayout.LayoutParams(-1, (HypePhone.sh * 0.5f).toInt())) else sheet.addView(col)
    }
    // No button row when there is no positive button and either no negative or list style. A list
    // with only a negative gets a separate cancel row, and a non-list with only a negative falls
    // to the pill row.
    if (positive == null && (negative == null || tileOnly)) {
      // Estilo de lista: "Cancelar" isolado abaixo da lista, cor suave.
      if (tileOnly && negative != null) {
        sheet.addView(View(activity).apply { setBackgroundColor(divider) }, LinearLayout.LayoutParams(-1, dp(6f)))
        sheet.addView(txt(activity, negative.first, 14f, sub, true).apply {
          gravity = Gravity.CENTER
          setPadding(0, dp(14f), 0, dp(8f))
          // The cancel listener always receives index 0 and a null first argument.
          setOnClickListener { dismiss(); negative.second?.invoke(null, 0) }
        }, LinearLayout.LayoutParams(-1, -2))
      }
    } else {
      // Botões pill (texto branco em cápsula), alinhados ao fim.
      val row = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.END; setPadding(dp(10f), dp(6f), dp(10f), 0) }
      // The negative button is plain muted text; it hides the keyboard using the scrim's window
      // token before dismissing.
      negative?.let { (t, l) -> row.addView(txt(activity, t, 13f, sub, true).apply { setPadding(dp(14f), dp(10f), dp(14f), dp(10f)); setOnClickListener { hideKb(activity, scrim); dismiss(); l?.invoke(null, 0) } }) }
      positive?.let { (t, l) ->
        val destructive = t.startsWith("Apagar") || t.startsWith("Excluir") || t.startsWith("Remover") || t.startsWith("Bloquear") || t.startsWith("Sair") || t.startsWith("Retirar")
        row.addView(txt(activity, t, 13f, 0xFFFFFFFF.toInt(), true).apply {
          // The positive pill turns red for destructive prefixes, which also include "Retirar";
          // otherwise it uses the app accent.
          background = HypePhone.rbg(if (destructive) 0xFFE5484D.toInt() else accent, 999f)
          setPadding(dp(18f), dp(9f), dp(18f), dp(9f))
          setOnClickListener { hideKb(activity, scrim); dismiss(); l?.invoke(null, 0) }
        }, LinearLayout.LayoutParams(-2, -2).apply { leftMargin = dp(6f) })
      }
      sheet.addView(row, LinearLayout.LayoutParams(-1, -2))
    }
    // List style anchors to the bottom with small side margins; other styles are centred with
    // wider margins.
    val lp = if (tileOnly) FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM).apply { setMargins(dp(8f), 0, dp(8f), dp(10f)) }
    else FrameLayout.LayoutParams(-1, -2, Gravity.CENTER).apply { setMargins(dp(18f), 0, dp(18f), 0) }
    scrim.addView(sheet, lp)
    host.addView(scrim, FrameLayout.LayoutParams(-1, -1))
    // Set only after attaching, so `dismiss` can find the scrim's parent.
    current = scrim
    sheet.alpha = 0f
    // Starts transparent and shifted down (40dp for lists, 12dp otherwise), then fades and slides
    // in over 160 ms.
    sheet.translationY = dp(if (tileOnly) 40f else 12f).toFloat()
    sheet.animate().alpha(1f).translationY(0f).setDuration(160).start()
    // Runs after the sheet is attached, so the posted focus requests act on views that are in the
    // window.
    hookEdits(activity, sheet)
  }

  /** EditText/TextView legíveis no tema do app. */
  private fun applyStyle(fg: Int, sub: Int, light: Boolean, v: View) {
    // `EditText` is matched before `TextView` because it is a subclass. Plain text views are
    // recoloured only when exactly opaque black, so colours the caller set are kept.
    when (v) {
      is android.widget.EditText -> { v.setTextColor(fg); v.setHintTextColor(sub); v.background = HypePhone.rbg(if (light) 0xFFF1F2F4.toInt() else 0xFF2B2F35.toInt(), dp(10f).toFloat()); v.setPadding(dp(12f), dp(10f), dp(12f), dp(10f)) }
      is TextView -> if (v.currentTextColor == 0xFF000000.toInt()) v.setTextColor(fg)
    }
    (v as? ViewGroup)?.let { for (i in 0 until it.childCount) applyStyle(fg, sub, light, it.getChildAt(i)) }
  }
  /**
   * Depth-first; it does not descend into an `EditText` once found.
   */
  private fun collectEdits(v: View, out: ArrayList<android.widget.EditText>) {
    if (v is android.widget.EditText) { out += v; return }
    (v as? ViewGroup)?.let { for (i in 0 until it.childCount) collectEdits(it.getChildAt(i), out) }
  }

  private fun hookEdits(activity: Activity, root: View) {
    // Focus and keyboard hooks apply only when the Android keyboard preference is set; otherwise
    // the edits stay as built.
    if (!com.zalvator.game.ui.HypeKeyboardPreference.usesAndroid(activity)) return
    val edits = ArrayList<android.widget.EditText>(); collectEdits(root, edits)
    val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
    edits.forEach { e ->
      e.isFocusable = true; e.isFocusableInTouchMode = true
      // Returns false so the normal touch handling, such as cursor placement, still runs after the
      // posted focus request.
      e.setOnTouchListener { v, ev -> if (ev.action == MotionEvent.ACTION_UP) v.post { v.requestFocus(); imm?.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT) }; false }
    }
    // Focuses the first edit on the next frame, then asks for the keyboard again 220 ms later if
    // that edit is still attached and focused.
    edits.firstOrNull()?.let { first ->
      first.post { first.requestFocus(); imm?.showSoftInput(first, InputMethodManager.SHOW_IMPLICIT) }
      first.postDelayed({ if (first.isAttachedToWindow && first.isFocused) imm?.showSoftInput(first, InputMethodManager.SHOW_IMPLICIT) }, 220)
    }
  }
  /**
   * Returns the first `EditText` in depth-first order, or null when there is none.
   */
  private fun findEdit(v: View): android.widget.EditText? {
    if (v is android.widget.EditText) return v
    (v as? ViewGroup)?.let { for (i in 0 until it.childCount) findEdit(it.getChildAt(i))?.let { r -> return r } }
    return null
  }
  /**
   * Uses `v`'s window token; the cast assumes the input method service is available.
   */
  private fun hideKb(activity: Activity, v: View) { (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(v.windowToken, 0) }

  /** Builder mínimo com a API do AlertDialog usada pelo app. */
  class Builder(private val activity: Activity) {
    /**
     * Builder settings stay null until set; each setter returns the builder so calls can be
     * chained.
     */
    private var title: String? = null; private var message: String? = null; private var custom: View? = null
    private var items: Array<String>? = null; private var onItem: ((Any?, Int) -> Unit)? = null
    private var positive: Pair<String, ((Any?, Int) -> Unit)?>? = null
    private var negative: Pair<String, ((Any?, Int) -> Unit)?>? = null
    /**
     * `CharSequence` values are turned into plain `String`s, so any styling spans are dropped.
     */
    fun setTitle(s: CharSequence?): Builder { title = s?.toString(); return this }
    fun setMessage(s: CharSequence?): Builder { message = s?.toString(); return this }
    fun setView(v: View?): Builder { custom = v; return this }
    fun setItems(list: Array<String>, l: ((Any?, Int) -> Unit)?): Builder { items = list; onItem = l; return this }
    fun setPositiveButton(t: CharSequence, l: ((Any?, Int) -> Unit)?): Builder { positive = t.toString() to l; return this }
    fun setNegativeButton(t: CharSequence, l: ((Any?, Int) -> Unit)?): Builder { negative = t.toString() to l; return this }
    /**
     * Can be called more than once; each call replaces whatever sheet is open.
     */
    fun show() { HypeSheet.show(activity, title, message, custom, items, onItem, positive, negative) }
  }
}
