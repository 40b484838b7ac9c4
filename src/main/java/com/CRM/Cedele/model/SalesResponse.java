/*
 * Reads a sales transaction reply into a SalesResponse and attaches the caller's Order. Text of
 * ReturnStatus, ReturnMessage, TransRefID, ReceiptMessage and TotalPointsBAL goes to fields by the
 * name of the open element, which each end tag clears. The points awarded come from the Value
 * attribute of a PointsRebateInfo element instead of from text. Both points values are kept as
 * strings.
 */
package com.CRM.Cedele.model;

import com.CRM.Cedele.utils.ExceptionUtils;
import com.welnetia.sdk.data.Order;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SalesResponse {

    /**
     * Label passed to ExceptionUtils.logError when reading PointsRebateInfo fails.
     */
    static String TAG = "SalesReponse";
    /**
     * <ReturnStatus>Success</ReturnStatus>
     * <ReturnMessage>TRANSACTION SUCCESSFUL</ReturnMessage>
     * <TransRefID>...</TransRefID>
     * <ReceiptMessage>...</ReceiptMessage>
     */

    private String status = null;

    /**
     * ReturnStatus text, or null when absent or empty.
     */
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }

    private String message = null;

    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }

    private String receiptMessage = null;

    /**
     * ReceiptMessage text as returned by the parser.
     */
    public String getReceiptMessage() { return receiptMessage; }
    public void setReceiptMessage(String receiptMessage) { this.receiptMessage = receiptMessage; }

    private String transactionRef = null;

    public String getTransactionRef() { return transactionRef; }
    public void setTransactionRef(String transactionRef) { this.transactionRef = transactionRef; }

    private String pointsAwarded = null;

    /**
     * Value attribute of the last PointsRebateInfo element; null when there is none or it has no
     * Value.
     */
    public String getPointsAwarded() {
        return pointsAwarded;
    }

    public void setPointsAwarded(String pointsAwarded) {
        this.pointsAwarded = pointsAwarded;
    }

    private String pointsTotal = null;

    /**
     * TotalPointsBAL text, not parsed.
     */
    public String getPointsTotal() {
        return pointsTotal;
    }

    public void setPointsTotal(String pointsTotal) {
        this.pointsTotal = pointsTotal;
    }

    private Order order = null;
    /**
     * The caller's order, passed through unchanged.
     */
    public Order getOrder() { return order; }
    public void setOrder(Order order) { this.order = order; }

    public static SalesResponse getResponse(String xmlString, Order order) throws XmlPullParserException, IOException {

        XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = parserFactory.newPullParser();

        StringReader stream = new StringReader(xmlString);

        parser.setInput(stream);

        int eventType = parser.getEventType();
        String tag = null;

        SalesResponse response = new SalesResponse();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    tag = parser.getName();
                    // The attribute is read while the parser sits on the start tag, the only event
                    // that exposes attributes; a later PointsRebateInfo overwrites an earlier
                    // value.
                    if (tag.equals("PointsRebateInfo")) {
                        try {
                            response.setPointsAwarded(parser.getAttributeValue(null, "Value"));
                        }catch (Exception ex){
                            ExceptionUtils.logError(TAG, "getResponse for PointsRebateInfo", ex);
                        }
                    }
                    break;

                case XmlPullParser.END_TAG:
                    // Clearing the name keeps whitespace after this end tag from being stored
                    // under it.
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
                        // The whole text event is stored as one string, just as getText returns
                        // it.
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

        // Attached whatever status the reply carries.
        response.setOrder(order);

        return response;
    }
}
