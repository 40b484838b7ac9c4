package standin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpExchange;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

/**
 * Stand-in for a T05 payment device on 127.0.0.1 (WebSocket, as AsyncT05Terminal speaks): takes
 * {"total": cents, "customOrderId": ...} and answers with one JSON message, status "Approved"
 * with card fields, or {@link #status} with a message. Keeps the requests it received.
 * Also the T05 refund endpoint (HTTP POST {@code <base>/refund-t05}, JSON with customOrderId, amt
 * and action "s" status, "r" refund or "c" cancel), for the payments it knows by customOrderId: a
 * settled payment answers status "Settled"; a refund or cancel marks it "Refunded".
 */
public class T05Terminal extends WebSocketServer {
    private final CountDownLatch started = new CountDownLatch(1);
    public final List<String> requests = new ArrayList<>();
    /** Status of the next replies: "Approved", or anything else to decline. */
    public volatile String status = "Approved";
    /** Payments by customOrderId with their status ("Settled", "Refunded"). */
    private final Map<String, String> payments = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    /** The refund endpoint's requests (JSON bodies), oldest first. */
    public final List<String> refundRequests = Collections.synchronizedList(new ArrayList<String>());
    private final LoopbackHost refundHost = new LoopbackHost() {
        @Override
        protected void handle(HttpExchange exchange) throws IOException {
            String body = body(exchange);
            refundRequests.add(body);
            try {
                JSONObject request = new JSONObject(body);
                String id = request.optString("customOrderId");
                String state = payments.getOrDefault(id, "NotFound");
                if (!"s".equals(request.optString("action")) && "Settled".equals(state)) {
                    state = "Refunded";
                    payments.put(id, state);
                }
                JSONObject reply = new JSONObject().put("customOrderId", id).put("status", state).put("amt", request.optString("amt"));
                reply(exchange, 200, "application/json", reply.toString());
            } catch (org.json.JSONException e) {
                reply(exchange, 400, "text/plain", e.getMessage());
            }
        }
    };

    public T05Terminal() throws InterruptedException {
        super(new InetSocketAddress("127.0.0.1", 0));
        setReuseAddr(true);
        start();
        started.await(10, TimeUnit.SECONDS);
    }

    /** A payment the T05 service took and settled (e.g. a T05 Pay web order). */
    public void settled(String customOrderId) {
        payments.put(customOrderId, "Settled");
    }

    /** Starts the refund endpoint; returns its base URL (the T05 server setting). */
    public String startRefundEndpoint() throws IOException {
        String base = refundHost.listen("/");
        return base.substring(0, base.length() - 1);
    }

    public void stopRefundEndpoint() {
        refundHost.stop();
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        synchronized (requests) {
            requests.add(message);
        }
        try {
            JSONObject request = new JSONObject(message);
            JSONObject reply = new JSONObject().put("status", status).put("customOrderId", request.optString("customOrderId"));
            if ("Approved".equals(status)) {
                reply.put("transactionId", "T05-0001").put("paymentType", "visa").put("pan", "411111XXXXXX1111")
                        .put("approvalCode", "A05123").put("date", "2026-01-01 12:00:00");
            } else {
                reply.put("message", "Card declined");
            }
            conn.send(reply.toString());
        } catch (Exception e) {
            conn.close();
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }
}
