/*
 * Hosts the running game as an Android activity and connects the native engine to the Java
 * screens. Native code calls the deliver*, show*, render* and hudUpdate methods with opcodes,
 * flags and raw byte bodies. Most of these decode the bytes with hypeDecode and post the work to
 * the UI thread, where a static screen class takes it over. onCreate checks the content key and
 * the entry ticket before the engine and super.onCreate start; on failure recoverEntry sends the
 * player back to the launcher. hudShown and lastKbOpen decide HUD visibility, and
 * reconnectHypeSession gets a fresh ticket on a worker thread, guarded by the identity of
 * hypeReconnectRequest.
 */
package com.zalvator.game;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import com.zalvator.game.ui.AttachEdit;
import com.zalvator.game.ui.HypeActionProgress;
import com.zalvator.game.ui.HypeAppearanceV2;
import com.zalvator.game.ui.HypeDeviceTier;
import com.zalvator.game.ui.HypeEntryNotice;
import com.zalvator.game.ui.HypePerformanceCapture;
import com.zalvator.game.ui.HypePhone;
import com.zalvator.game.ui.HypeRequests;
import com.zalvator.game.ui.HypeSpawnScreen;
import com.zalvator.game.ui.HypeVoiceCapture;
import com.zalvator.game.ui.HypeWorldScreenPlayer;
import com.zalvator.game.ui.LoadingScreen;
import com.zalvator.game.ui.MulticharsBridge;
import com.zalvator.game.ui.PhoneBridge;
import com.zalvator.game.ui.dialog.DialogManager;
import com.zalvator.launcher.activity.MainHomeActivity;
import com.zalvator.launcher.activity.SplashActivity;
import com.zalvator.launcher.api.HypeMulticharsSession;
import com.zalvator.launcher.auth.HypeGoogleAuth;
import com.zalvator.launcher.util.HypeContentKey;
import com.zalvator.launcher.util.HypeDeviceAccess;
import com.zalvator.launcher.util.HypeDeviceSecurity;
import com.zalvator.launcher.util.HypeDiagnostics;
import com.zalvator.launcher.util.HypeLanguage;
import com.zalvator.launcher.util.HypeStoragePaths;
import com.zalvator.launcher.util.logging.Log;
import com.rockstargames.oswrapper.GameNative;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import kotlin.Unit;

import org.json.JSONObject;

/**
 * Game activity. The static instance field points at it once onCreate has built the dialog, attach
 * editor and loading screen. onDestroy clears the field only if it still points at this object, so
 * an older activity being torn down never wipes out a newer one.
 */
public class SAMP extends GTASA implements HeightProvider.HeightListener {

    /**
     * Set near the end of onCreate, after the managers exist. It stays null when onCreate returns
     * early through recoverEntry, and onDestroy clears it.
     */
    public static SAMP instance;

    private static final String TAG = "SAMP";

    private HeightProvider mHeightProvider;
    private DialogManager  mDialog;
    private AttachEdit     mAttachEdit;
    private LoadingScreen  mLoadingScreen;

    /**
     * Set to true by the first hudUpdate that gets past the keyboard and full-screen checks. The
     * shown code never resets it, and it gates every later HUD restore.
     */
    private boolean hudShown = false;
    /**
     * Last keyboard state reported by hudUpdate. It is only changed on transitions, so the hide
     * and show runs happen once per change.
     */
    private boolean lastKbOpen = false;
    /**
     * When true, onDestroy keeps the process alive instead of killing it. recoverEntry and
     * closeForUnsafeDevice set it before sending the player elsewhere.
     */
    private boolean returningToLobby;
    /**
     * True while a reconnect is in flight. It blocks a second reconnectHypeSession, and
     * cancelHypeReconnect or the success path clear it.
     */
    private boolean hypeReconnectPending;
    /**
     * Handle of the current reconnect. Worker callbacks compare it by identity with the handle
     * they captured and do nothing when the two differ.
     */
    private HypeMulticharsSession.RequestHandle hypeReconnectRequest;
    /**
     * Bound to the main looper, so the periodic device check always runs on the UI thread.
     */
    private final Handler deviceSecurityHandler = new Handler(Looper.getMainLooper());
    /**
     * Repeats every 5000 ms. The chain stops when the activity is finishing or destroyed, or when
     * closeForUnsafeDevice returns true because it has just sent the player away.
     */
    private final Runnable deviceSecurityCheck = new Runnable() {
        @Override public void run() {
            if (!isFinishing() && !isDestroyed() && !closeForUnsafeDevice()) {
                deviceSecurityHandler.postDelayed(this, 5000L);
            }
        }
    };

    /**
     * May return null before onCreate finishes its setup, after onDestroy, or when startup went
     * through recoverEntry.
     */
    public static SAMP getInstance() {
        return instance;
    }

    /**
     * The voice capture methods forward to HypeVoiceCapture's static state. Only prepare needs
     * this activity, as its context. They run on the caller's thread.
     */
    public boolean hypeVoiceCapturePrepare(int sampleRate, int channels) {
        return HypeVoiceCapture.prepare(this, sampleRate, channels);
    }

    public boolean hypeVoiceCaptureStart() {
        return HypeVoiceCapture.start();
    }

    public boolean hypeVoiceCaptureRequested() {
        return HypeVoiceCapture.isRequested();
    }

    public boolean hypeVoiceCaptureRunning() {
        return HypeVoiceCapture.isRunning();
    }

    public void hypeVoiceCaptureStop() {
        HypeVoiceCapture.stop();
    }

    public void hypeVoiceCaptureRelease() {
        HypeVoiceCapture.release();
    }

    private void showLoadingScreen() {}
    /**
     * Uses mode 0, so a pending character choice keeps the black cover instead of hiding it.
     */
    private void hideLoadingScreen() { setLoadingScreen(0); }

    /**
     * Posted to the UI thread. The null check covers calls that arrive before onCreate has created
     * the loading screen. Modes 1 and 2 both show black, and any other mode does nothing.
     */
    private void setLoadingScreen(final int mode) {
        runOnUiThread(new Runnable() { @Override public void run() {
            if (mLoadingScreen == null) return;
            // Enquanto aguarda a escolha do personagem, mantém a tela preta até o seletor aparecer.
            if (mode == 0 && waitingForCharacterSelection()) {
                // Shows black only while the character picker is not up. Either way the method
                // returns, so mode 0 never hides the screen during selection.
                if (!com.zalvator.game.ui.HypeMultichars.isShowing()) mLoadingScreen.showBlack();
                return;
            }
            if      (mode == 0) mLoadingScreen.hide();
            else if (mode == 1) mLoadingScreen.showBlack();
            else if (mode == 2) mLoadingScreen.showBlack();
        }});
    }

    /**
     * True only on a character-selection connection whose character id is still empty. Once a
     * character is chosen, loading and notifications behave normally again.
     */
    private boolean waitingForCharacterSelection() {
        return HypeMulticharsSession.isMulticharsConnection()
                && HypeMulticharsSession.characterUuid().isEmpty();
    }

    /**
     * Called by the engine on its own thread, so it is posted like setLoadingScreen; it does
     * nothing before the loading screen exists.
     */
    public void coverCharacterTransition() {
        runOnUiThread(() -> { if (mLoadingScreen != null) mLoadingScreen.showBlack(); });
    }

    /**
     * Decoder estrito de UTF-8 com fallback para CP1252 quando o host entregar bytes
     * fora do UTF-8.
     */
    public static String hypeDecode(byte[] b) {
        // Null becomes an empty string, so every deliver* caller can treat the result as non-null.
        if (b == null) return "";
        try {
            java.nio.charset.CharsetDecoder dec =
                    java.nio.charset.StandardCharsets.UTF_8.newDecoder();
            // REPORT makes bad sequences throw instead of being silently replaced, and that
            // exception is what triggers the fallback below.
            dec.onMalformedInput(java.nio.charset.CodingErrorAction.REPORT);
            dec.onUnmappableCharacter(java.nio.charset.CodingErrorAction.REPORT);
            // Example: the single byte 0xE9 is not valid UTF-8, so decode throws and the catch
            // reads it as windows-1252, giving "é". Valid multi-byte UTF-8 never reaches the
            // fallback.
            return dec.decode(java.nio.ByteBuffer.wrap(b)).toString();
        } catch (Exception ex) {
            // If the windows-1252 charset is missing, the platform default charset is used as the
            // last resort.
            try { return new String(b, "windows-1252"); }
            catch (Exception e2) { return new String(b); }
        }
    }

    // ======= Tela de escolha do local de spawn. =======

    public void deliverSpawnLocation(final int open, final byte[] body) {
        // The body is decoded and handled on the UI thread. open == 1 shows the spawn screen, and
        // any other value only dismisses it.
        runOnUiThread(new Runnable() { @Override public void run() {
            try {
                String json = hypeDecode(body);
                if (open == 1) {
                    // Progress and pending requests are cleared before the spawn screen appears,
                    // so overlays from before the death or the connection do not sit over it.
                    HypeActionProgress.resetForHost(SAMP.this);
                    HypeRequests.reset();
                    HypeSpawnScreen.show(SAMP.this, json);
                } else {
                    HypeSpawnScreen.dismiss();
                }
            } catch (Exception e) { Log.e(TAG, "deliverSpawnLocation error: " + e.getMessage()); }
        }});
    }

