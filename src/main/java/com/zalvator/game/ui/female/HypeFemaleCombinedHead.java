/*
 * Validates a JSON layer selection and a captured head file, loads a cached overlay pack bundle,
 * and captures a base image into an Operation that later composes an RGBA image into a new output
 * file. Every input is read once into a size-bounded Snapshot with a SHA-256 hash. Each snapshot
 * is re-read and re-hashed when the Operation is built, before composing, and again inside the
 * commit callback, so a file changed after capture makes the operation fail. The pack bundle lives
 * in one static cache guarded by the class lock, and composeCandidate works only from an Operation
 * returned by capture.
 */
package com.zalvator.game.ui.female;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Captures and composes a female head from a native overlay pack and a layer selection. */
public final class HypeFemaleCombinedHead {
    /**
     * The selection's catalogSha256 must equal this value, ignoring case; the same value is passed
     * in the pack identity.
     */
    private static final String CATALOG = "299128d16de71e0fc0047c1f1f757cb8b6ae4d97bf0c2c04659ac649cb767b13";
    private static final HypeNativeHeadOverlayPack.Identity IDENTITY = new HypeNativeHeadOverlayPack.Identity(
            "female", "900a2b14a118dc93", CATALOG, 142284L,
            "12202e3ca9da6ec66928aa6a72d3622070ee4fbfba50761bd3b4e0612d2ccc23",
            "EXPERIMENTAL_FEMALE_NATIVE_SLOT_MOBILE512_V1", 17723080L);
    /**
     * Together with bundlePack and bundleStamp this is shared cache state, read and written only
     * inside the synchronized cachedBundle.
     */
    private static HypeNativeHeadOverlayPack.Bundle bundleCache;
    private static File bundlePack;
    private static long bundleStamp;

