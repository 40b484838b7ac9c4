package com.peldetia.android.cafe.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.text.TextUtils;
import com.peldetia.android.cafe.manager.data.Sender;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.cloud.Email;
import com.welnetia.sdk.cloud.FoodPandaManager;
import com.welnetia.sdk.cloud.GrabFoodManager;
import com.welnetia.sdk.cloud.MyPlan;
import com.welnetia.sdk.data.AbstractJSONMember;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.PaymentDetail;
import com.welnetia.sdk.data.TerminalPaymentData;
import com.welnetia.sdk.setting.PrefManager;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.DecimalFormat;
import org.json.JSONException;
import org.json.JSONObject;

public class SMSManager extends BroadcastReceiver {

    static SMSManager manager = null;

    public DecimalFormat formatter = null;

    public class HttpResponseThread extends Thread {

        // rethrows any throwable without declaring it as checked
        private <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    public static class SendEmail extends Thread {
        String fromEmail = null;
        String senderEmail = null;
        String subject = null;
        String content = null;

        public SendEmail(String emailAccount, String title, String msg) {
            this.senderEmail = emailAccount;
            this.subject = title;
            this.content = msg;
            this.content = content.replace("\n", "<br/>");
        }

        public SendEmail(String emailAccount, String emailAccountEx, String title, String msg) {
            this.senderEmail = emailAccountEx;
            this.fromEmail = emailAccount;
            this.subject = title;
            this.content = msg;
            this.content = content.replace("\n", "<br/>");
        }

        @Override
        public void run() {
            if (Email.postData(senderEmail, subject, content, fromEmail) == false) {
                DishManager.eventError("SMSManager", "Failed to forward the message (" + content + ") via email");
            }
        }
    }

    private class HttpServerThread extends Thread {
        public void run() {
            try {
                DishManager manager = DishManager.getInstance();
                if (manager == null || manager.getContext() == null) {
                    return;
                }

                if (PrefManager.isOnlineOrdering(manager.getContext()) == false) {
                    return;
                }

                int port = 8080;
                String ip = PrefManager.getOnlineOrderingHttpEndPoint(manager.getContext());
                if (!TextUtils.isEmpty(ip)) {
                    String [] items = ip.split(":");
                    if (items != null && items.length > 1) {
                        try {
                            String szPort = items[1];
                            port = Integer.parseInt(szPort);
                        } catch (Exception ignored) {
                        }
                    }
                }

                DishManager.eventInfo("SMSManager", "Online Order listening at port no:" + port);
                final ServerSocket m_ServerSocket = new ServerSocket(port);
                while (true) {
                    Socket socket = m_ServerSocket.accept();
                    new HttpResponseThread(socket).start();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                DishManager.eventError("SMSManager", "Has encountered " + e.getClass().toString() + " :" + e.getMessage());
            }
        }
    }

    class CompareQty {
        int qty;
        String order;

        CompareQty(int qty, String order) {
            this.qty = qty;
            this.order = order;
        }
    }

    class CompareAmountDiscount {
        double amount;
        int discount;
        String note;

        CompareAmountDiscount(double amount, int discount, String note) {
            this.amount = amount;
            this.discount = discount;
            this.note = note;
        }
    }

    class CompareAmount {
        double amount;
        String order;

        CompareAmount(double amount, String order) {
            this.amount = amount;
            this.order = order;
        }
    }

    class Online {
        Context context;
        DishManager manager;
        long orderCreateTime = 0;
        String agent = "online";
        String user = "web";

        AbstractJSONMember member = null;
        String pineapple = null;

        String contactName = null;
        String contactEmail = null;
        String contactContact = null;

        String createOrderId = "";
        String pickupTimeStr = "";
        long pickupTime = 0;
        int exponent = -1;
        StringBuilder remarks = new StringBuilder();
        String paymentNote = null;
        PaymentDetail paymentDetail = null;
        Sender sender = new Sender();
        boolean verified = true;
        TerminalPaymentData data = null;
        boolean mustAccept = false;
        Order curOrder = null;
        String deliveryNote = null;


