/*
 * Exposes a fixed set of app preferences as text commands. process() handles config_list, which
 * pages through the entries ten at a time with each current value, and config_edit, which either
 * shows edit hints or writes a new value and echoes it back. The constructor runs initalize(),
 * which builds one LinkedHashMap from public key to Command. Each Command pairs a preference name,
 * type and default with one shared Process. That Process switches on the public key: special keys
 * go to dedicated PrefManager or DishManager calls with their own text formats, and the rest fall
 * back to generic typed reads and writes under the Command's preference name.
 */
package com.peldetia.android.cafe.manager.process;

import android.content.Context;
import android.text.TextUtils;

import com.peldetia.android.R;
import com.peldetia.android.cafe.manager.TelegramManager;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.setting.PrefManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Holds the key-to-Command table and answers the two config commands; beyond the table it keeps
 * only the two managers passed to the constructor.
 */
public class SettingManager {
    TelegramManager telegramManager;
    DishManager manager;
    /**
     * Stays null until initalize() runs. After that it keeps insertion order, which fixes both the
     * listing order and the page each key lands on.
     */
    HashMap<String, Command> itemCommandMap = null;

    /**
     * Looked up on each call rather than cached, so every preference access uses whatever Context
     * the TelegramManager holds at that moment.
     */
    Context getContext() {
        return telegramManager.getContext();
    }

    public SettingManager(TelegramManager telegramManager, DishManager manager) {
        this.telegramManager = telegramManager;
        this.manager = manager;
        // The table must exist before process() or showOptionForEdit() run, since both dereference
        // it without a null check.
        initalize();
    }

