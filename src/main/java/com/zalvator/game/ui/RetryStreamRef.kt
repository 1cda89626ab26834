/*
 * Packages one stream-retry call with its player, id, stream profile, activity and start second,
 * so it can be invoked later as a no-argument function returning Boolean.
 */
package com.zalvator.game.ui

import android.app.Activity
import com.zalvator.game.ui.HypePhoneYt.Player
import kotlin.jvm.internal.Ref

/** Bound reference to the local retryStream function of Player.play. */
internal class RetryStreamRef(
    private val player: Player,
    private val id: String,
    private val streamProfile: Ref.ObjectRef<String>,
    private val activity: Activity,
    private val startSec: Int,
) : () -> Boolean {
    override fun invoke(): Boolean = Player.`play$retryStream`(player, id, streamProfile, activity, startSec)
}