        boolean Grabfood(JSONObject jsonItem, String what) throws JSONException {

            if (what.compareTo("grabfood") == 0) {
                String tag = null;
                tag = jsonItem.optString("shortOrderNumber", "");
                if (!TextUtils.isEmpty(tag)) {
                    sender.tag = tag;
                    agent = "grabfood";

                    if (!TextUtils.isEmpty(sender.pin)) {
                        sender.pin = tag + "/" + sender.pin;
                    }
                }

                user = "grabfood";

                JSONObject paymentJSON = jsonItem.optJSONObject("currency");
                exponent = 2;
                if (paymentJSON != null) {
                    exponent = paymentJSON.optInt("exponent", 2);
                }

                Double dSubTotal = getAmount(manager, jsonItem.optJSONObject("price"), "subtotal", exponent);
                Double dTax = getAmount(manager, jsonItem.optJSONObject("price"), "tax", exponent);
                Double dfee1 = getAmount(manager, jsonItem.optJSONObject("price"), "merchantChargeFee", exponent);
                Double dfee2 = getAmount(manager, jsonItem.optJSONObject("price"), "deliveryFee", exponent);
                Double dDiscount = getAmount(manager, jsonItem.optJSONObject("price"), "merchantFundPromo", exponent);
                Double dDiscount2 = getAmount(manager, jsonItem.optJSONObject("price"), "grabFundPromo", exponent);
                Double dtotal = getAmount(manager, jsonItem.optJSONObject("price"), "eaterPayment", exponent);

                StringBuilder szOthers = new StringBuilder();
                if (dSubTotal != null) {
                    szOthers.append("\nSubtotal: " + manager.formatPrice(dSubTotal, true));
                } else {
                    szOthers.append("\nSubtotal: " + manager.formatPrice(0.0, true));
                }

                if (dTax != null) {
                    szOthers.append("\nTax included: " + manager.formatPrice(dTax, false));
                }
                if (dfee1 != null) {
                    szOthers.append("\nMerchant additional fee: " + manager.formatPrice(dfee1, false));
                }
                if (dfee2 != null) {
                    szOthers.append("\nDelivery fee: " + manager.formatPrice(dfee2, false));
                }
                if (dDiscount != null) {
                    szOthers.append("\nPromotion funded by merchant: " + manager.formatPrice(-dDiscount, false));
                }
                if (dDiscount2 != null) {
                    szOthers.append("\nPromotion funded by grab: " + manager.formatPrice(-dDiscount2, false));
                }
                if (dtotal != null) {
                    szOthers.append("\nTotal: " + manager.formatPrice(dtotal, true));
                } else {
                    szOthers.append("\nTotal: " + manager.formatPrice(0.0, true));
                }
                String paymentType = jsonItem.optString("paymentType", "CASHLESS"); // CASH OR CASHLESS
                Double dPayment = manager.getPriceFormatted(formatter, dSubTotal);
                paymentDetail = new PaymentDetail();
                paymentDetail.set(dPayment, dPayment, "GrabFood" + " (" + paymentType + ")");

                String txnId = jsonItem.optString("orderID", null);

                paymentNote = "GrabFood";
                paymentNote += szOthers.toString();
                data = new TerminalPaymentData(new JSONObject());
                data.setProvider("grabfood");
                data.setAllowReopen(false);

                if (paymentType.compareToIgnoreCase("CASHLESS") == 0) {
                    data.setStatus("APPROVED");
                } else {
                    data.setStatus("NONE");
                }
                data.setAccount("GrabFood");
                data.setTranId(txnId);
                data.setAmount(manager.formatPrice(dPayment, false));
                data.setOthers(jsonItem.toString());


                StringBuilder detailNote = new StringBuilder();
                boolean cutlery = jsonItem.optBoolean("cutlery", false);
                String orderTime = jsonItem.optString("orderTime", null);
                String scheduledTime = jsonItem.optString("scheduledTime", null);
                detailNote.append("\n\nOrder Date: " + GrabFoodManager.displayDateTime(orderTime.trim().replaceAll("\n", " "), 1));
                if (TextUtils.isEmpty(scheduledTime) == false && scheduledTime.compareToIgnoreCase("null") != 0) {
                    detailNote.append("\nSchedule Date: " + GrabFoodManager.displayDateTime(scheduledTime.trim().replaceAll("\n", " "), 1));
                } else {
                    detailNote.append("\nSchedule Date: " + GrabFoodManager.displayDateTime(orderTime.trim().replaceAll("\n", " "), 1));
                }

                if (cutlery == true) {
                    detailNote.append("\nCutlery: YES");
                } else {
                    detailNote.append("\nCutlery: NO");
                }

                JSONObject scheduledObject = jsonItem.optJSONObject("featureFlags");
                if (scheduledObject != null) {
                    String orderAcceptedType = scheduledObject.optString("orderAcceptedType", null);
                    String orderTypeEx = scheduledObject.optString("orderType", null);
                    if (orderTypeEx != null) {
                        detailNote.append("\nOrder Type: " + orderTypeEx.trim().replaceAll("\n", " "));
                        if (orderTypeEx.toLowerCase().trim().compareTo("auto") == 0) {
                            mustAccept = true;
                        }
                    }
                    // auto accept type is shown only for debug
                    if ( PrefManager.isDebug()) {
                        if (orderAcceptedType != null) {
                            detailNote.append("\nAuto Accept: " + orderAcceptedType.trim().replaceAll("\n", " "));
                        }
                    }
                }

                scheduledObject = jsonItem.optJSONObject("dineIn");
                if (scheduledObject != null) {
                    String tableID = scheduledObject.optString("tableID", null);
                    String noOfPax = scheduledObject.optString("orderType", null);
                    if (tableID != null) {
                        detailNote.append("\nTable No: " + tableID.trim().replaceAll("\n", " "));
                    }
                    if (noOfPax != null) {
                        detailNote.append("\nNo of Pax: " + noOfPax.trim().replaceAll("\n", " "));
                    }
                }

                scheduledObject = jsonItem.optJSONObject("contact");
                if (scheduledObject != null) {
                    String contactName = scheduledObject.optString("name", null);
                    String contactsPhone = scheduledObject.optString("phones", null);
                    if (contactName != null) {
                        detailNote.append("\n\nReceiver Name: " + contactName.trim().replaceAll("\n", " "));
                    }
                    if (contactsPhone != null) {
                        detailNote.append("\nReceiver Phone: " + contactsPhone.trim().replaceAll("\n", " "));
                    }
                    JSONObject addressObject = scheduledObject.optJSONObject("address");
                    if (addressObject != null) {
                        String addressName = addressObject.optString("address", null);
                        if (addressName != null) {
                            detailNote.append("\n\nDelivery Address: " + addressName.trim().replaceAll("\n", " "));
                        }
                        String unitNumber = addressObject.optString("unitNumber", null);
                        if (unitNumber != null) {
                            detailNote.append("\nDelivery Unit No: " + unitNumber.trim().replaceAll("\n", " "));
                        }
                        String postCode = addressObject.optString("postcode", null);
                        if (postCode != null) {
                            detailNote.append("\nDelivery Postal Code: " + postCode.trim().replaceAll("\n", " "));
                        }
                        String deliveryInstruction = addressObject.optString("deliveryInstruction", null);
                        if (deliveryInstruction != null) {
                            detailNote.append("\nDelivery Instruction: " + deliveryInstruction.trim().replaceAll("\n", " "));
                        }
                    }
                }
                paymentNote += detailNote.toString();

                String callBackUrl = jsonItem.optString("callback");
                if (!TextUtils.isEmpty(callBackUrl)){
                    String token = MyPlan.getPlanOption1GrabfoodToken(context);
                    String callBackUrlEx1 = callBackUrl + "&token=" + token + "&action=Accepted";
                    String callBackUrlEx2 = callBackUrl + "&token=" + token + "&action=Rejected";
                    String statusUrl = jsonItem.optString("callbackstatus");
                    if (!TextUtils.isEmpty(statusUrl)) {
                        statusUrl = statusUrl + "&token=" + token;
                    }
                    if ( PrefManager.isDebug()) {
                        if (callBackUrlEx1 != null) {
                            paymentNote += "\nCallback Url: " + callBackUrl.trim().replaceAll("\n", " ");
                        }
                        if (!TextUtils.isEmpty(statusUrl)) {
                            paymentNote += "\nCheckstatus Url: " + statusUrl.trim().replaceAll("\n", " ");
                        }
                        DishManager.eventInfo("SMSManager", "GrabFood: " + paymentNote.toString());
                    }
                    data.setCallbackError(callBackUrlEx2);
                    data.setCallbackAccept(callBackUrlEx1);
                    data.setCheckstatus(statusUrl);
                    data.setAcceptAuto(PrefManager.getGrabFoodStatus(context));
                }

                if (!TextUtils.isEmpty(txnId)) {
                    paymentNote += "\nRef Id: " + txnId;
                    createOrderId = txnId;
                }
                return true;
            }
            return false;
        }

