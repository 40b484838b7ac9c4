package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Lighthouse membership SOAP service (namespace
 * http://ws.pos.service.example/schemas) on 127.0.0.1. VerifyMembershipRequest is answered from the
 * members kept here, found by member id or mobile number, with the event kept here (one ticket type
 * and its ticket rates: quota, tickets left, and the tickets the member holds); an unknown member
 * gets status FAIL with an error message. The ticket requests work on what it holds:
 * LockTicketRequest holds tickets of a rate for the member, UnlockTicketRequest gives them back,
 * ConfirmPurchaseRequest books the member's held tickets (or free ones) under a reference number,
 * and CancelTicketRequest gives a booking's tickets back. Too few tickets, an unknown rate,
 * member or booking get FAIL with the reason.
 */
public class LighthouseHost extends LoopbackHost {
    private static final String NS = "http://ws.pos.service.example/schemas";
    private final Map<String, String[]> members = new LinkedHashMap<>(); // member id -> name, mobile, discount
    private final Map<Long, Object[]> rates = new LinkedHashMap<>();     // rate id -> description, quota, unit price
    private final Map<String, Integer> locked = new LinkedHashMap<>();   // "member/rate" -> tickets held
    private final Map<String, String[]> bookings = new LinkedHashMap<>(); // reference -> member id, rate id, tickets

    /** Listens on a free loopback port; returns the service URL the Lighthouse setup link takes. */
    public String start() throws IOException {
        return listen("/ws");
    }

    public synchronized void addMember(String id, String name, String mobile, int discount) {
        members.put(id, new String[]{name, mobile, Integer.toString(discount)});
    }

    /** A ticket rate of the event, with its quota of tickets. */
    public synchronized void addTicketRate(long id, String description, int quota, float unitPrice) {
        rates.put(id, new Object[]{description, quota, unitPrice});
    }

    /** The references of the bookings made, oldest first. */
    public synchronized List<String> bookings() {
        return new ArrayList<>(bookings.keySet());
    }

    private static String field(String xml, String name) {
        Matcher m = Pattern.compile("<(?:\\w+:)?" + name + "(?:\\s[^>]*)?>([^<]*)</").matcher(xml);
        return m.find() ? m.group(1) : "";
    }

    /** The rate and quantity of each "tickets" element of the request. */
    private static List<long[]> tickets(String xml) {
        List<long[]> list = new ArrayList<>();
        Matcher m = Pattern.compile("<(?:\\w+:)?tickets(?:\\s[^>]*)?>(.*?)</(?:\\w+:)?tickets>", Pattern.DOTALL).matcher(xml);
        while (m.find()) {
            list.add(new long[]{Long.parseLong(field(m.group(1), "rateId")), Long.parseLong(field(m.group(1), "quantity"))});
        }
        return list;
    }

    private int held(long rateId) {
        int n = 0;
        for (Map.Entry<String, Integer> e : locked.entrySet()) {
            n += e.getKey().endsWith("/" + rateId) ? e.getValue() : 0;
        }
        for (String[] b : bookings.values()) {
            n += b[1].equals(Long.toString(rateId)) ? Integer.parseInt(b[2]) : 0;
        }
        return n;
    }

    private int heldBy(String memberId, long rateId) {
        int n = locked.getOrDefault(memberId + "/" + rateId, 0);
        for (String[] b : bookings.values()) {
            n += b[0].equals(memberId) && b[1].equals(Long.toString(rateId)) ? Integer.parseInt(b[2]) : 0;
        }
        return n;
    }

    private String event(String memberId) {
        StringBuilder xml = new StringBuilder("<ns2:eventItems><ns2:id>1</ns2:id><ns2:description>Events</ns2:description>"
                + "<ns2:ticketTypes><ns2:id>1</ns2:id><ns2:description>Admission</ns2:description>");
        for (Map.Entry<Long, Object[]> r : rates.entrySet()) {
            xml.append("<ns2:ticketRates><ns2:id>").append(r.getKey()).append("</ns2:id><ns2:description>").append(r.getValue()[0])
                    .append("</ns2:description><ns2:quota>").append(r.getValue()[1]).append("</ns2:quota><ns2:remainingTickets>")
                    .append((int) r.getValue()[1] - held(r.getKey())).append("</ns2:remainingTickets><ns2:usedTickets>")
                    .append(heldBy(memberId, r.getKey())).append("</ns2:usedTickets><ns2:unitPrice>").append(r.getValue()[2])
                    .append("</ns2:unitPrice></ns2:ticketRates>");
        }
        return xml.append("</ns2:ticketTypes></ns2:eventItems>").toString();
    }

    /** Null when every ticket can be taken (from the member's held ones first), else the reason. */
    private String take(String memberId, List<long[]> tickets, boolean fromHeld) {
        for (long[] t : tickets) {
            if (!rates.containsKey(t[0])) {
                return "Ticket rate " + t[0] + " not found";
            }
            int own = fromHeld ? locked.getOrDefault(memberId + "/" + t[0], 0) : 0;
            if (t[1] > own && t[1] - own > (int) rates.get(t[0])[1] - held(t[0])) {
                return "Not enough tickets left for rate " + t[0];
            }
        }
        return null;
    }

    private static String status(String error) {
        return error == null ? "<ns2:status>SUCCESS</ns2:status>" : "<ns2:status>FAIL</ns2:status><ns2:errorMessage>" + error + "</ns2:errorMessage>";
    }

    private static String wrap(String name, String content) {
        return "<ns2:" + name + " xmlns:ns2=\"" + NS + "\">" + content + "</ns2:" + name + ">";
    }

    private String answer(String request) {
        String memberId = field(request, "memberId");
        String mobile = field(request, "mobileNumber");
        if (request.contains("VerifyMembershipRequest")) {
            String found = null;
            for (Map.Entry<String, String[]> e : members.entrySet()) {
                if (e.getKey().equals(memberId) || (!mobile.isEmpty() && e.getValue()[1].equals(mobile))) {
                    found = e.getKey();
                }
            }
            String member = found == null ? status("Member not found") : "<ns2:status>OK</ns2:status><ns2:memberId>" + found
                    + "</ns2:memberId><ns2:memberName>" + members.get(found)[0] + "</ns2:memberName><ns2:memberDiscount>"
                    + members.get(found)[2] + "</ns2:memberDiscount>" + event(found);
            return wrap("VerifyMembershipResponse", "<ns2:member>" + member + "</ns2:member>");
        }
        String error = members.containsKey(memberId) ? null : "Member not found";
        if (request.contains("LockTicketRequest")) {
            if (error == null && (error = take(memberId, tickets(request), false)) == null) {
                for (long[] t : tickets(request)) {
                    locked.merge(memberId + "/" + t[0], (int) t[1], Integer::sum);
                }
            }
            return wrap("LockTicketResponse", status(error));
        }
        if (request.contains("UnlockTicketRequest")) {
            for (long[] t : tickets(request)) {
                if (error == null && locked.remove(memberId + "/" + t[0]) == null) {
                    error = "No tickets of rate " + t[0] + " are locked";
                }
            }
            return wrap("UnlockTicketResponse", status(error));
        }
        if (request.contains("ConfirmPurchaseRequest")) {
            String reference = null;
            if (error == null && (error = take(memberId, tickets(request), true)) == null) {
                for (long[] t : tickets(request)) {
                    int own = locked.getOrDefault(memberId + "/" + t[0], 0);
                    locked.remove(memberId + "/" + t[0]);
                    reference = "BK" + (bookings.size() + 1);
                    bookings.put(reference, new String[]{memberId, Long.toString(t[0]), Long.toString(Math.max(t[1], own))});
                }
            }
            return wrap("ConfirmPurchaseResponse", "<ns2:return>" + status(error)
                    + (reference == null ? "" : "<ns2:referenceNumber>" + reference + "</ns2:referenceNumber>") + "</ns2:return>");
        }
        if (request.contains("CancelTicketRequest")) {
            String bookingId = field(request, "bookingId");
            String[] booking = bookings.get(bookingId);
            if (error == null && (booking == null || !booking[0].equals(memberId))) {
                error = "Booking " + bookingId + " not found";
            }
            if (error == null) {
                bookings.remove(bookingId);
            }
            return wrap("CancelTicketResponse", status(error)
                    + (error == null ? "<ns2:paymentTransactionId>PT-" + bookingId + "</ns2:paymentTransactionId>" : ""));
        }
        return null;
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String request = body(exchange);
        String answer = answer(request);
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<SOAP-ENV:Body>" + (answer == null
                ? "<SOAP-ENV:Fault><faultcode>SOAP-ENV:Client</faultcode><faultstring>Unknown request</faultstring></SOAP-ENV:Fault>"
                : answer)
                + "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
        reply(exchange, answer == null ? 500 : 200, "text/xml; charset=utf-8", xml);
    }
}
