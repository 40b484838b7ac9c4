/*
 * Redeems one voucher against a member's card by sending a VOUCHER REDEMPTION command to the
 * loyalty web service. voucherRedemption builds the request XML from the Setup, the member's card
 * and order, and the voucher code. It sends the XML with encoded credentials through
 * CedeleLoyaltyWebService.commandRequest and parses the reply into a VoucherRedemptionResponse.
 * The same voucher object is handed to the parser together with the reply text.
 */
package com.CRM.Cedele.service;

import android.text.TextUtils;
import android.util.Xml;

import com.CRM.Cedele.model.CedeleLoyaltyRequest;
import com.CRM.Cedele.model.VoucherRedemptionResponse;
import com.CRM.Cedele.utils.Base64Utils;
import com.CRM.Cedele.utils.ExceptionUtils;
import com.welnetia.sdk.CRM.Cedele.AscentisMember;
import com.welnetia.sdk.CRM.Cedele.AscentisVoucher;
import com.welnetia.sdk.CRM.Cedele.Setup;
import com.welnetia.sdk.DishManager;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class CedeleLoyaltyVoucherRedemptionService {
    /**
     * Voucher being redeemed; its code goes into the request, and the object itself is passed to
     * VoucherRedemptionResponse.getResponse.
     */
    private AscentisVoucher voucher;
    /**
     * Member whose card number and, when present, order receipt number are written into the
     * request.
     */
    private AscentisMember cardInfo;
    public static String CARD_VOUCHER_REDEMPTION_COMMAND = "VOUCHER REDEMPTION";

    public CedeleLoyaltyVoucherRedemptionService(AscentisMember cardInfo, AscentisVoucher voucher) {
        this.cardInfo = cardInfo;
        this.voucher = voucher;
    }

    /**
     * Emits the element even when value is null or empty, producing an empty tag rather than
     * omitting it.
     */
    private void update(XmlSerializer serializer, String tag, String value) throws IOException {
        serializer.startTag("", tag);
        if (!TextUtils.isEmpty(value)) {
            serializer.text(value);
        }
        serializer.endTag("", tag);
    }

    public VoucherRedemptionResponse voucherRedemption(Setup setup) throws Exception {

        String request = buildVoucherRedemptionRequest(setup);


        VoucherRedemptionResponse response = null;


        // Credentials are transformed by Base64Utils before being placed in the SOAP header by
        // commandRequest.
        String userName = Base64Utils.getBase64(setup.getUserName());
        String password = Base64Utils.getBase64(setup.getPassword());

        CedeleLoyaltyRequest wsRequest = new CedeleLoyaltyRequest();
        wsRequest.setPassword(password);
        wsRequest.setRequest(request);
        wsRequest.setUserName(userName);

        String returnVoucher = CedeleLoyaltyWebService.commandRequest(setup, wsRequest);
        // Parse errors are logged and leave response null; a null reply also returns null without
        // parsing.
        if (returnVoucher != null) {
            try {
                response = VoucherRedemptionResponse.getResponse(returnVoucher, voucher);
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                ExceptionUtils.logError("CedeleLoyaltyVoucherRedemptionService", "voucherRedemption", e);
            } catch (IOException e) {
                e.printStackTrace();
                ExceptionUtils.logError("CedeleLoyaltyVoucherRedemptionService", "voucherRedemption", e);
            }
        }

        return response;

    }

    /**
     * Produces a RequestXML document with xmlns GenericVO.VoucherRedemption; the shared header
     * block of command, database, enquiry, outlet, POS and cashier values comes first.
     */
    public String buildVoucherRedemptionRequest(Setup setup) throws Exception {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", "RequestXML");
            serializer.attribute("", "xmlns", "GenericVO.VoucherRedemption");
            serializer.startTag("", "Command");
            serializer.text(CARD_VOUCHER_REDEMPTION_COMMAND);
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

            // Receipt elements are added only for an attached order with a positive receipt
            // number; for example, receipt 0 or no order sends no ReceiptNo and no
            // CheckReceiptNoDuplication element.
            if (cardInfo.getOrder() != null && cardInfo.getOrder().getReceiptNo() > 0) {
                update(serializer, "CheckReceiptNoDuplication", "false");
                // The receipt number is formatted by DishManager.formatOrderNo before being
                // written as text.
                update(serializer, "ReceiptNo", DishManager.formatOrderNo(cardInfo.getOrder()
                        .getReceiptNo()));
            }

            update(serializer, "CardNo", cardInfo.getCardNo());

            // Always contains exactly one Voucher element, and the code is carried as its Code
            // attribute rather than as element text.
            serializer.startTag("", "RedemptionVoucherLists");
            {
                serializer.startTag("", "Voucher");
                {
                    serializer.attribute("", "Code", voucher.getCode());
                }
                serializer.endTag("", "Voucher");
            }
            serializer.endTag("", "RedemptionVoucherLists");


            serializer.endTag("", "RequestXML");
            serializer.endDocument();
            return writer.toString();
        } catch (Exception e) {
            throw e;
        }
    }
}
