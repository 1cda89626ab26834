/*
 * Builds the phone's tuning workshop screen on top of a root FrameLayout, and all its state lives
 * in this one object. The screen offers colour steppers, a custom colour popup, and a cart that
 * lists the chosen parts. Buying runs in a fixed order: requestBudget shows the waiting overlay
 * and sends 252, budget later shows the cart with the server's total, and confirming shows a
 * signature paper before it sends 253 with that total, the quote and the payment choice. While
 * awaiting is non-zero, no new request can start, and popup and sheet each hold at most one
 * visible layer.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView

/**
 * Oficina de tunagem do celular: seletores de cor, carrinho e confirmação da compra pelo servidor.
 */
object HypeTuningOverlay {

    /**
     * Checked on entry by most methods, which do nothing while it is null.
     */
    private var activity: Activity? = null
    private var root: FrameLayout? = null
    private var popup: PopupWindow? = null
    /**
     * Holds the single full-screen layer, either the waiting overlay or the cart, so a new one can
     * close the old one first.
     */
    private var sheet: View? = null
    private var scale = 1f
    private var bold: Typeface? = null
    /**
     * 0 means idle, and any other value blocks new budget or purchase requests. waitForServer
     * stores 1 while a budget is pending and 2 while a purchase is pending.
     */
    private var awaiting = 0
    /**
     * Set to 15 seconds after the request on the uptime clock, which deep sleep does not advance.
     */
    private var deadline = 0L
    /**
     * Keyed by slot, so each slot has at most one entry and a second put replaces the first. Being
     * linked, the cart lists items in the order they were first added.
     */
    internal val cart = linkedMapOf<String, CartItem>()
    /**
     * 0 means pay from the bank and 1 means pay in cash. The field lives on the object, so the
     * last choice is already selected the next time the cart opens.
     */
    private var paymentChoice = 0
    private var edited = false

