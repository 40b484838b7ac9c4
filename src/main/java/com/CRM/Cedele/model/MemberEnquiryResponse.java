/*
 * Turns a member enquiry XML reply into a MemberEnquiryResponse, filling the inherited member
 * fields plus the status and message held here. getResponse walks the document with a pull parser
 * and remembers the name of the open element, so each text event can be routed to the setter for
 * that name. Each VoucherInfo element becomes an AscentisVoucher built from its attributes, and
 * the vouchers are set on the response only after the whole document is read. Elements are matched
 * by name alone, wherever they sit in the tree.
 */
package com.CRM.Cedele.model;

import com.CRM.Cedele.utils.ExceptionUtils;
import com.welnetia.sdk.CRM.Cedele.AscentisMember;
import com.welnetia.sdk.CRM.Cedele.AscentisVoucher;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MemberEnquiryResponse extends AscentisMember {

    /**
     * Lets the superclass build the member fields from JSON instead of XML.
     */
    public MemberEnquiryResponse(JSONObject object) throws JSONException {
        super(object);
    }

    /**
     * Used by getResponse, which then fills the fields through setters.
     */
    public MemberEnquiryResponse() {
        super();
    }


    /**
     * <ReturnStatus>Success</ReturnStatus>
     * <ReturnMessage>found</ReturnMessage>
     */

    private String status = null;

    /**
     * Text of ReturnStatus; stays null when the element is missing or empty, since an empty
     * element yields no text event.
     */
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }

    private String message = null;

    /**
     * Text of ReturnMessage, null under the same rule as the status.
     */
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }


    public static MemberEnquiryResponse getResponse(String xml) throws XmlPullParserException, IOException {

        // A new factory and parser per call, so separate calls share no parser state.
        XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = parserFactory.newPullParser();

        StringReader stream = new StringReader(xml);

        parser.setInput(stream);

        int eventType = parser.getEventType();
        String tag = null;

        // Member fields whose elements are absent keep what the no-argument constructor left.
        MemberEnquiryResponse response = new MemberEnquiryResponse();

        // Vouchers are collected in document order.
        List<AscentisVoucher> vouchers = new ArrayList<>();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    // The tag name is cleared when the element closes (END_TAG below), so
                    // whitespace text between elements is not stored under a closed element's
                    // name. A later text run for the same open element overwrites the earlier
                    // value.
                    tag = parser.getName();

                    // Only the attributes of VoucherInfo are read; text inside it matches none of
                    // the names tested for text.
                    if (tag.equals("VoucherInfo")) {
                        try{
                            AscentisVoucher voucher = new AscentisVoucher();

                            // A null namespace looks attributes up by name alone; a missing
                            // attribute yields null and is stored as null.
                            voucher.setCode(parser.getAttributeValue(null, "Code"));
                            voucher.setTypeCode(parser.getAttributeValue(null, "TypeCode"));
                            voucher.setType(parser.getAttributeValue(null, "Type"));
                            voucher.setTypeValue(parser.getAttributeValue(null, "TypeValue"));
                            // parseBoolean gives true only for "true" in any letter case; a
                            // missing attribute or any other value gives false.
                            voucher.setIsRedeemable(Boolean.parseBoolean(parser.getAttributeValue(null, "IsRedeemable")));
                            voucher.setTypeName(parser.getAttributeValue(null, "TypeName"));
                            voucher.setTypeDesc(parser.getAttributeValue(null, "TypeDesc"));
                            voucher.setExpiryDate(parser.getAttributeValue(null, "ValidTo"));
                            vouchers.add(voucher);
                        }catch (Exception ex){
                            ExceptionUtils.logError("XMLParserUtils", "getMemberEnquiryResponse", ex);
                        }
                    }
                    break;

                case XmlPullParser.TEXT:
                    // text is assigned to the most recently seen tag
                    if (tag.equals("ReturnStatus")) {
                        response.setStatus(parser.getText());
                    } else if (tag.equals("ReturnMessage")) {
                        response.setMessage(parser.getText());
                    } else if (tag.equals("CardNo")) {
                        response.setCardNo(parser.getText());
                    } else if (tag.equals("Name")) {
                        response.setName(parser.getText());
                    } else if (tag.equals("ExpiryDate")) {
                        response.setExpiryDate(parser.getText());
                    } else if (tag.equals("TotalPointsBAL")) {
                        // The points balance and the membership codes are stored as raw text, not
                        // parsed.
                        response.setTotalPoints(parser.getText());
                    } else if (tag.equals("MembershipTypeCode")) {
                        response.setMemberType(parser.getText());
                    } else if (tag.equals("MembershipStatusCode")) {
                        response.setMemberStatus(parser.getText());
                    }else if (tag.equals("DOB")) {
                        response.setDob(parser.getText());
                    }else if (tag.equals("MobileNo")) {
                        response.setPhone(parser.getText());
                    }else if (tag.equals("Email")) {
                        response.setEmail(parser.getText());
                    }
                    break;

                case XmlPullParser.END_TAG:
                    tag = "";
                    break;

                default:
                    break;
            }

            eventType = parser.next();
        }

        // Set even when no VoucherInfo was found, so such a reply yields an empty list.
        response.setList(vouchers);

        return response;
    }
}
