/*
 * Builds a floating card with a heading, a message, a portrait from the app's assets and an
 * optional row of tappable actions, and shows it at the bottom-end corner over the activity's
 * content. The constructor builds the whole view tree inside a scroll view, and action() appends
 * buttons to the row afterwards. attach() adds the card to the activity and keeps its margins
 * clear of system bars. enter() then slides it in from the right edge, so it needs to run after
 * attach(). Each measure pass of the row picks a side-by-side or stacked layout, and the card caps
 * its own height so long text scrolls.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.view.ViewCompat

class HypeGuideCard(
    private val activity: Activity,
    title: String,
    message: String,
    portrait: String
) : FrameLayout(activity) {
    private val headingFont = HypeOrgStyle.face(activity, true)
    private val bodyFont = HypeOrgStyle.face(activity)
    private val content = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(14), dp(12), dp(14), dp(8))
    }
    private lateinit var messageView: TextView
    private val actionLabels = mutableListOf<TextView>()
    /**
     * Each child at index i is the wrapper that action() added for actionLabels[i], so the two
     * lists stay in step only while action() is the only thing that adds children.
     */
    private val actions = object : LinearLayout(activity) {
        // Lays the actions out side by side, or stacks them when their labels don't fit the width.
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val availableWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
            // A label's minimum is its widest line plus 24dp, and never less than 72dp. For
            // example, a 20px label at density 2 gives 21 + 48 = 69, so the 144px floor wins.
            val minimumWidths = actionLabels.map { label ->
                val longestLine = label.text.split('\n').maxOfOrNull { line ->
                    label.paint.measureText(line).toInt() + 1
                }
                maxOf(72.dp, if (longestLine != null) longestLine + 24.dp else 72.dp)
            }
            // One 8dp gap sits between each pair of actions, and with no children there is no gap
            // at all.
            val spacing = 8.dp * (childCount - 1).coerceAtLeast(0)
            // An UNSPECIFIED width sets no limit, so the row never stacks in that case.
            val vertical = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED &&
                minimumWidths.sum() + spacing > availableWidth
            orientation = if (vertical) VERTICAL else HORIZONTAL
            for (index in 0 until childCount) {
                val params = getChildAt(index).layoutParams as LayoutParams
                // Side by side, each width starts at 0 and is weighted by its minimum. The row
                // only goes horizontal when the minimums plus the gaps fit, so each action gets at
                // least its minimum plus a proportional share of the spare width.
                params.width = if (vertical) LayoutParams.MATCH_PARENT else 0
                params.weight = if (vertical) 0f else minimumWidths[index].toFloat()
                params.marginStart = if (!vertical && index > 0) 8.dp else 0
                params.topMargin = if (vertical && index > 0) 2.dp else 0
            }
            // The params are rewritten before super measures, so this same pass uses the chosen
            // orientation.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }.apply {
        // The row stays hidden until the first action is added.
        visibility = GONE
        gravity = Gravity.CENTER_VERTICAL
    }

    init {
        background = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(0xF2111412.toInt(), 0xF2111412.toInt())
        ).apply {
            cornerRadius = 0f
            setStroke(1.dp, 0x26FFFFFF)
        }
        elevation = 3.dp.toFloat()

        val scrollView = ScrollView(activity).apply {
            // The content keeps its own height rather than stretching to fill the scroll view.
            isFillViewport = false
            addView(content)
            isVerticalScrollBarEnabled = true
        }
        // The scroll view wraps its content, so the card is only as tall as its text up to the cap
        // set in onMeasure.
        addView(scrollView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        val row = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL }
        val copy = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        // The text column takes all the width left over after the fixed-size portrait and its
        // margin.
        row.addView(copy, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        val heading = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL }
        val accent = View(activity).apply {
            tag = "guide-accent"
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            background = GradientDrawable().apply {
                setColor(0xFFC93D3D.toInt())
                cornerRadius = 0f
            }
        }
        heading.addView(accent, LinearLayout.LayoutParams(3.dp, 18.dp).apply { marginEnd = 8.dp })
        heading.addView(TextView(activity).apply {
            text = title
            textSize = 15f
            typeface = headingFont
            setTextColor(0xFFF3F4F6.toInt())
            includeFontPadding = false
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        copy.addView(heading)
        // This lateinit is assigned during construction, so setMessage can always reach it.
        messageView = TextView(activity).apply {
            text = message
            textSize = 12f
            typeface = bodyFont
            setTextColor(0xFFC1C6CE.toInt())
            setLineSpacing(2.dp.toFloat(), 1f)
            setPadding(0, 7.dp, 0, 4.dp)
        }
        copy.addView(messageView)

        val portraitView = ImageView(activity).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            // The tag holds the asset path that was passed in.
            tag = portrait
        }
        // A missing or unreadable asset leaves the portrait empty instead of throwing out of the
        // constructor.
        runCatching {
            activity.assets.open(portrait).use { stream ->
                val options = BitmapFactory.Options().apply { inSampleSize = 4 }
                portraitView.setImageBitmap(BitmapFactory.decodeStream(stream, null, options))
            }
        }
        row.addView(portraitView, LinearLayout.LayoutParams(74.dp, 98.dp).apply { marginStart = 8.dp })
        content.addView(row, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ))
        content.addView(actions, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ))
    }

    /**
     * Rounds to the nearest pixel. For example, 14 at density 2.625 gives 36.75 + 0.5, which
     * truncates to 37.
     */
    private val Int.dp: Int
        get() = (this * resources.displayMetrics.density + 0.5f).toInt()

    private fun dp(value: Int): Int = value.dp

    fun setMessage(message: String) {
        // Skips reassigning text that is already shown, which avoids a needless relayout.
        if (messageView.text != message) messageView.text = message
    }

    /**
     * The label is only drawn. The wrapper around it holds the 44dp minimum touch height, the
     * focus, the click handler and the content description, so accessibility sees one element per
     * action. Labels are not deduplicated, and the callback runs on every click.
     */
    fun action(label: String, primary: Boolean = false, callback: () -> Unit) {
        val button = TextView(activity).apply {
            text = label
            textSize = 12f
            typeface = headingFont
            gravity = Gravity.CENTER
            minHeight = 30.dp
            setPadding(10.dp, 5.dp, 10.dp, 5.dp)
            includeFontPadding = false
            setTextColor(if (primary) 0xFFFFFFFF.toInt() else 0xFFD1D5DB.toInt())
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            if (primary) {
                background = GradientDrawable().apply {
                    setColor(0xFFC93D3D.toInt())
                    cornerRadius = 0f
                }
            }
        }
        actionLabels += button
        actions.visibility = VISIBLE
        val wrapper = FrameLayout(activity).apply {
            minimumHeight = 44.dp
            setPadding(0, 7.dp, 0, 7.dp)
            isFocusable = true
            contentDescription = label
            addView(button, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
            setOnClickListener { callback() }
        }
        // The onMeasure of the row replaces these width, weight and margin values on every pass.
        actions.addView(wrapper, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ))
    }

    fun enter() {
        // Hides the card right away, so it never shows at its final position before the slide
        // starts.
        visibility = INVISIBLE
        // Without a finished layout the screen position is unknown, so the slide waits for the
        // next layout change. The listener removes itself, so it runs only once.
        if (!ViewCompat.isLaidOut(this) || isLayoutRequested) {
            addOnLayoutChangeListener(object : OnLayoutChangeListener {
                override fun onLayoutChange(
                    view: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    view.removeOnLayoutChangeListener(this)
                    // If the card was detached before layout, it stays invisible.
                    if (!isAttachedToWindow) return
                    val origin = IntArray(2)
                    getLocationOnScreen(origin)
                    // Moves the left edge 8dp past the right side of the screen. For example, a
                    // width of 1080, an x of 700 and density 2 give 1080 − 700 + 16 = 396px.
                    translationX = (resources.displayMetrics.widthPixels - origin[0] + 8.dp).toFloat()
                    alpha = 1f
                    visibility = VISIBLE
                    animate()
                        .translationX(0f)
                        .setDuration(320)
                        .setInterpolator(PathInterpolator(0f, 0f, 0.2f, 1f))
                        .start()
                }
            })
            return
        }
        // A card that is not attached stays invisible and does not animate.
        if (!isAttachedToWindow) return
        val origin = IntArray(2)
        getLocationOnScreen(origin)
        translationX = (resources.displayMetrics.widthPixels - origin[0] + 8.dp).toFloat()
        alpha = 1f
        visibility = VISIBLE
        animate()
            .translationX(0f)
            .setDuration(320)
            .setInterpolator(PathInterpolator(0f, 0f, 0.2f, 1f))
            .start()
    }

    fun attach() {
        // The width is 340dp or 80% of the screen width, whichever is smaller. For example, at
        // 1080px and density 3 this is min(1020, 864) = 864.
        activity.addContentView(this, LayoutParams(
            minOf(340.dp, (resources.displayMetrics.widthPixels * 0.8f).toInt()),
            LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM or Gravity.END
        ).apply {
            marginEnd = 12.dp
            bottomMargin = 16.dp
        })
        setOnApplyWindowInsetsListener { _, insets ->
            layoutParams = (layoutParams as LayoutParams).apply {
                // Margins are rebuilt from the 12dp and 16dp bases on each dispatch, so repeated
                // inset changes never add up. The end-side inset is the left inset in
                // right-to-left layouts.
                marginEnd = 12.dp + if (layoutDirection == LAYOUT_DIRECTION_RTL) {
                    insets.systemWindowInsetLeft
                } else {
                    insets.systemWindowInsetRight
                }
                bottomMargin = 16.dp + insets.systemWindowInsetBottom
            }
            // The insets are returned unchanged, so they still reach other views.
            insets
        }
        // Asks for an inset dispatch now, so the first margins apply without waiting for the next
        // one.
        requestApplyInsets()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val maximumHeight = (resources.displayMetrics.heightPixels * 0.7f).toInt()
        // The height is capped at 70% of the screen, and AT_MOST still lets shorter content wrap.
        // For example, a 2400px screen caps at 1680, and a parent offering 1000 yields 1000.
        val cappedHeight = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            maximumHeight
        } else {
            minOf(maximumHeight, MeasureSpec.getSize(heightMeasureSpec))
        }
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(cappedHeight, MeasureSpec.AT_MOST))
    }
}
