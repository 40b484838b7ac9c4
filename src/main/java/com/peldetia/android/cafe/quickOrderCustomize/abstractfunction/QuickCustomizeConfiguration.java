/*
 * A singleton registry that maps each function label in FUNCTIONS to one shared AbstractFunction
 * instance. getInstance builds the map on first use, and getFunctionHashMap hands out that same
 * map. Every caller therefore sees the same function objects, including any state they keep in
 * fields. Keys are plain strings, so a label must match a FUNCTIONS constant exactly, case
 * included, to be found.
 */
package com.peldetia.android.cafe.quickOrderCustomize.abstractfunction;

import java.util.HashMap;

public class QuickCustomizeConfiguration {

  private static QuickCustomizeConfiguration quickCustomizeConfiguration;

  // a list of all available functions
  private HashMap<String, AbstractFunction> functionHashMap;

  /**
   * Creating the instance fills the map at the same time. getFunctionHashMap therefore normally
   * returns the map that already exists.
   */
  public static QuickCustomizeConfiguration getInstance() {
    if (quickCustomizeConfiguration == null) {
      quickCustomizeConfiguration = new QuickCustomizeConfiguration();
      quickCustomizeConfiguration.initFunctionList();
    }
    return quickCustomizeConfiguration;
  }

  /**
   * These strings are the map keys. Payment, Table View, Pending View and Paid View are declared
   * but never put into the map, so looking them up returns null.
   */
  public interface FUNCTIONS {
    String BACK = "Back";
    String CONFIRM_ORDER = "Confirm Order";
    String SAVE_DRAFT = "Save Draft";
    String MENU = "Menu";
    String CATEGORY = "Category";
    String GROUP = "Group";
    String PAGE="Page";
    String MEMBER = "Member";
    String FILTER_PRICE = "Filter Price";
    String SEARCH = "Search";
    String ITEM = "Item";
    String ITEM_PRICE = "Item -> Price";
    String BARCODE = "Barcode";
    String LOGOUT = "Logout";
    String PRINT_RECEIPT = "Print Receipt";
    String REPORT = "Report";
    String PAYMENT = "Payment";
    String TABLE_VIEW = "Table View";
    String PENDING_VIEW = "Pending View";
    String PAID_VIEW = "Paid View";
    String DEFUALT_TABLE = "Default Table";
    String PROMOTION = "Promotion";

    String INCREASE_THE_QTY_FOR_LAST_SELECTED_ITEM = "Increase the qty for last selected item";
    String ITEM_DISCOUNT_FOR_LAST_SELECTED_ITEM="Item discount for last selected item";
    String ADD_MODIFIER_FOR_LAST_SELECTED_ITEM="Add modifier for last selected item";
    String EXIT="Exit";
    String BATCH_DISCOUNT_TYPE_1 = "Batch Discount Type 1";
    String BATCH_DISCOUNT_TYPE_2 = "Batch Discount Type 2";


  }

  /**
   * Returns the live map, not a copy. Any put or remove by a caller affects every later lookup.
   */
  public HashMap<String, AbstractFunction> getFunctionHashMap() {
    if (functionHashMap != null) {
      return functionHashMap;
    }
    // Only reached when the field is null. The map is then rebuilt and stored in the field before
    // it is returned.
    return initFunctionList();
  }

  private HashMap<String, AbstractFunction> initFunctionList() {
    // Each call replaces the whole map with new instances. State held by the previous instances,
    // such as FunctionPromotion's dialog field, is dropped.
    functionHashMap = new HashMap<>();
    functionHashMap.put(FUNCTIONS.BACK, new FunctionBack());
    functionHashMap.put(FUNCTIONS.SAVE_DRAFT, new FunctionSaveDraft());
    functionHashMap.put(FUNCTIONS.CONFIRM_ORDER, new FunctionConfirmOrder());
    functionHashMap.put(FUNCTIONS.MEMBER, new FunctionMember());
    functionHashMap.put(FUNCTIONS.FILTER_PRICE, new FunctionFilterPrice());
    functionHashMap.put(FUNCTIONS.SEARCH, new FunctionSearch());
    functionHashMap.put(FUNCTIONS.BARCODE, new FunctionBarcode());
    functionHashMap.put(FUNCTIONS.PRINT_RECEIPT, new FunctionPrintReceipt());
    functionHashMap.put(FUNCTIONS.PAGE, new FunctionPage());
    functionHashMap.put(FUNCTIONS.GROUP, new FunctionGroup());
    functionHashMap.put(FUNCTIONS.LOGOUT, new FunctionLogout());
    functionHashMap.put(FUNCTIONS.REPORT, new FunctionReport());
    functionHashMap.put(FUNCTIONS.DEFUALT_TABLE, new FunctionDefualtTable());
    functionHashMap.put(FUNCTIONS.PROMOTION, new FunctionPromotion());
    functionHashMap.put(FUNCTIONS.CATEGORY, new FunctionCategory());
    functionHashMap.put(FUNCTIONS.ITEM, new FunctionItem());
    functionHashMap.put(FUNCTIONS.ITEM_PRICE, new FunctionItemPrice());
    functionHashMap.put(FUNCTIONS.INCREASE_THE_QTY_FOR_LAST_SELECTED_ITEM, new FunctionAddQty());
    functionHashMap.put(FUNCTIONS.ITEM_DISCOUNT_FOR_LAST_SELECTED_ITEM, new FunctionItemDiscount());
    functionHashMap.put(FUNCTIONS.ADD_MODIFIER_FOR_LAST_SELECTED_ITEM, new FunctionModifiers());
    functionHashMap.put(FUNCTIONS.EXIT, new FunctionExit());
    functionHashMap.put(FUNCTIONS.BATCH_DISCOUNT_TYPE_1, new FunctionBatchDiscountType1());
    functionHashMap.put(FUNCTIONS.BATCH_DISCOUNT_TYPE_2, new FunctionBatchDiscountType2());
    functionHashMap.put(FUNCTIONS.MENU, new FunctionMenu());

    // The map returned here is the same object now held in functionHashMap.
    return functionHashMap;
  }


}