    /**
     * Synchronized together with the null check, so the table is built once even if this is called
     * again or from several threads; later calls return without change.
     */
    public synchronized void initalize() {
        // Define list of config here
        if (itemCommandMap == null) {

            itemCommandMap = new LinkedHashMap<>();

            // One instance serves every entry. It dispatches on the public key passed in, not on
            // command.tag, so special handling is tied to the map key while the generic branch
            // uses the preference name and type stored in the Command.
            Process process = new Process() {

                @Override
                public String read(Command command, String key) {
                    // Any exception, including a ClassCastException from a default whose class
                    // does not match dataType, becomes a readable message instead of a value, so a
                    // listing still prints every other line.
                    try {
                        StringBuilder sb = new StringBuilder();
                        switch (key) {
                            case "debug":
                                // isDebug() takes no Context, unlike the other reads here.
                                if (PrefManager.isDebug()) {
                                    return "1";
                                } else {
                                    return "0";
                                }
                            case "openHour":
                                return Integer.toString(PrefManager.getOpeningHour(getContext()));
                            case "openMinute":
                                return Integer.toString(PrefManager.getOpeningMin(getContext()));
                            // The text is the reverse of the stored flag: a stored true reads as
                            // "0" and false as "1", and update() maps "0" back to true, so a read
                            // and a write agree.
                            case "printZeroDollar":
                                boolean printZeroDollar_value = PrefManager.getSharedPrefBoolean(
                                        getContext(), command.tag,
                                        (Boolean) command.defaultValue);
                                if (printZeroDollar_value)
                                    return "0";
                                else
                                    return "1";
                            // Shows the number that will be issued next: with a current order
                            // number of 41 this returns 42, formatted by the DishManager.
                            case "currentQueueNo":
                                long currentQueueNo = manager.getCurrentOrderNo();
                                currentQueueNo = currentQueueNo + 1;
                                return manager.formatQueueNo(currentQueueNo);
                            // Returns the name and percentage joined by a comma, the same two
                            // fields update() splits; with an empty name the entry reads as an
                            // empty string.
                            case "taxBeforeDiscount":
                                if (!PrefManager.getTaxBeforeName(getContext()).equals(""))
                                    return sb.append(PrefManager.getTaxBeforeName(getContext()) + ",")
                                            .append(PrefManager.getTaxBeforePercentage(getContext())).toString();
                                return "";
                            case "salesTax1":
                                if (!TextUtils.isEmpty(PrefManager.getTax1Name(getContext())))
                                    return sb.append(PrefManager.getTax1Name(getContext()) + ",")
                                            .append(PrefManager.getTax1Percentage(getContext())).toString();
                                return "";
                            case "salesTax2":
                                // Three fields in the order update() expects: the include flag as
                                // 1 or 0, then the name, then the percentage.
                                if (!TextUtils.isEmpty(PrefManager.getTax2Name(getContext()))) {
                                    return sb.append((PrefManager.getTax2IncludeTaxBefore(getContext()) ? "1" : "0") + ",")
                                            .append(PrefManager.getTax2Name(getContext()) + ",")
                                            .append(PrefManager.getTax2Percentage(getContext())).toString();
                                }
                                return "";
                            // Joins the stored stages that are exactly "0" to "4" with commas, and
                            // substring(1) drops the comma added before the first one. An empty
                            // set reads as an empty string.
                            case "progressStatus":
                                Set<String> progressStatusSet = PrefManager
                                        .getDishProgress(getContext());
                                if (progressStatusSet.size() > 0) {
                                    for (String p : progressStatusSet) {
                                        if (p.compareTo("0") == 0) {
                                            sb.append(",0");
                                        } else if (p.compareTo("1") == 0) {
                                            sb.append(",1");
                                        } else if (p.compareTo("2") == 0) {
                                            sb.append(",2");
                                        } else if (p.compareTo("3") == 0) {
                                            sb.append(",3");
                                        } else if (p.compareTo("4") == 0) {
                                            sb.append(",4");
                                        }
                                    }
                                    return sb.toString().substring(1);
                                }
                                return "";
                            case "salesTaxPolicy":
                                // Only a stored 1 reads as "1"; every other stored number reads as
                                // "0".
                                if (PrefManager.getVariousItemTax(getContext()) == 1) {
                                    return "1";
                                }
                                return "0";
                            case "receiptNo":
                                // Falls back to the order number while no positive receipt number
                                // is stored, so a stored 0 shows the order number instead.
                                long lastInvoiceNo = PrefManager.getReceiptNo(getContext());
                                return String.valueOf(lastInvoiceNo <= 0 ? PrefManager.getOrderNo(getContext()) : lastInvoiceNo);
                            case "orderStationHoldFire":
                                return String.valueOf(PrefManager.getHoldFire(getContext()));
                            case "currencyCountryLang":
                                return String.valueOf(PrefManager.getNumberFormat(getContext()));
                            // This key has no special handling and shares the generic branch
                            // below.
                            case "printPromoOnReceipt":
                            default:
                                // Generic path: the default is cast to the type named by dataType,
                                // so the two must agree. LONG has no branch here, so such an entry
                                // would fall through to the null return.
                                switch (command.dataType) {
                                    case STRING:
                                        String string = PrefManager.getSharedPrefString(getContext(), command.tag, (String) command.defaultValue);
                                        return string;
                                    case BOOLEAN:
                                        return String.valueOf(PrefManager.getSharedPrefBoolean(getContext(), command.tag, (Boolean) command.defaultValue));
                                    case INTEGER:
                                        return Integer.toString(PrefManager.getSharedPrefInt(getContext(), command.tag, (Integer) command.defaultValue));
                                }
                        }
                        return null;
                    } catch (Exception e) {
                        return "Read (" + key + ") has Encountered " + e.getClass().getSimpleName() + ": " + e.getMessage();
                    }

                }

                @Override
                public boolean update(Command command, String key, String value) {
                    // Any parse or preference failure, such as "abc" for openHour, ends in the
                    // catch and returns false, which process() reports as a failed update.
                    try {
                        switch (key) {
                            case "currentQueueNo":
                                // The stored offset makes the entered number the next one to be
                                // issued, matching read().
                                long currentQueueNo = manager.getCurrentOrderNo() + 1 - Long.parseLong(value);
                                return PrefManager.setQueueNo(getContext(), currentQueueNo);
                            case "debug":
                                // Only "1" or a case-insensitive "true" turns debug on; any other
                                // text turns it off and still reports success.
                                boolean debug = value.compareTo("1") == 0 || value.compareToIgnoreCase("true") == 0;
                                PrefManager.setDebug(getContext(), debug);
                                return true;
                            case "openHour":
                                return PrefManager.setOpeningHour_(getContext(), Integer.parseInt(value));
                            case "openMinute":
                                return PrefManager.setOpeningMin__(getContext(), Integer.parseInt(value));
                            case "printZeroDollar":
                                // Mirrors read(): "0" or a case-insensitive "true" stores true,
                                // anything else stores false.
                                boolean printZeroDollar_value = value.compareTo("0") == 0 || value.compareToIgnoreCase("true") == 0;
                                return PrefManager.setSharedPrefBoolean(getContext(), command.tag, printZeroDollar_value);
                            case "queueDigitNo":
                                // The entered number is stored plus one, so option index 2 stores
                                // 3.
                                return PrefManager.setQueueDigitNo(getContext(), (Integer.parseInt(value)) + 1);
                            case "taxBeforeDiscount":
                                if (value != null) {
                                    // With fewer than two comma-separated fields nothing is
                                    // written and false is returned; fields after the second are
                                    // ignored.
                                    String[] data = value.split(",");
                                    // {0: Name, 1:Percentage}
                                    if (data.length > 1) {
                                        PrefManager.setTaxBeforeName(getContext(), data[0]);
                                        PrefManager.setTaxBeforePercentage(getContext(), Double
                                                .parseDouble(data[1]));
                                        return true;
                                    }
                                }
                                return false;
                            case "salesTax1":
                                if (value != null) {
                                    // Same format as taxBeforeDiscount: "GST,7" stores the name
                                    // GST and the percentage 7.0.
                                    String[] data = value.split(",");
                                    // {0: Name, 1:Percentage}
                                    if (data.length > 1) {
                                        PrefManager.setTax1Name(getContext(), data[0]);
                                        PrefManager.setTax1Percentage(getContext(), Double
                                                .parseDouble(data[1]));
                                        return true;
                                    }
                                }
                                return false;
                            case "salesTax2":
                                if (value != null) {
                                    // Needs at least three fields: "1,Service,10" sets the flag,
                                    // the name Service and 10.0 percent.
                                    String[] data = value.split(",");
                                    // {0: 0/1, 1:Name, 2: Percentage}
                                    if (data.length > 2) {
                                        // A leading "1" records the flag as true, anything else as
                                        // false.
                                        boolean includeTaxBefore = data[0].compareTo("1") == 0;
                                        PrefManager.setTax2IncludeTaxBefore(getContext(), includeTaxBefore);
                                        PrefManager.setTax2Name(getContext(), data[1]);
                                        PrefManager.setTax2Percentage(getContext(), Double.parseDouble(data[2]));
                                        return true;
                                    }
                                }
                                return false;
                            case "salesTaxPolicy":
                                // Only the tax policy is written. "0" selects policy 0 and any
                                // other value selects policy 1.
                                PrefManager.setVariousItemTax(getContext(), value.compareTo("0") == 0 ? 0 : 1);
                                return true;
                            case "orderStationHoldFire":
                                return PrefManager.setHoldFire(getContext(), Integer.parseInt(value));
                            case "progressStatus":
                                if (value != null) {
                                    // Keeps only entries that are exactly "0" to "4", so "1,3,9"
                                    // stores {1,3}. The new set replaces the stored one, and text
                                    // with no valid stage stores an empty set.
                                    Set<String> set = new HashSet<String>();
                                    String data[] = value.split(",");
                                    for (String p : data) {
                                        if (p.compareTo("0") == 0) {
                                            set.add(p);
                                        } else if (p.compareTo("1") == 0) {
                                            set.add(p);
                                        } else if (p.compareTo("2") == 0) {
                                            set.add(p);
                                        } else if (p.compareTo("3") == 0) {
                                            set.add(p);
                                        } else if (p.compareTo("4") == 0) {
                                            set.add(p);
                                        }
                                    }
                                    return PrefManager.setDishProgress(getContext(), set);
                                }
                                return false;
                            // Always rejected, which process() reports as read only.
                            case "currencyCountryLang":
                                return false; // Return Read only
                            default:
                                // Generic write under the preference name. Boolean.valueOf treats
                                // only a case-insensitive "true" as true, and LONG again has no
                                // branch and returns false.
                                switch (command.dataType) {
                                    case STRING:
                                        return PrefManager.setSharedPrefString(getContext(), command.tag, value);
                                    case BOOLEAN:
                                        return PrefManager.setSharedPrefBoolean(getContext(), command.tag, Boolean.valueOf(value));
                                    case INTEGER:
                                        return PrefManager.setSharedPrefInt(getContext(), command.tag, Integer.parseInt(value));
                                }
                                return false;
                        }
                    } catch (Exception e) {
                        return false;
                    }
                }

            };

            // Each entry maps a public key to a preference name, a display flag, a type and a
            // default, and the default's class must match the type for the generic read to cast
            // it. Insertion order here is the listing order, so "debug" opens page 1.
            itemCommandMap.put("debug", new Command("debug", true, DataType.BOOLEAN, Boolean.FALSE, process));
            itemCommandMap.put("table", new Command("pref_table_list", true, DataType.STRING, "", process));
            itemCommandMap.put("openHour", new Command("reportHourOfDay", true, DataType.INTEGER, Integer.valueOf(0), process));
            itemCommandMap.put("openMinute", new Command("reportMin", true, DataType.INTEGER, Integer.valueOf(0), process));
            itemCommandMap.put("peakPeriod", new Command("pref_peak_period", true, DataType.STRING, "", process));
            itemCommandMap.put("autoSettlementDailyReportTime", new Command("pref_report_settlement", true, DataType.BOOLEAN, Boolean.valueOf(false), process));
            itemCommandMap.put("allowChangeOfShift", new Command("pref_report_shift", true, DataType.BOOLEAN, Boolean.valueOf(false), process));
            itemCommandMap.put("autoRemovePendingOrder", new Command("pref_report_pending_remove", true, DataType.BOOLEAN, Boolean.valueOf(false), process));
            itemCommandMap.put("orderStationHoldFire", new Command("pref_hold_fire", true, DataType.INTEGER, Integer.valueOf(0), process));
            itemCommandMap.put("progressStatus", new Command("pref_progress_status", true, DataType.STRING, "", process));
            itemCommandMap.put("holdFireStatus", new Command("pref_hold_fire_status", true, DataType.INTEGER, Integer.valueOf(1), process));
            itemCommandMap.put("lockTableStatus", new Command("pref_lock_table_status", true, DataType.INTEGER, Integer.valueOf(1), process));
            itemCommandMap.put("fixedPrice", new Command("pref_order_modify_price", true, DataType.BOOLEAN, Boolean.valueOf(false), process));
            itemCommandMap.put("editQuantity", new Command("pref_checkout_modify_quantity", true, DataType.BOOLEAN, Boolean.valueOf(false), process));
            itemCommandMap.put("receiptLogo", new Command("pref_receipt_logo", true, DataType.STRING, "", process));
            itemCommandMap.put("receiptHeader", new Command("pref_receipt_header", true, DataType.STRING, "", process));
            itemCommandMap.put("receiptFooter", new Command("pref_receipt_footer", true, DataType.STRING, "", process));
            itemCommandMap.put("tableTitle", new Command("pref_receipt_table", true, DataType.STRING, "", process));
            itemCommandMap.put("totalDiscount", new Command("pref_receipt_discount", true, DataType.STRING, "", process));
            itemCommandMap.put("printTableNote", new Command("pref_print_table_note_on_receipt", true, DataType.BOOLEAN, Boolean.valueOf(false), process));
            itemCommandMap.put("printZeroDollar", new Command("pref_receipt_show_order_with_zero_value", true, DataType.BOOLEAN, Boolean.valueOf(false), process));
            itemCommandMap.put("printPriceOnReceipt", new Command("pref_print_price_on_receipt_2", true, DataType.INTEGER, Integer.valueOf(0), process));
            itemCommandMap.put("printPromoOnReceipt", new Command("pref_print_promo_on_receipt", true, DataType.INTEGER, Integer.valueOf(0), process));
            itemCommandMap.put("receiptArrangement", new Command("pref_receipt_arrange", true, DataType.INTEGER, Integer.valueOf(0), process));
            itemCommandMap.put("modifierRequest", new Command("pref_receipt_show_modifier", true, DataType.BOOLEAN, Boolean.valueOf(false), process));
            itemCommandMap.put("receiptQueueNoTop", new Command("pref_receipt_show_order_no_top", true, DataType.BOOLEAN, Boolean.valueOf(false), process));
            itemCommandMap.put("queueDigitNo", new Command("pref_queue_digit_no", true, DataType.INTEGER, Integer.valueOf(0), process));
            // currentQueueNo is read and written only through DishManager and setQueueNo in the
            // special cases above, so the generic branch never uses its preference name.
            itemCommandMap.put("currentQueueNo", new Command("pref_queue_digit_no", true, DataType.INTEGER, Integer.valueOf(0), process));
            itemCommandMap.put("waiterName", new Command("pref_receipt_waiter", true, DataType.STRING, "", process));
            itemCommandMap.put("cashierName", new Command("pref_receipt_cashier", true, DataType.STRING, "", process));
            itemCommandMap.put("receiptClosedBill", new Command("pref_receipt_closed", true, DataType.STRING, "", process));
            itemCommandMap.put("receiptPendingBill", new Command("pref_receipt_pending", true, DataType.STRING, "", process));
            itemCommandMap.put("currencyCountryLang", new Command("pref_number_format", true, DataType.STRING, "", process));
            itemCommandMap.put("currencySymbol", new Command("pref_curreny_symbol", true, DataType.STRING, "$", process));
            itemCommandMap.put("currencyRounding", new Command("pref_currency_rounding", true, DataType.INTEGER, Integer.valueOf(0), process));
            itemCommandMap.put("salesTaxPolicy", new Command("pref_various_item_tax", true, DataType.INTEGER, Integer.valueOf(0), process));
            // receiptNo has no special update, so writes go to the generic integer branch under
            // "receiptNo", while reads may show the order number instead.
            itemCommandMap.put("receiptNo", new Command("receiptNo", true, DataType.INTEGER, Integer.valueOf(0), process));
            itemCommandMap.put("taxBeforeDiscount", new Command("pref_tax_before_name", true, DataType.STRING, "", process));
            itemCommandMap.put("salesTax1", new Command("pref_tax1", true, DataType.STRING, "", process));
            itemCommandMap.put("salesTax2", new Command("pref_tax2", true, DataType.STRING, "", process));

        }
    }

