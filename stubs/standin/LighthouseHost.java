package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Lighthouse membership SOAP service (namespace
 * http://ws.pos.service.example/schemas) on 127.0.0.1: VerifyMembershipRequest is answered from
 * the members kept here, found by member id or mobile number; an unknown member gets status FAIL
 * with an error message.
 */
public class LighthouseHost extends LoopbackHost {
    private static final String NS = "http://ws.pos.service.example/schemas";
    private final Map<String, String[]> members = new LinkedHashMap<>(); // member id -> name, mobile, discount

    /** Listens on a free loopback port; returns the service URL the Lighthouse setup link takes. */
    public String start() throws IOException {
        return listen("/ws");
    }

    public void addMember(String id, String name, String mobile, int discount) {
        members.put(id, new String[]{name, mobile, Integer.toString(discount)});
    }

    private static String field(String xml, String name) {
        Matcher m = Pattern.compile("<(?:\\w+:)?" + name + "(?:\\s[^>]*)?>([^<]*)</").matcher(xml);
        return m.find() ? m.group(1) : "";
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String request = body(exchange);
        String memberId = field(request, "memberId");
        String mobile = field(request, "mobileNumber");
        String found = null;
        for (Map.Entry<String, String[]> e : members.entrySet()) {
            if (e.getKey().equals(memberId) || (!mobile.isEmpty() && e.getValue()[1].equals(mobile))) {
                found = e.getKey();
            }
        }
        String member;
        if (found != null) {
            String[] m = members.get(found);
            member = "<status>OK</status><memberId>" + found + "</memberId><memberName>" + m[0]
                    + "</memberName><memberDiscount>" + m[2] + "</memberDiscount>";
        } else {
            member = "<status>FAIL</status><errorMessage>Member not found</errorMessage>";
        }
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<SOAP-ENV:Body><ns2:VerifyMembershipResponse xmlns:ns2=\"" + NS + "\"><ns2:member>" + member
                + "</ns2:member></ns2:VerifyMembershipResponse></SOAP-ENV:Body></SOAP-ENV:Envelope>";
        reply(exchange, 200, "text/xml; charset=utf-8", xml);
    }
}
