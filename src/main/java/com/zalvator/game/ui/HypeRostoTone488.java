/*
 * Recolors a 512x512 face texture from one skin tone to another in CIELAB space, and keeps a small
 * immutable selection record. rgbToLab and labToRgb convert through linear sRGB and XYZ with a D65
 * white. recolor uses them on each masked pixel, moving each channel relative to a reference Lab
 * colour and then adding an optional vitiligo offset. decodeLow, mix and weights build 64x64 Lab
 * grids and blend them, and the static tables map each full-size coordinate to two grid cells plus
 * a blend fraction. Sel normalises skin, tone and three slots, and round-trips through one line of
 * text.
 */
package com.zalvator.game.ui;

import java.util.Arrays;

final class HypeRostoTone488 {
    static final int S = 512;
    static final String[] TONES = {null, "whi", "lat", "ara", "pak", "chi", "bla"};
    static final int MAX_SKIN = 142;
    static final int FACES = 45;
    static final int FIRST = 47;

    /**
     * Side of the low-resolution grid; with S at 512, each grid cell spans S / LOW = 8 full-size
     * pixels.
     */
    static final int LOW = 64;
    private static final int[] lowIndex = new int[S];
    private static final int[] highIndex = new int[S];
    private static final double[] fractions = new double[S];
    // Branco de referência D65.
    private static final double WHITE_X = 0.95047, WHITE_Y = 1.00000, WHITE_Z = 1.08883;

    static {
        // Maps pixel centres onto grid centres with p = (i + 0.5) / 8 - 0.5. For i = 4, p =
        // 0.0625, giving cells 0 and 1 with fraction 0.0625. For i = 511, p = 63.4375 and both
        // cells clamp to 63.
        for (int i = 0; i < S; i++) {
            double p = (i + .5d) / (S / LOW) - .5d;
            double b = Math.floor(p);
            lowIndex[i] = (int) clip(b, 0d, LOW - 1d);
            highIndex[i] = Math.min(lowIndex[i] + 1, LOW - 1);
            fractions[i] = clip(p - b, 0d, 1d);
            // For i = 0..3, p is negative, so these edge pixels take cell 0 alone. For i = 0 the
            // clipped fraction would otherwise be 0.5625 of cell 1.
            if (p < 0d) fractions[i] = 0d;
        }
    }

    private HypeRostoTone488() {
    }

    /**
     * Tones 1 to 6 are plain bases and 7 to 11 are their vitiligo variants; 0 and every other
     * value is rejected.
     */
    static boolean valid(int tone) {
        return tone >= 1 && tone <= 11;
    }

    static boolean vitiligo(int tone) {
        return tone >= 7 && tone <= 11;
    }

    static String name(int tone) {
        int base = base(tone);
        return base >= 1 && base <= 6 ? TONES[base] : null;
    }

    /**
     * Returns 0 when value is null or not listed, which valid treats as no tone.
     */
    static int id(String value) {
        for (int i = 1; i < TONES.length; i++) if (TONES[i].equals(value)) return i;
        return 0;
    }

    private static double linearize(double v) {
        return v <= .04045d ? v / 12.92d : Math.pow((v + .055d) / 1.055d, 2.4d);
    }

    private static double gammaEncode(double v) {
        return v <= .0031308d ? v * 12.92d : 1.055d * Math.pow(v, 1.d / 2.4d) - .055d;
    }

    private static double labForward(double t) {
        return t > .008856d ? Math.cbrt(t) : t * 7.787d + .13793103448275862d;
    }

    private static double labInverse(double t) {
        double cube = t * t * t;
        return cube > .008856d ? cube : (t - .13793103448275862d) / 7.787d;
    }

    /**
     * Writes L*, a*, b* into o[i..i+2] from channel values in 0..255; white (255, 255, 255) gives
     * about L* 100, a* 0, b* 0.
     */
    static void rgbToLab(double r, double g, double b, double[] o, int i) {
        double lr = linearize(r / 255.d), lg = linearize(g / 255.d), lb = linearize(b / 255.d);
        double x = labForward((.4124564d * lr + .3575761d * lg + .1804375d * lb) / WHITE_X);
        double y = labForward((.2126729d * lr + .7151522d * lg + .0721750d * lb) / WHITE_Y);
        double z = labForward((.0193339d * lr + .1191920d * lg + .9503041d * lb) / WHITE_Z);
        o[i] = 116.d * y - 16.d;
        o[i + 1] = 500.d * (x - y);
        o[i + 2] = 200.d * (y - z);
    }

