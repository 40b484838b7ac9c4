package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Eber loyalty REST host (the calls of com.CRM.eber.service.ApiManager), on
 * 127.0.0.1: members kept by phone, look-up by phone or QR code, register, the rewards given to
 * a member ({@link #addReward}), issue points (one point per unit of amount), void a point
 * transaction, and redeem a code given to it ({@link #addCode}): verify only leaves it usable,
 * a redeem uses it up; an unknown or used code is refused.
 */
public class EberHost extends LoopbackHost {
    private final Map<String, String[]> members = new LinkedHashMap<>();   // phone -> id, name, phone code
    private final Map<String, Integer> points = new LinkedHashMap<>();     // member id -> points
    private final Map<String, String[]> transactions = new LinkedHashMap<>(); // id -> member id, points
    private final Map<String, List<String>> rewards = new LinkedHashMap<>();  // member id -> rewards (JSON)
    private final Map<String, String[]> codes = new LinkedHashMap<>();        // code -> reward name, amount, "used" once redeemed
    private int transactionCount;

    /** Listens on a free loopback port; returns the base URL the Eber setup link takes. */
    public String start() throws IOException {
        return listen("/");
    }

    public void addMember(String id, String name, String phone, String phoneCode, int memberPoints) {
        members.put(phone, new String[]{id, name, phoneCode});
        points.put(id, memberPoints);
    }

    public synchronized void addReward(String memberId, int id, String name, int pointsNeeded) {
        rewards.computeIfAbsent(memberId, k -> new ArrayList<>()).add("{\"id\":" + id + ",\"name\":\"" + name
                + "\",\"type\":\"reward\",\"points_needed\":" + pointsNeeded + ",\"enable_redeem\":true}");
    }

    /** A redeem code issued for a reward worth the amount. */
    public synchronized void addCode(String code, String rewardName, String amount) {
        codes.put(code, new String[]{rewardName, amount, ""});
    }

    public String idOf(String phone) {
        return members.get(phone)[0];
    }

    public int pointsOf(String id) {
        return points.get(id);
    }

    private String memberJson(String phone) {
        String[] m = members.get(phone);
        return "{\"id\":\"" + m[0] + "\",\"display_name\":\"" + m[1] + "\",\"phone\":\"" + phone
                + "\",\"phone_code\":\"" + m[2] + "\",\"type\":\"member\",\"member_tiers\":[{\"name\":\"Silver\"}],"
                + "\"points\":[{\"points\":" + points.get(m[0]) + "}]}";
    }

    private String phoneOf(String id) {
        for (Map.Entry<String, String[]> e : members.entrySet()) {
            if (e.getValue()[0].equals(id)) {
                return e.getKey();
            }
        }
        return null;
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> q = params(exchange.getRequestURI().getRawQuery());
        int code = 200;
        String body;
        if (path.endsWith("/integration/user/show")) {
            String key = q.containsKey("qr_code") ? phoneOf(q.get("qr_code")) : q.get("search_string");
            if (key != null && members.containsKey(key)) {
                body = memberJson(key);
            } else {
                code = 404;
                body = "{\"error\":\"User not found\"}";
            }
        } else if (path.endsWith("/user/create")) {
            String id = Integer.toString(1000 + members.size());
            addMember(id, q.get("display_name"), q.get("phone"), q.get("phone_code"), 0);
            body = memberJson(q.get("phone"));
        } else if (path.endsWith("/available_reward")) {
            String id = path.substring(0, path.length() - "/available_reward".length());
            body = "{\"data\":{\"rewards\":[" + String.join(",", rewards.getOrDefault(id.substring(id.lastIndexOf('/') + 1), List.of())) + "]}}";
        } else if (path.endsWith("/integration/issue_point")) {
            String[] m = members.get(q.get("phone"));
            if (m == null) {
                code = 404;
                body = "{\"error\":\"User not found\"}";
            } else {
                int earned = (int) Double.parseDouble(q.get("amount"));
                points.put(m[0], points.get(m[0]) + earned);
                String id = Integer.toString(transactionCount++ + 1);
                transactions.put(id, new String[]{m[0], Integer.toString(earned)});
                body = "{\"status\":true,\"transaction_id\":\"" + id + "\",\"print\":{\"default\":\"" + earned + " points\"}}";
            }
        } else if (path.endsWith("/point_transaction/void")) {
            String[] t = transactions.remove(q.get("transaction_id"));
            if (t == null) {
                code = 404;
                body = "{\"error\":\"Transaction not found\"}";
            } else {
                points.put(t[0], points.get(t[0]) - Integer.parseInt(t[1]));
                body = "{\"id\":\"" + q.get("transaction_id") + "\",\"points\":\"" + t[1] + "\"}";
            }
        } else if (path.endsWith("/integration/redeem")) {
            String[] c = codes.get(q.get("redeem_code"));
            if (c == null || c[2].equals("used")) {
                code = c == null ? 404 : 422;
                body = c == null ? "{\"error\":\"Redeem code not found\"}" : "{\"error\":\"Redeem code has been used\"}";
            } else {
                boolean verifyOnly = "1".equals(q.get("verify_only"));
                if (!verifyOnly) {
                    c[2] = "used";
                }
                body = "{\"redeem_code\":\"" + q.get("redeem_code") + "\",\"redeem_type\":\"reward\",\"verify_only\":" + verifyOnly
                        + ",\"redeem_name\":\"" + c[0] + "\",\"pos_redeem_method\":\"amount\",\"pos_redeem_amount\":\"" + c[1] + "\"}";
            }
        } else {
            code = 404;
            body = "{\"error\":\"Not found\"}";
        }
        reply(exchange, code, "application/json", body);
    }
}
