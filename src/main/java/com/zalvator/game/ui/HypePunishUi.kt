/*
 * Builds a full-screen punishment notice entirely in code and returns its root FrameLayout. build
 * stacks a dimmed, desaturated photo, an accent-tinted veil and a dark gradient, then a text
 * column and optional stamp and corner overlays on top. Every size comes from one scale factor
 * taken from the shorter screen side. The caller fills the action row through a callback, which
 * receives that same converter so that button and confirmField match the rest of the layout. parse
 * and pt turn a newline-separated key=value body into an ordered map of display strings.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.zalvator.game.R

import kotlin.math.max
import kotlin.math.min

/**
 * Tela de PUNIÇÃO (kick/ban) montada em código: foto de fundo, DIN Pro /
 * Akrobat via `R.font`, sem XML de layout.
 *
 * Puramente de apresentação: as linhas chegam no [Spec] e as AÇÕES ficam
 * por conta do caller, que preenche a área de ação com seus botões.
 */
object HypePunishUi {

    /** Paleta das telas. */
    const val RED = 0xFFC93D3D.toInt()
    const val AMBER = 0xFFE8A21E.toInt()
    /**
     * TXT is used for the title, the row values, the reason text and typed field text, while MUTED
     * is used for the row labels and the MOTIVO heading.
     */
    private const val TXT = 0xFFF1F1F1.toInt()
    private const val MUTED = 0xFF9A9DA4.toInt()

    /** Carrega uma fonte do APK; se falhar, usa o fallback. */
    private fun font(c: Context, id: Int, fallback: Typeface): Typeface =
        runCatching { c.resources.getFont(id) }.getOrDefault(fallback)

    /**
     * Each nullable field, when null, drops its element entirely instead of showing it empty. rows
     * are drawn in list order, and highlight is compared with each row label as given, before it
     * is uppercased. warnings must hold at least two elements, because build destructures the
     * first two as filled count and total.
     */
    class Spec(
        val accent: Int,
        val kicker: String,
        val title: String,
        val subtitle: String?,
        val rows: List<Pair<String, String>>,
        val highlight: String?,
        val motivo: String?,
        val stamp: String?,
        val corner: String?,
        /** `[preenchidos, total]` — desenha o mostrador de avisos. */
        val warnings: IntArray?,
    )

    /**
     * Children added to root later draw on top, so the order of the addView calls sets the
     * stacking: photo, veil, gradient, content column, stamp, corner mark. The actions callback
     * runs synchronously during build, with the action row, the unit converter, the Akrobat face
     * and the DIN Medium face, so whatever it adds sits below the reason block.
     */
    fun build(
        activity: Activity,
        spec: Spec,
        actions: (LinearLayout, (Float) -> Int, Typeface, Typeface) -> Unit,
    ): FrameLayout {
        val dm = activity.resources.displayMetrics
        // Escala pelo lado menor da tela, com base 540.
        val scale = min(dm.heightPixels, dm.widthPixels).toFloat() / 540f
        // Converts design units to pixels, truncating. On a 2400x1080 display, scale is 1080/540 =
        // 2, so u(60f) gives 120.
        fun u(v: Float) = (v * scale).toInt()

        // Fontes: DIN Pro Black (título), Medium (corpo) e Akrobat Bold (rótulos).
        val din = font(activity, R.font.din_pro_black, Typeface.DEFAULT_BOLD)
        // If a font resource fails to load, that face falls back to a platform typeface, so the
        // screen still renders.
        val dinM = font(activity, R.font.din_pro_medium, Typeface.DEFAULT)
        val akro = font(activity, R.font.akrobat_bold, Typeface.DEFAULT_BOLD)

        val root = FrameLayout(activity).apply {
            setBackgroundColor(Color.BLACK)
            isClickable = true
            // Consuming clicks keeps touches from reaching views beneath the overlay. Focusability
            // in touch mode lets the root hold focus, which its key listener needs in order to see
            // the back key; other keys return false and pass on.
            isFocusableInTouchMode = true
            // Engole o botão voltar.
            setOnKeyListener { _, keyCode, _ -> keyCode == KeyEvent.KEYCODE_BACK }
        }

        // Foto de fundo, dessaturada e escurecida.
        val bg = ImageView(activity).apply {
            setImageResource(R.drawable.hype_loading_rio)
            scaleType = ImageView.ScaleType.CENTER_CROP
            // Dessatura + escurece.
            val desat = ColorMatrix().apply { setSaturation(0.55f) }
            // postConcat applies the 0.6 channel scaling after the 0.55 saturation step, so each
            // colour channel is dimmed to 60 percent while alpha stays unchanged.
            desat.postConcat(ColorMatrix(floatArrayOf(
                0.60f, 0f, 0f, 0f, 0f,
                0f, 0.60f, 0f, 0f, 0f,
                0f, 0f, 0.60f, 0f, 0f,
                0f, 0f, 0f, 1f, 0f,
            )))
            colorFilter = ColorMatrixColorFilter(desat)
        }
        root.addView(bg, FrameLayout.LayoutParams(-1, -1))

        // Véu na cor da ação sobre a foto.
        root.addView(View(activity).apply {
            // An alpha of 55 out of 255 lays a wash of about 22 percent of the accent colour over
            // the photo.
            setBackgroundColor(Color.argb(55, Color.red(spec.accent), Color.green(spec.accent),
                Color.blue(spec.accent)))
        }, FrameLayout.LayoutParams(-1, -1))

        // Faixa em gradiente da esquerda para a direita.
        root.addView(View(activity).apply {
            // Runs from about 95 percent opaque near-black at the left edge to fully transparent
            // at the right, behind the text column.
            background = GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(0xF20B0C0F.toInt(), 0x000B0C0F),
            )
        }, FrameLayout.LayoutParams(-1, -1))