    // ====== Tarefas iniciais (primeiros passos). ======
    public void deliverTasks(final int phase, final byte[] body) {
        runOnUiThread(new Runnable() { @Override public void run() {
            // The phase goes through unchanged, and HypePrimeirosPassos parses the decoded body.
            try { com.zalvator.game.ui.HypePrimeirosPassos.applyServer(phase, hypeDecode(body)); }
            catch (Exception e) { Log.e(TAG, "deliverTasks error: " + e.getMessage()); }
        }});
    }

    // ====== Notificação de jogo. ======
    public void deliverNotify(final int kind, final byte[] body) {
        runOnUiThread(new Runnable() { @Override public void run() {
            try {
                String msg = hypeDecode(body);
                // While the character picker is pending, the account-loading message is dropped.
                // The match ignores case through Locale.ROOT lowercasing, so "Carregando Sua
                // Conta..." is caught as well.
                if (waitingForCharacterSelection() && msg.toLowerCase(java.util.Locale.ROOT)
                        .contains("carregando sua conta")) {
                    return;
                }
                com.zalvator.game.ui.HypeNotify.show(SAMP.this, kind, msg);
            } catch (Exception e) { Log.e(TAG, "deliverNotify error: " + e.getMessage()); }
        }});
    }

    // ====== Criador de personagem. ======
    /** {@code kind}: 0 fecha; 4 tatuagens; 5 loja de roupas (varejo); 6/8 aparência v2; demais abrem o criador. */
    public void deliverCharCreator(final int kind) {
        // Catches Throwable, so any failure inside the screens is only logged and the native
        // caller never sees it.
        runOnUiThread(new Runnable() { @Override public void run() { try {
            // kind 6/8 abre o editor de aparência v2.
            if (kind == 6 || kind == 8) { HypeAppearanceV2.open(SAMP.this, kind); return; }
            // The branches are checked in order 6/8, 5, 4, 0, and anything else opens the creator.
            // Example: kind 3 calls show(this, false, true), and kind 1 calls show(this, false,
            // false).
            if (kind == 5) com.zalvator.game.ui.HypeClothingShop.showRetail(SAMP.this);
            else if (kind == 4) com.zalvator.game.ui.HypeCharacterCreator.showTattoo(SAMP.this);
            else if (kind == 0) {
                com.zalvator.game.ui.HypeCharacterCreator.dismiss();
                com.zalvator.game.ui.HypeClothingShop.dismiss();
            }
            else com.zalvator.game.ui.HypeCharacterCreator.show(SAMP.this, kind == 2, kind == 3);
        } catch (Throwable e) { Log.e(TAG, "deliverCharCreator error: " + e.getMessage()); }}});
    }

    /** Gera o atlas de emojis do celular. */
    public int[] renderEmojiAtlas() {
        // Runs on the caller's thread and returns the pixel array from HypeEmojis unchanged.
        return com.zalvator.game.ui.HypeEmojis.renderAtlas();
    }

    /** Letreiro de anúncio: o texto chega em CP1252. */
    public int[] renderAuctionSign(byte[] body) {
        // Decoded directly as windows-1252 instead of through hypeDecode, so valid UTF-8 text
        // would be misread here. A null body passes null through.
        return com.zalvator.game.ui.HypeAuctionSign.render(body == null ? null : new String(body, java.nio.charset.Charset.forName("windows-1252")));
    }

    /** Renderiza a placa do veículo. */
    public int[] renderVehiclePlate(String license) {
        // Runs synchronously on the caller's thread. The plate text arrives already as a String.
        return com.zalvator.game.ui.HypeVehiclePlate.render(license);
    }

    /** Comando 0 com o bit 0x4000 informa a área de desmanche; o resto abre os controles do veículo. */
    public void deliverVehicleControls(int command, int data) {
        // Example: command 0 with data 0x4001 sets the dismantle area to true, and data 0x4000
        // sets it to false. Both run on the caller's thread. Command 0 with data 1 has no 0x4000
        // bit, so it opens vehicle controls.
        if (command == 0 && (data & 0x4000) != 0) {
            com.zalvator.game.ui.HypePlayerMenu.setDismantleArea((data & 1) != 0);
            return;
        }
        runOnUiThread(() ->
                com.zalvator.game.ui.HypeRadialMenu.openVehicleControls(command, data));
    }

    /** kind 0 fecha; 1 menu do jogador; 2 menu do veículo; demais vão ao menu radial. */
    public void deliverInteraction(int kind, int id, int vehicleId,
                                   String nick, float x, float y) {
        // Kinds 1 and 2 first play the touch feedback at (x, y), then open their menu.
        runOnUiThread(() -> {
            if (kind == 1 || kind == 2) {
                com.zalvator.game.ui.HypeVitalFeedback.interaction(this, x, y);
            }
            if (kind == 0) {
                // Closes only the menu that matches token id, so an older close cannot dismiss a
                // newer menu.
                com.zalvator.game.ui.HypePlayerMenu.dismissToken(id);
            } else if (kind == 1) {
                com.zalvator.game.ui.HypePlayerMenu.show(this, id, vehicleId, nick, x, y);
            } else if (kind == 2) {
                com.zalvator.game.ui.HypePlayerMenu.showVehicle(this, id, vehicleId, x, y);
            } else {
                // Every other kind goes to the radial menu, including negative values.
                com.zalvator.game.ui.HypeRadialMenu.openInteraction(kind, id);
            }
        });
    }

    // ====== Registro. ======
    public void deliverRegister(final int action, final byte[] body) {
        // Action 1 shows, 0 dismisses, and 2 shows the decoded error. Other values are ignored.
        runOnUiThread(new Runnable() { @Override public void run() { try {
            if (action == 1) com.zalvator.game.ui.HypeRegister.show(SAMP.this);
            else if (action == 0) com.zalvator.game.ui.HypeRegister.dismiss();
            else if (action == 2) com.zalvator.game.ui.HypeRegister.showError(hypeDecode(body));
        } catch (Throwable e) { Log.e(TAG, "deliverRegister error: " + e.getMessage()); }}});
    }

