/*
 * Part of the quick-order activity: it applies per-item percentage discounts, runs keyword and
 * barcode search dialogs, and prints receipts for the current order. Discounts are checked against
 * the user's allowed maximum and any "[ND]" marker. The discounted price is then computed from a
 * stored original price, so a repeat discount never compounds. Both search dialogs write into the
 * shared searchDish list, and their click handlers turn it into order lines. Printing first
 * commits or saves the order, then prints; for split payments it loops over each paid mode using
 * the shared count field and the receipt print type preference, which is reset to -1 when the loop
 * ends.
 */
package com.peldetia.android.cafe;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.peldetia.android.R;
import com.peldetia.android.cafe.adapter.QuickDishItemAdapterV2;
import com.peldetia.android.cafe.adapter.QuickDishItemAdapterV3;
import com.peldetia.android.cafe.adapter.QuickOrderItemAdapter;
import com.peldetia.android.cafe.asyncTask.AsyncTaskCheckOut;
import com.peldetia.android.cafe.asyncTask.AsyncTaskPrinter2;
import com.peldetia.android.cafe.helper.AlertUtils;
import com.peldetia.android.cafe.helper.TutorialView;
import com.peldetia.android.cafe.scanner.IntentIntegrator;
import com.peldetia.android.cafe.v1.adapter.BrowseQuickSearchKeyWordAdapter;
import com.peldetia.android.cafe.v1.setup.SetupMultiplePaymentReceiptDialog;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.asyncTask.OnCompleteListener;
import com.welnetia.sdk.asyncTask.TaskHelper;
import com.welnetia.sdk.data.Dish;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.data.OrderDetail;
import com.welnetia.sdk.data.PriceDish;
import com.welnetia.sdk.setting.PrefManager;
import java.util.List;

/**
 * Acts as its own list-item click, tutorial and touch listener, and passes itself as the context
 * for dialogs, toasts and async tasks.
 */
public class BrowseQuick extends AbstractUpdateNetwork implements AdapterView.OnItemClickListener, TutorialView.TutorialListener, View.OnTouchListener {

    /**
     * Screens passed to updateView; onClickPrintBarcode below switches to BARCODE.
     */
    public enum ViewType {
        INTRO, TABLE, ORDER, SAVED, PAID,BARCODE, HISTORY
    }
    /**
     * Every method here dereferences manager for permissions, discount limits, dish lookup and
     * price formatting, so it must be assigned before any of them runs.
     */
    DishManager manager = null;




    /**
     * Chooses which adapter the keyword and barcode searches run against: adapterV3Actions when
     * true, adapterBrowse when false.
     */
    private boolean isQuickAdvanceView = false;



    /**
     * Handed unchanged to AsyncTaskCheckOut when a receipt is printed for an order that still has
     * new dishes.
     */
    int commitStatus;
    /**
     * Holds the order being worked on; the print callbacks call update on it with 2 after success
     * and 3 after failure.
     */
    public  QuickOrderItemAdapter adpterOrderDetail;



    QuickDishItemAdapterV2 adapterBrowse;
    private QuickDishItemAdapterV3 adapterV3Actions;



    /**
     * Results shared between each dialog's text watcher and its click handlers; both dialogs reset
     * it to null on open and on every keystroke, and an empty result is stored as null, so null
     * always means nothing to act on.
     */
    List<PriceDish> searchDish = null;

    /**
     * Number of split-payment receipts printed so far in the current loop; every path that ends
     * the loop sets it back to 0.
     */
    int count = 0;



