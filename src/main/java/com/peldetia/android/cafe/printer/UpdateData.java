/*
 * Totals one printer's share of an order and fills placeholder tags in a print template with the
 * result. The constructor walks the order lines once: a printer with a non-null tag accepts every
 * line, and otherwise a line must match the department map and the dish's prepare setting.
 * Accepted lines add to the price or cancel totals and choose `info`, the line whose fields
 * `parse` uses for the per-order tags. `getDepartmentName` builds the comma-separated label that
 * `parse` uses for the prepare tag.
 */
package com.peldetia.android.cafe.printer;

import android.content.Context;
import android.util.Log;

import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.Name;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.TableInfo;
import com.welnetia.sdk.setting.PrefManager;
import com.welnetia.sdk.setting.PrinterSetting;
import com.welnetia.sdk.storage.name.DepartmentName;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

class UpdateData
{
    static final String TAG = "UpdateData";
    /**
     * Sums the quantity of every line in the list, including cancelled and rejected ones, unlike
     * `totalCancel` and `totalPrice`, which count only accepted lines.
     */
    int totalQty = 0;
    int totalCancel = 0;
    double totalPrice = 0.0f;
    /**
     * Stays null when no line is accepted; `parse` then throws on the first per-order tag, and its
     * catch stops all later replacements.
     */
    OrderDetail info = null;

    Context context = null;
    PrinterSetting printer = null;
    DishManager manager = null;

    UpdateData(DishManager m, List<OrderDetail> list, PrinterSetting p, Map<Long, Long> dep, TableInfo tableInfo, boolean printPrepareReceipt) {
        context = m.getContext();
        printer = p;
        manager = m;

        DishManager.getInstance().getCurrencyFormat(false);

        // Starts at 0, so a non-cancelled line whose create time is 0 or less never becomes
        // `info`.
        long longestTime = 0;
        for (OrderDetail item : list) {
            totalQty += item.getQuantity();
            Dish dish = m.getDish( item.getDishId() );
            boolean valid = false;

            // A null tag means the printer filters by department; any non-null tag accepts every
            // line.
            if (printer.getTag() == null) {
                if ((dep.containsKey(-2L) && !tableInfo.getTableNo().contains("")) ||
                        (dep.containsKey(-3L) && tableInfo.getTableNo().contains("")) ||
                        dep.containsKey(-1L) ||
                        dep.containsKey( item.getDepartmentId() )) {
                    valid = true;
                } else {
                    valid = false;
                }
                // Even a department match is dropped for a known dish whose prepare setting is
                // zero or less, unless `printPrepareReceipt` is true; an unknown dish (null) skips
                // this check.
                if (dish != null && dish.getPrintPrepare() <= 0 && !printPrepareReceipt) {
                    valid = false;
                }
            }
            else {
                valid = true;
            }

            if (valid) {
                // status 8 is a cancelled item
                if (item.getStatus() != OrderDetail.STATUS.CANCEL) {
                    // For example, a price of 2.5 and a quantity of 3 add 7.5.
                    totalPrice += item.getPriceValue() * (double) item.getQuantity();
                    if (item.getCreateTime() > longestTime) {
                        longestTime = item.getCreateTime();
                        info = item;
                    }
                }
                else {
                    totalCancel += item.getQuantity();
                    // A cancelled line is held only as a fallback; a later accepted non-cancelled
                    // line with a positive create time replaces it.
                    if (info == null)
                        info = item;
                }
            }
        }
    }

