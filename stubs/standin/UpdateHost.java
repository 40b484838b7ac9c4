package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the vendor's app update host (DishManager.getloginUrl(4), preference
 * "pref_login_url_4") and the APK host, on loopback: any GET under /update answers the update
 * info JSON it was given (UpdateInfoResponse fields); GET /app.apk answers the APK bytes it was
 * given. Request paths with their queries are kept.
 */
public class UpdateHost {
    private final List<String> requests = new ArrayList<>();
    private HttpServer server;
    private String updateInfo = "{}";
    private byte[] apk = new byte[0];

    /** Listens on 127.0.0.1 at a free port; returns the base URL (no trailing '/'). */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/update", exchange -> answer(exchange, updateInfo.getBytes(StandardCharsets.UTF_8)));
        server.createContext("/app.apk", exchange -> answer(exchange, apk));
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public void serve(String updateInfoJson, byte[] apkBytes) {
        updateInfo = updateInfoJson;
        apk = apkBytes;
    }

    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    private void answer(HttpExchange exchange, byte[] reply) throws IOException {
        synchronized (this) {
            requests.add(exchange.getRequestURI().toString());
        }
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }
}