    /**
     * Builds the reply for a config_edit that names a tag without a value: a hint, a numbered
     * option list, or, for the three tax keys, a reset. command is used only in those tax cases,
     * which are all registered keys.
     */
    public String showOptionForEdit(String tag) {

        Command command = itemCommandMap.get(tag);

        switch (tag) {
            case "openHour":
                return "Hint: 0 to 23 hrs ";
            case "openMinute":
                return "Hint: 0 to 59 mins ";
            case "printZeroDollar":
                // Option lists come from string-array resources, and each index becomes the suffix
                // of an edit command.
                String[] printZeroDollar_options = getContext().getResources().getStringArray(R.array.print_item_zero);
                return showOptionList(printZeroDollar_options, tag);
            case "peakPeriod":
                return "Note: Will avoid doing background tasks. \n" +
                        "Format: Start Hour-End Hour (seperate by commas for multiple)";
            case "progressStatus":
                // Index i here lines up with the stage value i that update() accepts for
                // progressStatus.
                String[] statusList = new String[]{"Waiting for confirmation", "Waiting to be cooked", "Cooking",
                        "Cooked and waiting for delivey. [Auto Deduct Inventory]", "Delivering"};
                return showOptionList(statusList, tag);
            case "salesTaxPolicy":
                String[] salesTaxPolicy_options = getContext().getResources().getStringArray(R.array.sales_tax_policy);
                return showOptionList(salesTaxPolicy_options, tag);
            case "salesTax1":
                // Asking to edit a tax clears its name and percentage at once. read() then returns
                // an empty string because the name is empty, so the reply shows the key with no
                // value.
                PrefManager.setTax1Name(getContext(), "");
                PrefManager.setTax1Percentage(getContext(), 0.0);
                String updated_salesTax1 = tag + " | " + command.process.read(command, tag);
                return "Config has been updated:\n" +
                        updated_salesTax1;
            case "salesTax2":
                PrefManager.setTax2Name(getContext(), "");
                PrefManager.setTax2Percentage(getContext(), 0.0);
                String updated_salesTax2 = tag + " | " + command.process.read(command, tag);
                return "Config has been updated:\n" +
                        updated_salesTax2 +
                        "\n \n" +
                        "Config hint to edit:\n" +
                        "0/1,name,percentage\n" +
                        "0: Exculde Tax Before Discount\n" +
                        "1: Include Tax Before Discount";
            case "taxBeforeDiscount":
                PrefManager.setTaxBeforeName(getContext(), "");
                PrefManager.setTaxBeforePercentage(getContext(), 0.0);
                String updated_taxBeforeDiscount = tag + " | " + command.process.read(command, tag);
                return "Config has been updated:\n" +
                        updated_taxBeforeDiscount;
            case "orderStationHoldFire":
                // Index 0 is "false" and 1 is "true", matching the integer that update() parses
                // for this key.
                String[] holdFire_options = new String[]{"false", "true"};
                return showOptionList(holdFire_options, tag);
            case "receiptLogo":
                return "Please send am image now";
            case "printPriceOnReceipt":
                String[] printPriceOnReceipt_options = getContext().getResources().getStringArray(R.array.option_print_receipt_price);
                return showOptionList(printPriceOnReceipt_options, tag);
            case "printPromoOnReceipt":
                String[] printPromoOnReceipt_options = getContext().getResources().getStringArray(R.array.option_print_receipt_promotion);
                return showOptionList(printPromoOnReceipt_options, tag);
            case "receiptArrangement":
                String[] receiptArrangement_options = getContext().getResources().getStringArray(R.array.print_sequence);
                return showOptionList(receiptArrangement_options, tag);
            case "lockTableStatus":
                String[] lockTableStatus_options = getContext().getResources().getStringArray(R.array.default_lock_table_status);
                return showOptionList(lockTableStatus_options, tag);
            case "holdFireStatus":
                String[] holdFireStatus_options = getContext().getResources().getStringArray(R.array.default_hold_fire_status);
                return showOptionList(holdFireStatus_options, tag);
            case "currencyCountryLang":
                // An empty reply, since update() always rejects this key.
                String currencyCountryLang_options = "";
                return currencyCountryLang_options;
            case "currencyRounding":
                String[] currencyRounding_options = getContext().getResources().getStringArray(R.array.currencyRounding);
                return showOptionList(currencyRounding_options, tag);
            case "queueDigitNo":
                String[] queueDigitNo_options = getContext().getResources().getStringArray(R.array.no_of_digits_options);
                return showOptionList(queueDigitNo_options, tag);
            // Any other tag gets this text, including registered ones with no hint such as
            // receiptHeader, which need a value to be edited.
            default:
                return "Invalid Input!";
        }

    }

