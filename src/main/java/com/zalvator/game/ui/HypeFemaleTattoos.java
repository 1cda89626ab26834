/*
 * Prepares a female character's tattoo outputs. It encodes and parses FTSEL1 selection text and
 * has the bundle compose the chosen layers. Body ink is wrapped in a fixed-size wire packet with
 * an FHINK1 manifest that hashes packet and selection, and head ink is alpha-composited over a
 * 512-pixel head texture. build is the entry point: when body ink exists it also derives a
 * skin-atlas selection that forces the upper atlas and captures the prior atlas text as an FTSKB1
 * backup, and when no body ink remains it hands that backup back for restoration. The path
 * constants name each output file and the byte limits bound what each reader accepts.
 */
package com.zalvator.game.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Splits a tattoo selection into body ink, sent as the FHINK1 packet, and
 * head ink, alpha-composited over the 512x512 female head texture locally.
 */
final class HypeFemaleTattoos {

    static final String SELECTION_FILE = "female-local-input/female-tattoo-selection.txt";
    /**
     * Shared by encode and parse, so any text encode returns is also within the size parse
     * accepts.
     */
    static final int MAX_SELECTION_BYTES = 8192;
    static final String SKIN_SELECTION_FILE = "female-local-input/female-skin-selection.txt";
    /**
     * Bounds the payload decodeSkinBefore accepts after its 9-byte header; atlasSkinSelection
     * applies the same 256 as a literal.
     */
    static final int SKIN_SELECTION_MAX_BYTES = 256;
    static final String SKIN_BEFORE_FILE = "female-local-input/female-tattoo-skin-before.txt";
    /**
     * Holds the 9-byte FTSKB1 header plus a 256-byte payload (265 bytes); decodeSkinBefore
     * enforces both limits.
     */
    static final int SKIN_BEFORE_MAX_BYTES = 512;
    static final String MANIFEST_FILE = "female-local-input/female-tattoo-ink.txt";
    static final int MANIFEST_READ_LIMIT = 256;
    static final String PACKET_FILE = "female-local-input/female-tattoo-body.ink";

    /**
     * Fixed FHINK1 line length: 7 for "FHINK1 ", one flag digit, a space, 16 hex digits, a space,
     * 16 hex digits and a newline give 43; %016x pads to 16 and a 64-bit value never needs more.
     */
    static final int MANIFEST_BYTES = 43;
    /**
     * Exact length build demands from HypeTattooWire.packet for 1024-side body ink; any other
     * length aborts the build with an IOException.
     */
    static final int PACKET_BYTES = 4194328;

    /**
     * Upper bound on selections for both encode and parse.
     */
    static final int MAX_LAYERS = 128;
    /**
     * Value of ListEntry.zone that hasHead treats as head ink.
     */
    static final int ZONE_HEAD = 1;
    /**
     * Required width and height of both the head base and the head ink raster in overHead.
     */
    static final int HEAD_SIDE = 512;

    private HypeFemaleTattoos() {
    }

    /**
     * Result of build; each array stays null when its output isn't produced, and restoreSkin with
     * a null restoredSkin means the backup recorded that no atlas existed before.
     */
    static final class Output {

        byte[] selection;
        byte[] headInk;
        byte[] packet;
        byte[] skinSelection;
        byte[] skinBefore;
        boolean restoreSkin;
        byte[] restoredSkin;
        byte[] manifest;
    }

    /**
     * Delegates bundle loading to HypeFemaleTattooPilot.readDevice, passing the file unchanged.
     */
    static HypeTattooComposer.Bundle read(File oldest) throws Exception {
        return HypeFemaleTattooPilot.readDevice(oldest);
    }

