/*
 * Shows short-lived cards at the bottom of an activity when inventory items are added or removed,
 * driven by JSON snapshots passed to accept. accept checks the snapshot's notify block, drops
 * stale sessions and sequence numbers, then merges events into cards already on screen or into a
 * bounded pending queue. pump moves queued notices onto the screen, at most three at a time, and
 * turns dropped events into a summary card. show builds each card, loads its image on a background
 * thread and, after six seconds, animates it out and calls pump again. A generation counter makes
 * every callback from before a visual reset do nothing.
 */
package com.zalvator.game.ui

import android.animation.ValueAnimator
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zalvator.game.R
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.text.Regex
import org.json.JSONObject

object HypeItemNotify {
    /**
     * key pairs the id with the direction, so adding and removing the same item stay separate
     * cards: id "rope" added gives "rope+". quantity is mutable because repeated events add into
     * it.
     */
    private data class Notice(
        val id: String,
        val name: String,
        val path: String,
        val positive: Boolean,
        var quantity: Long
    ) { val key = id + if (positive) "+" else "-" }

    /**
     * Keeps the amount TextView so a merged event can update the shown count without rebuilding
     * the card.
     */
    private data class Card(
        val notice: Notice,
        val view: View,
        val count: TextView,
        var leaving: Boolean = false
    )

    /**
     * Every delayed removal is posted here, so clearVisuals can cancel all of them with one call.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single thread decodes images one at a time. It is a daemon so it never keeps the process
     * alive.
     */
    private val images = Executors.newSingleThreadExecutor { task ->
        Thread(task, "HypeItemNoticeImages").apply {
            isDaemon = true
        }
    }
    /**
     * Holds up to 16 bitmaps keyed by asset path, counted by entry rather than by bytes.
     */
    private val cache = LruCache<String, Bitmap>(16)
    /**
     * Weak, so the singleton never holds a destroyed activity alive. The removal callback reads it
     * to call pump.
     */
    private var owner = WeakReference<Activity?>(null)
    private var account = 0
    private var session = ""
    // Sessions already replaced; events for them are ignored.
    private val retiredSessions = mutableSetOf<String>()
    /**
     * Starts at -1 so that a first sequence of 0 is accepted.
     */
    private var sequence = -1L
    // Bumped on every visual reset so that pending callbacks and animations become no-ops.
    private var generation = 0
    /**
     * Built lazily by show and removed by pump once nothing is shown, queued or counted.
     */
    private var layer: FrameLayout? = null
    private var row: LinearLayout? = null
    /**
     * Insertion order makes the queue first-in first-out. Keying by Notice.key merges duplicates,
     * and accept caps the queue at 12 entries.
     */
    private val pending = LinkedHashMap<String, Notice>()
    private val active = ArrayList<Card>()
    /**
     * Counts dropped events, not their quantities.
     */
    private var overflow = 0
    private var noticeFont: android.graphics.Typeface? = null

    /**
     * Unlike clearVisuals, this also forgets the account, the session, retired sessions and the
     * owner, so the next snapshot starts fresh.
     */
    fun reset() {
        clearVisuals()
        retiredSessions.clear()
        account = 0
        session = ""
        sequence = -1L
        owner.clear()
    }

    private fun clearVisuals() {
        // The counter is bumped before anything else so that animations already running see the
        // change when their listeners next fire. removeCallbacksAndMessages only cancels work that
        // has not started yet.
        generation++
        main.removeCallbacksAndMessages(null)
        layer?.let { (it.parent as? ViewGroup)?.removeView(it) }
        layer = null
        row = null
        pending.clear()
        active.clear()
        overflow = 0
    }

