/*
 * Reads the status, message and transaction reference from a voucher redemption reply and attaches
 * the voucher the caller passed in. getResponse follows the open element's name through start and
 * end tags and routes each text event to the field of that name. No attributes are read.
 */
package com.CRM.Cedele.model;

import com.welnetia.sdk.CRM.Cedele.AscentisVoucher;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class VoucherRedemptionResponse {

    /**
     * <ReturnStatus>Success</ReturnStatus>
     * <ReturnMessage>TRANSACTION SUCCESSFUL</ReturnMessage>
     * <TransRefID>...</TransRefID>
     */

    private String status = null;

    /**
     * ReturnStatus text, null when absent or empty.
     */
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }

    private String message = null;

    /**
     * ReturnMessage text, null when absent or empty.
     */
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }

    private String transactionRef = null;

    /**
     * TransRefID text, null when absent.
     */
    public String getTransactionRef() { return transactionRef; }
    public void setTransactionRef(String transactionRef) { this.transactionRef = transactionRef; }

    private AscentisVoucher voucher = null;
    /**
     * The caller's voucher, passed through unchanged and never built from the reply.
     */
    public AscentisVoucher getVoucher() { return voucher; }
    public void setVoucher(AscentisVoucher voucher) { this.voucher = voucher; }

    public static VoucherRedemptionResponse getResponse(String xmlString, AscentisVoucher voucher) throws XmlPullParserException, IOException {

        XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = parserFactory.newPullParser();

        StringReader stream = new StringReader(xmlString);

        parser.setInput(stream);

        int eventType = parser.getEventType();
        // Null before the first start tag and empty after each end tag, so text between elements
        // matches nothing.
        String tag = null;

        VoucherRedemptionResponse response = new VoucherRedemptionResponse();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    tag = parser.getName();
                    break;

                case XmlPullParser.END_TAG:
                    tag = "";
                    break;

                // Only these three names are stored, compared case-sensitively; text of any other
                // element is ignored.
                case XmlPullParser.TEXT:
                    if (tag != null && tag.equals("ReturnStatus")) {
                        response.setStatus(parser.getText());
                    } else if (tag.equals("ReturnMessage")) {
                        response.setMessage(parser.getText());
                    } else if (tag.equals("TransRefID")) {
                        response.setTransactionRef(parser.getText());
                    }
                    break;

                default:
                    break;
            }

            eventType = parser.next();
        }

        // Set after parsing, whatever status the reply reports.
        response.setVoucher(voucher);

        return response;
    }
}
