package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Stand-in for the GrabPay partner API for POS terminals (the calls of payment.Grab.GrabActivity),
 * on 127.0.0.1: creating a merchant QR code for an amount, the status of the transaction (paid
 * once the QR code exists) and its cancel. Requests must be signed "partnerID:signature".
 * Keeps the calls it answered ("METHOD last-path-part").
 */
public class GrabPayHost extends LoopbackHost {
    private static final String PATH = "/grabpay/partner/v1/terminal";
    private final String partnerId;
    public final List<String> calls = new ArrayList<>();
    public long amount;

    public GrabPayHost(String partnerId) {
        this.partnerId = partnerId;
    }

    /** Listens on a free loopback port; returns the host URL the Grab setup takes. */
    public String start() throws IOException {
        String url = listen(PATH);
        return url.substring(0, url.length() - PATH.length());
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(PATH.length());
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String method = exchange.getRequestMethod();
        calls.add(method + " " + path.substring(path.lastIndexOf('/') + 1));
        try {
            if (auth == null || !auth.startsWith(partnerId + ":") || exchange.getRequestHeaders().getFirst("Date") == null) {
                reply(exchange, 401, "application/json", "{\"message\":\"Unauthorized\"}");
            } else if (method.equals("POST") && path.equals("/qrcode/create")) {
                JSONObject request = new JSONObject(body(exchange));
                amount = request.getLong("amount");
                reply(exchange, 200, "application/json", new JSONObject().put("msgID", request.getString("msgID"))
                        .put("qrcode", "00020101021226GRABPAY" + request.getString("partnerTxID")).put("txID", "GTX0001").toString());
            } else if (method.equals("GET") && path.startsWith("/transaction/")) {
                reply(exchange, 200, "application/json", "{\"status\":\"success\",\"txID\":\"GTX0001\"}");
            } else if (method.equals("PUT") && path.endsWith("/cancel")) {
                reply(exchange, 200, "application/json", "{}");
            } else {
                reply(exchange, 404, "application/json", "{\"message\":\"Not found\"}");
            }
        } catch (org.json.JSONException e) {
            reply(exchange, 400, "application/json", "{\"message\":\"Bad request\"}");
        }
    }
}
