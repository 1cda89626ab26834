/*
 * Picks the one manifest row whose gpu is "appearance", downloads that manifest, checks it and
 * turns its JSON entries into extra catalog rows of the caller's type. expand is the entry point.
 * It selects the highest-version appearance row and fetches the bytes through the caller's
 * Fetcher. It checks size and SHA-256, then hands the bytes to parse, which reads them with the
 * small depth-limited Json parser. parse validates every entry with safeName and builds rows
 * through the caller's Factory. Names are compared through key, so duplicates are found without
 * regard to case or slash style.
 */
package com.zalvator.launcher.update;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Catalogo de aparencia por GPU: um nivel de manifesto com itens estruturados, sem pastas de estado.
 */
final class AppearanceCatalog {

    /** Pastas de estado gerenciadas pelo cliente. */
    static final String[] STATE_DIRS = {"appearance-test", "appearance-remote"};

    /** Schema e kind aceitos no manifesto. */
    static final int SCHEMA = 1;
    static final String KIND = "hype-appearance";
    static final String GPU = "appearance";

    /** Tamanho maximo do manifesto (64 MiB). */
    static final long MAX_MANIFEST_BYTES = 64L << 20;

    private AppearanceCatalog() {
    }

    /**
     * The row's gpu is matched after trimming and ignoring case, so " Appearance " counts as an
     * appearance row.
     */
    static boolean isAppearanceRow(String gpu) {
        return gpu != null && GPU.equalsIgnoreCase(gpu.trim());
    }

    /** Indica se o caminho relativo fica dentro de appearance-test ou appearance-remote. */
    static boolean isStateDir(String rel) {
        if (rel == null) return false;
        // Normalises the path before taking its first segment. For example
        // "\\Appearance-Test\\a.bin" becomes "appearance-test/a.bin", whose first segment
        // "appearance-test" matches.
        String t = rel.replace('\\', '/').toLowerCase(Locale.ROOT);
        while (t.startsWith("/")) t = t.substring(1);
        final int slash = t.indexOf('/');
        final String first = slash < 0 ? t : t.substring(0, slash);
        for (String s : STATE_DIRS) {
            if (s.equals(first)) return true;
        }
        return false;
    }

    /**
     * The fields expand needs from a caller's catalog row.
     */
    interface Row {
        String url();
        String sha256();
        String name();
        long size();
        String gpu();
        long version();
    }

    /**
     * Returns the non-appearance rows in their original order, followed by the rows parsed from
     * the chosen manifest. Appearance rows themselves never reach the output. When newRow is false
     * or no appearance row exists, only the other rows come back and nothing is fetched.
     */
    static <T extends Row> List<T> expand(List<T> rows, boolean newRow, String gpuClass,
                                          Fetcher fetcher, Factory<T> make) throws IOException {
        final List<T> out = new ArrayList<>(rows.size());
        T selected = null;
        for (T row : rows) {
            if (!isAppearanceRow(row.gpu())) {
                out.add(row);
                continue;
            }
            // Keeps the highest version. A second row with the same version and the same hash is
            // ignored, but a different hash at that version is treated as a conflict and throws.
            if (selected == null || row.version() > selected.version()) {
                selected = row;
            } else if (row.version() == selected.version()
                    && !eq(row.sha256(), selected.sha256())) {
                throw new IOException("Manifesto de aparencia duplicado na mesma versao");
            }
        }
        if (!newRow || selected == null) return out;
        final String sha = selected.sha256();
        // The hash must be exactly 64 hex digits before anything is downloaded, because the
        // Fetcher and the digest check below rely on it.
        if (sha == null || !sha.matches("[0-9a-fA-F]{64}")) {
            throw new IOException("Linha de aparencia sem sha256");
        }
        if (selected.size() > MAX_MANIFEST_BYTES) {
            throw new IOException("Manifesto de aparencia grande demais");
        }
        final byte[] raw = fetcher.fetch(selected.url(), selected.size(), sha);
        if (raw == null) throw new IOException("Manifesto de aparencia vazio");
        // A declared size of 0 skips the length check, and the hash comparison still applies.
        if (selected.size() > 0 && raw.length != selected.size()) {
            throw new IOException("Manifesto de aparencia com tamanho errado");
        }
        // The digest is compared without regard to case, because sha256() gives lowercase hex and
        // the row may hold uppercase.
        if (!sha.equalsIgnoreCase(sha256(raw))) {
            throw new IOException("sha256 do manifesto de aparencia nao confere");
        }
        // Collects the normalised names already in the catalog, so that parse rejects any entry
        // that would shadow an existing file.
        final Set<String> existing = new HashSet<>();
        for (T row : out) existing.add(key(row.name()));
        out.addAll(parse(raw, gpuClass, selected.version(), existing, make));
        return out;
    }

