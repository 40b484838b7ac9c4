package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Telegram Bot API on loopback ({@code <base><token>/<method>?...}): getMe
 * names the bot, getupdates hands out the queued private-chat messages from the given offset,
 * and sendmessage/sendMessage keep the texts the bot sends.
 */
public class TelegramBotHost {
    private final List<String> updates = new ArrayList<>();
    private final List<String> sent = new ArrayList<>();
    private HttpServer server;

    /** Listens on 127.0.0.1 at a free port; returns the base URL the bot token is appended to. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/bot", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/bot";
    }

    public void stop() {
        server.stop(0);
    }

    /** Queues a text message from a user in a private chat (chat id = user id). */
    public synchronized void queue(long chatId, String username, String text) {
        int updateId = updates.size() + 1;
        updates.add("{\"update_id\":" + updateId + ",\"message\":{\"message_id\":" + (100 + updateId)
                + ",\"from\":{\"id\":" + chatId + ",\"username\":\"" + username + "\"},\"chat\":{\"id\":" + chatId
                + ",\"first_name\":\"" + username + "\",\"type\":\"private\"},\"date\":" + (System.currentTimeMillis() / 1000)
                + ",\"text\":\"" + text.replace("\"", "\\\"") + "\"}}");
    }

    /** The texts the bot has sent, oldest first. */
    public synchronized List<String> sent() {
        return new ArrayList<>(sent);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = path.substring(path.lastIndexOf('/') + 1).toLowerCase();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String body;
        synchronized (this) {
            if (method.equals("getme")) {
                body = "{\"ok\":true,\"result\":{\"id\":1,\"is_bot\":true,\"first_name\":\"Cafe\",\"username\":\"cafe_bot\"}}";
            } else if (method.equals("getupdates")) {
                int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
                StringBuilder result = new StringBuilder();
                for (int i = Math.max(offset, 1); i <= updates.size(); i++) {
                    result.append(result.length() == 0 ? "" : ",").append(updates.get(i - 1));
                }
                body = "{\"ok\":true,\"result\":[" + result + "]}";
            } else if (method.equals("sendmessage")) {
                sent.add(query.getOrDefault("text", ""));
                body = "{\"ok\":true,\"result\":{\"message_id\":" + (500 + sent.size()) + ",\"chat\":{\"id\":"
                        + query.getOrDefault("chat_id", "0") + "}}}";
            } else {
                body = "{\"ok\":false,\"error_code\":404,\"description\":\"Not Found\"}";
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> values = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return values;
    }
}
