/*
 * Builds modal overlay dialogs for the shop UI and a terms dialog that shows fixed purchase rules
 * plus legal text loaded in the background. show() puts one full-screen overlay over the services
 * root, with a centered, size-capped panel that has a header, a scrolling body and a footer, and
 * it hands the body, footer and a dismiss action to the caller's build lambda. Only one dialog
 * exists at a time: active and activeClose track it, and close() or a detach clears them. terms()
 * fills the body from a worker thread and posts the result back to the view.
 */
package com.zalvator.game.ui

import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import com.zalvator.launcher.util.HypeLegalDocument
import java.util.concurrent.Executors
import kotlin.math.min

internal object HypeF1ShopDialogs {
  /**
   * HTML rendered as the fixed first block of the terms dialog, above the text loaded from
   * HypeLegalDocument.
   */
  private const val PURCHASE_RULES =
    "<b>COMPRAS DENTRO DO JOGO — LEIA ANTES DE CONFIRMAR</b><br><br>" +
      "• <b>Diamantes e tudo o que é comprado com eles são itens virtuais</b>, de uso exclusivo " +
      "no Hype Online. Não têm valor em dinheiro, não podem ser sacados, vendidos ou trocados " +
      "por dinheiro real.<br>" +
      "• <b>NÃO HÁ REEMBOLSO de benefício já utilizado</b>, salvo o que a lei garantir. O " +
      "benefício é entregue e usado na hora, e o que já foi usufruído não pode ser desfeito.<br>" +
      "• <b>Pedir reembolso ou contestar o pagamento</b> (estorno no banco, cartão, Pix ou " +
      "loja de aplicativos) <b>sujeita a conta a banimento</b>, com perda dos itens.<br>" +
      "• <b>Itens com prazo</b> (VIPs, Spotify Premium, veículos e acessórios por 30 dias " +
      "etc.) <b>expiram sozinhos</b> no fim do período. A renovação não é automática.<br>" +
      "• <b>Itens permanentes</b> ficam na sua conta enquanto ela existir.<br>" +
      "• <b>Os itens ficam presos à sua conta</b> e não podem ser transferidos para outra " +
      "conta, salvo pela opção de presente da própria loja.<br>" +
      "• <b>Banimento</b> por quebra das regras pode remover o acesso aos itens comprados, " +
      "sem devolução.<br>" +
      "• <b>Preços, catálogo e benefícios podem mudar.</b> O que você já comprou mantém as " +
      "condições da sua compra até o fim do prazo.<br>" +
      "• <b>VIPs exigem a conta do Discord vinculada</b>; os benefícios de cada plano " +
      "aparecem na tela de compra.<br>" +
      "• Problema com uma compra? Abra um ticket no Discord informando o item, a data e o " +
      "horário."

  @Volatile
  private var legalFixture: (() -> String)? = null

  internal fun setLegalFixture(value: () -> String) {
    error("Local fixture disabled")
  }

  /**
   * The overlay now on screen, or null; show() and close() assume there is at most one.
   */
  private var active: View? = null
  private var activeClose: (() -> Unit)? = null
  private var activeHostListener: Pair<View, View.OnAttachStateChangeListener>? = null
  /**
   * A single thread, so legal-document fetches run one at a time and off the main thread.
   */
  private val legalWorker = Executors.newSingleThreadExecutor()
  private val mainHandler: Handler = Handler(Looper.getMainLooper())
  private val ui = HypeF1Frame

  /**
   * Returns false when no dialog is open. Both fields are cleared before removeView, so the
   * overlay's own detach listener finds active already null. It also means a callback that opens a
   * new dialog starts from empty state.
   */
  fun close(): Boolean {
    activeHostListener?.let { (owner, listener) -> owner.removeOnAttachStateChangeListener(listener) }
    activeHostListener = null
    val dialog = active ?: return false
    active = null
    (dialog.parent as? ViewGroup)?.removeView(dialog)
    val callback = activeClose
    activeClose = null
    callback?.invoke()
    return true
  }

