/*
 * Collects the static native entry points the Java UI uses to reach native game code: HUD widget
 * layout, radar, waypoints and GPS routing, teleports, sound previews, network, vehicle, chat,
 * dialog and interaction actions. Every member except loadGpsAsync is native, so the class holds
 * no Java state and each call goes straight to code implemented outside Java. Calling one before
 * its native library is registered throws UnsatisfiedLinkError. loadGpsAsync is the only Java
 * logic: it reads two GPS assets on a background thread and passes them on in a fixed order, graph
 * first, then lanes.
 */
package com.zalvator.game.ui;

import android.content.Context;

import com.zalvator.launcher.util.logging.Log;

public final class BigMapBridge {
    /**
     * Private constructor so the class is never instantiated; everything is static.
     */
    private BigMapBridge() {}

    /**
     * Array and String results are returned exactly as native code produces them, with no
     * Java-side copying or length and null checks, so callers do their own.
     */
    public static native float[] nativeGetWidgetRect(int index);
    public static native String nativeGetTopHudInfo();
    public static native String nativeConsumeHudPos();
    public static native void nativeSetWidgetOrigin(int index, float x, float y);
    public static native void nativeResetWidgetDefaults();
    public static native void nativeClearWidgetOverrides();
    public static native void nativeSetWidgetScale(int index, float scale);
    public static native void nativeClearWidgetScale();
    public static native boolean nativeSaveHudLayout(int[] indices, int[] values, boolean reset);
    public static native void nativeSetDisplayRefreshRate(float hz);
    public static native void nativeSetRadar3D(int edge, float offset);
    public static native void nativeSetRadarVisible(boolean visible);
    public static native void nativeSetRadarScale(float scale);
    public static native void nativeSetRadarBlips(float[] blips);
    public static native float[] nativeGetRadarInfo();
    public static native void nativeSetEditorOpen(boolean open);
    public static native void nativeSetWaypoint(float x, float y, boolean enabled);
    public static native float[] nativeTakeSharedWaypoint();
    public static native void nativeShareWaypoint(float x, float y);
    public static native void nativeTeleport(float x, float y, float z);
    public static native void nativeTeleportExact(float x, float y, float z);
    public static native void nativePlayAnimation(int id);
    public static native void nativePreviewEngineSound(int id);
    public static native void nativeQuickTestEngineSound(int id);
    public static native void nativePreviewHorn(int id);
    public static native void nativeCycleWeapon();
    public static native int nativeNetworkState();
    public static native void nativeReconnect();
    public static native void nativeDisconnectNow();
    public static native float nativeGetFps();
    public static native float[] nativeFpsState();
    public static native float[] nativeGetMarkerTouchBounds();
    public static native void nativePlayPointGesture();
    public static native boolean nativeIsNearVehicle();
    public static native void nativeSendKey(int key);
    public static native boolean nativeVehiclePushKey(boolean on);
    public static native long nativeGetWeaponHud();
    public static native float[] nativeGetWaypoint3DInfo();
    public static native byte[] nativeGetWaypoint3DText();
    public static native float[] nativeProjectWaypoint(float ndcX, float ndcY, float ndcZ);
    public static native float[] nativeComputeGpsRoute(float fromX, float fromY, float toX, float toY);
    public static native float[] nativeComputeGpsRoute3D(float fromX, float fromY, float fromZ, float toX, float toY, long epoch);
    public static native long nativeGetGpsEpoch();
    public static native void nativeLoadGps(byte[] graph);
    public static native boolean nativeLoadGpsLanes(byte[] lanes);
    public static native float[] nativeMinerWorldProbe();
    public static native float[] nativeMinerProbe();
    public static native float[] nativeMinerFacingProbe();
    public static native float[] nativePoliceDots();
    public static native void nativePoliceRoster(int count, int[] ids, float[] values);
    public static native void nativeTuningAction(int action, int[] args);
    public static native String nativeTuningReceipt();
    public static native void nativeVehicleControl(int code, int down, int keepAlive);
    public static native String nativeVehicleParts();
    public static native String nativeVehiclePerformance(int id);
    public static native String nativeZoneNameAt(float x, float y, float z);



    /**
     * Each call starts a new unpooled thread and captures the given Context, so calling it twice
     * reads and loads both assets twice.
     */
    public static void loadGpsAsync(final Context ctx) {
        new Thread(() -> {
            // Any Throwable, including a missing asset, OutOfMemoryError or UnsatisfiedLinkError,
            // is caught and logged, skipping every later step of the load.
            try {
                // This stream is closed explicitly after the read loop, while the lane stream
                // below uses try-with-resources.
                java.io.InputStream in = ctx.getAssets().open("radar/gps/gps_graph.bin");
                // 700_000 only presizes the buffer; ByteArrayOutputStream grows if the asset is
                // larger.
                java.io.ByteArrayOutputStream os = new java.io.ByteArrayOutputStream(700_000);
                // One 64 KiB buffer is reused for both assets.
                byte[] buf = new byte[65536];
                int rd;
                // A read into a non-empty buffer returns at least one byte or -1 at end of stream,
                // so the loop ends at end of file.
                while ((rd = in.read(buf)) > 0) {
                    os.write(buf, 0, rd);
                }
                in.close();
                // The graph is loaded before the lanes, since the lane load's false result is
                // treated as a mismatch with the loaded graph.
                nativeLoadGps(os.toByteArray());
                try (java.io.InputStream casing = ctx.getAssets().open("radar/gps/gps_lanes190.bin")) {
                    java.io.ByteArrayOutputStream cos = new java.io.ByteArrayOutputStream(65_000);
                    while ((rd = casing.read(buf)) > 0) {
                        cos.write(buf, 0, rd);
                    }
                    // A false result is only logged; execution still goes on to the route update.
                    if (!nativeLoadGpsLanes(cos.toByteArray())) {
                        Log.e("HypeGPS", "Lane metadata does not match the loaded graph");
                    }
                }

                // Reached only when both assets were read and passed on without an exception, even
                // if the lane check failed.
                HypeWorldMap.updateGpsRoute(true);
            } catch (Throwable t) {
                Log.e("HypeGPS", "GPS data load failed: " + t);
            }
        }, "hype-gps-load").start();
    }

    public static native boolean nativeSendDialogNui(int dialogId, int button, int value, int linesN, String lines);
    public static native void nativeSendLocalChat(String line);
    public static native String nativeLocalPlayerName();
    public static native void nativeGiroflexToggle();
    public static native void nativeSeatbeltToggle();
    public static native void nativeSetRadialOpen(boolean open);
    public static native boolean nativeHasWeapons();
    public static native void nativeSendChatCommand(String command);
    public static native void nativeSendLockVehicle();
    public static native void nativeSetGameSetting(int id, int value);
    public static native int[] nativeGetGameSettingInfo(int id);
    public static native int nativeDanceCandidate();
    public static native void nativeJoinDance(int serverId);
    public static native void nativeInteractionAction(int action, int serverId);
    public static native void nativeInteractionGiveMoney(int serverId, int amount);
    public static native boolean nativeSendSpectatorAction(int action, int serverId, String reason);
    public static native void nativeSetMaxFps(int fps);
    public static native boolean nativeIsCustomAnimationActive();
}
