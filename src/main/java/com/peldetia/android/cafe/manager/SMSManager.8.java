package com.peldetia.android.cafe.manager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.text.TextUtils;

import com.CRM.eber.activity.AsyncRedeemEber;
import com.peldetia.android.cafe.asyncTask.AsyncTaskMemberClosedBill;
import com.peldetia.android.cafe.asyncTask.AsyncTaskPrinter2;
import com.peldetia.android.cafe.manager.data.Sender;
import com.welnetia.sdk.CRM.Eber.EberMember;
import com.welnetia.sdk.CRM.Eber.RedeemResults;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.cloud.CloudManager;
import com.welnetia.sdk.cloud.MyPlan;
import com.welnetia.sdk.data.Department;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.ErrorException;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.PaymentDetail;
import com.welnetia.sdk.printer.PrintJob;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.setting.PrinterSetting;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Broadcast receiver that turns incoming orders into saved orders. It prints them and replies to
 * the sender with the receipt or order HTML.
 */
public class SMSManager extends BroadcastReceiver {
    /**
     * Stamps new order details, applies Eber rewards, saves the order, prints, and replies to the
     * sender. When throwException is false, failures return false or are reported to the sender.
     * When it is true, they throw ErrorException (-700 for numbering or save, -600 for printing).
     * A -600 is thrown after the order is already saved.
     */
    private boolean saveOrder(Order order, DishManager dm, Context context, boolean throwException, String tableNo, PaymentDetail paymentDetail
            , String note, long pickupTime, int pos) throws ErrorException {
        long now = System.currentTimeMillis();
        boolean printWaiting = true;
        // pos picks whether new items are treated as a waiting order. Values not listed here keep
        // the default of true.
        switch (pos) {
            case -1:
                // Any nonzero GrabFood status counts as waiting.
                printWaiting = PrefManager.getGrabFoodStatus(context) != 0;
                break;
            case 0:
                printWaiting = true;
                break;
            case 1:
                printWaiting = false;
                break;
            case 2:
                if (order.getMember() != null) {
                    printWaiting = true;
                } else {
                    printWaiting = false;
                }
                break;
            case 3:
                if (paymentDetail != null) {
                    printWaiting = true;
                } else {
                    printWaiting = false;
                }
                break;
            case 4:
                if (order.getMember() == null && paymentDetail == null) {
                    printWaiting = false;
                } else {
                    printWaiting = true;
                }
                break;
        }

        Sender sender = tableInfo2Sender(order.getTable());
        List<OrderDetail> toPrint = new ArrayList<>();
        List<OrderDetail> toPrint_w_pari = new ArrayList<>();
        JSONObject jso;
        long receiptNo = 0;
        long no = -1;
        long groupNo = 0;
        // number of items numbered under the current order no
        int groupCount = 0;
        if (paymentDetail != null) {
            jso = PrefManager.getActorInfo(context, tableNo);
        } else {
            jso = null;
        }

        // Order matters here. A label of 20 becomes 1 for a waiting print, but a partner status of
        // 0 then forces it back to 20.
        if (order.getLabel() == 20 && printWaiting) {
            order.setLabel(1);
        }
        if (order.getStatusPartner() == 0) {
            order.setLabel(20);
        }

        // The same details are stamped and later saved through the order. Changes made before an
        // early return stay on the in-memory objects.
        for (OrderDetail od : order.getAll(false)) {

            // Status 8 details are left out entirely. They get no tax, payment, note or dirty
            // flag.
            if (od.getStatus() == 8) {
                continue;
            }

            // A negative status marks an item not yet numbered. Only these items are stamped with
            // device, table and group ids and queued in toPrint.
            if (od.getStatus() < 0) {
                // CLOUD_READ_ONLY details draw no order number. They are still stamped with the
                // current groupNo, which is 0 if no number has been drawn yet.
                if (od.getId() != OrderDetail.CLOUD_READ_ONLY) {
                    // The first new item draws the order number. A receipt number is assigned only
                    // if the order has none. It comes from its own sequence, or reuses the order
                    // number when receipt numbers are not separate.
                    if (no <= 0) {
                        no = dm.getNextOrderNo();
                        if (no > 0) {
                            if (order.getReceiptNo() <= 0) {
                                if (dm.separateReceiptNo()) {
                                    receiptNo = dm.getNextReceiptNo();
                                    if (receiptNo < 0) {
                                        throw new ErrorException(-700, "System is busy (fail to get receipt no), please try again later!");
                                    } else {
                                        order.setReceiptNo(receiptNo);
                                    }
                                } else {
                                    order.setReceiptNo(no);
                                }
                            }
                            // Each order number gives a block of 100 detail ids. For example,
                            // order no 57 numbers items 5700 to 5799.
                            groupNo = no * 100;
                        } else {
                            if (throwException) {
                                throw new ErrorException(-700, "System is busy (fail to get order no), please try again later!");
                            } else {
                                send(context, sender, "System is busy, please try again later!");
                            }
                            // Returning here skips the save. Details stamped earlier in the loop
                            // keep their new values in memory.
                            return false;
                        }
                    } else {
                        // After 100 items a fresh order number opens the next block. The receipt
                        // number stays as it was. For example, item 101 gets 5800 if the next
                        // number is 58.
                        if (groupCount >= 100) {
                            no = dm.getNextOrderNo();
                            if (no > 0) {
                                groupNo = no * 100;
                                groupCount = 0;
                            } else {
                                if (throwException) {
                                    throw new ErrorException(-700, "System is busy, please try again later!");
                                } else {
                                    send(context, sender, "System is busy, please try again later!");
                                }
                                return false;
                            }
                        }
                    }
                }
                od.setDevice(PrefManager.getDevice());
                od.setUser(tableNo);
                od.setReceiptNo(order.getReceiptNo());
                od.setTableNo(order.getTable().toString());
                od.setPax(order.getNoPax());
                od.setGlobalId(groupNo);
                od.setVerCode(0);
                groupNo++;
                groupCount++;
                Dish dish = dm.getDish(od.getDishId());
                if (dish != null) {
                    if (od.getDepartmentId() <= 0) {
                        List<Department> list = dish.getListDepartments();
                        if (list != null && !list.isEmpty()) {
                            od.setDepartmentId(list.get(0).getId());
                        }
                    }
                    if (TextUtils.isEmpty(od.getCategory(false))) {
                        od.setCategory(dish.getListCategories());
                    }
                    if (TextUtils.isEmpty(od.getDishName())) {
                        od.setDishName(dish.getName());
                    }
                } else {
                    od.setDishName("not found");
                }
                toPrint.add(od);
            }
            // Bill-level discount, taxes, membership, label and partner status are copied onto
            // every detail, including ones that already existed.
            od.setDiscount(order.getDiscount(), true);
            od.setBillTaxBefore(order.getTaxBeforeName(), order.getTaxBefore(true));
            od.setTax1(order.getTax1Name(), order.getTax1());
            od.setTax2(order.getTax2Name(), order.getTax2(), order.getTax2BeforeTax());
            od.setMembership(order.getMembership());
            od.setLabel(order.getLabel());
            od.setOnlineObjectId(order.getOnlineObject());
            od.setStatusPartner(order.getStatusPartner(), order.getStatusPartnerMsg());
            if (!TextUtils.isEmpty(note)) {
                od.setSpecialNote(note);
            }

            if (paymentDetail != null) {
                od.setPaidSubTotal(order.getSubTotalAmount());
                od.setPaidMode(order.getPaidMode());

                od.setPaidActualTotal(paymentDetail.getAmount());
                // Actual total, rounding and total all take the same payment amount.
                od.setPaidRounding(paymentDetail.getAmount());
                od.setPaidTotal(paymentDetail.getAmount());

                // This check runs before the status is set to 7 below. Only details that were at
                // status 0 beforehand join toPrint_w_pari.
                if (od.getStatus() == 0) {
                    toPrint_w_pari.add(od);
                }

                dm.getUI().setOrderStatus(od, -1);
                order.setStatus(7);
                od.setStatus(7);
                od.logAction("PAID", jso);

                // Progress is set only for details with a negative id. A waiting print gives
                // progress 2, otherwise 0.
                if (od.getId() < 0) {
                    if (printWaiting) {
                        od.setStatusProgress(2);
                    } else {
                        od.setStatusProgress(0);
                    }
                }
            } else if (od.getStatus() < 0) {
                if (printWaiting) {
                    dm.getUI().setOrderStatus(od, -1);
                } else {
                    dm.getUI().setOrderStatus(od, 0);
                }
            }
            if (pickupTime > 0) {
                od.setPickup(pickupTime);
            }
            // Existing create times are kept. Only unset ones take the time this call started.
            if (od.getCreateTime() <= 0) {
                od.setCreateTime(now);
            }
            od.setDirty(true);
        }
        if (order.getMember() instanceof EberMember) {
            EberMember mem = (EberMember) order.getMember();

            // Each reward is processed on its own. A JSONException skips only that reward and is
            // logged.
            if (mem.getRewardOnlineOrdering().length() > 0) {

                JSONArray rewardOnlineOrdering = mem.getRewardOnlineOrdering();

                for (int i = 0; i < rewardOnlineOrdering.length(); i++) {
                    try {
                        JSONObject j = rewardOnlineOrdering.getJSONObject(i);

                        j.put("user_id", mem.getMemberId());
                        j.put("reward_id", j.getString("redeem_code"));
                        j.put("quantity", "1");
                        j.put("custom_store_id", PrefManager.getDevice());
                        j.put("custom_staff_id", DishManager.getUsername());
                        j.put("transaction_no", order.getReceiptNo());
                        j.put("notify", "1");
                        mem.addRequestRedeemReward(j);
                        if (j != null) {
                            // Each reward overwrites the stored redeem reward. Only the last one
                            // in the array is redeemed after saving.
                            order.setRedeemReward(new RedeemResults(j));
                        }

                        String type = mem.getRewardType(j);
                        int itemDiscountType = -1;
                        // Unknown reward types leave itemDiscountType at -1, and the default
                        // branch does nothing.
                        switch (type) {
                            case "BILL_DISCOUNT_AMOUNT":
                                itemDiscountType = 0;
                                break;
                            case "BILL_DISCOUNT_PERCENTAGE":
                                itemDiscountType = 1;
                                break;
                            case "ITEM_DISCOUNT_SKU_AMOUNT":
                                itemDiscountType = 2;
                                break;
                            case "ITEM_DISCOUNT_SKU_PERCENTAGE":
                                itemDiscountType = 3;
                                break;
                            case "ITEM_DISCOUNT_CATEGORY_AMOUNT":
                                itemDiscountType = 4;
                                break;
                            case "ITEM_DISCOUNT_CATEGORY_PERCENTAGE":
                                itemDiscountType = 5;
                                break;
                        }

                        switch (itemDiscountType) {
                            case 0:
                                // The amount is negated so the added Eber line lowers the bill.
                                // optInt drops any fraction and treats a missing value as 0.
                                double amount = -j.optInt("pos_redeem_amount", 0);
                                String desc = "Eber #" + j.getString("redeem_name");

                                addEberItemDiscount(order, desc, "[DA]", amount);
                                order.setMember(mem);
                                break;
                            case 1:
                                int percentage = j.optInt("pos_redeem_percentage", 0);
                                String desc_1 = j.getString("redeem_name");
                                // The percentage replaces any bill discount already set. Details
                                // copied their discount earlier in the loop, before this call.
                                order.setDiscount(percentage);
                                order.setDiscountNote("Eber #" + desc_1);
                                break;
                            case 2:
                                // Only details flagged as Eber discount items are matched against
                                // the reward SKU.
                                for (OrderDetail detail : order.getAll(false)) {
                                    if (!detail.getIsEberDiscount()) {//如果不是优惠activity忽略
                                        continue;
                                    }
                                    String sku = j.getString("pos_redeem_sku");
                                    if (detail.getItemCode() != null && detail.getItemCode().equals(sku)) {
                                        int amount_1 = j.optInt("pos_redeem_amount", 0);
                                        String desc_2 = j.getString("redeem_name");
                                        setItemDiscount(detail, "Eber #" + desc_2, amount_1);
                                    }

                                }
                                break;
                            case 3:
                                for (OrderDetail detail : order.getAll(false)) {
                                    if (!detail.getIsEberDiscount()) {//如果不是优惠activity忽略
                                        continue;
                                    }
                                    String sku = j.getString("pos_redeem_sku");
                                    if (detail.getItemCode() != null && detail.getItemCode().equals(sku)) {
                                        int percentage_amount = j.optInt("pos_redeem_percentage", 0);
                                        String desc_2 = j.getString("redeem_name");
                                        setItemPercentageDiscount(detail, "Eber #" + desc_2, percentage_amount);
                                    }
                                }
                                break;
                            case 4:
                                for (OrderDetail detail : order.getAll(false)) {
                                    if (!detail.getIsEberDiscount()) {//如果不是优惠activity忽略
                                        continue;
                                    }
                                    String categories = j.getString("pos_redeem_category");
                                    // The match is a substring test. A category name found
                                    // anywhere inside the reward's category string qualifies.
                                    if (detail.getCategoryNameWithoutFilter(true) != null && categories.contains(detail.getCategoryNameWithoutFilter(true))) {
                                        int amount_1 = j.optInt("pos_redeem_amount", 0);
                                        String desc_2 = j.getString("redeem_name");
                                        setItemDiscount(detail, "Eber #" + desc_2, amount_1);
                                    }
                                }
                                break;
                            case 5:
                                for (OrderDetail detail : order.getAll(false)) {
                                    if (!detail.getIsEberDiscount()) {//如果不是优惠activity忽略
                                        continue;
                                    }
                                    String categories = j.getString("pos_redeem_category");
                                    if (detail.getCategoryNameWithoutFilter(true) != null && categories.contains(detail.getCategoryNameWithoutFilter(true))) {
                                        int percentage_amount = j.optInt("pos_redeem_percentage", 0);
                                        String desc_2 = j.getString("redeem_name");
                                        setItemPercentageDiscount(detail, "Eber #" + desc_2, percentage_amount);
                                    }
                                }
                                break;
                            default:
                        }
                    } catch (JSONException e) {
                        DishManager.eventInfo("SMSManager", "Parse JSON has encountered" + e.getMessage());
                    }
                }
            }
            // Membership is attached whether or not any reward was applied or parsed.
            order.setMember(mem);
            order.setMembership(mem.getMemberId());
            order.updateMemberOrderDetails(mem);
        }
        if (!TextUtils.isEmpty(note)) {
            order.setSpecialNote(note, true);
        }

        // Redemption, printing and the reply all happen only after the save succeeds.
        if (dm.saveOrder(order, true)) {//执行real save order操作

            boolean needSendRedeem = false;
            // 会员赠品功能支持
            if (order.getStatus() == 7 && order.getMember() instanceof EberMember) {
                //支付后赠品
                DishManager.eventInfo("SMSManager", "Redeem Reward");
                // Redemption runs only for paid orders (status 7) that hold a non-empty stored
                // reward.
                if (order.getRedeemReward() == null || order.getRedeemReward().toString() == null || order.getRedeemReward().toString().isEmpty()) {
                    needSendRedeem = false;
                } else {
                    needSendRedeem = true;
                }

                if (needSendRedeem) {

                    RedeemResults redeemResults = null;

                    try {
                        String jsonString = order.getRedeemReward().toString();
                        // If the stored reward parses to something other than a JSON object,
                        // jObject stays null and is passed to RedeemResults.
                        Object json = new JSONTokener(jsonString).nextValue();
                        JSONObject jObject = null;
                        if (json instanceof JSONObject) {
                            jObject = (JSONObject) json;
                        }
                        redeemResults = new RedeemResults(jObject);
                        CloudManager cloudMar = new CloudManager(dm.getCurrentActivity(), dm);
                        cloudMar.getPlanManager();
                        AsyncRedeemEber asy = new AsyncRedeemEber(((EberMember) order.getMember()).getMemberId(), redeemResults.getRewardId()
                                , redeemResults.getQuantity(), redeemResults.getCustomStoreId(), MyPlan.getPlanOption1EberID(dm.getCurrentActivity())
                                , dm.getCurrentActivity(), order, null, "0", null);
                        DishManager.eventInfo("SMSManager", "Redeem Reward Success " + asy.autoDoWork());
                    } catch (JSONException e) {
                        DishManager.eventInfo("SMSManager", "Parse Reward Failed " + e.getMessage());
                    }

                    // The point award runs even when the reward parse above failed. Both results
                    // are only logged and never fail the order.
                    Activity cur = dm.getCurrentActivity();
                    EberMember eberMember = (EberMember) order.getMember();
                    String result = new AsyncTaskMemberClosedBill(cur, eberMember, dm, order, null, false).doWork();
                    if (result == null) {
                        DishManager.eventInfo("SMSManager", "Issue Point Reward Success");
                    } else {
                        DishManager.eventInfo("SMSManager", "Issue Point Reward Success " + result);
                    }
                }
            }

            // Cloud orders skip local printing but still get the HTML reply below.
            if (!order.isCloud()) {
                order.refreshStatus();
                // New items take priority. Previously-0 paid items print only when no new items
                // were added.
                if (toPrint.size() > 0) {
                    if (printWaiting) {
                        // For a waiting order with location 1, a copy goes to order printer 1. The
                        // order print that follows runs either way.
                        if (PrefManager.getPrintWaitingOrder(context) && PrefManager.getPrintWaitingOrderLocation(context) == 1) {
                            PrinterSetting setting = PrefManager.getOrderPrinter(context, 1);
                            setting.setTag(toPrint);
                            AsyncTaskPrinter2 task = new AsyncTaskPrinter2(null, context, null,
                                    true, false, toPrint, setting);
                            if (task.hasNetworkPrinterAttached()) {
                                String ret = task.printNow();
                                if (!TextUtils.isEmpty(ret)) {
                                    if (throwException) {
                                        throw new ErrorException(-600, ret);
                                    } else {
                                        addErrorToSent(context, sender, "Printer\n" + ret);
                                    }
                                }
                            }
                        }

                        AsyncTaskPrinter2 task = new AsyncTaskPrinter2(null, context, null,
                                true, toPrint, -1, order);
                        if (task.hasNetworkPrinterAttached()) {
                            String ret = task.printNow();
                            if (!TextUtils.isEmpty(ret)) {
                                if (throwException) {
                                    throw new ErrorException(-600, ret);
                                } else {
                                    addErrorToSent(context, sender, "Printer\n" + ret);
                                }
                            }
                        }
                    } else {//打印普通单
                        // For a non-waiting order, printing happens only when the waiting-order
                        // print setting is on. Location 0 prints the order, and any other location
                        // uses order printer 1.
                        if (PrefManager.getPrintWaitingOrder(context)) {
                            if (PrefManager.getPrintWaitingOrderLocation(context) == 0) {
                                AsyncTaskPrinter2 task = new AsyncTaskPrinter2(null, context, null,
                                        true, toPrint, -1, order);
                                if (task.hasNetworkPrinterAttached()) {
                                    String ret = task.printNow();
                                    if (!TextUtils.isEmpty(ret)) {
                                        if (throwException) {
                                            throw new ErrorException(-600, ret);
                                        } else {
                                            addErrorToSent(context, sender, "Printer\n" + ret);
                                        }
                                    }
                                }
                            } else {
                                PrinterSetting setting = PrefManager.getOrderPrinter(context, 1);
                                setting.setTag(toPrint);
                                AsyncTaskPrinter2 task = new AsyncTaskPrinter2(null, context, null,
                                        true, false, toPrint, setting);
                                if (task.hasNetworkPrinterAttached()) {
                                    String ret = task.printNow();
                                    if (!TextUtils.isEmpty(ret)) {
                                        if (throwException) {
                                            throw new ErrorException(-600, ret);
                                        } else {
                                            addErrorToSent(context, sender, "Printer\n" + ret);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else if (toPrint_w_pari.size() > 0) {
                    PrinterSetting setting = PrefManager.getOrderPrinter(context, 1);
                    setting.setTag(toPrint);
                    AsyncTaskPrinter2 task = new AsyncTaskPrinter2(null, context, null,
                            true, false, toPrint_w_pari, setting);
                    if (task.hasNetworkPrinterAttached()) {
                        String ret = task.printNow();
                        if (!TextUtils.isEmpty(ret)) {
                            if (throwException) {
                                throw new ErrorException(-600, ret);
                            } else {
                                addErrorToSent(context, sender, "Printer\n" + ret);
                            }
                        }
                    }
                }

                //当支付选项打开
                if (paymentDetail != null && PrefManager.getOnlinePrintReceipt(context)) {
                    // The default is one copy. An "onlinepaidcopy:N" line in the receipt printer's
                    // special setting overrides it, matched without regard to case. For example,
                    // "OnlinePaidCopy: 2" gives 2. A parse error is logged and the default is
                    // kept.
                    int additionalPaidCopy = 1;
                    try {
                        PrinterSetting receiptPrinter = PrefManager.getReceiptPrinter(context);
                        String special = receiptPrinter.getSpecial();
                        if (!TextUtils.isEmpty(special)) {
                            String[] settings = special.split("\n");
                            for (String str : settings) {
                                str = str.toLowerCase();
                                if (str.startsWith("onlinepaidcopy")) {
                                    String[] para = str.split(":");
                                    if (para.length > 1) {
                                        additionalPaidCopy = Integer.parseInt(para[1].trim());
                                        break;
                                    }
                                }
                            }
                        }

                    } catch (Exception e) {
                        DishManager.eventError("SMSManager",
                                "Print pending receipt has Encountered " + e.getClass().getSimpleName() + ": "
                                        + e.getMessage());
                    }
                    AsyncTaskPrinter2 task = new AsyncTaskPrinter2(null, context, null, true, order, false, false
                            , additionalPaidCopy);
                    if (task.hasNetworkPrinterAttached()) {
                        String ret = task.printNow();
                        if (!TextUtils.isEmpty(ret)) {
                            if (throwException) {
                                throw new ErrorException(-600, ret);
                            } else {
                                addErrorToSent(context, sender, "Printer\n" + ret);
                            }
                        }
                    }
                } else if (paymentDetail == null && PrefManager.getOnlinePrintReceiptPending(context)) {//如果支付选项没打开 但是Pending选项打开
                    // This works the same as the paid branch, but reads an "onlinependingcopy:N"
                    // line instead.
                    int additionalPaidCopy = 1;
                    try {
                        PrinterSetting receiptPrinter = PrefManager.getReceiptPrinter(context);
                        String special = receiptPrinter.getSpecial();
                        if (!TextUtils.isEmpty(special)) {
                            String[] settings = special.split("\n");
                            for (String str : settings) {
                                str = str.toLowerCase();
                                if (str.startsWith("onlinependingcopy")) {
                                    String[] para = str.split(":");
                                    if (para.length > 1) {
                                        additionalPaidCopy = Integer.parseInt(para[1].trim());
                                        break;
                                    }
                                }
                            }
                        }

                    } catch (Exception e) {
                        DishManager.eventError("SMSManager",
                                "Print pending receipt has Encountered " + e.getClass().getSimpleName() + ": "
                                        + e.getMessage());
                    }
                    // Payment is cleared before printing, so the pending receipt prints without
                    // payment figures.
                    order.resetPayment();
                    AsyncTaskPrinter2 task = new AsyncTaskPrinter2(null, context, null, true, order, false, false
                            , additionalPaidCopy);
                    if (task.hasNetworkPrinterAttached()) {
                        String ret = task.printNow();
                        if (!TextUtils.isEmpty(ret)) {
                            if (throwException) {
                                throw new ErrorException(-600, ret);
                            } else {
                                addErrorToSent(context, sender, "Printer\n" + ret);
                            }
                        }
                    }
                }

            }
            // Publish price mode 1 or higher replies with the full receipt. Lower values reply
            // with just the item list from getAll(true).
            String receiptHTML = PrefManager.getOnlinePublishPriceMode(context) >= 1 ?
                    PrintJob.getReceiptHTML(dm, order, false, false) : PrintJob.getOrderHTML(dm, order.getAll(true));
            return send(context, sender, String.valueOf(receiptHTML));
        } else {
            if (throwException) {
                throw new ErrorException(-700, "Failed to save the order.");
            } else {
                return false;
            }
        }
    }
}
