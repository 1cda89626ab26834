/*
 * Stand-in for the game store (game-store.example): the coin recharge that F1's "Moedas" page
 * pays by PIX. The catalog and coupons come from store.json; the catalog names the launcher
 * account of the caller's Google ID on the server (accounts.json); a quote prices a package with
 * a coupon; an order checks the CPF, charges the quote's total (its priceCents) by a PIX BR Code
 * ("Copia e Cola": EMV fields to store.json's pix key, CRC16) whose QR modules ZXing makes (the
 * pixQrMatrix rows of 0/1), and is kept in store-orders.json. Billing is not rebuilt: nothing is
 * ever paid, so every order stays pending.
 */
package stubs.services;

import stubs.services.GameServices.Failure;
import stubs.services.GameServices.Request;
import stubs.services.GameServices.Response;

import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class StoreServices {
    private static final String STORE = "game-store.example";
    private final GameServices services;

    StoreServices(GameServices services) {
        this.services = services;
    }

    void register() {
        services.route(STORE, "GET", "/api/payments/game/catalog", this::catalog);
        services.route(STORE, "POST", "/api/payments/game/quote", this::quote);
        services.route(STORE, "POST", "/api/shop/game/orders", this::order);
        services.route(STORE, "GET", "/api/shop/game/orders/*", this::orderStatus);
    }

    /** The launcher account of the token's Google ID on the query's server, else 401/404. */
    private Map<String, Object> account(Request r) throws IOException {
        Map<String, Object> claims = IdTokens.verify(services.dataDir(), r.header("X-Google-Id-Token"));
        if (claims == null) throw new Failure(401, "InvalidIdToken", "Entre novamente com sua conta Google.");
        Object store = services.read("accounts.json", Map.of());
        if (store instanceof Map && ((Map<?, ?>) store).get("accounts") instanceof List) {
            for (Object a : (List<?>) ((Map<?, ?>) store).get("accounts")) {
                Map<?, ?> account = (Map<?, ?>) a;
                if (String.valueOf(claims.get("sub")).equals(account.get("googleId")) && r.param("serverId").equals(account.get("serverId"))) {
                    @SuppressWarnings("unchecked") Map<String, Object> found = (Map<String, Object>) account;
                    return found;
                }
            }
        }
        throw new Failure(404, "NoAccount", "Nenhum personagem nesta conta.");
    }

    private Map<String, Object> store() throws IOException {
        @SuppressWarnings("unchecked") Map<String, Object> store = (Map<String, Object>) services.read("store.json", new LinkedHashMap<>());
        return store;
    }

    private Response catalog(Request r) throws IOException {
        Number id = (Number) account(r).get("uuid");
        Map<String, Object> store = store();
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("characterId", id);
        out.put("accountId", id);
        out.put("currency", store.getOrDefault("currency", "BRL"));
        out.put("packages", store.getOrDefault("packages", List.of()));
        out.put("notice", store.getOrDefault("notice", ""));
        return Response.json(200, out);
    }

    /** The package of {coins, coupon} with its discount and total; an unknown package or coupon is refused. */
    private Map<String, Object> price(Map<String, Object> body) throws IOException {
        Map<String, Object> store = store();
        long coins = body.get("coins") instanceof Number ? ((Number) body.get("coins")).longValue() : 0;
        Map<?, ?> pack = null;
        for (Object p : (List<?>) store.getOrDefault("packages", List.of())) {
            if (((Number) ((Map<?, ?>) p).get("coins")).longValue() == coins) pack = (Map<?, ?>) p;
        }
        if (pack == null) throw new Failure(400, "UnknownPackage", "Pacote indisponível.");
        String coupon = body.get("coupon") instanceof String ? ((String) body.get("coupon")).trim() : "";
        Object percent = ((Map<?, ?>) store.getOrDefault("coupons", Map.of())).get(coupon);
        if (!coupon.isEmpty() && !(percent instanceof Number)) throw new Failure(400, "InvalidCoupon", "Cupom inválido ou expirado.");
        long cents = ((Number) pack.get("priceCents")).longValue();
        long discount = percent == null ? 0 : cents * ((Number) percent).longValue() / 100;
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("coins", coins);
        out.put("bonus", pack.get("bonus"));
        out.put("coupon", coupon);
        out.put("priceCents", cents);
        out.put("discountCents", discount);
        out.put("totalCents", cents - discount);
        return out;
    }

    private Response quote(Request r) throws IOException {
        account(r);
        return Response.json(200, price(r.json()));
    }

    private Response order(Request r) throws IOException {
        Map<String, Object> account = account(r);
        Map<String, Object> body = r.json();
        Map<String, Object> order = price(body);
        String cpf = body.get("cpf") instanceof String ? (String) body.get("cpf") : "";
        if (!validCpf(cpf)) throw new Failure(400, "InvalidCpf", "CPF inválido.");
        if (!Long.valueOf(((Number) order.get("totalCents")).longValue()).equals(body.get("expectedTotalCents") instanceof Number ? ((Number) body.get("expectedTotalCents")).longValue() : null)) {
            throw new Failure(409, "PriceChanged", "O valor mudou. Revise o pedido.");
        }
        synchronized (this) {
            @SuppressWarnings("unchecked") Map<String, Object> orders = (Map<String, Object>) services.read("store-orders.json", new LinkedHashMap<>());
            String key = account.get("uuid") + ":" + body.get("requestKey");
            for (Object o : orders.values()) if (key.equals(((Map<?, ?>) o).get("requestKey"))) return Response.json(200, o);
            String code = UUID.randomUUID().toString().substring(0, 8).toUpperCase(java.util.Locale.ROOT);
            order.put("code", code);
            order.put("requestKey", key);
            order.put("account", account.get("uuid"));
            order.put("cpf", "***." + cpf.substring(3, 6) + "." + cpf.substring(6, 9) + "-**");
            order.put("bonusCoins", order.remove("bonus"));
            order.put("status", "pending");
            order.put("priceCents", order.get("totalCents"));
            String pix = brCode((Map<?, ?>) store().getOrDefault("pix", Map.of()), ((Number) order.get("totalCents")).longValue(), code);
            order.put("pixPayload", pix);
            order.put("pixQrMatrix", qr(pix));
            orders.put(code, order);
            services.write("store-orders.json", orders);
            return Response.json(201, order);
        }
    }

    private Response orderStatus(Request r) throws IOException {
        Map<String, Object> account = account(r);
        Object order = ((Map<?, ?>) services.read("store-orders.json", Map.of())).get(r.path.substring(r.path.lastIndexOf('/') + 1));
        if (!(order instanceof Map) || !account.get("uuid").equals(((Map<?, ?>) order).get("account"))) throw new Failure(404, "NoOrder", "Pedido não encontrado.");
        return Response.json(200, order);
    }

    /** A PIX BR Code (EMV "Copia e Cola") for the amount, to the store's key, with the order's code as txid. */
    private static String brCode(Map<?, ?> pix, long cents, String txid) {
        String account = field("00", "br.gov.bcb.pix") + field("01", String.valueOf(pix.get("key")));
        String body = field("00", "01") + field("26", account) + field("52", "0000") + field("53", "986")
                + field("54", String.format(java.util.Locale.ROOT, "%d.%02d", cents / 100, cents % 100)) + field("58", "BR")
                + field("59", String.valueOf(pix.get("name"))) + field("60", String.valueOf(pix.get("city")))
                + field("62", field("05", txid)) + "6304";
        return body + String.format("%04X", crc16(body));
    }

    private static String field(String id, String value) {
        return id + String.format("%02d", value.length()) + value;
    }

    /** CRC16-CCITT (polynomial 0x1021, start 0xFFFF), as the BR Code's field 63 takes it. */
    private static int crc16(String text) {
        int crc = 0xFFFF;
        for (byte b : text.getBytes(java.nio.charset.StandardCharsets.UTF_8)) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) crc = (crc & 0x8000) != 0 ? (crc << 1 ^ 0x1021) & 0xFFFF : crc << 1 & 0xFFFF;
        }
        return crc;
    }

    /** The QR code's modules, a row of 0/1 each. */
    private static List<String> qr(String text) throws IOException {
        try {
            ByteMatrix m = Encoder.encode(text, ErrorCorrectionLevel.M).getMatrix();
            List<String> rows = new ArrayList<>();
            for (int y = 0; y < m.getHeight(); y++) {
                StringBuilder row = new StringBuilder();
                for (int x = 0; x < m.getWidth(); x++) row.append(m.get(x, y) == 1 ? '1' : '0');
                rows.add(row.toString());
            }
            return rows;
        } catch (WriterException e) {
            throw new IOException(e);
        }
    }

    /** The CPF's two check digits. */
    private static boolean validCpf(String d) {
        if (!d.matches("\\d{11}") || d.chars().allMatch(c -> c == d.charAt(0))) return false;
        for (int p = 9; p <= 10; p++) {
            int sum = 0;
            for (int i = 0; i < p; i++) sum += (d.charAt(i) - '0') * (p + 1 - i);
            if (sum * 10 % 11 % 10 != d.charAt(p) - '0') return false;
        }
        return true;
    }
}
