/*
 * Registers a new loyalty member from the form data held in the CedeleLoyaltyRegistration given to
 * the constructor. registerMember has buildMemberRegistrationRequest produce a MEMBERSHIP
 * REGISTRATION2 XML document and passes the setup's username and password through
 * Base64Utils.getBase64. It sends them through CedeleLoyaltyWebService.commandRequest and parses a
 * non-null reply with MemberEnquiryResponse.getResponse. The document combines Setup codes, the
 * cashier from DishManager.getUserId_2(), fixed registration flags written by the update helper,
 * and personal fields read from the stored registration object. Build errors propagate as the
 * original exception, while parse errors are logged and give null.
 */
package com.CRM.Cedele.service;

import android.text.TextUtils;
import android.util.Xml;

import com.CRM.Cedele.model.CedeleLoyaltyRegistration;
import com.CRM.Cedele.model.CedeleLoyaltyRequest;
import com.CRM.Cedele.model.MemberEnquiryResponse;
import com.CRM.Cedele.utils.Base64Utils;
import com.CRM.Cedele.utils.DateUtils;
import com.CRM.Cedele.utils.ExceptionUtils;
import com.welnetia.sdk.CRM.Cedele.Setup;
import com.welnetia.sdk.DishManager;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Date;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class CedeleLoyaltyRegistrationService {

    public static String MEMBERSHIP_REGISTRATION_COMMAND = "MEMBERSHIP REGISTRATION2";
    /**
     * Set once by the constructor and read while the XML is built; if it is null, the first getter
     * call (getCardNo) throws a NullPointerException.
     */
    private CedeleLoyaltyRegistration cedeleLoyaltyRegistration;

    public CedeleLoyaltyRegistrationService(CedeleLoyaltyRegistration cedeleLoyaltyRegistration) {
        this.cedeleLoyaltyRegistration = cedeleLoyaltyRegistration;
    }


    /**
     * Writes tag with value as its text, or writes an empty element when value is null or empty,
     * because TextUtils.isEmpty treats both the same. For example, update(s, "X", null) and
     * update(s, "X", "") both produce an empty X element.
     */
    private void update(XmlSerializer serializer, String tag, String value) throws IOException {
        serializer.startTag("", tag);
        if (!TextUtils.isEmpty(value))
            serializer.text(value);
        serializer.endTag("", tag);
    }

    /**
     * Declares Exception because the build step rethrows whatever serialization raises. Only parse
     * errors from getResponse are caught here; they are logged and turned into a null result, and
     * a null reply also gives null.
     */
    public MemberEnquiryResponse registerMember(Setup setup) throws Exception {
        String xmlRequest = buildMemberRegistrationRequest(setup);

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
     * Public, so the XML can be built without sending it. Elements appear in call order. The
     * personal fields further down are written with serializer.text directly, so they skip
     * update's emptiness check.
     */
    public String buildMemberRegistrationRequest(Setup setup) throws Exception {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);

            serializer.startTag("", "RequestXML");
            serializer.attribute("", "xmlns", "GenericVO.MembershipRegistration2");

            serializer.startTag("", "Command");
            serializer.text(MEMBERSHIP_REGISTRATION_COMMAND);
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
            // This request sets IgnoreCCNchecking to false, while the enquiry services send true.
            serializer.text("false");
            serializer.endTag("", "IgnoreCCNchecking");


            update(serializer, "MembershipTypeCode", "Cedele");
            update(serializer, "TierCode", "EberMember");
            update(serializer, "MembershipTypeCode", null);
            update(serializer, "MembershipStatusCode", null);

            // MailingLists holds one Sender child. Its Name attribute has to be written right
            // after Sender's startTag, as XmlSerializer requires.
            serializer.startTag("", "MailingLists");
            serializer.startTag("", "Sender");
            serializer.attribute("", "Name", "Cedele");
            serializer.endTag("", "Sender");
            serializer.endTag("", "MailingLists");


            // These are fixed switches. The referrer and referee qualification checks are off, the
            // registration campaign and its qualification check are on, and membership info is
            // requested while image data and the voucher list are not.
            update(serializer, "CheckQualificationRulesForReferrer", "false");
            update(serializer, "CheckQualificationRulesForReferee", "false");
            update(serializer, "RunRegistrationCampaign", "true");
            update(serializer, "RegistrationCampaignType", "Registration Campaign");
            update(serializer, "CheckQualificationRulesForRegistration", "true");
            update(serializer, "RetrieveBase64ImageString", "false");
            update(serializer, "RetrieveMembershipInfo", "true");
            update(serializer, "RetrieveActiveVouchersList", "false");


            serializer.startTag("", "CardNo");
            serializer.text(cedeleLoyaltyRegistration.getCardNo());
            serializer.endTag("", "CardNo");


            serializer.startTag("", "RegistrationDate");
            // The registration date is the current time when the XML is built, formatted by
            // DateUtils.getFormattedDateString.
            serializer.text(DateUtils.getFormattedDateString(new Date()));
            serializer.endTag("", "RegistrationDate");

            serializer.startTag("", "Name");
            serializer.text(cedeleLoyaltyRegistration.getName());
            serializer.endTag("", "Name");

            serializer.startTag("", "Nric");
            serializer.text(cedeleLoyaltyRegistration.getNRIC());
            serializer.endTag("", "Nric");

            //Nationality: Singapore
            serializer.startTag("", "Nationality");
            // A constant value, not read from the registration object.
            serializer.text("SINGAPORE CITIZEN");
            serializer.endTag("", "Nationality");

            serializer.startTag("", "Email");
            serializer.text(cedeleLoyaltyRegistration.getEmail());
            serializer.endTag("", "Email");

            serializer.startTag("", "MobileNo");
            serializer.text(cedeleLoyaltyRegistration.getPhone());
            serializer.endTag("", "MobileNo");

            serializer.startTag("", "Password");
            serializer.text(cedeleLoyaltyRegistration.getPassword());
            serializer.endTag("", "Password");

            serializer.startTag("", "DOB");
            serializer.text(cedeleLoyaltyRegistration.getDOB());
            serializer.endTag("", "DOB");

            serializer.endTag("", "RequestXML");

            serializer.endDocument();

            return writer.toString();

        } catch (Exception e) {
            // The exception is rethrown unchanged rather than wrapped, so registerMember's caller
            // sees its original type, such as an IOException from the serializer.
            throw e;
        }
    }


}
