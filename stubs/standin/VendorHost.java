package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Stand-in for the vendor's REST hosts the cloud account talks to (DishManager.getloginUrl(n),
 * preference "pref_login_url_<n>"), on loopback: the mail relay (POST <url3>/json, form field
 * "json" with email/subject/content), the e-mail template sender (POST <url1>, JSON body) and the
 * plan transfer (GET <url0>/put?...). Every request is kept as "METHOD path?query" plus its decoded
 * body and answered 200 "{}", except a mail to the relay with no recipient: refused with 400.
 */
public class VendorHost {
    private final List<String> requests = new ArrayList<>();
    private HttpServer server;

    /** Listens on 127.0.0.1 at a free port; returns the base URL (no trailing '/'). */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The requests received, oldest first: "METHOD path?query\nbody". */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    private static String recipient(String mail) {
        try {
            return new JSONObject(mail).optString("email").trim();
        } catch (org.json.JSONException e) {
            return "";
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            in.transferTo(body);
        }
        String text = body.toString(StandardCharsets.ISO_8859_1);
        if (String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")).contains("form-urlencoded")) {
            text = URLDecoder.decode(text, StandardCharsets.ISO_8859_1);
            text = new String(text.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        } else {
            text = body.toString(StandardCharsets.UTF_8);
        }
        synchronized (this) {
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + "\n" + text);
        }
        int code = 200;
        String answer = "{}";
        if (exchange.getRequestURI().getPath().endsWith("/json") && text.startsWith("json=") && recipient(text.substring(5)).isEmpty()) {
            code = 400;
            answer = "{\"error\":\"No recipient\"}";
        }
        byte[] reply = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }
}
