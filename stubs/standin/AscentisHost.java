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
 * Stand-in for the Ascentis Matrix SOAP service (APIsCommandService.asmx, method XMLCommand) on
 * 127.0.0.1: the request XML is read from the envelope, and the CARD ENQUIRY command is answered
 * from the cards kept here (member and active vouchers); other commands and unknown cards get
 * ReturnStatus 0 with a message. The commands received are kept for the caller to read.
 */
public class AscentisHost extends LoopbackHost {
    private final Map<String, String> cards = new LinkedHashMap<>(); // card no -> reply XML
    public final List<String> commands = new ArrayList<>();

    /** Listens on a free loopback port; returns the service URL the Ascentis setup link takes. */
    public String start() throws IOException {
        return listen("/matrixapis/APIsCommandService.asmx");
    }

    public void addCard(String cardNo, String name, int points, String voucherCode) {
        cards.put(cardNo, "<ReturnStatus>1</ReturnStatus><ReturnMessage>Found</ReturnMessage><CardInfo><CardNo>" + cardNo
                + "</CardNo><Name>" + name + "</Name><ExpiryDate>2030-12-31</ExpiryDate><TotalPointsBAL>" + points
                + "</TotalPointsBAL><MembershipTypeCode>GOLD</MembershipTypeCode><MembershipStatusCode>ACTIVE</MembershipStatusCode>"
                + "</CardInfo><VoucherInfo Code=\"" + voucherCode + "\" TypeCode=\"V10\" Type=\"Value\" TypeValue=\"10\""
                + " IsRedeemable=\"true\" TypeName=\"Ten off\" TypeDesc=\"10 off\" ValidTo=\"2030-12-31\"/>");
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

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String envelope = body(exchange);
        Matcher m = Pattern.compile("<(?:\\w+:)?requestXML[^>]*>(.*?)</(?:\\w+:)?requestXML>", Pattern.DOTALL).matcher(envelope);
        String request = m.find() ? unescape(m.group(1)) : "";
        String command = tag(request, "Command");
        commands.add(command);
        String reply;
        if ("CARD ENQUIRY".equals(command) && cards.containsKey(tag(request, "CardNo"))) {
            reply = cards.get(tag(request, "CardNo"));
        } else {
            reply = "<ReturnStatus>0</ReturnStatus><ReturnMessage>" + ("CARD ENQUIRY".equals(command)
                    ? "Card not found" : "Not supported") + "</ReturnMessage>";
        }
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\">"
                + "<soap:Body><XMLCommandResponse xmlns=\"http://MatrixAPIs/\"><XMLCommandResult>"
                + escape("<ResponseXML>" + reply + "</ResponseXML>")
                + "</XMLCommandResult></XMLCommandResponse></soap:Body></soap:Envelope>";
        reply(exchange, 200, "application/soap+xml; charset=utf-8", xml);
    }
}