    /**
     * Every entry is validated and checked against duplicates before the gpu filter. An invalid or
     * repeated entry meant for another GPU class still fails the whole manifest. Each built row
     * carries distributionVersion, the version of the manifest row.
     */
    static <T> List<T> parse(byte[] raw, String gpuClass, long distributionVersion,
                             Set<String> existingNames, Factory<T> make) throws IOException {
        final Object root = new Json(new String(raw, StandardCharsets.UTF_8)).parseDocument();
        if (!(root instanceof Map)) throw new IOException("Manifesto de aparencia invalido");
        @SuppressWarnings("unchecked") final Map<String, Object> m = (Map<String, Object>) root;
        // schema must be a number whose int value is 1. A missing schema is rejected, while a
        // missing kind is accepted.
        if (!(m.get("schema") instanceof Number)
                || ((Number) m.get("schema")).intValue() != SCHEMA) {
            throw new IOException("Schema do manifesto de aparencia nao suportado");
        }
        if (m.containsKey("kind") && !KIND.equals(m.get("kind"))) {
            throw new IOException("Manifesto nao e de aparencia");
        }
        final Object filesObj = m.get("files");
        if (!(filesObj instanceof List)) {
            throw new IOException("Manifesto de aparencia sem files");
        }
        final String cls = gpuClass == null ? null : gpuClass.toLowerCase(Locale.ROOT);
        final Set<String> seen = new HashSet<>();
        final List<T> out = new ArrayList<>();
        for (Object item : (List<?>) filesObj) {
            if (!(item instanceof Map)) {
                throw new IOException("Item invalido no manifesto de aparencia");
            }
            @SuppressWarnings("unchecked") final Map<String, Object> file = (Map<String, Object>) item;
            final String name = str(file.get("name"));
            final String url = str(file.get("url"));
            final String sha = str(file.get("sha256"));
            // A present but non-string gpu becomes null here, and so counts as global.
            String gpu = file.get("gpu") == null ? null : str(file.get("gpu"));
            final Object sizeObj = file.get("size");
            if (name == null || !safeName(name)) {
                throw new IOException("Caminho invalido no manifesto: " + name);
            }
            if (url == null || (!url.startsWith("https://") && !url.startsWith("http://"))) {
                throw new IOException("URL invalida no manifesto: " + name);
            }
            if (sha == null || !sha.matches("[0-9a-fA-F]{64}")) {
                throw new IOException("sha256 invalido: " + name);
            }
            // Size must be a positive whole number: 2048 passes, while 0, -1 and 10.5 fail,
            // because 10.5 as a double differs from its long value of 10.
            if (!(sizeObj instanceof Number)
                    || ((Number) sizeObj).longValue() <= 0
                    || ((Number) sizeObj).doubleValue() != ((Number) sizeObj).longValue()) {
                throw new IOException("Tamanho invalido: " + name);
            }
            // Only "dxt", "etc" and "pvr" are accepted, after trimming and lowercasing; a blank
            // value means the entry applies to every class.
            if (gpu != null) {
                gpu = gpu.trim().toLowerCase(Locale.ROOT);
                if (gpu.isEmpty()) {
                    // vazio vale como global
                    gpu = null;
                } else if (!gpu.equals("dxt")
                        && !gpu.equals("etc")
                        && !gpu.equals("pvr")) {
                    throw new IOException("gpu invalido no manifesto: " + name);
                }
            }
            final String k = key(name);
            if (!seen.add(k)) {
                throw new IOException("Item duplicado no manifesto: " + name);
            }
            if (existingNames.contains(k)) {
                throw new IOException("Item do manifesto repete o catalogo: " + name);
            }
            // Global entries are always kept, while classed entries are kept only when they equal
            // the caller's class, which was lowercased above. A null gpuClass therefore keeps only
            // global entries.
            if (gpu != null && !gpu.equals(cls)) {
                continue;
            }
            // The hash is stored in lowercase so that later comparisons do not depend on how the
            // manifest wrote it.
            out.add(make.create(name, url, ((Number) sizeObj).longValue(),
                    sha.toLowerCase(Locale.ROOT), gpu, distributionVersion));
        }
        return out;
    }

