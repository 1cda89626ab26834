/*
 * The player's radio (push-to-talk on the HUD's radio button and key R). dismiss ends a radio
 * transmission still open when a screen takes over (death, pause): it releases the radio key on
 * the engine (nativeSendKey 6, as releasing the button does) and clears the button's talking state.
 */
package com.zalvator.game.ui;

public final class HypeRadio {

    private HypeRadio() {}

    public static void dismiss() {
        boolean talking = false;
        try { talking = ExtraSettingsBridge.isRadioTransmitting(); } catch (Throwable ignored) {}
        if (!talking) return;
        try { BigMapBridge.nativeSendKey(6); } catch (Throwable ignored) {}
        HypeHudButtons.setRadioTalking(false);
    }
}
