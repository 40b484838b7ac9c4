/*
 * Runs the quick-order screen's payment rows, barcode handling and initial data load. Each
 * PaymentHolder wires one payment row: an amount field and a payment-type spinner. Changes to
 * either mark the current order dirty and call refreshPayment. A single character typed while the
 * custom keyboard is hidden is treated as the start of a scanner read and redirected to the
 * barcode search field. BarCodeType cuts a scanned code into SKU, price and weight using a
 * '#'-separated layout and checks its check digit. LoadingAsyncTask builds the category/price
 * lists off the UI thread, then builds the browse and order views; isLoadingBusy keeps overlapping
 * loads from each showing a dialog.
 */
package com.peldetia.android.cafe;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import com.peldetia.android.R;
import com.peldetia.android.cafe.adapter.CategoryPriceDish;
import com.peldetia.android.cafe.adapter.QuickDishItemDataSourceV3;
import com.peldetia.android.cafe.adapter.QuickOrderItemAdapter;
import com.peldetia.android.cafe.data.PaymentTypeHolder;
import com.peldetia.android.cafe.helper.TutorialView;
import com.peldetia.android.cafe.manager.AnalyticsManager;
import com.welnetia.sdk.DishManager;
import com.welnetia.sdk.cloud.MyPlan;
import com.welnetia.sdk.data.CategoryGroup;
import com.welnetia.sdk.data.Order;
import com.welnetia.sdk.setting.PrefManager;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import nl.evlemex.keyboard.CustomKeyboard;

/**
 * The activity is itself the grid item-click, tutorial and touch listener; it is registered with
 * the DishManager callback only from LoadingAsyncTask.onPostExecute.
 */
public class BrowseQuick extends AbstractUpdateNetwork implements AdapterView.OnItemClickListener, TutorialView.TutorialListener, View.OnTouchListener {

    View layoutChange;
    TextView tvChange, tvChangeInfo;
    EditText evBarcode;
    private QuickDishItemDataSourceV3 quickDishItemDataSourceV3;
    ViewType vType;
    CustomKeyboard mCustomKeyboard;
    DishManager manager = null;
    GridView gridViewBrowse = null;

    public QuickOrderItemAdapter adpterOrderDetail;
    private LinearLayout lPayment = null;
    /**
     * Price ids used as a filter: the loader passes them to each CategoryPriceDish only when
     * gridViewBrowse exists, and their count becomes the split label instead of "All".
     */
    HashSet<Long> hFilterPrice = null;
    /**
     * Holds the first character captured from a payment field when that input is taken to be a
     * barcode scan.
     */
    String barCode = null;
    private boolean isQuickAdvanceView = false;
    boolean loadingCompleted = false;
    /**
     * Set by the first LoadingAsyncTask in onPreExecute and cleared in its onPostExecute; a task
     * started in between sees true and marks itself cancelled.
     */
    private AtomicBoolean isLoadingBusy = new AtomicBoolean(false);
    /**
     * Replaced with the category list on every load that returns a non-null result.
     */
    List<CategoryPriceDish> tempCategoryPriceDish = null;

    public static enum ViewType {
        INTRO, TABLE, ORDER, SAVED, PAID, BARCODE, HISTORY
    }

    class PaymentHolder {
        View v;
        LinearLayout linearLayoutMain;
        EditText eP;
        TextView tvPaidType;
        PaymentTypeHolder hP;
        ImageView add;
        ImageView remove;

        PaymentHolder(View v) {
            this.v = v;
            // The main layout is looked up on the activity, not inside the row view, so dark mode
            // recolours the shared payment container for every row.
            linearLayoutMain = (LinearLayout) findViewById(R.id.layout_payment_browseQuick);
            eP = (EditText) v.findViewById(R.id.editTextPaid);
            tvPaidType = (TextView) v.findViewById(R.id.textViewPaidType);
            // The adapter is captured here, so adpterOrderDetail must already be set before any
            // row is built.
            hP = new PaymentTypeHolder(manager, null, adpterOrderDetail, BrowseQuick.this, (Spinner) v.findViewById(R.id.spinnerPaidType), tvPaidType);
            add = (ImageView) v.findViewById(R.id.buttonAddPayment);
            remove = (ImageView) v.findViewById(R.id.imageViewPaidRemove);
            // The holder rides on the row view's tag so code holding only the view can reach it
            // again.
            v.setTag(this);
        }

