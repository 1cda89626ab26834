/*
 * Stores the Android keyboard mode as an int in the hype_game_cfg preferences, where 1 means on
 * and any other value means off. setAndroid closes HypeTextInput before writing.
 */
package com.zalvator.game.ui

import android.content.Context

object HypeKeyboardPreference {
    const val KEY = "keyboard_mode"

    @JvmStatic fun usesAndroid(context: Context): Boolean =
        context.getSharedPreferences("hype_game_cfg", Context.MODE_PRIVATE).getInt(KEY, 0) == 1

    @JvmStatic fun setAndroid(context: Context, enabled: Boolean) {
        HypeTextInput.close()
        context.getSharedPreferences("hype_game_cfg", Context.MODE_PRIVATE)
            .edit().putInt(KEY, if (enabled) 1 else 0).apply()
    }
}
