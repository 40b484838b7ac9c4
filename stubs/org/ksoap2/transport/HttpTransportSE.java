// Stand-in for ksoap2-android HttpTransportSE (not served here): only the members this app calls.
// call() writes the envelope as XML, POSTs it with HttpURLConnection (SOAPAction header for SOAP
// 1.1, action parameter of application/soap+xml for 1.2) and parses the reply into the envelope
// with an XmlPullParser. With debug set, requestDump/responseDump keep the XML sent and received.
package org.ksoap2.transport;

import org.ksoap2.SoapEnvelope;
import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpTransportSE {

    private static final int DEFAULT_TIMEOUT_MS = 20000;

    public boolean debug;
    public String requestDump;
    public String responseDump;

    private final String url;
    private final int timeout;

    public HttpTransportSE(String url) {
        this(url, DEFAULT_TIMEOUT_MS);
    }

    /** timeout in milliseconds, used for both connecting and reading. */
    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    public void call(String soapAction, SoapEnvelope envelope)
            throws HttpResponseException, IOException, XmlPullParserException {
        String action = soapAction == null ? "" : soapAction;
        byte[] request = serialize(envelope);
        requestDump = debug ? new String(request, StandardCharsets.UTF_8) : null;
        responseDump = null;

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        byte[] response;
        int status;
        try {
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            if (envelope.getVersion() >= SoapEnvelope.VER12) {
                conn.setRequestProperty("Content-Type", "application/soap+xml;charset=utf-8"
                        + (action.isEmpty() ? "" : ";action=\"" + action + "\""));
            } else {
                conn.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
                conn.setRequestProperty("SOAPAction", "\"" + action + "\"");
            }
            conn.setFixedLengthStreamingMode(request.length);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(request);
            }
            status = conn.getResponseCode();
            InputStream is = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            response = readAll(is);
        } finally {
            conn.disconnect();
        }
        if (debug) {
            responseDump = new String(response, StandardCharsets.UTF_8);
        }
        boolean ok = status >= 200 && status < 300;
        // A SOAP fault comes with status 500 and an envelope; other errors have no envelope.
        if (!ok && !(status == 500 && response.length > 0)) {
            throw new HttpResponseException("HTTP request failed, HTTP status: " + status, status);
        }
        if (response.length == 0) {
            envelope.bodyIn = null;
            return;
        }
        KXmlParser parser = new KXmlParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new ByteArrayInputStream(response), null);
        envelope.parse(parser);
    }

    private static byte[] serialize(SoapEnvelope envelope) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        KXmlSerializer xw = new KXmlSerializer();
        xw.setOutput(bos, "UTF-8");
        envelope.write(xw);
        xw.flush();
        return bos.toByteArray();
    }

    private static byte[] readAll(InputStream is) throws IOException {
        if (is == null) {
            return new byte[0];
        }
        try (InputStream in = is) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                bos.write(buf, 0, n);
            }
            return bos.toByteArray();
        }
    }
}
