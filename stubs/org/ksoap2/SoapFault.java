// Stand-in for ksoap2-android SoapFault (org.ksoap2, not served here): only what this app calls
// (catch/printStackTrace) plus the parsing the envelope needs. Holds a SOAP 1.1 or 1.2 Fault.
package org.ksoap2;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

public class SoapFault extends IOException {

    public String faultcode;
    public String faultstring;
    public String faultactor;

    public SoapFault() {
    }

    /** Reads a Fault element: parser on its start tag, left on its end tag. */
    public void parse(XmlPullParser p) throws IOException, XmlPullParserException {
        int depth = 1;
        String parent = null;
        while (depth > 0) {
            int type = p.next();
            if (type == XmlPullParser.START_TAG) {
                depth++;
                String name = p.getName();
                if (depth == 2) {
                    parent = name;
                }
                if (depth == 2 && ("faultcode".equals(name) || "faultstring".equals(name) || "faultactor".equals(name)
                        || "Role".equals(name))) {
                    String text = p.nextText();
                    depth--;
                    if ("faultcode".equals(name)) {
                        faultcode = text;
                    } else if ("faultstring".equals(name)) {
                        faultstring = text;
                    } else {
                        faultactor = text;
                    }
                } else if (depth == 3 && "Code".equals(parent) && "Value".equals(name) && faultcode == null) {
                    faultcode = p.nextText();
                    depth--;
                } else if (depth == 3 && "Reason".equals(parent) && "Text".equals(name) && faultstring == null) {
                    faultstring = p.nextText();
                    depth--;
                }
            } else if (type == XmlPullParser.END_TAG) {
                depth--;
            } else if (type == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document in Fault", p, null);
            }
        }
    }

    @Override
    public String getMessage() {
        return faultstring;
    }

    @Override
    public String toString() {
        return "SoapFault - faultcode: '" + faultcode + "' faultstring: '" + faultstring
                + "' faultactor: '" + faultactor + "'";
    }
}
