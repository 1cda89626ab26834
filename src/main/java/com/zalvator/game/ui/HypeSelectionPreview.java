/*
 * Keeps the Java-side record of which preview handle the native renderer was last told to expect,
 * and gates every later acknowledgement or readiness query on that handle. Callers run expect
 * first, then pass the returned generation to acknowledge and ready; reset closes the gate. When a
 * profile is required, each native call also receives a SHA-256 hash of a byte array read
 * reflectively from static fields of HypeAppearanceV2, or null if the bytes are absent, busy or
 * malformed. A missing native library is absorbed everywhere, so each call becomes a no-op or
 * returns 0 or false.
 */
package com.zalvator.game.ui;

import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Java side of the renderer-owned model preview. Tracks the handle the
 * renderer was told to expect and, where a profile is required, passes a
 * hash of the current appearance descriptor along with it.
 */
public final class HypeSelectionPreview {
    /**
     * Zero means nothing is expected; acknowledge and ready both ignore any generation that does
     * not equal this value.
     */
    private static long expectedHandle;
    private static int expectedGender;
    private static boolean requiresProfile;

    private HypeSelectionPreview() {}

    public static void enable(boolean enabled) {
        try { nativeEnable(enabled); } catch (UnsatisfiedLinkError ignored) {}
    }

    /**
     * Gender and the profile flag are stored only when the native call succeeds, because
     * descriptorHash later compares byte 5 of the descriptor against expectedGender.
     */
    public static long expect(long renderTarget, int slot, int drawable,
                              String chosenKey, int gender, boolean profile) {
        try {
            expectedHandle = nativeExpect(
                    renderTarget, slot, drawable, chosenKey, gender, profile);
            expectedGender = gender;
            requiresProfile = profile;
            return expectedHandle;
        } catch (UnsatisfiedLinkError ignored) {
            // Clearing the handle on a link failure makes every later acknowledge and ready call
            // reject its generation.
            expectedHandle = 0L;
            return 0L;
        }
    }

    public static void acknowledge(long generation) {
        // Only zero is rejected here, while ready also rejects negative generations.
        if (generation == 0L || generation != expectedHandle) return;
        try {
            nativeAcknowledge(generation, requiresProfile
                    ? descriptorHash("ownBase", false) : null);
        } catch (UnsatisfiedLinkError ignored) {}
    }

    public static boolean ready(long generation) {
        // Unlike acknowledge, this hashes the composed descriptor and requires the store to be
        // idle, so a null hash is passed while a change is pending or applying.
        if (generation <= 0L || generation != expectedHandle) return false;
        try {
            return nativeReady(generation, requiresProfile
                    ? descriptorHash("composed", true) : null);
        } catch (UnsatisfiedLinkError ignored) {
            return false;
        }
    }

    public static void setRotation(float degrees) {
        try { nativeRotation(degrees); } catch (UnsatisfiedLinkError ignored) {}
    }

    public static void setZoom(int value) {
        try { nativeZoom(value); } catch (UnsatisfiedLinkError ignored) {}
    }

    public static void setHeight(float value) {
        try { nativeHeight(value); } catch (UnsatisfiedLinkError ignored) {}
    }

    public static void reset() {
        // The Java gate closes before the native call, so it stays closed even if that call fails
        // to link.
        expectedHandle = 0L;
        try { nativeReset(); } catch (UnsatisfiedLinkError ignored) {}
    }

    private static Object value(Class<?> type, String name)
            throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // Passing null to get works only because every field read here is static.
        return field.get(null);
    }

    private static byte[] descriptorHash(String fieldName, boolean requireIdle) {
        try {
            // The false argument loads the class without running its static initialiser.
            Class<?> store = Class.forName(
                    "com.zalvator.game.ui.HypeAppearanceV2", false,
                    HypeSelectionPreview.class.getClassLoader());
            if (requireIdle
                    && (value(store, "pending") != null || value(store, "applying") != null)) {
                return null;
            }
            Object value = value(store, fieldName);
            if (!(value instanceof byte[])) return null;
            // The hash covers a private copy, so later writes to the stored array cannot change
            // the bytes between the checks and the digest.
            byte[] job = ((byte[]) value).clone();
            /*
             * Reject bytes that are not the HAD1 layout for the expected
             * gender before SHA-256 hashing.
             */
            if (job.length < 16 || job.length > 8192
                    || job[0] != 'H' || job[1] != 'A' || job[2] != 'D'
                    || job[3] != '1' || job[4] != 1 || job[5] != expectedGender) {
                // Accepted input is 16 to 8192 bytes, with version byte 1 at index 4.
                return null;
            }
            return MessageDigest.getInstance("SHA-256").digest(job);
        } catch (ReflectiveOperationException | NoSuchAlgorithmException
                | RuntimeException | LinkageError ignored) {
            // Every failure yields null, which the native side receives exactly as it would when
            // no profile is required.
            return null;
        }
    }

    private static native void nativeEnable(boolean enabled);
    private static native long nativeExpect(long renderTarget, int slot, int drawable,
                                            String chosenKey, int gender, boolean profile);
    private static native void nativeAcknowledge(long generation, byte[] profileHash);
    private static native boolean nativeReady(long generation, byte[] profileHash);
    private static native void nativeRotation(float degrees);
    private static native void nativeZoom(int zoom);
    private static native void nativeHeight(float height);
    private static native void nativeReset();
}