    // ====== Canal de NPC/serviços: cada op é roteado para a tela correspondente. ======
    public void deliverNpcDialog(final int op, final int arg, final byte[] body) {
        // Both epochs are read on the native thread before posting. The UI-thread code can then
        // tell whether the session changed while the runnable was queued. Ops other than 223 and
        // 240 capture 0.
        final long launchEpoch = op == 223 ? PhoneBridge.nativeLocationFollowSession() : 0L;
        final long characterEpoch = op == 240 ? MulticharsBridge.nativeEpoch() : 0L;
        runOnUiThread(new Runnable() { @Override public void run() { try {
            if (op == 240) {
                // Descarta a lista de personagens de uma sessão nativa anterior.
                if (characterEpoch != MulticharsBridge.nativeEpoch()) return;
                String json = hypeDecode(body);
                com.zalvator.game.ui.HypeMultichars.receive(SAMP.this, json);
                // Once the picker is visible the loading cover is lifted. setLoadingScreen keeps
                // the cover on until then.
                if (com.zalvator.game.ui.HypeMultichars.isShowing() && mLoadingScreen != null) {
                    mLoadingScreen.hide();
                }
                return;
            }
            // Ops 238 and 241 hand over the raw bytes; the appearance editor decodes them itself.
            if (op == 238) { com.zalvator.game.ui.HypeAppearanceV2.receiveQuote(SAMP.this, body); return; }
            if (op == 244 && com.zalvator.game.ui.HypeServices.receiveTerritoryError(SAMP.this, hypeDecode(body))) return;
            if (op == 244) { com.zalvator.game.ui.HypeAppearanceV2.receiveUniform(SAMP.this, arg, body); return; }
            if (op == 241) { com.zalvator.game.ui.HypeAppearanceV2.receive(SAMP.this, body); return; }
            // The checks are first-match in the order written. Moving a range above a single-op
            // check would change which screen gets that op.
            if (op >= 10 && op <= 13) {
                com.zalvator.game.ui.HypeIdentity.receive(SAMP.this, op, hypeDecode(body)); return;
            }
            if (op >= 20 && op <= 23) {
                com.zalvator.game.ui.HypeShop.receive(SAMP.this, op, hypeDecode(body)); return;
            }
            if (op >= 30 && op <= 62) {
                com.zalvator.game.ui.HypeServices.receive(SAMP.this, op, hypeDecode(body)); return;
            }
            if (op >= 90 && op <= 92) {
                com.zalvator.game.ui.HypeServices.receive(SAMP.this, op, hypeDecode(body)); return;
            }
            if (op >= 100 && op <= 102) {
                com.zalvator.game.ui.HypeServices.receive(SAMP.this, op, hypeDecode(body)); return;
            }
            // Pedido de abertura de tela: o corpo traz o código da tela.
            if (op == 93) {
                // The body must hold a plain integer screen code after trimming. Anything else
                // throws NumberFormatException, which the outer catch logs. Example: "1001" opens
                // identity, "120" fuel, "1002" shop, and "55" goes to services.request(55).
                int id = Integer.parseInt(hypeDecode(body).trim());
                if (id == 1001) com.zalvator.game.ui.HypeIdentity.request(SAMP.this);
                else if (id == 120) com.zalvator.game.ui.HypeFuel.request(SAMP.this);
                else if (id == 1002) com.zalvator.game.ui.HypeShop.request(SAMP.this);
                else com.zalvator.game.ui.HypeServices.request(SAMP.this, id);
                return;
            }
            if (op == 77) {
                com.zalvator.game.ui.HypeItemConversation.receive(SAMP.this, hypeDecode(body)); return;
            }
            if (op == 78) {
                com.zalvator.game.ui.HypeInventory.INSTANCE.receiveCraft(SAMP.this, hypeDecode(body)); return;
            }
            if (op == 76) {
                int coins = Integer.parseInt(hypeDecode(body));
                // Negative balances are clamped, so a body of "-5" shows 0 coins.
                com.zalvator.game.ui.HypeTopHud.setCoins(Math.max(0, coins)); return;
            }
            if (op >= 70 && op <= 72) {
                // Ops 70–72 are first offered to the legacy organisation handler. If it declines,
                // 70 falls to action progress, 71 to finishing it, and 72 to the phone below. Ops
                // 80–83 sit between and never overlap.
                if (com.zalvator.game.ui.HypeServices.receiveLegacyOrg(SAMP.this, op, hypeDecode(body))) return;
            }
            if (op == 70) {
                com.zalvator.game.ui.HypeActionProgress.receive(SAMP.this, hypeDecode(body)); return;
            }
            if (op >= 80 && op <= 83) {
                com.zalvator.game.ui.HypeRequests.receive(SAMP.this, op, hypeDecode(body)); return;
            }
            if (op == 71) {
                com.zalvator.game.ui.HypeActionProgress.finishForHost(SAMP.this); return;
            }
            if (op == 72) {
                // The inventory is dismissed before the phone opens, so the two are never on
                // screen together.
                com.zalvator.game.ui.HypeInventory.dismiss();
                com.zalvator.game.ui.HypePhone.open(SAMP.this);
                return;
            }
            if (op == 120) {
                com.zalvator.game.ui.HypeFuel.receive(SAMP.this, hypeDecode(body)); return;
            }
            if (op == 122) {
                // Trimmed and parsed. A non-numeric body throws and is only logged, leaving the
                // money display as it was.
                com.zalvator.game.ui.HypeTopHud.setServerMoney(Integer.parseInt(hypeDecode(body).trim())); return;
            }
            if (op >= 130 && op <= 132) {
                // Shifted down by 60 before forwarding. Example: op 131 reaches HypeServices as
                // 71.
                com.zalvator.game.ui.HypeServices.receive(SAMP.this, op - 60, hypeDecode(body)); return;
            }
            if (op == 189) {
                com.zalvator.game.ui.HypeDiscord.showHint(SAMP.this); return;
            }
            if (op == 146) {
                com.zalvator.game.ui.HypeRestartNotice.receive(SAMP.this, hypeDecode(body)); return;
            }
            if (op == 147) {
                com.zalvator.game.ui.HypeStaffNotice.receive(SAMP.this, hypeDecode(body)); return;
            }
            if (op == 148) {
                com.zalvator.game.ui.HypeDialogNui.receive(SAMP.this, hypeDecode(body)); return;
            }
            if (op == 149) {
                com.zalvator.game.ui.HypeWatermark.setPlayerId(hypeDecode(body)); return;
            }
            if (op == 170) {
                com.zalvator.game.ui.HypeDrugFx.receive(SAMP.this, hypeDecode(body)); return;
            }
            if (op == 150) {
                com.zalvator.game.ui.HypeDiamondCelebration.receive(SAMP.this, hypeDecode(body)); return;
            }
            if (op == 171) {
                com.zalvator.game.ui.HypeCoordsNui.receive(SAMP.this, hypeDecode(body)); return;
            }
            if (op == 125) {
                com.zalvator.game.ui.HypeDamageFeed.receive(SAMP.this, hypeDecode(body)); return;
            }
            if (op == 223) {
                // Passes the epoch captured at entry so the world screen player can reject a
                // configuration from an earlier session.
                HypeWorldScreenPlayer.acceptServerConfiguration(hypeDecode(body), launchEpoch); return;
            }
            if (op == 245) {
                // Op 245 goes to the hair fit table first. If that returns false, it falls into
                // the generic 243–248 forwarding below.
                if (com.zalvator.game.ui.HypeAppearanceV2.receiveHairFitTable(hypeDecode(body))) return;
            }
            if (op >= 243 && op <= 248) {
                com.zalvator.game.ui.HypeServices.receive(SAMP.this, op, hypeDecode(body)); return;
            }
            if (op >= 230 && op <= 232) {
                com.zalvator.game.ui.HypeServices.receive(SAMP.this, op, hypeDecode(body)); return;
            }
            if (op >= 220 && op <= 222) {
                com.zalvator.game.ui.HypeServices.receive(SAMP.this, op, hypeDecode(body)); return;
            }
            if ((op >= 200 && op <= 202) || (op >= 210 && op <= 212)) {
                com.zalvator.game.ui.HypeServices.receive(SAMP.this, op, hypeDecode(body)); return;
            }
            if (op >= 190 && op <= 192) {
                com.zalvator.game.ui.HypeServices.receive(SAMP.this, op, hypeDecode(body)); return;
            }
            if (op >= 180 && op <= 182) {
                com.zalvator.game.ui.HypeServices.receive(SAMP.this, op, hypeDecode(body)); return;
            }
            if (op == 121) {
                com.zalvator.game.ui.HypeStatusHud.receiveFuel(hypeDecode(body)); return;
            }
            if (op == 142) {
                com.zalvator.game.ui.HypeMinerWorldAudio.receive(SAMP.this, hypeDecode(body)); return;
            }
            if (op == 143) {
                com.zalvator.game.ui.HypeMinerNearbyAudio.receive(SAMP.this, hypeDecode(body)); return;
            }
            if (op == 144) {
                com.zalvator.game.ui.HypeSpectatorAdmin.receive(SAMP.this, hypeDecode(body)); return;
            }
            if (op == 145) {
                com.zalvator.game.ui.HypeAccountInspector.receive(SAMP.this, hypeDecode(body)); return;
            }
            if (op == 141) {
                com.zalvator.game.ui.HypeTuningOverlay.show(SAMP.this); return;
            }
            if (op >= 73 && op <= 75) {
                com.zalvator.game.ui.HypeLockpick.receive(SAMP.this, op, hypeDecode(body)); return;
            }
            // Ops 2 and 3 open or close the NPC dialog. Any op not matched by an earlier branch is
            // ignored without a log line.
            if (op == 2) {
                com.zalvator.game.ui.HypeNpcDialog.openDialog(SAMP.this, arg, hypeDecode(body));
            } else if (op == 3) {
                com.zalvator.game.ui.HypeNpcDialog.closeDialog();
            }
        } catch (Throwable e) { Log.e(TAG, "deliverNpcDialog error: " + e.getMessage()); }}});
    }

    /** Abre ({@code use == 1}) ou fecha o seletor de catálogo do tipo {@code kind}. */
    public void deliverCatalogPicker(final int kind, final int use) {
        runOnUiThread(new Runnable() { @Override public void run() { try {
            // Only use == 1 opens. Every other value dismisses, and kind is then not used.
            if (use == 1) com.zalvator.game.ui.HypeCatalogPicker.show(SAMP.this, kind);
            else com.zalvator.game.ui.HypeCatalogPicker.dismiss();
        } catch (Throwable e) { Log.e(TAG, "deliverCatalogPicker error: " + e.getMessage()); }}});
    }

    /** Abre ({@code use == 1}) ou fecha a loja de roupas. */
    public void deliverClothingShop(final int use) {
        runOnUiThread(new Runnable() { @Override public void run() { try {
            // Only use == 1 opens the shop; 0 or any other value closes it.
            if (use == 1) com.zalvator.game.ui.HypeClothingShop.show(SAMP.this);
            else com.zalvator.game.ui.HypeClothingShop.dismiss();
        } catch (Throwable e) { Log.e(TAG, "deliverClothingShop error: " + e.getMessage()); }}});
    }

    /** Guarda o autor e a causa da morte para a tela de morte. */
    public void deliverDeathInfo(final int weaponId, final int killerId,
                                 final byte[] killerNick, final byte[] reason) {
        // Decoded on the caller's thread as ISO-8859-1, not through hypeDecode. Every byte maps to
        // one char, so this cannot throw, and null becomes "".
        final String killer =
                killerNick == null ? "" : new String(killerNick, StandardCharsets.ISO_8859_1);
        final String cause =
                reason == null ? "" : new String(reason, StandardCharsets.ISO_8859_1);
        runOnUiThread(new Runnable() { @Override public void run() { try {
            com.zalvator.game.ui.HypeDeathScreen.setKiller(killer, killerId, cause, weaponId);
        } catch (Throwable e) { Log.e(TAG, "deliverDeathInfo error: " + e.getMessage()); }}});
    }

    /** Tela de morte: 0 fecha; outro estado fecha as demais telas e mostra a contagem. */
    public void deliverDeath(final int state, final int segundos) {
        runOnUiThread(new Runnable() { @Override public void run() { try {
            // State 0 only closes the death screen and touches nothing else.
            if (state == 0) {
                com.zalvator.game.ui.HypeDeathScreen.close();
                return;
            }
            // Before the countdown appears, the menus, shops, services, requests, radio and
            // progress overlays are closed, the coin display is zeroed and the quick slots are
            // hidden, so none of them sits over the death screen.
            com.zalvator.game.ui.HypePlayerMenu.dismiss();
            com.zalvator.game.ui.HypeIdentity.dismiss();
            com.zalvator.game.ui.HypeShop.dismiss();
            com.zalvator.game.ui.HypeServices.dismiss();
            com.zalvator.game.ui.HypeRequests.dismiss();
            com.zalvator.game.ui.HypeLockpick.dismiss();
            com.zalvator.game.ui.HypeRadio.dismiss();
            com.zalvator.game.ui.HypeTopHud.setCoins(0);
            com.zalvator.game.ui.HypeActionProgress.dismiss();
            com.zalvator.game.ui.HypeQuickSlots.hide();
            com.zalvator.game.ui.HypeBurgerAdmin.close();
            com.zalvator.game.ui.HypeMinerAdmin.close();
            com.zalvator.game.ui.HypeDeathScreen.show(SAMP.this, state, segundos);
        } catch (Throwable e) { Log.e(TAG, "deliverDeath error: " + e.getMessage()); }}});
    }

