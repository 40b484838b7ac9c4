/*
 * Looks up a loyalty member by mobile number. memberEnquiry has buildMemberEnquiryRequest produce
 * a MEMBER ENQUIRY XML document, passes the setup's username and password through
 * Base64Utils.getBase64, and writes the XML to the debug log. It then sends the bundle through
 * CedeleLoyaltyWebService.commandRequest. The document combines Setup codes, the cashier from
 * DishManager.getUserId_2(), a card-status filter, voucher flags and a date window from now to one
 * year ahead. A non-null reply is parsed by MemberEnquiryResponse.getResponse, and a null reply or
 * a parse error gives null.
 */
package com.CRM.Cedele.service;

import android.util.Log;
import android.util.Xml;

import com.CRM.Cedele.model.CedeleLoyaltyRequest;
import com.CRM.Cedele.model.MemberEnquiryResponse;
import com.CRM.Cedele.utils.Base64Utils;
import com.CRM.Cedele.utils.DateUtils;
import com.CRM.Cedele.utils.ExceptionUtils;
import com.welnetia.sdk.CRM.Cedele.Setup;
import com.welnetia.sdk.DishManager;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Calendar;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class CedeleLoyaltyContactService {

    /**
     * Sent as the Command text. It is public and not final, so reassigning it changes every later
     * request built by this class.
     */
    public static String MEMBER_ENQUIRY_COMMAND = "MEMBER ENQUIRY";

    /**
     * phoneNumber is written unchanged into MobileNo. The result is null when the web service
     * returns null, or when parsing throws XmlPullParserException or IOException, which are
     * printed and logged. Errors while building the XML arrive at the caller as an uncaught
     * RuntimeException.
     */
    public MemberEnquiryResponse memberEnquiry(Setup setup, String phoneNumber) {

        String xmlRequest = buildMemberEnquiryRequest(setup, phoneNumber);

        String base64UserName = Base64Utils.getBase64(setup.getUserName());
        String base64Password = Base64Utils.getBase64(setup.getPassword());

        CedeleLoyaltyRequest cedeleLoyaltyRequest = new CedeleLoyaltyRequest();


        cedeleLoyaltyRequest.setPassword(base64Password);
        cedeleLoyaltyRequest.setRequest(xmlRequest);
        cedeleLoyaltyRequest.setUserName(base64UserName);

        // Writes the full request XML to the debug log under the tag ===c before it is sent.
        Log.d("===c", String.valueOf(xmlRequest));
        String response = CedeleLoyaltyWebService.commandRequest(setup, cedeleLoyaltyRequest);

        if (response != null) {
            try {
                return MemberEnquiryResponse.getResponse(response);
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                ExceptionUtils.logError("CedeleLoyaltyRegistrationService", "checkCardNumber", e);
            } catch (IOException e) {
                e.printStackTrace();
                ExceptionUtils.logError("CedeleLoyaltyRegistrationService", "checkCardNumber", e);
            }
        }

        return null;
    }


    /**
     * Serializes the request with Android's XmlSerializer into a StringWriter, so the elements
     * appear in call order, and wraps any exception in a RuntimeException. Unlike the card enquiry
     * it has no CardNo element; the member is selected by MobileNo.
     */
    private String buildMemberEnquiryRequest(Setup setup, String phoneNumber) {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);

            serializer.startTag("", "RequestXML");
            serializer.attribute("", "xmlns", "GenericVO.MemberEnquiry");

            serializer.startTag("", "Command");
            serializer.text(MEMBER_ENQUIRY_COMMAND);
            serializer.endTag("", "Command");

            serializer.startTag("", "DB");
            serializer.text(setup.getDatabase());
            serializer.endTag("", "DB");

            serializer.startTag("", "EnquiryCode");
            serializer.text(setup.getEnquiryCode());
            serializer.endTag("", "EnquiryCode");

            serializer.startTag("", "OutletCode");
            serializer.text(setup.getOutletCode());
            serializer.endTag("", "OutletCode");

            serializer.startTag("", "PosID");
            serializer.text(setup.getPosID());
            serializer.endTag("", "PosID");

            serializer.startTag("", "CashierID");
            serializer.text(DishManager.getUserId_2());
            serializer.endTag("", "CashierID");

            serializer.startTag("", "IgnoreCCNchecking");
            serializer.text("true");
            serializer.endTag("", "IgnoreCCNchecking");


            serializer.startTag("", "MobileNo");
            serializer.text(phoneNumber);
            serializer.endTag("", "MobileNo");

            // No image data is requested in the reply.
            serializer.startTag("", "RetrieveBase64ImageString");
            serializer.text("false");
            serializer.endTag("", "RetrieveBase64ImageString");

            serializer.startTag("", "FilterCardsByStatus");
            // A single comma-separated value limits the returned cards to the ACTIVE and EXPIRED
            // statuses.
            serializer.text("ACTIVE,EXPIRED");
            serializer.endTag("", "FilterCardsByStatus");


            serializer.startTag("", "RetrieveMembershipInfo");
            serializer.text("true");
            serializer.endTag("", "RetrieveMembershipInfo");

            serializer.startTag("", "RetrieveActiveVouchersList");
            serializer.text("true");
            serializer.endTag("", "RetrieveActiveVouchersList");

            // The voucher validity window starts at the current instant and is formatted by
            // DateUtils.getFormattedDateString.
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());
            serializer.startTag("", "FilterBy_ValidFrom");
            serializer.text(DateUtils.getFormattedDateString(cal.getTime()));
            serializer.endTag("", "FilterBy_ValidFrom");

            // cal is changed in place, so this add must follow the ValidFrom write; otherwise both
            // bounds would carry the date one year ahead.
            cal.add(Calendar.YEAR, 1);
            serializer.startTag("", "FilterBy_ValidTo");
            serializer.text(DateUtils.getFormattedDateString(cal.getTime()));
            serializer.endTag("", "FilterBy_ValidTo");

            serializer.startTag("", "FilterBy_TriggerSource");
            serializer.endTag("", "FilterBy_TriggerSource");

            serializer.startTag("", "SortOrder");
            serializer.text("ASC");
            serializer.endTag("", "SortOrder");

            // Both SortBy_VoucherNo and SortBy_ValidTo are true here, combined with SortOrder ASC.
            serializer.startTag("", "SortBy_VoucherNo");
            serializer.text("true");
            serializer.endTag("", "SortBy_VoucherNo");

            serializer.startTag("", "SortBy_VoucherType");
            serializer.text("false");
            serializer.endTag("", "SortBy_VoucherType");

            serializer.startTag("", "SortBy_ValidFrom");
            serializer.text("false");
            serializer.endTag("", "SortBy_ValidFrom");

            serializer.startTag("", "SortBy_ValidTo");
            serializer.text("true");
            serializer.endTag("", "SortBy_ValidTo");

            serializer.startTag("", "PageNumber");
            serializer.text("1");
            serializer.endTag("", "PageNumber");

            // Requests page 1 with a PageCount of 99, the same as the card enquiry.
            serializer.startTag("", "PageCount");
            serializer.text("99");
            serializer.endTag("", "PageCount");

            serializer.endTag("", "RequestXML");

            serializer.endDocument();

            // The writer holds the complete document only after endDocument has closed the tags
            // and flushed the output.
            return writer.toString();

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


}