    /**
     * Checks run in a fixed order and each failure returns before detail is touched: permission
     * limit, "[ND]" in the dish name, then "[ND]" in the price name. For example, stored original
     * 0, current price 20, percent 25 gives base 20; 20 is saved as the original and the price
     * becomes 20 * 75 / 100 = 15.
     */
    private void setItemPercentageDiscount(OrderDetail detail, String note, double percent) {
        // Any percent above the user's allowed maximum brings up a no-permission dialog showing
        // the requested percent, and nothing is changed.
        double maxPercent = manager.userAllowableDiscount();

        if (percent > maxPercent) {
            AlertUtils.showDialogMsg(BrowseQuick.this, R.string.title_no_permission, manager.getContext().getString(R.string.msg_no_permmsion_discount, percent));
            return;
        }

        //Cannot apply discount to items marked [ND]
           String dishName= detail.getDishName();

           // The marker is matched anywhere in the name, case-sensitive; a null name skips the
           // check.
           if(dishName!=null && dishName.contains("[ND]"))
           {
               showToast(getString(R.string.can_not_apply_discount)+" "+ detail.getDishName());
               return;
           }

        //Cannot apply discount to prices marked [ND]
        String priceName= detail.getPriceName();
        // The toast still names the dish, not the price, even when only the price name carries the
        // marker.
        if(priceName!=null && priceName.contains("[ND]"))
        {
            showToast(getString(R.string.can_not_apply_discount)+" "+ detail.getDishName());

            return;
        }


        // An exact 0 cancels: the price goes back to the stored original, and the message and
        // discount note are cleared.
        if (percent == 0) {
            //Cancel percentage discount

            detail.setPriceValue(detail.getOriginalPriceVal(false));
            detail.setMessage("");
            detail.setItemDiscountNote("");

        } else {
            double orignalPrice = detail.getOriginalPriceVal(false);
            Dish dish = manager.getDish(detail.getDishId());


            // Using the stored original instead of the current price keeps discounts from
            // stacking. With original 10 and current 8 after a 20% discount, a new 50% gives 10 *
            // 50 / 100 = 5, not 4.
            double baseVal = (orignalPrice == 0 ? detail.getPriceValue() : orignalPrice);

            //if user enter "#", then no special display text
            if (note.endsWith("#"))
                detail.setItemDiscountNote(note.substring(0, note.length() - 1));
            else
                detail.setItemDiscountNote(note + " (" + manager.formatPercent(percent) + ")");

            //To keep the original price of it
            if (!detail.hasOriginalPriceVal(false) || (orignalPrice == 0 && baseVal > 0)) {
                // The original is saved on the first discount, or replaced when the stored one is
                // 0 and the current price is positive. This is what percent 0 later restores.
                detail.setOriginalPriceVal(baseVal);
            }

            // A negative base leaves the price unchanged; only the "(percent)" note set just above
            // remains, and the detail is still marked dirty at the end.
            if (baseVal < 0) {
                DishManager.eventError("QuickOrder", "Price(" + Double.toString(baseVal) + ")is negative so cannot give discount");
                AlertUtils.showToast(this, R.string.msg_discount_is_not_allowed_neg_price);
            }
            //mustn't set price to negative number
            else if (baseVal == 0) {

                // price is already zero, only a full discount updates the note
                if (percent == 100) {
                    // At base 0 only a full discount replaces the note with the bare note; any
                    // lower percent keeps the "(percent)" note set above.
                    detail.setPriceValue(new Double(0));

                    if (note.endsWith("#"))
                        detail.setItemDiscountNote(note.substring(0, note.length() - 1));
                    else
                        detail.setItemDiscountNote(note);
                }


            } else if (percent == 100)
            {
                //Set price to zero
                detail.setPriceValue(new Double(0));

                // The note for a full discount records the price given away, as note, "@" and the
                // formatted base price.
                if (note.endsWith("#"))
                    detail.setItemDiscountNote(note.substring(0, note.length() - 1));
                else
                    detail.setItemDiscountNote(note + " @ " + manager.formatPrice(baseVal, false));
            } else {
                // The result is passed through getPriceFormatted; for example, base 12 at 25%
                // gives 12 * 75 / 100 = 9 before formatting.
                detail.setPriceValue(manager.getPriceFormatted(null ,baseVal * (100 - percent) / 100));

                if (note.endsWith("#"))
                    detail.setItemDiscountNote(note.substring(0, note.length() - 1));
                else {
                    String sVal = manager.formatPercent(percent);
                    // Open dishes leave out the "@ base price" part of the note and show only the
                    // percent.
                    if (dish != null && dish.isOpen())
                        detail.setItemDiscountNote(note + " " + sVal);
                    else
                        detail.setItemDiscountNote(note + " " + sVal + " @ " + manager.formatPrice(baseVal, false));
                }
            }
        }


        // Every path that gets past the permission and "[ND]" checks ends here, including the
        // negative-base path.
        detail.setDirty(true);

    }

