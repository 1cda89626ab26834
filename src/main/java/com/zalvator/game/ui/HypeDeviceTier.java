/*
 * Rates the device weak, medium or strong (0 to 2) from total memory and a GPU renderer string
 * stored in preferences, then turns that rating into graphics settings. detect feeds
 * syncTextureLimit, which creates or deletes a low-texture marker file. It also feeds applyOnce,
 * which writes each ROWS value for the tier into the given settings a single time and records this
 * in a guard preference. recommended builds the same values as a map on top of
 * HypeGraphicsProfiles.defaultSettings.
 */
package com.zalvator.game.ui;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.zalvator.launcher.util.HypeStoragePaths;
import com.zalvator.launcher.util.logging.Log;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Detecta a categoria do aparelho e aplica um perfil gráfico inicial uma única vez.
 * Aparelhos com GPU não reconhecida entram no perfil intermediário.
 */
public final class HypeDeviceTier {

    private static final String DEVICE_PREFS = "hype_gpu_device";
    private static final String MARKER = "graphics_tier_v1";

    /**
     * Each row is a setting key followed by its values for tiers 0, 1 and 2, read as row[tier +
     * 1].
     */
    private static final Object[][] ROWS = {
        {"client_20", 70, 90, 100},
        {"client_57", 1, 1, 1},
        {"client_12", 1, 2, 3},
        {"ms_2", 40, 70, 100},
        {"ms_5", 0, 1, 2},
        {"ms_7", 0, 1, 3},
        {"client_18", 0, 1, 1},
        {"client_19", 0, 1, 1}
    };

    private HypeDeviceTier() {}

    public static int detect(Context context) {
        long memoryMB = 0L;
        try {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            manager.getMemoryInfo(info);
            // If the lookup throws, memory stays 0, which the memory rule below counts as strong.
            memoryMB = info.totalMem / (1024L * 1024L);
        } catch (Throwable ignored) {}

        SharedPreferences prefs = context.getSharedPreferences(DEVICE_PREFS, Context.MODE_PRIVATE);
        String renderer = "";
        // The renderer is read from the same preferences file; when absent it is empty and falls
        // through to the medium fallback.
        String stored = prefs.getString("gpu_renderer", "");
        if (stored != null) renderer = stored.toLowerCase(Locale.ROOT);
        Matcher adreno = Pattern.compile("adreno[^0-9]*(\\d{3})").matcher(renderer);
        Matcher mali = Pattern.compile("mali-?([gt])(\\d+)").matcher(renderer);
        int gpuTier;
        if (adreno.find()) {
            int model = Integer.parseInt(adreno.group(1));
            // Adreno 640 and above is strong, 618 to 639 medium, anything lower weak; "adreno (tm)
            // 618" gives 1.
            gpuTier = model >= 640 || model >= 700 ? 2 : model >= 618 ? 1 : 0;
        } else if (mali.find()) {
            int model = Integer.parseInt(mali.group(2));
            // Mali T-series is always weak; among G-series, "mali-g76" gives 2, "mali-g57" gives 1
            // and "mali-g52" gives 0.
            gpuTier = mali.group(1).equals("t") ? 0
                : model >= 610 || (model >= 76 && model < 100) ? 2 : model >= 57 ? 1 : 0;
        } else if (renderer.contains("powervr")) {
            gpuTier = 0;
        } else {
            gpuTier = renderer.contains("xclipse") || renderer.contains("immortalis") ? 2 : 1;
        }

        // memória desconhecida conta como forte; abaixo de 3600 MB é fraco
        int memoryTier = memoryMB <= 0 || memoryMB >= 3_600
            ? (memoryMB > 0 && memoryMB < 5_600 ? 1 : 2) : 0;
        // The weaker rating wins: an Adreno 650 with 4096 MB gives min(2, 1) = 1.
        return Math.min(gpuTier, memoryTier);
    }

    public static void syncTextureLimit(Context context) {
        try {
            // The marker sits in a "cache" directory beside the storage root and exists only while
            // the device rates weak; any file error is swallowed.
            File root = new File(HypeStoragePaths.rootWithSlash(context));
            File cache = new File(root.getParentFile(), "cache");
            File marker = new File(cache, "TEX_LOW.txt");
            if (detect(context) == 0) {
                cache.mkdirs();
                marker.createNewFile();
                return;
            }
            marker.delete();
        } catch (Throwable ignored) {}
    }

    public static String tierName(int tier) {
        if (tier <= 0) return "Fraco";
        return tier == 1 ? "Médio" : "Forte";
    }

    public static Map<Integer, Integer> recommended(int tier) {
        // Tiers outside 0..2 are clamped. Keys become numbers, so "client_20" becomes 1020 and
        // "ms_2" becomes 2, and these override the defaults with the same numbers.
        int safe = Math.max(0, Math.min(2, tier));
        Map<Integer, Integer> values = new LinkedHashMap<>(HypeGraphicsProfiles.defaultSettings());
        for (Object[] row : ROWS) {
            String key = (String) row[0];
            values.put(key.startsWith("client_") ? 1000 + Integer.parseInt(key.substring(7)) : Integer.parseInt(key.substring(3)),
                ((Integer) row[safe + 1]));
        }
        return values;
    }

    public static int applyOnce(Context context, SharedPreferences settings) {
        SharedPreferences guard = context.getSharedPreferences(DEVICE_PREFS, Context.MODE_PRIVATE);
        // Returns -1 once the marker is set, so later calls never overwrite settings changed
        // afterwards.
        if (guard.getBoolean(MARKER, false)) return -1;
        int tier = detect(context);
        SharedPreferences.Editor editor = settings.edit();
        for (Object[] row : ROWS) editor.putInt((String) row[0], (Integer) row[tier + 1]);
        // The settings are committed before the marker is written, so the marker is never recorded
        // ahead of the values.
        editor.commit();
        guard.edit().putBoolean(MARKER, true).putInt("graphics_tier", tier).commit();
        Log.i("HypeDeviceTier", "perfil do aparelho aplicado: tier=" + tier);
        return tier;
    }
}