    /** Legenda do mapa grande (JSON). */
    public void deliverMapLegend(final byte[] json) {
        runOnUiThread(new Runnable() { @Override public void run() { try {
            // Decoded on the UI thread and stored on the big map as a string.
            com.zalvator.game.ui.HypeBigMap.setLegend(hypeDecode(json));
        } catch (Throwable e) { Log.e(TAG, "deliverMapLegend error: " + e.getMessage()); }}});
    }

    /** Zonas do mapa (JSON). */
    public void deliverMapZones(final byte[] json) {
        runOnUiThread(new Runnable() { @Override public void run() { try {
            // Decoded on the UI thread and handed to the map view as a string.
            com.zalvator.game.ui.HypeMapView.setZones(hypeDecode(json));
        } catch (Throwable e) { Log.e(TAG, "deliverMapZones error: " + e.getMessage()); }}});
    }

    /** Menu administrativo de itens. */
    public void deliverItemMenu(final byte[] json) {
        runOnUiThread(new Runnable() { @Override public void run() { try {
            // HypeItemAdmin gets the decoded JSON text, not a parsed object.
            com.zalvator.game.ui.HypeItemAdmin.show(SAMP.this, hypeDecode(json));
        } catch (Throwable e) { Log.e(TAG, "deliverItemMenu error: " + e.getMessage()); }}});
    }

    /**
     * Painel de conta: "studio" oculta/mostra a HUD; "acshop", "lista" e "adm" abrem as
     * telas próprias; o resto abre o painel da conta.
     */
    public void deliverAccPanel(final byte[] body) {
        runOnUiThread(new Runnable() { @Override public void run() { try {
            // Routing uses substring tests on the raw JSON, not parsing, and the tests run in the
            // order written. Example: {"studio":1} hides the HUD parts and {"studio":0} shows
            // them. {"acshop":1,"adm":1} goes to the shop because that test comes first.
            String j = hypeDecode(body);
            if (j.contains("\"studio\":")) {
                if (j.contains("\"studio\":1")) {
                    com.zalvator.game.ui.HypeHudButtons.hide();
                    com.zalvator.game.ui.HypeStatusHud.hide();
                    com.zalvator.game.ui.HypeTopHud.hide();
                    com.zalvator.game.ui.HypeRadarV.hide();
                } else {
                    com.zalvator.game.ui.HypeHudButtons.show();
                    com.zalvator.game.ui.HypeStatusHud.show();
                    com.zalvator.game.ui.HypeTopHud.show();
                    com.zalvator.game.ui.HypeRadarV.show();
                }
            }
            else if (j.contains("\"acshop\":1")) com.zalvator.game.ui.HypeAccShop.receive(SAMP.this, j);
            else if (j.contains("\"lista\":1")) com.zalvator.game.ui.HypeAccMenu.show(SAMP.this);
            else if (j.contains("\"adm\":1")) com.zalvator.game.ui.HypeAccGrant.show(SAMP.this, j);
            else com.zalvator.game.ui.HypeAccPanel.show(SAMP.this, j);
        } catch (Throwable e) { Log.e(TAG, "deliverAccPanel error: " + e.getMessage()); }}});
    }

    /** Menu de organização montado pelo servidor. */
    public void deliverOrgMenu(final byte[] body) {
        runOnUiThread(new Runnable() { @Override public void run() { try {
            // HypeOrgAdmin gets the decoded text unparsed.
            com.zalvator.game.ui.HypeOrgAdmin.show(SAMP.this, hypeDecode(body));
        } catch (Throwable e) { Log.e(TAG, "deliverOrgMenu error: " + e.getMessage()); }}});
    }

    /** Painel de posicionar NPC. */
    public void showNpcEdit() {
        runOnUiThread(new Runnable() { @Override public void run() { try {
            // Posted to the UI thread. A failure is logged instead of reaching the native caller.
            com.zalvator.game.ui.HypeNpcPosEdit.show(SAMP.this);
        } catch (Throwable e) { Log.e(TAG, "showNpcEdit error: " + e.getMessage()); }}});
    }

    /** Fecha o painel de posicionar NPC. */
    public void hideNpcEdit() {
        runOnUiThread(new Runnable() { @Override public void run() { try {
            // Posted like showNpcEdit, so a hide sent right after a show runs after it.
            com.zalvator.game.ui.HypeNpcPosEdit.hide();
        } catch (Throwable e) { Log.e(TAG, "hideNpcEdit error: " + e.getMessage()); }}});
    }

    /** Menu administrativo de casas. */
    public void deliverHouseMenu(final byte[] body) {
        runOnUiThread(new Runnable() { @Override public void run() { try {
            // The house admin screen gets the decoded JSON text.
            com.zalvator.game.ui.HypeHouseAdmin.show(SAMP.this, hypeDecode(body));
        } catch (Throwable e) { Log.e(TAG, "deliverHouseMenu error: " + e.getMessage()); }}});
    }

    /** Menu administrativo de NPC. */
    public void deliverNpcMenu(final byte[] body) {
        runOnUiThread(new Runnable() { @Override public void run() { try {
            // The NPC admin screen gets the decoded JSON text.
            com.zalvator.game.ui.HypeNpcAdmin.show(SAMP.this, hypeDecode(body));
        } catch (Throwable e) { Log.e(TAG, "deliverNpcMenu error: " + e.getMessage()); }}});
    }

    /**
     * Menu de garagem; o campo "kind" do JSON desvia para outras telas e estados
     * (chaves, racha, evento, zona segura, guia, bônus, XP, menu radial, burger, mina).
     */
    public void deliverGarageMenu(final byte[] body) {
        runOnUiThread(new Runnable() { @Override public void run() { try {
            String json = hypeDecode(body);
            // Malformed JSON throws JSONException, which the outer catch logs. optString returns
            // "" for a missing "kind", so such bodies fall through to the garage admin screen.
            JSONObject event = new JSONObject(json);
            if ("chaves".equals(event.optString("kind"))) {
                com.zalvator.game.ui.HypeChaves.onJson(SAMP.this, event);
            } else if ("racha".equals(event.optString("kind"))) {
                com.zalvator.game.ui.HypeRacha.onJson(SAMP.this, event);
            } else if ("eventoGT500".equals(event.optString("kind"))) {
                com.zalvator.game.ui.HypeEventoTela.show(SAMP.this, event);
            } else if ("safeState".equals(event.optString("kind"))) {
                com.zalvator.game.ui.HypeLogo.setSafeZone(event.optBoolean("active"));
            } else if ("playerGuide".equals(event.optString("kind"))) {
                com.zalvator.game.ui.HypePlayerGuide.receive(SAMP.this, event);
            } else if ("workBonus".equals(event.optString("kind"))) {
                com.zalvator.game.ui.HypeWorkBonus.receive(SAMP.this, event);
            } else if ("xp".equals(event.optString("kind"))) {
                com.zalvator.game.ui.HypeXpHud322.receive(event);
            } else if ("radialState".equals(event.optString("kind"))) {
                // The three membership flags and police access come from optBoolean, so any
                // missing key counts as false.
                com.zalvator.game.ui.HypeRadialMenu.setMembership(
                        event.optBoolean("organization"), event.optBoolean("family"),
                        event.optBoolean("nationSystem"));
                com.zalvator.game.ui.HypePhone.setPoliceAccess(event.optBoolean("police"));
            } else if ("burger".equals(event.optString("kind"))) {
                // The burger and miner screens get the raw JSON string and parse it themselves.
                com.zalvator.game.ui.HypeBurgerAdmin.show(SAMP.this, json);
            } else if ("miner".equals(new JSONObject(json).optString("kind"))) {
                com.zalvator.game.ui.HypeMinerAdmin.show(SAMP.this, json);
            } else {
                com.zalvator.game.ui.HypeGarageAdmin.show(SAMP.this, json);
            }
        } catch (Throwable e) { Log.e(TAG, "deliverGarageMenu error: " + e.getMessage()); }}});
    }