  fun show(
    host: FrameLayout,
    title: String,
    subtitle: String,
    widthDp: Int = 464,
    heightDp: Int = 720,
    onClose: (() -> Unit)? = null,
    build: (body: LinearLayout, footer: LinearLayout, dismiss: () -> Unit) -> Unit,
  ) {
    // Replaces any open dialog, so the previous dialog's onClose runs before this one is built.
    close()
    // Without a root or activity nothing is shown, but the earlier close() has still run.
    val root = HypeServices.root ?: return
    val activity = HypeServices.activity ?: return
    val overlay =
      FrameLayout(activity).apply {
        setBackgroundColor(0xE6000000.toInt())
        isClickable = true
        isFocusable = true
        contentDescription = title
      }
    active = overlay
    activeClose = onClose
    // The identity check stops a dismiss kept from an older dialog from closing a newer one.
    val dismiss: () -> Unit = { if (active === overlay) close() }
    overlay.addOnAttachStateChangeListener(
      object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(view: View) = Unit
        // If something else removes the overlay, the state is cleared but onClose is not called.
        override fun onViewDetachedFromWindow(view: View) {
          if (active === view) {
            active = null
            activeClose = null
          }
        }
      },
    )
    // Uses the root's measured size, or the display size before layout, minus a ui.px(40) margin.
    val widthLimit = (root.width.takeIf { it > 0 } ?: activity.resources.displayMetrics.widthPixels) - ui.px(40)
    val maxHeight = (root.height.takeIf { it > 0 } ?: activity.resources.displayMetrics.heightPixels) * 0.85f
    // For example, a root 1000 px tall gives maxHeight 850, so heightLimit is the smaller of
    // ui.px(heightDp) and 850.
    val heightLimit = ui.px(heightDp).coerceAtMost(maxHeight.toInt())
    val panel =
      object : LinearLayout(activity) {
        // Always measures against AT_MOST heightLimit. With a parent UNSPECIFIED spec the panel
        // could otherwise grow without bound; with a parent limit of 900 and heightLimit 850 the
        // result is AT_MOST 850.
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
          super.onMeasure(
            widthMeasureSpec,
            MeasureSpec.makeMeasureSpec(
              if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
                heightLimit
              } else {
                min(heightLimit, MeasureSpec.getSize(heightMeasureSpec))
              },
              MeasureSpec.AT_MOST,
            ),
          )
        }
      }
    panel.orientation = LinearLayout.VERTICAL
    panel.background = ui.background(0xFF0D0D0D.toInt(), 16, 0xFF1A1A1A.toInt())
    // A clickable panel takes taps inside it, so they do not reach the overlay's dismiss listener.
    panel.isClickable = true
    overlay.addView(panel, FrameLayout.LayoutParams(min(ui.px(widthDp), widthLimit), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    val header =
      LinearLayout(activity).apply {
        gravity = Gravity.CENTER_VERTICAL
        setPadding(ui.px(20), ui.px(16), ui.px(20), ui.px(16))
      }
    header.addView(
      LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        addView(ui.text(title, 20f, bold = true))
        addView(ui.text(subtitle, 14f, 0xFFDB0202.toInt()), LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.px(5) })
      },
      LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
    )
    header.addView(ui.button("×", dismiss).apply { contentDescription = "Fechar $title" }, LinearLayout.LayoutParams(ui.px(44), ui.px(44)))
    panel.addView(header)
    panel.addView(View(activity).apply { setBackgroundColor(0xFF1A1A1A.toInt()) }, LinearLayout.LayoutParams(-1, ui.px(1)))
    val body =
      LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(ui.px(20), ui.px(18), ui.px(20), ui.px(18))
      }
    panel.addView(
      ScrollView(activity).apply {
        // With height WRAP_CONTENT and weight 1, the ScrollView takes only the space left in the
        // capped panel. The body then scrolls while the header and footer stay visible.
        isFillViewport = false
        isVerticalScrollBarEnabled = false
        addView(body)
      },
      LinearLayout.LayoutParams(-1, -2, 1f),
    )
    panel.addView(View(activity).apply { setBackgroundColor(0xFF1A1A1A.toInt()) }, LinearLayout.LayoutParams(-1, ui.px(1)))
    val footer =
      LinearLayout(activity).apply {
        gravity = Gravity.END or Gravity.CENTER_VERTICAL
        setPadding(ui.px(20), ui.px(16), ui.px(20), ui.px(16))
      }
    panel.addView(footer, LinearLayout.LayoutParams(-1, -2))
    // A tap on the dimmed area outside the panel closes the dialog.
    overlay.setOnClickListener { dismiss() }
    // Sets the elevation ui.px(1) above the highest z of the root's current children, or to
    // ui.px(1) when the root has no children, so the overlay draws on top.
    overlay.elevation = (0 until root.childCount).maxOfOrNull { root.getChildAt(it).z }?.let { it + ui.px(1) } ?: ui.px(1).toFloat()
    root.addView(overlay, FrameLayout.LayoutParams(-1, -1))
    overlay.bringToFront()
    overlay.alpha = 0f
    panel.scaleX = .95f
    panel.scaleY = .95f
    overlay.animate().alpha(1f).setDuration(200).start()
    panel.animate().scaleX(1f).scaleY(1f).setDuration(200).start()
    // Runs after the overlay is attached, so build can add content to views that are already on
    // screen.
    build(body, footer, dismiss)
    // When the host detaches, drop this overlay if it is still the active dialog.
    val activityView = overlay
    // This detach path does not call onClose. Removal is posted to the main handler instead of
    // done inside the detach callback.
    val hostListener =
      object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(view: View) = Unit
        override fun onViewDetachedFromWindow(view: View) {
          if (active === activityView) {
            active = null
            activeClose = null
            mainHandler.post {
              (activityView.parent as? ViewGroup)?.removeView(activityView)
            }
          }
          // The listener removes itself on the host's first detach.
          view.removeOnAttachStateChangeListener(this)
        }
      }
    host.addOnAttachStateChangeListener(hostListener)
    activeHostListener = host to hostListener
  }

  fun terms(host: FrameLayout) {
    // Opens a larger dialog than the default 464 by 720.
    show(host, "Termos e Condições", "Hype Online", widthDp = 900, heightDp = 840) { body, footer, dismiss ->
      body.addView(
        ui.text("", 14f, 0xFFE6E6E6.toInt()).apply {
          text = Html.fromHtml(PURCHASE_RULES, Html.FROM_HTML_MODE_COMPACT)
          setPadding(ui.px(14), ui.px(12), ui.px(14), ui.px(12))
          background =
            GradientDrawable().apply {
              setColor(0xFF1A1414.toInt())
              setCornerRadius(ui.px(10).toFloat())
              setStroke(ui.px(1), 0xFF5A2424.toInt())
            }
        },
        LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = ui.px(16) },
      )
      val status = ui.text("Carregando termos…", 15f, 0xFFCCCCCC.toInt())
      body.addView(status, LinearLayout.LayoutParams(-1, -2))
      footer.addView(ui.button("Fechar", dismiss), LinearLayout.LayoutParams(ui.px(120), ui.px(44)))
      // Any failure in fetch or html is caught by runCatching and shown as the fallback message.
      legalWorker.execute {
        val legalHtml = runCatching { HypeLegalDocument.fetch(host.context).html(host.context) }
        // Posting to status moves the update back onto the UI thread.
        status.post {
          // Skips the update if the dialog or its host was taken down while the fetch was running.
          if (!status.isAttachedToWindow || !host.isAttachedToWindow) return@post
          status.text =
            legalHtml.getOrNull()?.let { Html.fromHtml(it, Html.FROM_HTML_MODE_COMPACT) }
              ?: "Não foi possível carregar os termos. Tente novamente."
          status.setLinkTextColor(0xFFDB0202.toInt())
          // LinkMovementMethod makes the links in the loaded HTML respond to taps.
          status.movementMethod = LinkMovementMethod.getInstance()
        }
      }
    }
  }

}
