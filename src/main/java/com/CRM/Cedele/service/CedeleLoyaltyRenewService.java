/*
 * Renews a loyalty member's card by sending a CARD RENEWAL command to the loyalty web service.
 * renewalCard first calls buildCardRenewRequest, which turns the Setup's terminal fields and the
 * member's card number into a RequestXML string. It then wraps that string with the encoded
 * credentials in a CedeleLoyaltyRequest and sends it through
 * CedeleLoyaltyWebService.commandRequest. The reply is parsed into a MemberEnquiryResponse, and
 * the member given at construction is read only while the request is being built.
 */
package com.CRM.Cedele.service;

import android.text.TextUtils;
import android.util.Xml;

import com.CRM.Cedele.model.CedeleLoyaltyRequest;
import com.CRM.Cedele.model.MemberEnquiryResponse;
import com.CRM.Cedele.utils.Base64Utils;
import com.CRM.Cedele.utils.ExceptionUtils;
import com.welnetia.sdk.CRM.Cedele.AscentisMember;
import com.welnetia.sdk.CRM.Cedele.Setup;
import com.welnetia.sdk.DishManager;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class CedeleLoyaltyRenewService {
    /**
     * Supplies the card number for the OldCardNo element; it is read when the request is built,
     * not when the service is constructed.
     */
    private AscentisMember cardInfo;
    public static String CARD_RENEWAL_COMMAND = "CARD RENEWAL";

    public CedeleLoyaltyRenewService(AscentisMember cardInfo) {
        this.cardInfo = cardInfo;
    }

    /**
     * Always writes the element: for a null or empty value TextUtils.isEmpty is true, so an empty
     * tag such as OldCardNo with no text is sent instead of the element being dropped.
     */
    private void update(XmlSerializer serializer, String tag, String value) throws IOException {
        serializer.startTag("", tag);
        if (!TextUtils.isEmpty(value)) {
            serializer.text(value);
        }
        serializer.endTag("", tag);
    }

    public MemberEnquiryResponse renewalCard(Setup setup) throws Exception {

        String request = buildCardRenewRequest(setup);


        MemberEnquiryResponse response = null;


        // Both credentials pass through Base64Utils before commandRequest places them in the SOAP
        // authentication header.
        String userName = Base64Utils.getBase64(setup.getUserName());
        String password = Base64Utils.getBase64(setup.getPassword());

        CedeleLoyaltyRequest wsRequest = new CedeleLoyaltyRequest();
        wsRequest.setPassword(password);
        wsRequest.setRequest(request);
        wsRequest.setUserName(userName);

        String returnVoucher = CedeleLoyaltyWebService.commandRequest(setup, wsRequest);
        // XML parse failures are logged and swallowed, so a null result covers both a null reply
        // and a reply that failed to parse; exceptions from building the request are not caught
        // here and reach the caller.
        if (returnVoucher != null) {
            try {
                response = MemberEnquiryResponse.getResponse(returnVoucher);
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                ExceptionUtils.logError("CedeleLoyaltyRegistrationService", "checkCardNumber", e);
            } catch (IOException e) {
                e.printStackTrace();
                ExceptionUtils.logError("CedeleLoyaltyRegistrationService", "checkCardNumber", e);
            }
        }

        return response;

    }


    /**
     * Writes a UTF-8 standalone declaration and a RequestXML root with xmlns set to
     * GenericVO.CardRenewal; elements appear in the string in exactly the order they are written
     * below.
     */
    public String buildCardRenewRequest(Setup setup) throws Exception {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", "RequestXML");
            serializer.attribute("", "xmlns", "GenericVO.CardRenewal");
            serializer.startTag("", "Command");
            serializer.text(CARD_RENEWAL_COMMAND);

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
            serializer.text("false");
            serializer.endTag("", "IgnoreCCNchecking");

            // The remaining fixed values set the renewal options by tag name, all through update,
            // so an empty card number still yields an empty OldCardNo element.
            update(serializer, "OldCardNo", cardInfo.getCardNo());
            update(serializer, "UseNewCard", "false");
            update(serializer, "UsePreloadCard", "false");
            update(serializer, "IsAdvancedRenewal", "false");

            update(serializer, "RunCampaign", "true");
            update(serializer, "CampaignType", "CardRenewal Campaign");
            update(serializer, "CheckQualificationRules", "true");
            update(serializer, "RetrieveMembershipInfo", "true");
            update(serializer, "RetrieveActiveVouchersList", "true");
            serializer.endTag("", "RequestXML");
            serializer.endDocument();
            return writer.toString();
        } catch (Exception e) {
            throw e;
        }

    }
}
