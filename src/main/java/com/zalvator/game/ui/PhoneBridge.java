/*
 * Defines the integer IDs that name phone apps and the actions within each app, and declares the
 * native calls for phone camera, selfie, video surface, call, speaker and location state. Action
 * codes are numbered separately for each app and reuse values, so an action means something only
 * together with its app ID. phoneAction is the Java-side route for app requests: apps other than
 * system and account first pass an airplane-mode check in HypePhoneSettings, and only requests
 * that pass reach nativePhoneAction.
 */
package com.zalvator.game.ui;

import android.view.Surface;

/**
 * Ponte Java para o celular: IDs de apps/acoes e os metodos nativos do telefone.
 */
public final class PhoneBridge {
    /**
     * Static holder only; the private constructor prevents instances.
     */
    private PhoneBridge() {}

    // Apps.
    public static final int APP_SYSTEM = 0, APP_WHATSAPP = 1, APP_BANK = 2, APP_FOOD = 3,
            APP_UBER = 4, APP_ACC = 5, APP_POLICE = 6, APP_GOV = 7, APP_MAIL = 8;

    // Capacidades.
    public static final int CAP_AUDIO_LOCAL = 1, CAP_FOOD_DRONE = 2;

    public static native void nativeSetCallActive(boolean active);

    public static native float[] nativeLocalListener();
    public static native float[] nativeRemotePlayerPos(int ranking);
    public static native float[] nativeRemoteVehiclePos(int net);

    public static native long nativeLocationFollowSession();
    public static native boolean nativeLocationFollowReady();
    public static native void nativeSpeakerState(boolean playerIn, float carX, float carY,
            float carZ, int pedMask, int hearMask);
    public static native void nativePhoneCamTilt(float dlat);
    public static native void nativePhoneCamTurn(float dron);
    public static native String nativeGetPhoneWorldInfo();
    public static native int nativeSetSelfiePose(int pose);
    public static native void nativeSetPhoneCamera(int live);
    public static native void nativeSetPhoneOpen(boolean open);
    /**
     * Takes the Android Surface together with an owner code and a width and height, all forwarded
     * as given.
     */
    public static native void nativeSetVideoSurface(Surface surf, int owner, int w, int h);
    public static native void nativeSetSelfieCam(int zoom1M, int nx1024, int ny1024);

    // ---- WhatsApp ----
    public static final int WA_SYNC = 1, WA_SEND = 2, WA_MARKREAD = 3, WA_CHATPHONE = 4,
            WA_ADDCONTACT = 5, WA_STATUS_LIST = 7, WA_STATUS_POST = 8;
    // Grupos.
    public static final int WA_GROUP_CREATE = 9, WA_GROUP_INFO = 10, WA_GROUP_ADD = 11,
            WA_GROUP_REMOVE = 12, WA_GROUP_ROLE = 13, WA_GROUP_LEAVE = 14,
            WA_GROUP_EDIT = 15;
    public static final int WA_SEND_MEDIA = 16, WA_DELETE_MSG = 17, WA_BLOCK = 18,
            WA_SET_AVATAR = 19;
    public static final int WA_STATUS_REPLY = 20;
    public static final int WA_STATUS_VIEW = 21;
    public static final int WA_STATUS_VIEWERS = 22;
    public static final int WA_REPLY = 23, WA_FORWARD = 24, WA_DELETECONTACT = 30,
            WA_SEND_LOCATION = 26, WA_ACCEPT_LOCATION = 27, WA_CHATACCOUNT = 28;
    /**
     * Shares the value 9 with WA_GROUP_CREATE and FD_CART, so it is told apart only by the app ID
     * sent with it.
     */
    public static final int UB_NPC_OFFER = 9;

    // ---- Uber ----
    public static final int UB_RIDE = 1, UB_STATE = 2, UB_REQUEST = 3, UB_CANCEL = 4,
            UB_DRIVER = 5, UB_ACCEPT = 6, UB_PICKUP = 7, UB_FINISH = 8;

    // ---- foodDelivery ----
    public static final int FD_ORDER = 1, FD_CLUB = 2, FD_STATE = 3, FD_COURIER = 4,
            FD_ACCEPT = 5, FD_PICKUP = 6, FD_DELIVER = 7, FD_GIVEUP = 8;
    public static final int FD_CART = 9;

    // ---- Bank ----
    public static final int BK_SYNC = 1, BK_TRANSFER = 2, BK_CREATE_PIX = 3,
            BK_PIX_LOOKUP = 4;

    // ---- Police ----
    public static final int POL_DUTY = 1, POL_CALL190 = 2, POL_UNIFORM = 3, POL_RADIO = 4,
            POL_PERIM = 5, POL_UNPERIM = 6, POL_PERIMLIST = 7, POL_RADAR = 8;

    // ---- Governo ----
    public static final int GOV_SYNC = 1, GOV_PAY = 2;

    // ---- System ----
    public static final int SYS_OPENED = 1, SYS_CLOSED = 2, SYS_CAMERA = 3, SYS_RING = 4,
            SYS_MUSIC = 5, SYS_BT_SCAN = 6, SYS_BT_SEND = 7, SYS_BT_ANSWER = 8,
            SYS_SET_NUMBER = 9, SYS_CAR_LIST = 10,
            SYS_SPEAKER = 11,
            SYS_PLAYLIST_CHUNK = 52, SYS_PLAYLIST_GET = 53,
            SYS_CAPS = 17, SYS_MUSIC_RESYNC = 18,
            SYS_CAMERA_SHUTTER = 22;

    // ---- SAMU ----
    public static final int POL_SAMU_REQUEST = 85, POL_SAMU_CANCEL = 86, POL_SAMU_STATE = 87;

    /** Rota uma acao de app para a ponte nativa, respeitando o modo aviao. Os apps de
     *  sistema e de conta nao passam pela checagem. Retorna se enviou. */
    public static boolean phoneAction(int appId, int action, int val, String a, String b) {
        // System and account actions skip the airplane check entirely and are always forwarded.
        if (appId != APP_SYSTEM && appId != APP_ACC) {
            // The flag is true only for WhatsApp sync, mark-read, status-list, group-info and the
            // literal codes 6 and 25, bank sync and government sync; every other action of these
            // apps passes false.
            boolean real = (appId == APP_WHATSAPP && (action == WA_SYNC || action == WA_MARKREAD
                        || action == WA_STATUS_LIST || action == 6 || action == WA_GROUP_INFO
                        || action == 25))
                    || (appId == APP_BANK && action == BK_SYNC)
                    || (appId == APP_GOV && action == GOV_SYNC);
            // When blocked, the method returns false and the native side never sees the request.
            if (HypePhoneSettings.INSTANCE.blockedByAirplane(real)) return false;
        }
        // Forwarded unchanged; val, a and b carry whatever the chosen action expects.
        nativePhoneAction(appId, action, val, a, b);
        return true;
    }

    public static native void nativePhoneAction(int appId, int action, int val,
                                                String a, String b);
}
