/*
 * Shows a paged list of orders filtered by status and by an ordering-date choice, and lets the
 * user change an order's status or record its delivery or pickup state. Startup runs initIds, then
 * initSpinner, whose page-size selection triggers initSearchDataByFilter; that method turns the
 * stored status filters into a comma-separated string and runs AsyncFilterOrder with PAGE, entries
 * and selectedOrderTakenPos, then fills ordersAdapter. The filter dialog, the date-range picker
 * and the paging buttons all change that shared state and then search again. Row taps open status
 * dialogs whose async update tasks report back through onSuccess, which replaces the row in place.
 */
package com.selverex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.archit.calendardaterangepicker.customviews.CalendarListener;
import com.archit.calendardaterangepicker.customviews.DateRangeCalendarView;
import com.peldetia.android.R;
import com.selverex.ItemClickListner;
import com.selverex.NotifyListener;
import com.selverex.adapter.FilterStatusAdapter;
import com.selverex.adapter.OrdersAdapter;
import com.selverex.asyncTask.AsyncDeliveryStatusUpdate;
import com.selverex.asyncTask.AsyncFilterOrder;
import com.selverex.asyncTask.AsyncGetDrivers;
import com.selverex.asyncTask.AsyncGetOrders;
import com.selverex.asyncTask.AsyncOrderStatusUpdate;
import com.selverex.manager.DateTimeManager;
import com.selverex.model.CustomerUserInfo;
import com.selverex.model.Delivery;
import com.selverex.model.FilterStatus;
import com.selverex.model.Orders;
import com.selverex.rcbs.RoundedCornersBackgroundSpan;
import com.selverex.utils.MyPref;
import com.selverex.utils.ProgressDialog;
import com.selverex.utils.StaticUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.List;

/**
 * Implements ItemClickListner so row taps from OrdersAdapter reach onClickOrderStatus and
 * onClickDeliveryStatus, and NotifyListener so the update tasks can hand back the changed order.
 */
public class OnlineOrderActivity extends Activity implements ItemClickListner, NotifyListener {