    /**
     * Writes the header "FTSEL1\n" then one "id opacity" line per selection in list order,
     * throwing rather than dropping a bad entry. An empty list gives just the 7-byte header, which
     * parse turns back into an empty list. Example: id aaaaaaaaaaaaaaaaaaaaaaaa at opacity 0.5
     * adds the 29-byte line "aaaaaaaaaaaaaaaaaaaaaaaa 0.5\n".
     */
    static byte[] encode(List<HypeTattooComposer.Selection> selections)
            throws IOException {
        if (selections == null || selections.size() > MAX_LAYERS) {
            throw new IOException("Too many tattoos");
        }
        StringBuilder out = new StringBuilder("FTSEL1\n");
        HashSet<String> unique = new HashSet<>();
        for (HypeTattooComposer.Selection selection : selections) {
            // Ids must be exactly 24 lowercase hex characters and unique in the list; the opacity
            // tests are negated so NaN, which fails every comparison, is rejected along with
            // values outside 0..1.
            if (selection == null || !selection.id.matches("[0-9a-f]{24}")
                    || !unique.add(selection.id)
                    || !(selection.opacity >= 0.0) || !(selection.opacity <= 1.0)) {
                throw new IOException("Invalid tattoo selection");
            }
            // Double.toString may print exponent form (0.0001 becomes 1.0E-4), which
            // Double.parseDouble in parse reads back to the same value.
            out.append(selection.id)
                    .append(' ')
                    .append(Double.toString(selection.opacity))
                    .append('\n');
        }
        byte[] encoded = out.toString().getBytes(StandardCharsets.US_ASCII);
        // Checked after building because the length depends on each opacity's printed width.
        if (encoded.length > MAX_SELECTION_BYTES) {
            throw new IOException("Tattoo selection too large");
        }
        return encoded;
    }

    /**
     * Inverse of encode that returns null instead of throwing on any malformed input: wrong size,
     * missing header, a bad or duplicate id, an unparsable or out-of-range opacity, or more than
     * MAX_LAYERS lines. The minimum length of 7 is the header alone, which yields an empty list.
     */
    static List<HypeTattooComposer.Selection> parse(byte[] bytes) {
        if (bytes == null || bytes.length < 7 || bytes.length > MAX_SELECTION_BYTES) {
            return null;
        }
        String text = new String(bytes, StandardCharsets.US_ASCII);
        if (!text.startsWith("FTSEL1\n")) {
            return null;
        }
        List<HypeTattooComposer.Selection> out = new ArrayList<>();
        HashSet<String> unique = new HashSet<>();
        // Limit -1 keeps trailing empty strings; blank lines, including the one after the final
        // newline, are then skipped.
        for (String line : text.substring("FTSEL1\n".length()).split("\n", -1)) {
            if (line.isEmpty()) {
                continue;
            }
            // A double or trailing space produces an extra part, so such a line fails the two-part
            // test.
            String[] parts = line.split(" ");
            if (parts.length != 2 || !parts[0].matches("[0-9a-f]{24}")
                    || !unique.add(parts[0])) {
                return null;
            }
            double opacity;
            try {
                // parseDouble also accepts forms such as "NaN" or "1e-3"; the range check below
                // decides which are kept.
                opacity = Double.parseDouble(parts[1]);
            } catch (NumberFormatException ignored) {
                return null;
            }
            if (!(opacity >= 0.0) || !(opacity <= 1.0)) {
                return null;
            }
            out.add(new HypeTattooComposer.Selection(parts[0], opacity));
            // Checked after adding, so the list is rejected as soon as a 129th line appears.
            if (out.size() > MAX_LAYERS) {
                return null;
            }
        }
        return out;
    }

    /**
     * Builds a compact key: "t", then per selection the first six id characters, a colon, the
     * opacity in rounded thousandths and a comma. Example: ids starting abc123 at 0.5 and def456
     * at 0.25 give "tabc123:500,def456:250,"; an empty list gives "t". Selections whose ids share
     * six leading characters and whose opacities round alike produce equal text.
     */
    static String signature(List<HypeTattooComposer.Selection> selections) {
        StringBuilder out = new StringBuilder("t");
        for (HypeTattooComposer.Selection selection : selections) {
            out.append(selection.id, 0, 6)
                    .append(':')
                    .append(Math.round(selection.opacity * 1000.0))
                    .append(',');
        }
        return out.toString();
    }