    /**
     * Accepts only plain relative paths of 1 to 400 characters. No leading or trailing slash,
     * backslash, colon, NUL, empty segment, "." or "..", so a name cannot point outside the target
     * directory.
     */
    static boolean safeName(String name) {
        if (name.isEmpty() || name.length() > 400) return false;
        if (name.startsWith("/") || name.contains("\\") || name.contains(":")
                || name.contains("//") || name.endsWith("/") || name.indexOf('\0') >= 0) {
            return false;
        }
        for (String part : name.split("/")) {
            if (part.isEmpty() || part.equals(".") || part.equals("..")) return false;
        }
        // The remaining checks use the lowercased name. "Appearance-Test/x.part" passes, while
        // "a/x.part" and "appearance-test/x.resume.part" fail.
        final String l = key(name);
        // Arquivos .part so dentro de appearance-test/, sem .resume.part nem .part.part.
        if (l.endsWith(".part") && (!l.startsWith("appearance-test/")
                || l.endsWith(".resume.part") || l.endsWith(".part.part"))) return false;
        // Arquivos de preferencias nunca vem do manifesto.
        if (l.equals("gta_sa.set") || l.endsWith("settings.ini")) return false;
        return true;
    }

    /**
     * The normalised form used for every name comparison, so "Data\\A.txt" and "data/a.txt" count
     * as the same file.
     */
    static String key(String name) {
        return name.replace('\\', '/').toLowerCase(Locale.ROOT);
    }

    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    private static String str(Object o) {
        return o instanceof String ? (String) o : null;
    }

