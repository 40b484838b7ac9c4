/*
 * Builds an XML sales request from an order and a loyalty member, sends it to the loyalty web
 * service and parses the reply into a SalesResponse. sales() is the entry point: it calls
 * buildSalesRequest(), wraps the XML in a CedeleLoyaltyRequest with Base64-encoded credentials,
 * posts it through CedeleLoyaltyWebService, and then hands the reply to
 * SalesResponse.getResponse(). The order, member and percentage given to the constructor are read
 * while the XML is built: the member supplies the card number, and the percentage scales every
 * line's nett amount.
 */
package com.CRM.Cedele.service;

import android.text.TextUtils;
import android.util.Xml;

import com.CRM.Cedele.model.CedeleLoyaltyRequest;
import com.CRM.Cedele.model.SalesResponse;
import com.CRM.Cedele.utils.Base64Utils;
import com.CRM.Cedele.utils.ExceptionUtils;
import com.welnetia.sdk.CRM.Cedele.AscentisMember;
import com.welnetia.sdk.CRM.Cedele.Setup;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.PaymentDetail;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class CedeleSalesService {

    /**
     * Text written into the Command element of every request.
     */
    public static String SALES_COMMAND = "SALES";

    private Order order;

    /**
     * Multiplier applied to each line's nett amount after the bill discount; 1.0 leaves the
     * amounts unchanged and 0.5 halves them.
     */
    private double percentage;

    private AscentisMember member;

    public CedeleSalesService(Order order, AscentisMember member, double percentage) {
        this.order = order;
        this.percentage = percentage;
        this.member = member;

    }

    /**
     * Writes one element named param. A null or empty value yields an element with no content.
     * When cdata is true, the value goes into a CDATA section instead of escaped text, so names
     * with markup characters pass through as written.
     */
    private void update(XmlSerializer serializer, final String param, final String value, boolean cdata) throws IOException {
        serializer.startTag("", param);
        if (!TextUtils.isEmpty(value)) {
            if (cdata) {
                serializer.cdsect(value);
            }
            else {
                serializer.text(value);
            }
        }
        serializer.endTag("", param);
    }

    /**
     * Returns null when the service gives no reply or the reply cannot be parsed. Other
     * exceptions, including those from building or sending the request, propagate to the caller.
     */
    public SalesResponse sales(Setup setup) throws Exception {

        String xmlRequest = this.buildSalesRequest(setup);
        String base64UserName = Base64Utils.getBase64(setup.getUserName());
        String base64Password = Base64Utils.getBase64(setup.getPassword());

        CedeleLoyaltyRequest request = new CedeleLoyaltyRequest();
        request.setPassword(base64Password);
        request.setRequest(xmlRequest);
        request.setUserName(base64UserName);

        // The request and reply are logged only after this call returns, so a failing call leaves
        // no log of the request.
        String xmlResponse = CedeleLoyaltyWebService.commandRequest(setup, request);

        ExceptionUtils.logInfo("CedeleSalesService", "sales resq:", xmlRequest);
        ExceptionUtils.logInfo("CedeleSalesService", "sales resp:", xmlResponse);

        if (xmlResponse != null) {
            try {
                return SalesResponse.getResponse(xmlResponse, order);
            }
            catch (XmlPullParserException e) {
                e.printStackTrace();
                ExceptionUtils.logError("CedeleSalesService", "sales", e);
            }
            catch (IOException e) {
                e.printStackTrace();
                ExceptionUtils.logError("CedeleSalesService", "sales", e);
            }
        }
        return null;
    }

    public String buildSalesRequest(Setup setup) throws Exception {

        DishManager dm = DishManager.getInstance();

        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        try {

            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", "RequestXML");
            serializer.attribute("", "xmlns", "GenericVO.Sales");

            serializer.startTag("", "Command");
            serializer.text(SALES_COMMAND);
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

            update(serializer, "PointsCalculationType", "3", false);
            update(serializer, "CardNo", member.getCardNo(), false);
            // The receipt number is passed through DishManager.formatOrderNo() before it is sent.
            update(serializer, "ReceiptNo", DishManager.formatOrderNo(order.getReceiptNo()), false);
            update(serializer, "RetrieveReceiptMessage", "true", false);
            update(serializer, "CheckOutletCodeDuplication", "true", false);
            // The sales amount and the amount used to calculate points both come from the order's
            // printed actual total.
            update(serializer, "SalesAmt", dm.formatPrice(order.getPrintedActualTotal(), false), false);
            update(serializer, "SalesAmtToCalculatePoints", dm.formatPrice(order.getPrintedActualTotal(), false), false);
            update(serializer, "RunCampaign", "true", false);
            update(serializer, "CampaignType", "Sales Campaign", false);

            serializer.startTag("", "TransactDetailLists");
            {
                int i = 1;
                // Line numbers start at 1 and increase by one for each detail that getAll(true)
                // returns.
                Iterator<OrderDetail> iterator = order.getAll(true).iterator();
                while (iterator.hasNext()) {
                    OrderDetail detail = iterator.next();
                    serializer.startTag("", "TransactDetailsRequestInfo");
                    {
                        update(serializer, "LineNo", Integer.toString(i++), false);
                        String categoryCode = detail.getMemberCat();
                        if (TextUtils.isEmpty(categoryCode)) {
                            // An empty member category falls back to the configured default
                            // item category code.
                            categoryCode = setup.findOption("defaultItemCategoryCode", "5pct");
                        }
                        update(serializer, "Category_Code", categoryCode, false);

                        // If the item code is missing, a local code built from the dish id is
                        // sent, for example "FZ_LOCALID_42", and a warning event names the dish.
                        String flag = detail.getItemCode();
                        if (TextUtils.isEmpty(flag)) {
                            flag = "FZ_LOCALID_" + Long.toString(detail.getDishId());
                            DishManager.eventWarning("Membership", "Missing item code for item: " + detail.getDishName());
                        }
                        update(serializer, "ItemCode", flag, true);
                        update(serializer, "Description", detail.getDishName(), true);
                        update(serializer, "Qty", Integer.toString(detail.getQuantity()), false);

                        // Price is the gross line amount (quantity times unit price). Nett is then
                        // derived in the steps below. Example: qty 2 at 10 gives Price 20; a 10%
                        // bill discount gives 18; percentage 0.5 gives 9; tax1 of -8 gives
                        // 9*100/108 = 8.333; a member reward of 50 gives 4.167.
                        double itemPrice = detail.getQuantity() * detail.getPriceValue();
                        update(serializer, "Price", dm.formatPrice(itemPrice, false), false);
                        itemPrice *= (100d - detail.getBillDiscount()) / 100d;
                        itemPrice *= percentage;

                        // A negative tax1 is treated as a rate included in the price, so that rate
                        // is divided out. Zero or positive values leave the amount unchanged.
                        if (detail.getTax1() < 0) {
                            itemPrice = itemPrice * 100d / (100d + -detail.getTax1());
                        }

                        // A reward percentage of zero means no scaling, not a zero nett.
                        if (detail.getMemberRewardPer() != 0) {
                            itemPrice = itemPrice * detail.getMemberRewardPer() / 100d;
                        }

                        update(serializer, "Nett", dm.formatPrice(itemPrice, false), false);

                    }
                    serializer.endTag("", "TransactDetailsRequestInfo");
                }
            }

            serializer.endTag("", "TransactDetailLists");

            serializer.startTag("", "PaymentList");
            // A null payment list still produces an empty PaymentList element, so the request
            // stays well formed.
            List<PaymentDetail> list = order.getPaidMode().getList();
            if (list != null) {
                Iterator<PaymentDetail> iterator = list.iterator();
                int i = 1;
                while (iterator.hasNext()) {
                    PaymentDetail detail = iterator.next();
                    serializer.startTag("", "PaymentInfo");
                    serializer.attribute("", "LineNo", Integer.toString(i++));
                    // Type and Mode both carry the payment type's value, and the currency is fixed
                    // at SGD.
                    serializer.attribute("", "Type", detail.getType().get());
                    serializer.attribute("", "Mode", detail.getType().get());
                    serializer.attribute("", "Value", dm.formatPrice(detail.getAmount(), false));
                    serializer.attribute("", "Currency", "SGD");
                    serializer.endTag("", "PaymentInfo");
                }
            }

            serializer.endTag("", "PaymentList");
            serializer.endTag("", "RequestXML");
            serializer.endDocument();

            // endDocument() flushes the serializer, so the writer holds the complete XML only at
            // this point.
            return writer.toString();
        }
        finally {
        }
    }
}
