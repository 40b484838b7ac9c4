// Stand-in for ksoap2-android SoapEnvelope (org.ksoap2, not served here): only the members this
// app calls, plus the write/parse steps HttpTransportSE needs. Writes the SOAP Envelope/Header/
// Body frame (SOAP 1.1 or 1.2 namespaces) and reads a response Body, turning a Fault into a
// SoapFault kept in bodyIn.
package org.ksoap2;

import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;

public class SoapEnvelope {

    public static final int VER10 = 100;
    public static final int VER12 = 120;

    protected static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    protected static final String XSD = "http://www.w3.org/2001/XMLSchema";

    /** The body received by the last call: a parsed object, or a SoapFault. */
    public Object bodyIn;
    /** Elements written into the SOAP Header, if any. */
    public Element[] headerOut;

    protected Object bodyOut;
    protected final int version;
    protected final String env;
    protected final String enc;

    public SoapEnvelope(int version) {
        this.version = version;
        if (version >= VER12) {
            env = "http://www.w3.org/2003/05/soap-envelope";
            enc = "http://www.w3.org/2003/05/soap-encoding";
        } else {
            env = "http://schemas.xmlsoap.org/soap/envelope/";
            enc = "http://schemas.xmlsoap.org/soap/encoding/";
        }
    }

    public int getVersion() {
        return version;
    }

    public void write(XmlSerializer xw) throws IOException {
        xw.setPrefix("i", XSI);
        xw.setPrefix("d", XSD);
        xw.setPrefix("c", enc);
        xw.setPrefix("v", env);
        xw.startTag(env, "Envelope");
        if (headerOut != null && headerOut.length > 0) {
            xw.startTag(env, "Header");
            for (Element header : headerOut) {
                if (header != null) {
                    header.write(xw);
                }
            }
            xw.endTag(env, "Header");
        }
        xw.startTag(env, "Body");
        writeBody(xw);
        xw.endTag(env, "Body");
        xw.endTag(env, "Envelope");
    }

    /** Writes bodyOut into the Body; here only a kdom Element is understood. */
    protected void writeBody(XmlSerializer xw) throws IOException {
        if (bodyOut instanceof Element) {
            ((Element) bodyOut).write(xw);
        }
    }

    /** Reads a whole envelope; the parser must process namespaces. */
    public void parse(XmlPullParser p) throws IOException, XmlPullParserException {
        bodyIn = null;
        p.nextTag();
        p.require(XmlPullParser.START_TAG, null, "Envelope");
        while (p.nextTag() == XmlPullParser.START_TAG) {
            if ("Body".equals(p.getName())) {
                parseBodyElement(p);
            } else {
                skip(p);
            }
        }
        p.require(XmlPullParser.END_TAG, null, "Envelope");
    }

    private void parseBodyElement(XmlPullParser p) throws IOException, XmlPullParserException {
        boolean first = true;
        while (p.nextTag() == XmlPullParser.START_TAG) {
            if (!first) {
                skip(p);
            } else if ("Fault".equals(p.getName())) {
                SoapFault fault = new SoapFault();
                fault.parse(p);
                bodyIn = fault;
            } else {
                bodyIn = readBody(p);
            }
            first = false;
        }
        p.require(XmlPullParser.END_TAG, null, "Body");
    }

    /** Reads the first Body child (parser on its start tag, left on its end tag). */
    protected Object readBody(XmlPullParser p) throws IOException, XmlPullParserException {
        Element element = new Element();
        element.parse(p);
        return element;
    }

    protected static void skip(XmlPullParser p) throws IOException, XmlPullParserException {
        int depth = 1;
        while (depth > 0) {
            int type = p.next();
            if (type == XmlPullParser.START_TAG) {
                depth++;
            } else if (type == XmlPullParser.END_TAG) {
                depth--;
            } else if (type == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document", p, null);
            }
        }
    }
}