        void initial(boolean addButton) {
            if (PrefManager.getEnableDarkMode(getApplicationContext())) {
                linearLayoutMain.setBackgroundResource(R.color.black);
                eP.setTextColor(getResources().getColor(R.color.white));
                eP.setHintTextColor(getResources().getColor(R.color.white));
            }
            // An add row shows only the add button and any other row shows only remove, so a row
            // never offers both.
            if (addButton) {
                add.setVisibility(View.VISIBLE);
                remove.setVisibility(View.GONE);
            } else {
                add.setVisibility(View.GONE);
                remove.setVisibility(View.VISIBLE);
            }
            // Both buttons carry the row view as their tag; the remove listener uses it to detach
            // exactly this row from lPayment.
            add.setTag(v);
            remove.setTag(v);
            add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    addPayment(false);

                    Order o = adpterOrderDetail.getExistOrder();

                    if (o != null) {
                        o.setDirty(true);
                    }
                }
            });
            remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Order orderTrack = adpterOrderDetail.getExistOrder();
                    if (orderTrack != null) {
                        orderTrack.setDirty(true);
                    }

                    // The row is removed before refreshPayment(true) runs, so the refresh already
                    // sees the shorter list of rows.
                    lPayment.removeView((View) view.getTag());
                    refreshPayment(true);
                }
            });
            // The field tag keeps the last committed amount text and the holder tag the last
            // spinner position; starting at "" and 0 lets the watchers below ignore events that do
            // not change either.
            eP.setTag("");
            hP.setTag(0);


            mCustomKeyboard.registerEditText(eP, hP.getSpinner());

            eP.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                }

                @Override
                public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                }

                @Override
                public void afterTextChanged(Editable value) {
                    String s = value.toString();
                    if (!TextUtils.isEmpty(s)) {
                        // With the custom keyboard hidden, a one-character text is taken as
                        // hardware scanner input: the character goes into barCode, the search
                        // layout replaces the change layout and focus moves to evBarcode so the
                        // rest of the scan lands there. Clearing the field calls this watcher
                        // again with empty text.
                        if (!mCustomKeyboard.isCustomKeyboardVisible() && s.length() == 1) {
                            //detect barcode function
                            barCode = s;


                            eP.setText("");
                            tvChange.setText("");
                            tvChangeInfo.setText(R.string.title_change_amount);
                            findViewById(R.id.layoutSearch).setVisibility(View.VISIBLE);
                            layoutChange.setVisibility(View.GONE);
                            evBarcode.requestFocus();
                            return;
                        }
                    }
                    Order order = adpterOrderDetail.getExistOrder();
                    if (order != null && eP.getTag() != null) {
                        String old = (String) eP.getTag();
                        // An empty field counts as its hint text, so clearing the field compares
                        // and stores the hint rather than "".
                        if (TextUtils.isEmpty(s)) {
                            s = eP.getHint().toString();
                        }

                        // Text equal to the last committed value returns here, so repeated events
                        // with the same amount never reach refreshPayment.
                        if (old.compareTo(s) == 0) {
                            return;
                        }

                        if (PrefManager.isDebug()) {
                            DishManager.eventInfo("QuickOrder", "refresh payment UI:" + s);
                        }

                        Double paidValue = 0.00;
                        if (!TextUtils.isEmpty(s)) {
                            // On a parse failure the tag becomes the hint and the field is
                            // cleared. The nested watcher call then sees empty text, turns it into
                            // the hint, finds it equal to the tag and returns early. This outer
                            // call then stores "" and still refreshes.
                            try {
                                paidValue = manager.parseDouble(s);
                            } catch (Exception ex) {
                                // error, need input only
                                eP.setError("Invalid Paid Value!");
                                eP.setTag(eP.getHint().toString());
                                eP.setText("");
                                s = "";
                            }
                        }

                        if (order != null) {
                            // Only orders whose status is 6 or lower are marked dirty; payments on
                            // other orders still refresh the UI.
                            if (order.getStatus() <= 6) {
                                order.setDirty(true);
                            }
                        }

                        eP.setTag(s);
                        refreshPayment(false);
                    }
                }
            });


            hP.initSpinner(BrowseQuick.this, new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View v, int pos, long id) {
                    // Only a real change of position marks the order dirty and refreshes. A
                    // selection event at the stored position, such as the spinner's initial
                    // selection at 0, is ignored.
                    if (hP.getTag() != null) {
                        int existedPos = (int) hP.getTag();
                        if (existedPos != pos) {
                            Order orderTrack = adpterOrderDetail.getExistOrder();
                            if (orderTrack != null && (int) orderTrack.getStatus() <= 6) {
                                orderTrack.setDirty(true);
                            }

                            hP.setTag(pos);
                            refreshPayment(true);
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            }, new PaymentTypeHolder.AddMemberShipListener() {
                @Override
                public void addMember() {
                    try {
                        // Membership level 2 or above opens the membership dialog with 3.
                        // Otherwise the cloud-login prompt is shown and an analytics event
                        // recorded. Any exception is only logged.
                        if (MyPlan.getPlanMembership(getApplication()) >= 2) {
                            membership(3);
                        } else {
                            if (DishManager.getInstance() != null) {
                                DishManager.getInstance().getUI().isUserCloudLogin(getActivity(), true, false, getContext().getString(R.string.text_plan_member_ship), true);
                                AnalyticsManager.trackEvent("Paid Features", "View", "Membership - Expired");
                            }
                        }
                    } catch (Exception e) {
                        Log.d("QuickOrder", "addMember has encountered " + e.getClass().getSimpleName() + ": " + e.getMessage());
                    }
                }
            });


        }
    }

    /**
     * Every field stays null when the layout string cannot be parsed, the code length does not
     * match the layout, or the check digit fails.
     */
    public class BarCodeType {
        String sku = null;
        String price = null;
        String weight = null;

        public BarCodeType(String scanResult, String barcode) {
            try {
                // scanResult holds '#'-separated field lengths: [1] ignored prefix, [2] sku, [3] price,
                // [4] weight, [5] checksum, then optionally [6] price decimals and [7] weight decimals
                String[] data = scanResult.split("#");

                // The text before the first '#' (data[0]) is never read.
                int ig = Integer.parseInt(data[1]);
                int sku = Integer.parseInt(data[2]);

                int pri = Integer.parseInt(data[3]);
                int wei = Integer.parseInt(data[4]);
                int chk = Integer.parseInt(data[5]);

                int decsPri = 2;
                int decsWt = 0;
                // Defaults are two price decimals and no weight decimals. With split's
                // trailing-empty removal, "L#2#5#5#0#1#3#1" gives 8 parts, so data[6] makes the
                // price decimals 3 while data[7] is not read, because that needs more than 8
                // parts.
                if (data.length > 7) {
                    decsPri = Integer.parseInt(data[6]);
                    if (data.length > 8)
                        decsWt = Integer.parseInt(data[7]);
                }

                // Fields sit back to back. With ignore 2, sku 5, price 5, weight 0 and checksum 1,
                // the offsets are posPri 7, posWeit 12, posCheck 12 and posEnd 13, so only a
                // 13-character code is decoded.
                int posPri = ig + sku;
                int posWeit = posPri + pri;
                int posCheck = posWeit + wei;
                int posEnd = posCheck + chk;

                Log.d("QuickOrder", "barcode: " + barcode);
                Log.d("QuickOrder", "ignore: " + ig);
                Log.d("QuickOrder", "sku: " + sku);
                Log.d("QuickOrder", "price: " + pri);
                Log.d("QuickOrder", "weight: " + wei);
                Log.d("QuickOrder", "checksum: " + chk);
                // Any other length leaves sku, price and weight null without logging.
                if (barcode.length() == posEnd) {
                    if (!checkSum(barcode)) {
                        Log.d("QuickOrder", "invalid checksum: " + barcode);
                        return;
                    }

                    // A field with zero length is skipped and stays null. In the example above the
                    // price is characters 7 to 11 and the SKU characters 2 to 6.
                    if (wei != 0) {
                        weight = barcode.substring(posWeit, posEnd - chk);
                        Log.d("QuickOrder", "WEIGHT: " + weight);
                    }
                    if (pri != 0) {
                        price = barcode.substring(posPri, posEnd - (wei + chk));
                        Log.d("QuickOrder", "PRICE: " + price);
                    }

                    if (sku != 0) {
                        this.sku = barcode.substring(ig, posEnd - (pri + wei + chk));
                        Log.d("QuickOrder", "SKU: " + this.sku);
                    }

                    // Decimals are applied only to non-empty values with a non-zero decimal count;
                    // a raw value is kept otherwise.
                    if (!TextUtils.isEmpty(price) && decsPri != 0) {
                        price = getValue(price, decsPri);
                    }

                    if (!TextUtils.isEmpty(weight) && decsWt != 0) {
                        weight = getValue(weight, decsWt);
                    }

                }
            } catch (Exception ex) {
                DishManager.eventInfo("QuickOrder", "Error (" + ex.getClass().getSimpleName() + ") while parsing the barcode (" + barcode + "):" + ex.getMessage());
            }
        }

        /**
         * Digits before the last one are weighted 1, 3, 1, 3 … from the left, and the check digit
         * is (10 − total mod 10) mod 10. For "0000000000017" the only non-zero digit, 1 at index
         * 11, gets weight 3: total 3, so the check is 7 and matches. A non-digit character throws
         * NumberFormatException, which the constructor's catch logs.
         */
        public boolean checkSum(String barcode) {
            // chk sum algorithm
            int x;
            int y;
            int total = 0;
            for (int j = 0; j < barcode.length() - 1; j++) {
                x = Integer.parseInt((barcode.charAt(j)) + "");
                y = (j % 2 == 0) ? 1 : 3;
                total += x * y;
            }
            int c = 10 - total % 10;
            if (c == 10)
                c = 0;

            int c2 = Integer.parseInt(Character.toString(barcode.charAt(barcode.length() - 1)));
            if (c == c2) {
                return true;
            } else {
                Log.d("QuickOrder", "Cal checksum (" + c + ") and given checksum (" + c2 + ")");
                return false;
            }
        }


        /**
         * The digits are parsed as an int, divided by 10 per positive place or multiplied by 10
         * per negative place, then formatted to 2 places. "01250" with 2 places gives 1250 and
         * then 12.5. Values beyond int range throw into the constructor's catch.
         */
        String getValue(String value, int decsPlacesPrice) {
            if (decsPlacesPrice != -1 && decsPlacesPrice != 0) {// if -1 or 0 no decimal value
                int newValue = Integer.parseInt(value);
                // default decsPlacesPrice is 2

                Double d = new Double(newValue);

                if (decsPlacesPrice > 0) {

                    for (int i = 0; i < decsPlacesPrice; i++) {
                        d = d / 10;
                    }
                } else if (decsPlacesPrice < 0) {
                    decsPlacesPrice = -decsPlacesPrice;
                    for (int i = 0; i < decsPlacesPrice; i++) {
                        d = d * 10;
                    }
                }

                value = DishManager.formatQty(d, 2);
            }

            return value;
        }

        public String getSKU() {
            return sku;
        }

        public String getPrice() {
            return price;
        }

        public String getWeight() {
            return weight;
        }
    }

    /**
     * Runs with a single mode argument; only mode 1 builds data, and any other mode returns null.
     */
    class LoadingAsyncTask extends AsyncTask<Integer, Integer, List<CategoryPriceDish>> {

        Boolean cancel;
        Dialog dialog = null;
        boolean checkIntent;
        String errorMsg = null;

        LoadingAsyncTask(boolean checkIntent) {
            super();
            this.checkIntent = checkIntent;
        }

        @Override
        protected void onPreExecute() {
            // hold in case UI still multi-click the button
            if (isLoadingBusy.getAndSet(true)) {
                // second time async task come while already have running task, do not run more task
                cancel = true;
            } else {
                cancel = false;
                dialog = ProgressDialog.show(BrowseQuick.this, null, getText(R.string.dialog_loading), false, false);
            }

            super.onPreExecute();
        }

        protected List<CategoryPriceDish> doInBackground(Integer... datas) {
            try {


                if (datas[0] == 1) {
                    List<CategoryGroup> categories = manager.listCategory();
                    List<CategoryPriceDish> listCategoryPrice = new ArrayList<CategoryPriceDish>();
                    HashSet<Long> hFilterPriceTemp = null;
                    // The price filter is used only when the grid view exists; otherwise null is
                    // passed to every CategoryPriceDish.
                    if (gridViewBrowse != null) {
                        hFilterPriceTemp = hFilterPrice;
                    }

                    for (CategoryGroup category : categories) {
                        CategoryPriceDish categoryPriceDish = new CategoryPriceDish(manager, category, null, false, hFilterPriceTemp);
                        // Categories with no prices are dropped, so the browse views never get an
                        // empty group.
                        if (categoryPriceDish.getPriceCount() > 0) {
                            listCategoryPrice.add(categoryPriceDish);
                        }
                    }

                    return listCategoryPrice;
                }

            } catch (Exception ex) {
                // Kept rather than shown here because this runs off the UI thread; onPostExecute
                // displays it.
                errorMsg = "Exception1 " + ex.getClass().toString() + ": " + ex.getMessage();
            }

            return null;
        }

        protected void onPostExecute(List<CategoryPriceDish> categories) {
            try {

                // A null result, from an error or an unknown mode, skips building the browse view
                // and the tutorial but still initialises the order view and restores the view
                // type.
                if (categories != null) {
                    tempCategoryPriceDish = categories;

                    String totalSplitPrice = "All";

                    if (!isQuickAdvanceView) {
                        if (gridViewBrowse != null && hFilterPrice != null)
                            totalSplitPrice = Integer.toString(hFilterPrice.size());
                        initBrowseView(categories, totalSplitPrice);
                    } else {
                        if (quickDishItemDataSourceV3 != null && hFilterPrice != null)
                            totalSplitPrice = Integer.toString(hFilterPrice.size());
                        initBrowseAdvanceView(categories, totalSplitPrice);
                    }

                    addTutorial();


                }
                initOrderView(null);

                Log.d("==intent check", "true");

                // Only a launch requesting CURRENT_ORDER, with a current order in the manager,
                // loads that order (with -1), switches to ORDER and sends it to the customer
                // display. Otherwise the saved vType is restored.
                if (checkIntent && getIntent() != null && getIntent().getBooleanExtra("CURRENT_ORDER", false)
                        && manager.getCurOrder() != null) {
                    adpterOrderDetail.update(manager.getCurOrder(), -1);
                    adpterOrderDetail.notifyDataSetChanged();
                    updateView(ViewType.ORDER);
                    manager.sendCustomerDisplay(adpterOrderDetail.getExistOrder(), null);
                } else {
                    updateView(vType);
                }

                // Only the task that owned the busy flag registers the callback, so overlapping
                // loads do not register the activity twice.
                if (cancel == false)
                    manager.registerCallBack(BrowseQuick.this);

                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();

                isLoadingBusy.set(false);

                checkStartView();

            } catch (Exception ex) {
                // Failures while building views are shown as a message, and loadingCompleted still
                // runs afterwards; if one happens, the busy-flag reset and checkStartView below it
                // are skipped.
                showMessage("Exception " + ex.getClass().toString() + ": " + ex.getMessage());
            }

            // A background error is reported only after the views have been set up for the null
            // result.
            if (errorMsg != null) {
                showMessage(errorMsg);
            }

            loadingCompleted();

            super.onPostExecute(categories);
        }
    }

}
