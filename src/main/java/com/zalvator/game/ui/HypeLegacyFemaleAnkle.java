/*
 * Blends a 256×256 target texture toward a source texture along a fixed set of paired line
 * segments, so colours along each target segment take on the colours along its matching source
 * segment. match decodes both images from encoded bytes and passes their ARGB pixel arrays to
 * matchPixels. It then re-encodes the adjusted target as PNG, and any decode, size or encode
 * failure returns the target bytes untouched. matchPixels reads only the original target pixels,
 * writes into a copy, and wraps every coordinate lookup around the texture edges.
 */
package com.zalvator.game.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

final class HypeLegacyFemaleAnkle {
    /**
     * SIZE is both the only accepted image width and height and the row stride of the pixel
     * arrays; RADIUS is the pixel distance at or beyond which no pixel changes.
     */
    private static final int SIZE = 256;
    private static final int RADIUS = 6;

    /**
     * Each row holds two segments in texture coordinates, as fractions of SIZE: columns 0–3 are
     * the source start x, y and end x, y, and columns 4–7 are the target start and end. Values
     * outside [0,1], such as the negative y values, still address the texture because index wraps
     * them.
     */
    private static final float[][] EDGES = {
        {0.03406214f,0.7966194f,0.07676814f,0.8044106f,0.0351722f,-0.20581174f,0.0778782f,-0.19802058f},
        {0.09637774f,0.8113494f,0.07676814f,0.8044106f,0.0974878f,-0.19108176f,0.0778782f,-0.19802058f},
        {0.27381223f,0.8007051f,0.31105402f,0.7996044f,0.2749223f,-0.20172608f,0.3121641f,-0.20282674f},
        {0.31105402f,0.7996044f,0.34369883f,0.7898601f,0.3121641f,-0.20282674f,0.3448089f,-0.21257102f},
        {0.43107632f,0.7918999f,0.47725782f,0.7930504f,0.4321864f,-0.21053123f,0.4783679f,-0.20938075f},
        {0.36080143f,0.78749514f,0.39288843f,0.78987527f,0.3619115f,-0.21493602f,0.3939985f,-0.21255589f},
        {0.40972403f,0.78985476f,0.43107632f,0.7918999f,0.4108341f,-0.21257639f,0.4321864f,-0.21053123f},
        {0.15797953f,0.8081806f,0.14023444f,0.8072829f,0.1590896f,-0.19425058f,0.1413445f,-0.19514823f},
        {0.14023444f,0.8072829f,0.12534013f,0.80816436f,0.1413445f,-0.19514823f,0.1264502f,-0.1942668f},
        {0.12534013f,0.80816436f,0.09637774f,0.8113494f,0.1264502f,-0.1942668f,0.0974878f,-0.19108176f},
        {0.22081673f,0.7984803f,0.19535594f,0.8102678f,0.2219268f,-0.20395088f,0.196466f,-0.19216335f},
        {0.19535594f,0.8102678f,0.17934623f,0.8065795f,0.196466f,-0.19216335f,0.1804563f,-0.19585168f},
        {0.27381223f,0.8007051f,0.24626184f,0.7988366f,0.2749223f,-0.20172608f,0.2473719f,-0.20359457f},
        {0.24626184f,0.7988366f,0.22081673f,0.7984803f,0.2473719f,-0.20359457f,0.2219268f,-0.20395088f},
        {0.39288843f,0.78987527f,0.40972403f,0.78985476f,0.3939985f,-0.21255589f,0.4108341f,-0.21257639f},
        {0.34369883f,0.7898601f,0.36080143f,0.78749514f,0.3448089f,-0.21257102f,0.3619115f,-0.21493602f},
        {0.17934623f,0.8065795f,0.15797953f,0.8081806f,0.1804563f,-0.19585168f,0.1590896f,-0.19425058f},
        {0.076735735f,0.8044367f,0.034029737f,0.7966455f,0.07662545f,0.8044794f,0.033919454f,0.79668826f},
        {0.47722563f,0.79307663f,0.43104413f,0.7919259f,0.47711536f,0.7931194f,0.43093386f,0.79196864f},
        {0.31102172f,0.7996305f,0.28695002f,0.8042904f,0.31091145f,0.79967326f,0.28683975f,0.8043332f},
        {0.34366652f,0.78988624f,0.31102172f,0.7996305f,0.34355626f,0.789929f,0.31091145f,0.79967326f},
        {0.43104413f,0.7919259f,0.40969172f,0.7898809f,0.43093386f,0.79196864f,0.40958145f,0.7899236f},
        {0.076735735f,0.8044367f,0.096345335f,0.8113755f,0.07662545f,0.8044794f,0.09623505f,0.81141824f},
        {0.096345335f,0.8113755f,0.12530774f,0.80819046f,0.09623505f,0.81141824f,0.12519746f,0.8082332f},
        {0.12530774f,0.80819046f,0.14020213f,0.80730915f,0.12519746f,0.8082332f,0.14009185f,0.8073519f},
        {0.14020213f,0.80730915f,0.15794724f,0.8082068f,0.14009185f,0.8073519f,0.15783696f,0.80824953f},
        {0.15794724f,0.8082068f,0.17931394f,0.8066056f,0.15783696f,0.80824953f,0.17920366f,0.8066483f},
        {0.17931394f,0.8066056f,0.22078434f,0.7985064f,0.17920366f,0.8066483f,0.22067405f,0.7985491f},
        {0.24622934f,0.7988627f,0.28695002f,0.8042904f,0.23745036f,0.7918069f,0.2540535f,0.78480214f},
        {0.36076912f,0.78752124f,0.34366652f,0.78988624f,0.36065885f,0.787564f,0.34355626f,0.789929f},
        {0.40969172f,0.7898809f,0.39285603f,0.7899015f,0.40958145f,0.7899236f,0.39274576f,0.78994423f},
        {0.39285603f,0.7899015f,0.36076912f,0.78752124f,0.39274576f,0.78994423f,0.36065885f,0.787564f},
        {0.22078434f,0.7985064f,0.24622934f,0.7988627f,0.22067405f,0.7985491f,0.23745036f,0.7918069f}
    };

