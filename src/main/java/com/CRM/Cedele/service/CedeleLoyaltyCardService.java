/*
 * Looks up a loyalty card by its number and returns the parsed reply. cardEnquiry has
 * buildCardEnquiryRequest produce a CARD ENQUIRY XML document, passes the setup's username and
 * password through Base64Utils.getBase64, and packs all three into a CedeleLoyaltyRequest. It then
 * sends that request through CedeleLoyaltyWebService.commandRequest. The XML takes its database,
 * enquiry, outlet and POS codes from Setup, its cashier from DishManager.getUserId_2(), and a
 * voucher date window that starts when the XML is built. A non-null reply goes to
 * MemberEnquiryResponse.getResponse, while a null reply or a parse failure gives a null result.
 */
package com.CRM.Cedele.service;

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

public class CedeleLoyaltyCardService {

    /**
     * Sent as the Command text. It is public and not final, so reassigning it changes every
     * request built afterwards.
     */
    public static String CARD_ENQUIRY_COMMAND = "CARD ENQUIRY";

    /**
     * Returns null when commandRequest returns null, or when getResponse throws
     * XmlPullParserException or IOException; those two are printed and logged instead of rethrown.
     * A failure while building the XML is not caught here and reaches the caller as a
     * RuntimeException.
     */
    public MemberEnquiryResponse cardEnquiry(Setup setup, String code) {

        String xmlRequest = buildCardEnquiryRequest(setup, code);

        // Only the credentials pass through Base64Utils; the XML request is stored exactly as
        // built.
        String base64UserName = Base64Utils.getBase64(setup.getUserName());
        String base64Password = Base64Utils.getBase64(setup.getPassword());

        CedeleLoyaltyRequest cedeleLoyaltyRequest = new CedeleLoyaltyRequest();

        cedeleLoyaltyRequest.setPassword(base64Password);
        cedeleLoyaltyRequest.setRequest(xmlRequest);
        cedeleLoyaltyRequest.setUserName(base64UserName);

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
     * Writes the enquiry with Android's Xml.newSerializer into a StringWriter, so the elements
     * appear in exactly the order of the calls below. Any exception raised while writing is
     * wrapped in a RuntimeException, so cardEnquiry can call this without declaring IOException.
     */
    private String buildCardEnquiryRequest(Setup setup, String code) {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);

            serializer.startTag("", "RequestXML");
            // xmlns is written as an ordinary attribute of the root element, so the output text
            // carries GenericVO.CardEnquiry as its default namespace.
            serializer.attribute("", "xmlns", "GenericVO.CardEnquiry");

            serializer.startTag("", "Command");
            serializer.text(CARD_ENQUIRY_COMMAND);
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
            // The cashier comes from DishManager rather than from setup, and it is read again
            // every time a request is built.
            serializer.text(DishManager.getUserId_2());
            serializer.endTag("", "CashierID");

            serializer.startTag("", "IgnoreCCNchecking");
            serializer.text("true");
            serializer.endTag("", "IgnoreCCNchecking");

            // A start tag followed at once by its end tag gives an empty element. MemberID and CVC
            // are sent this way, which leaves CardNo as the only card key with a value.
            serializer.startTag("", "MemberID");
            serializer.endTag("", "MemberID");

            serializer.startTag("", "CardNo");
            serializer.text(code);
            serializer.endTag("", "CardNo");

            serializer.startTag("", "CVC");
            serializer.endTag("", "CVC");

            serializer.startTag("", "RetrieveMembershipInfo");
            serializer.text("true");
            serializer.endTag("", "RetrieveMembershipInfo");

            serializer.startTag("", "RetrieveActiveVouchersList");
            serializer.text("true");
            serializer.endTag("", "RetrieveActiveVouchersList");

            serializer.startTag("", "FilterBy_VoucherNo");
            serializer.endTag("", "FilterBy_VoucherNo");

            serializer.startTag("", "FilterBy_VoucherType");
            serializer.endTag("", "FilterBy_VoucherType");

            // The voucher filter window runs from the current instant to the same instant one year
            // later, and each end is formatted by DateUtils.getFormattedDateString.
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());
            serializer.startTag("", "FilterBy_ValidFrom");
            serializer.text(DateUtils.getFormattedDateString(cal.getTime()));
            serializer.endTag("", "FilterBy_ValidFrom");

            // cal is changed in place, so this add must come after the ValidFrom write, or both
            // bounds would carry the later date. Calendar.add clamps the day, so a window that
            // starts on a leap day ends on the last day of February in the next year.
            cal.add(Calendar.YEAR, 1);
            serializer.startTag("", "FilterBy_ValidTo");
            serializer.text(DateUtils.getFormattedDateString(cal.getTime()));
            serializer.endTag("", "FilterBy_ValidTo");

            serializer.startTag("", "FilterBy_TriggerSource");
            serializer.endTag("", "FilterBy_TriggerSource");

            serializer.startTag("", "SortOrder");
            serializer.text("ASC");
            serializer.endTag("", "SortOrder");

            serializer.startTag("", "SortBy_VoucherNo");
            serializer.text("false");
            serializer.endTag("", "SortBy_VoucherNo");

            serializer.startTag("", "SortBy_VoucherType");
            serializer.text("false");
            serializer.endTag("", "SortBy_VoucherType");

            serializer.startTag("", "SortBy_ValidFrom");
            serializer.text("false");
            serializer.endTag("", "SortBy_ValidFrom");

            // Of the four SortBy flags only SortBy_ValidTo is true, and it is paired with
            // SortOrder ASC.
            serializer.startTag("", "SortBy_ValidTo");
            serializer.text("true");
            serializer.endTag("", "SortBy_ValidTo");

            serializer.startTag("", "PageNumber");
            serializer.text("1");
            serializer.endTag("", "PageNumber");

            serializer.startTag("", "PageCount");
            serializer.text("99");
            serializer.endTag("", "PageCount");

            // Receipt messages are requested, while the tier-progress, journal and CVC retrievals
            // are switched off.
            serializer.startTag("", "RetrieveReceiptMessage");
            serializer.text("true");
            serializer.endTag("", "RetrieveReceiptMessage");

            serializer.startTag("", "RetrievePtsToNextTier");
            serializer.text("false");
            serializer.endTag("", "RetrievePtsToNextTier");

            serializer.startTag("", "RetrieveNettToNextTier");
            serializer.text("false");
            serializer.endTag("", "RetrieveNettToNextTier");

            serializer.startTag("", "RetrieveJournalList");
            serializer.text("false");
            serializer.endTag("", "RetrieveJournalList");

            serializer.startTag("", "JournalfilterBy_Type");
            serializer.endTag("", "JournalfilterBy_Type");

            serializer.startTag("", "RetrieveCVCInfo");
            serializer.text("false");
            serializer.endTag("", "RetrieveCVCInfo");

            serializer.startTag("", "RequestDynamicColumnLists");
            serializer.endTag("", "RequestDynamicColumnLists");

            serializer.startTag("", "RequestDynamicFieldLists");
            serializer.endTag("", "RequestDynamicFieldLists");


            serializer.endTag("", "RequestXML");

            serializer.endDocument();

            // endDocument closes any open tags and flushes the output, so the writer holds the
            // whole document only after this call.
            return writer.toString();

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
