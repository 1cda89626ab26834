/*
 * Checks a wardrobe entry's authored garment metadata against a fixed contract and throws
 * IOException on any mismatch. coverage picks the body-fill object, using its legacyBody471
 * sub-object in legacy mode, and checks that its part hash and body asset set match the entry.
 * When the entry has assembly metadata it also checks every contract field, rejects keys that ask
 * for runtime fitting, and compares a SHA-256 over canonical text with coverageSha256. The public
 * validate first checks the gender and then runs coverage in legacy mode.
 */
package com.zalvator.game.ui;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

final class HypeWardrobeAssembly {
    static final String SCHEMA = "hype-authored-garment-v1";
    static final String BODY = "e24db2a417b7b5e0";

    private HypeWardrobeAssembly() {}

    /**
     * A null entry yields null. An entry with assembly metadata passes only in legacy mode,
     * because the contract check rejects legacy set to false.
     */
    static JSONObject coverage(HypeWardrobeCatalog.Entry e, boolean legacy)
            throws IOException {
        if (e == null) return null;
        JSONObject out = legacy && e.bodyFill != null
                ? e.bodyFill.optJSONObject("legacyBody471") : e.bodyFill;
        // In legacy mode the legacyBody471 object must exist, carry the entry's partSha, and name
        // BODY as its body asset set.
        if (legacy && (out == null ||
                !e.partSha.equals(out.optString("garmentPartSha256")) ||
                !BODY.equals(out.optString("bodyAssetSet")))) {
            throw new IOException("Body/garment coverage mismatch: " + e.id);
        }
        if (e.assembly != null) validate(e, out, legacy);
        return out;
    }

    /**
     * Entries without assembly metadata pass without any check.
     */
    static void validate(HypeWardrobeCatalog.Entry e, boolean female)
            throws IOException {
        if (e.assembly == null) return;
        if (!(female ? "female" : "male").equals(e.assembly.optString("gender"))) {
            throw new IOException("Authored garment gender mismatch: " + e.id);
        }
        coverage(e, true);
    }

    private static void validate(HypeWardrobeCatalog.Entry e, JSONObject out,
            boolean legacy) throws IOException {
        JSONObject a = e.assembly;
        String gender = a.optString("gender");
        // Any gender other than female expects the second rig value, but a gender that is neither
        // male nor female fails the contract check anyway.
        String rig = "female".equals(gender)
                ? "900a2b14a118dc93" : "7cf3323c7caae4e9";
        // jbib maps to upper, lowr to lower and feet to footwear; any other slot maps to an empty
        // layer, which fails the check.
        String layer = "jbib".equals(e.slot) ? "upper"
                : "lowr".equals(e.slot) ? "lower"
                : "feet".equals(e.slot) ? "footwear" : "";
        if (!legacy || !SCHEMA.equals(a.optString("schema")) ||
                !BODY.equals(a.optString("bodyAssetSet")) ||
                (!"male".equals(gender) && !"female".equals(gender)) ||
                !rig.equals(a.optString("rigFamily")) ||
                !e.slot.equals(a.optString("slot")) || layer.isEmpty() ||
                !layer.equals(a.optString("layer")) ||
                !e.partSha.equals(a.optString("garmentPartSha256")) ||
                !"authored".equals(a.optString("fit")) ||
                !"flat".equals(a.optString("bodyFootForm")) ||
                a.optBoolean("dress") != e.dress || out == null ||
                !"authored-regions-v1".equals(out.optString("fitPolicy"))) {
            throw new IOException("Invalid authored garment contract: " + e.id);
        }
        // Keys starting with push, or the foot and cut keys listed here, mean the garment asks for
        // runtime fitting, which authored garments must not.
        for (Iterator<String> keys = out.keys(); keys.hasNext();) {
            String key = keys.next();
            if (key.startsWith("push") || key.equals("footFit") ||
                    key.equals("footFitV") || key.equals("cutUpV") ||
                    key.equals("cutLoV")) {
                throw new IOException("Authored garment requests runtime fitting: " +
                        e.id);
            }
        }
        if (!signature(e, out).equals(a.optString("coverageSha256"))) {
            throw new IOException("Authored coverage checksum mismatch: " + e.id);
        }
    }

    private static String signature(HypeWardrobeCatalog.Entry e, JSONObject out)
            throws IOException {
        JSONObject feet = out.optJSONObject("cutFeV");
        // Coverage must include cutUp and cutLo, and cutFeV must hold exactly one entry, keyed by
        // the foot topology.
        if (!out.has("cutUp") || !out.has("cutLo") || feet == null || feet.length() != 1) {
            throw new IOException("Incomplete authored coverage: " + e.id);
        }
        String foot = (String) feet.keys().next();
        // The foot key must be a decimal from 1 to 999999 with no leading zero.
        if (!foot.matches("[1-9][0-9]{0,5}")) {
            throw new IOException("Invalid authored foot topology");
        }
        // Fields are joined by newlines, with a trailing newline and dress written as 1 or 0;
        // missing strings become empty. Changing the field order or format changes every checksum.
        String canonical = "HWA1\n" + BODY + "\n" + e.assembly.optString("gender") +
                "\n" + e.slot + "\n" + e.partSha + "\n" + (e.dress ? "1" : "0") +
                "\n" + out.optString("cutUp") + "\n" + out.optString("cutLo") +
                "\n" + foot + "\n" + feet.optString(foot) + "\n";
        try {
            byte[] d = MessageDigest.getInstance("SHA-256")
                    .digest(canonical.getBytes(StandardCharsets.UTF_8));
            StringBuilder h = new StringBuilder(64);
            // Writes each byte as two lowercase hex digits, giving 64 characters.
            for (byte b : d) {
                h.append(String.format(Locale.ROOT, "%02x", b & 255));
            }
            return h.toString();
        } catch (NoSuchAlgorithmException impossible) {
            throw new IOException(impossible);
        }
    }
}