        // Coluna de conteúdo: 60 unidades da esquerda, mais o recuo que
        // centraliza uma área de 1084x540 em telas mais largas.
        val screenW = (minOf(dm.widthPixels, dm.heightPixels) * 1084f / 540f).toInt()
        // In the 2400x1080 example, screenW is 1080*1084/540 = 2168, so padL is 120 +
        // (2400-2168)/2 = 236. When the screen is narrower than screenW, max keeps the extra inset
        // at zero.
        val padL = u(60f) + max(0, (dm.widthPixels - screenW) / 2)
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
        }

        // Logo menor no topo.
        content.addView(
            ImageView(activity).apply {
                setImageResource(R.drawable.lobby_logo)
                adjustViewBounds = true
                scaleType = ImageView.ScaleType.FIT_START
            },
            LinearLayout.LayoutParams(u(90f), u(30f)),
        )

        // Etiqueta (kicker) em cor da ação + Akrobat.
        content.addView(
            t(activity, scale, spec.kicker, 13f, spec.accent, akro, 0.23f),
            LinearLayout.LayoutParams(-2, -2).apply { topMargin = u(14f) },
        )

        // Título DIN Pro Black.
        content.addView(
            t(activity, scale, spec.title.uppercase(), 54f, TXT, din, -0.01f).apply {
                setLineSpacing(0f, 0.90f)
            },
            LinearLayout.LayoutParams(-2, -2).apply { topMargin = u(4f) },
        )

        // Subtítulo em cinza, não na cor da ação.
        spec.subtitle?.let {
            content.addView(
                t(activity, scale, it, 14f, 0xFFCFD0D3.toInt(), dinM, 0f),
                LinearLayout.LayoutParams(-2, -2).apply { topMargin = u(6f) },
            )
        }

        // Mostrador de avisos.
        spec.warnings?.let { (left, total) ->
            content.addView(
                LinearLayout(activity).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    for (i in 0 until total) {
                        // Notches whose index is below the filled count take the accent colour,
                        // and the rest a faint white. For warnings [2, 3] the first two are
                        // coloured and the third is dim. A total of zero draws no notches but
                        // still adds the caption.
                        addView(Notch(activity, if (i < left) spec.accent else 0x26FFFFFF), LinearLayout
                            .LayoutParams(u(44f), u(6f)).apply { if (i > 0) leftMargin = u(6f) })
                    }
                    // The caption reuses the same two numbers, so [2, 3] starts with "2/3", and
                    // the total also gives the ordinal of the warning that bans the account.
                    addView(t(activity, scale, "$left/$total \u00B7 ${total}\u00BA aviso a conta \u00e9 banida", 13f,
                        0xFFCFD0D3.toInt(), dinM, 0f), LinearLayout.LayoutParams(-2, -2)
                        .apply { leftMargin = u(14f) })
                },
                LinearLayout.LayoutParams(-2, -2).apply { topMargin = u(10f) },
            )
        }

        // Divisor fino acima dos relatórios.
        content.addView(
            View(activity).apply { setBackgroundColor(0x24FFFFFF) },
            LinearLayout.LayoutParams(-1, max(1, u(1f))).apply { topMargin = u(12f) },
        )

        // Linhas rótulo/valor, cada uma seguida de um divisor.
        for ((label, value) in spec.rows) {
            content.addView(LinearLayout(activity).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, u(5f), 0, u(5f))
                addView(
                    t(activity, scale, label.uppercase(), 12.5f, MUTED, akro, 0.12f),
                    LinearLayout.LayoutParams(0, -2, 1f),
                )
                // A linha destacada vai na cor da ação (vermelho suavizado
                // quando a ação é vermelha).
                val valueColor = when {
                    // Only a row whose label equals highlight gets a coloured value. A null
                    // highlight matches no label, so all values stay in TXT. If several rows share
                    // that label, all of them are coloured.
                    label != spec.highlight -> TXT
                    // The check is an exact ARGB match, so only the RED constant is swapped for
                    // the lighter red. Any other red passes through as the accent itself.
                    spec.accent == RED -> 0xFFFF6B6B.toInt()
                    else -> spec.accent
                }
                // Valor alinhado à direita.
                addView(t(activity, scale, value, 14f, valueColor, dinM, 0f)
                    .apply { gravity = Gravity.END })
            }, LinearLayout.LayoutParams(-1, -2))
            // max(1, u(1f)) keeps the divider at least one pixel tall. For example, at a scale of
            // 0.8, u(1f) truncates to 0 and the divider gets 1.
            content.addView(
                View(activity).apply { setBackgroundColor(0x14FFFFFF) },
                LinearLayout.LayoutParams(-1, max(1, u(1f))),
            )
        }

        // Motivo com barra lateral na cor da ação.
        spec.motivo?.let {
            // The accent bar has match-parent height, so it stretches along the full height of the
            // heading and reason text beside it.
            content.addView(LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(
                    View(activity).apply { setBackgroundColor(spec.accent) },
                    LinearLayout.LayoutParams(u(3f), -1),
                )
                addView(LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(u(14f), 0, 0, 0)
                    addView(t(activity, scale, "MOTIVO", 12.5f, MUTED, akro, 0.12f))
                    addView(
                        t(activity, scale, it, 15f, TXT, dinM, 0f).apply { setLineSpacing(0f, 1.15f) },
                        LinearLayout.LayoutParams(-2, -2).apply { topMargin = u(3f) },
                    )
                })
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = u(10f) })
        }

        // Área de ação: o caller preenche com seus botões.
        content.addView(
            LinearLayout(activity).apply {
                gravity = Gravity.CENTER_VERTICAL
                // The converter handed to the callback is u itself, so buttons sized with it stay
                // on the same scale as the rest of the screen.
                actions(this, { u(it) }, akro, dinM)
            },
            LinearLayout.LayoutParams(-1, -2).apply { topMargin = u(14f) },
        )

        root.addView(
            content,
            FrameLayout.LayoutParams(u(500f), -2).apply {
                // The column is 500 units wide and starts at padL, so it follows the same centring
                // inset as the design area on wide screens.
                leftMargin = padL; topMargin = u(26f)
            },
        )

        // Carimbo rotacionado sobre a foto.
        spec.stamp?.let {
            root.addView(
                t(activity, scale, it, 22f, spec.accent, din, 0.09f).apply {
                    background = GradientDrawable().apply {
                        setStroke(u(4f), spec.accent)
                    }
                    setPadding(u(12f), u(3f), u(12f), u(3f))
                    // Tilted 11 degrees counter-clockwise and drawn at 90 percent opacity.
                    rotation = -11f
                    alpha = 0.9f
                },
                FrameLayout.LayoutParams(-2, -2).apply {
                    // Positioned from the same padL as the column, 372 units into it, so it shifts
                    // together with the column when the screen is wider.
                    leftMargin = padL + u(372f); topMargin = u(92f)
                },
            )
        }

        // Marca discreta no canto.
        spec.corner?.let {
            root.addView(
                t(activity, scale, it, 12f, 0x73FFFFFF, akro, 0.17f),
                FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM or Gravity.END).apply {
                    // Bottom-end gravity anchors the mark to the lower right corner, independent
                    // of padL.
                    rightMargin = u(28f); bottomMargin = u(20f)
                },
            )
        }

        return root
    }

    /**
     * Every text size is raw pixels multiplied by scale, so text follows the screen size rather
     * than the system font-size setting. spacing is the letter spacing in ems.
     */
    private fun t(act: Activity, scale: Float, text: String, spSize: Float, color: Int,
                  tf: Typeface, spacing: Float): TextView =
        TextView(act).apply {
            this.text = text; setTextColor(color); typeface = tf; includeFontPadding = false
            setTextSize(TypedValue.COMPLEX_UNIT_PX, spSize * scale)
            letterSpacing = spacing
        }

    /** Mostrador de avisos: paralelogramo inclinado. */
    private class Notch(c: Context, private val color: Int) : View(c) {
        /**
         * A single Paint is kept per notch and reused on each draw; only its colour is set in
         * onDraw.
         */
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        override fun onDraw(cv: Canvas) {
            paint.color = color
            // The slant offset is 36 percent of the height. For a 12 px tall notch, the top edge
            // starts 4.32 px from the left and the bottom edge ends 4.32 px short of the right,
            // which gives the shape its lean.
            val w = width.toFloat(); val h = height.toFloat(); val y = h * 0.36f
            val path = Path().apply {
                moveTo(y, 0f); lineTo(w, 0f); lineTo(w - y, h); lineTo(0f, h); close()
            }
            cv.drawPath(path, paint)
        }
    }

    /** Botão padrão das telas, com ícone Font Awesome quando a fonte carrega. */
    fun button(act: Activity, label: String, icon: String, filled: Boolean, px: (Float) -> Int, akro: Typeface,
               onClick: () -> Unit): View = LinearLayout(act).apply {
        gravity = Gravity.CENTER_VERTICAL
        setPadding(px(18f), px(10f), px(18f), px(10f))
        isClickable = true
        // A filled button always uses RED, whatever the screen accent is. An outlined button draws
        // a translucent white border at least one pixel wide.
        background = if (filled) ColorDrawable(RED) else
            GradientDrawable().apply { setStroke(max(1, px(1.5f)), 0x59FFFFFF) }
        setOnClickListener { onClick() }
        // The icon font is loaded from assets on every call. If loading fails, the icon view is
        // skipped and only the label is added.
        val iconTf = runCatching { Typeface.createFromAsset(act.assets, "fonts/fa-solid-900.ttf") }.getOrNull()
        if (iconTf != null) {
            addView(TextView(act).apply {
                text = icon; typeface = iconTf
                setTextColor(Color.WHITE); setTextSize(TypedValue.COMPLEX_UNIT_PX, px(12f).toFloat())
            }, LinearLayout.LayoutParams(-2, -2).apply { rightMargin = px(9f) })
        }
        addView(TextView(act).apply {
            text = label.uppercase()
            setTextColor(Color.WHITE); this.typeface = akro
            letterSpacing = 0.10f; setSingleLine(true)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, px(14f).toFloat())
        })
    }

    /** Campo de confirmação com sublinhado na cor da ação. */
    fun confirmField(act: Activity, accent: Int, px: (Float) -> Int, font: Typeface): EditText = HypeManagedEditText(act).apply {
        hint = "Digite Entendido para confirmar"
        setHintTextColor(0xFF7D8088.toInt()); setTextColor(TXT)
        typeface = font; setTextSize(TypedValue.COMPLEX_UNIT_PX, px(15f).toFloat())
        setSingleLine(true)
        setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
        imeOptions = EditorInfo.IME_ACTION_DONE or EditorInfo.IME_FLAG_NO_EXTRACT_UI

        val guide = GradientDrawable().apply { setColor(accent) }
        background = LayerDrawable(arrayOf(ColorDrawable(Color.TRANSPARENT), guide)).apply {
            // The accent layer is inset 36 units from the top, so only the strip below that line
            // shows, as an underline. Its thickness is whatever height the field has beyond 36
            // units.
            setLayerInset(1, 0, px(36f), 0, 0)
        }
        setPadding(px(2f), px(8f), px(2f), px(10f))
    }

    /**
     * Hides the keyboard for the window of the given view. If the system service is not an
     * InputMethodManager, the safe cast yields null and the call does nothing.
     */
    fun hideKeyboard(act: Activity, view: View) {
        (act.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Entries keep first-insertion order. A later duplicate key overwrites the value but keeps its
     * original position.
     */
    fun parse(body: String): LinkedHashMap<String, String> {
        val map = linkedMapOf<String, String>()
        for (part in body.split(*charArrayOf('\n'))) {
            // limit = 2 splits only at the first '=', so "motivo=a=b" keeps "a=b" as the value.
            // Lines without '=' or with a blank key are skipped, and keys are not trimmed.
            val i = part.split(*charArrayOf('='), limit = 2)
            if (i.size != 2 || i[0].isBlank()) continue
            // Only the value passes through pt before it is stored; the key is kept exactly as
            // split.
            map[i[0]] = pt(i[1])
        }
        return map
    }

    /** Restaura os acentos de palavras que chegam sem eles. */
    fun pt(v: String): String = v
        .replace("temporario", "temporário")
        .replace("", "")
        .replace("historico", "histórico")
        .replace("e banida", "é banida")
}