    ListView listViewOrders;
    OrdersAdapter ordersAdapter = null;
    /**
     * Rows per page sent with each search. It starts at 10 but is overwritten by whatever the
     * spinner reports.
     */
    int entries = 10;
    GridView gridStatus;
    FilterStatusAdapter filterAdapterMain = null;
    TextView tvStatsuList, tvLastUpdateTime, tvFilterDate;
    Spinner spinnerEntries;
    /**
     * One-based page number shared by the paging buttons and the search callback, which steps it
     * back when a page past the end comes back empty.
     */
    int PAGE = 1;
    /**
     * Custom range bounds in yyyy-MM-dd form, set by the range picker and cleared whenever the
     * date radio changes. Being static, they are shared by every instance of this activity.
     */
    private static String startCustomDate;
    private static String endCustomDate;
    DateTimeManager dateTimeManager;
    /**
     * Date option index: 0 today, 1 tomorrow, 2 this week, 3 this month, 4 custom range, and any
     * other value is shown as "All". It is loaded from MyPref and written back only when Search is
     * pressed.
     */
    int selectedOrderTakenPos;
    /**
     * Stays empty until one of the four delivery or pickup buttons is pressed, and Save refuses to
     * send while it is empty.
     */
    String deliveryPickupStatus = "";
    AlertDialog orderStatusAlertDialog;
    /**
     * Rebound to the newest delivery dialog's views each time one opens; updateUserInfodata fills
     * them and Save reads them.
     */
    EditText tvFirstName, tvLastName, tvCompanyName, tvAddressLine1, tvAddressLine2, tvCity,
            tvZip, tvCountry, tvState, tvCustomerNote;
    TextView tvDeliveryDate, tvPickUpDate, tvDeliveryTime, tvPickupime;
    /**
     * Records whether the form was filled from the shipping address (true) or the billing address
     * (false), and is sent inside the Delivery object.
     */
    boolean isShipping=false;
    int visibleItemCount;
    private int visibleLastIndex = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_online_order);
        // initIds must run first because the spinner listener searches through dateTimeManager and
        // ordersAdapter, which it creates.
        initIds();
        initSpinner();

    }

    private void initSpinner() {
        // Fixed page-size choices, so the parseInt in the listener below always gets a valid
        // number.
        String entrie[] = {"1", "2", "5", "7", "10", "20", "30", "40", "50", "60", "100", "200", "500"};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_layout,entrie);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_layout);
        spinnerEntries.setAdapter(adapter);
        spinnerEntries.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Android also reports the spinner's initial selection, so this listener drives the
            // first load as well as later size changes.
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                String entriesStrivng = (String) adapterView.getItemAtPosition(i);
                entries = Integer.parseInt(entriesStrivng);
                // PAGE is kept as it is, so switching from 10 to 50 rows while on page 3 asks for
                // page 3 of 50-row pages.
                initSearchDataByFilter(PAGE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Shows the progress dialog and starts the filtered query; the callback fills the list and
     * hides the dialog, so pageNumbr must be the page that PAGE now points at.
     */
    private void initSearchDataByFilter(int pageNumbr) {
        ProgressDialog.Show(this, null);
        StringBuilder filterList = new StringBuilder();
        List<FilterStatus> filterStatusList = FilterStatus.getFilterList(getApplicationContext());
        for (FilterStatus status : filterStatusList) {
            // Each stored filter is written back with its current checked state before the query
            // string is built.
            status.updateFilter(getApplicationContext(), status.isChecked());
            if (status.isChecked()) {
                // With two checked statuses this yields "a,b," and the trailing comma is removed
                // below.
                filterList.append(StaticUtils.getStatusBuilder(status.getStatus()) + ",");
            }
        }
        // The trim runs only when something was appended; with no status checked an empty filter
        // string is sent.
        if (filterList.length()!=0)
        filterList.deleteCharAt(filterList.length()-1);
        new AsyncFilterOrder(this, dateTimeManager, pageNumbr, entries,selectedOrderTakenPos,filterList.toString(), new AsyncFilterOrder.NotifyListener() {
            @Override
            public void onSuccess(Orders[] result) {
        // An empty or missing page past the first means the request ran past the last page, so
        // PAGE is stepped back to the page that was shown and the adapter keeps its current rows;
        // an empty first page clears the rows.
        if (result == null || result.length == 0) {
            if (pageNumbr > 1) {
                PAGE--;
            } else {
                ordersAdapter.addAll(new Orders[0]);
            }
        }else {
            ordersAdapter.addAll(result);
            // The last-update time is stamped only when rows arrive, and updateTextData then
            // refreshes the time, the date label and the status chips.
            MyPref.setLastUpdatedTime(getApplicationContext(), System.currentTimeMillis());
            updateTextData();
        }
               ProgressDialog.hide();
            }
        }).execute();

    }

    /**
     * Loads orders with no status or date filter, fills the adapter and stamps the update time.
     */
    private void initOrderData() {

        new AsyncGetOrders(new AsyncGetOrders.NotifyListener() {
            @Override
            public void onSuccess(Orders[] result) {
                ordersAdapter.addAll(result);
                MyPref.setLastUpdatedTime(getApplicationContext(), System.currentTimeMillis());

                // The time was stored just above, so this label is always refreshed here.
                if (MyPref.getLastUpdatedTime(getApplicationContext()) > 0) {
                    tvLastUpdateTime.setText("Last Update : " + StaticUtils.setLastupdateTime(MyPref.getLastUpdatedTime(getApplicationContext())));
                }
            }
        }).execute();
    }

    /**
     * Seeds the stored filters, binds the views and adapter, and shows the initial labels; views
     * must be bound before updateTextData writes to them.
     */
    private void initIds() {
        dateTimeManager = DateTimeManager.getDateTimeInstance();
        // Restores the date option saved by the last search.
        selectedOrderTakenPos=MyPref.getOrderTakenBy(getApplicationContext());
        FilterStatus filterObject;
        String[] status_filters = getResources().getStringArray(R.array.status_filter_option);
        // On first run every status in the resource array is saved as checked, so the default
        // search covers all statuses.
        if (FilterStatus.getFilterList(getApplicationContext()).size() == 0) {
            for (String status : status_filters) {
                filterObject = new FilterStatus(status, true);
                filterObject.saveFilterList(getApplicationContext());
            }
        }
        listViewOrders = findViewById(R.id.listview_order);
        gridStatus = findViewById(R.id.grid_status);
        tvStatsuList = findViewById(R.id.tv_status_list);
        spinnerEntries = findViewById(R.id.spinner_entries);
        tvLastUpdateTime = findViewById(R.id.tv_last_update_time);
        tvFilterDate = findViewById(R.id.tv_filterdate);

        ordersAdapter = new OrdersAdapter(this, this);
        listViewOrders.setAdapter(ordersAdapter);
        // Needs dateTimeManager and the text views assigned above, which is why it comes last.
        updateTextData();
    }

    /**
     * Builds the row of colored rounded labels for the checked statuses; when none are checked it
     * returns early and the previous text stays.
     */
    private void initStatusList() {
        List<FilterStatus> statusList = FilterStatus.getFilterList(getApplicationContext());
        List<FilterStatus> checkedList = new ArrayList<>();
        for (FilterStatus status : statusList) {
            if (status.isChecked()) {
                checkedList.add(status);
            }
        }
        if (checkedList.size()==0)
            return;
        RoundedCornersBackgroundSpan.Builder rcBuilder =
                new RoundedCornersBackgroundSpan.Builder(this)
                        .setCornersRadiusRes(R.dimen._2dp)
                        .setTextPadding(0x7f4b0002)
                        .setTextPaddingRes(R.dimen._5dp)
                        .setPartsSpacingRes(R.dimen._8dp);
        for (int i = 0; i < checkedList.size(); i++) {
            String status1= checkedList.get(i).getStatus();
            // Each label pairs white text with a background color chosen per status by
            // StaticUtils.getColorByType.
            int color = StaticUtils.getColorByType(getApplicationContext(), checkedList.get(i).getStatus());
            SpannableString s1 = new SpannableString(status1);
            s1.setSpan(new ForegroundColorSpan(Color.WHITE), 0, s1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            rcBuilder.addTextPart(s1, color);
        }

       tvStatsuList.setText(rcBuilder.build());
    }

    /**
     * Lets the user pick a date option and toggle status filters. Choices are held in
     * selectedOrderTakenPos and tempFilterStatus and are saved only when Search is pressed.
     */
    private void openFilterSettingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(OnlineOrderActivity.this);
        builder.setTitle("Filter Setting");
        LayoutInflater layoutInflater = LayoutInflater.from(getApplicationContext());
        View view = layoutInflater.inflate(R.layout.custom_filter_setting_dialog, null, false);
        builder.setView(view);
        RadioGroup radioGroup = view.findViewById(R.id.radiogroup);
        RadioButton rb_today = view.findViewById(R.id.rb_today);
        RadioButton rb_tommorow = view.findViewById(R.id.rb_tomorrow);
        RadioButton rb_thisWeek = view.findViewById(R.id.rb_this_week);
        RadioButton rb_thisMonth = view.findViewById(R.id.rb_this_month);
        RadioButton rb_date_range = view.findViewById(R.id.rb_date_range);
        // Pre-checks the radio that matches the saved option; values outside 0 to 4 leave none
        // checked.
        if (selectedOrderTakenPos==0){
            rb_today.setChecked(true);
        }else if (selectedOrderTakenPos==1){
            rb_tommorow.setChecked(true);}
        else if (selectedOrderTakenPos==2){
            rb_thisWeek.setChecked(true);}
        else if (selectedOrderTakenPos==3){
            rb_thisMonth.setChecked(true);}
        else if (selectedOrderTakenPos==4){
            rb_date_range.setChecked(true);}

        // The radio labels show the actual dates that each option covers, taken from
        // dateTimeManager.
        rb_today.setText("Today (" + dateTimeManager.getTodaysDate() + ")");
        rb_tommorow.setText("Tomorrow (" + dateTimeManager.getTomorrowsdate() + ")");
        rb_thisWeek.setText("This Week (" + dateTimeManager.getWeekStartDate() + " - " + dateTimeManager.getWeekEndDate() + ")");
        rb_thisMonth.setText("This Month (" + dateTimeManager.getMonthStartDate() + " - " + dateTimeManager.getMonthEndDate() + ")");
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                int selectedId = radioGroup.getCheckedRadioButtonId();
                RadioButton radioButton = (RadioButton) radioGroup.findViewById(selectedId);
                // The radio's position among the group's children is used as the option index, so
                // the layout order must match 0 today through 4 date range as read by
                // updateTextData.
                selectedOrderTakenPos = radioGroup.indexOfChild(radioButton);
                // Any change clears the custom bounds so an older range is not reused; choosing
                // the range option opens the picker right away.
                startCustomDate ="";
                endCustomDate="";
                if (selectedOrderTakenPos == 4) {
                    openDateRagePickerDialog();
                }
            }
        });

        final GridView gridFilterStatus = view.findViewById(R.id.grid_status);
        // Collects the statuses toggled in this dialog; they are applied only by Search and
        // dropped with the dialog otherwise.
        final List<FilterStatus> tempFilterStatus = new ArrayList<>();
        final FilterStatusAdapter filterAdapter = new FilterStatusAdapter(this,false, FilterStatus.getFilterList(getApplicationContext()), new FilterStatusAdapter.Filterlistener() {
            @Override
            public void getMultipleChoiseFilteredList(FilterStatus status) {
                try {
                    // Walks backwards so removals do not skip entries. An earlier entry with the
                    // same name is removed only when the incoming one is checked, and the new one
                    // is then appended, so the latest toggle for a name is always applied last.
                    for (int j = tempFilterStatus.size() - 1; j >= 0; j--) {
                        if (tempFilterStatus.get(j).getStatus().compareTo(status.getStatus()) == 0 && status.isChecked()) {
                            tempFilterStatus.remove(j);
                        }
                    }
                    tempFilterStatus.add(status);
                } catch (ConcurrentModificationException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onClickStatusName(FilterStatus status) {

            }
        });
        gridFilterStatus.setNumColumns(2);
        gridFilterStatus.setAdapter(filterAdapter);
        builder.setPositiveButton("Search", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // When the range option has no dates at all, the picker reopens instead of
                // searching; the filter dialog still closes, because a plain positive button
                // dismisses it.
                if (selectedOrderTakenPos == 4 && TextUtils.isEmpty(startCustomDate) && TextUtils.isEmpty(endCustomDate)) {
                    openDateRagePickerDialog();
                } else {
                    // Saves the date option, applies the toggled statuses, refreshes the main grid
                    // adapter when one is set, then restarts from page 1.
                    MyPref.setOrderTakenBy(getApplicationContext(), selectedOrderTakenPos);
                        for (final FilterStatus status : tempFilterStatus) {
                            status.updateFilter(getApplicationContext(), status.isChecked());
                        }
                    if (filterAdapterMain != null) {
                    filterAdapterMain.updateStatusList();
                    }
                    PAGE=1;
                    initSearchDataByFilter(PAGE);
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Cancel restores the saved option, discarding the radio change; the status
                // toggles are simply dropped.
                selectedOrderTakenPos = MyPref.getOrderTakenBy(getApplicationContext());
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Non-cancelable, so the dialog closes only through OK. The chosen bounds arrive through
     * onDateRangeSelected into the static fields.
     */
    private void openDateRagePickerDialog() {
        androidx.appcompat.app.AlertDialog.Builder alertDialog = new androidx.appcompat.app.AlertDialog.Builder(OnlineOrderActivity.this);
        LayoutInflater layoutInflater = LayoutInflater.from(getApplicationContext());
        View view = layoutInflater.inflate(R.layout.custom_date_range_picker_dialog, null, false);
        alertDialog.setView(view);
        alertDialog.setCancelable(false);
        DateRangeCalendarView calendarView = view.findViewById(R.id.calendar);
        calendarView.setCalendarListener(new CalendarListener() {
            @Override
            public void onFirstDateSelected(Calendar startDate) {
            }

            @Override
            public void onDateRangeSelected(Calendar startDate, Calendar endDate) {
                // Formats both bounds as yyyy-MM-dd, the form saved to preferences below.
                startCustomDate = DateFormat.format("yyyy-MM-dd", startDate.getTime()).toString();
                endCustomDate = DateFormat.format("yyyy-MM-dd", endDate.getTime()).toString();
            }
        });
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Stores the bounds as one string joined by "#", start first, so a reader must
                // split on that character.
                MyPref.setCustomStartEndDate(getApplicationContext(), startCustomDate + "#" + endCustomDate);
            }
        });
        alertDialog.create().show();
    }

    /**
     * Refreshes the last-update time, the ordering-date label and the status chips from stored
     * state.
     */
    private void updateTextData() {
        // A stored time of 0 or less is treated as never updated, and the label is left unchanged.
        if (MyPref.getLastUpdatedTime(getApplicationContext()) > 0) {
            tvLastUpdateTime.setText("Last Update : " + StaticUtils.setLastupdateTime(MyPref.getLastUpdatedTime(getApplicationContext())));
        }
        // Maps the option index to its label; any value other than 0 to 4 shows "All".
        if (selectedOrderTakenPos == 0) {
            tvFilterDate.setText("Ordering Date : Today (" + dateTimeManager.getTodaysDate() + ")");
        } else if (selectedOrderTakenPos == 1) {
            tvFilterDate.setText("Ordering Date : Tomorrow (" + dateTimeManager.getTomorrowsdate() + ")");
        } else if (selectedOrderTakenPos == 2) {
            tvFilterDate.setText("Ordering Date : This Week (" + dateTimeManager.getWeekStartDate() + " - " + dateTimeManager.getWeekEndDate() + ")");
        } else if (selectedOrderTakenPos ==3) {
            tvFilterDate.setText("Ordering Date : This Month (" + dateTimeManager.getMonthStartDate() + " - " + dateTimeManager.getMonthEndDate() + ")");
        }else if (selectedOrderTakenPos ==4) {
            tvFilterDate.setText("Ordering Date : Custom Date Range (" + dateTimeManager.getCustomStartDate() + "-"+dateTimeManager.getCustomEndDate()+")");
        }
        else {
            tvFilterDate.setText("Ordering Date : All");
        }
        initStatusList();
    }

    /**
     * Refresh always returns to page 1.
     */
    public void onClickRefresh(View view) {
        if (ordersAdapter != null) {
            PAGE=1;
            initSearchDataByFilter(1);
        }

    }

    /**
     * Paging back never goes below page 1.
     */
    public void onClickPrevious(View view) {
        if (PAGE == 1) {
            return;
        }
        PAGE--;
        initSearchDataByFilter(PAGE);
    }

    /**
     * Has no upper bound here. If the next page comes back empty, the search callback steps PAGE
     * back: on page 4 with nothing beyond, PAGE goes to 5, then back to 4, and the rows stay.
     */
    public void onClickNext(View view) {
        PAGE++;
        initSearchDataByFilter(PAGE);
    }

    public void onClickSetFilter(View view) {
        openFilterSettingDialog();
    }

    @Override
    public void onClickOrderStatus(Orders item, int position) {
        openOrderStatusDialog(item, position);
    }

    @Override
    public void onClickDeliveryStatus(Orders orders, int position) {
        openDeliveryStatusDialog(orders, position);
    }

    /**
     * Shows the address form filled from the order, a driver list and the delivery or pickup
     * buttons. Save sends a Delivery through AsyncDeliveryStatusUpdate, which reports back to
     * onSuccess.
     */
    private void openDeliveryStatusDialog(Orders orders, int pos) {
        // Reset so a choice made in an earlier dialog is not carried into this one.
        deliveryPickupStatus = "";
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View view = layoutInflater.inflate(R.layout.custom_delivery_status_view, null, false);
        builder.setView(view);
        builder.setCancelable(false);
        RadioGroup radioGroup = view.findViewById(R.id.rg_delivery);
        LinearLayout layoutDelivery = view.findViewById(R.id.delivery_layout);
        LinearLayout layoutPickup = view.findViewById(R.id.pickup_layout);
        Spinner spinnerDrivers = view.findViewById(R.id.spinner_driver);
        tvFirstName = view.findViewById(R.id.tv_first_name);
        tvLastName = view.findViewById(R.id.tv_last_name);
        tvCompanyName = view.findViewById(R.id.tv_compnyname);
        tvAddressLine1 = view.findViewById(R.id.tv_address_line1);
        tvAddressLine2 = view.findViewById(R.id.tv_address_line2);
        tvCity = view.findViewById(R.id.tv_city);
        tvZip = view.findViewById(R.id.tv_zip);
        tvCountry = view.findViewById(R.id.tv_country);
        tvState = view.findViewById(R.id.tv_state);
        tvCustomerNote = view.findViewById(R.id.tv_customer_note);
        tvDeliveryDate = view.findViewById(R.id.tv_delivery_date);
        tvDeliveryTime = view.findViewById(R.id.tv_delivery_time);
        tvPickupime = view.findViewById(R.id.tv_pickup_time_slot);
        tvPickUpDate=view.findViewById(R.id.tv_pick_up_date);
        final Button btnNotDelivery, btnDeliveryCompleted, btnPickup, btnPickupCompleted;
        btnNotDelivery = view.findViewById(R.id.btn_not_delivery);
        btnDeliveryCompleted = view.findViewById(R.id.btn_delivery_completed);
        btnPickup = view.findViewById(R.id.btn_pickup);
        btnPickupCompleted = view.findViewById(R.id.btn_pickup_completed);
        // Each pair of buttons works as a toggle: the pressed one sets the status string and turns
        // blue while its partner turns gray; across pairs, only the last press counts.
        btnNotDelivery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deliveryPickupStatus = "not delivery";
                btnNotDelivery.setBackgroundResource(R.drawable.bg_cell_blue);
                btnDeliveryCompleted.setBackgroundResource(R.drawable.bg_cell_gray);
            }

        });
        btnDeliveryCompleted.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deliveryPickupStatus = "delivery";
                btnDeliveryCompleted.setBackgroundResource(R.drawable.bg_cell_blue);
                btnNotDelivery.setBackgroundResource(R.drawable.bg_cell_gray);
            }
        });
        btnPickup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deliveryPickupStatus = "pickup";
                btnPickup.setBackgroundResource(R.drawable.bg_cell_blue);
                btnPickupCompleted.setBackgroundResource(R.drawable.bg_cell_gray);
            }
        });
        btnPickupCompleted.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deliveryPickupStatus = "pickup completed";
                btnPickupCompleted.setBackgroundResource(R.drawable.bg_cell_blue);
                btnPickup.setBackgroundResource(R.drawable.bg_cell_gray);
            }
        });
        // Uses the radio checked by default in the layout; when it is the first tab, the form is
        // filled at once.
        int spinnerPosition = radioGroup.getCheckedRadioButtonId();
        RadioButton radioButton = radioGroup.findViewById(spinnerPosition);
        radioButton.setChecked(true);
        int tabPosition = radioGroup.indexOfChild(radioButton);
        if (tabPosition == 0) {
            updateUserInfodata(orders);
        }
        // Driver names are loaded asynchronously as "first last", and an empty list shows a single
        // placeholder entry.
        new AsyncGetDrivers(new AsyncGetDrivers.NotifyListener() {
            @Override
            public void onSuccess(List<CustomerUserInfo> driversList) {
                List<String> driverNames = new ArrayList<>();
                if (driversList.size() > 0) {
                    for (CustomerUserInfo driverObj : driversList) {
                        driverNames.add(driverObj.getFirst_name() + " " + driverObj.getLast_name());
                    }
                } else {
                    driverNames.add("No Driver Available");
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<>(getApplicationContext(), R.layout.spinner_layout, driverNames);
                adapter.setDropDownViewResource(R.layout.spinner_dropdown_layout);
                spinnerDrivers.setAdapter(adapter);
            }
        }).execute();


        // Switching tabs shows either the delivery or the pickup section, and both cases refill
        // the form from the order, overwriting any edits.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                int spinnerPosition = radioGroup.getCheckedRadioButtonId();
                RadioButton radioButton = (RadioButton) radioGroup.findViewById(spinnerPosition);
                int tabPosition = radioGroup.indexOfChild(radioButton);
                switch (tabPosition) {
                    case 0:
                        layoutDelivery.setVisibility(View.VISIBLE);
                        layoutPickup.setVisibility(View.GONE);
                        updateUserInfodata(orders);
                        break;
                    case 1:
                        updateUserInfodata(orders);
                        layoutDelivery.setVisibility(View.GONE);
                        layoutPickup.setVisibility(View.VISIBLE);

                        break;
                }
            }
        });

        // Empty handlers only create the buttons; the real Save logic is attached after show so
        // that a missing status keeps the dialog open.
        builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
        // getButton works only after show(). Replacing the click listener stops the automatic
        // dismiss, so the dialog is closed by hand once the update starts.
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (TextUtils.isEmpty(deliveryPickupStatus)) {
                    Toast.makeText(OnlineOrderActivity.this, "Please select status", Toast.LENGTH_SHORT).show();
                } else {
                    ProgressDialog.Show(OnlineOrderActivity.this,"Updating...");
                    // Built from the current field text, including any edits made in the form.
                    Delivery delivery = new Delivery(tvFirstName.getText().toString(), tvLastName.getText().toString(),
                            tvCompanyName.getText().toString(), tvAddressLine1.getText().toString(),
                            tvAddressLine2.getText().toString(), tvCity.getText().toString(), tvZip.getText().toString(),
                            tvCountry.getText().toString(), tvState.getText().toString(), tvCustomerNote.getText().toString(),
                            deliveryPickupStatus, isShipping);
                    // The task reports back through onSuccess with the "delivery_status_update"
                    // type.
                    new AsyncDeliveryStatusUpdate(OnlineOrderActivity.this, pos, delivery, orders,OnlineOrderActivity.this).execute();
                    alertDialog.dismiss();
                }
            }
        });
    }

    /**
     * Fills the form from the shipping address when the order has one, otherwise from billing, and
     * sets isShipping to match.
     */
    private void updateUserInfodata(Orders orders) {
        Orders.ShippingBean shippingBean = orders.getShipping();
        if (shippingBean != null ) {
            isShipping=true;
            tvFirstName.setText(shippingBean.getFirst_name());
            tvLastName.setText(shippingBean.getLast_name());
            tvCompanyName.setText(shippingBean.getCompany());
            tvAddressLine1.setText(shippingBean.getAddress_1());
            tvAddressLine2.setText(shippingBean.getAddress_2());
            tvCity.setText(shippingBean.getCity());
            tvZip.setText(shippingBean.getPostcode());
            tvCountry.setText(shippingBean.getCountry());
            tvState.setText(shippingBean.getState());
        } else {
            isShipping=false;
            Orders.BillingBean billingBean = orders.getBilling();
            tvFirstName.setText(billingBean.getFirst_name());
            tvLastName.setText(billingBean.getLast_name());
            tvCompanyName.setText(billingBean.getCompany());
            tvAddressLine1.setText(billingBean.getAddress_1());
            tvAddressLine2.setText(billingBean.getAddress_2());
            tvCity.setText(billingBean.getCity());
            tvZip.setText(billingBean.getPostcode());
            tvCountry.setText(billingBean.getCountry());
            tvState.setText(billingBean.getState());
        }
        tvCustomerNote.setText(orders.getCustomer_note());

        // Copies known metadata keys into the date and time fields; "delivery_type" is matched but
        // ignored, unknown keys are skipped, and a repeated key leaves its last value.
        for (Orders.MetaDataBean metadata : orders.getMeta_data()) {
            if (metadata.getKey().compareTo("delivery_date") == 0) {
                tvDeliveryDate.setText(metadata.getValue());
            } else if (metadata.getKey().compareTo("pickup_date") == 0) {
                tvPickUpDate.setText(metadata.getValue());
            } else if (metadata.getKey().compareTo("delivery_time") == 0) {
                tvDeliveryTime.setText(metadata.getValue());
            } else if (metadata.getKey().compareTo("delivery_type") == 0) {
            } else if (metadata.getKey().compareTo("pickup_time") == 0){
                tvPickupime.setText(metadata.getValue());
            }
        }
    }

    /**
     * Lists the stored statuses in single-choice mode; tapping one closes the dialog, shows
     * progress and sends that status for this order.
     */
    private void openOrderStatusDialog(final Orders item, final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View view = layoutInflater.inflate(R.layout.custom_order_status, null, false);
        builder.setView(view);
        builder.setTitle("Select Status");
        ListView listView = (ListView) view.findViewById(R.id.order_status_listview);

        FilterStatusAdapter filterAdapter = new FilterStatusAdapter(this, true, FilterStatus.getFilterList(this), new FilterStatusAdapter.Filterlistener() {
            @Override
            public void getMultipleChoiseFilteredList(FilterStatus status) {

            }

            @Override
            public void onClickStatusName(FilterStatus status) {
                // The field is assigned below before the dialog is shown, so it is set by the time
                // a name can be tapped.
                orderStatusAlertDialog.dismiss();
                ProgressDialog.Show(OnlineOrderActivity.this, "Updating...");
                // The status passes through StaticUtils.getStatusBuilder, the same conversion the
                // filter query uses.
                new AsyncOrderStatusUpdate(OnlineOrderActivity.this, position, item.getId(), StaticUtils.getStatusBuilder(status.getStatus()), OnlineOrderActivity.this).execute();
            }
        });
        listView.setAdapter(filterAdapter);
        orderStatusAlertDialog = builder.create();
        orderStatusAlertDialog.show();
    }
    @Override
    public void onSuccess(int pos,Orders order, String update_type) {
        switch (update_type) {
            case "order_status_update":
                ordersAdapter.updateItem(pos, order);
                ProgressDialog.hide();
                break;
            case "delivery_status_update":
                ordersAdapter.updateItem(pos, order);
                ProgressDialog.hide();
                break;
        }
    }
}