    /** Na pausa esconde a HUD e os diálogos; ao voltar restaura o que estava visível. */
    public void setPauseState(final boolean pause) {
        // Pausing hides the dialog and attach editor without resetting them, so resuming can
        // redisplay their old content when isShow is still set.
        runOnUiThread(() -> {
            if (pause) {
                com.zalvator.game.ui.HypeHudEditor.cancel();
                com.zalvator.game.ui.HypeBurgerAdmin.close();
                com.zalvator.game.ui.HypeMinerAdmin.close();
                // Assumes onCreate reached the point where mDialog and mAttachEdit were created.
                mDialog.hideWithoutReset();
                mAttachEdit.hideWithoutReset();
                com.zalvator.game.ui.HypeStatusHud.hide();
                com.zalvator.game.ui.HypeHudButtons.hide();
                com.zalvator.game.ui.HypeLockButton.setForceHidden(true);
                com.zalvator.game.ui.HypeTopHud.hide();
                com.zalvator.game.ui.HypeLogo.hide();
                com.zalvator.game.ui.HypePrimeirosPassos.hide();
                com.zalvator.game.ui.HypeSeatbeltHud.setHidden(true);
                com.zalvator.game.ui.HypeRadarV.hide();
                return;
            }
            if (mDialog.isShow) mDialog.showWithOldContent();
            if (mAttachEdit.isShow) mAttachEdit.showWithoutReset();
            // The HUD comes back only if it was shown before, the keyboard is closed, and no
            // full-screen screen is open. Otherwise hudUpdate restores it later.
            if (hudShown && !lastKbOpen && !com.zalvator.game.ui.HypeDeathScreen.isShowing
                    && !com.zalvator.game.ui.HypeCharacterCreator.isShowing()
                    && !com.zalvator.game.ui.HypeClothingShop.isShowing()
                    && !com.zalvator.game.ui.HypeRegister.isShowing()) {
                com.zalvator.game.ui.HypeStatusHud.show();
                com.zalvator.game.ui.HypeHudButtons.show();
                com.zalvator.game.ui.HypeLockButton.setForceHidden(false);
                com.zalvator.game.ui.HypeTopHud.show();
                com.zalvator.game.ui.HypeLogo.show();
                com.zalvator.game.ui.HypePrimeirosPassos.show();
                com.zalvator.game.ui.HypeSeatbeltHud.setHidden(false);
                com.zalvator.game.ui.HypeRadarV.show();
            }
        });
    }

    /**
     * Estado de conexão: fora do estado 0 limpa o estado ligado ao servidor; o aviso de
     * conexão só não aparece quando a tela de banimento está aberta.
     */
    public void deliverConnectionState(final int state) {
        runOnUiThread(() -> {
            // Any non-zero state clears the state tied to the server: progress, spectator view,
            // character list, world player session, safe zone, memberships, police access, work
            // bonus and guide.
            if (state != 0) {
                com.zalvator.game.ui.HypeActionProgress.resetForHost(SAMP.this);
                com.zalvator.game.ui.HypeSpectatorAdmin.dismiss();
                com.zalvator.game.ui.HypeActionProgressAnchor.dismiss();
                com.zalvator.game.ui.HypeMultichars.reset();
                com.zalvator.game.ui.HypeWorldScreenPlayer.clearServerSession();
                com.zalvator.game.ui.HypeLogo.setSafeZone(false);
                com.zalvator.game.ui.HypeRadialMenu.setMembership(false, false);
                com.zalvator.game.ui.HypePhone.setPoliceAccess(false);
                com.zalvator.game.ui.HypeWorkBonus.reset();
                com.zalvator.game.ui.HypePlayerGuide.reset();
            }
            // While the ban screen is open, the connection notice is skipped, but the reset above
            // has already run.
            if (com.zalvator.game.ui.HypeBanScreen.isShowing()) return;
            // The notice gets two callbacks: retry runs reconnectHypeSession, and the other runs
            // exitGame.
            com.zalvator.game.ui.HypeConnectionNotice.show(SAMP.this, state,
                    this::reconnectHypeSession, this::exitGame);
        });
    }

    /**
     * Clears both fields. Any worker callback still queued then sees a handle mismatch and does
     * nothing. It is called with a null handle from onDestroy when no reconnect exists.
     */
    private void cancelHypeReconnect() {
        HypeMulticharsSession.cancel(hypeReconnectRequest);
        hypeReconnectRequest = null;
        hypeReconnectPending = false;
    }

    /**
     * Renova o token do Google, pede um novo ticket de entrada e reconecta o nativo.
     * Fora de uma conexão com personagens, apenas reconecta.
     */
    private void reconnectHypeSession() {
        // Guards against reconnecting from a dead activity and against starting a second request
        // while one is pending.
        if (isFinishing() || isDestroyed() || hypeReconnectPending) return;
        // Without character selection no ticket is needed, and the native side reconnects
        // directly.
        if (!HypeMulticharsSession.isMulticharsConnection()) {
            com.zalvator.game.ui.BigMapBridge.nativeReconnect();
            return;
        }
        final HypeMulticharsSession.RequestHandle request = HypeMulticharsSession.beginRequest(
                this, HypeMulticharsSession.serverKey());
        // If beginRequest did not produce the current request, nothing is stored and no thread
        // starts.
        if (!HypeMulticharsSession.isCurrent(request)) return;
        hypeReconnectRequest = request;
        hypeReconnectPending = true;
        // Fetching the token and the roster are blocking calls, so they run on a named worker
        // thread. Every outcome is passed back through runOnUiThread.
        new Thread(() -> {
            String bearer = HypeGoogleAuth.getFreshIdToken(SAMP.this);
            // A missing or empty token ends the attempt and asks the player to sign in again
            // through the launcher.
            if (bearer == null || bearer.isEmpty()) {
                runOnUiThread(() -> {
                    // A newer request or a cancel has replaced this one, so this result is stale
                    // and is ignored.
                    if (hypeReconnectRequest != request) return;
                    cancelHypeReconnect();
                    if (isFinishing() || isDestroyed()) return;
                    com.zalvator.game.ui.HypeConnectionNotice.retryError(
                            "Entre novamente com o Google pelo launcher.");
                });
                return;
            }
            // The progress callback does nothing. Only the final result is reported to the player.
            HypeMulticharsSession.Result roster = HypeMulticharsSession.request(SAMP.this, bearer,
                    request, progress -> { /* erro final já informa */ });
            runOnUiThread(() -> {
                if (hypeReconnectRequest != request) return;
                if (isFinishing() || isDestroyed()) {
                    cancelHypeReconnect();
                    return;
                }
                // Results that were cancelled or superseded are dropped without telling the
                // player.
                if (roster.cancelled || !HypeMulticharsSession.isCurrent(request)) {
                    cancelHypeReconnect();
                    return;
                }
                // Pending is cleared before the outcome is checked. Every failure branch also
                // clears the handle, while success keeps it until the next cancel.
                hypeReconnectPending = false;
                if (!roster.available || !roster.success) {
                    cancelHypeReconnect();
                    com.zalvator.game.ui.HypeConnectionNotice.retryError(roster.error);
                    return;
                }
                String ticket = HypeMulticharsSession.takeTicketForRequest(request);
                // An empty ticket means the session lapsed between the roster answer and this
                // point.
                if (ticket.isEmpty()) {
                    cancelHypeReconnect();
                    com.zalvator.game.ui.HypeConnectionNotice.retryError(
                            "A sessão expirou. Tente novamente.");
                    return;
                }
                try {
                    // The ticket is set before nativeReconnect so the reconnect uses it. The
                    // notice moves to state 0 with no-op callbacks.
                    com.zalvator.game.ui.MulticharsBridge.nativeSetTicket(ticket);
                    com.zalvator.game.ui.HypeConnectionNotice.show(SAMP.this, 0,
                            () -> { }, () -> { });
                    com.zalvator.game.ui.BigMapBridge.nativeReconnect();
                } catch (Throwable e) {
                    // If the native calls throw, the handle is cleared so a retry from the notice
                    // can start again.
                    cancelHypeReconnect();
                    com.zalvator.game.ui.HypeConnectionNotice.retryError(
                            "Não foi possível reconectar. Tente novamente.");
                }
            });
        }, "HypeCharacterReconnect").start();
    }

    /** Salva as configurações, remove a task dos recentes e encerra o processo. */
    public void exitGame() {
        // System.exit ends the process right away, so the settings checkpoint has to come before
        // it.
        com.zalvator.launcher.util.HypeSettingsSync.checkpoint(this);
        finishAndRemoveTask();
        System.exit(0);
    }

    public void showDialog(int id, int style, byte[] bOne,
                           byte[] bTwo, byte[] bThree, byte[] bFour) {
        // All four strings are decoded on the caller's thread, so the sentinel checks below need
        // no UI thread.
        final String m1 = hypeDecode(bOne);
        final String m2 = hypeDecode(bTwo);
        final String m3 = hypeDecode(bThree);
        final String m4 = hypeDecode(bFour);
        // Sentinela de punição: tela própria que responde ao diálogo com o texto escolhido.
        if ("HYPE_PUNISH".equals(m1)) {
            // The punishment screen shows m2. Its reply text is encoded as windows-1252 and sent
            // back under this dialog id, and send or encoding failures are swallowed. The lambda
            // returns Unit because the callback is a Kotlin function.
            runOnUiThread(() -> com.zalvator.game.ui.HypePunishScreen.show(SAMP.this, m2, body -> {
                try {
                    mDialog.sendDialogResponse(1, id, -1,
                            body.getBytes("windows-1252"));
                } catch (Throwable ignored) { }
                return Unit.INSTANCE;
            }));
            return;
        }
        // Sentinela de banimento: tela própria; "voltar" responde sem corpo e o outro botão reinicia.
        if ("HYPE_BAN".equals(m1)) {
            runOnUiThread(() -> com.zalvator.game.ui.HypeBanScreen.show(SAMP.this, m2,
                    m4.isEmpty() ? "" : m3, () -> {
                        try {
                            mDialog.sendDialogResponse(1, id, -1, new byte[0]);
                        } catch (Throwable ignored) { }
                    }, () -> com.zalvator.game.ui.HypeBanScreen.restart(SAMP.this, this::exitGame)));
            return;
        }
        // Every dialog that is not a sentinel goes to DialogManager with the decoded strings.
        runOnUiThread(() -> mDialog.show(id, style, m1, m2, m3, m4));
    }