    /**
     * True when any selected id's first matching bundle entry lies in the head zone. Each
     * selection stops at the first entry with its id, so later entries with that id are never
     * consulted; ids missing from the bundle are skipped and null inputs give false.
     */
    static boolean hasHead(
            HypeTattooComposer.Bundle bundle,
            List<HypeTattooComposer.Selection> selections
    ) {
        if (bundle == null || selections == null) {
            return false;
        }
        for (HypeTattooComposer.Selection selection : selections) {
            for (HypeTattooComposer.ListEntry entry : bundle.entries()) {
                if (entry.id.equals(selection.id)) {
                    if (entry.zone == ZONE_HEAD) {
                        return true;
                    }
                    break;
                }
            }
        }
        return false;
    }

    /**
     * Produces every output for one selection state. A non-empty list is encoded and composed;
     * when body ink results, the packet and a skin-atlas selection are built, and the manifest is
     * written for any non-empty list. With body ink, a skin backup is captured only if a new atlas
     * selection is needed and none was passed in. Without body ink, a passed-in backup is decoded
     * and returned for restoration, and a corrupt one throws.
     */
    static Output build(
            HypeTattooComposer.Bundle bundle,
            List<HypeTattooComposer.Selection> selections,
            byte[] skinAtlas,
            byte[] skinBackup
    ) throws Exception {
        Output output = new Output();
        // A null or empty list means no tattoos: nothing is encoded or composed and control falls
        // to the restore branch.
        boolean active = selections != null && !selections.isEmpty();
        boolean hasBody = false;
        if (active) {
            output.selection = encode(selections);
            HypeTattooComposer.Result result = bundle.compose(selections);
            output.headInk = result.headInkPNG512;
            if (result.bodyInkPNG1024 != null) {
                hasBody = true;
                output.packet = HypeTattooWire.packet(
                        result.bodyInkPNG1024,
                        1024
                );
                if (output.packet.length != PACKET_BYTES) {
                    throw new IOException("Unexpected body packet size");
                }
                // Null here means the atlas already selects the upper atlas, which later also
                // suppresses the backup.
                output.skinSelection = atlasSkinSelection(skinAtlas);
            }
            // Written even without body ink, in which case packet is null and the manifest carries
            // flag 0 and a zero packet hash.
            output.manifest = manifest(
                    output.packet,
                    output.selection
            );
        }
        if (hasBody) {
            // Captures the raw incoming atlas text, not the new selection, and a backup passed in
            // is never replaced here.
            if (output.skinSelection != null && skinBackup == null) {
                output.skinBefore = encodeSkinBefore(skinAtlas);
            }
            return output;
        }
        if (skinBackup == null) {
            return output;
        }
        // Single-slot array acting as an out parameter for decodeSkinBefore.
        byte[][] atlas = new byte[1][];
        if (!decodeSkinBefore(skinBackup, atlas)) {
            throw new IOException("Invalid skin backup");
        }
        // restoredSkin is null when the backup was the bare "FTSKB1 0\n" form.
        output.restoreSkin = true;
        output.restoredSkin = atlas[0];
        return output;
    }

