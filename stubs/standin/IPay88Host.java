package standin;

import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the iPay88 ePayment SOAP web services on 127.0.0.1 (base URL = the pref_ipay88_url
 * setting): the gateway's EntryPageFunctionality (…/WebService/MHGatewayService/GatewayService.svc)
 * checks the request's SHA-256 signature with the merchant key, keeps the payment under its RefNo
 * and answers with its amount, merchant code, RefNo and a QR code image URL (…/qr/RefNo.png); the
 * inquiry TxDetailsInquiryCardInfo (…/TxInquiryCardDetails/TxDetailsInquiry.asmx) answers the
 * payment's status by MerchantCode, ReferenceNo and Amount: 1 once the customer approved it in the
 * wallet app ({@link #customerAnswers}), 0 when declined or unknown. The calls are kept.
 */
public class IPay88Host extends LoopbackHost {
    private final String merchantKey;
    private String base;
    /** RefNo -> {merchant code, amount, status ("pending", "1", "0")}. */
    private final Map<String, String[]> payments = new LinkedHashMap<>();
    /** The SOAP methods called, oldest first. */
    public final List<String> calls = new ArrayList<>();

    public IPay88Host(String merchantKey) {
        this.merchantKey = merchantKey;
    }

    /** Listens on a free loopback port; returns the base URL the pref_ipay88_url setting takes. */
    public String start() throws IOException {
        base = listen("/ePayment");
        return base;
    }

    /** The customer approves (or declines) the last payment in the wallet app. */
    public synchronized void customerAnswers(boolean approve) {
        String last = null;
        for (String refNo : payments.keySet()) {
            last = refNo;
        }
        payments.get(last)[2] = approve ? "1" : "0";
    }

    private static String field(String xml, String name) {
        Matcher m = Pattern.compile("<(?:\\w+:)?" + name + "(?: [^>]*)?>([^<]*)</").matcher(xml);
        return m.find() ? m.group(1) : "";
    }

    private static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String envelope(String method, String result) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                + "<" + method + "Response xmlns=\"https://www.mobile88.com\"><" + method + "Result>" + result
                + "</" + method + "Result></" + method + "Response></s:Body></s:Envelope>";
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/ePayment/qr/")) {
            BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            exchange.getResponseHeaders().add("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
            return;
        }
        String request = body(exchange);
        String result;
        String method;
        if (path.endsWith("GatewayService.svc")) {
            method = "EntryPageFunctionality";
            String code = field(request, "MerchantCode");
            String refNo = field(request, "RefNo");
            String amount = field(request, "Amount");
            String signed = merchantKey + code + refNo + amount.replace(".", "") + field(request, "Currency");
            if (!sha256(signed).equals(field(request, "Signature"))) {
                result = "<ErrDesc>Invalid Signature</ErrDesc>";
            } else {
                payments.put(refNo, new String[]{code, amount, "pending"});
                result = "<Amount>" + amount + "</Amount><ErrDesc></ErrDesc><MerchantCode>" + code + "</MerchantCode><QRCode>"
                        + base + "/qr/" + refNo + ".png</QRCode><RefNo>" + refNo + "</RefNo>";
            }
        } else {
            method = "TxDetailsInquiryCardInfo";
            String[] payment = payments.get(field(request, "ReferenceNo"));
            if (payment == null || !payment[0].equals(field(request, "MerchantCode")) || !payment[1].equals(field(request, "Amount"))) {
                result = "<Status>0</Status><Errdesc>Record not found</Errdesc>";
            } else if ("0".equals(payment[2])) {
                result = "<Status>0</Status><Errdesc>Customer declined</Errdesc>";
            } else {
                result = "<Status>" + ("1".equals(payment[2]) ? "1" : "6") + "</Status><Errdesc></Errdesc>"
                        + "<TransId>T" + field(request, "ReferenceNo") + "</TransId><AuthCode>A" + payment[1].replace(".", "")
                        + "</AuthCode><Remark></Remark>";
            }
        }
        calls.add(method);
        reply(exchange, 200, "text/xml; charset=utf-8", envelope(method, result));
    }
}