    fun accept(activity: Activity, snapshot: JSONObject?) {
        if (snapshot == null ||
            activity.isFinishing ||
            activity.isDestroyed
        ) return
        // optInt yields 0 when the field is missing, which takes the reset path below.
        val accountId = snapshot.optInt("accountId")
        if (accountId <= 0) {
            reset(); return
        }
        val notify = snapshot.optJSONObject("notify")
        // A different activity or account wipes all state, retired sessions included, before the
        // new owner is stored.
        if (owner.get() !== activity || account != accountId) {
            reset(); owner = WeakReference(activity); account = accountId
        }
        if (notify == null) return
        val nextSession = notify.optString("session")
        // The raw type is checked because optLong would also coerce strings and doubles. A
        // non-integer seq rejects the whole snapshot.
        val rawSequence = notify.opt("seq")
        if (rawSequence !is Int && rawSequence !is Long) return
        val nextSequence = notify.optLong("seq", -1L)
        val events = notify.optJSONArray("events") ?: return
        // Session must look like "123:456", seq must fit in a non-negative Int, and at most 120
        // events are allowed.
        if (!sessionPattern.matches(nextSession) ||
            nextSequence !in 0L..Int.MAX_VALUE.toLong() || events.length() > 120
        ) return
        // Events are validated into a staging list first. Any bad event returns before shared
        // state changes, so a snapshot is applied entirely or not at all.
        val staged = ArrayList<Notice>(events.length())
        for (index in 0 until events.length()) {
            val event = events.optJSONObject(index) ?: return
            val id = event.optString("id")
            val name = event.optString("name")
            var path = event.optString("image")
            val delta = event.opt("delta")
            // The sign gives the direction and the magnitude gives the quantity: -3 becomes a
            // removal of 3. Zero and Int.MIN_VALUE are rejected.
            if (delta !is Int || delta == 0 || delta == Int.MIN_VALUE) return
            if (!idPattern.matches(id) ||
                name.isEmpty() || name.length >= 65 ||
                !pathPattern.matches(path) || path.contains("..")
            ) return
            // Paths outside miner/ and hype_f1/ are placed under inventory/. For example,
            // "icons/money.xml" becomes "inventory/icons/money.xml", which show maps to a bundled
            // drawable.
            if (!path.startsWith("miner/") && !path.startsWith("hype_f1/")) path = "inventory/$path"
            staged.add(Notice(id, name, path, delta > 0, abs(delta.toLong())))
        }
        // On a session change, the old session is retired, the screen is cleared and the sequence
        // restarts. mutableSetOf keeps insertion order, so first() evicts the oldest once more
        // than 16 are held. A retired session can never come back.
        if (session != nextSession) {
            if (nextSession in retiredSessions) return
            if (session.isNotEmpty()) {
                retiredSessions.add(session)
                if (retiredSessions.size > 16) retiredSessions.remove(retiredSessions.first())
            }
            clearVisuals()
            sequence = -1L
            session = nextSession
        }
        // Replayed or older sequences are ignored, e.g. seq 5 arriving after 7.
        if (nextSequence <= sequence) return
        sequence = nextSequence
        // A match on screen adds to its count (2x plus 3 shows "5x"). Otherwise the event merges
        // into the queue, takes a new queue slot, or only bumps overflow once 12 keys are queued.
        for (item in staged) {
            val existing = active.firstOrNull { !it.leaving && it.notice.key == item.key }
            if (existing != null) {
                existing.notice.quantity += item.quantity
                existing.count.text = "${existing.notice.quantity}x"
                continue
            }
            val queued = pending[item.key]
            if (queued != null) {
                queued.quantity += item.quantity
            } else if (pending.size < 12) {
                pending[item.key] = item
            } else {
                overflow++
            }
        }
        pump(activity)
    }

    /**
     * Called after each accepted snapshot and after each card leaves. Both the queue and the
     * screen advance only through here.
     */
    private fun pump(activity: Activity) {
        if (activity.isFinishing || activity.isDestroyed) {
            reset()
            return
        }
        // Fills free slots with the oldest queued notices, up to three cards at once.
        while (active.size < 3 && pending.isNotEmpty()) {
            val entry = pending.entries.first()
            pending.remove(entry.key)
            show(activity, entry.value)
        }
        // The summary is shown only when nothing else is shown or queued. Its path is empty, so it
        // never loads an image, and its quantity is the number of dropped events.
        if (active.isEmpty() && pending.isEmpty() && overflow > 0) {
            val count = overflow
            overflow = 0
            show(
                activity,
                Notice(
                    "_summary",
                    HypeLot2Text.text(activity, "notify.summary"),
                    "",
                    true,
                    count.toLong()
                )
            )
        }
        // Once fully idle, the overlay is detached so the next show rebuilds it.
        if (active.isEmpty() && pending.isEmpty() && overflow == 0) {
            layer?.let { (it.parent as? ViewGroup)?.removeView(it) }
            layer = null
            row = null
        }
    }

