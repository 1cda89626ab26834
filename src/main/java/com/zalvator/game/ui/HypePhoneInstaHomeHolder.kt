/*
 * Gives the RecyclerView a holder that keeps its root FrameLayout as box.
 */
package com.zalvator.game.ui

import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView

class HypePhoneInstaHomeHolder(val box: FrameLayout) : RecyclerView.ViewHolder(box)
