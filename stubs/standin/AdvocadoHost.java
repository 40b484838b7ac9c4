package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Advocado REST host (the calls of com.CRM.advocado.service), on 127.0.0.1: a
 * token for basic-auth client credentials; customers kept by calling code and phone (look-up,
 * create with a phone number required, verify PIN); the campaigns kept here (list; cashback top-up
 * earns its percentage of the spending, stored-value top-up adds the value; redeem takes the value
 * off the customer's balance with the customer's PIN); sales transactions created and listed per
 * customer. Unknown customers or campaigns, a wrong PIN or a balance too low are refused with the
 * host's message. Requests without the issued token are refused.
 */
public class AdvocadoHost extends LoopbackHost {
    private static final String TOKEN = "advo-token";
    private final Map<String, JSONObject> customers = new LinkedHashMap<>(); // "cc/phone" -> customer
    private final Map<String, String> pins = new LinkedHashMap<>();          // customer id -> PIN
    private final Map<String, JSONObject> campaigns = new LinkedHashMap<>(); // id -> campaign
    private final Map<String, Double> percents = new LinkedHashMap<>();      // cashback campaign id -> percent earned
    private final List<JSONObject> sales = new ArrayList<>();

    /** Listens on a free loopback port; returns the base URL the Advocado setup link takes. */
    public String start() throws IOException {
        return listen("/api/");
    }

