package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the Ascentis Matrix SOAP service (APIsCommandService.asmx, method XMLCommand) on
 * 127.0.0.1: the request XML is read from the envelope and each command is answered from the cards
 * kept here (member, points, expiry and vouchers): CARD ENQUIRY by card number, MEMBER ENQUIRY by
 * mobile number, MEMBERSHIP REGISTRATION2 (a new card number only), SALES (one point per whole unit
 * of the sales amount), REBATE REDEMPTION (points taken off, not more than the balance), CARD
 * RENEWAL (one more year) and VOUCHER REDEMPTION (an active voucher of the card, once). Anything
 * else, or a card or voucher it does not know, gets ReturnStatus 0 with a message. The commands
 * received are kept for the caller to read.
 */
public class AscentisHost extends LoopbackHost {
    private static class Card {
        String name, mobile = "", email = "", dob = "";
        int points;
        LocalDate expiry = LocalDate.of(2030, 12, 31);
        final Map<String, Boolean> vouchers = new LinkedHashMap<>(); // code -> active
    }

    private final Map<String, Card> cards = new LinkedHashMap<>();
    public final List<String> commands = new ArrayList<>();
    /** When set, the reply XML is indented: a line break and spaces between its elements. */
    public boolean indented;
    private int transactions;

    /** Listens on a free loopback port; returns the service URL the Ascentis setup link takes. */
    public String start() throws IOException {
        return listen("/matrixapis/APIsCommandService.asmx");
    }

    public synchronized void addCard(String cardNo, String name, int points, String voucherCode) {
        Card card = new Card();
        card.name = name;
        card.points = points;
        card.vouchers.put(voucherCode, true);
        cards.put(cardNo, card);
    }

    public synchronized boolean hasCard(String cardNo) {
        return cards.containsKey(cardNo);
    }

    public synchronized int pointsOf(String cardNo) {
        return cards.get(cardNo).points;
    }

    public synchronized String expiryOf(String cardNo) {
        return cards.get(cardNo).expiry.toString();
    }

    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
        return m.find() ? m.group(1) : "";
    }

    private static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String status(int status, String message) {
        return "<ReturnStatus>" + status + "</ReturnStatus><ReturnMessage>" + message + "</ReturnMessage>";
    }

    private static String cardInfo(String cardNo, Card card) {
        StringBuilder xml = new StringBuilder("<CardInfo><CardNo>" + cardNo + "</CardNo><Name>" + card.name + "</Name><ExpiryDate>"
                + card.expiry + "</ExpiryDate><TotalPointsBAL>" + card.points + "</TotalPointsBAL><MembershipTypeCode>GOLD</MembershipTypeCode>"
                + "<MembershipStatusCode>ACTIVE</MembershipStatusCode><DOB>" + card.dob + "</DOB><MobileNo>" + card.mobile
                + "</MobileNo><Email>" + card.email + "</Email></CardInfo>");
        for (Map.Entry<String, Boolean> v : card.vouchers.entrySet()) {
            if (v.getValue()) {
                xml.append("<VoucherInfo Code=\"").append(v.getKey()).append("\" TypeCode=\"V10\" Type=\"Value\" TypeValue=\"10\"")
                        .append(" IsRedeemable=\"true\" TypeName=\"Ten off\" TypeDesc=\"10 off\" ValidTo=\"2030-12-31\"/>");
            }
        }
        return xml.toString();
    }

    private String ref() {
        return "<TransRefID>TR" + ++transactions + "</TransRefID>";
    }

    private static double amount(String text) {
        String number = text.replaceAll("[^0-9.\\-]", "");
        return number.isEmpty() ? 0 : Double.parseDouble(number);
    }

    private String answer(String command, String request) {
        String cardNo = tag(request, command.equals("CARD RENEWAL") ? "OldCardNo" : "CardNo");
        Card card = cards.get(cardNo);
        if (command.equals("MEMBER ENQUIRY")) {
            for (Map.Entry<String, Card> e : cards.entrySet()) {
                if (!tag(request, "MobileNo").isEmpty() && e.getValue().mobile.equals(tag(request, "MobileNo"))) {
                    return status(1, "Found") + cardInfo(e.getKey(), e.getValue());
                }
            }
            return status(0, "Member not found");
        }
        if (command.equals("MEMBERSHIP REGISTRATION2")) {
            if (cardNo.isEmpty() || card != null) {
                return status(0, cardNo.isEmpty() ? "Card number is required" : "Card number already used");
            }
            card = new Card();
            card.name = tag(request, "Name");
            card.mobile = tag(request, "MobileNo");
            card.email = tag(request, "Email");
            card.dob = tag(request, "DOB");
            card.expiry = LocalDate.now().plusYears(1);
            cards.put(cardNo, card);
            return status(1, "SUCCESS") + cardInfo(cardNo, card);
        }
        if (card == null) {
            return status(0, command.equals("CARD ENQUIRY") ? "Card not found" : "Not supported");
        }
        switch (command) {
            case "CARD ENQUIRY":
                return status(1, "Found") + cardInfo(cardNo, card);
            case "SALES":
                int earned = (int) amount(tag(request, "SalesAmtToCalculatePoints"));
                card.points += earned;
                return status(1, "SUCCESS") + ref() + "<ReceiptMessage>You earned " + earned + " points</ReceiptMessage><PointsRebateInfo Value=\""
                        + earned + "\"/><TotalPointsBAL>" + card.points + "</TotalPointsBAL>";
            case "REBATE REDEMPTION":
                double rebate = amount(tag(request, "RebateToBeDeducted"));
                if (rebate <= 0 || rebate > card.points) {
                    return status(0, "Insufficient points");
                }
                card.points -= (int) Math.ceil(rebate);
                return status(1, "SUCCESS") + ref() + "<TotalPointsBAL>" + card.points + "</TotalPointsBAL>";
            case "CARD RENEWAL":
                card.expiry = card.expiry.plusYears(1);
                return status(1, "SUCCESS") + ref() + cardInfo(cardNo, card);
            case "VOUCHER REDEMPTION":
                Matcher v = Pattern.compile("<Voucher[^>]*\\sCode=\"([^\"]*)\"").matcher(request);
                String code = v.find() ? v.group(1) : "";
                if (!card.vouchers.getOrDefault(code, false)) {
                    return status(0, "Voucher not found or already redeemed");
                }
                card.vouchers.put(code, false);
                return status(1, "SUCCESS") + ref();
            default:
                return status(0, "Not supported");
        }
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String envelope = body(exchange);
        Matcher m = Pattern.compile("<(?:\\w+:)?requestXML[^>]*>(.*?)</(?:\\w+:)?requestXML>", Pattern.DOTALL).matcher(envelope);
        String request = m.find() ? unescape(m.group(1)) : "";
        String command = tag(request, "Command");
        commands.add(command);
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\">"
                + "<soap:Body><XMLCommandResponse xmlns=\"http://MatrixAPIs/\"><XMLCommandResult>"
                + escape(("<ResponseXML>" + answer(command, request) + "</ResponseXML>").replace("><", indented ? ">\n  <" : "><"))
                + "</XMLCommandResult></XMLCommandResponse></soap:Body></soap:Envelope>";
        reply(exchange, 200, "application/soap+xml; charset=utf-8", xml);
    }
}
