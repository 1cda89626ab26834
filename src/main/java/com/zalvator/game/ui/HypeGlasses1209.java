/*
 * Reads glasses state from private static fields of HypeAppearanceV2 through reflection and
 * toggles it by invoking that class's private nativeSendDescriptor. state decodes the ownBase
 * bytes and the 6-byte entries of ownUniform; toggle and addLeaves both start from it. Every
 * failure collapses to state 0 or to doing nothing. addLeaves also adds radial-menu items through
 * HypeRadialMenu's private leaf method.
 */
package com.zalvator.game.ui;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Map;

/** Glasses state and toggle, read through HypeAppearanceV2 by reflection. */
public final class HypeGlasses1209 {

    private HypeGlasses1209() {
    }

    /**
     * Reads a static field by name, bypassing access checks; a missing field throws, and the
     * callers' catch blocks turn that into a default.
     */
    private static Object field(String name) throws Exception {
        Field field = HypeAppearanceV2.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /** 0 none, 1 worn and visible, 2 worn but hidden. */
    public static int state() {
        // Returns 0 when ownBase is missing or shorter than 248 bytes, when active is true, when
        // serverV2 is false, or when byte 5 is outside 0..1. A null Boolean or a field of another
        // type throws and also yields 0 through the catch.
        try {
            byte[] body = (byte[]) field("ownBase");
            if (body == null || body.length < 8 + 0xf0) {
                return 0;
            }
            boolean active = (Boolean) field("active");
            boolean serverV2 = (Boolean) field("serverV2");
            if (active || !serverV2 || body[5] < 0 || body[5] > 1) {
                return 0;
            }
            // The hash of the p_eyes clothes record, four 5-byte records after the bandana's (berd)
            // slot: the offset grows by 6 per unit of the byte at index 162, so a value of 2 gives
            // 8 + 186 + 20 + 12 = 226, and the little-endian int read there must be non-zero.
            int at = 8 + 0xba + 20 + (body[4 + 158] & 0xff) * 6;
            if (at + 4 > body.length
                    || ByteBuffer.wrap(body)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .getInt(at) == 0) {
                return 0;
            }
            byte[] packed = (byte[]) field("ownUniform");
            // Without ownUniform the glasses count as worn and visible.
            if (packed == null) {
                return 1;
            }
            // Scans 6-byte entries starting at index 1; entry + 5 < length keeps each whole entry
            // in range. An entry with type byte 10 and five zero bytes after it means hidden.
            for (int entry = 1; entry + 5 < packed.length;
                 entry += 6) {
                if (packed[entry] != 10) {
                    continue;
                }
                boolean hidden = true;
                for (int value = entry + 1; value <= entry + 5; value++) {
                    if (packed[value] != 0) {
                        hidden = false;
                        break;
                    }
                }
                if (hidden) {
                    return 2;
                }
            }
            return 1;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Does nothing when state is 0. Otherwise sends a 16-byte packet through nativeSendDescriptor
     * with the value 9: byte 0 is 1 when currently hidden and 0 when visible, byte 1 is 1 and the
     * rest are zero. Reflection and native failures are swallowed.
     */
    public static void toggle() {
        int current = state();
        if (current == 0) {
            return;
        }
        byte[] packet = new byte[16];
        packet[0] = (byte) (current == 2 ? 1 : 0);
        packet[1] = 1;
        try {
            Method send = HypeAppearanceV2.class.getDeclaredMethod(
                    "nativeSendDescriptor",
                    int.class,
                    byte[].class
            );
            send.setAccessible(true);
            send.invoke(null, 9, packet);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Byte 0 gives a count n of at least 1, followed by exactly n entries of 6 bytes (length 1 +
     * 6n, so 13 for n = 2). True only when every entry has type byte 6 or 10 and five zero bytes
     * after it.
     */
    public static boolean onlyHidden(byte[] entries) {
        if (entries == null || entries.length < 7) {
            return false;
        }
        int count = entries[0] & 0xff;
        if (count < 1 || entries.length != 1 + count * 6) {
            return false;
        }
        for (int at = 1; at < entries.length; at += 6) {
            if (entries[at] != 6 && entries[at] != 10) {
                return false;
            }
            for (int value = at + 1; value <= at + 5; value++) {
                if (entries[value] != 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /** 1 if a bandana/mask or glasses are worn, else 0. */
    public static int any() {
        // Because state reports any failure as 0, a glasses failure counts as nothing worn here.
        return HypeAppearanceV2.bandanaState() != 0 || state() != 0 ? 1 : 0;
    }

    /**
     * Appends items built by HypeRadialMenu's private static leaf with three strings: a label, an
     * icon key matching ICON_PATHS, and an id. The oculos icon is put into ICON_PATHS only if
     * absent, in its own try so a failure there still lets the items be added. State 2 selects a
     * different label from state 1, and state 0 adds nothing. A failure midway can leave out
     * partly filled.
     */
    @SuppressWarnings("unchecked")
    public static void addLeaves(List out) {
        try {
            Method leaf = HypeRadialMenu.class.getDeclaredMethod(
                    "leaf",
                    String.class,
                    String.class,
                    String.class
            );
            leaf.setAccessible(true);
            try {
                Field iconsField = HypeRadialMenu.class.getDeclaredField("ICON_PATHS");
                iconsField.setAccessible(true);
                Map<String, String> icons =
                        (Map<String, String>) iconsField.get(null);
                if (!icons.containsKey("oculos")) {
                    icons.put("oculos", "M2 10h20M5 10a3 3 0 1 0 6 0M13 10a3 3 0 1 0 6 0M11 10q1-1 2 0");
                }
            } catch (Throwable ignored) {
            }
            int bandana = HypeAppearanceV2.bandanaState();
            if (bandana != 0) {
                out.add(leaf.invoke(
                        null,
                        bandana == 2 ? "Colocar máscara/bandana" : "Tirar máscara/bandana",
                        "bandana",
                        "__bandana__"
                ));
            }
            int glasses = state();
            if (glasses != 0) {
                out.add(leaf.invoke(
                        null,
                        glasses == 2 ? "Colocar óculos" : "Tirar óculos",
                        "oculos",
                        "__oculos__"
                ));
            }
        } catch (Throwable ignored) {
        }
    }
}