    /**
     * Prefixes the atlas with a 9-byte header whose digit records whether an atlas existed:
     * "FTSKB1 0\n" alone for null, otherwise "FTSKB1 1\n" followed by the atlas bytes unchanged.
     * Example: a 60-byte atlas becomes a 69-byte backup. An empty atlas or one over
     * SKIN_SELECTION_MAX_BYTES, which atlasSkinSelection reads as none, is recorded as none, so
     * decodeSkinBefore always reads the backup back.
     */
    static byte[] encodeSkinBefore(byte[] skinAtlas) {
        if (skinAtlas != null && (skinAtlas.length == 0 || skinAtlas.length > SKIN_SELECTION_MAX_BYTES)) {
            skinAtlas = null;
        }
        byte[] header = (skinAtlas == null
                ? "FTSKB1 0\n"
                : "FTSKB1 1\n").getBytes(StandardCharsets.US_ASCII);
        if (skinAtlas == null) {
            return header;
        }
        byte[] encoded = new byte[header.length + skinAtlas.length];
        System.arraycopy(header, 0, encoded, 0, header.length);
        System.arraycopy(
                skinAtlas,
                0,
                encoded,
                header.length,
                skinAtlas.length
        );
        return encoded;
    }

    /**
     * Accepts exactly two forms: "FTSKB1 0\n" with nothing after it, putting null in out[0], or
     * "FTSKB1 1\n" followed by 1 to SKIN_SELECTION_MAX_BYTES bytes, putting a copy of them in
     * out[0]. Anything else returns false and leaves out untouched; out must have at least one
     * slot.
     */
    static boolean decodeSkinBefore(byte[] backup, byte[][] out) {
        if (backup == null || backup.length < 9
                || backup.length > SKIN_BEFORE_MAX_BYTES) {
            return false;
        }
        String header = new String(backup, 0, 9, StandardCharsets.US_ASCII);
        if (header.equals("FTSKB1 0\n") && backup.length == 9) {
            out[0] = null;
            return true;
        }
        if (header.equals("FTSKB1 1\n") && backup.length != 9
                && backup.length - 9 <= SKIN_SELECTION_MAX_BYTES) {
            out[0] = Arrays.copyOfRange(backup, 9, backup.length);
            return true;
        }
        return false;
    }

    /**
     * One fixed-length line: a flag for whether a body packet exists, the packet's
     * HypeTattooWire.fnv hash (zero when absent) and the selection's hash, each as 16 hex digits.
     */
    static byte[] manifest(byte[] packet, byte[] selection) {
        String text = String.format(
                Locale.ROOT,
                "FHINK1 %d %016x %016x\n",
                packet == null ? 0 : 1,
                packet == null ? 0L : HypeTattooWire.fnv(packet),
                HypeTattooWire.fnv(selection)
        );
        byte[] encoded = text.getBytes(StandardCharsets.US_ASCII);
        // Confirms the line matches MANIFEST_BYTES exactly before it is returned.
        if (encoded.length != MANIFEST_BYTES) {
            throw new IllegalStateException("FHINK1 framing");
        }
        return encoded;
    }

