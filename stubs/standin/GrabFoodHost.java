package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the GrabFood partner host on loopback: the order callback URLs the POS calls
 * (accept/reject with {@code action=...}, check status) are kept, and each is answered with an
 * empty JSON object, Grab's reply for a callback it took. It also stands for the partners' menu
 * hosts (the plan's grabfoodMerchant and foodPandaMerchant): {@code /menu-sync} (GrabFood) and
 * {@code /menu} (foodpanda) ask for a menu update and get {"status":"success"};
 * {@code /menu-state} answers the menu's state as {"code":"SYNCED"}.
 */
public class GrabFoodHost {
    private final List<String> calls = new ArrayList<>();
    private HttpServer server;

    /** Listens on 127.0.0.1 at a free port; returns the base URL. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            synchronized (this) {
                calls.add(exchange.getRequestURI().toString());
            }
            String path = exchange.getRequestURI().getPath();
            String reply = path.endsWith("/menu-sync") || path.endsWith("/menu") ? "{\"status\":\"success\"}"
                    : path.endsWith("/menu-state") ? "{\"code\":\"SYNCED\"}" : "{}";
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The request URIs (path and query) the POS has called, oldest first. */
    public synchronized List<String> calls() {
        return new ArrayList<>(calls);
    }
}
