/*
 * Receives the Discord authorization redirect (discord-<client id>:/authorize/callback) that the
 * browser opens and hands it to HypeDiscordOAuth.callback, which finishes this activity and
 * returns to the game.
 */
package com.zalvator.game.ui

import android.app.Activity
import android.os.Bundle

class HypeDiscordCallbackActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        HypeDiscordOAuth.callback(this, intent?.dataString)
    }
}
