package standin;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

/**
 * Stand-in for a T05 payment device on 127.0.0.1 (WebSocket, as AsyncT05Terminal speaks): takes
 * {"total": cents, "customOrderId": ...} and answers with one JSON message, status "Approved"
 * with card fields, or {@link #status} with a message. Keeps the requests it received.
 */
public class T05Terminal extends WebSocketServer {
    private final CountDownLatch started = new CountDownLatch(1);
    public final List<String> requests = new ArrayList<>();
    /** Status of the next replies: "Approved", or anything else to decline. */
    public volatile String status = "Approved";

    public T05Terminal() throws InterruptedException {
        super(new InetSocketAddress("127.0.0.1", 0));
        setReuseAddr(true);
        start();
        started.await(10, TimeUnit.SECONDS);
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
