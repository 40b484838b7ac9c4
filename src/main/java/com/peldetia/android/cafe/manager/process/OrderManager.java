/*
 * Turns text bot commands into reply text for three order actions: cancelling every item of an
 * order with a reason, showing one order's receipt, and listing pending orders ten per page.
 * processOrder is the single entry point. It takes the action name and a command array whose
 * second element holds the arguments. It reads and saves orders through the DishManager and
 * renders slips and receipts with SMSManager. The TelegramManager supplies the Android Context and
 * the current user. For cancel and view, errors become reply text instead of being thrown; for
 * pending, a bad page number is reported as the reply.
 */
package com.peldetia.android.cafe.manager.process;

import android.content.Context;
import android.text.TextUtils;

import com.peldetia.android.cafe.manager.SMSManager;
import com.peldetia.android.cafe.manager.TelegramManager;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.setting.PrefManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class OrderManager {

    /**
     * Supplies the Context and the current user whose actor info is logged when items are
     * cancelled.
     */
    TelegramManager telegramManager;
    /**
     * Data access for orders, used for lookups, saves and the pending list, and handed to
     * SMSManager for rendering.
     */
    DishManager manager;

    public OrderManager(TelegramManager telegramManager, DishManager manager) {
        this.telegramManager = telegramManager;
        this.manager = manager;
    }

    Context getContext() {
        return telegramManager.getContext();
    }

    /**
     * Returns reply text for act "cancel", "view" or "pending", and an empty string for any other
     * act. When command[1] is present it carries the arguments: "<receiptId> <reason>" for cancel,
     * "<receiptId>" for view and a one-based page number for pending.
     */
    public String processOrder(final String act, String[] command) {
        StringBuilder text = new StringBuilder();

        // The pattern gives text such as "05-Mar 14:30". The formatter and the Date below are
        // reused for every row of the pending list.
        DateFormat simpleDateFormat = new SimpleDateFormat("dd-MMM HH:mm");
        Date date = new Date();
        // Read once, up front, so each pending row can decide whether to show its queue number.
        boolean showOrderNo = PrefManager.isShowReceiptOrderNoTop(getContext());

        switch (act) {
            case "cancel":
                try {
                    if (command.length > 1) {
                        // The limit of 2 keeps the whole reason, spaces included: "42 wrong table
                        // order" gives id "42" and reason "wrong table order".
                        String[] cmd = command[1].split(" ", 2);
                        if (cmd.length > 1) {
                            // A non-numeric id throws NumberFormatException, which the catch below
                            // turns into the reply.
                            long id = Long.parseLong(cmd[0]);
                            String cancelReason = cmd[1];
                            Order order = manager.getOrderDataSource().getOrder(id);
                            if (order != null) {
                                // May be null; the items are then cancelled without an action log
                                // entry.
                                JSONObject jsonObject = PrefManager.getActorInfo(getContext(), telegramManager.getCurUser().getUserName());
                                List<OrderDetail> detailList = order.getAll(false);
                                for (OrderDetail orderDetail : detailList) {
                                    // status 8 marks a cancelled item
                                    if (orderDetail.getStatus() != OrderDetail.STATUS.CANCEL) {
                                        if (jsonObject != null) {
                                            orderDetail.logAction("CANCEL", jsonObject);
                                        }
                                        // Items already cancelled are skipped, so their earlier
                                        // note is kept and running cancel again only touches the
                                        // rest. Both the item and the order are flagged dirty
                                        // before the save.
                                        orderDetail.setStatus(OrderDetail.STATUS.CANCEL);
                                        orderDetail.setCancelNote(cancelReason);
                                        orderDetail.setDirty(true);
                                        order.setDirty(true);
                                    }
                                }
                                // The slip is rendered only when saveOrder reports success;
                                // otherwise the reply is just an error line.
                                boolean save = manager.saveOrder(order, true);
                                if (save) {
                                    // A String result is wrapped in a Markdown code block so the
                                    // slip keeps its fixed-width layout in the chat.
                                    Object object = SMSManager.getOrderSlip(getContext(), manager, order.getAll(false), order.getFirstCreateTime(), 0, 48, false, true);
                                    if (object instanceof String) {
                                        text.append("```\n" + ((String) object) + "\n```");
                                    } else {
                                        text.append("Invalid format!");
                                    }
                                } else
                                    text.append("Encountered error whole saving the order slip!");
                            } else {
                                // Echoes the full argument, reason included.
                                text.append("Not found for Receipt No : " + command[1]);
                            }
                        } else
                            text.append("Missing Cancel Reason.");

                    } else
                        text.append("Missing Receipt No");
                } catch (Exception e) {
                    // Any failure, such as a bad id or a data-source error, becomes reply text
                    // naming the exception class and its message.
                    text.append("Encountered " + e.getClass().getSimpleName() + ": " + e.getMessage());
                }
                break;
            case "view":
                try {
                    if (command.length > 1) {
                        // Unlike cancel, the whole argument must be the numeric id.
                        long id = Long.parseLong(command[1]);
                        Order order = manager.getOrderDataSource().getOrder(id);
                        if (order != null) {
                            Object object = SMSManager.getReceipt(getContext(), manager, order, 0, 48, false);
                            if (object instanceof String) {
                                text.append("```\n" + ((String) object) + "\n```");
                            } else
                                text.append("Invalid Format");
                        } else {
                            text.append("Not found for Receipt No : " + command[1]);
                        }
                    } else
                        text.append("Missing Receipt No");
                } catch (Exception e) {
                    text.append("Encountered " + e.getClass().getSimpleName() + ": " + e.getMessage());
                }
                break;
            case "pending":

                // The page argument is one-based: "1" or anything lower gives page index 0, and
                // "3" gives index 2 and offset 20.
                int pageNo = 0;
                if (command.length > 1) {
                    int page;
                    try {
                        page = Integer.parseInt(command[1]);
                    } catch (Exception ex) {
                        // Returns at once, without the list header.
                        return "Invalid page no : " + command[1];
                    }
                    page--;
                    if (page < 0)
                        page = 0;
                    pageNo = page;
                }
                int offset = pageNo * 10;
                int limit = 10;
                // Builds an "offset,count" string, for example "20,10" for page 3, and passes it
                // with true to getListOrder.
                String limitQuery = Integer.toString(offset) + "," + Integer.toString(limit);

                List<Order> userOrderList = manager.getListOrder(true, limitQuery);

                text.append("List of pending orders");
                if (userOrderList.isEmpty()) {
                    text.append("\nempty");
                } else
                    for (Order order : userOrderList) {
                        // The queue text is fetched only for orders with a positive receipt
                        // number, and only when the preference is on.
                        long receipt_no = order.getReceiptNo();
                        String orderTime = null;
                        String tableNo = null;
                        date.setTime(order.getFirstCreateTime());
                        orderTime = simpleDateFormat.format(date);
                        if (receipt_no > 0 && showOrderNo)
                            tableNo = order.getQueue(manager);
                        // Each row starts with a /v_ link built from the formatted receipt number,
                        // so tapping it issues the view command.
                        text.append("\n/v_" + DishManager.formatOrderNo(order.getReceiptNo()) + " -");
                        if (!TextUtils.isEmpty(tableNo))
                            text.append(" Q:" + tableNo);
                        if (!TextUtils.isEmpty(orderTime))
                            text.append(" " + orderTime);
                    }
                // pageNo is zero-based, so the printed numbers are one-based neighbours. At index
                // 2 the prev link is /p_2 and the next link is /p_4.
                if (pageNo != 0)
                    text.append("\n/p_" + pageNo + " - << prev Page");
                // A full page of 10 is taken as a sign that more may follow. If exactly 10 orders
                // remain, the next page comes back empty.
                if (userOrderList.size() == 10)
                    text.append("\n/p_" + (pageNo + 2) + " - next Page >>");
                break;
        }

        return text.toString();
    }

    void cancelOrder() {

    }
}