    private fun show(activity: Activity, notice: Notice) {
        val ui = HypeInventoryStyle(activity)
        // The overlay fills the content view and cannot be clicked or focused. Its row sits
        // centered near the bottom edge.
        if (layer == null) {
            layer = FrameLayout(activity).apply {
                isClickable = false
                isFocusable = false
                clipChildren = false
            }
            row = LinearLayout(activity).apply {
                gravity = Gravity.CENTER
                isClickable = false
                isFocusable = false
            }
            layer!!.addView(
                row,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                ).apply {
                    bottomMargin = ui.p(66)
                })
            activity.addContentView(
                layer,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            )
        }
        val green = 0xFF3DFD4D.toInt()
        val red = 0xFFFD3D3D.toInt()
        val accent = if (notice.positive) green else red
        // The font is loaded once and reused. Any failure falls back to the default typeface.
        if (noticeFont == null) {
            val cached = try {
                android.graphics.Typeface.createFromAsset(
                    activity.assets,
                    "fonts/hype_garage_outfit.ttf"
                )
            } catch (_: Throwable) {
                android.graphics.Typeface.DEFAULT
            }
            noticeFont = cached
        }
        val card = FrameLayout(activity).apply {
            background = android.graphics.drawable.LayerDrawable(
                arrayOf(
                    GradientDrawable().apply {
                        setColor(0xE60D0D0D.toInt())
                        cornerRadius = ui.p(16).toFloat()
                        setStroke(ui.p(2), 0x14FFFFFF)
                    },
                    GradientDrawable(
                        GradientDrawable.Orientation.TL_BR,
                        intArrayOf(accent and 0xFFFFFF or 0xD000000.toInt(), 0)
                    ).apply { cornerRadius = ui.p(16).toFloat() }
                )
            )
            isClickable = false
            isFocusable = false
            contentDescription = if (notice.id == "_summary") HypeLot2Text.text(activity, "notify.summary_accessibility")
            else HypeLot2Text.format(activity,
                if (notice.positive) "notify.added_accessibility" else "notify.removed_accessibility",
                notice.name
            )
        }
        val img = ImageView(activity).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            contentDescription = notice.name
        }
        card.addView(
            img,
            FrameLayout.LayoutParams(
                ui.p(80),
                ui.p(64),
                Gravity.CENTER
            )
        )
        // Hexagon badge with a check mark for added items or a cross for removed ones.
        val badge = object : View(activity) {
            private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            // Both paths are drawn in a 32 by 35 unit box, which onDraw scales to the view's real
            // size.
            private val hex = Path().apply {
                moveTo(16f, 1f)
                lineTo(30f, 9f)
                lineTo(30f, 26f)
                lineTo(16f, 34f)
                lineTo(2f, 26f)
                lineTo(2f, 9f)
                close()
            }
            private val sign = Path().apply {
                if (notice.positive) {
                    moveTo(11f, 18f)
                    lineTo(14f, 21f)
                    lineTo(21f, 14f)
                } else {
                    moveTo(12f, 13.5f)
                    lineTo(20f, 22f)
                    moveTo(20f, 13.5f)
                    lineTo(12f, 22f)
                }
            }

            override fun onDraw(canvas: Canvas) {
                super.onDraw(canvas)
                canvas.save()
                canvas.scale(width / 32f, height / 35f)
                // The color is set before the alpha because setting a color also replaces the
                // alpha. The hexagon is filled faintly first, then outlined and signed at full
                // opacity.
                paint.color = accent
                paint.alpha = 20
                paint.style = Paint.Style.FILL
                canvas.drawPath(hex, paint)
                paint.alpha = 255
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 1.2f
                canvas.drawPath(hex, paint)
                paint.strokeWidth = 2f
                paint.strokeCap = Paint.Cap.ROUND
                paint.strokeJoin = Paint.Join.ROUND
                canvas.drawPath(sign, paint)
                canvas.restore()
            }
        }
        card.addView(
            badge,
            FrameLayout.LayoutParams(
                ui.p(22),
                ui.p(24),
                Gravity.TOP or Gravity.START
            ).apply {
                leftMargin = ui.p(8)
                topMargin = ui.p(6)
            })
        val title = ui.text(
            HypeLot2Text.text(activity, if (notice.id == "_summary") "notify.updated" else if (notice.positive) "notify.received" else "notify.removed"),
            10
        ).apply {
            typeface = noticeFont
            gravity = Gravity.CENTER_VERTICAL
            setTextColor(0xB3FFFFFF.toInt())
            maxLines = 1
            ellipsize = android.text.TextUtils.TruncateAt.END
        }
        card.addView(
            title,
            FrameLayout.LayoutParams(
                ui.p(68),
                ui.p(24),
                Gravity.TOP or Gravity.START
            ).apply {
                leftMargin = ui.p(36)
                topMargin = ui.p(6)
            })
        // This view becomes Card.count, so merges in accept rewrite its text.
        val amount = ui.text("${notice.quantity}x", 11, mono = true).apply {
            typeface = noticeFont
            setTextColor(accent)
            gravity = Gravity.CENTER_VERTICAL or Gravity.END
        }
        card.addView(
            amount,
            FrameLayout.LayoutParams(
                ui.p(72),
                ui.p(18),
                Gravity.BOTTOM or Gravity.END
            ).apply {
                rightMargin = ui.p(8)
                bottomMargin = ui.p(6)
            })
        row?.addView(
            card,
            LinearLayout.LayoutParams(ui.p(112), ui.p(125)).apply {
                marginEnd = ui.p(12)
            })
        val entry = Card(notice, card, amount)
        // The card is registered before its image loads, so events arriving meanwhile merge into
        // it.
        active.add(entry)
        // The generation is captured so every later callback can tell whether a reset happened in
        // between.
        val semanticGeneration = generation
        card.alpha = 0f
        card.translationY = ui.p(200).toFloat()
        card.animate()
            .alpha(1f)
            .translationY(0f)
            .setDuration(300)
            .start()
        // Uses a cache hit at once and maps two paths to bundled drawables. Anything else is
        // decoded off the main thread.
        if (notice.path.isNotEmpty()) {
            cache[notice.path]?.let { cachedBitmap ->
                img.setImageBitmap(cachedBitmap)
            }
                ?: if (notice.path == "inventory/icons/money.xml") {
                    img.setImageResource(R.drawable.hype_item_money)
                } else if (notice.path == "inventory/icons/taser.png") {
                        img.setImageResource(R.drawable.hype_item_taser)
                    } else {
                        val assets = activity.assets
                        images.execute {
                            val image = try {
                                // The base sample size of 2 halves each dimension.
                                val options = BitmapFactory.Options().apply { inSampleSize = 2 }
                                // Large item sets are downsampled until they fit within 512 px.
                                if (notice.path.startsWith("inventory/items329/") ||
                                    notice.path.startsWith("inventory/items344/") ||
                                    notice.path.startsWith("inventory/items517/")
                                ) {
                                    val bounds = BitmapFactory.Options().apply {
                                        inJustDecodeBounds = true
                                    }
                                    assets.open(notice.path).use {
                                        BitmapFactory.decodeStream(it, null, bounds)
                                    }
                                    // Doubles the sample size until the larger side fits in 512
                                    // px. A 3000 px image goes through 1500, then 750, and stops
                                    // at 375 with a sample size of 8.
                                    while (
                                        maxOf(
                                            bounds.outWidth,
                                            bounds.outHeight
                                        ) / options.inSampleSize > 512
                                    ) options.inSampleSize *= 2
                                }
                                assets.open(notice.path).use {
                                    BitmapFactory.decodeStream(it, null, options)
                                }
                            } catch (_: Exception) {
                                // Any open or decode failure leaves the image blank.
                                null
                            }
                            // The bitmap is cached even if its card is gone, so later cards for
                            // the same item skip decoding.
                            image?.let { cache.put(notice.path, it) }
                            main.post {
                                // The bitmap is applied on the main thread only if no reset
                                // happened and the card is still attached.
                                if (generation == semanticGeneration && card.parent != null) {
                                    image?.let(img::setImageBitmap)
                                }
                            }
                        }
                    }
        }
        // After six seconds the card fades and slides down, its slot collapses, and then it is
        // removed. Each stage checks the generation again, because a reset may happen
        // mid-sequence.
        main.postDelayed({
            if (generation != semanticGeneration) return@postDelayed
            entry.leaving = true
            card.animate()
                .alpha(0f)
                .translationY(ui.p(200).toFloat())
                .setDuration(300)
                .withEndAction {
                    if (generation != semanticGeneration) return@withEndAction
                    // Collapse the card's slot so the remaining cards slide together.
                    ValueAnimator.ofFloat(1f, 0f).apply {
                        duration = 250
                        addUpdateListener {
                            if (generation != semanticGeneration) return@addUpdateListener
                            val value = it.animatedValue as Float
                            card.layoutParams = (card.layoutParams as LinearLayout.LayoutParams).apply {
                                // Shrinks width and margin together from full size to zero, so
                                // neighboring cards slide into the gap.
                                width = (ui.p(112) * value).toInt()
                                marginEnd = (ui.p(12) * value).toInt()
                            }
                        }
                        addListener(object : android.animation.AnimatorListenerAdapter() {
                            override fun onAnimationEnd(animation: android.animation.Animator) {
                                if (generation != semanticGeneration) return
                                row?.removeView(card)
                                active.remove(entry)
                                // If the activity has already been collected, queued notices wait
                                // for the next accept.
                                owner.get()?.let(::pump)
                            }
                        })
                        start()
                    }
                }
                .start()
        }, 6000)
    }

    /**
     * Ids are 1 to 24 letters, digits or underscores.
     */
    private val idPattern = Regex("[A-Za-z0-9_]{1,24}")
    private val sessionPattern = Regex("[0-9]{1,10}:[0-9]{1,10}")
    /**
     * Only known folders and png, webp or xml files are accepted. The character class allows dots,
     * so accept also rejects "..".
     */
    private val pathPattern = Regex(
        "(?:icons/|items329/|items344/|items517/|assets/weapons/|miner/|hype_f1/items/)[A-Za-z0-9_./-]{1,60}\\.(?:png|webp|xml)"
    )
}