    /**
     * Replaces the placeholder tags in the text with the values of this order.
     */
    String parse(String txt)
    {
        // Any exception is logged and the text is returned with only the tags replaced so far.
        try {
            if (txt.contains("#TOTALPRICE#")) {
                txt = txt.replace("#TOTALPRICE#", manager.formatPrice(totalPrice, false));
            }
            if (txt.contains("#QTY#")) {
                txt = txt.replace("#QTY#", Integer.toString(totalQty));
            }
            if (txt.contains("#QTY_CANCEL#")) {
                txt = txt.replace("#QTY_CANCEL#", Integer.toString(totalCancel));
            }
            if (txt.contains("#USER#")) {
                txt = txt.replace("#USER#", DishManager.getUsername());
            }
            if (txt.contains("#DEVICE#")) {
                String deviceName = PrefManager.getDevice();
                // Names longer than 8 characters are cut, so "KITCHEN-TAB-2" becomes
                // "KITCHEN-...".
                if (deviceName.length() > 8)
                    deviceName = deviceName.substring(0, 8) + "...";
                txt = txt.replace("#DEVICE#", deviceName);
            }
            if (txt.contains("#DEVICENAME#")) {
                txt = txt.replace("#DEVICENAME#", PrefManager.getDeviceName(context));
            }

            if (txt.contains("#CREATEDATE#")) {
                // `DateFormat.format(Object)` reads a number as epoch milliseconds.
                txt = txt.replace("#CREATEDATE#", new SimpleDateFormat("dd-MMM-yyyy").format(info.getCreateTime()));
            }
            if (txt.contains("#CREATETIME#")) {
                txt = txt.replace("#CREATETIME#", new SimpleDateFormat("").format(info.getCreateTime()));
            }
            if (txt.contains("#TABLE#")) {
                // The tag comes from `info`'s table number through a fresh `TableInfo`, not from
                // the table given to the constructor; a null part becomes empty.
                TableInfo tableInfo = new TableInfo();
                tableInfo.set(info.getTableNo());
                String text = tableInfo.getTableNo();
                txt = txt.replace("#TABLE#", text != null ? text : "");
            }
            if (txt.contains("#TABLENOTE#")) {
                TableInfo tableInfo = new TableInfo();
                tableInfo.set(info.getTableNo());
                String text = tableInfo.getTableNote();
                txt = txt.replace("#TABLENOTE#", text != null ? text : "");
            }
            if (txt.contains("")) {
                txt = txt.replace("", Integer.toString(info.getPax()));
            }
            if (txt.contains("#ORDERNO#")) {
                txt = txt.replace("#ORDERNO#", DishManager.formatOrderNo(info.getReceiptNo()));
            }
            if (txt.contains("#AGENT#")) {
                txt = txt.replace("#AGENT#", info.getAgentCode());
            }
            if (txt.contains("#PREPARE#")) {
                // Uses the printer's location map rather than the department map given to the
                // constructor.
                txt = txt.replace("#PREPARE#", getDepartmentName(manager, printer.getLocation()));
            }
            if (txt.contains("#PAYMENTNOTE#")) {
                txt = txt.replace("#PAYMENTNOTE#", info.getSpecialNote());
            }
            if (txt.contains("#QUEUE#")) {
                txt = txt.replace("#QUEUE#", info.getQueue(manager));
            }
            if (txt.contains("#LABEL#")) {
                txt = txt.replace("#LABEL#", info.getLabelString());
            }
            if (txt.contains("#PARTNER#")) {
                txt = txt.replace("#PARTNER#", OrderDetail.convertStatusPartnerToString(info.getStatusPartner(), info.getStatusPartnerMsg()));
            }
        } catch (Exception e) {
            Log.d(TAG, "parse has encountered "+e.getClass().toString()+":"+e.getMessage());
        }
        return txt;
    }

    /**
     * Every label is appended with a leading comma, and the first comma is stripped at the end.
     * For example, a location with key -1 and an entry whose value 5 names "Bar" builds
     * ",Common,Bar" and returns "Common,Bar".
     */
    String getDepartmentName(DishManager manager, Map<Long, Long> location)
    {
        StringBuilder name = new StringBuilder();
        String sep = ",";
        DepartmentName list = null;
        // Without a manager or its department list, the result holds an error label instead of any
        // looked-up names.
        if (manager != null && manager.departmentName != null)
            list = manager.departmentName;

        // These labels depend on the map's keys, while the loop below looks up the map's values.
        if(location.containsKey(-1L)) {
            name.append(sep + "Common");
        }
        if (location.containsKey(-2L)) {
            name.append("");
        }
        if(location.containsKey(-3L)) {
            name.append(sep+"Common (ONLY NPT)");
        }

        if (list != null) {
            for (Map.Entry<Long,Long> entry : location.entrySet()) {
                long depId = entry.getValue();
                // Negative values are skipped.
                if (depId >= 0) {
                    Name dept = list.findName(depId);
                    if (dept == null) {
                        // An unknown id such as 7 gives "Not found (7)".
                        name.append(sep + "Not found"+" ("+depId+")");
                    } else {
                        name.append(sep + dept.getName());
                    }
                }
            }
        } else {
            name.append(sep + "ERROR (Manager is not initialised)");
        }
        // An empty builder returns "" instead of calling `substring` on a string shorter than the
        // separator.
        return name.length() > 0 ? name.substring(sep.length()) : "";
    }

}