    /**
     * Rewrites skin-atlas text so it selects the upper atlas: the result always has enabled=1,
     * upper=4 and upperAtlas=1, keeping lower and lowerAtlas only when the input is well formed
     * and holds an allowed pair, else using -1 and 0. Returns null when well-formed input already
     * has enabled=1, upper=4 and upperAtlas=1. Example: "lower=15\nlowerAtlas=1" keeps 15 and 1,
     * while null or 300 bytes of input give the defaults.
     */
    static byte[] atlasSkinSelection(byte[] atlas) {
        String lower = "-1";
        String lowerAtlas = "0";
        boolean malformed = atlas == null
                || atlas.length <= 0
                || atlas.length > 256;
        if (!malformed) {
            String lines = new String(atlas, StandardCharsets.US_ASCII);
            String[] parts = lines.split("\n");
            String enabled = null;
            String upper = null;
            String upperAtlas = null;
            String parsedLower = null;
            String parsedLowerAtlas = null;
            for (String part : parts) {
                // Accepts CRLF as well as LF line endings.
                if (part.endsWith("\r")) {
                    part = part.substring(0, part.length() - 1);
                }
                if (part.isEmpty()) {
                    continue;
                }
                // Only the first '=' splits, so a value may contain '='; a non-empty line without
                // one marks the whole input malformed. A repeated key keeps its last value.
                int separator = part.indexOf('=');
                if (separator < 0) {
                    malformed = true;
                    break;
                }
                String key = part.substring(0, separator);
                String value = part.substring(separator + 1);
                if (key.equals("lower")) {
                    parsedLower = value;
                } else if (key.equals("lowerAtlas")) {
                    parsedLowerAtlas = value;
                } else if (key.equals("enabled")) {
                    enabled = value;
                } else if (key.equals("upper")) {
                    upper = value;
                } else if (key.equals("upperAtlas")) {
                    upperAtlas = value;
                } else {
                    // Any key outside the five known ones makes the input malformed.
                    malformed = true;
                    break;
                }
            }
            if (!malformed) {
                // Allowed pairs are lower -1 with lowerAtlas 0, or lower 15 with lowerAtlas 0 or
                // 1; an absent lower or lowerAtlas stays null and fails these tests.
                if (!("-1".equals(parsedLower) || "15".equals(parsedLower))
                        || !("0".equals(parsedLowerAtlas)
                        || "1".equals(parsedLowerAtlas))
                        || ("1".equals(parsedLowerAtlas)
                        && "-1".equals(parsedLower))) {
                    malformed = true;
                } else if ("1".equals(enabled) && "4".equals(upper)
                        && "1".equals(upperAtlas)) {
                    // Upper atlas already selected; nothing to change.
                    return null;
                } else {
                    lower = parsedLower;
                    lowerAtlas = parsedLowerAtlas;
                }
            }
        }
        // Key order is fixed whatever order the input used.
        String out = "enabled=1\n"
                + "upper=4\n"
                + "lower=" + lower + "\n"
                + "upperAtlas=1\n"
                + "lowerAtlas=" + lowerAtlas + "\n";
        return out.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * Returns base unchanged, possibly null, when there is no head ink. Otherwise takes the base
     * from the bytes or, if those are null, from baseFile (a regular file of at most 8 MiB),
     * obtains its pixels, composites the 512x512 ink over them and returns a new PNG.
     */
    static byte[] overHead(byte[] base, File baseFile, byte[] headInk)
            throws IOException {
        if (headInk == null) {
            return base;
        }
        byte[] source = base;
        if (source == null) {
            if (baseFile == null || !baseFile.isFile()
                    || baseFile.length() > 8L * 1024 * 1024) {
                throw new IOException("Female base head missing");
            }
            source = Files.readAllBytes(baseFile.toPath());
        }
        // HypeFemaleFaceFast.pixelsIfLast is tried first; when it returns null, decodeAny decodes
        // the base and demands 512x512 ARGB_8888.
        int[] pixels = HypeFemaleFaceFast.pixelsIfLast(source);
        if (pixels == null) {
            pixels = decodeAny(source, HEAD_SIDE);
        }
        HypeTattooComposer.Raster ink = HypeTattooComposer.decode(headInk);
        // Verified so over can pair ink and base pixels by the same index.
        if (ink.width != HEAD_SIDE || ink.height != HEAD_SIDE) {
            throw new IOException("Head ink size");
        }
        over(pixels, ink.argb);
        return encodeRgba(pixels, HEAD_SIDE);
    }

    /**
     * Source-over compositing of straight-alpha ARGB ink onto base, in place; ink must be at least
     * base.length long. Output alpha is sa + da*(255-sa)/255 rounded, and each channel is the
     * alpha-weighted average of ink and base, rounded by adding half the divisor. Example: ink
     * 0x80FF0000 over opaque white gives total 65025, red 255, green and blue 127, alpha 255, so
     * 0xFFFF7F7F.
     */
    static void over(int[] base, int[] ink) {
        for (int i = 0; i < base.length; i++) {
            int s = ink[i];
            int d = base[i];
            int sa = s >>> 24;
            int da = d >>> 24;
            // Fully transparent ink keeps the base pixel, except that a fully transparent base
            // pixel is set to 0, clearing its color bits.
            if (sa == 0) {
                if (da == 0) {
                    base[i] = 0;
                }
                continue;
            }
            // total is at least 255 here because sa is at least 1, so the divisions below never
            // divide by zero.
            long s255 = sa * 255L;
            long d255 = da * (255L - sa);
            long total = s255 + d255;
            long half = total / 2L;
            int red = (int) (((s >>> 16 & 255) * s255
                    + (d >>> 16 & 255) * d255
                    + half)
                    / total);
            int green = (int) (((s >>> 8 & 255) * s255
                    + (d >>> 8 & 255) * d255
                    + half)
                    / total);
            int blue = (int) (((s & 255) * s255
                    + (d & 255) * d255
                    + half)
                    / total);
            int alpha = (int) ((total + 127L) / 255L);
            base[i] = alpha << 24 | red << 16 | green << 8 | blue;
        }
    }

    /**
     * Decodes at native size without premultiplying so getPixels returns the straight-alpha values
     * over expects. A failed decode, a size other than side x side, another config, or a bitmap
     * still marked premultiplied with alpha all throw; the bitmap is recycled in every case.
     */
    private static int[] decodeAny(byte[] bytes, int side) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        options.inPremultiplied = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapFactory.decodeByteArray(
                bytes,
                0,
                bytes.length,
                options
        );
        if (bitmap == null) {
            throw new IOException("Female head base not decodable");
        }
        try {
            if (bitmap.getWidth() != side || bitmap.getHeight() != side
                    || bitmap.getConfig() != Bitmap.Config.ARGB_8888
                    || (bitmap.hasAlpha() && bitmap.isPremultiplied())) {
                throw new IOException("Female head base must be 512 RGBA");
            }
            int[] pixels = new int[side * side];
            bitmap.getPixels(pixels, 0, side, 0, 0, side, side);
            return pixels;
        } finally {
            bitmap.recycle();
        }
    }