    /**
     * Out-of-gamut colours are clamped in linear light and again to 0..255, so o always holds
     * in-range but unrounded channel values.
     */
    static void labToRgb(double l, double a, double s, double[] o, int i) {
        double fy = (l + 16.d) / 116.d;
        double x = labInverse(fy + a / 500.d) * WHITE_X;
        double y = labInverse(fy) * WHITE_Y;
        double z = labInverse(fy - s / 200.d) * WHITE_Z;
        double lr = clip(3.2404542d * x - 1.5371385d * y - .4985314d * z, 0d, 1d);
        double lg = clip(-.9692660d * x + 1.8760108d * y + .0415560d * z, 0d, 1d);
        double lb = clip(.0556434d * x - .2040259d * y + 1.0572252d * z, 0d, 1d);
        o[i] = clip(255.d * gammaEncode(lr), 0d, 255d);
        o[i + 1] = clip(255.d * gammaEncode(lg), 0d, 255d);
        o[i + 2] = clip(255.d * gammaEncode(lb), 0d, 255d);
    }

    /**
     * Red holds L* scaled by 2.55, while green and blue hold a* and b* as (byte - 128) / 2; alpha
     * is ignored. For example, 0xFFFF8080 decodes to L* 100, a* 0, b* 0.
     */
    static double[] decodeLow(int[] pixels) {
        if (pixels == null || pixels.length != LOW * LOW) throw new IllegalArgumentException("low != 64x64");
        double[] out = new double[LOW * LOW * 3];
        for (int i = 0; i < pixels.length; i++) {
            int argb = pixels[i], base = i * 3;
            out[base] = ((argb >>> 16) & 255) / 2.55d;
            out[base + 1] = (((argb >>> 8) & 255) - 128.d) / 2.d;
            out[base + 2] = ((argb & 255) - 128.d) / 2.d;
        }
        return out;
    }

    /**
     * weights must be at least as long as layers, and each layer at least LOW*LOW*3 long; a zero
     * weight skips its layer entirely.
     */
    static double[] mix(double[][] layers, double[] weights) {
        double[] out = new double[LOW * LOW * 3];
        for (int l = 0; l < layers.length; l++) {
            if (weights[l] == 0.d) continue;
            for (int i = 0; i < out.length; i++) out[i] += layers[l][i] * weights[l];
        }
        return out;
    }

    private static double interpolate(double[] grid, int row, int column, int channel) {
        double xf = fractions[row], yf = fractions[column];
        int x0 = lowIndex[row] * LOW, x1 = highIndex[row] * LOW, y0 = lowIndex[column], y1 = highIndex[column];
        double top = grid[(x0 + y0) * 3 + channel] * (1.d - xf) + grid[(x1 + y0) * 3 + channel] * xf;
        double bottom = grid[(x0 + y1) * 3 + channel] * (1.d - xf) + grid[(x1 + y1) * 3 + channel] * xf;
        return top * (1.d - yf) + bottom * yf;
    }

    /**
     * Only pixels flagged in mask are recoloured. All other pixels are copied with alpha forced
     * opaque. So is the whole image when the tone's base name already equals name and no vitiligo
     * is needed.
     */
    static int[] recolor(int[] pixels, String name, double[] referenceLab, double[] averageB, int tone,
                         double[] targetLab, double[] averageA, int[] vitiligoPixels, boolean[] mask,
                         double[] limits) {
        if (pixels == null || pixels.length != S * S || mask == null || mask.length != pixels.length
                || limits == null || limits.length != pixels.length) throw new IllegalArgumentException("rosto: tamanho");
        if (!valid(tone)) throw new IllegalArgumentException("rosto: tom");
        boolean needsVitiligo = vitiligo(tone);
        if (needsVitiligo && (vitiligoPixels == null || vitiligoPixels.length != pixels.length))
            throw new IllegalArgumentException("rosto: vitiligo");
        boolean sameSkin = name(tone).equals(name), notVitiligo = !needsVitiligo;
        int[] out = new int[pixels.length];
        if (sameSkin && notVitiligo) {
            for (int i = 0; i < pixels.length; i++) out[i] = 0xff000000 | pixels[i];
            return out;
        }
        // Ganho de L* limitado a [0,60; 1,35]; o chroma nunca é ampliado.
        double lightGain = !sameSkin ? clip(Math.sqrt(targetLab[0] / Math.max(referenceLab[0], .001d)),
                .60d, 1.35d) : 0.d;
        double chromaGain = !sameSkin ? Math.min(lightGain, 1.d) : 0.d;
        double[] lab = new double[3], rgb = new double[3];
        for (int y = 0, p = 0; y < S; y++) for (int x = 0; x < S; x++, p++) {
            int argb = pixels[p], red = (argb >>> 16) & 255, green = (argb >>> 8) & 255, blue = argb & 255;
            if (!mask[p]) {
                out[p] = 0xff000000 | (red << 16) | (green << 8) | blue;
                continue;
            }
            rgbToLab(red, green, blue, lab, 0);
            if (!sameSkin) {
                for (int c = 0; c < 3; c++) {
                    double gain = c == 0 ? lightGain : chromaGain;
                    // Keeps the pixel's offset from the reference colour but re-centres it on the
                    // target. With gain 0.67, reference L* 90, target 40 and pixel L* 84, the new
                    // L* is 40 + (-6)(0.67) ≈ 36.
                    double corrected = targetLab[c] + (lab[c] - referenceLab[c]) * gain;
                    // As tabelas são interpoladas, mas o resultado não entra na cor final.
                    interpolate(averageA, y, x, c);
                    interpolate(averageB, y, x, c);
                    lab[c] = corrected;
                }
            }
            if (needsVitiligo) {
                // The vitiligo texture's alpha is the blend weight, and each colour byte is an
                // offset of (byte - 128) / 2. With alpha 255, a red byte of 160 adds 16 to the
                // already-shifted L*.
                int v = vitiligoPixels[p], amount = (v >>> 24) & 255;
                double weight = amount / 255.d;
                lab[0] += (((v >>> 16) & 255) - 128.d) / 2.d * weight;
                lab[1] += (((v >>> 8) & 255) - 128.d) / 2.d * weight;
                lab[2] = ((v & 255) - 128.d) / 2.d * weight + lab[2];
            }
            labToRgb(lab[0], lab[1], lab[2], rgb, 0);
            out[p] = 0xff000000 | (toChannel(rgb[0]) << 16) | (toChannel(rgb[1]) << 8) | toChannel(rgb[2]);
        }
        return out;
    }

