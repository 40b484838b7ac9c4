package com.peldetia.android.cafe.manager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.text.TextUtils;
import com.peldetia.android.cafe.printer.PrintOrderGeneric;
import com.peldetia.android.cafe.printer.PrintReceiptGeneric;
import com.peldetia.android.cafe.printer.PrinterResource;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.ErrorException;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.PaymentDetail;
import com.welnetia.sdk.data.PaymentMode;
import com.welnetia.sdk.data.Price;
import com.welnetia.sdk.data.TableInfo;
import com.welnetia.sdk.setting.PaymentSetting;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.setting.PrinterSetting;
import com.welnetia.sdk.setting.TempNetworkPrinter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SMSManager extends BroadcastReceiver {

    public DecimalFormat formatter = null;


    /**
     * Adds one JSON item to the order, either as an order detail or as a set item of the parent
     * @param manager
     * @param order
     * @param parent set meal the item belongs to, or null
     * @param jsonItem
     * @param asSetItem add the item as a set item of the parent
     * @param allowSoldOut accept the item even when the dish is disabled
     * @return the order detail, or null when added as a set item
     * @throws JSONException
     * @throws ErrorException
     */
    private OrderDetail takeOrderJson( DishManager manager, Order order, OrderDetail parent, JSONObject jsonItem,
                                       boolean asSetItem, boolean allowSoldOut ) throws JSONException, ErrorException {

        if(!jsonItem.has("id")) {
            throw new ErrorException(-100, "Missing items-id");
        }
        if(!jsonItem.has("id")) {
            throw new ErrorException(-100, "Missing items-id");
        }
        long skuId = jsonItem.getLong("id");
        String sku = Long.toString(skuId);
        int qty = jsonItem.optInt("qty", 1);
        if(parent!=null) {
            qty *= parent.getQuantity();
        }
        String special = jsonItem.optString("special", null);
        double price = jsonItem.optDouble("price", 0.0);
        // last digit of the sku is the price index, the rest is the dish id
        int priceIndex = (int)(skuId % 10L);
        long dishId = skuId / 10L;
        String name = jsonItem.optString("name", null);
        List<Dish> listDish = manager.listDish();
        String nameLower = !TextUtils.isEmpty(name) ? name.toLowerCase() : null;

        // match by master item code, else by SMS dish id, else an open dish whose name starts with the given name
        Dish dish = null;
        boolean openDish = false;
        for(Dish item : listDish) {
            String masterItemCode = item.getMasterItemCode();
            if(!TextUtils.isEmpty(masterItemCode)) {
                if(masterItemCode.compareTo(sku)==0) {
                    dish = item;
                    priceIndex = 0;
                    openDish = item.isOpen();
                    break;
                }
            }else if(item.getSmsDishIdPref()==dishId) {
                dish = item;
                break;
            }
            if(item.isOpen() && !TextUtils.isEmpty(name) && item.getName().toLowerCase().startsWith(nameLower)) {
                dish = item;
                priceIndex = 0;
                openDish = true;
                break;
            }
        }

        if(dish==null) {
            throw new ErrorException(-200, "Not found for dish id ("+dishId+") sku ("+sku+")");
        }
        if(!allowSoldOut && !dish.isEnable()) {
            throw new ErrorException(-201, "Sorry, your order has been rejected because "+dish.getName()+"("+dishId+") has been sold out.");
        }
        if(priceIndex>=dish.getListPrices().size()) {
            throw new ErrorException(-200, "Not found for dish id ("+dishId+") with price index ("+priceIndex+") sku("+sku+")");
        }
        Price priceItem = (Price)dish.getListPrices().get(priceIndex);

        if(asSetItem) {
            addSetItem(parent, dish, qty, price, "");
            return null;
        }

        OrderDetail detail = order.findOrderDetail(dish, manager.pricesName.getPrintableName(priceItem.getNameId()), priceItem.getValue(), -1L, priceItem.getUsages(1, false), null, null);
        order.createTimeNext();
        detail.setQuantity(detail.getQuantity()+qty);
        if(price>0) {
            detail.setOriginalPriceVal(detail.getPriceValue());
            detail.setPriceValue(price);
        }
        if(openDish && !TextUtils.isEmpty(name)) {
            detail.setDishName(name);
        }else{
            detail.setDishName(dish.getName());
        }
        detail.setItemCode(sku);

        StringBuilder comment = new StringBuilder();
        if(!TextUtils.isEmpty(detail.getComment(true, false))) {
            comment.append(detail.getComment(true, false)+" ");
        }
        if(special!=null) {
            comment.append(special);
        }
        if(comment.length()>0) {
            detail.setComment(comment.toString());
        }

        if(parent!=null) {
            detail.setAsSetmeal(dish, parent, -1L, null);
        }else{
            detail.setDishSort((dish.getOrder()+1L)*100000000000L + order.getCount()*1000000000L);
        }
        order.addDetail(detail, false, false);
        return detail;
    }


    /**
     * API method for take
     * @param context
     * @param manager
     * @param findExisting add to an existing order of the table if there is one
     * @param tableType
     * @param tableNo
     * @param pax
     * @param device
     * @param source
     * @param paymentDetail
     * @param memo
     * @param arrayJson
     * @param addDate
     * @param saveType
     * @return the saved order, or null
     * @throws JSONException
     * @throws ErrorException
     */
    private Order takeOrderJson( Context context,
                                 DishManager manager,
                                 boolean findExisting,
                                 String tableType, String tableNo, int pax, String device, String source,
                                 PaymentDetail paymentDetail,
                                 String memo,
                                 JSONArray arrayJson,
                                 long addDate,
                                 int saveType ) throws JSONException, ErrorException {

        Order order = null;

        TableInfo tableInfo = new TableInfo();
        tableInfo.setTable(tableType, tableNo);

        List<Order> listOrders = null;

        if(findExisting) {
            // find any existing order
            listOrders = manager.getExistingOrder(tableInfo.toString());
        }

        if(listOrders!=null&&!listOrders.isEmpty()) {
            order = listOrders.get(0);
        }else{
            order = new Order();
            order.getTable().set(tableInfo);
            order.setNoPax(pax);
            order.setAgentCode(device, true);

            if(paymentDetail==null) {
                // add discount & tax
                String paymentTypeAlias = PrefManager.getOnlinePaymentType(context);
                if(!TextUtils.isEmpty(paymentTypeAlias)) {
                    PaymentSetting paymentSetting = PaymentSetting.get(paymentTypeAlias);

                    if(paymentSetting!=null) {
                        order.setDiscount(paymentSetting.getDiscountPer());
                        if(paymentSetting.getDiscountPer()!=0 && !TextUtils.isEmpty(PrefManager.getDiscountDefaultName(context))) {
                            order.setDiscountNote(PrefManager.getDiscountDefaultName(context));
                        }

                        if(paymentSetting.getTaxBeforeStatus()!=0) {
                            order.setTaxBefore(PrefManager.getTaxBeforeName(context), PrefManager.getTaxBeforePercentage(context));
                        }else{
                            order.setTaxBefore(0);
                        }
                        if(paymentSetting.getTax1Status()!=0) {
                            order.setTax1(PrefManager.getTax1Name(context), PrefManager.getTax1Percentage(context));
                        }else{
                            order.setTax1(0);
                        }
                        if(paymentSetting.getTax2Status()!=0) {
                            order.setTax2(PrefManager.getTax2Name(context), PrefManager.getTax2Percentage(context),PrefManager.getTax2IncludeTaxBefore(context));
                        }else{
                            order.setTax2(0);
                        }
                    }
                }
            }
        }

        boolean yes = paymentDetail!=null;

        for (int i=0;i<arrayJson.length();i++) {
            JSONObject setmeal = arrayJson.getJSONObject(i);
            if(setmeal==null) {
                throw new ErrorException(-100, "Missing items");
            }

            OrderDetail parent = takeOrderJson(manager, order, null, setmeal, false, yes);

            if(setmeal.has("items")) {
                JSONArray items = setmeal.optJSONArray("items");
                for(int j=0;j<items.length();j++) {
                    JSONObject item = items.getJSONObject(j);
                    if(item!=null) {
                        if(!TextUtils.isEmpty(source)) {
                            if(source.contains(Order.TABLE_FOR_BOTTY)) {
                                takeOrderJson(manager, order, parent, item, true, yes);
                            }else{
                                takeOrderJson(manager, order, parent, item, false, yes);
                            }
                        }else{
                            takeOrderJson(manager, order, parent, item, false, yes);
                        }
                    }
                }
            }
        }

        if(order.hasNewDish()) {

            // update payment setting & discount & tax
            order.scanPromo(manager);

            if(paymentDetail!=null) {

                double discount = -1;
                double taxBeforeDiscount = -1;
                double tax1 = -1;
                double tax2 = -1;

                if(paymentDetail.getTag()!=null&&paymentDetail.getTag() instanceof JSONObject) {
                    JSONObject jsonTAX = (JSONObject)paymentDetail.getTag();
                    taxBeforeDiscount = jsonTAX.optDouble("taxBeforeDiscount", -1);
                    discount = jsonTAX.optDouble("discount", -1);
                    tax1 = jsonTAX.optDouble("tax1", -1);
                    tax2 = jsonTAX.optDouble("tax2", -1);
                }

                // update order - payment
                PaymentSetting paymentSetting = PaymentSetting.get(paymentDetail.getType().toString());
                if(paymentSetting!=null) {

                    if(paymentSetting.getDiscountStatus()!=0) {
                        if(discount>=0) {
                            order.setDiscount(discount);
                        }else{
                            order.setDiscount(paymentSetting.getDiscountPer());
                        }

                        order.setDiscountNote(PrefManager.getDiscountDefaultName(context));
                    }else{
                        order.setDiscount(0);
                    }

                    if(paymentSetting.getTaxBeforeStatus()!=0) {
                        if(taxBeforeDiscount>=0) {
                            order.setTaxBefore(PrefManager.getTaxBeforeName(context), taxBeforeDiscount);
                        }else{
                            order.setTaxBefore(PrefManager.getTaxBeforeName(context), PrefManager.getTaxBeforePercentage(context));
                        }
                    }else{
                        order.setTaxBefore(0);
                    }

                    if(paymentSetting.getTax1Status()!=0) {
                        if(tax1>=0) {
                            order.setTax1(PrefManager.getTax1Name(context), tax1);
                        }else {
                            order.setTax1(PrefManager.getTax1Name(context), PrefManager.getTax1Percentage(context));
                        }
                    }else{
                        order.setTax1(0);
                    }
                    if(paymentSetting.getTax2Status()!=0) {
                        if(tax2>0) {
                            order.setTax2(PrefManager.getTax2Name(context), tax2, PrefManager.getTax2IncludeTaxBefore(context));
                        }else {
                            order.setTax2(PrefManager.getTax2Name(context), PrefManager.getTax2Percentage(context),PrefManager.getTax2IncludeTaxBefore(context));
                        }
                    }else{
                        order.setTax2(0);
                    }

                }else{
                    DishManager.eventError("SMSManager", "Invalid payment type: "+paymentDetail.getType().toString());
                }

                PaymentMode paymentMode = new PaymentMode(order);
                paymentMode.add(paymentDetail.getType().toString(), paymentDetail.getAmount(), paymentDetail.getAmount());
                order.setPaidMode(paymentMode);

                order.setPrintedSubTotal(manager.getPriceFormatted(formatter, order.getSubTotalAmount()));
                double paidRounding = manager.getPriceFormatted(formatter, order.getTotalAmount());
                order.setPaidRounding(paidRounding);
                order.setPrintedTotal(paidRounding);
                order.setPrintedActualTotal(paymentDetail.getAmount());
                if(paymentDetail.getAmount()>paidRounding) {
                    order.setPaidTip(manager.getPriceFormatted(formatter, paymentDetail.getAmount()-paidRounding));
                }else{
                    order.setPaidTip(0);
                }
            }


            if(saveOrder(order, manager, context, true, source, paymentDetail, memo, addDate, saveType)) {
                return order;
            }
        }
        return  null;
    }


    public static Object getReceipt(Context ctx, DishManager dishManager, Order order, int printerType, int col, boolean receiptCountInvolved) {
        try {
            List<PrinterSetting> printers = new ArrayList<PrinterSetting>();
            PrinterSetting printerTemp = new TempNetworkPrinter(ctx);

            if(printerType==2) {
                if(col>=100) {
                    printerTemp.setCol(col);
                }else{
                    throw new Exception("Invalid bill_col. For graphics print, bill_col must be more then 100");
                }
            }else{
                if(col<=100) {
                    printerTemp.setCol(col);
                }else{
                    throw new Exception("Invalid bill_col. For text print, bill_col must be less then 100");
                }
            }
            printerTemp.setBrand("internal");
            printerTemp.setAddess("127.0.0.1");
            printerTemp.setType(PrinterResource.getPrinterType(ctx, 1, 0, false));

            printers.add(printerTemp);

            if(receiptCountInvolved) {
                order.resetPayment();
            }

            PrintReceiptGeneric printReceipt = new PrintReceiptGeneric(printers, 1, dishManager, order);
            if(printReceipt.getCurPrinter()!=null) {
                if(printerType==1) {
                    return printReceipt.getPrint(null);
                }else {
                    return printReceipt.getPrint(printReceipt.getCurPrinter());
                }
            }

        } catch (Exception e) {
            DishManager.eventError("SMSManager", "getReceipt encountered "+e.getClass().toString()+": "+e.getMessage());
        }
        return null;
    }


    public static Object getOrderSlip(Context ctx, DishManager dishManager, List<OrderDetail> listDish, long orderFirstCreateTime, int printerType, int col, boolean printSecondaryLanguage, boolean isTextOrderSlipHtml) {
        try {
            List<PrinterSetting> printers = new ArrayList<PrinterSetting>();
            PrinterSetting printerTemp = new TempNetworkPrinter(ctx);

            if(printerType==2) {
                if(col>=100) {
                    printerTemp.setCol(col);
                }else{
                    throw new Exception("Invalid bill_col. For graphics print, bill_col must be more then 100");
                }
            }else{
                if(col<=100) {
                    printerTemp.setCol(col);
                }else{
                    throw new Exception("Invalid bill_col. For text print, bill_col must be less then 100");
                }
            }
            printerTemp.setBrand("internal");
            printerTemp.setAddess("127.0.0.1");
            printerTemp.setType(PrinterResource.getPrinterType(ctx, 1, 0, false));

            printers.add(printerTemp);


            PrintOrderGeneric printerOrderSlip = new PrintOrderGeneric(printers, 1, dishManager, listDish);
            printerOrderSlip.setOrderFirstCreateTime(orderFirstCreateTime);
            if(printerType == 1) {
                printerOrderSlip.setHTML(isTextOrderSlipHtml);
            }
            if(printSecondaryLanguage) {
                printerOrderSlip.setSecondaryProgress();
            }
            if(printerOrderSlip.getCurPrinter()!=null) {
                return printerOrderSlip.getPrint(printerOrderSlip.getCurPrinter());

            }

        } catch (Exception e) {
            DishManager.eventError("SMSManager", "getOrderSlip encountered "+e.getClass().toString()+": "+e.getMessage());
        }
        return null;
    }


    public static Order getOrderByTable(DishManager manager, String tableType, String tableNo) {

        TableInfo tableInfo = new TableInfo();
        tableInfo.setTable(tableType, tableNo);

        Order orderMain = null;

        List<Order> listOrders = manager.getExistingOrder(tableInfo.toString());
        if(listOrders!=null&&!listOrders.isEmpty()) {
            orderMain = listOrders.get(0);
            List<OrderDetail> listDish = null;
            for(int i=1;i<listOrders.size();i++) {
                listDish = listOrders.get(i).getAll(false);
                for(OrderDetail dish1 : listDish) {
                    if(dish1!=null) {
                        dish1.setReceiptNo(orderMain.getReceiptNo());
                        orderMain.addDetail(dish1, false, false);
                    }
                }
            }
        }

        return orderMain;
    }

    /**
     * API method for list table
     * @param manager
     * @param tableType
     * @param tableNo
     * @return
     */
    private String listTableJson( DishManager manager, String tableType, String tableNo ) {

        String response = null;

        Order orderMain = getOrderByTable(manager, tableType, tableNo);

        JSONArray listJSON = new JSONArray();
        if(orderMain!=null) {
            List<OrderDetail> listDish = orderMain.getAll(true);
            for(OrderDetail dish : listDish) {
                if(dish!=null) {
                    try {
                        listJSON.put(dish.toJSON());
                    } catch (Exception e) { }
                }
            }
        }

        response = listJSON.toString();
        return response;
    }


    /**
     * API method for listing the order details of a table
     * @param manager
     * @param tableType
     * @param tableNo
     * @return
     */
    private String listOrderJson( DishManager manager, String tableType, String tableNo ) {

        String response = null;

        Order orderMain = getOrderByTable(manager, tableType, tableNo);

        JSONObject json;
        JSONArray listJSON = new JSONArray();
        if(orderMain!=null) {
            List<OrderDetail> listDish = orderMain.getAll(true);
            for(OrderDetail dish : listDish) {
                if(dish!=null) {
                    try {

                        json = new JSONObject();
                        json.put("id", dish.getId());
                        json.put("dish_id", dish.getDishId());
                        json.put("dish_name", dish.getDishName());
                        json.put("status", dish.getStatus());
                        json.put("status_progress", dish.getStatusProgress());
                        json.put("status_partner", dish.getStatusPartner());
                        json.put("status_partner_msg", dish.getStatusPartnerMsg());
                        json.put("prices_name", dish.getPriceName());
                        json.put("prices_value", dish.getPriceValue());
                        json.put("qty", dish.getQuantity());
                        json.put("item_code", dish.getItemCode());
                        json.put("create", dish.getCreateTime());
                        json.put("modify", dish.getModifiedTime());
                        json.put("dish_sort", dish.getDishSort());
                        json.put("comment", dish.getComment(true, false));
                        json.put("agent_code", dish.getAgentCode());
                        json.put("parent_id", dish.getParentGlobalId());
                        json.put("global_id", dish.getGlobalId());
                        listJSON.put(json);

                    } catch (Exception e) { }
                }
            }
        }

        response = listJSON.toString();
        return response;
    }


    /**
     * API method for payment info
     * @param manager
     * @param source
     * @param tableType
     * @param tableNo
     * @param paymentInfo
     * @param col
     * @param paymentCount
     * @return
     * @throws ErrorException
     */
    private String payment( DishManager manager, String source, String tableType, String tableNo, JSONObject paymentInfo, int col, int paymentCount ) throws ErrorException {

        return payment(manager, getOrderByTable(manager, tableType, tableNo), source, paymentInfo, col, paymentCount);

    }


    private String payment( DishManager manager, Order orderMain, String source, JSONObject paymentInfo, int col, int paymentCount ) throws ErrorException {

        if(orderMain!=null&&paymentInfo!=null) {

            Context ctx = manager.getContext();

            orderMain.resetCache();

            double tax1 = orderMain.getTax1();
            double tax2 = orderMain.getTax2();
            double discount = orderMain.getDiscount();
            double taxBeforeDiscount = orderMain.getTaxBefore(true);

            String paymentType = paymentInfo.optString("paymentType", null);
            taxBeforeDiscount = paymentInfo.optDouble("taxBeforeDiscount", taxBeforeDiscount);
            String taxBeforeName = paymentInfo.optString("taxBeforeDiscountName", PrefManager.getTaxBeforeName(ctx));
            discount = paymentInfo.optDouble("discount", discount);
            String discountName = paymentInfo.optString("discountName", PrefManager.getDiscountDefaultName(ctx));
            tax1 = paymentInfo.optDouble("tax1", tax1);
            tax2 = paymentInfo.optDouble("tax2", tax2);

            double subTotal = paymentInfo.optDouble("subTotal", 0);
            double total = paymentInfo.optDouble("total", 0);
            double tips = paymentInfo.optDouble("tips", 0);

            double actualTotal = paymentInfo.optDouble("collected", 0);

            String note = paymentInfo.optString("note", null);
            String cardNo = paymentInfo.optString("paymentId", null);
            String member = paymentInfo.optString("member", null);


            PaymentSetting paymentSetting = PaymentSetting.get(paymentType);
            if(paymentSetting==null) {
                paymentSetting = PaymentSetting.getDefault();
            }

            if(taxBeforeDiscount!=0) {
                orderMain.setTaxBefore(taxBeforeName, taxBeforeDiscount);
            }else{
                orderMain.setTaxBefore(0);
            }
            if(discount!=0) {
                orderMain.setDiscount(discount);
                orderMain.setDiscountNote(discountName);
            }else{
                orderMain.setDiscount(0);
            }

            if(tax1!=0) {
                orderMain.setTax1(PrefManager.getTax1Name(ctx), tax1);
            }else{
                orderMain.setTax1(0);
            }
            if(tax2!=0) {
                orderMain.setTax2(PrefManager.getTax2Name(ctx), tax2, PrefManager.getTax2IncludeTaxBefore(ctx));
            }else{
                orderMain.setTax2(0);
            }

            double doubleTOTAL = orderMain.getTotalAmount();

            if(paymentSetting.getCurrencyRoundingStatus()!=0) {
                doubleTOTAL = manager.getPriceRoundingValue(PrefManager.getCurrencyRounding(ctx), doubleTOTAL);
                doubleTOTAL = manager.getPriceFormatted(orderMain.getFormatterCurrency(), doubleTOTAL);
            }

            if(orderMain.getSubTotalAmount()!=subTotal) {
                DishManager.eventError("SMSManager", "API payment, Order no ("+orderMain.getReceiptNo()+") Table ("+orderMain.getTable().toString()+")"+": Given subtotal("+ manager.formatPrice(subTotal, false)+")  and Cal subtotal("+manager.formatPrice(orderMain.getSubTotalAmount(), false)+") not tally ");
            }

            if(doubleTOTAL!=total) {
                DishManager.eventError("SMSManager", "API payment, Order no ("+orderMain.getReceiptNo()+") Table ("+orderMain.getTable().toString()+")"+": Given total("+ manager.formatPrice(total, false)+")  and Cal total("+manager.formatPrice(doubleTOTAL, false)+") not tally ");
            }

            PaymentMode paymentMode = new PaymentMode(orderMain);
            paymentMode.add(paymentType, actualTotal, actualTotal);
            orderMain.setPaidMode(paymentMode);
            orderMain.setPrintedSubTotal(manager.getPriceFormatted(orderMain.getFormatterCurrency(), orderMain.getSubTotalAmount()));
            double paidRounding = manager.getPriceFormatted(orderMain.getFormatterCurrency(), orderMain.getTotalAmount());
            orderMain.setPaidRounding(paidRounding);
            orderMain.setPrintedTotal(paidRounding);
            orderMain.setPrintedActualTotal(actualTotal);
            if(actualTotal>paidRounding&&tips>0) {
                orderMain.setPaidTip(manager.getPriceFormatted(orderMain.getFormatterCurrency(), actualTotal-total));
            }else{
                orderMain.setPaidTip(0);
            }

            if(taxBeforeDiscount!=0) {
                orderMain.setPrintedTaxBefore(manager.getPriceFormatted(orderMain.getFormatterCurrency(), orderMain.getTaxBeforeDiscountAmount(false)));
            }else{
                orderMain.setPrintedTaxBefore(0);
            }

            if(discount!=0) {
                orderMain.setPrintedDiscount(manager.getPriceFormatted(orderMain.getFormatterCurrency(), orderMain.getDiscountAmount()));
            }else{
                orderMain.setPrintedDiscount(0);
            }

            if(tax1!=0) {
                orderMain.setPrintedTax1(manager.getPriceFormatted(orderMain.getFormatterCurrency(), orderMain.getTax1Amount()));
            }else{
                orderMain.setPrintedTax1(0);
            }

            if(tax2!=0) {
                orderMain.setPrintedTax2(manager.getPriceFormatted(orderMain.getFormatterCurrency(), orderMain.getTax2Amount()));
            }else{
                orderMain.setPrintedTax2(0);
            }

            if(!TextUtils.isEmpty(member)) {
                orderMain.setMembership(member);
            }

            String tagMemo = "";
            if(!TextUtils.isEmpty(cardNo)) {
                if(!TextUtils.isEmpty(tagMemo)) {
                    tagMemo += "; ";
                }
                tagMemo += "Payment ID:"+cardNo;
            }
            if(!TextUtils.isEmpty(note)) {
                if(!TextUtils.isEmpty(tagMemo)) {
                    tagMemo += "; ";
                }
                tagMemo += "Note:"+note;
            }

            if(saveOrder(orderMain, manager, ctx, true, source, (PaymentDetail)paymentMode.getList().get(0), tagMemo, 0L, paymentCount)) {

                Object dataOrderSlip = getReceipt(ctx, manager, orderMain, 0, col, false);

                if(dataOrderSlip!=null&&dataOrderSlip instanceof String) {
                    return (String)dataOrderSlip;
                }
            }

        }
        return null;
    }


    /**
     * API method for getting receipt
     * @param tableType
     * @param tableNo
     * @param col
     * @return the order with the receipt text as its tag, or null
     */
    public static Order getReceipt(String tableType, String tableNo, int col) {

        Order orderMain = null;

        DishManager manager = DishManager.getInstance();
        if(manager!=null) {
            Context ctx = manager.getContext();
            orderMain = getOrderByTable(manager, tableType, tableNo);
            if(orderMain!=null) {
                Object dataOrderSlip = getReceipt(ctx, manager, orderMain, 0, col, true);

                if(dataOrderSlip!=null&&dataOrderSlip instanceof String) {
                    orderMain.setTag(dataOrderSlip);
                    return orderMain;
                }
            }
        }
        return null;
    }

}
