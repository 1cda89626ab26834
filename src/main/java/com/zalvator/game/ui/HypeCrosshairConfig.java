/*
 * Holds one crosshair style and converts it between plain JSON, a shareable text code and a flat
 * int array. parse and fromCode are the only ways in, and each rejects anything out of range with
 * an IllegalArgumentException. json and code are the matching ways out. Because copy runs json
 * through parse, a copy always satisfies the same limits that imported codes must meet.
 */
package com.zalvator.game.ui;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

public final class HypeCrosshairConfig {
    public static final String PREF = "crosshair_v1";
    public static final String PREFIX = "HYPEMIRA1-";
    /**
     * The defaults describe an opaque white dot with both line sets off.
     */
    public String name = "Ponto branco";
    public boolean enabled = true;
    public boolean dot = true;
    public boolean inner = false;
    public boolean outer = false;
    public int color = 0xFFFFFFFF;
    public int dotSize = 3;
    public int dotOpacity = 100;
    public int innerLength = 6;
    public int innerWidth = 2;
    public int innerGap = 5;
    public int innerOpacity = 100;
    public int outerLength = 4;
    public int outerWidth = 2;
    public int outerGap = 14;
    public int outerOpacity = 70;

    /**
     * Reads an optional whole number in 0..maximum, or returns fallback when the key is absent. A
     * JSON 3.0 gives 3. A 3.5 fails because rint gives 4, and -1 or NaN also fail.
     */
    private static int number(JSONObject value, String key, int fallback, int maximum) {
        if (!value.has(key)) return fallback;
        Object raw = value.opt(key);
        if (!(raw instanceof Number)) throw new IllegalArgumentException("Valor inválido: " + key);
        double parsed = ((Number)raw).doubleValue();
        if (!Double.isFinite(parsed) || parsed != Math.rint(parsed) || parsed < 0 || parsed > maximum) {
            throw new IllegalArgumentException("Valor fora do limite: " + key);
        }
        return (int)parsed;
    }

    /**
     * A present key must hold a real boolean, so strings such as "true" are rejected rather than
     * coerced.
     */
    private static boolean flag(JSONObject value, String key, boolean fallback) {
        if (!value.has(key)) return fallback;
        if (!(value.opt(key) instanceof Boolean)) throw new IllegalArgumentException("Opção inválida: " + key);
        return value.optBoolean(key);
    }

    public static HypeCrosshairConfig parse(String json) {
        // A null or oversized input is rejected before any JSON parsing.
        if (json == null || json.length() > 2048) throw new IllegalArgumentException("Código muito grande");
        try {
            JSONObject value = new JSONObject(json);
            // With fallback 0, a missing "v" is read as 0 and rejected, so only version 1 passes.
            if (number(value, "v", 0, 1) != 1) throw new IllegalArgumentException("Versão de mira incompatível");
            HypeCrosshairConfig out = new HypeCrosshairConfig();
            Object name = value.opt("name");
            if (!(name instanceof String) || ((String)name).trim().isEmpty() ||
                    ((String)name).length() > 32 || ((String)name).chars().anyMatch(ch -> ch < 32)) {
                throw new IllegalArgumentException("Nome inválido");
            }
            out.name = ((String)name).trim();
            String hex = value.optString("color", "");
            if (!hex.matches("#[0-9A-Fa-f]{6}")) throw new IllegalArgumentException("Cor inválida");
            // Alpha is forced opaque: "#1A2B3C" becomes 0xFF1A2B3C.
            out.color = (int)Long.parseLong(hex.substring(1), 16) | 0xff000000;
            out.enabled = flag(value, "enabled", false);
            out.dot = flag(value, "dot", true);
            out.inner = flag(value, "inner", true);
            out.outer = flag(value, "outer", false);
            out.dotSize = number(value, "dotSize", 3, 10);
            out.dotOpacity = number(value, "dotOpacity", 100, 100);
            out.innerLength = number(value, "innerLength", 6, 30);
            out.innerWidth = number(value, "innerWidth", 2, 10);
            out.innerGap = number(value, "innerGap", 5, 40);
            out.innerOpacity = number(value, "innerOpacity", 100, 100);
            out.outerLength = number(value, "outerLength", 4, 30);
            out.outerWidth = number(value, "outerWidth", 2, 10);
            out.outerGap = number(value, "outerGap", 14, 60);
            out.outerOpacity = number(value, "outerOpacity", 70, 100);
            return out;
        } catch (IllegalArgumentException error) {
            throw error;
        } catch (Exception ignored) {
            throw new IllegalArgumentException("Código de mira inválido");
        }
    }

    public String json() {
        try {
            return new JSONObject()
                    .put("v", 1)
                    .put("name", name)
                    .put("enabled", enabled)
                    .put("color", String.format(Locale.ROOT, "#%06X", color & 0xFFFFFF))
                    .put("dot", dot)
                    .put("inner", inner)
                    .put("outer", outer)
                    .put("dotSize", dotSize)
                    .put("dotOpacity", dotOpacity)
                    .put("innerLength", innerLength)
                    .put("innerWidth", innerWidth)
                    .put("innerGap", innerGap)
                    .put("innerOpacity", innerOpacity)
                    .put("outerLength", outerLength)
                    .put("outerWidth", outerWidth)
                    .put("outerGap", outerGap)
                    .put("outerOpacity", outerOpacity)
                    .toString();
        } catch (Exception e) {
            // Only put failures land here, for example a non-finite number, and they become an
            // unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Throws if any field was set outside the ranges parse accepts.
     */
    public HypeCrosshairConfig copy() {
        return parse(json());
    }

    public String code() {
        // The flags must match those in fromCode. URL-safe, unpadded, unwrapped output uses only
        // the characters fromCode's pattern allows.
        return PREFIX + Base64.encodeToString(json().getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    public static HypeCrosshairConfig fromCode(String code) {
        if (code == null) throw new IllegalArgumentException("Cole o código da mira");
        String clean = code.trim();
        // 2048 JSON bytes encode to about 2731 characters, and the prefix adds 10 more, so 3000
        // leaves room for any code parse could accept.
        if (clean.length() > 3000 || !clean.startsWith(PREFIX)) {
            throw new IllegalArgumentException("Use um código HYPEMIRA1");
        }
        String payload = clean.substring(PREFIX.length());
        if (!payload.matches("[A-Za-z0-9_-]+")) throw new IllegalArgumentException("Código inválido");
        try {
            return parse(new String(Base64.decode(payload, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), StandardCharsets.UTF_8));
        } catch (Exception ignored) {
            // This also replaces parse's specific messages, so a bad code always reports this one
            // generic message.
            throw new IllegalArgumentException("Código de mira inválido");
        }
    }

    /**
     * Fifteen values in a fixed order with booleans as 0/1. Each index carries its meaning, so
     * reordering changes what every position means.
     */
    public int[] nativeValues() {
        return new int[] {
                enabled ? 1 : 0, color, dot ? 1 : 0, dotSize, dotOpacity,
                inner ? 1 : 0, innerLength, innerWidth, innerGap, innerOpacity,
                outer ? 1 : 0, outerLength, outerWidth, outerGap, outerOpacity
        };
    }
}
