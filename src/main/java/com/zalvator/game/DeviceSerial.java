/*
 * Produces a per-device identifier, preferring the hex-encoded unique ID from a MediaDrm session
 * and falling back to the secure-settings android_id prefixed with "aid-". The first non-empty
 * result is kept in a volatile static and returned by every later call.
 */
package com.zalvator.game;

import android.content.Context;
import android.media.MediaDrm;
import android.provider.Settings;

import java.util.UUID;

public final class DeviceSerial {
    private static final String BROKEN_ANDROID_ID = "9774d56d682e549c";
    private static final UUID WIDEVINE_UUID = new UUID(-1301668207276963122L, -6645017420763422227L);
    /**
     * Not synchronized, so concurrent first calls may each do the lookup before one stores it.
     */
    private static volatile String cached = null;

    private DeviceSerial() {
    }

    public static String getHardwareId() {
        // Without a context only the DRM source is tried.
        return getHardwareId(null);
    }

    public static String getHardwareId(Context context) {
        String value = cached;
        if (value != null) {
            return value;
        }
        String drm = drmUniqueId();
        if (drm != null && !drm.isEmpty()) {
            cached = drm;
            return drm;
        }
        if (context != null) {
            String androidId = null;
            try {
                androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
            } catch (Exception ignored) {
            }
            // Null, empty or BROKEN_ANDROID_ID values all fall through to null.
            if (androidId != null && !androidId.isEmpty() && !BROKEN_ANDROID_ID.equals(androidId)) {
                String androidIdValue = "aid-" + androidId;
                cached = androidIdValue;
                return androidIdValue;
            }
        }
        // Failures are not cached, so later calls retry both sources.
        return null;
    }

    private static String drmUniqueId() {
        try {
            MediaDrm drm = new MediaDrm(WIDEVINE_UUID);
            byte[] id;
            try {
                id = drm.getPropertyByteArray("deviceUniqueId");
            } finally {
                drm.close();
            }
            if (id == null) {
                return null;
            }
            // Each byte gives two lowercase hex digits, so bytes 0x0a and -1 yield "0aff".
            StringBuilder sb = new StringBuilder(id.length * 2);
            for (byte b : id) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }
}
