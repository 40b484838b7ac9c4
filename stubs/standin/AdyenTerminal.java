package standin;

import com.adyen.model.nexo.ErrorConditionType;
import com.adyen.model.nexo.MessageCategoryType;
import com.adyen.model.nexo.MessageHeader;
import com.adyen.model.nexo.MessageType;
import com.adyen.model.nexo.POIData;
import com.adyen.model.nexo.PaymentRequest;
import com.adyen.model.nexo.PaymentResponse;
import com.adyen.model.nexo.RepeatedMessageResponse;
import com.adyen.model.nexo.RepeatedResponseMessageBody;
import com.adyen.model.nexo.Response;
import com.adyen.model.nexo.ResultType;
import com.adyen.model.nexo.SaleData;
import com.adyen.model.nexo.ReversalResponse;
import com.adyen.model.nexo.SaleToPOIRequest;
import com.adyen.model.nexo.SaleToPOIResponse;
import com.adyen.model.nexo.TransactionIdentification;
import com.adyen.model.nexo.TransactionStatusResponse;
import com.adyen.model.terminal.TerminalAPIRequest;
import com.adyen.model.terminal.TerminalAPIResponse;
import com.adyen.model.terminal.TerminalAPISecuredRequest;
import com.adyen.model.terminal.TerminalAPISecuredResponse;
import com.adyen.model.terminal.security.SaleToPOISecuredMessage;
import com.adyen.model.terminal.security.SecurityKey;
import com.adyen.terminal.security.NexoCrypto;
import com.adyen.terminal.serialization.TerminalAPIGsonBuilder;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for an Adyen payment terminal on the LAN (Terminal API, local mode) on 127.0.0.1:8443,
 * where the Adyen library dials a terminal (the setting's https://host + ":8443/nexo/"). HTTPS with
 * a certificate for POIID.test.terminal.adyen.com signed (keytool, at start) by the test terminal
 * fleet CA kept here in adyen-test-ca.p12, whose certificate the app ships as
 * adyen-terminalfleet-test.pem. Requests and replies are nexo messages encrypted with the shared key
 * by the library's NexoCrypto. Answers TransactionStatus (the payment kept under the ServiceID, or
 * NotFound), Payment (approved up to {@link #cardLimit}, else refused) and Reversal (of a payment it
 * approved, by its POI transaction id). Keeps a line for each request it received.
 * The same terminal is reached through the cloud Terminal API (Adyen's terminal-api host) at
 * {@link #cloudUrl()}: plain HTTP on a free loopback port, POST /sync with the nexo request in clear
 * JSON and the API key in X-API-Key (any other key gets 401).
 */
public class AdyenTerminal {
    private final HttpsServer server;
    private final HttpServer cloud;
    private final SecurityKey key = new SecurityKey();
    private final Gson gson = TerminalAPIGsonBuilder.create();
    private final NexoCrypto crypto = new NexoCrypto();
    private final Map<String, PaymentResponse> payments = new HashMap<>();
    private final Map<String, PaymentResponse> approved = new HashMap<>();
    public final List<String> requests = new ArrayList<>();
    /** The card presented can pay up to this amount; above it the payment is refused. */
    public volatile BigDecimal cardLimit = new BigDecimal("1000");

    public AdyenTerminal(String poiid, String keyIdentifier, String passphrase, int keyVersion, String apiKey) throws Exception {
        key.setAdyenCryptoVersion(1);
        key.setKeyIdentifier(keyIdentifier);
        key.setPassphrase(passphrase);
        key.setKeyVersion(keyVersion);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 8443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls(poiid + ".test.terminal.adyen.com")));
        server.createContext("/nexo/", exchange -> {
            String reply;
            try {
                synchronized (this) {
                    reply = answer(LoopbackHost.body(exchange));
                }
            } catch (Exception e) {
                LoopbackHost.reply(exchange, 400, "text/plain", String.valueOf(e));
                return;
            }
            LoopbackHost.reply(exchange, 200, "application/json", reply);
        });
        server.start();
        cloud = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        cloud.createContext("/sync", exchange -> {
            String reply;
            try {
                if (!apiKey.equals(exchange.getRequestHeaders().getFirst("X-API-Key"))) {
                    LoopbackHost.reply(exchange, 401, "text/plain", "invalid API key");
                    return;
                }
                synchronized (this) {
                    reply = gson.toJson(answer(JsonParser.parseString(LoopbackHost.body(exchange)).getAsJsonObject()));
                }
            } catch (Exception e) {
                LoopbackHost.reply(exchange, 400, "text/plain", String.valueOf(e));
                return;
            }
            LoopbackHost.reply(exchange, 200, "application/json", reply);
        });
        cloud.start();
    }

    /** The cloud endpoint to put in the terminal text ("adyenonline#" + this). */
    public String cloudUrl() {
        return "http://127.0.0.1:" + cloud.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        cloud.stop(0);
    }

    /** The terminal's key pair, its certificate signed by the test CA, as a TLS server context. */
    private static SSLContext tls(String commonName) throws Exception {
        File dir = Files.createTempDirectory("adyen").toFile();
        String store = new File(dir, "terminal.p12").getPath();
        String request = new File(dir, "terminal.csr").getPath();
        String signed = new File(dir, "terminal.pem").getPath();
        keytool("-genkeypair", "-alias", "terminal", "-keyalg", "RSA", "-dname", "CN=" + commonName, "-validity", "2",
                "-storetype", "PKCS12", "-keystore", store, "-storepass", "terminal", "-keypass", "terminal");
        keytool("-certreq", "-alias", "terminal", "-keystore", store, "-storepass", "terminal", "-file", request);
        keytool("-gencert", "-alias", "ca", "-keystore", "stubs/standin/adyen-test-ca.p12", "-storepass", "adyentest",
                "-infile", request, "-outfile", signed, "-validity", "2", "-rfc");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "terminal".toCharArray());
        }
        KeyStore ca = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/standin/adyen-test-ca.p12")) {
            ca.load(in, "adyentest".toCharArray());
        }
        Certificate certificate;
        try (InputStream in = new FileInputStream(signed)) {
            certificate = CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        PrivateKey privateKey = (PrivateKey) keys.getKey("terminal", "terminal".toCharArray());
        keys.setKeyEntry("terminal", privateKey, "terminal".toCharArray(),
                new Certificate[] {certificate, ca.getCertificate("ca")});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "terminal".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + "/bin/keytool");
        command.addAll(List.of(args));
        Process keytool = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed: " + command);
        }
    }

    /** Decrypts the secured request, answers it and returns the secured reply. */
    private String answer(String body) throws Exception {
        SaleToPOISecuredMessage secured = gson.fromJson(body, TerminalAPISecuredRequest.class).getSaleToPOIRequest();
        if (!key.getKeyIdentifier().equals(secured.getSecurityTrailer().getKeyIdentifier())
                || !key.getKeyVersion().equals(secured.getSecurityTrailer().getKeyVersion())) {
            throw new IOException("unknown key");
        }
        TerminalAPIResponse answer = answer(JsonParser.parseString(crypto.decrypt(secured, key)).getAsJsonObject());
        MessageHeader replyHeader = answer.getSaleToPOIResponse().getMessageHeader();
        TerminalAPISecuredResponse out = new TerminalAPISecuredResponse();
        out.setSaleToPOIResponse(crypto.encrypt(gson.toJson(answer), replyHeader, key));
        return gson.toJson(out);
    }

    /** Answers the nexo request in clear. */
    private TerminalAPIResponse answer(JsonObject plain) throws Exception {
        JsonObject paymentJson = plain.getAsJsonObject("SaleToPOIRequest").getAsJsonObject("PaymentRequest");
        if (paymentJson != null) { // the library writes it as Base64 text but reads it only as an object
            paymentJson.getAsJsonObject("SaleData").remove("SaleToAcquirerData");
        }
        SaleToPOIRequest request = gson.fromJson(plain, TerminalAPIRequest.class).getSaleToPOIRequest();
        MessageHeader header = request.getMessageHeader();
        SaleToPOIResponse reply = new SaleToPOIResponse();
        if (header.getMessageCategory() == MessageCategoryType.TRANSACTION_STATUS) {
            String serviceId = request.getTransactionStatusRequest().getMessageReference().getServiceID();
            requests.add("TransactionStatus " + serviceId);
            PaymentResponse payment = payments.get(header.getSaleID() + "/" + serviceId);
            TransactionStatusResponse status = new TransactionStatusResponse();
            if (payment == null) {
                status.setResponse(response(ResultType.FAILURE, ErrorConditionType.NOT_FOUND, "message=Transaction not found"));
            } else {
                status.setResponse(response(ResultType.SUCCESS, null, ""));
                RepeatedResponseMessageBody repeated = new RepeatedResponseMessageBody();
                repeated.setPaymentResponse(payment);
                status.setRepeatedMessageResponse(new RepeatedMessageResponse());
                status.getRepeatedMessageResponse().setRepeatedResponseMessageBody(repeated);
            }
            reply.setTransactionStatusResponse(status);
        } else if (header.getMessageCategory() == MessageCategoryType.PAYMENT) {
            PaymentRequest asked = request.getPaymentRequest();
            BigDecimal amount = asked.getPaymentTransaction().getAmountsReq().getRequestedAmount();
            String currency = asked.getPaymentTransaction().getAmountsReq().getCurrency();
            requests.add("Payment " + amount + " " + currency);
            PaymentResponse result = new PaymentResponse();
            result.setSaleData(new SaleData()); // as the terminal answers it: the sale's transaction id alone
            result.getSaleData().setSaleToAcquirerData(null);
            result.getSaleData().setSaleTransactionID(asked.getSaleData().getSaleTransactionID());
            result.setPOIData(new POIData());
            result.getPOIData().setPOITransactionID(new TransactionIdentification());
            result.getPOIData().getPOITransactionID().setTimeStamp(asked.getSaleData().getSaleTransactionID().getTimeStamp());
            if (amount.compareTo(cardLimit) <= 0) {
                String id = String.format("%016d", 8816000000000000L + payments.size() + 1);
                result.getPOIData().getPOITransactionID().setTransactionID(id);
                result.setResponse(response(ResultType.SUCCESS, null, additional("\"paymentMethod\":\"visa\",\"cardSummary\":\"1111\","
                        + "\"txdate\":\"18-12-2026\",\"txtime\":\"12:00:00\"")));
                approved.put(id, result);
            } else {
                result.getPOIData().getPOITransactionID().setTransactionID("");
                result.setResponse(response(ResultType.FAILURE, ErrorConditionType.REFUSAL,
                        additional("\"refusalReason\":\"Not enough balance\"")));
            }
            payments.put(header.getSaleID() + "/" + header.getServiceID(), result);
            reply.setPaymentResponse(result);
        } else if (header.getMessageCategory() == MessageCategoryType.REVERSAL) {
            String id = request.getReversalRequest().getOriginalPOITransaction().getPOITransactionID().getTransactionID();
            requests.add("Reversal " + id);
            ReversalResponse reversal = new ReversalResponse();
            reversal.setPOIData(new POIData());
            reversal.getPOIData().setPOITransactionID(new TransactionIdentification());
            if (approved.remove(id) != null) {
                reversal.getPOIData().getPOITransactionID().setTransactionID(id + "R");
                reversal.setResponse(response(ResultType.SUCCESS, null, ""));
            } else {
                reversal.setResponse(response(ResultType.FAILURE, ErrorConditionType.NOT_FOUND, "message=Original transaction not found"));
            }
            reply.setReversalResponse(reversal);
        } else {
            throw new IOException("unsupported " + header.getMessageCategory());
        }
        MessageHeader replyHeader = new MessageHeader();
        replyHeader.setProtocolVersion(header.getProtocolVersion());
        replyHeader.setMessageClass(header.getMessageClass());
        replyHeader.setMessageCategory(header.getMessageCategory());
        replyHeader.setMessageType(MessageType.RESPONSE);
        replyHeader.setSaleID(header.getSaleID());
        replyHeader.setServiceID(header.getServiceID());
        replyHeader.setPOIID(header.getPOIID());
        reply.setMessageHeader(replyHeader);
        TerminalAPIResponse answer = new TerminalAPIResponse();
        answer.setSaleToPOIResponse(reply);
        return answer;
    }

    private static Response response(ResultType result, ErrorConditionType error, String additional) {
        Response response = new Response();
        response.setResult(result);
        response.setErrorCondition(error);
        response.setAdditionalResponse(additional);
        return response;
    }

    /** The additional response as the terminal sends it when set to Base64 JSON. */
    private static String additional(String fields) {
        return Base64.getEncoder().encodeToString(("{\"additionalData\":{" + fields + "}}").getBytes(StandardCharsets.UTF_8));
    }
}