    /**
     * Follows exactly the same checks, base-price rule and note formats as
     * setItemPercentageDiscount. Any change to one must be made in the other, or the two discount
     * paths will give different prices and notes.
     */
    private void setDiscount(OrderDetail detail, String note, double percent) {
        double maxPercent = manager.userAllowableDiscount();

        if (percent > maxPercent) {
            AlertUtils.showDialogMsg(BrowseQuick.this, R.string.title_no_permission, manager.getContext().getString(R.string.msg_no_permmsion_discount, percent));
            return;
        }


        //Cannot apply discount to items marked [ND]
        String dishName= detail.getDishName();
        if(dishName!=null && dishName.contains("[ND]"))
        {
            showToast(getString(R.string.can_not_apply_discount)+" "+ detail.getDishName());
            return;
        }

        //Cannot apply discount to prices marked [ND]
        String priceName= detail.getPriceName();
        if(priceName!=null && priceName.contains("[ND]"))
        {
            showToast(getString(R.string.can_not_apply_discount)+" "+ detail.getDishName());

            return;
        }

        if (percent == 0) {
            //Cancel percentage discount

            detail.setPriceValue(detail.getOriginalPriceVal(false));
            detail.setMessage("");
            detail.setItemDiscountNote("");

        } else {
            double orignalPrice = detail.getOriginalPriceVal(false);
            Dish dish = manager.getDish(detail.getDishId());


            // For example, with no stored original and a current price of 7.5, the base is 7.5,
            // and that value is also stored as the original just below.
            double baseVal = (orignalPrice == 0 ? detail.getPriceValue() : orignalPrice);

            //if user enter "#", then no special display text
            if (note.endsWith("#"))
                detail.setItemDiscountNote(note.substring(0, note.length() - 1));
            else
                detail.setItemDiscountNote(note + " (" + manager.formatPercent(percent) + ")");

            //To keep the original price of it
            if (!detail.hasOriginalPriceVal(false) || (orignalPrice == 0 && baseVal > 0)) {
                // Saving the base here is what lets a later call with percent 0 put the
                // undiscounted price back.
                detail.setOriginalPriceVal(baseVal);
            }

            if (baseVal < 0) {
                DishManager.eventError("QuickOrder", "Price(" + Double.toString(baseVal) + ")is negative so cannot give discount");
                AlertUtils.showToast(this, R.string.msg_discount_is_not_allowed_neg_price);
            }
            //mustn't set price to negative number
            else if (baseVal == 0) {

                // price is already zero, only a full discount updates the note
                if (percent == 100) {
                    detail.setPriceValue(new Double(0));

                    if (note.endsWith("#"))
                        detail.setItemDiscountNote(note.substring(0, note.length() - 1));
                    else
                        detail.setItemDiscountNote(note);
                }


            } else if (percent == 100)
            {
                //Set price to zero
                detail.setPriceValue(new Double(0));

                if (note.endsWith("#"))
                    detail.setItemDiscountNote(note.substring(0, note.length() - 1));
                else
                    detail.setItemDiscountNote(note + " @ " + manager.formatPrice(baseVal, false));
            } else {
                // For example, base 40 at 10% gives 40 * 90 / 100 = 36 before formatting.
                detail.setPriceValue(manager.getPriceFormatted(null ,baseVal * (100 - percent) / 100));

                if (note.endsWith("#"))
                    detail.setItemDiscountNote(note.substring(0, note.length() - 1));
                else {
                    String sVal = manager.formatPercent(percent);
                    if (dish != null && dish.isOpen())
                        detail.setItemDiscountNote(note + " " + sVal);
                    else
                        detail.setItemDiscountNote(note + " " + sVal + " @ " + manager.formatPrice(baseVal, false));
                }
            }
        }


        detail.setDirty(true);


    }

