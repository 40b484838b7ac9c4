package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Stand-in for the vendor's online-order server, on loopback. The POS polls
 * {@code <base>getMessage/<device>[/<key>]?accessToken=...}: each poll hands out the next queued
 * message as {"key":..,"data":".."} (an empty body when none is left). The POS answers an order
 * with {@code POST <base>updateOrder/<device>/<key>} (form field "data"); the answers are kept.
 */
public class OnlineOrderHost {
    private final Deque<String[]> messages = new ArrayDeque<>();
    private final List<String> updates = new ArrayList<>();
    private HttpServer server;

    /** Listens on 127.0.0.1 at a free port; returns the base URL (ends with '/'). */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/getMessage/", this::getMessage);
        server.createContext("/updateOrder/", this::updateOrder);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Queues a message (the JSON the POS reads under "data") under its key. */
    public synchronized void queue(String key, String data) {
        messages.add(new String[]{key, data});
    }

    /** The "data" fields the POS has posted to updateOrder, oldest first. */
    public synchronized List<String> updates() {
        return new ArrayList<>(updates);
    }

    private void getMessage(HttpExchange exchange) throws IOException {
        String body = "";
        synchronized (this) {
            String[] next = messages.poll();
            if (next != null) {
                body = "{\"key\":" + quote(next[0]) + ",\"data\":" + quote(next[1]) + "}";
            }
        }
        reply(exchange, body);
    }

    private void updateOrder(HttpExchange exchange) throws IOException {
        String form = read(exchange.getRequestBody());
        for (String pair : form.split("&")) {
            if (pair.startsWith("data=")) {
                synchronized (this) {
                    updates.add(URLDecoder.decode(pair.substring(5), "ISO-8859-1"));
                }
            }
        }
        reply(exchange, "{\"success\":true}");
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("ISO-8859-1");
    }

    private static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }
}