        boolean FoodPanda(JSONObject jsonItem, String what) throws JSONException {
            if (what.compareTo("foodpanda") == 0) {
                JSONObject jsonOrderData2 = jsonItem.getJSONObject("data");
                JSONObject jsonOrderPrice = jsonOrderData2.getJSONObject("price");
                JSONObject jsonDataPayment = jsonOrderData2.getJSONObject("payment");
                JSONObject jsonDataCustomer = jsonOrderData2.getJSONObject("customer");
                JSONObject jsonDataDelivery = jsonOrderData2.getJSONObject("delivery");
                JSONObject jsonDataComments = jsonOrderData2.getJSONObject("comments");

                String tag = null;
                jsonOrderData2.optString("shortCode", "");
                tag = jsonOrderData2.optString("code", "");
                if (!TextUtils.isEmpty(tag)) {
                    sender.tag = tag;
                    agent = "foodpanda";

                    if (!TextUtils.isEmpty(sender.pin)) {
                        sender.pin = tag + "/" + sender.pin;
                    }
                }
                user = "foodpanda";

                exponent = -1;

                Double deliveryFee = null;
                deliveryFee = getAmount(manager,jsonOrderPrice, "deliveryFee",-1);

                Double service_fee = null;
                service_fee = getAmount(manager, jsonOrderPrice, "serviceFeeTotal", exponent);

                Double service_tax = null;
                service_tax = getAmount(manager, jsonOrderPrice, "serviceTaxValue", exponent);

                Double subTotal = null;
                subTotal = getAmount(manager, jsonOrderPrice, "subTotal", exponent);

                Double vat = null;
                vat = getAmount(manager, jsonOrderPrice, "vatTotal", exponent);

                Double grandTotal = null;
                grandTotal = getAmount(manager, jsonOrderPrice, "grandTotal", exponent);

                Double discount = null;
                discount = getAmount(manager, jsonOrderPrice, "discountAmountTotal", exponent);

                Double collectfromcustomer = null;
                collectfromcustomer = getAmount(manager, jsonOrderPrice, "collectFromCustomer", exponent);


                StringBuilder szOthers = new StringBuilder();

                if (deliveryFee != null) {
                    szOthers.append("\nDelivery Fee: " + manager.formatPrice(deliveryFee, false));
                }
                if (service_fee != null) {
                    szOthers.append("\nService Fee: " + manager.formatPrice(service_fee, false));
                }
                if (service_tax != null) {
                    szOthers.append("\nService Tax : " + manager.formatPrice(service_tax, false));
                }
                if (subTotal != null) {
                    szOthers.append("\nSub Total: " + manager.formatPrice(subTotal, true));
                }
                if (vat != null) {
                    szOthers.append("\nTax: " + manager.formatPrice(vat, false));
                }

                if (grandTotal != null) {
                    szOthers.append("\nGrand Total: " + manager.formatPrice(grandTotal, true));
                } else {
                    szOthers.append("\nGrand Total: " + manager.formatPrice(0.0, true));
                }

                if (discount != null) {
                    szOthers.append("\nDiscount Total: " + manager.formatPrice(discount, false));
                }

                if (collectfromcustomer != null) {
                    szOthers.append("\nCollect From Customer: " +  manager.formatPrice(collectfromcustomer, false));
                }

                String paymentType = jsonDataPayment.optString("type", "CASHLESS"); // cash OR CASHLESS
                Double dPayment = manager.getPriceFormatted(formatter, subTotal);

                paymentDetail = new PaymentDetail();
                paymentDetail.set(dPayment, dPayment, "FoodPanda" + " (" + paymentType + ")");

                paymentNote = "FoodPanda";
                paymentNote += szOthers.toString();
                data = new TerminalPaymentData(new JSONObject());
                data.setProvider("foodpanda");
                data.setAllowReopen(false);

                if (paymentType.compareToIgnoreCase("cashless") == 0) {
                    data.setStatus("APPROVED");
                } else if (paymentType.toLowerCase().contains("cash")) {
                    data.setStatus("NONE");
                } else {
                    data.setStatus("APPROVED");
                }
                data.setAccount("FoodPanda");
                data.setTranId(tag);
                data.setAmount(manager.formatPrice(dPayment, false));
                data.setOthers(jsonOrderData2.toString());

                StringBuilder detailNote = new StringBuilder();
                String createdAt = jsonOrderData2.optString("createdAt", null);
                String expeditionType = jsonOrderData2.optString("expeditionType", "delivery");
                detailNote.append("\n\nMethod: " + expeditionType);
                detailNote.append("\nOrder Date: " + FoodPandaManager.displayDateTime(createdAt.trim().replaceAll("\n", " "), 1));

                StringBuilder deliveryAdd = new StringBuilder();
                if (jsonDataDelivery != null) {
                    boolean expressDelivery = jsonDataDelivery.optBoolean("expressDelivery", false);
                    if (expressDelivery == true) {
                        detailNote.append("\nExpress: YES");
                    } else {
                        detailNote.append("\nExpress: NO");
                    }

                    String expectedDeliveryTime = jsonDataDelivery.optString("expectedDeliveryTime", null);
                    if (expectedDeliveryTime != null) {
                        detailNote.append("\nSchedule Date: " + FoodPandaManager.displayDateTime(expectedDeliveryTime.trim().replaceAll("\n", " "), 1));
                    }

                    String riderPickupTime = jsonDataDelivery.optString("riderPickupTime", null);
                    if (riderPickupTime != null && riderPickupTime.compareToIgnoreCase("null") != 0) {
                        detailNote.append("\nPickup Date: " + FoodPandaManager.displayDateTime(riderPickupTime.trim().replaceAll("\n", " "), 1));
                    }

                    JSONObject jObjectAddress = jsonDataDelivery.optJSONObject("address");
                    if (jObjectAddress != null) {
                        String[] addressList = {"line1", "line2", "line3", "line4", "line5",
                                "street", "number", "room", "flatNumber", "building", "intercom",
                                "entrance", "structure", "floor", "district", "other",
                                "city", "postcode"};

                        StringBuilder sAddress = new StringBuilder();
                        for (String str : addressList) {
                            String tmpStr = jObjectAddress.optString(str);
                            if (!TextUtils.isEmpty(tmpStr) && tmpStr.compareToIgnoreCase("null") != 0) {
                                tmpStr = tmpStr.replace(":", ";");
                                tmpStr = tmpStr.trim();
                                if (sAddress.length() > 0) {
                                    sAddress.append("\n");
                                }
                                sAddress.append(str + "- " + tmpStr);
                            }
                        }

                        if (sAddress.length() > 0) {
                            sAddress.insert(0, "Address: \n");
                        }

                        StringBuilder sAddressEx = new StringBuilder();
                        String[] addressList2 = {"company", "deliveryMainArea", "deliveryMainAreaPostcode",
                                "deliveryArea", "deliveryAreaPostcode"};
                        for (String str : addressList2) {
                            String tmpStr = jObjectAddress.optString(str);
                            if (!TextUtils.isEmpty(tmpStr) && tmpStr.compareToIgnoreCase("null") != 0) {
                                tmpStr = tmpStr.replace(":", ";");
                                tmpStr = tmpStr.trim();
                                if (sAddressEx.length() > 0) {
                                    sAddressEx.append("\n");
                                }
                                sAddressEx.append(str + "- " + tmpStr);
                            }
                        }
                        if (sAddressEx.length() > 0) {
                            sAddress.append("\nAddress 1: \n" + sAddressEx.toString());
                        }

                        String deliveryInstructions = jObjectAddress.optString("deliveryInstructions");
                        if (!TextUtils.isEmpty(deliveryInstructions) && deliveryInstructions.compareToIgnoreCase("null") != 0) {
                            sAddress.append("\nAddress Note: " + deliveryInstructions);
                        }

                        deliveryAdd = sAddress;
                    }//jObjectAddress

                }//jsonDataDelivery

                if (jsonDataCustomer != null) {
                    String fn = jsonDataCustomer.optString("firstName", null);
                    String ln = jsonDataCustomer.optString("lastName", null);
                    if (TextUtils.isEmpty(fn)) {
                        fn = null;
                    }
                    if (!TextUtils.isEmpty(ln)) {
                        if (fn != null) {
                            ln = fn + ln;
                        }
                    } else {
                        ln = fn;
                    }

                    fn = ln;
                    String customerMobilePhone = jsonDataCustomer.optString("mobilePhone", null);
                    String customerEmail = jsonDataCustomer.optString("email", null);
                    if (fn != null) {
                        detailNote.append("\n\nName: " + fn.trim().replaceAll("\n", " "));
                    }
                    if (customerMobilePhone != null) {
                        detailNote.append("\nContact: " + customerMobilePhone.trim().replaceAll("\n", " "));
                    }
                    if (customerEmail != null) {
                        detailNote.append("\nEmail: " + customerEmail.trim().replaceAll("\n", " "));
                    }
                }

                StringBuilder otherNote = new StringBuilder();
                if (jsonDataComments != null) {
                    String customerComment = jsonDataComments.optString("customerComment", null);
                    if (!TextUtils.isEmpty(customerComment) && customerComment.compareToIgnoreCase("null") != 0) {
                        otherNote.append("Customer Comment- " + customerComment.trim().replaceAll(":", ";"));
                    }

                    String vendorComment = jsonDataComments.optString("vendorComment", null);
                    if (!TextUtils.isEmpty(vendorComment) && vendorComment.compareToIgnoreCase("null") != 0) {
                        if (otherNote.length() > 0) {
                            otherNote.append("\n");
                        }
                        otherNote.append("Vendor Comment- " + vendorComment.trim().replaceAll(":", ";"));
                    }

                    if (otherNote.length() > 0) {
                        otherNote.insert(0, "\nOther: ");
                    }
                }

                if (deliveryAdd.length() > 0) {
                    detailNote.append("\n" + deliveryAdd.toString());
                }
                paymentNote += otherNote.toString() + detailNote.toString();

                String callBackUrl = jsonItem.optString("callback");
                if (!TextUtils.isEmpty(callBackUrl)){
                    String token = MyPlan.getPlanOption1FoodPandaToken(context);
                    String callBackUrlEx1 = callBackUrl + "&token=" + token + "&action=accepted";
                    String callBackUrlEx2 = callBackUrl + "&token=" + token + "&action=rejected";
                    String callBackUrlEx3 = callBackUrl + "&token=" + token + "&action=prepare";
                    String callBackUrlEx4 = callBackUrl + "&token=" + token + "&action=picked_up";
                    String statusUrl = jsonItem.optString("callbackstatus");
                    if (!TextUtils.isEmpty(statusUrl)) {
                        statusUrl = statusUrl + "&token=" + token;
                    }
                    if ( PrefManager.isDebug()) {
                        if (callBackUrlEx1 != null || callBackUrlEx3 != null || callBackUrlEx4 != null) {
                            paymentNote += "\nCallback Url: " + callBackUrl.trim().replaceAll("\n", " ");
                        }
                        if (!TextUtils.isEmpty(statusUrl)) {
                            paymentNote += "\nCheckstatus Url: " + statusUrl.trim().replaceAll("\n", " ");
                        }
                        DishManager.eventInfo("SMSManager", "FoodPanda: " + paymentNote.toString());
                    }
                    data.setCallbackError(callBackUrlEx2);
                    data.setCallbackAccept(callBackUrlEx1);
                    data.setCallbackPrepare(callBackUrlEx3);
                    data.setCallbackPickup(callBackUrlEx4);
                    data.setCheckstatus(statusUrl);
                    data.setAcceptAuto(PrefManager.getFoodPandaStatus(context));
                }

                if (!TextUtils.isEmpty(tag)) {
                    paymentNote += "\nRef Id: " + tag;
                    createOrderId = tag;
                }
                return true;
            }
            return false;
        }
    }
}
