/*
 * Opens the in-game chat keyboard, sends ordinary text to the native side and routes a few slash
 * commands to local overlays. Input is capped at 128 characters and at 128 bytes after emoji
 * encoding. A second open while the keyboard is showing is ignored.
 */
package com.zalvator.game.ui;

import android.app.Activity;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;

import java.nio.charset.StandardCharsets;

public final class HypeLocalChat {
    private HypeLocalChat() {}

    public static boolean isShowing() { return HypeKeyboard.chatShowing(); }

    public static void close() { if (isShowing()) HypeKeyboard.close(); }

    public static boolean onHardwareKey(KeyEvent event) {
        return HypeKeyboard.hardware(event);
    }

    public static void open(Activity activity) {
        if (isShowing()) return;
        // Sends key code 8 natively before the keyboard appears; any failure from the native call
        // is swallowed so the keyboard still opens.
        try { BigMapBridge.nativeSendKey(8); } catch (Throwable ignored) {}
        // Limita a mensagem codificada a 128 bytes UTF-8.
        InputFilter utf8Limit = (source, start, end, dest, dstart, dend) -> {
            // Rebuilds the text the edit would produce: the kept prefix, the inserted span and the
            // kept suffix.
            String candidate = dest.subSequence(0, dstart).toString()
                    + source.subSequence(start, end)
                    + dest.subSequence(dend, dest.length());
            byte[] bytes = HypeEmojis.encode(candidate)
                    .getBytes(StandardCharsets.UTF_8);
            // Returning "" drops the whole insertion and null accepts it, so an edit that would
            // pass 128 encoded bytes is refused rather than trimmed.
            return bytes.length > 128 ? "" : null;
        };
        HypeKeyboard.open(activity, "Fale algo…", "", InputType.TYPE_CLASS_TEXT,
                new InputFilter[] { new InputFilter.LengthFilter(128), utf8Limit },
                null, raw -> {
            String text = raw.trim();
            if (text.isEmpty()) return;
            // Commands match case-insensitively after trimming, and their overlays are posted to
            // the decor view rather than opened inside the keyboard callback.
            if (text.equalsIgnoreCase("/mira")
                    || text.equalsIgnoreCase("/aim")) {
                activity.getWindow().getDecorView()
                        .post(() -> HypeCrosshair.show(activity));
                return;
            }
            if (text.equalsIgnoreCase("/teclas")
                    || text.equalsIgnoreCase("/keybinds")) {
                activity.getWindow().getDecorView()
                        .post(() -> HypeKeyBindings.show(activity));
                return;
            }
            try {
                // Only ordinary text reaches the native chat, in emoji-encoded form; send failures
                // are ignored.
                BigMapBridge.nativeSendLocalChat(HypeEmojis.encode(text));
            } catch (Throwable ignored) {}
        }, null, true);
    }
}