    /**
     * Opens a live keyword-search dialog; tapping a result takes that dish into the order and
     * closes the dialog.
     */
    public void showAskSearchKeyword() {


        // A waiter who is neither admin nor cashier gets the permission dialog instead of the
        // search once the existing order's status is 2 or higher. Other roles always reach the
        // search.
        if (!(manager.isUserAdmin() || manager.isUserCashier())) {
            if (manager.isUserWaiter()) {

                if (adpterOrderDetail.getExistOrder() != null && adpterOrderDetail.getExistOrder().getStatus() >= 2)
                {
                    openPermissionCreateNewOrderDialog();
                    return;

                }
            }
        }


        // A one-element array lets the anonymous watcher create the adapter on first use and keep
        // it across keystrokes, since captured locals must be final.
        final BrowseQuickSearchKeyWordAdapter[] browseQuickSearchKeyWordAdapter = {null};

        final AlertDialog.Builder builder = new AlertDialog.Builder(BrowseQuick.this);
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_enter_search_keyword, null);

        builder.setView(view);
        builder.setTitle(getString(R.string.title_search_keyword));
        final EditText editText = (EditText) view.findViewById(R.id.editTextBarcode);
        final TextView textComment = ((TextView) view.findViewById(R.id.textViewResult));
        final ListView listView = (ListView) view.findViewById(R.id.listview_search);


        final View viewLine = view.findViewById(R.id.view_serach_line);
        viewLine.setVisibility(View.GONE);
        // Clears results left over from a previous dialog so that a tap can't pick a stale dish.
        searchDish = null;

        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {


            }