    private HypeLegacyFemaleAnkle() {}

    /**
     * Returns either newly encoded PNG bytes or the target array itself. Both inputs must decode
     * to exactly SIZE by SIZE, and the source is only read.
     */
    static byte[] match(byte[] source, byte[] target) {
        if (source == null || target == null) return target;
        Bitmap sourceImage = null;
        Bitmap targetImage = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The bitmap must be mutable so setPixels can write into the decoded target; ARGB_8888
            // makes getPixels return full 8-bit channels.
            options.inMutable = true;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            sourceImage = BitmapFactory.decodeByteArray(source, 0, source.length, options);
            targetImage = BitmapFactory.decodeByteArray(target, 0, target.length, options);
            if (sourceImage == null
                    || targetImage == null
                    || sourceImage.getWidth() != SIZE
                    || sourceImage.getHeight() != SIZE
                    || targetImage.getWidth() != SIZE
                    || targetImage.getHeight() != SIZE) {
                return target;
            }
            int[] sourcePixels = new int[SIZE * SIZE];
            int[] targetPixels = new int[SIZE * SIZE];
            sourceImage.getPixels(sourcePixels, 0, SIZE, 0, 0, SIZE, SIZE);
            targetImage.getPixels(targetPixels, 0, SIZE, 0, 0, SIZE, SIZE);
            targetImage.setPixels(matchPixels(sourcePixels, targetPixels), 0, SIZE, 0, 0, SIZE, SIZE);
            ByteArrayOutputStream out = new ByteArrayOutputStream(target.length);
            // PNG is lossless, so the quality value has no effect; a false return falls back to
            // the original bytes.
            if (targetImage.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                return out.toByteArray();
            }
            return target;
        } catch (RuntimeException | OutOfMemoryError ignored) {
            return target;
        } finally {
            // Recycling in finally frees the bitmap memory on every path, including the early
            // size-mismatch return.
            if (sourceImage != null) sourceImage.recycle();
            if (targetImage != null) targetImage.recycle();
        }
    }

    /**
     * For every pixel within RADIUS of a target segment, finds the nearest point on that segment
     * and maps it by the same fraction t onto the source segment. It then adds the per-channel
     * colour difference, source sample minus target sample at those two points, to the pixel,
     * weighted by distance. Arrays are row-major SIZE*SIZE ARGB ints, and the input arrays are not
     * modified.
     */
    static int[] matchPixels(int[] sourcePixels, int[] targetPixels) {
        int[] result = targetPixels.clone();
        double radiusSquared = RADIUS * RADIUS;
        // Holds the squared distance from each pixel to the nearest segment seen so far. Starting
        // at RADIUS² means a pixel is written only when it is strictly closer than RADIUS. Only
        // the closest segment's adjustment survives, because a nearer segment later recomputes
        // result from the original target value.
        double[] distance = new double[targetPixels.length];
        Arrays.fill(distance, radiusSquared);
        for (float[] edge : EDGES) {
            // Subtracting 0.5 converts texture coordinates to pixel-index space, where pixel i is
            // centred at i; for example 0.5 maps to 127.5.
            double targetX0 = edge[4] * SIZE - 0.5;
            double targetY0 = edge[5] * SIZE - 0.5;
            // The segment direction is the wrapped difference, so a segment crossing the texture
            // border goes the short way round instead of spanning the whole image.
            double targetX1 = wrappedDelta(edge[6], edge[4]) * SIZE;
            double targetY1 = wrappedDelta(edge[7], edge[5]) * SIZE;
            double targetLengthSquared = targetX1 * targetX1 + targetY1 * targetY1;
            // A zero-length target segment would divide by zero in the projection below.
            if (targetLengthSquared == 0) continue;
            double targetX2 = targetX0 + targetX1;
            double targetY2 = targetY0 + targetY1;
            double sourceX0 = edge[0] * SIZE - 0.5;
            double sourceY0 = edge[1] * SIZE - 0.5;
            double sourceX1 = wrappedDelta(edge[2], edge[0]) * SIZE;
            double sourceY1 = wrappedDelta(edge[3], edge[1]) * SIZE;
            // This is the segment's bounding box grown by RADIUS; it may reach below 0 or past
            // SIZE-1, because index wraps those coordinates.
            int minY = (int)Math.floor(Math.min(targetY0, targetY2)) - RADIUS;
            int maxY = (int)Math.ceil(Math.max(targetY0, targetY2)) + RADIUS;
            int minX = (int)Math.floor(Math.min(targetX0, targetX2)) - RADIUS;
            int maxX = (int)Math.ceil(Math.max(targetX0, targetX2)) + RADIUS;
            for (int y = minY; y <= maxY; y++) {
                for (int x = minX; x <= maxX; x++) {
                    // Projects the pixel onto the segment, clamped so pixels past an endpoint
                    // measure to that endpoint. For a segment starting at (0,0) with direction
                    // (10,0), pixel (4,3) gives t=0.4, nearest point (4,0) and squared distance 9.
                    double t = Math.max(0, Math.min(1,
                        ((x - targetX0) * targetX1 + (y - targetY0) * targetY1) / targetLengthSquared));
                    double nearestTargetX = targetX0 + t * targetX1;
                    double nearestTargetY = targetY0 + t * targetY1;
                    double squared = (x - nearestTargetX) * (x - nearestTargetX)
                        + (y - nearestTargetY) * (y - nearestTargetY);
                    int pixel = index(x, y);
                    if (squared >= distance[pixel]) continue;
                    distance[pixel] = squared;
                    // Full strength near the edge, smoothly fading out towards the radius.
                    double strength = Math.min(1, (RADIUS - Math.sqrt(squared)) / 4.0);
                    // Smoothstep easing: strength is 1 within 2 pixels of the segment and falls to
                    // 0 at RADIUS. Distance 4 gives linear 0.5, which eases to 0.5; distance 5
                    // gives 0.25, which eases to 0.15625.
                    strength = strength * strength * (3 - 2 * strength);
                    // The same fraction t is used along the source segment, so start matches start
                    // and end matches end.
                    double sourceX = sourceX0 + t * sourceX1;
                    double sourceY = sourceY0 + t * sourceY1;
                    // Alpha is copied from the original pixel; only the three colour channels
                    // below are adjusted.
                    int value = targetPixels[pixel] & 0xFF000000;
                    // Shifts 0, 8 and 16 select the blue, green and red bytes of an ARGB int.
                    for (int shift = 0; shift <= 16; shift += 8) {
                        // Both samples are bilinear and read the unmodified arrays, so the delta
                        // does not depend on which segments were processed earlier.
                        double delta = sample(sourcePixels, sourceX, sourceY, shift)
                            - sample(targetPixels, nearestTargetX, nearestTargetY, shift);
                        int component = (int)Math.max(0, Math.min(255,
                            Math.round(channel(targetPixels[pixel], shift) + delta * strength)));
                        value |= component << shift;
                    }
                    result[pixel] = value;
                }
            }
        }
        return result;
    }

    // Difference of two texture coordinates, wrapped into [-0.5, 0.5).
    private static double wrappedDelta(double to, double from) {
        double delta = to - from;
        // For example, to 0.9 and from 0.1 give delta 0.8, and floor(1.3) is 1, so the result is
        // -0.2.
        return delta - Math.floor(0.5 + delta);
    }

    private static int index(int x, int y) {
        // floorMod maps negative and oversized coordinates back into range: x = -1 becomes column
        // 255 and y = 256 becomes row 0.
        return Math.floorMod(y, SIZE) * SIZE + Math.floorMod(x, SIZE);
    }

    /**
     * Bilinearly interpolates one channel between the four surrounding pixels, each wrapped
     * through index. At x = 10.25 the left column weighs 0.75 and the right column 0.25.
     */
    private static double sample(int[] pixels, double x, double y, int shift) {
        int x0 = (int)Math.floor(x);
        int y0 = (int)Math.floor(y);
        double fx = x - x0;
        double fy = y - y0;
        double top = channel(pixels[index(x0, y0)], shift) * (1 - fx)
            + channel(pixels[index(x0 + 1, y0)], shift) * fx;
        double bottom = channel(pixels[index(x0, y0 + 1)], shift) * (1 - fx)
            + channel(pixels[index(x0 + 1, y0 + 1)], shift) * fx;
        return top * (1 - fy) + bottom * fy;
    }

    private static int channel(int pixel, int shift) {
        // An unsigned shift followed by the mask yields 0–255 even when alpha sets the sign bit.
        return (pixel >>> shift) & 0xFF;
    }
}
