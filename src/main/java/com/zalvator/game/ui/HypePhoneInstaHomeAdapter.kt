/*
 * Supplies the Insta home screen to a RecyclerView: a header row, one row per feed post, and a
 * footer with suggested profiles and a status line. Every row reads the shared state on
 * HypePhoneInsta (feed, suggestions, feedLoading, feedError, feedNext) when it is bound, so the
 * adapter must be notified after that state changes. Each holder is an empty FrameLayout, and its
 * child is rebuilt on every bind.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref

class HypePhoneInstaHomeAdapter(
    private val activity: Activity,
    private val owner: Int,
    private val render: Ref.ObjectRef<() -> Unit>
) : RecyclerView.Adapter<HypePhoneInstaHomeHolder>() {
    init {
        // Stable ids let RecyclerView keep rows matched across data changes, using the ids from
        // getItemId.
        setHasStableIds(true)
    }

    /**
     * Adds 2 for the header and the footer, so 3 posts give a count of 5, with the posts at
     * positions 1 to 3.
     */
    override fun getItemCount(): Int = HypePhoneInsta.feed.size + 2
    override fun getItemId(position: Int): Long = when (position) {
        // The header and footer take the two extreme Long values, and posts take their JSON "id".
        0 -> Long.MIN_VALUE
        HypePhoneInsta.feed.size + 1 -> Long.MAX_VALUE
        else -> HypePhoneInsta.feed[position - 1].optLong("id")
    }

    override fun getItemViewType(position: Int): Int = when (position) {
        // Position 0 is tested first, so an empty feed gives a count of 2, with the header at 0
        // and the footer at 1.
        0 -> 0
        HypePhoneInsta.feed.size + 1 -> 2
        else -> 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): HypePhoneInstaHomeHolder =
        HypePhoneInstaHomeHolder(FrameLayout(activity).apply {
            // Every view type uses the same holder, a full-width FrameLayout that wraps its
            // content's height.
            layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        })

    override fun onViewRecycled(holder: HypePhoneInstaHomeHolder) {
        // Drops the built child so a recycled holder carries no stale row.
        holder.box.removeAllViews()
    }

    override fun onBindViewHolder(holder: HypePhoneInstaHomeHolder, position: Int) {
        // A holder can be bound again without being recycled, so it is cleared here as well.
        holder.box.removeAllViews()
        val child: View = when (getItemViewType(position)) {
            0 -> HypePhoneInsta.homeHeader(activity)
            2 -> LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                if (HypePhoneInsta.suggestions.isNotEmpty()) addView(HypePhoneInsta.suggestedProfiles(activity))
                // The checks run in order: loading, then error, then empty feed, then more pages.
                // With 10 posts, no error and feedNext 0, the line reads "Você está em dia".
                val status = when {
                    HypePhoneInsta.feedLoading -> "Carregando…"
                    HypePhoneInsta.feedError != null -> HypePhoneInsta.feedError!!
                    HypePhoneInsta.feed.isEmpty() -> "Ainda não há publicações na cidade. Toque em + para postar."
                    HypePhoneInsta.feedNext > 0L -> "Carregar mais"
                    else -> "Você está em dia"
                }
                addView(HypePhoneInsta.t(activity, status, 11f, 0xFF8E8E8E.toInt()).apply {
                    gravity = Gravity.CENTER
                    setPadding(0, HypePhoneInsta.dp(20f), 0, HypePhoneInsta.dp(20f))
                    // A tap asks for more posts whatever the status text is, passing owner and the
                    // render reference.
                    setOnClickListener { HypePhoneInsta.homeRequestMore(owner, activity, render) }
                })
                HypePhoneInsta.bottomSpace(activity, this)
            }
            else -> LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                val p = HypePhoneInsta.feed[position - 1]
                // Posts by someone other than owner whose following value is 0 get a suggested
                // label, so the viewer's own posts never do.
                if (p.optInt("owner") != owner && p.optInt("following") == 0) {
                    addView(HypePhoneInsta.t(activity, "Publicação sugerida", 10f, 0xFF8E8E8E.toInt()).apply {
                        setPadding(HypePhoneInsta.pad(), HypePhoneInsta.dp(8f), HypePhoneInsta.pad(), 0)
                    })
                }
                addView(HypePhoneInsta.postCard(activity, p, detail = true))
            }
        }
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        holder.box.addView(child, FrameLayout.LayoutParams(-1, -2))
        // Text fitting runs after the child is attached, so it covers the whole row.
        HypePhone.fitText(holder.box)
    }
}