            @Override
            public void afterTextChanged(Editable s) {

                // Input is trimmed and upper-cased before matching; at least two characters are
                // needed before any search runs.
                String text = s.toString().trim().toUpperCase();

                searchDish = null;



                if (text.length() >= 2) {

                    if (isQuickAdvanceView)
                        searchDish = adapterV3Actions.searchKeyword(text);
                    else
                        searchDish = adapterBrowse.searchKeyword(text);

                    // An empty result becomes null so that later checks need only test for null;
                    // an existing adapter is given that null list.
                    if (searchDish == null || searchDish.isEmpty()) {
                        textComment.setText(getString(R.string.msg_not_found));
                        searchDish = null;
                        viewLine.setVisibility(View.GONE);

                        if (browseQuickSearchKeyWordAdapter[0] != null)
                            browseQuickSearchKeyWordAdapter[0].updateData(searchDish);


                    } else {

                        textComment.setText(searchDish.size() + " " + getString(R.string.msg_results_found));
                        viewLine.setVisibility(View.VISIBLE);
                        // The adapter is created and attached on the first non-empty result only;
                        // later results go through updateData on the same instance.
                        if (browseQuickSearchKeyWordAdapter[0] == null) {
                            browseQuickSearchKeyWordAdapter[0] = new BrowseQuickSearchKeyWordAdapter(getApplicationContext(), manager, searchDish);
                            listView.setAdapter(browseQuickSearchKeyWordAdapter[0]);
                        }
                        else
                            browseQuickSearchKeyWordAdapter[0].updateData(searchDish);

                    }
                } else {
                    // Below two characters searchDish stays null, so a stale row tap has nothing
                    // to index.
                    textComment.setText("Enter 2 chars to start the search.");
                    viewLine.setVisibility(View.GONE);

                    if (browseQuickSearchKeyWordAdapter[0] != null)
                        browseQuickSearchKeyWordAdapter[0].updateData(searchDish);

                }
            }
        });

        builder.setCancelable(true);

        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // User cancelled the dialog
            }
        });

        // The dialog is created before the row listener is set because that listener needs it in
        // order to dismiss it.
        final AlertDialog alertDialog = builder.create();

        alertDialog.show();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                hideKeyboardV2();
                // The row position indexes searchDish, the same list last handed to the adapter,
                // so rows and dishes line up.
                takeOrder(searchDish.get(position));

                alertDialog.dismiss();
            }

        });

    }

    /**
     * Hides the keyboard through the focused view's window token when there is one; otherwise it
     * falls back to toggleSoftInput with HIDE_IMPLICIT_ONLY.
     */
    private void hideKeyboardV2() {

        View view = BrowseQuick.this.getCurrentFocus();
        if (view != null && view.getWindowToken() != null) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
        } else {
            ((InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
        }


    }

    /**
     * Turns a 13-digit code into an item code and searches the active adapter for it. A type
     * beginning "2#" takes the sku from BarCodeType; type "1" takes the first five digits; any
     * other type takes four. For example, "2012345678901" gives "20123" under "1" and "2012"
     * otherwise. A "2#" type with no sku leaves the item code null.
     */
    List<PriceDish> processBarcodeLen13(String text) {

        List<PriceDish> listOfDish = null;

        String itemCode = null;

        // the item code is taken from the barcode according to the configured barcode type
        String barcodeType = PrefManager.getBarcodeType(getContext());
        if (barcodeType.startsWith("2#")) {
            BarCodeType typeV2 = new BarCodeType(barcodeType, text);

            if (typeV2.sku != null)
                itemCode = typeV2.sku;

        } else {
            if (barcodeType.compareTo("1") == 0)
                itemCode = text.substring(0, 5);
            else
                itemCode = text.substring(0, 4);

        }
        // With both adapters unavailable the result stays null, and the caller then falls back to
        // a raw-text search.
        if (isQuickAdvanceView && adapterV3Actions != null)
            listOfDish = adapterV3Actions.searchBarcode(itemCode);
        else if (adapterBrowse != null)
            listOfDish = adapterBrowse.searchBarcode(itemCode);


        // Only the first match gets the full scanned text as its tag.
        if (listOfDish != null && !listOfDish.isEmpty())
            listOfDish.get(0).setTag(text);

        return listOfDish;
    }


    /**
     * Offers manual entry, a prefilled scan result, or a new camera scan. An 18-digit code is
     * split into a menu category (first four digits) and a sub-category (fifth digit):
     * "123456789012345678" searches category 1234, sub-category 5. A 13-digit code goes through
     * processBarcodeLen13.
     */
    public void showAskSearchBarcode(String barCodeResult) {
        AlertDialog.Builder builder = new AlertDialog.Builder(BrowseQuick.this);
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_enter_barcode, null);
        builder.setView(view);
        builder.setTitle(getString(R.string.title_search_barcode));
        final EditText editText = (EditText) view.findViewById(R.id.editTextBarcode);
        final TextView textComment = ((TextView) view.findViewById(R.id.textViewResult));


        searchDish = null;
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {


            }

            @Override
            public void afterTextChanged(Editable s) {

                String text = s.toString().trim().toUpperCase();

                searchDish = null;
                // The digits-only check keeps parseInt from throwing; four and one digits always
                // fit in an int.
                if (text.length() == 18 && TextUtils.isDigitsOnly(text)) {
                    String sMenuCat = text.substring(0, 4);
                    String sSubCat = text.substring(4, 5);


                    if (isQuickAdvanceView && adapterV3Actions != null)
                        searchDish = adapterV3Actions.search(Integer.parseInt(sMenuCat), Integer.parseInt(sSubCat));
                    else
                        searchDish = adapterBrowse.search(Integer.parseInt(sMenuCat), Integer.parseInt(sSubCat));

                    if (searchDish != null && !searchDish.isEmpty())
                        searchDish.get(0).setTag(text);


                } else if (text.length() == 13 && TextUtils.isDigitsOnly(text)) {

                    searchDish = processBarcodeLen13(text);

                }

                // The raw-text barcode search runs only when the earlier paths gave null. An empty
                // list from them skips it and is reported as not found.
                if (searchDish == null) {
                    if (isQuickAdvanceView && adapterV3Actions != null)
                        searchDish = adapterV3Actions.searchBarcode(text);
                    else
                        searchDish = adapterBrowse.searchBarcode(text);
                }

                if (searchDish == null || searchDish.isEmpty()) {
                    textComment.setText(getString(R.string.msg_not_found));
                    searchDish = null;
                } else {
                    textComment.setText(searchDish.size() + " " + getString(R.string.msg_results_found));
                }
            }
        });


        builder.setCancelable(true);

        // One match is added directly and several open a selection; a null list makes OK simply
        // close the dialog.
        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                {
                    if (searchDish != null) {

                        if (searchDish.size() == 1)
                            addDishItem(searchDish.get(0), true);
                        else
                            selectDishItem(searchDish, true);

                    }

                }

            }
        });
        // Starts a camera scan through IntentIntegrator from this activity; the button also closes
        // this dialog.
        builder.setNeutralButton(getString(R.string.button_scanner), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                IntentIntegrator scanIntegrator = new IntentIntegrator(BrowseQuick.this);
                scanIntegrator.initiateScan();
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // User cancelled the dialog
            }
        });
        // The watcher is already attached, so setting the text here runs the search at once and
        // the dialog opens showing the match count.
        if (barCodeResult != null)
            editText.setText(barCodeResult);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }


    /**
     * Hands the unknown code to AlertUtils, which asks whether to add a dish for it.
     */
    private void addDishToMenu(String sku) {

        AlertUtils.showAskAddDishDialog(BrowseQuick.this, sku);


    }


    /**
     * Switches the screen to the barcode-printing view.
     */
    public void onClickPrintBarcode(View v) {

        updateView(ViewType.BARCODE);


    }

    /**
     * Runs only with no login or with cashier or print-bill access; otherwise nothing happens. An
     * order with new dishes is committed through AsyncTaskCheckOut, and any other order through
     * saveOrder. Printing starts only after the order is stored. Both outcomes refresh the order
     * list and call resetLastClick to release the click guard taken in the view handler.
     */
    public void onClickPrintReceipt(Order order, final int receiptTypePrintIndex, final boolean isIndividualPrint)
    {

        if (manager.getLogin() == null || manager.getLogin().canAccessCashier() || manager.getLogin().canAccessPrintBill()) {


            if (order.hasNewDish()) {
                // The task is started with a single argument of 0.
                TaskHelper.execute(getActivity(), new AsyncTaskCheckOut(this, manager, order, true, commitStatus, new OnCompleteListener() {

                    @Override
                    public void notifySuccess() {
                        DishManager.logEvent("onClickPrintBill");


                        // Printing after a successful commit means the receipt is made from the
                        // order as stored.
                        printReceiptByReceiptPrinter(order, receiptTypePrintIndex, isIndividualPrint);

                            adpterOrderDetail.update(order,2);

                            adpterOrderDetail.notifyDataSetInvalidated();
                            DishManager.resetLastClick();
                    }

                    @Override
                    public void notifyFailure() {
                        adpterOrderDetail.update(order,3);
                        adpterOrderDetail.notifyDataSetInvalidated();
                        DishManager.resetLastClick();

                    }
                }), new Integer[]{0});
            } else {
                saveOrder(order, new OnCompleteListener() {

                    @Override
                    public void notifySuccess() {
                        printReceiptByReceiptPrinter(order, receiptTypePrintIndex, isIndividualPrint);

                        adpterOrderDetail.update(order,2);
                        adpterOrderDetail.notifyDataSetInvalidated();
                        DishManager.resetLastClick();
                    }

                    @Override
                    public void notifyFailure() {
                        adpterOrderDetail.update(order,3);
                        adpterOrderDetail.notifyDataSetInvalidated();
                        DishManager.resetLastClick();

                    }

                });
            }


        }

    }

    /**
     * Stores the receipt type in PrefManager before each print. An individual print starts at
     * index 0 and, after each success, moves on to the next paid mode. With three paid modes it
     * prints 0, 1 and 2; count then reaches 3, the list size, so the type is reset to -1 and count
     * to 0.
     */
    private void printReceiptByReceiptPrinter(final Order order, int receiptTypePrintIndex, final boolean isIndividualPrint) {

        if (isIndividualPrint)
            PrefManager.setReceiptPrintType(BrowseQuick.this, 0);
        else
            PrefManager.setReceiptPrintType(BrowseQuick.this, receiptTypePrintIndex);

       AsyncTaskPrinter2  asyncTaskPrinter2=new AsyncTaskPrinter2(BrowseQuick.this, BrowseQuick.this, new OnCompleteListener()
        {
            @Override
            public void notifySuccess()
            {

                // The follow-up call passes false, so a count above 0 is what keeps the loop going
                // after the first print.
                if(isIndividualPrint || count>0)
                {
                    count++;
                    if (count!= order.getPaidMode().getList().size() ) {

                        printReceiptByReceiptPrinter(order, count,false);

                    } else {

                        PrefManager.setReceiptPrintType(BrowseQuick.this, -1);
                        count=0;

                    }
                }

                else
                {
                    PrefManager.setReceiptPrintType(BrowseQuick.this, -1);
                    count=0;
                }

            }

            @Override
            public void notifyFailure() {

                // A failed print stops the loop and resets both count and the print type.
                count=0;
                PrefManager.setReceiptPrintType(BrowseQuick.this, -1);

            }
        },false,order,false,false);
        // The not-set-up message text is passed into autoPrint.
        asyncTaskPrinter2.autoPrint(getString(R.string.msg_printer_billing_not_setup));
    }

    /**
     * lastClick ignores repeated taps; an order with no items releases the guard at once. The
     * choice dialog appears only when the show-print-type preference is on and the paid type is
     * exactly "Spilt".
     */
    public void onClickPrintReceipt(View view) {

        if (DishManager.lastClick(this))
            return;

        final Order order = adpterOrderDetail.getExistOrder();

        if (order != null && order.getAll(false).size() > 0)

        {


            if (PrefManager.getReceiptShowPrintType(this) && order.getPaidMode().getPaidType(false).compareTo("Spilt") == 0) {

                SetupMultiplePaymentReceiptDialog setupMultiplePaymentReceiptDialog = new SetupMultiplePaymentReceiptDialog(BrowseQuick.this, order, manager, order.getPaidMode().getList(), new SetupMultiplePaymentReceiptDialog.MultiplePaymentListener() {
                    @Override
                    public void onClickSelectReceiptType(int modeNumber, String modeString) {


                        // Choice 0 maps to -1 and choice 1 to -2; higher choices skip the two
                        // fixed options, so choice 3 prints payment index 1.
                        if (modeNumber == 0) {
                            modeNumber = -1;

                        } else if (modeNumber == 1) {
                            modeNumber = -2;

                        } else {
                            modeNumber -= 2;//Skip the first two options
                        }

                        // -2 marks an individual print; printReceiptByReceiptPrinter then stores
                        // 0, not -2, as the starting type.
                        onClickPrintReceipt(order, modeNumber, modeNumber == -2 ? true : false);

                    }
                });
                setupMultiplePaymentReceiptDialog.openReceiptTypeDialog();


            } else {

                // Without the choice dialog, -1 is used as the receipt type for a single,
                // non-individual print.
                onClickPrintReceipt(order, -1,false);
            }

        }
        else
        {
            DishManager.resetLastClick();
        }

    }










}
