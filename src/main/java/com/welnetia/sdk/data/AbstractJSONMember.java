/*
 * Creates and stores a single-line order for a member provider: createNewOrder builds an Order for
 * a table, takeOrder resolves a numeric SKU against the dish list and adds one order line, and,
 * when a payment is given, copies taxes, discount, total and tip from the payment onto the order.
 * saveOrder then numbers each new line, stamps every non-cancelled line with the bill and payment
 * values, and hands the order to DishManager. Subclasses supply provider-specific bill closing,
 * reopening and print text, and failures reach callers as ErrorException with the codes below.
 */
package com.welnetia.sdk.data;

import android.content.Context;
import android.text.TextUtils;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.setting.PrefManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public abstract class AbstractJSONMember extends AbstractJSON {
    /**
     * Definition of error codes for member
     */
    public static final int ERROR_NOT_FOUND = -200;
    /**
     * Thrown by takeOrder when the dish is disabled and the order is not paid.
     */
    public static final int ERROR_TEMP_NOT_AVAILABLE = -201;

    /**
     * Used when DishManager cannot issue an order or receipt number, or fails to save the order.
     */
    public static final int ERROR_NO_RESOURCE = -700;

    /**
     * Definition of parameters supported when <br/>processing members function<br/>
     * - key and value pairs for data of members<br/>
     * - key and value pairs for information or used points<br/>
     *
     */
    public interface Key {
        /**
         * JSON field names; most match their constant name, but usedList, passwordRetries,
         * memberObjectId and phoneCode map to differing strings.
         */
        String memberTiers = "memberTiers";
        String type = "type";
        String email = "email";
        String phone = "phone";
        String cardNo = "cardNo";

        String value = "value";

        String cardPin = "cardPin";
        String totalPoints = "totalPoints";

        String transCount = "transCount";
        String listTrans = "listTrans";
        String receiptNo = "receiptNo";
        String transId = "transId";
        String transDate = "transDate";
        String firstName = "firstName";
        String lastName = "lastName";
        String name = "name";
        String dob = "dob";
        String gender = "gender";
        String password = "password";
        String country = "country";
        String postal = "postal";
        String address = "address";
        String objectId = "objectId";
        String memberType = "memberType";
        String subscription = "subscription";
        String status = "status";
        String usedList = "usedVouchers";
        String passwordRetries = "noOfRetries";
        String redeemedRewards = "redeemedRewards";
        String memberObjectId = "member";
        String expiryDate = "expiryDate";
        String display = "display";
        String cashier = "cashier";
        String device = "device";
        String requestRedeemRewards = "requestRedeemRewards";
        String responseRedeemRewards = "responseRedeemRewards";
        String awardedPoints = "awardedPoints";
        String awardedPointsId = "awardedPointsId";
        String awardedPointsDesc = "awardedPointsDesc";
        String awardedPointsTag = "awardedPointsTag";
        String campaignList = "campaignList";
        String memberStatus = "memberStatus";
        String phoneCode = "phone_code";
        String prevObjectId = "prevObjectId";
        String discount = "discount";
        String prevPoints = "prevPoints";
        String provider = "provider";
        String deleteId = "deleteId";
        String readableNote = "readableNote";
        String rebatePoints = "rebatePoints";

    }


    public interface Provider {
        String PINEAPPLE = "Pineapple";
        String ASCENTIS = "Ascentis";
        String LIGHTHOUSE = "Lighthouse";
        String EBER = "Eber";
        String ADVOCADO = "Advocado";
        String SOCIAL = "SocialLogin";
    }



    /**
     * Provider-specific hooks; createNewOrder, takeOrder and saveOrder call none of them.
     */
    public abstract String getProvider();
    public abstract String getMemberInfo();
    public abstract boolean needClosedBill(DishManager dishManager, Order order);
    public abstract String closedBill(DishManager dishManager, Order order);
    public abstract boolean needReopenedBill(DishManager dishManager, Order order);
    public abstract String reopenedBill(DishManager dishManager, Order order);
    public abstract String printEnquiryInfo();
    public abstract String printReceiptInfo();

    /**
     * Returns the saved order, or null when takeOrder added no new line; a non-null pd makes it a
     * paid order. Errors from dish lookup, numbering or saving propagate as ErrorException.
     */
    public Order createNewOrder(Context context, DishManager dishManager, String tableCode, String tableName,
                                int person, String agentCode, String user, PaymentDetail pd, String attachedData,
                                long skuCode, int qty, double unitPrice, String comments) throws ErrorException {
        TableInfo tableInfo = new TableInfo();
        tableInfo.setTable(tableCode, tableName);

        Order order = new Order();
        order.getTable().set(tableInfo);
        order.setNoPax(person);
        order.setAgentCode(agentCode, true);

        // pd != null is passed as allowDishSoldOut, so a disabled dish rejects only unpaid orders.
        takeOrder(dishManager, order, skuCode, qty, unitPrice, comments, (pd != null));

        if (!order.hasNewDish()) {
            return null;
        }

        if (pd != null) {
            double mainTax1 = 0;
            double mainTax2 = 0;
            double mainDiscount = 0;
            double mainTaxBefore = 0;
            // Optional amounts travel on the payment tag as a JSONObject; missing keys default to
            // 0, and taxBeforeDiscount defaults to tax1, so a tag with only tax1 = 7 also sets the
            // tax-before value to 7.
            if (pd.getTag() != null && pd.getTag() instanceof JSONObject) {
                JSONObject extra = (JSONObject)pd.getTag();
                mainTax1 = extra.optDouble("tax1", 0.0);
                mainTax2 = extra.optDouble("tax2", 0.0);
                mainDiscount = extra.optDouble("discount", 0.0);
                mainTaxBefore = extra.optDouble("taxBeforeDiscount", mainTax1);
            }

            // One payment entry of the payment type, with the paid amount passed twice.
            PaymentMode pm = new PaymentMode(order);
            pm.add(pd.getType().toString(), pd.getAmount(), pd.getAmount());
            order.setPaidMode(pm);

            // Each rate below is applied to the order first, and its computed amount, formatted by
            // DishManager, is stored as the printed value; a zero rate clears both.
            order.setPrintedSubTotal(dishManager.getPriceFormatted(order.getFormatterCurrency(), order.getSubTotalAmount()));
            if (mainTaxBefore != 0) {
                order.setTaxBefore(PrefManager.getTaxBeforeName(context), mainTaxBefore);
                order.setPrintedTaxBefore(dishManager.getPriceFormatted(order.getFormatterCurrency(), order.getTaxBeforeDiscountAmount(false)));
            } else {
                order.setTaxBefore(0);
                order.setPrintedTaxBefore(0);
            }

            if (mainDiscount != 0) {
                order.setDiscount(mainDiscount);
                order.setPrintedDiscount(dishManager.getPriceFormatted(order.getFormatterCurrency(), order.getDiscountAmount()));
            } else {
                order.setDiscount(0);
                order.setPrintedDiscount(0);
            }

            // Tax1
            if (mainTax1 != 0) {
                order.setTax1(PrefManager.getTax1Name(context), mainTax1);
                order.setPrintedTax1(dishManager.getPriceFormatted(order.getFormatterCurrency(), order.getTax1Amount()));
            } else {
                order.setTax1(0);
                order.setPrintedTax1(0);
            }

            // Tax2
            if (mainTax2 != 0) {
                order.setTax2(PrefManager.getTax2Name(context), mainTax2, PrefManager.getTax2IncludeTaxBefore(context));
                order.setPrintedTax2(dishManager.getPriceFormatted(order.getFormatterCurrency(), order.getTax2Amount()));
            } else {
                order.setTax2(0);
                order.setPrintedTax2(0);
            }

            // Taken once the taxes and discount are set. The formatted total is recorded as both
            // rounding and printed total, while the actual total is the amount paid.
            double mainTotal = dishManager.getPriceFormatted(order.getFormatterCurrency(), order.getTotalAmount());
            order.setPaidRounding(mainTotal);
            order.setPrintedTotal(mainTotal);
            order.setPrintedActualTotal(pd.getAmount());

            // Any overpayment becomes the tip: a total of 45.50 paid with 50.00 gives a tip of
            // 4.50, while an exact or short payment gives 0.
            if (pd.getAmount() > mainTotal) {
                order.setPaidTip(dishManager.getPriceFormatted(order.getFormatterCurrency(), pd.getAmount() - mainTotal));
            } else {
                order.setPaidTip(0);
            }
        }

        // saveOrder returns true or throws, so a failed save reaches the caller as ErrorException.
        boolean isSaveSuccess = saveOrder(order, dishManager, context, user, pd, attachedData);
        if (!isSaveSuccess) {
            order = null;
        }

        return order;
    }

    /**
     * Resolves skuCode to a dish and price, adds qty to the matching order line and returns that
     * line; throws ErrorException when no dish or price matches, or when the dish is disabled and
     * allowDishSoldOut is false.
     */
    private OrderDetail takeOrder(DishManager dishManager, Order order, long skuCode, int qty,
                                  double unitPrice, String comment, boolean allowDishSoldOut)
                                throws ErrorException {

        // initialize first
        String sku = "";
        // The last decimal digit of skuCode is the price index and the rest is the dish id: 12345
        // gives dish 1234 at price 5.
        int dishPriceIndex = (int)(skuCode%10);
        long dishId = skuCode/10;
        String name = null;

        sku = Long.toString(skuCode);

        List<Dish> dishes = dishManager.listDish();
        String matchedNamePrefix = null;
        if (!TextUtils.isEmpty(matchedNamePrefix)) {
            name = matchedNamePrefix.toLowerCase();
        }
        Dish dish = null;
        // search the best match
        boolean bestMatched = false;
        // Takes the first dish in list order: a dish with a master item code matches only when
        // that code equals the full SKU string, and only dishes without one are compared by dish
        // id.
        for (Dish item : dishes) {
            String smsSku = item.getMasterItemCode();
            if (!TextUtils.isEmpty(smsSku)) {
                if (smsSku.compareTo(sku) == 0) {
                    dish = item;
                    // a matching item code always uses the first price
                    dishPriceIndex = 0;
                    bestMatched = dish.isOpen();
                    break;
                }
            } else if (item.getSmsDishIdPref() == dishId) {
                dish = item;
                break;
            }

            if (item.isOpen() && !TextUtils.isEmpty(name)
                    && item.getName().toLowerCase().startsWith(name)) {
                dish = item;
                dishPriceIndex = 0;
                bestMatched = true;
                break;
            }
        }


        if (dish == null) {
            throw new ErrorException(ERROR_NOT_FOUND, "Not found for dish id ("+dishId+") sku ("+sku+")");
        } else if (!allowDishSoldOut && !dish.isEnable()) {
            if (!bestMatched) {
                throw new ErrorException(ERROR_TEMP_NOT_AVAILABLE, "Sorry, your order has been rejected because " + dish.getName() + "(" + dishId+ ") has been sold out.");
            } else {
                throw new ErrorException(ERROR_TEMP_NOT_AVAILABLE, "Sorry, your order has been rejected because " + dish.getName() + "(" + dishId+ ") has been sold out.");
            }
        }

        // A dish with 3 prices rejects any SKU ending in 3 to 9 unless it matched by item code,
        // which forces index 0.
        if (dishPriceIndex >= dish.getListPrices().size()) {
            throw new ErrorException(ERROR_NOT_FOUND, "Not found for dish id ("+dishId+") with price index ("+dishPriceIndex+") sku("+sku+")");
        }

        Price price = dish.getListPrices().get(dishPriceIndex);

        // The price's printable name, value and usages identify the line; its quantity is then
        // increased rather than set, so qty is added to whatever the line already holds.
        OrderDetail detail = order.findOrderDetail(
                dish,
                dishManager.pricesName.getPrintableName(price.getNameId()),
                price.getValue(), -1, price.getUsages(1, false),
                null, null);

        // Must run before the sort key below, which reads order.createTime.
        order.createTimeNext();
        detail.setQuantity(detail.getQuantity() + qty);
        // A positive unitPrice replaces the price and keeps the list price as the original; zero
        // or negative keeps the list price.
        if (unitPrice > 0) {
            detail.setOriginalPriceVal(detail.getPriceValue());
            detail.setPriceValue(unitPrice);
        }
        if (bestMatched && !TextUtils.isEmpty(matchedNamePrefix) ) {
            detail.setDishName(matchedNamePrefix);
        } else {
            detail.setDishName(dish.getName());
        }

        // The line keeps the full SKU as its item code, including the price digit.
        detail.setItemCode(sku);

        // Appends the caller's comment to any existing comment with one space between them; an
        // empty result leaves the comment untouched.
        StringBuilder sc = new StringBuilder();
        if (!TextUtils.isEmpty(detail.getComment(true, false))) sc.append(detail.getComment(true, false) + " ");
        if (comment != null) sc.append(comment);
        if (sc.length() > 0) {
            detail.setComment(sc.toString());
        }

        detail.setDishSort(dish.getOrder());
        // Sort key from dish order and order create time: dish order 3 and createTime 7 give 4 *
        // 100000000000 + 7 * 1000000000 = 407000000000.
        detail.setDishSort((dish.getOrder() + 1L) * 100000000000L + order.createTime * 1000000000L);

        order.addDetail(detail, false, false);

        return detail;
    }

    /**
     * Numbers new lines, copies bill and payment values onto each non-cancelled line, sets
     * statuses and saves through DishManager; returns true or throws ErrorException.
     */
    private boolean saveOrder(Order order, DishManager dishManager, Context context, String user,
                              PaymentDetail pd, String attachedData) throws ErrorException {

        // One timestamp shared by every line that has no create time yet.
        long currentTime = System.currentTimeMillis();
        int autoAccept2 = PrefManager.getOnlineAutoAccept2(context);

        List<OrderDetail> newItems = new ArrayList<OrderDetail>();
        List<OrderDetail> paidItems = new ArrayList<OrderDetail>();
        JSONObject actor = null;
        long parentGlobalId = -1;
        int dishPos = 0;
        long maxGlobalId = 0;
        // Global ids are the order number times 100 plus the line position, so order number 57
        // gives ids 5700 to 5799; the 101st new line fetches another order number.
        int maxDetailCount = 100;

        // Actor info is read only for a paid order, where it is logged with the PAID action.
        if (pd != null) {
            actor = PrefManager.getActorInfo(context, user);
        }

        order.getStatus();

        List<OrderDetail> allItems = order.getAll(false);
        for (OrderDetail item : allItems) {
            // Cancelled lines get no numbering, bill values or status changes.
            if (item.getStatus() == OrderDetail.STATUS.CANCEL) continue;

            // Lines with a negative status are numbered and stamped with device, user, receipt,
            // table and pax; the others only get the bill values below.
            if (item.getStatus() < 0) {
                // check parent is available.
                if (parentGlobalId <= 0) {
                    // The first such line fetches an order number; a receipt number is assigned
                    // only if the order has none, either from its own counter or by reusing the
                    // order number.
                    parentGlobalId = dishManager.getNextOrderNo();
                    if (parentGlobalId <= 0) {
                        throw new ErrorException(ERROR_NO_RESOURCE, "System is busy (fail to get order no), please try again later!");
                    }
                    if (order.getReceiptNo() <= 0) {
                        if (dishManager.separateReceiptNo()) {
                            long receiptNo = dishManager.getNextReceiptNo();
                            if (receiptNo < 0) {
                                throw new ErrorException(ERROR_NO_RESOURCE, "System is busy (fail to get receipt no), please try again later!");
                            }
                            order.setReceiptNo(receiptNo);
                        } else {
                            order.setReceiptNo(parentGlobalId);
                        }
                    }
                    maxGlobalId = parentGlobalId * 100;
                } else if (dishPos >= maxDetailCount) {
                    parentGlobalId = dishManager.getNextOrderNo();
                    if (parentGlobalId <= 0) {
                        throw new ErrorException(ERROR_NO_RESOURCE, "System is busy, please try again later!");
                    }
                    maxGlobalId = parentGlobalId * 100;
                    dishPos = 0;
                }
                item.setDevice(PrefManager.getDevice());
                item.setUser(user);
                item.setReceiptNo(order.getReceiptNo());
                item.setTableNo(order.getTable().toString());
                item.setPax(order.getNoPax());
                item.setGlobalId(maxGlobalId++);
                item.setVerCode(0);
                dishPos++;
                // The line takes the dish's first department and its categories, and the dish name
                // only when the line has none; an unknown dish id gives the name "not found".
                Dish dish = dishManager.getDish(item.getDishId());
                if (dish != null) {
                    List<Department> departments = dish.getListDepartments();
                    if (departments != null && !departments.isEmpty()) {
                        item.setDepartmentId(departments.get(0).getId());
                    }
                    item.setCategory(dish.getListCategories());
                    if (TextUtils.isEmpty(item.getDishName())) {
                        item.setDishName(dish.getName());
                    }
                } else {
                    item.setDishName("not found");
                }
                newItems.add(item);
            }

            //采用状态为最新状态，更新每个菜单的账单状态
            item.setDiscount(order.getDiscount(), true);
            item.setBillTaxBefore(order.getTaxBeforeName(), order.getTaxBefore(true));
            item.setTax1(order.getTax1Name(), order.getTax1());
            item.setTax2(order.getTax2Name(), order.getTax2(), order.getTax2BeforeTax());
            item.setMembership(order.getMembership());

            // Each line gets the order-level subtotal and the full paid amount as its actual,
            // rounding and paid totals, not a per-line share.
            if (pd != null) {
                //按结算进行账单更新与分配
                item.setPaidSubTotal(order.getSubTotalAmount());
                item.setPaidMode(order.getPaidMode());
                if (!TextUtils.isEmpty(attachedData) ) {
                    item.setSpecialNote(attachedData);
                }
                item.setPaidActualTotal(pd.getAmount());
                item.setPaidRounding(pd.getAmount());
                item.setPaidTotal(pd.getAmount());
                if (item.getStatus() == OrderDetail.STATUS.WAITING_CONFIRMATION) {
                    paidItems.add(item);
                }

                // Every line is set to status -1 through the UI and the order is marked PAID, once
                // per line.
                dishManager.getUI().setOrderStatus(item, -1);
                order.setStatus(OrderDetail.STATUS.PAID);

                item.logAction("PAID", actor);

                // Lines with a negative id get progress 2 unless auto-accept is 1, which gives 0.
                if (item.getId() < 0) {
                    if (autoAccept2 != 1) {
                        item.setStatusProgress(2);
                    } else {
                        item.setStatusProgress(0);
                    }
                }
            } else {
                // Unpaid new lines go to status -1, or straight to WAITING_CONFIRMATION when
                // auto-accept is 1.
                if (item.getStatus() < 0 ) {
                    if (autoAccept2 != 1) {
                        dishManager.getUI().setOrderStatus(item, -1);
                    } else {
                        dishManager.getUI().setOrderStatus(item, OrderDetail.STATUS.WAITING_CONFIRMATION);
                    }
                }
            }

            // Keeps an existing create time and sets currentTime only when it is unset.
            if (item.getCreateTime() <= 0) {
                item.setCreateTime(currentTime);
            }

            // Clears the dirty flag before the order is saved.
            item.setDirty(false);
        }

        // The attached note is copied to the order itself only for a paid order, matching the
        // per-line copy above.
        if (pd != null && !TextUtils.isEmpty(attachedData)) {
            order.setSpecialNote(attachedData, true);
        }

        // A failed save throws, so this method never returns false.
        if (!dishManager.saveOrder(order, false)) {
            throw new ErrorException(ERROR_NO_RESOURCE, "Failed to save the order.");
        }
        return true;
    }
}