    private static int toChannel(double value) {
        return (int) clip(Math.rint(value), 0d, 255d);
    }

    /**
     * The three weights always sum to 1; with x 0.25 and y 0.5 they are 0.375, 0.125 and 0.5.
     */
    static double[] weights(double x, double y) {
        return new double[]{(1.d - x) * (1.d - y), x * (1.d - y), y};
    }

    /**
     * Maps vitiligo tones 7..11 to bases 1, 2, 4, 5 and 6, so base 3 has no vitiligo variant; any
     * other value, valid or not, is returned unchanged.
     */
    static int base(int tone) {
        return tone == 7 ? 1 : tone == 8 ? 2 : tone == 9 ? 4 : tone == 10 ? 5 : tone == 11 ? 6 : tone;
    }

    private static double clip(double value, double low, double high) {
        return value < low ? low : value > high ? high : value;
    }

    /**
     * Immutable: the constructor copies and normalises every value, and the with methods build new
     * instances.
     */
    static final class Sel {
        static final Sel NONE = new Sel(0, 0, null);
        final int skin, tone;
        final int[] slots;

        Sel(int skin, int tone, int[] slots) {
            this.skin = skin == 0 || skin >= FIRST && skin <= MAX_SKIN ? skin : 0;
            this.tone = tone >= 0 && tone <= 11 ? tone : 0;
            this.slots = new int[3];
            for (int i = 0; i < 3; i++) {
                // Missing entries read as -1, and any slot outside 0..46 becomes 0. So {5, 50} is
                // stored as {5, 0, 0}.
                int slot = slots != null && i < slots.length ? slots[i] : -1;
                this.slots[i] = slot >= 0 && slot <= 46 ? slot : 0;
            }
        }

        boolean active() {
            return skin > 0 || tone > 0;
        }

        /**
         * A null others array counts as holding no shape slots.
         */
        boolean empty(int[] others) {
            if (active()) return false;
            for (int i = 0; i < 3 && others != null && i < others.length; i++) if (shape(others[i])) return false;
            return true;
        }

        Sel withSkin(int value) {
            return new Sel(value, tone, slots);
        }

        Sel withTone(int value) {
            return new Sel(skin, value, slots);
        }

        Sel withSlot(int index, int value) {
            int[] next = slots.clone();
            next[index] = value;
            return new Sel(skin, tone, next);
        }

        int skinParent(int slot, int requested) {
            return requested <= 46 ? requested : slots[slot];
        }

        String format() {
            return skin + " " + tone + " " + slots[0] + " " + slots[1] + " " + slots[2] + "\n";
        }

        /**
         * Accepts exactly five whitespace-separated integers; null, another count or a non-number
         * yields NONE. Values pass through the constructor, so parse(format()) returns an equal
         * Sel.
         */
        static Sel parse(String value) {
            if (value == null) return NONE;
            String[] parts = value.trim().split("\\s+");
            if (parts.length != 5) return NONE;
            try {
                int[] n = new int[5];
                for (int i = 0; i < n.length; i++) n[i] = Integer.parseInt(parts[i]);
                return new Sel(n[0], n[1], new int[]{n[2], n[3], n[4]});
            } catch (NumberFormatException ignored) {
                return NONE;
            }
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Sel && ((Sel) other).skin == skin && ((Sel) other).tone == tone
                    && Arrays.equals(((Sel) other).slots, slots);
        }

        @Override
        public int hashCode() {
            return skin * 31 + tone * 7 + Arrays.hashCode(slots);
        }

        @Override
        public String toString() {
            return format().trim();
        }
    }

    /**
     * Stored slots never exceed 46, so this can only match raw values, such as those passed to
     * empty.
     */
    static boolean shape(int slot) {
        return slot >= FIRST;
    }

    static int maxShape(boolean online) {
        return online ? 51 : 52;
    }
}