    /**
     * Adds two rows to extraRow and does nothing if it is null. A non-negative idx shows the name
     * from COLORS and a one-based number (idx 0 shows "1"). A negative idx shows the custom labels
     * instead. Tapping either label calls custom, and the arrows call step with -1 or +1.
     */
    private fun colorStepper(title: String, idx: Int, color: Int, step: (Int) -> Unit, custom: () -> Unit) {
        val extra = extraRow ?: return
        extra.addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(text(title, 16), LinearLayout.LayoutParams(0, u(34), 1f))
            addView(text(if (idx >= 0) COLORS[idx].first else "Personalizada", 14, true).apply {
                gravity = Gravity.CENTER
                setPadding(u(9), 0, u(9), 0)
                setTextColor(Color.BLACK)
                background = bg(Color.WHITE, 6, 0)
                setOnClickListener { custom() }
            }, LinearLayout.LayoutParams(u(160), u(28)))
        })
        extra.addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            background = bg(0x50191C20, 8)
            addView(arrow("Cor anterior", false) { step(-1) }, LinearLayout.LayoutParams(u(48), u(44)))
            addView(text(if (idx >= 0) (idx + 1).toString() else "Pers.", 16, true).apply {
                gravity = Gravity.CENTER; setOnClickListener { custom() }
            }, LinearLayout.LayoutParams(0, u(44), 1f))
            // The swatch shows the current colour passed in, which may be a custom colour that
            // matches no COLORS entry.
            addView(View(activity!!).apply { background = bg(color, 30, Color.WHITE) }, LinearLayout.LayoutParams(u(22), u(22)))
            addView(arrow("Próxima cor", true) { step(1) }, LinearLayout.LayoutParams(u(48), u(44)))
        })
    }

    /**
     * Shows a popup for picking any RGB colour and hands the result to done only when APLICAR is
     * tapped. Closing it any other way leaves the colour unchanged.
     */
    private fun customColor(title: String, start: Int, done: (Int) -> Unit) {
        val ctx = activity ?: return
        val box = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(u(14), u(12), u(14), u(12))
            background = bg(0xFA15181C.toInt())
        }
        box.addView(text(title, 18, true), LinearLayout.LayoutParams(-1, u(36)))
        val prev = View(ctx).apply { background = bg(start, 8, Color.WHITE) }
        box.addView(prev, LinearLayout.LayoutParams(-1, u(26)).apply { bottomMargin = u(8) })
        // Starts at start, so tapping APLICAR without touching the picker returns the original
        // colour.
        var chosen = start
        val поле = HypeColorPickerView(ctx).apply {
            setOnColorPicked { r, g, b ->
                chosen = Color.rgb(r, g, b)
                (prev.background as GradientDrawable).setColor(chosen)
            }
        }
        box.addView(поле, LinearLayout.LayoutParams(-1, u(150)))
        val bar = SeekBar(ctx).apply {
            max = 100; progress = 100
            progressTintList = ColorStateList.valueOf(0xFFC93D3D.toInt())
            thumbTintList = ColorStateList.valueOf(Color.WHITE)
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    // Changes only the picker view's opacity, and chosen is not affected. For
                    // example, progress 40 makes the picker 40% opaque.
                    поле.alpha = progress / 100f
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {}

                override fun onStopTrackingTouch(seekBar: SeekBar?) {}
            })
        }
        box.addView(bar, LinearLayout.LayoutParams(-1, u(40)))
        val aplicar = TextView(ctx).apply {
            text = "APLICAR"; typeface = bold; setTextSize(TypedValue.COMPLEX_UNIT_PX, 17 * scale); setTextColor(Color.WHITE); gravity = Gravity.CENTER
            background = bg(0xFFC93D3D.toInt(), 10, 0xFFC93D3D.toInt())
            // The popup is closed before done runs, so done can open another popup without it
            // being dismissed here.
            setOnClickListener { popup?.dismiss(); done(chosen) }
        }
        box.addView(aplicar, LinearLayout.LayoutParams(-1, u(52)).apply { topMargin = u(8) })

        // Posted to the view's queue so the starting colour is applied after the picker has been
        // attached.
        поле.post { поле.setColor(Color.red(start), Color.green(start), Color.blue(start)) }
        // Closes any earlier popup, because only the newest one is kept in popup.
        popup?.dismiss()
        val p = PopupWindow(box, u(388), ViewGroup.LayoutParams.WRAP_CONTENT, false).apply {
            setBackgroundDrawable(bg(0xFA15181C.toInt())); setOutsideTouchable(true)
        }
        p.showAtLocation(root, Gravity.CENTER, 0, 0)
        popup = p
    }

    /**
     * Marks a request as pending and covers the screen with a clickable, focusable layer that
     * takes every touch. Kind 1 shows the budget text and any other kind shows the purchase text.
     */
    private fun waitForServer(kind: Int) {
        closeSheet()
        // These fields are set before the activity check, so they change even when no overlay can
        // be built.
        awaiting = kind
        deadline = SystemClock.uptimeMillis() + 15_000L
        val ctx = activity ?: return
        sheet = FrameLayout(ctx).apply {
            isClickable = true
            isFocusable = true
            setBackgroundColor(0xAA000000.toInt())
            addView(text(if (kind == 1) "Consultando orçamento…" else "Confirmando compra…", 22, true).apply { gravity = Gravity.CENTER },
                FrameLayout.LayoutParams(-1, u(80), Gravity.CENTER))
        }
        root?.addView(sheet, FrameLayout.LayoutParams(-1, -1))
    }

    private fun requestBudget() {
        // A request already pending is checked first, so a busy screen gives no toast. After that,
        // nothing is sent until something has been edited.
        if (awaiting != 0) return
        if (!edited) { HypePhone.appToast("Escolha uma alteração antes de comprar."); return }
        waitForServer(1)
        // Pede o orçamento ao servidor.
        sendTuning(252)
    }

    /**
     * Shows the cart panel with the total that the server sent in serverPrice, not a sum of the
     * cart. quote is passed on untouched to the purchase request.
     */
    private fun budget(serverPrice: Int, quote: Int) {
        val ctx = activity ?: return
        popup?.dismiss(); closeSheet()
        sheet = FrameLayout(ctx).apply {
            isClickable = true
            isFocusable = true
            setBackgroundColor(0x77000000)
            // Tapping the dimmed area closes the cart. The panel inside is clickable so that taps
            // on it do not reach this listener.
            setOnClickListener { closeSheet() }
            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(u(22), u(20), u(22), u(20))
                background = bg(0xFF171819.toInt(), 10, 0xFF353637.toInt())
                isClickable = true
                addView(LinearLayout(ctx).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    addView(text("Carrinho", 26, true, Color.WHITE), LinearLayout.LayoutParams(0, u(42), 1f))
                    addView(text("Fechar", 16, true, Color.WHITE).apply {
                        gravity = Gravity.CENTER
                        contentDescription = "Fechar carrinho"
                        setOnClickListener { closeSheet() }
                    }, LinearLayout.LayoutParams(u(44), u(42)))
                }, LinearLayout.LayoutParams(-1, u(48)))
                addView(text("Revise as peças antes de salvar no veículo.", 14, color = 0xFFC5C6C8.toInt()), LinearLayout.LayoutParams(-1, u(32)))
                addView(View(ctx).apply { setBackgroundColor(0xFF353637.toInt()) }, LinearLayout.LayoutParams(-1, u(1)))
                val itemsBox = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
                for ((slotKey, c) in cart) {
                    itemsBox.addView(LinearLayout(ctx).apply {
                        gravity = Gravity.CENTER_VERTICAL
                        setPadding(0, u(8), 0, u(8))
                        addView(LinearLayout(ctx).apply {
                            orientation = LinearLayout.VERTICAL
                            addView(text(c.title, 16, true, Color.WHITE), LinearLayout.LayoutParams(-1, u(25)))
                            addView(text(c.detail, 13, color = 0xFFC5C6C8.toInt()), LinearLayout.LayoutParams(-1, u(23)))
                        }, LinearLayout.LayoutParams(0, -2, 1f))
                        // A price of zero or less is shown as "Grátis".
                        addView(text(if (c.price > 0) fmtPrice(c.price) else "Grátis", 14, true, 0xFF7DE69E.toInt()), LinearLayout.LayoutParams(-2, u(30)))
                        addView(text("Remover", 12, true, 0xFFC5C6C8.toInt()).apply {
                            gravity = Gravity.CENTER_VERTICAL or Gravity.END
                            setPadding(u(12), 0, 0, 0)
                            contentDescription = "Remover ${c.title}"
                            setOnClickListener {
                                // Removing an item reverts that slot and then asks for a new
                                // budget. That request stops with the toast if nothing counts as
                                // edited any more.
                                undo(slotKey); closeSheet(); refresh(); requestBudget()
                            }
                        }, LinearLayout.LayoutParams(-2, u(30)))
                    }, LinearLayout.LayoutParams(-1, -2))
                    itemsBox.addView(View(ctx).apply { setBackgroundColor(0xFF2E3032.toInt()) }, LinearLayout.LayoutParams(-1, u(1)))
                }
                addView(ScrollView(ctx).apply {
                    isVerticalScrollBarEnabled = false
                    addView(itemsBox)
                }, LinearLayout.LayoutParams(-1, 0, 1f))
                addView(LinearLayout(ctx).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    addView(text("Total", 17, true, Color.WHITE), LinearLayout.LayoutParams(0, u(45), 1f))
                    addView(text(fmtPrice(serverPrice), 20, true, Color.WHITE), LinearLayout.LayoutParams(-2, u(45)))
                }, LinearLayout.LayoutParams(-1, u(54)))

                addView(text("Pagar com", 13, true, 0xFFC5C6C8.toInt()), LinearLayout.LayoutParams(-1, u(30)))
                val order = LinearLayout(ctx).apply {
                    gravity = Gravity.CENTER_VERTICAL
                }
                val bank = text("Banco", 15, true, Color.WHITE).apply { gravity = Gravity.CENTER }
                val cash = text("Dinheiro em mãos", 15, true, Color.WHITE).apply { gravity = Gravity.CENTER }
                bank.setOnClickListener {
                    paymentChoice = 0; refreshPayment(bank, cash)
                }
                cash.setOnClickListener {
                    paymentChoice = 1; refreshPayment(bank, cash)
                }
                order.addView(bank, LinearLayout.LayoutParams(0, u(52), 1f).apply { marginEnd = u(8) })
                order.addView(cash, LinearLayout.LayoutParams(0, u(52), 1f))
                // Styles the buttons once at build time so they show the stored choice before any
                // tap.
                refreshPayment(bank, cash)
                addView(order, LinearLayout.LayoutParams(-1, u(56)))
                val warning = text("", 13, color = 0xFFFF8D8D.toInt()).apply { gravity = Gravity.CENTER }
                addView(warning, LinearLayout.LayoutParams(-1, u(32)))
                addView(text("Confirmar e salvar", 17, true, Color.WHITE).apply {
                    gravity = Gravity.CENTER; background = bg(0xFFC93D3D.toInt(), 7, 0xFFC93D3D.toInt())
                    setOnClickListener {
                        // The warning shows inside the panel instead of opening a second request
                        // while one is pending.
                        if (awaiting != 0) { warning.text = "Aguarde a confirmação da oficina."; return@setOnClickListener }
                        val r = root ?: return@setOnClickListener
                        // A forma de pagamento fica fixada no momento do clique.
                        val choice = paymentChoice
                        // Both the total and the payment wording are fixed before the paper is
                        // shown, so the signed text matches what is sent.
                        val total = fmtPrice(serverPrice); val via = if (choice == 0) "pelo banco" else "em dinheiro"
                        HypeSignPaper.show(r, "Ordem de Serviço", "Oficina Hype",
                            "Pelo presente instrumento, a Oficina Hype e o(a) Sr(a). {name} acordam a execução da tunagem selecionada no veículo, pelo valor total de $total, pago $via.\nO CLIENTE declara ter conferido as peças e os ajustes escolhidos. Serviços pagos não são reembolsáveis.",
                            "Cliente", "Serviço", "Tunagem") {
                            // The checks run again after signing, because a request may have
                            // started or the root may have been cleared while the paper was open.
                            if (awaiting == 0 && root != null) {
                                waitForServer(2); sendTuning(253, serverPrice, quote, choice)
                            }
                        }
                    }
                }, LinearLayout.LayoutParams(-1, u(58)))
                addView(text("Voltar às peças", 14, color = 0xFFC5C6C8.toInt()).apply {
                    gravity = Gravity.CENTER; setOnClickListener { closeSheet() }
                }, LinearLayout.LayoutParams(-1, u(44)).apply { topMargin = u(5) })
            }, FrameLayout.LayoutParams(u(545), u(725), Gravity.CENTER_VERTICAL or Gravity.END).apply { rightMargin = u(24) })
        }
        root?.addView(sheet, FrameLayout.LayoutParams(-1, -1))
    }
}