    /**
     * Gives 64 lowercase hex characters, two per digest byte. The masking with 0xff keeps negative
     * bytes from printing as sign-extended values.
     */
    static String sha256(byte[] data) {
        try {
            final byte[] h = MessageDigest.getInstance("SHA-256").digest(data);
            final StringBuilder sb = new StringBuilder(64);
            for (byte b : h) sb.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Downloads the manifest bytes. expand verifies the length and hash again afterwards, whatever
     * the Fetcher already checked.
     */
    interface Fetcher {
        byte[] fetch(String url, long expectedSize, String expectedSha256) throws IOException;
    }

    interface Factory<T> {
        T create(String name, String url, long size, String sha256, String gpu,
                 long distributionVersion) throws IOException;
    }

    /** JSON restrito, com limite de profundidade. */
    static final class Json {
        /**
         * The whole source text; p is the read position, and every helper moves it forward.
         */
        private final String s;
        private int p;

        Json(String s) {
            this.s = s;
        }

        /**
         * Skips a leading byte-order mark and parses one value. Anything after it except
         * whitespace is an error, so concatenated documents are refused.
         */
        Object parseDocument() throws IOException {
            if (s.startsWith("\uFEFF")) p = 1;
            final Object v = value(0);
            ws();
            if (p != s.length()) throw err();
            return v;
        }

        private IOException err() {
            return new IOException("JSON invalido no manifesto (pos " + p + ")");
        }

        private void ws() {
            while (p < s.length() && Character.isWhitespace(s.charAt(p))) p++;
        }

        private Object value(int depth) throws IOException {
            // Each object or array level adds one to depth, and nesting deeper than 32 levels is
            // refused instead of recursing further.
            if (depth > 32) throw err();
            ws();
            if (p >= s.length()) throw err();
            final char c = s.charAt(p);
            if (c == '{') {
                p++;
                final Map<String, Object> obj = new LinkedHashMap<>();
                ws();
                if (p < s.length() && s.charAt(p) == '}') {
                    p++;
                    return obj;
                }
                while (true) {
                    ws();
                    if (p >= s.length() || s.charAt(p) != '"') throw err();
                    final String key = string();
                    ws();
                    if (p >= s.length() || s.charAt(p++) != ':') throw err();
                    // A repeated key inside one object is found through containsKey, even when the
                    // earlier value is null, and the document is rejected.
                    if (obj.containsKey(key)) throw err();
                    obj.put(key, value(depth + 1));
                    ws();
                    if (p >= s.length()) throw err();
                    final char d = s.charAt(p++);
                    if (d == '}') break;
                    if (d != ',') throw err();
                }
                return obj;
            }
            if (c == '[') {
                p++;
                final List<Object> arr = new ArrayList<>();
                ws();
                if (p < s.length() && s.charAt(p) == ']') {
                    p++;
                    return arr;
                }
                while (true) {
                    arr.add(value(depth + 1));
                    ws();
                    if (p >= s.length()) throw err();
                    final char d = s.charAt(p++);
                    if (d == ']') break;
                    if (d != ',') throw err();
                }
                return arr;
            }
            if (c == '"') return string();
            if (s.startsWith("true", p)) {
                p += 4;
                return Boolean.TRUE;
            }
            if (s.startsWith("false", p)) {
                p += 5;
                return Boolean.FALSE;
            }
            if (s.startsWith("null", p)) {
                p += 4;
                return null;
            }
            // Takes the longest run of number characters and leaves the strict format check to the
            // parse calls below; a token such as "1-2" fails there and becomes an IOException.
            final int start = p;
            while (p < s.length() && "+-0123456789.eE".indexOf(s.charAt(p)) >= 0) p++;
            final String token = s.substring(start, p);
            if (token.isEmpty()) throw err();
            try {
                // A decimal point or exponent gives a Double, and anything else gives a Long;
                // overflowing a long is an error rather than a loss of precision.
                if (token.indexOf('.') >= 0 || token.indexOf('e') >= 0 || token.indexOf('E') >= 0) {
                    return Double.parseDouble(token);
                }
                return Long.parseLong(token);
            } catch (NumberFormatException e) {
                throw err();
            }
        }

        /**
         * Entered with p on the opening quote and leaves p just after the closing quote. Raw
         * control characters below 0x20 are refused, as JSON requires them to be escaped.
         */
        private String string() throws IOException {
            p++;
            final StringBuilder b = new StringBuilder();
            while (p < s.length()) {
                final char c = s.charAt(p++);
                if (c == '"') return b.toString();
                if (c < 0x20) throw err();
                if (c != '\\') {
                    b.append(c);
                    continue;
                }
                if (p >= s.length()) throw err();
                final char e = s.charAt(p++);
                switch (e) {
                    case '"':
                    case '\\':
                    case '/':
                        b.append(e);
                        break;
                    case 'b':
                        b.append('\b');
                        break;
                    case 'f':
                        b.append('\f');
                        break;
                    case 'n':
                        b.append('\n');
                        break;
                    case 'r':
                        b.append('\r');
                        break;
                    case 't':
                        b.append('\t');
                        break;
                    case 'u':
                        if (p + 4 > s.length()) throw err();
                        try {
                            b.append((char) Integer.parseInt(s.substring(p, p + 4), 16));
                        } catch (NumberFormatException ex) {
                            throw err();
                        }
                        p += 4;
                        break;
                    default:
                        throw err();
                }
            }
            // Reached when the text ends before a closing quote.
            throw err();
        }
    }
}