    /**
     * Adds the header once, before the first option, so an empty array yields an empty string. For
     * orderStationHoldFire the result is "Select the option:", then
     * "/configEdit_orderStationHoldFire_0 : false" and "/configEdit_orderStationHoldFire_1 :
     * true", each on its own line.
     */
    private String showOptionList(String[] option, String tag) {
        StringBuilder result = new StringBuilder();

        for (int i = 0; i < option.length; i++) {
            if (i == 0) {
                result.append("Select the option:");
            }
            result.append("\n/configEdit_" + tag + "_" + i + " : " + option[i]);
        }

        return result.toString();
    }

    /**
     * args[0] is never read here; args[1] carries the page number or the tag and value. An unknown
     * command returns an empty string.
     */
    public String process(String command, String[] args) {

        StringBuilder result = new StringBuilder();

        switch (command) {
            case "config_list":
                // Pages are 1-based in args and 0-based here: "3" becomes 2, and zero or negative
                // numbers clamp to the first page.
                int page = 0;

                if (args.length > 1) {
                    // Choosing Page
                    try {
                        page = Integer.parseInt(args[1]);
                    } catch (Exception ex) {
                        return "Invalid page no : " + args[1];
                    }
                    page--;
                    if (page < 0)
                        page = 0;
                }

                int item_count = 10;
                // Page index 2 starts at key 20 and shows keys 20 to 29 in the map's insertion
                // order.
                int itemIndex = page * item_count;

                result.append("List Config: ");
                // Copying the keys into an array allows indexed access to a page's slice.
                String[] keys = itemCommandMap.keySet().toArray(new String[itemCommandMap.size()]);
                int i = itemIndex;
                for (; i < keys.length && i < itemIndex + item_count; i++) {
                    Command config = itemCommandMap.get(keys[i]);
                    result.append("\n/configEdit_" + keys[i] + " | " + config.process.read(config, keys[i]));
                }

                // page already holds the 0-based index, which equals the previous page's 1-based
                // number, so viewing page 3 (index 2) links back to /configList_2.
                if (page != 0) {
                    result.append("\n/configList_" + (page) + " - << prev Page");
                }

                // A full page of ten adds a link to the next 1-based page, index + 2; a shorter
                // page ends the list.
                if (i - itemIndex >= item_count) {
                    result.append("\n/configList_" + (page + 2) + " - next Page >>");
                }
                break;

            case "config_edit":
                try {
                    String tag = "";
                    String value = "";
                    String data[];
                    if (args.length > 1) {
                        // Splits only at the first space, so a value may itself contain spaces:
                        // "receiptHeader Welcome back" gives the tag receiptHeader and the value
                        // "Welcome back".
                        data = args[1].split(" ", 2);
                    } else {
                        return "Missing Tag";
                    }
                    if (data.length < 2) {
                        // A tag alone asks for hints or options instead of a write, and the tag is
                        // not checked against the map first.
                        return showOptionForEdit(data[0]);
                    }
                    tag = data[0];
                    value = data[1];
                    Command config = itemCommandMap.get(tag);
                    if (config != null) {
                        // On success the value is read back through the same Process, so the reply
                        // shows the stored form: debug set with "true" replies "debug | 1".
                        if (config.process.update(config, tag, value)) {
                            result.append("Config has been updated:\n");
                            result.append(tag + " | " + config.process.read(config, tag));
                        } else {
                            // A false from update() is reported as read only for these two keys
                            // and as a plain failure for any other key.
                            if (tag.compareTo("receiptNo") == 0 || tag.compareTo("currencyCountryLang") == 0) {
                                result.append("Read only");
                            } else {
                                result.append("Config has failed to update");
                            }
                        }
                    } else {
                        return "Tag(" + tag + ") not found!";
                    }
                } catch (Exception e) {
                    // Catches failures outside update() and read(), such as an exception thrown
                    // while showOptionForEdit() loads its resources.
                    return "Encountered " + e.getClass().getSimpleName() + ": " + e.getMessage();
                }
                break;
        }

        return result.toString();
    }

    /**
     * The contract shared by all entries: read() returns the current value as text, and update()
     * parses text and reports whether it was stored.
     */
    interface Process {
        String read(Command command, String tag);

        boolean update(Command command, String tag, String o);
    }

    /**
     * An inner class, so each instance belongs to a SettingManager. tag is the preference name
     * used by the generic branch and differs from the map key.
     */
    class Command {
        String tag;
        Process process;
        boolean show;
        DataType dataType;
        Object defaultValue;

        public Command(String tag, boolean show, DataType dataType, Object defaultValue, Process process) {
            this.tag = tag;
            this.process = process;
            this.show = show;
            this.dataType = dataType;
            this.defaultValue = defaultValue;
        }
    }

    /**
     * Selects the generic read and write branch. No registered entry uses LONG.
     */
    enum DataType {
        STRING, BOOLEAN, LONG, INTEGER
    }

}