    public void openPauseMenu() {
        runOnUiThread(() -> {
            // The pause menu opens only when the game HUD is visible and the death screen is not
            // showing.
            if (isGameHudVisible() && !com.zalvator.game.ui.HypeDeathScreen.isShowing) {
                com.zalvator.game.ui.HypePauseMenu.open();
            }
        });
    }

    /**
     * The byte overloads decode with hypeDecode and delegate to the String versions.
     */
    public void phonePush(byte[] body) { phonePush(hypeDecode(body)); }

    /**
     * The inventory calls run on the caller's thread, not posted.
     */
    public void inventoryShow(String json) { com.zalvator.game.ui.HypeInventory.show(this, json); }
    public void inventoryShow(byte[] body) { inventoryShow(hypeDecode(body)); }
    public void inventoryUpdate(String json) { com.zalvator.game.ui.HypeInventory.update(json); }
    public void inventoryUpdate(byte[] body) { inventoryUpdate(hypeDecode(body)); }

    public void phonePush(String json) {
        // The camera shutter check does not return. A shutter message still goes through the
        // checks below and normally reaches HypePhone.push.
        if (json != null && json.contains("\"cameraShutter\"")) {
            com.zalvator.game.ui.HypeCameraShutter.receive(this, json);
        }
        // Each action is found by substring in the order written, and the first match returns. A
        // null json skips every test and goes to HypePhone.push(null).
        if (json != null && json.contains("\"action\":\"mdtImpound\"")) {
            com.zalvator.game.ui.HypeOrgMdt.INSTANCE.pendingImpound(json); return;
        }
        if (json != null && json.contains("\"action\":\"jailHud\"")) {
            com.zalvator.game.ui.HypeDispatch.INSTANCE.jail(this, json); return;
        }
        if (json != null && json.contains("\"action\":\"dispatchUnits\"")) {
            com.zalvator.game.ui.HypeDispatch.INSTANCE.units(json); return;
        }
        if (json != null && json.contains("\"action\":\"dispatchPerims\"")) {
            com.zalvator.game.ui.HypeDispatch.INSTANCE.perimeters(json); return;
        }
        if (json != null && json.contains("\"action\":\"dispatchRadar\"")) {
            com.zalvator.game.ui.HypeDispatch.INSTANCE.radar(this, json); return;
        }
        if (json != null && json.contains("\"action\":\"dispatch\"")) {
            com.zalvator.game.ui.HypeDispatch.INSTANCE.push(this, json); return;
        }
        HypePhone.push(json);
    }

    private void showEditObject() {
        // Shows the attach editor on the UI thread, resetting it, unlike the pause restore path.
        runOnUiThread(new Runnable() { @Override public void run() {
            mAttachEdit.show();
        }});
    }

    private void hideEditObject() {
        // Hides with reset, unlike hideWithoutReset used on pause.
        runOnUiThread(new Runnable() { @Override public void run() {
            mAttachEdit.hide();
        }});
    }

    /**
     * Reasons written to the entry recovery log. STALE_SUPPRESSED replaces the given reason when
     * the launch epoch was already superseded.
     */
    private enum EntryRecoveryReason {
        CONTENT_KEY_NOT_READY,
        ENTRY_PROOF_NOT_READY,
        ENTRY_INIT_FAILED,
        STALE_SUPPRESSED
    }

    /**
     * Appends one ASCII line per recovery, guarded by the class lock. Every exception is dropped,
     * so logging can never stop recovery.
     */
    private void recordEntryRecovery(EntryRecoveryReason reason) {
        try {
            synchronized (SAMP.class) {
                File log = new File(getFilesDir(), "hype-entry-recovery.txt");
                // Example: a 9000-byte file is truncated to empty first, then the new line is
                // appended. The file stays near 8 KB.
                if (log.length() > 8192) {
                    new FileOutputStream(log, false).close();
                }
                String line = "version=618"
                        + " pid=" + android.os.Process.myPid()
                        + " elapsed=" + android.os.SystemClock.elapsedRealtime()
                        + " reason=" + reason.name() + "\n";
                try (FileOutputStream output = new FileOutputStream(log, true)) {
                    output.write(line.getBytes(StandardCharsets.US_ASCII));
                }
            }
        } catch (Exception ignored) {
        }
    }

