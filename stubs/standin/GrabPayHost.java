package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Stand-in for the GrabPay partner API for POS terminals (the calls of payment.Grab.GrabActivity),
 * on 127.0.0.1: creating a merchant QR code for an amount, the status of the transaction and its
 * cancel. The transactions created are kept by partnerTxID: pending until the test pays them
 * ({@link #pay}), failed once cancelled; an unknown one is not found. Requests must carry a Date and
 * "partnerID:signature", the signature being the HMAC-SHA256 under the partner secret of method,
 * content type, date, path with query and the SHA-256 of the body (Base64, each line ended by a
 * newline); any other is refused. Keeps the calls it answered ("METHOD last-path-part").
 */
public class GrabPayHost extends LoopbackHost {
    private static final String PATH = "/grabpay/partner/v1/terminal";
    private final String partnerId, secret;
    private final Map<String, String> status = new LinkedHashMap<>(); // partnerTxID -> pending, success, failed
    private final Map<String, String> txIds = new LinkedHashMap<>();  // partnerTxID -> Grab's txID
    public final List<String> calls = new ArrayList<>();
    public long amount;

    public GrabPayHost(String partnerId, String secret) {
        this.partnerId = partnerId;
        this.secret = secret;
    }

    /** Listens on a free loopback port; returns the host URL the Grab setup takes. */
    public String start() throws IOException {
        String url = listen(PATH);
        return url.substring(0, url.length() - PATH.length());
    }

    /** The partnerTxIDs of the QR codes created, oldest first. */
    public synchronized List<String> created() {
        return new ArrayList<>(status.keySet());
    }

    /** The customer pays the transaction with the Grab app. */
    public synchronized void pay(String partnerTxID) {
        status.put(partnerTxID, "success");
    }

    private String signature(String method, String contentType, String date, String file, String body) throws Exception {
        String hashed = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(body.getBytes(StandardCharsets.UTF_8)));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String toSign = method + "\n" + contentType + "\n" + date + "\n" + file + "\n" + hashed + "\n";
        return Base64.getEncoder().encodeToString(mac.doFinal(toSign.getBytes(StandardCharsets.UTF_8)));
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(PATH.length());
        String query = exchange.getRequestURI().getRawQuery();
        String file = exchange.getRequestURI().getRawPath() + (query == null ? "" : "?" + query);
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String date = exchange.getRequestHeaders().getFirst("Date");
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String method = exchange.getRequestMethod();
        String body = body(exchange);
        calls.add(method + " " + path.substring(path.lastIndexOf('/') + 1));
        try {
            if (auth == null || date == null || !auth.equals(partnerId + ":"
                    + signature(method, contentType == null ? "" : contentType, date, file, body))) {
                reply(exchange, 401, "application/json", "{\"message\":\"Unauthorized\"}");
            } else if (method.equals("POST") && path.equals("/qrcode/create")) {
                JSONObject request = new JSONObject(body);
                String partnerTxID = request.getString("partnerTxID");
                amount = request.getLong("amount");
                status.put(partnerTxID, "pending");
                txIds.put(partnerTxID, "GTX" + status.size());
                reply(exchange, 200, "application/json", new JSONObject().put("msgID", request.getString("msgID"))
                        .put("qrcode", "00020101021226GRABPAY" + partnerTxID).put("txID", txIds.get(partnerTxID)).toString());
            } else if (path.startsWith("/transaction/")) {
                String partnerTxID = path.substring("/transaction/".length()).replaceFirst("/cancel$", "");
                if (!status.containsKey(partnerTxID)) {
                    reply(exchange, 404, "application/json", "{\"message\":\"Transaction not found\"}");
                } else if (method.equals("GET")) {
                    reply(exchange, 200, "application/json", new JSONObject().put("status", status.get(partnerTxID))
                            .put("txID", txIds.get(partnerTxID)).toString());
                } else if (!method.equals("PUT") || !path.endsWith("/cancel")) {
                    reply(exchange, 404, "application/json", "{\"message\":\"Not found\"}");
                } else if (status.get(partnerTxID).equals("success")) {
                    reply(exchange, 400, "application/json", "{\"message\":\"A paid transaction cannot be cancelled\"}");
                } else {
                    status.put(partnerTxID, "failed");
                    reply(exchange, 200, "application/json", "{}");
                }
            } else {
                reply(exchange, 404, "application/json", "{\"message\":\"Not found\"}");
            }
        } catch (Exception e) {
            reply(exchange, 400, "application/json", "{\"message\":\"Bad request\"}");
        }
    }
}
