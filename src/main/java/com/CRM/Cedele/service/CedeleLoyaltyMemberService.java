/*
 * Looks up a loyalty member by an identity number. memberEnquiry places its IC argument in the
 * NRIC element of a MEMBER ENQUIRY XML document, passes the setup's username and password through
 * Base64Utils.getBase64, and sends everything through CedeleLoyaltyWebService.commandRequest.
 * buildMemberEnquiryRequest leaves the other lookup keys empty and requests extra dynamic columns
 * and fields by name. A non-null reply is parsed by MemberEnquiryResponse.getResponse. A null
 * reply or a parse error gives null, while errors during building surface as a RuntimeException.
 */
package com.CRM.Cedele.service;

import android.util.Xml;

import com.CRM.Cedele.model.CedeleLoyaltyRequest;
import com.CRM.Cedele.model.MemberEnquiryResponse;
import com.CRM.Cedele.utils.Base64Utils;
import com.CRM.Cedele.utils.ExceptionUtils;
import com.welnetia.sdk.CRM.Cedele.Setup;
import com.welnetia.sdk.DishManager;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class CedeleLoyaltyMemberService {

    /**
     * Sent as the Command text. It is public and not final, so reassigning it affects every later
     * request built here.
     */
    public static String MEMBER_ENQUIRY_COMMAND = "MEMBER ENQUIRY";

    /**
     * IC is passed straight through to the NRIC element. XmlPullParserException and IOException
     * from parsing are printed and logged, after which the method falls through and returns null.
     */
    public MemberEnquiryResponse memberEnquiry(Setup setup, String IC) {

        String xmlRequest = buildMemberEnquiryRequest(setup, IC);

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
     * Serializes the request with Android's XmlSerializer into a StringWriter, so the elements
     * appear in call order. Any exception is wrapped in a RuntimeException, so memberEnquiry does
     * not need to declare it.
     */
    private String buildMemberEnquiryRequest(Setup setup, String IC) {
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

            // A start tag followed at once by its end tag writes an empty element. Every identity
            // key except NRIC is sent this way.
            serializer.startTag("", "MemberID");
            serializer.endTag("", "MemberID");


            serializer.startTag("", "NRIC");
            serializer.text(IC);
            serializer.endTag("", "NRIC");

            serializer.startTag("", "Passport");
            serializer.endTag("", "Passport");

            serializer.startTag("", "Nationality");
            serializer.endTag("", "Nationality");

            serializer.startTag("", "MobileNo");
            serializer.endTag("", "MobileNo");

            serializer.startTag("", "Email");
            serializer.endTag("", "Email");

            serializer.startTag("", "MemberID");
            serializer.endTag("", "MemberID");

            // Each DynamicColumn is an empty element carrying only a Name attribute; MemberTag and
            // Company are the two requested. XmlSerializer accepts attribute calls only directly
            // after startTag, so the attribute call must stay right after each DynamicColumn start
            // tag.
            serializer.startTag("", "RequestDynamicColumnLists");
            serializer.startTag("", "DynamicColumn");
            serializer.attribute("", "Name", "MemberTag");
            serializer.endTag("", "DynamicColumn");
            serializer.startTag("", "DynamicColumn");
            serializer.attribute("", "Name", "Company");
            serializer.endTag("", "DynamicColumn");
            serializer.endTag("", "RequestDynamicColumnLists");


            serializer.startTag("", "RequestDynamicFieldLists");
            // ParticipatingCardNo is the only dynamic field requested.
            serializer.startTag("", "DynamicField");
            serializer.attribute("", "Name", "ParticipatingCardNo");
            serializer.endTag("", "DynamicField");
            serializer.endTag("", "RequestDynamicFieldLists");

            // The tier-progress and journal retrievals are switched off.
            serializer.startTag("", "RetrievePtsToNextTier");
            serializer.text("false");
            serializer.endTag("", "RetrievePtsToNextTier");

            serializer.startTag("", "RetrieveNettToNextTier");
            serializer.text("false");
            serializer.endTag("", "RetrieveNettToNextTier");

            serializer.startTag("", "FilterCardsByStatus");
            serializer.text("ACTIVE,PEDNING PRINTING");
            serializer.endTag("", "FilterCardsByStatus");

            serializer.startTag("", "RetrieveJournalList");
            serializer.text("false");
            serializer.endTag("", "RetrieveJournalList");

            serializer.startTag("", "JournalfilterBy_Type");
            serializer.endTag("", "JournalfilterBy_Type");

            serializer.endTag("", "RequestXML");

            serializer.endDocument();

            // endDocument flushes the serializer, so the writer's text is complete only after that
            // call.
            return writer.toString();

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


}
