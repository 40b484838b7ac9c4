package standin;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for a Cashdro cash machine on 127.0.0.1: the Cashdro3WS web service over HTTPS
 * (index.php?operation=...) that AsyncCashdroTerminal calls — doTest, startOperation,
 * acknowledgeOperationId, askOperation (finished at once: the customer puts in
 * {@link #inserted} cents and the machine gives back the change), setoperationImported and
 * finishOperation. Its certificate is self-signed for 127.0.0.1 and localhost (made with the JDK's keytool);
 * {@link #trustStore()} is the file that trusts it. Keeps the operations it was asked for.
 */
public class CashdroHost {
    private final HttpsServer server;
    private final File keyStore;
    public final List<String> operations = new ArrayList<>();
    /** Cents the customer puts in; 0 leaves the sale unpaid. */
    public volatile long inserted = 2000;
    private long amount;

    public CashdroHost() throws Exception {
        keyStore = File.createTempFile("cashdro", ".p12");
        server = LoopbackHost.https(LoopbackHost.selfSigned(keyStore, "cashdro", "CN=localhost",
                "ip:127.0.0.1,dns:localhost"), "cashdro");
        server.createContext("/Cashdro3WS/index.php", exchange -> {
            String reply;
            synchronized (this) {
                reply = answer(LoopbackHost.params(exchange.getRequestURI().getRawQuery()));
            }
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    /** host:port, as the terminal setting names the machine. */
    public String address() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /** A PKCS12 store (password "cashdro") holding the stand-in's certificate. */
    public String trustStore() {
        return keyStore.getPath();
    }

    public void stop() throws IOException {
        server.stop(0);
        Files.deleteIfExists(keyStore.toPath());
    }

    private String answer(Map<String, String> query) {
        String operation = query.get("operation");
        operations.add(operation);
        try {
            JSONObject reply = new JSONObject().put("code", 1).put("data", "");
            if ("startOperation".equals(operation)) {
                amount = Long.parseLong(new JSONObject(query.get("parameters")).getString("amount"));
                reply.put("data", "1001");
            } else if ("askOperation".equals(operation)) {
                JSONObject state = new JSONObject().put("state", "F").put("batchid", "B1")
                        .put("totalin", Long.toString(inserted)).put("totalout", Long.toString(inserted == 0 ? 0 : amount - inserted))
                        .put("datefinish", "2026-01-01").put("hourfinish", "12:00:00");
                reply.put("data", new JSONObject().put("operation", state.toString()).toString());
            }
            return reply.toString();
        } catch (Exception e) {
            return "{\"code\":-1,\"data\":\"" + e.getMessage() + "\"}";
        }
    }
}
