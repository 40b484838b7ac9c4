/*
 * Reads a voucher void reply into a VoucherVoidResponse: status, message, transaction reference,
 * receipt message and points balance, each kept as the text of the element with that name.
 * getResponse takes only the XML, so unlike the sales and redemption parsers it attaches no object
 * from the caller. It records each start tag's name, clears it on each end tag, and matches every
 * text event against it.
 */
package com.CRM.Cedele.model;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class VoucherVoidResponse {
    /**
     * <ReturnStatus>Success</ReturnStatus>
     * <ReturnMessage>TRANSACTION SUCCESSFUL</ReturnMessage>
     * <TransRefID>...</TransRefID>
     * <ReceiptMessage>...</ReceiptMessage>
     */

    private String status = null;

    /**
     * ReturnStatus text; null if the element is missing or empty.
     */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    private String message = null;

    /**
     * ReturnMessage text, null under the same rule.
     */
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    private String receiptMessage = null;

    /**
     * ReceiptMessage text as returned by the parser.
     */
    public String getReceiptMessage() {
        return receiptMessage;
    }

    public void setReceiptMessage(String receiptMessage) {
        this.receiptMessage = receiptMessage;
    }

    private String transactionRef = null;

    /**
     * TransRefID text, null when absent.
     */
    public String getTransactionRef() {
        return transactionRef;
    }

    public void setTransactionRef(String transactionRef) {
        this.transactionRef = transactionRef;
    }

    private String pointsTotal = null;

    /**
     * TotalPointsBAL text, kept as a string and not parsed to a number.
     */
    public String getPointsTotal() {
        return pointsTotal;
    }

    public void setPointsTotal(String pointsTotal) {
        this.pointsTotal = pointsTotal;
    }

    public static VoucherVoidResponse getResponse(String xmlString) throws XmlPullParserException, IOException {

        // A new parser per call, so no state carries over between replies.
        XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = parserFactory.newPullParser();

        StringReader stream = new StringReader(xmlString);

        parser.setInput(stream);

        int eventType = parser.getEventType();
        String tag = null;

        VoucherVoidResponse response = new VoucherVoidResponse();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                // Attributes are ignored here; only element names decide where text goes.
                case XmlPullParser.START_TAG:
                    tag = parser.getName();
                    break;

                case XmlPullParser.END_TAG:
                    // Cleared so text after a closing tag is not stored under that element.
                    tag = "";
                    break;

                case XmlPullParser.TEXT:
                    if (tag != null && tag.equals("ReturnStatus")) {
                        response.setStatus(parser.getText());
                    } else if (tag.equals("ReturnMessage")) {
                        response.setMessage(parser.getText());
                    } else if (tag.equals("TransRefID")) {
                        response.setTransactionRef(parser.getText());
                    } else if (tag.equals("ReceiptMessage")) {
                        response.setReceiptMessage(parser.getText());
                    }else if (tag.equals("TotalPointsBAL")) {
                        response.setPointsTotal(parser.getText());
                    }

                    break;

                default:
                    break;
            }

            eventType = parser.next();
        }

        // Fields whose elements were absent from the reply stay null.
        return response;
    }

}