    /**
     * Encodes through HypeFemaleFaceCore.encodePng and rejects results over 4 MiB.
     */
    private static byte[] encodeRgba(int[] pixels, int side) throws IOException {
        byte[] png = HypeFemaleFaceCore.encodePng(pixels, side, side, 0);
        if (png.length > 4 * 1024 * 1024) {
            throw new IOException("Female head PNG too large");
        }
        return png;
    }

    /**
     * Encodes straight-alpha pixels with Android's PNG compressor and checks the IHDR chunk: after
     * the 8-byte signature and the chunk's length, type, width and height fields, byte 24 is bit
     * depth and byte 25 color type, which must be 8 and 6 (RGBA). 33 bytes is the signature plus
     * the whole IHDR chunk.
     */
    private static byte[] encodeRgbaBitmap(int[] pixels, int side) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(
                side,
                side,
                Bitmap.Config.ARGB_8888
        );
        try {
            bitmap.setHasAlpha(true);
            // Marks the pixels given to setPixels as unpremultiplied so their color values are
            // stored as given.
            bitmap.setPremultiplied(false);
            bitmap.setPixels(pixels, 0, side, 0, 0, side, side);
            ByteArrayOutputStream out = new ByteArrayOutputStream(
                    side * side * 2
            );
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new IOException("Female head PNG encoding failed");
            }
            byte[] png = out.toByteArray();
            if (png.length < 33 || png.length > 4 * 1024 * 1024
                    || png[24] != 8 || png[25] != 6) {
                throw new IOException("Female head PNG is not 8-bit RGBA");
            }
            return png;
        } finally {
            bitmap.recycle();
        }
    }

    /**
     * Returns a read-only snapshot; later changes to the argument don't show through, and a null
     * argument throws NullPointerException.
     */
    static List<HypeTattooComposer.Selection> copy(
            List<HypeTattooComposer.Selection> selections
    ) {
        return Collections.unmodifiableList(new ArrayList<>(selections));
    }
}
