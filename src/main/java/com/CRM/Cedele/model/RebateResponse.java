/*
 * Reads the status, message, transaction reference and points balance from a rebate reply, then
 * attaches the Order and rebate amount the caller passed in. getResponse records the name of each
 * start tag, clears it on each end tag, and stores text events under the recorded name. The order
 * and rebate reach the response unchanged and are never read from the XML.
 */
package com.CRM.Cedele.model;

import com.welnetia.sdk.data.Order;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class RebateResponse {

    /**
     * <ReturnStatus>Success</ReturnStatus>
     * <ReturnMessage>TRANSACTION SUCCESSFUL</ReturnMessage>
     * <TransRefID>...</TransRefID>
     * <TotalPointsBAL>450</TotalPointsBAL>
     */

    private String status = null;

    /**
     * ReturnStatus text, or null when the element is absent or empty.
     */
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }

    private String message = null;

    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }

    private String transactionRef = null;

    /**
     * TransRefID text, null when absent.
     */
    public String getTransactionRef() { return transactionRef; }
    public void setTransactionRef(String transactionRef) { this.transactionRef = transactionRef; }

    private Order order = null;
    /**
     * Set from the caller's argument after parsing, never from the reply.
     */
    public Order getOrder() { return order; }
    public void setOrder(Order order) { this.order = order; }

    /**
     * Rebate amount from the caller; 0 only until getResponse sets it.
     */
    private double rebate = 0;
    public double getRebate() { return rebate; }
    public void setRebate(double rebate) { this.rebate = rebate; }

    /**
     * TotalPointsBAL text kept as a string, e.g. "450", not parsed to a number.
     */
    private String totalPoints = null;
    public String getTotalPoints() { return totalPoints; }
    public void setTotalPoints(String points) { this.totalPoints = points; }

    /**
     * Text after a closing tag is not attributed to that element, so the last text event seen
     * inside an element wins.
     */
    public static RebateResponse getResponse(String xmlString, Order order, double rebate) throws XmlPullParserException, IOException {

        XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = parserFactory.newPullParser();

        StringReader stream = new StringReader(xmlString);

        parser.setInput(stream);

        int eventType = parser.getEventType();
        // Null before the first start tag and empty after each end tag, so text between elements
        // matches none of the names.
        String tag = null;

        RebateResponse response = new RebateResponse();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    // A container element also sets the name, so whitespace right after its start
                    // tag is seen under that name but matches no test.
                    tag = parser.getName();
                    break;

                case XmlPullParser.END_TAG:
                    tag = "";
                    break;

                case XmlPullParser.TEXT:
                    // Names are compared case-sensitively and only these four are stored; text of
                    // other elements is ignored.
                    if (tag != null && tag.equals("ReturnStatus")) {
                        response.setStatus(parser.getText());
                    } else if (tag.equals("ReturnMessage")) {
                        response.setMessage(parser.getText());
                    } else if (tag.equals("TransRefID")) {
                        response.setTransactionRef(parser.getText());
                    } else if (tag.equals("TotalPointsBAL")) {
                        response.setTotalPoints(parser.getText());
                    }
                    break;

                default:
                    break;
            }

            eventType = parser.next();
        }

        // Attached after parsing, whether the reply reports success or not.
        response.setOrder(order);
        response.setRebate(rebate);

        return response;
    }
}
