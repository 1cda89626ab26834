/*
 * Builds a menu overlay of tappable cards on top of an activity's content, and a short-lived
 * bottom toast. show removes any earlier menu and adds a full-screen frame that closes the menu
 * when tapped. It sizes every view as a fraction of the screen height through a local px helper.
 * The root field holds the open menu, so isShowing, close and tryConsumeBackPress all act on that
 * one frame. Opening and closing the menu also report the open state to BigMapBridge, and any
 * failure from that call is ignored. toast tracks its own view separately from the menu.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.jvm.JvmStatic

object HypeListMenu {
    /**
     * On a disabled item, the side bar is RED and the title is a lighter grey. Tapping it shows
     * detail through HypePhone.appToast and does not run action.
     */
    class Item(
        val title: String,
        val detail: String,
        val accent: Int = GREEN,
        val enabled: Boolean = true,
        val action: (() -> Unit)? = null)

    private const val INK = 0xFFF1F3F5.toInt()
    private const val DIM = 0xFF9AA0A8.toInt()
    private const val PANEL = 0xF01A1C21.toInt()
    const val RED = 0xFFE5534B.toInt()
    const val BLUE = 0xFF5B7CFA.toInt()
    const val GREEN = 0xFF2ECC71.toInt()
    /**
     * Main-looper handler, used only to schedule the removal of a toast.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The frame of the open menu, or null when no menu has been shown or after close.
     */
    private var root: FrameLayout? = null
    /**
     * The latest toast. A new toast removes it, and the delayed removal checks that it is still
     * current.
     */
    private var toastView: View? = null

    /**
     * Returns false once close has cleared root, and also while the frame is not attached to a
     * parent.
     */
    fun isShowing(): Boolean = root?.parent != null

    @JvmStatic
    fun close() {
        // With no open menu, close returns before the bridge call, so repeated calls do not send
        // the closed flag again.
        val old = root ?: return
        (old.parent as? ViewGroup)?.removeView(old)
        root = null
        // runCatching stops a failing native call from breaking close or the back handling that
        // depends on it.
        runCatching { BigMapBridge.nativeSetRadialOpen(false) }
    }

    @JvmStatic
    fun tryConsumeBackPress(): Boolean {
        if (!isShowing()) return false
        close()
        return true
    }

    fun show(activity: Activity, title: String, subtitle: String, items: List<Item>) {
        // A finishing or destroyed activity gets no overlay.
        if (activity.isFinishing || activity.isDestroyed) return
        // Only one menu exists at a time, because a new show replaces the old one.
        close()
        val height = activity.resources.displayMetrics.heightPixels
        // Converts a fraction of the screen height to pixels. For example, with a height of 1080,
        // px(0.42f) is 453, and the minimum of 1 keeps tiny fractions from giving a zero size.
        fun px(fraction: Float) = (height * fraction).toInt().coerceAtLeast(1)
        val frame =
            FrameLayout(activity).apply {
                isClickable = true
                // A tap on the dimmed area outside the panel closes the menu.
                setOnClickListener { close() }
            }
        root = frame
        activity.addContentView(
            frame,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT))
        runCatching { BigMapBridge.nativeSetRadialOpen(true) }

        val panel =
            LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                // The panel is clickable so that taps on its gaps are not passed to the frame,
                // which would close the menu.
                isClickable = true
            }
        // The panel's width is 42% of the screen height. It sits at the end edge, centred
        // vertically, with a margin of 3%.
        frame.addView(
            panel,
            FrameLayout.LayoutParams(px(0.42f), ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.END or Gravity.CENTER_VERTICAL).apply {
                    rightMargin = px(0.03f)
                })
        panel.addView(
            text(activity, title, px(0.026f), INK, true),
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT))
        // An empty subtitle adds no line and no spacing.
        if (subtitle.isNotEmpty()) {
            panel.addView(
                text(activity, subtitle, px(0.017f), DIM, false),
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                        bottomMargin = px(0.012f)
                    })
        }

        val scroll = ScrollView(activity).apply { isVerticalScrollBarEnabled = false }
        val list =
            LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        scroll.addView(list,
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT))
        panel.addView(scroll,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT))
        // Runs after layout has measured the rows and caps the list at 62% of the screen height.
        // For example, with a height of 1080, a list taller than 669 px is fixed to 669 px and
        // scrolls.
        scroll.post {
            val maximum = px(0.62f)
            if (scroll.height > maximum) {
                scroll.layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    maximum)
                scroll.requestLayout()
            }
        }
        // A RED closing row is always added after the caller's items, and its action calls close.
        for (row in items + Item("Fechar", "Fechar Painel", RED) { close() }) {
            val card =
                LinearLayout(activity).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    background = bg(PANEL, px(0.006f).toFloat())
                    contentDescription = row.title
                    setOnClickListener {
                        if (!row.enabled) {
                            HypePhone.appToast(row.detail)
                            return@setOnClickListener
                        }
                        // The action is read first and the menu is closed before the action runs.
                        // This way, an action that opens a new menu or toast is not removed by the
                        // close.
                        val action = row.action
                        close()
                        action?.invoke()
                    }
                }
            // A narrow coloured bar on the leading side of each card.
            card.addView(View(activity).apply {
                background = bg(if (row.enabled) row.accent else RED,
                    px(0.006f).toFloat())
            }, LinearLayout.LayoutParams(px(0.005f),
                ViewGroup.LayoutParams.MATCH_PARENT))
            val copy =
                LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(px(0.014f), px(0.010f), px(0.012f), px(0.010f))
                }
            copy.addView(text(activity, row.title, px(0.019f),
                if (row.enabled) INK else 0xFFBFC4CA.toInt(), true),
                LinearLayout.LayoutParams(-1, -2))
            copy.addView(text(activity, row.detail, px(0.015f), DIM, false),
                LinearLayout.LayoutParams(-1, -2))
            // Width 0 with weight 1 lets the text column take all the width left after the bar.
            card.addView(copy,
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            list.addView(card,
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                        bottomMargin = px(0.008f)
                    })
        }
    }

    fun toast(activity: Activity, title: String, message: String) {
        // Removes the toast that is still showing, so toasts never stack.
        toastView?.let { (it.parent as? ViewGroup)?.removeView(it) }
        val height = activity.resources.displayMetrics.heightPixels
        fun px(fraction: Float) = (height * fraction).toInt().coerceAtLeast(1)
        val toast =
            LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
            }
        toast.addView(TextView(activity).apply {
            text = "✓"
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            typeface = Typeface.DEFAULT_BOLD
            setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, px(0.028f).toFloat())
            background =
                GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(GREEN)
                }
        }, LinearLayout.LayoutParams(px(0.055f), px(0.055f)))
        toast.addView(text(activity, title, px(0.018f), GREEN, true).apply {
            gravity = Gravity.CENTER
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = px(0.006f) })
        toast.addView(text(activity, message, px(0.021f), Color.WHITE, true).apply {
            gravity = Gravity.CENTER
            maxLines = 2
            setShadowLayer(px(0.004f).toFloat(), 0f, px(0.002f).toFloat(),
                0xCC000000.toInt())
        }, LinearLayout.LayoutParams(-1, -2))
        activity.addContentView(toast,
            FrameLayout.LayoutParams(px(0.90f), ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply {
                    bottomMargin = px(0.06f)
                })
        toastView = toast
        // Removes the toast after 4200 ms. The identity check stops an old timer from removing a
        // newer toast that has replaced this one.
        handler.postDelayed({
                                if (toastView === toast) {
                                    (toast.parent as? ViewGroup)?.removeView(toast)
                                    toastView = null
                                }
                            }, 4200L)
    }

    /**
     * Text size is set in raw pixels to match px. Text longer than two lines is cut off with an
     * ellipsis at the end.
     */
    private fun text(activity: Activity, value: String, pixels: Int, color: Int,
                     bold: Boolean) =
        TextView(activity).apply {
            text = value
            setTextColor(color)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, pixels.toFloat())
            typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            includeFontPadding = false
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
        }

    /**
     * Filled rounded rectangle used for the card background and the accent bar.
     */
    private fun bg(color: Int, radius: Float) =
        GradientDrawable().apply {
            setColor(color)
            cornerRadius = radius
        }
}