    private void recoverEntry(Bundle bundle, EntryRecoveryReason reason,
                              String message) {
        // A missing extra gives epoch 0. That epoch is aborted and engine startup is cancelled
        // before the player is sent away.
        long launchEpoch = getIntent().getLongExtra("hypeSessionEpoch", 0L);
        boolean stale = HypeMulticharsSession.isSuperseded(launchEpoch);
        HypeMulticharsSession.abortLaunchEpoch(launchEpoch);
        abortGameStartup(bundle);
        // Set before leaving so onDestroy does not kill the process that the launcher now needs.
        returningToLobby = true;
        recordEntryRecovery(stale ? EntryRecoveryReason.STALE_SUPPRESSED : reason);
        // A superseded launch finishes quietly, with no message and no new splash, because a newer
        // entry already owns the session.
        if (stale) {
            finish();
            return;
        }
        HypeEntryNotice.queueForLobby(message);
        try {
            // NEW_TASK plus CLEAR_TASK starts the splash in a new task and drops this activity's
            // task.
            startActivity(new Intent(this, SplashActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            finish();
        } catch (RuntimeException ignored) {
            // If the splash cannot be started, the message is shown full-screen, white on black,
            // in this activity.
            TextView empty = new TextView(this);
            empty.setText(message);
            empty.setGravity(Gravity.CENTER);
            empty.setTextColor(Color.WHITE);
            empty.setBackgroundColor(Color.BLACK);
            setContentView(empty);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.i(TAG, "**** onCreate");
        // Both entry checks run before super.onCreate and before the native engine starts, so a
        // failed entry never starts the engine.
        if (!HypeContentKey.ready()) {
            recoverEntry(savedInstanceState, EntryRecoveryReason.CONTENT_KEY_NOT_READY,
                    HypeLanguage.text(this,
                            "A abertura do jogo foi restaurada. Toque em Jogar novamente.",
                            "Se restauró la apertura del juego."
                                    + " Pulsa Jugar de nuevo.",
                            "Game launch was restored. Tap Play again."));
            return;
        }
        long launchEpoch = getIntent().getLongExtra("hypeSessionEpoch", 0L);
        // An entry ticket is needed when the intent carries a positive epoch or the connection
        // uses character selection.
        boolean entryRequired = launchEpoch > 0L
                || HypeMulticharsSession.isMulticharsConnection();
        if (entryRequired && !HypeMulticharsSession.pendingForLaunch(
                launchEpoch,
                3)) {
            recoverEntry(savedInstanceState, EntryRecoveryReason.ENTRY_PROOF_NOT_READY,
                    HypeLanguage.text(this,
                            "Sua entrada expirou. Toque em Jogar novamente.",
                            "Tu entrada caducó. Pulsa Jugar de nuevo.",
                            "Your entry expired. Tap Play again."));
            return;
        }
        HypeLanguage.apply(this);
        HypeDiagnostics.event(this, "game_onCreate_begin");
        // Prepara o bootstrap das telas e inicializa o nativo antes do GTASA.
        try {
            // The bootstrap is loaded by name through reflection and its static prepare(Context)
            // is called. Any failure lands in the catch below.
            Class<?> bootstrap = Class.forName(
                    "com.zalvator.game.ui.HypeLite400Bootstrap");
            bootstrap.getMethod("prepare", Context.class).invoke(null, this);
            HypeDeviceTier.syncTextureLimit(this);
            com.zalvator.game.ui.HypePauseMenu.applyStartupModelSettings(this);
            GameNative.implIsInitialized();
            String launchTicket = HypeMulticharsSession.takeTicketForLaunch(launchEpoch);
            // With an entry required, an empty ticket is made into an exception so the catch sends
            // the player back to the lobby.
            if (entryRequired && launchTicket.isEmpty()) {
                throw new IllegalStateException("Entry proof expired before engine startup");
            }
            com.zalvator.game.ui.MulticharsBridge.nativeSetTicket(launchTicket);
            initializeSAMP(HypeStoragePaths.rootWithSlash(this));
            String preparedLanguage = HypeLanguage.get(this);
            // Language code: "es" gives 1, "en" gives 2, and any other value, such as "pt", gives
            // 0.
            nativeHypeSetLanguage("es".equals(preparedLanguage) ? 1
                    : "en".equals(preparedLanguage) ? 2 : 0);
        } catch (Throwable t) {
            Log.e(TAG, "initializeSAMP cedo falhou", t);
            // Without a required entry, an early init failure is only logged and startup goes on
            // to super.onCreate.
            if (entryRequired) {
                recoverEntry(savedInstanceState, EntryRecoveryReason.ENTRY_INIT_FAILED,
                        HypeLanguage.text(this,
                                "Não foi possível iniciar sua entrada. Toque em Jogar novamente.",
                                "No se pudo iniciar tu entrada."
                                        + " Pulsa Jugar de nuevo.",
                                "Could not start your entry. Tap Play again."));
                return;
            }
        }
        // The native engine is prepared before GTASA's onCreate runs.
        super.onCreate(savedInstanceState);
        try {
            // The exit watcher service is started, and failures are ignored so they never block
            // the game.
            startService(new Intent(this, HypeExitWatcher.class));
        } catch (Throwable ignored) {}
        mDialog = new DialogManager(this);
        mAttachEdit = new AttachEdit(this);
        mLoadingScreen = new LoadingScreen(this);
        // Published only after the managers exist, so code that reaches the activity through
        // getInstance finds them built.
        instance = this;

        try
        {
            // Native init runs again after super.onCreate. A missing library here is only logged,
            // and setup continues.
            initializeSAMP(HypeStoragePaths.rootWithSlash(this));
            com.zalvator.game.ui.HypeSoundizeBridge.initialize(this);
            HypeDiagnostics.event(this, "native_initialized");
        }
        catch(UnsatisfiedLinkError e)
        {
            Log.e(TAG, e.getMessage());
        }
        try {
            // Hands the APK assets to native code; failures are logged.
            initAssetManager(getAssets());
        } catch (Throwable t) {
            Log.e(TAG, "initAssetManager: " + t.getMessage());
        }
        try {
            // Serial do aparelho para o nativo.
            String serial = com.zalvator.game.DeviceSerial.getHardwareId(this);
            // The serial goes to native code only when it is non-null and non-empty.
            if (serial != null && !serial.isEmpty()) nativeHypeSetDeviceSerial(serial);
        } catch (Throwable t) {
            Log.e(TAG, "DeviceSerial: " + t.getMessage());
        }
        try {
            // The HUD components share one try, so one that throws skips every init after it in
            // this block.
            com.zalvator.game.ui.HypeWaypoint3DOverlay.init(this);
            com.zalvator.game.ui.HypeStatusHud.init(this);
            com.zalvator.game.ui.HypeHudButtons.init(this);
            com.zalvator.game.ui.HypeLockButton.start(this);
            com.zalvator.game.ui.HypeTopHud.init(this);
            com.zalvator.game.ui.HypeWatermark.init(this);
            com.zalvator.game.ui.HypeLogo.init(this);
            com.zalvator.game.ui.HypePrimeirosPassos.init(this);
            com.zalvator.game.ui.HypeSeatbeltHud.init(this);
            com.zalvator.game.ui.HypeAnimationStopHud.init(this);
            com.zalvator.game.ui.HypeRadialMenu.init(this);
            // The predicate is checked by the button itself. The second lambda asks the radial
            // menu for vehicle controls when tapped.
            com.zalvator.game.ui.HypeVehicleRadialButton.start(this, () -> isGameHudVisible()
                    && !com.zalvator.game.ui.HypeRadialMenu.isOpen
                    && !com.zalvator.game.ui.HypeDeathScreen.isShowing
                    && !com.zalvator.game.ui.HypeHudEditor.isShowing
                    && !com.zalvator.game.ui.HypeCharacterCreator.isShowing()
                    && !com.zalvator.game.ui.HypeRegister.isShowing()
                    && !com.zalvator.game.ui.HypePhone.isShowing()
                    && !com.zalvator.game.ui.HypeServices.isShowing()
                    && !com.zalvator.game.ui.HypeRequests.isShowing(),
                    () -> com.zalvator.game.ui.HypeRadialMenu.requestVehicleControlsFromVehicle());
            com.zalvator.game.ui.HypeSirenPanel.start(this, () -> isGameHudVisible()
                    && !com.zalvator.game.ui.HypeRadialMenu.isOpen
                    && !com.zalvator.game.ui.HypeDeathScreen.isShowing
                    && !com.zalvator.game.ui.HypeHudEditor.isShowing
                    && !com.zalvator.game.ui.HypeCharacterCreator.isShowing()
                    && !com.zalvator.game.ui.HypeRegister.isShowing()
                    && !com.zalvator.game.ui.HypePhone.isShowing()
                    && !com.zalvator.game.ui.HypeServices.isShowing()
                    && !com.zalvator.game.ui.HypeRequests.isShowing());
            // Same conditions as the siren panel, plus the clothing shop, inventory and pause
            // menu, which also hide the police shortcut.
            com.zalvator.game.ui.HypePoliceShortcut.start(this, () -> isGameHudVisible()
                    && !com.zalvator.game.ui.HypeRadialMenu.isOpen
                    && !com.zalvator.game.ui.HypeDeathScreen.isShowing
                    && !com.zalvator.game.ui.HypeHudEditor.isShowing
                    && !com.zalvator.game.ui.HypeCharacterCreator.isShowing()
                    && !com.zalvator.game.ui.HypeClothingShop.isShowing()
                    && !com.zalvator.game.ui.HypeRegister.isShowing()
                    && !com.zalvator.game.ui.HypePhone.isShowing()
                    && !com.zalvator.game.ui.HypeServices.isShowing()
                    && !com.zalvator.game.ui.HypeRequests.isShowing()
                    && !com.zalvator.game.ui.HypeInventory.isShowing()
                    && !com.zalvator.game.ui.HypePauseMenu.isShowing());
            // Inventário e celular criados ocultos: a primeira abertura só anima.
            com.zalvator.game.ui.HypeInventory.preload(this);
            // Preloaded hidden like the inventory, before the radar, tuner, pause menu and big map
            // are set up.
            com.zalvator.game.ui.HypePhone.preload(this);
            com.zalvator.game.ui.HypeRadarV.init(this);
            com.zalvator.game.ui.HypeRadarTuner.init(this);
            com.zalvator.game.ui.HypePauseMenu.init(this);
            com.zalvator.game.ui.HypeBigMap.init(this);
        } catch (Throwable t) {
            Log.e(TAG, "HUD init: " + t.getMessage());
        }
    }

    /** A HUD de jogo está na tela: já foi mostrada e o teclado está fechado. */
    public boolean isGameHudVisible() {
        // True only after the first full hudUpdate and while the keyboard is closed.
        return hudShown && !lastKbOpen;
    }

    /** Dados da HUD vindos do nativo; repassa à thread de UI quando preciso. */
    public void hudUpdate(final int hp, final int armor, final int skinId,
                          final int stars, final int wanted, final int brokenPart,
                          final int cash, final int pointsValue, final int badCount,
                          final int humor, final int weaponId, final int hudFlags,
                          final boolean putKeyboard) {
        // Off the main thread, the call re-posts itself with the same arguments. The body below,
        // and hudShown and lastKbOpen, are only touched on the UI thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(() -> hudUpdate(hp, armor, skinId, stars, wanted,
                    brokenPart, cash, pointsValue, badCount, humor, weaponId,
                    hudFlags, putKeyboard));
            return;
        }
        // These three are updated before the early return, so they keep tracking state even while
        // full-screen screens block the rest of the HUD.
        com.zalvator.game.ui.HypeVehicleRadialButton.update(
                hp, pointsValue, putKeyboard);
        com.zalvator.game.ui.HypeSirenPanel.update(hp, pointsValue, putKeyboard);
        com.zalvator.game.ui.HypePoliceShortcut.update(hp, putKeyboard);
        // While any of these screens is up, the HUD is left as is and lastKbOpen does not change.
        if (com.zalvator.game.ui.HypeHudEditor.isShowing
                || com.zalvator.game.ui.HypeDeathScreen.isShowing
                || com.zalvator.game.ui.HypeCharacterCreator.isShowing()
                || com.zalvator.game.ui.HypeClothingShop.isShowing()
                || com.zalvator.game.ui.HypeRegister.isShowing()) return;
        if (putKeyboard) {
            // Changes only on transitions: repeated reports of an open keyboard do nothing after
            // the first.
            if (lastKbOpen) return;
            lastKbOpen = true;
            com.zalvator.game.ui.HypeStatusHud.hide();
            com.zalvator.game.ui.HypeHudButtons.hide();
            com.zalvator.game.ui.HypeLockButton.setForceHidden(true);
            com.zalvator.game.ui.HypeTopHud.hide();
            com.zalvator.game.ui.HypeSeatbeltHud.setHidden(true);
            com.zalvator.game.ui.HypeRadarV.hide();
            com.zalvator.game.ui.HypeLogo.hide();
            com.zalvator.game.ui.HypePrimeirosPassos.hide();
            return;
        }
        // On the change to a closed keyboard, the parts hidden above are shown again.
        if (lastKbOpen) {
            lastKbOpen = false;
            com.zalvator.game.ui.HypeStatusHud.show();
            com.zalvator.game.ui.HypeHudButtons.show();
            com.zalvator.game.ui.HypeLockButton.setForceHidden(false);
            com.zalvator.game.ui.HypeTopHud.show();
            com.zalvator.game.ui.HypeSeatbeltHud.setHidden(false);
            com.zalvator.game.ui.HypeRadarV.show();
            com.zalvator.game.ui.HypeLogo.show();
            com.zalvator.game.ui.HypePrimeirosPassos.show();
        }
        // If the first update arrives with the keyboard open, the method returns earlier, and this
        // setup waits for a later update.
        if (!hudShown) {
            // Primeira atualização: mostra a HUD e aplica as configurações salvas.
            hudShown = true;
            com.zalvator.game.ui.HypeStatusHud.show();
            com.zalvator.game.ui.HypeHudButtons.show();
            com.zalvator.game.ui.HypeTopHud.show();
            com.zalvator.game.ui.HypeRadarV.show();
            com.zalvator.game.ui.HypeLogo.show();
            com.zalvator.game.ui.HypePrimeirosPassos.show();
            try {
                com.zalvator.game.ui.HypePauseMenu.applySavedSettings(this);
            } catch (Throwable ignored) {}
            try {
                com.zalvator.game.ui.HypeWidgetPos.load(this);
                com.zalvator.game.ui.HypeWidgetPos.applyToNative();
            } catch (Throwable ignored) {}
            try {
                com.zalvator.game.ui.HypeWidgetScale.load(this);
                com.zalvator.game.ui.HypeWidgetScale.applyToNative();
            } catch (Throwable ignored) {}
            com.zalvator.game.ui.HypeFrameRate.apply(this);
            try {
                com.zalvator.game.ui.BigMapBridge.loadGpsAsync(this);
            } catch (Throwable ignored) {}
        }
        // Posições da HUD pendentes no nativo: aplica e salva.
        try {
            // Consumes any layout pending on the native side. A layout that applies is saved and
            // pushed to the status HUD.
            String lay = com.zalvator.game.ui.BigMapBridge.nativeConsumeHudPos();
            if (lay != null && com.zalvator.game.ui.HypeHudPositions.applySerialized(lay)) {
                com.zalvator.game.ui.HypeHudPositions.save(this);
                com.zalvator.game.ui.HypeStatusHud.applyPositions();
            }
        } catch (Throwable ignored) {}
        com.zalvator.game.ui.HypeStatusHud.update(hp, armor, skinId, stars, wanted,
                brokenPart, cash, pointsValue, badCount, humor, weaponId);
        // hudFlags: bits 0-1 estado do cinto, bit 2 alerta do cinto, bit 3 rádio, bit 4 voz mutada.
        boolean radioEnabled = (hudFlags & 8) != 0;
        boolean voiceMuted = (hudFlags & 16) != 0;
        com.zalvator.game.ui.HypeSeatbeltHud.update(hudFlags & 3, (hudFlags & 4) != 0);
        com.zalvator.game.ui.HypeHudButtons.setRadioEnabled(radioEnabled);
        com.zalvator.game.ui.HypeHudButtons.setVoiceMuted(voiceMuted);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Services are closed on every configuration change unless startup was aborted.
        super.onConfigurationChanged(newConfig);
        if (!isGameStartupAborted()
                && com.zalvator.game.ui.HypeServices.isShowing()) {
            com.zalvator.game.ui.HypeServices.dismiss();
        }
    }

