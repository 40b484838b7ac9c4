package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Advocado REST host (the customer calls of com.CRM.advocado.service), on
 * 127.0.0.1: a token for basic-auth client credentials, customers kept by calling code and phone,
 * look-up by phone and create (phone number required). Requests without the issued token are
 * refused.
 */
public class AdvocadoHost extends LoopbackHost {
    private static final String TOKEN = "advo-token";
    private final Map<String, String> customers = new LinkedHashMap<>(); // "cc/phone" -> JSON

    /** Listens on a free loopback port; returns the base URL the Advocado setup link takes. */
    public String start() throws IOException {
        return listen("/api/");
    }

    public void addCustomer(String cc, String phone, String first, String last, int points) {
        customers.put(cc + "/" + phone, "{\"id\":\"C" + (customers.size() + 1) + "\",\"countryCallingCode\":" + cc
                + ",\"phoneNumber\":\"" + phone + "\",\"firstName\":\"" + first + "\",\"lastName\":\"" + last
                + "\",\"campaignBalances\":[{\"campaignId\":\"P1\",\"campaignType\":\"points\",\"name\":\"Points\",\"points\":" + points + "}]}");
    }

    public boolean hasCustomer(String cc, String phone) {
        return customers.containsKey(cc + "/" + phone);
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/api/".length());
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        int code = 200;
        String body;
        if (path.equals("oauth2/tokenCredential")) {
            if (auth != null && auth.startsWith("Basic ")) {
                body = "{\"tokenType\":\"Bearer\",\"accessToken\":{\"value\":\"" + TOKEN + "\"}}";
            } else {
                code = 401;
                body = "{\"message\":\"Unauthorized\"}";
            }
        } else if (!("Bearer " + TOKEN).equals(auth)) {
            code = 401;
            body = "{\"message\":\"Unauthorized\"}";
        } else if (path.startsWith("v1.1/customers/phone-number/")) {
            String customer = customers.get(path.substring("v1.1/customers/phone-number/".length()));
            if (customer != null) {
                body = "{\"code\":200,\"status\":\"success\",\"message\":\"\",\"data\":" + customer + "}";
            } else {
                code = 404;
                body = "{\"code\":404,\"status\":\"fail\",\"message\":\"Customer not found\"}";
            }
        } else if (path.equals("v1.1/customers/")) {
            Map<String, String> f = params(body(exchange));
            if (f.getOrDefault("phoneNumber", "").isEmpty()) {
                body = "{\"code\":422,\"data\":[{\"msg\":\"phoneNumber is required\"}]}";
            } else {
                addCustomer(f.get("countryCallingCode"), f.get("phoneNumber"), f.get("firstName"), f.get("lastName"), 0);
                body = "{\"code\":200,\"data\":" + customers.get(f.get("countryCallingCode") + "/" + f.get("phoneNumber")) + "}";
            }
        } else {
            code = 404;
            body = "{\"message\":\"Not found\"}";
        }
        reply(exchange, code, "application/json", body);
    }
}