    public synchronized void addCustomer(String cc, String phone, String first, String last, int points) {
        try {
            customers.put(cc + "/" + phone, new JSONObject().put("id", "C" + (customers.size() + 1)).put("countryCallingCode", Long.parseLong(cc))
                    .put("phoneNumber", phone).put("firstName", first).put("lastName", last).put("campaignBalances", new JSONArray()
                            .put(new JSONObject().put("campaignId", "P1").put("campaignType", "points").put("name", "Points").put("points", points))));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public synchronized boolean hasCustomer(String cc, String phone) {
        return customers.containsKey(cc + "/" + phone);
    }

    public synchronized void setPin(String cc, String phone, String pin) {
        pins.put(customers.get(cc + "/" + phone).optString("id"), pin);
    }

    /** A cashback campaign (percent of the spending earned) or a stored-value one (percent unused). */
    public synchronized void addCampaign(String id, String type, String description, double percent) {
        try {
            campaigns.put(id, new JSONObject().put("id", id).put("type", type).put("description", description));
            percents.put(id, percent);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The customer's balance in the campaign (0 if none). */
    public synchronized double balance(String cc, String phone, String campaignId) {
        JSONObject b = balanceOf(customers.get(cc + "/" + phone), campaignId);
        return b == null ? 0 : b.optDouble("amounts");
    }

    /** The sales transactions created, oldest first. */
    public synchronized List<JSONObject> sales() {
        return new ArrayList<>(sales);
    }

    private static JSONObject balanceOf(JSONObject customer, String campaignId) {
        JSONArray balances = customer.optJSONArray("campaignBalances");
        for (int i = 0; i < balances.length(); i++) {
            if (balances.optJSONObject(i).optString("campaignId").equals(campaignId)) {
                return balances.optJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject customerById(String id) {
        for (JSONObject c : customers.values()) {
            if (c.optString("id").equals(id)) {
                return c;
            }
        }
        return null;
    }

    private static String answer(int code, String message, Object data) throws JSONException {
        JSONObject json = new JSONObject().put("code", code).put("status", code == 200 ? "success" : "fail").put("message", message);
        return (data == null ? json : json.put("data", data)).toString();
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/api/".length());
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String method = exchange.getRequestMethod();
        int code = 200;
        String body;
        try {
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
                JSONObject customer = customers.get(path.substring("v1.1/customers/phone-number/".length()));
                code = customer == null ? 404 : 200;
                body = answer(code, customer == null ? "Customer not found" : "", customer);
            } else if (path.equals("v1.1/customers/")) {
                Map<String, String> f = params(body(exchange));
                if (f.getOrDefault("phoneNumber", "").isEmpty()) {
                    body = "{\"code\":422,\"data\":[{\"msg\":\"phoneNumber is required\"}]}";
                } else {
                    String key = f.get("countryCallingCode") + "/" + f.get("phoneNumber");
                    addCustomer(f.get("countryCallingCode"), f.get("phoneNumber"), f.get("firstName"), f.get("lastName"), 0);
                    pins.put(customers.get(key).optString("id"), f.getOrDefault("pin", ""));
                    body = answer(200, "", customers.get(key));
                }
            } else if (path.equals("v1.1/campaigns/list")) {
                body = answer(200, "", new JSONArray(campaigns.values()));
            } else if (method.equals("POST") && path.equals("v1.1/verify-pin")) {
                JSONObject request = new JSONObject(body(exchange));
                JSONObject customer = customers.get(request.optString("countryCallingCode") + "/" + request.optString("phoneNumber"));
                boolean ok = customer != null && !request.optString("pin").isEmpty()
                        && request.optString("pin").equals(pins.get(customer.optString("id")));
                code = ok ? 200 : 400;
                body = answer(code, ok ? "PIN verified" : "Invalid PIN", null);
            } else if (method.equals("POST") && path.matches("v1\\.1/transactions/[^/]+/(topup|redeem)")) {
                String[] parts = path.split("/");
                JSONObject request = new JSONObject(body(exchange));
                JSONObject customer = customerById(request.optString("customerId"));
                JSONObject campaign = campaigns.get(request.optString("campaignId"));
                double value = parts[3].equals("topup") && parts[2].equals("cashback")
                        ? request.optDouble("spendingAmount", 0) * percents.getOrDefault(request.optString("campaignId"), 0.0) / 100
                        : request.optDouble("value", 0);
                if (customer == null) {
                    code = 404;
                    body = answer(code, "Customer not found", null);
                } else if (campaign == null || !campaign.optString("type").equals(parts[2])) {
                    code = 404;
                    body = answer(code, "Campaign not found", null);
                } else if (value <= 0) {
                    code = 422;
                    body = answer(code, "A value is required", null);
                } else {
                    JSONObject balance = balanceOf(customer, campaign.optString("id"));
                    if (balance == null) {
                        balance = new JSONObject().put("campaignId", campaign.optString("id")).put("campaignType", parts[2])
                                .put("name", campaign.optString("description")).put("amounts", 0.0);
                        customer.getJSONArray("campaignBalances").put(balance);
                    }
                    double left = balance.optDouble("amounts") + (parts[3].equals("topup") ? value : -value);
                    if (parts[3].equals("redeem") && !request.optString("pin").equals(pins.get(customer.optString("id")))) {
                        code = 400;
                        body = answer(code, "Invalid PIN", null);
                    } else if (left < 0) {
                        code = 422;
                        body = answer(code, "Insufficient balance", null);
                    } else {
                        balance.put("amounts", left);
                        body = answer(200, "", new JSONObject().put("customerId", customer.optString("id"))
                                .put("campaignId", campaign.optString("id")).put("value", value).put("balance", left));
                    }
                }
            } else if (method.equals("POST") && path.equals("v1.1/sale-transactions")) {
                JSONObject request = new JSONObject(body(exchange));
                if (customerById(request.optString("customer_id")) == null) {
                    code = 404;
                    body = answer(code, "Customer not found", null);
                } else {
                    sales.add(request.put("id", "S" + (sales.size() + 1)));
                    body = answer(200, "", request);
                }
            } else if (path.startsWith("v1.1/sale-transactions/")) {
                JSONObject customer = customers.get(path.substring("v1.1/sale-transactions/".length()));
                if (customer == null) {
                    code = 404;
                    body = answer(code, "Customer not found", null);
                } else {
                    JSONArray list = new JSONArray();
                    for (JSONObject sale : sales) {
                        if (sale.optString("customer_id").equals(customer.optString("id"))) {
                            list.put(sale);
                        }
                    }
                    body = answer(200, "", list);
                }
            } else {
                code = 404;
                body = "{\"message\":\"Not found\"}";
            }
        } catch (JSONException e) {
            code = 400;
            body = "{\"message\":\"Bad request\"}";
        }
        reply(exchange, code, "application/json", body);
    }
}
