package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for the Twilio REST API's Messages resource (the calls of
 * com.welnetia.sdk.twillio.twillio.Twillio), on 127.0.0.1: POST
 * {@code <base><AccountSid>/Messages.json} with Basic auth of the account SID and auth token it
 * was given and the form fields From, To, Body (and MediaUrl). An accepted message is kept and
 * answered 201 with its sid, queued; a wrong account or token gets 401, a message without To or
 * without Body and MediaUrl gets 400.
 */
public class TwilioHost extends LoopbackHost {
    private static final String PATH = "/2010-04-01/Accounts/";
    private final String accountSid, authToken;
    private final List<Map<String, String>> messages = new ArrayList<>();

    public TwilioHost(String accountSid, String authToken) {
        this.accountSid = accountSid;
        this.authToken = authToken;
    }

    /** Listens on a free loopback port; returns the base URL the account SID is appended to. */
    public String start() throws IOException {
        return listen(PATH);
    }

    /** The messages accepted (their form fields), oldest first. */
    public synchronized List<Map<String, String>> messages() {
        return new ArrayList<>(messages);
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String basic = "Basic " + Base64.getEncoder().encodeToString((accountSid + ":" + authToken).getBytes(StandardCharsets.UTF_8));
        String path = exchange.getRequestURI().getPath().substring(PATH.length());
        Map<String, String> form = params(body(exchange));
        try {
            if (!path.equals(accountSid + "/Messages.json") || !basic.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                reply(exchange, 401, "application/json", "{\"code\":20003,\"message\":\"Authenticate\",\"status\":401}");
            } else if (!exchange.getRequestMethod().equals("POST") || form.getOrDefault("To", "").isEmpty()) {
                reply(exchange, 400, "application/json", "{\"code\":21604,\"message\":\"A 'To' phone number is required.\",\"status\":400}");
            } else if (form.getOrDefault("Body", "").isEmpty() && form.getOrDefault("MediaUrl", "").isEmpty()) {
                reply(exchange, 400, "application/json", "{\"code\":21602,\"message\":\"Message body is required.\",\"status\":400}");
            } else {
                messages.add(form);
                reply(exchange, 201, "application/json", new JSONObject().put("sid", "SM" + messages.size()).put("account_sid", accountSid)
                        .put("from", form.get("From")).put("to", form.get("To")).put("body", form.get("Body")).put("status", "queued").toString());
            }
        } catch (org.json.JSONException e) {
            reply(exchange, 500, "application/json", "{}");
        }
    }
}