    private HypeFemaleCombinedHead() {}
    /**
     * Every validation failure in this class is reported as an IOException carrying the given
     * message.
     */
    private static void need(boolean ok, String message) throws IOException { if (!ok) throw new IOException(message); }
    private static String hash(byte[] bytes) throws IOException {
        try {
            StringBuilder out = new StringBuilder();
            // Produces lowercase hex, two digits per byte; masking with 0xff keeps negative bytes
            // from printing sign-extended.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return out.toString();
        } catch (NoSuchAlgorithmException err) { throw new IOException(err); }
    }
    private static byte[] read(File file, int limit) throws IOException {
        // Rejects empty files and files over the limit before opening them.
        need(file != null && file.isFile() && file.length() > 0 && file.length() <= limit, "bounded combined snapshot required");
        long expected = file.length();
        try (InputStream in = new FileInputStream(file); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] data = new byte[8192]; int read;
            // The running size check rejects a file that grows past the limit while it is being
            // read.
            while ((read = in.read(data)) != -1) { need(out.size() + read <= limit, "combined input grew"); out.write(data, 0, read); }
            // Rejects a length change since the first check. For example, a 10000-byte file that
            // shrinks to 9000 bytes during the read fails here.
            need(out.size() == expected, "combined input changed while reading");
            return out.toByteArray();
        }
    }
    private static int integer(Object value, String field) throws IOException {
        // Only Integer or Long JSON values pass, so 1.0 or "1" fails. Long values outside int
        // range are rejected, not truncated.
        need(value instanceof Integer || value instanceof Long, "integer " + field + " required");
        long number = ((Number) value).longValue(); need(number >= Integer.MIN_VALUE && number <= Integer.MAX_VALUE, "integer overflow"); return (int) number;
    }
    /** Preloads the pack into the cache; failures are ignored and surface again on capture. */
    public static void warm(File pack) { try { cachedBundle(pack.getCanonicalFile()); } catch (IOException | RuntimeException ignored) {} }

    private static synchronized HypeNativeHeadOverlayPack.Bundle cachedBundle(File pack) throws IOException {
        // Only a different pack directory, or a change in catalog.json's modification time or
        // length, triggers a reread; other changes inside the pack reuse the cached bundle.
        long stamp = new File(pack, "catalog.json").lastModified() * 31L + new File(pack, "catalog.json").length();
        if (bundleCache != null && pack.equals(bundlePack) && stamp == bundleStamp) return bundleCache;
        // If read throws, the fields below are not assigned, so the previous cache entry stays
        // intact.
        bundleCache = HypeNativeHeadOverlayPack.read(pack, IDENTITY);
        bundlePack = pack; bundleStamp = stamp; return bundleCache;
    }

    public static Operation capture(File pack, File head, File base, File selection, File atlas, File mask) throws IOException {
        // A null skin selects captureFemaleBase instead of captureFemaleSkinBase.
        return capture(pack, head, base, null, selection, atlas, mask);
    }

    public static Operation capture(File pack, File head, File base, String skin, File selection, File atlas, File mask) throws IOException {
        // Memory exhaustion anywhere in capture becomes an IOException, so callers handle a single
        // failure type.
        try {
            need(pack != null && base != null, "missing combined source pack/base");
            // The selection is parsed first, so a malformed profile fails before the head or the
            // pack is touched.
            Snapshot selectionSnapshot = new Snapshot(selection, 16 * 1024); Spec spec = new Spec(selectionSnapshot.bytes);
            Snapshot headSnapshot = new Snapshot(head, 98840); HypeFemaleEyeSourcePilot.validateCapturedHead(headSnapshot.bytes);
            // The canonical pack path is used as the cache key and is later compared against
            // output ancestors.
            File sourcePack = pack.getCanonicalFile(); HypeNativeHeadOverlayPack.Bundle bundle = cachedBundle(sourcePack);
            need(bundle != null, "female combined pack missing");
            HypeNativeHeadOverlayPack.FemaleCapture captured = skin == null
                    ? bundle.captureFemaleBase(base.getCanonicalFile(), spec.layers)
                    : bundle.captureFemaleSkinBase(base.getCanonicalFile(), skin, spec.layers);
            // Atlas and mask are read only when the selection names a sourceCellIndex; otherwise
            // those arguments are ignored and may be null.
            Snapshot atlasSnapshot = spec.sourceCell == null ? null : new Snapshot(atlas, 1024 * 1024);
            Snapshot maskSnapshot = spec.sourceCell == null ? null : new Snapshot(mask, 128 * 1024);
            return new Operation(headSnapshot, selectionSnapshot, atlasSnapshot, maskSnapshot, sourcePack, captured, spec.sourceCell);
        } catch (OutOfMemoryError err) { throw new IOException("combined capture memory exhausted", err); }
    }

    private static final class Spec {
        final Integer sourceCell;
        final List<HypeNativeHeadOverlayPack.Selection> layers;
        Spec(byte[] bytes) throws IOException {
            try {
                // The decoder reports malformed or unmappable bytes instead of replacing them, so
                // invalid UTF-8 ends up as the malformed-selection IOException.
                CharsetDecoder strict = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT);
                JSONObject root = new JSONObject(strict.decode(ByteBuffer.wrap(bytes)).toString());
                // Exactly six keys are allowed: version, gender, family, catalogSha256,
                // sourceCellIndex and layers. Any extra or missing key fails.
                need(root.length() == 6 && integer(root.get("version"), "version") == 1 && integer(root.get("gender"), "gender") == 1
                                && "900a2b14a118dc93".equals(root.get("family")) && CATALOG.equalsIgnoreCase(root.getString("catalogSha256")),
                        "foreign combined profile/catalog");
                // A JSON null means no source cell; any other value must be an integer from 0 to
                // 31.
                Object cell = root.get("sourceCellIndex"); sourceCell = cell == JSONObject.NULL ? null : integer(cell, "sourceCellIndex");
                need(sourceCell == null || sourceCell >= 0 && sourceCell < 32, "sourceCellIndex outside0..31");
                // Each of the ten layers must sit at the array index equal to its slot number.
                JSONArray array = root.getJSONArray("layers"); need(array.length() == 10, "ten combined layers required");
                List<HypeNativeHeadOverlayPack.Selection> values = new ArrayList<>();
                for (int slot = 0; slot < 10; slot++) {
                    JSONObject layer = array.getJSONObject(slot);
                    // Each layer has exactly six keys: slot, id, opacity, tint, primary and
                    // secondary.
                    need(layer.length() == 6 && integer(layer.get("slot"), "slot") == slot, "combined layers out of order");
                    Object id = layer.get("id"); Object opacity = layer.get("opacity"); Object tint = layer.get("tint");
                    need(id == JSONObject.NULL || id instanceof String, "invalid combined id");
                    // Opacity may be any JSON number, so integer 0 or 1 is accepted; 0.5 is kept
                    // and 1.5 is rejected below.
                    need(opacity instanceof Number && tint instanceof Boolean, "invalid combined opacity/tint");
                    double value = ((Number) opacity).doubleValue();
                    need(!Double.isNaN(value) && !Double.isInfinite(value) && value >= 0.0 && value <= 1.0, "invalid combined opacity");
                    values.add(new HypeNativeHeadOverlayPack.Selection(slot, id == JSONObject.NULL ? null : (String) id, value,
                            integer(layer.get("primary"), "primary"), integer(layer.get("secondary"), "secondary"), (Boolean) tint));
                }
                // Layers are exposed read-only, so the captured selection cannot be altered after
                // parsing.
                layers = Collections.unmodifiableList(values);
            } catch (JSONException | CharacterCodingException err) { throw new IOException("malformed combined selection", err); }
        }
    }

    private static final class Snapshot {
        final File file; final int limit; final byte[] bytes; final String sha;
        Snapshot(File file, int limit) throws IOException {
            // The canonical path is stored so current() can detect the same path later resolving
            // to a different file.
            need(file != null, "missing combined input"); this.file = file.getCanonicalFile(); this.limit = limit;
            // Calling current() right away re-reads the file, so capture fails unless two
            // consecutive reads hash the same.
            bytes = read(this.file, limit); sha = hash(bytes); current();
        }
        /**
         * Re-reads the whole file under the original limit and fails if either the canonical path
         * or the SHA-256 hash differs.
         */
        void current() throws IOException { need(file.equals(file.getCanonicalFile()) && sha.equals(hash(read(file, limit))), "combined snapshot changed: " + file.getName()); }
    }

    /** Validated input snapshots and base capture for one combined head composition. */
    public static final class Operation {
        private final Snapshot head;
        private final Snapshot selection;
        private final Snapshot atlas;
        private final Snapshot mask;
        private final File pack;
        private final HypeNativeHeadOverlayPack.FemaleCapture captured;
        private final Integer sourceCell;
        /**
         * The decoded atlas and mask are produced once from the snapshot bytes by
         * HypeFemaleEyeSourcePilot. Both are null when no source cell was selected.
         */
        private final byte[] atlasRgba;
        private final byte[] maskL;

        private Operation(Snapshot head, Snapshot selection, Snapshot atlas, Snapshot mask, File pack,
                          HypeNativeHeadOverlayPack.FemaleCapture captured, Integer sourceCell) throws IOException {
            this.head = head; this.selection = selection; this.atlas = atlas; this.mask = mask; this.pack = pack;
            this.captured = captured; this.sourceCell = sourceCell;
            atlasRgba = atlas == null ? null : HypeFemaleEyeSourcePilot.capturedGuardian(atlas.bytes);
            maskL = mask == null ? null : HypeFemaleEyeSourcePilot.capturedSupport(mask.bytes);
            // An Operation is never returned for inputs that changed while capture was running.
            stillCurrent();
        }

        public void stillCurrent() throws IOException {
            head.current(); selection.current();
            if (atlas != null) atlas.current();
            if (mask != null) mask.current();
            // The captured base has its own staleness check, run after the file snapshots.
            captured.stillCurrent();
        }

        public void composeCandidate(File output) throws IOException {
            composeForTest(output, null);
        }

        /** Composes into a new output file; the optional hook runs in the commit callback before inputs are rechecked. */
        void composeForTest(File raw, HypeFemaleEyeSourcePilot.BeforeCommit afterGuard) throws IOException {
            try {
                // Inputs are checked before any output path work, so a stale operation fails
                // early.
                stillCurrent(); need(raw != null, "missing combined output");
                File output = raw.getCanonicalFile(); File probe = output;
                // Walks from the output up through every ancestor, so the output cannot land
                // anywhere inside the source pack, at any depth.
                while (probe != null) { need(!probe.equals(pack), "combined output inside source pack"); probe = probe.getParentFile(); }
                // Absent atlas and mask snapshots are null and are skipped.
                for (Snapshot input : new Snapshot[]{head, selection, atlas, mask}) if (input != null) need(!output.equals(input.file), "combined output aliases source");
                // The output must be a path that does not exist yet; this class never overwrites
                // an existing file.
                need(!captured.aliasesBase(output), "combined output aliases source base"); need(!output.exists(), "new combined output required");
                // Without a source cell the capture composes itself. Otherwise the typed stage
                // combines the head bytes, the capture, the decoded atlas, the decoded mask and
                // the cell index.
                byte[] rgba = sourceCell == null ? captured.composeRgba()
                        : HypeFemaleEyeSourcePilot.composeTypedStage(head.bytes, captured, atlasRgba, maskL, sourceCell);
                // The captured exact base PNG is passed only when there is no source cell, no
                // effective layers and a pinned base; in every other case the argument is null.
                HypeFemaleEyeSourcePilot.commitCaptured(rgba,
                        sourceCell == null && captured.effectiveLayersEmpty() && captured.pinnedBase() ? captured.exactBasePng() : null,
                        output, out -> { if (afterGuard != null) afterGuard.run(out); stillCurrent(); });
            } catch (OutOfMemoryError err) {
                // Memory exhaustion and IllegalArgumentException during composition or commit are
                // both reported as IOException.
                throw new IOException("combined memory exhausted", err);
            } catch (IllegalArgumentException err) { throw new IOException("combined image rejected", err); }
        }
    }
}