    @Override
    public void onStart()
    {
        Log.i(TAG, "**** onStart");
        super.onStart();
    }

    @Override
    public void onRestart()
    {
        Log.i(TAG, "**** onRestart");
        super.onRestart();
    }

    /**
     * Returns false when the device check reports NONE or an emulator has been approved. Otherwise
     * the player goes back to the home activity with the reason queued, this activity finishes,
     * and the process is kept.
     */
    private boolean closeForUnsafeDevice() {
        HypeDeviceSecurity.Reason reason = HypeDeviceSecurity.reason(this);
        if (reason == HypeDeviceSecurity.Reason.NONE
                || HypeDeviceAccess.emulatorApproved(this)) {
            return false;
        }
        returningToLobby = true;
        HypeEntryNotice.queueForLobby(HypeDeviceSecurity.message(this, reason));
        // CLEAR_TOP and SINGLE_TOP bring an existing home activity forward instead of stacking a
        // new one.
        startActivity(new Intent(this, MainHomeActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();
        return true;
    }

    @Override
    public void onResume()
    {
        // After aborted startup, only the framework's own resume runs.
        if (isGameStartupAborted()) {
            super.onResume();
            return;
        }
        Log.i(TAG, "**** onResume");
        HypeDiagnostics.event(this, "game_onResume");
        super.onResume();
        // The device check runs right after super.onResume. If it closes the activity, no game
        // state is resumed.
        if (closeForUnsafeDevice()) return;
        // Removing first means repeated resumes keep a single 5-second chain instead of stacking
        // several.
        deviceSecurityHandler.removeCallbacks(deviceSecurityCheck);
        deviceSecurityHandler.postDelayed(deviceSecurityCheck, 5000L);
        com.zalvator.game.ui.HypeSoundizeBridge.paused(false);
        com.zalvator.game.ui.LoadingMusic.setForeground(true);
        com.zalvator.game.ui.HypeCharacterCreator.onHostResume();
        com.zalvator.game.ui.HypeMultichars.restore();
        com.zalvator.game.ui.HypeAnimationsMenu.onHostResume();
        com.zalvator.game.ui.HypePhone.onHostResume(this);
        // Quick slots come back only when the HUD is visible and the player is not dead.
        if (isGameHudVisible()
                && !com.zalvator.game.ui.HypeDeathScreen.isShowing) {
            com.zalvator.game.ui.HypeQuickSlots.show();
        }
    }

    @Override
    public void onPause() {
        if (isGameStartupAborted()) {
            super.onPause();
            return;
        }
        // The periodic device check stops while paused, and onResume starts it again.
        deviceSecurityHandler.removeCallbacks(deviceSecurityCheck);
        com.zalvator.game.ui.LoadingMusic.setForeground(false);
        com.zalvator.game.ui.HypeSoundizeBridge.paused(true);
        com.zalvator.game.ui.HypeFuel.dismiss();
        Log.i(TAG, "**** onPause");
        // The native render guard is paused, and any failure is ignored.
        try { nativeHypeRenderGuardPause(); } catch (Throwable ignored) { }
        HypePerformanceCapture.stop();
        HypeDiagnostics.event(this, "game_onPause");
        com.zalvator.game.ui.HypeCharacterCreator.onHostPause();
        com.zalvator.game.ui.HypeMultichars.pause();
        com.zalvator.game.ui.HypeAnimationsMenu.onHostPause();
        com.zalvator.game.ui.HypePhone.onHostPause();
        com.zalvator.game.ui.HypeXpHud322.pause();
        com.zalvator.game.ui.HypeDamageFeed.clear();
        // Settings are saved on every pause, so a process killed while in the background keeps
        // them.
        com.zalvator.launcher.util.HypeSettingsSync.checkpoint(this);
        // Requests, lockpick, radio, identity, shop, services, conversation and progress overlays
        // are closed, and the coin display is zeroed, matching the teardown done for death.
        com.zalvator.game.ui.HypeRequests.dismiss();
        com.zalvator.game.ui.HypeLockpick.dismiss();
        com.zalvator.game.ui.HypeRadio.dismiss();
        com.zalvator.game.ui.HypeTopHud.setCoins(0);
        com.zalvator.game.ui.HypeIdentity.dismiss();
        com.zalvator.game.ui.HypeShop.dismiss();
        com.zalvator.game.ui.HypeServices.dismiss();
        com.zalvator.game.ui.HypeItemConversation.close();
        com.zalvator.game.ui.HypeActionProgress.dismiss();
        com.zalvator.game.ui.HypeQuickSlots.hide();
        super.onPause();
    }

    @Override
    public void onStop()
    {
        Log.i(TAG, "**** onStop");
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        // Cancelled first, so a reconnect thread finishing later finds a handle mismatch and
        // touches nothing.
        cancelHypeReconnect();
        com.zalvator.game.ui.HypeActionProgress.resetForHost(this);
        com.zalvator.game.ui.HypePoliceShortcut.stop();
        // After aborted startup, only the instance is cleared before the framework's own destroy.
        if (isGameStartupAborted()) {
            if (instance == this) instance = null;
            super.onDestroy();
            return;
        }
        // Só no fim real (usuário saiu, não giro de tela).
        boolean finishing = isFinishing() && !isChangingConfigurations();
        if (finishing) {
            try { com.zalvator.game.ui.BigMapBridge.nativeDisconnectNow(); } catch (Throwable ignored) {}
        }
        // State kept in static screen classes is cleared on every destroy, including rotation.
        com.zalvator.game.ui.HypeMultichars.reset();
        com.zalvator.game.ui.HypeCustody320.reset();
        com.zalvator.game.ui.HypeXpHud322.reset();
        com.zalvator.game.ui.HypeDamageFeed.clear();
        com.zalvator.game.ui.HypeWorldScreenPlayer.clearServerSession();
        com.zalvator.game.ui.HypeWorkBonus.reset();
        com.zalvator.game.ui.HypePlayerGuide.reset();
        com.zalvator.game.ui.HypeSoundizeBridge.shutdown(this);
        com.zalvator.game.ui.HypeRadialMenu.setMembership(false, false);
        com.zalvator.game.ui.HypePhone.setPoliceAccess(false);
        Log.i(TAG, "**** onDestroy");
        HypeDiagnostics.event(this, "game_onDestroy");
        com.zalvator.game.ui.HypeBurgerAdmin.close();
        com.zalvator.game.ui.HypeMinerAdmin.close();
        // Cleared only if no newer activity has replaced this one.
        if (instance == this) instance = null;
        super.onDestroy();
        // Encerra o processo ao sair de vez, exceto quando volta ao lobby.
        if (finishing && !returningToLobby) {
            com.zalvator.launcher.util.HypeSettingsSync.checkpoint(this);
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    public void deliverHypeKeyboard(int action, byte[] body) {}

    @Override
    public void onHeightChanged(int height, int orientation) {}

    /**
     * Implemented in native code. initializeSAMP is called in onCreate with the storage root,
     * which ends with a slash.
     */
    private native void initializeSAMP(String rootpath);
    private native void initAssetManager(AssetManager am);
    private native void nativeHypeRenderGuardPause();
    private native void nativeHypeSetDeviceSerial(String serial);
    private native void nativeHypeSetLanguage(int languageCode);
}
